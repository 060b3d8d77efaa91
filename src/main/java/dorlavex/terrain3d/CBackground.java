/*
 * Draws a single image as a square textured quad centred on the screen, blended over whatever was
 * drawn before. Init stores the image as a RawBitmap, either decoded from Base64 text or fetched
 * through CFileLoader. The first Draw that finds that bitmap uploads it as a texture and drops it,
 * then builds a four-vertex buffer that later draws reuse. DeInit releases the texture and the
 * buffer. Draw uses the engine's DefaultShader unless Shader was set beforehand.
 */
package dorlavex.terrain3d;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES30;
import android.util.Base64;

import dorlavex.common.CFileLoader;
import dorlavex.common.RawBitmap;
import dorlavex.gles.CVertexArray;
import dorlavex.gles.DEVICE;
import dorlavex.gles.ENUM_BLEND;
import dorlavex.gles.ENUM_BUF_USAGE;
import dorlavex.gles.ENUM_CULL_TYPE;
import dorlavex.gles.ENUM_PRIMITIVE;
import dorlavex.gles.ENUM_TSS_ARG;
import dorlavex.gles.ENUM_TSS_OP;
import dorlavex.gles.TEXTURE;
import dorlavex.gles.VERTEX;
import dorlavex.gles.VERTEXBUFFER;

class CBackground {
    /**
     * Created from Img on the first Draw. While it is set, a newly stored Img is not uploaded, so
     * DeInit must clear it first.
     */
    TEXTURE Texture;
    RawBitmap   Img;
    VERTEXBUFFER VertexBuffer;

    CTerrainEngine	       TerrainEngine;
    CTerrainEngine.CDefaultDrawShader Shader = null;//custom shader

    CBackground(CTerrainEngine te)
    {
        Img = null;
        Texture = null;
        VertexBuffer = null;
        TerrainEngine = te;
    }

    public void	Init(String Url) {
        // An empty string returns at once and leaves any earlier image in place.
        if("".equals(Url))return;

        // Url may hold Base64 image data; if it does not decode, load it as an image address
        byte[] origin = Base64.decode(Url,Base64.DEFAULT);
        // decodeByteArray returns null when the bytes are not an image, and that null selects the
        // loader path below.
        Bitmap b = BitmapFactory.decodeByteArray(origin, 0 ,origin.length);
        if(b!=null) {
            Img = new RawBitmap(b);
        }else {
            CBackground background = this;
            CFileLoader FileLoader = CFileLoader.GetInstance();
            // The callback stores the loaded image later. Until it arrives, Img and Texture are
            // both null and Draw returns false.
            FileLoader.GetData(true, Url, CFileLoader.FILELOADER_DATA.IMAGE, new CFileLoader.CFileLoaderCallback() {
                @Override
                public void FileLoader_Callback(Object Data, Object Obj) {
                    background.Img = (RawBitmap) Data;
                }
            }, null ,false);
        }
    }

    public void	Init(Bitmap img) {
        if(img != null)
            Img = new RawBitmap(img);
    }

    public void DeInit() {

        if(Texture != null)
        {
            Texture.Release();
            Texture = null;
        }

        if(VertexBuffer != null)
        {
            VertexBuffer.Release();
            VertexBuffer = null;
        }

    }

