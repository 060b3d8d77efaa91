/*
 * Turns Android rotation-vector sensor events into callbacks that carry the latest orientation
 * quaternions, and measures how often those events arrive. The constructor registers one shared
 * listener for the game rotation vector at the fastest rate and the rotation vector at game rate.
 * That listener keeps a fresh copy of each vector in mRotationVector. Each game rotation vector
 * event counts toward the rate in ProcessSensorData and then calls Update, which passes both
 * stored vectors to the CSensorListener set by SetListener. Release must be called to stop the
 * sensor callbacks. The class also holds low-pass, angle-wrapping and circular-mean helpers.
 */
package dorlavex.common;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;

public class CSensorHelper
{

    public interface CSensorListener
    {
        void onOrientaionChangeInQuaternion(float[] GameRotationVector,float[] RotationVector);
    }

    float[] mGravity = new float[] { 0, 0, 0 };
    float[] mGeomagnetic = new float[] { 0, 0, 0 };
    /**
     * Slot 0 holds the latest game rotation vector and slot 1 the latest rotation vector. Each
     * slot is null until its first event, so a listener can receive null in either argument.
     */
    float[][] mRotationVector = new float[2][];

    CSensorListener mListener = null;

    /**
     * State for the rate measurement: the tick at which the current window started (0 means not
     * started), the last computed rate, and the number of events counted in the open window.
     */
    double mLastCheckUpdateTickCount = 0.0;
    double mUpdateTimesPerSecond = 0.0;
    double mAccumulationUpdateTimes = 0.0;

    private Context mContext;
    private SensorManager mSensorManager;

    private final float ALPHA = 0.25f;

