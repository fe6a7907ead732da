/*
 * Stand-in for the Volley fork (com.android.volley.error) the app was built with, written for this project: the
 * fork is not served. The exchange with the server broke off before a whole answer came.
 */
package com.android.volley.error;

public class NetworkError extends VolleyError {

    public NetworkError(Throwable cause) {
        super(cause);
    }
}
