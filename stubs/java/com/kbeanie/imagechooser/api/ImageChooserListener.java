/*
 * Stand-in for image-chooser-library's ImageChooserListener (com.kbeanie.imagechooser.api, not
 * served). Called on a worker thread.
 */
package com.kbeanie.imagechooser.api;

public interface ImageChooserListener {

    void onImageChosen(ChosenImage image);

    void onError(String reason);

    void onImagesChosen(ChosenImages images);
}
