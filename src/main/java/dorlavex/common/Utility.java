/*
 * Static helpers that share state through the context and enableShowAlert fields. They pack
 * primitive arrays into byte arrays, read streams and raw resources, show alert dialogs, and probe
 * loopers and threads. They also round texture sizes, do rounding, angle and random-number math,
 * and run EPSG coordinate transforms with proj4j. alert, GetSdkVersion, WriteLogToConsole and
 * AlertHandler read context, so EnableAlert or setContext must run first; GetSdkVersion would
 * otherwise dereference null.
 */
package dorlavex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.List;

import org.osgeo.proj4j.CRSFactory;
import org.osgeo.proj4j.CoordinateReferenceSystem;
import org.osgeo.proj4j.CoordinateTransform;
import org.osgeo.proj4j.CoordinateTransformFactory;
import org.osgeo.proj4j.ProjCoordinate;

import dorlavex.geometry.GeoPoint;
import dorlavex.geometry.Size;

public final class Utility
{
    /**
     * PI is rounded to ten digits while the other constants use full double precision;
     * ARG_to_ARG's range checks compare against this PI.
     */
    protected static final double PI = 3.141592654;
    protected static final double PI_DIV_180 = 0.017453292519943295;
    protected static final double PI_TIME_2 = 6.283185307179586;
    protected static final double _180_DIV_PI = 57.29577951308232;
    /**
     * Null until setContext or EnableAlert is called; it is shared by every caller in the process.
     */
    protected static Context context = null;
    protected static Dialog alertDialog = null;
    /**
     * Gates only the dialog in alert; the Log.d call there runs whether or not this is set.
     */
    private static boolean enableShowAlert = false;

    public static void EnableAlert(Context context, boolean enable)
    {
        setContext(context);
        enableShowAlert = enable;
    }

    public static void setContext(Context context)
    {
        Utility.context = context;
    }

    /**
     * Size example: three floats take 3 * 32 / 8 = 12 bytes. The order is set before asFloatBuffer
     * because a view buffer fixes its byte order when created; null means native order.
     */
    public static byte[] toByteArray(ByteOrder order, float[] Value)
    {
        ByteBuffer Buffer = ByteBuffer.allocate(Value.length * Float.SIZE /
                Byte.SIZE);

        if (order == null)
        {
            Buffer.order(ByteOrder.nativeOrder());
        }
        else
        {
            Buffer.order(order);
        }

        // The view starts at the byte buffer's current position, so resetting it to 0 makes the
        // values land from the first byte.
        Buffer.position(0);
        FloatBuffer floatBuffer = Buffer.asFloatBuffer();
        // The view writes through to the same backing array, so Buffer.array() returns the encoded
        // bytes without any copy back.
        floatBuffer.put(Value);
        return Buffer.array();
    }

    public static byte[] toByteArray(ByteOrder order, short[] Value)
    {
        ByteBuffer Buffer = ByteBuffer.allocate(Value.length * Short.SIZE /
                Byte.SIZE);

        if (order == null)
        {
            Buffer.order(ByteOrder.nativeOrder());
        }
        else
        {
            Buffer.order(order);
        }

        Buffer.position(0);
        ShortBuffer shortBuffer = Buffer.asShortBuffer();
        shortBuffer.put(Value);
        return Buffer.array();
    }

    /**
     * Each element is unboxed into a primitive copy, which IntBuffer.put needs; a null element
     * throws NullPointerException during that copy.
     */
    public static byte[] toByteArray(ByteOrder order, Integer[] Value)
    {
        ByteBuffer Buffer = ByteBuffer.allocate(Value.length * Integer.SIZE /
                Byte.SIZE);

        if (order == null)
        {
            Buffer.order(ByteOrder.nativeOrder());
        }
        else
        {
            Buffer.order(order);
        }

        int _value[] = new int[Value.length];

        for (int i = 0; i < _value.length; i++)
        {
            _value[i] = Value[i];
        }

        Buffer.position(0);
        IntBuffer intBuffer = Buffer.asIntBuffer();
        intBuffer.put(_value);

        return Buffer.array();
    }

