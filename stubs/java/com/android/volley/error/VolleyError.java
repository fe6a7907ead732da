/*
 * Stand-in for the Volley fork (com.android.volley.error) the app was built with, written for this project: the
 * fork is not served. The failure of a request; networkResponse is the server's answer when there was one.
 */
package com.android.volley.error;

import com.android.volley.NetworkResponse;

public class VolleyError extends Exception {

    public final NetworkResponse networkResponse;

    public VolleyError() {
        networkResponse = null;
    }

    public VolleyError(String message) {
        super(message);
        networkResponse = null;
    }

    public VolleyError(Throwable cause) {
        super(cause);
        networkResponse = null;
    }

    public VolleyError(NetworkResponse response) {
        super(response == null ? null : "HTTP status " + response.statusCode);
        networkResponse = response;
    }
}
