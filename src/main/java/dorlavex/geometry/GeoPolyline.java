/*
 * An ordered list of GeoPoint vertices forming an open path. It supports measuring it, finding its
 * distance to and crossings with lines, polylines and polygons, splitting it at crossings, finding
 * points at a given distance and trimming to them, editing it, and converting it to and from
 * GeoJSON through Utility. Most queries walk consecutive vertex pairs as GeoLine segments, loading
 * them into one or two reused scratch GeoLine objects, and leave the per-segment math to GeoLine.
 * Polygon and polygon-set checks are handed to those classes. Buffer is the only state and is
 * public, so outside code can change the vertices between calls.
 */
package dorlavex.geometry;

import java.util.ArrayList;

import org.json.JSONException;

public class GeoPolyline {
	/**
	 * Vertices in path order; segment i runs from Buffer[i] to Buffer[i+1], so n points give n-1
	 * segments.
	 */
	public ArrayList<GeoPoint> Buffer;

	public GeoPolyline() {
		this.Buffer = new ArrayList<GeoPoint>();
	}

	/**
	 * The new list is filled through Utility.CopyPoint rather than by storing the caller's list,
	 * so adding or removing points in _Buffer later does not change this path.
	 */
	public GeoPolyline(ArrayList<GeoPoint> _Buffer) {
		this.Buffer = new ArrayList<GeoPoint>();
		Utility.CopyPoint(this.Buffer, _Buffer);
	}

	public GeoPolyline(GeoLine Line) {
		this.Buffer = new ArrayList<GeoPoint>();
		Buffer.add(new GeoPoint(Line.From));
		Buffer.add(new GeoPoint(Line.To));
	}

	public GeoPolyline(GeoPolyline Polyline) {
		this.Buffer = new ArrayList<GeoPoint>();

		this.CopyFrom(Polyline);
	}

	/**
	 * Clears first, then adds a new GeoPoint built from each source vertex, so afterwards the two
	 * paths hold separate point objects.
	 */
	public void CopyFrom(GeoPolyline Polyline) {
		this.Buffer.clear();
		if (Polyline.size() > 0) {
			for (int i = 0; i < Polyline.size(); i++) {
				this.Buffer.add(new GeoPoint(Polyline.get(i)));
			}
		}
	}

	public GeoPolyline Clone() {
		return new GeoPolyline(this);
	}

	public int size() {
		return this.Buffer.size();
	}

	public GeoPoint get(int index) {
		return this.Buffer.get(index);
	}

	public void set(int index, GeoPoint p) {
		this.Buffer.set(index, new GeoPoint(p));
	}

	/**
	 * Sums Distance over consecutive pairs, e.g. three points give
	 * Distance(p0,p1)+Distance(p1,p2); with fewer than two points the result is 0.0.
	 */
	public double GetLength() {
		double Ret = 0.0;
		if (this.Buffer.size() > 1) {
			for (int i = 0; i < this.Buffer.size() - 1; i++) {
				Ret += this.Buffer.get(i).Distance(this.Buffer.get(i + 1));
			}
		}
		return Ret;
	}

	/**
	 * The first vertex seeds all four edges (x for west/east, y for south/north), and later
	 * vertices only widen them; an empty path returns the GeoBoundary exactly as its constructor
	 * left it.
	 */
	public GeoBoundary GetBoundary() {
		GeoBoundary Ret = new GeoBoundary();
		for (int i = 0; i < this.Buffer.size(); i++) {
			if (i == 0) {
				Ret.west = Ret.east = this.Buffer.get(i).x;
				Ret.north = Ret.south = this.Buffer.get(i).y;
			} else {
				if (this.Buffer.get(i).x < Ret.west)
					Ret.west = this.Buffer.get(i).x;
				if (this.Buffer.get(i).y < Ret.south)
					Ret.south = this.Buffer.get(i).y;
				if (this.Buffer.get(i).x > Ret.east)
					Ret.east = this.Buffer.get(i).x;
				if (this.Buffer.get(i).y > Ret.north)
					Ret.north = this.Buffer.get(i).y;
			}
		}
		return Ret;
	}

