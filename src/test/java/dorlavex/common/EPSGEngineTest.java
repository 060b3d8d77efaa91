/*
 * Converts a WGS84 longitude and latitude (EPSG 4326) to TWD97 TM2 (EPSG 3826) in place and back
 * again. It checks the metres to within 5 cm and the round trip to within 1e-7 degrees.
 */
package dorlavex.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dorlavex.geometry.GeoPoint;

@RunWith(RobolectricTestRunner.class)
public class EPSGEngineTest
{
	@Test
	public void wgs84ToTwd97Tm2AndBack()
	{
		// Taipei 101; the TM2 values come from the Transverse Mercator series on GRS80.
		GeoPoint p = new GeoPoint(121.5645, 25.0340);
		EPSGEngine.getInstance().Transfer(4326, 3826, p);
		assertEquals(306965.53, p.x, 0.05);
		assertEquals(2769662.22, p.y, 0.05);

		EPSGEngine.getInstance().Transfer(3826, 4326, p);
		assertEquals(121.5645, p.x, 1e-7);
		assertEquals(25.0340, p.y, 1e-7);
	}
}
