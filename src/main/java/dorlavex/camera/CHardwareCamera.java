/*
 * Opens an android.hardware.Camera, either by id or the default one, and hands it to a
 * CCameraPreview so frames reach a listener set through SetListener. The constructor runs the
 * setup in order: feature check, open, then attach. IsOk reports whether that worked, and Release
 * undoes it.
 */
package dorlavex.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

public class CHardwareCamera {

    private Context mContext = null;
    private Camera mCamera = null;
    private CCameraPreview mPreview = null;
    private SurfaceTexture mTexturePreview = null;

    private int mCameraId = -1;

    public CHardwareCamera(Context Context, CCameraPreview Preview)
    {
        // An id of -1 makes GetCameraInstance call Camera.open() without an id.
        this(Context, Preview, -1); // default camera
    }

    public CHardwareCamera(Context Context, CCameraPreview Preview, int CameraId)
    {
        mContext = Context;
        mCameraId = CameraId;
        mPreview = Preview;

        if(CheckCameraHardware(Context))
            GetCameraInstance();

        // The preview receives the camera only when opening succeeded and a preview exists.
        if(IsOk())
            mPreview.setCamera(mCamera);
    }

    public boolean IsOk()
    {
        return mCamera != null && (mPreview != null || mTexturePreview != null);
    }

    public boolean SetListener(CCameraPreview.PreviewListener Listener)
    {
        if(mPreview != null) {
            mPreview.setListener(Listener);
            return true;
        }
        else
            return false;

    }

    public void Release() {
        if(mCamera !=null) {
            // The callback is cleared and the preview stopped before the camera is released.
            // mCameraId is then reset to -1, so a later GetCameraInstance opens the default camera
            // rather than the earlier id.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();

            if(mPreview != null) {
                mPreview.getHolder().removeCallback(mPreview);
            }

            mCamera.release();
            mCamera = null;
            mPreview = null;
            mCameraId = -1;
        }
    }

    public Camera GetCameraInstance(){

        if(mCamera == null) {
            // Any exception from opening is swallowed and leaves mCamera null, which IsOk then
            // reports as false.
            try {
                if (mCameraId >= 0)
                    mCamera = Camera.open(mCameraId);
                else
                    mCamera = Camera.open();
            } catch (Exception e) {
            }
        }

        return mCamera;
    }

    private boolean CheckCameraHardware(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
            return true;
        } else {
            return false;
        }
    }

}
