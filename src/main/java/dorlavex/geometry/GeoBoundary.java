package dorlavex.geometry;

import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * 邊界
 */
public class GeoBoundary {
    //region member
    /**
     * The northwest-most coordinates of the extent(北緯).
     */
    public double north;
    /**
     * The northeast-most coordinates of the extent(東經).
     */
    public double east;
    /**
     * The southeast-most coordinates of the extent(南緯).
     */
    public double south;
    /**
     * The southwest-most coordinates of the extent(西經).
     */
    public double west;
    //endregion

    //region Protected Methods
    protected void RemoveDupData(ArrayList<Double> Buffer) {
        // Walks backwards so that removing index i never shifts entries not yet visited. The first
        // occurrence of each value is kept. NaN is never equal to itself, so NaNs are all kept,
        // while -0.0 and 0.0 count as duplicates.
        if (Buffer.size() > 1) {
            for (int i = Buffer.size() - 1; i >= 1; i--) {
                boolean Exist = false;
                for (int j = 0; j < i; j++) {
                    if (Buffer.get(i).doubleValue() == Buffer.get(j).doubleValue()) {
                        Exist = true;
                        break;
                    }
                }
                if (Exist) {
                    Buffer.remove(i);
                }
            }
        }
    }

    /**
     * Ascending exchange sort, done in place. The comparison unboxes the values, so a null element
     * throws.
     */
    protected void SortData(ArrayList<Double> Buffer) {
        if (Buffer.size() > 1) {
            for (int i = 0; i < Buffer.size() - 1; i++) {
                for (int j = i + 1; j < Buffer.size(); j++) {
                    if (Buffer.get(i) > Buffer.get(j)) {
                        double temp = Buffer.get(i);
                        Buffer.set(i, Buffer.get(j));
                        Buffer.set(j, temp);
                    }
                }
            }
        }
    }
    //endregion

    //region Constructor
    /**
     * 建構子
     */
    public GeoBoundary() {
        west = 0;
        south = 0;
        east = 0;
        north = 0;
    }

    /**
     * 建構子
     *
     * @param a_west  The X-coordinate of west.
     * @param a_south The Y-coordinate of south.
     * @param a_east  The X-coordinate of east.
     * @param a_north The Y-coordinate of north.
     */
    public GeoBoundary(double a_west, double a_south, double a_east, double a_north) {
        west = a_west;
        south = a_south;
        east = a_east;
        north = a_north;
    }

    /**
     * 建構子
     *
     * @param WSEN Data buffer [0]west, [1]south, [2]east, [3]north
     */
    public GeoBoundary(double[] WSEN) {
        // Needs at least four elements, in west, south, east, north order.
        west = WSEN[0];
        south = WSEN[1];
        east = WSEN[2];
        north = WSEN[3];
    }

    /**
     * 建構子
     */
    public GeoBoundary(GeoBoundary Boundary) { CopyFrom(Boundary); }
    //endregion

    //region Utility
    /**
     * check BoundaryArray1 includes BoundaryArray2
     *
     * @param BoundaryArray1 boundary array 1.
     * @param BoundaryArray2 boundary array 2.
     * @return true:is include
     */
    public static boolean BoundaryArrayInclude(double[] BoundaryArray1, double[] BoundaryArray2) {
        boolean Ret = false;
        double
                west1 = BoundaryArray1[0],
                east1 = BoundaryArray1[2],
                north1 = BoundaryArray1[3],
                south1 = BoundaryArray1[1],
                west2 = BoundaryArray2[0],
                east2 = BoundaryArray2[2],
                north2 = BoundaryArray2[3],
                south2 = BoundaryArray2[1];

        // Each axis is normalised before comparing, so flipped arrays (west > east or north <
        // south) still work. Edges are inclusive, so equal boxes count as included.
        if (west1 > east1) {
            double temp = west1;
            west1 = east1;
            east1 = temp;
        }
        if (north1 > south1) {
            double temp = north1;
            north1 = south1;
            south1 = temp;
        }
        if (west2 > east2) {
            double temp = west2;
            west2 = east2;
            east2 = temp;
        }
        if (north2 > south2) {
            double temp = north2;
            north2 = south2;
            south2 = temp;
        }

        if (west1 <= west2 && east1 >= east2 && north1 <= north2 && south1 >= south2) {
            Ret = true;
        }

        return Ret;
    }
    //endregion

    //region Public Methods
    /**
     * copy data from boundary
     * @param Boundary
     */
    public void CopyFrom(GeoBoundary Boundary) {
        west = Boundary.west;
        south = Boundary.south;
        east = Boundary.east;
        north = Boundary.north;
    }

