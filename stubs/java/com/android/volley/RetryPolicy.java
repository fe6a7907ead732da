/*
 * Stand-in for the Volley fork (com.android.volley) the app was built with, written for this project: the fork is
 * not served. How long one attempt of a request may take, and whether a failed attempt is tried again.
 */
package com.android.volley;

import com.android.volley.error.VolleyError;

public interface RetryPolicy {

    int getCurrentTimeout();

    int getCurrentRetryCount();

    /** Prepares the next attempt after {@code error}, or throws it when no attempt is left. */
    void retry(VolleyError error) throws VolleyError;
}
