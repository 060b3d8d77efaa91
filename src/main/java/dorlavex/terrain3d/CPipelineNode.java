/*
 * Holds one tile of a pipeline layer. It reads a binary header of pipe, intersection, polyline,
 * manhole and equipment geometry, per-instance records and entity ids; turns them lazily into GPU
 * buffers; and draws them. ImportHeader fills CPU byte arrays and VarStruct instance records.
 * InitDraw runs at the start of Draw and DrawSelectFrame and uploads whatever is still missing,
 * after which both draw paths combine shared meshes from the owning CPipelineLayer with this
 * node's own buffers. Selection state lives in EntityStatus and is mirrored into a texture table
 * that is dropped after every change. Release frees the GPU objects but keeps the byte arrays, so
 * a later InitDraw can recreate most of them.
 */
package dorlavex.terrain3d;

import android.opengl.GLES30;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import dorlavex.common.CFileLoader;
import dorlavex.common.CMemFile;
import dorlavex.geometry.GeoBoundary;
import dorlavex.geometry3d.Geo3DFrustum;
import dorlavex.geometry3d.Geo3DPoint;
import dorlavex.gles.CTextureTable;
import dorlavex.gles.CVertexArray;
import dorlavex.gles.DEVICE;
import dorlavex.gles.ENUM_BUF_USAGE;
import dorlavex.gles.ENUM_FVF;
import dorlavex.gles.ENUM_PRIMITIVE;
import dorlavex.gles.GLCOLOR;
import dorlavex.gles.INDEXBUFFER;
import dorlavex.gles.Matrix4;
import dorlavex.gles.TEXTURE;
import dorlavex.gles.VERTEX;
import dorlavex.gles.VERTEXBUFFER;
import dorlavex.serialize.VarStruct;

class CPipelineNode extends CNode {

	public CPipelineNode(CLayer Layer) {
		super(Layer);
		// The cast means any CLayer passed here must really be a CPipelineLayer, otherwise
		// construction fails with ClassCastException; the typed field gives direct access to the
		// layer's shaders, shared meshes, textures and selection list.
		this.Layer = (CPipelineLayer) Layer;
	}

	/**
	 * Geographic extent, read first from the header as west, north, east, south doubles;
	 * IsResolutionOk derives the node's own resolution from its larger side.
	 */
	GeoBoundary Boundary = new GeoBoundary();
	/**
	 * Each node gets its own random RGB tint at half alpha, chosen once at construction.
	 */
	GLCOLOR Color = new GLCOLOR((float) Math.random(), (float) Math.random(), (float) Math.random(), 0.5f);

	/**
	 * Number of vertex/index buffer pairs. The draw loops treat the first
	 * PipelineVertexBufferCount entries as pipe pieces and the next IntersectionVertexBufferCount
	 * entries as intersections, all in the same arrays.
	 */
	int VertexBufferCount = 0;
	/**
	 * CPU copies of each vertex buffer, kept after upload so InitDraw can rebuild a GPU buffer
	 * that Release has freed.
	 */
	byte[][] VertexBinary;
	byte[][] IndexBinary = null;
	/**
	 * Holds byte lengths while the index bytes are read, then is halved per entry into counts of
	 * two-byte indices, which is the value DrawElements receives.
	 */
	int[] IndexBufferLength = null;
	VERTEXBUFFER[] VertexBuffer = null;
	INDEXBUFFER[] IndexBuffer = null;
	/**
	 * One int per manhole buffer, read straight after the index data and sized by
	 * ManholeVertexBufferCount.
	 */
	int[] ManholeTextureIndex = null;
	int[] EquipmentTextureIndex = null;
	/**
	 * Vertex count for the polyline draw; zero disables the polyline step in both Draw and
	 * DrawSelectFrame.
	 */
	int PolylineVertexCount = 0;
	int PipelineVertexBufferCount = 0;
	int IntersectionVertexBufferCount = 0;
	int ManholeVertexBufferCount = 0;
	int EquipmentVertexBufferCount = 0;
	/**
	 * Sum of all vertex-buffer byte lengths, accumulated while reading and reset to zero by
	 * Release and clearForTest; being a long, adding many int lengths cannot overflow it.
	 */
	long ByteLengthOfVertex = 0;
	int PolylineVertexLength = 0;
	byte[] PolylineVertexBinary = null;
	/**
	 * Uploaded from PolylineVertexBinary with the layer's LineFVF format the first time InitDraw
	 * sees it null.
	 */
	VERTEXBUFFER PolylineVertexBuffer = null;
	/**
	 * Bound on texture unit 1 for a manhole group whose layer texture slot is null.
	 */
	TEXTURE EmptyTexture = null;

	/**
	 * One record per equipment model or manhole texture group, each with Count, Instances bytes
	 * and, once uploaded, a Buffer. These start as empty arrays so the loops in InitDraw, Draw and
	 * Release run zero times before a header has been read.
	 */
	VarStruct[] EquipmentInstances = new VarStruct[0];
	VarStruct[] SquareManholeInstances = new VarStruct[0];
	VarStruct[] CircleManholeInstances = new VarStruct[0];
	/**
	 * Null unless the header contains the group. When present, the pipeline record has Body,
	 * Junction and Cap sub-structs, the rect record has Body and Junction, and the degrade record
	 * has Body only.
	 */
	VarStruct PipelineInstances = null;
	VarStruct DegratePipelineInstances = null;
	VarStruct RectPipelineInstances = null;

	/**
	 * Entity ids in header order. An entity's position in this list is its slot in EntityStatus
	 * and EntityColor, four bytes per slot.
	 */
	final List<Integer> EntityIds = new ArrayList<Integer>();
	/**
	 * Texture tables built by InitDraw whenever they are null and EntityIds is non-empty; the id
	 * table is bound by DrawSelectFrame, and the status and color tables by Draw.
	 */
	CTextureTable EntityIdsTextureTable = null;
	/**
	 * Four bytes per entity. Only byte 3 of a slot is written in this class: 0xFF when selected
	 * and 0 otherwise.
	 */
	byte[] EntityStatus = null;
	byte[] EntityColor = null;
	CTextureTable EntityStatusTextureTable = null;
	CTextureTable EntityColorTextureTable = null;
	boolean IsInit = false;

	/**
	 * Line list for the debug box, built once by DrawBoundingVolume and freed by Release.
	 */
	VERTEXBUFFER BoundingVolumeVertexBuffer = null;
	/**
	 * Reused by Draw every frame instead of allocating a new matrix; DrawSelectFrame declares a
	 * local of the same name and does not touch this field.
	 */
	Matrix4 OutWorldMatrix = new Matrix4();
	CPipelineLayer Layer;

	/**
	 * Adds nothing to Urls or Types; everything this node draws comes from ImportHeader.
	 */
	@Override
	protected void CollectBodyDataUrl(List<String> Urls, List<CFileLoader.FILELOADER_DATA> Types) {

	}

	/**
	 * Reads the stream strictly in order, so every block below must match the writer byte for
	 * byte. A count read in one block sizes the reads in later blocks, which means a wrong count
	 * shifts every later field.
	 */
	@Override
	protected void ImportHeader(CMemFile MemFile) {
		{
			// Boundary comes in the order west, north, east, south.
			Boundary.west = MemFile.ReadFloat64();
			Boundary.north = MemFile.ReadFloat64();
			Boundary.east = MemFile.ReadFloat64();
			Boundary.south = MemFile.ReadFloat64();
			// The total buffer count comes first, followed by how that total splits into pipeline,
			// intersection, manhole and equipment buffers.
			VertexBufferCount = MemFile.ReadInt32();
			PipelineVertexBufferCount = MemFile.ReadInt32();
			IntersectionVertexBufferCount = MemFile.ReadInt32();
			ManholeVertexBufferCount = MemFile.ReadInt32();
			EquipmentVertexBufferCount = MemFile.ReadInt32();
		}
		{
			// All lengths come before any vertex bytes. For example, two buffers of 400 and 800
			// bytes appear in the stream as 400, 800, then 400 bytes of data, then 800 bytes, and
			// ByteLengthOfVertex ends at 1200.
			int[] VertexLength = new int[VertexBufferCount];
			for (int i = 0; i < VertexBufferCount; i++) {
				VertexLength[i] = MemFile.ReadInt32();
				ByteLengthOfVertex += VertexLength[i];
			}
			// GPU slots start null; InitDraw fills them from VertexBinary.
			VertexBuffer = new VERTEXBUFFER[VertexBufferCount];
			VertexBinary = new byte[VertexBufferCount][];
			for (int i = 0; i < VertexBufferCount; i++) {
				VertexBinary[i] = MemFile.ReadByte(VertexLength[i]);
			}
		}
		{
			// Index data uses the same layout as the vertex data: all byte lengths first, then
			// each block of bytes.
			IndexBuffer = new INDEXBUFFER[VertexBufferCount];
			IndexBufferLength = new int[VertexBufferCount];
			for (int i = 0; i < VertexBufferCount; i++) {
				IndexBufferLength[i] = MemFile.ReadInt32();
			}
			IndexBinary = new byte[VertexBufferCount][];
			for (int i = 0; i < VertexBufferCount; i++) {
				IndexBinary[i] = MemFile.ReadByte(IndexBufferLength[i]);
				// Converts bytes to an index count, so 600 bytes of two-byte indices gives 300,
				// the count later passed to DrawElements.
				IndexBufferLength[i] = IndexBufferLength[i] / 2;
			}
		}
		{
			ManholeTextureIndex = new int[ManholeVertexBufferCount];
			for (int i = 0; i < ManholeVertexBufferCount; i++) {
				ManholeTextureIndex[i] = MemFile.ReadInt32();
			}
		}
		{
			// One int per equipment buffer, read straight after the manhole ints.
			EquipmentTextureIndex = new int[EquipmentVertexBufferCount];
			for (int i = 0; i < EquipmentVertexBufferCount; i++) {
				EquipmentTextureIndex[i] = MemFile.ReadInt32();
			}
		}
		{
			PolylineVertexCount = MemFile.ReadInt32();
			// The polyline section is a vertex count, a byte length and then that many bytes; the
			// assignment inside the call also keeps the length in PolylineVertexLength.
			PolylineVertexBinary = MemFile.ReadByte(PolylineVertexLength = MemFile.ReadInt32());
		}
		{
			// Ten counts come before the instance blocks. InstancedLength is the size in bytes of
			// one instance record, and every block below is count times that size.
			int DegratePipelineCount = MemFile.ReadInt32();
			int PipelineCount = MemFile.ReadInt32();
			int IntersectionCount = MemFile.ReadInt32();
			int CapCount = MemFile.ReadInt32();
			int RectPipelineCount = MemFile.ReadInt32();
			int RectIntersectionCount = MemFile.ReadInt32();
			int RectManhole = MemFile.ReadInt32();
			int CircleManhole = MemFile.ReadInt32();
			int ModelCount = MemFile.ReadInt32();
			int InstancedLength = MemFile.ReadInt32();

			// The degrade block is present in the stream only when its count is positive.
			if (DegratePipelineCount > 0) {
				byte[] BodyInstances = MemFile.ReadByte(DegratePipelineCount * InstancedLength);
				VarStruct body = (DegratePipelineInstances = new VarStruct()).get("Body").CreateStruct();
				body.get("Count").Set(DegratePipelineCount);
				body.get("Instances").Set(BodyInstances);
			}

			// The pipeline group is present if any of its three counts is positive; all three
			// blocks are then read in the order body, junction, cap, even if some are empty. For
			// example, counts 5, 0 and 2 with 84-byte records read 420, 0 and 168 bytes.
			if (PipelineCount > 0 || IntersectionCount > 0 || CapCount > 0) {
				byte[] BodyInstances = MemFile.ReadByte(PipelineCount * InstancedLength);
				byte[] JunctionInstances = MemFile.ReadByte(IntersectionCount * InstancedLength);
				byte[] CapInstances = MemFile.ReadByte(CapCount * InstancedLength);
				VarStruct body = (PipelineInstances = new VarStruct()).get("Body").CreateStruct();
				body.get("Count").Set(PipelineCount);
				body.get("Instances").Set(BodyInstances);
				VarStruct junction = PipelineInstances.get("Junction").CreateStruct();
				junction.get("Count").Set(IntersectionCount);
				junction.get("Instances").Set(JunctionInstances);
				VarStruct cap = PipelineInstances.get("Cap").CreateStruct();
				cap.get("Count").Set(CapCount);
				cap.get("Instances").Set(CapInstances);
			}

			// The rect group follows the same rule with two blocks, body then junction.
			if (RectPipelineCount > 0 || RectIntersectionCount > 0) {
				byte[] BodyInstances = MemFile.ReadByte(RectPipelineCount * InstancedLength);
				byte[] JunctionInstances = MemFile.ReadByte(RectIntersectionCount * InstancedLength);
				VarStruct body = (RectPipelineInstances = new VarStruct()).get("Body").CreateStruct();
				body.get("Count").Set(RectPipelineCount);
				body.get("Instances").Set(BodyInstances);
				VarStruct junction = RectPipelineInstances.get("Junction").CreateStruct();
				junction.get("Count").Set(RectIntersectionCount);
				junction.get("Instances").Set(JunctionInstances);
			}

			// Each square manhole group is a count, a texture id and then count records. Draw
			// later uses TextureId to index Layer.ManholeTexture.
			SquareManholeInstances = new VarStruct[RectManhole];
			for (int i = 0; i < RectManhole; i++) {
				int ManholeCount = MemFile.ReadInt32();
				int ManholeId = MemFile.ReadInt32();
				VarStruct Instance = new VarStruct();
				Instance.get("Count").Set(ManholeCount);
				Instance.get("TextureId").Set(ManholeId);
				Instance.get("Instances").Set(MemFile.ReadByte(ManholeCount * InstancedLength));
				SquareManholeInstances[i] = Instance;
			}

			// Circle manhole groups use the same count, texture id, records layout as the square
			// ones.
			CircleManholeInstances = new VarStruct[CircleManhole];
			for (int i = 0; i < CircleManhole; i++) {
				int ManholeCount = MemFile.ReadInt32();
				int ManholeId = MemFile.ReadInt32();
				VarStruct Instance = new VarStruct();
				Instance.get("Count").Set(ManholeCount);
				Instance.get("TextureId").Set(ManholeId);
				Instance.get("Instances").Set(MemFile.ReadByte(ManholeCount * InstancedLength));
				CircleManholeInstances[i] = Instance;
			}

			// Each model entry is a count, a model id and then count records. The bytes are read
			// before the count is tested, so the stream stays aligned. An empty entry still gets a
			// record with Count 0, so later loops can index every slot.
			EquipmentInstances = new VarStruct[ModelCount];
			for (int i = 0; i < ModelCount; i++) {
				int InstancesCount = MemFile.ReadInt32();
				int ModelId = MemFile.ReadInt32();
				byte[] InstancesBin = MemFile.ReadByte(InstancesCount * InstancedLength);
				if (InstancesCount > 0) {
					VarStruct Instance = new VarStruct();
					// Id later indexes Layer.Equipment and Layer.EquipmentTexture in both draw
					// paths.
					Instance.get("Id").Set(ModelId);
					Instance.get("Count").Set(InstancesCount);
					Instance.get("Instances").Set(InstancesBin);
					EquipmentInstances[i] = Instance;
				} else {
					EquipmentInstances[i] = new VarStruct();
					EquipmentInstances[i].get("Count").Set(0);
				}
			}
		}
		{
			// When the count is zero the list keeps whatever it held before instead of being
			// cleared.
			int EntityIdsCount = MemFile.ReadInt32();
			if (EntityIdsCount > 0) {
				EntityIds.clear();
				for (int i = 0; i < EntityIdsCount; i++)
					EntityIds.add(MemFile.ReadInt32());
			}
		}

		// In test mode, geometry arrays and counts are dropped right after parsing; instance
		// records and entity ids stay.
		if (Layer.ReleaseResourceForTest) {
			clearForTest();
		}
	}

