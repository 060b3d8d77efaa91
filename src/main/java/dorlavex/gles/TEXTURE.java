/*
 * Wraps one OpenGL ES 2D texture name and keeps its pixel format, size, wrap modes and filters in
 * fields. Each constructor either adopts an existing texture name or fills a new one from a
 * Bitmap, encoded bytes, a RawBitmap or an image fetched through the device's file loader, which
 * later calls FileLoader_Callback. Every upload path binds the texture, uploads level 0 and builds
 * mipmaps. After a successful upload it refreshes the cached wrap and filter values from GL; on
 * failure it deletes the name and resets it to -1. Reading back pixels goes through
 * Device.SetRenderTarget and ends with Device.RestoreRenderTarget.
 */
package dorlavex.gles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES30;
import android.opengl.GLUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import dorlavex.common.CFileLoader;
import dorlavex.common.RawBitmap;
import dorlavex.debug.DEBUG_TOOL;
import dorlavex.geometry.Size;

public class TEXTURE extends RESOURCE implements CFileLoader.CFileLoaderCallback
{
    public enum FORMAT
    {
        RGBA,
        RGB,
        ARGB,
        ABGR,
    }

    /**
     * When true, Destroy leaves the GL texture alone, so this object does not own the name.
     */
    protected boolean temp= false;
    /**
     * A one-element array because glGenTextures and glDeleteTextures take an int array and an
     * offset; -1 marks that no texture name is held.
     */
    int []TextureId= {-1};
    /**
     * In this class 1 is used for RGBA (32 bits per pixel) and 2 for RGB (24 bits); 0 lets
     * SetData(Bitmap...) choose.
     */
    int Format= 0;
    int Width= 0;
    int Height= 0;

    /**
     * Cached wrap modes and filters, filled from GL by SetupInfoByTextureId or after successful
     * SetAddress and SetFilter calls.
     */
    int U_Address= 0;
    int V_Address= 0;
    int MagFilter= 0;
    int MinFilter= 0;

    //=====================================//
    // Texture 的產生
    //=====================================//

    TEXTURE(DEVICE Device, int TextureId, int Format, int Width, int Height)
    {
        super(Device);
        this.TextureId[0]= TextureId;
        this.Format= Format;
        this.Width= Width;
        this.Height= Height;
        // The given Width, Height and Format are stored as they are; only the wrap and filter
        // values are read back from GL.
        SetupInfoByTextureId();
    }

    TEXTURE(DEVICE Device, Bitmap image, int Format, boolean AdjustTextureTo2N)
    {
        super(Device);
        SetData(image, Format, AdjustTextureTo2N);
    }

    TEXTURE(DEVICE Device, String Url, int Format, boolean AdjustTextureTo2N)
    {
        super(Device);
        // The load completes later in FileLoader_Callback, so IsOk stays false until then. Format
        // is handed to the loader and comes back as the callback's Obj.
        Device.GetFileLoader().GetData(false, Url, CFileLoader.FILELOADER_DATA.IMAGE, this, Format, AdjustTextureTo2N);
    }

    TEXTURE(DEVICE Device, RawBitmap image)
    {
        super(Device);
        SetData(image);
    }

    TEXTURE(DEVICE Device, byte []Binary, int Format, boolean AdjustTextureTo2N)
    {
        super(Device);
        SetData(Binary, Format, AdjustTextureTo2N);
    }

    public boolean IsOk()
    {
        return TextureId[0] > 0;
    }

