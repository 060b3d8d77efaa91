/*
 * Renders a 3D terrain scene through the DEVICE wrapper over OpenGL ES, and keeps the camera,
 * layer lists and coordinate conversions that the rest of the engine calls into. SetCameraInfo
 * writes the camera under PosCriticalSection in world-map terms (Pos, V, Up) and mirrors it into
 * world XYZ (_Pos, _V, _Up). Draw copies both each frame, advances the camera from an AR helper or
 * a CMoveFun, and renders only while IdleCount is under 30. Callers request a redraw through
 * UpdateScreen, a synchronized flag that Draw reads and clears; SetDevice must come before Draw,
 * and Init runs from OpenCompleted once the terrain has loaded. Nested classes supply the shader
 * programs, the polyline and shadow-volume geometry builders, and the stencil pass that paints
 * shapes onto whatever surface lies inside a volume.
 */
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
import dorlavex.gles.ENUM_BUF_USAGE;
import dorlavex.gles.ENUM_COMPARE_FUN;
import dorlavex.gles.ENUM_CULL_TYPE;
import dorlavex.gles.ENUM_FVF;
import dorlavex.gles.ENUM_LAYERTYPE;
import dorlavex.gles.ENUM_PRIMITIVE;
import dorlavex.gles.ENUM_STENCIL_OP;
import dorlavex.gles.ENUM_TSS_ARG;
import dorlavex.gles.ENUM_TSS_OP;
import dorlavex.gles.FONT;
import dorlavex.gles.FRAMEBUFFER;
import dorlavex.gles.GLCOLOR;
import dorlavex.gles.Matrix4;
import dorlavex.gles.TEXTURE;
import dorlavex.gles.VERTEXBUFFER;
import android.graphics.Point;
import android.opengl.GLES30;
import dorlavex.geometry.Size;
import dorlavex.geometry3d.Geo3DPlane;
import dorlavex.geometry3d.Geo3DRay;
import dorlavex.geometry3d.Geo3DSphere;
import dorlavex.serialize.VarStruct;
import dorlavex.geometry.GeoLine;
import dorlavex.geometry.GeoPolygon;
import dorlavex.geometry.GeoPolygonSet;
import dorlavex.geometry.GeoPolyline;
import java.nio.ByteBuffer;
import dorlavex.common.CIUrlProvider;
import dorlavex.debug.DEBUG_TOOL;
import dorlavex.geometry3d.Geo3DPolyline;
import dorlavex.gles.CVertexArray;
import dorlavex.gles.VERTEX;
import android.content.Context;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Implements OpenCompletedCallback so that layer loads report back here, and CMoveFunProvider so
 * that a camera-motion CMoveFun can query heights, window projections and coordinate conversions
 * through the MoveFun_ methods.
 */
class CTerrainEngine implements OpenCompletedCallback, CMoveFun.CMoveFunProvider
{
    // 深度繪製用的 Shader
    static class CDepthShader extends DEVICE.CShaderProgram
    {
        /**
         * WorldView and WorldViewProj are fields reused on every call, so UpdateCommonUniform
         * allocates no matrices; only the combined WorldViewProj reaches the shader.
         */
        Matrix4 WorldViewProj = new Matrix4();
        Matrix4 WorldView = new Matrix4();

        /**
         * Only records the raw resource ids; the program is built later in Init, which Draw calls
         * with the view's Context.
         */
        public CDepthShader(DEVICE Device)
        {
            super(Device);
            VertShaderResource = R.raw.depth_vert;
            FragShaderResource = R.raw.depth_frag;
        }

        @Override
        public boolean UpdateCommonUniform(int PrimiviteType)
        {
            // Before Init succeeds there is no program to receive uniforms, so the call reports
            // success and does nothing.
            if (!IsInit()) {
                return true;
            }
            // Order matters: WorldView = View × World, then WorldViewProj = Projection ×
            // WorldView, the same Projection·View·World order the other shaders in this class use.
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


    /**
     * Optional AR source; when it is set up, Draw takes the camera pose from it instead of from
     * MoveFun.
     */
    ov.ARHelper ARHelper;




    /**
     * Supplies the vertical view angle that Draw copies into the FOV in AR mode.
     */
    CCameraScreen       CamScreen       = null;
    DEVICE              Device          = null;
    /**
     * 0 means single-select: ProcessMouseClick clears the selection of every selectable layer
     * before it applies a new hit.
     */
    int                 SelectMode      = 0;
    /**
     * Camera position, view direction and up vector in world-map coordinates; written in
     * SetCameraInfo and Offset, and read by Draw as copies taken under PosCriticalSection.
     */
    Geo3DPoint          Pos             = new Geo3DPoint();
    Geo3DPoint          V               = new Geo3DPoint();
    Geo3DPoint          Up              = new Geo3DPoint();
    /**
     * The same camera in world XYZ: equal to Pos/V/Up on a planar terrain and converted with
     * WorldMapToWorldXYZ on a sphere. Rendering uses these, because the view matrix puts the eye
     * at the origin.
     */
    Geo3DPoint          _Pos            = new Geo3DPoint();
    Geo3DPoint          _V              = new Geo3DPoint();
    Geo3DPoint          _Up             = new Geo3DPoint();

    /**
     * Guards both camera triples; Draw and SetCameraInfo lock it only around copies and
     * comparisons, so no drawing happens while it is held.
     */
    CCriticalSection    PosCriticalSection = null;
    CMoveFun            MoveFun         = null;

    CTerrainView        TerrainView;
    CTerrainLayer       TerrainLayer;
    CBackground         Background      ;
    CForeground         Foreground      ;
    COuterSpaceBox      OuterSpaceBox;

    CAtmosphere         Atmosphere;

    CUnderGroundSurface UnderGroundSurface;

    /**
     * Layers holds every registered layer, normal and custom, for lookup and removal; NormalLayers
     * and SurfaceLayers are the typed subsets that drawing and selection iterate.
     */
    List<CLayerInterface>       Layers = new ArrayList<CLayerInterface>();
    List<CLayer>                NormalLayers = new ArrayList<CLayer>();
    List<CSurfaceInterface>     SurfaceLayers = new ArrayList<CSurfaceInterface>();

    GLCOLOR             BkColor         = new GLCOLOR(0.5f, 0.5f, 0.5f, 1.0f);

    /**
     * Time of the previous MoveFun step; 0 means no step yet, so the first step gets a delta of 0.
     */
    long                LastDrawTickCount = 0;
    /**
     * Set on the frame where movement ends; GetMouseStatus ignores hover queries for 10 ms after
     * it.
     */
    long                LastStopMovingTickCount = 0;
    /**
     * Near and Far are recalculated on every drawn frame by CalcNearFar, unless _Near or _Far
     * override them.
     */
    double              Near            = 0.0;
    double              Far             = 0.0;
    double              MaxVisualDistance = 0.0;

    /**
     * FPS is recomputed about twice a second from AccumulationFpsFrames, which counts only frames
     * that were actually drawn.
     */
    double              FPS             = 0;
    int                 AccumulationFpsFrames   = 0;
    long                LastCheckFpsTickCount   = 0;

    /**
     * Copied from the terrain layer in Init; a value above zero switches every conversion method
     * onto the spherical path.
     */
    double              Radius          = 0.0;

    CCoordinateProjector Projector = new CCoordinateProjector();
    CCoordinateConvert SphericalCoordinateConvert = null;

    /**
     * Redraw request flag; read and written only through the synchronized IsNeedUpdateScreen and
     * WhetherNeedUpdateScreen.
     */
    boolean             NeedUpdate      = false;
    boolean             FreezeUpdate    = false;

    /**
     * Height is the terrain height under the camera, set in SetCameraInfo; HeightAboveGround is
     * |Pos.z − Height| in map units.
     */
    double Height = 0;
    double HeightAboveGround = 0;

    /**
     * FlyHeight is the camera altitude in world terms: |_Pos| − Radius on a sphere, or _Pos.z on a
     * plane.
     */
    double FlyHeight = 0;
    /**
     * MaxHeight caps camera z in SetCameraInfo and afterwards only grows, to Height +
     * MaxBoundaryLength whenever that is larger.
     */
    double MaxHeight = 0;
    double MaxBoundaryLength = 0;
    /**
     * Minimum clearance kept above the terrain while AutoCorrectZ is on; Init sets it to the cell
     * size of the coarsest level divided by 8.
     */
    double MinHeightAboveGround = 0;

    boolean AutoCorrectZ = true;

    short Alpha = 255;
    /**
     * Movement state of the previous frame; Draw compares it with the current frame's local flag
     * to find the frame where movement stops.
     */
    boolean Moving = false;
    long LastCheckSurfaceViewportUpdatedTickCount = 0;
    /**
     * Union of the surface regions reported through surface_ViewportUpdated.
     */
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
    /**
     * A terrain alpha at or above this value makes Draw render the terrain before the other layers
     * and mark that it wrote depth.
     */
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


    /**
     * Records whether the last ViewshedAnalysis took the centre height as absolute.
     */
    boolean IsViewshedAbsHeight = false;


    double  AtmophereRatio = 0.1;
    double  EarthRatio = 0.08;

    /**
     * Counts consecutive frames with no redraw request and no movement; Draw renders only while it
     * is under 30.
     */
    int IdleCount = 0;
    /**
     * Passed to the device at the start of every Draw.
     */
    float  ResolutionFactor = 1.0f;
    /**
     * 0 means the aspect ratio comes from the viewport; any other value overrides it in both the
     * frustum and the projection.
     */
    float RatioOfWidthnHeight = 0.0f;
    Geo3DFrustum Frustum = new Geo3DFrustum();
    Matrix4		 WorldMatrix = new Matrix4();
    Matrix4		 ViewMatrix = new Matrix4();
    Matrix4		 ProjMatrix = new Matrix4();

    Geo3DPoint   UpVector = new Geo3DPoint();
    Geo3DPoint   NorthVector = new Geo3DPoint();

    /**
     * Click positions queued by SetMouseClickAt; ProcessMouseClick consumes one per call, oldest
     * first.
     */
    final ArrayList<GeoPoint> PosQueueOfSelectIndex = new ArrayList<GeoPoint>();

    boolean                ShowShadow = false;
    /**
     * Read by CEngineShaderProgram.AttachShadowFeature to decide how many cascaded shadow lookups
     * to generate.
     */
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


    /**
     * Created lazily by Draw once Device exists, and initialised there; CDrawCmd,
     * CUnderGroundSurface and CDrawPolyline use these fields directly and assume Draw has already
     * created them.
     */
    CDefaultDrawShader DefaultShader = null;

    CDepthShader DepthShader = null;

    CBillboardShader	BillboardShader = null;

    CPolylineShader   PolylineShader = null;


    VERTEXBUFFER        BillboardVertexBuffer = null;

    /**
     * Fixed near and far values; when either is non-zero, CalcNearFar uses both as they are.
     */
    double _Near = 0;
    double _Far = 0;






	CTerrainEngine(CTerrainView TerrainView)
	{
		this.TerrainView    = TerrainView;

		InitMember();
	}

    /**
     * Creates the helpers that each need this engine, loads the background logo and recycles the
     * bitmap once Background.Init has consumed it, then computes the initial light direction.
     */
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

        // Null when the resource is missing; Background.Init then gets null and nothing is
        // recycled.
        Bitmap  img  = GetBase64_BackgroundImage();
		Background.Init(img);
		if(img != null){
			img.recycle();
		}

		ResetLightDirection();

	}


	/**
	 * Returns null instead of throwing when the drawable is absent.
	 */
	private Bitmap GetBase64_BackgroundImage(){
		try{
			return BitmapFactory.decodeResource(TerrainView.getContext().getResources(), R.drawable.logo);
		}catch(Resources.NotFoundException nfe){
			return null;
		}
	}

    /**
     * Same pattern for the point texture, which Draw loads lazily on its first frames.
     */
    private Bitmap GetBase64_PointTextureImage(){
        try{
            return BitmapFactory.decodeResource(TerrainView.getContext().getResources(), R.drawable.point_texture);
        }catch(Resources.NotFoundException nfe){
            return null;
        }
    }



	/**
	 * Rebuilds LightDirection from the zenith and azimuth in LightProperty: ArgToDirection gives
	 * the unit vector toward the light, and negating it gives the direction the light travels.
	 * Example: zenith 0 yields (0,0,1), so the light direction becomes (0,0,−1), straight down.
	 * Always returns true.
	 */
	boolean ResetLightDirection(){
        float 	ZenithAngle = this.LightProperty.ZenithAngle;
        float 	AzimuthAngle = this.LightProperty.AzimuthAngle;

        Geo3DPoint  LightDirection = ArgToDirection(ZenithAngle, AzimuthAngle).Mul(-1.0);
        LightDirection.Normalize();

        this.LightDirection.CopyFrom(LightDirection);
        return true;
    }

    /**
     * Builds a unit vector from angles in degrees: north (0,1,0) is turned about Z by
     * −AzimuthAngle, Z crossed with that vector gives the tilt axis, and Z is rotated about it by
     * ZenithAngle. With zenith 0 the result is (0,0,1) whatever the azimuth.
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


    /**
     * Must be called before Draw; Draw returns false while Device is null or not initialised.
     */
    void SetDevice(DEVICE Device){
        this.Device = Device;
	}

    /**
     * Runs once the terrain layer has loaded, from OpenCompleted. It copies the radius and
     * converter, initialises the sky helpers only for a sphere, places the camera above the
     * boundary centre looking straight down with north up, and derives the height limits. Example:
     * a planar boundary 10000 wide and 6000 high gives a start height of 6000, and MaxHeight and
     * MaxBoundaryLength of 10000.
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
        // The start height is the shorter boundary side; on a sphere it is then capped at twice
        // the radius.
        Pos.z = (Boundary.GetWidth() < Boundary.GetHeight() ? Boundary.GetWidth() : Boundary.GetHeight());

        if(Radius > 0) {
            if (Pos.z > Radius * 2) {
                Pos.z = Radius * 2;
            }
        }

        Geo3DPoint V = new Geo3DPoint(0, 0, -1);
        Geo3DPoint Up = new Geo3DPoint(0, 1, 0);

        if(TerrainLayer.Radius > 0){
            MaxHeight = Radius * 2;
            MaxBoundaryLength = MaxHeight;
        }else{
            MaxBoundaryLength = (Boundary.GetWidth() > Boundary.GetHeight() ? Boundary.GetWidth() : Boundary.GetHeight());
            MaxHeight = MaxBoundaryLength;
        }
        MinHeightAboveGround = CTerrainLayer.GetCellSize_ByLevel(TerrainLayer.MinLevel, TerrainLayer.Radius) / 8.0;

        // 設定攝錄影機位置與攝影方向資訊
        SetCameraInfo(Pos, V, Up, false);

        // Created after the camera is set; ViewshedAnalysis and ClearViewshedAnalysis return false
        // until it exists.
        PanoramaDepthMap = new CPanoramaDepthMap(this);

        // Draw shows only the background until this is true and the terrain reports loaded.
        IsInitialized = true;
    }







	/**
	 * Renders one frame and returns true once the terrain path has run, even if the frame was
	 * skipped as idle; false when the device, a shader or the terrain isn't ready. In order it
	 * builds shaders lazily, consumes the redraw flag, moves the camera, rebuilds the selection
	 * buffer once movement has settled, services one queued click, then draws sky, terrain, layers
	 * and custom layers while IdleCount is under 30.
	 */
	boolean Draw()
	{
        if (Device == null || Device.IsInit() == false) {
            return false;
        }

        // Shaders are created on the first frame that has a device and are initialised with the
        // view's Context; a failed Init returns false and is tried again on the next call, because
        // IsInit stays false.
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
        // Cleared right after it is read, so each request drives this frame; a later request sets
        // it again.
        WhetherNeedUpdateScreen(false);


        // The point texture is loaded once; if the resource is missing, loading is tried again
        // every frame and the texture stays null.
        if( PointTexture == null ){
            Bitmap img = GetBase64_PointTextureImage();
            if(img != null) {
                PointTexture =  Device.CreateTexture(new RawBitmap(img));
                img.recycle();
            }
        }

        // 若視埠切換時，告知 DEVICE 做相關的處理。
        Rect Rect = TerrainView.GetClientRect();
        // The viewport is pushed to the device only when the client rect changes.
        if(Rect.equals(Device.GetViewport()) == false) {
            Device.SetViewport(Rect);
        }

        // 設定解析度因素
        Device.SetResolutionFactor(ResolutionFactor);

        // -------------------------------------------------------------------------------------------------
        // 若尚無載入資料，清除畫面並繪製背景。
        if (!IsInitialized ||  TerrainLayer.IsLoad() == false) {
            // Until the terrain is loaded, the frame is cleared and only the background image is
            // drawn; returning false tells the caller no scene was rendered.
            Device.Clear(7, new GLCOLOR(1.0f,1.0f,1.0f,1.0f), 1.0f, 0);
            Background.Draw(Device, Rect.width(), Rect.height());
            return false;
        }

        // FPS is refreshed once more than 500 ms have passed since the last check. Example: 20
        // drawn frames over 800 ms give 20 / 0.8 = 25. The very first call only records the start
        // time.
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

        // Copies are taken so that MoveFun can modify them without holding the lock, and so the
        // change test below compares against the stored camera.
        Geo3DPoint Pos = new Geo3DPoint(this.Pos);
        Geo3DPoint V = new Geo3DPoint(this.V);
        Geo3DPoint Up = new Geo3DPoint(this.Up);


        PosCriticalSection.Unlock();
        //================================================

        // 實際執行 AR 需要用到相機座標。
        if(ARHelper!=null&&ARHelper.isSetup()){

            // In AR mode the pose comes from the AR camera in map coordinates, which SetCameraInfo
            // converts because ConvertToWorldMap is true. The FOV follows the camera screen's
            // vertical angle when that angle is positive. This path never sets Moving.
            ov.Camera camera= ARHelper.getCamera();

             if(camera!=null){

                 boolean changed = false;

                 PosCriticalSection.Lock();

                 // Only the comparison runs under the lock; SetCameraInfo is called after
                 // unlocking because it takes the same lock itself.
                 if( camera.pos.IsNotEqual(this.Pos)||camera.v.IsNotEqual(this.V)||camera.up.IsNotEqual(this.Up)){
                     changed=true;

                 }
                 PosCriticalSection.Unlock();

                 if(changed)
                 {
                     SetCameraInfo(camera.pos, camera.v, camera.up, true);
                 }

                 float VFov = CamScreen.GetVerticalViewAngle();
                 if(VFov > 0) {
                         SetFOV(VFov);
                 }
             }
        }
        else if(MoveFun != null && UseMoveFun) {
                // DeltaTickCount is the time since the previous MoveFun step, and 0 on the first
                // step.
                long DeltaTickCount = 0;
                if (LastDrawTickCount > 0) {
                    DeltaTickCount = NowTickCount - LastDrawTickCount;
                }
                LastDrawTickCount = NowTickCount;


                // MoveFun updates the local copies in place; the engine's own camera changes only
                // through SetCameraInfo below.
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
                    // A changed pose marks this frame as moving, which keeps IdleCount at 0 and
                    // puts off rebuilding the selection buffer.
                    SetCameraInfo(Pos, V, Up, false);
                    Moving = true;
                }

        }


		//==============================================
		PosCriticalSection.Lock();

		// The world-XYZ copies are taken after any camera update above, so this frame's frustum
		// and matrices use the new pose.
		Geo3DPoint _Pos = new Geo3DPoint(this._Pos);
		Geo3DPoint _V = new Geo3DPoint(this._V);
		Geo3DPoint _Up = new Geo3DPoint(this._Up);

		PosCriticalSection.Unlock();

        boolean IsDoSelect = true;


        // 移動中或需更新時，清除選取索引與深度緩衝。
        if (this.Moving == true || thisFrameNeedUpdate == true) {
            // While moving, or after a redraw request, stale selection ids and depth values are
            // discarded, and click handling waits until the selection buffer is rebuilt.
            Device.ClearSelectIndex();
            Device.ClearZBuffer();
            IsDoSelect = false;
        }

        {

            // 當 MoveFun 運作後，有確認到沒有移動，則可知為 MoveFun 已運作結束，
            // 進行記錄，供後續函式判斷處理。
            if (this.Moving) {
                // Movement ended on this frame: record the time for GetMouseStatus's short hover
                // delay.
                if (Moving == false) {
                    LastStopMovingTickCount = NowTickCount;
                }
            }
        }


        boolean DoDrawFrame = false;

