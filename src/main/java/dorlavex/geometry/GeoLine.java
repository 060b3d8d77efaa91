package dorlavex.geometry;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * A directed segment From→To in the x-y plane. Classify, the intersection tests and the distances
 * read only x and y, so z never affects a result.
 */
public class GeoLine {
	public GeoPoint From = new GeoPoint(); // 從
	public GeoPoint To = new GeoPoint(); // 到

	// 函數型態:建構子
	// 功    能:生出空白線段物件
	// 參    數:無
	// 傳回資料:無
	public GeoLine() {
	}

	// 函數型態:建構子
	// 功    能:將傳入之線段物件的資料複製至本物件
	// 參    數:GeoLine Line - 要被複製的線段物件
	// 傳回資料:無
	public GeoLine(GeoLine Line) {
		CopyFrom(Line);
	}

	// 函數型態:建構子
	// 功    能:生出線段物件
	// 參    數:GeoPoint From - 線段的起點
	// GeoPoint To - 線段的終點
	// 傳回資料:無
	public GeoLine(GeoPoint From, GeoPoint To) {
		// Copies coordinates, so later changes to the passed points do not move this segment.
		this.From.CopyFrom(From);
		this.To.CopyFrom(To);
	}

	// 函數型態:公用函數
	// 功    能:將傳入之線段物件的資料複製至本線段物件內
	// 參    數:GeoLine Line - 要被複製的線段物件
	// 傳回資料:無
	public void CopyFrom(GeoLine Line) {
		From.CopyFrom(Line.From);
		To.CopyFrom(Line.To);
	}

	// 函數型態:公用函數
	// 功    能:複製並傳回本線段物件
	// 參    數:無
	// 傳回資料:GeoLine - 傳回生出來的線段
	public GeoLine Clone() {
		return new GeoLine(this);
	}

	// 函數型態:內部函數
	// 功        能:計算兩線段之相交型態與交點
	// 參        數:GeoLine e - 要進行相交的線段
	// double[] t - 傳回參數值的陣列
	// 傳回資料:GEO_STATUS - 傳回兩線段的相交狀態
	// 說        明:若相交,則交點為this->From+t*(this->To-this->From)
	protected GEO_STATUS LineIntersect(GeoLine e, double[] t) {
		GeoPoint a, b, c, d;
		a = new GeoPoint(From);
		b = new GeoPoint(To);
		c = new GeoPoint(e.From);
		d = new GeoPoint(e.To);

		GeoPoint center;
		center = GeoPoint.times(GeoPoint.plus(GeoPoint.plus(GeoPoint.plus(a, b), c), d), 0.25); // 重心
		GeoPoint n;
		// n is perpendicular to e: (dy, -dx) of d-c. denom = n·(b-a) is zero exactly when this
		// segment runs parallel to e.
		n = new GeoPoint(GeoPoint.minus(d, c).y, GeoPoint.minus(c, d).x); // 計算一法向量
		// 尋找四個點中最大的點值
		double MaxValue = Math.abs(a.x);
		if (Math.abs(a.y) > MaxValue)
			MaxValue = Math.abs(a.y);
		if (Math.abs(b.x) > MaxValue)
			MaxValue = Math.abs(b.x);
		if (Math.abs(b.y) > MaxValue)
			MaxValue = Math.abs(b.y);
		if (Math.abs(c.x) > MaxValue)
			MaxValue = Math.abs(c.x);
		if (Math.abs(c.y) > MaxValue)
			MaxValue = Math.abs(c.y);
		if (Math.abs(d.x) > MaxValue)
			MaxValue = Math.abs(d.x);
		if (Math.abs(d.y) > MaxValue)
			MaxValue = Math.abs(d.y);
		// The parallel cutoff scales with the largest coordinate. If that coordinate is 1e5, the
		// cutoff is 1e-5.
		MaxValue /= 1e10;
		// 決斷兩線平行
		double denom = Utility.dotProduct(n, GeoPoint.minus(b, a));
		if (Math.abs(denom) < MaxValue) {
			// 計算兩線段是否共線
			double Dist;
			double x1 = e.From.x, y1 = e.From.y;
			double x2 = e.To.x, y2 = e.To.y;
			double _a = (y2 - y1);
			double _b = -(x2 - x1);
			double _c = ((x2 - x1) * y1 - (y2 - y1) * x1);
			// Distance from this.From to the infinite line through e. Under the cutoff, the two
			// lines count as the same line.
			Dist = Math.abs(From.x * _a + From.y * _b + _c) / Math.sqrt(_a * _a + _b * _b);
			if (Dist < MaxValue)
				return GEO_STATUS.COLLINEAR;
			// 計算this在c,d構成的直線方程式左方之右方
			GEO_STATUS GeoStatus;
			GeoStatus = e.Classify(From);
			switch (GeoStatus) {
			case LEFT:
			case RIGHT:
				return GEO_STATUS.PARALLEL;
			default:
				return GEO_STATUS.COLLINEAR;
			}
		}
		// 計算參數值
		t[0] = -Utility.dotProduct(n, GeoPoint.minus(a, c)) / denom;
		return GEO_STATUS.SKEW;

	}

