/*
 * Stand-in for the Volley fork (com.android.volley.error) the app was built with, written for this project: the
 * fork is not served. The answer could not be read as the request's result type.
 */
package com.android.volley.error;

public class ParseError extends VolleyError {

    public ParseError(Throwable cause) {
        super(cause);
    }
}
