package com.fentenex.moovz.utility.Recording.video;

import android.hardware.Camera;

/**
 * Interface for communication with video recorder.
 *
 */
public interface VideoRecordingHandler {

    /**
     * Called then app needs to prepare surface for the recording.
     */
    boolean onPrepareRecording();

    /**
     * Called then {@link Camera} needs info about video frames orientation.
     */
    int getDisplayRotation();

    /**
     * Called then {@link Camera} need info about which video size to record.
     */
    Camera.Size getVideoSize();
}
