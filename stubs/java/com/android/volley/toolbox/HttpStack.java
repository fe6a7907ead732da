/*
 * Stand-in for the Volley fork (com.android.volley.toolbox) the app was built with, written for this project: the
 * fork is not served. Sends one request over HTTP and returns the server's answer, whatever its status.
 */
package com.android.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.error.VolleyError;

import java.io.IOException;

public interface HttpStack {

    /** Sends {@code request} with its method, headers and body, within {@link Request#getTimeoutMs()}. */
    NetworkResponse performRequest(Request<?> request) throws IOException, VolleyError;
}
