/*
 * Contract for a terrain surface layer: node updates, drawing within a boundary and viewport,
 * boundary, name, release.
 */
package dorlavex.terrain3d;

import dorlavex.geometry.GeoBoundary;
import dorlavex.geometry.Size;
import dorlavex.gles.DEVICE;

interface CSurfaceInterface {
    void NodeUpdated(CTerrainNodeUpdateInfo Info);
    void Draw(DEVICE Device, GeoBoundary Boundary, Size vpSize, long TaskQNum);
    GeoBoundary GetBoundary();
    void DeInit();
    String GetName();
}
