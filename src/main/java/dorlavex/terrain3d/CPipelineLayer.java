/*
 * Renders a layer of underground pipelines, manholes and equipment from a binary layer package,
 * and answers attribute, search and profile queries by posting commands to the layer server.
 * Import reads textures, name tables, colors and material factors, then packs per-type, flow,
 * organisation and material entries into the byte table PipelineStatus. Filter setters rewrite
 * that table and drop its GPU texture, so the next InitDraw uploads it again. InitDraw also runs a
 * one-time setup that uploads the atlas, manhole and equipment textures and builds unit meshes:
 * round, rectangular and low-detail pipe bodies, junctions, caps, and square and circular
 * manholes, kept in VarStructs for the nodes. Draw and DrawSelectFrame bind the status table to
 * texture unit 7 and let each current node draw with the pipeline shader or its selection variant,
 * while selection ids and tooltip text live in layer lists and maps.
 */
package dorlavex.terrain3d;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES31;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import dorlavex.common.CFileLoader;
import dorlavex.common.CMemFile;
import dorlavex.common.RawBitmap;
import dorlavex.common.WebImage;
import dorlavex.geometry.GeoPoint;
import dorlavex.geometry.GeoPolygon;
import dorlavex.geometry.GeoPolygonSet;
import dorlavex.geometry.GeoPolyline;
import dorlavex.geometry3d.Geo3DFrustum;
import dorlavex.geometry3d.Geo3DPoint;
import dorlavex.gles.CTextureTable;
import dorlavex.gles.DEVICE;
import dorlavex.gles.ENUM_BLEND;
import dorlavex.gles.ENUM_BUF_USAGE;
import dorlavex.gles.ENUM_COMPARE_FUN;
import dorlavex.gles.ENUM_FVF;
import dorlavex.gles.ENUM_SELECT_OUTPUT;
import dorlavex.gles.ENUM_TSS_ARG;
import dorlavex.gles.ENUM_TSS_OP;
import dorlavex.gles.GLCOLOR;
import dorlavex.gles.INDEXBUFFER;
import dorlavex.gles.Matrix4;
import dorlavex.gles.TEXTURE;
import dorlavex.gles.VERTEXBUFFER;
import dorlavex.serialize.VarArray;
import dorlavex.serialize.VarStruct;

/**
 * Layer of type TYPE_PIPELINE whose nodes are all CPipelineNode instances. Selection is handled
 * here by toggling ids in EntitySelectedIds and pushing the change into the nodes.
 */
class CPipelineLayer extends CLayer implements SelectableLayer
{
    static double ScaleFor_IsResolutionOK = 4;

    /**
     * Entity whose attribute GetTooltip looks up; -1 means none, and GetTooltip returns null while
     * it holds -1.
     */
    private int SelectedId = -1;
    /**
     * One visibility flag per pipeline type, parallel to PipelineTypeName. Import sets every entry
     * true, and UpdatePipelineStatus writes each flag into the alpha byte of that type's entry.
     */
    private boolean[] TypeFilter = null;
    /**
     * One visibility flag per organisation, parallel to PipelineOrgName and all true after Import;
     * UpdatePipelineStatus writes it into the first byte of each org entry.
     */
    private boolean[] OrgFilter = null;
    private boolean DrawInited = false;
    /**
     * Index into PipelineAttrName of the attribute GetTooltip fetches; it stays 0 until
     * SetTooltipAttrName finds a matching name.
     */
    private int TooltipAttrID = 0;
    private String[] PipelineOrgName = null;
    private String[] PipelineAttrName = null;
    private String[] PipelineTypeName = null;
    /**
     * One color per type from Import, with alpha fixed at 1; UpdatePipelineStatus copies the RGB
     * part into the status table.
     */
    private GLCOLOR[] PipelineTypeColor = null;
    private String[] PipelineMaterialName = null;
    /**
     * Metallic and roughness values per material name, in the same order as PipelineMaterialName.
     */
    private MaterialFactor[] PipelineMaterialFactor = null;
    /**
     * Four bytes per entry: type entries first, then one flow entry per type, then the org
     * entries, then the material entries. The offset fields below count entries, not bytes, so
     * entry e starts at byte e*4.
     */
    private byte[] PipelineStatus = null;
    /**
     * Entry index of the first flow entry, equal to the type count.
     */
    private int PipelineStatusFlowOffset = 0;
    /**
     * Entry index of the first org entry, twice the type count.
     */
    private int PipelineStatusOrgOffset = 0;
    /**
     * Entry index of the first material entry, after both type blocks and the org block.
     */
    private int PipelineStatusMaterialOffset = 0;
    /**
     * GPU copy of PipelineStatus. It is null until InitDraw builds it, and UpdatePipelineStatus
     * sets it back to null so the next InitDraw uploads the fresh bytes.
     */
    private CTextureTable PipelineStatusTextureTable = null;
    /**
     * Size of the material atlas grid, rounded up to powers of two in Import and passed to the
     * shader as PipelineAtlasSamplerSize, columns first.
     */
    private int PipelineAtlasRow = 0;
    private int PipelineAtlasCol = 0;
    /**
     * Encoded image bytes, or URL text when they fail to decode as an image; InitPipelineTexture
     * handles both cases.
     */
    private byte[] PipelineAtlasTextureImageBinary = null;
    protected TEXTURE PipelineAtlasTexture = null;
    private byte[] PipelineNormalAtlasTextureImageBinary = null;
    protected TEXTURE PipelineNormalAtlasTexture = null;
    /**
     * Manhole image bytes per slot from Import; a null slot yields a null texture at the same
     * index of ManholeTexture.
     */
    byte[][] ManholeTextureImageBinary = null;
    TEXTURE[] ManholeTexture = null;
    /**
     * Equipment image bytes per slot; slot i matches EquipmentTexture[i] and Equipment[i], because
     * one count from Import sizes all three arrays.
     */
    byte[][] EquipmentTextureImageBinary = null;
    TEXTURE[] EquipmentTexture = null;
    /**
     * Per equipment item: raw Vertex and Index bytes, IndexCount (index bytes divided by 2), and
     * the VertexBuffer and IndexBuffer created lazily by InitEquipmentBuffer.
     */
    VarStruct[] Equipment;
    /**
     * Round pipe meshes under Body, Junction and Cap. Each part holds its GPU buffers and
     * IndexCount and is built by InitPipelineBuffer.
     */
    VarStruct Pipeline;
    /**
     * Low-detail round pipe with a three-sided Body only and no junction or cap.
     */
    VarStruct DegradePipeline;
    /**
     * Rectangular-section pipe with a Body and a cylindrical Junction.
     */
    VarStruct RectPipeline;
    /**
     * Unit square manhole box, built by InitManholeBuffer together with CircleManhole.
     */
    VarStruct SquareManhole;
    VarStruct CircleManhole;
    /**
     * Attribute text per entity id for tooltips. A key that is present with a null value means the
     * fetch is still pending, so GetTooltip does not request it again.
     */
    Map<Integer, String> TooltipMap = new HashMap<>();
    /**
     * Ids of the selected entities, in the order they were selected. OnEntitySelected toggles
     * entries and GetSelected copies them out.
     */
    final List<Integer> EntitySelectedIds = new ArrayList<>();

    TEXTURE FlowTexture = null;
    final List<Integer> FlowIds = new ArrayList<>();
    boolean DrawAllFlow = false;
    float FlowSpeed = 1;
    float FlowColorWeight_R = 1;
    float FlowColorWeight_G = 0;
    float FlowColorWeight_B = 0;
    GeoPoint FlowTextureMaxRepeatNumber = new GeoPoint(9999, 9999);
    float FlowTextureWeight = 1;
    private boolean[] FlowTypeFilter = null;
    final List<Integer> EntityColoredIds = new ArrayList<>();
    final List<GLCOLOR> EntityColors = new ArrayList<>();
    /**
     * Passed unchanged to both shaders on every draw; it is -1 until SetVisibleDistance is called.
     */
    float VisibleDistance = -1;

    /**
     * Vertex format flags for faces: texture coordinates, byte colors, normal, position and id.
     * The line format below drops the texture coordinates and the normal.
     */
    int FaceFVF = ENUM_FVF.TEX1|ENUM_FVF.DIFFUSE_BYTE|ENUM_FVF.NORMAL|ENUM_FVF.XYZ|ENUM_FVF.ID;
    int LineFVF = ENUM_FVF.DIFFUSE_BYTE|ENUM_FVF.XYZ|ENUM_FVF.ID ;
    /**
     * Created in Loaded, but compiled only on the first Draw or DrawSelectFrame, where IsInit is
     * checked.
     */
    CPipelineShader PipelineShader = null;
    CPipelineSelectShader PipelineSelectShader = null;

    /**
     * Fixes the database and layer version numbers for this layer kind. It also sets a white
     * highlight at 0.3 alpha for selected entities and turns on highlighting after lighting.
     */
    CPipelineLayer(CTerrainEngine TerrainEngine)
    {
        super(TerrainEngine);
        ClientDatabaseVersion = 3;
        ClientLayerVersion = 0;
        SelectedEntityHighlightColor = new GLCOLOR(1, 1, 1, 0.3f);
        DoEntityHighlightAfterLight = true;
    }

    /**
     * Runs the base loading first, then creates both shader objects. Neither shader compiles here;
     * compilation waits for the first draw call.
     */
    @Override
    protected void Loaded()
    {
        super.Loaded();
        PipelineShader = new CPipelineShader(TerrainEngine.Device, TerrainEngine);
        PipelineSelectShader = new CPipelineSelectShader(TerrainEngine.Device, TerrainEngine);
    }

    /**
     * Frees the GPU buffers and textures held in the layer's fields and nulls those fields. Every
     * buffer is checked for null first, so a layer whose setup ran only partly, or whose URL
     * textures never arrived, can still be released. Nulling the mesh VarStructs means
     * InitPipelineBuffer and InitManholeBuffer would build them again, since both test for null.
     */
    @Override
    void Release()
    {
        if(Equipment != null)
        {
            int i;

            for(i = 0; i < Equipment.length; i++)
            {
                if(Equipment[i].get("VertexBuffer").GetObject() != null)
                    ((VERTEXBUFFER) Equipment[i].get("VertexBuffer").GetObject()).Release();

                if(Equipment[i].get("IndexBuffer").GetObject() != null)
                    ((INDEXBUFFER) Equipment[i].get("IndexBuffer").GetObject()).Release();

                // The raw bytes are dropped along with the GPU buffers, so the equipment meshes
                // cannot be uploaded again from this object after release.
                Equipment[i].get("Vertex").SetNull();
                Equipment[i].get("Index").SetNull();
                Equipment[i].get("IndexCount").Set(0);
            }

            Equipment = null;
        }

        // Each manhole mesh holds five buffers: positions, normals, texture coordinates,
        // per-vertex type bytes and 16-bit indices.
        if(SquareManhole != null)
        {
            if(SquareManhole.get("VertexBuffer").GetObject() != null)
                ((VERTEXBUFFER) SquareManhole.get("VertexBuffer").GetObject()).Release();

            if(SquareManhole.get("NormalBuffer").GetObject() != null)
                ((VERTEXBUFFER) SquareManhole.get("NormalBuffer").GetObject()).Release();

            if(SquareManhole.get("TpBuffer").GetObject() != null)
                ((VERTEXBUFFER) SquareManhole.get("TpBuffer").GetObject()).Release();

            if(SquareManhole.get("TypeBuffer").GetObject() != null)
                ((VERTEXBUFFER) SquareManhole.get("TypeBuffer").GetObject()).Release();

            if(SquareManhole.get("IndexBuffer").GetObject() != null)
                ((INDEXBUFFER) SquareManhole.get("IndexBuffer").GetObject()).Release();

            SquareManhole = null;
        }

        if(CircleManhole != null)
        {
            if(CircleManhole.get("VertexBuffer").GetObject() != null)
                ((VERTEXBUFFER) CircleManhole.get("VertexBuffer").GetObject()).Release();

            if(CircleManhole.get("NormalBuffer").GetObject() != null)
                ((VERTEXBUFFER) CircleManhole.get("NormalBuffer").GetObject()).Release();

            if(CircleManhole.get("TpBuffer").GetObject() != null)
                ((VERTEXBUFFER) CircleManhole.get("TpBuffer").GetObject()).Release();

            if(CircleManhole.get("TypeBuffer").GetObject() != null)
                ((VERTEXBUFFER) CircleManhole.get("TypeBuffer").GetObject()).Release();

            if(CircleManhole.get("IndexBuffer").GetObject() != null)
                ((INDEXBUFFER) CircleManhole.get("IndexBuffer").GetObject()).Release();

            CircleManhole = null;
        }

        if(RectPipeline != null)
        {
            // Rectangular pipes have a Body and a Junction part, and both are walked with the same
            // five buffer slots.
            if(RectPipeline.get("Body").GetStruct().get("VertexBuffer").GetObject() != null)
                ((VERTEXBUFFER) RectPipeline.get("Body").GetStruct().get("VertexBuffer").GetObject()).Release();

            if(RectPipeline.get("Body").GetStruct().get("NormalBuffer").GetObject() != null)
                ((VERTEXBUFFER) RectPipeline.get("Body").GetStruct().get("NormalBuffer").GetObject()).Release();

            if(RectPipeline.get("Body").GetStruct().get("TpBuffer").GetObject() != null)
                ((VERTEXBUFFER) RectPipeline.get("Body").GetStruct().get("TpBuffer").GetObject()).Release();

            if(RectPipeline.get("Body").GetStruct().get("TypeBuffer").GetObject() != null)
                ((VERTEXBUFFER) RectPipeline.get("Body").GetStruct().get("TypeBuffer").GetObject()).Release();

            if(RectPipeline.get("Body").GetStruct().get("IndexBuffer").GetObject() != null)
                ((INDEXBUFFER) RectPipeline.get("Body").GetStruct().get("IndexBuffer").GetObject()).Release();

            if(RectPipeline.get("Junction").GetStruct().get("VertexBuffer").GetObject() != null)
                ((VERTEXBUFFER) RectPipeline.get("Junction").GetStruct().get("VertexBuffer").GetObject()).Release();

            if(RectPipeline.get("Junction").GetStruct().get("NormalBuffer").GetObject() != null)
                ((VERTEXBUFFER) RectPipeline.get("Junction").GetStruct().get("NormalBuffer").GetObject()).Release();

            if(RectPipeline.get("Junction").GetStruct().get("TpBuffer").GetObject() != null)
                ((VERTEXBUFFER) RectPipeline.get("Junction").GetStruct().get("TpBuffer").GetObject()).Release();

            if(RectPipeline.get("Junction").GetStruct().get("TypeBuffer").GetObject() != null)
                ((VERTEXBUFFER) RectPipeline.get("Junction").GetStruct().get("TypeBuffer").GetObject()).Release();

            if(RectPipeline.get("Junction").GetStruct().get("IndexBuffer").GetObject() != null)
                ((INDEXBUFFER) RectPipeline.get("Junction").GetStruct().get("IndexBuffer").GetObject()).Release();


            RectPipeline = null;
        }

        if(Pipeline != null)
        {
            // Round pipes have Body, Junction and Cap parts, and each part is checked for all five
            // buffer slots.
            if(Pipeline.get("Body").GetStruct().get("VertexBuffer").GetObject() != null)
                ((VERTEXBUFFER) Pipeline.get("Body").GetStruct().get("VertexBuffer").GetObject()).Release();

            if(Pipeline.get("Body").GetStruct().get("NormalBuffer").GetObject() != null)
                ((VERTEXBUFFER) Pipeline.get("Body").GetStruct().get("NormalBuffer").GetObject()).Release();

            if(Pipeline.get("Body").GetStruct().get("TpBuffer").GetObject() != null)
                ((VERTEXBUFFER) Pipeline.get("Body").GetStruct().get("TpBuffer").GetObject()).Release();

            if(Pipeline.get("Body").GetStruct().get("TypeBuffer").GetObject() != null)
                ((VERTEXBUFFER) Pipeline.get("Body").GetStruct().get("TypeBuffer").GetObject()).Release();

            if(Pipeline.get("Body").GetStruct().get("IndexBuffer").GetObject() != null)
                ((INDEXBUFFER) Pipeline.get("Body").GetStruct().get("IndexBuffer").GetObject()).Release();

            if(Pipeline.get("Junction").GetStruct().get("VertexBuffer").GetObject() != null)
                ((VERTEXBUFFER) Pipeline.get("Junction").GetStruct().get("VertexBuffer").GetObject()).Release();

            if(Pipeline.get("Junction").GetStruct().get("NormalBuffer").GetObject() != null)
                ((VERTEXBUFFER) Pipeline.get("Junction").GetStruct().get("NormalBuffer").GetObject()).Release();

            if(Pipeline.get("Junction").GetStruct().get("TpBuffer").GetObject() != null)
                ((VERTEXBUFFER) Pipeline.get("Junction").GetStruct().get("TpBuffer").GetObject()).Release();

            if(Pipeline.get("Junction").GetStruct().get("TypeBuffer").GetObject() != null)
                ((VERTEXBUFFER) Pipeline.get("Junction").GetStruct().get("TypeBuffer").GetObject()).Release();

            if(Pipeline.get("Junction").GetStruct().get("IndexBuffer").GetObject() != null)
                ((INDEXBUFFER) Pipeline.get("Junction").GetStruct().get("IndexBuffer").GetObject()).Release();

            if(Pipeline.get("Cap").GetStruct().get("VertexBuffer").GetObject() != null)
                ((VERTEXBUFFER) Pipeline.get("Cap").GetStruct().get("VertexBuffer").GetObject()).Release();

            if(Pipeline.get("Cap").GetStruct().get("NormalBuffer").GetObject() != null)
                ((VERTEXBUFFER) Pipeline.get("Cap").GetStruct().get("NormalBuffer").GetObject()).Release();

            if(Pipeline.get("Cap").GetStruct().get("TpBuffer").GetObject() != null)
                ((VERTEXBUFFER) Pipeline.get("Cap").GetStruct().get("TpBuffer").GetObject()).Release();

            if(Pipeline.get("Cap").GetStruct().get("TypeBuffer").GetObject() != null)
                ((VERTEXBUFFER) Pipeline.get("Cap").GetStruct().get("TypeBuffer").GetObject()).Release();

            if(Pipeline.get("Cap").GetStruct().get("IndexBuffer").GetObject() != null)
                ((INDEXBUFFER) Pipeline.get("Cap").GetStruct().get("IndexBuffer").GetObject()).Release();

            Pipeline = null;
        }

        if(DegradePipeline != null)
        {
            // The low-detail pipe has only a Body part.
            if(DegradePipeline.get("Body").GetStruct().get("VertexBuffer").GetObject() != null)
                ((VERTEXBUFFER) DegradePipeline.get("Body").GetStruct().get("VertexBuffer").GetObject()).Release();

            if(DegradePipeline.get("Body").GetStruct().get("NormalBuffer").GetObject() != null)
                ((VERTEXBUFFER) DegradePipeline.get("Body").GetStruct().get("NormalBuffer").GetObject()).Release();

            if(DegradePipeline.get("Body").GetStruct().get("TpBuffer").GetObject() != null)
                ((VERTEXBUFFER) DegradePipeline.get("Body").GetStruct().get("TpBuffer").GetObject()).Release();

            if(DegradePipeline.get("Body").GetStruct().get("TypeBuffer").GetObject() != null)
                ((VERTEXBUFFER) DegradePipeline.get("Body").GetStruct().get("TypeBuffer").GetObject()).Release();

            if(DegradePipeline.get("Body").GetStruct().get("IndexBuffer").GetObject() != null)
                ((INDEXBUFFER) DegradePipeline.get("Body").GetStruct().get("IndexBuffer").GetObject()).Release();

            DegradePipeline = null;
        }

        // The atlas fields may still be null here when their URL download has not completed.
        if(PipelineAtlasTexture != null)
        {
            PipelineAtlasTexture.Release();
            PipelineAtlasTexture = null;
        }

        if(PipelineNormalAtlasTexture != null)
        {
            PipelineNormalAtlasTexture.Release();
            PipelineNormalAtlasTexture = null;
        }

        // A texture slot may be null because it had no image or its URL is still loading, so the
        // slots are checked one by one.
        if(ManholeTexture != null)
        {
            for(int i=0; i<ManholeTexture.length; i++)
            {
                if(ManholeTexture[i] != null)
                {
                    ManholeTexture[i].Release();
                    ManholeTexture[i] = null;
                }
            }
            ManholeTexture = null;
        }
        if(EquipmentTexture != null)
        {
            for(int i=0; i<EquipmentTexture.length; i++)
            {
                if(EquipmentTexture[i] != null)
                {
                    EquipmentTexture[i].Release();
                    EquipmentTexture[i] = null;
                }
            }
            EquipmentTexture = null;
        }

        // Releasing the status texture here matches InitDraw, which creates it again whenever the
        // field is null.
        if(PipelineStatusTextureTable != null)
        {
            PipelineStatusTextureTable.Release();
            PipelineStatusTextureTable = null;
        }
    }