    /**
     * Binds the texture and reads its S/T wrap modes and its mag/min filters into the four slots
     * of one array; the texture stays bound afterwards. If the name is not a texture, the cached
     * fields keep their old values.
     */
    protected void SetupInfoByTextureId()
    {
        if (GLES30.glIsTexture(TextureId[0]))
        {
            int []temp= new int[4];
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, TextureId[0]);

            GLES30.glGetTexParameteriv(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, temp, 0);
            GLES30.glGetTexParameteriv(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, temp, 1);
            GLES30.glGetTexParameteriv(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, temp, 2);
            GLES30.glGetTexParameteriv(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, temp, 3);

            this.U_Address= temp[0];
            this.V_Address= temp[1];
            this.MagFilter= temp[2];
            this.MinFilter= temp[3];
        }
    }

    @Override
    protected void Destroy()
    {
        // Skips deletion for textures flagged temp and for the -1 name, and resets the name so a
        // second call does nothing.
        if(!temp && TextureId[0] >= 0)
        {
            GLES30.glDeleteTextures(1, TextureId, 0);
            TextureId[0]= -1;
        }
    }

    /**
     * Fluent option holder: each setter returns this so calls can be chained. Its defaults are
     * RGBA unsigned-byte pixels, clamp-to-edge wrapping, linear filters, no mipmaps and an unpack
     * alignment of 4.
     */
    public static class OPTIONS
    {
        private Buffer Buffer= null;
        private boolean GenerateMipmap= false;
        private int Width= 1;
        private int Height= 1;
        private int FormatOfColorComponents= GLES30.GL_RGBA;
        private int FormatOfPixel= GLES30.GL_RGBA;
        private int DataTypeOfPixel= GLES30.GL_UNSIGNED_BYTE;
        private int WrapS= GLES30.GL_CLAMP_TO_EDGE;
        private int WrapT= GLES30.GL_CLAMP_TO_EDGE;
        private int MagFilter= GLES30.GL_LINEAR;
        private int MinFilter= GLES30.GL_LINEAR;
        private int Alignment= 4;

        public OPTIONS SetBuffer(Buffer Buffer)
        {
            this.Buffer= Buffer;
            return this;
        }

        public OPTIONS SetGenerateMipmap(boolean GenerateMipmap)
        {
            this.GenerateMipmap= GenerateMipmap;
            return this;
        }

        public OPTIONS SetWidth(int Width)
        {
            this.Width= Width;
            return this;
        }

        public OPTIONS SetHeight(int Height)
        {
            this.Height= Height;
            return this;
        }

        public OPTIONS SetFormatOfColorComponents(int FormatOfColorComponents)
        {
            this.FormatOfColorComponents= FormatOfColorComponents;
            return this;
        }

        public OPTIONS SetFormatOfPixel(int FormatOfPixel)
        {
            this.FormatOfPixel= FormatOfPixel;
            return this;
        }

        public OPTIONS SetDataTypeOfPixel(int DataTypeOfPixel)
        {
            this.DataTypeOfPixel= DataTypeOfPixel;
            return this;
        }

        public OPTIONS SetWrapS(int WrapS)
        {
            this.WrapS= WrapS;
            return this;
        }

        public OPTIONS SetWrapT(int WrapT)
        {
            this.WrapT= WrapT;
            return this;
        }

        public OPTIONS SetMagFilter(int MagFilter)
        {
            this.MagFilter= MagFilter;
            return this;
        }

        public OPTIONS SetMinFilter(int MinFilter)
        {
            this.MinFilter= MinFilter;
            return this;
        }

        public OPTIONS SetAlignment(int Alignment)
        {
            this.Alignment= Alignment;
            return this;
        }

        public Buffer GetBuffer()
        {
            return this.Buffer;
        }

        public boolean GetGenerateMipmap()
        {
            return this.GenerateMipmap;
        }

        public int GetWidth()
        {
            return this.Width;
        }

        public int GetHeight()
        {
            return this.Height;
        }

        public int GetFormatOfColorComponents()
        {
            return this.FormatOfColorComponents;
        }

        public int GetFormatOfPixel()
        {
            return  this.FormatOfPixel;
        }

        public int GetDataTypeOfPixel()
        {
            return this.DataTypeOfPixel;
        }

        public int GetWrapS()
        {
            return this.WrapS;
        }

        public int GetWrapT()
        {
            return this.WrapT;
        }

        public int GetMagFilter()
        {
            return this.MagFilter;
        }

        public int GetMinFilter()
        {
            return this.MinFilter;
        }

        public int GetAlignment()
        {
            return this.Alignment;
        }
    }

    private OPTIONS attr= new OPTIONS();

    //=====================================//
    // Texture 的資料設定
    //=====================================//

    @Override
    public void FileLoader_Callback(Object Data, Object Obj)
    {
        // Only Bitmap results are uploaded; Obj must be the Integer format passed to GetData, and
        // the image is never resized on this path.
        if(Data instanceof Bitmap)
        {
            SetData((Bitmap)Data, ((Integer) Obj).intValue(), false);
        }
    }

    /**
     * Converts the Bitmap to tightly packed bytes for format 1 or 2 and uploads them to the
     * currently bound texture. Any other format recycles the image and returns false without
     * uploading.
     */
    protected boolean texImage2D(int Format, Bitmap image)
    {
        boolean Ret= false;
        byte []Data= null;
        switch(Format)
        {
            case 1:
                Data= RawBitmap.toByteArray(image, RawBitmap.TYPE.RGBA);
                break;

            case 2:
                Data= RawBitmap.toByteArray(image, RawBitmap.TYPE.RGB);
                break;

            default:
                image.recycle();
                break;
        }

        if(Data != null)
        {
            ByteBuffer Buffer= ByteBuffer.wrap(Data);
            Buffer.position(0);

            Format= Utility.TextureFormat_toGL(Format);
            // An alignment of 1 is needed because RGB rows need not be multiples of 4 bytes, e.g.
            // width 5 gives 15-byte rows. It is set back to 4 afterwards.
            GLES30.glPixelStorei(GLES30.GL_UNPACK_ALIGNMENT, 1);
            GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D,
                    0,
                    Format,
                    image.getWidth(), image.getHeight(),
                    0,
                    Format,
                    GLES30.GL_UNSIGNED_BYTE,
                    Buffer);
            GLES30.glPixelStorei(GLES30.GL_UNPACK_ALIGNMENT, 4);

            if(Utility.glIsOk())
            {
                boolean Export= false;
                if(Export)
                {
                    DEBUG_TOOL.SaveTexture(this, "c:\\temp\\texture.png");
                    DEBUG_TOOL.SaveFile(toByteArray(FORMAT.RGBA), "c:\\temp\\texture.bin");
                }

                Ret = true;
            }
        }

        return Ret;
    }

    /**
     * Uploads the Bitmap directly through GLUtils instead of copying its bytes first; the texture
     * must already be bound.
     */
    protected boolean texImage2D_Utl(int Format, Bitmap image)
    {
        GLUtils.texImage2D(GLES30.GL_TEXTURE_2D,
                0,
                Utility.TextureFormat_toGL(Format),
                image,
                0);

        return Utility.glIsOk();
    }

    /**
     * The caller's Bitmap may be recycled here, either when it is resized or by texImage2D for an
     * unknown format, so it must not be reused after this call. An existing texture name is
     * reused, so calling this again replaces the image.
     */
    public boolean SetData(Bitmap image, int Format, boolean AdjustTextureTo2N)
    {
        boolean Ret= false;
        if(AdjustTextureTo2N)
        {
            Size size= new Size(image.getWidth(), image.getHeight());
            // Size is adjusted in place; when it differs from the bitmap, a resized copy replaces
            // the original, which is recycled.
            dorlavex.common.Utility.AdjustTextureSize(size, null);

            if(size.cx != image.getWidth() || size.cy != image.getHeight())
            {
                Bitmap resize= dorlavex.common.Utility.ResizeBitmap(image, size.cx, size.cy);
                image.recycle();
                image= resize;
            }
        }

        if(image != null)
        {
            boolean Export= false;
            if(Export)
            {
                DEBUG_TOOL.SaveImage(image, 0, "c:\\temp\\image.jpg");
                DEBUG_TOOL.SaveFile(RawBitmap.toByteArray(image, RawBitmap.TYPE.RGBA), "c:\\temp\\image.bin");
            }

            if(TextureId[0] == -1)
            {
                GLES30.glGenTextures(1, TextureId, 0);
            }

            if(TextureId[0] > 0)
            {
                if(Format == 0)
                {
                    // Format 0 picks 1 for bitmaps with alpha and 2 otherwise, e.g. an opaque
                    // JPEG-decoded image gets format 2.
                    Format= image.hasAlpha() ? 1 : 2;
                }
                this.Format= Format;

                GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, TextureId[0]);

                if(texImage2D(Format, image))
                {
                    // Mipmaps are built right after the upload, and only then are the size and
                    // parameters cached, so a failed upload leaves the old Width and Height in
                    // place.
                    GLES30.glGenerateMipmap(GLES30.GL_TEXTURE_2D);
                    this.Width = image.getWidth();
                    this.Height = image.getHeight();
                    SetupInfoByTextureId();
                    Ret= true;
                }
                else
                {
                    GLES30.glDeleteTextures(1, TextureId, 0);
                    TextureId[0] = -1;
                }
            }
        }

        return Ret;
    }

    public boolean SetData(byte []Binary, int Format, boolean AdjustTextureTo2N)
    {
        boolean Ret= false;
        // Decodes any encoded image BitmapFactory understands; undecodable data returns false
        // without touching the texture.
        Bitmap image = BitmapFactory.decodeByteArray(Binary, 0, Binary.length);
        if (image != null)
        {
            Ret= SetData(image, Format, AdjustTextureTo2N);
        }
        return Ret;
    }

    public boolean SetData(RawBitmap image)
    {
        // Only RGBA and RGB raw data can be uploaded; other types return false before any GL call.
        if(!(image.getType() == RawBitmap.TYPE.RGBA || image.getType() == RawBitmap.TYPE.RGB))
        {
            return false;
        }

        boolean Ret= false;
        if(TextureId[0] == -1)
        {
            GLES30.glGenTextures(1, TextureId, 0);
            Utility.glIsOk();
        }

        if(TextureId[0] > 0)
        {
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, TextureId[0]);

            // Maps the raw type to format 1 or 2, the same codes used by the Bitmap path.
            Format= (image.getType() == RawBitmap.TYPE.RGBA) ? 1 : 2;

            ByteBuffer Buffer= ByteBuffer.wrap(image.getData());
            Buffer.position(0);

            int format= Utility.TextureFormat_toGL(Format);
            // Byte alignment matches the tightly packed RawBitmap rows, e.g. a 3-pixel-wide RGB
            // row is 9 bytes.
            GLES30.glPixelStorei(GLES30.GL_UNPACK_ALIGNMENT, 1);
            GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D,
                    0,
                    format,
                    image.getWidth(), image.getHeight(),
                    0,
                    format,
                    GLES30.GL_UNSIGNED_BYTE,
                    Buffer);

            if(Utility.glIsOk())
            {
                GLES30.glGenerateMipmap(GLES30.GL_TEXTURE_2D);
                Width = image.getWidth();
                Height = image.getHeight();
                SetupInfoByTextureId();
                Ret = true;
            }
            else
            {
                GLES30.glDeleteTextures(1, TextureId, 0);
                TextureId[0] = -1;
            }
        }
        return Ret;
    }

    /**
     * Updates the pixels in place with glTexSubImage2D when the texture exists and the data's
     * format, width and height all match the cached ones. A mismatch returns false and keeps the
     * old contents. With no texture name, it falls back to a full SetData.
     */
    public boolean ChangeData(RawBitmap image)
    {
        boolean Ret= false;
        if(TextureId[0] > 0)
        {
            int Format = 0;
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, TextureId[0]);

            Format = (image.getType() == RawBitmap.TYPE.RGBA) ? 1 : 2;

            if(Format == this.Format && image.getWidth() == this.Width && image.getHeight() == this.Height)
            {

            }
            else
            {
                return Ret;
            }

            ByteBuffer Buffer = ByteBuffer.wrap(image.getData());
            Buffer.position(0);

            Format= Utility.TextureFormat_toGL(Format);
            // The update covers the whole texture from the origin, so the data must hold exactly
            // Width × Height pixels.
            GLES30.glTexSubImage2D(GLES30.GL_TEXTURE_2D,
                    0,
                    0, 0,
                    Width, Height,
                    Format,
                    GLES30.GL_UNSIGNED_BYTE,
                    Buffer);

            if(Utility.glIsOk())
            {
                GLES30.glGenerateMipmap(GLES30.GL_TEXTURE_2D);
                Ret = true;
            }
            else
            {
                // A failed update deletes the texture, so the next ChangeData call goes through
                // SetData.
                GLES30.glDeleteTextures(1, TextureId, 0);
                TextureId[0] = -1;
            }
        }
        else
        {
            Ret= SetData(image);
        }

        return Ret;
    }

    /**
     * Reads the pixels as ABGR bytes and copies them into a new ARGB_8888 Bitmap with the
     * texture's size; returns null when the read fails.
     */
    public Bitmap toBitmap()
    {
        Bitmap Ret= null;

        byte []Data= toByteArray(FORMAT.ABGR);

        if(Data != null)
        {
            int []Size= GetSize();

            if(ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN)
            {
                byte temp= 0;
                // On little-endian devices each 4-byte group is reversed, e.g. A,B,G,R becomes
                // R,G,B,A.
                for(int i= 0; i < Data.length; i += 4)
                {
                    temp= Data[i];
                    Data[i]= Data[i + 3];
                    Data[i + 3]= temp;

                    temp= Data[i + 1];
                    Data[i + 1]= Data[i + 2];
                    Data[i + 2]= temp;
                }
            }

            Ret = Bitmap.createBitmap(Size[0], Size[1], Bitmap.Config.ARGB_8888);
            Ret.copyPixelsFromBuffer(ByteBuffer.wrap(Data));
        }

        return Ret;
    }

    /**
     * Binds this texture as the render target and reads back Width × Height pixels as RGBA ints.
     * It then repacks each pixel into the requested byte order. Returns null if the render target
     * cannot be set or the read fails. The previous target is restored whenever it was set.
     */
    public byte[] toByteArray(FORMAT format)
    {
        byte []Ret= null;
        if(Device.SetRenderTarget(this))
        {
            Utility.glResetErrorCode();

            int []Size= GetSize();
            int []array= new int[Size[0] * Size[1]];

            IntBuffer byteBuffer= IntBuffer.wrap(array);
            byteBuffer.position(0);
            GLES30.glReadPixels(0,0, Size[0], Size[1], GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, byteBuffer);

            if(Utility.glIsOk())
            {
                switch (format)
                {
                    case RGBA:
                        // Output size is pixels times bytes per pixel, e.g. a 2×2 texture gives 16
                        // bytes for RGBA and 12 for RGB.
                        Ret= new byte[Size[0] * Size[1] * 4];
                    break;

                    case RGB:
                        Ret= new byte[Size[0] * Size[1] * 3];
                        break;

                    case ARGB:
                        Ret= new byte[Size[0] * Size[1] * 4];
                        break;

                    case ABGR:
                        Ret= new byte[Size[0] * Size[1] * 4];
                    break;
                }

                byte r= 0, g= 0, b= 0, a= 0;
                ByteOrder byteorder= ByteOrder.nativeOrder();

                for (int i = 0; i < array.length; i++)
                {
                    // GL writes the bytes R,G,B,A into memory, so the int value depends on native
                    // order. On little-endian, 0x80FF4020 yields r=0x20, g=0x40, b=0xFF, a=0x80.
                    if (byteorder == ByteOrder.BIG_ENDIAN)
                    {
                        r= (byte)((array[i] & 0xFF000000) >> 24);
                        g= (byte)((array[i] & 0x00FF0000) >> 16);
                        b= (byte)((array[i] & 0x0000FF00) >> 8);
                        a= (byte)(array[i] & 0x000000FF);
                    }
                    else
                    {
                        a= (byte)((array[i] & 0xFF000000) >> 24);
                        b= (byte)((array[i] & 0x00FF0000) >> 16);
                        g= (byte)((array[i] & 0x0000FF00) >> 8);
                        r= (byte)(array[i] & 0x000000FF);
                    }

                    switch (format)
                    {
                        case RGBA:
                            Ret[i * 4]= r;
                            Ret[i * 4 + 1]= g;
                            Ret[i * 4 + 2]= b;
                            Ret[i * 4 + 3]= a;

                        break;

                        case RGB:
                            Ret[i * 3]= r;
                            Ret[i * 3 + 1]= g;
                            Ret[i * 3 + 2]= b;
                            break;

                        case ARGB:
                            Ret[i * 4]= a;
                            Ret[i * 4 + 1]= r;
                            Ret[i * 4 + 2]= g;
                            Ret[i * 4 + 3]= b;
                            break;

                        case ABGR:
                            Ret[i * 4]= a;
                            Ret[i * 4 + 1]= b;
                            Ret[i * 4 + 2]= g;
                            Ret[i * 4 + 3]= r;
                        break;
                    }
                }
            }
            Device.RestoreRenderTarget();
        }
        return Ret;
    }

    /**
     * Rebuilds the mip chain from level 0 of the current image and reports whether GL accepted it.
     */
    public boolean GenerateMipmap()
    {
        Utility.glResetErrorCode();
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, TextureId[0]);
        GLES30.glGenerateMipmap(GLES30.GL_TEXTURE_2D);
        return Utility.glIsOk();
    }

    // Anisotropic filtering is not supported; always reports failure
    public boolean EnableAnisotropy(boolean enable)
    {
        return false;
    }

    /**
     * Binds the texture and sets the S and T wrap modes. The cached values change only when
     * Utility.glIsOk reports success, so GetAddress keeps the last accepted pair.
     */
    public boolean SetAddress(int U_Address, int V_Address)
    {
        boolean Ret= false;
        Utility.glResetErrorCode();
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, TextureId[0]);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, U_Address);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, V_Address);

        if (Utility.glIsOk())
        {
            this.U_Address= U_Address;
            this.V_Address= V_Address;
            Ret= true;
        }
        return Ret;
    }

    public int[] GetAddress()
    {
        return new int[] {this.U_Address, this.V_Address};
    }

    /**
     * Same pattern as SetAddress for the magnification and minification filters; GetFilter returns
     * the last pair that succeeded.
     */
    public boolean SetFilter(int MagFilter, int MinFilter)
    {
        boolean Ret= false;
        Utility.glResetErrorCode();
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, TextureId[0]);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, MagFilter);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, MinFilter);

        if (Utility.glIsOk())
        {
            this.MagFilter= MagFilter;
            this.MinFilter= MinFilter;
            Ret= true;
        }
        return Ret;
    }

    public int[] GetFilter()
    {
        return new int[] {MagFilter, MinFilter};
    }

    public int[] GetSize()
    {
        return new int[] {this.Width, this.Height};
    }

    /**
     * Byte size from the cached format, e.g. 256×128 in format 2 gives 256·128·24/8 = 98304;
     * unknown formats give 0.
     */
    public int GetLength()
    {
        return Width * Height * GetBitsPerPixel() / 8;
    }

    public int GetBitsPerPixel()
    {
        switch(Format)
        {
            case 1:
                return 32;

            case 2:
                return 24;

            default:
                return  0;
        }
    }

    public int GetHandle()
    {
        return TextureId[0];
    }

    public int GetWidth()
    {
        return this.Width;
    }
    public int GetHeight()
    {
        return this.Height;
    }
}
