/*
 * Draws a set of map points as textured point sprites over the terrain, with an optional text
 * label billboarded above each point. UpdateParameter reads only the keys present in a VarStruct
 * and passes change flags to InitParameter. InitParameter pads per-point colors and sizes,
 * reprojects the geometry through SetGeo and discards GPU objects whose inputs changed. Draw then
 * rebuilds those objects lazily: the vertex buffer, the symbol texture once its asynchronous load
 * completes, and the font and label texture. The nested CParticleShader caches the device state it
 * last uploaded, so uniforms are sent only when they differ.
 */
package dorlavex.terrain3d;

import android.graphics.Rect;
import android.opengl.GLES20;

import java.util.ArrayList;

import dorlavex.common.CFileLoader;
import dorlavex.common.EPSGEngine;
import dorlavex.common.RawBitmap;
import dorlavex.geometry3d.Geo3DFrustum;
import dorlavex.geometry3d.Geo3DPoint;
import dorlavex.geometry3d.Geo3DSphere;
import dorlavex.gles.CVertexArray;
import dorlavex.gles.DEVICE;
import dorlavex.gles.ENUM_BUF_USAGE;
import dorlavex.gles.ENUM_COMPARE_FUN;
import dorlavex.gles.ENUM_CULL_TYPE;
import dorlavex.gles.ENUM_FVF;
import dorlavex.gles.ENUM_PRIMITIVE;
import dorlavex.gles.ENUM_TSS_ARG;
import dorlavex.gles.ENUM_TSS_OP;
import dorlavex.gles.FONT;
import dorlavex.gles.GLCOLOR;
import dorlavex.gles.Matrix4;
import dorlavex.gles.TEXTURE;
import dorlavex.gles.VERTEX;
import dorlavex.gles.VERTEXBUFFER;
import dorlavex.serialize.VarArray;
import dorlavex.serialize.VarStruct;

/**
 * Keeps three parallel views of the geometry: source coordinates, world-map coordinates and world
 * XYZ. It also holds per-point color and size arrays that InitParameter keeps at the same length
 * as Point whenever geometry, colors or sizes change.
 */
class CCustomPoint extends CCustomEntity
{
    /**
     * Source coordinates in the Epsg system, copied privately by InitParameter; in relative-height
     * mode Draw re-reads them every frame.
     */
    private Geo3DPoint[] Point;
    /**
     * Points after EPSG transfer and MapToWorldMap but before WorldMapToWorldXYZ; SetGeo fills
     * this while growing the Boundary.
     */
    private Geo3DPoint[] PointWorldMap;
    /**
     * World-space positions used for the sprites, the labels and the bounding sphere; SetGeo
     * reallocates this array, and Draw overwrites its entries in place when AbsHeight is false.
     */
    private Geo3DPoint[] PointWorldXYZ;
    /**
     * Per-point sprite size, padded to Point.length by repeating the last given value, with 10
     * when none is given.
     */
    private int[] Size;
    private GLCOLOR[] Color;
    /**
     * Written as every vertex's alpha and also scales the alpha-test reference in Draw.
     */
    private float Opacity = 1.f;
    /**
     * Mean of PointWorldXYZ; vertices are stored relative to it and the sprite world matrix adds
     * it back.
     */
    private Geo3DPoint Center = null;
    /**
     * Defaults to the terrain layer's EPSG, so SetGeo skips the transfer unless an epsg key
     * supplies a different system.
     */
    private int Epsg = TerrainEngine.TerrainLayer.Epsg;
    /**
     * When true each point's z is used as given; when false Draw adds the terrain height sampled
     * under the point on every frame.
     */
    private boolean AbsHeight = true;
    /**
     * Screen-space shift passed to the particle shader as ViewportOffset while the sprites are
     * drawn.
     */
    private float PointOffsetX = 0.f;
    private float PointOffsetY = 0.f;

    /**
     * Turns true the first time a label text arrives and is never set back to false in this class.
     */
    private boolean HasLabel = false;
    private String Text = null;
    private String Font = null;
    private GLCOLOR TextColor = new GLCOLOR(0.f, 0.f, 0.f, 1.f);
    private int TextSize = 14;
    private GLCOLOR BorderColor = new GLCOLOR(0.f, 0.f, 0.f, 1.f);
    private int BorderSize = 2;
    private float TextOffsetX = 0.f;
    private float TextOffsetY = 0.f;

    private TEXTURE Texture = null;
    private String TextureImageURL = null;
    private RawBitmap TextureImage = null;
    /**
     * Gates Draw: false from the moment a symbol URL is requested until the loader callback stores
     * the image.
     */
    private boolean TextureImageOk = true;

    private FONT FontBuffer = null;
    /**
     * Rendered label image and its Rect, built from FontBuffer on the first labelled Draw and
     * released whenever any label property changes.
     */
    private FONT.FONT_TEXTURE TextTexture = null;

    /**
     * Holds one vertex per point; it is released whenever geometry, color, size, opacity, EPSG or
     * height mode change, so Draw builds a new one.
     */
    private VERTEXBUFFER VertexBuffer = null;

    private CParticleShader ParticleShader = null;
    /**
     * Borrowed from the terrain engine rather than created here, so Release leaves it alone.
     */
    private CTerrainEngine.CBillboardShader BillboardShader = null;

    /**
     * Applies the initial parameter set through UpdateParameter, so construction and later updates
     * share one code path.
     */
    CCustomPoint(CCustomLayer Layer, CTerrainEngine TerrainEngine, VarStruct Parameter)
    {
        super(Layer, TerrainEngine, Parameter);
        UpdateParameter(Parameter);
    }