    /**
     * Both sensors share mRotaionVectorListener, which tells them apart by sensor type, so one
     * listener object serves both registrations.
     */
    public CSensorHelper(Context context)
    {
        mContext = context;
        mSensorManager = (SensorManager) mContext
                .getSystemService(Context.SENSOR_SERVICE);
        mSensorManager.registerListener(
                mRotaionVectorListener,
                mSensorManager
                        .getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR),
                SensorManager.SENSOR_DELAY_FASTEST);
        mSensorManager.registerListener(
                mRotaionVectorListener,
                mSensorManager
                        .getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
                SensorManager.SENSOR_DELAY_GAME);

    }

    // Apply low pass filter
    private float[] applyLowPassFilter(float alpha, float[] input,
            float[] output)
    {
        // With a null output the input array itself is returned, so the caller then holds the
        // sensor array and not a separate copy.
        if (output == null)
            return input;
        for (int i = 0; i < input.length; i++)
        {
            // The output moves by alpha of the gap to the input; for example alpha 0.25, output 10
            // and input 14 give 10 + 0.25 * 4 = 11.
            output[i] = output[i] + alpha * (input[i] - output[i]);
        }
        return output;
    }

    private float[] applyLowPassFilter2(float ALPHA, float[] input,
            float[] output)
    {
        // low pass filter, then keep the remainder of the input
        output[0] = ALPHA * output[0] + (1 - ALPHA) * input[0];
        output[1] = ALPHA * output[1] + (1 - ALPHA) * input[1];
        output[2] = ALPHA * output[2] + (1 - ALPHA) * input[2];

        // The smoothed value in output is replaced by input minus smoothed, so the returned array
        // holds the fast-changing part; for example ALPHA 0.8, output 10 and input 20 give a
        // smoothed 12 and a returned 8.
        output[0] = input[0] - output[0];
        output[1] = input[1] - output[1];
        output[2] = input[2] - output[2];

        return output;
    }



    /**
     * Wraps degrees into [-180, 180) by whole turns; for example 190 becomes -170.
     */
    private float RestrictAngle180(float tmpAngle) {
        while (tmpAngle >= 180.0f)
            tmpAngle -= 360.0f;
        while (tmpAngle < -180.0f)
            tmpAngle += 360.0f;
        return tmpAngle;
    }
    /**
     * Wraps degrees into [0, 360); for example -30 becomes 330 and 725 becomes 5.
     */
    private float RestrictAngle(float tmpAngle) {
        while (tmpAngle >= 360.0f)
            tmpAngle -= 360.0f;
        while (tmpAngle < 0.0f)
            tmpAngle += 360.0f;
        return tmpAngle;
    }

    /**
     * Moves oldAngle 0.9 of the way toward newAngle along the shorter arc. For example, old 170
     * and new -170 give a raw gap of -340, which wraps to 20; 170 + 18 = 188 then wraps to -172.
     */
    private float CalculateFilteredAngle(float newAngle, float oldAngle) {
        float   tmpNewAngle = newAngle;
        float   tmpOldAngle = oldAngle;
        float   diffAngle = tmpNewAngle - tmpOldAngle;

        diffAngle = RestrictAngle180(diffAngle);

        float ALPHA = 0.9f;
        float tempAngle = oldAngle + ALPHA * diffAngle;

        tempAngle = RestrictAngle180(tempAngle);
        return tempAngle;
    }



    /**
     * Keeps a sliding window of three-axis readings in HoldValues and returns the circular mean of
     * each axis in radians: the mean of the sines and cosines, turned back into an angle.
     * HoldValues is changed in place, so the caller must keep the same list between calls.
     */
    private float[] applyMeanOfAngles(int intSamples, ArrayList<float[]> HoldValues, float[] currentValues) {

        float HoldValuesX = 0.0f;
        float HoldValuesY = 0.0f;
        float HoldValuesZ = 0.0f;

        float HoldValuesCosSumX = 0.0f;
        float HoldValuesSinSumX = 0.0f;
        float HoldValuesCosSumY = 0.0f;
        float HoldValuesSinSumY = 0.0f;
        float HoldValuesCosSumZ = 0.0f;
        float HoldValuesSinSumZ = 0.0f;

        // Keep at most intSamples entries, the newest last
        if (HoldValues.size() >= intSamples)
            HoldValues.remove(0);
        HoldValues.add(currentValues);
        // Calculate sine and cosine means
        for (int iAdd = 0; iAdd < HoldValues.size(); iAdd++) {
            HoldValuesSinSumX += java.lang.Math.sin(HoldValues.get(iAdd)[0]);
            HoldValuesSinSumY += java.lang.Math.sin(HoldValues.get(iAdd)[1]);
            HoldValuesSinSumZ += java.lang.Math.sin(HoldValues.get(iAdd)[2]);
        }

        // The sums are divided by intSamples and not by the list size. Sine and cosine share the
        // same divisor, so their ratio and signs, which are all that the atan and the quadrant
        // tests use, are the same either way.
        HoldValuesSinSumX = (HoldValuesSinSumX) / intSamples;
        HoldValuesSinSumY = (HoldValuesSinSumY) / intSamples;
        HoldValuesSinSumZ = (HoldValuesSinSumZ) / intSamples;

        for (int iCos = 0; iCos < HoldValues.size(); iCos++) {
            HoldValuesCosSumX += java.lang.Math.cos(HoldValues.get(iCos)[0]);
            HoldValuesCosSumY += java.lang.Math.cos(HoldValues.get(iCos)[1]);
            HoldValuesCosSumZ += java.lang.Math.cos(HoldValues.get(iCos)[2]);
        }

        HoldValuesCosSumX = (HoldValuesCosSumX) / intSamples;
        HoldValuesCosSumY = (HoldValuesCosSumY) / intSamples;
        HoldValuesCosSumZ = (HoldValuesCosSumZ) / intSamples;

        // Inverse trigonometrics
        HoldValuesX = (float) java.lang.Math.atan(HoldValuesSinSumX / HoldValuesCosSumX);
        HoldValuesY = (float) java.lang.Math.atan(HoldValuesSinSumY / HoldValuesCosSumY);
        HoldValuesZ = (float) java.lang.Math.atan(HoldValuesSinSumZ / HoldValuesCosSumZ);

        // atan only returns values in (-π/2, π/2), so the signs of the means choose the quadrant
        // and bring the result into [0, 2π). For example, sine mean -0.5 and cosine mean 0.5 give
        // -π/4 + 2π = 7π/4. A negative cosine adds π.
        if ((HoldValuesCosSumX < 0.0)) {
            HoldValuesX += 3.1415926535897932384626433832795;
        } else if ((HoldValuesCosSumX > 0.0)
                && (HoldValuesSinSumX < 0.0)) {
            HoldValuesX += 6.283185307179586476925286766559;
        }

        if ((HoldValuesCosSumY < 0.0)) {
            HoldValuesY += 3.1415926535897932384626433832795;
        } else if ((HoldValuesCosSumY > 0.0)
                && (HoldValuesSinSumY < 0.0)) {
            HoldValuesY += 6.283185307179586476925286766559;
        }

        if ((HoldValuesCosSumZ < 0.0)) {
            HoldValuesZ += 3.1415926535897932384626433832795;
        } else if ((HoldValuesCosSumZ > 0.0)
                && (HoldValuesSinSumZ < 0.0)) {
            HoldValuesZ += 6.283185307179586476925286766559;
        }
        return new float[] { HoldValuesX, HoldValuesY, HoldValuesZ };
    }

    SensorEventListener mAccelerometerListener = new SensorEventListener()
    {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
        }

        @Override
        public void onSensorChanged(SensorEvent event)
        {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            {

                mGravity = event.values.clone();

                ProcessSensorData();
            }
        }
    };

    SensorEventListener mMagnetometerListener = new SensorEventListener()
    {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
        }

        @Override
        public void onSensorChanged(SensorEvent event)
        {
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
            {

                mGeomagnetic = event.values.clone();

                ProcessSensorData();

                Update();
            }
        }
    };

    SensorEventListener mRotaionVectorListener = new SensorEventListener()
    {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
        }

        @Override
        public void onSensorChanged(SensorEvent event)
        {
            // Only the game rotation vector case calls Update, so a new rotation vector is stored
            // quietly and reaches the listener with the next game rotation vector event.
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    mGravity = event.values.clone();
                    break;

                case Sensor.TYPE_MAGNETIC_FIELD:
                    mGeomagnetic = event.values.clone();
                    break;

                case Sensor.TYPE_ROTATION_VECTOR:
                    mRotationVector[1] = event.values.clone();
                    break;

                case Sensor.TYPE_GAME_ROTATION_VECTOR:
                    mRotationVector[0] = event.values.clone();
                    ProcessSensorData();

                    Update();

                    break;

            }
        }
    };

    /**
     * Counts calls and, once more than 1000 ticks have passed since the window started, sets the
     * rate to count / (elapsed / 1000). The first call only records the start tick. The call that
     * closes a window is counted as the first one of the next window.
     */
    void ProcessSensorData() {
        long NowTickCount = Utility.GetTickCount();
        if (mLastCheckUpdateTickCount > 0) {
            if ((NowTickCount - mLastCheckUpdateTickCount) > 1000) {
                // For example, 120 calls counted over 1500 ticks give 120 / 1.5 = 80 per second.
                mUpdateTimesPerSecond = mAccumulationUpdateTimes / ((NowTickCount - mLastCheckUpdateTickCount) / 1000.0);
                mAccumulationUpdateTimes = 0.0;
                mLastCheckUpdateTickCount = NowTickCount;
            }
        } else {
            mLastCheckUpdateTickCount = NowTickCount;
        }
        mAccumulationUpdateTimes+=1.0;
    }

    public void SetListener(CSensorListener listener) {
        mListener = listener;
    }

    /**
     * The arrays are passed by reference. Each event stores a fresh clone, so arrays already
     * handed out are never changed later by this class.
     */
    private void Update() {
        if (mListener != null) {
            mListener.onOrientaionChangeInQuaternion(mRotationVector[0], mRotationVector[1]);
        }
    }



    private void calculateOrientationFromRawData() {
        float[] RawAccelerometer = mGravity;
    }


    /**
     * Stays 0 until the first window longer than 1000 ticks has closed.
     */
    public double GetUpdateTimesPerSecond() {
        return mUpdateTimesPerSecond;
    }

    /**
     * Needed because the constructor's registration keeps delivering events until it is undone
     * here.
     */
    public void Release() {
        mSensorManager.unregisterListener(mAccelerometerListener);
        mSensorManager.unregisterListener(mMagnetometerListener);
        mSensorManager.unregisterListener(mRotaionVectorListener);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Release();
    }
}
