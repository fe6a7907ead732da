package com.fentenex.moovz.moovz;
import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;
import androidx.recyclerview.widget.RecyclerView;
import air.com.interactech.moovz.R;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.fentenex.moovz.exceptions.BitmapSizeException;
import com.fentenex.moovz.managers.ChatConnectionManager;
import com.fentenex.moovz.managers.DataManager;
import com.fentenex.moovz.model.ConversationItem;
import com.fentenex.moovz.model.ConversationMessage;
import com.fentenex.moovz.model.ConversationMessages;
import com.fentenex.moovz.model.MomentItem;
import com.fentenex.moovz.model.Moments;
import com.fentenex.moovz.model.SystemEvent;
import com.fentenex.moovz.model.UserLink;
import com.fentenex.moovz.utility.Recording.sili.SiliCompressorMy;
import com.fentenex.moovz.utility.xmpp.IncomingChatMessageListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.kbeanie.imagechooser.api.VideoChooserManager;
import com.linkedin.android.spyglass.suggestions.SuggestionsResult;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.QueryToken;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import com.linkedin.android.spyglass.ui.MentionsEditText;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat screen for one conversation. It sends text, media and location messages, shows user and
 * hashtag suggestions while typing, and reacts to connection and upload events received through
 * EventBus.
 */
