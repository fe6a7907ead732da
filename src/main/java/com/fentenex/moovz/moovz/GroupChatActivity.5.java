package com.fentenex.moovz.moovz;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import air.com.interactech.moovz.R;
import com.fentenex.moovz.managers.ChatConnectionManager;
import com.fentenex.moovz.managers.DataManager;
import com.fentenex.moovz.model.ChatConversationItem;
import com.fentenex.moovz.model.ConversationMessage;
import com.fentenex.moovz.model.ConversationMessages;
import com.fentenex.moovz.model.SystemEvent;
import com.fentenex.moovz.model.Translation;
import com.fentenex.moovz.model.UserLink;
import com.fentenex.moovz.utility.ItemDecorationGridSpacing;
import com.fentenex.moovz.utility.Recording.video.AdaptiveSurfaceView;
import com.fentenex.moovz.utility.Recording.video.CaptureLayerView;
import com.fentenex.moovz.utility.jazzylistview.JazzyListView;
import com.fentenex.moovz.utility.tokenization.MoovzTokenizer;
import com.fentenex.moovz.utility.tokenization.MoovzTokenizerConfig;
import com.fentenex.moovz.utility.xmpp.IncomingChatMessageListener;
import com.linkedin.android.spyglass.suggestions.SuggestionsResult;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.QueryToken;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import com.linkedin.android.spyglass.ui.MentionsEditText;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.MessageListener;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Group chat screen. It receives SystemEvent, ConversationMessages and Translation objects over
 * EventBus and supplies mention suggestions to the text field.
 */
public class GroupChatActivity extends MoovzBaseActivity implements QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager {

    private static final String TAG = GroupChatActivity.class.getSimpleName();

    private ChatConversationItem mConversation;
    private ConversationMessages mConversationMessages;
    private List<UserLink> mLinks;
    private UserLink.PersonLoader people;

    private JazzyListView mChatListView;
    private GroupChatAdapter mChatAdapter;
    private RecyclerView mUserListView;
    private PersonMentionAdapter mUserAdapter;
    private RecyclerView mEmojiKB;
    private ImageButton mChatScroll;
    private LinearLayout mPresenceBar;

    private LinearLayout mChatTextBar;
    private FrameLayout mChatActionsBarLO;
    private LinearLayout mChatActionsBar;
    private LinearLayout mChatTrashLO;

    private MentionsEditText mText;
    private ImageButton mTrash;
    private LinearLayout mTrashTextLO;
    private TextView mTrashTime;
    private TextView mTrashText;
    private ImageButton mSend;

    private ImageButton mAttachment;
    private ImageButton mLocation;
    private ImageButton mQuickVideo;
    private ImageButton mQuickAudio;
    private ImageButton mEmoticon;
    private FrameLayout mCameraLO;

    private AdaptiveSurfaceView mSurfaceView;
    private CaptureLayerView mCaptureLayerView;

    private Handler mHandler;
    private Handler mQueryHandler;
    private QueryToken mCurrentQueryToken;

    private CircularProgressBar mProgressBar;

    private ImageView mTitleImage;
    private TextView mTitleTextView;
    private TextView mMembers;

    private Menu mMenu;

    private boolean mIsAdmin;
    /**
     * While true, message updates leave the spinner visible. Case 56 clears it.
     */
    private boolean mGettingMediaLock;
    /**
     * Upload type passed to requestUploadEnd.
     */
    private String mSendingMessageType = "image";

    private String mFileId;
    private String mFilePath;

    /**
     * Text used for the local copy when a send is confirmed.
     */
    private String mLastSentText;
    private boolean isLoadingMore;

    private MessageListener mMessageListener;
    private ChatConnectionManager mChatConnectionManager;
    private IncomingChatMessageListener mSingleChatListener;

    private File mVideoThumb;

