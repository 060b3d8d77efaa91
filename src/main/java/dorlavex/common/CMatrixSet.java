/*
 * Builds and holds ordered lists of tile-matrix levels, each a CMatrixInfo of id, top-left point,
 * matrix size in tiles, tile dimension and resolution. The static Make overloads pick a level
 * scheme from an EPSG number, a pattern name or parsed WMTS layer info, then append the levels
 * through Add from coarsest to finest; callers read them back with get and size. In the built-in
 * schemes each level doubles the matrix size of the one before, so resolutions halve at each step.
 * Unsupported input yields null rather than an empty set.
 */
package dorlavex.common;

import java.util.ArrayList;

import dorlavex.geometry.GeoBoundary;
import dorlavex.geometry.GeoPoint;
import dorlavex.geometry.Size;

public class CMatrixSet 
{
	/**
	 * Levels in the order they were added; index 0 is the coarsest level in every set built by
	 * Make.
	 */
	protected ArrayList<CMatrixInfo> MatrixInfos = new ArrayList<CMatrixInfo>();
	/**
	 * Within the code shown only CopyFrom fills this; Make leaves it at its default.
	 */
	public GeoBoundary WGS84BoundingBox = new GeoBoundary();
		
	public static CMatrixSet Make(int EPSGNum)
	{
		return Make(EPSGNum, 24);
	}
	
	/**
	 * Returns null for any EPSG number outside the three branches. Every branch anchors all levels
	 * at the boundary's west/north corner and uses 256-pixel tiles.
	 */
	public static CMatrixSet Make(int EPSGNum, int Count)
	{
		int i, Dim;
		double Resolution;
		Size MatrixSize;
				
		GeoBoundary bound;
		CMatrixSet Ret = null;
		
		// 23 levels with ids "0" to "22" and a 1 x 1 matrix at level 0; resolution is 0.00028
		// times a per-level scale value that halves each step. Example: level 22 gets 0.00028 *
		// 4.16548746845661 ≈ 0.0011663.
		if(EPSGNum == 3825 || EPSGNum == 3826 || EPSGNum == 3827 || EPSGNum == 3828)
		{
			bound = new GeoBoundary(50000, 2104000, 946000, 3000000);
			
			Ret = new CMatrixSet();
			GeoPoint LT_Point = new GeoPoint(bound.west, bound.north);
			
			Dim = 256;
			MatrixSize = new Size(1, 1);
			
			for(i = 0; i < 23; i++)
			{
				Resolution = 0.00028;
				switch(i) 
				{
					case 0: Resolution *= 17471320.75089743; break;
					case 1: Resolution *= 8735660.375448715; break;
					case 2: Resolution *= 4367830.187724357; break;
					case 3: Resolution *= 2183915.093862179; break;
					case 4: Resolution *= 1091957.546931089; break;
					case 5: Resolution *= 545978.7734655447; break;
					case 6: Resolution *= 272989.3867327723; break;
					case 7: Resolution *= 136494.6933663862; break;
					case 8: Resolution *= 68247.34668319309; break;
					case 9: Resolution *= 34123.67334159654; break;
					case 10: Resolution *= 17061.83667079827; break;
					case 11: Resolution *= 8530.918335399136; break;
					case 12: Resolution *= 4265.459167699568; break;
					case 13: Resolution *= 2132.729583849784; break;
					case 14: Resolution *= 1066.364791924892; break;
					case 15: Resolution *= 533.182395962446; break;
					case 16: Resolution *= 266.591197981223; break;
					case 17: Resolution *= 133.2955989906115; break;
					case 18: Resolution *= 66.64779949530575; break;
					case 19: Resolution *= 33.32389974765287; break;
					case 20: Resolution *= 16.66194987382644; break;
					case 21: Resolution *= 8.33097493691322; break;
					case 22: Resolution *= 4.16548746845661; break;
				}
				
				Ret.Add(String.valueOf(i), LT_Point, MatrixSize, Dim, Resolution);
				// The same Size object is doubled after each Add, so the next level is requested
				// at twice the width and height.
				MatrixSize.cx *= 2;
				MatrixSize.cy *= 2;
			}
		}
		else if(EPSGNum == 3857 || EPSGNum == 900913)
		{
			// 24 levels with ids "0" to "23" and a 1 x 1 matrix at level 0. Example: level 0
			// resolution is 559082264.0287178 * 0.00028 ≈ 156543.034, and 256 pixels times that
			// spans about 40075016.7, the full width of this boundary.
			bound = new GeoBoundary(-20037508.34278925, -20037508.34278925, 20037508.34278925, 20037508.34278925);
			
			Ret = new CMatrixSet();
			GeoPoint LT_Point = new GeoPoint(bound.west, bound.north);
			
			Dim = 256;
			MatrixSize = new Size(1, 1);
			
			double[] sds = new double[] {
				559082264.0287178,
				279541132.0143589,
				139770566.0071794,
				69885283.00358972,
				34942641.50179486,
				17471320.75089743,
				8735660.375448715,
				4367830.187724357,
				2183915.093862179,
				1091957.546931089,
				545978.7734655447,
				272989.3867327723,
				136494.6933663862,
				68247.34668319309,
				34123.67334159654,
				17061.83667079827,
				8530.918335399136,
				4265.459167699568,
				2132.729583849784,
				1066.364791924892,
				533.182395962446,
				266.591197981223,
				133.2955989906115,
				66.64779949530575
			};
			
			for(i = 0; i < sds.length; i++)
			{
				Resolution = sds[i];
				Resolution *= 0.00028;
				Ret.Add(String.valueOf(i), LT_Point, MatrixSize, Dim, Resolution);
				MatrixSize.cx *= 2;
				MatrixSize.cy *= 2;
			}
		}
		else if(EPSGNum == 4326 || EPSGNum == 3821 || EPSGNum == 3824)
		{
			// Starts two tiles wide by one high, so resolution is 1.40625 divided by the current
			// column count: level 0 gives 0.703125 (256 * 0.703125 = 180, two tiles covering 360),
			// level 1 at 4 x 2 gives 0.3515625, and so on for 23 levels.
			bound = new GeoBoundary(-180, -90, 180, 90);
			
			Ret = new CMatrixSet();
			GeoPoint LT_Point = new GeoPoint(bound.west, bound.north);
			
			Dim = 256;
			MatrixSize = new Size(2, 1);
			
			for(i = 0; i < 23 ; i++)
			{
				Resolution = 1.40625;
				Resolution /= MatrixSize.cx;
				
				Ret.Add(String.valueOf(i), LT_Point, MatrixSize, Dim, Resolution);
				MatrixSize.cx *= 2;
				MatrixSize.cy *= 2;
			}
		}
		
		return Ret;
	}
	
