package com.fentenex.moovz.moovz;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.fentenex.moovz.managers.DataManager;
import com.fentenex.moovz.managers.GeneralManager;
import com.fentenex.moovz.managers.PreferenceManager;
import com.fentenex.moovz.model.GroupSuggestion;
import com.fentenex.moovz.model.LikeList;
import com.fentenex.moovz.model.ProfileExtended;
import com.fentenex.moovz.model.Profiles;
import com.fentenex.moovz.model.SystemEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import air.com.interactech.moovz.R;

public class MoovzBaseActivity extends AppCompatActivity

{

    static Typeface bold;
    static Typeface bold_robo;
    static Typeface light;
    static Typeface light_robo;
    static Typeface regular;
    static Typeface regular_robo;
    static Typeface ublack;
    static DataManager mDataManager;
    static GeneralManager mGeneralManager;
    static PreferenceManager mPreferenceManager;
    private static final String TAG = MoovzBaseActivity.class.getSimpleName();
    /**
     * This is static, so the error-message throttle is shared by every activity built on this
     * class.
     */
    private static long mLastCroutonErrorTime = 0;
    private FirebaseAnalytics mFirebaseAnalytics;
    private boolean isLoadingMore;
    private boolean isSpecialTransMode;
    /**
     * This is a short, so incrementing past 32767 wraps to a negative value.
     */
    private short mCurrentPage;
    private CallbackManager mCallbackManager;
    private GroupSuggestion mCurrentGroupSuggestion;
    Dialog mDialog;
    private BaseAdapter mDialogAdapter;
    ShareDialog shareDialog;
    private boolean isShowingUnverifiedEmail = false;

