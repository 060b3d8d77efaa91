/*
 * Integer codes passed as the fillmode parameter of the debug graphics draw calls.
 */
package dorlavex.debug;

public final class FILLMODE {
	public static final int
	NULL 			=0,
	SOLID 			=1,
	BDIAGONAL		=2,
	CROSS			=3,
	DIAGCROSS		=4,
	FDIAGONAL		=5,
	HORIZONTAL		=6,
	VERTICAL		=7;
}
