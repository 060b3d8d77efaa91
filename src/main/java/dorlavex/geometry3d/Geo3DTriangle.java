/*
 * Holds a triangle as three vertex points and answers centroid, plane, rotation, containment and
 * intersection queries about it. Each constructor allocates its own three points and fills them
 * through CopyFrom. The CopyFrom and RotateBy methods write into those same points and return
 * this, so calls can be chained. The generic IsOn, IsInside and Intersect methods dispatch on the
 * runtime type of their argument to the typed variants, and return false for null or any other
 * type. Ray, segment and plane work is delegated to Geo3DRay, Geo3DLineSeg and Geo3DPlane, and the
 * line and triangle tests are built from those.
 */
package dorlavex.geometry3d;

public class Geo3DTriangle 
{
    public final int type = 7;
    /**
     * The constructors create exactly three entries, indexed 0 to 2, and IntersectByTriangle takes
     * the edges in the order 0→1, 1→2, 2→0.
     */
    public Geo3DPoint [] m_Vertex;


    public Geo3DTriangle ()
    {
        m_Vertex = new Geo3DPoint [] {new Geo3DPoint (),
                                      new Geo3DPoint (),      
                                      new Geo3DPoint ()};
    }


    public Geo3DTriangle (Geo3DPoint Vertex1, Geo3DPoint Vertex2, Geo3DPoint Vertex3)
    {
        // Fresh points are allocated so that m_Vertex does not hold the caller's point references;
        // CopyFrom then fills them.
        m_Vertex = new Geo3DPoint [] {new Geo3DPoint (),
                                      new Geo3DPoint (),      
                                      new Geo3DPoint ()};

        m_Vertex [0].CopyFrom (Vertex1);
        m_Vertex [1].CopyFrom (Vertex2);
        m_Vertex [2].CopyFrom (Vertex3);
    }    


    public Geo3DTriangle (Geo3DTriangle Triangle)
    {
        m_Vertex = new Geo3DPoint [] {new Geo3DPoint (),
                                      new Geo3DPoint (),      
                                      new Geo3DPoint ()};

        m_Vertex [0].CopyFrom (Triangle.m_Vertex [0]);
        m_Vertex [1].CopyFrom (Triangle.m_Vertex [1]);
        m_Vertex [2].CopyFrom (Triangle.m_Vertex [2]);
    }
    
    public Geo3DPoint GetCenter ()
    {
        // The centroid is the mean of the three vertices on each axis, e.g. (0,0,0), (3,0,0) and
        // (0,3,0) give (1,1,0).
        Geo3DPoint Ret = new Geo3DPoint ();
        
        Ret.x = (m_Vertex [0].x + m_Vertex [1].x + m_Vertex [2].x)/3;
        Ret.y = (m_Vertex [0].y + m_Vertex [1].y + m_Vertex [2].y)/3;
        Ret.z = (m_Vertex [0].z + m_Vertex [1].z + m_Vertex [2].z)/3; 
        
        return Ret;
    }
    
    public Geo3DTriangle CopyFrom (Geo3DPoint Vertex1, Geo3DPoint Vertex2, Geo3DPoint Vertex3)
    {
        m_Vertex [0].CopyFrom (Vertex1);
        m_Vertex [1].CopyFrom (Vertex2);
        m_Vertex [2].CopyFrom (Vertex3);
        return this;
    }    


    public Geo3DTriangle CopyFrom (Geo3DTriangle Triangle)
    {
        m_Vertex [0].CopyFrom (Triangle.m_Vertex [0]);
        m_Vertex [1].CopyFrom (Triangle.m_Vertex [1]);
        m_Vertex [2].CopyFrom (Triangle.m_Vertex [2]);
        return this;
    }
    
    
    public Geo3DPlane GetPlane ()
    {
        return new Geo3DPlane (m_Vertex [0], m_Vertex [1], m_Vertex [2]);
    }


