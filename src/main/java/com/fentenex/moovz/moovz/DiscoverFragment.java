/*
 * Runs a discovery screen that shows the same posts two ways: a spanned thumbnail grid and a full
 * post list, with a horizontal strip of suggested hashtags above them. All data lives on the
 * hosting MainActivity (mDiscoverFeed, mThumbFeed, mHashtagLists and the suggestion objects), and
 * the adapters read it from there live. The fragment asks the shared data manager for pages of
 * type 2 and gets results back as EventBus events, which are delivered only between onResume and
 * onPause. Each Feed event merges items into mDiscoverFeed, rebuilds mThumbFeed with the types the
 * grid cannot show removed, and refreshes whichever adapter is active. Tapping a thumbnail calls
 * switchViews to open list mode at that post, and the back key or scrollToTopOrBack returns to the
 * grid near the same post.
 */
package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;

import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baoyz.widget.PullRefreshLayout;
import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.google.android.material.appbar.AppBarLayout;
import com.fentenex.moovz.model.Album;
import com.fentenex.moovz.model.Feed;
import com.fentenex.moovz.model.FeedItem;
import com.fentenex.moovz.model.GroupSuggestions;
import com.fentenex.moovz.model.HashtagLists;
import com.fentenex.moovz.model.MomentItem;
import com.fentenex.core.model.Picture;
import com.fentenex.moovz.model.Profiles;
import com.fentenex.moovz.model.TagRemove;
import com.fentenex.moovz.model.Translation;
import com.fentenex.moovz.utility.ActivityToast;
import com.fentenex.moovz.utility.ItemDecorationDivider;
import com.fentenex.moovz.utility.LinearLayoutManagerFixed;
import com.fentenex.moovz.utility.RoundedImageView;
import com.fentenex.moovz.utility.SpannedGridLayoutManager;
import com.mopub.nativeads.MoPubRecyclerAdapter;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import im.ene.toro.widget.Container;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DiscoverFragment extends Fragment {
    /**
     * Log tag used by every Log call in this fragment.
     */
    private static final String TAG = DiscoverFragment.class.getSimpleName();

    /**
     * mCurrentPosition is written by both scroll listeners with the first visible position. The
     * back handling reads it to find the matching thumbnail. lastThumbPosition holds the position
     * given to the last list-mode switchViews call, and is the fallback when that post is not in
     * mThumbFeed.
     */
    private int mCurrentPosition = 0, lastThumbPosition = 0;
    /**
     * isLoadingMore blocks a second page request while one is pending. It is set when a request is
     * sent and cleared by a non-empty paged result, by a pulled result, or in onResume.
     * isMenuVisible records the last setMenuVisibility value so onResume knows whether this page
     * is the one on screen.
     */
    private boolean isLoadingMore, isMenuVisible;
    private AppBarLayout mAppBarLayout;
    private ActivityToast mToast;
    private CoordinatorLayout mGridLayout;
    private TextView mFeedListViewEmptyText, mFeedTitle, mFeedListViewEmptyTitle, mHashtagTitle;
    private CircularProgressBar mProgressBar;
    private PullRefreshLayout mGridPullRefreshLayout, mListPullRefreshLayout;
    private HashtagAdapter mHashtagAdapter;
    private DiscoverAdapter mDiscoverAdapter;
    private PostsGeneralAdapter mFeedAdapter;
    private MoPubRecyclerAdapter mMoPubAdapter;
    private LinearLayout mFeedListViewEmptyLO;
private RecyclerView mFeedThumbGrid, mHashtagRecycler;
private Container mFeedRecycler;
private LinearLayoutManagerFixed mLinearLayoutManager, mHashtagLayoutManager;
private FeedItem mPostedFeedItem;
    private SpannedGridLayoutManager spannedGridLayoutManager;
    /**
     * False means grid mode. It also picks the second argument of every requestDiscoverFeed call:
     * 2L in list mode, 1L in grid mode.
     */
    private boolean mIsListMode = false;
    /**
     * Built once in initUI and reused on every bind. The first two go to the list adapter;
     * imageGridItemRequest serves the thumbnails.
     */
    private RequestBuilder<Drawable> imageItemRequest, profileItemRequest, imageGridItemRequest;
    /**
     * Glide learns target sizes from these for preloading; the list size provider is shared with
     * RecyclerViewPreloader.
     */
    private ViewPreloadSizeProvider<FeedItem> preloadSizeProvider, preloadGridSizeProvider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // With a null parent, the root's own layout_ attributes are not resolved against the
        // container.
        View rootView = inflater.inflate(R.layout.fragment_discover, null);
        // The root takes focus so that its key listener actually receives the back key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                boolean value = false;
                // In list mode, back maps the post at mCurrentPosition in mDiscoverFeed to its
                // index in mThumbFeed, so the grid reopens at that post. If the post was filtered
                // out of the grid, indexOf gives -1 and lastThumbPosition is used. Any exception
                // in the lookup falls back to 0. Returning true consumes the key; in grid mode
                // false lets the activity handle it.
                if (i == KeyEvent.KEYCODE_BACK) {
                    if (mIsListMode) {
                        int index;
                        try {
                            index = ((MainActivity) getActivity()).mThumbFeed.getFeedItems().indexOf(((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().get(mCurrentPosition));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            index = 0;
                        }
                        switchViews(false, index < 0 ? lastThumbPosition : index, null);
                        return true;
                    }
                }
                return value;
            }
        });
        // initUI must run first because the listeners in initButtons use views, layout managers
        // and adapters that it assigns.
        initUI(rootView);
        initButtons();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start; checkFirstTime decides from preferences whether the welcome video
        // still has to be shown.
        checkFirstTime();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribers receive events only while resumed. A Feed posted while paused is not handled
        // here.
        EventBus.getDefault().register(this);
        // Clearing the flag here keeps paging from staying blocked by a request whose result
        // arrived while the fragment was unregistered.
        isLoadingMore = false;
        ((MoovzBaseActivity) getActivity()).hideSoftKeyboard();
        // Reloads only when this page is on screen and the feed is missing, has no item list, or
        // holds 4 items or fewer. The request is page 0 with no oldest-item time and both trailing
        // flags false, and it also refetches the hashtag strip.
        if (isMenuVisible)
            if (((MainActivity) getActivity()).mDiscoverFeed == null || ((MainActivity) getActivity()).mDiscoverFeed.getFeedItems() == null || ((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().size() <= 4) {
                MoovzBaseActivity.mDataManager.requestDiscoverFeed((short) 2, mIsListMode ? 2L : 1L, null, 0, false, false, null);
                MoovzBaseActivity.mDataManager.requestHashtagList();
            }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The ads adapter wraps mFeedAdapter and is released before the fragment goes.
        if (mMoPubAdapter != null)
            mMoPubAdapter.destroy();
        super.onDestroy();
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        // The host calls this when the page's visibility changes. It repeats the onResume reload
        // check, but only once resumed, because getActivity and the data manager are needed.
        super.setMenuVisibility(menuVisible);
        isMenuVisible = menuVisible;
        if (isResumed() && menuVisible)
            if (((MainActivity) getActivity()).mDiscoverFeed == null || ((MainActivity) getActivity()).mDiscoverFeed.getFeedItems() == null || ((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().size() <= 4) {
                MoovzBaseActivity.mDataManager.requestDiscoverFeed((short) 2, mIsListMode ? 2L : 1L, null, 0, false, false, null);
                MoovzBaseActivity.mDataManager.requestHashtagList();
            }
        // Both recyclers get the same visibility. Which one the user sees is decided by
        // switchViews through their PullRefreshLayout parents.
        if (mFeedThumbGrid != null)
            mFeedThumbGrid.setVisibility(menuVisible ? View.VISIBLE : View.GONE);
        if (mFeedRecycler != null)
            mFeedRecycler.setVisibility(menuVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 9306 returns a single FeedItem plus a Deleted flag. For a delete, the post
        // is matched by id and removed from both mDiscoverFeed and the list adapter. The break
        // right after the remove is needed: continuing a for-each over a list just modified would
        // throw ConcurrentModificationException.
        if (requestCode == 9306) {
            if (resultCode == Activity.RESULT_OK) {
                FeedItem f = (FeedItem) data.getSerializableExtra("FeedItem");
                if (data.getBooleanExtra("Deleted", false)) {
                    String id = f.getId();
                    if (id != null)
                        for (FeedItem feed : ((MainActivity) getActivity()).mDiscoverFeed.getFeedItems())
                            if (id.equals(feed.getId())) {
                                ((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().remove(feed);
                                mFeedAdapter.removeItem(feed);
                                break;
                            }
                } else {
                    // contains and indexOf rely on FeedItem equality. The returned item replaces
                    // the stored one, but first takes over the stored item's related data and
                    // tagged profiles, so those survive the replacement.
                    if (((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().contains(f)) {
                        int index = ((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().indexOf(f);
                        f.setRelatedData(((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().get(index).getRelatedData());
                        f.setTaggedProfiles(((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().get(index).getTaggedProfiles());
                        ((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().set(index, f);
                        // With ads on, the whole wrapper is refreshed, because ad rows shift
                        // adapter positions away from feed indexes. In grid mode the post is
                        // located again in mThumbFeed, since its grid index differs from its feed
                        // index after filtering.
                        if (mIsListMode && mFeedAdapter != null) {
                            if (((MainActivity) getActivity()).isMopubEnabled() && mMoPubAdapter != null)
                                mMoPubAdapter.notifyDataSetChanged();
                            else
                                mFeedAdapter.notifyItemChanged(((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().indexOf(f));
                        } else if (!mIsListMode && mDiscoverAdapter != null) {
                            int thumbIndex = ((MainActivity) getActivity()).mThumbFeed.getFeedItems().indexOf(f);
                            if (thumbIndex >= 0) {
                                ((MainActivity) getActivity()).mThumbFeed.getFeedItems().set(thumbIndex, f);
                                mDiscoverAdapter.notifyItemChanged(thumbIndex);
                            }
                        }
                    }
                }
            }
        } else if (requestCode == 9307) {
            // Request code 9307 returns an Album. For each picture that points at a post in
            // mDiscoverFeed, that post's like count and liked flag are copied from the picture.
            // The list is refreshed once per picture, inside the loop.
            if (resultCode == Activity.RESULT_OK) {
                Album a = (Album) data.getSerializableExtra("Album");
                if (a != null) {
                    if (a.getPictures() != null && a.getPictures().size() > 0) {
                        for (Picture p : a.getPictures()) {
                            FeedItem f;
                            if ((f = ((MainActivity) getActivity()).mDiscoverFeed.getFeedItemById(p.getFeedItemId())) != null) {
                                int index = ((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().indexOf(f);
                                f.setLicksNumber(p.getLicksNum());
                                f.setLiked(p.isLiked());
                                ((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().set(index, f);
                            }
                            if (((MainActivity) getActivity()).isMopubEnabled() && mMoPubAdapter != null)
                                mMoPubAdapter.notifyDataSetChanged();
                            else if (mFeedAdapter != null)
                                mFeedAdapter.updatePosts(((MainActivity) getActivity()).mDiscoverFeed.getFeedItems());
                        }
                    }
                }
            }
        }
        // The superclass sees the result only after this fragment has handled it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // This method will be called when a TagRemove is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TagRemove t) {
        // Only type 1 is handled. It replaces the description of the post at the event's position,
        // which indexes mDiscoverFeed directly, then re-runs convertToReadable on that post before
        // redrawing the list.
        if (t != null) {
            if (t.getType() == 1) {
                ((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().get(t.getPosition()).setDescription(t.getText());
                MoovzBaseActivity.mDataManager.convertToReadable(((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().get(t.getPosition()));
                mFeedAdapter.notifyDataSetChanged();
            }
        }
    }

    // This method will be called when a GroupSuggestions will be posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GroupSuggestions gs) {
        // Empty or missing suggestion lists are ignored, so the previously stored suggestions stay
        // in place.
        if (gs != null && gs.getGroupSuggestions() != null && gs.getGroupSuggestions().size() > 0) {
            ((MainActivity) getActivity()).mGroupSuggestions = gs;
            if (mFeedAdapter != null) {
                mFeedAdapter.setGroupSuggestions(gs);
                mFeedAdapter.notifyDataSetChanged();
            }
        }
    }

    // This method will be called when a Profiles will be posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Profiles p) {
        // Only profile lists with filter 11 and at least one profile are kept; other Profiles
        // events are ignored.
        if (p != null && p.getFilter() == 11 && p.getProfiles() != null && p.getProfiles().size() > 0) {
            ((MainActivity) getActivity()).mProfileSuggestions = p;
            if (mFeedAdapter != null) {
                mFeedAdapter.setProfileSuggestions(p);
                mFeedAdapter.notifyDataSetChanged();
            }
        }
    }

    // This method will be called when a HashtagLists will be posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(HashtagLists hl) {
        // getItemCount reads mHashtagLists, which was just replaced, so this check tests whether
        // the new list has any suggested items.
        if (hl != null) {
            ((MainActivity) getActivity()).mHashtagLists = hl;
            if (mHashtagAdapter != null && mHashtagAdapter.getItemCount() > 0)
                mHashtagAdapter.notifyDataSetChanged();
        }
    }

    // This method will be called when a Feed will be posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Feed feed) {
        // Only discover feeds (type 2) are handled, since other screens post Feed events too.
        if (feed != null && feed.getFeedType() == 2) {
            Log.i(TAG, "received Event Feed with " + feed.getFeedItems().size() + " items " + "from pageFwd " + feed.getPageNum() + " new/paged/pulled/filter " + feed.isNew() + feed.isPaged() + feed.isPulled() + feed.getmFilter());
            // Item count before merging, 0 if the feed or its list is missing. Later it restricts
            // scroll restoring to a list that already had content.
            int prevSize = ((MainActivity) getActivity()).mDiscoverFeed != null && ((MainActivity) getActivity()).mDiscoverFeed.getFeedItems() != null && ((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().size() > 0 ? ((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().size() : 0;
            // Whichever action started the load, the spinner and both pull indicators stop here.
            mProgressBar.setVisibility(View.GONE);
            mGridPullRefreshLayout.setRefreshing(false);
            mListPullRefreshLayout.setRefreshing(false);
            mPostedFeedItem = null;
            ((MainActivity) getActivity()).mDiscoverFeed.setSuggestionPosition(feed.getSuggestionPosition());
            // addedPosts stays 0 except in the new-items branch; currentIndex and currentOffset
            // are also set only there.
            int addedPosts = 0, currentIndex = 0, currentOffset = 0;
            // Three cases follow. A paged result appends an older page and frees paging. A result
            // that is neither paged nor pulled merges new items with the true flag and remembers
            // the scroll spot. A pulled result replaces the list and frees paging.
            if (feed.isPaged()) {
                if (feed.getFeedItems() != null && feed.getFeedItems().size() > 0) {
                    Log.w(TAG, "added paged Posts = " + addedPosts);
                    ((MainActivity) getActivity()).mDiscoverFeed.addFeedItems(feed.getFeedItems(), false);
                    isLoadingMore = false;
                } else {
                    Log.w(TAG, "added paged Posts = " + "NONE" + " ,no more paging");
                }
            } else if (!feed.isPulled()) {
                addedPosts = ((MainActivity) getActivity()).mDiscoverFeed.addFeedItems(feed.getFeedItems(), true);
                Log.w(TAG, "addedPosts = " + addedPosts);
                //save the current index & offset value
                if (mLinearLayoutManager != null)
                    currentIndex = mLinearLayoutManager.findFirstVisibleItemPosition();
                // The first child's top minus the top padding is the pixel offset to restore. With
                // no children the offset is 0.
                View v3 = mFeedRecycler.getChildAt(0);
                if (v3 == null)
                    currentOffset = 0;
                else
                    currentOffset = v3.getTop() - mFeedRecycler.getPaddingTop();
            } else {
                ((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().clear();
                ((MainActivity) getActivity()).mDiscoverFeed.addFeedItems(feed.getFeedItems(), false);
                isLoadingMore = false;
            }
            if (mPostedFeedItem != null && mPostedFeedItem.getMediaType() != 5)
                ((MainActivity) getActivity()).mDiscoverFeed.addFeedItems(mPostedFeedItem, true);
            // The empty view is hidden first and shown again below only if the active adapter ends
            // up with no items.
            mFeedListViewEmptyLO.setVisibility(View.GONE);
            ((MainActivity) getActivity()).mDiscoverFeed.setPageNum(feed.getPageNum());
            ((MainActivity) getActivity()).mDiscoverFeed.setPages(feed.getPages());
            ((MainActivity) getActivity()).mThumbFeed = new Feed(((MainActivity) getActivity()).mDiscoverFeed);
            if (((MainActivity) getActivity()).mThumbFeed != null && ((MainActivity) getActivity()).mThumbFeed.getFeedItems() != null) {
                FeedItem f;
                // The loop walks backwards so that removing index i does not shift the indexes
                // still to be visited. It drops media types 1, 11, 23 and 24, type 4 without a
                // media id, and type 17 without group info, group image URL or group id, which the
                // type-17 thumbnail URL needs.
                for (int i = ((MainActivity) getActivity()).mThumbFeed.getFeedItems().size() - 1; i >= 0; i--)
                    if ((f = ((MainActivity) getActivity()).mThumbFeed.getFeedItems().get(i)).getMediaType() == 1 || f.getMediaType() == 11 || f.getMediaType() == 23 || f.getMediaType() == 24)
                        ((MainActivity) getActivity()).mThumbFeed.getFeedItems().remove(i);
                    else if (f.getMediaType() == 4 && TextUtils.isEmpty(f.getMediaId()))
                            ((MainActivity) getActivity()).mThumbFeed.getFeedItems().remove(i);
                    else if (f.getMediaType() == 17 && (f.getGroupInfo() == null || TextUtils.isEmpty(f.getGroupInfo().getImageUrl()) || TextUtils.isEmpty(f.getGroupInfo().getGroupId())))
                            ((MainActivity) getActivity()).mThumbFeed.getFeedItems().remove(i);
                // After page 0, if 30 or fewer thumbnails remain, page 1 is requested at once with
                // the oldest-item time. Example: page 0 brings 40 posts and 12 are filtered out;
                // 28 is 30 or fewer, so page 0 + 1 = 1 is requested and isLoadingMore is set.
                if (feed.getPageNum() == 0 && ((MainActivity) getActivity()).mThumbFeed.getFeedItems().size() <= 30) {
                        MoovzBaseActivity.mDataManager.requestDiscoverFeed((short) 2, mIsListMode ? 2L : 1L, ((MainActivity) getActivity()).mDiscoverFeed.getmOldestItemTime(), ((MainActivity) getActivity()).mDiscoverFeed.getPageNum() + 1, true, false, null);
                        isLoadingMore = true;
                }
                }
            if (mIsListMode) {
                // New posts shift the saved index by their count so the same post stays on top.
                // Example: the top post was at 5 with offset -40 and 3 posts were added, so the
                // list scrolls to 8 with offset -40. Paged and pulled results add nothing to the
                // index.
                final int index = currentIndex + (feed.isPaged() || feed.isPulled() ? 0 : addedPosts), offset = currentOffset;
                if (prevSize > 0 && addedPosts > 0) {
                    // Posting defers the scroll until after updatePosts below has changed the
                    // adapter, so the target position exists.
                    mFeedRecycler.post(new Runnable() {
                        @Override
                        public void run() {
                            mLinearLayoutManager.scrollToPositionWithOffset(index, offset);
                        }
                    });
                }
                mFeedAdapter.updatePosts(((MainActivity) getActivity()).mDiscoverFeed.getFeedItems());
                if (mFeedAdapter.getItemCount() == 0)
                    mFeedListViewEmptyLO.setVisibility(View.VISIBLE);
            }  else {
                // The grid adapter reads mThumbFeed live, so a full notify is enough.
                mDiscoverAdapter.notifyDataSetChanged();
                if (mDiscoverAdapter.getItemCount() == 0)
                    mFeedListViewEmptyLO.setVisibility(View.VISIBLE);
            }
            // Drops the stored sticky copy of this feed so it is not handled again.
            EventBus.getDefault().removeStickyEvent(feed);
        }
    }

    // This method will be called when a Translation will be posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Translation t) {
        // Finds the post by id, either the post itself or the post it shares. It stores the
        // translated text, marks it translated and redraws that row. Only the first match is
        // updated.
        for (int i = 0; i < ((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().size(); i++) {
            FeedItem f = ((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().get(i);
            if (f.getId().equals(t.getId())) {
                f.setTranslatedDescription(t.getText());
                f.setTranslated(true);
                mFeedAdapter.notifyItemChanged(i);
                break;
            } else if ((f.getSharedFeedItem() != null) && (f.getSharedFeedItem().getId() != null) && f.getSharedFeedItem().getId().equals(t.getId())) {
                f.getSharedFeedItem().setTranslatedDescription(t.getText());
                f.getSharedFeedItem().setTranslated(true);
                mFeedAdapter.notifyItemChanged(i);
                break;
            }
        }
    }

    private void initUI(View view) {
        mGridLayout = (CoordinatorLayout) view.findViewById(R.id.discover_thumb_lo);
        mAppBarLayout = (AppBarLayout) view.findViewById(R.id.discover_thumb_appbarlayout);
        mGridPullRefreshLayout = (PullRefreshLayout) view.findViewById(R.id.discover_grid_swipeRefreshLayout);
        mListPullRefreshLayout = (PullRefreshLayout) view.findViewById(R.id.discover_list_swipeRefreshLayout);

        mFeedThumbGrid = (RecyclerView) view.findViewById(R.id.discover_thumb_grid);
        mFeedRecycler = (Container)  view.findViewById(R.id.discover_listview);
        mFeedListViewEmptyText = (TextView) view.findViewById(R.id.discover_listview_empty_text);
        mFeedListViewEmptyTitle = (TextView) view.findViewById(R.id.discover_listview_empty_title);
        mFeedListViewEmptyLO = (LinearLayout) view.findViewById(R.id.discover_listview_empty_lo);
        mProgressBar = (CircularProgressBar) view.findViewById(R.id.discover_progressbar);
        mHashtagTitle = (TextView) view.findViewById(R.id.discover_hashtag_title);
        mFeedTitle = (TextView) view.findViewById(R.id.discover_feed_title);

        mHashtagRecycler = (RecyclerView) view.findViewById(R.id.discover_hashtag_recycler);

        // From Lollipop on, the app bar gets a state list animator whose single entry matches
        // every state (empty state set), so its elevation stays at 0.1 in every state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StateListAnimator stateListAnimator = new StateListAnimator();
            stateListAnimator.addState(new int[]{}, ObjectAnimator.ofFloat(mAppBarLayout, "elevation", 0.1f));
            mAppBarLayout.setStateListAnimator(stateListAnimator);
        }

        mFeedListViewEmptyText.setTypeface(MoovzBaseActivity.regular);
        mFeedListViewEmptyTitle.setTypeface(MoovzBaseActivity.bold);
        mHashtagTitle.setTypeface(MoovzBaseActivity.bold_robo);
        mFeedTitle.setTypeface(MoovzBaseActivity.bold_robo);

        // Adds a divider between list rows.
        mFeedRecycler.addItemDecoration(new ItemDecorationDivider(getActivity(), 1, 1));

        //Glide - Main List
        imageItemRequest = GlideApp.with(this)
                .asDrawable()
                .error(R.drawable.bg_placeholder_failed)
                .placeholder(com.fentenex.core.R.color.grey1)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop()
                .transition(DrawableTransitionOptions.withCrossFade());

        // Avatars are circle-cropped and show a default profile image on failure.
        profileItemRequest = GlideApp.with(this)
                .asDrawable()
                .error(R.drawable.ic_profileimage_feed)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .circleCrop();

        preloadSizeProvider = new ViewPreloadSizeProvider<>();

        //Glide - Thumbnail Grid
        imageGridItemRequest = GlideApp.with(this)
                .asDrawable()
                .error(MoovzBaseActivity.mDataManager.generateMissingPic(0))
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .centerCrop()
                .transition(DrawableTransitionOptions.withCrossFade());

        preloadGridSizeProvider = new ViewPreloadSizeProvider<>();

        //init Hashtag Recyclerview
        mHashtagAdapter = new HashtagAdapter();
        // The hashtag strip scrolls horizontally; its adapter reads mHashtagLists from the
        // activity.
        mHashtagLayoutManager = new LinearLayoutManagerFixed(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mHashtagRecycler.setLayoutManager(mHashtagLayoutManager);
        mHashtagRecycler.setAdapter(mHashtagAdapter);

        //Grid: positions 0 and 7 of every 12 take a 2x2 cell
        spannedGridLayoutManager = new SpannedGridLayoutManager(
                new SpannedGridLayoutManager.GridSpanLookup() {
                    @Override
                    public SpannedGridLayoutManager.SpanInfo getSpanInfo(int position) {
                        // Example: position 19 gives 19 % 12 = 7, so it is a 2x2 cell; position 13
                        // gives 1, a 1x1 cell. The grid is built with 3 columns.
                        int pos = position % 12;
                        if(pos == 0 || pos == 7) {
                            return new SpannedGridLayoutManager.SpanInfo(2,2);
                        } else {
                            return new SpannedGridLayoutManager.SpanInfo(1,1);
                        }
                    }
                }, 3, 1f
        );
        mFeedThumbGrid.setLayoutManager(spannedGridLayoutManager);
        mDiscoverAdapter = new DiscoverAdapter();
        mFeedThumbGrid.setAdapter(mDiscoverAdapter);

        //list
        mFeedAdapter = new PostsGeneralAdapter(getActivity(), ((MainActivity) getActivity()).mDiscoverFeed.getFeedItems(), ((MainActivity) getActivity()).mDiscoverFeed.getFeedType(), imageItemRequest, profileItemRequest, preloadSizeProvider);
        // While the list scrolls, Glide preloads images for the next 4 items, with the list
        // adapter supplying the models.
        mFeedRecycler.addOnScrollListener(new RecyclerViewPreloader<>(GlideApp.with(this), mFeedAdapter, preloadSizeProvider, 4));
        mLinearLayoutManager = new LinearLayoutManagerFixed(getActivity(), LinearLayoutManager.VERTICAL, false);
        mFeedRecycler.setLayoutManager(mLinearLayoutManager);
        // With ads enabled, the RecyclerView is given the ads wrapper around mFeedAdapter. The
        // wrapper is created once and kept for the fragment's life.
        if (((MainActivity) getActivity()).isMopubEnabled()) {
            if (mMoPubAdapter == null)
                mMoPubAdapter = ((MoovzBaseActivity) getActivity()).getMopubAdapter(mFeedAdapter, "YOUR_MOPUB_AD_UNIT_ID", MoovzBaseActivity.mGeneralManager.getRequestParameters("Discover", null, null));
            mFeedRecycler.setAdapter(mMoPubAdapter);
        } else
            mFeedRecycler.setAdapter(mFeedAdapter);

        // Applies the starting mode, which is the grid unless mIsListMode was already set.
        switchViews(mIsListMode, 0, null);
    }

    private void initButtons() {
        //OnScrollListener for pagination == GRID
        mFeedThumbGrid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            int visibleItemCount, totalItemCount;
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) //check for scroll down
                {
                    visibleItemCount = spannedGridLayoutManager.getChildCount();
                    totalItemCount = spannedGridLayoutManager.getItemCount();
                    mCurrentPosition = spannedGridLayoutManager.getFirstVisibleItemPosition();

                    if (!isLoadingMore) {
                        if (totalItemCount > 3 && visibleItemCount + mCurrentPosition >= totalItemCount) {
                            MoovzBaseActivity.mDataManager.requestDiscoverFeed((short) 2, mIsListMode ? 2L : 1L, ((MainActivity) getActivity()).mDiscoverFeed.getmOldestItemTime(), ((MainActivity) getActivity()).mDiscoverFeed.getPageNum() + 1, true, false, null);
                            isLoadingMore = true;
                            mProgressBar.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });

        //OnScrollListener for pagination == LIST
        mFeedRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // List paging starts loading when the visible range comes within 5 items of the end.
            // It fires only for the page on screen, with more than 3 posts and while the next page
            // number is below the page count. Example: pageNum 2 and pages 3 give 3 < 3, which is
            // false, so nothing is requested.
            int firstVisibleItemPosition, visibleItemCount, totalItemCount;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                visibleItemCount = mLinearLayoutManager.getChildCount();
                totalItemCount = mLinearLayoutManager.getItemCount();
                firstVisibleItemPosition = mLinearLayoutManager.findFirstVisibleItemPosition();

                if (getUserVisibleHint() && mFeedAdapter != null && ((MainActivity) getActivity()).mDiscoverFeed != null && ((MainActivity) getActivity()).mDiscoverFeed.getFeedItems() != null && ((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().size() > 0) {

                    if (((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().size() > 3 && (firstVisibleItemPosition + visibleItemCount) >= (totalItemCount - 5) && !isLoadingMore)
                        if ((((MainActivity) getActivity()).mDiscoverFeed.getPageNum() + 1) < ((MainActivity) getActivity()).mDiscoverFeed.getPages()) {
                            MoovzBaseActivity.mDataManager.requestDiscoverFeed((short) 2, mIsListMode ? 2L : 1L, ((MainActivity) getActivity()).mDiscoverFeed.getmOldestItemTime(), ((MainActivity) getActivity()).mDiscoverFeed.getPageNum() + 1, true, false, null);
                            isLoadingMore = true;
                            mProgressBar.setVisibility(View.VISIBLE);
                        }
                    mCurrentPosition = (int) firstVisibleItemPosition;
                }
            }
        });

        // Requests page 0 with the pulled flag set, then empties both feeds and both adapters so
        // the old posts vanish while the reload runs. The spinner stops when the Feed event
        // arrives.
        mGridPullRefreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                MoovzBaseActivity.mDataManager.requestDiscoverFeed((short) 2, mIsListMode ? 2L : 1L, null, 0, false, true, null);
                ((MainActivity) getActivity()).mThumbFeed.setFeedItems(new ArrayList<FeedItem>());
                ((MainActivity) getActivity()).mDiscoverFeed.setFeedItems(new ArrayList<FeedItem>());
                mDiscoverAdapter.notifyDataSetChanged();
                mFeedAdapter.notifyDataSetChanged();
            }
        });

        mListPullRefreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ((MainActivity) getActivity()).isSuggestionProfile = MoovzBaseActivity.mPreferenceManager.getBoolean("suggested_type_profile", false);
                ((MainActivity) getActivity()).mDiscoverFeed.setSuggestionType((short) (((MainActivity) getActivity()).isSuggestionProfile ? 24 : 23));
                MoovzBaseActivity.mPreferenceManager.setBoolean("suggested_type_profile", !((MainActivity) getActivity()).isSuggestionProfile);
                //send request for Posts list, specifying new data
                MoovzBaseActivity.mDataManager.requestDiscoverFeed((short) 2, mIsListMode ? 2L : 1L, null, 0, false, true, null);
                ((MainActivity) getActivity()).mThumbFeed.setFeedItems(new ArrayList<FeedItem>());
                ((MainActivity) getActivity()).mDiscoverFeed.setFeedItems(new ArrayList<FeedItem>());
                mDiscoverAdapter.notifyDataSetChanged();
                mFeedAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Switches between list and grid. In list mode, position is a thumbnail index, so when feedID
     * is given the post is found again by id in mDiscoverFeed, whose indexes differ after
     * filtering. The scroll waits 200 ms so the new list has been laid out. Without an id,
     * position is used as a list index directly.
     */
    public void switchViews(final boolean isListMode, final int position, String feedID) {
        if (isListMode) {
            ((MoovzBaseActivity) getActivity()).showUp();
            mListPullRefreshLayout.setVisibility(View.VISIBLE);
            mGridPullRefreshLayout.setVisibility(View.GONE);
            mFeedAdapter.updatePosts(((MainActivity) getActivity()).mDiscoverFeed.getFeedItems());
            Log.e(TAG, "listrefresh " + mListPullRefreshLayout.getVisibility() + "  mFeedRecycler " + mFeedRecycler.getVisibility());
            if (feedID != null) {
                for (int i = 0; i < ((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().size(); i++) {
                    FeedItem f1 = ((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().get(i);
                    if (f1.getId().equals(feedID)) {
                        Log.e(TAG, "List scrolling to position= " + i);
                        if (mMoPubAdapter != null)
                            mMoPubAdapter.refreshAds("YOUR_MOPUB_AD_UNIT_ID", MoovzBaseActivity.mDataManager.getRequestParameters());
                        final int position1 = i;
                        mFeedRecycler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mLinearLayoutManager.scrollToPosition(position1);
                            }
                        }, 200);
                        break;
                    }
                }
            } else
                mLinearLayoutManager.scrollToPosition(position);
            // Stored as the fallback for returning to the grid when the current post has no
            // thumbnail.
            lastThumbPosition = position;
        } else {
            ((MoovzBaseActivity) getActivity()).hideUp();
            mListPullRefreshLayout.setVisibility(View.GONE);
            mGridPullRefreshLayout.setVisibility(View.VISIBLE);
            // The grid scroll also waits 200 ms and expands the app bar. If it throws,
            // scrollToTopOrBack runs; by then mIsListMode has already been set to false below, so
            // it takes the grid branch and jumps to the top.
            if ((position >= 0) && (mFeedThumbGrid != null && spannedGridLayoutManager != null) && ((MainActivity) getActivity()).mThumbFeed != null && ((MainActivity) getActivity()).mThumbFeed.getFeedItems() != null) {
                mFeedThumbGrid.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (spannedGridLayoutManager != null && spannedGridLayoutManager.canScrollVertically()) {
                                Log.e(TAG, "GRID scrolling to position= " + position);
                                spannedGridLayoutManager.scrollToPosition(position);
                                mAppBarLayout.setExpanded(true);
                            }
                        } catch (Exception e2) {
                            e2.printStackTrace();
                            scrollToTopOrBack();
                        }
                    }
                }, 200);
            }
        }
        // Set after the views are switched; the delayed runnables and the scroll listeners see the
        // new mode.
        mIsListMode = isListMode;
    }

    /**
     * In grid mode with items laid out, jumps to the first thumbnail and expands the app bar 300
     * ms later. In list mode it returns to the grid the same way the back key does. An empty grid
     * does nothing.
     */
    public void scrollToTopOrBack() {
        if (!mIsListMode && mFeedThumbGrid != null && mFeedThumbGrid.getChildCount() > 0) {
            mFeedThumbGrid.scrollToPosition(0);
            mFeedThumbGrid.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mAppBarLayout.setExpanded(true);
                }
            }, 300);
        } else if (mIsListMode && mFeedRecycler != null) {
            int index;
            try {
                index = ((MainActivity) getActivity()).mThumbFeed.getFeedItems().indexOf(((MainActivity) getActivity()).mDiscoverFeed.getFeedItems().get(mCurrentPosition));
            } catch (Exception ex) {
                ex.printStackTrace();
                index = 0;
            }
            switchViews(false, index < 0 ? lastThumbPosition : index, null);
        }
    }

    private void checkFirstTime() {
        // The welcome video opens only for the page on screen, when both preferences are true.
        // first_home is cleared straight after starting it, so the video is shown at most once
        // until that preference is set again.
        if (getUserVisibleHint() && MoovzBaseActivity.mPreferenceManager.getBoolean("first_home", false) && MoovzBaseActivity.mPreferenceManager.getBoolean("welcome_video_enabled", false)) {
            Intent i = new Intent(getActivity(), VideoActivity.class);
            i.putExtra("data", MoovzBaseActivity.mPreferenceManager.getString("static_welcome_url", ""));
            startActivity(i);
            MoovzBaseActivity.mPreferenceManager.setBoolean("first_home", false);
        }
    }

    /**
     * Holds the views of one thumbnail cell so binding does not repeat findViewById.
     */
    private class ThumbViewHolders extends RecyclerView.ViewHolder {
        public TextView likes;
        public View lo;
        public RoundedImageView feedThumb;
        public ImageView icon, shadow;
        public ImageButton centralIcon;


        public ThumbViewHolders(View view) {
            super(view);
            lo = view;
            feedThumb = (RoundedImageView) view.findViewById(R.id.item_feed_discover_image);
            likes = (TextView) view.findViewById(R.id.item_feed_discover_likes);
            icon = (ImageView) view.findViewById(R.id.item_feed_discover_icon);
            shadow = (ImageView) view.findViewById(R.id.item_feed_discover_shadow);
            centralIcon = (ImageButton) view.findViewById(R.id.item_feed_discover_central_icon);
        }
    }

    /**
     * Reads mThumbFeed from the activity on every call rather than keeping a copy, so callers only
     * need notify calls after changing that feed.
     */
    public class DiscoverAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ListPreloader.PreloadModelProvider<FeedItem> {

        @Override
        public int getItemCount() {
            // Returns 0 while the thumbnail feed or its list is missing.
            return ((MainActivity) getActivity()).mThumbFeed != null && ((MainActivity) getActivity()).mThumbFeed.getFeedItems() != null ? ((MainActivity) getActivity()).mThumbFeed.getFeedItems().size() : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_feed_discover_thumb, parent, false);
            return new ThumbViewHolders(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final FeedItem feedItem = ((MainActivity) getActivity()).mThumbFeed.getFeedItems().get(position);
            // The like count is shown only when above zero; the shadow is always shown and the
            // central icon always hidden.
            final int likesNum = feedItem.getLicksNumber();

            ((ThumbViewHolders) holder).likes.setText(((MoovzBaseActivity) getActivity()).getNumberString(likesNum));
            ((ThumbViewHolders) holder).likes.setVisibility(likesNum > 0 ? View.VISIBLE : View.GONE);
            ((ThumbViewHolders) holder).shadow.setVisibility(View.VISIBLE);
            ((ThumbViewHolders) holder).centralIcon.setVisibility(View.GONE);

            // Badge by media type: video badge for 3, 5, 13 and 15, group badge for 17 and 18,
            // welcome badge for 8, none otherwise.
            switch (feedItem.getMediaType()) {
                case 3:
                case 5:
                case 13:
                case 15:
                    ((ThumbViewHolders) holder).icon.setImageResource(R.drawable.icon_round_video_discover);
                    ((ThumbViewHolders) holder).icon.setVisibility(View.VISIBLE);
                    break;
                case 17:
                case 18:
                    ((ThumbViewHolders) holder).icon.setImageResource(R.drawable.icon_round_group);
                    ((ThumbViewHolders) holder).icon.setVisibility(View.VISIBLE);
                    break;
                case 8:
                    ((ThumbViewHolders) holder).icon.setImageResource(R.drawable.icon_round_welcome);
                    ((ThumbViewHolders) holder).icon.setVisibility(View.VISIBLE);
                    break;
                default:
                    ((ThumbViewHolders) holder).icon.setVisibility(View.GONE);
                    break;
            }

            //general
            String absoluteURL = null, imageURL = null;
            // Builds the thumbnail URL from the user storage base URL. Types 2 to 5, 9 and 10 use
            // the post's own media, and 12 to 15 use the shared post's media. Types 8 and 20 use
            // the poster's profile picture, 21 and 22 the shared post's. 17 and 18 use group
            // images. A picture id equal to the text "null" counts as missing. Any other type, or
            // a missing part, leaves the URL null.
            switch (feedItem.getMediaType()) {
                case 2:
                case 3:
                case 4:
                case 5:
                case 9:
                case 10:
                    absoluteURL = !TextUtils.isEmpty(feedItem.getUserId()) && !TextUtils.isEmpty(feedItem.getMediaUrl()) ? MoovzBaseActivity.mPreferenceManager.getString("s3_user_url", "") + feedItem.getUserId() + MoovzBaseActivity.getURLRelParam(feedItem.getRelevance()) + feedItem.getMediaUrl() + MoovzBaseActivity.getURLEndingForDiscover(feedItem, true) : null;
                    break;
                case 12:
                case 13:
                case 14:
                case 15:
                    absoluteURL = feedItem.getSharedFeedItem() != null && !TextUtils.isEmpty(feedItem.getSharedFeedItem().getUserId()) && !TextUtils.isEmpty(feedItem.getSharedFeedItem().getMediaUrl()) ? MoovzBaseActivity.mPreferenceManager.getString("s3_user_url", "") + feedItem.getSharedFeedItem().getUserId() + MoovzBaseActivity.getURLRelParam(feedItem.getSharedFeedItem().getRelevance()) + feedItem.getSharedFeedItem().getMediaUrl() + MoovzBaseActivity.getURLEndingForDiscover(feedItem, true) : null;
                    break;
                case 8:
                case 20:
                    absoluteURL = !TextUtils.isEmpty(feedItem.getUserId()) && !TextUtils.isEmpty(feedItem.getPictureId()) && !feedItem.getPictureId().equalsIgnoreCase("null") ? MoovzBaseActivity.mPreferenceManager.getString("s3_user_url", "") + feedItem.getUserId() + "/profile/" + feedItem.getPictureId() + "_u.jpg" : null;
                    break;
                case 21:
                case 22:
                    absoluteURL = (feedItem.getSharedFeedItem() != null && !TextUtils.isEmpty(feedItem.getSharedFeedItem().getUserId()) && !TextUtils.isEmpty(feedItem.getSharedFeedItem().getPictureId()) && !feedItem.getSharedFeedItem().getPictureId().equalsIgnoreCase("null")) ? MoovzBaseActivity.mPreferenceManager.getString("s3_user_url", "") + feedItem.getSharedFeedItem().getUserId() + "/profile/" + feedItem.getSharedFeedItem().getPictureId() + "_u.jpg" : null;
                    break;
                case 17:
                    absoluteURL = feedItem.getGroupInfo() != null && !TextUtils.isEmpty(feedItem.getGroupInfo().getGroupId()) && !TextUtils.isEmpty(feedItem.getGroupInfo().getImageUrl()) ? MoovzBaseActivity.mPreferenceManager.getString("s3_user_url", "") + MoovzBaseActivity.getURLRelParam(4) + feedItem.getGroupInfo().getGroupId() + "/" + feedItem.getGroupInfo().getImageUrl() + "_u.jpg" : null;
                    break;
                case 18:
                    absoluteURL = feedItem.getSharedFeedItem() != null && feedItem.getSharedFeedItem().getGroupInfo() != null && !TextUtils.isEmpty(feedItem.getSharedFeedItem().getGroupId()) && !TextUtils.isEmpty(feedItem.getSharedFeedItem().getGroupInfo().getImageUrl()) ? MoovzBaseActivity.mPreferenceManager.getString("s3_user_url", "") + MoovzBaseActivity.getURLRelParam(4) + feedItem.getSharedFeedItem().getGroupInfo().getGroupId() + "/" + feedItem.getSharedFeedItem().getGroupInfo().getImageUrl() + "_u.jpg" : null;
                    break;
                default:
                    break;
            }

            imageURL = absoluteURL;
            if (!TextUtils.isEmpty(imageURL)) {
                switch (feedItem.getMediaType()) {
                    case 3:
                    case 5:
                    case 13:
                    case 15:
                        imageGridItemRequest.load(imageURL).into(((ThumbViewHolders) holder).feedThumb);
                        break;
                    case 17:
                    case 18:
                        imageGridItemRequest.load(imageURL).into(((ThumbViewHolders) holder).feedThumb);
                        break;
                    case 8:
                    case 9:
                    case 10:
                        imageGridItemRequest.load(imageURL).into(((ThumbViewHolders) holder).feedThumb);
                        break;
                    default:
                        imageGridItemRequest.load(imageURL).into(((ThumbViewHolders) holder).feedThumb);
                        break;
                }
                // Lets the grid size provider learn the thumbnail's dimensions.
                preloadGridSizeProvider.setView(((ThumbViewHolders) holder).feedThumb);
            } else {
                // Cancels any load still aimed at this recycled view before setting the generated
                // placeholder, which varies by position, so an old request cannot overwrite it.
                GlideApp.with(DiscoverFragment.this).clear(((ThumbViewHolders) holder).feedThumb);
                ((ThumbViewHolders) holder).feedThumb.setImageResource(MoovzBaseActivity.mDataManager.generateMissingPic(position));
            }

            // Listener Setups on item view
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Type 25 opens the system share chooser with the invite text and invite link.
                    // Any other type reports the click and opens list mode at this post, using its
                    // id to find its list position.
                    if (feedItem.getMediaType() == 25) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Message from " + getString(com.fentenex.core.R.string.app_name));
                        sendIntent.putExtra(Intent.EXTRA_TEXT, MoovzBaseActivity.mPreferenceManager.getString("invite_text", "") + "\n" + MoovzBaseActivity.mDataManager.getInviteBranchURL("general"));
                        startActivity(Intent.createChooser(sendIntent, "Share " + getString(com.fentenex.core.R.string.app_name)));
                    } else {
                        MoovzBaseActivity.mDataManager.requestDiscoverThumbnailClick(feedItem, position);
                        switchViews(true, position, feedItem.getId());
                    }
                }
            });
        }

        @Override
        public List<FeedItem> getPreloadItems(int position) {
            return ((MainActivity) getActivity()).mThumbFeed.getFeedItems();
        }

        @Override
        public RequestBuilder<?> getPreloadRequestBuilder(FeedItem item) {
            return TextUtils.isEmpty(item.getUserId()) || TextUtils.isEmpty(item.getMediaUrl()) ? null : imageGridItemRequest.clone().load(MoovzBaseActivity.mPreferenceManager.getString("s3_user_url", "") + item.getUserId() + MoovzBaseActivity.getURLRelParam(item.getRelevance()) + item.getMediaUrl() + MoovzBaseActivity.getURLEndingForDiscover(item, true));
        }
    }

    /*
    H A S H T A G  A D A P T E R
         */
    private class HashtagImageViewHolders extends RecyclerView.ViewHolder {
        /**
         * The hashtag name's typeface is set once when the holder is created.
         */
        public RoundedImageView hashtagImage;
        public TextView hashtagName;

        public HashtagImageViewHolders(View view) {
            super(view);
            hashtagImage = (RoundedImageView) view.findViewById(R.id.hashtag_image);
            hashtagName = (TextView) view.findViewById(R.id.hashtag_name);
            hashtagName.setTypeface(MoovzBaseActivity.bold_robo);
        }
    }

    private class HashtagAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            // Counts the suggested hashtags; 0 while the lists or their suggested part are
            // missing.
            return ((MainActivity) getActivity()).mHashtagLists != null && ((MainActivity) getActivity()).mHashtagLists.getSuggested() != null ? ((MainActivity) getActivity()).mHashtagLists.getSuggested().size() : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_hashtag_image, parent, false);

            return new HashtagImageViewHolders(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            // A generated picture based on the position is set first and stays if there is no
            // image URL or the load fails.
            final MomentItem momentItem = ((MainActivity) getActivity()).mHashtagLists.getSuggested().get(position);
            ((HashtagImageViewHolders) holder).hashtagImage.setImageResource(MoovzBaseActivity.mDataManager.generateHashtagPic(position));

            if (!TextUtils.isEmpty(momentItem.getSystemPicturesUrlSmall())) {
                String absoluteURL = null;
                //Load Images
                String imageURL = MoovzBaseActivity.mPreferenceManager.getString("s3_asset_url", "") + "img/misc/" + (momentItem.isSponsored() ? momentItem.getSystemPictureUrlLarge() : momentItem.getSystemPicturesUrlSmall());
                if (!TextUtils.isEmpty(imageURL)) {
                    absoluteURL = imageURL;
                    // A new Glide request is built per bind with the same placeholder, caching and
                    // cross-fade as the list images. Its error image is this row's generated
                    // picture.
                    GlideApp.with(getContext()).asDrawable().placeholder(com.fentenex.core.R.color.grey1).error(MoovzBaseActivity.mDataManager.generateHashtagPic(position)).diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().transition(DrawableTransitionOptions.withCrossFade()).load(absoluteURL).into(((HashtagImageViewHolders) holder).hashtagImage);
                }
            } else {
                // Cancels a pending load on the recycled view before falling back to the generated
                // picture.
                GlideApp.with(DiscoverFragment.this).clear(((HashtagImageViewHolders) holder).hashtagImage);
                ((HashtagImageViewHolders) holder).hashtagImage.setImageResource(MoovzBaseActivity.mDataManager.generateHashtagPic(position));
            }
            ((HashtagImageViewHolders) holder).hashtagImage.setOnClickListener(new View.OnClickListener() {
                // Logs the tap with its position, then opens MomentActivity with the moment item.
                // The new screen scales up from the tapped image's bounds.
                @Override
                public void onClick(View view) {
                    ((MoovzBaseActivity) getActivity()).googleAnalyticsSendEvent("TrendingHashtags", "User Click Hashtag", String.valueOf(position));

                    Intent intent = new Intent(getActivity(), MomentActivity.class);
                    intent.putExtra("MomentItem", (Serializable) momentItem);
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                    ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
                }
            });

            ((HashtagImageViewHolders) holder).hashtagName.setText(momentItem.getHashtag());
        }
    }
}
