package dorlavex.terrain3d;
import java.util.ArrayList;
import java.util.List;

import dorlavex.common.CCriticalSection;
import dorlavex.geometry.GeoBoundary;
import dorlavex.geometry.GeoLine;
import dorlavex.geometry.GeoPoint;
import dorlavex.geometry.GeoPolygon;
import dorlavex.geometry.GeoPolygonSet;
import dorlavex.geometry.GeoPolyline;
import dorlavex.geometry3d.Geo3DPoint;
import dorlavex.gles.CCoordinateConvert;
import dorlavex.serialize.VarStruct;

class CTerrainEngine implements OpenCompletedCallback, CMoveFun.CMoveFunProvider {

    class LoadCompletedObj {

        OpenCompletedCallback callback = null;
        boolean temp = false;

        LoadCompletedObj(OpenCompletedCallback callback, boolean temp) {
            this.callback = callback;
            this.temp = temp;
        }
    }

    CTerrainLayer TerrainLayer;
    Geo3DPoint Pos = new Geo3DPoint();
    Geo3DPoint V = new Geo3DPoint();
    Geo3DPoint Up = new Geo3DPoint();
    /**
     * These are world-XYZ copies of Pos, V and Up. They are refreshed whenever those fields
     * change, and in planar mode they equal them.
     */
    Geo3DPoint _Pos = new Geo3DPoint();
    Geo3DPoint _V = new Geo3DPoint();
    Geo3DPoint _Up = new Geo3DPoint();
    CCriticalSection PosCriticalSection = null;
    List<CSurfaceInterface> SurfaceLayers = new ArrayList<>();
    double Radius = 0;
    CCoordinateConvert SphericalCoordinateConvert = null;
    boolean NeedUpdate = false;
    double Height = 0;
    double HeightAboveGround = 0;
    double FlyHeight = 0;
    double MaxHeight = 0;
    double MaxBoundaryLength = 0;
    double MinHeightAboveGround = 0;
    boolean AutoCorrectZ = true;
    long LastCheckSurfaceViewportUpdatedTickCount = 0;
    GeoBoundary SurfaceUpdateViewport = new GeoBoundary();
    CTerrainView TerrainView;

    /**
     * The position is moved in place. The result is true only on a spherical terrain, and in
     * planar mode Pos simply advances by V * Length.
     */
    boolean MoveWorldXYZFromWorldMap(Geo3DPoint Pos, Geo3DPoint V, double Length) {
        boolean Ret = IsSpherical();
        if (Ret) {
            SphericalCoordinateConvert.MoveWorldXYZFromWorldMap_PosV(Pos, V, Length);
        } else {
            Pos.PlusSelf(V.Mul(Length));
        }
        return Ret;
    }

    boolean MoveWorldXYZFromWorldMap(Geo3DPoint Pos, Geo3DPoint V, Geo3DPoint Up, double Length) {
        boolean Ret = IsSpherical();
        if (Ret) {
            SphericalCoordinateConvert.MoveWorldXYZFromWorldMap_PosVUp(Pos, V, Up, Length);
        } else {
            Pos.PlusSelf(V.Mul(Length));
        }
        return Ret;
    }

    /**
     * In planar mode the position moves along Vector, and V and Up are left as they are.
     */
    boolean MoveWorldXYZFromWorldMap(Geo3DPoint Pos, Geo3DPoint Vector, Geo3DPoint V, Geo3DPoint Up, double Length) {
        boolean Ret = IsSpherical();
        if (Ret) {
            SphericalCoordinateConvert.MoveWorldXYZFromWorldMap_PosVectorVUp(Pos, Vector, V, Up, Length);
        } else {
            Pos.PlusSelf(Vector.Mul(Length));
        }
        return Ret;
    }

    /**
     * When not spherical, Dest becomes a plain copy of Sour. Sour and Dest may be the same object.
     */
    boolean MapToWorldMap(Geo3DPoint Sour, Geo3DPoint Dest) {
        boolean Ret = IsSpherical();
        if (Ret) {
            Dest.CopyFrom(SphericalCoordinateConvert.MapToWorldMap_3DPoint(Sour));
        } else {
            Dest.CopyFrom(Sour);
        }
        return Ret;
    }

