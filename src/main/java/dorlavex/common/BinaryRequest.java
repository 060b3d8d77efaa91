/*
 * Volley GET request whose result is the raw response body. Each request is tagged with the index
 * it was built with, so a MultiRequestListener can tell which of several requests answered.
 */
package dorlavex.common;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

class BinaryRequest extends Request<byte[]> {

    private int indexOfMultiRequest = 0;
    private final MultiRequestListener<byte[]> listener;

    public BinaryRequest(String url, int index, MultiRequestListener<byte[]> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.indexOfMultiRequest = index;
        this.listener = listener;
    }

    @Override
    protected void deliverResponse(byte[] response) {
        this.listener.onResponse(response, indexOfMultiRequest);
    }


    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // The body bytes are passed on unparsed, with cache headers taken from the response.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }
}
