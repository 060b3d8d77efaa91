package dorlavex.geometry3d;

/**class Geo3DLine.*/ 
public class Geo3DLine
{
	/**@return Return the type.*/ 
	public final int type = 2; 
	
	/**The origin.*/ 
	public Geo3DPoint m_Origin = new Geo3DPoint(); 
	
	/**The unit dir.*/ 
	public Geo3DPoint m_UnitDir = new Geo3DPoint();
	
	/**Constructor.*/ 
	public Geo3DLine()
	{
		
	}

	/**Constructor.*/
	public Geo3DLine(Geo3DLine Line)
	{
		m_Origin.CopyFrom(Line.m_Origin);
		m_UnitDir.CopyFrom(Line.m_UnitDir);
	}

	/**Constructor.*/
	public Geo3DLine(Geo3DPoint From, Geo3DPoint To)
	{
		m_Origin.CopyFrom(From);
		// The direction is To minus From scaled to unit length, so From maps to parameter 0 and To
		// to the distance between them.
		m_UnitDir = To.Sub(From);					
		m_UnitDir.Normalize();
	}

	/**Copy value from a line, return this line.*/
	public Geo3DLine CopyFrom(Geo3DLine Line)
	{
		m_Origin.CopyFrom(Line.m_Origin);
		m_UnitDir.CopyFrom(Line.m_UnitDir);
		return this;
	}
	
	/**Copy value from an origin and a direction, return this line.*/
	public Geo3DLine CopyFrom(Geo3DPoint Origin, Geo3DPoint UnitDir)
	{
		m_Origin.CopyFrom(Origin);
		m_UnitDir.CopyFrom(UnitDir);
		return this;
	}	

	/**Rotate the line by rotation vector, angle and world points, return the rotated line.*/
	public Geo3DLine RotateBy(Geo3DPoint Vec, double Angle, Geo3DPoint... _wpt)
	{				
		// Only the first optional world point is used and any extra ones are ignored; with none,
		// null is passed on to Geo3DPoint.RotateBy.
		Geo3DPoint wpt = null; 
		if(_wpt.length > 0)
		{
			wpt = _wpt[0];
		}
		
		// Two points are rotated, the origin and one unit along the direction, so the rotation
		// about a world point moves the origin as well. The new direction is the difference of the
		// rotated points, e.g. origin (1,0,0) gives end (1,1,0) for direction (0,1,0).
		Geo3DPoint start = new Geo3DPoint(m_Origin); 
		Geo3DPoint end = new Geo3DPoint(m_Origin.Plus(m_UnitDir)); 
		
		start.RotateBy(Vec, Angle, wpt);
		end.RotateBy(Vec, Angle, wpt);
		
		this.CopyFrom(start, end.Sub(start));
		return this;
	}

	/**Get the closest p from the point, return the closest pt.*/
	public Geo3DPoint ClosestPt(Geo3DPoint Pt)
	{		
		// This projection is valid only because m_UnitDir has unit length. Example: origin
		// (0,0,0), direction (1,0,0), Pt (3,4,0) gives delta 3 and closest point (3,0,0), at
		// distance 4.
		double delta = m_UnitDir.DotProduct(Pt.Sub(m_Origin));
		return new Geo3DPoint(m_Origin.Plus(m_UnitDir.Mul(delta)));
	}

	/**Calculate distance from a point, return the distance.*/
	public double Distance(Geo3DPoint Pt)
	{
		Geo3DPoint p = this.ClosestPt(Pt);
		if(p.IsEqual(Pt))
		{
			return 0.0;
		}
		
		return p.Distance(Pt);
	}
	
	/**Check a point is on this line, return true if 'Pt is on this line', return false if 'Pt is not on this line'.*/ 
	public boolean IsOnByPoint(Geo3DPoint Pt)
	{
		// The length must be exactly zero; no tolerance is applied.
		return ClosestPt(Pt).Sub(Pt).GetLength() == 0; 
	}
	