    boolean MapToWorldMap(Object Obj) {
        // With no radius the terrain is planar, and the object is returned untouched with false. A
        // caller cannot tell this apart from a failed conversion.
        if (Radius <= 0) {
            return false;
        }
        if (Obj instanceof GeoPoint) {
            GeoPoint p = (GeoPoint) Obj;
            Geo3DPoint RetPoint = new Geo3DPoint();
            if (MapToWorldMap(new Geo3DPoint(p.x, p.y, p.z), RetPoint)) {
                p.x = RetPoint.x;
                p.y = RetPoint.y;
                p.z = RetPoint.z;
                return true;
            }
        } else if (Obj instanceof Geo3DPoint) {
            Geo3DPoint p = (Geo3DPoint) Obj;
            if (MapToWorldMap(p, p)) {
                return true;
            }
        } else if (Obj instanceof GeoLine) {
            GeoLine Line = (GeoLine) Obj;
            // The && short-circuits: if From fails, To is left unconverted. The list branches
            // below instead convert every element and report false if any one fails.
            return MapToWorldMap(Line.From) && MapToWorldMap(Line.To);
        } else if (Obj instanceof GeoPolyline) {
            GeoPolyline Polyline = (GeoPolyline) Obj;
            // An empty polyline or polygon reaches the final return false, even though nothing
            // failed.
            if (Polyline.size() > 0) {
                boolean Ret = true;
                for (int i = 0; i < Polyline.size(); i++) {
                    if (!MapToWorldMap(Polyline.get(i))) {
                        Ret = false;
                    }
                }
                return Ret;
            }
        } else if (Obj instanceof GeoPolygon) {
            GeoPolygon Polygon = (GeoPolygon) Obj;
            if (Polygon.size() > 0) {
                boolean Ret = true;
                for (int i = 0; i < Polygon.size(); i++) {
                    if (!MapToWorldMap(Polygon.get(i))) {
                        Ret = false;
                    }
                }
                return Ret;
            }
        } else if (Obj instanceof GeoPolygonSet) {
            GeoPolygonSet PolygonSet = (GeoPolygonSet) Obj;
            // A set with no bounds and no holes returns true.
            boolean Ret = true;
            if (PolygonSet.Bounds.size() > 0) {
                for (int i = 0; i < PolygonSet.Bounds.size(); i++) {
                    if (!MapToWorldMap(PolygonSet.Bounds.get(i))) {
                        Ret = false;
                    }
                }
            }
            if (PolygonSet.Holes.size() > 0) {
                for (int i = 0; i < PolygonSet.Holes.size(); i++) {
                    if (!MapToWorldMap(PolygonSet.Holes.get(i))) {
                        Ret = false;
                    }
                }
            }
            return Ret;
        } else if (Obj instanceof GeoBoundary) {
            GeoBoundary Boundary = (GeoBoundary) Obj;
            // Only the two corners are converted, and only their x and y are written back, so the
            // boundary's axes stay aligned in the target system.
            GeoPoint p = new GeoPoint(Boundary.west, Boundary.south);
            boolean Ret1 = MapToWorldMap(p);
            Boundary.west = p.x;
            Boundary.south = p.y;
            p = new GeoPoint(Boundary.east, Boundary.north);
            boolean Ret2 = MapToWorldMap(p);
            Boundary.east = p.x;
            Boundary.north = p.y;
            return Ret1 && Ret2;
        }
        // Types not handled above are left unchanged and report false.
        return false;
    }

