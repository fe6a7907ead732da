/*
 * Part of the stand-in for image-chooser-library (com.kbeanie.imagechooser.api, not served): what the
 * image and video choosers share. choose() starts the platform's pick (ACTION_GET_CONTENT) or capture
 * (ACTION_IMAGE_CAPTURE / ACTION_VIDEO_CAPTURE, into a new MediaStore entry) activity, with the chooser
 * type as request code, and returns the capture target (a content URI, null for a pick) to be handed
 * back to reinitialize() if the caller is recreated meanwhile. submit() copies the chosen media to a
 * file in the app's cache folder on a worker thread and hands that file on.
 */
package com.kbeanie.imagechooser.api;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds the capture target between choose() and the later submit(), so a capture whose result
 * carries no data URI is still found, and reinitialize() restores it after recreation. The copy
 * looks first at the result's data URI, then at that target (a path starting with "/" is read as a
 * file), then at a "data" Bitmap extra saved as a JPEG, and otherwise fails. submit() reports a
 * wrong request code or any exception through onChooseError, still on the worker thread.
 */
abstract class MediaChooserManager {

    final Activity activity;
    final int type;
    final boolean shouldCreateThumbnails;
    private final String folderName;
    private String captureTarget;

    MediaChooserManager(Activity activity, int type, String folderName, boolean shouldCreateThumbnails) {
        this.activity = activity;
        this.type = type;
        this.folderName = TextUtils.isEmpty(folderName) ? "imagechooser" : folderName;
        this.shouldCreateThumbnails = shouldCreateThumbnails;
    }

    /** What the chosen file is handed on as; called on the worker thread. */
    abstract void onFileChosen(File file) throws Exception;

    abstract void onChooseError(String reason);

    abstract String defaultExtension();

    public String choose() {
        Intent intent;
        switch (type) {
            case ChooserType.REQUEST_PICK_PICTURE:
                intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                break;
            case ChooserType.REQUEST_PICK_VIDEO:
                intent = new Intent(Intent.ACTION_GET_CONTENT).setType("video/*");
                break;
            case ChooserType.REQUEST_CAPTURE_PICTURE:
                intent = captureIntent(MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        "image/jpeg");
                break;
            case ChooserType.REQUEST_CAPTURE_VIDEO:
                intent = captureIntent(MediaStore.ACTION_VIDEO_CAPTURE, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        "video/mp4");
                break;
            default:
                throw new IllegalArgumentException("Unknown chooser type " + type);
        }
        if (intent.getAction().equals(Intent.ACTION_GET_CONTENT)) {
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            captureTarget = null;
        }
        activity.startActivityForResult(intent, type);
        return captureTarget;
    }

    private Intent captureIntent(String action, Uri collection, String mimeType) {
        Intent intent = new Intent(action);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, newName(
                MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)));
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        Uri target = null;
        try {
            target = activity.getContentResolver().insert(collection, values);
        } catch (RuntimeException e) {
            // No shared media store to write to: the capture app then hands its result back itself.
        }
        captureTarget = target != null ? target.toString() : null;
        if (target != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, target);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        return intent;
    }

    public void reinitialize(String path) {
        captureTarget = path;
    }

    /** Deletes the files earlier choices left in this chooser's folder. */
    public void clearOldFiles() {
        File[] files = folder().listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    public void submit(final int requestCode, final Intent data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (requestCode != type) {
                        throw new IllegalArgumentException("Request code " + requestCode + " is not this chooser's ("
                                + type + ")");
                    }
                    onFileChosen(copyResult(data));
                } catch (Exception e) {
                    onChooseError(e.getMessage() != null ? e.getMessage() : e.toString());
                }
            }
        }, "media-chooser").start();
    }

    private File copyResult(Intent data) throws IOException {
        Uri source = data != null ? data.getData() : null;
        if (source == null && !TextUtils.isEmpty(captureTarget)) {
            source = captureTarget.startsWith("/") ? Uri.fromFile(new File(captureTarget)) : Uri.parse(captureTarget);
        }
        if (source == null) {
            Object bitmap = data != null ? data.getParcelableExtra("data") : null;
            if (bitmap instanceof Bitmap) {
                File file = new File(folder(), newName("jpg"));
                try (OutputStream out = new FileOutputStream(file)) {
                    ((Bitmap) bitmap).compress(Bitmap.CompressFormat.JPEG, 100, out);
                }
                return file;
            }
            throw new IOException("No media was returned");
        }
        File file = new File(folder(), newName(extensionOf(source)));
        try (InputStream in = activity.getContentResolver().openInputStream(source)) {
            if (in == null) {
                throw new IOException("Cannot read " + source);
            }
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
        }
        return file;
    }

    private String extensionOf(Uri source) {
        String ext = null;
        String mimeType = activity.getContentResolver().getType(source);
        if (mimeType != null) {
            ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        }
        if (TextUtils.isEmpty(ext)) {
            ext = MimeTypeMap.getFileExtensionFromUrl(source.toString());
        }
        // Falls back from the resolver's MIME type to the URI's own extension, then to
        // defaultExtension(); for example a content URI of type video/mp4 gives mp4.
        return TextUtils.isEmpty(ext) ? defaultExtension() : ext.toLowerCase();
    }

    String newName(String ext) {
        return "chosen_" + System.currentTimeMillis() + "." + (TextUtils.isEmpty(ext) ? defaultExtension() : ext);
    }

    File folder() {
        File folder = new File(activity.getCacheDir(), folderName);
        folder.mkdirs();
        return folder;
    }
}
