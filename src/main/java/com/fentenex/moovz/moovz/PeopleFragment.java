/*
 * Shows a three-column grid of nearby profiles under a header that holds a horizontal strip of
 * recent profile viewers followed by tip cards. Loading starts from a location permission check.
 * Once location access is granted, locationListener receives a location and asks the data manager
 * for page 0 of nearby profiles and, when tracking is enabled, the viewer list. Results come back
 * as Profiles events on the main thread. onMessageEvent stores them on the hosting MainActivity as
 * mProfilesAroundMe or mProfilesViews, and both adapters read their items straight from those
 * activity fields on every call. Further pages are requested from a scroll listener that is
 * guarded by isLoadingMore and counted in mCurrentPageUserList.
 */
package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baoyz.widget.PullRefreshLayout;
import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.google.android.gms.tasks.OnSuccessListener;
import com.fentenex.moovz.managers.DataManager;
import com.fentenex.moovz.model.ProfileItem;
import com.fentenex.moovz.model.Profiles;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PeopleFragment extends Fragment {

    private static final String TAG = PeopleFragment.class.getSimpleName();

    /**
     * Header view inflated once in initUI and returned by the grid adapter as its position-0 item,
     * so the viewer strip and the people title scroll together with the grid.
     */
    private View mHeader;
    private RecyclerView mUserListRecycler;
    private PullRefreshLayout mPullRefreshLayout;

    private TextView mProfileViewsTitle, mProfileViewsShowAll, mPeopleTitle;
    private ImageView mPeopleInitial;
    private LinearLayout mGuysEmptyLo;
    private TextView mGuysEmpty;
    private Button mGuysEmptyButton;
    private CircularProgressBar mProgressBar;
    private RecyclerView mProfileViewsRecycler;
    private LinearLayoutManager mProfileViewsLayoutManager;
    private ProfileViewsAdapter mProfileViewsAdapter;
    private GridLayoutManager mLayoutManager;
    private UserListAdapter mUserListAdapter;
    /**
     * Index of the last nearby-profiles page merged into the list. It is 0 after a full load and
     * is incremented only when a paged result actually adds items; the scroll listener requests
     * this value plus one.
     */
    private short mCurrentPageUserList = 0;
    /**
     * Last value passed to setMenuVisibility, read in onResume to decide whether this page is the
     * one on screen before loading.
     */
    private boolean isMenuVisible;
    /**
     * Set when a next-page request is sent, so later scroll callbacks don't send it again. It is
     * cleared in onResume, in checkLocationPermissionAndLoad and when a paged result grows the
     * list. A paged result that adds nothing leaves it set, which blocks further page requests
     * until one of those resets happens.
     */
    private boolean isLoadingMore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_people, null);
        // initUI must run before initButtons, because the listeners attached there use the views,
        // the layout manager and the adapters that initUI creates.
        initUI(view);
        initButtons();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A page request still pending from before the pause is treated as finished, so scrolling
        // can request pages again.
        isLoadingMore = false;
        // Subscribes onMessageEvent until onPause. The handler removes each event it processes
        // from EventBus's sticky store.
        EventBus.getDefault().register(this);
        ((MoovzBaseActivity) getActivity()).hideSoftKeyboard();
        // Loads only when this page is the visible one and the activity holds no nearby profiles
        // yet. setMenuVisibility covers the other order, where the page becomes visible after the
        // fragment is already resumed.
        if (isMenuVisible) {
            if (((MainActivity)getActivity()).mProfilesAroundMe == null
                    || ((MainActivity)getActivity()).mProfilesAroundMe.getProfiles() == null
                    || ((MainActivity)getActivity()).mProfilesAroundMe.getProfiles().size() <= 0) {
                checkLocationPermissionAndLoad();
            }
        }
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        isMenuVisible = menuVisible;
        // setMenuVisibility can be called before onResume, and so before EventBus registration, so
        // it loads only for a resumed fragment. Otherwise onResume acts on the stored
        // isMenuVisible flag.
        if (isResumed() && menuVisible) {
            if (((MainActivity)getActivity()).mProfilesAroundMe == null
                    || ((MainActivity)getActivity()).mProfilesAroundMe.getProfiles() == null
                    || ((MainActivity)getActivity()).mProfilesAroundMe.getProfiles().size() <= 0) {
                checkLocationPermissionAndLoad();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Check requestCode, the same we used for the PermissionRequest
        if (requestCode == 11) {
            // The result counts only when at least one location permission appears in the arrays.
            // An interrupted request delivers empty arrays, which leaves both flags false, so
            // nothing is shown.
            boolean hasLocationEntry = false;
            boolean locationGranted = false;
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                // Both location permissions are requested together, so the result is handled once,
                // granted if either of them is granted.
                if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION) || permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    hasLocationEntry = true;
                    if (grantResult == PackageManager.PERMISSION_GRANTED) locationGranted = true;
                }
            }
            if (hasLocationEntry) {
                    // Either location permission is enough to fetch a location. When both are
                    // denied and no rationale is to be shown, the dialog's Yes action opens the
                    // app settings page. When a rationale is still allowed, only a toast is shown.
                    if (locationGranted) {
                        MainActivity.mDataManager.getLocationManager().reInitManager();
                        MainActivity.mDataManager.getLocationManager().getNextLocation(getActivity(), locationListener);
                    } else if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ((MoovzBaseActivity)getActivity()).showPermissionDialog(getString(R.string.see_who_is_around_you), getString(R.string.click_yes_permissions_your_location), 9, getString(R.string.yes), getString(R.string.not_now), new Runnable() {
                            @Override
                            public void run() {
                                ((MoovzBaseActivity)getActivity()).startAppSettings();
                            }
                        });
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.denied_access_location), Toast.LENGTH_LONG).show();
                    }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Profiles profileList) {
        // Null events are ignored.
        if (profileList == null) {
            return;
        }
        // The filter value selects which list the event fills, as the log line in each branch
        // names it. Events with any other filter are left untouched here, including their sticky
        // copy.
        if (profileList.getFilter() == 15) {
            Log.i(TAG, "received Event Profiles FILTER_VIEWERS");
            ((MainActivity)getActivity()).mProfilesViews = profileList;
            // A missing list becomes an empty one, so the tip items below can still be appended
            // and the adapter's count check sees a list.
            if (((MainActivity)getActivity()).mProfilesViews.getProfiles() == null) {
                ((MainActivity)getActivity()).mProfilesViews.setProfiles(new ArrayList<ProfileItem>());
            }
            // The analytics impression is sent only when at least one real viewer came back,
            // because the tip items are added after this check.
            if (((MainActivity)getActivity()).mProfilesViews.getProfiles().size() > 0) {
                ((MoovzBaseActivity)getActivity()).googleAnalyticsSendEvent("SawMyProfile", "Impression", "People");
            }
            // The user counts as having a picture only when the stored picture_id is non-empty and
            // not the literal text null.
            String pictureId = MoovzBaseActivity.mPreferenceManager.getString("picture_id", "");
            boolean hasPicture = (!TextUtils.isEmpty(pictureId) && !pictureId.equalsIgnoreCase("null"));
            // Appends tip items built from indices 0 to 4 and skips index 1 when the user already
            // has a picture. That gives five tip cards without a picture and four with one. They
            // go after the real viewers, so the strip always ends with them.
            for (int i = 0; i <= 4; i++) {
                if (!(i == 1 && hasPicture)) {
                    ((MainActivity)getActivity()).mProfilesViews.addProfileItem(new ProfileItem(i, i), false);
                }
            }
            // The adapter is null only before initUI has run. The strip reads mProfilesViews
            // directly, so one refresh shows both the viewers and the tips.
            if (mProfileViewsAdapter != null) {
                mProfileViewsAdapter.notifyDataSetChanged();
            }

            // Removing the sticky copy keeps a sticky-posted list from being handled again when
            // the fragment re-registers in its next onResume.
            EventBus.getDefault().removeStickyEvent(profileList);
        } else if (profileList.getFilter() == 3) {
            Log.i(TAG, "received Event Profiles FILTER_USERS_AROUNDME");

            // Any nearby-profiles result, paged or not, ends the loading state: the spinner and
            // the animated placeholder in the header are hidden.
            mProgressBar.setVisibility(View.GONE);
            mPeopleInitial.setVisibility(View.GONE);
            // A paged result is appended to the existing list, which must already have been set by
            // an earlier full result. The page counter moves only when the list grew. With 30
            // items before and 30 added, sizeA - sizeB is 30, so isLoadingMore clears and the
            // counter goes from 0 to 1.
            if (profileList.isPaged()) {
                int sizeB = ((MainActivity)getActivity()).mProfilesAroundMe.getProfiles().size();
                ((MainActivity)getActivity()).mProfilesAroundMe.addProfileItems(profileList.getProfiles(), false);
                int sizeA = ((MainActivity)getActivity()).mProfilesAroundMe.getProfiles().size();
                if (sizeA - sizeB > 0) {
                    isLoadingMore = false;
                    mCurrentPageUserList++;
                }
            } else {
                ((MainActivity)getActivity()).mProfilesAroundMe = profileList;
                // A full result replaces the list outright and restarts paging from page 0. It
                // also ends a pull-to-refresh that may be showing.
                mCurrentPageUserList = 0;
                mPullRefreshLayout.setRefreshing(false);
            }
            ((MoovzBaseActivity)getActivity()).googleAnalyticsSendEvent("Paging", "People", String.valueOf(profileList.getPageNumber()));
            // The grid reads its items from the activity field on each bind, so one full refresh
            // covers both the append case and the replace case.
            mUserListAdapter.notifyDataSetChanged();

            EventBus.getDefault().removeStickyEvent(profileList);
        }
    }


    private void initUI(View view) {
        mUserListRecycler = view.findViewById(R.id.guys_gridview);
        mPullRefreshLayout = (PullRefreshLayout) view.findViewById(R.id.guys_swipeRefreshLayout);
        mGuysEmptyLo = view.findViewById(R.id.guys_empty_lo);

        mGuysEmpty = view.findViewById(R.id.guys_empty_text);
        mGuysEmptyButton = view.findViewById(R.id.guys_empty_button);

        mProgressBar = view.findViewById(R.id.userlist_progress_bar);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated without a parent, because the grid adapter later returns this view as the
        // holder view for position 0.
        mHeader = inflater.inflate(R.layout.header_aroundme, null);
        mProfileViewsRecycler = mHeader.findViewById(R.id.aroundme_profile_viewers);
        mProfileViewsTitle = mHeader.findViewById(R.id.aroundme_profile_viewers_title);
        mProfileViewsShowAll = mHeader.findViewById(R.id.aroundme_profile_viewers_showall);
        mPeopleTitle = mHeader.findViewById(R.id.aroundme_people_title);
        mPeopleInitial = mHeader.findViewById(R.id.aroundme_people_initial);

        mGuysEmpty.setTypeface(MoovzBaseActivity.bold);
        mGuysEmptyButton.setTypeface(MoovzBaseActivity.regular);
        mProfileViewsTitle.setTypeface(MoovzBaseActivity.bold_robo);
        mProfileViewsShowAll.setTypeface(MoovzBaseActivity.regular);
        mPeopleTitle.setTypeface(MoovzBaseActivity.bold_robo);

        mPullRefreshLayout.setTopPaddingDP(60);

        // Request options shared by the grid's image loads and its preloader:
        // DiskCacheStrategy.ALL caches both the fetched data and the transformed result, images
        // are center-cropped, and each one cross-fades in.
        GlideRequest<Drawable> requestBuilder = GlideApp.with(this)
                .asDrawable()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop()
                .transition(DrawableTransitionOptions.withCrossFade());
        ViewPreloadSizeProvider sizeProvider = new ViewPreloadSizeProvider();
        mUserListAdapter = new UserListAdapter(requestBuilder, sizeProvider);
        // Three columns. The span lookup gives the header all three spans, so it fills a row of
        // its own, and each profile cell takes one span.
        mLayoutManager = new GridLayoutManager(getActivity(), 3);
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch(mUserListAdapter.getItemViewType(position)){
                    case UserListAdapter.HEADER:
                        return 3;
                    default:
                        return 1;
                }
            }
        });
        mUserListRecycler.setLayoutManager(mLayoutManager);
        mUserListRecycler.setAdapter(mUserListAdapter);
        // Preloads images for up to four items ahead of the scroll position. Their sizes come from
        // the cell image that onBindViewHolder registers with the shared size provider.
        RecyclerViewPreloader<ProfileItem> preloader = new RecyclerViewPreloader<ProfileItem>(GlideApp.with(this), mUserListAdapter, sizeProvider, 4);
        mUserListRecycler.addOnScrollListener(preloader);

        // The viewer strip gets its own request options, with a grey placeholder and a failure
        // image, and a fresh size provider for its adapter.
        requestBuilder = GlideApp.with(this)
                .asDrawable()
                .error(R.drawable.bg_placeholder_failed)
                .placeholder(com.fentenex.core.R.color.grey3)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop()
                .transition(DrawableTransitionOptions.withCrossFade());
        sizeProvider = new ViewPreloadSizeProvider();
        // Animated GIF shown in the header while the first nearby list loads; onMessageEvent hides
        // it when a nearby-profiles result arrives.
        GlideApp.with(getActivity()).asGif().load(R.drawable.users_initial).into(mPeopleInitial);
        mProfileViewsAdapter = new ProfileViewsAdapter(requestBuilder, sizeProvider);
        // Horizontal, non-reversed list, so viewers come first from the left and the tip cards
        // come last.
        mProfileViewsLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mProfileViewsRecycler.setLayoutManager(mProfileViewsLayoutManager);
        mProfileViewsRecycler.setAdapter(mProfileViewsAdapter);
    }

    private void initButtons() {
        // Requests the next page when the end of the grid comes into view.
        mUserListRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int visibleItemCount, totalItemCount, firstVisibleItemPosition;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                visibleItemCount = mLayoutManager.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();
                firstVisibleItemPosition = mLayoutManager.findFirstVisibleItemPosition();
                // Paging is considered only once more than five profiles are loaded, so a result
                // of five or fewer never triggers page requests.
                if (((MainActivity)getActivity()).mProfilesAroundMe != null
                        && ((MainActivity)getActivity()).mProfilesAroundMe.getProfiles() != null
                        && ((MainActivity)getActivity()).mProfilesAroundMe.getProfiles().size() > 5) {
                    // The bottom is reached when the first visible position plus the visible child
                    // count covers the item count, which includes the header. With 31 items
                    // (header plus 30 profiles), first visible 22 and 9 visible, 22 + 9 = 31, so
                    // the next page is requested.
                    if (firstVisibleItemPosition + visibleItemCount >= totalItemCount) {
                        if (!isLoadingMore) {
                            // Asks for the page after the last merged one. isLoadingMore then
                            // blocks repeat requests from later scroll callbacks until a result or
                            // a reload resets it.
                            MoovzBaseActivity.mDataManager.requestProfilesAroundMe((short) (mCurrentPageUserList + 1));
                            isLoadingMore = true;
                            mProgressBar.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
        mPullRefreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without coarse location the refresh simply stops. The permission flow runs from
                // the empty-state button or when the page becomes visible.
                if (!((MoovzBaseActivity)getActivity()).isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    mPullRefreshLayout.setRefreshing(false);
                    mProgressBar.setVisibility(View.GONE);
                    return;
                }
                // Same requests as locationListener, but without fetching a new location first:
                // page 0 of nearby profiles and, when profile_track_enabled is 1 (the default),
                // the viewer list. When tracking is off, the viewer section is hidden.
                MoovzBaseActivity.mDataManager.requestProfilesAroundMe((short) 0);
                if (MoovzBaseActivity.mPreferenceManager.getInt("profile_track_enabled", 1) == 1) {
                    mProfileViewsTitle.setVisibility(View.VISIBLE);
                    mProfileViewsShowAll.setVisibility(View.VISIBLE);
                    mProfileViewsRecycler.setVisibility(View.VISIBLE);
                    MoovzBaseActivity.mDataManager.requestProfilesViewers(null);
                } else {
                    mProfileViewsTitle.setVisibility(View.GONE);
                    mProfileViewsShowAll.setVisibility(View.GONE);
                    mProfileViewsRecycler.setVisibility(View.GONE);
                }
                mProgressBar.setVisibility(View.VISIBLE);
            }
        });
        mGuysEmptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-runs the permission check, which shows the matching dialog again or, with
                // permission granted, fetches a location and loads.
                checkLocationPermissionAndLoad();
            }
        });

        // Opens the full list of profile viewers in ProfileViewsActivity.
        mProfileViewsShowAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MoovzBaseActivity)getActivity()).googleAnalyticsSendEvent("SawMyProfile", "Open Saw My Profile pageFwd", "People");
                Intent intent = new Intent(getActivity(), ProfileViewsActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Entry point for loading. Without coarse location it shows the empty state and a dialog. With
     * the permission, it fetches a fresh location, and locationListener then starts the requests.
     */
    private void checkLocationPermissionAndLoad() {
        if (!((MoovzBaseActivity)getActivity()).isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            mGuysEmptyLo.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
            // When no rationale is to be shown, as before a first request, the dialog's Yes action
            // asks for both fine and coarse location under request code 11, which
            // onRequestPermissionsResult checks. When a rationale is expected, the dialog's Yes
            // action opens the app settings page instead.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ((MoovzBaseActivity)getActivity()).showPermissionDialog(getString(R.string.see_who_is_around_you), getString(R.string.click_yes_then_allow), 8, getString(R.string.yes), getString(R.string.not_now), new Runnable() {
                    @Override
                    public void run() {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 11);
                    }
                });
            } else {
                ((MoovzBaseActivity)getActivity()).showPermissionDialog(getString(R.string.see_who_is_around_you), getString(R.string.click_yes_permissions_your_location), 9, getString(R.string.yes), getString(R.string.not_now), new Runnable() {
                    @Override
                    public void run() {
                        ((MoovzBaseActivity)getActivity()).startAppSettings();
                    }
                });
            }
        } else {
            // The location manager is reinitialized before each fetch; on success it calls
            // locationListener.
            MainActivity.mDataManager.getLocationManager().reInitManager();
            MainActivity.mDataManager.getLocationManager().getNextLocation(getActivity(), locationListener);
        }
        // Runs on every path, so a pending page request is forgotten and paging can restart after
        // the reload.
        isLoadingMore = false;
    }


    /**
     * Holder for one nearby-profile cell in the grid.
     */
    private class UserViewHolder extends RecyclerView.ViewHolder {
        ImageView userImage;
        ImageView flag;
        TextView name;
        View online;
        TextView distance;
        View lo;

        public UserViewHolder(View itemView) {
            super(itemView);
            userImage = itemView.findViewById(R.id.guyitem_image);
            flag = itemView.findViewById(R.id.guyitem_flag);
            name = itemView.findViewById(R.id.guyitem_name);
            online = itemView.findViewById(R.id.guyitem_online);
            distance = itemView.findViewById(R.id.guyitem_distance);
            lo = itemView;
            name.setTypeface(MoovzBaseActivity.regular);
            distance.setTypeface(MoovzBaseActivity.regular);
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            // The cell image is forced square at one third of the screen width to match the three
            // grid columns: on a screen 1080 pixels wide it is 360 by 360.
            userImage.setLayoutParams(new ConstraintLayout.LayoutParams(displaymetrics.widthPixels/3, displaymetrics.widthPixels/3));
        }
    }

    /**
     * Grid adapter with the shared header at position 0 and profile i of the activity's nearby
     * list at position i + 1. It also serves as the model provider for the image preloader.
     */
    private class UserListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ListPreloader.PreloadModelProvider<ProfileItem> {
        private static final int HEADER = 0;
        private static final int ITEM = 1;

        boolean isFeet = false;
        private RequestBuilder<Drawable> requestBuilder;
        private ViewPreloadSizeProvider<ProfileItem> preloadSizeProvider;

        public UserListAdapter(RequestBuilder<Drawable> requestBuilder, ViewPreloadSizeProvider<ProfileItem> preloadSizeProvider) {
            isFeet = MoovzBaseActivity.mPreferenceManager.getString("country_code", "us").equalsIgnoreCase(Locale.US.getCountry());
            this.requestBuilder = requestBuilder;
            this.preloadSizeProvider = preloadSizeProvider;
        }

        @Override
        public int getItemCount() {
            // One slot for the header plus one per nearby profile. With no list yet the count is
            // 1, so the header still shows.
            return 1+ ((((MainActivity)getActivity()).mProfilesAroundMe != null
                    && ((MainActivity)getActivity()).mProfilesAroundMe.getProfiles() != null
                    && ((MainActivity)getActivity()).mProfilesAroundMe.getProfiles().size() > 0)
                    ? ((MainActivity)getActivity()).mProfilesAroundMe.getProfiles().size()
                    : 0);
        }

        @NonNull
        @Override
        public List<ProfileItem> getPreloadItems(int position) {
            // Returns the whole nearby list for any position, read from the activity at call time.
            return ((MainActivity)getActivity()).mProfilesAroundMe.getProfiles();
        }

        @Nullable
        @Override
        public RequestBuilder<?> getPreloadRequestBuilder(ProfileItem item) {
            // A profile without a picture id returns null, so nothing is preloaded for it.
            // Otherwise the URL is the s3_user_url preference followed by the user id, /profile/,
            // the picture id and .jpg, which is the same URL that onBindViewHolder loads.
            return TextUtils.isEmpty(item.getPictureId()) ? null : requestBuilder.clone().load(MoovzBaseActivity.mPreferenceManager.getString("s3_user_url", "") + item.getUserId() + "/profile/" + item.getPictureId() + ".jpg");
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == HEADER) {
                // The header holder wraps mHeader itself, so the header keeps its own views and
                // the viewer adapter set in initUI.
                return new HeaderViewHolder(mHeader);
            }
            View v = getLayoutInflater().inflate(R.layout.item_user_small, null);
            UserViewHolder item = new UserViewHolder(v);
            return item;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // Position 0 is the header and needs no binding. Every other position reads profile
            // position - 1.
            if (getItemViewType(position) == ITEM) {
                // the header occupies the first adapter position
                final ProfileItem profile = ((MainActivity)getActivity()).mProfilesAroundMe.getProfiles().get(position - 1);
                if (profile == null || holder == null) {
                    return;
                }
                final UserViewHolder item = (UserViewHolder) holder;
                item.name.setText(profile.getNickname());
                // The online dot shows when either the online status or the mobile status is 1.
                item.online.setVisibility((profile.getOnlineStatus() == 1 || profile.getMobileStatus() == 1) ? View.VISIBLE : View.GONE);
                // An empty distance hides the label, so a recycled cell doesn't keep the previous
                // profile's distance.
                if (TextUtils.isEmpty(profile.getDistance())) {
                    item.distance.setVisibility(View.GONE);
                } else {
                    item.distance.setVisibility(View.VISIBLE);
                    item.distance.setText(profile.getDistance());
                }
                // The country code is lower-cased and looked up as a drawable name. getIdentifier
                // returns 0 when no such drawable exists, and the lgbt image is used instead.
                int flagId = getResources().getIdentifier("drawable/" + profile.getCountryCode().toLowerCase(Locale.ROOT), null, getActivity().getPackageName());
                item.flag.setImageResource(flagId > 0 ? flagId : R.drawable.lgbt);
                // A remote image loads only when both the user id and the picture id are present.
                // The default user icon is set first and stays visible until Glide replaces it.
                if (!TextUtils.isEmpty(profile.getUserId()) && !TextUtils.isEmpty(profile.getPictureId())) {
                    // The background colour cycles with adapter position modulo 4: positions 1, 5
                    // and 9 get orange, 2 and 6 green, 3 and 7 secondary, and 4 and 8 purple. The
                    // header holds position 0.
                    if (position%4==0) {
                        item.userImage.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.purple));
                    } else if (position%4==1) {
                        item.userImage.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.orange));
                    } else if (position%4==2) {
                        item.userImage.setBackgroundColor(ContextCompat.getColor(getActivity(), com.fentenex.core.R.color.green));
                    } else {
                        item.userImage.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.secondary));
                    }
                    item.userImage.setImageResource(R.drawable.ic_default_user);
                    requestBuilder.load(MoovzBaseActivity.mPreferenceManager.getString("s3_user_url", "") + profile.getUserId() + "/profile/" + profile.getPictureId() + ".jpg").into(item.userImage);
                    // Registers this image view with the size provider, so the preloader learns
                    // the target size for the images it fetches ahead.
                    preloadSizeProvider.setView(item.userImage);
                } else {
                    // Clearing cancels any Glide load still bound to this recycled view, so it
                    // can't later overwrite the default icon.
                    GlideApp.with(PeopleFragment.this).clear(item.userImage);
                    item.userImage.setImageResource(R.drawable.ic_default_user);
                    if (position%4==0) {
                        item.userImage.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.purple));
                    } else if (position%4==1) {
                        item.userImage.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.orange));
                    } else if (position%4==2) {
                        item.userImage.setBackgroundColor(ContextCompat.getColor(getActivity(), com.fentenex.core.R.color.green));
                    } else {
                        item.userImage.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.secondary));
                    }
                }
                // A tap opens ProfileActivity with the profile as an extra, scaling up from the
                // tapped cell's bounds. The analytics label is the adapter position, header
                // included.
                item.lo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (profile != null) {
                            ((MoovzBaseActivity) getActivity()).googleAnalyticsSendEvent("PeopleAroundYou", "User Click", String.valueOf(position));
                            Intent intent = new Intent(getActivity(), ProfileActivity.class);
                            intent.putExtra("Profile", profile);
                            ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                            ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
                        }
                    }
                });
            }
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? HEADER : ITEM;
        }
    }

    /**
     * Holder for a tip card in the viewer strip; its title is drawn underlined.
     */
    private class ExplanationViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView title;
        TextView text;
        LinearLayout lo;

        public ExplanationViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.profileviews_thumb_explanation_icon);
            title = itemView.findViewById(R.id.profileviews_thumb_explanation_title);
            text = itemView.findViewById(R.id.profileviews_thumb_explanation_text);
            lo = itemView.findViewById(R.id.profileviews_thumb_explanation_lo);
            title.setTypeface(MoovzBaseActivity.bold_robo);
            text.setTypeface(MoovzBaseActivity.regular_robo);
            title.setPaintFlags(text.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
    }
    /**
     * Holder for a real profile viewer in the strip, with a follow button and a last-view time.
     */
    private class ProfileViewHolder extends RecyclerView.ViewHolder {
        ImageView profileImage;
        ImageView flag;
        TextView profileName;
        TextView distance;
        TextView time;
        TextView follow;
        View online;

        public ProfileViewHolder(View itemView) {
            super(itemView);
            profileImage = itemView.findViewById(R.id.profileviews_thumb_image);
            flag = itemView.findViewById(R.id.profileviews_thumb_flag);
            profileName = itemView.findViewById(R.id.profileviews_thumb_name);
            distance = itemView.findViewById(R.id.profileviews_thumb_distance);
            time = itemView.findViewById(R.id.profileviews_thumb_time);
            follow = itemView.findViewById(R.id.profileviews_thumb_follow);
            online = itemView.findViewById(R.id.profileviews_thumb_online);
            profileName.setTypeface(MoovzBaseActivity.regular);
            distance.setTypeface(MoovzBaseActivity.regular);
            time.setTypeface(MoovzBaseActivity.regular);
            follow.setTypeface(MoovzBaseActivity.regular);
        }
    }
    /**
     * Adapter for the horizontal viewer strip. It reads every position straight from the
     * activity's mProfilesViews list, real viewers and appended tip items alike.
     */
    private class ProfileViewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ListPreloader.PreloadModelProvider<ProfileItem> {
        private static final int ITEM_PROFILE = 0;
        private static final int ITEM_EXPLANATION = 1;

        private RequestBuilder<Drawable> requestBuilder;
        private ViewPreloadSizeProvider<ProfileItem> preloadSizeProvider;

        public ProfileViewsAdapter(RequestBuilder<Drawable> requestBuilder, ViewPreloadSizeProvider<ProfileItem> preloadSizeProvider) {
            this.requestBuilder = requestBuilder;
            this.preloadSizeProvider = preloadSizeProvider;
        }

        @Override
        public List<ProfileItem> getPreloadItems(int position) {
            // Returns the whole viewer list, tip items included, for any position.
            return ((MainActivity)getActivity()).mProfilesViews.getProfiles();
        }

        @Nullable
        @Override
        public RequestBuilder<?> getPreloadRequestBuilder(ProfileItem item) {
            // Nothing is preloaded when the user id or picture id is empty or the picture id is
            // the text null. Otherwise it uses the same URL pattern as the bind.
            return TextUtils.isEmpty(item.getUserId()) || TextUtils.isEmpty(item.getPictureId()) || item.getPictureId().equalsIgnoreCase("null") ? null : requestBuilder.clone().load(MoovzBaseActivity.mPreferenceManager.getString("s3_user_url", "") + item.getUserId() + "/profile/" + item.getPictureId() + ".jpg");
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Layouts are inflated against the parent without attaching, so their own layout
            // params are kept.
            if (viewType != ITEM_EXPLANATION) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profileviews_list_thumb, parent, false);
                ProfileViewHolder item = new ProfileViewHolder(v);
                return item;
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profileviews_explanation, parent, false);
                ExplanationViewHolder item = new ExplanationViewHolder(v);
                return item;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // Both view types take their data from the same list position. Tip items are told
            // apart only by the user id prefix checked in getItemViewType.
            final ProfileItem profile = ((MainActivity)getActivity()).mProfilesViews.getProfiles().get(position);
            if (getItemViewType(position) == ITEM_EXPLANATION) {
                // The tip content depends on the item's body type. Type 0 is the tips card with a
                // visible title; types 1 to 4 show only text and an icon on different colours. Any
                // other value leaves the recycled holder's previous content in place.
                switch (profile.getBodyType()) {
                    case 0:
                        ExplanationViewHolder eHolder = (ExplanationViewHolder) holder;
                        eHolder.lo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.primary));
                        eHolder.title.setVisibility(View.VISIBLE);
                        eHolder.title.setText(R.string.tips);
                        eHolder.text.setText(getString(R.string.how_to_motivate_others));
                        eHolder.icon.setImageResource(R.drawable.ic_arrow_tips);
                    break;
                    case 1:
                        eHolder = (ExplanationViewHolder) holder;
                        eHolder.lo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.secondary));
                        eHolder.title.setVisibility(View.GONE);
                        eHolder.text.setText(getString(R.string.upload_profile_picture));
                        eHolder.icon.setImageResource(R.drawable.ic_tips_upload_picture);
                    break;
                    case 2:
                        eHolder = (ExplanationViewHolder) holder;
                        eHolder.lo.setBackgroundColor(ContextCompat.getColor(getActivity(), com.fentenex.core.R.color.green));
                        eHolder.title.setVisibility(View.GONE);
                        eHolder.text.setText(getString(R.string.share_your_thoughts_publishing));
                        eHolder.icon.setImageResource(R.drawable.ic_share_your_thoughts);
                    break;
                    case 3:
                        eHolder = (ExplanationViewHolder) holder;
                        eHolder.lo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.red));
                        eHolder.title.setVisibility(View.GONE);
                        eHolder.text.setText(getString(R.string.start_conversation_with_someone));
                        eHolder.icon.setImageResource(R.drawable.ic_tips_start_conversation);
                    break;
                    case 4:
                        eHolder = (ExplanationViewHolder) holder;
                        eHolder.lo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.purple));
                        eHolder.title.setVisibility(View.GONE);
                        eHolder.text.setText(getString(R.string.write_your_comment));
                        eHolder.icon.setImageResource(R.drawable.ic_tips_write_your_comment);
                    break;
                }
            } else {
                ProfileViewHolder pHolder = (ProfileViewHolder) holder;
                pHolder.profileName.setText(profile.getNickname());
                // The distance is shown only when present and hidden otherwise, so a recycled
                // holder doesn't keep a stale value.
                if (!TextUtils.isEmpty(profile.getDistance())) {
                    pHolder.distance.setText(profile.getDistance());
                    pHolder.distance.setVisibility(View.VISIBLE);
                } else {
                    pHolder.distance.setVisibility(View.GONE);
                }
                pHolder.online.setVisibility((profile.getOnlineStatus() == 1 || profile.getMobileStatus() == 1) ? View.VISIBLE : View.GONE);
                // The last-view string is parsed as a local date-time and turned into epoch
                // milliseconds, then shifted by the default zone's offset at that instant before
                // it is compared with the current time. A gap of more than 60000 ms (one minute)
                // shows a relative span; otherwise the label reads now. With zero offset, viewed
                // at 12:00:00 and checked at 12:00:30, the gap is 30000 ms, so the label reads
                // now.
                long unixTime = DataManager.FORMATTERX.parseLocalDateTime(profile.getLastProfileView()).toDate().getTime();
                if ((System.currentTimeMillis() -  (unixTime + TimeZone.getDefault().getOffset(unixTime))) > 60000) {
                    pHolder.time.setText(DateUtils.getRelativeTimeSpanString(unixTime + TimeZone.getDefault().getOffset(unixTime)));
                } else {
                    pHolder.time.setText(getString(R.string.now));
                }
                // The data manager's recorded change for this user overrides the profile's own
                // flag. A value of 1 means following and 2 means not following; any other value
                // falls back to profile.isFavorite().
                boolean isFavorite = false;
                if (MoovzBaseActivity.mDataManager.getProfileChange(profile.getUserId()) > 0) {
                    if (MoovzBaseActivity.mDataManager.getProfileChange(profile.getUserId()) == 1) {
                        isFavorite = true;
                    } else if (MoovzBaseActivity.mDataManager.getProfileChange(profile.getUserId()) == 2) {
                        isFavorite = false;
                    } else {
                        isFavorite = profile.isFavorite();
                    }
                } else {
                    isFavorite = profile.isFavorite();
                }
                // The button text reflects the resolved state, and the button is enabled only
                // while not following.
                pHolder.follow.setText(isFavorite ? R.string.following_lowercase : R.string.follow);
                pHolder.follow.setEnabled(!isFavorite);

                final boolean finalIsFavorite = isFavorite;
                // The listener captures the bind-time state in finalIsFavorite, sends the follow
                // or unfollow request and updates the profile object. It then sets the button's
                // label and enabled state from the updated profile directly, without notifying the
                // adapter.
                pHolder.follow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (finalIsFavorite) {
                            ((MoovzBaseActivity)getActivity()).googleAnalyticsSendEvent("SawMyProfile", "User UnFollow From People", String.valueOf(position));
                            MoovzBaseActivity.mDataManager.requestProfileUnFollow(profile.getUserId());
                            profile.setFavorite(false);
                        } else {
                            ((MoovzBaseActivity)getActivity()).googleAnalyticsSendEvent("SawMyProfile", "User Follow From People", String.valueOf(position));
                            MoovzBaseActivity.mDataManager.playSound(5, 1);
                            MoovzBaseActivity.mDataManager.requestProfileFollow(profile.getUserId(), 0);
                            profile.setFavorite(true);
                        }
                        ((ProfileViewHolder)holder).follow.setEnabled(!profile.isFavorite());
                        ((ProfileViewHolder)holder).follow.setText(profile.isFavorite() ? R.string.following_lowercase : R.string.follow);
                    }
                });

                // Here the lower-cased code comes from getCountryCodeLower. A missing drawable
                // falls back to the lgbt image, as in the grid.
                int flagId = getResources().getIdentifier("drawable/" + profile.getCountryCodeLower(), null, getActivity().getPackageName());
                pHolder.flag.setImageResource(flagId > 0 ? flagId : R.drawable.lgbt);

                // The remote picture loads only when both ids are present and the picture id is
                // not the text null; otherwise the default icon is shown.
                if (!TextUtils.isEmpty(profile.getUserId()) && !TextUtils.isEmpty(profile.getPictureId()) && !profile.getPictureId().equalsIgnoreCase("null")) {
                    requestBuilder.load(MoovzBaseActivity.mPreferenceManager.getString("s3_user_url", "") + profile.getUserId() + "/profile/" + profile.getPictureId() + ".jpg").into((pHolder.profileImage));
                } else {
                    pHolder.profileImage.setImageResource(R.drawable.ic_default_user);
                }
                // Tapping the picture opens ProfileActivity with this viewer's profile, scaling up
                // from the image's bounds.
                pHolder.profileImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((MoovzBaseActivity)getActivity()).googleAnalyticsSendEvent("SawMyProfile", "User Click From People", String.valueOf(position));
                        Intent intent = new Intent(getActivity(), ProfileActivity.class);
                        intent.putExtra("Profile", profile);
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                        ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Zero items until a viewers result has set the activity's list. The event handler
            // turns a missing inner list into an empty one.
            return ((((MainActivity)getActivity()).mProfilesViews != null && ((MainActivity)getActivity()).mProfilesViews.getProfiles() != null) ? ((MainActivity)getActivity()).mProfilesViews.getProfiles().size() : 0);
        }

        @Override
        public int getItemViewType(int position) {
            // Items whose user id starts with explanationId are tip cards; every other item is a
            // real viewer.
            ProfileItem profile = ((MainActivity)getActivity()).mProfilesViews.getProfiles().get(position);
            return profile.getUserId().startsWith("explanationId") ? ITEM_EXPLANATION : ITEM_PROFILE;
        }
    }

    /**
     * Holder for the shared header row. It adds no fields and needs no binding.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Receives the location fetched after the permission is granted or confirmed, and starts both
     * data requests.
     */
    private OnSuccessListener<Location> locationListener = new OnSuccessListener<Location>() {
        @Override
        public void onSuccess(Location location) {
            Log.d(TAG, "received Location = "+location);
            // Hides the permission empty state and shows the spinner until the nearby-profiles
            // result arrives.
            mGuysEmptyLo.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
            MoovzBaseActivity.mDataManager.requestProfilesAroundMe((short) 0);
            // The viewer section appears and its list is requested only when profile_track_enabled
            // is 1, which is also the default when the preference is unset.
            if (MoovzBaseActivity.mPreferenceManager.getInt("profile_track_enabled", 1) == 1) {
                mProfileViewsTitle.setVisibility(View.VISIBLE);
                mProfileViewsShowAll.setVisibility(View.VISIBLE);
                mProfileViewsRecycler.setVisibility(View.VISIBLE);
                MoovzBaseActivity.mDataManager.requestProfilesViewers(null);
            } else {
                mProfileViewsTitle.setVisibility(View.GONE);
                mProfileViewsShowAll.setVisibility(View.GONE);
                mProfileViewsRecycler.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Smooth-scrolls first. After 100 ms a plain scrollToPosition stops any smooth scroll still
     * running and jumps straight to position 0, so even a long list ends at the top quickly. Does
     * nothing before initUI has run.
     */
    public void scrollToTop() {
        if (mUserListRecycler != null) {
            mUserListRecycler.smoothScrollToPosition(0);
            mUserListRecycler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mUserListRecycler.scrollToPosition(0);
            }
            }, 100);
        }
    }

}