        // 當進行完移動，已停止或全發指令已發出，且SelectIndex的選取
        // 圖做為更新的前置作業，進行通知準備。
        if ((thisFrameNeedUpdate && !Moving) || (this.Moving && !Moving)) {
            // The selection buffer is rebuilt when an update was requested while still, or when
            // movement has just stopped. It uses the WorldMatrix and Frustum left by the previous
            // drawn frame, since both are updated further down in this method.
            if (Moving == false) {

                if ( Device.BeginDrawSelectIndex() ) {
                    float _TerrainAlpha = 0;

                    // 根據地形圖層的透明度，進行繪製此圖層的 SelectFrame
                    {
                        // 取得地形圖層的透明度
                        _TerrainAlpha = TerrainLayer.GetTerrainAlpha();
                        // An opaque terrain (alpha ≥ 0.9) goes into the selection buffer first, so
                        // layers drawn after it overwrite it; a translucent terrain is drawn last,
                        // after the layers.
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

                            // Only layers that implement SelectableLayer contribute ids.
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
                    // Only after a successful rebuild may the click queue be processed this frame.
                    IsDoSelect= true;
                }
            }
        }

        // 可處理選取時，通知選取監聽者。
        if (IsDoSelect) {
            // Handles at most one queued click per frame.
            ProcessMouseClick();
        }

        // 確認是否真的要繪製圖面。
        if ( thisFrameNeedUpdate || Moving ) {
            // 重設圖面視圖不動的禎數計數
            IdleCount = 0;
        }else{
            // Keeps the counter bounded: once it passes 100000 it restarts at 3.
            if(++IdleCount > 100000) {
                IdleCount = 3;
            }
        }


        // 當計數在門檻以內，則需繪製。
        if( (IdleCount < 30) ){
            // A change is followed by 30 drawn frames, with IdleCount running from 0 to 29.
            DoDrawFrame = true;
        }

        if (DoDrawFrame == true) {

            // Only frames that are actually drawn count toward FPS.
            AccumulationFpsFrames++;
            // Frustum first, because UpdateFrustum computes the Near and Far that UpdateMatrix
            // then uses for the projection.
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
                    // The device's world matrix becomes the engine's WorldMatrix for every layer
                    // drawn this frame.
                    WorldMatrix = Device.GetWorldMatrix();
                    TerrainView.BeforeDraw(Device, WorldMatrix, Frustum, Rect);

                    if(ARHelper!=null)
                    {
                        ARHelper.drawOnGlThread();
                    }
                }

                //=======================================================================================


                {
                    // The outer-space box is drawn without depth test or depth writes, so it stays
                    // behind everything drawn later.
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

                        // LightDirection is kept in map terms; on a sphere a working copy is
                        // converted each frame at the camera position, so the original is never
                        // overwritten.
                        _LightDirection.CopyFrom(LightDirection);

                        // 球體時，光線的方位需轉換到世界 XYZ 座標。
                        if (Radius > 0) {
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
                        // Underground means the altitude is below terrain height plus the minimum
                        // clearance; this decides whether the grid is drawn and when the custom
                        // layers are drawn.
                        UnderGround = true;
                    }

                    if(EnableAtmoSky) {
                        Atmosphere.Draw(Device, WorldMatrix, Frustum, Rect.width(), Rect.height());
                    }



                    boolean TerrainIsDrawn = false;
                    float TerrainLayerAlpha = TerrainLayer.Alpha;
                    // OutOfBoundary tests the map-coordinate camera position against the terrain
                    // boundary.
                    boolean OutOfBoundary = !TerrainLayer.Boundary.PtInRect(new GeoPoint(this.Pos.x, this.Pos.y));

                    TerrainHaveZBuffer = false;

                    // 地形圖層不透明度達門檻時，先繪製地形圖層。
                    if (TerrainLayerAlpha >= TerrainHitTestOpacityThreshold) {

                        // The terrain is opaque enough to draw first, so its depth hides layers
                        // beneath it; TerrainHaveZBuffer records that depth was written before the
                        // other layers.
                        TerrainIsDrawn = true;
                        TerrainHaveZBuffer = true;

                        //執行繪製地形圖層
                        TERRAINLAYER_DRAW_STATUS Status = new TERRAINLAYER_DRAW_STATUS();
                        Status.OutOfBoundary = OutOfBoundary;
                        Status.UnderGround = UnderGround;

                        if (DEVICE.FreezeNode == false) {
                            if(TerrainLayer.IsShow()) {
                                TerrainLayer.DoDraw(Device, WorldMatrix, Frustum, TerrainLayerAlpha, Status);
                            }
                        }
                        // Texture stage 1 is reset after the terrain so that later draws don't
                        // inherit its second texture.
                        Device.SetTexture(1, null);
                        Device.SetColorOp(1, ENUM_TSS_OP.DISABLE);
                        Device.SetAlphaOp(1, ENUM_TSS_OP.DISABLE);
                    }

                    // 取用所有一般圖層
                    if (NormalLayers.size() > 0) {
                        // 從背圖到前景圖依序繪製圖層
                        for (int i = 0; i < NormalLayers.size(); i++) {
                            if (CLayer.Obj != null) {
                                continue;
                            }

                            if (NormalLayers.get(i).IsLoad() == false || NormalLayers.get(i).IsShow() == false) {
                                continue;
                            }

                            // Normal layers always get alpha 1 and no status object.
                            NormalLayers.get(i).DoDraw(Device, WorldMatrix, Frustum, 1.0f, null);
                        }
                    }

                    // 繪製地表 ( 地下模式時 )
                    if (DrawUnderGroundSurface && UnderGround) {
                        // The grid is drawn in white from the constant colour and writes no depth,
                        // so it never hides anything drawn later.
                        Device.EnableDepthWritable(false);

                        Device.SetColorOp(0, ENUM_TSS_OP.SELECTARG1);
                        Device.SetColorArg1(0, ENUM_TSS_ARG.TFACTOR);
                        Device.SetAlphaOp(0, ENUM_TSS_OP.SELECTARG1);
                        Device.SetAlphaArg1(0, ENUM_TSS_ARG.TFACTOR);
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

                    // A translucent terrain is drawn after the normal layers and the first
                    // custom-layer pass, so those show through it.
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
                        Device.SetColorOp(1, ENUM_TSS_OP.DISABLE);
                        Device.SetAlphaOp(1, ENUM_TSS_OP.DISABLE);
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


                // Lighting and stage 1 are turned off before the scene ends, so anything drawn
                // outside Draw starts unlit.
                Device.EnableLight(false);
                Device.SetColorOp(1, ENUM_TSS_OP.DISABLE);
                Device.EndScene();
                Device.Present();


            }
            // =================================================
        }

        // 繪製圖形。
        if (IdleCount < 30) {
            // Figures are drawn after Present with depth test off, during the same 30-frame
            // window.
            DrawFigure();
        }

		// Stores this frame's movement for the next frame's stop detection and for IsMoving.
		this.Moving = Moving;

        return true;

	}

    /**
     * Reads GL_VERTEX_ATTRIB_ARRAY_ENABLED for attributes 0 to 15 into the array, each at its own
     * index; the values are not returned.
     */
    private void getAttributeStatus() {
        final int col = 16;
        int[] i = new int[16];
        for (int index = 0; index < col; index++) {
            GLES30.glGetVertexAttribiv(index, GLES30.GL_VERTEX_ATTRIB_ARRAY_ENABLED, i, index);
        }
    }

    /**
     * Recomputes Near and Far, then updates the projector used for window↔world conversions and
     * the frustum used for culling, all from the world-XYZ camera.
     */
    private void UpdateFrustum(Rect Rect1, Geo3DPoint Pos, Geo3DPoint V, Geo3DPoint Up) {
        this.CalcNearFar();

        this.Projector.SetParam(new Size(Rect1.width(), Rect1.height()), DEFINE.FOV, Pos, V, Up, this.Near, this.Far);

        this.Frustum.InitPerspective(DEFINE.FOV * DEFINE.DEGTORAD, this.RatioOfWidthnHeight == 0.0f ? Rect1.width() / (float) Rect1.height() : this.RatioOfWidthnHeight, this.Near, this.Far);
        this.Frustum.ResetFrustum(Pos, V, Up);

        if (this.Frustum.Pos.Distance(Pos) > 10000000)
            this.Frustum.ResetFrustum(Pos, V, Up);
    }

    /**
     * The view matrix looks out from the origin, so geometry must be supplied relative to the
     * camera position (_Pos); the world matrix is reset to identity each frame. The device
     * receives both camera triples, the local up vector and the earth radius.
     */
    private void UpdateMatrix(Rect Rect1, Geo3DPoint MapPos, Geo3DPoint MapV, Geo3DPoint MapUp, Geo3DPoint Pos, Geo3DPoint V, Geo3DPoint Up) {
        this.WorldMatrix.setIdentity();
        this.ViewMatrix.setIdentity();
        this.ProjMatrix.setIdentity();
        this.GetNowCoordinateDirection(this.UpVector, this.NorthVector);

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

    /**
     * Closes everything first, so opening a terrain drops every layer already loaded. The
     * base-layer setting is stored and applied in OpenCompleted after a successful load; the
     * return value is the result of TerrainLayer.Load, and completion is reported later through
     * OpenCompleted.
     */
    boolean Open(String IP, long Port, String LayerName, OpenCompletedCallback callback, VarStruct BaseLayerSetting) {
        this.Close();
        TerrainLayer.BaselayerSetting = BaseLayerSetting;
        TerrainLayer.LoadCompleteImpl = new LoadCompletedObj(callback, true);
        processExtraSetting(TerrainLayer, BaseLayerSetting);
        return TerrainLayer.Load(IP, Port, LayerName, this);
    }

    boolean IsOpen() {
        return TerrainLayer.IsLoad();
    }

    /**
     * Chooses a far distance, and near = far / 10000. On a sphere seen from beyond 1.1 radii, far
     * is twice the tangent length sqrt(d² − R²) plus 1000; closer in, or on a plane, it is the
     * smallest node diagonal times 2^10, capped on a sphere at the camera's distance from the
     * centre. Near is then held to 1/50 of the height above the surface, and far is kept within
     * 50% of the previous far.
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
            if (Dist > this.TerrainLayer.Radius * 1.1) {
                double D;
                D = Math.sqrt(Math.pow(Dist, 2.0) - Math.pow(this.TerrainLayer.Radius, 2.0));
                Dist = D * 2 + FixFar;
            } else {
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
            Near = Math.abs(GetDistanceFromSurface() / MaxHeightNearRatio);
            Dist = Near * MaxNearFarRatio;
        }

        // Example: a diagonal of 100 gives Dist 102400 and Near 10.24; a surface distance of 200
        // lowers Near to 4 and Dist to 40000; with a previous Far of 10000, Delta is 5000, so Dist
        // becomes 15000 and Near is scaled by 15000/40000 to 1.5.
        double Scale = 1.0;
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
        if (Scale != 1.0)
            Near *= Scale;

        this.Near = Near;
        this.Far = Dist;
    }

    /**
     * Weights sky against earth and stars by altitude above the sphere: pure sky up to 0.08 R,
     * linear between 0.08 R and 0.1 R, and earth, stars and atmosphere at 1 beyond that. Example:
     * R = 6,000,000 gives 480,000 and 600,000, so at 540,000 Earth and Atmosphere are 0.5 and Sky
     * is 0.5. A planar terrain only sets Sky to 1.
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
        // For the terrain layer, success runs Init and then applies any stored base-layer setting
        // once; any other layer is registered only on success, and is cast to CLayer when it is
        // added to NormalLayers.
        if (this.TerrainLayer == Layer) {
            if (Succeeded) {
                Init();

                try {
                    // Blocks the calling thread for one second between Init and applying the
                    // base-layer setting; an interrupt is ignored.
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
            if (Succeeded) {
                this.Layers.add(Layer);
                this.NormalLayers.add((CLayer) Layer);
            }
        }
        // The caller's own callback is forwarded last, after the engine has updated its lists, on
        // success and failure alike.
        if (Layer instanceof CLayer && ((CLayer)Layer).LoadCompleteImpl.callback != null) {
            ((CLayer)Layer).LoadCompleteImpl.callback.OpenCompleted(Layer, Succeeded);
        }
    }
    //endregion

    void Close() {
        // Unloads the normal layers, de-initialises the custom layers, and releases the terrain
        // and every scene helper; Open calls this before each load.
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
        // Only an open WMTS terrain accepts a base-layer setting; the listener passed here ignores
        // the setting it is handed back.
        if (!this.IsOpen())
            return false;
        CTerrainLayer terrain = this.TerrainLayer;
        if (terrain == null)
            return false;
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

    /**
     * Returns true whenever the terrain is open, whatever the terrain does with its stored
     * setting.
     */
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

    /**
     * Reports FlyHeight, the altitude above the sphere or the plane's z, not HeightAboveGround.
     */
    public double MoveFun_GetFlyHeightAboveGround() {
        return this.GetHeightAboveGround();
    }

    public double MoveFun_GetMaxHeight() {
        return this.GetMaxHeight();
    }

    /**
     * Loads the window point into Out with z = 0 and converts it in place; when the conversion
     * fails, Out still holds the window point with z = 0.
     */
    public boolean MoveFun_WindowToTerrain(Point p, Geo3DPoint Out, boolean ConvertToMap) {
        Out.x = p.x;
        Out.y = p.y;
        Out.z = 0.0;
        return this.WindowToTerrain(Out, ConvertToMap);
    }

    /**
     * Same set-up for the depth-buffer path; Out is changed only when WindowToWorld succeeds.
     */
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

    /**
     * Converts in place; does nothing on a planar terrain.
     */
    public void MoveFun_WorldMapToWorldXYZ(Geo3DPoint p) {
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

    /**
     * The FOV is the shared DEFINE.FOV, so SetFOV affects motion as well as rendering.
     */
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
        // Tries the analytic ground first, a ray through the pixel intersected with the sphere or
        // plane at terrain height. If that fails it falls back to the depth buffer through
        // WindowToWorld on a copy, so p changes only on success. The result is in map or world-map
        // coordinates depending on ConvertToMap.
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
            Geo3DPoint _p = new Geo3DPoint(p);
            if (Ret = this.WindowToWorld(_p, ConvertToMap))
                p.CopyFrom(_p);
        }
        return Ret;
    }

    /**
     * Unprojects the pixel at depth 0.5 to get a point on its line of sight; the ray runs from the
     * world-XYZ camera position through that point. Fails when the projector cannot unproject.
     */
    boolean GetRayByWindowPoint(GeoPoint p, Geo3DRay Ray) {
        boolean Ret = false;

        Geo3DPoint p1 = new Geo3DPoint(p.x, p.y, 0.5);
        if (this.Projector.UnProject(p1, p1)) {
            Ray.CopyFrom(new Geo3DRay(this._Pos, p1.Sub(this._Pos).Normal()));
            Ret = true;
        }
        return Ret;
    }

    /**
     * On a sphere, intersects the ray with a sphere of radius Radius + Height around the origin
     * and keeps the intersection nearest the ray origin among those lying on the ray; on a plane,
     * intersects the plane with normal (0,0,1) at Height. p is written only on success.
     */
    boolean GetTerrainPointByRay(Geo3DRay Ray, Geo3DPoint p) {
        boolean Ret = false;

        // When the camera is higher than the ground height, the plain ground height is used;
        // otherwise the height is FlyHeight minus the camera's distance from the surface.
        double Height = this.FlyHeight > this.Height ? this.Height : this.FlyHeight - this.GetDistanceFromSurface();
        Geo3DPoint NewP = new Geo3DPoint();
        boolean HaveNewP = false;
        if (this.Radius > 0.0) {
            Geo3DSphere Sphere = new Geo3DSphere(new Geo3DPoint(0.0, 0.0, 0.0), this.Radius + Height);
            Geo3DPoint p1 = new Geo3DPoint(); 
            Geo3DPoint p2 = new Geo3DPoint();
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
            Geo3DPlane Plane = new Geo3DPlane(new Geo3DPoint(0.0, 0.0, 1.0), Height);
            HaveNewP = Ray.Intersect(Plane, NewP, null);
        }
        if (HaveNewP) {
            p.CopyFrom(NewP);
            Ret = true;
        }
        return Ret;
    }

    /**
     * Reads the depth buffer at the pixel and unprojects it; depths of exactly 0 or 1 count as a
     * miss. The result depends on the depth buffer and projector of the last drawn frame.
     */
    boolean WindowToWorld(Geo3DPoint p, boolean ConvertToMap) {
        boolean Ret = false;
        if (!this.Device.IsInit())
            return false;

        double Z = this.Device.GetZBufferValue(new GeoPoint(p.x, p.y));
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

    /**
     * Projects in place; callers check the resulting z against (−1, 1) to drop points outside the
     * depth range.
     */
    boolean WorldToWindow(Geo3DPoint p) {
        boolean Ret = false;
        if (this.Device.IsInit())
            Ret = this.Projector.Project(p, p);
        return Ret;
    }

    /**
     * The single-point converters here share one rule: on a sphere they convert through
     * SphericalCoordinateConvert and return true; on a plane they copy Sour to Dest unchanged and
     * return false, so false does not mean failure.
     */
    boolean WorldXYZToWorldMap(Geo3DPoint Sour, Geo3DPoint Dest) {
        boolean Ret = this.IsSpherical();
        if (Ret)
            Dest.CopyFrom(this.SphericalCoordinateConvert.WorldXYZToWorldMap_3DPoint(Sour));
        else
            Dest.CopyFrom(Sour);
        return Ret;
    }

    /**
     * The list overloads convert direction vectors relative to point p, and leave them untouched
     * on a plane.
     */
    boolean WorldXYZToWorldMap(Geo3DPoint p, ArrayList<Geo3DPoint> Vs) {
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

    /**
     * Converts a direction V at position p; Draw uses it to turn the light direction into world
     * XYZ.
     */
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
        /**
         * Callback that OpenCompleted forwards to; every caller in this class passes true for
         * temp.
         */
        OpenCompletedCallback callback = null;

        boolean temp = false;

        LoadCompletedObj(OpenCompletedCallback callback1, boolean temp1) {
            callback = callback1;
            temp = temp1;
        }
    }
    /**
     * Weights filled by CalcAlphaInfo; Star starts at 1 and the others at 0.
     */
    class CAlphaInfo {
        float Sky = 0.0f;
        float Star = 1.0f;
        float Atmosphere = 0.0f;
        float Earth = 0.0f;
    }
    //endregion

    boolean MoveWorldXYZFromWorldMap(Geo3DPoint Pos, Geo3DPoint V, double Length) {
        // On a sphere the converter moves Pos by Length along V; on a plane it is Pos += V ×
        // Length and V is left unchanged.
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
     * Moves along Vector while V and Up describe the camera; on a plane only Pos changes.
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

    boolean MapToWorldMap(Geo3DPoint Sour, Geo3DPoint Dest) {
        boolean Ret = IsSpherical();
        if (Ret) {
            Dest.CopyFrom(SphericalCoordinateConvert.MapToWorldMap_3DPoint(Sour));
        } else {
            Dest.CopyFrom(Sour);
        }
        return Ret;
    }

    /**
     * Converts a geometry in place by dispatching on its type and recursing down to points.
     * Returns false without touching the object on a planar terrain, for types not listed and for
     * an empty polyline or polygon; an empty polygon set returns true. The polyline, polygon and
     * polygon-set loops convert every element even after one fails.
     */
    boolean MapToWorldMap(Object Obj) {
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
            // && short-circuits: if From fails, To is not converted.
            return MapToWorldMap(Line.From) && MapToWorldMap(Line.To);
        } else if (Obj instanceof GeoPolyline) {
            GeoPolyline Polyline = (GeoPolyline) Obj;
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
            // Only the south-west and north-east corners are converted, so the result is the box
            // spanned by those two converted corners.
            GeoBoundary Boundary = (GeoBoundary) Obj;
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
        return false;
    }

    /**
     * Same dispatch as MapToWorldMap(Object), converting world-map to map coordinates.
     */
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

    /**
     * Same dispatch but with no GeoBoundary case, so a boundary returns false unchanged. On a
     * plane it returns false and leaves the object as it is, which matches what the point
     * overloads produce there; the volume builders below rely on that.
     */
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

    /**
     * Inverse of the dispatch above, also without a GeoBoundary case.
     */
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
     * Distance in map units between the camera z and the terrain height below it.
     */
    double GetDistanceFromSurface() {
        return Math.abs(Pos.z - Height);
    }

    double GetHeightAboveGround() {
        return FlyHeight;
    }

    /**
     * Gives the local up and north directions at a map position as world-XYZ vectors; on a plane
     * they stay (0,0,1) and (0,1,0), because the list converter leaves them alone.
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
     * Regions reported while moving accumulate in SurfaceUpdateViewport; once still, a non-empty
     * region requests a redraw and the check time is recorded. A null boundary only reruns the
     * check.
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
     * Forwards terrain node changes to every surface layer in order.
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

    boolean IsSpherical() {
        return (Radius > 0);
    }

    /**
     * Clamps and stores a new camera pose; Pos is in world-map coordinates unless
     * ConvertToWorldMap is true. z is capped at MaxHeight and, with AutoCorrectZ, raised 0.01
     * above the minimum clearance: Height 120 with a clearance of 5 turns z = 100 into 125.01.
     * Only a real change updates the state, world-XYZ copy and altitudes, requests a redraw and
     * notifies the view, after the lock is released.
     */
    void SetCameraInfo(Geo3DPoint Pos, Geo3DPoint V, Geo3DPoint Up, boolean ConvertToWorldMap) {
        Geo3DPoint point = new Geo3DPoint(Pos);
        if (ConvertToWorldMap) {
            MapToWorldMap(point, point);
        }
        // Height is refreshed even when the pose turns out to be unchanged.
        Height = GetHeight(new GeoPoint(point.x, point.y), false);
        if (point.z > MaxHeight) {
            point.z = MaxHeight;
        }
        if (AutoCorrectZ) {
            if (point.z < Height + MinHeightAboveGround) {
                point.z = Height + MinHeightAboveGround + 0.01;
            }
        }
        boolean NeedUpdateScreen = false;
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
                FlyHeight = _Pos.GetLength() - TerrainLayer.Radius;
            } else {
                FlyHeight = _Pos.z;
            }
            // MaxHeight never shrinks: it rises whenever the ground under the camera plus the
            // boundary length exceeds it.
            if (MaxHeight < Height + MaxBoundaryLength) {
                MaxHeight = Height + MaxBoundaryLength;
            }
            NeedUpdateScreen = true;
        }
        PosCriticalSection.Unlock();
        if (NeedUpdateScreen) {
            UpdateScreen();
            TerrainView.CameraPosChanged(point, V, Up);
        }
    }

