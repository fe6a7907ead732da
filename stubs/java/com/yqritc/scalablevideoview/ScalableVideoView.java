/*
 * Stand-in for ScalableVideoView (com.yqritc.scalablevideoview, not served): a TextureView that plays
 * a video with the framework MediaPlayer, drawing into the view's surface once it is there. The
 * player is released when the view leaves the window and made anew on the next use.
 */
package com.yqritc.scalablevideoview;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

/**
 * Layout attributes reach only TextureView. No scale type is read, and no transform is set when
 * the video's size becomes known, so frames fill the view's bounds instead of being scaled by the
 * library's scalable type. Every call except isPlaying creates a player lazily when none exists,
 * even after the view has been detached. A player made that way has no data source until
 * setDataSource is called again.
 */
public class ScalableVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    private MediaPlayer mMediaPlayer;
    private Surface mSurface;

    public ScalableVideoView(Context context) {
        this(context, null);
    }

    public ScalableVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScalableVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSurfaceTextureListener(this);
    }

    private MediaPlayer player() {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            if (mSurface != null) {
                mMediaPlayer.setSurface(mSurface);
            }
        }
        return mMediaPlayer;
    }

    public void setDataSource(@NonNull Context context, @NonNull Uri uri) throws IOException {
        MediaPlayer player = player();
        player.reset();
        if (mSurface != null) {
            player.setSurface(mSurface);
        }
        player.setDataSource(context, uri);
    }

    public void prepareAsync(@Nullable MediaPlayer.OnPreparedListener listener) {
        MediaPlayer player = player();
        player.setOnPreparedListener(listener);
        player.prepareAsync();
    }

    public void start() {
        player().start();
    }

    public void pause() {
        player().pause();
    }

    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    public void seekTo(int msec) {
        player().seekTo(msec);
    }

    public void setVolume(float leftVolume, float rightVolume) {
        player().setVolume(leftVolume, rightVolume);
    }

    public void setLooping(boolean looping) {
        player().setLooping(looping);
    }

    public void reset() {
        player().reset();
    }

    public void setOnErrorListener(@Nullable MediaPlayer.OnErrorListener listener) {
        player().setOnErrorListener(listener);
    }

    public void setOnCompletionListener(@Nullable MediaPlayer.OnCompletionListener listener) {
        player().setOnCompletionListener(listener);
    }

    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surfaceTexture, int width, int height) {
        mSurface = new Surface(surfaceTexture);
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(mSurface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surfaceTexture) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(null);
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surfaceTexture) {
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}
