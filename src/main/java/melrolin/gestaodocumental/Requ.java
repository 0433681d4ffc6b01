/*
 * Volley helpers that send a GET or POST to a server path and pass the reply body to a
 * VolleyCallback. Both share one lazily created request queue and the same retry policy. Failures
 * are reported through the same onSuccess method, carrying the error's text, so callers have to
 * tell replies from errors by their content.
 */
package melrolin.gestaodocumental;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

public class Requ {
    // One queue for the whole app: each queue keeps its dispatcher threads running.
    private static RequestQueue requestQueue;

    /**
     * Sends a GET to Gen().servidor() plus ruta, with parameters appended after "?". The
     * parameters must already be in query form, since no encoding is done here.
     */
    public void get(final VolleyCallback callback, Context context, String ruta, String parameters) {
        String ser = new Gen().servidor();
        String url = ser+ruta+"?"+parameters;
        StringRequest stringRequest = new StringRequest(
                Request.Method.GET,url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        callback.onSuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        new Gen().debug("Error", ">>"+error.toString());
                        callback.onSuccess(error.toString());
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Adds no extra headers.
                Map<String, String> params = new HashMap<String, String>();
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "text/html";
            }

        };
        // The queue is made from the application context, so the static field does not hold on to
        // the Activity passed in.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        // A 5000 ms first timeout, one retry and a multiplier of 1.0: the retry waits up to 5000 +
        // 5000 × 1.0 = 10000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        requestQueue.add(stringRequest);
    }
    /**
     * Posts params as form fields to Gen().servidormatias() plus ruta, or to ruta itself when it
     * starts with "http".
     */
    public void post(final VolleyCallback callback, Context context, String ruta, final Map<String, String> params) {
        String ser = new Gen().servidormatias();
        String url = ser+ruta;
        //Si en la ruta viene la ruta completa se usa tal cual
        if (ruta.startsWith("http")){
            url = ruta;
        }
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        callback.onSuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        new Gen().debug("Error.Response", error.toString());
                        callback.onSuccess(error.toString());
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Volley builds the form body from this same map when it sends the request, so the
                // caller should leave the map unchanged after the call.
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        requestQueue.add(stringRequest);
    }
}
