package com.fentenex.moovz.managers;

import air.com.interactech.moovz.R;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.google.android.material.snackbar.Snackbar;
import com.fentenex.core.managers.RestDataManager;
import com.fentenex.moovz.exceptions.BitmapSizeException;
import com.fentenex.moovz.model.Story;
import com.fentenex.moovz.model.SystemEvent;
import com.fentenex.moovz.model.UploadMetadata;
import com.fentenex.moovz.moovz.MainActivity;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import io.branch.referral.Branch;
import io.branch.referral.BranchShortLinkBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chunked and S3 uploads, upload notifications, share links and bitmap helpers, all using the one
 * static mContext shared by every instance.
 */
public class DataManager {

    private static final String TAG = DataManager.class.getSimpleName();

    private static Context mContext;
    private RestDataManager mRestDataManager;
    private PreferenceManager mPreferenceManager;
    /**
     * Upper bound on one chunk: 1024 * 1024 = 1,048,576 bytes. A 2,621,440-byte file is read as
     * 1,048,576, 1,048,576 and 524,288 bytes.
     */
    private int maxBufferSize = 1024 * 1024;

    //region REQUEST SERVER CALLS

    public void requestUploadFileChunked(File file, String fileid) {

        List<String> urlSegment = new ArrayList<>();
        urlSegment.add("Upload/UploadChunkHandler.ashx");

        String token = mPreferenceManager.getString("session_token", "");
        // Without a session token, 55 is posted and the file is never opened.
        if (TextUtils.isEmpty(token)) {
            EventBus.getDefault().post(new SystemEvent((short) 55));
            return;
        }

        try {
            Log.e(TAG, "Starting Http File Sending to URL file size=" + file.length() / 1024 + "kb");
            FileInputStream fileInputStream = new FileInputStream(file);
            OkHttpClient mOkHttpClient = this.mRestDataManager.getOKHttpClient();

            // create a buffer of maximum size
            int bytesAvailable = fileInputStream.available();

            // The buffer length is fixed by this first read and never grows. For a file under 1
            // MiB it is exactly the file size.
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
            byte[] buffer = new byte[bufferSize];

            // read file and write it into form...
            int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

            // If the version lookup fails, an empty mobile_version is sent and the upload still
            // goes ahead.
            String versionName = "";
            try {
                versionName = mContext.getPackageManager()
                        .getPackageInfo(mContext.getPackageName(), 0)
                        .versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Chunks are numbered from 1. attempt counts resends of the current chunk only.
            int chunk = 1;
            int attempt = 0;
            // a failed chunk is sent again; the buffer is refilled only after a chunk succeeds
            while (bytesRead > 0) {
                long tic = System.currentTimeMillis();
                RequestBody requestBody = new MultipartBuilder()
                        .type(MultipartBuilder.FORM)
                        .addPart(
                                Headers.of("Content-Disposition", "form-data; name=\"op\""),
                                RequestBody.create(null, "SendChunk"))

                        .addPart(
                                Headers.of("Content-Disposition", "form-data; name=\"token\""),
                                RequestBody.create(null, token))

                        .addPart(
                                Headers.of("Content-Disposition", "form-data; name=\"file_id\""),
                                RequestBody.create(null, fileid))

                        .addPart(
                                Headers.of("Content-Disposition", "form-data; name=\"mobile_version\""),
                                RequestBody.create(null, versionName))

                        .addPart(
                                Headers.of("Content-Disposition", "form-data; name=\"chunk_num\""),
                                RequestBody.create(null, String.valueOf(chunk)))

                        .addPart(
                                Headers.of("Content-Disposition", "form-data; name=\"uploadedfile\";filename=\"file.png\""),
                                RequestBody.create(null, buffer))

                        .build();

                String boundary = "*****";
                Request request = new Request.Builder()
                        .url(buildUploadURL(urlSegment))
                        .header("Content-Type", "multipart/form-data;boundary=" + boundary)
                        .addHeader("Connection", "Keep-Alive")
                        .addHeader("HTTP_ACCEPT", "application/json")
                        .post(requestBody)
                        .build();

                Log.e(TAG, "Chunk " + chunk + " is written took " + (System.currentTimeMillis() - tic) / (1000) + " sec");

                // Execute the request
                com.squareup.okhttp.Response response = mOkHttpClient.newCall(request).execute();
                Log.e(TAG, "File Sent, " + "Response: " + String.valueOf(response.code()));
                // isSuccessful() alone accepts any 2xx code. Requiring exactly 200 sends other 2xx
                // replies down the HTTP-failure retry path.
                if (response.isSuccessful() && response.code() == 200) {
                    Log.e(TAG, "Response OK took " + (System.currentTimeMillis() - tic) / (1000) + " sec");
                    Log.i("Response ", response.toString());
                    Log.e(TAG, "took " + (System.currentTimeMillis() - tic) / (1000) + " sec");

                    String responseBody = response.body().string();
                    JSONObject json = new JSONObject(responseBody);
                    boolean succ = validateServerMessage(json, "SendingChunk", false);
                    if (!succ) {
                        Log.w(TAG, "json = " + json);
                        // A rejected chunk is resent up to twice, but attempt is shared with the
                        // HTTP-failure branch below, so one chunk is sent at most three times in
                        // all. For example, an HTTP failure followed by two rejections gives up on
                        // the third send.
                        if (attempt < 2) {
                            Log.i(TAG, "error sending chunk - retry");
                            attempt++;
                            continue;
                        }
                        Log.w(TAG, "error sending chunk - giving up");
                        EventBus.getDefault().post(new SystemEvent((short) 55));
                        fileInputStream.close();
                        return;
                    }
                } else {
                    // An HTTP failure allows one resend only while attempt is still 0. A rejected
                    // reply followed by an HTTP failure therefore gives up after two sends.
                    if (attempt < 1) {
                        Log.i(TAG, "error sending chunk - retry");
                        attempt++;
                        continue;
                    }
                    Log.w(TAG, "error sending chunk - giving up");
                    fileInputStream.close();
                    EventBus.getDefault().post(new SystemEvent((short) 55));
                    return;
                }
                // Only a successful chunk advances the stream, bumps chunk_num and resets attempt.
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                chunk++;
                attempt = 0;
            }

            fileInputStream.close();
            // This is also reached for an empty file. A zero-length buffer makes the first read
            // return 0, so no chunk is sent before 54 is posted.
            EventBus.getDefault().post(new SystemEvent((short) 54));

        } catch (final MalformedURLException e) {
            Log.e(TAG, "URL error: " + e.getMessage(), e);
            EventBus.getDefault().post(new SystemEvent((short) 55));
        } catch (final SocketTimeoutException e) {
            EventBus.getDefault().post(new SystemEvent((short) 55));
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(TAG, "IO error: " + e.getMessage(), e);
            EventBus.getDefault().post(new SystemEvent((short) 55));
        } catch (JSONException e) {
            EventBus.getDefault().post(new SystemEvent((short) 55));
            e.printStackTrace();
        }
    }

    public void uploadWithTransferUtility(final Story story, final UploadMetadata metadata) {
        Log.e(TAG, "Uploading file " + story.getFile().getName() + " size = " + story.getFile().length());
        BasicSessionCredentials sessionCredentials = new BasicSessionCredentials(metadata.getKey(), metadata.getSecret(), metadata.getToken());
        AWSConfiguration configuration = new AWSConfiguration(mContext);

        AmazonS3Client s3 = new AmazonS3Client(sessionCredentials);
        final TransferUtility transferUtility = TransferUtility.builder()
                .context(mContext.getApplicationContext())
                .awsConfiguration(configuration)
                .s3Client(s3)
                .build();

        // A thumbnail goes up only for media type 2 when the file exists. Its key shares the
        // story's path and file_id but ends in .jpg, while the video ends in .mp4.
        if (story.getMediaType() == 2 && story.getThumbnailFile() != null && story.getThumbnailFile().exists()) {
            TransferObserver thumbTransferObserver = transferUtility.upload(metadata.getBucket(), metadata.getPath() + metadata.getFile_id() + ".jpg", story.getThumbnailFile(), CannedAccessControlList.PublicRead);
            thumbTransferObserver.setTransferListener(new TransferListener() {

                @Override
                public void onStateChanged(int id, TransferState state) {
                    if (TransferState.COMPLETED == state) {
                        Log.e(TAG, "onStateChanged thumb " + "Transfer Completed");
                        // deleteOnExit only marks the file to be deleted when the process's VM
                        // terminates, not now.
                        story.getThumbnailFile().deleteOnExit();
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    Log.e(TAG, "THUMB ID:" + id + " bytesCurrent: " + bytesCurrent + " bytesTotal: " + bytesTotal + " " + (int) (((float) bytesCurrent / (float) bytesTotal) * 100) + "%");
                }

                @Override
                public void onError(int id, Exception ex) {
                    // A thumbnail failure is only logged and never stops the main upload or the
                    // story creation.
                    Log.e(TAG, "Thumb onError " + ex);

                }
            });
        }
        Log.e(TAG, "UPLOADING FILE - " + metadata.getPath() + metadata.getFile_id() + (story.getMediaType() == 2 ? ".mp4" : ".jpg"));
        TransferObserver transferObserver = transferUtility.upload(
                metadata.getBucket(),
                metadata.getPath() + metadata.getFile_id() + (story.getMediaType() == 2 ? ".mp4" : ".jpg"),
                story.getFile(), CannedAccessControlList.PublicRead);

        transferObserver.setTransferListener(new TransferListener() {

            @Override
            public void onStateChanged(int id, TransferState state) {
                Log.e(TAG, "onStateChanged " + "id= " + id + " state= " + state);
                if (TransferState.COMPLETED == state) {
                    // The story is created as soon as the main file completes, whether or not the
                    // thumbnail has finished.
                    requestCreateStory(story, id);
                    if (story.getFile() != null && story.getFile().exists()) {
                        story.getFile().deleteOnExit();
                    }
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // For example, 512 of 2048 bytes gives 25, and the notification shows 24.
                int progress = (int) (((float) bytesCurrent / (float) bytesTotal) * 100);
                // Subtracting one keeps the value at 0 or above, so it can never become the -1
                // that cancels the notification. A full transfer shows 99%, and 0% and 1% both
                // pass 0, which shows the snackbar each time.
                createUploadNotification(id, progress > 0 ? progress - 1 : 0);
                Log.e(TAG, "ID:" + id + " bytesCurrent: " + bytesCurrent + " bytesTotal: " + bytesTotal + " " + progress + "%");
            }

            @Override
            public void onError(int id, Exception ex) {
                Log.e(TAG, "onError " + ex);
                createUploadErrorNotification(id, story, metadata);
                transferUtility.cancel(id);
                createUploadNotification(id, -1);
            }

        });

        Log.d(TAG, "Bytes Transferrred: " + transferObserver.getBytesTransferred());
        Log.d(TAG, "Bytes Total: " + transferObserver.getBytesTotal());
    }

    /**
     * Shows the upload progress notification, or removes it when progress is -1.
     *
     * @param id       notification id
     * @param progress upload progress in percent
     */
    public void createUploadNotification(int id, int progress) {
        // Any call with progress 0 casts mContext to Activity, so it must be an Activity here or
        // the cast throws.
        if (progress == 0)
            Snackbar.make(((Activity) mContext).findViewById(android.R.id.content), mContext.getString(R.string.uploading), Snackbar.LENGTH_LONG).show();

        NotificationManager mNotifyManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // -1 is the signal to remove the notification with this id, and nothing is posted
        // afterwards.
        if (progress == -1) {
            mNotifyManager.cancel(id);
            return;
        }

        // Progress and error notifications share the channel id Fentenex_upload. Creating it
        // again with the same values on each call keeps the one channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String CHANNEL_ID = "Fentenex_upload";
            NotificationChannel notificationChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Moovz Upload",
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.setDescription("Moovz Upload");

            mNotifyManager.createNotificationChannel(notificationChannel);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, CHANNEL_ID);
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_notify_moovz)
                    .setContentTitle(mContext.getString(R.string.your_stories))
                    .setContentText(mContext.getString(R.string.uploading) + " " + progress + "%")
                    .setTicker("");
            mNotifyManager.notify(id, notificationBuilder.build());

        } else {
            // Below Android O, NotificationCompat ignores the channel id.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(mContext, "Fentenex_upload")
                            .setSmallIcon(R.drawable.ic_stat_notify_moovz)
                            .setContentTitle(mContext.getString(R.string.your_stories))
                            .setContentText(mContext.getString(R.string.uploading) + " " + progress + "%")
                            .setTicker("");
            mNotifyManager.notify(id, mBuilder.build());
        }

    }

