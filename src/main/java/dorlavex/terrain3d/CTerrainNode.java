/*
 * Builds and renders one quadtree terrain tile on a spherical earth. ImportHeader reads a 35 × 35
 * height grid and hands it to CalculateData, which turns it into CPU buffers: positions relative
 * to the tile centroid, normals, slope direction and angle, heights, an oriented box and a
 * bounding sphere. InitDraw uploads those buffers to the GPU on demand. MergeOverlay must run
 * before Draw so that one 256 × 256 merged overlay texture exists for each layer overlay window.
 * IsVisible and IsResolutionOk use the box and sphere for horizon, frustum and screen-size tests,
 * and Release frees GPU resources but keeps the CPU data so the tile can be uploaded again.
 */
package dorlavex.terrain3d;

import android.opengl.GLES30;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import dorlavex.common.CFileLoader;
import dorlavex.common.CMemFile;
import dorlavex.geometry.GeoBoundary;
import dorlavex.geometry.GeoPoint;
import dorlavex.geometry3d.Geo3DFrustum;
import dorlavex.geometry3d.Geo3DPoint;
import dorlavex.geometry3d.Geo3DSphere;
import dorlavex.gles.CVertexArray;
import dorlavex.gles.DEVICE;
import dorlavex.gles.ENUM_BUF_USAGE;
import dorlavex.gles.ENUM_FVF;
import dorlavex.gles.ENUM_PRIMITIVE;
import dorlavex.gles.FRAMEBUFFER;
import dorlavex.gles.GLCOLOR;
import dorlavex.gles.Matrix4;
import dorlavex.gles.TEXTURE;
import dorlavex.gles.VERTEX;
import dorlavex.gles.VERTEXBUFFER;

/**
 * Fields fall into three groups: geometry produced by CalculateData (counts, binaries, box and
 * sphere), GPU objects that InitDraw creates from that geometry and Release frees, and the merged
 * overlay textures this node owns.
 */
class CTerrainNode extends CNode {

	int                 FVF                       = 0;
	/**
	 * Set to 1225 (35 × 35) by CalculateData; every per-vertex binary is sized from it.
	 */
	int                 VertexCount               = 0;
	/**
	 * Always 6144 + 32 × 4 × 6 = 6912, because it is computed before the pole indices are added to
	 * PartIndexCount.
	 */
	int                 TotalIndexCount           = 0;
	/**
	 * Surface indices that come before the skirt range: 6144 (32 × 32 cells × 6), or 6336 for
	 * first-row and last-row tiles, which add 32 × 6 pole indices.
	 */
	int                 PartIndexCount            = 0;
	/**
	 * Lon/lat extent derived from Level, Row and Col rather than read from the file; MergeOverlay
	 * passes the reciprocals of its width and height to the merge shader.
	 */
	GeoBoundary         WGS84Boundary             = new GeoBoundary();
	/**
	 * 1225 height samples in metres, added to the sphere radius; rows are 35 samples apart.
	 */
	FloatBuffer         Dem                       = null;
	GeoPoint            Center                    = new GeoPoint();
	/**
	 * True for tiles in the first or the last row of their level.
	 */
	boolean             IsPole                    = false;

	/**
	 * GPU copies of the matching binaries below; InitDraw creates all five together whenever
	 * PosVertexBuffer is null.
	 */
	VERTEXBUFFER        PosVertexBuffer           = null;
	VERTEXBUFFER        NormalVertexBuffer        = null;
	VERTEXBUFFER        SlopeDirVertexBuffer      = null;
	VERTEXBUFFER        SlopeAngVertexBuffer      = null;
	VERTEXBUFFER        HeightVertexBuffer        = null;
	/**
	 * Native-order CPU data written by CalculateData: 3 floats per vertex for positions and
	 * normals, 1 float per vertex for slope direction, slope angle and height. Release does not
	 * clear these.
	 */
	ByteBuffer          PosVertexBinary           = null;
	ByteBuffer          SlopeDirBinary            = null;
	ByteBuffer          SlopeAngBinary            = null;
	ByteBuffer          HeightBinary              = null;
	ByteBuffer          NormalVertexBinary        = null;
	int                 OverlayTextureSN          = 0;
	/**
	 * Overwritten by Draw on each call with the camera-relative translation it passes to the
	 * device.
	 */
	Matrix4             WorldMatrix               = new Matrix4();

	/**
	 * Longest chord from the tile centre to its four corners on the reference sphere; terrain
	 * height is not included.
	 */
	double              BoundingSphereRadius      = 0;
	/**
	 * Centred on Offset with BoundingSphereRadius; IsResolutionOk measures camera distance against
	 * it.
	 */
	Geo3DSphere         BoundingSphere            = null;

	/**
	 * Line list of the 12 box edges, built on the first DrawBoundingVolume call and kept until
	 * Release.
	 */
	VERTEXBUFFER        BoundingVolumeVertexBuffer = null;

	// for merging overlay
	boolean             OverlayMergerNeedUpdated  = true;
	/**
	 * After MergeOverlay, entry k holds the rendered overlays for Layer.OverlayWindows entry k,
	 * and the list has exactly as many entries as there are windows.
	 */
	final List<TEXTURE> MergedOverlayTexture      = new ArrayList<TEXTURE>();
	/**
	 * Created by MergeOverlay and bound to texture unit 1 for every pass in Draw.
	 */
	TEXTURE             MergedMaskOverlayTexture  = null;

	/**
	 * The constructor's layer argument after a single cast, so any layer that is not a
	 * CTerrainLayer fails at construction with ClassCastException.
	 */
	CTerrainLayer       Layer;

	CTerrainNode(CLayer Layer) {
		super(Layer);
		this.Layer = (CTerrainLayer) Layer;
		// Starts empty; ImportHeader fills it from the file header.
		Boundary = new GeoBoundary();
	}

	/**
	 * Renders the tile once per merged overlay texture, clipping each pass with a scissor to that
	 * texture's overlay window. Positions, normals, the layer's shared texture coordinates and
	 * heights are bound as attributes. The index buffer is issued in separate calls: the surface,
	 * the skirts, and two 96-index pole ranges. InitDraw runs first, so GPU buffers exist whenever
	 * CPU data does; this method throws instead of skipping when they are still missing.
	 */
	@Override
	protected void Draw(final DEVICE Device, final Matrix4 WorldMatrix, final Geo3DFrustum Frustum, final float BaseLayerAlpha, final Object Obj) {

		// Attribute locations are looked up by name in this shader for each binding below.
		CTerrainLayer.CTerrainShader p = Layer.TerrainShader;

		// create the vertex buffers if needed
		InitDraw(Device);

		if (PosVertexBuffer == null || Layer.SurfaceIndexBuffer == null)
			throw new RuntimeException("CTerrainNode::Draw err3");

		// pass world matrix to shader
		this.WorldMatrix.setIdentity();
		// The subtraction is done in double before the float cast, and vertex data is stored
		// relative to Offset. The values that reach the GPU therefore stay close to the camera
		// instead of being at earth-radius magnitude.
		this.WorldMatrix.translate((float) (this.Offset.x - Frustum.Pos.x), (float) (this.Offset.y - Frustum.Pos.y), (float) (this.Offset.z - Frustum.Pos.z));
		Device.SetWorldMatrix(this.WorldMatrix);

		boolean NeedWaterInfo = p.NeedWaterInfoUniform;
		VERTEXBUFFER BindNodePosVertexBuffer = this.PosVertexBuffer;
		VERTEXBUFFER BindNodeNormalVertexBuffer = this.NormalVertexBuffer;
		// Both pole bindings point at the node's own position buffer, so once the null check below
		// passes, both pole blocks run on every pass.
		VERTEXBUFFER BindNorthPolePosVertexBuffer = this.PosVertexBuffer;
		VERTEXBUFFER BindSouthPolePosVertexBuffer = this.PosVertexBuffer;

		if (BindNodePosVertexBuffer == null || BindNodeNormalVertexBuffer == null)
			throw new RuntimeException("CTerrainNode::Draw err1");

		// The mask goes to unit 1 once for all passes; unit 0 receives each window's merged
		// texture inside the loop.
		Device.BindTexture(1, MergedMaskOverlayTexture);

		// Indexing OverlayWindows with i relies on MergeOverlay having matched the list sizes.
		// With no merged textures the loop draws nothing.
		for (int i = 0 ; i < MergedOverlayTexture.size() ; ++i) {
			Device.SetScissor(Layer.OverlayWindows.get(i).Left, Layer.OverlayWindows.get(i).Bottom, Layer.OverlayWindows.get(i).Width, Layer.OverlayWindows.get(i).Height);
			Device.BindTexture(0, MergedOverlayTexture.get(i));

			// draw surface
			if (this.Row == (1 << this.Level) - 1) {
				// Row 2^Level − 1 is the last row of the level (for example Row 7 at Level 3),
				// which gets the south pole index buffer.
				Device.BindIndiceBuffer(Layer.SouthPoleIndexBuffer);
			} else {
				Device.BindIndiceBuffer(Layer.SurfaceIndexBuffer);
			}

			// bind vertex buffer
			Device.BindVertexBuffer(BindNodePosVertexBuffer);
			p.VertexAttribPointer(p.AttribLocations.get("Input_p"), 3, GLES30.GL_FLOAT, false, 0, 0);

			// bind normal buffer
			Device.BindVertexBuffer(BindNodeNormalVertexBuffer);
			p.VertexAttribPointer(p.AttribLocations.get("Input_normal"), 3, GLES30.GL_FLOAT, false, 0, 0);

			// bind texture pos buffer
			Device.BindVertexBuffer(this.Layer.TpVertexBuffer);
			p.VertexAttribPointer(p.AttribLocations.get("Input_tp1"), 2, GLES30.GL_FLOAT, false, 0, 0);

			// bind height buffer
			Device.BindVertexBuffer(this.HeightVertexBuffer);
			// The height attribute is bound only here; the pole blocks below keep this binding.
			p.VertexAttribPointer(p.AttribLocations.get("Input_height"), 1, GLES30.GL_FLOAT, false, 0, 0);

			// The same index buffer choice as above, made again right before the draws.
			Device.BindIndiceBuffer(this.Row == (1 << this.Level) - 1 ? Layer.SouthPoleIndexBuffer : Layer.SurfaceIndexBuffer);
			// Trace for a non-pole tile: PartIndexCount is 6144, so this call covers offsets
			// 0–5951 and the two pole calls cover 5952–6047 and 6048–6143. For a pole tile
			// PartIndexCount is 6336, so every split moves up by 192.
			Device.DrawElements(ENUM_PRIMITIVE.TRIANGLES, 0, PartIndexCount - 192);

			// The skirt range starts at PartIndexCount. For a non-pole tile that is 6912 − 6144 =
			// 768 indices: 32 cells on each of 4 sides, 6 indices per cell.
			Device.DrawElements(ENUM_PRIMITIVE.TRIANGLES, PartIndexCount, TotalIndexCount - PartIndexCount);

			// draw north pole
			if (BindNorthPolePosVertexBuffer != null) {
				// bind vertex buffer
				Device.BindVertexBuffer(BindNorthPolePosVertexBuffer);
				p.VertexAttribPointer(p.AttribLocations.get("Input_p"), 3, GLES30.GL_FLOAT, false, 0, 0);

				// bind texture pos buffer
				Device.BindVertexBuffer(this.Layer.TpVertexBuffer);
				p.VertexAttribPointer(p.AttribLocations.get("Input_tp1"), 2, GLES30.GL_FLOAT, false, 0, 0);

				// bind normal buffer
				Device.BindVertexBuffer(BindNodeNormalVertexBuffer);
				p.VertexAttribPointer(p.AttribLocations.get("Input_normal"), 3, GLES30.GL_FLOAT, false, 0, 0);

				// North pole range: 96 indices starting 192 before PartIndexCount.
				Device.DrawElements(ENUM_PRIMITIVE.TRIANGLES, PartIndexCount - 192, 96);
			}

			// draw south pole
			if (BindSouthPolePosVertexBuffer != null) {
				// bind vertex buffer
				Device.BindVertexBuffer(BindSouthPolePosVertexBuffer);
				p.VertexAttribPointer(p.AttribLocations.get("Input_p"), 3, GLES30.GL_FLOAT, false, 0, 0);

				// bind texture pos buffer
				Device.BindVertexBuffer(this.Layer.TpVertexBuffer);
				p.VertexAttribPointer(p.AttribLocations.get("Input_tp1"), 2, GLES30.GL_FLOAT, false, 0, 0);

				// bind normal buffer
				Device.BindVertexBuffer(BindNodeNormalVertexBuffer);
				p.VertexAttribPointer(p.AttribLocations.get("Input_normal"), 3, GLES30.GL_FLOAT, false, 0, 0);

				// South pole range: the 96 indices right after the north range, ending at
				// PartIndexCount.
				Device.DrawElements(ENUM_PRIMITIVE.TRIANGLES, PartIndexCount - 192 + 96, 96);
			}

		}
	}

