/*
 * Holds a 3D polyline entity for a custom terrain layer. UpdateParameter takes the settings from a
 * VarStruct, and SetGeo reprojects the geometry into the terrain's EPSG and turns it into world
 * XYZ points. The first Draw builds a line buffer from those points. Any change of geometry or
 * EPSG releases that buffer, so the next Draw rebuilds it. Draw passes the current colour and
 * width on each call. ResetBoundingSphere reads PolylineWorldXYZ, so SetGeo must have run first.
 */
package dorlavex.terrain3d;

import java.util.ArrayList;

import dorlavex.common.EPSGEngine;
import dorlavex.geometry.GeoPoint;
import dorlavex.geometry3d.Geo3DFrustum;
import dorlavex.geometry3d.Geo3DPoint;
import dorlavex.geometry3d.Geo3DPolyline;
import dorlavex.geometry3d.Geo3DSphere;
import dorlavex.gles.DEVICE;
import dorlavex.gles.GLCOLOR;
import dorlavex.gles.Matrix4;
import dorlavex.serialize.VarStruct;

class CCustomPolyline extends CCustomEntity {

    private Geo3DPolyline OriginalGeo = null;               // 原始資料
    /**
     * Holds the vertices of OriginalGeo after EPSG transfer and world conversion; Draw and
     * ResetBoundingSphere read only this copy.
     */
    private Geo3DPolyline PolylineWorldXYZ = null;          // 世界座標, 繪圖用
    private GLCOLOR Color = new GLCOLOR(1.0F, 1.0F, 1.0F, 1.0F); // 顏色
    private float   Opacity = 1;                            // 透明度
    private int     Size = 1;                               // 線寬
    /**
     * Defaults to the terrain layer's EPSG, and when the two match SetGeo skips the EPSG transfer.
     */
    private int     Epsg = TerrainEngine.TerrainLayer.Epsg; // 座標系統屬性

    // 繪圖緩衝區
    private CTerrainEngine.CDrawPolyline DrawBuffer = null;

    CCustomPolyline(CCustomLayer Layer, CTerrainEngine TerrainEngine, VarStruct Parameter) {
        super(Layer, TerrainEngine, Parameter);
        // Field initializers have already run at this point, so only the keys present in Parameter
        // override the default colour, width, opacity and EPSG.
        UpdateParameter(Parameter);
    }

    @Override
    void UpdateParameter(VarStruct Parameter) {
        // Every key is optional and only present keys overwrite fields, so a partial update keeps
        // earlier settings.
        boolean NewGeo = Parameter.ContainsKey("geo");
        boolean NewColor = Parameter.ContainsKey("color");
        boolean NewSize = Parameter.ContainsKey("size");
        boolean NewOpacity = Parameter.ContainsKey("opacity");
        boolean NewEpsg = Parameter.ContainsKey("epsg");

        if (NewGeo) OriginalGeo = (Geo3DPolyline) Parameter.get("geo").GetObject();
        if (NewColor) Color = new GLCOLOR(Parameter.get("color").GetString());
        if (NewSize) Size = Parameter.get("size").GetInt32();
        if (NewOpacity) Opacity = (float) Parameter.get("opacity").GetDouble();
        if (NewEpsg) Epsg = Parameter.get("epsg").GetInt32();
        // Geometry and EPSG are both stored before the rebuild, so an update carrying both
        // reprojects only once, using the new EPSG.
        InitParameter(NewGeo, NewEpsg, NewColor, NewOpacity);
    }

    private void InitParameter(boolean NewGeo, boolean NewEpsg, boolean NewColor, boolean NewOpacity) {
        if (NewGeo || NewEpsg) SetGeo(OriginalGeo);
        // Opacity is written into the colour's alpha only when 'opacity' is present; a new colour
        // alone keeps whatever alpha that GLCOLOR holds.
        if (NewOpacity) Color.a = Opacity;
        if (NewGeo || NewEpsg) Release();
    }

    @Override
    void InitParameter() {
        // do nothing
    }

    @Override
    VarStruct CloneParameter() {
        VarStruct Ret = new VarStruct();

        Geo3DPolyline CloneGeo = new Geo3DPolyline(OriginalGeo);

        Ret.get("geo").Set(CloneGeo);
        Ret.get("opacity").Set(Opacity);
        Ret.get("size").Set(Size);
        // Opacity is stored separately from the colour string, so feeding this struct back to
        // UpdateParameter restores the alpha through the 'opacity' key.
        Ret.get("color").Set(Color.ToCSS("RGB"));
        Ret.get("epsg").Set(Epsg);
        return Ret;
    }

