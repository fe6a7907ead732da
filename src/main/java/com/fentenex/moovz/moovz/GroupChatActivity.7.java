package com.fentenex.moovz.moovz;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.RecyclerView;
import air.com.interactech.moovz.R;
import com.fentenex.moovz.managers.DataManager;
import com.fentenex.moovz.model.ChatConversationItem;
import com.fentenex.moovz.model.ConversationMessage;
import com.fentenex.moovz.model.ConversationMessages;
import com.fentenex.moovz.utility.Recording.video.AdaptiveSurfaceView;
import com.fentenex.moovz.utility.Recording.video.CaptureLayerView;
import com.fentenex.moovz.utility.Recording.video.VideoRecordingHandler;
import com.fentenex.moovz.utility.Recording.video.VideoRecordingManager;
import com.fentenex.moovz.utility.jazzylistview.JazzyListView;
import com.kbeanie.imagechooser.api.ChooserType;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.kbeanie.imagechooser.api.VideoChooserManager;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * Screen for one group conversation: quick video capture by press and hold, media pickers, emoji
 * panel, typing indicator and last-read marker. It also takes the mention-suggestion callbacks it
 * implements.
 */
public class GroupChatActivity extends MoovzBaseActivity implements QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager {

 
    private static final String TAG = GroupChatActivity.class.getSimpleName();

    private ImageButton mQuickAudio, mQuickVideo, mAttachment, mEmoticon, mLocation;

    private LinearLayout  mChatTrashLO, mChatTextBar;
    private JazzyListView mChatListView;
    private ChatConversationItem mConversation;
    private ImageChooserManager imageChooserManager;
    private VideoChooserManager videoChooserManager;
    private Handler mHandler;
    private FrameLayout mCameraLO;
    private File mVideoFile, mAudioFile;
    private TextView mTrashTime;
    private LinearLayout mChatActionsBar;
    private ImageButton mTrash;
    private int CANCEL_THRASHOLD;
    private GroupChatAdapter mChatAdapter;
    private int chooserType;
    private RecyclerView mEmojiKB;
    private EmojiAdapter mEmojiAdapter;
    private boolean mDontDissconnectOnPause;

    private String mFilePath;
    private CircularProgressBar mProgressBar;
    private VideoRecordingManager mVideoRecorderManager;
    private boolean recording = false;
    private AdaptiveSurfaceView mSurfaceView;
    private CaptureLayerView mCaptureLayerView;
    private ConversationMessages mConversationMessages;
    private MediaRecorder mRecorder;
    private String mSendingMessageType = "image";
    private boolean mGettingMediaLock;

