package dorlavex.terrain3d;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import java.util.ArrayList;
import java.util.List;

import dorlavex.common.CCriticalSection;
import dorlavex.common.RawBitmap;
import dorlavex.geometry.GeoBoundary;
import dorlavex.geometry.GeoPoint;
import dorlavex.geometry3d.Geo3DFrustum;
import dorlavex.geometry3d.Geo3DPoint;
import dorlavex.gles.CCoordinateConvert;
import dorlavex.gles.DEVICE;
import dorlavex.gles.FONT;
import dorlavex.gles.FRAMEBUFFER;
import dorlavex.gles.GLCOLOR;
import dorlavex.gles.Matrix4;
import dorlavex.gles.TEXTURE;
import dorlavex.gles.VERTEXBUFFER;

class CTerrainEngine implements OpenCompletedCallback, CMoveFun.CMoveFunProvider
{
    // 深度繪製用的 Shader
    static class CDepthShader extends DEVICE.CShaderProgram
    {
        Matrix4 WorldViewProj = new Matrix4();
        Matrix4 WorldView = new Matrix4();

        public CDepthShader(DEVICE Device)
        {
            super(Device);
            VertShaderResource = R.raw.depth_vert;
            FragShaderResource = R.raw.depth_frag;
        }

        /**
         * Reports success even before initialisation. WorldView is View times World, and only the
         * product with Projection is uploaded.
         */
        @Override
        public boolean UpdateCommonUniform(int PrimiviteType)
        {
            if (!IsInit()) {
                return true;
            }
            WorldView.set(Device.ViewMatrix).multiply(Device.WorldMatrix);
            WorldViewProj.set(Device.ProjectionMatrix).multiply(WorldView);
            Uniforms.SetUniform("matWorldViewProj", false, WorldViewProj, 0);
            return true;
        }
    }

    static boolean WithoutBreak = false;            //若為true，畫面顯示刷新率提高，CPU使用率提高。
    /**
     * 頂點緩衝硬體記憶體配置 ( DrawableTerrain 頂點Buffer 硬體資源量 )
     */
    static long PipelineVertexByteLength = 0;

    /**
     * 頂點緩衝硬體記憶體配置 ( BillBoard 頂點Buffer 硬體資源量 )
     */
    static long Pipeline3dVertexByteLength = 0;

    /**
     * 硬體索引緩衝使用量
     */
    static long PipelineIndexByteLength = 0;

    static Object cs=new int[0];

    public static int count=0;


    TerrainViewFacade.ARHelper ARHelper;

    class CAlphaInfo
    {
        float Sky = 0.0f;
        float Star = 1.0f;
        float Atmosphere = 0.0f;
        float Earth = 0.0f;
    }



    CCameraScreen       CamScreen       = null;
    DEVICE              Device          = null;
    int                 SelectMode      = 0;
    Geo3DPoint          Pos             = new Geo3DPoint();
    Geo3DPoint          V               = new Geo3DPoint();
    Geo3DPoint          Up              = new Geo3DPoint();
    Geo3DPoint          _Pos            = new Geo3DPoint();
    Geo3DPoint          _V              = new Geo3DPoint();
    Geo3DPoint          _Up             = new Geo3DPoint();

    CCriticalSection    PosCriticalSection = null;
    CMoveFun            MoveFun         = null;

    CTerrainView        TerrainView;
    CTerrainLayer       TerrainLayer;
    CBackground         Background      ;
    CForeground         Foreground      ;
    COuterSpaceBox      OuterSpaceBox;

    CAtmosphere         Atmosphere;

    CUnderGroundSurface UnderGroundSurface;

    List<CLayerInterface>       Layers = new ArrayList<CLayerInterface>();
    List<CLayer>                NormalLayers = new ArrayList<CLayer>();
    List<CSurfaceInterface>     SurfaceLayers = new ArrayList<CSurfaceInterface>();

    GLCOLOR             BkColor         = new GLCOLOR(0.5f, 0.5f, 0.5f, 1.0f);

    long                LastDrawTickCount = 0;
    long                LastStopMovingTickCount = 0;
    double              Near            = 0.0;
    double              Far             = 0.0;
    double              MaxVisualDistance = 0.0;

    double              FPS             = 0;
    int                 AccumulationFpsFrames   = 0;
    long                LastCheckFpsTickCount   = 0;

    double              Radius          = 0.0;

