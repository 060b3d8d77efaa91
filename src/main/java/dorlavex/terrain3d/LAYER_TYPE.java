/*
 * Enumerates layer kinds, each with a fixed integer code and a lower-case name. ValueOf maps a
 * code back to its constant, and GetTypeName gives the name.
 */
package dorlavex.terrain3d;

enum LAYER_TYPE
{
	NONE(0),
	TYPE_TERRAIN(1),
	TYPE_ACUTE3D(2),
	TYPE_PIPELINE(3),
	TYPE_TILEMAP(4),
	TYPE_WMS(5),
	TYPE_MESH(6),
	TYPE_VECTOR(7),
	TYPE_LIDAR(8),
	TYPE_MESHPOINTS(9),
    TYPE_MULTIWATER(10),
    TYPE_CITYMESH(11),
    TYPE_CITYMESH2(14);
	
	private final int value;
	private LAYER_TYPE(int value)
	{    
        this.value = value;
	}
	
	/**
	 * Unknown codes, including 0, 12 and 13, map to NONE instead of throwing, unlike the built-in
	 * valueOf(String).
	 */
	static LAYER_TYPE ValueOf(int value)
	{
		switch (value)
		{
			case 1:
				return TYPE_TERRAIN;
			case 2:
				return TYPE_ACUTE3D;
			case 3:
				return TYPE_PIPELINE;
			case 4:
				return TYPE_TILEMAP;
			case 5:
				return TYPE_WMS;
			case 6:
				return TYPE_MESH;
			case 7:
				return TYPE_VECTOR;
			case 8:
				return TYPE_LIDAR;
			case 9:
				return TYPE_MESHPOINTS;
			case 10:
				return TYPE_MULTIWATER;
			case 11:
				return TYPE_CITYMESH;
			case 14:
				return TYPE_CITYMESH2;
			default:
				return NONE;
		}
	}
	
	/**
	 * Returns the declared code, not the ordinal; e.g. TYPE_CITYMESH2 has ordinal 12 but code 14.
	 */
	int GetInt()
	{
		return value;
	}
	
	/**
	 * NONE has no case and yields an empty string.
	 */
	String GetTypeName()
	{
		String s = "";
		switch(this)
		{
			case TYPE_TERRAIN:
				s = "terrain";
				break;
			case TYPE_ACUTE3D:
				s = "acute3d";
				break;
			case TYPE_PIPELINE:
				s = "pipeline";
				break;
			case TYPE_TILEMAP:
				s = "tilemap";
				break;
			case TYPE_WMS:
				s = "wms";
				break;
			case TYPE_MESH:
				s = "mesh";
				break;
			case TYPE_VECTOR:
				s = "vector";
				break;
			case TYPE_LIDAR:
				s = "lidar";
				break;
			case TYPE_MESHPOINTS:
				s = "meshpoints";
				break;
			case TYPE_MULTIWATER:
				s = "multiwater";
				break;
			case TYPE_CITYMESH:
				s = "citymesh";
				break;
			case TYPE_CITYMESH2:
				s = "citymesh2";
				break;
		}
		return s;
	}
}