	/**
	 * The nearest point that GetNearPoint writes is thrown away; only the distance is kept.
	 */
	public double Distance(GeoPoint p) {
		GeoPoint Ret = new GeoPoint();

		return this.GetNearPoint(p, Ret);
	}

	/**
	 * The line is wrapped as a two-point polyline so the segment-pair search below handles it.
	 */
	public double Distance(GeoLine Line) {
		GeoPolyline polyline = new GeoPolyline(Line);
		return this.Distance(polyline);
	}

	/**
	 * Minimum over every pair of segments, one from each path. -1 marks "nothing compared yet" and
	 * is what comes back if either path has fewer than two points. The search stops at the first
	 * pair that touches.
	 */
	public double Distance(GeoPolyline Polyline) {
		GeoLine line1 = new GeoLine();
		GeoLine line2 = new GeoLine();
		double Ret = -1, Dist;
		for (int i = 0; i < this.Buffer.size() - 1; i++) {
			line1.From.CopyFrom(this.Buffer.get(i));
			line1.To.CopyFrom(this.Buffer.get(i + 1));

			for (int j = 0; j < Polyline.Buffer.size() - 1; j++) {
				line2.From.CopyFrom(Polyline.Buffer.get(j));
				line2.To.CopyFrom(Polyline.Buffer.get(j + 1));

				Dist = line1.Distance(line2);

				if (Ret == -1 || Dist < Ret) {
					Ret = Dist;
				}
				if (Ret == 0.0) {
					return 0.0;
				}
			}
		}
		return Ret;
	}

	/**
	 * Same -1 sentinel and early stop as the polyline case, but each segment is measured against
	 * the whole polygon by GeoLine.
	 */
	public double Distance(GeoPolygon Polygon) {
		GeoLine line = new GeoLine();
		double Ret = -1, Dist;

		for (int i = 0; i < this.Buffer.size() - 1; i++) {
			line.From.CopyFrom(this.Buffer.get(i));
			line.To.CopyFrom(this.Buffer.get(i + 1));

			Dist = line.Distance(Polygon);
			if (Ret == -1 || Dist < Ret) {
				Ret = Dist;
			}
			if (Ret == 0.0) {
				break;
			}

		}
		return Ret;
	}

	public double Distance(GeoPolygonSet PolygonSet) {
		return PolygonSet.Distance(this);
	}

	/**
	 * Writes the closest point on the path into Ret and returns its distance. The i==0 case seeds
	 * the minimum because MinDistance starts at 0.0. With fewer than two points the loop never
	 * runs, so 0.0 is returned and Ret is left as it was.
	 */
	public double GetNearPoint(GeoPoint p, GeoPoint Ret) {
		GeoLine Line = new GeoLine();
		GeoPoint ret = new GeoPoint();
		double Distance, MinDistance = 0.0;

		for (int i = 0; i < this.Buffer.size() - 1; i++) {
			Line.From.CopyFrom(this.Buffer.get(i));
			Line.To.CopyFrom(this.Buffer.get(i + 1));

			Distance = Line.GetNearPoint(p, ret);

			if (i == 0) {
				MinDistance = Distance;
				Ret.CopyFrom(ret);
			} else if (Distance < MinDistance) {
				MinDistance = Distance;
				Ret.CopyFrom(ret);
			}
			if (Distance == 0.0) {
				break;
			}
		}
		return MinDistance;
	}

