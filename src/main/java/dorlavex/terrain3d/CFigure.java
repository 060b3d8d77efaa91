package dorlavex.terrain3d;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Base64;

import dorlavex.common.CFileLoader;
import dorlavex.common.RawBitmap;
import dorlavex.gles.CVertexArray;
import dorlavex.gles.DEVICE;
import dorlavex.gles.ENUM_BLEND;
import dorlavex.gles.ENUM_BUF_USAGE;
import dorlavex.gles.ENUM_PRIMITIVE;
import dorlavex.gles.ENUM_TSS_ARG;
import dorlavex.gles.ENUM_TSS_OP;
import dorlavex.gles.GLCOLOR;
import dorlavex.gles.TEXTURE;
import dorlavex.gles.VERTEX;
import dorlavex.gles.VERTEXBUFFER;

class CFigure
{

    // 資料成員：　Member Data
    private Rect DrawRect;
    /**
     * Pending bitmap; while non-null, every Draw uploads it into Texture, and drawing never clears
     * it.
     */
    private RawBitmap Image = null;
    private TEXTURE Texture = null;
    private VERTEXBUFFER VBO = null;
    private float Alpha = 1.0f;
    private boolean IsImageOk = false;
    private String Url = "";

    // 成員函式：Member Functions
    // 建構式
    CFigure(Rect DrawRect, Bitmap bmpImage)
    {
        this.DrawRect = new Rect(DrawRect);
        SetImage(bmpImage);
    }

    CFigure(Rect DrawRect, String ImageUrl)
    {
        this.DrawRect = new Rect(DrawRect);

        if (ImageUrl.indexOf("DEVICE://") == 0)
        {
            // 直接使用裝置內的影像
            Url = ImageUrl.substring(9);
            this.Image = null;
            this.IsImageOk = true;
        }
        else
        {
            SetImage(ImageUrl);
        }
    }

    void InitVBO(DEVICE pDevice)
    {
        double left = DrawRect.left;
        double right = DrawRect.right;
        double top = DrawRect.top;
        double bottom = DrawRect.bottom;

        CVertexArray pVertexArray = new CVertexArray();
        VERTEX Vertex1 = new VERTEX();
        VERTEX Vertex2 = new VERTEX();
        VERTEX Vertex3 = new VERTEX();
        VERTEX Vertex4 = new VERTEX();
        // Four vertices in format 66; CreateVertexBuffer below is given the same format value so
        // the byte layout matches.
        pVertexArray.Init(4, 66);

        // 1    4
        //
        // 2    3
        Vertex1.x = (float) left;
        Vertex1.y = (float) top;
        Vertex1.z = 0.5f;
        Vertex1.w = 0.5f;
        // Here v is 1 at the top and 0 at the bottom, the reverse of CForeground's quad. Keep the
        // corner order 1-2-3-4 shown above for DrawArrays(ENUM_PRIMITIVE.TRIANGLE_FAN, 0, 4).
        Vertex1.u1 = 0;
        Vertex1.v1 = 1;
        pVertexArray.Set(0, Vertex1);

        Vertex2.x = (float) left;
        Vertex2.y = (float) bottom;
        Vertex2.z = 0.5f;
        Vertex2.w = 0.5f;
        Vertex2.u1 = 0;
        Vertex2.v1 = 0;
        pVertexArray.Set(1, Vertex2);

        Vertex3.x = (float) right;
        Vertex3.y = (float) bottom;
        Vertex3.z = 0.5f;
        Vertex3.w = 0.5f;
        Vertex3.u1 = 1;
        Vertex3.v1 = 0;
        pVertexArray.Set(2, Vertex3);

        Vertex4.x = (float) right;
        Vertex4.y = (float) top;
        Vertex4.z = 0.5f;
        Vertex4.w = 0.5f;
        Vertex4.u1 = 1;
        Vertex4.v1 = 1;
        pVertexArray.Set(3, Vertex4);

        // The quad is uploaded once as a static buffer; DrawRect is only set by the constructors,
        // so it is rebuilt only after Release clears VBO.
        byte[] pData = pVertexArray.Detach();
        this.VBO = pDevice.CreateVertexBuffer(ENUM_BUF_USAGE.STATIC_DRAW, 66, pData);
    }

    void Release()
    {
        ReleaseTexture();

        if (this.VBO != null)
        {
            this.VBO.Release();
            this.VBO = null;
        }
    }

    boolean IsNeedUpdate()
    {
        return (this.Image == null);
    }

