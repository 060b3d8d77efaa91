/*
 * Models a region as outer polygons (Bounds) minus hole polygons (Holes), with area, containment,
 * intersection, distance and centre queries plus conversion to and from GeoJSON and two-list
 * coordinate buffers. Most containment and intersection tests check Holes first to reject, then
 * accept on the first matching bound. Both lists are public and are read live by every method, so
 * callers may edit them between calls. Holes are not tied to a particular bound: each query tests
 * every hole against the input.
 */
package dorlavex.geometry;

import java.util.ArrayList;

import org.json.JSONException;

public class GeoPolygonSet {

    /**
     * Outer polygons; their areas add up and any one of them can satisfy a containment or
     * intersection test.
     */
    public ArrayList<GeoPolygon> Bounds = new ArrayList<GeoPolygon>();
    /**
     * Polygons cut out of the region; any hole can veto a test, whichever bound it sits in.
     */
    public ArrayList<GeoPolygon> Holes = new ArrayList<GeoPolygon>();

    public GeoPolygonSet() {
    }

    /**
     * Builds a new GeoPolygon from the argument and stores that as the only bound, instead of
     * storing the argument itself.
     */
    public GeoPolygonSet(GeoPolygon Polygon) {
        this.Bounds.add(new GeoPolygon(Polygon));
    }

    public GeoPolygonSet(GeoPolygonSet PolygonSet) {
        this.CopyFrom(PolygonSet);
    }

    /**
     * Delegates both lists to Utility.CopyPolygon, destination first, source second.
     */
    public void CopyFrom(GeoPolygonSet PolygonSet) {
        Utility.CopyPolygon(this.Bounds, PolygonSet.Bounds);
        Utility.CopyPolygon(this.Holes, PolygonSet.Holes);
    }

    public GeoPolygonSet Clone() {
        return new GeoPolygonSet(this);
    }

    public void RemoveAll() {
        this.Bounds.clear();
        this.Holes.clear();
    }

    /**
     * Starts from the first bound's boundary and unions the rest into it; with no bounds the
     * default GeoBoundary is returned. Holes do not shrink the range.
     */
    public GeoBoundary GetBoundary() {
        GeoBoundary Range = new GeoBoundary();

        if (this.Bounds.size() != 0) {
            for (int i = 0; i < this.Bounds.size(); i++) {
                if (i == 0) {
                    Range = this.Bounds.get(i).GetBoundary();
                } else {
                    Range.Union(this.Bounds.get(i).GetBoundary());
                }
            }
        }
        return Range;
    }

    /**
     * Sums bound areas and subtracts hole areas, then clamps at zero. For example, bounds of 10
     * and 4 with a hole of 16 give -2, which is returned as 0.
     */
    public double GetArea() {
        double Ret = 0.0;

        if (this.Bounds.size() != 0) {
            for (int i = 0; i < this.Bounds.size(); i++) {
                Ret += this.Bounds.get(i).GetArea();
            }
        }

        if (this.Holes.size() != 0) {
            for (int i = 0; i < this.Holes.size(); i++) {
                Ret -= this.Holes.get(i).GetArea();
            }
        }

        if (Ret < 0) {
            Ret = 0;
        }

        return Ret;
    }