    /**
     * copy data from boundary
     * @param west  The X-coordinate of west.
     * @param south The Y-coordinate of south.
     * @param east  The X-coordinate of east.
     * @param north The Y-coordinate of north.
     */
    public void CopyFrom(double west, double south, double east, double north) {
        this.west = west;
        this.south = south;
        this.east = east;
        this.north = north;
    }

    /**
     * copy a geo boundary
     * @return
     */
    public GeoBoundary Clone() { return new GeoBoundary(this); }

    /**
     * ToArray
     * @return Data buffer [0]west, [1]south, [2]east, [3]north
     */
    public double[] ToArray() {
        double[] Ret = {west, south, east, north};
        return Ret;
    }

    /**
     * check data is equal or not
     * @param Boundary
     * @return true:equal
     */
    public boolean Equal(GeoBoundary Boundary) {
        // Exact comparison with no tolerance.
        return (west == Boundary.west && south == Boundary.south && east == Boundary.east && north == Boundary.north);
    }

    /**
     * check data is not equal or not
     * @param Boundary
     * @return true:not equal
     */
    public boolean NotEqual(GeoBoundary Boundary) { return !Equal(Boundary); }

    /**
     * get width of boundary
     * @return
     */
    public double GetWidth() { return Math.abs(east - west); }

    /**
     * get height of boundary
     * @return
     */
    public double GetHeight() { return Math.abs(north - south); }

    /**
     * get center point of boundary
     * @return
     */
    public GeoPoint GetCenter() {
        return new GeoPoint((west + east) / 2, (south + north) / 2);
    }

    /**
     * check become empty boundary
     * @return
     */
    public boolean IsEmpty() {
        // A box of zero width or zero height, such as a single line, counts as empty.
        return (GetWidth() == 0 || GetHeight() == 0);
    }

    /**
     * set boundary is NULL
     */
    public void SetNULL() {
        west = 0;
        south = 0;
        east = 0;
        north = 0;
    }

    /**
     * SetNegativeInfinity
     */
    public void SetNegativeInfinity() {
        // Inverted infinite box, so the first Expand sets all four sides to that point. Example:
        // Expand(3,4) gives west=east=3, south=north=4. Until then GetWidth is infinite, so
        // IsEmpty is false.
        west = south = Double.POSITIVE_INFINITY;
        east = north = Double.NEGATIVE_INFINITY;
    }

    /**
     * Expand a rectangle by a point
     * @param p the point for expand rectangle
     */
    public void Expand(GeoPoint p) {
        // Treats west/south as the minimum and east/north as the maximum.
        west = Math.min(p.x, west);
        north = Math.max(p.y, north);
        east = Math.max(p.x, east);
        south = Math.min(p.y, south);
    }

    /**
     * Expand a rectangle by a coordinate
     * @param x coordinate x
     * @param y coordinate y
     */
    public void ExpandXY(double x, double y) {
        west = Math.min(x, west);
        north = Math.max(y, north);
        east = Math.max(x, east);
        south = Math.min(y, south);
    }

    /**
     * check point include in boundary
     * @param x
     * @param y
     * @return
     */
    public boolean PtXYInRect(double x, double y) {
        // Inclusive edges with no tolerance. It only matches when west <= east and south <= north.
        return (x >= west && x <= east && y >= south && y <= north);
    }

    /**
     * 點是否在範圍內,有計算容忍值
     *
     * @param p GeoPoint
     * @return true:inside rect
     */
    public boolean PtInRect(GeoPoint p) {
        // The centre/half-extent test works whatever the orientation. The tolerance is in
        // coordinate units. Example: for 0..10, x = 10.0000005 is accepted.
        final double Threshold = 0.000001;   //容忍值

        GeoPoint _Center = GetCenter();
        return (Math.abs(p.x - _Center.x) <= GetWidth() / 2 + Threshold && Math.abs(p.y - _Center.y) <= GetHeight() / 2 + Threshold);
    }

    //region IntersectRect
    /**
     * 兩矩形是否有相交
     *
     * @param Rect
     * @return true:intersect
     */
    public boolean IntersectRect(GeoBoundary Rect) {
        GeoPoint
                _Center1 = GetCenter(),
                _Center2 = Rect.GetCenter();
        // Strict comparison, so boxes that only touch do not intersect. Example: x ranges 0..1 and
        // 1..2 have centres 1 apart and half-widths summing to 1, and 1 < 1 is false.
        return (Math.abs(_Center1.x - _Center2.x) < GetWidth() / 2 + Rect.GetWidth() / 2 &&
                Math.abs(_Center1.y - _Center2.y) < GetHeight() / 2 + Rect.GetHeight() / 2);
    }

