/*
 * Primitive kinds for drawing, in the library's own numbering. For example, LINES is 3 here while
 * GL_LINES is 1, so these are not GL mode values.
 */
package dorlavex.gles;

public final class ENUM_PRIMITIVE {
	public final static int POINTS = 0x0000;
	public final static int LINE_STRIP = 0x0001;
	public final static int LINE_LOOP = 0x0002;
	public final static int LINES = 0x0003;
	public final static int TRIANGLE_STRIP = 0x0004;
	public final static int TRIANGLE_FAN = 0x0005;
	public final static int TRIANGLES = 0x0006;
	/**
	 * From 7 upward, the codes name higher-level kinds beyond the basic GL primitives.
	 */
	public final static int POLYPOLYLINE = 0x0007;
	public final static int POLYLINE = 0x0008;
	public final static int POLYLINE_2D = 0x0009;
	public final static int TERRAIN = 0x000A;
	public final static int TERRAIN_LINES = 0x000B;
	public final static int COLOR_VAL = 0x000C;
	public final static int TRIANGLE_CONTOUR = 0x000D;
	public final static int SELECT = 0x000E;
	public final static int CITY_MESH = 0x000F;
	public final static int BILLBOARD = 0x0010;
	public final static int PIPELINE_MESH = 0x0011;
	public final static int PIPELINE_LINES = 0x0012;
	public final static int CAMERA = 0x0013;
}
