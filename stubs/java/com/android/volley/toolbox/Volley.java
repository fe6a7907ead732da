/*
 * Stand-in for the Volley fork (com.android.volley.toolbox) the app was built with, written for this project: the
 * fork is not served. Makes and starts a RequestQueue.
 */
package com.android.volley.toolbox;

import android.content.Context;

import com.android.volley.RequestQueue;

public class Volley {

    /** A started queue sending through {@code stack}. The context is not needed: this stand-in keeps no cache. */
    public static RequestQueue newRequestQueue(Context context, HttpStack stack) {
        RequestQueue queue = new RequestQueue(stack == null ? new HurlStack() : stack);
        queue.start();
        return queue;
    }

    public static RequestQueue newRequestQueue(Context context) {
        return newRequestQueue(context, null);
    }
}