    /**
     * Builds a snapshot in which each world and source point is wrapped in a new Geo3DPoint inside
     * new lists, so the returned lists are separate from this entity's arrays.
     */
    @Override
    CCustomPointAttr GetAttr()
    {
        ArrayList<Geo3DPoint> Point = new ArrayList<Geo3DPoint>();
        ArrayList<Geo3DPoint> PointXYZ = new ArrayList<Geo3DPoint>();

        String Text = this.Text;
        boolean HasLabel = this.HasLabel;
        float TextOffsetX = this.TextOffsetX;
        float TextOffsetY = this.TextOffsetY;

        for (int i = 0; i < PointWorldXYZ.length; ++i)
            PointXYZ.add(new Geo3DPoint(PointWorldXYZ[i]));
        for (int i = 0; i < this.Point.length; ++i)
            Point.add(new Geo3DPoint(this.Point[i]));

        return new CCustomPointAttr().
                SetPoint(Point).
                SetPointXYZ(PointXYZ).
                SetText(Text).
                SetHasLabel(HasLabel).
                SetTextOffsetX(TextOffsetX).
                SetTextOffsetY(TextOffsetY);
    }

    /**
     * Applies only the keys present in Parameter, and absent keys keep their earlier values.
     * Presence flags are collected first, the matching fields are then overwritten, and finally
     * InitParameter receives the flags to decide which derived data and GPU objects to rebuild.
     * labelOffset and pointOffset are not passed on because Draw reads those fields directly every
     * frame.
     */
    @Override
    void UpdateParameter(VarStruct Parameter)
    {
        boolean NewGeo = Parameter.ContainsKey("geo");
        boolean NewColor = Parameter.ContainsKey("color");
        boolean NewSize = Parameter.ContainsKey("size");
        boolean NewOpacity = Parameter.ContainsKey("opacity");
        boolean NewAbsHeight = Parameter.ContainsKey("absHeight");
        boolean NewSymbol = Parameter.ContainsKey("symbol");
        boolean NewEpsg = Parameter.ContainsKey("epsg");

        boolean NewLabelOffset = Parameter.ContainsKey("labelOffset");
        boolean NewPointOffset = Parameter.ContainsKey("pointOffset");
        boolean NewLabel = Parameter.ContainsKey("label");
        boolean NewLabelText = false;
        boolean NewLabelFont = false;
        boolean NewLabelSize = false;
        boolean NewLabelColor = false;
        boolean NewLabelBorderColor = false;
        boolean NewLabelBorderSize = false;

        // A geo array replaces the whole point set; InitParameter copies these objects before
        // SetGeo projects them.
        if (NewGeo) {
            VarArray VA = Parameter.get("geo").GetArray();
            int cnt = VA.GetSize();
            Point = new Geo3DPoint[cnt];
            for (int i = 0; i < cnt; ++i)
                Point[i] = (Geo3DPoint) VA.get(i).GetObject();
        }
        // A color array may hold fewer entries than there are points; InitParameter pads it.
        if (NewColor) {
            VarArray VA = Parameter.get("color").GetArray();
            int cnt = VA.GetSize();
            Color = new GLCOLOR[cnt];
            for (int i = 0; i < VA.GetSize(); ++i)
                Color[i] = new GLCOLOR(VA.get(i).GetString());
        }
        if (NewSize) {
            VarArray VA = Parameter.get("size").GetArray();
            int cnt = VA.GetSize();
            Size = new int[cnt];
            for (int i = 0; i < VA.GetSize(); ++i)
                Size[i] = VA.get(i).GetInt32();
        }
        if (NewOpacity)
            Opacity = (float) Parameter.get("opacity").GetDouble();
        if (NewAbsHeight)
            AbsHeight = Parameter.get("absHeight").GetBool();
        if (NewSymbol)
            TextureImageURL = Parameter.get("symbol").GetString();
        // A new EPSG changes the projection only when geo or absHeight arrives in the same update,
        // because SetGeo runs only for those two flags.
        if (NewEpsg)
            Epsg = Parameter.get("epsg").GetInt32();

        // A null struct, or a missing x or y, keeps the previous offset; for example {x: 5}
        // changes only TextOffsetX.
        if (NewLabelOffset) {
            VarStruct LabelOffsetStruct = Parameter.get("labelOffset").GetStruct();
            if (LabelOffsetStruct != null) {
                boolean NewLabelOffsetX = LabelOffsetStruct.ContainsKey("x");
                boolean NewLabelOffsetY = LabelOffsetStruct.ContainsKey("y");
                if (NewLabelOffsetX)
                    TextOffsetX = (float) LabelOffsetStruct.get("x").GetDouble();
                if (NewLabelOffsetY)
                    TextOffsetY = (float) LabelOffsetStruct.get("y").GetDouble();
            }
        }
        if (NewPointOffset) {
            VarStruct PointOffsetStruct = Parameter.get("pointOffset").GetStruct();
            if (PointOffsetStruct != null) {
                boolean NewPointOffsetX = PointOffsetStruct.ContainsKey("x");
                boolean NewPointOffsetY = PointOffsetStruct.ContainsKey("y");
                if (NewPointOffsetX)
                    PointOffsetX = (float) PointOffsetStruct.get("x").GetDouble();
                if (NewPointOffsetY)
                    PointOffsetY = (float) PointOffsetStruct.get("y").GetDouble();
            }
        }
        // The label sub-key flags stay false unless a non-null label struct is given, so only the
        // supplied sub-keys trigger a label texture rebuild.
        if (NewLabel) {
            VarStruct LabelStruct = Parameter.get("label").GetStruct();
            if (LabelStruct != null) {
                NewLabelText = LabelStruct.ContainsKey("text");
                NewLabelFont = LabelStruct.ContainsKey("font");
                NewLabelSize = LabelStruct.ContainsKey("size");
                NewLabelColor = LabelStruct.ContainsKey("color");
                NewLabelBorderColor = LabelStruct.ContainsKey("borderColor");
                NewLabelBorderSize = LabelStruct.ContainsKey("borderSize");
                if (NewLabelText)
                    Text = LabelStruct.get("text").GetString();
                if (NewLabelFont)
                    Font = LabelStruct.get("font").GetString();
                if (NewLabelSize)
                    TextSize = LabelStruct.get("size").GetInt32();
                if (NewLabelColor)
                    TextColor = new GLCOLOR(LabelStruct.get("color").GetString());
                if (NewLabelBorderColor)
                    BorderColor = new GLCOLOR(LabelStruct.get("borderColor").GetString());
                if (NewLabelBorderSize)
                    BorderSize = LabelStruct.get("borderSize").GetInt32();
            }
        }

        InitParameter(NewGeo,
                NewColor,
                NewOpacity,
                NewSize,
                NewEpsg,
                NewLabelText,
                NewLabelColor,
                NewLabelBorderColor,
                NewLabelFont,
                NewLabelSize,
                NewLabelBorderSize,
                NewAbsHeight,
                NewSymbol);
    }

