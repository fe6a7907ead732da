package com.fentenex.moovz.moovz;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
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
import com.fentenex.moovz.model.ConversationItem;
import com.fentenex.moovz.model.ConversationMessage;
import com.fentenex.moovz.model.ConversationMessages;
import com.fentenex.moovz.utility.Recording.video.AdaptiveSurfaceView;
import com.fentenex.moovz.utility.Recording.video.CaptureLayerView;
import com.fentenex.moovz.utility.Recording.video.VideoRecordingHandler;
import com.fentenex.moovz.utility.Recording.video.VideoRecordingManager;
import com.fentenex.moovz.utility.jazzylistview.JazzyListView;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ChatActivity extends MoovzBaseActivity implements QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager{

    private static final String TAG = ChatActivity.class.getSimpleName();

    private ConversationItem mConversation;
    private ConversationMessages mConversationMessages;
    private ChatAdapter mChatAdapter;
    private JazzyListView mChatListView;
    private EmojiAdapter mEmojiAdapter;
    private Handler mTypingHandler;

    /**
     * The default type is "image". The quick recorders change it to "fast_voice" or "fast_video"
     * before uploading.
     */
    private String mSendingMessageType = "image";

    /**
     * This is an x position in the record buttons' parent coordinates. Dragging a button left of
     * it means delete.
     */
    private int CANCEL_THRASHOLD;

    // QuickVideo
    private File mVideoFile;
    private FrameLayout mCameraLO;
    private LinearLayout mChatTrashLO;
    private ImageButton mTrash;
    private CaptureLayerView mCaptureLayerView;
    private AdaptiveSurfaceView mSurfaceView;
    private VideoRecordingManager mVideoRecorderManager;
    private TextView mTrashTime;
    private boolean recording = false;
    private Handler mHandler;
    private ImageButton mQuickVideo;
    private CircularProgressBar mProgressBar;

    // Emoji KB
    private RecyclerView mEmojiKB;

    // Fast Audio
    private ImageButton mQuickAudio;
    private MediaRecorder mRecorder;
    private File mAudioFile;
    private boolean mIsRecordingAudio;

    private String mFilePath;

    private void setupQuickAudio() {

        mQuickAudio.setOnTouchListener(new View.OnTouchListener() {
            float x = 0;
            float origX;
            int time = 0;
            float dx = 0;
            boolean initialized = false;
            long recordStartTime;

            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Without audio permission, the whole gesture is consumed and nothing is recorded.
                if (!checkAudioPermission())
                    return true;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        closeEmojiKB();
                        hideSoftKeyboard();
                        x = motionEvent.getRawX();
                        dx = x - mQuickAudio.getX();
                        origX = mQuickAudio.getX();

                        // A second ACTION_DOWN while recording does not restart anything, but it
                        // still re-arms the gesture below.
                        if (!mIsRecordingAudio) {
                            if (mAudioFile == null) {
                                File folder = getUploadDir();
                                // The same file name is reused for every capture. startRecording()
                                // deletes it first, so an old recording cannot pass the send
                                // check.
                                mAudioFile = new File(folder, "fastAudioCapture.m4a");
                            }
                            mDataManager.playSound(8, 1);
                            changeAttachmentBar(4);
                            recordStartTime = System.currentTimeMillis();
                            mQuickAudio.setImageResource(R.drawable.ic_quick_voice_pressed);
                            mIsRecordingAudio = true;
                            // Recording starts only 500 ms after the press, and the runnable
                            // re-checks mIsRecordingAudio, so a release inside that window never
                            // starts the recorder and stopRecording() finds mRecorder null.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run()
                                {
                                    if (mIsRecordingAudio) {
                                        startRecording();
                                        Log.w(TAG, "Recording Audio Start");
                                    }
                                }},500);
                            time = 0;
                            mTrashTime.setText(time + " sec");

                            // The counter reposts itself every second and runs until
                            // removeCallbacksAndMessages(null) on release or cancel.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    time = time + 1;
                                    mTrashTime.setText(time + " sec");
                                    mHandler.postDelayed(this, 1000);
                                }}, 1000);
                        }
                        initialized = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (initialized) {
                            // rawX minus the grab offset is the button's new x. Moving it left of
                            // CANCEL_THRASHOLD switches the trash to its armed look, and releasing
                            // there discards the recording.
                            if (motionEvent.getRawX() - dx < CANCEL_THRASHOLD) {
                                mTrash.setImageResource(R.drawable.ic_trash_2);
                                mChatTrashLO.setBackgroundResource(com.fentenex.core.R.color.grey4);

                            } else {
                                mTrash.setImageResource(R.drawable.ic_trash_1);
                                mChatTrashLO.setBackgroundResource(com.fentenex.core.R.color.dark);
                            }
                            mQuickAudio.setX(motionEvent.getRawX() - dx);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        if (initialized) {
                            // Return View Back To Its Original Location
                            mQuickAudio.setImageResource(R.drawable.ic_quick_voice_grey);
                            changeAttachmentBar(0);
                            // The recorder is stopped before the file's length is checked below,
                            // so the check sees the finished file.
                            stopRecording();
                            // This drops every pending post on mHandler: the delayed start, the
                            // self-reposting seconds counter and anything else queued on this
                            // handler.
                            mHandler.removeCallbacksAndMessages(null);

                            // ACTION_CANCEL always discards the recording, wherever the finger
                            // was.
                            if ((motionEvent.getRawX() - dx < CANCEL_THRASHOLD) || (motionEvent.getAction() == MotionEvent.ACTION_CANCEL)) {
                                //delete
                                googleAnalyticsSendEvent("Conversation", "VoiceNote", "delete");
                                mDataManager.playSound(9, 2);
                                Toast.makeText(ChatActivity.this, "CANCELLED", Toast.LENGTH_LONG).show();
                            } else {
                                // The 1500 ms minimum is counted from the press and includes the
                                // 500 ms start delay, so at least about one second of audio is
                                // needed. A start that failed leaves no file, so isFile() blocks
                                // the send.
                                if (((System.currentTimeMillis() - recordStartTime) >= 1500) && ((mAudioFile != null) && (mAudioFile.isFile())) && (mAudioFile.length() > 0)) {
                                    //send
                                    googleAnalyticsSendEvent("Conversation", "VoiceNote", "record");
                                    mDataManager.facebookAnalyticsSendEvent("message-voice");
                                    // The duration in whole seconds also counts from the press,
                                    // e.g. 2700 ms held gives 2.
                                    ConversationMessage message = new ConversationMessage(null, null, "fast_voice", DataManager.FORMATTERUTC.format(new Date()), (System.currentTimeMillis() - recordStartTime) / 1000, true, true);
                                    mConversationMessages.addMessage(message, true, false);
                                    mChatAdapter.notifyDataSetChangedAndSCroll();
                                    mProgressBar.setVisibility(View.GONE);
                                    mDataManager.playSound(4, 1);
                                    // The path and message type are set just before
                                    // uploadAttachment() is called.
                                    mFilePath = mAudioFile.getPath();
                                    mSendingMessageType = "fast_voice";
                                    Log.w(TAG, "uploading fast audio, size=" + ( mAudioFile != null ? (mAudioFile.length()/1024 + "kb") : "0"));
                                    uploadAttachment();
                                } else {
                                    // too short or empty recording
                                    googleAnalyticsSendEvent("Conversation", "VoiceNote", "delete");
                                    Toast.makeText(ChatActivity.this, getString(R.string.hold_to_record), Toast.LENGTH_LONG).show();
                                }
                            }
                            // The button slides back to the x captured at ACTION_DOWN.
                            mQuickAudio.animate().x(origX).setDuration(500).setInterpolator(new OvershootInterpolator(5.0f)).start();
                            mChatTrashLO.setBackgroundResource(com.fentenex.core.R.color.dark);
                            mIsRecordingAudio = false;
                            Log.w(TAG, "Recording Audio Stopped");
                            initialized = false;
                        }
                        break;
                    default:

                        break;
                }
                // Return true to consume the whole gesture after ACTION_DOWN
                return true;
            }
        });




    }

    private void setupQuickVideoButton() {

        // One layout-params object is captured here, then changed and re-applied on each press and
        // release.
        final ViewGroup.MarginLayoutParams chatListParams = (ViewGroup.MarginLayoutParams) mChatListView.getLayoutParams();

        mQuickVideo.setOnTouchListener(new View.OnTouchListener() {
            float x = 0;
            float origX;
            int time = 0;
            float dx = 0;
            boolean initialized = false;
            long recordStartTime;

            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        closeEmojiKB();
                        hideSoftKeyboard();

                        x = motionEvent.getRawX();
                        dx = x - mQuickVideo.getX();
                        origX = mQuickVideo.getX();
                        recordStartTime = System.currentTimeMillis();
                        changeAttachmentBar(3);
                        setupQuickCam();
                        mCameraLO.setVisibility(View.VISIBLE);

                        // The list's bottom margin grows to the preview height while the camera is
                        // shown and is reset to chat_list_bottom_padding on release.
                        chatListParams.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.chat_quickvideo_size));
                        mChatListView.setLayoutParams(chatListParams);

                        mQuickVideo.setImageResource(R.drawable.ic_quick_video_pressed);
                        recording = true;
                        // Like audio, the camera starts 500 ms after the press and only if the
                        // button is still held.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (recording) {
                                    // This asks for the supported size closest to 320x240.
                                    // getVideoSize() below uses the same call.
                                    mVideoRecorderManager.startRecording(mVideoFile.getPath(), getOptimalPreviewSize(mVideoRecorderManager.getSupportedVideoSizes(), 320, 240, 1));
                                    mCaptureLayerView.startTimer(100);
                                    mDataManager.playSound(8, 1);
                                    Log.w(TAG, "Quick Video Recording Started");
                                }
                            }
                        }, 500);
                        initialized = true;
                        time = 0;
                        mTrashTime.setText(time + " sec");

                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                time = time + 1;
                                mTrashTime.setText(time + " sec");
                                mHandler.postDelayed(this, 1000);
                            }}, 1000);

                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (initialized) {
                            if (motionEvent.getRawX() - dx < CANCEL_THRASHOLD) {
                                mTrash.setImageResource(R.drawable.ic_trash_2);
                                mChatTrashLO.setBackgroundResource(com.fentenex.core.R.color.grey4);

                            } else {
                                mTrash.setImageResource(R.drawable.ic_trash_1);
                                mChatTrashLO.setBackgroundResource(com.fentenex.core.R.color.dark);
                            }
                            mQuickVideo.setX(motionEvent.getRawX() - dx);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        if (initialized) {
                            // Return View Back To Its Original Location
                            mQuickVideo.setImageResource(R.drawable.ic_quick_video_pink);
                            // Stop is called even when release came before the delayed start ran.
                            mVideoRecorderManager.stopRecording();
                            mHandler.removeCallbacksAndMessages(null);
                            recording = false;
                            mCaptureLayerView.stopTimer();
                            mCameraLO.setVisibility(View.GONE);
                            chatListParams.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.chat_list_bottom_padding));
                            mChatListView.setLayoutParams(chatListParams);
                            changeAttachmentBar(0);

                            if ((motionEvent.getRawX() - dx < CANCEL_THRASHOLD) || (motionEvent.getAction() == MotionEvent.ACTION_CANCEL)) {
                                //delete
                                googleAnalyticsSendEvent("Conversation", "QuickVideo", "delete");
                                mDataManager.playSound(9, 2);
                                Toast.makeText(ChatActivity.this, "CANCELLED", Toast.LENGTH_LONG).show();
                            } else {
                                // The same 1500 ms rule as audio applies, counted from the press,
                                // with the 500 ms delay included.
                                if (((System.currentTimeMillis() - recordStartTime) >= 1500) && ((mVideoFile != null) && (mVideoFile.isFile())) && (mVideoFile.length() > 0)) {
                                    //send
                                    googleAnalyticsSendEvent("Conversation", "QuickVideo", "record");
                                    mDataManager.facebookAnalyticsSendEvent("message-quick");
                                    mFilePath = mVideoFile.getPath();
                                    ConversationMessage message = new ConversationMessage(null, null, "fast_video", DataManager.FORMATTERUTC.format(new Date()), (System.currentTimeMillis() - recordStartTime) / 1000, true, true);
                                    mConversationMessages.addMessage(message, true, false);
                                    mChatAdapter.notifyDataSetChangedAndSCroll();
                                    mSendingMessageType = "fast_video";
                                    Log.w(TAG, "uploading fast video, size=" + ( mVideoFile != null ? (mVideoFile.length()/1024 + "kb") : "0"));
                                    uploadAttachment();
                                } else {
                                    // too short or empty recording
                                    googleAnalyticsSendEvent("Conversation", "QuickVideo", "delete");
                                    Toast.makeText(ChatActivity.this, getString(R.string.hold_to_record), Toast.LENGTH_LONG).show();
                                }
                            }
                            mQuickVideo.animate().x(origX).setDuration(500).setInterpolator(new OvershootInterpolator(5.0f)).start();
                            mChatTrashLO.setBackgroundResource(com.fentenex.core.R.color.dark);
                            Log.w(TAG, "Recording Video Stopped");
                            initialized = false;
                        }
                        break;
                    default:

                        break;
                }
                // Return true to consume the whole gesture after ACTION_DOWN
                return true;
            }
        });




    }





    private void finishWithResult(boolean isDelete){
        Intent returnIntent = new Intent();
        if (isDelete) {
            Bundle b = new Bundle();
            // Only on delete does the caller get the conversation id, under
            // "conversationDeleteId".
            b.putString("conversationDeleteId", mConversation.getId());
            returnIntent.putExtras(b);
        }
        // When this activity is hosted inside a parent, the result goes on the parent. Without a
        // delete, an empty intent is still returned with RESULT_OK.
        if (this.getParent() == null) {
            setResult(Activity.RESULT_OK, returnIntent);
        } else {
            this.getParent().setResult(Activity.RESULT_OK, returnIntent);
        }
        finish();
    }


    private void setTyping(boolean isTyping) {
        Log.w(TAG, "setTyping : " + isTyping);
        if(isTyping){
            // The typing placeholder is added only when the conversation has a first message and
            // it is not already a typing entry, so repeated calls do not stack placeholders.
            if (mConversationMessages != null && mConversationMessages.getFirstMessage() != null && !mConversationMessages.getFirstMessage().getType().equals("typing")) {
                GregorianCalendar calNow = new GregorianCalendar();
                // The placeholder's timestamp is set one minute ahead of now.
                calNow.add(Calendar.MINUTE, 1);
                mConversationMessages.addMessage(new ConversationMessage("Typing","a","typing", DataManager.FORMATTERUTC.format(calNow.getTime()), false, false), true, false);
                mChatAdapter.notifyDataSetChanged();
                mTypingHandler = new Handler();
                // Every 10 s the placeholder text steps from "a" to "b" to "c" and then stays at
                // "c". The runnable keeps reposting until setTyping(false) removes its callbacks.
                mTypingHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String currentTxt = "";
                        if (mConversationMessages != null && mConversationMessages.getFirstMessage() != null) {
                            currentTxt = mConversationMessages.getFirstMessage().getText();
                        } if (currentTxt.equals("a")) {
                            mConversationMessages.getFirstMessage().setText("b");
                            mChatAdapter.notifyDataSetChanged();
                        } else if (currentTxt.equals("b")) {
                            mConversationMessages.getFirstMessage().setText("c");
                            mChatAdapter.notifyDataSetChanged();
                        }
                        try {
                            mTypingHandler.postDelayed(this, 10000);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }, 10000);
            }
        } else {
            // The placeholder is removed only if it is still the first message. Otherwise the
            // handler is left as it is.
            if (mConversationMessages != null && mConversationMessages.getFirstMessage() != null && mConversationMessages.getFirstMessage().getType().equals("typing")) {
                mConversationMessages.removeFirstMessage();
                mChatAdapter.notifyDataSetChanged();
                // Callbacks are removed before the field is nulled, so no queued step runs
                // afterwards.
                mTypingHandler.removeCallbacksAndMessages(null);
                mTypingHandler = null;
            }
        }
    }

    //MediaRecorder
    private void startRecording() {
        try {
            if (mAudioFile != null) {
                mAudioFile.delete();
            }
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setOutputFile(mAudioFile.getPath());
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.prepare();
            mRecorder.start();
        } catch (Exception e) {
            Log.e(TAG, "prepare()/start() failed");
        }
    }

    private void stopRecording() {
        if (mRecorder != null) {
            // MediaRecorder.stop() throws when no valid data was recorded, e.g. right after start.
            // release() in finally still frees the recorder.
            try {
                mRecorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mRecorder.release();
            }
            // Clearing the field makes a second stopRecording() a no-op.
            mRecorder = null;
        }
    }


    private void closeEmojiKB() {
        // The panel is hidden only when shown. The adapter is dropped once the collapse animation
        // ends, and openEmojiKB() builds a new one.
        if (mEmojiKB.isShown()) {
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
        googleAnalyticsSendEvent("Conversation", "Emoji", "browse");

        mEmojiKB.setHasFixedSize(true);
        mEmojiAdapter = new EmojiAdapter(getResources().getStringArray(R.array.emoji_array));
        mEmojiKB.setAdapter(mEmojiAdapter);
        mEmojiKB.animate().scaleY(1.0f).alpha(1.0f).setDuration(400).setInterpolator(new AccelerateDecelerateInterpolator()).withStartAction(new Runnable() {
            @Override
            public void run() {
                mEmojiKB.setScaleY(0.25f);
                mEmojiKB.setAlpha(0);
                mEmojiKB.setVisibility(View.VISIBLE);
            }
        }).start();
    }

    private void setupQuickCam() {

        // The recording manager is created once and then reused on every later press.
        if (mVideoRecorderManager == null) {
            mVideoRecorderManager = new VideoRecordingManager(mSurfaceView, new VideoRecordingHandler() {


                // sets the preview size from the quick video dimension, in a 240:320 ratio
                @Override
                public boolean onPrepareRecording() {

                    // The preview size is only set once a camera is open.
                    if (mVideoRecorderManager.getCameraManager() != null && mVideoRecorderManager.getCameraManager().getCamera() != null) {
                        int previewWidth = getResources().getDimensionPixelSize(R.dimen.chat_quickvideo_size);
                        // For example, a 240 px quick-video size gives a 320 px preview height,
                        // and 300 px gives 400 px.
                        int previewHeight = previewWidth * 320 / 240;

                        mVideoRecorderManager.setPreviewSize(mVideoRecorderManager.getCameraManager().getCamera().new Size(previewWidth, previewHeight));
                    }

                    return false;
                }

                @Override
                public Camera.Size getVideoSize() {

                    Camera.Size size = getOptimalPreviewSize(mVideoRecorderManager.getSupportedVideoSizes(), 320, 240, 1);

                    return size;
                }

                @Override
                public int getDisplayRotation() {
                    // The rotation is fixed at 90 degrees whatever the device orientation.
                    return 90;
                }
            });
        }

        // Every quick video is written to this one file, which each new recording replaces.
        if (mVideoFile == null) {
            File folder = getUploadDir();
            mVideoFile = new File(folder, "fastVideoCapture.mp4");
        }
    }


}
