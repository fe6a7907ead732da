/*
 * Part of the stand-in for Android-Image-Cropper (com.theartofdev.edmodo.cropper, not served): the
 * activity CropImage starts. It shows no crop frame: it crops the largest centred rectangle of the
 * requested aspect ratio (the whole image when none is asked), upright as the photo's EXIF orientation
 * says, writes it as a JPEG in the cache folder and returns its file URI (or the error).
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Finishes inside onCreate with a result already set, with no user step. The library's activity
 * instead waits for the user to confirm a crop. The image is first downsampled by doubling
 * inSampleSize until its longer side is at most 2048 pixels, so 4000×3000 gives a sample size of 2
 * and a 2000×1500 bitmap. The EXIF rotation is read only for file: URIs. Content and other URIs
 * are always treated as upright, whereas the library also reads the orientation through the
 * content resolver.
 */
public class CropImageActivity extends Activity {

    private static final int MAX_SIDE = 2048;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent();
        try {
            Intent intent = getIntent();
            Uri result = crop((Uri) intent.getParcelableExtra(CropImage.EXTRA_SOURCE),
                    intent.getIntExtra(CropImage.EXTRA_ASPECT_X, 0), intent.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0));
            setResult(RESULT_OK, data.putExtra(CropImage.EXTRA_RESULT_URI, result));
        } catch (Exception e) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, data.putExtra(CropImage.EXTRA_RESULT_ERROR, e));
        }
        finish();
    }

    private Uri crop(Uri source, int aspectX, int aspectY) throws IOException {
        if (source == null) {
            throw new IOException("No image to crop");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(source, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Cannot decode " + source);
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap image = decode(source, options);
        if (image == null) {
            throw new IOException("Cannot decode " + source);
        }

        Matrix matrix = new Matrix();
        int degrees = rotationOf(source);
        boolean swapped = degrees == 90 || degrees == 270;
        matrix.postRotate(degrees);
        int width = swapped ? image.getHeight() : image.getWidth();
        int height = swapped ? image.getWidth() : image.getHeight();
        int cropWidth = width;
        int cropHeight = height;
        if (aspectX > 0 && aspectY > 0) {
            if ((long) width * aspectY > (long) height * aspectX) {
                cropWidth = Math.max(1, (int) ((long) height * aspectX / aspectY));
            } else {
                cropHeight = Math.max(1, (int) ((long) width * aspectY / aspectX));
            }
        }
        Bitmap upright = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
        Bitmap cropped = Bitmap.createBitmap(upright, (upright.getWidth() - cropWidth) / 2,
                (upright.getHeight() - cropHeight) / 2, Math.min(cropWidth, upright.getWidth()),
                Math.min(cropHeight, upright.getHeight()));

        File out = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream stream = new FileOutputStream(out)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        }
        return Uri.fromFile(out);
    }

    private Bitmap decode(Uri source, BitmapFactory.Options options) throws IOException {
        try (InputStream in = getContentResolver().openInputStream(source)) {
            if (in == null) {
                throw new IOException("Cannot read " + source);
            }
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    private static int rotationOf(Uri source) {
        if (!"file".equals(source.getScheme())) {
            return 0;
        }
        try {
            switch (new ExifInterface(source.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }
}