    /**
     * Turns change flags into derived state. The color and size padding depends on Point.length,
     * so it also runs when only the geometry changed; this keeps both arrays parallel with the
     * points. GPU objects whose inputs changed are released here, and Draw recreates them from the
     * updated fields.
     */
    private void InitParameter(boolean NewGeo,
                               boolean NewColor,
                               boolean NewOpacity,
                               boolean NewSize,
                               boolean NewEpsg,
                               boolean NewLabelText,
                               boolean NewLabelColor,
                               boolean NewLabelBorderColor,
                               boolean NewLabelFont,
                               boolean NewLabelSize,
                               boolean NewLabelBorderSize,
                               boolean NewAbsHeight,
                               boolean NewSymbol)
    {
        if (NewGeo) {
            // keep private copies of the incoming points
            for (int i = 0; i < Point.length; ++i)
                Point[i] = new Geo3DPoint(Point[i]);
            SetGeo(Point);
        }

        // Switching the height mode without new geometry still reruns SetGeo, which restores
        // PointWorldXYZ from the stored z values after Draw may have overwritten them with
        // terrain-relative heights.
        if (!NewGeo && NewAbsHeight)
            SetGeo(Point);

        // Fits Color to Point.length by carrying the last given color forward, starting from
        // white. For example, colors [red, blue] with four points give red, blue, blue, blue,
        // while an empty array gives all white; each entry is a new GLCOLOR.
        if (NewGeo || NewColor) {
            GLCOLOR LastColor = new GLCOLOR("#FFFFFF");
            GLCOLOR[] tempColor = new GLCOLOR[Point.length];

            for (int i = 0; i < Point.length; ++i) {
                LastColor = i < Color.length ? Color[i] : LastColor;
                tempColor[i] = new GLCOLOR(LastColor);
            }

            Color = tempColor;
        }
        // Applies the same rule to sizes, with 10 as the starting value. For example, sizes [4]
        // with three points give 4, 4, 4, and entries beyond the point count are dropped.
        if (NewGeo || NewSize) {
            int LastSize = 10;
            int[] tempSize = new int[Point.length];

            for (int i = 0; i < Point.length; ++i) {
                LastSize = i < Size.length ? Size[i] : LastSize;
                tempSize[i] = LastSize;
            }

            Size = tempSize;
        }
        // Each of these changes alters vertex contents, so the buffer is released and rebuilt by
        // Draw; the point offset is not listed because it travels as a shader uniform.
        if (NewGeo || NewColor || NewOpacity || NewSize || NewEpsg || NewAbsHeight) {
            if (VertexBuffer != null) {
                VertexBuffer.Release();
                VertexBuffer = null;
            }
        }

        HasLabel = NewLabelText || HasLabel;
        // Any label style change discards both the rendered text texture and the font, and Draw
        // recreates them together.
        if (NewLabelText || NewLabelColor || NewLabelBorderColor || NewLabelFont || NewLabelSize || NewLabelBorderSize) {
            if (TextTexture != null) {
                TextTexture.Texture.Release();
                TextTexture = null;
            }
            if (FontBuffer != null) {
                FontBuffer.Release();
                FontBuffer = null;
            }
        }

        // The previous texture is released unless it is the engine's shared PointTexture, which
        // this entity does not own.
        if (NewSymbol) {
            if (Texture != null) {
                if (Texture != Layer.TerrainEngine.PointTexture)
                    Texture.Release();
                Texture = null;
            }
            // Draw returns early while this is false, so nothing is drawn until the callback
            // stores the loaded RawBitmap. Draw then turns that bitmap into a texture and clears
            // TextureImage.
            TextureImageOk = false;
            final CFileLoader FileLoader = CFileLoader.GetInstance();
            final CCustomPoint ThisPoint = this;
            FileLoader.GetData(true,
                               TextureImageURL,
                               CFileLoader.FILELOADER_DATA.IMAGE,
                               new CFileLoader.CFileLoaderCallback() {
                                   @Override
                                   public void FileLoader_Callback(Object Data, Object Obj) {
                                       ThisPoint.TextureImage = (RawBitmap) Data;
                                       ThisPoint.TextureImageOk = true;
                                   }
                               },
                       null,
                               false);
        }
        else {
            // An update without a symbol key clears the URL and any custom texture, so Draw falls
            // back to the shared PointTexture; the screen is then asked to redraw.
            TextureImageURL = null;
            if (Texture != null) {
                if (Texture != Layer.TerrainEngine.PointTexture)
                    Texture.Release();
                Texture = null;
            }
            TextureImage = null;

            Layer.TerrainEngine.UpdateScreen();
        }
    }

    @Override
    void InitParameter()
    {

    }

