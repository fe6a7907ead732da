/*
 * Shows nearby user profiles in a two-column grid and loads more pages as the user scrolls to the
 * end. Requests go out through mDataManager, and results come back as Profiles events on the main
 * thread in onMessageEvent, which either appends a page or replaces the whole list. The inner
 * adapter reads mProfiles directly, so the activity and the adapter share one list, and every
 * change is followed by notifyDataSetChanged. Loading depends on coarse location permission:
 * checkLocationPermissionAndLoad runs on each resume and from the empty-state button, and
 * isPermissionLock skips it once after a dialog action sends the user away and back.
 */
package com.fentenex.moovz.moovz;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import air.com.interactech.moovz.R;

import com.baoyz.widget.PullRefreshLayout;
import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.google.android.gms.tasks.OnSuccessListener;
import com.fentenex.moovz.model.ProfileItem;
import com.fentenex.moovz.model.Profiles;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AroundMeUserListActivity extends MoovzBaseActivity {

    // ui
    private CircularProgressBar mProgressBar;
    private TextView mGuysEmpty;
    private Button mGuysEmptyButton;
    private RecyclerView mUserListRecycler;
    private GridLayoutManager mLayoutManager;
    private PullRefreshLayout mPullRefreshLayout;
    /**
     * Index of the last page merged into mProfiles. The scroll listener asks for this value plus
     * one, and a full (non-paged) result resets it to 0.
     */
    private short mCurrentPageUserList;
    /**
     * True while a next-page request is outstanding, so the scroll listener sends at most one such
     * request at a time. It is cleared when a page adds items, on a full reload, and at the end of
     * checkLocationPermissionAndLoad.
     */
    private boolean isLoadingMore;
    /**
     * Set when a permission dialog's yes action runs, so the onResume after the system prompt or
     * the settings screen skips the check once instead of showing the dialog again.
     */
    private boolean isPermissionLock;
    private UserListAdapter mUserListAdapter;
    // vars
    private Profiles mProfiles;
    // debug
    private static final String TAG = AroundMeUserListActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userlist);

        // Starts with an empty list so the adapter reports zero items and the scroll listener's
        // size check has a non-null list before the first result arrives.
        mProfiles = new Profiles(new ArrayList<ProfileItem>(), false, false, 1, 0, (short) 3);
        // first page number = 0
        mCurrentPageUserList = 0;
        // initialize ui
        initUI();
        // initialize click listeners
        initButtons();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every return to the screen re-checks permission and loads if the list is nearly empty.
        // The exception is the one resume right after a dialog action set the lock.
        if (!isPermissionLock)
            checkLocationPermissionAndLoad();

        // always start from false
        isPermissionLock = false;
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
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // Only request code 11 is handled. The location permissions in the result are handled
            // once together, granted if any of them is granted.
            case 11:
                // hasLocationEntry separates a result that holds no location permission from a
                // denial, so a result without location entries shows no denial toast.
                boolean hasLocationEntry = false;
                boolean locationGranted = false;
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    int result = grantResults[i];

                    if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION) || permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        hasLocationEntry = true;
                        if (result == PackageManager.PERMISSION_GRANTED) locationGranted = true;
                    }
                }
                if (hasLocationEntry) {
                        // On grant, the location manager is reinitialised before a fix is
                        // requested. Only a non-null fix starts the page-0 profile request and the
                        // feed request that carry that location. A null fix leaves the screen
                        // unchanged.
                        if (locationGranted) {
                            // reinitialize location services
                            mDataManager.getLocationManager().reInitManager();
                            // request location and send it to server
                            mDataManager.getLocationManager().getNextLocation(this, new OnSuccessListener<Location>() {
                                @Override
                                public void onSuccess(Location location) {
                                    if (location != null) {
                                        mDataManager.requestProfilesAroundMe((short) 0, location);
                                        mDataManager.requestAroundMeFeed(0, location);
                                        mProgressBar.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        } else {
                            Toast.makeText(this, getString(R.string.denied_access_location), Toast.LENGTH_LONG).show();
                        }
                }
                break;
        }
    }

    /**
     * Receives each Profiles result on the main thread. A paged result is appended to the current
     * list. Any other result replaces the list, resets paging and ends pull to refresh. In both
     * cases the progress bar is hidden, and the empty text is shown when the adapter has no items.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Profiles _state) {
        mProgressBar.setVisibility(View.GONE);

        if (_state.isPaged()) {
            // Growth is measured after merging rather than taken from the incoming size, so only
            // items that actually land in the list count. Example: 20 shown, 8 arrive, 26 after
            // merging, so the difference is 6 and the page advances.
            int oldSize = mProfiles.getProfiles().size();

            // add loaded profiles
            mProfiles.addProfileItems(_state.getProfiles(), false);

            int difference = mProfiles.getProfiles().size() - oldSize;

            // If nothing new arrived, isLoadingMore stays true and scrolling stops asking for more
            // pages. Only checkLocationPermissionAndLoad or a full reload clears the flag then.
            if (difference > 0) {
                isLoadingMore = false;
                mCurrentPageUserList++;
            }
        } else {
            // The result object itself becomes the shared list the adapter reads from now on.
            mProfiles = _state;
            // set pager back to first page
            mCurrentPageUserList = 0;
            isLoadingMore = false;

            // finish the pull to refresh functionality of the view.
            mPullRefreshLayout.setRefreshing(false);
        }

        // update list view
        mUserListAdapter.notifyDataSetChanged();

        // The empty text keeps whatever text it last had. The button is only hidden here; only the
        // permission paths show it.
        if (mUserListAdapter.getItemCount() == 0) {
            mGuysEmpty.setVisibility(View.VISIBLE);
        } else {
            // gone empty warning
            mGuysEmpty.setVisibility(View.GONE);
            mGuysEmptyButton.setVisibility(View.GONE);
        }
    }

    /**
     * Binds views, sets fonts and connects a two-column grid to the adapter. One Glide request
     * builder (full disk caching, center crop, cross-fade) is shared by the adapter's binds and
     * its preloader. The preloader fetches images 4 items ahead, using sizes taken from a bound
     * image view.
     */
    private void initUI() {
        // init ui
        mUserListRecycler = (RecyclerView) findViewById(R.id.guys_gridview);
        mPullRefreshLayout = (PullRefreshLayout) findViewById(R.id.guys_swipeRefreshLayout);
        mGuysEmpty = (TextView) findViewById(R.id.guys_empty_text);
        mGuysEmptyButton = (Button) findViewById(R.id.guys_empty_button);
        mProgressBar = (CircularProgressBar) findViewById(R.id.userlist_progress_bar);
        // init font faces
        mGuysEmpty.setTypeface(bold);
        mGuysEmptyButton.setTypeface(regular);
        // pull to refresh configs
        mPullRefreshLayout.setTopPaddingDP(60);
        // glide
        RequestBuilder<Drawable> requestBuilder = GlideApp.with(this).asDrawable().diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().transition(DrawableTransitionOptions.withCrossFade());
        ViewPreloadSizeProvider<ProfileItem> preloadSizeProvider = new ViewPreloadSizeProvider<>();
        mUserListAdapter = new UserListAdapter(requestBuilder, preloadSizeProvider);
        mLayoutManager = new GridLayoutManager(this, 2);
        mUserListRecycler.setLayoutManager(mLayoutManager);
        mUserListRecycler.setAdapter(mUserListAdapter);
        RecyclerViewPreloader<ProfileItem> preloader = new RecyclerViewPreloader<>(GlideApp.with(this), mUserListAdapter, preloadSizeProvider, 4);
        mUserListRecycler.addOnScrollListener(preloader);
    }

    private void initButtons() {
        // Requests the next page once the last item comes into view. Example: 20 items, first
        // visible 14, 6 visible, so 14 + 6 >= 20 and page mCurrentPageUserList + 1 is requested.
        // isLoadingMore then blocks repeats until onMessageEvent sees growth. Lists of 5 or fewer
        // profiles never page.
        mUserListRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int visibleItemCount, totalItemCount, firstVisibleItemPosition;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                visibleItemCount = mLayoutManager.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();
                firstVisibleItemPosition = mLayoutManager.findFirstVisibleItemPosition();

                if ((mProfiles != null && mProfiles.getProfiles() != null && mProfiles.getProfiles().size() > 5 && (firstVisibleItemPosition + visibleItemCount >= totalItemCount)) && !isLoadingMore) {
                    // increase user list page
                    mDataManager.requestProfilesAroundMe((short) (mCurrentPageUserList + 1));
                    isLoadingMore = true;
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            }
        });

        // refresh around me listing listener
        mPullRefreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without coarse location, the refresh is cancelled and the empty state asks for
                // access. With it, page 0 is requested, and the spinner stops when onMessageEvent
                // receives a non-paged result.
                if (!isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // set UI
                    mGuysEmpty.setVisibility(View.VISIBLE);
                    mGuysEmptyButton.setVisibility(View.VISIBLE);
                    mGuysEmpty.setText(getString(R.string.allows_moovz_access_to_location));
                    // stop refreshing
                    mPullRefreshLayout.setRefreshing(false);
                    mProgressBar.setVisibility(View.GONE);
                } else {
                    mDataManager.requestProfilesAroundMe((short) 0);
                }
            }
        });

        mGuysEmptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // check permissions and load
                checkLocationPermissionAndLoad();
            }
        });
    }

    /**
     * Either starts the location permission flow or loads the current page. When permission is
     * missing, the empty state is shown, and a dialog offers either the system request for fine
     * and coarse location or the app settings screen, chosen by
     * shouldShowRequestPermissionRationale. When permission is held, a request goes out only if
     * the list has at most one profile, so resuming with a loaded list keeps it.
     */
    private void checkLocationPermissionAndLoad() {
        if (!isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // set ui
            mGuysEmpty.setVisibility(View.VISIBLE);
            mGuysEmptyButton.setVisibility(View.VISIBLE);
            mGuysEmpty.setText(getString(R.string.allows_moovz_access_to_location));
            mProgressBar.setVisibility(View.GONE);

            // shouldShowRequestPermissionRationale returns false both before the first request and
            // after the user chose not to be asked again. This branch asks the system directly;
            // the else branch sends the user to settings.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // inform user
                showPermissionDialog(getString(R.string.see_who_is_around_you), getString(R.string.click_yes_then_allow), 8, getString(R.string.yes), getString(R.string.not_now),
                    new Runnable() {
                        @Override
                        public void run() {
                            // request location permission
                            isMultiPermissionGrantedOrRequest(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
                            // Set after the request call so the resume that follows the system
                            // prompt does not run this check again.
                            isPermissionLock = true;
                        }
                    });
            } else {
                // inform user to open settings and give necessary permissions
                showPermissionDialog(getString(R.string.see_who_is_around_you), getString(R.string.click_yes_permissions_your_location), 9, getString(R.string.yes), getString(R.string.not_now),
                    new Runnable() {
                        @Override
                        public void run() {
                            // start settings screen
                            startAppSettings();
                            isPermissionLock = true;
                        }
                    });

            }
        } else if ((mProfiles == null) || (mProfiles.getProfiles() == null) || (mProfiles.getProfiles().size() <= 1)) {
            mDataManager.requestProfilesAroundMe(mCurrentPageUserList);
        }

        // Runs on every call, whichever branch was taken. isLoadingMore is cleared so scrolling
        // can request pages again, even if an earlier page brought nothing new.
        mDataManager.facebookAnalyticsSendEvent("UserList");
        isLoadingMore = false;
    }

    // user list adapter
    private class UserListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ListPreloader.PreloadModelProvider<ProfileItem> {
        private static final int HEADER = 0; // Declaring Variable to Understand which View is being worked on
        private static final int ITEM = 1;   // IF the view under inflation and population is header or Item
        private View headerView;
        private boolean headerVisible;
        private RequestBuilder<Drawable> requestBuilder;
        private ViewPreloadSizeProvider<ProfileItem> preloadSizeProvider;

        boolean isFeet = false;

        public UserListAdapter(RequestBuilder<Drawable> requestBuilder, ViewPreloadSizeProvider<ProfileItem> preloadSizeProvider) {
            // isFeet is true when the stored country_code equals the US locale's country code,
            // ignoring case.
            isFeet = mPreferenceManager.getString("country_code", "us").equalsIgnoreCase(Locale.US.getCountry());
            this.requestBuilder = requestBuilder;
            this.preloadSizeProvider = preloadSizeProvider;
        }

        @Override
        public int getItemCount() {
        // Zero when the list or its profiles are null, so no binding runs before data exists.
        return (mProfiles != null && mProfiles.getProfiles() != null && mProfiles.getProfiles().size() > 0) ? mProfiles.getProfiles().size() : 0;
        }

        @Override
        public List<ProfileItem> getPreloadItems(int position) {
            return mProfiles.getProfiles();
        }

        @Override
        public RequestBuilder<?> getPreloadRequestBuilder(ProfileItem item) {
            // Returns null when the user id or picture id is empty, which the Glide preloader
            // treats as nothing to load. The URL is the s3_user_url preference followed by
            // userId/profile/pictureId.jpg. clone keeps the shared builder from carrying this
            // model into later loads.
            return TextUtils.isEmpty(item.getUserId()) || TextUtils.isEmpty(item.getPictureId()) ? null : requestBuilder.clone().load(mPreferenceManager.getString("s3_user_url", "") + item.getUserId() + "/profile/" + item.getPictureId() + ".jpg");
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.item_user, null);
            return new UserViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vHolder, int position) {
            // Reads straight from the shared mProfiles, so the position must fall within the list
            // last announced through notifyDataSetChanged.
            final ProfileItem profile = mProfiles.getProfiles().get(position);

            if (profile != null && vHolder != null) {
                UserViewHolder holder = (UserViewHolder) vHolder;
                holder.name.setText(profile.getNickname());
                // The dot is shown if either the online status or the mobile status equals 1.
                holder.online.setVisibility(((profile.getOnlineStatus() == 1) || (profile.getMobileStatus() == 1)) ? View.VISIBLE : View.GONE);

                if (TextUtils.isEmpty(profile.getDistance())) {
                    holder.distance.setVisibility(View.GONE);
                } else {
                    holder.distance.setVisibility(View.VISIBLE);
                    holder.distance.setText(profile.getDistance());
                }

                // country flag
                int id = getResources().getIdentifier("drawable/" + profile.getCountryCode().toLowerCase(Locale.ROOT), null, getPackageName());
                // getIdentifier returns 0 when no drawable matches the lowercased country code, so
                // unknown codes fall back to the lgbt drawable.
                holder.flag.setImageResource(id > 0 ? id : R.drawable.lgbt);

                // Without both ids a placeholder is shown. Glide's pending load on this recycled
                // view is cleared first so an earlier profile's image cannot land over it.
                if (TextUtils.isEmpty(profile.getUserId()) || TextUtils.isEmpty(profile.getPictureId())) {
                    // set default image
                    GlideApp.with(AroundMeUserListActivity.this).clear(holder.userImage);
                    holder.userImage.setImageResource(R.drawable.ic_default_user);

                    // The background colour cycles with position modulo 4: purple, orange, green,
                    // secondary. For example, position 6 gives 2, which is green.
                    if (position % 4 == 0) {
                        holder.userImage.setBackgroundColor(ContextCompat.getColor(AroundMeUserListActivity.this, R.color.purple));
                    } else if (position % 4 == 1) {
                        holder.userImage.setBackgroundColor(ContextCompat.getColor(AroundMeUserListActivity.this, R.color.orange));
                    } else if (position % 4 == 2) {
                        holder.userImage.setBackgroundColor(ContextCompat.getColor(AroundMeUserListActivity.this, com.fentenex.core.R.color.green));
                    } else {
                        holder.userImage.setBackgroundColor(ContextCompat.getColor(AroundMeUserListActivity.this, R.color.secondary));
                    }
                } else {
                    if (position % 4 == 0) {
                        holder.userImage.setBackgroundColor(ContextCompat.getColor(AroundMeUserListActivity.this, R.color.purple));
                    } else if (position % 4 == 1) {
                        holder.userImage.setBackgroundColor(ContextCompat.getColor(AroundMeUserListActivity.this, R.color.orange));
                    } else if (position % 4 == 2) {
                        holder.userImage.setBackgroundColor(ContextCompat.getColor(AroundMeUserListActivity.this, com.fentenex.core.R.color.green));
                    } else {
                        holder.userImage.setBackgroundColor(ContextCompat.getColor(AroundMeUserListActivity.this, R.color.secondary));
                    }

                    // set default image while loading
                    holder.userImage.setImageResource(R.drawable.ic_default_user);

                    // The image loads over the placeholder. Registering the view afterwards lets
                    // the preload size provider learn the real target size for preloads.
                    requestBuilder
                            .load(mPreferenceManager.getString("s3_user_url", "") + profile.getUserId() + "/profile/" + profile.getPictureId() + ".jpg")
                            .into(holder.userImage);

                    preloadSizeProvider.setView(holder.userImage);
                }

                holder.rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (profile != null) {
                            googleAnalyticsSendEvent("UserList", "Profile", "AroundMe");

                            Intent i = new Intent(AroundMeUserListActivity.this, ProfileActivity.class);
                            // The tapped profile is passed to ProfileActivity under the Profile
                            // extra.
                            i.putExtra("Profile", profile);

                            // The scale-up animation starts from the tapped cell's bounds.
                            ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                            ActivityCompat.startActivity(AroundMeUserListActivity.this, i, options.toBundle());
                        }
                    }
                });
            }
        }

        @Override
        public long getItemId(int position) {
            // Ids equal positions, so they identify grid slots, not profiles.
            return position;
        }

        private class UserViewHolder extends RecyclerView.ViewHolder {

            ImageView userImage, flag;
            TextView name, distance;
            View online, rowView;

            /**
             * Looks up each child view once per holder so later binds reuse them.
             */
            public UserViewHolder(View itemView) {
                super(itemView);
                userImage = (ImageView) itemView.findViewById(R.id.guyitem_image);
                flag = (ImageView) itemView.findViewById(R.id.guyitem_flag);
                name = (TextView) itemView.findViewById(R.id.guyitem_name);
                online = (View) itemView.findViewById(R.id.guyitem_online);
                distance = (TextView) itemView.findViewById(R.id.guyitem_distance);

                rowView = itemView;

                name.setTypeface(regular);
                distance.setTypeface(regular);
            }
        }

        public class HeaderViewHolder extends RecyclerView.ViewHolder {

            public HeaderViewHolder(View v) {
                super(v);
            }

        }

    }
}
