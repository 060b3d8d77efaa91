/*
 * Builds interleaved vertex data in a memory buffer from an FVF bit mask. Init breaks the mask
 * down through Utility.DecompositionFVF into a stride and per-attribute byte offsets, then sizes
 * the buffer for the vertex count. Set writes each present component of a VERTEX at index × stride
 * + offset. Detach clears the layout and hands over the bytes; any offset left at -1 makes that
 * component a no-op in Set.
 */
package dorlavex.gles;

import android.opengl.GLES20;

import java.nio.ByteOrder;

import dorlavex.common.CMemFile;

public final class CVertexArray {

	/**
	 * The buffer uses native byte order so that floats written here read correctly when handed to
	 * GL.
	 */
	protected CMemFile Memory = new CMemFile(ByteOrder.nativeOrder());
	protected int FVF = 0;
	/**
	 * Bytes per vertex, used as the stride when locating a vertex.
	 */
	protected int VertexSize = 0;
	protected int VertexCount = 0;

	/**
	 * Byte offset of each component inside one vertex; -1 means the FVF lacks that component.
	 */
	protected int x_Offset = -1;
	protected int y_Offset = -1;
	protected int z_Offset = -1;
	protected int w_Offset = -1;
	protected int nx_Offset = -1;
	protected int ny_Offset = -1;
	protected int nz_Offset = -1;
	protected int size_Offset = -1;
	protected int r_Offset = -1;
	protected int g_Offset = -1;
	protected int b_Offset = -1;
	protected int a_Offset = -1;
	/**
	 * Texture coordinate offsets for sets 1 to 4, indexed 0 to 3.
	 */
	protected int[] tp_x_Offset = {-1,-1,-1,-1};
	protected int[] tp_y_Offset = {-1,-1,-1,-1};

	/**
	 * GL element type of each component, or 0 when the component is absent. Set checks the color
	 * types to choose between byte and float writes.
	 */
	protected int x_Type = 0;
	protected int y_Type = 0;
	protected int z_Type = 0;
	protected int w_Type = 0;
	protected int nx_Type = 0;
	protected int ny_Type = 0;
	protected int nz_Type = 0;
	protected int size_Type = 0;
	protected int r_Type = 0;
	protected int g_Type = 0;
	protected int b_Type = 0;
	protected int a_Type = 0;
	protected int tp_x_Type[] = {0,0,0,0};
	protected int tp_y_Type[] = {0,0,0,0};

	/**
	 * Returns false without writing when the component is absent, which lets Set count only real
	 * writes.
	 */
	protected boolean WriteFloat32(int Index, int Offset, float Value) {
		if (Offset < 0)
			return false;
		// Example: stride 24, vertex 2 and offset 12 seek to byte 60.
		this.Memory.Seek(this.VertexSize * Index + Offset, CMemFile.ENUM_FILE_SEEK.BEGIN);
		this.Memory.WriteFloat32(Value);
		return true;
	}

	protected boolean WriteByte(int Index, int Offset, byte Value) {
		if (Offset < 0)
			return false;
		this.Memory.Seek(this.VertexSize * Index + Offset, CMemFile.ENUM_FILE_SEEK.BEGIN);
		this.Memory.WriteByte(Value);
		return true;
	}

