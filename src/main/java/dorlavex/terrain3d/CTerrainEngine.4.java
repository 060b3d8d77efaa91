package dorlavex.terrain3d;
import android.graphics.Bitmap;
import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import dorlavex.common.CIUrlProvider;
import dorlavex.common.RawBitmap;
import dorlavex.debug.DEBUG_TOOL;
import dorlavex.geometry.GeoBoundary;
import dorlavex.geometry.GeoPoint;
import dorlavex.geometry.GeoPolygon;
import dorlavex.geometry.GeoPolygonSet;
import dorlavex.geometry.GeoPolyline;
import dorlavex.geometry.Size;
import dorlavex.geometry3d.Geo3DFrustum;
import dorlavex.geometry3d.Geo3DPoint;
import dorlavex.geometry3d.Geo3DPolyline;
import dorlavex.gles.DEVICE;
import dorlavex.gles.FONT;
import dorlavex.gles.GLCOLOR;
import dorlavex.gles.Matrix4;
import dorlavex.serialize.VarStruct;

class CTerrainEngine implements OpenCompletedCallback, CMoveFun.CMoveFunProvider {

    final ArrayList<GeoPoint> PosQueueOfSelectIndex = new ArrayList<>();

    CTerrainLayer TerrainLayer;
    CTerrainView TerrainView;
    DEVICE Device = null;
    augmentedreality.ARHelper ARHelper;
    int SelectMode = 0;
    Geo3DPoint _Pos = new Geo3DPoint();
    List<CLayerInterface> Layers = new ArrayList<>();
    List<CLayer> NormalLayers = new ArrayList<>();
    List<CSurfaceInterface> SurfaceLayers = new ArrayList<>();
    long LastStopMovingTickCount = 0L;
    boolean Moving = false;
    boolean EnableLight = true;
    protected FONT Font = null;
    protected FONT BigFont = null;



    List<CCustomLayer> CustDrawLayers = new ArrayList<>();
    List<CFigure> Figures = new ArrayList<>();

    CPanoramaDepthMap PanoramaDepthMap = null;
    boolean IsViewshedAbsHeight = false;

    CCameraScreen CamScreen;
    CForeground Foreground;

    float ResolutionFactor = 1.0f;

    class MouseStatus
    {
        String Tooltip = null;
        String Cursor = "";
    }

    class LoadCompletedObj {
        OpenCompletedCallback callback = null;
        boolean temp = false;

        LoadCompletedObj(OpenCompletedCallback callback, boolean temp) {
            this.callback = callback;
            this.temp = temp;
        }
    }

    /**
     * When Load refuses at once, the callback gets false right away and the method returns false.
     * Otherwise completion comes through this engine's OpenCompleted with the caller's callback
     * kept in LoadCompleteImpl.
     */
    boolean AddPipelineLayer(String ip, int port, String layerName, OpenCompletedCallback callback,
                             VarStruct extraSetting) {
        boolean hasAddedPipelineLayer = false;
        CLayer Layer = new CPipelineLayer(this);
        Layer.LoadCompleteImpl = new LoadCompletedObj(callback, true);
        processExtraSetting(Layer, extraSetting);
        if (Layer.Load(ip, port, layerName, this)) {
            hasAddedPipelineLayer = true;
        } else if (callback != null) {
            callback.OpenCompleted(Layer, false);
        }
        return hasAddedPipelineLayer;
    }

    /**
     * Returns null when the engine is not open or has no terrain layer.
     */
    CTerrainLayer.WMTSOverlay AddWMTSOverlayLayer(VarStruct setting, int index, CTerrainLayer.UpdateListen listen) {
        if (!IsOpen()) return null;
        CTerrainLayer layer = TerrainLayer;
        if (layer == null) return null;
        return layer.AddWMTSOverlay(setting, index, listen);
    }

    private void processExtraSetting(CLayer layer, VarStruct extraSetting) {
        if (extraSetting == null) return;
        // Only a urlProvider entry that holds a CIUrlProvider is applied. Other keys and types are
        // ignored.
        if (extraSetting.ContainsKey("urlProvider")
                && extraSetting.get("urlProvider").GetObject() instanceof CIUrlProvider) {
            layer.SetUrlProvider((CIUrlProvider) extraSetting.get("urlProvider").GetObject());
        }
    }

