/*
 * Draws a tiled terrain layer and manages the image overlays draped over it. Import reads the
 * layer metadata. NodeUpdated keeps every WMTS overlay's per-node resources in step with
 * DrawNodes. Each Draw runs InitDraw to build the shared GPU buffers lazily, collects overlay
 * images for visible nodes, merges them per node off screen in MergeOverlay, and then draws the
 * nodes with the terrain shader. All overlays live in one ordered Overlays list plus typed
 * sublists, and at most one base overlay is kept, at index 0; every change sets
 * OverlayMergerNeedUpdated so the next merge covers all nodes.
 */
package dorlavex.terrain3d;

import android.graphics.Bitmap;
import android.opengl.GLES30;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dorlavex.common.CFileLoader;
import dorlavex.common.CIUrlProvider;
import dorlavex.common.CMatrixSet;
import dorlavex.common.CMemFile;
import dorlavex.common.CWMTSParse;
import dorlavex.common.RawBitmap;
import dorlavex.geometry.GeoBoundary;
import dorlavex.geometry.GeoPoint;
import dorlavex.geometry3d.Geo3DFrustum;
import dorlavex.geometry3d.Geo3DPoint;
import dorlavex.gles.DEVICE;
import dorlavex.gles.ENUM_BLEND;
import dorlavex.gles.ENUM_BUF_USAGE;
import dorlavex.gles.ENUM_COMPARE_FUN;
import dorlavex.gles.ENUM_CULL_TYPE;
import dorlavex.gles.ENUM_FRAMEBUFFER_TYPE;
import dorlavex.gles.ENUM_FVF;
import dorlavex.gles.ENUM_TSS_ARG;
import dorlavex.gles.ENUM_TSS_OP;
import dorlavex.gles.FRAMEBUFFER;
import dorlavex.gles.GLCOLOR;
import dorlavex.gles.INDEXBUFFER;
import dorlavex.gles.Matrix4;
import dorlavex.gles.TEXTURE;
import dorlavex.gles.VERTEXBUFFER;
import dorlavex.serialize.VarStruct;

/**
 * Terrain layer built on CLayer. Its nodes are the CTerrainNode instances made by NewNode. The
 * layer owns the shaders, the shared index and texture-coordinate buffers, the overlay lists and
 * the draw settings that those nodes read while drawing and merging.
 */
class CTerrainLayer extends CLayer {

    /**
     * Level range, read from the layer stream by Import; NodeUpdated computes its own local
     * MaxLevel instead of using this field.
     */
    protected int MinLevel = 0;
    protected int MaxLevel = 0;

    protected double MinResolution = 0;
    protected double MaxResolution = 0;

    /**
     * Recomputed by NodeUpdated as the AABox diagonal of a deepest-level node; it is reset to 10
     * first, so an empty node set leaves 10.
     */
    protected double MinNodeDiagonalLength = 10;            //最小NODE對角線長度(公尺)
    protected boolean IsTrialVersionServer = false;
    protected boolean IsHaveImage = true;       //判斷是影像圖層還是高程圖層

    protected GeoPoint LeftTop_WMTS = null;                 //WMTS圖層資訊增加用

    protected CWMTSParse.CUrlPattern UrlPatterns_WTMS = new CWMTSParse.CUrlPattern();

    protected CMatrixSet MatrixSet_WMTS = new CMatrixSet();
    protected int EPSG_WMTS = -1;
    protected CWMTSParse.CUrlPattern OriUrlPatternsWTMS = null;

    //迭加圖片
    protected final List<Overlay> Overlays = new ArrayList<>();                   //圖層列表
    protected final List<WMTSOverlay> WMTSOverlays = new ArrayList<>();
    protected final List<Overlay> CustomTileOverlays = new ArrayList<>();
    protected final List<Overlay> SingleTileOverlays = new ArrayList<>();
    protected final List<Overlay> VectorTileOverlays = new ArrayList<>();
    protected final List<Overlay> VisualizedDataGrids = new ArrayList<>();

    /**
     * Counter handed out by the Overlay constructor as SwiftNumber, so each later overlay gets a
     * larger number; ResetBaseOverlay relies on this to keep the newest base overlay.
     */
    protected int OverlaySN = 0;

    /**
     * Set on each Draw to Overlays.size() plus one.
     */
    protected int NumberOfOverlay = 0;
    /**
     * Highest Level among CurrentDrawNodes, or -1 when nothing is drawn; recomputed by
     * CurrentDrawNodeUpdated.
     */
    protected int CurrentDrawMaxLevel = -1;

    /**
     * Shared with nodes and shaders; SetDrawSetting copies into this instance instead of replacing
     * it, so references held elsewhere stay current.
     */
    protected DrawSetting DrawSetting = new DrawSetting();

    protected RawBitmap EmptyTileImage = null;
    protected TEXTURE EmptyTileImageTexture = null;
    protected INDEXBUFFER WireframeIndexBuffer = null;
    protected int WireframeIndexBufferLength = 0;
    protected TEXTURE WireframeTexture = null;
    protected VERTEXBUFFER TpVertexBuffer = null;
    protected INDEXBUFFER SurfaceIndexBuffer = null;
    protected INDEXBUFFER SouthPoleIndexBuffer = null;
    /**
     * Read by Import only when LayerVer is 4 or more; older layers leave it false.
     */
    protected boolean IsTerrainLimit = false;
    VarStruct BaselayerSetting = null;

    /**
     * With a positive Radius the result is 2^-20 × 0.00390625 × π × Radius, computed at a fixed
     * level of 20. Otherwise it is 2^Level; for example, Level 3 gives 8.
     */
    static double GetCellSize_ByLevel(long Level, double Radius) {
        if(Radius > 0) {
            long Lv = 20;
            return Math.pow(2, -1 * Lv) * 0.00390625 * Math.PI * Radius;
        } else {
            return Math.pow(2, Level);
        }
    }

    /**
     * Accepts a WMTS layer only if every LOD shares the deepest LOD's left-top point and each
     * shallower LOD has twice the resolution of the next deeper one, within 0.0001. For
     * resolutions [4, 2, 1] the walk starts at 1, checks 2×1 against 2 and then 2×2 against 4, and
     * passes; [5, 2, 1] fails at the last step. LodLayerInfo must hold at least one entry, because
     * get(iLength-1) is read first.
     */
    static boolean CheckWMTSParam(CWMTSParse.CLayerInfo wmtsLayerInfo) {
        boolean result = true;
        int iLength = wmtsLayerInfo.LodLayerInfo.size();
        GeoPoint ltPoint = new GeoPoint(wmtsLayerInfo.LodLayerInfo.get(iLength-1).LT_Point);
        double resolution = wmtsLayerInfo.LodLayerInfo.get(iLength-1).Resolution;
        if(result) {
            // Walks from the second-deepest LOD toward LOD 0, carrying the previous resolution
            // forward and stopping at the first mismatch.
            for (int i = iLength - 2; i > -1; i--) {
                CWMTSParse.LAYER_INFO lodLayer = wmtsLayerInfo.LodLayerInfo.get(i);
                GeoPoint lodLTPoint = new GeoPoint(lodLayer.LT_Point);
                result = lodLTPoint.IsEqual(ltPoint) && Math.abs(2*resolution - lodLayer.Resolution) < 0.0001;
                if(result == false) { break; }
                resolution = lodLayer.Resolution;
            }
        }
        return result;
    }

    /**
     * Created in Loaded but compiled lazily by Draw, which skips the frame while Init keeps
     * failing.
     */
    CTerrainShader TerrainShader = null;
    CTerrainSingleOverlayMergerShader TerrainSingleOverlayMergerShader = null;

    /**
     * Screen regions that overlays are assigned to. Loaded adds the full-screen window at index 0,
     * and OverlayParameterNormalize falls back to that window.
     */
    final List<OverlayWindow> OverlayWindows = new ArrayList<>();
    VERTEXBUFFER OverlayMergerVertexBuffer = null;
    FRAMEBUFFER OverlayMergerFrame = null;
    TEXTURE OverlayMergerTempPingPongTexture = null;
    /**
     * Set by ResetMergedOverlay whenever the overlays, their order or the alpha change.
     * MergeOverlay then re-merges every node in DrawNodes, not only the visible ones, and clears
     * the flag.
     */
    boolean OverlayMergerNeedUpdated = false;
    /**
     * Serial raised by each overlay texture upload and copied onto the owning node as its
     * OverlayTextureSN.
     */
    int OverlayTextureSN = 0;

    // CTerrainLayer
    CTerrainLayer(CTerrainEngine TerrainEngine) {
        super(TerrainEngine);

        // VersionCheck compares the server's database version with this value.
        ClientDatabaseVersion = 4;
        ClientLayerVersion = 4;
    }

    /**
     * Accepts a layer only when the database version equals ClientDatabaseVersion (4) exactly and
     * the layer version is at least 2. For example, database 4 with layer 3 passes, while database
     * 5 with layer 4 fails.
     */
    @Override
    boolean VersionCheck(int DatabaseVersion, int LayerVersion) {
        boolean DatabaseVersionPass = (DatabaseVersion == ClientDatabaseVersion) ? true : false;
        boolean LayerVersionPass = (LayerVersion >= 2) ? true : false;

        return (DatabaseVersionPass && LayerVersionPass) ? true : false;
    }

    /**
     * Runs after loading. It registers the default full-screen overlay window and then builds both
     * shader objects; their GL programs are compiled later, in Draw.
     */
    @Override
    protected void Loaded() {
        super.Loaded();

        //OverlayWindow 1
        OverlayWindows.add(new OverlayWindow(this, new GeoBoundary(0, 0, 1, 1), true));

        TerrainShader = new CTerrainShader(TerrainEngine.Device, TerrainEngine);
        TerrainSingleOverlayMergerShader = new CTerrainSingleOverlayMergerShader(TerrainEngine.Device, TerrainEngine);
    }

