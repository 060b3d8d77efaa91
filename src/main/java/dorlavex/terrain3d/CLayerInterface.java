/*
 * Contract for a layer's visibility, name, url, IP and port, alpha and geographic boundary; Obj is
 * always null.
 */
package dorlavex.terrain3d;

import dorlavex.geometry.GeoBoundary;

interface CLayerInterface {
    final static Object Obj = null;

    boolean IsShow();

    String GetName();

    String GetUrl();

    String GetIP();

    int GetPort();

    void EnableShow(boolean Show);

    float GetAlpha();

    void SetAlpha(float Alpha);

    GeoBoundary GetBoundary();
}
