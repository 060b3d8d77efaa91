package dorlavex.gles;

/**
 * Bit flags naming the vertex attributes in a layout. OR them together, for example XYZ |
 * DIFFUSE_BYTE | TEX1 = 0x51, and CVertexArray.Init maps the flags to byte offsets.
 */
public final class ENUM_FVF {
	public final static int NONE = 0x00000000;
	public final static int XYZ = 0x00000001;
	public final static int XYZW = 0x00000002;
	public final static int NORMAL = 0x00000004;
	public final static int PSIZE = 0x00000008;
	public final static int DIFFUSE_BYTE = 0x00000010;
	public final static int DIFFUSE_FLOAT = 0x00000020;
	public final static int TEX1 = 0x00000040;
	public final static int TEX2 = 0x00000080;
	public final static int TEX3 = 0x00000100;
	public final static int TEX4 = 0x00000200;
	public final static int ID = 0x00000400;
}
