/*
 * Models a plane as a normal vector and a scalar distance, holding the points p where normal·p
 * equals m_Distance; GetEquation turns this into the coefficients (n.x, n.y, n.z, -m_Distance). A
 * plane can be set from a normal and distance, from another plane, or from three points via a
 * normalized cross product. Distance, closest-point and side tests all evaluate that equation, and
 * IsOn sends points to an exact on-plane test and rays, lines and segments to their own IsInside.
 */
package dorlavex.geometry3d;

//class Geo3DPlane.
public class Geo3DPlane 
{
	//@return Return the type.
	public final int type = 6; 

	//m_Normal.
	public Geo3DPoint m_Normal = new Geo3DPoint(); 

	//m_Distance.
	public double m_Distance = 0.0; 
	
	public Geo3DPlane()
	{
		
	}
	
	public Geo3DPlane(Geo3DPlane Plane)
	{
		m_Normal.CopyFrom(Plane.m_Normal); 
		m_Distance = Plane.m_Distance; 
	}
	
	public Geo3DPlane(Geo3DPoint Normal, double Distance)
	{
		m_Normal.CopyFrom(Normal); 
		m_Distance = Distance; 
	}
	
	public Geo3DPlane(Geo3DPoint p1, Geo3DPoint p2, Geo3DPoint p3)
	{
		Geo3DPoint pv1 = new Geo3DPoint();
		Geo3DPoint pv2 = new Geo3DPoint();
		Geo3DPoint vCross = new Geo3DPoint();
		  
		// The two edge vectors from p1 give a normal by cross product, and p1 then fixes the
		// distance along that normal.
		pv1 = p2.Sub(p1); 								
		pv2 = p3.Sub(p1); 							      	
		vCross = pv1.CrossProduct(pv2); 
		  
		m_Normal = vCross.Normalize();
		m_Distance = m_Normal.DotProduct(p1); 
	}
	
	public Geo3DPlane CopyFrom(Geo3DPoint p1, Geo3DPoint p2, Geo3DPoint p3)
	{
		Geo3DPoint pv1 = new Geo3DPoint();
		Geo3DPoint pv2 = new Geo3DPoint();
		Geo3DPoint vCross = new Geo3DPoint();

		pv1 = p2.Sub(p1); 								
		pv2 = p3.Sub(p1); 							      	
		vCross = pv1.CrossProduct(pv2); 
		  
		m_Normal = vCross.Normalize();
		m_Distance = m_Normal.DotProduct(p1); 
				
		return this; 
	}
	
	public Geo3DPlane CopyFrom(Geo3DPoint Normal, double Distance)
	{
		m_Normal.CopyFrom(Normal); 
		m_Distance = Distance;
		
		return this; 
	}
	
	public Geo3DPlane CopyFrom(Geo3DPlane Plane)
	{
		m_Normal.CopyFrom(Plane.m_Normal); 
		m_Distance = Plane.m_Distance;
		
		return this; 
	}
	
	public boolean IsEqual(Geo3DPlane Plane)
	{
		// Both the normal test and the distance comparison must hold, and the distance uses exact
		// double equality.
		return m_Normal.IsEqual(Plane.m_Normal) && (m_Distance == Plane.m_Distance);
	}
	
	public boolean IsNotEqual(Geo3DPlane Plane)
	{
		return !this.IsEqual(Plane);
	}
	
    public Geo3DPoint ClosestPt(Geo3DPoint Pt)
    { 
    	double[] Equ = this.GetEquation();
		double a = Equ[0], b = Equ[1], c = Equ[2], d = Equ[3];
		// fx is the signed plane value at Pt, so moving Pt back along the normal by fx/M2 lands on
		// the plane. For example, with normal (0,0,1), distance 2 and Pt (1,1,5), fx = 3, M2 = 1
		// and the result is (1,1,2).
		double fx = Pt.x*a + Pt.y*b + Pt.z*c + d; 
		double M2 = a*a + b*b + c*c ;
		
		return new Geo3DPoint(Pt.x - a*fx/M2, Pt.y - b*fx/M2, Pt.z - c*fx/M2);
    }	
	
	
    public double DistanceByPoint(Geo3DPoint Pt)
    { 
		double[] Equ = this.GetEquation();
		double a = Equ[0], b = Equ[1], c = Equ[2], d = Equ[3];
		double fx = Pt.x*a + Pt.y*b + Pt.z*c + d; 
		// Dividing by the normal's length keeps the result a true distance even if the normal is
		// not unit length; the example above gives 3.
		double M2 = Math.sqrt(a*a + b*b + c*c);
		return Math.abs(fx/M2);
    }  	

