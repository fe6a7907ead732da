/*
 * Stand-in for com.mopub.common.SdkConfiguration (MoPub ad SDK; ad services are not rebuilt).
 * Only the members the app calls: Builder(adUnitId), withLogLevel, build.
 */
package com.mopub.common;

import com.mopub.common.logging.MoPubLog;

public class SdkConfiguration {

    private final String mAdUnitId;
    private final MoPubLog.LogLevel mLogLevel;

    private SdkConfiguration(String adUnitId, MoPubLog.LogLevel logLevel) {
        mAdUnitId = adUnitId;
        mLogLevel = logLevel;
    }

    public static class Builder {

        private final String mAdUnitId;
        private MoPubLog.LogLevel mLogLevel;

        public Builder(String adUnitId) {
            mAdUnitId = adUnitId;
        }

        public Builder withLogLevel(MoPubLog.LogLevel logLevel) {
            mLogLevel = logLevel;
            return this;
        }

        public SdkConfiguration build() {
            return new SdkConfiguration(mAdUnitId, mLogLevel);
        }
    }
}