	/**
	 * Draws the grid as lines with the layer's wireframe index buffer when vertex wireframe is on,
	 * optionally textured with the first merged overlay. Nothing is drawn without the layer's
	 * wireframe texture. Unlike Draw, it combines the camera-relative translation with the
	 * caller's WorldMatrix and binds no vertex buffers, so the attribute state must already be set
	 * up by the caller.
	 */
	protected void DrawWireframe(final DEVICE Device, final Matrix4 WorldMatrix, final Geo3DFrustum Frustum, final Object Obj, final int CurMaxLevel) {
		if (Layer.WireframeTexture == null)
			return;

		CTerrainLayer.CTerrainShader p = Layer.TerrainShader;
		DEVICE.CShaderProgram.UNIFORMS u = p.Uniforms;
		// create the vertex buffers if needed
		InitDraw(Device);

		if (PosVertexBuffer == null || Layer.SurfaceIndexBuffer == null)
			return;

		// pass frustum position to shader
		final Geo3DPoint Offset = this.Offset.Sub(Frustum.Pos);

		Matrix4 _WorldMatrix = new Matrix4();
		_WorldMatrix.setTranslate((float) Offset.x, (float) Offset.y, (float) Offset.z);
		_WorldMatrix.multiply(WorldMatrix);
		Device.SetWorldMatrix(_WorldMatrix);

		// Wireframe opacity goes into element 0 of BaseSamplerAlpha; a TpOffset of 0, 0, 1, 1 maps
		// the full texture.
		u.SetUniformForArray("BaseSamplerAlpha", 0, new float[] {Layer.DrawSetting.WireframeOpacity});
		u.SetUniform("TerrainTextureNum", new int[] {1});
		u.SetUniformForArray("TpOffset", 0, new int[] {0, 0, 1, 1});

		if (Layer.DrawSetting.VertexWireframe) {
			Device.BindIndiceBuffer(Layer.WireframeIndexBuffer);

			if (Layer.DrawSetting.VertexWireframeWithBaseOverlay) {
				// get(0) needs at least one merged texture; MergeOverlay either leaves one or
				// throws.
				Device.BindTexture(0, MergedOverlayTexture.get(0));
				u.SetUniform("BaseLayerSamplerEmpty", false);
			} else {
				Device.BindTexture(0, null);
				u.SetUniform("BaseLayerSamplerEmpty", true);
			}

			// The index count comes from the layer, because the wireframe index buffer is shared
			// by all tiles.
			Device.DrawElements(ENUM_PRIMITIVE.TERRAIN_LINES, 0, Layer.WireframeIndexBufferLength);
		}
	}

	/**
	 * Issues the first PartIndexCount indices of whatever index buffer is bound, using this tile's
	 * camera-relative transform. It binds no buffers itself, and the skirts, which follow that
	 * range, are not drawn.
	 */
	@Override
	protected void DrawZBuffer(DEVICE Device, Matrix4 WorldMatrix, Geo3DFrustum Frustum) {

		// create the vertex buffers if needed
		InitDraw(Device);

		if (this.PosVertexBuffer == null || Layer.SurfaceIndexBuffer == null)
			return;

		// pass frustum position to shader
		final Geo3DPoint Offset = this.Offset.Sub(Frustum.Pos);

		Matrix4 _WorldMatrix = new Matrix4();
		_WorldMatrix.setTranslate((float) Offset.x, (float) Offset.y, (float) Offset.z);
		_WorldMatrix.multiply(WorldMatrix);
		Device.SetWorldMatrix(_WorldMatrix);

		Device.DrawElements(ENUM_PRIMITIVE.TRIANGLES, 0, PartIndexCount);
	}

	/**
	 * Draws the same surface range as DrawZBuffer, with the TERRAIN primitive and zero terrain
	 * textures, then resets texture unit 0.
	 */
	@Override
	protected void DrawSelectFrame(final DEVICE Device, final Matrix4 WorldMatrix, final Geo3DFrustum Frustum) {

		// create the vertex buffers if needed
		InitDraw(Device);

		if (this.PosVertexBuffer == null || Layer.SurfaceIndexBuffer == null)
			return;

		final Geo3DPoint Offset = this.Offset.Sub(Frustum.Pos);

		// pass frustum position to shader
		Matrix4 _WorldMatrix = new Matrix4();
		_WorldMatrix.setTranslate((float) Offset.x, (float) Offset.y, (float) Offset.z);
		_WorldMatrix.multiply(WorldMatrix);
		Device.SetWorldMatrix(_WorldMatrix);

		Device.SetTerrainTextureNum(0);

		Device.DrawElements(ENUM_PRIMITIVE.TERRAIN, 0, PartIndexCount);

		// Runs once, for unit 0 only: it unbinds the texture and zeroes its terrain texture
		// parameters after the draw.
		for (int i = 0 ; i <= 0 ; ++i) {
			Device.BindTexture(i, null);
			Device.SetTerrainTexture(i, 0, 0, 0, 0);
		}
	}

