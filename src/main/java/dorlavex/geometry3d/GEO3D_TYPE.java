/*
 * Integer tags naming kinds of 3D geometry, numbered consecutively from NONE at 0 to FRUSTUM at
 * 10; Geo3DAABox carries AABOX in its final type field.
 */
package dorlavex.geometry3d;

public final class GEO3D_TYPE {
	public static final int NONE = (0);
	public static final int POINT = (1);
	public static final int LINE = (2);
	public static final int RAY = (3);
	public static final int LINESEG = (4);
	public static final int POLYLINE = (5);
	public static final int PLANE = (6);
	public static final int TRIANGLE = (7);
	public static final int SPHERE = (8);
	public static final int AABOX = (9);
	public static final int FRUSTUM = (10);
}
