/*
 * Stand-in for Toro 3's ExoPlayerViewHelper (im.ene.toro.exoplayer, not served): runs one served
 * SimpleExoPlayer for a ToroPlayer, shown in the ToroPlayer's PlayerView. The media source comes from
 * the Config's MediaSourceBuilder; the player resumes from the PlaybackInfo given to initialize and
 * passes its events to the listeners added here.
 */
package im.ene.toro.exoplayer;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.List;

import im.ene.toro.ToroPlayer;
import im.ene.toro.media.PlaybackInfo;
import im.ene.toro.media.VolumeInfo;
import im.ene.toro.widget.Container;

/**
 * Each helper builds its own SimpleExoPlayer on the first initialize and frees it in release,
 * whereas Toro takes players from a shared pool. initialize keeps the stored PlaybackInfo when
 * given null or SCRAP. It then seeks to the resume window, starting at 0 when the position is
 * unset, and prepares paused. play and pause only flip playWhenReady and do nothing before
 * initialize. The fileExt is passed on, but neither shown builder uses it to choose a stream type.
 * release saves the position, unbinds the view and drops every listener, so listeners must be
 * added again for the next player.
 */
public class ExoPlayerViewHelper {

    private final ToroPlayer toroPlayer;
    private final Uri mediaUri;
    private final String fileExt;
    private final Config config;
    private final List<Playable.EventListener> eventListeners = new ArrayList<>();
    private final List<ToroPlayer.EventListener> playerEventListeners = new ArrayList<>();
    private final Player.Listener stateListener = new Player.Listener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            for (ToroPlayer.EventListener listener : new ArrayList<>(playerEventListeners)) {
                if (playbackState == Player.STATE_BUFFERING) {
                    listener.onBuffering();
                } else if (playbackState == Player.STATE_READY) {
                    if (playWhenReady) {
                        listener.onPlaying();
                    } else {
                        listener.onPaused();
                    }
                } else if (playbackState == Player.STATE_ENDED) {
                    listener.onCompleted();
                }
            }
        }

        @Override
        public void onRenderedFirstFrame() {
            for (ToroPlayer.EventListener listener : new ArrayList<>(playerEventListeners)) {
                listener.onFirstFrameRendered();
            }
        }
    };

    private SimpleExoPlayer player;
    private PlaybackInfo playbackInfo = new PlaybackInfo();
    private VolumeInfo volumeInfo;

    public ExoPlayerViewHelper(@NonNull ToroPlayer toroPlayer, @NonNull Uri mediaUri) {
        this(toroPlayer, mediaUri, null, new Config.Builder().build());
    }

    public ExoPlayerViewHelper(@NonNull ToroPlayer toroPlayer, @NonNull Uri mediaUri, @Nullable String fileExt,
                               @NonNull Config config) {
        this.toroPlayer = toroPlayer;
        this.mediaUri = mediaUri;
        this.fileExt = fileExt;
        this.config = config;
    }

    public void initialize(@NonNull Container container, @Nullable PlaybackInfo playbackInfo) {
        if (playbackInfo != null && playbackInfo != PlaybackInfo.SCRAP) {
            this.playbackInfo = playbackInfo;
        }
        if (player == null) {
            View view = toroPlayer.getPlayerView();
            Context context = view.getContext();
            player = new SimpleExoPlayer.Builder(context).build();
            player.addListener(stateListener);
            for (Playable.EventListener listener : eventListeners) {
                register(listener);
            }
            if (volumeInfo != null) {
                applyVolume();
            }
            if (view instanceof PlayerView) {
                ((PlayerView) view).setPlayer(player);
            }
            DefaultDataSourceFactory dataSourceFactory =
                    new DefaultDataSourceFactory(context, Util.getUserAgent(context, context.getPackageName()));
            player.setMediaSource(config.getMediaSourceBuilder()
                    .buildMediaSource(context, mediaUri, fileExt, dataSourceFactory));
            if (this.playbackInfo.getResumeWindow() != C.INDEX_UNSET) {
                player.seekTo(this.playbackInfo.getResumeWindow(), this.playbackInfo.getResumePosition() == C.TIME_UNSET
                        ? 0 : this.playbackInfo.getResumePosition());
            }
            player.setPlayWhenReady(false);
            player.prepare();
        }
    }

    public void addEventListener(@NonNull Playable.EventListener listener) {
        if (!eventListeners.contains(listener)) {
            eventListeners.add(listener);
            if (player != null) {
                register(listener);
            }
        }
    }

    public void addPlayerEventListener(@NonNull ToroPlayer.EventListener listener) {
        if (!playerEventListeners.contains(listener)) {
            playerEventListeners.add(listener);
        }
    }

    public void play() {
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    public void pause() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    public boolean isPlaying() {
        return player != null && player.getPlayWhenReady();
    }

    public void setVolumeInfo(@NonNull VolumeInfo volumeInfo) {
        this.volumeInfo = volumeInfo;
        if (player != null) {
            applyVolume();
        }
    }

    @NonNull
    public PlaybackInfo getLatestPlaybackInfo() {
        if (player != null) {
            playbackInfo = new PlaybackInfo(player.getCurrentWindowIndex(), player.getCurrentPosition());
        }
        return playbackInfo;
    }

    public void release() {
        if (player != null) {
            getLatestPlaybackInfo();
            View view = toroPlayer.getPlayerView();
            if (view instanceof PlayerView && ((PlayerView) view).getPlayer() == player) {
                ((PlayerView) view).setPlayer(null);
            }
            player.release();
            player = null;
        }
        eventListeners.clear();
        playerEventListeners.clear();
    }

    private void register(Playable.EventListener listener) {
        player.addListener((Player.EventListener) listener);
        player.addVideoListener(listener);
        player.addTextOutput(listener);
        player.addMetadataOutput(listener);
    }

    private void applyVolume() {
        player.setVolume(volumeInfo.isMute() ? 0f : Math.max(0f, Math.min(1f, volumeInfo.getVolume())));
    }
}
