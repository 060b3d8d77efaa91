/*
 * Draws one image over the whole area from 0,0 to the given width and height, blended with an
 * adjustable alpha. An image set from a Bitmap, Base64 data or a download waits in Img. The next
 * Draw turns it into a fresh texture, releasing the old one, and then clears Img, so later draws
 * reuse that texture. The vertex buffer is built on the first draw and drawn with the engine's
 * default shader program. DeInit frees both.
 */
package dorlavex.terrain3d;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import dorlavex.common.CFileLoader;
import dorlavex.common.RawBitmap;
import dorlavex.geometry.Size;
import dorlavex.gles.CVertexArray;
import dorlavex.gles.DEVICE;
import dorlavex.gles.ENUM_BLEND;
import dorlavex.gles.ENUM_BUF_USAGE;
import dorlavex.gles.ENUM_CULL_TYPE;
import dorlavex.gles.ENUM_PRIMITIVE;
import dorlavex.gles.ENUM_TSS_ARG;
import dorlavex.gles.ENUM_TSS_OP;
import dorlavex.gles.GLCOLOR;
import dorlavex.gles.TEXTURE;
import dorlavex.gles.VERTEX;
import dorlavex.gles.VERTEXBUFFER;

class CForeground {

    // 資料成員：　Member Data
    private RawBitmap Img = null;
    private TEXTURE Texture = null;
    private float Alpha = 1.0f;
    private VERTEXBUFFER VertexBuffer = null;
    private Size ScreenSize = new Size(-1, -1);


    /**
     * Engine whose DefaultShader program is selected for each draw.
     */
    final CTerrainEngine TerrainEngine;

    // 成員函式：Member Functions
    // 建構式
    CForeground(CTerrainEngine TerrainEngine) {
        this.TerrainEngine = TerrainEngine;
    }

    void Init() {

    }

    void DeInit()
    {
        ReleaseTexture();

        if (this.VertexBuffer != null) {
            this.VertexBuffer.Release();
            this.VertexBuffer = null;
        }

    }

    boolean IsNeedUpdate()
    {
        // True whenever no image waits for upload; after a successful Draw this is true again even
        // though Texture still holds the last image.
        return (this.Img == null);
    }

    void SetImage(String ImageUrl)
    {
        // 測試是否爲 base64 string
        byte[] decodedString = Base64.decode(ImageUrl, Base64.DEFAULT);
        Bitmap bmp = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        if (bmp != null)
            Img = new RawBitmap(bmp);
        else
        {
            // 嘗試下載 Icon 圖片資料
            CFileLoader pLoader = CFileLoader.GetInstance();
            Boolean pImgPriority = true;               // 是否為高優先權（即時下載影像）
            pLoader.GetData(pImgPriority, ImageUrl, CFileLoader.FILELOADER_DATA.IMAGE, new CFileLoader.CFileLoaderCallback() {
                @Override
                public void FileLoader_Callback(Object Data, Object pUserData) {
                    Img = (RawBitmap) Data;
                }
            }, null, false);
        }
    }

    void SetImage(Bitmap Img) {
        if (Img != null)
            this.Img = new RawBitmap(Img);
        else
            this.Img = null;
    }

    void SetImage(RawBitmap Img) {
        this.Img = Img;
    }

    void ReleaseTexture()
    {
        if (Texture != null) {
            Texture.Release();
            Texture = null;
        }
    }

    void SetAlpha(float Alpha)
    {
        this.Alpha = Alpha;
    }

    boolean Draw(DEVICE pDevice, int Width, int Height) {
        return Draw(pDevice, Width, Height, false);
    }

