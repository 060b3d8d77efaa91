/*
 * Converts points between coordinate reference systems and answers questions about a fixed table
 * of systems keyed by numeric code. getInstance lazily creates a single shared engine and fills
 * the table once from built-in text. GenerateClient looks up two codes, builds proj4j systems from
 * their proj strings and wraps them in a Client that does the actual conversions. The
 * static-looking Transfer helpers build a fresh Client on every call. IsInside converts a point to
 * code 4326 and tests it against the stored bounds.
 */
package dorlavex.common;

import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.osgeo.proj4j.CRSFactory;
import org.osgeo.proj4j.CoordinateReferenceSystem;
import org.osgeo.proj4j.CoordinateTransform;
import org.osgeo.proj4j.CoordinateTransformFactory;
import org.osgeo.proj4j.ProjCoordinate;

import dorlavex.geometry.GeoBoundary;
import dorlavex.geometry.GeoPoint;
import dorlavex.geometry3d.Geo3DPoint;

public class EPSGEngine
{
	protected class EPSG
	{
		public long Code;
		public String Name;
		public String Proj;
		public GeoBoundary Bound;
	}
	
	/**
	 * Shared instance, created on the first getInstance call.
	 */
	private static EPSGEngine m_EPSGEngine = null;
	
	/**
	 * Records in table order; GetNames, GetCodes and GetBounds read it by index, so their outputs
	 * line up entry for entry. IsInit treats an empty list as "not initialised".
	 */
	private ArrayList<EPSG> m_List = new ArrayList<EPSG>();
	/**
	 * Code-to-record lookup over the same records as m_List. A repeated code would keep only the
	 * last record here but both in the list.
	 */
	private HashMap<Long, EPSG> m_CodeMap = new HashMap<Long, EPSGEngine.EPSG>();
	
	private EPSGEngine()
	{
	}
	
	public static EPSGEngine getInstance()
	{
		if (m_EPSGEngine == null)
		{
			m_EPSGEngine = new EPSGEngine();
			// Init runs once here, before the instance is returned, so later queries see a filled
			// table.
			m_EPSGEngine.Init();
		}
		return m_EPSGEngine;
	}
	
	private void Init()
	{
		DeInit();
		
		// Each record spans four lines: code, name, proj string, bounds
		String S = GetTXT_EPSG();
		// Init relies on appendLine ending each line with '\n'. The line count must be a multiple
		// of four, or the index reads past the array.
		String[] Subs = S.split("\n");
		int i = 0;
		while (i < Subs.length)
		{
			EPSG Obj = new EPSG();
			Obj.Code = Long.parseLong(Subs[i++]);
			Obj.Name = Subs[i++];
			Obj.Proj = Subs[i++];
			String[] bS = Subs[i++].split(" ");
			// The bounds line is split on single spaces and its values go to the constructor in
			// order 0, 3, 2, 1. For example, "-180 90 180 -90" is passed as (-180, -90, 180, 90).
			Obj.Bound = new GeoBoundary(Double.parseDouble(bS[0]), Double.parseDouble(bS[3]),
					Double.parseDouble(bS[2]), Double.parseDouble(bS[1]));
			m_List.add(Obj);
			m_CodeMap.put(Obj.Code, Obj);
		}
	}
	
	private void DeInit()
	{
		m_List.clear();
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
		
		DeInit();
	}
	
	private boolean IsInit()
	{
		if (m_List.size() > 0)
			return true;
		return false;
	}
	
	public static enum PROJTYPE
	{
		PJ_NONE,
		PJ_LONLAT,
		PJ_MERC,
		PJ_TMERC
	};
	
	/**
	 * Holds a prepared source and target system plus their codes, so repeated conversions skip the
	 * table lookup. Codes are 0 when built from raw proj strings.
	 */
	public class Client
	{
		private final EPSGEngine c_EPSGEngine;
		private final CoordinateReferenceSystem c_ObjFrom, c_ObjTo;
		private final long c_FromCode, c_ToCode;
		
		public Client(EPSGEngine EPSGEngine, CoordinateReferenceSystem ObjFromEPSG, 
				CoordinateReferenceSystem ObjToEPSG, long FromEPSG, long ToEPSG)
		{
			c_EPSGEngine = EPSGEngine;
			c_ObjFrom = ObjFromEPSG;
			c_ObjTo = ObjToEPSG;
			c_FromCode = FromEPSG;
			c_ToCode = ToEPSG;
		}		