	/**
	 * A non-positive size or an empty FVF returns false and leaves the state untouched. Otherwise
	 * the old layout is cleared first, so offsets from a previous mask cannot carry over into the
	 * new one.
	 */
	public boolean Init(int Size, int FVF) {
		if (Size > 0 && FVF != 0) {
			Detach();
			boolean Ret = false;
			VERTEX_ATTR_POINTER_INFO[] VertexAttribPointerInfo = new VERTEX_ATTR_POINTER_INFO[8];
			// The returned stride also serves as the success test; zero or less leaves the array
			// empty and returns false.
			if ((this.VertexSize = Utility.DecompositionFVF(null, FVF, VertexAttribPointerInfo)) > 0) {
				for (int i = 0; i < VertexAttribPointerInfo.length; i++) {
					// Slots with a negative offset describe attributes that are not in the mask,
					// and they are skipped.
					if (VertexAttribPointerInfo[i].Offset >= 0) {
						switch (VertexAttribPointerInfo[i].FVF) {
							case ENUM_FVF.XYZ:
								this.x_Offset = VertexAttribPointerInfo[i].Offset;
								// The components of a float attribute are 4 bytes apart; for
								// example, XYZ at offset 0 puts z at 8.
								this.y_Offset = VertexAttribPointerInfo[i].Offset + 4;
								this.z_Offset = VertexAttribPointerInfo[i].Offset + 8;
								this.x_Type = GLES20.GL_FLOAT;
								this.y_Type = GLES20.GL_FLOAT;
								this.z_Type = GLES20.GL_FLOAT;
								break;
							case ENUM_FVF.XYZW:
								this.x_Offset = VertexAttribPointerInfo[i].Offset;
								this.y_Offset = VertexAttribPointerInfo[i].Offset + 4;
								this.z_Offset = VertexAttribPointerInfo[i].Offset + 8;
								this.w_Offset = VertexAttribPointerInfo[i].Offset + 12;
								this.x_Type = GLES20.GL_FLOAT;
								this.y_Type = GLES20.GL_FLOAT;
								this.z_Type = GLES20.GL_FLOAT;
								this.w_Type = GLES20.GL_FLOAT;
								break;
							case ENUM_FVF.NORMAL:
								this.nx_Offset = VertexAttribPointerInfo[i].Offset;
								this.ny_Offset = VertexAttribPointerInfo[i].Offset + 4;
								this.nz_Offset = VertexAttribPointerInfo[i].Offset + 8;
								this.nx_Type = GLES20.GL_FLOAT;
								this.ny_Type = GLES20.GL_FLOAT;
								this.nz_Type = GLES20.GL_FLOAT;
								break;
							case ENUM_FVF.PSIZE:
								this.size_Offset = VertexAttribPointerInfo[i].Offset;
								this.size_Type = GLES20.GL_FLOAT;
								break;
							case ENUM_FVF.DIFFUSE_BYTE:
								this.r_Offset = VertexAttribPointerInfo[i].Offset;
								// Byte colors pack the four channels into consecutive bytes, 4
								// bytes in all versus 16 for float colors.
								this.g_Offset = VertexAttribPointerInfo[i].Offset + 1;
								this.b_Offset = VertexAttribPointerInfo[i].Offset + 2;
								this.a_Offset = VertexAttribPointerInfo[i].Offset + 3;
								this.r_Type = GLES20.GL_UNSIGNED_BYTE;
								this.g_Type = GLES20.GL_UNSIGNED_BYTE;
								this.b_Type = GLES20.GL_UNSIGNED_BYTE;
								this.a_Type = GLES20.GL_UNSIGNED_BYTE;
								break;
							case ENUM_FVF.DIFFUSE_FLOAT:
								this.r_Offset = VertexAttribPointerInfo[i].Offset;
								this.g_Offset = VertexAttribPointerInfo[i].Offset + 4;
								this.b_Offset = VertexAttribPointerInfo[i].Offset + 8;
								this.a_Offset = VertexAttribPointerInfo[i].Offset + 12;
								this.r_Type = GLES20.GL_FLOAT;
								this.g_Type = GLES20.GL_FLOAT;
								this.b_Type = GLES20.GL_FLOAT;
								this.a_Type = GLES20.GL_FLOAT;
								break;
							// Each TEXn flag fills slot n-1 with a u and v float pair.
							case ENUM_FVF.TEX1:
								this.tp_x_Offset[0] = VertexAttribPointerInfo[i].Offset;
								this.tp_y_Offset[0] = VertexAttribPointerInfo[i].Offset + 4;
								this.tp_x_Type[0] = GLES20.GL_FLOAT;
								this.tp_y_Type[0] = GLES20.GL_FLOAT;
								break;
							case ENUM_FVF.TEX2:
								this.tp_x_Offset[1] = VertexAttribPointerInfo[i].Offset;
								this.tp_y_Offset[1] = VertexAttribPointerInfo[i].Offset + 4;
								this.tp_x_Type[1] = GLES20.GL_FLOAT;
								this.tp_y_Type[1] = GLES20.GL_FLOAT;
								break;
							case ENUM_FVF.TEX3:
								this.tp_x_Offset[2] = VertexAttribPointerInfo[i].Offset;
								this.tp_y_Offset[2] = VertexAttribPointerInfo[i].Offset + 4;
								this.tp_x_Type[2] = GLES20.GL_FLOAT;
								this.tp_y_Type[2] = GLES20.GL_FLOAT;
								break;
							case ENUM_FVF.TEX4:
								this.tp_x_Offset[3] = VertexAttribPointerInfo[i].Offset;
								this.tp_y_Offset[3] = VertexAttribPointerInfo[i].Offset + 4;
								this.tp_x_Type[3] = GLES20.GL_FLOAT;
								this.tp_y_Type[3] = GLES20.GL_FLOAT;
								break;
						}
					}
				}
				// Memory is sized for every vertex at once; for example, 100 vertices at stride 24
				// need 2400 bytes.
				this.FVF = FVF;
				this.VertexCount = Size;
				this.Memory.SetLength(this.VertexSize * Size);
				Ret = true;
			}
			return Ret;
		}
		return false;
	}