    boolean Draw(DEVICE pDevice, int Width, int Height, boolean ignoreAlpha)
    {
        // With neither a pending image nor an earlier texture there is nothing to draw.
        if (this.Img == null && this.Texture == null)
            return false;

        if (this.Img != null)
        {
            // Each new image replaces the texture: the old one is released before the new one is
            // created.
            ReleaseTexture();
            this.Texture = pDevice.CreateTexture(this.Img);
        }

        if (this.Texture != null)
        {
            // The quad spans the whole area from 0,0 to Width,Height.
            double left = 0;
            double right = Width;
            double top = 0;
            double bottom = Height;

            pDevice.EnableAlphaBlend(true);
            pDevice.SetAlphaBlend(ENUM_BLEND.SRCALPHA, ENUM_BLEND.INVSRCALPHA);
            pDevice.SetTexture(0, this.Texture);
            pDevice.SetCullType(ENUM_CULL_TYPE.NONE);
            pDevice.SetColorOp(0, ENUM_TSS_OP.SELECTARG1);
            pDevice.SetColorArg1(0, ENUM_TSS_ARG.TEXTURE);
            // The alpha stage is set to modulate the constant factor by the texture's alpha, while
            // colour comes from the texture alone.
            pDevice.SetAlphaOp(0, ENUM_TSS_OP.MODULATE);
            pDevice.SetAlphaArg1(0, ENUM_TSS_ARG.TFACTOR);
            pDevice.SetAlphaArg2(0, ENUM_TSS_ARG.TEXTURE);


            // ignoreAlpha draws at full opacity by putting 1.0 in the constant factor instead of
            // Alpha.
            if (ignoreAlpha)
            {
                GLCOLOR colorFrame = new GLCOLOR(1.0f, 1.0f, 1.0f, 1.0f);
                pDevice.SetConstColor(0, colorFrame);
            }
            else
            {
                GLCOLOR colorFrame = new GLCOLOR(1.0f, 1.0f, 1.0f, this.Alpha);
                pDevice.SetConstColor(0, colorFrame);
            }

            // Built only once, so its corners follow the Width and Height of the first draw that
            // reaches here; DeInit clears it so the next draw rebuilds it. Unlike CFigure, v is 0
            // at the top here.
            if (this.VertexBuffer == null)
            {
                CVertexArray pVertexArray = new CVertexArray();
                VERTEX Vertex1 = new VERTEX();
                VERTEX Vertex2 = new VERTEX();
                VERTEX Vertex3 = new VERTEX();
                VERTEX Vertex4 = new VERTEX();
                pVertexArray.Init(4, 66);

                // 1    4
                //
                // 2    3
                Vertex1.x = (float)left;
                Vertex1.y = (float)top;
                Vertex1.z = 0.5f;
                Vertex1.w = 0.5f;
                Vertex1.u1 = 0;
                Vertex1.v1 = 0;
                pVertexArray.Set(0, Vertex1);

                Vertex2.x = (float)left;
                Vertex2.y = (float)bottom;
                Vertex2.z = 0.5f;
                Vertex2.w = 0.5f;
                Vertex2.u1 = 0;
                Vertex2.v1 = 1;
                pVertexArray.Set(1, Vertex2);

                Vertex3.x = (float)right;
                Vertex3.y = (float)bottom;
                Vertex3.z = 0.5f;
                Vertex3.w = 0.5f;
                Vertex3.u1 = 1;
                Vertex3.v1 = 1;
                pVertexArray.Set(2, Vertex3);

                Vertex4.x = (float)right;
                Vertex4.y = (float)top;
                Vertex4.z = 0.5f;
                Vertex4.w = 0.5f;
                Vertex4.u1 = 1;
                Vertex4.v1 = 0;
                pVertexArray.Set(3, Vertex4);

                byte[] pData = pVertexArray.Detach();
                this.VertexBuffer = pDevice.CreateVertexBuffer(ENUM_BUF_USAGE.STATIC_DRAW, 66, pData);
            }


            pDevice.BindVertexBuffer(this.VertexBuffer);
            pDevice.SetupVertexAttribPointerByFVF(this.VertexBuffer);

            // The engine's default program is made current just before the fan of four corners is
            // drawn.
            this.TerrainEngine.DefaultShader.UseProgram();
            pDevice.DrawArrays(ENUM_PRIMITIVE.TRIANGLE_FAN, 0, 4);


            // 影像已轉為貼圖，清除以免下次重複建立貼圖
            Img = null;
            return true;
        }
        else
            return false;
    }
}