	/**
	 * Returns true when this node is detailed enough for the current view, which is tested by
	 * comparing the ground size of one screen pixel against the node's own sample size.
	 */
	@Override
	protected boolean IsResolutionOk(final Geo3DFrustum Frustum, final int Width, final int Height) {
		// A node with no children has no finer level, so it is always reported as resolved.
		if (ChildrenId.size() == 0)
			return true;
		// A node outside the frustum is reported as resolved without any distance being measured.
		if (!IsVisible(Frustum, false))
			return true;

		// The node's resolution is its larger extent spread over 256 samples, so a 512-unit extent
		// gives 2.0 per sample.
		final double Resolution = Math.max(Boundary.GetWidth(), Boundary.GetHeight()) / 256.0;

		// Distance from the camera position to the node's bounding box AABox.
		double Distance = AABox.Distance(Frustum.Pos);

		// World units covered by one pixel row at that distance; for example, a distance of 1000
		// with Height 1000 gives 1.0.
		double NeedResolution = Distance / Height;

		// Continuing the example, with a scale factor of 2 the node passes (1.0 × 2 = 2.0 ≥ 2.0),
		// and with a factor of 1 it fails (1.0 < 2.0).
		if (NeedResolution * CPipelineLayer.ScaleFor_IsResolutionOK >= Resolution) {
			return true;

		} else
			return false;

	}

	/**
	 * Frees every GPU object the node owns and keeps the CPU byte arrays. Vertex, index, polyline,
	 * equipment and manhole buffers return on the next InitDraw; the three pipeline instance
	 * records are set to null and are therefore not rebuilt.
	 */
	@Override
	protected void Release() {
		// Entries are nulled after release so a second Release, or finalize, skips them, and
		// InitDraw's null test recreates them.
		if (VertexBuffer != null && VertexBuffer.length > 0) {
			for (int i = 0; i < VertexBuffer.length; i++) {
				if (VertexBuffer[i] != null) {
					VertexBuffer[i].Release();
					VertexBuffer[i] = null;
				}
			}
		}
		if (IndexBuffer != null && IndexBuffer.length > 0) {
			for (int i = 0; i < IndexBuffer.length; i++) {
				if (IndexBuffer[i] != null) {
					IndexBuffer[i].Release();
					IndexBuffer[i] = null;
				}
			}
		}
		// DrawBoundingVolume rebuilds this buffer from the box corners on its next call.
		if (BoundingVolumeVertexBuffer != null) {
			BoundingVolumeVertexBuffer.Release();
			BoundingVolumeVertexBuffer = null;
		}
		// Instance buffers live inside each record under Buffer. SetNull empties the slot, so
		// InitDraw's null check uploads it again from Instances.
		if (EquipmentInstances != null) {
			for (int i = 0; i < EquipmentInstances.length; i++) {
				if (EquipmentInstances[i].get("Buffer").GetObject() != null) {
					((VERTEXBUFFER) EquipmentInstances[i].get("Buffer").GetObject()).Release();
					EquipmentInstances[i].get("Buffer").SetNull();
				}
			}
		}
		if (CircleManholeInstances != null) {
			for (int i = 0; i < CircleManholeInstances.length; i++) {
				if (CircleManholeInstances[i].get("Buffer").GetObject() != null) {
					((VERTEXBUFFER) CircleManholeInstances[i].get("Buffer").GetObject()).Release();
					CircleManholeInstances[i].get("Buffer").SetNull();
				}
			}
		}
		if (SquareManholeInstances != null) {
			for (int i = 0; i < SquareManholeInstances.length; i++) {
				if (SquareManholeInstances[i].get("Buffer").GetObject() != null) {
					((VERTEXBUFFER) SquareManholeInstances[i].get("Buffer").GetObject()).Release();
					SquareManholeInstances[i].get("Buffer").SetNull();
				}
			}
		}

		// The sub-buffers are released, and then the whole record is dropped along with its
		// instance bytes.
		if (PipelineInstances != null) {
			if (PipelineInstances.get("Body").GetStruct().get("Buffer").GetObject() != null)
				((VERTEXBUFFER) PipelineInstances.get("Body").GetStruct().get("Buffer").GetObject()).Release();
			if (PipelineInstances.get("Junction").GetStruct().get("Buffer").GetObject() != null)
				((VERTEXBUFFER) PipelineInstances.get("Junction").GetStruct().get("Buffer").GetObject()).Release();
			if (PipelineInstances.get("Cap").GetStruct().get("Buffer").GetObject() != null)
				((VERTEXBUFFER) PipelineInstances.get("Cap").GetStruct().get("Buffer").GetObject()).Release();
			PipelineInstances = null;
		}

		if (DegratePipelineInstances != null) {
			if (DegratePipelineInstances.get("Body").GetStruct().get("Buffer").GetObject() != null)
				((VERTEXBUFFER) DegratePipelineInstances.get("Body").GetStruct().get("Buffer").GetObject()).Release();
			DegratePipelineInstances = null;
		}

		if (RectPipelineInstances != null) {
			if (RectPipelineInstances.get("Body").GetStruct().get("Buffer").GetObject() != null)
				((VERTEXBUFFER) RectPipelineInstances.get("Body").GetStruct().get("Buffer").GetObject()).Release();
			if (RectPipelineInstances.get("Junction").GetStruct().get("Buffer").GetObject() != null)
				((VERTEXBUFFER) RectPipelineInstances.get("Junction").GetStruct().get("Buffer").GetObject())
						.Release();
			RectPipelineInstances = null;
		}

		// Texture tables are rebuilt by InitDraw when they are null and EntityIds is non-empty.
		if (EntityIdsTextureTable != null) {
			EntityIdsTextureTable.Release();
			EntityIdsTextureTable = null;
		}
		if (EntityStatusTextureTable != null) {
			EntityStatusTextureTable.Release();
			EntityStatusTextureTable = null;
		}
		if (EntityColorTextureTable != null) {
			EntityColorTextureTable.Release();
			EntityColorTextureTable = null;
		}
		if (PolylineVertexBuffer != null) {
			PolylineVertexBuffer.Release();
			PolylineVertexBuffer = null;
		}
		// Reset so ByteLengthOfVertex no longer counts data that is not loaded on the GPU.
		ByteLengthOfVertex = 0;
	}

	/**
	 * Runs when the garbage collector reclaims the node and releases the vertex, index and
	 * polyline buffers again. Entries already nulled by Release are skipped, so nothing is
	 * released twice.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (VertexBuffer != null && VertexBuffer.length > 0) {
			for (int i = 0; i < VertexBuffer.length; i++) {
				if (VertexBuffer[i] != null) {
					VertexBuffer[i].Release();
					VertexBuffer[i] = null;
				}
			}
		}
		if (IndexBuffer != null && IndexBuffer.length > 0) {
			for (int i = 0; i < IndexBuffer.length; i++) {
				if (IndexBuffer[i] != null) {
					IndexBuffer[i].Release();
					IndexBuffer[i] = null;
				}
			}
		}
		if (PolylineVertexBuffer != null) {
			PolylineVertexBuffer.Release();
			PolylineVertexBuffer = null;
		}
	}

	/**
	 * Takes nothing from the parent node.
	 */
	@Override
	protected void ImportFromParentGUI() {

	}

	/**
	 * Body data is ignored, because ImportHeader carries everything this node needs.
	 */
	@Override
	protected void ImportBody(final Object Data) {

	}

	@Override
	protected void NodeLoaded() {
		
	}

