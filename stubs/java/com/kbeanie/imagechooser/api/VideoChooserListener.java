/*
 * Stand-in for image-chooser-library's VideoChooserListener (com.kbeanie.imagechooser.api, not
 * served). Called on a worker thread.
 */
package com.kbeanie.imagechooser.api;

public interface VideoChooserListener {

    void onVideoChosen(ChosenVideo video);

    void onError(String reason);

    void onVideosChosen(ChosenVideos videos);
}
