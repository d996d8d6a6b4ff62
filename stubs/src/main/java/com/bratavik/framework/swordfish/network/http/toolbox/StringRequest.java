/* Stand-in for the maker's framework (not served by any registry): a form POST whose text reply goes to the framework's listeners, carried by Volley. */
package com.bratavik.framework.swordfish.network.http.toolbox;

import com.bratavik.framework.swordfish.network.http.Response;
import com.bratavik.framework.swordfish.network.http.VolleyError;

import java.util.Map;

public class StringRequest extends com.android.volley.toolbox.StringRequest {
    private final Map<String, String> params;

    public StringRequest(String url, Map<String, String> params, final Response.Listener<String> listener,
            final Response.ErrorListener errorListener) {
        super(Method.POST, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                listener.onResponse(response);
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                errorListener.onErrorResponse(new VolleyError(error));
            }
        });
        this.params = params;
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }
}
