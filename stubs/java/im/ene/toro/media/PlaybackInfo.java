/*
 * Stand-in for Toro 3's PlaybackInfo (im.ene.toro.media, not served): where a player stopped
 * (window index and position in ms), kept by the Container to resume a player later.
 */
package im.ene.toro.media;

import com.google.android.exoplayer2.C;

public class PlaybackInfo {

    /** Tells that a player has no playback state to keep. */
    public static final PlaybackInfo SCRAP = new PlaybackInfo();

    private final int resumeWindow;
    private final long resumePosition;

    public PlaybackInfo() {
        this(C.INDEX_UNSET, C.TIME_UNSET);
    }

    public PlaybackInfo(int resumeWindow, long resumePosition) {
        this.resumeWindow = resumeWindow;
        this.resumePosition = resumePosition;
    }

    public int getResumeWindow() {
        return resumeWindow;
    }

    public long getResumePosition() {
        return resumePosition;
    }
}