    /**
     * A name that already exists returns that same layer. A new layer is registered in both Layers
     * and CustDrawLayers, so RemoveLayer finds it.
     */
    CCustomLayer AddCustomLayer(String layerName) {
        CCustomLayer Layer = null;
        int cnt = CustDrawLayers.size();
        // reuse an existing custom layer with the same name
        for (int i = 0; i < cnt; i++) {
            if (CustDrawLayers.get(i).GetName().equals(layerName)) {
                Layer = CustDrawLayers.get(i);
                break;
            }
        }
        if (Layer == null) {
            Layer = new CCustomLayer(this, layerName);
            Layers.add(Layer);
            CustDrawLayers.add(Layer);
        }
        return Layer;
    }

    void DrawCustDraw(Matrix4 WorldMatrix, Geo3DFrustum Frustum, boolean AfterTerrain) {
        for (int i = 0; i < CustDrawLayers.size(); i++) {
            CCustomLayer Layer = CustDrawLayers.get(i);
            if (Layer.AfterTerrainDraw == AfterTerrain) {
                Layer.Draw(Device, WorldMatrix, Frustum);
            }
        }
    }

    void DrawCustDrawSelectFrame(Matrix4 WorldMatrix, Geo3DFrustum Frustum) {
        for (int i = 0; i < CustDrawLayers.size(); i++) {
            CCustomLayer Layer = CustDrawLayers.get(i);
            Layer.DrawSelectFrame(Device, WorldMatrix, Frustum);
        }
    }

    void DrawFigure() {
        // Figures are drawn with the depth test off so they are never hidden by the scene.
        // Afterwards the test is switched back on unconditionally.
        Device.EnableDepthTest(false);
        for (int i = 0; i < Figures.size(); i++) {
            Figures.get(i).Draw(Device);
        }
        Device.EnableDepthTest(true);
    }

    CFigure AddFigure(CFigure Figure) {
        // A null figure is ignored and returned as is, without a screen update.
        if (Figure != null) {
            Figures.add(Figure);
            UpdateScreen();
        }
        return Figure;
    }

    /**
     * Matches by reference, not by name. Surface layers are DeInit'ed and every other layer is
     * Unload'ed as a CLayer. The layer leaves its side list before it leaves Layers, and the
     * screen is refreshed only when something was removed.
     */
    boolean RemoveLayer(CLayerInterface Layer) {
        boolean Ret = false;
        if (Layers.size() > 0) {
            for (int i = 0; i < Layers.size(); i++) {
                if (Layers.get(i) == Layer) {
                    if (Layer instanceof CSurfaceInterface) {
                        ((CSurfaceInterface) Layer).DeInit();
                        for (int j = 0; j < SurfaceLayers.size(); j++) {
                            if (SurfaceLayers.get(j) == Layer) {
                                SurfaceLayers.remove(j);
                                break;
                            }
                        }
                    } else {
                        ((CLayer) Layer).Unload();
                        for (int j = 0; j < NormalLayers.size(); j++) {
                            if (NormalLayers.get(j) == Layer) {
                                NormalLayers.remove(j);
                                break;
                            }
                        }
                    }
                    Layers.remove(i);
                    Ret = true;
                    break;
                }
            }
        }
        if (Ret) UpdateScreen();
        return Ret;
    }

    ArrayList<CLayerInterface> GetLayers() {
        ArrayList<CLayerInterface> Layers = new ArrayList<>();
        for (int i = 0; i < this.Layers.size(); i++) {
            CLayerInterface cli = this.Layers.get(i);
            // CLayerInterface.Obj is a static field, so while it is set the result is empty. The
            // list is new, and changing it does not change the engine's layers.
            if (CLayerInterface.Obj == null) {
                Layers.add(this.Layers.get(i));
            }
        }
        return Layers;
    }

    CLayerInterface GetLayer(String LayerName) {
        for (int i = 0; i < Layers.size(); i++) {
            CLayerInterface layer = Layers.get(i);
            // Gives null while CLayerInterface.Obj is set, the same as when no name matches.
            if (CLayerInterface.Obj == null && layer.GetName().equals(LayerName)) {
                return layer;
            }
        }
        return null;
    }

    GeoBoundary GetBoundary() {
        // Returns a copy, so changing it does not move the terrain boundary.
        return new GeoBoundary(TerrainLayer.Boundary);
    }

    boolean IsMoving() {
        return Moving;
    }

    Bitmap GetScreenSnap() {
        Bitmap Ret = null;
        byte[] pixels = Device.GetScreenData(new Rect(0, 0, TerrainView.getWidth(), TerrainView.getHeight()));
        // Returns null when the device gives no pixel data. The bytes are read as ARGB_8888, four
        // per pixel, at the view's current size.
        if (pixels != null && (Ret = Bitmap.createBitmap(TerrainView.getWidth(), TerrainView.getHeight(),
                Bitmap.Config.ARGB_8888)) != null) {
            Ret.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
        }
        return Ret;
    }

