/*
 * Shows a two-column grid of stories kept in the host activity's shared mStories list, and keeps
 * that list filled, paged and in step with the screens opened from it. Loads start from onResume
 * or setMenuVisibility through a location permission check, from pull-to-refresh, or from
 * scrolling to the end, and each one calls DataManager.requestStories. Results come back as
 * Stories events over EventBus to onMessageEvent, which replaces or extends the shared list,
 * records the paging date, appends a create tile and redraws. Results from the viewer (code 9303)
 * and the create screen (code 9304) are merged back in onActivityResult. The adapter reads the
 * shared list on every call, so any change to it must be followed by a notify.
 */
package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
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
import com.fentenex.moovz.model.FeedItem;
import com.fentenex.moovz.model.Stories;
import com.fentenex.moovz.model.Story;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StoriesFragment extends Fragment {

    private final static String TAG = StoriesFragment.class.getSimpleName();

    /**
     * Glide request template built once in initUI with placeholder, error colour, caching and
     * crop; bound tiles load through it and preloading loads through clones of it.
     */
    private RequestBuilder<Drawable> imageItemRequest;

    /**
     * Story returned by the create screen, inserted at the head of the shared list in
     * onActivityResult.
     */
    private Story mAddedStory;

    /**
     * Two-column grid manager, read by the paging scroll listener and used to restore the viewer's
     * last position.
     */
    private GridLayoutManager mGridLayoutManager;

    private RecyclerView mStoriesRecycler;
    private StoriesAdapter mStoriesAdapter;
    private PullRefreshLayout mPullRefreshLayout;
    private CircularProgressBar mProgressBar;
    private ImageView mStoriesLoader;
    private TextView mStoriesTitle;
    private TextView mStoriesPlayAll;
    /**
     * Takes its preload size from the last bound story image, set in onBindViewHolder, and feeds
     * the RecyclerViewPreloader added in initUI.
     */
    private ViewPreloadSizeProvider<FeedItem> preloadSizeProvider;

    /**
     * Paging guard: while true the scroll listener sends no page request. It is set when a page
     * request goes out or when the list ends in a system story, and cleared by a non-empty result
     * or by checkLocationPermissionAndLoad.
     */
    private boolean isLoadingMore;

    /**
     * Last value passed to setMenuVisibility, so onResume loads only when this page is the visible
     * one.
     */
    private boolean isMenuVisible;

    public StoriesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_stories, null);
        // initUI must run first: it creates the views, layout manager and adapter that initButtons
        // attaches its listeners to.
        initUI(rootView);
        initButtons();
        return rootView;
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
        Log.e(TAG, "onResume isMenuVisible="+isMenuVisible);
        // Paired with unregister in onPause, so Stories events reach this fragment only while it
        // is resumed; registering twice without unregistering would make EventBus throw.
        EventBus.getDefault().register(this);
        // Re-enables Play All and item taps, which the click handlers disable to block a second
        // launch while the viewer opens.
        mStoriesPlayAll.setEnabled(true);
        mStoriesRecycler.setClickable(true);
        ((MoovzBaseActivity) getActivity()).hideSoftKeyboard();
        // Loads only if this page is visible; otherwise setMenuVisibility starts the load once it
        // becomes visible.
        if(isMenuVisible) {
            checkLocationPermissionAndLoad();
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
        Log.e(TAG, "setMenuVisibility "+menuVisible+" "+isResumed());
        super.setMenuVisibility(menuVisible);
        isMenuVisible = menuVisible;
        // Both conditions are needed: a call before the fragment is resumed only stores the flag,
        // and onResume does the load later.
        if(isResumed() && menuVisible) {
            checkLocationPermissionAndLoad();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 11 is the code passed to requestPermissions in checkLocationPermissionAndLoad. The
        // location entries in the result are handled once, granted if any of them is granted.
        if(requestCode == 11) {
            // Example: permissions {FINE, COARSE} with results {DENIED, GRANTED} sets both flags,
            // so location is fetched. An interrupted request reports empty arrays, so
            // hasLocationEntry stays false and neither branch runs.
            boolean hasLocationEntry = false;
            boolean locationGranted = false;
            for(int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                if(permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)
                        || permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    hasLocationEntry = true;
                    if(grantResult == PackageManager.PERMISSION_GRANTED) locationGranted = true;
                }
            }
            if(hasLocationEntry) {
                    if(locationGranted) {
                        // Same reset-then-fetch sequence as the granted branch of
                        // checkLocationPermissionAndLoad; the fix arrives in locationListener.
                        MainActivity.mDataManager.getLocationManager().reInitManager();
                        MainActivity.mDataManager.getLocationManager().getNextLocation(getActivity(), locationListener);
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.denied_access_location),Toast.LENGTH_LONG).show();
                        // On denial the list still loads, with no date and no location, the same
                        // request pull-to-refresh makes.
                        MainActivity.mDataManager.requestStories(null, null, true);
                    }
            }
        }

    }

    /**
     * Requests stories for the new fix only when the shared list is null or empty. Because
     * onMessageEvent always appends the create tile, any list that has had one result holds at
     * least one entry, and a later fix does not reload it. Around-me events are requested as well
     * only if the activity's isLoadedEvents is set.
     */
    private OnSuccessListener locationListener = new OnSuccessListener<Location>() {
        @Override
        public void onSuccess(Location location) {
            if(((MainActivity) getActivity()).mStories == null || ((MainActivity) getActivity()).mStories.getStories() == null
                                                                                || ((MainActivity) getActivity()).mStories.getStories().size() <= 0) {
                MainActivity.mDataManager.requestStories(null, location, true);
                if(((MainActivity) getActivity()).isLoadedEvents) {
                    MainActivity.mDataManager.requestAroundMeEvents(0, location, false);
                }
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 9304 is the code CreateStoryViewHolder uses to open StoryCreateActivity; the new story
        // comes back in the "Story" extra.
        if (requestCode == 9304 && resultCode == Activity.RESULT_OK) {
            mAddedStory = (Story) data.getSerializableExtra("Story");
            if (mAddedStory != null && ((MainActivity) getActivity()).mStories != null && ((MainActivity) getActivity()).mStories.getStories() != null) {
                // If the head entry belongs to the current user (owner id equals the "uid"
                // preference), it is replaced, so the user's own story stays a single tile at
                // index 0. For example [mine, A, B] becomes [new, A, B], while [A, B] becomes
                // [new, A, B].
                if (((MainActivity) getActivity()).mStories.getStories().size() > 0 && ((MainActivity) getActivity()).mStories.getStories().get(0) != null &&
                    ((MainActivity) getActivity()).mStories.getStories().get(0).getOwner() != null &&
                    MoovzBaseActivity.mPreferenceManager.getString("uid", "").equals(((MainActivity) getActivity()).mStories.getStories().get(0).getOwner().getUserId())) {
                    ((MainActivity) getActivity()).mStories.getStories().remove(0); //remove previous my story if is
                    Log.e(TAG, "removed story at 0");
                }
                Log.e(TAG, "added new story to 0 "+mAddedStory.toString());
                ((MainActivity) getActivity()).mStories.getStories().add(0, mAddedStory); //add new created story to 0
                // Full redraw because an entry may have been both removed and inserted.
                mStoriesAdapter.notifyDataSetChanged();
                scrollToTop();
            }
        } else if (requestCode == 9303 && resultCode == Activity.RESULT_OK) {
            Stories mStories = (Stories) data.getSerializableExtra("Stories");
            ArrayList<String> deletedStories = data.getStringArrayListExtra("DeletedStories");
            if(mStories != null && ((MainActivity) getActivity()).mStories != null) {
                ((MainActivity) getActivity()).mStories.updateStories(mStories.getStories(), deletedStories);
                mStoriesAdapter.notifyDataSetChanged();
            }
            int lastPosition = data.getIntExtra("StoriesPosition", -1);
            // Position 0 is excluded and so are positions past the list's end; the list is
            // scrolled so the restored item sits 250 pixels below the top.
            if(lastPosition > 0 && lastPosition < (((MainActivity) getActivity()).mStories.getStories().size())){
                mGridLayoutManager.scrollToPositionWithOffset(lastPosition, 250);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * POSTING delivers on the posting thread, so because this method touches views it relies on
     * the event being posted from the main thread.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(final Stories mStories) {
        Log.e(TAG, "received Stories Event");

        // The paging spinner is hidden one second after the result, not at once.
        mStoriesRecycler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mProgressBar != null) mProgressBar.setVisibility(View.GONE);
            }
        }, 1000);

        mPullRefreshLayout.setRefreshing(false);

        // A non-empty page reopens paging and shows Play All. A page with a null or empty list
        // gets an empty list so the code below can read it, and isLoadingMore keeps its value, so
        // after an empty page paging stays off until checkLocationPermissionAndLoad clears it.
        if(mStories != null && mStories.getStories() != null && mStories.getStories().size() != 0) {
            isLoadingMore = false;
            mStoriesPlayAll.setVisibility(View.VISIBLE);
        } else {
            mStories.setStories(new ArrayList<Story>());
        }

        // A pulled result replaces the shared object outright; any other result is added to the
        // existing list.
        if(mStories.isPulled()) {
            ((MainActivity) getActivity()).mStories = mStories;
        } else {
            ((MainActivity) getActivity()).mStories.addStories(mStories.getStories(), false);
        }

        if(((MainActivity) getActivity()).mStories.getStories().size() > 0) {
            Story lastStory = ((MainActivity) getActivity()).mStories.getStories().get(((MainActivity) getActivity()).mStories.getStories().size() - 1); //to handle the event story like that is not even loading more after its started
            // Example: [A, B, CREATE_STORY] followed by an empty non-pulled page ends in the old
            // placeholder, so the paging date is taken from B.
            if("CREATE_STORY".equals(lastStory.getId()) && (((MainActivity) getActivity()).mStories.getStories().size() > 1)) {
                lastStory = ((MainActivity) getActivity()).mStories.getStories().get(((MainActivity) getActivity()).mStories.getStories().size() - 2);
            }
            ((MainActivity) getActivity()).mStories.setLastDate(lastStory.getTime());
            // When the list ends in a system story, paging is turned off by marking a load as
            // already running.
            if (((MainActivity) getActivity()).mStories.getStories().get(((MainActivity) getActivity()).mStories.getStories().size() - 1).isSystem()) {
                isLoadingMore = true;
            }
        }

        // An empty list with no paging date is reported as an empty-list analytics event.
        if(TextUtils.isEmpty(((MainActivity) getActivity()).mStories.getLastDate()) && ((MainActivity) getActivity()).mStories.getStories().size() == 0) {
            ((MoovzBaseActivity) getActivity()).googleAnalyticsSendEvent("StoriesList", "Empty List", null);
        }

        ((MoovzBaseActivity) getActivity()).googleAnalyticsSendEvent("Paging", "Stories", mStories.isPaged() ? String.valueOf(1) : String.valueOf(0));

        ((MainActivity) getActivity()).mStories.addStory(new Story("CREATE_STORY"), false, false);
        mStoriesLoader.setVisibility(View.GONE);
        mStoriesAdapter.notifyDataSetChanged();

    }

    /**
     * Builds the views, the image request template and the adapter, and gives the grid a
     * two-column layout with image preloading.
     */
    private void initUI(View rootView) {
        mStoriesRecycler = (RecyclerView) rootView.findViewById(R.id.stories_recycler);
        mPullRefreshLayout = (PullRefreshLayout) rootView.findViewById(R.id.stories_swipeRefreshLayout);
        mProgressBar = (CircularProgressBar) rootView.findViewById(R.id.stories_progressbar);
        mStoriesLoader = (ImageView) rootView.findViewById(R.id.stories_loader);
        mStoriesTitle = (TextView) rootView.findViewById(R.id.stories_title);
        mStoriesPlayAll = (TextView) rootView.findViewById(R.id.stories_playall);
        mStoriesTitle.setTypeface(MoovzBaseActivity.bold_robo);
        mStoriesPlayAll.setTypeface(MoovzBaseActivity.regular);

        mPullRefreshLayout.setTopPaddingDP(60);

        // Errors show one grey colour and loading shows another; every image is centre-cropped,
        // cross-faded in and kept in both disk caches.
        imageItemRequest = GlideApp.with(this)
                .asDrawable()
                .error(com.fentenex.core.R.color.grey5)
                .placeholder(com.fentenex.core.R.color.grey1)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop()
                .transition(DrawableTransitionOptions.withCrossFade());

        preloadSizeProvider = new ViewPreloadSizeProvider<>();

        mStoriesAdapter = new StoriesAdapter();
        mGridLayoutManager = new GridLayoutManager(getActivity(), 2);
        mStoriesRecycler.setLayoutManager(mGridLayoutManager);
        // The shared list must exist before the adapter is attached, since getItemViewType and
        // onBindViewHolder read it with no null check.
        if(((MainActivity) getActivity()).mStories == null) ((MainActivity) getActivity()).mStories = new Stories(new ArrayList<Story>(), false, false, false, null);
        mStoriesRecycler.setAdapter(mStoriesAdapter);
        // Preloads images for the 4 items ahead of the scroll, using the adapter to pick items and
        // build requests.
        mStoriesRecycler.addOnScrollListener(new RecyclerViewPreloader(GlideApp.with(this), mStoriesAdapter, preloadSizeProvider, 4));
    }

    private void initButtons() {
        // Sets the paging scroll listener, pull-to-refresh and the Play All click; called once
        // from onCreateView after initUI.
        mStoriesRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            int visibleItemCount;
            int totalItemCount;
            int firstVisibleItemPosition;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                visibleItemCount = mGridLayoutManager.getChildCount();
                totalItemCount = mGridLayoutManager.getItemCount();
                firstVisibleItemPosition = mGridLayoutManager.findFirstVisibleItemPosition();
                // Paging starts only when the list has more than 5 entries. It fires once the last
                // item is on screen: with 12 items, 4 visible and the first visible at 8, 8 + 4 >=
                // 12 sends a request from the last date.
                if(((MainActivity) getActivity()).mStories != null && ((MainActivity) getActivity()).mStories.getStories() != null &&
                        ((MainActivity) getActivity()).mStories.getStories().size() > 0 && ((MainActivity) getActivity()).mStories.getStories().size() > 5) {
                    if (firstVisibleItemPosition + visibleItemCount >= totalItemCount && !isLoadingMore) {
                        MainActivity.mDataManager.requestStories(((MainActivity) getActivity()).mStories.getLastDate(), null, false);
                        // Set at once so later scroll events send no duplicate request before
                        // onMessageEvent answers.
                        isLoadingMore = true;
                        mProgressBar.setVisibility(View.VISIBLE);
                     }
                }
            }
        });
        mPullRefreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh asks for a fresh list with no date and no location; onMessageEvent
                // clears the refresh spinner.
                MainActivity.mDataManager.requestStories(null, null, true);
            }
        });

        mStoriesPlayAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled until onResume, so a second tap cannot open another viewer.
                mStoriesPlayAll.setEnabled(false);
                ((MoovzBaseActivity)getActivity()).googleAnalyticsSendEvent("StoriesList", "Click Play All", null);
                Intent intent = new Intent(getActivity(), StoryViewActivity.class);
                // Example: when entry 0 is the user's own story, the viewer starts at index 1 so
                // playback begins with other users' stories.
                intent.putExtra("Position", ((MainActivity) getActivity()).mStories != null && ((MainActivity) getActivity()).mStories.getStories() != null &&
                                                            ((MainActivity) getActivity()).mStories.getStories().size() > 0 && ((MainActivity) getActivity()).mStories.getStories().get(0) != null &&
                                                            ((MainActivity) getActivity()).mStories.getStories().get(0).getOwner() != null &&
                                                            MoovzBaseActivity.mPreferenceManager.getString("uid", "").equals(((MainActivity) getActivity()).mStories.getStories().get(0).getOwner().getUserId()) ? 1 : 0); //add 1 to skip my story if there is
                intent.putExtra("Stories", ((MainActivity) getActivity()).mStories);
                intent.putExtra("isUserStories", false);
                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                // Launched through the activity with code 9303, which onActivityResult handles.
                ActivityCompat.startActivityForResult(getActivity(), intent, 9303, options.toBundle());
            }
        });

    }

    /**
     * Starts a location-based load when coarse location is granted; otherwise shows one of two
     * dialogs whose decline action loads stories without a location. When the platform says no
     * rationale is needed, the accept action asks for the permission; otherwise it opens the app
     * settings.
     */
    private void checkLocationPermissionAndLoad() {
        if(!((MoovzBaseActivity) getActivity()).isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            if(!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ((MoovzBaseActivity) getActivity()).showPermissionDialog(
                              getString(R.string.to_be_able_to_see_stories)
                            , getString(R.string.click_yes_then_allow)
                            , 8
                            , getString(R.string.yes)
                            , getString(R.string.not_now)
                            , new Runnable() {
                                @Override
                                public void run() {
                                    // The fragment's own requestPermissions is used, so the answer
                                    // comes back to this fragment's onRequestPermissionsResult
                                    // under code 11.
                                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 11);
                                }
                            }
                            , new Runnable() {
                                @Override
                                public void run() {
                                    MainActivity.mDataManager.requestStories(null, null, true);
                                }
                            }
                );
            } else {
                ((MoovzBaseActivity) getActivity()).showPermissionDialog(
                          getString(R.string.see_who_is_around_you)
                        , getString(R.string.click_yes_permissions_your_location)
                        , 9
                        , getString(R.string.yes)
                        , getString(R.string.not_now)
                        , new Runnable() {
                            @Override
                            public void run() {
                                ((MoovzBaseActivity) getActivity()).startAppSettings();
                            }
                        }
                        , new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.mDataManager.requestStories(null, null, true);
                            }
                        }
                );
            }

        } else {
            // With the permission held, the location manager is reset and the next fix goes to
            // locationListener, which loads only if the list is empty.
            MainActivity.mDataManager.getLocationManager().reInitManager();
            MainActivity.mDataManager.getLocationManager().getNextLocation(getActivity(), locationListener);
        }
        // Runs on every path, so a resume or a page becoming visible reopens paging even after an
        // empty page or a trailing system story.
        isLoadingMore = false;
    }

    /**
     * Holder for the final create tile; it is given the same height as the story tiles so it lines
     * up in the grid, and its click opens the create screen with code 9304.
     */
    public class CreateStoryViewHolder extends RecyclerView.ViewHolder {
        public TextView top;
        public TextView bottom;

        public CreateStoryViewHolder(View v, final int imageHeight) {
            super(v);
            top = (TextView) v.findViewById(R.id.item_storycreate_top);
            bottom = (TextView) v.findViewById(R.id.item_storycreate_bottom);
            top.setTypeface(MoovzBaseActivity.regular_robo);
            bottom.setTypeface(MoovzBaseActivity.light);
            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.height = imageHeight;
            v.setLayoutParams(params);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MoovzBaseActivity)getActivity()).googleAnalyticsSendEvent("StoriesList", "Create a Story Thumb", null);
                    Intent intent = new Intent(getActivity(), StoryCreateActivity.class);
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                    ActivityCompat.startActivityForResult(getActivity(), intent, 9304, options.toBundle());
                }
            });
        }
    }

    /**
     * Holder for story tiles; only the image is set to the shared tile height, and the text views
     * keep their layout sizes.
     */
    private class StoryViewHolders extends RecyclerView.ViewHolder {
        public AppCompatImageView image;
        public TextView name;
        public TextView timeDistance;
        public TextView myStories;
        public TextView counter;

        public StoryViewHolders(View v, final int imageHeight) {
            super(v);
            image = (AppCompatImageView) v.findViewById(R.id.item_story_image);
            myStories = (TextView) v.findViewById(R.id.item_story_mine);
            name = (TextView) v.findViewById(R.id.item_story_name);
            timeDistance = (TextView) v.findViewById(R.id.item_story_timedistance);
            counter = (TextView) v.findViewById(R.id.item_story_counter);
            name.setTypeface(MoovzBaseActivity.bold_robo);
            counter.setTypeface(MoovzBaseActivity.bold_robo);
            timeDistance.setTypeface(MoovzBaseActivity.regular);
            myStories.setTypeface(MoovzBaseActivity.bold_robo);

            ViewGroup.LayoutParams params = image.getLayoutParams();
            params.height = imageHeight;
            image.setLayoutParams(params);
        }
    }

    /**
     * Smooth-scrolls to the top, then jumps to position 0 after 100 ms, so the list ends at the
     * top even if the smooth scroll has not arrived.
     */
    public void scrollToTop() {
        if(mStoriesRecycler != null) {
            mStoriesRecycler.smoothScrollToPosition(0);
            mStoriesRecycler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mStoriesRecycler.scrollToPosition(0);
                }
            }, 100);
        }
    }

    /**
     * Adapter over the shared list, read through the activity on every call with no copy kept; it
     * also supplies Glide with the items and requests for preloading.
     */
    public class StoriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ListPreloader.PreloadModelProvider<Story> {

        private static final int STORY = 0;
        private static final int SYSTEM_STORY = 1;
        private static final int CREATE_STORY = 2;
        private int imageHeight;

        public StoriesAdapter() {
            // Tile height for a half-width column at a 1920:2160 ratio to screen width; a
            // 1080-pixel-wide screen gives (1080 / 2160) * 1920 = 960 pixels for a 540-pixel
            // column.
            imageHeight = (int)((getResources().getDisplayMetrics().widthPixels / 2160d) * 1920d);
        }

        @Override
        public int getItemCount() {
            // Zero when the shared list or its contents are missing, so an empty grid draws
            // nothing.
            return ((MainActivity) getActivity()).mStories != null && ((MainActivity) getActivity()).mStories.getStories() != null ? ((MainActivity) getActivity()).mStories.getStories().size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Only the last position is the create tile; every other entry, system stories
            // included, uses the story layout. With 5 entries, position 4 is the create tile.
            return position == (((MainActivity) getActivity()).mStories.getStories().size() - 1) ? CREATE_STORY : STORY;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            if (viewType == CREATE_STORY) {
                View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_story_create, viewGroup, false);
                return new CreateStoryViewHolder(itemView, imageHeight);
            } else {
                View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_story, viewGroup, false);
                return new StoryViewHolders(itemView, imageHeight);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // The create tile needs no binding, since its text and click handler are set up in its
            // holder.
            if (getItemViewType(position) != CREATE_STORY) {
                final Story story = ((MainActivity) getActivity()).mStories.getStories().get(position);
                // A null entry leaves the recycled holder showing whatever it last displayed.
                if (story == null) return;
                boolean isMyStories = false;
                // System stories show the app logo instead of a name and load their image from the
                // asset base URL plus "stories/" and the media id.
                if (story.isSystem()) {
                    StoryViewHolders vh = (StoryViewHolders) holder;
                    vh.name.setVisibility(View.VISIBLE);
                    vh.name.setText("");
                    vh.name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_logo, 0, 0, 0);
                    vh.timeDistance.setVisibility(View.GONE);
                    vh.myStories.setVisibility(View.GONE);
                    imageItemRequest
                            .load(MoovzBaseActivity.mPreferenceManager.getString("s3_asset_url", "") + "stories/" + story.getMediaId() + ".jpg")
                            .into(vh.image);
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((MoovzBaseActivity)getActivity()).googleAnalyticsSendEvent("StoriesList", "Click a Story", String.valueOf(position));
                            Intent intent = new Intent(getActivity(), StoryViewActivity.class);
                            intent.putExtra("Stories", ((MainActivity) getActivity()).mStories);
                            intent.putExtra("Position", position);
                            ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                            ActivityCompat.startActivityForResult(getActivity(), intent, 9303, options.toBundle());
                        }
                    });
                } else if (story.getOwner() != null) {
                    //set image
                    if(story.getMediaType() == 1 && story.getFile() != null && story.getFile().exists()) { //Picture
                        ((StoryViewHolders) holder).image.setImageURI(Uri.fromFile(story.getFile()));
                    } else if(story.getMediaType() == 2 && story.getThumbnailFile() != null && story.getThumbnailFile().exists()) { //Video
                        ((StoryViewHolders) holder).image.setImageURI(Uri.fromFile(story.getThumbnailFile()));
                    } else {
                        imageItemRequest
                                .load(MoovzBaseActivity.mPreferenceManager.getString("s3_user_url", "") + story.getOwner().getUserId() + "/stories/" + story.getMediaId() + ".jpg")
                                .into(((StoryViewHolders) holder).image);
                    }
                    // The tile is the user's own when its owner id equals the stored "uid"
                    // preference.
                    isMyStories = MoovzBaseActivity.mPreferenceManager.getString("uid", "").equals(story.getOwner().getUserId());
                    //set visibility
                    if (isMyStories) {
                        StoryViewHolders vh = (StoryViewHolders) holder;
                        vh.myStories.setVisibility(View.VISIBLE);
                        vh.name.setVisibility(View.GONE);
                        vh.counter.setVisibility(View.GONE);
                        vh.timeDistance.setVisibility(View.GONE);
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((MoovzBaseActivity)getActivity()).googleAnalyticsSendEvent("StoriesList", "Click a Story", String.valueOf(position));
                                Intent intent = new Intent(getActivity(), StoryViewActivity.class);
                                // The viewer receives a new Stories object, which holds this story
                                // only when it is a local "TEMP" story with a file, together with
                                // the user and recent flags.
                                Stories mStories = new Stories();
                                if(story.getFile() != null && story.getId().equals("TEMP")) mStories.addStory(story, false, false);
                                intent.putExtra("Stories", mStories);
                                intent.putExtra("Position", 0);
                                intent.putExtra("isUserStories", true);
                                intent.putExtra("isOnlyRecent", true);
                                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                                ActivityCompat.startActivityForResult(getActivity(), intent, 9303, options.toBundle());
                            }
                        });
                    } else {
                        StoryViewHolders vh = (StoryViewHolders) holder;
                        vh.myStories.setVisibility(View.GONE);
                        vh.timeDistance.setVisibility(View.VISIBLE);
                        vh.name.setVisibility(View.VISIBLE);
                        vh.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        vh.name.setText(story.getOwner().getNickname());
                        // toDate reads the parsed fields in the device zone, and adding that
                        // zone's offset makes the fields count as UTC: in a +2 hour zone, 12:00
                        // becomes 10:00 UTC, then 12:00 UTC again.
                        long gmtCreateMillis = DataManager.FORMATTERX.parseLocalDateTime(story.getTime()).toDate().getTime();
                        int offset = TimeZone.getDefault().getOffset(gmtCreateMillis);
                        gmtCreateMillis += offset;
                        // Stories under one minute old show the "now" string, older ones a
                        // relative span such as "5 minutes ago", with " | " and the distance
                        // appended when there is one.
                        String date = (System.currentTimeMillis() - gmtCreateMillis) > (60 * 1000) ? DateUtils.getRelativeTimeSpanString(gmtCreateMillis).toString() : getString(R.string.now);
                        if(story.getDistance() != null) date = date.concat(" | " + story.getDistance());
                        vh.timeDistance.setText(date);
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.e(TAG, "CLicked item clickable="+mStoriesRecycler.isClickable());
                                // The recycler's clickable flag works as a one-shot guard: the
                                // first tap clears it, later taps do nothing, and onResume sets it
                                // again.
                                if(mStoriesRecycler.isClickable()) {
                                    mStoriesRecycler.setClickable(false);
                                    ((MoovzBaseActivity)getActivity()).googleAnalyticsSendEvent("StoriesList", "Click a Story", String.valueOf(position));
                                    Intent intent = new Intent(getActivity(), StoryViewActivity.class);
                                    intent.putExtra("Stories", ((MainActivity) getActivity()).mStories);
                                    intent.putExtra("Position", position);
                                    intent.putExtra("isUserStories", false);
                                    ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                                    ActivityCompat.startActivityForResult(getActivity(), intent, 9303, options.toBundle());
                                }
                            }
                        });
                    }
                }
                // counter
                StoryViewHolders vh = (StoryViewHolders) holder;
                // The counter shows only when positive and not on the user's own tile; system
                // stories never set isMyStories, so their counter shows whenever it is positive.
                vh.counter.setVisibility((story.getCounter() > 0 && !isMyStories) ? View.VISIBLE : View.GONE);
                vh.counter.setText(String.valueOf(story.getCounter()));

                // Glide preloading takes its target size from this image view.
                preloadSizeProvider.setView(vh.image);
            }
        }

        @Override
        public List<Story> getPreloadItems(int position) {
            // Returns the whole shared list whatever the position; each returned item is passed to
            // getPreloadRequestBuilder.
            return ((MainActivity) getActivity()).mStories.getStories();
        }

        @Override
        public RequestBuilder<?> getPreloadRequestBuilder(Story item) {
            // Builds the same remote URLs as onBindViewHolder from a clone, so the shared template
            // is left unchanged. It returns null for null items and for non-system stories without
            // an owner, and does not look at local files.
            return item == null ? null : item.isSystem() ? imageItemRequest.clone().load(MoovzBaseActivity.mPreferenceManager.getString("s3_asset_url", "") + "stories/" + item.getMediaId() + ".jpg") : item.getOwner() == null ? null : imageItemRequest.clone().load(MoovzBaseActivity.mPreferenceManager.getString("s3_user_url", "") + item.getOwner().getUserId() + "/stories/" + item.getMediaId() + ".jpg");
        }

    }

}
