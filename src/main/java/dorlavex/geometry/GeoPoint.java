package dorlavex.geometry;

import org.json.JSONException;

import dorlavex.geometry3d.Geo3DPoint;

/**
 * Plus, Sub, Mul, Div and the static helpers return z = 0. Only the constructors, CopyFrom and the
 * in-place methods keep z.
 */
public class GeoPoint {
	public double x;
	public double y;
	public double z;

	/// <summary>
	/// 初始化GeoPoint
	/// </summary>
	public GeoPoint() {
		x = 0.0;
		y = 0.0;
		z = 0.0;
	}

	/// <summary>
	/// 初始化GeoPoint.
	/// </summary>
	/// <param name="x">x 座標值</param>
	/// <param name="y">y 座標值</param>
	/// <param name="z">z 座標值</param>
	public GeoPoint(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/// <summary>
	/// 初始化GeoPoint.
	/// </summary>
	/// <param name="x">x 座標值</param>
	/// <param name="y">y 座標值</param>
	public GeoPoint(double x, double y) {
		this.x = x;
		this.y = y;
		this.z = 0.0;
	}

	/// <summary>
	/// 由另一GeoPoint物件複製(初始化GeoPoint)
	/// </summary>
	/// <param name="p">被複製之物件</param>
	public GeoPoint(GeoPoint p) {
		CopyFrom(p);
	}

	public void CopyFrom(GeoPoint p) {
		x = p.x;
		y = p.y;
		z = p.z;
	}

	// 函數型態:公用函數
	// 功        能:複製並傳回本物件
	// 參        數:無
	// 傳回資料:GeoPoint - 複製出的新物件
	public GeoPoint Clone() {
		return new GeoPoint(this);
	}

	/// <summary>
	/// 比較2個GeoPoint的值是否相等 (精度為"容許誤差")
	/// </summary>
	/// <param name="p"></param>
	/// <returns>true 若2個GeoPoint的值相同,否則傳回false</returns>
	public boolean IsEqual(GeoPoint p) {
		// The tolerance applies per axis, so it forms a square rather than a circle, and z is
		// ignored. Points (0,0) and (e,e) are equal even though they lie e·√2 apart.
		return ((Math.abs(x - p.x) <= Utility.ErrorRange) && (Math.abs(y - p.y) <= Utility.ErrorRange));
	}

	public boolean IsNotEqual(GeoPoint p) {
		return (!IsEqual(p));
	}

	/// <summary>
	/// 將兩個GeoPoint座標值相加
	/// </summary>
	/// <param name="p">座標值被加數</param>
	/// <returns></returns>
	public GeoPoint Plus(GeoPoint p) {
		return new GeoPoint(x + p.x, y + p.y);
	}

	/// <summary>
	/// 將兩個GeoPoint座標值相加
	/// </summary>
	/// <param name="p">座標值被加數</param>
	/// <returns></returns>
	public void PlusSelf(GeoPoint p) {
		x += p.x;
		y += p.y;
	}
	
	/// <summary>
	/// 傳回兩座標點相加之結果
	/// </summary>
	/// <param name="p1"></param>
	/// <param name="p2"></param>
	/// <returns></returns>
	static public GeoPoint plus(GeoPoint p1,GeoPoint p2) {
		return  new GeoPoint(p1.x+p2.x, p1.y+p2.y);
	}

	/// <summary>
	/// 將兩個GeoPoint座標值相減
	/// </summary>
	/// <param name="p">座標值被減數</param>
	/// <returns></returns>
	public GeoPoint Sub(GeoPoint p) {
		return new GeoPoint(x - p.x, y - p.y);
	}
	
	public GeoPoint Sub(Geo3DPoint p) {
		return new GeoPoint(x - p.x, y - p.y);
	}

	/// <summary>
	/// 將兩個GeoPoint座標值相減
	/// </summary>
	/// <param name="p">座標值被減數</param>
	/// <returns></returns>
	public void SubSelf(GeoPoint p) {
		x -= p.x;
		y -= p.y;
	}

	/// <summary>
	/// 傳回兩座標點相減之結果
	/// </summary>
	/// <param name="p1"></param>
	/// <param name="p2"></param>
	/// <returns></returns>
	static public GeoPoint minus(GeoPoint p1, GeoPoint p2) {
		return new GeoPoint(p1.x - p2.x, p1.y - p2.y);
	}

	/// <summary>
	/// GeoPoint座標值乘上一比例
	/// </summary>
	/// <param name="Scale">比例</param>
	/// <returns></returns>
	public GeoPoint Mul(double Scale) {
		return new GeoPoint(x * Scale, y * Scale);
	}

	/// <summary>
	/// GeoPoint座標值乘上一比例
	/// </summary>
	/// <param name="Scale">比例</param>
	/// <returns></returns>
	public void MulSelf(double Scale) {
		x *= Scale;
		y *= Scale;
	}

	/// <summary>
	/// 傳回座標點乘上一比例之結果
	/// </summary>
	/// <param name="p"></param>
	/// <param name="Scale"></param>
	/// <returns></returns>
	static public GeoPoint times(GeoPoint p, double Scale) {
		return new GeoPoint(p.x * Scale, p.y * Scale);
	}

	/// <summary>
	/// GeoPoint座標值除與一數值
	/// </summary>
	/// <param name="Div">除數</param>
	/// <returns></returns>
	public GeoPoint Div(double Div) {
		return new GeoPoint(x / Div, y / Div);
	}

	/// <summary>
	/// GeoPoint座標值除與一數值
	/// </summary>
	/// <param name="Div">除數</param>
	/// <returns></returns>
	public void DivSelf(double Div) {
		x /= Div;
		y /= Div;
	}

	/// <summary>
	/// 傳回座標點除以一數值之結果
	/// </summary>
	/// <param name="p"></param>
	/// <param name="Div"></param>
	/// <returns></returns>
	static public GeoPoint divideBy(GeoPoint p, double Div) {
		return new GeoPoint(p.x / Div, p.y / Div);
	}

	/// <summary>
	/// 取得由(0, 0)至座標點之長度
	/// </summary>
	/// <returns></returns>
	public double GetLength() {

		return Math.sqrt(x * x + y * y);
	}

	/// <summary>
	/// 座標點之極角
	/// </summary>
	/// <returns></returns>
	public double GetPolarAngle() {
		// The result is in degrees in [0,360). The origin has no direction, so it returns -1.
		if ((x == 0) && (y == 0))
			return -1.0;
		if (x == 0)
			return (y > 0) ? 90 : 270;
		// Examples: for (-1,1) the product is -45, and x<0 adds 180 to give 135. For (1,-1), -45
		// becomes 315.
		double theta = Math.atan(y / x) * 57.295780490442965;
		if (x > 0)
			return (y >= 0) ? theta : 360 + theta;
		return 180 + theta;
	}

	/// <summary>
	/// 由兩點座標決斷座標點在其左右位置
	/// </summary>
	/// <param name="p0">線段 From</param>
	/// <param name="p1">線段 To</param>
	/// <returns></returns>
	public GEO_STATUS Classify(GeoPoint p0, GeoPoint p1) {
		// Builds a temporary segment p0→p1. LEFT means left of that direction.
		return new GeoLine(p0, p1).Classify(this);
	}

	public double Distance(GeoPoint p) {
		// Planar distance; z is ignored.
		return Math.sqrt(Math.pow(p.x - x, 2) + Math.pow(p.y - y, 2));
	}

	/// <summary>
	/// 計算點與折線的距離
	/// </summary>
	/// <param name="Polyline"></param>
	/// <returns>與折線距離</returns>
	public double Distance(GeoPolyline Polyline) {
		return Polyline.Distance(this);
	}

	/// <summary>
	/// 計算點與多邊形的距離(０表點在多邊形內)
	/// </summary>
	/// <param name="Polygon"></param>
	/// <returns>點在多邊形內回傳０,否則回傳距多邊形周邊最短距離</returns>
	public double Distance(GeoPolygon Polygon) {
		return Polygon.Distance(this);
	}

	/// <summary>
	/// 計算點與多邊形集合(Draw.PolygonSet)的距離
	/// </summary>
	/// <param name="PolygonSet">所查詢之多邊形集合</param>
	/// <returns>與多邊形集合的距離</returns>
	/// <remarks>此多邊形集合需先具備拓樸性質
	/// 若為內側多邊形則將整個捨棄
	//// 若集合內有被多邊形包含的多邊形視其為內側多邊形(大面包小面)
	//// 若為外側多邊形則計算其距離值。點在外側多邊形內時為０
	//// 否則回傳距邊點最短距離值</remarks>
	public double Distance(GeoPolygonSet PolygonSet) {
		return PolygonSet.Distance(this);
	}

	/// <summary>
	/// 將座標點做位移
	/// </summary>
	/// <param name="p">位移量大小</param>
	public void Offset(GeoPoint p) {
		x += p.x;
		y += p.y;
	}

	/// <summary>
	/// 將座標點歸化至單位圓上,實際作法為將座標值除以其與(0, 0)之距離
	/// </summary>
	public void Normalize() {
		// A point at the origin gives 0/0, leaving NaN in both coordinates.
		double Length = Distance(new GeoPoint(0.0, 0.0));
		x /= Length;
		y /= Length;
	}

	/// <summary>
	/// 將座標點以指定點(wrtPoint)正旋轉Angle度
	/// </summary>
	/// <param name="Angle">正旋轉角度值</param>
	/// <param name="wrtPoint">旋轉中心</param>
	public void Rotate(double Angle, GeoPoint wrtPoint) {
		double d = dorlavex.common.Utility.DEG_to_ARG(Angle);
		x -= wrtPoint.x;
		y -= wrtPoint.y;
		// A positive Angle turns counterclockwise. Example: (2,1) turned 90 about (1,1): offset
		// (1,0) becomes (0,1), giving (1,2).
		double X = x * Math.cos(d) - y * Math.sin(d);
		double Y = x * Math.sin(d) + y * Math.cos(d);
		x = X;
		y = Y;
		x = wrtPoint.x + X;
		y = wrtPoint.y + Y;
	}

	/// <summary>
	/// 由GeoJson字串取得內含幾何資料
	/// </summary>
	/// <param name="Json">GeoJson字串</param>
	/// <returns>若異常則傳回false,否則true</returns>
	public boolean FromGeoJson(String Json) {
		boolean ret = true;

		try {
			// Any exception from parsing yields false.
			Utility.ToPoint(Json, this);
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}

	/// <summary>
	/// 輸出GeoJson格式之幾何資料
	/// </summary>
	/// <param name="IncludeZ">若為true將會把Z輸出,否則不會</param>
	/// <returns>回傳GeoJson格式之幾何資料字串</returns>
	public String ToGeoJson(boolean IncludeZ) {
		String json = "";
		try {
			json = Utility.ToGeoJson(this, IncludeZ);
		} catch (JSONException e) {
		}
		return json;
	}
}
