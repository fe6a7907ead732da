/*
 * Shows a list of notifications that arrive as EventBus events, and opens a screen chosen by each
 * notification's type when a row is tapped. Requests go out through mDataManager: an immediate
 * fetch and a repeating timer started in onResume, plus a page of older items when the list is
 * scrolled near its end. Replies come back into onMessageEvent, which merges them into the shared
 * mNotifications and refreshes NotificationsAdapter. A Profiles event with filter 15 adds one
 * synthetic aggregated item, at most once per activity instance. NotificationsAdapter shows
 * mNotifications in reverse index order and picks one of six row layouts per item, while
 * LickAdapter fills the avatar grid inside aggregated rows.
 */
package com.fentenex.moovz.moovz;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;

import air.com.interactech.moovz.R;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.fentenex.moovz.managers.DataManager;
import com.fentenex.moovz.model.FeedItem;
import com.fentenex.moovz.model.Like;
import com.fentenex.moovz.model.NotificationItem;
import com.fentenex.moovz.model.Notifications;
import com.fentenex.moovz.model.ProfileItem;
import com.fentenex.moovz.model.Profiles;
import com.fentenex.moovz.utility.jazzylistview.JazzyListView;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Uses mDataManager, mPreferenceManager, the bold, regular and ublack typefaces and the analytics
 * and dialog helpers without declaring them, so they come from the MoovzBaseActivity side of the
 * hierarchy.
 */
public class NotificationsActivity extends MoovzBaseActivity {

    private static final String TAG = NotificationsActivity.class.getSimpleName();

    /**
     * Spinner shown while any notifications request is in flight and hidden when a Notifications
     * event arrives.
     */
    private CircularProgressBar mProgressBar;
    private JazzyListView mNotificationsListView;
    private NotificationsAdapter mNotificationsAdapter;
    /**
     * Backing store for the adapter, shared by the event handlers, the scroll listener and both
     * adapters' reads. It is created empty in initUI, so the adapter can always read it, and
     * onMessageEvent only ever adds to it.
     */
    private Notifications mNotifications;
    /**
     * Set once the synthetic profile-views item has been added, so later Profiles events with the
     * same filter do not add a second one.
     */
    private boolean hasProfileViewsNotification;
    /**
     * Guards the scroll listener against sending a second page request before the first one
     * answers. It is set when a page is requested and cleared when non-empty notifications arrive
     * or the activity pauses.
     */
    private boolean isLoadingMore;
    /**
     * Starts true and is only ever set to false, once a paged reply adds no rows. After that,
     * scrolling to the end no longer requests older pages for the life of this activity.
     */
    private boolean canPage = true;
    /**
     * Message shown in place of the list when the adapter has no rows after a reply.
     */
    private TextView mNotificationsEmpty;
    /**
     * Number of profiles in the last accepted filter-15 Profiles event; the aggregated
     * ViewMyProfile row uses it to choose between the singular and the counted text.
     */
    private int mProfileViewsNum;

    /**
     * initUI must run before initButtons, because initButtons attaches listeners to
     * mNotificationsListView, which initUI looks up. initUI also creates the adapter before any
     * event can call notifyDataSetChanged on it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        initUI();
        initButtons();
    }

    @Override
    public void onStart() {

        super.onStart();
    }

    /**
     * Each resume reports the screen and restarts polling, which also fires an immediate fetch, so
     * returning to the screen refreshes the list.
     */
    @Override
    public void onResume() {

        super.onResume();
        googleAnalyticsSendScreen("/m/Notifications");
        initCyclicActions();
    }

    /**
     * Stops the refresh timer so no requests are sent while paused.
     */
    @Override
    public void onPause() {

        terminateCyclicActions();
        // Clears the paging guard so that a page request that never got a reply cannot block
        // paging after the activity resumes.
        isLoadingMore = false;
        super.onPause();
    }

