/*
 * Shows a Camera's preview: the owner passes an open Camera to setCamera and a PreviewListener to
 * setListener before the surface exists. surfaceCreated then binds the surface, installs a
 * per-frame callback and starts the preview, and surfaceDestroyed stops it. The Camera is never
 * released here.
 */
package dorlavex.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows a device camera's preview on its surface and hands every preview frame (NV21) to the
 * listener set on it.
 */
public class CCameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    public interface PreviewListener {
        void onPreviewFrame(byte[] data, int width, int height);
    }

    private Camera mCamera = null;
    private PreviewListener mListener = null;

    public CCameraPreview(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void setCamera(Camera camera) {
        mCamera = camera;
    }

    public void setListener(PreviewListener listener) {
        mListener = listener;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // With no camera when the surface is created nothing starts, and a camera set later is not
        // used until the surface is created again.
        if (mCamera == null) return;
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    // mListener is read on each frame, so it can be set or swapped after the
                    // preview started; frames that arrive with no listener are dropped.
                    if (mListener != null) {
                        // The size comes from the camera's current parameters, so the listener can
                        // interpret the frame bytes.
                        Camera.Size size = camera.getParameters().getPreviewSize();
                        mListener.onPreviewFrame(data, size.width, size.height);
                    }
                }
            });
            mCamera.startPreview();
        } catch (IOException e) {
            // Only logged; the preview is not started.
            android.util.Log.d("CCameraPreview", "setPreviewDisplay: " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null)
            mCamera.stopPreview();
    }
}