    public boolean	Draw(DEVICE Device, int Width, int Height) {
        // Resolved at draw time, so a Shader assigned any time after construction takes precedence
        // over the default.
        if(Shader == null)
            Shader = TerrainEngine.DefaultShader;

        if(Img == null && Texture == null)
            return false;

        // Uploading needs the Device, so it waits for the first Draw. Clearing Img afterwards
        // marks the upload as done.
        if(Img != null && Texture == null)
        {
            Texture = Device.CreateTexture(Img);
            Img = null;
        }

        if(Texture != null)
        {

            // square image side: at most 512 pixels and no larger than the screen
            int MaxPixel = 512;
            // Example: 1080x1920 gives MaxPixel 512, so l=284, r=796, t=704, b=1216. 300x800 gives
            // 300, so l=0, r=300, t=250, b=550.
            MaxPixel = ( Width  < MaxPixel ? Width  : MaxPixel);
            MaxPixel = ( Height < MaxPixel ? Height : MaxPixel);

            double l = 0;
            double r = Width;
            double t = 0;
            double b = Height;
            if(Width > MaxPixel)
            {
                l = (Width - MaxPixel)/2.0;
                r = (Width - l);
            }
            if(Height > MaxPixel)
            {
                t = (Height - MaxPixel)/2.0;
                b = (Height - t);
            }

            // Built only once, from the sizes passed to the first Draw. Later size changes keep
            // that rectangle until DeInit drops the buffer.
            if(VertexBuffer == null)
            {
                CVertexArray Vertices = new CVertexArray();

                VERTEX V1 = new VERTEX();
                VERTEX V2 = new VERTEX();
                VERTEX V3 = new VERTEX();
                VERTEX V4 = new VERTEX();

                // The same format code 66 is passed to CreateVertexBuffer below, and the two must
                // match.
                Vertices.Init(4, 66);

                // Corners go (l,t), (l,b), (r,b), (r,t) in fan order, with v=0 on the t edge and
                // u=0 on the l edge.
                V1.x = (float)l;
                V1.y = (float)t;
                V1.z = 0.5f;
                V1.w = 0.5f;
                V1.u1 = 0;
                V1.v1 = 0;

                Vertices.Set(0, V1);

                V2.x = (float)l;
                V2.y = (float)b;
                V2.z = 0.5f;
                V2.w = 0.5f;
                V2.u1 = 0.0f;
                V2.v1 = 1;

                Vertices.Set(1, V2);

                V3.x = (float)r;
                V3.y = (float)b;
                V3.z = 0.5f;
                V3.w = 0.5f;
                V3.u1 = 1;
                V3.v1 = 1;

                Vertices.Set(2, V3);

                V4.x = (float)r;
                V4.y = (float)t;
                V4.z = 0.5f;
                V4.w = 0.5f;
                V4.u1 = 1;
                V4.v1 = 0;

                Vertices.Set(3, V4);

                byte[] VertexData = Vertices.Detach();
                VertexBuffer = Device.CreateVertexBuffer(ENUM_BUF_USAGE.STATIC_DRAW, 66, VertexData);
            }

            Device.EnableAlphaBlend(true);
            Device.SetAlphaBlend(ENUM_BLEND.SRCALPHA, ENUM_BLEND.INVSRCALPHA);

            Device.BindTexture(0, Texture);

            // Culling is off so the winding of the fan does not matter.
            Device.SetCullType(ENUM_CULL_TYPE.NONE);

            // Stage 0 takes both colour and alpha straight from the texture, so transparent image
            // pixels let the scene behind show through the blend.
            Device.SetColorOp(0, ENUM_TSS_OP.SELECTARG1);
            Device.SetColorArg1(0, ENUM_TSS_ARG.TEXTURE);
            Device.SetAlphaOp(0, ENUM_TSS_OP.SELECTARG1);
            Device.SetAlphaArg1(0, ENUM_TSS_ARG.TEXTURE);


            Device.BindVertexBuffer(VertexBuffer);

            Shader.UseProgram();
            // The stride is 24 bytes: four floats of position at offset 0, then two floats of
            // texture coordinate at offset 16.
            Shader.VertexAttribPointer(Shader.AttribLocations.get("Input_p"), 4, GLES30.GL_FLOAT, false, 24, 0);
            Shader.VertexAttribPointer(Shader.AttribLocations.get("Input_tp1"), 2, GLES30.GL_FLOAT, false, 24, 16);

            Device.DrawArrays(ENUM_PRIMITIVE.TRIANGLE_FAN, 0, 4);

            return true;
        }

        return false;
    }
}