    /**
     * Reads the map-coordinate pose without taking PosCriticalSection.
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
     * Shifts the camera without the clamping, locking or view notification of SetCameraInfo;
     * Height and FlyHeight are not recomputed.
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

    void UpdateScreen() {
        WhetherNeedUpdateScreen(true);
    }

    /**
     * Both accessors are synchronized, so a request made on any thread is seen by the render loop.
     */
    synchronized boolean IsNeedUpdateScreen() {
        return NeedUpdate;
    }

    synchronized void WhetherNeedUpdateScreen(boolean needUpdate) {
        this.NeedUpdate = needUpdate;
    }

    void UpdateSurface() {
        UpdateScreen();
    }

    /**
     * Delegates to the terrain layer; the Geo3DPoint overload drops p.z.
     */
    double GetHeight(GeoPoint p, boolean ConvertToWorldMap) {
        return TerrainLayer.GetHeight(p, ConvertToWorldMap);
    }

    double GetHeight(Geo3DPoint p, boolean ConverToWorldMap) {
        return TerrainLayer.GetHeight(new GeoPoint(p.x, p.y), ConverToWorldMap);
    }

    /**
     * Starts the load; on success the layer is registered in OpenCompleted, not here. If Load
     * returns false, the callback is told at once with false and the layer is dropped.
     */
    boolean AddAcute3DLayer(String ip, int port, String layerName, OpenCompletedCallback callback, VarStruct extraSetting) {
        boolean hasAddedAcute3DLayer = false;
        CLayer Layer = new CAcute3DLayer(this);
        Layer.LoadCompleteImpl = new LoadCompletedObj(callback, true);
        processExtraSetting(Layer, extraSetting);
        if (Layer.Load(ip, port, layerName, this)) {
            hasAddedAcute3DLayer = true;
        } else {
            if (callback != null) {
                callback.OpenCompleted(Layer, false);
            }
        }
        return hasAddedAcute3DLayer;
    }

    /**
     * Same pattern as AddAcute3DLayer for a CCityMesh2Layer.
     */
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

    /**
     * Result of GetMouseStatus: Tooltip stays null when no layer supplied one, and Cursor stays
     * empty unless a custom layer is hovered.
     */
    class MouseStatus
    {
        String Tooltip = null;
        String Cursor = "";
    }

    /**
     * Same pattern as AddAcute3DLayer for a CPipelineLayer.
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
     * Null when no terrain is open.
     */
    CTerrainLayer.WMTSOverlay AddWMTSOverlayLayer(VarStruct setting, int index, CTerrainLayer.UpdateListen listen) {
        if (!IsOpen()) return null;
        CTerrainLayer layer = TerrainLayer;
        if (layer == null) return null;
        return layer.AddWMTSOverlay(setting, index, listen);
    }

    /**
     * Only a urlProvider entry that holds a CIUrlProvider is used; other keys and value types are
     * ignored.
     */
    private void processExtraSetting(CLayer layer, VarStruct extraSetting) {
        if (extraSetting == null) return;
        if (extraSetting.ContainsKey("urlProvider")
                && extraSetting.get("urlProvider").GetObject() instanceof CIUrlProvider) {
            layer.SetUrlProvider((CIUrlProvider) extraSetting.get("urlProvider").GetObject());
        }
    }

    /**
     * Returns the existing custom layer with this name, or creates one and registers it in both
     * Layers and CustDrawLayers.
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

    /**
     * Draws, in list order, the custom layers whose AfterTerrainDraw matches the requested pass.
     */
    void DrawCustDraw(Matrix4 WorldMatrix, Geo3DFrustum Frustum, boolean AfterTerrain) {
        for (int i = 0; i < CustDrawLayers.size(); i++) {
            CCustomLayer Layer = CustDrawLayers.get(i);
            if (Layer.AfterTerrainDraw == AfterTerrain) {
                Layer.Draw(Device, WorldMatrix, Frustum);
            }
        }
    }

    /**
     * Draws every custom layer's selection frame, whatever its pass.
     */
    void DrawCustDrawSelectFrame(Matrix4 WorldMatrix, Geo3DFrustum Frustum) {
        for (int i = 0; i < CustDrawLayers.size(); i++) {
            CCustomLayer Layer = CustDrawLayers.get(i);
            Layer.DrawSelectFrame(Device, WorldMatrix, Frustum);
        }
    }

    /**
     * Figures are overlays: depth test is off while they draw and is switched back on afterwards.
     */
    void DrawFigure() {
        Device.EnableDepthTest(false);
        for (int i = 0; i < Figures.size(); i++) {
            Figures.get(i).Draw(Device);
        }
        Device.EnableDepthTest(true);
    }

    /**
     * Null is ignored; a real figure requests a redraw.
     */
    CFigure AddFigure(CFigure Figure) {
        if (Figure != null) {
            Figures.add(Figure);
            UpdateScreen();
        }
        return Figure;
    }

    /**
     * Finds the layer by identity in Layers; a surface layer is de-initialised and removed from
     * SurfaceLayers, anything else is unloaded and removed from NormalLayers. A redraw is
     * requested only when something was removed.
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
            if (CLayerInterface.Obj == null) {
                Layers.add(this.Layers.get(i));
            }
        }
        return Layers;
    }

    CLayerInterface GetLayer(String LayerName) {
        for (int i = 0; i < Layers.size(); i++) {
            CLayerInterface layer = Layers.get(i);
            if (CLayerInterface.Obj == null && layer.GetName().equals(LayerName)) {
                return layer;
            }
        }
        return null;
    }

    /**
     * Returns a new GeoBoundary built from the terrain's boundary.
     */
    GeoBoundary GetBoundary() {
        return new GeoBoundary(TerrainLayer.Boundary);
    }

    boolean IsMoving() {
        return Moving;
    }

    /**
     * Reads the view's full pixel area from the device into a new ARGB_8888 bitmap, or returns
     * null when the device gives no data; copyPixelsFromBuffer needs width × height × 4 bytes.
     */
    Bitmap GetScreenSnap() {
        Bitmap Ret = null;
        byte[] pixels = Device.GetScreenData(new Rect(0, 0, TerrainView.getWidth(), TerrainView.getHeight()));
        if (pixels != null && (Ret = Bitmap.createBitmap(TerrainView.getWidth(), TerrainView.getHeight(),
                Bitmap.Config.ARGB_8888)) != null) {
            Ret.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
        }
        return Ret;
    }

    /**
     * Dumps the device's depth buffer through DEBUG_TOOL.SaveRawImage at the view's size.
     */
    void SaveHeightMap(String FileName) {
        byte[] pixels = Device.GetZBuffer();
        DEBUG_TOOL.SaveRawImage(pixels, 1, TerrainView.getWidth(), TerrainView.getHeight(), FileName);
    }

    /**
     * Hover status with no asynchronous tooltip callback.
     */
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


    void SetCameraScreenAlpha(float alpha) {
        CamScreen.SetAlpha(alpha);
    }

    /**
     * Writes the shared DEFINE.FOV, which the frustum, projection, projector and MoveFun all read.
     */
    void SetFOV(float degree) {
        DEFINE.FOV = degree;
    }

    float GetFOV() {
        return DEFINE.FOV;
    }

    /**
     * 0 restores the viewport's own ratio.
     */
    void SetRatioOfWidthHeight(float ratioOfWidthnHeight) {
        RatioOfWidthnHeight = ratioOfWidthnHeight;
    }

    float GetRatioOfHeightWidth() {
        return RatioOfWidthnHeight;
    }


    boolean GetForegroundNeedUpdate() {
        return Foreground.IsNeedUpdate();
    }

    /**
     * Applied to the device at the start of each Draw.
     */
    void SetViewportResolutionFactor(float resolutionFactor) {
        ResolutionFactor = resolutionFactor;
    }

    float GetViewportResolutionFactor() {
        return ResolutionFactor;
    }

    void SetARHelper(ov.ARHelper arHelper) {
        ARHelper = arHelper;
    }

    ov.ARHelper GetARHelper() {
        return ARHelper;
    }

