/*
 * Stand-in for com.mopub.nativeads.MoPubAdRenderer (MoPub native ads; ad services are not rebuilt).
 * The common type of the renderers MoPubRecyclerAdapter.registerAdRenderer takes. The stand-in adapter
 * never receives an ad, so no renderer draws one.
 */
package com.mopub.nativeads;

public interface MoPubAdRenderer {
}
