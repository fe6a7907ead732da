/*
 * Stand-in for ExoPlayer's old ExoPlayerFactory (removed from the ExoPlayer release served here, 2.14.2).
 * Builds the served SimpleExoPlayer with its 2.14 builder and the caller's track selector.
 */
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector trackSelector) {
        return new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).build();
    }
}
