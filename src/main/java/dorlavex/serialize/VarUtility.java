/*
 * Converts between org.json trees and the VarValue/VarArray/VarStruct containers in both
 * directions. ToArray and ToStruct walk a JSONArray or JSONObject and call each other for nested
 * arrays and objects. A nested object whose "type" field names a geometry kind is parsed into a
 * Geo type through Utility; any other object becomes a VarStruct. ToJsonArray and ToJsonObject go
 * the other way, switching on the VarValue type code and recursing the same way. Caught
 * JSONException and GeoException are logged rather than thrown, so callers get partial results
 * instead of an error.
 */
package dorlavex.serialize;

import android.util.Log;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dorlavex.geometry.GeoBoundary;
import dorlavex.geometry.GeoException;
import dorlavex.geometry.GeoPoint;
import dorlavex.geometry.GeoPolygonSet;
import dorlavex.geometry.GeoPolyline;
import dorlavex.geometry.Utility;

/***********************************************************************************************************************
 *
 * Class for Utility of JSON in VarValue.
 *
 **********************************************************************************************************************/
public class VarUtility
{
    /**
     * Private so the class is used only through its static methods.
     */
    private VarUtility() {}

    /**
     * Every caught JSONException and GeoException in this class is sent here and written to the
     * Android error log under the tag "VarUtility", and the conversion carries on.
     */
    protected static void LogError(String Title, String Message)
    {
        Log.e(Title, Message);
    }

    public static void ToArray(JSONArray JArray, VarArray VArray)
    {
        int obj_count = JArray.length();
        // Sizes the target to the JSON length first so JSON index i maps to VArray.get(i); a slot
        // that is skipped below keeps whatever SetSize left in it.
        VArray.SetSize(obj_count);

        for (int i=0 ; i < obj_count ; i++)
        {
            Object obj = JArray.opt(i);
            if (null != obj)
            {
                // Dispatches on the Java type org.json produced for the element; any other type,
                // such as Long for integers outside int range or JSONObject.NULL, stores nothing
                // at index i.
                if (obj instanceof Boolean)
                {
                    VArray.get(i).Set(((Boolean)obj).booleanValue());
                }
                else if (obj instanceof Integer)
                {
                    VArray.get(i).Set(((Integer)obj).intValue());
                }
                else if (obj instanceof Double)
                {
                    VArray.get(i).Set(((Double)obj).doubleValue());
                }
                else if (obj instanceof String)
                {
                    VArray.get(i).Set((String)obj);
                }
                else if (obj instanceof JSONArray)
                {
                    // CreateArray(0) puts an empty VarArray into the slot and returns that same
                    // instance, so the recursive call fills the array the slot already holds and
                    // sizes it itself.
                    VarArray va = VArray.get(i).CreateArray(0);
                    ToArray((JSONArray)obj, va);
                }
                else if (obj instanceof JSONObject)
                {
                    JSONObject jobj = (JSONObject)obj;
                    // The "type" field selects the target: for example {"type":"Point Z",...}
                    // becomes a GeoPoint, while an object with no recognised type becomes a nested
                    // VarStruct that keeps "type" as an ordinary member.
                    String type = jobj.optString("type");

                    if (null != type)
                    {
                        switch (type)
                        {
                            case "Boundary":
                                // The geometry is fully built before Set is called, so when
                                // Utility throws GeoException the slot is left untouched and the
                                // failure is only logged.
                                try
                                {
                                    GeoBoundary box = new GeoBoundary();
                                    Utility.ToBoundary(jobj, box);
                                    VArray.get(i).Set(box);
                                }
                                catch (GeoException ex)	{ LogError("VarUtility", ex.getMessage()); }
                                break;

                            case "Point":
                            case "Point Z":
                                try
                                {
                                    GeoPoint point = new GeoPoint();
                                    Utility.ToPoint(jobj, point);
                                    VArray.get(i).Set(point);
                                }
                                catch (GeoException ex) { LogError("VarUtility", ex.getMessage()); }
                                break;
                            case "LineString":
                            case "LineString Z":
                                try
                                {
                                    GeoPolyline polyline = new GeoPolyline();
                                    Utility.ToPolyline(jobj, polyline);
                                    VArray.get(i).Set(polyline);
                                }
                                catch (GeoException ex) { LogError("VarUtility", ex.getMessage()); }
                                break;
                            case "MultiPolygon":
                            case "MultiPolygon Z":
                                try
                                {
                                    GeoPolygonSet polygon = new GeoPolygonSet();
                                    Utility.ToPolygonSet(jobj, polygon);
                                    VArray.get(i).Set(polygon);
                                }
                                catch (GeoException ex) { LogError("VarUtility", ex.getMessage()); }
                                break;

                            // Unrecognised type values fall back to a generic struct conversion,
                            // recursing through ToStruct.
                            default:
                                VarStruct s = new VarStruct();
                                ToStruct((JSONObject)obj, s);
                                VArray.get(i).Set(s);
                        }
                    }
                    else
                    {
                        VarStruct s = new VarStruct();
                        ToStruct((JSONObject)obj, s);
                        VArray.get(i).Set(s);
                    }

                }
            }

        }
    }

