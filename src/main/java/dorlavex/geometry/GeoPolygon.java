/*
 * Models a polygon as a list of GeoPoint vertices and answers geometric questions about it: point,
 * line and polygon containment, intersection, distance, area, convexity, bounding box and
 * self-intersection. SetGeoData stores the vertices in clockwise order and drops a repeated
 * closing vertex, so most methods walk each edge as vertex i to vertex (i + 1) % size. Edge tests
 * treat GEO_STATUS.LEFT as outside, which relies on that clockwise order. PtInPolygon is the
 * shared inside test behind Include, Distance and IsIntersect, and it reports a boundary hit
 * through a one-element boolean array. Polygons convert to and from GeoJSON and a flat x,y,z
 * double array.
 */
package dorlavex.geometry;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Buffer is public and FromGeoBuffer fills it directly, so the clockwise, open-ring order holds
 * only when the points arrive through SetGeoData or are copied from a polygon that already has it.
 */
public class GeoPolygon
{
	// GeoPoints Buffer
	public ArrayList<GeoPoint> Buffer = new ArrayList<GeoPoint>();

	public GeoPolygon()
	{
	}
	
	/**
	 * SetGeoData's result is ignored here, so a list with fewer than three usable points leaves
	 * the polygon empty.
	 */
	public GeoPolygon(ArrayList<GeoPoint> Buffer)
	{
		SetGeoData(Buffer);
	}
	
	public GeoPolygon(GeoPolygon Polygon)
	{
		CopyFrom(Polygon);
	}

	/**
	 * Returns the turn in degrees from the direction a->from to the direction a->to, normalised
	 * into (-180, 180]. For example, polar angles of 350 for from and 10 for to give 10 - 350 =
	 * -340, which becomes 20. A result of exactly 180 tells PtInPolygon that a lies on the edge,
	 * or that a polar angle came back as -1.
	 */
	private double SignedAngle(GeoPoint a, GeoPoint from, GeoPoint to)
	{ /** <p>Signed angle in (-180, 180]</p> **/
		GeoPoint v = GeoPoint.minus(from, a);
		GeoPoint w = GeoPoint.minus(to, a);
		
		double va = v.GetPolarAngle();
		double wa = w.GetPolarAngle();
		
		// A polar angle of -1 is taken as undefined, and 180 is returned so the caller treats the
		// point as on the boundary.
		if(va == -1 || wa == -1)
			return 180;
		
		// The difference lies in (-360, 360) and is folded back by a single 360 correction on
		// either side.
		double x = wa - va;
		
		if(x == 180 || x == -180)
			return 180;
		
		if(x < -180)
			return 360 + x;
		
		if(x > 180)
			return x - 360;
		
		return x;
	}
	
