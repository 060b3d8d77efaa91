/*
 * Polygon fill modes numbered from 1: points, outlines only, or filled.
 */
package dorlavex.gles;

public final class ENUM_FILLMODE {
	public final static int POINT = 1;
	public final static int WIREFRAME = 2;
	public final static int SOLID = 3;
}
