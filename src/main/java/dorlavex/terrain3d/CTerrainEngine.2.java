package dorlavex.terrain3d;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLES30;
import java.util.ArrayList;
import java.util.List;
import dorlavex.geometry.GeoPoint;
import dorlavex.geometry.Size;
import dorlavex.geometry3d.Geo3DFrustum;
import dorlavex.geometry3d.Geo3DPlane;
import dorlavex.geometry3d.Geo3DPoint;
import dorlavex.geometry3d.Geo3DRay;
import dorlavex.geometry3d.Geo3DSphere;
import dorlavex.gles.CCoordinateConvert;
import dorlavex.gles.DEVICE;
import dorlavex.gles.Matrix4;
import dorlavex.serialize.VarStruct;

class CTerrainEngine implements OpenCompletedCallback, CMoveFun.CMoveFunProvider {

    DEVICE Device = null;

    Geo3DPoint _Pos = new Geo3DPoint();

    CTerrainLayer TerrainLayer;
    CUnderGroundSurface UnderGroundSurface;
    CBackground Background;
    CForeground Foreground;
    COuterSpaceBox OuterSpaceBox;
    CAtmosphere Atmosphere;

    CMoveFun MoveFun = null;
    List<CLayerInterface>   Layers = new ArrayList<CLayerInterface> ();
    List<CLayer>            NormalLayers = new ArrayList<CLayer>();

    double Near = 0.0;
    double Far = 0.0;
    double Radius = 0.0;

    CCoordinateProjector Projector = new CCoordinateProjector();
    CCoordinateConvert SphericalCoordinateConvert = null;

    double Height = 0.0;
    double HeightAboveGround = 0.0;

    double FlyHeight = 0.0;

    double MinHeightAboveGround = 0.0;
    boolean AutoCorrectZ = true;
    boolean Moving = false;

    List<CCustomLayer> CustDrawLayers = new ArrayList<CCustomLayer>();

    float RatioOfWidthnHeight = 0.0f;

    Geo3DFrustum Frustum = new Geo3DFrustum();

    Matrix4 WorldMatrix = new Matrix4();
    Matrix4 ViewMatrix = new Matrix4();
    Matrix4 ProjMatrix = new Matrix4();

    Geo3DPoint UpVector = new Geo3DPoint();
    Geo3DPoint NorthVector = new Geo3DPoint();

    double _Near = 0.0;
    double _Far = 0.0;
    CTerrainView TerrainView;

    private void getAttributeStatus() {
        final int col = 16;
        int[] i = new int[16];
        for (int index = 0; index < col; index++) {
            GLES30.glGetVertexAttribiv(index, GLES30.GL_VERTEX_ATTRIB_ARRAY_ENABLED, i, index);
        }
    }

    private void UpdateFrustum(Rect Rect1, Geo3DPoint Pos, Geo3DPoint V, Geo3DPoint Up) {
        this.CalcNearFar();

        this.Projector.SetParam(new Size(Rect1.width(), Rect1.height()), DEFINE.FOV, Pos, V, Up, this.Near, this.Far);

        // A RatioOfWidthnHeight of 0 means the rect's aspect is used. UpdateMatrix applies the
        // same rule so the frustum and the projection match. The frustum takes the FOV in radians,
        // while the projector takes degrees.
        this.Frustum.InitPerspective(DEFINE.FOV * DEFINE.DEGTORAD, this.RatioOfWidthnHeight == 0.0f ? Rect1.width() / (float) Rect1.height() : this.RatioOfWidthnHeight, this.Near, this.Far);
        this.Frustum.ResetFrustum(Pos, V, Up);

        if (this.Frustum.Pos.Distance(Pos) > 10000000)
            this.Frustum.ResetFrustum(Pos, V, Up);
    }

    private void UpdateMatrix(Rect Rect1, Geo3DPoint MapPos, Geo3DPoint MapV, Geo3DPoint MapUp, Geo3DPoint Pos, Geo3DPoint V, Geo3DPoint Up) {
        this.WorldMatrix.setIdentity();
        this.ViewMatrix.setIdentity();
        this.ProjMatrix.setIdentity();
        this.GetNowCoordinateDirection(this.UpVector, this.NorthVector);

        // The view matrix keeps the eye at the origin, so it only holds direction. The camera
        // position reaches the device through SetCameraState.
        this.ViewMatrix.setLookAt(0, 0, 0, (float)V.x, (float)V.y, (float)V.z, (float)Up.x, (float)Up.y, (float)Up.z);

        this.ProjMatrix.setPerspective(DEFINE.FOV, this.RatioOfWidthnHeight == 0.0f ? Rect1.width() / (float) Rect1.height() : this.RatioOfWidthnHeight, (float) this.Near, (float) this.Far);

        this.Device.SetEarthRadius(this.Radius);
        this.Device.SetEarthNormal(this.UpVector);
        this.Device.SetCameraState(MapPos, MapV, MapUp, Pos, V, Up);
        this.Device.SetWorldMatrix(this.WorldMatrix);
        this.Device.SetViewMatrix(this.ViewMatrix);
        this.Device.SetProjectionMatrix(this.ProjMatrix);
    }

