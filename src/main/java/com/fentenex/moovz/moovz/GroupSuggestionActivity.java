/*
 * Shows suggested groups in a two-column grid that loads more pages as the user scrolls. onCreate
 * builds the grid and asks the data manager for page 0. Results arrive as a GroupSuggestions event
 * in onMessageEvent, which appends them to the shared mGroupSuggestions list that the adapter
 * reads by position. The scroll listener requests the page held in mPage once the end is reached,
 * and sets mIsLoadingPage so it sends no second request until a response clears the flag. Each
 * tapped thumbnail is passed to showGroupSuggestion.
 */
package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.fentenex.moovz.model.GroupSuggestion;
import com.fentenex.moovz.model.GroupSuggestions;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GroupSuggestionActivity extends MoovzBaseActivity {

    private static final String TAG = GroupSuggestionActivity.class.getSimpleName();

    /**
     * Index of the next page to request. It starts at 0 and only advances when a response brings
     * at least one suggestion, so after an empty page the same page is asked for again on the next
     * scroll to the end.
     */
    private int mPage = 0;
    /**
     * Set by the scroll listener when it sends a request, and cleared by onMessageEvent on any
     * response, whether empty or not.
     */
    boolean mIsLoadingPage = false;

    private RecyclerView mGroupThumbGrid;
    private CircularProgressBar mProgressBar;
    private TextView mGroupSuggestionsEmptyTitle;

    private GridLayoutManager mGridLayoutManager;
    private int mCurrentPosition = 0;

    /**
     * Accumulates every loaded page, and is read by both the adapter and the item click handler by
     * position.
     */
    private GroupSuggestions mGroupSuggestions;
    private SuggestionsAdapter mGroupSuggestionsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handleIntent();
        setContentView(R.layout.activity_group_suggestions);
        initUI();
        initButtons();

        // Requests page 0; the reply comes back asynchronously through onMessageEvent.
        mDataManager.requestGroupSuggestions(mPage);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs on the main thread, so it can touch views directly. A non-empty response is appended
     * and mPage moves on, so after pages 0 and 1 arrive mPage is 2.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GroupSuggestions groupSuggestions) {

        if (groupSuggestions != null && groupSuggestions.getGroupSuggestions() != null && groupSuggestions.getGroupSuggestions().size() > 0) {
            mGroupSuggestions.addAll(groupSuggestions.getGroupSuggestions());
            mGroupSuggestionsAdapter.notifyDataSetChanged();
            mPage++;
            mGroupSuggestionsEmptyTitle.setVisibility(View.GONE); // Hide the empty list text
        }
        // Done for every response, including null or empty ones, so the spinner goes away and
        // later scrolls can request again.
        mProgressBar.setVisibility(View.GONE);
        mIsLoadingPage = false;
    }

    /*
    / BAR AND MENU
    */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id)
        {
            // The up arrow leaves the screen.
            case android.R.id.home:
                onBackPressed();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private void handleIntent() {
        getIntent();
    }

    private void initUI() {

        mGroupThumbGrid = findViewById(R.id.groupsuggestion_recyclerview);
        mGroupSuggestionsEmptyTitle = findViewById(R.id.groupsuggestion_empty_title);
        mProgressBar = findViewById(R.id.groupsuggestion_progressbar);

        mGroupSuggestionsEmptyTitle.setTypeface(bold);

        // Must exist before the adapter is bound, since onBindViewHolder and the click handler
        // read it without a null check.
        mGroupSuggestions = new GroupSuggestions();

        mGroupSuggestionsAdapter = new SuggestionsAdapter();
        // Two columns, scrolling vertically; the scroll listener reads this manager's child count
        // and first fully visible position.
        mGridLayoutManager = new GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false);
        mGroupThumbGrid.setLayoutManager(mGridLayoutManager);
        mGroupThumbGrid.setAdapter(mGroupSuggestionsAdapter);

        // ADJUSTS ACTION BAR
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_text_centered);
        ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.actionbar_title)).setText(getString(R.string.groups_you_may_like_small));
    }

    private void initButtons() {

        mGroupThumbGrid.addOnScrollListener(new RecyclerView.OnScrollListener() {

            int visibleItemCount;
            int totalItemCount;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // Only downward scrolling can trigger a load; upward scrolls and layout passes
                // with dy of 0 are ignored.
                if (dy > 0) // check for scroll down
                {
                    visibleItemCount = mGridLayoutManager.getChildCount();
                    totalItemCount = mGroupSuggestionsAdapter.getItemCount(); // number of suggestions loaded so far
                    mCurrentPosition = mGridLayoutManager.findFirstCompletelyVisibleItemPosition();

                    // Loads when the first fully visible position plus the number of laid-out
                    // children reaches the loaded total. For example, with 20 items, first fully
                    // visible position 12 and 8 children on screen, 12 + 8 = 20 triggers a request
                    // for mPage.
                    if ( !mIsLoadingPage && (mCurrentPosition + visibleItemCount) >= totalItemCount ) {
                        MainActivity.mDataManager.requestGroupSuggestions(mPage);
                        // Set right after sending so further scroll events skip the request until
                        // onMessageEvent clears it.
                        mIsLoadingPage = true;
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Reads mGroupSuggestions directly, so appending to it and calling notifyDataSetChanged is all
     * a new page needs.
     */
    public class SuggestionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int position) {
            View layoutView;

            layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_groupsuggestion_grid_thumb, null);
            RecyclerView.ViewHolder rcv = new ThumbViewHolders(layoutView);
            return rcv;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            final GroupSuggestion groupSuggest = ((GroupSuggestions) mGroupSuggestions).getGroupSuggestions().get(position);

            ((ThumbViewHolders)holder).groupName.setText(groupSuggest.getGroup().getGroupName());
            ((ThumbViewHolders)holder).groupMembers.setText(String.format(getString(R.string.x_members),groupSuggest.getGroup().getMembersNum()));

            // Without a group id or image name no URL can be built, so the bundled default icon is
            // shown instead.
            if (TextUtils.isEmpty(groupSuggest.getGroup().getGroupId()) || TextUtils.isEmpty(groupSuggest.getGroup().getImageUrl())) {
                ((ThumbViewHolders) holder).groupImage.setImageResource(R.drawable.ic_group_default);
            }
            else {
                // The URL joins the stored base URL, getURLRelParam(4), the group id, a slash, the
                // image name and getURLEnding("image"). A grey placeholder shows while loading,
                // and an error drawable shows if loading fails.
                GlideApp.with(GroupSuggestionActivity.this)
                        .asDrawable()
                        .error(R.drawable.bg_placeholder_failed)
                        .placeholder(com.fentenex.core.R.color.grey3)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .load(mPreferenceManager.getString("s3_user_url", "") +
                                getURLRelParam(4) +
                                groupSuggest.getGroup().getGroupId() + "/" +
                                groupSuggest.getGroup().getImageUrl() +
                                getURLEnding("image"))
                        .into(((ThumbViewHolders) holder).groupImage);
            }

            // Groups the user has asked to join are darkened. Otherwise the filter is cleared,
            // because holders are recycled and would keep a previous item's tint.
            if(groupSuggest.getGroup().isAskedToJoin())
                ((ThumbViewHolders) holder).groupImage.setColorFilter(ContextCompat.getColor(GroupSuggestionActivity.this, R.color.blacktransparent55), PorterDuff.Mode.SRC_ATOP);
            else
                ((ThumbViewHolders) holder).groupImage.setColorFilter(null);
        }

        @Override
        public int getItemCount() {

            return mGroupSuggestions == null || mGroupSuggestions.getGroupSuggestions() == null ? 0 : mGroupSuggestions.getGroupSuggestions().size();
        }
    }

    /**
     * Caches the three views of one grid cell and sets their typeface once at creation rather than
     * on each bind.
     */
    private class ThumbViewHolders extends RecyclerView.ViewHolder {


        public TextView groupName;
        public TextView groupMembers;
        public ImageView groupImage;

        public ThumbViewHolders(View itemView) {
            super(itemView);

            groupName = itemView.findViewById(R.id.groupsuggestion_thumb_name);
            groupMembers = itemView.findViewById(R.id.groupsuggestion_thumb_members);
            groupImage = itemView.findViewById(R.id.groupsuggestion_thumb_image);

            groupName.setTypeface(regular);
            groupMembers.setTypeface(regular);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // NO_POSITION comes back when the item was removed or the adapter changed
                    // before layout caught up; the tap is then ignored.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION)
                        return;
                    showGroupSuggestion(((GroupSuggestions) mGroupSuggestions).getGroupSuggestions().get(position));
                }
            });
        }
    }
}
