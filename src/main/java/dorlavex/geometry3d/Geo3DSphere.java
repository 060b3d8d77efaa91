/*
 * Holds a sphere as a center and radius and answers distance, containment and bounding-box
 * queries. IsOn asks whether a point, segment, sphere or box lies within this sphere, counting the
 * interior. IsInside asks the reverse, whether this sphere lies within a sphere or box, and its
 * sphere case calls the other sphere's IsOn. Points are tested strictly against the radius, so
 * points on the surface count as outside.
 */
package dorlavex.geometry3d;

public class Geo3DSphere {
	public final int type = 8;
	public Geo3DPoint m_Center = new Geo3DPoint();
	public double m_Radius = 0.0;

	public Geo3DSphere() {}

	public Geo3DSphere(Geo3DPoint Center, double Radius) {
		m_Center.CopyFrom(Center);
		m_Radius = Radius;
	}

	public Geo3DSphere(Geo3DSphere Sphere) {
		m_Center.CopyFrom(Sphere.m_Center);
		m_Radius = Sphere.m_Radius;
	}

	public Geo3DSphere CopyFrom(Geo3DPoint Center, double Radius) {
		m_Center.CopyFrom(Center);
		m_Radius = Radius;
		return this;
	}

	public Geo3DSphere CopyFrom(Geo3DSphere Sphere) {
		m_Center.CopyFrom(Sphere.m_Center);
		m_Radius = Sphere.m_Radius;
		return this;
	}

	/**
	 * Rotates a point made from the center with the same arguments, then keeps the radius.
	 */
	public Geo3DSphere RotateBy(Geo3DPoint Vec, double Angle, Geo3DPoint wpt) {
		Geo3DPoint pt = new Geo3DPoint(m_Center);
		pt.RotateBy(Vec,Angle,wpt);
		CopyFrom(pt,m_Radius);
		return this;
	}

	/**
	 * Returns zero inside, otherwise the gap to the surface: center at the origin, radius 2 and
	 * point (5,0,0) give 3.
	 */
	public double Distance(Geo3DPoint Pt) {
		double dist = Pt.Distance(m_Center);
		if (dist < m_Radius)
			return 0;
		return dist - m_Radius;
	}

	public boolean IsOnByPoint(Geo3DPoint Pt) {
		return Pt.Distance(m_Center) < m_Radius; // with inside
	}

	public boolean IsOnByLineSeg(Geo3DLineSeg LineSeg) {
		return LineSeg.IsInside(this); // with inside
	}

	public boolean IsOnBySphere(Geo3DSphere Sphere) {
		// The other center must be strictly inside, and its farthest surface point, at the center
		// distance plus its radius, must lie within this radius.
		return IsOnByPoint(Sphere.m_Center) && Sphere.m_Center.Distance(m_Center) + Sphere.m_Radius <= m_Radius; // with inside
	}

	public boolean IsOnByAABox(Geo3DAABox AABox) {
		// Bits 0, 1 and 2 of i pick min or max for x, y and z, so i = 5 yields the corner (Max.x,
		// Min.y, Max.z); every corner must pass.
		for (int i = 0; i < 8; i++) {
			Geo3DPoint pt = new Geo3DPoint((i & 1) == 0 ? AABox.m_Min.x : AABox.m_Max.x,
										   (i & 2) == 0 ? AABox.m_Min.y : AABox.m_Max.y,
										   (i & 4) == 0 ? AABox.m_Min.z : AABox.m_Max.z);
			if (!IsOnByPoint(pt))
				return false;
		}
		return true;
	}

	public boolean IsOn(Object Geo) {
		if (Geo instanceof Geo3DPoint)
			return IsOnByPoint((Geo3DPoint)Geo);
		else if (Geo instanceof Geo3DLineSeg)
			return IsOnByLineSeg((Geo3DLineSeg)Geo);
		else if (Geo instanceof Geo3DSphere)
			return IsOnBySphere((Geo3DSphere)Geo);
		else if (Geo instanceof Geo3DAABox)
			return IsOnByAABox((Geo3DAABox)Geo);
		else
			return false;
	}

	public boolean IsInsideBySphere(Geo3DSphere Sphere) {
		return Sphere.IsOn(this);
	}

	public boolean IsInsideByAABox(Geo3DAABox AABox) {
		// After the center-in-box check, the smallest of the six center-to-face gaps must reach
		// the radius.
		if (!m_Center.IsInside(AABox))
			return false;
		double dist = Math.min(Math.min(Math.min(m_Center.x - AABox.m_Min.x, AABox.m_Max.x - m_Center.x),
										Math.min(m_Center.y - AABox.m_Min.y, AABox.m_Max.y - m_Center.y)),
							   Math.min(m_Center.z - AABox.m_Min.z, AABox.m_Max.z - m_Center.z));
		return (dist >= m_Radius);
	}

	public boolean IsInside(Object Geo) {
		if (Geo instanceof Geo3DSphere)
			return IsInsideBySphere((Geo3DSphere)Geo);
		else if (Geo instanceof Geo3DAABox)
			return IsInsideByAABox((Geo3DAABox)Geo);
		else
			return false;
	}

	public boolean GetBoundBox(Geo3DAABox AABox) {
		// A zero radius returns false and leaves AABox unchanged.
		if (m_Radius == 0.0)
			return false;
		AABox.CopyFrom(new Geo3DPoint(m_Center.x - m_Radius, m_Center.y - m_Radius, m_Center.z - m_Radius),
					   new Geo3DPoint(m_Center.x + m_Radius, m_Center.y + m_Radius, m_Center.z + m_Radius));
		return true;
	}
}
