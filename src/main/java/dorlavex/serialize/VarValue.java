/*
 * A tagged value holder: m_Type records which setter last ran, and m_Data holds the value, with
 * primitives boxed and other arguments kept as the reference that was passed in. The scalar
 * getters (bool, int32, double, string) convert between the four scalar kinds. The geometry,
 * container and object getters convert nothing and return null unless the tag matches. CreateArray
 * and CreateStruct replace the current value with a new empty container and hand it back for the
 * caller to fill.
 */
package dorlavex.serialize;

import dorlavex.geometry.GeoBoundary;
import dorlavex.geometry.GeoPoint;
import dorlavex.geometry.GeoPolygonSet;
import dorlavex.geometry.GeoPolyline;

/***********************************************************************************************************************
 *
 * Class to store a typed value.
 * Type codes: 0 invalid, 1 bool, 2 int32, 3 double, 4 string, 5 boundary, 6 point,
 * 7 polyline, 8 polygon set, 9 array, 10 struct, 11 object.
 *
 **********************************************************************************************************************/
public class VarValue
{
    /**
     * Starts at 0, the invalid code, until a setter runs; see the class comment for the meaning of
     * each code.
     */
    protected int m_Type;
    protected Object m_Data = null;

    public int GetDataType() { return m_Type; }

    public void Clear()
    {
        m_Type = 0;
        m_Data = null;
    }
    /**
     * The Set overload is chosen from the argument's compile-time type, so a VarArray passed
     * through an Object variable goes to Set(Object), gets tag 11, and GetArray then returns null.
     */
    public void Set (boolean a_Data)
    {
        m_Type = 1;
        m_Data = a_Data;
    }
    public void Set (int a_Data)
    {
        m_Type = 2;
        m_Data = a_Data;
    }
    public void Set (double a_Data)
    {
        m_Type = 3;
        m_Data = a_Data;
    }
    public void Set (String a_Data)
    {
        m_Type = 4;
        m_Data = a_Data;
    }
    public void Set (GeoBoundary a_Data)
    {
        m_Type = 5;
        m_Data = a_Data;
    }
    public void Set (GeoPoint a_Data)
    {
        m_Type = 6;
        m_Data = a_Data;
    }
    public void Set (GeoPolyline a_Data)
    {
        m_Type = 7;
        m_Data = a_Data;
    }
    public void Set (GeoPolygonSet a_Data)
    {
        m_Type = 8;
        m_Data = a_Data;
    }
    public void Set (VarArray a_Data)
    {
        m_Type = 9;
        m_Data = a_Data;
    }
    public void Set (VarStruct a_Data)
    {
        m_Type = 10;
        m_Data = a_Data;
    }
    public void Set (Object a_Data)
    {
        m_Type = 11;
        m_Data = a_Data;
    }

    /**
     * Has the same effect as Clear.
     */
    public void SetNull()
    {
        m_Type = 0;
        m_Data = null;
    }

    /**
     * Numbers count as true when nonzero; a string is true only when it equals "true" exactly, so
     * "TRUE" gives false; any other tag gives false.
     */
    public boolean GetBool()
    {
        boolean ret = false;

        switch (m_Type)
        {
            case 1:
                ret = (boolean)m_Data;
                break;
            case 2:
                ret = (int)m_Data == 0 ? false : true;
                break;
            case 3:
                ret = ((double) m_Data) == 0.0 ? false : true;
                break;
            case 4:
                ret = m_Data.toString().equals("true");
                break;
        }

        return ret;
    }
    /**
     * A double is truncated toward zero, so 2.9 gives 2 and -2.9 gives -2; a string goes through
     * Integer.parseInt, so "2.5" or "abc" throws NumberFormatException; any other tag gives 0.
     */
    public int GetInt32()
    {
        int ret = 0;

        switch (m_Type)
        {
            case 1:
                ret = (boolean)m_Data ? 1 : 0;
                break;
            case 2:
                ret =  (int)m_Data;
                break;
            case 3:
                ret =  (int)((double)m_Data);
                break;
            case 4:
                ret = Integer.parseInt(m_Data.toString());
                break;
        }

        return ret;
    }
    /**
     * A string goes through Double.parseDouble, which throws NumberFormatException on text such as
     * "abc"; a bool gives 1.0 or 0.0; any other tag gives 0.
     */
    public double GetDouble()
    {
        double ret = .0f;

        switch (m_Type)
        {
            case 1:
                ret = (boolean)m_Data ? 1.0f : .0f;
                break;
            case 2:
                ret = (int)m_Data;
                break;
            case 3:
                ret = (double)m_Data;
                break;
            case 4:
                ret = Double.parseDouble(m_Data.toString());
                break;
        }

        return ret;
    }
    /**
     * Numbers use their boxed toString, so a double 2.0 gives "2.0"; a tag outside the four scalar
     * codes returns the empty default.
     */
    public String GetString()
    {
        String ret = "";

        switch (m_Type)
        {
            case 1:
                ret = (boolean)m_Data ? "true" : "false";
                break;
            case 2:
                ret = m_Data.toString();
                break;
            case 3:
                ret = m_Data.toString();
                break;
            case 4:
                ret = m_Data.toString();
                break;
        }

        return ret;
    }
    /**
     * These reference getters return null on any tag mismatch instead of converting, which is why
     * ToJsonArray and ToJsonObject call them only after switching on GetDataType.
     */
    public GeoBoundary GetBoundary()
    {
        GeoBoundary ret = null;
        if (m_Type == 5) ret = (GeoBoundary) m_Data;
        return ret;
    }
    public GeoPoint GetPoint()
    {
        GeoPoint ret = null;
        if (m_Type == 6) ret =  (GeoPoint) m_Data;
        return ret;
    }
    public GeoPolyline GetPolyline()
    {
        GeoPolyline ret = null;
        if (m_Type == 7) ret = (GeoPolyline)m_Data;
        return ret;
    }
    public GeoPolygonSet GetPolygon()
    {
        GeoPolygonSet ret = null;
        if (m_Type == 8) ret = (GeoPolygonSet)m_Data;
        return ret;
    }
    public Object GetObject()
    {
        Object ret = null;
        if (m_Type == 11) ret =  m_Data;
        return ret;
    }
    public VarArray GetArray()
    {
        VarArray ret = null;
        if (m_Type == 9) ret = (VarArray)m_Data;
        return ret;
    }
    public VarStruct GetStruct()
    {
        VarStruct ret = null;
        if (m_Type == 10) ret = (VarStruct)m_Data;
        return ret;
    }

    /**
     * Replaces the current value with the new array under tag 9 and returns it so the caller can
     * fill it in place; a_Size of zero or less uses the no-argument constructor.
     */
    public VarArray CreateArray(int a_Size)
    {
        VarArray va;
        if (a_Size > 0)
        {
            va = new VarArray(a_Size);
        }
        else
        {
            va = new VarArray();
        }

        Set(va);
        return va;
    }
    /**
     * Like CreateArray: installs a new empty struct under tag 10 and returns the same instance for
     * filling.
     */
    public VarStruct CreateStruct()
    {
        VarStruct vs = new VarStruct();
        Set(vs);
        return vs;
    }

}
