/*
 * Callbacks for camera position and direction changes, and MoveFun stopping.
 */
package dorlavex.terrain3d;

import dorlavex.geometry3d.Geo3DPoint;

interface CTerrainViewListen {
    void TerrainView_CameraPosChanged(Geo3DPoint Pos, Geo3DPoint HeadDir, Geo3DPoint RightDir);
    void TerrainView_MoveFun_Stop();
}
