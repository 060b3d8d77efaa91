/*
 * Renders a string with an Android Paint onto a transparent bitmap, first as a fill in the text
 * colour and then as a stroke outline in the border colour. The bitmap is uploaded as a GL
 * texture, and the texture is drawn as a quad with depth test off and alpha blending on.
 * CreateTexture sizes and places the rectangle from the alignment flags. DrawText chains
 * CreateTexture, DrawTexture and Release. The one shared Paint has its align, style, colour and
 * stroke width changed on every CreateTexture call.
 */
package dorlavex.gles;

import static android.opengl.GLES30.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLES30;
import android.opengl.GLUtils;

import dorlavex.geometry.Size;

public class FONT extends RESOURCE {

    /**
     * Result of CreateTexture: success stays false, Rect stays empty and Texture stays null unless
     * a texture name above 0 was obtained.
     */
    public static class FONT_TEXTURE {
        public boolean success = false;
        public final Rect Rect = new Rect();
        public TEXTURE Texture = null;
    }

    Paint paint = null;
    float yOffset = 0.0f;
    public int TextHeight;
    public String FaceName;

    /**
     * Quad built on the first DrawTexture call from that call's Rect, then kept and reused by
     * later calls.
     */
    VERTEXBUFFER VertexBuffer = null;

    public FONT(DEVICE Device, String FaceName, int TextHeight) {
        super(Device);
        this.FaceName = FaceName;
        this.TextHeight = TextHeight;
        paint = new Paint();
        paint.setTextSize(TextHeight);
        paint.setTextAlign(Paint.Align.LEFT);
        // A null FaceName keeps the Paint's default typeface.
        if (FaceName != null)
            paint.setTypeface(Typeface.create(FaceName, Typeface.NORMAL));

        Paint.FontMetrics fm = paint.getFontMetrics();

        // FontMetrics.top is negative (above the baseline), so yOffset is the positive distance
        // from the top of the tallest glyph down to the baseline.
        yOffset = -fm.top;
    }

    @Override
    protected void Destroy() {
    }

    /**
     * Returns {width, height} of the tight ink bounds from getTextBounds, which can be narrower
     * than the advance width drawText uses.
     */
    public int[] GetTextExtent(String Text) {

        Rect bounds = new Rect();
        paint.getTextBounds(Text, 0, Text.length(), bounds);

        return new int[]{bounds.width(), bounds.height()};
    }