	// 函例型態:公用函數
	// 功        能:計算傳入之點坐標在本線段物件左右位置
	// 參        數:GeoPoint p - 要計算的點坐標
	// 傳回資料:GEO_STATUS - 傳回點坐標與線段的狀態
	public GEO_STATUS Classify(GeoPoint p) {
		GeoPoint p2;
		p2 = new GeoPoint(p);

		GeoPoint a, b;
		a = GeoPoint.minus(To, From);
		b = GeoPoint.minus(p2, From);

		// sa is the cross product of (To-From) and (p-From). A positive value means p lies left of
		// the direction From→To. The tolerance is the largest component divided by 1e6.
		double sa = a.x * b.y - b.x * a.y;

		double MaxValue = Math.abs(a.x);
		if (Math.abs(a.y) > MaxValue)
			MaxValue = Math.abs(a.y);
		if (Math.abs(b.x) > MaxValue)
			MaxValue = Math.abs(b.x);
		if (Math.abs(b.y) > MaxValue)
			MaxValue = Math.abs(b.y);
		MaxValue /= 1e6;

		if (sa > MaxValue)
			return GEO_STATUS.LEFT;
		if (sa < -MaxValue)
			return GEO_STATUS.RIGHT;
		// Order matters. Off-line points are settled first. BEHIND (opposite the direction) comes
		// before BEYOND (longer than the segment), and both come before the endpoint matches. Only
		// on-line points inside the segment reach BETWEEN.
		if (((a.x * b.x) < -MaxValue) || ((a.y * b.y) < -MaxValue))
			return GEO_STATUS.BEHIND;
		if (a.GetLength() < b.GetLength())
			return GEO_STATUS.BEYOND;
		if (From.IsEqual(p2))
			return GEO_STATUS.ORIGIN;
		if (To.IsEqual(p2))
			return GEO_STATUS.DESTINATION;
		return GEO_STATUS.BETWEEN;
	}

	// 函例型態:公用函數
	// 功        能:計算兩線段之相交型態與交點
	// 參        數:GeoLine e - 要進行相交的線段
	// double[] t - 傳回參數值的陣列
	// 傳回資料:GEO_STATUS - 傳回兩線段的相交狀態
	// 說        明:同LineIntersect之功能,並將交點範圍縮小在線段中
	public GEO_STATUS Intersect(GeoLine e, double[] t) {
		double ErrorRange = Utility.ErrorRange;

		double[] s = new double[1];
		// Only this first call, which measures the parameter along e, decides parallel or
		// collinear. The second call just fills t for this segment.
		GEO_STATUS crossType = e.LineIntersect(this, s);
		if ((crossType == GEO_STATUS.COLLINEAR) || (crossType == GEO_STATUS.PARALLEL))
			return crossType;

		LineIntersect(e, t);

		double s_ErrorRange;
		// The tolerance is converted to parameter units. For a segment of length 10 it becomes
		// ErrorRange/10, so each end gets a band of ErrorRange in distance.
		s_ErrorRange = ErrorRange / e.GetLength();
		double t_ErrorRange;
		t_ErrorRange = ErrorRange / GetLength();
		if ((s[0] < -s_ErrorRange) || (s[0] > (1 + s_ErrorRange)) // 交點不在兩線段範圍內
				|| !((-t_ErrorRange <= t[0]) && (t[0] <= (1 + t_ErrorRange))))
			return GEO_STATUS.SKEW_NO_CROSS;
		return GEO_STATUS.SKEW_CROSS;

	}

