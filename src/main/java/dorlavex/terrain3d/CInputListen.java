/*
 * Callbacks for an input that ends with a result or aborts.
 */
package dorlavex.terrain3d;

interface CInputListen
{

    void TerrainView_Input_Ok(Object Obj, Object UserData);

    void TerrainView_Input_Abort(Object UserData);

}