    /**
     * Builds the command URL from the layer's IP and Port fields: http, the host, a colon, the
     * port, then /docmd?cmd= followed by strCmd as given. For example, OV_MAKEPROFILE ends the URL
     * with /docmd?cmd=OV_MAKEPROFILE. Callers send their arguments as post data, not in this query
     * string.
     */
    String GetDocmdUrl(String strCmd)
    {
        String strUrl = "http://";
        strUrl += IP;
        strUrl += ":";
        strUrl += Port;
        strUrl += "/docmd?cmd=";
        strUrl += strCmd;

        return strUrl;
    }

    @Override
    protected LAYER_TYPE GetType()
    {
        return LAYER_TYPE.TYPE_PIPELINE;
    }

    /**
     * Reads the layer package in a fixed order, and each block relies on counts read earlier:
     * atlas image, normal atlas image, manhole images, equipment records, attribute names, org
     * names, type names, one four-byte color per type, material names, then two floats per
     * material. The color and factor blocks have no count of their own, so moving any read shifts
     * all the reads after it.
     */
    @Override
    protected void Import(CMemFile memFile)
    {
        int ImgLength;
        byte[] ImgBinary;

        //PipelineAtlasTexture
        ImgLength = memFile.ReadInt32();
        // Length-prefixed block; the bytes are kept undecoded until InitPipelineTexture runs on
        // the GL side.
        ImgBinary = memFile.ReadByte(ImgLength);
        PipelineAtlasTextureImageBinary = ImgBinary;

        //PipelineNormalAtlasTexture
        ImgLength = memFile.ReadInt32();
        ImgBinary = memFile.ReadByte(ImgLength);
        PipelineNormalAtlasTextureImageBinary = ImgBinary;

        //ManholeTexture
        {
            // Count first, then one length-prefixed image per slot. The texture array is sized now
            // but filled only in InitDraw.
            int ManholeTextureCount = memFile.ReadInt32();
            ManholeTextureImageBinary = new byte[ManholeTextureCount][];
            ManholeTexture = new TEXTURE[ManholeTextureCount];

            for(int i=0; i<ManholeTextureCount; i++)
            {
                ImgLength = memFile.ReadInt32();

                // A zero or negative length means this slot has no image, and no further bytes are
                // read for it.
                if(ImgLength>0)
                    ManholeTextureImageBinary[i] = memFile.ReadByte(ImgLength);
                else
                    ManholeTextureImageBinary[i] = null;
            }
        }

        //EquipmentTexture
        {
            int EquipmentTextureCount = memFile.ReadInt32();
            EquipmentTextureImageBinary = new byte[EquipmentTextureCount][];
            EquipmentTexture = new TEXTURE[EquipmentTextureCount];

            // Equipment meshes are indexed in step with the equipment textures, because one count
            // drives both arrays.
            Equipment = new VarStruct[EquipmentTextureCount];

            for(int i=0; i<EquipmentTextureCount; i++)
            {
                ImgLength = memFile.ReadInt32();

                if(ImgLength > 0)
                    EquipmentTextureImageBinary[i] = memFile.ReadByte(ImgLength);
                else
                    EquipmentTextureImageBinary[i] = null;

                // Each equipment record is an image, then index bytes, then vertex bytes, each
                // length-prefixed; an empty length leaves the matching bytes null.
                int IndexLength = memFile.ReadInt32();
                byte[] IndexBinary = null;
                if(IndexLength>0)
                    IndexBinary = memFile.ReadByte(IndexLength);

                int VertexLength = memFile.ReadInt32();
                byte[] VertexBinary = null;
                if(VertexLength>0)
                    VertexBinary = memFile.ReadByte(VertexLength);

                VarStruct bufferobject = new VarStruct();
                bufferobject.get("Vertex").Set(VertexBinary);
                bufferobject.get("Index").Set(IndexBinary);
                // Indices are 16-bit, so for example 36 index bytes give an IndexCount of 18.
                bufferobject.get("IndexCount").Set(IndexLength / 2);
                // GPU buffers start empty; InitEquipmentBuffer creates them on the first InitDraw.
                bufferobject.get("VertexBuffer").SetNull();
                bufferobject.get("IndexBuffer").SetNull();
                Equipment[i]=bufferobject;
            }
        }

        //PipelineAttrName
        {
            // Attribute names set the tooltip choices and the key order of GetAttrs results.
            int PipelineAttrNameCount = memFile.ReadInt32();
            PipelineAttrName = new String[PipelineAttrNameCount];
            for(int i=0; i<PipelineAttrNameCount; i++)
            {
                PipelineAttrName[i] = memFile.ReadAsciiString();
            }
        }

        //PipelineOrgName
        {
            int PipelineOrgNameCount = memFile.ReadInt32();
            PipelineOrgName = new String[PipelineOrgNameCount];
            // Every organisation starts visible.
            OrgFilter = new boolean[PipelineOrgNameCount];
            for(int i=0; i<PipelineOrgNameCount; i++)
            {
                PipelineOrgName[i] = memFile.ReadAsciiString();
                OrgFilter[i] = true;
            }
        }

        //PipelineTypeName
        {
            int PipelineTypeCount = memFile.ReadInt32();
            PipelineTypeName = new String[PipelineTypeCount];
            TypeFilter = new boolean[PipelineTypeCount];
            // The type visibility and flow flags start true for every type, and both arrays share
            // their length with PipelineTypeName.
            FlowTypeFilter = new boolean[PipelineTypeCount];

            for(int i=0; i<PipelineTypeCount; i++)
            {
                PipelineTypeName[i] = memFile.ReadAsciiString();
                TypeFilter[i] = true;
                FlowTypeFilter[i] = true;
            }
        }

        //PipelineTypeColor
        {
            // The number of colors comes from the type names just read, not from the stream.
            int PipelineTypeCount = PipelineTypeName.length;
            PipelineTypeColor = new GLCOLOR[PipelineTypeCount];

            for(int i=0; i<PipelineTypeCount; i++)
            {
                // Four bytes per type, in R, G, B, A order.
                byte ColorR = memFile.ReadByte();
                byte ColorG = memFile.ReadByte();
                byte ColorB = memFile.ReadByte();
                memFile.ReadByte(); // alpha is read but not used

                // Each channel is divided by 255 into a float color, and alpha is forced to 1.
                PipelineTypeColor[i] = new GLCOLOR(ColorR/255f,ColorG/255f,ColorB/255f,1);
            }
        }

        //PipelineMaterialName
        {
            int PipelineMaterialCount = memFile.ReadInt32();
            PipelineMaterialName = new String[PipelineMaterialCount];

            for(int i=0; i<PipelineMaterialCount; i++)
            {
                PipelineMaterialName[i] = memFile.ReadAsciiString();
            }
        }

        //PipelineMaterialFactor
        {
            // The number of factor pairs comes from the material names, and each pair is two
            // 32-bit floats: metallic, then roughness.
            int PipelineMaterialCount = PipelineMaterialName.length;
            PipelineMaterialFactor = new MaterialFactor[PipelineMaterialCount];

            for(int i=0; i<PipelineMaterialCount; i++)
            {
                float MetallicFactor = memFile.ReadFloat32();
                float RoughnessFactor = memFile.ReadFloat32();
                PipelineMaterialFactor[i] = new MaterialFactor(MetallicFactor,RoughnessFactor);
            }
        }

        //Org & Type Texture Table
        {
            // Byte size: two blocks of four bytes per type (color plus show flag, then flow flag),
            // four bytes per org and four per material. For example, 3 types, 2 orgs and 5
            // materials give 24 + 8 + 20 = 52 bytes, or 13 entries, with flow offset 3, org offset
            // 6 and material offset 8.
            PipelineStatus = new byte[PipelineTypeName.length*4*2+PipelineOrgName.length*4+PipelineMaterialName.length*4];
            PipelineStatusFlowOffset = PipelineTypeName.length;
            PipelineStatusOrgOffset = PipelineTypeName.length * 2;
            PipelineStatusMaterialOffset = PipelineTypeName.length * 2 + PipelineOrgName.length;

            // The atlas holds up to 8 materials per row: 5 materials give 1 row and 5 columns, and
            // 10 give 2 rows and 8 columns.
            PipelineAtlasRow = (int) Math.ceil(PipelineMaterialName.length / 8.0);
            PipelineAtlasCol = Math.min(PipelineMaterialName.length, 8);

            // Each dimension is rounded up to a power of two as 2^ceil(log2 n): 5 columns become
            // 8, 1 row stays 1, and 3 rows would become 4. With zero materials, log of 0 is
            // negative infinity and the result casts to 0.
            PipelineAtlasRow = (int) Math.pow(2, Math.ceil((Math.log(PipelineAtlasRow) / Math.log(2))));
            PipelineAtlasCol = (int) Math.pow(2, Math.ceil((Math.log(PipelineAtlasCol) / Math.log(2))));

            // Fills PipelineStatus now; its texture is uploaded later by InitDraw.
            UpdatePipelineStatus();
        }
    }

    /**
     * Rewrites PipelineStatus from the current filter arrays and material factors. It also
     * releases the status texture so InitDraw uploads the new bytes on the next draw. It needs the
     * arrays that Import fills, and the filter setters call it and then request a redraw.
     */
    void UpdatePipelineStatus()
    {
        //PipelineStatusTextureTable
        if(PipelineStatusTextureTable != null)
        {
            PipelineStatusTextureTable.Release();
            PipelineStatusTextureTable = null;
        }

        // The first loop covers only the type block, entries 0 up to the type count.
        int TableBegin = 0;
        int TableEnd = PipelineTypeName.length;

        //Type Filter
        for(int i=TableBegin; i<TableEnd; i++)
        {
            boolean IsShow = TypeFilter[i];

            // Type entry: bytes 0 to 2 hold the type color scaled to 0..255. For example, a
            // channel of 1.0 becomes 255, stored as the signed byte -1 with the same bits.
            PipelineStatus[i*4+0] = (byte)(PipelineTypeColor[i].r * 255.0f);
            PipelineStatus[i*4+1] = (byte)(PipelineTypeColor[i].g * 255.0f);
            PipelineStatus[i*4+2] = (byte)(PipelineTypeColor[i].b * 255.0f);

            // Byte 3 is 255 when the type is shown and 0 when it is filtered out.
            PipelineStatus[i*4+3] = 0;
            if(IsShow)
                PipelineStatus[i*4+3] = (byte)255;
        }

        //Flow Filter
        for(int i=0; i<PipelineTypeName.length; i++)
        {
            boolean IsShowFlow = FlowTypeFilter[i];

            // Flow and org entries use only their first byte, 255 for on and 0 for off. Their
            // other three bytes are never written and stay 0 from allocation.
            PipelineStatus[(i+PipelineStatusFlowOffset)*4] = 0;

            if(IsShowFlow)
                PipelineStatus[(i+PipelineStatusFlowOffset)*4] = (byte)255;
        }

        //Org Filter
        for(int i=0; i<PipelineOrgName.length; i++)
        {
            // Org entries start at PipelineStatusOrgOffset, so org i sits at byte (i + offset) *
            // 4.
            boolean IsShowOrg = OrgFilter[i];

            PipelineStatus[(i+PipelineStatusOrgOffset)*4] = 0;

            if(IsShowOrg)
                PipelineStatus[(i+PipelineStatusOrgOffset)*4] = (byte)255;
        }

        for(int i=0; i<PipelineMaterialFactor.length; i++)
        {
            // Material entry: metallic goes in byte 0 and roughness in byte 1, each factor times
            // 255. For example, 0.5 gives 127 after the narrowing cast, and bytes 2 and 3 are left
            // untouched.
            PipelineStatus[(i+PipelineStatusMaterialOffset)*4] = (byte)(PipelineMaterialFactor[i].MetallicFactor * 255);
            PipelineStatus[(i+PipelineStatusMaterialOffset)*4+1] = (byte)(PipelineMaterialFactor[i].RoughnessFactor * 255);
        }
    }

