package com.fentenex.moovz.moovz;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import air.com.interactech.moovz.R;
import com.fentenex.moovz.exceptions.BitmapSizeException;
import com.fentenex.moovz.managers.ChatConnectionManager;
import com.fentenex.moovz.managers.DataManager;
import com.fentenex.moovz.model.ConversationItem;
import com.fentenex.moovz.model.ConversationMessage;
import com.fentenex.moovz.model.ConversationMessages;
import com.fentenex.moovz.model.UserLink;
import com.fentenex.moovz.utility.Recording.video.AdaptiveSurfaceView;
import com.fentenex.moovz.utility.Recording.video.CaptureLayerView;
import com.fentenex.moovz.utility.Recording.video.VideoRecordingManager;
import com.fentenex.moovz.utility.jazzylistview.JazzyListView;
import com.fentenex.moovz.utility.xmpp.IncomingChatMessageListener;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ChosenImages;
import com.kbeanie.imagechooser.api.ChosenVideo;
import com.kbeanie.imagechooser.api.ChosenVideos;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.kbeanie.imagechooser.api.VideoChooserListener;
import com.kbeanie.imagechooser.api.VideoChooserManager;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.QueryToken;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import com.linkedin.android.spyglass.ui.MentionsEditText;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ChatActivity extends MoovzBaseActivity implements QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager {

    private static final String TAG = ChatActivity.class.getSimpleName();
    static final String CONVERSATION = "conversation";
    static final String CONVERSATION_MESSAGES = "conversation_messages";
    /**
     * These request codes tell the place picker and preview results apart in onActivityResult, so
     * they must differ from each other and from the chooser codes.
     */
    private static final int PLACE_PICKER_REQUEST = 59;
    private static final int PREVIEW_REQUEST = 60;
    private int CANCEL_THRASHOLD;
    private MentionsEditText mText;
    private ImageButton mSend, mEmoticon, mAttachment, mChatScroll, mLocation, mTrash;
    private TextView mTitleTextView, mPresenceBar, mAgeLocationTextView;
    private ImageView mProfileImage;
    private ChatAdapter mChatAdapter;
    private ConversationItem mConversation;
    private boolean mChatSwapped = false, mIsRequest, recording = false, mDontDissconnectOnPause, isLoadingMore;
    private String mSendingMessageType = "image", mLastSentText, mFileId, mFilePath, mFilterType;
    private int chooserType;
    private ImageChooserManager imageChooserManager;
    private SimpleDateFormat mFormat, mFormatShort;
    private ConversationMessage mSendingMessage;
    private JazzyListView mChatListView;
    private ChatConnectionManager mChatConnectionManager;
    private Handler mHandler, mTypingHandler, mQueryHandler;
    private Menu mMenu;
    private FrameLayout mChatActionsBarLO, mCameraLO;
    private ConversationMessages mConversationMessages;
    private BroadcastReceiver mSeserviceReceiver;
    private IncomingChatMessageListener mMessageListener;
    private LinearLayout mChatTextBar, mChatTrashLO;
    private Runnable mQueryRunnable;
    private File mAudioFile, mVideoThumb, mVideoFile;
    private int mAttachmentType = NORMAL;
    private MediaRecorder mRecorder;
    /**
     * These are the values of mAttachmentType, which starts as NORMAL.
     */
    static final int QUICK_VIDEO = 3, QUICK_AUDIO = 4, NORMAL = 0;
    private ImageButton mQuickAudio, mQuickVideo;
    private TextView mTrashTime, mTrashText, mDecline, mAccept;
    private LinearLayout mTrashTextLO, mChatActionsBar, mChatRequestOverlayLo;
    private QueryToken mCurrentQueryToken;
    private CircularProgressBar mProgressBar;
    private boolean mIsRecordingAudio, mGettingMediaLock;
    private VideoRecordingManager mVideoRecorderManager;
    private AdaptiveSurfaceView mSurfaceView;
    private List<UserLink> mLinks;
    private CaptureLayerView mCaptureLayerView;
    private RecyclerView mEmojiKB, mUserListView;
    private PersonMentionAdapter mUserAdapter;
    private EmojiAdapter mEmojiAdapter;
    private UserLink.PersonLoader people;
    private VideoChooserManager videoChooserManager;

    private ImageChooserListener imageChooserListener = new ImageChooserListener() {
        @Override
        public void onImageChosen(final ChosenImage image) {
            // A single chosen image goes straight to the preview screen. Its result comes back to
            // onActivityResult under PREVIEW_REQUEST.
            startActivityForResult(new Intent(ChatActivity.this, ChatAttachmentPreviewActivity.class)
                            .putExtra("typeIcon", "image")
                            .putExtra("filePath", image.getFilePathOriginal()),
                    PREVIEW_REQUEST);
        }

        @Override
        public void onError(String s) {
            Log.e(TAG, "ImageChooserListener onError " + s);
            // Views may only be touched on the UI thread, so hiding the progress bar and
            // re-enabling the buttons is posted there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.GONE);
                    releaseActionButtons();
                }
            });
        }

        // Only single selections are handled; a multi-select result is ignored.
        @Override
        public void onImagesChosen(ChosenImages chosenImages) {
            //not implemented
        }
    };

    private VideoChooserListener videoChooserListener = new VideoChooserListener() {
        @Override
        public void onVideoChosen(final ChosenVideo video) {
            Log.e(TAG, "onVideoChosen");
            // The chooser may call back off the main thread, so all view work and dialogs run
            // through runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null video only hides the progress bar; no dialog is shown and the lock is
                    // not reset.
                    if (video != null) {
                        try {
                            File file = new File(video.getVideoFilePath());
                            // This is stored before the thumbnail checks, so mFilePath changes
                            // even when loading fails.
                            mFilePath = video.getVideoFilePath();
                            if (video.getThumbnailPath() != null) {
                                mVideoThumb = new File(video.getThumbnailPath());
                                // This can throw BitmapSizeException or IOException, which are
                                // handled below. A null result is treated like a missing
                                // thumbnail.
                                Bitmap bitmap = mDataManager.generateWorkableBitmap(mVideoThumb, false, true);
                                Log.e(TAG, "bitmap exists " + (bitmap != null));
                                if (bitmap != null) {
                                    mSendingMessageType = "video";
                                    // The pending message is built before the preview starts and
                                    // carries the thumbnail bitmap. Its timestamp is the current
                                    // time formatted with DataManager.FORMATTERUTC.
                                    mSendingMessage = new ConversationMessage(null, null, "video", DataManager.FORMATTERUTC.format(new Date()), true, true);
                                    mSendingMessage.setBitmap(bitmap);
                                    Log.e(TAG, "message has bitmap " + (mSendingMessage.getBitmap() != null));
                                    startActivityForResult(new Intent(ChatActivity.this, ChatAttachmentPreviewActivity.class)
                                                    .putExtra("typeIcon", "video")
                                                    .putExtra("filePath", video.getVideoFilePath()),
                                            PREVIEW_REQUEST);
                                    mProgressBar.setVisibility(View.GONE);
                                    // Returning here skips the error dialog and leaves
                                    // mGettingMediaLock set while the preview activity is open.
                                    // The video's progress bar is hidden before returning because
                                    // the final hide below is not reached.
                                    return;
                                }
                            }
                            // Reached when the chooser gave no thumbnail path or the thumbnail
                            // could not be decoded. The file path is kept in mFilePath, but no
                            // preview starts.
                            showGeneralErrorDialog("Video load", "We could not load this Video", 0);
                            mGettingMediaLock = false;
                        } catch (OutOfMemoryError e) {
                            Log.e(TAG, "videoChooserListener onVideoChosen OutOfMemoryError");
                            e.printStackTrace();
                            handleGetImageError();
                        } catch (BitmapSizeException e) {
                            Log.e(TAG, "videoChooserListener onVideoChosen BitmapSizeException");
                            handleGetImageError();
                            e.printStackTrace();
                        } catch (IOException e) {
                            Log.e(TAG, "videoChooserListener onVideoChosen IOException");
                            handleGetImageError();
                            e.printStackTrace();
                        }
                    }
                    mProgressBar.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public void onVideosChosen(ChosenVideos chosenVideos) {
            //not implemented
        }

        @Override
        public void onError(final String s) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    releaseActionButtons();
                    // The lock is reset here, as on the failure path of onVideoChosen, so another
                    // pick can start.
                    mGettingMediaLock = false;
                    mProgressBar.setVisibility(View.GONE);
                    showShutterMessage(getString(R.string.unable_to_select_image), "", 0, 0, null, null, null);
                }
            });
        }
    };


}
