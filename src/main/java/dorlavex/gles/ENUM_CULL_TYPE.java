package dorlavex.gles;

/**
 * Face-culling modes: NONE disables culling and the other two name a winding order.
 */
public final class ENUM_CULL_TYPE {
	/**
	 * 不剔除
	 */
	public final static int NONE = 0;

	/**
	 * 不剔除逆時針
	 */
	public final static int CCW = 1;

	/**
	 * 剔除順時針
	 */
	public final static int CW = 2;
}