    //region Public Interface
    boolean Open(String IP, long Port, String LayerName, OpenCompletedCallback callback) {
        return this.Open(IP, Port, LayerName, callback, null);
    }

    boolean Open(String IP, long Port, String LayerName, OpenCompletedCallback callback, VarStruct BaseLayerSetting) {
        // Opening first closes everything, so layers from a previous terrain are unloaded before
        // the new load starts.
        this.Close();
        // The base-layer setting is only stored here. It is applied in OpenCompleted once the
        // terrain has loaded.
        TerrainLayer.BaselayerSetting = BaseLayerSetting;
        TerrainLayer.LoadCompleteImpl = new LoadCompletedObj(callback, true);
        processExtraSetting(TerrainLayer, BaseLayerSetting);
        // The engine passes itself as the callback, so it sees the result first. The caller's
        // callback, kept in LoadCompleteImpl, is called from OpenCompleted.
        return TerrainLayer.Load(IP, Port, LayerName, this);
    }

    boolean IsOpen() {
        return TerrainLayer.IsLoad();
    }

    /**
     * Either override being nonzero makes both _Near and _Far be used as they are, even if the
     * other is zero. Otherwise the far distance is derived from the camera height, and near is
     * kept at far / 10000.
     */
    void CalcNearFar() {
        if (this._Near != 0 || this._Far != 0) {
            this.Near = this._Near;
            this.Far = this._Far;
            return;
        }
        final double MaxNearFarRatio = 10000.0;
        final double FixFar = 1000.0;
        final double Level = 10.0;
        double Dist;
        if (this.TerrainLayer.Radius > 0.0) {
            Dist = this._Pos.GetLength();
            // Far above 1.1 radii covers twice the tangent length to the horizon plus 1000.
            // Example: radius 6,378,137 and camera 8,000,000 from the centre give a tangent of
            // about 4,829,020, so Far is about 9,659,040 and Near about 965.9.
            if (Dist > this.TerrainLayer.Radius * 1.1) {
                double D;
                D = Math.sqrt(Math.pow(Dist, 2.0) - Math.pow(this.TerrainLayer.Radius, 2.0));
                Dist = D * 2 + FixFar;
            } else {
                // Near the surface, far is the smallest node diagonal times 2^10 (1024), but never
                // more than the camera's distance from the origin.
                Dist = this.TerrainLayer.MinNodeDiagonalLength * Math.pow(2.0, Level);
                if (Dist > this._Pos.GetLength())
                    Dist = this._Pos.GetLength();
            }
        } else
            Dist = this.TerrainLayer.MinNodeDiagonalLength * Math.pow(2.0, Level);

        double Near = Dist / MaxNearFarRatio;

        final double MaxHeightNearRatio = 50.0;

        // keep the near plane small relative to the height above the surface
        if (Near > Math.abs(GetDistanceFromSurface() / MaxHeightNearRatio)) {
            // Near may be at most 1/50 of the distance to the surface, and far follows to keep the
            // 10000 ratio. Example: 100 above ground gives near 2 and far 20000.
            Near = Math.abs(GetDistanceFromSurface() / MaxHeightNearRatio);
            Dist = Near * MaxNearFarRatio;
        }

        double Scale = 1.0;
        // The new far may move at most half of the previous Far per call, so it stays within
        // [0.5·Far, 1.5·Far]. Example: previous 20000 and computed 50000 give 30000 with scale
        // 0.6. The first call, with Far still 0, is not limited.
        if (this.Far > 0.0) {
            double Delta = this.Far / 2.0;
            if (Dist > this.Far) {
                if (this.Far + Delta < Dist) {
                    Scale = (this.Far + Delta) / Dist;
                    Dist = this.Far + Delta;
                }
            } else if (Dist < this.Far) {
                if (this.Far - Delta > Dist) {
                    Scale = (this.Far - Delta) / Dist;
                    Dist = this.Far - Delta;
                }
            }
        }
        // Near is scaled by the same factor as far, so the near/far ratio survives the clamp.
        if (Scale != 1.0)
            Near *= Scale;

        this.Near = Near;
        this.Far = Dist;
    }