    boolean WorldMapToMap(Object Obj) {
        if (Radius <= 0) {
            return false;
        }
        if (Obj instanceof GeoPoint) {
            GeoPoint p = (GeoPoint) Obj;
            Geo3DPoint RetPoint = new Geo3DPoint();
            if (WorldMapToMap(new Geo3DPoint(p.x, p.y, p.z), RetPoint)) {
                p.x = RetPoint.x;
                p.y = RetPoint.y;
                p.z = RetPoint.z;
                return true;
            }
        } else if (Obj instanceof Geo3DPoint) {
            Geo3DPoint p = (Geo3DPoint) Obj;
            if (WorldMapToMap(p, p)) {
                return true;
            }
        } else if (Obj instanceof GeoLine) {
            GeoLine Line = (GeoLine) Obj;
            return WorldMapToMap(Line.From) && WorldMapToMap(Line.To);
        } else if (Obj instanceof GeoPolyline) {
            GeoPolyline Polyline = (GeoPolyline) Obj;
            if (Polyline.size() > 0) {
                boolean Ret = true;
                for (int i = 0; i < Polyline.size(); i++) {
                    if (!WorldMapToMap(Polyline.get(i))) {
                        Ret = false;
                    }
                }
                return Ret;
            }
        } else if (Obj instanceof GeoPolygon) {
            GeoPolygon Polygon = (GeoPolygon) Obj;
            if (Polygon.size() > 0) {
                boolean Ret = true;
                for (int i = 0; i < Polygon.size(); i++) {
                    if (!WorldMapToMap(Polygon.get(i))) {
                        Ret = false;
                    }
                }
                return Ret;
            }
        } else if (Obj instanceof GeoPolygonSet) {
            GeoPolygonSet PolygonSet = (GeoPolygonSet) Obj;
            boolean Ret = true;
            if (PolygonSet.Bounds.size() > 0) {
                for (int i = 0; i < PolygonSet.Bounds.size(); i++) {
                    if (!WorldMapToMap(PolygonSet.Bounds.get(i))) {
                        Ret = false;
                    }
                }
            }
            if (PolygonSet.Holes.size() > 0) {
                for (int i = 0; i < PolygonSet.Holes.size(); i++) {
                    if (!WorldMapToMap(PolygonSet.Holes.get(i))) {
                        Ret = false;
                    }
                }
            }
            return Ret;
        } else if (Obj instanceof GeoBoundary) {
            GeoBoundary Boundary = (GeoBoundary) Obj;
            GeoPoint p = new GeoPoint(Boundary.west, Boundary.south);
            boolean Ret1 = WorldMapToMap(p);
            Boundary.west = p.x;
            Boundary.south = p.y;
            p = new GeoPoint(Boundary.east, Boundary.north);
            boolean Ret2 = WorldMapToMap(p);
            Boundary.east = p.x;
            Boundary.north = p.y;
            return Ret1 && Ret2;
        }
        return false;
    }

    boolean WorldMapToWorldXYZ(Object Obj) {
        if (Radius <= 0) {
            return false;
        }
        if (Obj instanceof GeoPoint) {
            GeoPoint p = (GeoPoint) Obj;
            Geo3DPoint RetPoint = new Geo3DPoint();
            if (WorldMapToWorldXYZ(new Geo3DPoint(p.x, p.y, p.z), RetPoint)) {
                p.x = RetPoint.x;
                p.y = RetPoint.y;
                p.z = RetPoint.z;
                return true;
            }
        } else if (Obj instanceof Geo3DPoint) {
            Geo3DPoint p = (Geo3DPoint) Obj;
            if (WorldMapToWorldXYZ(p, p)) {
                return true;
            }
        } else if (Obj instanceof GeoLine) {
            GeoLine Line = (GeoLine) Obj;
            return WorldMapToWorldXYZ(Line.From) && WorldMapToWorldXYZ(Line.To);
        } else if (Obj instanceof GeoPolyline) {
            GeoPolyline Polyline = (GeoPolyline) Obj;
            if (Polyline.size() > 0) {
                boolean Ret = true;
                for (int i = 0; i < Polyline.size(); i++) {
                    if (!WorldMapToWorldXYZ(Polyline.get(i))) {
                        Ret = false;
                    }
                }
                return Ret;
            }
        } else if (Obj instanceof GeoPolygon) {
            GeoPolygon Polygon = (GeoPolygon) Obj;
            if (Polygon.size() > 0) {
                boolean Ret = true;
                for (int i = 0; i < Polygon.size(); i++) {
                    if (!WorldMapToWorldXYZ(Polygon.get(i))) {
                        Ret = false;
                    }
                }
                return Ret;
            }
        } else if (Obj instanceof GeoPolygonSet) {
            GeoPolygonSet PolygonSet = (GeoPolygonSet) Obj;
            boolean Ret = true;
            if (PolygonSet.Bounds.size() > 0) {
                for (int i = 0; i < PolygonSet.Bounds.size(); i++) {
                    if (!WorldMapToWorldXYZ(PolygonSet.Bounds.get(i))) {
                        Ret = false;
                    }
                }
            }
            if (PolygonSet.Holes.size() > 0) {
                for (int i = 0; i < PolygonSet.Holes.size(); i++) {
                    Object o = PolygonSet.Holes.get(i);
                    boolean z = WorldMapToWorldXYZ(o);
                    if (!z) {
                        Ret = false;
                    }
                }
            }
            return Ret;
        }
        return false;
    }