	/**Check a ray is on this line, return true if 'ray' is on line', return false if 'ray' is not on line'.*/ 
	public boolean IsOnByRay(Geo3DRay Ray)
	{
		if(this.IsOnByPoint(Ray.m_Origin))
		{
			// Ray directions need not be unit length, so a normalized copy is compared. Both
			// senses match because a line has no orientation.
			Geo3DPoint vec = new Geo3DPoint(Ray.m_Dir); 
			vec.Normalize();
			if(m_UnitDir.IsEqual(vec) || m_UnitDir.Plus(vec).GetLength() == 0)
			{
				return true; 				
			}
			else
			{
				return false; 
			}
		}
		else
		{
			return false; 
		}
	}
	
	/**Check a line seg is on this line, return true if 'line seg' is on line', return false if 'line seg' is not on line'.*/ 
	public boolean IsOnByLineSeg(Geo3DLineSeg LineSeg)
	{
		// Both endpoints lying on the line puts the whole segment on it.
		return this.IsOnByPoint(LineSeg.GetStart()) && this.IsOnByPoint(LineSeg.GetEnd()); 
	}
	
	/**Check a geo is on this line, return true if 'geo is on line', return false if 'geo is not on line'.*/
	public boolean IsOn(Object Geo)
	{
		// Unsupported types give false rather than an exception.
		if(Geo instanceof Geo3DPoint)
		{
			return this.IsOnByPoint((Geo3DPoint)Geo);
		}
		else if(Geo instanceof Geo3DRay)
		{
			return this.IsOnByRay((Geo3DRay)Geo);
		}
		else if(Geo instanceof Geo3DLineSeg)
		{
			return this.IsOnByLineSeg((Geo3DLineSeg)Geo);
		}  	
		else 
		{
			return false;
		}
	}
	
	/**If the line is inside plane, return true, if not, return false.*/
	public boolean IsInside(Geo3DPlane Plane)
	{ 
		// Two distinct points of the line lying in the plane put the whole line in it.
		if(Plane.IsOn(m_Origin) && Plane.IsOn(new Geo3DPoint(m_Origin.Plus(m_UnitDir))))
		{
			return true;
		}
		else
		{
			return false;
		}				
	}
	
	/**Intersect with plane, return the intersection point, return true if intersect with plane, return false if not intersect with plane.*/
	public boolean IntersectByPlane(Geo3DPlane Plane, Geo3DPoint Pt)
	{		
		// The forward ray from the origin is tested first. A false from the ray with all three
		// coordinates infinite is still reported as true.
		Geo3DRay ray = new Geo3DRay(m_Origin, m_UnitDir);
		
		if(ray.IntersectByPlane(Plane, Pt))
		{
			return true; 
		}
		else
		{
			if(Double.isInfinite(Pt.x) && Double.isInfinite(Pt.y) && Double.isInfinite(Pt.z))
			{
				return true; 
			}
			else
			{
				return false; 
			}
		}
	}
	
