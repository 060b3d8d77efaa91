/*
 * Loads, draws and refines one tile of a level-of-detail tree of textured 3D meshes. ImportHeader
 * parses the tile's binary header into child bounding spheres, mesh bytes, a submesh table and
 * decoded images. InitDraw turns those into GPU buffers and textures, and Draw binds them submesh
 * by submesh, optionally blending a merged overlay texture that MergeOverlay renders from
 * overlapping terrain nodes. IsResolutionOk turns each child's radius into screen pixels, and
 * AdjustTreeExpand and AdjustTreeCollapse use it to request children nearest first or fold
 * subtrees back into this node, recording draw-list changes in CUpdateData. ChildLoaded finishes
 * an expansion once every child has loaded; Status 2 means loaded, 3 means children were
 * requested, and the layer's Ver decides which header fields exist and whether loading goes
 * through TreeManager.
 */
package dorlavex.terrain3d;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import dorlavex.common.CFileLoader;
import dorlavex.common.CMemFile;
import dorlavex.common.RawBitmap;
import dorlavex.geometry.GeoBoundary;
import dorlavex.geometry3d.Geo3DFrustum;
import dorlavex.geometry3d.Geo3DPoint;
import dorlavex.gles.CVertexArray;
import dorlavex.gles.DEVICE;
import dorlavex.gles.ENUM_BUF_USAGE;
import dorlavex.gles.ENUM_FRAMEBUFFER_TYPE;
import dorlavex.gles.ENUM_FVF;
import dorlavex.gles.ENUM_PRIMITIVE;
import dorlavex.gles.FRAMEBUFFER;
import dorlavex.gles.GLCOLOR;
import dorlavex.gles.INDEXBUFFER;
import dorlavex.gles.Matrix4;
import dorlavex.gles.TEXTURE;
import dorlavex.gles.VERTEX;
import dorlavex.gles.VERTEXBUFFER;

/**
 * ChildrenId, ChildrenNodeInfo and, while they exist, Children are index-aligned: slot i of each
 * describes the same child, so any removal must be applied to all of them together.
 */
class CAcute3DNode extends CNode {

    /**
     * Reset at the start of every AdjustTreeCollapse pass and set when this node re-added itself
     * to the draw list, so the root's distance check skips such a child in the same pass.
     */
    boolean IsAdded = false;

    /**
     * Filled from the header only when the layer version is 5 or higher; otherwise it stays empty.
     */
    int EntityIds[] = new int[0];
    int EntityIdCount = 0;

    //下一層的Id及其要顯示的範圍
    CResolutionInfo ChildrenNodeInfo[] = null;

    /**
     * Four parallel arrays, one entry per submesh: which vertex/index buffer pair to bind, the
     * first index and index count for DrawElements, and which texture to use (out-of-range means
     * untextured).
     */
    int SubMeshCount = 0;
    int[] SubMeshVexBufferIndex = null;
    int[] SubMeshIndexOffset = null;
    int[] SubMeshIndexCount = null;
    int[] SubMeshTextureIndex = null;

    /**
     * Raw vertex and index bytes are kept after upload, so InitDraw can rebuild the GPU buffers
     * after Release has nulled them.
     */
    int VertexBufferCount = 0;
    byte[][] VertexBinary = null;
    byte[][] IndexBinary = null;

    /**
     * A slot stays null when its image bytes could not be decoded; InitDraw then creates no
     * texture and Draw renders that submesh untextured.
     */
    int TextureCount = 0;
    RawBitmap[] Images = new RawBitmap[0];

    /**
     * Vertex format code read from the header and passed unchanged to CreateVertexBuffer for every
     * mesh buffer.
     */
    int FVF = 0;
    VERTEXBUFFER VertexBuffer[] = null;
    INDEXBUFFER IndexBuffer[] = null;
    TEXTURE Texture[] = null;

    /**
     * Offscreen target holding this tile's merged overlay image; Draw samples it on texture unit 1
     * only when it is non-null.
     */
    FRAMEBUFFER MergedOverlayFrame = null;
    /**
     * Highest terrain OverlayTextureSN already merged into MergedOverlayFrame; MergeOverlay
     * redraws only when a larger one appears, and ReleaseOverlayFrame resets it to 0.
     */
    int OverlayTextureUpdateSN = 0;
    /**
     * Square side length of MergedOverlayFrame in pixels; 0 means no frame has been sized yet.
     */
    int TextureWidth = 0;
    int TextureHeight = 0;
    /**
     * Line geometry for DrawBoundingVolume, built on first use and then reused.
     */
    VERTEXBUFFER BoundingVolumeVertexBuffer = null;

    CAcute3DLayer Layer;

    /**
     * The layer is cast once here, so any layer other than a CAcute3DLayer fails at construction.
     */
    CAcute3DNode(CLayer pLayer) {
        super(pLayer);
        Layer = (CAcute3DLayer) pLayer;
    }


    /**
     * Adds no URLs: all mesh and image data for this node is read in ImportHeader, and ImportBody
     * does nothing.
     */
    @Override
    protected void CollectBodyDataUrl(List<String> Urls, List<CFileLoader.FILELOADER_DATA> Types) {

    }