    boolean WorldXYZToWorldMap(Object Obj) {
        if (Radius <= 0) {
            return false;
        }
        if (Obj instanceof GeoPoint) {
            GeoPoint p = (GeoPoint) Obj;
            Geo3DPoint RetPoint = new Geo3DPoint();
            if (WorldXYZToWorldMap(new Geo3DPoint(p.x, p.y, p.z), RetPoint)) {
                p.x = RetPoint.x;
                p.y = RetPoint.y;
                p.z = RetPoint.z;
                return true;
            }
        } else if (Obj instanceof Geo3DPoint) {
            Geo3DPoint p = (Geo3DPoint) Obj;
            if (WorldXYZToWorldMap(p, p)) {
                return true;
            }
        } else if (Obj instanceof GeoLine) {
            GeoLine Line = (GeoLine) Obj;
            return WorldXYZToWorldMap(Line.From) && WorldXYZToWorldMap(Line.To);
        } else if (Obj instanceof GeoPolyline) {
            GeoPolyline Polyline = (GeoPolyline) Obj;
            if (Polyline.size() > 0) {
                boolean Ret = true;
                for (int i = 0; i < Polyline.size(); i++) {
                    if (!WorldXYZToWorldMap(Polyline.get(i))) {
                        Ret = false;
                    }
                }
                return Ret;
            }
        } else if (Obj instanceof GeoPolygon) {
            GeoPolygon Polygon = (GeoPolygon) Obj;
            if (Polygon.size() > 0) {
                boolean Ret = true;
                for (int i = 0; i < Polygon.size(); i++) {
                    if (!WorldXYZToWorldMap(Polygon.get(i))) {
                        Ret = false;
                    }
                }
                return Ret;
            }
        } else if (Obj instanceof GeoPolygonSet) {
            GeoPolygonSet PolygonSet = (GeoPolygonSet) Obj;
            boolean Ret = true;
            if (PolygonSet.Bounds.size() > 0) {
                for (int i = 0; i < PolygonSet.Bounds.size(); i++) {
                    if (!WorldXYZToWorldMap(PolygonSet.Bounds.get(i))) {
                        Ret = false;
                    }
                }
            }
            if (PolygonSet.Holes.size() > 0) {
                for (int i = 0; i < PolygonSet.Holes.size(); i++) {
                    Object o = PolygonSet.Holes.get(i);
                    boolean z = WorldXYZToWorldMap(o);
                    if (!z) {
                        Ret = false;
                    }
                }
            }
            return Ret;
        }
        return false;
    }

    double GetMaxHeight() {
        return MaxHeight;
    }

    /**
     * Height is the ground value cached by the last SetCameraInfo, so after Offset this can
     * describe ground that lies under an earlier position.
     */
    double GetDistanceFromSurface() {
        return Math.abs(Pos.z - Height);
    }

    /**
     * This returns FlyHeight, not the HeightAboveGround field.
     */
    double GetHeightAboveGround() {
        return FlyHeight;
    }

    /**
     * List order is fixed: index 0 carries the local up vector (0,0,1) and index 1 carries north
     * (0,1,0). Both are evaluated at the plane position with z = 0.
     */
    void GetCoordinateDirection(GeoPoint PlanePos, Geo3DPoint UpVector, Geo3DPoint NorthVector) {
        ArrayList<Geo3DPoint> Vs = new ArrayList<>();
        Vs.add(new Geo3DPoint(0, 0, 1));
        Vs.add(new Geo3DPoint(0, 1, 0));
        WorldMapToWorldXYZ(new Geo3DPoint(PlanePos.x, PlanePos.y, 0), Vs);
        UpVector.CopyFrom(Vs.get(0));
        NorthVector.CopyFrom(Vs.get(1));
    }