    /**
     * Produces a VarStruct holding every key that UpdateParameter reads, using fresh Geo3DPoint
     * and GLCOLOR objects, so applying it elsewhere sets the same values without sharing mutable
     * points or colors. The symbol entry carries TextureImageURL, which may be null.
     */
    @Override
    VarStruct CloneParameter()
    {
        VarStruct Ret = new VarStruct();

        VarArray CloneGeo = Ret.get("geo").CreateArray(Point.length);
        for (int i = 0; i < Point.length; ++i)
            CloneGeo.get(i).Set(new Geo3DPoint(Point[i]));
        VarArray CloneColor = Ret.get("color").CreateArray(Color.length);
        for (int i = 0; i < Point.length; ++i)
            CloneColor.get(i).Set(new GLCOLOR(Color[i]));
        VarArray CloneSize = Ret.get("size").CreateArray(Size.length);
        for (int i = 0; i < Point.length; ++i)
            CloneSize.get(i).Set(Size[i]);
        Ret.get("opacity").Set(Opacity);
        Ret.get("absHeight").Set(AbsHeight);
        Ret.get("symbol").Set(TextureImageURL);
        Ret.get("epsg").Set(Epsg);

        VarStruct CloneLabelOffset = Ret.get("labelOffset").CreateStruct();
        CloneLabelOffset.get("x").Set(TextOffsetX);
        CloneLabelOffset.get("y").Set(TextOffsetY);

        VarStruct ClonePointOffset = Ret.get("pointOffset").CreateStruct();
        ClonePointOffset.get("x").Set(PointOffsetX);
        ClonePointOffset.get("y").Set(PointOffsetY);

        VarStruct CloneLabel = Ret.get("label").CreateStruct();
        CloneLabel.get("text").Set(Text);
        CloneLabel.get("font").Set(Font);
        CloneLabel.get("size").Set(TextSize);
        CloneLabel.get("color").Set(TextColor);
        CloneLabel.get("borderColor").Set(BorderColor);
        CloneLabel.get("borderSize").Set(BorderSize);

        return Ret;
    }

    @Override
    int GetType() {
        return 1;
    }