		/**
		 * Creates a new CoordinateTransform on each call and overwrites p's x and y in place with
		 * the converted values.
		 */
		private void Transfer(CoordinateReferenceSystem ObjFrom, CoordinateReferenceSystem ObjTo, GeoPoint p)
		{
			ProjCoordinate SourceCoor = new ProjCoordinate(p.x, p.y);
			ProjCoordinate TargetCoor = new ProjCoordinate();
			CoordinateTransformFactory Factory = new CoordinateTransformFactory();
			CoordinateTransform Trans = Factory.createTransform(ObjFrom, ObjTo);
			Trans.transform(SourceCoor, TargetCoor);
			p.x = TargetCoor.x; p.y = TargetCoor.y;
		}
		
		public void Transfer(GeoPoint p){Transfer(c_ObjFrom, c_ObjTo, p);}
		public void Transfer(Geo3DPoint p)
		{
			// Only x and y are converted; z of the 3D point is left unchanged.
			GeoPoint _p = new GeoPoint(p.x, p.y);
			Transfer(c_ObjFrom, c_ObjTo, _p);
			p.x = _p.x; p.y = _p.y;
		}
		
		/**
		 * Swaps the systems, converting from the target back to the source.
		 */
		public void ReverseTransfer(GeoPoint p){Transfer(c_ObjTo, c_ObjFrom, p);}
		
		boolean IsInsideFrom(GeoPoint p){return c_EPSGEngine.IsInside(c_FromCode, p);}
		boolean IsInsideTo(GeoPoint p){return c_EPSGEngine.IsInside(c_ToCode, p);}
		
		long GetFromCode(){return c_FromCode;}
		long GetToCode(){return c_ToCode;}
	}
	
	/**
	 * Returns null if the table is empty, if either code is unknown, or if proj4j gives no system
	 * for a proj string. Callers must check for null.
	 */
	public Client GenerateClient(long FromEPSG, long ToEPSG)
	{
		Client Ret = null;
		
		if (!IsInit()) return Ret;
		EPSG ObjFromEPSG, ObjToEPSG;
		if ((ObjFromEPSG = m_CodeMap.get(FromEPSG)) == null) return Ret;
		if ((ObjToEPSG = m_CodeMap.get(ToEPSG)) == null) return Ret;
		CRSFactory Factory = new CRSFactory();
		CoordinateReferenceSystem ObjFrom = Factory.createFromParameters("", ObjFromEPSG.Proj);
		CoordinateReferenceSystem ObjTo = Factory.createFromParameters("", ObjToEPSG.Proj);
		if ((ObjFrom != null) && (ObjTo != null))
		{
			Ret = new Client(this, ObjFrom, ObjTo, ObjFromEPSG.Code, ObjToEPSG.Code);
		}
		else
		{
			if (ObjFrom == null) Log.e("GenerateClient失敗:", "ObjFromEPSG->Proj初始化失敗");
			if (ObjTo == null) Log.e("GenerateClient失敗:", "ObjToEPSG->Proj初始化失敗");
		}
		
		return Ret;
	}
	
	public void Transfer(long FromEPSG, long ToEPSG, GeoPoint p)
	{
		// Goes through getInstance rather than this, then builds a throwaway Client. If either
		// code is unknown, p is left unchanged with no log.
		EPSGEngine.Client EPSGClient = EPSGEngine.getInstance().GenerateClient(FromEPSG, ToEPSG);		
		if (EPSGClient != null) EPSGClient.Transfer(p);
	}
	
	public void Transfer(long FromEPSG, long ToEPSG, Geo3DPoint p)
	{
		EPSGEngine.Client EPSGClient = EPSGEngine.getInstance().GenerateClient(FromEPSG, ToEPSG);		
		if (EPSGClient != null) EPSGClient.Transfer(p);
	}
	