	// 函例型態:公用函數
	// 功        能:計算兩線段之相交型態與交點
	// 參        數:GeoLine e - 要進行相交的線段
	// GeoPoint p - 傳回交點坐標
	// 傳回資料:GEO_STATUS - 傳回相交的狀態
	public GEO_STATUS Intersect(GeoLine e, GeoPoint p) {
		double[] t = new double[1];
		GEO_STATUS Ret;

		Ret = Intersect(e, t);
		if ((Ret == GEO_STATUS.COLLINEAR) || (Ret == GEO_STATUS.PARALLEL))
			return Ret;
		GeoPoint v;
		v = GeoPoint.minus(To, From);
		// For SKEW_NO_CROSS, p is still written, as the point on this segment's infinite line. For
		// COLLINEAR and PARALLEL, p is left untouched.
		p.CopyFrom(GeoPoint.plus(From, GeoPoint.times(v, t[0])));
		return Ret;
	}

	// 函數型態:公用函數
	// 功        能:計算線段之 極角
	// 參        數:無
	// 傳回資料:double - 線段之 極角(度)
	// 說        明:若傳回-1,表示線段長度為零
	public double GetPolarAngle() {
		return GeoPoint.minus(To, From).GetPolarAngle();
	}

	// 函數型態:公用函數
	// 功        能:以中點為中心旋轉線段90度
	// 參        數:無
	// 傳回資料:無
	public void Rot() {
		GeoPoint m, v, n;
		m = GeoPoint.times(GeoPoint.plus(From, To), 0.5);
		v = GeoPoint.minus(To, From);
		n = new GeoPoint(v.y, -v.x);
		// From and To become new objects, so references held to the old points stop following the
		// segment, and z becomes 0. Length is kept and the direction turns by (v.y, -v.x).
		From = GeoPoint.minus(m, GeoPoint.times(n, 0.5));
		To = GeoPoint.plus(m, GeoPoint.times(n, 0.5));
	}

	// 函數型態:公用函數
	// 功        能:線段之起點與終點交換
	// 參        數:無
	// 傳回資料:無
	public void Flip() {
		// Two quarter turns about the midpoint swap the endpoints.
		Rot();
		Rot();
	}

	// 函數型態:公用函數
	// 功        能:依據傳入之參數尋找線段上的對應點座標
	// 參        數:double t - 線段參數值
	// 傳回資料:GeoPoint - 回傳對應座標點
	// 說        明:0<=T<=1,若T=0表示為From點,T=1表示為To點
	public GeoPoint GetPoint(double t) {
		GeoPoint p = From;
		return GeoPoint.plus(p, GeoPoint.times(GeoPoint.minus(To, p), t));
	}

	// 函數型態:公用函數
	// 功        能:回傳最小可包圍線段之矩形
	// 參        數:無
	// 傳回資料:GeoBoundary - 最小可包圍線段之矩形
	public GeoBoundary GetBoundary() {
		GeoBoundary Ret = new GeoBoundary();
		if (From.x < To.x) {
			Ret.west = From.x;
			Ret.east = To.x;
		} else {
			Ret.west = To.x;
			Ret.east = From.x;
		}
		if (From.y < To.y) {
			Ret.south = From.y;
			Ret.north = To.y;
		} else {
			Ret.south = To.y;
			Ret.north = From.y;
		}
		return Ret;
	}

