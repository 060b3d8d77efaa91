/*
 * Shows the preview of camera 0 as a full-screen quad, blended with an adjustable alpha. DoDraw is
 * the entry point. It calls InitDraw, which opens the camera on demand, creates an external
 * texture with its SurfaceTexture and starts the preview, or tears all of these down when the
 * camera is disabled. It then calls Draw, which latches a new frame only when one has arrived and
 * Invalidate was called, and renders it through CCameraShader. The frame flags are shared with the
 * SurfaceTexture listener and are guarded by synchronizing on this instance.
 */
package dorlavex.terrain3d;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES30;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import dorlavex.geometry.Size;
import dorlavex.gles.CVertexArray;
import dorlavex.gles.DEVICE;
import dorlavex.gles.ENUM_BLEND;
import dorlavex.gles.ENUM_BUF_USAGE;
import dorlavex.gles.ENUM_CULL_TYPE;
import dorlavex.gles.ENUM_PRIMITIVE;
import dorlavex.gles.GLCOLOR;
import dorlavex.gles.Matrix4;
import dorlavex.gles.TEXTURE;
import dorlavex.gles.Utility;
import dorlavex.gles.VERTEX;
import dorlavex.gles.VERTEXBUFFER;

class CCameraScreen implements SurfaceTexture.OnFrameAvailableListener {
    private CTerrainView mTerrainView;
    /**
     * Requested state. InitDraw clears it when opening the camera fails, so no retry happens until
     * EnableCamera(true) is called.
     */
    private boolean mOpenCamera;
    private float mAlpha;
    private Camera mCamera;
    private SurfaceTexture mCameraTexture;
    private TEXTURE mTexture;
    private VERTEXBUFFER VBO;
    /**
     * Set by onFrameAvailable, possibly on another thread, and cleared in Draw once the frame is
     * latched.
     */
    private boolean mFrameAvailable;
    /**
     * Filled by getTransformMatrix and handed to the device, from which the shader picks it up as
     * a uniform.
     */
    private Matrix4 mSurfaceTextureTransform;
    private boolean mNeedUpdate;

    /**
     * Stays -1 until SetupCamera reads the angles from the camera parameters.
     */
    private float mVerticalViewAngle;
    private float mHorizontalViewAngle;

    /**
     * Read only in SetupCamera, so a change applies the next time the camera is opened.
     */
    private boolean mUseLowerResolution;

    private CCameraShader mCameraShader;

    private Size  ScreenSize;

    CCameraScreen(CTerrainView terrainView) {
        mOpenCamera = true;
        mAlpha = 1.0f;
        VBO = null;
        mFrameAvailable = false;
        mSurfaceTextureTransform = new Matrix4();
        mNeedUpdate = false;

        mVerticalViewAngle = -1.0f;
        mHorizontalViewAngle = -1.0f;

        mUseLowerResolution = true;

        mCameraShader = null;
        ScreenSize = new Size(-1, -1);

        mTerrainView = terrainView;
    }

    void SetAlpha(float alpha) {
        mAlpha = alpha;
    }

    synchronized void EnableCamera(boolean enable) {
        mOpenCamera = enable;

        // Only the camera is freed here. The textures and vertex buffer are released by the next
        // InitDraw, which runs in the drawing path.
        if (enable == false)
            ReleaseCamera();
    }

    synchronized boolean IsEnableCamera() {
        return mOpenCamera;
    }

    /**
     * Opens the camera lazily. If opening fails, mCamera stays null and the camera stays disabled
     * until EnableCamera(true) is called again.
     */
    synchronized void InitDraw(DEVICE device) {
        if (mOpenCamera) {
            if (mCamera == null) {
                mCamera = GetCameraInstance();
                if (mCamera != null) {
                    // Drops any texture left from an earlier session, so the newly opened camera
                    // gets a fresh SurfaceTexture.
                    ReleaseTexture();
                    SetupTexture(device);
                    SetupCamera();
                } else {
                    mOpenCamera = false;
                }
            }
        } else {
            ReleaseCamera();
            ReleaseTexture();
            ReleaseVertexBuffer();
        }

        // Created once; its GL program is compiled lazily by Draw through the IsInit check.
        if (mCameraShader == null)
            mCameraShader = new CCameraShader(mTerrainView.GetDevice());
    }

    public Camera GetCameraInstance() {
        Camera c = null;
        try {
            // Any exception is caught and turned into a user alert and a null return, which makes
            // InitDraw disable the camera.
            c = Camera.open(0);
        } catch (Exception ignored) {
            dorlavex.common.Utility.alert("相機", "後鏡頭開啟失敗");
        }
        return c;
    }

