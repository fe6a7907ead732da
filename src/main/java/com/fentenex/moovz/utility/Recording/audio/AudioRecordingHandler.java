package com.fentenex.moovz.utility.Recording.audio;

/**
 * Interface for audio recording handler
 *
 */
public interface AudioRecordingHandler {

    /**
     * Called then audio data is captured with the audio recorder.
     */
    void onFftDataCapture(byte[] rawBytes);

    /**
     * Called then we have an error during initialization or recording.
     */
    void onRecordingError();

    /**
     * Called then we successfully record all audio stream.
     */
    void onRecordSuccess();

    /**
     * Called then it's not possible to save recorded file.
     */
    void onRecordSaveError();

}