    @Override
    protected CNode NewNode()
    {
        // Every node of this layer is a CPipelineNode; DrawBoundingVolume and OnEntitySelected
        // rely on this when they cast.
        return new CPipelineNode(this);
    }

    /**
     * Creates the color atlas and normal atlas textures. Each binary is first decoded as an image;
     * when decoding returns null, the bytes are read as a URL string and fetched through WebImage,
     * whose listener creates the texture and asks for a redraw. Until then the atlas field stays
     * null. Both textures repeat in S and T, use mipmapped linear minification with generated
     * mipmaps, RGB format and anisotropic filtering.
     */
    void InitPipelineTexture(final DEVICE Device)
    {
        // Needs the bytes from Import; BitmapFactory returns null rather than throwing for data it
        // cannot decode, and that null selects the URL branch.
        Bitmap bitmap = BitmapFactory.decodeByteArray(PipelineAtlasTextureImageBinary, 0, PipelineAtlasTextureImageBinary.length);

        if(bitmap != null)
        {
            RawBitmap image = new RawBitmap(bitmap);
            ByteBuffer Buffer = ByteBuffer.wrap(image.getData());

            PipelineAtlasTexture = Device.CreateTextureByOptions(new TEXTURE.OPTIONS()
                    .SetBuffer(Buffer)
                    .SetWidth(image.getWidth())
                    .SetHeight(image.getHeight())
                    .SetWrapS(GLES31.GL_REPEAT)
                    .SetWrapT(GLES31.GL_REPEAT)
                    .SetFormatOfPixel(GLES31.GL_RGB)
                    .SetFormatOfColorComponents(GLES31.GL_RGB)
                    .SetMinFilter(GLES31.GL_LINEAR_MIPMAP_LINEAR)
                    .SetGenerateMipmap(true)
            );
            PipelineAtlasTexture.EnableAnisotropy(true);
            // A redraw is requested so frames already drawn without the atlas are replaced.
            TerrainEngine.UpdateScreen();

            // The bitmap is recycled once the texture has been created from its RawBitmap.
            bitmap.recycle();
        }
        else //網址
        {
            // Fallback path: the undecodable bytes are taken as URL text in the platform default
            // charset.
            String Url = new String(PipelineAtlasTextureImageBinary);

            WebImage webImage = new WebImage(FileLoader);
            webImage.Listen = new WebImage.LoadImageListen(){

                @Override
                public void onLoad(RawBitmap image)
                {
                    if(image!=null)
                    {
                        ByteBuffer Buffer = ByteBuffer.wrap(image.getData());

                        PipelineAtlasTexture = Device.CreateTextureByOptions(new TEXTURE.OPTIONS()
                                .SetBuffer(Buffer)
                                .SetWidth(image.getWidth())
                                .SetHeight(image.getHeight())
                                .SetWrapS(GLES31.GL_REPEAT)
                                .SetWrapT(GLES31.GL_REPEAT)
                                .SetFormatOfPixel(GLES31.GL_RGB)
                                .SetFormatOfColorComponents(GLES31.GL_RGB)
                                .SetMinFilter(GLES31.GL_LINEAR_MIPMAP_LINEAR)
                                .SetGenerateMipmap(true)
                        );
                        PipelineAtlasTexture.EnableAnisotropy(true);
                        TerrainEngine.UpdateScreen();
                    }
                }

                // Load failures are ignored, so the texture stays null.
                @Override
                public void onError()
                {
                }
            };
            webImage.SetUrl(Url);
        }

        // The normal atlas follows the same decode-or-URL path as the color atlas.
        Bitmap normalBitmap  = BitmapFactory.decodeByteArray(PipelineNormalAtlasTextureImageBinary, 0, PipelineNormalAtlasTextureImageBinary.length);
        if(normalBitmap != null)
        {
            RawBitmap image = new RawBitmap(normalBitmap);
            ByteBuffer Buffer = ByteBuffer.wrap(image.getData());

            PipelineNormalAtlasTexture = Device.CreateTextureByOptions(new TEXTURE.OPTIONS()
                    .SetBuffer(Buffer)
                    .SetWidth(image.getWidth())
                    .SetHeight(image.getHeight())
                    .SetWrapS(GLES31.GL_REPEAT)
                    .SetWrapT(GLES31.GL_REPEAT)
                    .SetMinFilter(GLES31.GL_LINEAR_MIPMAP_LINEAR)
                    .SetGenerateMipmap(true)
                    .SetFormatOfPixel(GLES31.GL_RGB)
                    .SetFormatOfColorComponents(GLES31.GL_RGB)
            );
            PipelineNormalAtlasTexture.EnableAnisotropy(true);
            TerrainEngine.UpdateScreen();

            normalBitmap.recycle();
        }
        else //網址
        {
            String Url = new String(PipelineNormalAtlasTextureImageBinary);

            WebImage webImage = new WebImage(FileLoader);
            webImage.Listen = new WebImage.LoadImageListen(){

                @Override
                public void onLoad(RawBitmap image)
                {
                    if(image!=null)
                    {
                        ByteBuffer Buffer = ByteBuffer.wrap(image.getData());

                        PipelineNormalAtlasTexture = Device.CreateTextureByOptions(new TEXTURE.OPTIONS()
                                .SetBuffer(Buffer)
                                .SetWidth(image.getWidth())
                                .SetHeight(image.getHeight())
                                .SetWrapS(GLES31.GL_REPEAT)
                                .SetWrapT(GLES31.GL_REPEAT)
                                .SetMinFilter(GLES31.GL_LINEAR_MIPMAP_LINEAR)
                                .SetGenerateMipmap(true)
                                .SetFormatOfPixel(GLES31.GL_RGB)
                                .SetFormatOfColorComponents(GLES31.GL_RGB)
                        );
                        PipelineNormalAtlasTexture.EnableAnisotropy(true);
                        TerrainEngine.UpdateScreen();
                    }
                }

                @Override
                public void onError()
                {
                }
            };
            webImage.SetUrl(Url);
        }
    }

    /**
     * Creates the manhole texture for one slot. A slot without bytes gets no texture, decodable
     * bytes give a texture at once, and other bytes are read as a URL and loaded later. It uses
     * the plain CreateTexture call rather than the option builder used for the atlas.
     */
    void InitManholeTexture(final DEVICE Device, final int Index)
    {
        if(ManholeTextureImageBinary[Index] == null)
        {
            ManholeTexture[Index] = null;
            return;
        }

        Bitmap bitmap = BitmapFactory.decodeByteArray(ManholeTextureImageBinary[Index], 0, ManholeTextureImageBinary[Index].length);

        // Captured so the listener writes into this layer's array at the same Index once the
        // download finishes.
        final CPipelineLayer layer = this;
        if(bitmap != null)
        {
            RawBitmap image = new RawBitmap(bitmap);
            ManholeTexture[Index] = Device.CreateTexture(image);

        }
        else //網址
        {
            String Url = new String(ManholeTextureImageBinary[Index]);

            WebImage webImage = new WebImage(FileLoader);
            webImage.Listen = new WebImage.LoadImageListen(){

                @Override
                public void onLoad(RawBitmap image)
                {
                    if(image!=null)
                    {
                        layer.ManholeTexture[Index] = Device.CreateTexture(image);
                    }
                }

                @Override
                public void onError()
                {
                }
            };
            webImage.SetUrl(Url);
        }
    }

    /**
     * Same three cases as InitManholeTexture, applied to the equipment slot at Index.
     */
    void InitEquipmentTexture(final DEVICE Device, final int Index)
    {
        if(EquipmentTextureImageBinary[Index] == null)
        {
            EquipmentTexture[Index] = null;
            return;
        }

        Bitmap bitmap = BitmapFactory.decodeByteArray(EquipmentTextureImageBinary[Index], 0, EquipmentTextureImageBinary[Index].length);

        final CPipelineLayer layer = this;
        if(bitmap != null)
        {
            RawBitmap image = new RawBitmap(bitmap);
            EquipmentTexture[Index] = Device.CreateTexture(image);
        }
        else //網址
        {
            String Url = new String(EquipmentTextureImageBinary[Index]);

            WebImage webImage = new WebImage(FileLoader);
            webImage.Listen = new WebImage.LoadImageListen()
            {
                @Override
                public void onLoad(RawBitmap image)
                {
                    if(image!=null)
                    {
                        layer.EquipmentTexture[Index] = Device.CreateTexture(image);
                    }
                }

                @Override
                public void onError()
                {
                }
            };
            webImage.SetUrl(Url);
        }
    }

