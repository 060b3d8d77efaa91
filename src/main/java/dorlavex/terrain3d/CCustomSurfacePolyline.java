/*
 * Draws a polyline laid onto the terrain surface. The geometry is kept in the entity's EPSG as
 * given and as a 2D world-map copy produced by SetGeo. Each frame, Draw hands that copy, the
 * opacity-adjusted colour and the width to the terrain engine. Because this class keeps no buffer
 * of its own, Release has nothing to free and geometry changes need no rebuild step. The bounding
 * sphere samples terrain height at each vertex to place the line in 3D.
 */
package dorlavex.terrain3d;

import java.util.ArrayList;

import dorlavex.common.EPSGEngine;
import dorlavex.geometry.GeoPoint;
import dorlavex.geometry.GeoPolyline;
import dorlavex.geometry3d.Geo3DFrustum;
import dorlavex.geometry3d.Geo3DPoint;
import dorlavex.geometry3d.Geo3DSphere;
import dorlavex.gles.DEVICE;
import dorlavex.gles.GLCOLOR;
import dorlavex.gles.Matrix4;
import dorlavex.serialize.VarStruct;

class CCustomSurfacePolyline extends CCustomEntity {

    private GeoPolyline OriginalGeo = null;
    /**
     * Holds world-map 2D points; ResetBoundingSphere lifts them onto the terrain, while Draw
     * passes them to the engine unchanged.
     */
    private GeoPolyline PolylineWorldMap = null;
    private GLCOLOR Color = new GLCOLOR(1.0F, 1.0F, 1.0F, 1.0F); // 顏色
    private float   Opacity = 1;                            // 透明度
    private int     Size = 1;                               // 線寬

    /**
     * When this equals the terrain layer's EPSG, SetGeo skips the EPSG transfer.
     */
    private int     Epsg = TerrainEngine.TerrainLayer.Epsg;

    CCustomSurfacePolyline(CCustomLayer Layer, CTerrainEngine TerrainEngine, VarStruct Parameter) {
        super(Layer, TerrainEngine, Parameter);
        // Field defaults are already set here, so UpdateParameter only overrides keys that
        // Parameter contains.
        UpdateParameter(Parameter);
    }

    @Override
    void UpdateParameter(VarStruct Parameter) {
        // Missing keys leave their fields untouched, so callers can send only the settings that
        // change.
        boolean NewGeo = Parameter.ContainsKey("geo");
        boolean NewColor = Parameter.ContainsKey("color");
        boolean NewSize = Parameter.ContainsKey("size");
        boolean NewOpacity = Parameter.ContainsKey("opacity");
        boolean NewEpsg = Parameter.ContainsKey("epsg");

        if (NewGeo) OriginalGeo = Parameter.get("geo").GetPolyline();
        if (NewColor) Color = new GLCOLOR(Parameter.get("color").GetString());
        if (NewSize) Size = Parameter.get("size").GetInt32();
        if (NewOpacity) Opacity = (float) Parameter.get("opacity").GetDouble();
        if (NewEpsg) Epsg = Parameter.get("epsg").GetInt32();
        InitParameter(NewGeo, NewEpsg, NewColor, NewOpacity);
    }

    private void InitParameter(boolean NewGeo, boolean NewEpsg, boolean NewColor, boolean NewOpacity) {
        // Unlike the other entities, nothing is released after SetGeo, because Draw reads
        // PolylineWorldMap directly every frame.
        if (NewGeo || NewEpsg) SetGeo(OriginalGeo);
        // A colour change without 'opacity' leaves the alpha of that GLCOLOR as it is.
        if (NewOpacity) Color.a = Opacity;
    }

    @Override
    void InitParameter() {
        // do nothing
    }

