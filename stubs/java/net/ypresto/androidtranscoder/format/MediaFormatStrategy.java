/*
 * Stand-in for android-transcoder's MediaFormatStrategy (net.ypresto.androidtranscoder.format, not
 * served): gives the output format of each track for a transcode (null means: keep the track as it is).
 */
package net.ypresto.androidtranscoder.format;

import android.media.MediaFormat;

public interface MediaFormatStrategy {

    MediaFormat createVideoOutputFormat(MediaFormat inputFormat);

    MediaFormat createAudioOutputFormat(MediaFormat inputFormat);
}
