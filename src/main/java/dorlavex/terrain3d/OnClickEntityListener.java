/*
 * Callback receiving the id of a clicked entity and the geographic point of the click.
 */
package dorlavex.terrain3d;

import dorlavex.geometry.GeoPoint;

interface OnClickEntityListener 
{
	void OnClick(int EntityId, GeoPoint ClickPoint);
}