	/**
	 * Clears the caller's list, fills it with crossing points between the two paths and returns
	 * how many there are.
	 */
	public long Intersect(GeoPolyline Polyline, ArrayList<GeoPoint> Buffer) {
		Buffer.clear();

		GeoLine Line1 = new GeoLine(), Line2 = new GeoLine();
		GeoPoint p = new GeoPoint();

		for (int i = 0; i < this.Buffer.size() - 1; i++) {
			Line1.From.CopyFrom(this.Buffer.get(i));
			Line1.To.CopyFrom(this.Buffer.get(i + 1));

			for (int j = 0; j < Polyline.Buffer.size() - 1; j++) {
				Line2.From.CopyFrom(Polyline.Buffer.get(j));
				Line2.To.CopyFrom(Polyline.Buffer.get(j + 1));

				// A crossing at a shared vertex would be found by both segments that meet there.
				// It is kept only where it is not a segment's To end, or where that To is the
				// final vertex of a path whose last point differs from its first. In a closed path
				// that final vertex equals Buffer[0], and segment 0 already reports it.
				if (Line1.IsIntersect(Line2, true, p)) {
					// Segment end points are reported by the following segment, or by the last one
					if ((p.IsNotEqual(Line1.To) || (i == this.Buffer.size() - 2 && Line1.To.IsNotEqual(this.Buffer.get(0))))
							&& (p.IsNotEqual(Line2.To) || (j == Polyline.Buffer.size() - 2 && Line2.To.IsNotEqual(Polyline.Buffer.get(0))))) {
						Buffer.add(new GeoPoint(p));
					}
				}
			}
		}
		return Buffer.size();
	}