	/**
	 * Allocates fresh, zeroed status and color arrays at four bytes per entity, then marks each of
	 * the layer's selected ids that this node contains. Each hit goes through SetEntitySelected,
	 * which drops the status table so InitDraw re-uploads the new bytes. indexOf is a linear
	 * search, so the cost grows with the number of selected ids times the number of entities in
	 * the node.
	 */
	@Override
	protected void DrawNodePostprocessing() {
		EntityStatus = new byte[EntityIds.size() * 4];
		EntityColor = new byte[EntityIds.size() * 4];
		for (int i = 0; i < Layer.EntitySelectedIds.size(); i++) {
			int EntitySN = EntityIds.indexOf(Layer.EntitySelectedIds.get(i));
			// -1 means the selected id does not belong to this node.
			if (EntitySN != -1)
				SetEntitySelected(EntitySN, true);
		}
	}

	/**
	 * Uploads only what is still missing: each buffer is created when its GPU slot is null and its
	 * CPU source exists, so calling this every frame is cheap after the first time. Returns true
	 * if at least one buffer was created in this call; creating texture tables does not affect the
	 * result.
	 */
	@Override
	protected boolean InitDraw(final DEVICE Device) {
		boolean GenBuffer = false;
		// With VertexBufferCount at zero, as after clearForTest, the loop never touches the
		// dropped arrays.
		for (int i = 0; i < VertexBufferCount; i++) {

			if (VertexBuffer[i] == null && VertexBinary[i] != null) {
				// Face geometry uses the layer's FaceFVF format, and polylines use its LineFVF.
				VertexBuffer[i] = Device.CreateVertexBuffer(ENUM_BUF_USAGE.STATIC_DRAW, Layer.FaceFVF, VertexBinary[i]);

				GenBuffer = true;
			}

			if (IndexBuffer[i] == null && IndexBinary[i] != null) {
				IndexBuffer[i] = Device.CreateIndexBuffer(ENUM_BUF_USAGE.STATIC_DRAW, IndexBinary[i]);

				GenBuffer = true;
			}
		}

		if (PolylineVertexBuffer == null && PolylineVertexBinary != null && PolylineVertexCount > 0) {
			PolylineVertexBuffer = Device.CreateVertexBuffer(ENUM_BUF_USAGE.STATIC_DRAW, Layer.LineFVF, PolylineVertexBinary);
			GenBuffer = true;
		}

		// Instance bytes are uploaded as raw buffers with no declared format; their layout is
		// described at draw time by the pointer helpers with an 84-byte stride. The Count test
		// skips empty equipment entries, which have no Instances bytes.
		for (int i = 0; i < EquipmentInstances.length; i++) {
			if (EquipmentInstances[i].get("Buffer").GetObject() == null
					&& EquipmentInstances[i].get("Count").GetInt32() > 0) {
				EquipmentInstances[i].get("Buffer").Set(Device.CreateVertexBuffer(ENUM_BUF_USAGE.STATIC_DRAW, ENUM_FVF.NONE,
						(byte[]) EquipmentInstances[i].get("Instances").GetObject()));
				GenBuffer = true;
			}
		}

		for (int i = 0; i < SquareManholeInstances.length; i++) {
			if (SquareManholeInstances[i].get("Buffer").GetObject() == null
					&& SquareManholeInstances[i].get("Count").GetInt32() > 0) {
				SquareManholeInstances[i].get("Buffer").Set(Device.CreateVertexBuffer(ENUM_BUF_USAGE.STATIC_DRAW, ENUM_FVF.NONE,
						(byte[]) SquareManholeInstances[i].get("Instances").GetObject()));
				GenBuffer = true;
			}
		}

		for (int i = 0; i < CircleManholeInstances.length; i++) {
			if (CircleManholeInstances[i].get("Buffer").GetObject() == null
					&& CircleManholeInstances[i].get("Count").GetInt32() > 0) {
				CircleManholeInstances[i].get("Buffer").Set(Device
						.CreateVertexBuffer(ENUM_BUF_USAGE.STATIC_DRAW, ENUM_FVF.NONE, (byte[]) CircleManholeInstances[i].get("Instances").GetObject()));
				GenBuffer = true;
			}
		}

		if (DegratePipelineInstances != null) {
			if (DegratePipelineInstances.get("Body").GetStruct().get("Buffer").GetObject() == null
					&& DegratePipelineInstances.get("Body").GetStruct().get("Count").GetInt32() > 0) {
				DegratePipelineInstances.get("Body").GetStruct().get("Buffer")
						.Set(Device.CreateVertexBuffer(ENUM_BUF_USAGE.STATIC_DRAW, ENUM_FVF.NONE, (byte[]) DegratePipelineInstances.get("Body").GetStruct()
								.get("Instances").GetObject()));
				GenBuffer = true;
			}
		}

		if (PipelineInstances != null) {
			if (PipelineInstances.get("Body").GetStruct().get("Buffer").GetObject() == null
					&& PipelineInstances.get("Body").GetStruct().get("Count").GetInt32() > 0) {
				PipelineInstances.get("Body").GetStruct().get("Buffer").Set(Device.CreateVertexBuffer(ENUM_BUF_USAGE.STATIC_DRAW, ENUM_FVF.NONE,
						(byte[]) PipelineInstances.get("Body").GetStruct().get("Instances").GetObject()));
				GenBuffer = true;
			}
			if (PipelineInstances.get("Junction").GetStruct().get("Buffer").GetObject() == null
					&& PipelineInstances.get("Junction").GetStruct().get("Count").GetInt32() > 0) {
				PipelineInstances.get("Junction").GetStruct().get("Buffer").Set(Device.CreateVertexBuffer(ENUM_BUF_USAGE.STATIC_DRAW, ENUM_FVF.NONE,
						(byte[]) PipelineInstances.get("Junction").GetStruct().get("Instances").GetObject()));
				GenBuffer = true;
			}
			if (PipelineInstances.get("Cap").GetStruct().get("Buffer").GetObject() == null
					&& PipelineInstances.get("Cap").GetStruct().get("Count").GetInt32() > 0) {
				PipelineInstances.get("Cap").GetStruct().get("Buffer").Set(Device.CreateVertexBuffer(ENUM_BUF_USAGE.STATIC_DRAW, ENUM_FVF.NONE,
						(byte[]) PipelineInstances.get("Cap").GetStruct().get("Instances").GetObject()));
				GenBuffer = true;
			}
		}

		if (RectPipelineInstances != null) {
			if (RectPipelineInstances.get("Body").GetStruct().get("Buffer").GetObject() == null
					&& RectPipelineInstances.get("Body").GetStruct().get("Count").GetInt32() > 0) {
				RectPipelineInstances.get("Body").GetStruct().get("Buffer").Set(Device.CreateVertexBuffer(ENUM_BUF_USAGE.STATIC_DRAW, ENUM_FVF.NONE,
						(byte[]) RectPipelineInstances.get("Body").GetStruct().get("Instances").GetObject()));
				GenBuffer = true;
			}
			if (RectPipelineInstances.get("Junction").GetStruct().get("Buffer").GetObject() == null
					&& RectPipelineInstances.get("Junction").GetStruct().get("Count").GetInt32() > 0) {
				RectPipelineInstances.get("Junction").GetStruct().get("Buffer").Set(Device.CreateVertexBuffer(ENUM_BUF_USAGE.STATIC_DRAW, ENUM_FVF.NONE,
						(byte[]) RectPipelineInstances.get("Junction").GetStruct().get("Instances").GetObject()));
				GenBuffer = true;
			}
		}

		// The id table is built from the id list itself. The color and status tables wrap
		// EntityColor and EntityStatus, which must already be allocated by DrawNodePostprocessing.
		if (EntityIds.size() > 0 && EntityIdsTextureTable == null) {
			EntityIdsTextureTable = new CTextureTable(EntityIds.toArray(new Integer[0]));
			EntityIdsTextureTable.Init(Device);
		}
		if (EntityIds.size() > 0 && EntityColorTextureTable == null) {
			EntityColorTextureTable = new CTextureTable(EntityColor);
			EntityColorTextureTable.Init(Device, false);
		}
		if (EntityIds.size() > 0 && EntityStatusTextureTable == null) {
			EntityStatusTextureTable = new CTextureTable(EntityStatus);
			EntityStatusTextureTable.Init(Device, false);
		}

		return GenBuffer;
	}

	/**
	 * Draws the node's box as 12 edges using the default shader. Vertices are stored relative to
	 * Offset, and the world matrix translates by Offset minus the camera position, which keeps
	 * float coordinates small far from the origin.
	 */
	@Override
	protected void DrawBoundingVolume(final DEVICE Device, final Matrix4 WorldMatrix, final Geo3DFrustum Frustum,
			final boolean ShowID) {

		Matrix4 _WorldMatrix = new Matrix4();
		_WorldMatrix.translate((float) (Offset.x - Frustum.Pos.x), (float) (Offset.y - Frustum.Pos.y),
				(float) (Offset.z - Frustum.Pos.z));
		Device.SetWorldMatrix(_WorldMatrix);

		// 24 vertices form 12 line pairs: entries 0 to 7 trace corners 0-1-2-3 back to 0, entries
		// 8 to 15 trace corners 4-5-6-7 back to 4, and entries 16 to 23 join each corner i with
		// corner i+4.
		if (BoundingVolumeVertexBuffer == null) {
			CVertexArray VertexArray = new CVertexArray();
			VertexArray.Init(24, 1);
			VERTEX vertex = new VERTEX();
			final Geo3DPoint c = Offset;
			VertexArray.Set(0, vertex.SetX(AABox8Points[0].x - c.x).SetY(AABox8Points[0].y - c.y)
					.SetZ(AABox8Points[0].z - c.z));
			VertexArray.Set(1, vertex.SetX(AABox8Points[1].x - c.x).SetY(AABox8Points[1].y - c.y)
					.SetZ(AABox8Points[1].z - c.z));
			VertexArray.Set(2, vertex.SetX(AABox8Points[1].x - c.x).SetY(AABox8Points[1].y - c.y)
					.SetZ(AABox8Points[1].z - c.z));
			VertexArray.Set(3, vertex.SetX(AABox8Points[2].x - c.x).SetY(AABox8Points[2].y - c.y)
					.SetZ(AABox8Points[2].z - c.z));
			VertexArray.Set(4, vertex.SetX(AABox8Points[2].x - c.x).SetY(AABox8Points[2].y - c.y)
					.SetZ(AABox8Points[2].z - c.z));
			VertexArray.Set(5, vertex.SetX(AABox8Points[3].x - c.x).SetY(AABox8Points[3].y - c.y)
					.SetZ(AABox8Points[3].z - c.z));
			VertexArray.Set(6, vertex.SetX(AABox8Points[3].x - c.x).SetY(AABox8Points[3].y - c.y)
					.SetZ(AABox8Points[3].z - c.z));
			VertexArray.Set(7, vertex.SetX(AABox8Points[0].x - c.x).SetY(AABox8Points[0].y - c.y)
					.SetZ(AABox8Points[0].z - c.z));

			VertexArray.Set(8, vertex.SetX(AABox8Points[4].x - c.x).SetY(AABox8Points[4].y - c.y)
					.SetZ(AABox8Points[4].z - c.z));
			VertexArray.Set(9, vertex.SetX(AABox8Points[5].x - c.x).SetY(AABox8Points[5].y - c.y)
					.SetZ(AABox8Points[5].z - c.z));
			VertexArray.Set(10, vertex.SetX(AABox8Points[5].x - c.x).SetY(AABox8Points[5].y - c.y)
					.SetZ(AABox8Points[5].z - c.z));
			VertexArray.Set(11, vertex.SetX(AABox8Points[6].x - c.x).SetY(AABox8Points[6].y - c.y)
					.SetZ(AABox8Points[6].z - c.z));
			VertexArray.Set(12, vertex.SetX(AABox8Points[6].x - c.x).SetY(AABox8Points[6].y - c.y)
					.SetZ(AABox8Points[6].z - c.z));
			VertexArray.Set(13, vertex.SetX(AABox8Points[7].x - c.x).SetY(AABox8Points[7].y - c.y)
					.SetZ(AABox8Points[7].z - c.z));
			VertexArray.Set(14, vertex.SetX(AABox8Points[7].x - c.x).SetY(AABox8Points[7].y - c.y)
					.SetZ(AABox8Points[7].z - c.z));
			VertexArray.Set(15, vertex.SetX(AABox8Points[4].x - c.x).SetY(AABox8Points[4].y - c.y)
					.SetZ(AABox8Points[4].z - c.z));

			VertexArray.Set(16, vertex.SetX(AABox8Points[0].x - c.x).SetY(AABox8Points[0].y - c.y)
					.SetZ(AABox8Points[0].z - c.z));
			VertexArray.Set(17, vertex.SetX(AABox8Points[4].x - c.x).SetY(AABox8Points[4].y - c.y)
					.SetZ(AABox8Points[4].z - c.z));

			VertexArray.Set(18, vertex.SetX(AABox8Points[1].x - c.x).SetY(AABox8Points[1].y - c.y)
					.SetZ(AABox8Points[1].z - c.z));
			VertexArray.Set(19, vertex.SetX(AABox8Points[5].x - c.x).SetY(AABox8Points[5].y - c.y)
					.SetZ(AABox8Points[5].z - c.z));

			VertexArray.Set(20, vertex.SetX(AABox8Points[2].x - c.x).SetY(AABox8Points[2].y - c.y)
					.SetZ(AABox8Points[2].z - c.z));
			VertexArray.Set(21, vertex.SetX(AABox8Points[6].x - c.x).SetY(AABox8Points[6].y - c.y)
					.SetZ(AABox8Points[6].z - c.z));

			VertexArray.Set(22, vertex.SetX(AABox8Points[3].x - c.x).SetY(AABox8Points[3].y - c.y)
					.SetZ(AABox8Points[3].z - c.z));
			VertexArray.Set(23, vertex.SetX(AABox8Points[7].x - c.x).SetY(AABox8Points[7].y - c.y)
					.SetZ(AABox8Points[7].z - c.z));

			// Built once and reused on later calls; after Release frees it, the next call rebuilds
			// it from the current corners.
			BoundingVolumeVertexBuffer = Device.CreateVertexBuffer(ENUM_BUF_USAGE.STREAM_DRAW, ENUM_FVF.XYZ, VertexArray.Detach());
		}

		Device.BindVertexBuffer(BoundingVolumeVertexBuffer);
		Device.SetupVertexAttribPointerByFVF(BoundingVolumeVertexBuffer);
		Layer.TerrainEngine.DefaultShader.UseProgram();
		Device.DrawArrays(ENUM_PRIMITIVE.LINES, 0, 24);

		// Optionally labels the box with the node Id at Offset, in white text on a black outline.
		if (ShowID)
			Layer.TerrainEngine.Draw3DText(Offset, Id, TEXTALIGN_TYPE.CENTER_VCENTER,
					new GLCOLOR(1.0f, 1.0f, 1.0f, 1.0f), new GLCOLOR(0.0f, 0.0f, 0.0f, 1.0f), 2, false, false);

	}

