/*
 * Models an axis-aligned 3D box as a pair of corner points, m_Min and m_Max, which the
 * constructors and CopyFrom fill into the box's own Geo3DPoint objects. Query methods derive
 * volume, center, corners, point distance, containment and box–box overlap from these two corners,
 * while Union and Append widen them in place per axis. PlaneNP, GetVertexP and GetVertexN pick the
 * corners lying farthest along and against a normal, the usual inputs for box–plane tests. Most
 * methods assume m_Min is not greater than m_Max on any axis.
 */
package dorlavex.geometry3d;

public class Geo3DAABox{
    /**
     * Constant tag from GEO3D_TYPE identifying this geometry as an axis-aligned box.
     */
    public final int type = GEO3D_TYPE.AABOX;
    public Geo3DPoint m_Min;
    public Geo3DPoint m_Max;

    public Geo3DAABox(){
    	m_Min = new Geo3DPoint();
    	m_Max = new Geo3DPoint();
    }
    
    public Geo3DAABox( Geo3DAABox AABox ){
    	m_Min = new Geo3DPoint();
    	m_Max = new Geo3DPoint();
    	m_Min.CopyFrom( AABox.m_Min );
    	m_Max.CopyFrom( AABox.m_Max );
    }
    
    /**
     * Only the x coordinates decide whether the two whole points are exchanged; y and z are never
     * compared, so callers pass corners already ordered on those axes.
     */
    public Geo3DAABox( Geo3DPoint Min, Geo3DPoint Max){
    	m_Min = new Geo3DPoint();
    	m_Max = new Geo3DPoint();
    	if ( Min.x <= Max.x) {
    	    m_Min.CopyFrom( Min );
    	    m_Max.CopyFrom( Max );
    	} else {
    		m_Min.CopyFrom( Max );
    	    m_Max.CopyFrom( Min );
    	}
    }
    
    /**
     * Product of the three extents; it is zero when any axis is flat, which Intersect relies on to
     * detect no overlap.
     */
    public double GetVolumn(){
        return(( m_Max.x - m_Min.x ) * ( m_Max.y - m_Min.y ) * ( m_Max.z - m_Min.z ));
    }
    
    /**
     * Emptiness means both corners equal a default-constructed point, the state SetNULL leaves
     * behind; a flat box anywhere else still counts as non-empty.
     */
    public boolean IsEmpty(){
    	return( m_Min.IsEqual( new Geo3DPoint() ) && m_Max.IsEqual( new Geo3DPoint() ));
    }
    
    public Geo3DPoint Extent(){
    	return( m_Max.Sub( m_Min ));
    }
    
    public Geo3DPoint GetCenter(){
    	return new Geo3DPoint(( m_Min.x + m_Max.x ) * 0.5, ( m_Min.y + m_Max.y ) * 0.5, ( m_Min.z + m_Max.z ) * 0.5 );
    }
    
    public Geo3DAABox CopyFrom( Geo3DPoint Min, Geo3DPoint Max ){
    	if ( Min.x <= Max.x) {
    	    m_Min.CopyFrom( Min );
    	    m_Max.CopyFrom( Max );
    	} else {
    		m_Min.CopyFrom( Max );
    	    m_Max.CopyFrom( Min );
    	}
    	return this;
    }
    
    public Geo3DAABox CopyFrom( Geo3DAABox AABox ){
    	m_Min.CopyFrom( AABox.m_Min );
    	m_Max.CopyFrom( AABox.m_Max );
    	return this;
    }
    
    public boolean IsEqual( Geo3DAABox AABox ){
    	return( m_Min.IsEqual( AABox.m_Min ) && m_Max.IsEqual( AABox.m_Max ) );
    }
    
    public boolean IsNotEqual( Geo3DAABox AABox ){
    	return( !IsEqual( AABox ) );
    }
    
    /**
     * Replaces the corner objects instead of modifying them, so references obtained earlier from
     * m_Min or m_Max stop tracking the box.
     */
    public void SetNULL(){
    	m_Min = new Geo3DPoint();
    	m_Max = new Geo3DPoint();
    }
    
    /**
     * Grows this box in place to the smallest box holding both; the argument is only read.
     */
    public void Union( Geo3DAABox AABox ){
        if ( AABox.m_Min.x < m_Min.x ) m_Min.x = AABox.m_Min.x;
        if ( AABox.m_Min.y < m_Min.y ) m_Min.y = AABox.m_Min.y;
        if ( AABox.m_Min.z < m_Min.z ) m_Min.z = AABox.m_Min.z;
        if ( AABox.m_Max.x > m_Max.x ) m_Max.x = AABox.m_Max.x;
        if ( AABox.m_Max.y > m_Max.y ) m_Max.y = AABox.m_Max.y;
        if ( AABox.m_Max.z > m_Max.z ) m_Max.z = AABox.m_Max.z;
    }
    
