/*
 * Stand-in for Toro 3's ToroPlayer (im.ene.toro, not served): what a list item that plays video
 * offers to the Container that decides which items play.
 */
package im.ene.toro;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.ene.toro.media.PlaybackInfo;
import im.ene.toro.widget.Container;

public interface ToroPlayer {

    @NonNull
    View getPlayerView();

    @NonNull
    PlaybackInfo getCurrentPlaybackInfo();

    void initialize(@NonNull Container container, @Nullable PlaybackInfo playbackInfo);

    void play();

    void pause();

    boolean isPlaying();

    void release();

    boolean wantsToPlay();

    int getPlayerOrder();

    /** Plain playback steps, as reported by ExoPlayerViewHelper.addPlayerEventListener. */
    interface EventListener {

        void onFirstFrameRendered();

        void onBuffering();

        void onPlaying();

        void onPaused();

        void onCompleted();
    }
}