    /**
     * Above 8% of the radius, sky fades out and earth, atmosphere and stars fade in, reaching full
     * at 10%. Example: radius 6,378,137 puts the band at 510,251–637,814, and halfway up both
     * Earth and Sky are 0.5. Below the band Atmosphere keeps its previous value. In flat mode only
     * Sky is set.
     */
    void CalcAlphaInfo(CAlphaInfo AlphaInfo) {
        if (IsSpherical()) {
            final double turn = 0.08;
            final double end = 0.1;
            final double AtmosphereHeiht = this.Radius * end;
            final double TurningHeight = this.Radius * turn;
            final double IntervalHeight = AtmosphereHeiht - TurningHeight;
            double Height;
            Height = this._Pos.GetLength() - this.Radius;
            if (Height <= TurningHeight) {
                AlphaInfo.Earth = 0.0f;
                AlphaInfo.Star = 0.0f;
                AlphaInfo.Sky = 1.0f;
            } else if (Height > TurningHeight && Height <= AtmosphereHeiht) {
                AlphaInfo.Star = 0.0f;
                AlphaInfo.Earth = (float) ((Height - TurningHeight) / IntervalHeight);
                AlphaInfo.Sky = (float) ((AtmosphereHeiht - Height) / IntervalHeight);
                AlphaInfo.Atmosphere = (float) ((Height - TurningHeight) / IntervalHeight);
            } else if (Height > AtmosphereHeiht) {
                AlphaInfo.Earth = 1.0f;
                AlphaInfo.Star = 1.0f;
                AlphaInfo.Sky = 0.0f;
                AlphaInfo.Atmosphere = 1.0f;
            }
        } else {
            AlphaInfo.Sky = 1.0f;
        }
    }
    //endregion

    //region implement interface: OpenCompletedCallback
    public void OpenCompleted(CLayerInterface Layer, boolean Succeeded) {
        // Only the terrain layer's result triggers Init and the pending base-layer setting. That
        // setting is applied once and then cleared.
        if (this.TerrainLayer == Layer) {
            if (Succeeded) {
                Init();

                try {
                    Thread.sleep(1000);
                } catch (Exception ee) {
                }
                if (this.TerrainLayer.BaselayerSetting != null) {
                    SetBaseLayer(this.TerrainLayer.BaselayerSetting);
                    this.TerrainLayer.BaselayerSetting = null;
                }
            }
            else {
                dorlavex.common.Utility.alert("TerrainEngine", "Open Failed");
            }
        } else {
            // Other layers join both lists together and only on success, so Close can unload them
            // through NormalLayers alone. The cast assumes every non-terrain layer here is a
            // CLayer.
            if (Succeeded) {
                this.Layers.add(Layer);
                this.NormalLayers.add((CLayer) Layer);
            }
        }
        // The caller's callback is forwarded for both success and failure, after the engine has
        // updated its own state.
        if (Layer instanceof CLayer && ((CLayer)Layer).LoadCompleteImpl.callback != null) {
            ((CLayer)Layer).LoadCompleteImpl.callback.OpenCompleted(Layer, Succeeded);
        }
    }
    //endregion

    void Close() {
        if (this.NormalLayers.size() > 0) {
            for (int i = 0; i < this.NormalLayers.size(); i++) {
                this.NormalLayers.get(i).Unload();
            }
            this.NormalLayers.clear();
        }

        if(this.CustDrawLayers.size() > 0) {
            for(int i = 0; i < this.CustDrawLayers.size(); ++i) {
                this.CustDrawLayers.get(i).DeInit();
            }
            this.CustDrawLayers.clear();
        }
        // Layers is only cleared because its entries are the same objects already unloaded through
        // NormalLayers.
        this.Layers.clear();

        this.TerrainLayer.Unload();
        this.Background.DeInit();
        this.Foreground.DeInit();
        this.OuterSpaceBox.DeInit();
        this.Atmosphere.DeInit();
        this.UnderGroundSurface.Release();
        this.Moving = false;
    }

