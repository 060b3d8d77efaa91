/*
 * Maps names to VarValue entries, creates an entry when a missing name is read, and converts to
 * and from JSON objects through VarUtility.
 */
package dorlavex.serialize;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class VarStruct {

    protected HashMap<String,VarValue> m_Members = new HashMap<String,VarValue>();

    public void Clear()
    {
        m_Members.clear();
    }

    public String[] GetAllKeys()
    {
        // The key order follows HashMap iteration, so it is unspecified and can change as members
        // are added.
        Object[] Keys = m_Members.keySet().toArray();
        String[] Ret = new String[Keys.length];
        if(Keys.length > 0)
        {

            for(int i =0;i<Keys.length;++ i)
            {
                Ret[i] = (String)Keys[i];
            }
        }

        return Ret;
    }

    /**
     * Reading a missing name inserts an empty entry, after which ContainsKey returns true for it.
     * Call ContainsKey first to test for a name without adding one.
     */
    public VarValue get(String Name)
    {
        VarValue v;
        if(m_Members.containsKey(Name))
        {
            v = m_Members.get(Name);
        }
        else
        {
            v = new VarValue();
            m_Members.put(Name, v);
        }
        return v;
    }

    public void FromJson(String Json)
    {
        try {
            JSONTokener tokener = new JSONTokener(Json);
            // A JSON array at the top level fails this cast with a ClassCastException, which the
            // JSONException handler does not catch.
            JSONObject obj = (JSONObject)tokener.nextValue();
            if(obj != null)
            {
                VarUtility.ToStruct(obj, this);
            }
        }
        catch (JSONException ex)
        {
            VarUtility.LogError("VarStruct", ex.getMessage());
        }



    }

    public String ToJson()
    {
        // With no members, this returns the empty string, not "{}".
        String jsontext = "";
        String[] names = GetAllKeys();
        if(names.length > 0)
        {
            JSONObject j = VarUtility.ToJsonObject(this, names);
            jsontext = j.toString();
        }

        return jsontext;
    }

    public boolean ContainsKey(String key)
    {
        return m_Members.containsKey(key);
    }

}
