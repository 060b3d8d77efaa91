/*
 * Drapes a set of polygons over the terrain surface. SetGeo reprojects each outer ring and each
 * hole into the terrain's EPSG and world-map 2D coordinates. The first Draw turns those into a
 * shadow volume, which the terrain engine uses to colour the ground underneath. A change of
 * geometry or EPSG releases the shadow volume, and the next Draw rebuilds it. The bounding sphere
 * is computed separately by sampling terrain height at the outer-ring vertices.
 */
package dorlavex.terrain3d;

import java.util.ArrayList;

import dorlavex.common.EPSGEngine;
import dorlavex.geometry.GeoPoint;
import dorlavex.geometry.GeoPolygonSet;
import dorlavex.geometry3d.Geo3DFrustum;
import dorlavex.geometry3d.Geo3DPoint;
import dorlavex.geometry3d.Geo3DSphere;
import dorlavex.gles.DEVICE;
import dorlavex.gles.GLCOLOR;
import dorlavex.gles.Matrix4;
import dorlavex.serialize.VarStruct;

class CCustomSurfacePolygonSet extends CCustomEntity {

    private GeoPolygonSet OriginalGeo = null;               // 原始資料
    /**
     * Holds 2D world-map coordinates only; heights come from the terrain when the bounding sphere
     * is built and when the shadow volume is drawn.
     */
    private GeoPolygonSet PolygonSetWorldMap = null;        // 世界座標 2D
    private int           Epsg = TerrainEngine.TerrainLayer.Epsg;
    private GLCOLOR Color   = new GLCOLOR(1.0F, 1.0F, 1.0F, 1.0F); // 顏色
    private float   Opacity = 1;                            // 透明度
    private CShadowVolumn PolygonSetShadowVolumn = null;    // 多邊形的陰影體積

    CCustomSurfacePolygonSet(CCustomLayer Layer, CTerrainEngine TerrainEngine, VarStruct Parameter) {
        super(Layer, TerrainEngine, Parameter);
        // Runs after the field initializers, so defaults stay in place for any key Parameter
        // lacks.
        UpdateParameter(Parameter);
    }

    @Override
    void UpdateParameter(VarStruct Parameter) {
        // Each key is optional; only the keys present replace stored values, leaving the others as
        // they were.
        boolean NewGeo = Parameter.ContainsKey("geo");
        boolean NewColor = Parameter.ContainsKey("color");
        boolean NewOpacity = Parameter.ContainsKey("opacity");
        boolean NewEpsg = Parameter.ContainsKey("epsg");

        if (NewGeo) OriginalGeo = Parameter.get("geo").GetPolygon();
        if (NewColor) Color = new GLCOLOR(Parameter.get("color").GetString());
        if (NewOpacity) Opacity = (float) Parameter.get("opacity").GetDouble();
        if (NewEpsg) Epsg = Parameter.get("epsg").GetInt32();
        InitParameter(NewGeo, NewEpsg, NewColor, NewOpacity);
    }

    private void InitParameter(boolean NewGeo, boolean NewEpsg, boolean NewColor, boolean NewOpacity) {
        if (NewGeo || NewEpsg) SetGeo(OriginalGeo);
        // Alpha follows Opacity only when the update carries 'opacity', so a colour update alone
        // keeps that GLCOLOR's own alpha.
        if (NewOpacity) Color.a = Opacity;
        // Release must come after SetGeo, because SetGeo does not free the old shadow volume; this
        // order makes the next Draw rebuild it from the new PolygonSetWorldMap.
        if (NewGeo || NewEpsg) Release();
    }

    @Override
    void InitParameter() {
        // do nothing
    }

    @Override
    VarStruct CloneParameter() {
        VarStruct Ret = new VarStruct();

        // A new GeoPolygonSet is built from the stored source geometry rather than from the
        // world-map copy, so the struct holds data in the entity's own EPSG.
        GeoPolygonSet CloneGeo = new GeoPolygonSet(OriginalGeo);

        Ret.get("geo").Set(CloneGeo);
        Ret.get("opacity").Set(Opacity);
        // Colour goes out as a CSS RGB string and opacity under its own key, so re-applying the
        // struct sets alpha from 'opacity'.
        Ret.get("color").Set(Color.ToCSS("RGB"));
        Ret.get("epsg").Set(Epsg);
        return Ret;
    }

    @Override
    int GetType() {
        return 6;
    }