    /**
     * Reads the header in a fixed order; every read depends on the previous ones, so fields cannot
     * be reordered without changing the stream format.
     */
    @Override
    protected void ImportHeader(CMemFile MemFile) {

        // ChildrenId must already hold at least ChildCnt entries, because each child record takes
        // its Id from it.
        int ChildCnt = MemFile.ReadInt32();

        ChildrenNodeInfo = new CResolutionInfo[ChildCnt];
        for (int i = 0; i < ChildCnt; i++) {
            ChildrenNodeInfo[i] = new CResolutionInfo();
            // Each child record is five float64 values: minimum range, sphere radius, then sphere
            // center x, y, z.
            ChildrenNodeInfo[i].Id = ChildrenId.get(i);
            ChildrenNodeInfo[i].MinRange = MemFile.ReadFloat64();
            ChildrenNodeInfo[i].Radius = MemFile.ReadFloat64();
            ChildrenNodeInfo[i].Center.x = MemFile.ReadFloat64();
            ChildrenNodeInfo[i].Center.y = MemFile.ReadFloat64();
            ChildrenNodeInfo[i].Center.z = MemFile.ReadFloat64();
        }

        // Entity ids exist only from version 5: an unsigned 16-bit count followed by that many
        // int32 ids.
        if (Layer.Ver >= 5) {
            EntityIdCount = MemFile.ReadUInt16();
            EntityIds = new int[EntityIdCount];
            for (int i = 0; i < EntityIdCount; i++)
                EntityIds[i] = MemFile.ReadInt32();
        }

        // From version 4 the header carries the tile's geographic extent as west, north, east,
        // south.
        if (Layer.Ver >= 4) {
            Boundary = new dorlavex.geometry.GeoBoundary();
            Boundary.west = MemFile.ReadFloat64();
            Boundary.north = MemFile.ReadFloat64();
            Boundary.east = MemFile.ReadFloat64();
            Boundary.south = MemFile.ReadFloat64();
        }

        // Vertex blocks come as a count, then all byte lengths, then all byte blocks.
        FVF = MemFile.ReadInt32();

        // VertexBufferCount is assigned inside the array size expression, so the field and the
        // array length always match.
        int VexLength[] = new int[VertexBufferCount = MemFile.ReadInt32()];
        for (int i = 0; i < VertexBufferCount; i++)
            VexLength[i] = MemFile.ReadInt32();
        VertexBuffer = new VERTEXBUFFER[VertexBufferCount];
        VertexBinary = new byte[VertexBufferCount][];
        for (int i = 0; i < VertexBufferCount; i++) {
            VertexBinary[i] = MemFile.ReadByte(VexLength[i]);
        }

        // Index blocks reuse VertexBufferCount, giving exactly one index block per vertex block;
        // the int32 values read here are byte lengths, not index counts.
        int IndexCount[] = new int[VertexBufferCount];
        for (int i = 0; i < VertexBufferCount; i++)
            IndexCount[i] = MemFile.ReadInt32();
        IndexBuffer = new INDEXBUFFER[VertexBufferCount];
        IndexBinary = new byte[VertexBufferCount][];
        for (int i = 0; i < VertexBufferCount; i++) {
            IndexBinary[i] = MemFile.ReadByte(IndexCount[i]);
        }

        // Each submesh is four int32 values: buffer index, index offset, index count and texture
        // index.
        SubMeshCount = MemFile.ReadInt32();
        SubMeshVexBufferIndex = new int[SubMeshCount];
        SubMeshIndexOffset = new int[SubMeshCount];
        SubMeshIndexCount = new int[SubMeshCount];
        SubMeshTextureIndex = new int[SubMeshCount];
        for (int i = 0; i < SubMeshCount; i++) {
            SubMeshVexBufferIndex[i] = MemFile.ReadInt32();
            SubMeshIndexOffset[i] = MemFile.ReadInt32();
            SubMeshIndexCount[i] = MemFile.ReadInt32();
            SubMeshTextureIndex[i] = MemFile.ReadInt32();
        }

        // Images come as a count, then all byte lengths, then the encoded image bytes, decoded
        // with BitmapFactory.
        int ImageLength[] = new int[TextureCount = MemFile.ReadInt32()];
        for (int i = 0; i < TextureCount; i++)
            ImageLength[i] = MemFile.ReadInt32();
        Texture = new TEXTURE[TextureCount];
        Images = new RawBitmap[TextureCount];
        for (int i = 0; i < TextureCount; i++) {

            // A decode failure returns null rather than throwing, so one bad image leaves only its
            // own slot empty.
            Bitmap Result = BitmapFactory.decodeStream(new ByteArrayInputStream(MemFile.ReadByte(ImageLength[i])));
            if (Result == null) {
                Images[i] = null;
                continue;
            }
            // The Bitmap is recycled right after the RawBitmap is built, so the RawBitmap
            // constructor is the only place that can read its pixels.
            Images[i] = new RawBitmap(Result, RawBitmap.TYPE.RGB);
            Result.recycle();
        }
    }

    /**
     * Assembles four little-endian bytes into an int and reinterprets the bits as an IEEE float;
     * for example bytes 00 00 80 3F give 0x3F800000, which is 1.0f.
     */
    private float Byte2Float(byte[] buffer, int index) {
        int l;
        l = buffer[index + 0] & 0xFF;
        l |= ((buffer[index + 1] << 8) & 0xFFFF);
        l |= ((buffer[index + 2] << 16) & 0xFFFFFF);
        l |= ((buffer[index + 3] << 24) & 0xFFFFFFFF);
        return Float.intBitsToFloat(l);
    }

    /**
     * Nothing to import here, since ImportHeader already read every field of this node.
     */
    @Override
    protected void ImportBody(Object Data) {


    }