    /**
     * Grows the box per axis to cover the point, e.g. box [0,1]^3 with point (2, -1, 0.5) becomes
     * x [0,2], y [-1,1], z [0,1].
     */
    public void Append( Geo3DPoint Pt ){
        if ( Pt.x < m_Min.x ) m_Min.x = Pt.x;
        if ( Pt.x > m_Max.x ) m_Max.x = Pt.x;
        if ( Pt.y < m_Min.y ) m_Min.y = Pt.y;
        if ( Pt.y > m_Max.y ) m_Max.y = Pt.y;
        if ( Pt.z < m_Min.z ) m_Min.z = Pt.z;
        if ( Pt.z > m_Max.z ) m_Max.z = Pt.z;
    }
    
    /**
     * Writes into the caller's NPt and PPt: per axis, a non-negative plane coefficient sends PPt
     * to the max side and NPt to the min side, a negative one the reverse; D is read but not used.
     * For A=1, B=-1, C=0, PPt is (Max.x, Min.y, Max.z) and NPt is (Min.x, Max.y, Min.z).
     */
    public void PlaneNP( Geo3DPlane Plane, Geo3DPoint NPt, Geo3DPoint PPt ){
    	double A;
        double B;
        double C;
        double D;
    	double Equ[] = Plane.GetEquation();
        A = Equ[0];
        B = Equ[1];
        C = Equ[2];
        D = Equ[3];
        if ( A >= 0 ){ PPt.x = m_Max.x; NPt.x = m_Min.x; } else { PPt.x = m_Min.x; NPt.x = m_Max.x; }
        if ( B >= 0 ){ PPt.y = m_Max.y; NPt.y = m_Min.y; } else { PPt.y = m_Min.y; NPt.y = m_Max.y; }
        if ( C >= 0 ){ PPt.z = m_Max.z; NPt.z = m_Min.z; } else { PPt.z = m_Min.z; NPt.z = m_Max.z; }
    }
    
    /**
     * Inclusive test widened by 1e-06 on every face, so a point at x = m_Max.x + 5e-07 still
     * counts as on the box.
     */
    public boolean IsOnByPoint( Geo3DPoint Pt ){
    	if ( Pt.x < m_Min.x - 1e-06 ) return false;
        if ( Pt.x > m_Max.x + 1e-06 ) return false;
        if ( Pt.y < m_Min.y - 1e-06 ) return false;
        if ( Pt.y > m_Max.y + 1e-06 ) return false;
        if ( Pt.z < m_Min.z - 1e-06 ) return false;
        if ( Pt.z > m_Max.z + 1e-06 ) return false;
        return true;
    }
    
    public boolean IsOnByLineSeg( Geo3DLineSeg LineSeg ){
    	return LineSeg.IsInside( this );
    }
    
    /**
     * Dispatches on runtime type; any other object, and null, yields false.
     */
    public boolean IsOn( Object Geo ){
    	if(Geo instanceof Geo3DPoint){
    		return IsOnByPoint( (Geo3DPoint)Geo );
    	}
    	else if(Geo instanceof Geo3DLineSeg){
    		return IsOnByLineSeg( (Geo3DLineSeg)Geo );
    	}
    	else return false;
    }
    
    /**
     * Indices 0-3 walk the z = min face as (min,min), (max,min), (max,max), (min,max) in x and y;
     * 4-7 repeat that order on the z = max face. Any other index returns a default-constructed
     * point rather than failing.
     */
    public Geo3DPoint Corner( int index ){
        switch ( index )
        {
        case 0:
            return new Geo3DPoint( m_Min.x, m_Min.y, m_Min.z );
        case 1:
            return new Geo3DPoint( m_Max.x, m_Min.y, m_Min.z );
        case 2:
            return new Geo3DPoint( m_Max.x, m_Max.y, m_Min.z );
        case 3:
            return new Geo3DPoint( m_Min.x, m_Max.y, m_Min.z );
        case 4:
            return new Geo3DPoint( m_Min.x, m_Min.y, m_Max.z );
        case 5:
            return new Geo3DPoint( m_Max.x, m_Min.y, m_Max.z );
        case 6:
            return new Geo3DPoint( m_Max.x, m_Max.y, m_Max.z );
        case 7:
            return new Geo3DPoint( m_Min.x, m_Max.y, m_Max.z );
        default:
        	return new Geo3DPoint();
        }
    }
    