    void GetNowCoordinateDirection(Geo3DPoint UpVector, Geo3DPoint NorthVector) {
        GetCoordinateDirection(new GeoPoint(Pos.x, Pos.y), UpVector, NorthVector);
    }

    /**
     * Dirty regions are merged into one union, and a null boundary only re-runs the check. While
     * the camera moves, regions keep accumulating and neither a redraw nor the tick stamp happens.
     */
    void surface_ViewportUpdated(GeoBoundary Boundary) {
        if (Boundary != null) {
            if (SurfaceUpdateViewport.IsEmpty()) {
                SurfaceUpdateViewport.CopyFrom(Boundary);
            } else {
                SurfaceUpdateViewport.Union(Boundary);
            }
        }
        if (!IsMoving()) {
            if (!SurfaceUpdateViewport.IsEmpty()) {
                UpdateScreen();
            }
            LastCheckSurfaceViewportUpdatedTickCount = dorlavex.common.Utility.GetTickCount();
        }
    }

    /**
     * Every surface layer receives the update, in list order.
     */
    void NodeUpdated(CTerrainNodeUpdateInfo TerrainNodeUpdateInfo) {
        if (SurfaceLayers.size() > 0) {
            for (int i = 0; i < SurfaceLayers.size(); i++) {
                SurfaceLayers.get(i).NodeUpdated(TerrainNodeUpdateInfo);
            }
        }
    }

    CTerrainInfo GetTerrainInfo() {
        CTerrainInfo TerrainInfo = new CTerrainInfo();
        TerrainInfo.EPSG = TerrainLayer.Epsg;
        TerrainInfo.Radius = TerrainLayer.Radius;
        TerrainInfo.MinLevel = TerrainLayer.MinLevel;
        TerrainInfo.MaxLevel = TerrainLayer.MaxLevel;
        TerrainInfo.MinResolution = TerrainLayer.MinResolution;
        TerrainInfo.MaxResolution = TerrainLayer.MaxResolution;
        TerrainInfo.Boundary = new GeoBoundary(TerrainLayer.Boundary);
        return TerrainInfo;
    }

    /**
     * A radius of zero or below selects planar mode for every conversion in this class.
     */
    boolean IsSpherical() {
        return (Radius > 0);
    }

    /**
     * Order matters: the ground height is sampled at the converted position, the MaxHeight cap is
     * applied, and then the ground floor is applied. If Height + MinHeightAboveGround is above
     * MaxHeight, the floor wins.
     */
    void SetCameraInfo(Geo3DPoint Pos, Geo3DPoint V, Geo3DPoint Up, boolean ConvertToWorldMap) {
        Geo3DPoint point = new Geo3DPoint(Pos);
        if (ConvertToWorldMap) {
            MapToWorldMap(point, point);
        }
        Height = GetHeight(new GeoPoint(point.x, point.y), false);
        if (point.z > MaxHeight) {
            point.z = MaxHeight;
        }
        if (AutoCorrectZ) {
            if (point.z < Height + MinHeightAboveGround) {
                // The extra 0.01 leaves the camera strictly above the floor. Example: Height 100,
                // MinHeightAboveGround 2 and a requested z of 50 give z = 102.01.
                point.z = Height + MinHeightAboveGround + 0.01;
            }
        }
        boolean NeedUpdateScreen = false;
        // PosCriticalSection must be set before this runs. The lock covers the change test and
        // every copy, so the world-map and world-XYZ camera sets are always updated together.
        PosCriticalSection.Lock();
        if (this.Pos.IsNotEqual(point) || this.V.IsNotEqual(V) || this.Up.IsNotEqual(Up)) {
            this.Pos.CopyFrom(point);
            this.V.CopyFrom(V);
            this.Up.CopyFrom(Up);
            _Pos.CopyFrom(this.Pos);
            _V.CopyFrom(this.V);
            _Up.CopyFrom(this.Up);
            if (IsSpherical()) {
                WorldMapToWorldXYZ(_Pos, _V, _Up);
            }
            HeightAboveGround = Math.abs(this.Pos.z - Height);
            if (IsSpherical()) {
                // In spherical mode, FlyHeight is the distance from the globe centre minus the
                // layer radius. Otherwise it is the world-XYZ z.
                FlyHeight = _Pos.GetLength() - TerrainLayer.Radius;
            } else {
                FlyHeight = _Pos.z;
            }
            // MaxHeight only ever grows here, and it was already used for the cap above, so the
            // new value limits only later calls. Example: MaxHeight 1000, Height 500 and
            // MaxBoundaryLength 800 raise it to 1300.
            if (MaxHeight < Height + MaxBoundaryLength) {
                MaxHeight = Height + MaxBoundaryLength;
            }
            NeedUpdateScreen = true;
        }
        PosCriticalSection.Unlock();
        // The redraw and the view notification run outside the lock, and only when something
        // changed. The view receives the corrected world-map position, not the Pos argument.
        if (NeedUpdateScreen) {
            UpdateScreen();
            TerrainView.CameraPosChanged(point, V, Up);
        }
    }