    @Override
    int GetType() {
        // The surface polyline returns 5 and the surface polygon set 6, so each entity kind in
        // this package has its own code.
        return 4;
    }

    @Override
    void Draw(DEVICE Device, Matrix4 WorldMatrix, Geo3DFrustum Frustum) {
        if (DrawBuffer == null) {
            // The buffer is built lazily from the current world points and reused until Release
            // clears it.
            DrawBuffer = Layer.TerrainEngine.Create3DPolylineBuffer(WorldMatrix, PolylineWorldXYZ, Color, Size, false);
        }

        if (DrawBuffer.IsOk()) {
            // The local copy shadows the field, so the layer's opacity adjustment never changes
            // the stored colour.
            GLCOLOR Color = Layer.AdjustOpacity(this.Color);
            DrawBuffer.Draw(Device, Frustum.Pos, WorldMatrix, Color, Color, Size);
        }
    }

    @Override
    void Release() {
        if (DrawBuffer != null) {
            DrawBuffer.Release();
            DrawBuffer = null;
        }
    }

    @Override
    void ResetBoundingSphere() {

        // The centre is the mean of the vertices and the radius is the farthest vertex from it,
        // e.g. (0,0,0) and (2,0,0) give centre (1,0,0) and radius 1.
        BoundingSphereCenter = new Geo3DPoint();
        for (int i = 0; i < PolylineWorldXYZ.size(); i++) {
            BoundingSphereCenter.PlusSelf(PolylineWorldXYZ.GetAt(i));
        }

        BoundingSphereCenter.MulSelf(1 / (float) PolylineWorldXYZ.size());

        BoundingSphereRadius = 0;
        for (int i = 0; i < PolylineWorldXYZ.size(); i++) {
            BoundingSphereRadius = Math.max(BoundingSphereRadius, BoundingSphereCenter.Distance(PolylineWorldXYZ.GetAt(i)));
        }

        BoundingSphere = new Geo3DSphere(BoundingSphereCenter, BoundingSphereRadius);
    }

    private void SetGeo(Geo3DPolyline Geo) {
        // 重置範圍
        Boundary.SetNegativeInfinity();
        // Drops the old buffer so that Draw cannot keep drawing the previous vertices.
        Release();

        // 儲存原始資料
        OriginalGeo = new Geo3DPolyline(Geo);

        // 轉換為世界座標
        PolylineWorldXYZ = new Geo3DPolyline(Geo);

        for (int i = 0; i < PolylineWorldXYZ.size(); i++) {
            Geo3DPoint pointWorldXYZ = new Geo3DPoint(PolylineWorldXYZ.GetAt(i));

            if (Epsg != Layer.TerrainEngine.TerrainLayer.Epsg)
                EPSGEngine.getInstance().Transfer(Epsg, Layer.TerrainEngine.TerrainLayer.Epsg, pointWorldXYZ);

            Layer.TerrainEngine.MapToWorldMap(pointWorldXYZ);
            // Boundary is widened in 2D world-map XY before the point is lifted to XYZ, so it
            // stays in world-map units.
            Boundary.ExpandXY(pointWorldXYZ.x, pointWorldXYZ.y);

            Layer.TerrainEngine.WorldMapToWorldXYZ(pointWorldXYZ);
            PolylineWorldXYZ.SetAt(i, pointWorldXYZ);
        }
    }

    /**
     * Setters store the caller's list itself and return this so that calls can be chained.
     */
    class CCustomPolylineAttr extends CCustomAttr {

        private ArrayList<GeoPoint>   Point   = new ArrayList<>();
        private ArrayList<Geo3DPoint> PointXYZ = new ArrayList<>();

        CCustomPolylineAttr SetPoint(ArrayList<GeoPoint> Point) {
            this.Point = Point;
            return this;
        }

        CCustomPolylineAttr SetPointXYZ(ArrayList<Geo3DPoint> PointXYZ) {
            this.PointXYZ = PointXYZ;
            return this;
        }

        ArrayList<GeoPoint> GetPoint() {
            return Point;
        }

        ArrayList<Geo3DPoint> GetPointXYZ() {
            return PointXYZ;
        }
    }
}
