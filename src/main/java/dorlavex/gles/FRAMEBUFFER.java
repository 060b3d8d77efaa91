/*
 * Wraps a GL framebuffer object with one depth-24/stencil-8 renderbuffer and a colour attachment.
 * Depending on the constructor, the colour attachment is a TEXTURE of byte, float or int format
 * chosen by DataType, or an RGBA8 renderbuffer. A drawing pass is BeginDraw, then draw calls, then
 * EndDraw. BeginDraw optionally resizes to the device viewport times SizeMag, sets the viewport
 * and binds the FBO. EndDraw binds the default framebuffer and restores Device.Viewport. The
 * constructors, Resize and DrawTexture all leave texture, renderbuffer and framebuffer bindings at
 * 0. DrawTexture swaps in an external texture of equal size, and Destroy deletes the GL objects.
 */
package dorlavex.gles;

import static android.opengl.GLES30.*;

import android.opengl.GLES30;

public class FRAMEBUFFER extends RESOURCE {

    /**
     * Chooses the branch Resize takes; only the renderbuffer constructor sets it.
     */
    boolean UseRenderBufferForColor = false;
    public int Width = 0, Height = 0;
    public TEXTURE Texture = null;
    /**
     * Multiplier applied to the viewport under AutoResize: a viewport of 1920x1080 with 0.5 gives
     * a 960x540 FBO.
     */
    float SizeMag = 1.0f;
    boolean AutoResize = false;
    /**
     * GL names start at -1 until generated; each array has one element so it can be passed to the
     * glGen and glDelete calls.
     */
    private int[] ColorRenderBuffer = {-1};
    public int[] RenderBuffer = {-1};
    public int[] FrameBuffer = {-1};

    /**
     * The renderbuffer constructor never sets this field, so it stays FLOAT there.
     */
    ENUM_FRAMEBUFFER_TYPE DataType = ENUM_FRAMEBUFFER_TYPE.FLOAT;

    public FRAMEBUFFER(DEVICE Device, int Width, int Height, boolean AutoResize) {
        this(Device, Width, Height, AutoResize, 1.0f, ENUM_FRAMEBUFFER_TYPE.FLOAT);
    }

