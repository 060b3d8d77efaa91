/*
 * Bit flags for the buffers a clear affects; combine them with OR.
 */
package dorlavex.gles;

public final class ENUM_CLS_FLAG {
	public final static int COLOR = 0x00000001;
	public final static int ZBUFFER = 0x00000002;
	public final static int STENCIL = 0x00000004;
}