    public static byte[] toByteArray(ByteOrder order, int[] Value)
    {
        ByteBuffer Buffer = ByteBuffer.allocate(Value.length * Integer.SIZE /
                Byte.SIZE);

        if (order == null)
        {
            Buffer.order(ByteOrder.nativeOrder());
        }
        else
        {
            Buffer.order(order);
        }

        Buffer.position(0);
        IntBuffer intBuffer = Buffer.asIntBuffer();
        intBuffer.put(Value);

        return Buffer.array();
    }

    /**
     * Reads 10240-byte chunks until read returns -1. Any exception makes the method return null,
     * not the partial data. The stream is left open for the caller to close.
     */
    public static byte[] toByteArray(InputStream in)
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int nRead;
        byte[] data = new byte[10240];
        byte[] Ret = null;

        try
        {
            while ((nRead = in.read(data, 0, data.length)) != -1)
            {
                buffer.write(data, 0, nRead);
            }

            buffer.flush();
            Ret = buffer.toByteArray();
        }
        catch (Exception ex)
        {

        }

        return Ret;
    }

    /**
     * put advances the position to the end, so it is reset to 0 for readers. Setting the order
     * after put does not change single bytes already written.
     */
    public static ByteBuffer toNativeOrderDirectBuffer(byte[] Data)
    {
        ByteBuffer Ret = ByteBuffer.allocateDirect(Data.length);
        Ret.put(Data);
        Ret.order(ByteOrder.nativeOrder());
        Ret.position(0);
        return Ret;
    }

    /**
     * Offset and Length must lie inside Data or put throws IndexOutOfBoundsException; the direct
     * buffer holds exactly Length bytes.
     */
    public static ByteBuffer toNativeOrderDirectBuffer(byte[] Data, int Offset, int Length)
    {
        ByteBuffer Ret = ByteBuffer.allocateDirect(Length);
        Ret.put(Data, Offset, Length);
        Ret.order(ByteOrder.nativeOrder());
        Ret.position(0);
        return Ret;
    }

    /**
     * Always logs Msg with Title as the tag. The dialog appears only when enabled and when context
     * unwraps to an Activity. runOnUiThread lets this be called from any thread. The dialog is not
     * cancelable, so only the OK button, whose listener is empty, dismisses it.
     */
    public static void alert(String Title, String Msg)
    {

        Log.d(Title, Msg);
        final Activity ac = ScanForActivity(context);

        if (ac != null && enableShowAlert)
        {
            ac.runOnUiThread(new Runnable() {
                public void run() {
                    new AlertDialog.Builder(context)
                            .setTitle(Title)
                            .setMessage(Msg)
                            .setCancelable(false)
                            .setPositiveButton("ok", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {

                                }
                            })
                            .create().show();
                }
            });
        }
    }

    /**
     * Bound to the main looper in its constructor, so handleMessage runs on the UI thread. It
     * shows the Title and Msg given at construction, whatever message arrives.
     */
    protected static class AlertHandler extends Handler
    {
        protected String Title = null;
        protected String Msg = null;

        public AlertHandler(String Title, String Msg)
        {
            super(Looper.getMainLooper());
            this.Title = Title;
            this.Msg = Msg;
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            new AlertDialog.Builder(context)
                    .setTitle(Title)
                    .setMessage(Msg)
                    .setCancelable(false)
                    .setPositiveButton("ok", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {

                        }
                    })
                    .create().show();
        }
    }

    /**
     * With an exception, frame 0 is where it was thrown; an exception with an empty stack trace
     * would throw here. Without one, the frame is taken at a fixed depth (index 2) of the current
     * thread's stack to reach a frame near the caller.
     */
    public static RuntimeInfo GetRuntimeInfo(Exception e)
    {
        StackTraceElement Trace;

        if (e != null)
        {
            Trace = e.getStackTrace()[0];
        }
        else
        {
            try
            {
                Trace = Thread.currentThread().getStackTrace()[2];
            }
            catch (Exception ex)
            {
                Trace = ex.getStackTrace()[1];
            }
        }

        RuntimeInfo Ret = new RuntimeInfo();
        Ret.FileName = Trace.getFileName();
        Ret.FullClassName = Trace.getClassName();
        // Strips the package: "a.b.Foo" gives "Foo". With no dot, lastIndexOf returns -1, so
        // substring(0) keeps the whole name.
        Ret.ClassName = Ret.FullClassName.substring(Ret.FullClassName.lastIndexOf(".") + 1);
        Ret.MethodName = Trace.getMethodName();
        Ret.LineNumber = Trace.getLineNumber();
        return Ret;
    }

    public static boolean IsGUIThread()
    {
        // Threads without a Looper have myLooper() null, so they also report false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static int GetCurrentThreadId()
    {
        return android.os.Process.myTid();
    }

    /**
     * Looper.myQueue fails when the thread has no Looper, and that failure triggers
     * Looper.prepare. Calling prepare on a thread that already has a Looper would itself throw,
     * which this ordering avoids.
     */
    public static void PrepareMessageQueue()
    {
        try
        {
            Looper.myQueue();
        }
        catch (Exception ex)
        {
            // Only call if no MessageQueue
            Looper.prepare();
        }
    }

    /**
     * Uses the same myQueue probe as PrepareMessageQueue, but only reports the result.
     */
    public static boolean IsHaveMessageQueue()
    {
        boolean Ret = false;

        try
        {
            Looper.myQueue();
            Ret = true;
        }
        catch (Exception ex)
        {
            Ret = false;
        }

        return Ret;
    }

    /**
     * Looper.loop blocks this thread until the looper quits and needs a prepared Looper, as set up
     * by PrepareMessageQueue.
     */
    public static void StartLooper()
    {
        try
        {
            Looper.loop();
        }
        catch (Exception ex)
        {
            Log.d("Ex", ex.getMessage());
        }
    }

    /**
     * Every line, including the last, gets a '\n', so "a\r\nb" becomes "a\nb\n". It decodes with
     * the platform default charset. On a read error, the text read so far is returned, and the
     * stream is not closed.
     */
    public static String GetStringFromInputStream(InputStream inputStream)
    {
        StringBuilder total = new StringBuilder();

        try
        {
            String line;
            BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));

            while ((line = r.readLine()) != null)
            {
                total.append(line).append('\n');
            }
        }
        catch (Exception ex)
        {
        }

        return total.toString();
    }

    /**
     * try-with-resources closes the raw resource stream; a missing resource or any other failure
     * yields "".
     */
    public static String GetStringFromResource(final Context context, int ResId)
    {
        String Ret = "";

        try
        {
            Resources resources = context.getResources();
            try (InputStream in = resources.openRawResource(ResId))
            {
                Ret = Utility.GetStringFromInputStream(in);
            }
        }
        catch (Exception ex)
        {

        }

        return Ret;
    }

    /**
     * Changes size in place, rounding each side up to a power of two with a minimum of 2, then
     * caps it at a positive maxSize side. Example: 300x100 becomes 512x128, and with maxSize 256x0
     * it becomes 256x128, since a zero cap is ignored. Returns true when any side changed.
     */
    public static boolean AdjustTextureSize(final Size size, final Size maxSize)
    {
        Size OrgSize = new Size(size);
        int Dim;

        for (Dim = 2; Dim < size.cx; Dim *= 2);

        size.cx = Dim;

        for (Dim = 2; Dim < size.cy; Dim *= 2);

        size.cy = Dim;

        if (maxSize != null && maxSize.cx > 0 && size.cx > maxSize.cx)
        {
            size.cx = maxSize.cx;
        }

        if (maxSize != null && maxSize.cy > 0 && size.cy > maxSize.cy)
        {
            size.cy = maxSize.cy;
        }

        return OrgSize.IsNotEqual(size);
    }

    /**
     * Filtering is off (false), so scaling uses nearest-neighbour sampling; the source bitmap is
     * not recycled.
     */
    public static Bitmap ResizeBitmap(Bitmap image, int Width, int Height)
    {
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(
                image, Width, Height, false);
        return resizedBitmap;
    }

    /**
     * Returns true only when this call did the recycling; null or already recycled bitmaps return
     * false.
     */
    public static boolean RecycleBitmap(Bitmap image)
    {
        if (image != null && image.isRecycled() == false)
        {
            image.recycle();
            return true;
        }

        return false;
    }

    /**
     * Uses uptime, which stops during deep sleep, so intervals that span sleep are shorter than
     * wall time.
     */
    public static long GetTickCount()
    {
        return SystemClock.uptimeMillis();
    }

    public static boolean HasFroyo()
    {
        // Can use static final constants like FROYO, declared in later versions
        // of the OS since they are inlined at compile time. This is guaranteed behavior.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    public static boolean HasGingerbread()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    public static boolean HasHoneycomb()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean HasHoneycombMR1()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }

    public static boolean HasJellyBean()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean HasKitKat()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Returns the app's manifest targetSdkVersion, not the device's API level, or 0 when the
     * package lookup fails.
     */
    public static int GetSdkVersion()
    {
        int targetSdkVersion = 0;

        try
        {
            final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            targetSdkVersion = info.applicationInfo.targetSdkVersion;
        }
        catch (final PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return targetSdkVersion;
    }

    /**
     * Stores floor(v) in Int[0] and returns the fraction in [0,1). Example: -2.3 stores -3 and
     * returns 0.7; the int cast saturates for values outside int range.
     */
    public static double modf(double v, int[] Int)
    {
        Int[0] = (int) Math.floor(v);
        return v - Int[0];
    }

    /**
     * Rounds half up via the fraction: 2.5 gives 3, and -2.5 (floor -3, fraction 0.5) gives -2.
     */
    public static int GetLong(double Value)
    {
        int Ret[] = new int[1];

        if (modf(Value, Ret) >= 0.5)
        {
            Ret[0]++;
        }

        return Ret[0];
    }

    /**
     * Acts as a ceiling: 2.1 gives 3, 2.0 stays 2, and -2.5 (floor -3, fraction 0.5) gives -2.
     */
    public static int GetLargeLong(double Value)
    {
        int Ret[] = new int[1];

        if (modf(Value, Ret) > 0)
        {
            Ret[0]++;
        }

        return Ret[0];
    }

    /**
     * Plain floor: -2.5 gives -3.
     */
    public static int GetSmallLong(double Value)
    {
        int Ret[] = new int[1];
        modf(Value, Ret);
        return Ret[0];
    }

    /**
     * The first step removes whole turns so the loops below run at most once. Example: 7.0 minus
     * one turn is 0.7168 and stays. 4.0 is above PI, so it becomes 4.0 - 6.2832 = -2.2832.
     */
    public static double ARG_to_ARG(double arg)
    {
        long Time;

        if (arg > PI_TIME_2 || arg < -PI_TIME_2)
        {
            Time = (long) (arg / PI_TIME_2);
            arg -= PI_TIME_2 * Time;
        }

        while (arg > PI)
        {
            arg -= PI_TIME_2;
        }

        while (arg < -PI)
        {
            arg += PI_TIME_2;
        }

        return arg;
    }

    /**
     * Normalizes to about [-PI, PI] first, so the result lies in about [-180, 180]; example: -PI/2
     * gives -90.
     */
    public static double ARG_to_DEG(double Arg)
    {
        double d = ARG_to_ARG(Arg);
        double Time = 1;

        if (d < 0)
        {
            d = Math.abs(d);
            Time = -1;
        }

        return d * _180_DIV_PI * Time;
    }

    /**
     * Normalizes in degrees before converting. Example: 270 becomes -90, which gives -PI/2.
     */
    public static double DEG_to_ARG(double Arg)
    {
        double d = DEG_to_DEG(Arg);
        double Time = 1;

        if (d < 0)
        {
            d = Math.abs(d);
            Time = -1;
        }

        return Time * d * PI_DIV_180;
    }

    /**
     * Example: 725 has whole-turn count 2 and becomes 5. 190 passes the first step and the loop
     * turns it into -170.
     */
    public static double DEG_to_DEG(double arg)
    {
        long Time;

        if (arg > 360 || arg < -360)
        {
            Time = (long) (arg / 360);
            arg -= (double) (360 * Time);
        }

        while (arg > 180)
        {
            arg -= 360;
        }

        while (arg < -180)
        {
            arg += 360;
        }

        return arg;
    }

    public static double Random()
    {
        return Math.random();
    }

    // [0,max)
    public static long Random(long Max)
    {
        // The cast truncates toward zero. Max 0 gives 0, and a negative Max gives values in (Max,
        // 0].
        return (long) (Math.random() * Max);
    }

    // [min,max)
    public static long Random(long Min, long Max)
    {
        // Shifts [0, Max - Min) up by Min; the stated range only holds when Max is greater than
        // Min.
        return Random(Max - Min) + Min;
    }

    // Transforms point in place from fromEPSG to toEPSG; returns false on failure
    public static boolean EPSGTransfer(int fromEPSG, int toEPSG, GeoPoint point)
    {
        boolean Rtn = false;

        try
        {

            CoordinateTransformFactory Factory = new CoordinateTransformFactory();
            CRSFactory CRSFactory = new CRSFactory();
            // Codes become names such as "EPSG:4326". Both factories are rebuilt on every call.
            // point is written only after transform returns, so on failure it keeps its original x
            // and y.
            CoordinateReferenceSystem SourceSys = CRSFactory.createFromName(String.format("EPSG:%s", fromEPSG));
            CoordinateReferenceSystem TargetSys = CRSFactory.createFromName(String.format("EPSG:%s", toEPSG));
            CoordinateTransform Trans = Factory.createTransform(SourceSys, TargetSys);
            ProjCoordinate SrcCoor = new ProjCoordinate(point.x, point.y);
            ProjCoordinate TarCoor = new ProjCoordinate();
            Trans.transform(SrcCoor, TarCoor);
            point.x = TarCoor.x;
            point.y = TarCoor.y;
            Rtn = true;

        }
        catch (Exception ex)
        {
            // Do nothing
        }

        return Rtn;
    }

    /**
     * Messages are dropped until a context has been set, even though Log.d itself does not use it.
     */
    public static void WriteLogToConsole(String tag, String content)
    {
        if (context != null)
        {
            Log.d(tag, content);
        }
    }

    /**
     * Unwraps ContextWrapper layers through getBaseContext until an Activity is found. A chain
     * that ends in any other kind of context returns null.
     */
    public static Activity ScanForActivity(Context cont) {
        if (cont == null) {
            return null;
        } else if (cont instanceof Activity) {
            return (Activity) cont;
        } else if (cont instanceof ContextWrapper) {
            return ScanForActivity(((ContextWrapper) cont).getBaseContext());
        }

        return null;
    }

    /**
     * A null list returns null; a null element throws NullPointerException at intValue.
     */
    public static int[] ToIntArray(List<Integer> array)
    {
        if (array == null)
        {
            return null;
        }

        int[] intArray = new int[array.size()];

        for (int i = 0; i < array.size(); i++)
        {
            intArray[i] = array.get(i).intValue();
        }

        return intArray;
    }

    /**
     * Only null is replaced; empty strings, zero and other values are returned as given.
     */
    public static <T> T Default(T Value, T DefaultValue)
    {
        if (Value == null)
        {
            return DefaultValue;
        }

        return Value;
    }
}