    private void SetupTexture(DEVICE device) {
        // The one-element array receives the SurfaceTexture alongside the returned TEXTURE.
        SurfaceTexture tmp[] = new SurfaceTexture[1];
        mTexture = device.CreateSurfaceTexture(tmp);
        mCameraTexture = tmp[0];
        mCameraTexture.setOnFrameAvailableListener(this);
    }

    private void SetupCamera() {
        if (mCameraTexture == null) return;

        Camera.Parameters parameters = mCamera.getParameters();

        // Any orientation other than landscape, including undefined, rotates the preview by 90
        // degrees.
        if (mTerrainView.getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            parameters.set("orientation", "portrait");
            mCamera.setDisplayOrientation(90);
        } else {
            parameters.set("orientation", "landscape");
            mCamera.setDisplayOrientation(0);
        }

        if (mUseLowerResolution) {
            // pick the preview size whose pixel count is nearest to 640x480
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();

            int DesiredPixelCount = 640 * 480;
            // Starts far above any realistic difference. Example: sizes 1280x720 (diff 614400),
            // 800x600 (diff 172800) and 640x480 (diff 0) pick 640x480; on a tie the earlier size
            // is kept because the test is strict.
            int NearestArea = 10000 * 10000;
            Camera.Size FinalSize = null;
            for (int i = 0; i < sizes.size(); i++) {
                Camera.Size size = sizes.get(i);
                int Area = size.height * size.width;
                int AreaDiff = Math.abs(Area - DesiredPixelCount);

                if (AreaDiff < NearestArea) {
                    NearestArea = AreaDiff;
                    FinalSize = size;
                }
            }

            parameters.setPreviewSize(FinalSize.width, FinalSize.height);
        }

        parameters.getPreviewSize();

        // Continuous video focus is applied only when the camera lists it; otherwise the default
        // focus mode stays.
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }

        mVerticalViewAngle = parameters.getVerticalViewAngle();
        mHorizontalViewAngle = parameters.getHorizontalViewAngle();

        // Parameters must be applied before the preview texture is attached and the preview
        // started.
        mCamera.setParameters(parameters);

