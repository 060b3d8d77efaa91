package dorlavex.geometry3d;

/**class Geo3DLineSeg.*/
public class Geo3DLineSeg extends Geo3DRay
{		
	/**@return Return the type.*/
	public final int type = 4;        
	
	/**The origin.*/
	public Geo3DPoint m_Origin = new Geo3DPoint();
	
	/**The direction.*/
	public Geo3DPoint m_Dir = new Geo3DPoint();
	
	/**Constructor.*/
	public Geo3DLineSeg()
	{
		
	}
	
	/**Constructor.*/
	public Geo3DLineSeg(Geo3DLineSeg LineSeg)
	{
		super(LineSeg);
		m_Origin = new Geo3DPoint(LineSeg.m_Origin);
		m_Dir = new Geo3DPoint(LineSeg.m_Dir);
	}
	
	/**Constructor.*/
	public Geo3DLineSeg(Geo3DPoint Origin, Geo3DPoint Dir)
	{
		super(Origin, Dir);
		m_Origin = new Geo3DPoint(Origin);
		m_Dir = new Geo3DPoint(Dir);
	}
	
	/**Get the start point of the line seg, return the start point.*/
	public Geo3DPoint GetStart()
	{
		// This returns a copy, so callers cannot move m_Origin through it.
		return new Geo3DPoint(m_Origin); 
	}
	
	/**Get the end point of the line seg, return the end point.*/
	public Geo3DPoint GetEnd()
	{
		// m_Dir is not unit length: the end lies a full m_Dir from the origin, and the length
		// equals |m_Dir|.
		return m_Origin.Plus(m_Dir);
	}
	
	/**Get the length of the line seg, return the length.*/
	public double GetLength()
	{
		return m_Dir.GetLength();    			
	}
	
	/**Get the closest pt from the point, return the closest pt.*/
	public Geo3DPoint ClosestPt(Geo3DPoint Pt)
	{
		// The local normalized copy shadows the field, so t is measured in length units and can be
		// compared with L.
		Geo3DPoint m_Dir = new Geo3DPoint(this.m_Dir); 
		m_Dir.Normalize();
				
		double t = m_Dir.DotProduct(Pt.Sub(m_Origin)); 
		double L = this.GetLength();
		
		// t is clamped to [0, L]. Example: origin (0,0,0), m_Dir (4,0,0): Pt (6,3,0) gives t 6 and
		// so the end (4,0,0), while Pt (-1,2,0) gives the start.
		if(t < 0.0) 	// Pt is at behind start point of the line 
		{
			return this.GetStart(); 
		}
		else if(t > L) 	// Pt is at front end point of the line 
		{
			return this.GetEnd(); 
		}
		else 			// Pt at the line 
		{
			return m_Origin.Plus(m_Dir.Mul(t)); 
		}					
	}
	
	/**Get the distance from the point, return the distance.*/
	public double Distance(Geo3DPoint Pt) 
	{
		// Points on the segment return exactly 0, whatever rounding ClosestPt would add.
		if(this.IsOnByPoint(Pt))
		{
			return 0.0;
		}
		
		Geo3DPoint closest = this.ClosestPt(Pt);
		return closest.Distance(Pt);
	}
	
	/**Check the point is on this line seg, return true if Pt is on line seg', return false if 'Pt is not on the line seg'.*/ 
	public boolean IsOnByPoint(Geo3DPoint Pt)
	{
		Geo3DPoint m_Dir = new Geo3DPoint(this.m_Dir); 
		m_Dir.Normalize();
				
		// The range test on t is exact, while the perpendicular offset below allows up to 1e-6.
		double t = m_Dir.DotProduct(Pt.Sub(m_Origin)); 
		double L = this.GetLength();
		
		if(t < 0.0) 	// Pt is at behind start point of the line seg
		{
			return false; 
		}
		else if(t > L) 	// Pt is at front end point of the line seg
		{
			return false; 
		}
		else 			// Pt at the line seg 
		{
			Geo3DPoint ClosestP = m_Origin.Plus(m_Dir.Mul(t)); 
			
			// Example: origin (0,0,0), m_Dir (4,0,0), Pt (2,0.0000005,0) gives t 2, and the offset
			// 5e-7 is within tolerance.
			if(ClosestP.Distance(Pt) <= 1e-06)		// Pt is on the line seg 
			{
				return true; 
			}
			else 
			{
				return false; 
			}
		}	
	}
	
	/**Check the line seg is on this line seg, return true if line seg is on this line seg', return false if 'line seg is not on this line seg'.*/
	public boolean IsOnByLineSeg(Geo3DLineSeg LineSeg)
	{
		// A segment is convex, so two endpoints on this segment place the whole other segment on
		// it.
		return this.IsOnByPoint(LineSeg.GetStart()) && this.IsOnByPoint(LineSeg.GetEnd()); 
	}
	
