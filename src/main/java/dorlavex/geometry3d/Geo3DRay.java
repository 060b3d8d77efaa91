/*
 * Represents a 3D ray as an origin point and a direction vector whose length is not fixed. It
 * answers distance, containment and intersection queries against points, lines, segments, planes,
 * triangles, spheres and axis-aligned boxes. Intersection methods write into a caller's Geo3DPoint
 * and return whether a hit was found, and several failing paths mark that point with SetInfinity.
 * The generic IsOn, IsInside and Intersect methods dispatch on the runtime type and return false
 * for any type they do not list. Some queries normalize a copy of the direction so that their
 * parameters are distances, while others keep the raw direction.
 */
package dorlavex.geometry3d;

public class Geo3DRay {
	public final int type = 3;
	public Geo3DPoint m_Origin;
	public Geo3DPoint m_Dir;

	/**
	 * The default ray gets its own origin and direction points, so later CopyFrom calls have
	 * objects to write into.
	 */
	public Geo3DRay() {
		m_Origin = new Geo3DPoint();
		m_Dir = new Geo3DPoint();
	}

	/**
	 * Fills fresh points owned by the ray through CopyFrom, rather than keeping the argument
	 * references.
	 */
	public Geo3DRay(Geo3DPoint Origin, Geo3DPoint Dir) {
		m_Origin = new Geo3DPoint();
		m_Dir = new Geo3DPoint();
		m_Origin.CopyFrom(Origin);
		m_Dir.CopyFrom(Dir);
	}

	public Geo3DRay(Geo3DRay Ray) {
		m_Origin = new Geo3DPoint();
		m_Dir = new Geo3DPoint();
		m_Origin.CopyFrom(Ray.m_Origin);
		m_Dir.CopyFrom(Ray.m_Dir);
	}

	/**
	 * Normalizes a point made from m_Dir rather than m_Dir itself, so this ray's direction is not
	 * normalized in place.
	 */
	public Geo3DRay GetUnitRay() {
		Geo3DPoint Dir = new Geo3DPoint(m_Dir);
		Dir.Normalize();
		return new Geo3DRay(m_Origin, Dir);
	}

	public Geo3DRay CopyFrom(Geo3DPoint Origin, Geo3DPoint Dir) {
		m_Origin.CopyFrom(Origin);
		m_Dir.CopyFrom(Dir);
		return this;
	}

	public Geo3DRay CopyFrom(Geo3DRay Ray) {
		m_Origin.CopyFrom(Ray.m_Origin);
		m_Dir.CopyFrom(Ray.m_Dir);
		return this;
	}

	/**
	 * The direction becomes To minus From, so the ray passes through To at parameter 1; m_Dir is
	 * reassigned to the Sub result rather than written through CopyFrom.
	 */
	public void Set(Geo3DPoint From, Geo3DPoint To) {
		m_Origin.CopyFrom(From);
		m_Dir = To.Sub(From);
	}

	public Geo3DPoint ClosestPt(Geo3DPoint Pt) {
		// t is the ray parameter of the projection, scaled by the squared length of m_Dir.
		// Points behind the origin map to the origin.
		double t = m_Dir.DotProduct(Pt.Sub(m_Origin)) / m_Dir.DotProduct(m_Dir);
		if (t < 0.0)
			return new Geo3DPoint(m_Origin);
		// Example: origin (0,0,0), direction (2,0,0) and point (3,1,0) give t = 6 / 4 = 1.5 and
		// the closest point (3,0,0).
		return new Geo3DPoint(m_Origin.Plus(m_Dir.Mul(t)));
	}

	/**
	 * This is the distance to the ray, not to the infinite line, because ClosestPt clamps to the
	 * origin.
	 */
	public double Distance(Geo3DPoint Pt) {
		return ClosestPt(Pt).Sub(Pt).GetLength();
	}

	/**
	 * The local m_Dir is a normalized copy that shadows the field, so t is a true distance along
	 * the ray and the field stays unchanged; a point counts as on the ray within 1e-06 of its
	 * projection.
	 */
	public boolean IsOnByPoint(Geo3DPoint Pt) {
		Geo3DPoint m_Dir = new Geo3DPoint(this.m_Dir);
		m_Dir.Normalize();
		double t = m_Dir.DotProduct(Pt.Sub(m_Origin));
		if (t < 0)
			return false;
		Geo3DPoint ClosestP = m_Origin.Plus(m_Dir.Mul(t));
		return ClosestP.Distance(Pt) <= 1e-06;
	}

	/**
	 * A ray is convex, so both endpoints on it puts every point between them on it too.
	 */
	public boolean IsOnByLineSeg(Geo3DLineSeg LineSeg) {
		return IsOnByPoint(LineSeg.GetStart()) && IsOnByPoint(LineSeg.GetEnd());
	}

