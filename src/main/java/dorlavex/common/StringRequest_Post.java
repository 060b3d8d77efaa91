/*
 * A Volley POST request that serializes a VarStruct to JSON as the body. It decodes the reply
 * bytes as UTF-8 and passes them to the listener.
 */
package dorlavex.common;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;

import dorlavex.serialize.VarStruct;

class StringRequest_Post extends StringRequest
{
    /**
     * Serialized only when getBody runs, so changes made to it before Volley builds the body are
     * sent.
     */
    private VarStruct postData;

    public StringRequest_Post(String url, VarStruct postData,
                              Response.Listener<String> listener, Response.ErrorListener errorListener)
    {
        super(Method.POST, url, listener, errorListener);
        this.postData = postData;
    }

    @Override
    public byte[] getBody() throws AuthFailureError
    {
        String json = postData.ToJson();

        try
        {
            return json.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException uee)
        {
            // Falls back to the platform default charset only if UTF-8 is reported unsupported.
            return json.getBytes();
        }
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response)
    {
        try
        {
            // Always decodes as UTF-8. Unlike the base StringRequest, it does not read the charset
            // from the response's Content-Type header.
            String ret = new String(response.data, "utf-8");
            return Response.success(ret, HttpHeaderParser.parseCacheHeaders(response));
        }
        catch (UnsupportedEncodingException e)
        {
            return Response.error(new VolleyError(e));
        }
    }
}
