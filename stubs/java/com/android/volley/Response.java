/*
 * Stand-in for the Volley fork (com.android.volley) the app was built with, written for this project: the fork is
 * not served. The outcome of a request (a result or an error) and the two listeners that receive it.
 */
package com.android.volley;

import com.android.volley.error.VolleyError;

public class Response<T> {

    public interface Listener<T> {
        void onResponse(T response);
    }

    public interface ErrorListener {
        void onErrorResponse(VolleyError error);
    }

    public final T result;
    public final VolleyError error;

    private Response(T result, VolleyError error) {
        this.result = result;
        this.error = error;
    }

    public static <T> Response<T> success(T result) {
        return new Response<>(result, null);
    }

    public static <T> Response<T> error(VolleyError error) {
        return new Response<>(null, error);
    }

    public boolean isSuccess() {
        return error == null;
    }
}
