/*
 * Loads one city-mesh tile from a binary header and draws its building meshes. Each mesh gets
 * per-entity selection, hidden and color flags, plus an optional terrain overlay texture.
 * ImportHeader builds a tree of CDrawGroup objects, each holding CTexture and CDraw entries.
 * Encoded texture bytes go out through GetBinaryForConvertToImage and come back as RawBitmaps, in
 * the same order, through SetImageForConvertToImage; only then can CTexture.InitDraw create GPU
 * textures. DrawNodePostprocessing allocates the EntityStatus and EntityColor byte arrays that the
 * entity setters edit. Each setter drops the matching texture table so the next Draw uploads the
 * edited bytes again. MergeOverlay renders covering terrain overlay tiles into MergedOverlayFrame,
 * which Draw then samples.
 */
package dorlavex.terrain3d;

import android.opengl.GLES30;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dorlavex.common.CFileLoader;
import dorlavex.common.CMemFile;
import dorlavex.common.RawBitmap;
import dorlavex.geometry.GeoBoundary;
import dorlavex.geometry3d.Geo3DAABox;
import dorlavex.geometry3d.Geo3DFrustum;
import dorlavex.geometry3d.Geo3DPoint;
import dorlavex.gles.CTextureTable;
import dorlavex.gles.CVertexArray;
import dorlavex.gles.DEVICE;
import dorlavex.gles.ENUM_BUF_USAGE;
import dorlavex.gles.ENUM_FRAMEBUFFER_TYPE;
import dorlavex.gles.ENUM_FVF;
import dorlavex.gles.ENUM_PRIMITIVE;
import dorlavex.gles.ENUM_TSS_ARG;
import dorlavex.gles.ENUM_TSS_OP;
import dorlavex.gles.FRAMEBUFFER;
import dorlavex.gles.INDEXBUFFER;
import dorlavex.gles.Matrix4;
import dorlavex.gles.VERTEX;
import dorlavex.gles.VERTEXBUFFER;

/**
 * Relies on state inherited from CNode: Offset, Boundary, AABox8Points, ChildrenId, Level and Id
 * are used here but not declared.
 */
class CCityMesh2Node extends CNode {

    /**
     * Read as an unsigned 16-bit value, so it is at most 65535; after ImportHeader it equals
     * EntityIds.size().
     */
    int EntityIdCount = 0;
    /**
     * An entity's position in this list (its EntitySN) is also its 4-byte slot in EntityStatus and
     * EntityColor, so entry order must stay as read.
     */
    final ArrayList<Integer> EntityIds = new ArrayList<>();

    /**
     * Built lazily from EntityIds by DrawSelectFrame and dropped only by Release.
     */
    CTextureTable EntityIdsTextureTable = null;
    /**
     * Four bytes per entity: byte 0 is the selected flag and byte 1 the hidden flag (255 or 0);
     * bytes 2 and 3 are not written in this class.
     */
    byte[] EntityStatus = null;
    /**
     * Null means the next Draw or DrawSelectFrame rebuilds it from EntityStatus, which is how
     * every status setter forces a re-upload.
     */
    CTextureTable EntityStatusTextureTable = null;

    /**
     * Four RGBA bytes per entity, each a color component times 255; all zero after allocation or
     * ResetEntityColor.
     */
    byte[] EntityColor = null;
    CTextureTable EntityColorTextureTable = null;

    /**
     * Corners read by ImportHeader; FrameBoundaryPoints is only filled for layer version 3 and up,
     * and MergeOverlay reads it to derive Boundary.
     */
    Geo3DPoint[] BoundaryPoints = new Geo3DPoint[4];
    Geo3DPoint[] FrameBoundaryPoints = new Geo3DPoint[4];

    /**
     * AABox drives the distance and emptiness tests in IsResolutionOk; both boxes are read as min
     * corner then max corner.
     */
    Geo3DAABox AABox = new Geo3DAABox(), FrameBox = new Geo3DAABox();

    /**
     * Starts as an empty array so the draw, release and conversion loops run zero times when the
     * header holds no groups.
     */
    CDrawGroup[] DrawGroups = new CDrawGroup[0];
    VERTEXBUFFER[] VertexBuffer = null;
    INDEXBUFFER[] IndexBuffer = null;

    int PuzzleTextureCount = 0, SharedTextureCount = 0;

    boolean PuzzleTextureOk = false, SharedTextureOk = false;

    /**
     * Read from the header; IsResolutionOk compares its reciprocal against the needed resolution.
     */
    double Resolution = 0;

    /**
     * Line-list buffer for the debug box, created on the first DrawBoundingVolume and kept until
     * Release.
     */
    VERTEXBUFFER BoundingVolumeVertexBuffer = null;

    /**
     * Offscreen target filled by MergeOverlay; Draw only enables the overlay while this is
     * non-null.
     */
    FRAMEBUFFER MergedOverlayFrame = null;// Render OverlayLayer
    /**
     * Highest terrain OverlayTextureSN already merged into MergedOverlayFrame; resetting it to 0
     * lets the next MergeOverlay redraw.
     */
    int OverlayTextureUpdateSN = 0;
    /**
     * Size of the current MergedOverlayFrame; 0 means no frame has been sized yet.
     */
    int TextureWidth = 0;
    int TextureHeight = 0;

    CAttributeTable AttributeTable = null;
    /**
     * Raw attribute-table bytes read by ImportHeader for layer version 5 and up.
     */
    byte[] AttributeTableBinary = null;

    CCityMesh2Layer Layer = null;
    /**
     * Byte stride of one vertex, copied from the layer and passed down to each CDraw for its
     * attribute pointers.
     */
    int VertexSize;

    /**
     * The cast makes construction fail with ClassCastException for any layer that is not a
     * CCityMesh2Layer; VertexSize is copied after the cast so draw groups created later can read
     * it.
     */
    CCityMesh2Node(CLayer Layer) {
        super(Layer);
        this.Layer = (CCityMesh2Layer) Layer;
        this.VertexSize = this.Layer.VertexSize;
    }