	/**
	 * Sets byte 3 of the entity's four-byte status slot to 0xFF or 0; slot 5, for example, writes
	 * index 23. The status texture table is released and nulled so the next InitDraw uploads the
	 * changed bytes.
	 */
	void SetEntitySelected(final int EntitySN, final boolean IsSelected) {
		if (EntitySN > EntityIds.size())
			return;
		if (IsSelected)
			EntityStatus[EntitySN * 4 + 3] = (byte) -1;
		else
			EntityStatus[EntitySN * 4 + 3] = 0;
		if (EntityStatusTextureTable != null)
			EntityStatusTextureTable.Release();
		EntityStatusTextureTable = null;

	}

	/**
	 * Clears byte 3 for every entity and drops the status table in the same way. EntityStatus must
	 * already have been allocated by DrawNodePostprocessing.
	 */
	void ResetEntitySelected() {
		for (int i = 0; i < EntityIds.size(); i++) {
			EntityStatus[i * 4 + 3] = 0;
		}
		if (EntityStatusTextureTable != null)
			EntityStatusTextureTable.Release();
		EntityStatusTextureTable = null;
	}

	/**
	 * Draws this node's geometry through the layer's select shader after the base-class pass. It
	 * binds positions, org, pipeline type and id but no normals, texture coordinates, status or
	 * color tables. Groups are drawn in the same order as in Draw: pipeline buffers, intersection
	 * buffers, polylines, then the instanced degrade, pipeline, rect pipeline, manhole and
	 * equipment groups.
	 */
	@Override
	protected void DrawSelectFrame(final DEVICE Device, final Matrix4 WorldMatrix, final Geo3DFrustum Frustum) {
		// 先執行底層的 DrawSelectFrame
		super.DrawSelectFrame(Device, WorldMatrix, Frustum);

		// This local Offset shadows the inherited field and holds the node position relative to
		// the camera; this.Offset is still what SetVertexOffset receives.
		final Geo3DPoint Offset = this.Offset.Sub(Frustum.Pos);
		Matrix4 OutWorldMatrix = new Matrix4();
		OutWorldMatrix.setTranslate((float) Offset.x, (float) Offset.y, (float) Offset.z);
		OutWorldMatrix.multiply(WorldMatrix);

		Device.SetWorldMatrix(OutWorldMatrix);
		Device.SetVertexOffset(this.Offset);

		// Uploads anything still missing so the loops below find their buffers.
		InitDraw(Device);

		CPipelineLayer.CPipelineSelectShader PipelineSelectShader = Layer.PipelineSelectShader;
		DEVICE.CShaderProgram.UNIFORMS uniforms = PipelineSelectShader.Uniforms;

		PipelineSelectShader.DisableAllVertexAttrib();

		// Starts with non-instanced drawing and no id table; each flag is switched on only where
		// it is needed.
		uniforms.SetUniform("IsInstance", false);
		uniforms.SetUniform("HaveEntityIdsTextureTable", false);

		// The id table goes on unit 0 together with its step column, step row, width and height,
		// passed as one four-value uniform.
		if (EntityIdsTextureTable != null) {
			Device.BindTexture(0, EntityIdsTextureTable.Texture);

			uniforms.SetUniform("EntityIdsTextureTable", new int[] { 0 });
			uniforms.SetUniform("EntityIdsTextureTableInfo", EntityIdsTextureTable.StepColumn,
					EntityIdsTextureTable.StepRow, EntityIdsTextureTable.Width, EntityIdsTextureTable.Height);
			uniforms.SetUniform("HaveEntityIdsTextureTable", true);
		} else
			Device.BindTexture(0, null);

		// Instance attributes left enabled by an earlier instanced draw would otherwise keep
		// feeding stale data into these per-vertex draws.
		PipelineSelectShader.DisableVertexAttrib(PipelineSelectShader.AttribLocations.get("Input_ins_mat"));
		PipelineSelectShader.DisableVertexAttrib(PipelineSelectShader.AttribLocations.get("Input_ins_mat") + 1);
		PipelineSelectShader.DisableVertexAttrib(PipelineSelectShader.AttribLocations.get("Input_ins_mat") + 2);
		PipelineSelectShader.DisableVertexAttrib(PipelineSelectShader.AttribLocations.get("Input_ins_mat") + 3);
		PipelineSelectShader.DisableVertexAttrib(PipelineSelectShader.AttribLocations.get("Input_org"));
		PipelineSelectShader.DisableVertexAttrib(PipelineSelectShader.AttribLocations.get("Input_pipeline_type"));
		PipelineSelectShader.DisableVertexAttrib(PipelineSelectShader.AttribLocations.get("Input_id"));

		// Draw Pipelines
		int IntersectionVertexOffset = PipelineVertexBufferCount;
		// Per-vertex layout with a 40-byte stride: position at 0, org as an unsigned short at 24,
		// pipeline type as a byte at 27 and id at 36. The remaining bytes of each vertex are not
		// bound here.
		for (int VertexIndex = 0; VertexIndex < PipelineVertexBufferCount; VertexIndex++) {
			if (VertexBuffer[VertexIndex] != null && IndexBuffer[VertexIndex] != null) {

				Device.BindVertexBuffer(VertexBuffer[VertexIndex]);
				Device.BindIndiceBuffer(IndexBuffer[VertexIndex]);

				PipelineSelectShader.VertexAttribPointer(PipelineSelectShader.AttribLocations.get("Input_p"), 3,
						GLES30.GL_FLOAT, false, 40, 0);

				PipelineSelectShader.VertexAttribPointer(PipelineSelectShader.AttribLocations.get("Input_org"), 1, GLES30.GL_UNSIGNED_SHORT, false, 40, 24);

				PipelineSelectShader.VertexAttribPointer(PipelineSelectShader.AttribLocations.get("Input_pipeline_type"), 1, GLES30.GL_UNSIGNED_BYTE, false, 40, 27);
				PipelineSelectShader.VertexAttribIPointer(PipelineSelectShader.AttribLocations.get("Input_id"), 1, GLES30.GL_UNSIGNED_INT, 40, 36);

				Device.DrawElements(ENUM_PRIMITIVE.TRIANGLES, 0, IndexBufferLength[VertexIndex]);
			}
		}

		// Intersection buffers follow the pipeline buffers in the same arrays, starting at
		// PipelineVertexBufferCount; with 3 pipeline and 2 intersection buffers, this loop covers
		// indices 3 and 4.
		for (int VertexIndex = IntersectionVertexOffset; VertexIndex < IntersectionVertexOffset
				+ IntersectionVertexBufferCount; VertexIndex++) {
			if (VertexBuffer[VertexIndex] != null && IndexBuffer[VertexIndex] != null) {

				Device.BindVertexBuffer(VertexBuffer[VertexIndex]);
				Device.BindIndiceBuffer(IndexBuffer[VertexIndex]);

				PipelineSelectShader.VertexAttribPointer(PipelineSelectShader.AttribLocations.get("Input_p"), 3,
						GLES30.GL_FLOAT, false, 40, 0);
				PipelineSelectShader.VertexAttribPointer(PipelineSelectShader.AttribLocations.get("Input_org"), 1, GLES30.GL_UNSIGNED_SHORT, false, 40, 24);
				PipelineSelectShader.VertexAttribPointer(PipelineSelectShader.AttribLocations.get("Input_pipeline_type"), 1, GLES30.GL_UNSIGNED_BYTE, false, 40, 27);
				PipelineSelectShader.VertexAttribIPointer(PipelineSelectShader.AttribLocations.get("Input_id"), 1, GLES30.GL_UNSIGNED_INT, 40, 36);

				Device.DrawElements(ENUM_PRIMITIVE.TRIANGLES, 0, IndexBufferLength[VertexIndex]);
			}
		}
		// Polyline vertices use a 20-byte stride: position at 0, org at 12, pipeline type at 15
		// and id at 16.
		if (PolylineVertexCount > 0 && PolylineVertexBuffer != null) {
			Device.BindVertexBuffer(PolylineVertexBuffer);

			PipelineSelectShader.VertexAttribPointer(PipelineSelectShader.AttribLocations.get("Input_p"), 3,
					GLES30.GL_FLOAT, false, 20, 0);
			PipelineSelectShader.VertexAttribPointer(PipelineSelectShader.AttribLocations.get("Input_org"), 1,
					GLES30.GL_UNSIGNED_SHORT, false, 20, 12);

			PipelineSelectShader.VertexAttribPointer(PipelineSelectShader.AttribLocations.get("Input_pipeline_type"),
					1, GLES30.GL_UNSIGNED_BYTE, false, 20, 15);
			PipelineSelectShader.VertexAttribIPointer(PipelineSelectShader.AttribLocations.get("Input_id"), 1,
					GLES30.GL_UNSIGNED_INT, 20, 16);

			// Drawn without indices, using the PIPELINE_LINES primitive over PolylineVertexCount
			// vertices.
			Device.DrawArrays(ENUM_PRIMITIVE.PIPELINE_LINES, 0, PolylineVertexCount);

		}

		// From here on, each draw combines a shared layer mesh with this node's per-instance
		// buffer.
		uniforms.SetUniform("IsInstance", true);

		// The mesh buffer is bound and its position pointer set first, and only then is the
		// instance buffer bound. Each attribute pointer reads from whichever buffer is bound when
		// it is set, so reordering these calls would mix the two sources.
		if (Layer.DegradePipeline != null && DegratePipelineInstances != null) {
			Device.BindVertexBuffer(
					(VERTEXBUFFER) Layer.DegradePipeline.get("Body").GetStruct().get("VertexBuffer").GetObject());
			PipelineSelectShader.VertexAttribPointer(PipelineSelectShader.AttribLocations.get("Input_p"), 3,
					GLES30.GL_FLOAT, false, 0, 0);
			Device.BindIndiceBuffer(
					(INDEXBUFFER) Layer.DegradePipeline.get("Body").GetStruct().get("IndexBuffer").GetObject());
			// With zero instances the mesh is still bound, but nothing is drawn.
			if (DegratePipelineInstances.get("Body").GetStruct().get("Count").GetInt32() > 0) {
				Device.BindVertexBuffer(
						(VERTEXBUFFER) DegratePipelineInstances.get("Body").GetStruct().get("Buffer").GetObject());
				InstancesPointerForSelectFrame(PipelineSelectShader);
				Device.DrawElementsInstanced(ENUM_PRIMITIVE.TRIANGLES, 0,
						Layer.DegradePipeline.get("Body").GetStruct().get("IndexCount").GetInt32(),
						DegratePipelineInstances.get("Body").GetStruct().get("Count").GetInt32(),
						GLES30.GL_UNSIGNED_SHORT);
			}
		}

		// Body, junction and cap each rebind their own layer mesh, then this node's matching
		// instance buffer, in that order.
		if (Layer.Pipeline != null && PipelineInstances != null) {
			Device.BindVertexBuffer(
					(VERTEXBUFFER) Layer.Pipeline.get("Body").GetStruct().get("VertexBuffer").GetObject());
			PipelineSelectShader.VertexAttribPointer(PipelineSelectShader.AttribLocations.get("Input_p"), 3,
					GLES30.GL_FLOAT, false, 0, 0);
			Device.BindIndiceBuffer(
					(INDEXBUFFER) Layer.Pipeline.get("Body").GetStruct().get("IndexBuffer").GetObject());
			if (PipelineInstances.get("Body").GetStruct().get("Count").GetInt32() > 0) {
				Device.BindVertexBuffer(
						(VERTEXBUFFER) PipelineInstances.get("Body").GetStruct().get("Buffer").GetObject());
				InstancesPointerForSelectFrame(PipelineSelectShader);
				Device.DrawElementsInstanced(ENUM_PRIMITIVE.TRIANGLES, 0,
						Layer.Pipeline.get("Body").GetStruct().get("IndexCount").GetInt32(),
						PipelineInstances.get("Body").GetStruct().get("Count").GetInt32(), GLES30.GL_UNSIGNED_SHORT);
			}

			Device.BindVertexBuffer(
					(VERTEXBUFFER) Layer.Pipeline.get("Junction").GetStruct().get("VertexBuffer").GetObject());
			PipelineSelectShader.VertexAttribPointer(PipelineSelectShader.AttribLocations.get("Input_p"), 3,
					GLES30.GL_FLOAT, false, 0, 0);
			Device.BindIndiceBuffer(
					(INDEXBUFFER) Layer.Pipeline.get("Junction").GetStruct().get("IndexBuffer").GetObject());
			if (PipelineInstances.get("Junction").GetStruct().get("Count").GetInt32() > 0) {
				Device.BindVertexBuffer(
						(VERTEXBUFFER) PipelineInstances.get("Junction").GetStruct().get("Buffer").GetObject());
				InstancesPointerForSelectFrame(PipelineSelectShader);
				Device.DrawElementsInstanced(ENUM_PRIMITIVE.TRIANGLES, 0,
						Layer.Pipeline.get("Junction").GetStruct().get("IndexCount").GetInt32(),
						PipelineInstances.get("Junction").GetStruct().get("Count").GetInt32(), GLES30.GL_UNSIGNED_SHORT);
			}

			Device.BindVertexBuffer(
					(VERTEXBUFFER) Layer.Pipeline.get("Cap").GetStruct().get("VertexBuffer").GetObject());
			PipelineSelectShader.VertexAttribPointer(PipelineSelectShader.AttribLocations.get("Input_p"), 3,
					GLES30.GL_FLOAT, false, 0, 0);
			Device.BindIndiceBuffer((INDEXBUFFER) Layer.Pipeline.get("Cap").GetStruct().get("IndexBuffer").GetObject());
			if (PipelineInstances.get("Cap").GetStruct().get("Count").GetInt32() > 0) {
				Device.BindVertexBuffer(
						(VERTEXBUFFER) PipelineInstances.get("Cap").GetStruct().get("Buffer").GetObject());
				InstancesPointerForSelectFrame(PipelineSelectShader);
				Device.DrawElementsInstanced(ENUM_PRIMITIVE.TRIANGLES, 0,
						Layer.Pipeline.get("Cap").GetStruct().get("IndexCount").GetInt32(),
						PipelineInstances.get("Cap").GetStruct().get("Count").GetInt32(), GLES30.GL_UNSIGNED_SHORT);
			}
		}

		// Rect pipelines repeat the same pattern for body and junction only.
		if (Layer.RectPipeline != null && RectPipelineInstances != null) {
			Device.BindVertexBuffer(
					(VERTEXBUFFER) Layer.RectPipeline.get("Body").GetStruct().get("VertexBuffer").GetObject());
			PipelineSelectShader.VertexAttribPointer(PipelineSelectShader.AttribLocations.get("Input_p"), 3,
					GLES30.GL_FLOAT, false, 0, 0);
			Device.BindIndiceBuffer(
					(INDEXBUFFER) Layer.RectPipeline.get("Body").GetStruct().get("IndexBuffer").GetObject());
			if (RectPipelineInstances.get("Body").GetStruct().get("Count").GetInt32() > 0) {
				Device.BindVertexBuffer(
						(VERTEXBUFFER) RectPipelineInstances.get("Body").GetStruct().get("Buffer").GetObject());
				InstancesPointerForSelectFrame(PipelineSelectShader);
				Device.DrawElementsInstanced(ENUM_PRIMITIVE.TRIANGLES, 0,
						Layer.RectPipeline.get("Body").GetStruct().get("IndexCount").GetInt32(),
						RectPipelineInstances.get("Body").GetStruct().get("Count").GetInt32(), GLES30.GL_UNSIGNED_SHORT);
			}

			Device.BindVertexBuffer(
					(VERTEXBUFFER) Layer.RectPipeline.get("Junction").GetStruct().get("VertexBuffer").GetObject());
			PipelineSelectShader.VertexAttribPointer(PipelineSelectShader.AttribLocations.get("Input_p"), 3,
					GLES30.GL_FLOAT, false, 0, 0);
			Device.BindIndiceBuffer(
					(INDEXBUFFER) Layer.RectPipeline.get("Junction").GetStruct().get("IndexBuffer").GetObject());
			if (RectPipelineInstances.get("Junction").GetStruct().get("Count").GetInt32() > 0) {
				Device.BindVertexBuffer(
						(VERTEXBUFFER) RectPipelineInstances.get("Junction").GetStruct().get("Buffer").GetObject());
				InstancesPointerForSelectFrame(PipelineSelectShader);
				Device.DrawElementsInstanced(ENUM_PRIMITIVE.TRIANGLES, 0,
						Layer.RectPipeline.get("Junction").GetStruct().get("IndexCount").GetInt32(),
						RectPipelineInstances.get("Junction").GetStruct().get("Count").GetInt32(),
						GLES30.GL_UNSIGNED_SHORT);
			}
		}

		// Manholes are drawn only when the layer's shared mesh has been uploaded, with one
		// instanced draw per texture group because each group has its own instance buffer.
		if (Layer.SquareManhole != null && Layer.SquareManhole.get("VertexBuffer").GetObject() != null) {
			if (SquareManholeInstances != null && SquareManholeInstances.length > 0) {
				PipelineSelectShader.DisableAllVertexAttrib();

				Device.BindVertexBuffer((VERTEXBUFFER) Layer.SquareManhole.get("VertexBuffer").GetObject());
				PipelineSelectShader.VertexAttribPointer(PipelineSelectShader.AttribLocations.get("Input_p"), 3,
						GLES30.GL_FLOAT,
						false, 0, 0);
				Device.BindIndiceBuffer((INDEXBUFFER) Layer.SquareManhole.get("IndexBuffer").GetObject());
				for (int i = 0; i < SquareManholeInstances.length; i++) {
					if (SquareManholeInstances[i].get("Count").GetInt32() > 0) {
						Device.BindVertexBuffer((VERTEXBUFFER) SquareManholeInstances[i].get("Buffer").GetObject());
						InstancesPointerForSelectFrame(PipelineSelectShader);
						Device.DrawElementsInstanced(ENUM_PRIMITIVE.TRIANGLES, 0,
								Layer.SquareManhole.get("IndexCount").GetInt32(),
								SquareManholeInstances[i].get("Count").GetInt32(), GLES30.GL_UNSIGNED_SHORT);
					}
				}
			}
		}

		if (Layer.CircleManhole != null && Layer.CircleManhole.get("VertexBuffer").GetObject() != null) {
			if (CircleManholeInstances != null && CircleManholeInstances.length > 0) {
				PipelineSelectShader.DisableAllVertexAttrib();
				Device.BindVertexBuffer((VERTEXBUFFER) Layer.CircleManhole.get("VertexBuffer").GetObject());
				PipelineSelectShader.VertexAttribPointer(PipelineSelectShader.AttribLocations.get("Input_p"), 3,
						GLES30.GL_FLOAT, false, 0, 0);
				Device.BindIndiceBuffer((INDEXBUFFER) Layer.CircleManhole.get("IndexBuffer").GetObject());
				for (int i = 0; i < CircleManholeInstances.length; i++) {
					if (CircleManholeInstances[i].get("Count").GetInt32() > 0) {
						Device.BindVertexBuffer((VERTEXBUFFER) CircleManholeInstances[i].get("Buffer").GetObject());
						InstancesPointerForSelectFrame(PipelineSelectShader);
						Device.DrawElementsInstanced(ENUM_PRIMITIVE.TRIANGLES, 0,
								Layer.CircleManhole.get("IndexCount").GetInt32(),
								CircleManholeInstances[i].get("Count").GetInt32(), GLES30.GL_UNSIGNED_SHORT);
					}
				}
			}
		}

		// Each equipment group takes its mesh from Layer.Equipment by Id; groups whose mesh is not
		// yet uploaded are skipped.
		if (Layer.Equipment != null && Layer.Equipment.length > 0) {
			for (int i = 0; EquipmentInstances != null && i < EquipmentInstances.length; i++) {
				if (EquipmentInstances[i].get("Count").GetInt32() > 0) {
					if (Layer.Equipment[EquipmentInstances[i].get("Id").GetInt32()].get("VertexBuffer")
							.GetObject() != null) {
						Device.BindVertexBuffer(
								(VERTEXBUFFER) Layer.Equipment[EquipmentInstances[i].get("Id").GetInt32()]
										.get("VertexBuffer").GetObject());
						Device.BindIndiceBuffer(
								(INDEXBUFFER) Layer.Equipment[EquipmentInstances[i].get("Id").GetInt32()]
										.get("IndexBuffer").GetObject());
						PipelineSelectShader.DisableAllVertexAttrib();
						PipelineSelectShader.VertexAttribPointer(PipelineSelectShader.AttribLocations.get("Input_p"),
								3, GLES30.GL_FLOAT, false, 0, 0);

						Device.BindVertexBuffer((VERTEXBUFFER) EquipmentInstances[i].get("Buffer").GetObject());
						InstancesPointerForSelectFrame(PipelineSelectShader);
						Device.DrawElementsInstanced(ENUM_PRIMITIVE.TRIANGLES, 0,
								Layer.Equipment[EquipmentInstances[i].get("Id").GetInt32()].get("IndexCount").GetInt32(),
								EquipmentInstances[i].get("Count").GetInt32(), GLES30.GL_UNSIGNED_SHORT);

					}

				}
			}
		}

		// Returns to non-instanced state for whatever draws next.
		PipelineSelectShader.Uniforms.SetUniform("IsInstance", false);
		PipelineSelectShader.Uniforms.SetUniform("HaveSNCodeTable", false);

		// Disable attribute

		PipelineSelectShader.DisableAllVertexAttrib();

		PipelineSelectShader.DisableVertexAttrib(PipelineSelectShader.AttribLocations.get("Input_ins_mat") + 1);
		PipelineSelectShader.DisableVertexAttrib(PipelineSelectShader.AttribLocations.get("Input_ins_mat") + 2);
		PipelineSelectShader.DisableVertexAttrib(PipelineSelectShader.AttribLocations.get("Input_ins_mat") + 3);
		// Divisors are reset so the next per-vertex draw does not advance these attributes once
		// per instance.
		PipelineSelectShader.ResetAllVertexAttribDivisor();
		PipelineSelectShader.VertexAttribDivisor(PipelineSelectShader.AttribLocations.get("Input_ins_mat") + 1, 0);
		PipelineSelectShader.VertexAttribDivisor(PipelineSelectShader.AttribLocations.get("Input_ins_mat") + 2, 0);
		PipelineSelectShader.VertexAttribDivisor(PipelineSelectShader.AttribLocations.get("Input_ins_mat") + 3, 0);

	}