    public FRAMEBUFFER(DEVICE Device, int Width, int Height, boolean AutoResize, float Mag, ENUM_FRAMEBUFFER_TYPE DataType) {
        super(Device);

        // For a non-positive size, only an alert is raised: no GL objects are created, the names
        // stay -1 and Texture stays null.
        if (!(Width > 0 && Height > 0)) {
            dorlavex.common.Utility.alert("FRAMEBUFFER", "FBO size error.");
        } else {
            SizeMag = Mag;

            this.AutoResize = AutoResize;

            this.Width = Width;
            this.Height = Height;

            this.DataType = DataType;

            GLES30.glGenRenderbuffers(1, RenderBuffer, 0);

            GLES30.glGenFramebuffers(1, FrameBuffer, 0);

            // Any other DataType, such as DEPTH, returns here after the renderbuffer and
            // framebuffer names are generated but before any storage or attachment exists.
            if (this.DataType == ENUM_FRAMEBUFFER_TYPE.UNSIGNED_BYTE) {
                Texture = Device.CreateTexture(GL_RGBA, Width, Height); // Create Texture
            } else if (this.DataType == ENUM_FRAMEBUFFER_TYPE.FLOAT) {
                Texture = Device.CreateFloatTexture(GL_RGBA, Width, Height); // Create Float Texture
            } else if (this.DataType == ENUM_FRAMEBUFFER_TYPE.UNSIGNED_INT) {
                Texture = Device.CreateIntTexture(GL_RGBA, Width, Height); // Create Int Texture
            } else {
                return;
            }

            GLES30.glBindRenderbuffer(GL_RENDERBUFFER, RenderBuffer[0]);
            // A single combined depth-stencil renderbuffer is attached below at both the depth and
            // the stencil points.
            GLES30.glRenderbufferStorage(GL_RENDERBUFFER, GL_DEPTH24_STENCIL8, Width, Height);

            GLES30.glBindFramebuffer(GL_FRAMEBUFFER, FrameBuffer[0]);

            //深度層
            GLES30.glFramebufferRenderbuffer(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_RENDERBUFFER, RenderBuffer[0]);
            GLES30.glFramebufferRenderbuffer(GL_FRAMEBUFFER, GL_STENCIL_ATTACHMENT, GL_RENDERBUFFER, RenderBuffer[0]);
            GLES30.glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, Texture.TextureId[0], 0);

            String[] Msg = new String[1];

            // An incomplete framebuffer is reported through an alert carrying Msg[0], and
            // construction still finishes.
            if (!Utility.CheckFrameBufferStatus(Msg)) {
                dorlavex.common.Utility.alert("FRAMEBUFFER", Msg[0]);
            }

            // Unbinding everything keeps later drawing from landing in this FBO before BeginDraw.
            GLES30.glBindTexture(GL_TEXTURE_2D, 0);
            GLES30.glBindRenderbuffer(GL_RENDERBUFFER, 0);
            GLES30.glBindFramebuffer(GL_FRAMEBUFFER, 0);
        }
    }

    /**
     * Variant with colour in an RGBA8 renderbuffer; Texture stays null, so the result cannot be
     * sampled as a texture.
     */
    public FRAMEBUFFER(DEVICE Device, int Width, int Height, boolean AutoResize, float Mag, boolean useRenderBufferForColor) {
        super(Device);

        if (!(Width > 0 && Height > 0)) {
            dorlavex.common.Utility.alert("FRAMEBUFFER", "FBO size error.");
        } else {
            UseRenderBufferForColor = useRenderBufferForColor;
            SizeMag = Mag;
            this.AutoResize = AutoResize;

            this.Width = Width;
            this.Height = Height;

            GLES30.glGenRenderbuffers(1, ColorRenderBuffer, 0);
            GLES30.glGenRenderbuffers(1, RenderBuffer, 0);
            GLES30.glGenFramebuffers(1, FrameBuffer, 0);

            GLES30.glBindRenderbuffer(GL_RENDERBUFFER, ColorRenderBuffer[0]);
            GLES30.glRenderbufferStorage(GL_RENDERBUFFER, GL_RGBA8, Width, Height);

            GLES30.glBindRenderbuffer(GL_RENDERBUFFER, RenderBuffer[0]);
            GLES30.glRenderbufferStorage(GL_RENDERBUFFER, GL_DEPTH24_STENCIL8, Width, Height);

            GLES30.glBindFramebuffer(GL_FRAMEBUFFER, FrameBuffer[0]);

            //顏色層
            GLES30.glFramebufferRenderbuffer(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_RENDERBUFFER, ColorRenderBuffer[0]);
            //深度層
            GLES30.glFramebufferRenderbuffer(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_RENDERBUFFER, RenderBuffer[0]);
            GLES30.glFramebufferRenderbuffer(GL_FRAMEBUFFER, GL_STENCIL_ATTACHMENT, GL_RENDERBUFFER, RenderBuffer[0]);

            String[] Msg = new String[1];

            if (!Utility.CheckFrameBufferStatus(Msg)) {
                dorlavex.common.Utility.alert("FRAMEBUFFER", Msg[0]);
            }

            GLES30.glBindRenderbuffer(GL_RENDERBUFFER, 0);
            GLES30.glBindFramebuffer(GL_FRAMEBUFFER, 0);
        }
    }

    @Override
    protected void Destroy() {

        // With a texture, the texture is destroyed directly rather than released; otherwise the
        // colour renderbuffer is deleted. The depth-stencil renderbuffer and the FBO are deleted
        // in both cases.
        if (Texture != null) {
            Texture.Destroy();
        } else {
            if (ColorRenderBuffer != null)
                GLES30.glDeleteRenderbuffers(1, ColorRenderBuffer, 0);
        }

        GLES30.glDeleteRenderbuffers(1, RenderBuffer, 0);
        GLES30.glDeleteFramebuffers(1, FrameBuffer, 0);
    }

    public boolean BeginDraw() {
        // Sizes are truncated to int. Resize returns at once when the size is unchanged, so this
        // costs GL work only after the viewport or SizeMag changes.
        if (AutoResize) {
            Resize(
                    (int) (Device.Viewport.width() * SizeMag),
                    (int) (Device.Viewport.height() * SizeMag)
            );
        }

        // The viewport must match the FBO's own size, not the screen's, or drawing would be scaled
        // or cropped.
        GLES30.glViewport(0, 0, Width, Height);
        GLES30.glBindFramebuffer(GL_FRAMEBUFFER, FrameBuffer[0]);

        String[] Msg = new String[1];

        // On failure the FBO is still left bound and false is returned.
        if (Utility.CheckFrameBufferStatus(Msg)) {
            return true;
        }

        dorlavex.common.Utility.alert("FRAMEBUFFER BeginDraw", Msg[0]);
        return false;
    }

    public void EndDraw() {
        GLES30.glBindFramebuffer(GL_FRAMEBUFFER, 0);            // 解除綁定Frame buffer

        Device.SetViewport(Device.Viewport);
    }

    /**
     * Rejects null or a texture whose size differs from Width and Height. Otherwise it adopts the
     * caller's texture without an AddRef, reallocates its storage according to DataType and
     * attaches it. DEPTH attaches the texture as the depth buffer, skips the renderbuffer, and
     * UNSIGNED_INT matches no branch, so only the bindings happen.
     */
    public boolean DrawTexture(TEXTURE Texture) {
        if (Texture == null) {
            return false;
        }

        if (Width != Texture.GetWidth() || Height != Texture.GetHeight()) {
            dorlavex.common.Utility.alert("FRAMEBUFFER DrawTexture", "Size of FBO is different from Texture !");
            return false;
        }

        this.Texture = Texture;

        GLES30.glBindTexture(GL_TEXTURE_2D, Texture.TextureId[0]);
        GLES30.glBindFramebuffer(GL_FRAMEBUFFER, FrameBuffer[0]);

        if (DataType == ENUM_FRAMEBUFFER_TYPE.UNSIGNED_BYTE)//一般版本
        {
            // Passing null data allocates storage without uploading, so whatever the texture held
            // before is discarded.
            GLES30.glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, Texture.GetWidth(), Texture.GetHeight(), 0, GL_RGBA, GL_UNSIGNED_BYTE, null);

            //Renderbuffer
            GLES30.glBindRenderbuffer(GL_RENDERBUFFER, RenderBuffer[0]);
            GLES30.glRenderbufferStorage(GL_RENDERBUFFER, GL_DEPTH24_STENCIL8, Width, Height);
            GLES30.glFramebufferRenderbuffer(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_RENDERBUFFER, RenderBuffer[0]);
            GLES30.glFramebufferRenderbuffer(GL_FRAMEBUFFER, GL_STENCIL_ATTACHMENT, GL_RENDERBUFFER, RenderBuffer[0]);

            GLES30.glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, this.Texture.TextureId[0], 0);
        } else if (DataType == ENUM_FRAMEBUFFER_TYPE.FLOAT) //高階浮點版本
        {
            GLES30.glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA32F, Texture.GetWidth(), Texture.GetHeight(), 0, GL_RGBA, GL_FLOAT, null);

            //Renderbuffer
            GLES30.glBindRenderbuffer(GL_RENDERBUFFER, RenderBuffer[0]);
            GLES30.glRenderbufferStorage(GL_RENDERBUFFER, GL_DEPTH24_STENCIL8, Width, Height);
            GLES30.glFramebufferRenderbuffer(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_RENDERBUFFER, RenderBuffer[0]);
            GLES30.glFramebufferRenderbuffer(GL_FRAMEBUFFER, GL_STENCIL_ATTACHMENT, GL_RENDERBUFFER, RenderBuffer[0]);

            GLES30.glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, this.Texture.TextureId[0], 0);
        } else if (DataType == ENUM_FRAMEBUFFER_TYPE.DEPTH) {
            GLES30.glTexImage2D(GL_TEXTURE_2D, 0, GL_DEPTH_COMPONENT, Texture.GetWidth(), Texture.GetHeight(), 0, GL_DEPTH_COMPONENT, GL_UNSIGNED_INT, null);

            GLES30.glFramebufferTexture2D(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_TEXTURE_2D, this.Texture.TextureId[0], 0);
        }

        Device.ClearBindTexture();

        GLES30.glBindRenderbuffer(GL_RENDERBUFFER, 0);
        GLES30.glBindFramebuffer(GL_FRAMEBUFFER, 0);

        return true;
    }

    /**
     * Binds nothing itself, so it clears whichever framebuffer is bound at the time, using depth
     * 1.0 and stencil 0.
     */
    public void Clear(float r, float g, float b, float a) {
        Device.Clear(
                7,
                new GLCOLOR(r, g, b, a),
                1.0f,
                0
        );
    }

    /**
     * Takes effect on the next BeginDraw, and only when AutoResize is set.
     */
    public void Mag(float size) {
        SizeMag = size;
    }

    public void Resize(int Width, int Height) {
        if (this.Width == Width && this.Height == Height) {
            return;
        }

        // The renderbuffer path reallocates storage in place and reattaches it. The texture path
        // releases the old texture, creates a new one of the current DataType and reattaches it
        // together with the depth-stencil renderbuffer.
        if (UseRenderBufferForColor) {
            GLES30.glBindRenderbuffer(GL_RENDERBUFFER, ColorRenderBuffer[0]);
            GLES30.glRenderbufferStorage(GL_RENDERBUFFER, GL_RGBA8, Width, Height);

            GLES30.glBindRenderbuffer(GL_RENDERBUFFER, RenderBuffer[0]);
            GLES30.glRenderbufferStorage(GL_RENDERBUFFER, GL_DEPTH24_STENCIL8, Width, Height);

            GLES30.glBindFramebuffer(GL_FRAMEBUFFER, FrameBuffer[0]);

            GLES30.glFramebufferRenderbuffer(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_RENDERBUFFER, ColorRenderBuffer[0]);
            GLES30.glFramebufferRenderbuffer(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_RENDERBUFFER, RenderBuffer[0]);
            GLES30.glFramebufferRenderbuffer(GL_FRAMEBUFFER, GL_STENCIL_ATTACHMENT, GL_RENDERBUFFER, RenderBuffer[0]);

            Utility.glIsOk();

            String[] Msg = new String[1];

            if (!Utility.CheckFrameBufferStatus(Msg)) {
                dorlavex.common.Utility.alert("FRAMEBUFFER", Msg[0]);
            }

            GLES30.glBindRenderbuffer(GL_RENDERBUFFER, 0);
            GLES30.glBindFramebuffer(GL_FRAMEBUFFER, 0);

        } else {
            Texture.Release();

            if (DataType == ENUM_FRAMEBUFFER_TYPE.UNSIGNED_BYTE) {
                Texture = Device.CreateTexture(GL_RGBA, Width, Height);
            } else if (DataType == ENUM_FRAMEBUFFER_TYPE.FLOAT) {
                Texture = Device.CreateFloatTexture(GL_RGBA, Width, Height);
            } else if (DataType == ENUM_FRAMEBUFFER_TYPE.UNSIGNED_INT) {
                Texture = Device.CreateIntTexture(GL_RGBA, Width, Height);
            }

            GLES30.glBindRenderbuffer(GL_RENDERBUFFER, RenderBuffer[0]);
            GLES30.glRenderbufferStorage(GL_RENDERBUFFER, GL_DEPTH24_STENCIL8, Width, Height);

            GLES30.glBindFramebuffer(GL_FRAMEBUFFER, FrameBuffer[0]);

            GLES30.glFramebufferRenderbuffer(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_RENDERBUFFER, RenderBuffer[0]);
            GLES30.glFramebufferRenderbuffer(GL_FRAMEBUFFER, GL_STENCIL_ATTACHMENT, GL_RENDERBUFFER, RenderBuffer[0]);

            GLES30.glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, Texture.TextureId[0], 0);

            GLES30.glBindTexture(GL_TEXTURE_2D, 0);
            GLES30.glBindRenderbuffer(GL_RENDERBUFFER, 0);
            GLES30.glBindFramebuffer(GL_FRAMEBUFFER, 0);
        }

        // Width and Height are updated last, after the reallocation; BeginDraw's glViewport and
        // the DrawTexture size check read them.
        this.Width = Width;
        this.Height = Height;
    }
}