    /**
     * Delivered on the posting thread, which need not be the main thread. The failure, media and
     * connection cases therefore post their view work with runOnUiThread. Any exception is
     * swallowed, so the base handler at the end always runs.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(final SystemEvent event) {
        Log.w(TAG, "onEvent " + event);

        try {
            switch (event.getEvent()) {

                case 23:
                    showGeneralErrorDialog(getString(R.string.delete_this_conversation), "We couldn't delete this conversation", 0);
                    break;

                case 22:
                    finishWithResult(true);
                    break;

                case 45:
                    try {
                        people = new UserLink.PersonLoader(new JSONArray(event.getExtraData()));
                        mUserAdapter.notifyDataSetChanged();

                        // Suggestions are recomputed for the current token so an open list shows
                        // the newly loaded people.
                        List<UserLink> suggestions = people.getSuggestions(mCurrentQueryToken);
                        SuggestionsResult result = new SuggestionsResult(mCurrentQueryToken, suggestions);
                        onReceiveSuggestionsResult(result, "user_link");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                case 20:
                    // The confirmed message takes the last sent text, or empty if none. The input
                    // is cleared and sending re-enabled only after this confirmation.
                    String messageText = mLastSentText != null ? mLastSentText : "";
                    ConversationMessage msg = new ConversationMessage(event.getExtraData(), messageText, "groupchat", DataManager.FORMATTERUTC.format(new Date()), true, false);
                    mDataManager.convertToReadable(msg);

                    mConversationMessages.addGroupMessage(msg, true, false);
                    mChatAdapter.notifyDataSetChangedAndSCroll();

                    mDataManager.playSound(4, 1);

                    mText.setText("");
                    mSend.setEnabled(true);

                    break;

                // Sending or uploading failed
                case 21:
                case 53:
                case 55:
                    runOnUiThread(new Runnable() {
                        public void run() {
                            mDataManager.playSound(-1, 1);
                            mSend.setEnabled(true);
                            releaseActionButtons();
                            // Only these two enum values add the "cannot accept" notice. Every
                            // failure plays the sound and frees the buttons.
                            if (event.getEnumValue() == 5 ||
                                    event.getEnumValue() == 3) {
                                showShutterMessage(null, getString(R.string.user_can_not_accept_your_message), 0, 0, null, null, null);
                            }
                        }
                    });


                    break;

                case 52:
                    mFileId = event.getExtraData();
                    // mFilePath must already name the file being sent. The id is kept for the end
                    // request in case 54.
                    mDataManager.requestUploadFileChunked(new File(mFilePath), mFileId);
                    break;

                case 54:
                    mDataManager.requestUploadEnd(new File(mFilePath), null, mFileId, mSendingMessageType, "group-chat", null, mConversation.getGroupItem().getGroupId(), mVideoThumb, true);
                    // Cleared so the next upload does not carry this thumbnail.
                    mVideoThumb = null;
                    break;

                case 56:
                    runOnUiThread(new Runnable() {
                        public void run() {
                            releaseActionButtons();
                            mGettingMediaLock = false;
                            for (ConversationMessage current : mConversationMessages.getGroupMessages()) {
                                if (current.isLoading() && current.isMine()) {
                                    try {
                                        // Extra data is "type,text". For example, "image,abc"
                                        // gives type "image" and text "abc". Only the first of our
                                        // own loading messages that sends without throwing is
                                        // updated. A failure moves on to the next candidate.
                                        current.setType(event.getExtraData().split(",")[0]);
                                        current.setText(event.getExtraData().split(",")[1]);
                                        // A fresh id is set before sending so the sent message and
                                        // the local row share it.
                                        current.setId(UUID.randomUUID().toString());
                                        mChatConnectionManager.sendGroupAttachmentMessage(current.getType(), current.getText(), current.getId(), current.getFileLength());
                                        current.setLoading(false);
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

                case 76:
                case 78:
                    finishWithResult(true);
                    break;

                case 77:
                case 79:
                    mProgressBar.setVisibility(View.GONE);
                    break;

                case 200:
                case 202:
                case 203:
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Log.e(TAG, "Received xmpp connection event " + event.getEvent());
                            mSend.setEnabled(false);
                            // Sticky events are removed once handled so re-registering does not
                            // replay a stale connection state.
                            EventBus.getDefault().removeStickyEvent(event);
                        }
                    });
                    break;

                case 201:
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Log.e(TAG, "Received xmpp connection event XMPP_AUTHENTICATED");
                            mSend.setEnabled(true);
                            if (mConversation != null && mConversation.getGroupItem() != null)
                                mChatConnectionManager.createGroupChat(mConversation.getGroupItem().getGroupId(), mMessageListener, mSingleChatListener);
                            EventBus.getDefault().removeStickyEvent(event);
                        }
                    });
                    break;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onMessageEvent(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final ConversationMessages messages) {
        // While a media send holds the lock, the spinner stays visible.
        if(!mGettingMediaLock)
            mProgressBar.setVisibility(View.GONE);

        if (messages != null) {
            int lastMessageCount = 0;
            int lastMessageCountBeforeUpdate = 0;

            int firstVisiblePosition = 0;
            int y = 0;
            if (mConversationMessages != null && 
                    mConversationMessages.getGroupMessages() != null && 
                    mConversationMessages.getGroupMessages().size() > 0) {

                lastMessageCount = mConversationMessages.getGroupMessages().size();
                firstVisiblePosition = mChatListView.getFirstVisiblePosition();
                View v = mChatListView.getChildAt(0);
                y = (v == null) ? 0 : (v.getTop() - mChatListView.getPaddingTop());
            }

            if (messages.getGroupMessages().size() > 0) {
                // Counted before the merge below, so this is the size of the incoming page alone,
                // which is how far earlier positions shift.
                lastMessageCountBeforeUpdate = messages.getGroupMessages().size();
            }

            // The loaded messages are merged into the incoming object, which then replaces
            // mConversationMessages. Null is passed when nothing is loaded yet. Dividers are added
            // after the merge so they cover the combined list.
            messages.addGroupMessages(((mConversationMessages == null || 
                    mConversationMessages.getGroupMessages() == null) ? null : 
                    mConversationMessages.getGroupMessages()), true, true);
            messages.addGroupChatTimeDividers();
            // Keeps later size() and iteration calls from failing on a null list.
            if(messages.getGroupMessages() == null)
                messages.setGroupMessages(new ArrayList<ConversationMessage>());

            mConversationMessages = messages;
            mChatAdapter.notifyDataSetChanged();

            // Paged updates restore the scroll position; unpaged ones may play the new message
            // sound.
            if (mConversationMessages.isPaged()) {
                // The position is restored only when both the old list and the incoming page were
                // non-empty. isLoadingMore is reset only here.
                if (lastMessageCount > 0 && lastMessageCountBeforeUpdate > 0) {

                    // Keep the previously visible message in place after older ones were prepended
                    final int positionToSelect = firstVisiblePosition + lastMessageCountBeforeUpdate;
                    // y is the first row's top minus the list padding, so it is zero or negative
                    // when that row is partly scrolled off. Example: row 3 is first visible at y =
                    // -40 and a page of 20 older messages arrives; row 23 is selected at -40,
                    // keeping the same message in view.
                    final int yOffset = y;

                    if (Build.VERSION.SDK_INT >= 21) {
                        mChatListView.setSelectionFromTop(positionToSelect, yOffset);
                    }
                    isLoadingMore = false;
                }
            } else if(mConversationMessages.getGroupMessages().size() - lastMessageCount > 0 && lastMessageCount > 0){
                mDataManager.playSound(1, 1);
            }

            updateActionBar();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Translation translation) {
        for (int i = 0; i < mConversationMessages.getGroupMessages().size(); i++) {
            ConversationMessage msg = mConversationMessages.getGroupMessages().get(i);
            if (msg.getId().equals(translation.getId())) {
                msg.setTranslatedDescription(translation.getText());
                msg.setTranslated(true);
                mChatAdapter.notifyDataSetChanged();

                final int position = i;
                // Delayed 100 ms so the list has rebound after notifyDataSetChanged before the
                // single row is refreshed. Only the first message with a matching id is updated.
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
        super.onNewIntent(intent);

        Log.w(TAG, "Received Intent");

        // setIntent comes first so handleIntent reads the new extras. initUI then rebuilds the
        // adapters and disables sending again.
        setIntent(intent);
        handleIntent();
        initUI();
        initButtons();
    }

    private void handleIntent() {
        Intent intent = getIntent();

        mConversation = (ChatConversationItem) intent.getSerializableExtra("GroupConversation");

        if (mConversation == null) {
            // Finishing does not return. The code below still runs, so mConversationMessages is
            // never left null.
            finishWithResult(false);
        } else if (mConversation.getGroupItem() != null &&
                   !TextUtils.isEmpty(mConversation.getGroupItem().getGroupId())) {

            // Cancel notification
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(getApplicationContext().NOTIFICATION_SERVICE);
            // The notification id is the hash of the group id parsed as a UUID. A group id that is
            // not UUID-formatted makes fromString throw IllegalArgumentException.
            notificationManager.cancel(ParcelUuid.fromString(mConversation.getGroupItem().getGroupId()).hashCode());

            if (intent.getBooleanExtra("LoadGroup", false))
                mDataManager.requestGroupInfo(mConversation.getGroupItem().getGroupId());

            // The user is admin only when the admin id equals the stored "uid". A missing admin id
            // means not admin.
            mIsAdmin = mConversation.getGroupItem().getGroupAdminId() != null && mConversation.getGroupItem().getGroupAdminId().equals(mPreferenceManager.getString("uid", ""));
        }

        // An existing message list is kept when a new intent arrives.
        if(mConversationMessages == null)
            mConversationMessages = new ConversationMessages(null, new ArrayList<ConversationMessage>(), false, 0, null, null);

    }

    /**
     * Binds views, mention tokenizing and the custom action bar. Called again on every new intent.
     */
    private void initUI() {
        mChatListView = (JazzyListView) findViewById(R.id.chat_listview);
        mUserListView = (RecyclerView) findViewById(R.id.chat_userlist);
        mChatScroll = (ImageButton) findViewById(R.id.chat_scroll);
        mPresenceBar = (LinearLayout) findViewById(R.id.chat_presence_bar);

        mEmojiKB = (RecyclerView) findViewById(R.id.chat_emoji_grid);

        mCameraLO = (FrameLayout) findViewById(R.id.chat_camera_lo);
        mSurfaceView = (AdaptiveSurfaceView) findViewById(R.id.chat_camera_asv);
        mCaptureLayerView = (CaptureLayerView) findViewById(R.id.chat_camera_layer);

        mChatTextBar = (LinearLayout) findViewById(R.id.chat_bottom_text_lo);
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

        mSend = (ImageButton) findViewById(R.id.chat_send_button);
        mText = (MentionsEditText) findViewById(R.id.chat_edittext);

        mProgressBar = (CircularProgressBar) findViewById(R.id.chat_progressbar);

        mText.setTypeface(regular);
        mTrashTime.setTypeface(regular);
        mTrashText.setTypeface(regular);

        mPresenceBar.setVisibility(View.GONE);
        mChatAdapter = new GroupChatAdapter();
        mChatListView.setAdapter(mChatAdapter);

        mEmojiKB.addItemDecoration(new ItemDecorationGridSpacing(3, 20, true));

        mQueryHandler = new Handler();
        mLinks = new ArrayList<UserLink>();
        people = new UserLink.PersonLoader(getResources());
        MoovzTokenizerConfig.Builder builder = new MoovzTokenizerConfig.Builder();
        // Query lengths that trigger suggestions come from preferences, defaulting to 2 for users
        // and 4 for hashtags.
        builder.setThresholdPrimary(mPreferenceManager.getInt("autosuggestions_user_min_key", 2));
        builder.setThresholdSecondary(mPreferenceManager.getInt("autosuggestions_hashtag_min_key", 4));
        mText.setTokenizer(new MoovzTokenizer(builder.build()));
        mText.setQueryTokenReceiver(this);
        mText.setSuggestionsVisibilityManager(this);

        mUserListView.setLayoutManager(new LinearLayoutManager(this));
        mUserAdapter = new PersonMentionAdapter(new ArrayList<UserLink>());
        mUserListView.setAdapter(mUserAdapter);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setElevation(0);

        View customView = LayoutInflater.from(this).inflate(R.layout.actionbar_groupchat, null);
        mTitleImage = (ImageView) customView.findViewById(R.id.actionbar_group_image);
        mTitleTextView = (TextView) customView.findViewById(R.id.actionbar_title);
        mMembers = (TextView) customView.findViewById(R.id.actionbar_text);

        mTitleTextView.setTypeface(regular);
        mMembers.setTypeface(regular);

        // Stays disabled until an authenticated connection event or a send confirmation enables
        // it.
        mSend.setEnabled(false);

        actionBar.setCustomView(customView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        actionBar.setDisplayShowCustomEnabled(true);

        mHandler = new Handler();
        updateActionBar();

        // Hide the action bar at the bottom while the keyboard is shown
        KeyboardVisibilityEvent.setEventListener(this, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                if (visible) {
                    mChatActionsBarLO.setVisibility(View.GONE);
                } else {
                    mChatActionsBarLO.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
