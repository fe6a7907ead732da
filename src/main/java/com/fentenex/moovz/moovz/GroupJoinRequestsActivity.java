/*
 * Shows a paged list of requests from users to join groups, and lets each be accepted or declined
 * in place or opened on a detail screen. Paging works through mPage, isLoadingMore and
 * hasMorePages: onCreate asks for page 0, onMessageEvent appends each page that arrives on the
 * event bus, and the scroll listener asks for the next page once the last row is visible. Tapping
 * a row starts GroupJoinRequestExtendedActivity for a result. onActivityResult finds the returned
 * request by group and user id and drops it the same way an in-list answer does. Every removal
 * lowers mRequestNum, and setRequestNum republishes it as the result.
 */
package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fentenex.moovz.model.GroupRequest;
import com.fentenex.moovz.model.SystemEvent;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The requests of users to join the groups the user runs, paged from GetGroupJoinRequests. Each can
 * be accepted or declined in the list or opened in GroupJoinRequestExtendedActivity. The number of
 * requests left goes back to the caller as "RequestNum".
 */
public class GroupJoinRequestsActivity extends MoovzBaseActivity {

    private static final String TAG = GroupJoinRequestsActivity.class.getSimpleName();
    /**
     * Request code that marks results coming back from the detail screen in onActivityResult.
     */
    private static final int EXTENDED_REQUEST = 261;

    private RecyclerView mRecycler;
    private TextView mEmptyText;
    private CircularProgressBar mProgressBar;
    private LinearLayoutManager mLayoutManager;
    private RequestsAdapter mAdapter;