        try {
            mCamera.setPreviewTexture(mCameraTexture);
        } catch (IOException ioe) {
            Log.e("CAM ERROR", ioe.getMessage());
            // On failure the preview is not started, although the camera stays open.
            return;
        }
        mCamera.startPreview();
    }

    float GetVerticalViewAngle() {
        return mVerticalViewAngle;
    }

    float GetHorizontalViewAngle() {
        return mHorizontalViewAngle;
    }

    void SetUseLowerResolution(boolean useLowerResolution) {
        mUseLowerResolution = useLowerResolution;
    }

    boolean GetUseLowerResolution() {
        return mUseLowerResolution;
    }

    void ReleaseTexture() {
        if (mTexture != null) {
            mTexture.Release();
            mTexture = null;
        }

        if (mCameraTexture != null) {
            // Detaching from the GL context needs the thread that owns that context, so this
            // belongs to the drawing path.
            mCameraTexture.detachFromGLContext();
            mCameraTexture.release();
            mCameraTexture = null;
        }
    }

    void ReleaseVertexBuffer() {
        if (VBO != null) {
            VBO.Release();
            VBO = null;
        }
    }

    /**
     * Teardown order: detach the preview target, clear the callback, stop the preview, then
     * release the device.
     */
    void ReleaseCamera() {
        if (mCamera != null) {
            try {
                mCamera.setPreviewTexture(null);
            } catch (IOException ignored) {
            }

            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Frames may be signalled from a thread other than the drawing one, so the flag is written
        // under the same lock Draw reads it with.
        synchronized (this) {
            mFrameAvailable = true;
        }
    }

    /**
     * Builds a quad covering 0..Width by 0..Height. The texture v runs opposite to CBackground
     * (v=1 at y=0), and the SurfaceTexture transform is applied on top. It is built once and
     * rebuilt only after ReleaseVertexBuffer.
     */
    void InitVBO(DEVICE Device, int Width, int Height) {
        double r = Width;
        double t = Height;

        CVertexArray Vertices = new CVertexArray();

        VERTEX V1 = new VERTEX();
        VERTEX V2 = new VERTEX();
        VERTEX V3 = new VERTEX();
        VERTEX V4 = new VERTEX();

        Vertices.Init(4, 66);

        V1.x = 0;
        V1.y = 0;
        V1.z = 0.5f;
        V1.w = 0.5f;
        V1.u1 = 0.0f;
        V1.v1 = 1.0f;

        Vertices.Set(0, V1);

        V2.x = 0;
        V2.y = (float) t;
        V2.z = 0.5f;
        V2.w = 0.5f;
        V2.u1 = 0.0f;
        V2.v1 = 0.0f;

        Vertices.Set(1, V2);

        V3.x = (float) r;
        V3.y = (float) t;
        V3.z = 0.5f;
        V3.w = 0.5f;
        V3.u1 = 1.0f;
        V3.v1 = 0.0f;

        Vertices.Set(2, V3);

        V4.x = (float) r;
        V4.y = 0;
        V4.z = 0.5f;
        V4.w = 0.5f;
        V4.u1 = 1.0f;
        V4.v1 = 1.0f;

        Vertices.Set(3, V4);

        byte[] VertexData = Vertices.Detach();
        VBO = Device.CreateVertexBuffer(ENUM_BUF_USAGE.STATIC_DRAW, 66, VertexData);
    }

    /**
     * Requests that the next Draw latch a new camera frame, if one is available.
     */
    void Invalidate() {
        synchronized (this) {
            mNeedUpdate = true;
        }
    }

    boolean DoDraw(DEVICE Device, int Width, int Height) {
        return DoDraw(Device, Width, Height, false);
    }

    boolean DoDraw(DEVICE Device, int Width, int Height, boolean IgnoreAlpha) {
        InitDraw(Device);
        return Draw(Device, Width, Height, IgnoreAlpha);
    }

    boolean Draw(DEVICE Device, int Width, int Height, boolean IgnoreAlpha) {
        // Shader compilation needs a current GL context, so it happens here. On failure nothing is
        // drawn, and the next call tries again.
        if (!mCameraShader.IsInit())
            if (!mCameraShader.Init(mTerrainView.getContext()))
                return false;

        mCameraShader.UseProgram();

        // Null while the camera is disabled or failed to open; the method then returns false
        // without drawing.
        if (mCameraTexture != null) {
            if (VBO == null)
                InitVBO(Device, Width, Height);

            // only take a new camera frame when one has arrived and a redraw was requested
            synchronized (this) {
                // Both conditions are needed. Without a pending frame, updateTexImage has nothing
                // new. Without Invalidate, the previous frame is reused.
                if (mFrameAvailable == true && mNeedUpdate) {
                    mCameraTexture.updateTexImage();
                    mCameraTexture.getTransformMatrix(mSurfaceTextureTransform.elements);
                    mFrameAvailable = false;
                    mNeedUpdate = false;
                }
            }
            Device.EnableAlphaBlend(true);
            Device.SetAlphaBlend(ENUM_BLEND.SRCALPHA, ENUM_BLEND.INVSRCALPHA);

            Device.BindTexture_External_OES(0, mTexture);
            Device.SetSurfaceTextureTransform(mSurfaceTextureTransform);

            Device.SetCullType(ENUM_CULL_TYPE.NONE);

            // The constant colour reaches the shader as the ConstColor uniform. IgnoreAlpha forces
            // alpha 1, otherwise mAlpha is used.
            if (IgnoreAlpha) {
                Device.SetConstColor(0, new GLCOLOR(1.0f, 1.0f, 1.0f, 1.0f));
            } else {
                Device.SetConstColor(0, new GLCOLOR(1.0f, 1.0f, 1.0f, mAlpha));
            }

            Device.BindVertexBuffer(VBO);

            mCameraShader.VertexAttribPointer(mCameraShader.AttribLocations.get("Input_p"), 4, GLES30.GL_FLOAT, false, 24, 0);
            mCameraShader.VertexAttribPointer(mCameraShader.AttribLocations.get("Input_tp1"), 2, GLES30.GL_FLOAT, false, 24, 16);

            Device.DrawArrays(ENUM_PRIMITIVE.CAMERA, 0, 4);

            // Unbinding keeps the external texture out of later draws that share unit 0.
            Device.BindTexture_External_OES(0, null);

            return true;
        }

        return false;
    }

    int GetTextureId() {
        // Valid only after InitDraw has opened the camera and created mTexture.
        return mTexture.GetHandle();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Program built from the camera_vert and camera_frag resources. It caches the last viewport
     * and transform so those uniforms are sent only when the device values change.
     */
    static class CCameraShader extends DEVICE.CShaderProgram {
        Rect Viewport;
        Matrix4 SurfaceTextureTransform;

        protected int Input_p_location = -1;
        protected int Input_tp1_location = -1;
        protected TEXTURE pTexture = null;

        public CCameraShader(DEVICE Device) {
            super(Device);
            Viewport = new Rect();
            SurfaceTextureTransform = new Matrix4();

            VertShaderResource = (R.raw.camera_vert);
            FragShaderResource = (R.raw.camera_frag);
        }

        @Override
        public boolean Init(Context context) {
            if (super.Init(context) == true) {
                Utility.glResetErrorCode();
                Input_p_location = GLES30.glGetAttribLocation(Program, "Input_p");
                Input_tp1_location = GLES30.glGetAttribLocation(Program, "Input_tp1");

                // Both attributes are required; otherwise the program is deleted and Program is
                // reset to 0, so IsInit reports it as not ready.
                if (Input_p_location < 0 || Input_tp1_location < 0) {
                    GLES30.glDeleteProgram(Program);
                    Program = 0;
                    return false;
                }

                // the camera texture is always sampled from texture unit 0
                GLES30.glUseProgram(Program);
                GLES30.glUniform1i(Uniforms.GetUniformLocation("CameraTexture"), 0);
                GLES30.glUseProgram(0);
                return Utility.glIsOk();
            }

            return false;
        }

        @Override
        public void ResetStatus() {
            GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
            GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
            pTexture = null;
        }

        @Override
        public boolean UpdateCommonUniform(int PrimiviteType ){
            // An uninitialized program has no uniforms to set, so this reports success.
            if (!IsInit())
                return true;

            boolean Ret = true;

            // Applies the same updates as AutomaticUse, minus binding the texture. Any GL error
            // raises a RuntimeException and leaves the cached value unchanged, so the update is
            // retried next time.
            Utility.glResetErrorCode();
            //很多function只作與場景相關的，其他資訊Primitive都不用理會。
            if (!Viewport.equals(Device.Viewport)) {
                //設定viewport，等於設定出圖區域。
                //較少需要更改，所以可先快取.
                Uniforms.SetUniform("ScreenWidth", new int[]{Device.Viewport.width()});
                Uniforms.SetUniform("ScreenHeight", new int[]{Device.Viewport.height()});

                if (!Utility.glIsOk()) {
                    throw new RuntimeException("CCameraShader::AutomaticUse err2");
                } else
                    Viewport.set(Device.Viewport);
            }

            // The transform changes with each latched frame, so this comparison usually re-sends
            // it after new camera frames.
            if (SurfaceTextureTransform.IsNotEqual(Device.SurfaceTextureTransform)) {
                Uniforms.SetUniform("SurfaceTextureTransform", false, Device.SurfaceTextureTransform, 0);

                if (!Utility.glIsOk()) {
                    throw new RuntimeException("CCameraShader::AutomaticUse err3");
                } else
                    SurfaceTextureTransform.set(Device.SurfaceTextureTransform);
            }

            Uniforms.SetUniform("ConstColor", Device.ConstColor[0], "RGBA");//由此畫面出圖的顏色
            Uniforms.SetUniform("CameraTexture", new int[]{0});

            if (!Utility.glIsOk()) {
                throw new RuntimeException("CCameraShader::AutomaticUse err4");
            }

            return Ret;
        }

        @Override
        public boolean AutomaticUse(int PrimiviteType) {
            if (!IsInit())
                return true;
            boolean Ret = true;
            Utility.glResetErrorCode();//捨棄上面可能造成之error

            //很多function只作與場景相關的，其他資訊Primitive都不用理會。
            if (!Viewport.equals(Device.Viewport)) {
                //設定viewport，等於設定出圖區域。
                //較少需要更改，所以可先快取.
                Uniforms.SetUniform("ScreenWidth", new int[]{Device.Viewport.width()});
                Uniforms.SetUniform("ScreenHeight", new int[]{Device.Viewport.height()});

                if (Utility.glIsOk() == false) {
                    throw new RuntimeException("CCameraShader::AutomaticUse err2");
                } else
                    Viewport.set(Device.Viewport);
            }

            if (SurfaceTextureTransform.IsNotEqual(Device.SurfaceTextureTransform)) {
                Uniforms.SetUniform("SurfaceTextureTransform", false, Device.SurfaceTextureTransform, 0);

                if (!Utility.glIsOk()) {
                    throw new RuntimeException("CCameraShader::AutomaticUse err3");
                } else
                    SurfaceTextureTransform.set(Device.SurfaceTextureTransform);
            }

            Uniforms.SetUniform("ConstColor", Device.ConstColor[0], "RGBA");//由此畫面出圖的顏色

            GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
            // Binds the device's unit-0 texture as an external texture, or unbinds it when none is
            // set.
            GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, (Device.pTexture[0] != null ? Device.pTexture[0].GetHandle() : 0));
            Uniforms.SetUniform("CameraTexture", new int[]{0});

            if (Utility.glIsOk() == false) {
                throw new RuntimeException("CCameraShader::AutomaticUse err4");
            }

            return Ret;
        }
    }
}