	public boolean IsOn(Object Geo) {
		if (Geo instanceof Geo3DPoint)
			return IsOnByPoint((Geo3DPoint)Geo);
		else if (Geo instanceof Geo3DLineSeg)
			return IsOnByLineSeg((Geo3DLineSeg)Geo);
		return false;
	}

	public boolean IsInsideByLine(Geo3DLine Line) {
		// The origin must be on the line first; the opposite-direction test then compares a length
		// to exactly zero.
		if (!Line.IsOn(m_Origin))
			return false;
		Geo3DPoint Dir = new Geo3DPoint(m_Dir);
		Dir.Normalize();
		// A ray pointing either way along the line's unit direction lies on it.
		return Dir.IsEqual(Line.m_UnitDir) || Dir.Plus(Line.m_UnitDir).GetLength() == 0;
	}

	public boolean IsInsideByPlane(Geo3DPlane Plane) {
		// Two points of the ray, the origin and origin plus direction, fix its line, so both lying
		// on the plane puts the whole ray in it.
		return Plane.IsOn(m_Origin) && Plane.IsOn(m_Origin.Plus(m_Dir));
	}

	public boolean IsInside(Object Geo) {
		if (Geo instanceof Geo3DLine)
			return IsInsideByLine((Geo3DLine)Geo);
		else if (Geo instanceof Geo3DPlane)
			return IsInsideByPlane((Geo3DPlane)Geo);
		return false;
	}

	public boolean IntersectByRay(Geo3DRay Ray, Geo3DPoint Pt) {
		// Extends both rays to lines built from their origins and raw directions; on failure Pt is
		// set to infinity.
		Geo3DLine line1 = new Geo3DLine();
		Geo3DLine line2 = new Geo3DLine();
		line1.CopyFrom(m_Origin, m_Dir);
		line2.CopyFrom(Ray.m_Origin, Ray.m_Dir);
		// The crossing of the two carrier lines is kept only if it lies on this ray and not
		// behind the origin of Ray.
		if (line1.IntersectByLine(line2, Pt) && IsOn(Pt) && Ray.m_Dir.DotProduct(Pt.Sub(Ray.m_Origin)) >= 0)
			return true;
		Pt.SetInfinity();
		return false;
	}

	public boolean IntersectByLine(Geo3DLine Line, Geo3DPoint Pt) {
		Geo3DLine line = new Geo3DLine();
		line.CopyFrom(m_Origin, m_Dir);
		// Only this ray is bounded, so IsOn alone rejects crossings behind the origin.
		if (Line.IntersectByLine(line, Pt) && IsOn(Pt))
			return true;
		Pt.SetInfinity();
		return false;
	}

	public boolean IntersectByLineSeg(Geo3DLineSeg LineSeg, Geo3DPoint Pt) {
		Geo3DLine line1 = new Geo3DLine();
		Geo3DLine line2 = new Geo3DLine();
		line1.CopyFrom(m_Origin, m_Dir);
		line2.CopyFrom(LineSeg.m_Origin, LineSeg.m_Dir);
		// The crossing must lie on both this ray and the segment.
		if (line1.IntersectByLine(line2, Pt) && IsOn(Pt) && LineSeg.IsOn(Pt))
			return true;
		Pt.SetInfinity();
		return false;
	}

	public boolean IntersectByPlane(Geo3DPlane Plane, Geo3DPoint Pt) {
		Geo3DPoint N = new Geo3DPoint();
		double[] Equ = Plane.GetEquation();
		N.x = Equ[0];
		N.y = Equ[1];
		N.z = Equ[2];
		double D1 = Equ[3];
		Geo3DPoint S = new Geo3DPoint(m_Origin);
		Geo3DPoint V = new Geo3DPoint(m_Dir);
		// The plane is N·X + d = 0, so the ray point S + tV meets it at t = -(N·S + d)/(N·V).
		// Example: N (0,0,1), d -1, S at the origin and V (0,0,2) give t = 0.5 and Pt (0,0,1).
		double NV = N.DotProduct(V);
		if (NV != 0) {
			double NS = N.DotProduct(S);
			double t = -(NS + D1) / NV;
			Pt.CopyFrom(S.Plus(V.Mul(t)));
			// Pt is written even for negative t, so a hit behind the origin returns false but
			// leaves that point in Pt.
			return (t >= 0);
		}
		// N·V of zero means the direction is parallel to the plane, which includes a ray lying in
		// it, and no single point is reported.
		Pt.SetInfinity();
		return false;
	}

