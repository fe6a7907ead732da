/*
 * Runs a one-to-one chat screen that shows one conversation's messages, receives live XMPP stanzas
 * and local push broadcasts, and sends text, emoji, location and media messages. History is
 * requested through DataManager.requestConversationMessages and arrives as a ConversationMessages
 * event, which is merged into mConversationMessages. That list is shared by the event handlers,
 * the touch listeners and ChatAdapter; the adapter shows it reversed, so stored index 0 is the
 * bottom row. Text, emoji and location go straight through ChatConnectionManager, while media pass
 * through a chain of SystemEvents: uploadAttachment begins the upload, event 52 supplies a file id
 * for the chunked upload, event 54 closes it, and event 56 turns the first pending own message
 * into a sent attachment. Send stays disabled until event 201 creates the XMPP chat with
 * mMessageListener, and onPause drops the connection unless a picker opened here has set
 * mDontDissconnectOnPause.
 */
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
import com.fentenex.core.exceptions.BitmapSizeException;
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
import org.jivesoftware.smack.chat2.IncomingChatMessageListener;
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

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.fentenex.moovz.model.Album;
import com.fentenex.moovz.model.MomentItem;
import com.fentenex.moovz.model.Moments;
import com.fentenex.core.model.Picture;
import com.fentenex.moovz.model.ProfileItem;
import com.fentenex.moovz.model.SystemEvent;
import com.fentenex.moovz.model.Translation;
import com.fentenex.moovz.utility.ILinkifyHashListener;
import com.fentenex.moovz.utility.ItemDecorationGridSpacing;
import com.fentenex.moovz.utility.LinkifyHash;
import com.fentenex.moovz.utility.Recording.sili.SiliCompressorMy;
import com.fentenex.moovz.utility.Recording.video.VideoRecordingHandler;
import com.fentenex.moovz.utility.Regex;
import com.fentenex.moovz.tokenization.MoovzTokenizer;
import com.fentenex.moovz.tokenization.MoovzTokenizerConfig;
import org.jivesoftware.smack.chat2.Chat;
import com.fentenex.moovz.utility.xmpp.ChatAttachmentExtension;
import com.fentenex.moovz.utility.xmpp.ChatConsumeExtension;
import com.fentenex.moovz.utility.xmpp.ChatDataExtension;
import com.fentenex.moovz.utility.xmpp.ChatEmojiExtension;
import com.fentenex.moovz.utility.xmpp.ChatFastVideoExtension;
import com.fentenex.moovz.utility.xmpp.ChatFastVoiceExtension;
import com.fentenex.moovz.utility.xmpp.ChatImageExtension;
import com.fentenex.moovz.utility.xmpp.ChatLocationExtension;
import com.fentenex.moovz.utility.xmpp.ChatOneTimeImageExtension;
import com.fentenex.moovz.utility.xmpp.ChatOneTimeVideoExtension;
import com.fentenex.moovz.utility.xmpp.ChatVideoExtension;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.linkedin.android.spyglass.suggestions.SuggestionsResult;
import com.linkedin.android.spyglass.suggestions.interfaces.Suggestible;
import com.yqritc.scalablevideoview.ScalableVideoView;
import java.io.FileOutputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.EntityBareJid;

public class ChatActivity extends MoovzBaseActivity implements QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager {

    private static final String TAG = ChatActivity.class.getSimpleName();
    /**
     * Hold the same strings that onSaveInstanceState writes and onCreate reads as bundle keys,
     * although both methods spell the strings out instead of using these constants.
     */
    static final String CONVERSATION = "conversation";
    static final String CONVERSATION_MESSAGES = "conversation_messages";
    /**
     * The location button and onActivityResult use the literal 59, and onActivityResult uses the
     * literal 60, instead of these constants; a new value here must be copied to those places, or
     * location and preview results fall through to the cancel branch.
     */
    private static final int PLACE_PICKER_REQUEST = 59;
    private static final int PREVIEW_REQUEST = 60;
    /**
     * Pixel x position read from chat_cancel_threshold in onCreate. During a quick audio or video
     * hold, once the dragged button's left edge (raw finger x minus the touch offset) is below
     * this value the trash area highlights, and lifting the finger there discards the recording.
     */
    private int CANCEL_THRASHOLD;
    private MentionsEditText mText;
    private ImageButton mSend, mEmoticon, mAttachment, mChatScroll, mLocation, mTrash;
    private TextView mTitleTextView, mPresenceBar, mAgeLocationTextView;
    private ImageView mProfileImage;
    private ChatAdapter mChatAdapter;
    private ConversationItem mConversation;
    /**
     * mChatSwapped makes each history result overwrite the conversation's nickname, picture,
     * favorite flag and country. mIsRequest shows the accept and decline overlay. recording lets
     * the delayed quick-video start run only while the finger is still down.
     * mDontDissconnectOnPause keeps XMPP connected while a picker started here is in front.
     * isLoadingMore stops the scroll listener from asking for the same older page twice.
     */
    private boolean mChatSwapped = false, mIsRequest, recording = false, mDontDissconnectOnPause, isLoadingMore;
    /**
     * mSendingMessageType: Defaults to image. It is overwritten for each media send and passed to the upload end
     * request.
     *
     * mFileId: Set by the 52 event and needed by the 54 event to finish the same upload.
     *
     * mLastSentText: Used as the text of the message added when the 20 event confirms a send.
     *
     * mFilePath: Written on the UI thread and on worker threads. It is read again by the 52 and 54 events.
     *
     * mSendingMessageType: The default type is "image". The quick recorders change it to "fast_voice" or "fast_video"
     * before uploading.
     */
    private String mSendingMessageType = "image", mLastSentText, mFileId, mFilePath, mFilterType;
    /**
     * Request code of the chooser opened last (291, 292, 294 or 295). reinitializeImageChooser and
     * reinitializeVideoChooser rebuild a lost manager with it, so each starter sets it before the
     * chooser activity opens.
     */
    private int chooserType;
    private ImageChooserManager imageChooserManager;
    /**
     * Row timestamps: mFormat prints date and time for messages older than a day, mFormatShort
     * only hours and minutes for newer ones; neither sets a zone, so both print in the device's
     * default zone.
     */
    private SimpleDateFormat mFormat, mFormatShort;
    /**
     * Pending video message built in onVideoChosen with the thumbnail bitmap. onActivityResult
     * adds it to the list only after the preview returns RESULT_OK, giving it the final video or
     * one-time video type at that point.
     */
    private ConversationMessage mSendingMessage;
    private JazzyListView mChatListView;
    private ChatConnectionManager mChatConnectionManager;
    /**
     * mHandler is shared by the typing pause timer and the quick recording timers, so a
     * removeCallbacksAndMessages(null) on recording release or in onPause cancels all of them at
     * once. mTypingHandler drives the typing row animation, and mQueryHandler debounces suggestion
     * queries.
     */
    private Handler mHandler, mTypingHandler, mQueryHandler;
    private Menu mMenu;
    private FrameLayout mChatActionsBarLO, mCameraLO;
    /**
     * The list behind the chat: replaced by each history result, grown by live messages and local
     * sends, and read by ChatAdapter in reverse order. It is saved and restored as a Serializable
     * when the activity is recreated.
     */
    private ConversationMessages mConversationMessages;
    /**
     * Local receiver for push-delivered chat and group messages. A new one is created and
     * registered in each onResume and unregistered in onPause, so one is registered at a time.
     */
    private BroadcastReceiver mSeserviceReceiver;
    private IncomingChatMessageListener mMessageListener;
    private LinearLayout mChatTextBar, mChatTrashLO;
    /**
     * Last suggestion request built by onQueryReceived; onDestroy removes it from mQueryHandler so
     * it cannot fire after the screen is gone.
     */
    private Runnable mQueryRunnable;
    /**
     * mAudioFile, mVideoFile: Local files used as the playback source for voice and fast-video messages while those
     * messages are still loading.
     */
    private File mAudioFile, mVideoThumb, mVideoFile;
    /**
     * Attachment action waiting on a permission prompt: 1 camera photo, 2 camera video, 3 gallery
     * photo, 4 gallery video, as set by the attachment popup. onRequestPermissionsResult starts
     * that action once its permissions are granted; the quick buttons set -1 so no action starts.
     */
    private int mAttachmentType = NORMAL;
    private MediaRecorder mRecorder;
    /**
     * QUICK_VIDEO and QUICK_AUDIO equal the literals 3 and 4 passed to changeAttachmentBar, and
     * NORMAL equals its restoring case 0 and the start value of mAttachmentType.
     */
    static final int QUICK_VIDEO = 3, QUICK_AUDIO = 4, NORMAL = 0;
    private ImageButton mQuickAudio, mQuickVideo;
    private TextView mTrashTime, mTrashText, mDecline, mAccept;
    private LinearLayout mTrashTextLO, mChatActionsBar, mChatRequestOverlayLo;
    /**
     * Current mention or hashtag query with its leading @ or # removed; the debounced request and
     * both suggestion result handlers filter with it.
     */
    private QueryToken mCurrentQueryToken;
    private CircularProgressBar mProgressBar;
    /**
     * mIsRecordingAudio blocks a second audio start while a hold is active. mGettingMediaLock is
     * set once a chooser opens and cleared on chooser error, cancellation, image error,
     * releaseActionButtons or upload completion (event 56). While it is set, new choosers do
     * nothing, onResume skips the history reload and back asks for confirmation.
     */
    private boolean mIsRecordingAudio, mGettingMediaLock;
    private VideoRecordingManager mVideoRecorderManager;
    private AdaptiveSurfaceView mSurfaceView;
    private List<UserLink> mLinks;
    private CaptureLayerView mCaptureLayerView;
    private RecyclerView mEmojiKB, mUserListView;
    private PersonMentionAdapter mUserAdapter;
    private EmojiAdapter mEmojiAdapter;
    /**
     * Source of user suggestions; it starts from resources in initUI and is replaced by the
     * profile list in each event 45.
     */
    private UserLink.PersonLoader people;
    private VideoChooserManager videoChooserManager;

