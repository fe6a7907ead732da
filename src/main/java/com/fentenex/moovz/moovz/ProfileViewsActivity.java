/*
 * Shows the people who viewed the user's profile as a two-column grid that loads more entries as
 * the user scrolls down. onCreate builds the views and asks the data manager for the first page.
 * Results arrive as Profiles events on the main thread, and only those with filter 15 are used:
 * the first batch becomes the list, later batches are appended, and then the adapter is refreshed
 * and the sticky event removed. A scroll listener requests the next page near the end of the grid,
 * using the last loaded view as the cursor, and mIsLoadingPage keeps it to one outstanding
 * request.
 */
package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.util.FixedPreloadSizeProvider;
import com.fentenex.moovz.managers.DataManager;
import com.fentenex.moovz.model.FeedItem;
import com.fentenex.moovz.model.ProfileItem;
import com.fentenex.moovz.model.Profiles;
import com.fentenex.moovz.model.SystemEvent;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.LocalDateTime;

public class ProfileViewsActivity extends MoovzBaseActivity {
    private static final String TAG = ProfileViewsActivity.class.getSimpleName();
    private RecyclerView mProfileViewsRecycler;
    private ProfileViewsAdapter mProfileViewsAdapter;
    private GridLayoutManager mProfileViewsLayoutManager;
    private TextView mProfileViewsEmptyTitle;
    private CircularProgressBar mProgressBar;
    /**
     * True while a page request is outstanding. The scroll listener sets it, and it is cleared
     * only when a non-empty batch arrives, so after an empty batch scrolling asks for no further
     * pages.
     */
    boolean mIsLoadingPage = false;
    /**
     * Index of the first completely visible item, rewritten by the scroll listener on each
     * downward scroll.
     */
    private int mCurrentPosition=0;
    /**
     * Accumulated viewers; null until the first batch arrives, and its last entry supplies the
     * cursor for the next request.
     */
    private Profiles mProfilesViews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent();
        // Reuses the group suggestions layout, which is why the view ids below carry the
        // groupsuggestion prefix.
        setContentView(R.layout.activity_group_suggestions);
        initUI();
        initButtons();
        // Sends the last loaded view as the cursor, or null when nothing has been loaded yet.
        mDataManager.requestProfilesViewers(mProfilesViews != null ? mProfilesViews.getLastProfileView() : null);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        googleAnalyticsSendScreen("/m/SawMyProfile");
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
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(SystemEvent event)  {
        // Event code 100 only reveals the empty-state title; the list and progress bar are left as
        // they are.
        if (event.getEvent()==100) {
            mProfileViewsEmptyTitle.setVisibility(View.VISIBLE);
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Profiles profiles) {
        Log.i(TAG, "received Event Profiles");
        // Batches with any other filter are ignored here and stay posted as sticky events.
        if (profiles!=null && profiles.getFilter()==15) {
            // The first batch is adopted as the list object itself; later batches are appended to
            // it with addProfileItems(..., false).
            if (mProfilesViews==null)
                mProfilesViews=profiles;
            else
                mProfilesViews.addProfileItems(profiles.getProfiles(), false);
            mProfileViewsAdapter.notifyDataSetChanged();
            // The empty title depends on the whole accumulated list, not on the latest batch, so
            // an empty later page keeps the title hidden.
            mProfileViewsEmptyTitle.setVisibility(mProfilesViews.getProfiles()!=null && mProfilesViews.getProfiles().size()>0 ? View.GONE : View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
            // An empty batch leaves mIsLoadingPage true, which stops further page requests from
            // scrolling.
            if (profiles.getProfiles()!=null && profiles.getProfiles().size()>0) {
                mIsLoadingPage=false;
            }
            // Without this, EventBus would deliver the same sticky batch again on a later
            // registration, and it would be appended a second time.
            EventBus.getDefault().removeStickyEvent(profiles);
        }
    }

    // Handle item selection
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Runs the back action and also calls finish, so the up arrow always closes this
                // screen.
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
        Intent intent = getIntent();
    }

    private void initUI() {
        mProfileViewsRecycler = (RecyclerView)findViewById(R.id.groupsuggestion_recyclerview);
        mProfileViewsEmptyTitle = (TextView)findViewById(R.id.groupsuggestion_empty_title);
        mProgressBar = (CircularProgressBar)findViewById(R.id.groupsuggestion_progressbar);
        mProfileViewsEmptyTitle.setTypeface(bold);
        // One request builder carries the placeholder, error image, disk caching, crop and
        // cross-fade. It is shared by binding and by preloading.
        GlideRequest<Drawable> requestBuilder = GlideApp.with(this)
                .asDrawable()
                .error(R.drawable.bg_placeholder_failed)
                .placeholder(com.fentenex.core.R.color.grey3)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop()
                .transition(DrawableTransitionOptions.withCrossFade());
        // Preload size is half the screen width, to match the two grid columns, by the suggested
        // item height; a 1080-pixel-wide screen gives 540-pixel-wide preloads.
        FixedPreloadSizeProvider sizeProvider = new FixedPreloadSizeProvider<>(Resources.getSystem().getDisplayMetrics().widthPixels / 2,getResources().getDimensionPixelSize(R.dimen.suggested_item_height));
        mProfileViewsAdapter = new ProfileViewsAdapter(requestBuilder,sizeProvider);
        mProfileViewsLayoutManager = new GridLayoutManager(this, 2);
        mProfileViewsRecycler.setLayoutManager(mProfileViewsLayoutManager);
        mProfileViewsRecycler.setAdapter(mProfileViewsAdapter);
        // Glide preloads pictures for the next 4 items in the scroll direction, using the adapter
        // as the model provider.
        mProfileViewsRecycler.addOnScrollListener(new RecyclerViewPreloader<>(GlideApp.with(this), mProfileViewsAdapter, sizeProvider, 4));
        // Replaces the default title with a centered custom view while keeping the up arrow.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);
        getSupportActionBar().setCustomView(R.layout.actionbar_text_centered);
        final TextView actionbarTitle = (TextView)(getSupportActionBar().getCustomView().findViewById(R.id.actionbar_title));
        actionbarTitle.setText(getString(R.string.people_who_saw_your_profile));
    }

    private void initButtons() {
        mProfileViewsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            int visibleItemCount;
            int totalItemCount;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can trigger a page request.
                if (dy > 0) {
                    visibleItemCount = mProfileViewsLayoutManager.getChildCount();
                    totalItemCount = mProfileViewsAdapter.getItemCount();
                    mCurrentPosition = mProfileViewsLayoutManager.findFirstCompletelyVisibleItemPosition();
                    if (!mIsLoadingPage) {
                        // Triggers when visible children plus the first fully visible index reach
                        // the item count. For example, 6 visible children at first index 14 with
                        // 20 items gives 20 >= 20, so the next page is requested.
                        if ((visibleItemCount + mCurrentPosition) >= totalItemCount) {
                            mDataManager.requestProfilesViewers(mProfilesViews != null ? mProfilesViews.getLastProfileView() : null);
                            // The flag is set immediately so that further scroll events do not
                            // repeat the request while it is pending. The progress bar stays
                            // visible until a matching batch arrives.
                            mIsLoadingPage=true;
                            mProgressBar.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
    }

    /**
     * An inner class so it can read the activity's mProfilesViews, mDataManager and
     * mPreferenceManager directly. After a batch is appended, notifyDataSetChanged is enough to
     * show it.
     */
    public class ProfileViewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ListPreloader.PreloadModelProvider<ProfileItem> {
        private RequestBuilder<Drawable> requestBuilder;
        private FixedPreloadSizeProvider<FeedItem> preloadSizeProvider;

        public ProfileViewsAdapter(RequestBuilder<Drawable> requestBuilder, FixedPreloadSizeProvider<FeedItem> preloadSizeProvider) {
            this.requestBuilder = requestBuilder;
            this.preloadSizeProvider=preloadSizeProvider;
        }

        @Override
        public int getItemCount() {
            // Zero rows while nothing has loaded, so the grid is empty until the first batch.
            return mProfilesViews != null && mProfilesViews.getProfiles()!=null ? mProfilesViews.getProfiles().size() :0;
        }

        @Override
        public List<ProfileItem> getPreloadItems(int position) {
            return mProfilesViews.getProfiles();
        }

        @Override
        public RequestBuilder<?> getPreloadRequestBuilder(ProfileItem profileItem) {
            // Returns null for profiles without a picture id, which Glide skips when preloading.
            // Otherwise it loads into a clone, so the per-item URL does not touch the shared
            // builder.
            return TextUtils.isEmpty(profileItem.getPictureId()) ? null : requestBuilder.clone().load(mPreferenceManager.getString("s3_user_url","")+profileItem.getUserId()+"/profile/"+profileItem.getPictureId()+".jpg");
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ProfileViewHolder(getLayoutInflater().inflate(R.layout.item_profileviews_grid_thumb, parent, false));
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final ProfileItem profile=mProfilesViews.getProfiles().get(position);
            ((ProfileViewHolder)holder).profileName.setText(profile.getNickname());
            if (!TextUtils.isEmpty(profile.getDistance())) {
                ((ProfileViewHolder)holder).distance.setText(profile.getDistance());
                ((ProfileViewHolder)holder).distance.setVisibility(View.VISIBLE);
            }
            else
                ((ProfileViewHolder)holder).distance.setVisibility(View.GONE);
            ((ProfileViewHolder)holder).online.setVisibility(profile.getOnlineStatus()==1 || profile.getMobileStatus()==1 ? View.VISIBLE :View.GONE);
            // Parses the profile's last view time with the data manager's shared formatter. toDate
            // interprets that wall-clock time in the device time zone.
            LocalDateTime localDateTime = DataManager.FORMATTERX.parseLocalDateTime(profile.getLastProfileView());
            long timeInMilliseconds = localDateTime.toDate().getTime();
            Long now = System.currentTimeMillis();
            // Adding the zone offset treats the parsed wall-clock time as UTC. Anything older than
            // 60000 ms (one minute) gets a relative span such as "5 minutes ago", and anything
            // newer shows the "now" string.
            if ((now - (timeInMilliseconds + TimeZone.getDefault().getOffset(timeInMilliseconds))) > 60000) {
                ((ProfileViewHolder) holder).time.setText(DateUtils.getRelativeTimeSpanString(timeInMilliseconds + TimeZone.getDefault().getOffset(timeInMilliseconds)));
            } else
                ((ProfileViewHolder) holder).time.setText(getString(R.string.now));
            boolean isFavorite;
            // Same override rule as the suggestion strip: a recorded change of 1 means following,
            // 2 means not following, and anything else uses the model flag.
            if (mDataManager.getProfileChange(profile.getUserId()) > 0) {
                if (mDataManager.getProfileChange(profile.getUserId()) == 1)
                    isFavorite = true;
                else if (mDataManager.getProfileChange(profile.getUserId()) == 2)
                    isFavorite = false;
                else
                    isFavorite = profile.isFavorite();
            } else
                isFavorite=profile.isFavorite();
            ((ProfileViewHolder)holder).follow.setText(isFavorite ? R.string.following_lowercase : R.string.follow);
            ((ProfileViewHolder)holder).follow.setEnabled(!isFavorite);
            ((ProfileViewHolder)holder).follow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isFavorite) {
                        googleAnalyticsSendEvent("SawMyProfile","User Unfollow",String.valueOf(position));
                        mDataManager.requestProfileUnFollow(profile.getUserId());
                        profile.setFavorite(false);
                    } else {
                        googleAnalyticsSendEvent("SawMyProfile","User Follow",String.valueOf(position));
                        mDataManager.playSound(5, 1);
                        mDataManager.requestProfileFollow(profile.getUserId(), 0);
                        profile.setFavorite(true);
                        mDataManager.facebookAnalyticsSendEvent("invite");
                    }
                    ((ProfileViewHolder)holder).follow.setEnabled(!profile.isFavorite());
                    ((ProfileViewHolder)holder).follow.setText(profile.isFavorite() ? R.string.following_lowercase : R.string.follow);
                }
            });
            // A missing country drawable makes getIdentifier return 0, which falls back to the
            // lgbt drawable.
            int identifier = getResources().getIdentifier("drawable/" + profile.getCountryCodeLower(), null, getPackageName());
            ((ProfileViewHolder)holder).flag.setImageResource(identifier > 0 ? identifier : (R.drawable.lgbt));
            // Same URL scheme and "null" check as the preloader, so a bound picture can come from
            // the preloaded cache.
            if (!TextUtils.isEmpty(profile.getUserId()) && !TextUtils.isEmpty(profile.getPictureId()) && !profile.getPictureId().equalsIgnoreCase("null"))
                requestBuilder
                        .load(mPreferenceManager.getString("s3_user_url","")+profile.getUserId()+"/profile/"+profile.getPictureId()+".jpg")
                        .into(((ProfileViewHolder)holder).profileImage);
            else
                ((ProfileViewHolder)holder).profileImage.setImageResource(R.drawable.ic_default_user);
            ((ProfileViewHolder)holder).profileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    googleAnalyticsSendEvent("SawMyProfile","User Click From Saw My Profile",String.valueOf(position));
                    Intent intent = new Intent(ProfileViewsActivity.this, ProfileActivity.class);
                    intent.putExtra("Profile",profile);
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0,
                            0, v.getWidth(), v.getHeight());
                    ActivityCompat.startActivity(ProfileViewsActivity.this, intent, options.toBundle());
                }
            });
        }
    }
    /**
     * Looks up each view once per holder and sets the shared regular typeface from the base
     * activity. Being static, it holds no reference to the activity.
     */
    private static class ProfileViewHolder extends RecyclerView.ViewHolder {
        ImageView profileImage;
        ImageView flag;
        TextView profileName;
        TextView distance;
        TextView time;
        TextView follow;
        View online;

        public ProfileViewHolder(View itemView) {
            super(itemView);
            profileImage=(ImageView)itemView.findViewById(R.id.profileviews_thumb_image);
            flag=(ImageView)itemView.findViewById(R.id.profileviews_thumb_flag);
            profileName= (TextView)itemView.findViewById(R.id.profileviews_thumb_name);
            distance= (TextView)itemView.findViewById(R.id.profileviews_thumb_distance);
            time= (TextView)itemView.findViewById(R.id.profileviews_thumb_time);
            follow= (TextView)itemView.findViewById(R.id.profileviews_thumb_follow);
            online= itemView.findViewById(R.id.profileviews_thumb_online);

            profileName.setTypeface(regular);
            distance.setTypeface(regular);
            time.setTypeface(regular);
            follow.setTypeface(regular);
        }
    }
}
