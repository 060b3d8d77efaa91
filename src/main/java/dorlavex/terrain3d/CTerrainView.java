/*
 * Android OpenGL view that owns a terrain engine and turns touch input into camera motion and
 * interactive geometry capture. Each camera behaviour is a move function object: the view stops
 * the current one, builds a replacement, registers it with the engine and plays it, and the touch
 * handlers dispatch by the installed function's class. Input and measurement sessions live in
 * state fields (ControlType, MeasureType, MouseActionType) that the Input methods set and that
 * CompleteInput or AbortInput resolve by calling the stored listener and resetting. Points move
 * between map, world map, world XYZ and window coordinates through the engine's converters. Work
 * for the GL thread is posted with queueEvent or a thread message.
 */
package dorlavex.terrain3d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.Calendar;

import dorlavex.common.CAutoResetEvent;
import dorlavex.common.EPSGEngine;
import dorlavex.debug.DEBUG_TOOL_Console;
import dorlavex.debug.DEBUG_TOOL_Graphics;
import dorlavex.geometry.GeoBoundary;
import dorlavex.geometry.GeoPoint;
import dorlavex.geometry.GeoPolygon;
import dorlavex.geometry.GeoPolygonSet;
import dorlavex.geometry.GeoPolyline;
import dorlavex.geometry.Size;
import dorlavex.geometry3d.Geo3DFrustum;
import dorlavex.geometry3d.Geo3DPoint;
import dorlavex.geometry3d.Geo3DRay;
import dorlavex.gles.DEVICE;
import dorlavex.gles.GLCOLOR;
import dorlavex.gles.GLViewer;
import dorlavex.gles.Matrix4;
import dorlavex.serialize.VarStruct;

/**
 * Acts as its own CInputListen for measurement results and as the listener of the move functions
 * it plays, forwarding their end to TerrainViewListen. Most methods delegate straight to
 * TerrainEngine, which each constructor creates around this view.
 */
class CTerrainView extends GLViewer implements CInputListen, CMoveFun.CMoveFunListen {
    /**
     * Kind of geometry the open input session collects; CONTROL_NONE means no session is open, and
     * CompleteInput and AbortInput return the field to it.
     */
    static enum CONTROL_TYPE {
        CONTROL_NONE, //
        INPUT_SCREEN_POINT, //
        INPUT_POINT,
        INPUT_3D_POINT,
        INPUT_POLYLINE,
        INPUT_3D_POLYLINE,
        INPUT_POLYGON,
        INPUT_SOLID_POLYGON,
        INPUT_CIRCLE,
        INPUT_3DBALL,
        INPUT_RECTANGLE,
        INPUT_POINT_AND_HEIGHT;
    }

    static enum MOVEFUN_TYPE {
        NONE, //
        MOUSE, //
        PANEL;
    }

    static float NeedDpi = 150.0f;
    static DEBUG_TOOL_Console DebugConsole = null;
    static DEBUG_TOOL_Graphics DebugGraphics = null;

    /**
     * Largest finger drift, in pixels, that still lets a press and release count as a click;
     * computed in Initialize from the display density and zero until then.
     */
    int ClickToleranceInPixel;
    /**
     * The context constructor overwrites this with densityDpi; the attribute constructor leaves it
     * at 200.
     */
    float Dpi = 200;
    CMoveFun MoveFun = null;
    CTerrainViewListen TerrainViewListen = null;
    boolean IsAutoUpdate = true;
    CONTROL_TYPE ControlType = CONTROL_TYPE.CONTROL_NONE;
    /**
     * Vertices gathered by polyline, polygon and similar sessions; cleared when such a session
     * starts and when it completes or aborts.
     */
    ArrayList<GeoPoint> InputPoints = new ArrayList<GeoPoint>();
    GeoPoint InputPoint = null;
    boolean InputConvertToMap = true;
    GLCOLOR InputColor = new GLCOLOR();
    /**
     * Listener and caller token of the open session; the token is handed back unchanged with Ok or
     * Abort.
     */
    CInputListen pInputListen = null;
    Object pInputObj = null;
    ArrayList<CCustomEntity> TempEntities = new ArrayList<>();
    GLCOLOR ActionColor = null;
    /**
     * Size of TempEntities recorded by SaveTempEntityStatus; RestoreTempEntityStatus drops every
     * entity added after that point.
     */
    int TempEntityCount = 0;
    /**
     * Last known position of pointer 0 and pointer 1; the touch handlers ignore pointers with a
     * higher index.
     */
    Point[] MousePoint = new Point[]{new Point(), new Point()};
    Point MouseDown = new Point();
    /**
     * Millisecond time of the latest press of either pointer; OnMouseUp compares the elapsed time
     * with MAX_DURATION_CLICK, also in milliseconds.
     */
    long StartClickTime = 0;
    final long MAX_DURATION_CLICK = 200;

    static enum MEASURE_TYPE {
        MEASURE_NONE, //
        MEASURE_2D_DISTANCE, //
        MEASURE_3D_DISTANCE, //
        MEASURE_VERTICAL_HEIGHT, //
        MEASURE_AREA;
    }

    /**
     * While not MEASURE_NONE, AbortInput restores the temp entity snapshot instead of notifying
     * the input listener.
     */
    MEASURE_TYPE MeasureType = MEASURE_TYPE.MEASURE_NONE;
    float MeasureScale = 1.0f;
    int MeasureDecimalPoint = 1;
    String MeasureUnitName = "(m)";
    String MeasureAreaUnitName = "(m" + "\u00b2" + ")";
    MEASURE_TYPE pMeasureListen = null;
    MEASURE_TYPE pMeasureObj = null;

    static enum MOUSE_ACTION {
        DEFAULT,
        SEL_CLICK,
        SEL_RECT;
    }

    /**
     * In a non-default action pInputListen belongs to that action, and AbortInput sends it no
     * Abort.
     */
    MOUSE_ACTION MouseActionType = MOUSE_ACTION.DEFAULT;

    boolean UseDebugTool = false;

    CTerrainEngine TerrainEngine;

