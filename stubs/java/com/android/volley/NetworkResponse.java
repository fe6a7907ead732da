/*
 * Stand-in for the Volley fork (com.android.volley) the app was built with, written for this project: the fork is
 * not served. What the server answered: status code, body and headers.
 */
package com.android.volley;

import java.util.Map;
import java.util.TreeMap;

public class NetworkResponse {

    public final int statusCode;
    public final byte[] data;
    /** Header names as the server sent them; look-ups ignore case. */
    public final Map<String, String> headers;

    public NetworkResponse(int statusCode, byte[] data, Map<String, String> headers) {
        this.statusCode = statusCode;
        this.data = data == null ? new byte[0] : data;
        this.headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (headers != null) {
            this.headers.putAll(headers);
        }
    }
}