    /**
     * Renders all points in one POINTS draw call through the particle shader, then draws each
     * label as its own billboard quad; every GPU resource it uses is created lazily here.
     */
    @Override
    void Draw(DEVICE Device, Matrix4 WorldMatrix, Geo3DFrustum Frustum)
    {
        // Skips the whole frame, labels included, while an asynchronous symbol load is pending.
        if (!TextureImageOk)
            return;
        if (ParticleShader == null) {
            ParticleShader = new CParticleShader(Layer.TerrainEngine.Device);
        }
        // The shader is compiled on first use; if Init fails the frame is skipped, and the next
        // Draw tries again because IsInit is still false.
        if (!ParticleShader.IsInit() && !ParticleShader.Init(Layer.TerrainEngine.TerrainView.getContext()))
            return;

        // In relative mode each source point is mapped to world-map space, raised by the terrain
        // height sampled there and written into PointWorldXYZ in place. Because this happens every
        // frame, the vertex buffer below is also rebuilt every frame in this mode.
        if (!AbsHeight) {
            for (int i = 0; i < Point.length; ++i) {
                Geo3DPoint _p = new Geo3DPoint(Point[i]);
                Layer.TerrainEngine.MapToWorldMap(_p);
                double d = Layer.TerrainEngine.GetHeight(_p, false);
                _p.z += d;
                PointWorldXYZ[i].CopyFrom(_p);
                Layer.TerrainEngine.WorldMapToWorldXYZ(PointWorldXYZ[i]);
            }
        }

        // Stage 0 multiplies vertex color by the texture for both color and alpha. The alpha test
        // keeps only fragments above Opacity*180, which is 180 at full opacity and 90 at 0.5.
        Device.SetCullType(ENUM_CULL_TYPE.NONE);
        Device.SetColorOp(0, ENUM_TSS_OP.MODULATE);
        Device.SetColorArg1(0, ENUM_TSS_ARG.DIFFUSE);
        Device.SetColorArg2(0, ENUM_TSS_ARG.TEXTURE);
        Device.SetAlphaOp(0, ENUM_TSS_OP.MODULATE);
        Device.SetAlphaArg1(0, ENUM_TSS_ARG.DIFFUSE);
        Device.SetAlphaArg2(0, ENUM_TSS_ARG.TEXTURE);
        Device.EnableAlphaTest(true);
        Device.SetAlphaFunc(ENUM_COMPARE_FUN.GREATER, (int) (Opacity * 180.f));

        // Vertex positions are stored as offsets from the centroid, so narrowing the double world
        // coordinates to float keeps small values. For example, two points at x = 1000 and 1002
        // give Center.x = 1001 and offsets of -1 and +1.
        if (VertexBuffer == null || !AbsHeight) {
            Center = new Geo3DPoint();
            for (int i = 0; i < PointWorldXYZ.length; ++i) {
                Center.x += PointWorldXYZ[i].x;
                Center.y += PointWorldXYZ[i].y;
                Center.z += PointWorldXYZ[i].z;
            }
            Center.x /= PointWorldXYZ.length;
            Center.y /= PointWorldXYZ.length;
            Center.z /= PointWorldXYZ.length;

            CVertexArray VertexArray = new CVertexArray();
            VertexArray.Init(PointWorldXYZ.length, 42);

            VERTEX vertex = new VERTEX();
            for (int i = 0; i < PointWorldXYZ.length; ++i) {
                Geo3DPoint point = PointWorldXYZ[i];
                GLCOLOR color = Color[i];
                int size = Size[i];
                float alpha = Opacity;

                VertexArray.Set(i, vertex.
                        SetX((float) (point.x - Center.x)).
                        SetY((float) (point.y - Center.y)).
                        SetZ((float) (point.z - Center.z)).
                        SetW(1.f).
                        SetR(color.r).
                        SetG(color.g).
                        SetB(color.b).
                        SetA(alpha).
                        SetSize(size)
                );
            }
            // The first build allocates the buffer; later rebuilds in relative-height mode reuse
            // it and only replace its data.
            if (VertexBuffer == null)
                VertexBuffer = Device.CreateVertexBuffer(35040, 42, VertexArray.Detach());
            else
                VertexBuffer.SetData(VertexArray.Detach());
        }
        // A loaded symbol image becomes a device texture once, and the bitmap reference is then
        // dropped; with no image the engine's shared PointTexture is used.
        if (Texture == null) {
            Texture = TextureImage != null ? Device.CreateTexture(TextureImage) : Layer.TerrainEngine.PointTexture;
            TextureImage = null;
        }

        {
            // Places the batch at Center minus Frustum.Pos combined with the incoming WorldMatrix,
            // which adds back the centroid that was subtracted from every vertex.
            Matrix4 _WorldMatrix = new Matrix4(WorldMatrix);
            Geo3DPoint _p = new Geo3DPoint(Center);
            _p = _p.Sub(Frustum.Pos);
            _WorldMatrix.setTranslate((float) _p.x, (float) _p.y, (float) _p.z);
            _WorldMatrix.multiply(WorldMatrix);
            Device.SetWorldMatrix(_WorldMatrix);
        }

        // Sprite sizes are treated as screen sizes with WorldSize off. The point offset is pushed
        // to the shader just before the draw, and the alpha state and offset are reset to neutral
        // afterwards.
        ParticleShader.EnableWorldSize(false);
        ParticleShader.SetViewportOffset(PointOffsetX, PointOffsetY);
        // Falls back to the shared PointTexture if device texture creation left Texture null.
        Device.BindTexture(0, Texture == null ? Layer.TerrainEngine.PointTexture : Texture);
        ParticleShader.UseProgram();
        {
            Device.BindVertexBuffer(VertexBuffer);
            Device.SetupVertexAttribPointerByFVF(VertexBuffer);
            Device.DrawArrays(ENUM_PRIMITIVE.POINTS, 0, PointWorldXYZ.length);
        }
        Device.SetAlphaOp(0, ENUM_TSS_OP.DISABLE);
        Device.EnableAlphaTest(false);
        ParticleShader.SetViewportOffset(0.f, 0.f);


        // Labels use the engine's shared billboard shader, plus a font and text texture that are
        // built once and reused until a label property changes.
        if (HasLabel) {
            if (BillboardShader == null)
                BillboardShader = Layer.TerrainEngine.BillboardShader;

            if (FontBuffer == null)
                FontBuffer = Device.CreateFont(Font, TextSize);
            if (TextTexture == null) {
                // The padded extent becomes a Rect centred on the origin. For example, a 40x16
                // extent with BorderSize 2 grows to 42x18 and gives a Rect of 84x36.
                int[] wh = FontBuffer.GetTextExtent(Text);
                // pad by the border width, or by a size-based margin when there is no border
                wh[0] += BorderSize != 0 ? BorderSize : (TextSize / 12 >= 4 ? TextSize / 12.0 : 4);
                // The double margin is truncated by the compound assignment into the int array.
                // With no border and TextSize 14, 14/12 = 1 is below 4, so 4 is added; TextSize 60
                // gives 5.0, which adds 5.
                wh[1] += BorderSize != 0 ? BorderSize : (TextSize / 12 >= 4 ? TextSize / 12.0 : 4);
                Rect rect = new Rect(-wh[0], -wh[1], wh[0], wh[1]);
                TextTexture = FontBuffer.CreateTexture(Text, rect, 0, TextColor, BorderColor, BorderSize, true);
            }

            // Each point gets a world matrix translated to its own position minus Frustum.Pos, so
            // the label quad at the local origin lands on that point.
            for (int i = 0; i < PointWorldXYZ.length; ++i) {
                {
                    Geo3DPoint _p = new Geo3DPoint(PointWorldXYZ[i]);
                    _p = _p.Sub(Frustum.Pos);
                    Matrix4 _WorldMatrix = new Matrix4();
                    _WorldMatrix.setTranslate((float) _p.x, (float) _p.y, (float) _p.z);
                    _WorldMatrix.multiply(WorldMatrix);
                    Device.SetWorldMatrix(_WorldMatrix);
                }
                // Lifts the label above the sprite by the point size, the text size and 5 more
                // units, plus TextOffsetY; for example, size 10 and TextSize 14 give 29 before the
                // offset.
                BillboardShader.SetBillboardOffset(TextOffsetX, Size[i] + TextSize + 5 + TextOffsetY);

                Device.EnableAlphaTest(true);
                // The billboard is twice the Rect in each direction, so an 84x36 Rect is drawn as
                // 168x72.
                BillboardShader.SetBillboardSize(TextTexture.Rect.width() * 2, TextTexture.Rect.height() * 2);
                BillboardShader.SetBillboardPosition(new Geo3DPoint());
                Device.BindTexture(0, TextTexture.Texture);
                // The quad from -0.5 to 0.5 is created once and stored on the terrain engine, so
                // every labelled entity shares it. Its four corners run around the square in
                // order, as TRIANGLE_FAN needs.
                if (Layer.TerrainEngine.BillboardVertexBuffer == null) {
                    VERTEX vertex;
                    byte[] data;
                    CVertexArray VertexArray = new CVertexArray();
                    VertexArray.Init(4, 2);
                    vertex = new VERTEX();
                    vertex.x = -0.5f;
                    vertex.y = -0.5f;
                    vertex.z = 0.f;
                    vertex.w = 1.f;
                    VertexArray.Set(0, vertex);
                    vertex.x = 0.5f;
                    vertex.y = -0.5f;
                    vertex.z = 0.f;
                    vertex.w = 1.f;
                    VertexArray.Set(1, vertex);
                    vertex.x = 0.5f;
                    vertex.y = 0.5f;
                    vertex.z = 0.f;
                    vertex.w = 1.f;
                    VertexArray.Set(2, vertex);
                    vertex.x = -0.5f;
                    vertex.y = 0.5f;
                    vertex.z = 0.f;
                    vertex.w = 1.f;
                    VertexArray.Set(3, vertex);
                    data = VertexArray.Detach();
                    Layer.TerrainEngine.BillboardVertexBuffer = Device.CreateVertexBuffer(ENUM_BUF_USAGE.STATIC_DRAW, ENUM_FVF.XYZW, data);
                }
                Device.BindVertexBuffer(Layer.TerrainEngine.BillboardVertexBuffer);
                BillboardShader.UseProgram();
                // Each quad vertex is four floats (x, y, z, w), hence 4 components with a 16-byte
                // stride at offset 0.
                BillboardShader.VertexAttribPointer(BillboardShader.AttribLocations.get("Input_p"), 4, GLES20.GL_FLOAT, false, 16, 0);
                Device.DrawArrays(ENUM_PRIMITIVE.TRIANGLE_FAN, 0, 4);

                Device.EnableAlphaTest(false);
            }
        }
    }