	/**
	 * The main render pass for the node. It binds layer textures and this node's entity tables,
	 * draws the triangle buffers, polylines and every instanced group with the pipeline shader,
	 * and then resets instancing state. Input_vertex_type comes either from vertex data, from a
	 * per-mesh TypeBuffer, or from a constant value set while its array is disabled.
	 */
	@Override
	protected void Draw(final DEVICE Device, final Matrix4 WorldMatrix, final Geo3DFrustum Frustum, final float Alpha,
			final Object Obj) {
		final CPipelineLayer PipelineLayer = Layer;

		final Geo3DPoint Offset = this.Offset.Sub(Frustum.Pos);

		// OutWorldMatrix is reused: it is reset to identity, translated to the camera-relative
		// offset and then multiplied with the incoming world matrix.
		OutWorldMatrix.setIdentity().setTranslate((float) Offset.x, (float) Offset.y, (float) Offset.z)
				.multiply(WorldMatrix);

		Device.SetWorldMatrix(OutWorldMatrix);
		Device.SetVertexOffset(this.Offset);
		// Uploads any buffers or tables still missing before anything is bound.
		InitDraw(Device);

		// Draw Pipelines
		int IntersectionVertexOffset = PipelineVertexBufferCount;

		CPipelineLayer.CPipelineShader PipelineShader = PipelineLayer.PipelineShader;
		PipelineShader.Uniforms.SetUniform("IsInstance", false);

		// Texture units used here: 0 pipeline atlas, 10 normal atlas, 2 status table, 3 color
		// table, 4 flow texture, and later 1 for manhole textures. A null is bound wherever a
		// source is missing, so no earlier texture stays on that unit.
		if (PipelineLayer.PipelineAtlasTexture != null) {
			Device.BindTexture(0, PipelineLayer.PipelineAtlasTexture);
		} else {
			Device.BindTexture(0, null);
		}

		if (PipelineLayer.PipelineNormalAtlasTexture != null) {
			Device.BindTexture(10, PipelineLayer.PipelineNormalAtlasTexture);
		} else {
			Device.BindTexture(10, null);
		}

		// The status table is bound with its step column, step row, width and height, passed as
		// one four-value uniform.
		if (EntityStatusTextureTable != null) {
			Device.BindTexture(2, EntityStatusTextureTable.Texture);

			PipelineShader.Uniforms.SetUniform("EntityStatusTextureTable", new int[] { 2 });
			PipelineShader.Uniforms.SetUniform("EntityStatusTextureTableInfo", EntityStatusTextureTable.StepColumn,
					EntityStatusTextureTable.StepRow, EntityStatusTextureTable.Width, EntityStatusTextureTable.Height);

		} else
			Device.BindTexture(2, null);

		if (EntityColorTextureTable != null) {
			Device.BindTexture(3, EntityColorTextureTable.Texture);

			PipelineShader.Uniforms.SetUniform("EntityColorTextureTable", new int[] { 3 });
			PipelineShader.Uniforms.SetUniform("EntityColorTextureTableInfo", EntityColorTextureTable.StepColumn,
					EntityColorTextureTable.StepRow, EntityColorTextureTable.Width, EntityColorTextureTable.Height);

		} else
			Device.BindTexture(3, null);

		// The flow texture goes on unit 4 and is named to the shader as FlowSampler.
		if (PipelineLayer.FlowTexture != null) {
			Device.BindTexture(4, Layer.FlowTexture);
			PipelineShader.Uniforms.SetUniform("FlowSampler", new int[] { 4 });
		} else
			Device.BindTexture(4, null);

		// DrawAllFlow starts off and is switched on only around the pipeline and rect pipeline
		// body draws.
		PipelineShader.Uniforms.SetUniform("DrawAllFlow", new float[] { 0 });

		// Clears every attribute and divisor left by earlier draws so the per-vertex loops start
		// from a known state.
		PipelineShader.DisableAllVertexAttrib();

		PipelineShader.DisableVertexAttrib(PipelineShader.AttribLocations.get("Input_ins_mat"));
		PipelineShader.DisableVertexAttrib(PipelineShader.AttribLocations.get("Input_ins_mat") + 1);
		PipelineShader.DisableVertexAttrib(PipelineShader.AttribLocations.get("Input_ins_mat") + 2);
		PipelineShader.DisableVertexAttrib(PipelineShader.AttribLocations.get("Input_ins_mat") + 3);
		PipelineShader.ResetAllVertexAttribDivisor();
		PipelineShader.VertexAttribDivisor(PipelineShader.AttribLocations.get("Input_ins_mat") + 1, 0);
		PipelineShader.VertexAttribDivisor(PipelineShader.AttribLocations.get("Input_ins_mat") + 2, 0);
		PipelineShader.VertexAttribDivisor(PipelineShader.AttribLocations.get("Input_ins_mat") + 3, 0);

		// Full 40-byte vertex layout: position at 0, normal at 12, org at 24 as an unsigned short,
		// vertex type at 26 and pipeline type at 27 as bytes, a texture coordinate pair at 28, and
		// id at 36 (12+12+2+1+1+8+4 = 40).
		for (int VertexIndex = 0; VertexIndex < PipelineVertexBufferCount; VertexIndex++) {
			if (VertexBuffer[VertexIndex] != null && IndexBuffer[VertexIndex] != null) {

				Device.BindVertexBuffer(VertexBuffer[VertexIndex]);
				Device.BindIndiceBuffer(IndexBuffer[VertexIndex]);

				PipelineShader.VertexAttribPointer(PipelineShader.AttribLocations.get("Input_p"), 3, GLES30.GL_FLOAT,
						false, 40, 0);
				PipelineShader.VertexAttribPointer(PipelineShader.AttribLocations.get("Input_normal"), 3,
						GLES30.GL_FLOAT, false, 40, 12);
				PipelineShader.VertexAttribPointer(PipelineShader.AttribLocations.get("Input_org"), 1, GLES30.GL_UNSIGNED_SHORT, false, 40, 24);

				PipelineShader.VertexAttribPointer(PipelineShader.AttribLocations.get("Input_vertex_type"), 1,
						GLES30.GL_UNSIGNED_BYTE, false, 40, 26);

				PipelineShader.VertexAttribPointer(PipelineShader.AttribLocations.get("Input_pipeline_type"), 1,
						GLES30.GL_UNSIGNED_BYTE, false, 40, 27);

				PipelineShader.VertexAttribPointer(PipelineShader.AttribLocations.get("Input_tp1"), 2, GLES30.GL_FLOAT,
						false, 40, 28);

				PipelineShader.VertexAttribIPointer(PipelineShader.AttribLocations.get("Input_id"), 1,
						GLES30.GL_UNSIGNED_INT, 40, 36);

				// IndexBufferLength already holds index counts, not byte lengths.
				Device.DrawElements(ENUM_PRIMITIVE.TRIANGLES, 0, IndexBufferLength[VertexIndex]);
			}
		}
		// Intersections use the same 40-byte layout as pipe pieces, in the slots after them.
		for (int VertexIndex = IntersectionVertexOffset; VertexIndex < IntersectionVertexOffset
				+ IntersectionVertexBufferCount; VertexIndex++) {
			if (VertexBuffer[VertexIndex] != null && IndexBuffer[VertexIndex] != null) {

				Device.BindVertexBuffer(VertexBuffer[VertexIndex]);
				Device.BindIndiceBuffer(IndexBuffer[VertexIndex]);

				PipelineShader.VertexAttribPointer(PipelineShader.AttribLocations.get("Input_p"), 3, GLES30.GL_FLOAT,
						false, 40, 0);
				PipelineShader.VertexAttribPointer(PipelineShader.AttribLocations.get("Input_normal"), 3,
						GLES30.GL_FLOAT, false, 40, 12);
				PipelineShader.VertexAttribPointer(PipelineShader.AttribLocations.get("Input_org"), 1, GLES30.GL_UNSIGNED_SHORT, false, 40, 24);

				PipelineShader.VertexAttribPointer(PipelineShader.AttribLocations.get("Input_vertex_type"), 1,
						GLES30.GL_UNSIGNED_BYTE, false, 40, 26);

				PipelineShader.VertexAttribPointer(PipelineShader.AttribLocations.get("Input_pipeline_type"), 1,
						GLES30.GL_UNSIGNED_BYTE, false, 40, 27);

				PipelineShader.VertexAttribPointer(PipelineShader.AttribLocations.get("Input_tp1"), 2, GLES30.GL_FLOAT,
						false, 40, 28);

				PipelineShader.VertexAttribIPointer(PipelineShader.AttribLocations.get("Input_id"), 1,
						GLES30.GL_UNSIGNED_INT, 40, 36);

				Device.DrawElements(ENUM_PRIMITIVE.TRIANGLES, 0, IndexBufferLength[VertexIndex]);

			}
		}
		// Polyline data has no vertex type, so the array is disabled and a constant 4.0 is set as
		// the attribute's generic value for every vertex.
		if (PolylineVertexCount > 0 && PolylineVertexBuffer != null) {
			Device.BindVertexBuffer(PolylineVertexBuffer);
			PipelineShader.DisableVertexAttrib(PipelineShader.AttribLocations.get("Input_vertex_type"));
			PipelineShader.SetVertexAttrib(PipelineShader.AttribLocations.get("Input_vertex_type"), 4.0f);
			PipelineShader.VertexAttribPointer(PipelineShader.AttribLocations.get("Input_p"), 3, GLES30.GL_FLOAT,
					false, 20, 0);
			PipelineShader.VertexAttribPointer(PipelineShader.AttribLocations.get("Input_org"), 1, GLES30.GL_UNSIGNED_SHORT, false,
					20, 12);

			PipelineShader.VertexAttribPointer(PipelineShader.AttribLocations.get("Input_pipeline_type"), 1,
					GLES30.GL_UNSIGNED_BYTE, false, 20, 15);
			PipelineShader.VertexAttribIPointer(PipelineShader.AttribLocations.get("Input_id"), 1,
					GLES30.GL_UNSIGNED_INT, 20, 16);

			Device.DrawArrays(ENUM_PRIMITIVE.PIPELINE_LINES, 0, PolylineVertexCount);

		}

		PipelineShader.Uniforms.SetUniform("IsInstance", true);

		// Degrade bodies feed a constant 12 as the vertex type for the whole draw.
		if (PipelineLayer.DegradePipeline != null && DegratePipelineInstances != null) {

			PipelineShader.DisableAllVertexAttrib();
			PipelineShader.SetVertexAttrib(PipelineShader.AttribLocations.get("Input_vertex_type"), 12f);

			{
				// Binds the shared mesh's separate position, normal and texture-coordinate buffers
				// and its index buffer.
				BindLayerVertexBuffer(Device, PipelineShader, PipelineLayer.DegradePipeline.get("Body").GetStruct());
				if (DegratePipelineInstances.get("Body").GetStruct().get("Count").GetInt32() > 0) {
					Device.BindVertexBuffer(
							(VERTEXBUFFER) DegratePipelineInstances.get("Body").GetStruct().get("Buffer").GetObject());
					PipelineShaderInstancesPointer(PipelineShader);
					Device.DrawElementsInstanced(ENUM_PRIMITIVE.TRIANGLES, 0,
							PipelineLayer.DegradePipeline.get("Body").GetStruct().get("IndexCount").GetInt32(),
							DegratePipelineInstances.get("Body").GetStruct().get("Count").GetInt32(),
							GLES30.GL_UNSIGNED_SHORT);
				}
			}
		}

		if (PipelineLayer.Pipeline != null && PipelineInstances != null) {
			PipelineShader.DisableAllVertexAttrib();

			// Flow for bodies follows Layer.DrawAllFlow and is turned off again before the
			// junctions are drawn.
			PipelineShader.Uniforms.SetUniform("DrawAllFlow", new float[] { Layer.DrawAllFlow ? 1 : 0 });
			PipelineShader.SetVertexAttrib(PipelineShader.AttribLocations.get("Input_vertex_type"), 12f);
			BindLayerVertexBuffer(Device, PipelineShader, PipelineLayer.Pipeline.get("Body").GetStruct());
			if (PipelineInstances.get("Body").GetStruct().get("Count").GetInt32() > 0) {
				Device.BindVertexBuffer(
						(VERTEXBUFFER) PipelineInstances.get("Body").GetStruct().get("Buffer").GetObject());
				PipelineShaderInstancesPointer(PipelineShader);
				Device.DrawElementsInstanced(ENUM_PRIMITIVE.TRIANGLES, 0,
						PipelineLayer.Pipeline.get("Body").GetStruct().get("IndexCount").GetInt32(),
						PipelineInstances.get("Body").GetStruct().get("Count").GetInt32(), GLES30.GL_UNSIGNED_SHORT);
			}

			PipelineShader.Uniforms.SetUniform("DrawAllFlow", new float[] { 0 });
			// Junctions feed a constant 13 as the vertex type.
			PipelineShader.SetVertexAttrib(PipelineShader.AttribLocations.get("Input_vertex_type"), 13f);
			BindLayerVertexBuffer(Device, PipelineShader, PipelineLayer.Pipeline.get("Junction").GetStruct());
			if (PipelineInstances.get("Junction").GetStruct().get("Count").GetInt32() > 0) {
				Device.BindVertexBuffer(
						(VERTEXBUFFER) PipelineInstances.get("Junction").GetStruct().get("Buffer").GetObject());
				PipelineShaderInstancesPointer(PipelineShader);
				Device.DrawElementsInstanced(ENUM_PRIMITIVE.TRIANGLES, 0,
						PipelineLayer.Pipeline.get("Junction").GetStruct().get("IndexCount").GetInt32(),
						PipelineInstances.get("Junction").GetStruct().get("Count").GetInt32(), GLES30.GL_UNSIGNED_SHORT);
			}

			// Caps take a per-vertex type from the mesh's TypeBuffer instead of a constant, read
			// as one tightly packed unsigned byte per vertex.
			BindLayerVertexBuffer(Device, PipelineShader, PipelineLayer.Pipeline.get("Cap").GetStruct());
			Device.BindVertexBuffer(
					(VERTEXBUFFER) PipelineLayer.Pipeline.get("Cap").GetStruct().get("TypeBuffer").GetObject());
			PipelineShader.VertexAttribPointer(PipelineShader.AttribLocations.get("Input_vertex_type"), 1,
					GLES30.GL_UNSIGNED_BYTE, false, 0, 0);
			if (PipelineInstances.get("Cap").GetStruct().get("Count").GetInt32() > 0) {
				Device.BindVertexBuffer(
						(VERTEXBUFFER) PipelineInstances.get("Cap").GetStruct().get("Buffer").GetObject());
				PipelineShaderInstancesPointer(PipelineShader);
				Device.DrawElementsInstanced(ENUM_PRIMITIVE.TRIANGLES, 0,
						PipelineLayer.Pipeline.get("Cap").GetStruct().get("IndexCount").GetInt32(),
						PipelineInstances.get("Cap").GetStruct().get("Count").GetInt32(), GLES30.GL_UNSIGNED_SHORT);
			}

		}

		if (PipelineLayer.RectPipeline != null && RectPipelineInstances != null) {
			PipelineShader.DisableAllVertexAttrib();

			PipelineShader.Uniforms.SetUniform("DrawAllFlow", new float[] { Layer.DrawAllFlow ? 1 : 0 });
			// Rect bodies also read their vertex type from the mesh's TypeBuffer.
			BindLayerVertexBuffer(Device, PipelineShader, PipelineLayer.RectPipeline.get("Body").GetStruct());
			Device.BindVertexBuffer((VERTEXBUFFER) PipelineLayer.RectPipeline.get("Body").GetStruct().get("TypeBuffer").GetObject());
			PipelineShader.VertexAttribPointer(PipelineShader.AttribLocations.get("Input_vertex_type"), 1,
					GLES30.GL_UNSIGNED_BYTE, false, 0, 0);

			// The atlas is bound again on unit 0 before the rect draw.
			if (PipelineLayer.PipelineAtlasTexture != null) {
				Device.BindTexture(0, PipelineLayer.PipelineAtlasTexture);
			} else {
				Device.BindTexture(0, null);
			}

			if (RectPipelineInstances.get("Body").GetStruct().get("Count").GetInt32() > 0) {
				Device.BindVertexBuffer(
						(VERTEXBUFFER) RectPipelineInstances.get("Body").GetStruct().get("Buffer").GetObject());
				PipelineShaderInstancesPointer(PipelineShader);
				Device.DrawElementsInstanced(ENUM_PRIMITIVE.TRIANGLES, 0,
						PipelineLayer.RectPipeline.get("Body").GetStruct().get("IndexCount").GetInt32(),
						RectPipelineInstances.get("Body").GetStruct().get("Count").GetInt32(), GLES30.GL_UNSIGNED_SHORT);
			}

			// The type array is disabled and then pointed at the junction mesh's own TypeBuffer.
			PipelineShader.DisableVertexAttrib(PipelineShader.AttribLocations.get("Input_vertex_type"));
			BindLayerVertexBuffer(Device, PipelineShader, PipelineLayer.RectPipeline.get("Junction").GetStruct());
			Device.BindVertexBuffer(
					(VERTEXBUFFER) PipelineLayer.RectPipeline.get("Junction").GetStruct().get("TypeBuffer").GetObject());
			PipelineShader.Uniforms.SetUniform("DrawAllFlow", new float[] { 0 });
			PipelineShader.VertexAttribPointer(PipelineShader.AttribLocations.get("Input_vertex_type"), 1,
					GLES30.GL_UNSIGNED_BYTE, false, 0, 0);
			if (RectPipelineInstances.get("Junction").GetStruct().get("Count").GetInt32() > 0) {
				Device.BindVertexBuffer(
						(VERTEXBUFFER) RectPipelineInstances.get("Junction").GetStruct().get("Buffer").GetObject());
				PipelineShaderInstancesPointer(PipelineShader);
				Device.DrawElementsInstanced(ENUM_PRIMITIVE.TRIANGLES, 0,
						PipelineLayer.RectPipeline.get("Junction").GetStruct().get("IndexCount").GetInt32(),
						RectPipelineInstances.get("Junction").GetStruct().get("Count").GetInt32(), GLES30.GL_UNSIGNED_SHORT);
			}

		}

		// Square manholes bind the shared mesh and its type buffer once, then draw each texture
		// group with its own instance buffer.
		if (PipelineLayer.SquareManhole != null && PipelineLayer.SquareManhole.get("VertexBuffer").GetObject() != null) {
			if (SquareManholeInstances.length > 0) {
				PipelineShader.DisableAllVertexAttrib();
				BindLayerVertexBuffer(Device, PipelineShader, PipelineLayer.SquareManhole);
				Device.BindVertexBuffer((VERTEXBUFFER) PipelineLayer.SquareManhole.get("TypeBuffer").GetObject());
				PipelineShader.VertexAttribPointer(PipelineShader.AttribLocations.get("Input_vertex_type"), 1,
						GLES30.GL_UNSIGNED_BYTE, false, 0, 0);

				for (int i = 0; i < SquareManholeInstances.length; i++) {
					if (SquareManholeInstances[i].get("Count").GetInt32() > 0) {
						Device.BindVertexBuffer((VERTEXBUFFER) SquareManholeInstances[i].get("Buffer").GetObject());
						PipelineShaderInstancesPointer(PipelineShader);
						// TextureId indexes Layer.ManholeTexture, and an empty slot falls back to
						// EmptyTexture on unit 1.
						if (PipelineLayer.ManholeTexture[SquareManholeInstances[i].get("TextureId")
								.GetInt32()] != null) {
							Device.BindTexture(1, PipelineLayer.ManholeTexture[SquareManholeInstances[i]
									.get("TextureId").GetInt32()]);
						} else {
							Device.BindTexture(1, EmptyTexture);
						}
						Device.DrawElementsInstanced(ENUM_PRIMITIVE.TRIANGLES, 0,
								PipelineLayer.SquareManhole.get("IndexCount").GetInt32(),
								SquareManholeInstances[i].get("Count").GetInt32(), GLES30.GL_UNSIGNED_SHORT);

					}
				}
			}
		}

		// Circle manholes follow the same steps with the circle mesh.
		if (PipelineLayer.CircleManhole != null && PipelineLayer.CircleManhole.get("VertexBuffer").GetObject() != null) {
			if (CircleManholeInstances.length > 0) {
				PipelineShader.DisableAllVertexAttrib();
				BindLayerVertexBuffer(Device, PipelineShader, PipelineLayer.CircleManhole);
				Device.BindVertexBuffer((VERTEXBUFFER) PipelineLayer.CircleManhole.get("TypeBuffer").GetObject());
				PipelineShader.VertexAttribPointer(PipelineShader.AttribLocations.get("Input_vertex_type"), 1,
						GLES30.GL_UNSIGNED_BYTE, false, 0, 0);
				for (int i = 0; i < CircleManholeInstances.length; i++) {
					if (CircleManholeInstances[i].get("Count").GetInt32() > 0) {
						Device.BindVertexBuffer((VERTEXBUFFER) CircleManholeInstances[i].get("Buffer").GetObject());
						PipelineShaderInstancesPointer(PipelineShader);
						if (PipelineLayer.ManholeTexture[CircleManholeInstances[i].get("TextureId")
								.GetInt32()] != null) {
							Device.BindTexture(1, PipelineLayer.ManholeTexture[CircleManholeInstances[i]
									.get("TextureId").GetInt32()]);
						} else {
							Device.BindTexture(1, EmptyTexture);
						}
						Device.DrawElementsInstanced(ENUM_PRIMITIVE.TRIANGLES, 0,
								PipelineLayer.CircleManhole.get("IndexCount").GetInt32(),
								CircleManholeInstances[i].get("Count").GetInt32(), GLES30.GL_UNSIGNED_SHORT);

					}
				}
			}
		}

		// Equipment is drawn per model, and only groups with instances and an uploaded mesh are
		// included.
		if (PipelineLayer.Equipment != null && PipelineLayer.Equipment.length > 0) {
			for (int i = 0; i < EquipmentInstances.length; i++) {
				if (EquipmentInstances[i].get("Count").GetInt32() > 0
						&& PipelineLayer.Equipment[EquipmentInstances[i].get("Id").GetInt32()].get("VertexBuffer")
								.GetObject() != null) {
					PipelineShader.DisableAllVertexAttrib();
					// Equipment feeds a constant 8 as the vertex type.
					PipelineShader.SetVertexAttrib(PipelineShader.AttribLocations.get("Input_vertex_type"), 8.0f);
					Device.BindVertexBuffer(
							(VERTEXBUFFER) Layer.Equipment[EquipmentInstances[i].get("Id").GetInt32()].get("VertexBuffer").GetObject());
					Device.BindIndiceBuffer(
							(INDEXBUFFER) Layer.Equipment[EquipmentInstances[i].get("Id").GetInt32()].get("IndexBuffer").GetObject());

					// Equipment meshes are interleaved with a 32-byte stride: position at 0,
					// normal at 12 and texture coordinates at 24.
					PipelineShader.VertexAttribPointer(PipelineShader.AttribLocations.get("Input_p"), 3,
							GLES30.GL_FLOAT, false, 32, 0);
					PipelineShader.VertexAttribPointer(PipelineShader.AttribLocations.get("Input_normal"), 3,
							GLES30.GL_FLOAT, false, 32, 12);
					PipelineShader.VertexAttribPointer(PipelineShader.AttribLocations.get("Input_tp1"), 2,
							GLES30.GL_FLOAT, false, 32, 24);

					Device.BindVertexBuffer((VERTEXBUFFER) EquipmentInstances[i].get("Buffer").GetObject());
					PipelineShaderInstancesPointer(PipelineShader);
					// Each model's texture goes on unit 0 and replaces the atlas for this draw.
					Device.BindTexture(0, PipelineLayer.EquipmentTexture[EquipmentInstances[i].get("Id").GetInt32()]);
					Device.DrawElementsInstanced(ENUM_PRIMITIVE.TRIANGLES, 0,
							Layer.Equipment[EquipmentInstances[i].get("Id").GetInt32()].get("IndexCount").GetInt32(),
							EquipmentInstances[i].get("Count").GetInt32(), GLES30.GL_UNSIGNED_SHORT);
				}
			}
		}

		// Instancing is switched off and divisors are reset so later per-vertex draws are not
		// stepped per instance.
		PipelineShader.Uniforms.SetUniform("IsInstance", false);

		// Reset attribute divisors
		PipelineShader.ResetAllVertexAttribDivisor();
		PipelineShader.VertexAttribDivisor(PipelineShader.AttribLocations.get("Input_ins_mat") + 1, 0);
		PipelineShader.VertexAttribDivisor(PipelineShader.AttribLocations.get("Input_ins_mat") + 2, 0);
		PipelineShader.VertexAttribDivisor(PipelineShader.AttribLocations.get("Input_ins_mat") + 3, 0);

	}