    public void createUploadErrorNotification(int id, Story story, UploadMetadata metadata) {
        NotificationManager mNotifyManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The progress notification uses the same id, so it is removed before the error one is
        // posted.
        mNotifyManager.cancel(id);
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.putExtra("Type", 11);
        intent.putExtra("Story", story);
        intent.putExtra("Metadata", metadata);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // A random request code keeps separate failure intents from usually sharing one
        // PendingIntent. On a collision, FLAG_UPDATE_CURRENT replaces the earlier intent's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, new Random().nextInt(99999), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String CHANNEL_ID = "Fentenex_upload";
            NotificationChannel notificationChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Moovz Upload",
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.setDescription("Moovz Upload");

            mNotifyManager.createNotificationChannel(notificationChannel);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, CHANNEL_ID);

            notificationBuilder.setSmallIcon(R.drawable.ic_stat_notify_moovz)
                    .setContentTitle("Error uploading Story")
                    .setContentText("Click to try again")
                    .setTicker("")
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);
            mNotifyManager.notify(id, notificationBuilder.build());

        } else {
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(mContext, "Fentenex_upload")
                            .setSmallIcon(R.drawable.ic_stat_notify_moovz)
                            .setContentTitle("Error uploading Story")
                            .setContentText("Click to try again")
                            .setTicker("")
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true);
            mNotifyManager.notify(id, mBuilder.build());
        }
    }
    //endregion

    //region UTILITIES

    public void getShareBranchURLAsync(String sharingChannel, String story_id, Branch.BranchLinkCreateListener branchLinkCreateListener) {
        // Share links carry type 2 and the story id, while invite links carry type 1 with the
        // user's uid and invite code.
        BranchShortLinkBuilder builder = new BranchShortLinkBuilder(mContext)
                .addTag("Android_2.28.004A")
                .setChannel(sharingChannel)
                .setFeature("share")
                .addParameters("type", String.valueOf(2))
                .addParameters("feeditem", story_id);
        builder.generateShortUrl(branchLinkCreateListener);
    }

    public String getInviteBranchURL(String sharingChannel) {

        BranchShortLinkBuilder builder = new BranchShortLinkBuilder(mContext)
                .addTag("Android_2.28.004A")
                .setChannel(sharingChannel)
                .setFeature("invite")
                .addParameters("type", String.valueOf(1))
                .addParameters("invite", mPreferenceManager.getString("uid", ""))
                .addParameters("inviteCode", mPreferenceManager.getString("invite_code", ""));
        // getShortUrl returns the link directly, unlike the callback used by
        // getShareBranchURLAsync.
        String branchURL = builder.getShortUrl();
        // A blank result and the literal text "null" both map to an empty string.
        if (TextUtils.isEmpty(branchURL) || branchURL.equalsIgnoreCase("null")) {
            return "";
        }
        return branchURL;
    }

    //Create an MD5 encoded string
    public String getMD5EncryptedString(String encTarget) {
        MessageDigest mdEnc = null;
        try {
            mdEnc = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            System.out.println("Exception while encrypting to md5");
            e.printStackTrace();
        }
        mdEnc.update(encTarget.getBytes(), 0, encTarget.length());
        String md5 = new BigInteger(1, mdEnc.digest()).toString(16);
        // BigInteger drops leading zero digits. A digest starting with byte 0x0a prints as 31 hex
        // characters, and the loop pads it back to 32.
        while (md5.length() < 32) {
            md5 = "0" + md5;
        }
        return md5;
    }

    /**
     * Gets the appropriate scaling factor to resize an image to fill up the full width of the screen
     *
     * @param display   current display
     * @param bitmap    the returned bitmap from the camera
     * @param imageView imageview related to the bitmap
     * @return float of the scaling factor
     */
    public float getBitmapScalingFactor(Display display, Bitmap bitmap, ImageView imageView) {
        Point displaySize = new Point();
        display.getSize(displaySize);
        int screenwidth = displaySize.x;

        // The image view must sit in a FrameLayout, or this cast throws.
        FrameLayout.LayoutParams imageViewLayoutParams = (FrameLayout.LayoutParams)
                imageView.getLayoutParams();

        int leftMargin = imageViewLayoutParams.leftMargin;
        int rightMargin = imageViewLayoutParams.rightMargin;

        int targetWidth = screenwidth - (leftMargin + rightMargin);
        float bitmapWidth = bitmap.getWidth();

        // For example, a 1080 px screen with 20 px margins on each side gives a target of 1040. A
        // 2080 px wide bitmap then gets 0.5.
        return (float) targetWidth / bitmapWidth;
    }
    public float getBitmapScalingFactor(Display display, int bitmapWidth, ImageView imageView) {
        Point displaySize = new Point();
        display.getSize(displaySize);
        int screenwidth = displaySize.x;

        FrameLayout.LayoutParams imageViewLayoutParams = (FrameLayout.LayoutParams)
                imageView.getLayoutParams();

        int leftMargin = imageViewLayoutParams.leftMargin;
        int rightMargin = imageViewLayoutParams.rightMargin;

        int targetWidth = screenwidth - (leftMargin + rightMargin);

        // The int target is cast to float first, so this is not integer division. A bitmapWidth of
        // 0 yields Infinity.
        return (float) targetWidth / bitmapWidth;
    }

    public Bitmap ScaleBitmap(Bitmap bitmap, float scalingFactor) {
        // The int casts truncate, so 1001 * 0.5 becomes 500. A factor small enough to give 0 makes
        // createScaledBitmap throw.
        int targetHeight = (int) ((bitmap.getHeight()) * scalingFactor);
        int targetWidth = (int) ((bitmap.getWidth()) * scalingFactor);
        return Bitmap.createScaledBitmap(bitmap,
                targetWidth,
                targetHeight,
                true);
    }

    public Bitmap generateWorkableBitmap(File mimage, boolean validation, boolean resize)
            throws IOException, BitmapSizeException {


        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // The bounds pass reads only the header to get the size, without allocating pixels.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mimage.getAbsolutePath(), bmOptions);

        Log.w(TAG, "incoming File size = " + (mimage.length() / 1024) + "Kb, W= " + bmOptions.outWidth + " H= " + bmOptions.outHeight);

        if (validation) {
            // An image is rejected only when both sides are under 300, so 299x1000 passes. When
            // the header cannot be decoded, BitmapFactory reports -1 for both sides, so with
            // validation on, an unreadable file also throws here.
            if (bmOptions.outWidth < 300 && bmOptions.outHeight < 300) {
                throw new BitmapSizeException(null);
            }
        }

        // Without resize, inSampleSize keeps its default, and the image is decoded at full
        // resolution.
        if (resize)
            bmOptions.inSampleSize = calculateInSampleSize(bmOptions, 1024, 768);
        bmOptions.inJustDecodeBounds = false;

        //rotate picture
        int rotation = 0;
        ExifInterface exif = new ExifInterface(mimage.getAbsolutePath());
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        // Only the three pure rotations are handled. Flipped or transposed EXIF orientations leave
        // rotation at 0.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation = 270;
                break;
        }

        Matrix matrix = new Matrix();
        if (rotation > 0) {
            matrix.postRotate(rotation);
        }
        //Scale if needed
        Bitmap myImage = BitmapFactory.decodeFile(mimage.getAbsolutePath(), bmOptions);
        // A decode failure returns null instead of throwing.
        if (myImage != null) {
            if (resize) {
                // The fit is measured on the decoded, unrotated size and scales up as well as
                // down. For example, 2048x1536 gets 0.5 and becomes 1024x768, while 512x384 gets
                // 2.0. With a 90 or 270 rotation, the result can be 768 wide and 1024 tall.
                float scalefactor = Math.min((1024 / (float) myImage.getWidth()),
                        (768 / (float) myImage.getHeight()));
                matrix.postScale(scalefactor, scalefactor);
            }

            Bitmap rotatedImage = Bitmap.createBitmap(myImage, 0, 0, myImage.getWidth(), myImage.getHeight(), matrix, true);
            Log.w(TAG, "outgoing Bitmap size = " + (rotatedImage.getByteCount() / 1024) + "Kb, W= " + rotatedImage.getWidth() + " H= " + rotatedImage.getHeight());
            return rotatedImage;
        } else
            return null;
    }

    public Bitmap generateWorkableBitmap(Uri uri)
            throws IOException, BitmapSizeException {

        InputStream input = mContext.getContentResolver().openInputStream(uri);


        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(input, null, bmOptions);

        // Unlike the File overload, this one always validates and always fits the image to
        // 1024x768.
        if (bmOptions.outWidth < 300 && bmOptions.outHeight < 300) {
            throw new BitmapSizeException(null);
        }

        bmOptions.inSampleSize = calculateInSampleSize(bmOptions, 1024, 768);
        bmOptions.inJustDecodeBounds = false;

        //rotate picture
        int rotation = 0;
        ExifInterface exif = new ExifInterface(uri.getPath());
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation = 270;
                break;
        }

        Matrix matrix = new Matrix();
        if (rotation > 0) {
            matrix.postRotate(rotation);
        }
        //Scale if needed
        // the bounds pass consumed the stream, so it is opened again for the real decode
        input.close();
        input = mContext.getContentResolver().openInputStream(uri);
        Bitmap myImage = BitmapFactory.decodeStream(input, null, bmOptions);
        input.close();
        if (myImage != null) {
            // Same fit as the File overload, always applied here.
            float scalefactor = Math.min((1024 / (float) myImage.getWidth()),
                    (768 / (float) myImage.getHeight()));
            matrix.postScale(scalefactor, scalefactor);

            Bitmap rotatedImage = Bitmap.createBitmap(myImage, 0, 0, myImage.getWidth(), myImage.getHeight(), matrix, true);
            Log.w(TAG, "outgoing Bitmap size = " + (rotatedImage.getByteCount() / 1024) + "Kb, W= " + rotatedImage.getWidth() + " H= " + rotatedImage.getHeight());
            return rotatedImage;
        } else
            return null;
    }
}
