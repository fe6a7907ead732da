/*
 * Shows the signed-in user's own profile as a header row above the list of their posts. onResume
 * asks for the extended profile on every return; the ProfileExtended event for this uid fills the
 * header and, on its first arrival, asks for page 0 of the posts when the post count is above
 * zero. Profile-type Feed events are merged into mFeed and handed to the adapter, and the scroll
 * listener asks for further pages, with isLoadingMore allowing one pending request at a time. An
 * orientation picked in the dialog is sent to the server, and event 40 then stores it and reloads
 * the profile.
 */
package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.fentenex.moovz.model.Feed;
import com.fentenex.moovz.model.FeedItem;
import com.fentenex.moovz.model.ProfileExtended;
import com.fentenex.moovz.model.SystemEvent;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import im.ene.toro.PlayerSelector;
import im.ene.toro.widget.Container;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The signed-in user's own profile: picture, name, counters, about text and posts. From here the
 * user changes the profile picture and opens the settings. The "startEdit" extra opens the
 * orientation choice at once.
 */
public class ProfileMyActivity extends MoovzBaseActivity {

    private static final String TAG = ProfileMyActivity.class.getSimpleName();

    /**
     * Orientation ids in the order of R.array.orientation_array.
     */
    private static final int[] ORIENTATION_IDS = {1, 2, 5, 6, 7, 8, 9};

    private Container mPostsRecycler;
    private CircularProgressBar mProgressBar;
    private LinearLayoutManager mLinearLayoutManager;
    private PostsGeneralAdapter mPostAdapter;

    private ImageView mImage;
    private TextView mName;
    private TextView mLocation;
    private TextView mFollowers;
    private TextView mFollowing;
    private TextView mPosts;
    private TextView mAbout;
    private Button mEditImage;
    private Button mSettings;