    void SetImage(String ImageUrl)
    {
        // 測試是否爲 base64 string

        byte[] decodedString = Base64.decode(ImageUrl, Base64.DEFAULT);
        Bitmap bmp = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        if (bmp != null)
        {
            this.Image = new RawBitmap(bmp);
            this.IsImageOk = true;
        }
        else
        {
            // 嘗試下載 Icon 圖片資料
            CFileLoader pLoader = CFileLoader.GetInstance();
            Boolean pImgPriority = true;               // 是否為高優先權（即時下載影像）
            pLoader.GetData(pImgPriority, ImageUrl, CFileLoader.FILELOADER_DATA.IMAGE,
                    new CFileLoader.CFileLoaderCallback()
                    {
                        @Override
                        public void FileLoader_Callback(Object Data, Object pUserData)
                        {
                            // Runs when the loader delivers; until then IsImageOk stays false and
                            // Draw returns false.
                            Image = (RawBitmap) Data;
                            IsImageOk = true;
                        }
                    }, null, false);
        }
    }

    void SetImage(Bitmap bmpImage)
    {
        if (bmpImage != null)
        {
            this.Image = new RawBitmap(bmpImage);
            this.IsImageOk = true;
        }
        else
        {
            // A null bitmap clears Image but leaves IsImageOk as it was.
            this.Image = null;
        }
    }

    void SetImage(RawBitmap rawbmp)
    {
        this.Image = rawbmp;
    }

    void SetImage(TEXTURE pTexture)
    {
        this.Texture = pTexture;
    }

    void ReleaseTexture()
    {
        if (Texture != null)
        {
            Texture.Release();
            Texture = null;
        }
    }

    void SetAlpha(float Alpha)
    {
        this.Alpha = Alpha;
    }

    boolean Draw(DEVICE pDevice)
    {
        // Returns false without touching the device while no image source is ready.
        if (IsImageOk == false)
        {
            return false;
        }

        if (this.Image != null)
        {
            // The first draw creates the texture; later draws refill that same texture from Image.
            if (this.Texture == null)
            {
                this.Texture = pDevice.CreateTexture(this.Image);
            }
            else
            {
                this.Texture.ChangeData(this.Image);
            }
        }

        if (this.VBO == null)
        {
            // 第一次繪圖，建立 VBO
            InitVBO(pDevice);
        }

        // The figure's own texture wins; otherwise the Url name picks a device frame, with
        // HeightMap and ZBuffer sharing one, and a missing frame binds null.
        if ((this.Texture != null) && (this.Texture.IsOk()))
        {
            pDevice.BindTexture(0, this.Texture);
        }
        else if (Url.equals("HeightMap") || Url.equals("ZBuffer"))
        {
            pDevice.BindTexture(0,
                    (pDevice.GetZBufferFrame() != null) ? pDevice.GetZBufferFrame().Texture : null);
        }
        else if (Url.equals("ContourLine"))
        {
            pDevice.BindTexture(0,
                    (pDevice.GetContourLineFrame() != null) ? pDevice.GetContourLineFrame().Texture : null);
        }
        else if (Url.equals("SelectIndex"))
        {
            pDevice.BindTexture(0,
                    (pDevice.GetSelectIndexFrame() != null) ? pDevice.GetSelectIndexFrame().Texture : null);
        }

        // Colour comes straight from the texture, the constant colour carries Alpha, and blending
        // weighs source alpha against one minus source alpha.
        pDevice.SetColorOp(0, ENUM_TSS_OP.SELECTARG1);
        pDevice.SetColorArg1(0, ENUM_TSS_ARG.TEXTURE);
        GLCOLOR Color = new GLCOLOR(1.0f, 1.0f, 1.0f, this.Alpha);
        pDevice.SetConstColor(0, Color);
        pDevice.SetAlphaOp(0, ENUM_TSS_OP.MODULATE);
        pDevice.SetAlphaArg1(0, ENUM_TSS_ARG.TEXTURE);
        pDevice.EnableAlphaBlend(true);
        pDevice.SetAlphaBlend(ENUM_BLEND.SRCALPHA, ENUM_BLEND.INVSRCALPHA);

        pDevice.BindVertexBuffer(this.VBO);
        pDevice.SetupVertexAttribPointerByFVF(this.VBO);
        pDevice.DrawArrays(ENUM_PRIMITIVE.TRIANGLE_FAN, 0, 4);

        // Unbinds stage 0 so the next draw does not sample this figure's texture.
        pDevice.BindTexture(0, null);
        return true;
    }

}
