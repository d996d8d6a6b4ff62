/* Stand-in for the maker's framework (not served by any registry): a failed request, wrapping Volley's error. */
package com.bratavik.framework.swordfish.network.http;

public class VolleyError extends Exception {
    public VolleyError(Throwable cause) {
        super(cause);
    }
}