    /**
     * Reads fields strictly in stream order, so every read must stay in this sequence. The order
     * is: id count and ids, resolution, boundary corners, frame corners (version 3 and up), two
     * boxes, draw groups, then the attribute table (version 5 and up).
     */
    protected void ImportHeader(CMemFile MemFile) {
        // The count is unsigned 16-bit but each id is a signed 32-bit value; EntityIds is cleared
        // first so a repeated import does not append.
        EntityIdCount = MemFile.ReadUInt16();
        EntityIds.clear();
        for (int i = 0; i < EntityIdCount; i++) {
            EntityIds.add(MemFile.ReadInt32());
        }

        // Read before the corners; 8 bytes as a double.
        Resolution = MemFile.ReadFloat64();

        //Read Bounding
        BoundaryPoints[0] = new Geo3DPoint();
        // Each corner is three doubles, so the four corners take 96 bytes.
        BoundaryPoints[0].x = MemFile.ReadFloat64();
        BoundaryPoints[0].y = MemFile.ReadFloat64();
        BoundaryPoints[0].z = MemFile.ReadFloat64();
        BoundaryPoints[1] = new Geo3DPoint();
        BoundaryPoints[1].x = MemFile.ReadFloat64();
        BoundaryPoints[1].y = MemFile.ReadFloat64();
        BoundaryPoints[1].z = MemFile.ReadFloat64();
        BoundaryPoints[2] = new Geo3DPoint();
        BoundaryPoints[2].x = MemFile.ReadFloat64();
        BoundaryPoints[2].y = MemFile.ReadFloat64();
        BoundaryPoints[2].z = MemFile.ReadFloat64();
        BoundaryPoints[3] = new Geo3DPoint();
        BoundaryPoints[3].x = MemFile.ReadFloat64();
        BoundaryPoints[3].y = MemFile.ReadFloat64();
        BoundaryPoints[3].z = MemFile.ReadFloat64();

        // CityMesh v3.
        if (this.Layer.Ver >= 3) {
            // Only version 3 and later streams carry these 96 bytes; for older versions the reads
            // are skipped and the array entries stay null.
            FrameBoundaryPoints[0] = new Geo3DPoint();
            FrameBoundaryPoints[0].x = MemFile.ReadFloat64();
            FrameBoundaryPoints[0].y = MemFile.ReadFloat64();
            FrameBoundaryPoints[0].z = MemFile.ReadFloat64();

            FrameBoundaryPoints[1] = new Geo3DPoint();
            FrameBoundaryPoints[1].x = MemFile.ReadFloat64();
            FrameBoundaryPoints[1].y = MemFile.ReadFloat64();
            FrameBoundaryPoints[1].z = MemFile.ReadFloat64();

            FrameBoundaryPoints[2] = new Geo3DPoint();
            FrameBoundaryPoints[2].x = MemFile.ReadFloat64();
            FrameBoundaryPoints[2].y = MemFile.ReadFloat64();
            FrameBoundaryPoints[2].z = MemFile.ReadFloat64();

            FrameBoundaryPoints[3] = new Geo3DPoint();
            FrameBoundaryPoints[3].x = MemFile.ReadFloat64();
            FrameBoundaryPoints[3].y = MemFile.ReadFloat64();
            FrameBoundaryPoints[3].z = MemFile.ReadFloat64();
        }

        //Read AABox
        this.AABox.m_Min.x = MemFile.ReadFloat64();
        // The AABox min corner comes first, then the max corner, six doubles in all, with the
        // FrameBox following in the same layout.
        this.AABox.m_Min.y = MemFile.ReadFloat64();
        this.AABox.m_Min.z = MemFile.ReadFloat64();
        this.AABox.m_Max.x = MemFile.ReadFloat64();
        this.AABox.m_Max.y = MemFile.ReadFloat64();
        this.AABox.m_Max.z = MemFile.ReadFloat64();

        // Second box in the same min-then-max layout as AABox.
        this.FrameBox.m_Min.x = MemFile.ReadFloat64();
        this.FrameBox.m_Min.y = MemFile.ReadFloat64();
        this.FrameBox.m_Min.z = MemFile.ReadFloat64();
        this.FrameBox.m_Max.x = MemFile.ReadFloat64();
        this.FrameBox.m_Max.y = MemFile.ReadFloat64();
        this.FrameBox.m_Max.z = MemFile.ReadFloat64();


        //Read DrawGroup
        int GroupCnt = MemFile.ReadInt32();
        // A count of zero or less keeps the empty default array and reads nothing more for groups.
        if (GroupCnt > 0) {
            DrawGroups = new CDrawGroup[GroupCnt];
            for (int i = 0; i < GroupCnt; i++) {
                // Each group reads its own textures and draws right away, so groups must be built
                // in order to keep the stream position correct.
                DrawGroups[i] = new CDrawGroup(this);
                DrawGroups[i].Load(MemFile);
            }
        }

        // Version 5 and later append an attribute table.
        if (this.Layer.Ver >= 5) {
            int AttributeTableBinaryLength = MemFile.ReadInt32();
            // The stored length includes its own 4-byte prefix, so a stored value of 104 reads 100
            // payload bytes.
            AttributeTableBinary = MemFile.ReadByte(AttributeTableBinaryLength - 4);
        }
    }

    /**
     * Walks the layer's parallel id and color arrays and finds each id by linear search in
     * EntityIds. Ids absent from this node are skipped, and nothing is applied while EntityColor
     * is still null.
     */
    void SetEntityColorByLayer() {
        for (int i = 0; i < this.Layer.EntityColoredIds.length; i++) {
            int EntitySN = this.EntityIds.indexOf(this.Layer.EntityColoredIds[i]);
            if (EntitySN != -1 && this.EntityColor != null) {
                this.SetEntityColor(EntitySN, this.Layer.EntityColors[i]);
            }
        }
    }

    /**
     * Replaces both arrays with fresh zeroed ones, sized 4 bytes per entity (3 entities give 12
     * bytes each). Any earlier flags and colors are discarded. It then re-marks every layer-wide
     * selected id found in this node.
     */
    protected void DrawNodePostprocessing() {
        this.EntityStatus = new byte[this.EntityIdCount * 4];
        this.EntityColor = new byte[this.EntityIdCount * 4];

        for (int selectedIndex = 0; selectedIndex < this.Layer.EntitySelectedIds.size(); selectedIndex++) {
            int EntitySN = this.EntityIds.indexOf(this.Layer.EntitySelectedIds.get(selectedIndex));
            if (EntitySN != -1) {
                this.SetEntitySelected(EntitySN, true);
            }
        }
    }

    /**
     * Appends texture binaries group by group and texture by texture; SetImageForConvertToImage
     * relies on this exact order to hand bitmaps back.
     */
    void GetBinaryForConvertToImage(ArrayList<byte[]> Data) {
        for (int i = 0; i < this.DrawGroups.length; i++) {
            this.DrawGroups[i].GetBinaryForConvertToImage(Data);
        }
    }

    /**
     * One shared cursor starting at 0 runs across every group, so the n-th bitmap lands on the
     * n-th binary collected above. For example, with groups holding 2 and 1 image textures,
     * bitmaps 0 and 1 go to the first group and bitmap 2 to the second.
     */
    void SetImageForConvertToImage(RawBitmap[] Data) {
        CDrawGroupData ExtData = new CDrawGroupData(Data, 0);
        for (int i = 0; i < this.DrawGroups.length; i++) {
            this.DrawGroups[i].SetImageForConvertToImage(ExtData);
        }
    }

    /**
     * The body-phase hooks are left empty; all of this node's content is read in ImportHeader.
     */
    protected void CollectBodyDataUrl(List<String> Urls, List<CFileLoader.FILELOADER_DATA> Types) {
    }

    protected void ImportBody(Object Data) {
    }

    protected void NodeLoaded() {
    }

    protected void ImportFromParentGUI() {
    }

    /**
     * Returns true without measuring for leaf nodes, empty boxes and nodes outside the frustum.
     * Otherwise it compares a needed resolution from box distance and screen height with
     * 1/Resolution. For example, distance 1000, height 1000 and scale 1 give about 1.994. That
     * passes when Resolution is 1 (threshold 1) but fails when Resolution is 0.5 (threshold 2).
     */
    protected boolean IsResolutionOk(Geo3DFrustum Frustum, int Width, int Height) {
        if (this.ChildrenId.size() == 0) {
            return true;
        }

        // An empty box has no meaningful distance, so it is treated as sufficient.
        if (this.AABox.IsEmpty()) {
            return true;
        }

        // A node outside the frustum counts as sufficient here, so only visible nodes reach the
        // distance test.
        if (!this.IsVisible(Frustum, false)) {
            return true;
        }

        double Distance = this.AABox.Distance(Frustum.Pos);
        double NeedResolution = 0.99716 * Distance / Height * 2;
        NeedResolution /= this.Layer.ResolutionScale;
        return NeedResolution >= (1 / this.Resolution);
    }

