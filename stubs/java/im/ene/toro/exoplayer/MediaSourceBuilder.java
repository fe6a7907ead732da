/*
 * Stand-in for Toro 3's MediaSourceBuilder (im.ene.toro.exoplayer, not served): makes the ExoPlayer
 * MediaSource for a media URI. DEFAULT plays a progressive stream (file or http(s)) once, LOOPING
 * repeats it for as long as it plays.
 */
package im.ene.toro.exoplayer;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public interface MediaSourceBuilder {

    @NonNull
    MediaSource buildMediaSource(@NonNull Context context, @NonNull Uri uri, @Nullable String fileExt,
                                 @NonNull DataSource.Factory dataSourceFactory);

    MediaSourceBuilder DEFAULT = new MediaSourceBuilder() {
        @NonNull
        @Override
        public MediaSource buildMediaSource(@NonNull Context context, @NonNull Uri uri, @Nullable String fileExt,
                                            @NonNull DataSource.Factory dataSourceFactory) {
            return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
        }
    };

    MediaSourceBuilder LOOPING = new MediaSourceBuilder() {
        @NonNull
        @Override
        public MediaSource buildMediaSource(@NonNull Context context, @NonNull Uri uri, @Nullable String fileExt,
                                            @NonNull DataSource.Factory dataSourceFactory) {
            return new LoopingMediaSource(DEFAULT.buildMediaSource(context, uri, fileExt, dataSourceFactory));
        }
    };
}
