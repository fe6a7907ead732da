/*
 * Stand-in for image-chooser-library's ChosenImage (com.kbeanie.imagechooser.api, not served): the
 * picked or captured image, copied to a file of the app.
 */
package com.kbeanie.imagechooser.api;

public class ChosenImage {

    private final String filePathOriginal;

    public ChosenImage(String filePathOriginal) {
        this.filePathOriginal = filePathOriginal;
    }

    public String getFilePathOriginal() {
        return filePathOriginal;
    }
}