    // just use on wmts terrain
    boolean SetBaseLayer(VarStruct setting) {
        if (!this.IsOpen())
            return false;
        CTerrainLayer terrain = this.TerrainLayer;
        if (terrain == null)
            return false;
        // Only WMTS terrain accepts a base layer. Other terrain returns false and the setting is
        // not applied.
        if (this.TerrainLayer.IsWMTS) {
            this.TerrainLayer.UpdateWMTSBaseOverlayParam(setting, new CTerrainLayer.UpdateListen() {
                @Override
                public void DealWithSetting(VarStruct Setting) {
                }
            });
            return true;
        }
        return false;
    }

    boolean ResumeBaseLayerSetting() {
        if (!this.IsOpen())
            return false;
        CTerrainLayer terrain = this.TerrainLayer;
        if (terrain == null)
            return false;
        this.TerrainLayer.ResumeBaseOverlaySetting();
        return true;
    }

    //region Properties
    CTerrainView GetTerrainView() {
        return TerrainView;
    }
    //endregion

    //region implement interface: CMoveFun.CMoveFunProvider
    void SetMoveFun(CMoveFun pMoveFun) {
        this.MoveFun = pMoveFun;
    }

    CMoveFun GetMoveFun() {
        return MoveFun;
    }

    public double MoveFun_GetFlyHeightAboveGround() {
        return this.GetHeightAboveGround();
    }

    public double MoveFun_GetMaxHeight() {
        return this.GetMaxHeight();
    }

    public boolean MoveFun_WindowToTerrain(Point p, Geo3DPoint Out, boolean ConvertToMap) {
        // The window pixel goes into Out with z 0. Out is then overwritten in place with the
        // result of the lookup.
        Out.x = p.x;
        Out.y = p.y;
        Out.z = 0.0;
        return this.WindowToTerrain(Out, ConvertToMap);
    }

    public boolean MoveFun_WindowToWorld(Point p, Geo3DPoint Out, boolean ConvertToMap) {
        Out.x = p.x;
        Out.y = p.y;
        Out.z = 0.0;

        return this.WindowToWorld(Out, ConvertToMap);
    }

    public void MoveFun_GetCameraInfo(Geo3DPoint Pos, Geo3DPoint V, Geo3DPoint Up, boolean ConvertToMap) {
        GetCameraInfo(Pos, V, Up, ConvertToMap);
    }

    public void MoveFun_GetWindowSize(Size Size1) {
        Size1.cx = this.TerrainView.getWidth();
        Size1.cy = this.TerrainView.getHeight();
    }

    public double MoveFun_GetMinHeightAboveGround() {
        return this.MinHeightAboveGround;
    }

    public boolean MoveFun_IsAutoCorrectZ() {
        return this.AutoCorrectZ;
    }

    public void MoveFun_WorldMapToWorldXYZ(Geo3DPoint p) {
        // Source and destination are the same object, so the point is converted in place.
        this.WorldMapToWorldXYZ(p, p);
    }

    public void MoveFun_WorldMapToWorldXYZV(Geo3DPoint p, Geo3DPoint v) {
        this.WorldMapToWorldXYZV(p, v);
    }

    public void MoveFun_WorldMapToWorldXYZ(Geo3DPoint p, ArrayList<Geo3DPoint> Vs) {
        this.WorldMapToWorldXYZ(p, Vs);
    }

    public void MoveFun_WorldXYZToWorldMap(Geo3DPoint p) {
        this.WorldXYZToWorldMap(p, p);
    }

    public void MoveFun_WorldXYZToWorldMap(Geo3DPoint p, ArrayList<Geo3DPoint> Vs) {
        this.WorldXYZToWorldMap(p, Vs);
    }

    public boolean MoveFun_MoveWorldXYZFromWorldMap(Geo3DPoint Pos, Geo3DPoint Vector, Geo3DPoint V, Geo3DPoint Up, double Length) {
        return this.MoveWorldXYZFromWorldMap(Pos, Vector, V, Up, Length);
    }

    public boolean MoveFun_MapToWorldMap(GeoPoint p) {
        return this.MapToWorldMap(p);
    }

    public boolean MoveFun_MapToWorldMap(Geo3DPoint In, Geo3DPoint Out) {
        return this.MapToWorldMap(In, Out);
    }

    public boolean MoveFun_WorldMapToMap(Geo3DPoint p) {
        return this.WorldMapToMap(p);
    }

    public boolean MoveFun_GetTerrainPointByRay(Geo3DRay Ray, Geo3DPoint p) {
        return this.GetTerrainPointByRay(Ray, p);
    }

    public double MoveFun_GetHeight(GeoPoint p) {
        return this.GetHeight(p, false);
    }

