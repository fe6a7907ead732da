/*
 * Shows a two-column grid of profiles to follow, either suggestions loaded page by page through
 * mDataManager or, when the launching intent carries a serialized Profiles under
 * "FacebookProfiles", a fixed list of Facebook friends. In suggestion mode onCreate asks for page
 * 0, and results arrive on the main thread in onMessageEvent, which either appends a paged result
 * or replaces the whole list. A scroll listener asks for the next page near the end of the grid,
 * and isLoadingMore keeps it to one request at a time. The adapter reads mProfiles directly on
 * every call, so each change to the list is followed by notifyDataSetChanged. Binding and Glide
 * preloading both build image requests from the one configured builder, imageItemRequest.
 */
package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baoyz.widget.PullRefreshLayout;
import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.fentenex.moovz.model.ProfileItem;
import com.fentenex.moovz.model.Profiles;
import com.fentenex.moovz.utility.ItemDecorationGridSpacing;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SuggestedUserListActivity extends MoovzBaseActivity {

    private static final String TAG = SuggestedUserListActivity.class.getSimpleName();
    private RecyclerView mUserListRecycler;
    private GridLayoutManager mLayoutManager;
    private PullRefreshLayout mPullRefreshLayout;
    private UserListAdapter mUserListAdapter;
    private TextView mGuysEmpty;
    private Button mGuysEmptyButton;
    private Profiles mProfiles;
    /**
     * Index of the last page whose items were added; the next page request always uses this value
     * plus one.
     */
    private short mCurrentPageUserList;
    private boolean isFacebookFriends;
    /**
     * Set when the scroll listener sends a page request and cleared only when a paged result adds
     * items or a full result replaces the list, so a page that adds nothing leaves it set and
     * stops further scroll requests.
     */
    private boolean isLoadingMore;
    private CircularProgressBar mProgressBar;
    /**
     * Takes its target size from a bound profile image so preloads are fetched at the size the
     * grid shows.
     */
    private ViewPreloadSizeProvider<ProfileItem> preloadSizeProvider;
    private RequestBuilder<Drawable> imageItemRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userlist);
        // Starts with an empty list so the adapter and scroll checks have a non-null Profiles; in
        // Facebook mode handleIntent replaces it at once.
        mProfiles = new Profiles(new ArrayList<>(), false, false, 1, 0, (short) 11);
        mCurrentPageUserList = 0;
        // Must run before initUI and initButtons, because both branch on isFacebookFriends (error
        // drawable, scroll paging and refresh behavior).
        handleIntent();
        initUI();
        initButtons();
        // The Facebook list comes complete in the intent, so only suggestion mode fetches from the
        // server.
        if (!isFacebookFriends) {
            mDataManager.requestProfilesSuggested(mCurrentPageUserList);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        googleAnalyticsSendScreen("/m/PeopleToFollowList");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Profiles profiles) {
        if (profiles != null) {
            mProgressBar.setVisibility(View.GONE);
            // A paged result is appended to the current list; any other result replaces it and
            // resets paging.
            if (profiles.isPaged()) {
                int beforeAdd = mProfiles.getProfiles().size();
                mProfiles.addProfileItems(profiles.getProfiles(), false);
                // The page counter only advances if the append really grew the list, e.g. 20 items
                // before and 30 after moves the page from 0 to 1; with no growth the page and the
                // loading flag both stay as they were.
                if (mProfiles.getProfiles().size() - beforeAdd > 0) {
                    isLoadingMore = false;
                    mCurrentPageUserList++;
                }
            } else {
                mProfiles = profiles;
                mCurrentPageUserList = 0;
                isLoadingMore = false;
                // A full result is the answer to page 0, whether from onCreate or a pull to
                // refresh, so the refresh spinner is stopped here.
                mPullRefreshLayout.setRefreshing(false);
                // A short first result (under 10 items, or none) may not fill the screen enough to
                // scroll, so page 1 is requested straight away.
                if (mProfiles.getProfiles() == null || mProfiles.getProfiles().size() < 10) {
                    mDataManager.requestProfilesSuggested((short) (mCurrentPageUserList + 1));
                }
            }
            mUserListAdapter.notifyDataSetChanged();
            // The empty button is only ever hidden here; the empty text is shown whenever the
            // adapter has no items.
            if (mUserListAdapter.getItemCount() == 0) {
                mGuysEmpty.setVisibility(View.VISIBLE);
            } else {
                mGuysEmpty.setVisibility(View.GONE);
                mGuysEmptyButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The title change needs the action bar from the activity theme and happens before any views
     * are set up.
     */
    private void handleIntent() {
        Intent intent = getIntent();
        if (intent.hasExtra("FacebookProfiles")) {
            mProfiles = (Profiles) intent.getSerializableExtra("FacebookProfiles");
            getSupportActionBar().setTitle(R.string.your_facebook_friends);
            isFacebookFriends = true;
        }
    }

    private void initUI() {

        mUserListRecycler = findViewById(R.id.guys_gridview);
        mPullRefreshLayout = findViewById(R.id.guys_swipeRefreshLayout);
        mGuysEmpty = findViewById(R.id.guys_empty_text);
        mGuysEmptyButton = findViewById(R.id.guys_empty_button);
        mProgressBar = findViewById(R.id.userlist_progress_bar);
        mGuysEmpty.setTypeface(bold);
        mGuysEmptyButton.setTypeface(regular);
        mPullRefreshLayout.setTopPaddingDP(60);

        // One builder is shared by binding and preloading; Facebook friends fall back to the
        // default user icon on error, suggestions to a failed-load placeholder.
        imageItemRequest = GlideApp.with(this)
                .asDrawable()
                .error(isFacebookFriends ? R.drawable.ic_default_user : R.drawable.bg_placeholder_failed)
                .placeholder(com.fentenex.core.R.color.grey3)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop()
                .transition(DrawableTransitionOptions.withCrossFade());

        preloadSizeProvider = new ViewPreloadSizeProvider<>();
        mUserListAdapter = new UserListAdapter();
        mLayoutManager = new GridLayoutManager(this, 2);
        mUserListRecycler.addItemDecoration(new ItemDecorationGridSpacing(2, getResources().getDimensionPixelSize(R.dimen.feed_comment_divider_hight), true));
        mUserListRecycler.setLayoutManager(mLayoutManager);
        mUserListRecycler.setAdapter(mUserListAdapter);

        // Preloads images for the next 4 items as the grid scrolls, using the adapter as the
        // source of preload items and requests.
        RecyclerViewPreloader<ProfileItem> preloader = new RecyclerViewPreloader<>(
                GlideApp.with(this), mUserListAdapter, preloadSizeProvider, 4);
        mUserListRecycler.addOnScrollListener(preloader);
    }

    private void initButtons() {
        if (!isFacebookFriends) {
            // Paging only applies to suggestions; the Facebook list has nothing more to fetch.
            mUserListRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                int visibleItemCount;
                int totalItemCount;
                int firstVisibleItemPosition;

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    visibleItemCount = mLayoutManager.getChildCount();
                    totalItemCount = mLayoutManager.getItemCount();
                    firstVisibleItemPosition = mLayoutManager.findFirstVisibleItemPosition();
                    // Paging starts only once more than 5 profiles are loaded.
                    if (mProfiles != null && mProfiles.getProfiles() != null && mProfiles.getProfiles().size() > 5)
                        if (firstVisibleItemPosition + visibleItemCount >= totalItemCount) {
                            if (!isLoadingMore) {
                                SuggestedUserListActivity.mDataManager.requestProfilesSuggested((short) (mCurrentPageUserList + 1));
                                isLoadingMore = true;
                                mProgressBar.setVisibility(View.VISIBLE);
                            }
                        }
                }
            });
            mPullRefreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The page 0 result goes through onMessageEvent, which resets the page counter
                    // only when that result is not marked paged.
                    mDataManager.requestProfilesSuggested(0);
                }
            });
        } else {
            mPullRefreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Nothing can be reloaded for the Facebook list, so a pull just ends the
                    // refresh animation.
                    mPullRefreshLayout.setRefreshing(false);
                }
            });
        }
    }

    /**
     * Binds profile tiles from mProfiles and also serves as the preload model provider, so
     * preloads follow the same list order.
     */
    private class UserListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ListPreloader.PreloadModelProvider<ProfileItem> {

        boolean isFeet = false;


        public UserListAdapter() {
            // True when the stored country code, "us" if none is stored, matches the US country
            // code, ignoring case.
            isFeet = mPreferenceManager.getString("country_code", "us").equalsIgnoreCase(Locale.US.getCountry());
        }

        @Override
        public int getItemCount() {
            // Returns 0 for a null Profiles, a null list or an empty list, so the adapter never
            // touches a missing list.
            return (mProfiles != null && mProfiles.getProfiles() != null && mProfiles.getProfiles().size() > 0) ? mProfiles.getProfiles().size() : 0;
        }


        @Override
        public long getItemId(int index) {
            // The position doubles as the item id.
            return index;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.item_profilesuggestion_grid_thumb, null);
            UserViewHolder holder = new UserViewHolder(view);
            // Each new holder hands its image view to the size provider, which is where preload
            // dimensions come from.
            preloadSizeProvider.setView(holder.profileImage);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int position) {
            final ProfileItem profile = mProfiles.getProfiles().get(position);

            if (profile != null && viewHolder != null) {
                boolean favorite;
                UserViewHolder holder = (UserViewHolder) viewHolder;
                holder.profileName.setText(profile.getNickname());
                if (!TextUtils.isEmpty(profile.getDistance())) {
                    holder.distance.setText(profile.getDistance());
                    holder.distance.setVisibility(View.VISIBLE);
                } else {
                    holder.distance.setVisibility(View.GONE);
                }
                // The online dot shows if either the web or the mobile status equals 1.
                holder.online.setVisibility(profile.getOnlineStatus() == 1 || profile.getMobileStatus() == 1 ? View.VISIBLE : View.GONE);
                if (isFacebookFriends) {
                    holder.reason.setText(getString(R.string.my_friend_on_facebook));
                } else {
                    // A recycled holder may have had its reason hidden
                    holder.reason.setVisibility(View.VISIBLE);
                    // Reason types 1 to 9 pick a fixed string, except 7, which shows the server
                    // text; any other value hides the reason.
                    switch (profile.getReasonType()) {
                        case 1:
                            holder.reason.setText(getString(R.string.popular_on_moovz));
                            break;
                        case 2:
                            holder.reason.setText(getString(R.string.popular_country));
                            break;
                        case 3:
                            holder.reason.setText(getString(R.string.popular_globally));
                            break;
                        case 4:
                            holder.reason.setText(getString(R.string.wrote_interesting_posts));
                            break;
                        case 5:
                            holder.reason.setText(getString(R.string.well_known));
                            break;
                        case 6:
                            holder.reason.setText(getString(R.string.my_friend_on_facebook));
                            break;
                        case 7:
                            holder.reason.setText(profile.getReasonText());
                            break;
                        case 8:
                            holder.reason.setText(getString(R.string.has_joined_moovz_recently));
                            break;
                        case 9:
                            holder.reason.setText(getString(R.string.your_followings_connection));
                            break;
                        default:
                            holder.reason.setVisibility(View.GONE);
                    }
                }

                // A pending local follow change (1 = followed, 2 = unfollowed) overrides the server state
                if (mDataManager.getProfileChange(profile.getUserId()) > 0) {
                    if (mDataManager.getProfileChange(profile.getUserId()) == 1) {
                        favorite = true;
                    } else if (mDataManager.getProfileChange(profile.getUserId()) == 2) {
                        favorite = false;
                    } else {
                        // A positive change code other than 1 or 2 falls back to the server's
                        // favorite flag.
                        favorite = profile.isFavorite();
                    }
                } else {
                    favorite = profile.isFavorite();
                }

                holder.follow.setText(favorite ? R.string.following_lowercase : R.string.follow);
                holder.follow.setSelected(favorite);
                // A recycled holder may have been disabled by an earlier follow tap, so the button
                // is enabled again on every bind.
                holder.follow.setEnabled(true);
                // The click handler toggles from the state currently shown on the button.
                holder.follow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (holder.follow.isSelected()) {
                            mDataManager.requestProfileUnFollow(profile.getUserId());
                            profile.setFavorite(false);
                            googleAnalyticsSendEvent("PeopleToFollow", "User UnFollow From Follow List", String.valueOf(position));
                        } else {
                            mDataManager.playSound(5, 1);
                            mDataManager.requestProfileFollow(profile.getUserId(), 0);
                            profile.setFavorite(true);
                            googleAnalyticsSendEvent("PeopleToFollow", "User Follow From Follow List", String.valueOf(position));
                            SuggestedUserListActivity.mDataManager.facebookAnalyticsSendEvent("invite");
                        }
                        // After a follow the button is disabled, so a user cannot unfollow from
                        // this list; after an unfollow it stays enabled.
                        holder.follow.setEnabled(!profile.isFavorite());
                        holder.follow.setSelected(profile.isFavorite());
                        holder.follow.setText(profile.isFavorite() ? R.string.following_lowercase : R.string.follow);
                    }
                });

                // Looks up a drawable named after the lowercase country code; getIdentifier
                // returns 0 when none exists, which falls back to the lgbt drawable.
                int flagImage = getResources().getIdentifier("drawable/" + profile.getCountryCodeLower(), null, getPackageName());
                holder.flag.setImageResource(flagImage > 0 ? flagImage : R.drawable.lgbt);

                // A missing user or picture id, or a picture id of the text "null", means there is
                // no image; clearing first cancels any Glide load still pending on the recycled
                // view.
                if (TextUtils.isEmpty(profile.getUserId()) || TextUtils.isEmpty(profile.getPictureId()) || profile.getPictureId().equalsIgnoreCase("null")) {
                    GlideApp.with(SuggestedUserListActivity.this).clear(holder.profileImage);
                    holder.profileImage.setImageResource(R.drawable.ic_default_user);
                } else {
                    // URL is the s3_user_url preference followed by user id, "/profile/", picture
                    // id and ".jpg", e.g. prefix P, user 42, picture abc gives
                    // P42/profile/abc.jpg.
                    imageItemRequest
                            .load(mPreferenceManager.getString("s3_user_url", "")
                                    + profile.getUserId()
                                    + "/profile/"
                                    + profile.getPictureId() + ".jpg")
                            .into(holder.profileImage);
                }

                holder.lo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        googleAnalyticsSendEvent("PeopleToFollow", "User Click From Follow List", String.valueOf(position));
                        Intent intent = new Intent(SuggestedUserListActivity.this, ProfileActivity.class);
                        intent.putExtra("Profile", profile);
                        // The profile screen opens by scaling up from the bounds of the tapped
                        // tile.
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                        ActivityCompat.startActivity(SuggestedUserListActivity.this, intent, options.toBundle());
                    }
                });
            }
        }

        @NonNull
        @Override
        public List<ProfileItem> getPreloadItems(int position) {
            return mProfiles.getProfiles();
        }

        @Nullable
        @Override
        public RequestBuilder<?> getPreloadRequestBuilder(@NonNull ProfileItem item) {
            // Returns null for the same no-image cases as binding so nothing is preloaded for
            // them; a clone of the shared builder carries the preload's own URL.
            return TextUtils.isEmpty(item.getUserId()) || TextUtils.isEmpty(item.getPictureId()) || item.getPictureId().equalsIgnoreCase("null") ? null : imageItemRequest.clone().load(mPreferenceManager.getString("s3_user_url", "") + item.getUserId() + "/profile/" + item.getPictureId() + ".jpg");
        }

        /**
         * Looks up each tile's views once and sets their typeface, so binding only fills in data.
         */
        private class UserViewHolder extends RecyclerView.ViewHolder {

            ConstraintLayout lo;
            ImageView profileImage;
            ImageView flag;
            TextView profileName;
            TextView distance, reason, follow;
            View online;

            public UserViewHolder(View view) {
                super(view);

                lo = view.findViewById(R.id.profilesuggestion_thumb_lo);
                profileImage = view.findViewById(R.id.profilesuggestion_thumb_image);
                flag = view.findViewById(R.id.profilesuggestion_thumb_flag);
                profileName = view.findViewById(R.id.profilesuggestion_thumb_name);
                distance = view.findViewById(R.id.profilesuggestion_thumb_distance);
                reason = view.findViewById(R.id.profilesuggestion_thumb_reason);
                follow = view.findViewById(R.id.profilesuggestion_thumb_follow);
                online = view.findViewById(R.id.profilesuggestion_thumb_online);

                profileName.setTypeface(regular);
                distance.setTypeface(regular);
                reason.setTypeface(regular);
                follow.setTypeface(regular);

            }
        }
    }
}