    /**
     * A polyline lying wholly inside any hole gives false even if it also touches a bound;
     * otherwise the first bound that intersects it (using slice) gives true.
     */
    public boolean IsIntersect(GeoPolyline Polyline, boolean slice) {
        if (this.Holes.size() != 0) {
            for (int i = 0; i < this.Holes.size(); i++) {
                if (this.Holes.get(i).Include(Polyline)) {
                    return false;
                }
            }
        }

        if (this.Bounds.size() != 0) {
            for (int i = 0; i < this.Bounds.size(); i++) {
                if (this.Bounds.get(i).IsIntersect(Polyline, slice)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Delegates to the polygon's own set test, so both argument orders share one rule.
     */
    public boolean IsIntersect(GeoPolygon Polygon, boolean slice) {
        return Polygon.IsIntersect(this, slice);
    }

    /**
     * Tries each pair of this set's bound and the other set's bound; an intersecting pair counts
     * only if no hole of this set includes the other bound, tested with the opposite of slice. The
     * other set's holes are not consulted. The !Ret conditions and break stop both loops at the
     * first hit.
     */
    public boolean IsIntersect(GeoPolygonSet PolygonSet, boolean slice) {
        boolean Ret = false;

        if (Bounds.size() != 0) {
            for (int i = 0; !Ret && i < Bounds.size(); i++) {
                if (PolygonSet.Bounds.size() != 0) {
                    for (int j = 0; !Ret && j < PolygonSet.Bounds.size(); j++) {
                        if (Bounds.get(i).IsIntersect(PolygonSet.Bounds.get(j), slice)) {
                            boolean Included = false;
                            for (int k = 0; k < Holes.size(); k++) {
                                if (Holes.get(k).Include(PolygonSet.Bounds.get(j), !slice)) {
                                    Included = true;
                                    break;
                                }
                            }
                            if (!Included) {
                                Ret = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return Ret;
    }

    /**
     * A point inside any hole is rejected before bounds are checked; then any bound containing it
     * accepts.
     */
    public boolean Include(GeoPoint p) {
        if (this.Holes.size() != 0) {
            for (int i = 0; i < Holes.size(); i++) {
                if (Holes.get(i).Include(p)) {
                    return false;
                }
            }
        }

        if (this.Bounds.size() != 0) {
            for (int i = 0; i < this.Bounds.size(); i++) {
                if (this.Bounds.get(i).Include(p)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unlike the point test, a hole only has to intersect the line to reject it, while a single
     * bound must include it wholly.
     */
    public boolean Include(GeoLine Line) {
        if (this.Holes.size() != 0) {
            for (int i = 0; i < Holes.size(); i++) {
                if (Holes.get(i).IsIntersect(Line, true)) {
                    return false;
                }
            }
        }

        if (this.Bounds.size() != 0) {
            for (int i = 0; i < this.Bounds.size(); i++) {
                if (this.Bounds.get(i).Include(Line)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean Include(GeoPolyline Polyline) {
        if (this.Holes.size() != 0) {
            for (int i = 0; i < Holes.size(); i++) {
                if (Holes.get(i).IsIntersect(Polyline, true)) {
                    return false;
                }
            }
        }

        if (this.Bounds.size() != 0) {
            for (int i = 0; i < this.Bounds.size(); i++) {
                if (this.Bounds.get(i).Include(Polyline)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Holes are tested with IsIntersect and bounds with Include, both passing true.
     */
    public boolean Include(GeoPolygon Polygon, boolean slice) {
        if (this.Holes.size() != 0) {
            for (int i = 0; i < Holes.size(); i++) {
                if (Holes.get(i).IsIntersect(Polygon, true)) {
                    return false;
                }
            }
        }

        if (this.Bounds.size() != 0) {
            for (int i = 0; i < this.Bounds.size(); i++) {
                if (this.Bounds.get(i).Include(Polygon, true)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean Include(GeoPolygonSet PolygonSet, boolean slice) {
        if (this.Holes.size() != 0) {
            for (int i = 0; i < Holes.size(); i++) {
                if (Holes.get(i).IsIntersect(PolygonSet, true)) {
                    return false;
                }
            }
        }

        if (this.Bounds.size() != 0) {
            for (int i = 0; i < this.Bounds.size(); i++) {
                if (this.Bounds.get(i).Include(PolygonSet, true)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns -1 with no bounds and 0 when the point is inside the set. For a point inside a hole,
     * the result is the nearest distance to any hole outline; otherwise it is the nearest distance
     * to any bound outline. -1 also serves as the "no candidate yet" marker in the minimum search.
     */
    public double Distance(GeoPoint p) {
        if (Bounds.size() == 0) {
            return -1;
        }

        boolean[] Bound = {false};
        // Bound is a one-element out-parameter filled by the polygon point tests; it is reused
        // below for the hole scan.
        if (this.PtInPolygonSet(p, Bound)) {
            return 0;
        }

        double Ret = -1;
        boolean IsInHole = false;
        if (this.Holes.size() != 0) {
            for (int i = 0; i < this.Holes.size(); i++) {
                if (this.Holes.get(i).PtInPolygon(p, Bound)) {
                    IsInHole = true;
                    break;
                }
            }
        }
        if (IsInHole) {
            for (int i = 0; i < this.Holes.size(); i++) {
                double Dist = this.Holes.get(i).ConvertToPolyline().Distance(p);
                if (Ret == -1 || Ret > Dist) {
                    Ret = Dist;
                }
            }
        } else {
            for (int i = 0; i < this.Bounds.size(); i++) {
                double Dist = this.Bounds.get(i).ConvertToPolyline().Distance(p);
                if (Ret == -1 || Ret > Dist) {
                    Ret = Dist;
                }
            }
        }
        return Ret;
    }

    public double Distance(GeoLine Line) {
        return Line.Distance(this);
    }

    /**
     * Minimum over bounds of the bound-to-polyline distance; with no bounds this returns 0,
     * whereas the point, polygon and set overloads return -1.
     */
    public double Distance(GeoPolyline Polyline) {
        if (Bounds.size() != 0) {
            double Ret = -1;
            for (int i = 0; i < this.Bounds.size(); i++) {
                double Dist = this.Bounds.get(i).Distance(Polyline);
                if (Ret == -1 || Ret > Dist) {
                    Ret = Dist;
                }
            }
            return Ret;
        }
        return 0;
    }

    /**
     * No empty guard is needed: with no bounds the loop never runs and -1 is returned.
     */
    public double Distance(GeoPolygon Polygon) {
        double Ret = -1;
        for (int i = 0; i < this.Bounds.size(); i++) {
            double Dist = this.Bounds.get(i).Distance(Polygon);
            if (Ret == -1 || Ret > Dist) {
                Ret = Dist;
            }
        }
        return Ret;
    }

    /**
     * Minimum over every pair of bounds; holes are ignored, and -1 comes back if either set has no
     * bounds.
     */
    public double Distance(GeoPolygonSet PolygonSet) {
        double Ret = -1;

        if (this.Bounds.size() != 0) {
            for (int i = 0; i < this.Bounds.size(); i++) {
                if (PolygonSet.Bounds.size() != 0) {
                    for (int j = 0; j < PolygonSet.Bounds.size(); j++) {
                        double Dist = Bounds.get(i).Distance(PolygonSet.Bounds.get(j));
                        if (Ret == -1 || Dist < Ret) {
                            Ret = Dist;
                        }
                    }
                }
            }
        }
        return Ret;
    }

    /**
     * Bound[0] is passed to each bound's PtInPolygon so the caller sees what that test wrote.
     * Holes use a separate Temp array so their results do not overwrite it. Only the first
     * containing bound is considered: a hole containing the point then gives false, otherwise the
     * loop breaks with true.
     */
    public boolean PtInPolygonSet(GeoPoint p, boolean[] Bound) {
        boolean Ret = false;

        if (this.Bounds.size() != 0) {
            for (int i = 0; i < this.Bounds.size(); i++)
                if (this.Bounds.get(i).PtInPolygon(p, Bound)) {
                    Ret = true;
                    if (this.Holes.size() != 0) {
                        boolean[] Temp = {false};
                        for (int j = 0; j < this.Holes.size(); j++)
                            if (this.Holes.get(j).PtInPolygon(p, Temp))
                                return false;
                    }
                    break;
                }
        }
        return Ret;
    }

    /**
     * Shifts holes by the same offset as bounds so they stay aligned with the region they cut.
     */
    public void Offset(GeoPoint p) {
        if (this.Bounds.size() != 0) {
            for (int i = 0; i < this.Bounds.size(); i++) {
                this.Bounds.get(i).Offset(p);
            }
        }
        if (this.Holes.size() != 0) {
            for (int i = 0; i < this.Holes.size(); i++) {
                this.Holes.get(i).Offset(p);
            }
        }
    }

    /**
     * Counts points in every polygon, but holes are added only when at least one bound exists; the
     * sum is a long so large sets do not overflow int.
     */
    public long GetPointCount() {
        long Ret = 0;
        if (this.Bounds.size() != 0) {
            for (int i = 0; i < this.Bounds.size(); i++) {
                Ret += this.Bounds.get(i).size();
            }
            if (this.Holes.size() != 0) {
                for (int i = 0; i < this.Holes.size(); i++) {
                    Ret += this.Holes.get(i).size();
                }
            }
        }
        return Ret;
    }

    /**
     * Unweighted mean of bound centres, ignoring holes and polygon size: centres (0,0) and (4,2)
     * give (2,1). With no bounds the new default GeoPoint is returned.
     */
    public GeoPoint GetCenter() {
        GeoPoint Ret = new GeoPoint();

        if (this.Bounds.size() != 0) {
            for (int i = 0; i < this.Bounds.size(); i++) {
                GeoPoint _Center = this.Bounds.get(i).GetCenter();
                Ret.x += _Center.x;
                Ret.y += _Center.y;
            }
            Ret.x /= this.Bounds.size();
            Ret.y /= this.Bounds.size();
        }
        return Ret;
    }

    /**
     * Any exception from Utility.ToPolygonSet is turned into a false return instead of being
     * thrown.
     */
    public boolean FromGeoJson(String Json) {
        boolean ret = true;

        try {
            Utility.ToPolygonSet(Json, this);
        } catch (Exception e) {
            ret = false;
        }

        return ret;
    }

    /**
     * A JSONException yields the empty string, so callers must treat "" as failure.
     */
    public String ToGeoJson(boolean IncludeZ) {
        String json = "";
        try {
            json = Utility.ToGeoJson(this, IncludeZ);
        } catch (JSONException err) {
        }
        return json;
    }

    /**
     * Index 0 holds one buffer per bound and index 1 one per hole, the layout FromGeoBuffer reads
     * back.
     */
    public ArrayList<double[]>[] ToGeoBuffer() {
        ArrayList<double[]> PolygonSetBounds = new ArrayList<double[]>();
        ArrayList<double[]> PolygonSetHoles = new ArrayList<double[]>();

        for (int i = 0; i < this.Bounds.size(); i++) {
            PolygonSetBounds.add(this.Bounds.get(i).ToGeoBuffer());
        }

        for (int i = 0; i < this.Holes.size(); i++) {
            PolygonSetHoles.add(this.Holes.get(i).ToGeoBuffer());
        }

        ArrayList<double[]>[] Ret = new ArrayList[]{PolygonSetBounds, PolygonSetHoles};
        return Ret;
    }

    /**
     * Clears both lists first so the buffer replaces, rather than extends, the current shape. The
     * array needs at least two entries, bounds then holes. The locals shadow the fields, hence the
     * explicit this. Returns this for chaining.
     */
    public GeoPolygonSet FromGeoBuffer(ArrayList<double[]>[] GeoBuffer) {
        this.Bounds.clear();
        this.Holes.clear();

        ArrayList<double[]> Bounds = GeoBuffer[0];
        ArrayList<double[]> Holes = GeoBuffer[1];

        for (int i = 0; i < Bounds.size(); i++) {
            GeoPolygon Polygon = new GeoPolygon();
            // Stores whatever GeoPolygon.FromGeoBuffer returns, not necessarily the Polygon
            // created on the line above.
            this.Bounds.add(Polygon.FromGeoBuffer(Bounds.get(i)));
        }

        for (int i = 0; i < Holes.size(); i++) {
            GeoPolygon Polygon = new GeoPolygon();
            this.Holes.add(Polygon.FromGeoBuffer(Holes.get(i)));
        }

        return this;
    }

}