    public Geo3DTriangle RotateBy (Geo3DPoint Vec, double Angle, Geo3DPoint wpt)
    {
        // Each vertex is rotated on a copy, about Vec by Angle with wpt passed to the point's
        // RotateBy, and only then written back into m_Vertex.
        Geo3DPoint p[] = new Geo3DPoint[]{new Geo3DPoint(), new Geo3DPoint(), new Geo3DPoint()};

        for (int i = 0; i < 3; i++)
        {
            p[i].CopyFrom(m_Vertex[i]);
            p[i].RotateBy(Vec, Angle, wpt);
        }
        
        this.CopyFrom(p[0], p[1], p[2]);
        return this;
    }  


    public double Distance (Geo3DPoint Pt)
    {
        // The distance is measured to the closest point on the triangle's unbounded plane, so a
        // point beyond an edge gets only its distance from that plane.
        Geo3DPoint near_pt = GetPlane().ClosestPt (Pt);   
        return near_pt.Sub (Pt).GetLength();
    }
    
    
    public boolean IsOnByPoint (Geo3DPoint Pt)
    {
        Geo3DPoint P0 = new Geo3DPoint (m_Vertex [0]);
        Geo3DPoint P1 = new Geo3DPoint (m_Vertex [1]);
        Geo3DPoint P2 = new Geo3DPoint (m_Vertex [2]);
        Geo3DPoint P = new Geo3DPoint (Pt);

        // Solves Pt - P0 = w1·Q1 + w2·Q2 in the least-squares sense through the 2x2 normal
        // equations, which gives barycentric weights w0, w1 and w2 that sum to 1.
        Geo3DPoint R = P.Sub (P0);

        Geo3DPoint Q1 = P1.Sub (P0);
        Geo3DPoint Q2 = P2.Sub (P0);

        double Q1Q2 = Q1.DotProduct (Q2);     
        double Q1Q1 = Q1.DotProduct (Q1);
        double Q2Q2 = Q2.DotProduct (Q2);
        double RQ1 = R.DotProduct (Q1);
        double RQ2 = R.DotProduct (Q2);

        // S is the inverse of the Gram determinant |Q1|²|Q2|² - (Q1·Q2)². When that determinant is
        // exactly zero (collinear vertices), S is infinite, the weights become infinite or NaN,
        // every range test fails and the result is false.
        double S = 1.0 / (Q1Q1 * Q2Q2 - Math.pow (Q1Q2, 2));
        double w1 = (Q2Q2 * RQ1 - Q1Q2 * RQ2) * S;
        double w2 = (-Q1Q2 * RQ1 + Q1Q1 * RQ2) * S;
        double w0 = 1 - w1 - w2;

        // The weights locate the orthogonal projection of Pt onto the triangle's plane, so
        // distance from the plane is not tested. E.g. for vertices (0,0,0), (1,0,0), (0,1,0) and
        // Pt (0.25,0.25,0): S = 1, w1 = w2 = 0.25, w0 = 0.5, so the result is true.
        return w0 >= 0.0 && w0 <= 1.0 && w1 >= 0.0 && w1 <= 1.0 && w2 >= 0.0 && w2 <= 1.0;
    }


    public boolean IsOnByLineSeg (Geo3DLineSeg LineSeg)
    {
        // Only the two endpoints are tested, each with the point test.
        return IsOnByPoint (LineSeg.GetStart()) && IsOnByPoint (LineSeg.GetEnd());
    }


    public boolean IsOn (Object Geo)
    {
        if (Geo instanceof Geo3DPoint)
        {
            return IsOnByPoint ((Geo3DPoint)Geo);
        }
        else if (Geo instanceof Geo3DLineSeg)
        {
            return IsOnByLineSeg ((Geo3DLineSeg)Geo);
        }        
        return false;
    }


    /**
     * Each IsInside variant counts the triangle as inside only when all three vertices pass the
     * container's own IsOn test.
     */
    public boolean IsInsideByPlane (Geo3DPlane Plane)
    {
        return Plane.IsOn (m_Vertex [0]) &&
                Plane.IsOn (m_Vertex [1]) &&
                Plane.IsOn (m_Vertex [2]);
    }

    
    public boolean IsInsideBySphere (Geo3DSphere Sphere)
    {
        return Sphere.IsOn (m_Vertex [0]) &&
             Sphere.IsOn (m_Vertex [1]) &&
             Sphere.IsOn (m_Vertex [2]);        
    }

    
    public boolean IsInsideByAABox (Geo3DAABox AABox)
    {
        return AABox.IsOn (m_Vertex [0]) &&
                AABox.IsOn (m_Vertex [1]) &&
                AABox.IsOn (m_Vertex [2]);        
    }


