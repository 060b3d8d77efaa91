package dorlavex.gles;

/**
 * Selection update modes: replace the current selection or add to it.
 */
public class ENUM_SELECT_TYPE {
	public final static int SELECT_REPLACE	= 0x0000;
	public final static int SELECT_ADD = 0x0001;
}