    /**
     * Uploads the equipment mesh at Index. Out-of-range indexes are ignored, and nothing happens
     * when both buffers already exist, so repeated calls create no duplicates.
     */
    void InitEquipmentBuffer(DEVICE Device, int Index)
    {
        if(Index < 0 || Index >= Equipment.length)
            return;

        if(Equipment[Index].get("VertexBuffer").GetObject() != null && Equipment[Index].get("IndexBuffer").GetObject() != null)
            return;

        // The vertex bytes are uploaded as a raw buffer with no format flags, so the code that
        // draws the mesh must know the layout.
        Equipment[Index].get("VertexBuffer").Set(Device.CreateVertexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, ENUM_FVF.NONE, (byte[]) Equipment[Index].get("Vertex").GetObject()));
        Equipment[Index].get("IndexBuffer").Set(Device.CreateIndexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, Equipment[Index].get("Index").GetObject()));
    }

    /**
     * Builds two unit meshes: a square box and a 24-sided cylinder, each with its top face at z =
     * 0, its bottom at z = -1, and a half-width or radius of 1. Each mesh gets position, normal,
     * texture-coordinate and per-vertex type buffers plus a 16-bit index buffer. The early return
     * applies only when both meshes already exist.
     */
    void InitManholeBuffer(DEVICE Device)
    {
        if(CircleManhole != null && SquareManhole != null)
            return;

        // RECTANGLE
        {
            // Per-vertex type bytes written to TypeBuffer: 5 on the side walls and 7 on the square
            // top; the circle's top uses 6.
            final byte MANHOLE_BODY = (byte)5;
            final byte SMANHOLE_TOP = (byte)7;

            int VertexOffset;
            int TpOffset;
            int Offset;

            // 20 vertices: 4 sides of 4 vertices plus 4 for the top, at 3 floats of 4 bytes each.
            ByteBuffer RectVertex = ByteBuffer.allocate(4 * 3*4 * 5).order(ByteOrder.nativeOrder());
            FloatBuffer tempRectVertex = RectVertex.asFloatBuffer();

            ByteBuffer RectNormal = ByteBuffer.allocate(4 * 3*4 * 5).order(ByteOrder.nativeOrder());
            FloatBuffer tempRectNormal = RectNormal.asFloatBuffer();

            // Texture coordinates for the same 20 vertices, at 2 floats each.
            ByteBuffer RectTp = ByteBuffer.allocate(4 * 2*4 * 5).order(ByteOrder.nativeOrder());
            FloatBuffer tempRectTp = RectTp.asFloatBuffer();

            // 30 indices: two triangles per side (24) and two for the top (6).
            ShortBuffer RectIndex = ShortBuffer.allocate(2 * 3 * 5);

            // One type byte per vertex.
            ByteBuffer RectIsTop = ByteBuffer.allocate(4 * 5).order(ByteOrder.nativeOrder());

            int VertexNum = 1;

            // Scratch tables: 4 corners, 5 normals (the four sides, then up) and 4 top texture
            // coordinates.
            ByteBuffer Vertex = ByteBuffer.allocate(VertexNum*3*4 * 4).order(ByteOrder.nativeOrder());
            ByteBuffer Normal = ByteBuffer.allocate(VertexNum*3*4 * 5).order(ByteOrder.nativeOrder());
            ByteBuffer Tp = ByteBuffer.allocate(VertexNum*2*4 * 4).order(ByteOrder.nativeOrder());

            FloatBuffer tempVertex = Vertex.asFloatBuffer();
            // The corners in order are (+1,+1), (+1,-1), (-1,-1) and (-1,+1), all at z = 0.
            tempVertex.put(0+3*0,+1); tempVertex.put(1+3*0,+1); tempVertex.put(2+3*0, 0);
            tempVertex.put(0+3*1,+1); tempVertex.put(1+3*1,-1); tempVertex.put(2+3*1, 0);
            tempVertex.put(0+3*2,-1); tempVertex.put(1+3*2,-1); tempVertex.put(2+3*2, 0);
            tempVertex.put(0+3*3,-1); tempVertex.put(1+3*3,+1); tempVertex.put(2+3*3, 0);

            FloatBuffer tempNormal = Normal.asFloatBuffer();
            // Normal i points outward from the side that ends at corner i. Side 0 runs from corner
            // 3 to corner 0 along y = +1, so its normal is +y, and the fifth normal, +z, serves
            // the top.
            tempNormal.put(0+3*0, 0); tempNormal.put(1+3*0,+1); tempNormal.put(2+3*0, 0);
            tempNormal.put(0+3*1,+1); tempNormal.put(1+3*1, 0); tempNormal.put(2+3*1, 0);
            tempNormal.put(0+3*2, 0); tempNormal.put(1+3*2,-1); tempNormal.put(2+3*2, 0);
            tempNormal.put(0+3*3,-1); tempNormal.put(1+3*3, 0); tempNormal.put(2+3*3, 0);
            tempNormal.put(0+3*4, 0); tempNormal.put(1+3*4, 0); tempNormal.put(2+3*4,+1);

            FloatBuffer tempTp = Tp.asFloatBuffer();
            tempTp.put(0+2*0,+1); tempTp.put(1+2*0, 0);
            tempTp.put(0+2*1,+1); tempTp.put(1+2*1,+1);
            tempTp.put(0+2*2, 0); tempTp.put(1+2*2,+1);
            tempTp.put(0+2*3, 0); tempTp.put(1+2*3, 0);

            VertexOffset = TpOffset = Offset = 0;
            // side walls: each side runs from the previous corner to the current one, top and bottom
            for(int i=0; i<4; i++)
            {
                // (i+3)%4 picks the previous corner, so for i = 0 it is corner 3, and each side
                // spans from the previous corner to the current one.
                int V = (i+3)%4*3;

                tempRectVertex.put(VertexOffset,tempVertex.get(V)); tempRectVertex.put(VertexOffset+1,tempVertex.get(V+1)); tempRectVertex.put(VertexOffset+2,tempVertex.get(V+2));
                tempRectNormal.put(VertexOffset,tempNormal.get(i*3)); tempRectNormal.put(VertexOffset+1,tempNormal.get(i*3+1)); tempRectNormal.put(VertexOffset+2,tempNormal.get(i*3+2));
                // Side UVs: the previous corner has u = 0 and the current corner u = 1, with the
                // top edge at v = 0 and the bottom edge at v = 1.
                tempRectTp.put(TpOffset,0); tempRectTp.put(TpOffset+1,0);
                RectIsTop.put(Offset,MANHOLE_BODY);
                VertexOffset+=3; TpOffset+=2; Offset++;

                // The bottom vertex drops the same corner by 1 in z.
                tempRectVertex.put(VertexOffset,tempVertex.get(V)); tempRectVertex.put(VertexOffset+1,tempVertex.get(V+1)); tempRectVertex.put(VertexOffset+2,tempVertex.get(V+2)-1);
                tempRectNormal.put(VertexOffset,tempNormal.get(i*3)); tempRectNormal.put(VertexOffset+1,tempNormal.get(i*3+1)); tempRectNormal.put(VertexOffset+2,tempNormal.get(i*3+2));
                tempRectTp.put(TpOffset,0); tempRectTp.put(TpOffset+1,1);
                RectIsTop.put(Offset,MANHOLE_BODY);
                VertexOffset+=3; TpOffset+=2; Offset++;

                V = i*3;

                tempRectVertex.put(VertexOffset,tempVertex.get(V)); tempRectVertex.put(VertexOffset+1,tempVertex.get(V+1)); tempRectVertex.put(VertexOffset+2,tempVertex.get(V+2));
                tempRectNormal.put(VertexOffset,tempNormal.get(i*3)); tempRectNormal.put(VertexOffset+1,tempNormal.get(i*3+1)); tempRectNormal.put(VertexOffset+2,tempNormal.get(i*3+2));
                tempRectTp.put(TpOffset,1); tempRectTp.put(TpOffset+1,0);
                RectIsTop.put(Offset,MANHOLE_BODY);
                VertexOffset+=3; TpOffset+=2; Offset++;

                tempRectVertex.put(VertexOffset,tempVertex.get(V)); tempRectVertex.put(VertexOffset+1,tempVertex.get(V+1)); tempRectVertex.put(VertexOffset+2,tempVertex.get(V+2)-1);
                tempRectNormal.put(VertexOffset,tempNormal.get(i*3)); tempRectNormal.put(VertexOffset+1,tempNormal.get(i*3+1)); tempRectNormal.put(VertexOffset+2,tempNormal.get(i*3+2));
                tempRectTp.put(TpOffset,1); tempRectTp.put(TpOffset+1,1);
                RectIsTop.put(Offset,MANHOLE_BODY);
                VertexOffset+=3; TpOffset+=2; Offset++;
            }
            // top face
            for(int i=0; i<4; i++)
            {
                int V = i*3;

                // The top face reuses the four corners with the +z normal and the corner texture
                // coordinates.
                tempRectVertex.put(VertexOffset,tempVertex.get(V)); tempRectVertex.put(VertexOffset+1,tempVertex.get(V+1)); tempRectVertex.put(VertexOffset+2,tempVertex.get(V+2));
                tempRectNormal.put(VertexOffset,tempNormal.get(4*3)); tempRectNormal.put(VertexOffset+1,tempNormal.get(4*3+1)); tempRectNormal.put(VertexOffset+2,tempNormal.get(4*3+2));
                tempRectTp.put(TpOffset,tempTp.get(i*2)); tempRectTp.put(TpOffset+1,tempTp.get(i*2+1));
                RectIsTop.put(Offset,SMANHOLE_TOP);
                VertexOffset+=3; TpOffset+=2; Offset++;
            }

            int IndexInt = 0;
            for(int i=0; i<4; i++)
            {
                // Side i owns vertices 4i to 4i+3: previous top, previous bottom, current top,
                // current bottom. Triangles (4i, 4i+1, 4i+2) and (4i+3, 4i+2, 4i+1) cover that
                // quad.
                RectIndex.put(IndexInt++,(short)(i*4));
                RectIndex.put(IndexInt++,(short)(i*4+1));
                RectIndex.put(IndexInt++,(short)(i*4+2));
                RectIndex.put(IndexInt++,(short)(i*4+3));
                RectIndex.put(IndexInt++,(short)(i*4+2));
                RectIndex.put(IndexInt++,(short)(i*4+1));
            }
            // The top vertices follow the 16 side vertices at 16 to 19 (hex 0x10 to 0x13) and
            // split into triangles (16,17,19) and (17,18,19).
            RectIndex.put(IndexInt++,(short)0x10); RectIndex.put(IndexInt++,(short)0x11); RectIndex.put(IndexInt++,(short)0x13);
            RectIndex.put(IndexInt++,(short)0x11); RectIndex.put(IndexInt++,(short)0x12); RectIndex.put(IndexInt++,(short)0x13);

            SquareManhole = new VarStruct();
            SquareManhole.get("VertexBuffer").Set(Device.CreateVertexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, ENUM_FVF.NONE, RectVertex.array()));
            SquareManhole.get("NormalBuffer").Set(Device.CreateVertexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, ENUM_FVF.NONE, RectNormal.array()));
            SquareManhole.get("TpBuffer").Set(Device.CreateVertexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, ENUM_FVF.NONE, RectTp.array()));
            SquareManhole.get("TypeBuffer").Set(Device.CreateVertexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, ENUM_FVF.NONE, RectIsTop.array()));
            SquareManhole.get("IndexBuffer").Set(Device.CreateIndexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, RectIndex.array()));
            // IndexCount is the full capacity, 30, because every slot was written.
            SquareManhole.get("IndexCount").Set(RectIndex.capacity());
        }

        // CIRCLE
        {
            // 24 segments of 15 degrees, starting at 90 degrees, so the first vertex sits at (0,
            // 1).
            final int CircleDetail = 24;
            final double STEP = 360.0 / CircleDetail;
            final double TORAD = Math.PI / 180.0;

            final byte MANHOLE_BODY = (byte)5;
            final byte CMANHOLE_TOP = (byte)6;

            int VertexOffset = 0;
            int TpOffset = 0;
            int topOffset = 0;
            // side ring (top and bottom vertex per step) plus the top face
            int VerNum = (CircleDetail+1)*2 + CircleDetail;

            // Index count: 6 * 24 for the side plus 3 * 22 for the top fan, which is 210.
            ShortBuffer IndexBin = ShortBuffer.allocate(6 * CircleDetail + 3 * (CircleDetail-2));

            ByteBuffer Vertex = ByteBuffer.allocate(VerNum*3*4).order(ByteOrder.nativeOrder());
            ByteBuffer Normal = ByteBuffer.allocate(VerNum*3*4).order(ByteOrder.nativeOrder());
            ByteBuffer Tp = ByteBuffer.allocate(VerNum*2*4).order(ByteOrder.nativeOrder());
            ByteBuffer RectIsTop = ByteBuffer.allocate(VerNum);

            FloatBuffer tempVertex = Vertex.asFloatBuffer();
            FloatBuffer tempNormal = Normal.asFloatBuffer();
            FloatBuffer tempTp = Tp.asFloatBuffer();

            int i;
            float tempHor;
            float tempVer;
            float Radius = 1;
            // The loop runs to i = 24 inclusive, so the last pair sits on the first pair's
            // position with u = 1.
            for(i=0; i<=CircleDetail; i++)
            {
                tempHor = (float)Math.cos((STEP * i + 90) * TORAD);
                tempVer = (float)Math.sin((STEP * i + 90) * TORAD);

                tempVertex.put(VertexOffset,Radius*tempHor); tempVertex.put(VertexOffset+1,Radius*tempVer); tempVertex.put(VertexOffset+2, 0);
                tempNormal.put(VertexOffset,tempHor); tempNormal.put(VertexOffset+1,tempVer); tempNormal.put(VertexOffset+2, 0);
                // u = i/24 around the ring; the top ring has v = 0 and the bottom ring v = 1/π.
                tempTp.put(TpOffset, (float)i / CircleDetail); tempTp.put(TpOffset+1, 0);
                RectIsTop.put(topOffset, MANHOLE_BODY);
                VertexOffset+=3; TpOffset+=2; topOffset++;

                tempVertex.put(VertexOffset,Radius*tempHor); tempVertex.put(VertexOffset+1,Radius*tempVer); tempVertex.put(VertexOffset+2, -1);
                tempNormal.put(VertexOffset,tempHor); tempNormal.put(VertexOffset+1,tempVer); tempNormal.put(VertexOffset+2, 0);
                tempTp.put(TpOffset, (float)i / CircleDetail); tempTp.put(TpOffset+1, (float)(1 / Math.PI));
                RectIsTop.put(topOffset, MANHOLE_BODY);
                VertexOffset+=3; TpOffset+=2; topOffset++;
            }
            // The 24 top-face vertices start at index 50, with the +z normal and type 6.
            for(i=0; i<CircleDetail; i++)
            {
                tempHor = (float)Math.cos((STEP * i + 90) * TORAD);
                tempVer = (float)Math.sin((STEP * i + 90) * TORAD);

                tempVertex.put(VertexOffset,Radius*tempHor); tempVertex.put(VertexOffset+1,Radius*tempVer); tempVertex.put(VertexOffset+2, 0);
                tempNormal.put(VertexOffset,0); tempNormal.put(VertexOffset+1,0); tempNormal.put(VertexOffset+2, 1);
                // Top UVs map x and y from [-1, 1] to [0, 1], with v flipped so +y lands at v = 0.
                tempTp.put(TpOffset, (tempHor + 1) / 2); tempTp.put(TpOffset+1, 1- ((tempVer + 1) / 2));
                RectIsTop.put(topOffset, CMANHOLE_TOP);
                VertexOffset+=3; TpOffset+=2; topOffset++;
            }

            int IndexInt = 0;
            // Segment i joins ring pairs i and i+1: vertices 2i, 2i+1, 2i+2 and 2i+3 form two
            // triangles.
            for(i=0; i<CircleDetail; i++)
            {
                IndexBin.put(IndexInt++, (short)(2 * i + 0));
                IndexBin.put(IndexInt++, (short)(2 * i + 1));
                IndexBin.put(IndexInt++, (short)(2 * i + 2));
                IndexBin.put(IndexInt++, (short)(2 * i + 3));
                IndexBin.put(IndexInt++, (short)(2 * i + 2));
                IndexBin.put(IndexInt++, (short)(2 * i + 1));
            }
            // Fan around the first top vertex, index 50: triangles (50, 51+i, 52+i) for i = 0 to
            // 21. The last one is (50, 72, 73), so all 24 top vertices are covered.
            for(i=0; i<CircleDetail - 2; i++)
            {
                IndexBin.put(IndexInt++, (short)((CircleDetail + 1) * 2));
                IndexBin.put(IndexInt++, (short)((CircleDetail + 1) * 2 + 1 + i));
                IndexBin.put(IndexInt++, (short)((CircleDetail + 1) * 2 + 2 + i));
            }

            CircleManhole = new VarStruct();
            CircleManhole.get("VertexBuffer").Set(Device.CreateVertexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, ENUM_FVF.NONE, Vertex.array()));
            CircleManhole.get("NormalBuffer").Set(Device.CreateVertexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, ENUM_FVF.NONE, Normal.array()));
            CircleManhole.get("TpBuffer").Set(Device.CreateVertexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, ENUM_FVF.NONE, Tp.array()));
            CircleManhole.get("TypeBuffer").Set(Device.CreateVertexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, ENUM_FVF.NONE, RectIsTop.array()));
            CircleManhole.get("IndexBuffer").Set(Device.CreateIndexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, IndexBin.array()));
            // 210 indices, as sized above.
            CircleManhole.get("IndexCount").Set(IndexBin.capacity());
        }
    }

    /**
     * Builds the unit pipe meshes, each only while its field is still null: the rectangular pipe
     * (body and junction), the round pipe (body, spherical junction and cap) and a three-sided
     * low-detail body. Bodies run along x from -0.5 to 0.5 with a radius or half-size of 1, while
     * the rectangular junction is a cylinder along y. Type bytes 11, 12, 14 and 15 tag vertices in
     * TypeBuffer for the shader.
     */
    void InitPipelineBuffer(DEVICE Device)
    {
        final int RECT_HEIGHT = 11;
        final int RECT_WIDTH = 12;
        final int PIESIDE = 15;
        final int PIETOPBOTTOM = 14;

        // Number of ring segments for the round parts: 12, which gives 30-degree steps.
        final int PipelineDetail = 12;

        //RectPipeline
        if(RectPipeline == null)
        {
            RectPipeline = new VarStruct();

            ByteBuffer pipelineVertex;
            ByteBuffer pipelineNormal;
            ByteBuffer pipelineTp;
            ByteBuffer vertexType;
            ShortBuffer pipelineIndex;
            FloatBuffer tempPipelineVertex;
            FloatBuffer tempPipelineNormal;
            FloatBuffer tempPipelineTp;

            float Radius = 1;
            //RectPipeline body
            {
                // 16 vertices: four faces of 4 vertices. Positions and normals take 3 floats and
                // UVs 2, and there are 24 indices, two triangles per face.
                pipelineVertex = ByteBuffer.allocate(4 * 3*4 * 4).order(ByteOrder.nativeOrder());
                pipelineNormal = ByteBuffer.allocate(4 * 3*4 * 4).order(ByteOrder.nativeOrder());
                pipelineTp = ByteBuffer.allocate(4 * 2*4 * 4).order(ByteOrder.nativeOrder());
                pipelineIndex = ShortBuffer.allocate(3 * 2 * 4);
                vertexType = ByteBuffer.allocate(4 * 4);
                tempPipelineVertex = pipelineVertex.asFloatBuffer();
                tempPipelineNormal = pipelineNormal.asFloatBuffer();
                tempPipelineTp = pipelineTp.asFloatBuffer();

                // Face at y = +1 with normal +y, tagged RECT_WIDTH. Its vertices run (-x,+z),
                // (+x,+z), (-x,-z), (+x,-z).
                tempPipelineVertex.put(0,-0.5f); tempPipelineVertex.put(1, Radius ); tempPipelineVertex.put(2, Radius);
                tempPipelineVertex.put(3, 0.5f); tempPipelineVertex.put(4, Radius ); tempPipelineVertex.put(5, Radius);
                tempPipelineVertex.put(6,-0.5f); tempPipelineVertex.put(7, Radius ); tempPipelineVertex.put(8,-Radius);
                tempPipelineVertex.put(9, 0.5f); tempPipelineVertex.put(10, Radius); tempPipelineVertex.put(11,-Radius);

                tempPipelineNormal.put(0, 0); tempPipelineNormal.put(1, 1); tempPipelineNormal.put(2, 0);
                tempPipelineNormal.put(3, 0); tempPipelineNormal.put(4, 1); tempPipelineNormal.put(5, 0);
                tempPipelineNormal.put(6, 0); tempPipelineNormal.put(7, 1); tempPipelineNormal.put(8, 0);
                tempPipelineNormal.put(9, 0); tempPipelineNormal.put(10, 1); tempPipelineNormal.put(11, 0);

                tempPipelineTp.put(0, 0); tempPipelineTp.put(1, 0);
                tempPipelineTp.put(2, 0); tempPipelineTp.put(3, 1);
                tempPipelineTp.put(4, 1); tempPipelineTp.put(5, 0);
                tempPipelineTp.put(6, 1); tempPipelineTp.put(7, 1);

                vertexType.put(0,(byte)RECT_WIDTH);
                vertexType.put(1,(byte)RECT_WIDTH);
                vertexType.put(2,(byte)RECT_WIDTH);
                vertexType.put(3,(byte)RECT_WIDTH);

                // Face at y = -1 with normal -y, also tagged RECT_WIDTH.
                tempPipelineVertex.put(12,-0.5f); tempPipelineVertex.put(13,-Radius); tempPipelineVertex.put(14, Radius);
                tempPipelineVertex.put(15, 0.5f); tempPipelineVertex.put(16,-Radius); tempPipelineVertex.put(17, Radius);
                tempPipelineVertex.put(18,-0.5f); tempPipelineVertex.put(19,-Radius); tempPipelineVertex.put(20,-Radius);
                tempPipelineVertex.put(21, 0.5f); tempPipelineVertex.put(22,-Radius); tempPipelineVertex.put(23,-Radius);

                tempPipelineNormal.put(12, 0); tempPipelineNormal.put(13,-1); tempPipelineNormal.put(14, 0);
                tempPipelineNormal.put(15, 0); tempPipelineNormal.put(16,-1); tempPipelineNormal.put(17, 0);
                tempPipelineNormal.put(18, 0); tempPipelineNormal.put(19,-1); tempPipelineNormal.put(20, 0);
                tempPipelineNormal.put(21, 0); tempPipelineNormal.put(22,-1); tempPipelineNormal.put(23, 0);

                tempPipelineTp.put(8,  0); tempPipelineTp.put(9, 0);
                tempPipelineTp.put(10, 0); tempPipelineTp.put(11, 1);
                tempPipelineTp.put(12, 1); tempPipelineTp.put(13, 0);
                tempPipelineTp.put(14, 1); tempPipelineTp.put(15, 1);

                vertexType.put(4,(byte)RECT_WIDTH);
                vertexType.put(5,(byte)RECT_WIDTH);
                vertexType.put(6,(byte)RECT_WIDTH);
                vertexType.put(7,(byte)RECT_WIDTH);

                // Face at z = -1 with normal -z, tagged RECT_HEIGHT like the z = +1 face that
                // follows.
                tempPipelineVertex.put(24,-0.5f); tempPipelineVertex.put(25, Radius); tempPipelineVertex.put(26,-Radius);
                tempPipelineVertex.put(27, 0.5f); tempPipelineVertex.put(28, Radius); tempPipelineVertex.put(29,-Radius);
                tempPipelineVertex.put(30,-0.5f); tempPipelineVertex.put(31,-Radius); tempPipelineVertex.put(32,-Radius);
                tempPipelineVertex.put(33, 0.5f); tempPipelineVertex.put(34,-Radius); tempPipelineVertex.put(35,-Radius);

                tempPipelineNormal.put(24, 0); tempPipelineNormal.put(25, 0); tempPipelineNormal.put(26,-1);
                tempPipelineNormal.put(27, 0); tempPipelineNormal.put(28, 0); tempPipelineNormal.put(29,-1);
                tempPipelineNormal.put(30, 0); tempPipelineNormal.put(31, 0); tempPipelineNormal.put(32,-1);
                tempPipelineNormal.put(33, 0); tempPipelineNormal.put(34, 0); tempPipelineNormal.put(35,-1);
                tempPipelineTp.put(16,  0); tempPipelineTp.put(17, 0);
                tempPipelineTp.put(18,  0); tempPipelineTp.put(19, 1);
                tempPipelineTp.put(20,  1); tempPipelineTp.put(21, 0);
                tempPipelineTp.put(22,  1); tempPipelineTp.put(23, 1);

                vertexType.put(8,(byte)RECT_HEIGHT);
                vertexType.put(9,(byte)RECT_HEIGHT);
                vertexType.put(10,(byte)RECT_HEIGHT);
                vertexType.put(11,(byte)RECT_HEIGHT);

                tempPipelineVertex.put(36,-0.5f); tempPipelineVertex.put(37, Radius); tempPipelineVertex.put(38, Radius);
                tempPipelineVertex.put(39, 0.5f); tempPipelineVertex.put(40, Radius); tempPipelineVertex.put(41, Radius);
                tempPipelineVertex.put(42,-0.5f); tempPipelineVertex.put(43,-Radius); tempPipelineVertex.put(44, Radius);
                tempPipelineVertex.put(45, 0.5f); tempPipelineVertex.put(46,-Radius); tempPipelineVertex.put(47, Radius);

                tempPipelineNormal.put(36, 0); tempPipelineNormal.put(37, 0); tempPipelineNormal.put(38, 1);
                tempPipelineNormal.put(39, 0); tempPipelineNormal.put(40, 0); tempPipelineNormal.put(41, 1);
                tempPipelineNormal.put(42, 0); tempPipelineNormal.put(43, 0); tempPipelineNormal.put(44, 1);
                tempPipelineNormal.put(45, 0); tempPipelineNormal.put(46, 0); tempPipelineNormal.put(47, 1);

                tempPipelineTp.put(24,  0); tempPipelineTp.put(25, 0);
                tempPipelineTp.put(26,  0); tempPipelineTp.put(27, 1);
                tempPipelineTp.put(28,  1); tempPipelineTp.put(29, 0);
                tempPipelineTp.put(30,  1); tempPipelineTp.put(31, 1);

                vertexType.put(12,(byte)RECT_HEIGHT);
                vertexType.put(13,(byte)RECT_HEIGHT);
                vertexType.put(14,(byte)RECT_HEIGHT);
                vertexType.put(15,(byte)RECT_HEIGHT);

                int Index=0;
                // Each face's 4 vertices form a quad from triangles (0,1,2) and (3,2,1). The y =
                // -1 and z = +1 faces use the reversed order (2,1,0) and (1,2,3), because their
                // vertices are laid out like the opposite face's while their normal points the
                // other way.
                pipelineIndex.put(Index++,(short)0);
                pipelineIndex.put(Index++,(short)1);
                pipelineIndex.put(Index++,(short)2);
                pipelineIndex.put(Index++,(short)3);
                pipelineIndex.put(Index++,(short)2);
                pipelineIndex.put(Index++,(short)1);

                pipelineIndex.put(Index++,(short)((2+4)));
                pipelineIndex.put(Index++,(short)((1+4)));
                pipelineIndex.put(Index++,(short)((0+4)));
                pipelineIndex.put(Index++,(short)((1+4)));
                pipelineIndex.put(Index++,(short)((2+4)));
                pipelineIndex.put(Index++,(short)((3+4)));

                pipelineIndex.put(Index++,(short)((0+8)));
                pipelineIndex.put(Index++,(short)((1+8)));
                pipelineIndex.put(Index++,(short)((2+8)));
                pipelineIndex.put(Index++,(short)((3+8)));
                pipelineIndex.put(Index++,(short)((2+8)));
                pipelineIndex.put(Index++,(short)((1+8)));

                pipelineIndex.put(Index++,(short)((2+12)));
                pipelineIndex.put(Index++,(short)((1+12)));
                pipelineIndex.put(Index++,(short)((0+12)));
                pipelineIndex.put(Index++,(short)((1+12)));
                pipelineIndex.put(Index++,(short)((2+12)));
                pipelineIndex.put(Index++,(short)((3+12)));

                VarStruct body = RectPipeline.get("Body").CreateStruct();
                body.get("VertexBuffer").Set(Device.CreateVertexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, ENUM_FVF.NONE, pipelineVertex.array()));
                body.get("NormalBuffer").Set(Device.CreateVertexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, ENUM_FVF.NONE, pipelineNormal.array()));
                body.get("TpBuffer").Set(Device.CreateVertexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, ENUM_FVF.NONE, pipelineTp.array()));
                body.get("TypeBuffer").Set(Device.CreateVertexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, ENUM_FVF.NONE, vertexType.array()));
                body.get("IndexBuffer").Set(Device.CreateIndexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, pipelineIndex.array()));
                body.get("IndexCount").Set(pipelineIndex.capacity());
            }

            //RectPipeline junction
            {
                // 50 vertices: 12 on the top cap, 12 on the bottom cap, and 13 side pairs (26)
                // whose last pair repeats the first. 132 indices: two fans of 10 triangles (60)
                // plus 12 side quads (72).
                pipelineVertex = ByteBuffer.allocate(((PipelineDetail * 4) + 2) * 3*4).order(ByteOrder.nativeOrder());
                pipelineNormal = ByteBuffer.allocate(((PipelineDetail * 4) + 2) * 3*4).order(ByteOrder.nativeOrder());
                pipelineTp = ByteBuffer.allocate(((PipelineDetail * 4) + 2) * 2*4).order(ByteOrder.nativeOrder());
                vertexType = ByteBuffer.allocate(((PipelineDetail * 4) + 2));
                pipelineIndex = ShortBuffer.allocate(3 * 2 * (PipelineDetail - 2) + 3 * 2 * PipelineDetail);

                tempPipelineVertex = pipelineVertex.asFloatBuffer();
                tempPipelineNormal = pipelineNormal.asFloatBuffer();
                tempPipelineTp = pipelineTp.asFloatBuffer();

                for(int i=0; i<PipelineDetail; i++) {
                    double theta = ((float) i / (float) (PipelineDetail)) * 2 * Math.PI;
                    float VertexHor = (float) Math.sin(((float) i / (float) (PipelineDetail)) * 2 * Math.PI) * Radius;
                    float VertexVer = (float) Math.cos(((float) i / (float) (PipelineDetail)) * 2 * Math.PI) * Radius;

                    // The cap rings sit at y = +1 (indices 0 to 11) and y = -1 (indices 12 to 23)
                    // on the unit circle in x/z, with flat normals of +y and -y.
                    tempPipelineVertex.put(i*3, VertexHor); tempPipelineVertex.put(i*3+1, Radius); tempPipelineVertex.put(i*3+2, VertexVer);
                    tempPipelineNormal.put(i*3, 0); tempPipelineNormal.put(i*3+1, 1); tempPipelineNormal.put(i*3+2, 0);

                    tempPipelineVertex.put(3*(i+(PipelineDetail)), VertexHor); tempPipelineVertex.put(3*(i+(PipelineDetail))+1,-Radius); tempPipelineVertex.put(3*(i+(PipelineDetail))+2, VertexVer);
                    tempPipelineNormal.put(3*(i+(PipelineDetail)), 0); tempPipelineNormal.put(3*(i+(PipelineDetail))+1,-1); tempPipelineNormal.put(3*(i+(PipelineDetail))+2, 0);

                    // Cap UVs are taken from the circle coordinates of each ring point, and both
                    // rings share them.
                    tempPipelineTp.put(2*(i), (VertexVer+1)/2); tempPipelineTp.put(2*(i)+1, (1-((VertexHor+1)))/2);
                    tempPipelineTp.put(2*(i+(PipelineDetail)), (VertexVer+1)/2); tempPipelineTp.put(2*(i+(PipelineDetail))+1, (1-((VertexHor+1)))/2);

                    vertexType.put((i), (byte) PIETOPBOTTOM);
                    vertexType.put((i+(PipelineDetail)), (byte) PIETOPBOTTOM);
                }

                // The side pairs start at index 24: vertex 24 + 2i at y = +1 and 25 + 2i at y =
                // -1, with radial normals and u = i/12.
                for(int i=0; i<=PipelineDetail; i++)
                {
                    float VertexHor = (float)Math.sin(((float)i/(float)PipelineDetail) * 2 * Math.PI)*Radius;
                    float VertexVer = (float)Math.cos(((float)i/(float)PipelineDetail) * 2 * Math.PI)*Radius;

                    tempPipelineVertex.put(3*(i*2+PipelineDetail*2),VertexHor); tempPipelineVertex.put(3*(i*2+PipelineDetail*2)+1, Radius); tempPipelineVertex.put(3*(i*2+PipelineDetail*2)+2, VertexVer);
                    tempPipelineNormal.put(3*(i*2+PipelineDetail*2),VertexHor); tempPipelineNormal.put(3*(i*2+PipelineDetail*2)+1, 0); tempPipelineNormal.put(3*(i*2+PipelineDetail*2)+2, VertexVer);

                    tempPipelineVertex.put(3*(i*2+1+PipelineDetail*2),VertexHor); tempPipelineVertex.put(3*(i*2+1+PipelineDetail*2)+1,-Radius); tempPipelineVertex.put(3*(i*2+1+PipelineDetail*2)+2, VertexVer);
                    tempPipelineNormal.put(3*(i*2+1+PipelineDetail*2),VertexHor); tempPipelineNormal.put(3*(i*2+1+PipelineDetail*2)+1, 0); tempPipelineNormal.put(3*(i*2+1+PipelineDetail*2)+2, VertexVer);

                    tempPipelineTp.put(2*(i*2+PipelineDetail*2),(float)i/(float)PipelineDetail); tempPipelineTp.put(2*(i*2+PipelineDetail*2)+1, 0);
                    tempPipelineTp.put(2*(i*2+1+PipelineDetail*2),(float)i/(float)PipelineDetail); tempPipelineTp.put(2*(i*2+1+PipelineDetail*2)+1, 1);

                    vertexType.put(i*2+PipelineDetail*2, (byte)PIESIDE);
                    vertexType.put(i*2+1+PipelineDetail*2, (byte)PIESIDE);
                }

                int Index = 0;

                // Fans (0, i+1, i+2) over the top ring and (12, 13+i, 14+i) over the bottom ring,
                // for i = 0 to 9, turn each 12-vertex cap into 10 triangles.
                for(int i=0; i<PipelineDetail - 2; i++)
                {
                    pipelineIndex.put(Index++,(short)0);
                    pipelineIndex.put(Index++,(short)(0+i+1));
                    pipelineIndex.put(Index++,(short)(0+i+2));
                    pipelineIndex.put(Index++,(short)(PipelineDetail+0));
                    pipelineIndex.put(Index++,(short)(PipelineDetail+0+i+1));
                    pipelineIndex.put(Index++,(short)(PipelineDetail+0+i+2));
                }

                // Side quad i uses the pairs starting at 24 + 2i and 26 + 2i, with the same
                // two-triangle pattern as the body.
                for(int i=0; i<PipelineDetail; i++)
                {
                    pipelineIndex.put(Index++,(short)(PipelineDetail*2+2*i));
                    pipelineIndex.put(Index++,(short)(PipelineDetail*2+2*i+1));
                    pipelineIndex.put(Index++,(short)(PipelineDetail*2+2*i+2));
                    pipelineIndex.put(Index++,(short)(PipelineDetail*2+2*i+3));
                    pipelineIndex.put(Index++,(short)(PipelineDetail*2+2*i+2));
                    pipelineIndex.put(Index++,(short)(PipelineDetail*2+2*i+1));
                }

                VarStruct connector = RectPipeline.get("Junction").CreateStruct();
                connector.get("VertexBuffer").Set(Device.CreateVertexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, ENUM_FVF.NONE, pipelineVertex.array()));
                connector.get("NormalBuffer").Set(Device.CreateVertexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, ENUM_FVF.NONE, pipelineNormal.array()));
                connector.get("TpBuffer").Set(Device.CreateVertexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, ENUM_FVF.NONE, pipelineTp.array()));
                connector.get("TypeBuffer").Set(Device.CreateVertexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, ENUM_FVF.NONE, vertexType.array()));
                connector.get("IndexBuffer").Set(Device.CreateIndexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, pipelineIndex.array()));
                connector.get("IndexCount").Set(pipelineIndex.capacity());
            }

        }

        //Pipeline
        if(Pipeline == null)
        {
            Pipeline = new VarStruct();

            ByteBuffer pipelineVertex;
            ByteBuffer pipelineNormal;
            ByteBuffer pipelineTp;
            ByteBuffer vertexType;
            ShortBuffer pipelineIndex;
            FloatBuffer tempPipelineVertex;
            FloatBuffer tempPipelineNormal;
            FloatBuffer tempPipelineTp;

            float Radius = 1;

            //Pipeline body
            {
                // Round body: 13 vertex pairs at x = -0.5 and x = +0.5 around the unit circle in
                // y/z, the 13th repeating the first for the u seam, and 72 indices for 12 quads.
                // No TypeBuffer is created for this part.
                pipelineVertex = ByteBuffer.allocate(((PipelineDetail*2)+2) * 3*4).order(ByteOrder.nativeOrder());
                pipelineNormal = ByteBuffer.allocate(((PipelineDetail*2)+2) * 3*4).order(ByteOrder.nativeOrder());
                pipelineTp = ByteBuffer.allocate(((PipelineDetail*2)+2) * 2*4).order(ByteOrder.nativeOrder());
                pipelineIndex = ShortBuffer.allocate(3*2*PipelineDetail);
                tempPipelineVertex = pipelineVertex.asFloatBuffer();
                tempPipelineNormal = pipelineNormal.asFloatBuffer();
                tempPipelineTp = pipelineTp.asFloatBuffer();

                for(int i=0; i<=PipelineDetail; i++)
                {
                    float VertexHor = (float)Math.sin(((float)i/(float)PipelineDetail) * 2 * Math.PI)*Radius;
                    float VertexVer = (float)Math.cos(((float)i/(float)PipelineDetail) * 2 * Math.PI)*Radius;

                    // The ring point is used for both position and normal, so normals point
                    // radially and have no x part.
                    tempPipelineVertex.put((i*2)*3,-0.5f); tempPipelineVertex.put((i*2)*3+1, VertexHor); tempPipelineVertex.put((i*2)*3+2, VertexVer);
                    tempPipelineNormal.put((i*2)*3, 0); tempPipelineNormal.put((i*2)*3+1, VertexHor); tempPipelineNormal.put((i*2)*3+2, VertexVer);

                    tempPipelineVertex.put(((i*2)+1)*3, 0.5f); tempPipelineVertex.put(((i*2)+1)*3+1, VertexHor); tempPipelineVertex.put(((i*2)+1)*3+2, VertexVer);
                    tempPipelineNormal.put(((i*2)+1)*3, 0); tempPipelineNormal.put(((i*2)+1)*3+1, VertexHor); tempPipelineNormal.put(((i*2)+1)*3+2, VertexVer);

                    // u = i/12 around the ring; v is 0 at x = -0.5 and 1 at x = +0.5.
                    tempPipelineTp.put((i*2)*2, (float)i/(float)PipelineDetail); tempPipelineTp.put((i*2)*2+1, 0);
                    tempPipelineTp.put(((i*2)+1)*2, (float)i/(float)PipelineDetail); tempPipelineTp.put(((i*2)+1)*2+1, 1);
                }

                int Index = 0;
                for(int i=0; i<PipelineDetail; i++)
                {
                    // Quad i joins pairs i and i+1 into triangles (2i, 2i+1, 2i+2) and (2i+3,
                    // 2i+2, 2i+1).
                    pipelineIndex.put(Index++,(short)((i*2)+0));
                    pipelineIndex.put(Index++,(short)((i*2)+1));
                    pipelineIndex.put(Index++,(short)((i*2)+2));
                    pipelineIndex.put(Index++,(short)((i*2)+3));
                    pipelineIndex.put(Index++,(short)((i*2)+2));
                    pipelineIndex.put(Index++,(short)((i*2)+1));
                }

                VarStruct body = Pipeline.get("Body").CreateStruct();
                body.get("VertexBuffer").Set(Device.CreateVertexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, ENUM_FVF.NONE, pipelineVertex.array()));
                body.get("NormalBuffer").Set(Device.CreateVertexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, ENUM_FVF.NONE, pipelineNormal.array()));
                body.get("TpBuffer").Set(Device.CreateVertexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, ENUM_FVF.NONE, pipelineTp.array()));
                body.get("IndexBuffer").Set(Device.CreateIndexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, pipelineIndex.array()));
                body.get("IndexCount").Set(pipelineIndex.capacity());
            }

            //Pipeline junction
            {
                // Sphere junction: a 13 by 13 grid of vertices (169), and 6 indices for each of
                // the 12 by 12 cells (864).
                final int ShereDetail = 12;

                pipelineVertex = ByteBuffer.allocate((ShereDetail+1)*(ShereDetail+1) * 3*4).order(ByteOrder.nativeOrder());
                pipelineNormal = ByteBuffer.allocate((ShereDetail+1)*(ShereDetail+1) * 3*4).order(ByteOrder.nativeOrder());
                pipelineTp = ByteBuffer.allocate((ShereDetail+1)*(ShereDetail+1) * 2*4).order(ByteOrder.nativeOrder());
                pipelineIndex = ShortBuffer.allocate(6 * (ShereDetail*ShereDetail));
                tempPipelineVertex = pipelineVertex.asFloatBuffer();

                tempPipelineNormal = pipelineNormal.asFloatBuffer();
                tempPipelineTp = pipelineTp.asFloatBuffer();

                double x, y, z, xy;
                int k1, k2;
                double sectorStep = 2 * Math.PI / ShereDetail;
                double stackStep = Math.PI / ShereDetail;
                double sectorAngle, stackAngle;
                int indexSn = 0, index = 0;


                for(int i = 0; i <= ShereDetail; ++i)
                {
                    // stackAngle takes steps of sectorStep (2π/12, a full turn over 13 rows), and
                    // sectorAngle takes steps of stackStep (π/12, half a turn over 13 columns).
                    // Each point (x, y, z) on the unit sphere is stored as (x, z, y).
                    stackAngle = i * sectorStep;

                    xy = Radius * (float)Math.cos(stackAngle);
                    z = Radius * (float)Math.sin(stackAngle);

                    for(int j = 0; j <= ShereDetail; ++j)
                    {
                        sectorAngle = j * stackStep;

                        x = xy * (float)Math.cos(sectorAngle);
                        y = xy * (float)Math.sin(sectorAngle);

                        // The radius is 1, so the normal equals the position.
                        tempPipelineVertex.put(index, (float) x); tempPipelineVertex.put(index + 1, (float) z); tempPipelineVertex.put(index + 2, (float) y);

                        tempPipelineNormal.put(index, (float) x); tempPipelineNormal.put(index + 1, (float) z); tempPipelineNormal.put(index + 2, (float) y);
                        index += 3;

                        // u = sectorAngle / 2π, spanning 0 to 0.5; v = (stackAngle + π) / 2π,
                        // spanning 0.5 to 1.5.
                        tempPipelineTp.put(indexSn,(float)(sectorAngle/ (2 * Math.PI )));
                        tempPipelineTp.put(indexSn+1,(float)((stackAngle + Math.PI)/ ( 2 * Math.PI )));
                        indexSn+=2;
                    }
                }

                index=0;
                for(int i = 0; i < ShereDetail; ++i)
                {
                    k1 = i * (ShereDetail + 1);     //* beginning of current stack *//
                    k2 = k1 + ShereDetail + 1;      //* beginning of next stack *//

                    for(int j = 0; j < ShereDetail; ++j)
                    {
                        // 2 triangles per sector
                        // k1 => k2 => k1+1
                        pipelineIndex.put(index++,(short) (k1 + j));
                        pipelineIndex.put(index++,(short) (k2 + j));
                        pipelineIndex.put(index++,(short) (k1 + 1 + j));
                        pipelineIndex.put(index++,(short) (k1 + 1 + j));
                        pipelineIndex.put(index++,(short) (k2 + j));
                        pipelineIndex.put(index++,(short) (k2 + 1 + j));
                    }
                }
                VarStruct connector = Pipeline.get("Junction").CreateStruct();
                connector.get("VertexBuffer").Set(Device.CreateVertexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, ENUM_FVF.NONE, pipelineVertex.array()));
                connector.get("NormalBuffer").Set(Device.CreateVertexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, ENUM_FVF.NONE, pipelineNormal.array()));
                connector.get("TpBuffer").Set(Device.CreateVertexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, ENUM_FVF.NONE, pipelineTp.array()));
                connector.get("IndexBuffer").Set(Device.CreateIndexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, pipelineIndex.array()));
                connector.get("IndexCount").Set(pipelineIndex.capacity());
            }

            //Pipeline cap
            {
                // Cap: the same 50-vertex, 132-index layout as the rectangular junction, but on a
                // ring of radius 1.2 spanning x = 0.6 to 1.2 along the pipe axis. It therefore
                // sits beyond the body's end at 0.5 and is wider than the body.
                pipelineVertex = ByteBuffer.allocate(((PipelineDetail*4)+2) * 3*4).order(ByteOrder.nativeOrder());
                pipelineNormal = ByteBuffer.allocate(((PipelineDetail*4)+2) * 3*4).order(ByteOrder.nativeOrder());
                pipelineTp = ByteBuffer.allocate(((PipelineDetail*4)+2) * 2*4).order(ByteOrder.nativeOrder());
                vertexType = ByteBuffer.allocate(((PipelineDetail*4)+2));
                pipelineIndex = ShortBuffer.allocate(3*2*(PipelineDetail-2) + 3*2*PipelineDetail);

                tempPipelineVertex = pipelineVertex.asFloatBuffer();
                tempPipelineNormal = pipelineNormal.asFloatBuffer();
                tempPipelineTp = pipelineTp.asFloatBuffer();

                for(int i=0; i<PipelineDetail; i++)
                {
                    float VertexHor = (float)Math.sin(((float)i/(float)PipelineDetail) * 2 * Math.PI)*Radius;
                    float VertexVer = (float)Math.cos(((float)i/(float)PipelineDetail) * 2 * Math.PI)*Radius;

                    // End discs: the ring at x = 0.6 faces -x and the ring at x = 1.2 faces +x.
                    tempPipelineVertex.put(3*i, 0.6f); tempPipelineVertex.put(3*i+1, VertexHor*1.2f); tempPipelineVertex.put(3*i+2, VertexVer*1.2f);
                    tempPipelineNormal.put(3*i,-1); tempPipelineNormal.put(3*i+1, 0); tempPipelineNormal.put(3*i+2, 0);

                    tempPipelineVertex.put(3*(i+PipelineDetail), 1.2f); tempPipelineVertex.put(3*(i+PipelineDetail)+1, VertexHor*1.2f); tempPipelineVertex.put(3*(i+PipelineDetail)+2, VertexVer*1.2f);
                    tempPipelineNormal.put(3*(i+PipelineDetail), 1); tempPipelineNormal.put(3*(i+PipelineDetail)+1, 0); tempPipelineNormal.put(3*(i+PipelineDetail)+2, 0);

                    tempPipelineTp.put(2*i, (VertexVer+1)/2); tempPipelineTp.put(2*(i)+1, (1-((VertexHor+1)))/2);
                    tempPipelineTp.put(2*(i+PipelineDetail), (VertexVer+1)/2); tempPipelineTp.put(2*(i+PipelineDetail)+1, (1-((VertexHor+1)))/2);

                    vertexType.put(i, (byte) PIETOPBOTTOM);
                    vertexType.put(i+PipelineDetail, (byte) PIETOPBOTTOM);
                }

                for(int i=0; i<=PipelineDetail; i++)
                {
                    float VertexHor = (float)Math.sin(((float)i/(float)PipelineDetail) * 2 * Math.PI)*Radius;
                    float VertexVer = (float)Math.cos(((float)i/(float)PipelineDetail) * 2 * Math.PI)*Radius;

                    tempPipelineVertex.put(3*(i*2+PipelineDetail*2),0.6f); tempPipelineVertex.put(3*(i*2+PipelineDetail*2)+1, VertexHor*1.2f); tempPipelineVertex.put(3*(i*2+PipelineDetail*2)+2, VertexVer*1.2f);
                    // Side normals come from the unscaled circle, so they stay unit length even
                    // though the positions are scaled by 1.2.
                    tempPipelineNormal.put(3*(i*2+PipelineDetail*2),0); tempPipelineNormal.put(3*(i*2+PipelineDetail*2)+1, VertexHor); tempPipelineNormal.put(3*(i*2+PipelineDetail*2)+2, VertexVer);

                    tempPipelineVertex.put(3*((i*2+1)+PipelineDetail*2),1.2f); tempPipelineVertex.put(3*((i*2+1)+PipelineDetail*2)+1, VertexHor*1.2f); tempPipelineVertex.put(3*((i*2+1)+PipelineDetail*2)+2, VertexVer*1.2f);
                    tempPipelineNormal.put(3*((i*2+1)+PipelineDetail*2),0); tempPipelineNormal.put(3*((i*2+1)+PipelineDetail*2)+1, VertexHor); tempPipelineNormal.put(3*((i*2+1)+PipelineDetail*2)+2, VertexVer);

                    // Side u is 2i/12, running from 0 to 2 around the ring.
                    tempPipelineTp.put(2*((i*2)+PipelineDetail*2),(float)(i*2)/(float)PipelineDetail); tempPipelineTp.put(2*((i*2)+PipelineDetail*2)+1, 0);
                    tempPipelineTp.put(2*(((i*2)+1)+PipelineDetail*2),(float)(i*2)/(float)PipelineDetail); tempPipelineTp.put(2*(((i*2)+1)+PipelineDetail*2)+1, 1);

                    vertexType.put(i*2+PipelineDetail*2, (byte) PIESIDE);
                    vertexType.put((i*2)+1+PipelineDetail*2, (byte) PIESIDE);
                }

                int Index = 0;
                // The fans over the two end rings follow the same pattern as the rectangular
                // junction, 10 triangles each.
                for(int i=0; i<PipelineDetail-2; i++)
                {
                    pipelineIndex.put(Index++,(short)0);
                    pipelineIndex.put(Index++,(short)(0+i+1));
                    pipelineIndex.put(Index++,(short)(0+i+2));
                    pipelineIndex.put(Index++,(short)(PipelineDetail+0));
                    pipelineIndex.put(Index++,(short)(PipelineDetail+0+i+1));
                    pipelineIndex.put(Index++,(short)(PipelineDetail+0+i+2));
                }

                for(int i=0; i<PipelineDetail; i++)
                {
                    pipelineIndex.put(Index++,(short)(PipelineDetail*2+2*i));
                    pipelineIndex.put(Index++,(short)(PipelineDetail*2+2*i+1));
                    pipelineIndex.put(Index++,(short)(PipelineDetail*2+2*i+2));
                    pipelineIndex.put(Index++,(short)(PipelineDetail*2+2*i+3));
                    pipelineIndex.put(Index++,(short)(PipelineDetail*2+2*i+2));
                    pipelineIndex.put(Index++,(short)(PipelineDetail*2+2*i+1));
                }

                VarStruct cap = Pipeline.get("Cap").CreateStruct();
                cap.get("VertexBuffer").Set(Device.CreateVertexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, ENUM_FVF.NONE, pipelineVertex.array()));
                cap.get("NormalBuffer").Set(Device.CreateVertexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, ENUM_FVF.NONE, pipelineNormal.array()));
                cap.get("TpBuffer").Set(Device.CreateVertexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, ENUM_FVF.NONE, pipelineTp.array()));
                cap.get("TypeBuffer").Set(Device.CreateVertexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, ENUM_FVF.NONE, vertexType.array()));
                cap.get("IndexBuffer").Set(Device.CreateIndexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, pipelineIndex.array()));
                cap.get("IndexCount").Set(pipelineIndex.capacity());
            }
        }

        //DegradePipeline
        if(DegradePipeline == null)
        {
            ByteBuffer pipelineVertex;
            ByteBuffer pipelineNormal;
            ByteBuffer pipelineTp;
            ShortBuffer pipelineIndex;
            FloatBuffer tempPipelineVertex;
            FloatBuffer tempPipelineNormal;
            FloatBuffer tempPipelineTp;

            float Radius = 1;

            // Three segments make a triangular prism: 4 vertex pairs (the last repeating the
            // first) and 18 indices.
            int DegradeDetail = 3;

            pipelineVertex = ByteBuffer.allocate(((DegradeDetail*2)+2) * 3*4).order(ByteOrder.nativeOrder());
            pipelineNormal = ByteBuffer.allocate(((DegradeDetail*2)+2) * 3*4).order(ByteOrder.nativeOrder());
            pipelineTp = ByteBuffer.allocate(((DegradeDetail*2)+2) * 2*4).order(ByteOrder.nativeOrder());
            pipelineIndex = ShortBuffer.allocate(3*2*DegradeDetail);
            tempPipelineVertex = pipelineVertex.asFloatBuffer();
            tempPipelineNormal = pipelineNormal.asFloatBuffer();
            tempPipelineTp = pipelineTp.asFloatBuffer();

            for(int i=0; i<=DegradeDetail; i++)
            {
                float VertexHor = (float)Math.sin(((float)i/(float)DegradeDetail) * 2 * Math.PI)*Radius;
                float VertexVer = (float)Math.cos(((float)i/(float)DegradeDetail) * 2 * Math.PI)*Radius;

                tempPipelineVertex.put((i*2)*3,-0.5f); tempPipelineVertex.put((i*2)*3+1, VertexHor); tempPipelineVertex.put((i*2)*3+2, VertexVer);
                tempPipelineNormal.put((i*2)*3, 0); tempPipelineNormal.put((i*2)*3+1, VertexHor); tempPipelineNormal.put((i*2)*3+2, VertexVer);

                tempPipelineVertex.put(((i*2)+1)*3, 0.5f); tempPipelineVertex.put(((i*2)+1)*3+1, VertexHor); tempPipelineVertex.put(((i*2)+1)*3+2, VertexVer);
                tempPipelineNormal.put(((i*2)+1)*3, 0); tempPipelineNormal.put(((i*2)+1)*3+1, VertexHor); tempPipelineNormal.put(((i*2)+1)*3+2, VertexVer);

                tempPipelineTp.put((i*2)*2, (float)i/(float)DegradeDetail); tempPipelineTp.put((i*2)*2+1, 0);
                tempPipelineTp.put(((i*2)+1)*2, (float)i/(float)DegradeDetail); tempPipelineTp.put(((i*2)+1)*2+1, 1);
            }

            int Index = 0;
            for(int i=0; i<DegradeDetail; i++)
            {
                pipelineIndex.put(Index++,(short)((i*2)+0));
                pipelineIndex.put(Index++,(short)((i*2)+1));
                pipelineIndex.put(Index++,(short)((i*2)+2));
                pipelineIndex.put(Index++,(short)((i*2)+3));
                pipelineIndex.put(Index++,(short)((i*2)+2));
                pipelineIndex.put(Index++,(short)((i*2)+1));
            }

            DegradePipeline = new VarStruct();
            VarStruct body = DegradePipeline.get("Body").CreateStruct();
            body.get("VertexBuffer").Set(Device.CreateVertexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, ENUM_FVF.NONE, pipelineVertex.array()));
            body.get("NormalBuffer").Set(Device.CreateVertexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, ENUM_FVF.NONE, pipelineNormal.array()));
            body.get("TpBuffer").Set(Device.CreateVertexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, ENUM_FVF.NONE, pipelineTp.array()));
            body.get("IndexBuffer").Set(Device.CreateIndexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, pipelineIndex.array()));
            body.get("IndexCount").Set(pipelineIndex.capacity());
        }
    }

    /**
     * Rebuilds the status texture whenever it is null, which happens on the first call and after
     * each UpdatePipelineStatus. This check sits before the DrawInited guard, so filter changes
     * still reach the GPU after the one-time setup. The rest runs once: atlas textures, pipe
     * meshes, manhole textures and meshes, then equipment textures and meshes.
     */
    @Override
    protected void InitDraw(DEVICE Device)
    {
        if(PipelineStatusTextureTable == null && PipelineStatus != null)
        {
            {
                PipelineStatusTextureTable = new CTextureTable(PipelineStatus);
                PipelineStatusTextureTable.Init(Device, false);
            }
        }

        if(DrawInited)
            return;

        // The flag is set before the work starts, so the one-time setup is not entered again even
        // by later calls.
        DrawInited = true;

        InitPipelineTexture(Device);

        InitPipelineBuffer(Device);

        for(int i=0; i<ManholeTextureImageBinary.length; i++)
        {
            // Each slot is cleared before its load, so a URL slot reads null until its download
            // finishes.
            ManholeTexture[i] = null;
            InitManholeTexture(Device, i);
        }
        InitManholeBuffer(Device); //RectangularCylinder & Cylinder

        for(int i=0; i<EquipmentTextureImageBinary.length; i++)
        {
            EquipmentTexture[i] = null;
            InitEquipmentTexture(Device, i);
            // The equipment texture and mesh share index i; both arrays have the same length from
            // Import.
            InitEquipmentBuffer(Device, i);
        }
    }

    /**
     * Makes sure the resources exist, then draws only when there are current nodes. The pipeline
     * shader is compiled on first use; if that fails, nothing is drawn and the next call tries
     * again. Shared uniforms are set once here and each node draws itself. Afterwards the instance
     * matrix and all other vertex attributes are disabled and the texture bindings are cleared.
     */
    @Override
    protected void Draw(DEVICE Device, Matrix4 WorldMatrix, Geo3DFrustum Frustum, float Alpha, Object Obj)
    {
        InitDraw(Device);

        //DrawNodes
        if(CurrentDrawNodes.size() > 0)
        {
            if(!PipelineShader.IsInit())
            {
                boolean initShaderSuccess = PipelineShader.Init(TerrainEngine.TerrainView.getContext());
                if (!initShaderSuccess) {
                    // shader init 失敗就不要畫了
                    return;
                }
            }

            // UseProgram comes first because the uniform values set below apply to the program in
            // use.
            PipelineShader.UseProgram();
            PipelineShader.SetPipelineVisibleDistance(VisibleDistance);

            // A local copy of the field; InitDraw has just rebuilt it if it was null, provided
            // Import filled PipelineStatus.
            CTextureTable PipelineStatusTextureTable = this.PipelineStatusTextureTable;

            // The status table lives on texture unit 7, and the sampler uniform is set to that
            // same unit, so the two numbers must change together.
            Device.BindTexture(7, PipelineStatusTextureTable.Texture);

            int[] PipelineStatusTextureTableSampler = new int[1];
            PipelineStatusTextureTableSampler[0] = 7;
            PipelineShader.Uniforms.SetUniform("PipelineStatusTextureTable", PipelineStatusTextureTableSampler);
            // The table's step sizes and dimensions let the shader turn an entry index into a
            // texel position.
            PipelineShader.Uniforms.SetUniform("PipelineStatusTextureTableInfo",
                    PipelineStatusTextureTable.StepColumn,
                    PipelineStatusTextureTable.StepRow,
                    PipelineStatusTextureTable.Width,
                    PipelineStatusTextureTable.Height);

            // Entry offsets in the order flow, org, material let the shader find each block inside
            // the table.
            PipelineShader.Uniforms.SetUniform("PipelineStatusTextureTableOffset", new int[]{PipelineStatusFlowOffset, PipelineStatusOrgOffset, PipelineStatusMaterialOffset});

            // Columns first, then rows; for example (8, 2) for ten materials.
            PipelineShader.Uniforms.SetUniform("PipelineAtlasSamplerSize", new float[]{PipelineAtlasCol, PipelineAtlasRow});


            SetFeatureUniforms(PipelineShader, Frustum, null);

            for(int i=0; i<CurrentDrawNodes.size(); i++)
            {
                CurrentDrawNodes.get(i).Draw(Device, WorldMatrix, Frustum, this.Alpha, Obj);
            }

            // The instance matrix is a mat4 attribute that spans four consecutive locations, so
            // each location is disabled separately.
            PipelineShader.DisableVertexAttrib(PipelineShader.AttribLocations.get("Input_ins_mat"));
            PipelineShader.DisableVertexAttrib(PipelineShader.AttribLocations.get("Input_ins_mat") + 1);
            PipelineShader.DisableVertexAttrib(PipelineShader.AttribLocations.get("Input_ins_mat") + 2);
            PipelineShader.DisableVertexAttrib(PipelineShader.AttribLocations.get("Input_ins_mat") + 3);

            PipelineShader.DisableAllVertexAttrib();

            Device.ClearBindTexture();
        }

    }

    /**
     * Draws the bounding volumes of the current nodes in two translucent passes. The first pass
     * uses depth test LESS and a yellow constant at 0.1 alpha, for the parts in front of the
     * existing depth. The second uses GREATER and a magenta constant, for the hidden parts. Only
     * the first pass may print ids, and the depth function is left at LESSEQUAL afterwards.
     */
    @Override
    protected void DrawBoundingVolume(DEVICE Device, Matrix4 WorldMatrix, Geo3DFrustum Frustum, boolean ShowID)
    {
        //DrawNodes

        if(CurrentDrawNodes.size() > 0)
        {
            Device.EnableAlphaBlend(true);
            Device.SetAlphaBlend(ENUM_BLEND.SRCALPHA, ENUM_BLEND.INVSRCALPHA);

            // Stage 0 takes both color and alpha from the constant factor, and stages 1 to 3 are
            // turned off.
            Device.SetAlphaOp(0, ENUM_TSS_OP.SELECTARG1);
            Device.SetAlphaArg1(0, ENUM_TSS_ARG.TFACTOR);

            Device.SetColorOp(1, ENUM_TSS_OP.DISABLE);
            Device.SetColorOp(2, ENUM_TSS_OP.DISABLE);
            Device.SetColorOp(3, ENUM_TSS_OP.DISABLE);

            Device.SetColorArg1(0, ENUM_TSS_ARG.TFACTOR);
            Device.SetColorOp(0, ENUM_TSS_OP.SELECTARG1);

            Device.SetDepthFunc(ENUM_COMPARE_FUN.LESS);
            Device.SetConstColor(0, new GLCOLOR(1, 1, 0, 0.1f));

            for(int i=0; i<CurrentDrawNodes.size(); i++)
            {
                CPipelineNode Node = (CPipelineNode) CurrentDrawNodes.get(i);
                Node.DrawBoundingVolume(Device, WorldMatrix, Frustum, ShowID);
            }

            // GREATER passes only fragments behind what is already in the depth buffer, so this
            // pass shows the occluded parts in the second color.
            Device.SetDepthFunc(ENUM_COMPARE_FUN.GREATER);
            Device.SetConstColor(0, new GLCOLOR(1, 0 ,1, 0.1f));

            for(int i=0; i<CurrentDrawNodes.size(); i++)
            {
                CPipelineNode Node = (CPipelineNode) CurrentDrawNodes.get(i);
                Node.DrawBoundingVolume(Device, WorldMatrix, Frustum, false);
            }

            Device.SetDepthFunc(ENUM_COMPARE_FUN.LESSEQUAL);
        }
    }

    /**
     * Renders the current nodes into the selection buffer with the select shader. It sets the same
     * status-table uniforms as Draw plus the layer's SwiftNumber as LayerSN. Node drawing is
     * bracketed by BeginDrawSelectIndex and EndDrawSelectIndex.
     */
    @Override
    public void DrawSelectFrame(DEVICE Device, Matrix4 WorldMatrix, Geo3DFrustum Frustum)
    {
        InitDraw(Device);

        //DrawNodes

        if(CurrentDrawNodes.size() > 0)
        {
            if(!PipelineSelectShader.IsInit())
            {
                boolean initShaderSuccess = PipelineSelectShader.Init(TerrainEngine.TerrainView.getContext());
                if (!initShaderSuccess) {
                    // shader init 失敗就不要畫了
                    return;
                }
            }
            CPipelineSelectShader SelectShader = PipelineSelectShader;

            SelectShader.UseProgram();
            SelectShader.SetPipelineVisibleDistance(VisibleDistance);
            // The select shader sends LayerSN along with its other uniforms, so the value must be
            // set before the nodes draw.
            SelectShader.SetLayerSN(SwiftNumber);

            CTextureTable PipelineStatusTextureTable = this.PipelineStatusTextureTable;

            Device.BindTexture(7, PipelineStatusTextureTable.Texture);

            int[] PipelineStatusTextureTableSampler = new int[1];
            PipelineStatusTextureTableSampler[0] = 7;
            SelectShader.Uniforms.SetUniform("PipelineStatusTextureTable", PipelineStatusTextureTableSampler);
            SelectShader.Uniforms.SetUniform("PipelineStatusTextureTableInfo",
                    PipelineStatusTextureTable.StepColumn,
                    PipelineStatusTextureTable.StepRow,
                    PipelineStatusTextureTable.Width,
                    PipelineStatusTextureTable.Height);

            SelectShader.Uniforms.SetUniform("PipelineStatusTextureTableOffset", new int[]{PipelineStatusFlowOffset, PipelineStatusOrgOffset, PipelineStatusMaterialOffset});

            // Blending is turned off so the encoded values reach the selection buffer unmixed.
            Device.EnableAlphaBlend(false);

            Device.BeginDrawSelectIndex();

            for(int i=0; i<CurrentDrawNodes.size(); i++)
            {
                CurrentDrawNodes.get(i).DrawSelectFrame(Device, WorldMatrix, Frustum);
            }

            Device.EndDrawSelectIndex();

            SelectShader.DisableVertexAttrib(SelectShader.AttribLocations.get("Input_ins_mat"));
            SelectShader.DisableVertexAttrib(SelectShader.AttribLocations.get("Input_ins_mat") + 1);
            SelectShader.DisableVertexAttrib(SelectShader.AttribLocations.get("Input_ins_mat") + 2);
            SelectShader.DisableVertexAttrib(SelectShader.AttribLocations.get("Input_ins_mat") + 3);

            SelectShader.DisableAllVertexAttrib();
        }
    }

    /**
     * Posts the layer name and the SQL text to OV_SEARCHBYSQL. Callback receives the response as
     * text; nothing is parsed here.
     */
    void SearchBySQL(String Sql, CFileLoader.CFileLoaderCallback Callback)
    {
        String strUrl = GetDocmdUrl("OV_SEARCHBYSQL");

        VarStruct postdata = new VarStruct();
        postdata.get("LAYERNAME").Set(LayerName);
        postdata.get("SQL").Set(Sql);
        FileLoader.GetData(true, strUrl, CFileLoader.FILELOADER_DATA.TEXT, Callback, null, false, postdata);
    }

    /**
     * Uses the same server command as SearchBySQL but also sends EPSG and a geometry. A single
     * polygon is wrapped in a GeoPolygonSet first, and any other geometry type leaves GEO unset.
     */
    void SearchByInclude(int EPSG, Object Geo, String Sql, CFileLoader.CFileLoaderCallback Callback)
    {
        String strUrl = GetDocmdUrl("OV_SEARCHBYSQL");

        VarStruct postdata = new VarStruct();

        postdata.get("LAYERNAME").Set(LayerName);
        postdata.get("EPSG").Set(EPSG);
        if (Geo instanceof GeoPoint) {
            postdata.get("GEO").Set((GeoPoint) Geo);
        } else if (Geo instanceof GeoPolyline) {
            postdata.get("GEO").Set((GeoPolyline) Geo);
        } else if (Geo instanceof GeoPolygon) {
            GeoPolygonSet pgs = new GeoPolygonSet((GeoPolygon) Geo);
            postdata.get("GEO").Set(pgs);
        } else if (Geo instanceof GeoPolygonSet) {
            postdata.get("GEO").Set((GeoPolygonSet) Geo);
        }
        postdata.get("SQL").Set(Sql);

        FileLoader.GetData(true, strUrl, CFileLoader.FILELOADER_DATA.TEXT, Callback, null, false, postdata);
    }

    /**
     * Posts to OV_SEARCHBYDISTANCE with the same geometry handling as SearchByInclude, plus
     * DISTANCE.
     */
    void SearchByDistance(int EPSG, Object Geo, double Distance, String Sql, CFileLoader.CFileLoaderCallback Callback)
    {
        String strUrl = GetDocmdUrl("OV_SEARCHBYDISTANCE");

        VarStruct postdata = new VarStruct();

        postdata.get("LAYERNAME").Set(LayerName);
        postdata.get("EPSG").Set(EPSG);
        if (Geo instanceof GeoPoint) {
            postdata.get("GEO").Set((GeoPoint) Geo);
        } else if (Geo instanceof GeoPolyline) {
            postdata.get("GEO").Set((GeoPolyline) Geo);
        } else if (Geo instanceof GeoPolygon) {
            GeoPolygonSet pgs = new GeoPolygonSet((GeoPolygon) Geo);
            postdata.get("GEO").Set(pgs);
        } else if (Geo instanceof GeoPolygonSet) {
            postdata.get("GEO").Set((GeoPolygonSet) Geo);
        }
        postdata.get("DISTANCE").Set(Distance);
        postdata.get("SQL").Set(Sql);


        FileLoader.GetData(true, strUrl, CFileLoader.FILELOADER_DATA.TEXT, Callback, null, false, postdata);
    }

    void MakeProfile(GeoPolyline Polyline, CFileLoader.CFileLoaderCallback Callback)
    {
        // Cloned so that the conversion below leaves the caller's polyline unchanged.
        GeoPolyline PolylineWorldMap = Polyline.Clone();

        String strUrl = GetDocmdUrl("OV_MAKEPROFILE");

        VarStruct postdata = new VarStruct();

        // Converts the clone in place; the request then carries both the original line and the
        // converted one.
        TerrainEngine.MapToWorldMap(PolylineWorldMap);

        postdata.get("LAYERNAME").Set(LayerName);
        postdata.get("GEO").Set(Polyline);
        postdata.get("GEO_WORLDMAP").Set(PolylineWorldMap);

        FileLoader.GetData(true, strUrl, CFileLoader.FILELOADER_DATA.TEXT, Callback, null, false, postdata);
    }

    /**
     * Single-field wrapper over GetAttrs: it picks FieldName from the returned map, or passes null
     * when the request failed. A name absent from the map also gives null, because Map.get returns
     * null for missing keys.
     */
    public void GetAttr(final int ID, final String FieldName, final CPipelineLayer_GetAttrListen Callback)
    {
        GetAttrs(ID, new CPipilineLayer_GetAttrSetListen() {
            @Override
            public void DealWithAttrs(Map<String, String> Attrs, String ErrorMsg)
            {
                if(Attrs != null)
                    Callback.DealWithAttr(Attrs.get(FieldName), ErrorMsg);
                else
                    Callback.DealWithAttr(null, ErrorMsg);
            }
        });
    }

    /**
     * Fetches all attributes of one entity via OV_GET_ENT_ATTRS, sending the request through the
     * terrain view's loader with the URL passed through UrlProvider. The SUCCESS flag of the JSON
     * reply picks the branch. On success, the RET values become a name-to-value map that a
     * LinkedHashMap keeps in PipelineAttrName order. On failure ERRMSG is passed with a null map,
     * and a null reply passes a fixed message.
     */
    public void GetAttrs(int ID, final CPipilineLayer_GetAttrSetListen Callback)
    {
        String strUrl = GetDocmdUrl("OV_GET_ENT_ATTRS");

        VarStruct postdata = new VarStruct();

        postdata.get("LAYERNAME").Set(LayerName);
        postdata.get("ENTID").Set(ID);

        final CPipelineLayer layer = this;

        TerrainEngine.GetTerrainView().FileLoader_GetData(UrlProvider.ProvideUrl(strUrl), CFileLoader.FILELOADER_DATA.TEXT, new CFileLoader.CFileLoaderCallback() {
            @Override
            public void FileLoader_Callback(Object Data, Object Obj)
            {
                if(Data != null)
                {
                    String json = (String) Data;
                    VarStruct Rtn =new VarStruct();

                    Rtn.FromJson(json);


                    if(Rtn.get("SUCCESS").GetBool())
                    {
                        Map<String, String> Attrs = new LinkedHashMap<>();
                        VarArray varAttr = Rtn.get("RET").GetArray();
                        // the first returned value is skipped; the rest map to PipelineAttrName in order
                        for(int i=1; i<varAttr.GetSize(); i++)
                        {
                            // RET element i pairs with PipelineAttrName[i-1], so RET may hold at
                            // most one more element than there are attribute names.
                            Attrs.put(layer.PipelineAttrName[i-1], varAttr.get(i).GetString());
                        }

                        // An empty string, not null, signals success in the error argument.
                        Callback.DealWithAttrs(Attrs,"");
                    }
                    else
                    Callback.DealWithAttrs(null,Rtn.get("ERRMSG").GetString());
                }
                else
                Callback.DealWithAttrs(null,"沒資料");
            }
        }, null, false,postdata);
    }

    /**
     * Toggles the selection of one entity id. An unselected id is added and marked on every node
     * that holds it; a selected id is removed and unmarked. Id -1 clears the whole selection,
     * doing nothing if it is already empty, and 0 is ignored. For example, calling with 42 twice
     * selects and then deselects entity 42, and each change is followed by a redraw.
     */
    @Override
    @Nullable
    public void OnEntitySelected(int SelectId)
    {
        if(SelectId==0) return;

        final int Id = SelectId;
        // A snapshot of the nodes. The loops below check every node rather than stopping at the
        // first match, so an id held by several nodes is updated in all of them.
        CPipelineNode[] nodes =  DrawNodes.values().toArray(new CPipelineNode[0]);
        if(Id != -1)
        {
            int FindId = EntitySelectedIds.indexOf(Id);
            if(FindId < 0)
            {
                EntitySelectedIds.add(Id);

                for(int i=0; i<nodes.length; i++)
                {
                    int EntitySN = nodes[i].EntityIds.indexOf(Id);
                    if(EntitySN > -1)
                        nodes[i].SetEntitySelected(EntitySN, true);
                }
            }
            else
            {
                // FindId is a list position, so remove(int) drops that position, not the value.
                EntitySelectedIds.remove(FindId);

                for(int i=0; i<nodes.length; i++)
                {
                    int EntitySN = nodes[i].EntityIds.indexOf(Id);
                    if(EntitySN > -1)
                        nodes[i].SetEntitySelected(EntitySN, false);
                }
            }
        }
        else
        {
            // Nothing is selected, so there is nothing to clear and no redraw is needed.
            if(EntitySelectedIds.size() == 0)
                return;

            EntitySelectedIds.clear();

            for(int i=0; i<nodes.length; i++)
            {
                nodes[i].ResetEntitySelected();
            }
        }

        TerrainEngine.UpdateScreen();
    }

    public int[] GetSelected()
    {
        // Copies the selection list into a new array in selection order; later changes to the
        // selection do not affect it.
        int[] Selected = new int[EntitySelectedIds.size()];

        for(int i=0; i<EntitySelectedIds.size(); i++)
            Selected[i] = EntitySelectedIds.get(i);

        return Selected;
    }

    /**
     * Sets TooltipAttrID to the index of Name. With duplicate names the last match wins, and an
     * unknown name leaves the previous choice in place.
     */
    public void SetTooltipAttrName(String Name)
    {
        if(PipelineAttrName == null) return;

        for(int i=0; i<PipelineAttrName.length; i++)
        {
            if(PipelineAttrName[i] != null && PipelineAttrName[i].equals(Name))
            {
                TooltipAttrID = i;
            }
        }
    }

    public String[] GetPipelineAttrName()
    {
        // Returns copies of the arrays, so callers cannot replace entries of the layer's own
        // arrays.
        return PipelineAttrName.clone();
    }

    public String[] GetPipelineOrgName()
    {
        return PipelineOrgName.clone();
    }

    /**
     * Type is an index into PipelineTypeName. After the flag changes, the status table is rebuilt
     * and a redraw is requested.
     */
    public void SetTypeFilter(boolean Enable, int Type)
    {
        TypeFilter[Type] = Enable;
        UpdatePipelineStatus();
        TerrainEngine.UpdateScreen();
    }

    public boolean GetTypeFilter(int Type)
    {
        // Out-of-range types read as hidden (false).
        if(Type < 0 || Type >= TypeFilter.length)
            return false;
        else
            return TypeFilter[Type];
    }

    public Map<String, Boolean> GetOrgFilter()
    {
        // Builds a new map from org name to visibility; duplicate org names collapse into one key
        // that holds the later flag.
        Map<String, Boolean> OrgFilter = new HashMap<>();

        for(int i=0; i<this.OrgFilter.length; i++)
            OrgFilter.put(PipelineOrgName[i], this.OrgFilter[i]);

        return OrgFilter;
    }

    /**
     * Finds the org by its exact name and sets its flag. A null name skips the change but still
     * rebuilds the status table and redraws.
     */
    public void SetOrgFilter(boolean Enable, String OrgName)
    {
        if(OrgName != null)
        {
            // Arrays.asList views the name array, so indexOf compares names with equals.
            int orgIndex = Arrays.asList(PipelineOrgName).indexOf(OrgName);
            OrgFilter[orgIndex] = Enable;
        }

        UpdatePipelineStatus();
        TerrainEngine.UpdateScreen();
    }

    /**
     * Returns the cached attribute text for SelectedId, or null while nothing is selected, no
     * attribute is chosen, or the value is still loading. On the first request for an id it starts
     * GetAttr. When the reply arrives, the text (possibly null) is cached and asyncCallback, if
     * given, is invoked so the caller can ask again.
     */
    @Override
    @Nullable
    public String GetTooltip(final AsyncCallback asyncCallback)
    {
        if(SelectedId == -1)
            return null;

        if(PipelineAttrName == null || PipelineAttrName.length == 0)
            return null;
        if(TooltipAttrID < 0 || TooltipAttrID >= PipelineAttrName.length)
            return null;

        String attrName = PipelineAttrName[TooltipAttrID];
        if(attrName != null)
        {
            if(TooltipMap.containsKey(SelectedId))
            {
                return TooltipMap.get(SelectedId);
            }
            else
            {
                // a null placeholder marks the request as pending until the attribute arrives
                final int id = SelectedId;
                TooltipMap.put(id, null);
                final CPipelineLayer layer = this;
                GetAttr(id, PipelineAttrName[TooltipAttrID], new CPipelineLayer_GetAttrListen() {

                    @Override
                    public void DealWithAttr(String Attr, String ErrorMsg) {
                        // A failed lookup caches null, so this id is not requested again.
                        layer.TooltipMap.put(id, Attr);
                        if(asyncCallback != null)
                            asyncCallback.AsyncCallback(null);
                    }
                });
            }

            // Both a pending request and a new request return null here; the caller must wait for
            // asyncCallback.
            return null;
        }
        else
        return null;

    }

    /**
     * No extra work is done when the set of current nodes changes.
     */
    @Override
    void CurrentDrawNodeUpdated(Geo3DFrustum Frustum)
    {
    }

    /**
     * This layer handles no thread messages.
     */
    @Override
    protected void ProcessThreadMsg(int Msg, Object wParam, Object lParam)
    {
    }

    /**
     * No preparation is done before nodes are added or removed.
     */
    @Override
    protected void PrepareNodeUpdate(List<String> DelNodeIds, List<CNode> AddNodes)
    {
    }

    /**
     * No follow-up is done after nodes are added or removed.
     */
    @Override
    protected void NodeUpdated(List<String> DelNodeIds, List<CNode> AddNodes)
    {
    }

    /**
     * Only stored here; Draw and DrawSelectFrame pass it to the shaders on every call.
     */
    void SetVisibleDistance(float Dis)
    {
        VisibleDistance = Dis;
    }

    float GetVisibleDistance()
    {
        return VisibleDistance;
    }

    /**
     * General-output pipeline shader built from the pipeline vertex and fragment resources. Its
     * UpdateCommonUniform uploads matrix uniforms again only when the device's world, view or
     * projection matrix differs from the cached copies.
     */
    static class CPipelineShader extends CTerrainEngine.CEngineShaderProgram
    {
        /**
         * Copies of the matrices last uploaded, compared with the device's matrices on each
         * update.
         */
        Matrix4 WorldMatrix = new Matrix4();
        Matrix4 ViewMatrix = new Matrix4();
        Matrix4 ProjectionMatrix = new Matrix4();
        boolean Light = false;
        Geo3DPoint LightDirection = new Geo3DPoint();
        GLCOLOR LightColor = new GLCOLOR();
        float PipelineVisibleDistance = 0;

        Matrix4 WorldViewProj = new Matrix4();
        Matrix4 ViewProj = new Matrix4();

        CPipelineShader(DEVICE Device, CTerrainEngine TerrainEngine)
        {
            super(Device, TerrainEngine);

            Name = "PipelineShader";
            VertShaderResource = R.raw.pipeline_vert;
            FragShaderResource = R.raw.pipeline_frag;
            OutputType = "OUTPUT_GENERAL";
        }

        @Override
        public boolean UpdateCommonUniform(int PrimiviteType)
        {
            // Before compilation there are no uniform locations, so the method returns without
            // uploading anything.
            if(!IsInit())
                return true;

            if(WorldMatrix.IsNotEqual(Device.WorldMatrix) || ViewMatrix.IsNotEqual(Device.ViewMatrix) || ProjectionMatrix.IsNotEqual(Device.ProjectionMatrix))
            {
                // matViewProj is projection × view, and matWorldViewProj is that product × world.
                // The caches are updated after the upload so the next call can skip unchanged
                // matrices.
                ViewProj.set(Device.ProjectionMatrix).multiply(Device.ViewMatrix);
                WorldViewProj.set(ViewProj).multiply(Device.WorldMatrix);

                Uniforms.SetUniform("matViewProj",false,ViewProj,0);
                Uniforms.SetUniform("matWorld",false,Device.WorldMatrix,0);
                Uniforms.SetUniform("matWorldViewProj",false,WorldViewProj,0);

                WorldMatrix.set(Device.WorldMatrix);
                ViewMatrix.set(Device.ViewMatrix);
                ProjectionMatrix.set(Device.ProjectionMatrix);
            }

            // Sampler units: atlas on 0, manhole texture on 1, normal atlas on 10. The textures
            // must be bound to these same units.
            Uniforms.SetUniform("PipelineSampler", new int[]{0});
            Uniforms.SetUniform("PipelineNormalSampler", new int[]{10});
            Uniforms.SetUniform("ManholeSampler", new int[]{1});

            // The light state is copied from the device only when it has changed.
            if(Light != Device.Light || LightDirection.IsNotEqual(Device.LightDirection) || LightColor.IsNotEqual(Device.LightColor))
            {
                Light = Device.Light;
                LightDirection.CopyFrom(Device.LightDirection);
                LightColor.CopyFrom(Device.LightColor);
            }

            // Sent on every call, unlike the matrices, with the value from
            // SetPipelineVisibleDistance.
            Uniforms.SetUniform("PipelineVisibleDistance", new float[]{PipelineVisibleDistance});

            return true;
        }

        public void SetPipelineVisibleDistance(float Distance)
        {
            PipelineVisibleDistance = Distance;
        }

    }

    /**
     * Metallic and roughness pair for one material. UpdatePipelineStatus scales each value by 255
     * into a byte, so the values are expected in 0..1.
     */
    static class MaterialFactor
    {
        float MetallicFactor;
        float RoughnessFactor;

        MaterialFactor(float MetallicFactor, float RoughnessFactor)
        {
            this.MetallicFactor = MetallicFactor;
            this.RoughnessFactor = RoughnessFactor;
        }
    }

    /**
     * Uses the same shader sources as CPipelineShader but with selection output. It chooses
     * between writing entity indexes and the layer number from Device.DrawSelectIndexMode.
     */
    static class CPipelineSelectShader extends CTerrainEngine.CEngineShaderProgram
    {
        Matrix4 WorldMatrix = new Matrix4();
        Matrix4 ViewMatrix = new Matrix4();
        Matrix4 ProjectionMatrix = new Matrix4();

        float PipelineVisibleDistance = 0;
        int LayerSN = -1;

        Matrix4 WorldViewProj = new Matrix4();
        Matrix4 ViewProj = new Matrix4();

        public CPipelineSelectShader(DEVICE Device, CTerrainEngine TerrainEngine)
        {
            super(Device, TerrainEngine);

            Name = "PipelineSelectShader";
            VertShaderResource = R.raw.pipeline_vert;
            FragShaderResource = R.raw.pipeline_frag;
            OutputType = "OUTPUT_GENERALSELECT";
        }

        @Override
        public boolean UpdateCommonUniform(int PrimiviteType)
        {
            if(!IsInit())
                return true;

            // In index mode the shader writes per-entity indexes; otherwise it writes the layer
            // number set through SetLayerSN.
            if(Device.DrawSelectIndexMode)
            {
                Uniforms.SetUniform("SelectOutput", new int[]{ENUM_SELECT_OUTPUT.INDEX});
            }
            else
            {
                Uniforms.SetUniform("SelectOutput", new int[]{ENUM_SELECT_OUTPUT.LAYER});
            }

            if(WorldMatrix.IsNotEqual(Device.WorldMatrix) || ViewMatrix.IsNotEqual(Device.ViewMatrix) || ProjectionMatrix.IsNotEqual(Device.ProjectionMatrix))
            {
                ViewProj.set(Device.ProjectionMatrix).multiply(Device.ViewMatrix);
                WorldViewProj.set(ViewProj).multiply(Device.WorldMatrix);

                Uniforms.SetUniform("matViewProj",false,ViewProj,0);
                Uniforms.SetUniform("matWorld",false,Device.WorldMatrix,0);
                Uniforms.SetUniform("matWorldViewProj",false,WorldViewProj,0);

                WorldMatrix.set(Device.WorldMatrix);
                ViewMatrix.set(Device.ViewMatrix);
                ProjectionMatrix.set(Device.ProjectionMatrix);
            }

            // LayerSN stays -1 until SetLayerSN; DrawSelectFrame sets it from SwiftNumber before
            // drawing.
            Uniforms.SetUniform("LayerSN", new int[]{LayerSN});
            Uniforms.SetUniform("PipelineVisibleDistance", new float[]{PipelineVisibleDistance});

            return true;
        }

        public void SetLayerSN(int SN)
        {
            LayerSN = SN;
        }

        public void SetPipelineVisibleDistance(float Distance)
        {
            PipelineVisibleDistance = Distance;
        }
    }

    /**
     * Receives one attribute value or null, plus an error text that is empty on success.
     */
    interface CPipelineLayer_GetAttrListen
    {
        void DealWithAttr(String Attr, String ErrorMsg);
    }

    /**
     * Receives the full name-to-value map, or null together with an error text.
     */
    interface CPipilineLayer_GetAttrSetListen
    {
        void DealWithAttrs(Map<String, String> Attrs, String ErrorMsg);
    }
}