    /**
     * The chosen image is only handed to the preview screen here; decoding, re-encoding and upload
     * wait until the preview returns RESULT_OK for request 60.
     */
    private ImageChooserListener imageChooserListener = new ImageChooserListener() {
        @Override
        public void onImageChosen(final ChosenImage image) {
            // The preview receives the original file path and later returns the file to send under
            // the AttachmentFile extra, together with typeIcon and isExposureLimited.
            startActivityForResult(new Intent(ChatActivity.this, ChatAttachmentPreviewActivity.class)
                            .putExtra("typeIcon", "image")
                            .putExtra("filePath", image.getFilePathOriginal()),
                    PREVIEW_REQUEST);
        }

        @Override
        public void onError(String s) {
            Log.e(TAG, "ImageChooserListener onError " + s);
            // runOnUiThread keeps the view changes on the main thread whichever thread the chooser
            // reports from; when already on the main thread the runnable runs at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.GONE);
                    releaseActionButtons();
                }
            });
        }

        @Override
        public void onImagesChosen(ChosenImages chosenImages) {
            //not implemented
        }
    };

    private VideoChooserListener videoChooserListener = new VideoChooserListener() {
        @Override
        public void onVideoChosen(final ChosenVideo video) {
            Log.e(TAG, "onVideoChosen");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null video only hides the spinner at the end; mGettingMediaLock and the
                    // buttons are left as they were.
                    if (video != null) {
                        try {
                            File file = new File(video.getVideoFilePath());
                            mFilePath = video.getVideoFilePath();
                            if (video.getThumbnailPath() != null) {
                                mVideoThumb = new File(video.getThumbnailPath());
                                // The thumbnail is decoded into a bitmap that the pending row
                                // shows until the upload finishes. With no thumbnail path, or when
                                // no bitmap can be built, control falls through to the error
                                // dialog below.
                                Bitmap bitmap = mDataManager.generateWorkableBitmap(mVideoThumb, false, true);
                                Log.e(TAG, "bitmap exists " + (bitmap != null));
                                if (bitmap != null) {
                                    mSendingMessageType = "video";
                                    // Null id and text, with the same trailing flags as the other
                                    // pending own uploads; event 56 later fills in the type, text
                                    // and id, and onPause drops it because it holds a bitmap.
                                    mSendingMessage = new ConversationMessage(null, null, "video", DataManager.FORMATTERUTC.format(new Date()), true, true);
                                    mSendingMessage.setBitmap(bitmap);
                                    Log.e(TAG, "message has bitmap " + (mSendingMessage.getBitmap() != null));
                                    // Accepting this preview comes back to onActivityResult as
                                    // request 60 with typeIcon "video", where mSendingMessage is
                                    // finally added and compressed before upload.
                                    startActivityForResult(new Intent(ChatActivity.this, ChatAttachmentPreviewActivity.class)
                                                    .putExtra("typeIcon", "video")
                                                    .putExtra("filePath", video.getVideoFilePath()),
                                            PREVIEW_REQUEST);
                                    // The spinner is hidden but mGettingMediaLock stays set; it is
                                    // cleared when the upload chain ends or fails, or when the
                                    // preview is cancelled.
                                    mProgressBar.setVisibility(View.GONE);
                                    return;
                                }
                            }
                            // Reached when there is no thumbnail path or no bitmap could be built
                            // from it; the media lock is released so another attachment can be
                            // chosen.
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

        // Chooser failure: re-enable the action buttons, drop the lock, hide the spinner and show
        // the unable-to-select banner.
        @Override
        public void onError(final String s) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    releaseActionButtons();
                    mGettingMediaLock = false;
                    mProgressBar.setVisibility(View.GONE);
                    showShutterMessage(getString(R.string.unable_to_select_image), "", 0, 0, null, null, null);
                }
            });
        }
    };

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // handleIntent runs before the layout is set: it reads the extras, starts
        // mConversationMessages as an empty list and finishes the activity when no
        // ConversationItem was passed.
        handleIntent();
        setContentView(R.layout.activity_chat);

        mFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        mFormatShort = new SimpleDateFormat("HH:mm");

        CANCEL_THRASHOLD = (int)this.getResources().getDimensionPixelSize(R.dimen.chat_cancel_threshold);

        // After recreation the saved conversation and messages replace the values handleIntent
        // just read from the intent, so the list survives a configuration change.
        if (savedInstanceState != null)
        {
            mConversation = (ConversationItem)savedInstanceState.getSerializable("conversation");
            mConversationMessages = (ConversationMessages)savedInstanceState.getSerializable("conversation_messages");
        }

        // Smack calls this on its own thread for each stanza of the chat created on event 201; all
        // work is posted to the UI thread because it changes the shared list and the adapter.
        mMessageListener = new IncomingChatMessageListener()
        {
            @Override
            public void newIncomingMessage(EntityBareJid from, final Message message, Chat chat)
            {
                Log.e(TAG, "Xmpp message received: '" + message);

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Only stanzas from this conversation's partner are handled here: the
                        // local part of the sender's JID, the text before the first @, must equal
                        // the conversation's user id, so a sender "u1@host/res" matches user id
                        // "u1". Any other stanza, or any stanza while mConversation is null, goes
                        // to the banner branch at the end.
                        if (mConversation != null && message.getFrom().asUnescapedString().split("@")[0].equals(mConversation.getFromUserId()))
                        {
                            switch (message.getType())
                            {
                                case chat:
                                    // Chat state notifications only drive the typing row:
                                    // composing adds it, paused, inactive and gone remove it, and
                                    // active changes nothing.
                                    if (message.hasExtension(ChatStateExtension.NAMESPACE))
                                    {
                                        ChatStateExtension extension = (ChatStateExtension) message.getExtension(ChatStateExtension.NAMESPACE);
                                        switch (extension.getChatState())
                                        {
                                            case active:
                                                Log.w(TAG, from + ": is active..");
                                                break;
                                            case composing:
                                                Log.w(TAG, from + " is typing..");
                                                setTyping(true);
                                                break;
                                            case paused:
                                                Log.w(TAG, from + ": is paused..");
                                                setTyping(false);
                                                break;
                                            case inactive:
                                                Log.w(TAG, from + ": is inactive..");
                                                setTyping(false);
                                                break;
                                            case gone:
                                                Log.w(TAG, from + ": is gone..");
                                                setTyping(false);
                                                break;
                                        }
                                    } else if (message.hasExtension("http://jabber.org/protocol/chatread")) {
                                        // A read receipt carries no time of its own, so the
                                        // current time is used; setLastReadTime then marks one own
                                        // message as the last read and the list is redrawn.
                                        Log.w(TAG, from + ": read..");
                                        setLastReadTime(System.currentTimeMillis(), true);
                                        mChatAdapter.notifyDataSetChanged();
                                    } else if (message.hasExtension("http://jabber.org/protocol/chatconsumed")) {
                                        // The partner consumed a one-time item: the message with
                                        // the extension's id is removed from the local list.
                                        Log.w(TAG, from + ": consumed..");
                                        ChatConsumeExtension chatConsumeExtension = (ChatConsumeExtension)message.getExtension("http://jabber.org/protocol/chatconsumed");
                                        mConversationMessages.removeMessage(chatConsumeExtension.getMessageId());
                                        mChatAdapter.notifyDataSetChanged();
                                    } else if (message.hasExtension("http://jabber.org/protocol/chatattachment")) {
                                        // Each media extension follows one recipe: remove the
                                        // typing row, build a message whose id is the lowercased
                                        // stanza id, whose text is the media source name and whose
                                        // type comes from the extension, dated now in UTC; then
                                        // add it, send a read receipt, redraw and play the
                                        // incoming sound.
                                        setTyping(false);
                                        ChatAttachmentExtension chatAttachmentExtension = (ChatAttachmentExtension)message.getExtension("http://jabber.org/protocol/chatattachment");
                                        Log.w(TAG, from + ": Attachment.. extension = " + chatAttachmentExtension.getType() + " , " + chatAttachmentExtension.getSource());
                                        ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), chatAttachmentExtension.getSource(), chatAttachmentExtension.getType(), DataManager.FORMATTERUTC.format(new Date()), false, false);
                                        mConversationMessages.addMessage(conversationMessage, true, true);
                                        mChatConnectionManager.sendRead();
                                        mChatAdapter.notifyDataSetChanged();
                                        mDataManager.playSound(1, 1);
                                    } else if (message.hasExtension("http://jabber.org/protocol/chatimage")) {
                                        setTyping(false);
                                        ChatImageExtension chatImageExtension = (ChatImageExtension)message.getExtension("http://jabber.org/protocol/chatimage");
                                        Log.w(TAG, from + ": Attachment.. extension = " + chatImageExtension.getType() + " , " + chatImageExtension.getSource());
                                        ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), chatImageExtension.getSource(), chatImageExtension.getType(), DataManager.FORMATTERUTC.format(new Date()), false, false);
                                        mConversationMessages.addMessage(conversationMessage, true, true);
                                        mChatConnectionManager.sendRead();
                                        mChatAdapter.notifyDataSetChanged();
                                        mDataManager.playSound(1, 1);
                                    } else if (message.hasExtension("http://jabber.org/protocol/chatvideo")) {
                                        setTyping(false);
                                        ChatVideoExtension chatVideoExtension = (ChatVideoExtension)message.getExtension("http://jabber.org/protocol/chatvideo");
                                        Log.w(TAG, from + ": Attachment.. extension = " + chatVideoExtension.getType() + " , " + chatVideoExtension.getSource());
                                        ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), chatVideoExtension.getSource(), chatVideoExtension.getType(), DataManager.FORMATTERUTC.format(new Date()), false, false);
                                        mConversationMessages.addMessage(conversationMessage, true, true);
                                        mChatConnectionManager.sendRead();
                                        mChatAdapter.notifyDataSetChanged();
                                        mDataManager.playSound(1, 1);
                                    } else if (message.hasExtension("http://jabber.org/protocol/chatfastvoice")) {
                                        setTyping(false);
                                        ChatFastVoiceExtension chatFastVoiceExtension = (ChatFastVoiceExtension)message.getExtension("http://jabber.org/protocol/chatfastvoice");
                                        Log.w(TAG, from + ": Attachment.. extension = " + chatFastVoiceExtension.getType() + " , " + chatFastVoiceExtension.getSource());
                                        // Fast voice also carries the recording length in seconds,
                                        // which the voice row shows as its total time until the
                                        // audio is prepared.
                                        ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), chatFastVoiceExtension.getSource(), chatFastVoiceExtension.getType(), DataManager.FORMATTERUTC.format(new Date()), chatFastVoiceExtension.getLength(), false, false);
                                        mConversationMessages.addMessage(conversationMessage, true, true);
                                        mChatConnectionManager.sendRead();
                                        mChatAdapter.notifyDataSetChanged();
                                        mDataManager.playSound(1, 1);
                                    } else if (message.hasExtension("http://jabber.org/protocol/chatfastvideo")) {
                                        setTyping(false);
                                        ChatFastVideoExtension chatFastVideoExtension = (ChatFastVideoExtension)message.getExtension("http://jabber.org/protocol/chatfastvideo");
                                        Log.w(TAG, from + ": Attachment.. extension = " + chatFastVideoExtension.getType() + " , " + chatFastVideoExtension.getSource());
                                        ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), chatFastVideoExtension.getSource(), chatFastVideoExtension.getType(), DataManager.FORMATTERUTC.format(new Date()), false, false);
                                        mConversationMessages.addMessage(conversationMessage, true, true);
                                        mChatConnectionManager.sendRead();
                                        mChatAdapter.notifyDataSetChanged();
                                        mDataManager.playSound(1, 1);
                                    } else if (message.hasExtension("http://jabber.org/protocol/chatonetimeimage")) {
                                        setTyping(false);
                                        ChatOneTimeImageExtension chatOneTimeImageExtension = (ChatOneTimeImageExtension)message.getExtension("http://jabber.org/protocol/chatonetimeimage");
                                        Log.w(TAG, from + ": Attachment.. extension = " + chatOneTimeImageExtension.getType() + " , " + chatOneTimeImageExtension.getSource());

                                        // One-time items default to the local receive time but
                                        // take the sender's creation time when a "data" extension
                                        // in the jabber:client namespace is present; that creation
                                        // time is later sent back with the consume message from
                                        // onItemClick.
                                        String created = DataManager.FORMATTERUTC.format(new Date());

                                        if (message.hasExtension("data", "jabber:client"))
                                        {
                                            ChatDataExtension chatDataExtension = (ChatDataExtension) message.getExtension("data", "jabber:client");
                                            created = chatDataExtension.getCreated();
                                        }

                                        ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), chatOneTimeImageExtension.getSource(), chatOneTimeImageExtension.getType(), created, false, false);
                                        mConversationMessages.addMessage(conversationMessage, true, true);
                                        mChatConnectionManager.sendRead();
                                        mChatAdapter.notifyDataSetChanged();
                                        mDataManager.playSound(1, 1);
                                    } else if (message.hasExtension("http://jabber.org/protocol/chatonetimevideo")) {
                                        setTyping(false);
                                        ChatOneTimeVideoExtension chatOneTimeVideoExtension = (ChatOneTimeVideoExtension)message.getExtension("http://jabber.org/protocol/chatonetimevideo");
                                        Log.w(TAG, from + ": Attachment.. extension = " + chatOneTimeVideoExtension.getType() + " , " + chatOneTimeVideoExtension.getSource());

                                        String created = DataManager.FORMATTERUTC.format(new Date());

                                        if (message.hasExtension("data", "jabber:client"))
                                        {
                                            ChatDataExtension chatDataExtension = (ChatDataExtension) message.getExtension("data", "jabber:client");
                                            created = chatDataExtension.getCreated();
                                        }

                                        ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), chatOneTimeVideoExtension.getSource(), chatOneTimeVideoExtension.getType(), created, false, false);
                                        mConversationMessages.addMessage(conversationMessage, true, true);
                                        mChatConnectionManager.sendRead();
                                        mChatAdapter.notifyDataSetChanged();
                                        mDataManager.playSound(1, 1);
                                    } else if (message.hasExtension("http://jabber.org/protocol/chatemoji")) {
                                        setTyping(false);
                                        ChatEmojiExtension chatEmojiExtension = (ChatEmojiExtension)message.getExtension("http://jabber.org/protocol/chatemoji");
                                        Log.w(TAG, from + ": Emoji.. extension code = " + chatEmojiExtension.getCode());

                                        //check if emoji exists locally:
                                        Set<String> emojiSet = new HashSet<String>(Arrays.asList(getResources().getStringArray(R.array.emoji_array)));
                                        // Intersecting a one-element set with the local
                                        // emoji_array leaves it non-empty exactly when the code is
                                        // known, so codes with no drawable in this build become an
                                        // "unknown" row that links to the store.
                                        Set<String> incomingEmojiSet = new HashSet<String>(Arrays.asList(new String[]{ chatEmojiExtension.getCode() }));
                                        incomingEmojiSet.retainAll(emojiSet);
                                        if (incomingEmojiSet.size() > 0) {
                                            ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), chatEmojiExtension.getCode(), "emoji", DataManager.FORMATTERUTC.format(new Date()), false, false);
                                            mConversationMessages.addMessage(conversationMessage, true, true);
                                            mChatConnectionManager.sendRead();
                                            mChatAdapter.notifyDataSetChanged();
                                            mDataManager.playSound(1, 1);
                                        } else {
                                            setTyping(false);
                                            ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), getString(R.string.chat_unknown_title), "unknown", DataManager.FORMATTERUTC.format(new Date()), false, false);
                                            Log.w(TAG, from + ": new UNKNOWN chat message " + conversationMessage.toString());
                                            mConversationMessages.addMessage(conversationMessage, true, true);
                                            mChatConnectionManager.sendRead();
                                            mChatAdapter.notifyDataSetChanged();
                                        }
                                    } else if (message.hasExtension("http://jabber.org/protocol/chatlocation")) {
                                        setTyping(false);
                                        ChatLocationExtension chatLocationExtension = (ChatLocationExtension)message.getExtension("http://jabber.org/protocol/chatlocation");
                                        Log.w(TAG, from + ": Location.. extension = " + chatLocationExtension.getAddress());

                                        ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), chatLocationExtension.getAddress(), "location", DataManager.FORMATTERUTC.format(new Date()), false, false);
                                        conversationMessage.setLatitude(chatLocationExtension.getLatitude());
                                        conversationMessage.setLongitude(chatLocationExtension.getLongitude());
                                        conversationMessage.setAddress(chatLocationExtension.getAddress());
                                        mConversationMessages.addMessage(conversationMessage, true, true);
                                        mChatConnectionManager.sendRead();
                                        mChatAdapter.notifyDataSetChanged();
                                        mDataManager.playSound(1, 1);

                                    } else {
                                        // Plain text: inside this case the stanza type is chat, so
                                        // getType().name() yields "chat" and the row renders as a
                                        // normal text bubble; convertToReadable runs on it before
                                        // it is added.
                                        if (message.getBody() != null) {
                                            setTyping(false);
                                            ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), message.getBody(), message.getType().name(), DataManager.FORMATTERUTC.format(new Date()), false, false);
                                            mDataManager.convertToReadable(conversationMessage);
                                            Log.w(TAG, from + ": new chat message " + conversationMessage.toString());
                                            mConversationMessages.addMessage(conversationMessage, true, true);
                                            mChatConnectionManager.sendRead();
                                            mChatAdapter.notifyDataSetChanged();
                                            mDataManager.playSound(1, 1);
                                        } else {
                                            // No known extension and no body: shown as an
                                            // "unknown" row, with no sound.
                                            setTyping(false);
                                            ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), getString(R.string.chat_unknown_title), "unknown", DataManager.FORMATTERUTC.format(new Date()), false, false);
                                            Log.w(TAG, from + ": new UNKNOWN chat message " + conversationMessage.toString());
                                            mConversationMessages.addMessage(conversationMessage, true, true);
                                            mChatConnectionManager.sendRead();
                                            mChatAdapter.notifyDataSetChanged();
                                        }
                                    }
                                    break;
                                // Group chat and headline stanzas are ignored; normal stanzas only
                                // update the typing row; error stanzas are only logged.
                                case groupchat:
                                    break;
                                case normal:
                                    Log.e(TAG, "normal in message : " + message);
                                    if (message.hasExtension(ChatStateExtension.NAMESPACE)) {
                                        ChatStateExtension extension = (ChatStateExtension) message.getExtension(ChatStateExtension.NAMESPACE);
                                        switch (extension.getChatState()) {
                                            case active:
                                                Log.w(TAG, from + ": is active..");
                                                break;
                                            case composing:
                                                Log.w(TAG, from + " is typing..");
                                                setTyping(true);
                                                break;
                                            case paused:
                                                Log.w(TAG, from + ": is paused..");
                                                setTyping(false);
                                                break;
                                            case inactive:
                                                Log.w(TAG, from + ": is inactive..");
                                                setTyping(false);
                                                break;
                                            case gone:
                                                Log.w(TAG, from + ": is gone..");
                                                setTyping(false);
                                                break;
                                        }
                                    }
                                    break;
                                case headline:
                                    break;
                                case error:
                                    Log.e(TAG, "error in message : " + message);
                                    break;
                            }
                        } else {
                            // Stanzas from other users become a banner. Attachment-only stanzas
                            // have no body, so a short body is set from the extension kind; a
                            // stanza with neither a body nor one of these extensions shows
                            // nothing.
                            if (message.hasExtension("http://jabber.org/protocol/chatimage") || message.hasExtension("http://jabber.org/protocol/chatonetimeimage")) {
                                message.setBody("\uD83D\uDCF7");
                            } else if (message.hasExtension("http://jabber.org/protocol/chatvideo") || message.hasExtension("http://jabber.org/protocol/chatfastvideo") || message.hasExtension("http://jabber.org/protocol/chatonetimevideo")) {
                                message.setBody("\uD83D\uDCF9");
                            } else if (message.hasExtension("http://jabber.org/protocol/chatfastvoice")) {
                                message.setBody("\uD83C\uDFA4");
                            } else if (message.hasExtension("http://jabber.org/protocol/chatlocation")) {
                                message.setBody("\uD83D\uDCCD");
                            } else if (message.hasExtension("http://jabber.org/protocol/chatemoji")) {
                                message.setBody("\uD83D\uDE0D" + " emoji");
                            }

                            if (message.getBody() != null) {
                                Log.w(TAG, from + ": different chat..");
                                // The banner's intent reopens this activity with
                                // FLAG_ACTIVITY_SINGLE_TOP, which arrives in onNewIntent.
                                // IsSwapped is true because the ConversationItem below holds only
                                // a sender id and preview text, so the nickname and picture are
                                // filled in when that conversation's history arrives.
                                final Intent chatIntent = new Intent(ChatActivity.this, ChatActivity.class);
                                chatIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                ConversationItem conversationItem = new ConversationItem("", "", message.getBody(), message.getFrom().asUnescapedString().split("@")[0], null, "", "", 0, false, "", "");
                                chatIntent.putExtra("ConversationItem", conversationItem);
                                chatIntent.putExtra("FilterType", "inbox");
                                chatIntent.putExtra("IsSwapped", true);
                                showShutterMessage(getString(R.string.youve_got_new_message), message.getBody(), 0, 3, "chat", "noshow", chatIntent);
                            }
                        }
                    }
                });
            }
        };

        // initButtons attaches listeners to the views that initUI looks up, so initUI must run
        // first.
        initUI();
        initButtons();
    }

    @Override
    protected void onStart() 
    {
        super.onStart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

	// On Resume...
	@Override
	protected void onResume() {
		super.onResume();

        googleAnalyticsSendScreen("/m/Conversations/Chat");

        // Chat connection manager -----------------------
        if (mChatConnectionManager == null) {
            // The first resume takes the shared connection manager from DataManager; later resumes
            // reconnect it when it is no longer authenticated, as happens after onPause
            // disconnects it.
            mChatConnectionManager = mDataManager.getChatConnectionManager();
        } else if (!mChatConnectionManager.isAuthenticated()) {
            mChatConnectionManager.connectXMPPConnection();
        }
        // -----------------------------------------------

        if (mDataManager != null && mDataManager.isAppInForeground() && mDataManager.isOnline()) {
            // History is requested on each resume, but not while a chooser holds the media lock,
            // so returning from a picker does not reload the list around the pending upload. The
            // filter defaults to "inbox" when the intent gave none.
            if (mConversation != null && mConversation.getFromUserId() != null && !mGettingMediaLock) {
                mDataManager.requestConversationMessages(mConversation.getFromUserId(), !TextUtils.isEmpty(mFilterType) ? mFilterType : "inbox", null, false, false);
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }

        // Service receiver ------------------------------
        IntentFilter serviceIntentFilter = new IntentFilter("com.fentenex.moovz.SERVICE_BROADCAST");
        serviceIntentFilter.addCategory("com.fentenex.moovz.CHAT");
        // Type 1 is a direct chat push and Type 7 a group push. A Type 1 push from this
        // conversation's partner is added to the list; one from anyone else plays a sound and
        // shows a banner. Nothing happens while mConversationMessages is null.
        mSeserviceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null && mConversationMessages != null) {

                    if (intent.hasExtra("Type") && intent.getIntExtra("Type", 0) == 1) {
                        // The push must carry ChatFromUid, ChatMessageText and ChatMessageId; the
                        // row's text is taken from ChatMessageBody and its type from
                        // ChatMessageType.
                        if (intent.hasExtra("ChatFromUid") && intent.getStringExtra("ChatFromUid").equals(mConversation.getFromUserId()) && intent.hasExtra("ChatMessageText") && intent.hasExtra("ChatMessageId")) {
                            ConversationMessage message = new ConversationMessage(
                                    intent.getStringExtra("ChatMessageId"),
                                    intent.getStringExtra("ChatMessageBody"),
                                    intent.getStringExtra("ChatMessageType"),
                                    DataManager.FORMATTERUTC.format(new Date()),
                                    false,
                                    false
                            );

                            mDataManager.convertToReadable(message);

                            mConversationMessages.addMessage(message, true, true);
                            mChatAdapter.notifyDataSetChanged();

                            mDataManager.playSound(1, 1);

                            // set the like state to 2 and update the activity's actionbar
                            if (message.getType().equals("heart") && mConversation.getLikeState() == 1) {
                                // An incoming heart while the like state is 1 moves it to 2, the
                                // same value event 26 sets for a match, and the action bar is
                                // redrawn.
                                mConversation.setLikeState(2);
                                updateActionBar();
                            }
                        } else {
                            if (intent.hasExtra("ChatMessageText") && intent.hasExtra("ChatMessageTitle")) {
                                mDataManager.playSound(0, -1);
                                // Banner picture URL: the s3_user_url preference, the sender uid,
                                // "/profile/", the sender picture id and "_r120.png".
                                showShutterMessage(intent.getStringExtra("ChatMessageTitle"), intent.getStringExtra("ChatMessageText"), -1, 3, intent.getStringExtra("ChatMessageType"), mPreferenceManager.getString("s3_user_url", "") + intent.getStringExtra("ChatFromUid") + "/profile/" + intent.getStringExtra("ChatFromPUid") + "_r120.png", null);
                            }
                        }
                    } else if (intent.hasExtra("Type") && intent.getIntExtra("Type", 0) == 7) { // Group Push msg

                        // Group pushes always play the sound; the banner appears only for SubType
                        // "msg".
                        mDataManager.playSound(1, 1);

                        if (intent.hasExtra("SubType") && intent.getStringExtra("SubType").equals("msg")) {

                            showShutterMessage(intent.getStringExtra("GroupMessageFromName") + " from " + intent.getStringExtra("GroupName"), intent.getStringExtra("GroupMessageText"), R.drawable.ic_shutter_message_group, 3, intent.getStringExtra("ChatMessageType"), mPreferenceManager.getString("s3_user_url", "") + intent.getStringExtra("GroupMessageFromId") + "/profile/" + intent.getStringExtra("GroupMessageFromImage") + "_r120.png", null);
                        }
                    }
                }
            }
        };
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app through
        // that manager reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mSeserviceReceiver, serviceIntentFilter);
		// ----------------------------------------------
    }

	// On Pause...
	@Override
	protected void onPause() {
        // The receiver is unregistered first; then, unless a picker started here is in front, the
        // "gone" state is sent and XMPP is disconnected, which onResume reverses.
        Log.e(TAG, "onPause mDontDissconnectOnPause=" + mDontDissconnectOnPause);

		// Broadcaster ---------------------------------
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSeserviceReceiver);
		// ---------------------------------------------

        if (!mDontDissconnectOnPause) {
            // Chat connection manager -----------------------
            if (mChatConnectionManager != null) {
                mChatConnectionManager.sendState(ChatState.gone);
                mChatConnectionManager.disconnectXMPP(false);
            }
            // -----------------------------------------------
        }

		// Cancels the typing pause timer and any quick recording timer posted on mHandler.
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}

        // drop the messages holding bitmaps when leaving the activity
        if (mConversationMessages != null && mConversationMessages.getMessages() != null && mConversationMessages.getMessages().size() > 0) {

            // Rows holding a bitmap are the locally built image and video placeholders, and they
            // are dropped when leaving. Decrementing i after a removal re-checks the index the
            // next item moved into: for [A with bitmap, B], A is removed, i goes to -1 and then 0,
            // and B is checked.
            boolean changed = false;

            for (int i = 0; i < mConversationMessages.getMessages().size(); i ++) {
                ConversationMessage msg = (ConversationMessage) mConversationMessages.getMessages().get(i);
                if (msg != null && msg.getBitmap() != null) {
                    mConversationMessages.getMessages().remove(i);
                    i--;
                    changed = true;
                }

                if (changed) mChatAdapter.notifyDataSetChanged();
            }
        }

		super.onPause();
	}
	
	// On Stop...
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	 // On Destroy...
    @Override
    public void onDestroy() {
		// Cleanup order: cancel the pending suggestion query, stop the typing animation, then
		// release the MediaPlayer of each visible voice row found through the row tags.
		if (mQueryHandler != null) {
			mQueryHandler.removeCallbacks(mQueryRunnable);
		}
        if (mTypingHandler != null) {
            mTypingHandler.removeCallbacksAndMessages(null);
        }
        if (mChatListView != null) {
            for (int i = 0; i < mChatListView.getChildCount(); i++) {
                if (mChatListView.getChildAt(i).getTag() instanceof ChatViewHolder)
                    releaseAudioPlayer((ChatViewHolder) mChatListView.getChildAt(i).getTag());
            }
        }

        super.onDestroy();
    }

    // On save instance state...
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Both objects are stored as Serializable under the keys onCreate reads back.
		outState.putSerializable("conversation_messages", mConversationMessages);
		outState.putSerializable("conversation", mConversation);
		super.onSaveInstanceState(outState);
	}

	// On back pressed...
	@Override
	public void onBackPressed() {
        // Back closes the emoji grid first; during a media pick it asks before leaving; otherwise
        // it hides the keyboard and finishes without a delete id.
        if (mEmojiKB != null && mEmojiKB.isShown()) {
            closeEmojiKB();
        } else if (mGettingMediaLock) {
			showGeneralDialog(getString(R.string.dialog_chat_back), null, getString(R.string.dialog_no_stay), getString(R.string.dialog_yes_leave), null, new Runnable() {
				@Override
				public void run() {
					finishWithResult(false);
				}
			}, false);
        } else{
            hideSoftKeyboard();
            finishWithResult(false);
        }
	}

	// On Create options menu...
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_chat, menu);
		// Kept so onKeyUp and the block result events can reach the menu items.
		mMenu = menu;
		return true;
	}

	// On options item selected...
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The home arrow follows the same path as the back key.
				onBackPressed();
				return true;
			case R.id.menu_delete_conversation:
				googleAnalyticsSendEvent("Conversation", "delete", null);
				// The delete request is sent and the activity finishes at once with the
				// conversation id in the result, without waiting for event 22 or 23.
				mDataManager.requestConversationDelete("inbox", mConversation.getFromUserId());
                finishWithResult(true);
				break;
			case R.id.menu_block_user:
				// Block and unblock toggle on the partner's current blocked flag and do nothing
				// until a history result has supplied that profile; events 34 to 37 report the
				// outcome.
				if (mConversationMessages != null && mConversationMessages.getOtherProfile() != null) {
					if (mConversationMessages.getOtherProfile().isBlocked()) {
						mDataManager.requestProfileUnBlock(mConversation.getFromUserId());
					} else {
						mDataManager.requestProfileBlock(mConversation.getFromUserId());
					}
					googleAnalyticsSendEvent("Conversation", "Block", null);
				}
				break;
			case R.id.menu_view_profile:
				googleAnalyticsSendEvent("Conversation", "MiniProfile", null);
                Intent intent = new Intent(this, ProfileActivity.class);
                intent.putExtra("Profile", new ProfileItem(mConversation));
                startActivity(intent);
				break;
			case R.id.menu_report_user:
				// Report opens the report dialog for the partner with report type 8 and consumes
				// the click without calling super.
				showReportUserDialog(mConversation.getFromUserId(), 8);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	// On key up...
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    switch (keyCode) {
	        case KeyEvent.KEYCODE_MENU:
	        	if (mMenu != null) mMenu.performIdentifierAction(R.id.menu_settings, 0);
	        	// falls through to the back handling
	        case KeyEvent.KEYCODE_BACK:
                // Back while the suggestion list is shown only hides it and returns false, leaving
                // the chat open.
                if (isDisplayingSuggestions()) {
                    mUserListView.setVisibility(View.GONE);
                    return false;
                }

	        	onBackPressed();
	        	return true;
	    }
	    
		return super.onKeyUp(keyCode, event);
	}

    @Override
    public void onReceiveSuggestionsResult(SuggestionsResult result, String s) {
        result.getSuggestions();
        // Each result gets a new adapter over the result's list.
        mUserAdapter = new PersonMentionAdapter(result.getSuggestions());
        mUserListView.setAdapter(mUserAdapter);
    }

    @Override
    public List<String> onQueryReceived(QueryToken token) {
        // Returns one bucket and schedules the search. "@al" becomes query "al" for the profile
        // tag search, "#sum" becomes "sum" for the hashtag search. Pending runnables are removed
        // first, so only the last token typed within autosuggestions_delay (default 300 ms) is
        // searched. Users come back as event 45, hashtags as a Moments event.
        List<String> buckets = Arrays.asList("user_link");

        if (token.getTokenString().startsWith("@")) {

            mCurrentQueryToken = new QueryToken(token.getTokenString().substring(1));

            mQueryRunnable = new Runnable() {
                @Override
                public void run() {
                    mDataManager.requestProfileTagSuggestions(null, mCurrentQueryToken.getTokenString(), 0, 100);
                }
            };

        } else if (token.getTokenString().startsWith("#")) {

            mCurrentQueryToken = new QueryToken(token.getTokenString().substring(1));

            mQueryRunnable = new Runnable() {
                @Override
                public void run() {
                    mDataManager.requestHashtagSearch(mCurrentQueryToken.getTokenString(), 0, 100);
                }
            };
        }
        mQueryHandler.removeCallbacksAndMessages(null);
        mQueryHandler.postDelayed(mQueryRunnable, mPreferenceManager.getInt("autosuggestions_delay", 300));

        displaySuggestions(true);
        return buckets;
    }

    @Override
    public void displaySuggestions(boolean show) {
        if (show) {
            mUserListView.setVisibility(View.VISIBLE);
        } else {
            mUserListView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isDisplayingSuggestions() {
        return mUserListView.getVisibility() == View.VISIBLE;
    }


    /**
     * Image choosers (291 gallery, 294 camera) and video choosers (292 camera, 295 gallery) pass
     * the data to their manager, which calls the listeners above; 60 is the preview screen and 59
     * the place picker. Every other result, including a cancel, resets the lock, spinner and
     * buttons.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent intent) {
        Log.w(TAG, "onActivityResult : " + requestCode + "," + resultCode);

        if (resultCode == RESULT_OK && (requestCode == 291 ||
                requestCode == 294)) {
            // The manager is null when the activity was recreated while the chooser was open; it
            // is rebuilt from chooserType and mFilePath before submitting.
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
            // Preview accepted: the extras give the attachment kind, the file to send and whether
            // it is one-time. The action buttons stay locked until the upload chain ends.
            mDontDissconnectOnPause = false;
            mProgressBar.setVisibility(View.GONE);
            final String typeIcon = intent.getStringExtra("typeIcon");
            mFilePath = intent.getStringExtra("AttachmentFile");
            final boolean isExposureLimited = intent.getBooleanExtra("isExposureLimited", false);
            lockActionButtons();
            switch (typeIcon) {
                case "image":
                    googleAnalyticsSendEvent("Conversation", "Media", isExposureLimited ? "one_time_image" : "image");
                    mDataManager.facebookAnalyticsSendEvent("message-profileImage");
                    // Image work runs on a worker thread: the file is decoded into a workable
                    // bitmap and written back over the same path as JPEG at quality 90, so the
                    // uploaded file is the re-encoded one. The list change is posted to the UI
                    // thread while uploadAttachment is called from this thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                File file = new File(mFilePath);
                                // A null bitmap shows an error dialog; out-of-memory, size and I/O
                                // errors are caught below and reach handleGetImageError.
                                final Bitmap bitmap = mDataManager.generateWorkableBitmap(file, true, true);
                                if (bitmap != null) {
                                    FileOutputStream out = new FileOutputStream(mFilePath);
                                    try {
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                                    } finally {
                                        out.close();
                                    }
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The type chosen here is read by event 54 when the
                                            // upload is closed.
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
                    // Video reuses mSendingMessage from onVideoChosen, so its thumbnail row
                    // appears at once, before compression and upload run in the background.
                    mSendingMessageType = isExposureLimited ? "one_time_video" : "video";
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
                                Integer width, height, bitrate;
                                try {
                                    // Width, height and bitrate come from the file's metadata. A
                                    // missing key makes Integer.valueOf(null) throw
                                    // NumberFormatException, which is caught below and the
                                    // original file is uploaded.
                                    retriever.setDataSource(mFilePath);
                                    width = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                                    height = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                                    bitrate = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
                                } finally {
                                    try {
                                        retriever.release();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Videos within 640 by 640 are uploaded as they are.
                                if (width <= 640 && height <= 640) {
                                    Log.i(TAG, "no need to compress : W=" + width + " H=" + height + " bitrate=" + bitrate);
                                } else {
                                    // scale the longer side down to 640 and cap the bitrate
                                    double scale = Math.max(width, height) > 640 ? (640 / (double) (Math.max(width, height))) : 1;
                                    // In this branch the longer side exceeds 640, so scale is 640
                                    // divided by it: 1920x1080 at 8,000,000 bps becomes 640x360
                                    // (scale 0.333) at min(1,677,721.6, 8,000,000) cast to
                                    // 1,677,721 bps; a portrait 1080x1920 becomes 360x640. The
                                    // output goes to the upload directory.
                                    String path = SiliCompressorMy.with(ChatActivity.this).compressVideo(mFilePath, getUploadDir().getPath(), (int) (width * scale), (int) (height * scale), (int) (Math.min(1024 * 1024 * 1.6, bitrate)));
                                    file = new File(path);
                                    // The compressed file is used only if it exists and is larger
                                    // than 200 bytes; otherwise mFilePath still names the
                                    // original.
                                    if (file.exists() && file.length() > 200) {
                                        mFilePath = path;
                                    }
                                    Log.i(TAG, "end file size = " + (file.length() / 1024) + "kb\n" + "W=" + width + " H=" + height + "\nW`=" + (width * scale) + " H`=" + (height * scale));
                                }
                                uploadAttachment();
                            } catch (URISyntaxException e) {
                                Log.e(TAG, "Compression error " + e);
                                e.printStackTrace();
                                uploadAttachment();
                            } catch (NumberFormatException e) {
                                Log.e(TAG, "Video metadata error " + e);
                                e.printStackTrace();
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
            // The address is the place name on its own line followed by the street address, so
            // name N and address A give "N", a newline, then "A"; a name containing a degree sign
            // is left out and only the address is kept.
            chatMessage.setAddress((!place.getName().toString().contains("°") ? place.getName() + "\n" : "") + place.getAddress().toString());

            mChatConnectionManager.sendLocationMessage(chatMessage.getType(), chatMessage.getId(), chatMessage.getAddress(), chatMessage.getLatitude(), chatMessage.getLongitude());
            mConversationMessages.addMessage(chatMessage, true, false);
            mChatAdapter.notifyDataSetChangedAndSCroll();
            mProgressBar.setVisibility(View.GONE);
            mDataManager.playSound(4, 1);
        } else {
            // Cancelled results, and RESULT_OK for any request code not handled above, end the
            // pending pick and unlock the buttons.
            mDontDissconnectOnPause = false;
            mProgressBar.setVisibility(View.GONE);
            releaseActionButtons();
            mGettingMediaLock = false;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 11 is the code this handler accepts. Each denied permission gets its own
        // toast, then the attachment action chosen before the prompt is started if all the
        // permissions it needs are now granted.
        if (requestCode == 11) {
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
        // Hashtag search results, filtered by the current token; the list is shown only when there
        // are moments, and a null result or null list leaves the view as it was.
        if (moments != null && moments.getMoments() != null) {
            List<MomentItem> result = moments.getSuggestions(mCurrentQueryToken);
            mUserListView.setAdapter(new HashtagAdapter(result));
            mUserListView.setVisibility(moments != null && moments.getMoments() != null && moments.getMoments().size() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * POSTING delivery runs each case on the poster's thread. Cases that touch views go through
     * runOnUiThread where they may run off the main thread, and the outer catch only logs, so a
     * failure in one case does not reach the poster.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(final SystemEvent event) {
        Log.w(TAG, "onEvent " + event);
        try {
            switch (event.getEvent()) {
                // sending failed
                case 21:
                // Send or upload failure: play the error sound and re-enable Send and the media
                // buttons.
                case 53:
                case 55:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDataManager.playSound(-1, 1);
                            mSend.setEnabled(true);
                            releaseActionButtons();
                            // For enum values 5 and 3 a banner tells the user the partner cannot
                            // accept the message.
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
                    // The event's extra data becomes the message id; the text is the last value
                    // saved by the send button, or empty if none was saved.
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
                // 22 finishes with the conversation id as the result; 23 only reports that the
                // delete failed.
                case 22:
                    finishWithResult(true);
                    break;
                case 23:
                    showGeneralErrorDialog(getString(R.string.delete_this_conversation), "We couldn't delete this conversation", 0);
                    break;
                // Block confirmed: flag the profile, retitle the menu item and leave with a delete
                // result. 36 reverses the flag and title but stays; 35 and 37 only show errors.
                case 34:
                    mConversationMessages.getOtherProfile().setBlocked(true);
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
                    // Extra data is JSON with is_match and is_first_match: a match gives like
                    // state 2, otherwise 1, and a first match also adds a heart row with a random
                    // id. No extra data sets state 1; event 27 resets it to 0. Malformed JSON is
                    // logged and the action bar is redrawn.
                    if (event.getExtraData() != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(event.getExtraData());
                            mConversation.setLikeState(jsonObject.getBoolean("is_match") ? 2 : 1);
                            updateActionBar();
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
                            // Authenticated: enable Send, open the chat with mMessageListener,
                            // announce the active state and send a read receipt. The sticky event
                            // is removed so a later registration does not run this again.
                            Log.e(TAG, "Received xmpp connection event XMPP_AUTHENTICATED");
                            mSend.setEnabled(true);
                            mChatConnectionManager.createChat(mConversation.getFromUserId(),
                                    mMessageListener);
                            mChatConnectionManager.sendState(ChatState.active);
                            mChatConnectionManager.sendRead();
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
                            // Other connection states disable Send until event 201 arrives.
                            Log.e(TAG, "Received xmpp connection event " + event.getEvent());
                            mSend.setEnabled(false);
                            EventBus.getDefault().removeStickyEvent(event);
                        }

                    });
                    break;
                // user mention suggestions
                case 45:
                    try {
                        // Extra data is a JSON array of profiles; it is filtered by the current
                        // token and passed to onReceiveSuggestionsResult, which replaces the
                        // suggestion adapter.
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
                    // Upload begun: store the file id, which event 54 needs, and start the chunked
                    // upload of mFilePath.
                    mFileId = event.getExtraData();
                    mDataManager.requestUploadFileChunked(new File(mFilePath), mFileId);
                    break;
                // chunked upload finished
                case 54:
                    // All chunks sent: close the upload with the type chosen by the sender, the
                    // "chat" relation and the partner id. mVideoThumb is set only by the video
                    // chooser, so it is cleared here to keep it off the next upload.
                    mDataManager.requestUploadEnd(new File(mFilePath), null, mFileId, mSendingMessageType, "chat", mConversation.getFromUserId(), null, mVideoThumb, true);
                    mVideoThumb = null;
                    break;
                // upload done: send the attachment for the first pending own message
                case 56:
                    // Extra data is "type,name": "image,abc" sets type "image" and text "abc" on
                    // the first own message still loading, in stored order, gives it a new UUID
                    // and sends the attachment message. An exception, such as extra data without a
                    // comma, skips to the next pending message; the first success ends the loop.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            releaseActionButtons();
                            mGettingMediaLock = false;
                            for (ConversationMessage chatMessage : mConversationMessages.getMessages()) {
                                if (chatMessage.isLoading() && chatMessage.isMine()) {
                                    try {
                                        chatMessage.setType(event.getExtraData().split(",")[0]);
                                        chatMessage.setText(event.getExtraData().split(",")[1]);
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

    /**
     * History or older-page result, delivered on the main thread and merged into the shared list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final ConversationMessages conversationMessages) {
        // The spinner stays visible while a media pick still holds the lock.
        if (!mGettingMediaLock) {
            mProgressBar.setVisibility(View.GONE);
        }
        if (conversationMessages != null) {
            if (mChatSwapped && mConversation != null) {
                mConversation.setFromUserNickname(conversationMessages.getOtherUserNickName());
                mConversation.setFromUserPictureId(conversationMessages.getOtherUserPictureId());
                mConversation.setFavorite(conversationMessages.isIsOtherFavorite());
                mConversation.setCountryCode(conversationMessages.getOtherProfile().getCountryCode());
                updateActionBar();
            }
            // Before the lists are swapped, the old count, the first visible row and that row's
            // pixel offset below the top padding are recorded, so a prepended page can keep the
            // same content in view.
            int toastCount = 0;
            int positionCount = 0;
            int visibleCount = 0;
            if (mConversationMessages != null && mConversationMessages.getMessages() != null && mConversationMessages.getMessages().size() > 0) {
                toastCount = mConversationMessages.getMessages().size();
                positionCount = mChatListView.getFirstVisiblePosition();
                final View pairV = mChatListView.getChildAt(0);
                visibleCount = pairV == null ? 0 : pairV.getTop() - mChatListView.getPaddingTop();
            }
            int pageAmount = 0;
            if (conversationMessages.getMessages().size() > 0) {
                pageAmount = conversationMessages.getMessages().size();
            }
            // The new result absorbs the old messages, time dividers are added, and the merged
            // object becomes the shared list.
            conversationMessages.addMessages((mConversationMessages != null && mConversationMessages.getMessages() != null) ? mConversationMessages.getMessages() : null, true, true);
            conversationMessages.addChatTimeDividers();
            mConversationMessages = conversationMessages;
            // The partner's last read time from the server marks one own message as read.
            if (!TextUtils.isEmpty(mConversationMessages.getOtherUserLastReadTime())) {
                setLastReadTime(DataManager.FORMATTERX.parseMillis(mConversationMessages.getOtherUserLastReadTime()), false);
            }
            mChatAdapter.notifyDataSetChanged();
            // Paged result example: 40 rows, row 1 at the top with offset -12, and a 20-message
            // page: selection goes to row 21 at -12. isLoadingMore is reset only when both counts
            // are positive, so an empty page leaves it set and scrolling sends no further page
            // requests.
            if (mConversationMessages.isPaged()) {
                // keep the previously visible message in place after older messages are prepended
                if (toastCount > 0 && pageAmount > 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mChatListView.setSelectionFromTop(positionCount + pageAmount, visibleCount);
                    }
                    isLoadingMore = false;
                }
            } else {
                // A plain refresh that grew a non-empty list plays the incoming sound.
                if (mConversationMessages.getMessages().size() - toastCount > 0 && toastCount > 0) {
                    mDataManager.playSound(1, 1);
                }
            }
            // The server's heart type becomes the like state shown in the action bar; conversation
            // state 7 shows the request overlay in place of the action bar.
            mConversation.setLikeState(conversationMessages.getHeartType());
            updateActionBar();
            if (mConversationMessages.getConversationState() == 7) {
                mChatRequestOverlayLo.setVisibility(View.VISIBLE);
                mChatActionsBarLO.setVisibility(View.GONE);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final Translation translation) {
        // The translation is matched to its message by id; after the redraw, the row is rebound
        // directly 100 ms later with the stored index i.
        for (int i = 0; i < mConversationMessages.getMessages().size(); i++) {
            final ConversationMessage conversationMessage = (ConversationMessage) mConversationMessages.getMessages().get(i);
            if (conversationMessage.getId().equals(translation.getId())) {
                conversationMessage.setTranslatedDescription(translation.getText());
                conversationMessage.setTranslated(true);
                mChatAdapter.notifyDataSetChanged();
                final int position = i;
                mChatListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateItemAtPosition(position);
                    }
                }, 100);
                break;
            }
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        // A banner tap reuses this activity: the new intent replaces the old one, handleIntent
        // resets the conversation and list, and the views and listeners are set up again.
        // onResume, which follows, loads the new conversation's history.
        super.onNewIntent(intent);
        Log.w(TAG, "Received Intent");
        setIntent(intent);
        handleIntent();
        initUI();
        initButtons();
    }

    private void handleIntent() {
        final Intent intent = getIntent();
        // Extras read here: ConversationItem, FilterType, IsSwapped and IsRequest.
        mConversation = (ConversationItem) intent.getSerializableExtra("ConversationItem");
        mFilterType = intent.getStringExtra("FilterType");
        mChatSwapped = intent.getBooleanExtra("IsSwapped", false);
        mIsRequest = intent.getBooleanExtra("IsRequest", false);

        // Each conversation starts with an empty, non-paged list dated now, so the adapter and
        // handlers have a list before history arrives.
        mConversationMessages = new ConversationMessages(new ArrayList<>(), null, false, 0, DataManager.FORMATTERUTC.format(new Date()), DataManager.FORMATTERUTC.format(new Date()));
        if (mConversation == null) {
            finishWithResult(false);
        } else {
            if (!TextUtils.isEmpty(mConversation.getFromUserId())) {
                NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                // Clears this user's notification, whose id is the hash of the user id parsed as a
                // ParcelUuid; the id must therefore be in UUID form, since ParcelUuid.fromString
                // rejects other text.
                nm.cancel(ParcelUuid.fromString(mConversation.getFromUserId()).hashCode());
            }
        }
    }

    private void initUI() {
        mPresenceBar = (TextView) findViewById(R.id.chat_presence);
        mChatListView = (JazzyListView) findViewById(R.id.chat_listview);
        mChatScroll = (ImageButton) findViewById(R.id.chat_scroll);
        mUserListView = (RecyclerView) findViewById(R.id.chat_userlist);
        mEmojiKB = (RecyclerView) findViewById(R.id.chat_emoji_grid);

        mCameraLO = (FrameLayout) findViewById(R.id.chat_camera_lo);
        mSurfaceView = (AdaptiveSurfaceView) findViewById(R.id.chat_camera_asv);
        mCaptureLayerView = (CaptureLayerView) findViewById(R.id.chat_camera_layer);

        mChatTextBar = (LinearLayout) findViewById(R.id.chat_bottom_text_lo);
        mChatRequestOverlayLo = (LinearLayout) findViewById(R.id.chat_bottom_overlay_lo);
        mChatActionsBarLO = (FrameLayout) findViewById(R.id.chat_bottom_action_lo);
        mChatActionsBar = (LinearLayout) findViewById(R.id.chat_bottom_action_inner_lo);
        mChatTrashLO = (LinearLayout) findViewById(R.id.chat_bottom_action_trash_lo);
        mAttachment = (ImageButton) findViewById(R.id.chat_file_attachment_button);
        mLocation = (ImageButton) findViewById(R.id.chat_location_button);
        mQuickVideo = (ImageButton) findViewById(R.id.chat_fast_video_button);
        mQuickAudio = (ImageButton) findViewById(R.id.chat_fast_sound_button);
        mEmoticon = (ImageButton) findViewById(R.id.chat_emoticon_button);
        mTrash = (ImageButton) findViewById(R.id.chat_trash_button);

        mTrashTextLO = (LinearLayout) findViewById(R.id.chat_trash_text_lo);
        mTrashTime = (TextView) findViewById(R.id.chat_trash_time);
        mTrashText = (TextView) findViewById(R.id.chat_trash_text);
        mAccept = (TextView) findViewById(R.id.chat_bottom_overlay_accept);
        mDecline = (TextView) findViewById(R.id.chat_bottom_overlay_decline);
        mSend = (ImageButton) findViewById(R.id.chat_send_button);
        mText = (MentionsEditText) findViewById(R.id.chat_edittext);
        mProgressBar = (CircularProgressBar) findViewById(R.id.chat_progressbar);
        mText.setTypeface(regular);
        mPresenceBar.setTypeface(regular);
        mTrashTime.setTypeface(regular);
        mTrashText.setTypeface(regular);
        mAccept.setTypeface(regular);
        mDecline.setTypeface(regular);
        // A new adapter on each call, so a new intent starts from an empty list view.
        mChatAdapter = new ChatAdapter();
        mChatListView.setAdapter(mChatAdapter);
        mEmojiKB.addItemDecoration(new ItemDecorationGridSpacing(3, 20, true));
        mQueryHandler = new Handler();
        mLinks = new ArrayList<>();
        // Mention state is reset each time the UI is set up.
        people = new UserLink.PersonLoader(getResources());

        final MoovzTokenizerConfig.Builder builder = new MoovzTokenizerConfig.Builder();
        builder.setThresholdPrimary(mPreferenceManager.getInt("autosuggestions_user_min_key", 2)); //number of typed characters for user get called
        builder.setThresholdSecondary(mPreferenceManager.getInt("autosuggestions_hashtag_min_key", 4)); //number of typed characters for hash get called
        // The tokenizer decides when a typed @ or # word becomes a query; this activity receives
        // the tokens and controls the suggestion list's visibility.
        mText.setTokenizer(new MoovzTokenizer(builder.build()));
        mText.setQueryTokenReceiver(this);
        mText.setSuggestionsVisibilityManager(this);
        mUserListView.setLayoutManager(new LinearLayoutManager(this));
        mUserAdapter = new PersonMentionAdapter(new ArrayList<>());
        mUserListView.setAdapter(mUserAdapter);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setElevation((float) 0);
        View actionBarView = LayoutInflater.from(this).inflate(R.layout.actionbar_chat, null);
        mProfileImage = (ImageView) actionBarView.findViewById(R.id.actionbar_profile_image);
        mTitleTextView = (TextView) actionBarView.findViewById(R.id.actionbar_title);
        mAgeLocationTextView = (TextView) actionBarView.findViewById(R.id.actionbar_text);
        // Send stays disabled until event 201 reports the XMPP connection authenticated.
        mSend.setEnabled(false);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT);
        actionBar.setCustomView(actionBarView, params);
        actionBar.setDisplayShowCustomEnabled(true);

        mHandler = new Handler();
        updateActionBar();
        // The action bar is hidden while the soft keyboard is open and shown again when it closes.
        KeyboardVisibilityEvent.setEventListener(this, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                if (isOpen) {
                    mChatActionsBarLO.setVisibility(View.GONE);
                } else {
                    mChatActionsBarLO.setVisibility(View.VISIBLE);
                }
            }
        });
        // A conversation opened as a request shows the accept and decline overlay in place of the
        // action bar.
        if (mIsRequest) {
            mChatRequestOverlayLo.setVisibility(View.VISIBLE);
            mChatActionsBarLO.setVisibility(View.GONE);
        }
    }


    //region INIT ACTIVITY
    private void initButtons() {
        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only input sends nothing. Hashtags in the text are recorded for later
                // suggestions, mentions in mLinks are rewritten in the outgoing text and cleared,
                // and the message gets a random UUID id.
                String body = mText.getText().toString().trim();
                if (!TextUtils.isEmpty(body)) {
                    googleAnalyticsSendEvent("Conversation", "text", "send");
                    mDataManager.facebookAnalyticsSendEvent("message-text");
                    mLastSentText = body;
                    Matcher m = DataManager.mTagMatcher.matcher(mLastSentText);
                    while (m.find())
                        mDataManager.addLastHashtag(m.group());
                    if (mLinks != null && mLinks.size() > 0) {
                        // Links whose @nickname no longer appears in the typed text are skipped.
                        StringBuilder t = new StringBuilder(body);
                        for (int i = mLinks.size() - 1; i >= 0; i--)
                            if (body.contains("@" + mLinks.get(i).getNickname()))
                                changeTagToPattern(mLinks.get(i), t);
                        mLastSentText = t.toString();
                        mLinks.clear();
                    }
                    final ConversationMessage message = new ConversationMessage(UUID.randomUUID().toString(), mLastSentText != null ? mLastSentText : "", "chat", DataManager.FORMATTERUTC.format(new Date()), true, false);
                    // The message is added locally and the box cleared only when the connection
                    // manager accepts it; otherwise the text stays in the box.
                    if (mChatConnectionManager.sendChatMessage(message)) {
                        if (mConversationMessages != null) {
                            mDataManager.convertToReadable(message);
                            Log.w(TAG, "send message " + message);
                            mConversationMessages.addMessage(message, true, false);
                            mChatAdapter.notifyDataSetChangedAndSCroll();
                            mDataManager.playSound(4, 1);
                            mText.setText("");
                        }
                    }
                }
            }
        });
        mChatScroll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Posted so the scroll runs after pending layout; it moves to the last adapter
                // row, which is stored index 0.
                mChatListView.post(new Runnable() {
                    @Override
                    public void run() {
                        mChatListView.smoothScrollToPosition(mChatAdapter.getCount() - 1);
                    }
                });

            }
        });

        mText.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mChatConnectionManager != null) {
                    if (!TextUtils.isEmpty(s)) {
                        // Each change sends composing and restarts a timer that sends paused after
                        // chat_typing_delay_ms (default 5000 ms) without changes; clearing the box
                        // sends paused at once.
                        mChatConnectionManager.sendState(ChatState.composing);
                        if (mHandler == null)
                            mHandler = new Handler();
                        mHandler.removeCallbacksAndMessages(null);
                        // switch back to "paused" once typing stops for the configured delay
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mChatConnectionManager.sendState(ChatState.paused);
                            }
                        }, mPreferenceManager.getInt("chat_typing_delay_ms", 5000));

                    } else {
                        mChatConnectionManager.sendState(ChatState.paused);
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
        mText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focusing or tapping the text box closes the emoji grid.
                if (hasFocus)
                    closeEmojiKB();
            }
        });
        mText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeEmojiKB();
            }
        });
        mAttachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // lockActionButtons disables this button while an upload runs. The menu choice is
                // stored in mAttachmentType before the permission check so a later grant can start
                // it.
                if (!mAttachment.isEnabled())
                    return;
                PopupMenu p = new PopupMenu(ChatActivity.this, v);
                p.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.popup_gallery_image:
                                mAttachmentType = 3;
                                if (checkMediaPermission())
                                    startGalleryPhoto();
                                return true;
                            case R.id.popup_camera_image:
                                mAttachmentType = 1;
                                if (checkCameraPermission())
                                    startCameraPhoto();
                                return true;
                            case R.id.popup_gallery_video:
                                mAttachmentType = 4;
                                if (checkMediaPermission())
                                    startGalleryVideo();
                                return true;
                            case R.id.popup_camera_video:
                                mAttachmentType = 2;
                                if (checkCameraPermission())
                                    startCameraVideo();
                                return true;
                            default:
                                return false;
                        }
                    }
                });
                p.inflate(R.menu.popupmenu_chat_attachment);
                p.show();
            }
        });

        mLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The flag is set only after the place picker has started, so a Play services
                    // failure leaves onPause disconnecting as usual.
                    startActivityForResult(new PlacePicker.IntentBuilder().build(ChatActivity.this), 59);
                    mDontDissconnectOnPause = true;
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                }
            }
        });
        mEmoticon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the grid hides the soft keyboard first; a second tap closes it.
                if (mEmojiKB.isShown())
                    closeEmojiKB();
                else {
                    hideSoftKeyboard();
                    openEmojiKB();
                }
            }
        });
        // With storage, camera and microphone already granted the hold-to-record listener is
        // installed now; otherwise a tap runs the permission check and, once it passes, installs
        // the touch listener and removes the click listener.
        if (isMultiPermissionGranted(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}))
            setupQuickVideoButton();
        else
            mQuickVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // -1 keeps onRequestPermissionsResult from starting an attachment action after
                    // the prompt.
                    mAttachmentType = -1;
                    if (checkQuickVideoPermission(false)) {
                        setupQuickVideoButton();
                        mQuickVideo.setOnClickListener(null);
                    }
                }
            });
        // Quick audio follows the same pattern, needing storage and microphone.
        if (isMultiPermissionGranted(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}))
            setupQuickAudio();
        else
            mQuickAudio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAttachmentType = -1;
                    if (checkAudioPermission()) {
                        setupQuickAudio();
                        mQuickAudio.setOnClickListener(null);
                    }
                }
            });

        // The profile picture and the title both open the partner's profile with a scale-up
        // animation from the tapped view.
        mProfileImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                googleAnalyticsSendEvent("Conversation", "MiniProfile", null);
                Intent intent = new Intent(ChatActivity.this, ProfileActivity.class);
                intent.putExtra("Profile", new ProfileItem(mConversation));
                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                ActivityCompat.startActivity(ChatActivity.this, intent, options.toBundle());
            }

        });
        mTitleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                googleAnalyticsSendEvent("Conversation", "MiniProfile", null);
                Intent intent = new Intent(ChatActivity.this, ProfileActivity.class);
                intent.putExtra("Profile", new ProfileItem(mConversation));
                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                ActivityCompat.startActivity(ChatActivity.this, intent, options.toBundle());
            }
        });

        mChatListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (mConversation != null && mConversationMessages != null && mConversationMessages.getmOldestItemTime() != null) {
                    // near the top of the list: load older messages
                    if (mConversationMessages.getMessages().size() > 3 && firstVisibleItem < 3 && !isLoadingMore) {
                        // Older messages load when more than 3 messages exist, one of the first 3
                        // rows is visible and no page is pending; the oldest item time is the
                        // paging cursor.
                        mDataManager.requestConversationMessages(mConversation.getFromUserId(), TextUtils.isEmpty(mFilterType) ? "inbox" : mFilterType, mConversationMessages.getmOldestItemTime(), false, true);
                        isLoadingMore = true;
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                    // The jump-to-bottom button shows when more than 10 rows lie past the first
                    // visible one: 50 messages with row 35 at the top gives 15, so it shows.
                    mChatScroll.setVisibility((mConversationMessages.getMessages().size() - firstVisibleItem > 10) ? View.VISIBLE : View.GONE);
                }

            }
        });


        mChatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // position is a display index; the stored index is size - 1 - position, the same
                // mapping getItem uses.
                ConversationMessage msg = (ConversationMessage) mChatAdapter.getItem(position);
                if (msg != null && msg.getType() != null) {
                    switch (msg.getType()) {
                        case "image":
                        case "one_time_image":
                            if (!msg.isLoading()) {
                                Album album = new Album(msg);
                                Intent intent = new Intent(ChatActivity.this, PicturesDisplayActivity.class);
                                intent.putExtra("Album", album);
                                intent.putExtra("UID", msg.isMine() ? mPreferenceManager.getString("uid", "") : mConversation.getFromUserId());
                                intent.putExtra("Rel", "chat");
                                // A partner's one-time image opens in single-view mode; if the
                                // consume message is sent, its row is removed at once so it cannot
                                // be opened again here.
                                if (msg.getType().equals("one_time_image") && !msg.isMine()) {
                                    intent.putExtra("isSingleView", true);
                                    if (mChatConnectionManager.sendConsumeMessage(msg.getId(), msg.getCreated())) {
                                        mConversationMessages.removeMessage(mConversationMessages.getMessages().size() - 1 - position);
                                        mChatAdapter.notifyDataSetChanged();
                                    }
                                }
                                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                                ActivityCompat.startActivity(ChatActivity.this, intent, options.toBundle());
                            }
                            break;
                        case "video":
                        case "one_time_video":
                            Intent intent = new Intent(ChatActivity.this, VideoAdsActivity.class);
                            // Video URL: s3_user_url, the owner's uid (own or partner's), the path
                            // part for rel 3, the media name and the video ending.
                            String url = mPreferenceManager.getString("s3_user_url", "") + (msg.isMine() ? mPreferenceManager.getString("uid", "") : mConversation.getFromUserId()) + getURLRelParam(3) + msg.getText() + getURLEnding("video");
                            intent.putExtra("VideoUrl", url);
                            intent.putExtra("MediaId", msg.getText());
                            intent.putExtra("IsLive", false);
                            intent.putExtra("Type", 4);
                            intent.putExtra("Origin", "Chat");
                            if (msg.getType().equals("one_time_video") && !msg.isMine()) {
                                if (mChatConnectionManager.sendConsumeMessage(msg.getId(), msg.getCreated())) {
                                    mConversationMessages.removeMessage(mConversationMessages.getMessages().size() - 1 - position);
                                    mChatAdapter.notifyDataSetChanged();
                                }
                            }
                            startActivity(intent);
                            break;
                    }
                }
            }
        });
        mAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Accept (action 1) replaces the overlay with the action bar; decline (action 0)
                // leaves the chat.
                mDataManager.requestConversationRequestAction(mConversation.getFromUserId(), 1);
                googleAnalyticsSendEvent("Chat", "Request", "Accept");
                mChatRequestOverlayLo.setVisibility(View.GONE);
                mChatActionsBarLO.setVisibility(View.VISIBLE);
            }
        });
        mDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDataManager.requestConversationRequestAction(mConversation.getFromUserId(), 0);
                googleAnalyticsSendEvent("Chat", "Request", "Decline");
                finishWithResult(false);
            }
        });
    }
    //endregion

    private void setupQuickAudio() {

        mQuickAudio.setOnTouchListener(new View.OnTouchListener() {
            // Gesture state lives in the listener: dx is the finger's offset from the button's
            // left edge at DOWN, so the button follows the finger, and origX is where it returns.
            float x = 0;
            float origX;
            int time = 0;
            float dx = 0;
            boolean initialized = false;
            long recordStartTime;

            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Every event is consumed without effect while the audio permission check returns
                // false.
                if (!checkAudioPermission())
                    return true;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        closeEmojiKB();
                        hideSoftKeyboard();
                        x = motionEvent.getRawX();
                        dx = x - mQuickAudio.getX();
                        origX = mQuickAudio.getX();

                        // Recording starts 500 ms after DOWN and only if the finger is still down
                        // then, so a quick tap records nothing. A runnable that reposts itself
                        // raises the seconds counter each second.
                        if (!mIsRecordingAudio) {
                            if (mAudioFile == null) {
                                File folder = getUploadDir();
                                mAudioFile = new File(folder, "fastAudioCapture.m4a");
                            }
                            mDataManager.playSound(8, 1);
                            changeAttachmentBar(4);
                            recordStartTime = System.currentTimeMillis();
                            mQuickAudio.setImageResource(R.drawable.ic_quick_voice_pressed);
                            mIsRecordingAudio = true;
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
                            // Dragging the button's left edge below CANCEL_THRASHOLD highlights
                            // the trash area; dragging back restores it.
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
                        // Release: restore the bar, stop the recorder and cancel both timers.
                        // Lifting below the threshold, or a cancelled gesture, discards the file.
                        if (initialized) {
                            // Return View Back To Its Original Location
                            mQuickAudio.setImageResource(R.drawable.ic_quick_voice_grey);
                            changeAttachmentBar(0);
                            stopRecording();
                            mHandler.removeCallbacksAndMessages(null);

                            if ((motionEvent.getRawX() - dx < CANCEL_THRASHOLD) || (motionEvent.getAction() == MotionEvent.ACTION_CANCEL)) {
                                //delete
                                googleAnalyticsSendEvent("Conversation", "VoiceNote", "delete");
                                mDataManager.playSound(9, 2);
                                Toast.makeText(ChatActivity.this, "CANCELLED", Toast.LENGTH_LONG).show();
                            } else {
                                // Sending needs a hold of at least 1500 ms counted from DOWN, so
                                // it includes the 500 ms delay, and a non-empty file. A 3,200 ms
                                // hold gives length 3 by integer division. The pending row is
                                // added before the upload begins.
                                if (((System.currentTimeMillis() - recordStartTime) >= 1500) && ((mAudioFile != null) && (mAudioFile.isFile())) && (mAudioFile.length() > 0)) {
                                    //send
                                    googleAnalyticsSendEvent("Conversation", "VoiceNote", "record");
                                    mDataManager.facebookAnalyticsSendEvent("message-voice");
                                    ConversationMessage message = new ConversationMessage(null, null, "fast_voice", DataManager.FORMATTERUTC.format(new Date()), (System.currentTimeMillis() - recordStartTime) / 1000, true, true);
                                    mConversationMessages.addMessage(message, true, false);
                                    mChatAdapter.notifyDataSetChangedAndSCroll();
                                    mProgressBar.setVisibility(View.GONE);
                                    mDataManager.playSound(4, 1);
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
                            // Animates back to origX over 500 ms with an overshoot tension of 5.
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

        // The same params object is changed in place: the list's bottom margin grows for the
        // camera preview while recording and goes back on release.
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
                        // No permission check runs here because this listener is installed only
                        // after the permissions pass.
                        recordStartTime = System.currentTimeMillis();
                        changeAttachmentBar(3);
                        // setupQuickCam creates the recording manager once and fixes the capture
                        // file.
                        setupQuickCam();
                        mCameraLO.setVisibility(View.VISIBLE);

                        chatListParams.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.chat_quickvideo_size));
                        mChatListView.setLayoutParams(chatListParams);

                        mQuickVideo.setImageResource(R.drawable.ic_quick_video_pressed);
                        recording = true;
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (recording) {
                                    // Starts 500 ms after DOWN if still held, writing to
                                    // mVideoFile at the supported size closest in height to 240
                                    // (mode 1 ignores the aspect ratio).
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
                        // Release: stop recording, the timers and the overlay timer, hide the
                        // camera, restore the list margin and the action bar, then keep or discard
                        // as for audio.
                        if (initialized) {
                            // Return View Back To Its Original Location
                            mQuickVideo.setImageResource(R.drawable.ic_quick_video_pink);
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
                                // Same rule as audio: at least 1500 ms from DOWN and a non-empty
                                // file; the row's length is the whole seconds held.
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
        // Always returns RESULT_OK; only a delete carries the conversation id under
        // conversationDeleteId. An activity embedded in a parent sets the parent's result.
        Intent returnIntent = new Intent();
        if (isDelete) {
            Bundle b = new Bundle();
            b.putString("conversationDeleteId", mConversation.getId());
            returnIntent.putExtras(b);
        }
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
            // A typing row is added only when the list has a first message that is not already a
            // typing row, so an empty conversation shows none. It is dated one minute ahead and
            // starts with text "a".
            if (mConversationMessages != null && mConversationMessages.getFirstMessage() != null && !mConversationMessages.getFirstMessage().getType().equals("typing")) {
                GregorianCalendar calNow = new GregorianCalendar();
                calNow.add(Calendar.MINUTE, 1);
                mConversationMessages.addMessage(new ConversationMessage("Typing","a","typing", DataManager.FORMATTERUTC.format(calNow.getTime()), false, false), true, false);
                mChatAdapter.notifyDataSetChanged();
                mTypingHandler = new Handler();
                // Every 10 seconds the text steps from "a" to "b" to "c" and then stays; the
                // adapter shows the gif for the current letter.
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
            // Removal applies only when the first message is the typing row; its animation timer
            // is then stopped and discarded.
            if (mConversationMessages != null && mConversationMessages.getFirstMessage() != null && mConversationMessages.getFirstMessage().getType().equals("typing")) {
                mConversationMessages.removeFirstMessage();
                mChatAdapter.notifyDataSetChanged();
                mTypingHandler.removeCallbacksAndMessages(null);
                mTypingHandler = null;
            }
        }
    }

    //MediaRecorder
    private void startRecording() {
        // Deletes the previous capture. MediaRecorder needs this order: source, output format,
        // output file, encoder, prepare, start. A failure is only logged; the missing or empty
        // file then fails the send check on release.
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
        // stop() throws when called too soon after start or when recording never started; the
        // recorder is released either way and cleared, so a second call does nothing.
        if (mRecorder != null) {
            try {
                mRecorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mRecorder.release();
            }
            mRecorder = null;
        }
    }


    private void closeEmojiKB() {
        // Shrinks and fades over 200 ms, then hides the grid and drops its adapter; does nothing
        // when the grid is not shown.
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

        // A new adapter on each opening. The start action sets a quarter height and zero alpha
        // before showing, so the grid grows in from there over 400 ms.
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

        // The recording manager is built once per activity instance and kept.
        if (mVideoRecorderManager == null) {
            mVideoRecorderManager = new VideoRecordingManager(mSurfaceView, new VideoRecordingHandler() {


                // sets the preview size from the quick video dimension, in a 240:320 ratio
                @Override
                public boolean onPrepareRecording() {

                    if (mVideoRecorderManager.getCameraManager() != null && mVideoRecorderManager.getCameraManager().getCamera() != null) {
                        // The preview is sized from chat_quickvideo_size at a 240:320 ratio, so
                        // 240 px wide gives 320 px high.
                        int previewWidth = getResources().getDimensionPixelSize(R.dimen.chat_quickvideo_size);
                        int previewHeight = previewWidth * 320 / 240;

                        mVideoRecorderManager.setPreviewSize(mVideoRecorderManager.getCameraManager().getCamera().new Size(previewWidth, previewHeight));
                    }

                    return false;
                }

                @Override
                public Camera.Size getVideoSize() {

                    // The recording size uses the same closest-to-240-height choice as the start
                    // call.
                    Camera.Size size = getOptimalPreviewSize(mVideoRecorderManager.getSupportedVideoSizes(), 320, 240, 1);

                    return size;
                }

                @Override
                public int getDisplayRotation() {
                    // A fixed 90-degree rotation is used for the recording.
                    return 90;
                }
            });
        }

        // One fixed file in the upload directory, overwritten by each quick video; pending
        // fast_video rows play from it.
        if (mVideoFile == null) {
            File folder = getUploadDir();
            mVideoFile = new File(folder, "fastVideoCapture.mp4");
        }
    }

    private void startGalleryVideo() {
        // All four starters share this pattern: do nothing while a pick is pending, remember the
        // request code for reinitialization, and set the no-disconnect flag before choose() so the
        // pause caused by the chooser keeps XMPP connected. The lock is taken only if choose()
        // returns normally; on an exception the flag is reset.
        if (!mGettingMediaLock) {
            chooserType = 295;
            videoChooserManager = new VideoChooserManager(
                    ChatActivity.this, 295, true);
            videoChooserManager.setVideoChooserListener(videoChooserListener);
            videoChooserManager.clearOldFiles();
            mProgressBar.setVisibility(View.VISIBLE);
            try {
                mDontDissconnectOnPause = true;
                // The returned path is what the reinitialize methods pass back to a rebuilt
                // manager.
                mFilePath = videoChooserManager.choose();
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

    private void startGalleryPhoto() {
        if (!mGettingMediaLock) {

            googleAnalyticsSendEvent("Chat", "AddAttachment", "gallery");

            chooserType = 291;
            imageChooserManager = new ImageChooserManager(ChatActivity.this,
                    291, false);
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

    private void startCameraVideo() {
        if (!mGettingMediaLock) {
            chooserType = 292;
            videoChooserManager = new VideoChooserManager(
                    ChatActivity.this, 292, true);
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

            chooserType = 294;
            imageChooserManager = new ImageChooserManager(ChatActivity.this,
                    294, false);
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

    /**
     * Returns a frame of the video at videoPath through MediaMetadataRetriever. Any failure is
     * rethrown as a Throwable carrying the cause's message, and the retriever is released either
     * way.
     */
    private Bitmap retriveVideoFrameFromVideo(String videoPath)
            throws Throwable {
        Bitmap bitmap = null;

        MediaMetadataRetriever mediaMetadataRetriever = null;
        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            // An empty header map is passed on API 14 and above.
            if (Build.VERSION.SDK_INT >= 14)
                mediaMetadataRetriever.setDataSource(videoPath, new HashMap<String, String>());
            else
                mediaMetadataRetriever.setDataSource(videoPath);
            bitmap = mediaMetadataRetriever.getFrameAtTime();
        } catch (Exception e) {
            e.printStackTrace();
            throw new Throwable(
                    "Exception in retriveVideoFrameFromVideo(String videoPath)"
                            + e.getMessage());
        } finally {
            if (mediaMetadataRetriever != null) {
                mediaMetadataRetriever.release();
            }
        }
        return bitmap;
    }

    /**
     * Mode 0 restores every control and the text bar; 3 (quick video) and 4 (quick audio) hide the
     * text bar, show the trash area and make the other buttons INVISIBLE, which keeps their space
     * so the held button does not shift.
     */
    private void changeAttachmentBar(int num) {
        switch (num) {
            case (0):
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
            case (3):
                mChatActionsBar.setBackgroundColor(0);
                mQuickVideo.setVisibility(View.VISIBLE);
                mChatTrashLO.setVisibility(View.VISIBLE);
                mAttachment.setVisibility(View.INVISIBLE);
                mLocation.setVisibility(View.INVISIBLE);
                mQuickAudio.setVisibility(View.INVISIBLE);
                mEmoticon.setVisibility(View.INVISIBLE);
                mChatTextBar.setVisibility(View.GONE);
                break;
            case (4):
                mChatActionsBar.setBackgroundColor(0);
                mQuickAudio.setVisibility(View.VISIBLE);
                mChatTrashLO.setVisibility(View.VISIBLE);
                mAttachment.setVisibility(View.INVISIBLE);
                mLocation.setVisibility(View.INVISIBLE);
                mQuickVideo.setVisibility(View.INVISIBLE);
                mEmoticon.setVisibility(View.INVISIBLE);
                mChatTextBar.setVisibility(View.GONE);
                break;
        }
    }

    private void setLastReadTime(long readTime, boolean update) {
        // Walks the list in stored order and marks only the first own message created at or before
        // readTime; every other message is cleared. Example: own messages stored as 10:05 then
        // 10:00 with readTime 10:03 mark the 10:00 one.
        if (mConversationMessages!=null && mConversationMessages.getMessages()!=null && mConversationMessages.getMessages().size()>0) {
            boolean messageMarked=false;
            for (ConversationMessage msg : mConversationMessages.getMessages()) {
                if (!messageMarked && msg.isMine() && DataManager.FORMATTERXUTC.parseMillis(msg.getCreated()) <= readTime) {
                    msg.setLastRead(true);
                    messageMarked = true;
                } else {
                    msg.setLastRead(false);
                }
            }
            if (update)
                mChatAdapter.notifyDataSetChanged();
        }

    }

    private void handleGetImageError() {
        // Callable from worker threads; all of it runs on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showShutterMessage(getString(R.string.image_too_small), null, 0, 0,  null, null, null);
                mProgressBar.setVisibility(View.GONE);
                mSend.setEnabled(true);
                mGettingMediaLock = false;
                releaseActionButtons();
            }
        });
    }

    private void releaseAudioPlayer(ChatViewHolder holder) {
        // Clears the holder so the next bind of this row builds a new player.
        if (holder.audioHandler != null)
            holder.audioHandler.removeCallbacksAndMessages(null);
        if (holder.audioPlayer != null)
            holder.audioPlayer.release();
        holder.audioSB.setOnSeekBarChangeListener(null);
        holder.audioHandler = null;
        holder.audioPlayer = null;
        holder.audioMessage = null;
    }

    private void updateItemAtPosition(int position) {
        // Converts a stored index to a child view: the display row is count - 1 - position, minus
        // the first visible row. Example: 30 rows, stored 5, first visible 20 gives display 24 and
        // child 4. getView then rebinds that child in place; an off-screen row yields a null child
        // and a detached view.
        int visibleFirstPosition = mChatListView.getFirstVisiblePosition();
        View updateRow = mChatListView.getChildAt(mChatAdapter.getCount() - 1 - position - visibleFirstPosition);
        mChatListView.getAdapter().getView(mChatAdapter.getCount() - 1 - position, updateRow, mChatListView);
    }

    private void reinitializeImageChooser() {
        // Rebuilds the manager for the remembered request code and hands it the path stored in
        // mFilePath.
        Log.e(TAG, "reinitializeImageChooser : " + chooserType);
        imageChooserManager = new ImageChooserManager(this, chooserType, false);
        imageChooserManager.setImageChooserListener(imageChooserListener);
        imageChooserManager.reinitialize(mFilePath);
    }

    private void reinitializeVideoChooser() {
        videoChooserManager = new VideoChooserManager(this, chooserType, true);
        videoChooserManager.setVideoChooserListener(videoChooserListener);
        videoChooserManager.reinitialize(mFilePath);
    }

    private void updateActionBar() {
        if (mConversation!=null) {
            // The picture URL uses the _r80 variant; without a user id or picture id the default
            // image shows.
            if (!TextUtils.isEmpty(mConversation.getFromUserId()) && !TextUtils.isEmpty(mConversation.getFromUserPictureId())) {
                GlideApp.with(this).asDrawable().error(R.drawable.ic_profileimage_feed).placeholder(R.drawable.ic_profileimage_feed).diskCacheStrategy(DiskCacheStrategy.ALL).circleCrop().transition(DrawableTransitionOptions.withCrossFade())
                        .load(MainActivity.mPreferenceManager.getString("s3_user_url", "") + mConversation.getFromUserId() + "/profile/" + mConversation.getFromUserPictureId() + "_r80.png").into(mProfileImage);
            } else {
                mProfileImage.setImageResource(R.drawable.ic_profileimage_feed);
            }
            mTitleTextView.setText(mConversation!=null && mConversation.getFromUserNickname()!=null ? mConversation.getFromUserNickname() : "");

            if (mConversationMessages!=null && mConversationMessages.getOtherProfile()!=null) {
                // The subtitle joins age, city, country code and distance with commas, skipping
                // empty parts.
                StringBuilder userAgeLocation = new StringBuilder();
                userAgeLocation.append(mConversationMessages.getOtherProfile().getAge());

                if (!TextUtils.isEmpty(mConversationMessages.getOtherProfile().getCityName()))
                    userAgeLocation.append(", "+mConversationMessages.getOtherProfile().getCityName());


                if (!TextUtils.isEmpty(mConversationMessages.getOtherProfile().getCountryCode()))
                    userAgeLocation.append(", "+mConversationMessages.getOtherProfile().getCountryCode());

                if (!TextUtils.isEmpty(mConversationMessages.getOtherProfile().getDistance()))
                    userAgeLocation.append(", "+mConversationMessages.getOtherProfile().getDistance());

                mAgeLocationTextView.setText(userAgeLocation.toString());
            }

            if (mConversationMessages!=null && mConversationMessages.getOtherProfile()!=null && !TextUtils.isEmpty(mConversationMessages.getOtherProfile().getLastSeen())) {
                long lastReadTime= DataManager.FORMATTERX.parseLocalDateTime(mConversationMessages.getOtherProfile().getLastSeen()).toDate().getTime();
                mPresenceBar.setVisibility(View.VISIBLE);
                // Online or mobile status 1 shows "online now". Otherwise the last-seen time is
                // parsed as local time and shifted by the zone offset before being subtracted from
                // now.
                if (mConversationMessages.getOnlineStatus()==1 || mConversationMessages.getMobileStatus()==1) {
                    mPresenceBar.setText(getString(R.string.online_now));
                    mPresenceBar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_online_web,0,0,0);
                } else {
                    long presenceMillis= (System.currentTimeMillis() - (lastReadTime + TimeZone.getDefault().getOffset(lastReadTime)));

                    // Buckets: under 60,000 ms seconds ago; under 3,600,000 minutes; under
                    // 86,400,000 hours; under 604,800,000 days; over 604,800,000 up to 691,200,000
                    // a week ago; else hidden. 5,400,000 ms prints 1 hour; exactly 604,800,000
                    // passes neither weekly test and hides the bar.
                    if (presenceMillis < 60000) {
                        //less than 1 minute
                        mPresenceBar.setText(getString(R.string.online_seconds_ago));
                    } else if (presenceMillis < 3600000) {
                        //less than 1 hour
                        mPresenceBar.setText(String.format(getString(R.string.online_minutes_ago),  (int) (presenceMillis / 60000)));
                    } else if (presenceMillis < 24*3600000) {
                        //less than 1 day
                        mPresenceBar.setText(String.format(getString(R.string.online_hours_ago),  (int) (presenceMillis / 3600000)));
                    } else if (presenceMillis < 7*24*3600000) {
                        //less than 1 week
                        mPresenceBar.setText(String.format(getString(R.string.online_days_ago),  (int) (presenceMillis / (24*3600000))));
                    } else if (presenceMillis > 7*24*3600000  && presenceMillis <= 8*24*3600000) {
                        //between 7 and 8 days
                        mPresenceBar.setText(getString(R.string.online_week_ago));
                    } else {
                        //more than a week ago
                        mPresenceBar.setText("");
                        mPresenceBar.setVisibility(View.GONE);
                    }
                }
            } else {
                // Without a last-seen time the text is cleared but the bar's visibility is left as
                // it was.
                mPresenceBar.setText("");
            }

        }
    }


    private void showHeartDialog() {
        // Full-screen translucent dialog kept in mDialog; the button only dismisses it.
        mDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        mDialog.setContentView(R.layout.dialog_heart);
        TextView title = (TextView) mDialog.findViewById(R.id.dialog_heart_title);
        TextView text = (TextView) mDialog.findViewById(R.id.dialog_heart_text);
        TextView no_connection = (TextView) mDialog.findViewById(R.id.dialog_heart_no_connection);
        TextView half_connection = (TextView) mDialog.findViewById(R.id.dialog_heart_half_connection);
        TextView full_connection = (TextView) mDialog.findViewById(R.id.dialog_heart_full_connection);
        Button positiveButton = (Button) mDialog.findViewById(R.id.dialog_heart_gotit);
        title.setTypeface(bold);
        text.setTypeface(regular);
        no_connection.setTypeface(regular);
        half_connection.setTypeface(regular);
        full_connection.setTypeface(regular);
        positiveButton.setTypeface(bold);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
            }
        });
        mDialog.show();
    }

    /**
     * Picks a camera size by mode: default keeps sizes whose width/height is within 0.2 of w/h and
     * takes the closest height; 1 takes the closest height whatever the shape; 2 takes the largest
     * area. Strict comparisons keep the first of equal candidates. Null sizes, or no size within
     * tolerance, return null.
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h, int quality) {
        final double ASPECT_TOLERANCE = 0.2;
        double targetRatio=(double)w / h;

        if (sizes == null) return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;
        switch (quality) {
            default:
                // Closest height among sizes within the aspect ratio tolerance
                for (Camera.Size size : sizes) {
                    Log.d("Camera", "Checking size " + size.width + "w " + size.height + "h");
                    // Example for 320x240 (ratio 1.333): 352x288 (ratio 1.222) is within tolerance
                    // and 48 px off, beating 640x480 at 240 px off.
                    if (Math.abs((double)size.width / size.height - targetRatio) > ASPECT_TOLERANCE)
                        continue;

                    if (Math.abs(size.height - targetHeight) < minDiff) {
                        optimalSize = size;
                        minDiff = Math.abs(size.height - targetHeight);
                    }
                }
                break;
            case 1:
                // Closest height, ignoring the aspect ratio
                for (Camera.Size size : sizes) {
                    if (Math.abs(size.height - targetHeight) < minDiff) {
                        optimalSize = size;
                        minDiff = Math.abs(size.height - targetHeight);
                    }
                }
                break;
            case 2:
                // Use max resolution
                double maxArea = 0;
                for (Camera.Size size : sizes) {
                    if ((size.height * size.width) > maxArea) {
                        maxArea = size.height * size.width;
                        optimalSize = size;
                    }
                }
                break;
        }
        return optimalSize;
    }

    private void lockActionButtons() {
        // Locking only disables the buttons; releaseActionButtons also clears mGettingMediaLock.
        if (mAttachment!=null)
            mAttachment.setEnabled(false);

        if (mQuickAudio!=null)
            mQuickAudio.setEnabled(false);

        if (mQuickVideo!=null)
            mQuickVideo.setEnabled(false);
    }

    private void releaseActionButtons() {
        // Clearing the lock here means every path that re-enables the buttons also allows a new
        // pick.
        mGettingMediaLock=false;

        if (mAttachment!=null)
            mAttachment.setEnabled(true);

        if (mQuickAudio!=null)
            mQuickAudio.setEnabled(true);

        if (mQuickVideo!=null)
            mQuickVideo.setEnabled(true);
    }

    private void uploadAttachment() {
        // Called from worker threads as well, so the lock is posted to the UI thread; the begin
        // request is answered by event 52, which starts the chunked upload.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lockActionButtons();
            }
        });
        this.mDataManager.requestUploadBegin();

    }

    private static class ProfileImagesViewHolder {
        ImageView image;
    }

    /**
     * Grid adapter for a user's pictures; each image URL is s3_user_url, the partner id, the path
     * for rel and the image id with ".jpg".
     */
    private class ProfileImageGalleryAdapter extends BaseAdapter {

        List<Picture> pictures;
        int rel;

        public ProfileImageGalleryAdapter(List<Picture> objects, int rel) {
            this.pictures = objects;
            this.rel = rel;
        }

        @Override
        public int getCount() {
            return pictures.size();
        }

        @Override
        public Object getItem(int position) {
            return pictures.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Picture item = pictures.get(position);

            final ProfileImagesViewHolder listViewHolder;
            if (convertView == null) {
                listViewHolder = new ProfileImagesViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.item_image, null);
                listViewHolder.image = (ImageView) convertView.findViewById(R.id.item_image);
                convertView.setTag(listViewHolder);
            } else {
                listViewHolder = (ProfileImagesViewHolder) convertView.getTag();
            }

            // Pictures without an image id, or a conversation without a user id, get a hidden row.
            if (!TextUtils.isEmpty(mConversation.getFromUserId()) && !TextUtils.isEmpty(item.getImageId())) {
                listViewHolder.image.setVisibility(View.VISIBLE);
                GlideApp.with(ChatActivity.this).asDrawable().error(R.drawable.bg_placeholder_failed).placeholder(R.drawable.bg_placeholder_loading).diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().transition(DrawableTransitionOptions.withCrossFade())
                        .load(MoovzBaseActivity.mPreferenceManager.getString("s3_user_url", "") + mConversation.getFromUserId() + getURLRelParam(rel)+ item.getImageId()  + ".jpg").into(listViewHolder.image);
            } else {
                listViewHolder.image.setVisibility(View.GONE);
            }
            return convertView;
        }
    }


    private class PersonMentionAdapter extends RecyclerView.Adapter<PersonViewHolder> {

        private List<? extends Suggestible> suggestions = new ArrayList<>();

        public PersonMentionAdapter(List<? extends Suggestible> sugs) {
            suggestions = sugs;
        }

        @Override
        public PersonViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_link, parent, false);
            return new PersonViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final PersonViewHolder holder, final int position) {
            // Suggestions that are not UserLink leave the recycled row as it was.
            final Suggestible person = suggestions.get(position);
            if (!(person instanceof UserLink)) {
                return;
            }
            final UserLink userLink = (UserLink) person;
            holder.name.setText(userLink.getNickname());
            holder.location.setText(mDataManager.getCountryName(userLink.getCountryCode()) + ", " + userLink.getCity());
            // Flag drawable named after the lowercased country code; getIdentifier returns 0 when
            // none exists and the fallback drawable is used.
            final int resId = getResources().getIdentifier("drawable/" + userLink.getCountryCodeLower(), null, getPackageName());
            holder.flag.setImageResource(resId > 0 ? resId : R.drawable.lgbt);
            if (TextUtils.isEmpty(userLink.getUserId()) || TextUtils.isEmpty(userLink.getPictureId())) {
                holder.userImage.setImageResource(R.drawable.ic_profileimage_feed);
            } else {
                GlideApp.with(ChatActivity.this)
                        .asDrawable()
                        .error(R.drawable.ic_profileimage_feed)
                        .placeholder(R.drawable.ic_profileimage_feed)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .circleCrop()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .load(mPreferenceManager.getString("s3_user_url","") + userLink.getUserId() + "/profile/" + userLink.getPictureId() + "_r120.png")
                        .into(holder.userImage);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // After insertMention the cursor sits at the mention's end: the start index is
                    // cursor minus 1 minus the nickname length, so cursor 10 and nickname "ana"
                    // give start 6 and end 10. A space is inserted, the link kept for the send
                    // rewrite, and the list closed.
                    mText.insertMention(userLink);
                    userLink.setStartIndex(mText.getSelectionStart() - 1 - userLink.getNickname().length());
                    userLink.setEndIndex(mText.getSelectionStart());
                    mText.getText().insert(mText.getSelectionStart(), " ");
                    mLinks.add(userLink);
                    mUserListView.setAdapter(null);
                    displaySuggestions(false);
                    mText.requestFocus();
                }
            });
        }

        @Override
        public int getItemCount() {
            return suggestions.size();
        }

    }

    private static class PersonViewHolder extends RecyclerView.ViewHolder {

        TextView name;
        TextView location;
        ImageView userImage;
        ImageView flag;

        public PersonViewHolder(final View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.user_link_name);
            location = (TextView) itemView.findViewById(R.id.user_link_location);
            userImage = (ImageView) itemView.findViewById(R.id.user_link_image);
            flag = (ImageView) itemView.findViewById(R.id.user_link_flag);
            name.setTypeface(regular);
            location.setTypeface(regular);
        }

    }

    private class HashtagAdapter extends RecyclerView.Adapter<HashtagViewHolder> {

        private List<? extends Suggestible> suggestions = new ArrayList<>();

        public HashtagAdapter(List<? extends Suggestible> sugs) {
            suggestions = sugs;
        }

        @Override
        public HashtagViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hashtag, parent, false);
            return new HashtagViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final HashtagViewHolder holder, final int position) {
            final Suggestible person = suggestions.get(position);
            if (!(person instanceof MomentItem)) {
                return;
            }
            final MomentItem hashtag = (MomentItem) person;
            holder.hashtag.setText(hashtag.getHashtag());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Hashtags are inserted without being added to mLinks.
                    mText.insertMention(hashtag);
                    mUserListView.setAdapter(null);
                    displaySuggestions(false);
                    mText.requestFocus();
                }
            });
        }

        @Override
        public int getItemCount() {
            return suggestions.size();
        }

    }

    private static class HashtagViewHolder extends RecyclerView.ViewHolder {

        TextView hashtag;

        public HashtagViewHolder(final View itemView) {
            super(itemView);
            hashtag = (TextView) itemView.findViewById(R.id.item_hashtag_text);
            hashtag.setTypeface(regular);
        }

    }

    private class EmojiAdapter extends RecyclerView.Adapter<EmojiViewHolder> {

        /**
         * The 25-slot array is replaced by the constructor's array; getItemCount uses its length.
         */
        private String[] codes = new String[25];

        public EmojiAdapter(String[] codes) {
            this.codes = codes;
        }

        @Override
        public EmojiViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_emoji, parent, false);
            return new EmojiViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final EmojiViewHolder holder, int position) {
            final String code = codes[position];
            if (TextUtils.isEmpty(code)) {
                return;
            }
            // The drawable is named code + "_img". A tap sends the emoji over XMPP with a random
            // id, adds it locally and closes the grid.
            holder.gif.setImageResource(getResources().getIdentifier(code + "_img", "drawable", getPackageName()));
            holder.gif.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    googleAnalyticsSendEvent("Conversation", "Emoji", code);
                    mDataManager.facebookAnalyticsSendEvent("message-emoji");
                    ConversationMessage cm = new ConversationMessage(UUID.randomUUID().toString(), code, "emoji", DataManager.FORMATTERUTC.format(new Date()), true, false);
                    mChatConnectionManager.sendEmojiMessage(code, cm.getId());
                    mConversationMessages.addMessage(cm, true, false);
                    mChatAdapter.notifyDataSetChangedAndSCroll();
                    mDataManager.playSound(4, 1);
                    closeEmojiKB();
                }
            });
        }

        @Override
        public int getItemCount() {
            return codes.length;
        }

    }

    private static class EmojiViewHolder extends RecyclerView.ViewHolder {

        ImageView gif;

        public EmojiViewHolder(final View itemView) {
            super(itemView);
            gif = (ImageView) itemView.findViewById(R.id.emoji_item);
        }

    }

    /**
     * Holds the views of one chat row; audio starts muted.
     *
     * Caches the view lookups of one inflated item_chat row and is stored as the row's tag. Rows
     * are reused across message types, so every bind must reset whatever another type may have
     * shown.
     */
    private static class ChatViewHolder {

        LinearLayout lo;
        LinearLayout userTextLO;
        TextView userText;
        FrameLayout attachmentLO;
        ImageView attachmentOverlay;
        CircularProgressBar attachmentProgressBar;
        ImageView image;
        ScalableVideoView video;
        MapView mapView;
        CaptureLayerView videoOverlay;
        RelativeLayout audioLO;
        TextView audioCurrTime;
        TextView audioTotalTime;
        SeekBar audioSB;
        ImageButton audioPlay;
        TextView textSecondary;
        TextView timeAgo;
        ImageButton translateIcon;
        LinearLayout translateLO;
        LinearLayout innerBubbleLo;
        TextView text;
        ImageView attachmentOneTimeMine;
        TextView attachmentOneTime;
        FrameLayout videoLO;
        ImageView lastRead;
        /**
         * For fast video, true means sound off and a tap unmutes; for voice, true means not
         * started, so the next tap sets the source and prepares.
         */
        boolean isMuted = true;
        MediaPlayer audioPlayer;
        Handler audioHandler;
        /**
         * The message that owns audioPlayer; getView releases the player when the row is rebound
         * to a different message.
         */
        ConversationMessage audioMessage;

    }

    private class ChatAdapter extends BaseAdapter {

        /**
         * Used for durations, so UTC keeps the local offset out. Example: 75000 ms prints "01:15",
         * not "31:15" under a +05:30 zone. Minutes wrap at 60, so 3600000 ms prints "00:00".
         *
         * Formats a millisecond count as minutes and seconds. The minutes field wraps at 60, so it
         * fits clips under an hour.
         */
        private SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");

        public ChatAdapter() {
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        /**
         * Redraws, smooth-scrolls to the last row, then 300 ms later calls setSelection with the
         * row count as a final jump to the end.
         */
        public void notifyDataSetChangedAndSCroll() {
            super.notifyDataSetChanged();
            mChatListView.smoothScrollToPosition(mChatListView.getCount() - 1);
            mChatListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mChatListView.setSelection(mChatListView.getCount());
                }
            }, 300);
        }

        @Override
        public int getCount() {
            // Zero for a null or empty list, so getItem is not called then.
            return mConversationMessages != null && mConversationMessages.getMessages() != null && mConversationMessages.getMessages().size() > 0 ? mConversationMessages.getMessages().size() : 0;
        }

        // Items are listed in reverse order of the stored messages
        @Override
        public Object getItem(int i) {
            // Display index i maps to stored index count - i - 1: with 5 messages row 0 is stored
            // 4 and row 4 is stored 0, so stored index 0 is the bottom row.
            return mConversationMessages.getMessages().get(getCount() - i - 1);
        }

        @Override
        public long getItemId(int i) {
            // The id is the stored index, matching getItem.
            return getCount() - i - 1;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Views are looked up once per inflated row and cached in the tag; typefaces are
            // applied only then.
            View v = convertView;
            final ChatViewHolder holder;

            final ConversationMessage message = (ConversationMessage) getItem(position);
            Log.e(TAG, "position=" + position + " type=" + message.getType());

            if (v == null) {
                LayoutInflater vi = LayoutInflater.from(parent.getContext());
                v = vi.inflate(air.com.fentenex.moovz.R.layout.item_chat, parent, false);

                holder = new ChatViewHolder();
                holder.lastRead = v.findViewById(air.com.fentenex.moovz.R.id.chat_item_lastread);
                holder.text = v.findViewById(air.com.fentenex.moovz.R.id.chat_item_text);
                holder.textSecondary = v.findViewById(air.com.fentenex.moovz.R.id.chat_item_text_secondary);
                holder.userText = v.findViewById(air.com.fentenex.moovz.R.id.chat_item_user_text);

                holder.attachmentLO = v.findViewById(air.com.fentenex.moovz.R.id.chat_item_attachment_lo);
                holder.attachmentOneTime = v.findViewById(air.com.fentenex.moovz.R.id.chat_item_onetime);
                holder.attachmentOneTimeMine = v.findViewById(air.com.fentenex.moovz.R.id.chat_item_onetime_mine);
                holder.image = v.findViewById(air.com.fentenex.moovz.R.id.chat_item_image);

                holder.videoLO = v.findViewById(air.com.fentenex.moovz.R.id.chat_item_video_lo);
                holder.video = v.findViewById(air.com.fentenex.moovz.R.id.chat_item_video);
                holder.videoOverlay = v.findViewById(air.com.fentenex.moovz.R.id.chat_item_video_round_overlay);

                holder.audioLO = v.findViewById(air.com.fentenex.moovz.R.id.chat_item_audio_lo);
                holder.audioPlay = v.findViewById(air.com.fentenex.moovz.R.id.chat_item_audio_play);
                holder.audioSB = v.findViewById(air.com.fentenex.moovz.R.id.chat_item_audio_seekbar);
                holder.audioCurrTime = v.findViewById(air.com.fentenex.moovz.R.id.chat_item_audio_time_current);
                holder.audioTotalTime = v.findViewById(air.com.fentenex.moovz.R.id.chat_item_audio_time_total);

                holder.mapView = v.findViewById(air.com.fentenex.moovz.R.id.chat_item_mapview);

                holder.attachmentOverlay = v.findViewById(air.com.fentenex.moovz.R.id.chat_item_attachment_overlay);
                holder.attachmentProgressBar = v.findViewById(air.com.fentenex.moovz.R.id.chat_item_attachment_progressbar);

                holder.timeAgo = v.findViewById(air.com.fentenex.moovz.R.id.chat_item_time);
                holder.translateIcon = v.findViewById(air.com.fentenex.moovz.R.id.chat_item_translate_icon);
                holder.userTextLO = v.findViewById(air.com.fentenex.moovz.R.id.chat_item_user_text_lo);
                holder.translateLO = v.findViewById(air.com.fentenex.moovz.R.id.chat_item_innerlo_lower);
                holder.lo = v.findViewById(air.com.fentenex.moovz.R.id.chat_item_lo);
                holder.innerBubbleLo = v.findViewById(air.com.fentenex.moovz.R.id.chat_item_innerlo);

                holder.text.setTypeface(regular);
                holder.audioCurrTime.setTypeface(regular);
                holder.audioTotalTime.setTypeface(regular);
                holder.attachmentOneTime.setTypeface(regular);
                holder.textSecondary.setTypeface(regular);
                holder.userText.setTypeface(regular);
                holder.timeAgo.setTypeface(regular);

                v.setTag(holder);
            } else
                holder = (ChatViewHolder) v.getTag();

            // A null stored message only logs, leaving the recycled view as it was.
            if (message == null) {
                Log.e(TAG, "message " + getItemId(position) + " is null");
            } else {
                holder.attachmentOneTime.setVisibility(View.GONE);
                holder.attachmentOneTimeMine.setVisibility(View.GONE);
                holder.timeAgo.setVisibility(View.VISIBLE);
                holder.lastRead.setVisibility(message.isMine() && message.isLastRead() ? View.VISIBLE : View.INVISIBLE);
                // A recycled row whose player belongs to another message releases it first; the
                // same message keeps its player, so a redraw does not stop playback.
                if (holder.audioPlayer != null && holder.audioMessage != message) releaseAudioPlayer(holder);

                //bg
                if (message.isMine()) {
                    // Text and voice rows get the plain bubble, other types the attachment bubble;
                    // own rows align right, partner rows left.
                    holder.innerBubbleLo.setBackgroundResource(message.getType().equals("chat") || message.getType().equals("fast_voice") ?
                            air.com.fentenex.moovz.R.drawable.bg_chat_right :
                            air.com.fentenex.moovz.R.drawable.bg_chat_right_attchmnt);
                    holder.lo.setGravity(Gravity.RIGHT);
                    holder.text.setTextColor(ContextCompat.getColor(ChatActivity.this, com.fentenex.core.R.color.white));
                    holder.text.setLinkTextColor(ContextCompat.getColor(ChatActivity.this, air.com.fentenex.moovz.R.color.dark_primary));
                    holder.timeAgo.setTextColor(ContextCompat.getColor(ChatActivity.this, air.com.fentenex.moovz.R.color.light_primary));
                    holder.translateLO.setVisibility(View.GONE);
                } else {
                    holder.innerBubbleLo.setBackgroundResource(message.getType().equals("chat") || message.getType().equals("fast_voice") ?
                            air.com.fentenex.moovz.R.drawable.bg_chat_left :
                            air.com.fentenex.moovz.R.drawable.bg_chat_left_attchmnt);
                    holder.timeAgo.setTextColor(ContextCompat.getColor(ChatActivity.this, com.fentenex.core.R.color.dark));
                    holder.lo.setGravity(Gravity.LEFT);
                    // Only partner text rows show the translate control.
                    holder.translateLO.setVisibility(message.getType().equals("chat") ? View.VISIBLE : View.GONE);
                    holder.translateLO.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            googleAnalyticsSendEvent("Conversation","translate", null);
                            if (TextUtils.isEmpty(message.getText()))
                                return;
                            if (message.isTranslated()) {
                                message.setTranslated(false);
                                notifyDataSetChanged();
                            } else {
                                // Spins the icon 2,879 degrees over 4 s. With no cached
                                // translation a request goes out and the Translation event fills
                                // it in; otherwise the cached text is shown at once.
                                holder.translateIcon.animate().rotation(360 * 8 - 1).setDuration(4000).start();
                                if (TextUtils.isEmpty(message.getTranslatedDescription()))
                                    mDataManager.requestFeedTranslation(message.getText(), message.getId());
                                else {
                                    message.setTranslated(true);
                                    notifyDataSetChanged();
                                }
                                // Both the cached and the requested path send the translate
                                // analytics event.
                                googleAnalyticsSendEvent("Chat", "Translate", null);
                            }
                        }
                    });

                    if (message.isTranslated()) {
                        holder.text.setTextColor(ContextCompat.getColor(ChatActivity.this, air.com.fentenex.moovz.R.color.primary));
                        holder.translateIcon.setImageResource(air.com.fentenex.moovz.R.drawable.ic_translate_on);
                    } else {
                        holder.text.setTextColor(ContextCompat.getColor(ChatActivity.this, com.fentenex.core.R.color.dark));
                        holder.text.setLinkTextColor(ContextCompat.getColor(ChatActivity.this, air.com.fentenex.moovz.R.color.light_primary));
                        holder.translateIcon.setImageResource(air.com.fentenex.moovz.R.drawable.ic_translate);
                    }
                }

                // These types replace the bubble with a white background and dark time text.
                if (message.getType().equals("fast_video") || message.getType().equals("emoji") || message.getType().equals("typing")) {
                    holder.innerBubbleLo.setBackgroundColor(ContextCompat.getColor(ChatActivity.this, com.fentenex.core.R.color.white));
                    holder.timeAgo.setTextColor(ContextCompat.getColor(ChatActivity.this, com.fentenex.core.R.color.dark));
                }

                if (message.getType().equals("timeDistance")) {
                    holder.innerBubbleLo.setVisibility(View.GONE);
                    holder.userTextLO.setVisibility(View.VISIBLE);
                    // Divider rows: a null created time counts as 0; more than a day ago, after
                    // shifting by the zone offset, shows a relative span, otherwise "Today".
                    long time = message.getCreated() == null ? 0 : DataManager.FORMATTERXUTC.parseMillis(message.getCreated());
                    if (System.currentTimeMillis() - (time + TimeZone.getDefault().getOffset(time)) > DateUtils.DAY_IN_MILLIS) {
                        holder.userText.setText(DateUtils.getRelativeTimeSpanString(time + TimeZone.getDefault().getOffset(time)));
                    } else {
                        holder.userText.setText("Today");
                    }

                } else {
                    holder.innerBubbleLo.setVisibility(View.VISIBLE);
                    holder.userTextLO.setVisibility(View.GONE);
                }
                //progressbar
                holder.attachmentProgressBar.setVisibility(message.isLoading() ? View.VISIBLE : View.GONE);

                //text
                holder.textSecondary.setVisibility(View.GONE);
                // The translated text replaces the original while isTranslated is set.
                holder.text.setText(message.isTranslated() ? message.getTranslatedDescription() : message.getText());

                //users links
                if (message.getUserLinks() != null) {
                    // Each nickname is searched from the end of the previous span, so repeated
                    // names link in order. Example: "hi ana and bo" with links ana and bo gives
                    // spans 3 to 6 and 11 to 13. A nickname not found keeps start 0, and end is
                    // clamped to the text length.
                    String text = holder.text.getText().toString();
                    SpannableString spannableString = new SpannableString(text);
                    int from = 0;
                    for (final UserLink link : message.getUserLinks()) {
                        int start = 0, end;
                        String searchString = link.getNickname();

                        if (text.indexOf(searchString, from) >= 0)
                            start = text.indexOf(searchString, from);

                        if (start + searchString.length() <= text.length())
                            end = start + searchString.length();
                        else
                            end = text.length();

                        spannableString.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View view) {
                                googleAnalyticsSendEvent("Conversation","userTag", null);

                                // A link to the current user's own uid opens the own-profile
                                // screen.
                                Intent intent = new Intent(ChatActivity.this, mPreferenceManager.getString("uid","").equals(link.getUserId()) ? ProfileMyActivity.class : ProfileActivity.class);
                                intent.putExtra("Profile", new ProfileItem(link.getUserId(), link.getNickname(),link.getPictureId(), (short) 0, (short) 0, (short) 0, 0, null, link.getCountryCode(), false, false, false, false, false, null, 0, 0, null, 0, 0, 0, new int[0]));
                                startActivity(intent);
                            }
                        }, start, end, 0);
                        from = end;
                    }
                    holder.text.setText(spannableString);
                    holder.text.setMovementMethod(new LinkMovementMethod());
                }

                //links
                Linkify.addLinks(holder.text, Linkify.ALL);

                // After the Linkify.ALL pass, hashtag and app-scheme spans are added; the hashtag
                // click listener is set on LinkifyHash itself on every bind.
                LinkifyHash.addLinks(holder.text, DataManager.mTagMatcher, null);

                LinkifyHash.addLinks(holder.text, Regex.SCHEME_PATTEN, "moovz://");

                LinkifyHash.setListener(new ILinkifyHashListener() {
                    @Override
                    public void onHashClicked(String tag) {
                        googleAnalyticsSendEvent("Conversation","Hashtag", null);
                        Intent intent = new Intent(ChatActivity.this, MomentActivity.class);
                        intent.putExtra("HashTag", tag);
                        startActivity(intent);
                    }
                });

                // Long press copies the original text, not the translation, and returns false.
                holder.text.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Moovz chat", message.getText());
                        clipboard.setPrimaryClip(clip);
                        mDataManager.playSound(-1, 1);
                        Toast.makeText(ChatActivity.this, getString(air.com.fentenex.moovz.R.string.copy_message), Toast.LENGTH_SHORT).show();
                        return false;
                    }
                });

                //time
                try {
                    // Timestamps older than a day show date and time, newer ones only the time; a
                    // parse failure is logged and leaves the view's previous text.
                    long time = DataManager.FORMATTERXUTC.parseMillis(message.getCreated());
                    if (System.currentTimeMillis() - time > DateUtils.DAY_IN_MILLIS)
                        holder.timeAgo.setText(TextUtils.isEmpty(message.getCreated()) ? "" : mFormat.format(new Date(time)));
                    else
                        holder.timeAgo.setText(TextUtils.isEmpty(message.getCreated()) ? "" : mFormatShort.format(new Date(time)));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                switch (message.getType()) {
                    // Text rows hide the attachment frame; the views inside it keep their last
                    // state but are hidden with it.
                    case "chat":
                        //text
                        holder.text.setVisibility(View.VISIBLE);
                        holder.attachmentLO.setVisibility(View.GONE);
                        break;
                    case "image":
                    case "one_time_image":
                        holder.attachmentLO.setVisibility(View.VISIBLE);
                        holder.image.setVisibility(View.VISIBLE);
                        holder.videoLO.setVisibility(View.GONE);
                        holder.audioLO.setVisibility(View.GONE);
                        holder.mapView.setVisibility(View.GONE);
                        holder.attachmentOverlay.setVisibility(View.GONE);
                        holder.text.setVisibility(View.GONE);

                        holder.image.clearColorFilter();
                        holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        // Fixed square of chat_image_size with center crop.
                        holder.image.setLayoutParams(new FrameLayout.LayoutParams(
                                getResources().getDimensionPixelSize(air.com.fentenex.moovz.R.dimen.chat_image_size),
                                getResources().getDimensionPixelSize(air.com.fentenex.moovz.R.dimen.chat_image_size)));
                        // A local bitmap marks a pending own upload and is shown directly;
                        // otherwise the image is fetched from s3_user_url, the owner's uid, the
                        // path for rel 3, the media name and the type's ending.
                        if (message.getBitmap() != null) {
                            holder.image.setImageBitmap(message.getBitmap());

                            // One-time items: own rows show a badge, partner rows are tinted and
                            // labelled.
                            if (message.getType().equals("one_time_image")) {
                                if (message.isMine()) {
                                    holder.attachmentOneTimeMine.setVisibility(View.VISIBLE);
                                    holder.attachmentOneTimeMine.bringToFront();
                                } else {
                                    holder.image.setColorFilter(ContextCompat.getColor(ChatActivity.this, air.com.fentenex.moovz.R.color.purple_transparent), PorterDuff.Mode.SRC_ATOP);
                                    holder.attachmentOneTime.setVisibility(View.VISIBLE);
                                    holder.attachmentOneTime.bringToFront();
                                }
                            }

                        } else if (!TextUtils.isEmpty(mConversation.getFromUserId()) && !TextUtils.isEmpty(message.getText())) {
                            holder.attachmentProgressBar.setVisibility(View.VISIBLE);
                            GlideRequest<Drawable> glideRequest = GlideApp.with(ChatActivity.this)
                                    .asDrawable()
                                    .error(air.com.fentenex.moovz.R.drawable.bg_placeholder_failed)
                                    .placeholder(air.com.fentenex.moovz.R.drawable.bg_placeholder_loading)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .centerCrop()
                                    .transition(DrawableTransitionOptions.withCrossFade());
                            glideRequest.load(mPreferenceManager.getString("s3_user_url", "") + (message.isMine() ? mPreferenceManager.getString("uid", "") : mConversation.getFromUserId()) + getURLRelParam(3) + message.getText() + getURLEnding(message.getType()))
                                    .listener(new RequestListener<Drawable>() {
                                        @Override
                                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                            // Returning false lets Glide show the error drawable;
                                            // the progress bar stays visible.
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                            // Returning true at the end tells Glide not to update
                                            // the target, so the drawable is set here by hand.
                                            holder.attachmentProgressBar.setVisibility(View.GONE);
                                            holder.image.setImageDrawable(resource);

                                            if (message.getType().equals("one_time_image")) {
                                                if (message.isMine()) {
                                                    holder.attachmentOneTimeMine.setVisibility(View.VISIBLE);
                                                    holder.attachmentOneTimeMine.bringToFront();
                                                } else {
                                                    holder.image.setColorFilter(ContextCompat.getColor(ChatActivity.this, air.com.fentenex.moovz.R.color.purple_transparent), PorterDuff.Mode.SRC_ATOP);
                                                    holder.attachmentOneTime.setVisibility(View.VISIBLE);
                                                    holder.attachmentOneTime.bringToFront();
                                                }
                                            }
                                            return true;
                                        }
                                    })
                                    .into(holder.image);
                        }
                        break;
                    case "one_time_video":
                    case "video":
                        holder.attachmentLO.setVisibility(View.VISIBLE);
                        holder.image.setVisibility(View.VISIBLE);
                        // Video rows show the thumbnail with the attachment overlay on top; the
                        // thumbnail is loaded with the image ending.
                        holder.attachmentOverlay.setVisibility(View.VISIBLE);
                        holder.videoLO.setVisibility(View.GONE);
                        holder.audioLO.setVisibility(View.GONE);
                        holder.mapView.setVisibility(View.GONE);
                        holder.text.setVisibility(View.GONE);

                        holder.image.clearColorFilter();
                        holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        holder.image.setLayoutParams(new FrameLayout.LayoutParams(
                                getResources().getDimensionPixelSize(air.com.fentenex.moovz.R.dimen.chat_image_size),
                                getResources().getDimensionPixelSize(air.com.fentenex.moovz.R.dimen.chat_image_size)));
                        if (message.getBitmap() != null) {
                            holder.image.setImageBitmap(message.getBitmap());

                            if (message.getType().equals("one_time_video")) {
                                if (message.isMine()) {
                                    holder.attachmentOneTimeMine.setVisibility(View.VISIBLE);
                                    holder.attachmentOneTimeMine.bringToFront();
                                } else {
                                    holder.image.setColorFilter(ContextCompat.getColor(ChatActivity.this, air.com.fentenex.moovz.R.color.purple_transparent), PorterDuff.Mode.SRC_ATOP);
                                    holder.attachmentOneTime.setVisibility(View.VISIBLE);
                                    holder.attachmentOneTime.bringToFront();
                                }
                            }

                        } else if (!TextUtils.isEmpty(mConversation.getFromUserId()) && !TextUtils.isEmpty(message.getText())) {
                            holder.attachmentProgressBar.setVisibility(View.VISIBLE);

                            GlideRequest<Drawable> glideRequest = GlideApp.with(ChatActivity.this)
                                    .asDrawable()
                                    .error(air.com.fentenex.moovz.R.drawable.bg_placeholder_failed)
                                    .placeholder(air.com.fentenex.moovz.R.drawable.bg_placeholder_loading)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .centerCrop()
                                    .transition(DrawableTransitionOptions.withCrossFade());
                            glideRequest.load(mPreferenceManager.getString("s3_user_url", "") + (message.isMine() ? mPreferenceManager.getString("uid", "") : mConversation.getFromUserId()) + getURLRelParam(3) + message.getText() + getURLEnding("image"))
                                    .listener(new RequestListener<Drawable>() {
                                        @Override
                                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                            holder.attachmentProgressBar.setVisibility(View.GONE);
                                            holder.image.setImageDrawable(resource);

                                            if (message.getType().equals("one_time_video")) {
                                                if (message.isMine()) {
                                                    holder.attachmentOneTimeMine.setVisibility(View.VISIBLE);
                                                    holder.attachmentOneTimeMine.bringToFront();
                                                } else {
                                                    holder.image.setColorFilter(ContextCompat.getColor(ChatActivity.this, air.com.fentenex.moovz.R.color.purple_transparent), PorterDuff.Mode.SRC_ATOP);
                                                    holder.attachmentOneTime.setVisibility(View.VISIBLE);
                                                    holder.attachmentOneTime.bringToFront();
                                                }
                                            }

                                            return true;
                                        }
                                    })
                                    .into(holder.image);
                        }
                        break;
                    case "heart":
                    case "emoji":
                        holder.attachmentLO.setVisibility(View.VISIBLE);
                        holder.image.setVisibility(View.VISIBLE);
                        holder.videoLO.setVisibility(View.GONE);
                        holder.audioLO.setVisibility(View.GONE);
                        holder.mapView.setVisibility(View.GONE);
                        holder.attachmentOverlay.setVisibility(View.GONE);

                        holder.text.setVisibility(View.GONE);
                        holder.attachmentProgressBar.setVisibility(View.GONE);

                        holder.image.clearColorFilter();
                        holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        holder.image.setLayoutParams(new FrameLayout.LayoutParams(
                                getResources().getDimensionPixelSize(air.com.fentenex.moovz.R.dimen.chat_emoji_size),
                                getResources().getDimensionPixelSize(air.com.fentenex.moovz.R.dimen.chat_emoji_size)));
                        // The message text names a drawable loaded as a GIF; emoji codes come from
                        // emoji_array.
                        Integer resource = getResources().getIdentifier(message.getText(), "drawable", getPackageName());
                        GlideApp.with(ChatActivity.this)
                                .asGif()
                                .load(resource)
                                .into(holder.image);
                        break;
                    // Voice message row. A new MediaPlayer and Handler are created when the row
                    // shows another message; a redraw of the same message keeps them. The first tap sets the source and prepares it asynchronously; later taps
                    // only pause or resume.
                    case "fast_voice":
                        holder.attachmentLO.setVisibility(View.VISIBLE);
                        holder.audioLO.setVisibility(View.VISIBLE);

                        holder.attachmentOverlay.setVisibility(View.GONE);
                        holder.image.setVisibility(View.GONE);
                        holder.videoLO.setVisibility(View.GONE);
                        holder.mapView.setVisibility(View.GONE);
                        holder.text.setVisibility(View.GONE);
                        // A player already present here belongs to this message (the release check
                        // above guarantees it), so its state is kept.
                        if (holder.audioPlayer != null) break;
                        // Handler and player are created per bound message and stored on the
                        // holder so releaseAudioPlayer can stop them.
                        final Handler handler = new Handler();
                        holder.audioHandler = handler;
                        holder.audioMessage = message;

                        holder.isMuted = true;
                        holder.audioPlay.setImageResource(message.isMine() ? air.com.fentenex.moovz.R.drawable.btn_soundrecorder_play_white : air.com.fentenex.moovz.R.drawable.btn_soundrecorder_play_gray);
                        holder.audioCurrTime.setTextColor(ContextCompat.getColor(ChatActivity.this, message.isMine() ? com.fentenex.core.R.color.white : com.fentenex.core.R.color.grey4));
                        holder.audioTotalTime.setTextColor(ContextCompat.getColor(ChatActivity.this, !message.isMine() ? com.fentenex.core.R.color.grey4 : com.fentenex.core.R.color.white));
                        holder.audioCurrTime.setText("00:00");
                        // Before playback the total comes from the stored length in seconds, so 3
                        // shows "00:03"; onPrepared replaces it with the real duration.
                        holder.audioTotalTime.setText(timeFormat.format(new Date(message.getFileLength() * 1000L)));
                        holder.audioSB.setThumb(ContextCompat.getDrawable(ChatActivity.this, message.isMine() ? air.com.fentenex.moovz.R.drawable.seekbar_thumb_white : air.com.fentenex.moovz.R.drawable.seekbar_thumb_grey));
                        holder.audioSB.setProgressDrawable(ContextCompat.getDrawable(ChatActivity.this, message.isMine() ? air.com.fentenex.moovz.R.drawable.seekbar_progress_right : air.com.fentenex.moovz.R.drawable.seekbar_progress_left));
                        final MediaPlayer audioMediaPlayer = new MediaPlayer();
                        holder.audioPlayer = audioMediaPlayer;
                        holder.audioPlay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // First tap, or first after completion: start the progress ticker,
                                // set the source, attach the listeners and prepare asynchronously.
                                if (holder.isMuted) {
                                    holder.isMuted = false;
                                    holder.attachmentProgressBar.setVisibility(View.VISIBLE);

                                    // The ticker reposts itself every 100 ms and updates only
                                    // while playing; only completion or releaseAudioPlayer removes
                                    // it.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (audioMediaPlayer != null && audioMediaPlayer.isPlaying() && holder.audioSB != null) {
                                                holder.audioSB.setProgress(audioMediaPlayer.getCurrentPosition());
                                                holder.audioCurrTime.setText(timeFormat.format(new Date(audioMediaPlayer.getCurrentPosition())));
                                            }
                                            handler.postDelayed(this, 100);
                                        }
                                    }, 100);

                                    try {
                                        // A pending own voice note plays from the local capture
                                        // file; otherwise from the uploaded URL.
                                        if (message.isLoading())
                                            audioMediaPlayer.setDataSource(mAudioFile.getPath());
                                        else
                                            audioMediaPlayer.setDataSource(mPreferenceManager.getString("s3_user_url", "") + (message.isMine() ? mPreferenceManager.getString("uid", "") : mConversation.getFromUserId()) + getURLRelParam(3) + message.getText() + getURLEnding(message.getType()));

                                        audioMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                            @Override
                                            public void onPrepared(MediaPlayer mp) {
                                                // The seek bar's range is the prepared duration in
                                                // milliseconds, the same unit getCurrentPosition
                                                // reports.
                                                holder.audioSB.setMax(mp.getDuration());
                                                holder.audioTotalTime.setText(timeFormat.format(new Date(mp.getDuration())));
                                                holder.audioPlay.setImageResource(message.isMine() ? air.com.fentenex.moovz.R.drawable.btn_soundrecorder_pause_white : air.com.fentenex.moovz.R.drawable.btn_soundrecorder_pause_gray);
                                                try {
                                                    mp.start();
                                                } catch (IllegalStateException e) {
                                                    e.printStackTrace();
                                                }
                                                // For a pending note the progress bar is left as it
                                                // is.
                                                if (!message.isLoading())
                                                    holder.attachmentProgressBar.setVisibility(View.GONE);
                                            }
                                        });

                                        audioMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                            @Override
                                            public void onCompletion(MediaPlayer mp) {
                                                // Completion stops the ticker and resets the player
                                                // to idle so a later tap can set the source again,
                                                // then restores the play state.
                                                handler.removeCallbacksAndMessages(null);
                                                try {
                                                    mp.stop();
                                                    mp.reset();
                                                } catch (IllegalStateException e) {
                                                    e.printStackTrace();
                                                }
                                                holder.audioPlay.setImageResource(message.isMine() ? air.com.fentenex.moovz.R.drawable.btn_soundrecorder_play_white : air.com.fentenex.moovz.R.drawable.btn_soundrecorder_play_gray);
                                                holder.audioSB.setProgress(0);
                                                holder.audioCurrTime.setText("00:00");
                                                holder.isMuted = true;
                                            }
                                        });

                                        holder.audioSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                            @Override
                                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                                // Only user drags seek; the ticker's own setProgress
                                                // calls report fromUser as false.
                                                if (audioMediaPlayer != null && fromUser)
                                                    audioMediaPlayer.seekTo(progress);
                                            }

                                            @Override
                                            public void onStartTrackingTouch(SeekBar seekBar) {
                                            }

                                            @Override
                                            public void onStopTrackingTouch(SeekBar seekBar) {
                                            }
                                        });
                                        audioMediaPlayer.prepareAsync();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // Later taps toggle pause and resume.
                                    if (audioMediaPlayer != null) {
                                        if (audioMediaPlayer.isPlaying()) {
                                            audioMediaPlayer.pause();
                                            holder.audioPlay.setImageResource(message.isMine() ? air.com.fentenex.moovz.R.drawable.btn_soundrecorder_play_white : air.com.fentenex.moovz.R.drawable.btn_soundrecorder_play_gray);
                                        } else {
                                            audioMediaPlayer.start();
                                            holder.audioPlay.setImageResource(message.isMine() ? air.com.fentenex.moovz.R.drawable.btn_soundrecorder_pause_white : air.com.fentenex.moovz.R.drawable.btn_soundrecorder_pause_gray);
                                        }
                                    }
                                }
                            }
                        });

                        break;
                    case "typing":
                        holder.attachmentLO.setVisibility(View.VISIBLE);
                        holder.image.setVisibility(View.VISIBLE);
                        holder.videoLO.setVisibility(View.GONE);
                        holder.audioLO.setVisibility(View.GONE);
                        holder.mapView.setVisibility(View.GONE);

                        holder.text.setVisibility(View.GONE);
                        holder.timeAgo.setVisibility(View.GONE);
                        holder.attachmentProgressBar.setVisibility(View.GONE);
                        holder.attachmentOverlay.setVisibility(View.GONE);

                        holder.image.clearColorFilter();
                        holder.image.setLayoutParams(new FrameLayout.LayoutParams(
                                getResources().getDimensionPixelSize(air.com.fentenex.moovz.R.dimen.chat_typing_width),
                                getResources().getDimensionPixelSize(air.com.fentenex.moovz.R.dimen.chat_typing_height)));

                        // The typing frame is chosen by the letter setTyping cycles through; any
                        // other text shows the first frame.
                        switch (message.getText()) {
                            case "a":
                                GlideApp.with(ChatActivity.this)
                                        .asGif()
                                        .load(air.com.fentenex.moovz.R.drawable.type_a)
                                        .into(holder.image);
                                break;
                            case "b":
                                GlideApp.with(ChatActivity.this)
                                        .asGif()
                                        .load(air.com.fentenex.moovz.R.drawable.type_b)
                                        .into(holder.image);
                                break;
                            case "c":
                                GlideApp.with(ChatActivity.this)
                                        .asGif()
                                        .load(air.com.fentenex.moovz.R.drawable.type_c)
                                        .into(holder.image);
                                break;
                            default:
                                GlideApp.with(ChatActivity.this)
                                        .asGif()
                                        .load(air.com.fentenex.moovz.R.drawable.type_a)
                                        .into(holder.image);
                                break;
                        }
                        break;
                    case "fast_video":
                        holder.attachmentLO.setVisibility(View.VISIBLE);
                        holder.videoLO.setVisibility(View.VISIBLE);
                        holder.videoOverlay.setVisibility(View.VISIBLE);
                        holder.image.setVisibility(View.GONE);
                        holder.audioLO.setVisibility(View.GONE);
                        holder.attachmentOverlay.setVisibility(View.GONE);
                        holder.mapView.setVisibility(View.GONE);
                        holder.text.setVisibility(View.GONE);

                        holder.isMuted = true;
                        holder.videoOverlay.setStrokeColor(ContextCompat.getColorStateList(ChatActivity.this, message.isMine() ? air.com.fentenex.moovz.R.color.primary : com.fentenex.core.R.color.grey1));
                        // Fast video plays muted in a loop, because the completion listener mutes
                        // and restarts it. A pending one plays from the local capture file.
                        if (message.isLoading()) {
                            try {
                                holder.video.requestFocus();
                                holder.video.setDataSource(ChatActivity.this, Uri.fromFile(mVideoFile));
                                holder.video.prepareAsync(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mp) {
                                        mp.setVolume(0, 0);
                                        holder.video.start();
                                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                            @Override
                                            public void onCompletion(MediaPlayer mp) {
                                                mp.setVolume(0, 0);
                                                holder.isMuted = true;
                                                holder.video.start();
                                            }
                                        });
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (!TextUtils.isEmpty(mConversation.getFromUserId()) && !TextUtils.isEmpty(message.getText())) {
                            try {
                                Log.e(TAG, "Creating FastVideo cell " + position);
                                holder.video.requestFocus();
                                holder.video.setDataSource(ChatActivity.this, Uri.parse(mPreferenceManager.getString("s3_user_url", "") + (message.isMine() ? mPreferenceManager.getString("uid", "") : mConversation.getFromUserId()) + getURLRelParam(3) + message.getText() + getURLEnding(message.getType())));
                                holder.video.prepareAsync(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mp) {
                                        mp.setVolume(0, 0);
                                        holder.video.start();
                                        holder.attachmentProgressBar.setVisibility(View.GONE);
                                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                            @Override
                                            public void onCompletion(MediaPlayer mp) {
                                                mp.setVolume(0, 0);
                                                holder.isMuted = true;
                                                holder.video.start();
                                            }
                                        });
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // A tap toggles sound; unmuting restarts from the beginning.
                        holder.videoLO.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (holder.isMuted) {
                                    holder.video.setVolume(1, 1);
                                    holder.video.seekTo(0);
                                } else {
                                    holder.video.setVolume(0, 0);
                                }
                                holder.isMuted = !holder.isMuted;
                            }
                        });
                        break;
                    case "location":
                        //text
                        holder.text.setVisibility(View.VISIBLE);
                        // The address text shows with the map.
                        holder.text.setText(message.getAddress());

                        if (holder.mapView != null) {
                            holder.mapView.setVisibility(View.VISIBLE);

                            holder.attachmentLO.setVisibility(View.VISIBLE);
                            holder.attachmentProgressBar.setVisibility(View.VISIBLE);

                            holder.image.setVisibility(View.GONE);
                            holder.videoLO.setVisibility(View.GONE);
                            holder.audioLO.setVisibility(View.GONE);
                            holder.attachmentOverlay.setVisibility(View.GONE);

                            // MapView needs onCreate before getMapAsync; the map then shows a
                            // marker at the message's coordinates at zoom 15 and hides the
                            // spinner.
                            holder.mapView.onCreate(null);
                            holder.mapView.getMapAsync(new OnMapReadyCallback() {
                                @Override
                                public void onMapReady(GoogleMap googleMap) {
                                    MapsInitializer.initialize(getApplicationContext());
                                    googleMap.addMarker(new MarkerOptions().position(new LatLng(message.getLatitude(), message.getLongitude())).title(message.getAddress()));
                                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(message.getLatitude(), message.getLongitude()), 15));
                                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                                    holder.attachmentProgressBar.setVisibility(View.GONE);
                                }
                            });
                        }
                        break;
                    case "unknown":
                        // Unknown rows get their own bubble and a secondary line that opens this
                        // app's store page.
                        holder.innerBubbleLo.setBackgroundResource(air.com.fentenex.moovz.R.drawable.bg_chat_left_unknown);

                        holder.text.setVisibility(View.VISIBLE);
                        holder.text.setTextColor(ContextCompat.getColor(ChatActivity.this, com.fentenex.core.R.color.white));
                        holder.attachmentLO.setVisibility(View.GONE);

                        holder.textSecondary.setVisibility(View.VISIBLE);
                        holder.textSecondary.setText(Html.fromHtml(getString(air.com.fentenex.moovz.R.string.chat_unknown_text)));

                        holder.textSecondary.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The store app is tried first; when no activity handles that
                                // intent, the web store page opens instead.
                                String packageName = getPackageName();
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                                }
                            }
                        });
                        break;
                }
            }
            return v;
        }

    }

}