	/**Check the obj is on this line seg, return true if 'obj is on the line seg', return false if 'obj is not on the line seg'.*/ 
	public boolean IsOn(Object Geo)
	{		
		if(Geo instanceof Geo3DPoint)
		{
			return this.IsOnByPoint((Geo3DPoint)Geo);
		}
		else if(Geo instanceof Geo3DLineSeg)
		{
			return this.IsOnByLineSeg((Geo3DLineSeg)Geo);    	
		} 			
		else 
		{
			// Types other than point and segment give false.
			return false;
		}
	}
	
	/**Check this line seg is inside the ray, return true if 'line seg is inside the ray', return false if 'line seg is not inside the ray'.*/ 
	public boolean IsInsideByRay(Geo3DRay Ray)
	{
		if(Ray.IsOn(this))
		{
			return true;  
		}
		
		return false; 
	}
	
	/**Check this line seg is inside the line, return true if 'line seg is inside the line', return false if 'line seg is not inside the line'.*/ 
	public boolean IsInsideByLine(Geo3DLine Line)
	{
		if(Line.IsOn(this))
		{
			return true;  
		}
		
		return false; 
	}
	
	/**Check the line seg is Inside this line seg, return true if 'line seg is inside the line seg', return false if 'line seg is not inside the line seg'.*/ 
	public boolean IsInsideByLineSeg(Geo3DLineSeg LineSeg)
	{
		return this.IsOn(LineSeg.GetStart()) && this.IsOn(LineSeg.GetEnd()); 
	}
	
	/**Check this line seg is inside the plane, return true if 'line seg is inside the plane', return false if 'line seg is not inside the plane'.*/ 
	public boolean IsInsideByPlane(Geo3DPlane Plane)
	{
		return Plane.IsOn(GetStart()) && Plane.IsOn(GetEnd()); 
	}
	
	/**Check this line seg is inside the AABox, return true if 'line seg is inside the AABox', return false if 'line seg is not inside the AABox'.*/ 
	public boolean IsInsideByAABox(Geo3DAABox AABox)
	{
		return AABox.IsOn(GetStart()) && AABox.IsOn(GetEnd()); 
	}
	
	/**Check this line seg is inside the sphere, return true if 'line seg is inside the sphere', return false if 'line seg is not inside the sphere'.*/ 
	public boolean IsInsideBySphere(Geo3DSphere Sphere)
	{
		return Sphere.IsOn(GetStart()) && Sphere.IsOn(GetEnd()); 
	}
	
	/**Check this line seg is inside the geo, return true if 'line seg is inside the geo', return false if 'line seg is not inside the geo'.*/ 
	public boolean IsInside(Object Geo)
	{	
	 	// Geo3DLineSeg extends Geo3DRay, so a segment argument takes this branch. Reordering the
	 	// branches changes which test it gets.
	 	if(Geo instanceof Geo3DRay)
		{
			return this.IsInsideByRay((Geo3DRay)Geo);
		}  	
	 	else if(Geo instanceof Geo3DLine)
		{
			return this.IsInsideByLine((Geo3DLine)Geo);
		}  		 	
		else if(Geo instanceof Geo3DLineSeg)
		{
			return this.IsInsideByLineSeg((Geo3DLineSeg)Geo);
		}  	
	 	else if(Geo instanceof Geo3DPlane)
		{
			return this.IsInsideByPlane((Geo3DPlane)Geo);
		}  	
		else if(Geo instanceof Geo3DAABox)
		{
			return this.IsInsideByAABox((Geo3DAABox)Geo);
		}  	 		        	
		else if(Geo instanceof Geo3DSphere)
		{
			return this.IsInsideBySphere((Geo3DSphere)Geo);
		} 				
		else 
		{
			return false;
		}
	}
	
	/**Intersect with ray, return the intersection point, return true if intersect with ray, return false if not intersect with ray.*/
	public boolean IntersectByRay(Geo3DRay Ray, Geo3DPoint Pt)
	{
		// The full ray is intersected first, and the point is then kept only if it lies within
		// this segment. On a miss Pt is set to infinity.
		if(super.IntersectByRay(Ray, Pt))
		{
			if(Pt.IsInside(this))
			{
				return true; 
			}
		}
		
		Pt.SetInfinity(); 			
		return false; 
	}
	
	/**Intersect with line, return the intersection point, return true if intersect with line, return false if not intersect with line.*/
	public boolean IntersectByLine(Geo3DLine Line, Geo3DPoint Pt)
	{
		if(super.IntersectByLine(Line, Pt))
		{
			if(Pt.IsInside(this))
			{
				return true; 
			}
		} 
		
		Pt.SetInfinity(); 			
		return false; 
	}
	