    /**
     * 取出兩矩形相交的範圍
     *
     * @param Rect1
     * @param Rect2
     * @return false:do not intersect
     */
    public boolean IntersectRect(GeoBoundary Rect1, GeoBoundary Rect2) {
        // The result is written into this. On a false return, the x values of this may already
        // have been overwritten.
        boolean Ret = false;
        if (Rect1.IntersectRect(Rect2))  //有Rect而線、線而Point的比較
        {
            Ret = true;

            ArrayList<Double> Buffer = new ArrayList<>();
            //x
            Buffer.add(Rect1.west);
            Buffer.add(Rect1.east);
            Buffer.add(Rect2.west);
            Buffer.add(Rect2.east);
            // The distinct edges are sorted, then each gap between neighbours is kept if its
            // midpoint lies strictly inside both boxes. Example: 0..4 and 2..6 give [0,2,4,6] with
            // midpoints 1, 3 and 5. Only 3 passes, so west=2 and east=4.
            RemoveDupData(Buffer);
            SortData(Buffer);
            // With a single distinct value, this keeps its previous x values.
            if (Buffer.size() > 1) {
                boolean First = true;
                double
                        Center,
                        Center1 = (Rect1.west + Rect1.east) / 2,
                        HelfRaduis1 = Rect1.GetWidth() / 2,
                        Center2 = (Rect2.west + Rect2.east) / 2,
                        HelfRaduis2 = Rect2.GetWidth() / 2;
                for (int i = 0; i < Buffer.size() - 1; i++) {
                    Center = (Buffer.get(i) + Buffer.get(i + 1)) / 2;
                    if (Math.abs(Center - Center1) < HelfRaduis1 && Math.abs(Center - Center2) < HelfRaduis2) {
                        if (First) {
                            First = false;
                            this.west = Buffer.get(i);
                        }
                        this.east = Buffer.get(i + 1);
                    } else {
                        // The overlap is one contiguous run of gaps, so the first failure after it
                        // ends the scan.
                        if (First == false) {
                            break;
                        }
                    }
                }
                // No gap lies inside both boxes.
                if (First == true) {
                    return false;
                }
            }   //兩者一樣不用動
            Buffer.clear();
            //y
            Buffer.add(Rect1.north);
            Buffer.add(Rect1.south);
            Buffer.add(Rect2.north);
            Buffer.add(Rect2.south);
            RemoveDupData(Buffer);
            SortData(Buffer);
            if (Buffer.size() > 1) {
                boolean First = true;
                double
                        Center,
                        Center1 = (Rect1.north + Rect1.south) / 2,
                        HelfRaduis1 = Rect1.GetHeight() / 2,
                        Center2 = (Rect2.north + Rect2.south) / 2,
                        HelfRaduis2 = Rect2.GetHeight() / 2;
                for (int i = 0; i < Buffer.size() - 1; i++) {
                    Center = (Buffer.get(i) + Buffer.get(i + 1)) / 2;
                    if (Math.abs(Center - Center1) < HelfRaduis1 && Math.abs(Center - Center2) < HelfRaduis2) {
                        if (First) {
                            First = false;
                            // Ascending order leaves north below south here. The swap further down
                            // restores the orientation.
                            this.north = Buffer.get(i);
                        }
                        this.south = Buffer.get(i + 1);
                    } else {
                        if (First == false) {
                            break;
                        }
                    }
                }
                if (First == true) {
                    return false;
                }
            }
            Buffer.clear();
            //還原xy正確位置
            if ((this.east - this.west) * (Rect1.east - Rect1.west) < 0) {
                double temp = this.west;
                this.west = this.east;
                this.east = temp;
            }
            // Example: Rect1 north=4, south=0 and Rect2 north=6, south=2 fill north=2, south=4.
            // Then (4-2)*(0-4) < 0, so they are swapped to north=4, south=2.
            if ((this.south - this.north) * (Rect1.south - Rect1.north) < 0) {
                double temp = this.north;
                this.north = this.south;
                this.south = temp;
            }
        }
        return Ret;
    }

