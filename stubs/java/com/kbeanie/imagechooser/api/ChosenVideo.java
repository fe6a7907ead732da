/*
 * Stand-in for image-chooser-library's ChosenVideo (com.kbeanie.imagechooser.api, not served): the
 * picked or captured video copied to a file of the app, a full-size frame of it (preview image) and a
 * small one (thumbnail), and its size in pixels as the media metadata gives it (text, null if unknown).
 */
package com.kbeanie.imagechooser.api;

public class ChosenVideo {

    private final String videoFilePath;
    private final String videoPreviewImage;
    private final String thumbnailPath;
    private final String mediaWidth;
    private final String mediaHeight;

    public ChosenVideo(String videoFilePath, String videoPreviewImage, String thumbnailPath, String mediaWidth,
                       String mediaHeight) {
        this.videoFilePath = videoFilePath;
        this.videoPreviewImage = videoPreviewImage;
        this.thumbnailPath = thumbnailPath;
        this.mediaWidth = mediaWidth;
        this.mediaHeight = mediaHeight;
    }

    public String getVideoFilePath() {
        return videoFilePath;
    }

    public String getVideoPreviewImage() {
        return videoPreviewImage;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public String getMediaWidth() {
        return mediaWidth;
    }

    public String getMediaHeight() {
        return mediaHeight;
    }
}
