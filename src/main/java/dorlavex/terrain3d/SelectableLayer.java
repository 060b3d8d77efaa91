/*
 * Contract for layers whose entities can be selected by id and that return a tooltip string given
 * an AsyncCallback.
 */
package dorlavex.terrain3d;

interface SelectableLayer 
{
	void OnEntitySelected(int EntityId);
    String GetTooltip(AsyncCallback AC);
}
