/*
 * Shows a location-based feed of posts in a pull-to-refresh list whose items live in a Feed held
 * on the hosting MainActivity, so they outlast this fragment's views. Once the fragment is both
 * resumed and visible and that shared feed has four or fewer items, it checks the coarse-location
 * permission. If the permission is missing it shows an empty state and a permission dialog;
 * otherwise it waits for a location fix and asks the data manager for page 0. Results arrive later
 * as EventBus Feed events, which are merged into the shared feed and pushed to the adapter, and
 * scrolling to the end requests the next page. Results from launched screens and Translation or
 * TagRemove events patch single items in place.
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
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baoyz.widget.PullRefreshLayout;
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.google.android.gms.tasks.OnSuccessListener;
import com.fentenex.moovz.model.Album;
import com.fentenex.moovz.model.Feed;
import com.fentenex.moovz.model.FeedItem;
import com.fentenex.core.model.Picture;
import com.fentenex.moovz.model.TagRemove;
import com.fentenex.moovz.model.Translation;
import com.fentenex.moovz.utility.ItemDecorationDivider;
import com.mopub.nativeads.MoPubRecyclerAdapter;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import im.ene.toro.PlayerSelector;
import im.ene.toro.widget.Container;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NearbyFragment extends Fragment{

    /**
     * Opens the system location settings; it is shown with mGuysEmpty when the permission is
     * missing, and both are hidden when a Feed event brings at least one item.
     */
    private Button mGuysEmptyButton;
    /**
     * Toro Container holding the posts; besides being the list, it chooses which visible item
     * plays media through the PlayerSelector set in initUI.
     */
    private Container mFeedRecycler;
    private TextView mGuysEmpty;
    private PullRefreshLayout mPullRefreshLayout;
    /**
     * Made visible when a location-triggered or next-page request is sent. It is hidden when a
     * matching Feed event arrives or when the permission check finds no permission.
     */
    private CircularProgressBar mProgressBar;
    private TextView mPostTitle;

    private static final String TAG = NearbyFragment.class.getSimpleName();

    private LinearLayoutManager mLinearLayoutManager;
    private PostsGeneralAdapter mPostAdapter;
    /**
     * When the activity enables MoPub, this wraps mPostAdapter and is the adapter actually
     * attached to the list, so item updates from activity results notify it instead.
     */
    private MoPubRecyclerAdapter mMoPubAdapter;
    /**
     * Set when a next-page request is sent. It is cleared only when a paged Feed event really
     * grows the list or when checkLocationPermissionAndLoad runs, so a page that adds nothing
     * keeps further paging blocked until then.
     */
    private boolean isLoadingMore;
    /**
     * Last value given to setMenuVisibility; onResume reads it so a load starts only while this
     * page is visible.
     */
    private boolean isMenuVisible;
    private View mHeader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_nearby, null);
        // initUI must run first, because initButtons attaches listeners to the views and layout
        // manager that initUI sets up.
        initUI(v);
        initButtons();
        return v;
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
        // Registration lasts only from here to onPause, so the three subscribers below run only
        // while the fragment is resumed.
        EventBus.getDefault().register(this);
        ((MoovzBaseActivity)getActivity()).hideSoftKeyboard();

        // reload when the nearby feed is missing or nearly empty
        if(isMenuVisible && (((MainActivity)getActivity()).mNearbyFeed == null || ((MainActivity)getActivity()).mNearbyFeed.getFeedItems() == null || ((MainActivity)getActivity()).mNearbyFeed.getFeedItems().size() <= 4)){
            // The same check runs in setMenuVisibility, so loading starts on whichever of
            // "resumed" and "visible" becomes true last; for example, four items trigger a reload
            // and five do not.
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
    public void setMenuVisibility(boolean isVisible) {
        super.setMenuVisibility(isVisible);
        this.isMenuVisible = isVisible;
        // This side tests isResumed, while onResume tests the stored visibility, which pairs the
        // two triggers.
        if(isResumed() && (((MainActivity)getActivity()).mNearbyFeed == null || ((MainActivity)getActivity()).mNearbyFeed.getFeedItems() == null || ((MainActivity)getActivity()).mNearbyFeed.getFeedItems().size() <= 4)){
            checkLocationPermissionAndLoad();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 11 is the request code that checkLocationPermissionAndLoad passes to requestPermissions.
        if(requestCode==11){
            int len = permissions.length;
            boolean locationGranted = false;

            // permissions and grantResults are parallel arrays, so index i pairs each permission
            // with its result.
            for(int i=0; i<len; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];

                // Fine and coarse location are requested together. Location is loaded once if
                // either one is granted.
                if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION) || permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        locationGranted = true;
                    }
                }
            }
            // A grant follows the same path as the granted branch of
            // checkLocationPermissionAndLoad. A denial shows a toast only when results were
            // returned; the framework gives empty arrays for an interrupted request, and then
            // nothing is shown.
            if (locationGranted) {
                MainActivity.mDataManager.getLocationManager().reInitManager();
                MainActivity.mDataManager.getLocationManager().getNextLocation(getActivity(), locationListener);
            }else if(len > 0){
                Toast.makeText(getActivity(), getString(R.string.denied_access_location), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Ignores a null fix and any fix whose latitude or longitude is exactly 0.0, so no request is
     * sent and the progress bar is left as it was. Otherwise it requests page 0 and shows the
     * progress bar until the Feed event arrives.
     */
    private OnSuccessListener<Location> locationListener = new OnSuccessListener<Location>() {
        @Override
        public void onSuccess(Location location) {
            Log.d(TAG, "received Location = "+location);
            if(location!=null && location.getLongitude()!=0.0 && location.getLatitude()!=0.0){
                MoovzBaseActivity.mDataManager.requestAroundMeFeed(0);
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 9306 returns a post in the "FeedItem" extra plus a "Deleted" flag. On
        // delete, the post is found by id and removed from both the shared list and the adapter.
        // The break right after removal keeps the for-each loop from going on over the changed
        // list.
        if (requestCode == 9306 && resultCode==Activity.RESULT_OK) {
            FeedItem updatedFeedItem = (FeedItem) data.getSerializableExtra("FeedItem");
            boolean deleted = data.getBooleanExtra("Deleted", false);
            if(deleted){
                String deletedFeedItemId = updatedFeedItem.getId();
                if(deletedFeedItemId!=null){
                    for(FeedItem feedItem : ((MainActivity)getActivity()).mNearbyFeed.getFeedItems()){
                        if(deletedFeedItemId.equals(feedItem.getId())){
                            ((MainActivity)getActivity()).mNearbyFeed.getFeedItems().remove(feedItem);
                            mPostAdapter.removeItem(feedItem);
                            break;
                        }
                    }
                }
            }else {
                // contains and indexOf rely on FeedItem.equals. The returned post replaces the
                // stored one but first takes the stored related data and tagged profiles, so those
                // fields keep their list values.
                if (((MainActivity) getActivity()).mNearbyFeed.getFeedItems().contains(updatedFeedItem)) {
                    int index = ((MainActivity) getActivity()).mNearbyFeed.getFeedItems().indexOf(updatedFeedItem);
                    updatedFeedItem.setRelatedData(((MainActivity) getActivity()).mNearbyFeed.getFeedItems().get(index).getRelatedData());
                    updatedFeedItem.setTaggedProfiles(((MainActivity) getActivity()).mNearbyFeed.getFeedItems().get(index).getTaggedProfiles());
                    ((MainActivity) getActivity()).mNearbyFeed.getFeedItems().set(index, updatedFeedItem);
                }
                if (((MainActivity) getActivity()).isMopubEnabled() && mMoPubAdapter != null){
                    mMoPubAdapter.notifyDataSetChanged();
                }else if(mPostAdapter!=null) {
                    mPostAdapter.updatePosts(((MainActivity) getActivity()).mNearbyFeed.getFeedItems());
                }
            }

        }else if(requestCode == 9307 && resultCode==Activity.RESULT_OK){
            // Request code 9307 returns an Album. Each picture's feed item id locates its post,
            // whose like count and liked flag are copied over. The adapter refresh runs once per
            // picture, even for pictures with no matching post.
            Album album = (Album) data.getSerializableExtra("Album");
            if(album!=null && album.getPictures()!=null && album.getPictures().size()>0){
                for(Picture picture : album.getPictures()){
                    FeedItem feedItem = ((MainActivity)getActivity()).mNearbyFeed.getFeedItemById(picture.getFeedItemId());
                    if(feedItem!=null){
                        int index = ((MainActivity)getActivity()).mNearbyFeed.getFeedItems().indexOf(feedItem);
                        feedItem.setLicksNumber(picture.getLicksNum());
                        feedItem.setLiked(picture.isLiked());
                        ((MainActivity)getActivity()).mNearbyFeed.getFeedItems().set(index, feedItem);
                    }
                    if(((MainActivity)getActivity()).isMopubEnabled() && mMoPubAdapter != null){
                        mMoPubAdapter.notifyDataSetChanged();
                    }else if(mPostAdapter!=null) {
                        mPostAdapter.updatePosts(((MainActivity) getActivity()).mNearbyFeed.getFeedItems());
                    }
                }
            }
        }
        // super runs for every request code, whether or not one of the branches above handled it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Feed updatedFeed){
        // Only Feed events of type 4 are handled here; any other type is left untouched. Both
        // spinners are cleared even when the event carries no item list.
        if(updatedFeed!=null && updatedFeed.getFeedType() == 4){
            Log.i(TAG, "received Event Feed");
            mProgressBar.setVisibility(View.GONE);
            mPullRefreshLayout.setRefreshing(false);
            if(updatedFeed!=null && updatedFeed.getFeedItems()!=null){
                if(updatedFeed.getFeedItems().size()>0) {
                    mGuysEmpty.setVisibility(View.GONE);
                    mGuysEmptyButton.setVisibility(View.GONE);
                }
                // A paged result is appended, and isLoadingMore is cleared only if the list grew.
                // For example, 20 items before and 30 after gives a difference of 10 and clears
                // the flag; a page that adds nothing leaves it set. A non-paged result uses the
                // other addFeedItems mode.
                if(updatedFeed.isPaged()) {
                    if (updatedFeed.getFeedItems() != null && updatedFeed.getFeedItems().size() > 0) {
                        int prevSize = ((MainActivity)getActivity()).mNearbyFeed.getFeedItems().size();
                        ((MainActivity)getActivity()).mNearbyFeed.addFeedItems(updatedFeed.getFeedItems(), false);
                        int difference = ((MainActivity)getActivity()).mNearbyFeed.getFeedItems().size() - prevSize;
                        if (difference > 0) {
                            isLoadingMore = false;
                        }
                    }
                }else{
                    ((MainActivity)getActivity()).mNearbyFeed.addFeedItems(updatedFeed.getFeedItems(), true);
                }
                // The page count is copied only for events not flagged new, but the page number is
                // always copied, and the scroll listener asks for getPageNum()+1 next.
                if(!updatedFeed.isNew()){
                    ((MainActivity)getActivity()).mNearbyFeed.setPages(updatedFeed.getPages());
                }
                ((MainActivity)getActivity()).mNearbyFeed.setPageNum(updatedFeed.getPageNum());
                mPostAdapter.updatePosts(((MainActivity)getActivity()).mNearbyFeed.getFeedItems());
            }
            // Clears this event from the bus's sticky store once it has been handled.
            EventBus.getDefault().removeStickyEvent(updatedFeed);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Translation translation){
        // Matches the translation id against each post's own id, or else against the id of the
        // post it shares. The first match gets the text and the translated flag, the adapter is
        // refreshed, and the search stops.
        for(int i = 0; i<((MainActivity)getActivity()).mNearbyFeed.getFeedItems().size(); i++) {
            FeedItem feedItem = (FeedItem) ((MainActivity)getActivity()).mNearbyFeed.getFeedItems().get(i);
            if(feedItem.getId().equals(translation.getId())) {
                feedItem.setTranslatedDescription(translation.getText());
                feedItem.setTranslated(true);
                mPostAdapter.updatePosts(((MainActivity)getActivity()).mNearbyFeed.getFeedItems());
                break;
            }
            else if(feedItem.getSharedFeedItem()!=null && feedItem.getSharedFeedItem().getId()!=null && feedItem.getSharedFeedItem().getId().equals(translation.getId())) {
                feedItem.getSharedFeedItem().setTranslatedDescription(translation.getText());
                feedItem.getSharedFeedItem().setTranslated(true);
                mPostAdapter.updatePosts(((MainActivity)getActivity()).mNearbyFeed.getFeedItems());
                break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TagRemove tagRemove){
        // Only type 1 is handled. getPosition() is used directly as an index into the shared feed
        // list; that item's description is replaced and then passed to convertToReadable.
        if(tagRemove!=null && tagRemove.getType() == 1){
            ((FeedItem)((MainActivity)getActivity()).mNearbyFeed.getFeedItems().get(tagRemove.getPosition())).setDescription(tagRemove.getText());
            MainActivity.mDataManager.convertToReadable(((FeedItem)((MainActivity)getActivity()).mNearbyFeed.getFeedItems().get(tagRemove.getPosition())));
            mPostAdapter.notifyDataSetChanged();
        }
    }

    private void initUI(View view) {
        mFeedRecycler = view.findViewById(R.id.aroundme_container);
        mPullRefreshLayout = view.findViewById(R.id.aroundme_swipeRefreshLayout);
        mProgressBar = view.findViewById(R.id.aroundme_progressbar);
        mGuysEmpty = view.findViewById(R.id.guys_empty_text);
        mGuysEmptyButton = view.findViewById(R.id.guys_empty_button);

        // Inflated without a parent and added as the adapter's header row.
        mHeader = LayoutInflater.from(getActivity()).inflate(R.layout.header_nearby, null);
        mPostTitle = mHeader.findViewById(R.id.nearby_posts_title);

        mGuysEmpty.setTypeface(MoovzBaseActivity.bold);
        mGuysEmptyButton.setTypeface(MoovzBaseActivity.regular);
        mPostTitle.setTypeface(MoovzBaseActivity.bold_robo);

        // One request is for post images, with a placeholder, an error image and a cross-fade. The
        // other is circle-cropped for profile pictures. Both are handed to the adapter to reuse.
        GlideRequest<Drawable> drawableGlideRequest = GlideApp.with(this).asDrawable()
                .error(R.drawable.bg_placeholder_failed)
                .placeholder(com.fentenex.core.R.color.grey1)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop()
                .transition(DrawableTransitionOptions.withCrossFade());

        GlideRequest<Drawable> drawableProfileGlideRequest = GlideApp.with(this).asDrawable()
                .error(R.drawable.ic_profileimage_feed)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .circleCrop();

        // Shared by the adapter and the preloader below, so preloads use sizes measured from the
        // adapter's views.
        ViewPreloadSizeProvider<FeedItem> sizeProvider = new ViewPreloadSizeProvider<>();

        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mFeedRecycler.setLayoutManager(mLinearLayoutManager);
        ItemDecorationDivider itemDecoration = new ItemDecorationDivider(getActivity(), DividerItemDecoration.VERTICAL, 1).setSkipDividerPosition(0);
        mFeedRecycler.addItemDecoration(itemDecoration);

        // Creates an empty shared feed when the activity has none, so the adapter below is always
        // given a non-null item list.
        if(((MainActivity)getActivity()).mNearbyFeed==null) {
            ArrayList<FeedItem> feedItems = new ArrayList<>();
            ((MainActivity) getActivity()).mNearbyFeed = new Feed(feedItems, false, 0, 0, 7L, false, false, 4, null, null);
        }

        mPostAdapter = new PostsGeneralAdapter(getActivity(), ((MainActivity)getActivity()).mNearbyFeed.getFeedItems(), ((MainActivity)getActivity()).mNearbyFeed.getFeedType(), drawableGlideRequest, drawableProfileGlideRequest, sizeProvider);
        mPostAdapter.addHeaderView(mHeader);
        // With MoPub on, the wrapper is attached to the list, while the preloader below still
        // reads items from mPostAdapter.
        if(((MainActivity)getActivity()).isMopubEnabled()) {
            mMoPubAdapter = ((MoovzBaseActivity) getActivity()).getMopubAdapter(mPostAdapter, "YOUR_MOPUB_AD_UNIT_ID", MoovzBaseActivity.mGeneralManager.getRequestParameters("Nearby", null, null));
            mFeedRecycler.setAdapter(mMoPubAdapter);
        }else{
            mFeedRecycler.setAdapter(mPostAdapter);
        }
        mFeedRecycler.setPlayerSelector(PlayerSelector.DEFAULT);
        // Preloads images for 4 items beyond those on screen as the list scrolls.
        mFeedRecycler.addOnScrollListener(new RecyclerViewPreloader<>(GlideApp.with(this), mPostAdapter, sizeProvider, 4));
    }

    private void initButtons() {
        mFeedRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {

            int visibleItemCount;
            int totalItemCount;
            int firstVisibleItemPosition;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                visibleItemCount = mLinearLayoutManager.getChildCount();
                totalItemCount = mLinearLayoutManager.getItemCount();
                firstVisibleItemPosition = mLinearLayoutManager.findFirstVisibleItemPosition();

                // load the next page once the end of the list is reached
                if ((((MainActivity)getActivity()).mNearbyFeed != null && ((MainActivity)getActivity()).mNearbyFeed.getFeedItems()!=null && ((MainActivity)getActivity()).mNearbyFeed.getFeedItems().size() > 0 && ((MainActivity)getActivity()).mNearbyFeed.getFeedItems().size()> 5)) {
                    if ((firstVisibleItemPosition + visibleItemCount) >= totalItemCount) {
                        if (!isLoadingMore) {
                            MainActivity.mDataManager.requestAroundMeFeed((((MainActivity)getActivity()).mNearbyFeed.getPageNum()+1), null);
                            isLoadingMore = true;
                            mProgressBar.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
        mGuysEmptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system location-source settings screen.
                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        mPullRefreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ((MoovzBaseActivity)getActivity()).googleAnalyticsSendEvent("Nearby", "PullRefresh", null);
                // A pull to refresh requests page 0. The spinner stops only when the matching Feed
                // event arrives.
                MoovzBaseActivity.mDataManager.requestAroundMeFeed(0);
            }
        });
    }

    private void checkLocationPermissionAndLoad(){
        // Only the coarse permission is checked. When it is missing, the empty-state text and
        // button are shown, the progress bar is hidden, and one of two dialogs appears.
        if(!((MoovzBaseActivity)getActivity()).isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION)){
            mGuysEmpty.setVisibility(View.VISIBLE);
            mGuysEmptyButton.setVisibility(View.VISIBLE);
            mGuysEmpty.setText(getString(R.string.see_posts_allow_access_your_location));
            mProgressBar.setVisibility(View.GONE);
            // When the system reports no rationale is needed, the dialog's yes action requests
            // both location permissions with code 11. When it reports a rationale should be shown,
            // yes opens the app settings instead.
            if(!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ((MoovzBaseActivity)getActivity()).showPermissionDialog(getString(R.string.see_who_is_around_you), getString(R.string.click_yes_then_allow), 8, getString(R.string.yes), getString(R.string.not_now), new Runnable() {
                    @Override
                    public void run() {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 11);
                    }
                });
            }else{
                ((MoovzBaseActivity)getActivity()).showPermissionDialog(getString(R.string.see_who_is_around_you), getString(R.string.click_yes_permissions_your_location), 9, getString(R.string.yes), getString(R.string.not_now), new Runnable() {
                    @Override
                    public void run() {
                        ((MoovzBaseActivity)getActivity()).startAppSettings();
                    }
                });
            }
        }else{
            // The location manager is reinitialised before the next fix is requested, and that fix
            // is delivered to locationListener.
            MainActivity.mDataManager.getLocationManager().reInitManager();
            MainActivity.mDataManager.getLocationManager().getNextLocation(getActivity(), locationListener);
        }

        // The analytics event and the isLoadingMore reset run on both branches, whether or not the
        // permission is granted.
        MoovzBaseActivity.mDataManager.facebookAnalyticsSendEvent("UserList");
        isLoadingMore = false;
    }


    /**
     * Smooth-scrolls to the top and then, 100 ms later, jumps to position 0, so the list ends at
     * the top even if the smooth scroll has not finished. It does nothing before the views exist.
     */
    public void scrollToTop() {
        if(mFeedRecycler!=null){
            mFeedRecycler.smoothScrollToPosition(0);
            mFeedRecycler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mFeedRecycler.scrollToPosition(0);
                }
            }, 100);

        }
    }

}
