package com.fentenex.moovz.moovz;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import air.com.interactech.moovz.R;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.crashlytics.android.Crashlytics;
import com.google.android.material.snackbar.Snackbar;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.moovz.managers.DataManager;
import com.fentenex.moovz.model.ChatConversationItem;
import com.fentenex.moovz.model.ConversationItem;
import com.fentenex.moovz.model.ConversationMessage;
import com.fentenex.moovz.model.Event;
import com.fentenex.moovz.model.Events;
import com.fentenex.moovz.model.Feed;
import com.fentenex.moovz.model.FeedItem;
import com.fentenex.moovz.model.GroupItem;
import com.fentenex.moovz.model.GroupSuggestions;
import com.fentenex.moovz.model.HashtagLists;
import com.fentenex.moovz.model.ProfileItem;
import com.fentenex.moovz.model.Profiles;
import com.fentenex.moovz.model.Stories;
import com.fentenex.moovz.model.Story;
import com.fentenex.moovz.model.UpdateItem;
import com.fentenex.moovz.model.UploadMetadata;
import com.fentenex.moovz.utility.ViewPagerFixed;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;
import com.startapp.android.publish.adsCommon.StartAppAd;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity
    extends MoovzBaseActivity{
    /**
     * Link types read from the integer "type" field of Branch referring parameters. onStart opens
     * a screen for the ones its switch lists, and any other value does nothing.
     */
    private final static int INVITE = 1;
    private final static int FEEDITEM = 2;
    private final static int PROFILE = 3;
    private final static int HASHTAG = 4;
    private final static int INVITESCREEN = 5;
    private final static int EDITPROFILE = 6;
    private final static int GROUPSUGGESTIONS = 7;

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Static, so code with no reference to the activity can read it. It is true from onCreate to
     * onDestroy, even when validation sends the user back, and the poll requests updates only
     * while it is true.
     */
    public static boolean ISALIVE = false;


    /**
     * Request codes passed to startActivityForResult. onActivityResult hands every result on to
     * the pager fragments, so those fragments can match against these public values.
     */
    public static final int VIEW_POST_IMAGE_REQUEST = 9307;
    public static final int VIEW_COMMENT_IMAGE_REQUEST = 9308;
    public static final int POST_REQUEST = 9305;
    public static final int STORY_VIEW_REQUEST = 9303;
    public static final int STORY_CREATE_REQUEST = 9304;
    public static final int EXTENDED_FEEDITEM_REQUEST = 9306;
    /** The manifest's unexported alias of this activity, through which the upload error notices open it. */
    public static final String UPLOAD_RETRY = "com.fentenex.moovz.moovz.UploadRetry";

    /**
     * Set when registration validation fails, so that onStart skips the Branch session for an
     * activity that is already leaving.
     */
    boolean isBackToInitialScreen;

    private Toolbar mToolbar;
    private ImageView mABProfile;
    private ImageButton mABSearch;
    private ImageButton mABNotifications;
    private ImageButton mABConversations;
    private TextView mABConversationsBadge;
    private TextView mABNotificationsBadge;
    private TextView mABEventsBadge;
    private TextView mABGamesBadge;
    private ImageButton mABInvite;
    /**
     * Set once the first Events message arrives, whatever it holds.
     */
    public boolean isLoadedEvents;
    private ImageButton mABGames;

    private LinearLayout mBottomNavigationView;
    private CircularProgressBar mProgressBar;

    private ViewPagerFixed mViewPager;
    private PagerAdapter mPagerAdapter;

    /**
     * Index of the page whose tab was last chosen: 0 Feed, 1 Discover, 3 Stories, 4 People. Page 2
     * has no tab. Tab taps compare against it to choose between scrolling to the top and switching
     * page, and the create button uses it to choose between post and story.
     */
    private int mPreviousPosition = 0;

    /**
     * Badge counts. UpdateItem messages overwrite them, and push intents of Type 2, 3 and 4 add
     * one to the notification count between polls.
     */
    private int mNotificationsNum;
    private int mConversationsNum;

    /**
     * Read from "posts_mopub_enabled" in onCreate. It stays false when validation fails.
     */
    private boolean mMopubEnabled;
    private boolean mMopubInitialized;

    private TextView mStoriesTab;
    private TextView mFeedTab;
    private TextView mDiscoverTab;
    private ImageView mCreateTab;
    private TextView mPeopleTab;

    /**
     * Exists only between onResume and the next onPause or onStop. terminateCyclicActions sets it
     * back to null.
     */
    public Handler mMainCyclicHandler;

    /**
     * Data models built in initializeData and given package access. mProfilesViews,
     * mGroupSuggestions, mProfileSuggestions and mHashtagLists are not assigned in this class.
     */
    Stories mStories;
    Feed mFeed;
    Feed mNearbyFeed;
    Feed mDiscoverFeed;
    Feed mThumbFeed;
    Profiles mProfilesViews;
    Profiles mProfilesAroundMe;
    GroupSuggestions mGroupSuggestions;
    Profiles mProfileSuggestions;
    /**
     * Flips on each launch through the "suggested_type_profile" preference, and it chooses
     * suggestion type 24 when true and 23 when false for both mFeed and mDiscoverFeed.
     */
    public boolean isSuggestionProfile;
    HashtagLists mHashtagLists;

    /**
     * Builds the callback given to MoPub.initializeSdk. mMopubInitialized becomes true only once
     * the SDK reports that it has finished.
     */
    private SdkInitializationListener initSdkListener() {
        return new SdkInitializationListener() {
            /* Called once the MoPub SDK initialization has finished. */
            @Override
            public void onInitializationFinished() {
                mMopubInitialized = true;
                // Let listeners know that ads can now be loaded.
                EventBus.getDefault().post(new SystemEvent((short) 410));
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ISALIVE is set before validation, so it is also true for an instance that validation is
        // about to send away.
        super.onCreate(savedInstanceState);
        ISALIVE = true;
        // Clears the launcher icon badge and resets the stored badge count to zero, so counting
        // starts again from zero after each fresh launch.
        ShortcutBadger.removeCount(getApplicationContext());
        mPreferenceManager.setInt("LAUNCHER_BADGE_NUM", 0);
        Fabric.with(new Fabric.Builder(this).kits(new Crashlytics()).debuggable(true).build());

        // registrationValidation comes from the base activity. When it fails, no layout is set and
        // no views are bound, and the activity goes straight back to the initial flow.
        if (registrationValidation()){
            // "first_login" defaults to true, so the very first call passes false to
            // requestUpdateLogin and every later call passes true. The flag is cleared right
            // after.
            boolean isFirstLogin = mPreferenceManager.getBoolean("first_login", true);
            mDataManager.requestUpdateLogin(!isFirstLogin);
            mPreferenceManager.setBoolean("first_login", false);
            // The stored value is read and then its negation is saved. Example: stored false gives
            // false now and stores true, and the next launch gets true and stores false.
            isSuggestionProfile = mPreferenceManager.getBoolean("suggested_type_profile", false);
            mPreferenceManager.setBoolean("suggested_type_profile", !isSuggestionProfile);
            // The layout must be set before initUI, which looks up every view in it.
            setContentView(R.layout.activity_main);

            //MoPub
            mMopubEnabled = mPreferenceManager.getBoolean("posts_mopub_enabled", true);
            // MoPub starts before the UI is built, so isMopubEnabled already holds its final value
            // when the pager fragments are created.
            if (mMopubEnabled) {
                MoPub.setLocationAwareness(MoPub.LocationAwareness.NORMAL);
                SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder("YOUR_MOPUB_AD_UNIT_ID").withLogLevel(MoPubLog.LogLevel.INFO).build();
                MoPub.initializeSdk(this, sdkConfiguration, initSdkListener());
                MoPub.onCreate(this);
            }
            initUI(savedInstanceState);
            initButtons();

            // A restored instance handles its intent again only if the flags equal
            // FLAG_ACTIVITY_NEW_TASK exactly. The test uses ==, so an intent carrying NEW_TASK
            // together with any other flag does not match.
            if (savedInstanceState == null || getIntent().getFlags()==Intent.FLAG_ACTIVITY_NEW_TASK) {
                handleIntent();
            }
        }
        else {
            Log.w(TAG, "Didn't pass Validation , return to InitialFlowActivity");
            isBackToInitialScreen = true;
            backToInitialScreen();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Cancels any pending poll left over from an earlier start. onResume creates a new handler
        // and schedules the poll again.
        terminateCyclicActions();
        // Branch init
        if (!isBackToInitialScreen) {
            Branch branch = Branch.getInstance();
            // The session is given the intent's data Uri. The listener runs once Branch has
            // resolved the link parameters, and it uses getIntent, so it sees the intent stored by
            // onNewIntent.
            branch.initSession(new Branch.BranchReferralInitListener() {
                @Override
                public void onInitFinished(JSONObject referringParams, BranchError error) {
                    if (error == null) {
                        // params are the deep linked params associated with the link that the user clicked before showing up
                        Log.i(TAG, "Branch link : " + referringParams.toString());
                        try {
                            // skip launcher starts
                            String action = getIntent().getAction();
                            // A launcher start carries ACTION_MAIN, and in that case no Branch
                            // parameters are acted on. A null action counts as a link start.
                            if (action == null || !action.equals(Intent.ACTION_MAIN)) {
                                // A missing "type" becomes -1 and falls to the default case. A
                                // "type" that is not a number throws JSONException, which the
                                // catch below logs.
                                int type = referringParams.has("type") ? referringParams.getInt("type") : -1;
                                switch (type) {

                                    case FEEDITEM:
                                        // Each case checks that its key is present before reading
                                        // it, because getString throws on a missing key.
                                        if (referringParams.has("feeditem")) {
                                            Intent intent = new Intent(MainActivity.this,
                                                    ExtendedFeedItemActivity.class);
                                            FeedItem feedItem = new FeedItem();
                                            feedItem.setId(referringParams.getString("feeditem"));
                                            intent.putExtra("FeedItem", feedItem);
                                            startActivity(intent);
                                        }
                                        break;
                                    case INVITE:
                                        if (referringParams.has("invite")) {
                                            String inviteId = referringParams.getString("invite");
                                            // An empty invite id opens nothing.
                                            if (!TextUtils.isEmpty(inviteId)) {
                                                Intent intent = new Intent(MainActivity.this, FirstTimeInviteActivity.class);
                                                intent.putExtra("inviteID", inviteId);
                                                intent.putExtra("isLogged",true);
                                                startActivity(intent);
                                            }
                                        }
                                        break;
                                    case PROFILE:
                                        if (referringParams.has("profile")) {
                                            Intent intent1 = new Intent(MainActivity.this, ProfileActivity.class);
                                            ProfileItem profileItem = new ProfileItem();
                                            profileItem.setUserId(referringParams.getString("profile"));
                                            intent1.putExtra("Profile", profileItem);
                                            startActivity(intent1);
                                        }
                                        break;
                                    case HASHTAG:
                                        if (referringParams.has("hashtag")) {
                                            Intent intent1 = new Intent(MainActivity.this, MomentActivity.class);
                                            intent1.putExtra("HashTag", referringParams.getString("hashtag"));
                                            startActivity(intent1);
                                        }
                                        break;
                                    // INVITESCREEN and GROUPSUGGESTIONS need no parameter, so they
                                    // open their screen without any check.
                                    case INVITESCREEN:
                                        Intent intent1 = new Intent(MainActivity.this, InviteActivity.class);
                                        startActivity(intent1);
                                        break;
                                    case GROUPSUGGESTIONS:
                                        Intent intent2 = new Intent(MainActivity.this, GroupSuggestionActivity.class);
                                        startActivity(intent2);
                                        break;
                                    default:
                                        break;
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.i(TAG, error.getMessage());
                    }
                }
            }, this.getIntent().getData(), this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(mViewPager != null) {
            // Page 2, the Nearby page, has no case, so resuming on it sends no screen hit.
            switch (mViewPager.getCurrentItem()) {
                case 0:
                    googleAnalyticsSendScreen("/m/Feed");
                    break;
                case 1:
                    googleAnalyticsSendScreen("/m/Discover");
                    break;
                case 3:
                    googleAnalyticsSendScreen("/m/Story");
                    break;
                case 4:
                    googleAnalyticsSendScreen("/m/People");
                    break;
            }
        }

        // Schedules the first poll and may request an update at once. Later polls are scheduled
        // only from the UpdateItem handler.
        initCyclicActions();
        // DataManager.isImageChanged is a static flag set outside this class. It is cleared once
        // the options menu has been invalidated, so each change causes one redraw.
        if(DataManager.isImageChanged) {
            ActivityCompat.invalidateOptionsMenu(this);
            DataManager.isImageChanged = false;
        }
    }

    @Override
    protected void onPause() {
        // Stops polling before the base pause, so no update request runs while the activity is not
        // in front.
        terminateCyclicActions();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Calling this again after onPause does nothing, because the first call already set the
        // handler to null.
        terminateCyclicActions();
    }

    @Override
    public void onDestroy() {
        ISALIVE = false;
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.w(TAG, "onNewIntent - intent = " + intent.toString());
        Log.w(TAG, "ACTION_SEND " + Intent.ACTION_SEND.equals(intent.getAction()));
        Log.w(TAG, "ACTION_VIEW " + Intent.ACTION_VIEW.equals(intent.getAction()));
        Log.w(TAG, "intent.getType() " + intent.getType());
        // Replaces the stored intent, so handleIntent and the Branch listener in onStart read this
        // new intent and not the one that first launched the activity.
        setIntent(intent);

        // Types 2, 3 and 4 add one to the notification badge and play a sound at once.
        // handleIntent below then opens the matching screen for the same Type. Type 3 also clears
        // the preference stored under the PostGuid key.
        if (intent.hasExtra("Type")) {
            switch (intent.getIntExtra("Type", 0)) {
                case 2:
                    mNotificationsNum++;
                    invalidateOptionsMenu();
                    mDataManager.playSound(2, -1);
                    break;
                case 3:
                    mNotificationsNum++;
                    invalidateOptionsMenu();
                    mPreferenceManager.setString(intent.getStringExtra("PostGuid"), "");
                    mDataManager.playSound(2, -1);
                    break;
                case 4:
                    mNotificationsNum++;
                    invalidateOptionsMenu();
                    mDataManager.playSound(2, -1);
                    break;
            }
        }

        // Runs for every new intent, whatever the flags, unlike onCreate, which checks them first.
        handleIntent();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (mViewPager!=null) {
            // Saved under "ViewPagerPosition", which initUI reads back into both the pager and
            // mPreviousPosition.
            savedInstanceState.putInt("ViewPagerPosition", mViewPager.getCurrentItem());
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // On any page other than Feed, back returns to page 0 and resets the tab state instead of
        // closing.
        if(mViewPager.getCurrentItem() > 0) {
            mViewPager.setCurrentItem(0, true);
            changeTabVisual(0);
            mPreviousPosition = 0;
        }
        else {
            // "interstitial_enabled" defaults to true. StartAppAd gets the back press before
            // finish in that case. Otherwise the activity just finishes.
            if(mPreferenceManager.getBoolean("interstitial_enabled", true)){
                StartAppAd.onBackPressed(this);
                finish();
            }
            else {
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of requests started by this activity, such as POST_REQUEST, STORY_CREATE_REQUEST
        // and STORY_VIEW_REQUEST, reach the pager fragments only through this loop. Null entries
        // in the fragment list are skipped.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    /**
     * Delivered on the main thread by EventBus. The invite button is shown only when the message
     * holds at least one event. A null message, a null list or an empty list hides it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Events event) {
        isLoadedEvents = true;
        if(mABInvite != null) {
            mABInvite.setVisibility(event != null && event.getEvents() != null && event.getEvents().size() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Counts the conversation badge as unread group messages plus unread direct messages. Example:
     * 2 group and 3 direct give a badge of 5.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdateItem update) {
        mNotificationsNum = update.getUnreadNotifications();
        mConversationsNum = update.getUnreadGroupInbox() + update.getUnreadInbox();
        updateActionBar();
        // Removing the callback first keeps a single poll pending. The next one runs after
        // getNextInterval seconds, so 30 becomes 30000 ms.
        mMainCyclicHandler.removeCallbacks(cyclicRunner);
        mMainCyclicHandler.postDelayed(cyclicRunner, update.getNextInterval()*1000);
    }

    /**
     * Runs once each time it is posted. When the app is in the background, offline or not alive,
     * it skips the request. Nothing posts it again until the next UpdateItem arrives or the
     * activity resumes.
     */
    private Runnable cyclicRunner = new Runnable() {
        @Override
        public void run() {
            if (mDataManager.isAppInForeground() && mDataManager.isOnline() && ISALIVE) {
                mDataManager.requestUpdates();
            }
        }
    };

    /**
     * A new Handler on the main thread. The first poll waits "feed_refresh_interval" seconds,
     * which defaults to 60, so 60000 ms. An immediate request is made as well when the same
     * conditions as cyclicRunner hold.
     */
    private void initCyclicActions () {
        mMainCyclicHandler = new Handler();
        mMainCyclicHandler.postDelayed(cyclicRunner, mPreferenceManager.getInt("feed_refresh_interval", 60) * 1000);
        if (mDataManager.isAppInForeground() && mDataManager.isOnline() && ISALIVE) mDataManager.requestUpdates();
    }

    /**
     * Safe to call any number of times: the null check makes every call after the first do nothing
     * until initCyclicActions runs again.
     */
    private void terminateCyclicActions () {
        if (mMainCyclicHandler != null) {
            mMainCyclicHandler.removeCallbacks(cyclicRunner);
            mMainCyclicHandler = null;
        }
    }

    private void handleIntent() {
        Log.w(TAG, "handleIntent " + getIntent().toString());
        Intent intent = getIntent();
        if(intent == null) {
            return;
        }
        String action = intent.getAction();
        String type = intent.getType();
        Uri uri = intent.getData();

        // Only the first of these extras that is present and not empty is acted on, in this order:
        // invite, feed item, profile, hashtag.
        if (action != null && (action.equals(Intent.ACTION_MAIN) || action.equals(Intent.ACTION_VIEW))) {

            if (intent.hasExtra("inviteID") && !TextUtils.isEmpty(intent.getStringExtra("inviteID"))) {
                String inviteId = intent.getStringExtra("inviteID");
                Intent intent1 = new Intent(this, FirstTimeInviteActivity.class);
                intent1.putExtra("inviteID", inviteId);
                intent1.putExtra("isLogged",true);
                startActivity(intent1);
            }
            else if (intent.hasExtra("feeditemID") && !TextUtils.isEmpty(intent.getStringExtra("feeditemID"))) {
                Intent intent1 = new Intent(this, ExtendedFeedItemActivity.class);
                FeedItem feedItem = new FeedItem();
                feedItem.setId(intent.getStringExtra("feeditemID"));
                intent1.putExtra("FeedItem", feedItem);
                startActivity(intent1);
            }
            else if (intent.hasExtra("profileID") && !TextUtils.isEmpty(intent.getStringExtra("profileID"))) {
                Intent intent1 = new Intent(this, ProfileActivity.class);
                ProfileItem profileItem = new ProfileItem();
                profileItem.setUserId(intent.getStringExtra("profileID"));
                intent1.putExtra("Profile", profileItem);
                startActivity(intent1);
            }
            else if (intent.hasExtra("hashtag") && !TextUtils.isEmpty(intent.getStringExtra("hashtag"))) {
                Intent i = new Intent(MainActivity.this, MomentActivity.class);
                i.putExtra("HashTag", intent.getStringExtra("hashtag"));
                startActivity(i);
            }
            // A launcher start stops here, so it never reaches the URI, Type or share handling
            // below.
            if (action.equals(Intent.ACTION_MAIN)) {
                return;
            }
        }

        // Only VIEW intents with a Uri get here. The host names the screen, and the value is read
        // from the raw encoded query.
        if (action !=null && uri != null && Intent.ACTION_VIEW.equals(action)) {
            String scheme = uri.getScheme();
            String host = uri.getHost();
            String query = uri.getEncodedQuery();
            if (scheme.equals("moovz") && host != null){
                switch (host) {
                    case "invite":
                        if (!TextUtils.isEmpty(query) && query.contains("=") && query.split("=").length>1) {
                            Intent intent1 = new Intent(this, FirstTimeInviteActivity.class);
                            intent1.putExtra("inviteID", query.split("=")[1]);
                            intent1.putExtra("isLogged",true);
                            startActivity(intent1);
                        }
                        break;
                    case "feeditem":
                        if (!TextUtils.isEmpty(query) && query.contains("=") && query.split("=").length>1) {
                            Intent intent1 = new Intent(this, ExtendedFeedItemActivity.class);
                            FeedItem feedItem = new FeedItem();
                            feedItem.setId(query.split("=")[1]);
                            intent1.putExtra("FeedItem", feedItem);
                            startActivity(intent1);
                        }
                        break;
                    case "profile":
                        if (!TextUtils.isEmpty(query) && query.contains("=") && query.split("=").length>1) {
                            Intent intent1 = new Intent(this, ProfileActivity.class);
                            ProfileItem profileItem = new ProfileItem();
                            profileItem.setUserId(query.split("=")[1]);
                            intent1.putExtra("Profile", profileItem);
                            startActivity(intent1);
                        }
                        break;
                    case "hashtag":
                        if (!TextUtils.isEmpty(query) && query.contains("=") && query.split("=").length>1) {
                            Intent i = new Intent(MainActivity.this, MomentActivity.class);
                            i.putExtra("HashTag", query.split("=")[1]);
                            startActivity(i);
                        }
                        break;

                    // These two hosts need no query and open their screen directly. Unknown hosts
                    // do nothing.
                    case "inviteScreen":
                        Intent intent1 = new Intent(this, InviteActivity.class);
                        startActivity(intent1);
                        break;
                    case "groupSuggestions":
                        Intent intent2 = new Intent(MainActivity.this, GroupSuggestionActivity.class);
                        startActivity(intent2);
                        break;
                }
            }
        }

        // Shows the spinner for 3000 ms whenever the Uri contains "bnc.lt". The Branch callback in
        // onStart is what opens the linked screen.
        if(uri != null && uri.toString().contains("bnc.lt")){
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.GONE);
                }
            }, 3000);
        }

        // A "Type" extra takes priority: when it is present, a shared ACTION_SEND payload in the
        // same intent is ignored.
        if (intent.hasExtra("Type")) {
            switch (intent.getIntExtra("Type", 0)) {
                case 1:
                    Intent intent1 = new Intent(MainActivity.this, ChatActivity.class);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // The chat opens from the push fields alone: message text, sender uid and
                    // puid, and user name. The other conversation fields are empty or zero.
                    intent1.putExtra("ConversationItem", new ConversationItem(
                            "",
                            "",
                            intent.getStringExtra("ChatMessageText"),
                            intent.getStringExtra("ChatFromUid"),
                            intent.getStringExtra("ChatFromPUid"),
                            intent.getStringExtra("ChatFromUserName"),
                            "",
                            0,
                            false,
                            "",
                            ""));
                    intent1.putExtra("FilterType", "inbox");
                    startActivity(intent1);
                    break;
                case 2:
                    Intent intent2 = new Intent(MainActivity.this, ExtendedFeedItemActivity.class);
                    // Only the post id and the user's own uid come from the notice. The other
                    // fields are fixed empty, zero or false values, and the date is the current
                    // time formatted by DataManager.FORMATTER. Setting RebuildLayout is what lets
                    // the post screen rebuild from such a bare item.
                    intent2.putExtra("FeedItem", new FeedItem(
                            intent.getStringExtra("PostGuid"),
                            mPreferenceManager.getString("uid", ""),
                            "", "", "", "", "", "", "", "", "",
                            (short)2, (short)1, 0, 0, 0, 0, 0, 0.0F, 1,
                            DataManager.FORMATTER.format(new Date()),
                            new ArrayList(), new ArrayList(),
                            false, false, false, false, new int[0]));
                    intent2.putExtra("FilterType", "inbox");
                    intent2.putExtra("CommentMode", 1);
                    intent2.putExtra("RebuildLayout", true);
                    intent2.putExtra("CommentId", intent.getStringExtra("CommentGuid"));
                    // Clears the preference keyed by this post's id before opening it, which case
                    // 4 does as well.
                    mPreferenceManager.setString(intent.getStringExtra("PostGuid"), "");
                    startActivity(intent2);
                    break;
                case 3:
                    // Opens the follower list for the signed-in user, read from the "uid"
                    // preference, starting at position 0.
                    showFollowersDialog(mPreferenceManager.getString("uid", ""), 0);
                    break;
                case 4:
                    Intent intent3 = new Intent(MainActivity.this, ExtendedFeedItemActivity.class);
                    intent3.putExtra("FeedItem", new FeedItem(
                            intent.getStringExtra("PostGuid"),
                            mPreferenceManager.getString("uid", ""),
                            "", "", "", "", "", "", "", "", "",
                            (short)2, (short)1, 0, 0, 0, 0, 0, 0.0F, 1,
                            DataManager.FORMATTER.format(new Date()),
                            new ArrayList(), new ArrayList(),
                            false, false, false, false, new int[0]));
                    intent3.putExtra("FilterType", "inbox");
                    intent3.putExtra("CommentMode", 3);
                    intent3.putExtra("RebuildLayout", true);
                    intent3.putExtra("CommentId", intent.getStringExtra("CommentGuid"));
                    mPreferenceManager.setString(intent.getStringExtra("PostGuid"), "");
                    startActivity(intent3);
                    break;
                case 5:
                    // A missing "attachment_type" counts as 1, which opens the video screen with
                    // the raw "data" string. Any other value opens nothing.
                    switch (intent.getIntExtra("attachment_type", 1)) {
                        case 1:
                            Intent intent4 = new Intent(MainActivity.this, VideoActivity.class);
                            intent4.putExtra("data", intent.getStringExtra("data"));
                            startActivity(intent4);
                            break;
                    }
                    break;
                // Same as case 4 but without a CommentId and without clearing the stored post
                // preference.
                case 6:
                    Intent intent6 = new Intent(MainActivity.this, ExtendedFeedItemActivity.class);
                    intent6.putExtra("FeedItem", new FeedItem(
                            intent.getStringExtra("PostGuid"),
                            mPreferenceManager.getString("uid", ""),
                            "", "", "", "", "", "", "", "", "",
                            (short)2, (short)1, 0, 0, 0, 0, 0, 0.0F, 1,
                            DataManager.FORMATTER.format(new Date()),
                            new ArrayList(), new ArrayList(),
                            false, false, false, false, new int[0]));
                    intent6.putExtra("FilterType", "inbox");
                    intent6.putExtra("CommentMode", 3);
                    intent6.putExtra("RebuildLayout", true);
                    startActivity(intent6);
                    break;
                case 7:
                    // A group notice with no SubType ends handling here.
                    if (!intent.hasExtra("SubType")) return;
                    // The "closed", "accepted" and "kicked" sub-types are matched but open
                    // nothing, and unknown sub-types fall through the same way.
                    switch (intent.getStringExtra("SubType")) {
                        case "invite":
                            Intent groupInviteIntent = new Intent(MainActivity.this, GroupInviteRequestsActivity.class);
                            groupInviteIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(groupInviteIntent);
                            break;
                        case "join":
                            Intent groupJoinIntent = new Intent(MainActivity.this, GroupJoinRequestsActivity.class);
                            groupJoinIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(groupJoinIntent);
                            break;
                        case "msg":
                            Intent groupConversationIntent = new Intent(MainActivity.this, GroupChatActivity.class);
                            groupConversationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            // Builds a group conversation from the push extras alone. The badge
                            // value defaults to 0, and setting LoadGroup lets the chat screen load
                            // the rest of the group itself.
                            ChatConversationItem chatConversationItem =
                                    new ChatConversationItem(2,
                                            new GroupItem(
                                                    intent.getStringExtra("GroupId"),
                                                    intent.getStringExtra("GroupMessageFromId"),
                                                    null,
                                                    intent.getIntExtra("GroupChatBadgeValue", 0),
                                                    0,
                                                    intent.getStringExtra("GroupImage"),
                                                    intent.getStringExtra("GroupName"),
                                                    "",
                                                    null,null,false,null,null,null,null),
                                            new ConversationItem(
                                                    intent.getStringExtra("GroupId"),
                                                    null,null,null,null,null,null,0,false,null,null),
                                            new ConversationMessage(
                                                    intent.getStringExtra("GroupMessageId"),
                                                    intent.getStringExtra("GroupMessageBody"),
                                                    intent.getStringExtra("GroupMessageType"),
                                                    null,0L,false,false));
                            groupConversationIntent.putExtra("GroupConversation", chatConversationItem);
                            groupConversationIntent.putExtra("LoadGroup", true);
                            startActivity(groupConversationIntent);
                            break;
                        case "closed":
                            break;
                        case "accepted":
                            break;
                        case "kicked":
                            break;
                    }
                    break;
                case 8:
                    Intent intent8 = new Intent(MainActivity.this, ExtendedFeedItemActivity.class);
                    // Unlike the other post notices, the owner id and picture id come from the
                    // intent and not from the signed-in user.
                    intent8.putExtra("FeedItem", new FeedItem(
                            intent.getStringExtra("PostId"),
                            intent.getStringExtra("UserId"),
                            "",
                            intent.getStringExtra("PictureId"),
                            "", "", "", "", "", "", "",
                            (short)2, (short)1, 0, 0, 0, 0, 0, 0.0F, 1,
                            DataManager.FORMATTER.format(new Date()),
                            new ArrayList(), new ArrayList(),
                            false, false, false, false, new int[0]));
                    intent8.putExtra("FilterType", "inbox");
                    intent8.putExtra("CommentMode", 1);
                    intent8.putExtra("RebuildLayout", true);
                    startActivity(intent8);
                    break;
                case 9:
                    googleAnalyticsSendEvent("SawMyProfile", "Open Saw My Profile pageFwd", "Push");
                    startActivity(new Intent(MainActivity.this, ProfileViewsActivity.class));
                    break;
                case 10:
                    // Opened for a result, so the StoryViewActivity result comes back through
                    // onActivityResult to the fragments.
                    Intent intent10 = new Intent(MainActivity.this, StoryViewActivity.class);
                    intent10.putExtra("StoryId", intent.getStringExtra("StoryId"));
                    intent10.putExtra("isRewardStory",true);
                    startActivityForResult(intent10, STORY_VIEW_REQUEST);
                    break;
                case 11:
                    // the story and its upload credentials are taken only from the app's own notice
                    if (intent.getComponent() == null || !UPLOAD_RETRY.equals(intent.getComponent().getClassName()))
                        break;
                    // The Story and the UploadMetadata are read as Serializable extras and passed
                    // directly to DataManager's transfer upload. A Snackbar on the content view
                    // then tells the user the upload has started.
                    Story story = (Story) intent.getSerializableExtra("Story");
                    mDataManager.uploadWithTransferUtility(story, (UploadMetadata) intent.getSerializableExtra("Metadata"));
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.uploading), Snackbar.LENGTH_LONG).show();
                    break;
                case 12:
                    Intent intent12 = new Intent(MainActivity.this, ExtendedEventActivity.class);
                    // An Event built from the id alone. The event screen gets nothing else from
                    // the notice.
                    intent12.putExtra("Event", new Event(intent.getStringExtra("EventId")));
                    startActivity(intent12);
                    break;
                default:
                    break;
            }
        }
        else if (Intent.ACTION_SEND.equals(action) && type != null) {
            // Shared content opens the post composer. text/plain copies EXTRA_TEXT, image types
            // pass the stream Uri with type 2 and video types pass it with type 5. Any other MIME
            // type opens an empty composer.
            Intent intent3 = new Intent(MainActivity.this, PostActivity.class);
            intent3.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if ("text/plain".equals(type)) {
                intent3.putExtra("text", intent.getStringExtra(Intent.EXTRA_TEXT));
            }

            if (type.startsWith("image/")) {
                intent3.putExtra("type", (short)2);
                intent3.setData((Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM));
            }
            else
            if (type.startsWith("video/")) {
                intent3.putExtra("type", (short)5);
                intent3.setData((Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM));
            }
            startActivity(intent3);
        }
    }

    private void initUI(Bundle savedInstanceState) {
        mToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        mABProfile = (ImageView) findViewById(R.id.ab_profile);
        mABSearch = (ImageButton) findViewById(R.id.ab_search);
        mABGames = (ImageButton) findViewById(R.id.ab_games);
        mABNotifications = (ImageButton) findViewById(R.id.ab_notification);
        mABConversations = (ImageButton) findViewById(R.id.ab_conversations);
        mABInvite = (ImageButton) findViewById(R.id.ab_invite);
        mABConversationsBadge = (TextView) findViewById(R.id.ab_conversations_badge);
        mABNotificationsBadge = (TextView) findViewById(R.id.ab_notification_badge);
        mABEventsBadge = (TextView) findViewById(R.id.ab_events_badge);
        mABGamesBadge = (TextView) findViewById(R.id.ab_games_badge);

        mBottomNavigationView = (LinearLayout)findViewById(R.id.main_bottom_navigation);
        mViewPager = (ViewPagerFixed)findViewById(R.id.main_view_pager);
        mProgressBar = (CircularProgressBar) findViewById(R.id.main_circular_progressbar);
        mStoriesTab = (TextView) findViewById(R.id.main_bottom_navigation_stories);
        mFeedTab = (TextView) findViewById(R.id.main_bottom_navigation_feed);
        mDiscoverTab = (TextView) findViewById(R.id.main_bottom_navigation_discover);
        mPeopleTab = (TextView) findViewById(R.id.main_bottom_navigation_people);
        mCreateTab = (ImageView) findViewById(R.id.main_bottom_navigation_create);

        // regular_robo and regular are typefaces from the base activity: Roboto for the tab
        // labels, the other for the badge numbers.
        mStoriesTab.setTypeface(regular_robo);
        mFeedTab.setTypeface(regular_robo);
        mDiscoverTab.setTypeface(regular_robo);
        mPeopleTab.setTypeface(regular_robo);

        mABConversationsBadge.setTypeface(regular);
        mABNotificationsBadge.setTypeface(regular);
        mABEventsBadge.setTypeface(regular);
        mABGamesBadge.setTypeface(regular);

        // Must come before the adapter is set, because the pages it creates may be built at once
        // and expect the models to exist.
        initializeData();
        mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        // With five pages, a limit of 4 on each side keeps every page attached. Switching tabs
        // therefore never recreates a fragment or throws away its scroll state.
        mViewPager.setOffscreenPageLimit(4);
        // Swiping is turned off, so the page changes only through the tab bar and the back button.
        mViewPager.setAllowedSwipeDirection(ViewPagerFixed.SwipeDirection.none);

        int pos = 0;
        if(savedInstanceState != null)
        {
            // Restores the page chosen before the activity was recreated. Without saved state, it
            // opens on page 0, the Feed.
            mPreviousPosition = pos = savedInstanceState.getInt("ViewPagerPosition", 0);
        }

        mViewPager.setCurrentItem(pos, false);
        changeTabVisual(pos);
        updateProfileButton();
        updateActionBar();
    }

    /**
     * Feed and Nearby start with three FeedItems of type -2 and ids "1" to "3", so those lists
     * have content before any data loads. Discover and the thumb feed start empty.
     */
    private void initializeData() {

        List<FeedItem> dummy = new ArrayList<>();
        dummy.add(new FeedItem("1", (short)-2));
        dummy.add(new FeedItem("2", (short)-2));
        dummy.add(new FeedItem("3", (short)-2));

        mStories = new Stories();
        mProfilesAroundMe = new Profiles(new ArrayList(), false, false, 1, 0, (short)3);
        mNearbyFeed = new Feed(dummy, false, 0, 0, 7L, false, false, 4, null, null);
        mFeed = new Feed(dummy, false, 0, 1, 28L, false, true, 1, null, null);
        // Both feeds get the same type, 24 when isSuggestionProfile is true and 23 when it is
        // false, though the two lines write the test in opposite ways.
        mFeed.setSuggestionType(isSuggestionProfile ? (short)24 : (short)23);
        mDiscoverFeed = new Feed(new ArrayList(), false, 0, 1, 27L, false, true, 2, null, null);
        mDiscoverFeed.setSuggestionType(!isSuggestionProfile ? (short)23 : (short)24);
        mThumbFeed = new Feed(new ArrayList(), false, 0, 1, 27L, false, true, 2, null, null);
    }

    private void initButtons()
    {
        // Each tab follows one pattern: tapping the tab already showing scrolls that page's
        // fragment back to the top, and any other tap selects the page and records it in
        // mPreviousPosition.
        mFeedTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current fragment comes from the adapter's setPrimaryItem. The type check
                // skips the scroll when it is still null or belongs to another page.
                Fragment fragment = mPagerAdapter.getCurrentFragment();
                if (mPreviousPosition == 0) {
                    if (fragment != null && fragment instanceof FeedFragment) {
                        ((FeedFragment)fragment).scrollToTop();
                    }
                }
                else
                {
                    changeTabVisual(0);
                    mViewPager.setCurrentItem(0);
                    mPreviousPosition = 0;
                }
            }
        });

        mDiscoverTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = mPagerAdapter.getCurrentFragment();
                if (mPreviousPosition == 1) {
                    if (fragment != null && fragment instanceof DiscoverFragment) {
                        ((DiscoverFragment)fragment).scrollToTopOrBack();
                    }
                }
                else
                {
                    changeTabVisual(1);
                    mViewPager.setCurrentItem(1);
                    mPreviousPosition = 1;
                }
            }
        });

        mStoriesTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = mPagerAdapter.getCurrentFragment();
                if (mPreviousPosition == 3) {
                    if (fragment != null && fragment instanceof StoriesFragment) {
                        ((StoriesFragment)fragment).scrollToTop();
                    }
                }
                else
                {
                    changeTabVisual(3);
                    mViewPager.setCurrentItem(3);
                    mPreviousPosition = 3;
                }
            }
        });

        mPeopleTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = mPagerAdapter.getCurrentFragment();
                if (mPreviousPosition == 4) {
                    if (fragment != null && fragment instanceof PeopleFragment) {
                        ((PeopleFragment)fragment).scrollToTop();
                    }
                }
                else
                {
                    changeTabVisual(4);
                    mViewPager.setCurrentItem(4);
                    mPreviousPosition = 4;
                }
            }
        });

        mCreateTab.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // On Feed or Discover the create button opens the post composer. On Stories or
                // People it plays a sound and opens story capture. Both grow out of the bounds of
                // the bottom bar and return through onActivityResult.
                if (mPreviousPosition == 0 || mPreviousPosition == 1) {
                    googleAnalyticsSendEvent("MainMenu", "Create", "post");
                    Intent intent = new Intent(MainActivity.this, PostActivity.class);
                    ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeScaleUpAnimation(mBottomNavigationView, 0, 0, mBottomNavigationView.getWidth(), mBottomNavigationView.getHeight());
                    ActivityCompat.startActivityForResult(MainActivity.this, intent, POST_REQUEST, optionsCompat.toBundle());
                }
                else {
                    mDataManager.playSound(8, 1);
                    googleAnalyticsSendEvent("MainMenu", "Create", "story");
                    Intent intent = new Intent(MainActivity.this, StoryCreateActivity.class);
                    ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeScaleUpAnimation(mBottomNavigationView, 0, 0, mBottomNavigationView.getWidth(), mBottomNavigationView.getHeight());
                    ActivityCompat.startActivityForResult(MainActivity.this, intent, STORY_CREATE_REQUEST, optionsCompat.toBundle());
                }
            }
        });

        mABProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                googleAnalyticsSendEvent("MainMenu", "MyProfile", null);
                // Builds the user's own profile from the stored uid, picture id, city and country,
                // with the name fixed as "Me" and the other fields set to zero, false or null.
                ProfileItem profileItem = new ProfileItem(
                        mPreferenceManager.getString("uid", ""),
                        "Me",
                        mPreferenceManager.getString("picture_id",""),
                        (short)0,
                        (short)0,
                        (short)0,
                        20,
                        mPreferenceManager.getString("city_code",""),
                        mPreferenceManager.getString("country_code",""),
                        false, false, false, true, false,
                        null,0,0,null,0,0,0,new int[0]
                );
                startActivity(new Intent(MainActivity.this, ProfileMyActivity.class).putExtra("Profile", profileItem));
            }
        });

        mABNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                googleAnalyticsSendEvent("MainMenu", "Notifications", null);
                startActivity(new Intent(MainActivity.this, NotificationsActivity.class));
            }
        });

        mABConversations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                googleAnalyticsSendEvent("MainMenu", "Conversations", null);
                startActivity(new Intent(MainActivity.this, ConversationsActivity.class));
            }
        });

        mABInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                googleAnalyticsSendEvent("MainMenu", "Invite", null);
                startActivity(new Intent(MainActivity.this, InviteActivity.class));
            }
        });

        mABGames.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                googleAnalyticsSendEvent("MainMenu", "games", null);
                startActivity(new Intent(MainActivity.this, GamesActivity.class));
            }
        });

        mABSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                googleAnalyticsSendEvent("MainMenu", "Search", null);
                startActivity(new Intent(MainActivity.this, SearchActivity.class));
            }
        });

        // Only records analytics. mPreviousPosition is kept by the tab handlers, since swiping is
        // turned off. Page 2 reports nothing.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        googleAnalyticsSendEvent("MainMenu", "Feed", null);
                        googleAnalyticsSendScreen("/m/Feed");
                        break;
                    case 1:
                        googleAnalyticsSendEvent("MainMenu", "Discover", null);
                        googleAnalyticsSendScreen("/m/Discover");
                        break;
                    case 3:
                        googleAnalyticsSendEvent("MainMenu", "Story", null);
                        googleAnalyticsSendScreen("/m/Story");
                        break;
                    case 4:
                        googleAnalyticsSendEvent("MainMenu", "People", null);
                        googleAnalyticsSendScreen("/m/People");
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Puts the "on" indicator under the tab for the given page and the "off" one under the rest.
     * For page 2 every tab is off. The create button shows the post icon on pages 0 and 1 and the
     * shutter on the others.
     */
    private void changeTabVisual(int position)
    {
        mFeedTab.setCompoundDrawablesWithIntrinsicBounds(
                0,
                R.drawable.ic_tab_feed,
                0,
                position == 0 ? R.drawable.shape_tab_indicator :
                        R.drawable.shape_tab_indicator_off);
        mDiscoverTab.setCompoundDrawablesWithIntrinsicBounds(
                0,
                R.drawable.ic_tab_discover,
                0,
                position == 1 ? R.drawable.shape_tab_indicator :
                        R.drawable.shape_tab_indicator_off);
        mStoriesTab.setCompoundDrawablesWithIntrinsicBounds(
                0,
                R.drawable.ic_tab_stories,
                0,
                position == 3 ? R.drawable.shape_tab_indicator :
                        R.drawable.shape_tab_indicator_off);
        mPeopleTab.setCompoundDrawablesWithIntrinsicBounds(
                0,
                R.drawable.ic_tab_people,
                0,
                position == 4 ? R.drawable.shape_tab_indicator :
                        R.drawable.shape_tab_indicator_off);

        mCreateTab.setImageResource((position==0 || position==1) ? R.drawable.ic_create_post : R.drawable.button_selector_tab_shutter);
    }

    /**
     * A count of zero or less hides its badge. The games button is hidden every time, whatever the
     * counts.
     */
    private void updateActionBar() {

        if(mNotificationsNum > 0) {
            mABNotificationsBadge.setVisibility(View.VISIBLE);
            mABNotificationsBadge.setText(String.valueOf(mNotificationsNum));
        }
        else {
            mABNotificationsBadge.setVisibility(View.GONE);
        }

        if(mConversationsNum > 0) {
            mABConversationsBadge.setVisibility(View.VISIBLE);
            mABConversationsBadge.setText(String.valueOf(mConversationsNum));
        }
        else {
            mABConversationsBadge.setVisibility(View.GONE);
        }

        mABGames.setVisibility( View.GONE);
    }

    private void updateProfileButton() {
        String uid = mPreferenceManager.getString("uid", "");
        String pictureId = mPreferenceManager.getString("picture_id", "");

        // Without a stored uid or picture id, the profile button shows the default icon and
        // nothing is loaded.
        if(TextUtils.isEmpty(uid) || TextUtils.isEmpty(pictureId)) {
            mABProfile.setImageResource(R.drawable.ic_profileimage_feed);
        }
        else {
            // Loads the 120-pixel picture through Glide with disk caching, a circle crop and a
            // cross-fade. Example: the base URL plus uid "u1" and picture "p9" gives base +
            // "u1/profile/p9_r120.png". The default icon is shown while loading and on error.
            GlideApp.with(this)
                    .asDrawable()
                    .error(R.drawable.ic_profileimage_feed)
                    .placeholder(R.drawable.ic_profileimage_feed)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .circleCrop()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .load( mPreferenceManager.getString("s3_user_url", "") + uid + "/profile/" + pictureId + "_r120.png")
                    .into(mABProfile);
        }
    }

    /**
     * The value read at onCreate. It stays false if validation failed or the preference was off.
     */
    public boolean isMopubEnabled() {
        return mMopubEnabled;
    }

    /**
     * Page order is 0 Feed, 1 Discover, 2 Nearby, 3 Stories and 4 People, matching the tab
     * positions used in changeTabVisual and the click handlers.
     */
    private class PagerAdapter
            extends FragmentStatePagerAdapter {
        private Fragment mCurrentFragment;

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Returns a new fragment on each call. Positions outside 0 to 4 give a FeedFragment.
         */
        @Override
        public Fragment getItem(int position) {
            switch(position)
            {
                case 3:
                    return new StoriesFragment();
                case 1:
                    return new DiscoverFragment();
                case 0:
                    return new FeedFragment();
                case 2:
                    return new NearbyFragment();
                case 4:
                    return new PeopleFragment();

                default:
                    return new FeedFragment();
            }
        }

        @Override
        public int getCount() {
            return 5;
        }

        public Fragment getCurrentFragment() {
            return mCurrentFragment;
        }

        /**
         * Records the fragment of the page now shown, so getCurrentFragment returns null until the
         * pager first sets a primary item.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            if(getCurrentFragment() != object) {
                mCurrentFragment = ((Fragment)object);
            }
            super.setPrimaryItem(container, position, object);
        }
    }
}