	public boolean IntersectByTriangle(Geo3DTriangle Triangle, Geo3DPoint Pt) {
		// The plane hit goes into a temporary, so Pt changes only once Triangle.IsOn accepts the
		// point.
		Geo3DPoint p = new Geo3DPoint();
		Geo3DPlane plane = Triangle.GetPlane();
		if (IntersectByPlane(plane, p) && Triangle.IsOn(p)) {
			Pt.CopyFrom(p);
			return true;
		}
		Pt.SetInfinity();
		return false;
	}

	public boolean IntersectBySphere(Geo3DSphere Sphere, Geo3DPoint P1, Geo3DPoint P2) {
		// The direction is normalized, so A is 1
		Geo3DPoint dir = new Geo3DPoint(m_Dir);
		dir.Normalize();
		double A = 1.0;
		// B is 2 dir·(O − C) and C is |O − C|² − r², written out with dot products; the roots t of
		// t² + Bt + C = 0 are distances along the unit direction.
		double B = (dir.x) * 2 * (m_Origin.x - Sphere.m_Center.x) +
						(dir.y) * 2 * (m_Origin.y - Sphere.m_Center.y) +
						(dir.z) * 2 * (m_Origin.z - Sphere.m_Center.z) ;
		double C = Sphere.m_Center.DotProduct(Sphere.m_Center) + m_Origin.DotProduct(m_Origin) +
						Sphere.m_Center.DotProduct(m_Origin) * -2 - Sphere.m_Radius * Sphere.m_Radius ;
		double Det = B*B - 4 * A * C;
		// A negative discriminant means the line misses the sphere, and P1 and P2 are left
		// untouched.
		if (Det < 0)
		{
			return false;
		}
		else if (Det == 0)
		{
			// A zero discriminant is a tangent at t = -B/2, and P2 is set to infinity to show a
			// single point.
			Geo3DPoint v = m_Origin.Plus(dir.Mul((-B) / 2));
			P1.x = v.x;
			P1.y = v.y;
			P1.z = v.z;
			P2.SetInfinity();
			return true;
		}
		else
		{
			// Example: origin (0,0,0), direction (1,0,0), center (5,0,0) and radius 1 give B =
			// -10, C = 24, Det = 4, t0 = 6 and t1 = 4, so P1 = (6,0,0) is the farther point and P2
			// = (4,0,0) the nearer one.
			double SqrtDet = Math.sqrt(Det);
			double t0 = (-B + SqrtDet) / 2;
			double t1 = (-B - SqrtDet) / 2;
			// t0 is the larger root, so when it is negative both crossings lie behind the origin.
			if (t0 < 0)
				return false;
			Geo3DPoint v0 = m_Origin.Plus(dir.Mul(t0));
			Geo3DPoint v1 = m_Origin.Plus(dir.Mul(t1));
			P1.x = v0.x;
			P1.y = v0.y;
			P1.z = v0.z;
			// A negative t1 with a nonnegative t0 means the origin is inside the sphere, so only
			// P1 is reported.
			if (t1 < 0) {
				P2.SetInfinity();
				return true;
			}
			P2.x = v1.x;
			P2.y = v1.y;
			P2.z = v1.z;
			return true;
		}
	}

	public boolean IntersectByAABox(Geo3DAABox Box, Geo3DPoint P1, Geo3DPoint P2) {
		Geo3DPlane[] planes = { new Geo3DPlane(), new Geo3DPlane(), new Geo3DPlane(), new Geo3DPlane(),
								new Geo3DPlane(), new Geo3DPlane() };
		// Each face plane is built from three corners: planes 0 to 2 pass through m_Min and are
		// the minimum y, x and z faces, and planes 3 to 5 pass through m_Max and are the maximum
		// y, z and x faces.
		planes[0].CopyFrom(Box.m_Min, new Geo3DPoint(Box.m_Max.x, Box.m_Min.y, Box.m_Min.z),
				new Geo3DPoint(Box.m_Min.x, Box.m_Min.y, Box.m_Max.z));
		planes[1].CopyFrom(Box.m_Min, new Geo3DPoint(Box.m_Min.x, Box.m_Min.y, Box.m_Max.z),
				new Geo3DPoint(Box.m_Min.x, Box.m_Max.y, Box.m_Min.z));
		planes[2].CopyFrom(Box.m_Min, new Geo3DPoint(Box.m_Min.x, Box.m_Max.y, Box.m_Min.z),
				new Geo3DPoint(Box.m_Max.x, Box.m_Min.y, Box.m_Min.z));
		planes[3].CopyFrom(Box.m_Max, new Geo3DPoint(Box.m_Max.x, Box.m_Max.y, Box.m_Min.z),
				new Geo3DPoint(Box.m_Min.x, Box.m_Max.y, Box.m_Max.z));
		planes[4].CopyFrom(Box.m_Max, new Geo3DPoint(Box.m_Min.x, Box.m_Max.y, Box.m_Max.z),
				new Geo3DPoint(Box.m_Max.x, Box.m_Min.y, Box.m_Max.z));
		planes[5].CopyFrom(Box.m_Max, new Geo3DPoint(Box.m_Max.x, Box.m_Min.y, Box.m_Max.z),
				new Geo3DPoint(Box.m_Max.x, Box.m_Max.y, Box.m_Min.z));

		Geo3DPoint Pt = new Geo3DPoint();
		boolean First = true;
		double Distance;
		double MinDistance = 0, MaxDistance = 0;

		// Each face hit that Box.IsOn accepts is ranked by its distance from the origin: P1 keeps
		// the nearest and P2 the farthest, and a single hit sets both to that point.
		for (int i = 0; i < 6; ++i) {
			if (IntersectByPlane(planes[i], Pt) && Box.IsOn(Pt)) {
				Distance = m_Origin.Sub(Pt).GetLength();

				if (First) {
					P1.CopyFrom(P2.CopyFrom(Pt));
					MaxDistance = MinDistance  = Distance;
					First = false;
				} else {
					if (Distance < MinDistance) {
						P1.CopyFrom(Pt);
						MinDistance = Distance;
					}
					if (Distance > MaxDistance) {
						P2.CopyFrom(Pt);
						MaxDistance = Distance;
					}
				}
			}
		}
		// Returns true when any face was hit; with no hit, P1 and P2 keep whatever the caller
		// passed in.
		return !First;
	}

