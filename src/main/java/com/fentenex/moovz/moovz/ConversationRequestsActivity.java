package com.fentenex.moovz.moovz;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import air.com.interactech.moovz.R;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.fentenex.moovz.managers.DataManager;
import com.fentenex.moovz.model.ConversationItem;
import com.fentenex.moovz.model.ProfileItem;
import com.fentenex.moovz.model.UserLink;
import com.fentenex.moovz.utility.ILinkifyHashListener;
import com.fentenex.moovz.utility.ItemDecorationDivider;
import com.fentenex.moovz.utility.LinkifyHash;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConversationRequestsActivity extends MoovzBaseActivity {

    private static final String TAG = ConversationRequestsActivity.class.getSimpleName();
    /**
     * This request code tags the ChatActivity started from a row tap.
     */
    private static final int CHAT_ACTIVITY_REQUEST = 726;

    private ConversationRequestAdapter mConversationAdapter;
    private RecyclerView mConversationsRecycler;
    private LinearLayoutManager mLinearLayoutManager;
    private TextView mEmptyText;
    private List<ConversationItem> mConvesationRequests;
    private boolean mIsLoadingPage;

    private int mRequestNum;


    private TextView mTitle;
    private CircularProgressBar mProgressBar;

    private String mLastRequestTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversationrequests);
        handleIntent();
        initUI();
        initButtons();
        // The spinner stays visible until the first onMessageEvent hides it.
        mProgressBar.setVisibility(View.VISIBLE);
        // The adapter is created in initUI, so restoring swipe states has to come after it.
        if (savedInstanceState != null && mConversationAdapter != null) {
            mConversationAdapter.restoreStates(savedInstanceState);
        }
        mConvesationRequests = new ArrayList<>();
        ConversationItem postHeader = new ConversationItem();
        postHeader.setId("POST_HEADER");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_blank, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        googleAnalyticsSendScreen("/m/Conversations/ConversationRequests");

        // A null cursor asks for the first page. The result arrives through onMessageEvent and is
        // merged with what is already shown.
        mDataManager.requestConversationRequests(null);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back always finishes with RESULT_OK and the current count.
        finishWithResult();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mConversationAdapter != null) {
            mConversationAdapter.saveStates(outState);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(List<ConversationItem> data) {
        if (data != null) {

            // Duplicates are dropped by ConversationItem's equals and hashCode, and for equal
            // items the first one added is kept along with its position. A page load appends the
            // new items after the current list, while a refresh puts the received items first, so
            // their newer copies win and stay on top.
            LinkedHashSet<ConversationItem> set = new LinkedHashSet<>();
            if (mIsLoadingPage) {
                if (mConvesationRequests != null) {
                    set.addAll(mConvesationRequests);
                }
                set.addAll(data);
            } else {
                set.addAll(data);
                if (mConvesationRequests != null) {
                    set.addAll(mConvesationRequests);
                }
            }

            mConvesationRequests = new ArrayList<>(set);
            String lastRequestTime = null;
            if (mConvesationRequests != null && mConvesationRequests.size() > 0) {
                // The lastUpdated of the final row becomes the cursor for the next page request.
                // It is null when the merged list is empty.
                lastRequestTime = mConvesationRequests.get(mConvesationRequests.size() - 1).getLastUpdated();
            }
            mLastRequestTime = lastRequestTime;
            mConversationAdapter.notifyDataSetChanged();
        }
        mProgressBar.setVisibility(View.GONE);
        // This is cleared even when data is null, so one failed response cannot block paging for
        // good.
        mIsLoadingPage = false;
    }

    private void handleIntent() {
        Intent intent = getIntent();
        // Without an extra, the count defaults to 1. It is decremented for each request handled
        // here and returned by finishWithResult.
        mRequestNum = intent.getIntExtra("requestNum", 1);
    }

    /**
     * The remaining request count goes back to the caller under "RequestNum". When this activity
     * is embedded, the result is set on the parent.
     */
    private void finishWithResult() {
        Bundle conData = new Bundle();
        conData.putInt("RequestNum", mRequestNum);
        Intent intent = new Intent();
        intent.putExtras(conData);
        if (getParent() == null) {
            setResult(RESULT_OK, intent);
        } else {
            getParent().setResult(RESULT_OK, intent);
        }
        finish();
    }

    private void initUI() {
        mConversationsRecycler = (RecyclerView) findViewById(R.id.conversationrequests_recycler);
        mProgressBar = (CircularProgressBar) findViewById(R.id.conversationrequests_progressbar);
        mEmptyText = (TextView) findViewById(R.id.conversationrequests_empty_text);
        mEmptyText.setTypeface(regular);
        mLinearLayoutManager = new LinearLayoutManager(this);
        mConversationAdapter = new ConversationRequestAdapter();
        mConversationsRecycler.addItemDecoration(new ItemDecorationDivider(this, 1, 3));
        mConversationsRecycler.setLayoutManager(mLinearLayoutManager);
        mConversationsRecycler.setAdapter(mConversationAdapter);

        final ActionBar actionBar = getSupportActionBar();
        View actionBarView = LayoutInflater.from(this).inflate(R.layout.actionbar_text, null);

        mTitle = (TextView) actionBarView.findViewById(R.id.actionbar_title);
        mTitle.setTypeface(regular);
        actionBar.setCustomView(actionBarView);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setElevation(0);
        updateTitle();
    }

    private void initButtons() {
        mEmptyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the empty-state text leaves the screen the same way Back does.
                finishWithResult();
            }
        });
        mConversationsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            int totalItemCount, visibleItemCount, firstVisibleItemPosition;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                visibleItemCount = mLinearLayoutManager.getChildCount();
                totalItemCount = mLinearLayoutManager.getItemCount();
                firstVisibleItemPosition = mLinearLayoutManager.findFirstVisibleItemPosition();

                // Paging starts only once more than five requests are loaded. It fires when the
                // last adapter row is visible, and mIsLoadingPage blocks repeat requests until
                // onMessageEvent answers. totalItemCount includes the header row.
                if (mConvesationRequests != null && mConvesationRequests.size() > 5) {
                    if ((firstVisibleItemPosition + visibleItemCount) >= (totalItemCount)
                            && !mIsLoadingPage) {
                        mDataManager.requestConversationRequests(mLastRequestTime);

                        mIsLoadingPage = true;

                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }
        });
    }

    private void updateTitle() {
        // The title shows mRequestNum as set in handleIntent. This method is called only from
        // initUI, so later decrements do not change the title.
        mTitle.setText(String.format(getString(R.string.x_message_request), mRequestNum));
    }

    private class ConversationRequestAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ViewBinderHelper viewBinderHelper = new ViewBinderHelper();

        public ConversationRequestAdapter() {
            // Opening one row's hidden actions closes any other open row.
            viewBinderHelper.setOpenOnlyOne(true);
        }

        public void saveStates(Bundle outState) {
            viewBinderHelper.saveStates(outState);
        }

        public void restoreStates(Bundle inState) {
            viewBinderHelper.restoreStates(inState);
        }

        @Override
        public int getItemCount() {
            // Row 0 is always the header, so the count is the list size plus one. An empty or null
            // list still yields 1.
            return (mConvesationRequests != null && mConvesationRequests.size() > 0) ? mConvesationRequests.size() + 1 : 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            // View type 0 is the header row, and every other type is a request row.
            if (viewType != 0) {
                View baseView = getLayoutInflater().inflate(R.layout.item_conversationrequest, null);
                holder = new ConversationRequestViewHolder(baseView);
            } else {
                View headerView = getLayoutInflater().inflate(R.layout.item_conversationrequest_header, null);
                holder = new HeaderViewHolder(headerView);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            if (type != 0) {
                // The header occupies position 0, so adapter position n maps to list index n - 1.
                final ConversationItem conversationItem = mConvesationRequests.get(position - 1);
                // Keying the swipe state by conversation id keeps each row's open or closed state
                // with its conversation when views are recycled. It also ties the state to
                // saveStates and restoreStates.
                viewBinderHelper.bind(((ConversationRequestViewHolder) holder).swipeLayout, conversationItem.getId());

                createRequestView((ConversationRequestViewHolder) holder, conversationItem, position);
            } else {
                createHeaderView((HeaderViewHolder) holder);
            }
        }

        private void createRequestView(final ConversationRequestViewHolder holder, final ConversationItem conversationItem, final int position) {

            // Drag is locked, so the hidden accept and decline actions open only through the
            // settings button or a long press on the row.
            holder.swipeLayout.setLockDrag(true);

            // getIdentifier returns 0 when no drawable has that name, so unknown country codes
            // fall back to the default flag.
            int identifier = getResources().getIdentifier("drawable/" + conversationItem.getCountryCodeLower(), null, getPackageName());
            holder.flag.setImageResource(identifier > 0 ? identifier : R.drawable.lgbt);

            // The remote picture is loaded only when both the user id and the picture id are
            // present. The URL has the form <s3_user_url><userId>/profile/<pictureId>_r160.png.
            if (!TextUtils.isEmpty(conversationItem.getFromUserId()) && !TextUtils.isEmpty(conversationItem.getFromUserPictureId())) {
                String url = mPreferenceManager.getString("s3_user_url", "") + conversationItem.getFromUserId() + "/profile/"
                        + conversationItem.getFromUserPictureId() + "_r160.png";

                GlideApp.with(ConversationRequestsActivity.this).asDrawable()
                        .error(R.drawable.ic_profileimage_feed).placeholder(R.drawable.ic_profileimage_feed)
                        .diskCacheStrategy(DiskCacheStrategy.ALL).circleCrop()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .load(url)
                        .into(holder.image);
            } else {
                holder.image.setImageResource(R.drawable.ic_profileimage_feed);
            }

            holder.name.setText(conversationItem.getFromUserNickname());
            holder.message.setText(conversationItem.getLastMessage());

            // The distance is shown only when it is strictly between 0 and 50000. A zero, a
            // negative value or a larger value hides the field.
            if (conversationItem.getDistanceN() < 50000 && conversationItem.getDistanceN() > 0) {
                holder.distance.setVisibility(View.VISIBLE);
                holder.distance.setText(conversationItem.getDistance());
            } else {
                holder.distance.setVisibility(View.GONE);
            }

            // Make each linked nickname in the message open that user's profile
            if (conversationItem.getUserLinks() != null && conversationItem.getUserLinks().size() > 0) {
                String text = holder.message.getText().toString();
                int startPos = 0;
                SpannableString ss = new SpannableString(text);
                // startPos moves past each match, so the links are applied to successive
                // occurrences in the order of getUserLinks(). If the same nickname appears twice,
                // it links the first occurrence and then the next.
                for (final UserLink link : conversationItem.getUserLinks()) {
                    String value = link.getNickname();
                    int firstPosition = 0;
                    if (text.indexOf(value, startPos) >= 0) {
                        firstPosition = text.indexOf(value, startPos);
                    }
                    // This clamps the span end to the text length.
                    if (firstPosition + value.length() <= text.length()) {
                        startPos = firstPosition + value.length();
                    } else {
                        startPos = text.length();
                    }
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            Intent intent;
                            // Tapping your own nickname opens your own profile screen instead of
                            // the public profile screen.
                            if (MoovzBaseActivity.mPreferenceManager.getString("uid", "").equals(link.getUserId())) {
                                intent = new Intent(ConversationRequestsActivity.this, ProfileMyActivity.class);
                            } else {
                                intent = new Intent(ConversationRequestsActivity.this, ProfileActivity.class);
                            }
                            ProfileItem profileItem = new ProfileItem(link.getUserId(), link.getNickname(), link.getPictureId(), (short) 0,
                                    (short) 0, (short) 0, 0, null, link.getCountryCode(), false, false, false, false, false, null,
                                    0, 0, null, 0, 0, 0, new int[0]);
                            intent.putExtra("Profile", profileItem);
                            startActivity(intent);
                        }
                    };
                    ss.setSpan(clickableSpan, firstPosition, startPos, 0);
                }
                holder.message.setText(ss);
                // Without a LinkMovementMethod, the ClickableSpans would not receive taps.
                holder.message.setMovementMethod(new LinkMovementMethod());
            }

            LinkifyHash.addLinks(holder.message, Linkify.ALL);
            LinkifyHash.addLinks(holder.message, DataManager.mTagMatcher, null);
            LinkifyHash.setListener(new ILinkifyHashListener() {
                @Override
                public void onHashClicked(String hashTag) {
                    Intent intent = new Intent(ConversationRequestsActivity.this, MomentActivity.class);
                    intent.putExtra("HashTag", hashTag);
                    startActivity(intent);
                }
            });

            if (!TextUtils.isEmpty(conversationItem.getLastUpdated())) {
                try {
                    long timestamp = DataManager.FORMATTERX.parseLocalDateTime(conversationItem.getLastUpdated()).toDate().getTime();
                    // The parsed local time is shifted by the device zone's offset at that instant
                    // before it is compared with the current time. The relative-time text below
                    // uses the same shifted value.
                    long lastUpdateReceived = timestamp + TimeZone.getDefault().getOffset(timestamp);
                    long currentTimestamp = System.currentTimeMillis() - lastUpdateReceived;

                    // Anything newer than one minute, or with a shifted time in the future, shows
                    // the "now" string instead of a relative span.
                    if (currentTimestamp > 1000 * 60) {
                        holder.timeAgo.setText(DateUtils.getRelativeTimeSpanString(
                                timestamp + TimeZone.getDefault().getOffset(timestamp)));
                    } else {
                        holder.timeAgo.setText(getString(R.string.now));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            holder.frontLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When the actions are revealed, the first tap only closes them, and a second
                    // tap opens the chat.
                    if (holder.swipeLayout.isOpened()) {
                        holder.swipeLayout.close(true);
                    } else {
                        googleAnalyticsSendEvent("Chat", "Open", null);
                        mDataManager.facebookAnalyticsSendEvent("conversation");

                        conversationItem.setRead(true);
                        conversationItem.setUnreadMessageNum(0);

                        // The request leaves this list and the pending count drops by one before
                        // the chat opens. Because of this, finishWithResult reports the lower
                        // count.
                        int removedPos = mConvesationRequests.indexOf(conversationItem);
                        mConvesationRequests.remove(conversationItem);
                        if (removedPos >= 0) mConversationAdapter.notifyItemRemoved(removedPos + 1);
                        else mConversationAdapter.notifyDataSetChanged();

                        mRequestNum -= 1;

                        Intent intent = new Intent(ConversationRequestsActivity.this, ChatActivity.class);
                        intent.putExtra("ConversationItem", conversationItem);
                        intent.putExtra("FilterType", "inbox");
                        intent.putExtra("IsRequest", true);

                        ActivityOptionsCompat options =
                                ActivityOptionsCompat.makeScaleUpAnimation(mConversationsRecycler,
                                        0,
                                        0,
                                        mConversationsRecycler.getWidth(),
                                        mConversationsRecycler.getHeight()
                                );
                        ActivityCompat.startActivityForResult(ConversationRequestsActivity.this, intent, CHAT_ACTIVITY_REQUEST, options.toBundle());
                    }
                }
            });

            holder.frontLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    holder.settings.performClick();
                    // Returning false means the long press is not reported as consumed.
                    return false;
                }
            });

            holder.settings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (holder.swipeLayout.isOpened()) {
                        holder.swipeLayout.close(true);
                    } else {
                        holder.swipeLayout.open(true);
                    }
                }
            });

            holder.accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The action code 1 accepts the request, and 0 in the decline handler declines
                    // it. Both handlers remove the row and decrement the count just as opening the
                    // chat does.
                    mDataManager.requestConversationRequestAction(conversationItem.getFromUserId(), 1);

                    googleAnalyticsSendEvent("Chat", "Request", "Accept");

                    int removedPos = mConvesationRequests.indexOf(conversationItem);
                    mConvesationRequests.remove(conversationItem);
                    if (removedPos >= 0) mConversationAdapter.notifyItemRemoved(removedPos + 1);
                    else mConversationAdapter.notifyDataSetChanged();

                    mRequestNum -= 1;
                }
            });

            holder.decline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDataManager.requestConversationRequestAction(conversationItem.getFromUserId(), 0);

                    googleAnalyticsSendEvent("Chat", "Request", "Decline");

                    int removedPos = mConvesationRequests.indexOf(conversationItem);
                    mConvesationRequests.remove(conversationItem);
                    if (removedPos >= 0) mConversationAdapter.notifyItemRemoved(removedPos + 1);
                    else mConversationAdapter.notifyDataSetChanged();

                    mRequestNum -= 1;
                }
            });
        }

        private void createHeaderView(HeaderViewHolder holder) {

        }

        private class ConversationRequestViewHolder extends RecyclerView.ViewHolder {
            ImageView image;
            ImageView flag;
            TextView name;
            TextView message;
            TextView distance;
            TextView timeAgo;
            ImageButton settings;
            Button accept;
            Button decline;
            RelativeLayout frontLayout;
            SwipeRevealLayout swipeLayout;

            public ConversationRequestViewHolder(View view) {
                super(view);
                image = (ImageView) view.findViewById(R.id.conversationrequestitem_image);
                flag = (ImageView) view.findViewById(R.id.conversationrequestitem_flag);
                name = (TextView) view.findViewById(R.id.conversationrequestitem_name);
                message = (TextView) view.findViewById(R.id.conversationrequestitem_message);
                distance = (TextView) view.findViewById(R.id.conversationrequestitem_distance);
                timeAgo = (TextView) view.findViewById(R.id.conversationrequestitem_time);
                settings = (ImageButton) view.findViewById(R.id.conversationrequestitem_settings);
                accept = (Button) view.findViewById(R.id.conversationrequestitem_accept);
                decline = (Button) view.findViewById(R.id.conversationrequestitem_decline);
                swipeLayout = (SwipeRevealLayout) view.findViewById(R.id.conversationrequest_swipe_lo);
                frontLayout = (RelativeLayout) view.findViewById(R.id.conversationrequestitem_front_lo);
                name.setTypeface(bold);
                message.setTypeface(regular);
                distance.setTypeface(regular);
                timeAgo.setTypeface(regular);
            }
        }

        private class HeaderViewHolder extends RecyclerView.ViewHolder {
            TextView headerText;

            public HeaderViewHolder(View view) {
                super(view);
                headerText = (TextView) view.findViewById(R.id.conversationrequest_header_text);
                headerText.setTypeface(regular);
                // The header text is fixed here, so createHeaderView has nothing to bind.
                headerText.setText(getString(R.string.message_requests_not_connected));
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Only position 0 is the header.
            if (position == 0) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }
}
