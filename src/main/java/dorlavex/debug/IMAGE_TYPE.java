/*
 * Pixel layout codes for DEBUG_TOOL image saving: 3-byte RGB or 4-byte RGBA.
 */
package dorlavex.debug;

public final class IMAGE_TYPE {
	public static final int
	RGB 	= 0 ,
	RGBA 	= 1 ;
}
