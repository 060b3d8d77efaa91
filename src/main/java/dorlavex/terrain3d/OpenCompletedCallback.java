/*
 * Callback told when a layer finishes opening, with the layer and whether it succeeded.
 */
package dorlavex.terrain3d;

interface OpenCompletedCallback
{
    void OpenCompleted(CLayerInterface LayerInterface, boolean isSuccess);
}