    public FONT_TEXTURE CreateTexture(final String Text, final Rect Rect1, int TextAlign, final GLCOLOR Color1, GLCOLOR BorderColor, int BorderSize, boolean CreateNewTexture) {

        FONT_TEXTURE Ret = new FONT_TEXTURE();

        int[] temp = GetTextExtent(Text);

        Size size = new Size(temp[0], temp[1]);

        // With no border colour given, the outline is opaque black.
        if (BorderColor == null)
            BorderColor = new GLCOLOR(0, 0, 0, 1);

        // A BorderSize of 0 means automatic: TextHeight / 12, raised to at least 4; TextHeight 36
        // gives 3, raised to 4, and TextHeight 96 gives 8.
        if (BorderSize == 0) {
            BorderSize = TextHeight / 12;
            if (BorderSize < 4)
                BorderSize = 4;
        }

        // Padding is added to both dimensions so the stroke outline has room; BorderSize 4 gives
        // 16 extra pixels. It also keeps the bitmap at least 16 pixels wide and high for empty
        // text.
        final int padding = BorderSize + 12;

        Rect _Rect = new Rect();

        // HORZ_CENTER is 0, so its test (TextAlign & 0) == 0 always passes; centring is therefore
        // the fallback whenever neither the left nor the right bit is set.
        if ((TextAlign & ENUM_TEXT_ALIGN.HORZ_LEFT) == ENUM_TEXT_ALIGN.HORZ_LEFT) {
            _Rect.left = Rect1.left;
            _Rect.right = _Rect.left + size.cx + padding;
        } else if ((TextAlign & ENUM_TEXT_ALIGN.HORZ_RIGHT) == ENUM_TEXT_ALIGN.HORZ_RIGHT) {
            _Rect.right = Rect1.right;
            _Rect.left = _Rect.right - size.cx - padding;
        } else if ((TextAlign & ENUM_TEXT_ALIGN.HORZ_CENTER) == ENUM_TEXT_ALIGN.HORZ_CENTER) {
            // Example: Rect1 from 0 to 200, text width 100, padding 16 gives x = 100, left = 100 -
            // 50 - 8 = 42, right = 158, a width of 116.
            int x = (Rect1.left + Rect1.right) / 2;
            _Rect.left = x - size.cx / 2 - padding / 2;
            _Rect.right = x + size.cx / 2 + padding / 2;
        }

        // VERT_VCENTER is also 0, so vertical centring is the fallback when neither the bottom nor
        // the top bit is set.
        if ((TextAlign & ENUM_TEXT_ALIGN.VERT_BOTTOM) == ENUM_TEXT_ALIGN.VERT_BOTTOM) {
            _Rect.bottom = Rect1.bottom;
            _Rect.top = _Rect.bottom - size.cy - padding;
        } else if ((TextAlign & ENUM_TEXT_ALIGN.VERT_TOP) == ENUM_TEXT_ALIGN.VERT_TOP) {
            _Rect.top = Rect1.top;
            _Rect.bottom = _Rect.top + size.cy + padding;
        } else if ((TextAlign & ENUM_TEXT_ALIGN.VERT_VCENTER) == ENUM_TEXT_ALIGN.VERT_VCENTER) {
            int y = (Rect1.bottom + Rect1.top) / 2;
            _Rect.bottom = y + size.cy / 2 + padding / 2;
            _Rect.top = y - size.cy / 2 - padding / 2;
        }

        // The bitmap takes the padded size of the placed rectangle, not the raw text size.
        size = new Size(_Rect.width(), _Rect.height());

        Bitmap bitmap = Bitmap.createBitmap(size.cx, size.cy, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0x00000000);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

        // Pt is the drawText anchor inside the bitmap: x is read according to the Paint alignment
        // set below, and y is the baseline.
        int[] Pt = {0, 0};

        // The x anchor and Paint.Align are set together: LEFT at 0, RIGHT at the right edge,
        // CENTER at the middle, so glyphs extend from the anchor in the matching direction.
        if ((TextAlign & ENUM_TEXT_ALIGN.HORZ_LEFT) == ENUM_TEXT_ALIGN.HORZ_LEFT) {
            paint.setTextAlign(Paint.Align.LEFT);
            Pt[0] = 0;
        } else if ((TextAlign & ENUM_TEXT_ALIGN.HORZ_RIGHT) == ENUM_TEXT_ALIGN.HORZ_RIGHT) {
            paint.setTextAlign(Paint.Align.RIGHT);
            Pt[0] = _Rect.width();
        } else if ((TextAlign & ENUM_TEXT_ALIGN.HORZ_CENTER) == ENUM_TEXT_ALIGN.HORZ_CENTER) {
            paint.setTextAlign(Paint.Align.CENTER);
            Pt[0] = _Rect.width() / 2;
        }

        if ((TextAlign & ENUM_TEXT_ALIGN.VERT_BOTTOM) == ENUM_TEXT_ALIGN.VERT_BOTTOM) {
            Pt[1] = _Rect.height();
        } else if ((TextAlign & ENUM_TEXT_ALIGN.VERT_TOP) == ENUM_TEXT_ALIGN.VERT_TOP) {
            Pt[1] = 0;
        } else if ((TextAlign & ENUM_TEXT_ALIGN.VERT_VCENTER) == ENUM_TEXT_ALIGN.VERT_VCENTER) {
            Pt[1] = _Rect.height() / 2;
            Paint.FontMetrics fm = paint.getFontMetrics();
            // Moves the baseline down by (descent - ascent) / 2 - descent so that the
            // ascent-to-descent box is centred. Example: ascent -28, descent 8 gives 18 - 8 = 10,
            // so the box spans h/2 - 18 to h/2 + 18. The compound += on an int truncates the
            // float.
            Pt[1] += (fm.descent - fm.ascent) / 2f - fm.descent;
        }

        //畫字本身
        paint.setStyle(Paint.Style.FILL);
        // GLCOLOR components in 0..1 are scaled to 0..255 and truncated; 0.5 becomes 127.
        paint.setColor(Color.argb((int) (Color1.a * 255.0), (int) (Color1.r * 255.0), (int) (Color1.g * 255.0), (int) (Color1.b * 255.0)));
        canvas.drawText(Text, Pt[0], Pt[1], paint);

        //畫外框
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is drawn after the fill, and Android centres a stroke on the glyph outline,
        // so half of BorderSize overlaps the filled glyph edges.
        paint.setColor(Color.argb((int) (BorderColor.a * 255.0), (int) (BorderColor.r * 255.0), (int) (BorderColor.g * 255.0), (int) (BorderColor.b * 255.0)));
        paint.setStrokeWidth(BorderSize);

        canvas.drawText(Text, Pt[0], Pt[1], paint);

        int[] TextureId = new int[1];

        // When true, a fresh GL name is owned by the returned TEXTURE. When false, the device's
        // shared temp_TextureId is used, generated only while it holds a negative value, so
        // successive DrawText calls overwrite one GL texture.
        if (CreateNewTexture) {
            GLES30.glGenTextures(1, TextureId, 0);
        } else {
            if (Device.temp_TextureId[0] < 0)
                GLES30.glGenTextures(1, Device.temp_TextureId, 0);

            TextureId = Device.temp_TextureId;
        }

        // glGenTextures never returns 0 as a texture name, so a name of 0 or below leaves Ret
        // unsuccessful.
        if (TextureId[0] > 0) {
            // ...and bind it to our array
            GLES30.glBindTexture(GL_TEXTURE_2D, TextureId[0]);

            GLUtils.texImage2D(GL_TEXTURE_2D, 0, Utility.TextureFormat_toGL(ENUM_TEXTURE_FORMAT.RGBA), bitmap, 0);

            GLES30.glPixelStorei(GL_UNPACK_ALIGNMENT, 1);

            // Clamping and linear filtering, with no mipmaps requested; a LINEAR minification
            // filter keeps a texture without mipmaps complete.
            GLES30.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
            GLES30.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
            GLES30.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
            GLES30.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);

            GLES30.glBindTexture(GL_TEXTURE_2D, 0);

            // Wraps the name at the bitmap's padded size; the AddRef here is balanced by the
            // Release in DrawText.
            TEXTURE tex = new TEXTURE(Device, TextureId[0], GL_RGBA, canvas.getWidth(), canvas.getHeight());
            tex.AddRef();
            tex.temp = true;

            Ret.success = true;
            Ret.Texture = tex;
            Ret.Rect.set(_Rect);
        }