	/**
	 * Points the per-instance attributes at the currently bound instance buffer, which holds
	 * 84-byte records: a 4x4 float matrix as four vec4 columns at 0, 16, 32 and 48, a three-float
	 * scale at 64, the integer id at 76, org at 80, pipeline type at 82 and material at 83
	 * (64+12+4+2+1+1 = 84). Divisor 1 advances each of these once per instance rather than once
	 * per vertex, so the instance buffer must be bound just before the call.
	 */
	private void PipelineShaderInstancesPointer(DEVICE.CShaderProgram PipelineShader) {
		PipelineShader.VertexAttribPointer(PipelineShader.AttribLocations.get("Input_ins_mat"), 4, GLES30.GL_FLOAT, false, 84, 0);
		PipelineShader.VertexAttribPointer(PipelineShader.AttribLocations.get("Input_ins_mat") + 1, 4, GLES30.GL_FLOAT, false, 84, 16);
		PipelineShader.VertexAttribPointer(PipelineShader.AttribLocations.get("Input_ins_mat") + 2, 4, GLES30.GL_FLOAT, false, 84, 32);
		PipelineShader.VertexAttribPointer(PipelineShader.AttribLocations.get("Input_ins_mat") + 3, 4, GLES30.GL_FLOAT, false, 84, 48);
		PipelineShader.VertexAttribPointer(PipelineShader.AttribLocations.get("Input_tpScale"), 3, GLES30.GL_FLOAT, false, 84, 64);
		PipelineShader.VertexAttribIPointer(PipelineShader.AttribLocations.get("Input_id"), 1, GLES30.GL_UNSIGNED_INT, 84, 76);

		PipelineShader.VertexAttribPointer(PipelineShader.AttribLocations.get("Input_org"), 1, GLES30.GL_UNSIGNED_SHORT, false, 84, 80);
		PipelineShader.VertexAttribPointer(PipelineShader.AttribLocations.get("Input_pipeline_type"), 1, GLES30.GL_UNSIGNED_BYTE, false, 84, 82);

		PipelineShader.VertexAttribPointer(PipelineShader.AttribLocations.get("Input_material"), 1, GLES30.GL_UNSIGNED_BYTE, false, 84, 83);

		PipelineShader.VertexAttribDivisor(PipelineShader.AttribLocations.get("Input_ins_mat"), 1);
		PipelineShader.VertexAttribDivisor(PipelineShader.AttribLocations.get("Input_ins_mat") + 1, 1);
		PipelineShader.VertexAttribDivisor(PipelineShader.AttribLocations.get("Input_ins_mat") + 2, 1);
		PipelineShader.VertexAttribDivisor(PipelineShader.AttribLocations.get("Input_ins_mat") + 3, 1);
		PipelineShader.VertexAttribDivisor(PipelineShader.AttribLocations.get("Input_tpScale"), 1);
		PipelineShader.VertexAttribDivisor(PipelineShader.AttribLocations.get("Input_id"), 1);
		PipelineShader.VertexAttribDivisor(PipelineShader.AttribLocations.get("Input_org"), 1);
		PipelineShader.VertexAttribDivisor(PipelineShader.AttribLocations.get("Input_pipeline_type"), 1);
		PipelineShader.VertexAttribDivisor(PipelineShader.AttribLocations.get("Input_material"), 1);

	}