    /**
     * Frees the GPU objects this entity owns, leaving the shared PointTexture, billboard shader
     * and quad alone. Each field is nulled, so a later Draw would recreate it.
     */
    @Override
    void Release()
    {
        if (VertexBuffer != null) {
            VertexBuffer.Release();
            VertexBuffer = null;
        }
        if (Texture != null) {
            if (Texture != Layer.TerrainEngine.PointTexture)
                Texture.Release();
            Texture = null;
        }
        if (TextTexture != null && TextTexture.Texture != null) {
            TextTexture.Texture.Release();
            TextTexture = null;
        }
        if (FontBuffer != null) {
            FontBuffer.Release();
            FontBuffer = null;
        }
    }

    /**
     * Centres the sphere at the mean of PointWorldXYZ and uses the distance to the farthest point
     * as radius, never less than 300. For example, a single point gives radius 0, raised to 300,
     * and two points 2000 apart give 1000.
     */
    @Override
    void ResetBoundingSphere()
    {
        BoundingSphereCenter = new Geo3DPoint();
        for (int i = 0; i < PointWorldXYZ.length; ++i)
            BoundingSphereCenter.PlusSelf(PointWorldXYZ[i]);
        BoundingSphereCenter.MulSelf(1.0 / PointWorldXYZ.length);
        BoundingSphereRadius = 0;
        for (int i = 0; i < PointWorldXYZ.length; ++i) {
            BoundingSphereRadius = Math.max(
                    BoundingSphereRadius,
                    BoundingSphereCenter.Distance(PointWorldXYZ[i])
            );
        }
        BoundingSphereRadius = Math.max(300.0, BoundingSphereRadius);

        BoundingSphere = new Geo3DSphere(BoundingSphereCenter, BoundingSphereRadius);
    }

    /**
     * Rebuilds both derived arrays from scratch after resetting Boundary. Each point is copied and
     * transferred to the terrain layer's EPSG only when the systems differ. It is then mapped to
     * world-map space, where it widens the XY Boundary, and finally to world XYZ, so the source
     * points are left unmodified.
     */
    private void SetGeo(Geo3DPoint[] points)
    {
        Boundary.SetNegativeInfinity();
        PointWorldXYZ = new Geo3DPoint[points.length];
        PointWorldMap = new Geo3DPoint[points.length];
        for (int i = 0; i < points.length; ++i) {
            Geo3DPoint _p = new Geo3DPoint(points[i]);
            if (Epsg != Layer.TerrainEngine.TerrainLayer.Epsg)
                EPSGEngine.getInstance().Transfer(Epsg, Layer.TerrainEngine.TerrainLayer.Epsg, _p);
            Layer.TerrainEngine.MapToWorldMap(_p);
            PointWorldMap[i] = new Geo3DPoint(_p);
            Boundary.ExpandXY(_p.x, _p.y);
            Layer.TerrainEngine.WorldMapToWorldXYZ(_p);
            PointWorldXYZ[i] = _p;
        }
    }

    /**
     * Snapshot filled by GetAttr through chained setters that each return this; the getters return
     * the stored lists themselves.
     */
    class CCustomPointAttr extends CCustomEntity.CCustomAttr
    {
        private ArrayList<Geo3DPoint> Point = new ArrayList<Geo3DPoint>();
        private ArrayList<Geo3DPoint> PointXYZ = new ArrayList<Geo3DPoint>();

        private String Text;
        private boolean HasLabel;
        private float TextOffsetX;
        private float TextOffsetY;

        CCustomPointAttr SetPoint(ArrayList<Geo3DPoint> points) {
            Point = points;
            return this;
        }

        CCustomPointAttr SetPointXYZ(ArrayList<Geo3DPoint> pointXYZ) {
            PointXYZ = pointXYZ;
            return this;
        }

        CCustomPointAttr SetText(String text) {
            Text = text;
            return this;
        }

        CCustomPointAttr SetHasLabel(boolean hasLabel) {
            HasLabel = hasLabel;
            return this;
        }

        CCustomPointAttr SetTextOffsetX(float textOffsetX) {
            TextOffsetX = textOffsetX;
            return this;
        }

        CCustomPointAttr SetTextOffsetY(float textOffsetY) {
            TextOffsetY = textOffsetY;
            return this;
        }


        ArrayList<Geo3DPoint> GetPoint() {
            return Point;
        }

        ArrayList<Geo3DPoint> GetPointXYZ() {
            return PointXYZ;
        }

        String GetText() {
            return Text;
        }

        boolean GetHasLabel() {
            return HasLabel;
        }

        float GetTextOffsetX() {
            return TextOffsetX;
        }

        float GetTextOffsetY() {
            return TextOffsetY;
        }
    }

    /**
     * Shader program for the sprites, loaded from the particle_vert and particle_frag raw
     * resources. Its fields mirror the device state last sent as uniforms: each upload method
     * compares them with Device, sends only what changed and then records the new value.
     */
    static class CParticleShader extends dorlavex.gles.DEVICE.CShaderProgram {