    /**
     * Rows backing the adapter. Adapter positions index straight into this list, so any change
     * must be followed by the matching notification.
     */
    private final List<GroupRequest> mRequests = new ArrayList<>();
    /**
     * Next page to ask for; it is raised only after a non-empty page.
     */
    private int mPage = 0;
    /**
     * True while a page request is out. It also decides whether an empty list counts as the end of
     * paging.
     */
    private boolean isLoadingMore;
    /**
     * Cleared by the first empty page, after which scrolling asks for nothing more.
     */
    private boolean hasMorePages = true;
    /**
     * Requests still left, as returned to the caller; it never goes below zero.
     */
    private int mRequestNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grouprequests);
        // Runs before anything loads, so the caller always gets a RESULT_OK intent carrying a
        // count.
        setRequestNum(getIntent().getIntExtra("requestNum", 0));
        initUI();
        // Set before the first request so a scroll event cannot ask for page 0 a second time.
        isLoadingMore = true;
        mDataManager.requestGroupJoinRequests(mPage);
    }

    @Override
    protected void onResume() {
        super.onResume();
        googleAnalyticsSendScreen("/m/GroupJoinRequests");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The extended screen has answered the request already; it only leaves the list.
        if (requestCode == EXTENDED_REQUEST && resultCode == RESULT_OK && data != null) {
            // The returned request is matched by content, not by index. The list may have gained
            // pages or lost rows since the tap. Only the first match is removed. If there is no
            // match, or the extra is missing and so null, nothing changes and the count stays the
            // same.
            GroupRequest answered = (GroupRequest) data.getSerializableExtra("GroupRequest");
            for (int i = 0; i < mRequests.size(); i++) {
                if (isSameRequest(mRequests.get(i), answered)) {
                    removeRequest(i);
                    break;
                }
            }
        }
    }

    /**
     * A non-empty list is taken only if its first element is a GroupRequest. An empty list, which
     * has no element to check, is taken only while a page is awaited.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(List<GroupRequest> requests) {
        // Other lists travel on the bus too; only group requests are taken.
        if (requests == null || (requests.size() > 0 && !(requests.get(0) instanceof GroupRequest))
                || (requests.size() == 0 && !isLoadingMore)) return;
        mProgressBar.setVisibility(View.GONE);
        isLoadingMore = false;
        // An empty page ends paging without advancing mPage.
        if (requests.size() == 0) {
            hasMorePages = false;
        } else {
            mRequests.addAll(requests);
            mAdapter.notifyDataSetChanged();
            // For example, after pages 0, 1 and 2 have arrived, mPage is 3.
            mPage++;
        }
        // Depends on all rows held, so an empty last page after earlier ones keeps the empty text
        // hidden.
        mEmptyText.setVisibility(mRequests.size() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(SystemEvent event) {
        // Event 144 sets the count outright; every other event goes to MoovzBaseActivity. Under
        // ThreadMode.POSTING, this runs on the poster's thread.
        if (event.getEvent() == 144) // the number of requests left
            setRequestNum(event.getEnumValue());
        else
            super.onMessageEvent(event);
    }

    private void setRequestNum(int requestNum) {
        // For example, a count of 0 lowered by one removal is stored as 0.
        mRequestNum = Math.max(requestNum, 0);
        // Republished on every change so the caller always reads the latest count.
        setResult(RESULT_OK, new Intent().putExtra("RequestNum", mRequestNum));
    }

    /**
     * Notifies only the removed row so the list animates it out. The count drops by one, with a
     * floor of zero.
     */
    private void removeRequest(int position) {
        mRequests.remove(position);
        mAdapter.notifyItemRemoved(position);
        setRequestNum(mRequestNum - 1);
        mEmptyText.setVisibility(mRequests.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Two requests are the same when both group ids and both user ids are equal. Any null request,
     * group or profile gives false. TextUtils.equals counts two null ids as equal.
     */
    private static boolean isSameRequest(GroupRequest a, GroupRequest b) {
        return a != null && b != null && a.getGroup() != null && b.getGroup() != null && a.getProfile() != null && b.getProfile() != null
                && TextUtils.equals(a.getGroup().getGroupId(), b.getGroup().getGroupId())
                && TextUtils.equals(a.getProfile().getUserId(), b.getProfile().getUserId());
    }

    /**
     * Must run before any page reply, because onMessageEvent uses mProgressBar, mAdapter and
     * mEmptyText.
     */
    private void initUI() {
        mRecycler = (RecyclerView) findViewById(R.id.grouprequests_recycler);
        mEmptyText = (TextView) findViewById(R.id.grouprequests_empty_text);
        mProgressBar = (CircularProgressBar) findViewById(R.id.grouprequests_progressbar);

        mEmptyText.setTypeface(regular);
        mEmptyText.setText(R.string.group_join_requests_empty);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.group_join_requests_title);
        }

        mLayoutManager = new LinearLayoutManager(this);
        mRecycler.setLayoutManager(mLayoutManager);
        mAdapter = new RequestsAdapter();
        mRecycler.setAdapter(mAdapter);
        mRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Fires once the last row is visible. For example, with 10 rows, showing row 9
                // asks for page mPage.
                if (!isLoadingMore && hasMorePages && mLayoutManager.findLastVisibleItemPosition() >= mAdapter.getItemCount() - 1) {
                    // Set before the request so the scroll events that follow do not repeat it.
                    isLoadingMore = true;
                    mProgressBar.setVisibility(View.VISIBLE);
                    mDataManager.requestGroupJoinRequests(mPage);
                }
            }
        });
    }

    private class RequestsAdapter extends RecyclerView.Adapter<RequestViewHolder> {

        @NonNull
        @Override
        public RequestViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RequestViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grouprequest, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RequestViewHolder holder, int position) {
            GroupRequest request = mRequests.get(position);
            // A missing profile or group shows as an empty string instead of failing the bind.
            String name = request.getProfile() != null ? request.getProfile().getNickname() : "";
            String group = request.getGroup() != null ? request.getGroup().getGroupName() : "";
            // Unlike the invitation screen, both name and group go in as format arguments.
            holder.text.setText(String.format(getString(R.string.username_asked_to_join), name, group));

            // The default picture is used when any part of the picture URL is missing.
            if (request.getProfile() == null || TextUtils.isEmpty(request.getProfile().getUserId()) || TextUtils.isEmpty(request.getProfile().getPictureId())) {
                holder.image.setImageResource(R.drawable.ic_profileimage_feed);
            } else {
                // The URL is "s3_user_url" followed by userId, "/profile/", pictureId and
                // "_r80.png". A failed load shows the default drawable.
                GlideApp.with(GroupJoinRequestsActivity.this)
                        .asDrawable()
                        .error(R.drawable.ic_profileimage_feed)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .circleCrop()
                        .load(mPreferenceManager.getString("s3_user_url", "") + request.getProfile().getUserId() + "/profile/" + request.getProfile().getPictureId() + "_r80.png")
                        .into(holder.image);
            }
        }

        @Override
        public int getItemCount() {
            return mRequests.size();
        }
    }

    private class RequestViewHolder extends RecyclerView.ViewHolder {

        ImageView image;
        TextView text;
        Button accept;
        Button decline;

        RequestViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.grouprequest_image);
            text = (TextView) itemView.findViewById(R.id.grouprequest_text);
            accept = (Button) itemView.findViewById(R.id.grouprequest_accept);
            decline = (Button) itemView.findViewById(R.id.grouprequest_decline);

            text.setTypeface(regular);
            accept.setTypeface(regular);
            decline.setTypeface(regular);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time because removals shift rows after they
                    // were bound.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    Intent intent = new Intent(GroupJoinRequestsActivity.this, GroupJoinRequestExtendedActivity.class);
                    // The request goes as an extra. onActivityResult reads it back with
                    // getSerializableExtra to find the row to drop.
                    intent.putExtra("GroupRequest", mRequests.get(position));
                    startActivityForResult(intent, EXTENDED_REQUEST);
                }
            });
            accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer(getAdapterPosition(), 1);
                }
            });
            decline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer(getAdapterPosition(), 0);
                }
            });
        }

        /**
         * Action 1 accepts and 0 declines, as in GroupJoinRequestExtendedActivity.
         */
        private void answer(int position, int action) {
            // A click on a row that is being removed has no position and is ignored.
            if (position == RecyclerView.NO_POSITION) return;
            GroupRequest request = mRequests.get(position);
            // Both the group id and the requester's user id are needed, so a request missing
            // either stays in the list.
            if (request.getGroup() == null || request.getProfile() == null) return;
            googleAnalyticsSendEvent("GroupChat", "Request", action == 1 ? "Accept" : "Decline");
            // The user sent is the requester from the row, not the signed-in user as on the
            // invitation screen.
            mDataManager.requestGroupJoinAction(request.getGroup().getGroupId(), action, request.getProfile().getUserId());
            // The row is dropped at once, without waiting for a reply to the action.
            removeRequest(position);
        }
    }
}