	/**
	 * Names are matched exactly and case-sensitively except for the EPSG form; unknown names
	 * return null and a null name throws NullPointerException.
	 */
	public static CMatrixSet Make(String PatternName)	//PatternName = "EPSG:XXXX", "GoogleMap", "BingMap", "BaiduMap", "OSM", "GoogleMapsCompatible"
	{
		int i, Dim;
		double Resolution;
		Size MatrixSize;
		CMatrixSet Ret = null;
		
		if(PatternName.equals("GoogleMap"))
		{
			Ret = Make(3857, 18);
		}
		else if(PatternName.equals("BingMap"))
		{
			// Uses the same scale list as the 3857 branch but skips its first entry: ids run "1"
			// to "23", starting at 2 x 2 tiles with resolution 279541132.0143589 * 0.00028 ≈
			// 78271.517.
			GeoBoundary bound = new GeoBoundary(-20037508.34278925, -20037508.34278925, 20037508.34278925, 20037508.34278925);
			
			Ret = new CMatrixSet();
			GeoPoint LT_Point = new GeoPoint(bound.west, bound.north);
			
			Dim = 256;
			MatrixSize = new Size(2, 2);
			
			double[] sds = new double[] {
				559082264.0287178,
				279541132.0143589,
				139770566.0071794,
				69885283.00358972,
				34942641.50179486,
				17471320.75089743,
				8735660.375448715,
				4367830.187724357,
				2183915.093862179,
				1091957.546931089,
				545978.7734655447,
				272989.3867327723,
				136494.6933663862,
				68247.34668319309,
				34123.67334159654,
				17061.83667079827,
				8530.918335399136,
				4265.459167699568,
				2132.729583849784,
				1066.364791924892,
				533.182395962446,
				266.591197981223,
				133.2955989906115,
				66.64779949530575
			};
			
			for(i = 1; i <= 23; i++)
			{
				Resolution = sds[i];
				Resolution *= 0.00028;
				Ret.Add(String.valueOf(i), LT_Point, MatrixSize, Dim, Resolution);
				MatrixSize.cx *= 2;
				MatrixSize.cy *= 2;
			}
		}
		else if(PatternName.equals("OSM"))
		{
			// Takes the 24-level set and removes from the end every index above 19, so the
			// remaining indexes stay valid and levels "0" to "19" are kept.
			Ret = Make(3857);
			for(i = Ret.size() - 1; i > 19; i-- )
				Ret.RemoveAt(i);
		}
		else if(PatternName.equals("BaiduMap"))
		{
			double z, w;
			
			// Levels "3" to "18", 6 x 5 tiles at level 3, with resolution 2^(18 - i): 32768 at
			// level 3 down to 1 at level 18. The top-left corner comes from level 3: w = 2^15 *
			// 256 = 8388608, giving (-25165824, 25165824).
			Ret = new CMatrixSet();
			Dim = 256;
			z = 3;
			MatrixSize = new Size(6, 5);
			
			w = Math.pow(2, 18 - z);
			w *= (double)256;
			GeoPoint LT_Point = new GeoPoint(-3*w, 3*w);
			
			for(i = 3; i < 19; i++)
			{		
				z = Math.pow(2, (double)(18 - i));
				w = z * (double)256;
				
				Ret.Add(String.valueOf(i), LT_Point, MatrixSize, Dim, z);
				MatrixSize.cx *= 2;
				MatrixSize.cy *= 2;
			}
		}
		else if(PatternName.equals("GoogleMapsCompatible"))
		{
			Ret = Make(3857, 24);
		}
		else if(PatternName.toUpperCase().contains("EPSG:"))	
		{
			// Parses everything after the first five characters, so "EPSG:3857" gives 3857; a
			// non-numeric remainder throws NumberFormatException and an unlisted code returns null
			// from Make(int, int).
			Ret = Make(Integer.parseInt(PatternName.substring(5)), 24);
		}
		
		return Ret;
	}
	