	/**Intersect with line seg, return the intersection point, return true if intersect with line seg, return false if not intersect with line seg.*/
	public boolean IntersectByLineSeg(Geo3DLineSeg LineSeg, Geo3DPoint Pt)
	{
		Geo3DLine line = new Geo3DLine(LineSeg.m_Origin, LineSeg.m_Dir);
		
		if(this.IntersectByLine(line, Pt))
		{
			if(Pt.IsInside(LineSeg))
			{
				return true; 
			}
		}
		
		Pt.SetInfinity(); 			
		return false; 
	} 
	
	/**Intersect with plane, return the intersection point, return true if intersect with plane, return false if not intersect with plane.*/
	public boolean IntersectByPlane(Geo3DPlane Plane, Geo3DPoint Pt)
	{
		Geo3DLine line = new Geo3DLine(m_Origin, m_Dir);
		
		// Null is passed for Pt2 because the line's plane test writes only Pt1.
		if(line.Intersect(Plane, Pt, null))
		{
			// Pt must be at exactly zero distance from the segment.
			if(Pt.Distance(this) == 0.0)
			{
				return true; 
			}
		}
		
		// On false Pt keeps whatever the line test wrote and is not reset to infinity.
		return false; 
	}
	
	/**Intersect with triangle, return the intersection point, return true if intersect with triangle, return false if not intersect with triangle.*/
	public boolean IntersectByTriangle(Geo3DTriangle Triangle, Geo3DPoint Pt)
	{
		Geo3DRay ray1 = new Geo3DRay();
		Geo3DRay ray2 = new Geo3DRay();
		
		this.GetUnitRay(); 
		
		// The ray test is narrowed to points lying within this segment.
		if(super.IntersectByTriangle(Triangle, Pt))
		{
			if(Pt.IsInside(this))
			{
				return true; 
			}
		}
		
		Pt.SetInfinity();
		
		return false; 
	}
	
	/**Intersect with sphere, return the intersection point, return true if intersect with sphere, return false if not intersect with sphere.*/
	public boolean IntersectBySphere(Geo3DSphere Sphere, Geo3DPoint Pt1, Geo3DPoint Pt2)
	{
		if(super.IntersectBySphere(Sphere, Pt1, Pt2))
		{
			// One point inside the segment is enough for true. The other point is returned as
			// computed, even if it lies outside.
			if(Pt1.IsInside(this) || Pt2.IsInside(this))
			{
				return true; 
			}
		}
		
		Pt1.SetInfinity();
	    Pt2.SetInfinity();

		return false; 
	}
	
	/**Intersect with AABox, return the intersection point, return true if intersect with AABox, return false if not intersect with AABox.*/
	public boolean IntersectByAABox(Geo3DAABox AABox, Geo3DPoint Pt1, Geo3DPoint Pt2)
	{
		if(super.IntersectByAABox(AABox, Pt1, Pt2))
		{
			// Same rule as for spheres: one point within the segment suffices.
			if(Pt1.IsInside(this) || Pt2.IsInside(this))
			{
				return true; 
			}
		}
		
		Pt1.SetInfinity();
	    Pt2.SetInfinity();

		return false; 
	}
	
	/**Intersect with geo, return the intersection point, return true if intersect with geo, return false if not intersect with geo.*/
	public boolean Intersect(Object Geo, Geo3DPoint Pt1, Geo3DPoint Pt2)
	{
		// Geo3DLineSeg arguments match this Geo3DRay branch first.
		if(Geo instanceof Geo3DRay)
		{
			return this.IntersectByRay((Geo3DRay)Geo, Pt1);
		}
		else if(Geo instanceof Geo3DLine)
		{
			return this.IntersectByLine((Geo3DLine)Geo, Pt1);
		}
		else if(Geo instanceof Geo3DLineSeg)
		{
			return this.IntersectByLineSeg((Geo3DLineSeg)Geo, Pt1);
		}
		else if(Geo instanceof Geo3DPlane)
		{
			return this.IntersectByPlane((Geo3DPlane)Geo, Pt1);
		}
		else if(Geo instanceof Geo3DTriangle)
		{
			return this.IntersectByTriangle((Geo3DTriangle)Geo, Pt1);
		}
		else if(Geo instanceof Geo3DSphere)
		{
			return this.IntersectBySphere((Geo3DSphere)Geo, Pt1, Pt2);
		}	
		else if(Geo instanceof Geo3DAABox)
		{       	
			return this.IntersectByAABox((Geo3DAABox)Geo, Pt1, Pt2);        	
		} 				
		else 
		{
			return false;
		}
	}	
}