        protected String Name = "ParticleShader";
        protected Matrix4 WorldMatrix = new Matrix4();
        protected Matrix4 ViewMatrix = new Matrix4();
        protected Matrix4 ProjectionMatrix = new Matrix4();
        protected Matrix4 WorldViewProj = new Matrix4();
        protected Matrix4 ViewProj = new Matrix4();
        protected int[] ColorOp = new int[]{1, 1, 1, 1};
        protected int[] AlphaOp = new int[]{1, 1, 1, 1};
        protected int[] ColorArg1 = new int[]{0, 0, 0, 0};
        protected int[] ColorArg2 = new int[]{0, 0, 0, 0};
        protected int[] AlphaArg1 = new int[]{0, 0, 0, 0};
        protected int[] AlphaArg2 = new int[]{0, 0, 0, 0};
        protected GLCOLOR[] ConstColor = new GLCOLOR[]{new GLCOLOR(), new GLCOLOR(), new GLCOLOR(), new GLCOLOR()};
        protected boolean AlphaBlend = false;
        protected Rect Viewport = new Rect();
        protected boolean AlphaTest = false;
        protected int AlphaFunc = 8;
        protected float AlphaRef = 0.f;
        protected boolean WorldSize = false;
        protected int PointSpriteSize = 1;
        protected float ViewportOffsetX = 0.f;
        protected float ViewportOffsetY = 0.f;

        public CParticleShader(dorlavex.gles.DEVICE Device) {
            super(Device);
            this.VertShaderResource = R.raw.particle_vert;
            this.FragShaderResource = R.raw.particle_frag;
        }

        /**
         * Starts the cached matrices at identity and gives each of the four samplers texture unit
         * i, with ColorOp and AlphaOp set to 0 for every stage.
         */
        @Override
        protected void OnInitSuccess()
        {
            WorldMatrix.setIdentity();
            ViewMatrix.setIdentity();
            ProjectionMatrix.setIdentity();

            UseProgram();
            Uniforms.SetUniform("AlphaBlend", new int[]{ 0 });
            for (int i = 0; i < 4; ++i) {
                Uniforms.SetUniformForArray("BaseSampler", i, new int[]{i});
                Uniforms.SetUniformForArray("ColorOp", i, new int[]{0});
                Uniforms.SetUniformForArray("AlphaOp", i, new int[]{0});
            }
        }

        /**
         * Returns true without work before the program is initialised. The GL error flag is reset
         * first, so each glIsOk check reflects only the uniform calls just made, and a failure
         * throws instead of returning false. Unlike AutomaticUse, this sends the device's
         * WorldSize flag rather than the shader's own.
         */
        @Override
        public boolean UpdateCommonUniform(int PrimiviteType) {
            if (!IsInit())
                return true;

            dorlavex.gles.Utility.glResetErrorCode();

            if (!Viewport.equals(Device.Viewport)) {
                Uniforms.SetUniform("ScreenWidth", new int[]{Device.Viewport.width()});
                Uniforms.SetUniform("ScreenHeight", new int[]{Device.Viewport.height()});
                if (!dorlavex.gles.Utility.glIsOk())
                    throw new RuntimeException("CParticleShader::UpdateCommonUniform err2");
                Viewport.set(Device.Viewport);
            }

            // Rebuilds the combined matrix when any of the three device matrices differs from its
            // cached copy, starting from the projection and multiplying by view, then by world.
            if (WorldMatrix.IsNotEqual(Device.WorldMatrix) ||
                    ViewMatrix.IsNotEqual(Device.ViewMatrix) ||
                    ProjectionMatrix.IsNotEqual(Device.ProjectionMatrix)) {
                ViewProj.set(Device.ProjectionMatrix).multiply(Device.ViewMatrix);
                WorldViewProj.set(ViewProj).multiply(Device.WorldMatrix);

                Uniforms.SetUniform("matWorldViewProj", false, WorldViewProj, 0);
                Uniforms.SetUniform("matWorld", false, Device.WorldMatrix, 0);
                if (!dorlavex.gles.Utility.glIsOk())
                    throw new RuntimeException("CParticleShader::UpdateCommonUniform err3");

                WorldMatrix.set(Device.WorldMatrix);
                ViewMatrix.set(Device.ViewMatrix);
                ProjectionMatrix.set(Device.ProjectionMatrix);
            }

            // A change in any of the four stages, or in AlphaBlend, re-sends that stage's ops and
            // constant color along with AlphaBlend; DEVICE.toGLSL folds an op and its two
            // arguments into one int.
            for (int i = 0; i < 4; ++i) {
                if (ColorOp[i] != Device.ColorOp[i] ||
                        AlphaOp[i] != Device.AlphaOp[i] ||
                        AlphaBlend != Device.AlphaBlend ||
                        ColorArg1[i] != Device.ColorArg1[i] ||
                        ColorArg2[i] != Device.ColorArg2[i] ||
                        AlphaArg1[i] != Device.AlphaArg1[i] ||
                        AlphaArg2[i] != Device.AlphaArg2[i] ||
                        ConstColor[i].IsNotEqual(Device.ConstColor[i])) {

                    Uniforms.SetUniformForArray("ColorOp", i, new int[]{DEVICE.toGLSL(Device.ColorOp[i], Device.ColorArg1[i], Device.ColorArg2[i])});
                    Uniforms.SetUniformForArray("AlphaOp", i, new int[]{DEVICE.toGLSL(Device.AlphaOp[i], Device.AlphaArg1[i], Device.AlphaArg2[i])});
                    Uniforms.SetUniformForArray("Color", i, Device.ConstColor[i], "RGBA");
                    Uniforms.SetUniform("AlphaBlend", Device.AlphaBlend);
                    if (!dorlavex.gles.Utility.glIsOk())
                        throw new RuntimeException("CParticleShader::AutomaticUse err5");

                    ColorOp[i] = Device.ColorOp[i];
                    AlphaOp[i] = Device.AlphaOp[i];
                    ColorArg1[i] = Device.ColorArg1[i];
                    ColorArg2[i] = Device.ColorArg2[i];
                    AlphaArg1[i] = Device.AlphaArg1[i];
                    AlphaArg2[i] = Device.AlphaArg2[i];
                    ConstColor[i].CopyFrom(Device.ConstColor[i]);
                    AlphaBlend = Device.AlphaBlend;
                }
            }

            if (AlphaTest != Device.AlphaTest) {
                AlphaTest = Device.AlphaTest;
                Uniforms.SetUniform("AlphaTest", AlphaTest);
            }

            if (AlphaFunc != Device.AlphaFunc) {
                AlphaFunc = Device.AlphaFunc;
                Uniforms.SetUniform("AlphaFunc", new int[]{ AlphaFunc });
            }

            // AlphaRef is compared as an exact float, so any difference triggers an upload.
            if (AlphaRef != Device.AlphaRef) {
                AlphaRef = Device.AlphaRef;
                Uniforms.SetUniform("AlphaRef", new float[]{ AlphaRef });
            }

            // WorldSize and ViewportOffset are sent on every call, with no cache check.
            Uniforms.SetUniform("WorldSize", Device.WorldSize);
            Uniforms.SetUniform("ViewportOffset", new float[]{ ViewportOffsetX, ViewportOffsetY });
            if (!dorlavex.gles.Utility.glIsOk())
                throw new RuntimeException("CParticleShader::UpdateCommonUniform err6");

            return true;
        }

