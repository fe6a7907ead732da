/*
 * Shows the user's chat inbox as one RecyclerView of a request header, one-on-one conversations,
 * group conversations and a group-suggestion strip, all read from a single ChatConversations model
 * that the nested adapter reads directly. Data arrives asynchronously. The activity asks
 * DataManager for pages on pull-to-refresh, when scrolled near the end, on each timer tick while
 * resumed, and after group suggestions arrive. The replies come back as EventBus events, which are
 * merged into the model, keep a type-0 header row at the top and redraw the list. Row actions such
 * as delete, block, leave, mute and follow send a request and change the local model at once,
 * without waiting for a reply. Child screens started for a result return new request counts or a
 * deleted conversation id, which onActivityResult writes back into the model; the model and the
 * rows' swipe states survive recreation through the saved instance state.
 */
package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baoyz.widget.PullRefreshLayout;
import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.fentenex.moovz.managers.DataManager;
import com.fentenex.moovz.model.ChatConversationItem;
import com.fentenex.moovz.model.ChatConversations;
import com.fentenex.moovz.model.ConversationItem;
import com.fentenex.moovz.model.ConversationMessage;
import com.fentenex.moovz.model.FeedItem;
import com.fentenex.moovz.model.GroupSuggestions;
import com.fentenex.moovz.model.ProfileItem;
import com.fentenex.moovz.model.SystemEvent;
import com.fentenex.moovz.model.UserLink;
import com.fentenex.moovz.utility.ILinkifyHashListener;
import com.fentenex.moovz.utility.ItemDecorationDivider;
import com.fentenex.moovz.utility.LinkifyHash;
import com.fentenex.moovz.utility.Regex;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConversationsActivity extends MoovzBaseActivity {

    private static final String TAG = ConversationsActivity.class.getSimpleName();
    /**
     * Request codes for screens started from the header rows and from opened chats;
     * onActivityResult matches them to decide which count or deletion to apply. Other launches in
     * this class use the literal 9307, for which onActivityResult has no branch of its own.
     */
    static final int		CONVERSATIONREQUEST_REQUEST		= 258;
    static final int		GROUPJOIN_REQUEST				= 259;
    static final int		GROUPINVITATION_REQUEST			= 260;
    static final int		CHAT_ACTIVITY_REQUEST			= 581;
    /**
     * Bundle key under which the whole conversation model is saved in onSaveInstanceState and read
     * back in onCreate.
     */
    static final String     CONVERSATIONS                   = "conversations";

    /**
     * The single model behind the adapter: the rows plus the unread and request counts the header
     * shows. It is created empty in initUI and may be replaced by the saved copy in onCreate;
     * after that it is only changed in place, so event handlers, click listeners and the adapter
     * all work on the same list.
     */
    private ChatConversations               mChatConversations;
    /**
     * Latest non-empty group suggestions from the GroupSuggestions event; the suggestion row reads
     * it on each bind and at click time.
     */
    public GroupSuggestions                 mGroupSuggestions;

    private ConversationAdapter 	        mConversationAdapter;
    /**
     * Shared Glide request template: a circle-cropped, cross-faded image with the default profile
     * drawable as placeholder and error, cached on disk in all forms. Group images and group
     * last-message avatars load through it, and the preloader clones it.
     */
    private RequestBuilder<Drawable> 		imageItemRequest;
    /**
     * Filled from the first avatar view of each newly created row holder, so preloads are sized
     * like the views they will fill.
     */
    private ViewPreloadSizeProvider<FeedItem> preloadSizeProvider;
    private LinearLayoutManager             mLinearLayoutManager;

    private RecyclerView 			mConversationsRecycler;
    private CircularProgressBar 	mProgressBar;
    private PullRefreshLayout 		mPullRefreshLayout;

    private LinearLayout            mConversationsEmptyLo;
    private ImageView               mConversationsEmptyImage;
    private TextView                mConversationsEmptyText;
    private TextView                mConversationsEmptySubText;
    private Button                  mConversationsEmptyCreateGroup;
    private Button                  mConversationsEmptyGroupSuggestions;

    /**
     * Guards load-more. It is set when a next page is requested from scrolling and cleared when a
     * response adds at least one row, or on pull-to-refresh. While it is set, scrolling sends no
     * further page requests, and a page that brings no new rows leaves it set.
     */
    private boolean 			isLoadingMore;
    /**
     * Index of the last page asked for by scrolling; it is pre-incremented before each load-more
     * request and reset to 0 on pull-to-refresh. The timer and the suggestions event ask for page
     * 0 without touching it.
     */
    private int 							mPage;
    private String                          mConverssationDeleteId;

    /**
     * Drives the periodic refresh. It is created in initCyclicActions and set to null in
     * terminateCyclicActions, so each resume gets a new one.
     */
    private Handler mCyclicHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_conversations);

        // initUI must run before the restore below: it creates the adapter that restoreStates
        // needs, and it installs an empty model only because the field is still null at this
        // point.
        initUI();
        // Runs after initUI because it attaches listeners to the views initUI looked up.
        initButtons();

        if (savedInstanceState != null) {
            // Overwrites the empty model from initUI. The adapter reads the field on every call,
            // so it sees the restored rows without being re-created.
            mChatConversations = (ChatConversations)savedInstanceState.getSerializable(CONVERSATIONS);
            // Restores which swipe rows were open, keyed by conversation id.
            if (mConversationAdapter != null) mConversationAdapter.restoreStates(savedInstanceState);
        }

        // If notifications are disabled for the app, shows a dialog whose positive action opens
        // the app's notification settings through startAppNotificationsSettings.
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) showPermissionDialog(getString(R.string.be_notified_when_you_receive_comments),
                getString(R.string.click_yes_device_settings_tap_allow_notifications),
                10, getString(R.string.yes), getString(R.string.not_now), new Runnable() {
                    @Override
                    public void run() {
                        startAppNotificationsSettings();
                    }
                });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        googleAnalyticsSendScreen("/m/Conversations");

        // Starts the refresh timer and a group-suggestion preload on every resume. onPause cancels
        // the timer, so no scheduled refresh runs while the activity is paused.
        initCyclicActions();
    }

    @Override
    public void onPause() {
        // The timer is cancelled before the superclass pause so a pending tick cannot fire in
        // between.
        terminateCyclicActions();

        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the whole model, header row included, so a recreated activity shows the last list
        // before the server answers again.
        outState.putSerializable(CONVERSATIONS, mChatConversations);
        // Saves the open or closed state of each swipe row, keyed by the id each row was bound
        // with.
        if (mConversationAdapter != null) mConversationAdapter.saveStates(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_conversations, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {

            case R.id.action_create_group:

                googleAnalyticsSendEvent("GroupChat", "info", "New group");

                Intent intent = new Intent(this, GroupCreateMainActivity.class);
                // Request code 9307 has no branch in onActivityResult, so the create-group
                // screen's result changes nothing in this list.
                startActivityForResult(intent, 9307);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Each screen opened from a header row returns its remaining count in the RequestNum
        // extra, and that count replaces the one in the model (0 if the extra is missing). No
        // notify is sent here; the header shows the new value when it is next bound, for example
        // after the next conversations event redraws the list.
        if (requestCode == CONVERSATIONREQUEST_REQUEST && resultCode == Activity.RESULT_OK) {
            mChatConversations.setMessageRequestNum(data.getIntExtra("RequestNum", 0));
        }
        if (requestCode == GROUPJOIN_REQUEST && resultCode == Activity.RESULT_OK) {
            mChatConversations.setGroupJoinRequestNum(data.getIntExtra("RequestNum", 0));
        }
        if (requestCode == GROUPINVITATION_REQUEST && resultCode == Activity.RESULT_OK) {
            mChatConversations.setGroupInvitationRequestNum(data.getIntExtra("RequestNum", 0));
        }
        if (requestCode == CHAT_ACTIVITY_REQUEST && resultCode == Activity.RESULT_OK) {


            // A chat screen reports a deleted conversation by returning its id. removeConversation
            // returns the row's position, or a negative value when nothing matched, in which case
            // the adapter is not notified.
            if (data.hasExtra("conversationDeleteId")) {
                mConverssationDeleteId = data.getStringExtra("conversationDeleteId");
                int conversationPos = mChatConversations.removeConversation(mConverssationDeleteId);
                if (conversationPos >= 0) mConversationAdapter.notifyItemRemoved(conversationPos);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(SystemEvent systemEvent) {

        // Events are told apart by the integer code; codes not listed below are ignored. This
        // handler runs on the thread that posted the event (POSTING), while the other two handlers
        // ask for the main thread.
        switch (systemEvent.getEvent()) {
            case 22:

                // remove every conversation with the given user
                if (mChatConversations != null && mChatConversations.getChatConversationList() != null) {
                    // Removes every row whose one-on-one conversation comes from the user id in
                    // the extra data, compared without case. Rows without a conversation item,
                    // such as the header, are skipped.
                    String userId = systemEvent.getExtraData();
                    for (int i=0; i<mChatConversations.getChatConversationList().size(); i++) {
                        if (mChatConversations.getChatConversationList().get(i).getConversationItem() != null && userId.equalsIgnoreCase(mChatConversations.getChatConversationList().get(i).getConversationItem().getFromUserId())) {
                            mChatConversations.getChatConversationList().remove(i);
                            // The post-decrement notifies the removed index and then steps back,
                            // so the row that shifted into slot i is checked next. Example: for
                            // rows [H, A1, A2, B] and A's id, i=1 removes A1, i goes back to 0 and
                            // then up to 1, and A2, now at index 1, is removed too, leaving [H,
                            // B].
                            mConversationAdapter.notifyItemRemoved(i--);
                        }
                    }
                }
                break;

            case 23:

                // Only an error dialog is shown; the model and the list are not changed.
                showGeneralErrorDialog(
                        getString(R.string.delete_this_conversation),
                        "We couldn't delete this conversation",
                        0);
                break;

            case 138:
                if (mChatConversations != null && mChatConversations.getChatConversationList() != null && mConversationAdapter != null) {

                    // Removes the conversation whose id is in the extra data and animates its row
                    // out when it is found. The message below is shown even when the row was not
                    // found or the list is not ready.
                    int conversationPos = mChatConversations.removeConversation(systemEvent.getExtraData());
                    if (conversationPos >= 0) mConversationAdapter.notifyItemRemoved(conversationPos);
                }

                showShutterMessage(getString(R.string.close_group), getString(R.string.the_admin_removed_you), 0, 0, null, null, null);

                break;

            case 139:
                if (mChatConversations != null && mChatConversations.getChatConversationList() != null && mConversationAdapter != null) {

                    // Same removal as the previous case; only the message shown afterwards
                    // differs.
                    int conversationPos = mChatConversations.removeConversation(systemEvent.getExtraData());
                    if (conversationPos >= 0) mConversationAdapter.notifyItemRemoved(conversationPos);
                }

                showShutterMessage(getString(R.string.close_group), getString(R.string.the_admin_closed_the_group), 0, 0, null, null, null);

                break;
        }
    }

    /**
     * The suggestions are kept only when the list is non-empty and the adapter exists. Dropping
     * the horizontal adapter makes the next bind of the suggestion row build a new one over the
     * new data. A null or empty event keeps the old suggestions.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GroupSuggestions groupSuggestions) {
        if (groupSuggestions != null) {
            if (groupSuggestions.getGroupSuggestions() != null && groupSuggestions.getGroupSuggestions().size() > 0 && mConversationAdapter != null) {
                mGroupSuggestions = groupSuggestions;
                mConversationAdapter.mSuggestionsAdapter = null;
            }
        }

        // Runs for every suggestions event, empty or not, so each suggestion preload is followed
        // by a reload of the first page of conversations.
        mDataManager.requestChatConversations(0);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ChatConversations chatConversations) {

        // A response is merged only when both the response and the local model exist. In every
        // case the spinners are stopped and the list is redrawn at the end of this method.
        if (chatConversations != null && mChatConversations != null) {

            if (chatConversations.getChatConversationList() != null) {
                // The header counts are copied from every response that carries a list, later
                // pages included.
                mChatConversations.setUnreadConversations(chatConversations.getUnreadConversations());
                mChatConversations.setUnreadGroupConversations(chatConversations.getUnreadGroupConversations());
                mChatConversations.setMessageRequestNum(chatConversations.getMessageRequestNum());
                mChatConversations.setGroupInvitationRequestNum(chatConversations.getGroupInvitationRequestNum());
                mChatConversations.setGroupJoinRequestNum(chatConversations.getGroupJoinRequestNum());

                // A position of -1 means the response names none, so the last known suggestion
                // position is kept.
                if (chatConversations.getGroupSuggestionPosition() != -1) {
                    mChatConversations.setGroupSuggestionPosition(chatConversations.getGroupSuggestionPosition());
                }

                int listSize=0, firstPos=0, offset=0;
                // Merges the rows; the second argument is true for a first-page response. The
                // return value is the number of new rows, which is used both to keep the visible
                // row in place and to clear isLoadingMore.
                int newConversations = mChatConversations.addChatConversations(chatConversations.getChatConversationList(), chatConversations.getPage() == 0);

                if (mChatConversations != null && mChatConversations.getChatConversationList() != null && mChatConversations.getChatConversationList().size() > 0) {
                    listSize 	= mChatConversations.getChatConversationList().size();
                    // The first visible position and its view's offset below the top padding are
                    // read before the redraw at the end of this method, so the scroll can be put
                    // back afterwards.
                    firstPos 	= mLinearLayoutManager.findFirstVisibleItemPosition();
                    View v 		= mConversationsRecycler.getChildAt(0);
                    offset 		= (v != null) ? (v.getTop()-mConversationsRecycler.getPaddingTop()) : 0;
                }
                if (listSize > 0) {
                    // Past page 0, the new rows are added to the index. Example: first visible 12,
                    // offset -40, 5 new rows and model page 2 give scrollToPositionWithOffset(17,
                    // -40); on page 0 the same values give (12, -40).
                    final int index = firstPos + ((mChatConversations.getPage() > 0) ? newConversations : 0);
                    final int extra = offset;
                    // Posted, so the scroll runs after this method returns, that is after
                    // notifyDataSetChanged below has been called.
                    mConversationsRecycler.post(new Runnable() {
                        @Override
                        public void run() {
                            mLinearLayoutManager.scrollToPositionWithOffset(index, extra);
                        }
                    });
                }

                // Only a response that added rows re-enables load-more; an empty page leaves
                // further scrolling requests blocked until a refresh.
                if (newConversations > 0) {
                    isLoadingMore 	= false;
                    Log.i(TAG, "onEvent Conversations newConversations > 0");
                } else Log.i(TAG, "onEvent Conversations newConversations = 0 "+chatConversations.toString());
            }

            // make sure the header item is the first one
            if (mChatConversations != null && mChatConversations.getChatConversationList() != null &&
                    (mChatConversations.getChatConversationList().size() == 0 ||
                            (mChatConversations.getChatConversationList().get(0) != null && mChatConversations.getChatConversationList().get(0).getType() !=
                                    0)))
                mChatConversations.getChatConversationList().add(0, new ChatConversationItem(0,
                        null, null,
                        new ConversationMessage(null, null, null, null, true, false)));

        }

        // Stops the pull-to-refresh spinner, whether the refresh came from a pull, the timer or
        // paging.
        mPullRefreshLayout.setRefreshing(false);

        // The header row is counted, so a count of 1 or less means no conversation rows.
        showEmpty(mConversationAdapter.getItemCount() <= 1 ? true : false);

        // Full redraw after the merge and any header insertion, since rows may have been added,
        // replaced or reordered anywhere.
        mConversationAdapter.notifyDataSetChanged();
        // Hides the load-more progress shown by the scroll listener.
        mProgressBar.setVisibility(View.GONE);
    }

    //===========================================================================
    //=   HELPERS
    //===========================================================================

    private void initUI() {

        mPullRefreshLayout = findViewById(R.id.conversations_swipeRefreshLayout);
        mConversationsEmptyLo = findViewById(R.id.conversations_empty_lo);
        mConversationsEmptyImage = findViewById(R.id.conversations_empty_image);
        mConversationsEmptyText = findViewById(R.id.conversations_empty_text);
        mConversationsEmptySubText = findViewById(R.id.conversations_empty_subtext);
        mConversationsEmptyCreateGroup = findViewById(R.id.conversations_empty_create_group);
        mConversationsEmptyGroupSuggestions = findViewById(R.id.conversations_empty_group_suggestions);
        mProgressBar = findViewById(R.id.conversations_round_progressbar);
        mConversationsRecycler = findViewById(R.id.conversations_recycler);

        mConversationsEmptyText.setTypeface(regular);
        mConversationsEmptySubText.setTypeface(regular);
        mConversationsEmptyCreateGroup.setTypeface(regular);
        mConversationsEmptyGroupSuggestions.setTypeface(regular);

        mPullRefreshLayout.setTopPaddingDP(60);

        // Template for group images and group last-message avatars; one-on-one avatars build an
        // identical request inline in createOneOnOneView.
        imageItemRequest = GlideApp.with(this)
                .asDrawable()
                .error(R.drawable.ic_profileimage_feed)
                .placeholder(R.drawable.ic_profileimage_feed)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .circleCrop()
                .transition(DrawableTransitionOptions.withCrossFade());

        preloadSizeProvider = new ViewPreloadSizeProvider<FeedItem>();

        // Only installs an empty model; onCreate may replace it with the saved one right after
        // this method returns.
        if (mChatConversations == null) {
            mChatConversations = new ChatConversations(generateLastConversations());
        }

        mConversationsRecycler.addItemDecoration(new ItemDecorationDivider(this, 1, 3));
        mLinearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mConversationsRecycler.setLayoutManager(mLinearLayoutManager);
        // The adapter keeps no copy of the rows; every method reads mChatConversations at call
        // time.
        mConversationAdapter = new ConversationAdapter();
        mConversationsRecycler.setAdapter(mConversationAdapter);

        // preloader for fast scrolling
        RecyclerViewPreloader preloader = new RecyclerViewPreloader(GlideApp.with(this), mConversationAdapter, preloadSizeProvider, 4);
        // The Glide preloader listens to scrolling and asks the adapter, as its
        // PreloadModelProvider, for requests for up to 4 items ahead.
        mConversationsRecycler.addOnScrollListener(preloader);
    }

    private void initButtons() {

        mConversationsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {

            // Kept as fields of the listener and overwritten on every scroll callback.
            int visibleItemCount, totalItemCount, firstVisibleItemPosition;
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                visibleItemCount = mLinearLayoutManager.getChildCount();
                totalItemCount = mLinearLayoutManager.getItemCount();
                firstVisibleItemPosition = mLinearLayoutManager.findFirstVisibleItemPosition();

                // Paging starts only once the model holds more than 5 rows, header included, so a
                // short first page never triggers a second request.
                if (mChatConversations != null && mChatConversations.getChatConversationList() != null && mChatConversations.getChatConversationList().size() > 5) {
                    // The end counts as reached when the first visible position plus the number of
                    // laid-out children reaches the item count. Example: 20 items, first visible
                    // 14 and 6 children give 14 + 6 = 20 ≥ 20, so page mPage + 1 is requested.
                    if ((firstVisibleItemPosition + visibleItemCount) >= totalItemCount) {

                        // onScrolled fires many times while a page is loading; the flag makes sure
                        // only one request goes out until a response adds rows.
                        if (!isLoadingMore) {
                            // Pre-increment, so the first load-more asks for page 1 after the page
                            // 0 that refresh and the timer request.
                            mDataManager.requestChatConversations(++mPage);
                            isLoadingMore = true;
                            mProgressBar.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }
        });

        mPullRefreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Restarts paging at page 0 and re-enables load-more. The reply arrives as a
                // ChatConversations event, which stops the spinner.
                mPage = 0;
                mDataManager.requestChatConversations(mPage);
                isLoadingMore = false;
            }
        });
        mConversationsEmptyCreateGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleAnalyticsSendEvent("GroupChat", "info", "New group");
                Intent intent = new Intent(ConversationsActivity.this, GroupCreateMainActivity.class);

                // The new screen scales up from the tapped button's bounds.
                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                // Started with request code 9307, which onActivityResult does not handle
                // separately.
                ActivityCompat.startActivityForResult(ConversationsActivity.this, intent, 9307, options.toBundle());
            }
        });
        mConversationsEmptyGroupSuggestions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ConversationsActivity.this, GroupSuggestionActivity.class);

                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                ActivityCompat.startActivityForResult(ConversationsActivity.this, intent, 9307, options.toBundle());
            }
        });
    }

    /**
     * Whenever the empty layout is shown through this method, only the inbox-empty text is
     * visible; the image, the subtitle and both buttons are hidden.
     */
    public void showEmpty(boolean show) {
        if (show) {
            mConversationsEmptyLo.setVisibility(View.VISIBLE);
            mConversationsEmptyText.setText(getString(R.string.your_inbox_is_empty));
            mConversationsEmptyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            mConversationsEmptyImage.setVisibility(View.GONE);
            mConversationsEmptyCreateGroup.setVisibility(View.GONE);
            mConversationsEmptySubText.setVisibility(View.GONE);
            mConversationsEmptyGroupSuggestions.setVisibility(View.GONE);
        } else {
            mConversationsEmptyLo.setVisibility(View.GONE);
        }
    }
    //---------------------------------------------------------------------------------
    //- Utilities
    //---------------------------------------------------------------------------------

    private void initCyclicActions() {

        // Created lazily, because terminateCyclicActions sets the field to null on every pause.
        if (mCyclicHandler == null) mCyclicHandler = new Handler();

        // Removing any pending tick first keeps a single runner scheduled even if this is called
        // twice without a pause.
        mCyclicHandler.removeCallbacks(cyclicRunner);
        // The interval preference is in seconds, default 60, and is multiplied by 1000; with the
        // default the first refresh comes 60000 ms after resume.
        mCyclicHandler.postDelayed(cyclicRunner, mPreferenceManager.getInt("feed_refresh_interval", 60) * 1000);

        // preload group suggestions
        if (mDataManager.isAppInForeground() && mDataManager.isOnline()) mDataManager.requestGroupSuggestions(0);
    }
    private void terminateCyclicActions() {

        // The null check covers a pause that arrives before any resume has created the handler.
        if (mCyclicHandler != null) {
            mCyclicHandler.removeCallbacks(cyclicRunner);
            mCyclicHandler = null;
        }
    }
    /**
     * Each tick requests page 0 only when the app is in the foreground and online, but it
     * reschedules itself either way, so the cycle continues while offline. The interval is read
     * again on each tick, so a changed preference applies from the next cycle.
     */
    private Runnable cyclicRunner = new Runnable() {
        public void run() {

            if (mDataManager.isAppInForeground() && mDataManager.isOnline()) {
                mDataManager.requestChatConversations(0);
            }

            mCyclicHandler.postDelayed(this, mPreferenceManager.getInt("feed_refresh_interval", 60) * 1000);
        }
    };

    /**
     * Starts with no rows; the header row is added by the first conversations event.
     */
    private LinkedList<ChatConversationItem> generateLastConversations() {
        return new LinkedList<ChatConversationItem>();
    }

    //=====================================================================================
    //= Adapter
    //=====================================================================================

    private class ConversationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ListPreloader.PreloadModelProvider<ChatConversationItem> {

        /**
         * Adapter for the horizontal suggestion list. It is created on the first bind of the
         * suggestion row that has data, and it is reset to null by the GroupSuggestions event so
         * the next bind builds a new one.
         */
        private GroupSuggestionHorizontalAdapter mSuggestionsAdapter;
        /**
         * Records the open or closed state of each swipe row under the id it was bound with, so a
         * recycled view shows the state of its current conversation.
         */
        private ViewBinderHelper viewBinderHelper = new ViewBinderHelper();

        public ConversationAdapter() {
        }

        public void saveStates(Bundle outState) {
            viewBinderHelper.saveStates(outState);
        }

        public void restoreStates(Bundle inState) {
            viewBinderHelper.restoreStates(inState);
        }

        @Override
        public int getItemCount() {
            // The size of the row list, or 0 when the model or its list does not exist.
            return (mChatConversations != null && mChatConversations.getChatConversationList() != null && mChatConversations.getChatConversationList().size() > 0) ? mChatConversations.getChatConversationList().size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Type codes as handled below: 0 header, 2 group conversation, 3 group suggestions;
            // any other value is drawn as a one-on-one conversation.
            return mChatConversations.getChatConversationList().get(position).getType();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
            View v;
            switch (type) {
                case 0 : {
                    // Inflated with no parent, so the layout's root size is lost; the header
                    // holder sets match-parent width itself.
                    v = getLayoutInflater().inflate(R.layout.item_conversation_header, null);
                    return new HeaderViewHolder(v);
                }
                case 2 : {
                    v = getLayoutInflater().inflate(R.layout.item_conversation_group, null);
                    ConversationGroupViewHolder holder = new ConversationGroupViewHolder(v);
                    // Each avatar row hands its image view to the size provider, so preloads match
                    // the size of the views they will fill.
                    preloadSizeProvider.setView(holder.image);
                    return holder;
                }
                case 3 : {
                    v = getLayoutInflater().inflate(R.layout.item_feed_suggestions, null);
                    return new ConversationGroupSuggestionViewHolder(v);
                }
                default : {
                    v = getLayoutInflater().inflate(R.layout.item_conversation, null);
                    ConversationViewHolder holder = new ConversationViewHolder(v);
                    preloadSizeProvider.setView(holder.image);
                    return holder;
                }
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

            final ChatConversationItem chatConversationItem = mChatConversations.getChatConversationList().get(position);
            final int type = getItemViewType(position);

            switch (type) {
                case 0 : {
                    createHeaderView((HeaderViewHolder)holder);
                } break;
                case 2 : {
                    // The swipe layout is bound under the conversation id, so its open state
                    // follows the conversation rather than the recycled view.
                    viewBinderHelper.bind(((ConversationGroupViewHolder)holder).swipeLayout, chatConversationItem.getConversationItem().getId());
                    createGroupView((ConversationGroupViewHolder)holder, chatConversationItem, position);
                } break;
                case 3 : {
                    createGroupSuggestionsView((ConversationGroupSuggestionViewHolder)holder);
                } break;
                default : {
                    viewBinderHelper.bind(((ConversationViewHolder)holder).swipeLayout, chatConversationItem.getConversationItem().getId());
                    createOneOnOneView((ConversationViewHolder)holder, chatConversationItem.getConversationItem(), position);
                } break;
            }
        }


        private void createHeaderView(final HeaderViewHolder holder) {

            // 1 - message requests
            if (mChatConversations.getMessageRequestNum() > 0) {
                holder.requestLo.setVisibility(View.VISIBLE);
                holder.requestText.setText(String.format(getString(R.string.you_have_x_new_message_requests), mChatConversations.getMessageRequestNum()));
                holder.requestLo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(ConversationsActivity.this, ConversationRequestsActivity.class).putExtra("requestNum", mChatConversations.getMessageRequestNum());
                        startActivityForResult(intent, CONVERSATIONREQUEST_REQUEST);
                    }
                });
            }
            else holder.requestLo.setVisibility(View.GONE);

            // 2 - group join requests
            if (mChatConversations.getGroupJoinRequestNum() > 0) {
                // Same pattern for join requests to the user's groups, returning through
                // GROUPJOIN_REQUEST.
                holder.groupJoinLo.setVisibility(View.VISIBLE);
                holder.groupJoinText.setText(String.format(getString(R.string.you_have_x_requests_group), mChatConversations.getGroupJoinRequestNum()));
                holder.groupJoinLo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        googleAnalyticsSendEvent("GroupChat", "user requests", null);

                        Intent intent = new Intent(ConversationsActivity.this, GroupJoinRequestsActivity.class).putExtra("requestNum", mChatConversations.getGroupJoinRequestNum());
                        startActivityForResult(intent, GROUPJOIN_REQUEST);
                    }
                });
            }
            else holder.groupJoinLo.setVisibility(View.GONE);

            // 3 - group invitations
            if (mChatConversations.getGroupInvitationRequestNum() > 0) {
                // Same pattern for group invitations, returning through GROUPINVITATION_REQUEST.
                holder.groupInvitationLo.setVisibility(View.VISIBLE);
                holder.groupInvitationText.setText(String.format(getString(R.string.youve_got_x_group_invitations), mChatConversations.getGroupInvitationRequestNum()));
                holder.groupInvitationLo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        googleAnalyticsSendEvent("GroupChat", "Invitations", null);

                        String key = "requestNum";
                        Intent intent = new Intent(ConversationsActivity.this, GroupInviteRequestsActivity.class).putExtra(key, mChatConversations.getGroupInvitationRequestNum());
                        startActivityForResult(intent, GROUPINVITATION_REQUEST);

                    }
                });
            }
            else holder.groupInvitationLo.setVisibility(View.GONE);
        }

        //======================================================================================
        private void createOneOnOneView(final ConversationViewHolder holder, final ConversationItem conversationItem, final int position) {

            //-------------------------------
            // 1 - set swipe layout

            holder.swipeLayout.setLockDrag(true);

            //-------------------------------
            // 2 - set unread items

            holder.unread.setVisibility(conversationItem.getUnreadMessageNum() > 0 ? View.VISIBLE : View.GONE);
            // Counts of 100 or more show as 99+: 7 shows "7" and 150 shows "99+". A count of 0
            // hides the badge.
            holder.unread.setText(conversationItem.getUnreadMessageNum() < 100 ?
                    String.valueOf(conversationItem.getUnreadMessageNum()) : "99+");

            //----------------------------------
            // 3-a - set flag

            int flagResId = ConversationsActivity.this.getResources().getIdentifier("drawable/" + conversationItem.getCountryCodeLower(), null, getPackageName());
            // getIdentifier returns 0 when no drawable is named after the lower-case country code,
            // and the fallback drawable is used in that case.
            holder.flag.setImageResource((flagResId > 0) ? flagResId : R.drawable.lgbt);

            // 3-b - set profile image

            if (!TextUtils.isEmpty(conversationItem.getFromUserId()) && !TextUtils.isEmpty(conversationItem.getFromUserPictureId())) {
                // Profile image URL: base URL from preferences, then user id, "/profile/", picture
                // id and "_r160.png".
                GlideApp.with(ConversationsActivity.this)
                        .asDrawable()
                        .error(R.drawable.ic_profileimage_feed)
                        .placeholder(R.drawable.ic_profileimage_feed)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .circleCrop()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .load(mPreferenceManager.getString("s3_user_url", "") + conversationItem.getFromUserId() + "/profile/" + conversationItem.getFromUserPictureId() +  "_r160.png")
                        .into(holder.image);
            } else {
                // Clearing cancels any load still pending for this recycled view, so an older
                // row's image cannot land on it after the default is set.
                GlideApp.with(ConversationsActivity.this).clear(holder.image);
                holder.image.setImageResource(R.drawable.ic_profileimage_feed);
            }

            // 4-a - set name

            holder.name.setText(conversationItem.getFromUserNickname());

            // 4-b - set message

            holder.message.setText(conversationItem.getLastMessage());

            // 4-c - set distance

            if (conversationItem.getDistanceN() < 50000 && conversationItem.getDistanceN() > 0) {
                // Distance is shown only when it is strictly between 0 and 50000, in
                // getDistanceN's own units.
                holder.distance.setVisibility(View.VISIBLE);
                holder.distance.setText(conversationItem.getDistance());
            }
            else holder.distance.setVisibility(View.GONE);

            //-------------------

            // show user name with links
            if (conversationItem.getUserLinks() != null && conversationItem.getUserLinks().size() > 0) {

                // The text is read back from the TextView so the span positions match exactly what
                // was just set.
                String messageString = holder.message.getText().toString();
                SpannableString spannableString = new SpannableString(messageString);
                int lastLinkPos = 0;
                for (final UserLink link : conversationItem.getUserLinks()) {

                    String linkNickname = link.getNickname();
                    // Each nickname is searched from the end of the previous match, so repeated
                    // names link successive occurrences. When the name is not found, the span
                    // starts at 0.
                    int clickedStartPos = (messageString.indexOf(linkNickname, lastLinkPos) >= 0) ? messageString.indexOf(linkNickname, lastLinkPos) : 0;
                    // The end is clamped to the text length. Example: in "hi abc and abc" (14
                    // chars) with two links for "abc", the first span is 3–6, the search restarts
                    // at 6 and the second span is 11–14. A missing name "xyz" would get span 0–3.
                    int clickedEndPos = ((linkNickname.length() + clickedStartPos) <= messageString.length()) ? (linkNickname.length() + clickedStartPos) : messageString.length();
                    lastLinkPos = clickedEndPos;
                    // Tapping a linked name opens the user's own profile screen when the link's id
                    // equals the stored uid, and otherwise the profile screen for that user, built
                    // from the link's id, nickname, picture id and country.
                    ClickableSpan clickableSpan = new ClickableSpan() { public void onClick(View view) {
                        // start ProfileActivity
                        Intent intent = new Intent(ConversationsActivity.this,
                                mPreferenceManager.getString("uid", "").equals(link.getUserId()) ?
                                        ProfileMyActivity.class : ProfileActivity.class);
                        intent.putExtra("Profile", new ProfileItem(link.getUserId(), link.getNickname(),
                                link.getPictureId(), (short) 0, (short) 0, (short) 0, 0, null,
                                link.getCountryCode(), false, false, false, false, false, null, 0, 0, null, 0, 0, 0, new int[0]));
                        startActivity(intent);
                    } };

                    spannableString.setSpan(clickableSpan, clickedStartPos, clickedEndPos, 0);
                }

                holder.message.setText(spannableString);
                // ClickableSpan receives taps only when the TextView has a LinkMovementMethod.
                holder.message.setMovementMethod(new LinkMovementMethod());
            }

            // clickable links, email, web
            Linkify.addLinks(holder.message, Linkify.ALL);

            // Adds hashtag links using the matcher held by DataManager, then links for the scheme
            // pattern with the given prefix.
            LinkifyHash.addLinks(holder.message, DataManager.mTagMatcher, null);
            LinkifyHash.addLinks(holder.message, Regex.SCHEME_PATTEN, "moovz://");

            // setListener is called on LinkifyHash itself rather than on this view; each bind
            // installs a listener that opens MomentActivity with the tapped tag.
            LinkifyHash.setListener(new ILinkifyHashListener() { public void onHashClicked(String hash) {

                Intent intent = new Intent(ConversationsActivity.this, MomentActivity.class);
                intent.putExtra("HashTag", hash);
                startActivity(intent);
            } });

            //set time ago

            if (!TextUtils.isEmpty(conversationItem.getLastUpdated())) {
                try {
                    // lastUpdated is parsed as a local date-time, and the device zone's offset for
                    // that instant is added before comparing with now. Within 60000 ms the row
                    // shows "now", otherwise a relative span from DateUtils. A parse failure is
                    // only printed and sets no text.
                    long date = DataManager.FORMATTERX.parseLocalDateTime(conversationItem.getLastUpdated()).toDate().getTime();
                    if (System.currentTimeMillis() - (date + TimeZone.getDefault().getOffset(date)) > 60000) {
                        String time = DateUtils.getRelativeTimeSpanString(date + TimeZone.getDefault().getOffset(date)).toString();
                        holder.timeAgo.setText(time);
                    } else holder.timeAgo.setText(getString(R.string.now));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //-----------------------------------------------------------
            // 5 - click actions

            // front part
            holder.frontLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // if a cell is open, we close it when user clicks somewhere else on cell.
                    if (holder.swipeLayout.isOpened()) holder.swipeLayout.close(true);
                    else {
                        // Before opening the chat, the row is marked read and its count zeroed
                        // locally and then redrawn, so the badge is gone when the user returns.
                        // The position used is the one captured when the row was bound.
                        googleAnalyticsSendEvent("Chat", "Open", null);
                        mDataManager.facebookAnalyticsSendEvent("conversation");
                        conversationItem.setRead(true);
                        conversationItem.setUnreadMessageNum(0);
                        notifyItemChanged(position);

                        String key         = "ConversationItem";
                        String filterKey   = "FilterType";

                        Intent intent = new Intent(ConversationsActivity.this, ChatActivity.class);
                        intent.putExtra(key, conversationItem);
                        intent.putExtra(filterKey, "inbox");

                        ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(mConversationsRecycler, 0, 0, mConversationsRecycler.getWidth(), mConversationsRecycler.getHeight());
                        // Started with CHAT_ACTIVITY_REQUEST, so a conversationDeleteId returned
                        // by the chat removes this row in onActivityResult.
                        ActivityCompat.startActivityForResult(ConversationsActivity.this, intent, CHAT_ACTIVITY_REQUEST, options.toBundle());
                    }
                }
            });
            // setup a long click on settings button
            holder.frontLayout.setOnLongClickListener(new View.OnLongClickListener() { public boolean onLongClick(View view) {
                // A long press acts like a tap on the settings button, toggling the swipe row.
                // Returning false reports the long press as not consumed.
                holder.settings.performClick();
                return false;
            } });

            // settings
            holder.settings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dragging is locked for these rows, so in this code they open and close only
                    // through this button or a long press.
                    if (holder.swipeLayout.isOpened()) holder.swipeLayout.close(true);
                    else holder.swipeLayout.open(true);
                }
            });

            // delete
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The server delete is requested, and the row is removed locally right away.
                    // An event with code 23 later shows an error dialog but does not bring the row
                    // back.
                    googleAnalyticsSendEvent("Chat", "Delete", null);

                    // delete on the server
                    mDataManager.requestConversationDelete("inbox", conversationItem.getFromUserId());

                    // delete on the local list
                    mChatConversations.removeConversation(conversationItem);
                    // removeConversation is called with the item here and its return is not used,
                    // so the whole list is redrawn instead of one row being removed.
                    mConversationAdapter.notifyDataSetChanged();
                }
            });

            // more
            holder.more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The popup is anchored at the tapped "more" button.
                    final PopupMenu menu = new PopupMenu(ConversationsActivity.this, v);
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {

                            switch (menuItem.getItemId()) {

                                case R.id.menu_view_profile : {

                                    googleAnalyticsSendEvent("Conversation", "ViewProfile", null);
                                    // The profile screen is built from the conversation's own
                                    // data, not fetched first.
                                    ProfileItem profileItem = new ProfileItem(conversationItem);
                                    Intent intent = new Intent(ConversationsActivity.this, ProfileActivity.class);
                                    intent.putExtra("Profile", profileItem);

                                    ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                                    ActivityCompat.startActivity(ConversationsActivity.this, intent, options.toBundle());
                                    return  true;
                                }
                                case R.id.menu_follow_profile : {

                                    // The 0 is passed through to requestProfileFollow. Marking the
                                    // item a favorite hides the follow entry the next time the
                                    // popup opens.
                                    mDataManager.requestProfileFollow(conversationItem.getFromUserId(), 0);
                                    conversationItem.setFavorite(true);
                                    googleAnalyticsSendEvent("Chat", "invite", null);
                                    mDataManager.facebookAnalyticsSendEvent("invite");
                                    return  true;
                                }
                                case R.id.menu_block_user : {

                                    // Blocking also drops the conversation locally and redraws the
                                    // whole list.
                                    mDataManager.requestProfileBlock(conversationItem.getFromUserId());
                                    mChatConversations.removeConversation(conversationItem);
                                    mConversationAdapter.notifyDataSetChanged();
                                    googleAnalyticsSendEvent("Chat", "BlockUser", null);
                                    return true;
                                }
                                default: return false;
                            }
                        }
                    });
                    // Inflated after the listener is set. The menu item at index 1 is hidden when
                    // the conversation is already a favorite.
                    menu.inflate(R.menu.popupmenu_conversation);

                    // remove "follow" option if already a follower
                    menu.getMenu().getItem(1).setVisible(conversationItem.isFavorite() ? false : true);

                    menu.show();
                }
            });
        }

        //======================================================================================
        private void createGroupView(final ConversationGroupViewHolder holder, final ChatConversationItem chatConversationItem, final int position) {

            // Rows missing either the group or the conversation part return before anything is
            // bound.
            if (chatConversationItem == null || chatConversationItem.getGroupItem() == null || chatConversationItem.getConversationItem() == null) return;

            //-------------------------------
            // 1 - set swipe layout

            holder.swipeLayout.setLockDrag(true);

            //-------------------------------
            // 2 - set group picture (if deleted, will replace with default icon)

            if (!TextUtils.isEmpty(chatConversationItem.getGroupItem().getGroupId()) && !TextUtils.isEmpty(chatConversationItem.getGroupItem().getImageUrl())) {
                // Group image URL: base URL, then "groups/", group id, "/", the image name and
                // ".jpg", loaded through the shared template.
                imageItemRequest.load(mPreferenceManager.getString("s3_user_url", "") +
                        "groups/" + chatConversationItem.getGroupItem().getGroupId() + "/" + chatConversationItem.getGroupItem().getImageUrl() + ".jpg").into(holder.image);
            } else {
                // Clears any pending load for the recycled view before setting the default group
                // drawable.
                GlideApp.with(ConversationsActivity.this).clear(holder.image);
                holder.image.setImageResource(R.drawable.default_conversation_group);
            }

            //-------------------------------
            // 3 - set mute state and name

            holder.muted.setVisibility(chatConversationItem.getConversationItem().isPushEnabled() ? View.GONE : View.VISIBLE);
            // The muted icon is shown when push is off, and the button label names the action a
            // tap will perform: "mute" while push is on, "unmute" while it is off.
            holder.mute.setText(getString(chatConversationItem.getConversationItem().isPushEnabled() ? R.string.mute : R.string.unmute));
            holder.name.setText(chatConversationItem.getGroupItem().getGroupName());

            //-------------------------------
            // 4-a - set members

            final boolean isAdmin = mPreferenceManager.getString("uid", "").equals(chatConversationItem.getGroupItem().getGroupAdminId());
            // The user is treated as admin when the stored uid equals the group's admin id. This
            // chooses the admin tag, the leave or close label, the dialog text and which request
            // the leave button sends.
            if (isAdmin) {
                Spannable adminText = new SpannableString(getString(R.string.admin));
                // The admin label is appended after " | ", and only that tail is colored, from the
                // total length minus the label length to the end. Example: "12 members | Admin" is
                // 18 chars, and "Admin" is 5, so 13–18 is colored.
                Spannable membersText = new SpannableString(String.format(getString(R.string.x_members),chatConversationItem.getGroupItem().getMembersNum()) + " | " +  adminText);
                membersText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(ConversationsActivity.this, R.color.secondary)), membersText.length()-adminText.length(), membersText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.members.setText(membersText);
            }
            else holder.members.setText(String.format(getString(R.string.x_members), chatConversationItem.getGroupItem().getMembersNum()));
            //-------------------------------
            // 4-b - set unread items

            holder.unread.setVisibility(chatConversationItem.getConversationItem().getUnreadMessageNum() > 0 ? View.VISIBLE : View.GONE);
            // Same badge rule as one-on-one rows: 0 hides it, and 100 or more shows "99+".
            holder.unread.setText(chatConversationItem.getConversationItem().getUnreadMessageNum() < 100 ?
                    String.valueOf(chatConversationItem.getConversationItem().getUnreadMessageNum()) : "99+");

            //-------------------------------
            // 5 - last message

            if (chatConversationItem.getLastMessage() != null) {
                // With a last message, the row shows the sender's name, the text, the time and the
                // sender's avatar.
                holder.messageName.setText(chatConversationItem.getLastMessage().getUsername());
                holder.messageName.setVisibility(View.VISIBLE);
                holder.messageText.setText(chatConversationItem.getLastMessage().getText());
                try {
                    if (chatConversationItem.getLastMessage().getCreated() != null) {
                        long date = DataManager.FORMATTERX.parseLocalDateTime(chatConversationItem.getLastMessage().getCreated()).toDate().getTime();
                        // Same one-minute rule as one-on-one rows, applied to the last message's
                        // creation time.
                        if (System.currentTimeMillis() - (date + TimeZone.getDefault().getOffset(date)) > 60000) {
                            String time = DateUtils.getRelativeTimeSpanString(date + TimeZone.getDefault().getOffset(date)).toString();
                            holder.timeAgo.setText(time);
                        } else holder.timeAgo.setText(getString(R.string.now));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The sender avatar uses the same URL form as profile images, through the shared
                // template.
                holder.messageImage.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(chatConversationItem.getLastMessage().getUserId()) && !TextUtils.isEmpty(chatConversationItem.getLastMessage().getUserImageId())) {
                    imageItemRequest.load(mPreferenceManager.getString("s3_user_url", "") +
                            chatConversationItem.getLastMessage().getUserId() + "/profile/" + chatConversationItem.getLastMessage().getUserImageId() + "_r160.png").into(holder.messageImage);
                } else {
                    GlideApp.with(ConversationsActivity.this).clear(holder.messageImage);
                    holder.messageImage.setImageResource(R.drawable.ic_profileimage_feed);
                }
            } else {
                // Without a last message, a prompt is shown, the avatar is made invisible so it
                // keeps its space, the name is removed and the time is emptied.
                holder.messageText.setText(getString(R.string.be_the_first_to_chat));
                holder.messageImage.setVisibility(View.INVISIBLE);
                holder.messageName.setVisibility(View.GONE);
                holder.timeAgo.setText("");
            }
            //-------------------------------
            // 6 - front click actions

            holder.leave.setText(isAdmin ? R.string.close_group : R.string.leave_group);
            // A tap first closes an open swipe row. Otherwise it zeroes the unread count on both
            // the group and the conversation item, redraws the row and opens the group chat for
            // CHAT_ACTIVITY_REQUEST.
            holder.frontLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // if a cell is open, we close it when user clicks somewhere else on cell.
                    if (holder.swipeLayout.isOpened()) holder.swipeLayout.close(true);
                    else {
                        googleAnalyticsSendEvent("Chat", "Open", null);
                        mDataManager.facebookAnalyticsSendEvent("conversation");
                        chatConversationItem.getGroupItem().setUnreadMessageNum(0);
                        chatConversationItem.getConversationItem().setUnreadMessageNum(0);
                        notifyItemChanged(position);

                        String key = "GroupConversation";
                        Intent intent = new Intent(ConversationsActivity.this, GroupChatActivity.class);
                        intent.putExtra(key, chatConversationItem);

                        ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(mConversationsRecycler, 0, 0,
                                mConversationsRecycler.getWidth(), mConversationsRecycler.getHeight());
                        ActivityCompat.startActivityForResult(ConversationsActivity.this, intent, CHAT_ACTIVITY_REQUEST, options.toBundle());
                    }
                }
            });

            // setup a long click on settings button
            holder.frontLayout.setOnLongClickListener(new View.OnLongClickListener() { public boolean onLongClick(View view) {
                holder.settings.performClick();
                return false;
            } });

            // settings
            holder.settings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.swipeLayout.isOpened()) holder.swipeLayout.close(true);
                    else holder.swipeLayout.open(true);
                }
            });

            // leave the group, on click gives you an alert and a leave and cancel buttons
            holder.leave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Asks for confirmation first; only the "yes" action sends a request and
                    // removes the row.
                    showGeneralDialog(null,
                            isAdmin ? getString(R.string.the_group_will_be_deleted) : getString(R.string.are_you_sure_you_want_to_leave),
                            getString(R.string.yes), getString(R.string.no), new Runnable() {
                                @Override
                                public void run() {

                                    if (isAdmin) {
                                        mDataManager.requestGroupClose(chatConversationItem.getGroupItem().getGroupId());
                                        googleAnalyticsSendEvent("GroupChat", "Close group", "yes");
                                    }
                                    else {
                                        mDataManager.requestGroupLeave(chatConversationItem.getGroupItem().getGroupId());
                                        googleAnalyticsSendEvent("GroupChat", "Leave group", "yes");
                                    }

                                    // The index is read before removal so the row can animate out.
                                    // If the item is no longer in the list, the whole list is
                                    // redrawn instead.
                                    int removedPos = mChatConversations.getChatConversationList().indexOf(chatConversationItem);
                                    mChatConversations.removeConversation(chatConversationItem.getConversationItem());
                                    if (removedPos >= 0) notifyItemRemoved(removedPos);
                                    else notifyDataSetChanged();
                                }
                            }, null, false);
                }
            });

            // mute the group, toggles the push notifications for that chat
            holder.mute.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The analytics label is read before the toggle, so it reflects the state
                    // before the tap.
                    googleAnalyticsSendEvent("GroupChat", "mute", chatConversationItem.getConversationItem().isPushEnabled() ? "Mute" : "Unmute");
                    // Sends the new value, then flips the local flag and updates the icon and
                    // label on this holder directly, without rebinding the row.
                    mDataManager.requestGroupMuteToggle(chatConversationItem.getGroupItem().getGroupId(), !chatConversationItem.getConversationItem().isPushEnabled());

                    chatConversationItem.getConversationItem().setPushEnabled(!chatConversationItem.getConversationItem().isPushEnabled());
                    holder.muted.setVisibility(chatConversationItem.getConversationItem().isPushEnabled() ? View.GONE : View.VISIBLE);
                    holder.mute.setText(getString(chatConversationItem.getConversationItem().isPushEnabled() ? R.string.mute : R.string.unmute));
                }
            });

            // info button, to open activity with group information
            holder.info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    googleAnalyticsSendEvent("GroupChat", "info", null);

                    // Group info opens with request code 9307, which onActivityResult does not
                    // handle separately.
                    Intent intent = new Intent(ConversationsActivity.this, GroupInfoActivity.class).putExtra("GroupConversation", chatConversationItem);
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                    ActivityCompat.startActivityForResult(ConversationsActivity.this, intent, 9307, options.toBundle());
                }
            });
        }

        //===========================================================================
        private void createGroupSuggestionsView(final ConversationGroupSuggestionViewHolder holder) {

            // Title and icon are set on every bind, whether or not suggestions exist.
            holder.text.setText(getString(R.string.groups_you_may_like_small));
            holder.text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.post_group_invite_icon, 0, 0, 0);

            if (mGroupSuggestions != null && mGroupSuggestions.getGroupSuggestions() != null && mGroupSuggestions.getGroupSuggestions().size() > 0) {
                // When an adapter already exists, a recycled list view that has none gets it
                // attached; otherwise the existing adapter is told to redraw.
                holder.hListView.setVisibility(View.VISIBLE);

                // a. seeall click action
                holder.textSecondary.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ConversationsActivity.this, GroupSuggestionActivity.class);
                        intent.putExtra("GroupSuggestions", "null");
                        startActivity(intent);
                    }
                });

                // b. set adapter
                if (mSuggestionsAdapter == null) {
                    // create adapter
                    mSuggestionsAdapter = new GroupSuggestionHorizontalAdapter(ConversationsActivity.this, mGroupSuggestions);

                    // setup adapters after views
                    holder.hListView.setAdapter(mSuggestionsAdapter);
                    // The click listener is installed only when the adapter is first created. It
                    // reads mGroupSuggestions at click time, so it uses the suggestions current
                    // then.
                    holder.hListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
                            showGroupSuggestion(mGroupSuggestions.getGroupSuggestions().get(position));
                        }
                    });
                }
                else {
                    // setup adapter on the listview
                    if (holder.hListView.getAdapter() == null) holder.hListView.setAdapter(mSuggestionsAdapter);
                    else mSuggestionsAdapter.notifyDataSetChanged();
                }
            }
            else holder.hListView.setVisibility(View.GONE);
        }

        /**
         * Holds the three header rows: message requests, group invitations and group join
         * requests.
         */
        private class HeaderViewHolder extends RecyclerView.ViewHolder {

            LinearLayout requestLo;
            LinearLayout groupInvitationLo;
            LinearLayout groupJoinLo;
            TextView requestText;
            TextView groupInvitationText;
            TextView groupJoinText;

            public HeaderViewHolder(View itemView) {
                super(itemView);

                // match parent width
                itemView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                requestLo = itemView.findViewById(R.id.conversationitem_header_request_lo);
                groupInvitationLo = itemView.findViewById(R.id.conversationitem_header_groupinvitations_lo);
                groupJoinLo = itemView.findViewById(R.id.conversationitem_header_groupjoin_lo);
                requestText = itemView.findViewById(R.id.conversationitem_header_request_text);
                groupInvitationText = itemView.findViewById(R.id.conversationitem_header_groupinvitations_text);
                groupJoinText = itemView.findViewById(R.id.conversationitem_header_groupjoin_text);

                // Fonts are set once per holder rather than on every bind.
                requestText.setTypeface(bold);
                groupInvitationText.setTypeface(bold);
                groupJoinText.setTypeface(bold);
            }
        }
        /**
         * View references for a one-on-one row, looked up once per holder; the swipe layout and
         * its front part carry the tap and reveal behaviour set up in createOneOnOneView.
         */
        private class ConversationViewHolder extends RecyclerView.ViewHolder {

            ImageView image, flag;
            TextView name;
            TextView message;
            TextView distance;
            TextView unread;
            TextView timeAgo;
            ImageButton settings;
            Button more;
            Button delete;
            SwipeRevealLayout swipeLayout;
            RelativeLayout frontLayout;

            public ConversationViewHolder(View itemView) {
                super(itemView);

                image = itemView.findViewById(R.id.conversationitem_image);
                flag = itemView.findViewById(R.id.conversationitem_flag);
                name = itemView.findViewById(R.id.conversationitem_name);
                message = itemView.findViewById(R.id.conversationitem_message);
                distance = itemView.findViewById(R.id.conversationitem_distance);
                unread = itemView.findViewById(R.id.conversationitem_unread_num);
                timeAgo = itemView.findViewById(R.id.conversationitem_time);
                settings = itemView.findViewById(R.id.conversationitem_settings);
                more = itemView.findViewById(R.id.conversationitem_more);
                delete = itemView.findViewById(R.id.conversationitem_delete);
                swipeLayout = itemView.findViewById(R.id.conversationitem_swipe_lo);
                frontLayout = itemView.findViewById(R.id.conversationitem_front_lo);

                name.setTypeface(bold);
                message.setTypeface(regular);
                unread.setTypeface(regular);
                distance.setTypeface(regular);
                timeAgo.setTypeface(regular);
            }
        }
        /**
         * View references for a group row, including the leave, mute and info buttons that
         * createGroupView wires on each bind.
         */
        private class ConversationGroupViewHolder extends RecyclerView.ViewHolder {

            SwipeRevealLayout swipeLayout;
            RelativeLayout frontLayout;
            ImageView image;
            ImageView messageImage;
            TextView name;
            TextView messageName;
            TextView messageText;
            TextView unread;
            TextView timeAgo;
            TextView members;
            ImageButton settings;
            ImageButton muted;
            Button leave;
            Button mute;
            Button info;


            public ConversationGroupViewHolder(View itemView) {
                super(itemView);

                swipeLayout = itemView.findViewById(R.id.conversationgroupitem_swipe_lo);
                frontLayout = itemView.findViewById(R.id.conversationgroupitem_lo);
                image = itemView.findViewById(R.id.conversationgroupitem_image);
                messageImage = itemView.findViewById(R.id.conversationgroupitem_message_image);
                name = itemView.findViewById(R.id.conversationgroupitem_name);
                messageName = itemView.findViewById(R.id.conversationgroupitem_message_name);
                messageText = itemView.findViewById(R.id.conversationgroupitem_message_text);
                unread = itemView.findViewById(R.id.conversationgroupitem_unread_num);
                timeAgo = itemView.findViewById(R.id.conversationgroupitem_message_time);
                members = itemView.findViewById(R.id.conversationgroupitem_members);
                settings = itemView.findViewById(R.id.conversationgroupitem_settings);
                muted = itemView.findViewById(R.id.conversationgroupitem_muted);
                leave = itemView.findViewById(R.id.conversationgroupitem_leave);
                mute = itemView.findViewById(R.id.conversationgroupitem_mute);
                info = itemView.findViewById(R.id.conversationgroupitem_info);

                name.setTypeface(bold);
                messageName.setTypeface(bold);
                messageText.setTypeface(regular);
                unread.setTypeface(regular);
                timeAgo.setTypeface(regular);
                members.setTypeface(regular);
            }
        }
        /**
         * The suggestion row reuses a feed-item layout. The fourth text view only gets a font here
         * and is not touched on bind.
         */
        private class ConversationGroupSuggestionViewHolder extends RecyclerView.ViewHolder {

            HListView hListView;
            TextView text;
            TextView textSecondary;
            TextView facebookText;

            public ConversationGroupSuggestionViewHolder(View itemView) {
                super(itemView);

                hListView = itemView.findViewById(R.id.feeditem_main_listview);
                text = itemView.findViewById(R.id.feeditem_text);
                textSecondary = itemView.findViewById(R.id.feeditem_text_secondary);
                facebookText = itemView.findViewById(R.id.feeditem_facebook_join);

                text.setTypeface(regular);
                textSecondary.setTypeface(regular);
                facebookText.setTypeface(regular);
            }
        }

        //-----------------------------------------------------------------
        // preloader for fast scrolling for images in the list
        @Override
        public List<ChatConversationItem> getPreloadItems(int position) {
            // Returns the full row list regardless of position.
            return mChatConversations.getChatConversationList();
        }

        @Override
        public RequestBuilder<?> getPreloadRequestBuilder(ChatConversationItem item) {
            // Returns null, meaning nothing to preload, for header and suggestion rows, group rows
            // without a group id or image name, and one-on-one rows without a user id or picture
            // id. Every other row gets a clone of the template loading the same URL that the bind
            // step loads.
            return item.getType() == 2 ? (TextUtils.isEmpty(item.getGroupItem().getGroupId()) || TextUtils.isEmpty(item.getGroupItem().getImageUrl()) ? null : imageItemRequest.clone().load(mPreferenceManager.getString("s3_user_url", "") + "groups/" + item.getGroupItem().getGroupId() + "/" + item.getGroupItem().getImageUrl() + ".jpg")) : item.getType() == 0 || item.getType() == 3 || TextUtils.isEmpty(item.getConversationItem().getFromUserId()) || TextUtils.isEmpty(item.getConversationItem().getFromUserPictureId()) ? null : imageItemRequest.clone().load(mPreferenceManager.getString("s3_user_url", "") + item.getConversationItem().getFromUserId() + "/profile/" + item.getConversationItem().getFromUserPictureId() + "_r160.png");
        }

        @Override
        public long getItemId(int position) {
            // The id is simply the adapter position.
            return position;
        }
    }

    /**
     * Smooth-scrolls to the top, then after 300 ms jumps straight to position 0, so the list ends
     * at the top even if the smooth scroll has not finished.
     */
    public void scrollToTop() {
        if (mConversationsRecycler != null) {
            mConversationsRecycler.smoothScrollToPosition(0);
            mConversationsRecycler.postDelayed(new Runnable() { public void run() {
                mLinearLayoutManager.scrollToPosition(0);
            } }, 300);
        }
    }
}