    /**
     * Frees every GPU object this node owns, including the draw groups, the three texture tables,
     * the debug box buffer and the overlay frame. It clears all status flags to zero but keeps the
     * EntityStatus array itself.
     */
    protected void Release() {
        if (VertexBuffer != null && VertexBuffer.length > 0) {
            for (int i = 0; i < VertexBuffer.length; i++) {
                if (VertexBuffer[i] != null)
                    VertexBuffer[i].Release();
            }
            VertexBuffer = null;
        }
        if (IndexBuffer != null && IndexBuffer.length > 0) {
            for (int i = 0; i < IndexBuffer.length; i++) {
                if (IndexBuffer[i] != null)
                    IndexBuffer[i].Release();

            }
            IndexBuffer = null;
        }
        for (int i = 0; i < DrawGroups.length; i++) {
            DrawGroups[i].Release();
        }
        // EntityStatus must already have been allocated by DrawNodePostprocessing when this runs.
        Arrays.fill(this.EntityStatus, (byte) 0);

        if (EntityStatusTextureTable != null) {
            EntityStatusTextureTable.Release();
            EntityStatusTextureTable = null;
        }
        if (EntityColorTextureTable != null) {
            EntityColorTextureTable.Release();
            EntityColorTextureTable = null;
        }
        if (EntityIdsTextureTable != null) {
            EntityIdsTextureTable.Release();
            EntityIdsTextureTable = null;
        }
        if (BoundingVolumeVertexBuffer != null) {
            BoundingVolumeVertexBuffer.Release();
            BoundingVolumeVertexBuffer = null;
        }
        // Also resets OverlayTextureUpdateSN, so a later MergeOverlay does not skip the redraw.
        ReleaseOverlayFrame();
    }

    void ReleaseOverlayFrame() {
        if (MergedOverlayFrame != null) {
            MergedOverlayFrame.Release();
            MergedOverlayFrame = null;
        }
        OverlayTextureUpdateSN = 0;
    }

    /**
     * No device work is needed up front; entity tables, textures and buffers are created lazily
     * inside the draw paths.
     */
    protected boolean InitDraw(DEVICE Device) {
        return true;
    }

    /**
     * Returns early when the tile has no entities. Otherwise it sets the camera-relative world
     * matrix, binds the color and status tables, configures the overlay uniforms and draws each
     * group.
     */
    protected void Draw(DEVICE Device, Matrix4 WorldMatrix, Geo3DFrustum Frustum, float Alpha, Object Obj) {
        if (this.EntityIdCount == 0)
            return;

        CCityMesh2Layer.CCityMesh2Shader CityMesh2Shader = this.Layer.CityMesh2Shader;

        // Texture stage 0 outputs the texture color unchanged.
        Device.SetColorOp(0, ENUM_TSS_OP.SELECTARG1);
        Device.SetColorArg1(0, ENUM_TSS_ARG.TEXTURE);

        // Translate by offset
        Geo3DPoint Offset = this.Offset.Sub(Frustum.Pos);
        // Translates by the node offset minus the camera position. For example, offset (1000,
        // 2000, 50) and camera (990, 2000, 40) give a translation of (10, 0, 10). This keeps the
        // float values small while vertices stay relative to Offset.
        Matrix4 offsetWorldMatrix = new Matrix4();
        offsetWorldMatrix.setTranslate((float) Offset.x, (float) Offset.y, (float) Offset.z);
        offsetWorldMatrix.multiply(WorldMatrix);
        Device.SetWorldMatrix(offsetWorldMatrix);

        // Render EntityStatus
        if (this.EntityStatusTextureTable == null) {
            // Recreated here whenever a setter has released the previous table, so the GPU copy
            // matches the current EntityStatus bytes.
            this.EntityStatusTextureTable = new CTextureTable(this.EntityStatus);
            this.EntityStatusTextureTable.Init(Device, false);
        }

        if (this.EntityColorTextureTable == null) {
            this.EntityColorTextureTable = new CTextureTable(this.EntityColor);
            this.EntityColorTextureTable.Init(Device, false);
        }

        // The color table uses texture unit 6 and the status table unit 7; each Info uniform
        // passes the table's step and size values with it.
        Device.BindTexture(6, this.EntityColorTextureTable.Texture);
        CityMesh2Shader.Uniforms.SetUniform("EntityColorTextureTable", new int[]{6});
        CityMesh2Shader.Uniforms.SetUniform("EntityColorTextureTableInfo", this.EntityColorTextureTable.StepColumn, this.EntityColorTextureTable.StepRow, this.EntityColorTextureTable.Width, this.EntityColorTextureTable.Height);

        Device.BindTexture(7, this.EntityStatusTextureTable.Texture);
        CityMesh2Shader.Uniforms.SetUniform("EntityStatusTextureTable", new int[]{7});
        CityMesh2Shader.Uniforms.SetUniform("EntityStatusTextureTableInfo", this.EntityStatusTextureTable.StepColumn, this.EntityStatusTextureTable.StepRow, this.EntityStatusTextureTable.Width, this.EntityStatusTextureTable.Height);

        // The overlay needs both an overlay layer and a frame already produced by MergeOverlay.
        CTerrainLayer.Overlay Overlay = this.Layer.GetOverlayLayer();
        if ((Overlay != null) && (this.MergedOverlayFrame != null)) {
            //use overlay

            CityMesh2Shader.Uniforms.SetUniform("DrawOverlay", true);
            // Overlay.Alpha is divided into a 0 to 1 float, so 128 becomes about 0.502.
            CityMesh2Shader.Uniforms.SetUniform("OverlayOpacity", new float[]{Overlay.Alpha / 255.0f});

            // Converts the offset to map coordinates only to take its height. The four Boundary
            // corners at that height are then converted back to world XYZ and made relative to
            // Offset, matching the vertex space. Boundary is set here because the frame exists
            // only after MergeOverlay has computed it.
            Geo3DPoint Offset_World = new Geo3DPoint(this.Offset);
            Layer.TerrainEngine.WorldXYZToWorldMap(Offset_World);

            Geo3DPoint TopLeft = new Geo3DPoint(Boundary.west, Boundary.north, Offset_World.z);
            Geo3DPoint TopRight = new Geo3DPoint(Boundary.east, Boundary.north, Offset_World.z);
            Geo3DPoint BottomRight = new Geo3DPoint(Boundary.east, Boundary.south, Offset_World.z);
            Geo3DPoint BottomLeft = new Geo3DPoint(Boundary.west, Boundary.south, Offset_World.z);

            Layer.TerrainEngine.WorldMapToWorldXYZ(TopLeft);
            Layer.TerrainEngine.WorldMapToWorldXYZ(TopRight);
            Layer.TerrainEngine.WorldMapToWorldXYZ(BottomRight);
            Layer.TerrainEngine.WorldMapToWorldXYZ(BottomLeft);

            TopLeft = TopLeft.Sub(this.Offset);
            TopRight = TopRight.Sub(this.Offset);
            BottomRight = BottomRight.Sub(this.Offset);
            BottomLeft = BottomLeft.Sub(this.Offset);

            CityMesh2Shader.Uniforms.SetUniform("TopLeft", TopLeft.x, TopLeft.y, TopLeft.z);
            CityMesh2Shader.Uniforms.SetUniform("TopRight", TopRight.x, TopRight.y, TopRight.z);
            CityMesh2Shader.Uniforms.SetUniform("BottomRight", BottomRight.x, BottomRight.y, BottomRight.z);
            CityMesh2Shader.Uniforms.SetUniform("BottomLeft", BottomLeft.x, BottomLeft.y, BottomLeft.z);

            // Without a texture the overlay is switched off again and an error is logged, so the
            // draw still proceeds.
            if (this.MergedOverlayFrame.Texture != null) {
                Device.BindTexture(5, this.MergedOverlayFrame.Texture);
                CityMesh2Shader.Uniforms.SetUniform("OverlaySampler", new int[]{5});
            } else {
                CityMesh2Shader.Uniforms.SetUniform("DrawOverlay", false);

                Log.e("CityMesh2Node.Draw", "CityMesh2Node.prototype.Draw");
            }
        } else {
            CityMesh2Shader.Uniforms.SetUniform("DrawOverlay", false);
        }

        // Each group binds its textures to the main shader and issues its meshes.
        for (int i = 0; i < this.DrawGroups.length; i++)
            this.DrawGroups[i].Draw(Device);

    }