	/**
	 * Resets every offset to -1 and every type to 0, so Set writes nothing until Init runs again.
	 * Returns the bytes that the memory file releases.
	 */
	public byte[] Detach() {
		this.FVF = 0;
		this.VertexSize = 0;
		this.VertexCount = 0;

		this.x_Offset = -1;
		this.y_Offset = -1;
		this.z_Offset = -1;
		this.w_Offset = -1;
		this.nx_Offset = -1;
		this.ny_Offset = -1;
		this.nz_Offset = -1;
		this.size_Offset = -1;
		this.r_Offset = -1;
		this.g_Offset = -1;
		this.b_Offset = -1;
		this.a_Offset = -1;
		this.tp_x_Offset = new int[]{-1,-1,-1,-1};
		this.tp_y_Offset = new int[]{-1,-1,-1,-1};

		this.x_Type = 0;
		this.y_Type = 0;
		this.z_Type = 0;
		this.w_Type = 0;
		this.nx_Type = 0;
		this.ny_Type = 0;
		this.nz_Type = 0;
		this.size_Type = 0;
		this.r_Type = 0;
		this.g_Type = 0;
		this.b_Type = 0;
		this.a_Type = 0;
		this.tp_x_Type = new int[]{0,0,0,0};
		this.tp_y_Type = new int[]{0,0,0,0};

		return this.Memory.Detach();
	}

	/**
	 * Returns the number of components written, for example 9 for XYZ, DIFFUSE_BYTE and TEX1 (3 +
	 * 4 + 2). An index outside 0 to VertexCount-1 returns 0, and that includes any index before
	 * Init.
	 */
	public int Set(int Index, VERTEX vex) {
		if (Index >= 0 && Index < this.VertexCount) {
			int Ret = 0;
			if (WriteFloat32(Index, this.x_Offset, vex.x))
				Ret++;
			if (WriteFloat32(Index, this.y_Offset, vex.y))
				Ret++;
			if (WriteFloat32(Index, this.z_Offset, vex.z))
				Ret++;
			if (WriteFloat32(Index, this.w_Offset, vex.w))
				Ret++;

			if (WriteFloat32(Index, this.nx_Offset, vex.nx))
				Ret++;
			if (WriteFloat32(Index, this.ny_Offset, vex.ny))
				Ret++;
			if (WriteFloat32(Index, this.nz_Offset, vex.nz))
				Ret++;

			if (WriteFloat32(Index, this.size_Offset, vex.size))
				Ret++;

			// Byte colors take the value cast to byte, which keeps its low 8 bits, so 255 is
			// stored as 0xFF and read back as 255 under GL_UNSIGNED_BYTE.
			if (this.r_Type == GLES20.GL_UNSIGNED_BYTE) {
				if (WriteByte(Index, this.r_Offset, (byte) vex.r))
					Ret++;
			} else {
				if (WriteFloat32(Index, this.r_Offset, vex.r))
					Ret++;
			}
			if (this.g_Type == GLES20.GL_UNSIGNED_BYTE) {
				if (WriteByte(Index, this.g_Offset, (byte) vex.g))
					Ret++;
			} else {
				if (WriteFloat32(Index, this.g_Offset, vex.g))
					Ret++;
			}
			if (this.b_Type == GLES20.GL_UNSIGNED_BYTE) {
				if (WriteByte(Index, this.b_Offset, (byte) vex.b))
					Ret++;
			} else {
				if (WriteFloat32(Index, this.b_Offset, vex.b))
					Ret++;
			}
			if (this.a_Type == GLES20.GL_UNSIGNED_BYTE) {
				if (WriteByte(Index, this.a_Offset, (byte) vex.a))
					Ret++;
			} else {
				if (WriteFloat32(Index, this.a_Offset, vex.a))
					Ret++;
			}

			if (WriteFloat32(Index, this.tp_x_Offset[0], vex.u1))
				Ret++;
			if (WriteFloat32(Index, this.tp_y_Offset[0], vex.v1))
				Ret++;
			if (WriteFloat32(Index, this.tp_x_Offset[1], vex.u2))
				Ret++;
			if (WriteFloat32(Index, this.tp_y_Offset[1], vex.v2))
				Ret++;
			if (WriteFloat32(Index, this.tp_x_Offset[2], vex.u3))
				Ret++;
			if (WriteFloat32(Index, this.tp_y_Offset[2], vex.v3))
				Ret++;
			if (WriteFloat32(Index, this.tp_x_Offset[3], vex.u4))
				Ret++;
			if (WriteFloat32(Index, this.tp_y_Offset[3], vex.v4))
				Ret++;
			return Ret;
		} else {
			return 0;
		}
	}

}