	// 函數型態:公用函數
	// 功        能:決斷本線段與另條線段是否相交
	// 參        數:GeoLine Line - 要判斷的線段
	// boolean EndPointIncluded - 是否包括線段兩端
	// double[] p - 傳回交點的參數值坐標
	// 傳回資料:boolean - 相交情況(true:相交)
	public boolean IsIntersect(GeoLine Line, boolean EndPointIncluded, double[] p) {
		// The box test rejects distant segments before any intersection math.
		boolean b = GetBoundary().IntersectRect(Line.GetBoundary());
		if (!b) // 外包矩形不相交
			return false;
		double[] t = new double[1];
		GEO_STATUS State = Intersect(Line, t);
		// p[0] is written before the status check, so it holds a value even when false is
		// returned.
		p[0] = t[0];
		if (State != GEO_STATUS.SKEW_CROSS) // 非斜交
			return false;
		if (EndPointIncluded) // 線段端點也列為相交
			return true;
		// Only exactly 0 or 1 counts as an endpoint here. The GeoPoint overload uses IsEqual's
		// tolerance instead.
		if ((t[0] == 0) || (t[0] == 1)) // 相交點在線段兩端
			return false;
		return true;
	}

	// 函數型態:公用函數
	// 功        能:決斷本線段與另條線段相交情況並回傳交點座標
	// 參        數:GeoLine Line - 要判斷的線段
	// boolean EndPointIncluded - 是否包括線段兩端
	// GeoPoint p - 傳回交點坐標
	// 傳回資料:boolean - 相交情況(true:相交)
	public boolean IsIntersect(GeoLine Line, boolean EndPointIncluded, GeoPoint p) {
		GeoBoundary Bound1, Bound2;
		Bound1 = GetBoundary();
		Bound2 = Line.GetBoundary();
		// Growing both boxes by 0.001 keeps the box of an axis-parallel segment, which has zero
		// width, from failing the test.
		Bound1.Inflate(0.001, 0.001);
		Bound2.Inflate(0.001, 0.001);
		boolean b = Bound1.IntersectRect(Bound2);
		if (!b)
			return false;

		GeoPoint point = new GeoPoint();
		GEO_STATUS State = Intersect(Line, point);
		// For parallel or collinear lines, p receives the untouched new point (0,0).
		p.CopyFrom(point);
		if (State != GEO_STATUS.SKEW_CROSS)
			return false;
		if (EndPointIncluded)
			return true;
		if (point.IsEqual(From) || point.IsEqual(To))
			return false;
		return true;
	}

	// 函數型態:公用函數
	// 功        能:計算點座標與線段之距離
	// 參        數:GeoPoint p - 所查詢之點
	// 傳回資料:double - 傳回點與線段之距離
	public double Distance(GeoPoint p) {
		GeoPoint Ret = new GeoPoint();
		return GetNearPoint(p, Ret);
	}

	// 函數型態:公用函數
	// 功        能:計算兩線段之距離
	// 參        數:GeoLine Line - 所查詢之線段
	// 傳回資料:double - 傳回兩線段之距離
	public double Distance(GeoLine Line) {
		double[] t = new double[1];
		GEO_STATUS tmp = Intersect(Line, t);
		// 決策是否相交
		if (tmp == GEO_STATUS.SKEW_CROSS)
			return 0;
		// 計算兩線段四端點的距離
		double Dist1 = Line.Distance(From);
		double Dist2 = Line.Distance(To);
		double Dist3 = Distance(Line.From);
		double Dist4 = Distance(Line.To);
		// 以尋找四個距離中最小的
		double Dist = Dist1;
		if (Dist2 < Dist)
			Dist = Dist2;
		if (Dist3 < Dist)
			Dist = Dist3;
		if (Dist4 < Dist)
			Dist = Dist4;
		return Dist;
	}

	// 函數型態:公用函數
	// 功        能:計算折線距離(利用折線之Distance函數)
	// 參        數:GeoPolyline Polyline - 所查詢之折線
	// 傳回資料:double - 傳回折線距離
	public double Distance(GeoPolyline Polyline) {
		return Polyline.Distance(this);
	}

	// 函數型態:公用函數
	// 功        能:計算線段與多邊形之距離
	// 參        數:GeoPolygon Polygon - 所查詢之多邊形
	// 傳回資料:double - 傳回多邊形距離
	public double Distance(GeoPolygon Polygon) {
		return Polygon.Distance(this);
	}

	// 函數型態:公用函數
	// 功        能:計算線段與多邊形之距離
	// 參        數:GeoPolygonSet PolygonSet - 所查詢之多邊形
	// 傳回資料:double - 傳回多邊形距離
	public double Distance(GeoPolygonSet PolygonSet) {
		GeoPolyline Polyline = new GeoPolyline(this);
		return PolygonSet.Distance(Polyline);
	}