    void Draw3DText(Geo3DPoint p, String Text, TEXTALIGN_TYPE TextAlign, GLCOLOR Color, GLCOLOR BorderColor,
                    int BorderSize, boolean ConvertToWorldXYZ, boolean UseBigFont) {
        // Only points in front of the camera and within near and far (depth -1..1) are written.
        Geo3DPoint _p = new Geo3DPoint(p);
        // A copy is converted, so the caller's point is left unchanged.
        if (ConvertToWorldXYZ) WorldMapToWorldXYZ(_p, _p);
        if (WorldToWindow(_p) && _p.z > -1.0 && _p.z < 1.0) {
            Draw2DText(new GeoPoint(_p.x, _p.y), Text, TextAlign, Color, BorderColor, BorderSize, UseBigFont);
        }
    }
    // Draw Client Immediately (because some draw command may not object)
    void Draw2DText(GeoPoint p, String Text, TEXTALIGN_TYPE TextAlign, GLCOLOR Color, GLCOLOR BorderColor,
                    int BorderSize, boolean UseBigFont) {
        FONT Font;
        if (UseBigFont) {
            Font = BigFont;
        } else {
            Font = this.Font;
        }
        // Nothing is drawn until a font has been assigned to Font or BigFont.
        if (Font == null) return;

        GeoPoint _p = new GeoPoint(p);
        // Each delta is half the text extent plus one pixel, and the box spans one delta on each
        // side of the adjusted point. Example: a 40×12 extent gives DeltaX 21 and DeltaY 7;
        // LEFT_BOTTOM moves the centre 21 right and lowers y by 7, so the box runs from x to x +
        // 42.
        Size TextSize = Device.GetTextExtent(Text, "", Font.TextHeight);
        int DeltaX = TextSize.cx / 2 + 1;
        int DeltaY = TextSize.cy / 2 + 1;

        // The alignment names which edge or corner of the box sits on p; the switch moves the box
        // centre away from it.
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


        // Lighting is off while the text draws and is then restored to the engine's EnableLight
        // setting.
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

        // Builds a temporary polyline buffer, draws it without depth writes at the world-XYZ
        // camera position and releases it in the same call; Create3DPolylineBuffer with
        // Draw3DPolylineBuffer keeps the geometry across frames instead.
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
     * The caller owns the returned buffer and must Release it; IsOk is false when the polyline has
     * fewer than two points.
     */
    CDrawPolyline Create3DPolylineBuffer(Matrix4 WorldMatrix, Geo3DPolyline Polyline, GLCOLOR Color, int Width, boolean ConvertToWorldXYZ) {
        Geo3DPolyline _Polyline = new Geo3DPolyline(Polyline);
        if (ConvertToWorldXYZ) WorldMapToWorldXYZ(_Polyline);
        CDrawPolyline DrawPolyline = new CDrawPolyline(Device, this, _Polyline, Color, Width, false);
        return DrawPolyline;
    }

    // Draw Client Immediately  (because some draw command may not object)
    void Draw3DPolylineBuffer(CDrawPolyline PolylineBuffer, Matrix4 WorldMatrix) {
        // Draws with lighting off; unlike Draw3DPolyline it leaves depth writing on.
        if (PolylineBuffer.IsOk()) {
            Device.EnableLight(false);
            PolylineBuffer.Draw(Device, _Pos, WorldMatrix);
            Device.EnableLight(EnableLight);
        }
    }

    // Draw Client Immediately (because some draw command may not object)
    void Draw2DPolyline(GeoPolyline Polyline, GLCOLOR Color, int Width) {
        // Built, drawn and released in one call; only the vertex buffer needs releasing.
        CDrawPolyline2D DrawPolyline2D = new CDrawPolyline2D(Device, Polyline, Color, Width);

        if (DrawPolyline2D.IsOk()) {
            Device.EnableLight(false);
            DrawPolyline2D.Draw(Device);
            Device.EnableLight(EnableLight);
            DrawPolyline2D.v.Release();
        }
    }

    // Draw Client Immediately (because some draw command may not object)
    void DrawRectangle(Rect Rect1, GLCOLOR Color, int Width) {
        // Five points, the last repeating the first, so the outline closes.
        GeoPolyline Polyline = new GeoPolyline();
        Polyline.Buffer.add(new GeoPoint(Rect1.left, Rect1.bottom));
        Polyline.Buffer.add(new GeoPoint(Rect1.right, Rect1.bottom));
        Polyline.Buffer.add(new GeoPoint(Rect1.right, Rect1.top));
        Polyline.Buffer.add(new GeoPoint(Rect1.left, Rect1.top));
        Polyline.Buffer.add(new GeoPoint(Rect1.left, Rect1.bottom));
        Device.EnableLight(false);
        Draw2DPolyline(Polyline, Color, Width);
        Device.EnableLight(EnableLight);
    }

    /**
     * Fills the ground under a band Width pixels wide along the polyline: the band is extruded
     * into a volume, drawn with the stencil fill, and its vertex buffers are released at once.
     * Needs at least two points.
     */
    void DrawSurfacePolyline(Matrix4 WorldMatrix, Geo3DFrustum Frustum, GeoPolyline Polyline, GLCOLOR Color, int Width) {

        if (Polyline.size() > 1) {
            CDrawCmd DrawCmd = new CDrawCmd(this);
            MakePolylineVolumnShadowDrawCmd(Polyline, Width, DrawCmd);
            Device.SetWorldMatrix(WorldMatrix);

            Device.EnableLight(false);
            DoVolumnShadow_Fill(Device, WorldMatrix, Frustum, DrawCmd, Color);
            Device.EnableLight(EnableLight);
            for (int i = 0; i < DrawCmd.VertexBuffer.size(); i++) {
                if (DrawCmd.VertexBuffer.get(i) != null) DrawCmd.VertexBuffer.get(i).Release();
            }
            DrawCmd.RemoveAll();
        }
    }

    void DrawSurfacePolygon(Matrix4 WorldMatrix, Geo3DFrustum Frustum, GeoPolygon Polygon, GLCOLOR Color) {

        GeoPolygonSet PolygonSet = new GeoPolygonSet(Polygon);
        // Fewer than three points draws nothing.
        if (Polygon.size() < 3) return;
        DrawSurfacePolygonSet(WorldMatrix, Frustum, PolygonSet, Color);
    }

    void DrawSurfacePolygonSet(Matrix4 WorldMatrix, Geo3DFrustum Frustum, GeoPolygonSet PolygonSet, GLCOLOR Color)
    {
        // The volume is built for this one draw and released after it.
        CShadowVolumn ShadowVolumn = MakePolygonSetShadowVolumn(PolygonSet);
        DrawSurfaceByShadowVolumn(WorldMatrix, Frustum, ShadowVolumn, Color);
        ShadowVolumn.Release();
    }

    void DrawSurfaceByShadowVolumn(Matrix4 WorldMatrix, Geo3DFrustum Frustum, CShadowVolumn ShadowVolumn, GLCOLOR Color) {
        Device.EnableLight(false);
        DoVolumnShadow_Fill(Device, WorldMatrix, Frustum, ShadowVolumn, Color);
        Device.EnableLight(EnableLight);
    }

    /**
     * Hover query: returns an empty status while moving or within 10 ms of stopping. Otherwise it
     * reads the selection id under pos; the normal layer whose SwiftNumber matches is told the
     * hovered entity and asked for a tooltip, while every other selectable layer gets −1. A
     * custom-layer hit only sets the cursor to pointer.
     */
    MouseStatus GetMouseStatus(GeoPoint pos, AsyncCallback asyncCallback) {
        MouseStatus Ret = new MouseStatus();

        if (Moving) return Ret;
        if ((dorlavex.common.Utility.GetTickCount() - LastStopMovingTickCount) < 10) return Ret;

        String tooltip = null;
        if (TerrainLayer.IsLoad()) {
            DEVICE.SelectStatus selectStatus = Device.GetSelectIndex(pos);
            if (selectStatus != null) {
                if (selectStatus.LayerType == ENUM_LAYERTYPE.NORMAL_LAYER) {
                    for (int i = 0; i < NormalLayers.size(); i++) {
                        if (NormalLayers.get(i) instanceof SelectableLayer) {
                            if (NormalLayers.get(i).SwiftNumber == selectStatus.LayerSN) {
                                ((SelectableLayer) NormalLayers.get(i)).OnEntitySelected(selectStatus.SelectId);
                                String layerTooltip = ((SelectableLayer) NormalLayers.get(i)).GetTooltip(asyncCallback);
                                if (layerTooltip != null) {
                                    // Tooltips from several matching layers are joined together.
                                    if (tooltip == null) tooltip = "";
                                    tooltip += layerTooltip;
                                }
                            } else
                                ((SelectableLayer) NormalLayers.get(i)).OnEntitySelected(-1);
                        }
                    }
                } else if (selectStatus.LayerType == ENUM_LAYERTYPE.CUSTOM_LAYER) {
                    Ret.Cursor = "pointer";
                    for (int i = 0; i < CustDrawLayers.size(); i++) {
                        CCustomLayer Layer = CustDrawLayers.get(i);
                        if (Layer.SwiftNumber == selectStatus.LayerSN) {
                        }
                    }
                }
            } else {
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
     * Starts a viewshed from center. With absHeight false, center.z is a height above ground: the
     * point is moved into the terrain's EPSG when the codes differ and the terrain height is
     * added, or 0 if the lookup throws. The observer is lifted a further 2 and converted to
     * world-map coordinates. Example: z 1.5 over ground at 100 becomes 103.5. Returns false only
     * before Init has created the depth map.
     */
    boolean ViewshedAnalysis(GeoPoint center, float distance, boolean absHeight, GLCOLOR color, float alpha, int epsg) {
        GeoPoint _center = new GeoPoint(center);

        CPanoramaDepthMap PanoramaDepthMap = this.PanoramaDepthMap;
        if (PanoramaDepthMap == null) return false;

        // The depth map receives the raw input z, before any of the adjustments below.
        PanoramaDepthMap.SetHeight(_center.z);

        if (!absHeight) {
            // transfer if epsg not match
            boolean needtransfer = (epsg == TerrainLayer.Epsg) ? false : true;
            if (needtransfer) {
                dorlavex.common.Utility.EPSGTransfer(epsg, TerrainLayer.Epsg, _center);
            }
            // test height and set necessary point height
            double h = 0;
            try {
                h = TerrainLayer.GetAbsHeight(_center);
            } catch (Exception e) {
            }
            _center.z += h;
        }

        IsViewshedAbsHeight = absHeight;

        _center.z += 2;

        MapToWorldMap(_center);
        PanoramaDepthMap.InitCamera(new Geo3DPoint(_center.x, _center.y, _center.z), distance);
        PanoramaDepthMap.SetColor(color, alpha);
        UpdateScreen();

        return true;
    }

    /**
     * Clears the viewshed and requests a redraw; false before Init.
     */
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

    /**
     * Clicks are only queued here; Draw resolves them once the selection buffer is valid.
     */
    void SetMouseClickAt(GeoPoint pos) {
        PosQueueOfSelectIndex.add(pos);
    }

    /**
     * Pops the oldest queued click and searches the selection buffer in a square spiral around it,
     * stopping at the first pixel that has an id. Example: the first nine probes are (0,0), (1,0),
     * (1,1), (0,1), (−1,1), (−1,0), (−1,−1), (0,−1), (1,−1), the 3×3 block around the click.
     */
    private void ProcessMouseClick() {

        if (PosQueueOfSelectIndex.size() == 0) return; // no need to click
        GeoPoint pos = PosQueueOfSelectIndex.remove(0);

        // get pixel shift point
        DEVICE.SelectStatus selectStatus = null;
        // With a tolerance of 2, DoubleRadius is 4, so 16 spiral steps run and only offsets from
        // −2 to 2 are probed.
        int DoubleRadius = TerrainView.ClickToleranceInPixel * 2;
        int x = 0, y = 0, dx = 0, dy = -1;
        int maxI = DoubleRadius * DoubleRadius;

        // execute click search, spiralling outwards from the clicked pixel
        for (int i = 0; i < maxI; i++) {
            if (-DoubleRadius / 2 <= x && x <= DoubleRadius / 2
                    && -DoubleRadius / 2 <= y && y <= DoubleRadius / 2) {
                GeoPoint _pos = new GeoPoint(pos.x + x, pos.y + y);
                selectStatus = Device.GetSelectIndex(_pos);
                if (selectStatus != null)
                    break;
            }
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
            ClearSelect();
        }
        // no search status
        if (selectStatus == null)
            return;

        // The hit is routed by layer type and serial number; a matching normal layer is cast to
        // SelectableLayer here.
        if (selectStatus.LayerType == ENUM_LAYERTYPE.NORMAL_LAYER) {
            for (int i = 0; i < NormalLayers.size(); i++) {
                if (NormalLayers.get(i).SwiftNumber == selectStatus.LayerSN) {
                    ((SelectableLayer)NormalLayers.get(i)).OnEntitySelected(selectStatus.SelectId);
                    NormalLayers.get(i).ClickEntity(selectStatus.SelectId, pos);
                }
            }
        }
        else if (selectStatus.LayerType == ENUM_LAYERTYPE.CUSTOM_LAYER) {
            for (int i = 0; i < CustDrawLayers.size(); i++) {
                if (CustDrawLayers.get(i).SwiftNumber == selectStatus.LayerSN) {
                    CustDrawLayers.get(i).ClickEntity(selectStatus.SelectId, pos);
                }
            }
        }
        else if (selectStatus.LayerType == ENUM_LAYERTYPE.TERRAIN_LAYER)//Terrain
        {
            TerrainLayer.ClickEntity(selectStatus.SelectId, pos);
        }
    }

  /**
   * Builds a closed volume around a polyline for the stencil fill. For each point, positions a
   * half-width to either side are placed at EndHeight, raised by DeltaHeight along the local up
   * vector for the top, converted to world XYZ and made camera-relative. The first command is a
   * triangle strip wrapping the side walls; the second is a triangle list for the bottom face,
   * with extra triangles at turning joints.
   */
  void MakePolylineVolumnShadowDrawCmd(GeoPolyline Polyline, int Width, CDrawCmd DrawCmd){
    DrawCmd.RemoveAll();
    ArrayList<GeoPoint> PolylinePoints = new ArrayList<>();
    for(int i=0; i<Polyline.size(); i++){
      // Consecutive duplicate points are dropped, so no segment has zero length.
      if(i>0 && Polyline.Buffer.get(i).IsEqual(Polyline.Buffer.get(i-1))) continue;
      PolylinePoints.add(Polyline.Buffer.get(i));
    }

    if(PolylinePoints.size()>1) {
      // The volume runs from below zero up to the camera height. Example: Pos.z = 2000 gives
      // EndHeight −200 and DeltaHeight 2200.
      double StartHeight = Pos.z;
      double EndHeight = -  Math.abs(Pos.z)/10;
      double DeltaHeight = StartHeight - EndHeight;

      Geo3DPoint UpVector = new Geo3DPoint();
      Geo3DPoint NorthVector = new Geo3DPoint();
      GetNowCoordinateDirection(UpVector, NorthVector);

      ArrayList<Geo3DPoint> Bottom_RightPoints = new ArrayList<>();
      ArrayList<Geo3DPoint> Bottom_LeftPoints = new ArrayList<>();
      ArrayList<Geo3DPoint> Top_RightPoints = new ArrayList<>();
      ArrayList<Geo3DPoint> Top_LeftPoints = new ArrayList<>();
      Geo3DPoint p;
      int VertexCnt = 0;
      int RightAngleCnt = 0;
      ArrayList<Integer> PointVertexCount_Left = new ArrayList<>();
      ArrayList<Integer> PointVertexCount_Right = new ArrayList<>();
      for (int i = 0; i < PolylinePoints.size(); i++) {
        p = new Geo3DPoint(PolylinePoints.get(i).x, PolylinePoints.get(i).y, GetHeight(PolylinePoints.get(i), false));
        WorldMapToWorldXYZ(p);
        double Dist = _Pos.Distance(p);
        // The world half-width grows with Width and with the distance from the camera to the
        // point, and shrinks as the view height grows.
        double HelfWorldWidth = ((Width * Dist) * 0.41421356237309503 / TerrainView.getHeight());
        double RealHelfWorldWidth = HelfWorldWidth;
        if (i == 0) {
          // End points use their single adjacent segment; RightV is that segment's direction
          // crossed with +Z, normalised.
          Geo3DPoint RightV = new Geo3DPoint(PolylinePoints.get(1).x - PolylinePoints.get(0).x, PolylinePoints.get(1).y - PolylinePoints.get(0).y, 0.0d);
          RightV = RightV.CrossProduct(new Geo3DPoint(0.0d, 0.0d, 1.0d));
          RightV.Normalize();

          Geo3DPoint p1 = new Geo3DPoint(PolylinePoints.get(i).x, PolylinePoints.get(i).y, EndHeight);
          p1 = p1.Plus(RightV.Mul(HelfWorldWidth));
          WorldMapToWorldXYZ(p1);

          p1.SubSelf(_Pos);
          Bottom_RightPoints.add(p1);
          VertexCnt++;

          p1 = p1.Plus(UpVector.Mul(DeltaHeight));
          Top_RightPoints.add(p1);
          VertexCnt++;

          Geo3DPoint p2 = new Geo3DPoint(PolylinePoints.get(i).x, PolylinePoints.get(i).y, EndHeight);
          p2 = p2.Sub(RightV.Mul(HelfWorldWidth));
          WorldMapToWorldXYZ(p2);

          p2.SubSelf(_Pos);
          Bottom_LeftPoints.add(p2);
          VertexCnt++;

          p2 = p2.Plus(UpVector.Mul(DeltaHeight));
          Top_LeftPoints.add(p2);
          VertexCnt++;
          PointVertexCount_Left.add(1);
          PointVertexCount_Right.add(1);
        } else if (i == PolylinePoints.size() - 1) {
          Geo3DPoint RightV = new Geo3DPoint(PolylinePoints.get(PolylinePoints.size()-1).x - PolylinePoints.get(PolylinePoints.size()-2).x, PolylinePoints.get(PolylinePoints.size()-1).y - PolylinePoints.get(PolylinePoints.size()-2).y, 0.0d);
          RightV = RightV.CrossProduct(new Geo3DPoint(0.0d, 0.0d, 1.0d));
          RightV.Normalize();

          Geo3DPoint p1 = new Geo3DPoint(PolylinePoints.get(i).x, PolylinePoints.get(i).y,  EndHeight);
          p1 = p1.Plus(RightV.Mul(HelfWorldWidth));
          WorldMapToWorldXYZ(p1);

          p1.SubSelf(_Pos);
          Bottom_RightPoints.add(p1);
          VertexCnt++;

          p1 = p1.Plus(UpVector.Mul(DeltaHeight));
          Top_RightPoints.add(p1);
          VertexCnt++;

          Geo3DPoint p2 = new Geo3DPoint(PolylinePoints.get(i).x, PolylinePoints.get(i).y, EndHeight);
          p2 = p2.Sub(RightV.Mul(HelfWorldWidth));
          WorldMapToWorldXYZ(p2);

          p2.SubSelf(_Pos);
          Bottom_LeftPoints.add(p2);
          VertexCnt++;

          p2 = p2.Plus(UpVector.Mul(DeltaHeight));
          Top_LeftPoints.add(p2);
          VertexCnt++;
          PointVertexCount_Left.add(1);
          PointVertexCount_Right.add(1);
        } else {

          // V1 is the outgoing and V2 the incoming direction; the sign of the z of V2 × V1 tells
          // which way the line turns, and so which side gets two corner points.
          Geo3DPoint V1 = new Geo3DPoint(PolylinePoints.get(i+1).x - PolylinePoints.get(i).x, PolylinePoints.get(i+1).y - PolylinePoints.get(i).y, 0.0);
          double V1Len = V1.GetLength();
          V1.Normalize();

          Geo3DPoint V2 = new Geo3DPoint(PolylinePoints.get(i).x - PolylinePoints.get(i-1).x, PolylinePoints.get(i).y - PolylinePoints.get(i-1).y, 0.0);
          double V2Len = V2.GetLength();
          V2.Normalize();

          if(V2.x==0.0 && V2.y==0.0){
            continue;
          }

          V2.Normalize();
          Geo3DPoint PolylineDirection = V2.CrossProduct(V1);

          // z < 0: the Left side gets two points, one offset perpendicular to each adjacent
          // segment, while the Right side gets one mitred point.
          if(PolylineDirection.z<0) {
            Geo3DPoint RightV = V2.CrossProduct(new Geo3DPoint(0.0d, 0.0d, 1.0d));
            RightV.Normalize();
            p = new Geo3DPoint(PolylinePoints.get(i).x, PolylinePoints.get(i).y, EndHeight);
            p = p.Sub(RightV.Mul(HelfWorldWidth));
            WorldMapToWorldXYZ(p, p);
            p.SubSelf(_Pos);
            Bottom_LeftPoints.add(p);
            VertexCnt++;

            p = p.Plus(UpVector.Mul(DeltaHeight));
            Top_LeftPoints.add(p);
            VertexCnt++;

            RightV = V1.CrossProduct(new Geo3DPoint(0.0d, 0.0d, 1.0d));
            RightV.Normalize();
            p = new Geo3DPoint(PolylinePoints.get(i).x, PolylinePoints.get(i).y, EndHeight);
            p = p.Sub(RightV.Mul(HelfWorldWidth));
            WorldMapToWorldXYZ(p, p);
            p.SubSelf(_Pos);
            Bottom_LeftPoints.add(p);
            VertexCnt++;

            p = p.Plus(UpVector.Mul(DeltaHeight));
            Top_LeftPoints.add(p);
            VertexCnt++;
            RightV = V1.Plus(V2);
            RightV.Normalize();

            Geo3DPoint RightV1 = new Geo3DPoint(-RightV.y, RightV.x, 0.0d);
            Geo3DPoint V2Cross = V2.CrossProduct(new Geo3DPoint(0, 0, 1));
            double cosTheta = RightV1.DotProduct(V2Cross);

            // The miter length is the half-width divided by cosTheta, the cosine between the
            // bisector's normal and the incoming segment's right normal. Example: a 90° turn gives
            // cosTheta ≈ 0.707, so the miter is ≈ 1.414 half-widths and its reach along the
            // segments is one half-width.
            HelfWorldWidth = RealHelfWorldWidth / cosTheta;
            double sinTheta = Math.sin(Math.acos(cosTheta));
            double RightVLengthSinTheta = Math.abs(HelfWorldWidth*sinTheta);
            double RightVLength = Math.abs(HelfWorldWidth);
            // If that reach exceeds either adjacent segment's length, the miter is replaced by the
            // plain perpendicular offset of the longer segment: V·len + perp·w − V·len leaves
            // perp·w.
            if((RightVLengthSinTheta/V1Len)>1 || (RightVLengthSinTheta/V2Len)>1) {
              if(V1Len>V2Len) {
                Geo3DPoint NextRightV = V1.Mul(V1Len).Plus(V1.CrossProduct(new Geo3DPoint(0.0d, 0.0d, 1.0d)).Mul(RealHelfWorldWidth));
                RightV1 = NextRightV.Plus(V1.Mul(-1.0d).Mul(V1Len));
              }
              else {
                Geo3DPoint PrevRightV = V2.Mul(V2Len).Plus(V2.CrossProduct(new Geo3DPoint(0.0d, 0.0d, 1.0d)).Mul(RealHelfWorldWidth));
                RightV1 = PrevRightV.Plus(V2.Mul(-1.0d).Mul(V2Len));
              }
            }
            else RightV1 = RightV1.Mul(HelfWorldWidth);


            Geo3DPoint p3 = new Geo3DPoint(PolylinePoints.get(i).x, PolylinePoints.get(i).y, EndHeight);
            p3 = p3.Plus(RightV1);
            WorldMapToWorldXYZ(p3);

            p3.SubSelf(_Pos);
            Bottom_RightPoints.add(p3);
            VertexCnt++;

            p3 = p3.Plus(UpVector.Mul(DeltaHeight));
            Top_RightPoints.add(p3);
            VertexCnt++;

            // The per-point counts record how many points each side contributed; the bottom-face
            // builder reads them to add a joint triangle.
            PointVertexCount_Left.add(2);
            PointVertexCount_Right.add(1);
          } else if (PolylineDirection.z>0){
            Geo3DPoint RightV = V2.CrossProduct(new Geo3DPoint(0.0d, 0.0d, 1.0d));
            RightV.Normalize();
            p = new Geo3DPoint(PolylinePoints.get(i).x, PolylinePoints.get(i).y, EndHeight);
            p = p.Plus(RightV.Mul(HelfWorldWidth));
            WorldMapToWorldXYZ(p, p);
            p.SubSelf(_Pos);
            Bottom_RightPoints.add(p);
            VertexCnt++;

            p = p.Plus(UpVector.Mul(DeltaHeight));
            Top_RightPoints.add(p);
            VertexCnt++;

            RightV = V1.CrossProduct(new Geo3DPoint(0.0d, 0.0d, 1.0d));
            RightV.Normalize();
            p = new Geo3DPoint(PolylinePoints.get(i).x, PolylinePoints.get(i).y, EndHeight);
            p = p.Plus(RightV.Mul(HelfWorldWidth));
            WorldMapToWorldXYZ(p);
            p.SubSelf(_Pos);
            Bottom_RightPoints.add(p);
            VertexCnt++;

            p = p.Plus(UpVector.Mul(DeltaHeight));
            Top_RightPoints.add(p);
            VertexCnt++;

            RightV = V1.Plus(V2);
            Geo3DPoint V2Cross = V2.CrossProduct(new Geo3DPoint(0, 0, 1));
            RightV.Normalize();
            RightV = new Geo3DPoint(-RightV.y, RightV.x, 0.0d);

            double cosTheta = RightV.DotProduct(V2Cross);
            double HelfWorldWidth1 = RealHelfWorldWidth / cosTheta;
            double sinTheta = Math.sin(Math.acos(cosTheta));
            double RightVLengthSinTheta = Math.abs(HelfWorldWidth1*sinTheta);
            double RightVLength = Math.abs(HelfWorldWidth1);
            if((RightVLengthSinTheta/V1Len)>1 || (RightVLengthSinTheta/V2Len)>1) {
              if(V1Len>V2Len) {
                Geo3DPoint NextRightV = V1.Mul(V1Len).Plus(V1.CrossProduct(new Geo3DPoint(0.0d, 0.0d, 1.0d)).Mul(RealHelfWorldWidth));
                RightV = NextRightV.Plus(V1.Mul(-1.0d).Mul(V1Len));
              }
              else {
                Geo3DPoint PrevRightV = V2.Mul(V2Len).Plus(V2.CrossProduct(new Geo3DPoint(0.0d, 0.0d, 1.0d)).Mul(RealHelfWorldWidth));
                RightV = PrevRightV.Plus(V2.Mul(-1.0d).Mul(V2Len));
              }
            }
            else RightV = RightV.Mul(HelfWorldWidth1);



            Geo3DPoint p3 = new Geo3DPoint(PolylinePoints.get(i).x, PolylinePoints.get(i).y,  EndHeight);
            p3 = p3.Sub(RightV);
            WorldMapToWorldXYZ(p3);

            p3.SubSelf(_Pos);
            Bottom_LeftPoints.add(p3);
            VertexCnt++;

            p3 = p3.Plus(UpVector.Mul(DeltaHeight));
            Top_LeftPoints.add(p3);
            VertexCnt++;

            PointVertexCount_Left.add(1);
            PointVertexCount_Right.add(2);
          }
          else {
            // Collinear segments, or a full reversal, get one point per side; RightAngleCnt counts
            // such joints, which get no extra bottom triangle.
            Geo3DPoint RightV = V2.CrossProduct(new Geo3DPoint(0.0d, 0.0d, 1.0d));
            RightV.Normalize();
            p = new Geo3DPoint(PolylinePoints.get(i).x, PolylinePoints.get(i).y, EndHeight);
            p = p.Plus(RightV.Mul(HelfWorldWidth));
            WorldMapToWorldXYZ(p);

            p.SubSelf(_Pos);
            Bottom_RightPoints.add(p);
            VertexCnt++;

            p = p.Plus(UpVector.Mul(DeltaHeight));
            Top_RightPoints.add(p);
            VertexCnt++;

            p = new Geo3DPoint(PolylinePoints.get(i).x, PolylinePoints.get(i).y, EndHeight);
            p = p.Sub(RightV.Mul(HelfWorldWidth));
            WorldMapToWorldXYZ(p);

            p.SubSelf(_Pos);
            Bottom_LeftPoints.add(p);
            VertexCnt++;

            p = p.Plus(UpVector.Mul(DeltaHeight));
            Top_LeftPoints.add(p);
            VertexCnt++;

            RightAngleCnt++;
            PointVertexCount_Left.add(1);
            PointVertexCount_Right.add(1);
          }
        }
      }

      CVertexArray VertexArray = new CVertexArray();
      VERTEX Vertex= new VERTEX();
      int VertexCount = 0;
      // The strip walks the Right top/bottom pairs forward and the Left pairs backward, then
      // repeats the first Right pair to close the wall, hence VertexCnt + 2.
      VertexArray.Init(2+VertexCnt,1);
      for(int i=0; i<Top_RightPoints.size(); i++){
        VertexArray.Set(VertexCount++, Vertex.SetX(Top_RightPoints.get(i).x).SetY(Top_RightPoints.get(i).y).SetZ(Top_RightPoints.get(i).z));
        VertexArray.Set(VertexCount++, Vertex.SetX(Bottom_RightPoints.get(i).x).SetY(Bottom_RightPoints.get(i).y).SetZ(Bottom_RightPoints.get(i).z));
      }
      for(int i=Top_LeftPoints.size()-1; i>=0; i--){
        VertexArray.Set(VertexCount++, Vertex.SetX(Top_LeftPoints.get(i).x).SetY(Top_LeftPoints.get(i).y).SetZ(Top_LeftPoints.get(i).z));
        VertexArray.Set(VertexCount++, Vertex.SetX(Bottom_LeftPoints.get(i).x).SetY(Bottom_LeftPoints.get(i).y).SetZ(Bottom_LeftPoints.get(i).z));
      }
      VertexArray.Set(VertexCount++, Vertex.SetX(Top_RightPoints.get(0).x).SetY(Top_RightPoints.get(0).y).SetZ(Top_RightPoints.get(0).z));
      VertexArray.Set(VertexCount++, Vertex.SetX(Bottom_RightPoints.get(0).x).SetY(Bottom_RightPoints.get(0).y).SetZ(Bottom_RightPoints.get(0).z));

      {
        VERTEXBUFFER VertexBuffer = Device.CreateVertexBuffer(ENUM_BUF_USAGE.DYNAMIC_DRAW, ENUM_FVF.XYZ, VertexArray.Detach());
        DrawCmd.Add(ENUM_PRIMITIVE.TRIANGLE_STRIP, ENUM_FVF.XYZ, VertexCount, VertexBuffer);
      }

      VertexCount = 0;
      int RightIndex = 0;
      int LeftIndex = 0;
      // Bottom-face size: 6 vertices per segment plus 3 per turning joint, which for n points and
      // R straight joints is 6(n−1) + 3(n−2−R), the same value as this expression. Example: 4
      // points with one straight joint need 18 + 3 = 21.
      VertexArray.Init((3*3 - 3) + (PolylinePoints.size()-2)*3*3 -(RightAngleCnt*3), 1);
      // RightIndex and LeftIndex walk the side lists; a side with an extra joint point advances
      // one further step.
      for(int i=0; i<PolylinePoints.size()-1; i++) {
        VertexArray.Set(VertexCount++, Vertex.SetX(Bottom_RightPoints.get(RightIndex).x).SetY(Bottom_RightPoints.get(RightIndex).y).SetZ(Bottom_RightPoints.get(RightIndex).z));
        VertexArray.Set(VertexCount++, Vertex.SetX(Bottom_LeftPoints.get(LeftIndex).x).SetY(Bottom_LeftPoints.get(LeftIndex).y).SetZ(Bottom_LeftPoints.get(LeftIndex).z));
        VertexArray.Set(VertexCount++, Vertex.SetX(Bottom_RightPoints.get(RightIndex + 1).x).SetY(Bottom_RightPoints.get(RightIndex + 1).y).SetZ(Bottom_RightPoints.get(RightIndex + 1).z));

        VertexArray.Set(VertexCount++, Vertex.SetX(Bottom_RightPoints.get(RightIndex+1).x).SetY(Bottom_RightPoints.get(RightIndex+1).y).SetZ(Bottom_RightPoints.get(RightIndex+1).z));
        VertexArray.Set(VertexCount++, Vertex.SetX(Bottom_LeftPoints.get(LeftIndex).x).SetY(Bottom_LeftPoints.get(LeftIndex).y).SetZ(Bottom_LeftPoints.get(LeftIndex).z));
        VertexArray.Set(VertexCount++, Vertex.SetX(Bottom_LeftPoints.get(LeftIndex+1).x).SetY(Bottom_LeftPoints.get(LeftIndex+1).y).SetZ(Bottom_LeftPoints.get(LeftIndex+1).z));

        if(2 == PointVertexCount_Right.get(i)) {
          VertexArray.Set(VertexCount++, Vertex.SetX(Bottom_RightPoints.get(RightIndex + 1).x).SetY(Bottom_RightPoints.get(RightIndex + 1).y).SetZ(Bottom_RightPoints.get(RightIndex + 1).z));
          VertexArray.Set(VertexCount++, Vertex.SetX(Bottom_LeftPoints.get(LeftIndex + 1).x).SetY(Bottom_LeftPoints.get(LeftIndex + 1).y).SetZ(Bottom_LeftPoints.get(LeftIndex + 1).z));
          VertexArray.Set(VertexCount++, Vertex.SetX(Bottom_RightPoints.get(RightIndex + 2).x).SetY(Bottom_RightPoints.get(RightIndex + 2).y).SetZ(Bottom_RightPoints.get(RightIndex + 2).z));
          RightIndex++;
        }
        if(2 == PointVertexCount_Left.get(i)) {
          VertexArray.Set(VertexCount++, Vertex.SetX(Bottom_RightPoints.get(RightIndex + 1).x).SetY(Bottom_RightPoints.get(RightIndex + 1).y).SetZ(Bottom_RightPoints.get(RightIndex + 1).z));
          VertexArray.Set(VertexCount++, Vertex.SetX(Bottom_LeftPoints.get(LeftIndex + 1).x).SetY(Bottom_LeftPoints.get(LeftIndex + 1).y).SetZ(Bottom_LeftPoints.get(LeftIndex + 1).z));
          VertexArray.Set(VertexCount++, Vertex.SetX(Bottom_LeftPoints.get(LeftIndex + 2).x).SetY(Bottom_LeftPoints.get(LeftIndex + 2).y).SetZ(Bottom_LeftPoints.get(LeftIndex + 2).z));
          LeftIndex++;
        }
        RightIndex++;
        LeftIndex++;
      }

      VERTEXBUFFER VertexBuffer = Device.CreateVertexBuffer(ENUM_BUF_USAGE.DYNAMIC_DRAW, ENUM_FVF.XYZ, VertexArray.Detach());
      DrawCmd.Add(ENUM_PRIMITIVE.TRIANGLES, ENUM_FVF.XYZ, VertexCount, VertexBuffer);
    }
  }

    /**
     * Builds a closed prism from the polygon set for the stencil fill: the tessellated triangles
     * form a bottom cap at EndHeight (−500) and a top cap at StartHeight (15000), and each ring
     * edge adds a side quad as two triangles. Every vertex is converted to world XYZ and stored
     * relative to a centre point, the set's centre raised to 1000, which CShadowVolumn receives.
     */
    CShadowVolumn MakePolygonSetShadowVolumn(GeoPolygonSet PolygonSet) {
        //Center2D.z 當成平面座標的z值,再做WorldMapToWorldXYZ
        GeoPoint Center2D = PolygonSet.GetCenter();
        Center2D.z = 1000;
        Geo3DPoint Center = new Geo3DPoint(Center2D.x, Center2D.y, Center2D.z);
        WorldMapToWorldXYZ(Center);
        double StartHeight = 15000;
        double EndHeight = -500;
        GeoPoint[] TessPoints = Utility.Tess(PolygonSet);
        int length = TessPoints.length;
        int step = 3;
        double[] PointsStart = new double[(length * step)];
        for (int idx = 0; idx < TessPoints.length; ++idx) {
            PointsStart[(idx * step) + 0] = TessPoints[idx].x;
            PointsStart[(idx * step) + 1] = TessPoints[idx].y;
            PointsStart[(idx * step) + 2] = TessPoints[idx].z;
        }
        // PointsEnd starts as a copy, so both caps share the same triangle order.
        double[] PointsEnd = PointsStart.clone();
        //先把上下的地面頂點轉換成中心相對座標,再填進去shadowvolumn

        // 先把PointsStart ,PointsEnd換算成相對於中心的3D世界座標
        Geo3DPoint TempWorldXYZPoint = new Geo3DPoint();
        if (PointsStart.length > 0) {
            for (int idx = 0; idx < (PointsStart.length / step); step = 3, ++idx) {
                TempWorldXYZPoint.x = PointsStart[(idx * step) + 0];
                TempWorldXYZPoint.y = PointsStart[(idx * step) + 1];
                TempWorldXYZPoint.z = StartHeight;
                WorldMapToWorldXYZ(TempWorldXYZPoint);
                PointsStart[(idx * step) + 0] = (TempWorldXYZPoint.x - Center.x);
                PointsStart[(idx * step) + 1] = (TempWorldXYZPoint.y - Center.y);
                PointsStart[(idx * step) + 2] = (TempWorldXYZPoint.z - Center.z);
                TempWorldXYZPoint.x = PointsEnd[(idx * step) + 0];
                TempWorldXYZPoint.y = PointsEnd[(idx * step) + 1];
                TempWorldXYZPoint.z = EndHeight;
                WorldMapToWorldXYZ(TempWorldXYZPoint);
                PointsEnd[(idx * step) + 0] = (TempWorldXYZPoint.x - Center.x);
                PointsEnd[(idx * step) + 1] = (TempWorldXYZPoint.y - Center.y);
                PointsEnd[(idx * step) + 2] = (TempWorldXYZPoint.z - Center.z);
            }
        }
        //輪廓的上下面
        GeoPolygonSet PolygonSet_Bottom = new GeoPolygonSet(PolygonSet);
        GeoPolygonSet PolygonSet_Top = new GeoPolygonSet(PolygonSet);
        if (PolygonSet_Bottom.Bounds.size() > 0) {
            for (int idx = 0; idx < PolygonSet_Bottom.Bounds.size(); ++idx) {
                if (PolygonSet_Bottom.Bounds.get(idx).size() > 0) {
                    for (int j = 0; j < PolygonSet_Bottom.Bounds.get(idx).size(); ++j) {
                        PolygonSet_Bottom.Bounds.get(idx).get(j).z = EndHeight;
                        WorldMapToWorldXYZ(PolygonSet_Bottom.Bounds.get(idx).get(j));
                        PolygonSet_Bottom.Bounds.get(idx).get(j).x -= Center.x;
                        PolygonSet_Bottom.Bounds.get(idx).get(j).y -= Center.y;
                        PolygonSet_Bottom.Bounds.get(idx).get(j).z -= Center.z;
                        PolygonSet_Top.Bounds.get(idx).get(j).z = StartHeight;
                        WorldMapToWorldXYZ(PolygonSet_Top.Bounds.get(idx).get(j));
                        PolygonSet_Top.Bounds.get(idx).get(j).x -= Center.x;
                        PolygonSet_Top.Bounds.get(idx).get(j).y -= Center.y;
                        PolygonSet_Top.Bounds.get(idx).get(j).z -= Center.z;
                    }
                }
            }
        }
        if (PolygonSet_Bottom.Holes.size() > 0) {//洞的上下面
            for (int idx = 0; idx < PolygonSet_Bottom.Holes.size(); ++idx) {
                if (PolygonSet_Bottom.Holes.get(idx).size() > 0) {
                    for (int j = 0; j < PolygonSet_Bottom.Holes.get(idx).size(); ++j) {
                        PolygonSet_Bottom.Holes.get(idx).get(j).z = EndHeight;
                        WorldMapToWorldXYZ(PolygonSet_Bottom.Holes.get(idx).get(j));
                        PolygonSet_Bottom.Holes.get(idx).get(j).x -= Center.x;
                        PolygonSet_Bottom.Holes.get(idx).get(j).y -= Center.y;
                        PolygonSet_Bottom.Holes.get(idx).get(j).z -= Center.z;
                        PolygonSet_Top.Holes.get(idx).get(j).z = StartHeight;
                        WorldMapToWorldXYZ(PolygonSet_Top.Holes.get(idx).get(j));
                        PolygonSet_Top.Holes.get(idx).get(j).x -= Center.x;
                        PolygonSet_Top.Holes.get(idx).get(j).y -= Center.y;
                        PolygonSet_Top.Holes.get(idx).get(j).z -= Center.z;
                    }
                }
            }
        }
        //上下面的頂點數: (PointsStart.length / 3) * 2 == 點數 * 2
        int AllVertexCount = ((PointsStart.length / 3) * 2);
        CVertexArray VertexArray = new CVertexArray();
        //頂點數
        int VertexCount = 0;

        int idx;
        // The sides add 6 vertices per ring point. Example: a square with no holes tessellated
        // into 2 triangles (6 points) needs 12 cap vertices and 24 side vertices, 36 in all.
        for (idx = 0; idx < PolygonSet_Bottom.Bounds.size(); ++idx) {
            AllVertexCount += (PolygonSet_Bottom.Bounds.get(idx).size() * 3 * 2);//側面: 每個邊兩個三角形 * 3個點
        }
        for (idx = 0; idx < PolygonSet_Bottom.Holes.size(); ++idx) {
            AllVertexCount += (PolygonSet_Bottom.Holes.get(idx).size() * 3 * 2);//側面: 每個邊兩個三角形 * 3個點
        }
        VertexArray.Init(AllVertexCount, 1);
        //輪廓側面
        if (PolygonSet_Bottom.Bounds.size() > 0) {
            for (idx = 0; idx < PolygonSet_Bottom.Bounds.size(); ++idx) {
                if (PolygonSet_Bottom.Bounds.get(idx).size() > 0) {
                    GeoPolygon Polygon_Bottom = PolygonSet_Bottom.Bounds.get(idx), Polygon_Top = PolygonSet_Top.Bounds.get
                            (idx);
                    VERTEX vertex = new VERTEX();
                    // Outer rings are walked backwards and holes forwards, so the two kinds of
                    // wall get opposite winding.
                    for (int j = (Polygon_Bottom.size() - 1); j >= 0; --j) {
                        int next_j = ((((j - 1) + Polygon_Bottom.size()) % Polygon_Bottom.size()));//求下一個點的idx
                        Geo3DPoint[] p = {
                                new Geo3DPoint(Polygon_Bottom.Buffer.get(j)),
                                new Geo3DPoint(Polygon_Top.Buffer.get(j)),
                                new Geo3DPoint(Polygon_Bottom.Buffer.get(next_j)),
                                new Geo3DPoint(Polygon_Top.Buffer.get(next_j))};
                        VertexArray.Set(VertexCount++, vertex.SetX(p[0].x).SetY(p[0].y).SetZ(p[0].z));
                        VertexArray.Set(VertexCount++, vertex.SetX(p[2].x).SetY(p[2].y).SetZ(p[2].z));
                        VertexArray.Set(VertexCount++, vertex.SetX(p[3].x).SetY(p[3].y).SetZ(p[3].z));

                        VertexArray.Set(VertexCount++, vertex.SetX(p[0].x).SetY(p[0].y).SetZ(p[0].z));
                        VertexArray.Set(VertexCount++, vertex.SetX(p[3].x).SetY(p[3].y).SetZ(p[3].z));
                        VertexArray.Set(VertexCount++, vertex.SetX(p[1].x).SetY(p[1].y).SetZ(p[1].z));
                    }
                }
            }
        }
        //洞側面
        if (PolygonSet_Bottom.Holes.size() > 0) {
            for (idx = 0; idx < PolygonSet_Bottom.Holes.size(); ++idx) {
                if (PolygonSet_Bottom.Holes.get(idx).size() > 0) {
                    GeoPolygon Polygon_Bottom = PolygonSet_Bottom.Holes.get(idx), Polygon_Top = PolygonSet_Top.Holes.get(idx);
                    VERTEX vertex = new VERTEX();
                    for (int j = 0; j < Polygon_Bottom.size(); ++j) {
                        int next_j = (j + 1) % Polygon_Bottom.size();//求下一個點的idx
                        Geo3DPoint[] p = {
                                new Geo3DPoint(Polygon_Bottom.Buffer.get(j)),
                                new Geo3DPoint(Polygon_Top.Buffer.get(j)),
                                new Geo3DPoint(Polygon_Bottom.Buffer.get(next_j)),
                                new Geo3DPoint(Polygon_Top.Buffer.get(next_j))};
                        VertexArray.Set(VertexCount++, vertex.SetX(p[0].x).SetY(p[0].y).SetZ(p[0].z));
                        VertexArray.Set(VertexCount++, vertex.SetX(p[2].x).SetY(p[2].y).SetZ(p[2].z));
                        VertexArray.Set(VertexCount++, vertex.SetX(p[3].x).SetY(p[3].y).SetZ(p[3].z));

                        VertexArray.Set(VertexCount++, vertex.SetX(p[0].x).SetY(p[0].y).SetZ(p[0].z));
                        VertexArray.Set(VertexCount++, vertex.SetX(p[3].x).SetY(p[3].y).SetZ(p[3].z));
                        VertexArray.Set(VertexCount++, vertex.SetX(p[1].x).SetY(p[1].y).SetZ(p[1].z));
                    }
                }
            }
        }
        //然後是上下面(三角化後的三角形)
        VERTEX vertex = new VERTEX();
        // seg counts tessellated points three at a time; each triangle adds its bottom copy in
        // reverse order (p2, p1, p0) and its top copy forward, so the caps have opposite winding.
        for (int seg = 0; seg < (PointsStart.length / 3); seg += 3) {
            //每個三角形: 上下各一個三角形 == 6個頂點
            int p0Index = (seg + 0) * 3, p1Index = (seg + 1) * 3, p2Index = (seg + 2) * 3;
            VertexArray.Set(VertexCount++, vertex.SetX(PointsEnd[p2Index]).SetY(PointsEnd[p2Index + 1]).SetZ(PointsEnd[p2Index +
                    2]));
            VertexArray.Set(VertexCount++, vertex.SetX(PointsEnd[p1Index]).SetY(PointsEnd[p1Index + 1]).SetZ(PointsEnd[p1Index +
                    2]));
            VertexArray.Set(VertexCount++, vertex.SetX(PointsEnd[p0Index]).SetY(PointsEnd[p0Index + 1]).SetZ(PointsEnd[p0Index +
                    2]));
            VertexArray.Set(VertexCount++, vertex.SetX(PointsStart[p0Index]).SetY(PointsStart[p0Index + 1]).SetZ
                    (PointsStart[p0Index +
                            2]));
            VertexArray.Set(VertexCount++, vertex.SetX(PointsStart[p1Index]).SetY(PointsStart[p1Index + 1]).SetZ
                    (PointsStart[p1Index + 2]));
            VertexArray.Set(VertexCount++, vertex.SetX(PointsStart[p2Index]).SetY(PointsStart[p2Index + 1]).SetZ
                    (PointsStart[p2Index +
                            2]));
        }
        return new CShadowVolumn(this, VertexArray, AllVertexCount, Center);
    }

    /**
     * Draws the volume into the stencil buffer only: colour writes off and culling off, with one
     * winding incrementing and the other decrementing, both with wrap, through the second stencil
     * op. Pixels where those counts don't cancel end up non-zero. Colour writes are restored
     * afterwards, but culling is left at NONE.
     */
    void MakeStencilMask(DEVICE Device, Matrix4 WorldMatrix, Geo3DFrustum Frustum, CShadowVolumn DrawSrc) {
        Device.EnableColorWritable(false, false, false, false);
        Device.SetStencilFun_CW(ENUM_COMPARE_FUN.ALWAYS, 0, 0xFFFFFFFF);
        Device.SetStencilOp_CW(ENUM_STENCIL_OP.KEEP, ENUM_STENCIL_OP.INCR_WRAP, ENUM_STENCIL_OP.KEEP);
        Device.SetStencilFun_CCW(ENUM_COMPARE_FUN.ALWAYS, 0, 0xFFFFFFFF);
        Device.SetStencilOp_CCW(ENUM_STENCIL_OP.KEEP, ENUM_STENCIL_OP.DECR_WRAP, ENUM_STENCIL_OP.KEEP);
        Device.SetCullType(ENUM_CULL_TYPE.NONE);
        DrawSrc.Draw(Device, WorldMatrix, Frustum);
        Device.EnableColorWritable(true, true, true, true);
    }

    void MakeStencilMask(DEVICE Device, Matrix4 WorldMatrix, Geo3DFrustum Frustum, CDrawCmd DrawSrc) {
        Device.EnableColorWritable(false, false, false, false);
        Device.SetStencilFun_CW(ENUM_COMPARE_FUN.ALWAYS, 0, 0xFFFFFFFF);
        Device.SetStencilOp_CW(ENUM_STENCIL_OP.KEEP, ENUM_STENCIL_OP.INCR_WRAP, ENUM_STENCIL_OP.KEEP);
        Device.SetStencilFun_CCW(ENUM_COMPARE_FUN.ALWAYS, 0, 0xFFFFFFFF);
        Device.SetStencilOp_CCW(ENUM_STENCIL_OP.KEEP, ENUM_STENCIL_OP.DECR_WRAP, ENUM_STENCIL_OP.KEEP);
        Device.SetCullType(ENUM_CULL_TYPE.NONE);
        DrawSrc.Draw(Device);
        Device.EnableColorWritable(true, true, true, true);
    }

    /**
     * Two passes. The mask pass runs with depth test on and depth writes off, so the stencil
     * counts depend on the scene already in the depth buffer; then the volume is drawn again with
     * depth test off, a flat constant colour and stencil NOTEQUAL 0, painting exactly the marked
     * pixels. The ZERO ops reset each painted pixel's stencil to 0, so the next volume starts
     * clean.
     */
    void DoVolumnShadow_Fill(DEVICE Device, Matrix4 WorldMatrix, Geo3DFrustum Frustum, CShadowVolumn DrawSrc, GLCOLOR
            Color) {
        Device.EnableDepthTest(true);
        Device.EnableDepthWritable(false);
        Device.EnableStencilTest(true);
        MakeStencilMask(Device, WorldMatrix, Frustum, DrawSrc);
        Device.SetCullType(ENUM_CULL_TYPE.NONE);
        Device.EnableDepthTest(false);
        Device.SetColorOp(0, ENUM_TSS_OP.SELECTARG1);
        Device.SetColorArg1(0, ENUM_TSS_ARG.TFACTOR);
        Device.SetAlphaOp(0, ENUM_TSS_OP.SELECTARG1);
        Device.SetAlphaArg1(0, ENUM_TSS_ARG.TFACTOR);
        Device.SetConstColor(0, Color);
        Device.SetStencilOp(ENUM_STENCIL_OP.ZERO, ENUM_STENCIL_OP.ZERO, ENUM_STENCIL_OP.ZERO);
        Device.SetStencilFun(ENUM_COMPARE_FUN.NOTEQUAL, 0, 0xFFFFFFFF);
        DrawSrc.Draw(Device, WorldMatrix, Frustum);
        Device.EnableStencilTest(false);
        Device.EnableDepthWritable(true);
        Device.EnableDepthTest(true);
    }

    /**
     * The same two passes for a CDrawCmd, which draws with the default shader.
     */
    void DoVolumnShadow_Fill(DEVICE Device, Matrix4 WorldMatrix, Geo3DFrustum Frustum, CDrawCmd DrawSrc, GLCOLOR Color) {
        Device.EnableDepthTest(true);
        Device.EnableDepthWritable(false);
        Device.EnableStencilTest(true);
        MakeStencilMask(Device, WorldMatrix, Frustum, DrawSrc);
        Device.SetCullType(ENUM_CULL_TYPE.NONE);
        Device.EnableDepthTest(false);
        Device.SetColorOp(0, ENUM_TSS_OP.SELECTARG1);
        Device.SetColorArg1(0, ENUM_TSS_ARG.TFACTOR);
        Device.SetAlphaOp(0, ENUM_TSS_OP.SELECTARG1);
        Device.SetAlphaArg1(0, ENUM_TSS_ARG.TFACTOR);
        Device.SetConstColor(0, Color);
        Device.SetStencilOp(ENUM_STENCIL_OP.ZERO, ENUM_STENCIL_OP.ZERO, ENUM_STENCIL_OP.ZERO);
        Device.SetStencilFun(ENUM_COMPARE_FUN.NOTEQUAL, 0, 0xFFFFFFFF);
        DrawSrc.Draw(Device);
        Device.EnableStencilTest(false);
        Device.EnableDepthWritable(true);
        Device.EnableDepthTest(true);
    }

    /**
     * Shader for CDrawPolyline's lines; CEngineShaderProgram fills in its output type and features
     * when it links. Each use uploads the world-view and projection matrices separately, plus the
     * viewport size.
     */
    static class CPolylineShader extends CEngineShaderProgram {
        Matrix4 WorldViewMatrix = new Matrix4();

        CPolylineShader(DEVICE Device, CTerrainEngine TerrainEngine) {
            super(Device, TerrainEngine);
            Name = "PolylineShader";
            VertShaderResource = R.raw.polyline_vert;
            FragShaderResource = R.raw.polyline_frag;
            OutputType = "OUTPUT_GENERAL";
        }
        @Override
        protected void OnInitSuccess() {
            super.OnInitSuccess();
        }

        boolean UseDash = false;

        @Override
        public boolean AutomaticUse(int PrimiviteType) {
            return true;//直接傳true,由外部自行判斷要不要使用
        }

        /**
         * Each use turns off alpha test and depth test on the device, and throws if GL reported an
         * error since the reset at the top.
         */
        @Override
        public boolean UpdateCommonUniform(int PrimiviteType) {
            dorlavex.gles.Utility.glResetErrorCode();
            WorldViewMatrix.set(Device.ViewMatrix).multiply(Device.WorldMatrix);
            Uniforms.SetUniform("matWorldView", false, WorldViewMatrix, 0);
            Uniforms.SetUniform("matProj", false, Device.ProjectionMatrix, 0);
            Uniforms.SetUniform("ScreenWidth", new float[]{Device.Viewport.width()});
            Uniforms.SetUniform("ScreenHeight", new float[]{Device.Viewport.height()});
            Uniforms.SetUniform("UseDash",true);
            Device.EnableAlphaTest(false);
            Device.EnableDepthTest(false);

            if (!dorlavex.gles.Utility.glIsOk())
                throw new RuntimeException("CDefaultDrawShader::UpdateCommonUniform err5");
            return true;
        }
    }

    /**
     * Billboard shader that caches the last matrices, viewport and alpha-test settings and
     * re-uploads a uniform only when the device's value differs. Callers set the billboard fields
     * through the setters before drawing.
     */
    static class CBillboardShader extends DEVICE.CShaderProgram {
        Matrix4 WorldMatrix = new Matrix4();
        Matrix4 ViewMatrix = new Matrix4();
        Matrix4 ProjectionMatrix = new Matrix4();
        Rect Viewport = new Rect();

        Geo3DPoint BillboardPosition = new Geo3DPoint();
        float BillboardWidth = 0;
        float BillboardHeight = 0;
        float BillboardOffsetX = 0;
        float BillboardOffsetY = 0;
        boolean AlphaTest = false;
        int AlphaFunc = 8;
        float AlphaRef = 0;
        float ZScale = 1;
        float Alpha = 1;
        float[] BaseColor = new float[] {1,1,1,1};
        Matrix4 WorldViewProj = new Matrix4();
        Matrix4 ViewProj = new Matrix4();

        CBillboardShader(DEVICE Device) {
            super(Device);

            VertShaderResource = R.raw.billboard_vert;
            FragShaderResource = R.raw.billboard_frag;
        }

        /**
         * Texture unit 0 is bound to BaseSampler once, after linking.
         */
        @Override
        protected void OnInitSuccess() {
            super.OnInitSuccess();

            UseProgram();
            Uniforms.SetUniform("BaseSampler", new int[] {0});
            Uniforms.SetUniform("BaseColor", 1.0, 1.0, 1.0, 1.0);
        }

        @Override
        public boolean AutomaticUse(int PrimiviteType) {
            if(!IsInit())
                return true;

            if(WorldMatrix.IsNotEqual(Device.WorldMatrix)
                    || ViewMatrix.IsNotEqual(Device.ViewMatrix)
                    || ProjectionMatrix.IsNotEqual(Device.ProjectionMatrix)) {

                ViewProj.set(Device.ProjectionMatrix).multiply(Device.ViewMatrix);
                WorldViewProj.set(ViewProj).multiply(Device.WorldMatrix);
                Uniforms.SetUniform("matWorldViewProj", false, WorldViewProj, 0);

                WorldMatrix.set(Device.WorldMatrix);
                ViewMatrix.set(Device.ViewMatrix);
                ProjectionMatrix.set(Device.ProjectionMatrix);
            }

            // Size, offset and position are uploaded on every call, unlike the cached values
            // below.
            Uniforms.SetUniform("BillboardSize", new float[]{BillboardWidth, BillboardHeight});
            Uniforms.SetUniform("BillboardOffset", new float[]{BillboardOffsetX, BillboardOffsetY});
            Uniforms.SetUniform("BillboardPosition", new float[]{(float)BillboardPosition.x, (float)BillboardPosition.y, (float)BillboardPosition.z, 1});

            if(!Viewport.equals(Device.Viewport)) {
                Uniforms.SetUniform("ScreenWidth", new int[]{Device.Viewport.width()});
                Uniforms.SetUniform("ScreenHeight", new int[]{Device.Viewport.height()});
                Viewport.set(Device.Viewport);
            }

            if(AlphaTest != Device.AlphaTest) {
                AlphaTest = Device.AlphaTest;
                Uniforms.SetUniform("AlphaTest", AlphaTest);
            }

            if(AlphaFunc != Device.AlphaFunc) {
                AlphaFunc = Device.AlphaFunc;
                Uniforms.SetUniform("AlphaFunc", new int[]{AlphaFunc});
            }

            if(AlphaRef != Device.AlphaRef) {
                AlphaRef = Device.AlphaRef;
                Uniforms.SetUniform("AlphaRef", new float[]{AlphaRef});
            }

            if(ZScale != Device.ZScale) {
                ZScale = Device.ZScale;
                Uniforms.SetUniform("ZScale", new float[]{ZScale});
            }
            return true;
        }

        @Override
        public boolean UpdateCommonUniform(int PrimiviteType) {
            if(!IsInit())
                return true;

            if(WorldMatrix.IsNotEqual(Device.WorldMatrix)
                    || ViewMatrix.IsNotEqual(Device.ViewMatrix)
                    || ProjectionMatrix.IsNotEqual(Device.ProjectionMatrix)) {

                ViewProj.set(Device.ProjectionMatrix).multiply(Device.ViewMatrix);
                WorldViewProj.set(ViewProj).multiply(Device.WorldMatrix);
                Uniforms.SetUniform("matWorldViewProj", false, WorldViewProj, 0);

                WorldMatrix.set(Device.WorldMatrix);
                ViewMatrix.set(Device.ViewMatrix);
                ProjectionMatrix.set(Device.ProjectionMatrix);
            }

            Uniforms.SetUniform("BillboardSize", new float[]{BillboardWidth, BillboardHeight});
            Uniforms.SetUniform("BillboardOffset", new float[]{BillboardOffsetX, BillboardOffsetY});
            Uniforms.SetUniform("BillboardPosition", new float[]{(float)BillboardPosition.x, (float)BillboardPosition.y, (float)BillboardPosition.z, 1});

            if(!Viewport.equals(Device.Viewport)) {
                Uniforms.SetUniform("ScreenWidth", new int[]{Device.Viewport.width()});
                Uniforms.SetUniform("ScreenHeight", new int[]{Device.Viewport.height()});
                Viewport.set(Device.Viewport);
            }

            if(AlphaTest != Device.AlphaTest) {
                AlphaTest = Device.AlphaTest;
                Uniforms.SetUniform("AlphaTest", AlphaTest);
            }

            if(AlphaFunc != Device.AlphaFunc) {
                AlphaFunc = Device.AlphaFunc;
                Uniforms.SetUniform("AlphaFunc", new int[]{AlphaFunc});
            }

            if(AlphaRef != Device.AlphaRef) {
                AlphaRef = Device.AlphaRef;
                Uniforms.SetUniform("AlphaRef", new float[]{AlphaRef});
            }

            if(ZScale != Device.ZScale) {
                ZScale = Device.ZScale;
                Uniforms.SetUniform("ZScale", new float[]{ZScale});
            }

            // Only this method pushes the alpha set by SetBillboardAlpha, into the fourth
            // component of BaseColor.
            if(BaseColor[3] != Alpha) {
                BaseColor[3] = Alpha;
                Uniforms.SetUniform("BaseColor", new float[] {BaseColor[0], BaseColor[1], BaseColor[2], BaseColor[3]});
            }
            Uniforms.SetUniform("test", false);
            return true;
        }


        public void SetBillboardPosition(Geo3DPoint pos) {
            BillboardPosition.CopyFrom(pos);
        }

        public void SetBillboardSize(int width, int height) {
            BillboardWidth = width;
            BillboardHeight = height;
        }

        public void SetBillboardOffset(float x, float y) {
            BillboardOffsetX = x;
            BillboardOffsetY = y;
        }

        public void SetBillboardAlpha(float alpha) {
            Alpha = alpha;
        }
    }

    /**
     * General shader that mirrors the device's fixed-function state: four texture stages of colour
     * and alpha ops, lighting, alpha test, highlight and line width. Each cached field holds the
     * last value sent, so most uniforms are re-uploaded only when the device differs; lighting,
     * bPolyline, HighlightCondition and WorldSize are sent on every call.
     */
    static class CDefaultDrawShader extends DEVICE.CShaderProgram {

        protected Matrix4 WorldMatrix = new Matrix4();
        protected Matrix4 ViewMatrix = new Matrix4();
        protected Matrix4 ProjectionMatrix = new Matrix4();
        /**
         * Per-stage caches for the four texture stages, compared against Device in
         * UpdateCommonUniform and AutomaticUse.
         */
        protected int[] ColorOp = new int[]{1, 1, 1, 1};
        protected int[] AlphaOp = new int[]{1, 1, 1, 1};
        protected int[] ColorArg1 = new int[]{0, 0, 0, 0};
        protected int[] ColorArg2 = new int[]{0, 0, 0, 0};
        protected int[] AlphaArg1 = new int[]{0, 0, 0, 0};
        protected int[] AlphaArg2 = new int[]{0, 0, 0, 0};
        protected GLCOLOR[] ConstColor = new GLCOLOR[]{new GLCOLOR(), new GLCOLOR(), new GLCOLOR(), new GLCOLOR()};
        protected boolean AlphaBlend = false;
        protected Rect Viewport = new Rect();
        protected float ZScale = 1;
        protected boolean AlphaTest = false;
        protected int AlphaFunc = 8;
        protected float AlphaRef = 0;
        protected float LineWidth = 0;

        int HighlightOp = 0;
        float HighlightCondition = 0;

        public CDefaultDrawShader(DEVICE Device) {
            super(Device);

            VertShaderResource = R.raw.draw_vert;
            FragShaderResource = R.raw.draw_frag;
        }

        /**
         * Attribute locations take effect only if bound before glLinkProgram, which is why they
         * are set in this pre-link hook.
         */
        @Override
        public void ShaderLinkProgramPreprocess(int Program) {

            //BindAttribLocation
            GLES30.glBindAttribLocation(Program, 0, "Input_p");
            GLES30.glBindAttribLocation(Program, 1, "Input_normal");
            GLES30.glBindAttribLocation(Program, 2, "Input_size");
            GLES30.glBindAttribLocation(Program, 3, "Input_color");
            GLES30.glBindAttribLocation(Program, 4, "Input_tp1");
            GLES30.glBindAttribLocation(Program, 5, "Input_tp2");
            GLES30.glBindAttribLocation(Program, 6, "Input_tp3");
            GLES30.glBindAttribLocation(Program, 7, "Input_tp4");
            GLES30.glBindAttribLocation(Program, 8, "Input_bidx");
            GLES30.glBindAttribLocation(Program, 9, "Input_weight");
        }

        /**
         * After a successful link, binds sampler i to texture unit i for all four stages and
         * starts every stage with op 0.
         */
        @Override
        protected void OnInitSuccess() {
            WorldMatrix.setIdentity();
            ViewMatrix.setIdentity();
            ProjectionMatrix.setIdentity();

            UseProgram();

            Uniforms.SetUniform("AlphaBlend", new int[] {0});
            Uniforms.SetUniform("ZScale", new float[] {1});

            for(int i = 0; i < 4; ++i) {
                Uniforms.SetUniformForArray("BaseSampler", i, new int[]{i});
                Uniforms.SetUniformForArray("ColorOp", i, new int[]{0});
                Uniforms.SetUniformForArray("AlphaOp", i, new int[]{0});
            }

            Uniforms.SetUniform("HighlightOp", new int[] { 0 });
            Uniforms.SetUniform("HighlightCondition", new int[] { 0 });
        }

        @Override
        public boolean UpdateCommonUniform(int PrimiviteType) {


            if(!IsInit())
                return true;

            if(!Viewport.equals(Device.Viewport)) {
                Uniforms.SetUniform("ScreenWidth", new int[]{Device.Viewport.width()});
                Uniforms.SetUniform("ScreenHeight", new int[]{Device.Viewport.height()});

                if(!dorlavex.gles.Utility.glIsOk())
                    throw new RuntimeException("CDefaultDrawShader::UpdateCommonUniform err2");

                Viewport.set(Device.Viewport);
            }

            // The matrices are rebuilt only when one of the three device matrices changed:
            // ViewProj = Projection × View, and WorldViewProj = ViewProj × World.
            if(WorldMatrix.IsNotEqual(Device.WorldMatrix)
                    || ViewMatrix.IsNotEqual(Device.ViewMatrix)
                    || ProjectionMatrix.IsNotEqual(Device.ProjectionMatrix)) {

                ViewProj.set(Device.ProjectionMatrix).multiply(Device.ViewMatrix);
                WorldViewProj.set(ViewProj).multiply(Device.WorldMatrix);
                Uniforms.SetUniform("matWorldViewProj", false, WorldViewProj, 0);
                Uniforms.SetUniform("matWorld", false, Device.WorldMatrix, 0);
                Uniforms.SetUniform("matViewProj", false, ViewProj, 0);

                if(!dorlavex.gles.Utility.glIsOk())
                    throw new RuntimeException("CDefaultDrawShader::UpdateCommonUniform err3");

                WorldMatrix.set(Device.WorldMatrix);
                ViewMatrix.set(Device.ViewMatrix);
                ProjectionMatrix.set(Device.ProjectionMatrix);
            }

            // Errors from earlier uploads were checked above; the error state is reset so that the
            // final glIsOk reports only later uploads.
            dorlavex.gles.Utility.glResetErrorCode();

            Uniforms.SetUniform("UseLight", Device.Light);
            Uniforms.SetUniform("LightEnh", Device.LightEnh);
            Uniforms.SetUniform("LightDirection", Device.LightDirection);
            Uniforms.SetUniform("LightColor", Device.LightColor, "RGB");


            // A stage is re-uploaded when any of its settings, or the shared AlphaBlend flag,
            // differs; DEVICE.toGLSL packs each op with its two arguments.
            for(int i = 0; i < 4; ++i) {
                if(ColorOp[i] != Device.ColorOp[i] ||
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

                    if(!dorlavex.gles.Utility.glIsOk())
                        throw new RuntimeException("CDefaultDrawShader::UpdateCommonUniform err5");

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

            // primitive types 7 and 8 draw as polylines (1), 9 as the other line mode (2)
            if(PrimiviteType == ENUM_PRIMITIVE.POLYPOLYLINE ||
                    PrimiviteType == ENUM_PRIMITIVE.POLYLINE ||
                    PrimiviteType == ENUM_PRIMITIVE.POLYLINE_2D) {

                if(PrimiviteType == ENUM_PRIMITIVE.POLYPOLYLINE ||
                        PrimiviteType == ENUM_PRIMITIVE.POLYLINE)
                    Uniforms.SetUniform("bPolyline", new int[]{1});
                else if(PrimiviteType == ENUM_PRIMITIVE.POLYLINE_2D)
                    Uniforms.SetUniform("bPolyline", new int[]{2});
                if(LineWidth != Device.LineWidth) {
                    LineWidth = Device.LineWidth;
                    Uniforms.SetUniform("fLineWidth", new float[]{LineWidth});
                }
            } else {
                Uniforms.SetUniform("bPolyline", new int[]{0});
            }

            if(AlphaTest != Device.AlphaTest) {
                AlphaTest = Device.AlphaTest;
                Uniforms.SetUniform("bAlphaTest", AlphaTest);
            }

            if(AlphaFunc != Device.AlphaFunc) {
                AlphaFunc = Device.AlphaFunc;
                Uniforms.SetUniform("iAlphaFunc", new int[]{AlphaFunc});
            }

            if(AlphaRef != Device.AlphaRef) {
                AlphaRef = Device.AlphaRef;
                Uniforms.SetUniform("fAlphaRef", new float[]{AlphaRef});
            }

            if(ZScale != Device.ZScale) {
                ZScale = Device.ZScale;
                Uniforms.SetUniform("ZScale", new float[]{ZScale});
            }

            if(HighlightOp != Device.HighlightOp) {
                HighlightOp = Device.HighlightOp;
                Uniforms.SetUniform("HighlightOp", new int[]{HighlightOp});
            }

            // HighlightCondition is sent on every call, not cached.
            HighlightCondition = Device.HighlightCondition;
            Uniforms.SetUniform("HighlightCondition", new float[]{HighlightCondition});

            Uniforms.SetUniform("WorldSize", Device.WorldSize);

            // Unlike AutomaticUse, which returns true, this reports whether GL raised an error
            // during the uploads.
            return dorlavex.gles.Utility.glIsOk();
        }

        Matrix4 WorldViewProj = new Matrix4();
        Matrix4 ViewProj = new Matrix4();

        /**
         * Does the same uploads as UpdateCommonUniform and returns true.
         */
        @Override
        public boolean AutomaticUse(int PrimiviteType) {

            if(!IsInit())
                return true;

            if(!Viewport.equals(Device.Viewport)) {
                Uniforms.SetUniform("ScreenWidth", new int[]{Device.Viewport.width()});
                Uniforms.SetUniform("ScreenHeight", new int[]{Device.Viewport.height()});

                if(!dorlavex.gles.Utility.glIsOk())
                    throw new RuntimeException("CDefaultDrawShader::UpdateCommonUniform err2");

                Viewport.set(Device.Viewport);
            }

            if(WorldMatrix.IsNotEqual(Device.WorldMatrix)
                    || ViewMatrix.IsNotEqual(Device.ViewMatrix)
                    || ProjectionMatrix.IsNotEqual(Device.ProjectionMatrix)) {

                ViewProj.set(Device.ProjectionMatrix).multiply(Device.ViewMatrix);
                WorldViewProj.set(ViewProj).multiply(Device.WorldMatrix);
                Uniforms.SetUniform("matWorldViewProj", false, WorldViewProj, 0);
                Uniforms.SetUniform("matWorld", false, Device.WorldMatrix, 0);
                Uniforms.SetUniform("matViewProj", false, ViewProj, 0);

                if(!dorlavex.gles.Utility.glIsOk())
                    throw new RuntimeException("CDefaultDrawShader::UpdateCommonUniform err3");

                WorldMatrix.set(Device.WorldMatrix);
                ViewMatrix.set(Device.ViewMatrix);
                ProjectionMatrix.set(Device.ProjectionMatrix);
            }

            dorlavex.gles.Utility.glResetErrorCode();

            Uniforms.SetUniform("UseLight", Device.Light);
            Uniforms.SetUniform("LightEnh", Device.LightEnh);
            Uniforms.SetUniform("LightDirection", Device.LightDirection);
            Uniforms.SetUniform("LightColor", Device.LightColor, "RGB");

            for(int i = 0; i < 4; ++i) {
                if(ColorOp[i] != Device.ColorOp[i] ||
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

                    if(!dorlavex.gles.Utility.glIsOk())
                        throw new RuntimeException("CDefaultDrawShader::UpdateCommonUniform err5");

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

            if(PrimiviteType == ENUM_PRIMITIVE.POLYPOLYLINE ||
                    PrimiviteType == ENUM_PRIMITIVE.POLYLINE ||
                    PrimiviteType == ENUM_PRIMITIVE.POLYLINE_2D) {

                if(PrimiviteType == ENUM_PRIMITIVE.POLYPOLYLINE ||
                        PrimiviteType == ENUM_PRIMITIVE.POLYLINE)
                    Uniforms.SetUniform("bPolyline", new int[]{1});
                else if(PrimiviteType == ENUM_PRIMITIVE.POLYLINE_2D)
                    Uniforms.SetUniform("bPolyline", new int[]{2});
                if(LineWidth != Device.LineWidth) {
                    LineWidth = Device.LineWidth;
                    Uniforms.SetUniform("fLineWidth", new float[]{LineWidth});
                }
            } else {
                Uniforms.SetUniform("bPolyline", new int[]{0});
            }

            if(AlphaTest != Device.AlphaTest) {
                AlphaTest = Device.AlphaTest;
                Uniforms.SetUniform("bAlphaTest", AlphaTest);
            }

            if(AlphaFunc != Device.AlphaFunc) {
                AlphaFunc = Device.AlphaFunc;
                Uniforms.SetUniform("iAlphaFunc", new int[]{AlphaFunc});
            }

            if(AlphaRef != Device.AlphaRef) {
                AlphaRef = Device.AlphaRef;
                Uniforms.SetUniform("fAlphaRef", new float[]{AlphaRef});
            }

            if(ZScale != Device.ZScale) {
                ZScale = Device.ZScale;
                Uniforms.SetUniform("ZScale", new float[]{ZScale});
            }

            if(HighlightOp != Device.HighlightOp) {
                HighlightOp = Device.HighlightOp;
                Uniforms.SetUniform("HighlightOp", new int[]{HighlightOp});
            }

            HighlightCondition = Device.HighlightCondition;
            Uniforms.SetUniform("HighlightCondition", new float[]{HighlightCondition});

            Uniforms.SetUniform("WorldSize", Device.WorldSize);

            return true;
        }
    }

    /**
     * Base for shaders whose GLSL is assembled at link time: InitShaderProgram substitutes the
     * _OUTPUT_TYPE_ marker, replaces the include tags for slice, shadow, light and
     * entity-highlight with source loaded in Init, then compiles and links. ShaderFeatures records
     * which features were actually inserted.
     */
    static public abstract class CEngineShaderProgram extends DEVICE.CShaderProgram {

        CTerrainEngine TerrainEngine = null;

        public CEngineShaderProgram(DEVICE Device, CTerrainEngine TerrainEngine) {
            super(Device);
            this.TerrainEngine = TerrainEngine;
        }

        String[] ShaderFeature_sliceSrc = null;
        String[] ShaderFeature_shadowSrc = null;
        String[] ShaderFeature_lightSrc = null;
        String[] ShaderFeature_entityHighlightSrc = null;

        static class ShaderFeature {
            boolean Light = false;
            boolean Slice = false;
            int Shadow = 0;
            boolean EntityHighLight = false;
        }
        static class ShaderParameter {
            int CascadedShadowCount = -1;
            int ShadowMapMaxCount = -1;
            String ShadowUniformName = null;
            int ShadowUniformLocation = -1;
        }

        public ShaderFeature ShaderFeatures = new ShaderFeature();
        public ShaderParameter ShaderParameter = new ShaderParameter();

        /**
         * Loads the four feature snippets into one-element arrays before the base Init runs.
         */
        @Override
        public boolean Init(Context Context) {
            ShaderFeature_sliceSrc = new String[] { dorlavex.common.Utility.GetStringFromResource(Context, R.raw.shaderfeature_slice) };
            ShaderFeature_shadowSrc = new String[] { dorlavex.common.Utility.GetStringFromResource(Context, R.raw.shaderfeature_shadow) };
            ShaderFeature_lightSrc = new String[] { dorlavex.common.Utility.GetStringFromResource(Context, R.raw.shaderfeature_light) };
            ShaderFeature_entityHighlightSrc = new String[] { dorlavex.common.Utility.GetStringFromResource(Context, R.raw.shaderfeature_entityhighlight) };
            return super.Init(Context);
        }

        /**
         * Returns false without changing anything when either shader lacks the marker or
         * OutputType is unset; otherwise every occurrence in both shaders is replaced.
         */
        public boolean AttachShaderOutputType(String[] VertShader, String[] FragShader) {
            String InsertKey = "_OUTPUT_TYPE_";
            if(FragShader[0].indexOf(InsertKey) == -1 || VertShader[0].indexOf(InsertKey) == -1 || OutputType == null)
                return false;
            FragShader[0] = FragShader[0].replace(InsertKey, OutputType);
            VertShader[0] = VertShader[0].replace(InsertKey, OutputType);
            return true;
        }

        public void AttachShaderFeature(String[] VertexShader, String[] FragShader, ShaderParameter Parameter) {
            AttachSliceFeature(VertexShader, FragShader);
            AttachShadowFeature(VertexShader, FragShader, Parameter);
            AttachLightFeature(VertexShader, FragShader);
            AttachEntityHighlightFeature(VertexShader, FragShader);
        }

        /**
         * Features go into the fragment shader only, and only where its tag line appears.
         */
        public boolean AttachSliceFeature(String[] VertexShader, String[] FragShader) {
            String globalInsertTag = "#define includeSlice";
            if(FragShader[0].indexOf(globalInsertTag) == -1) //no features
                return false;
            String SliceShaderTrim = ShaderFeature_sliceSrc[0];
            FragShader[0] = FragShader[0].replace(globalInsertTag, SliceShaderTrim);
            ShaderFeatures.Slice = true;
            return true;
        }

        /**
         * Generates the cascaded-shadow code. The map count is the engine's CascadedShadowCount,
         * capped by ShadowMapMaxCount when set. Each level declares its light-space coordinates
         * and adds an if/else branch that samples map UniformLocation + i with _getPCF; level 0
         * also blends toward level 1 near the end of the first cascade when there is more than one
         * map. A count of zero or a missing tag inserts nothing.
         */
        public boolean AttachShadowFeature(String[] VertexShader, String[] FragShader, ShaderParameter Parameter) {
            String globalInsertTag = "#define includeShadow";
            Parameter.CascadedShadowCount = TerrainEngine.CascadedShadowCount;
            int shadowMapsCount;
            if (Parameter.ShadowMapMaxCount != -1) {
                shadowMapsCount = Math.min(Parameter.ShadowMapMaxCount, Parameter.CascadedShadowCount);
            } else {
                shadowMapsCount = Parameter.CascadedShadowCount;
            }
            if(FragShader[0].indexOf(globalInsertTag) == -1 || shadowMapsCount <= 0) //no features
                return false;

            String UniformName;
            if (Parameter.ShadowUniformName != null) {
                UniformName = Parameter.ShadowUniformName;
            } else {
                UniformName = "ShadowMap";
            }
            int UniformLocation;
            if (Parameter.ShadowUniformLocation != -1) {
                UniformLocation = Parameter.ShadowUniformLocation;
            } else {
                UniformLocation = 0;
            }

            String ShadowShaderTrim = ShaderFeature_shadowSrc[0];
            String TitleModification = "#define SHADOWMAP_UNITS " + shadowMapsCount + "\r\n" + (UniformName != "ShadowMap" ? "#define NO_SHADOWMAP_UNIFORM 1\r\n" : "");
            ShadowShaderTrim = TitleModification + ShadowShaderTrim;
            String index = "float cascadedIndex = ";
            String variance = "";
            String call = "    ";

            // The blend factor rises from 0 at 70% of the first cascade distance to 1 at 100%.
            // Example: a first cascade of 1000 gives 0 below 700, 0.5 at 850 and 1 at 1000.
            String lertShadow = "float blenderScale = clamp((dist - FrustumCascadedDistance[0] * 0.7)/(FrustumCascadedDistance[0] * 0.3), 0.0, 1.0);" +
                    "        if(_textureBoundTest(CascadedShadowLevel1) && blenderScale > 0.0){ " +
                    "            float nextShadow = _getPCF("+UniformName+"["+(UniformLocation+1)+"], CascadedShadowLevel1.xy, CascadedShadowVPos1, LightNearFar[1], 1.5);\r\n" +
                    "                ret = mix(ret, nextShadow, blenderScale);\r\n" +
                    "         }\r\n" +
                    "    ";

            for(int i = 0; i < shadowMapsCount; i++){
                variance += "vec3 CascadedShadowLevel"+i+" = _getDepthCoord(LightViewProjs["+i+"] * vec4(pos + LightPosOffset["+i+"], 1.0));\r\n";
                variance += "    vec3 CascadedShadowVPos"+i+" = (LightView["+i+"] * vec4(pos + LightPosOffset["+i+"], 1.0)).xyz;\r\n";


                call += (i == 0 ? "    " : "    else ") + "if(cascadedIndex == "+i+".5 || _textureBoundTest(CascadedShadowLevel"+i+")){\r\n"+
                        "        ret = _getPCF("+UniformName+"["+(i+UniformLocation)+"], CascadedShadowLevel"+i+".xy, CascadedShadowVPos"+i+", LightNearFar["+i+"], "+i+".5);\r\n    ";
                if(i == 0 && shadowMapsCount > 1){
                    call += lertShadow;
                }
                call += "    }\r\n    ";
            }

            index += RecurParm(0, shadowMapsCount) + ";";
            String FunctionAddition = index + "\r\n" + variance + "\r\n" + call;
            FragShader[0] = FragShader[0].replace(globalInsertTag, ShadowShaderTrim.replace("#define INSERTSHADOWFUNC", FunctionAddition));

            ShaderFeatures.Shadow = shadowMapsCount;
            return true;
        }

        /**
         * Builds nested conditionals that pick the cascade index as a .5 value. Example: three
         * maps give (dist < FrustumCascadedDistance[0] ? 0.5 : (dist < FrustumCascadedDistance[1]
         * ? 1.5 : (dist < FrustumCascadedDistance[2] ? 2.5 : 3.5))).
         */
        private String RecurParm(int num, int shadowMapsCount){
            if(num > shadowMapsCount - 1)
                return num+".5";
            return "(dist < FrustumCascadedDistance["+num+"] ? "+num+".5 : " + RecurParm(num+1, shadowMapsCount)+")";
        }

        boolean AttachLightFeature(String[] VertexShader, String[] FragShader) {
            String globalInsertTag = "#define includeLight";
            if(FragShader[0].indexOf(globalInsertTag) == -1) //no features
                return false;
            String LightShaderTrim = ShaderFeature_lightSrc[0];
            FragShader[0] = FragShader[0].replace(globalInsertTag, LightShaderTrim);
            ShaderFeatures.Light = true;
            return true;
        }

        boolean AttachEntityHighlightFeature(String[] VertexShader, String[] FragShader) {
            String globalInsertTag = "#define includeEntityHighlight";
            if(FragShader[0].indexOf(globalInsertTag) == -1) //no features
                return false;
            String EntityHighlightShaderTrim = ShaderFeature_entityHighlightSrc[0];
            FragShader[0] = FragShader[0].replace(globalInsertTag, EntityHighlightShaderTrim);
            ShaderFeatures.EntityHighLight = true;
            return true;
        }

        protected String OutputType = null;

        /**
         * Returns the linked program id, or 0 on a compile or link failure. The shader objects are
         * deleted after linking whether it worked or not; a failed link also logs the info log and
         * deletes the program.
         */
        @Override
        public int InitShaderProgram() {
            AttachShaderOutputType(VertShaderSrc, FragShaderSrc);
            AttachShaderFeature(VertShaderSrc, FragShaderSrc, ShaderParameter);
            ShaderSourcePreprocess(VertShaderSrc, FragShaderSrc);

            int ShaderProgram = 0;
            int vertexShader = CompilerVertexShader(VertShaderSrc[0]);
            if(vertexShader > 0){
                int fragmentShader = CompilerFragmentShader(FragShaderSrc[0]);
                if (fragmentShader > 0) {
                    ShaderProgram = GLES30.glCreateProgram();
                    if (ShaderProgram > 0) {
                        GLES30.glAttachShader(ShaderProgram, vertexShader);
                        GLES30.glAttachShader(ShaderProgram, fragmentShader);
                        ShaderLinkProgramPreprocess(ShaderProgram);
                        GLES30.glLinkProgram(ShaderProgram);
                        int[] link_status = { -1 };
                        GLES30.glGetProgramiv(ShaderProgram, GLES30.GL_LINK_STATUS, link_status, 0);
                        if (link_status[0] != GLES30.GL_TRUE) {
                            String DebugInfo = GLES30.glGetProgramInfoLog(ShaderProgram);
                            dorlavex.common.Utility.WriteLogToConsole("SHADER LINK INFO ", DebugInfo);
                            GLES30.glDeleteProgram(ShaderProgram);
                            ShaderProgram = 0;
                        }
                    } else {
                        dorlavex.common.Utility.alert("Create program", "Shader:create program failure");
                    }
                    GLES30.glDeleteShader(fragmentShader);
                }
                GLES30.glDeleteShader(vertexShader);
            }
            return ShaderProgram;
        }

    }

    /**
     * Screen-space line: each point becomes two vertices sharing position, averaged direction,
     * colour and half-width, one tagged W = 1 and one W = −1, drawn as a POLYLINE_2D primitive.
     * Needs at least two points, since the first and last points read a neighbour.
     */
    static class CDrawPolyline2D {

        int primitive = ENUM_PRIMITIVE.POLYLINE_2D;
        int fvf = 0;
        VERTEXBUFFER v = null;
        int VertexCount = 0;

        CDrawPolyline2D(DEVICE Device, GeoPolyline Polyline, GLCOLOR Color, int Width) {
            // Width / 2 is integer division: a width of 5 gives a half-width of 2.
            MakePolyline(Device, Polyline, Color, Width / 2);
        }

        boolean IsOk() {
            return v != null;
        }

        void MakePolyline(DEVICE Device, GeoPolyline Polyline, GLCOLOR Color, int HelfWidth) {
            primitive = ENUM_PRIMITIVE.POLYLINE_2D;
            fvf = 30;
            ArrayList<Geo3DPoint> AveVector = new ArrayList<Geo3DPoint>();
            for (int i = 0; i < Polyline.size(); i++) {
                Geo3DPoint a;
                if (i == 0)
                    a = new Geo3DPoint(Polyline.get(i + 1).x, Polyline.get(i + 1).y, 0).Sub(new Geo3DPoint(Polyline.get(i).x, Polyline.get(i).y, 0));
                else
                    a = new Geo3DPoint(Polyline.get(i).x, Polyline.get(i).y, 0).Sub(new Geo3DPoint(Polyline.get(i - 1).x, Polyline.get(i - 1).y, 0));
                a.Normalize();
                Geo3DPoint b;
                if (i == Polyline.size() - 1)
                    b = new Geo3DPoint(Polyline.get(i).x, Polyline.get(i).y, 0).Sub(new Geo3DPoint(Polyline.get(i - 1).x, Polyline.get(i - 1).y, 0));
                else
                    b = new Geo3DPoint(Polyline.get(i + 1).x, Polyline.get(i + 1).y, 0).Sub(new Geo3DPoint(Polyline.get(i).x, Polyline.get(i).y, 0));
                b.Normalize();
                // AveVector is the mean of the incoming and outgoing unit directions; at the ends
                // both are the same segment, so it is that segment's direction. Example: a segment
                // along +X followed by one along +Y gives (0.5, 0.5, 0) at the corner.
                AveVector.add(a.Plus(b).Mul(0.5));
            }
            VertexCount = Polyline.size() * 2;

            CVertexArray VertexArray = new CVertexArray();
            VertexArray.Init(VertexCount, fvf);
            // Colours go from 0–1 floats to 0–255 integers by truncation, so 0.5 becomes 127.
            int r = (int)(Color.r * 255.0f);
            int g = (int)(Color.g * 255.0f);
            int b = (int)(Color.b * 255.0f);
            int a = (int)(Color.a * 255.0f);
            int cnt = 0;
            VERTEX vertex;
            vertex = new VERTEX();
            // two vertices per point, W = 1 and W = -1 mark the two sides of the line
            for(int i = 0; i < Polyline.size(); i++) {
                VertexArray.Set(cnt++, vertex.SetX((float)Polyline.get(i).x).SetY((float)Polyline.get(i).y).SetZ(0.5f).SetW(1.0f)
                        .SetNX((float)AveVector.get(i).x).SetNY((float)AveVector.get(i).y).SetNZ((float)AveVector.get(i).z)
                        .SetR(r).SetG(g).SetB(b).SetA(a).SetSize(HelfWidth));
                VertexArray.Set(cnt++, vertex.SetX((float)Polyline.get(i).x).SetY((float)Polyline.get(i).y).SetZ(0.5f).SetW(-1.0f)
                        .SetNX((float)AveVector.get(i).x).SetNY((float)AveVector.get(i).y).SetNZ((float)AveVector.get(i).z)
                        .SetR(r).SetG(g).SetB(b).SetA(a).SetSize(HelfWidth));
            }
            v = Device.CreateVertexBuffer(ENUM_BUF_USAGE.STATIC_DRAW, fvf, VertexArray.Detach());
        }

        void Draw(DEVICE Device) {
            Device.SetCullType(ENUM_CULL_TYPE.NONE);
            Device.SetColorOp(0, ENUM_TSS_OP.SELECTARG1);
            Device.SetColorArg1(0, ENUM_TSS_ARG.DIFFUSE);
            Device.SetAlphaOp(0, ENUM_TSS_OP.SELECTARG1);
            Device.SetAlphaArg1(0, ENUM_TSS_ARG.DIFFUSE);
            Device.BindVertexBuffer(v);
            Device.SetupVertexAttribPointerByFVF(v);
            Device.DrawArrays(primitive, 0, VertexCount);
        }

    }


    /**
     * World-space line drawn by CPolylineShader. Vertices are stored relative to the polyline's
     * mean point (Offset) in three buffers: the position with its cumulative distance, the
     * neighbouring point with its distance, and a 3-float offset tag. At draw time a translation
     * of Offset − DrawPos is added to the world matrix, so the view at the origin sees the line
     * relative to the camera.
     */
    static class CDrawPolyline {

        CTerrainEngine TerrainEngine = null;

        final Geo3DPoint Offset = new Geo3DPoint();

        int primitive = ENUM_PRIMITIVE.POLYLINE;

        int VertexCount = 0;

        VERTEXBUFFER OffsetBuffer = null;
        VERTEXBUFFER PositionBuffer = null;
        VERTEXBUFFER OtherPointBuffer = null;

        double TotalDistance = 0;

        int LineWidth = 3;
        GLCOLOR Color = new GLCOLOR(1.0f, 1.0f, 1.0f, 1.0f);
        boolean WorldSize;

        CDrawPolyline(DEVICE Device, CTerrainEngine TerrainEngine, Geo3DPolyline Polyline, GLCOLOR Color, int Width, boolean WorldSize) {
            this.TerrainEngine = TerrainEngine;
            this.WorldSize = WorldSize;
            this.Color.CopyFrom(Color);
            this.LineWidth = Width;
            // Null for fewer than two points; then no buffers are made and IsOk is false.
            Geo3DPoint Center = GetCenter(Polyline);
            if (Center != null) {
                this.Offset.CopyFrom(Center);
                MakePolyline(Device, Polyline, Color, this.Offset);
            }
        }

        boolean IsOk() {
            return PositionBuffer != null;
        }

        private Geo3DPoint GetCenter(Geo3DPolyline Polyline) {
            if (Polyline.size() >= 2) {
                Geo3DPoint Ret = new Geo3DPoint();
                for(int i = 0; i < Polyline.size(); i++) {
                    Ret.x += Polyline.GetAt(i).x;
                    Ret.y += Polyline.GetAt(i).y;
                    Ret.z += Polyline.GetAt(i).z;
                }
                Ret.x = Ret.x / Polyline.size();
                Ret.y = Ret.y / Polyline.size();
                Ret.z = Ret.z / Polyline.size();
                return Ret;
            }
            else
                return null;
        }

		/**
		 * Each segment gets six vertices at its own end and, when it isn't the first, six joint
		 * vertices at its start that pair the current point with the previous and next points.
		 * Example: 3 points give 6 + 12 = 18 vertices.
		 */
		private void MakePolyline(DEVICE Device, Geo3DPolyline Polyline, GLCOLOR Color, Geo3DPoint Offset)
		{
			primitive = ENUM_PRIMITIVE.POLYLINE;
			// six vertices per segment plus six per inner joint
			this.VertexCount = (Polyline.size() - 2) * 12 + 6;

			// The position and other-point buffers hold 4 floats per vertex and the offset buffer
			// 3, at 4 bytes each, in native byte order for upload.
			ByteBuffer PositionArray = ByteBuffer.allocate(VertexCount * 4 * 4).order(ByteOrder.nativeOrder());
			ByteBuffer OtherPointArray = ByteBuffer.allocate(VertexCount * 4 * 4).order(ByteOrder.nativeOrder());
			ByteBuffer OffsetArray = ByteBuffer.allocate(VertexCount * 3 * 4).order(ByteOrder.nativeOrder());

			FloatBuffer tempPositionArray = PositionArray.asFloatBuffer();
			FloatBuffer tempOtherPointArray = OtherPointArray.asFloatBuffer();
			FloatBuffer tempOffsetArray = OffsetArray.asFloatBuffer();

			int red = (int)(Color.r * 255);
			int green = (int)(Color.g * 255);
			int blue = (int)(Color.b * 255);
			int alpha = (int)(Color.a * 255);

			int PositionArrayIndex = 0;
			int OffsetArrayIndex = 0;

			double TotalDistance = 0;

			Geo3DPoint currentPoint = new Geo3DPoint();
			Geo3DPoint previousPoint = new Geo3DPoint();
			Geo3DPoint nextPoint = new Geo3DPoint();


			for (int i = 0; i < Polyline.size() - 1; i++)
			{
				// Coordinates are taken relative to Offset before they are narrowed to float,
				// which keeps the stored values small.
				currentPoint.x = Polyline.GetAt(i).x - Offset.x;
				currentPoint.y = Polyline.GetAt(i).y - Offset.y;
				currentPoint.z = Polyline.GetAt(i).z - Offset.z;

				nextPoint.x = Polyline.GetAt(i + 1).x - Offset.x;
				nextPoint.y = Polyline.GetAt(i + 1).y - Offset.y;
				nextPoint.z = Polyline.GetAt(i + 1).z - Offset.z;

				double nextDistance = nextPoint.Distance(currentPoint);

				if (i != 0)
				{
					previousPoint.x = Polyline.GetAt(i - 1).x - Offset.x;
					previousPoint.y = Polyline.GetAt(i - 1).y - Offset.y;
					previousPoint.z = Polyline.GetAt(i - 1).z - Offset.z;

					double previousDistance = previousPoint.Distance(currentPoint);

					tempOtherPointArray.put(PositionArrayIndex, (float)previousPoint.x);
					tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.x);
					tempOtherPointArray.put(PositionArrayIndex, (float)previousPoint.y);
					tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.y);
					tempOtherPointArray.put(PositionArrayIndex, (float)previousPoint.z);
					tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.z);
					// The fourth component carries distance along the line: the other point's
					// value is TotalDistance minus or plus the neighbouring segment's length.
					tempOtherPointArray.put(PositionArrayIndex, (float)(TotalDistance - previousDistance));
					tempPositionArray.put(PositionArrayIndex++, (float)TotalDistance);
					tempOffsetArray.put(OffsetArrayIndex++, -1.0f);
					tempOffsetArray.put(OffsetArrayIndex++, 0);
					tempOffsetArray.put(OffsetArrayIndex++, 0);

					tempOtherPointArray.put(PositionArrayIndex, (float)nextPoint.x);
					tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.x);
					tempOtherPointArray.put(PositionArrayIndex, (float)nextPoint.y);
					tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.y);
					tempOtherPointArray.put(PositionArrayIndex, (float)nextPoint.z);
					tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.z);
					tempOtherPointArray.put(PositionArrayIndex, (float)(TotalDistance + nextDistance));
					tempPositionArray.put(PositionArrayIndex++, (float)TotalDistance);
					tempOffsetArray.put(OffsetArrayIndex++, -1.0f);
					tempOffsetArray.put(OffsetArrayIndex++, 0);
					tempOffsetArray.put(OffsetArrayIndex++, 0);

					tempOtherPointArray.put(PositionArrayIndex, (float)previousPoint.x);
					tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.x);
					tempOtherPointArray.put(PositionArrayIndex, (float)previousPoint.y);
					tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.y);
					tempOtherPointArray.put(PositionArrayIndex, (float)previousPoint.z);
					tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.z);
					tempOtherPointArray.put(PositionArrayIndex, (float)(TotalDistance - previousDistance));
					tempPositionArray.put(PositionArrayIndex++, (float)TotalDistance);
					tempOffsetArray.put(OffsetArrayIndex++, 1.0f);
					tempOffsetArray.put(OffsetArrayIndex++, 0);
					tempOffsetArray.put(OffsetArrayIndex++, 0);

					tempOtherPointArray.put(PositionArrayIndex, (float)previousPoint.x);
					tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.x);
					tempOtherPointArray.put(PositionArrayIndex, (float)previousPoint.y);
					tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.y);
					tempOtherPointArray.put(PositionArrayIndex, (float)previousPoint.z);
					tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.z);
					tempOtherPointArray.put(PositionArrayIndex, (float)(TotalDistance - previousDistance));
					tempPositionArray.put(PositionArrayIndex++, (float)TotalDistance);
					tempOffsetArray.put(OffsetArrayIndex++, -1.0f);
					tempOffsetArray.put(OffsetArrayIndex++, 0);
					tempOffsetArray.put(OffsetArrayIndex++, 0);