    /**
     * 取出兩矩形相交的範圍,如沒有相交會回傳NULL
     *
     * @param Rect1
     * @param Rect2
     * @return
     */
    public static GeoBoundary DoIntersectRect(GeoBoundary Rect1, GeoBoundary Rect2) {
        // A fresh object keeps partial writes from a failed intersection away from callers. The
        // result is null when the boxes only touch.
        GeoBoundary Ret = new GeoBoundary();
        if (Ret.IntersectRect(Rect1, Rect2)) {
            return Ret;
        }
        return null;
    }
    //endregion

    /**
     * check the boundary include the rect or not.
     *
     * @param Rect
     * @return
     */
    public boolean Include(GeoBoundary Rect) {
        double
                west1 = this.west,
                east1 = this.east,
                north1 = this.north,
                south1 = this.south,
                west2 = Rect.west,
                east2 = Rect.east,
                north2 = Rect.north,
                south2 = Rect.south;

        // Same normalisation as BoundaryArrayInclude, so the result does not depend on
        // orientation. Edges are inclusive.
        if (west1 > east1) {
            double temp = west1;
            west1 = east1;
            east1 = temp;
        }
        if (north1 > south1) {
            double temp = north1;
            north1 = south1;
            south1 = temp;
        }
        if (west2 > east2) {
            double temp = west2;
            west2 = east2;
            east2 = temp;
        }
        if (north2 > south2) {
            double temp = north2;
            north2 = south2;
            south2 = temp;
        }

        if (west1 <= west2 && east1 >= east2 && north1 <= north2 && south1 >= south2) {
            return true;
        }
        return false;
    }

    /**
     * 兩個rect聯集成新的rect
     *
     * @param Rect
     */
    public void Union(GeoBoundary Rect) {
        //x
        ArrayList<Double> Values = new ArrayList<>();
        Values.add(this.west);
        Values.add(this.east);
        Values.add(Rect.west);
        Values.add(Rect.east);
        SortData(Values);
        // The result spans the smallest to largest of all four values. It is ascending if either
        // input is ascending, otherwise descending. Example: zero-width 1..1 and 5..5 give west=5,
        // east=1.
        if (this.west < this.east || Rect.west < Rect.east){
            this.west = Values.get(0);
            this.east = Values.get(3);
        }else{
            this.west = Values.get(3);
            this.east = Values.get(0);
        }
        Values.clear();
        //y
        Values.add(this.north);
        Values.add(this.south);
        Values.add(Rect.north);
        Values.add(Rect.south);
        SortData(Values);
        // North/south follow the same rule: north is the lower value if either input has north <
        // south.
        if (this.north < this.south || Rect.north < Rect.south){
            this.north = Values.get(0);
            this.south = Values.get(3);
        }else{
            this.north = Values.get(3);
            this.south = Values.get(0);
        }
        Values.clear();
    }

    /**
     * Inflate or reduce the size of a GEO_Rect structure
     *
     * @param scale 0~1:Expansion is reduced , >1:Expansion
     */
    public void Scale(double scale) {
        GeoPoint _Center = GetCenter();
        double
                DeltaX = GetWidth() * scale / 2,
                DeltaY = GetHeight() * scale / 2;
        // Each side keeps its direction from the centre through the sign of (side - centre), and
        // the half-size becomes scale times the old one. Example: 0..10 with scale 2 gives -5..15.
        // Width and height must be nonzero, otherwise 0/0 gives NaN.
        west = _Center.x - ((_Center.x - west) * DeltaX / Math.abs(_Center.x - west));
        east = _Center.x + ((east - _Center.x) * DeltaX / Math.abs(east - _Center.x));
        north = _Center.y - ((_Center.y - north) * DeltaY / Math.abs(_Center.y - north));
        south = _Center.y + ((south - _Center.y) * DeltaY / Math.abs(south - _Center.y));
    }

    /**
     * Deflate a rectangle by a specified width and height
     *
     * @param DeltaX width of the rectangle on both sides of the vertical axis to deflate.
     * @param DeltaY height of the rectangle on both sides of the horizontal axis to deflate.
     */
    public void Deflate(double DeltaX, double DeltaY) {
        // Assumes west <= east and south <= north; on a flipped box the sides move outward
        // instead. Deflating by more than half the size flips the box.
        west += DeltaX;
        east -= DeltaX;
        south += DeltaY;
        north -= DeltaY;
    }

    /**
     * Inflate a rectangle by a specified width and height
     *
     * @param DeltaX width of the rectangle on both sides of the vertical axis to inflate.
     * @param DeltaY height of the rectangle on both sides of the horizontal axis to inflate.
     */
    public void Inflate(double DeltaX, double DeltaY) {
        // Example: Inflate(1,1) on 0..10 gives -1..11.
        west -= DeltaX;
        east += DeltaX;
        south -= DeltaY;
        north += DeltaY;
    }