	// 函數型態:公用函數
	// 功        能:取出點座標在線段上距離最近點之座標
	// 參        數:GeoPoint p - 所查詢之點的座標
	// GeoPoint Ret - 傳回點座標在線段上之最近座標
	// 傳回資料:double - 傳回點座標到最近座標的距離
	// 說        明:若為兩端點,最近點為端點,若為中間點,最近點為該點的正交座標點
	public double GetNearPoint(GeoPoint p, GeoPoint Ret) {
		GEO_STATUS Status = Classify(p);
		GeoPoint v, InterPoint;
		double Dist1, Dist2;
		GeoLine Line;
		switch (Status) {
		// 線外的點以平行向量形式產生一線段與求之垂足
		case LEFT:
		case RIGHT:
			// A rotated copy supplies the perpendicular direction v. The line is then moved to
			// start at p, so its crossing with this segment is the foot of the perpendicular.
			Line = new GeoLine(this);
			Line.Rot();
			v = GeoPoint.minus(Line.To, Line.From);
			Line.From.CopyFrom(p);
			Line.To = GeoPoint.plus(p, v);
			InterPoint = new GeoPoint();
			Intersect(Line, InterPoint);
			// 垂足在線段上
			if (From.IsEqual(InterPoint))
				Ret.CopyFrom(From);
			else if (To.IsEqual(InterPoint))
				Ret.CopyFrom(To);
			else if (((From.x - InterPoint.x) * (InterPoint.x - To.x) >= 0) && ((From.y - InterPoint.y) * (InterPoint.y - To.y) >= 0))
				Ret.CopyFrom(InterPoint);
			// 垂足在線段外以離線段端距離最短點為最近點
			else {
				Dist1 = From.Distance(p);
				Dist2 = To.Distance(p);
				Ret.CopyFrom((Dist1 < Dist2) ? From : To);
			}
			return Ret.Distance(p);
		case ORIGIN:
		case DESTINATION:
		case BETWEEN: // 點在線段上
			// Points that Classify places on the segment get distance 0 within its tolerance, and
			// Ret is p itself.
			Ret.CopyFrom(p);
			return 0.0;
		case BEHIND: // 計算點與From的距離
			Ret.CopyFrom(From);
			return From.Distance(p);
		case BEYOND: // 計算點與To的距離
			Ret.CopyFrom(To);
			return To.Distance(p);
		default:
			return -1.0;
		}
	}

	// 函數型態:公用函數
	// 功        能:決斷點座標在線段內或線段外
	// 參        數:GeoPoint p - 所查詢之點座標
	// 傳回資料:boolean - 點在線段上回傳true
	// 說        明:點座標距離線段不大於容許誤差時回傳true,否則回傳false
	public boolean PtInsideLine(GeoPoint p) {
		return (Distance(p) <= Utility.ErrorRange) ? true : false;
	}

	// 函數型態:公用函數
	// 功        能:將線段做位移
	// 參        數:GeoPoint p - 位移量
	// 傳回資料:無
	public void Offset(GeoPoint p) {
		From.PlusSelf(p);
		To.PlusSelf(p);
	}

	// 函數型態:公用函數
	// 功        能:將線段從To點延伸specified distance
	// 參        數:double Distance - 延伸距離
	// 傳回資料:無
	// 說        明:沿線段方向延伸產生點座標做為新To點
	public void ForExtend(double Distance) {
		double Arg = GeoPoint.minus(To, From).GetPolarAngle();
		double DeltaX = Distance * Math.cos(dorlavex.common.Utility.DEG_to_ARG(Arg));
		double DeltaY = Distance * Math.sin(dorlavex.common.Utility.DEG_to_ARG(Arg));
		To.x += DeltaX;
		To.y += DeltaY;
	}

