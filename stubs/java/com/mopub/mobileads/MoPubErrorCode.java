/*
 * Stand-in for com.mopub.mobileads.MoPubErrorCode (MoPub ad SDK; ad services are not rebuilt).
 * NO_FILL is what every banner request of the stand-in answers: no ad.
 */
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL
}
