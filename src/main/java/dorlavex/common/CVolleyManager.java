package dorlavex.common;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue for the whole app, made on the first call from the application
 * context.
 */
public class CVolleyManager {

    private static CVolleyManager Instance = null;

    private final RequestQueue Queue;

    private CVolleyManager(Context context) {
        Queue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized CVolleyManager GetInstance(Context context) {
        if (Instance == null)
            Instance = new CVolleyManager(context);
        return Instance;
    }

    public <T> void AddToRequestQueue(Request<T> request) {
        Queue.add(request);
    }
}