    void SaveHeightMap(String FileName) {
        byte[] pixels = Device.GetZBuffer();
        DEBUG_TOOL.SaveRawImage(pixels, 1, TerrainView.getWidth(), TerrainView.getHeight(), FileName);
    }

    MouseStatus GetMouseStatus(GeoPoint pos) {
        return GetMouseStatus(pos, null);
    }



    void SetForegroundImage(String Url) {
        Foreground.SetImage(Url);
    }

    void SetForegroundImage(Bitmap bitmap) {
        Foreground.SetImage(bitmap);
    }

    void SetForegroundImage(RawBitmap rawBitmap) {
        Foreground.SetImage(rawBitmap);
    }

    void SetForegroudAlpha(float alpha) {
        Foreground.SetAlpha(alpha);
    }

    float RatioOfWidthnHeight = 0.0f;

    void SetCameraScreenAlpha(float alpha) {
        CamScreen.SetAlpha(alpha);
    }

    /**
     * DEFINE.FOV is a static field, so this changes the field of view for every engine, not just
     * this one.
     */
    void SetFOV(float degree) {
        DEFINE.FOV = degree;
    }

    float GetFOV() {
        return DEFINE.FOV;
    }

    void SetRatioOfWidthHeight(float ratioOfWidthnHeight) {
        RatioOfWidthnHeight = ratioOfWidthnHeight;
    }

    /**
     * Returns the value stored by SetRatioOfWidthHeight unchanged.
     */
    float GetRatioOfHeightWidth() {
        return RatioOfWidthnHeight;
    }


    boolean GetForegroundNeedUpdate() {
        return Foreground.IsNeedUpdate();
    }

    void SetViewportResolutionFactor(float resolutionFactor) {
        ResolutionFactor = resolutionFactor;
    }

    float GetViewportResolutionFactor() {
        return ResolutionFactor;
    }

    void SetARHelper(augmentedreality.ARHelper arHelper) {
        ARHelper = arHelper;
    }

    augmentedreality.ARHelper GetARHelper() {
        return ARHelper;
    }

    void Draw3DText(Geo3DPoint p, String Text, TEXTALIGN_TYPE TextAlign, GLCOLOR Color, GLCOLOR BorderColor,
                    int BorderSize, boolean ConvertToWorldXYZ, boolean UseBigFont) {
    }
    // Draw Client Immediately (because some draw command may not object)
    void Draw2DText(GeoPoint p, String Text, TEXTALIGN_TYPE TextAlign, GLCOLOR Color, GLCOLOR BorderColor,
                    int BorderSize, boolean UseBigFont) {
        // The chosen font may be null. In that case nothing is drawn and no error is raised.
        FONT Font;
        if (UseBigFont) {
            Font = BigFont;
        } else {
            Font = this.Font;
        }
        if (Font == null) return;

        GeoPoint _p = new GeoPoint(p);
        Size TextSize = Device.GetTextExtent(Text, "", Font.TextHeight);
        // These are half extents plus one pixel. For text measuring 40x16, DeltaX is 21 and DeltaY
        // is 9, and LEFT_BOTTOM moves the centre to (p.x+21, p.y-9), so the box starts at p.x.
        int DeltaX = TextSize.cx / 2 + 1;
        int DeltaY = TextSize.cy / 2 + 1;

        switch (TextAlign)
        {
            case LEFT_BOTTOM:
                _p.x += DeltaX;
                _p.y -= DeltaY;
                break;
            case LEFT_TOP:
                _p.x += DeltaX;
                _p.y += DeltaY;
                break;
            case LEFT_VCENTER:
                _p.x += DeltaX;
                break;
            case RIGHT_TOP:
                _p.x -= DeltaX;
                _p.y += DeltaY;
                break;
            case RIGHT_BOTTOM:
                _p.x -= DeltaX;
                _p.y -= DeltaY;
                break;
            case RIGHT_VCENTER:
                _p.x -= DeltaX;
                break;
            case CENTER_TOP:
                _p.y += DeltaY;
                break;
            case CENTER_BOTTOM:
                _p.y -= DeltaY;
                break;
            default:
                break;
        }


        // Lighting is turned off for the text and then restored to the engine's EnableLight
        // setting, not to whatever state was there before.
        Device.EnableLight(false);
        Font.DrawText(
                Text,
                new Rect((int) _p.x - DeltaX, (int) _p.y - DeltaY, (int) _p.x + DeltaX, (int) _p.y + DeltaY),
                0,
                Color, BorderColor, BorderSize,
                0, 0
                );

        Device.EnableLight(EnableLight);
    }