	public boolean Intersect(Object Geo, Geo3DPoint Pt1, Geo3DPoint Pt2) {
		// Pt2 is used only for spheres and boxes, the two cases that can yield two points.
		if (Geo instanceof Geo3DRay)
			return IntersectByRay((Geo3DRay)Geo, Pt1);
		else if (Geo instanceof Geo3DLine)
			return IntersectByLine((Geo3DLine)Geo, Pt1);
		else if (Geo instanceof Geo3DLineSeg)
			return IntersectByLineSeg((Geo3DLineSeg)Geo, Pt1);
		else if (Geo instanceof Geo3DPlane)
			return IntersectByPlane((Geo3DPlane)Geo, Pt1);
		else if (Geo instanceof Geo3DTriangle)
			return IntersectByTriangle((Geo3DTriangle)Geo, Pt1);
		else if (Geo instanceof Geo3DSphere)
			return IntersectBySphere((Geo3DSphere)Geo, Pt1, Pt2);
		else if (Geo instanceof Geo3DAABox)
			return IntersectByAABox((Geo3DAABox)Geo, Pt1, Pt2);
		return false;
	}

	public boolean IsIntersectByAABox(Geo3DAABox AABox) {
		double min;
		double max;

		// Slab test: for each axis, compute the parameters where the ray enters and leaves the
		// box's slab, swapping the bounds for a negative component so the first is the smaller. A
		// zero component divides to infinities under IEEE arithmetic, which leaves that axis
		// unbounded when the origin lies between its faces.
		if (m_Dir.x >= 0) {
			min = (AABox.m_Min.x - m_Origin.x) / m_Dir.x;
			max = (AABox.m_Max.x - m_Origin.x) / m_Dir.x;
		} else {
			min = (AABox.m_Max.x - m_Origin.x) / m_Dir.x;
			max = (AABox.m_Min.x - m_Origin.x) / m_Dir.x;
		}
		double y_min, y_max;
		if (m_Dir.y >= 0) {
			y_min = (AABox.m_Min.y - m_Origin.y) / m_Dir.y;
			y_max = (AABox.m_Max.y - m_Origin.y) / m_Dir.y;
		} else {
			y_min = (AABox.m_Max.y - m_Origin.y) / m_Dir.y;
			y_max = (AABox.m_Min.y - m_Origin.y) / m_Dir.y;
		}
		// Disjoint intervals share no parameter, so the ray misses; otherwise [min, max] is
		// narrowed to their overlap.
		if (min > y_max || y_min > max)
			return false;
		if (y_min > min)
			min = y_min;
		if (y_max < max)
			max = y_max;
		double z_max, z_min;
		if (m_Dir.z >= 0) {
			z_min = (AABox.m_Min.z - m_Origin.z) / m_Dir.z;
			z_max = (AABox.m_Max.z - m_Origin.z) / m_Dir.z;
		} else {
			z_min = (AABox.m_Max.z - m_Origin.z) / m_Dir.z;
			z_max = (AABox.m_Min.z - m_Origin.z) / m_Dir.z;
		}
		if (min > z_max || z_min > max)
			return false;
		if (z_min > min)
			min = z_min;
		if (z_max < max)
			max = z_max;
		// Example: O (0,0,0), dir (1,1,1), box (1,1,1) to (2,2,2) gives [1,2] on every axis, so
		// true. A box lying wholly behind the origin gives false.
		return (max >= 0 && max >= min);
	}


}