	/**
	 * Takes proj strings directly, so no table lookup or initialisation is needed.
	 */
	public void Transfer(String FromEPSGProj, String ToEPSGProj, GeoPoint p)
	{
		CRSFactory Factory = new CRSFactory();
		CoordinateReferenceSystem ObjFrom = Factory.createFromParameters("", FromEPSGProj);
		CoordinateReferenceSystem ObjTo = Factory.createFromParameters("", ToEPSGProj);
		if ((ObjFrom != null) && (ObjTo != null))
		{
			EPSGEngine.Client EPSGClient = new Client(this, ObjFrom, ObjTo, 0, 0);
			EPSGClient.Transfer(p);
		}
		else
		{
			if (ObjFrom == null) Log.e("GenerateClient失敗:", "ObjFromEPSG->Proj初始化失敗");
			if (ObjTo == null) Log.e("GenerateClient失敗:", "ObjToEPSG->Proj初始化失敗");
		}
	}

	public void Transfer(long FromEPSG, long ToEPSG, Location L)
	{
		// Longitude maps to x and latitude to y, matching the lon/lat order of the longlat
		// entries.
		GeoPoint p = new GeoPoint(L.getLongitude(), L.getLatitude());
		Transfer(FromEPSG, ToEPSG, p);
		L.setLongitude(p.x);
		L.setLatitude(p.y);
	}
	
	/**
	 * p is converted to 4326 in place, so the caller's point holds lon/lat afterwards. West, east
	 * and south edges are inclusive; the north edge is exclusive.
	 */
	public boolean IsInside(long EPSGCode, GeoPoint p)
	{
		boolean Ret = false;
		if (!IsInit()) return Ret;
		EPSG ObjEPSG = null;
		if ((ObjEPSG = m_CodeMap.get(EPSGCode)) != null)
		{
			Transfer(EPSGCode, 4326, p);
			if ((p.x >= ObjEPSG.Bound.west) && (p.y < ObjEPSG.Bound.north) &&
					(p.x <= ObjEPSG.Bound.east) && (p.y >= ObjEPSG.Bound.south))
				Ret = true;
		}
		return Ret;
	}
	
	public long GetNames(ArrayList<String> Names)
	{
		long Ret = 0;
		
		if (!IsInit())
		{
			Log.e("GetNames失敗:", "尚未Init\n");
			return Ret;
		}
		
		Names.clear();
		
		Ret = m_List.size();
		int i = 0;
		while (i < Ret)
		{
			Names.add(m_List.get(i).Name);
			i++;
		}
		
		return Ret;
	}
	
	/**
	 * Copies at most Codes.length codes but returns the full table size, so a caller can detect a
	 * too-small array. With 9 entries and an array of 4, it fills 4 and returns 9. A null array
	 * copies nothing.
	 */
	public long GetCodes(long[] Codes)
	{
		long Ret = 0;
		
		if (!IsInit())
		{
			Log.e("GetCodes失敗:", "尚未Init\n");
			return Ret;
		}
		
		Ret = m_List.size();
		int n = (Codes == null) ? 0 : (int) Math.min(Ret, Codes.length);
		
		int i = 0;
		while (i < n)
		{
			Codes[i] = m_List.get(i).Code; 
			i++;
		}
		
		return Ret;
	}
	
	public long GetBounds(ArrayList<GeoBoundary> Bounds)
	{
		long Ret = 0;
		if (!IsInit()) 
		{
			Log.e("GetBounds失敗:", "尚未Init");
			return Ret;
		}
		
		Bounds.clear();
		
		Ret = m_List.size();
		int i = 0;
		while (i < Ret)
		{
			Bounds.add(m_List.get(i).Bound);
			i++;
		}
		
		return Ret;
	}
	
	public String GetName(long EPSGCode)
	{
		String Ret = null;
		if (!IsInit()) 
		{
			Log.e("GetName失敗:", "尚未Init\n");
			return Ret;
		}
		
		EPSG ObjEPSG = null;
		if ((ObjEPSG = m_CodeMap.get(EPSGCode)) != null)
			Ret = ObjEPSG.Name;
		
		return Ret;
	}
	
	/**
	 * Linear scan for the first exact name match. It returns 0 when nothing matches or the table
	 * is empty.
	 */
	public long GetCode(String Name)
	{
		long Ret = 0;
		if (!IsInit()) 
		{
			Log.e("GetCode失敗:", "尚未Init\n");
			return Ret;
		}
		
		int i = 0;
		while (i < m_List.size())
		{
			if (m_List.get(i).Name.compareTo(Name) == 0)
			{
				Ret = m_List.get(i).Code;
				break;
			}
			i++;
		}
		
		return Ret;
	}
	
