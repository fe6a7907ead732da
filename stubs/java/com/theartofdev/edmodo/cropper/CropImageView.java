/*
 * Stand-in for Android-Image-Cropper's CropImageView (com.theartofdev.edmodo.cropper, not served):
 * here only the option values the callers pass to CropImage's builder.
 */
package com.theartofdev.edmodo.cropper;

public final class CropImageView {

    private CropImageView() {
    }

    /** When the crop frame's guide lines show. */
    public enum Guidelines {
        ON_TOUCH
    }

    /** The shape of the crop frame. */
    public enum CropShape {
        RECTANGLE, OVAL
    }
}
