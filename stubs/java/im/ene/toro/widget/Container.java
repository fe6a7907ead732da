/*
 * Stand-in for Toro 3's Container (im.ene.toro.widget, not served): a RecyclerView whose item view
 * holders that implement ToroPlayer are played and paused as they scroll in and out of view. After
 * each layout and when scrolling stops, the attached players that want to play are put in order,
 * the PlayerSelector picks those to play, the others are paused; a detached player is released and
 * its PlaybackInfo kept, so it resumes where it was when it comes back.
 */
package im.ene.toro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import im.ene.toro.PlayerSelector;
import im.ene.toro.ToroPlayer;
import im.ene.toro.media.PlaybackInfo;

public class Container extends RecyclerView {

    private final List<ToroPlayer> attached = new ArrayList<>();
    private final Set<ToroPlayer> initialized = new HashSet<>();
    private final Map<Integer, PlaybackInfo> playbackInfos = new HashMap<>();
    private PlayerSelector playerSelector = PlayerSelector.DEFAULT;

    private final Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            updatePlayers();
        }
    };

    public Container(@NonNull Context context) {
        super(context);
    }

    public Container(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public Container(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPlayerSelector(@Nullable PlayerSelector selector) {
        playerSelector = selector;
        scheduleUpdate();
    }

    @Override
    public void onChildAttachedToWindow(@NonNull View child) {
        super.onChildAttachedToWindow(child);
        ViewHolder holder = getChildViewHolder(child);
        if (holder instanceof ToroPlayer && !attached.contains(holder)) {
            attached.add((ToroPlayer) holder);
            scheduleUpdate();
        }
    }

    @Override
    public void onChildDetachedFromWindow(@NonNull View child) {
        super.onChildDetachedFromWindow(child);
        ViewHolder holder = getChildViewHolder(child);
        if (holder instanceof ToroPlayer && attached.remove(holder)) {
            releasePlayer((ToroPlayer) holder);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        scheduleUpdate();
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE) {
            scheduleUpdate();
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) {
            scheduleUpdate();
        } else {
            for (ToroPlayer player : attached) {
                if (player.isPlaying()) {
                    player.pause();
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(updateTask);
        for (ToroPlayer player : new ArrayList<>(attached)) {
            releasePlayer(player);
        }
        attached.clear();
        super.onDetachedFromWindow();
    }

    private void scheduleUpdate() {
        removeCallbacks(updateTask);
        post(updateTask);
    }

    private void updatePlayers() {
        if (getScrollState() != SCROLL_STATE_IDLE || !isShown()) {
            return;
        }
        List<ToroPlayer> candidates = new ArrayList<>();
        for (ToroPlayer player : attached) {
            if (player.wantsToPlay()) {
                candidates.add(player);
            }
        }
        Collections.sort(candidates, new Comparator<ToroPlayer>() {
            @Override
            public int compare(ToroPlayer a, ToroPlayer b) {
                return Integer.compare(a.getPlayerOrder(), b.getPlayerOrder());
            }
        });
        Collection<ToroPlayer> chosen = playerSelector == null || candidates.isEmpty()
                ? Collections.<ToroPlayer>emptyList() : playerSelector.select(this, candidates);
        for (ToroPlayer player : attached) {
            if (!chosen.contains(player) && player.isPlaying()) {
                playbackInfos.put(player.getPlayerOrder(), player.getCurrentPlaybackInfo());
                player.pause();
            }
        }
        for (ToroPlayer player : chosen) {
            if (initialized.add(player)) {
                PlaybackInfo info = playbackInfos.remove(player.getPlayerOrder());
                player.initialize(this, info != null ? info : new PlaybackInfo());
            }
            if (!player.isPlaying()) {
                player.play();
            }
        }
    }

    private void releasePlayer(ToroPlayer player) {
        if (initialized.remove(player)) {
            PlaybackInfo info = player.getCurrentPlaybackInfo();
            if (info != PlaybackInfo.SCRAP) {
                playbackInfos.put(player.getPlayerOrder(), info);
            }
            if (player.isPlaying()) {
                player.pause();
            }
            player.release();
        }
    }
}
