/*
 * Stand-in for com.mopub.common.logging.MoPubLog (MoPub ad SDK; ad services are not rebuilt).
 * Only the member the app uses: the LogLevel INFO.
 */
package com.mopub.common.logging;

public final class MoPubLog {

    public enum LogLevel {
        INFO
    }

    private MoPubLog() {
    }
}