    public void MoveFun_GetCoordinateDirection(GeoPoint PlanePos, Geo3DPoint UpVector, Geo3DPoint NorthVector) {
        GetCoordinateDirection(PlanePos, UpVector, NorthVector);
    }

    public double MoveFun_GetFov() {
        return DEFINE.FOV;
    }

    public double MoveFun_GetRadius() {
        return this.TerrainLayer.Radius;
    }

    public boolean MoveFun_CanInvertedFlight() {
        return false;
    }

    //The Min Speed of fly flat.
    public double MoveFun_GetMinSpeed() {
        return 10.0;
    }

    public void MoveFun_Stop(CMoveFun pMoveFun) {
        this.TerrainView.MoveFun_Stop(pMoveFun);
    }
    //endregion

    //region Functions
    boolean WindowToTerrain(final Geo3DPoint p, boolean ConvertToMap) {
        // The ray is first hit against the sphere or plane at the computed height. If that fails,
        // the depth buffer is read instead. p changes only on a successful result.
        boolean Ret = false;
        Geo3DRay Ray = new Geo3DRay();
        if (this.GetRayByWindowPoint(new GeoPoint(p.x, p.y), Ray))
            if (Ret = this.GetTerrainPointByRay(Ray, p)) {
                if (ConvertToMap)
                    this.WorldXYZToMap(p, p);
                else
                    this.WorldXYZToWorldMap(p, p);
            }

        if (!Ret) {
            // The fallback works on a copy so a failed lookup leaves the caller's point untouched.
            Geo3DPoint _p = new Geo3DPoint(p);
            if (Ret = this.WindowToWorld(_p, ConvertToMap))
                p.CopyFrom(_p);
        }
        return Ret;
    }

    boolean GetRayByWindowPoint(GeoPoint p, Geo3DRay Ray) {
        boolean Ret = false;

        // Depth 0.5 gives a point between near and far, which only serves to set the ray's
        // direction from the camera.
        Geo3DPoint p1 = new Geo3DPoint(p.x, p.y, 0.5);
        if (this.Projector.UnProject(p1, p1)) {
            Ray.CopyFrom(new Geo3DRay(this._Pos, p1.Sub(this._Pos).Normal()));
            Ret = true;
        }
        return Ret;
    }

    boolean GetTerrainPointByRay(Geo3DRay Ray, Geo3DPoint p) {
        boolean Ret = false;

        double Height = this.FlyHeight > this.Height ? this.Height : this.FlyHeight - this.GetDistanceFromSurface();
        Geo3DPoint NewP = new Geo3DPoint();
        boolean HaveNewP = false;
        if (this.Radius > 0.0) {
            Geo3DSphere Sphere = new Geo3DSphere(new Geo3DPoint(0.0, 0.0, 0.0), this.Radius + Height);
            Geo3DPoint p1 = new Geo3DPoint(); 
            Geo3DPoint p2 = new Geo3DPoint();
            // Only intersections in front of the ray origin count. When both qualify, the nearer
            // one is taken.
            if (Ray.Intersect(Sphere, p1, p2)) {
                boolean Ok1 = Ray.IsOn(p1);
                boolean Ok2 = Ray.IsOn(p2);
                if (Ok1 && Ok2) {
                    if (Ray.m_Origin.Distance(p1) < Ray.m_Origin.Distance(p2))
                        NewP.CopyFrom(p1);
                    else
                        NewP.CopyFrom(p2);
                    HaveNewP = true;
                } else if (Ok1) {
                    NewP.CopyFrom(p1);
                    HaveNewP = true;
                } else if (Ok2) {
                    NewP.CopyFrom(p2);
                    HaveNewP = true;
                }
            }
        } else {
            // In flat mode the terrain is a horizontal plane with a +z normal at the given height.
            Geo3DPlane Plane = new Geo3DPlane(new Geo3DPoint(0.0, 0.0, 1.0), Height);
            HaveNewP = Ray.Intersect(Plane, NewP, null);
        }
        if (HaveNewP) {
            p.CopyFrom(NewP);
            Ret = true;
        }
        return Ret;
    }

