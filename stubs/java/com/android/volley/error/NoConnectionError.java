/*
 * Stand-in for the Volley fork (com.android.volley.error) the app was built with, written for this project: the
 * fork is not served. No connection to the server could be made.
 */
package com.android.volley.error;

public class NoConnectionError extends NetworkError {

    public NoConnectionError(Throwable cause) {
        super(cause);
    }
}