    public double DistanceByPlane(Geo3DPlane Plane)
	{
		// If the normals are neither equal nor opposite, the planes meet.
		if(!m_Normal.IsEqual(Plane.m_Normal) && m_Normal.Plus(Plane.m_Normal).GetLength() != 0)
		{
			return 0.0;
		}      	

		// m_Normal scaled by m_Distance is a point on this plane when the normal is unit length,
		// so its distance to the other plane is the gap between the parallel planes.
		return Plane.Distance(new Geo3DPoint(m_Normal.x*m_Distance, m_Normal.y*m_Distance, m_Normal.z*m_Distance)); 
	}

    public double Distance(Object Geo)
    { 
    	if(Geo instanceof Geo3DPoint)
		{
			return this.DistanceByPoint((Geo3DPoint)Geo);
		}
    	
    	else if(Geo instanceof Geo3DPlane)
    	{
    		return this.DistanceByPlane((Geo3DPlane)Geo); 
    	}
    	
		else
		{
			// A return of -1.0 marks an unsupported argument type.
			return -1.0; 
		}
    }  		

	public Geo3DPlane RotateBy(Geo3DPoint Vector, double Angle, Geo3DPoint wpt)
	{		
		// The point on the plane is rotated about wpt, while the normal is rotated with a fresh
		// default point, and the new distance is the rotated normal dotted with the rotated point.
		Geo3DPoint pt = this.m_Normal.Mul(this.m_Distance); 
		Geo3DPoint nm = new Geo3DPoint(m_Normal.x, m_Normal.y, m_Normal.z);
		
		pt.RotateBy(Vector, Angle, wpt); 
		nm.RotateBy(Vector, Angle, new Geo3DPoint());
		this.CopyFrom(nm, nm.DotProduct(pt));
			
		return this; 
	}	
	
	public boolean IsAtBehindSide(Geo3DPoint Pt)
	{			
		double[] planeEq = this.GetEquation();
		
		// Only a strictly positive value counts as in front, so points exactly on the plane are
		// reported as behind.
		if ( (planeEq[0]*Pt.x + planeEq[1]*Pt.y + planeEq[2]*Pt.z + planeEq[3] > 0))
		{
			return false; 
		}
		
		return true; 
	}
	
	public double[] GetEquation()
	{
		double[] Equation = new double[4]; 
		
		Equation[0] = m_Normal.x;
		Equation[1] = m_Normal.y; 
		Equation[2] = m_Normal.z;
		Equation[3] = - m_Distance;
		
		return Equation; 
	}	
	
	public double CaleEquation(Geo3DPoint p)
	{
		return p.x*m_Normal.x + p.y*m_Normal.y + p.z*m_Normal.z - m_Distance;
	}
	
	public boolean IsOnByPoint(Geo3DPoint Pt)
	{
		// The test needs an exact zero distance, with no tolerance.
		return this.Distance(Pt) == 0.0; 
	}
	
	public boolean IsOnByRay(Geo3DRay Ray)
	{
		return Ray.IsInside(this); 
	}
	
	public boolean IsOnByLine(Geo3DLine Line)
	{
		return Line.IsInside(this); 
	}
	
	public boolean IsOnByLineSeg(Geo3DLineSeg LineSeg)
	{
		return LineSeg.IsInside(this); 
	}
	
	public boolean IsOn(Object Geo)
	{
		if(Geo instanceof Geo3DPoint)
		{
			return this.IsOnByPoint((Geo3DPoint)Geo);
		}
		else if(Geo instanceof Geo3DRay)
		{
			return this.IsOnByRay((Geo3DRay)Geo);
		}
		else if(Geo instanceof Geo3DLine)
		{
			return this.IsOnByLine((Geo3DLine)Geo);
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
	
}