    @Override
    void Draw(DEVICE Device, Matrix4 WorldMatrix, Geo3DFrustum Frustum) {
        // 建立陰影體, 準備做顏色的混合
        if (PolygonSetShadowVolumn == null) {
            // The shadow volume is made once from the world-map polygons and reused on every frame
            // until Release clears it.
            PolygonSetShadowVolumn = Layer.TerrainEngine.MakePolygonSetShadowVolumn(PolygonSetWorldMap);
        }

        // 使用陰影體來設定顏色, 並混合後繪圖
        Layer.TerrainEngine.DrawSurfaceByShadowVolumn(WorldMatrix, Frustum, PolygonSetShadowVolumn, Layer.AdjustOpacity(Color));
    }

    @Override
    void Release() {
        if (PolygonSetShadowVolumn != null) {
            PolygonSetShadowVolumn.Release();
            PolygonSetShadowVolumn = null;
        }
    }

    @Override
    void ResetBoundingSphere() {

        // Only outer-ring vertices are sampled; holes do not affect the sphere.
        ArrayList<Geo3DPoint> PolygonPoint = new ArrayList<>();
        for (int i = 0; i < PolygonSetWorldMap.Bounds.size(); i++) {
            for (int j = 0; j < PolygonSetWorldMap.Bounds.get(i).Buffer.size(); j++) {
                Geo3DPoint Point = new Geo3DPoint(PolygonSetWorldMap.Bounds.get(i).Buffer.get(j));
                // Each vertex takes its height from the terrain before conversion, so the sphere
                // follows the ground rather than a flat plane.
                Point.z = Layer.TerrainEngine.GetHeight(Point, false);
                TerrainEngine.WorldMapToWorldXYZ(Point);
                PolygonPoint.add(Point);
            }
        }

        BoundingSphereCenter = new Geo3DPoint();
        for (int i = 0; i < PolygonPoint.size(); i++) {
            BoundingSphereCenter.PlusSelf(PolygonPoint.get(i));
        }

        // The centre is the mean of all sampled points, e.g. two points at x=0 and x=4 give x=2,
        // and the radius becomes the distance to the farthest one.
        BoundingSphereCenter.MulSelf(1 / (float) PolygonPoint.size());

        BoundingSphereRadius = 0;
        for (int i = 0; i < PolygonPoint.size(); i++) {
            BoundingSphereRadius = Math.max(BoundingSphereRadius, BoundingSphereCenter.Distance(PolygonPoint.get(i)));
        }

        BoundingSphere = new Geo3DSphere(BoundingSphereCenter, BoundingSphereRadius);
    }

    private void SetGeo(GeoPolygonSet Geo) {
        // 重置範圍
        Boundary.SetNegativeInfinity();

        // 儲存原始資料
        OriginalGeo = new GeoPolygonSet(Geo);

        // 轉換為世界座標 2D
        PolygonSetWorldMap = new GeoPolygonSet(Geo);

        // Bounds
        for (int i = 0; i < PolygonSetWorldMap.Bounds.size(); i++) {
            for (int j = 0; j < PolygonSetWorldMap.Bounds.get(i).size(); j++) {

                if (Epsg != Layer.TerrainEngine.TerrainLayer.Epsg)
                    EPSGEngine.getInstance().Transfer(Epsg, Layer.TerrainEngine.TerrainLayer.Epsg, PolygonSetWorldMap.Bounds.get(i).get(j));

                Layer.TerrainEngine.MapToWorldMap(PolygonSetWorldMap.Bounds.get(i).get(j));
                // Only outer-ring vertices widen Boundary.
                Boundary.Expand(PolygonSetWorldMap.Bounds.get(i).get(j));
            }
        }

        // Holes
        for (int i = 0; i < PolygonSetWorldMap.Holes.size(); i++) {
            for (int j = 0; j < PolygonSetWorldMap.Holes.get(i).size(); j++) {

                if (Epsg != Layer.TerrainEngine.TerrainLayer.Epsg)
                    EPSGEngine.getInstance().Transfer(Epsg, Layer.TerrainEngine.TerrainLayer.Epsg, PolygonSetWorldMap.Holes.get(i).get(j));

                // Hole vertices get the same EPSG transfer and world-map conversion as the rings
                // so that the shadow volume can cut them out in matching coordinates.
                Layer.TerrainEngine.MapToWorldMap(PolygonSetWorldMap.Holes.get(i).get(j));
            }
        }
    }

    /**
     * Setters keep the caller's list reference and return this for chaining.
     */
    class CCustomSurfacePolygonSetAttr extends CCustomAttr {

        private ArrayList<GeoPoint>   Point   = new ArrayList<>();
        private ArrayList<Geo3DPoint> PointXYZ = new ArrayList<>();

        CCustomSurfacePolygonSetAttr SetPoint(ArrayList<GeoPoint> Point) {
            this.Point = Point;
            return this;
        }

        CCustomSurfacePolygonSetAttr SetPointXYZ(ArrayList<Geo3DPoint> PointXYZ) {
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