	// 函數型態:公用函數
	// 功        能:將線段從From點延伸specified distance
	// 參        數:double Distance - 延伸距離
	// 傳回資料:無
	// 說        明:沿線段反方向延伸產生點座標做為新From點
	public void BackExtend(double Distance) {
		double Arg = GeoPoint.minus(From, To).GetPolarAngle();
		double DeltaX = Distance * Math.cos(dorlavex.common.Utility.DEG_to_ARG(Arg));
		double DeltaY = Distance * Math.sin(dorlavex.common.Utility.DEG_to_ARG(Arg));
		From.x += DeltaX;
		From.y += DeltaY;
	}

	// 函數型態:公用函數
	// 功        能:取得線段長度
	// 參        數:無
	// 傳回資料:double - 線段長度
	public double GetLength() {
		return From.Distance(To);
	}

	// 函數型態:公用函數
	// 功        能:取得線段中點
	// 參        數:無
	// 傳回資料:GeoPoint - 線段中點
	public GeoPoint GetCenter() {
		return new GeoPoint((From.x + To.x) / 2.0, (From.y + To.y) / 2.0);
	}

	// 函數型態:公用函數
	// 功        能:依據傳入線段物件將本線段物件打成兩條線段
	// 參        數:GeoLine Line - 傳入之線段物件
	// ArrayList<GeoLine> Buffer1 - 傳回打斷本線段物件後左側的線段容器
	// ArrayList<GeoLine> Buffer2 - 傳回打斷本線段物件後右側的線段容器
	// 傳回資料:boolean - 回傳true表示打斷成功
	public boolean SplitBy(GeoLine Line, ArrayList<GeoLine> Buffer1, ArrayList<GeoLine> Buffer2) {
		Buffer1.clear();
		Buffer2.clear();
		GeoPolyline This;
		GeoPolyline Polyline;
		This = new GeoPolyline(this);
		Polyline = new GeoPolyline(Line);
		ArrayList<GeoPolyline> Polylines;
		Polylines = new ArrayList<GeoPolyline>();

		// Both buffers were cleared above, so a false return leaves them empty.
		if (!This.SplitBy(Polyline, Polylines))
			return false;
		// 打斷後的折線存於Polylines中
		for (int i = 0; i < Polylines.size(); ++i) {
			// 若判斷後的線在線段左側,回傳至Buffer1(左側之線段)
			if ((Line.Classify(Polylines.get(i).get(0)) == GEO_STATUS.LEFT) || (Line.Classify(Polylines.get(i).get(1)) == GEO_STATUS.LEFT))
				Buffer1.add(new GeoLine(Polylines.get(i).get(0), Polylines.get(i).get(1)));
			else
				// 若判斷後的線在線段右側,回傳至Buffer2(右側之線段)
				Buffer2.add(new GeoLine(Polylines.get(i).get(0), Polylines.get(i).get(1)));
		}

		return ((Buffer1.size() != 0) || (Buffer2.size() != 0));
	}

	//////////////////////////////////////////////////////////////////////////////

	// 函數型態:公用函數
	// 功        能: 由GeoJson字串取得內含幾何資料
	// 參        數:String Json - GeoJson字串
	// 傳回資料:bool - 若異常則傳回false, 否則true
	// 說     明: 若線資料結點數少於 2 則不更新線段
	public boolean FromGeoJson(String Json) {
		GeoPolyline pl;
		boolean ret = true;

		try {
			pl = new GeoPolyline();
			Utility.ToPolyline(Json, pl);
			// With fewer than 2 vertices the segment is unchanged and true is still returned. Only
			// the first and last vertices are used.
			if (pl.size() >= 2) {
				From.CopyFrom(pl.get(0));
				To.CopyFrom(pl.get(pl.size() - 1));
			}
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}

	// 函數型態:公用函數
	// 功        能: 輸出GeoJson格式之幾何資料
	// 參        數:bool IncludeZ - 若為 true 將會把 Z 輸出, 否則不會
	// 傳回資料:String - GeoJson 字串
	public String ToGeoJson(boolean IncludeZ) {
		GeoPolyline pl;
		String json = "";

		try {
			pl = new GeoPolyline();

			// From and To themselves are added, not copies.
			pl.Buffer.add(From);
			pl.Buffer.add(To);
			json = Utility.ToGeoJson(pl, IncludeZ);

		} catch (JSONException e) {
		}
		// The result is an empty string when JSON building throws.
		return json;
	}

}