    // Draw Client Immediately  (because some draw command may not object)
    void Draw3DPolyline(Matrix4 WorldMatrix, Geo3DPolyline Polyline, GLCOLOR Color, int Width, boolean ConvertToWorldXYZ) {

        // The copy keeps the caller's polyline free of the world conversion. Depth writes are off,
        // so the line does not hide what is drawn after it. The buffer is released after this
        // single draw.
        Geo3DPolyline _Polyline = new Geo3DPolyline(Polyline);
        if (ConvertToWorldXYZ) WorldMapToWorldXYZ(_Polyline);
        CDrawPolyline DrawPolyline = new CDrawPolyline(Device, this, _Polyline, Color, Width, false);
        if (DrawPolyline.IsOk()) {
            Device.EnableDepthWritable(false);
            DrawPolyline.Draw(Device, _Pos, WorldMatrix);
            Device.EnableDepthWritable(true);
            DrawPolyline.Release();
        }
    }

    /**
     * The returned buffer is not checked with IsOk and is not released here, so the caller owns
     * it.
     */
    CDrawPolyline Create3DPolylineBuffer(Matrix4 WorldMatrix, Geo3DPolyline Polyline, GLCOLOR Color, int Width, boolean ConvertToWorldXYZ) {
        Geo3DPolyline _Polyline = new Geo3DPolyline(Polyline);
        if (ConvertToWorldXYZ) WorldMapToWorldXYZ(_Polyline);
        CDrawPolyline DrawPolyline = new CDrawPolyline(Device, this, _Polyline, Color, Width, false);
        return DrawPolyline;
    }

    // Draw Client Immediately  (because some draw command may not object)
    void Draw3DPolylineBuffer(CDrawPolyline PolylineBuffer, Matrix4 WorldMatrix) {
        if (PolylineBuffer.IsOk()) {
            Device.EnableLight(false);
            PolylineBuffer.Draw(Device, _Pos, WorldMatrix);
            Device.EnableLight(EnableLight);
        }
    }

    // Draw Client Immediately (because some draw command may not object)
    void Draw2DPolyline(GeoPolyline Polyline, GLCOLOR Color, int Width) {
        CDrawPolyline2D DrawPolyline2D = new CDrawPolyline2D(Device, Polyline, Color, Width);

        if (DrawPolyline2D.IsOk()) {
            Device.EnableLight(false);
            DrawPolyline2D.Draw(Device);
            Device.EnableLight(EnableLight);
        }
    }

    // Draw Client Immediately (because some draw command may not object)
    void DrawRectangle(Rect Rect1, GLCOLOR Color, int Width) {
        GeoPolyline Polyline = new GeoPolyline();
        Polyline.Buffer.add(new GeoPoint(Rect1.left, Rect1.bottom));
        Polyline.Buffer.add(new GeoPoint(Rect1.right, Rect1.bottom));
        Polyline.Buffer.add(new GeoPoint(Rect1.right, Rect1.top));
        Polyline.Buffer.add(new GeoPoint(Rect1.left, Rect1.top));
        // The fifth point repeats the first, which closes the outline.
        Polyline.Buffer.add(new GeoPoint(Rect1.left, Rect1.bottom));
        Device.EnableLight(false);
        Draw2DPolyline(Polyline, Color, Width);
        Device.EnableLight(EnableLight);
    }

    void DrawSurfacePolyline(Matrix4 WorldMatrix, Geo3DFrustum Frustum, GeoPolyline Polyline, GLCOLOR Color, int Width) {

        // A polyline needs at least two points to produce a shadow volume.
        if (Polyline.size() > 1) {
            CDrawCmd DrawCmd = new CDrawCmd(this);
            MakePolylineVolumnShadowDrawCmd(Polyline, Width, DrawCmd);
            Device.SetWorldMatrix(WorldMatrix);

            Device.EnableLight(false);
            DoVolumnShadow_Fill(Device, WorldMatrix, Frustum, DrawCmd, Color);
            Device.EnableLight(EnableLight);
        }
    }

