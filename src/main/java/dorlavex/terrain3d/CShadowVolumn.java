/*
 * Holds the vertices of one mesh placed at Center and draws them as plain triangles. On the first
 * Draw the CVertexArray is detached into a byte array and uploaded to a stream-draw vertex buffer
 * that later draws reuse. Release destroys only that buffer, so the next Draw uploads the kept
 * bytes again. Each draw positions the mesh by the offset from the frustum's position to Center,
 * combined with the caller's world matrix.
 */
package dorlavex.terrain3d;

import dorlavex.geometry3d.Geo3DFrustum;
import dorlavex.geometry3d.Geo3DPoint;
import dorlavex.gles.CVertexArray;
import dorlavex.gles.DEVICE;
import dorlavex.gles.ENUM_BUF_USAGE;
import dorlavex.gles.ENUM_FVF;
import dorlavex.gles.ENUM_PRIMITIVE;
import dorlavex.gles.Matrix4;
import dorlavex.gles.VERTEXBUFFER;

public class CShadowVolumn
{
    private CTerrainEngine TerrainEngine = null;
    private CVertexArray VertexArray = null;
    private int VertexCount = 0;                        // source build vertex count

    private Geo3DPoint Center = null;

    /**
     * Set only by the five-argument constructor and 0 otherwise; GetFVF returns it as given.
     */
    private int FVF = 0;

    private int WallBoundsVertexCount = 0;
    private int WallHolesVertexCount = 0;

    private int BottomVertexCount = 0;
    private int TopVertexCount = 0;

    private int WallBoundsVertexOffset = 0;
    private int WallHolesVertexOffset = 0;

    private int BottomVertexOffset = 0;
    private int TopVertexOffset = 0;

    // render info
    private VERTEXBUFFER VertexBuffer = null;
    private byte[] VertexData = null;                   // detached from VertexArray on the first build

    // ==============================================================================================

    CShadowVolumn(CTerrainEngine TerrainEngine, CVertexArray VertexArray, int VertexCount, Geo3DPoint Center)
    {
        this.TerrainEngine = TerrainEngine;

        this.VertexArray = VertexArray;
        this.VertexCount = VertexCount;

        this.Center = Center;
    }

    CShadowVolumn(CTerrainEngine TerrainEngine, CVertexArray VertexArray, int VertexCount, Geo3DPoint Center, int FVF)
    {
        this(TerrainEngine, VertexArray, VertexCount, Center);

        this.FVF = FVF;
    }

    // ==============================================================================================

    public VERTEXBUFFER GetVertexBuffer() { return VertexBuffer; }
    public int GetVertexCount() { return VertexCount; }
    public Geo3DPoint GetCenter() { return Center; }

    public int GetFVF() { return FVF; }

    public int GetWallBoundsVertexCount() { return WallBoundsVertexCount; }
    public int GetWallHolesVertexCount() { return WallHolesVertexCount; }

    public int GetBottomVertexCount() { return BottomVertexCount; }
    public int GetTopVertexCount() { return TopVertexCount; }

    public int GetWallBoundsVertexOffset() { return WallBoundsVertexOffset; }
    public int GetWallHolesVertexOffset() { return WallHolesVertexOffset; }

    public int GetBottomVertexOffset() { return BottomVertexOffset; }
    public int GetTopVertexOffset() { return TopVertexOffset; }
    // ==============================================================================================

    private void InitDraw(DEVICE Device)
    {
        // Returns at once while a buffer exists, so the upload happens once per buffer lifetime.
        if(VertexBuffer != null)
            return;

        // The array is detached only once, when the buffer is first built; its bytes are kept so
        // a Draw after Release can build the buffer again.
        if(VertexData == null)
            VertexData = VertexArray.Detach();
        VertexBuffer = Device.CreateVertexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, ENUM_FVF.XYZ, VertexData);
    }

    public void Draw(DEVICE Device, Matrix4 WorldMatrix, Geo3DFrustum Frustum)
    {
        InitDraw(Device);

        Matrix4 _WorldMatrix = new Matrix4();
        // The offset is computed in double before the float cast, so the translation stays small
        // near the eye even when both positions are large; for Center (1000, 500, 0) and eye (990,
        // 500, 0) it is (10, 0, 0).
        _WorldMatrix.setTranslate((float)(Center.x-Frustum.Pos.x), (float)(Center.y-Frustum.Pos.y), (float)(Center.z-Frustum.Pos.z));
        // The combined matrix is set on the device before the null check below, so the world
        // matrix changes even when nothing is drawn.
        _WorldMatrix.multiply(WorldMatrix);
        Device.SetWorldMatrix(_WorldMatrix);

        // If the device returned no buffer, VertexBuffer is still null here and nothing is drawn.
        if(VertexBuffer != null)
        {
            TerrainEngine.DefaultShader.UseProgram();

            Device.BindVertexBuffer(VertexBuffer);
            Device.SetupVertexAttribPointerByFVF(VertexBuffer);
            // Draws VertexCount vertices from index 0, each three consecutive vertices forming one
            // triangle.
            Device.DrawArrays(ENUM_PRIMITIVE.TRIANGLES, 0, VertexCount);
        }
    }

    public void Release()
    {
        // Only the GPU buffer is destroyed; VertexData keeps the bytes, and the null reset lets
        // InitDraw build a new buffer on the next Draw.
        if(VertexBuffer != null)
        {
            VertexBuffer.Destroy();
            VertexBuffer = null;
        }
    }
}