	/**
	 * Draws the 12 edges of the oriented box as lines with the engine's default shader, and
	 * optionally the tile Id as 3D text at Offset. Its translation is not combined with the
	 * WorldMatrix argument.
	 */
	@Override
	protected void DrawBoundingVolume(DEVICE Device, Matrix4 WorldMatrix, Geo3DFrustum Frustum, boolean ShowID) {

		Matrix4 _WorldMatrix = new Matrix4();
		_WorldMatrix.translate((float) (Offset.x - Frustum.Pos.x), (float) (Offset.y - Frustum.Pos.y), (float) (Offset.z - Frustum.Pos.z));
		Device.SetWorldMatrix(_WorldMatrix);

		// Corners are stored relative to Offset because the world matrix already adds Offset minus
		// the camera position. Corners 0–3 are the box face at minimum Z extent and 4–7 the face
		// at maximum Z. Entries 0–7 trace the first face, 8–15 the second, and 16–23 join matching
		// corners.
		if (BoundingVolumeVertexBuffer == null) {
			// 12 box edges as line pairs
			CVertexArray VertexArray = new CVertexArray();
			Geo3DPoint _Offset = Offset;
			VertexArray.Init(24, 1);
			VERTEX vertex = new VERTEX();
			VertexArray.Set(0, vertex.SetX(AABox8Points[0].x - _Offset.x).SetY(AABox8Points[0].y - _Offset.y).SetZ(AABox8Points[0].z - _Offset.z));
			VertexArray.Set(1, vertex.SetX(AABox8Points[1].x - _Offset.x).SetY(AABox8Points[1].y - _Offset.y).SetZ(AABox8Points[1].z - _Offset.z));
			VertexArray.Set(2, vertex.SetX(AABox8Points[1].x - _Offset.x).SetY(AABox8Points[1].y - _Offset.y).SetZ(AABox8Points[1].z - _Offset.z));
			VertexArray.Set(3, vertex.SetX(AABox8Points[2].x - _Offset.x).SetY(AABox8Points[2].y - _Offset.y).SetZ(AABox8Points[2].z - _Offset.z));
			VertexArray.Set(4, vertex.SetX(AABox8Points[2].x - _Offset.x).SetY(AABox8Points[2].y - _Offset.y).SetZ(AABox8Points[2].z - _Offset.z));
			VertexArray.Set(5, vertex.SetX(AABox8Points[3].x - _Offset.x).SetY(AABox8Points[3].y - _Offset.y).SetZ(AABox8Points[3].z - _Offset.z));
			VertexArray.Set(6, vertex.SetX(AABox8Points[3].x - _Offset.x).SetY(AABox8Points[3].y - _Offset.y).SetZ(AABox8Points[3].z - _Offset.z));
			VertexArray.Set(7, vertex.SetX(AABox8Points[0].x - _Offset.x).SetY(AABox8Points[0].y - _Offset.y).SetZ(AABox8Points[0].z - _Offset.z));

			VertexArray.Set(8, vertex.SetX(AABox8Points[4].x - _Offset.x).SetY(AABox8Points[4].y - _Offset.y).SetZ(AABox8Points[4].z - _Offset.z));
			VertexArray.Set(9, vertex.SetX(AABox8Points[5].x - _Offset.x).SetY(AABox8Points[5].y - _Offset.y).SetZ(AABox8Points[5].z - _Offset.z));
			VertexArray.Set(10, vertex.SetX(AABox8Points[5].x - _Offset.x).SetY(AABox8Points[5].y - _Offset.y).SetZ(AABox8Points[5].z - _Offset.z));
			VertexArray.Set(11, vertex.SetX(AABox8Points[6].x - _Offset.x).SetY(AABox8Points[6].y - _Offset.y).SetZ(AABox8Points[6].z - _Offset.z));
			VertexArray.Set(12, vertex.SetX(AABox8Points[6].x - _Offset.x).SetY(AABox8Points[6].y - _Offset.y).SetZ(AABox8Points[6].z - _Offset.z));
			VertexArray.Set(13, vertex.SetX(AABox8Points[7].x - _Offset.x).SetY(AABox8Points[7].y - _Offset.y).SetZ(AABox8Points[7].z - _Offset.z));
			VertexArray.Set(14, vertex.SetX(AABox8Points[7].x - _Offset.x).SetY(AABox8Points[7].y - _Offset.y).SetZ(AABox8Points[7].z - _Offset.z));
			VertexArray.Set(15, vertex.SetX(AABox8Points[4].x - _Offset.x).SetY(AABox8Points[4].y - _Offset.y).SetZ(AABox8Points[4].z - _Offset.z));

			VertexArray.Set(16, vertex.SetX(AABox8Points[0].x - _Offset.x).SetY(AABox8Points[0].y - _Offset.y).SetZ(AABox8Points[0].z - _Offset.z));
			VertexArray.Set(17, vertex.SetX(AABox8Points[4].x - _Offset.x).SetY(AABox8Points[4].y - _Offset.y).SetZ(AABox8Points[4].z - _Offset.z));
			VertexArray.Set(18, vertex.SetX(AABox8Points[1].x - _Offset.x).SetY(AABox8Points[1].y - _Offset.y).SetZ(AABox8Points[1].z - _Offset.z));
			VertexArray.Set(19, vertex.SetX(AABox8Points[5].x - _Offset.x).SetY(AABox8Points[5].y - _Offset.y).SetZ(AABox8Points[5].z - _Offset.z));
			VertexArray.Set(20, vertex.SetX(AABox8Points[2].x - _Offset.x).SetY(AABox8Points[2].y - _Offset.y).SetZ(AABox8Points[2].z - _Offset.z));
			VertexArray.Set(21, vertex.SetX(AABox8Points[6].x - _Offset.x).SetY(AABox8Points[6].y - _Offset.y).SetZ(AABox8Points[6].z - _Offset.z));
			VertexArray.Set(22, vertex.SetX(AABox8Points[3].x - _Offset.x).SetY(AABox8Points[3].y - _Offset.y).SetZ(AABox8Points[3].z - _Offset.z));
			VertexArray.Set(23, vertex.SetX(AABox8Points[7].x - _Offset.x).SetY(AABox8Points[7].y - _Offset.y).SetZ(AABox8Points[7].z - _Offset.z));

			BoundingVolumeVertexBuffer = Device.CreateVertexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, ENUM_FVF.XYZ, VertexArray.Detach());
		}

		Layer.TerrainEngine.DefaultShader.UseProgram();

		Device.BindVertexBuffer(BoundingVolumeVertexBuffer);
		// Attribute layout comes from the buffer's XYZ vertex format.
		Device.SetupVertexAttribPointerByFVF(BoundingVolumeVertexBuffer);
		Device.DrawArrays(ENUM_PRIMITIVE.LINES, 0, 24);