	/**
	 * Returns at the first segment pair GeoLine reports as crossing; slice is passed through
	 * unchanged.
	 */
	public boolean IsIntersect(GeoPolyline Polyline, boolean slice) {
		GeoLine Line1 = new GeoLine();
		GeoLine Line2 = new GeoLine();
		GeoPoint p = new GeoPoint();

		for (int i = 0; i < this.Buffer.size() - 1; i++) {
			Line1.From.CopyFrom(this.Buffer.get(i));
			Line1.To.CopyFrom(this.Buffer.get(i + 1));

			for (int j = 0; j < Polyline.Buffer.size() - 1; j++) {
				Line2.From.CopyFrom(Polyline.Buffer.get(j));
				Line2.To.CopyFrom(Polyline.Buffer.get(j + 1));

				if (Line1.IsIntersect(Line2, slice, p)) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean IsIntersect(GeoPolygon Polygon, boolean slice) {
		return Polygon.IsIntersect(this, slice);
	}

	public boolean IsIntersect(GeoPolygonSet PolygonSet, boolean slice) {
		return PolygonSet.IsIntersect(this, slice);
	}

	/**
	 * Shifts the vertex objects in place, so any GeoPoint a caller got from get() moves too.
	 */
	public void Offset(GeoPoint p) {

		for (int i = 0; i < this.Buffer.size(); i++) {
			this.Buffer.get(i).x += p.x;
			this.Buffer.get(i).y += p.y;
		}
	}

	public boolean SplitBy(GeoLine Line, ArrayList<GeoPolyline> Buffer) {
		Buffer.clear();
		GeoPolyline Polyline = new GeoPolyline(Line);
		this.SplitBy(Polyline, Buffer);

		return Buffer.size() != 0;
	}

	/**
	 * Cuts this path wherever the cutter crosses it. Points collects the piece being built; each
	 * crossing closes it into RetBuffer and starts the next piece at that crossing. With two or
	 * more vertices at least one piece is always produced (the whole path when nothing crosses),
	 * so the result is false only for paths with fewer than two points.
	 */
	public boolean SplitBy(GeoPolyline Line, ArrayList<GeoPolyline> RetBuffer) {
		RetBuffer.clear();
		ArrayList<GeoPoint> Points = new ArrayList<GeoPoint>();
		ArrayList<GeoPoint> InterPoints = new ArrayList<GeoPoint>();
		if (this.Buffer.size() > 1) {
			GeoLine Line1 = new GeoLine(), Line2 = new GeoLine();
			GeoPoint p = new GeoPoint();

			for (int i = 0; i < this.Buffer.size() - 1; i++) {
				InterPoints.clear();
				Points.add(this.Buffer.get(i));

				// Line1 and Line2 are given the live vertex objects themselves, not copies.
				Line1.From = this.Buffer.get(i);
				Line1.To = this.Buffer.get(i + 1);

				if (Line.Buffer.size() > 1) {
					for (int j = 0; j < Line.Buffer.size() - 1; j++) {
						Line2.From = Line.Buffer.get(j);
						Line2.To = Line.Buffer.get(j + 1);

						// A crossing at this segment's From is skipped because the previous
						// segment reported it as its To. A crossing at To is kept except on the
						// last segment, where cutting would leave an empty piece. Cutter vertices
						// follow the same rule as in Intersect.
						if (Line1.IsIntersect(Line2, true, p)
								&& p.IsNotEqual(Line1.From)
								&& (p.IsNotEqual(Line1.To) || i < this.Buffer.size() - 2)
								&& (p.IsNotEqual(Line2.To) || (j == Line.Buffer.size() - 2 && Line2.To.IsNotEqual(Line.Buffer.get(0))))) {
							InterPoints.add(new GeoPoint(p));
						}
					}
				}
				if (InterPoints.size() > 0) {
					if (InterPoints.size() > 1) {
						// Sort near-far
						for (int j = 0; j < InterPoints.size() - 1; j++) {
							for (int k = j + 1; k < InterPoints.size(); k++) {
								if (this.Buffer.get(i)
										.Distance(InterPoints.get(j)) > this.Buffer
										.get(i).Distance(InterPoints.get(k))) {
									GeoPoint _p = InterPoints.get(j);
									InterPoints.set(j, InterPoints.get(k));
									InterPoints.set(k, _p);
								}
							}
						}
					}
					// With hits at 3 and 7 on the segment (0,0)-(10,0), this emits [(0,0),(3,0)]
					// and [(3,0),(7,0)], leaving (7,0) to start the final piece. A hit equal to
					// the segment end does not seed the next piece, because the next pass adds
					// Buffer[i+1] itself.
					for (int j = 0; j < InterPoints.size(); j++) {

						Points.add(new GeoPoint(InterPoints.get(j)));

						RetBuffer.add(new GeoPolyline(Points));
						Points.clear();
						if (InterPoints.get(j).IsNotEqual(Line1.To)) {
							Points.add(new GeoPoint(InterPoints.get(j)));
						}

					}
				}
			}
		}
		// Closes the last open piece with the path's final vertex.
		if (Points.size() > 0) {
			Points.add(new GeoPoint(this.Buffer.get(this.Buffer.size() - 1)));
			RetBuffer.add(new GeoPolyline(Points));
		}
		return RetBuffer.size() == 0 ? false : true;
	}

	/**
	 * Splits along the polygon outline, then sorts each piece by testing the midpoints of its
	 * segments. The first midpoint outside sends the piece to Outside. The first midpoint inside
	 * with Bound[0] false sends it to Inside. A midpoint inside with Bound[0] true moves on to the
	 * next segment, so a piece where every midpoint is like that goes to neither list.
	 */
	public boolean SplitBy(GeoPolygon Polygon, ArrayList<GeoPolyline> Inside,
			ArrayList<GeoPolyline> Outside) {
		Inside.clear();
		Outside.clear();
		GeoPolyline Polyline = Polygon.ConvertToPolyline();

		ArrayList<GeoPolyline> Buffer = new ArrayList<GeoPolyline>();
		if (this.SplitBy(Polyline, Buffer)) {
			for (int i = 0; i < Buffer.size(); i++) {
				if (Buffer.get(i).size() > 1) {
					boolean[] Bound = { false };
					for (int j = 0; j < Buffer.get(i).size() - 1; j++) {
						if (!Polygon.PtInPolygon(GeoPoint.times(
								GeoPoint.plus(Buffer.get(i).get(j), Buffer
										.get(i).get(j + 1)), 0.5), Bound)) {
							Outside.add(new GeoPolyline(Buffer.get(i)));
							break;
						} else if (!Bound[0]) {
							Inside.add(new GeoPolyline(Buffer.get(i)));
							break;
						}
					}
				}
			}
		} else {
			// Reached only when the split gave no pieces, which happens when the path has fewer
			// than two points. A single point has no midpoints to test and lands in Outside.
			if (this.Buffer.size() > 0) {
				boolean IsInside = false;
				boolean[] Bound = { false };
				GeoPoint p = new GeoPoint();
				for (int i = 0; i < this.Buffer.size() - 1; i++) {
					p = GeoPoint.times(
							GeoPoint.plus(this.Buffer.get(i),
									this.Buffer.get(i + 1)), 0.5);
					if (Polygon.PtInPolygon(p, Bound)) {
						if (!Bound[0]) {
							IsInside = true;
							break;
						}
					}
				}
				if (IsInside) {
					Inside.add(new GeoPolyline(this));
				} else
					Outside.add(new GeoPolyline(this));
			}
		}
		return (Inside.size() + Outside.size() > 0) ? true : false;
	}

	/**
	 * Walks along the path's length. Example: segments of length 5 and 6 with Distance 8. The
	 * first adds 5 and sets p to vertex 1; the second overshoots, so p = vertex1 + (vertex2 -
	 * vertex1)·3/6. A Distance past the total length leaves p at the last vertex and returns
	 * false. A Distance of 0 or less returns Buffer[0], which needs a non-empty path.
	 */
	public boolean GetPointByDistance1(double Distance, GeoPoint p) {
		if (Distance <= 0) {
			p.CopyFrom(this.Buffer.get(0));
			return true;
		}

		double IncludedDistance = 0.0, AddDist, DeltaX, DeltaY, Delta;
		int index = 0;
		while (IncludedDistance < Distance && index < this.Buffer.size() - 1) {
			AddDist = this.Buffer.get(index).Distance(
					this.Buffer.get(index + 1));
			if (IncludedDistance + AddDist > Distance) {
				DeltaX = this.Buffer.get(index + 1).x
						- this.Buffer.get(index).x;
				DeltaY = this.Buffer.get(index + 1).y
						- this.Buffer.get(index).y;
				Delta = Distance - IncludedDistance;
				p.CopyFrom(this.Buffer.get(index));
				p.x += DeltaX * Delta / AddDist;
				p.y += DeltaY * Delta / AddDist;
			} else {
				p.CopyFrom(this.Buffer.get(index + 1));
			}
			IncludedDistance += AddDist;
			index++;
		}
		return IncludedDistance >= Distance ? true : false;
	}

	/**
	 * Measures straight-line distance from Buffer[0], not length along the path. It takes the
	 * first segment whose two vertices lie on opposite sides of, or exactly at, that radius (the
	 * product of the two differences is <= 0). It then steps along that segment by the fraction of
	 * the radial gap covered.
	 */
	public boolean GetPointByDistance2(double Distance, GeoPoint p) {
		double Delta, DeltaX, DeltaY, temp;
		for (int i = 0; i < this.Buffer.size() - 1; i++) {
			if ((this.Buffer.get(0).Distance(this.Buffer.get(i)) - Distance)
					* (this.Buffer.get(0).Distance(this.Buffer.get(i + 1)) - Distance) <= 0) {
				p.CopyFrom(this.Buffer.get(i));
				DeltaX = this.Buffer.get(i + 1).x - this.Buffer.get(i).x;
				DeltaY = this.Buffer.get(i + 1).y - this.Buffer.get(i).y;
				Delta = this.Buffer.get(0).Distance(this.Buffer.get(i + 1))
						- this.Buffer.get(0).Distance(this.Buffer.get(i));
				temp = Distance - this.Buffer.get(0).Distance(this.Buffer.get(i));
				p.x += temp * DeltaX / Delta;
				p.y += temp * DeltaY / Delta;
				return true;
			}
		}

		return false;
	}

	/**
	 * Inserts both points found by length into the first segment that contains each one. It then
	 * keeps the vertices from the first one equal to p1 up to but not including the first equal to
	 * p2, adds p2, and replaces Buffer with the result. Returns false if either lookup fails or p1
	 * is not found before the last vertex.
	 */
	public boolean MidByDistance1(double Distance1, double Distance2) {
		GeoPoint p1 = new GeoPoint(), p2 = new GeoPoint();
		if (this.GetPointByDistance1(Distance1, p1)
				&& this.GetPointByDistance1(Distance2, p2)) {
			GeoLine Line = new GeoLine();
			for (int i = 0; i < this.Buffer.size() - 1; i++) {
				Line.From.CopyFrom(this.Buffer.get(i));
				Line.To.CopyFrom(this.Buffer.get(i + 1));
				if (Line.PtInsideLine(p1)) {
					this.Buffer.add(i + 1, new GeoPoint(p1));
					break;
				}
			}

			for (int i = 0; i < this.Buffer.size() - 1; i++) {
				Line.From.CopyFrom(this.Buffer.get(i));
				Line.To.CopyFrom(this.Buffer.get(i + 1));
				if (Line.PtInsideLine(p2)) {
					this.Buffer.add(i + 1, new GeoPoint(p2));
					break;
				}
			}
			ArrayList<GeoPoint> Points = new ArrayList<GeoPoint>();
			for (int i = 0; i < this.Buffer.size() - 1; i++) {
				if (this.Buffer.get(i).IsEqual(p1)) {
					for (; i < this.Buffer.size(); i++) {
						if (this.Buffer.get(i).IsNotEqual(p2)) {
							Points.add(new GeoPoint(this.Buffer.get(i)));
						} else {
							break;
						}
					}
					Points.add(new GeoPoint(p2));
					Utility.CopyPoint(this.Buffer, Points);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Same trimming as MidByDistance1, but both points are found by the straight-line measure of
	 * GetPointByDistance2.
	 */
	public boolean MidByDistance2(double Distance1, double Distance2) {
		GeoPoint p1 = new GeoPoint(), p2 = new GeoPoint();
		if (this.GetPointByDistance2(Distance1, p1)
				&& this.GetPointByDistance2(Distance2, p2)) {
			GeoLine Line = new GeoLine();
			for (int i = 0; i < this.Buffer.size() - 1; i++) {
				Line.From.CopyFrom(this.Buffer.get(i));
				Line.To.CopyFrom(this.Buffer.get(i + 1));
				if (Line.PtInsideLine(p1)) {
					this.Buffer.add(i + 1, new GeoPoint(p1));
					break;
				}
			}

			for (int i = 0; i < this.Buffer.size() - 1; i++) {
				Line.From.CopyFrom(this.Buffer.get(i));
				Line.To.CopyFrom(this.Buffer.get(i + 1));
				if (Line.PtInsideLine(p2)) {
					this.Buffer.add(i + 1, new GeoPoint(p2));
					break;
				}
			}
			ArrayList<GeoPoint> Points = new ArrayList<GeoPoint>();
			for (int i = 0; i < this.Buffer.size() - 1; i++) {
				if (this.Buffer.get(i).IsEqual(p1)) {
					for (; i < this.Buffer.size(); i++) {
						if (this.Buffer.get(i).IsNotEqual(p2)) {
							Points.add(new GeoPoint(this.Buffer.get(i)));
						} else {
							break;
						}
					}
					Points.add(new GeoPoint(p2));
					Utility.CopyPoint(this.Buffer, Points);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Builds the reversed list from new GeoPoint copies and writes it back through
	 * Utility.CopyPoint.
	 */
	public void Inverse() {
		ArrayList<GeoPoint> Points = new ArrayList<GeoPoint>();
		for (int i = this.Buffer.size() - 1; i >= 0; i--) {
			Points.add(new GeoPoint(this.Buffer.get(i)));
		}
		Utility.CopyPoint(this.Buffer, Points);
	}

	/**
	 * Only the first segment containing p is used. If p equals an endpoint, that vertex takes p's
	 * values instead of gaining a duplicate. Returns false when no segment contains p or when the
	 * path has fewer than two points.
	 */
	public boolean InsertPoint(GeoPoint p) {
		boolean Ret = false;
		if (this.Buffer.size() > 1) {
			GeoLine Line = new GeoLine();
			for (int i = 0; i < this.Buffer.size() - 1; i++) {
				Line.From.CopyFrom(this.Buffer.get(i));
				Line.To.CopyFrom(this.Buffer.get(i + 1));
				if (Line.PtInsideLine(p)) {

					if (p.IsEqual(Line.From)) {
						this.Buffer.get(i).CopyFrom(p);
					} else if (p.IsEqual(Line.To)) {
						this.Buffer.get(i + 1).CopyFrom(p);
					} else {
						this.Buffer.add(i + 1, new GeoPoint(p));
					}
					return true;
				}
			}
		}
		return Ret;
	}

	public void RemoveAll() {
		this.Buffer.clear();
	}

	/**
	 * Adds the other path's points without the shared endpoint, in an order that keeps the result
	 * continuous. Example: this (A,B) and other (A,C,D) give D,C,A,B. Starts are compared before
	 * ends, so the first rule that matches wins.
	 */
	public boolean Join(GeoPolyline Polyline) {
		boolean Ret = false;
		if (this.Buffer.size() > 1 && Polyline.size() > 1) {
			if (this.Buffer.get(0).IsEqual(Polyline.get(0))) {
				for (int i = 1; i < Polyline.size(); i++) {
					this.Buffer.add(0, new GeoPoint(Polyline.get(i)));
				}
				return true;
			} else if (this.Buffer.get(0).IsEqual(
					Polyline.get(Polyline.size() - 1))) {
				for (int i = Polyline.size() - 2; i >= 0; i--) {
					this.Buffer.add(0, new GeoPoint(Polyline.get(i)));
				}
				return true;
			} else if (this.Buffer.get(this.Buffer.size() - 1).IsEqual(
					Polyline.get(0))) {
				for (int i = 1; i < Polyline.size(); i++) {
					this.Buffer.add(new GeoPoint(Polyline.get(i)));
				}
				return true;
			} else if (this.Buffer.get(this.Buffer.size() - 1).IsEqual(
					Polyline.get(Polyline.size() - 1))) {
				for (int i = Polyline.size() - 2; i >= 0; i--) {
					this.Buffer.add(new GeoPoint(Polyline.get(i)));
				}
				return true;
			}
		}
		return Ret;
	}

	/**
	 * Plain mean of the vertices, not weighted by segment length; an empty path returns a default
	 * GeoPoint.
	 */
	public GeoPoint GetCenter() {
		GeoPoint p = new GeoPoint();
		if (this.Buffer.size() != 0) {
			for (int i = 0; i < this.Buffer.size(); i++) {
				p.x += this.Buffer.get(i).x;
				p.y += this.Buffer.get(i).y;
			}
			p.x /= this.Buffer.size();
			p.y /= this.Buffer.size();
		}
		return p;
	}

	/**
	 * Anything Utility.ToPolyline throws is reported only as false.
	 */
	public boolean FromGeoJson(String Json) {
		boolean ret = true;
		try {
			Utility.ToPolyline(Json, this);
		} catch (Exception ex) {
			ret = false;
		}
		return ret;
	}

	/**
	 * A JSONException gives an empty string instead of propagating.
	 */
	public String ToGeoJson(boolean IncludeZ) {
		String json = "";
		try {
			json = Utility.ToGeoJson(this, IncludeZ);
		} catch (JSONException ex) {
		}
		return json;
	}
}
