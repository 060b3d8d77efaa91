/*
 * Holds a terrain's settings: an EPSG code, a radius, level and resolution ranges, and a boundary.
 */
package dorlavex.terrain3d;

import dorlavex.geometry.GeoBoundary;

class CTerrainInfo {
    long EPSG = 0;
    double Radius = 0;
    long MinLevel = 0;
    long MaxLevel = 0;
    double MinResolution = 0;
    double MaxResolution = 0;
    GeoBoundary Boundary = new GeoBoundary();

    CTerrainInfo() {

    }

    /**
     * Copies every field into this object; the boundary goes through its own CopyFrom. Returns
     * this, so calls can be chained.
     */
    CTerrainInfo CopyFrom(CTerrainInfo TerrainInfo) {
        EPSG = TerrainInfo.EPSG;
        Radius = TerrainInfo.Radius;
        MinLevel = TerrainInfo.MinLevel;
        MaxLevel = TerrainInfo.MaxLevel;
        MinResolution = TerrainInfo.MinResolution;
        MaxResolution = TerrainInfo.MaxResolution;
        Boundary.CopyFrom(TerrainInfo.Boundary);
        return this;
    }
}