        return Ret;
    }

    /**
     * Vertices go bottom-left, bottom-right, top-right, top-left with V = 1 at the bottom and V =
     * 0 at the top, because bitmap row 0 is the image top and is uploaded at t = 0.
     */
    void DrawTexture(DEVICE Device, Rect Rect, TEXTURE Texture) {

        if (VertexBuffer == null) {

            CVertexArray VertexArray = new CVertexArray();

            VertexArray.Init(4, 66);
            VERTEX vertex = new VERTEX();
            VertexArray.Set(0, vertex.SetX(Rect.left).SetY(Rect.bottom).SetZ(0.5f).SetW(0.5f).SetU1(0.0f).SetV1(1.0f));
            VertexArray.Set(1, vertex.SetX(Rect.right).SetY(Rect.bottom).SetZ(0.5f).SetW(0.5f).SetU1(1.0f).SetV1(1.0f));
            VertexArray.Set(2, vertex.SetX(Rect.right).SetY(Rect.top).SetZ(0.5f).SetW(0.5f).SetU1(1.0f).SetV1(0.0f));
            VertexArray.Set(3, vertex.SetX(Rect.left).SetY(Rect.top).SetZ(0.5f).SetW(0.5f).SetU1(0.0f).SetV1(0.0f));

            byte[] vertexBytes = VertexArray.Detach();
            VertexBuffer = Device.CreateVertexBuffer(ENUM_BUF_USAGE.STATIC_DRAW, 66, vertexBytes);
        }

        // Stage-0 colour and alpha ops and args, plus the blend-enable flag, are saved so they can
        // be restored after the draw; the stage is switched to output the texture's colour and
        // alpha unchanged.
        int OrgColorOp = this.Device.GetColorOp(0);

        int OrgColorArg1 = this.Device.GetColorArg1(0);

        Device.SetColorOp(0, ENUM_TSS_OP.SELECTARG1);
        Device.SetColorArg1(0, ENUM_TSS_ARG.TEXTURE);

        int OrgAlphaOp = this.Device.GetAlphaOp(0);

        int OrgAlphaArg1 = this.Device.GetAlphaArg1(0);

        Device.SetAlphaOp(0, ENUM_TSS_OP.SELECTARG1);
        Device.SetAlphaArg1(0, ENUM_TSS_ARG.TEXTURE);

        boolean OrgAlphaBlend = this.Device.IsEnableAlphaBlend();

        Device.EnableAlphaBlend(true);
        // Standard alpha-over blending lets the transparent bitmap background show what lies
        // behind.
        Device.SetAlphaBlend(ENUM_BLEND.SRCALPHA, ENUM_BLEND.INVSRCALPHA);

        Device.BindTexture(0,Texture);
        Device.EnableDepthTest(false);

        Device.BindVertexBuffer(VertexBuffer);
        Device.SetupVertexAttribPointerByFVF(VertexBuffer);

        // A fan of 4 vertices forms two triangles covering the rectangle.
        Device.DrawArrays(ENUM_PRIMITIVE.TRIANGLE_FAN, 0, 4);

        Device.EnableDepthTest(true);

        Device.SetColorOp(0, OrgColorOp);
        Device.SetColorArg1(0, OrgColorArg1);

        Device.SetAlphaOp(0, OrgAlphaOp);
        Device.SetAlphaArg1(0, OrgAlphaArg1);

        Device.EnableAlphaBlend(OrgAlphaBlend);
    }

    /**
     * Passes false, so the device's shared temporary texture name is reused. The offset moves the
     * placed rectangle and does not change the bitmap, and nothing is drawn when CreateTexture
     * fails.
     */
    public void DrawText(String Text, Rect pRect, int TextAlign, final GLCOLOR Color, final GLCOLOR BorderColor, int BorderSize, int OffsetX, int OffsetY) {

        FONT_TEXTURE Ret = CreateTexture(Text, pRect, TextAlign, Color, BorderColor, BorderSize, false);

        // 畫出來啦
        if (Ret.success) {
            Ret.Rect.left += OffsetX;
            Ret.Rect.top += OffsetY;
            Ret.Rect.right += OffsetX;
            Ret.Rect.bottom += OffsetY;

            DrawTexture(Device, Ret.Rect, Ret.Texture);

            Ret.Texture.Release();
        }
    }

}
