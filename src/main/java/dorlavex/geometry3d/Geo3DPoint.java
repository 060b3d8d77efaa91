/*
 * Geo3DPoint is a mutable 3D point or vector that carries the arithmetic, rotation, comparison and
 * distance/containment queries for the geometry3d shapes. Methods without the Self suffix build
 * and return a new point, while the Self variants, CopyFrom, Normalize, Negate, SetInfinity and
 * RotateBy overwrite x, y and z in place. The last four of those also return this, so calls can be
 * chained. Distance and IsInside take an untyped shape, pick the matching typed method by
 * instanceof and hand the work to that shape's own Distance or IsOn method.
 */
package dorlavex.geometry3d;

import dorlavex.geometry.GeoPoint;

public class Geo3DPoint
{
    public final int type = 1;
    public double x, y, z;

    public Geo3DPoint() { x = 0; y = 0; z = 0; }

    public Geo3DPoint(double x, double y, double z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Geo3DPoint(GeoPoint p)
    {
        x = p.x;
        y = p.y;
	    z = p.z;
    }

    public Geo3DPoint(Geo3DPoint p)
    {
        x = p.x;
        y = p.y;
	    z = p.z;
    }

    /**
     * Euclidean norm, the square root of x²+y²+z²; for (3,4,12) this gives sqrt(169) = 13.
     */
    public double GetLength()
    {
        return Math.sqrt(x * x + y * y + z * z);
    }

    public Geo3DPoint CopyFrom(Geo3DPoint p)
    {
        x = p.x;
        y = p.y;
        z = p.z;
        return this;
    }

    public Geo3DPoint CopyFrom(double x, double y, double z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public void SetInfinity()
    {
        x = Double.POSITIVE_INFINITY;
        y = Double.POSITIVE_INFINITY;
	    z = Double.POSITIVE_INFINITY;
    }

    /**
     * Scales to unit length in place; a zero-length point is left as (0,0,0) instead of dividing
     * by zero into NaN.
     */
    public Geo3DPoint Normalize()
    {
        double Length = Math.sqrt(x * x + y * y + z * z);
        if (Length > 0)
        {
            x /= Length;
            y /= Length;
	        z /= Length;
        }
        return this;
    }

    /**
     * Normalizes a copy, so the receiver keeps its original length.
     */
    public Geo3DPoint Normal()
    {
        Geo3DPoint Ret = new Geo3DPoint(this);
        Ret.Normalize();
        return Ret;
    }

    public Geo3DPoint Negate()
    {
        x = -x;
        y = -y;
        z = -z;
        return this;
    }

    /**
     * Fields are compared with Double.compare rather than ==, so NaN equals NaN and 0.0 differs
     * from -0.0. The getClass check means an instance of a subclass never equals a plain
     * Geo3DPoint.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Geo3DPoint that = (Geo3DPoint) o;

        if (Double.compare(that.x, x) != 0) return false;
        if (Double.compare(that.y, y) != 0) return false;
        return !(Double.compare(that.z, z) != 0);

    }

    /**
     * Mixes the bit patterns from Double.doubleToLongBits, which follows the same NaN and
     * signed-zero rules as Double.compare in equals, so equal points always hash alike.
     */
    @Override
    public int hashCode()
    {
        int result;
        long temp;
        temp = Double.doubleToLongBits(x);
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(y);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(z);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    public boolean IsEqual(Geo3DPoint p)
    {
        return equals(p);
    }

    public boolean IsNotEqual(Geo3DPoint p)
    {
        return !IsEqual(p);
    }

    public Geo3DPoint Plus(Geo3DPoint p)
    {
        // Adds a GeoPoint's x, y and z fields the same way as the Geo3DPoint overload below.
        return new Geo3DPoint(x + p.x, y + p.y, z + p.z);
    }

    public Geo3DPoint Plus(GeoPoint p)
    {
        return new Geo3DPoint(x + p.x, y + p.y, z + p.z);
    }

    public void PlusSelf(Geo3DPoint p)
    {
        x += p.x;
        y += p.y;
        z += p.z;
    }

    public Geo3DPoint Sub(Geo3DPoint p)
    {
        return new Geo3DPoint(x - p.x, y - p.y, z - p.z);
    }

    public Geo3DPoint Sub(GeoPoint p)
    {
        return new Geo3DPoint(x - p.x, y - p.y, z - p.z);
    }

    public void SubSelf(Geo3DPoint p)
    {
        x -= p.x;
        y -= p.y;
        z -= p.z;
    }

    public Geo3DPoint Mul(double Scale)
    {
        return new Geo3DPoint(x * Scale, y * Scale, z * Scale);
    }

    public void MulSelf(double Scale)
    {
        x *= Scale;
        y *= Scale;
        z *= Scale;
    }

    /**
     * Division follows IEEE rules, so a zero divisor yields infinities or NaN rather than an
     * exception.
     */
    public Geo3DPoint Div(double div)
    {
        return new Geo3DPoint(x / div, y / div, z / div);
    }

    public void DivSelf(double div)
    {
        x /= div;
        y /= div;
        z /= div;
    }

    public double DotProduct(Geo3DPoint Vec)
    {
        return x * Vec.x + y * Vec.y + z * Vec.z;
    }

    /**
     * Right-handed cross product: (1,0,0)×(0,1,0) gives (0, 0, 1·1−0·0) = (0,0,1).
     */
    public Geo3DPoint CrossProduct(Geo3DPoint Vec)
    {
        return new Geo3DPoint(y * Vec.z - z * Vec.y, z * Vec.x - x * Vec.z, x * Vec.y - y * Vec.x);
    }

    // Rotates this point by Angle (radians) around the axis Vec passing through the optional _wrtPoint (origin by default).
    public Geo3DPoint RotateBy(Geo3DPoint Vec, double Angle, Geo3DPoint... _wrtPoint)
    {
        // A missing or null pivot falls back to the origin.
        Geo3DPoint wrtPoint;
        if (_wrtPoint.length > 0 && _wrtPoint[0] != null)
            wrtPoint = _wrtPoint[0];
        else
            wrtPoint = new Geo3DPoint();

        // The axis is copied before normalizing so the caller's vector is not changed.
        Geo3DPoint vec = new Geo3DPoint(Vec);
        // Builds a unit quaternion (axis·sin(Angle/2), cos(Angle/2)) from the half angle.
        double theta = 0.5 * Angle;
        double s = Math.cos(theta);
        double t = Math.sin(theta);

        double quat[] = { 0,0,0,0 }; /* quaternion */
        double src[] = { 0,0,0,0 };
        double ret[] = { 0,0,0,0 };

        double mat[][]={ {0,0,0,0},{0,0,0,0},{0,0,0,0},{0,0,0,0}}; /* rotation matrix */
        src[0] = x;
        src[1] = y;
        src[2] = z;
        // Homogeneous coordinate 1 lets the fourth matrix column act as a translation.
        src[3] = 1;
        ret[0] = ret[1] = ret[2] = ret[3] = 0;

        /* Set rotation matrix */
        vec.Normalize();
        quat[0] = vec.x * t;
        quat[1] = vec.y * t;
        quat[2] = vec.z * t;
        quat[3] = s;
        
        // The standard rotation matrix of a unit quaternion. For a quarter turn about z, quat is
        // (0,0,√½,√½), so row 0 becomes (0,−1,0) and row 1 becomes (1,0,0), taking (1,0,0) to
        // (0,1,0). A zero axis leaves quat's vector part zero, so the matrix is the identity and
        // the point does not move.
        mat[0][0] = 1 - 2 * (quat[1] * quat[1] + quat[2] * quat[2]);
        mat[0][1] = 2 * (quat[0] * quat[1] - quat[3] * quat[2]);
        mat[0][2] = 2 * (quat[0] * quat[2] + quat[3] * quat[1]);
        mat[0][3] = 0;
        
        mat[1][0] = 2 * (quat[0] * quat[1] + quat[3] * quat[2]);
        mat[1][1] = 1 - 2 * (quat[0] * quat[0] + quat[2] * quat[2]);
        mat[1][2] = 2 * (quat[1] * quat[2] - quat[3] * quat[0]);
        mat[1][3] = 0;
        
        mat[2][0] = 2 * (quat[0] * quat[2] - quat[3] * quat[1]);
        mat[2][1] = 2 * (quat[1] * quat[2] + quat[3] * quat[0]);
        mat[2][2] = 1 - 2 * (quat[0] * quat[0] + quat[1] * quat[1]);
        mat[2][3] = 0;
        
        mat[3][0] = 0;
        mat[3][1] = 0;
        mat[3][2] = 0;
        mat[3][3] = 1;

        // Translation column w − R·w, so the whole transform is R·(p − w) + w and the pivot point
        // w maps onto itself.
        mat[0][3] = wrtPoint.x - (mat[0][0] * wrtPoint.x + mat[0][1] * wrtPoint.y + mat[0][2] * wrtPoint.z);
        mat[1][3] = wrtPoint.y - (mat[1][0] * wrtPoint.x + mat[1][1] * wrtPoint.y + mat[1][2] * wrtPoint.z);
        mat[2][3] = wrtPoint.z - (mat[2][0] * wrtPoint.x + mat[2][1] * wrtPoint.y + mat[2][2] * wrtPoint.z);

        for (int r = 0; r < 4; r++)
            for (int c = 0; c < 4; c++)
                ret[r] += mat[r][c] * src[c];

        x = ret[0];
        y = ret[1];
        z = ret[2];
        return this;
    }

    /**
     * Puts the point into the plane equation ax+by+cz+d. A point exactly on the plane, where the
     * value is 0, counts as behind, and only a strictly positive value counts as in front.
     */
    public boolean IsAtBehindSide(Geo3DPlane Plane)
    {
	double[] Equ = Plane.GetEquation();
        return !(Equ[0]*x+Equ[1]*y+Equ[2]*z+Equ[3] > 0);
    }

    public double DistanceByPoint(Geo3DPoint p)
    {
        // Length of the difference vector: (1,1,1) to (4,5,1) gives sqrt(9+16+0) = 5.
        return Sub(p).GetLength();
    }

    public double DistanceByLine(Geo3DLine Line)
    {
        return Line.Distance(this);
    }

    public double DistanceByRay(Geo3DRay Ray)
    {
        return Ray.Distance(this);
    }

    public double DistanceByPlane(Geo3DPlane Plane)
    {
        return Plane.Distance(this);
    }

    public double DistanceByTriangle(Geo3DTriangle Triangle)
    {
        return Triangle.Distance(this);
    }

    public double DistanceByLineSeg(Geo3DLineSeg LineSeg) 
    {
        return LineSeg.Distance(this);
    }

    public double DistanceByPolyline(Geo3DPolyline Polyline)
    {
        return Polyline.Distance(this);
    }

    public double DistanceByAABox(Geo3DAABox AABox)
    {
        return AABox.Distance(this);
    }

    public double DistanceBySphere(Geo3DSphere Sphere)
    {
        return Sphere.Distance(this);
    }

    /**
     * Each shape type delegates to that shape's own Distance method. Any other argument, including
     * null, returns the -1.0 marker, so callers must check for a negative result before using it
     * as a distance.
     */
    public double Distance(Object Geo)
    {
        if (Geo instanceof Geo3DPoint)
            return DistanceByPoint((Geo3DPoint)Geo);
        else if (Geo instanceof Geo3DLine)
            return DistanceByLine((Geo3DLine)Geo);
        else if (Geo instanceof Geo3DRay)
            return DistanceByRay((Geo3DRay)Geo);
        else if (Geo instanceof Geo3DLineSeg) 
            return DistanceByLineSeg((Geo3DLineSeg)Geo);
        else if (Geo instanceof Geo3DPolyline)
            return DistanceByPolyline((Geo3DPolyline)Geo);
        else if (Geo instanceof Geo3DPlane)
            return DistanceByPlane((Geo3DPlane)Geo);
        else if (Geo instanceof Geo3DTriangle)
            return DistanceByTriangle((Geo3DTriangle)Geo);
        else if (Geo instanceof Geo3DSphere)
            return DistanceBySphere((Geo3DSphere)Geo);
        else if (Geo instanceof Geo3DAABox)
            return DistanceByAABox((Geo3DAABox)Geo);
        else
            return -1.0;
    }

    public boolean IsInsideByLine(Geo3DLine Line)
    {
        return Line.IsOn(this);
    }

    public boolean IsInsideByLineSeg(Geo3DLineSeg LineSeg)
    {
        return LineSeg.IsOn(this);
    }

    public boolean IsInsideByRay(Geo3DRay Ray)
    {
        return Ray.IsOn(this);
    }

    public boolean IsInsideByPolyline(Geo3DPolyline Polyline)
    {
        return Polyline.IsOn(this);
    }

    public boolean IsInsideByPlane(Geo3DPlane Plane)
    {
        // On the plane only when the plane's Distance is exactly 0.0, with no tolerance.
        return Plane.Distance(this) == 0.0;
    }

    public boolean IsInsideByTriangle(Geo3DTriangle Triangle)
    {
        return Triangle.IsOn(this);
    }

    public boolean IsInsideBySphere(Geo3DSphere Sphere)
    {
        return Sphere.IsOn(this);
    }
    
    public boolean IsInsideByAABox(Geo3DAABox AABox)
    {
        return AABox.IsOn(this);
    }

    /**
     * Geo3DPoint is not among the handled types. A point argument, null or any other unrecognized
     * object returns false.
     */
    public boolean IsInside(Object Geo)
    {
        if (Geo instanceof Geo3DLine)
            return IsInsideByLine((Geo3DLine)Geo);
        else if (Geo instanceof Geo3DLineSeg)
            return IsInsideByLineSeg((Geo3DLineSeg)Geo);
        else if (Geo instanceof Geo3DRay)
            return IsInsideByRay((Geo3DRay)Geo);
        else if (Geo instanceof Geo3DPolyline)
            return IsInsideByPolyline((Geo3DPolyline)Geo);
        else if (Geo instanceof Geo3DPlane)
            return IsInsideByPlane((Geo3DPlane)Geo);
        else if (Geo instanceof Geo3DTriangle)
            return IsInsideByTriangle((Geo3DTriangle)Geo);
        else if (Geo instanceof Geo3DSphere)
            return IsInsideBySphere((Geo3DSphere)Geo);
        else if (Geo instanceof Geo3DAABox)
            return IsInsideByAABox((Geo3DAABox)Geo);
        else
            return false;
    }

    public double[] toArray()
    {
        return (new double[] {x, y, z});
    }

    /**
     * Narrowing to float can lose precision, and values outside float range become infinity.
     */
    public float[] toFloatArray()
    {
        return (new float[] { (float)x, (float)y, (float)z });
    }

    @Override
    public String toString()
    {
        return "x:" + Double.toString(x) + ", y:" + Double.toString(y) + " z:" + Double.toString(z);
    }
}
