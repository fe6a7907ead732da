/*
 * Stand-in for image-chooser-library's VideoChooserManager (com.kbeanie.imagechooser.api, not
 * served): picks (REQUEST_PICK_VIDEO) or captures (REQUEST_CAPTURE_VIDEO) one video, copies it to the
 * app's cache folder (see MediaChooserManager), reads its size and, when asked for thumbnails, saves
 * its first frame as a full-size preview JPEG and a small thumbnail JPEG, then hands all that to the
 * VideoChooserListener.
 */
package com.kbeanie.imagechooser.api;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class VideoChooserManager extends MediaChooserManager {

    private static final int THUMBNAIL_SIZE = 320;

    private VideoChooserListener listener;

    public VideoChooserManager(Activity activity, int type, boolean shouldCreateThumbnails) {
        super(activity, type, null, shouldCreateThumbnails);
    }

    public void setVideoChooserListener(VideoChooserListener listener) {
        this.listener = listener;
    }

    @Override
    void onFileChosen(File file) throws IOException {
        String width = null;
        String height = null;
        String preview = null;
        String thumbnail = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            Bitmap frame = shouldCreateThumbnails ? retriever.getFrameAtTime() : null;
            if (frame != null) {
                String base = file.getAbsolutePath().replaceFirst("\\.[^./]*$", "");
                preview = saveJpeg(frame, base + "_preview.jpg");
                float scale = Math.min(1f, THUMBNAIL_SIZE / (float) Math.max(frame.getWidth(), frame.getHeight()));
                Bitmap small = Bitmap.createScaledBitmap(frame, Math.max(1, Math.round(frame.getWidth() * scale)),
                        Math.max(1, Math.round(frame.getHeight() * scale)), true);
                thumbnail = saveJpeg(small, base + "_thumb.jpg");
            }
        } catch (RuntimeException e) {
            // Not a video the platform can read: it is handed on without size or frames.
        } finally {
            retriever.release();
        }
        if (listener != null) {
            listener.onVideoChosen(new ChosenVideo(file.getAbsolutePath(), preview, thumbnail, width, height));
        }
    }

    private static String saveJpeg(Bitmap bitmap, String path) throws IOException {
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return path;
    }

    @Override
    void onChooseError(String reason) {
        if (listener != null) {
            listener.onError(reason);
        }
    }

    @Override
    String defaultExtension() {
        return "mp4";
    }
}
