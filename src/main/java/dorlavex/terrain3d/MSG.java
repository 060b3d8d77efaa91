/*
 * Integer message codes numbered 1 to 8, held as constants in a class that cannot be instantiated.
 */
package dorlavex.terrain3d;

final class MSG
{
	public static final int INIT = 1;
	public static final int ADJUST = 2;
	public static final int UPDATE = 3;
	public static final int END_ADJUST = 4;
	public static final int PROCESS_WMTS_MSG = 5;
	public static final int UPDATE_NODE_IMG = 6;
	public static final int OPEN_COMPLETE = 7;
	public static final int SET_RESOLUTON_SCALE = 8;    
	
	private MSG(){}
	
}