	/**
	 * Binds a shared mesh stored as separate tightly packed buffers (stride 0): positions, normals
	 * and two-float texture coordinates, with each pointer set while its own buffer is bound, then
	 * the index buffer. The record must contain VertexBuffer, NormalBuffer, TpBuffer and
	 * IndexBuffer.
	 */
	private void BindLayerVertexBuffer(DEVICE Device, DEVICE.CShaderProgram PipelineShader, VarStruct VertexBuffers) {
		Device.BindVertexBuffer((VERTEXBUFFER) VertexBuffers.get("VertexBuffer").GetObject());
		PipelineShader.VertexAttribPointer(PipelineShader.AttribLocations.get("Input_p"), 3, GLES30.GL_FLOAT, false,
				0, 0);
		Device.BindVertexBuffer((VERTEXBUFFER) VertexBuffers.get("NormalBuffer").GetObject());
		PipelineShader.VertexAttribPointer(PipelineShader.AttribLocations.get("Input_normal"), 3, GLES30.GL_FLOAT,
				false, 0, 0);
		Device.BindVertexBuffer((VERTEXBUFFER) VertexBuffers.get("TpBuffer").GetObject());
		PipelineShader.VertexAttribPointer(PipelineShader.AttribLocations.get("Input_tp1"), 2, GLES30.GL_FLOAT, false, 0, 0);

		Device.BindIndiceBuffer((INDEXBUFFER) VertexBuffers.get("IndexBuffer").GetObject());

	}