    void DrawSurfacePolygon(Matrix4 WorldMatrix, Geo3DFrustum Frustum, GeoPolygon Polygon, GLCOLOR Color) {

        GeoPolygonSet PolygonSet = new GeoPolygonSet(Polygon);
        // Fewer than three vertices draws nothing.
        if (Polygon.size() < 3) return;
        DrawSurfacePolygonSet(WorldMatrix, Frustum, PolygonSet, Color);
    }

    void DrawSurfacePolygonSet(Matrix4 WorldMatrix, Geo3DFrustum Frustum, GeoPolygonSet PolygonSet, GLCOLOR Color)
    {
    }

    void DrawSurfaceByShadowVolumn(Matrix4 WorldMatrix, Geo3DFrustum Frustum, CShadowVolumn ShadowVolumn, GLCOLOR Color) {
        Device.EnableLight(false);
        DoVolumnShadow_Fill(Device, WorldMatrix, Frustum, ShadowVolumn, Color);
        Device.EnableLight(EnableLight);
    }

    /**
     * Returns an empty status, with a null Tooltip and an empty Cursor, while the view moves and
     * for 10 ticks after it stops. This keeps picking out of frames that are still settling.
     */
    MouseStatus GetMouseStatus(GeoPoint pos, AsyncCallback asyncCallback) {
        MouseStatus Ret = new MouseStatus();

        if (Moving) return Ret;
        if ((dorlavex.common.Utility.GetTickCount() - LastStopMovingTickCount) < 10) return Ret;

        String tooltip = null;
        if (TerrainLayer.IsLoad()) {
            DEVICE.SelectStatus selectStatus = Device.GetSelectIndex(pos);
            if (selectStatus != null) {
                if (selectStatus.LayerType == 1) {
                    // The matching layer gets the hit id and every other selectable layer is reset
                    // to -1. Tooltips from all matching layers are joined in list order, and
                    // Tooltip stays null when none gives text.
                    for (int i = 0; i < NormalLayers.size(); i++) {
                        if (NormalLayers.get(i) instanceof SelectableLayer) {
                            if (NormalLayers.get(i).SwiftNumber == selectStatus.LayerSN) {
                                ((SelectableLayer) NormalLayers.get(i)).OnEntitySelected(selectStatus.SelectId);
                                String layerTooltip = ((SelectableLayer) NormalLayers.get(i)).GetTooltip(asyncCallback);
                                if (layerTooltip != null) {
                                    if (tooltip == null) tooltip = "";
                                    tooltip += layerTooltip;
                                }
                            } else
                                ((SelectableLayer) NormalLayers.get(i)).OnEntitySelected(-1);
                        }
                    }
                } else if (selectStatus.LayerType == 2) {
                    // Any hit on a custom layer shows a pointer cursor, whichever layer it is.
                    Ret.Cursor = "pointer";
                    for (int i = 0; i < CustDrawLayers.size(); i++) {
                        CCustomLayer Layer = CustDrawLayers.get(i);
                        if (Layer.SwiftNumber == selectStatus.LayerSN) {
                        }
                    }
                }
            } else {
                // A miss clears the hover selection on all selectable layers.
                for (int i = 0; i < NormalLayers.size(); i++) {
                    if (NormalLayers.get(i) instanceof SelectableLayer)
                        ((SelectableLayer) NormalLayers.get(i)).OnEntitySelected(-1);
                }
            }
        }
        Ret.Tooltip = tooltip;
        return Ret;
    }

    boolean ViewshedAnalysis(GeoPoint center, float distance, boolean absHeight, GLCOLOR color, float alpha) {
        return ViewshedAnalysis(center, distance, absHeight, color, alpha, TerrainLayer.Epsg);
    }

    /**
     * Works on a copy, so the caller's point keeps its coordinates. Returns false only when no
     * depth map exists.
     */
    boolean ViewshedAnalysis(GeoPoint center, float distance, boolean absHeight, GLCOLOR color, float alpha, int epsg) {
        GeoPoint _center = new GeoPoint(center);

        CPanoramaDepthMap PanoramaDepthMap = this.PanoramaDepthMap;
        if (PanoramaDepthMap == null) return false;

        // Receives the caller's z before the terrain height and the 2 units below are added.
        PanoramaDepthMap.SetHeight(_center.z);

        if (!absHeight) {
            // transfer if epsg not match
            boolean needtransfer = (epsg == TerrainLayer.Epsg) ? false : true;
            // The EPSG conversion happens only in the relative-height branch. With absHeight set,
            // the x/y values are used as given.
            if (needtransfer) {
                dorlavex.common.Utility.EPSGTransfer(epsg, TerrainLayer.Epsg, _center);
            }
            // test height and set necessary point height
            double h = 0;
            // If the height lookup throws, h stays 0 and z is kept as given.
            try {
                h = TerrainLayer.GetAbsHeight(_center);
            } catch (Exception e) {
            }
            _center.z += h;
        }

        IsViewshedAbsHeight = absHeight;

        // The eye point is always raised 2 units above the computed height.
        _center.z += 2;

        MapToWorldMap(_center);
        PanoramaDepthMap.InitCamera(new Geo3DPoint(_center.x, _center.y, _center.z), distance);
        PanoramaDepthMap.SetColor(color, alpha);
        UpdateScreen();

        return true;
    }

