/*
 * Integer codes 0 to 4 under terrain-info names; the private constructor blocks instantiation.
 */
package dorlavex.gles;

public final class ENUM_TERRAININFO {
	
	private ENUM_TERRAININFO(){
	}

	public final static int TEXTURE		= 0;
	public final static int SLOPEDIR	= 1;
	public final static int SLOPEANG	= 2;
	public final static int HEIGHT		= 3;
	public final static int WIREFRAME	= 4;
}