    /**
     * Uses the same camera-relative translation as Draw but drives the select shader. That shader
     * gets the entity id table on unit 0 and the status table on unit 1.
     */
    protected void DrawSelectFrame(DEVICE Device, Matrix4 WorldMatrix, Geo3DFrustum Frustum) {
        if (this.EntityIdCount == 0)
            return;

        Matrix4 offsetWorldMatrix = new Matrix4();
        offsetWorldMatrix.setTranslate((float) (this.Offset.x - Frustum.Pos.x), (float) (this.Offset.y - Frustum.Pos.y), (float) (this.Offset.z - Frustum.Pos.z));
        offsetWorldMatrix.multiply(WorldMatrix);

        Device.SetWorldMatrix(offsetWorldMatrix);

        if (this.EntityIdsTextureTable == null) {
            // Entity ids are uploaded once; EntityIds does not change after import, so only
            // Release clears this table.
            this.EntityIdsTextureTable = new CTextureTable(EntityIds.toArray(new Integer[0]));
            this.EntityIdsTextureTable.Init(Device, false);
        }
        if (this.EntityStatusTextureTable == null) {
            this.EntityStatusTextureTable = new CTextureTable(this.EntityStatus);
            this.EntityStatusTextureTable.Init(Device, false);
        }

        Device.BindTexture(0, this.EntityIdsTextureTable.Texture);
        Device.BindTexture(1, this.EntityStatusTextureTable.Texture);
        this.Layer.CityMesh2SelectShader.Uniforms.SetUniform("EntityIdsTextureTable", new int[]{0});
        this.Layer.CityMesh2SelectShader.Uniforms.SetUniform("EntityStatusTextureTable", new int[]{1});
        this.Layer.CityMesh2SelectShader.Uniforms.SetUniform("EntityIdsTextureTableInfo", this.EntityIdsTextureTable.StepColumn, this.EntityIdsTextureTable.StepRow, this.EntityIdsTextureTable.Width, this.EntityIdsTextureTable.Height);
        this.Layer.CityMesh2SelectShader.Uniforms.SetUniform("EntityStatusTextureTableInfo", this.EntityStatusTextureTable.StepColumn, this.EntityStatusTextureTable.StepRow, this.EntityStatusTextureTable.Width, this.EntityStatusTextureTable.Height);

        for (int i = 0; i < this.DrawGroups.length; i++)
            this.DrawGroups[i].DrawSelectFrame(Device);

    }

    /**
     * Builds a line list once, caches it, then draws it with the default shader. The local flag
     * picks between an 8-vertex outline of Boundary and a 24-vertex outline of the box's 12 edges.
     */
    protected void DrawBoundingVolume(DEVICE Device, Matrix4 WorldMatrix, Geo3DFrustum Frustum, boolean ShowID) {
        Matrix4 offsetWorldMatrix = new Matrix4();
        offsetWorldMatrix.translate((float) (this.Offset.x - Frustum.Pos.x), (float) (this.Offset.y - Frustum.Pos.y), (float) (this.Offset.z - Frustum.Pos.z));
        offsetWorldMatrix.multiply(WorldMatrix);
        Device.SetWorldMatrix(offsetWorldMatrix);

        boolean IsDrawWorldBounary = false;
        if (this.BoundingVolumeVertexBuffer == null) {
            CVertexArray VertexArray = new CVertexArray();

            // Vertices are stored relative to Offset, to match the offset world matrix.
            Geo3DPoint origin = this.Offset;


            VERTEX vertex = new VERTEX();
            //Create Bounding
            if (IsDrawWorldBounary) {
                // Four edges, two vertices each, tracing Boundary at a fixed height of 100.
                VertexArray.Init(8, 1);
                //Line 1: left
                //Line 2: bottom
                //Line 3: right
                //Line 4: top

                //Draw Debug World Bounary

                Geo3DPoint LeftTop = new Geo3DPoint(Boundary.west, Boundary.north, 100);
                Geo3DPoint LeftBottom = new Geo3DPoint(Boundary.west, Boundary.south, 100);
                Geo3DPoint RightBottom = new Geo3DPoint(Boundary.east, Boundary.south, 100);
                Geo3DPoint RightTop = new Geo3DPoint(Boundary.east, Boundary.north, 100);

                this.Layer.TerrainEngine.WorldMapToWorldXYZ(LeftTop);
                this.Layer.TerrainEngine.WorldMapToWorldXYZ(LeftBottom);
                this.Layer.TerrainEngine.WorldMapToWorldXYZ(RightBottom);
                this.Layer.TerrainEngine.WorldMapToWorldXYZ(RightTop);

                VertexArray.Set(0, vertex.SetX(LeftTop.x - origin.x).SetY(LeftTop.y - origin.y).SetZ(LeftTop.z - origin.z));
                VertexArray.Set(1, vertex.SetX(LeftBottom.x - origin.x).SetY(LeftBottom.y - origin.y).SetZ(LeftBottom.z - origin.z));
                VertexArray.Set(2, vertex.SetX(LeftBottom.x - origin.x).SetY(LeftBottom.y - origin.y).SetZ(LeftBottom.z - origin.z));
                VertexArray.Set(3, vertex.SetX(RightBottom.x - origin.x).SetY(RightBottom.y - origin.y).SetZ(RightBottom.z - origin.z));
                VertexArray.Set(4, vertex.SetX(RightBottom.x - origin.x).SetY(RightBottom.y - origin.y).SetZ(RightBottom.z - origin.z));
                VertexArray.Set(5, vertex.SetX(RightTop.x - origin.x).SetY(RightTop.y - origin.y).SetZ(RightTop.z - origin.z));
                VertexArray.Set(6, vertex.SetX(RightTop.x - origin.x).SetY(RightTop.y - origin.y).SetZ(RightTop.z - origin.z));
                VertexArray.Set(7, vertex.SetX(LeftTop.x - origin.x).SetY(LeftTop.y - origin.y).SetZ(LeftTop.z - origin.z));

            } else {
                // Twelve edges, two vertices each. Slots 0 to 7 link corners 0-1, 1-2, 2-3 and
                // 3-0; slots 8 to 15 link 4-5, 5-6, 6-7 and 7-4; slots 16 to 23 join 0-4, 1-5, 2-6
                // and 3-7.
                VertexArray.Init(24, 1);

                VertexArray.Set(0, vertex.SetX(this.AABox8Points[0].x - origin.x).SetY(this.AABox8Points[0].y - origin.y).SetZ(this.AABox8Points[0].z - origin.z));
                VertexArray.Set(1, vertex.SetX(this.AABox8Points[1].x - origin.x).SetY(this.AABox8Points[1].y - origin.y).SetZ(this.AABox8Points[1].z - origin.z));
                VertexArray.Set(2, vertex.SetX(this.AABox8Points[1].x - origin.x).SetY(this.AABox8Points[1].y - origin.y).SetZ(this.AABox8Points[1].z - origin.z));
                VertexArray.Set(3, vertex.SetX(this.AABox8Points[2].x - origin.x).SetY(this.AABox8Points[2].y - origin.y).SetZ(this.AABox8Points[2].z - origin.z));
                VertexArray.Set(4, vertex.SetX(this.AABox8Points[2].x - origin.x).SetY(this.AABox8Points[2].y - origin.y).SetZ(this.AABox8Points[2].z - origin.z));
                VertexArray.Set(5, vertex.SetX(this.AABox8Points[3].x - origin.x).SetY(this.AABox8Points[3].y - origin.y).SetZ(this.AABox8Points[3].z - origin.z));
                VertexArray.Set(6, vertex.SetX(this.AABox8Points[3].x - origin.x).SetY(this.AABox8Points[3].y - origin.y).SetZ(this.AABox8Points[3].z - origin.z));
                VertexArray.Set(7, vertex.SetX(this.AABox8Points[0].x - origin.x).SetY(this.AABox8Points[0].y - origin.y).SetZ(this.AABox8Points[0].z - origin.z));

                VertexArray.Set(8, vertex.SetX(this.AABox8Points[4].x - origin.x).SetY(this.AABox8Points[4].y - origin.y).SetZ(this.AABox8Points[4].z - origin.z));
                VertexArray.Set(9, vertex.SetX(this.AABox8Points[5].x - origin.x).SetY(this.AABox8Points[5].y - origin.y).SetZ(this.AABox8Points[5].z - origin.z));
                VertexArray.Set(10, vertex.SetX(this.AABox8Points[5].x - origin.x).SetY(this.AABox8Points[5].y - origin.y).SetZ(this.AABox8Points[5].z - origin.z));
                VertexArray.Set(11, vertex.SetX(this.AABox8Points[6].x - origin.x).SetY(this.AABox8Points[6].y - origin.y).SetZ(this.AABox8Points[6].z - origin.z));
                VertexArray.Set(12, vertex.SetX(this.AABox8Points[6].x - origin.x).SetY(this.AABox8Points[6].y - origin.y).SetZ(this.AABox8Points[6].z - origin.z));
                VertexArray.Set(13, vertex.SetX(this.AABox8Points[7].x - origin.x).SetY(this.AABox8Points[7].y - origin.y).SetZ(this.AABox8Points[7].z - origin.z));
                VertexArray.Set(14, vertex.SetX(this.AABox8Points[7].x - origin.x).SetY(this.AABox8Points[7].y - origin.y).SetZ(this.AABox8Points[7].z - origin.z));
                VertexArray.Set(15, vertex.SetX(this.AABox8Points[4].x - origin.x).SetY(this.AABox8Points[4].y - origin.y).SetZ(this.AABox8Points[4].z - origin.z));

                VertexArray.Set(16, vertex.SetX(this.AABox8Points[0].x - origin.x).SetY(this.AABox8Points[0].y - origin.y).SetZ(this.AABox8Points[0].z - origin.z));
                VertexArray.Set(17, vertex.SetX(this.AABox8Points[4].x - origin.x).SetY(this.AABox8Points[4].y - origin.y).SetZ(this.AABox8Points[4].z - origin.z));
                VertexArray.Set(18, vertex.SetX(this.AABox8Points[1].x - origin.x).SetY(this.AABox8Points[1].y - origin.y).SetZ(this.AABox8Points[1].z - origin.z));
                VertexArray.Set(19, vertex.SetX(this.AABox8Points[5].x - origin.x).SetY(this.AABox8Points[5].y - origin.y).SetZ(this.AABox8Points[5].z - origin.z));
                VertexArray.Set(20, vertex.SetX(this.AABox8Points[2].x - origin.x).SetY(this.AABox8Points[2].y - origin.y).SetZ(this.AABox8Points[2].z - origin.z));
                VertexArray.Set(21, vertex.SetX(this.AABox8Points[6].x - origin.x).SetY(this.AABox8Points[6].y - origin.y).SetZ(this.AABox8Points[6].z - origin.z));
                VertexArray.Set(22, vertex.SetX(this.AABox8Points[3].x - origin.x).SetY(this.AABox8Points[3].y - origin.y).SetZ(this.AABox8Points[3].z - origin.z));
                VertexArray.Set(23, vertex.SetX(this.AABox8Points[7].x - origin.x).SetY(this.AABox8Points[7].y - origin.y).SetZ(this.AABox8Points[7].z - origin.z));
            }

            // Position-only vertices; the buffer stays cached until Release.
            this.BoundingVolumeVertexBuffer = Device.CreateVertexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, ENUM_FVF.XYZ, VertexArray.Detach());
        }