	public GeoBoundary GetBound(long EPSGCode)
	{
		GeoBoundary Ret = null;
		if (!IsInit()) 
		{
			Log.e("GetBound失敗:", "尚未Init\n");
			return Ret;
		}
		
		EPSG ObjEPSG = null;
		if ((ObjEPSG = m_CodeMap.get(EPSGCode)) != null)
			Ret = ObjEPSG.Bound;
		
		return Ret;
	}
	
	/**
	 * Unlike GetName and GetBound, a miss returns an empty string rather than null.
	 */
	public String GetProj(long EPSGCode)
	{
		String Ret = "";
		if (!IsInit()) 
		{
			Log.e("GetProj失敗:", "尚未Init\n");
			return Ret;
		}
		
		EPSG ObjEPSG;
		if ((ObjEPSG = m_CodeMap.get(EPSGCode)) != null)
			Ret = ObjEPSG.Proj;
		
		return Ret;
	}
	
	/**
	 * Builds the table text that Init parses: four lines per system (code, name, proj4 string,
	 * four bound values).
	 */
	private static String GetTXT_EPSG()
	{
		StringBuilderV2 ret = new StringBuilderV2();
		
		// TWD67
		ret.appendLine("3821");
		ret.appendLine("TWD67");
		ret.appendLine("+proj=longlat +ellps=aust_SA +towgs84=-752,-358,-179,-0.0000011698,0.0000018398,0.0000009822,0.00002329 +no_defs");
		ret.appendLine("119.25 25.34 122.06 21.87");
		// TWD97
		ret.appendLine("3824");
		ret.appendLine("TWD97");
		ret.appendLine("+proj=longlat +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +no_defs");
		ret.appendLine("114.32 26.96 123.61 17.36");
		// TWD97_TM2_119
		ret.appendLine("3825");
		ret.appendLine("TWD97 / TM2 zone 119");
		ret.appendLine("+proj=tmerc +lat_0=0 +lon_0=119 +k=0.9999 +x_0=250000 +y_0=0 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs");
		ret.appendLine("118 24.65 120 18.63");
		// TWD97_TM2_121
		ret.appendLine("3826");
		ret.appendLine("TWD97 / TM2 zone 121");
		ret.appendLine("+proj=tmerc +lat_0=0 +lon_0=121 +k=0.9999 +x_0=250000 +y_0=0 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs");
		ret.appendLine("119.99 26.72 122.06 20.41");
		// TWD67_TM2_119
		ret.appendLine("3827");
		ret.appendLine("TWD67 / TM2 zone 119");
		ret.appendLine("+proj=tmerc +lat_0=0 +lon_0=119 +k=0.9999 +x_0=250000 +y_0=0 +ellps=aust_SA +towgs84=-752,-358,-179,-0.0000011698,0.0000018398,0.0000009822,0.00002329 +units=m +no_defs");
		ret.appendLine("119.25 23.82 119.78 23.12");
		// TWD67_TM2_121
		ret.appendLine("3828");
		ret.appendLine("TWD67 / TM2 zone 121");
		ret.appendLine("+proj=tmerc +lat_0=0 +lon_0=121 +k=0.9999 +x_0=250000 +y_0=0 +ellps=aust_SA +towgs84=-752,-358,-179,-0.0000011698,0.0000018398,0.0000009822,0.00002329 +units=m +no_defs");
		ret.appendLine("119.99 25.34 122.06 21.87");
		// Google Mercator
		ret.appendLine("3857");
		ret.appendLine("WGS 84 / Pseudo-Mercator");
		ret.appendLine("+proj=merc +a=6378137 +b=6378137 +lat_ts=0.0 +lon_0=0.0 +x_0=0.0 +y_0=0 +k=1.0 +units=m +nadgrids=@null +wktext  +no_defs");
		ret.appendLine("-180 85.0511287798 180 -85.0511287798");
		// WGS84
		ret.appendLine("4326");
		ret.appendLine("WGS 84");
		ret.appendLine("+proj=longlat +datum=WGS84 +no_defs");
		ret.appendLine("-180 90 180 -90");
		// Google LonLat
		ret.appendLine("4055");
		ret.appendLine("Popular Visualisation CRS");
		ret.appendLine("+proj=longlat +a=6378137 +b=6378137 +towgs84=0,0,0,0,0,0,0 +no_defs");
		ret.appendLine("-180 90 180 -90");
		
		return ret.toString();
	}
}
