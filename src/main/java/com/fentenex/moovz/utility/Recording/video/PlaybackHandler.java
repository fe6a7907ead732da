package com.fentenex.moovz.utility.Recording.video;

/**
 * Interface for interaction with recorded video playback.
 *
 */
public interface PlaybackHandler  {

    /**
     * Called then video playback ready to play.
     */
    void onPreparePlayback();
}
