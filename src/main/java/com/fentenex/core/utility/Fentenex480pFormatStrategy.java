package com.fentenex.core.utility;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import net.ypresto.androidtranscoder.format.MediaFormatStrategy;

/**
 * Output formats for the video transcoder: a video whose shorter side is above 480 pixels is
 * scaled down to 480 on that side (H.264, aspect kept, the other side a multiple of 16); a
 * smaller one, and the audio, are passed through (null).
 */
public class Fentenex480pFormatStrategy implements MediaFormatStrategy {

    private static final int SHORT_SIDE = 480;
    private static final int VIDEO_BITRATE = 1200 * 1000;
    private static final int FRAME_RATE = 30;
    private static final int I_FRAME_INTERVAL_SEC = 3;

    @Override
    public MediaFormat createVideoOutputFormat(MediaFormat inputFormat) {
        int width = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
        int height = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
        int shortSide = Math.min(width, height);
        if (shortSide <= SHORT_SIDE) {
            return null;
        }
        int longSide = (int) ((long) Math.max(width, height) * SHORT_SIDE / shortSide) / 16 * 16;
        MediaFormat format = width >= height
                ? MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, longSide, SHORT_SIDE)
                : MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, SHORT_SIDE, longSide);
        format.setInteger(MediaFormat.KEY_BIT_RATE, VIDEO_BITRATE);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL_SEC);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        return format;
    }

    @Override
    public MediaFormat createAudioOutputFormat(MediaFormat inputFormat) {
        return null;
    }
}
