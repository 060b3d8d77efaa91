package dorlavex.gles;

/**
 * These numbers are not the GL usage constants, so they must be mapped before they reach
 * glBufferData.
 */
public final class ENUM_BUF_USAGE {
	/**
	 * The contents of the buffer are likely to be used often and not change often. The contents are written to the
	 * buffer, but not read.
	 */
	public final static int STATIC_DRAW = 0;
	/**
	 * The contents of the buffer are likely to not be used often. The contents are written to the buffer, and optionally
	 * read by the application.
	 */
	public final static int STREAM_DRAW = 1;
	/**
	 * The contents of the buffer are likely to be used often and change often. The contents are written to the buffer,
	 * and optionally read by the application
	 */
	public final static int DYNAMIC_DRAW = 2;
}
