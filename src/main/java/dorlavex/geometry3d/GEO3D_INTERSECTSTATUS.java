/*
 * Integer result codes for intersection tests, such as those Geo3DAABox.Intersect returns; each
 * code above UNKNOW is a distinct power of two, so codes can be combined as bit flags.
 */
package dorlavex.geometry3d;

public final class GEO3D_INTERSECTSTATUS {
	public static final int UNKNOW = (0); //($0000)
	public static final int INSIDE = (1); //($0001)
	public static final int OUTSIDE = (2); //($0002)
	public static final int INTERSECT = (4); //($0004)
	public static final int PARALLEL = (8); //($0008)
	public static final int EMPTY = (16); //($0010)
	public static final int COPOINT = (32); //($0020)
}
