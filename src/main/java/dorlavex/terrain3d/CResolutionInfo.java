/*
 * Plain data record of an id, minimum range, radius and center point, all starting at zero.
 */
package dorlavex.terrain3d;

import dorlavex.geometry3d.Geo3DPoint;

class CResolutionInfo
{
	int Id;
	double MinRange;
	double Radius;
	Geo3DPoint Center;

	public CResolutionInfo() {
		Id = 0;
		MinRange = 0;
		Radius = 0;
		Center = new Geo3DPoint();
	}
}
