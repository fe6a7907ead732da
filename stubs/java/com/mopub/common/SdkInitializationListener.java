/*
 * Stand-in for com.mopub.common.SdkInitializationListener (MoPub ad SDK; ad services are not rebuilt).
 */
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