    /**
     * Sums the squared gap only on axes where the point lies outside the box, so inside points
     * give 0; for box [0,1]^3 and point (4, 0.5, 5) the gaps 3 and 4 give 5.
     */
    public double Distance( Geo3DPoint Pt ){
    	double sqDist = 0.0;
        if (Pt.x < m_Min.x) sqDist += Math.pow(m_Min.x - Pt.x, 2.0);
        if (Pt.x > m_Max.x) sqDist += Math.pow(Pt.x - m_Max.x, 2.0);
        if (Pt.y < m_Min.y) sqDist += Math.pow(m_Min.y - Pt.y, 2.0);
        if (Pt.y > m_Max.y) sqDist += Math.pow(Pt.y - m_Max.y, 2.0);
        if (Pt.z < m_Min.z) sqDist += Math.pow(m_Min.z - Pt.z, 2.0);
        if (Pt.z > m_Max.z) sqDist += Math.pow(Pt.z - m_Max.z, 2.0);
        return Math.sqrt( sqDist );
    }
    
    /**
     * Same selection as PlaneNP's PPt but from a normal vector, returned as a new point; zero
     * components count as positive and pick the max side.
     */
    public Geo3DPoint GetVertexP( Geo3DPoint Normal ){
        Geo3DPoint p = new Geo3DPoint( m_Min );
        if ( Normal.x >= 0.0 ) p.x = m_Max.x;
        if ( Normal.y >= 0.0 ) p.y = m_Max.y;
        if ( Normal.z >= 0.0 ) p.z = m_Max.z;
        return p;
    }
    
    /**
     * Mirror of GetVertexP, matching PlaneNP's NPt.
     */
    public Geo3DPoint GetVertexN( Geo3DPoint Normal ){
        Geo3DPoint p = new Geo3DPoint( m_Max );
        if ( Normal.x >= 0.0 ) p.x = m_Min.x;
        if ( Normal.y >= 0.0 ) p.y = m_Min.y;
        if ( Normal.z >= 0.0 ) p.z = m_Min.z;
        return p;
    }
    
    /**
     * Overlap is found per axis as the smaller max (hiPt) and the larger min (loPt); the box is
     * written into Result and the status returned.
     */
    public int Intersect( Geo3DAABox AABox, Geo3DAABox Result ){
    	Geo3DPoint hiPt = new Geo3DPoint(( m_Max.x < AABox.m_Max.x ? m_Max.x : AABox.m_Max.x ),
                            ( m_Max.y < AABox.m_Max.y ? m_Max.y : AABox.m_Max.y ),
                            ( m_Max.z < AABox.m_Max.z ? m_Max.z : AABox.m_Max.z ));
    	Geo3DPoint loPt = new Geo3DPoint(( m_Min.x > AABox.m_Min.x ? m_Min.x : AABox.m_Min.x ),
                           ( m_Min.y > AABox.m_Min.y ? m_Min.y : AABox.m_Min.y ),
                           ( m_Min.z > AABox.m_Min.z ? m_Min.z : AABox.m_Min.z ));
    	// Clamps the low corner to hiPt so a disjoint axis collapses to zero width instead of
    	// inverting, and Result never needs the CopyFrom swap; x ranges [0,1] and [2,3] give
    	// loPt.x 2, hiPt.x 1, so L.x is 1.
    	Geo3DPoint L = new Geo3DPoint(( loPt.x < hiPt.x ? loPt.x : hiPt.x ),
                                  ( loPt.y < hiPt.y ? loPt.y : hiPt.y ),
                                  ( loPt.z < hiPt.z ? loPt.z : hiPt.z ));
    	Result.CopyFrom( L, hiPt );
        // Zero volume covers disjoint boxes and ones touching on a face, edge or corner; COPOINT
        // is reported only when both boxes share the same max x, otherwise EMPTY. For [0,2]^3 and
        // [1,3]^3 the result is [1,2]^3, volume 1, so INTERSECT.
        if ( Result.GetVolumn() == 0.0 ) {
            if ( m_Max.x == AABox.m_Max.x ) return GEO3D_INTERSECTSTATUS.COPOINT;
            return GEO3D_INTERSECTSTATUS.EMPTY;
        } else return GEO3D_INTERSECTSTATUS.INTERSECT;
    }
}