    //EventBus Subscriptions

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(SystemEvent event) {
        switch (event.getEvent()) {

            case 97: {
                Log.e(TAG, "EVENT - SERVER_IN_MAINTENANCE");
                Intent intent = new Intent(MoovzBaseActivity.this, MaintenanceActivity.class);
                // CLEAR_TOP plus finish() removes this screen, so back does not return to it while
                // the server is in maintenance.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
            }

            case 110: {
                Log.w(TAG, "HAS_NEW_VERSION");
                showGeneralDialog(getString(R.string.moovz_update), getString(R.string.new_version_required), getString(R.string.update), getString(R.string.cancel), new Runnable() {
                    @Override
                    public void run() {
                        final String appPackageName = "air.com.interactech.moovz";
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                        startActivity(intent);
                    }
                }, null, false);
                break;
            }

            case 100:
                if (System.currentTimeMillis()-mLastCroutonErrorTime >= 10*1000) {
                    if(mDataManager.isOnline()) {
                        showShutterMessage("", getString(R.string.oops_something_went_wrong), 0, 0, null, null, null);
                    }
                    else {
                        showShutterMessage(getString(R.string.no_internet_connection), "", 0, 0, null, null, null);
                    }
                }
                // The timestamp is refreshed even when the message was suppressed. Errors arriving
                // less than 10 s apart therefore keep postponing the next message. The static
                // timestamp is shared with the 15 s window below and across all instances.
                mLastCroutonErrorTime = System.currentTimeMillis();
                break;

            case 90:
            case 92:
            case 93:
            case 94:
            case 96: {
                if (System.currentTimeMillis()-mLastCroutonErrorTime >= 15*1000) {
                    // POSTING delivers on whichever thread posted the event, so the message is
                    // moved onto the UI thread.
                    MoovzBaseActivity.this.runOnUiThread(new Runnable() {

                        public void run() {
                            showShutterMessage("", getString(R.string.oops_something_went_wrong), 0, 0, null, null, null);
                        }
                    });
                }
                mLastCroutonErrorTime = System.currentTimeMillis();
                break;
            }

            case 91: {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=air.com.interactech.moovz"));
                // The store intent goes to the shutter message and is not started here.
                showShutterMessage("", getString(R.string.update_the_app), 0, 0, null, null, intent);
                break;
            }

            case 95:
                backToLogin(false);
                break;

            case 1:
            case 7:
                // The default of 100 matches none of the milestones (3, 6, 7, 10, 12, 15, 21, 22,
                // 25, 31, 32, 41), so a missing count shows nothing. Several popups can share a
                // count. For example, at 25 the profile-edit message and the delayed rank-us
                // screen can both fire.
                int loginCount = mPreferenceManager.getInt("login_count", 100);
                int emailLoginMaxLimit = mPreferenceManager.getInt("max_unverified_email_logins", 5);

                // The flag is cleared right after showing, so this dialog appears at most once for
                // orientation 3.
                if(mPreferenceManager.getInt("my_orientation", 1) == 3 && mPreferenceManager.getBoolean("first_time_trans_popup", true)) {
                    showTrans1Dialog();
                    mPreferenceManager.setBoolean("first_time_trans_popup", false);
                }

                // The flag keeps a repeated login event on this instance from opening a second
                // verify-email dialog. It only applies to email accounts that are unverified and
                // not signed in through Facebook, at login counts 3 and 6.
                if (!mPreferenceManager.getBoolean("email_verified", true) && !mPreferenceManager.getBoolean("facebook_signedin", false) && !isShowingUnverifiedEmail) {
                    if (loginCount == 3 || loginCount == 6) {
                        showLoginUnverifiedEmailDialog(getString(R.string.verify_your_email), getString(R.string.verify_your_email_popup));
                        isShowingUnverifiedEmail = true;
                    }
                }

                // First follow users popup
                if (mPreferenceManager.getInt("following_count", 0) < 100){
                    if ((loginCount == 21) || (loginCount == 31) || (loginCount == 41)) {
                        showShutterMessage(getString(R.string.you_can_be_more_popular), getString(R.string.follow_more_people), 0, 2, null, null, null);
                    }
                }

                // First profile edit popup
                if (!mPreferenceManager.getBoolean("first_profile_edit", false)) {
                    if ((loginCount == 7) || (loginCount == 15) || (loginCount == 25)) {
                        showShutterMessage(getString(R.string.update_your_profile_details), getString(R.string.your_profile_information_helps_others), 0, 2, null, null, null);
                    }
                }

                // First post popup
                if (!mPreferenceManager.getBoolean("first_post", false)) {
                    if ((loginCount == 12) || (loginCount == 22) || (loginCount == 32)) {
                        showShutterMessage(getString(R.string.how_about_writing_a_post), getString(R.string.youve_not_shared_thoughts_yet), 0, 2, null, null, null);
                    }
                }

                // Each rank-us milestone has its own opt-out flag, and count 10 and count 25 are
                // checked independently. The screen opens 3000 ms later. Any launch failure is
                // only logged.
                if ((loginCount == 10 && mPreferenceManager.getBoolean("show_rankus_st1", true)) || (loginCount == 25 && mPreferenceManager.getBoolean("show_rankus_st2", true))) {
                    // Handler() binds to the calling thread's Looper.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Intent i = new Intent(MoovzBaseActivity.this, RankUs1Activity.class);
                                i.putExtra("showDontAsk", true );
                                ActivityOptionsCompat options = ActivityOptionsCompat.
                                        makeCustomAnimation(MoovzBaseActivity.this, R.anim.dialog_enter_alpha, R.anim.dialog_exit_alpha);
                                ActivityCompat.startActivity(MoovzBaseActivity.this, i, options.toBundle());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 3000);
                }

                // This runs after all milestone checks have read the count. The stored count
                // becomes 1000, which matches none of the milestones below, so no popup repeats
                // until login_count is written again elsewhere.
                mPreferenceManager.setInt("login_count", 1000);

                break;

            case 2:
            case 8:
                // Enum values outside 2 to 11 show nothing.
                switch (event.getEnumValue()) {
                    case 2:
                        showShutterMessage("", getString(R.string.login_error_message1), 0, 0, null, null, null);
                        break;
                    case 3:
                        showGeneralErrorDialog("Login Failed", "TimedLockout", 2);
                        break;
                    case 4:
                        showGeneralErrorDialog("Login Failed", "Lockedout", 0);
                        break;
                    case 5:
                        showGeneralErrorDialog("Login Failed", "InvalidParam", 0);
                        break;
                    case 6:
                        showGeneralErrorDialog("Login Failed", "EmailNotVerified", 0);
                        break;
                    case 7:
                        showGeneralErrorDialog("Login Failed", "Blocked", 0);
                        break;
                    case 8:
                        showGeneralErrorDialog("Login Failed", "Facebook", 0);
                        break;
                    case 9:
                        showGeneralErrorDialog("Facebook", getString(R.string.login_error_message3), 0);
                        break;
                    case 10:
                        showGeneralDialog("Facebook", getString(R.string.you_cannot_add_facebook_account), getString(R.string.dialog_ok), null, null, null, false);
                        break;
                    case 11:
                        showGeneralErrorDialog(getString(R.string.you_cant_login), getString(R.string.send_email_to_support), 2);
                        break;
                }
                break;

            case 71: {
                if (event.getEnumValue() == 4) {
                    showGeneralErrorDialog("Facebook", getString(R.string.login_error_message2), 2);
                }
                break;
            }

            case 3: {
                    backToInitialScreen();
            }
            break;

            case 150: {
                // A negative state is ignored. The suggestion dialog is rebuilt with the new user
                // state only while it is still showing and a suggestion is held.
                if (event.getEnumValue() >= 0 && mDialog != null && mDialog.isShowing() && mCurrentGroupSuggestion != null) {
                    mCurrentGroupSuggestion.setMyUserState(event.getEnumValue());
                    mDialog.dismiss();
                    showGroupSuggestion(mCurrentGroupSuggestion);
                }
            }
            break;

            case 186: {
                Snackbar.make(findViewById(android.R.id.content),
                        getString(R.string.published),
                        Snackbar.LENGTH_LONG).show();
            }
            break;

            case 187: {
                Snackbar.make(findViewById(android.R.id.content),
                        getString(R.string.ohh_no_cant_upload_your_story),
                        Snackbar.LENGTH_LONG).show();
            }
            break;

            case 111:
                startActivity(new Intent(this, UpdateActivity.class));
                // no break: continues with the share request handling below

            case 121: {
                // The extra data is used as the image URL in every share branch below.
                String postUrl = event.getExtraData();
                int shareType = event.getEnumValue();
                Intent shareIntent;
                String inviteBranchURL;

                switch (shareType) {

                    case 6:
                        inviteBranchURL = mDataManager.getInviteBranchURL("facebook");
                        ShareLinkContent shareLinkContent =
                                new ShareLinkContent.Builder()
                                        .setContentUrl(Uri.parse(inviteBranchURL))
                                        .setContentDescription(
                                                mPreferenceManager.getString("invite_text", "") +"\n" + inviteBranchURL)
                                        .setContentTitle("Join Moovz")
                                        .setImageUrl(Uri.parse(postUrl))
                                        .build();
                        // AUTOMATIC lets the Facebook SDK choose how the share dialog is
                        // presented.
                        shareDialog.show(shareLinkContent, ShareDialog.Mode.AUTOMATIC);
                        googleAnalyticsSendEvent("Settings", "InviteFriends", "Facebook");
                        break;

                    case 5:
                        inviteBranchURL = mDataManager.getInviteBranchURL("facebook_messenger");
                        new MessageDialog(this).show(new ShareLinkContent.Builder()
                                .setContentUrl(Uri.parse(inviteBranchURL))
                                .setContentDescription(
                                        mPreferenceManager.getString("invite_text", "") +"\n" +inviteBranchURL)
                                .setContentTitle("Join Moovz")
                                .setImageUrl(Uri.parse(postUrl))
                                .build());
                        googleAnalyticsSendEvent("Settings", "InviteFriends", "Messenger");
                        break;
                    case 8:
                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("image/*");
                        shareIntent.setPackage("com.twitter.android");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, mPreferenceManager.getString("invite_text", "") +"\n" + mDataManager.getInviteBranchURL("twitter"));
                        addImageStream(shareIntent, postUrl, false);
                        googleAnalyticsSendEvent("Settings", "InviteFriends", "Twitter");
                        break;
                    case 9:
                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("image/*");
                        shareIntent.setPackage("com.tumblr");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, mPreferenceManager.getString("invite_text", "") +"\n" + mDataManager.getInviteBranchURL("tumblr"));
                        addImageStream(shareIntent, postUrl, false);
                        googleAnalyticsSendEvent("Settings", "InviteFriends", "Tumblr");
                        break;
                    case 1:
                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("image/*");
                        shareIntent.setPackage("com.whatsapp");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, mPreferenceManager.getString("invite_text", "") +"\n" + mDataManager.getInviteBranchURL("whatsapp"));
                        addImageStream(shareIntent, postUrl, false);
                        googleAnalyticsSendEvent("Settings", "InviteFriends", "WhatsApp");
                        break;
                    case 7:
                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("image/*");
                        shareIntent.setPackage("com.google.android.apps.plus");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, mPreferenceManager.getString("invite_text", "") +"\n" + mDataManager.getInviteBranchURL("google_plus"));
                        // Only this branch passes true to addImageStream.
                        addImageStream(shareIntent, postUrl, true);
                        googleAnalyticsSendEvent("Settings", "InviteFriends", "Google+");
                        break;

                    case 10:
                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("image/*");
                        shareIntent.setPackage("com.snapchat.android");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, mPreferenceManager.getString("invite_text", "") +"\n" + mDataManager.getInviteBranchURL("snapchat"));
                        addImageStream(shareIntent, postUrl, false);
                        googleAnalyticsSendEvent("Settings", "InviteFriends", "Snapchat");
                        break;
                    case 11:
                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("image/*");
                        shareIntent.setPackage("com.instagram.android");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, mPreferenceManager.getString("invite_text", "") +"\n" + mDataManager.getInviteBranchURL("instagram"));
                        addImageStream(shareIntent, postUrl, false);
                        googleAnalyticsSendEvent("Settings", "InviteFriends", "Instagram");
                    break;

                    case 2:
                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("image/*");
                        shareIntent.setPackage("com.tencent.mm");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, mPreferenceManager.getString("invite_text", "") +"\n" + mDataManager.getInviteBranchURL("wechat"));
                        addImageStream(shareIntent, postUrl, false);
                        googleAnalyticsSendEvent("Settings", "InviteFriends", "WeChat");
                        break;
                }
            }
            break;
        }
        // Every SystemEvent is removed from the sticky cache once handled, including codes with no
        // case here. So a sticky event reaches only the first subscriber that processes it, and an
        // activity registered later does not see it again.
        EventBus.getDefault().removeStickyEvent(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(LikeList list) {
        Log.e(TAG, "requestLicksList onMessageEvent "+list.getLicks().size()+" "+list.getLicks());
        if(mDialog != null && mDialog.isShowing() && mDialogAdapter != null && mDialogAdapter instanceof LickAdapter && list.getLicks() != null) {
            if (list.getLicks().size() > 0) {
                // The page advances and loading re-arms only when the adapter reports a positive
                // start count. An empty page or a zero count leaves isLoadingMore set.
                int startCount = ((LickAdapter) mDialogAdapter).updateLickList(list.getLicks());
                if (startCount > 0) {
                    mCurrentPage++;
                    isLoadingMore = false;
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ProfileExtended profileExtended) {
        if (profileExtended != null) {
            // While special mode is on, every extended profile received is rewritten with
            // orientation 7 and sent back as an update.
            if (isSpecialTransMode) {
                profileExtended.setOrientation(7);
                mDataManager.requestUpdateProfileExtended(profileExtended);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Profiles profiles) {
        if(profiles != null && mDialog != null && mDialog.isShowing() && mDialogAdapter != null && mDialogAdapter instanceof FollowAdapter) {
            ((FollowAdapter) mDialogAdapter).updateProfileList(profiles.getProfiles());
            // Unlike the like list, the page advances even when the result is empty. Only a
            // non-empty result clears isLoadingMore.
            mCurrentPage++;
            if (profiles.getProfiles() != null && profiles.getProfiles().size() > 0) {
                isLoadingMore = false;
                TextView followTitle = mDialog.findViewById(R.id.dialog_follow_title);
                if (followTitle != null) {
                    // Filters other than 7, 8 and 9 leave the title as it was.
                    switch (profiles.getFilter()) {
                        case 7:
                            followTitle.setText(profiles.getTotalProfilesNum() + " " + getString(R.string.followers));
                            break;
                        case 8:
                            followTitle.setText(profiles.getTotalProfilesNum() + " " + getString(R.string.following));
                            break;
                        case 9:
                            followTitle.setText(getString(R.string.blocked));
                            break;
                    }
                }
            }
        }
    }

    /**
     * The managers are static, so each activity that runs this overwrites the shared references.
     * The callback manager is kept if it already exists, so repeated calls on one instance reuse
     * it. A new share dialog is still registered each time.
     */
    private void initManagers() {
        mGeneralManager = GeneralManager.getInstance(this);
        mDataManager = DataManager.getInstance(this);
        mPreferenceManager = mDataManager.getPreferenceManager();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        if(mCallbackManager == null)
            mCallbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
        // These share callbacks only log. No result is reported back to the caller.
        shareDialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Log.e(TAG,result.toString());
            }

            @Override
            public void onCancel() {
                Log.e(TAG,"oncancel");
            }

            @Override
            public void onError(FacebookException e) {
                Log.e(TAG,e.toString());
            }
        });
    }

    /**
     * The typefaces are static and reloaded from assets on every call, replacing those any other
     * instance set.
     */
    private void initUI() {
        regular = Typeface.createFromAsset(getAssets(), "fonts/phoenicastd_regular.otf");
        bold= Typeface.createFromAsset(getAssets(), "fonts/phoenicastd_bold.otf");
        ublack = Typeface.createFromAsset(getAssets(), "fonts/phoenicastd_ublack.otf");
        light = Typeface.createFromAsset(getAssets(), "fonts/phoenicastd_light.otf");
        regular_robo = Typeface.createFromAsset(getAssets(), "fonts/robotoslab_regular.ttf");
        light_robo = Typeface.createFromAsset(getAssets(), "fonts/robotoslab_light.ttf");
        bold_robo = Typeface.createFromAsset(getAssets(), "fonts/robotoslab_bold.ttf");
    }

    /**
     * Requires initManagers to have run first, since mFirebaseAnalytics is assigned only there.
     */
    public void googleAnalyticsSetProperty(String propertyName, String categoryName) {
        Log.d(TAG, "googleAnalyticsSetProperty property = "+categoryName);
        mFirebaseAnalytics.setUserProperty(propertyName, categoryName);
    }

    public void googleAnalyticsSendScreen(String screenName) {
        Log.d(TAG, "googleAnalyticsSendScreen screenName = "+screenName);
        mFirebaseAnalytics.setCurrentScreen(this, screenName, null /* class override */);
    }

    /**
     * The category becomes the Firebase event name, and action and label are sent as parameters.
     * For example, ("Settings", "InviteFriends", "WhatsApp") logs event "Settings" with action
     * "InviteFriends" and label "WhatsApp".
     */
    public void googleAnalyticsSendEvent(String category, String action, String label) {
        Log.d(TAG, "googleAnalyticsSendEvent category = "+category+" action ="+action+" label ="+label);
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString("label", label);
        mFirebaseAnalytics.logEvent(category, bundle);
    }

}
