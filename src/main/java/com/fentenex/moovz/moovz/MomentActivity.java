/*
 * Shows the posts of one hashtag as a scrolling list that can also play video posts. onCreate
 * reads the hashtag from the intent, builds the list around an empty Feed whose item list is
 * shared with the adapter, and asks the data manager for the first page. Pages arrive as Feed
 * events on the main thread; each is merged into mFeed and handed to the adapter. The scroll
 * listener asks for each following page, and isLoadingMore keeps it from asking again until the
 * pending page has arrived. An owner event can replace the action bar title set at start.
 */
package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.fentenex.moovz.model.Feed;
import com.fentenex.moovz.model.FeedItem;
import com.fentenex.moovz.model.MomentItem;
import com.fentenex.moovz.model.MomentOwnerItem;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import im.ene.toro.PlayerSelector;
import im.ene.toro.widget.Container;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The posts of one hashtag or moment, from the "HashTag" extra or the "MomentItem" extra, paged
 * through requestMomentFeed as the list is scrolled to its end.
 */
public class MomentActivity extends MoovzBaseActivity {

    private static final String TAG = MomentActivity.class.getSimpleName();

    /**
     * Toro list that also decides which visible video post plays, through the player selector set
     * in initUI.
     */
    private Container mPostsRecycler;
    private CircularProgressBar mProgressBar;
    private TextView mEmptyText;
    private LinearLayoutManager mLinearLayoutManager;
    private PostsGeneralAdapter mPostAdapter;

    /**
     * Sent with every feed request, first and paged, so it must be set by handleIntent before any
     * request goes out.
     */
    private String mHashtag;
    /**
     * Action bar title: the moment's name, or the hashtag when the name is empty or only the
     * HashTag extra was given.
     */
    private String mTitle;
    /**
     * Accumulated posts and paging state of this screen; its item list is the object the adapter
     * was built with, and updatePosts is called after each merge.
     */
    private Feed mFeed;
    /**
     * True from a scroll-triggered page request until the next hashtag Feed arrives.
     */
    private boolean isLoadingMore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handleIntent has already called finish when no hashtag was found; returning here also
        // skips the layout and the first request.
        if (!handleIntent()) return;
        setContentView(R.layout.activity_moment);
        initUI();
        initButtons();
        // First request: page 0 with no oldest-item time; later pages are sent by the scroll
        // listener with mFeed's page number and oldest item time.
        mDataManager.requestMomentFeed((short) 2, mHashtag, 0, null, 0, false, false, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        googleAnalyticsSendScreen("/m/Moment");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns false and finishes when the intent names no hashtag.
     */
    private boolean handleIntent() {
        Intent intent = getIntent();
        // A MomentItem extra wins over HashTag; if it is present but reads back as null, mHashtag
        // stays null and the check below closes the screen.
        if (intent.hasExtra("MomentItem")) {
            MomentItem momentItem = (MomentItem) intent.getSerializableExtra("MomentItem");
            if (momentItem != null) {
                mHashtag = momentItem.getHashtag();
                mTitle = TextUtils.isEmpty(momentItem.getName()) ? mHashtag : momentItem.getName();
            }
        } else {
            mHashtag = intent.getStringExtra("HashTag");
            mTitle = mHashtag;
        }
        if (TextUtils.isEmpty(mHashtag)) {
            finish();
            return false;
        }
        return true;
    }

    /**
     * Feed events meant for other screens arrive here too, so only hashtag feeds that carry an
     * item list are used.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Feed feed) {
        // Moment feeds are type 3.
        if (feed == null || feed.getFeedType() != Feed.FEED_TYPE_HASHTAG || feed.getFeedItems() == null) return;

        mProgressBar.setVisibility(View.GONE);
        // A page is appended; a first load is put in front of what is shown.
        mFeed.addFeedItems(feed.getFeedItems(), !feed.isPaged());
        // Paging state comes from the latest response; with pages 3, after page 0 the listener may
        // ask for page 1, and after page 2 it stops because 2 + 1 is not below 3.
        mFeed.setPages(feed.getPages());
        mFeed.setPageNum(feed.getPageNum());
        // The adapter always gets the whole merged list, not just the new page.
        mPostAdapter.updatePosts(mFeed.getFeedItems());
        // Cleared only after the merge, so the next scroll can ask for the page after this one.
        isLoadingMore = false;
        // The empty text follows the merged list, so it shows only when no post has arrived at
        // all.
        mEmptyText.setVisibility(mFeed.getFeedItems().size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * A non-empty owner title replaces the title set in initUI; an empty one leaves it as it is.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MomentOwnerItem owner) {
        if (owner != null && !TextUtils.isEmpty(owner.getTitle()) && getSupportActionBar() != null)
            getSupportActionBar().setTitle(owner.getTitle());
    }

    private void initUI() {
        mPostsRecycler = (Container) findViewById(R.id.moment_listview);
        mProgressBar = (CircularProgressBar) findViewById(R.id.moment_progressbar);
        mEmptyText = (TextView) findViewById(R.id.moment_empty_text);
        mEmptyText.setTypeface(regular);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(mTitle);
        }

        // Pages and page number start at 0, so the scroll test pageNum + 1 < pages fails and
        // nothing is paged until the first response sets them.
        mFeed = new Feed(new ArrayList<FeedItem>(), false, 0, 0, 0, false, false, Feed.FEED_TYPE_HASHTAG, null, null);

        // Post images: grey placeholder while loading, centre crop with a cross-fade, and disk
        // caching of both the source and the resized image.
        RequestBuilder<Drawable> requestBuilder = GlideApp.with(this)
                .asDrawable()
                .error(R.drawable.bg_placeholder_failed)
                .placeholder(com.fentenex.core.R.color.grey1)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop()
                .transition(DrawableTransitionOptions.withCrossFade());
        // Avatars: round crop, no placeholder, and the default feed profile icon when loading
        // fails.
        RequestBuilder<Drawable> requestBuilderAvatars = GlideApp.with(this)
                .asDrawable()
                .error(R.drawable.ic_profileimage_feed)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .circleCrop();

        mLinearLayoutManager = new LinearLayoutManager(this);
        mPostsRecycler.setLayoutManager(mLinearLayoutManager);
        // The adapter starts from mFeed's own list; each later merge is passed again through
        // updatePosts.
        mPostAdapter = new PostsGeneralAdapter(this, mFeed.getFeedItems(), mFeed.getFeedType(), requestBuilder, requestBuilderAvatars, new ViewPreloadSizeProvider<FeedItem>());
        mPostsRecycler.setAdapter(mPostAdapter);
        // Toro's default selector decides which of the visible video players play.
        mPostsRecycler.setPlayerSelector(PlayerSelector.DEFAULT);
    }

    private void initButtons() {
        mPostsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The next page is asked for once the last post shows, while pages remain.
                if (!isLoadingMore && mFeed.getPageNum() + 1 < mFeed.getPages()
                        && mLinearLayoutManager.findLastVisibleItemPosition() >= mLinearLayoutManager.getItemCount() - 1) {
                    // Set before the request, so the many onScrolled calls of one fling send one
                    // request only.
                    isLoadingMore = true;
                    mProgressBar.setVisibility(View.VISIBLE);
                    // Asks for the page after mFeed's current one, together with mFeed's oldest
                    // item time.
                    mDataManager.requestMomentFeed((short) 2, mHashtag, 0, mFeed.getmOldestItemTime(), mFeed.getPageNum() + 1, true, false, null);
                }
            }
        });
    }
}