    /**
     * Signed-in user's id from preferences; profile events for any other user id are ignored, and
     * it is sent with every profile and feed request here.
     */
    private String mUid;
    /**
     * Latest profile of this user; null until the first matching event, which is why the counter
     * click listeners test it.
     */
    private ProfileExtended mProfile;
    private Feed mFeed;
    /**
     * Set on the first matching profile, so the reloads from onResume and event 40 do not ask for
     * the posts again.
     */
    private boolean isFeedRequested;
    private boolean isLoadingMore;
    /**
     * Id picked in the dialog, held until event 40 reports success and it is written to
     * preferences.
     */
    private int mChosenOrientation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before onResume runs, since its profile request and the event filter both depend on
        // it.
        mUid = mPreferenceManager.getString("uid", "");
        setContentView(R.layout.activity_profile);
        initUI();
        initButtons();
        // The dialog can open before any profile has loaded; the choice is sent on its own and
        // does not need mProfile.
        if (getIntent().getBooleanExtra("startEdit", false))
            showOrientationDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        googleAnalyticsSendScreen("/m/Profile/Mine");
        // Asked again on every return, so a new picture or name shows.
        mDataManager.requestProfileExtended(mUid);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ProfileExtended pe) {
        // The base class handler runs first for every profile event, whichever user it is for.
        super.onMessageEvent(pe);
        // Written as mUid.equals, so a profile with a null user id is simply skipped.
        if (pe == null || !mUid.equals(pe.getUserId())) return;
        mProfile = pe;
        updateUI();
        // The posts are asked for once; a profile without posts gets no Feed back.
        if (!isFeedRequested) {
            // Set before the count test, so a profile with no posts is not checked again on later
            // reloads either.
            isFeedRequested = true;
            if (pe.getPostCount() > 0)
                mDataManager.requestUserFeed(mUid, 0, false);
            else
                mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Only profile-type feeds that carry an item list are used; other Feed events are for other
     * screens.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Feed feed) {
        // Profile feeds are type 5.
        if (feed == null || feed.getFeedType() != Feed.FEED_TYPE_PROFILE || feed.getFeedItems() == null) return;

        mProgressBar.setVisibility(View.GONE);
        // A first load goes in front and a page is appended; the user id is passed along to
        // addFeedItems as well.
        mFeed.addFeedItems(feed.getFeedItems(), !feed.isPaged(), mUid);
        // When the response is flagged new, the page count from earlier responses is kept and only
        // the page number is taken.
        if (!feed.isNew())
            mFeed.setPages(feed.getPages());
        mFeed.setPageNum(feed.getPageNum());
        mPostAdapter.updatePosts(mFeed.getFeedItems());
        // Cleared after the merge so the scroll listener may ask for the next page.
        isLoadingMore = false;
    }

    /**
     * POSTING mode: runs on the thread that posted the event, not necessarily the main thread.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(SystemEvent event) {
        switch (event.getEvent()) {
            case 40: // orientation updated
                // The chosen id becomes the stored orientation only once the server reports
                // success; the profile is then reloaded to show the change.
                mPreferenceManager.setInt("my_orientation", mChosenOrientation);
                mDataManager.requestProfileExtended(mUid);
                break;
            // Code 41 only shows a generic error, leaving my_orientation and mChosenOrientation as
            // they were.
            case 41:
                showShutterMessage("", getString(R.string.oops_something_went_wrong), 0, 0, null, null, null);
                break;
            default:
                super.onMessageEvent(event);
                break;
        }
    }

    private void initUI() {
        mPostsRecycler = (Container) findViewById(R.id.profile_listview);
        mProgressBar = (CircularProgressBar) findViewById(R.id.profile_progressbar);

        // the header takes its layout params from the list, which needs its layout manager for that
        mLinearLayoutManager = new LinearLayoutManager(this);
        mPostsRecycler.setLayoutManager(mLinearLayoutManager);
        // Not attached here; addHeaderView below makes it the first row of the list.
        View header = LayoutInflater.from(this).inflate(R.layout.header_profilemy, mPostsRecycler, false);
        mImage = (ImageView) header.findViewById(R.id.profilemy_image);
        mName = (TextView) header.findViewById(R.id.profilemy_name);
        mLocation = (TextView) header.findViewById(R.id.profilemy_location);
        mFollowers = (TextView) header.findViewById(R.id.profilemy_followers);
        mFollowing = (TextView) header.findViewById(R.id.profilemy_following);
        mPosts = (TextView) header.findViewById(R.id.profilemy_posts);
        mAbout = (TextView) header.findViewById(R.id.profilemy_about);
        mEditImage = (Button) header.findViewById(R.id.profilemy_edit_image);
        mSettings = (Button) header.findViewById(R.id.profilemy_settings);

        mName.setTypeface(bold);
        mLocation.setTypeface(regular);
        mFollowers.setTypeface(regular);
        mFollowing.setTypeface(regular);
        mPosts.setTypeface(regular);
        mAbout.setTypeface(regular);
        mEditImage.setTypeface(regular);
        mSettings.setTypeface(regular);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Title from the stored nickname, so it shows before the profile arrives; updateUI
            // does not change it.
            getSupportActionBar().setTitle(mPreferenceManager.getString("user_nickname", ""));
        }

        // Pages start at 0, so the scroll listener sends nothing until the first page response
        // sets them.
        mFeed = new Feed(new ArrayList<FeedItem>(), false, 0, 0, 0, false, false, Feed.FEED_TYPE_PROFILE, null, null);

        RequestBuilder<Drawable> requestBuilder = GlideApp.with(this)
                .asDrawable()
                .error(R.drawable.bg_placeholder_failed)
                .placeholder(com.fentenex.core.R.color.grey1)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop()
                .transition(DrawableTransitionOptions.withCrossFade());
        RequestBuilder<Drawable> requestBuilderAvatars = GlideApp.with(this)
                .asDrawable()
                .error(R.drawable.ic_profileimage_feed)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .circleCrop();

        mPostAdapter = new PostsGeneralAdapter(this, mFeed.getFeedItems(), mFeed.getFeedType(), requestBuilder, requestBuilderAvatars, new ViewPreloadSizeProvider<FeedItem>());
        // Added before the adapter is set on the list, so the header is there from the first
        // layout.
        mPostAdapter.addHeaderView(header);
        mPostsRecycler.setAdapter(mPostAdapter);
        mPostsRecycler.setPlayerSelector(PlayerSelector.DEFAULT);
    }

    /**
     * Fills the header from mProfile; it is called only after a matching profile has been stored,
     * so mProfile is set here.
     */
    private void updateUI() {
        mName.setText(mProfile.getNickname());
        String country = mDataManager.getCountryName(mProfile.getCountryCode());
        // City before country, e.g. city Paris with country name France gives "Paris, France";
        // with no city only the country name shows.
        mLocation.setText(TextUtils.isEmpty(mProfile.getCityName()) ? country : mProfile.getCityName() + ", " + country);
        // Each counter is two lines, e.g. 12 followers shows 12 above the followers label.
        mFollowers.setText(mProfile.getFollowersCount() + "\n" + getString(R.string.followers));
        mFollowing.setText(mProfile.getFollowingCount() + "\n" + getString(R.string.following));
        mPosts.setText(mProfile.getPostCount() + "\n" + getString(R.string.posts_lower));
        mAbout.setVisibility(TextUtils.isEmpty(mProfile.getAbout()) ? View.GONE : View.VISIBLE);
        mAbout.setText(mProfile.getAbout());

        if (TextUtils.isEmpty(mProfile.getPictureId())) {
            mImage.setImageResource(R.drawable.ic_profileimage_profile);
        } else {
            // File name is the picture id with the _r120.png suffix, under uid/profile/ at the
            // s3_user_url base from preferences; an empty picture id uses the built-in icon
            // instead.
            GlideApp.with(this)
                    .asDrawable()
                    .error(R.drawable.ic_profileimage_profile)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .circleCrop()
                    .load(mPreferenceManager.getString("s3_user_url", "") + mUid + "/profile/" + mProfile.getPictureId() + "_r120.png")
                    .into(mImage);
        }
    }

    private void initButtons() {
        // Counters open their lists only once a profile has loaded and the count is above zero.
        mFollowers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mProfile != null && mProfile.getFollowersCount() > 0)
                    showFollowersDialog(mUid, mProfile.getFollowersCount());
            }
        });
        mFollowing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mProfile != null && mProfile.getFollowingCount() > 0)
                    showFollowingDialog(mUid, mProfile.getFollowingCount());
            }
        });
        mEditImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleAnalyticsSendEvent("Profile", "ChangeImage", null);
                // The picture id comes from preferences rather than mProfile, so the button works
                // before the profile loads.
                Intent intent = new Intent(ProfileMyActivity.this, UserImageActivity.class);
                intent.putExtra("UID", mUid);
                intent.putExtra("PID", mPreferenceManager.getString("picture_id", ""));
                startActivity(intent);
            }
        });
        mSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ProfileMyActivity.this, ProfileSettingsActivity.class));
            }
        });
        mPostsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Same paging rule as the hashtag screen: one pending request, only while pageNum
                // + 1 < pages and the last row is visible.
                if (!isLoadingMore && mFeed.getPageNum() + 1 < mFeed.getPages()
                        && mLinearLayoutManager.findLastVisibleItemPosition() >= mLinearLayoutManager.getItemCount() - 1) {
                    isLoadingMore = true;
                    mProgressBar.setVisibility(View.VISIBLE);
                    // Asks for page pageNum + 1 of this user's posts.
                    mDataManager.requestUserFeed(mUid, mFeed.getPageNum() + 1, true);
                }
            }
        });
    }

    /**
     * The orientation choice of the profile, sent with requestUpdateProfileOrientation.
     */
    private void showOrientationDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.orientation_ttl_update)
                .setItems(R.array.orientation_array, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the row index in the list, mapped to a server id; e.g. row 2
                        // sends 5, as ids 3 and 4 are not offered.
                        mChosenOrientation = ORIENTATION_IDS[which];
                        // Only the request is sent here; preferences change when event 40 comes
                        // back.
                        mDataManager.requestUpdateProfileOrientation(mChosenOrientation);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
