/*
 * Stand-in for Toro 3's Playable (im.ene.toro.exoplayer, not served): here only its EventListener,
 * which gets every player, video, text and metadata event of the ExoPlayer an ExoPlayerViewHelper runs.
 */
package im.ene.toro.exoplayer;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.video.VideoListener;

public interface Playable {

    interface EventListener extends Player.EventListener, VideoListener, TextOutput, MetadataOutput {
    }
}
