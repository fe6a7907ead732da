package com.fentenex.moovz.utility.Recording.sili;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import net.ypresto.androidtranscoder.MediaTranscoder;
import net.ypresto.androidtranscoder.format.MediaFormatStrategy;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Shrinks videos before upload: the {@link MediaTranscoder} re-encodes the picture as H.264 at the
 * size and bit rate asked for and keeps the sound (the stand-in transcoder in stubs/ copies the file
 * unchanged). compressVideo waits for it, so call it off the main thread.
 */
public class SiliCompressorMy {

    private static final String TAG = SiliCompressorMy.class.getSimpleName();
    private static final int FRAME_RATE = 30;
    private static final int I_FRAME_INTERVAL_SEC = 3;

    private static SiliCompressorMy sInstance;

    public static SiliCompressorMy with(Context context) {
        if (sInstance == null) {
            sInstance = new SiliCompressorMy();
        }
        return sInstance;
    }

    /**
     * Writes the smaller copy of videoFilePath (a path or a file: URI) into destinationDir and returns
     * its path. On failure nothing is left at that path.
     *
     * @throws URISyntaxException when videoFilePath is a malformed file: URI
     */
    public String compressVideo(String videoFilePath, String destinationDir, final int outWidth, final int outHeight, final int bitrate) throws URISyntaxException {
        String source = videoFilePath.startsWith("file:") ? new URI(videoFilePath).getPath() : videoFilePath;
        File output = new File(destinationDir, "VIDEO_" + System.currentTimeMillis() + ".mp4");

        MediaFormatStrategy strategy = new MediaFormatStrategy() {
            @Override
            public MediaFormat createVideoOutputFormat(MediaFormat inputFormat) {
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, outWidth, outHeight);
                format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL_SEC);
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                return format;
            }

            @Override
            public MediaFormat createAudioOutputFormat(MediaFormat inputFormat) {
                return null;
            }
        };

        try {
            MediaTranscoder.getInstance().transcodeVideo(source, output.getPath(), strategy, new MediaTranscoder.Listener() {
                @Override
                public void onTranscodeProgress(double progress) {
                }

                @Override
                public void onTranscodeCompleted() {
                }

                @Override
                public void onTranscodeCanceled() {
                }

                @Override
                public void onTranscodeFailed(Exception exception) {
                }
            }).get();
        } catch (Exception e) {
            Log.e(TAG, "compressVideo failed for " + source, e);
            output.delete();
        }
        return output.getPath();
    }
}
