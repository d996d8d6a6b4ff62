/* Stand-in for the maker's framework (not served by any registry): its HTTP callbacks, handed on to Volley by toolbox.StringRequest. */
package com.bratavik.framework.swordfish.network.http;

public class Response {
    public interface Listener<T> {
        void onResponse(T response);
    }

    public interface ErrorListener {
        void onErrorResponse(VolleyError error);
    }
}
