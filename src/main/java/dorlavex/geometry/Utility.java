/*
 * Static helpers for a small geometry package: 2D vector math, deep copies of geometry lists, a
 * ring orientation test, reading GeoJSON-like text into Geo* objects, writing those objects back
 * to JSON, and picking one label point per outer polygon. Reading goes from String to JSONObject
 * to JSONArray overloads, and each fills a caller-supplied target in place. Rings are stored open,
 * without the repeated closing point, and outer rings are stored with their order reversed. The
 * writers undo both steps, so a polygon set read by ToPolygonSet comes back in its original ring
 * order.
 */
package dorlavex.geometry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Utility
{
	public static double ErrorRange = 0.00001;
	
	/**
	 * Uses only x and y; z is ignored.
	 */
	public static double dotProduct(GeoPoint P1, GeoPoint P2)
	{
		return (P1.x * P2.x) + (P1.y * P2.y);
	}
	
	/**
	 * Returns degrees in [0, 360), or -1 for the origin. Multiplying atan by 180/π converts
	 * radians to degrees, and the quadrant fix-ups follow. For example, (1,-1) gives theta -45,
	 * which becomes 315; (-1,-1) gives 45, which becomes 225.
	 */
	public static double PolarAngle(double X, double Y)
	{
		if ((X == 0) && (Y == 0)) return -1;
		if (X == 0) return Y > 0 ? 90 : 270;
		
		double theta = Math.atan(Y / X) * 57.29577951308232;
		
		if (X > 0)
		{		
			return Y >= 0 ? theta : 360 + theta;
		}
		else
		{
			return 180 + theta;
		}
	}
	
	/**
	 * Clears Dest and then adds a copy of each source element, so later edits to Dest do not touch
	 * Sour's objects. Passing the same list as both arguments empties it and returns 0. The other
	 * Copy* methods follow the same pattern for their own types.
	 */
	public static long CopyPoint(ArrayList<GeoPoint> Dest, ArrayList<GeoPoint> Sour)
	{
		Dest.clear();
		if (Sour.size() > 0)
		{
			for (int i=0; i<Sour.size(); i++)
			{				
				Dest.add(new GeoPoint(Sour.get(i)));
			}
		}
		return Dest.size();
	}
	
	/**
	 * Like CopyPoint, but keeps Dest's existing items and returns the combined size. The other
	 * Append* methods behave the same way.
	 */
	public static long AppendPoint(ArrayList<GeoPoint> Dest, ArrayList<GeoPoint> Sour)
	{
		if (Sour.size() > 0)
		{
			for (int i=0; i<Sour.size(); i++)
			{				
				Dest.add(new GeoPoint(Sour.get(i)));
			}
		}
		return Dest.size();
	}
	
	public static long CopyPolyline(ArrayList<GeoPolyline> Dest, ArrayList<GeoPolyline> Sour)
	{
		Dest.clear();
		if (Sour.size() > 0)
		{
			for (int i=0; i<Sour.size(); i++)
			{				
				Dest.add(new GeoPolyline(Sour.get(i)));
			}
		}
		return Dest.size();
	}
	
	public static long AppendPolyline(ArrayList<GeoPolyline> Dest, ArrayList<GeoPolyline> Sour)
	{
		if (Sour.size() > 0)
		{
			for (int i=0; i<Sour.size(); i++)
			{				
				Dest.add(new GeoPolyline(Sour.get(i)));
			}
		}
		return Dest.size();
	}
	
	public static long CopyPolygon(ArrayList<GeoPolygon> Dest, ArrayList<GeoPolygon> Sour)
	{
		Dest.clear();
		if (Sour.size() > 0)
		{
			for (int i=0; i<Sour.size(); i++)
			{				
				Dest.add(new GeoPolygon(Sour.get(i)));
			}
		}
		return Dest.size();
	}
	
	public static long AppendPolygon(ArrayList<GeoPolygon> Dest, ArrayList<GeoPolygon> Sour)
	{
		if (Sour.size() > 0)
		{
			for (int i=0; i<Sour.size(); i++)
			{				
				Dest.add(new GeoPolygon(Sour.get(i)));
			}
		}
		return Dest.size();
	}
	
	public static long CopyPolygonSet(ArrayList<GeoPolygonSet> Dest, ArrayList<GeoPolygonSet> Sour)
	{
		Dest.clear();
		if (Sour.size() > 0)
		{
			for (int i=0; i<Sour.size(); i++)
			{				
				Dest.add(new GeoPolygonSet(Sour.get(i)));
			}
		}
		return Dest.size();
	}
	
	public static long AppendPolygonSet(ArrayList<GeoPolygonSet> Dest, ArrayList<GeoPolygonSet> Sour)
	{
		if (Sour.size() > 0)
		{
			for (int i=0; i<Sour.size(); i++)
			{				
				Dest.add(new GeoPolygonSet(Sour.get(i)));
			}
		}
		return Dest.size();
	}
	
	/**
	 * The shoelace sum is twice the signed area, and a negative sum means clockwise with y
	 * pointing up. For example, (0,0),(0,1),(1,1),(1,0) gives 0-1-1+0 = -2, so the result is true.
	 * With fewer than three points the result is false.
	 */
	public static boolean IsClockwise(ArrayList<GeoPoint> Buffer)
	{
		if (Buffer.size() < 3) return false;
		int i, j;
		double area = 0;
		for (i=0; i<Buffer.size(); i++)
		{
			j = (i + 1) % Buffer.size();
			area += (Buffer.get(i).x * Buffer.get(j).y) - (Buffer.get(j).x * Buffer.get(i).y);
		}
		return (area < 0);
	}
	
	//////////////////////////////////////////////////////
	static void ToBoundary(JSONArray Src, GeoBoundary Tar) throws GeoException
	{
		// The order is west, south, east, north. A non-numeric entry becomes 0, and entries beyond
		// the fourth are ignored.
		if (Src.length() < 4) throw new GeoException (GeoException.COOR_NOT_ENOUGH);
		Tar.west = Src.optDouble(0, 0);
		Tar.south = Src.optDouble(1, 0);
		Tar.east = Src.optDouble(2, 0);
		Tar.north = Src.optDouble(3, 0);
	}
	
	public static void ToBoundary(JSONObject Src, GeoBoundary Tar) throws GeoException
	{
		// None of the readers check the "type" key; only "bbox" or "coordinates" is read.
		JSONArray bbox = Src.optJSONArray("bbox");
		if (bbox == null) throw new GeoException (GeoException.NOT_FIND_KEY + "bbox");
		ToBoundary(bbox, Tar);
	}
	
	public static void ToBoundary(String Json, GeoBoundary Tar) throws GeoException, JSONException
	{
		// A top-level JSON value that is not an object makes the cast throw ClassCastException
		// rather than GeoException.
		JSONObject obj = (JSONObject) (new JSONTokener(Json)).nextValue();
		if (obj == null) throw new GeoException (GeoException.FORMAT_ERROR);
		
		ToBoundary(obj, Tar);
	}
	
	static void ToPoint(JSONArray Src, GeoPoint Tar) throws GeoException
	{
		// Tar.z is set only when a third entry exists; otherwise it keeps its previous value.
		if (Src.length() < 2) throw new GeoException (GeoException.COOR_NOT_ENOUGH);
		Tar.x = Src.optDouble(0, 0);
		Tar.y = Src.optDouble(1, 0);
		if (Src.length() >= 3) Tar.z = Src.optDouble(2, 0);
	}
	
	public static void ToPoint(JSONObject Src, GeoPoint Tar) throws GeoException
	{
		JSONArray coors = Src.optJSONArray("coordinates");
		if (coors == null) throw new GeoException (GeoException.NOT_FIND_KEY + "coordinates");
		ToPoint(coors, Tar);
	}
	
	public static void ToPoint(String Json, GeoPoint Tar) throws GeoException, JSONException
	{
		JSONObject obj = (JSONObject) (new JSONTokener(Json)).nextValue();
		if (obj == null) throw new GeoException (GeoException.FORMAT_ERROR);
		
		ToPoint(obj, Tar);
	}
	
	static void ToPoints(JSONArray Src, ArrayList<GeoPoint> Tar, boolean Close) throws GeoException
	{
		// Tar is cleared first, so a GeoException partway through leaves it holding only the
		// points read so far.
		Tar.clear();
		for (int i=0; i<Src.length(); i++)
		{
			JSONArray point = Src.optJSONArray(i);
			if (point == null) throw new GeoException (GeoException.FORMAT_ERROR);
			
			GeoPoint pt = new GeoPoint();
			ToPoint(point, pt);
			Tar.add(pt);
		}
		// Removes the closing duplicate by exact x/y equality, ignoring z. A one-point ring with
		// Close set ends up empty, because its last point is also its first.
		if (Close)
		{
			int last = Tar.size() - 1;
			if ((last >= 0) &&
					(Tar.get(last).x == Tar.get(0).x) && 
					(Tar.get(last).y == Tar.get(0).y))
			{
				Tar.remove(last);
			}
		}
	}
	
	public static void ToPolyline(JSONObject Src, GeoPolyline Tar) throws GeoException
	{
		JSONArray coors = Src.optJSONArray("coordinates");
		if (coors == null) throw new GeoException (GeoException.NOT_FIND_KEY + "coordinates");
		ToPoints(coors, Tar.Buffer, false);
	}
	
	public static void ToPolyline(String Json, GeoPolyline Tar) throws GeoException, JSONException
	{
		JSONObject obj = (JSONObject) (new JSONTokener(Json)).nextValue();
		if (obj == null) throw new GeoException (GeoException.FORMAT_ERROR);
		
		ToPolyline(obj, Tar);
	}
	
	static void ToPolygon(JSONArray Src, GeoPolygon Tar) throws GeoException
	{
		ToPoints(Src, Tar.Buffer, true);
	}
	
	/**
	 * Reverses the ring while keeping its start point first. For example, parsed A,B,C,D becomes
	 * D,C,B and then has A inserted at the front, giving A,D,C,B.
	 */
	static void ToBoundPolygon(JSONArray Src, GeoPolygon Tar) throws GeoException
	{
		ArrayList<GeoPoint> Buffer = new ArrayList<GeoPoint>();
		ToPoints(Src, Buffer, true);
		
		Tar.Buffer.clear();
		for (int i=Buffer.size()-1; i>=0; i--)
		{
			if (i == 0) {
				Tar.Buffer.add(0, Buffer.get(0));
			} else {
				Tar.Buffer.add(Buffer.get(i));				
			}
		}
	}
	
	public static void ToPolygonSet(JSONObject Src, GeoPolygonSet Tar) throws GeoException
	{
		// Tar is emptied before validation, so a malformed input leaves it empty or partly filled.
		Tar.RemoveAll();
		
		JSONArray coors = Src.optJSONArray("coordinates");
		if (coors == null) throw new GeoException (GeoException.NOT_FIND_KEY + "coordinates");
		
		for (int i=0; i<coors.length(); i++)
		{
			JSONArray jpg = coors.optJSONArray(i);
			if (jpg == null) throw new GeoException (GeoException.FORMAT_ERROR);
			
			for (int j=0; j<jpg.length(); j++)
			{
				JSONArray points = jpg.optJSONArray(j);
				if (points == null) throw new GeoException (GeoException.FORMAT_ERROR);
				
				GeoPolygon pg = new GeoPolygon();
									
				// The first ring of each polygon becomes a reversed bound, and the rest become
				// holes. Which holes belonged to which polygon is not recorded, since Bounds and
				// Holes are flat lists.
				if (j == 0)
				{								
					ToBoundPolygon(points, pg);
					Tar.Bounds.add(pg);
				}
				else
				{					
					ToPolygon(points, pg);		
					Tar.Holes.add(pg);				
				}
			}
		}
	}

	public static void ToPolygonSet(String Json, GeoPolygonSet Tar) throws GeoException, JSONException
	{
		{
			JSONObject obj = (JSONObject) (new JSONTokener(Json)).nextValue();
			if (obj == null) throw new GeoException (GeoException.FORMAT_ERROR);
			
			ToPolygonSet(obj, Tar);
		}
	}
	
	//////////////////////////////////////////////////////
	static JSONArray ToJsonArray(GeoBoundary Boundary) throws JSONException
	{
		JSONArray bbox = new JSONArray();
		bbox.put(Boundary.west);
		bbox.put(Boundary.south);
		bbox.put(Boundary.east);
		bbox.put(Boundary.north);
		
		return bbox;
	}
	
	static JSONArray ToJsonArray(GeoPoint Point, boolean IncludeZ) throws JSONException
	{
		JSONArray point = new JSONArray();
		point.put(Point.x);
		point.put(Point.y);
		if (IncludeZ) point.put(Point.z);
		
		return point;
	}
	
	static JSONArray ToJsonArray(List<GeoPoint> Points, boolean Close, boolean IncludeZ) throws JSONException
	{
		JSONArray points = new JSONArray();
		// With Close set, one extra slot is added and filled with the first point again, so the
		// ring comes out closed.
		int count = Points.size() + (Close ? 1 : 0);
		// An empty list gives an empty array even when Close is set, so no lone closing point is
		// written.
		if (Points.size() == 0) return points;
		
		for (int i=0; i<count; i++)
		{
			JSONArray point;
			if (Close && (i == count-1))
			{
				point = ToJsonArray(Points.get(0), IncludeZ);
			}
			else
			{
				point = ToJsonArray(Points.get(i), IncludeZ);				
			}
			points.put(point);
		}
		
		return points;
	}
	
	/**
	 * Writes the first point, then the rest in reverse order. With Close set, the loop reaches
	 * index 0 and repeats the first point. For example, A,D,C,B with Close becomes A,B,C,D,A,
	 * which undoes ToBoundPolygon; without Close it becomes A,B,C,D.
	 */
	public static JSONArray ToBoundJsonArray(List<GeoPoint> Points, boolean Close, boolean IncludeZ) throws JSONException
	{
		JSONArray points = new JSONArray();
		if (Points.size() == 0) return points;
		
		points.put(ToJsonArray(Points.get(0), IncludeZ));
		
		for (int i=Points.size()-1; i>=(!Close ? 1 : 0); i--)
		{
			JSONArray point = ToJsonArray(Points.get(i), IncludeZ);
			points.put(point);			
		}
		
		return points;
	}
	
	public static JSONObject ToJsonObject(GeoBoundary Boundary) throws JSONException {
		JSONObject obj = new JSONObject();
		
		obj.put("type", "Boundary");
		obj.put("bbox", ToJsonArray(Boundary));
		
		return obj;
	}
	
	public static JSONObject ToJsonObject(GeoPoint Point, boolean IncludeZ) throws JSONException
	{
		JSONObject obj = new JSONObject();
		if (IncludeZ)
		{
			obj.put("type", "Point Z");
		} else {
			obj.put("type", "Point");			
		}
		obj.put("coordinates", ToJsonArray(Point, IncludeZ));
		
		return obj;
	}
	
	public static JSONObject ToJsonObject(GeoPolyline Polyline, boolean IncludeZ) throws JSONException
	{
		JSONObject obj = new JSONObject();
		if (IncludeZ)
		{
			obj.put("type", "LineString Z");
		} else {
			obj.put("type", "LineString");			
		}
		obj.put("coordinates", ToJsonArray(Polyline.Buffer, false,  IncludeZ));
		
		return obj;
	}
	
	public static JSONObject ToJsonObject(GeoPolygonSet PolygonSet, boolean IncludeZ) throws JSONException
	{
		JSONObject obj = new JSONObject();
		
		if (IncludeZ)
		{
			obj.put("type", "MultiPolygon Z");
		} else {
			obj.put("type", "MultiPolygon");			
		}
		
		// These marks make sure each hole is written at most once, under the first bound in list
		// order whose Include(...,true) accepts it. A hole that no bound accepts is left out of
		// the output.
		int innercount = PolygonSet.Holes.size();
		boolean[] innermarks = new boolean[innercount];
		for (int i=0; i<innercount; i++) innermarks[i] = false;
		
		JSONArray coors = new JSONArray();
		int outercount = PolygonSet.Bounds.size();
		for (int i=0; i<outercount; i++)
		{
			JSONArray gjpg = new JSONArray();
			
			// Bounds go through ToBoundJsonArray to restore their parsed order; holes are written
			// in stored order, and both are closed.
			JSONArray ring = ToBoundJsonArray(PolygonSet.Bounds.get(i).Buffer, true, IncludeZ);
			gjpg.put(ring);
			
			for (int j=0; j<innercount; j++)
			{
				if (!innermarks[j])
				{
					if (PolygonSet.Bounds.get(i).Include(PolygonSet.Holes.get(j), true))
					{
						ring = ToJsonArray(PolygonSet.Holes.get(j).Buffer, true, IncludeZ);
						gjpg.put(ring);
						innermarks[j] = true;
					}
				}
			}
			coors.put(gjpg);
		}
		obj.put("coordinates", coors);
		
		return obj;
	}
	
	public static String ToGeoJson(GeoBoundary Boundary) throws JSONException
	{
		JSONObject obj = ToJsonObject(Boundary);
		return obj.toString();
	}
	
	public static String ToGeoJson(GeoPoint Point, boolean IncludeZ) throws JSONException
	{
		JSONObject obj = ToJsonObject(Point, IncludeZ);
		return obj.toString();
	}
	
	public static String ToGeoJson(GeoPolyline Polyline, boolean IncludeZ) throws JSONException
	{
		JSONObject obj = ToJsonObject(Polyline, IncludeZ);
		return obj.toString();
	}
	
	public static String ToGeoJson(GeoPolygonSet PolygonSet, boolean IncludeZ) throws JSONException
	{
		JSONObject obj = ToJsonObject(PolygonSet, IncludeZ);
		return obj.toString();
	}
	
	//////////////////////////////////////////////////////
	public static long CreatePolygonSetTagLocates(GeoPolygonSet PolygonSet, ArrayList<GeoPoint> Points)
	{		
		// Appends to Points without clearing it and returns its size. A set with no bounds leaves
		// Points unchanged.
		if (PolygonSet.Bounds.size() == 0) return Points.size();
		
		GeoPoint p = new GeoPoint(), q = new GeoPoint();
		double MaxLength, Length;
		int i, j, k, index;
		ArrayList<GeoPolyline> Inside = new ArrayList<GeoPolyline>();
		ArrayList<GeoPolyline> Outside = new ArrayList<GeoPolyline>();
		ArrayList<GeoPolyline> Temp1 = new ArrayList<GeoPolyline>();
		ArrayList<GeoPolyline> Temp2 = new ArrayList<GeoPolyline>();
		GeoPolyline Polyline = new GeoPolyline();
		GeoBoundary Bound = new GeoBoundary();

		for (i=0; i<PolygonSet.Bounds.size(); i++)
		{
			Temp1.clear();
			Temp2.clear();

			Bound.CopyFrom(PolygonSet.Bounds.get(i).GetBoundary());
			p.CopyFrom(Bound.GetCenter());

			Polyline.RemoveAll();
			// The horizontal segment runs one full bound width to each side of the bounding-box
			// center, so it spans the whole box. The vertical segment added below does the same
			// with the height.
			Polyline.Buffer.add(new GeoPoint(p.x - Bound.GetWidth(), p.y));
			Polyline.Buffer.add(new GeoPoint(p.x + Bound.GetWidth(), p.y));
			// The j == 0 test in the selection loop below sets the first candidate, so this
			// starting value never decides the choice.
			MaxLength = 0;
			// Only the pieces that SplitBy leaves in Inside for this bound are collected in Temp1.
			Polyline.SplitBy(PolygonSet.Bounds.get(i), Inside, Outside);
			AppendPolyline(Temp1,Inside);

			Polyline.RemoveAll();
			Polyline.Buffer.add(new GeoPoint(p.x, p.y - Bound.GetHeight()));
			Polyline.Buffer.add(new GeoPoint(p.x, p.y + Bound.GetHeight()));
			Polyline.SplitBy(PolygonSet.Bounds.get(i), Inside, Outside);
			AppendPolyline(Temp1,Inside);

			if (PolygonSet.Holes.size() != 0)
			{
				// Every hole in the set is subtracted from every bound's pieces, not only the
				// holes that lie in this bound. After each hole, Temp1 is replaced by the pieces
				// that SplitBy put in Outside.
				for (j=0; j<PolygonSet.Holes.size(); j++)
				{
					Temp2.clear();

					for (k=0; k<Temp1.size(); k++)
					{
						Temp1.get(k).SplitBy(PolygonSet.Holes.get(j), Inside, Outside);
						AppendPolyline(Temp2,Outside);
					}

					CopyPolyline(Temp1,Temp2);
				}
			}

			// If no piece survives, this bound adds no point, so Points can get fewer new entries
			// than there are bounds.
			if (Temp1.size() != 0)
			{
				index = 0;
				for (j=0; j<Temp1.size(); j++)
				{
					Length = Temp1.get(j).GetLength();
					// The longest piece wins, and on equal lengths the earlier one is kept.
					if ((j == 0) || (Length > MaxLength))
					{
						MaxLength = Length;
						index = j;
					}
				}
				// The tag point is the center that GeoLine.GetCenter gives for the line between
				// the chosen piece's first and last points.
				GeoLine Line = new GeoLine();
				Line.From.CopyFrom(Temp1.get(index).get(0));
				Line.To.CopyFrom(Temp1.get(index).get(Temp1.get(index).size() - 1));
				Points.add(Line.GetCenter());
			}
		}    

		return Points.size();
	}
}
