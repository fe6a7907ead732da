package com.fentenex.moovz.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtilityOptions;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.google.gson.Gson;
import com.fentenex.core.R;
import com.fentenex.moovz.managers.PreferenceManager;
import com.fentenex.core.managers.RestDataManager;
import com.fentenex.core.model.Comment;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.model.MediaMetadata;
import com.fentenex.core.model.Story;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.core.model.UploadMetadata;
import com.fentenex.core.utility.Fentenex480pFormatStrategy;
import com.fentenex.moovz.managers.GeneralManager;
import com.fentenex.moovz.moovz.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.ypresto.androidtranscoder.MediaTranscoder;
import net.ypresto.qtfaststart.QtFastStart;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JobIntentService hands queued Intents to onHandleWork one at a time on a background thread. The
 * per-item fields below are therefore rewritten only between items, while the asynchronous
 * callbacks read them as onHandleWork waits on mDoneLatch.
 */
public class FileUploadService extends JobIntentService {

    private static final String TAG = "FileUploadService";

    /**
     * Values of the "UploadType" extra. They pick the notification title in onHandleWork and
     * decide which model fastStart writes dimensions into. They also set the server type code that
     * fastStart sends: 1 sends 3, 2 sends 4, 3 sends 2 and 4 sends 7.
     */
    public static final int TYPE_FEEDITEM = 1;
    public static final int TYPE_COMMENT = 2;
    public static final int TYPE_CHAT = 3;
    public static final int TYPE_GROUPPCHAT = 4;
    /**
     * Id of the compression-phase notification. createUploadNotification shows "Compressing" only
     * for this id, and transfer progress is shown under the TransferUtility transfer id instead.
     */
    private static final int NOTIFICATION_COMPRESS_ID = 1515;
    /**
     * Passed to JobIntentService.enqueueWork, which needs one fixed id for all work given to this
     * service.
     */
    private static final int JOB_ID = 9305;
    /**
     * Replaced with a new latch of count 1 at the start of each work item. Once it reaches zero,
     * further countDown() calls on it have no effect.
     */
    private CountDownLatch mDoneLatch = new CountDownLatch(1);
    /**
     * Limit for one whole work item, from transcoding to the end of the upload. When it passes,
     * onHandleWork posts the failure event and returns.
     */
    private static final int TIMEOUT_SEC = 180; // 3 mins
    private int mType;
    /**
     * Width and height as displayed, set by fastStart after the swap for 90 or 270 degree
     * rotation. Chat attachments build their MediaMetadata from these fields rather than from a
     * FeedItem or Comment.
     */
    private int mHeight;
    private int mWidth;
    /**
     * Source for the upload. It starts as the Intent's File extra, and fastStart replaces it with
     * the fast-start output when QtFastStart rewrote the file.
     */
    private File mFile;
    private File mThumbFile;
    /**
     * Model objects from the Intent. fastStart writes dimensions into the one that matches mType,
     * and the upload steps pass them on to the follow-up server request.
     */
    private FeedItem mFeedItem;
    private Comment mComment;
    /**
     * Group id for TYPE_GROUPPCHAT, sent with server type 7.
     */
    private String mGroupId;
    private String mNotificationTitle;
    private PreferenceManager mPreferenceManager;
    private RestDataManager mRestDataManager;
    /**
     * Size cap in megabytes from the "MaxFileSize" extra, compared with the final file length in
     * fastStart.
     */
    private int mMaxFileSizeMB;
    /**
     * Fixed file names inside getUploadDir(), so each work item overwrites the previous item's
     * outputs. This holds only because items run one at a time.
     */
    private File mFileCompressed;
    private File mFileCompressedFastStart;

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, FileUploadService.class, JOB_ID, work);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate");
        // Both managers are fetched once per service instance and shared by every request method.
        // The session token and uid are read from mPreferenceManager each time a request is built.
        mPreferenceManager = PreferenceManager.getInstance(this);
        mRestDataManager = RestDataManager.getInstance(this);
    }

    @Override
    public boolean onStopCurrentWork() {
        Log.e(TAG, "onStopCurrentWork");
        return super.onStopCurrentWork();
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onHandleWork(Intent work) {
        // Without a new latch, one that already reached zero during an earlier item would make the
        // await below return at once.
        mDoneLatch = new CountDownLatch(1);
        // A missing UploadType extra gives 0, and a missing MaxFileSize gives 32.
        mType = work.getIntExtra("UploadType", 0);
        mFile = (File) work.getSerializableExtra("File");
        mThumbFile = (File) work.getSerializableExtra("ThumbFile");
        mFeedItem = (FeedItem) work.getSerializableExtra("FeedItem");
        mComment = (Comment) work.getSerializableExtra("Comment");
        mGroupId = work.getStringExtra("GroupId");
        mMaxFileSizeMB = work.getIntExtra("MaxFileSize", 32);

        // All three extras (File, ThumbFile and FeedItem) are required for every type, including
        // chat uploads that never read the FeedItem. If any is absent, the item only logs and
        // returns, with no notification or event.
        if (mFile == null || mThumbFile == null || mFeedItem == null) {
            Log.e(TAG, "onHandleWork: Invalid file URI");
        } else {
            // An UploadType outside 1 to 4 matches no case, so mNotificationTitle keeps its value
            // from the previous item, or null on the first.
            switch (mType) {
                case TYPE_FEEDITEM:
                    mNotificationTitle = "Post";
                    break;
                case TYPE_COMMENT:
                    mNotificationTitle = "Comment";
                    break;
                case TYPE_CHAT:
                case TYPE_GROUPPCHAT:
                    mNotificationTitle = "Chat Attachment";
                    break;
            }
            // Progress 0 shows the compression notification right away, before any transcoder
            // callback arrives.
            createUploadNotification(NOTIFICATION_COMPRESS_ID, mNotificationTitle, 0);
            try {
                Log.e(TAG, "initial file size = " + mFile.length() / 1024 + "kb");

                // The transcoder path runs only on API 18 and above. Older devices skip
                // transcoding and call fastStart directly on this thread.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

                    // Start time for the duration logged in each listener callback.
                    final long startTime = SystemClock.uptimeMillis();
                    mFileCompressed = new File(getUploadDir(), "compressed.mp4");
                    // Each terminal callback hands a file to fastStartFromCallback. Success passes
                    // the compressed output, while cancel or failure passes the untouched
                    // original, so the upload goes on either way.
                    MediaTranscoder.Listener listener = new MediaTranscoder.Listener() {
                        @Override
                        public void onTranscodeProgress(double progress) {
                            Log.d(TAG, "onTranscodeProgress " + progress);
                            // Progress arrives as a fraction. For example, 0.456 becomes
                            // Math.round(45.6) = 46 percent in the notification.
                            int progressVal = (int) Math.round(progress * 100.00);
                            Log.e(TAG, "onTranscodeProgressVAl " + progressVal);
                            createUploadNotification(NOTIFICATION_COMPRESS_ID, mNotificationTitle, progressVal);
                        }

                        @Override
                        public void onTranscodeCompleted() {
                            Log.e(TAG, "onTranscodeCompleted took " + (SystemClock.uptimeMillis() - startTime) / 1000.00 + " s");
                            Log.e(TAG, "onTranscodeCompleted file size= " + mFileCompressed.length() / 1024 + " kb");
                            // Sets the bar to 100 before fastStart runs, and fastStart later
                            // cancels this notification with progress -1.
                            createUploadNotification(NOTIFICATION_COMPRESS_ID, mNotificationTitle, 100);
                            fastStartFromCallback(mFileCompressed);
                        }

                        @Override
                        public void onTranscodeCanceled() {
                            Log.e(TAG, "onTranscodeCanceled took " + (SystemClock.uptimeMillis() - startTime) + "ms");
                            fastStartFromCallback(mFile);
                        }

                        @Override
                        public void onTranscodeFailed(Exception exception) {
                            Log.e(TAG, "onTranscodeFailed " + exception.getMessage() + " took " + (SystemClock.uptimeMillis() - startTime) + "ms");
                            fastStartFromCallback(mFile);
                        }
                    };
                    Log.e(TAG, "transcoding started ");
                    // This call only starts the transcode, and the result comes back through the
                    // listener. An exception thrown by the call itself falls to the generic catch
                    // below.
                    MediaTranscoder.getInstance().transcodeVideo(mFile.getAbsolutePath(),
                            mFileCompressed.getAbsolutePath(), new Fentenex480pFormatStrategy(), listener);

                } else {
                    // Runs synchronously here, so exceptions from metadata parsing reach the catch
                    // blocks of onHandleWork and not fastStartFromCallback.
                    fastStart(mFile);
                }

                // Blocks the job thread until the upload chain calls countDown() (after a finished
                // transfer, on the size-limit exit, or on an error exit) or until TIMEOUT_SEC
                // passes. JobIntentService treats the work as done once onHandleWork returns, so
                // the async callbacks need this wait to keep the work item open.
                if (!mDoneLatch.await(TIMEOUT_SEC, TimeUnit.SECONDS)) {
                    Log.e(TAG, "TIMEOUT_SEC passed without finishing");
                    // A sticky post keeps the event for subscribers that register after it is
                    // sent.
                    EventBus.getDefault().postSticky(new SystemEvent((short) 320));
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "InterruptedException -  TIMEOUT_SEC passed without finishing" + e);
                e.printStackTrace();
                EventBus.getDefault().postSticky(new SystemEvent((short) 320));
            } catch (Exception e) {
                Log.e(TAG, "Compression error " + e);
                e.printStackTrace();
                EventBus.getDefault().postSticky(new SystemEvent((short) 320));
            }

        }
    }

    private void onErrors(Throwable e) {
        sendBroadcastMeaasge("Error in file upload " + e.getMessage());
        Log.e(TAG, "onErrors: ", e);
    }


    /**
     * Turns a 0 to 1 fraction into a whole percent by truncation. For example, 0.759 gives 75.
     */
    private void onProgress(Double aDouble) {
        sendBroadcastMeaasge("Uploading in progress... " + (int) (aDouble * 100));
        Log.i(TAG, "onProgress: " + aDouble);
    }

    private void onSuccess() {
        sendBroadcastMeaasge("File uploading successful ");
        Log.i(TAG, "onSuccess: File Uploaded");
    }

    /**
     * Sends a local broadcast with action com.fentenex.moovz.SERVICE_BROADCAST and the text under
     * "result". LocalBroadcastManager delivers it only to receivers registered inside this app's
     * process.
     */
    public void sendBroadcastMeaasge(String message) {
        Intent local = new Intent();
        local.setAction("com.fentenex.moovz.SERVICE_BROADCAST");
        local.putExtra("result", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(local);
    }

    /**
     * Used by the transcoder listener. A RuntimeException from fastStart, such as Integer.valueOf
     * on a missing metadata value, becomes the failure event here and releases the latch so
     * onHandleWork stops waiting.
     */
    private void fastStartFromCallback(File file) {
        try {
            fastStart(file);
        } catch (RuntimeException e) {
            Log.e(TAG, "Metadata error " + e);
            EventBus.getDefault().postSticky(new SystemEvent((short) 320));
            mDoneLatch.countDown();
        }
    }

    /**
     * Prepares the chosen file and starts the server handshake. It fast-starts the file, reads its
     * dimensions into the current FeedItem or Comment and into mWidth and mHeight, and checks the
     * size cap. It then calls requestUploadMetadata with the server type code for mType.
     */
    private void fastStart(File file) {

        try {
            // QtFastStart writes to a separate output file. Because the name is fixed, each item
            // overwrites the previous item's output.
            File outputFile = new File(getUploadDir(), "compressed_fs.mp4");
            mFileCompressedFastStart = outputFile;
            // True means the file was rewritten into outputFile, which becomes the upload source.
            // False keeps the given file as the source.
            if (QtFastStart.fastStart(file, outputFile)) {
                Log.e(TAG, "Added MOOV at beging of this file...");
                mFile = outputFile;
            } else {
                Log.e(TAG, "FAIL MOOV present in this FILE");
                mFile = file;
            }
        } catch (QtFastStart.QtFastStartException e) {
            Log.e(TAG, e.toString());
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
        // Metadata is read from whatever file mFile points to after the fast-start step.
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(mFile.getPath());

        // Integer.valueOf throws if a metadata value is null or not numeric. When fastStart runs
        // directly from onHandleWork, that exception reaches its catch blocks. When it runs from a
        // transcoder callback, fastStartFromCallback catches it.
        int bitrate = Integer.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
        int rotationDegrees = Integer.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
        // Width and height are stored before rotation, so for 90 or 270 degrees they are swapped
        // to describe the picture as shown. For example, a clip stored as 1920x1080 with rotation
        // 90 gives width 1080 and height 1920.
        boolean isPortraitEvenIfRotated = (rotationDegrees == 90 || rotationDegrees == 270);
        if (mType == TYPE_FEEDITEM) {
            mFeedItem.setMediaWidth(Integer.valueOf(mmr.extractMetadata(isPortraitEvenIfRotated ? MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT : MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)));
            mFeedItem.setMediaHeight(Integer.valueOf(mmr.extractMetadata(isPortraitEvenIfRotated ? MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH : MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
        } else if (mType == TYPE_COMMENT) {
            mComment.setWidth(Integer.valueOf(mmr.extractMetadata(isPortraitEvenIfRotated ? MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT : MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)));
            mComment.setHeight(Integer.valueOf(mmr.extractMetadata(isPortraitEvenIfRotated ? MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH : MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
        }
        // Chat types get their dimensions only from these fields. For posts and comments the
        // fields repeat what was just written on the model object.
        mWidth = Integer.valueOf(mmr.extractMetadata(isPortraitEvenIfRotated ? MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT : MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        mHeight = Integer.valueOf(mmr.extractMetadata(isPortraitEvenIfRotated ? MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH : MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        // The release is wrapped so that a failure while freeing the retriever does not stop the
        // upload.
        try {
            mmr.release();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        Log.e(TAG, "end file size = " + mFile.length() / 1024 + "kb ------- W=" + mWidth + " H`=" + mHeight + " bitrate`=" + bitrate + " rotation`=" + rotationDegrees);

        // Cancels the compression notification, since upload progress later appears under the
        // transfer id.
        createUploadNotification(NOTIFICATION_COMPRESS_ID, mNotificationTitle, -1);
        // The cap is mMaxFileSizeMB * 1024 * 1024 bytes, computed in int, so it holds only for
        // values below 2048. The default of 32 gives 33,554,432 bytes. A larger file posts the
        // size-limit message and releases the latch without contacting the server.
        if (mFile.length() > mMaxFileSizeMB * 1024 * 1024) {
            EventBus.getDefault().postSticky(new SystemEvent((short) 320, getString(air.com.fentenex.moovz.R.string.file_limit_size)));
            mDoneLatch.countDown();
            return;
        }
        // Only group chat sends a group id. An mType outside 1 to 4 makes no request, so the latch
        // is left to the timeout.
        switch (mType) {
            case TYPE_FEEDITEM:
                requestUploadMetadata(3, null);
                break;
            case TYPE_COMMENT:
                requestUploadMetadata(4, null);
                break;
            case TYPE_CHAT:
                requestUploadMetadata(2, null);
                break;
            case TYPE_GROUPPCHAT:
                requestUploadMetadata(7, mGroupId);
                break;
        }

    }

    /**
     * Request for aws environment token
     * <pre><code>
     *        {
     *          "ts": 1523484009,
     *          "token": "SESSION_TOKEN",
     *          "userid": "USER_ID",
     *          "type": 3
     *      }
     * </pre></code>
     * Response
     * <pre><code>
     * {
     *      "code": 0,
     *      "errors": null,
     *      "data": {
     *          "file_id": "FILE_ID",
     *          "key": "ACCESS_KEY_ID",
     *          "secret": "SECRET_ACCESS_KEY",
     *          "token": "SESSION_TOKEN",
     *          "bucket": "example-bucket"
     *      }
     * }
     * </code></pre>
     */
    public void requestUploadMetadata(final int type, String groupId) {
        {
            // Posts the session token, uid and type to api/Upload/GetUploadMetadata. On a valid
            // reply, the data object is parsed into UploadMetadata and passed to
            // uploadWithTransferUtility with a MediaMetadata built for mType. The Volley callbacks
            // continue the chain, not this method. An exception while building the request is only
            // printed, which leaves the latch to the timeout.
            try {
                List<String> segments = new ArrayList<>();
                segments.add("api/Upload/GetUploadMetadata");
                JSONObject payload = new JSONObject();

                // ts carries milliseconds from System.currentTimeMillis.
                payload.put("ts", System.currentTimeMillis());

                // Missing preferences send empty strings instead of leaving the keys out.
                payload.put("token", mPreferenceManager.getString("session_token", ""));
                payload.put("userid", mPreferenceManager.getString("uid", ""));
                payload.put("type", type);
                // group_id is sent only for types 7 and 8. This service produces 7, for group
                // chat.
                if (type == 8 || type == 7) {
                    payload.put("group_id", groupId);
                }
                // Failing to read the version name only drops mobile_version, and the request is
                // still sent.
                try {
                    payload.put("mobile_version", getPackageManager()
                            .getPackageInfo(getPackageName(), 0).versionName);
                } catch (PackageManager.NameNotFoundException | JSONException e) {
                    e.printStackTrace();
                }
                Log.w(TAG, "Sending requestUploadMetadata message to server: " + payload.toString());
                // method 1 = POST
                JsonObjectRequest request = new JsonObjectRequest(1, buildURL(segments), payload,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(final JSONObject response) {
                                // A null response does nothing, which leaves the latch to the
                                // timeout.
                                if (response != null) {
                                    Log.i(TAG, "Received requestUploadMetadata message from server: " + response);
                                    try {
                                        // A missing or non-zero code ends the item at once, with
                                        // no error event or notification.
                                        if (!validateServerMessage(response)) {
                                            mDoneLatch.countDown();
                                        } else {
                                            // When data is absent, nothing here counts down the
                                            // latch, so onHandleWork waits the full TIMEOUT_SEC.
                                            if (response.has("data") && !response.isNull("data")) {
                                                JSONObject jsonObject = response.getJSONObject("data");
                                                Gson gson = new Gson();
                                                UploadMetadata uploadMetadata = gson.fromJson(jsonObject.toString(),
                                                        UploadMetadata.class);
                                                // The server type is stored on the metadata because
                                                // the thumbnail condition and the completion switch
                                                // in uploadWithTransferUtilitySecondary both branch
                                                // on it.
                                                uploadMetadata.setType(type);
                                                // Posts and comments take their MediaMetadata from
                                                // the model object whose dimensions fastStart
                                                // filled. Chat types use file_id, type, mWidth and
                                                // mHeight directly. Comments also pass mFeedItem so
                                                // requestComment can read its id and classification.
                                                if (mType == TYPE_FEEDITEM) {
                                                    uploadWithTransferUtility(mFile, mThumbFile, uploadMetadata, new MediaMetadata(uploadMetadata, mFeedItem), mFeedItem, null, null);
                                                } else if (mType == TYPE_COMMENT) {
                                                    uploadWithTransferUtility(mFile, mThumbFile, uploadMetadata, new MediaMetadata(uploadMetadata, mComment), mFeedItem, mComment, null);

                                                } else if (mType == TYPE_CHAT) {
                                                    uploadWithTransferUtility(mFile, mThumbFile, uploadMetadata, new MediaMetadata(uploadMetadata.getFile_id(), uploadMetadata.getType(),
                                                            mWidth, mHeight), null, null, null);
                                                } else if (mType == TYPE_GROUPPCHAT) {
                                                    uploadWithTransferUtility(mFile, mThumbFile, uploadMetadata, new MediaMetadata(uploadMetadata.getFile_id(), uploadMetadata.getType(),
                                                            mWidth, mHeight), null, null, mGroupId);
                                                }


                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }, errorListener);
                mRestDataManager.addRequestToQueue(request, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * API: api/feed/createfeeditem
     * It is used to send feed new post to server.
     * <p>"media_type" 9 is the profile picture, 10 the cover picture.</p>
     * <p>
     * Basic Flow:
     * - to API=createfeeditem
     * - from API=feeditem broadcast FeedItem
     * </p>
     */
    public void requestSendNewPost(final int type, FeedItem feedItem, final MediaMetadata metadata) {
        {
            // Registers an uploaded file as a new feed item at API/Feed/CreateFeedItem. After the
            // main transfer completes, it is called with media_type 5 for server type 3, 10 for
            // type 5 and 9 for type 6. The reply is published on EventBus and does not touch the
            // latch.
            try {
                List<String> segments = new ArrayList<>();
                segments.add("API/Feed/CreateFeedItem");
                JSONObject payload = new JSONObject();

                payload.put("ts", System.currentTimeMillis());

                payload.put("token", mPreferenceManager.getString("session_token", ""));
                payload.put("userid", mPreferenceManager.getString("uid", ""));
                payload.put("media_type", type);
                // A null feedItem, as in the media_type 9 call, sends no description, country,
                // premium flag or url.
                if (feedItem != null) {
                    payload.put("description", feedItem.getDescription());
                    payload.put("country", feedItem.getCountryCode());
                    payload.put("is_premium", feedItem.isPremium());
                    if (feedItem.getSharedFeedItem() != null)
                        payload.put("feed_classification", feedItem.getSharedFeedItem().getClassification());
                    // url is sent for every media type except 1.
                    if (type != 1)
                        payload.put("url", feedItem.getUrl());
                }
                // media_data carries the S3 file id and displayed dimensions, in the same shape
                // requestComment uses.
                if (metadata != null) {
                    JSONObject mediaMetaData = new JSONObject();
                    mediaMetaData.put("id", metadata.getId());
                    mediaMetaData.put("width", metadata.getWidth());
                    mediaMetaData.put("height", metadata.getHeight());
                    payload.put("media_data", mediaMetaData);
                }
                try {
                    payload.put("mobile_version", getPackageManager()
                            .getPackageInfo(getPackageName(), 0).versionName);
                } catch (PackageManager.NameNotFoundException | JSONException e) {
                    e.printStackTrace();
                }
                // method 1 = POST
                JsonObjectRequest request = new JsonObjectRequest(1, buildURL(segments), payload,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(final JSONObject response) {
                                if (response != null) {
                                    Log.i(TAG, "Received requestSendNewPost message from server: " + response);
                                    try {
                                        if (validateServerMessage(response)) {
                                            if (response.has("data") && !response.isNull("data")) {
                                                JSONObject jsonObject = response.getJSONObject("data");
                                                // Parse the server response to FeedItem
                                                Gson gson = new Gson();
                                                FeedItem serverItem = gson.fromJson(jsonObject.toString(), FeedItem.class);
                                                // For types 9 and 10 the parsed reply is not used,
                                                // and the MediaMetadata is posted instead as a
                                                // non-sticky event. For 9, its id is also saved as
                                                // picture_id and the image-changed flag is set.
                                                if (type == 9 || type == 10) {
                                                    if (type == 9) {
                                                        mPreferenceManager.setString("picture_id", metadata.getId());
                                                        com.fentenex.moovz.managers.DataManager.isImageChanged = true;
                                                    }
                                                    // Generic post for system update
                                                    EventBus.getDefault().post(metadata);
                                                } else {
                                                    // Other types publish the server's FeedItem as a
                                                    // sticky event, so a screen that registers later
                                                    // still receives it.
                                                    if (serverItem != null) {
                                                        // Generic post for system update
                                                        EventBus.getDefault().postSticky(serverItem);
                                                    }
                                                }


                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }, errorListener);

                mRestDataManager.addRequestToQueue(request, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Send a comment on the specific feed Item
     * <pre><code>
     * {
     *      "ts": 1523282145,
     *      "token": "SESSION_TOKEN",
     *      "userid": "USER_ID",
     *      "is_reply": false,
     *      "feeditem_id": "10234",
     *      "description": "Text",
     *      "feed_classification": "post",
     *      "parent_comment_id": "2",
     *      "type": 3
     * }
     * </pre></code>
     */
    public void requestComment(final FeedItem feedItem, final Comment comment, MediaMetadata metadata) {
        {
            // Creates the comment at API/feed/CreateComment after its media finished uploading. On
            // success it copies the server id onto the same Comment object with setPublicId and
            // posts that object on EventBus. comment and feedItem must be non-null. A
            // NullPointerException while building the payload is caught below, and then no request
            // is sent.
            try {
                List<String> segments = new ArrayList<>();
                segments.add("API/feed/CreateComment");
                JSONObject payload = new JSONObject();

                payload.put("ts", System.currentTimeMillis());

                payload.put("token", mPreferenceManager.getString("session_token", ""));
                payload.put("userid", mPreferenceManager.getString("uid", ""));
                // is_reply comes from isCoComment, while parent_comment_id is sent whatever that
                // flag is.
                payload.put("is_reply", comment.isCoComment());
                payload.put("feeditem_id", feedItem.getId());
                payload.put("description", comment.getDescription());
                payload.put("feed_classification", feedItem.getClassification());
                payload.put("parent_comment_id", comment.getParentId());

                payload.put("type", comment.getType());
                if (metadata != null) {
                    JSONObject mediaMetaData = new JSONObject();
                    mediaMetaData.put("id", metadata.getId());
                    mediaMetaData.put("width", metadata.getWidth());
                    mediaMetaData.put("height", metadata.getHeight());
                    payload.put("media_data", mediaMetaData);
                }
                try {
                    payload.put("mobile_version", getPackageManager()
                            .getPackageInfo(getPackageName(), 0).versionName);
                } catch (PackageManager.NameNotFoundException | JSONException e) {
                    e.printStackTrace();
                }
                Log.i(TAG, "Sending requestComment message to server: " + payload.toString());
                // method 1 = POST
                JsonObjectRequest request = new JsonObjectRequest(1, buildURL(segments), payload,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(final JSONObject response) {
                                if (response != null) {
                                    Log.i(TAG, "Received requestComment message from server: " + response);
                                    try {
                                        if (validateServerMessage(response)) {
                                            if (response.has("data") && !response.isNull("data")) {
                                                JSONObject data = response.getJSONObject("data");
                                                comment.setPublicId(data.getString("id"));
                                                EventBus.getDefault().post(comment);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }, errorListener);
                mRestDataManager.addRequestToQueue(request, false);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds an S3 client from the temporary key, secret and session token in uploadMetadata, and
     * a TransferUtility whose default bucket comes from it. It uploads the thumbnail first when
     * one applies, then chains to uploadWithTransferUtilitySecondary for the main file. The
     * mGroupId parameter hides the field of the same name and is only passed along.
     */
    public void uploadWithTransferUtility(File fileToUpload, final File thumbFile, final UploadMetadata uploadMetadata,
                                          final MediaMetadata metadata, final FeedItem feedItem, final Comment comment, final String mGroupId) {
        Log.e(TAG, "Uploading file " + fileToUpload.getName() + " size = " + fileToUpload.length());
        final File file = fileToUpload;
        BasicSessionCredentials credentials = new BasicSessionCredentials(
                uploadMetadata.getKey(),
                uploadMetadata.getSecret(),
                uploadMetadata.getToken());

        ClientConfiguration clientConfiguration = new ClientConfiguration();
        AmazonS3Client s3Client = new AmazonS3Client(
                credentials, Region.getRegion(uploadMetadata.getRegion()), clientConfiguration);
        // Sets up the SDK's network-loss handler before the TransferUtility below is built, so
        // transfers can react to connectivity changes.
        TransferNetworkLossHandler.getInstance(getApplicationContext());
        TransferUtilityOptions transferUtilityOptions = new TransferUtilityOptions();


        final TransferUtility transferUtility =
                TransferUtility.builder()
                        .context(getApplicationContext())
                        .s3Client(s3Client)
                        .transferUtilityOptions(transferUtilityOptions)
                        .defaultBucket(uploadMetadata.getBucket())
                        .build();
        // Upload the thumbnail first for videos and chat attachments
        if (feedItem != null && (feedItem.getMediaType() == 5 || feedItem.getMediaType() == 27) && thumbFile != null && thumbFile.isFile()
                || comment != null && comment.getType() == 2 && thumbFile != null && thumbFile.isFile() ||
                thumbFile != null && thumbFile.isFile() && (uploadMetadata.getType() == 2 || uploadMetadata.getType() == 7)) {
            // The thumbnail goes up when thumbFile is an existing file and one of these holds: the
            // feed item's media type is 5 or 27, the comment type is 2, or the server type is 2 or
            // 7. Its key is path + file_id + ".jpg", the same stem the main file uses. For
            // example, path "u/" and id "abc" give "u/abc.jpg" beside "u/abc.mp4".
            TransferObserver observer = transferUtility.upload(
                    uploadMetadata.getBucket(), uploadMetadata.getPath() + uploadMetadata.getFile_id() + ".jpg",
                    thumbFile, CannedAccessControlList.PublicRead);
            observer.setTransferListener(new TransferListener() {

                @Override
                public void onStateChanged(int id, TransferState state) {
                    // Only COMPLETED starts the main upload, and every other state is ignored.
                    if (TransferState.COMPLETED == state) {
                        Log.e(TAG, "onStateChanged THUMB Transfer Completed");
                        // deleteOnExit only schedules deletion for when the VM exits, so the
                        // thumbnail stays on disk until then.
                        thumbFile.deleteOnExit();
                        uploadWithTransferUtilitySecondary(transferUtility, file, uploadMetadata, metadata, feedItem, comment, mGroupId);
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    // Float division gives a percent from 0 to 100, which is only logged here. For
                    // example, 256,000 of 1,024,000 bytes is 25.
                    int percentage = (int) (bytesCurrent / (float) bytesTotal * 100);
                    Log.e(TAG, "THUMB ID:" + id + " bytesCurrent: " + bytesCurrent
                            + " bytesTotal: " + bytesTotal + " " + percentage + "%");
                }

                @Override
                public void onError(int id, Exception ex) {
                    Log.e(TAG, "Thumb onError " + ex);
                    // A failed thumbnail ends the item without uploading the main file. The error
                    // notification's retry intent carries uploadMetadata.
                    createUploadErrorNotification(id, null, uploadMetadata);
                    mDoneLatch.countDown();
                }
            });

        } else {
            uploadWithTransferUtilitySecondary(transferUtility, file, uploadMetadata, metadata, feedItem, comment, mGroupId);
        }
    }

    /**
     * Uploads the main file under path + file_id + extension with public-read access, reusing the
     * caller's TransferUtility. On COMPLETED it starts the follow-up for metadata.getType(),
     * clears the progress notification and releases the latch.
     */
    public void uploadWithTransferUtilitySecondary(TransferUtility transferUtility, final File file, final UploadMetadata uploadMetadata,
                                                   final MediaMetadata metadata, final FeedItem feedItem, final Comment comment, final String mGroupId) {
        // The extension is the text after the last dot, for example "mp4" for compressed_fs.mp4.
        // png, bmp, webp and gif are renamed to jpg in the key only, and the bytes are not
        // converted.
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getPath());
        if (extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("bmp") || extension.equalsIgnoreCase("webp") || extension.equalsIgnoreCase("gif")) {
            extension = "jpg";
        }
        Log.e(TAG, "UPLOADING FILE - " + uploadMetadata.getPath() + uploadMetadata.getFile_id() + "." + extension);
        TransferObserver observer = transferUtility.upload(
                uploadMetadata.getBucket(), uploadMetadata.getPath() + uploadMetadata.getFile_id() + "." + extension,
                file, CannedAccessControlList.PublicRead);

        observer.setTransferListener(new TransferListener() {

            @Override
            public void onStateChanged(int id, TransferState state) {
                Log.e(TAG, "onStateChanged id= " + id + " state= " + state);
                if (TransferState.COMPLETED == state) {
                    // Branches on the server type stored in MediaMetadata. 2 and 7 post
                    // SystemEvent 19 with the file id, 3 creates a post, 4 creates a comment, and
                    // 5 and 6 create posts with media_type 10 and 9.
                    switch (metadata.getType()) {
                        case 2:
                        case 7:
                            EventBus.getDefault().post(new SystemEvent((short) 19, metadata.getId()));
                            break;
                        case 3:
                            requestSendNewPost(5, feedItem, metadata);
                            break;
                        case 4:
                            requestComment(feedItem, comment, metadata);
                            break;
                        case 5:
                            requestSendNewPost(10, feedItem, metadata);
                            break;
                        case 6:
                            com.fentenex.moovz.managers.DataManager.isImageChanged = true;
                            requestSendNewPost(9, null, metadata);
                            break;
                        default:
                            break;
                    }

                    // The follow-up request is only queued at this point. The latch is released
                    // without waiting for its reply, though that request's failures still reach
                    // errorListener.
                    createUploadNotification(id, mNotificationTitle, -1);
                    if (file != null && file.exists()) {
                        file.deleteOnExit();
                    }
                    mDoneLatch.countDown();


                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                int percentage = (int) (bytesCurrent / (float) bytesTotal * 100);
                // The shown value is one below the computed percent, so a finished transfer reads
                // 99% until COMPLETED cancels the notification. For example, 512,000 of 1,024,000
                // bytes computes 50 and shows 49, and 0 stays 0. The notification id is the
                // transfer id.
                createUploadNotification(id, mNotificationTitle, percentage > 0 ? percentage - 1 : 0);
                Log.e(TAG, "ID:" + id + " bytesCurrent: " + bytesCurrent
                        + " bytesTotal: " + bytesTotal + " " + percentage + "%");
            }

            @Override
            public void onError(int id, Exception ex) {
                Log.e(TAG, "onError " + ex);
                createUploadErrorNotification(id, null, uploadMetadata);
                // Cancels the transfer and clears its progress notification, leaving only the
                // error one, then releases the latch.
                transferUtility.cancel(id);
                createUploadNotification(id, mNotificationTitle, -1);
                mDoneLatch.countDown();

            }
        });
        // Read right after upload() returns, before any listener callback has run.
        Log.e(TAG, "Bytes Transferrred: " + observer.getBytesTransferred());
        Log.e(TAG, "Bytes Total: " + observer.getBytesTotal());
    }

    /**
     * Replaces the notification under id with an error notification that opens
     * MainActivity.UPLOAD_RETRY, with Type 11, the UploadMetadata and an optional Story. Tapping
     * it also dismisses it. Both callers in this class pass a null story.
     */
    public void createUploadErrorNotification(int id, Story story, UploadMetadata uploadMedatadata) {
        final NotificationManager mNotifyManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyManager.cancel(id);

        Intent i = new Intent().setClassName(this, MainActivity.UPLOAD_RETRY);
        i.putExtra("Type", 11);
        i.putExtra("Metadata", uploadMedatadata);
        if (story != null) {
            i.putExtra("Story", story);
        }
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A random request code from 0 to 99,998 keeps separate error notifications from sharing
        // one PendingIntent. FLAG_UPDATE_CURRENT would otherwise overwrite the earlier extras with
        // the newest ones.
        PendingIntent intent = PendingIntent.getActivity(
                this,
                new Random().nextInt(99999),
                i,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Uses the same channel id as the progress notifications from createUploadNotification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Fentenex_upload");
        builder.setSmallIcon(air.com.fentenex.moovz.R.drawable.ic_notifications)
                .setContentTitle("Error uploading Video")
                .setContentText("Click to try again")
                .setTicker("")
                .setContentIntent(intent)
                .setAutoCancel(true);
        mNotifyManager.notify(id, builder.build());


    }

    /**
     * Returns the directory where the files to upload are saved, creating it if missing
     *
     * @return the upload directory
     */
    private File getUploadDir() {
        // Resolves to an Uploads folder under the app's private files directory, and mkdirs also
        // creates any missing parents.
        File file = new File(getFilesDir() + "/Uploads");
        if (!file.isDirectory()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * Build a proper url for web services calls
     * Base url + requested segments
     *
     * @param segments
     * @return The built url
     */
    private String buildURL(List<String> segments) {
        // For example, segments ["API/feed/CreateComment"] give BASE_URL +
        // "/API/feed/CreateComment". Several segments are joined with slashes, and a null or empty
        // list returns BASE_URL alone.
        StringBuilder builder = new StringBuilder(RestDataManager.BASE_URL);
        if (segments != null && segments.size() > 0) {
            builder.append("/");
            builder.append(TextUtils.join("/", segments));
        }
        return builder.toString();
    }

    /**
     * Error listener
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(final VolleyError error) {
            // Shared by all three server calls. The status-specific text goes only to the log, and
            // a missing networkResponse counts as a connect error. Every failure posts the same
            // sticky no-network SystemEvent 320 and releases the latch.
            String message = "Server message error";
            error.printStackTrace();
            if (error.networkResponse != null) {
                int statusCode = error.networkResponse.statusCode;
                switch (error.networkResponse.statusCode) {
                    case 404:
                        message = "Error 404 on message to server";
                        break;
                    case 401: {
                        message = "Error 401 on message to server";
                        break;
                    }
                    case 403: {
                        message = "Error 403 on message to server";
                        break;
                    }
                    default:
                        message = "General Error on message to server";
                        break;
                }
            } else {
                message = "Connect Error on message to server";
            }

            Log.e(TAG, message + ": " + error.getMessage());
            EventBus.getDefault().postSticky(new SystemEvent((short) 320, getString(R.string.no_network_connection)));

            mDoneLatch.countDown();
        }
    };

    /**
     * General method which validate the server status
     *
     * @param jsonObject
     * @return true if operation completed with success
     * @throws JSONException
     */
    private boolean validateServerMessage(JSONObject jsonObject) throws JSONException {
        // Only an integer code of 0 counts as success, and a missing code returns false. A
        // non-numeric code makes getInt throw JSONException to the caller. For example, {"code":0}
        // gives true and {"code":5} gives false.
        boolean isValid = false;
        if (jsonObject.has("code")) {
            isValid = jsonObject.getInt("code") == 0;
        }
        return isValid;
    }

    /**
     * Progress -1 cancels the notification under id, and any other value posts or replaces it. The
     * compression id shows "Compressing n%" and any other id shows the uploading string with n%.
     * The title shown is the parameter, which hides the field of the same name.
     */
    public void createUploadNotification(int id, String mNotificationTitle, int progress) {
        final NotificationManager mNotifyManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (progress == -1) {
            mNotifyManager.cancel(id);
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Fentenex_upload");
            builder.setSmallIcon(air.com.fentenex.moovz.R.drawable.ic_notifications)
                    .setContentTitle(mNotificationTitle)
                    .setContentText((id == NOTIFICATION_COMPRESS_ID ? "Compressing" : getString(air.com.fentenex.moovz.R.string.uploading)) + " " + progress + "%")
                    .setTicker("");
            mNotifyManager.notify(id, builder.build());

        }
    }

}
