package com.fentenex.moovz.moovz;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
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
import com.fentenex.moovz.managers.DataManager;
import com.fentenex.moovz.model.ConversationItem;
import com.fentenex.moovz.model.ConversationMessage;
import com.fentenex.moovz.model.ConversationMessages;
import com.fentenex.moovz.model.Translation;
import com.fentenex.moovz.model.UserLink;
import com.fentenex.moovz.utility.ItemDecorationGridSpacing;
import com.fentenex.moovz.utility.Recording.video.AdaptiveSurfaceView;
import com.fentenex.moovz.utility.Recording.video.CaptureLayerView;
import com.fentenex.moovz.utility.jazzylistview.JazzyListView;
import com.fentenex.moovz.utility.tokenization.MoovzTokenizer;
import com.fentenex.moovz.utility.tokenization.MoovzTokenizerConfig;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import com.linkedin.android.spyglass.ui.MentionsEditText;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChatActivity extends MoovzBaseActivity implements QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager {
    private static final String TAG = ChatActivity.class.getSimpleName();

    private boolean isLoadingMore;
    private TextView mAgeLocationTextView;
    private ImageButton mAttachment;
    private FrameLayout mCameraLO;
    private CaptureLayerView mCaptureLayerView;
    private LinearLayout mChatActionsBar;
    private FrameLayout mChatActionsBarLO;
    private LinearLayout mChatRequestOverlayLo;
    private ImageButton mChatScroll;
    private LinearLayout mChatTextBar;
    private LinearLayout mChatTrashLO;
    private ImageButton mEmoticon;
    private boolean mGettingMediaLock;
    private ImageButton mLocation;
    private TextView mPresenceBar;
    private ImageView mProfileImage;
    private ImageButton mQuickAudio;
    private ImageButton mQuickVideo;
    private ImageButton mSend;
    private AdaptiveSurfaceView mSurfaceView;
    private MentionsEditText mText;
    private TextView mTitleTextView;
    private ImageButton mTrash;
    private TextView mTrashText;
    private LinearLayout mTrashTextLO;
    private TextView mTrashTime;

    private ConversationItem mConversation;
    private String mFilterType;

    private Handler mHandler;

    private JazzyListView mChatListView;

    private ChatAdapter mChatAdapter;
    private RecyclerView mUserListView;
    private PersonMentionAdapter mUserAdapter;
    private RecyclerView mEmojiKB;

    private ConversationMessages mConversationMessages;
    private CircularProgressBar mProgressBar;

    private TextView mAccept;
    private TextView mDecline;
    private boolean mIsRequest;
    private boolean mChatSwapped;

    private List<UserLink> mLinks;
    private UserLink.PersonLoader people;

    private Handler mQueryHandler;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final ConversationMessages conversationMessages) {
        // The spinner stays visible while mGettingMediaLock is set, even after a page of messages
        // arrives.
        if (!mGettingMediaLock) {
            mProgressBar.setVisibility(View.GONE);
        }
        if (conversationMessages != null) {
            // In a swapped chat the header fields are taken from the other user's data in each
            // response, so the action bar shows that user rather than the values passed in the
            // intent.
            if (mChatSwapped && mConversation != null) {
                mConversation.setFromUserNickname(conversationMessages.getOtherUserNickName());
                mConversation.setFromUserPictureId(conversationMessages.getOtherUserPictureId());
                mConversation.setFavorite(conversationMessages.isIsOtherFavorite());
                mConversation.setCountryCode(conversationMessages.getOtherProfile().getCountryCode());
                updateActionBar();
            }
            int toastCount = 0;
            int positionCount = 0;
            int visibleCount = 0;
            // Records the scroll anchor before the list changes: the old message count, the first
            // visible position, and that row's pixel offset below the top padding. The offset is
            // negative when the row is partly scrolled off.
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
            // The incoming page absorbs the messages already shown, or receives null when none are
            // shown yet. The merged object then replaces mConversationMessages, so earlier
            // messages are only kept through this merge.
            conversationMessages.addMessages((mConversationMessages != null && mConversationMessages.getMessages() != null) ? mConversationMessages.getMessages() : null, true, true);
            conversationMessages.addChatTimeDividers();
            mConversationMessages = conversationMessages;
            if (!TextUtils.isEmpty(mConversationMessages.getOtherUserLastReadTime())) {
                setLastReadTime(DataManager.FORMATTERX.parseMillis(mConversationMessages.getOtherUserLastReadTime()), false);
            }
            mChatAdapter.notifyDataSetChanged();
            if (mConversationMessages.isPaged()) {
                // keep the previously visible message in place after older messages are prepended
                if (toastCount > 0 && pageAmount > 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Example: the first visible row was 3 at offset -12 and 20 older messages
                        // came in, so row 23 is selected at -12 and the same message stays on
                        // screen.
                        mChatListView.setSelectionFromTop(positionCount + pageAmount, visibleCount);
                    }
                    // isLoadingMore is cleared only when a page added messages to a list that was
                    // already non-empty. An empty page leaves it set.
                    isLoadingMore = false;
                }
            } else {
                // A sound plays only when a non-paged update grows a list that already had
                // messages. For example, 10 before and 12 after plays it, while the first load
                // from 0 stays silent.
                if (mConversationMessages.getMessages().size() - toastCount > 0 && toastCount > 0) {
                    mDataManager.playSound(1, 1);
                }
            }
            mConversation.setLikeState(conversationMessages.getHeartType());
            updateActionBar();
            // Conversation state 7 shows the request overlay and hides the action bar, the same as
            // the IsRequest extra does in initUI.
            if (mConversationMessages.getConversationState() == 7) {
                mChatRequestOverlayLo.setVisibility(View.VISIBLE);
                mChatActionsBarLO.setVisibility(View.GONE);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final Translation translation) {
        // Only the first message whose id matches gets the translation, because of the break
        // below.
        for (int i = 0; i < mConversationMessages.getMessages().size(); i++) {
            final ConversationMessage conversationMessage = (ConversationMessage) mConversationMessages.getMessages().get(i);
            if (conversationMessage.getId().equals(translation.getId())) {
                conversationMessage.setTranslatedDescription(translation.getText());
                conversationMessage.setTranslated(true);
                mChatAdapter.notifyDataSetChanged();
                final int position = i;
                // The item refresh is posted 100 ms after notifyDataSetChanged. The final copy of
                // i lets the Runnable capture the index.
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
        // setIntent must come first because handleIntent reads getIntent(). Without it, the
        // activity would reload the old conversation.
        setIntent(intent);
        // handleIntent runs before initUI because initUI reads mIsRequest to decide whether to
        // show the request overlay.
        handleIntent();
        initUI();
        initButtons();
    }

    private void handleIntent() {
        final Intent intent = getIntent();
        // A missing ConversationItem extra leaves mConversation null, and the activity then
        // finishes with a false result.
        mConversation = (ConversationItem) intent.getSerializableExtra("ConversationItem");
        mFilterType = intent.getStringExtra("FilterType");
        mChatSwapped = intent.getBooleanExtra("IsSwapped", false);
        mIsRequest = intent.getBooleanExtra("IsRequest", false);

        // Starts each intent with an empty message list, using the current time in UTC format for
        // both timestamps. This means the next response merges against nothing.
        mConversationMessages = new ConversationMessages(new ArrayList<>(), null, false, 0, DataManager.FORMATTERUTC.format(new Date()), DataManager.FORMATTERUTC.format(new Date()));
        if (mConversation == null) {
            finishWithResult(false);
        } else {
            if (!TextUtils.isEmpty(mConversation.getFromUserId())) {
                NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                // The notification id is the hash of the sender's id parsed as a UUID, so
                // fromUserId must be UUID text or parsing throws IllegalArgumentException.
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
        mChatAdapter = new ChatAdapter();
        mChatListView.setAdapter(mChatAdapter);
        mEmojiKB.addItemDecoration(new ItemDecorationGridSpacing(3, 20, true));
        mQueryHandler = new Handler();
        mLinks = new ArrayList<>();
        people = new UserLink.PersonLoader(getResources());

        final MoovzTokenizerConfig.Builder builder = new MoovzTokenizerConfig.Builder();
        // The threshold values come from preferences, with defaults of 2 and 4 characters when
        // unset.
        builder.setThresholdPrimary(mPreferenceManager.getInt("autosuggestions_user_min_key", 2)); //number of typed characters for user get called
        builder.setThresholdSecondary(mPreferenceManager.getInt("autosuggestions_hashtag_min_key", 4)); //number of typed characters for hash get called
        mText.setTokenizer(new MoovzTokenizer(builder.build()));
        mText.setQueryTokenReceiver(this);
        mText.setSuggestionsVisibilityManager(this);
        mUserListView.setLayoutManager(new LinearLayoutManager(this));
        mUserAdapter = new PersonMentionAdapter(new ArrayList<>());
        mUserListView.setAdapter(mUserAdapter);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setElevation((float) 0);
        // The view is inflated with a null parent, so its XML root layout params are dropped. The
        // MATCH_PARENT params passed to setCustomView supply them instead.
        View actionBarView = LayoutInflater.from(this).inflate(R.layout.actionbar_chat, null);
        mProfileImage = (ImageView) actionBarView.findViewById(R.id.actionbar_profile_image);
        mTitleTextView = (TextView) actionBarView.findViewById(R.id.actionbar_title);
        mAgeLocationTextView = (TextView) actionBarView.findViewById(R.id.actionbar_text);
        // Send starts disabled.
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
        // Set last, so request mode overrides the default visibility of the bottom bars.
        if (mIsRequest) {
            mChatRequestOverlayLo.setVisibility(View.VISIBLE);
            mChatActionsBarLO.setVisibility(View.GONE);
        }
    }
}
