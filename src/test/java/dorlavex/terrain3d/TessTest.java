/*
 * Tessellates a 10 by 10 square with a 2 by 2 hole in the middle. It checks the triangle count,
 * the winding, the total area and that no triangle falls inside the hole.
 */
package dorlavex.terrain3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dorlavex.geometry.GeoPoint;
import dorlavex.geometry.GeoPolygon;
import dorlavex.geometry.GeoPolygonSet;

@RunWith(RobolectricTestRunner.class)
public class TessTest
{
	private static GeoPolygon square(double min, double max)
	{
		return new GeoPolygon(new ArrayList<GeoPoint>(Arrays.asList(new GeoPoint(min, min), new GeoPoint(max, min),
				new GeoPoint(max, max), new GeoPoint(min, max))));
	}

	@Test
	public void polygonWithAHoleBecomesCounterClockwiseTrianglesAroundTheHole()
	{
		GeoPolygonSet set = new GeoPolygonSet(square(0, 10));
		set.Holes.add(square(4, 6));

		GeoPoint[] tris = Utility.Tess(set);

		// A polygon with 8 vertices in all and 1 hole splits into 8 + 2·1 - 2 = 8 triangles.
		assertEquals(8 * 3, tris.length);
		double area = 0;
		for (int i = 0; i < tris.length; i += 3)
		{
			GeoPoint a = tris[i], b = tris[i + 1], c = tris[i + 2];
			// The cross product gives twice the signed area, which is positive for a
			// counter-clockwise triangle.
			double twice = (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
			assertTrue(twice > 0);
			area += twice / 2;
			double cx = (a.x + b.x + c.x) / 3, cy = (a.y + b.y + c.y) / 3;
			// A centroid strictly inside (4,6)² would mean a triangle covers the hole.
			assertFalse(cx > 4 && cx < 6 && cy > 4 && cy < 6);
		}
		// The outer area of 100 minus the hole's area of 4 gives 96.
		assertEquals(96, area, 1e-9);
	}
}