    /**
     * Offset rectangle by a specified width and height
     *
     * @param DeltaX
     * @param DeltaY
     */
    public void Offset(double DeltaX, double DeltaY) {
        west += DeltaX;
        east += DeltaX;
        south += DeltaY;
        north += DeltaY;
    }

    public void Offset(GeoPoint p) { Offset(p.x, p.y); }
    //endregion

    /**
     * 擴張四個邊到整數
     */
    public void ExpandToInteger() {

        // The lower side of each axis takes the integer part from modf. The upper side adds one
        // when modf returns a nonzero value. Which side is lower is decided per axis, so flipped
        // boxes are handled.
        int[] Int = new int[1];
        if (this.west <= this.east) {
            dorlavex.common.Utility.modf(this.west, Int);
            this.west = Int[0];
            if (dorlavex.common.Utility.modf(this.east, Int) == 0) {
                this.east = Int[0];
            } else {
                this.east = Int[0] + 1;
            }
        } else {
            dorlavex.common.Utility.modf(this.east, Int);
            this.east = Int[0];
            if (dorlavex.common.Utility.modf(this.west, Int) == 0) {
                this.west = Int[0];
            } else {
                this.west = Int[0] + 1;
            }
        }
        if (this.south <= this.north) {
            dorlavex.common.Utility.modf(this.south, Int);
            this.south = Int[0];
            if (dorlavex.common.Utility.modf(this.north, Int) == 0) {
                this.north = Int[0];
            } else {
                this.north = Int[0] + 1;
            }
        } else {
            dorlavex.common.Utility.modf(this.north, Int);
            this.north = Int[0];
            if (dorlavex.common.Utility.modf(this.south, Int) == 0) {
                this.south = Int[0];
            } else {
                this.south = Int[0] + 1;
            }
        }
    }

    /**
     * 縮小四個邊到整數
     */
    public void ContractionToInteger() {
        // Mirror of ExpandToInteger: here the upper side takes the integer part and the lower side
        // may add one.
        int[] Int = new int[1];
        if (this.west <= this.east) {
            dorlavex.common.Utility.modf(this.east, Int);
            this.east = Int[0];
            if (dorlavex.common.Utility.modf(this.west, Int) == 0) {
                this.west = Int[0];
            } else {
                this.west = Int[0] + 1;
            }
        } else {
            dorlavex.common.Utility.modf(this.west, Int);
            this.west = Int[0];
            if (dorlavex.common.Utility.modf(this.east, Int) == 0) {
                this.east = Int[0];
            } else {
                this.east = Int[0] + 1;
            }
        }
        if (this.south <= this.north) {
            dorlavex.common.Utility.modf(this.north, Int);
            this.north = Int[0];
            if (dorlavex.common.Utility.modf(this.south, Int) == 0) {
                this.south = Int[0];
            } else {
                this.south = Int[0] + 1;
            }
        } else {
            dorlavex.common.Utility.modf(this.south, Int);
            this.south = Int[0];
            if (dorlavex.common.Utility.modf(this.north, Int) == 0) {
                this.north = Int[0];
            } else {
                this.north = Int[0] + 1;
            }
        }
    }
    //endregion

    //region Geojson
    /**
     * To RECT
     * @return
     */
    public Rect toRect() {
        // North is passed as the Android top. The int cast truncates toward zero (2.7 gives 2,
        // -2.7 gives -2), saturates outside the int range and turns NaN into 0.
        return new Rect((int)west, (int)north, (int)east, (int)south);
    }

    /**
     * To RECTF
     * @return
     */
    public RectF toRectF() {
        // Float keeps about seven significant digits, so large coordinates lose precision.
        return new RectF((float)west, (float)north, (float)east, (float)south);
    }

    public boolean FromGeoJson(String Json) {
        boolean ret = true;
        // Any exception, including unchecked ones, is reported as false.
        try {
            Utility.ToBoundary(Json, this);
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    /**
     * To GeoJson string
     * @return
     */
    public String ToGeoJson() {
        String json = "";
        // A JSONException is swallowed and the initial empty value is returned.
        try { json = Utility.ToGeoJson(this); }
        catch (JSONException e) { }
        return json;
    }
    //endregion Geojson

    //region toString
    /**
     * To String
     * @return
     */
    @Override
    public String toString(){
        return "west:" + this.west + ", south:" + this.south + ", east:" + this.east + ", north:" + this.north;
    }

    //endregion
}