    boolean WindowToWorld(Geo3DPoint p, boolean ConvertToMap) {
        boolean Ret = false;
        if (!this.Device.IsInit())
            return false;

        double Z = this.Device.GetZBufferValue(new GeoPoint(p.x, p.y));
        // Depth must be strictly between 0 and 1. Pixels at either clip depth, such as one left at
        // the far-plane clear value, count as no hit.
        Ret = Z > 0.0 && Z < 1.0;
        if (Ret) {
            Geo3DPoint temp_p = new Geo3DPoint();
            if (Ret = this.Projector.UnProject(temp_p, new Geo3DPoint(p.x, p.y, Z)))
                p.CopyFrom(temp_p);
        }
        if (Ret)
            if (ConvertToMap)
                this.WorldXYZToMap(p, p);
            else
                this.WorldXYZToWorldMap(p, p);
        return Ret;
    }

    boolean WorldToWindow(Geo3DPoint p) {
        boolean Ret = false;
        if (this.Device.IsInit())
            Ret = this.Projector.Project(p, p);
        return Ret;
    }

    boolean WorldXYZToWorldMap(Geo3DPoint Sour, Geo3DPoint Dest) {
        // The return value reports spherical mode, not failure. In flat mode the point is copied
        // unchanged and false is returned.
        boolean Ret = this.IsSpherical();
        if (Ret)
            Dest.CopyFrom(this.SphericalCoordinateConvert.WorldXYZToWorldMap_3DPoint(Sour));
        else
            Dest.CopyFrom(Sour);
        return Ret;
    }

    boolean WorldXYZToWorldMap(Geo3DPoint p, ArrayList<Geo3DPoint> Vs) {
        // In flat mode the vectors are left unchanged.
        boolean Ret = this.IsSpherical();
        if (Ret)
            this.SphericalCoordinateConvert.WorldXYZToWorldMap_Vs(p, Vs);
        return Ret;
    }

    boolean WorldXYZToWorldMap(Geo3DPoint Pos, Geo3DPoint V, Geo3DPoint Up) {
        boolean Ret = this.IsSpherical();
        if (Ret)
            this.SphericalCoordinateConvert.WorldXYZToWorldMap_PosVUp(Pos, V, Up);
        return Ret;
    }

    boolean WorldXYZToMap(Geo3DPoint Sour, Geo3DPoint Dest) {
        boolean Ret = this.IsSpherical();
        if (Ret)
            Dest.CopyFrom(this.SphericalCoordinateConvert.WorldXYZToMap_3DPoint(Sour));
        else
            Dest.CopyFrom(Sour);
        return Ret;
    }

    boolean WorldMapToMap(Geo3DPoint Sour, Geo3DPoint Dest) {
        boolean Ret = this.IsSpherical();
        if (Ret)
            Dest.CopyFrom(this.SphericalCoordinateConvert.WorldMapToMap_3DPoint(Sour));
        else
            Dest.CopyFrom(Sour);
        return Ret;
    }

    boolean WorldMapToWorldXYZ(Geo3DPoint Sour, Geo3DPoint Dest) {
        boolean Ret = this.IsSpherical();
        if (Ret)
            Dest.CopyFrom(this.SphericalCoordinateConvert.WorldMapToWorldXYZ_3DPoint(Sour));
        else
            Dest.CopyFrom(Sour);
        return Ret;
    }

    boolean WorldMapToWorldXYZV(Geo3DPoint p, Geo3DPoint V) {
        boolean Ret = this.IsSpherical();
        if (Ret)
            this.SphericalCoordinateConvert.WorldMapToWorldXYZ_V(p, V);
        return Ret;
    }

    boolean WorldMapToWorldXYZ(Geo3DPoint p, ArrayList<Geo3DPoint> Vs) {
        boolean Ret = this.IsSpherical();
        if (Ret)
            this.SphericalCoordinateConvert.WorldMapToWorldXYZ_Vs(p, Vs);
        return Ret;
    }

    boolean WorldMapToWorldXYZ(Geo3DPoint Pos, Geo3DPoint V, Geo3DPoint Up) {
        boolean Ret = this.IsSpherical();
        if (Ret)
            this.SphericalCoordinateConvert.WorldMapToWorldXYZ_PosVUp(Pos, V, Up);
        return Ret;
    }
    //endregion

    //region concreate class
    class LoadCompletedObj {
        OpenCompletedCallback callback = null;

        boolean temp = false;

        LoadCompletedObj(OpenCompletedCallback callback1, boolean temp1) {
            callback = callback1;
            temp = temp1;
        }
    }
    class CAlphaInfo {
        float Sky = 0.0f;
        /**
         * Star starts at 1 because in flat mode CalcAlphaInfo writes only Sky.
         */
        float Star = 1.0f;
        float Atmosphere = 0.0f;
        float Earth = 0.0f;
    }
    //endregion
}
