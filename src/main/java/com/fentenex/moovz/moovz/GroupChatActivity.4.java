package com.fentenex.moovz.moovz;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Log;
import android.view.View;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import air.com.interactech.moovz.R;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.fentenex.moovz.exceptions.BitmapSizeException;
import com.fentenex.moovz.managers.ChatConnectionManager;
import com.fentenex.moovz.managers.DataManager;
import com.fentenex.moovz.model.ChatConversationItem;
import com.fentenex.moovz.model.ConversationMessage;
import com.fentenex.moovz.model.ConversationMessages;
import com.fentenex.moovz.model.MomentItem;
import com.fentenex.moovz.model.Moments;
import com.fentenex.moovz.utility.Recording.sili.SiliCompressorMy;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.kbeanie.imagechooser.api.VideoChooserManager;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.QueryToken;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Group chat screen. It handles returns from the media pickers and the place picker, re-requests
 * attachment actions once permissions are granted, and receives conversation and hashtag updates
 * over EventBus on the main thread.
 */
public class GroupChatActivity extends MoovzBaseActivity implements QueryTokenReceiver, SuggestionsResultListener,
        SuggestionsVisibilityManager {
    private static final String TAG = GroupChatActivity.class.getSimpleName();

    private GroupChatAdapter mChatAdapter;
    private ChatConnectionManager mChatConnectionManager;
    private QueryToken mCurrentQueryToken;

    private RecyclerView mUserListView;

    private String mFilePath;


    private ChatConversationItem mConversation;
    private ConversationMessages mConversationMessages;

    private String mSendingMessageType = "image";
    private ConversationMessage mSendingMessage;

    private boolean mDontDissconnectOnPause;
    private ImageChooserManager imageChooserManager;
    private VideoChooserManager videoChooserManager;
    /**
     * Only the values 1 to 4 resume an action after the permission prompt; 0 and any other value
     * resume nothing.
     */
    private int mAttachmentType = 0;
    private boolean mGettingMediaLock;
    private boolean mIsAdmin;
    private CircularProgressBar mProgressBar;


    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        Log.w(TAG, "onActivityResult : " + requestCode + "," + resultCode);

        // Codes 291 and 294 are passed to the image chooser, and 292 and 295 to the video chooser.
        // Any code not listed here, or any result other than RESULT_OK, falls through to the last
        // branch.
        if (resultCode == RESULT_OK &&
                (requestCode == 291 ||
                        requestCode == 294)) {

            // The chooser is rebuilt when null so that submit always has a manager to deliver the
            // result to.
            if (imageChooserManager == null) {
                reinitializeImageChooser();
            }
            imageChooserManager.submit(requestCode, data);
        } else if (resultCode == RESULT_OK && (requestCode == 292 ||
                requestCode == 295)) {

            Log.e(TAG, "onActivityResult REQUEST_CAPTURE_VIDEO");
            if (videoChooserManager == null) {
                reinitializeVideoChooser();
            }
            videoChooserManager.submit(requestCode, data);
        } else if (resultCode == RESULT_OK && requestCode == 60) {
            mDontDissconnectOnPause = false;
            mProgressBar.setVisibility(View.GONE);
            final String typeIcon = data.getStringExtra("typeIcon");
            mFilePath = data.getStringExtra("AttachmentFile");
            final boolean isExposureLimited = data.getBooleanExtra("isExposureLimited", false);

            // The buttons stay locked while the media is processed. Only the fallback branch below
            // releases them.
            lockActionButtons();
            switch (typeIcon) {
                case "image":

                    googleAnalyticsSendEvent("GroupConversation", "Media", isExposureLimited ? "one_time_image" : "image");

                    mDataManager.facebookAnalyticsSendEvent("message-profileImage");


                    // Decoding and re-encoding run off the main thread. Every view change is
                    // posted back with runOnUiThread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                File resultFile = new File(mFilePath);
                                final Bitmap bitmap = mDataManager.generateWorkableBitmap(resultFile, true, true);
                                if (bitmap != null) {
                                    // This overwrites the file at mFilePath with a JPEG at quality
                                    // 90, so the upload sends the re-encoded image.
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(mFilePath));


                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mSendingMessageType = isExposureLimited? "one_time_image": "image";
                                            ConversationMessage imageMessage = new ConversationMessage(null, null, mSendingMessageType, DataManager.FORMATTERUTC.format(new Date()), true, true);
                                            imageMessage.setBitmap(bitmap);

                                            mConversationMessages.addGroupMessage(imageMessage, true, false);
                                            mChatAdapter.notifyDataSetChangedAndSCroll();
                                            mProgressBar.setVisibility(View.GONE);
                                            mDataManager.playSound(4, 1);
                                        }
                                    });

                                    // This runs on the worker thread and does not wait for the
                                    // posted UI update. The upload can start before the message
                                    // appears in the list.
                                    uploadAttachment();


                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showGeneralErrorDialog("Image load", "We could not load this profileImage", 0);
                                        }
                                    });
                                }
                            } catch (OutOfMemoryError e) {
                                Log.e(TAG, "ImageChooserListener onImageChosen OutOfMemoryError");
                                e.printStackTrace();
                                handleGetImageError();

                            } catch (BitmapSizeException e) {
                                Log.e(TAG, "ImageChooserListener onImageChosen BitmapSizeException");
                                handleGetImageError();

                                e.printStackTrace();
                            } catch (IOException e2) {
                                Log.e(TAG, "ImageChooserListener onImageChosen IOException");
                                handleGetImageError();
                                e2.printStackTrace();
                            }
                        }
                    }).start();

                    break;
                case "video":
                    googleAnalyticsSendEvent("GroupConversation", "Media", isExposureLimited?"one_time_video":"video");

                    mDataManager.facebookAnalyticsSendEvent("message-video");


                    mSendingMessageType = isExposureLimited? "one_time_video": "video";
                    // The video message is shown before compression starts. The image message, by
                    // contrast, is added only after its bitmap has been decoded.
                    mSendingMessage.setType(mSendingMessageType);
                    mConversationMessages.addGroupMessage(mSendingMessage, true, false);
                    mChatAdapter.notifyDataSetChangedAndSCroll();
                    mProgressBar.setVisibility(View.GONE);
                    mDataManager.playSound(4, 1);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                File videoFile = new File(mFilePath);
                                Log.i(TAG, "initial file size = " + (videoFile.length() / 1024) + "kb");

                                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                retriever.setDataSource(mFilePath);
                                Integer width =   Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                                Integer height = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT ));
                                Integer bitRate = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));

                                // Scale the longer side down to 640 px
                                double newWidth = width, newHeight = height, scale = ((newWidth > 640.0) || (newHeight > 640.0)) ? 640.0 / (newWidth > newHeight ? newWidth : newHeight) : 1.0;

                                // Example: a 1920x1080 clip gives scale 640/1920 ≈ 0.333, so the
                                // output is 640x360. A clip of 640x480 or smaller keeps scale 1.0
                                // and is uploaded unchanged.
                                if (scale < 1.0) {
                                    SiliCompressorMy siliCompressor = SiliCompressorMy.with(GroupChatActivity.this);
                                    newWidth = newWidth * scale;
                                    newHeight = newHeight * scale;
                                    // The bitrate is capped at 1,677,721 after the int cast. Lower
                                    // source bitrates are kept as they are.
                                    String resultFilePatch = siliCompressor.compressVideo(mFilePath, getUploadDir().getPath(), (int) newWidth, (int) newHeight, (int) Math.min(1.6777216E06, bitRate));

                                    videoFile = new File(resultFilePatch);
                                    // The compressed file is used only if it exists and is larger
                                    // than 200 bytes. Otherwise the original file at mFilePath is
                                    // uploaded.
                                    if (videoFile.exists() && videoFile.length() > 200)
                                        mFilePath = resultFilePatch;

                                    Log.i(TAG, "end file size = " + (videoFile.length() / 1024) + "kb" + '\n' +
                                            "W=" + width + " H=" + height + '\n' + "W`=" + newWidth + " H`=" + newHeight);
                                } else {
                                    Log.i(TAG, "no need to compress : W=" + width + " H=" + height + " bitrate=" + bitRate);
                                }

                                uploadAttachment();

                            } catch (URISyntaxException e) {
                                Log.e(TAG, "Compression error " + e);
                                e.printStackTrace();
                                // If compression fails with this exception, the original file is
                                // still uploaded.
                                uploadAttachment();
                            }
                        }
                    }).start();
                    break;
            }


        } else if (resultCode == RESULT_OK &&
                requestCode == 59) {
            mDontDissconnectOnPause = false;
            googleAnalyticsSendEvent("GroupConversation", "Location", null);
            mDataManager.facebookAnalyticsSendEvent("message-secondaryText");
            Place place = PlacePicker.getPlace(this, data);

            // Extract the place location
            ConversationMessage conversationMessage = new ConversationMessage(UUID.randomUUID().toString(), place.getName().toString(), "location", DataManager.FORMATTERUTC.format(new Date()), true, false);

            conversationMessage.setLatitude(place.getLatLng().latitude);
            conversationMessage.setLongitude(place.getLatLng().longitude);
            // If the place name contains a degree sign, the name is left out and only the address
            // is used. Otherwise the address becomes "name\naddress".
            conversationMessage.setAddress(((place.getName().toString().contains("\u00b0")) ? "" : (place.getName() + "\n")) + place.getAddress().toString());

            // The message is sent with a random UUID as its id before it is added to the local
            // list.
            mChatConnectionManager.sendGroupLocationMessage(conversationMessage.getType(), conversationMessage.getId(), conversationMessage.getAddress(), conversationMessage.getLatitude(), conversationMessage.getLongitude());
            mConversationMessages.addGroupMessage(conversationMessage, true, false);
            mChatAdapter.notifyDataSetChangedAndSCroll();
            mProgressBar.setVisibility(View.GONE);
            mDataManager.playSound(4, 1);
        } else {
            // Cancelled or unrecognised results end here. This branch clears the progress bar, the
            // button lock and mGettingMediaLock, so the user can pick media again.
            mDontDissconnectOnPause = false;
            mProgressBar.setVisibility(View.GONE);
            releaseActionButtons();
            mGettingMediaLock = false;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 11) {
            // Each denied storage, camera or microphone permission gets its own toast. Other
            // permissions are ignored.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, getString(R.string.denied_access_photos_media), Toast.LENGTH_LONG).show();
                    }
                } else if (permission.equals(Manifest.permission.CAMERA)) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, getString(R.string.you_denied_access_camera), Toast.LENGTH_LONG).show();
                    }
                } else if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, getString(R.string.denied_access_microphone), Toast.LENGTH_LONG).show();
                    }
                }
            }

            // The pending attachment action is retried only if its permissions are now granted.
            // Camera photo and video (1, 2) need both storage and camera; gallery photo and video
            // (3, 4) need storage only.
            switch (mAttachmentType) {
                case 1:
                    if (isMultiPermissionGranted(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA})) {
                        startCameraPhoto();
                    }

                    break;

                case 2:
                    if (isMultiPermissionGranted(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA})) {
                        startCameraVideo();
                    }
                    break;
                case 3:
                    if (isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        startGalleryPhoto();
                    }
                    break;
                case 4:
                    if (isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        startGalleryVideo();
                    }
                    break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ChatConversationItem conversationItem) {
        if (conversationItem != null) {
            this.mConversation = conversationItem;
            updateActionBar();
            mProgressBar.setVisibility(View.GONE);
            // The user is admin only when the group's admin id equals the stored "uid". If no uid
            // is stored, the empty default is compared instead.
            mIsAdmin = mConversation.getGroupItem().getGroupAdminId().equals(mPreferenceManager.getString("uid", ""));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Moments moments) {
        if (moments != null && moments.getMoments() != null) {
            // Suggestions are filtered by the token of the most recent query, which may be null if
            // no query has been made yet.
            List<MomentItem> filteredHashTags = moments.getSuggestions(mCurrentQueryToken);
            mUserListView.setAdapter(new HashtagAdapter(filteredHashTags));
            // Visibility depends on the size of the full moments list, not on the filtered list.
            // The view can therefore be shown even when no suggestion matches.
            mUserListView.setVisibility(moments != null && moments.getMoments() != null && moments.getMoments().size() > 0 ? View.VISIBLE : View.GONE);
        }
    }

}