    /**
     * Builds the GPU resources shared by all nodes, each one only while its field is still null.
     * After the first frame, the repeated calls from Draw and MergeOverlay cost only these null
     * checks. Each overlay's InitDraw still runs on every call so that newly arrived images get
     * uploaded.
     */
    @Override
    protected void InitDraw(DEVICE Device) {

        // Off-screen 256×256 target that MergeOverlay renders node overlays into.
        if (OverlayMergerFrame == null) {
            OverlayMergerFrame = new FRAMEBUFFER(TerrainEngine.Device, 256, 256, false, 1.0f, ENUM_FRAMEBUFFER_TYPE.UNSIGNED_BYTE);

        }

        if (OverlayMergerVertexBuffer == null) {

            // Two triangles cover the unit square at depth 0.5: six vertices of three floats each.
            // That is 18 floats × 4 bytes = 72 bytes, exactly 8 × 3 × 3. Native byte order is set
            // because these bytes are handed to GL unchanged.
            ByteBuffer VertexByteBinary = ByteBuffer.allocate(8 * 3 * 3);
            VertexByteBinary.order(ByteOrder.nativeOrder());

            FloatBuffer VertexBinary = VertexByteBinary.asFloatBuffer();

            VertexBinary.put(0, 0.0f);
            VertexBinary.put(1, 0.0f);
            VertexBinary.put(2, 0.5f);

            VertexBinary.put(3, 1.0f);
            VertexBinary.put(4, 0.0f);
            VertexBinary.put(5, 0.5f);

            VertexBinary.put(6, 0.0f);
            VertexBinary.put(7, 1.0f);
            VertexBinary.put(8, 0.5f);

            VertexBinary.put(9, 1.0f);
            VertexBinary.put(10, 1.0f);
            VertexBinary.put(11, 0.5f);

            VertexBinary.put(12, 0.0f);
            VertexBinary.put(13, 1.0f);
            VertexBinary.put(14, 0.5f);

            VertexBinary.put(15, 1.0f);
            VertexBinary.put(16, 0.0f);
            VertexBinary.put(17, 0.5f);

            // The raw array() behind the byte buffer is what gets uploaded, so the float writes
            // above must go through the native-order view.
            OverlayMergerVertexBuffer = Device.CreateVertexBuffer(35040, ENUM_FVF.NONE, VertexByteBinary.array());
        }

        // Lets each overlay upload images that arrived since the last frame; for tile overlays
        // this covers only CurrentDrawNodes.
        for (int i = 0; i < Overlays.size(); i++) {
            (Overlays.get(i)).InitDraw(Device);
        }

        // Both index buffers describe a 32×32 cell grid whose vertices run from 0 to 34 in each
        // direction. Rows and columns 1..33 form the surface, and the outer ring adds a skirt.
        // Size: 32×32 cells × 2 triangles × 3 indices = 6144, plus 4 edges × 32 cells × 2 × 3 =
        // 768, for 6912 indices per buffer.
        if ((SurfaceIndexBuffer == null) || (SouthPoleIndexBuffer == null)) {

            final int CELL_DEM_SIZE = 32;

            ShortBuffer IndexBin = ShortBuffer.allocate(CELL_DEM_SIZE * CELL_DEM_SIZE * 2 * 3 + CELL_DEM_SIZE * 2 * 3 * 4);
            ShortBuffer SouthPoleIndexBin = ShortBuffer.allocate(CELL_DEM_SIZE * CELL_DEM_SIZE * 2 * 3 + CELL_DEM_SIZE * 2 * 3 * 4);

            int Index = 0;
            int S_Index = 0;

            // Surface cells. Each (i, j) in 1..32 becomes two triangles, (i,j+1),(i,j),(i+1,j) and
            // (i,j+1),(i+1,j),(i+1,j+1), and both buffers receive the same entries here.
            for(int i=1; i <= CELL_DEM_SIZE; i++) {
                for(int j=1; j <= CELL_DEM_SIZE; j++) {

                    IndexBin.put(Index++, (short)Utility.GetVertexIndex(i, j + 1, CELL_DEM_SIZE));
                    IndexBin.put(Index++, (short)Utility.GetVertexIndex(i, j, CELL_DEM_SIZE));
                    IndexBin.put(Index++, (short)Utility.GetVertexIndex(i + 1, j, CELL_DEM_SIZE));

                    IndexBin.put(Index++, (short)Utility.GetVertexIndex(i, j + 1, CELL_DEM_SIZE));
                    IndexBin.put(Index++, (short)Utility.GetVertexIndex(i + 1, j, CELL_DEM_SIZE));
                    IndexBin.put(Index++, (short)Utility.GetVertexIndex(i + 1, j + 1, CELL_DEM_SIZE));

                    SouthPoleIndexBin.put(S_Index++, (short)Utility.GetVertexIndex(i, j + 1, CELL_DEM_SIZE));
                    SouthPoleIndexBin.put(S_Index++, (short)Utility.GetVertexIndex(i, j, CELL_DEM_SIZE));
                    SouthPoleIndexBin.put(S_Index++, (short)Utility.GetVertexIndex(i + 1, j, CELL_DEM_SIZE));

                    SouthPoleIndexBin.put(S_Index++, (short)Utility.GetVertexIndex(i, j + 1, CELL_DEM_SIZE));
                    SouthPoleIndexBin.put(S_Index++, (short)Utility.GetVertexIndex(i + 1, j, CELL_DEM_SIZE));
                    SouthPoleIndexBin.put(S_Index++, (short)Utility.GetVertexIndex(i + 1, j + 1, CELL_DEM_SIZE));
                }
            }

            // Row skirts, handled in two loops. The first loop puts the row 0–1 strip into the
            // surface buffer, in a vertex order different from the cells, and puts the row 33–34
            // strip into the south-pole buffer, in the cell order. The second loop swaps the two
            // strips between the buffers.
            int tmp   = 0;
            int stmp = CELL_DEM_SIZE + 1;

            for(int j=1; j <= CELL_DEM_SIZE; j++) {

                IndexBin.put(Index++, (short)Utility.GetVertexIndex(tmp, j, CELL_DEM_SIZE));
                IndexBin.put(Index++, (short)Utility.GetVertexIndex(tmp + 1, j, CELL_DEM_SIZE));
                IndexBin.put(Index++, (short)Utility.GetVertexIndex(tmp + 1, j + 1, CELL_DEM_SIZE));

                IndexBin.put(Index++, (short)Utility.GetVertexIndex(tmp, j, CELL_DEM_SIZE));
                IndexBin.put(Index++, (short)Utility.GetVertexIndex(tmp + 1, j + 1, CELL_DEM_SIZE));
                IndexBin.put(Index++, (short)Utility.GetVertexIndex(tmp, j + 1, CELL_DEM_SIZE));

                SouthPoleIndexBin.put(S_Index++, (short)Utility.GetVertexIndex(stmp, j + 1, CELL_DEM_SIZE));
                SouthPoleIndexBin.put(S_Index++, (short)Utility.GetVertexIndex(stmp, j, CELL_DEM_SIZE));
                SouthPoleIndexBin.put(S_Index++, (short)Utility.GetVertexIndex(stmp + 1, j, CELL_DEM_SIZE));

                SouthPoleIndexBin.put(S_Index++, (short)Utility.GetVertexIndex(stmp, j + 1, CELL_DEM_SIZE));
                SouthPoleIndexBin.put(S_Index++, (short)Utility.GetVertexIndex(stmp + 1, j, CELL_DEM_SIZE));
                SouthPoleIndexBin.put(S_Index++, (short)Utility.GetVertexIndex(stmp + 1, j + 1, CELL_DEM_SIZE));
            }

            tmp   = CELL_DEM_SIZE + 1;
            stmp = 0;

            for(int j=1; j <= CELL_DEM_SIZE; j++) {

                SouthPoleIndexBin.put(S_Index++, (short)Utility.GetVertexIndex(stmp, j, CELL_DEM_SIZE));
                SouthPoleIndexBin.put(S_Index++, (short)Utility.GetVertexIndex(stmp + 1, j, CELL_DEM_SIZE));
                SouthPoleIndexBin.put(S_Index++, (short)Utility.GetVertexIndex(stmp + 1, j + 1, CELL_DEM_SIZE));

                SouthPoleIndexBin.put(S_Index++, (short)Utility.GetVertexIndex(stmp, j, CELL_DEM_SIZE));
                SouthPoleIndexBin.put(S_Index++, (short)Utility.GetVertexIndex(stmp + 1, j + 1, CELL_DEM_SIZE));
                SouthPoleIndexBin.put(S_Index++, (short)Utility.GetVertexIndex(stmp, j + 1, CELL_DEM_SIZE));

                IndexBin.put(Index++, (short)Utility.GetVertexIndex(tmp, j + 1, CELL_DEM_SIZE));
                IndexBin.put(Index++, (short)Utility.GetVertexIndex(tmp, j, CELL_DEM_SIZE));
                IndexBin.put(Index++, (short)Utility.GetVertexIndex(tmp + 1, j, CELL_DEM_SIZE));

                IndexBin.put(Index++, (short)Utility.GetVertexIndex(tmp, j + 1, CELL_DEM_SIZE));
                IndexBin.put(Index++, (short)Utility.GetVertexIndex(tmp + 1, j, CELL_DEM_SIZE));
                IndexBin.put(Index++, (short)Utility.GetVertexIndex(tmp + 1, j + 1, CELL_DEM_SIZE));
            }

            // Column skirts for columns 0–1 and 33–34, written identically to both buffers. tmp is
            // reset to 0 on each pass because the second half of the body sets it to 34.
            for(int i=1; i <= CELL_DEM_SIZE; i++) {

                tmp = 0;
                IndexBin.put(Index++, (short)Utility.GetVertexIndex(i, tmp, CELL_DEM_SIZE));
                IndexBin.put(Index++, (short)Utility.GetVertexIndex(i + 1, tmp + 1, CELL_DEM_SIZE));
                IndexBin.put(Index++, (short)Utility.GetVertexIndex(i, tmp + 1, CELL_DEM_SIZE));

                SouthPoleIndexBin.put(S_Index++, (short)Utility.GetVertexIndex(i, tmp, CELL_DEM_SIZE));
                SouthPoleIndexBin.put(S_Index++, (short)Utility.GetVertexIndex(i + 1, tmp + 1, CELL_DEM_SIZE));
                SouthPoleIndexBin.put(S_Index++, (short)Utility.GetVertexIndex(i, tmp + 1, CELL_DEM_SIZE));

                IndexBin.put(Index++, (short)Utility.GetVertexIndex(i, tmp, CELL_DEM_SIZE));
                IndexBin.put(Index++, (short)Utility.GetVertexIndex(i + 1, tmp, CELL_DEM_SIZE));
                IndexBin.put(Index++, (short)Utility.GetVertexIndex(i + 1, tmp + 1, CELL_DEM_SIZE));

                SouthPoleIndexBin.put(S_Index++, (short)Utility.GetVertexIndex(i, tmp, CELL_DEM_SIZE));
                SouthPoleIndexBin.put(S_Index++, (short)Utility.GetVertexIndex(i + 1, tmp, CELL_DEM_SIZE));
                SouthPoleIndexBin.put(S_Index++, (short)Utility.GetVertexIndex(i + 1, tmp + 1, CELL_DEM_SIZE));

                tmp = CELL_DEM_SIZE + 2;
                IndexBin.put(Index++, (short)Utility.GetVertexIndex(i, tmp, CELL_DEM_SIZE));
                IndexBin.put(Index++, (short)Utility.GetVertexIndex(i, tmp - 1, CELL_DEM_SIZE));
                IndexBin.put(Index++, (short)Utility.GetVertexIndex(i + 1, tmp, CELL_DEM_SIZE));

                SouthPoleIndexBin.put(S_Index++, (short)Utility.GetVertexIndex(i, tmp, CELL_DEM_SIZE));
                SouthPoleIndexBin.put(S_Index++, (short)Utility.GetVertexIndex(i, tmp - 1, CELL_DEM_SIZE));
                SouthPoleIndexBin.put(S_Index++, (short)Utility.GetVertexIndex(i + 1, tmp, CELL_DEM_SIZE));

                IndexBin.put(Index++, (short)Utility.GetVertexIndex(i, tmp - 1, CELL_DEM_SIZE));
                IndexBin.put(Index++, (short)Utility.GetVertexIndex(i + 1, tmp - 1, CELL_DEM_SIZE));
                IndexBin.put(Index++, (short)Utility.GetVertexIndex(i + 1, tmp, CELL_DEM_SIZE));

                SouthPoleIndexBin.put(S_Index++, (short)Utility.GetVertexIndex(i, tmp - 1, CELL_DEM_SIZE));
                SouthPoleIndexBin.put(S_Index++, (short)Utility.GetVertexIndex(i + 1, tmp - 1, CELL_DEM_SIZE));
                SouthPoleIndexBin.put(S_Index++, (short)Utility.GetVertexIndex(i + 1, tmp, CELL_DEM_SIZE));
            }

            // The casts to short keep the indices correct only while GetVertexIndex returns at
            // most 32767 for these coordinates.
            SurfaceIndexBuffer = Device.CreateIndexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, IndexBin.array());
            SouthPoleIndexBuffer = Device.CreateIndexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, SouthPoleIndexBin.array());
        }

        if (TpVertexBuffer == null) {

            final int CELL_DEM_SIZE = 32;
            // One (u, v) float pair for each vertex of the 35×35 grid: 35 × 35 × 2 × 4 = 9800
            // bytes.
            ByteBuffer TpBin = ByteBuffer.allocate((CELL_DEM_SIZE + 3) * (CELL_DEM_SIZE + 3) * 2 * 4);
            TpBin.order(ByteOrder.nativeOrder());
            FloatBuffer tempTp = TpBin.asFloatBuffer();

            // A step of 1/32 = 0.03125, so inner vertices 1..33 map onto 0..1.
            float DeltaTp = (float)1 / (float)CELL_DEM_SIZE;
            for(int i=0; i <= (CELL_DEM_SIZE + 2); i++) {
                for(int j=0; j <= (CELL_DEM_SIZE + 2); j++) {

                    int index = Utility.GetVertexIndex(i, j, CELL_DEM_SIZE);
                    int _i, _j;
                    // Border vertex, with 0 or 34 on either axis. For example, i = 34, j = 17
                    // takes _i = 32, _j = 16 and gets (0.5, 1.0), the same as inner vertex (33,
                    // 17).
                    if((i == 0) || (i == (CELL_DEM_SIZE + 2)) || (j == 0) || (j == (CELL_DEM_SIZE + 2))) {

                        // Border vertices reuse the texture coordinate of the nearest inner vertex
                        if(i == (CELL_DEM_SIZE + 2)) {
                            _i = i - 2;
                        } else if(i == 0) {
                            _i = i;
                        } else {
                            _i = i - 1;
                        }

                        if(j == (CELL_DEM_SIZE + 2)) {
                            _j = j - 2;
                        } else if(j == 0) {
                            _j = j;
                        } else {
                            _j = j - 1;
                        }

                    } else {

                        // Inner vertex (i, j) gets ((j−1)/32, (i−1)/32); for example, (1, 33)
                        // gives (1.0, 0).
                        _i = i - 1;
                        _j = j - 1;
                    }

                    // Column index j drives the first coordinate and row index i drives the
                    // second.
                    tempTp.put(index*2, _j * DeltaTp);
                    tempTp.put(index*2+1, _i * DeltaTp);
                }
            }

            // Built once; afterwards only Release touches this buffer.
            TpVertexBuffer = Device.CreateVertexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, ENUM_FVF.NONE, TpBin.array());
        }
    }

    /**
     * Per-frame terrain pass, whose order matters. First come the overlay window viewports, a GL
     * error reset and the common uniforms. Then overlay collection and merging run, which leave
     * and re-enter the off-screen frame. An optional depth pre-pass follows when the layer is
     * translucent, and the colour pass comes last. Obj must be a TERRAINLAYER_DRAW_STATUS, and any
     * GL error left at the end raises a RuntimeException.
     */
    @Override
    protected void Draw(DEVICE Device, Matrix4 WorldMatrix, Geo3DFrustum Frustum, float Alpha, Object Obj) {

        // 確認是否有節點可以繪製
        if (CurrentDrawNodes.size() <= 0) {
            // Callers may draw only after nodes were selected; an empty list aborts with an
            // exception instead of drawing nothing.
            throw new RuntimeException("CTerrainLayer::Draw err2");
        }

        // Shaders compile on first use. If either fails, the frame is skipped and the next Draw
        // calls Init again.
        if (TerrainShader.IsInit() == false) {
            if (TerrainShader.Init(TerrainEngine.TerrainView.getContext()) == false) {
                return;
            }
        }

        if (TerrainSingleOverlayMergerShader.IsInit() == false) {
            if (TerrainSingleOverlayMergerShader.Init(TerrainEngine.TerrainView.getContext()) == false) {
                return;
            }
        }

        NumberOfOverlay = Overlays.size() + 1;
        boolean UnderGround = ((TERRAINLAYER_DRAW_STATUS)Obj).UnderGround;
        CTerrainShader TerrainShaderProgram = TerrainShader;
        // Makes sure the shared buffers exist before any node draws with them.
        InitDraw(Device);

        // Converts each window's fractional viewport to pixels for the current screen size.
        for (int i = 0; i < OverlayWindows.size(); i++) {
            OverlayWindows.get(i).CalculateViewport(Frustum, Device.Viewport.width(), Device.Viewport.height());
        }

        // Clears stale GL errors, so the glIsOk check at the end reflects only this pass.
        dorlavex.gles.Utility.glResetErrorCode();

        TerrainShaderProgram.UseProgram();

        TerrainShaderProgram.Uniforms.SetUniform("UseLight", Device.Light);
        TerrainShaderProgram.Uniforms.SetUniform("LightDirection", Device.LightDirection);
        TerrainShaderProgram.Uniforms.SetUniform("LightColor", Device.LightColor, "RGB");

        // Camera height is the length of the camera position vector.
        TerrainShaderProgram.Uniforms.SetUniform("CameraHeight", new double[]{Frustum.Pos.GetLength()});
        TerrainShaderProgram.Uniforms.SetUniform("CameraPos", Frustum.Pos);
        TerrainShaderProgram.Uniforms.SetUniform("IsDrawAtmoGround", true);

        TerrainShaderProgram.Uniforms.SetUniform("IsDrawWater", DrawSetting.ShowWater);
        TerrainShaderProgram.Uniforms.SetUniform("DeepWaterColor", DrawSetting.DeepWaterColor, "RGB");
        TerrainShaderProgram.Uniforms.SetUniform("ShallowWaterColor", DrawSetting.ShallowWaterColor, "RGB");
        TerrainShaderProgram.Uniforms.SetUniform("ReflectiveColor", DrawSetting.ReflectiveColor, "RGB");

        // Uses the current frustum to choose which nodes may request overlay images this frame. It
        // runs before MergeOverlay, so images already held in storage are uploaded and merged in
        // this same frame.
        CollectOverlayResources(Frustum);

        MergeOverlay(Device, Frustum);

        // Translucent layer: all nodes are drawn once with colour writes off, so only depth is
        // written and the colour pass below is depth-tested against the nearest terrain surface.
        if (this.Alpha < 1.0) {

            TerrainShaderProgram.UseProgram();

            // Clockwise faces are culled only when the camera is above ground; underground views
            // keep both sides.
            if (DrawSetting.CullingSurface) {
                if (UnderGround == false) {
                    Device.SetCullType(ENUM_CULL_TYPE.CW);
                }
            }

            // Depth-only pass
            Device.EnableColorWritable(false, false, false, false);

            for (int i = 0; i < CurrentDrawNodes.size(); i++) {
                ((CTerrainNode) (CurrentDrawNodes.get(i))).Draw(Device, WorldMatrix, Frustum, this.Alpha, UnderGround);
            }

            Device.EnableColorWritable(true, true, true, true);

            // Culling is reset, so later drawing starts without it.
            Device.SetCullType(ENUM_CULL_TYPE.NONE);
        }

        Device.EnableAlphaBlend(true);

        // The colour pass runs only when none of the aspect, slope or height colour modes is open;
        // with any of them on, this method draws no surface.
        if (DrawSetting.Surface) {

            if (DrawSetting.CullingSurface) {
                if (UnderGround == false) {
                    Device.SetCullType(ENUM_CULL_TYPE.CW);
                }
            }

            if ((DrawSetting.AspectColorSetting.IsOpen == false) &&
                    (DrawSetting.SlopeColorSetting.IsOpen == false) &&
                    (DrawSetting.HeightColorSetting.IsOpen == false)) {

                TerrainShaderProgram.UseProgram();
                // Disables attribute arrays left enabled earlier, such as the Input_p pointer that
                // MergeOverlay set for its own program.
                TerrainShaderProgram.DisableAllVertexAttrib();

                VarStruct parameter = new VarStruct();

                // Shadow maps start at texture unit 3, after the merged-overlay, mask and
                // water-normal-map samplers that CTerrainShader binds to units 0, 1 and 2.
                parameter.get("ShadowMapBegin").Set(3);
                SetFeatureUniforms(TerrainShaderProgram, Frustum, parameter);

                // Sets or disables the contour-line uniforms, and may request another frame while
                // the lines fade in.
                SetContourLine(Device, TerrainShaderProgram);

                // The scissor test is enabled only around the node draws.
                Device.EnableScissorTest(true);

                for (int i = 0; i < CurrentDrawNodes.size(); i++) {
                    ((CTerrainNode) CurrentDrawNodes.get(i)).Draw(Device, WorldMatrix, Frustum, this.Alpha, UnderGround);
                }

                boolean needupdate = false;

                Device.EnableScissorTest(false);

                // While water is shown, another frame is requested every time, so the screen keeps
                // redrawing.
                if(DrawSetting.ShowWater || needupdate) {
                    TerrainEngine.UpdateScreen();
                }
            }

            Device.SetCullType(ENUM_CULL_TYPE.NONE);

        }

        if (dorlavex.gles.Utility.glIsOk() == false) {
            throw new RuntimeException("CTerrainLayer::Draw err");
        }
    }

    @Override
    protected void DrawZBuffer(DEVICE Device, Matrix4 WorldMatrix, Geo3DFrustum Frustum) {
        super.DrawZBuffer(Device, WorldMatrix, Frustum);
    }

    @Override
    protected void DrawSelectFrame(DEVICE Device, Matrix4 WorldMatrix, Geo3DFrustum Frustum) {
        super.DrawSelectFrame(Device, WorldMatrix, Frustum);
    }

    /**
     * Debug view of node bounds, drawn in two passes. The first pass uses depth LESS and draws the
     * visible parts in translucent green with IDs. The second uses GREATER and draws the hidden
     * parts in fainter red without IDs. The depth function is set back to LESSEQUAL afterward.
     */
    @Override
    protected void DrawBoundingVolume(DEVICE Device, Matrix4 WorldMatrix, Geo3DFrustum Frustum, boolean ShowID) {

        if (CurrentDrawNodes.size() > 0) {

            // Both alpha and colour come from the constant factor set through SetConstColor;
            // stages 1–3 are switched off.
            Device.SetAlphaOp(0, ENUM_TSS_OP.SELECTARG1);
            Device.SetAlphaArg1(0, ENUM_TSS_ARG.TFACTOR);
            Device.SetColorOp(1, ENUM_TSS_OP.DISABLE);
            Device.SetColorOp(2, ENUM_TSS_OP.DISABLE);
            Device.SetColorOp(3, ENUM_TSS_OP.DISABLE);
            Device.SetColorArg1(0, ENUM_TSS_ARG.TFACTOR);
            Device.SetColorOp(0, ENUM_TSS_OP.SELECTARG1);
            Device.SetDepthFunc(ENUM_COMPARE_FUN.LESS);

            Device.SetConstColor(0, new GLCOLOR(0, 1, 0, 0.4f));

            for (int i = 0; i < CurrentDrawNodes.size(); i++) {
                ((CTerrainNode) CurrentDrawNodes.get(i)).DrawBoundingVolume(Device, WorldMatrix, Frustum, ShowID);
            }

            Device.SetDepthFunc(ENUM_COMPARE_FUN.GREATER);
            Device.SetConstColor(0, new GLCOLOR(1, 0, 0, 0.2f));

            for (int i = 0; i < CurrentDrawNodes.size(); i++) {
                ((CTerrainNode) CurrentDrawNodes.get(i)).DrawBoundingVolume(Device, WorldMatrix, Frustum, false);
            }

            Device.SetDepthFunc(ENUM_COMPARE_FUN.LESSEQUAL);
        }
    }

    /**
     * Every node this layer creates is a CTerrainNode; Draw, MergeOverlay and the overlay code
     * cast to it without checking.
     */
    @Override
    protected CNode NewNode() {
        return new CTerrainNode(this);
    }

    @Override
    protected LAYER_TYPE GetType() {
        return LAYER_TYPE.TYPE_TERRAIN;
    }

    /**
     * Frees the shared index and texture-coordinate buffers, the merge frame, the ping-pong
     * texture and the merge vertex buffer, and releases every overlay.
     */
    @Override
    protected void Release() {

        if (SurfaceIndexBuffer != null) {
            SurfaceIndexBuffer.Release();
        }

        if (SouthPoleIndexBuffer != null) {
            SouthPoleIndexBuffer.Release();
        }

        for (int i = 0; i < Overlays.size(); i++) {
            if (Overlays.get(i) != null) {
                Overlays.get(i).Release();
            }
        }

        if (TpVertexBuffer != null) {
            TpVertexBuffer.Release();
        }

        if (OverlayMergerFrame != null) {
            OverlayMergerFrame.Release();
        }

        if (OverlayMergerTempPingPongTexture != null) {
            OverlayMergerTempPingPongTexture.Release();
        }

        if (OverlayMergerVertexBuffer != null) {
            OverlayMergerVertexBuffer.Release();
        }
    }

    /**
     * Reads layer metadata in a fixed order that must match the writer. The order is: two Int32
     * levels, two Float64 resolutions, three Float64 left-top coordinates, and two Int16 flags,
     * where 1 means true and anything else false. Then come the EPSG code, a DEM count followed by
     * that many strings and then that many Int32 values, one more string, and the version-gated
     * bytes. The DEM entries and the trailing string are read only to advance the stream.
     */
    @Override
    protected void Import(CMemFile MemFile) {

        MinLevel = MemFile.ReadInt32();
        MaxLevel = MemFile.ReadInt32();

        MinResolution = MemFile.ReadFloat64();
        MaxResolution = MemFile.ReadFloat64();

        LeftTop_WMTS = new GeoPoint();

        LeftTop_WMTS.x = MemFile.ReadFloat64();
        LeftTop_WMTS.y = MemFile.ReadFloat64();
        LeftTop_WMTS.z = MemFile.ReadFloat64();
        IsWMTS = (MemFile.ReadInt16() == 1) ? true : false;
        IsHaveImage = (MemFile.ReadInt16() == 1) ? true : false;

        // 圖層EPSG
        EPSG_WMTS = MemFile.ReadInt32();
        // Rebuilds the matrix set from the EPSG code just read, replacing the empty default.
        MatrixSet_WMTS = CMatrixSet.Make(EPSG_WMTS);

        int DemCount = MemFile.ReadInt32();
        for (int i = 0; i < DemCount; i++) {
            MemFile.ReadAsciiString();
        }

        for (int i = 0; i < DemCount; i++) {
            MemFile.ReadInt32();
        }

        MemFile.ReadAsciiString();
        // LayerVer 3 adds a trial-server byte and LayerVer 4 adds a terrain-limit byte. Only 0x01
        // counts as true, and older layers leave both flags false.
        if (this.LayerVer >= 3) {
            byte TrialVersionMark = MemFile.ReadByte();
            this.IsTrialVersionServer = (TrialVersionMark == 0x01) ? true : false;
        }

        if (this.LayerVer >= 4) {
            this.IsTerrainLimit = (MemFile.ReadByte() == 0x01) ? true : false;
        }
    }

    /**
     * Nothing is prepared before an update; overlay resources are adjusted afterward, in
     * NodeUpdated.
     */
    @Override
    protected void PrepareNodeUpdate(List<String> DelNodeIds, List<CNode> AddNodes) {

    }

    /**
     * Worked example: visible levels 5, 7 and 6 give 7; with no visible nodes the value stays -1.
     */
    @Override
    void CurrentDrawNodeUpdated(Geo3DFrustum Frustum) {

        CurrentDrawMaxLevel = -1;

        for (int i = 0; i < CurrentDrawNodes.size(); i++) {
            if (CurrentDrawMaxLevel < CurrentDrawNodes.get(i).Level) {
                CurrentDrawMaxLevel = CurrentDrawNodes.get(i).Level;
            }
        }
    }

    /**
     * Runs after the node set changes. The local MaxLevel starts at the first node's level and
     * rises only for strictly deeper nodes. So among equally deep nodes, the first one met in
     * DrawNodes order sets MinNodeDiagonalLength.
     */
    @Override
    protected void NodeUpdated(List<String> DelNodeIds, List<CNode> AddNodes) {

        MinNodeDiagonalLength = 10;

        CNode[] Nodes = DrawNodes.values().toArray(new CNode[0]);
        long MaxLevel = 0;
        for (int i = 0; i < Nodes.length; i++) {
            if (i == 0) {

                MaxLevel = (Nodes[i]).Level;
                MinNodeDiagonalLength = Nodes[i].AABox.m_Min.Distance(Nodes[i].AABox.m_Max);
            } else if ((Nodes[i]).Level > MaxLevel) {

                MaxLevel = (Nodes[i]).Level;
                MinNodeDiagonalLength = Nodes[i].AABox.m_Min.Distance(Nodes[i].AABox.m_Max);
            }
        }

        // Each WMTS overlay adds resources for new nodes and drops those of deleted ids, keeping
        // its NodeResources keyed to the same ids as DrawNodes.
        for (int i = 0; i < WMTSOverlays.size(); i++) {
            WMTSOverlays.get(i).AdjustNodeResources(DelNodeIds, AddNodes);
        }
    }

    /**
     * Builds the map that PreparePathImage reads as level, row and column in slots 0, 1 and 2 of
     * each int[]. Only drawn nodes that are CTerrainNode instances contribute.
     */
    protected Map<String, int[]> CollectPathNode() {
        Map<String, int[]> PathNode = new HashMap<>();

        for (CNode node : CurrentDrawNodes) {
            if (node instanceof CTerrainNode) {
                ((CTerrainNode) node).CollectPathNode(PathNode);
            }
        }

        return PathNode;
    }

    /**
     * Returns the height from the deepest drawn node whose Boundary contains p, or 0 when there
     * are no nodes or none contains p. With ConvertToWorldMap set and a positive Radius, p is
     * first converted to world-map coordinates, keeping only x and y.
     */
    float GetHeight(GeoPoint p, boolean ConvertToWorldMap) {
        int level = 0;
        int index = -1;
        float Height = 0;
        CNode[] Nodes = DrawNodes.values().toArray(new CNode[0]);

        if (Nodes.length > 0) {

            if(ConvertToWorldMap && (Radius > 0)) {
                Geo3DPoint worldPoint = CoordinateConvert.MapToWorldMap_3DPoint(new Geo3DPoint(p.x, p.y, p.z));
                p = new GeoPoint(worldPoint.x, worldPoint.y);
            }

            // Pick the deepest node containing the point
            for (int i = 0; i < Nodes.length; i++) {
                if (Nodes[i].Boundary.PtInRect(p)) {
                    if (Nodes[i].Level > level) {
                        index = i;
                        level = Nodes[i].Level;
                    }
                }
            }

            if (index != -1) {
                Height = ((CTerrainNode) Nodes[index]).GetHeight(p);
            }

        } else {

            Height = 0;
        }

        return Height;
    }

    /**
     * Uses the layer's own Epsg for the query point.
     */
    float GetAbsHeight(GeoPoint p) throws Exception {
        return GetAbsHeight(p, Epsg);
    }

    /**
     * Asks the layer's server for the absolute height at p. It posts JSON with LAYERNAME, EPSG and
     * POINT to the OV_GETHEIGHT command and reads SUCCESS and HEIGHT from the JSON reply. The
     * request runs on a new thread that is joined at once, so the caller blocks while the network
     * I/O stays off the calling thread, which Android forbids on the main thread.
     */
    float GetAbsHeight(GeoPoint p, int epsg) throws Exception {
        VarStruct resultVS = new VarStruct();
        String Url = "http://" + IP + ":" + String.valueOf(Port) + "/docmd?cmd=OV_GETHEIGHT";
        VarStruct postdata = new VarStruct();
        postdata.get("LAYERNAME").Set(LayerName);
        postdata.get("EPSG").Set(epsg);
        postdata.get("POINT").Set(new GeoPoint(p));

        // A one-slot array lets the anonymous Runnable hand a caught exception back to this
        // thread, since captured locals must be effectively final.
        final Exception[] Error = new Exception[1];
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL(Url);

                    urlConnection = (HttpURLConnection) url.openConnection();

                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoOutput(true);
                    urlConnection.addRequestProperty("Content-Type", "application/json");
                    urlConnection.addRequestProperty("User-Agent", "DorlaVex TileMap Client Library 10.0");

                    OutputStream stream = urlConnection.getOutputStream();
                    OutputStreamWriter writer = new OutputStreamWriter(stream, "utf-8");

                    String json = postdata.ToJson();
                    writer.write(json);
                    // Closing the writer flushes the UTF-8 body and closes the output stream
                    // before the response is read.
                    writer.close();
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    json = ReadString(in);
                    resultVS.FromJson(json);

                } catch (MalformedURLException e) {
                    Error[0] = e;
                } catch (IOException e) {
                    Error[0] = e;
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }

            }
        });

        thread.start();
        // join() waits for the request, which makes this call synchronous; an interrupt here
        // propagates as InterruptedException through throws Exception.
        thread.join();

        if (Error[0] != null) {
            throw Error[0];
        }

        float Ret = 0;

        // An exception in the thread is rethrown above. Any other failure yields 0, the same
        // value as a real height of 0.
        if (resultVS.ContainsKey("SUCCESS")) {
            if (resultVS.get("SUCCESS").GetBool()) {
                Ret = (float) resultVS.get("HEIGHT").GetDouble();
            }
        }

        return Ret;
    }

    /**
     * Joins the reply's lines with the line separators dropped, decoding with the platform default
     * charset, and returns null if reading fails.
     */
    private String ReadString(InputStream stream) {

        String Ret = null;

        try {
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(stream));

            String read;
            while ((read = br.readLine()) != null) {
                sb.append(read);
            }

            br.close();
            Ret = sb.toString();

        } catch (Exception e) {
        }
        return Ret;
    }

    @Override
    protected void ProcessThreadMsg(int Msg, Object wParam, Object lParam) {

    }

    /**
     * Returns true when no overlay has this name. On a clash it returns false and, if a callback
     * is given, reports success false with errMsg "duplicate name exists".
     */
    private boolean OverlayDuplicateNameCheck(String Name, UpdateListen Callback) {
        boolean Ret = false;

        Overlay overlay = GetOverlay(Name);
        if (overlay != null) {
            if (Callback != null) {

                VarStruct result = new VarStruct();
                result.get("success").Set(false);
                result.get("errMsg").Set("duplicate name exists");
                Callback.DealWithSetting(result);
            }
        } else {
            Ret = true;
        }

        return Ret;
    }

    /**
     * Fills in defaults that Overlay.Init implementations read without checking. Opacity is
     * clamped to 0..1: 1.7 becomes 1, -0.2 becomes 0, and a missing value becomes 1.0. The window
     * entry is resolved to an OverlayWindow object. The boundary defaults to longitude -180..180
     * and latitude -85.06..85.06.
     */
    private void OverlayParameterNormalize(VarStruct Parameter) {

        if (Parameter.ContainsKey("opacity")) {
            double opacity = Math.min(Math.max(Parameter.get("opacity").GetDouble(), 0), 1);
            Parameter.get("opacity").Set(opacity);
        } else {
            Parameter.get("opacity").Set(1.0);
        }

        if ((Parameter.ContainsKey("window") == false)
                || ((Parameter.get("window").GetObject() instanceof OverlayWindow) == false)) {

            OverlayWindow DefaultWindow = OverlayWindows.get(0);
            // A window given as an integer is an index into OverlayWindows
            if (Parameter.get("window").GetDataType() != 2) {
                Parameter.get("window").Set(DefaultWindow);
            } else {
                // An index past the end, such as 3 when only one window exists, falls back to
                // window 0.
                int windowNumber = Parameter.get("window").GetInt32();

                if (windowNumber < OverlayWindows.size()) {
                    Parameter.get("window").Set(OverlayWindows.get(windowNumber));
                } else {
                    Parameter.get("window").Set(DefaultWindow);
                }
            }
        }

        if (Parameter.ContainsKey("boundary") == false) {
               Parameter.get("boundary").Set(new GeoBoundary(-180, -85.06, 180, 85.06));
        }
    }

    /**
     * Normalising must come first because Init casts the window entry to OverlayWindow.
     * ResetBaseOverlay then trims extra base overlays before a redraw is requested.
     */
    private void InitOverlay(Overlay overlay, VarStruct parameter, UpdateListen callback, int index) {

        OverlayParameterNormalize(parameter);
        overlay.Init(parameter, index, callback);
        ResetBaseOverlay();
        TerrainEngine.UpdateScreen();
    }

    /**
     * Installs a new base overlay at index -1 and forces a full re-merge; returns true in every
     * case.
     */
    boolean UpdateWMTSBaseOverlayParam(VarStruct setting, UpdateListen callback) {
        AddWMTSOverlay(setting, -1, callback);

        ResetMergedOverlay();

        return true;
    }

    /**
     * Removes the base overlay. When a base overlay is at index 0, GetOverlay shifts -1 to 0 and
     * returns it; when there is none, -1 is out of range and nothing is removed.
     */
    void ResumeBaseOverlaySetting() {
        RemoveOverlay(-1);
    }

    /**
     * Moves one overlay to another's position. Both arguments go through GetOverlay, so each can
     * be a public index that skips the base overlay, or a layer name. Removal happens before
     * insertion, so later items shift: in [B, P, Q, R], moving P to R's slot gives [B, Q, R, P].
     */
    boolean MoveOverlay(Object oldIndex, Object newIndex) {
        boolean Ret = false;

        Overlay OverlayOld = GetOverlay(oldIndex);
        Overlay OverlayNew = GetOverlay(newIndex);
        int OverlayOldIndex = Overlays.indexOf(OverlayOld);
        int OverlayNewIndex = Overlays.indexOf(OverlayNew);

        if ((OverlayOldIndex > -1) && (OverlayNewIndex > -1)) {
            Overlays.add(OverlayNewIndex, Overlays.remove(OverlayOldIndex));
            ResetMergedOverlay();
            TerrainEngine.UpdateScreen();
            Ret = true;
        }

        return Ret;
    }

    /**
     * Exchanges two overlays in place, resolving each argument as MoveOverlay does; nothing
     * changes unless both are found.
     */
    boolean SwapOverlay(Object oldIndex, Object newIndex) {
        boolean Ret = false;

        Overlay OverlayOld = GetOverlay(oldIndex);
        Overlay OverlayNew = GetOverlay(newIndex);
        int OverlayOldIndex = Overlays.indexOf(OverlayOld);
        int OverlayNewIndex = Overlays.indexOf(OverlayNew);

        if ((OverlayOldIndex > -1) && (OverlayNewIndex > -1)) {
            Overlay Temp = Overlays.get(OverlayOldIndex);
            Overlays.set(OverlayOldIndex, Overlays.get(OverlayNewIndex));
            Overlays.set(OverlayNewIndex, Temp);
            TerrainEngine.UpdateScreen();
            ResetMergedOverlay();
            Ret = true;
        }

        return Ret;
    }

    /**
     * Returns null for a null setting or for a name already in use. A negative index builds a base
     * overlay, and the constructor also creates per-node resources for the current DrawNodes. The
     * overlay is inserted before Init runs, so GetOverlay can already find it while its
     * capabilities lookup is pending.
     */
    WMTSOverlay AddWMTSOverlay(VarStruct setting, int index, UpdateListen callback) {

        if (setting == null) {
            return null;
        }

        // setting must contain layername, which is read before any other check.
        if (! OverlayDuplicateNameCheck(setting.get("layername").GetString(), callback)) {
            return null;
        }

        // A negative index makes it the base overlay
        WMTSOverlay NewOverlay = new WMTSOverlay(this, (index < 0));

        //插入Overlays
        InsertWMTSOverlay(NewOverlay,index);

        InitOverlay(NewOverlay, setting, callback, index);

        return NewOverlay;
    }

    /**
     * Every WMTS overlay is appended to WMTSOverlays whatever the Index; only its place in
     * Overlays follows Index.
     */
    void InsertWMTSOverlay(WMTSOverlay Layer,int Index) {
        WMTSOverlays.add(Layer);
        InsertOverlay(Layer,Index);
    }

    /**
     * Keeps at most one base overlay. Sorted by SwiftNumber in descending order, the newest stays
     * and the rest are released and removed from all lists. For example, base overlays numbered 2
     * and 5 leave only 5, which is moved to index 0 and given the layer's Alpha.
     */
    private void ResetBaseOverlay() {
        ArrayList<Overlay> AllBaseOverlay = new ArrayList<>();

        for (int i = 0; i < Overlays.size(); i++) {
            if (Overlays.get(i).IsBaseOverlay) {
                AllBaseOverlay.add(Overlays.get(i));
            }
        }

        // Newest base overlay first; the older ones are removed
        Collections.sort(AllBaseOverlay, new Comparator<Overlay>() {
            @Override
            public int compare(Overlay S, Overlay O) {
                return O.SwiftNumber - S.SwiftNumber;
            }
        });

        for (int i = 1; i < AllBaseOverlay.size(); i++) {
            RemoveOverlayByHandle(AllBaseOverlay.get(i));
        }

        if (AllBaseOverlay.size() > 0) {
            Overlay TrueBaseOverlay = AllBaseOverlay.get(0);
            Overlays.remove(TrueBaseOverlay);
            Overlays.add(0, TrueBaseOverlay);
            TrueBaseOverlay.SetAlpha(Alpha);
        }

    }

    /**
     * Index counts public positions, skipping a base overlay at index 0. On [Base, X], Index 0
     * becomes 1 and inserts after the base, while Index -1 becomes 0 and inserts before the old
     * base. On an empty list, Index -1 is changed to 0 and inserts at 0. Any Index at or beyond
     * size() appends.
     */
    private void InsertOverlay(Overlay Layer, int Index) {

        if ((Index < Overlays.size())) {

            // Indices skip over the base overlay
            if (Overlays.size() > 0) {
                if (Overlays.get(0).IsBaseOverlay) {
                    Index += 1;
                }
            }

            Index = (Index == -1) ? 0 : Index;
            Overlays.add(Index, Layer);

        } else {
            Overlays.add(Layer);
        }


    }

    /**
     * Releases the overlay first, then removes it from the main list and from whichever typed
     * lists hold it; a null overlay is ignored.
     */
    void RemoveOverlayByHandle(Overlay overlay) {
        if (overlay != null) {
            overlay.Release();
            if (Overlays.contains(overlay)) {
                Overlays.remove(overlay);
            }
            if (WMTSOverlays.contains(overlay)) {
                WMTSOverlays.remove(overlay);
            }
            if (CustomTileOverlays.contains(overlay)) {
                CustomTileOverlays.remove(overlay);
            }
            if (SingleTileOverlays.contains(overlay)) {
                SingleTileOverlays.remove(overlay);
            }
            if (VectorTileOverlays.contains(overlay)) {
                VectorTileOverlays.remove(overlay);
            }
            if (VisualizedDataGrids.contains(overlay)) {
                VisualizedDataGrids.remove(overlay);
            }

        }
    }

    /**
     * A null argument releases every overlay and clears all the lists. Anything else is resolved
     * by GetOverlay, and an argument that matches nothing changes nothing. In both cases a full
     * re-merge and a redraw are requested.
     */
    void RemoveOverlay(Object params) {
        if (params == null) {

            for (int i = 0; i < Overlays.size(); i++) {
                if (Overlays.get(i) != null) {
                    Overlays.get(i).Release();
                }
            }

            Overlays.clear();
            WMTSOverlays.clear();
            CustomTileOverlays.clear();
            SingleTileOverlays.clear();
            VectorTileOverlays.clear();
            VisualizedDataGrids.clear();


        } else {
            RemoveOverlayByHandle(GetOverlay(params));
        }

        ResetMergedOverlay();
        TerrainEngine.UpdateScreen();
    }

    /**
     * An Integer is a public index: 0 is the first non-base overlay, -1 reaches the base overlay
     * when one is present, and an out-of-range value gives null. A String is matched against
     * LayerName, and with duplicate names the last match wins because the loop does not stop
     * early. Any other type gives null.
     */
    Overlay GetOverlay(Object param) {
        Overlay overlay = null;

        if (param instanceof Integer) {

            int index = (int) param;

            // Indices skip over the base overlay
            if (Overlays.size() > 0) {
                if (Overlays.get(0).IsBaseOverlay) {
                    index += 1;
                }
            }

            if ((index >= 0) && (index < Overlays.size())) {
                overlay = Overlays.get(index);
            }

        } else if (param instanceof String) {

            String layerName = (String) param;

            for (int j = 0; j < Overlays.size(); j++) {
                if ((Overlays.get(j) != null) && (Overlays.get(j).LayerName.equals(layerName))) {
                    overlay = Overlays.get(j);
                }
            }
        }

        return overlay;
    }

    /**
     * Returns the live list, so any change the caller makes affects this layer.
     */
    List<WMTSOverlay> GetWMTSOverlays(){
        return WMTSOverlays;
    }

    /**
     * Reload clears an overlay's cached images and marks its sources as changed;
     * CollectOverlayResources(null) then uses LastFrustum to request them again. A null param
     * reloads every WMTS overlay.
     */
    void ReloadOverlay(Object param) {
        if (param != null) {

            Overlay overlay = GetOverlay(param);
            if (overlay != null) {
                overlay.Reload();
                CollectOverlayResources(null);
            }
        } else {

            for (int j = 0; j < WMTSOverlays.size(); j++) {
                WMTSOverlays.get(j).Reload();
            }
            CollectOverlayResources(null);
        }
    }

    /**
     * Lists the ids of DrawNodes that are both visible and at an acceptable resolution for the
     * frustum; only these nodes may issue new image requests. A null frustum falls back to
     * LastFrustum, used with the last screen size.
     */
    ArrayList<String> CollectNeedOverlayImageNodeId(Geo3DFrustum Frustum) {
        if (Frustum == null) {
            Frustum = LastFrustum;
        }

        ArrayList<String> NodeId = new ArrayList<>();
        CNode[] values = DrawNodes.values().toArray(new CNode[0]);
        for (int i = 0; i < values.length; i++) {
            CTerrainNode node = (CTerrainNode) values[i];

            boolean IsResolutionOk = node.IsResolutionOk(Frustum, LastScreenWidth, LastScreenHeight);
            boolean IsVisible = node.IsVisible(Frustum, false);
            if (IsResolutionOk && IsVisible) {
                NodeId.add(node.Id);
            }
        }

        return NodeId;
    }

    /**
     * Every WMTS overlay visits all of its node resources, installing stored images and requesting
     * missing ones for the listed nodes.
     */
    void CollectOverlayResources(Geo3DFrustum Frustum) {

        ArrayList<String> NeedOverlayImageNodeId = CollectNeedOverlayImageNodeId(Frustum);
        for (int i = 0; i < WMTSOverlays.size(); i++) {
            WMTSOverlays.get(i).CollectOverlayResources(NeedOverlayImageNodeId);
        }
    }

    /**
     * Renders each node's overlays into its merged texture. The off-screen frame is ended first
     * and begun again after a flush at the end, so the merge draws run outside the frame being
     * built.
     */
    protected void MergeOverlay(DEVICE Device, Geo3DFrustum Frustum) {

        Device.EndDrawOffScreenFrame();

        CTerrainSingleOverlayMergerShader TerrainSingleOverlayMergerShaderProgram = TerrainSingleOverlayMergerShader;
        // Ensures the merge vertex buffer and frame exist and uploads pending overlay images
        // before merging starts.
        InitDraw(Device);

        TerrainSingleOverlayMergerShaderProgram.UseProgram();
        Device.BindVertexBuffer(OverlayMergerVertexBuffer);
        // Attribute Input_p reads three tightly packed floats per vertex, matching the unit-square
        // buffer.
        TerrainSingleOverlayMergerShaderProgram.VertexAttribPointer(TerrainSingleOverlayMergerShaderProgram.AttribLocations.get("Input_p"), 3, GLES30.GL_FLOAT, false, 0, 0);
        Device.SetAlphaBlend(ENUM_BLEND.SRCALPHA, ENUM_BLEND.INVSRCALPHA);
        // The blend equation pair is FUNC_ADD and MAX during the merge and is set back to FUNC_ADD
        // for both afterward.
        Device.SetAlphaBlendEquation(GLES30.GL_FUNC_ADD, GLES30.GL_MAX);

        // The clear colour for merged textures is the base colour with its alpha scaled by the
        // layer Alpha; a base alpha of 1.0 at layer Alpha 0.5 gives 0.5.
        GLCOLOR NormalOverlayClearColor = new GLCOLOR(DrawSetting.BaseColor);
        NormalOverlayClearColor.a *= Alpha;
        boolean PingPongBlendMode = false;

        // Re-merge every node after an overlay change, otherwise only the visible ones
        if (OverlayMergerNeedUpdated) {
            // After an overlay change, nodes outside the view are re-merged too, so their textures
            // are current when they come into view.
            for (CNode node : DrawNodes.values()) {
                ((CTerrainNode) node).MergeOverlay(Device, Frustum, NormalOverlayClearColor, PingPongBlendMode);
            }
        } else {
            for (CNode node : CurrentDrawNodes) {
                ((CTerrainNode) node).MergeOverlay(Device, Frustum, NormalOverlayClearColor, PingPongBlendMode);
            }
        }

        Device.EnableAlphaBlend(true);
        Device.SetAlphaBlendEquation(GLES30.GL_FUNC_ADD, GLES30.GL_FUNC_ADD);
        // Cleared only after the full pass, so the following frames merge just the visible nodes.
        OverlayMergerNeedUpdated = false;

        Device.Flush();
        Device.BeginDrawOffScreenFrame();
    }

    /**
     * Drives the contour-line uniforms and their fade-in. AlphaInreval is the colour's alpha
     * divided by 100, so with alpha 1.0 the stored Alpha rises by 2.55 per elapsed tick and is
     * capped at 255. Lines are enabled only once Alpha exceeds 256 × AlphaInreval, which is 2.56
     * in this case. TickCount is refreshed on every call, so each step counts only the time since
     * the previous frame.
     */
    void SetContourLine(DEVICE Device, CTerrainEngine.CEngineShaderProgram Shader) {

        if (DrawSetting.ContourSetting.IsOpen == false) {
            Shader.Uniforms.SetUniform("EnableContourLine", false);
            return;
        }

        GLCOLOR Color = new GLCOLOR(DrawSetting.ContourSetting.Color);
        float AlphaInreval = DrawSetting.ContourSetting.Color.a / 100;

        // Hide contour lines while moving; they fade back in afterwards
        if ((TerrainEngine.Moving) && (DrawSetting.ContourSetting.HideWhenMoving)) {
            // Moving with HideWhenMoving set pushes Alpha far below zero. Once motion stops it
            // climbs back at the rate above, so the lines reappear gradually.
            DrawSetting.ContourSetting.Alpha = -1020;
        }

        // Color.a is overwritten only while fading; once Alpha reaches Color.a × 255, Color keeps
        // the configured alpha.
        if (DrawSetting.ContourSetting.Alpha < DrawSetting.ContourSetting.Color.a * 255.0f) {
            DrawSetting.ContourSetting.Alpha = (short) Math.min(255, (int) (DrawSetting.ContourSetting.Alpha + (float)255 * AlphaInreval * (dorlavex.common.Utility.GetTickCount() - DrawSetting.ContourSetting.TickCount)));
            DrawSetting.ContourSetting.Alpha = (short) Math.min(255, DrawSetting.ContourSetting.Alpha);
            Color.a = DrawSetting.ContourSetting.Alpha / 255.0f;
            TerrainEngine.UpdateScreen();
        }

        DrawSetting.ContourSetting.TickCount = dorlavex.common.Utility.GetTickCount();

        if (DrawSetting.ContourSetting.Alpha > (float)256 * AlphaInreval) {
            Shader.Uniforms.SetUniform("EnableContourLine", true);
            Shader.Uniforms.SetUniform("ContourLineColor", new float[]{Color.r, Color.g, Color.b, Color.a});
            Shader.Uniforms.SetUniform("ContourLineInterval", new float[]{(float)DrawSetting.ContourSetting.Interval});
        } else {
            Shader.Uniforms.SetUniform("EnableContourLine", false);
        }
    }

    /**
     * Flags a full re-merge for the next MergeOverlay and requests a redraw.
     */
    private void ResetMergedOverlay() {

        OverlayMergerNeedUpdated = true;
        TerrainEngine.UpdateScreen();
    }

    /**
     * Resolves url to tile-service settings. Four preset keys have fixed handlers. Any other url
     * is treated as a capabilities endpoint and is queried only when epsg equals this layer's
     * EPSG_WMTS; otherwise nothing is looked up and no callback is made. With a callback the
     * result goes to the callback and this method returns null; without one the result is returned
     * directly.
     */
    WMTSLayerInfo GetWMTSLayerInfo(String url, String identifier, int epsg, VarStruct setting, GetWMTSLayerInfoListen callback) {
        WMTSLayerInfo Ret = null;
        int i;
        switch (url) {
            case "GOOGLE_MAP":
                i = 0;
                break;

            case "OSM":
                i = 1;
                break;

            case "TGOS":
                i = 3;
                break;

            case "BING_MAP":
                i = 2;
                break;

            default:
                i = -1;
                break;
        }

        switch (i) {
            case 0:
                Ret = GetWMTSLayerInfoByGoogleMap(identifier, callback);
                break;

            case 1:
                Ret = GetWMTSLayerInfoByOSM(callback);
                break;

            case 2:
                Ret = GetWMTSLayerInfoByBINGMAP(identifier, callback);
                break;

            case 3:
                Ret = GetWMTSLayerInfoByTGOS(identifier, setting, callback);
                break;

            default:
                if (epsg == EPSG_WMTS) {
                    Ret = GetWMTSLayerInfoByCapabilities(url, identifier, epsg, setting, callback);
                }
                break;
        }

        if (callback == null) {
            return Ret;
        }

        return null;
    }

    /**
     * Preset for one public tile service, where identifier picks VECTOR, IMAGE or VECTOR_IMAGE.
     * Each choice gives four URL patterns that differ only in the server number, with levels 0 to
     * 18. An unknown identifier or a missing matrix set yields null.
     */
    WMTSLayerInfo GetWMTSLayerInfoByGoogleMap(String identifier, GetWMTSLayerInfoListen callback) {

        WMTSLayerInfo Ret = null;

        CMatrixSet MatrixSet = CMatrixSet.Make("GoogleMap");

        if (MatrixSet != null) {
            if ("VECTOR".equals(identifier)) {
                Ret = new WMTSLayerInfo();
                Ret.MatrixSet = MatrixSet;
                // The left-top point is taken from level 0 of the matrix set.
                Ret.LTPoint = MatrixSet.get(0).LT_Point;
                // The placeholders {TileC}, {TileR} and {TileZ} stay in the pattern, to be filled
                // in for each tile.
                Ret.UrlPattern = new String[4];
                Ret.UrlPattern[0] = "http://mt0.google.com/vt/lyrs=m@174000000&hl=zh-TW&gl=tw&src=app&s=Ga&x={TileC}&y={TileR}&z={TileZ}";
                Ret.UrlPattern[1] = "http://mt1.google.com/vt/lyrs=m@174000000&hl=zh-TW&gl=tw&src=app&s=Ga&x={TileC}&y={TileR}&z={TileZ}";
                Ret.UrlPattern[2] = "http://mt2.google.com/vt/lyrs=m@174000000&hl=zh-TW&gl=tw&src=app&s=Ga&x={TileC}&y={TileR}&z={TileZ}";
                Ret.UrlPattern[3] = "http://mt3.google.com/vt/lyrs=m@174000000&hl=zh-TW&gl=tw&src=app&s=Ga&x={TileC}&y={TileR}&z={TileZ}";
                Ret.MaxLevel = 18;
                // Resolutions are stored as reciprocals; for example, a matrix resolution of 0.5
                // gives 2.
                Ret.MaxResolution = (double)1 / MatrixSet.get(Ret.MaxLevel).Resolution;
                Ret.MinLevel = 0;
                Ret.MinResolution = (double)1 / MatrixSet.get(Ret.MinLevel).Resolution;

            } else if ("IMAGE".equals(identifier)) {
                Ret = new WMTSLayerInfo();
                Ret.MatrixSet = MatrixSet;
                Ret.LTPoint = MatrixSet.get(0).LT_Point;
                Ret.UrlPattern = new String[4];
                Ret.UrlPattern[0] = "http://mt0.google.com/vt/lyrs=s&hl=zh-TW&x={TileC}&y={TileR}&z={TileZ}";
                Ret.UrlPattern[1] = "http://mt1.google.com/vt/lyrs=s&hl=zh-TW&x={TileC}&y={TileR}&z={TileZ}";
                Ret.UrlPattern[2] = "http://mt2.google.com/vt/lyrs=s&hl=zh-TW&x={TileC}&y={TileR}&z={TileZ}";
                Ret.UrlPattern[3] = "http://mt3.google.com/vt/lyrs=s&hl=zh-TW&x={TileC}&y={TileR}&z={TileZ}";
                Ret.MaxLevel = 18;
                Ret.MaxResolution = (double)1 / MatrixSet.get(Ret.MaxLevel).Resolution;
                Ret.MinLevel = 0;
                Ret.MinResolution = (double)1 / MatrixSet.get(Ret.MinLevel).Resolution;

            } else if ("VECTOR_IMAGE".equals(identifier)) {
                Ret = new WMTSLayerInfo();
                Ret.MatrixSet = MatrixSet;
                Ret.LTPoint = MatrixSet.get(0).LT_Point;
                Ret.UrlPattern = new String[4];
                Ret.UrlPattern[0] = "http://mt0.google.com/vt/lyrs=y&hl=zh-TW&x={TileC}&y={TileR}&z={TileZ}";
                Ret.UrlPattern[1] = "http://mt1.google.com/vt/lyrs=y&hl=zh-TW&x={TileC}&y={TileR}&z={TileZ}";
                Ret.UrlPattern[2] = "http://mt2.google.com/vt/lyrs=y&hl=zh-TW&x={TileC}&y={TileR}&z={TileZ}";
                Ret.UrlPattern[3] = "http://mt3.google.com/vt/lyrs=y&hl=zh-TW&x={TileC}&y={TileR}&z={TileZ}";
                Ret.MaxLevel = 18;
                Ret.MaxResolution = (double)1 / MatrixSet.get(Ret.MaxLevel).Resolution;
                Ret.MinLevel = 0;
                Ret.MinResolution = (double)1 / MatrixSet.get(Ret.MinLevel).Resolution;
            }
        }

        if (callback == null) {
            return Ret;
        }

        callback.DealWithWMTSLayerInfo(Ret);
        return null;
    }

    /**
     * Preset that addresses tiles by a {QuadKey} placeholder. The type letter defaults to h,
     * becomes r for VECTOR and a for IMAGE, and levels run from 1 to 22, so MinLevel is 1 rather
     * than 0.
     */
    WMTSLayerInfo GetWMTSLayerInfoByBINGMAP(String identifier, GetWMTSLayerInfoListen callback) {

        WMTSLayerInfo Ret = null;

        CMatrixSet MatrixSet = CMatrixSet.Make("BingMap");

        if (MatrixSet != null) {
            Ret = new WMTSLayerInfo();
            Ret.MatrixSet = MatrixSet;
            Ret.LTPoint = MatrixSet.get(0).LT_Point;
            Ret.UrlPattern = new String[4];

            String type = "h";
            if ("VECTOR".equals(identifier)) {
                type = "r";
            } else if ("IMAGE".equals(identifier)) {
                type = "a";
            } else if ("VECTOR_IMAGE".equals(identifier)) {
                type = "h";
            }
            Ret.UrlPattern[0] = "https://ecn.t1.tiles.virtualearth.net/tiles/" + type + "{QuadKey}?g=3649&n=z";
            Ret.UrlPattern[1] = "https://ecn.t2.tiles.virtualearth.net/tiles/" + type + "{QuadKey}?g=3649&n=z";
            Ret.UrlPattern[2] = "https://ecn.t3.tiles.virtualearth.net/tiles/" + type + "{QuadKey}?g=3649&n=z";
            Ret.MaxLevel = 22;
            Ret.MaxResolution = (double)1 / MatrixSet.get(Ret.MaxLevel).Resolution;
            Ret.MinLevel = 1;
            Ret.MinResolution = (double)1 / MatrixSet.get(Ret.MinLevel).Resolution;
        }

        if (callback == null) {
            return Ret;
        }

        callback.DealWithWMTSLayerInfo(Ret);
        return null;
    }

    /**
     * Preset for a tile agent that takes username and password in its query string; both come from
     * setting and default to empty. identifier gets the prefix TGOS unless it already starts with
     * it, and is then matched against fixed names, each setting its own pattern and MaxLevel. An
     * unmatched name leaves UrlPattern[0] null and the levels at 0. identifier must not be null.
     */
    WMTSLayerInfo GetWMTSLayerInfoByTGOS(String identifier, VarStruct setting, GetWMTSLayerInfoListen callback) {

        WMTSLayerInfo Ret = null;

        String username = "";
        String password = "";

        if ((setting != null) && (setting.ContainsKey("username"))) {
            username = setting.get("username").GetString();
        }

        if ((setting != null) && setting.ContainsKey("password")) {
            password = setting.get("password").GetString();
        }

        // Uses the 3857 matrix set.
        CMatrixSet MatrixSet = CMatrixSet.Make("3857");

        if (MatrixSet != null) {
            Ret = new WMTSLayerInfo();
            Ret.MatrixSet = MatrixSet;
            Ret.LTPoint = MatrixSet.get(0).LT_Point;
            Ret.UrlPattern = new String[1];

            if (identifier.indexOf("TGOS") != 0) {
                identifier = "TGOS" + identifier;
            }

            if ("TGOS電子地圖".equals(identifier)) {
                Ret.UrlPattern[0] = "http://api.tgos.nat.gov.tw/TileAgent/TGOSMAP_W.aspx/GetCacheImage?APPID=" + username + "&APIKEY=" + password + "&S={TGOS_S}&X={TGOS_X}&Y={TGOS_Y}&L=0";
                Ret.MaxLevel = 19;
                Ret.MaxResolution = (double)1 / MatrixSet.get(Ret.MaxLevel).Resolution;
                Ret.MinLevel = 0;
                Ret.MinResolution = (double)1 / MatrixSet.get(Ret.MinLevel).Resolution;
            } else if ("TGOS路網數值圖".equals(identifier)) {
                Ret.UrlPattern[0] = "http://api.tgos.nat.gov.tw/TileAgent/MOTCMAP_W.aspx/GetCacheImage?APPID=" + username + "&APIKEY=" + password + "&S={TGOS_S}&X={TGOS_X}&Y={TGOS_Y}&L=0";
                Ret.MaxLevel = 18;
                Ret.MaxResolution = (double)1 / MatrixSet.get(Ret.MaxLevel).Resolution;
                Ret.MinLevel = 0;
                Ret.MinResolution = (double)1 / MatrixSet.get(Ret.MinLevel).Resolution;
            } else if ("TGOS通用版電子地圖".equals(identifier)) {
                Ret.UrlPattern[0] = "http://api.tgos.nat.gov.tw/TileAgent/NLSCMAP_W.aspx/GetCacheImage?APPID=" + username + "&APIKEY=" + password + "&S={TGOS_S}&X={TGOS_X}&Y={TGOS_Y}&L=0";
                Ret.MaxLevel = 19;
                Ret.MaxResolution = (double)1 / MatrixSet.get(Ret.MaxLevel).Resolution;
                Ret.MinLevel = 0;
                Ret.MinResolution = (double)1 / MatrixSet.get(Ret.MinLevel).Resolution;

            } else if ("TGOS福衛二號影像".equals(identifier)) {
                Ret.UrlPattern[0] = "http://api.tgos.nat.gov.tw/TileAgent/F2IMAGE_W.aspx/GetCacheImage?APPID=" + username + "&APIKEY=" + password + "&S={TGOS_S}&X={TGOS_X}&Y={TGOS_Y}&L=0";
                Ret.MaxLevel = 17;
                Ret.MaxResolution = (double)1 / MatrixSet.get(Ret.MaxLevel).Resolution;
                Ret.MinLevel = 0;
                Ret.MinResolution = (double)1 / MatrixSet.get(Ret.MinLevel).Resolution;

            } else if ("TGOS福衛二號混合圖".equals(identifier)) {
                Ret.UrlPattern[0] = "http://api.tgos.nat.gov.tw/TileAgent/ROADMAP_W.aspx/GetCacheImage?APPID=" + username + "&APIKEY=" + password + "&S={TGOS_S}&X={TGOS_X}&Y={TGOS_Y}&L=0";
                Ret.MaxLevel = 17;
                Ret.MaxResolution = (double)1 / MatrixSet.get(Ret.MaxLevel).Resolution;
                Ret.MinLevel = 0;
                Ret.MinResolution = (double)1 / MatrixSet.get(Ret.MinLevel).Resolution;

            } else if ("TGOS地形暈渲圖".equals(identifier)) {
                Ret.UrlPattern[0] = "http://api.tgos.nat.gov.tw/TileAgent/HILLSHADE_W.aspx/GetCacheImage?APPID=" + username + "&APIKEY=" + password + "&S={TGOS_S}&X={TGOS_X}&Y={TGOS_Y}&L=0";
                Ret.MaxLevel = 13;
                Ret.MaxResolution = (double)1 / MatrixSet.get(Ret.MaxLevel).Resolution;
                Ret.MinLevel = 0;
                Ret.MinResolution = (double)1 / MatrixSet.get(Ret.MinLevel).Resolution;
            } else if ("地形暈渲混合圖".equals(identifier)) {
                Ret.UrlPattern[0] = "http://api.tgos.nat.gov.tw/TileAgent/HILLSHADEMIX_W.aspx/GetCacheImage?APPID=" + username + "&APIKEY=" + password + "&S={TGOS_S}&X={TGOS_X}&Y={TGOS_Y}&L=0";
                Ret.MaxLevel = 13;
                Ret.MaxResolution = (double)1 / MatrixSet.get(Ret.MaxLevel).Resolution;
                Ret.MinLevel = 0;
                Ret.MinResolution = (double)1 / MatrixSet.get(Ret.MinLevel).Resolution;

            }
        }

        if (callback == null) {
            return Ret;
        }

        callback.DealWithWMTSLayerInfo(Ret);
        return null;
    }

    /**
     * Preset with three patterns that differ only in the server letter, with levels 0 to 19.
     */
    WMTSLayerInfo GetWMTSLayerInfoByOSM(GetWMTSLayerInfoListen callback) {
        WMTSLayerInfo Ret = null;

        CMatrixSet MatrixSet = CMatrixSet.Make("OSM");

        if (MatrixSet != null) {
            Ret = new WMTSLayerInfo();
            Ret.MatrixSet = MatrixSet;
            Ret.LTPoint = MatrixSet.get(0).LT_Point;
            Ret.UrlPattern = new String[3];
            Ret.UrlPattern[0] = "http://a.tile.openstreetmap.org/{TileZ}/{TileC}/{TileR}.png";
            Ret.UrlPattern[1] = "http://b.tile.openstreetmap.org/{TileZ}/{TileC}/{TileR}.png";
            Ret.UrlPattern[2] = "http://c.tile.openstreetmap.org/{TileZ}/{TileC}/{TileR}.png";
            Ret.MaxLevel = 19;
            Ret.MaxResolution = (double)1 / MatrixSet.get(Ret.MaxLevel).Resolution;
            Ret.MinLevel = 0;
            Ret.MinResolution = (double)1 / MatrixSet.get(Ret.MinLevel).Resolution;
        }

        if (callback == null) {
            return Ret;
        }

        callback.DealWithWMTSLayerInfo(Ret);
        return null;
    }

    /**
     * Queries WMTS GetCapabilities at url and builds the info from the first layer whose
     * Identifier equals identifier and which passes CheckWMTSParam. The search stops at that first
     * identifier match, even when no matrix set can be made for it. Minimum values come from LOD 0
     * and maximum values from the last LOD, with levels parsed from the matrix Ids, which must be
     * integers. With a callback the parse runs asynchronously and the info goes to the callback;
     * without one the call blocks and returns the info.
     */
    WMTSLayerInfo GetWMTSLayerInfoByCapabilities(String url, String identifier, int epsg, VarStruct setting, GetWMTSLayerInfoListen callback) {

        // The capabilities query is appended with a leading "?", so url must not already carry a
        // query string.
        String url1 = url + "?SERVICE=WMTS&REQUEST=GetCapabilities&Version=1.0.0";

        WMTSLayerInfo Ret = null;
        if (callback != null) {
            CWMTSParse.GetLayerInfo(url1, true, new CWMTSParse.CWMTSParse_Listen() {
                @Override
                public void DealWithLayerInfo(CWMTSParse.CLayerInfoSet LayerInfoSet) {
                    WMTSLayerInfo Info = null;
                    if (LayerInfoSet != null) {

                        String restful_url = LayerInfoSet.RESTful_Url;
                        String kvp_url = LayerInfoSet.KVP_Url;
                        List<CWMTSParse.CLayerInfo> LayerInfos = LayerInfoSet.LayerInfos;
                        if ((LayerInfos != null) && (LayerInfos.size() > 0)) {

                            for (int i = 0; i < LayerInfos.size(); i++) {

                                // Identifiers are matched exactly, case included.
                                if ((LayerInfos.get(i).Identifier.equals(identifier)) && (CheckWMTSParam(LayerInfos.get(i)))) {

                                    CMatrixSet matrixSet = CMatrixSet.Make(LayerInfos.get(i));

                                    if (matrixSet != null) {
                                        CWMTSParse.CLayerInfo Layer_WMTS = new CWMTSParse.CLayerInfo();
                                        // Writes the local Info, which is what the callback
                                        // receives below.
                                        Info = new WMTSLayerInfo();
                                        Info.MatrixSet = matrixSet;
                                        String pattern = LayerInfos.get(i).GetUrlPattern(restful_url, kvp_url);
                                        Info.UrlPattern = new String[]{pattern};

                                        Layer_WMTS = LayerInfos.get(i);
                                        int lodLength = Layer_WMTS.LodLayerInfo.size();
                                        Info.MinResolution = (double)1 / Layer_WMTS.LodLayerInfo.get(0).Resolution;
                                        Info.MinLevel = Integer.parseInt(matrixSet.get(0).Id);
                                        Info.MaxResolution = (double)1 / Layer_WMTS.LodLayerInfo.get(lodLength - 1).Resolution;
                                        Info.MaxLevel = Integer.parseInt(matrixSet.get(lodLength - 1).Id);
                                        Info.LTPoint = new GeoPoint(LayerInfos.get(i).LodLayerInfo.get(0).LT_Point);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    // Called even when nothing matched, and then passes null.
                    callback.DealWithWMTSLayerInfo(Info);
                }
            });
            return null;
        } else {
            CWMTSParse.CLayerInfoSet LayerInfoSet = CWMTSParse.GetLayerInfo(url1, true, null);
            if (LayerInfoSet != null) {

                String restful_url = LayerInfoSet.RESTful_Url;
                String kvp_url = LayerInfoSet.KVP_Url;
                List<CWMTSParse.CLayerInfo> LayerInfos = LayerInfoSet.LayerInfos;
                if ((LayerInfos != null) && (LayerInfos.size() > 0)) {

                    for (int i = 0; i < LayerInfos.size(); i++) {

                        if ((LayerInfos.get(i).Identifier.equals(identifier)) && (CheckWMTSParam(LayerInfos.get(i)))) {

                            CMatrixSet matrixSet = CMatrixSet.Make(LayerInfos.get(i));
                            if (matrixSet != null) {
                                Ret = new WMTSLayerInfo();
                                Ret.MatrixSet = matrixSet;
                                String pattern = LayerInfos.get(i).GetUrlPattern(restful_url, kvp_url);
                                Ret.UrlPattern = new String[]{pattern};

                                CWMTSParse.CLayerInfo Layer_WMTS = LayerInfos.get(i);
                                int lodLength = Layer_WMTS.LodLayerInfo.size();
                                Ret.MinResolution = (double)1 / Layer_WMTS.LodLayerInfo.get(0).Resolution;
                                Ret.MinLevel = Integer.parseInt(matrixSet.get(0).Id);
                                Ret.MaxResolution = (double)1 / Layer_WMTS.LodLayerInfo.get(lodLength - 1).Resolution;
                                Ret.MaxLevel = Integer.parseInt(matrixSet.get(lodLength - 1).Id);
                                Ret.LTPoint = new GeoPoint(LayerInfos.get(i).LodLayerInfo.get(0).LT_Point);
                            }
                            break;
                        }
                    }
                }
            }
        }
        return Ret;
    }

    /**
     * Runs the same search as GetWMTSLayerInfoByCapabilities, but uses url exactly as given. The
     * asynchronous branch stores its result in the static WMTS_LAYER_INFO, shared by every layer,
     * and passes that field to the callback; a search that finds nothing therefore delivers
     * whatever the field last held. The synchronous branch builds a KVP GetTile pattern from url,
     * identifier and this layer's EPSG_WMTS, rather than from the capabilities' URLs.
     */
    WMTSLayerInfo GetWMTSLayerInfoFromPGMapServer(String url, String identifier, int epsg, VarStruct setting, GetWMTSLayerInfoListen callback) {

        WMTSLayerInfo Ret = null;
        if (callback != null) {
            CWMTSParse.GetLayerInfo(url, true, new CWMTSParse.CWMTSParse_Listen() {
                @Override
                public void DealWithLayerInfo(CWMTSParse.CLayerInfoSet LayerInfoSet) {
                    if (LayerInfoSet != null) {

                        String restful_url = LayerInfoSet.RESTful_Url;
                        String kvp_url = LayerInfoSet.KVP_Url;
                        List<CWMTSParse.CLayerInfo> LayerInfos = LayerInfoSet.LayerInfos;
                        if ((LayerInfos != null) && (LayerInfos.size() > 0)) {

                            for (int i = 0; i < LayerInfos.size(); i++) {

                                if ((LayerInfos.get(i).Identifier.equals(identifier)) && (CheckWMTSParam(LayerInfos.get(i)))) {

                                    CMatrixSet matrixSet = CMatrixSet.Make(LayerInfos.get(i));

                                    if (matrixSet != null) {
                                        WMTS_LAYER_INFO = new WMTSLayerInfo();
                                        WMTS_LAYER_INFO.MatrixSet = matrixSet;

                                        CWMTSParse.CLayerInfo Layer_WMTS = LayerInfos.get(i);
                                        int lodLength = Layer_WMTS.LodLayerInfo.size();

                                        String pattern = Layer_WMTS.GetUrlPattern(restful_url, kvp_url);
                                        WMTS_LAYER_INFO.UrlPattern = new String[]{pattern};
                                        WMTS_LAYER_INFO.MinResolution = (double)1 / Layer_WMTS.LodLayerInfo.get(0).Resolution;
                                        WMTS_LAYER_INFO.MinLevel = Integer.parseInt(matrixSet.get(0).Id);
                                        WMTS_LAYER_INFO.MaxResolution = (double)1 / Layer_WMTS.LodLayerInfo.get(lodLength - 1).Resolution;
                                        WMTS_LAYER_INFO.MaxLevel = Integer.parseInt(matrixSet.get(lodLength - 1).Id);
                                        WMTS_LAYER_INFO.LTPoint = new GeoPoint(LayerInfos.get(i).LodLayerInfo.get(0).LT_Point);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    callback.DealWithWMTSLayerInfo(WMTS_LAYER_INFO);
                }
            });
            return null;
        } else {

            CWMTSParse.CLayerInfoSet LayerInfoSet = CWMTSParse.GetLayerInfo(url, true, null);
            if (LayerInfoSet != null) {
                String restful_url = LayerInfoSet.RESTful_Url;
                String kvp_url = LayerInfoSet.KVP_Url;
                List<CWMTSParse.CLayerInfo> LayerInfos = LayerInfoSet.LayerInfos;
                if ((LayerInfos != null) && (LayerInfos.size() > 0)) {

                    for (int i = 0; i < LayerInfos.size(); i++) {

                        if ((LayerInfos.get(i).Identifier.equals(identifier)) && (CheckWMTSParam(LayerInfos.get(i)))) {

                            CMatrixSet matrixSet = CMatrixSet.Make(LayerInfos.get(i));
                            if (matrixSet != null) {
                                Ret = new WMTSLayerInfo();
                                Ret.MatrixSet = matrixSet;
                                String pattern = new StringBuilder().append(url)
                                        .append("?Layer=")
                                        .append(identifier)
                                        .append("&TileMatrixSet=EPSG%3A")
                                        .append(EPSG_WMTS)
                                        .append("&Service=WMTS&Request=GetTile&Version=1.0.0&Style=default&")
                                        .append("TileMatrix={TileZ}&TileCol={TileC}&TileRow={TileR}").toString();

                                Ret.UrlPattern = new String[]{pattern};

                                CWMTSParse.CLayerInfo Layer_WMTS = LayerInfos.get(i);
                                int lodLength = Layer_WMTS.LodLayerInfo.size();
                                Ret.MinResolution = (double)1 / Layer_WMTS.LodLayerInfo.get(0).Resolution;
                                Ret.MinLevel = Integer.parseInt(matrixSet.get(0).Id);
                                Ret.MaxResolution = (double)1 / Layer_WMTS.LodLayerInfo.get(lodLength - 1).Resolution;
                                Ret.MaxLevel = Integer.parseInt(matrixSet.get(lodLength - 1).Id);
                                Ret.LTPoint = new GeoPoint(LayerInfos.get(i).LodLayerInfo.get(0).LT_Point);
                            }
                            break;
                        }
                    }
                }
            }
        }
        return Ret;
    }

    /**
     * Requests a redraw and copies the setting into the existing DrawSetting; it returns false
     * only for a null argument.
     */
    boolean SetDrawSetting(DrawSetting setting) {
        TerrainEngine.UpdateScreen();
        return DrawSetting.CopyFrom(setting);
    }

    float GetTerrainAlpha() {
        return Alpha;
    }

    /**
     * Applies the new alpha to the layer and, when a base overlay heads the list, to that overlay
     * too. It then forces a full re-merge, because the merge clear colour depends on Alpha.
     */
    void SetTerrainAlpha(float value) {

        Alpha = value;

        if(Overlays.size() > 0) {
            if (Overlays.get(0).IsBaseOverlay) {
                Overlays.get(0).SetAlpha(Alpha);
            }
        }

        ResetMergedOverlay();
        TerrainEngine.UpdateScreen();
    }

    /**
     * Returns the DrawNodes whose Boundary intersects the given one; a null boundary gives an
     * empty array.
     */
    CNode[] GetNodeByBoundary(GeoBoundary Boundary) {

        ArrayList<CNode> Ret = new ArrayList<>();
        CNode Node;
        CNode[] arrDrawNodes = DrawNodes.values().toArray(new CNode[0]);

        for (int i = 0; i < arrDrawNodes.length; i++) {
            Node = arrDrawNodes[i];
            if ((Boundary != null) && (Boundary.IntersectRect(Node.Boundary))) {
                Ret.add(Node);
            }
        }

        return Ret.toArray(new CNode[0]);
    }

    /**
     * Main terrain program. Attribute 0 is bound to Input_p before linking, the samplers are fixed
     * to units 0 to 2 after a successful init, and each draw uploads the combined
     * world-view-projection matrix and the world matrix.
     */
    static class CTerrainShader extends CTerrainEngine.CEngineShaderProgram {

        protected boolean NeedWaterInfoUniform = false;
        protected Matrix4 WorldViewProj = new Matrix4();
        protected Matrix4 WorldView = new Matrix4();

        protected int MergedSamplerUniformLocation = -1;
        protected int MergedMaskSamplerUniformLocation = -1;

        protected int ShadowMapCount = -1;
        protected int ShadowMapUniformLocation = -1;

        protected int WaterNormalMapUniformLocation = -1;

        // CTerrainShader
        CTerrainShader(DEVICE Device, CTerrainEngine TerrainEngine) {

            super(Device, TerrainEngine);
            Name = "TerrainShader";
            VertShaderResource = R.raw.terrain_vert;
            FragShaderResource = R.raw.terrain_frag;
            OutputType = "OUTPUT_GENERAL";

            // The shadow-map count comes from the engine's shader features, with at most 5 maps.
            ShadowMapCount = ShaderFeatures.Shadow;
            ShaderParameter.ShadowMapMaxCount = 5;
        }

        /**
         * glBindAttribLocation takes effect only at link time, so it must run in this pre-link
         * hook.
         */
        @Override
        public void ShaderLinkProgramPreprocess(int Program) {
            GLES30.glBindAttribLocation(Program, 0, "Input_p");
        }

        @Override
        protected void ShaderSourcePreprocess(String[] VertShader, String[] FragShader) {
        }

        @Override
        protected void OnInitSuccess() {

            // The program must be current before uniforms are set, which is why UseProgram comes
            // first.
            UseProgram();

            MergedSamplerUniformLocation = Uniforms.GetUniformLocation("MergedOverlay");
            MergedMaskSamplerUniformLocation = Uniforms.GetUniformLocation("MergedMaskOverlay");
            WaterNormalMapUniformLocation = Uniforms.GetUniformLocation("WaterNormalMap");

            // Texture units of the samplers
            Uniforms.SetUniform("MergedOverlay", new int[]{0});
            Uniforms.SetUniform("MergedMaskOverlay", new int[]{1});
            Uniforms.SetUniform("WaterNormalMap", new int[]{2});
        }

        @Override
        public boolean UpdateCommonUniform(int PrimiviteType) {

            // Before init there is nothing to update, and the call reports success.
            if (IsInit() == false) {
                return true;
            }

            dorlavex.gles.Utility.glResetErrorCode();

            // WorldView = View × World and then WorldViewProj = Projection × WorldView, so
            // vertices pass through world, view and projection in that order.
            WorldView.set(Device.ViewMatrix).multiply(Device.WorldMatrix);
            WorldViewProj.set(Device.ProjectionMatrix).multiply(WorldView);

            Uniforms.SetUniform("matWorldViewProj", false, WorldViewProj, 0);
            Uniforms.SetUniform("matWorld", false, Device.WorldMatrix, 0);

            // A GL error here throws, so reaching the return means glIsOk was true a moment
            // earlier.
            if (dorlavex.gles.Utility.glIsOk() == false) {
                throw new RuntimeException("CTerrainShader::UpdateCommonUniform err");
            }

            return dorlavex.gles.Utility.glIsOk();
        }

    }
    /**
     * Program that merges one overlay into a node's texture. Only the samplers BaseSampler (unit
     * 0) and DestinationColorSampler (unit 1) are configured, and its per-draw update only reports
     * the GL status.
     */
    static class CTerrainSingleOverlayMergerShader extends CTerrainEngine.CEngineShaderProgram {

        protected boolean NeedWaterInfoUniform = false;
        protected Matrix4 WorldViewProj = new Matrix4();
        protected Matrix4 WorldView = new Matrix4();
        protected int MergedSamplerUniformLocation = -1;
        protected int MergedMaskSamplerUniformLocation = -1;
        protected int ShadowMapCount = -1;
        protected int ShadowMapUniformLocation = -1;
        protected int WaterNormalMapUniformLocation = -1;

        // CTerrainSingleOverlayMergerShader
        CTerrainSingleOverlayMergerShader(DEVICE Device, CTerrainEngine TerrainEngine) {

            super(Device, TerrainEngine);
            Name = "TerrainSingleOverlayMergerShader";
            VertShaderResource = R.raw.singleoverlaymerger_vert;
            FragShaderResource = R.raw.singleoverlaymerger_frag;

            ShadowMapCount = ShaderFeatures.Shadow;
            ShaderParameter.ShadowMapMaxCount = 5;
        }


        @Override
        public void ShaderLinkProgramPreprocess(int Program) {
            GLES30.glBindAttribLocation(Program, 0, "Input_p");
        }

        @Override
        protected void OnInitSuccess() {

            UseProgram();

            Uniforms.SetUniform("BaseSampler", new int[]{0});
            Uniforms.SetUniform("DestinationColorSampler", new int[]{1});
        }

        @Override
        public boolean UpdateCommonUniform(int PrimiviteType) {

            if (IsInit() == false) {
                return true;
            }

            return dorlavex.gles.Utility.glIsOk();
        }

    }

    /**
     * Draw options shared by the layer, its nodes and the shaders. CopyFrom copies into this
     * instance, writing colours in place through GLCOLOR.CopyFrom, while Clone builds new objects;
     * in both, EmptyTileImage is shared by reference.
     */
    static public class DrawSetting implements Cloneable {
        public boolean NoElevation = false;
        public Bitmap EmptyTileImage = null;
        public GLCOLOR BaseColor = new GLCOLOR(0.2901961f, 0.42352942f, 0.70980394f, 1.0f);
        public double ReferenceColorGradientFactor = 5.0;
        public double ReferenceBaseColorFactor = 0.7;
        public GLCOLOR ReferenceBaseColor = new GLCOLOR(0.0f, 0.0f, 0.0f, 1.0f);
        public GLCOLOR ReferenceSecondaryColor = new GLCOLOR(0.5f, 0.5f, 0.5f, 1.0f);
        public boolean ReferenceGrid = false;
        public GLCOLOR ReferenceGridColor = new GLCOLOR(1.0f, 1.0f, 1.0f, 1.0f);
        public boolean ReferenceSurface = true;
        public boolean CullingSurface = true;
        public boolean Surface = true;
        public boolean Skirt = true;
        public boolean Grid = false;
        public boolean VertexWireframe = false;
        public boolean VertexWireframeWithBaseOverlay = false;
        public GLCOLOR WireframeColor = new GLCOLOR(1.0f, 1.0f, 1.0f, 1.0f);
        public float WireframeOpacity = 1.0f;
        public String WaterQuality = "normal";
        public boolean ShowWater = false;

        public GLCOLOR DeepWaterColor = new GLCOLOR(0.16470589f, 0.24313726f, 0.28235295f, 1.0f);
        public GLCOLOR ShallowWaterColor = new GLCOLOR(0.2509804f, 0.36862746f, 0.42352942f, 1.0f);
        public GLCOLOR ReflectiveColor = new GLCOLOR(0.8f, 0.8f, 0.8f, 1.0f);
        public double WaveScale = 500.0;
        public double FlowRate = 1.0;

        /**
         * Texture filters default to linear magnification and trilinear mipmapped minification.
         */
        public int MagFilter = GLES30.GL_LINEAR;
        public int MinFilter = GLES30.GL_LINEAR_MIPMAP_LINEAR;
        public boolean MipAnisotropy = false;    //提升地形貼圖清晰度

        public ContourSetting ContourSetting = new ContourSetting();
        public HeightColorSetting HeightColorSetting = new HeightColorSetting();
        public AspectColorSetting AspectColorSetting = new AspectColorSetting();
        public SlopeColorSetting SlopeColorSetting = new SlopeColorSetting();

        // DrawSetting
        public DrawSetting() {
        }

        /**
         * Slope ramp: nine degree thresholds in descending order, with nine colours. CopyFrom and
         * Clone deep-copy both arrays, so editing one setting never shows up in another.
         */
        public static class SlopeColorSetting implements Cloneable {

            public boolean IsOpen = false;
            public double[] DegreeSet = new double[]{90.0, 80.0, 70.0, 60.0, 50.0, 40.0, 30.0, 20.0, 0.0};
            public GLCOLOR[] ColorSet = new GLCOLOR[]{
                    new GLCOLOR(1.0f, 0.0f, 0.0f, 1.0f),
                    new GLCOLOR(1.0f, 0.50196078f, 0.0f, 1.0f),
                    new GLCOLOR(1.0f, 1.0f, 0.0f, 1.0f),
                    new GLCOLOR(0.50196078f, 1.0f, 0.0f, 1.0f),
                    new GLCOLOR(0.0f, 1.0f, 0.0f, 1.0f),
                    new GLCOLOR(0.0f, 1.0f, 0.50196078f, 1.0f),
                    new GLCOLOR(0.0f, 1.0f, 1.0f, 1.0f),
                    new GLCOLOR(0.0f, 0.50196078f, 1.0f, 1.0f),
                    new GLCOLOR(0.0f, 0.0f, 1.0f, 1.0f)
            };

            // SlopeColorSetting
            public SlopeColorSetting() {
            }

            @Override
            public boolean CopyFrom(Cloneable Setting) {

                boolean Ret = false;
                if (Setting instanceof SlopeColorSetting) {

                    SlopeColorSetting setting = (SlopeColorSetting) Setting;

                    IsOpen = setting.IsOpen;
                    DegreeSet = new double[setting.DegreeSet.length];
                    System.arraycopy(setting.DegreeSet, 0, DegreeSet, 0, DegreeSet.length);

                    ColorSet = new GLCOLOR[setting.ColorSet.length];
                    for (int i = 0; i < setting.ColorSet.length; i++) {
                        ColorSet[i] = new GLCOLOR(setting.ColorSet[i]);

                    }

                    Ret = true;
                }

                return Ret;
            }

            @Override
            public Cloneable Clone() {

                SlopeColorSetting clone = new SlopeColorSetting();

                clone.IsOpen = this.IsOpen;

                clone.DegreeSet = new double[this.DegreeSet.length];
                System.arraycopy(this.DegreeSet, 0, clone.DegreeSet, 0, clone.DegreeSet.length);

                clone.ColorSet = new GLCOLOR[this.ColorSet.length];
                for (int i = 0; i < this.ColorSet.length; i++) {
                    clone.ColorSet[i] = new GLCOLOR(this.ColorSet[i]);
                }

                return clone;
            }
        }

        /**
         * Aspect ramp: thirteen thresholds from 360 down to 0 in 30-degree steps, with thirteen
         * colours; the 360 and 0 entries share the same colour.
         */
        public static class AspectColorSetting implements Cloneable {

            public boolean IsOpen = false;
            public double[] DegreeSet = new double[]{360.0, 330.0, 300.0, 270.0, 240.0, 210.0, 180.0, 150.0, 120.0, 90.0, 60.0, 30.0, 0.0};
            public GLCOLOR[] ColorSet = new GLCOLOR[]{
                    new GLCOLOR(1.0f, 0.0f, 0.0f, 1.0f),
                    new GLCOLOR(1.0f, 0.0f, 0.50196078f, 1.0f),
                    new GLCOLOR(1.0f, 0.0f, 1.0f, 1.0f),
                    new GLCOLOR(0.50196078f, 0.0f, 1.0f, 1.0f),
                    new GLCOLOR(0.0f, 0.0f, 1.0f, 1.0f),
                    new GLCOLOR(0.0f, 0.50196078f, 1.0f, 1.0f),
                    new GLCOLOR(0.0f, 1.0f, 1.0f, 1.0f),
                    new GLCOLOR(0.0f, 1.0f, 0.50196078f, 1.0f),
                    new GLCOLOR(0.0f, 1.0f, 0.0f, 1.0f),
                    new GLCOLOR(0.50196078f, 1.0f, 0.0f, 1.0f),
                    new GLCOLOR(1.0f, 1.0f, 0.0f, 1.0f),
                    new GLCOLOR(1.0f, 0.50196078f, 0.0f, 1.0f),
                    new GLCOLOR(1.0f, 0.0f, 0.0f, 1.0f)
            };

            // AspectColorSetting
            public AspectColorSetting() {
            }

            @Override
            public boolean CopyFrom(Cloneable Setting) {

                boolean Ret = false;
                if (Setting instanceof AspectColorSetting) {

                    AspectColorSetting setting = (AspectColorSetting) Setting;

                    IsOpen = setting.IsOpen;
                    DegreeSet = new double[setting.DegreeSet.length];
                    System.arraycopy(setting.DegreeSet, 0, DegreeSet, 0, DegreeSet.length);

                    ColorSet = new GLCOLOR[setting.ColorSet.length];

                    for (int i = 0; i < setting.ColorSet.length; i++) {
                        ColorSet[i] = new GLCOLOR(setting.ColorSet[i]);
                    }

                    Ret = true;
                }

                return Ret;
            }

            @Override
            public Cloneable Clone() {

                AspectColorSetting clone = new AspectColorSetting();

                clone.IsOpen = IsOpen;
                clone.DegreeSet = new double[DegreeSet.length];
                System.arraycopy(DegreeSet, 0, clone.DegreeSet, 0, clone.DegreeSet.length);

                clone.ColorSet = new GLCOLOR[ColorSet.length];

                for (int i = 0; i < ColorSet.length; i++) {
                    clone.ColorSet[i] = new GLCOLOR(ColorSet[i]);
                }

                return clone;
            }
        }

        /**
         * Height ramp: five thresholds from 5000 down to -100 with five colours, deep-copied like
         * the other ramps.
         */
        public static class HeightColorSetting implements Cloneable {

            public boolean IsOpen = false;
            public double[] HeightSet = new double[]{5000.0, 4250.0, 2500.0, 750.0, -100.0};
            public GLCOLOR[] ColorSet = new GLCOLOR[]{
                    new GLCOLOR(1.0f, 1.0f, 1.0f, 1.0f),
                    new GLCOLOR(1.0f, 0.0f, 0.0f, 1.0f),
                    new GLCOLOR(1.0f, 1.0f, 0.0f, 1.0f),
                    new GLCOLOR(0.0f, 1.0f, 0.0f, 1.0f),
                    new GLCOLOR(0.0f, 0.50196078f, 0.0f, 1.0f)
            };

            // HeightColorSetting
            public HeightColorSetting() {
            }

            @Override
            public boolean CopyFrom(Cloneable Setting) {

                boolean Ret = false;
                if (Setting instanceof HeightColorSetting) {

                    HeightColorSetting setting = (HeightColorSetting) Setting;

                    IsOpen = setting.IsOpen;
                    HeightSet = new double[setting.HeightSet.length];
                    System.arraycopy(setting.HeightSet, 0, HeightSet, 0, HeightSet.length);

                    ColorSet = new GLCOLOR[setting.ColorSet.length];
                    for (int i = 0; i < setting.ColorSet.length; i++) {
                        ColorSet[i] = new GLCOLOR(setting.ColorSet[i]);
                    }

                    Ret = true;
                }
                return Ret;
            }

            @Override
            public Cloneable Clone() {
                HeightColorSetting clone = new HeightColorSetting();
                clone.IsOpen = IsOpen;

                clone.HeightSet = new double[HeightSet.length];
                System.arraycopy(HeightSet, 0, clone.HeightSet, 0, clone.HeightSet.length);

                clone.ColorSet = new GLCOLOR[ColorSet.length];

                for (int i = 0; i < ColorSet.length; i++) {
                    clone.ColorSet[i] = new GLCOLOR(ColorSet[i]);
                }

                return clone;
            }
        }

        /**
         * Contour settings plus fade state. Alpha and TickCount are runtime state driven by
         * SetContourLine. CopyFrom and Clone carry Alpha but not TickCount, which each new
         * instance takes when it is constructed.
         */
        public static class ContourSetting implements Cloneable {

            public double Interval = 100.0;
            public boolean SSAA = false;
            public GLCOLOR Color = new GLCOLOR(1.0f, 1.0f, 1.0f, 1.0f);
            public boolean IsOpen = false;
            public long TickCount = dorlavex.common.Utility.GetTickCount();
            public boolean HideWhenMoving = false;

            /**
             * Runtime fade value that settles at 255; SetContourLine drives it negative while the
             * view is moving.
             */
            public short Alpha = 255;

            // ContourSetting
            public ContourSetting() {
            }

            @Override
            public boolean CopyFrom(Cloneable Setting) {

                boolean Ret = false;
                if (Setting instanceof ContourSetting) {

                    ContourSetting setting = (ContourSetting) Setting;

                    IsOpen = setting.IsOpen;
                    Interval = setting.Interval;
                    Color = new GLCOLOR(setting.Color);
                    Alpha = setting.Alpha;
                    HideWhenMoving = setting.HideWhenMoving;
                    SSAA = setting.SSAA;

                    Ret = true;
                }

                return Ret;
            }

            @Override
            public Cloneable Clone() {

                ContourSetting clone = new ContourSetting();

                clone.IsOpen = IsOpen;
                clone.Interval = Interval;
                clone.Color = new GLCOLOR(Color);
                clone.Alpha = Alpha;
                clone.HideWhenMoving = HideWhenMoving;
                clone.SSAA = SSAA;
                return clone;
            }
        }

        /**
         * Returns false and copies nothing when Setting is not a DrawSetting.
         */
        @Override
        public boolean CopyFrom(Cloneable Setting) {

            boolean Ret = false;
            if (Setting instanceof DrawSetting) {

                DrawSetting setting = (DrawSetting) Setting;

                DeepWaterColor.CopyFrom(setting.DeepWaterColor);
                ShallowWaterColor.CopyFrom(setting.ShallowWaterColor);
                WaveScale = setting.WaveScale;
                ReflectiveColor.CopyFrom(setting.ReflectiveColor);
                FlowRate = setting.FlowRate;

                EmptyTileImage = setting.EmptyTileImage;
                BaseColor.CopyFrom(setting.BaseColor);
                VertexWireframe = setting.VertexWireframe;
                Grid = setting.Grid;
                CullingSurface = setting.CullingSurface;
                Surface = setting.Surface;
                ReferenceSurface = setting.ReferenceSurface;                        //網格:設置是否啟用平面
                Skirt = setting.Skirt;
                VertexWireframeWithBaseOverlay = setting.VertexWireframeWithBaseOverlay;
                WireframeColor.CopyFrom(setting.WireframeColor);
                WireframeOpacity = setting.WireframeOpacity;

                // Nested settings are copied into the existing objects, so references to those
                // objects remain valid.
                ContourSetting.CopyFrom(setting.ContourSetting);
                HeightColorSetting.CopyFrom(setting.HeightColorSetting);
                AspectColorSetting.CopyFrom(setting.AspectColorSetting);
                SlopeColorSetting.CopyFrom(setting.SlopeColorSetting);

                MagFilter = setting.MagFilter;
                MinFilter = setting.MinFilter;
                MipAnisotropy = setting.MipAnisotropy;
                NoElevation = setting.NoElevation;

                ShowWater = setting.ShowWater;
                WaterQuality = setting.WaterQuality;

                ReferenceColorGradientFactor = setting.ReferenceColorGradientFactor;
                ReferenceBaseColorFactor = setting.ReferenceBaseColorFactor;
                ReferenceBaseColor.CopyFrom(setting.ReferenceBaseColor);
                ReferenceSecondaryColor.CopyFrom(setting.ReferenceSecondaryColor);
                ReferenceGrid = setting.ReferenceGrid;
                ReferenceGridColor.CopyFrom(setting.ReferenceGridColor);

                Ret = true;
            }

            return Ret;
        }

        @Override
        public Cloneable Clone() {

            DrawSetting clone = new DrawSetting();

            clone.EmptyTileImage = this.EmptyTileImage;
            clone.BaseColor = new GLCOLOR(this.BaseColor);
            clone.Grid = this.Grid;
            clone.VertexWireframe = this.VertexWireframe;
            clone.CullingSurface = this.CullingSurface;
            clone.Skirt = this.Skirt;
            clone.ReferenceSurface = this.ReferenceSurface;   //網格:設置是否啟用平面

            clone.Surface = this.Surface;
            clone.ShowWater = this.ShowWater;
            clone.WaterQuality = this.WaterQuality;

            clone.VertexWireframeWithBaseOverlay = this.VertexWireframeWithBaseOverlay;
            clone.WireframeColor = new GLCOLOR(this.WireframeColor);
            clone.WireframeOpacity = this.WireframeOpacity;

            clone.ContourSetting = (ContourSetting) this.ContourSetting.Clone();
            clone.HeightColorSetting = (HeightColorSetting) this.HeightColorSetting.Clone();
            clone.AspectColorSetting = (AspectColorSetting) this.AspectColorSetting.Clone();
            clone.SlopeColorSetting = (SlopeColorSetting) this.SlopeColorSetting.Clone();

            clone.DeepWaterColor = new GLCOLOR(this.DeepWaterColor);
            clone.ShallowWaterColor = new GLCOLOR(this.ShallowWaterColor);
            clone.ReflectiveColor = new GLCOLOR(this.ReflectiveColor);
            clone.WaveScale = this.WaveScale;
            clone.FlowRate = this.FlowRate;

            clone.MagFilter = this.MagFilter;
            clone.MinFilter = this.MinFilter;
            clone.MipAnisotropy = this.MipAnisotropy;
            clone.NoElevation = this.NoElevation;

            clone.ReferenceColorGradientFactor = this.ReferenceColorGradientFactor;
            clone.ReferenceBaseColorFactor = this.ReferenceBaseColorFactor;
            clone.ReferenceBaseColor = new GLCOLOR(this.ReferenceBaseColor);
            clone.ReferenceSecondaryColor = new GLCOLOR(this.ReferenceSecondaryColor);
            clone.ReferenceGrid = this.ReferenceGrid;
            clone.ReferenceGridColor = new GLCOLOR(this.ReferenceGridColor);

            return clone;
        }
    }

    /**
     * Tile-service description produced by the GetWMTSLayerInfo family. Resolutions are stored as
     * reciprocals of the matrix-set resolution, and none of the methods here sets RootDataLevel,
     * which stays -1.
     */
    public static class WMTSLayerInfo {
        public GeoPoint LTPoint;
        public CMatrixSet MatrixSet;
        public int MaxLevel;
        public double MaxResolution;
        public int MinLevel;
        public double MinResolution;
        public String[] UrlPattern;
        public int RootDataLevel = -1;

        // CTerrainLayer.WMTSLayerInfo
        public WMTSLayerInfo() {
        }
    }

    /**
     * Static, so shared by every CTerrainLayer; only the asynchronous branch of
     * GetWMTSLayerInfoFromPGMapServer writes it.
     */
    private static WMTSLayerInfo WMTS_LAYER_INFO = null;

    /**
     * This class's own Clone/CopyFrom contract. Inside this class it hides java.lang.Cloneable, so
     * the DrawSetting classes implement this interface.
     */
    interface Cloneable {
        Cloneable Clone();

        boolean CopyFrom(Cloneable Setting);
    }

    /**
     * Receives a WMTSLayerInfo, or null when the lookup failed.
     */
    public interface GetWMTSLayerInfoListen {
        void DealWithWMTSLayerInfo(WMTSLayerInfo Info);
    }

    /**
     * Receives a VarStruct that always has success, plus layer details or errMsg.
     */
    public interface UpdateListen {
        void DealWithSetting(VarStruct result);
    }

    // Overlay
    public static class OverlayWindow {

        /**
         * Screen region given as fractions from 0 to 1 in Viewport; CalculateViewport turns these
         * into pixel edges every frame.
         */
        CTerrainLayer Layer = null;
        GeoBoundary Viewport = new GeoBoundary();
        boolean DrawBaseOverlay = true;
        int Left = 0;
        int Bottom = 0;
        int Right = 0;
        int Top = 0;
        int Width = 0;
        int Height = 0;

        OverlayWindow(CTerrainLayer Layer, GeoBoundary Viewport, boolean DrawBaseOverlay) {
            this.Layer = Layer;
            UpdateSetting(Viewport, DrawBaseOverlay);
        }

        public void UpdateSetting(GeoBoundary viewport, boolean drawBaseOverlay) {
            Viewport.CopyFrom(viewport);
            DrawBaseOverlay = drawBaseOverlay;
        }

        /**
         * Pixels are floored. Viewport west 0.25 and east 1 on a 1080-pixel width give Left 270,
         * Right 1080 and Width 810; south and north are scaled by the height in the same way.
         */
        public void CalculateViewport(Geo3DFrustum frustum, int ScreenWidth, int ScreenHeight) {
            Left = (int) Math.floor(Viewport.west * ScreenWidth);
            Bottom = (int) Math.floor(Viewport.south * ScreenHeight);
            Right = (int) Math.floor(Viewport.east * ScreenWidth);
            Top = (int) Math.floor(Viewport.north * ScreenHeight);
            Width = Right - Left;
            Height = Top - Bottom;
        }
    }

    /**
     * Base type for everything draped on the terrain. SwiftNumber orders overlays by creation, and
     * SetAlpha and SetShow flag a full re-merge. By default an overlay has no texture and uses the
     * whole texture, {0, 0, 1, 1}, as both offset and boundary.
     */
    public static abstract class Overlay {

        static int SN = 0;

        int SwiftNumber = 0;
        boolean IsBaseOverlay = false;
        OverlayWindow BelongWindow = null;
        boolean Show = true;
        float Alpha = 1.0f;
        String LayerName = "";
        boolean IsReady = false;
        boolean IsMask = false;
        boolean IsLngLat = false;
        boolean IsReleased = false;
        boolean IsWaterMask = false;
        boolean IsOneForLand = false;
        boolean IsClampToEdge = false;
        boolean Is3DDraw = false;
        GeoBoundary ViewportBoundary = new GeoBoundary(0.0, 0.0, 1.0, 1.0);

        final CTerrainLayer TerrainLayer;

        Overlay(CTerrainLayer L, boolean isBaseOverlay) {
            // The post-increment gives the first overlay of a layer 0, the next 1, and so on.
            SwiftNumber = L.OverlaySN++;
            this.TerrainLayer = L;
            this.IsBaseOverlay = isBaseOverlay;
        }

        Overlay(CTerrainLayer L) {
            this(L, false);
        }

        void InitDraw(DEVICE Device) {

        }

        abstract void Init(VarStruct parameter, int index, CTerrainLayer.UpdateListen callback);

        void SetAlpha(float alpha) {
            Alpha = alpha;
            TerrainLayer.ResetMergedOverlay();
        }

        void SetShow(boolean bShow) {
            Show = bShow;
            TerrainLayer.ResetMergedOverlay();
        }

        TEXTURE GetTexture(CTerrainNode Node) {
            return null;
        }

        /**
         * The four values {0, 0, 1, 1} mean no offset and full scale.
         */
        double[] GetTpOffset(CTerrainNode Node) {
            double[] TpInfo = new double[4];
            TpInfo[0] = 0;
            TpInfo[1] = 0;
            TpInfo[2] = 1;
            TpInfo[3] = 1;
            return TpInfo;
        }

        double[] GetTpBoundary(CTerrainNode Node) {
            double[] TpBoundary = new double[4];
            TpBoundary[0] = 0;
            TpBoundary[1] = 0;
            TpBoundary[2] = 1;
            TpBoundary[3] = 1;
            return TpBoundary;

        }

        void Reload() {
        }

        void Release() {
        }
    }

    /**
     * Per-node, per-overlay state. InitOverlayImage finds or requests an image, InitDraw uploads
     * it at draw time, and GetTexture exposes it for merging.
     */
    public static abstract class OverlayNodeResources {

        // OverlayNodeResources
        OverlayNodeResources() {
        }

        public abstract void InitDraw(DEVICE Device);

        public abstract TEXTURE GetTexture();

        public abstract void SetOverlaySrcChanged();

        public abstract void InitOverlayImage(boolean doRequest);
    }

    /**
     * Overlay split into one OverlayNodeResources per terrain node, keyed by node Id. The
     * constructor fills the map from DrawNodes, and AdjustNodeResources, called from NodeUpdated,
     * keeps it current.
     */
    public static abstract class MultipleTileOverlay extends Overlay {

        final Map<String, OverlayNodeResources> NodeResources = new HashMap<>();

        boolean NodeResourcesSrcChanged = false;

        // MultipleTileOverlay
        public MultipleTileOverlay(CTerrainLayer L, boolean isBaseOverlay) {
            super(L, isBaseOverlay);
            // CreateNodeResources is overridden by subclasses but runs here, inside the base
            // constructor and before the subclass field initialisers; WMTSOverlay's version reads
            // only TerrainLayer and the node.
            InitNodeResources();
        }

        private void InitNodeResources() {

            ArrayList<CNode> Nodes = new ArrayList(TerrainLayer.DrawNodes.values());
            AdjustNodeResources(new ArrayList(), Nodes);
        }

        protected OverlayNodeResources CreateNodeResources(CTerrainNode Node) {
            return null;
        }

        /**
         * Additions are applied before deletions, so an id in both lists ends up removed, and an
         * added id that is already present is replaced by a new resource.
         */
        public void AdjustNodeResources(List<String> DelNodeIds, List<CNode> AddNodes) {

            OverlayNodeResources NewNodeResources;
            for (int i = 0; i < AddNodes.size(); i++) {
                NewNodeResources = CreateNodeResources((CTerrainNode) AddNodes.get(i));
                NodeResources.put(AddNodes.get(i).Id, NewNodeResources);
            }

            for (int i = 0; i < DelNodeIds.size(); i++) {
                NodeResources.remove(DelNodeIds.get(i));
            }
        }

        public void SetOverlaySrcChanged() {
            NodeResourcesSrcChanged = true;
        }

        /**
         * A pending source change is pushed to every resource before it looks for an image, and
         * the flag is then cleared once. Only nodes in NodeId may issue requests; the others still
         * pick up stored images.
         */
        public void CollectOverlayResources(ArrayList<String> NodeId) {

            for (Map.Entry<String, OverlayNodeResources> entry : NodeResources.entrySet()) {
                String Key = entry.getKey();
                OverlayNodeResources Value = entry.getValue();

                if (NodeResourcesSrcChanged) {
                    Value.SetOverlaySrcChanged();
                }

                Value.InitOverlayImage(NodeId.contains(Key));
            }
            NodeResourcesSrcChanged = false;
        }

        /**
         * Uploads pending images only for the drawn nodes, each of which must already have an
         * entry in NodeResources.
         */
        @Override
        public void InitDraw(DEVICE Device) {
            for (int i = 0; i < TerrainLayer.CurrentDrawNodes.size(); i++) {
                NodeResources.get(TerrainLayer.CurrentDrawNodes.get(i).Id).InitDraw(Device);
            }
        }

        @Override
        public TEXTURE GetTexture(CTerrainNode Node) {
            return NodeResources.get(Node.Id).GetTexture();
        }
    }

    /**
     * Overlay fed by a WMTS-style tile service. UpdateSetting resolves the service asynchronously
     * and then sets IsReady. From then on, node resources take tiles from the shared
     * WMTSImageStorage or request them, mapping levels beyond MaxLevel onto MaxLevel tiles.
     */
    public static class WMTSOverlay extends MultipleTileOverlay {

        long Guid;
        String Url = "";
        String Identifier = "";
        GeoBoundary Boundary = new GeoBoundary(-180, -85.06, 180, 85.06);

        GeoPoint LeftTop_WMTS = null;
        CWMTSParse.CUrlPattern UrlPatterns_WTMS = new CWMTSParse.CUrlPattern();

        int Epsg = -1;
        int MaxLevel = 0;
        String CustomSuffix = "";
        /**
         * Tile store shared by all node resources of this overlay, keyed by level, row and column.
         */
        final CWMTSImageStorage WMTSImageStorage = new CWMTSImageStorage();

        CMatrixSet MatrixSet_WMTS = new CMatrixSet();
        int RootDataLevel = -1;
        boolean PGMapSever = false;

        String SrcType = "";
        boolean UseLocalLayer = false;
        String LocalFileName = null;
        int LocalFileEpsg = -1;
        int LocalLayerId = -1;
        /**
         * Turns each tile URL into the one actually fetched; UpdateSetting may replace it.
         */
        CIUrlProvider UrlProvider = CIUrlProvider.Default;

        // WMTSOverlay
        public WMTSOverlay(CTerrainLayer L, boolean isBaseOverlay) {
            super(L, isBaseOverlay);
        }

        @Override
        void Reload() {
            // Drops stored tiles and marks every node resource for a fresh lookup at the next
            // collection.
            WMTSImageStorage.Clear();
            SetOverlaySrcChanged();
        }

        @Override
        protected WMTSOverlayNodeResources CreateNodeResources(CTerrainNode Node) {
            return new WMTSOverlayNodeResources(TerrainLayer.TerrainEngine, this, Node);
        }

        /**
         * Suffix appended to each tile URL in PreparePathImage; changing it discards stored tiles
         * and forces a re-merge.
         */
        void SetCustomSuffix(String Value)
        {
            CustomSuffix = Value;

            TerrainLayer.ResetMergedOverlay();
            WMTSImageStorage.Clear();
            SetOverlaySrcChanged();
        }

        void SetBoundary(GeoBoundary Value) {
            Boundary = new GeoBoundary(Value);
            TerrainLayer.ResetMergedOverlay();
        }


        /**
         * Delegates to the node's resource, so the node must have an entry in NodeResources.
         */
        @Override
        double[] GetTpOffset(CTerrainNode Node) {
            return ((WMTSOverlayNodeResources) (NodeResources.get(Node.Id))).GetTpOffset();
        }

        /**
         * Places the overlay Boundary inside the node as fractions of the node's WGS84 extent,
         * measured across from its west edge and down from its north edge, each clamped to 0..1.
         * For a node at west 120, east 122, south 22, north 24 and an overlay at west 121, east
         * 125, south 23, north 30: West is 0.5, South is 0 (from -3), East is 1 (from 2.5) and
         * North is 0.5, returned as {0.5, 0, 1, 0.5}.
         */
        @Override
        double[] GetTpBoundary(CTerrainNode Node) {

            double DeltaX = Node.WGS84Boundary.GetWidth();
            double DeltaY = Node.WGS84Boundary.GetHeight();

            double North = (Node.WGS84Boundary.north - Boundary.south) / DeltaY;
            double South = (Node.WGS84Boundary.north - Boundary.north) / DeltaY;
            double East = (Boundary.east - Node.WGS84Boundary.west) / DeltaX;
            double West = (Boundary.west - Node.WGS84Boundary.west) / DeltaX;

            North = Math.min(Math.max(North, 0.0), 1.0);
            South = Math.min(Math.max(South, 0.0), 1.0);
            East = Math.min(Math.max(East, 0.0), 1.0);
            West = Math.min(Math.max(West, 0.0), 1.0);

            return new double[]{West, South, East, North};
        }

        /**
         * Prefetches tiles for the nodes in PathNode, skipping levels above MaxLevel and tiles
         * already in storage. Each request gets its own URL, with TICK_COUNT in CustomSuffix
         * replaced by the current tick count. The loader callback stores the image and clears the
         * request flag, and an empty URL is skipped.
         */
        void PreparePathImage(Map<String, int[]> PathNode)
        {
            if (IsReady == false) {
                return;
            }

            if (UseLocalLayer == false)
            {
                for (String Key : PathNode.keySet())
                {
                    int[] NodeInfo = PathNode.get(Key);
                    final int Level = NodeInfo[0];
                    final int Row = NodeInfo[1];
                    final int Col = NodeInfo[2];

                    if (Level > MaxLevel)
                    {
                        continue;
                    }

                    if (WMTSImageStorage.IsImageExist(Level, Row, Col) == false)
                    {

                        String CustomSuffix = this.CustomSuffix.replace("TICK_COUNT", String.valueOf(dorlavex.common.Utility.GetTickCount()));
                        String OverlayImageURL = GetDataUrl(String.valueOf(Level), Row, Col) + CustomSuffix;

                        if ("".equals(OverlayImageURL)) {
                            continue;
                        }

                        TerrainLayer.TerrainEngine.TerrainView.FileLoader_GetData(UrlProvider.ProvideUrl(OverlayImageURL), CFileLoader.FILELOADER_DATA.RAW_IMAGE_RGBA, new CFileLoader.CFileLoaderCallback() {
                            @Override
                            public void FileLoader_Callback(Object Data, Object Obj) {

                                final RawBitmap overlayImage = (RawBitmap)Data;

                                if(overlayImage != null) {

                                    WMTSImageStorage.RemoveImageRequestFlag(Level, Row, Col);
                                    WMTSImageStorage.PushImage(Level, Row, Col, overlayImage);
                                } else{
                                    WMTSImageStorage.RemoveImageRequestFlag(Level, Row, Col);
                                }
                            }
                        }, null, false);

                        WMTSImageStorage.SetImageRequestFlag(Level, Row, Col);
                    }
                }
            }
        }

        @Override
        void Init(VarStruct parameter, int index, CTerrainLayer.UpdateListen callback) {
            UpdateSetting(parameter, callback);
        }

        /**
         * Reads parameters with defaults: MaxLevel 19 until the service answers, shown, and
         * opacity 1. It fixes Epsg at 3857 and clears IsReady. window must already be an
         * OverlayWindow or null, which OverlayParameterNormalize ensures. Only a non-empty url
         * starts the lookup; with an empty url the overlay stays not ready and callback is never
         * called.
         */
        void UpdateSetting(VarStruct parameter, final CTerrainLayer.UpdateListen callback) {

            String CapabilitiesURL = (parameter.ContainsKey("url")) ? parameter.get("url").GetString() : "";
            final String Identifier = (parameter.ContainsKey("identifier")) ? parameter.get("identifier").GetString() : "";
            final String Username = (parameter.ContainsKey("username")) ? parameter.get("username").GetString() : "";
            final String Password = (parameter.ContainsKey("password")) ? parameter.get("password").GetString() : "";

            this.Epsg = 3857;
            this.IsReady = false;
            this.Url = CapabilitiesURL;
            this.Identifier = Identifier;
            this.MaxLevel = (parameter.ContainsKey("maxLevel")) ? parameter.get("maxLevel").GetInt32() : 19;

            LayerName = (parameter.ContainsKey("layername")) ? parameter.get("layername").GetString() : "";
            Show = (parameter.ContainsKey("show")) ? parameter.get("show").GetBool() : true;

            IsWaterMask = (parameter.ContainsKey("isWaterMask")) ? parameter.get("isWaterMask").GetBool() : false;
            IsOneForLand = (parameter.ContainsKey("isWaterMaskForLand")) ? parameter.get("isWaterMaskForLand").GetBool() : false;

            IsMask = (parameter.ContainsKey("isMask")) ? parameter.get("isMask").GetBool() : false;

            Alpha = (parameter.ContainsKey("opacity")) ? (float) parameter.get("opacity").GetDouble() : 1.0f;

            BelongWindow = (OverlayWindow) parameter.get("window").GetObject();
            Boundary.CopyFrom((parameter.ContainsKey("boundary")) ? parameter.get("boundary").GetBoundary() : new GeoBoundary());

            // A urlProvider value that is not a CIUrlProvider installs a pass-through provider;
            // without the key, the current provider is kept.
            if (parameter.ContainsKey("urlProvider")) {
                if (parameter.get("urlProvider").GetObject() instanceof CIUrlProvider) {
                    this.UrlProvider = (CIUrlProvider)parameter.get("urlProvider").GetObject();
                } else {
                    this.UrlProvider = new CIUrlProvider() {
                        @Override
                        public String ProvideUrl(String oriUrl) {
                            return oriUrl;
                        }
                    };
                }
            }

            //檢查是否為合法Url
            if (!"".equals(CapabilitiesURL)) {

                // Guid takes the tick count at which this lookup started.
                this.Guid = dorlavex.common.Utility.GetTickCount();
                final WMTSOverlay overlay = this;
                // The lookup uses EPSG 3857. On success, MaxLevel and the patterns come from the
                // service, the boundary is clipped, IsReady is set, and tiles for the current path
                // nodes are requested at once. On failure, the result struct echoes url,
                // identifier, username and password back.
                TerrainLayer.GetWMTSLayerInfo(UrlProvider.ProvideUrl(CapabilitiesURL), Identifier, this.Epsg, parameter, new GetWMTSLayerInfoListen() {
                    @Override
                    public void DealWithWMTSLayerInfo(WMTSLayerInfo Info) {

                        if (Info != null) {
                            overlay.MaxLevel = Info.MaxLevel;
                            overlay.UrlPatterns_WTMS.CopyFrom(Info.UrlPattern);

                            // Clip the overlay boundary to the layer's extent
                            if (Info.MatrixSet.WGS84BoundingBox.IsEmpty() == false) {
                                // If DoIntersectRect returns null, Boundary stays as it was.
                                GeoBoundary IntersectBoundary = GeoBoundary.DoIntersectRect(WMTSOverlay.this.Boundary, Info.MatrixSet.WGS84BoundingBox);
                                if (IntersectBoundary != null) {
                                    WMTSOverlay.this.Boundary = IntersectBoundary;
                                }
                            }

                            overlay.IsReady = true;

                            overlay.TerrainLayer.CollectOverlayResources(null);
                            Map<String, int[]> PathNode = overlay.TerrainLayer.CollectPathNode();
                            PreparePathImage(PathNode);
                        }

                        if (callback != null) {

                            VarStruct result = new VarStruct();

                            if (Info != null) {
                                result.get("success").Set(true);
                                result.get("layername").Set(overlay.LayerName);
                            } else {
                                result.get("success").Set(false);
                                result.get("layername").Set(overlay.LayerName);
                                result.get("url").Set(overlay.Url);
                                result.get("identifier").Set(overlay.Identifier);
                                result.get("username").Set(Username);
                                result.get("password").Set(Password);
                            }
                            callback.DealWithSetting(result);
                        }
                    }
                });
            }
        }

        // GetDataUrl
        String GetDataUrl(String level, int r, int c) {
            // Fills the pattern for one tile and turns any percent-encoded %3A back into a colon.
            return UrlPatterns_WTMS.GetUrl(level, r, c, -1).replace("%3A", ":");
        }

        /**
         * Frees stored images and node textures, empties NodeResources and marks the overlay
         * released.
         */
        @Override
        void Release() {

            WMTSImageStorage.Clear();

            for (Map.Entry<String, OverlayNodeResources> entry : NodeResources.entrySet()) {
                ((WMTSOverlayNodeResources) entry.getValue()).Release();
            }

            NodeResources.clear();
            IsReleased = true;
        }

        /**
         * Alpha is a float compared with a short, so only whole-number opacities match: 1.0f
         * equals 1, while 0.5f matches no short.
         */
        boolean Equal(String url, String identifier, short alpha) {
            return (Url.equals(url)) && (Identifier.equals(identifier)) && (Alpha == alpha);
        }

        boolean Equal(WMTSOverlay overlay) {
            return (Url.equals(overlay.Url)) && (Identifier.equals(overlay.Identifier)) && (Alpha == overlay.Alpha);
        }

        boolean Equal_LocalFile(String filename, int fileepsg, short alpha) {
            return (LocalFileName.equals(filename)) && (LocalFileEpsg == fileepsg) && (Alpha == alpha);
        }

        boolean Equal_LocalFile(WMTSOverlay overlay) {
            return (LocalFileName.equals(overlay.LocalFileName)) && (LocalFileEpsg == overlay.LocalFileEpsg) && (Alpha == overlay.Alpha);
        }

        /**
         * Per-node overlay state. Level, Row and Col are copied from the node at construction.
         * OverlayStandbyImage holds an image waiting for upload in InitDraw. OverlayLoaded stops
         * further lookups until SetOverlaySrcChanged clears it. OverlayTpInfo holds the offset and
         * scale into the texture used.
         */
        public static class WMTSOverlayNodeResources extends OverlayNodeResources {

            private CTerrainEngine TerrainEngine = null;
            private WMTSOverlay Overlay = null;
            private GeoBoundary WGS84Boundary = null;
            private CTerrainNode Node = null;

            private int Level = -1;
            private int Row = -1;
            private int Col = -1;
            private TEXTURE OverlayTexture = null;
            private boolean OverlayHasImage = false;
            private boolean OverlayLoaded = false;
            private double[] OverlayTpInfo = null;
            private RawBitmap OverlayStandbyImage = null;

            WMTSOverlayNodeResources(CTerrainEngine terrainEngine, WMTSOverlay overlay, CTerrainNode node) {
                TerrainEngine = terrainEngine;
                Overlay = overlay;
                WGS84Boundary = node.WGS84Boundary;
                Node = node;
                Level = node.Level;
                Row = node.Row;
                Col = node.Col;
            }

            @Override
            public void SetOverlaySrcChanged() {
                OverlayLoaded = false;
            }

            void Release() {
                if (OverlayTexture != null) {
                    OverlayTexture.Release();
                }
                OverlayTexture = null;
            }

            // Maps a tile deeper than MaxLevel to its ancestor at MaxLevel and the sub-rectangle it covers
            private void CalcWMTSLevelRowCol(int MaxLevel, int[] LevelRowCol, double[] TpInfo)
            {
                // A tile deeper than MaxLevel uses its ancestor at MaxLevel and the sub-square
                // inside it. With MaxLevel 18 and a tile at level 20, row 5, col 7: Distance is 4
                // and the ancestor is row 1, col 1. TpInfo[0] = (7-4)/4 = 0.75, TpInfo[1] =
                // (5-4)/4 = 0.25, and slots 2 and 3 hold the scale 0.25. At or above MaxLevel
                // nothing changes.
                if (LevelRowCol[0] > MaxLevel)
                {
                    double Distance = Math.pow(2, LevelRowCol[0] - MaxLevel);

                    int Row = (int)Math.floor(LevelRowCol[1] / Distance);
                    int Col = (int)Math.floor(LevelRowCol[2] / Distance);

                    TpInfo[1] = (LevelRowCol[1] - Row * Distance) / Distance;
                    TpInfo[0] = (LevelRowCol[2] - Col * Distance) / Distance;

                    TpInfo[2] = (double)1 / Distance;
                    TpInfo[3] = (double)1 / Distance;

                    LevelRowCol[0] = MaxLevel;
                    LevelRowCol[1] = Row;
                    LevelRowCol[2] = Col;
                }
            }

            // SeekImage
            private RawBitmap SeekImage() {

                // Slot 4 starts at the node's Level, and GetImage may change the slots. InitNormal
                // treats slot 4 equal to Level as an exact tile.
                OverlayTpInfo = new double[]{0, 0, 1, 1, Level};
                RawBitmap OverlayImage = Overlay.WMTSImageStorage.GetImage(Level, Row, Col, OverlayTpInfo, 0);
                // A slot-4 level above the overlay's MaxLevel is reset to the node's Level, so
                // InitNormal then accepts the image as final and makes no request.
                if (OverlayTpInfo[4] > Overlay.MaxLevel) {

                    OverlayTpInfo[4] = Level;
                }
                return OverlayImage;
            }

            // DoRequestImage
            private void DoRequestImage() {

                // Slot 4 is -1 here, unlike in SeekImage, so the TpInfo installed on success
                // carries -1 in that slot.
                int[] LevelRowCol = new int[]{Level, Row, Col};
                double[] TpInfo = new double[]{0, 0, 1, 1, -1};

                CalcWMTSLevelRowCol(Overlay.MaxLevel, LevelRowCol, TpInfo);

                String OverlayImageURL = Overlay.GetDataUrl(String.valueOf(LevelRowCol[0]), LevelRowCol[1], LevelRowCol[2]);

                // The loader callback stores the tile in shared storage and hands the image and
                // its sub-rectangle to InitDraw. On failure it only clears the standby image.
                // Because OverlayLoaded is already true, there is no retry until the source is
                // marked as changed.
                TerrainEngine.TerrainView.FileLoader_GetData(Overlay.UrlProvider.ProvideUrl(OverlayImageURL), CFileLoader.FILELOADER_DATA.RAW_IMAGE_RGBA, new CFileLoader.CFileLoaderCallback() {
                    @Override
                    public void FileLoader_Callback(Object Data, Object Obj) {

                        final RawBitmap OverlayImage = (RawBitmap)(Data);

                        if (OverlayImage != null) {

                            Overlay.WMTSImageStorage.PushImage(LevelRowCol[0], LevelRowCol[1], LevelRowCol[2], OverlayImage);

                            OverlayTpInfo = TpInfo;
                            OverlayStandbyImage = OverlayImage;
                            TerrainEngine.UpdateScreen();
                        } else {
                            OverlayStandbyImage = null;
                            TerrainEngine.UpdateScreen();
                        }
                    }
                }, null, false);

                // Set as soon as the request is issued, so later collections do not request the
                // same tile again while it is pending.
                OverlayLoaded = true;
            }

            // InitNormal
            private void InitNormal(boolean doRequest) {

                // Nodes outside the overlay boundary need no image and are marked done.
                if (WGS84Boundary.IntersectRect(Overlay.Boundary)) {

                    RawBitmap OverlayImage = null;

                    // Once an image has been found, storage is not searched again; OverlayImage
                    // then stays null and the request path below is taken.
                    if (OverlayHasImage == false) {
                        OverlayImage = SeekImage();
                    }

                    if ((OverlayImage != null) && (OverlayTpInfo[4] == Level)) {

                        OverlayLoaded = true;
                        OverlayHasImage = true;
                        OverlayStandbyImage = OverlayImage;
                    } else {

                        // A coarser or partial match is shown in the meantime, and a request for
                        // the exact tile follows when doRequest is true.
                        if (OverlayImage != null) {
                            OverlayHasImage = true;
                            OverlayStandbyImage = OverlayImage;
                        }

                        if (doRequest == true) {
                            DoRequestImage();
                        }
                    }
                } else {

                    //不需處理圖形
                    OverlayLoaded = true;
                    OverlayHasImage = true;
                }
            }

            // InitDraw
            @Override
            public void InitDraw(DEVICE Device) {

                // Runs at draw time with the device. It replaces the old texture with the standby
                // image once, flags the node for re-merge, and stamps the node with a fresh
                // layer-wide serial.
                if (OverlayStandbyImage != null) {

                    if (OverlayTexture != null) {
                        OverlayTexture.Release();
                    }

                    OverlayTexture = Device.CreateTexture(OverlayStandbyImage);

                    if (OverlayTexture != null) {
                        OverlayTexture.SetFilter(GLES30.GL_LINEAR, GLES30.GL_NEAREST);
                    }

                    Node.OverlayMergerNeedUpdated = true;

                    Node.Layer.OverlayTextureSN++;
                    Node.OverlayTextureSN = Node.Layer.OverlayTextureSN;

                    OverlayStandbyImage = null;
                }
            }

            // InitOverlayImage
            @Override
            public void InitOverlayImage(boolean doRequest) {

                // Nothing to do before the service is resolved, while an image is waiting for
                // upload, or after loading has finished; local layers are not handled here.
                if ((Overlay.IsReady == false) || (OverlayStandbyImage != null) || (OverlayLoaded == true)) {
                    return;
                }

                if (Overlay.UseLocalLayer == false) {
                    InitNormal(doRequest);
                }
            }

            @Override
            public TEXTURE GetTexture() {
                return OverlayTexture;
            }

            /**
             * Returns the live array, which may be null before the first lookup. Slots 0–3 hold
             * the offset and scale set by SeekImage or DoRequestImage.
             */
            public double[] GetTpOffset() {
                return OverlayTpInfo;
            }
        }
    }

}