    /**
     * Creates GPU objects lazily and only for empty slots, so calling it on every Draw costs only
     * the null checks once everything exists; it returns true in every case.
     */
    @Override
    protected boolean InitDraw(DEVICE Device) {

        //Init the Vertex/Index buffer
        for (int i = 0; i < VertexBufferCount; i++) {
            // A buffer nulled by Release is recreated from the kept bytes on the next call.
            if (VertexBinary[i] != null && VertexBuffer[i] == null) {
                VertexBuffer[i] = Device.CreateVertexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, FVF, VertexBinary[i]);
            }

            if (IndexBinary[i] != null && IndexBuffer[i] == null) {
                IndexBuffer[i] = Device.CreateIndexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, IndexBinary[i]);
            }
        }

        //Init the Texture
        for (int i = 0; i < Images.length; i++) {
            // Texture and Images are both sized TextureCount in ImportHeader, so the same index is
            // valid in both arrays.
            if (Images[i] != null && Texture[i] == null) {
                Texture[i] = Device.CreateTexture(Images[i]);
                if (Texture[i] != null) {
                    Texture[i].SetAddress(GLES20.GL_REPEAT, GLES20.GL_REPEAT);
                    Texture[i].SetFilter(GLES20.GL_LINEAR, GLES20.GL_LINEAR);
                } else {
                    dorlavex.common.Utility.alert("Acute3DNode", "CreateTexture failure !");
                }
            }
        }

        return true;
    }

    @Override
    protected void DrawNodePostprocessing() {

    }

    /**
     * Draws every submesh of this tile with the mesh shader, positioned relative to the camera.
     */
    @Override
    protected void Draw(DEVICE Device, Matrix4 WorldMatrix, Geo3DFrustum Frustum, float TerrainAlpha, Object Obj) {

        // The root carries no mesh of its own, so nothing is drawn for it.
        if (IsRootNode())
            return;

        // Subtracting the camera position in doubles first keeps the float translation small, so
        // float precision is spent near the camera rather than on large world coordinates.
        Geo3DPoint Offset = this.Offset.Sub(Frustum.Pos);
        Matrix4 _WorldMatrix = new Matrix4();
        _WorldMatrix.setTranslate((float) Offset.x, (float) Offset.y, (float) Offset.z);
        _WorldMatrix.multiply(WorldMatrix);
        Device.SetWorldMatrix(_WorldMatrix);

        // Buffers and textures must exist before the binding loop below, which only logs and skips
        // when a slot is null.
        InitDraw(Device);

        // Tracks the last vertex/index pair bound, so consecutive submeshes that share a buffer
        // skip rebinding; -1 forces a bind on the first submesh.
        int CurVexIndex = -1;

        CAcute3DLayer.CAcute3DShader Shader = Layer.Acute3DShader;
        CTerrainLayer.Overlay OverLayLayer = Layer.GetOverlayLayer();
        // The overlay is blended only when the layer has an overlay and MergeOverlay has produced
        // a frame; otherwise the shader is told not to draw it.
        if (OverLayLayer != null && MergedOverlayFrame != null) {
            Shader.Uniforms.SetUniform("DrawOverlay", true);
            Shader.Uniforms.SetUniform("OverlayOpacity", new float[]{OverLayLayer.Alpha / 255f});

            // The node's own map-space height is used for all four corners, so the overlay quad
            // lies at the tile's elevation.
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

            // Corners are made relative to Offset, the same origin as the mesh vertices, so the
            // shader can compare them with vertex positions directly.
            TopLeft = TopLeft.Sub(this.Offset);
            TopRight = TopRight.Sub(this.Offset);
            BottomRight = BottomRight.Sub(this.Offset);
            BottomLeft = BottomLeft.Sub(this.Offset);
            Shader.Uniforms.SetUniform("TopLeft", TopLeft.x, TopLeft.y, TopLeft.z);
            Shader.Uniforms.SetUniform("TopRight", TopRight.x, TopRight.y, TopRight.z);
            Shader.Uniforms.SetUniform("BottomRight", BottomRight.x, BottomRight.y, BottomRight.z);
            Shader.Uniforms.SetUniform("BottomLeft", BottomLeft.x, BottomLeft.y, BottomLeft.z);

            // Texture unit 1 holds the overlay and unit 0 the mesh texture; without a texture the
            // overlay flag is turned back off so the shader never samples an empty unit.
            if (MergedOverlayFrame.Texture != null) {
                Shader.EnableTexture(1, MergedOverlayFrame.Texture);
            } else {
                Shader.Uniforms.SetUniform("DrawOverlay", false);
                Log.e("CAcute3DNode.Draw", "MergedOverlayFrame.Texture is null");
            }
        } else
            Shader.Uniforms.SetUniform("DrawOverlay", false);

        // Submeshes are drawn in header order; a bad one is logged and skipped while the rest
        // still draw.
        for (int i = 0; i < SubMeshCount; i++) {

            int VertexBufferIndex = SubMeshVexBufferIndex[i];
            int iTextureIndex = SubMeshTextureIndex[i];

            // The buffer index must be valid for both arrays; a negative or too large value skips
            // the submesh before any array access.
            if (VertexBufferIndex < 0 || VertexBufferIndex >= VertexBuffer.length || VertexBufferIndex >= IndexBuffer.length) {
                dorlavex.common.Utility.WriteLogToConsole("Acute3DNode.Draw", "NO VERTEXBUFFER!!!!");
                continue;
            }

            // CurVexIndex is updated only after a successful vertex bind, so a missing buffer is
            // retried on each later submesh that uses it.
            if (CurVexIndex != VertexBufferIndex) {
                if (VertexBuffer[VertexBufferIndex] != null) {
                    Device.BindVertexBuffer(VertexBuffer[VertexBufferIndex]);
                    CurVexIndex = VertexBufferIndex;
                } else {
                    dorlavex.common.Utility.WriteLogToConsole("Acute3DNode.Draw", "NO VERTEXBUFFER!!!!");
                }

                if (IndexBuffer[VertexBufferIndex] != null)
                    Device.BindIndiceBuffer(IndexBuffer[VertexBufferIndex]);
                else {
                    dorlavex.common.Utility.WriteLogToConsole("Acute3DNode.Draw", "NO INDEXBUFFER!!!!");
                }
            }

            // The texture index is range-checked because a submesh may name no texture or one that
            // failed to decode; UseTexture 0 then leaves it untextured.
            if (iTextureIndex >= 0 && iTextureIndex < Texture.length && Texture[iTextureIndex] != null) {
                Shader.Uniforms.SetUniform("UseTexture", new float[]{1f});
                Shader.EnableTexture(0, Texture[iTextureIndex]);
            } else {
                Shader.Uniforms.SetUniform("UseTexture", new float[]{0f});
                dorlavex.common.Utility.WriteLogToConsole("Acute3DNode.Draw", "NO TEXTURE!!!!");
            }

            // Before version 5 each vertex is 36 bytes: position as three floats at 0, color as
            // four normalized unsigned bytes at 24, texture coordinates as two floats at 28; bytes
            // 12 to 23 feed no attribute here.
            if (Layer.Ver < 5) {
                Shader.VertexAttribPointer(Shader.AttribLocations.get("Input_p"), 3, GLES20.GL_FLOAT, false, 36, 0);
                Shader.VertexAttribPointer(Shader.AttribLocations.get("Input_color"), 4, GLES20.GL_UNSIGNED_BYTE, true, 36, 24);
                Shader.VertexAttribPointer(Shader.AttribLocations.get("Input_tp1"), 2, GLES20.GL_FLOAT, false, 36, 28);
                Shader.DisableVertexAttrib(Shader.AttribLocations.get("Input_bidx"));
            } else {
                // From version 5 each vertex grows to 40 bytes, adding one unsigned short at byte
                // 36 for Input_bidx; the other attributes keep their offsets.
                Shader.VertexAttribPointer(Shader.AttribLocations.get("Input_p"), 3, GLES20.GL_FLOAT, false, 40, 0);
                Shader.VertexAttribPointer(Shader.AttribLocations.get("Input_color"), 4, GLES20.GL_UNSIGNED_BYTE, true, 40, 24);
                Shader.VertexAttribPointer(Shader.AttribLocations.get("Input_tp1"), 2, GLES20.GL_FLOAT, false, 40, 28);
                Shader.VertexAttribPointer(Shader.AttribLocations.get("Input_bidx"), 1, GLES20.GL_UNSIGNED_SHORT, false, 40, 36);
            }

            // Draws SubMeshIndexCount[i] indices starting at SubMeshIndexOffset[i] of the bound
            // index buffer as a triangle list.
            if (!Device.DrawElements(ENUM_PRIMITIVE.TRIANGLES, SubMeshIndexOffset[i], SubMeshIndexCount[i])) {
                dorlavex.common.Utility.WriteLogToConsole("Acute3DNode.Draw", "Err\n");
            }
        }

        // Unbinding afterwards keeps this tile's textures from leaking into whatever is drawn
        // next.
        Device.ClearBindTexture();
    }

    /**
     * Draws an outline of the tile as lines for debugging, optionally labelled with Level_Id.
     */
    @Override
    protected void DrawBoundingVolume(DEVICE Device, Matrix4 WorldMatrix, Geo3DFrustum Frustum, boolean ShowID) {

        // The matrix only moves the line geometry from the camera-relative origin to this node's
        // Offset.
        Matrix4 _WorldMatrix = new Matrix4();
        _WorldMatrix.translate((float) (Offset.x - Frustum.Pos.x), (float) (Offset.y - Frustum.Pos.y), (float) (Offset.z - Frustum.Pos.z));
        Device.SetWorldMatrix(_WorldMatrix);

        boolean IsDrawWorldBounary = true;

        // The line geometry is built once and cached, so later changes to Boundary or AABox8Points
        // are not reflected.
        if (BoundingVolumeVertexBuffer == null) {
            CVertexArray VertexArray = new CVertexArray();

            Geo3DPoint c = Offset;

            VERTEX vertex = new VERTEX();

            if (IsDrawWorldBounary) {
                VertexArray.Init(8, 1);

                // The four boundary corners are placed at map height 100, converted to world XYZ,
                // then made relative to Offset like the mesh.
                Geo3DPoint LeftTop = new Geo3DPoint(Boundary.west, Boundary.north, 100);
                Geo3DPoint LeftBottom = new Geo3DPoint(Boundary.west, Boundary.south, 100);
                Geo3DPoint RightBottom = new Geo3DPoint(Boundary.east, Boundary.south, 100);
                Geo3DPoint RightTop = new Geo3DPoint(Boundary.east, Boundary.north, 100);

                Layer.TerrainEngine.WorldMapToWorldXYZ(LeftTop);
                Layer.TerrainEngine.WorldMapToWorldXYZ(LeftBottom);
                Layer.TerrainEngine.WorldMapToWorldXYZ(RightBottom);
                Layer.TerrainEngine.WorldMapToWorldXYZ(RightTop);

                // Pairs of vertices form one line each: 8 vertices give the four sides of the
                // rectangle, west, south, east and north edges in turn.
                VertexArray.Set(0, vertex.SetX(LeftTop.x - c.x).SetY(LeftTop.y - c.y).SetZ(LeftTop.z - c.z));
                VertexArray.Set(1, vertex.SetX(LeftBottom.x - c.x).SetY(LeftBottom.y - c.y).SetZ(LeftBottom.z - c.z));

                VertexArray.Set(2, vertex.SetX(LeftBottom.x - c.x).SetY(LeftBottom.y - c.y).SetZ(LeftBottom.z - c.z));
                VertexArray.Set(3, vertex.SetX(RightBottom.x - c.x).SetY(RightBottom.y - c.y).SetZ(RightBottom.z - c.z));

                VertexArray.Set(4, vertex.SetX(RightBottom.x - c.x).SetY(RightBottom.y - c.y).SetZ(RightBottom.z - c.z));
                VertexArray.Set(5, vertex.SetX(RightTop.x - c.x).SetY(RightTop.y - c.y).SetZ(RightTop.z - c.z));

                VertexArray.Set(6, vertex.SetX(RightTop.x - c.x).SetY(RightTop.y - c.y).SetZ(RightTop.z - c.z));
                VertexArray.Set(7, vertex.SetX(LeftTop.x - c.x).SetY(LeftTop.y - c.y).SetZ(LeftTop.z - c.z));
            } else {
                // 24 vertices give twelve edges: a ring through points 0 to 3, a ring through
                // points 4 to 7, and four edges joining point i to point i+4.
                VertexArray.Init(24, 1);

                VertexArray.Set(0, vertex.SetX(AABox8Points[0].x - c.x).SetY(AABox8Points[0].y - c.y).SetZ(AABox8Points[0].z - c.z));
                VertexArray.Set(1, vertex.SetX(AABox8Points[1].x - c.x).SetY(AABox8Points[1].y - c.y).SetZ(AABox8Points[1].z - c.z));
                VertexArray.Set(2, vertex.SetX(AABox8Points[1].x - c.x).SetY(AABox8Points[1].y - c.y).SetZ(AABox8Points[1].z - c.z));
                VertexArray.Set(3, vertex.SetX(AABox8Points[2].x - c.x).SetY(AABox8Points[2].y - c.y).SetZ(AABox8Points[2].z - c.z));
                VertexArray.Set(4, vertex.SetX(AABox8Points[2].x - c.x).SetY(AABox8Points[2].y - c.y).SetZ(AABox8Points[2].z - c.z));
                VertexArray.Set(5, vertex.SetX(AABox8Points[3].x - c.x).SetY(AABox8Points[3].y - c.y).SetZ(AABox8Points[3].z - c.z));
                VertexArray.Set(6, vertex.SetX(AABox8Points[3].x - c.x).SetY(AABox8Points[3].y - c.y).SetZ(AABox8Points[3].z - c.z));
                VertexArray.Set(7, vertex.SetX(AABox8Points[0].x - c.x).SetY(AABox8Points[0].y - c.y).SetZ(AABox8Points[0].z - c.z));

                VertexArray.Set(8, vertex.SetX(AABox8Points[4].x - c.x).SetY(AABox8Points[4].y - c.y).SetZ(AABox8Points[4].z - c.z));
                VertexArray.Set(9, vertex.SetX(AABox8Points[5].x - c.x).SetY(AABox8Points[5].y - c.y).SetZ(AABox8Points[5].z - c.z));
                VertexArray.Set(10, vertex.SetX(AABox8Points[5].x - c.x).SetY(AABox8Points[5].y - c.y).SetZ(AABox8Points[5].z - c.z));
                VertexArray.Set(11, vertex.SetX(AABox8Points[6].x - c.x).SetY(AABox8Points[6].y - c.y).SetZ(AABox8Points[6].z - c.z));
                VertexArray.Set(12, vertex.SetX(AABox8Points[6].x - c.x).SetY(AABox8Points[6].y - c.y).SetZ(AABox8Points[6].z - c.z));
                VertexArray.Set(13, vertex.SetX(AABox8Points[7].x - c.x).SetY(AABox8Points[7].y - c.y).SetZ(AABox8Points[7].z - c.z));
                VertexArray.Set(14, vertex.SetX(AABox8Points[7].x - c.x).SetY(AABox8Points[7].y - c.y).SetZ(AABox8Points[7].z - c.z));
                VertexArray.Set(15, vertex.SetX(AABox8Points[4].x - c.x).SetY(AABox8Points[4].y - c.y).SetZ(AABox8Points[4].z - c.z));

                VertexArray.Set(16, vertex.SetX(AABox8Points[0].x - c.x).SetY(AABox8Points[0].y - c.y).SetZ(AABox8Points[0].z - c.z));
                VertexArray.Set(17, vertex.SetX(AABox8Points[4].x - c.x).SetY(AABox8Points[4].y - c.y).SetZ(AABox8Points[4].z - c.z));
                VertexArray.Set(18, vertex.SetX(AABox8Points[1].x - c.x).SetY(AABox8Points[1].y - c.y).SetZ(AABox8Points[1].z - c.z));
                VertexArray.Set(19, vertex.SetX(AABox8Points[5].x - c.x).SetY(AABox8Points[5].y - c.y).SetZ(AABox8Points[5].z - c.z));
                VertexArray.Set(20, vertex.SetX(AABox8Points[2].x - c.x).SetY(AABox8Points[2].y - c.y).SetZ(AABox8Points[2].z - c.z));
                VertexArray.Set(21, vertex.SetX(AABox8Points[6].x - c.x).SetY(AABox8Points[6].y - c.y).SetZ(AABox8Points[6].z - c.z));
                VertexArray.Set(22, vertex.SetX(AABox8Points[3].x - c.x).SetY(AABox8Points[3].y - c.y).SetZ(AABox8Points[3].z - c.z));
                VertexArray.Set(23, vertex.SetX(AABox8Points[7].x - c.x).SetY(AABox8Points[7].y - c.y).SetZ(AABox8Points[7].z - c.z));
            }
            // The vertex array is handed over whole with position-only format, matching the
            // DrawArrays counts below.
            BoundingVolumeVertexBuffer = Device.CreateVertexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, ENUM_FVF.XYZ, VertexArray.Detach());
        }

        // Position-only lines use the engine's default shader rather than the mesh shader.
        Device.BindVertexBuffer(BoundingVolumeVertexBuffer);
        Device.SetupVertexAttribPointerByFVF(BoundingVolumeVertexBuffer);
        Layer.TerrainEngine.DefaultShader.UseProgram();

        if (IsDrawWorldBounary) {
            Device.DrawArrays(ENUM_PRIMITIVE.LINES, 0, 8);
        } else {
            Device.DrawArrays(ENUM_PRIMITIVE.LINES, 0, 24);
        }

        // The label is anchored at Offset and reads as Level, an underscore, then Id.
        if (ShowID) {
            Layer.TerrainEngine.Draw3DText(Offset, Level + "_" + Id, TEXTALIGN_TYPE.CENTER_VCENTER, new GLCOLOR(1f, 1f, 1f, 1f), new GLCOLOR(0f, 0f, 0f, 1f), 2, false, false);
        }
    }

    /**
     * Renders the overlay textures of every terrain node overlapping this tile into one square
     * framebuffer, so Draw can project a single texture over the mesh.
     */
    void MergeOverlay(DEVICE Device) {

        CTerrainLayer TerrainLayer = Layer.TerrainEngine.TerrainLayer;
        CTerrainLayer.Overlay OverLayLayer = Layer.GetOverlayLayer();

        if (OverLayLayer == null)
            return;

        // With no overlapping terrain nodes there is nothing to merge, and any existing frame is
        // left as it is.
        CNode[] Nodes = TerrainLayer.GetNodeByBoundary(Boundary);
        if (Nodes.length == 0)
            return;

        // Each overlapping terrain node is prepared for drawing and the newest overlay serial
        // number among them is found.
        int MaxOverlayTextureUpdateSN = -1;
        for (int i = 0; i < Nodes.length; i++) {
            CTerrainNode Node = (CTerrainNode) Nodes[i];
            Node.InitDraw(Device);

            if (Node.OverlayTextureSN > MaxOverlayTextureUpdateSN)
                MaxOverlayTextureUpdateSN = Node.OverlayTextureSN;
        }

        // If nothing newer than the last merge exists, the existing frame is reused; the stored
        // number is raised before drawing, so a later call with the same numbers returns early
        // whatever this draw's outcome.
        if (MaxOverlayTextureUpdateSN <= OverlayTextureUpdateSN)
            return;
        else
            OverlayTextureUpdateSN = MaxOverlayTextureUpdateSN;

        CTerrainEngine.CDefaultDrawShader DefaultDrawShader = Layer.TerrainEngine.DefaultShader;
        DefaultDrawShader.UseProgram();

        // Starts far above any expected tile size so the first node's size replaces it.
        double MinLen = 5000000.0;

        for (int i = 0; i < Nodes.length; i++) {
            double len = (Nodes[i].Boundary.GetHeight() + Nodes[i].Boundary.GetWidth()) / 2.0;

            if (len < MinLen)
                MinLen = len;
        }

        double thisLen = (Boundary.GetHeight() + Boundary.GetWidth()) / 2.0;
        // Size is one 256-pixel step per multiple of the smallest terrain tile, plus one, clamped
        // to 256..4096; for example a tile of mean side 2000 over nodes of 500 gives (4 + 1) * 256
        // = 1280.
        int TextureWidth = ((int) (thisLen / MinLen) + 1) * 256;
        if (TextureWidth < 256)
            TextureWidth = 256;
        if (TextureWidth > 4096)
            TextureWidth = 4096;

        int TextureHeight = TextureWidth;
        // A changed size releases the old frame so a new one of the right size is created below;
        // the same size reuses it.
        if (this.TextureWidth == 0 || TextureWidth != this.TextureWidth) {
            if (MergedOverlayFrame != null)
                MergedOverlayFrame.Release();

            this.TextureWidth = TextureWidth;
            this.TextureHeight = TextureHeight;
            MergedOverlayFrame = null;
        }

        if (MergedOverlayFrame == null) {
            MergedOverlayFrame = new FRAMEBUFFER(Device, this.TextureWidth, this.TextureHeight, false, 1f, ENUM_FRAMEBUFFER_TYPE.UNSIGNED_BYTE);
        }

        // Unbinding first keeps a texture bound elsewhere from being sampled while the framebuffer
        // is drawn.
        Device.ClearBindTexture();

        // If the framebuffer cannot start drawing, no quads are drawn and EndDraw is not called.
        if (MergedOverlayFrame.BeginDraw()) {
            GLCOLOR BackColor = new GLCOLOR(0f, 0f, 0f, 0f);

            // Clears to fully transparent black, so areas not covered by any terrain overlay add
            // nothing when blended.
            Device.Clear(7, BackColor, 1f, 0);

            for (int i = 0; i < Nodes.length; i++) {
                CNode Node = Nodes[i];
                TEXTURE WMTSOverlayTexture = OverLayLayer.GetTexture((CTerrainNode) Node);

                if (WMTSOverlayTexture != null) {
                    double[] OverlayTpInfo = OverLayLayer.GetTpOffset((CTerrainNode) Node);
                    GeoBoundary boundary = OverLayLayer.ViewportBoundary;

                    // Each terrain node's extent becomes fractions of this tile, with x measured
                    // east from west and y measured south from north; for example a tile from west
                    // 0 to east 100 and a node from 25 to 50 give x1 0.25 and x2 0.5.
                    double x1 = (Node.Boundary.west - Boundary.west) / Boundary.GetWidth();
                    double y1 = ((Node.Boundary.north - Boundary.north) * -1) / Boundary.GetHeight();
                    double x2 = (Node.Boundary.east - Boundary.west) / Boundary.GetWidth();
                    double y2 = ((Node.Boundary.south - Boundary.north) * -1) / Boundary.GetHeight();

                    CVertexArray VertexArray = new CVertexArray();
                    VertexArray.Init(4, 66);

                    VERTEX vertex = new VERTEX();
                    // Corners are the fractions scaled to the viewport; texture coordinates come
                    // from GetTpOffset as start u, start v, u span, v span, so corner (1,1) reads
                    // u0 + du and v0 + dv.
                    VertexArray.Set(0, vertex.SetX(Device.Viewport.width() * x1).SetY(Device.Viewport.height() * y1).SetZ(0.5).SetW(0.5).SetU1(OverlayTpInfo[0] + OverlayTpInfo[2] * 0).SetV1(OverlayTpInfo[1] + OverlayTpInfo[3] * 0));
                    VertexArray.Set(1, vertex.SetX(Device.Viewport.width() * x1).SetY(Device.Viewport.height() * y2).SetZ(0.5).SetW(0.5).SetU1(OverlayTpInfo[0] + OverlayTpInfo[2] * 0).SetV1(OverlayTpInfo[1] + OverlayTpInfo[3] * 1));
                    VertexArray.Set(2, vertex.SetX(Device.Viewport.width() * x2).SetY(Device.Viewport.height() * y1).SetZ(0.5).SetW(0.5).SetU1(OverlayTpInfo[0] + OverlayTpInfo[2] * 1).SetV1(OverlayTpInfo[1] + OverlayTpInfo[3] * 0));
                    VertexArray.Set(3, vertex.SetX(Device.Viewport.width() * x2).SetY(Device.Viewport.height() * y2).SetZ(0.5).SetW(0.5).SetU1(OverlayTpInfo[0] + OverlayTpInfo[2] * 1).SetV1(OverlayTpInfo[1] + OverlayTpInfo[3] * 1));

                    byte[] VertexData = VertexArray.Detach();

                    VERTEXBUFFER VertexBuffer = Device.CreateVertexBuffer(ENUM_BUF_USAGE.STATIC_DRAW, 66, VertexData);
                    Device.BindVertexBuffer(VertexBuffer);
                    Device.SetupVertexAttribPointerByFVF(VertexBuffer);

                    // Two triangles, 0-1-2 and 2-1-3, cover the quad spanned by the four corners.
                    short[] IndexArray = new short[]{0, 1, 2, 2, 1, 3};
                    INDEXBUFFER IndexBuffer = Device.CreateIndexBuffer(ENUM_BUF_USAGE.STATIC_DRAW, IndexArray);
                    Device.BindIndiceBuffer(IndexBuffer);

                    Device.BindTexture(0, WMTSOverlayTexture);
                    Device.DrawElements(ENUM_PRIMITIVE.TRIANGLES, 0, 6);

                    // The per-quad buffers are released right after the draw, so each quad creates
                    // and frees its own GPU buffers.
                    VertexBuffer.Release();
                    IndexBuffer.Release();
                }
            }
            MergedOverlayFrame.EndDraw();
        }

        Device.ClearBindTexture();
    }


    /**
     * Returns true when this node already has enough detail for the view, or is not visible, and
     * false when a child should be loaded or drawn instead.
     */
    @Override
    protected boolean IsResolutionOk(Geo3DFrustum Frustum, int Width, int Height) {

        if (IsRootNode())
            return false;

        if (SubMeshCount == 0)
            return false;

        // An invisible node counts as fine, so neither expansion nor its own children are needed
        // for it.
        if (!IsVisible(Frustum, false))
            return true;

        int ChildCnt = ChildrenId.size();
        for (int i = 0; i < ChildCnt; i++) {
            // Distance is measured to the surface of each child's bounding sphere; zero or less
            // means the camera is inside it.
            double Distance = Frustum.Pos.Distance(ChildrenNodeInfo[i].Center) - ChildrenNodeInfo[i].Radius;

            //相機比包絡球還要靠內，所以無解析度之說!
            if (Distance <= 0.0)
                return false;

            // For example with 1000 units of distance, a 1000-pixel screen and fovy 1.0 rad,
            // tan(0.5) * 2 is about 1.093 units per pixel, so a radius of 50 covers about 45.7
            // pixels.
            double MeterPerPixel = GetMeterPerPixelByDistance(Frustum, Distance, Height);
            double Pixels = ChildrenNodeInfo[i].Radius / MeterPerPixel;
            Pixels = Pixels * Layer.ResolutionScale;

            // Scaled by the layer's ResolutionScale and compared with the child's MinRange: 45.7
            // pixels against a MinRange of 40 returns false, so that child is needed.
            if (Pixels > ChildrenNodeInfo[i].MinRange)
                return false;
        }

        return true;
    }

    /**
     * Fovy goes to Math.tan and must therefore be in radians; Distance and ScreenHeight must be
     * positive for a meaningful result.
     */
    double GetMeterPerPixelByDistance(Geo3DFrustum Frustum, double Distance, int ScreenHeight) {

        /*
         * Full Height     = tan(fov/2) * Dist2Eye * 2
         * Meter Per Pixel = Full Height / Screen Height
         */
        double TAN_FOV_DIV_2_TIME2 = Math.tan(Frustum.fovy / 2.0) * 2.0;
        return TAN_FOV_DIV_2_TIME2 * Distance / ScreenHeight;

    }

    /**
     * Frees every GPU object while keeping the decoded bytes and images, so a later InitDraw can
     * rebuild them; the arrays must already exist, which ImportHeader ensures.
     */
    @Override
    protected void Release() {
        for (int i = 0; i < VertexBuffer.length; i++) {
            if (VertexBuffer[i] != null) {
                VertexBuffer[i].Release();
                VertexBuffer[i] = null;
            }
        }

        for (int i = 0; i < IndexBuffer.length; i++) {
            if (IndexBuffer[i] != null) {
                IndexBuffer[i].Release();
                IndexBuffer[i] = null;
            }
        }

        for (int i = 0; i < Texture.length; i++) {
            if (Texture[i] != null) {
                Texture[i].Release();
                Texture[i] = null;
            }
        }

        ReleaseOverlayFrame();
    }

    /**
     * Resetting the serial number to 0 makes the next MergeOverlay redraw as soon as any terrain
     * overlay number is above 0.
     */
    void ReleaseOverlayFrame() {
        if (MergedOverlayFrame != null) {
            MergedOverlayFrame.Release();
            MergedOverlayFrame = null;
        }

        OverlayTextureUpdateSN = 0;
    }

    /**
     * Called with the Id of a child whose load finished; once all children are loaded, this node
     * is swapped for them in the draw list.
     */
    @Override
    protected void ChildLoaded(String Id) {
        // A node whose own Id is "-999" returns at once and takes no part in this bookkeeping.
        if ("-999".equals(this.Id))
            return;

        boolean AllChildrenLoaded = true;
        if (Layer.Ver >= 2) {
            Layer.TreeManager.Receive(Id);
        }
        // Any null slot or any child not yet at status 2 means the set is incomplete.
        for (int i = 0; i < Children.size(); i++) {
            if (Children.get(i) == null || Children.get(i).Status != 2/* NODESTATUS.LOADED */) {
                AllChildrenLoaded = false;
                break;
            }
        }
        // The result is stored on the node so AdjustTreeExpand can stop requesting children once
        // all of them have loaded.
        AllChildLoaded = AllChildrenLoaded;

        Layer.AdjustTreeListen.AdjustTree_NodeLoadCompleted(Id);
        CUpdateData UpdateData = new CUpdateData();

        // When every child is loaded, this node becomes loaded again and is removed from the draw
        // list so its children can take its place.
        if (AllChildrenLoaded) {
            Status = 2;
            UpdateData.DelNodeIds.add(this.Id);
        }

        if (Children.size() > 0) {
            // For the version 2 root, only loaded children that have not finished their own
            // children and are not already drawn are added.
            if (Layer.Ver >= 2 && IsRootNode()) {
                for (int i = 0; i < Children.size(); i++) {
                    if (Children.get(i) != null && Children.get(i).Status == 2/* NODESTATUS.LOADED */ && !Children.get(i).AllChildLoaded && !Layer.AdjustTreeListen.AdjustTree_IsDrawNode(Children.get(i).Id)) {
                        UpdateData.AddNodes.add(Children.get(i));
                    }
                }
            } else {
                // Children are checked in reverse order so removing one does not shift the indices
                // still to be visited.
                if (AllChildrenLoaded) {
                    //Remove children whose data does not exist
                    for (int i = Children.size() - 1; i > -1; i--) {
                        if (!Children.get(i).IsNodeDataOk() && Children.get(i).Boundary != null) {
                            // A missing child whose boundary overlaps the layer's area cancels the
                            // whole swap: deletions and all children are dropped, so this node
                            // stays drawn and nothing is added.
                            if (GeoBoundary.DoIntersectRect(Children.get(i).Boundary, Layer.Boundary) != null) {
                                UpdateData.DelNodeIds.clear();
                                ChildrenId.clear();
                                Children.clear();
                                break;
                            }

                            // A missing child outside the layer's area is dropped from all three
                            // lists at the same index to keep them aligned.
                            ChildrenId.remove(i);
                            // Shifts later entries left; the array keeps its length, so its last
                            // slot repeats the previous last entry.
                            System.arraycopy(ChildrenNodeInfo, i + 1, ChildrenNodeInfo, i, ChildrenNodeInfo.length - i - 1);
                            Children.remove(i);
                        }
                    }

                    // All surviving children are drawn in place of this node.
                    for (int i = 0; i < Children.size(); i++)
                        UpdateData.AddNodes.add(Children.get(i));
                }
            }

            //Add the Update data to Node Add list
            Layer.AdjustTreeListen.AdjustTree_UpdateDrawNodes(UpdateData);

            //Add Children nodes to Layer to create NodeData
            Layer.SendUpdateData(UpdateData);
        }
    }

    /**
     * @param Frustum    Camera
     * @param Width      Screen Width
     * @param Height     Screen Height
     * @param UpdateData UpdateData
     * @return number of changed nodes
     */
    @Override
    protected int AdjustTreeCollapse(Geo3DFrustum Frustum, int Width, int Height, CUpdateData UpdateData) {

        // Only loaded or expanding nodes can collapse; nodes still loading report no change.
        if (Status < 2)
            return 0;

        int Ret = 0;
        // IsAdded is cleared on each pass and set again only if this node re-adds itself below.
        IsAdded = false;
        //已達到解析度則開始遞迴刪除子節點
        if (IsResolutionOk(Frustum, Width, Height)) {
            //有在收取資料或有子節點資料
            if (Children.size() > 0) {
                // Status 3 means the children were requested but are not all loaded yet, so their
                // loads are aborted and the node returns to loaded.
                if (Status == 3) {
                    for (int i = 0; i < Children.size(); i++) {
                        if (Layer.Ver >= 2)
                            Layer.TreeManager.Abort(ChildrenId.get(i) + "");
                        else
                            Children.get(i).Abort();
                    }
                    Children.clear();
                    Status = 2/*.LOADED*/;
                } else {
                    // Otherwise the loaded subtree is folded back: its leaves leave the draw list
                    // and this node rejoins it.
                    List<CNode> Leafs = new ArrayList<CNode>();

                    //取得子孫節點
                    GetLeafNodes(Leafs);
                    //讓自己在刷圖時出現
                    UpdateData.AddNodes.add(this);
                    IsAdded = true;

                    for (int i = 0; i < Leafs.size(); i++)
                        UpdateData.DelNodeIds.add(Leafs.get(i).Id);
                    //將自已所有的子孫節點移除
                    SetAllPosterityUnused();

                    //將自已所有的子孫引用移除
                    Children.clear();
                }

                // Each collapsed node counts once, whichever branch was taken.
                Ret++;
                AllChildLoaded = false;
            }
        } else {
            if (Status == 2/*.LOADED*/ && Children.size() > 0) {
                // The null test is part of the loop condition, so iteration stops at the first
                // null child slot.
                for (int i = 0; i < Children.size() && Children.get(i) != null; i++) {
                    Ret += Children.get(i).AdjustTreeCollapse(Frustum, Width, Height, UpdateData);
                }
            }

            // The version 2 root additionally drops children the camera has moved away from, even
            // when resolution says they are still needed.
            if (Layer.Ver >= 2 && IsRootNode()) {
                List<String> Leafs = new ArrayList<String>();

                for (int i = 0; i < Children.size(); i++) {

                    if (Children.get(i) != null && !((CAcute3DNode) Children.get(i)).IsAdded && Children.get(i).Status == 2/* NODESTATUS.LOADED */) {
                        // More than 3000 units from a child's sphere surface collapses that
                        // child's subtree; the slot is set to null so AdjustTreeExpand can create
                        // it again.
                        double Dist = Frustum.Pos.Distance(ChildrenNodeInfo[i].Center) - ChildrenNodeInfo[i].Radius;
                        if (Dist > 3000) {
                            Ret += ((CAcute3DNode) Children.get(i)).Force_Collapse(Leafs);
                            Children.set(i, null);
                        }
                    }
                }

                // If anything was dropped, the root itself is drawn again to cover the removed
                // area.
                if (Leafs.size() > 0) {
                    UpdateData.AddNodes.add(this);
                    for (int i = 0; i < Leafs.size(); i++)
                        UpdateData.DelNodeIds.add(Leafs.get(i));

                    AllChildLoaded = false;
                    Ret++;
                }
            }
        }

        return Ret;
    }

    /**
     * Collapses this node's whole subtree depth first, appending every descendant's Id before its
     * own and aborting each load; the count includes this node, so a node with two leaf children
     * returns 3.
     */
    protected int Force_Collapse(List<String> DelNodeIds) {
        int Ret = 0;
        int iLength = Children.size();
        if (iLength > 0) {
            // Children are visited from last to first before the list is cleared.
            for (int i = iLength - 1; i > -1; i--) {
                Ret += ((CAcute3DNode) Children.get(i)).Force_Collapse(DelNodeIds);
            }
        }
        Children.clear();
        // This node's Id is added after all of its descendants' Ids.
        DelNodeIds.add(Id);

        if (Layer.Ver >= 2)
            Layer.TreeManager.Abort(Id + "");
        else
            Abort();
        Ret++;
        return Ret;
    }

    @Override
    protected int AdjustTreeExpand(Geo3DFrustum Frustum, int Width, int Height) {

        if (Status < 2)
            return 0;

        if (ChildrenId.size() == 0)
            return 0;

        // Stops when the listener reports no remaining node budget, so expansion never requests
        // more than the listener allows.
        if (Layer.AdjustTreeListen.AdjustTree_NodeRemainingCount() <= 0)
            return 0;

        int Ret = 0;

        // The version 2 root always expands; any other node expands only when loaded and its
        // resolution is not yet enough.
        if ((Layer.Ver >= 2 && IsRootNode()) || (Status == 2/* .LOADED */ && !IsResolutionOk(Frustum, Width, Height))) {

            if (Children.size() > 0) {
                //排序使其可以依據距離順序遞回，來達到先Load離自已較近的Node
                List<Double> Distances = new ArrayList<Double>();
                List<Integer> Indexs = new ArrayList<Integer>();

                // Existing children are collected with their distance from the camera to their
                // bounding box, skipping null slots.
                for (int i = 0; i < Children.size(); i++) {
                    if (Children.get(i) != null) {
                        Distances.add(Children.get(i).AABox.Distance(Frustum.Pos));
                        Indexs.add(i);
                    }
                }

                // An exchange sort orders distances ascending while moving the matching indices
                // the same way, keeping each pair together.
                if (Distances.size() > 1) {
                    for (int i = 0; i < Distances.size() - 1; i++) {
                        for (int j = i + 1; j < Distances.size(); j++) {
                            if (Distances.get(i) > Distances.get(j)) {
                                double temp = Distances.get(i);
                                Distances.set(i, Distances.get(j));
                                Distances.set(j, temp);

                                int temp1 = Indexs.get(i);
                                Indexs.set(i, Indexs.get(j));
                                Indexs.set(j, temp1);
                            }
                        }
                    }
                }

                // Children are expanded nearest first, so the node budget is spent on the closest
                // tiles.
                for (int i = 0; i < Indexs.size(); i++) {
                    Ret += Children.get(Indexs.get(i)).AdjustTreeExpand(Frustum, Width, Height);
                }
            }

            //當沒有更小的子孫了就往上，所以ChildrenList會是0
            if (ChildrenId.size() == 0) {
                return Ret;
            }

            if (AllChildLoaded) {
                return Ret;
            }

            //假如這個父節點還沒有送出子節點，就不能送子節點
            if (!IsRootNode() && Children.size() > 0) {
                return Ret;
            }

            //假如Parent還沒送出子節點，就不能送子節點
            if (Parent != null && !Parent.IsRootNode() && !Parent.AllChildLoaded) {
                return Ret;
            }

            // The flags are reset here, and send records whether any child request was made this
            // pass.
            boolean send = false;
            AllChildLoaded = false;

            //產生下一層的Node
            for (int i = 0; i < ChildrenId.size(); i++) {
                // Each child's radius in pixels is computed once and stored on the child for use
                // by the loader.
                double Dist = Frustum.Pos.Distance(ChildrenNodeInfo[i].Center) - ChildrenNodeInfo[i].Radius;
                double MeterPerPixel = GetMeterPerPixelByDistance(Frustum, Dist, Height);
                double Pixels = ChildrenNodeInfo[i].Radius / MeterPerPixel;

                if (Layer.Ver >= 2 && IsRootNode()) {

                    // The version 2 root reuses its child slots, creating a child only where a
                    // slot is missing or was nulled by a collapse.
                    if (i >= Children.size() || Children.get(i) == null) {
                        CNode Child = Layer.NewNode();

                        Child.Id = ChildrenId.get(i) + "";
                        Child.Level = (Level > -1) ? Level + 1 : -1;
                        // Row is parsed from the Id, so child Ids must be decimal integer strings;
                        // Level stays -1 when this node's Level is -1.
                        Child.Row = Integer.parseInt(Child.Id);
                        Child.Col = -1;
                        Child.ParentId = Id;
                        Child.Parent = this;

                        if (i >= Children.size())
                            Children.add(i, Child);
                        else
                            Children.set(i, Child);
                    }

                    // Only children that have not started loading are pushed, and those more than
                    // 3000 units from the camera stay unsent until a later pass.
                    if (Children.get(i).Status == 0/* NODESTATUS.NONE */) {
                        //太遠的子節點先不送出
                        if (Dist > 3000) {
                            continue;
                        }

                        ((CAcute3DNode) Children.get(i)).RadiusInPixels = Pixels;

                        Layer.TreeManager.Push(Children.get(i));

                        send = true;
                    }
                } else {
                    // Other nodes create every child at once and append it, so the new child sits
                    // at index i only because Children was empty, which the check above ensures
                    // for non-root nodes.
                    CNode Child = Layer.NewNode();

                    Child.Id = ChildrenId.get(i) + "";
                    Child.Level = (Level > -1) ? Level + 1 : -1;
                    Child.Row = Integer.parseInt(Child.Id);
                    Child.Col = -1;
                    Child.ParentId = Id;
                    Child.Parent = this;
                    ((CAcute3DNode) Child).RadiusInPixels = Pixels;

                    Children.add(Child);

                    // Version 2 queues the child with TreeManager; older versions load its header
                    // directly.
                    if (Layer.Ver >= 2)
                        Layer.TreeManager.Push(Children.get(i));
                    else
                        Child.LoadHeader();

                    send = true;
                }
            }
            // After any request, version 2 starts fetching, the node enters status 3, and one
            // change is counted.
            if (send) {
                if (Layer.Ver >= 2)
                    Layer.TreeManager.AutoGetData();
                Status = 3;
                Ret++;
            }
        }

        return Ret;
    }

    @Override
    protected void ImportFromParentGUI() {

    }

    @Override
    protected void NodeLoaded() {

    }
}