    CCoordinateProjector Projector = new CCoordinateProjector();
    CCoordinateConvert SphericalCoordinateConvert = null;

    boolean             NeedUpdate      = false;
    boolean             FreezeUpdate    = false;

    double Height = 0;
    double HeightAboveGround = 0;

    double FlyHeight = 0;
    double MaxHeight = 0;
    double MaxBoundaryLength = 0;
    double MinHeightAboveGround = 0;

    boolean AutoCorrectZ = true;

    short Alpha = 255;
    boolean Moving = false;
    long LastCheckSurfaceViewportUpdatedTickCount = 0;
    GeoBoundary SurfaceUpdateViewport = new GeoBoundary();

    //世界座標方位
    Geo3DPoint  LightDirection = new Geo3DPoint();

    //轉換為世界 XYZ 座標的方位。
    Geo3DPoint  _LightDirection = new Geo3DPoint();

    //陽光色彩，環境亮度，等光照屬性。
    CLightProperty LightProperty = new CLightProperty();

    //目前都允許使用Light
    boolean EnableLight = true;

    // 設定 NormalLayers 的圖層，是否開啟描繪等值線的功能。
    boolean NormalLayersContour = false;

    // 設定使否描繪光照方向去輔助確認
    boolean EnableDrawLightDirectionSketchMap = false;

    protected FONT  Font = null;
    protected FONT  BigFont = null;


    boolean     TerrainHaveZBuffer = false;
    double      TerrainHitTestOpacityThreshold = 0.9;

    boolean DrawOuterSpace = true;
    boolean EnableAtmoSky = true;
    boolean DrawUnderGroundSurface = true;
    boolean UseMoveFun = true;

    String _StrPath = ".";
    boolean IsInitialized = false;

    List<CCustomLayer> CustDrawLayers = new ArrayList<CCustomLayer>();

    List<Object> _PromptTexts = new ArrayList<Object>();
    List<CFigure> Figures = new ArrayList<CFigure>();
    TEXTURE PointTexture = null;

    CPanoramaDepthMap PanoramaDepthMap = null;


    boolean IsViewshedAbsHeight = false;


    double  AtmophereRatio = 0.1;
    double  EarthRatio = 0.08;

    int IdleCount = 0;
    float  ResolutionFactor = 1.0f;
    float RatioOfWidthnHeight = 0.0f;
    Geo3DFrustum Frustum = new Geo3DFrustum();
    Matrix4		 WorldMatrix = new Matrix4();
    Matrix4		 ViewMatrix = new Matrix4();
    Matrix4		 ProjMatrix = new Matrix4();

    Geo3DPoint   UpVector = new Geo3DPoint();
    Geo3DPoint   NorthVector = new Geo3DPoint();

    final ArrayList<GeoPoint> PosQueueOfSelectIndex = new ArrayList<GeoPoint>();

    boolean                ShowShadow = false;
    int                    CascadedShadowCount = 3;
    double[]               FrustumDistance = new double[4];
    int                    ShadowFrameBufferRes = 2048;

    FRAMEBUFFER[]          ShadowFrameBuffer = new FRAMEBUFFER[0];
    Geo3DFrustum[]         LightCameraFrustums = new Geo3DFrustum[0];

     Geo3DPoint             SliceSpaceOrigin = new Geo3DPoint();
     Geo3DPoint             SliceSpaceBasisFst = new Geo3DPoint();
     Geo3DPoint             SliceSpaceBasisSec = new Geo3DPoint();
     Geo3DPoint             SliceSpaceBasisThi = new Geo3DPoint();
     int                    SliceSpaceDepth = 0;
     int                    SliceSpaceLengthLimit = 10;


    CDefaultDrawShader DefaultShader = null;

    CDepthShader DepthShader = null;

    CBillboardShader	BillboardShader = null;

    CPolylineShader   PolylineShader = null;


    VERTEXBUFFER        BillboardVertexBuffer = null;

    double _Near = 0;
    double _Far = 0;






	CTerrainEngine(CTerrainView TerrainView)
	{
		this.TerrainView    = TerrainView;

		InitMember();
	}

