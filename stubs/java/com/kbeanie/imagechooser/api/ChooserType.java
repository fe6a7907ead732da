/*
 * Stand-in for image-chooser-library's ChooserType (com.kbeanie.imagechooser.api, not served): the
 * kinds of choice, each also the request code of its activity result (the values the callers use).
 */
package com.kbeanie.imagechooser.api;

public final class ChooserType {

    public static final int REQUEST_PICK_PICTURE = 291;
    public static final int REQUEST_CAPTURE_VIDEO = 292;
    public static final int REQUEST_CAPTURE_PICTURE = 294;
    public static final int REQUEST_PICK_VIDEO = 295;

    private ChooserType() {
    }
}