    boolean ClearViewshedAnalysis() {
        CPanoramaDepthMap PanoramaDepthMap = this.PanoramaDepthMap;
        if (PanoramaDepthMap == null) return false;
        PanoramaDepthMap.SetNull();
        UpdateScreen();
        return true;
    }

    void ClearSelect() {
        for (int i = 0; i < NormalLayers.size(); i++) {
            if (NormalLayers.get(i) instanceof SelectableLayer) {
                ((SelectableLayer) NormalLayers.get(i)).OnEntitySelected(-1);
            }
        }
    }

    void SetMouseClickAt(GeoPoint pos) {
        PosQueueOfSelectIndex.add(pos);
    }

    /**
     * Handles at most one queued click per call, oldest first, so a click is probed against the
     * select buffer of a later frame than the one it was made on.
     */
    private void ProcessMouseClick() {

        if (PosQueueOfSelectIndex.size() == 0) return; // no need to click
        GeoPoint pos = PosQueueOfSelectIndex.remove(0);

        // get pixel shift point
        DEVICE.SelectStatus selectStatus = null;
        // The search box spans ClickToleranceInPixel on each side. With a tolerance of 3,
        // DoubleRadius is 6 and the loop makes up to 36 probes. The first probe is the clicked
        // pixel itself, and the loop stops at the first pixel that returns a hit, so nearer pixels
        // win.
        int DoubleRadius = TerrainView.ClickToleranceInPixel * 2;
        int x = 0, y = 0, dx = 0, dy = -1;
        int maxI = DoubleRadius * DoubleRadius;

        // execute click search, spiralling outwards from the clicked pixel
        for (int i = 0; i < maxI; i++) {
            // Offsets outside the tolerance box are stepped over without probing, but they still
            // use up iterations.
            if (-DoubleRadius / 2 <= x && x <= DoubleRadius / 2
                    && -DoubleRadius / 2 <= y && y <= DoubleRadius / 2) {
                GeoPoint _pos = new GeoPoint(pos.x + x, pos.y + y);
                selectStatus = Device.GetSelectIndex(_pos);
                if (selectStatus != null)
                    break;
            }
            // Turns the step 90 degrees at each corner of the square spiral, so (dx,dy) becomes
            // (-dy,dx). Starting from (0,-1), the ring sizes grow 1,1,2,2,3,3 and so on.
            if (x == y || (x < 0 && x == -y) || (x > 0 && x == 1 - y)) {
                int temp = dx;
                dx = -dy;
                dy = temp;
            }
            x += dx;
            y += dy;
        }


        // reset selection in single select mode
        if (SelectMode == 0) {
            // This runs before the hit test, so in single select mode a miss deselects everything.
            ClearSelect();
        }
        // no search status
        if (selectStatus == null)
            return;

        if (selectStatus.LayerType == 1) {
            for (int i = 0; i < NormalLayers.size(); i++) {
                // There is no break here, so every normal layer whose SwiftNumber equals LayerSN
                // gets the selection and the click.
                if (NormalLayers.get(i).SwiftNumber == selectStatus.LayerSN) {
                    ((SelectableLayer)NormalLayers.get(i)).OnEntitySelected(selectStatus.SelectId);
                    NormalLayers.get(i).ClickEntity(selectStatus.SelectId, pos);
                }
            }
        }
        else if (selectStatus.LayerType == 2) {
            for (int i = 0; i < CustDrawLayers.size(); i++) {
                if (CustDrawLayers.get(i).SwiftNumber == selectStatus.LayerSN) {
                    CustDrawLayers.get(i).ClickEntity(selectStatus.SelectId, pos);
                }
            }
        }
        else if (selectStatus.LayerType == 3)//Terrain
        {
            TerrainLayer.ClickEntity(selectStatus.SelectId, pos);
        }
    }
}