    @Override
    VarStruct CloneParameter() {
        VarStruct Ret = new VarStruct();

        // A new GeoPolyline is built from the source-EPSG geometry, so the returned struct matches
        // what was passed in.
        GeoPolyline CloneGeo = new GeoPolyline(OriginalGeo);

        Ret.get("geo").Set(CloneGeo);
        Ret.get("opacity").Set(Opacity);
        Ret.get("size").Set(Size);
        // Opacity travels under its own key, so re-applying this struct sets the alpha after the
        // colour is parsed.
        Ret.get("color").Set(Color.ToCSS("RGB"));
        Ret.get("epsg").Set(Epsg);
        return Ret;
    }

    @Override
    int GetType() {
        return 5;
    }

    @Override
    void Draw(DEVICE Device, Matrix4 WorldMatrix, Geo3DFrustum Frustum) {
        // Colour and width are read on each call, so updates to them show on the next frame.
        Layer.TerrainEngine.DrawSurfacePolyline(WorldMatrix, Frustum, PolylineWorldMap, Layer.AdjustOpacity(Color), Size);
    }

    @Override
    void Release() {
        // do nothing
    }

    @Override
    void ResetBoundingSphere() {
        Geo3DPoint[] PolylinePoint = new Geo3DPoint[PolylineWorldMap.size()];

        for (int i = 0; i < PolylineWorldMap.size(); i++) {
            Geo3DPoint Point = new Geo3DPoint(PolylineWorldMap.Buffer.get(i));
            // Each vertex takes the terrain height at its position before conversion to XYZ.
            Point.z = Layer.TerrainEngine.GetHeight(Point, false);
            TerrainEngine.WorldMapToWorldXYZ(Point);
            PolylinePoint[i] = Point;
        }

        BoundingSphereCenter = new Geo3DPoint();
        for (int i = 0; i < PolylineWorldMap.size(); i++) {
            BoundingSphereCenter.PlusSelf(PolylinePoint[i]);
        }

        // Dividing the summed points by the count gives their mean, e.g. (0,0,0), (3,0,0) and
        // (0,3,0) give (1,1,0).
        BoundingSphereCenter.MulSelf(1 / (float) PolylinePoint.length);

        BoundingSphereRadius = 0;
        for (int i = 0; i < PolylinePoint.length; i++) {
            // The radius is the largest centre-to-vertex distance, so every sampled vertex lies
            // inside the sphere.
            BoundingSphereRadius = Math.max(BoundingSphereRadius, BoundingSphereCenter.Distance(PolylinePoint[i]));
        }

        BoundingSphere = new Geo3DSphere(BoundingSphereCenter, BoundingSphereRadius);
    }

    private void SetGeo(GeoPolyline Geo) {
        // 重置範圍
        Boundary.SetNegativeInfinity();

        // 儲存原始資料
        OriginalGeo = new GeoPolyline(Geo);

        // 轉換為世界座標 2D
        PolylineWorldMap = new GeoPolyline(Geo);

        for (int i = 0; i < PolylineWorldMap.size(); i++) {

            if (Epsg != Layer.TerrainEngine.TerrainLayer.Epsg)
                EPSGEngine.getInstance().Transfer(Epsg, Layer.TerrainEngine.TerrainLayer.Epsg, PolylineWorldMap.get(i));

            Layer.TerrainEngine.MapToWorldMap(PolylineWorldMap.get(i));
            Boundary.Expand(PolylineWorldMap.get(i));
        }
    }

    /**
     * Setters keep the caller's list reference and return this for chaining.
     */
    class CCustomSurfacePolylineAttr extends CCustomAttr {

        private ArrayList<GeoPoint> Point    = new ArrayList<>();
        private ArrayList<Geo3DPoint> PointXYZ  = new ArrayList<Geo3DPoint>();
        private boolean HasLabel;
        private float TextOffsetX;
        private float TextOffsetY;
        private String Text;

        CCustomSurfacePolylineAttr SetPoint(ArrayList<GeoPoint> Point) {
            this.Point = Point;
            return this;
        }

        CCustomSurfacePolylineAttr SetPointXYZ(ArrayList<Geo3DPoint> PointXYZ) {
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
