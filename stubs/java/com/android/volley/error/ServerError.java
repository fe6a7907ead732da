/*
 * Stand-in for the Volley fork (com.android.volley.error) the app was built with, written for this project: the
 * fork is not served. The server answered with a status outside 2xx.
 */
package com.android.volley.error;

import com.android.volley.NetworkResponse;

public class ServerError extends VolleyError {

    public ServerError(NetworkResponse response) {
        super(response);
    }
}