        /**
         * Follows the same caching steps as UpdateCommonUniform, but sends the WorldSize field set
         * through EnableWorldSize, which Draw sets to false before drawing sprites.
         */
        @Override
        public boolean AutomaticUse(int PrimiviteType)
        {
            if (!IsInit())
                return true;

            dorlavex.gles.Utility.glResetErrorCode();

            if (!Viewport.equals(Device.Viewport)) {
                Uniforms.SetUniform("ScreenWidth", new int[]{Device.Viewport.width()});
                Uniforms.SetUniform("ScreenHeight", new int[]{Device.Viewport.height()});
                if (!dorlavex.gles.Utility.glIsOk())
                    throw new RuntimeException("CParticleShader::AutomaticUse err2");
                Viewport.set(Device.Viewport);
            }

            if (WorldMatrix.IsNotEqual(Device.WorldMatrix) ||
                    ViewMatrix.IsNotEqual(Device.ViewMatrix) ||
                    ProjectionMatrix.IsNotEqual(Device.ProjectionMatrix)) {
                ViewProj.set(Device.ProjectionMatrix).multiply(Device.ViewMatrix);
                WorldViewProj.set(ViewProj).multiply(Device.WorldMatrix);

                Uniforms.SetUniform("matWorldViewProj", false, WorldViewProj, 0);
                Uniforms.SetUniform("matWorld", false, Device.WorldMatrix, 0);
                if (!dorlavex.gles.Utility.glIsOk())
                    throw new RuntimeException("CParticleShader::AutomaticUse err3");

                WorldMatrix.set(Device.WorldMatrix);
                ViewMatrix.set(Device.ViewMatrix);
                ProjectionMatrix.set(Device.ProjectionMatrix);
            }

            for (int i = 0; i < 4; ++i) {
                if (ColorOp[i] != Device.ColorOp[i] ||
                        AlphaOp[i] != Device.AlphaOp[i] ||
                        AlphaBlend != Device.AlphaBlend ||
                        ColorArg1[i] != Device.ColorArg1[i] ||
                        ColorArg2[i] != Device.ColorArg2[i] ||
                        AlphaArg1[i] != Device.AlphaArg1[i] ||
                        AlphaArg2[i] != Device.AlphaArg2[i] ||
                        ConstColor[i].IsNotEqual(Device.ConstColor[i])) {

                    Uniforms.SetUniformForArray("ColorOp", i, new int[]{DEVICE.toGLSL(Device.ColorOp[i], Device.ColorArg1[i], Device.ColorArg2[i])});
                    Uniforms.SetUniformForArray("AlphaOp", i, new int[]{DEVICE.toGLSL(Device.AlphaOp[i], Device.AlphaArg1[i], Device.AlphaArg2[i])});
                    Uniforms.SetUniformForArray("Color", i, Device.ConstColor[i], "RGBA");
                    Uniforms.SetUniform("AlphaBlend", Device.AlphaBlend);
                    if (!dorlavex.gles.Utility.glIsOk())
                        throw new RuntimeException("CParticleShader::AutomaticUse err5");

                    ColorOp[i] = Device.ColorOp[i];
                    AlphaOp[i] = Device.AlphaOp[i];
                    ColorArg1[i] = Device.ColorArg1[i];
                    ColorArg2[i] = Device.ColorArg2[i];
                    AlphaArg1[i] = Device.AlphaArg1[i];
                    AlphaArg2[i] = Device.AlphaArg2[i];
                    ConstColor[i].CopyFrom(Device.ConstColor[i]);
                    AlphaBlend = Device.AlphaBlend;
                }
            }

            if (AlphaTest != Device.AlphaTest) {
                AlphaTest = Device.AlphaTest;
                Uniforms.SetUniform("AlphaTest", AlphaTest);
            }

            if (AlphaFunc != Device.AlphaFunc) {
                AlphaFunc = Device.AlphaFunc;
                Uniforms.SetUniform("AlphaFunc", new int[]{ AlphaFunc });
            }

            if (AlphaRef != Device.AlphaRef) {
                AlphaRef = Device.AlphaRef;
                Uniforms.SetUniform("AlphaRef", new float[]{ AlphaRef });
            }
            Uniforms.SetUniform("WorldSize", WorldSize);
            Uniforms.SetUniform("ViewportOffset", new float[]{ ViewportOffsetX, ViewportOffsetY });
            if (!dorlavex.gles.Utility.glIsOk())
                throw new RuntimeException("CParticleShader::AutomaticUse err6");
            return true;
        }

        public void EnableWorldSize(boolean Enable)
        {
            WorldSize = Enable;
        }

        /**
         * Only stores the values; they reach the shader as the ViewportOffset uniform on the next
         * upload call.
         */
        public void SetViewportOffset(float x, float y)
        {
            ViewportOffsetX = x;
            ViewportOffsetY = y;
        }

        /**
         * Non-positive sizes are ignored and keep the previous value, which starts at 1.
         */
        public void SetPointSpriteSize(int Size)
        {
            if (Size > 0)
                PointSpriteSize = Size;
        }
    }
}