    @Override
    public void onStop() {

        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs on the main thread because it touches the adapter and views. It handles replies to both
     * the refresh request (paged false) and the older-page request (paged true).
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Notifications lastNotifications) {

        // A null or empty event adds nothing, but the spinner and empty-text updates at the end
        // still run.
        if ((lastNotifications != null) && (lastNotifications.getNotifications().size() > 0)) {

            if (mNotifications == null)
                mNotifications = new Notifications();

            // Size before merging, used below to detect a paged reply that added no rows.
            int mOldsize = mNotifications.getNotifications().size();
            mNotifications.setIsPaged(lastNotifications.isPaged());
            // Merging may aggregate incoming items into existing ones rather than appending them,
            // so the list can grow by fewer rows than were received.
            mNotifications.addAndAggregateNotifications(lastNotifications.getNotifications());
            // Example: 40 rows before a paged reply whose items all aggregate into existing rows
            // leaves 40 rows, so 40 >= 40 stops further paging. A reply that adds even one row
            // keeps paging enabled.
            if (lastNotifications.isPaged() && (mOldsize >= mNotifications.getNotifications().size())) {
                canPage = false;
            }
            //update
            mNotificationsAdapter.notifyDataSetChanged();
            // Cleared only here, after rows were merged; the empty-paged branch below leaves it
            // set, but canPage becomes false there, so the scroll listener stops asking anyway.
            isLoadingMore = false;
        } else if (lastNotifications != null && lastNotifications.isPaged() && lastNotifications.getNotifications().size() == 0) {

            // An empty page means there is nothing older to load.
            canPage = false;
        }

        //remove progressbar
        mProgressBar.setVisibility(View.GONE);
        // Counts after the merge, so the empty text shows only when the list really has no rows,
        // including after an empty or null event.
        mNotificationsEmpty.setVisibility(mNotificationsAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Overrides a handler declared higher in the hierarchy. Only events with filter value 15 and
     * at least one profile are used, and only for the first such event. All profiles are folded
     * into a single notification row.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Profiles profiles) {

        if ((!hasProfileViewsNotification && profiles != null && profiles.getFilter() == 15) &&
                (profiles.getProfiles() != null && profiles.getProfiles().size() > 0)) {
            if (mNotifications == null)
                mNotifications = new Notifications();
            // The null check is redundant after the condition above, so the count always equals
            // the list size here.
            mProfileViewsNum = profiles.getProfiles() != null ? profiles.getProfiles().size() : 0;
            // The first profile seeds the item and each further profile is merged into it. For
            // three profiles this gives one item built from profile 0 plus two merge calls, with
            // mProfileViewsNum 3.
            NotificationItem item = new NotificationItem(profiles.getProfiles().get(0));
            if (profiles.getProfiles().size() > 1)
                for (ProfileItem profileItem : profiles.getProfiles().subList(1, profiles.getProfiles().size())) {
                    item.merge(new NotificationItem(profileItem));
                }
            hasProfileViewsNotification = true;
            // Stamps the item with the current time in DataManager.FORMATTER's format, so its row
            // shows a fresh timestamp.
            item.setTime(DataManager.FORMATTER.format(new Date()));
            // Appended at the end of the list, and since the adapter reads the list back to front,
            // it appears as the first row.
            mNotifications.getNotifications().add(item);
            mNotificationsAdapter.notifyDataSetChanged();
            googleAnalyticsSendEvent("SawMyProfile", "Impression", "Notifications");
        }
    }

    /**
     * Looks up the views, applies the bold typeface to the empty text, then binds an adapter over
     * an initially empty Notifications object.
     */
    private void initUI() {

        mNotificationsListView = (JazzyListView) findViewById(R.id.notification_listview);
        mProgressBar = (CircularProgressBar) findViewById(R.id.notifications_progressbar);
        mNotificationsEmpty = (TextView) findViewById(R.id.notifications_empty_text);
        mNotificationsEmpty.setTypeface(bold);


        // Starting from a non-null, empty store means getCount returns 0 and the event handlers
        // can merge into it directly.
        mNotifications = generateLastNotifications();
        mNotificationsAdapter = new NotificationsAdapter();
        mNotificationsListView.setAdapter(mNotificationsAdapter);
    }

    /**
     * Wires row taps to type-specific screens and scroll-to-end to paging.
     */
    private void initButtons() {

        // Each branch builds an Intent for the row's type and starts it with a scale-up animation
        // from the tapped row's bounds; types with no case open nothing but are still marked read
        // below.
        mNotificationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                Intent intent;
                // The adapter maps positions in reverse, so this returns the item shown in the
                // tapped row, not mNotifications' item at that index.
                final NotificationItem mNotification = (NotificationItem) parent.getItemAtPosition(position);

                // The numeric cases match NotificationItem type values; the inline comments name
                // the ones the code labels.
                switch (mNotification.getType()) {
                    case 3:
                        googleAnalyticsSendEvent("SawMyProfile", "Open Saw My Profile pageFwd", "Notifications");
                        intent = new Intent(NotificationsActivity.this, ProfileViewsActivity.class);
                        ActivityOptionsCompat activityOptionsCompatPV = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                        ActivityCompat.startActivity(NotificationsActivity.this, intent, activityOptionsCompatPV.toBundle());
                        break;
                    case 4: //followed user
                        googleAnalyticsSendEvent("Notifications", "Profile", null);
                        mDataManager.facebookAnalyticsSendEvent("notification");
                        intent = new Intent(NotificationsActivity.this, ProfileActivity.class);
                        // Converts the notification into a ProfileItem, which ProfileActivity
                        // receives under the "Profile" extra.
                        intent.putExtra("Profile", new ProfileItem(mNotification));
                        ActivityOptionsCompat activityOptionsCompat = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                        ActivityCompat.startActivity(NotificationsActivity.this, intent, activityOptionsCompat.toBundle());
                        break;
                    case 33:
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                        mDataManager.facebookAnalyticsSendEvent("notification");
                        intent = new Intent(NotificationsActivity.this, ExtendedFeedItemActivity.class);
                        // The feed item's owner is the notification's owner id, or the stored
                        // "uid" preference when that id is empty.
                        intent.putExtra("FeedItem", new FeedItem(mNotification, TextUtils.isEmpty(mNotification.getOwnerUserId()) ? mPreferenceManager.getString("uid", "") : mNotification.getOwnerUserId()));
                        intent.putExtra("CommentMode", 1);
                        intent.putExtra("CommentId", mNotification.getCommentId());
                        intent.putExtra("RebuildLayout", true);
                        ActivityOptionsCompat feedItemOptionsCompat = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                        ActivityCompat.startActivity(NotificationsActivity.this, intent, feedItemOptionsCompat.toBundle());
                        break;
                    case 30:
                    case 31:
                    case 32:
                        intent = new Intent(NotificationsActivity.this, ExtendedFeedItemActivity.class);
                        intent.putExtra("FeedItem", new FeedItem(mNotification, TextUtils.isEmpty(mNotification.getOwnerUserId()) ? mPreferenceManager.getString("uid", "") : mNotification.getOwnerUserId()));
                        // Type 32 opens with CommentMode 1 and types 30 and 31 with CommentMode 3;
                        // this group passes no CommentId.
                        intent.putExtra("CommentMode", mNotification.getType() == 32 ? 1 : 3);
                        intent.putExtra("RebuildLayout", true);
                        ActivityOptionsCompat rewardOptionsCompat = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                        ActivityCompat.startActivity(NotificationsActivity.this, intent, rewardOptionsCompat.toBundle());
                        break;
                    case 1: // feed liked
                    case 8: //Original Post commented
                    case 10: //Original Post commented
                    case 12: //Mentioned
                    case 15: //Shared
                        // The analytics label indexes NotificationType.values() by the type
                        // number, which relies on the enum's ordinal matching the type value for
                        // each type in this group.
                        googleAnalyticsSendEvent("Notifications", "ExtendedPost", NotificationItem.NotificationType.values()[mNotification.getType()].name());
                        mDataManager.facebookAnalyticsSendEvent("notification");
                        intent = new Intent(NotificationsActivity.this, ExtendedFeedItemActivity.class);
                        intent.putExtra("FeedItem", new FeedItem(mNotification, TextUtils.isEmpty(mNotification.getOwnerUserId()) ? mPreferenceManager.getString("uid", "") : mNotification.getOwnerUserId()));
                        intent.putExtra("CommentMode", 3);
                        intent.putExtra("CommentId", mNotification.getCommentId());
                        intent.putExtra("RebuildLayout", true);
                        ActivityOptionsCompat feedItemTOptionsCompat = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                        ActivityCompat.startActivity(NotificationsActivity.this, intent, feedItemTOptionsCompat.toBundle());
                        break;
                    case 2: // commented on feed item
                    case 9: //Original Post commented
                    case 11: //Mentioned
                    case 13: //Mentioned
                    case 14: //Mentioned
                        googleAnalyticsSendEvent("Notifications", "ExtendedPost", NotificationItem.NotificationType.values()[mNotification.getType()].name());
                        mDataManager.facebookAnalyticsSendEvent("notification");
                        intent = new Intent(NotificationsActivity.this, ExtendedFeedItemActivity.class);
                        intent.putExtra("FeedItem", new FeedItem(mNotification, TextUtils.isEmpty(mNotification.getOwnerUserId()) ? mPreferenceManager.getString("uid", "") : mNotification.getOwnerUserId()));
                        intent.putExtra("CommentMode", 1);
                        intent.putExtra("CommentId", mNotification.getCommentId());
                        intent.putExtra("RebuildLayout", true);
                        ActivityOptionsCompat feedItemLOptionsCompat = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                        ActivityCompat.startActivity(NotificationsActivity.this, intent, feedItemLOptionsCompat.toBundle());
                        break;
                    case 5: //UGC post
                    case 81: //image post
                    case 82: //video post
                        googleAnalyticsSendEvent("Notifications", "ExtendedPost", NotificationItem.NotificationType.values()[mNotification.getType()].name());
                        mDataManager.facebookAnalyticsSendEvent("notification");
                        intent = new Intent(NotificationsActivity.this, ExtendedFeedItemActivity.class);
                        intent.putExtra("FeedItem", new FeedItem(mNotification, TextUtils.isEmpty(mNotification.getOwnerUserId()) ? mPreferenceManager.getString("uid", "") : mNotification.getOwnerUserId()));
                        intent.putExtra("CommentMode", 3);
                        intent.putExtra("CommentId", mNotification.getCommentId());
                        intent.putExtra("RebuildLayout", true);
                        ActivityOptionsCompat feedItemd5OptionsCompat = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                        ActivityCompat.startActivity(NotificationsActivity.this, intent, feedItemd5OptionsCompat.toBundle());
                        break;
                    case 38: //someone contributed to your reward
                        intent = new Intent(NotificationsActivity.this, StoryViewActivity.class);
                        intent.putExtra("StoryId", mNotification.getStoryId());
                        intent.putExtra("isRewardStory", true);
                        intent.putExtra("UserId", mPreferenceManager.getString("uid", ""));
                        ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                        // Started for a result with request code 9303, unlike the other branches,
                        // and passes the stored "uid" preference as the viewing user.
                        ActivityCompat.startActivityForResult(NotificationsActivity.this, intent, 9303, optionsCompat.toBundle());
                        break;
                    case 16: //announcement message
                        googleAnalyticsSendEvent("Notifications", "Announcement", null);
                        mDataManager.facebookAnalyticsSendEvent("notification");
                        intent = new Intent(NotificationsActivity.this, VideoActivity.class);
                        // Passes the announcement's video URL from its extra data as the "data"
                        // extra.
                        intent.putExtra("data", mNotification.getxData().getVideoUrl());
                        ActivityOptionsCompat activityOptionsCompatVideo = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                        ActivityCompat.startActivity(NotificationsActivity.this, intent, activityOptionsCompatVideo.toBundle());
                        break;
                    case 17: //invite to join
                        intent = new Intent(NotificationsActivity.this, GroupInviteRequestsActivity.class);
                        ActivityOptionsCompat ogOptionsCompat = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                        ActivityCompat.startActivity(NotificationsActivity.this, intent, ogOptionsCompat.toBundle());
                        break;
                    case 18: //request to join
                        intent = new Intent(NotificationsActivity.this, GroupJoinRequestsActivity.class);
                        ActivityOptionsCompat ogJoinOptionsCompat = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                        ActivityCompat.startActivity(NotificationsActivity.this, intent, ogJoinOptionsCompat.toBundle());
                        break;
                    case 19: //you have been kicked out
                    case 20: //accept to join
                    case 21: //group removed
                        intent = new Intent(NotificationsActivity.this, ConversationsActivity.class);
                        ActivityOptionsCompat kotOptionsCompat = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                        ActivityCompat.startActivity(NotificationsActivity.this, intent, kotOptionsCompat.toBundle());
                        break;
                }

                // Marking read happens after the navigation call, for every type, including types
                // with no matching case.
                if (mNotification.isUnread()) {
                    // Tells the server to mark notifications read using this item's time, then
                    // updates the local copy so later binds draw it as read.
                    mDataManager.requestMarkNotificationsRead(mNotification.getTime());
                    mNotification.setUnread(false);
                    // The redraw is posted 2000 ms later on a Handler bound to the main thread's
                    // looper, so the tapped row keeps its unread colouring for two seconds before
                    // the list re-renders.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            mNotificationsAdapter.notifyDataSetChanged();
                        }
                    }, 2000);
                }
            }
        });

        // Only onScroll does work; it asks for older notifications when the user nears the bottom.
        mNotificationsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: totalItemCount 20, first visible row 12 and 4 rows visible gives 16 >=
                // 15, so a page is requested. Lists of 3 or fewer rows never page, and the request
                // waits until the previous one has been answered and paging is still allowed.
                if (mNotifications != null &&
                        mNotifications.getNotifications() != null &&
                        mNotifications.getNotifications().size() > 0 &&
                        mNotifications.getNotifications().size() > 3 &&
                        (firstVisibleItem + visibleItemCount >= (totalItemCount - 5)) &&
                        !isLoadingMore &&
                        canPage) {
                    // Asks for items older than the oldest one held; the reply arrives as a paged
                    // Notifications event in onMessageEvent.
                    mDataManager.requestNotifications(mNotifications.getOldestNotificationTime(), true);
                    // Set right after the request so the many onScroll calls that follow do not
                    // send duplicates.
                    isLoadingMore = true;
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    /**
     * Terminating first removes the pending runner, so restarting never leaves two timer chains
     * running on the same handler.
     */
    public void reInitCyclicActions() {

        terminateCyclicActions();
        initCyclicActions();
    }

    /**
     * A fresh Handler is created on each call, so terminateCyclicActions must run first whenever a
     * chain may already exist; onPause and reInitCyclicActions ensure that.
     */
    private void initCyclicActions() {

        mCyclicHandler = new Handler();
        // Delay is the "feed_refresh_interval" preference in seconds times 1000; with the default
        // of 60 the first tick comes after 60000 ms.
        mCyclicHandler.postDelayed(cyclicRunner, mPreferenceManager.getInt("feed_refresh_interval", 60) * 1000);
        // The immediate fetch only goes out when the app is in the foreground and online; the
        // timer is scheduled either way.
        if (mDataManager.isAppInForeground() && mDataManager.isOnline()) {
            mDataManager.requestNotifications(null, false);
            // Null-checked because the spinner is assigned in initUI.
            if (mProgressBar != null)
                mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Safe to call repeatedly: after the first call the handler is null and nothing more happens.
     */
    private void terminateCyclicActions() {

        if (mCyclicHandler != null) {
            mCyclicHandler.removeCallbacks(cyclicRunner);
            // Nulling the handler marks polling as stopped, which is how later calls to this
            // method know there is nothing to remove.
            mCyclicHandler = null;
        }
    }

    /**
     * Holds the timer chain; non-null only between initCyclicActions and terminateCyclicActions.
     */
    private Handler mCyclicHandler;
    /**
     * Each tick sends a refresh request if the app is foregrounded, online and
     * MainActivity.ISALIVE is true, then reschedules itself. Skipped ticks still reschedule, so
     * polling resumes once the conditions hold again.
     */
    private Runnable cyclicRunner = new Runnable() { //runner to update all cyclic data
        public void run() {

            // Refresh requests use a null time and paged false, so their replies do not affect
            // canPage unless they are empty and marked paged.
            if (mDataManager.isAppInForeground() && mDataManager.isOnline() && MainActivity.ISALIVE) {
                mDataManager.requestNotifications(null, false);
            }

            //reset timer
            mCyclicHandler.postDelayed(this, mPreferenceManager.getInt("feed_refresh_interval", 60) * 1000);
        }
    };

    /**
     * Shows mNotifications in reverse index order with one of six row layouts chosen by
     * getItemViewType. Rows are reused through NotificationsViewHolder, so every bind must reset
     * any view state that another item of the same layout may have changed.
     */
    private class NotificationsAdapter extends BaseAdapter {

        /**
         * Must stay above the largest value getItemViewType returns, which is 5, or the list's
         * view recycling breaks.
         */
        private static final int TYPE_MAX_COUNT = 6;
        /**
         * Centre-crop plus rounded corners, used for the story thumbnail in layout 5.
         */
        private RequestOptions roundedRequestOptions;

        public NotificationsAdapter() {

            roundedRequestOptions = new RequestOptions();
            // The 7 dp corner radius is converted to pixels for the current screen; at a density
            // of 2.0 this gives 14 px.
            roundedRequestOptions = roundedRequestOptions.transforms(new CenterCrop(), new RoundedCorners((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics())));
        }

        public int getViewTypeCount() {

            return TYPE_MAX_COUNT;
        }

        /**
         * Picks the layout from the item at the reversed index. Type 2 holds for aggregated items
         * of the listed types, and, because of where the parentheses close, for any ViewMyProfile
         * item whether aggregated or not. Anything unmatched uses layout 0.
         */
        public int getItemViewType(int position) {
            if (mNotifications != null && mNotifications.getNotifications() != null) {
                // Example: with 10 items, position 0 reads index 9 and position 9 reads index 0.
                NotificationItem item = mNotifications.getNotifications().get(getCount() - position - 1);
                if (item.isAggregated() && (item.getType() == NotificationItem.NotificationType.Lick.getValue() ||
                        item.getType() == NotificationItem.NotificationType.LickMyImage.getValue() ||
                        item.getType() == NotificationItem.NotificationType.CoComment.getValue() ||
                        item.getType() == NotificationItem.NotificationType.LikedMyComment.getValue() ||
                        item.getType() == NotificationItem.NotificationType.friendsBirthday.getValue() ||
                        item.getType() == NotificationItem.NotificationType.yourBirthdayReceivedWish.getValue()) ||
                        item.getType() == NotificationItem.NotificationType.ViewMyProfile.getValue()) {
                    return 2;
                } else if (item.getType() == NotificationItem.NotificationType.UploadDone.getValue()) {
                    return 1;
                } else if (item.getType() == NotificationItem.NotificationType.announcement.getValue()) {
                    return 3;
                } else if (item.getType() == NotificationItem.NotificationType.yourBirthday.getValue()) {
                    return 4;
                } else if (item.getType() == NotificationItem.NotificationType.storyLikes.getValue()) {
                    return 5;
                }
            }
            // Layout 0 is the single-notification row and the fallback for every unlisted type.
            return 0;
        }

        @Override
        public int getCount() {
            // Returns 0 when the store or its list is missing, so the list simply shows no rows.
            return mNotifications != null && mNotifications.getNotifications() != null ? mNotifications.getNotifications().size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Same reversed mapping as getItemViewType, so position 0 is the last item in the
            // stored list.
            return mNotifications.getNotifications().get(getCount() - position - 1);
        }

        @Override
        public long getItemId(int position) {
            // The id is the stored list index, which changes for existing rows whenever items are
            // added.
            return getCount() - position - 1;
        }

        /**
         * Inflates and caches views by layout type on first use, then binds the item's data for
         * that layout. Layouts 4 and 5 return straight after binding, while the others continue to
         * the read/unread colouring at the end.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            NotificationsViewHolder holder;
            final NotificationItem notificationItem = (NotificationItem) getItem(position);
            // ListView only passes back a recycled view of the same type, so a reused holder
            // always matches this position's layout.
            if (convertView == null) {
                holder = new NotificationsViewHolder();
                // Each layout fills only the holder fields its views have; the rest stay null and
                // the bind code below only touches the fields of the matching layout.
                switch (getItemViewType(position)) {
                    case 0:
                        rowView = LayoutInflater.from(NotificationsActivity.this).inflate(R.layout.item_notification, parent, false);
                        holder.userImage = (ImageView) rowView.findViewById(R.id.notification_item_image);
                        holder.userFlag = (ImageView) rowView.findViewById(R.id.notification_item_flag);
                        holder.image = (ImageView) rowView.findViewById(R.id.notification_item_right_image);
                        holder.icon = (ImageView) rowView.findViewById(R.id.notification_item_icon);
                        holder.imagePlay = (ImageView) rowView.findViewById(R.id.notification_item_right_image_play);
                        holder.secondaryText = (TextView) rowView.findViewById(R.id.notification_item_secondarytext);
                        holder.time = (TextView) rowView.findViewById(R.id.notification_item_time);
                        holder.name = (TextView) rowView.findViewById(R.id.notification_item_name);
                        holder.follow = (TextView) rowView.findViewById(R.id.notification_item_follow);
                        holder.secondaryText.setTypeface(regular);
                        holder.time.setTypeface(regular);
                        holder.name.setTypeface(bold);
                        holder.follow.setTypeface(bold);
                        break;
                    case 1:
                        rowView = LayoutInflater.from(NotificationsActivity.this).inflate(R.layout.item_notification_upload, parent, false);
                        holder.time = (TextView) rowView.findViewById(R.id.notification_item_time);
                        holder.time.setTypeface(regular);
                        break;
                    case 2:
                        rowView = LayoutInflater.from(NotificationsActivity.this).inflate(R.layout.item_notification_aggregate, parent, false);
                        holder.image = (ImageView) rowView.findViewById(R.id.notification_item_right_image);
                        holder.imagePlay = (ImageView) rowView.findViewById(R.id.notification_item_right_image_play);
                        holder.grid = (GridView) rowView.findViewById(R.id.notification_aggregate_item_bottom_grid);
                        holder.likeOverflowText = (TextView) rowView.findViewById(R.id.notification_aggregate_item_overflow_text);
                        holder.name = (TextView) rowView.findViewById(R.id.notification_item_name);
                        holder.secondaryText = (TextView) rowView.findViewById(R.id.notification_item_secondarytext);
                        holder.secondaryText.setTypeface(regular);
                        holder.name.setTypeface(regular);
                        holder.likeOverflowText.setTypeface(regular);
                        break;
                    case 3:
                        rowView = LayoutInflater.from(NotificationsActivity.this).inflate(R.layout.item_notification_announcment, parent, false);
                        holder.name = (TextView) rowView.findViewById(R.id.notification_item_name);
                        holder.time = (TextView) rowView.findViewById(R.id.notification_item_time);
                        holder.image = (ImageView) rowView.findViewById(R.id.notification_announcement_item_image);
                        holder.bottomImage = (ImageView) rowView.findViewById(R.id.notification_item_bottom_image);
                        holder.time.setTypeface(regular);
                        holder.name.setTypeface(regular);
                        break;

                    case 4: //birthday
                        rowView = LayoutInflater.from(NotificationsActivity.this).inflate(R.layout.item_notification_birthday, parent, false);
                        holder.image = (ImageView) rowView.findViewById(R.id.notification_item_gif);
                        holder.name = (TextView) rowView.findViewById(R.id.notification_item_name);
                        holder.name.setTypeface(ublack);
                        break;

                    case 5: //cheers
                        rowView = LayoutInflater.from(NotificationsActivity.this).inflate(R.layout.item_notification_story_kisses, parent, false);
                        holder.image = (ImageView) rowView.findViewById(R.id.notification_item_image);
                        holder.name = (TextView) rowView.findViewById(R.id.notification_item_title);
                        holder.time = (TextView) rowView.findViewById(R.id.notification_item_time);
                        holder.name.setTypeface(ublack);
                        holder.time.setTypeface(regular);
                        break;

                    default:
                        // Unreachable while getItemViewType only returns 0 to 5, and it leaves the
                        // layout-0 holder fields unset.
                        rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, parent, false);
                        break;
                }

                // Looked up for every layout, so each layout's XML must contain
                // notification_item_text; otherwise setTypeface below throws on a null view.
                holder.lo = (RelativeLayout) rowView.findViewById(R.id.notification_item_lo);
                holder.imageLO = (FrameLayout) rowView.findViewById(R.id.notification_item_right_image_lo);
                holder.text = (TextView) rowView.findViewById(R.id.notification_item_text);
                holder.text.setTypeface(regular);

                // The holder is stored in the view's tag so that recycled views skip the
                // findViewById lookups.
                rowView.setTag(holder);
            } else {
                holder = (NotificationsViewHolder) convertView.getTag();
            }

            // The switch re-evaluates the view type for this position, which is the same value
            // used when the holder was built.
            if ((notificationItem != null) && (holder != null)) {

                switch (getItemViewType(position)) {

                    // Birthday and story rows return from inside the switch, so the unread
                    // colouring at the end is never applied to them.
                    case 4://birthday
                        holder.name.setText(notificationItem.getContent());
                        holder.text.setText(notificationItem.getxData().getSubText());
                        GlideApp.with(NotificationsActivity.this)
                                .asGif()
                                .load(R.drawable.bg_birthday_animition)
                                .into(holder.image);
                        // Shows the bundled animated birthday background as a GIF.
                        return rowView;
                    case 5://story cheers
                        // Fills the counter from the extra data, or 0 when there is no extra data.
                        holder.text.setText(String.format(NotificationsActivity.this.getString(R.string.your_story_has_reached), notificationItem.getxData() != null ? notificationItem.getxData().getCounter() : 0));
                        // The time is parsed with FORMATTERX and shifted by the device's default
                        // zone offset for that instant. Anything more than 60000 ms old shows a
                        // relative span such as "5 minutes ago", and anything newer shows the
                        // "now" string. Other layouts repeat this same rule.
                        long time = DataManager.FORMATTERX.parseLocalDateTime(notificationItem.getTime()).toDate().getTime();
                        if ((System.currentTimeMillis() - (time + TimeZone.getDefault().getOffset(time)) > 60000)) {
                            CharSequence date = DateUtils.getRelativeTimeSpanString(time + TimeZone.getDefault().getOffset(time));
                            holder.time.setText(date);
                        } else {
                            holder.time.setText(NotificationsActivity.this.getString(R.string.now));
                        }
                        // The story image URL is built from the "s3_user_url" preference, the
                        // stored "uid" preference, "/stories/" and the content id with ".jpg", so
                        // it always points at the current user's stories.
                        GlideApp.with(NotificationsActivity.this)
                                .asDrawable()
                                .error(com.fentenex.core.R.color.transparent)
                                .placeholder(com.fentenex.core.R.color.transparent)
                                .apply(roundedRequestOptions)
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .load(mPreferenceManager.getString("s3_user_url", "") + mPreferenceManager.getString("uid", "") + "/stories/" + notificationItem.getContentId() + ".jpg")
                                .into(holder.image);
                        return rowView;
                    case 3: //announcement
                        // The time label is only updated when the item has a time, so a recycled
                        // announcement row with no time keeps the previous text.
                        if (!TextUtils.isEmpty(notificationItem.getTime())) {
                            long announcemtSendTime = DataManager.FORMATTERX.parseLocalDateTime(notificationItem.getTime()).toDate().getTime();
                            if ((System.currentTimeMillis() - (announcemtSendTime + TimeZone.getDefault().getOffset(announcemtSendTime)) > 60000)) {
                                CharSequence date = DateUtils.getRelativeTimeSpanString(announcemtSendTime + TimeZone.getDefault().getOffset(announcemtSendTime));
                                holder.time.setText(date);
                            } else {
                                holder.time.setText(NotificationsActivity.this.getString(R.string.now));
                            }
                        }
                        holder.name.setText(notificationItem.getContent());
                        holder.text.setText(notificationItem.getxData().getSubText());

                        if (notificationItem.getxData() != null && !TextUtils.isEmpty(notificationItem.getxData().getImageUrl())) {
                            holder.bottomImage.setVisibility(View.VISIBLE);
                            ViewGroup.LayoutParams layoutParams = holder.bottomImage.getLayoutParams();
                            // Scales the bottom image to the full screen width at a 1380:768
                            // aspect. A 1080 px wide screen gives 1080 / 1380 × 768 ≈ 601.04, cast
                            // down to 601 px.
                            final int MaXWidth = getResources().getDisplayMetrics().widthPixels;
                            layoutParams.height = (int) (MaXWidth / 1380.0 * 768.0);
                            holder.bottomImage.setLayoutParams(layoutParams);
                            // The announcement image path is relative to the "s3_asset_url"
                            // preference, not the user-content base used elsewhere.
                            String imageUrl = mPreferenceManager.getString("s3_asset_url", "") + notificationItem.getxData().getImageUrl();
                            GlideApp.with(NotificationsActivity.this)
                                    .asDrawable()
                                    .error(R.drawable.bg_placeholder_failed)
                                    .placeholder(com.fentenex.core.R.color.grey3)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .centerCrop()
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .load(imageUrl)
                                    .into(holder.bottomImage);
                        } else {
                            //hide
                            holder.bottomImage.setVisibility(View.GONE);
                        }
                        break;
                    case 2: // aggregatednotificaions
                        // Aggregated rows show up to six avatars in the grid; the overflow label
                        // counts the rest.
                        if (holder.likeOverflowText != null) {
                            // The person count is the aggregated id count plus one. With 8 ids
                            // that is 9 people, which is over 6, so the label shows "+3"; with 5
                            // ids it is 6 people and the label is hidden.
                            holder.likeOverflowText.setVisibility(notificationItem != null && notificationItem.getAggregatedUserIds() != null && ((notificationItem.getAggregatedUserIds().size() + 1) > 6) ? View.VISIBLE : View.GONE);
                            holder.likeOverflowText.setText("+" + (notificationItem.getAggregatedUserIds() != null ? (notificationItem.getAggregatedUserIds().size() + 1) - 6 : ""));
                        }

                        // Text depends on type: profile views show a count, picture likes and
                        // co-comments have their own strings, and any other type with aggregated
                        // owner names gets the post-liked text.
                        if (notificationItem.getType() == NotificationItem.NotificationType.ViewMyProfile.getValue()) {
                            holder.text.setText(mProfileViewsNum == 1 ? getString(R.string.there_is_one_new_people) : String.format(getString(R.string.there_are_x_new_people), mProfileViewsNum));
                            holder.text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_traces,0,0,0);
                        } else if (notificationItem.getType() == NotificationItem.NotificationType.LickMyImage.getValue()) {
                            // The plural string is used as soon as at least one aggregated user
                            // name exists besides the item's own user.
                            holder.text.setText(getString(notificationItem.getAggregatedUserNames().size() >= 1 ? R.string.liked_your_picture_plural : R.string.liked_your_picture_singular));
                        } else if (notificationItem.getType() == NotificationItem.NotificationType.CoComment.getValue()) {
                            holder.text.setText(String.format(getString(R.string.also_commented_on_post), notificationItem.getOwnerUserName()));
                        } else if (notificationItem.getAggregatedOwnerUserNames() != null) {
                            holder.text.setText(getString(notificationItem.getAggregatedUserNames().size() >= 1 ? R.string.liked_your_post_plural : R.string.liked_your_post_singular));
                        }

                        // Both branches load the same thumbnail. They differ only when there is no
                        // content picture: comment types collapse the image area, while the others
                        // keep its space but hide it.
                        if (notificationItem.getType() == NotificationItem.NotificationType.CoComment.getValue() || notificationItem.getType() == NotificationItem.NotificationType.LikedMyComment.getValue()) { //comment got same layout but other text
                            if (notificationItem.getxData() != null && !TextUtils.isEmpty(notificationItem.getxData().getContentPicId())) {
                                //Commented images

                                holder.imageLO.setVisibility(View.VISIBLE);

                                // The thumbnail path is "s3_user_url", then the owner id, the
                                // extra data's rel segment and the content picture id with "_t."
                                // and its postfix.
                                String imageUrl = MainActivity.mPreferenceManager.getString("s3_user_url", "") +
                                        notificationItem.getOwnerUserId() + "/" +
                                        notificationItem.getxData().getRel() + "/" +
                                        notificationItem.getxData().getContentPicId() + "_t." + notificationItem.getxData().getPostfix();

                                GlideApp.with(NotificationsActivity.this)
                                        .asDrawable()
                                        .error(com.fentenex.core.R.color.transparent)
                                        .placeholder(com.fentenex.core.R.color.grey1)
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .centerCrop()
                                        .transition(DrawableTransitionOptions.withCrossFade())
                                        .load(imageUrl)
                                        .into(holder.image);
                            } else {
                                holder.imageLO.setVisibility(View.GONE);
                            }
                        } else { //regular aggregated comments textlayout
                            if (notificationItem.getxData() != null && !TextUtils.isEmpty(notificationItem.getxData().getContentPicId())) {
                                holder.imageLO.setVisibility(View.VISIBLE);

                                String imageUrl = MainActivity.mPreferenceManager.getString("s3_user_url", "") +
                                        notificationItem.getOwnerUserId() + "/" +
                                        notificationItem.getxData().getRel() + "/" +
                                        notificationItem.getxData().getContentPicId() + "_t." + notificationItem.getxData().getPostfix();

                                GlideApp.with(NotificationsActivity.this)
                                        .asDrawable()
                                        .error(com.fentenex.core.R.color.transparent)
                                        .placeholder(com.fentenex.core.R.color.grey1)
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .centerCrop()
                                        .transition(DrawableTransitionOptions.withCrossFade())
                                        .load(imageUrl)
                                        .into(holder.image);
                            } else {
                                holder.imageLO.setVisibility(View.INVISIBLE);
                            }
                        }

                        // Cleared explicitly so a recycled row does not keep the previous item's
                        // text.
                        if (!TextUtils.isEmpty(notificationItem.getContent()))
                            holder.secondaryText.setText(notificationItem.getContent());
                        else
                            holder.secondaryText.setText("");


                        // A new LickAdapter is made on every bind, built from a FeedItem view of
                        // the notification under the stored "uid" preference.
                        LickAdapter lickAdapter = new LickAdapter(new FeedItem(notificationItem, mPreferenceManager.getString("uid", "")));
                        holder.grid.setAdapter(lickAdapter);
                        // Listeners are re-set on every bind because the captured notificationItem
                        // changes when the row is reused. Any avatar tap opens the profile-views
                        // screen.
                        holder.grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                googleAnalyticsSendEvent("SawMyProfile", "Open Saw My Profile pageFwd", "Notifications");
                                Intent intent = new Intent(NotificationsActivity.this, ProfileViewsActivity.class);
                                ActivityOptionsCompat activityOptionsCompat = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                                ActivityCompat.startActivity(NotificationsActivity.this, intent, activityOptionsCompat.toBundle());
                            }
                        });

                        // For profile-view rows this only logs the event; other aggregated rows
                        // open the likes dialog for the item.
                        holder.likeOverflowText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (notificationItem.getType() == NotificationItem.NotificationType.ViewMyProfile.getValue()) {
                                    googleAnalyticsSendEvent("SawMyProfile", "Open Saw My Profile pageFwd", "Notifications");
                                } else {
                                    showLickDialog(new FeedItem(notificationItem, mPreferenceManager.getString("uid", "")), true, false);
                                }
                            }
                        });
                        break;
                    case 1:// upload done
                        // Upload rows show a fixed message and the item's relative time when it
                        // has one.
                        holder.text.setText(NotificationsActivity.this.getString(R.string.were_processing_your_video));

                        if (!TextUtils.isEmpty(notificationItem.getTime())) {
                            long videoTime = DataManager.FORMATTERX.parseLocalDateTime(notificationItem.getTime()).toDate().getTime();
                            if ((System.currentTimeMillis() - (videoTime + TimeZone.getDefault().getOffset(videoTime)) > 60000)) {
                                CharSequence date = DateUtils.getRelativeTimeSpanString(videoTime + TimeZone.getDefault().getOffset(videoTime));
                                holder.time.setText(date);
                            } else {
                                holder.time.setText(NotificationsActivity.this.getString(R.string.now));
                            }
                        }
                        break;
                    case 0:
                        // Builds a drawable name from the lower-cased country code, using
                        // Locale.ROOT so device locale rules do not alter the letters. An empty
                        // code gives "drawable/us", and getIdentifier returns 0 when no such
                        // drawable exists.
                        int resID = getResources().getIdentifier("drawable/" + (TextUtils.isEmpty(notificationItem.getCountryCode()) ? "us" : notificationItem.getCountryCode().toLowerCase(Locale.ROOT)), null, getPackageName());
                        // Falls back to R.drawable.lgbt when no flag drawable matches the code.
                        holder.userFlag.setImageResource(resID > 0 ? resID : R.drawable.lgbt);


                        // The avatar is loaded from "s3_user_url", the user id, "/profile/" and
                        // the picture id with "_r80.png", and cropped to a circle. Items missing
                        // either id get the default profile image.
                        if (!TextUtils.isEmpty(notificationItem.getUserId()) && !TextUtils.isEmpty(notificationItem.getPictureId())) {
                            GlideApp.with(NotificationsActivity.this)
                                    .asDrawable()
                                    .error(R.drawable.ic_profileimage_feed)
                                    .placeholder(R.drawable.ic_profileimage_feed)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .circleCrop()
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .load(MainActivity.mPreferenceManager.getString("s3_user_url", "") + notificationItem.getUserId() + "/profile/" + notificationItem.getPictureId() + "_r80.png")
                                    .into(holder.userImage);
                        } else {
                            holder.userImage.setImageResource(R.drawable.ic_profileimage_feed);
                        }
                        // Reset on each bind; the scale type is not changed elsewhere in this
                        // adapter, so every reused row gets the same cropping.
                        holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);

                        // Type 36 builds the thumbnail path from the parent owner rather than the
                        // notification owner, when both a parent owner and a content picture are
                        // present.
                        if (notificationItem.getType() == 36 && notificationItem.getxData() != null && !TextUtils.isEmpty(notificationItem.getxData().getContentPicId()) && !TextUtils.isEmpty(notificationItem.getxData().getParentOwner())) {
                            //holder image either image or video image
                            holder.imageLO.setVisibility(View.VISIBLE);

                            String imageUrl = MainActivity.mPreferenceManager.getString("s3_user_url", "") +
                                    notificationItem.getxData().getParentOwner() + "/" +
                                    notificationItem.getxData().getRel() + "/" +
                                    notificationItem.getxData().getContentPicId() + "_t." + notificationItem.getxData().getPostfix();

                            GlideApp.with(NotificationsActivity.this)
                                    .asDrawable()
                                    .error(com.fentenex.core.R.color.transparent)
                                    .placeholder(com.fentenex.core.R.color.grey1)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .centerCrop()
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .load(imageUrl)
                                    .into(holder.image);

                            // The play overlay shows only for feed item types 13, 15, 5 and 3; any
                            // other value, including 0 or below, hides it.
                            holder.imagePlay.setVisibility((notificationItem.getxData() != null && notificationItem.getxData().getFeedItemType() > 0 && (
                                    notificationItem.getxData().getFeedItemType() == 13 ||
                                            notificationItem.getxData().getFeedItemType() == 15 ||
                                            notificationItem.getxData().getFeedItemType() == 5 ||
                                            notificationItem.getxData().getFeedItemType() == 3)) ?
                                    View.VISIBLE : View.GONE);
                        } else if (notificationItem.getxData() != null && !TextUtils.isEmpty(notificationItem.getxData().getContentPicId())) {
                            holder.imageLO.setVisibility(View.VISIBLE);

                            // Same path scheme as above, but under the notification's owner id.
                            String imageUrl = MainActivity.mPreferenceManager.getString("s3_user_url", "") +
                                    notificationItem.getOwnerUserId() + "/" +
                                    notificationItem.getxData().getRel() + "/" +
                                    notificationItem.getxData().getContentPicId() + "_t." + notificationItem.getxData().getPostfix();

                            GlideApp.with(NotificationsActivity.this)
                                    .asDrawable()
                                    .error(com.fentenex.core.R.color.transparent)
                                    .placeholder(com.fentenex.core.R.color.grey1)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .centerCrop()
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .load(imageUrl)
                                    .into(holder.image);
                            holder.imagePlay.setVisibility((notificationItem.getxData() != null && notificationItem.getxData().getFeedItemType() > 0 && (
                                    notificationItem.getxData().getFeedItemType() == 13 ||
                                            notificationItem.getxData().getFeedItemType() == 15 ||
                                            notificationItem.getxData().getFeedItemType() == 5 ||
                                            notificationItem.getxData().getFeedItemType() == 3)) ?
                                    View.VISIBLE : View.GONE);
                        } else if (notificationItem.getxData() != null && notificationItem.getxData().getGroupId() != null && notificationItem.getxData().getGroupImage() != null) {
                            // Group rows show the group image, with the path built by the
                            // inherited getURLRelParam(4) and getURLEnding("image") helpers; the
                            // play overlay is always hidden for them.
                            holder.imageLO.setVisibility(View.VISIBLE);
                            String imageUrl = MainActivity.mPreferenceManager.getString("s3_user_url", "") + getURLRelParam(4) + notificationItem.getxData().getGroupId() + "/" + notificationItem.getxData().getGroupImage() + "_t" + getURLEnding("image");
                            GlideApp.with(NotificationsActivity.this)
                                    .asDrawable()
                                    .error(com.fentenex.core.R.color.transparent)
                                    .placeholder(com.fentenex.core.R.color.grey1)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .centerCrop()
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .load(imageUrl)
                                    .into(holder.image);
                            holder.imagePlay.setVisibility(View.GONE);

                        } else {
                            //hide gif image
                            holder.imageLO.setVisibility(View.GONE);
                        }

                        // Everything from here to the type switch restores the defaults for a
                        // reused row, because type 31 sets an orange background and hides the
                        // icon, and type 4 shows the follow button.
                        holder.name.setText(notificationItem.getUserName());
                        holder.image.setClickable(false);
                        holder.image.setFocusable(false);
                        // Clearing the background and padding undoes the rounded orange style a
                        // type-31 row may have left on this view.
                        holder.text.setBackground(null);
                        holder.text.setPadding(0, 0, 0, 0);
                        holder.icon.setVisibility(View.VISIBLE);
                        holder.follow.setVisibility(View.GONE);
                        // Sets the main text and icon per type. Types without a case keep the
                        // previous row's text and icon and only log an error.
                        switch (notificationItem.getType()) {
                            case 2:
                                holder.text.setText(getString(R.string.commented_on_your_post));
                                holder.icon.setImageResource(R.drawable.ic_notification_commented);
                                break;
                            case 1:
                                holder.text.setText(getString(R.string.liked_your_post_singular));
                                holder.icon.setImageResource(R.drawable.ic_notification_like);
                                break;
                            case 4:
                                holder.text.setText(getString(R.string.started_following_you));
                                holder.icon.setImageResource(R.drawable.ic_notification_following_you);
                                holder.imageLO.setVisibility(View.GONE);
                                // The follow button appears only when the user is not already a
                                // favorite.
                                holder.follow.setVisibility(notificationItem.isFavorite() ? View.GONE : View.VISIBLE);
                                holder.follow.setText(getString(R.string.follow));
                                holder.follow.setEnabled(true);
                                // A final copy of the holder is needed so the click listener can
                                // update this row's button.
                                final NotificationsViewHolder finalHolder = holder;
                                holder.follow.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Sends the follow request, then updates the button and
                                        // the item at once, without waiting for a reply; marking
                                        // the item favorite makes later binds hide the button.
                                        mDataManager.requestProfileFollow(notificationItem.getUserId(), 0);
                                        finalHolder.follow.setEnabled(false);
                                        finalHolder.follow.setText(getString(R.string.following));
                                        notificationItem.setFavorite(true);
                                    }
                                });
                                break;
                            case 5:
                                holder.text.setText(getString(R.string.saved_posts));
                                break;
                            case 6:
                                holder.text.setText(getString(R.string.interaction));
                                break;
                            case 81: //image post
                                holder.text.setText("Has a new Image Post");
                                break;
                            case 82: //video post
                                holder.text.setText("Has a new Video Post");
                                break;
                            case 8:
                                holder.text.setText(getString(R.string.new_post));
                                break;
                            case 9:
                                holder.text.setText(String.format(getString(R.string.also_commented_on_post), notificationItem.getOwnerUserName()));
                                holder.icon.setImageResource(R.drawable.ic_notification_commented);
                                break;
                            case 10:
                                holder.text.setText(getString(R.string.liked_your_picture_singular));
                                holder.icon.setImageResource(R.drawable.ic_notification_like);
                                break;
                            case 11:
                                holder.text.setText(getString(R.string.commented_on_your_picture));
                                holder.icon.setImageResource(R.drawable.ic_notification_commented);
                                break;
                            case 13:
                                holder.text.setText(getString(R.string.mentioned_you_comment));
                                holder.icon.setImageResource(R.drawable.ic_notification_mentioned_you);
                                break;
                            case 12:
                                holder.text.setText(getString(R.string.mentioned_you_post));
                                holder.icon.setImageResource(R.drawable.ic_notification_mentioned_you);
                                break;
                            case 15:
                                holder.text.setText(getString(R.string.username_shared_your_post));
                                holder.icon.setImageResource(R.drawable.ic_notification_share_your_post);
                                break;
                            case 3:
                                holder.text.setText(getString(R.string.viewed_profile));
                                holder.icon.setImageResource(R.drawable.ic_notification_commented);
                                break;
                            case 14:
                            case 33:
                                holder.text.setText(notificationItem.getTitle());
                                holder.icon.setImageResource(R.drawable.ic_notification_like);
                                break;
                            case 34:
                            case 36:
                            case 37:
                                holder.text.setText(notificationItem.getTitle());
                                holder.icon.setImageResource(R.drawable.ic_notification_commented);
                                break;
                            case 35:
                                holder.text.setText(notificationItem.getTitle());
                                holder.icon.setImageResource(R.drawable.ic_notification_mentioned_you);
                                break;
                            case 17:
                                holder.text.setText(String.format(getString(R.string.sent_you_invitation_to_join), notificationItem.getxData().getGroupName()));
                                holder.icon.setImageResource(R.drawable.ic_notification_ask_join_group);
                                break;
                            case 18:
                                holder.text.setText(String.format(getString(R.string.sent_you_request_to_join), notificationItem.getxData().getGroupName()));
                                holder.icon.setImageResource(R.drawable.ic_notification_ask_join_group);
                                break;
                            case 19:
                                holder.text.setText(String.format(getString(R.string.the_admin_removed_you_name), notificationItem.getxData().getGroupName()));
                                holder.icon.setImageResource(R.drawable.ic_notification_ask_join_group);
                                break;
                            case 20:
                                holder.text.setText(String.format(getString(R.string.username_accepted_your_requests_to_join), notificationItem.getUserName(), notificationItem.getxData().getGroupName()));
                                holder.icon.setImageResource(R.drawable.ic_notification_ask_join_group);
                                break;
                            case 21:
                                holder.text.setText(String.format(getString(R.string.the_admin_closed_the_name), notificationItem.getxData().getGroupName()));
                                holder.icon.setImageResource(R.drawable.ic_notification_ask_join_group);
                                break;
                            case 31: //reward profiled
                                holder.text.setText(notificationItem.getxData().getSubText());
                                // Reward rows replace the icon with a small birthday image in the
                                // right-hand area and use the content as the name.
                                holder.text.setBackgroundResource(R.drawable.bg_button_orange_rounded);
                                holder.icon.setVisibility(View.GONE);
                                holder.imageLO.setVisibility(View.VISIBLE);
                                holder.image.setImageResource(R.drawable.ic_notification_birthday_small);
                                holder.name.setText(notificationItem.getContent());
                                break;
                            case 32: //contribute profiled
                                holder.text.setText(notificationItem.getxData().getSubText());
                                holder.icon.setImageResource(R.drawable.ic_notification_birthday);
                                holder.name.setText(notificationItem.getContent());
                                break;
                            default:
                                Log.e(TAG, "GOT a Notification i don't know");
                                break;
                        }

                        // Types 31 and 32 already show their content as the name, so their
                        // secondary line is hidden.
                        if (!TextUtils.isEmpty(notificationItem.getContent()) &&
                                (notificationItem.getType() != 31 && notificationItem.getType() != 32)) {
                            holder.secondaryText.setVisibility(View.VISIBLE);
                            // Content equal to "&nbsp;" shows as empty text while the line stays
                            // visible.
                            holder.secondaryText.setText(notificationItem.getContent() != null && (notificationItem.getContent().equals("&nbsp;")) ? "" : notificationItem.getContent());
                        } else {
                            holder.secondaryText.setVisibility(View.GONE);
                        }

                        // Unlike the other layouts, layout 0 parses the time without checking it
                        // is empty first.
                        long itemTime = DataManager.FORMATTERX.parseLocalDateTime(notificationItem.getTime()).toDate().getTime();

                        if ((System.currentTimeMillis() - (itemTime + TimeZone.getDefault().getOffset(itemTime)) > 60000)) {
                            CharSequence date = DateUtils.getRelativeTimeSpanString(itemTime + TimeZone.getDefault().getOffset(itemTime));
                            holder.time.setText(date);
                        } else {
                            holder.time.setText(NotificationsActivity.this.getString(R.string.now));
                        }

                        // Tapping the avatar opens the sender's profile, separately from the row's
                        // own tap handling.
                        holder.userImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(NotificationsActivity.this, ProfileActivity.class);
                                intent.putExtra("Profile", new ProfileItem(notificationItem));
                                ActivityOptionsCompat activityOptionsCompat = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                                ActivityCompat.startActivity(NotificationsActivity.this, intent, activityOptionsCompat.toBundle());
                            }
                        });
                        break;
                }


                // Unread rows get a white background and dark text; read rows get a grey1
                // background and grey5 text. Type 31 keeps white text in both states to stay
                // readable on its orange background.
                if (notificationItem.isUnread()) {
                    holder.lo.setBackgroundColor(ContextCompat.getColor(NotificationsActivity.this, com.fentenex.core.R.color.white));
                    // Null-checked because the upload layout has no name view.
                    if (holder.name != null)
                        holder.name.setTextColor(ContextCompat.getColor(NotificationsActivity.this, notificationItem.getType() == NotificationItem.NotificationType.announcement.getValue() ? R.color.secondary : com.fentenex.core.R.color.dark));
                    if (holder.text != null)
                        holder.text.setTextColor(ContextCompat.getColor(NotificationsActivity.this, notificationItem.getType() == 31 ? com.fentenex.core.R.color.white : com.fentenex.core.R.color.dark));
                } else {
                    holder.lo.setBackgroundColor(ContextCompat.getColor(NotificationsActivity.this, com.fentenex.core.R.color.grey1));
                    if (holder.name != null)
                        holder.name.setTextColor(ContextCompat.getColor(NotificationsActivity.this, com.fentenex.core.R.color.dark));
                    if (holder.text != null)
                        holder.text.setTextColor(ContextCompat.getColor(NotificationsActivity.this, notificationItem.getType() == 31 ? com.fentenex.core.R.color.white : com.fentenex.core.R.color.grey5));
                }
            }

            // Reached by layouts 0 to 3 after colouring, and whenever the item or holder is null.
            return rowView;
        }

    }

    /**
     * Backs the avatar grid in aggregated rows, showing the item's likes capped at six.
     */
    private class LickAdapter extends BaseAdapter {
        /**
         * A FeedItem built from the notification; its likes list supplies the avatars.
         */
        private FeedItem mFeedItem;

        LickAdapter(FeedItem feedItem) {
            this.mFeedItem = feedItem;
        }

        @Override
        public int getCount() {
            if (mFeedItem != null && mFeedItem.getLikes() != null) {
                // Capping at six matches the overflow label, which counts everyone past six.
                return (mFeedItem.getLikes().size() >= 6 ? mFeedItem.getLikes().subList(0, 6) : mFeedItem.getLikes()).size();
            } else
                return 0;
        }

        @Override
        public Object getItem(int position) {
            // Uses the same six-item cap as getCount, so every position the grid asks for exists.
            return (mFeedItem.getLikes().size() >= 6 ? mFeedItem.getLikes().subList(0, 6) : mFeedItem.getLikes()).get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            final Like like = (Like) getItem(position);
            // The grid's single layout is inflated once and reused, and the image view is looked
            // up again on each call because no holder is kept.
            if (convertView == null) {
                rowView = LayoutInflater.from(NotificationsActivity.this).inflate(R.layout.item_lick_image, parent, false);
            }
            ImageView image = (ImageView) rowView.findViewById(R.id.item_lick_image);


            // Avatars are loaded from "s3_user_url", the liker's id, "/profile/" and the picture
            // id with "_t2.jpg", and cropped to a circle; likes missing either id show the default
            // image.
            if (!TextUtils.isEmpty(like.getUserId()) && !TextUtils.isEmpty(like.getPictureId())) {
                GlideApp.with(NotificationsActivity.this)
                        .asDrawable()
                        .error(R.drawable.bg_placeholder_failed)
                        .placeholder(com.fentenex.core.R.color.transparent)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .circleCrop()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .load(MainActivity.mPreferenceManager.getString("s3_user_url", "") + like.getUserId() + "/profile/" + like.getPictureId() + "_t2.jpg")
                        .into(image);
            } else {
                image.setImageResource(R.drawable.ic_profileimage_feed);
            }

            return rowView;
        }
    }

    /**
     * Caches the row's child views. Each layout fills only the fields it has, so fields such as
     * grid or follow are null outside layouts 2 and 0.
     */
    private static class NotificationsViewHolder {

        public ImageView userImage;
        public ImageView userFlag;
        public ImageView icon;
        public ImageView image;
        public ImageView bottomImage;
        public ImageView imagePlay;
        public FrameLayout imageLO;
        public TextView text;
        public TextView secondaryText;
        public TextView name;
        public GridView grid;
        public TextView time;
        public TextView follow;
        public TextView likeOverflowText;
        public RelativeLayout lo;

    }

    /**
     * Smooth-scrolls to the first row, then 300 ms later jumps to the first row after any header,
     * so the list ends exactly at the top even if the smooth scroll has not finished.
     */
    public void scrollToTop() {

        if (mNotificationsListView != null) {
            mNotificationsListView.smoothScrollToPosition(0);
            mNotificationsListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mNotificationsListView.setSelectionAfterHeaderView();
                }
            }, 300);

        }
    }

    /**
     * Returns an empty, unpaged Notifications object as the adapter's starting data; real items
     * only arrive through onMessageEvent.
     */
    private Notifications generateLastNotifications() {

        List<NotificationItem> notificationItems = new LinkedList<NotificationItem>();

        Notifications notifications = new Notifications();
        notifications.setIsPaged(false);
        // Aggregating an empty list adds nothing; the result is an empty store with its paged flag
        // cleared.
        notifications.addAndAggregateNotifications(notificationItems);

        return notifications;
    }

}