	/**
	 * Uses the same 84-byte record as PipelineShaderInstancesPointer but binds only the matrix,
	 * id, org and pipeline type; the scale at 64 and the material at 83 are skipped for the select
	 * shader.
	 */
	private void InstancesPointerForSelectFrame(DEVICE.CShaderProgram PipelineSelectShader) {

		PipelineSelectShader.VertexAttribPointer(PipelineSelectShader.AttribLocations.get("Input_ins_mat"), 4,
				GLES30.GL_FLOAT, false, 84, 0);
		PipelineSelectShader.VertexAttribPointer(PipelineSelectShader.AttribLocations.get("Input_ins_mat") + 1, 4,
				GLES30.GL_FLOAT,
				false, 84, 16);
		PipelineSelectShader.VertexAttribPointer(PipelineSelectShader.AttribLocations.get("Input_ins_mat") + 2, 4,
				GLES30.GL_FLOAT,
				false, 84, 32);
		PipelineSelectShader.VertexAttribPointer(PipelineSelectShader.AttribLocations.get("Input_ins_mat") + 3, 4,
				GLES30.GL_FLOAT,
				false, 84, 48);

		PipelineSelectShader.VertexAttribIPointer(PipelineSelectShader.AttribLocations.get("Input_id"), 1,
				GLES30.GL_UNSIGNED_INT, 84, 76);

		PipelineSelectShader.VertexAttribPointer(PipelineSelectShader.AttribLocations.get("Input_org"), 1,
				GLES30.GL_UNSIGNED_SHORT, false, 84, 80);
		PipelineSelectShader.VertexAttribPointer(PipelineSelectShader.AttribLocations.get("Input_pipeline_type"), 1,
				GLES30.GL_UNSIGNED_BYTE, false, 84, 82);

		PipelineSelectShader.VertexAttribDivisor(PipelineSelectShader.AttribLocations.get("Input_ins_mat"), 1);
		PipelineSelectShader.VertexAttribDivisor(PipelineSelectShader.AttribLocations.get("Input_ins_mat") + 1, 1);
		PipelineSelectShader.VertexAttribDivisor(PipelineSelectShader.AttribLocations.get("Input_ins_mat") + 2, 1);
		PipelineSelectShader.VertexAttribDivisor(PipelineSelectShader.AttribLocations.get("Input_ins_mat") + 3, 1);

		PipelineSelectShader.VertexAttribDivisor(PipelineSelectShader.AttribLocations.get("Input_org"), 1);
		PipelineSelectShader.VertexAttribDivisor(PipelineSelectShader.AttribLocations.get("Input_pipeline_type"), 1);
		PipelineSelectShader.VertexAttribDivisor(PipelineSelectShader.AttribLocations.get("Input_id"), 1);

	}

	/**
	 * Zeroes the counts and drops the geometry arrays and buffer references. With
	 * VertexBufferCount and PolylineVertexCount both at zero, InitDraw and the draw loops never
	 * reach the dropped arrays.
	 */
	private void clearForTest()
	{
		VertexBufferCount = 0;
		IndexBinary = null;
		VertexBinary = null;
		VertexBuffer = null;
		IndexBuffer = null;
		ManholeTextureIndex = null;
		EquipmentTextureIndex = null;
		PolylineVertexCount = 0;
		PipelineVertexBufferCount = 0;
		IntersectionVertexBufferCount = 0;
		ManholeVertexBufferCount = 0;
		EquipmentVertexBufferCount = 0;
		ByteLengthOfVertex = 0;
		PolylineVertexLength = 0;
		PolylineVertexBinary = null;
		PolylineVertexBuffer = null;
	}
	
	/**
	 * Writes the node Id, the needed resolution and the node's resolution to the console under the
	 * ResolutionOK tag; Locale.ENGLISH keeps a dot as the decimal separator.
	 */
	private void wirteLog(double NeedResolution, double Resolution)
	{
		dorlavex.common.Utility.WriteLogToConsole("ResolutionOK", String.format(
				Locale.ENGLISH,
				"ID:%s, Need:%f, Res:%f",
				Id,
				NeedResolution,
				Resolution
				));
	}
}