    private void InitMember()
	{
		PosCriticalSection  = new CCriticalSection();

		TerrainLayer        = new CTerrainLayer(this);
		Background          = new CBackground(this);
		Foreground          = new CForeground(this);
		OuterSpaceBox       = new COuterSpaceBox(this);
		Atmosphere          = new CAtmosphere(this);
		UnderGroundSurface  = new CUnderGroundSurface(this);
        CamScreen			= new CCameraScreen(TerrainView);

        // The bitmap is recycled right after Init, so Background must not keep using it. A missing
        // resource passes null through.
        Bitmap  img  = GetBase64_BackgroundImage();
		Background.Init(img);
		if(img != null){
			img.recycle();
		}

		ResetLightDirection();

	}


	/**
	 * Returns null when the logo resource does not exist.
	 */
	private Bitmap GetBase64_BackgroundImage(){
		try{
			return BitmapFactory.decodeResource(TerrainView.getContext().getResources(), R.drawable.logo);
		}catch(Resources.NotFoundException nfe){
			return null;
		}
	}

    /**
     * Returns null when the resource does not exist. Draw then leaves PointTexture null and tries
     * again next frame.
     */
    private Bitmap GetBase64_PointTextureImage(){
        try{
            return BitmapFactory.decodeResource(TerrainView.getContext().getResources(), R.drawable.point_texture);
        }catch(Resources.NotFoundException nfe){
            return null;
        }
    }



	boolean ResetLightDirection(){
        float 	ZenithAngle = this.LightProperty.ZenithAngle;
        float 	AzimuthAngle = this.LightProperty.AzimuthAngle;

        // ArgToDirection points toward the light, and the negation makes it point from the light
        // into the scene. For example, ZenithAngle 0 leaves (0,0,1) unrotated, giving (0,0,-1).
        Geo3DPoint  LightDirection = ArgToDirection(ZenithAngle, AzimuthAngle).Mul(-1.0);
        LightDirection.Normalize();

        this.LightDirection.CopyFrom(LightDirection);
        return true;
    }

    /**
     * Starts from north (0,1,0) and turns about Z by the negative azimuth. The up axis is then
     * tilted by the zenith angle about the left axis, Z cross that heading. A zenith angle of 0
     * always gives (0,0,1).
     */
    Geo3DPoint ArgToDirection(float ZenithAngle, float AzimuthAngle){
        //開始轉向量，要指往「北方太陽」
        Geo3DPoint  XV0 = new Geo3DPoint(0, 1, 0);

        //將 X 軸向量旋轉到 Azimuth Angle 的位置
        XV0.RotateBy(new Geo3DPoint(0,0,1), dorlavex.common.Utility.DEG_to_ARG(-AzimuthAngle));

        //以 YV 軸為旋轉軸進行旋轉
        Geo3DPoint  YV0 = new Geo3DPoint(0, 0, 1);
        Geo3DPoint  LeftVector = YV0.CrossProduct(XV0);

        Geo3DPoint  DirV = new Geo3DPoint(0, 0, 1);
        DirV.RotateBy(LeftVector, dorlavex.common.Utility.DEG_to_ARG(ZenithAngle));

        DirV.Normalize();
        return DirV;
    }


    void SetDevice(DEVICE Device){
        this.Device = Device;
	}

    /**
     * This needs TerrainLayer loaded. The camera starts over the boundary centre, looking straight
     * down.
     */
    void Init()
    {
        Radius = TerrainLayer.Radius;
        SphericalCoordinateConvert = TerrainLayer.CoordinateConvert;

        if(TerrainLayer.Radius > 0){
            OuterSpaceBox.Init(TerrainLayer.IP, TerrainLayer.Port);
            Atmosphere.Init();
        }

        GeoBoundary Boundary = TerrainLayer.Boundary;
        GeoPoint Center = Boundary.GetCenter();

        Geo3DPoint Pos = new Geo3DPoint(Center.x, Center.y, Center.z);
        // The centre's z is replaced by the shorter boundary side. For example, a 1000 by 400
        // boundary gives 400. On a sphere it is capped at twice the radius.
        Pos.z = (Boundary.GetWidth() < Boundary.GetHeight() ? Boundary.GetWidth() : Boundary.GetHeight());

        if(Radius > 0) {
            if (Pos.z > Radius * 2) {
                Pos.z = Radius * 2;
            }
        }

        Geo3DPoint V = new Geo3DPoint(0, 0, -1);
        Geo3DPoint Up = new Geo3DPoint(0, 1, 0);

        // A sphere limits height to its diameter. A flat map uses the longer boundary side.
        if(TerrainLayer.Radius > 0){
            MaxHeight = Radius * 2;
            MaxBoundaryLength = MaxHeight;
        }else{
            MaxBoundaryLength = (Boundary.GetWidth() > Boundary.GetHeight() ? Boundary.GetWidth() : Boundary.GetHeight());
            MaxHeight = MaxBoundaryLength;
        }
        // The minimum height above ground is one eighth of the cell size at the layer's MinLevel.
        MinHeightAboveGround = CTerrainLayer.GetCellSize_ByLevel(TerrainLayer.MinLevel, TerrainLayer.Radius) / 8.0;

        // 設定攝錄影機位置與攝影方向資訊
        SetCameraInfo(Pos, V, Up, false);

        PanoramaDepthMap = new CPanoramaDepthMap(this);

        IsInitialized = true;
    }







