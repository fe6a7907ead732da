/*
 * Shows the people who viewed an event as a two-column grid of profile thumbnails, loaded page by
 * page. onCreate reads the Event from the intent, builds the grid and asks mDataManager for the
 * first page, keyed by the Profiles timestamp. Each page arrives on the EventBus handler
 * onMessageEvent(Profiles), which appends the items, stores the new timestamp as the next cursor
 * and refreshes the adapter. A scroll listener asks for the next page when the end of the list
 * comes into view, and mIsLoadingPage keeps it from asking again while a request is out. The
 * adapter binds each thumbnail and also hands Glide's preloader the same image URLs, so preloaded
 * images match the ones shown.
 */
package com.fentenex.moovz.moovz;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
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

import air.com.interactech.moovz.R;

import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.util.FixedPreloadSizeProvider;
import com.fentenex.moovz.model.Event;
import com.fentenex.moovz.model.FeedItem;
import com.fentenex.moovz.model.ProfileItem;
import com.fentenex.moovz.model.Profiles;
import com.fentenex.moovz.model.SystemEvent;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EventProfileViewsActivity extends MoovzBaseActivity
{

    private static final String TAG = EventProfileViewsActivity.class.getSimpleName();

    /**
     * Set from the "Event" intent extra; its id goes with every viewers request and its name
     * becomes the action bar title.
     */
    private Event                                    mEvent;
    /**
     * Holds every page received so far, and its timestamp is the paging cursor sent with each
     * request.
     */
    private Profiles                          mProfiles;
    private RecyclerView                             mProfileViewsRecycler;
    private ProfileViewsAdapter                      mProfileViewsAdapter;
    private GridLayoutManager                        mProfileViewsLayoutManager;
    private TextView                                 mProfileViewsEmptyTitle;
    private CircularProgressBar                      mProgressBar;
    /**
     * True while a page request is out. It is set by the scroll listener and cleared only when a
     * page with at least one profile arrives, so a null or empty page leaves it set and no further
     * pages are requested.
     */
    boolean                                          mIsLoadingPage     = false;
    /**
     * First completely visible grid position, refreshed on each downward scroll and used in the
     * end-of-list test.
     */
    private int                                      mCurrentPosition   = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // handleIntent may call finish(); returning before the layout matters because mEvent can
        // be null and the lines below dereference it.
        handleIntent();
        if (isFinishing())
            return;

        setContentView(R.layout.activity_group_suggestions);

        // Must exist before initUI, because the adapter's getItemCount reads it; its initial
        // timestamp is what the first request sends.
        mProfiles = new Profiles();

        initUI();
        initButtons();

        // First page request; the result comes back asynchronously through
        // onMessageEvent(Profiles).
        mDataManager.requestEventViewers(mEvent.getId(), mProfiles.getTimestamp());
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        googleAnalyticsSendScreen("/m/Event/ViewedList");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(SystemEvent systemEvent)
    {
        // Only event code 100 is handled, and it only shows the empty-state title; the progress
        // bar and the other codes are left untouched.
        if (systemEvent.getEvent() == 100)
        {
            mProfileViewsEmptyTitle.setVisibility(View.VISIBLE);
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Profiles viewers)
    {
        Log.i(TAG, "received EventView");

        if (viewers != null)
        {
            // Appends to the accumulated list rather than replacing it, so earlier pages stay in
            // the grid.
            mProfiles.addProfileItems(viewers.getProfiles(), false);
            mProfiles.setTimestamp(viewers.getTimestamp());

            mProfileViewsAdapter.notifyDataSetChanged();
            // Visibility depends on the whole accumulated list, so an empty later page does not
            // bring the empty title back once profiles exist.
            mProfileViewsEmptyTitle.setVisibility(mProfiles.getProfiles() != null && mProfiles.getProfiles().size() > 0 ? View.GONE : View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);

            // Example: a page of 12 profiles clears the flag and scrolling can fetch again; a page
            // of 0 leaves it true and paging stops.
            if (viewers.getProfiles() != null && viewers.getProfiles().size() > 0)
                mIsLoadingPage = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:

                // Up navigation behaves like Back, and finish() also closes the activity.
                onBackPressed();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    }

    private void handleIntent()
    {
        // Both a missing extra and an Event without an id end the activity.
        mEvent = (Event) getIntent().getSerializableExtra("Event");

        if (mEvent == null || mEvent.getId() == null)
            finish();
    }

    private void initUI()
    {
        mProfileViewsRecycler = findViewById(R.id.groupsuggestion_recyclerview);
        mProfileViewsEmptyTitle = findViewById(R.id.groupsuggestion_empty_title);
        mProgressBar = findViewById(R.id.groupsuggestion_progressbar);

        mProfileViewsEmptyTitle.setTypeface(bold);

        // One configured Glide builder is shared by binding and preloading: error and placeholder
        // images, full disk caching, center crop and a cross-fade.
        RequestBuilder<Drawable> requestBuilder =
                GlideApp.with(this)
                        .asDrawable()
                        .error(R.drawable.bg_placeholder_failed)
                        .placeholder(com.fentenex.core.R.color.grey3)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop()
                        .transition(DrawableTransitionOptions.withCrossFade());

        // Preload size matches one grid cell: half the screen width by the item height dimension,
        // e.g. 540 px wide on a 1080 px screen.
        FixedPreloadSizeProvider sizeProvider =
                new FixedPreloadSizeProvider<>(Resources.getSystem().getDisplayMetrics().widthPixels / 2, getResources().getDimensionPixelSize(R.dimen.suggested_item_height));

        // Hidden at start; it is shown only when a next-page request goes out and hidden again
        // when a page arrives.
        mProgressBar.setVisibility(View.GONE);
        mProfileViewsAdapter = new ProfileViewsAdapter(requestBuilder, sizeProvider);

        mProfileViewsLayoutManager = new GridLayoutManager(this, 2);

        mProfileViewsRecycler.setLayoutManager(mProfileViewsLayoutManager);
        mProfileViewsRecycler.setAdapter(mProfileViewsAdapter);
        // Preloads images for up to 4 items beyond those visible, using the adapter's
        // getPreloadItems and getPreloadRequestBuilder.
        mProfileViewsRecycler.addOnScrollListener(new RecyclerViewPreloader<>(GlideApp.with(this), mProfileViewsAdapter, sizeProvider, 4));

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_text_centered);

        // Action bar title shows the event's name.
        TextView mActionBarTitle = getSupportActionBar().getCustomView().findViewById(R.id.actionbar_title);
        mActionBarTitle.setText(mEvent.getName());
    }

    private void initButtons()
    {
        mProfileViewsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            int visibleItemCount;
            int totalItemCount;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                // Upward or horizontal scrolls never trigger a fetch.
                if (dy > 0) //check for scroll down
                {
                    visibleItemCount = mProfileViewsLayoutManager.getChildCount();
                    totalItemCount = mProfileViewsAdapter.getItemCount();
                    mCurrentPosition = mProfileViewsLayoutManager.findFirstCompletelyVisibleItemPosition();

                    if (!mIsLoadingPage)
                    {
                        // Example: 6 child views attached, first fully visible position 10 and 16
                        // items loaded gives 6 + 10 = 16 >= 16, so the next page is requested; the
                        // child count includes partly visible rows.
                        if ( (visibleItemCount + mCurrentPosition) >= totalItemCount)
                        {
                            mDataManager.requestEventViewers(mEvent.getId(), mProfiles.getTimestamp());
                            mIsLoadingPage = true;
                            mProgressBar.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Looks up the thumbnail's child views once per inflated item so binding does not search the
     * tree again.
     */
    private static class ProfileViewHolder extends RecyclerView.ViewHolder
    {
        ImageView profileImage;
        ImageView flag;
        TextView  profileName;
        TextView  distance;
        View      online;

        public ProfileViewHolder(View itemView)
        {
            super(itemView);

            profileImage = itemView.findViewById(R.id.profileviews_thumb_image);
            flag = itemView.findViewById(R.id.profileviews_thumb_flag);
            profileName = itemView.findViewById(R.id.profileviews_thumb_name);
            distance = itemView.findViewById(R.id.profileviews_thumb_distance);
            online = itemView.findViewById(R.id.profileviews_thumb_online);

            profileName.setTypeface(regular);
            distance.setTypeface(regular);
        }
    }

    public class ProfileViewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ListPreloader.PreloadModelProvider<ProfileItem>
    {
        private RequestBuilder<Drawable>    requestBuilder;
        private FixedPreloadSizeProvider<FeedItem> preloadSizeProvider;

        public ProfileViewsAdapter(RequestBuilder<Drawable> requestBuilder, FixedPreloadSizeProvider<FeedItem> preloadSizeProvider)
        {
            this.requestBuilder = requestBuilder;
            this.preloadSizeProvider = preloadSizeProvider;
        }

        @Override
        public int getItemCount()
        {
            // Returns 0 until a profile list exists, so the grid starts empty.
            return (mEvent != null && mProfiles != null && mProfiles.getProfiles() != null) ? mProfiles.getProfiles().size() : 0;
        }

        @Override
        public List<ProfileItem> getPreloadItems(int position)
        {
            // Returns the whole accumulated list for any position.
            return mProfiles.getProfiles();
        }

        @Override
        public RequestBuilder<?> getPreloadRequestBuilder(final ProfileItem profile)
        {
            // Items without a picture id yield null, so nothing is preloaded for them. The builder
            // is cloned so the shared one is not changed, and the URL is built exactly as in
            // onBindViewHolder so the preloaded image serves the later load.
            return TextUtils.isEmpty(profile.getPictureId()) ? null : requestBuilder.clone().load(mPreferenceManager.getString("s3_user_url", "") + profile.getUserId() + "/profile/" + profile.getPictureId() + ".jpg");
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View itemView = getLayoutInflater().inflate(R.layout.item_profileviews_grid_thumb, parent, false);

            return new ProfileViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
        {
            // Position indexes directly into the accumulated list, which getItemCount sizes.
            final ProfileItem profile = mProfiles.getProfiles().get(position);
            ProfileViewHolder profileHolder = (ProfileViewHolder) holder;
            int avatarId;

            profileHolder.profileName.setText(profile.getNickname());

            if (!TextUtils.isEmpty(profile.getDistance()))
            {
                profileHolder.distance.setText(profile.getDistance());
                profileHolder.distance.setVisibility(View.VISIBLE);
            }
            else
                profileHolder.distance.setVisibility(View.GONE);

            // The online dot shows when either the online or the mobile status equals 1.
            profileHolder.online.setVisibility((profile.getOnlineStatus() == 1 || profile.getMobileStatus() == 1) ? View.VISIBLE : View.GONE);

            // getIdentifier returns 0 when no drawable is named after the lower-case country code,
            // which selects the fallback flag below.
            avatarId = getResources().getIdentifier("drawable/" + profile.getCountryCodeLower(), null, getPackageName());

            if (avatarId > 0)
                profileHolder.flag.setImageResource(avatarId);
            else
                profileHolder.flag.setImageResource(R.drawable.lgbt);

            // A picture id holding the literal text "null" is treated like a missing one and gets
            // the default avatar.
            if (!TextUtils.isEmpty(profile.getUserId()) && !TextUtils.isEmpty(profile.getPictureId()) && !profile.getPictureId().equalsIgnoreCase("null"))
            {
                // Loads through the shared builder directly, from the base URL preference plus
                // user id and picture id.
                requestBuilder

                        .load(mPreferenceManager.getString("s3_user_url", "") + profile.getUserId() + "/profile/" + profile.getPictureId() + ".jpg")
                        .into(profileHolder.profileImage);
            }
            else
                profileHolder.profileImage.setImageResource(R.drawable.ic_default_user);



            // The listener is replaced on every bind and captures this bind's position and
            // profile, so a recycled view opens the profile it currently shows.
            profileHolder.profileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    googleAnalyticsSendEvent("Events", "User Click From Event", String.valueOf(position));

                    Intent intent = new Intent(EventProfileViewsActivity.this, ProfileActivity.class);
                    intent.putExtra("Profile", profile);
                    // The profile screen scales up from the tapped thumbnail's bounds.
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v,
                            0, 0,
                            v.getWidth(), v.getHeight());
                    ActivityCompat.startActivity(EventProfileViewsActivity.this, intent, options.toBundle());
                }
            });

        }
    }
}