    /**
     * Mirrors ToArray per key, in the order JSONObject.keys() yields them, writing each supported
     * value into Struct.get(key); values of other Java types are skipped.
     */
    public static void ToStruct(JSONObject JObject, VarStruct Struct)
    {
        Iterator<String> iter = JObject.keys();
        while (iter.hasNext())
        {
            String key = iter.next();
            Object obj = JObject.opt(key);
            if (null == obj) continue;

            if (obj instanceof Boolean)
            {
                Struct.get(key).Set(((Boolean)obj).booleanValue());
            }
            else if (obj instanceof Integer)
            {
                Struct.get(key).Set(((Integer)obj).intValue());
            }
            else if (obj instanceof Double)
            {
                Struct.get(key).Set(((Double)obj).doubleValue());
            }
            else if (obj instanceof String)
            {
                Struct.get(key).Set((String)obj);
            }
            else if (obj instanceof JSONArray)
            {
                // As in ToArray, the empty array is installed under the key first, and the
                // recursive call then fills and sizes it.
                VarArray va = Struct.get(key).CreateArray(0);
                ToArray((JSONArray)obj, va);
            }
            else if (obj instanceof JSONObject)
            {
                JSONObject jobj = (JSONObject)obj;
                // Same rule as ToArray: a recognised geometry type becomes a Geo object, and
                // anything else becomes a nested VarStruct.
                String type = jobj.optString("type");

                if (null != type)
                {
                    switch (type)
                    {
                        case "Boundary":
                            try
                            {
                                GeoBoundary box = new GeoBoundary();
                                Utility.ToBoundary(jobj, box);
                                Struct.get(key).Set(box);
                            }
                            catch (GeoException ex)	{ LogError("VarUtility", ex.getMessage()); }
                            break;

                        case "Point":
                        case "Point Z":
                            try
                            {
                                GeoPoint point = new GeoPoint();
                                Utility.ToPoint(jobj, point);
                                Struct.get(key).Set(point);
                            }
                            catch (GeoException ex) { LogError("VarUtility", ex.getMessage()); }
                            break;
                        case "LineString":
                        case "LineString Z":
                            try
                            {
                                GeoPolyline polyline = new GeoPolyline();
                                Utility.ToPolyline(jobj, polyline);
                                Struct.get(key).Set(polyline);
                            }
                            catch (GeoException ex) { LogError("VarUtility", ex.getMessage()); }
                            break;
                        case "MultiPolygon":
                        case "MultiPolygon Z":
                            try
                            {
                                GeoPolygonSet polygon = new GeoPolygonSet();
                                Utility.ToPolygonSet(jobj, polygon);
                                Struct.get(key).Set(polygon);
                            }
                            catch (GeoException ex) { LogError("VarUtility", ex.getMessage()); }
                            break;

                        default:
                            VarStruct s = new VarStruct();
                            ToStruct((JSONObject)obj, s);
                            Struct.get(key).Set(s);
                    }
                }
                else
                {
                    VarStruct s = new VarStruct();
                    ToStruct((JSONObject)obj, s);
                    Struct.get(key).Set(s);
                }
            }
        }
    }