    /**
     * This reads the camera fields without taking PosCriticalSection.
     */
    void GetCameraInfo(Geo3DPoint Pos, Geo3DPoint V, Geo3DPoint Up, boolean ConvertToMap) {
        Pos.CopyFrom(this.Pos);
        V.CopyFrom(this.V);
        Up.CopyFrom(this.Up);
        if (ConvertToMap) {
            WorldMapToMap(Pos, Pos);
        }
    }

    /**
     * This shifts the camera with no MaxHeight or ground correction, no lock, no fresh Height and
     * no view notification. It does keep the world-XYZ copies in step.
     */
    void Offset(Geo3DPoint p) {
        Pos.PlusSelf(p);
        _Pos.CopyFrom(Pos);
        _V.CopyFrom(V);
        _Up.CopyFrom(Up);
        if (IsSpherical()) {
            WorldMapToWorldXYZ(_Pos, _V, _Up);
        }
        UpdateScreen();
    }

    /**
     * This only raises the flag, and the render side polls it through IsNeedUpdateScreen. That
     * flag is guarded by this object's monitor, not by PosCriticalSection.
     */
    void UpdateScreen() {
        WhetherNeedUpdateScreen(true);
    }

    synchronized boolean IsNeedUpdateScreen() {
        return NeedUpdate;
    }

    synchronized void WhetherNeedUpdateScreen(boolean needUpdate) {
        this.NeedUpdate = needUpdate;
    }

    void UpdateSurface() {
        UpdateScreen();
    }

    double GetHeight(GeoPoint p, boolean ConvertToWorldMap) {
        return TerrainLayer.GetHeight(p, ConvertToWorldMap);
    }

    /**
     * Only x and y are used, and z is ignored.
     */
    double GetHeight(Geo3DPoint p, boolean ConverToWorldMap) {
        return TerrainLayer.GetHeight(new GeoPoint(p.x, p.y), ConverToWorldMap);
    }

    boolean AddAcute3DLayer(String ip, int port, String layerName, OpenCompletedCallback callback, VarStruct extraSetting) {
        boolean hasAddedAcute3DLayer = false;
        CLayer Layer = new CAcute3DLayer(this);
        // Completion data is attached and extra settings applied before Load, so they are already
        // in place if loading finishes inside Load.
        Layer.LoadCompleteImpl = new LoadCompletedObj(callback, true);
        processExtraSetting(Layer, extraSetting);
        // True means loading started. On an immediate failure the callback, if there is one, is
        // told false right away, and the method returns false.
        if (Layer.Load(ip, port, layerName, this)) {
            hasAddedAcute3DLayer = true;
        } else {
            if (callback != null) {
                callback.OpenCompleted(Layer, false);
            }
        }
        return hasAddedAcute3DLayer;
    }

    boolean AddCityMesh2Layer(String ip, int port, String layerName, OpenCompletedCallback callback, VarStruct extraSetting) {
        boolean hasAddedCityMesh2Layer = false;
        CLayer Layer = new CCityMesh2Layer(this);
        Layer.LoadCompleteImpl = new LoadCompletedObj(callback, true);
        processExtraSetting(Layer, extraSetting);
        if (Layer.Load(ip, port, layerName, this)) {
            hasAddedCityMesh2Layer = true;
        } else {
            if (callback != null) {
                callback.OpenCompleted(Layer, false);
            }
        }
        return hasAddedCityMesh2Layer;
    }
}
