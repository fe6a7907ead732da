/*
 * Stand-in for com.google.firebase.perf.network.FirebasePerfUrlConnection (Firebase Performance; the served
 * version cannot be resolved with this set). Performance monitoring is not rebuilt: instrument() hands the
 * connection back as it is, and nothing is measured or sent.
 */
package com.google.firebase.perf.network;

import java.net.URLConnection;

public final class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    public static URLConnection instrument(URLConnection connection) {
        return connection;
    }
}
