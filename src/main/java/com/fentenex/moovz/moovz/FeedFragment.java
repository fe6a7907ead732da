/*
 * Shows the home feed as a fragment of MainActivity and keeps the activity's shared Feed list
 * (MainActivity.mFeed) and its adapter in step. A location fix, obtained after a permission check,
 * starts loading. After that, a Handler-driven cycle asks for newer posts, scrolling to the end
 * asks for the next older page, and pull-to-refresh asks for a fresh feed. Results arrive as
 * EventBus events on the main thread; they are merged into mFeed and pushed to
 * PostsGeneralAdapter, which is wrapped in a MoPub native-ad adapter when ads are enabled. Results
 * from launched activities patch the same list. EventBus registration and the refresh cycle live
 * only between onResume and onPause.
 */
package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.baoyz.widget.PullRefreshLayout;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.google.android.gms.tasks.OnSuccessListener;
import com.fentenex.moovz.managers.DataManager;
import com.fentenex.moovz.model.Album;
import com.fentenex.moovz.model.Comment;
import com.fentenex.moovz.model.Feed;
import com.fentenex.moovz.model.FeedItem;
import com.fentenex.moovz.model.GroupSuggestions;
import com.fentenex.core.model.Picture;
import com.fentenex.moovz.model.Profiles;
import com.fentenex.moovz.model.TagRemove;
import com.fentenex.moovz.model.Translation;
import com.fentenex.moovz.utility.ActivityToast;
import com.fentenex.moovz.utility.ItemDecorationDivider;
import com.fentenex.moovz.utility.LinearLayoutManagerFixed;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.mopub.nativeads.MoPubRecyclerAdapter;
import com.mopub.nativeads.RequestParameters;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import im.ene.toro.PlayerSelector;
import im.ene.toro.widget.Container;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FeedFragment extends Fragment {
    private static final String TAG = FeedFragment.class.getSimpleName();
    private ImageView mBannerImage;
    private TextView mBannerText, mBannerTitle, mBannerButton;
    private TextView mFeedTitle;
    private View mHeader;
    private Container mFeedRecyclerView;
    private LinearLayoutManagerFixed mLinearLayoutManager;
    private PostsGeneralAdapter mFeedAdapter;
    private MoPubRecyclerAdapter mMoPubAdapter;
    private PullRefreshLayout mPullRefreshLayout;
    private Button mFeedListEmptyButton;
    private TextView mFeedListEmptyText;
    private CircularProgressBar mSmoothProgressBar;
    private LinearLayout mFeedListViewEmptyLO;
    /**
     * Item returned by the posting screen (result 9305); every incoming Feed event resets it to
     * null.
     */
    private FeedItem mPostedFeedItem;
    /**
     * Guards paging so that only one older-page request is outstanding. It is set when onScrolled
     * requests a page, and cleared when a paged or pulled Feed arrives, on a location fix, and at
     * the end of checkLocationPermissionAndLoad.
     */
    private boolean isLoadingMore;
    /**
     * isLoadedCache is true from onCreateView until the first Feed event. While it is true, scroll
     * paging is blocked and that first event scrolls to the top. isMenuVisible mirrors
     * setMenuVisibility and gates loading and the periodic requests.
     */
    private boolean isLoadedCache, isMenuVisible;
    /**
     * Records in onPause whether the refresh cycle was running, so onResume can restart it.
     */
    private boolean isCyclicPaused;
    /**
     * Non-null only while the refresh cycle is scheduled: initCyclicActions creates it and
     * terminateCyclicActions nulls it.
     */
    private Handler mCyclicHandler;
    private ActivityToast mToast;
    /**
     * Glide request templates built once in initUI and handed to the adapter, so every row loads
     * with the same placeholder, error and crop settings.
     */
    private RequestBuilder<Drawable> imageItemRequest, profileItemRequest;
    private ViewPreloadSizeProvider<FeedItem> preloadSizeProvider;
    private MoPubView mFeedAdView;

    /**
     * Runs when the location manager delivers a fix. It hides the empty-state layout, restarts the
     * refresh cycle (which issues a full feed request when the page is visible and online) and
     * reopens paging.
     */
    private OnSuccessListener locationListener = new OnSuccessListener<Location>() {
        @Override
        public void onSuccess(Location location) {
            Log.d(TAG, "received Location = " + location);
            mFeedListViewEmptyLO.setVisibility(View.GONE);
            reInitCyclicActions();
            isLoadingMore = false;
            ((MoovzBaseActivity) getActivity()).hideSoftKeyboard();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feed, null);
        // Set before initUI so that the first Feed event after view creation scrolls to the top
        // instead of restoring a position.
        isLoadedCache = true;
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
        // Runs on every start; checkFirstTime itself limits the welcome video to one showing.
        checkFirstTime();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed; onPause unregisters, so no feed, translation or
        // suggestion events reach this fragment while it is paused.
        EventBus.getDefault().register(this);

        // A visible page with no list, or with 4 or fewer items, goes through the location-gated
        // load. For example, 4 items reload and 5 do not. Otherwise the cycle stopped in onPause
        // is restarted if it had been running.
        if (isMenuVisible && (((MainActivity) getActivity()).mFeed == null || ((MainActivity) getActivity()).mFeed.getFeedItems() == null || ((MainActivity) getActivity()).mFeed.getFeedItems().size() <= 4))
            checkLocationPermissionAndLoad();
        else if (isCyclicPaused && mCyclicHandler == null)
            initCyclicActions();

        // Another screen sets "profile_removed" with the uid under "profile_removed_uid".
        // Non-pinned posts by that uid are dropped from the adapter only; mFeed itself keeps them.
        if (MainActivity.mPreferenceManager.getBoolean("profile_removed", false) == true) {
            if (((MainActivity) getActivity()).mFeed != null && ((MainActivity) getActivity()).mFeed.getFeedItems() != null && ((MainActivity) getActivity()).mFeed.getFeedItems().size() > 0) {
                for (int i = 0; i < ((MainActivity) getActivity()).mFeed.getFeedItems().size(); i++) {
                    if (MainActivity.mPreferenceManager.getString("profile_removed_uid", "").equals(((MainActivity) getActivity()).mFeed.getFeedItems().get(i).getUserId()) && !((MainActivity) getActivity()).mFeed.getFeedItems().get(i).isPinned()) {
                        if (mFeedAdapter != null)
                            mFeedAdapter.removeItem(((MainActivity) getActivity()).mFeed.getFeedItems().get(i));
                    }
                }
                // A single full refresh after the loop, rather than one per removed item.
                mFeedAdapter.notifyDataSetChanged();

            }
            // The flag is cleared even when the feed is empty, so each removal is acted on once.
            MainActivity.mPreferenceManager.setBoolean("profile_removed", false);
        }
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        // Must be read before terminateCyclicActions, which sets mCyclicHandler to null.
        isCyclicPaused = mCyclicHandler != null;
        terminateCyclicActions();
        // Cancels the "new posts" toast so that it does not stay over another screen.
        if (mToast != null)
            mToast.cancel();
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The MoPub adapter exists only when ads are enabled; the banner view is destroyed
        // whenever it was found in the layout.
        if (((MainActivity) getActivity()).isMopubEnabled()) {
            if (mMoPubAdapter != null)
                mMoPubAdapter.destroy();
        }
        if (mFeedAdView != null)
            mFeedAdView.destroy();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        isMenuVisible = menuVisible;
        // The isResumed check leaves a visibility change that happens before resume to onResume,
        // which applies the same 4-item rule.
        if (isResumed() && isMenuVisible && (((MainActivity) getActivity()).mFeed == null || ((MainActivity) getActivity()).mFeed.getFeedItems() == null || ((MainActivity) getActivity()).mFeed.getFeedItems().size() <= 4))
            checkLocationPermissionAndLoad();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Code 11 is the one passed to requestPermissions in checkLocationPermissionAndLoad.
            case 11: {
                boolean locationGranted = false;
                // permissions[i] and grantResults[i] describe the same permission, so both arrays
                // are walked with one index.
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    int grantResult = grantResults[i];

                    // Both location permissions are requested together, so the location request
                    // starts once if any location entry in the result is granted.
                    if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION) || permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if (grantResult == PackageManager.PERMISSION_GRANTED)
                            locationGranted = true;
                    }
                }
                // On a grant, the location manager is reset and asked for a fix, and the result
                // goes to locationListener. A denial shows a toast. An empty result, which the
                // platform returns when the request was interrupted, shows nothing.
                if (locationGranted) {
                    MainActivity.mDataManager.getLocationManager().reInitManager();
                    MainActivity.mDataManager.getLocationManager().getNextLocation(getActivity(), locationListener);
                } else if (permissions.length > 0)
                    Toast.makeText(getActivity(), getString(R.string.denied_access_location), Toast.LENGTH_LONG).show();
            }
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The posting screen returns the new FeedItem under "FeedItem". It is converted to display
        // form before it is inserted.
        if (requestCode == 9305) {
            if (resultCode == Activity.RESULT_OK) {
                mPostedFeedItem = (FeedItem) data.getSerializableExtra("FeedItem");
                MoovzBaseActivity.mDataManager.convertToReadable(mPostedFeedItem);

                if (mPostedFeedItem != null) {
                    // The share hint is shown only while "first_fb_share" is unset, the user is
                    // signed in, and the post counter is exactly 3.
                    if (!MoovzBaseActivity.mPreferenceManager.getBoolean("first_fb_share", false) && MoovzBaseActivity.mPreferenceManager.getBoolean("facebook_signedin", false) && MoovzBaseActivity.mPreferenceManager.getInt("post_counter", 0) == 3) {
                        ((MainActivity) getActivity()).showShutterMessage(getString(R.string.share_your_post_on_facebook), getString(R.string.click_on_the_more_options), 0, 2, null, null, null);
                    }

                    // Items with media type 5 are never inserted into the feed list.
                    if (((MainActivity) getActivity()).mFeed != null && ((MainActivity) getActivity()).mFeed.getFeedItems() != null && mPostedFeedItem.getMediaType() != 5) {
                        // If the list already holds an equal item, it is replaced in place;
                        // otherwise the new item is inserted near the top.
                        if (((MainActivity) getActivity()).mFeed.getFeedItems().contains(mPostedFeedItem)) {
                            ((MainActivity) getActivity()).mFeed.getFeedItems().set(((MainActivity) getActivity()).mFeed.getFeedItems().indexOf(mPostedFeedItem), mPostedFeedItem);
                        } else {
                            // The post goes below a pinned first item. With a pinned head it goes
                            // at index min(2, size): a 1-item list gets it at index 1, a 5-item
                            // list at index 2. Otherwise it goes at index 1. An empty list
                            // receives nothing.
                            if (((MainActivity) getActivity()).mFeed.getFeedItems().size() > 0 && ((MainActivity) getActivity()).mFeed.getFeedItems().get(0) != null) {
                                if (((MainActivity) getActivity()).mFeed.getFeedItems().get(0).isPinned()) {
                                    ((MainActivity) getActivity()).mFeed.getFeedItems().add(Math.min(2, ((MainActivity) getActivity()).mFeed.getFeedItems().size()), mPostedFeedItem);
                                } else {
                                    ((MainActivity) getActivity()).mFeed.getFeedItems().add(1, mPostedFeedItem);
                                }
                            }
                        }

                        // With ads on, the recycler shows the MoPub wrapper, so that wrapper is
                        // notified; otherwise the plain adapter gets the updated list.
                        if (((MainActivity) getActivity()).isMopubEnabled() && mMoPubAdapter != null)
                            mMoPubAdapter.notifyDataSetChanged();
                        else if (mFeedAdapter != null)
                            mFeedAdapter.updatePosts(((MainActivity) getActivity()).mFeed.getFeedItems());
                        mFeedListViewEmptyLO.setVisibility(View.GONE);
                        // Brings the freshly inserted post into view.
                        scrollToTop();
                    }
                }
            }
        } else if (requestCode == 9306) {
            if (resultCode == Activity.RESULT_OK) {
                FeedItem mTmpFeedItem = (FeedItem) data.getSerializableExtra("FeedItem");

                boolean isDeleted = data.getBooleanExtra("Deleted", false);
                // A deleted item is found by id and removed from both the shared list and the
                // adapter. The break right after removal also stops the for-each loop from
                // continuing over a list it just changed, which would throw
                // ConcurrentModificationException.
                if (isDeleted) {
                    String mDeletedItemPublicId = mTmpFeedItem.getId();
                    if (mDeletedItemPublicId != null) {
                        for (FeedItem mFeedItem : ((MainActivity) getActivity()).mFeed.getFeedItems()) {
                            if (mDeletedItemPublicId.equals(mFeedItem.getId())) {
                                ((MainActivity) getActivity()).mFeed.getFeedItems().remove(mFeedItem);
                                mFeedAdapter.removeItem(mFeedItem);
                                break;
                            }
                        }
                    }
                } else {
                    // The returned item takes the related data and tagged profiles of the copy
                    // already in the list before it replaces that copy, so those fields survive
                    // the round trip.
                    if (((MainActivity) getActivity()).mFeed.getFeedItems().contains(mTmpFeedItem)) {
                        int mFeedIndex = ((MainActivity) getActivity()).mFeed.getFeedItems().indexOf(mTmpFeedItem);
                        mTmpFeedItem.setRelatedData(((MainActivity) getActivity()).mFeed.getFeedItems().get(mFeedIndex).getRelatedData());
                        mTmpFeedItem.setTaggedProfiles(((MainActivity) getActivity()).mFeed.getFeedItems().get(mFeedIndex).getTaggedProfiles());
                        ((MainActivity) getActivity()).mFeed.getFeedItems().set(mFeedIndex, mTmpFeedItem);
                    }
                    if (((MainActivity) getActivity()).isMopubEnabled() && mMoPubAdapter != null)
                        mMoPubAdapter.notifyDataSetChanged();
                    else if (mFeedAdapter != null)
                        mFeedAdapter.updatePosts(((MainActivity) getActivity()).mFeed.getFeedItems());
                }
            }
        } else if (requestCode == 9307) {
            // The album screen returns pictures with their current like counts and liked state.
            // Each picture is mapped back to its feed item through getFeedItemId.
            if (resultCode == Activity.RESULT_OK) {
                Album mFilteredAlbum = (Album) data.getSerializableExtra("Album");
                if (mFilteredAlbum != null && mFilteredAlbum.getPictures() != null && mFilteredAlbum.getPictures().size() > 0) {
                    for (Picture mLikedPicture : mFilteredAlbum.getPictures()) {
                        FeedItem mTmpFeedItem = ((MainActivity) getActivity()).mFeed.getFeedItemById(mLikedPicture.getFeedItemId());
                        if (mTmpFeedItem != null) {
                            int mFeedIndex = ((MainActivity) getActivity()).mFeed.getFeedItems().indexOf(mTmpFeedItem);
                            // The count and state are copied onto the feed item, and the item is
                            // written back at its own index.
                            mTmpFeedItem.setLicksNumber(mLikedPicture.getLicksNum());
                            mTmpFeedItem.setLiked(mLikedPicture.isLiked());
                            ((MainActivity) getActivity()).mFeed.getFeedItems().set(mFeedIndex, mTmpFeedItem);
                        }
                        // The refresh sits inside the loop, so an album of 3 pictures triggers 3
                        // adapter refreshes.
                        if (((MainActivity) getActivity()).isMopubEnabled() && mMoPubAdapter != null)
                            mMoPubAdapter.notifyDataSetChanged();
                        else if (mFeedAdapter != null)
                            mFeedAdapter.updatePosts(((MainActivity) getActivity()).mFeed.getFeedItems());
                    }
                }
            }
        }
        // super is called after the fragment's own handling, so nested fragments see the result
        // afterwards.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final TagRemove mReceivedMessage) {
        // For type 1, the event's text becomes the description of the item at the event's
        // position. That position indexes mFeed directly and is also passed to notifyItemChanged.
        if (mReceivedMessage != null && mReceivedMessage.getType() == 1) {
            ((MainActivity) getActivity()).mFeed.getFeedItems().get(mReceivedMessage.getPosition()).setDescription(mReceivedMessage.getText());
            MoovzBaseActivity.mDataManager.convertToReadable(((MainActivity) getActivity()).mFeed.getFeedItems().get(mReceivedMessage.getPosition()));
            mFeedAdapter.notifyItemChanged(mReceivedMessage.getPosition());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GroupSuggestions mGroupSuggestions) {
        // Non-empty group suggestions are cached on the activity, so the Feed handler can hand
        // them back to the adapter on later loads.
        if (mGroupSuggestions != null && mGroupSuggestions.getGroupSuggestions() != null && mGroupSuggestions.getGroupSuggestions().size() > 0) {
            ((MainActivity) getActivity()).mGroupSuggestions = mGroupSuggestions;
            mFeedAdapter.setGroupSuggestions(mGroupSuggestions);
            mFeedAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Profiles mProfileSuggestions) {
        // Only profile lists with filter 11 are treated as feed suggestions; any other profile
        // list is ignored.
        if (mProfileSuggestions != null && mProfileSuggestions.getFilter() == 11 && mProfileSuggestions.getProfiles() != null && mProfileSuggestions.getProfiles().size() > 0) {
            ((MainActivity) getActivity()).mProfileSuggestions = mProfileSuggestions;
            if (mFeedAdapter != null) {
                mFeedAdapter.setProfileSuggestions(mProfileSuggestions);
                mFeedAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Central merge of home-feed results, limited to feed type 1. A paged result appends older
     * items, a pulled result replaces the list, and anything else is merged with the flag true.
     * The scroll position is then restored or reset, and the adapter receives the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final Feed mFeed) {
        if (mFeed != null && mFeed.getFeedItems() != null && mFeed.getFeedType() == 1) {
            Log.i(TAG, "received Event Feed with " + mFeed.getFeedItems().size() + " items from pageFwd " + mFeed.getPageNum() + " new/paged/pulled/filter " + mFeed.isNew() + mFeed.isPaged() + mFeed.isPulled() + mFeed.getmFilter() + " suggestedPosition=" + mFeed.getSuggestionPosition());
            int addedPosts = 0;
            // Size of the shared list before the merge, or 0 when there is none. Later it decides
            // whether the scroll position is worth restoring.
            int mPostCounter = ((MainActivity) getActivity()).mFeed != null && ((MainActivity) getActivity()).mFeed.getFeedItems() != null && ((MainActivity) getActivity()).mFeed.getFeedItems().size() > 0 ? ((MainActivity) getActivity()).mFeed.getFeedItems().size() : 0;
            int firstVisiblePosition = 0;
            int offset = 0;
            final int index;
            final int extra;

            ((MoovzBaseActivity) getActivity()).googleAnalyticsSendEvent("Paging", "Feed", String.valueOf(mFeed.getPageNum()));

            // Any result ends both the paging spinner and the pull-to-refresh indicator.
            mSmoothProgressBar.setVisibility(View.GONE);
            mPullRefreshLayout.setRefreshing(false);
            mPostedFeedItem = null;
            ((MainActivity) getActivity()).mFeed.setSuggestionPosition(mFeed.getSuggestionPosition());
            // A paged result appends through addFeedItems(..., false) and reopens paging.
            // addedPosts stays 0, so neither the toast nor the position shift applies.
            if (mFeed.isPaged()) {
                ((MainActivity) getActivity()).mFeed.addFeedItems(mFeed.getFeedItems(), false);
                Log.w(TAG, "added paged Posts = " + addedPosts);
                isLoadingMore = false;
                addedPosts = 0;
            } else if (!mFeed.isPulled()) {
                // The count returned by the merge feeds both the "new posts" toast and the scroll
                // shift below.
                addedPosts = ((MainActivity) getActivity()).mFeed.addFeedItems(mFeed.getFeedItems(), true);
                Log.w(TAG, "addedPosts = " + addedPosts);

                // maintain position
                firstVisiblePosition = mLinearLayoutManager.findFirstVisibleItemPosition();

                View v = mFeedRecyclerView.getChildAt(0);
                offset = (v == null) ? 0 : (v.getTop() - mFeedRecyclerView.getPaddingTop());
            } else {
                ((MainActivity) getActivity()).mFeed.setFeedItems(new ArrayList<FeedItem>());
                addedPosts = ((MainActivity) getActivity()).mFeed.addFeedItems(mFeed.getFeedItems(), false);
                isLoadingMore = false;
                addedPosts = 0;
            }

            // The toast appears only for "new" results that really added posts.
            if (mFeed.isNew())
                if (mFeed.getFeedItems() != null && mFeed.getFeedItems().size() > 0 && addedPosts > 0)
                    showNewPostsAvailable(addedPosts);
            // Non-new results carry the page count. When the suggestion slot has a valid position,
            // the kind chosen at the last pull (profiles or groups) is requested only if it is not
            // cached yet. The cached suggestions, which may still be null, go to the adapter; the
            // suggestion events fill them in later.
            if (!mFeed.isNew()) {
                ((MainActivity) getActivity()).mFeed.setPages(mFeed.getPages());
                if (((MainActivity) getActivity()).mFeed.getSuggestionPosition() >= 0 && ((MainActivity) getActivity()).mFeed.getFeedItems().size() > 0) {
                    if (((MainActivity) getActivity()).isSuggestionProfile && ((MainActivity) getActivity()).mProfileSuggestions == null)
                        MainActivity.mDataManager.requestProfilesSuggested(0);
                    else if (!((MainActivity) getActivity()).isSuggestionProfile && ((MainActivity) getActivity()).mGroupSuggestions == null)
                        MainActivity.mDataManager.requestGroupSuggestions(0);
                    if (mFeedAdapter != null) {
                        mFeedAdapter.setGroupSuggestions(((MainActivity) getActivity()).mGroupSuggestions);
                        mFeedAdapter.setProfileSuggestions(((MainActivity) getActivity()).mProfileSuggestions);
                    }
                }
            }

            if (mPostedFeedItem != null && mPostedFeedItem.getMediaType() != 5)
                ((MainActivity) getActivity()).mFeed.addFeedItems(mPostedFeedItem, true);
            mFeedListViewEmptyLO.setVisibility(View.GONE);

            // reset position and offset
            index = firstVisiblePosition + (mFeed.isPaged() || mFeed.isPulled() ? 0 : addedPosts);
            extra = offset;
            // The scrolls are posted so that they run after the adapter update below has been laid
            // out. The first event after view creation goes to the top. Later ones restore the
            // position only when the list was non-empty and posts were added.
            if (isLoadedCache) {
                mFeedRecyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        mLinearLayoutManager.scrollToPositionWithOffset(0, 0);
                    }
                });
            } else {
                if (mPostCounter > 0 && addedPosts > 0) {
                    mFeedRecyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            mLinearLayoutManager.scrollToPositionWithOffset(index, extra);
                        }
                    });
                }
            }
            ((MainActivity) getActivity()).mFeed.setPageNum(mFeed.getPageNum());

            // The adapter always receives the merged list. The empty state is shown when it
            // reports no items at all.
            mFeedAdapter.updatePosts(((MainActivity) getActivity()).mFeed.getFeedItems());
            if (mFeedAdapter.getItemCount() == 0) {
                mFeedListViewEmptyLO.setVisibility(View.VISIBLE);
            }
            // From here on, scroll paging is allowed.
            isLoadedCache = false;
            // Removes the Feed if it was posted sticky, so the same result is not delivered again
            // on the next registration.
            EventBus.getDefault().removeStickyEvent(mFeed);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final FeedItem mFeedItem) {
        // Only media type 19 items are handled. An item already in the list is replaced in place;
        // otherwise it is put at the very top.
        if (mFeedItem.getMediaType() == 19) {
            if (((MainActivity) getActivity()).mFeed.getFeedItems().contains(mFeedItem))
                ((MainActivity) getActivity()).mFeed.getFeedItems().set(((MainActivity) getActivity()).mFeed.getFeedItems().indexOf(mFeedItem), mFeedItem);
            else
                ((MainActivity) getActivity()).mFeed.getFeedItems().add(0, mFeedItem);

            mFeedAdapter.updatePosts(((MainActivity) getActivity()).mFeed.getFeedItems());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final Translation mTmpTranslation) {
        // The translation id is matched against every post, each post's shared post, each related
        // comment and each related share. All matches are updated rather than stopping at the
        // first, and the adapter is refreshed once if anything matched.
        if (((MainActivity) getActivity()).mFeed != null && ((MainActivity) getActivity()).mFeed.getFeedItems() != null && ((MainActivity) getActivity()).mFeed.getFeedItems().size() > 0) {
            boolean isFound = false;
            for (int i = 0; i < ((MainActivity) getActivity()).mFeed.getFeedItems().size(); i++) {
                FeedItem mTmpFeedItem = ((MainActivity) getActivity()).mFeed.getFeedItems().get(i);
                if (mTmpFeedItem.getId().equals(mTmpTranslation.getId())) {
                    mTmpFeedItem.setTranslatedDescription(mTmpTranslation.getText());
                    mTmpFeedItem.setTranslated(true);
                    isFound = true;
                }
                if (mTmpFeedItem.getSharedFeedItem() != null && mTmpFeedItem.getSharedFeedItem().getId() != null && mTmpFeedItem.getSharedFeedItem().getId().equals(mTmpTranslation.getId())) {
                    mTmpFeedItem.getSharedFeedItem().setTranslatedDescription(mTmpTranslation.getText());
                    mTmpFeedItem.getSharedFeedItem().setTranslated(true);
                    isFound = true;
                }
                if (mTmpFeedItem.getRelatedData() != null) {
                    if (mTmpFeedItem.getRelatedData().getRelatedComments() != null && mTmpFeedItem.getRelatedData().getRelatedComments().size() > 0) {
                        for (int j = 0; j < mTmpFeedItem.getRelatedData().getRelatedComments().size(); j++) {
                            Comment mTmpComment = mTmpFeedItem.getRelatedData().getRelatedComments().get(j);
                            if (mTmpComment.getPublicId().equals(mTmpTranslation.getId())) {
                                mTmpComment.setTranslatedDescription(mTmpTranslation.getText());
                                mTmpComment.setTranslated(true);
                                isFound = true;
                            }
                        }
                    }
                    if (mTmpFeedItem.getRelatedData().getRelatedShares() != null && mTmpFeedItem.getRelatedData().getRelatedShares().size() > 0) {
                        for (int j = 0; j < mTmpFeedItem.getRelatedData().getRelatedShares().size(); j++) {
                            FeedItem mTmpShareFeedItem = mTmpFeedItem.getRelatedData().getRelatedShares().get(j);
                            if (mTmpShareFeedItem.getId().equals(mTmpTranslation.getId())) {
                                mTmpShareFeedItem.setTranslatedDescription(mTmpTranslation.getText());
                                mTmpShareFeedItem.setTranslated(true);
                                isFound = true;
                            }
                        }
                    }
                }
            }
            if (isFound)
                mFeedAdapter.updatePosts(((MainActivity) getActivity()).mFeed.getFeedItems());
        }
    }

    private void initUI(View view) {
        mPullRefreshLayout = (PullRefreshLayout) view.findViewById(R.id.feed_swipeRefreshLayout);
        mFeedRecyclerView = (Container) view.findViewById(R.id.feed_recyclerview);
        mFeedListEmptyText = (TextView) view.findViewById(R.id.feed_listview_empty_text);
        mFeedListEmptyButton = (Button) view.findViewById(R.id.feed_listview_empty_button);
        mFeedListViewEmptyLO = (LinearLayout) view.findViewById(R.id.feed_listview_empty_lo);
        mSmoothProgressBar = (CircularProgressBar) view.findViewById(R.id.feed_progress_bar);
        mFeedAdView = (MoPubView) view.findViewById(R.id.feed_adview);

        // The header is inflated on its own and added to the adapter, so it scrolls with the
        // posts.
        mHeader = LayoutInflater.from(getActivity()).inflate(R.layout.header_feed, null);
        mFeedTitle = (TextView) mHeader.findViewById(R.id.feed_title);
        mBannerTitle = (TextView) mHeader.findViewById(R.id.feed_banner_title);
        mBannerText = (TextView) mHeader.findViewById(R.id.feed_banner_text);
        mBannerButton = (TextView) mHeader.findViewById(R.id.feed_banner_button);
        mBannerImage = (ImageView) mHeader.findViewById(R.id.feed_banner_image);

        mFeedListEmptyButton.setTypeface(MoovzBaseActivity.ublack);
        mFeedListEmptyText.setTypeface(MoovzBaseActivity.regular);
        mFeedTitle.setTypeface(MoovzBaseActivity.bold_robo);
        mBannerTitle.setTypeface(MoovzBaseActivity.bold_robo);
        mBannerText.setTypeface(MoovzBaseActivity.regular_robo);
        mBannerButton.setTypeface(MoovzBaseActivity.regular);

        // Post images get a grey placeholder, a failure image, a full disk cache and a cross-fade.
        // Profile images below are circle-cropped with a default avatar on error.
        imageItemRequest = GlideApp.with(this).asDrawable()
                .error(R.drawable.bg_placeholder_failed)
                .placeholder(com.fentenex.core.R.color.grey1)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop()
                .transition(DrawableTransitionOptions.withCrossFade());

        profileItemRequest = GlideApp.with(this).asDrawable()
                .error(R.drawable.ic_profileimage_feed)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .circleCrop();

        preloadSizeProvider = new ViewPreloadSizeProvider<>();
        mLinearLayoutManager = new LinearLayoutManagerFixed(getActivity());
        mFeedRecyclerView.setLayoutManager(mLinearLayoutManager);
        // Users following fewer than 10 accounts see the follow banner, with art chosen by
        // "my_gender" (1, the default, selects the male art). Only the non-banner case uses a
        // divider that skips position 0.
        if (MoovzBaseActivity.mPreferenceManager.getInt("following_count", 0) < 10) {
            mBannerTitle.setVisibility(View.VISIBLE);
            mBannerText.setVisibility(View.VISIBLE);
            mBannerButton.setVisibility(View.VISIBLE);
            mBannerImage.setVisibility(View.VISIBLE);
            mBannerImage.setImageResource(MoovzBaseActivity.mPreferenceManager.getInt("my_gender", 1) == 1 ? R.drawable.bg_follow_interesting_people_male : R.drawable.bg_follow_interesting_people_female);
            mFeedRecyclerView.addItemDecoration(new ItemDecorationDivider(getActivity(), DividerItemDecoration.VERTICAL, 1));
        } else
            mFeedRecyclerView.addItemDecoration(new ItemDecorationDivider(getActivity(), DividerItemDecoration.VERTICAL, 1).setSkipDividerPosition(0));

        // The adapter is built over the activity's own list, which all later updates refer to.
        mFeedAdapter = new PostsGeneralAdapter(getActivity(), ((MainActivity) getActivity()).mFeed.getFeedItems(), ((MainActivity) getActivity()).mFeed.getFeedType(), imageItemRequest, profileItemRequest, preloadSizeProvider);
        mFeedAdapter.addHeaderView(mHeader);
        // With ads on, the recycler shows the MoPub wrapper while mFeedAdapter stays the data
        // source that receives updatePosts.
        if (((MainActivity) getActivity()).isMopubEnabled()) {
            mMoPubAdapter = ((MoovzBaseActivity) getActivity()).getMopubAdapter(mFeedAdapter, "YOUR_MOPUB_FEED_NATIVE_AD_UNIT_ID", MoovzBaseActivity.mGeneralManager.getRequestParameters("Home", null, null));
            mFeedRecyclerView.setAdapter(mMoPubAdapter);
        } else
            mFeedRecyclerView.setAdapter(mFeedAdapter);

        mFeedRecyclerView.setPlayerSelector(PlayerSelector.DEFAULT);
        mFeedRecyclerView.setPlayerSelector(PlayerSelector.DEFAULT);

        // Glide preloads images for the next 4 items while scrolling, using sizes measured by
        // preloadSizeProvider.
        mFeedRecyclerView.addOnScrollListener(new RecyclerViewPreloader<>(GlideApp.with(this), mFeedAdapter, preloadSizeProvider, 4));

        // The banner ad is on unless "banner_enabled" is false. It uses the same "Home" keywords
        // as native ads, and its listener only logs.
        if (MoovzBaseActivity.mPreferenceManager.getBoolean("banner_enabled", true)) {
            mFeedAdView.setVisibility(View.VISIBLE);
            mFeedAdView.setAdUnitId("YOUR_MOPUB_HOME_BANNER_AD_UNIT_ID");
            RequestParameters mRequestParameter = MoovzBaseActivity.mGeneralManager.getRequestParameters("Home", null, null);
            mFeedAdView.setKeywords(mRequestParameter.getKeywords());
            mFeedAdView.setUserDataKeywords(mRequestParameter.getUserDataKeywords());
            mFeedAdView.setBannerAdListener(new MoPubView.BannerAdListener() {
                @Override
                public void onBannerLoaded(MoPubView banner) {
                    Log.e(TAG, "onBannerLoaded");
                }

                @Override
                public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                    Log.e(TAG, "onBannerFailed " + errorCode);
                }

                @Override
                public void onBannerClicked(MoPubView banner) {
                    Log.e(TAG, "onBannerClicked");
                }

                @Override
                public void onBannerExpanded(MoPubView banner) {
                    Log.e(TAG, "onBannerExpanded");
                }

                @Override
                public void onBannerCollapsed(MoPubView banner) {
                    Log.e(TAG, "onBannerCollapsed");
                }
            });
            mFeedAdView.loadAd();
        } else
            mFeedAdView.setVisibility(View.GONE);
    }

    private void initButtons() {
        // The three counters are refreshed on every scroll callback.
        mFeedRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int visibleItemCount;
            private int totalItemCount;
            private int firstVisibleItemPosition;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                visibleItemCount = mLinearLayoutManager.getChildCount();
                totalItemCount = mLinearLayoutManager.getItemCount();
                firstVisibleItemPosition = mLinearLayoutManager.findFirstVisibleItemPosition();
                // A next page is requested when the page is visible, the list has more than 4
                // posts, the last row is on screen, no page is pending, and the first result has
                // arrived. For example, 6 rows from position 20 of 26 gives 26 >= 26.
                if (getUserVisibleHint() && ((MainActivity) getActivity()).mFeed != null && ((MainActivity) getActivity()).mFeed.getFeedItems() != null && ((MainActivity) getActivity()).mFeed.getFeedItems().size() > 4 && (visibleItemCount + firstVisibleItemPosition >= totalItemCount) && !isLoadingMore && !isLoadedCache) {
                    // The id of a pinned head post is sent along with the request; otherwise null
                    // is sent.
                    String mPinnedPostId = ((MainActivity) getActivity()).mFeed != null && ((MainActivity) getActivity()).mFeed.getFeedItems() != null && ((MainActivity) getActivity()).mFeed.getFeedItems().get(0) != null && ((MainActivity) getActivity()).mFeed.getFeedItems().get(0).isPinned() ? ((MainActivity) getActivity()).mFeed.getFeedItems().get(0).getId() : null;
                    // The request asks for pageNum + 1, starting from the oldest item time already
                    // held.
                    MainActivity.mDataManager.requestHomeFeed((short) 2, ((MainActivity) getActivity()).mFeed.getmOldestItemTime(), ((MainActivity) getActivity()).mFeed.getPageNum() + 1, true, false, mPinnedPostId, null);
                    isLoadingMore = true;
                    mSmoothProgressBar.setVisibility(View.VISIBLE);
                }
            }
        });

        // Each pull flips "suggested_type_profile", so pulls alternate between profile suggestions
        // (type 24) and group suggestions (type 23).
        mPullRefreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ((MoovzBaseActivity) getActivity()).googleAnalyticsSendEvent("Feed", "PullRefresh", null);
                ((MainActivity) getActivity()).isSuggestionProfile = MainActivity.mPreferenceManager.getBoolean("suggested_type_profile", false);
                ((MainActivity) getActivity()).mFeed.setSuggestionType(((MainActivity) getActivity()).isSuggestionProfile ? (short) 24 : (short) 23);
                MainActivity.mPreferenceManager.setBoolean("suggested_type_profile", !((MainActivity) getActivity()).isSuggestionProfile);
                // A full request; its result replaces the list through the pulled branch of the
                // Feed handler.
                MainActivity.mDataManager.requestHomeFeed((short) 2, null, 0, false, true, null, null);
            }
        });

        mBannerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MoovzBaseActivity) getActivity()).googleAnalyticsSendEvent("Feed", "Banner click", null);
                Intent mIntent = new Intent(getActivity(), SuggestedUserListActivity.class);
                // The suggested-users screen gets the stored welcome URL as "data"; an absent key
                // yields an empty string.
                mIntent.putExtra("data", MoovzBaseActivity.mPreferenceManager.getString("static_welcome_url", ""));
                startActivity(mIntent);
            }
        });

        mBannerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button routes through the image's click listener, so both share one
                // analytics event and one launch path.
                mBannerImage.performClick();
            }
        });

        mFeedListEmptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkLocationPermissionAndLoad();
            }
        });
    }

    private void checkLocationPermissionAndLoad() {
        // Coarse location is checked alone, although both location permissions are requested.
        if (!((MoovzBaseActivity) getActivity()).isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            mSmoothProgressBar.setVisibility(View.GONE);
            // Without permission, the spinner is hidden and the empty state with its retry button
            // stays visible.
            mFeedListViewEmptyLO.setVisibility(View.VISIBLE);

            // If no rationale is due, the dialog's Yes requests both permissions with code 11.
            // Otherwise Yes opens the app's system settings.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ((MoovzBaseActivity) getActivity()).showPermissionDialog(getString(R.string.see_posts_allow_access_your_location), getString(R.string.click_yes_then_allow), 8, getString(R.string.yes), getString(R.string.not_now), new Runnable() {
                    @Override
                    public void run() {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 11);
                    }
                });
            } else {
                ((MoovzBaseActivity) getActivity()).showPermissionDialog(getString(R.string.see_posts_allow_access_your_location), getString(R.string.click_yes_permissions_your_location), 9, getString(R.string.yes), getString(R.string.not_now), new Runnable() {
                    @Override
                    public void run() {
                        ((MoovzBaseActivity) getActivity()).startAppSettings();
                    }
                });
            }
        } else {
            // With permission already granted, the location manager is reset and the fix goes to
            // locationListener, which starts the feed cycle.
            MainActivity.mDataManager.getLocationManager().reInitManager();
            MainActivity.mDataManager.getLocationManager().getNextLocation(getActivity(), locationListener);
        }
        // Reopens paging whatever the permission state.
        isLoadingMore = false;
    }

    public void scrollToTop() {
        if (mFeedRecyclerView != null) {
            // Smooth-scrolls only when away from the top. The hard scroll 300 ms later lands
            // exactly on row 0 in either case.
            if (mLinearLayoutManager.findFirstVisibleItemPosition() > 0)
                mFeedRecyclerView.smoothScrollToPosition(0);
            mFeedRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mFeedRecyclerView.scrollToPosition(0);
                }
            }, 300L);
        }
    }

    private void checkFirstTime() {
        Log.i(TAG, "FeedFragment checkFirstTime , visible? = " + getUserVisibleHint() + " first? = " + MoovzBaseActivity.mPreferenceManager.getBoolean("first_home", true));
        // The welcome video plays only for a visible page with "first_home" and
        // "welcome_video_enabled" both set. Clearing "first_home" limits it to one showing.
        if (getUserVisibleHint() && MoovzBaseActivity.mPreferenceManager.getBoolean("first_home", false) && MoovzBaseActivity.mPreferenceManager.getBoolean("welcome_video_enabled", false)) {
            Intent mIntent = new Intent(getActivity(), VideoActivity.class);
            mIntent.putExtra("data", MoovzBaseActivity.mPreferenceManager.getString("static_welcome_url", ""));
            startActivity(mIntent);
            MoovzBaseActivity.mPreferenceManager.setBoolean("first_home", false);
        }
    }

    private void initCyclicActions() {
        Log.w(TAG, "initCyclicActions");
        // Drops any pending tick from the previous handler before replacing it, so ticks never run
        // twice.
        if (mCyclicHandler != null && cyclicRunner != null)
            mCyclicHandler.removeCallbacks(cyclicRunner);
        mCyclicHandler = new Handler();
        // The interval is read in seconds, so the default of 60 becomes 60000 ms.
        mCyclicHandler.postDelayed(cyclicRunner, MoovzBaseActivity.mPreferenceManager.getInt("feed_refresh_interval", 60) * 1000);
        // Besides scheduling the first tick, a visible and online page gets an immediate full
        // request.
        if (isMenuVisible && MoovzBaseActivity.mDataManager.isOnline())
            MainActivity.mDataManager.requestHomeFeed((short) 2, null, 0, false, false, null, null);
    }

    /**
     * Each tick asks for items newer than a cutoff, but never reaches further back than 30 minutes
     * (1800000 ms). The stored recent-item time is used only when it is non-empty and within that
     * window; otherwise the cutoff is now minus 30 minutes. A parse failure also keeps that
     * fallback.
     */
    private Runnable cyclicRunner = new Runnable() {
        @Override
        public void run() {
            if (isMenuVisible && (MainActivity) getActivity() != null && ((MainActivity) getActivity()).mFeed != null && MoovzBaseActivity.mDataManager.isOnline()) {
                String mRecentItemTime = DataManager.FORMATTERUTC.format(System.currentTimeMillis() - 1800000L);

                try {
                    if (TextUtils.isEmpty(((MainActivity) getActivity()).mFeed.getRecentItemTime())) {
                        Log.i(TAG, "Calling requestFeed with new, had to change the recent timeDistance because it was NULL");
                    } else if (DataManager.FORMATTERUTC.parse(((MainActivity) getActivity()).mFeed.getRecentItemTime()).compareTo(new Date(System.currentTimeMillis() - 1800000L)) >= 0) {
                        mRecentItemTime = ((MainActivity) getActivity()).mFeed.getRecentItemTime();
                    } else {
                        Log.i(TAG, "Calling requestFeed with new, had to change the recent timeDistance because it was too old " + mRecentItemTime);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                MainActivity.mDataManager.requestHomeFeed((short) 1, mRecentItemTime, 0, false, false, null, null);
            }
            // The tick always reschedules itself with the current interval, so the loop runs until
            // terminateCyclicActions removes it.
            mCyclicHandler.postDelayed(this, MoovzBaseActivity.mPreferenceManager.getInt("feed_refresh_interval", 60) * 1000);
        }
    };

    private void terminateCyclicActions() {
        if (mCyclicHandler != null) {
            mCyclicHandler.removeCallbacks(cyclicRunner);
            // Setting the handler to null marks the cycle as stopped for onPause and onResume.
            mCyclicHandler = null;
        }
    }

    private void reInitCyclicActions() {
        // Stopping first means the old handler's pending tick is removed before a new one is
        // scheduled.
        terminateCyclicActions();
        initCyclicActions();
    }

    private void showNewPostsAvailable(final int mPostsCount) {
        // Only a visible page shows the toast, with "1 new post" in the singular and "N new posts"
        // otherwise.
        if (getUserVisibleHint()) {
            View layout = LayoutInflater.from(getActivity()).inflate(R.layout.item_toast, (ViewGroup) getActivity().findViewById(R.id.toast_item_lo));
            Button toastButton = (Button) layout.findViewById(R.id.toast_item_button);
            toastButton.setText(mPostsCount + " " + getString(mPostsCount == 1 ? R.string.new_post : R.string.new_posts));
            toastButton.setTypeface(MoovzBaseActivity.regular);
            toastButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the toast scrolls to the top, where the new posts are.
                    mFeedRecyclerView.smoothScrollToPosition(0);
                }
            });
            // Kept in mToast so that onPause can cancel it; it stays for 3000 ms.
            mToast = new ActivityToast(getActivity(), layout);
            mToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            mToast.setLength(3000L);
            mToast.show();
        }
    }
}