	/**
	 * Returns false when the device is not ready, a shader fails to initialise, or no data is
	 * loaded. Otherwise it returns true, even when no frame is drawn.
	 */
	boolean Draw()
	{
        if (Device == null || Device.IsInit() == false) {
            return false;
        }

        // Shaders are created on the first Draw because they need the Device. Init is retried on
        // every call until it succeeds.
        if (DefaultShader == null) {
            DefaultShader = new CDefaultDrawShader(Device);
        }

        if(DepthShader == null) {
            DepthShader = new CDepthShader(Device);
        }

		if(BillboardShader == null) {
			BillboardShader = new CBillboardShader(Device);
		}

	     if(PolylineShader == null){
             PolylineShader = new CPolylineShader(Device, this);
         }

        if (!DefaultShader.IsInit() && !DefaultShader.Init(TerrainView.getContext())) {
            return false;
        }

        if(!DepthShader.IsInit() && !DepthShader.Init(TerrainView.getContext())) {
            return false;
        }

		if(!BillboardShader.IsInit() && !BillboardShader.Init(TerrainView.getContext())) {
			return false;
		}

        if(!PolylineShader.IsInit() && !PolylineShader.Init(TerrainView.getContext())){
            return false;
        }

        // 確認是否需處理 Screen 更新時間的判斷。
        boolean thisFrameNeedUpdate = IsNeedUpdateScreen() || WithoutBreak;
        WhetherNeedUpdateScreen(false);


        if( PointTexture == null ){
            Bitmap img = GetBase64_PointTextureImage();
            if(img != null) {
                PointTexture =  Device.CreateTexture(new RawBitmap(img));
                img.recycle();
            }
        }

        // 若視埠切換時，告知 DEVICE 做相關的處理。
        Rect Rect = TerrainView.GetClientRect();
        if(Rect.equals(Device.GetViewport()) == false) {
            Device.SetViewport(Rect);
        }

        // 設定解析度因素
        Device.SetResolutionFactor(ResolutionFactor);

        // -------------------------------------------------------------------------------------------------
        // 若尚無載入資料，清除畫面並繪製背景。
        if (!IsInitialized ||  TerrainLayer.IsLoad() == false) {
            // Before data is loaded, the screen is cleared to white and only the background image
            // is drawn.
            Device.Clear(7, new GLCOLOR(1.0f,1.0f,1.0f,1.0f), 1.0f, 0);
            Background.Draw(Device, Rect.width(), Rect.height());
            return false;
        }

        // FPS is measured over windows longer than 500 ms. For example, 20 drawn frames over 800
        // ms give 25. The first call only starts the window. Only drawn frames are counted, at the
        // increment below.
        long NowTickCount = dorlavex.common.Utility.GetTickCount();
        if(LastCheckFpsTickCount > 0){
            if(NowTickCount - LastCheckFpsTickCount > 500){
                FPS = AccumulationFpsFrames / ((NowTickCount - LastCheckFpsTickCount) / 1000.0);
                AccumulationFpsFrames = 0;
                LastCheckFpsTickCount = NowTickCount;
            }
        }else{
            LastCheckFpsTickCount = NowTickCount;
        }
        // -------------------------------------------------------------------------------------------------

        boolean Moving = false;
        //==============================================
        PosCriticalSection.Lock();

        // These are working copies taken under the lock, so MoveFun can change them without
        // holding the lock. Changes reach the shared fields only through SetCameraInfo.
        Geo3DPoint Pos = new Geo3DPoint(this.Pos);
        Geo3DPoint V = new Geo3DPoint(this.V);
        Geo3DPoint Up = new Geo3DPoint(this.Up);


        PosCriticalSection.Unlock();
        //================================================

        // 實際執行 AR 需要用到相機座標。
        if(ARHelper!=null&&ARHelper.isSetup()){

            // An active AR camera takes priority over MoveFun. This path never sets the local
            // Moving, so AR camera changes do not count as movement.
            TerrainViewFacade.Camera camera= ARHelper.getCamera();

             if(camera!=null){

                 boolean changed = false;

                 PosCriticalSection.Lock();

                 if( camera.pos.IsNotEqual(this.Pos)||camera.v.IsNotEqual(this.V)||camera.up.IsNotEqual(this.Up)){
                     changed=true;

                 }
                 PosCriticalSection.Unlock();

                 if(changed)
                 {
                     SetCameraInfo(camera.pos, camera.v, camera.up, true);
                 }

                 // A vertical field of view is applied only when it is positive.
                 float VFov = CamScreen.GetVerticalViewAngle();
                 if(VFov > 0) {
                         SetFOV(VFov);
                 }
             }
        }
        else if(MoveFun != null && UseMoveFun) {
                // The first delta is 0. LastDrawTickCount advances only on this path, so after AR
                // use the first delta covers the whole gap.
                long DeltaTickCount = 0;
                if (LastDrawTickCount > 0) {
                    DeltaTickCount = NowTickCount - LastDrawTickCount;
                }
                LastDrawTickCount = NowTickCount;


                MoveFun.MoveFun_Moving(this, DeltaTickCount, Pos, V, Up);


                boolean changed = false;

                //============================================
                PosCriticalSection.Lock();
                if(Pos.IsNotEqual(this.Pos) || V.IsNotEqual(this.V) || Up.IsNotEqual(this.Up)){
                    changed = true;
                }
                PosCriticalSection.Unlock();

                // 改變相機資訊。
                if(changed){
                    SetCameraInfo(Pos, V, Up, false);
                    Moving = true;
                }

        }


		//==============================================
		PosCriticalSection.Lock();

		// This is read after any SetCameraInfo above, so it reflects this frame's camera change.
		Geo3DPoint _Pos = new Geo3DPoint(this._Pos);
		Geo3DPoint _V = new Geo3DPoint(this._V);
		Geo3DPoint _Up = new Geo3DPoint(this._Up);

		PosCriticalSection.Unlock();

        boolean IsDoSelect = true;


        // 移動中或需更新時，清除選取索引與深度緩衝。
        if (this.Moving == true || thisFrameNeedUpdate == true) {
            Device.ClearSelectIndex();
            Device.ClearZBuffer();
            IsDoSelect = false;
        }

        {

            // 當 MoveFun 運作後，有確認到沒有移動，則可知為 MoveFun 已運作結束，
            // 進行記錄，供後續函式判斷處理。
            if (this.Moving) {
                // A switch from moving last frame to not moving now marks the moment MoveFun
                // stopped.
                if (Moving == false) {
                    LastStopMovingTickCount = NowTickCount;
                }
            }
        }


        boolean DoDrawFrame = false;

        // 當進行完移動，已停止或全發指令已發出，且SelectIndex的選取
        // 圖做為更新的前置作業，進行通知準備。
        if ((thisFrameNeedUpdate && !Moving) || (this.Moving && !Moving)) {
            if (Moving == false) {

                if ( Device.BeginDrawSelectIndex() ) {
                    float _TerrainAlpha = 0;

                    // 根據地形圖層的透明度，進行繪製此圖層的 SelectFrame
                    {
                        // 取得地形圖層的透明度
                        _TerrainAlpha = TerrainLayer.GetTerrainAlpha();
                        // Opaque terrain (alpha at least 0.9) goes into the select index before
                        // the normal layers; more transparent terrain goes in after them. This 0.9
                        // is a literal and does not follow TerrainHitTestOpacityThreshold.
                        if (_TerrainAlpha >= 0.9) {
                            TerrainLayer.DoDrawSelectFrame(Device, WorldMatrix, Frustum);
                        }
                    }


                    // 取用所有一般圖層
                    // 進行所有圖層的 SelectFrame準備工作。
                    if (NormalLayers.size() > 0) {
                        for (int i = 0; i < NormalLayers.size(); i++) {
                            if(NormalLayers.get(i).IsShow() == false){
                                continue;
                            }

                            // Only layers implementing SelectableLayer are written to the select
                            // index.
                            if (NormalLayers.get(i) instanceof SelectableLayer) {
                                NormalLayers.get(i).DoDrawSelectFrame(Device, WorldMatrix, Frustum);
                            }
                        }
                    }

                    // 根據地形圖層的透明度，進行繪製此圖層的 SelectFrame。
                    {
                        if (_TerrainAlpha < 0.9) {
                            TerrainLayer.DoDrawSelectFrame(Device, WorldMatrix, Frustum);
                        }
                    }

                    Device.EndDrawSelectIndex();
                    IsDoSelect= true;
                }
            }
        }

        // 可處理選取時，通知選取監聽者。
        if (IsDoSelect) {
            // Clicks are handled only when the select index is current. IsDoSelect is false after
            // the clear above unless BeginDrawSelectIndex succeeded this frame.
            ProcessMouseClick();
        }

        // 確認是否真的要繪製圖面。
        if ( thisFrameNeedUpdate || Moving ) {
            // 重設圖面視圖不動的禎數計數
            IdleCount = 0;
        }else{
            // This counts frames with no update and no movement. Past 100000 it drops to 3 so it
            // cannot overflow. Since 3 is under the 30-frame limit, the drop leads to 27 more
            // drawn frames.
            if(++IdleCount > 100000) {
                IdleCount = 3;
            }
        }


        // 當計數在門檻以內，則需繪製。
        if( (IdleCount < 30) ){
            DoDrawFrame = true;
        }

        if (DoDrawFrame == true) {

            AccumulationFpsFrames++;
            UpdateFrustum(Rect, _Pos, _V, _Up);
            UpdateMatrix(Rect, Pos, V, Up, _Pos, _V, _Up);

            // 取得相關數值。
            CAlphaInfo AlphaInfo = new CAlphaInfo();
            CalcAlphaInfo(AlphaInfo);


            // =================================================
            if (Device.BeginScene()) {

                //Clear Target 設定 以背景顏色清除
                Device.Clear(7, BkColor, 1.0f, 0);

                //=======================================================================================

                {
                    // This takes the device's world matrix, which the next select pass also uses.
                    WorldMatrix = Device.GetWorldMatrix();
                    TerrainView.BeforeDraw(Device, WorldMatrix, Frustum, Rect);

                    if(ARHelper!=null)
                    {
                        ARHelper.drawOnGlThread();
                    }
                }

                //=======================================================================================


                {
                    // Outer space is drawn with depth test and depth writes off, so it never hides
                    // later geometry. Both are turned back on right after.
                    Device.EnableDepthTest(false);
                    Device.EnableDepthWritable(false);

                    // 繪製地球外空間
                    if (IsSpherical() && DrawOuterSpace) {

                        OuterSpaceBox.Draw(Device, Frustum, Far, Near, 1.0f);
                    }

                    Device.EnableDepthTest(true);
                    Device.EnableDepthWritable(true);
                }

                // 設定光照的位置及色彩，後續繪圖將套用所設定的光照。
                {
                    if (EnableLight) {
                        Device.EnableLight(true);

                        _LightDirection.CopyFrom(LightDirection);

                        // 球體時，光線的方位需轉換到世界 XYZ 座標。
                        if (Radius > 0) {
                            // On a sphere, the map-frame light direction is converted into world
                            // XYZ at the camera position.
                            WorldMapToWorldXYZV(this.Pos, _LightDirection);
                        }

                        Device.SetLightprototype(_LightDirection, LightProperty.Color);
                    } else {
                        Device.EnableLight(false);
                    }
                }



                // 若使用大氣效果繪製作用
                {
                    // 判斷攝錄影機是否在地面下
                    boolean UnderGround = false;

                    // 當飛行高度 小於 地面高度+加上最小地面總解析度 ,
                    if (FlyHeight < Height + MinHeightAboveGround) {
                        UnderGround = true;
                    }

                    if(EnableAtmoSky) {
                        Atmosphere.Draw(Device, WorldMatrix, Frustum, Rect.width(), Rect.height());
                    }



                    boolean TerrainIsDrawn = false;
                    float TerrainLayerAlpha = TerrainLayer.Alpha;
                    boolean OutOfBoundary = !TerrainLayer.Boundary.PtInRect(new GeoPoint(this.Pos.x, this.Pos.y));

                    TerrainHaveZBuffer = false;

                    // 地形圖層不透明度達門檻時，先繪製地形圖層。
                    if (TerrainLayerAlpha >= TerrainHitTestOpacityThreshold) {

                        TerrainIsDrawn = true;
                        TerrainHaveZBuffer = true;

                        //執行繪製地形圖層
                        TERRAINLAYER_DRAW_STATUS Status = new TERRAINLAYER_DRAW_STATUS();
                        Status.OutOfBoundary = OutOfBoundary;
                        Status.UnderGround = UnderGround;

                        // FreezeNode is checked only for opaque terrain. The translucent terrain
                        // draw below ignores it.
                        if (DEVICE.FreezeNode == false) {
                            if(TerrainLayer.IsShow()) {
                                TerrainLayer.DoDraw(Device, WorldMatrix, Frustum, TerrainLayerAlpha, Status);
                            }
                        }
                        Device.SetTexture(1, null);
                        Device.SetColorOp(1, 1);
                        Device.SetAlphaOp(1, 1);
                    }

                    // 取用所有一般圖層
                    if (NormalLayers.size() > 0) {
                        // 從背圖到前景圖依序繪製圖層
                        for (int i = 0; i < NormalLayers.size(); i++) {
                            // While CLayer.Obj is non-null, no normal layer is drawn in this pass.
                            // The select pass above does not check it.
                            if (CLayer.Obj != null) {
                                continue;
                            }

                            if (NormalLayers.get(i).IsLoad() == false || NormalLayers.get(i).IsShow() == false) {
                                continue;
                            }

                            NormalLayers.get(i).DoDraw(Device, WorldMatrix, Frustum, 1.0f, null);
                        }
                    }

                    // 繪製地表 ( 地下模式時 )
                    if (DrawUnderGroundSurface && UnderGround) {
                        // The underground surface writes no depth, so geometry behind it is still
                        // drawn.
                        Device.EnableDepthWritable(false);

                        Device.SetColorOp(0, 2);
                        Device.SetColorArg1(0, 3);
                        Device.SetAlphaOp(0, 2);
                        Device.SetAlphaArg1(0, 3);
                        Device.SetConstColor(0, new GLCOLOR(1.0f, 1.0f, 1.0f, 1.0f));

                        //執行繪製地底地表

                        UnderGroundSurface.Draw(Device, WorldMatrix);
                        Device.EnableDepthWritable(true);

                    }

                    // 當未在地下模式時
                    if (UnderGround == false) {
                        //執行繪製自定義繪圖圖層(圖面)
                        DrawCustDraw(WorldMatrix, Frustum, false);
                    }

                    if (TerrainIsDrawn == false) {
                        // 其他圖層繪製完成後，再繪製「地形圖層」。
                        TERRAINLAYER_DRAW_STATUS Status = new TERRAINLAYER_DRAW_STATUS();
                        Status.OutOfBoundary = OutOfBoundary;
                        Status.UnderGround = UnderGround;

                        //執行繪製地形圖層
                        if (TerrainLayer.IsShow()) {
                            TerrainLayer.DoDraw(Device, WorldMatrix, Frustum, TerrainLayerAlpha, Status);
                        }
                        Device.SetTexture(1, null);
                        Device.SetColorOp(1, 1);
                        Device.SetAlphaOp(1, 1);
                        TerrainView.AfterDraw(Device, WorldMatrix, Frustum, Rect);
                    } else {
                        TerrainView.AfterDraw(Device, WorldMatrix, Frustum, Rect);
                    }

                    // 當未在地下模式時
                    if (UnderGround == false) {
                        //執行繪製自定義繪圖圖層(Surface)
                        DrawCustDraw(WorldMatrix, Frustum, true);
                    } else {
                        //二次繪製自定義繪圖圖層(Surface)
                        DrawCustDraw(WorldMatrix, Frustum, true);
                        // 執行繪製自定義繪圖圖層(圖面)
                        DrawCustDraw(WorldMatrix, Frustum, false);
                    }
                }


                // Lighting and texture stage 1 are reset before the scene ends, so later drawing
                // starts from these states.
                Device.EnableLight(false);
                Device.SetColorOp(1, 1);
                Device.EndScene();
                Device.Present();


            }
            // =================================================
        }

        // 繪製圖形。
        if (IdleCount < 30) {
            // Figures are drawn after Present, under the same 30-frame idle limit.
            DrawFigure();
        }

		// The local Moving (camera moved this frame) is kept here, so the next Draw reads it as
		// this.Moving at the clear and stop-detection checks.
		this.Moving = Moving;

        return true;

	}
}
