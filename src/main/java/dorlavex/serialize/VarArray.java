/*
 * A growable list of VarValue entries that creates empty entries on demand and converts to and
 * from JSON arrays through VarUtility.
 */
package dorlavex.serialize;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

public class VarArray {

    protected ArrayList<VarValue> m_Values = new ArrayList<VarValue>();

    public VarArray()
    {

    }

    public VarArray(int Size)
    {
        SetSize(Size);
    }

    /**
     * Builds a new list: it keeps the first Size entries, pads with new empty values, and drops
     * any extra tail. A negative Size makes the ArrayList constructor throw.
     */
    public void SetSize(int Size)
    {
        ArrayList<VarValue> list = new ArrayList<VarValue>(Size);
        for(int i =0;i< Size;++i)
        {
            if(i < m_Values.size())
            {
                list.add(m_Values.get(i));
            }
            else
            {
                list.add(new VarValue());
            }
        }
        m_Values = list;
    }

    public void Delete(int Index)
    {
        m_Values.remove(Index);
    }

    public int GetSize() {
        return m_Values.size();
    }

    /**
     * An index past the end grows the array instead of failing. For example, at size 2, get(5)
     * grows it to size 6 with new entries at 2 through 5. A negative index still throws.
     */
    public VarValue get(int Index)
    {
        if(Index >= m_Values.size())
        {
            SetSize(Index+1);
        }

        return m_Values.get(Index);
    }

    public void FromJson(String Json)
    {
        try {
            JSONTokener tokener = new JSONTokener(Json);
            // JSON whose top level is not an array fails this cast with a ClassCastException. The
            // catch below handles only JSONException.
            JSONArray obj = (JSONArray)tokener.nextValue();
            if(obj != null)
            {
                VarUtility.ToArray(obj, this);
            }
        }
        catch (JSONException ex)
        {
            VarUtility.LogError("VarArray", ex.getMessage());
        }
    }

    public String ToJson()
    {
        // An empty array gives the empty string here, not "[]".
        String jsontext = "";
        if(GetSize() > 0)
        {
            JSONArray j = VarUtility.ToJsonArray(this);
            jsontext = j.toString();
        }

        return jsontext;
    }
}