    private void setupQuickVideoButton() {
        mQuickVideo.setOnTouchListener(new View.OnTouchListener() {

            float x = 0, dx = 0;
            int time = 0;
            long recordStartTime;
            private float origX;
            boolean initialized = false;

            // Read once when the listener is built. Both press and release change this same params
            // object, then set it back on the list.
            ViewGroup.MarginLayoutParams chatListParams = (ViewGroup.MarginLayoutParams) mChatListView.getLayoutParams();

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Without camera permission the event is still consumed, so no touch starts
                // recording or moves the button.
                if (!checkCameraPermission()) return true;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        closeEmojiKB();
                        hideSoftKeyboard();

                        //record
                        x = event.getRawX();
                        // Gap between the finger and the button's left edge. Subtracting it during
                        // moves keeps the button under the finger instead of letting it jump to
                        // the touch point.
                        dx = x - mQuickVideo.getX();
                        origX = mQuickVideo.getX();
                        recordStartTime = System.currentTimeMillis();
                        changeAttachmentBar(3);

                        // Must run before the delete below, because it creates mVideoFile the
                        // first time.
                        setupQuickCam();
                        mCameraLO.setVisibility(View.VISIBLE);

                        chatListParams.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.chat_quickvideo_size));
                        mChatListView.setLayoutParams(chatListParams);

                        mQuickVideo.setImageResource(R.drawable.ic_quick_video_pressed);
                        recording = true;
                        // Every quick video reuses one file, so the previous capture is removed
                        // first.
                        mVideoFile.delete();
                        // Recording starts only 500 ms after the press. If the finger lifts
                        // sooner, recording is already false and the recorder is never started.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (recording) {
                                    // Start recording
                                    mVideoRecorderManager.startRecording(mVideoFile.getPath(), getOptimalPreviewSize(mVideoRecorderManager.getSupportedVideoSizes(), 320, 240, 1));
                                    mCaptureLayerView.startTimer(100);
                                    mDataManager.playSound(8, 1);
                                    Log.w(TAG, "Quick Video Recording Started");
                                }
                            }
                        }, 500);
                        time = 0;
                        mTrashTime.setText(time + " sec");

                        // Ticker that re-posts itself every second to update the seconds label.
                        // Only removeCallbacksAndMessages(null) on release stops it.
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                time++;
                                mTrashTime.setText(time + " sec");
                                mHandler.postDelayed(this, 1000);
                            }
                        }, 1000);

                        // Move and release events are handled only after a press got this far.
                        // Without a permitted press they are ignored.
                        initialized = true;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (initialized) {
                            // Dragging the button's left edge past CANCEL_THRASHOLD (a pixel x
                            // position) arms the cancel. The trash icon and background show that
                            // state.
                            if (event.getRawX() - dx < CANCEL_THRASHOLD) {
                                mTrash.setImageResource(R.drawable.ic_trash_2);
                                mChatTrashLO.setBackgroundResource(com.fentenex.core.R.color.grey4);
                            } else {
                                mTrash.setImageResource(R.drawable.ic_trash_1);
                                mChatTrashLO.setBackgroundResource(com.fentenex.core.R.color.dark);
                            }

                            mQuickVideo.setX(event.getRawX() - dx);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (initialized) {
                            mQuickVideo.setImageResource(R.drawable.ic_quick_video_pink);

                            //stop recording
                            mVideoRecorderManager.stopRecording();
                            // Clears every pending post on mHandler. That covers the second ticker
                            // and a delayed start that has not run yet.
                            mHandler.removeCallbacksAndMessages(null);
                            recording = false;
                            mCaptureLayerView.stopTimer();

                            mCameraLO.setVisibility(View.GONE);

                            chatListParams.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.chat_list_bottom_padding));
                            mChatListView.setLayoutParams(chatListParams);


                            changeAttachmentBar(0);
                            // The order of checks matters. A drag past the threshold or a system
                            // cancel discards the clip. Otherwise a hold under one second only
                            // shows a hint. Only the remaining case sends.
                            if (event.getRawX() - dx < CANCEL_THRASHOLD || event.getAction() == MotionEvent.ACTION_CANCEL) {
                                googleAnalyticsSendEvent("GroupConversation", "QuickVideo", "delete");
                                // Sound
                                mDataManager.playSound(9, 2);
                                Toast.makeText(GroupChatActivity.this, "CANCELLED", Toast.LENGTH_LONG).show();

                            } else if (System.currentTimeMillis() - recordStartTime < 1000) {
                                googleAnalyticsSendEvent("GroupConversation", "QuickVideo", "delete");
                                Toast.makeText(GroupChatActivity.this, getString(R.string.hold_to_record), Toast.LENGTH_LONG).show();
                            } else {
                                googleAnalyticsSendEvent("GroupConversation", "QuickVideo", "record");
                                mDataManager.facebookAnalyticsSendEvent("message-quick");
                                //upload video
                                mFilePath = mVideoFile.getPath();
                                // Duration is whole seconds from the press, including the 500 ms
                                // start delay. For example, a 2600 ms hold gives 2600 / 1000 = 2.
                                ConversationMessage messageObject = new ConversationMessage(null, null, "fast_video", DataManager.FORMATTERUTC.format(new Date()), (System.currentTimeMillis() - recordStartTime) / 1000, true, true);
                                //add to adapter list
                                mConversationMessages.addGroupMessage(messageObject, true, false);
                                mChatAdapter.notifyDataSetChangedAndSCroll();
                                mSendingMessageType = "fast_video";
                                Log.w(TAG, "uploading fast video, size=" + (mVideoFile != null ? mVideoFile.length() / 1024 + "kb" : "0"));
                                uploadAttachment();
                            }

                            //animate back to the start position
                            mQuickVideo.animate().x(origX).setDuration(500).setInterpolator(new OvershootInterpolator(5f)).start();

                            // Reset trash background
                            mChatTrashLO.setBackgroundResource(com.fentenex.core.R.color.dark);

                            Log.w(TAG, "Recording Video Stopped");
                        }
                        // Reset on every release or cancel, so the next gesture must begin with a
                        // new press.
                        initialized = false;

                        break;

                }
                return true;
            }
        });
    }

    private void finishWithResult(boolean deleteConversation) {

        //Return value to the calling activity upon Activity finish
        Intent returnIntent = new Intent();
        // The delete id is attached only when the conversation is being deleted. Otherwise the
        // result carries no extras.
        if (deleteConversation) {
            Bundle params = new Bundle();
            params.putString("conversationDeleteId", mConversation.getGroupItem().getGroupId());
            returnIntent.putExtras(params);
        }

        // When this activity runs inside a parent activity, the result has to be set on the
        // parent.
        if (getParent() == null) {
            setResult(Activity.RESULT_OK, returnIntent);
        } else {
            getParent().setResult(Activity.RESULT_OK, returnIntent);
        }
        finish();
    }

    /**
     * Shows or removes the typing indicator as the first group message
     *
     * @param typing
     */
    private void setTyping(boolean typing) {
        Log.w(TAG, "setTyping : " + typing);
        if (typing) {
            // Adds the indicator only if the first message is not already one, so at most one is
            // shown. With no first message, no indicator is added.
            if (mConversationMessages!=null &&  mConversationMessages.getFirstGroupMessage() != null && !mConversationMessages.getFirstGroupMessage().getType().equals("typing")) {
                GregorianCalendar time_now = new GregorianCalendar();
                // The indicator is dated one minute after the current time.
                time_now.add(Calendar.MINUTE, 1);
                //add to adapter list
                mConversationMessages.addGroupMessage(new ConversationMessage("Typing", "a", "typing", DataManager.FORMATTERUTC.format(time_now.getTime()), false, false), true, false);
                mChatAdapter.notifyDataSetChanged();
            }
        } else  {
            // Removes only a typing entry at the head. Real messages are never removed here.
            if (mConversationMessages!=null  &&  mConversationMessages.getFirstGroupMessage() != null && mConversationMessages.getFirstGroupMessage().getType().equals("typing")) {
                mConversationMessages.removeFirstGroupMessage();
                mChatAdapter.notifyDataSetChanged();
            }
        }
    }

    private void closeEmojiKB() {
        // Runs only while the panel is shown. The adapter is dropped after the collapse ends, and
        // openEmojiKB builds a new one.
        if (mEmojiKB.isShown()) {
            mEmoticon.setImageResource(R.drawable.ic_emoji_grey);
            mEmojiKB.animate().scaleY(0.25f).alpha(0.0f).setDuration(200).setInterpolator(new AccelerateDecelerateInterpolator()).withEndAction(new Runnable() {

                @Override
                public void run() {
                    mEmojiKB.setVisibility(View.GONE);
                    mEmojiAdapter = null;
                }
            }).start();

        }
    }

    private void openEmojiKB() {
        googleAnalyticsSendEvent("GroupConversation", "Emoji", "browse");
        mEmoticon.setImageResource(R.drawable.ic_emoji_pink);

        mEmojiKB.setHasFixedSize(true);

        mEmojiAdapter = new EmojiAdapter(getResources().getStringArray(R.array.emoji_array));
        mEmojiKB.setAdapter(mEmojiAdapter);

        // The start action resets scale and alpha, so every opening grows from the collapsed state
        // whatever the panel's last state was.
        mEmojiKB.animate().scaleY(1.0f).alpha(1.0f).setDuration(400).setInterpolator(new AccelerateDecelerateInterpolator()).withStartAction(new Runnable() {
            @Override
            public void run() {

                mEmojiKB.setScaleY(0.25f);
                mEmojiKB.setAlpha(0.0f);
                mEmojiKB.setVisibility(View.VISIBLE);

            }
        }).start();

    }

    private void setupQuickCam() {
        // The recording manager and its handler are made once and reused for every quick video.
        if (mVideoRecorderManager == null) {
            mVideoRecorderManager = new VideoRecordingManager(mSurfaceView, new VideoRecordingHandler() {
                @Override
                public boolean onPrepareRecording() {
                    if (mVideoRecorderManager.getCameraManager() != null && mVideoRecorderManager.getCameraManager().getCamera() != null) {

                        // Configure preview size before init media recorder
                        int dim = getResources().getDimensionPixelSize(R.dimen.chat_quickvideo_size);
                        // Square width and a 4:3 height in portrait. For example, dim 240 gives
                        // 240 x 320, matching the fixed 90-degree display rotation below.
                        mVideoRecorderManager.setPreviewSize(mVideoRecorderManager.getCameraManager().getCamera().new Size(dim, dim * 320 / 240));
                    }

                    return false;
                }

                @Override
                public Camera.Size getVideoSize() {
                    return getOptimalPreviewSize(mVideoRecorderManager.getSupportedVideoSizes(), 320, 240, 1);
                }

                @Override
                public int getDisplayRotation() {
                    return 90;
                }
            });
        }
        // Fixed file name in the upload folder. Each capture overwrites it.
        if (mVideoFile == null) {
            // Create a media file name
            File dir = getUploadDir();
            mVideoFile = new File(dir, "fastVideoCapture.mp4");

        }
    }

    private void startRecording() {
        //prepare to record
        if (mAudioFile != null)
            mAudioFile.delete();

        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setOutputFile(mAudioFile.getPath());
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        // A failed prepare or start is only logged. mRecorder stays set, so stopRecording still
        // tries to stop and release it.
        try {
            mRecorder.prepare();
            mRecorder.start();
        } catch (Exception e) {
            Log.e(TAG, "prepare()/start() failed");
        }

    }

    private void stopRecording() {
        if (mRecorder != null) {
            //stop recording
            try {
                // MediaRecorder.stop throws when no valid data was recorded, such as a stop right
                // after start. The exception is swallowed here.
                mRecorder.stop();
                mRecorder.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Always cleared, so the next startRecording builds a new recorder.
            mRecorder = null;
        }

    }

    private void startGalleryVideo() {
        // Only one picker may be pending at a time. The lock is set only after choose() returns
        // without throwing.
        if (!mGettingMediaLock) {
            chooserType = ChooserType.REQUEST_PICK_VIDEO;
            videoChooserManager = new VideoChooserManager(this, chooserType, true);
            videoChooserManager.setVideoChooserListener(videoChooserListener);
            videoChooserManager.clearOldFiles();
            mProgressBar.setVisibility(View.VISIBLE);
            try {
                mFilePath = videoChooserManager.choose();
                mGettingMediaLock = true;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void startGalleryPhoto() {
        if (!mGettingMediaLock) {
            googleAnalyticsSendEvent("Chat", "AddAttachment", "gallery");
            chooserType = ChooserType.REQUEST_PICK_PICTURE;
            imageChooserManager = new ImageChooserManager(GroupChatActivity.this, chooserType, false);
            imageChooserManager.clearOldFiles();
            imageChooserManager.setImageChooserListener(imageChooserListener);
            mProgressBar.setVisibility(View.VISIBLE);
            try {
                // Set before choose() because the picker takes the user away from this screen.
                // Reset if choose() throws.
                mDontDissconnectOnPause = true;
                mFilePath = imageChooserManager.choose();
                mGettingMediaLock = true;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                mDontDissconnectOnPause = false;
            } catch (Exception e) {
                e.printStackTrace();
                mDontDissconnectOnPause = false;
            }
        }
    }


    private void startCameraVideo() {
        if (!mGettingMediaLock) {
            chooserType = ChooserType.REQUEST_CAPTURE_VIDEO;
            videoChooserManager = new VideoChooserManager(this, chooserType, true);
            videoChooserManager.clearOldFiles();
            videoChooserManager.setVideoChooserListener(videoChooserListener);
            mProgressBar.setVisibility(View.VISIBLE);
            try {
                mDontDissconnectOnPause = true;
                mFilePath = videoChooserManager.choose();
                mGettingMediaLock = true;
            } catch (IllegalArgumentException e) {
                mDontDissconnectOnPause = false;
                e.printStackTrace();
            } catch (Exception e) {
                mDontDissconnectOnPause = false;
                e.printStackTrace();
            }
        }
    }


    private void startCameraPhoto() {
        if (!mGettingMediaLock) {
            googleAnalyticsSendEvent("Chat", "AddAttachment", "camera");
            chooserType = ChooserType.REQUEST_CAPTURE_PICTURE;
            imageChooserManager = new ImageChooserManager(GroupChatActivity.this, chooserType, false);
            imageChooserManager.clearOldFiles();
            imageChooserManager.setImageChooserListener(imageChooserListener);
            mProgressBar.setVisibility(View.VISIBLE);
            try {
                mDontDissconnectOnPause = true;
                mFilePath = imageChooserManager.choose();
                mGettingMediaLock = true;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                mDontDissconnectOnPause = false;
            } catch (Exception e) {
                e.printStackTrace();
                mDontDissconnectOnPause = false;
            }
        }
    }


    private Bitmap retriveVideoFrameFromVideo(String videoPath) throws Throwable {
        Bitmap bitmap = null;
        MediaMetadataRetriever mediaMetadataRetriever = null;
        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            // Builds below level 14 fall back to the path-only data source. From level 14 an empty
            // header map is passed.
            if (Build.VERSION.SDK_INT >= 14)
                mediaMetadataRetriever.setDataSource(videoPath, new HashMap<String, String>());
            else
                mediaMetadataRetriever.setDataSource(videoPath);
            // With no time given, the retriever picks a representative frame. The result may be
            // null.
            bitmap = mediaMetadataRetriever.getFrameAtTime();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure is rethrown as a Throwable carrying the original message. The finally
            // block still releases the retriever.
            throw new Throwable("Exception in retriveVideoFrameFromVideo(String videoPath)" + e.getMessage());
        } finally {
            if (mediaMetadataRetriever != null) {
                mediaMetadataRetriever.release();
            }
        }
        return bitmap;
    }


    /**
     * Switches the actions bar between the normal layout (0),
     * quick video recording (3) and quick audio recording (4)
     *
     * @param option
     */
    private void changeAttachmentBar(int option) {

        switch (option) {
            case 0:
                mTrash.setImageResource(R.drawable.ic_trash_1);
                mChatActionsBar.setBackgroundResource(com.fentenex.core.R.color.dark);
                mChatTrashLO.setVisibility(View.GONE);

                mAttachment.setVisibility(View.VISIBLE);
                mLocation.setVisibility(View.VISIBLE);
                mQuickVideo.setVisibility(View.VISIBLE);
                mQuickAudio.setVisibility(View.VISIBLE);
                mEmoticon.setVisibility(View.VISIBLE);

                mChatTextBar.setVisibility(View.VISIBLE);
                break;
            case 3:
                mChatActionsBar.setBackgroundColor(Color.TRANSPARENT);
                mQuickVideo.setVisibility(View.VISIBLE);
                mChatTrashLO.setVisibility(View.VISIBLE);

                // INVISIBLE rather than GONE keeps the hidden buttons' space, so the remaining
                // quick button stays where the finger pressed it.
                mAttachment.setVisibility(View.INVISIBLE);
                mLocation.setVisibility(View.INVISIBLE);
                mQuickAudio.setVisibility(View.INVISIBLE);
                mEmoticon.setVisibility(View.INVISIBLE);
                mChatTextBar.setVisibility(View.GONE);
                break;
            case 4:
                mChatActionsBar.setBackgroundColor(Color.TRANSPARENT);
                mQuickAudio.setVisibility(View.VISIBLE);
                mChatTrashLO.setVisibility(View.VISIBLE);

                mAttachment.setVisibility(View.INVISIBLE);
                mLocation.setVisibility(View.INVISIBLE);
                mQuickVideo.setVisibility(View.INVISIBLE);
                mEmoticon.setVisibility(View.INVISIBLE);
                mChatTextBar.setVisibility(View.GONE);
                // Any other option value leaves the bar unchanged.
                break;
        }
    }

    /**
     * Marks as last read only the first own message, in list order, created at or before time.
     * Every other message is cleared.
     */
    private void setLastReadTime(long time, boolean setAdapter) {

        boolean found = false;
        if (mConversationMessages != null && mConversationMessages.getGroupMessages() != null && mConversationMessages.getGroupMessages().size() > 0) {
            for (ConversationMessage message : mConversationMessages.getGroupMessages()) {
                if (!found && message.isMine() && DataManager.FORMATTERXUTC.parseMillis(message.getCreated()) <= time) {
                    message.setLastRead(true);
                    found = true;
                } else {
                    message.setLastRead(false);
                }
            }

            // On an empty or missing list nothing changes and the adapter is not notified, even
            // when setAdapter is true.
            if (setAdapter)
                mChatAdapter.notifyDataSetChanged();
        }
    }
}
