/*
 * Stand-in for Toro 3's exoplayer Config (im.ene.toro.exoplayer, not served): how an
 * ExoPlayerViewHelper builds its media source.
 */
package im.ene.toro.exoplayer;

import androidx.annotation.NonNull;

/**
 * Holds only a MediaSourceBuilder, DEFAULT unless set; Toro's Config also carries load control,
 * cache and DRM settings.
 */
public final class Config {

    private final MediaSourceBuilder mediaSourceBuilder;

    private Config(MediaSourceBuilder mediaSourceBuilder) {
        this.mediaSourceBuilder = mediaSourceBuilder;
    }

    @NonNull
    public MediaSourceBuilder getMediaSourceBuilder() {
        return mediaSourceBuilder;
    }

    public static final class Builder {

        private MediaSourceBuilder mediaSourceBuilder = MediaSourceBuilder.DEFAULT;

        public Builder setMediaSourceBuilder(@NonNull MediaSourceBuilder mediaSourceBuilder) {
            this.mediaSourceBuilder = mediaSourceBuilder;
            return this;
        }

        public Config build() {
            return new Config(mediaSourceBuilder);
        }
    }
}