    /**
     * Elements with type code 0, 11 or any other unlisted code are not written, so the result can
     * be shorter than a_Array and later indices shift; for example [bool, object, int] gives two
     * elements, with the int at index 1.
     */
    public static JSONArray ToJsonArray(VarArray a_Array)
    {
        JSONArray obj = new JSONArray();

        for (int i = 0 ; i < a_Array.GetSize() ; i++)
        {
            VarValue var = a_Array.get(i);
            switch (var.GetDataType())
            {
                case 1: // bool
                    obj.put(var.GetBool());
                    break;
                case 2: // int32
                    obj.put(var.GetInt32());
                    break;
                case 3: // double
                    // JSONArray.put(double) throws for NaN or infinity; this element's own try
                    // only drops that value, and the loop goes on with the next index.
                    try	{ obj.put(var.GetDouble()); }
                    catch (JSONException ex) { LogError("VarUtility", ex.getMessage()); }
                    break;
                case 4: // string
                    obj.put(var.GetString());
                    break;
                case 5: // boundary
                    // Each geometry element has its own try, so a JSONException from Utility skips
                    // just that element.
                    try	{ obj.put(Utility.ToJsonObject(var.GetBoundary())); }
                    catch (JSONException ex) { LogError("VarUtility", ex.getMessage()); }
                    break;
                case 6: // point
                    try { obj.put(Utility.ToJsonObject(var.GetPoint(), true)); }
                    catch (JSONException ex) { LogError("VarUtility", ex.getMessage()); }
                    break;
                case 7: // polyline
                    try { obj.put(Utility.ToJsonObject(var.GetPolyline(),true)); }
                    catch (JSONException ex) { LogError("VarUtility", ex.getMessage()); }
                    break;
                case 8: // polygon set
                    try { obj.put(Utility.ToJsonObject(var.GetPolygon(), true)); }
                    catch (JSONException ex) { LogError("VarUtility", ex.getMessage()); }
                    break;
                // Mutual recursion: nested arrays come back through this method, and nested
                // structs go through ToJsonObject.
                case 9: // array
                    VarArray array = var.GetArray();
                    obj.put(ToJsonArray(array));
                    break;
                case 10: // struct
                    VarStruct struct = var.GetStruct();
                    // A nested struct is always written with all of its own keys, unlike the top
                    // level, where the caller chooses the names.
                    obj.put(ToJsonObject(struct, struct.GetAllKeys()));
                    break;
            }
        }
        return obj;
    }

    /**
     * Writes only the keys listed in Names, in the order given; a name whose value has type code
     * 0, 11 or any unlisted code is omitted.
     */
    public static JSONObject ToJsonObject(VarStruct Struct, String[] Names)
    {
        JSONObject obj = new JSONObject();

        // A single try covers the whole loop, so the first JSONException ends it and the object is
        // returned with only the keys written before that point.
        try
        {
            for (int i=0 ; i < Names.length ; i++)
            {
                VarValue var = Struct.get(Names[i]);
                switch (var.GetDataType())
                {
                    case 1: // bool
                        obj.put(Names[i], var.GetBool());
                        break;
                    case 2: // int32
                        obj.put(Names[i], var.GetInt32());
                        break;
                    case 3: // double
                        // JSONObject.put with a NaN or infinite double throws JSONException, which
                        // stops all remaining names through the outer catch.
                        obj.put(Names[i], var.GetDouble());
                        break;
                    case 4: // string
                        obj.put(Names[i], var.GetString());
                        break;
                    case 5: // boundary
                        obj.put(Names[i], Utility.ToJsonObject(var.GetBoundary()));
                        break;
                    case 6: // point
                        obj.put(Names[i], Utility.ToJsonObject(var.GetPoint(), true));
                        break;
                    case 7: // polyline
                        obj.put(Names[i], Utility.ToJsonObject(var.GetPolyline(),true));
                        break;
                    case 8: // polygon set
                        obj.put(Names[i], Utility.ToJsonObject(var.GetPolygon(), true));
                        break;
                    case 9: // array
                        VarArray array = var.GetArray();
                        obj.put(Names[i], ToJsonArray(array));
                        break;
                    case 10: // struct
                        VarStruct struct = var.GetStruct();
                        // Recurses with the nested struct's full key list, so every member of a
                        // child struct is written.
                        obj.put(Names[i], ToJsonObject(struct, struct.GetAllKeys()));
                        break;
                }
            }
        }
        catch (JSONException ex) { LogError("VarUtility", ex.getMessage()); }

        return obj;
    }
}
