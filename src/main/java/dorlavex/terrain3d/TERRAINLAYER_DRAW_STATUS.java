/*
 * Three drawing flags for a terrain layer, all starting false.
 */
package dorlavex.terrain3d;

class TERRAINLAYER_DRAW_STATUS
{    
	boolean ExportTerrainZBuffer, UnderGround, OutOfBoundary;
	
	public TERRAINLAYER_DRAW_STATUS()
	{
		ExportTerrainZBuffer = false;
		UnderGround = false;
		OutOfBoundary = false;
	}
}