					tempOtherPointArray.put(PositionArrayIndex, (float)previousPoint.x);
					tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.x);
					tempOtherPointArray.put(PositionArrayIndex, (float)previousPoint.y);
					tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.y);
					tempOtherPointArray.put(PositionArrayIndex, (float)previousPoint.z);
					tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.z);
					tempOtherPointArray.put(PositionArrayIndex, (float)(TotalDistance - previousDistance));
					tempPositionArray.put(PositionArrayIndex++, (float)TotalDistance);
					tempOffsetArray.put(OffsetArrayIndex++, 1.0f);
					tempOffsetArray.put(OffsetArrayIndex++, 0);
					tempOffsetArray.put(OffsetArrayIndex++, 0);

					tempOtherPointArray.put(PositionArrayIndex, (float)nextPoint.x);
					tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.x);
					tempOtherPointArray.put(PositionArrayIndex, (float)nextPoint.y);
					tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.y);
					tempOtherPointArray.put(PositionArrayIndex, (float)nextPoint.z);
					tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.z);
					tempOtherPointArray.put(PositionArrayIndex, (float)(TotalDistance + nextDistance));
					tempPositionArray.put(PositionArrayIndex++, (float)TotalDistance);
					tempOffsetArray.put(OffsetArrayIndex++, 1.0f);
					tempOffsetArray.put(OffsetArrayIndex++, 0);
					tempOffsetArray.put(OffsetArrayIndex++, 0);
				}

				tempOtherPointArray.put(PositionArrayIndex, (float)nextPoint.x);
				tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.x);
				tempOtherPointArray.put(PositionArrayIndex, (float)nextPoint.y);
				tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.y);
				tempOtherPointArray.put(PositionArrayIndex, (float)nextPoint.z);
				tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.z);
				tempOtherPointArray.put(PositionArrayIndex, (float)(TotalDistance + nextDistance));
				tempPositionArray.put(PositionArrayIndex++, (float)TotalDistance);
				tempOffsetArray.put(OffsetArrayIndex++, 1.0f);
				tempOffsetArray.put(OffsetArrayIndex++, 0);
				tempOffsetArray.put(OffsetArrayIndex++, 0);

				tempOtherPointArray.put(PositionArrayIndex, (float)nextPoint.x);
				tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.x);
				tempOtherPointArray.put(PositionArrayIndex, (float)nextPoint.y);
				tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.y);
				tempOtherPointArray.put(PositionArrayIndex, (float)nextPoint.z);
				tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.z);
				tempOtherPointArray.put(PositionArrayIndex, (float)(TotalDistance + nextDistance));
				tempPositionArray.put(PositionArrayIndex++, (float)TotalDistance);
				tempOffsetArray.put(OffsetArrayIndex++, -1.0f);
				tempOffsetArray.put(OffsetArrayIndex++, 1.0f);
				tempOffsetArray.put(OffsetArrayIndex++, 0);

				tempOtherPointArray.put(PositionArrayIndex, (float)currentPoint.x);
				tempPositionArray.put(PositionArrayIndex++, (float)nextPoint.x);
				tempOtherPointArray.put(PositionArrayIndex, (float)currentPoint.y);
				tempPositionArray.put(PositionArrayIndex++, (float)nextPoint.y);
				tempOtherPointArray.put(PositionArrayIndex, (float)currentPoint.z);
				tempPositionArray.put(PositionArrayIndex++, (float)nextPoint.z);
				tempOtherPointArray.put(PositionArrayIndex, (float)(TotalDistance));
				tempPositionArray.put(PositionArrayIndex++, (float)(TotalDistance + nextDistance));
				tempOffsetArray.put(OffsetArrayIndex++, 1.0f);
				tempOffsetArray.put(OffsetArrayIndex++, 1.0f);
				tempOffsetArray.put(OffsetArrayIndex++, 1.0f);

				tempOtherPointArray.put(PositionArrayIndex, (float)nextPoint.x);
				tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.x);
				tempOtherPointArray.put(PositionArrayIndex, (float)nextPoint.y);
				tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.y);
				tempOtherPointArray.put(PositionArrayIndex, (float)nextPoint.z);
				tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.z);
				tempOtherPointArray.put(PositionArrayIndex, (float)(TotalDistance + nextDistance));
				tempPositionArray.put(PositionArrayIndex++, (float)TotalDistance);
				tempOffsetArray.put(OffsetArrayIndex++, 1.0f);
				tempOffsetArray.put(OffsetArrayIndex++, 0);
				tempOffsetArray.put(OffsetArrayIndex++, 0);

				tempOtherPointArray.put(PositionArrayIndex, (float)currentPoint.x);
				tempPositionArray.put(PositionArrayIndex++, (float)nextPoint.x);
				tempOtherPointArray.put(PositionArrayIndex, (float)currentPoint.y);
				tempPositionArray.put(PositionArrayIndex++, (float)nextPoint.y);
				tempOtherPointArray.put(PositionArrayIndex, (float)currentPoint.z);
				tempPositionArray.put(PositionArrayIndex++, (float)nextPoint.z);
				tempOtherPointArray.put(PositionArrayIndex, (float)(TotalDistance));
				tempPositionArray.put(PositionArrayIndex++, (float)(TotalDistance + nextDistance));
				tempOffsetArray.put(OffsetArrayIndex++, 1.0f);
				tempOffsetArray.put(OffsetArrayIndex++, 1.0f);
				tempOffsetArray.put(OffsetArrayIndex++, 1.0f);

				tempOtherPointArray.put(PositionArrayIndex, (float)currentPoint.x);
				tempPositionArray.put(PositionArrayIndex++, (float)nextPoint.x);
				tempOtherPointArray.put(PositionArrayIndex, (float)currentPoint.y);
				tempPositionArray.put(PositionArrayIndex++, (float)nextPoint.y);
				tempOtherPointArray.put(PositionArrayIndex, (float)currentPoint.z);
				tempPositionArray.put(PositionArrayIndex++, (float)nextPoint.z);
				tempOtherPointArray.put(PositionArrayIndex, (float)(TotalDistance));
				tempPositionArray.put(PositionArrayIndex++, (float)(TotalDistance + nextDistance));
				tempOffsetArray.put(OffsetArrayIndex++, -1.0f);
				tempOffsetArray.put(OffsetArrayIndex++, 0.0f);
				tempOffsetArray.put(OffsetArrayIndex++, 1.0f);

				// The cumulative distance carries into the next segment and is kept for DashScale.
				TotalDistance += nextDistance;
			}

			this.TotalDistance = TotalDistance;

			PositionBuffer = Device.CreateVertexBuffer(ENUM_BUF_USAGE.STATIC_DRAW, ENUM_FVF.NONE, PositionArray.array());
			OtherPointBuffer = Device.CreateVertexBuffer(ENUM_BUF_USAGE.STATIC_DRAW, ENUM_FVF.NONE, OtherPointArray.array());
			OffsetBuffer = Device.CreateVertexBuffer(ENUM_BUF_USAGE.STATIC_DRAW, ENUM_FVF.NONE, OffsetArray.array());
		}

		/**
		 * Variant with explicit colours and width; the other Draw uses the stored colour for both
		 * colours and the stored width.
		 */
		void Draw(DEVICE Device, Geo3DPoint DrawPos, Matrix4 WorldMatrix, GLCOLOR PrimaryColor, GLCOLOR SecondaryColor, float Width)
		{
			Matrix4 RTC = new Matrix4();
			// Translation from the camera position DrawPos to the line's centre, applied after
			// WorldMatrix.
			RTC.setTranslate((float)(Offset.x - DrawPos.x), (float)(Offset.y - DrawPos.y), (float)(Offset.z - DrawPos.z));

			Matrix4 _WorldMatrix = new Matrix4(WorldMatrix);
			_WorldMatrix.multiply(RTC);
			
			// ceil(x − 2) equals ceil(x) − 2, so this matches the other overload. Example: a
			// TotalDistance of 3500 has log10 ≈ 3.54, giving 10² = 100; totals up to 100 give 1.
			double DashScale = Math.pow(10,Math.max(0,Math.ceil(Math.log(TotalDistance) / Math.log(10) - 2)));

			TerrainEngine.PolylineShader.UseProgram();
			Device.SetWorldMatrix(_WorldMatrix);

			TerrainEngine.PolylineShader.Uniforms.SetUniform("LineWidth", new float[]{ Width });
			TerrainEngine.PolylineShader.Uniforms.SetUniform("DashScale", new double[]{ DashScale });

			// Attributes are disabled first, so slots left enabled by an earlier draw don't feed
			// this one.
			TerrainEngine.PolylineShader.DisableAllVertexAttrib();

			Device.BindVertexBuffer(PositionBuffer);
			TerrainEngine.PolylineShader.VertexAttribPointer(TerrainEngine.PolylineShader.AttribLocations.get("Input_p"), 4, GLES30.GL_FLOAT, false, 0, 0);

			Device.BindVertexBuffer(OtherPointBuffer);
			TerrainEngine.PolylineShader.VertexAttribPointer(TerrainEngine.PolylineShader.AttribLocations.get("Input_otherP"), 4, GLES30.GL_FLOAT, false, 0, 0);

			Device.BindVertexBuffer(OffsetBuffer);
			TerrainEngine.PolylineShader.VertexAttribPointer(TerrainEngine.PolylineShader.AttribLocations.get("Input_offset"), 3, GLES30.GL_FLOAT, false, 0, 0);

			TerrainEngine.PolylineShader.Uniforms.SetUniform("PrimaryColor", new float[] { PrimaryColor.r, PrimaryColor.g, PrimaryColor.b, PrimaryColor.a });
			TerrainEngine.PolylineShader.Uniforms.SetUniform("SecondaryColor", new float[] { SecondaryColor.r, SecondaryColor.g, SecondaryColor.b, SecondaryColor.a });

			Device.DrawArrays(primitive, 0, VertexCount);
		}

        void Draw(DEVICE Device, Geo3DPoint DrawPos, Matrix4 WorldMatrix) {
            Matrix4 RTC = new Matrix4();
            RTC.setTranslate((float) (Offset.x - DrawPos.x), (float) (Offset.y - DrawPos.y), (float) (Offset.z - DrawPos.z));
            Matrix4 _WorldMatrix = new Matrix4(WorldMatrix);
            _WorldMatrix.multiply(RTC);

            // Dash scale grows tenfold for every tenfold of the total distance beyond 100
            double DashScale = Math.pow(10, Math.max(0, Math.ceil(Math.log(TotalDistance) / Math.log(10)) - 2.0));

            TerrainEngine.PolylineShader.UseProgram();
            Device.SetWorldMatrix(_WorldMatrix);
            TerrainEngine.PolylineShader.Uniforms.SetUniform("LineWidth", new int[]{LineWidth});
            TerrainEngine.PolylineShader.Uniforms.SetUniform("DashScale", new double[]{DashScale});

            {
                TerrainEngine.PolylineShader.DisableAllVertexAttrib();

                Device.BindVertexBuffer(PositionBuffer);
                // Each attribute reads from the buffer bound just before it, so every bind must
                // stay directly ahead of its pointer call. A stride of 0 means
                // tightly packed.
                TerrainEngine.PolylineShader.VertexAttribPointer(TerrainEngine.PolylineShader.AttribLocations.get("Input_p"), 4, GLES30.GL_FLOAT, false, 0, 0);

                Device.BindVertexBuffer(OtherPointBuffer);
                TerrainEngine.PolylineShader.VertexAttribPointer(TerrainEngine.PolylineShader.AttribLocations.get("Input_otherP"), 4, GLES30.GL_FLOAT, false, 0, 0);

                Device.BindVertexBuffer(OffsetBuffer);
                TerrainEngine.PolylineShader.VertexAttribPointer(TerrainEngine.PolylineShader.AttribLocations.get("Input_offset"), 3, GLES30.GL_FLOAT, false, 0, 0);


            }

            {
                TerrainEngine.PolylineShader.Uniforms.SetUniform("PrimaryColor", new float[]{Color.r, Color.g, Color.b, Color.a});
                TerrainEngine.PolylineShader.Uniforms.SetUniform("SecondaryColor", new float[]{Color.r, Color.g, Color.b, Color.a});
            }

            Device.DrawArrays(primitive, 0, VertexCount);

        }

        void DrawSelectFrame(DEVICE Device, Geo3DPoint DrawPos, Matrix4 WorldMatrix) {

        }

        /**
         * Releases each buffer that exists; the references are not cleared.
         */
        void Release() {
            if (OffsetBuffer != null) OffsetBuffer.Release();
            if (PositionBuffer != null) PositionBuffer.Release();
            if (OtherPointBuffer != null) OtherPointBuffer.Release();

        }
    }

    /**
     * Ordered draw calls kept as four parallel lists, one entry per Add. Draw replays them with
     * the default shader; it does not release the buffers, so owners release each VertexBuffer
     * entry before RemoveAll, as DrawSurfacePolyline does.
     */
    static class CDrawCmd {

        final ArrayList<Integer> PrimitiveTypes = new ArrayList<Integer>();
        final ArrayList<Integer> FVFs = new ArrayList<Integer>();
        final ArrayList<Integer> VertexCounts = new ArrayList<Integer>();
        final ArrayList<VERTEXBUFFER> VertexBuffer = new ArrayList<VERTEXBUFFER>();
        final CTerrainEngine TerrainEngine;

        CDrawCmd(CTerrainEngine Engine) {
            TerrainEngine = Engine;
        }

        void Add(int PrimitiveType,
                    int FVF,
                    int VertexCount,
                    VERTEXBUFFER Buffer) {
            PrimitiveTypes.add(PrimitiveType);
            FVFs.add(FVF);
            VertexCounts.add(VertexCount);
            VertexBuffer.add(Buffer);
        }

        void RemoveAll() {
            PrimitiveTypes.clear();
            FVFs.clear();
            VertexCounts.clear();
            VertexBuffer.clear();
        }

        void Draw(DEVICE Device) {
            if (PrimitiveTypes.size() > 0) {
                TerrainEngine.DefaultShader.UseProgram();
                for(int i = 0; i < PrimitiveTypes.size(); i++) {
                    Device.BindVertexBuffer(VertexBuffer.get(i));
                    Device.SetupVertexAttribPointerByFVF(VertexBuffer.get(i));
                    Device.DrawArrays(PrimitiveTypes.get(i), 0, VertexCounts.get(i));
                }
            }
        }
    }

    /**
     * Line grid drawn when the camera is underground. It is built once, 60 × 60 cells of 500
     * running from −15000 to 15000 in x and y at z 0; each draw moves it under the camera, 1000
     * below, and turns it to the local up and north.
     */
    static class CUnderGroundSurface {

        VERTEXBUFFER VertexBuffer = null;
        int VertexCount = 0;
        CTerrainEngine TerrainEngine = null;

        public CUnderGroundSurface(CTerrainEngine TerrainEngine) {
            this.TerrainEngine = TerrainEngine;
        }

        public void MakeV(DEVICE Device) {
            if (VertexBuffer != null) return;

            final int GridColumnStart = -30;
            final int GridColumnEnd = 30;
            final int Columns = GridColumnEnd - GridColumnStart;
            final int GridRowStart = -30;
            final int GridRowEnd = 30;
            final int Rows = GridRowEnd - GridRowStart;
            final double GridSize = 500;


            // Two end points for every grid line in each direction
            VertexCount = ((Rows + 1) * 2) + ((Columns + 1) * 2);
            // With 60 rows and 60 columns there are 61 lines each way, 244 vertices.
            CVertexArray VertexArray = new CVertexArray();
            VertexArray.Init(VertexCount, 1);

            Geo3DPoint BasePoint = new Geo3DPoint(GridColumnStart * GridSize, GridRowStart * GridSize, 0);

            int ix = 0;
            VERTEX V = new VERTEX();
            {
                for (int iY = 0; iY <= Rows; iY++) {
                    Geo3DPoint P0 = BasePoint.Plus(new Geo3DPoint(0, 1, 0).Mul(iY * GridSize));
                    V.x = (float) P0.x;
                    V.y = (float) P0.y;
                    V.z = (float) P0.z;
                    VertexArray.Set(ix++, V);
                    P0.PlusSelf(new Geo3DPoint(1, 0, 0).Mul(Columns * GridSize));
                    V.x = (float) P0.x;
                    V.y = (float) P0.y;
                    V.z = (float) P0.z;
                    VertexArray.Set(ix++, V);

                }
            }
            {
                for (int iX = 0; iX <= Columns; iX++) {
                    Geo3DPoint P0 = BasePoint.Plus(new Geo3DPoint(1, 0, 0).Mul(iX * GridSize));
                    V.x = (float) P0.x;
                    V.y = (float) P0.y;
                    V.z = (float) P0.z;
                    VertexArray.Set(ix++, V);
                    P0.PlusSelf(new Geo3DPoint(0, 1, 0).Mul(GridSize * Rows));
                    V.x = (float) P0.x;
                    V.y = (float) P0.y;
                    V.z = (float) P0.z;
                    VertexArray.Set(ix++, V);

                }
            }


            VertexBuffer = Device.CreateVertexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, ENUM_FVF.XYZ, VertexArray.Detach());

        }

        public void Draw(DEVICE Device, Matrix4 WorldMatrix) {
            MakeV(Device);
            // Nothing is drawn if the buffer could not be created.
            if (VertexBuffer == null) return;

            Geo3DPoint Pos = TerrainEngine.Pos;
            Geo3DPoint V = TerrainEngine.V;
            Geo3DPoint Up = TerrainEngine.Up;

            Geo3DPoint UpVector = new Geo3DPoint(), NorthVector = new Geo3DPoint();
            TerrainEngine.GetNowCoordinateDirection(UpVector, NorthVector);


            Geo3DPoint DrawPos = TerrainEngine._Pos;
            final int CellSize = 500;
            Geo3DPoint Pos0 = new Geo3DPoint(Pos);

            // Place the grid 1000 below the camera, snapped to the cell size
            Pos0.z += (-1000);


            // Snapped to a multiple of CellSize, so the grid's position changes only when the
            // camera crosses into another cell.
            int CellX0 = dorlavex.common.Utility.GetLargeLong(Pos0.x / CellSize);
            Pos0.x = CellX0 * (double) CellSize;
            int CellY0 = dorlavex.common.Utility.GetLargeLong(Pos0.y / CellSize);
            Pos0.y = CellY0 * (double) CellSize;
            TerrainEngine.WorldMapToWorldXYZ(Pos0, Pos0);
            // The offset is relative to the world-XYZ camera, matching the view matrix at the
            // origin.
            Geo3DPoint Offset = Pos0.Sub(DrawPos);


            Matrix4 _WorldMatrix = new Matrix4(WorldMatrix);
            _WorldMatrix.translate((float) Offset.x, (float) Offset.y, (float) Offset.z);


            Geo3DPoint Rot = new Geo3DPoint();

            // On a plane the local frame is already Z up and Y north, so no rotation is applied;
            // otherwise the east vector is north turned by −90° about up, and rotations about X, Y
            // and Z from Utility.Get_Rot_From_V_Up align the grid with it.
            if (UpVector.IsNotEqual(new Geo3DPoint(0, 0, 1)) || NorthVector.IsNotEqual(new Geo3DPoint(0, 1, 0))) {
                Geo3DPoint EastVector = new Geo3DPoint(NorthVector);
                EastVector.RotateBy(UpVector, -(Math.PI / 2));
                Utility.Get_Rot_From_V_Up(EastVector, UpVector, Rot);
                _WorldMatrix.rotate((float) dorlavex.common.Utility.ARG_to_DEG(Rot.x), 1, 0, 0);
                _WorldMatrix.rotate((float) dorlavex.common.Utility.ARG_to_DEG(Rot.y), 0, 1, 0);
                _WorldMatrix.rotate((float) dorlavex.common.Utility.ARG_to_DEG(Rot.z), 0, 0, 1);
            }


            Device.SetWorldMatrix(_WorldMatrix);
            TerrainEngine.DefaultShader.UseProgram();


            Device.BindVertexBuffer(VertexBuffer);

            Device.DrawArrays(ENUM_PRIMITIVE.LINES, 0, VertexCount);

        }

        /**
         * Clears the reference so the next Draw rebuilds the grid.
         */
        public void Release() {
            if (VertexBuffer != null) {
                VertexBuffer.Release();
                VertexBuffer = null;
            }
        }
    }
}