	/**Intersect with line, return the intersection point, return true if intersect with line, return false if not intersect with line.*/
	public boolean IntersectByLine(Geo3DLine Line, Geo3DPoint Pt)
	{				
		Geo3DPoint p0 = new Geo3DPoint();
		Geo3DPoint q0 = new Geo3DPoint();
		Geo3DPoint u = new Geo3DPoint();
		Geo3DPoint v = new Geo3DPoint();
		Geo3DPoint w0 = new Geo3DPoint();
		
		p0.CopyFrom(m_Origin);
		u.CopyFrom(m_UnitDir);
		
		q0.CopyFrom(Line.m_Origin);
		v.CopyFrom(Line.m_UnitDir);
          
	    // 定義輔助參數
	    w0 = p0.Sub(q0);           // 參數1：方向向量差
	    // a and c are fixed at 1 because both directions are taken as unit vectors.
	    double a = 1.0;                  // 參數2：U的長度的平方
	    double b = u.DotProduct(v);         // 參數3：U與V的內積
	    double c = 1.0;                   // 參數4：V的長度的平方
	    double d = u.DotProduct(w0);       // 參數5：U與 (P0 - Q0) 的內積
	    double e = v.DotProduct(w0);       // 參數6：V與 (P0 - Q0) 的內積
		
	    // With unit directions D = 1 - cos² of the angle between them. Below 1e-5 the lines count
	    // as parallel, which is an angle under about 0.18 degrees.
	    double D = a*c - b*b;
	    double sc; 
	    double epsilon = 0.00001;
	    
	    // 如果兩條直線互相平行， D == 0
	    if (D < epsilon)
	    {
	        Pt.SetInfinity(); 
	        return false; 
	    }

	    // sc is the parameter on this line of the point nearest Line. Example: this line
	    // (0,0,0)+(1,0,0)t, other line (2,1,0)+(0,1,0)s gives w0 (-2,-1,0), b 0, d -2, e -1, D 1,
	    // so sc 2 and Pt (2,0,0). Whether the lines actually meet is not checked.
	    sc = (b*e - c*d) / D;    // 參數sc
	
		Pt.CopyFrom(p0.Plus(u.Mul(sc)));
		
		return true; 
	}	
	
	/**Intersect with triangle, return the intersection point, return true if intersect with triangle, return false if not intersect with triangle.*/
	public boolean IntersectByTriangle(Geo3DTriangle Triangle, Geo3DPoint Pt)
	{
		Geo3DRay ray1 = new Geo3DRay();
		Geo3DRay ray2 = new Geo3DRay();
		
		// A ray covers one half of the line only, so the negated direction tests the other half. A
		// forward hit wins when both halves hit.
		Geo3DPoint vec = new Geo3DPoint(m_UnitDir); 
		vec.Negate();
		
		ray1.CopyFrom(m_Origin, m_UnitDir);
		ray2.CopyFrom(m_Origin, vec);
		
		if(ray1.IntersectByTriangle(Triangle, Pt))
		{
			return true; 
		}
		
		if(ray2.IntersectByTriangle(Triangle, Pt))
		{
			return true; 
		}
		
		Pt.SetInfinity();
		
		return false; 
	}
	
	/**Intersect with sphere, return the intersection point, return true if intersect with sphere, return false if not intersect with sphere.*/
	public boolean IntersectBySphere(Geo3DSphere Sphere, Geo3DPoint Pt1, Geo3DPoint Pt2)
	{		
		Geo3DRay ray1 = new Geo3DRay();
		Geo3DRay ray2 = new Geo3DRay();
		
		// Same two-ray scheme as for triangles. Pt1 and Pt2 come from whichever ray first reports
		// a hit.
		Geo3DPoint vec = new Geo3DPoint(m_UnitDir); 
		vec.Negate();
		
		ray1.CopyFrom(m_Origin, m_UnitDir);
		ray2.CopyFrom(m_Origin, vec);
		
		if(ray1.Intersect(Sphere, Pt1, Pt2))
		{
			return true; 
		}

		if(ray2.Intersect(Sphere, Pt1, Pt2))
		{
			return true; 
		}      	
		
		Pt1.SetInfinity(); 
	    Pt2.SetInfinity(); 

		return false; 
	}	
	
	/**Intersect with AABox, return the intersection point, return true if intersect with aabox, return false if not intersect with aabox.*/
	public boolean IntersectByAABox(Geo3DAABox AABox, Geo3DPoint Pt1, Geo3DPoint Pt2)
	{		
		Geo3DRay ray1 = new Geo3DRay();
		Geo3DRay ray2 = new Geo3DRay();
		
		// Same two-ray scheme. Points are set to infinity only when both halves miss.
		Geo3DPoint vec = new Geo3DPoint(m_UnitDir); 
		vec.Negate();
		
		ray1.CopyFrom(m_Origin, m_UnitDir);
		ray2.CopyFrom(m_Origin, vec);
		
		if(ray1.Intersect(AABox, Pt1, Pt2))
		{
			return true; 
		}

		if(ray2.Intersect(AABox, Pt1, Pt2))
		{
			return true; 
		}      	
		
		Pt1.SetInfinity(); 
	    Pt2.SetInfinity(); 

		return false; 
	}	
	