public class ChatActivity extends MoovzBaseActivity implements
        QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager {

    private static final String TAG = ChatActivity.class.getSimpleName();
    private ConversationItem mConversation;

    private ImageButton mSend;
    private Menu mMenu;
    private ImageChooserManager imageChooserManager;
    private VideoChooserManager videoChooserManager;
    private UserLink.PersonLoader people;
    private MentionsEditText mText;
    private CircularProgressBar mProgressBar;
    private ChatConnectionManager mChatConnectionManager;
    /**
     * Defaults to image. It is overwritten for each media send and passed to the upload end
     * request.
     */
    private String mSendingMessageType = "image";
    private ConversationMessages mConversationMessages;
    private ChatAdapter mChatAdapter;
    private RecyclerView mUserListView;
    private PersonMentionAdapter mUserAdapter;
    private QueryToken mCurrentQueryToken;
    private ConversationMessage mSendingMessage;
    private File mVideoThumb;
    private boolean mGettingMediaLock;
    /**
     * Set by the 52 event and needed by the 54 event to finish the same upload.
     */
    private String mFileId;
    /**
     * Used as the text of the message added when the 20 event confirms a send.
     */
    private String mLastSentText;
    /**
     * 0 means no pending request. Values 1 to 4 map to camera photo, camera video, gallery photo
     * and gallery video when permissions come back.
     */
    private int mAttachmentType = 0;
    private boolean mDontDissconnectOnPause;
    private IncomingChatMessageListener mMessageListener;
    /**
     * Written on the UI thread and on worker threads. It is read again by the 52 and 54 events.
     */
    private String mFilePath;

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent intent) {
        Log.w(TAG, "onActivityResult : " + requestCode + "," + resultCode);

        // 291 and 294 go to the image chooser, 292 and 295 to the video chooser, 60 is the
        // attachment screen and 59 the place picker. Any other result, including a cancel, falls
        // to the final branch.
        if (resultCode == RESULT_OK && (requestCode == 291 ||
                requestCode == 294)) {
            // The chooser can be null when the result arrives, so it is rebuilt before submit.
            if (imageChooserManager == null) {
                reinitializeImageChooser();
            }
            imageChooserManager.submit(requestCode, intent);
        } else if (resultCode == RESULT_OK && (requestCode == 292 ||
                requestCode == 295)) {
            Log.e(TAG, "onActivityResult REQUEST_CAPTURE_VIDEO");
            if (videoChooserManager == null) {
                reinitializeVideoChooser();
            }
            videoChooserManager.submit(requestCode, intent);
        } else if (resultCode == RESULT_OK && requestCode == 60) {
            mDontDissconnectOnPause = false;
            mProgressBar.setVisibility(View.GONE);
            final String typeIcon = intent.getStringExtra("typeIcon");
            mFilePath = intent.getStringExtra("AttachmentFile");
            final boolean isExposureLimited = intent.getBooleanExtra("isExposureLimited", false);
            // Action buttons stay locked until the 56 event, a send-failure event (21, 53, 55) or
            // the error path releases them.
            lockActionButtons();
            switch (typeIcon) {
                case "image":
                    googleAnalyticsSendEvent("Conversation", "Media", isExposureLimited ? "one_time_image" : "image");
                    mDataManager.facebookAnalyticsSendEvent("message-profileImage");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                File file = new File(mFilePath);
                                final Bitmap bitmap = mDataManager.generateWorkableBitmap(file, true, true);
                                if (bitmap != null) {
                                    // Re-encodes the processed bitmap as JPEG quality 90 over the
                                    // chosen file, so the uploaded file is this bitmap rather than
                                    // the original.
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(mFilePath));
                                    // The preview message is posted to the UI thread.
                                    // uploadAttachment below runs on this worker thread and does
                                    // not wait for it.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mSendingMessageType = isExposureLimited ? "one_time_image" : "image";
                                            ConversationMessage chatMessage = new ConversationMessage(null, null,
                                                    mSendingMessageType,
                                                    DataManager.FORMATTERUTC.format(new Date()), true, true);
                                            chatMessage.setBitmap(bitmap);
                                            mConversationMessages.addMessage(chatMessage, true, false);
                                            mChatAdapter.notifyDataSetChangedAndSCroll();
                                            mProgressBar.setVisibility(View.GONE);
                                            mDataManager.playSound(4, 1);
                                        }
                                    });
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
                            } catch (IOException e) {
                                Log.e(TAG, "ImageChooserListener onImageChosen IOException");
                                handleGetImageError();
                                e.printStackTrace();
                            }
                        }
                    }).start();
                    break;
                case "video":
                    googleAnalyticsSendEvent("Conversation", "Media", isExposureLimited ? "one_time_video" : "video");
                    mDataManager.facebookAnalyticsSendEvent("message-video");
                    mSendingMessageType = isExposureLimited ? "one_time_video" : "video";
                    // mSendingMessage must already be set when a video result arrives. Its type is
                    // set before it is added, so the list shows the one-time or normal variant.
                    mSendingMessage.setType(mSendingMessageType);
                    mConversationMessages.addMessage(mSendingMessage, true, false);
                    mChatAdapter.notifyDataSetChangedAndSCroll();
                    mProgressBar.setVisibility(View.GONE);
                    mDataManager.playSound(4, 1);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            File file = null;
                            try {
                                file = new File(mFilePath);
                                Log.i(TAG, "initial file size = " + (file.length() / 1024) + "kb");
                                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                retriever.setDataSource(mFilePath);
                                Integer width = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                                Integer height = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                                Integer bitrate = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
                                // Only when both sides are at most 640 is the file sent as
                                // recorded. A 640x480 clip is sent untouched, while 1280x640 is
                                // compressed.
                                if (width <= 640 && height <= 640) {
                                    Log.i(TAG, "no need to compress : W=" + width + " H=" + height + " bitrate=" + bitrate);
                                } else {
                                    // scale the longer side down to 640 and cap the bitrate
                                    double scale = Math.max(width, height) > 640 ? (640 / (double) (Math.max(width, height))) : 1;
                                    // Example: a 1920x1080 source gives scale 640/1920 = 0.333, so
                                    // it is encoded at 640x360. The bitrate is capped at
                                    // 1024*1024*1.6 = 1677721 bps (truncated); a lower source
                                    // bitrate is kept as is.
                                    String path = SiliCompressorMy.with(ChatActivity.this).compressVideo(mFilePath, getUploadDir().getPath(), (int) (width * scale), (int) (height * scale), (int) (Math.min(1024 * 1024 * 1.6, bitrate)));
                                    file = new File(path);
                                    // The compressed output replaces mFilePath only if it exists
                                    // and is longer than 200 bytes; otherwise the original file is
                                    // uploaded.
                                    if (file.exists() && file.length() > 200) {
                                        mFilePath = path;
                                    }
                                    Log.i(TAG, "end file size = " + (file.length() / 1024) + "kb\n" + "W=" + width + " H=" + height + "\nW`=" + (width * scale) + " H`=" + (height * scale));
                                }
                                // Upload starts whether or not compression happened. It reads
                                // mFilePath, so it picks up the compressed path when one was
                                // accepted.
                                uploadAttachment();
                            } catch (URISyntaxException e) {
                                Log.e(TAG, "Compression error " + e);
                                e.printStackTrace();
                                // A URISyntaxException from the compressor is logged and the
                                // original, uncompressed file is uploaded instead.
                                uploadAttachment();
                            }
                        }
                    }).start();
                    break;
            }
        } else if (resultCode == RESULT_OK && requestCode == 59) {
            mDontDissconnectOnPause = false;
            googleAnalyticsSendEvent("Conversation", "Location", null);
            mDataManager.facebookAnalyticsSendEvent("message-secondaryText");
            Place place = PlacePicker.getPlace(this, intent);
            ConversationMessage chatMessage = new ConversationMessage(UUID.randomUUID().toString(),
                    place.getName().toString(), "location", DataManager.FORMATTERUTC.format(new Date()), true, false);
            chatMessage.setLatitude(place.getLatLng().latitude);
            chatMessage.setLongitude(place.getLatLng().longitude);
            // When the place name contains a degree sign, only the address is stored. Otherwise
            // the result is name, newline, address.
            chatMessage.setAddress((!place.getName().toString().contains("°") ? place.getName() + "\n" : "") + place.getAddress().toString());

            // The location is sent before it is added locally, using the random UUID created above
            // as its message id.
            mChatConnectionManager.sendLocationMessage(chatMessage.getType(), chatMessage.getId(), chatMessage.getAddress(), chatMessage.getLatitude(), chatMessage.getLongitude());
            mConversationMessages.addMessage(chatMessage, true, false);
            mChatAdapter.notifyDataSetChangedAndSCroll();
            mProgressBar.setVisibility(View.GONE);
            mDataManager.playSound(4, 1);
        } else {
            mDontDissconnectOnPause = false;
            mProgressBar.setVisibility(View.GONE);
            releaseActionButtons();
            mGettingMediaLock = false;
        }
        // The base class sees every result, after this class has handled it.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 11) {
            // Assumes grantResults is the same length as permissions. An empty result shows no
            // toasts and only reaches the flow below.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int result = grantResults[i];

                if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, getString(R.string.denied_access_photos_media), Toast.LENGTH_LONG).show();
                    }
                } else if (permission.equals(Manifest.permission.CAMERA)) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, getString(R.string.you_denied_access_camera), Toast.LENGTH_LONG).show();
                    }
                } else if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, getString(R.string.denied_access_microphone), Toast.LENGTH_LONG).show();
                    }
                }
            }
            // Resumes the flow that asked for permission. It runs only if every permission that
            // flow needs is now granted. Photo and video capture need storage and camera; gallery
            // needs storage only.
            switch (mAttachmentType) {
                case 1:
                    if (isMultiPermissionGranted(new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA})) {
                        startCameraPhoto();
                    }
                    break;
                case 2:
                    if (isMultiPermissionGranted(new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA})) {
                        startCameraVideo();
                    }
                    break;
                case 3:
                    if (isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        startGalleryPhoto();
                    break;
                case 4:
                    if (isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        startGalleryVideo();
                    break;
            }


        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Moments moments) {
        if (moments != null && moments.getMoments() != null) {
            List<MomentItem> result = moments.getSuggestions(mCurrentQueryToken);
            mUserListView.setAdapter(new HashtagAdapter(result));
            // Visibility follows the total number of moments, not the filtered result, so the list
            // can show with no matching hashtags.
            mUserListView.setVisibility(moments != null && moments.getMoments() != null && moments.getMoments().size() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * POSTING delivers on the poster's thread, which is why the cases that touch views go through
     * runOnUiThread.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(final SystemEvent event) {
        Log.w(TAG, "onEvent " + event);
        // Any exception thrown by a case is printed and swallowed, so one bad event never reaches
        // EventBus.
        try {
            switch (event.getEvent()) {
                // sending failed
                case 21:
                case 53:
                case 55:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDataManager.playSound(-1, 1);
                            mSend.setEnabled(true);
                            releaseActionButtons();
                            // Only enum values 5 and 3 get the message that the user can't accept
                            // it; other failures just play the error sound.
                            if (event.getEnumValue() == 5 || event.getEnumValue() == 3) {
                                showShutterMessage(null,
                                        getString(R.string.user_can_not_accept_your_message),
                                        0, 0, null, null, null);
                            }
                        }
                    });
                    break;
                // text message sent
                case 20:
                    // The id comes from the event, and the text is the last text sent, or empty if
                    // none was recorded.
                    ConversationMessage chatMessage = new ConversationMessage(event.getExtraData(),
                            mLastSentText != null ? mLastSentText : "", "chat",
                            DataManager.FORMATTERUTC.format(new Date()), true, false);
                    mDataManager.convertToReadable(chatMessage);
                    mConversationMessages.addMessage(chatMessage, true, false);
                    mChatAdapter.notifyDataSetChangedAndSCroll();
                    mDataManager.playSound(4, 1);
                    mText.setText("");
                    mSend.setEnabled(true);
                    break;
                case 22:
                    finishWithResult(true);
                    break;
                case 23:
                    showGeneralErrorDialog(getString(R.string.delete_this_conversation), "We couldn't delete this conversation", 0);
                    break;
                case 34:
                    mConversationMessages.getOtherProfile().setBlocked(true);
                    // The menu title is switched before the activity finishes with a positive
                    // result.
                    mMenu.findItem(R.id.menu_block_user).setTitle(getString(R.string.unblock));
                    finishWithResult(true);
                    break;
                case 35:
                    showGeneralErrorDialog(null, "We couldn't block this user", 0);
                    break;
                case 36:
                    mConversationMessages.getOtherProfile().setBlocked(false);
                    mMenu.findItem(R.id.menu_block_user).setTitle(getString(R.string.block_user));
                    break;
                case 37:
                    showGeneralErrorDialog(null, "We couldn't unblock this user", 0);
                    break;
                // like result
                case 26:
                    if (event.getExtraData() != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(event.getExtraData());
                            // is_match true means state 2, otherwise 1. If the JSON fails to parse
                            // or lacks a key, the like state is left unchanged. Null extra data
                            // means state 1.
                            mConversation.setLikeState(jsonObject.getBoolean("is_match") ? 2 : 1);
                            updateActionBar();
                            // The heart message is added only on the first match.
                            if (jsonObject.getBoolean("is_first_match")) {
                                ConversationMessage chatMessageMedia = new ConversationMessage(UUID.randomUUID().toString(), "",
                                        "heart",
                                        DataManager.FORMATTERUTC.format(new Date()),
                                        false, false);
                                googleAnalyticsSendEvent("Conversation", "Favorite", "heart");
                                mConversationMessages.addMessage(chatMessageMedia, true, false);
                                mChatAdapter.notifyDataSetChangedAndSCroll();
                                mDataManager.playSound(0, 1);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        mConversation.setLikeState(1);
                    }
                    updateActionBar();
                    break;
                case 27:
                    mConversation.setLikeState(0);
                    updateActionBar();
                    break;
                // xmpp connection authenticated
                case 201:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.e(TAG, "Received xmpp connection event XMPP_AUTHENTICATED");
                            mSend.setEnabled(true);
                            mChatConnectionManager.createChat(mConversation.getFromUserId(),
                                    mMessageListener);
                            mChatConnectionManager.sendState(ChatState.active);
                            mChatConnectionManager.sendRead();
                            // Removing the sticky event stops it from being delivered again when a
                            // subscriber registers later.
                            EventBus.getDefault().removeStickyEvent(event);
                        }
                    });
                    break;
                // other xmpp connection events
                case 200:
                case 202:
                case 203:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.e(TAG, "Received xmpp connection event " + event.getEvent());
                            // Send stays disabled until the 201 event re-enables it and recreates
                            // the chat.
                            mSend.setEnabled(false);
                            EventBus.getDefault().removeStickyEvent(event);
                        }

                    });
                    break;
                // user mention suggestions
                case 45:
                    try {
                        // The previous loader is replaced, and suggestions are recomputed against
                        // the current query token.
                        people = new UserLink.PersonLoader(new JSONArray(event.getExtraData()));
                        mUserAdapter.notifyDataSetChanged();
                        List<UserLink> result = people.getSuggestions(mCurrentQueryToken);
                        onReceiveSuggestionsResult(new SuggestionsResult(mCurrentQueryToken, result), "user_link");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // upload file id received
                case 52:
                    // Upload sequence: this event gives the file id, the 54 event ends the chunked
                    // upload, and the 56 event carries the result. mFilePath and mFileId must keep
                    // pointing at the same attachment through all three steps. A new attachment
                    // result overwrites mFilePath.
                    mFileId = event.getExtraData();
                    mDataManager.requestUploadFileChunked(new File(mFilePath), mFileId);
                    break;
                // chunked upload finished
                case 54:
                    mDataManager.requestUploadEnd(new File(mFilePath), null, mFileId, mSendingMessageType, "chat", mConversation.getFromUserId(), null, mVideoThumb, true);
                    // Cleared once the end request is issued, so a later upload doesn't send this
                    // thumbnail again.
                    mVideoThumb = null;
                    break;
                // upload done: send the attachment for the first pending own message
                case 56:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            releaseActionButtons();
                            mGettingMediaLock = false;
                            // Only the first message that is both loading and mine gets the
                            // attachment. The loop stops after one successful send.
                            for (ConversationMessage chatMessage : mConversationMessages.getMessages()) {
                                if (chatMessage.isLoading() && chatMessage.isMine()) {
                                    try {
                                        chatMessage.setType(event.getExtraData().split(",")[0]);
                                        chatMessage.setText(event.getExtraData().split(",")[1]);
                                        // A fresh UUID replaces whatever id the local placeholder
                                        // had before it is sent.
                                        chatMessage.setId(UUID.randomUUID().toString());
                                        mChatConnectionManager.sendAttachmentMessage(chatMessage.getType(), chatMessage.getText(),
                                                chatMessage.getId(), chatMessage.getFileLength());
                                        chatMessage.setLoading(false);
                                        mChatAdapter.notifyDataSetChanged();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        continue;
                                    }
                                    break;
                                }
                            }
                        }
                    });
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