	// *****************************************************************************
    // Name:    ClipPolygonToLine (private)
    // Result:	true - valid result
    // ***** Algorithm *****
    // * there're 3 cases *
    // 1. org in, dest in ==> add dest point
    // 2. org in, dest out ==> add crossing point to edge
    // 3. org out, dest in ==> add both
	// *****************************************************************************
	private boolean clipPolygonToLine(GeoPolygon s, GeoLine e, GeoPolygon result)
	{
		// Points collects the output ring for one clipping edge, and the caller passes it on to
		// the next edge.
		ArrayList<GeoPoint> Points = new ArrayList<GeoPoint>(); //clipped Points
		
		GeoPoint crossingPt = new GeoPoint(); //crossing point
		GeoPoint org = new GeoPoint(), dest = new GeoPoint();
		
		// Each edge of s runs from org to dest, and the last edge wraps around to vertex 0.
		for(int i = 0; i < s.size(); i++)
		{	
			org.CopyFrom(s.get(i));
			dest.CopyFrom(s.get((i + 1) % s.size()));
			
			// Points on e or to its right count as inside. This matches the clockwise order
			// SetGeoData enforces.
			boolean orgIsInside = (e.Classify(org) != GEO_STATUS.LEFT);
			boolean destIsInside = (e.Classify(dest) != GEO_STATUS.LEFT);
			
			// The crossing point is computed only when the edge changes side, so crossingPt holds
			// a stale value in the other branches, which do not read it.
			if(orgIsInside != destIsInside)
				e.Intersect(new GeoLine(org, dest), crossingPt);
			
			if(orgIsInside && destIsInside)
				Points.add(new GeoPoint(dest));
			
			else if(orgIsInside && !destIsInside)
			{
				// Skipping a crossing that equals the vertex stops a point from being added twice
				// when the edge only touches the clip line.
				if(org.IsNotEqual(crossingPt))
					Points.add(new GeoPoint(crossingPt));			
			}
			else if(!orgIsInside && destIsInside)
			{	
				Points.add(new GeoPoint(crossingPt));
				if(dest.IsNotEqual(crossingPt))
                    Points.add(new GeoPoint(dest));
			}
		}
		// A ring with fewer than three points means the clipped area vanished, and result is left
		// untouched. ClipPolygon passes the same object as s and result, which works because
		// Points is filled completely before result is overwritten.
		if(Points.size() >= 3)
		{	result.SetGeoData(Points);
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Even-odd ray casting on a flat array with stride 3 (x, y, z), where z is ignored. For each
	 * edge (j, i) whose y-range straddles PointY, it finds the x where the edge meets that
	 * horizontal line and flips the result if the point lies left of it. For the square
	 * (0,0),(2,0),(2,2),(0,2) and the point (1,1), only the edges at x=2 and x=0 straddle y=1, and
	 * only 1 < 2 flips, so the result is inside. An empty array returns false.
	 */
	public static boolean PointInPolygonArray(double PointX, double PointY, double[] PolygonArray)
	{ /** <p>PolygonArray: GeoBuffer</p> **/
		double x = PointX;
		double y = PointY;
		
	    boolean inside = false;
	    int PointCount = PolygonArray.length / 3;
	    
	    for (int i = 0, j = PointCount - 1; i < PointCount; j = i++)
	    {
	      double xi = PolygonArray[i * 3 + 0];
	      double yi = PolygonArray[i * 3 + 1];
	      double xj = PolygonArray[j * 3 + 0];
	      double yj = PolygonArray[j * 3 + 1];
	      // The straddle test guarantees yi != yj, so the division in the second operand never
	      // divides by zero.
	      boolean intersect = ((yi > y) != (yj > y))
	          && (x < (xj - xi) * (y - yi) / (yj - yi) + xi);
	      if (intersect) inside = !inside;
	    }
	    return inside;
	}
	
	/**
	 * True when every vertex of PolygonArray2 passes PointInPolygonArray against PolygonArray1.
	 * Edges are not tested, and an empty second array returns true.
	 */
	public static boolean IncludePolygonArray(double[] PolygonArray1, double[] PolygonArray2)
	{	
		int PointCount = PolygonArray2.length / 3;
		
		for(int i = 0; i < PointCount; i++)
		{	if(!PointInPolygonArray(PolygonArray2[i * 3], PolygonArray2[i * 3 + 1], PolygonArray1))
				return false;
		}
		
		return true;
	}
	
	public void CopyFrom(GeoPolygon Polygon)
	{
		Utility.CopyPoint(this.Buffer, Polygon.Buffer);
	}
	
	public GeoPolygon Clone()
	{
		return new GeoPolygon(this);
	}
	
	public void RemoveAll()
	{
		this.Buffer.clear();
	}
	
	/**
	 * Accepts at least three points and stores them clockwise, reversing the input into new
	 * GeoPoint copies when Utility.IsClockwise says it runs the other way. When the first and last
	 * points are equal, the last one is dropped so the ring stays open. If fewer than three points
	 * remain, the buffer is cleared and false is returned. Input that is too short from the start
	 * leaves the existing vertices unchanged.
	 */
	public boolean SetGeoData(ArrayList<GeoPoint> Buffer)
	{
		if(Buffer.size() >= 3)
		{	this.Buffer.clear();
		
			// { Force polygon points be clockwise
			if(Utility.IsClockwise(Buffer))
				Utility.CopyPoint(this.Buffer, Buffer);
			else
			{	for(int i = Buffer.size() - 1; i >= 0; i--)
					this.Buffer.add(new GeoPoint(Buffer.get(i)));
			}
			// } Force polygon points be clockwise
			
			if(this.Buffer.get(0).IsEqual(this.Buffer.get(this.Buffer.size() - 1)))
				this.Buffer.remove(this.Buffer.size() - 1);
			
			// A closed triangle given as four points becomes three vertices here and is still
			// accepted.
			if(this.Buffer.size() >= 3)
				return true;
			else
			{	this.Buffer.clear();
				return false;
			}
		}
		else
			return false;
	}
	
	public int size()
	{	return this.Buffer.size();
	}
	
	public GeoPoint get(int index)
	{	return this.Buffer.get(index);
	}
	
	public void set(int index, GeoPoint p)
	{	this.Buffer.set(index, p);	
	}
	
	/**
	 * InBound must have at least one element. It is set true only when the point counts as on the
	 * border, and it is not reset when the polygon has fewer than three vertices. The test first
	 * checks the Utility.ErrorRange tolerance against the nearest edge, then sums the signed
	 * angles the point sees across every edge.
	 */
	public boolean PtInPolygon(GeoPoint p, boolean[] InBound)
	{
		double ErrorRange = Utility.ErrorRange;
		
        if(Buffer.size() < 3)
        	return false;
        
        // * Return value
        // true: In Polygon (or on border)
        // false: Not in Polygon
        
        InBound[0] = false;

        // Return value of InBound when ErrorRange > 0.0
        // InBound = true: True when point on border
        // InBound = false: False when point in or not in polygon
        
        // Only check InBound when return value is true (in border)
        
        if(ErrorRange > 0)
        {
              // A point within ErrorRange of any edge is reported inside and on the boundary
              // without the angle sum.
              double Dist = this.DistanceInBound(p);
              if(Dist <= ErrorRange)
            	   { InBound[0] = true;
            	     return true;
            	   }
        }
        
        // Post: the point is not too clost to the edge of the polygon
        
        double total = 0.0;
        
        for(int i = 0; i < this.Buffer.size(); i++)
          {
            // A point on an edge sees that edge at exactly 180 degrees, so the loop stops at once
            // with a boundary hit.
            double x = SignedAngle(p, this.Buffer.get(i), this.Buffer.get((i + 1) % this.Buffer.size()));
            if(x == 180)
            	{ InBound[0] = true;
            	  return true;  // really close to the boundary
            	}
            else
                total += x;
          }
        
        // An inside point winds once, so the total is about ±360; for the centre of a square each
        // edge contributes about 90 degrees. Outside the total is about 0, and 180 splits the two
        // cases.
        if(Math.abs(total) > 180)
           return true;

        return false;
	}
	
	/**
	 * Shoelace formula on a copy whose vertex mean has been moved to the origin. The shift does
	 * not change the area, but it keeps the cross products small for large coordinates. For the
	 * square (0,0)..(2,2), the shifted corners are (±1,±1), each term is 2, the total is 8 and the
	 * area is 4.
	 */
	public double GetArea()
	{
//		Return the area of the polygon. The polygon must be no self intersected and no skew
	
		GeoPolygon Polygon = new GeoPolygon(this);
		GeoPoint p;
		
		p = Polygon.GetCenter();
	      
		p.x = -p.x;
		p.y = -p.y;
	      
		Polygon.Offset(p);
		
		double total = 0;

    	for(int i = 0; i < Polygon.Buffer.size(); i++) 
        {
          int j = (i + 1) % Polygon.Buffer.size();
          
          total += (Polygon.Buffer.get(i).x * Polygon.Buffer.get(j).y) - (Polygon.Buffer.get(j).x * Polygon.Buffer.get(i).y);
        }
    	
    	// Taking the absolute value makes the result independent of vertex order.
    	return Math.abs(total) / 2.0;
	}
	
	/**
	 * Convex when no vertex i+2 lies LEFT of the edge i->i+1 for any i, using the wrap-around
	 * indices. Collinear vertices are allowed, and an empty polygon returns true.
	 */
	public boolean IsConvex()
	{
		GeoLine e = new GeoLine();
		GeoPoint p = new GeoPoint();
		
		for(int i = 0; i < Buffer.size(); i++)
		{
			e.From.CopyFrom(this.Buffer.get(i));
			e.To.CopyFrom(this.Buffer.get((i + 1) % this.Buffer.size()));
			p.CopyFrom(this.Buffer.get( (i + 2) % this.Buffer.size()));
			
			if(e.Classify(p) == GEO_STATUS.LEFT)
				return false;
		}
		
		return true;
	}
	
	/**
	 * Axis-aligned bounding box, seeded from vertex 0. An empty polygon returns the GeoBoundary as
	 * its constructor leaves it.
	 */
	public GeoBoundary GetBoundary()
	{
		GeoBoundary Ret = new GeoBoundary();
		
		for(int i = 0; i < this.Buffer.size(); i++)
		{
			if(i == 0)
			{	Ret.west = Ret.east = this.Buffer.get(i).x;
				Ret.north = Ret.south = this.Buffer.get(i).y;
			}
			else 
			{
				if(this.Buffer.get(i).x < Ret.west)
					Ret.west = this.Buffer.get(i).x;
				
				if(this.Buffer.get(i).y < Ret.south)
					Ret.south = this.Buffer.get(i).y;
				
				if(this.Buffer.get(i).x > Ret.east)
					Ret.east = this.Buffer.get(i).x;
				
				if(this.Buffer.get(i).y > Ret.north)
					Ret.north = this.Buffer.get(i).y;
			}
	    }
		
	    return Ret;
	}
	
	// *****************************************************************************
    // *** Cyrus-Beck Algorithm (Improved by Liang & Barsky) *** 
    // *****************************************************************************
	public boolean ClipLine(GeoLine s, GeoLine result)
	{
	   	// t0 and t1 bound the kept part of s as parameters along s, starting with the whole
	   	// segment from 0 to 1. t is the out-parameter that Intersect writes the crossing parameter
	   	// into.
	   	double t0 = 0, t1 = 1;
	   	double[] t = { 0 };

	   	GeoPoint v = GeoPoint.minus(s.To, s.From);
	      
	   	GeoLine e = new GeoLine();
	   	
	   	for( int i = 0; i < this.Buffer.size(); i++)
	      {
	         e.From.CopyFrom(this.Buffer.get(i));
	         e.To.CopyFrom(this.Buffer.get((i + 1) % this.Buffer.size()));
	         
	         // A skew status means s is not parallel to this edge, and t[0] gives where s meets
	         // the edge's line. Otherwise s is parallel, and if s.From is LEFT of that edge the
	         // whole segment is outside.
	         GEO_STATUS Status = s.Intersect(e, t);
	         
	         if(Status == GEO_STATUS.SKEW_NO_CROSS || Status == GEO_STATUS.SKEW_CROSS)
	         {
	            GeoLine f = new GeoLine(e);
	            f.Rot();
	            GeoPoint n = GeoPoint.minus(f.To, f.From);
	            // The sign of the dot product between the rotated edge normal and the direction of
	            // s decides whether the crossing raises the lower bound t0 or lowers the upper
	            // bound t1.
	            if(Utility.dotProduct(n, v) > 0)
	               { if(t[0] > t0)
	                    t0 = t[0];
	               }
	            else
	               { if(t[0] < t1)
	                    t1 = t[0];
	               }
	         }
	         else
	            if(e.Classify(s.From) == GEO_STATUS.LEFT)
	               return false;
	      }

	   // An empty interval (t0 > t1) means nothing is left after clipping. A null result lets
	   // callers use this as a pure overlap test.
	   if( t0 <= t1)
	   {  if(result != null)
	      {  result.From.CopyFrom(s.GetPoint(t0));
	         result.To.CopyFrom(s.GetPoint(t1));
	      }
	   }
	   else
	      return false;
	   
	   return true;
	}
	
	// *****************************************************************************
    // Name:	 ClipPolygon
    // *****************************************************************************
	// Result:	False - Cannot find convex polygon intersect region
	// *****************************************************************************
	public boolean ClipPolygon(GeoPolygon s, GeoPolygon result)
	{
		// Clips s edge by edge against this polygon, which works as a convex clip window. q is the
		// running result, and once q points at r the same object is both input and output of
		// clipPolygonToLine.
		GeoPolygon q = new GeoPolygon(s);
		GeoPolygon r = new GeoPolygon();
		boolean Valid = true;
		GeoLine e = new GeoLine();

		// { A TempPolygon to hold intersect
		
		for(int i = 0; i < Buffer.size(); i++)
		{	e.From.CopyFrom(this.Buffer.get(i));
			e.To.CopyFrom(this.Buffer.get((i + 1) % this.Buffer.size()));
			
			// Stops at the first edge that leaves fewer than three points. If this polygon has no
			// vertices, the loop does not run and an unchanged copy of s is returned.
			if(clipPolygonToLine(q, e, r))
				   q = r;
			else
			{ Valid = false;
			  break;
			}
		}
		// } A TempPolygon to hold intersect

		if(Valid)
		{ if(result != null)
		    result.SetGeoData(q.Buffer);
		  return true;
		}
		else
		  return false;
	}
	
	/**
	 * Wraps the segment as a two-point polyline and delegates.
	 */
	public boolean IsIntersect(GeoLine Line, boolean slice)
	{
	// slice: true - return true when any intersect
		
		GeoPolyline Polyline = new GeoPolyline(Line);
		return IsIntersect(Polyline, slice);
	}
	
	public boolean IsIntersect(GeoPolyline Polyline, boolean slice)
	{
	// slice: true - return true when any intersect
		
		GeoPolyline line = this.ConvertToPolyline();
		boolean[] Bound = new boolean[1];
		
		Bound[0] = false;
		
		// The polygon is closed into a polyline so its last edge takes part. The first polyline
		// point is then tested against the polygon, which catches a polyline lying wholly inside
		// without crossing any edge.
		return line.IsIntersect(Polyline, true) || PtInPolygon(Polyline.get(0), Bound);
	}
	
	/**
	 * Compares every edge pair. With slice set, any crossing counts. Otherwise a crossing counts
	 * only at an endpoint of this polygon's edge, or when an edge midpoint is strictly inside the
	 * other polygon. Vertex containment in both directions then catches one polygon nested inside
	 * the other. InBound is overwritten by each PtInPolygon call.
	 */
	public boolean IsIntersect(GeoPolygon p, boolean slice)
	{
		boolean[] InBound = new boolean[1];
		InBound[0] = false;
		
		GeoPoint inter_p = new GeoPoint();
		GeoLine l1 = new GeoLine(), l2 = new GeoLine();
		
		for (int i = 0; i < this.Buffer.size(); i++)
		{
			l1.From.CopyFrom(this.Buffer.get(i));
			l1.To.CopyFrom(this.Buffer.get((i + 1) % this.Buffer.size()));
			
		    for(int j = 0; j < p.Buffer.size(); j++)
		    {
				l2.From.CopyFrom(p.Buffer.get(j));
				l2.To.CopyFrom(p.Buffer.get((j + 1) % p.Buffer.size()));
				
				if(l1.IsIntersect(l2, true, inter_p))
				{
					if(slice)
						return true;
						//Return True when lines cross each other
					
					//Polygon lines are Intersection
					if(inter_p.IsEqual(l1.From) || inter_p.IsEqual(l1.To))
						return true;
						//Return True when lines touch each other's end points
						// CAUTION!!! Maybe has BUG
					
					GeoPoint cp = new GeoPoint();
					
		    		cp = l1.GetCenter();
		    		// Midpoints on the other polygon's border are rejected, so edges that only run
		    		// along each other do not count as overlapping.
		    		if( p.PtInPolygon(cp, InBound) && (!InBound[0]) )
		    			return true;
		    			//Return true when middle point of first polygon line is in second polygon
		    		
		    		cp = l2.GetCenter();
		    		if( PtInPolygon(cp, InBound) && (!InBound[0]) )
		    			return true;
		    			//Return true when middle point of second polygon line is in first polygon    		    
				}
		    }
		}
		  
		// With slice false, a vertex counts only when strictly inside, so polygons that merely
		// touch return false.
		for(int i = 0; i < p.size(); i++)
		{
		    if(PtInPolygon(p.get(i), InBound) && (slice || !InBound[0]))
		    	return true;
		}
		
		for(int i = 0; i < this.size(); i++)
		{
		    if(p.PtInPolygon(this.get(i), InBound) && (slice || !InBound[0]))
		    	return true;
		}
		
		return false;
	}
	
	/**
	 * Places a copy of this polygon in a one-element set and uses the set-to-set test.
	 */
	public boolean IsIntersect(GeoPolygonSet PolygonSet, boolean slice)
	{
	// slice: true - return true when any intersect
		
		GeoPolygonSet This = new GeoPolygonSet();
		This.Bounds.add(new GeoPolygon(this));
		
		return This.IsIntersect(PolygonSet, slice);
	}
	
	/**
	 * The cheap bounding box check rejects far points before the angle sum. Points on the border
	 * count as included.
	 */
	public boolean Include(GeoPoint p)
	{       // Point
	        if(!this.GetBoundary().PtInRect(p))
	           return false;

	        boolean[] InBound = new boolean[1];
	        InBound[0] = false;
	        
	        return PtInPolygon(p, InBound);
	}
	
	/**
	 * Rejects the line if it lies outside the bounding box or if any edge reports an intersection
	 * with it. Then both endpoints must pass PtInPolygon, where a point on the border counts as
	 * inside.
	 */
	public boolean Include(GeoLine Line)
	{
        if(!this.GetBoundary().Include(Line.GetBoundary()))
           return false;

        GeoLine Edge = new GeoLine();
        double[] t = new double[1];
        t[0] = 0.0;
        
        for(int i = 0; i < this.Buffer.size(); i++)
          { Edge.From.CopyFrom(this.Buffer.get(i));
            Edge.To.CopyFrom(this.Buffer.get((i + 1) % this.Buffer.size()));

            if(Edge.IsIntersect(Line, false, t))
                return false;
          }

        // Line is possible in polygon, but not for sure
        // but if both endpoints of line are in polygon/onBoundary, the Line is in polygon

        boolean[] Bound = { false };

        if(PtInPolygon(Line.From, Bound) && PtInPolygon(Line.To, Bound))
           return true;
        else
           return false;
	}
	
	
	/**
	 * Every consecutive segment must be included. A polyline with fewer than two points returns
	 * true.
	 */
	public boolean Include(GeoPolyline Polyline)
	{
		for(int i = 0; i < Polyline.size() - 1; i++)
		{
			if(!this.Include(new GeoLine(Polyline.get(i), Polyline.get(i + 1))))
				return false;
		}
		
		return true;
	}
	
	/**
	 * Tests only the vertices of Polygon. When bound is false, a vertex on this polygon's border
	 * makes the result false.
	 */
	public boolean Include(GeoPolygon Polygon, boolean bound)
	{
        if(!this.GetBoundary().Include(Polygon.GetBoundary()) )
           return false;

        // * Any edge of outside polygon should not intersect with inside polygon
        
        // Get first point of outside polygon to see if it is in inside polygon
        
        // Just check valid vertexes

        boolean[] InBound = new boolean[1];
        InBound[0] = false;
        
        // InBound is refreshed by each PtInPolygon call before it is read, so the value from the
        // previous vertex never leaks into the next check.
        for(int i = 0; i < Polygon.Buffer.size(); i++)
        	if(!this.PtInPolygon(Polygon.Buffer.get(i), InBound))
        		return false;
        	else if(!bound && InBound[0])
        		return false;

        return true;
	}
	
	/**
	 * Every polygon in the set must pass Include(GeoPolygon, bound). A set with no polygons passes
	 * once the bounding box check has passed.
	 */
	public boolean Include(GeoPolygonSet PolygonSet, boolean bound)
	{
        // Check if the entire polygon passed in if inside of this polygon
		// _bound: true - If OutsidePS is in "this" and on border, that is also Include
		
        // * Check polygon boundary
        
		if(!this.GetBoundary().Include(PolygonSet.GetBoundary()) )
           return false;

        // * Any edge of outside polygon should not intersect with inside polygon
        
        // .... Not Implemented YET
        
        // * Get first point of outside polygon to see if it is in inside polygon
        
        if(PolygonSet.Bounds.size() != 0)
        	for(int i = 0; i < PolygonSet.Bounds.size(); i++)
        		if(!Include(PolygonSet.Bounds.get(i), bound))
        			return false;
        
        return true;
	}
	
	/**
	 * Returns 0 for a point inside or on the border, otherwise the smallest distance to any edge.
	 * It returns -1 when there are no edges to measure.
	 */
	public double Distance(GeoPoint p)
	{
		boolean[] InBound = new boolean[1];
    	InBound[0] = false;
		
        if(PtInPolygon(p, InBound))
            return 0;
        
		double Dist, Ret = -1;
        GeoLine Line = new GeoLine();
        
		for(int i = 0; i < this.Buffer.size(); i++)
        {
          Line.From.CopyFrom(this.Buffer.get(i));
          Line.To.CopyFrom(this.Buffer.get((i + 1) % this.Buffer.size()));

          Dist = Line.Distance(p);
          if(Ret == -1 || Dist < Ret)
             Ret = Dist;
          if(Ret == 0)
             break;
        }
    
		return Ret;
	}
	
	/**
	 * Returns 0 when either endpoint is inside or on the border, otherwise the smallest
	 * edge-to-segment distance, stopping early at 0.
	 */
	public double Distance(GeoLine l)
	{
		double Dist, Ret = -1;
	    GeoLine Line = new GeoLine();
	    
	    boolean[] Bound = new boolean[1];
	    Bound[0] = false;
	    
	    if(PtInPolygon(l.From, Bound) || PtInPolygon(l.To, Bound))
	    	return 0;
	    
		for(int i = 0; i < this.Buffer.size(); i++)
	    {
	      Line.From.CopyFrom(this.Buffer.get(i));
	      Line.To.CopyFrom(this.Buffer.get((i + 1) % this.Buffer.size()));

	      Dist = Line.Distance(l);
	      if(Ret == -1 || Dist < Ret)
	         Ret = Dist;
	      if(Ret == 0)
	         break;
	    }
		
		return Ret;
	}
	
	public double Distance(GeoPolyline Polyline)
	{
		return Polyline.Distance(this);	
	}
	
	/**
	 * Returns 0 for polygons that intersect or touch, with slice set to true, otherwise the
	 * minimum over all edge pairs.
	 */
	public double Distance(GeoPolygon Polygon)
	{
		if(IsIntersect(Polygon, true))
            return 0;
        
        double Dist, Ret = -1;
        GeoLine Line1 = new GeoLine(), Line2 = new GeoLine();
        
        for(int i = 0; i < this.Buffer.size(); i++)
        {
            Line1.From.CopyFrom(this.Buffer.get(i));
            Line1.To.CopyFrom(this.Buffer.get((i + 1) % this.Buffer.size()));

            for(int j = 0; j < Polygon.Buffer.size(); j++)
            {
                Line2.From.CopyFrom(Polygon.Buffer.get(j));
                Line2.To.CopyFrom(Polygon.Buffer.get((j + 1) % Polygon.Buffer.size()));

                Dist = Line1.Distance(Line2);
                if(Ret == -1 || Dist < Ret)
                    Ret = Dist;
                if(Ret == 0)
                    return 0;
            }
        }
        
        return Ret;
	}
	
	public double Distance(GeoPolygonSet PolygonSet)
	{
		return PolygonSet.Distance(this);
	}
	
	/**
	 * Shortest distance from p to any edge, whether p is inside or outside. PtInPolygon uses it
	 * for the ErrorRange tolerance. It returns -1 for an empty polygon.
	 */
	public double DistanceInBound(GeoPoint p)
	{
		double Ret = -1;
		
		for(int i = 0; i < this.Buffer.size(); i++)
        {
          GeoLine Edge = new GeoLine(this.Buffer.get(i), this.Buffer.get((i + 1) % this.Buffer.size()));

          double Dist = Edge.Distance(p);
          if(Ret == -1 || Dist < Ret)
             Ret = Dist;
          if(Ret == 0)
             break;
        }
		
		return Ret;
	}

	/**
	 * Moves each vertex in place by (p.x, p.y). z is not changed.
	 */
	public void Offset(GeoPoint p)
	{
		for(int i = 0; i < this.Buffer.size(); i++)
        {
          this.Buffer.get(i).x += p.x;
          this.Buffer.get(i).y += p.y;
        }
	}
	
	/**
	 * Appends a copy of the first vertex so the returned polyline is closed.
	 */
	public GeoPolyline ConvertToPolyline()
	{
	    ArrayList<GeoPoint> Points = new ArrayList<GeoPoint>();
	    
    	Utility.CopyPoint(Points, this.Buffer);
	    
	    if(Points.size() != 0)
	        Points.add(new GeoPoint(Points.get(0)));
	    
	    return new GeoPolyline(Points);
	}
	
	/**
	 * Plain average of the vertices, not the area centroid. An empty polygon returns a freshly
	 * constructed GeoPoint.
	 */
	public GeoPoint GetCenter()
	{
		GeoPoint p = new GeoPoint();
    
		if(this.Buffer.size() != 0)
	    {	
	    	for(int i = 0; i < this.Buffer.size(); i++)
	    	{
	    		p.x += this.Buffer.get(i).x;
	    		p.y += this.Buffer.get(i).y;
	    	}

	    	p.x /= this.Buffer.size();
	    	p.y /= this.Buffer.size();
	    }
		
		return p;
	}
	
	/**
	 * Parses the JSON into a polygon set and copies its first polygon. Any exception gives false.
	 * A set with no polygons still returns true and leaves this polygon unchanged.
	 */
	public boolean FromGeoJson(String Json)
	{
		boolean ret = true;
		
		try
		{	GeoPolygonSet pgs = new GeoPolygonSet();
			Utility.ToPolygonSet(Json, pgs);
			
			if(pgs.Bounds.size() > 0)
				this.CopyFrom(pgs.Bounds.get(0));
		}
		catch(Exception e)
		{	ret = false;
		}
		
		return ret;
		
	}
	
	/**
	 * Adds this polygon itself, not a copy, to a temporary set. A JSONException yields an empty
	 * string.
	 */
	public String ToGeoJson(boolean IncludeZ)
	{
		String json = "";
		
		try
		{
			GeoPolygonSet pgs = new GeoPolygonSet();
			pgs.Bounds.add(this);
			json = Utility.ToGeoJson(pgs, IncludeZ);
		}
		catch(JSONException e)
		{
		}
		
		return json;
	}
	
	//Polygon Validation Section
	
	public boolean IsGood(GeoPoint ErrPoint)
	{
		// Check if polygon is good.
		// Good means not self intersected, no skew, simple polygon, vertexes are clockwise										 
		
		// Return
		// True - polygon is good
		// False - polygon vertexes are not clockwise, or other when intersect point != any vertex
    	
    	if(this.Buffer.size() < 3)
    		return false;
      
        // A counter-clockwise ring fails here before any edge pairs are tested.
        if(!Utility.IsClockwise(this.Buffer))
           return false;

        GeoLine Line1 = new GeoLine(), Line2 = new GeoLine();

        for(int i = 0; i < this.Buffer.size(); i++ )
        {
           int next_i = (i + 1) % this.Buffer.size();

           Line1.From.CopyFrom(this.Buffer.get(i));
           Line1.To.CopyFrom(this.Buffer.get(next_i));

           for(int j = 0; j < this.Buffer.size(); j++ )
           {
              int next_j = (j + 1) % this.Buffer.size();

              Line2.From.CopyFrom(this.Buffer.get(j));
              Line2.To.CopyFrom(this.Buffer.get(next_j));

              // Edges that share a vertex always meet there, so those pairs are skipped. Each
              // other pair is visited twice, once as (i, j) and once as (j, i).
              if((i == j) || (i == next_j) || (next_i == j))
                 continue;  // vertex is not checked
              
              GeoPoint p = new GeoPoint();
              
              if(Line1.IsIntersect(Line2, true, p) )
              {	 boolean Err = false;
    	 		 
                 // A crossing inside both edges is always an error. A crossing at a vertex of only
                 // one edge is an error when the corner triangle at that vertex is cut by the
                 // other edge. A crossing at a vertex of both edges is not an error.
                 if( p.IsNotEqual(Line1.From) && p.IsNotEqual(Line1.To) &&
                     p.IsNotEqual(Line2.From) && p.IsNotEqual(Line2.To) )
                    Err = true;
                 else if( (p.IsEqual(Line1.From) || p.IsEqual(Line1.To)) &&
                        p.IsNotEqual(Line2.From) && p.IsNotEqual(Line2.To) )
                 {
                        // * Point1 (p) make another skew triangle?
                        GeoPolygon Polygon = new GeoPolygon();
                        
        				ArrayList<GeoPoint> Points = new ArrayList<GeoPoint>();
                        
                        // The triangle is built from p and its two neighbours along the ring.
                        // SetGeoData reorders it to clockwise before IsIntersect with slice false
                        // tests it.
                        if(p.IsEqual(Line1.From))
                        { int pre_i = (i - 1 + this.Buffer.size()) % this.Buffer.size();
                        
                          Points.add(new GeoPoint(this.Buffer.get(pre_i)));
                          Points.add(new GeoPoint(Line1.From));
                          Points.add(new GeoPoint(Line1.To));
                        }
                        else
                        {
                          Points.add(new GeoPoint(Line1.From));
                          Points.add(new GeoPoint(Line1.To));

                          int next_next_i = (next_i + 1) % this.Buffer.size();

                          Points.add(new GeoPoint(this.Buffer.get(next_next_i)));
                        }
                         
                        // * Point1 (p) is skew triangle (invalid)
                        
                        Polygon.SetGeoData(Points);
                        if(Polygon.IsIntersect(Line2, false) )
                           Err = true;
                 }
                 else if( p.IsNotEqual(Line1.From) && p.IsNotEqual(Line1.To) &&
                        (p.IsEqual(Line2.From) || p.IsEqual(Line2.To)) )
                 {
                    // * Point make another skew triangle?
                    
                	GeoPolygon Polygon = new GeoPolygon();
                	ArrayList<GeoPoint> Points = new ArrayList<GeoPoint>();
                				                   
                    // Same triangle check as above, with the roles of the two edges swapped.
                    if(p.IsEqual(Line2.From))
                    {	int pre_j = (j - 1 + this.Buffer.size()) % this.Buffer.size();
                    
                    	Points.add(new GeoPoint(this.Buffer.get(pre_j)));
                        Points.add(new GeoPoint(Line2.From));
                        Points.add(new GeoPoint(Line2.To));
                    }
                    else
                    { Points.add(new GeoPoint(Line2.From));
                      Points.add(new GeoPoint(Line2.To));
                      
                      int next_next_j = (next_j + 1) % this.Buffer.size();

                      Points.add(new GeoPoint(this.Buffer.get(next_next_j)));
                    }
                                   
                    // * Point2 (p) is skew triangle (invalid)
                    
                    Polygon.SetGeoData(Points);
                    if( Polygon.IsIntersect(Line1, false) )
                       Err = true;
                 }
                 
                 // ErrPoint, when not null, receives the first offending intersection.
                 if(Err)
                 {	if(ErrPoint != null)
                 		ErrPoint.CopyFrom(p);
                 
                    return false;  // stop at first error occurrence
                 }
              }
           }
        }
        
        return true;
	}
	
	/**
	 * Flattens the vertices into x, y, z triples, the layout PointInPolygonArray and
	 * IncludePolygonArray read.
	 */
	public double[] ToGeoBuffer()
	{
		double[] PolygonGeoBuffer = new double[this.Buffer.size() * 3];
		
		for(int i = 0; i < this.Buffer.size(); i++)
	    {	PolygonGeoBuffer[i * 3 + 0] = this.Buffer.get(i).x;
	    	PolygonGeoBuffer[i * 3 + 1] = this.Buffer.get(i).y;
	    	PolygonGeoBuffer[i * 3 + 2] = this.Buffer.get(i).z;
	    }
		
		return PolygonGeoBuffer;
	}
	
	/**
	 * Replaces the vertices without going through SetGeoData, so the orientation is not enforced
	 * and a closing duplicate is kept. The method returns this so calls can be chained.
	 */
	public GeoPolygon FromGeoBuffer(double[] GeoBuffer)
	{
		this.Buffer.clear();
		
		// Integer division drops any leftover values when the length is not a multiple of 3.
		for(int i = 0; i < GeoBuffer.length / 3; i++)
	    {
	        this.Buffer.add(new GeoPoint(GeoBuffer[i * 3], GeoBuffer[i * 3 + 1], GeoBuffer[i * 3 + 2]));
	    }
		
		return this;
	}
	
}