	/**
	 * Copies each LOD entry of the layer in order, building a new Size for every entry; returns
	 * null when the layer has no LOD entries.
	 */
	public static CMatrixSet Make(CWMTSParse.CLayerInfo LayerInfo)
	{
		int i;
		CMatrixSet Ret = null;
		
		if(LayerInfo.LodLayerInfo.size() > 0)
		{
			Ret = new CMatrixSet();
			
			for(i = 0; i < LayerInfo.LodLayerInfo.size(); i++)
				Ret.Add(LayerInfo.LodLayerInfo.get(i).Id, LayerInfo.LodLayerInfo.get(i).LT_Point, new Size(LayerInfo.LodLayerInfo.get(i).Size.cx, LayerInfo.LodLayerInfo.get(i).Size.cy), LayerInfo.LodLayerInfo.get(i).Dim, LayerInfo.LodLayerInfo.get(i).Resolution);			
		}
		
		return Ret;
	}
	
	public CMatrixSet()
	{
	
	}
	
	public void RemoveAll()
	{
		MatrixInfos.clear();
	}
	
	/**
	 * Out-of-range indexes are ignored instead of throwing, unlike get and set.
	 */
	public void RemoveAt(int index)
	{
		if(index < 0) return;
		if(index >= MatrixInfos.size()) return;
		
		MatrixInfos.remove(index);
	}
	
	public void Add(String Id, GeoPoint LT_Point, Size MatrixSize, int Dim, double Resolution)
	{
		MatrixInfos.add(new CMatrixInfo(Id, LT_Point, MatrixSize, Dim, Resolution));
	}
	
	public CMatrixInfo get(int index)
	{
		return MatrixInfos.get(index);
	}
	
	public void set(int index, CMatrixInfo MatrixInfo)
	{
		MatrixInfos.set(index, MatrixInfo);
	}
	
	public int size()
	{
		return MatrixInfos.size();
	}
	
	/**
	 * Copies the bounding box, then fills this list with new CMatrixInfo objects built from the
	 * other set's entries, so adding or removing entries in the source list leaves this one
	 * untouched.
	 */
	public void CopyFrom(CMatrixSet MatrixSet)
	{
		int i;
		
		MatrixInfos.clear();
		WGS84BoundingBox.CopyFrom(MatrixSet.WGS84BoundingBox);
		
		for(i = 0; i < MatrixSet.MatrixInfos.size(); i++)
			MatrixInfos.add(new CMatrixInfo(MatrixSet.MatrixInfos.get(i)));
	}
}