    /**
     * Builds the engine around this view and starts a panning move function played with a null
     * listener, so touch panning works before Open is called.
     */
    CTerrainView(Context context) {
        super(context);

        {
            final DisplayMetrics dm = context.getResources().getDisplayMetrics();
            Dpi = dm.densityDpi;
        }
        TerrainEngine = new CTerrainEngine(this);
        MoveFun = new CMoveFun_Panel(this.TerrainEngine, "");
        MoveFun.Play(null);
        TerrainEngine.SetMoveFun(MoveFun);
    }

    CTerrainView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TerrainEngine = new CTerrainEngine(this);
        MoveFun = new CMoveFun_Panel(this.TerrainEngine, "");
        MoveFun.Play(null);
        TerrainEngine.SetMoveFun(MoveFun);
    }

    void BeforeDraw(DEVICE Device, Matrix4 WorldMatrix, Geo3DFrustum Frustum, Rect ScreenRect) {

    }

    void AfterDraw(DEVICE Device, Matrix4 WorldMatrix, Geo3DFrustum Frustum, Rect ScreenRect) {

    }

    /**
     * Stores the listener for camera and move-function notices before the engine opens the layer;
     * the result and the completion callback both come from the engine.
     */
    boolean Open(String IP, int Port, String LayerName, CTerrainViewListen pListen, OpenCompletedCallback Callback) {
        this.TerrainViewListen = pListen;
        return TerrainEngine.Open(IP, Port, LayerName, Callback);
    }

    boolean Open(String IP, int Port, String LayerName, CTerrainViewListen pListen, OpenCompletedCallback Callback, VarStruct LayerSetting) {
        this.TerrainViewListen = pListen;
        return TerrainEngine.Open(IP, Port, LayerName, Callback, LayerSetting);
    }

    /**
     * Temporary entities are cleared before the engine is closed.
     */
    void Close() {
        this.ClearTempEntity();
        this.TerrainEngine.Close();
    }

    boolean IsOpen() {
        return this.TerrainEngine.IsOpen();
    }

    void EnableAutoCorrectZ(boolean Enable) {
        this.TerrainEngine.AutoCorrectZ = Enable;
    }

    boolean IsAutoCorrectZ() {
        return this.TerrainEngine.AutoCorrectZ;
    }

    double GetMinHeightAboveGround() {
        return this.TerrainEngine.MinHeightAboveGround;
    }

    void SetMinHeightAboveGround(double MinHeightAboveGround) {
        this.TerrainEngine.MinHeightAboveGround = MinHeightAboveGround;
    }

    /**
     * A new function is built only when the installed one is of a different class, so repeated
     * calls keep the running instance and its state; NONE changes nothing. The replacement is
     * played with a null listener, unlike the flights Goto plays with this view.
     */
    void SetMoveFunType(MOVEFUN_TYPE MoveFunType) {
        switch (MoveFunType) {
            case MOUSE:
                if (!(this.MoveFun instanceof CMoveFun_Mouse)) {
                    this.MoveFun = new CMoveFun_Mouse("", 0.7, 0L);
                    this.MoveFun.Play(null);
                    this.TerrainEngine.SetMoveFun(MoveFun);
                }
                break;
            case PANEL:
                if (!(this.MoveFun instanceof CMoveFun_Panel)) {
                    this.MoveFun = new CMoveFun_Panel(this.TerrainEngine, "");
                    this.MoveFun.Play(null);
                    this.TerrainEngine.SetMoveFun(MoveFun);
                }
                break;
        }
    }

    /**
     * NONE is reported for every other class of move function.
     */
    MOVEFUN_TYPE GetMoveFunType() {
        if (this.MoveFun instanceof CMoveFun_Mouse)
            return MOVEFUN_TYPE.MOUSE;
        else if (this.MoveFun instanceof CMoveFun_Panel)
            return MOVEFUN_TYPE.PANEL;
        else
            return MOVEFUN_TYPE.NONE;
    }

    /**
     * Runs on each first-finger press: a mouse or panel function is kept as is, while any other
     * kind is stopped and replaced by a fresh panel played with a null listener, so the touch can
     * pan from there.
     */
    void ResetMoveFun() {
        if (this.MoveFun instanceof CMoveFun_Mouse || this.MoveFun instanceof CMoveFun_Panel)
            return;
        this.MoveFun.Stop();
        this.MoveFun = new CMoveFun_Panel(this.TerrainEngine, "");
        this.MoveFun.Play(null);
        this.TerrainEngine.SetMoveFun(MoveFun);
    }

    double GetFps() {
        return this.TerrainEngine.FPS;
    }

    /**
     * A position with x and y both zero counts as no target and is ignored. The flight is played
     * with this view as listener, whose MoveFun_Stop forwards to TerrainViewListen.
     */
    void Goto(Geo3DPoint Pos, Geo3DPoint V, Geo3DPoint Up) {
        if (Pos.x == 0 && Pos.y == 0) // Invalid Point
            return;

        if (this.MoveFun != null)
            this.MoveFun.Stop();
        this.MoveFun = new CMoveFun_Position(this.TerrainEngine, "", Pos, V, Up, 45.0, 2.0, 0.3);
        this.TerrainEngine.SetMoveFun(this.MoveFun);
        this.MoveFun.Play(this);
    }

    void Goto(GeoPoint p, double Distance, boolean KeepPosture) {
        this.Goto(p, Distance, KeepPosture, 0);
    }

    /**
     * An epsg of 0 means p is already in the layer's coordinate system.
     */
    void Goto(GeoPoint p, double Distance, boolean KeepPosture, int epsg) {
        this.Goto(p, Distance, KeepPosture, false, epsg);
    }

    /**
     * Works on a copy of p, reprojected from epsg to the layer's EPSG when epsg is non-zero and
     * differs. A Distance of zero or less becomes eight times the minimum height above ground, so
     * 50 gives 400. With KeepPosture the camera keeps its current view direction and is placed
     * Distance back along it from the target; otherwise the target, still in map coordinates, goes
     * to CMoveFun_Static with that distance.
     */
    void Goto(GeoPoint p, double Distance, boolean KeepPosture, boolean useZValue, int epsg) {
        if (p.x == 0 && p.y == 0)
            return;
        if (this.MoveFun != null)
            this.MoveFun.Stop();
        GeoPoint _p = new GeoPoint(p);
        if (epsg != 0 && epsg != this.TerrainEngine.TerrainLayer.Epsg) {
            EPSGEngine.getInstance().Transfer(epsg, this.TerrainEngine.TerrainLayer.Epsg, _p);
        }
        if (Distance <= 0) {
            Distance = this.GetMinHeightAboveGround() * 8;
        }
        if (KeepPosture) {
            // The target is brought to world map coordinates so it can be combined with the camera
            // vectors, which are read without conversion to map.
            this.TerrainEngine.MapToWorldMap(_p);
            Geo3DPoint Pos = new Geo3DPoint();
            Geo3DPoint V = new Geo3DPoint();
            Geo3DPoint Up = new Geo3DPoint();
            this.TerrainEngine.GetCameraInfo(Pos, V, Up, false);
            Pos.x = _p.x;
            Pos.y = _p.y;
            // useZValue keeps the caller's z; otherwise the terrain height under the target
            // becomes the aim point.
            if (useZValue) {
                Pos.z = _p.z;
            } else {
                Pos.z = this.TerrainEngine.GetHeight(_p, false);
            }

            // A view looking upward would put the camera below the target once it is stepped back
            // along V. A view within 0.001 of straight up is replaced by a level view toward +y;
            // any other upward view is flattened to horizontal and renormalised. Both use +z as
            // up.
            if (V.z > 0) {
                if (V.Distance(new Geo3DPoint(0, 0, 1)) < 0.001) {
                    V = new Geo3DPoint(0, 1, 0);
                    Up = new Geo3DPoint(0, 0, 1);
                } else {
                    V.z = 0;
                    V.Normalize();
                    Up = new Geo3DPoint(0, 0, 1);
                }
            }
            // Camera = target minus Distance times the unit view vector: target (0,0,100), V
            // (0,1,0) and Distance 400 give (0,-400,100). The result is then converted back to map
            // coordinates in place before the flight is built.
            Pos.SubSelf(V.Mul(Distance));
            this.TerrainEngine.WorldMapToMap(Pos, Pos);

            this.MoveFun = new CMoveFun_Position(this.TerrainEngine, "", Pos, V, Up, 45.0, 2.0, 0.3);
        } else {
            // pos keeps map coordinates for CMoveFun_Static; only _p is converted, and only so the
            // height can be sampled.
            GeoPoint pos = new GeoPoint(_p);
            this.TerrainEngine.MapToWorldMap(_p);
            if (useZValue == false)
                pos.z = this.TerrainEngine.GetHeight(_p, false);
            this.MoveFun = new CMoveFun_Static(this.TerrainEngine, "", pos, Distance);
        }
        this.TerrainEngine.SetMoveFun(this.MoveFun);
        this.MoveFun.Play(this);
    }

    /**
     * Places the camera as Goto's KeepPosture path does, but with no reprojection or useZValue.
     * The caller's speeds replace the fixed 2.0 and 0.3, and GoStraight is set on the flight. Here
     * p itself, not a copy, is passed to MapToWorldMap and to the static function.
     */
    void GotoStright(GeoPoint p, double Distance, double MaxSpeed, double MinSpeed, boolean KeepPosture) {
        if (p.x == 0 && p.y == 0)
            return;
        if (this.MoveFun != null)
            this.MoveFun.Stop();
        if (Distance <= 0) {
            Distance = this.GetMinHeightAboveGround() * 8;
        }
        if (KeepPosture) {
            this.TerrainEngine.MapToWorldMap(p);
            Geo3DPoint Pos = new Geo3DPoint();
            Geo3DPoint V = new Geo3DPoint();
            Geo3DPoint Up = new Geo3DPoint();
            this.TerrainEngine.GetCameraInfo(Pos, V, Up, false);
            Pos.x = p.x;
            Pos.y = p.y;
            Pos.z = this.TerrainEngine.GetHeight(p, false);

            if (V.z > 0) {
                if (V.Distance(new Geo3DPoint(0, 0, 1)) < 0.001) {
                    V = new Geo3DPoint(0, 1, 0);
                    Up = new Geo3DPoint(0, 0, 1);
                } else {
                    V.z = 0;
                    V.Normalize();
                    Up = new Geo3DPoint(0, 0, 1);
                }
            }
            Pos.SubSelf(V.Mul(Distance));
            this.TerrainEngine.WorldMapToMap(Pos, Pos);

            ((CMoveFun_Position) (MoveFun = new CMoveFun_Position(this.TerrainEngine, "", Pos, V, Up, 45.0, MaxSpeed, MinSpeed))).GoStraight = true;
        } else {
            this.MoveFun = new CMoveFun_Static(this.TerrainEngine, "", p, Distance);
        }

        this.TerrainEngine.SetMoveFun(this.MoveFun);
        this.MoveFun.Play(this);
    }

    /**
     * Orbits the camera about the vertical through Center (map coordinates), as a Goto flight does
     * with the view as its listener.
     */
    void RotateBy(Geo3DPoint Center, double RotSpeed, double MaxRotArg, boolean LookAtCenter) {
        if (this.MoveFun != null)
            this.MoveFun.Stop();
        this.MoveFun = new CMoveFun_Rotate(this.TerrainEngine, "", Center, RotSpeed, MaxRotArg, LookAtCenter);
        this.TerrainEngine.SetMoveFun(this.MoveFun);
        this.MoveFun.Play(this);
    }

    /**
     * When open, the engine's boundary is converted from world map to map coordinates; when closed
     * an empty boundary is returned.
     */
    GeoBoundary GetBoundary() {
        if (IsOpen()) {
            GeoBoundary Boundary = this.TerrainEngine.GetBoundary();
            this.TerrainEngine.WorldMapToMap(Boundary);
            return Boundary;
        } else {
            return new GeoBoundary();
        }
    }

    /**
     * Called for any move function played with this view as listener; which function stopped is
     * not passed on.
     */
    @Override
    public void MoveFun_Stop(CMoveFun MoveFun) {
        if (this.TerrainViewListen != null) {
            this.TerrainViewListen.TerrainView_MoveFun_Stop();
        }
    }

    @Override
    public void MoveFun_Position(CMoveFun MoveFun, Geo3DPoint Pos, Geo3DPoint V, Geo3DPoint Up) {
    }

    /**
     * Only the position is converted to map coordinates; V and Up are directions and are handed on
     * as new points built from them.
     */
    void CameraPosChanged(Geo3DPoint Pos, Geo3DPoint V, Geo3DPoint Up) {
        if (this.TerrainViewListen != null) {
            Geo3DPoint _Pos = new Geo3DPoint();
            this.TerrainEngine.WorldMapToMap(Pos, _Pos);
            this.TerrainViewListen.TerrainView_CameraPosChanged(_Pos, new Geo3DPoint(V), new Geo3DPoint(Up));
        }
    }

    void UpdateScreen() {
        this.TerrainEngine.UpdateScreen();
    }

    /**
     * Redraws only while IsAutoUpdate is set, letting callers batch changes and redraw once with
     * UpdateScreen.
     */
    void UpdateScreenByFlag() {
        if (IsAutoUpdate) {
            this.TerrainEngine.UpdateScreen();
        }
    }

    boolean WindowToTerrain(Geo3DPoint p) {
        return this.TerrainEngine.WindowToTerrain(p, true);
    }

    boolean WindowToWorld(Geo3DPoint p) {
        return this.TerrainEngine.WindowToWorld(p, true);
    }

    /**
     * The point goes from map through world map to world XYZ before projection, each conversion
     * given p as both input and output.
     */
    boolean WorldToWindow(Geo3DPoint p) {
        this.TerrainEngine.MapToWorldMap(p, p);
        this.TerrainEngine.WorldMapToWorldXYZ(p, p);
        return TerrainEngine.WorldToWindow(p);
    }

    boolean MapToWorldMap(Object Obj) {
        return this.TerrainEngine.MapToWorldMap(Obj);
    }

    boolean WorldMapToMap(Object Obj) {
        return this.TerrainEngine.WorldMapToMap(Obj);
    }

    boolean WorldMapToWorldXYZ(Object Obj) {
        return this.TerrainEngine.WorldMapToWorldXYZ(Obj);
    }

    boolean WorldXYZToWorldMap(Object Obj) {
        return this.TerrainEngine.WorldXYZToWorldMap(Obj);
    }

    /**
     * A null listener leaves every field unchanged. Unlike the shape sessions, this one does not
     * clear InputPoints or InputPoint.
     */
    void InputScreenPoint(CInputListen TerrainViewListen, Object Obj) {
        if (TerrainViewListen == null)
            return;

        // Any rectangle selection still in progress is dropped before the new mode is set; the
        // other Input methods do the same.
        this.AbortMouseAction();
        this.ControlType = CONTROL_TYPE.INPUT_SCREEN_POINT;
        this.pInputListen = TerrainViewListen;
        this.pInputObj = Obj;
    }

    void InputSurfacePoint(boolean ConvertToMap, CInputListen TerrainViewListen, Object Obj) {
        if (TerrainViewListen == null)
            return;

        this.AbortMouseAction();
        this.ControlType = CONTROL_TYPE.INPUT_POINT;
        this.InputConvertToMap = ConvertToMap;
        this.pInputListen = TerrainViewListen;
        this.pInputObj = Obj;
    }

    void Input3DPoint(boolean ConvertToMap, CInputListen TerrainViewListen, Object Obj) {
        if (TerrainViewListen == null)
            return;

        this.AbortMouseAction();
        this.ControlType = CONTROL_TYPE.INPUT_3D_POINT;
        this.InputConvertToMap = ConvertToMap;
        this.pInputListen = TerrainViewListen;
        this.pInputObj = Obj;
    }

    /**
     * CompleteInput reports a polyline only once at least two vertices have been collected; with
     * fewer the listener gets Abort.
     */
    void InputSurfacePolyline(boolean ConvertToMap, GLCOLOR Color, CInputListen TerrainViewListen, Object Obj) {
        if (TerrainViewListen == null)
            return;

        this.AbortMouseAction();
        this.ControlType = CONTROL_TYPE.INPUT_POLYLINE;
        this.InputConvertToMap = ConvertToMap;
        this.InputPoints.clear();
        this.InputPoint = null;
        this.InputColor = Color;
        this.pInputListen = TerrainViewListen;
        this.pInputObj = Obj;
    }

    void Input3DPolyline(boolean ConvertToMap, GLCOLOR Color, CInputListen TerrainViewListen, Object Obj) {
        if (TerrainViewListen == null)
            return;

        this.AbortMouseAction();
        this.ControlType = CONTROL_TYPE.INPUT_3D_POLYLINE;
        this.InputConvertToMap = ConvertToMap;
        this.InputPoints.clear();
        this.InputPoint = null;
        this.InputColor = Color;
        this.pInputListen = TerrainViewListen;
        this.pInputObj = Obj;

    }

    /**
     * CompleteInput needs at least three vertices to report a polygon; with fewer the listener
     * gets Abort.
     */
    void InputSurfacePolygon(boolean ConvertToMap, GLCOLOR Color, CInputListen TerrainViewListen, Object Obj) {
        if (TerrainViewListen == null)
            return;

        this.AbortMouseAction();
        this.ControlType = CONTROL_TYPE.INPUT_POLYGON;
        this.InputConvertToMap = ConvertToMap;
        this.InputPoints.clear();
        this.InputPoint = null;
        this.InputColor = Color;
        this.pInputListen = TerrainViewListen;
        this.pInputObj = Obj;
    }

    void InputSolidPolygon(boolean ConvertToMap, GLCOLOR Color, CInputListen TerrainViewListen, Object Obj) {
    }

    void InputCircle(boolean ConvertToMap, GLCOLOR Color, CInputListen TerrainViewListen, Object Obj) {
        if (TerrainViewListen == null)
            return;

        this.AbortMouseAction();
        this.ControlType = CONTROL_TYPE.INPUT_CIRCLE;
        this.InputConvertToMap = ConvertToMap;
        this.InputPoints.clear();
        this.InputPoint = null;
        this.InputColor = Color;
        this.pInputListen = TerrainViewListen;
        this.pInputObj = Obj;
    }

    void Input3DBall(boolean ConvertToMap, GLCOLOR Color, CInputListen TerrainViewListen, Object Obj) {
        if (TerrainViewListen == null)
            return;

        this.AbortMouseAction();
        this.ControlType = CONTROL_TYPE.INPUT_3DBALL;
        this.InputConvertToMap = ConvertToMap;
        this.InputPoints.clear();
        this.InputPoint = null;
        this.InputColor = Color;
        this.pInputListen = TerrainViewListen;
        this.pInputObj = Obj;
    }

    /**
     * Has no ConvertToMap parameter and leaves InputConvertToMap as the previous session set it.
     */
    void InputRectangle(GLCOLOR Color, CInputListen TerrainViewListen, Object Obj) {
        if (TerrainViewListen == null)
            return;

        this.AbortMouseAction();
        this.ControlType = CONTROL_TYPE.INPUT_RECTANGLE;
        this.InputPoints.clear();
        this.InputPoint = null;
        this.InputColor = Color;
        this.pInputListen = TerrainViewListen;
        this.pInputObj = Obj;
    }

    void InputPointAndHeight(boolean ConvertToMap, GLCOLOR Color, CInputListen TerrainViewListen, Object Obj) {
        if (TerrainViewListen == null)
            return;

        this.AbortMouseAction();
        this.ControlType = CONTROL_TYPE.INPUT_POINT_AND_HEIGHT;
        this.InputConvertToMap = ConvertToMap;
        this.InputPoints.clear();
        this.InputPoint = null;
        this.InputColor = Color;
        this.pInputListen = TerrainViewListen;
        this.pInputObj = Obj;
    }

    /**
     * Casts a vertical line through the base point, using the up direction of the current
     * coordinate frame, and intersects it with the view ray through the screen point. This gives
     * the point above or below the base that lies under the cursor. Returns false when no view ray
     * exists or the two do not intersect, and then NearestPoint is not converted back to world
     * map.
     */
    boolean GetNearestPoint(GeoPoint _BasePoint, GeoPoint ScreenPoint, Geo3DPoint NearestPoint) {
        Geo3DPoint BasePoint = new Geo3DPoint(_BasePoint.x, _BasePoint.y, _BasePoint.z);
        boolean Ret = false;
        Geo3DRay ViewRay = new Geo3DRay();
        if (this.TerrainEngine.GetRayByWindowPoint(ScreenPoint, ViewRay)) {
            Geo3DPoint UpVector = new Geo3DPoint();
            Geo3DPoint NorthVector = new Geo3DPoint();
            this.TerrainEngine.GetNowCoordinateDirection(UpVector, NorthVector);

            // The base point must be in world XYZ, like the view ray, before the two are
            // intersected.
            this.TerrainEngine.WorldMapToWorldXYZ(BasePoint, BasePoint);
            Geo3DRay Ray = new Geo3DRay(BasePoint, UpVector);
            Ret = Ray.Intersect(ViewRay, NearestPoint, null);
            if (Ret)
                this.TerrainEngine.WorldXYZToWorldMap(NearestPoint, NearestPoint);
        }
        return Ret;
    }

    void SaveTempEntityStatus() {
        // Pair with RestoreTempEntityStatus to roll back entities a session adds; only the count
        // is stored, so entities removed meanwhile are not brought back.
        TempEntityCount = TempEntities.size();
    }

    void RestoreTempEntityStatus() {
        if (TempEntities.size() > TempEntityCount) {
            long RemoveCount = TempEntities.size() - TempEntityCount;
            for (int i = 0; i < RemoveCount; i++) {
                // Removing at the same index each time lets later entries slide down: with size 5
                // and count 3 the loop runs twice, both times at index 3.
                TempEntities.remove(TempEntityCount);
            }
        }
    }

    /**
     * Used when this view is its own input listener during a measurement: added temp entities are
     * rolled back and the measurement ends.
     */
    @Override
    public void TerrainView_Input_Abort(Object Obj) {
        this.RestoreTempEntityStatus();
        if (this.MeasureType != MEASURE_TYPE.MEASURE_NONE) {
            this.MeasureType = MEASURE_TYPE.MEASURE_NONE;
        }
    }

    /**
     * The switch has no measurement cases, so a result only ends the measurement; Geo is not used.
     */
    @Override
    public void TerrainView_Input_Ok(Object Geo, Object Obj) {
        switch (this.MeasureType) {
            default:
                break;
        }

        this.MeasureType = MEASURE_TYPE.MEASURE_NONE;
    }

    /**
     * Ends whatever session is open. A measurement rolls back its temp entities; otherwise an open
     * input session notifies its listener, unless a mouse action owns the listener. All session
     * state is then reset.
     */
    void AbortInput() {
        if (this.MeasureType != MEASURE_TYPE.MEASURE_NONE) {
            this.RestoreTempEntityStatus();
        } else if (this.ControlType != CONTROL_TYPE.CONTROL_NONE) {
            if (this.MouseActionType == MOUSE_ACTION.DEFAULT)
                this.pInputListen.TerrainView_Input_Abort(this.pInputObj);
        }

        this.InputPoints.clear();
        this.InputPoint = null;
        this.MeasureType = MEASURE_TYPE.MEASURE_NONE;
        this.ControlType = CONTROL_TYPE.CONTROL_NONE;
    }

    /**
     * Only the polyline and polygon modes finish here; every other mode, and no open session,
     * leaves all state as it is.
     */
    void CompleteInput() {
        switch (this.ControlType) {
            case INPUT_POLYLINE:
                // The mode is cleared before the listener runs, so the listener may open a new
                // session from its callback; afterwards only the vertex list and preview point are
                // cleared.
                this.ControlType = CONTROL_TYPE.CONTROL_NONE;
                if (this.InputPoints.size() >= 2) {
                    GeoPolyline Polyline = new GeoPolyline();
                    Polyline.Buffer.addAll(this.InputPoints);
                    // Without conversion the vertices are reported in the engine's world map
                    // coordinates.
                    if (this.InputConvertToMap)
                        this.TerrainEngine.WorldMapToMap(Polyline);
                    this.pInputListen.TerrainView_Input_Ok(Polyline, this.pInputObj);
                } else {
                    this.pInputListen.TerrainView_Input_Abort(this.pInputObj);
                }
                this.InputPoints.clear();
                this.InputPoint = null;
                break;
            case INPUT_3D_POLYLINE:
                this.ControlType = CONTROL_TYPE.CONTROL_NONE;
                if (this.InputPoints.size() >= 2) {
                    GeoPolyline Polyline = new GeoPolyline();
                    Polyline.Buffer.addAll(this.InputPoints);
                    if (this.InputConvertToMap)
                        this.TerrainEngine.WorldMapToMap(Polyline);
                    this.pInputListen.TerrainView_Input_Ok(Polyline, this.pInputObj);
                } else {
                    this.pInputListen.TerrainView_Input_Abort(this.pInputObj);
                }
                this.InputPoints.clear();
                this.InputPoint = null;
                break;
            case INPUT_POLYGON:
                this.ControlType = CONTROL_TYPE.CONTROL_NONE;
                if (this.InputPoints.size() >= 3) {
                    ArrayList<GeoPoint> Points = new ArrayList<>();
                    Points.addAll(this.InputPoints);
                    GeoPolygon Polygon = new GeoPolygon();
                    Polygon.SetGeoData(Points);
                    if (this.InputConvertToMap)
                        this.TerrainEngine.WorldMapToMap(Polygon);
                    this.pInputListen.TerrainView_Input_Ok(Polygon, this.pInputObj);
                } else {
                    this.pInputListen.TerrainView_Input_Abort(this.pInputObj);
                }
                this.InputPoints.clear();
                this.InputPoint = null;
                break;
            case INPUT_RECTANGLE:
                break;
            case INPUT_CIRCLE:
                break;
            case INPUT_POINT_AND_HEIGHT:
                break;
            case INPUT_POINT:
                break;
            case INPUT_SCREEN_POINT:
                break;
            case INPUT_3D_POINT:
                break;
            case INPUT_3DBALL:
                break;
            case INPUT_SOLID_POLYGON:
                break;
            default:
                break;

        }
    }

    void ClearTempEntity() {
    }

    void GetCameraInfo(Geo3DPoint Pos, Geo3DPoint V, Geo3DPoint Up, boolean ConvertToMap) {
        this.TerrainEngine.GetCameraInfo(Pos, V, Up, ConvertToMap);
    }

    void SetCameraInfo(Geo3DPoint Pos, Geo3DPoint V, Geo3DPoint Up, boolean ConvertToWorldMap) {
        this.TerrainEngine.SetCameraInfo(Pos, V, Up, ConvertToWorldMap);
    }

    /**
     * Any open input or measurement is aborted before the action changes. The listener is stored
     * only for a non-default action; DEFAULT keeps whatever listener was there.
     */
    void SetMouseActionType(MOUSE_ACTION type, CInputListen pInputListen) {
        this.AbortInput();
        this.MouseActionType = type;
        if (type != MOUSE_ACTION.DEFAULT)
            this.pInputListen = pInputListen;
    }

    /**
     * A rectangle session is aborted while MouseActionType is still non-default, so AbortInput
     * resets state without sending Abort; the action then returns to DEFAULT.
     */
    void AbortMouseAction() {
        if (this.MouseActionType != MOUSE_ACTION.DEFAULT) {
            if (this.ControlType == CONTROL_TYPE.INPUT_RECTANGLE) {
                this.AbortInput();
            }

            this.MouseActionType = MOUSE_ACTION.DEFAULT;
        }
    }

    double GetHeight(GeoPoint p, boolean ConvertToWorldMap) {
        return this.TerrainEngine.GetHeight(p, ConvertToWorldMap);
    }

    // OpenGL
    @Override
    protected void Initialize() {
        // Width of 2.5 mm in pixels at the display density, kept as an int; it needs the view's
        // resources, so it is computed here rather than in the constructor.
        this.ClickToleranceInPixel = (int) (this.GetDpi() * DEFINE.INCH_PER_MILLIMETER * 2.5); // 2.5mm
        this.TerrainEngine.SetDevice(this.Device);
        // The AR helper is initialised here because this method runs on the GL thread with the
        // device set.
        if (this.TerrainEngine.ARHelper != null)
            this.TerrainEngine.ARHelper.initOnGlThread();
    }

    @Override
    protected void InitFailure() {

    }

    @Override
    protected void OnSize(int cx, int cy) {
        super.OnSize(cx, cy);
        // The engine is checked as well because OnSize runs from the superclass.
        if (this.TerrainEngine != null && this.TerrainEngine.ARHelper != null)
            this.TerrainEngine.ARHelper.onSizeChangedOnGlThread(cx, cy);
    }

    /**
     * Only pointers 0 and 1 are handled. The first pointer resets the move function and begins a
     * drag or pan at the press. A second pointer stops whatever is running and starts a two-finger
     * panel seeded with both recorded positions. Returns whether a move function took the press.
     */
    @Override
    protected boolean OnMouseDown(int index, int x, int y) {
        if (index > 1)
            return false;

        {
            this.MousePoint[index] = new Point(x, y);
            this.StartClickTime = Calendar.getInstance().getTimeInMillis();
        }

        boolean Ret = false;
        if (index == 0) {
            this.MouseDown = new Point(x, y);
            this.ResetMoveFun();
            if (this.MoveFun instanceof CMoveFun_Mouse) {
                ((CMoveFun_Mouse) this.MoveFun).LButtonDown(new Point(x, y));
                Ret = true;
            } else if (this.MoveFun instanceof CMoveFun_Panel) {
                ((CMoveFun_Panel) this.MoveFun).BeginPan(new Point(x, y), 1.0);
                Ret = true;
            }
        } else if (index == 1) {
            // MousePoint[0] is created with the view, so after any earlier touch this uses the
            // last recorded position of pointer 0.
            if (this.MousePoint[0] != null) {
                if (this.MoveFun != null)
                    this.MoveFun.Stop();
                this.MoveFun = new CMoveFun_MultiTouchPanel("");
                this.MoveFun.Play(null);
                this.TerrainEngine.SetMoveFun(this.MoveFun);
                ((CMoveFun_MultiTouchPanel) this.MoveFun).Begin(this.MousePoint);
                Ret = true;
            }
        }

        return Ret;
    }

    @Override
    protected boolean OnMouseMove(int index, int x, int y) {
        if (index > 1)
            return false;

        this.MousePoint[index] = new Point(x, y);

        boolean Ret = false;
        if (this.MoveFun instanceof CMoveFun_Mouse) {
            ((CMoveFun_Mouse) this.MoveFun).MouseMove(new Point(x, y));
            Ret = true;
        } else if (this.MoveFun instanceof CMoveFun_Panel) {
            ((CMoveFun_Panel) this.MoveFun).Continue(new Point(x, y));
            Ret = true;
        }

        return Ret;
    }

    /**
     * Two-pointer form: both positions are recorded and only the two-finger panel reacts to them.
     */
    @Override
    protected boolean OnMouseMove(int x1, int y1, int x2, int y2) {
        this.MousePoint[0] = new Point(x1, y1);
        this.MousePoint[1] = new Point(x2, y2);

        boolean Ret = false;
        if (this.MoveFun instanceof CMoveFun_MultiTouchPanel) {
            ((CMoveFun_MultiTouchPanel) this.MoveFun).Continue(this.MousePoint);
            Ret = true;
        }

        return Ret;

    }

    /**
     * A release counts as a click only for pointer 0, within MAX_DURATION_CLICK of the latest
     * press and with both axis offsets from the first-finger press strictly under the tolerance.
     * With tolerance 30, a press at (100,100) released at (120,95) after 150 ms is a click. The
     * click is handled before the move function gets the release.
     */
    @Override
    protected boolean OnMouseUp(int index, int x, int y) {
        if (index > 1)
            return false;

        {
            dorlavex.common.Utility.GetCurrentThreadId();
            long Duration = Calendar.getInstance().getTimeInMillis() - this.StartClickTime;
            boolean canToleranceDiffX = Math.abs(this.MouseDown.x - x) < this.ClickToleranceInPixel;
            boolean canToleranceDiffY = Math.abs(this.MouseDown.y - y) < this.ClickToleranceInPixel;
            if (Duration <= this.MAX_DURATION_CLICK && index == 0 && canToleranceDiffX && canToleranceDiffY) {
                this.OnMouseClick(x, y);
            }
        }

        // The installed move function then gets the release: a drag ends its button press, and a
        // panel or two-finger panel ends its gesture.
        this.MousePoint[index] = new Point(x, y);
        boolean Ret = false;
        if (this.MoveFun instanceof CMoveFun_Mouse) {
            ((CMoveFun_Mouse) this.MoveFun).LButtonUp(new Point(x, y));
            Ret = true;
        } else if (this.MoveFun instanceof CMoveFun_Panel) {
            ((CMoveFun_Panel) this.MoveFun).End();
            Ret = true;
        } else if (this.MoveFun instanceof CMoveFun_MultiTouchPanel) {
            ((CMoveFun_MultiTouchPanel) this.MoveFun).End();
            Ret = true;
        }

        return Ret;
    }

    /**
     * The click, as a window point, is posted to the OpenGL thread as message 0, whose handler
     * passes it to the engine there.
     */
    void OnMouseClick(int x, int y) {
        final CTerrainView view = this;
        {
            GeoPoint pos = new GeoPoint(x, y);
            this.SendToOpenGLThreadMsg(0, pos, null, new GLViewerThreadMsgListen() {
                @Override
                public void GLViewer_ThreadMsg(int what, Object wParam, Object lParem) {
                    if (what == 0) {
                        GeoPoint Pos = (GeoPoint) wParam;
                        view.TerrainEngine.SetMouseClickAt(Pos);
                    }
                }
            });
        }
    }

    @Override
    protected void OnPaint() {
        this.TerrainEngine.Draw();
    }

    // 回傳 SnapImage
    Bitmap GetScreenSnap() {
        class ScreenSnapData {
            Bitmap Bitmap = null;
        }

        final ScreenSnapData Data = new ScreenSnapData();
        final CAutoResetEvent Event = new CAutoResetEvent(false);
        class ScreenSnapReceiver implements Runnable {
            CTerrainEngine TerrainEngine = null;
            ScreenSnapData Data = null;
            CAutoResetEvent Event = null;

            ScreenSnapReceiver(CTerrainEngine TerrainEngine, ScreenSnapData Data, CAutoResetEvent Event) {
                this.TerrainEngine = TerrainEngine;
                this.Data = Data;
                this.Event = Event;
            }

            @Override
            public void run() {
                this.Data.Bitmap = this.TerrainEngine.GetScreenSnap();
                this.Event.set();
            }

        }
        ;
        queueEvent(new ScreenSnapReceiver(this.TerrainEngine, Data, Event));
        Event.waitOne();
        return Data.Bitmap;
    }

    boolean ViewshedAnalysis(GeoPoint center, float distance, boolean absHeight, GLCOLOR color, float alpha, int epsg) {
        return this.TerrainEngine.ViewshedAnalysis(center, distance, absHeight, color, alpha, epsg);
    }

    boolean ClearViewshedAnalysis() {
        return this.TerrainEngine.ClearViewshedAnalysis();
    }

    /**
     * Queued for the GL thread, so the method returns before the file is written.
     */
    void SaveHeightMap(final String FileName) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                CTerrainView.this.TerrainEngine.SaveHeightMap(FileName);
            }
        });
    }

    /**
     * Reads the engine's Near and Far, while SetNearFar writes _Near and _Far, which _GetNearFar
     * returns.
     */
    double[] GetNearFar() {
        return new double[]{this.TerrainEngine.Near, this.TerrainEngine.Far};
    }

    double[] _GetNearFar() {
        return new double[]{this.TerrainEngine._Near, this.TerrainEngine._Far};
    }

    void SetNearFar(double Near, double Far) {
        this.TerrainEngine._Near = Near;
        this.TerrainEngine._Far = Far;
    }

    /**
     * Element 0 is the size of DrawNodes and element 1 the size of CurrentDrawNodes.
     */
    int[] GetTerrainDrawnodeCount() {
        return new int[]{this.TerrainEngine.TerrainLayer.DrawNodes.size(), this.TerrainEngine.TerrainLayer.CurrentDrawNodes.size()};
    }

    /**
     * Converts the client size to density-independent units by dividing by densityDpi / 160: at
     * 480 dpi, 1080 x 1920 pixels gives scale 3 and 360 x 640.
     */
    Size GetScaledByDpiScreenSize() {
        Rect Rect = this.GetClientRect();
        double dpi = 160.0;
        double scale = this.GetDpi() / dpi;
        int scaledWidth = (int) (Rect.width() / scale);
        int scaleHeight = (int) (Rect.height() / scale);
        return new Size(scaledWidth, scaleHeight);
    }

    double GetDpi() {
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        return displayMetrics.densityDpi;
    }

    void SetViewportResolutionFactor(float ResolutionFactor) {
        this.TerrainEngine.SetViewportResolutionFactor(ResolutionFactor);
    }

    float GetViewportResolutionFactor() {
        return this.TerrainEngine.GetViewportResolutionFactor();
    }

    /**
     * Returns null while the engine is moving. Otherwise asks the engine for the status under the
     * window point; if the engine finishes that later, its callback calls this method again with
     * the same arguments. With a non-null tooltip the text is returned when callback is null and
     * passed to callback otherwise, in which case null is returned.
     */
    String UpdateTooltip(final GeoPoint MousePos_Window, final AsyncCallback callback) {
        if (!this.TerrainEngine.Moving) {
            final GeoPoint p = new GeoPoint(MousePos_Window);
            final CTerrainView view = this;
            CTerrainEngine.MouseStatus mouseStatus = this.TerrainEngine.GetMouseStatus(p, new AsyncCallback() {
                @Override
                public void AsyncCallback(Object Obj) {
                    view.UpdateTooltip(MousePos_Window, callback);
                }
            });

            String tooltip = mouseStatus.Tooltip;
            String s = mouseStatus.Cursor;
            if (tooltip != null) {
                if (callback == null)
                    return tooltip;
                callback.AsyncCallback(tooltip);
            }
        }
        return null;
    }

    void EnableCamera(boolean Enable) {
        this.TerrainEngine.CamScreen.EnableCamera(Enable);
    }

    boolean IsEnableCamera() {
        return this.TerrainEngine.CamScreen.IsEnableCamera();
    }


    /**
     * The three temp entity holders store the engine, a colour and a geometry and draw that
     * geometry through the engine.
     */
    static class CTempEntity_SurfacePolyline {
        CTerrainEngine TerrainEngine;
        GLCOLOR Color;
        GeoPolyline Polyline;
        int Order = 2;

        CTempEntity_SurfacePolyline(CTerrainEngine TerrainEngine, GLCOLOR Color, GeoPolyline Polyline) {
            this.TerrainEngine = TerrainEngine;
            this.Color = Color;
            this.Polyline = Polyline;
        }

        void Draw(Matrix4 WorldMatrix, Geo3DFrustum Frustum) {
            this.TerrainEngine.DrawSurfacePolyline(WorldMatrix, Frustum, this.Polyline, this.Color, 5);
        }

    }

    static class CTempEntity_SurfacePolygonSet {
        CTerrainEngine TerrainEngine;
        GLCOLOR Color;
        GeoPolygonSet PolygonSet;
        int Order = 1;

        CTempEntity_SurfacePolygonSet(CTerrainEngine TerrainEngine, GLCOLOR Color, GeoPolygonSet PolygonSet) {
            this.TerrainEngine = TerrainEngine;
            this.Color = Color;
            this.PolygonSet = PolygonSet;
        }

        void Draw(Matrix4 WorldMatrix, Geo3DFrustum Frustum) {
            this.TerrainEngine.DrawSurfacePolygonSet(WorldMatrix, Frustum, this.PolygonSet, this.Color);
        }

    }

    static class CTempEntity_3DText {
        CTerrainEngine TerrainEngine;
        GLCOLOR Color;
        Geo3DPoint Point;
        boolean AbsHeight;
        String Text;
        TEXTALIGN_TYPE TextAlignType;
        long LastTickCount = 0;
        int Order = 3;

        CTempEntity_3DText(CTerrainEngine TerrainEngine, GLCOLOR Color, Geo3DPoint Point, boolean AbsHeight, String Text, TEXTALIGN_TYPE TextAlignType) {
            this.TerrainEngine = TerrainEngine;
            this.Color = Color;
            this.Point = Point;
            this.AbsHeight = AbsHeight;
            this.Text = Text;
            this.TextAlignType = TextAlignType;
        }

        /**
         * Text not at absolute height follows the terrain: its z is sampled again when more than
         * 1000 ticks have passed since the last sample, which is 0 before the first draw.
         */
        void Draw(Matrix4 WorldMatrix, Geo3DFrustum Frustum) {
            if (!this.AbsHeight) {
                if (dorlavex.common.Utility.GetTickCount() - LastTickCount > 1000) {
                    this.Point.z = this.TerrainEngine.GetHeight(this.Point, false);
                    LastTickCount = dorlavex.common.Utility.GetTickCount();
                }
            }
            this.TerrainEngine.Draw3DText(this.Point, this.Text, this.TextAlignType, this.Color, null, 0, true, false);
        }

    }
}
