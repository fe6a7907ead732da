/*
 * Stand-in for the Volley fork (com.android.volley.error) the app was built with, written for this project: the
 * fork is not served. The server did not answer within the request's timeout.
 */
package com.android.volley.error;

public class TimeoutError extends VolleyError {

    public TimeoutError(Throwable cause) {
        super(cause);
    }
}