	/**Intersect with geo, return the intersection point, return true if intersect with geo, return false if not intersect with geo.*/	
	public boolean Intersect(Object Geo, Geo3DPoint Pt1, Geo3DPoint Pt2)
	{
		// Plane, line and triangle tests write only Pt1 and leave Pt2 untouched.
		if(Geo instanceof Geo3DPlane)
		{
			return this.IntersectByPlane((Geo3DPlane)Geo, Pt1);
		}
		else if(Geo instanceof Geo3DLine)
		{
			return this.IntersectByLine((Geo3DLine)Geo, Pt1);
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
	
	/**Get nearest point to line, return true if have intersect pt, return false if not have intersect pt.*/
	public boolean GetNearestPoint(Geo3DLine Line, Geo3DPoint Pt1, Geo3DPoint Pt2)
	{                    
	    boolean Ret = false ;   // 傳回旗標

	    Geo3DPoint P1 = new Geo3DPoint(m_Origin);    // Line 1 的起始點
	    Geo3DPoint P2 = new Geo3DPoint(Line.m_Origin);    // Line 2 的起始點
	    Geo3DPoint V1 = new Geo3DPoint(m_UnitDir);     // Line 1 的起始點到結束點的方向向量
	    Geo3DPoint V2 = new Geo3DPoint(Line.m_UnitDir);     // Line 2 的起始點到結束點的方向向量

	    // These coefficients give the parameters t on this line and s on Line of the mutually
	    // nearest points. The denominator below equals |V1|²|V2|² - (V1·V2)², which is zero for
	    // parallel lines.
	    double a = P2.x - P1.x ;
	    double b = P2.y - P1.y ;
	    double c = P2.z - P1.z ;
	    double d = (V2.x*V1.x+V2.y*V1.y+V2.z*V1.z) ;
	    double e = -(V1.x*V1.x+V1.y*V1.y+V1.z*V1.z) ;
	    double f = (V1.x*a+V1.y*b+V1.z*c) ;
	    double g = (V2.x*V2.x+V2.y*V2.y+V2.z*V2.z) ;
	    double h = -(V1.x*V2.x+V1.y*V2.y+V1.z*V2.z) ;
	    double i = (V2.x*a+V2.y*b+V2.z*c) ;

	    // 如果分母不為零 (即二直線不平行)
	    if (h*d-g*e != 0)
	    {
	        double t = (g*f-d*i)/(h*d-g*e) ;    // 參數 t

	        // 如果參數 s 有解
	        if (d != 0 || g != 0)
	        {
	            double s = (d != 0) ? -(f+e*t)/d : -(i+h*t)/g ;         // 參數 s
				
				// 將結果寫回呼叫端提供的點
				if (Pt1 != null)
				{
					Pt1.CopyFrom(P1.Plus(V1.Mul(t)));
				}

				if (Pt2 != null)
				{
					Pt2.CopyFrom(P2.Plus(V2.Mul(s))); 
				}

	            Ret = true ;
	        }
	    }

		// 二線平行的情況
	    if (! Ret)
	    {
	        // The assignment is intended: Ret takes the fallback result. For parallel lines that
	        // result is false, with Pt1 set to infinity.
	        if (Ret = this.IntersectByLine(Line, Pt1))
	        {
				// 與 Pt1 相同
				Pt2.CopyFrom(Pt1); 
	        }
	    }

	    return Ret ;        // 傳回結果
	}	
}
