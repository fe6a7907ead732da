/*
 * Stand-in for image-chooser-library's ImageChooserManager (com.kbeanie.imagechooser.api, not
 * served): picks (REQUEST_PICK_PICTURE) or captures (REQUEST_CAPTURE_PICTURE) one image and hands the
 * copy made in the app's cache folder to the ImageChooserListener (see MediaChooserManager). No
 * thumbnails are made for images: no caller reads one.
 */
package com.kbeanie.imagechooser.api;

import android.app.Activity;

import java.io.File;

public class ImageChooserManager extends MediaChooserManager {

    private ImageChooserListener listener;

    public ImageChooserManager(Activity activity, int type, boolean shouldCreateThumbnails) {
        this(activity, type, null, shouldCreateThumbnails);
    }

    public ImageChooserManager(Activity activity, int type, String folderName, boolean shouldCreateThumbnails) {
        super(activity, type, folderName, shouldCreateThumbnails);
    }

    public void setImageChooserListener(ImageChooserListener listener) {
        this.listener = listener;
    }

    @Override
    void onFileChosen(File file) {
        if (listener != null) {
            listener.onImageChosen(new ChosenImage(file.getAbsolutePath()));
        }
    }

    @Override
    void onChooseError(String reason) {
        if (listener != null) {
            listener.onError(reason);
        }
    }

    @Override
    String defaultExtension() {
        return "jpg";
    }
}