    public boolean IsInside (Object Geo)
    {
        if (Geo instanceof Geo3DPlane)
        {
            return IsInsideByPlane ((Geo3DPlane)Geo);
        }
        else if (Geo instanceof Geo3DSphere)
        {
            return IsInsideBySphere ((Geo3DSphere)Geo);
        }
        else if (Geo instanceof Geo3DAABox)
        {
            return IsInsideByAABox ((Geo3DAABox)Geo);
        }           
        return false;
    }


    public boolean IntersectByRay (Geo3DRay Ray, Geo3DPoint Pt)
    {
        // The third argument of Ray.Intersect is passed as null, and Pt is forwarded for the ray
        // to report into.
        return Ray.Intersect (this, Pt, null);
    }


    public boolean IntersectByLine (Geo3DLine Line, Geo3DPoint Pt)
    {
        // An unbounded line is handled as two rays from its origin, one along m_UnitDir and one
        // along its negation. The forward ray is tried first, so when it hits, Pt comes from that
        // ray and the backward ray is never tested.
        Geo3DRay p = new Geo3DRay (), n = new Geo3DRay ();  
        p.CopyFrom (Line.m_Origin, Line.m_UnitDir);
        n.CopyFrom (Line.m_Origin, Line.m_UnitDir.Mul (-1));  
        
        if (IntersectByRay (p, Pt))
        {
            return true;
        }
        else if (IntersectByRay (n, Pt))
        {
            return true;
        }
        return false;
    }


    public boolean IntersectByLineSeg (Geo3DLineSeg LineSeg, Geo3DPoint Pt)
    {
        return LineSeg.Intersect (this, Pt, null);
    }
    

    public boolean IntersectByTriangle (Geo3DTriangle Triangle)
    {
        // pt is only scratch output for the segment tests, and just the boolean result is
        // returned.
        Geo3DPoint pt = new Geo3DPoint ();
        
        Geo3DLineSeg[] e = new Geo3DLineSeg[]{new Geo3DLineSeg (), 
                                                new Geo3DLineSeg (), 
                                                new Geo3DLineSeg ()};

        // Each edge of this triangle is tested against the other triangle first. The same array is
        // then refilled with the other triangle's edges and tested against this one, and the first
        // hit ends the search.
        e [0].Set (m_Vertex [0], m_Vertex [1]);
        e [1].Set (m_Vertex [1], m_Vertex [2]);
        e [2].Set (m_Vertex [2], m_Vertex [0]);

        for (int i = 0; i < 3; i++)
        {
            if (Triangle.IntersectByLineSeg (e [i], pt))
            {
                return true;
            }

        }

        e [0].Set (Triangle.m_Vertex [0], Triangle.m_Vertex [1]);
        e [1].Set (Triangle.m_Vertex [1], Triangle.m_Vertex [2]);
        e [2].Set (Triangle.m_Vertex [2], Triangle.m_Vertex [0]);

        for (int i = 0; i < 3; i++)
        {
            if (IntersectByLineSeg (e [i], pt))
            {
                return true;
            }
        }
        return false;
    }


    public boolean Intersect (Object Geo, Geo3DPoint Pt)
    {
        if (Geo instanceof Geo3DRay)
        {
            return IntersectByRay ((Geo3DRay)Geo, Pt);
        }
        else if (Geo instanceof Geo3DLine)
        {
            return IntersectByLine ((Geo3DLine)Geo, Pt);
        }
        else if (Geo instanceof Geo3DLineSeg)
        {
            return IntersectByLineSeg ((Geo3DLineSeg)Geo, Pt);
        }
        else if (Geo instanceof Geo3DTriangle)
        {
            // The triangle case ignores Pt and reports only whether the two triangles meet.
            return IntersectByTriangle ((Geo3DTriangle)Geo);
        }
        return false;
    }
}
