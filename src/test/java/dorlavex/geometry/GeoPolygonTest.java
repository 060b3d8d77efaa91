/*
 * Checks point-in-polygon with its border flag, line classification and clipping, all on a 2 by 2
 * square.
 */
package dorlavex.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeoPolygonTest
{
	private static GeoPolygon square()
	{
		return new GeoPolygon(new ArrayList<GeoPoint>(Arrays.asList(
				new GeoPoint(0, 0), new GeoPoint(2, 0), new GeoPoint(2, 2), new GeoPoint(0, 2))));
	}

	@Test
	public void pointInPolygonTellsInsideBorderAndOutside()
	{
		GeoPolygon pg = square();
		// A one-element array serves as an out parameter that PtInPolygon sets when the point lies
		// on the border.
		boolean[] inBound = new boolean[1];

		assertTrue(pg.PtInPolygon(new GeoPoint(1, 1), inBound));
		assertFalse(inBound[0]);
		// The point (2,1) on the right edge counts as inside and raises the border flag.
		assertTrue(pg.PtInPolygon(new GeoPoint(2, 1), inBound));
		assertTrue(inBound[0]);
		assertFalse(pg.PtInPolygon(new GeoPoint(3, 1), inBound));
	}

	@Test
	public void pointOnADownLeftEdgeIsBetween()
	{
		GeoLine e = new GeoLine(new GeoPoint(2, 2), new GeoPoint(0, 0));
		// (1,1) lies midway along the segment even though the edge runs down and to the left.
		assertEquals(GEO_STATUS.BETWEEN, e.Classify(new GeoPoint(1, 1)));
	}

	@Test
	public void clipPolygonWritesTheOverlap()
	{
		GeoPolygon other = new GeoPolygon(new ArrayList<GeoPoint>(Arrays.asList(
				new GeoPoint(1, 1), new GeoPoint(3, 1), new GeoPoint(3, 3), new GeoPoint(1, 3))));
		GeoPolygon result = new GeoPolygon();
		assertTrue(square().ClipPolygon(other, result));
		// The squares [0,2]² and [1,3]² overlap in [1,2]², whose area is 1.
		assertEquals(1.0, result.GetArea(), 1e-9);
	}
}