        Device.BindVertexBuffer(this.BoundingVolumeVertexBuffer);
        Device.SetupVertexAttribPointerByFVF(this.BoundingVolumeVertexBuffer);
        this.Layer.TerrainEngine.DefaultShader.UseProgram();

        if (IsDrawWorldBounary)
            Device.DrawArrays(ENUM_PRIMITIVE.LINES, 0, 8);
        else
            Device.DrawArrays(ENUM_PRIMITIVE.LINES, 0, 24);

        // The label is the level and id joined by an underscore, so level 12 and id 345 show as
        // "12_345".
        if (ShowID)
            Layer.TerrainEngine.Draw3DText(this.Offset, this.Level + "_" + this.Id, TEXTALIGN_TYPE.CENTER_VCENTER, new dorlavex.gles.GLCOLOR(1.0f, 1.0f, 1.0f, 1.0f), new dorlavex.gles.GLCOLOR(0.0f, 0.0f, 0.0f, 1.0f), 2, false, false);
    }

    /**
     * Writes the hidden flag into byte EntitySN*4+1 (EntitySN 2 gives byte 9). Dropping the status
     * table makes the next draw upload the change.
     */
    void SetEntityHide(int EntitySN, boolean IsHide) {
        if (EntitySN > this.EntityIdCount)
            return;

        if (IsHide) {
            EntityStatus[(EntitySN * 4) + 1] = (byte) 255;
        } else {
            EntityStatus[(EntitySN * 4) + 1] = (byte) 0;
        }

        if (this.EntityStatusTextureTable != null) {
            this.EntityStatusTextureTable.Release();
        }
        this.EntityStatusTextureTable = null;
    }

    /**
     * Clears byte 1 of every entity slot, then drops the status table so the next draw re-uploads
     * it.
     */
    void ResetEntityHide() {
        for (int i = 0; i < this.EntityIdCount; i++) {
            EntityStatus[i * 4 + 1] = (byte) 0;
        }

        if (this.EntityStatusTextureTable != null) {
            this.EntityStatusTextureTable.Release();
        }
        this.EntityStatusTextureTable = null;
    }

    /**
     * Writes the selected flag into byte EntitySN*4 (EntitySN 2 gives byte 8), then drops the
     * status table to force a re-upload.
     */
    public void SetEntitySelected(int EntitySN, boolean IsAdd) {
        if (EntitySN > this.EntityIdCount) {
            return;
        }

        if (IsAdd) {
            this.EntityStatus[EntitySN * 4] = (byte) 255;
        } else {
            this.EntityStatus[EntitySN * 4] = (byte) 0;
        }

        if (EntityStatusTextureTable != null) {
            EntityStatusTextureTable.Release();
        }
        EntityStatusTextureTable = null;
    }

    /**
     * Clears byte 0 of every entity slot, leaving the hidden flags untouched.
     */
    void ResetEntitySelected() {
        for (int i = 0; i < EntityIdCount; i++) {
            EntityStatus[i * 4] = (byte) 0;
        }

        if (EntityStatusTextureTable != null) {
            EntityStatusTextureTable.Release();
        }
        EntityStatusTextureTable = null;
    }

    /**
     * Each float component is multiplied by 255 and truncated on the cast. For example, r = 0.5
     * gives 127 and 1.0 gives 255, stored as the byte bit pattern 0xFF.
     */
    void SetEntityColor(int EntitySN, dorlavex.gles.GLCOLOR Color) {
        if (EntitySN > this.EntityIds.size())
            return;

        EntityColor[(EntitySN * 4) + 0] = (byte) (Color.r * 255);
        EntityColor[(EntitySN * 4) + 1] = (byte) (Color.g * 255);
        EntityColor[(EntitySN * 4) + 2] = (byte) (Color.b * 255);
        EntityColor[(EntitySN * 4) + 3] = (byte) (Color.a * 255);

        if (this.EntityColorTextureTable != null) {
            this.EntityColorTextureTable.Release();
        }
        this.EntityColorTextureTable = null;
    }

    /**
     * Allocates a fresh zeroed array sized from EntityIds rather than EntityIdCount; the two are
     * equal after ImportHeader.
     */
    void ResetEntityColor() {
        this.EntityColor = new byte[this.EntityIds.size() * 4];

        if (this.EntityColorTextureTable != null) {
            this.EntityColorTextureTable.Release();
        }
        this.EntityColorTextureTable = null;
    }

    /**
     * Composes the terrain overlay tiles under this tile into one square texture. It first caches
     * Boundary, then finds the covering terrain nodes and redraws only when their overlay version
     * rose. The texture is sized from the tile-to-node size ratio, and each node's tile is drawn
     * as a quad into its share of the frame.
     */
    void MergeOverlay(dorlavex.gles.DEVICE Device) {
        CTerrainLayer TerrainLayer = this.Layer.TerrainEngine.TerrainLayer;
        CTerrainLayer.Overlay OverlayLayer = this.Layer.GetOverlayLayer();

        if (OverlayLayer == null)
            return;

        //Calc CityMesh2Node's Boundary
        if (this.Boundary == null) {
            Geo3DPoint[] point = new Geo3DPoint[4];
            double left = 0, right = 0, top = 0, bottom = 0;

            for (int i = 0; i < 4; i++) {
                point[i] = new Geo3DPoint(this.FrameBoundaryPoints[i]);
                this.Layer.TerrainEngine.WorldXYZToWorldMap(point[i]);

                // The first point seeds all four extremes so the comparisons below start from real
                // values.
                if (i == 0) {
                    left = right = point[0].x;
                    top = bottom = point[0].y;
                }

                left = (left < point[i].x) ? left : point[i].x;
                right = (right > point[i].x) ? right : point[i].x;
                top = (top > point[i].y) ? top : point[i].y;
                bottom = (bottom < point[i].y) ? bottom : point[i].y;
            }
            this.Boundary = new GeoBoundary(left, bottom, right, top);
        }

        //Collect the terrain nodes covering this node's Boundary
        CNode[] Nodes = TerrainLayer.GetNodeByBoundary(this.Boundary);
        // With no terrain nodes under the tile there is nothing to merge, and any existing frame
        // is left as is.
        if (Nodes.length == 0)
            return;

        //Update when overlay is modified
        int MaxOverlayTextureUpdateSN = -1;
        // The largest OverlayTextureSN among the covering nodes acts as a version. For SNs {3, 7,
        // 5}, a stored value of 7 returns early, while a stored 6 redraws and stores 7.
        for (int i = 0; i < Nodes.length; i++) {
            CTerrainNode Node = (CTerrainNode) Nodes[i];
            Node.InitDraw(Device);

            if (Node.OverlayTextureSN > MaxOverlayTextureUpdateSN)
                MaxOverlayTextureUpdateSN = Node.OverlayTextureSN;
        }
        if (MaxOverlayTextureUpdateSN <= this.OverlayTextureUpdateSN)
            return;
        this.OverlayTextureUpdateSN = MaxOverlayTextureUpdateSN;

        this.Layer.TerrainEngine.DefaultShader.UseProgram();


        // The starting value is only an upper bound; the loop keeps the smallest average side
        // length among the covering nodes.
        double MinLen = 5000000;
        for (int i = 0; i < Nodes.length; i++) {
            if ((Nodes[i].Boundary.GetHeight() + Nodes[i].Boundary.GetWidth()) / 2 < MinLen)
                MinLen = (Nodes[i].Boundary.GetHeight() + Nodes[i].Boundary.GetWidth()) / 2;
        }
        // Width is (floor(average Boundary side / MinLen) + 1) * 256, clamped to 256 to 4096. An
        // average of 3000 with MinLen 1000 gives 1024; an average of 20000 gives 5376, clamped to
        // 4096. This local shadows the field until it is stored below.
        int TextureWidth = ((int) (((Boundary.GetHeight() + Boundary.GetWidth()) / 2) / MinLen) + 1) * 256;
        if (TextureWidth < 256)
            TextureWidth = 256;
        if (TextureWidth > 4096)
            TextureWidth = 4096;

        // The frame is square and is recreated only when its width changes or no size has been
        // set.
        int TextureHeight = TextureWidth;
        if ((TextureWidth != this.TextureWidth) || (this.TextureWidth == 0)) {
            if (this.MergedOverlayFrame != null)
                this.MergedOverlayFrame.Release();
            this.TextureWidth = TextureWidth;
            this.TextureHeight = TextureHeight;
            this.MergedOverlayFrame = null;
        }

        if (this.MergedOverlayFrame == null)
            this.MergedOverlayFrame = new FRAMEBUFFER(Device, this.TextureWidth, this.TextureHeight, false, 1.0f, ENUM_FRAMEBUFFER_TYPE.UNSIGNED_BYTE);

        // Textures are unbound before rendering into the frame, and the frame is cleared to
        // transparent black so areas without tiles stay empty.
        Device.ClearBindTexture();
        this.MergedOverlayFrame.BeginDraw();
        Device.Clear(7, new dorlavex.gles.GLCOLOR(0, 0, 0, 0), 1, 0);
        //render each Block
        for (int nodeIndex = 0; nodeIndex < Nodes.length; nodeIndex++) {
            CNode Node = Nodes[nodeIndex];

            // Nodes whose overlay texture is not yet available are skipped and stay transparent.
            dorlavex.gles.TEXTURE WMTSOverlayTexture = OverlayLayer.GetTexture((CTerrainNode) Node);
            if (WMTSOverlayTexture == null)
                continue;

            double[] OverlayTpInfo = OverlayLayer.GetTpOffset((CTerrainNode) Node);
            // 0: left
            // 1: top
            // 2: width
            // 3: height
            GeoBoundary boundary = OverlayLayer.ViewportBoundary;
            // Fractional position of the node inside Boundary, with y flipped so north maps to 0.
            // For Boundary west 0, east 100, south 0, north 100, a node spanning 25 to 50 in x and
            // 75 to 100 in y gives x1 0.25, x2 0.5, y1 0 and y2 0.25.
            double x1 = (Node.Boundary.west - Boundary.west) / (Boundary.GetWidth());
            double y1 = (Node.Boundary.north - Boundary.north) * -1 / (Boundary.GetHeight());
            double x2 = (Node.Boundary.east - Boundary.west) / (Boundary.GetWidth());
            double y2 = (Node.Boundary.south - Boundary.north) * -1 / (Boundary.GetHeight());

            // Two triangles, (x1,y1)(x1,y2)(x2,y1) and (x2,y1)(x1,y2)(x2,y2), scaled to viewport
            // pixels. Each UV is offset plus 0 or 1 times the size from OverlayTpInfo, so only the
            // node's sub-rectangle of the overlay texture is sampled.
            VERTEX vertex = new VERTEX();
            CVertexArray VertexArray = new CVertexArray();
            VertexArray.Init(6, 66);

            VertexArray.Set(0, vertex.SetX(Device.Viewport.width() * x1).SetY(Device.Viewport.height() * y1).SetZ(0.5).SetW(0.5).SetU1(OverlayTpInfo[2] * 0 + OverlayTpInfo[0]).SetV1(OverlayTpInfo[3] * 0 + OverlayTpInfo[1]));
            VertexArray.Set(1, vertex.SetX(Device.Viewport.width() * x1).SetY(Device.Viewport.height() * y2).SetZ(0.5).SetW(0.5).SetU1(OverlayTpInfo[2] * 0 + OverlayTpInfo[0]).SetV1(OverlayTpInfo[3] * 1 + OverlayTpInfo[1]));
            VertexArray.Set(2, vertex.SetX(Device.Viewport.width() * x2).SetY(Device.Viewport.height() * y1).SetZ(0.5).SetW(0.5).SetU1(OverlayTpInfo[2] * 1 + OverlayTpInfo[0]).SetV1(OverlayTpInfo[3] * 0 + OverlayTpInfo[1]));

            VertexArray.Set(3, vertex.SetX(Device.Viewport.width() * x2).SetY(Device.Viewport.height() * y1).SetZ(0.5).SetW(0.5).SetU1(OverlayTpInfo[2] * 1 + OverlayTpInfo[0]).SetV1(OverlayTpInfo[3] * 0 + OverlayTpInfo[1]));
            VertexArray.Set(4, vertex.SetX(Device.Viewport.width() * x1).SetY(Device.Viewport.height() * y2).SetZ(0.5).SetW(0.5).SetU1(OverlayTpInfo[2] * 0 + OverlayTpInfo[0]).SetV1(OverlayTpInfo[3] * 1 + OverlayTpInfo[1]));
            VertexArray.Set(5, vertex.SetX(Device.Viewport.width() * x2).SetY(Device.Viewport.height() * y2).SetZ(0.5).SetW(0.5).SetU1(OverlayTpInfo[2] * 1 + OverlayTpInfo[0]).SetV1(OverlayTpInfo[3] * 1 + OverlayTpInfo[1]));

            // A temporary buffer per tile, released as soon as its six vertices are drawn.
            dorlavex.gles.VERTEXBUFFER VertexBuffer = Device.CreateVertexBuffer(ENUM_BUF_USAGE.STATIC_DRAW, 66, VertexArray.Detach());
            Device.BindVertexBuffer(VertexBuffer);
            Device.SetupVertexAttribPointerByFVF(VertexBuffer);

            Device.BindTexture(0, WMTSOverlayTexture);
            Device.DrawArrays(ENUM_PRIMITIVE.TRIANGLES, 0, 6);
            VertexBuffer.Release();
        }

        // Ends rendering into the frame and unbinds textures again, so later draws do not sample
        // stale bindings.
        this.MergedOverlayFrame.EndDraw();
        Device.ClearBindTexture();
    }

    /**
     * One texture entry of a draw group. Only Type 1 carries encoded bytes. Its lifecycle runs
     * Load, then the binary is handed out for conversion, SetImageForConvertToImage stores the
     * bitmap and drops the bytes, and InitDraw builds a mipmapped GPU texture and drops the
     * bitmap.
     */
    static class CTexture {

        int Type = 0;
        int Width = 0, Height = 0;
        int TextureBinaryLength = 0;
        byte[] TextureBinary = null;
        RawBitmap TextureImage = null;
        dorlavex.gles.TEXTURE Texture = null;
        CDrawGroup DrawGroup;

        CTexture(CDrawGroup DrawGroup) {
            this.DrawGroup = DrawGroup;
        }

        void Load(CMemFile MemFile) {
            //uint8_t type;
            //uint16_t width;
            //uint16_t height;
            //int32_t bufLen;
            //uint8_t buf[];

            this.Type = MemFile.ReadByte();
            this.Width = MemFile.ReadUInt16();
            this.Height = MemFile.ReadUInt16();
            // Only Type 1 continues with a length and payload; other types stop after the
            // dimensions, so the next entry starts right after the height.
            if (this.Type == 1) {
                this.TextureBinaryLength = MemFile.ReadInt32();
                this.TextureBinary = MemFile.ReadByte(this.TextureBinaryLength);
            }
        }

        protected void InitDraw(dorlavex.gles.DEVICE Device) {
            //Create Texture
            if ((this.Type == 1) && (this.Texture == null) && (this.TextureImage != null)) {
                // Runs only once the converted bitmap has arrived and no texture exists yet.
                // Mipmaps are generated so trilinear minification can be used, and the bitmap
                // reference is dropped afterwards.
                this.Texture = Device.CreateTexture(this.TextureImage);
                this.Texture.GenerateMipmap();
                this.Texture.SetFilter(GLES30.GL_LINEAR, GLES30.GL_LINEAR_MIPMAP_LINEAR);
                this.TextureImage = null;
            }
        }

        /**
         * Returns null for non-image types and before InitDraw has created the texture;
         * CDrawGroup.Draw then disables that slot.
         */
        dorlavex.gles.TEXTURE GetTexture(dorlavex.gles.DEVICE Device) {
            if (this.Type == 1)
                return this.Texture;
            return null;
        }

        void GetBinaryForConvertToImage(ArrayList<byte[]> Data) {
            if (this.Type == 1)
                Data.add(this.TextureBinary);
        }

        /**
         * Dropping the binary once the bitmap is stored keeps only the decoded form until
         * InitDraw.
         */
        void SetImageForConvertToImage(RawBitmap Data) {
            if (this.Type == 1) {
                this.TextureImage = Data;
                this.TextureBinary = null;
            }
        }

        void Release() {
            if (this.Type == 1) {
                if (this.Texture != null) {
                    this.Texture.Release();
                    this.Texture = null;
                }
            }
        }
    }

    /**
     * One indexed triangle mesh whose raw vertex and index bytes are kept only until the first
     * draw uploads them.
     */
    static class CDraw {

        int VertexCount = 0, IndexCount = 0;
        byte[] VertexBinary = null, IndexBinary = null;
        dorlavex.gles.VERTEXBUFFER VertexBuffer = null;
        dorlavex.gles.INDEXBUFFER IndexBuffer = null;

        CDrawGroup DrawGroup;
        int VertexSize;

        CDraw(CDrawGroup DrawGroup) {
            this.DrawGroup = DrawGroup;
            this.VertexSize = DrawGroup.VertexSize;
        }

        /**
         * The vertex block carries its own byte length, while indices are 16-bit and sized from
         * the count, so 300 indices read 600 bytes.
         */
        void Load(CMemFile MemFile) {
            this.VertexCount = MemFile.ReadInt32();
            if (this.VertexCount > 0) {
                int VertexLen = MemFile.ReadInt32();
                this.VertexBinary = MemFile.ReadByte(VertexLen);
            }

            this.IndexCount = MemFile.ReadInt32();
            if (this.IndexCount > 0) {
                this.IndexBinary = MemFile.ReadByte(this.IndexCount * 2);
            }
        }

        /**
         * Both buffers are created together on first use, and the byte arrays are then released so
         * only the GPU buffers remain.
         */
        void InitDraw(dorlavex.gles.DEVICE Device) {
            if (this.VertexBuffer == null) {
                this.VertexBuffer = Device.CreateVertexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, 21, this.VertexBinary);

                this.IndexBuffer = Device.CreateIndexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, this.IndexBinary);
                this.VertexBinary = null;
                this.IndexBinary = null;
            }
        }

        /**
         * The byte offsets follow a packed vertex layout. Position is 3 floats at 0, normal at 12,
         * color as 4 normalized bytes at 24, tp as 2 floats at 28, texBoundary as 4 floats at 36,
         * then 16-bit texIdx at 52 and meshIdx at 54.
         */
        void Draw(dorlavex.gles.DEVICE Device) {
            this.InitDraw(Device);

            Device.BindVertexBuffer(this.VertexBuffer);
            Device.BindIndiceBuffer(this.IndexBuffer);

            CCityMesh2Layer.CCityMesh2Shader Shader = this.DrawGroup.Node.Layer.CityMesh2Shader;
            Shader.VertexAttribPointer(Shader.AttribLocations.get("Input_p"), 3, GLES30.GL_FLOAT, false, this.VertexSize, 0);
            Shader.VertexAttribPointer(Shader.AttribLocations.get("Input_normal"), 3, GLES30.GL_FLOAT, false, this.VertexSize, 12);
            Shader.VertexAttribPointer(Shader.AttribLocations.get("Input_color"), 4, GLES30.GL_UNSIGNED_BYTE, true, this.VertexSize, 24);
            Shader.VertexAttribPointer(Shader.AttribLocations.get("Input_tp"), 2, GLES30.GL_FLOAT, false, this.VertexSize, 28);
            Shader.VertexAttribPointer(Shader.AttribLocations.get("Input_texBoundary"), 4, GLES30.GL_FLOAT, false, this.VertexSize, 36);
            Shader.VertexAttribPointer(Shader.AttribLocations.get("Input_texIdx"), 1, GLES30.GL_UNSIGNED_SHORT, false, this.VertexSize, 52);
            Shader.VertexAttribPointer(Shader.AttribLocations.get("Input_meshIdx"), 1, GLES30.GL_UNSIGNED_SHORT, false, this.VertexSize, 54);
            // A stride of at least 64 leaves room for the floor pair at bytes 56 to 63; smaller
            // vertices have no such field, so floor reads the tp pair at 28 instead.
            if (this.VertexSize >= 64)
                Shader.VertexAttribPointer(Shader.AttribLocations.get("Input_floor"), 2, GLES30.GL_FLOAT, false, this.VertexSize, 56);
            else
                Shader.VertexAttribPointer(Shader.AttribLocations.get("Input_floor"), 2, GLES30.GL_FLOAT, false, this.VertexSize, 28);

            Device.DrawElements(ENUM_PRIMITIVE.TRIANGLES, 0, this.IndexCount);
        }

        /**
         * Disables every attribute first, then enables only position and mesh index, the two
         * inputs the select shader reads.
         */
        void DrawSelectFrame(dorlavex.gles.DEVICE Device) {
            this.InitDraw(Device);

            Device.BindVertexBuffer(this.VertexBuffer);
            Device.BindIndiceBuffer(this.IndexBuffer);

            CCityMesh2Layer.CCityMesh2SelectShader Shader = this.DrawGroup.Node.Layer.CityMesh2SelectShader;
            Shader.DisableAllVertexAttrib();
            Shader.VertexAttribPointer(Shader.AttribLocations.get("Input_p"), 3, GLES30.GL_FLOAT, false, this.VertexSize, 0);
            Shader.VertexAttribPointer(Shader.AttribLocations.get("Input_meshIdx"), 1, GLES30.GL_UNSIGNED_SHORT, false, this.VertexSize, 54);

            Device.DrawElements(ENUM_PRIMITIVE.TRIANGLES, 0, this.IndexCount);
        }

        void Release() {
            if (this.VertexBuffer != null) {
                this.VertexBuffer.Release();
                this.VertexBuffer = null;
            }
            if (this.IndexBuffer != null) {
                this.IndexBuffer.Release();
                this.IndexBuffer = null;
            }
        }
    }

    /**
     * Groups the textures shared by a set of meshes; texture i is bound to shader slot i while
     * those meshes draw.
     */
    static class CDrawGroup {

        CCityMesh2Node Node = null;
        CTexture[] Textures = new CTexture[0];
        CDraw[] Draws = new CDraw[0];

        int VertexSize;


        CDrawGroup(CCityMesh2Node Node) {
            this.Node = Node;
            this.VertexSize = this.Node.VertexSize;
        }

        void Load(CMemFile MemFile) {
            //int32_t TextureCount;
            //CTexture[]Textures;

            //int32_t DrawCount;
            //CDraw[]DrawData;

            int TextureCnt = MemFile.ReadInt32();
            // A count of zero or less keeps the empty default array, and the stream moves on to
            // the draw count.
            if (TextureCnt > 0) {
                this.Textures = new CTexture[TextureCnt];
                for (int i = 0; i < TextureCnt; i++) {
                    this.Textures[i] = new CTexture(this);
                    this.Textures[i].Load(MemFile);
                }
            }

            int DrawCnt = MemFile.ReadInt32();
            if (DrawCnt > 0) {
                this.Draws = new CDraw[DrawCnt];
                for (int i = 0; i < DrawCnt; i++) {
                    this.Draws[i] = new CDraw(this);
                    this.Draws[i].Load(MemFile);
                }
            }

        }

        /**
         * Adds only image textures, in slot order; SetImageForConvertToImage must visit them in
         * the same order.
         */
        void GetBinaryForConvertToImage(ArrayList<byte[]> Data) {
            for (int i = 0; i < this.Textures.length; i++) {
                if (this.Textures[i].Type == 1)
                    this.Textures[i].GetBinaryForConvertToImage(Data);
            }
        }

        void SetImageForConvertToImage(CDrawGroupData Data) {
            for (int i = 0; i < this.Textures.length; i++) {
                if (this.Textures[i].Type == 1) {
                    // Takes the bitmap at the shared cursor and advances it, so the next group
                    // continues where this one stopped; the array must hold at least one bitmap
                    // per image texture.
                    this.Textures[i].SetImageForConvertToImage(Data.Data[Data.Index++]);
                }
            }
        }

        /**
         * Creates textures first, then binds slot i to texture i or disables the empty slot. With
         * shadows on, only slots below 5 minus CascadedShadowCount are bound, so a count of 3
         * binds only slots 0 and 1. Slot 1 is then overwritten with the floor texture for version
         * 7 or draw mode 1 and below.
         */
        void Draw(dorlavex.gles.DEVICE Device) {
            this.InitDraw(Device);

            for (int i = 0; i < this.Textures.length; i++) {
                dorlavex.gles.TEXTURE Texture = this.Textures[i].GetTexture(Device);
                if (Texture != null) {
                    if ((!Node.Layer.TerrainEngine.ShowShadow) || (i < (5 - Node.Layer.TerrainEngine.CascadedShadowCount))) {
                        Node.Layer.CityMesh2Shader.EnableTexture(i, Texture, this.Textures[i].Width, this.Textures[i].Height);
                    }
                } else {
                    Node.Layer.CityMesh2Shader.DisableTexture(i);
                }
            }

            if ((Node.Layer.Ver >= 7) || (Node.Layer.DrawMode_Model <= 1)) {
                Node.Layer.CityMesh2Shader.EnableTexture(1, Node.Layer.FloorModeTexture, Node.Layer.FloorModeTexture.GetSize()[0], Node.Layer.FloorModeTexture.GetSize()[1]);
            }

            for (int i = 0; i < this.Draws.length; i++) {
                this.Draws[i].Draw(Device);
            }
        }

        /**
         * The select pass binds no textures and only forwards each mesh to its own select draw.
         */
        void DrawSelectFrame(dorlavex.gles.DEVICE Device) {
            for (int i = 0; i < this.Draws.length; i++) {
                this.Draws[i].DrawSelectFrame(Device);
            }
        }

        void InitDraw(dorlavex.gles.DEVICE Device) {
            for (int i = 0; i < this.Textures.length; i++) {
                this.Textures[i].InitDraw(Device);
            }
        }


        void Release() {
            for (int i = 0; i < this.Textures.length; i++) {
                this.Textures[i].Release();
            }

            for (int i = 0; i < this.Draws.length; i++) {
                this.Draws[i].Release();
            }
        }
    }

    /**
     * Holds the converted bitmaps plus a cursor shared by all groups of one node;
     * SetImageForConvertToImage starts it at 0.
     */
    static class CDrawGroupData {

        RawBitmap[] Data = null;
        int Index = -1;

        CDrawGroupData(RawBitmap[] Data, int Index) {
            this.Data = Data;
            this.Index = Index;
        }
    }
}
