/*
 * Tests whether a "lat,lng" point lies inside a polygon and, if it does not, how far it is from
 * the nearest edge in kilometres. setLocationVertixs strips spaces from the vertices and caches
 * the polygon's area. isInTheLocation compares that area with the summed areas of the triangles
 * the point forms with each edge, and these match when the point lies inside a convex polygon.
 * getDistance then measures to the closest point on each edge.
 */
package ezek.tool;

public class LocationChecker {
	private static String[] STRING_REPLACE_REG = {" "};
	
	private String[] locationVertix;
	private double totalArea;
	/**
	 * Relative tolerance for the area comparison; 0.00001 allows a mismatch of one part in 100000.
	 */
	private double error = 0.00001;
	
	public LocationChecker(String ...vertixs) {
		setLocationVertixs(vertixs);
	}
	
	public void setLocationVertixs(String ...vertixs) {
		//少於三個頂點 則預設三角形座標
		if( vertixs.length < 3 ) {
			vertixs = new String[] {"0,0","0,0","0,0"};
		}
		else {
			// The caller's array elements are overwritten in place with the space-stripped
			// strings.
			for(int ii=0;ii<vertixs.length;ii++) {
				vertixs[ii] = modifyVertix(vertixs[ii]);
			}
		}
		this.locationVertix = vertixs;
		// The area is computed once here, and later isInTheLocation calls reuse it.
		totalArea = computeMatrix(vertixs);
	}
	
	public void setError(double error) {
		this.error = error;
	}
	
	public boolean isInTheLocation(String vertix) {
		double totalDArea = 0;
		for(int ii=0;ii<locationVertix.length;ii++) {
			// The modulo pairs the last vertex with the first, closing the polygon. Example: the
			// square "0,0","0,1","1,1","1,0" has area value 2, and the point "0.5,0.5" forms four
			// triangles of 0.5 each, summing to 2, so the error is 0 and the point counts as
			// inside.
			totalDArea += computeMatrix(locationVertix[ii],locationVertix[(ii+1)%locationVertix.length],vertix);
		}
		double areaError = Math.abs(totalArea - totalDArea)/totalArea;
		return (areaError < error);
	}
	
	public double getDistance(String vertix) {
		// A point inside counts as distance zero; otherwise the smallest of the edge distances is
		// returned.
		if( isInTheLocation(vertix) ) {
			return 0;
		}
		double miniDistance = Double.MAX_VALUE;
		for(int ii=0;ii<locationVertix.length;ii++) {
			double lineDistance = computeLineDistance(locationVertix[ii],locationVertix[(ii+1)%locationVertix.length],vertix);
			if( miniDistance > lineDistance ) {
				miniDistance = lineDistance;
			}
		}
		return miniDistance;
	}
	
	private String modifyVertix(String vertix) {
		String newVertix = vertix;
		for(int ii=0;ii<STRING_REPLACE_REG.length;ii++) {
			// replaceAll treats each entry as a regular expression; a single space matches
			// literally.
			newVertix = newVertix.replaceAll(STRING_REPLACE_REG[ii], "");
		}
		return newVertix;
	}
	
	/**
	 * 點到線的腳，然後計算到兩腳長度，小的就算成線的最短距離
	 */
	private double computeLineDistance(String lv1,String lv2,String v) {
		// Each string is "y,x": the first part is used as latitude (y) and the second as longitude
		// (x).
		String[] tmp = divideLocation(lv1);
		double x1 = Double.parseDouble(tmp[1]);
		double y1 = Double.parseDouble(tmp[0]);
		tmp = divideLocation(lv2);
		double x2 = Double.parseDouble(tmp[1]);
		double y2 = Double.parseDouble(tmp[0]);
		String[] tmp1 = divideLocation(v);
		double x0 = Double.parseDouble(tmp1[1]);
		double y0 = Double.parseDouble(tmp1[0]);
		//斜率m
		double m = (y2 - y1)/(x2 - x1);
		
		//標準直線公式（a,b,c line）
		double lineA = m;
		double lineB = -1;
		double lineC = -m * x1 + y1;
		double lineD = Math.abs(lineA * x0 + lineB * y0 + lineC) / Math.sqrt(lineA * lineA + lineB * lineB);

		//斜線 a、b、c
		double perpA = -1/m;
		double perpB = -1;
		double perpC = x1/m + y1;
		//交點
		double t = ((x0 - x1) * (x2 - x1) + (y0 - y1) * (y2 - y1)) / ((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
		t = Math.max(0, Math.min(1, t));
		double crossX = x1 + t * (x2 - x1);
		double crossY = y1 + t * (y2 - y1);
		
		return computeDistence(x0,y0,crossX,crossY);
	}
	
	/**
	 * 求面積公式
	 */
	private double computeMatrix(String ...vertixs) {
		// Shoelace sum without halving, so results are twice the true area; isInTheLocation uses
		// this on both sides of its comparison, so the factor cancels. Example: the unit square
		// "0,0","0,1","1,1","1,0" gives m1 2 and m2 0, so the result is 2.
		int totalVertix = vertixs.length;
		double[] x = new double[totalVertix];
		double[] y = new double[totalVertix];
		for(int ii=0;ii<totalVertix;ii++) {
			String[] tmp = divideLocation(vertixs[ii]);
			x[ii%totalVertix] = Double.parseDouble(tmp[1]);
			y[ii%totalVertix] = Double.parseDouble(tmp[0]);
		}
		double m1 = 0;
		for(int ii=0;ii<totalVertix;ii++) {
			m1 += x[ii] * y[(ii+1)%totalVertix];
		}
		double m2 = 0;
		for(int ii=totalVertix;ii>=1;ii--) {
			m2 += x[ii%totalVertix] * y[ii-1];
		}
		return Math.abs(m1 - m2);
	}
	
	private String[] divideLocation(String loc) {
		return loc.split(",");
	}
	
	private double computeDistence(double lot1, double lat1, double lot2, double lat2) {
		final double PI = 3.14159265358979323, R = 6371229;
		// Equirectangular approximation: degree differences become metres using an Earth radius of
		// 6371229 m, with the longitude difference scaled by the cosine of the mean latitude;
		// dividing by 1000 gives kilometres.
		double x = (lot2 - lot1) * PI * R * Math.cos(((lat1 + lat2) / 2) * PI / 180) / 180, y = (lat2 - lat1) * PI
				* R / 180;
		return (Math.hypot(x, y) / 1000);
	}
}