		if (ShowID)
			Layer.TerrainEngine.Draw3DText(Offset, Id.toString(), TEXTALIGN_TYPE.CENTER_VCENTER, new GLCOLOR(1.0f, 1.0f, 1.0f, 1.0f), new GLCOLOR(0.0f, 0.0f, 0.0f, 1.0f), 2, false, false);
	}

	/**
	 * Uploads the five CPU binaries as GPU buffers on the first call after CalculateData or after
	 * Release, using only PosVertexBuffer as the trigger; it always returns true. The backing
	 * arrays are passed with native byte order, matching how CalculateData wrote them.
	 */
	@Override
	protected boolean InitDraw(final DEVICE Device) {

		if (PosVertexBinary != null && this.PosVertexBuffer == null) {

			PosVertexBuffer = Device.CreateVertexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, ENUM_FVF.NONE, PosVertexBinary.array(), ByteOrder.nativeOrder());
			NormalVertexBuffer = Device.CreateVertexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, ENUM_FVF.NONE, NormalVertexBinary.array(), ByteOrder.nativeOrder());
			SlopeDirVertexBuffer = Device.CreateVertexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, ENUM_FVF.NONE, SlopeDirBinary.array(), ByteOrder.nativeOrder());
			SlopeAngVertexBuffer = Device.CreateVertexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, ENUM_FVF.NONE, SlopeAngBinary.array(), ByteOrder.nativeOrder());
			HeightVertexBuffer = Device.CreateVertexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, ENUM_FVF.NONE, HeightBinary.array(), ByteOrder.nativeOrder());

		}

		return true;
	}

	/**
	 * Re-renders the merged overlay textures when either this node or the layer marks them stale;
	 * only the node's flag is cleared here. The texture pool is resized to the window count: with
	 * 3 textures and 2 windows, all are released and 2 new ones are created; with 1 texture and 3
	 * windows, 2 are appended. Rendering happens here only when PingPongBlendMode is false.
	 */
	protected void MergeOverlay(final DEVICE Device, final Geo3DFrustum Frustum, final GLCOLOR NormalOverlayClearColor, final boolean PingPongBlendMode) {
		InitDraw(Device);

		// The node flag starts true and Release sets it again, so the first call after creation or
		// release always rebuilds.
		if (OverlayMergerNeedUpdated || Layer.OverlayMergerNeedUpdated) {

			OverlayMergerNeedUpdated = false;

			// Every merged texture, including the mask texture, is 256 × 256 with the layer's min
			// and mag filters.
			TEXTURE.OPTIONS TextureParm = new TEXTURE.OPTIONS().SetWidth(256).SetHeight(256).SetMinFilter(Layer.DrawSetting.MinFilter).SetMagFilter(Layer.DrawSetting.MagFilter);
			CTerrainLayer.CTerrainSingleOverlayMergerShader SingleOverlayMergerShader = Layer.TerrainSingleOverlayMergerShader;

			if (MergedOverlayTexture.size() > Layer.OverlayWindows.size()) {
				for (int i = 0 ; i < MergedOverlayTexture.size() ; ++i)
					MergedOverlayTexture.get(i).Release();

				MergedOverlayTexture.clear();
			}

			for (int i = MergedOverlayTexture.size() ; i < Layer.OverlayWindows.size() ; ++i)
				MergedOverlayTexture.add(Device.CreateTextureByOptions(TextureParm));

			if (MergedMaskOverlayTexture == null)
				MergedMaskOverlayTexture = Device.CreateTextureByOptions(TextureParm);

			// Reciprocals of the lon/lat extent; a zero-width or zero-height boundary gives
			// infinity.
			SingleOverlayMergerShader.Uniforms.SetUniform("BoundaryWidthHeight", new double[] {1 / WGS84Boundary.GetWidth(), 1 / WGS84Boundary.GetHeight()});
			// Passes Col, Row and the tile count per axis at this level, for example 8 at Level 3.
			SingleOverlayMergerShader.Uniforms.SetUniform("NodeCoord", Col, Row, java.lang.Math.pow(2.0, Level));

			if (PingPongBlendMode == false)
				MergeNormalOverlay(Device, SingleOverlayMergerShader, NormalOverlayClearColor);

			// Happens only when the layer has no overlay windows, and the node flag has already
			// been cleared by then.
			if (MergedOverlayTexture.size() == 0)
				throw new RuntimeException("CTerrainNode::MergeOverlay err");
		}
	}

	/**
	 * For each overlay window k, renders into MergedOverlayTexture entry k through the layer's
	 * framebuffer. It clears to NormalOverlayClearColor, then alpha-blends each qualifying WMTS
	 * overlay as six vertices (two triangles) in list order, so later overlays cover earlier ones.
	 * Last it builds mipmaps and applies anisotropy. MergedOverlayTexture must have at least as
	 * many entries as there are windows.
	 */
	protected void MergeNormalOverlay(DEVICE Device, CTerrainLayer.CTerrainSingleOverlayMergerShader p, GLCOLOR NormalOverlayClearColor) {
		List<CTerrainLayer.WMTSOverlay> Overlays = Layer.WMTSOverlays;
		// Overlays that belong to window 0 are drawn into every window's texture, not only window
		// 0's.
		CTerrainLayer.OverlayWindow DefaultWindow = Layer.OverlayWindows.get(0);
		FRAMEBUFFER MergeFrameBuffer = Layer.OverlayMergerFrame;
		TEXTURE CurrentDrawTexture;

		p.Uniforms.SetUniform("MaskMode", false);
		p.Uniforms.SetUniform("PingPongBlendMode", false);

		Device.EnableAlphaBlend(true);

		for (int k = 0 ; k < Layer.OverlayWindows.size() ; ++k) {
			final CTerrainLayer.OverlayWindow CurrentWindow = Layer.OverlayWindows.get(k);

			CurrentDrawTexture = MergedOverlayTexture.get(k);
			MergeFrameBuffer.DrawTexture(CurrentDrawTexture);
			MergeFrameBuffer.BeginDraw();
			// Each window's texture starts from the clear colour, so a window with no usable
			// overlays ends up as that colour alone.
			Device.Clear(7, NormalOverlayClearColor, 1, 0);

			for (int i = 0 ; i < Overlays.size() ; ++i) {
				CTerrainLayer.WMTSOverlay Overlay = Overlays.get(i);

				// Masks, water masks and 3D-drawn overlays never go into this merge.
				if ((Overlay.BelongWindow == CurrentWindow || Overlay.BelongWindow == DefaultWindow) && !Overlay.IsMask && !Overlay.IsWaterMask && !Overlay.Is3DDraw) {
					TEXTURE OverlayTexture = null;

					// Hidden overlays are skipped, and so are base overlays in windows without
					// DrawBaseOverlay. GetTexture may also return null, which skips the overlay
					// too.
					if (Overlay.Show && (!Overlay.IsBaseOverlay || CurrentWindow.DrawBaseOverlay))
						OverlayTexture = Overlay.GetTexture(this);

					// no image to draw
					if (OverlayTexture == null)
						continue;

					// Each array holds four values describing where this tile falls in the overlay
					// image; they go to the shader unchanged.
					final double TpOffset[] = Overlay.GetTpOffset(this);
					final double TpBoundary[] = Overlay.GetTpBoundary(this);

					p.Uniforms.SetUniform("BaseSamplerOpacity", new float[] {Overlay.Alpha});
					p.Uniforms.SetUniform("TpOffset", TpOffset[0], TpOffset[1], TpOffset[2], TpOffset[3]);
					p.Uniforms.SetUniform("TpBoundary", TpBoundary[0], TpBoundary[1], TpBoundary[2], TpBoundary[3]);
					p.Uniforms.SetUniform("IsClampToEdge_IsLngLat", new boolean[] {Overlay.IsClampToEdge, Overlay.IsLngLat});

					Device.BindTexture(0, OverlayTexture);

					Device.DrawArrays(ENUM_PRIMITIVE.TRIANGLES, 0, 6);
				}
			}

			MergeFrameBuffer.EndDraw();

			// Runs after EndDraw so the mipmaps are built from the finished render.
			MergedOverlayTexture.get(k).GenerateMipmap();
			MergedOverlayTexture.get(k).EnableAnisotropy(Layer.DrawSetting.MipAnisotropy);
		}
	}

	@Override
	protected void DrawNodePostprocessing() {
		// not implement
	}

	/**
	 * The header is 4900 bytes of native-order floats (the 1225 DEM samples), followed by four
	 * float64 values in the order west, north, east, south. With a null file the DEM is all zeros,
	 * so every surface vertex lies on the 6378137 m sphere. Either way CalculateData rebuilds all
	 * geometry.
	 */
	@Override
	protected void ImportHeader(CMemFile memfile) {

		if (memfile != null) {
			// 35 x 35 float DEM samples
			int demLength = 4900;

			ByteBuffer temp = ByteBuffer.wrap(memfile.ReadByte(demLength), 0, demLength);
			// Byte order is the device's, so the file bytes must have been written in the same
			// order.
			temp.order(ByteOrder.nativeOrder());
			this.Dem = temp.asFloatBuffer();

			Boundary.west = memfile.ReadFloat64();
			Boundary.north = memfile.ReadFloat64();
			Boundary.east = memfile.ReadFloat64();
			Boundary.south = memfile.ReadFloat64();

			CalculateData();
		} else {
			// FloatBuffer.allocate fills with zeros, and Boundary keeps whatever it held before.
			this.Dem = FloatBuffer.allocate(1225);

			CalculateData();
		}
	}

	/**
	 * Fills the 35 × 35 grid. Rows and columns 1–33 are surface vertices spaced 8 map pixels apart
	 * across the 256-pixel tile; row and column 0 and 34 are the skirt ring. The steps run in this
	 * order: absolute double positions with DEM-derived attributes, the centroid Offset, the box
	 * axes, relative float positions with the box extent and normals, then the bounding sphere,
	 * box corners and ring normals. Each step reads results of the earlier ones, so the order
	 * matters.
	 */
	private void CalculateData() {
		// The map is 2^(Level+8) pixels wide, that is 2^Level tiles of 256 pixels; Level 3 gives
		// 2048.
		final double MapSize = java.lang.Math.pow(2d, Level + 8);  // terrain map size
		final int TILESIZE = 256;
		final boolean IsNPol = (Row == 0);
		// The last row of the level, for example row 7 at Level 3.
		final boolean IsSPol = (Row == java.lang.Math.pow(2d, this.Level) - 1);
		IsPole = IsNPol || IsSPol;
		// Grid step in map pixels: 32 steps of 8 cover one 256-pixel tile.
		final int DeltaMapXInTile = 8;
		final int DeltaMapYInTile = 8;

		// 35 x 35 grid: 33 x 33 surface vertices plus a skirt ring
		VertexCount = 1225;

		PosVertexBinary = ByteBuffer.allocate(VertexCount * 3 * 4);
		PosVertexBinary.order(ByteOrder.nativeOrder());
		FloatBuffer tempPosVertexFloatBuffer = PosVertexBinary.asFloatBuffer();

		SlopeDirBinary = ByteBuffer.allocate(VertexCount * 4);
		SlopeDirBinary.order(ByteOrder.nativeOrder());
		FloatBuffer tempSlopeDirFloatBuffer = SlopeDirBinary.asFloatBuffer();

		SlopeAngBinary = ByteBuffer.allocate(VertexCount * 4);
		SlopeAngBinary.order(ByteOrder.nativeOrder());
		FloatBuffer tempSlopeAngFloatBuffer = SlopeAngBinary.asFloatBuffer();

		HeightBinary = ByteBuffer.allocate(VertexCount * 4);
		HeightBinary.order(ByteOrder.nativeOrder());
		FloatBuffer tempHeightFloatBuffer = HeightBinary.asFloatBuffer();

		Offset = new Geo3DPoint();
		DoubleBuffer VertexPos = DoubleBuffer.allocate(VertexCount * 3);
		// 136 skirt vertices × 3 = 408 doubles: 35 in row 0, 35 in row 34, and 2 in each of rows
		// 1–33 (66).
		DoubleBuffer SkirtPos = DoubleBuffer.allocate(408);
		final int TileX = Col * TILESIZE;
		final int TileY = Row * TILESIZE;
		double CellSize;
		Geo3DPoint Pos = new Geo3DPoint();

		int i = 0;
		int j = 0;
		int d = 0;
		int _i = 0;
		int _j = 0;
		int skirtCount = 0;
		int index = 0;
		int minIndex = 0;
		int DemIndex = 0;

		double Phi = 0;
		double Theta = 0;
		double Radius = 0;
		double Zdx = 0;
		double Zdy = 0;
		double BasePointX = 0;
		double BasePointY = 0;
		double BasePointZ = 0;
		float n1 = 0f;
		float n2 = 0f;
		float n3 = 0f;
		float n4 = 0f;
		float n5 = 0f;
		float n6 = 0f;
		float n7 = 0f;
		float n8 = 0f;

		double West = Utility.MapXToLongitude(MapSize, TileX);
		double South = Utility.MapYToLatitude(MapSize, DeltaMapYInTile * 32 + TileY);
		double East = Utility.MapXToLongitude(MapSize, DeltaMapXInTile * 32 + TileX);
		double North = Utility.MapYToLatitude(MapSize, TileY);
		// Derived from the tile address, unlike Boundary, which comes from the file header.
		WGS84Boundary.CopyFrom(West, South, East, North);

		for (i = 0 ; i <= 34 ; ++i) {

			for (j = 0 ; j <= 34 ; ++j) {
				index = Utility.GetVertexIndex(i, j, 32);
				minIndex = index * 3;
				d = index * 2;
				DemIndex = Utility.GetExDemIndex(i, j, 32);

				// Height over a sphere of 6378137 m, the WGS84 equatorial radius.
				Radius = Dem.get(DemIndex) + 6.378137E06;
				// Phi is longitude in radians and Theta colatitude in radians. Using i − 1 and j −
				// 1 puts row and column 1 on the tile edge, and rows and columns 0 and 34 one step
				// outside it.
				Phi = Utility.MapXToLongitude(MapSize, TileX + (j - 1) * DeltaMapXInTile) * 0.017453292519943295;
				Theta = (90 - Utility.MapYToLatitude(MapSize, (i - 1) * DeltaMapYInTile + TileY)) * 0.017453292519943295;

				// Spherical to Cartesian with z toward the north pole: x = R sinθ cosφ, y = R sinθ
				// sinφ, z = R cosθ.
				VertexPos.put(minIndex, Radius * java.lang.Math.sin(Theta) * java.lang.Math.cos(Phi));
				VertexPos.put(minIndex + 1, Radius * java.lang.Math.sin(Theta) * java.lang.Math.sin(Phi));
				VertexPos.put(minIndex + 2, Radius * java.lang.Math.cos(Theta));

				// Only the 33 × 33 surface vertices are summed into the centroid. The ring entries
				// of VertexPos still hold outside-the-tile surface points, which the normal pass
				// later reads as neighbours of edge vertices.
				if (i != 0 && i != 34 && j != 0 && j != 34) {
					Offset.x += VertexPos.get(minIndex);
					Offset.y += VertexPos.get(minIndex + 1);
					Offset.z += VertexPos.get(minIndex + 2);
				} else {
					// Clamps the ring onto the nearest surface row and column (0 → 0, 34 → 32,
					// otherwise i − 1), so each skirt vertex sits under the edge point it hangs
					// from.
					_i = (i == 34) ? i - 2 : (i == 0) ? i : i - 1;
					_j = (j == 34) ? j - 2 : (j == 0) ? j : j - 1;

					// Moves the DEM lookup onto the inner neighbour. This keeps the 3 × 3 read
					// below inside the grid and lets the skirt copy that neighbour's slope and
					// height.
					DemIndex = Utility.GetExDemIndex(_i + 1, _j + 1, 32);
					// skirt vertices sit 10 km below the sphere
					Radius = 6.368137E06;
					Phi = Utility.MapXToLongitude(MapSize, TileX + _j * DeltaMapXInTile) * 0.017453292519943295;
					Theta = (90 - Utility.MapYToLatitude(MapSize, TileY + _i * DeltaMapYInTile)) * 0.017453292519943295;
					// Skirt positions are appended in scan order, which is the same order the
					// second pass visits ring vertices in.
					SkirtPos.put(skirtCount, Radius * java.lang.Math.sin(Theta) * java.lang.Math.cos(Phi));
					SkirtPos.put(skirtCount + 1, Radius * java.lang.Math.sin(Theta) * java.lang.Math.sin(Phi));
					SkirtPos.put(skirtCount + 2, Radius * java.lang.Math.cos(Theta));
					skirtCount += 3;

				}

				// Metres per grid step, derived from Theta of the current vertex (surface or
				// skirt) and used to scale the DEM differences below.
				CellSize = Utility.GetMetersPerMap(0.017453292519943295, (90 - (Theta * 57.29577951308232)) * DeltaMapXInTile, MapSize, 85.06, 6.378137E06);

				// 3x3 neighbourhood, DEM row stride is 35
				n1 = Dem.get(DemIndex - 36);
				n2 = Dem.get(DemIndex - 35);
				n3 = Dem.get(DemIndex - 34);
				n4 = Dem.get(DemIndex - 1);
				n5 = Dem.get(DemIndex + 1);
				n6 = Dem.get(DemIndex + 34);
				n7 = Dem.get(DemIndex + 35);
				n8 = Dem.get(DemIndex + 36);

				// A 1-2-1 weighted difference divided by 8 × CellSize gives rise per metre.
				// Example: heights 10 m higher on the east column and 10 m lower on the west, with
				// CellSize 10, give 4 × 20 / 80, so Zdx = 1 and a slope angle of 45°.
				Zdx = ((n3 + 2 * n5 + n8) - (n1 + 2 * n4 + n6)) / (8.0 * CellSize);
				Zdy = ((n6 + 2 * n7 + n8) - (n1 + 2 * n2 + n3)) / (8.0 * CellSize);

				// Direction is atan2(Zdy, −Zdx) in degrees, in −180..180; the angle is atan of the
				// gradient magnitude in degrees, in 0..90.
				tempSlopeDirFloatBuffer.put(index, (float) (java.lang.Math.atan2(Zdy, -Zdx) * 57.29577951308232));
				tempSlopeAngFloatBuffer.put(index, (float) (java.lang.Math.atan(java.lang.Math.sqrt(Zdx * Zdx + Zdy * Zdy)) * 57.29577951308232));
				tempHeightFloatBuffer.put(index, Dem.get(DemIndex));
			}
		}

		// For a north pole tile, the first 35 skirt entries (row 0) collapse onto the north pole
		// point.
		if (IsNPol)
			for (i = 0 ; i < 105 ; i += 3) {
				SkirtPos.put(i, 0d);
				SkirtPos.put(i + 1, 0d);
				SkirtPos.put(i + 2, 6.378137E06);
			}
		else if (IsSPol)
			for (i = 303 ; i < 408 ; i += 3) {
				// Entries 303–407 are the last 35 skirt vertices (row 34), which collapse onto the
				// south pole point.
				SkirtPos.put(i, 0d);
				SkirtPos.put(i + 1, 0d);
				SkirtPos.put(i + 2, -6.378137E06);
			}

		// center of the 33 x 33 surface vertices
		Offset.x /= 1089.0;
		// Dividing by 33 × 33 = 1089 turns the sum into the centroid of the surface vertices.
		Offset.y /= 1089.0;
		Offset.z /= 1089.0;

		// orentation
		Geo3DPoint OBBXAxis = new Geo3DPoint(1.0, 0.0, 0.0);
		Geo3DPoint OBBYAxis = new Geo3DPoint(0.0, 1.0, 0.0);
		Geo3DPoint OBBZAxis = new Geo3DPoint(0.0, 0.0, 1.0);

		// Levels 0–2 keep world axes. Deeper tiles set Z along the centroid direction, X = (Z.y,
		// −Z.x, 0) normalised, which is perpendicular to Z with no z part, and Y = Z × X.
		if (this.Level > 2) {
			OBBZAxis = new Geo3DPoint(Offset);
			OBBZAxis = OBBZAxis.Normalize();
			OBBXAxis.x = OBBZAxis.y;
			OBBXAxis.y = -OBBZAxis.x;
			OBBXAxis.z = 0;
			OBBXAxis = (OBBXAxis.Normalize());
			OBBYAxis.x = OBBZAxis.y * OBBXAxis.z - OBBZAxis.z * OBBXAxis.y;
			OBBYAxis.y = OBBZAxis.z * OBBXAxis.x - OBBZAxis.x * OBBXAxis.z;
			OBBYAxis.z = OBBZAxis.x * OBBXAxis.y - OBBZAxis.y * OBBXAxis.x;
		}

		// init AABox
		AABox.m_Min = new Geo3DPoint(java.lang.Double.POSITIVE_INFINITY, java.lang.Double.POSITIVE_INFINITY, java.lang.Double.POSITIVE_INFINITY);
		// Starting min and max at ±infinity lets the first projected vertex set both.
		AABox.m_Max = new Geo3DPoint(java.lang.Double.NEGATIVE_INFINITY, java.lang.Double.NEGATIVE_INFINITY, java.lang.Double.NEGATIVE_INFINITY);

		Geo3DPoint NegativeVertVec = new Geo3DPoint();
		Geo3DPoint NegativeHoriVec = new Geo3DPoint();
		Geo3DPoint PositiveVertVec = new Geo3DPoint();
		Geo3DPoint PositiveHoriVec = new Geo3DPoint();
		Geo3DPoint TmpPos = new Geo3DPoint();
		Geo3DPoint NormVec = new Geo3DPoint();

		NormalVertexBinary = ByteBuffer.allocate(VertexCount * 3 * 4);
		NormalVertexBinary.order(ByteOrder.nativeOrder());
		FloatBuffer tempNormalVertexFloatBuffer = NormalVertexBinary.asFloatBuffer();

		new VERTEX();

		FloatBuffer floatBuffer = FloatBuffer.allocate(VertexCount * 3);
		FloatBuffer temp = FloatBuffer.allocate(1);
		skirtCount = 0;

		for (i = 0 ; i <= 34 ; ++i) {

			for (j = 0 ; j <= 34 ; ++j) {
				index = Utility.GetVertexIndex(i, j, 32);
				minIndex = index * 3;

				// Ring vertex: take the next skirt position in scan order, relative to Offset.
				// Skirts do not enlarge the box.
				if (i == 0 || i == 34 || j == 0 || j == 34) {
					temp.put(0, (float) (SkirtPos.get(skirtCount) - Offset.x));
					tempPosVertexFloatBuffer.put(minIndex, (float) (SkirtPos.get(skirtCount) - Offset.x));
					temp.put(0, (float) (SkirtPos.get(skirtCount + 1) - Offset.y));
					tempPosVertexFloatBuffer.put(minIndex + 1, (float) (SkirtPos.get(skirtCount + 1) - Offset.y));
					temp.put(0, (float) (SkirtPos.get(skirtCount + 2) - Offset.z));
					tempPosVertexFloatBuffer.put(minIndex + 2, (float) (SkirtPos.get(skirtCount + 2) - Offset.z));

					floatBuffer.put(minIndex, (float) (SkirtPos.get(skirtCount) - Offset.x));
					floatBuffer.put(minIndex + 1, (float) (SkirtPos.get(skirtCount + 1) - Offset.y));
					floatBuffer.put(minIndex + 2, (float) (SkirtPos.get(skirtCount + 2) - Offset.z));

					skirtCount += 3;

				} else {
					// Surface vertex: the relative position is projected onto the box axes and
					// widens the extent.
					Pos.x = VertexPos.get(minIndex);
					Pos.y = VertexPos.get(minIndex + 1);
					Pos.z = VertexPos.get(minIndex + 2);
					tempPosVertexFloatBuffer.put(minIndex, (float) (Pos.x - Offset.x));
					tempPosVertexFloatBuffer.put(minIndex + 1, (float) (Pos.y - Offset.y));
					tempPosVertexFloatBuffer.put(minIndex + 2, (float) (Pos.z - Offset.z));

					floatBuffer.put(minIndex, (float) (Pos.x - Offset.x));
					floatBuffer.put(minIndex + 1, (float) (Pos.y - Offset.y));
					floatBuffer.put(minIndex + 2, (float) (Pos.z - Offset.z));

					// vertex in OBB space
					TmpPos.x = OBBXAxis.x * tempPosVertexFloatBuffer.get(minIndex) + OBBXAxis.y * tempPosVertexFloatBuffer.get(minIndex + 1) + OBBXAxis.z * tempPosVertexFloatBuffer.get(minIndex + 2);
					TmpPos.y = OBBYAxis.x * tempPosVertexFloatBuffer.get(minIndex) + OBBYAxis.y * tempPosVertexFloatBuffer.get(minIndex + 1) + OBBYAxis.z * tempPosVertexFloatBuffer.get(minIndex + 2);
					TmpPos.z = OBBZAxis.x * tempPosVertexFloatBuffer.get(minIndex) + OBBZAxis.y * tempPosVertexFloatBuffer.get(minIndex + 1) + OBBZAxis.z * tempPosVertexFloatBuffer.get(minIndex + 2);

					AABox.m_Min.x = java.lang.Math.min(AABox.m_Min.x, TmpPos.x);
					AABox.m_Min.y = java.lang.Math.min(AABox.m_Min.y, TmpPos.y);
					AABox.m_Min.z = java.lang.Math.min(AABox.m_Min.z, TmpPos.z);
					AABox.m_Max.x = java.lang.Math.max(AABox.m_Max.x, TmpPos.x);
					AABox.m_Max.y = java.lang.Math.max(AABox.m_Max.y, TmpPos.y);
					AABox.m_Max.z = java.lang.Math.max(AABox.m_Max.z, TmpPos.z);

					// vertex normal from the cross products with the four neighbours
					NegativeVertVec.x = VertexPos.get(minIndex + 105) - Pos.x;
					// Rows are 105 floats apart and columns 3, so ±105 and ±3 reach the direct
					// neighbours and ±102 or ±108 the diagonals. Four cross products are summed,
					// each pairing the edge to one direct neighbour with a chord between two
					// neighbours beside it, and the sum is then normalised.
					NegativeVertVec.y = VertexPos.get(minIndex + 106) - Pos.y;
					NegativeVertVec.z = VertexPos.get(minIndex + 107) - Pos.z;
					TmpPos.x = VertexPos.get(minIndex + 108) - VertexPos.get(minIndex + 102);
					TmpPos.y = VertexPos.get(minIndex + 109) - VertexPos.get(minIndex + 103);
					TmpPos.z = VertexPos.get(minIndex + 110) - VertexPos.get(minIndex + 104);
					NormVec.x = NegativeVertVec.y * TmpPos.z - NegativeVertVec.z * TmpPos.y;
					NormVec.y = NegativeVertVec.z * TmpPos.x - NegativeVertVec.x * TmpPos.z;
					NormVec.z = NegativeVertVec.x * TmpPos.y - NegativeVertVec.y * TmpPos.x;

					PositiveHoriVec.x = VertexPos.get(minIndex + 3) - Pos.x;
					PositiveHoriVec.y = VertexPos.get(minIndex + 4) - Pos.y;
					PositiveHoriVec.z = VertexPos.get(minIndex + 5) - Pos.z;
					TmpPos.x = VertexPos.get(minIndex - 102) - VertexPos.get(minIndex + 105);
					TmpPos.y = VertexPos.get(minIndex - 101) - VertexPos.get(minIndex + 106);
					TmpPos.z = VertexPos.get(minIndex - 100) - VertexPos.get(minIndex + 107);
					NormVec.x += PositiveHoriVec.y * TmpPos.z - PositiveHoriVec.z * TmpPos.y;
					NormVec.y += PositiveHoriVec.z * TmpPos.x - PositiveHoriVec.x * TmpPos.z;
					NormVec.z += PositiveHoriVec.x * TmpPos.y - PositiveHoriVec.y * TmpPos.x;

					PositiveVertVec.x = VertexPos.get(minIndex - 105) - Pos.x;
					PositiveVertVec.y = VertexPos.get(minIndex - 104) - Pos.y;
					PositiveVertVec.z = VertexPos.get(minIndex - 103) - Pos.z;
					TmpPos.x = VertexPos.get(minIndex - 108) - VertexPos.get(minIndex - 102);
					TmpPos.y = VertexPos.get(minIndex - 107) - VertexPos.get(minIndex - 101);
					TmpPos.z = VertexPos.get(minIndex - 106) - VertexPos.get(minIndex - 100);
					NormVec.x += PositiveVertVec.y * TmpPos.z - PositiveVertVec.z * TmpPos.y;
					NormVec.y += PositiveVertVec.z * TmpPos.x - PositiveVertVec.x * TmpPos.z;
					NormVec.z += PositiveVertVec.x * TmpPos.y - PositiveVertVec.y * TmpPos.x;

					NegativeHoriVec.x = VertexPos.get(minIndex - 3) - Pos.x;
					NegativeHoriVec.y = VertexPos.get(minIndex - 2) - Pos.y;
					NegativeHoriVec.z = VertexPos.get(minIndex - 1) - Pos.z;
					TmpPos.x = VertexPos.get(minIndex + 102) - VertexPos.get(minIndex - 108);
					TmpPos.y = VertexPos.get(minIndex + 103) - VertexPos.get(minIndex - 107);
					TmpPos.z = VertexPos.get(minIndex + 104) - VertexPos.get(minIndex - 106);
					NormVec.x += NegativeHoriVec.y * TmpPos.z - NegativeHoriVec.z * TmpPos.y;
					NormVec.y += NegativeHoriVec.z * TmpPos.x - NegativeHoriVec.x * TmpPos.z;
					NormVec.z += NegativeHoriVec.x * TmpPos.y - NegativeHoriVec.y * TmpPos.x;

					NormVec.Normalize();

					tempNormalVertexFloatBuffer.put(minIndex, (float) NormVec.x);
					tempNormalVertexFloatBuffer.put(minIndex + 1, (float) NormVec.y);
					tempNormalVertexFloatBuffer.put(minIndex + 2, (float) NormVec.z);
				}
			}

		}

		// 32 × 32 cells × 2 triangles × 3 = 6144 surface indices; the skirts add 32 cells × 4
		// sides × 6 = 768.
		PartIndexCount = 6144;
		TotalIndexCount = PartIndexCount + 32 * 4 * 6;

		if (IsNPol || IsSPol) {
			// Pole tiles also extend the box to the pole point. Float offset 3 is vertex 1 of the
			// collapsed north row; 3672 is vertex 1224, the last of the collapsed south row.
			index = IsNPol ? 1 * 3 : 36 * 102;
			Pos.x = OBBXAxis.x * tempPosVertexFloatBuffer.get(index) + OBBXAxis.y * tempPosVertexFloatBuffer.get(index + 1) + OBBXAxis.z * tempPosVertexFloatBuffer.get(index + 2);
			Pos.y = OBBYAxis.x * tempPosVertexFloatBuffer.get(index) + OBBYAxis.y * tempPosVertexFloatBuffer.get(index + 1) + OBBYAxis.z * tempPosVertexFloatBuffer.get(index + 2);
			Pos.z = OBBZAxis.x * tempPosVertexFloatBuffer.get(index) + OBBZAxis.y * tempPosVertexFloatBuffer.get(index + 1) + OBBZAxis.z * tempPosVertexFloatBuffer.get(index + 2);
			AABox.m_Min.x = java.lang.Math.min(AABox.m_Min.x, Pos.x);
			AABox.m_Min.y = java.lang.Math.min(AABox.m_Min.y, Pos.y);
			AABox.m_Min.z = java.lang.Math.min(AABox.m_Min.z, Pos.z);
			AABox.m_Max.x = java.lang.Math.max(AABox.m_Max.x, Pos.x);
			AABox.m_Max.y = java.lang.Math.max(AABox.m_Max.y, Pos.y);
			AABox.m_Max.z = java.lang.Math.max(AABox.m_Max.z, Pos.z);

			// The 192 pole indices are counted inside the surface part, so Draw's pole ranges fall
			// just below PartIndexCount.
			this.PartIndexCount += 32 * 6;
		}

		BoundingSphereRadius = 0;

		// ----------update BoundingSphereRadius----------------------
		Phi = Utility.MapXToLongitude(MapSize, TileX + DeltaMapXInTile * 16) * 0.017453292519943295;
		// Base point: unit vector at the tile centre, 16 steps (128 pixels) in from the west and
		// north edges.
		Theta = (90 - Utility.MapYToLatitude(MapSize, TileY + DeltaMapYInTile * 16)) * 0.017453292519943295;
		BasePointX = java.lang.Math.sin(Theta) * java.lang.Math.cos(Phi);
		BasePointY = java.lang.Math.sin(Theta) * java.lang.Math.sin(Phi);
		BasePointZ = java.lang.Math.cos(Theta);

		Phi = Utility.MapXToLongitude(MapSize, TileX) * 0.017453292519943295;
		Theta = (90 - Utility.MapYToLatitude(MapSize, TileY)) * 0.017453292519943295;
		// Each corner block measures the chord from the centre to one tile corner on the 6378137 m
		// sphere, and the radius keeps the largest of the four.
		Pos.x = java.lang.Math.sin(Theta) * java.lang.Math.cos(Phi) - BasePointX;
		Pos.y = java.lang.Math.sin(Theta) * java.lang.Math.sin(Phi) - BasePointY;
		Pos.z = java.lang.Math.cos(Theta) - BasePointZ;
		Pos.x *= 6.378137E06;
		Pos.y *= 6.378137E06;
		Pos.z *= 6.378137E06;
		BoundingSphereRadius = java.lang.Math.max(BoundingSphereRadius, Pos.GetLength());

		Phi = Utility.MapXToLongitude(MapSize, TileX) * 0.017453292519943295;
		Theta = (90 - Utility.MapYToLatitude(MapSize, TileY + DeltaMapYInTile * 32)) * 0.017453292519943295;
		Pos.x = java.lang.Math.sin(Theta) * java.lang.Math.cos(Phi) - BasePointX;
		Pos.y = java.lang.Math.sin(Theta) * java.lang.Math.sin(Phi) - BasePointY;
		Pos.z = java.lang.Math.cos(Theta) - BasePointZ;
		Pos.x *= 6.378137E06;
		Pos.y *= 6.378137E06;
		Pos.z *= 6.378137E06;
		BoundingSphereRadius = java.lang.Math.max(BoundingSphereRadius, Pos.GetLength());

		Phi = Utility.MapXToLongitude(MapSize, TileX + DeltaMapXInTile * 32) * 0.017453292519943295;
		Theta = (90 - Utility.MapYToLatitude(MapSize, TileY)) * 0.017453292519943295;
		Pos.x = java.lang.Math.sin(Theta) * java.lang.Math.cos(Phi) - BasePointX;
		Pos.y = java.lang.Math.sin(Theta) * java.lang.Math.sin(Phi) - BasePointY;
		Pos.z = java.lang.Math.cos(Theta) - BasePointZ;
		Pos.x *= 6.378137E06;
		Pos.y *= 6.378137E06;
		Pos.z *= 6.378137E06;
		BoundingSphereRadius = java.lang.Math.max(BoundingSphereRadius, Pos.GetLength());

		Phi = Utility.MapXToLongitude(MapSize, DeltaMapXInTile * 32 + TileX) * 0.017453292519943295;
		Theta = (90 - Utility.MapYToLatitude(MapSize, TileY + DeltaMapYInTile * 32)) * 0.017453292519943295;
		Pos.x = java.lang.Math.sin(Theta) * java.lang.Math.cos(Phi) - BasePointX;
		Pos.y = java.lang.Math.sin(Theta) * java.lang.Math.sin(Phi) - BasePointY;
		Pos.z = java.lang.Math.cos(Theta) - BasePointZ;
		Pos.x *= 6.378137E06;
		Pos.y *= 6.378137E06;
		Pos.z *= 6.378137E06;
		BoundingSphereRadius = java.lang.Math.max(BoundingSphereRadius, Pos.GetLength());

		BoundingSphere = new Geo3DSphere(Offset, BoundingSphereRadius);
		// -------------------------------------------------

		for (int iCorner = 0 ; iCorner < 8 ; ++iCorner) {
			// Each corner starts at Offset and is then shifted along the three box axes by the
			// extent.
			AABox8Points[iCorner].x = Offset.x;
			AABox8Points[iCorner].y = Offset.y;
			AABox8Points[iCorner].z = Offset.z;
		}

		// The Positive vectors are axis × max and the Negative vectors are −axis × min, so SubSelf
		// of a Negative vector adds axis × min. Corner 0 is Offset + X·min.x + Y·min.y + Z·min.z,
		// and corner 6 uses all three maxima.
		Geo3DPoint PositiveOBBXAxis = new Geo3DPoint(OBBXAxis.x * AABox.m_Max.x, OBBXAxis.y * AABox.m_Max.x, OBBXAxis.z * AABox.m_Max.x);
		Geo3DPoint PositiveOBBYAxis = new Geo3DPoint(OBBYAxis.x * AABox.m_Max.y, OBBYAxis.y * AABox.m_Max.y, OBBYAxis.z * AABox.m_Max.y);
		Geo3DPoint PositiveOBBZAxis = new Geo3DPoint(OBBZAxis.x * AABox.m_Max.z, OBBZAxis.y * AABox.m_Max.z, OBBZAxis.z * AABox.m_Max.z);
		Geo3DPoint NegativeOBBXAxis = new Geo3DPoint(-OBBXAxis.x * AABox.m_Min.x, -OBBXAxis.y * AABox.m_Min.x, -OBBXAxis.z * AABox.m_Min.x);
		Geo3DPoint NegativeOBBYAxis = new Geo3DPoint(-OBBYAxis.x * AABox.m_Min.y, -OBBYAxis.y * AABox.m_Min.y, -OBBYAxis.z * AABox.m_Min.y);
		Geo3DPoint NegativeOBBZAxis = new Geo3DPoint(-OBBZAxis.x * AABox.m_Min.z, -OBBZAxis.y * AABox.m_Min.z, -OBBZAxis.z * AABox.m_Min.z);

		AABox8Points[0].SubSelf(NegativeOBBXAxis);
		AABox8Points[0].SubSelf(NegativeOBBYAxis);
		AABox8Points[0].SubSelf(NegativeOBBZAxis);

		AABox8Points[1].PlusSelf(PositiveOBBXAxis);
		AABox8Points[1].SubSelf(NegativeOBBYAxis);
		AABox8Points[1].SubSelf(NegativeOBBZAxis);

		AABox8Points[2].PlusSelf(PositiveOBBXAxis);
		AABox8Points[2].PlusSelf(PositiveOBBYAxis);
		AABox8Points[2].SubSelf(NegativeOBBZAxis);

		AABox8Points[3].SubSelf(NegativeOBBXAxis);
		AABox8Points[3].PlusSelf(PositiveOBBYAxis);
		AABox8Points[3].SubSelf(NegativeOBBZAxis);

		AABox8Points[4].SubSelf(NegativeOBBXAxis);
		AABox8Points[4].SubSelf(NegativeOBBYAxis);
		AABox8Points[4].PlusSelf(PositiveOBBZAxis);

		AABox8Points[5].PlusSelf(PositiveOBBXAxis);
		AABox8Points[5].SubSelf(NegativeOBBYAxis);
		AABox8Points[5].PlusSelf(PositiveOBBZAxis);

		AABox8Points[6].PlusSelf(PositiveOBBXAxis);
		AABox8Points[6].PlusSelf(PositiveOBBYAxis);
		AABox8Points[6].PlusSelf(PositiveOBBZAxis);

		AABox8Points[7].SubSelf(NegativeOBBXAxis);
		AABox8Points[7].PlusSelf(PositiveOBBYAxis);
		AABox8Points[7].PlusSelf(PositiveOBBZAxis);

		// skirt vertices take the normals of their inner neighbours
		for (j = 1 ; j <= 33 ; ++j) {

			// Ring normals are copied from the adjacent surface vertex: row 34 from row 33, row 0
			// from row 1, column 0 from column 1, column 34 from column 33. Because j runs 1–33,
			// the four corner vertices keep the zeros from ByteBuffer.allocate.
			index = Utility.GetVertexIndex(34, j, 32) * 3;
			tempNormalVertexFloatBuffer.put(index, tempNormalVertexFloatBuffer.get(index - 105));
			tempNormalVertexFloatBuffer.put(index + 1, tempNormalVertexFloatBuffer.get(index - 104));
			tempNormalVertexFloatBuffer.put(index + 2, tempNormalVertexFloatBuffer.get(index - 103));
		}

		for (j = 1 ; j <= 33 ; ++j) {
			index = j * 3;
			tempNormalVertexFloatBuffer.put(index, tempNormalVertexFloatBuffer.get(index + 105));
			tempNormalVertexFloatBuffer.put(index + 1, tempNormalVertexFloatBuffer.get(index + 106));
			tempNormalVertexFloatBuffer.put(index + 2, tempNormalVertexFloatBuffer.get(index + 107));
		}

		for (j = 1 ; j <= 33 ; ++j) {
			index = j * 35 * 3;
			tempNormalVertexFloatBuffer.put(index, tempNormalVertexFloatBuffer.get(index + 3));
			tempNormalVertexFloatBuffer.put(index + 1, tempNormalVertexFloatBuffer.get(index + 4));
			tempNormalVertexFloatBuffer.put(index + 2, tempNormalVertexFloatBuffer.get(index + 5));
		}

		for (j = 1 ; j <= 33 ; ++j) {
			index = Utility.GetVertexIndex(j, 34, 32) * 3;
			tempNormalVertexFloatBuffer.put(index, tempNormalVertexFloatBuffer.get(index - 3));
			tempNormalVertexFloatBuffer.put(index + 1, tempNormalVertexFloatBuffer.get(index - 2));
			tempNormalVertexFloatBuffer.put(index + 2, tempNormalVertexFloatBuffer.get(index - 1));
		}

		// polar vertex normal
		if (IsNPol) {

			// Pole rows replace the copied normals with the polar axis direction.
			for (j = 1 ; j <= 33 ; ++j) {
				index = Utility.GetVertexIndex(0, j, 32) * 3;
				tempNormalVertexFloatBuffer.put(index, 0f);
				tempNormalVertexFloatBuffer.put(index + 1, 0f);
				tempNormalVertexFloatBuffer.put(index + 2, 1f);
			}

		}

		if (IsSPol) {

			for (j = 1 ; j <= 33 ; ++j) {
				index = Utility.GetVertexIndex(34, j, 32) * 3;
				tempNormalVertexFloatBuffer.put(index, 0f);
				tempNormalVertexFloatBuffer.put(index + 1, 0f);
				tempNormalVertexFloatBuffer.put(index + 2, -1f);
			}

		}
	}

	/**
	 * A leading −999 returns at once and leaves ChildrenId and Id unchanged. Otherwise two ints
	 * are skipped, a count is read, and that many child ids follow, with zeros dropped. ChildrenId
	 * is cleared first so ids from an earlier import don't pile up. A null file appends ids 1–4
	 * without clearing. Id becomes "Level_Row_Col", for example "3_2_5", or just Row when Col is
	 * negative.
	 */
	@Override
	protected void ImportHeaderBase(final CMemFile memFile) {

		if (memFile != null) {

			if (memFile.ReadInt32() == -999)
				return;

			memFile.ReadInt32();
			memFile.ReadInt32();
			final int Count = memFile.ReadInt32();

			ChildrenId.clear();

			for (int c = 0 ; c < Count ; ++c) {
				final int childid = memFile.ReadInt32();

				if (childid != 0)
					this.ChildrenId.add(childid);
			}

		} else {

			for (int i = 0 ; i < 4 ; ++i)
				ChildrenId.add(i + 1);
		}

		if (Col > -1) 
			Id = String.format(Locale.ENGLISH, "%d_%d_%d", Level, Row, Col);
		else
			Id = String.valueOf(Row);
	}

	/**
	 * Adds each ancestor from Level − 1 down to Layer.MinLevel under a "level_row_col" key, with
	 * the ancestor's row and column equal to floor(value / 2^depth). Example: 5_12_7 gives 4_6_3,
	 * 3_3_1, 2_1_0 and 1_0_0. It stops at the first key already present, since the ancestors above
	 * it were added along with it. A null map adds nothing.
	 */
	protected void CollectPathNode(Map<String, int[]> PathNode) {
		if (PathNode == null)
			return;

		int NowLevel    = this.Level - 1;
		int Depth = 1;

		double  Distance = 0;
		int  NowRow        = 0;
		int  NowCol        = 0;
		final  int MinLevel = this.Layer.MinLevel;

		while (NowLevel >= MinLevel) {
			Distance = java.lang.Math.pow(2, Depth);
			NowRow = (int) java.lang.Math.floor(this.Row / Distance);
			NowCol = (int) java.lang.Math.floor(this.Col / Distance);

			if (PathNode.get(NowLevel + "_" + NowRow + "_" + NowCol) != null)
				break;

			PathNode.put(NowLevel + "_" + NowRow + "_" + NowCol, new int[] {NowLevel, NowRow, NowCol});
			NowLevel--;
			Depth++;
		}
	}

	@Override
	protected void CollectBodyDataUrl(List<String> Urls, List<CFileLoader.FILELOADER_DATA> Types) {
		// not implement
	}

	@Override
	protected void ImportBody(Object Obj) {
		// not implement
	}

	@Override
	protected void ImportFromParentGUI() {
		// not implement
	}

	@Override
	protected void NodeLoaded() {
		// not implement
	}

	/**
	 * When the camera is outside the sphere, a horizon test over the eight box corners runs first;
	 * any tile that survives it then faces the frustum test.
	 */
	@Override
	protected boolean IsVisible(final Geo3DFrustum Frustum, final boolean ConsiderDistance) {

		if (Frustum.Pos.GetLength() > 6.378137E06) {
			// horizon culling in units of the earth radius
			boolean Visible = false;

			// Positions are scaled to a unit sphere; VstarSq is |C|² − 1, the squared distance
			// from the camera to the horizon.
			double X = Frustum.Pos.x / 6.378137E06;
			double Y = Frustum.Pos.y / 6.378137E06;
			double Z = Frustum.Pos.z / 6.378137E06;
			double VstarSq = X * X + Y * Y + Z * Z - 1;

			for (int i = 0 ; i < 8 ; ++i) {
				double XMap = AABox8Points[i].x / 6.378137E06;
				double YMap = AABox8Points[i].y / 6.378137E06;
				double ZMap = AABox8Points[i].z / 6.378137E06;
				double VectorX = XMap - X;
				double VectorY = YMap - Y;
				double VectorZ = ZMap - Z;
				double VectorSum = VectorX * VectorX + VectorY * VectorY + VectorZ * VectorZ;

				// VDotCDr is V·(−C). A corner is hidden only when it lies past the horizon plane
				// and also inside the horizon cone. With the camera at (2, 0, 0), VstarSq is 3.
				// The corner (−1, 0, 0) gives 6 and 36 / 9 = 4, so it is hidden. The corner (1, 0,
				// 0) gives 2, so it is visible.
				double VDotCDr = -(VectorX * X + VectorY * Y + VectorZ * Z);

				if (!((VDotCDr > VstarSq) && ((VDotCDr * VDotCDr / VectorSum) > VstarSq)))
					Visible = true;
			}

			// The tile is culled only when all eight corners are hidden.
			if (!Visible) {
				return false;
			}
		}

		// Only the result code 4 from the frustum test counts as visible.
		boolean IsVisible = Frustum.IntersectBy8Points(AABox8Points, true) == 4;

		return IsVisible;
	}

	/**
	 * Returning true means the tile needs no finer children. That is the case for invisible tiles,
	 * tiles at MaxLevel, and tiles whose projected size is at most 510. Example: radius 10000,
	 * Height 1000, distance 20000 and fovy π/2 give 10000 × 1000 / (20000 × 2) = 250, so the
	 * result is true.
	 */
	@Override
	protected boolean IsResolutionOk(final Geo3DFrustum Frustum, final int Width, final int Height) {

		if (IsVisible(Frustum, false) == false)
			return true;

		if ((this.Level >= this.Layer.MaxLevel))
			return true;

		double Distance = BoundingSphere.Distance(Frustum.Pos);
		// Math.tan takes radians, so Frustum.fovy must be in radians.
		final double SSEDenominator = 2.0 * java.lang.Math.tan(0.5 * Frustum.fovy);
		if (1.0 * BoundingSphereRadius * Height / (Distance * SSEDenominator) <= 510)
			return true;

		return false;
	}

	/**
	 * Frees and nulls the GPU buffers and textures, marks the node released, and flags the
	 * overlays for re-merge. The CPU binaries and the DEM stay, so InitDraw and MergeOverlay can
	 * rebuild everything later.
	 */
	@Override
	protected void Release() {

		if (PosVertexBuffer != null) {
			PosVertexBuffer.Release();
			PosVertexBuffer = null;
		}

		if (NormalVertexBuffer != null) {
			NormalVertexBuffer.Release();
			NormalVertexBuffer = null;
		}

		if (SlopeDirVertexBuffer != null) {
			SlopeDirVertexBuffer.Release();
			SlopeDirVertexBuffer = null;
		}

		if (SlopeAngVertexBuffer != null) {
			SlopeAngVertexBuffer.Release();
			SlopeAngVertexBuffer = null;
		}

		if (HeightVertexBuffer != null) {
			HeightVertexBuffer.Release();
			HeightVertexBuffer = null;
		}

		if (BoundingVolumeVertexBuffer != null) {
			BoundingVolumeVertexBuffer.Release();
			BoundingVolumeVertexBuffer = null;
		}

		HasBeenReleased = true;

		if (MergedMaskOverlayTexture != null) {
			MergedMaskOverlayTexture.Release();
			MergedMaskOverlayTexture = null;
		}

		this.OverlayMergerNeedUpdated = true;

		if (!MergedOverlayTexture.isEmpty()) {

			for (TEXTURE Texture : MergedOverlayTexture) {
				Texture.Release();
			}

			MergedOverlayTexture.clear();
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();

	}

	// highest DEM sample around the specified geo location
	float GetHeight( GeoPoint p )
    {
        if ( this.Dem != null )
        {
            // One step, taken from the boundary width over 32 cells, is used for both axes.
            double Delta  = this.Boundary.GetWidth() / 32.0;

            // Row is counted from the south edge and column from the west edge, in grid steps.
            int row       = dorlavex.common.Utility.GetLong( ((p.y - this.Boundary.south) / Delta ));
            int col       = dorlavex.common.Utility.GetLong( ((p.x - this.Boundary.west ) / Delta ));

            float result =  0;
            int _row  = 0;
            int _col  = 0;
            int index = 0;

            for ( int i = -1; i <= 1; ++i )
                for( int j = -1; j <= 1; ++j )
            {
                    _row = row + i;

                    // Neighbours outside the 0–32 sample range are skipped, so a point at a corner
                    // checks only 4 of the 9 samples.
                    if ( _row < 0 || _row > 32 )
                        continue;

                    _col = col + j;

                    if ( _col < 0 || _col > 32 )
                        continue;

                    // The +1 on row and column skips the outer ring of the 35 × 35 DEM.
                    index = ( _row + 1 ) * 35 + ( _col + 1 );

                    // The result starts at 0, so a neighbourhood with only negative heights
                    // returns 0.
                    if ( result < Dem.get( index ) )
                    {
                        result    = Dem.get( index );
                    }
            }

            return result;
        }

        // Without a DEM the height is 0.
        return 0;
    }
}
