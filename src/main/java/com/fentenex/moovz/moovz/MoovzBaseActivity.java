/*
 * Base activity that the app's screens extend: it loads shared managers and typefaces in onCreate,
 * and for as long as the screen is resumed it listens both on EventBus and on a local broadcast
 * receiver. Notification broadcasts become "shutter" messages, which are custom views hosted in a
 * top snackbar, and system events become navigation, dialogs, throttled error shutters or share
 * flows. Every dialog built here is stored in the single field mDialog, so click, dismiss and
 * lifecycle code always act on the dialog created last. The paged list dialogs (likes, reposts,
 * followers, following, blocked, story viewers) request pages through DataManager. The pages come
 * back as LikeList or Profiles events, which the matching handlers append to mDialogAdapter while
 * mCurrentPage and isLoadingMore track paging. Static helpers build media URL suffixes, pick
 * aspect-ratio codes and format counts, and instance helpers cover analytics, permissions,
 * settings screens and keyboard handling.
 */
package com.fentenex.moovz.moovz;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.facebook.CallbackManager;
import com.facebook.share.widget.ShareDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.fentenex.core.managers.RestDataManager;
import com.fentenex.moovz.managers.DataManager;
import com.fentenex.moovz.managers.GeneralManager;
import com.fentenex.moovz.managers.PreferenceManager;
import com.fentenex.moovz.model.GroupSuggestion;

import air.com.interactech.moovz.R;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import com.androidadvance.topsnackbar.TSnackbar;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;
import com.fentenex.moovz.model.ChatConversationItem;
import com.fentenex.moovz.model.Comment;
import com.fentenex.moovz.model.ConversationItem;
import com.fentenex.moovz.model.ConversationMessage;
import com.fentenex.moovz.model.Country;
import com.fentenex.moovz.model.Event;
import com.fentenex.moovz.model.FeedItem;
import com.fentenex.moovz.model.GroupItem;
import com.fentenex.core.model.GroupMedia;
import com.fentenex.moovz.model.Like;
import com.fentenex.moovz.model.LikeList;
import com.fentenex.moovz.model.ProfileExtended;
import com.fentenex.moovz.model.ProfileItem;
import com.fentenex.moovz.model.Profiles;
import com.fentenex.moovz.model.SystemEvent;
import com.fentenex.moovz.model.UserLink;
import com.fentenex.moovz.utility.FlipImageView;
import com.fentenex.moovz.utility.jazzylistview.JazzyListView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.snackbar.Snackbar;
import com.ironsource.mediationsdk.IronSource;
import com.mopub.nativeads.FacebookAdRenderer;
import com.mopub.nativeads.GooglePlayServicesAdRenderer;
import com.mopub.nativeads.MediaViewBinder;
import com.mopub.nativeads.MoPubRecyclerAdapter;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.MoPubVideoNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MoovzBaseActivity extends AppCompatActivity{
	
	private static final String TAG = MoovzBaseActivity.class.getSimpleName();
	/**
	 * Request codes for camera, gallery and video results. They are public so subclasses can match
	 * them in onActivityResult; no method in this class starts an activity with them.
	 */
	public static final int CAMERA_REQUEST = 68;
	public static final int GALLERY_REQUEST = 67;
	public static final int VIDEO_REQUEST = 69;
	
	/**
	 * Built once at class load by appending the path to the base URL of the build (the value
	 * RestDataManager takes as BASE_URL, which is not set yet when this class loads).
	 */
	public  static final String TERMS_URL = air.com.interactech.moovz.BuildConfig.BASE_URL + "/m/terms";
	/**
	 * Built the same way as TERMS_URL, with a different path appended to the same base URL.
	 */
	public  static final String PRIVACY_URL = air.com.interactech.moovz.BuildConfig.BASE_URL + "/m/privacy";

    public static final int AVIARY_REQUESTCODE = 7892;

    /**
     * Share-target codes. In onMessageEvent, the 121 branch switches on the literals 6, 5, 8, 9,
     * 1, 7, 10, 11 and 2, which equal FACEBOOK, FACEBOOK_MESSENGER, TWITTER, TUMBLR, WHATSAPP,
     * GOOGLEPLUS, SNAPCHAT, INSTAGRAM and WECHAT. Changing a value here does not change that
     * switch, and GENERAL_SHARE, SMS and IMESSAGE have no case there.
     */
    public static final int GENERAL_SHARE = 12;
    public static final int SMS = 3;
    public static final int WHATSAPP = 1;
    public static final int WECHAT = 2;
    public static final int IMESSAGE = 4;
    public static final int FACEBOOK_MESSENGER = 5;
    public static final int FACEBOOK = 6;
    public static final int GOOGLEPLUS = 7;
    public static final int TWITTER = 8;
    public static final int TUMBLR = 9;
    public static final int SNAPCHAT = 10;
    public static final int INSTAGRAM = 11;

	
	/**
	 * Same value as the literal checkPlayServices passes to getErrorDialog. The constant itself is
	 * not referenced there.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 7891;
	public static final int MY_PERMISSIONS_REQUEST_LOCATION_FINE = 7;
	public static final int MY_PERMISSIONS_REQUEST_STORAGE= 8;
	public static final int MY_PERMISSIONS_REQUEST_CAMERA = 9;
	public static final int MY_PERMISSIONS_REQUEST_AUDIO = 10;
    /**
     * Same value as the request code that isPermissionGrantedOrRequest and
     * isMultiPermissionGrantedOrRequest pass as a literal. A subclass matching
     * onRequestPermissionsResult against this constant therefore sees results from both helpers.
     */
    public static final int MY_PERMISSIONS_REQUEST = 11;
	public static final int EXTERNAL_STORAGE_UNAVAILABLE = 111;
	
	/**
	 * Same value as the page size that the like and repost dialogs pass as the literal 60 when
	 * they request a page.
	 */
	private static final short DEFAULT_PAGE_SIZE = 60;
	static final short PROFILE_ELEMENTS_TO_LOAD = 60;

	/**
	 * Shutter styles. The switch in showShutterMessage uses the literals 0 to 12 in the same
	 * order: 0 error, 2 and 3 chat, 4 comment, 5 follow, 6 share, 7 mention, 8 group, 9 birthday,
	 * 10 profile view, 11 story reward and 12 event.
	 */
	public static final int CROUTON_ERROR = 0;
	public static final int CROUTON_ANNOUNCEMEMT = 1;
	public static final int CROUTON_ACTION = 2;
	public static final int CROUTON_CHAT = 3;
	public static final int CROUTON_COMMENT = 4;
	public static final int CROUTON_FOLLOWING = 5;

	public static final int CROUTON_SHARED = 6;
	public static final int CROUTON_MENTIONED = 7;
	public static final int CROUTON_GROUP = 8;
	public static final int CROUTON_BIRTHDAY = 9;
	public static final int CROUTON_TRACK = 10;

	public static final int CROUTON_STORY = 11;
	public static final int CROUTON_EVENT = 12;


	protected static final int MINIMUM_THUMBNAIL_WIDTH = 200;
	protected static final int MINIMUM_THUMBNAIL_HEIGHT = 200;

	/**
	 * Static, so one value is shared by every instance of every subclass while the process lives.
	 *
	 * This is static, so the error-message throttle is shared by every activity built on this
	 * class.
	 *
	 * Static, so the value is shared across activities. The shutter's close button sets it back to
	 * 0.
	 */
	private static long mLastCroutonErrorTime = 0;
	/**
	 * Values that calcRatio returns: 1 when the image is at least 4:3 tall, 2 for square-ish or
	 * invalid sizes, 3 for landscape.
	 */
	public static final int IMAGE_RATIO_34 = 1;
	public static final int IMAGE_RATIO_11 = 2;
	public static final int IMAGE_RATIO_43 = 3;

	/**
	 * Action codes that showGeneralErrorDialog runs on dismiss. 0 does nothing, 1 finishes this
	 * activity and 2 calls backToLogin(true); ACTION_REQUEST_AVIARY has no case there.
	 */
	public static final int ACTION_NONE = 0;
	public static final int ACTION_FINISH = 1;
	public static final int ACTION_RETURN_TO_LOGIN = 2;
    public static final int ACTION_REQUEST_AVIARY = 100;

	/**
	 * Set by initManagers on every onCreate from the DataManager singleton. Static, so the
	 * shutter, dialog and adapter code of every screen reads it without a null check.
	 */
	static PreferenceManager mPreferenceManager;

	/**
	 * Reassigned from GeneralManager.getInstance on every onCreate and shared by all subclasses.
	 */
	static GeneralManager mGeneralManager;

	/**
	 * Equals the 10000 ms duration passed as a literal to TSnackbar.make in showShutterMessage.
	 */
	private static final int SNACKBAR_DURATION = 10000;
	public static final int WEBVIEW_ANIMATION_TIME = 400;
	public static final int WEBVIEW_ANIMATION_Y_DISTANCE = 800;

	/**
	 * Set once the login handler has opened either the verify-email dialog or the blocking resend
	 * screen. Nothing in this class clears it, so each activity instance prompts at most once.
	 */
	private boolean isShowingUnverifiedEmail = false;
	public static final int IMAGE_CROP_SIZE = 1024;

	public static final int GROUP_REQUEST = 9307;

	/**
	 * Guards load-more so only one extra page request is sent while it stays true. In this class
	 * it is only ever set, never cleared.
	 *
	 * Set to true by the scroll listeners right after they request more items, so later scroll
	 * events send no duplicate request while it stays true. In this class only the show methods
	 * clear it.
	 */
	private boolean isLoadingMore;
	/**
	 * This is a short, so incrementing past 32767 wraps to a negative value.
	 *
	 * Page index shared by all three list dialogs. Each dialog resets it to 0 before its first
	 * request, so opening a new dialog restarts paging.
	 *
	 * Page index and loading flag are shared by all list dialogs. Each paged dialog resets them
	 * when it opens, so two paged dialogs must not be active at the same time.
	 */
	private short mCurrentPage;

    public static final int GLIDE_PRELOAD_VALUE = 4;

    /**
     * Per-instance analytics handle assigned in initManagers. The googleAnalytics* helpers use it
     * directly, so they must not be called before onCreate has run.
     */
    private FirebaseAnalytics mFirebaseAnalytics;


	/**
	 * Shared by every screen and used in onResume and onPause without a null check, so both must
	 * be assigned before the first screen resumes.
	 *
	 * Shared by every instance of this activity and used as soon as a dialog opens, so these
	 * fields must be set before any show method is called.
	 */
	static DataManager mDataManager;

	/**
	 * Turned on only by the OK button of showTrans2Dialog, before it asks for the extended
	 * profile. While true, the ProfileExtended handler rewrites the orientation and sends the
	 * profile back, and nothing here turns it off again.
	 */
	private boolean isSpecialTransMode;
	/**
	 * Click and dismiss handlers read this field when they run, so they act on whichever dialog
	 * this activity created last.
	 *
	 * Holds only the most recently built dialog. Each show method replaces it, and the click
	 * listeners read this field at click time, not the instance they were created with.
	 *
	 * Every show method here replaces this field, so a dismiss call made from a listener closes
	 * whichever dialog was assigned last, not necessarily the one that owns the listener.
	 */
	Dialog mDialog;
	/**
	 * Adapter of the list dialog opened last. The LikeList and Profiles handlers check its runtime
	 * type with instanceof, so a page only lands in the dialog whose adapter type matches.
	 */
	private BaseAdapter mDialogAdapter;
	/**
	 * Created anew in every onResume and unregistered in onPause, so registration and
	 * unregistration must stay paired across the lifecycle.
	 */
	private BroadcastReceiver mSeserviceReceiver;

	/**
	 * Static, so each typeface is shared by all activities.
	 *
	 * regular, bold: Static, so one pair of faces is shared by every activity. Until they are assigned they are
	 * null, and TextView.setTypeface(null) falls back to the default face.
	 */
	static Typeface regular, light, ublack, bold;

	/**
	 * Second font family, loaded in initUI next to the first set. Being static, it is also
	 * reloaded on every onCreate.
	 */
	static Typeface regular_robo, light_robo, bold_robo;

	/**
	 * Created and bound to mCallbackManager in initManagers. The share paths call show on it
	 * without a null check.
	 */
	ShareDialog shareDialog;

	/**
	 * Created only when still null, so it survives repeated initManagers calls on one instance.
	 * onActivityResult forwards every result to it so the share dialog's callback receives its
	 * outcome.
	 */
	private CallbackManager mCallbackManager;

	/**
	 * Last suggestion shown by showGroupSuggestion. SystemEvent 150 updates its user state and
	 * rebuilds the dialog from it.
	 */
	private GroupSuggestion mCurrentGroupSuggestion;

	/**
	 * Managers come first because initUI and later code read the static manager fields. On API 21
	 * and up the window draws its own status bar background, the translucent flag is cleared, and
	 * the bar takes the primary color.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        initManagers();
        initUI();
        initButtons();
		// Below API 21 the window keeps its theme's status bar, since setStatusBarColor does not
		// exist there.
		if (Build.VERSION.SDK_INT >= 21 ) {
			Window window = getWindow();

			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(ContextCompat.getColor(this, R.color.primary));
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}


    /**
     * Registers this instance with EventBus, flags the app as foreground, notifies the ad SDK and
     * installs the notification receiver. onPause undoes each step, so only the resumed screen
     * shows shutters or handles events.
     */
    @Override
    protected void onResume() {
        super.onResume();

        EventBus.getDefault().register(this);

        // onPause sets this flag back to false. DataManager can therefore tell whether a screen is
        // in front between the two calls.
        mDataManager.setAppInForeground(true);

        // Lifecycle hook for the ad SDK, paired with IronSource.onPause in onPause.
        IronSource.onResume(this);

        //receive service broadcasts about incoming notifications and show them as shutter messages
        IntentFilter filter = new IntentFilter("com.fentenex.moovz.SERVICE_BROADCAST");
        // The receiver listens only on LocalBroadcastManager, so only broadcasts sent inside this
        // process with this action can reach it.
        filter.addCategory("com.fentenex.moovz.MOOVZBASE");
        // Dispatches on the int extra "Type", which defaults to 0 and has no branch. Each handled
        // type plays a sound, builds the screen to open when the shutter is tapped, and calls
        // showShutterMessage with a style code. Types not listed produce nothing.
        mSeserviceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // A broadcast without an intent carries no extras to dispatch on, so it is dropped
                // here before any lookup.
                if (intent == null) {
                    return; // Ignore invalid broadcasts
                }

                // Reuses the incoming intent as the tap target, only retargeting its component to
                // VideoActivity, so every extra of the broadcast reaches that screen unchanged. It
                // is shown with shutter style 1.
                if(intent.hasExtra("Type") && intent.getIntExtra("Type", 0) == 5){ //announcement
                    intent.setClass(MoovzBaseActivity.this, VideoActivity.class);
                    showShutterMessage(intent.getStringExtra("title"), intent.getStringExtra("text"), R.drawable.ic_megaphone, 1, null, null, intent);

                }
                else if(intent.hasExtra("Type") && intent.getIntExtra("Type", 0) == 1){//incoming message from a user

                    // Every user-message shutter plays the same sound with the same two arguments
                    // before the shutter is built.
                    mDataManager.playSound(1, 1);

                    // The chat screen receives a ConversationItem filled only with the message
                    // text, sender ids and sender name. All other fields are blank, zero or false.
                    // SINGLE_TOP makes an existing chat screen at the top of the task receive the
                    // intent instead of stacking a second one.
                    Intent intent2 = new Intent(MoovzBaseActivity.this, ChatActivity.class);
                    intent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent2.putExtra("ConversationItem", new ConversationItem(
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
                            ""
                            ));
                    intent2.putExtra("FilterType", "inbox");

                    // The avatar URL is the stored user base URL, then the sender uid,
                    // "/profile/", the picture id and "_r120.png". For example, base "B/", uid
                    // "u1" and picture "p9" give "B/u1/profile/p9_r120.png". ChatMessageType picks
                    // the small chat icon inside showShutterMessage.
                    showShutterMessage(intent.getStringExtra("ChatMessageTitle"), intent.getStringExtra("ChatMessageText"), -1, 3, intent.getStringExtra("ChatMessageType"), mPreferenceManager.getString("s3_user_url", "") + intent.getStringExtra("ChatFromUid") + "/profile/" + intent.getStringExtra("ChatFromPUid") + "_r120.png", intent2);
                }
                else if (intent.hasExtra("Type") && intent.getIntExtra("Type", 0) == 7){ //group notification

                    mDataManager.playSound(1, 1);

                    // SubType arrives as a string and is first mapped to 0–5 so the second switch
                    // can branch on ints. An unknown string maps to -1 and shows nothing, although
                    // the sound above has already played.
                    if(intent.hasExtra("SubType")) {
                        // 0 invite, 1 join request, 2 removed, 3 accepted, 4 closed, 5 message
                        int subtype;
                        switch (intent.getStringExtra("SubType")) {
                            case "invite": {
                                subtype = 0;
                                break;
                            }
                            case "join": {
                                subtype = 1;
                                break;
                            }
                            case "kicked": {
                                subtype = 2;
                                break;
                            }
                            case "accepted": {
                                subtype = 3;
                                break;
                            }
                            case "closed": {
                                subtype = 4;
                                break;
                            }
                            case "msg": {
                                subtype = 5;
                                break;
                            }
                            default: {
                                subtype = -1;
                            }
                        }

                        // Each subtype picks its own tap target and icon, and all of them use
                        // group shutter style 8. The text comes from a format string filled with
                        // the group name and, for join and accept, the sender name.
                        switch (subtype) {
                            case 0: {
                                Intent intent2 = new Intent(MoovzBaseActivity.this, GroupInviteRequestsActivity.class);
                                intent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                showShutterMessage(intent.getStringExtra("GroupMessageFromName"), String.format(getString(R.string.sent_you_invitation_to_join), intent.getStringExtra("GroupName")), R.drawable.ic_shutter_message_group, 8, intent.getStringExtra("ChatMessageType"), mPreferenceManager.getString("s3_user_url", "") + intent.getStringExtra("GroupMessageFromId") + "/profile/" + intent.getStringExtra("GroupMessageFromImage") + "_r120.png", intent2);
                                break;
                            }
                            case 1: {
                                Intent intent2 = new Intent(MoovzBaseActivity.this, GroupJoinRequestsActivity.class);
                                intent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                showShutterMessage(intent.getStringExtra("GroupMessageFromName"), String.format(getString(R.string.username_asked_to_join), intent.getStringExtra("GroupMessageFromName"), intent.getStringExtra("GroupName")), R.drawable.ic_shutter_message_group, 8, intent.getStringExtra("ChatMessageType"), mPreferenceManager.getString("s3_user_url", "") + intent.getStringExtra("GroupMessageFromId") + "/profile/" + intent.getStringExtra("GroupMessageFromImage") + "_r120.png", intent2);
                                break;
                            }
                            case 2: {
                                // Removal has no tap target (null), so tapping only closes the
                                // shutter. A SystemEvent carrying code 138 and the group id is
                                // then posted so other subscribers can react to the removal.
                                showShutterMessage(intent.getStringExtra("GroupMessageFromName"), String.format(getString(R.string.the_admin_removed_you_name), intent.getStringExtra("GroupName")), R.drawable.ic_shutter_removed_from_group, 8, intent.getStringExtra("ChatMessageType"), mPreferenceManager.getString("s3_user_url", "") + intent.getStringExtra("GroupMessageFromId") + "/profile/" + intent.getStringExtra("GroupMessageFromImage") + "_r120.png", null);
                                EventBus.getDefault().post(new SystemEvent((short) 138, intent.getStringExtra("GroupId")));
                                break;
                            }
                            case 3: {
                                Intent intent2 = new Intent(MoovzBaseActivity.this, GroupChatActivity.class);
                                intent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                // Builds a GroupItem from the broadcast extras, with the badge
                                // count defaulting to 0 when "GroupChatBadgeValue" is missing. The
                                // ConversationItem and ConversationMessage beside it carry only
                                // the group id and message fields, and all three are wrapped in
                                // one ChatConversationItem for GroupChatActivity.
                                GroupItem groupItem = new GroupItem(intent.getStringExtra("GroupId"), intent.getStringExtra("GroupMessageFromId"), null, intent.getIntExtra("GroupChatBadgeValue", 0), 0, intent.getStringExtra("GroupImage"), intent.getStringExtra("GroupName"), "", null, null, false,null,null,null,null);
                                ConversationItem conversationItem = new ConversationItem(intent.getStringExtra("GroupId"), null, null, null, null, null, null, 0, false, null, null);
                                ConversationMessage conversationMessage = new ConversationMessage(intent.getStringExtra("GroupMessageId"), intent.getStringExtra("GroupMessageBody"), intent.getStringExtra("GroupMessageType"), null, 0, false, false);
                                intent2.putExtra("GroupConversation", new ChatConversationItem(2, groupItem, conversationItem, conversationMessage));
                                intent2.putExtra("LoadGroup", true);
                                showShutterMessage(intent.getStringExtra("GroupMessageFromName"), String.format(getString(R.string.username_accepted_your_requests_to_join), intent.getStringExtra("GroupMessageFromName"), intent.getStringExtra("GroupName")), R.drawable.ic_shutter_group_accepted, 8, intent.getStringExtra("ChatMessageType"), mPreferenceManager.getString("s3_user_url", "") + intent.getStringExtra("GroupMessageFromId") + "/profile/" + intent.getStringExtra("GroupMessageFromImage") + "_r120.png", intent2);
                                break;
                            }
                            case 4: {
                                // A closed group is handled like removal: a shutter without a tap
                                // target and a SystemEvent, here carrying code 139 and the group
                                // id.
                                showShutterMessage(intent.getStringExtra("GroupMessageFromName"), String.format(getString(R.string.the_admin_closed_the_name), intent.getStringExtra("GroupName")), R.drawable.ic_shutter_close_group, 8, intent.getStringExtra("ChatMessageType"), mPreferenceManager.getString("s3_user_url", "") + intent.getStringExtra("GroupMessageFromId") + "/profile/" + intent.getStringExtra("GroupMessageFromImage") + "_r120.png", null);
                                EventBus.getDefault().post(new SystemEvent((short) 139, intent.getStringExtra("GroupId")));
                                break;
                            }
                            case 5: {
                                Intent intent2 = new Intent(MoovzBaseActivity.this, GroupChatActivity.class);
                                intent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                GroupItem groupItem = new GroupItem(intent.getStringExtra("GroupId"), intent.getStringExtra("GroupMessageFromId"), null, intent.getIntExtra("GroupChatBadgeValue", 0), 0, intent.getStringExtra("GroupImage"), intent.getStringExtra("GroupName"), "", null, null, false,null,null,null,null);
                                ConversationItem conversationItem = new ConversationItem(intent.getStringExtra("GroupId"), null, null, null, null, null, null, 0, false, null, null);
                                ConversationMessage conversationMessage = new ConversationMessage(intent.getStringExtra("GroupMessageId"), intent.getStringExtra("GroupMessageBody"), intent.getStringExtra("GroupMessageType"), null, 0, false, false);
                                intent2.putExtra("GroupConversation", new ChatConversationItem(2, groupItem, conversationItem, conversationMessage));
                                intent2.putExtra("LoadGroup", true);
                                // A group message shutter uses the group name as its title and the
                                // message text as its body, unlike the other group subtypes, which
                                // use the sender's name.
                                showShutterMessage(intent.getStringExtra("GroupName"), intent.getStringExtra("GroupMessageText"), R.drawable.ic_shutter_message_group, 8, intent.getStringExtra("ChatMessageType"), mPreferenceManager.getString("s3_user_url", "") + intent.getStringExtra("GroupMessageFromId") + "/profile/" + intent.getStringExtra("GroupMessageFromImage") + "_r120.png", intent2);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                }else if (intent.hasExtra("Type") && intent.getIntExtra("Type", 0) == 8){//post notification

                    mDataManager.playSound(1, 1);

                    if(intent.hasExtra("SubType")) {
                        // Stays null for "wished" and for unknown subtypes, so those shutters
                        // still appear but only close when tapped. The subtype string is passed as
                        // bodyType, which lets showShutterMessage pick the "user" image or the
                        // "wished" icon.
                        Intent intent2 = null;
                        switch (intent.getStringExtra("SubType")) {
                            case "user": {
                                intent2 = new Intent(MoovzBaseActivity.this, ExtendedFeedItemActivity.class);
                                intent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent2.putExtra("FeedItem", new FeedItem(intent.getStringExtra("PostId"), (short)20));
                                intent2.putExtra("RebuildLayout", true);
                                break;
                            }
                            case "friend": {
                                intent2 = new Intent(MoovzBaseActivity.this, ExtendedFeedItemActivity.class);
                                intent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent2.putExtra("FeedItem", new FeedItem(intent.getStringExtra("PostId"), (short)20));
                                intent2.putExtra("RebuildLayout", true);
                                break;
                            }
                            case "wished": {
                                break;
                            }
                            default: {
                                break;
                            }
                        }

                        showShutterMessage(intent.getStringExtra("Title"), intent.getStringExtra("Alert"), -1, 9, intent.getStringExtra("SubType"), mPreferenceManager.getString("s3_user_url", "") + intent.getStringExtra("UserId") + "/profile/" + intent.getStringExtra("PictureId") + "_r120.png", intent2);
                    }
                }
                else if (intent.hasExtra("Type") && intent.getIntExtra("Type", 0) == 2){//a user commented in your post

                    mDataManager.playSound(1, 1);

                    // Without a non-empty PostGuid no shutter is shown at all, although the sound
                    // has already played. The feed item sent on carries only its id, and the
                    // target screen is told to rebuild its layout and jump to the given comment.
                    if(intent.hasExtra("PostGuid") && !TextUtils.isEmpty(intent.getStringExtra("PostGuid"))) {
                        Intent intent2 = new Intent(MoovzBaseActivity.this, ExtendedFeedItemActivity.class);
                        FeedItem feedItem = new FeedItem();
                        feedItem.setId(intent.getStringExtra("PostGuid"));
                        intent2.putExtra("FeedItem", feedItem);
                        intent2.putExtra("CommentMode", 1);
                        intent2.putExtra("RebuildLayout", true);
                        intent2.putExtra("CommentId", intent.getStringExtra("CommentGuid"));

                        showShutterMessage(intent.getStringExtra("CommentTitle"), intent.getStringExtra("CommentText"), R.drawable.ic_shutter_commented_post, 4, null, intent.getStringExtra("ImageUrl"), intent2);
                    }
                }
                else if (intent.hasExtra("Type") && intent.getIntExtra("Type", 0) == 3){//a user follows you

                    mDataManager.playSound(1, 1);

                    // A follow shutter opens the follower's profile and carries only the user id.
                    // No avatar URL is passed, so the default profile image is shown.
                    if(intent.hasExtra("profileID") && !TextUtils.isEmpty(intent.getStringExtra("profileID"))) {
                        Intent intent2 = new Intent(MoovzBaseActivity.this, ProfileActivity.class);
                        ProfileItem profileItem = new ProfileItem();
                        profileItem.setUserId(intent.getStringExtra("profileID"));
                        intent2.putExtra("Profile", profileItem);

                        showShutterMessage(intent.getStringExtra("FollowTitle"), intent.getStringExtra("FollowText"), R.drawable.ic_shutter_started_following, 5, null, null, intent2);
                    }
                }
                else if (intent.hasExtra("Type") && intent.getIntExtra("Type", 0) == 6){//a user shared your post

                    mDataManager.playSound(1, 1);

                    if(intent.hasExtra("PostGuid") && !TextUtils.isEmpty(intent.getStringExtra("PostGuid"))) {
                        Intent intent2 = new Intent(MoovzBaseActivity.this, ExtendedFeedItemActivity.class);
                        FeedItem feedItem = new FeedItem();
                        feedItem.setId(intent.getStringExtra("PostGuid"));
                        intent2.putExtra("FeedItem", feedItem);
                        // Shares and mentions open the post with CommentMode 3, while a new
                        // comment uses 1. Only the mention branch also passes a comment id.
                        intent2.putExtra("CommentMode", 3);
                        intent2.putExtra("RebuildLayout", true);

                        showShutterMessage(intent.getStringExtra("CommentTitle"), intent.getStringExtra("ChatMessageText"), R.drawable.ic_shutter_shared, 6, null, intent.getStringExtra("ImageUrl"), intent2);
                    }
                }
                else if (intent.hasExtra("Type") && intent.getIntExtra("Type", 0) == 4){//a user mentioned you in a comment

                    mDataManager.playSound(1, 1);

                    if(intent.hasExtra("PostGuid") && !TextUtils.isEmpty(intent.getStringExtra("PostGuid"))) {
                        Intent intent2 = new Intent(MoovzBaseActivity.this, ExtendedFeedItemActivity.class);
                        FeedItem feedItem = new FeedItem();
                        feedItem.setId(intent.getStringExtra("PostGuid"));
                        intent2.putExtra("FeedItem", feedItem);
                        intent2.putExtra("CommentMode", 3);
                        intent2.putExtra("RebuildLayout", true);
                        intent2.putExtra("CommentId", intent.getStringExtra("CommentGuid"));

                        showShutterMessage(intent.getStringExtra("CommentTitle"), intent.getStringExtra("CommentText"), R.drawable.ic_shutter_mentioned_you, 7, null, intent.getStringExtra("ImageUrl"), intent2);
                    }
                }
                else if (intent.hasExtra("Type") && intent.getIntExtra("Type", 0) == 9){//a user views your profile
                    // The preference "profile_track_enabled" (default 1) gates both the sound and
                    // the shutter. Any other stored value drops the broadcast silently.
                    if(mPreferenceManager.getInt("profile_track_enabled", 1) == 1) {
                        mDataManager.playSound(1, 1);

                        Intent intent2 = new Intent(MoovzBaseActivity.this, ProfileViewsActivity.class);

                        showShutterMessage(intent.getStringExtra("ChatFromUserName"), getString(R.string.is_watching), R.drawable.ic_shutter_trace, 10, null, mPreferenceManager.getString("s3_user_url", "") + intent.getStringExtra("ChatFromUid") + "/profile/" + intent.getStringExtra("ChatFromPUid") + "_r120.png", intent2);
                    }
                }
                else if (intent.hasExtra("Type") && intent.getIntExtra("Type", 0) == 10){//one of your stories reached a view count
                    mDataManager.playSound(1, 1);

                    Intent intent2 = new Intent(MoovzBaseActivity.this, StoryViewActivity.class);
                    intent2.putExtra("StoryId", intent.getStringExtra("StoryId"));
                    intent2.putExtra("isRewardStory", true);

                    // The Counter extra must be a decimal string, because Integer.valueOf throws
                    // on anything else, null included. The image argument "done" keeps the trophy
                    // that shutter style 11 sets, and icon 0 hides the small icon.
                    showShutterMessage(getString(R.string.wow), String.format(getString(R.string.your_story_has_reached), Integer.valueOf(intent.getStringExtra("Counter"))), 0, 11, null, "done", intent2);
                }
                else if (intent.hasExtra("Type") && intent.getIntExtra("Type", 0) == 12){//an event was uploaded
                    // Event uploads call playSound with 0 as the first argument, where every other
                    // branch passes 1.
                    mDataManager.playSound(0, 1);

                    Intent intent2 = new Intent(MoovzBaseActivity.this, ExtendedEventActivity.class);
                    intent2.putExtra("Event", new Event(intent.getStringExtra("EventId")));

                    // The event image URL is built from the asset base URL, not the user base URL:
                    // base + "events/" + MediaId + ".png".
                    showShutterMessage(intent.getStringExtra("Title"), intent.getStringExtra("Text"), 0, 12, null, mPreferenceManager.getString("s3_asset_url", "") + "events/" + intent.getStringExtra("MediaId") + ".png", intent2);
                }
                return;
            }
        };
        // Registered with this activity as context. onPause unregisters the same receiver object
        // before the next onResume replaces the field.
        LocalBroadcastManager.getInstance(this).registerReceiver(mSeserviceReceiver, filter);
    }

    /**
     * Undoes onResume in the same set of steps before super.onPause, so no EventBus event or
     * notification broadcast reaches a paused screen.
     */
    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);

        mDataManager.setAppInForeground(false);

        IronSource.onPause(this);

        // Uses the receiver object created by the matching onResume. If onResume had never run,
        // the field would hold nothing to unregister.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSeserviceReceiver);

        super.onPause();
    }

    /**
     * Dismisses only the dialog currently held in mDialog. Its dismiss listener still fires, so an
     * error dialog's action (finish or backToLogin) or a general dialog's finishOnDismiss also
     * runs when the screen stops.
     */
    @Override
    protected void onStop() {
        System.gc();
        if(mDialog != null)
            mDialog.dismiss();
        super.onStop();
    }

    @Override
    public void onDestroy(){
        Log.w(TAG, "MoovzBaseActivity onDestroy");


        super.onDestroy();
    }

    /**
     * Hides the keyboard first, so it is not left open over the previous screen once this one
     * closes.
     */
    @Override
    public void onBackPressed() {
        hideSoftKeyboard();
        super.onBackPressed();
    }

    /**
     * Volume keys adjust the music stream and show the system volume UI. The new level is stored
     * in DataManager, and true is returned so the default key handling does not run. Every other
     * key goes to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){

        switch (keyCode){
            case KeyEvent.KEYCODE_VOLUME_UP:
                ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                mDataManager.setDeviceVolume(((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                mDataManager.setDeviceVolume(((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards every result to the share callback manager first, so results from the share
        // dialog reach the callback registered in initManagers before subclasses see them.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    //EventBus Subscriptions

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(SystemEvent event) {
        // ThreadMode.POSTING runs this handler on whichever thread posted the event, and only the
        // 90–96 branch switches to the UI thread itself. After the switch, any sticky copy of the
        // event is removed so a subscriber registering later does not receive it again.
        switch (event.getEvent()) {

            // Opens MaintenanceActivity in a new task with CLEAR_TOP and finishes this screen, so
            // the user cannot go back to it.
            case 97: {
                Log.e(TAG, "EVENT - SERVER_IN_MAINTENANCE");
                Intent intent = new Intent(MoovzBaseActivity.this, MaintenanceActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
            }

            // Shows a two-button dialog without finishOnDismiss. Update opens the store page of
            // the fixed package id through a market: URI, and Cancel only closes the dialog.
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

            // Error shutters are throttled by the shared timestamp, and the timestamp is updated
            // even when nothing is shown. Errors at 0 s, 8 s and 16 s show only the first shutter,
            // because 16 − 8 is still under 10 s. The message depends on DataManager.isOnline.
            case 100:
                if (System.currentTimeMillis()-mLastCroutonErrorTime >= 10*1000) {
                    if(mDataManager.isOnline()) {
                        showShutterMessage("", getString(R.string.oops_something_went_wrong), 0, 0, null, null, null);
                    }
                    else {
                        showShutterMessage(getString(R.string.no_internet_connection), "", 0, 0, null, null, null);
                    }
                }
                mLastCroutonErrorTime = System.currentTimeMillis();
                break;

            // These codes share the same timestamp as code 100 but use a 15-second window. Because
            // the thread is the poster's, the shutter is built inside runOnUiThread.
            case 90:
            case 92:
            case 93:
            case 94:
            case 96: {
                if (System.currentTimeMillis()-mLastCroutonErrorTime >= 15*1000) {
                    MoovzBaseActivity.this.runOnUiThread(new Runnable() {

                        public void run() {
                            showShutterMessage("", getString(R.string.oops_something_went_wrong), 0, 0, null, null, null);
                        }
                    });
                }
                mLastCroutonErrorTime = System.currentTimeMillis();
                break;
            }

            // The shutter's tap target opens the store page, so tapping it starts the update flow.
            case 91: {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=air.com.interactech.moovz"));
                showShutterMessage("", getString(R.string.update_the_app), 0, 0, null, null, intent);
                break;
            }

            // Not forced: on the login, registration and initial screens this does nothing, and
            // elsewhere it clears the task and opens LogInActivity.
            case 95:
                backToLogin(false);
                break;

            // Login-count prompts. The stored count decides which one-off prompt appears, and the
            // count is then overwritten with 1000. A repeated event before the count is stored
            // again therefore matches none of the conditions.
            case 1:
            case 7:
                // Missing keys default to 100 logins and a limit of 5. With these defaults no
                // numbered prompt fires, and the verify check takes the first branch because 100 >
                // 5.
                int loginCount = mPreferenceManager.getInt("login_count", 100);
                int emailLoginMaxLimit = mPreferenceManager.getInt("max_unverified_email_logins", 5);

                // Runs only for orientation value 3 and only once, since the flag is stored as
                // false right after the dialog is shown.
                if(mPreferenceManager.getInt("my_orientation", 1) == 3 && mPreferenceManager.getBoolean("first_time_trans_popup", true)) {
                    showTrans1Dialog();
                    mPreferenceManager.setBoolean("first_time_trans_popup", false);
                }

                // The flag keeps a repeated login event on this instance from opening a second
                // verify-email dialog. It only applies to email accounts that are unverified and
                // not signed in through Facebook, at login counts 3 and 6; past the server's limit
                // of unverified logins the blocking verify-email screen opens instead.
                if (!mPreferenceManager.getBoolean("email_verified", true) && !mPreferenceManager.getBoolean("facebook_signedin", false) && !isShowingUnverifiedEmail) {
                    // With the default limit of 5, a count of 6 takes this branch, so the verify
                    // dialog below only appears at count 3. The value 1000 written at the end of
                    // this case is excluded here, so it never opens the blocking screen.
                    if (loginCount > emailLoginMaxLimit && loginCount != 1000) {
                        startActivity(new Intent(this, ResendEmailFinalActivity.class));
                        isShowingUnverifiedEmail = true;
                    } else if (loginCount == 3 || loginCount == 6) {
                        showLoginUnverifiedEmailDialog(getString(R.string.verify_your_email), getString(R.string.verify_your_email_popup));
                        isShowingUnverifiedEmail = true;
                    }
                }

                // First follow users popup
                if (mPreferenceManager.getInt("following_count", 0) < 100){
                    // Shown only at counts 21, 31 and 41, and only while the stored following
                    // count is under 100.
                    if ((loginCount == 21) || (loginCount == 31) || (loginCount == 41)) {
                        showShutterMessage(getString(R.string.you_can_be_more_popular), getString(R.string.follow_more_people), 0, 2, null, null, null);
                    }
                }

                // First profile edit popup
                if (!mPreferenceManager.getBoolean("first_profile_edit", false)) {
                    // Shown at counts 7, 15 and 25 until "first_profile_edit" is stored as true.
                    if ((loginCount == 7) || (loginCount == 15) || (loginCount == 25)) {
                        showShutterMessage(getString(R.string.update_your_profile_details), getString(R.string.your_profile_information_helps_others), 0, 2, null, null, null);
                    }
                }

                // First post popup
                if (!mPreferenceManager.getBoolean("first_post", false)) {
                    // Shown at counts 12, 22 and 32 until "first_post" is stored as true.
                    if ((loginCount == 12) || (loginCount == 22) || (loginCount == 32)) {
                        showShutterMessage(getString(R.string.how_about_writing_a_post), getString(R.string.youve_not_shared_thoughts_yet), 0, 2, null, null, null);
                    }
                }

                // Counts 10 and 25 each have their own "don't show" flag. Both flags default to
                // true, so the rating screen opens unless the matching flag was stored as false.
                if ((loginCount == 10 && mPreferenceManager.getBoolean("show_rankus_st1", true)) || (loginCount == 25 && mPreferenceManager.getBoolean("show_rankus_st2", true))) {
                    // Opens the rating screen 3000 ms later through a Handler created on the
                    // posting thread. Any exception thrown while starting it is caught and
                    // printed, so the event handler itself is not affected.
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

                // The sentinel 1000 matches none of the counts above and is excluded by the limit
                // check. The prompts therefore run once per stored count value.
                mPreferenceManager.setInt("login_count", 1000);

                break;

            case 2:
            case 8:
                // The enum value picks the message. Codes 3 and 11 use action 2, which forces a
                // return to login when the dialog is dismissed. Codes 4 to 8 use action 0, and
                // unknown codes show nothing.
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

            // Only enum value 4 is handled, and it shows an error dialog that returns to login
            // when dismissed.
            case 71: {
                if (event.getEnumValue() == 4) {
                    showGeneralErrorDialog("Facebook", getString(R.string.login_error_message2), 2);
                }
                break;
            }

            // Always leaves for the initial screen, clearing the task and finishing this activity.
            case 3: {
                    backToInitialScreen();
            }
            break;

            case 150: {
                // Refreshes only while a dialog is showing and a suggestion is stored, and only
                // for non-negative enum values. The stored suggestion takes the new user state,
                // the dialog is dismissed, and showGroupSuggestion rebuilds it so the button
                // matches that state.
                if (event.getEnumValue() >= 0 && mDialog != null && mDialog.isShowing() && mCurrentGroupSuggestion != null) {
                    mCurrentGroupSuggestion.setMyUserState(event.getEnumValue());
                    mDialog.dismiss();
                    showGroupSuggestion(mCurrentGroupSuggestion);
                }
            }
            break;

            // Codes 186 and 187 use the standard bottom snackbar on the content view, not the
            // shutter.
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
                // The extra data is the image URL used for the shared content. The enum value
                // picks the target, and unknown values share nothing.
                String postUrl = event.getExtraData();
                int shareType = event.getEnumValue();
                Intent shareIntent;
                String inviteBranchURL;

                switch (shareType) {

                    // Builds a link share from the invite URL that DataManager creates for this
                    // channel. The description is the stored invite text plus that URL, and the
                    // share dialog picks its mode automatically.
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
                        shareDialog.show(shareLinkContent, ShareDialog.Mode.AUTOMATIC);
                        googleAnalyticsSendEvent("Settings", "InviteFriends", "Facebook");
                        break;

                    case 5:
                        inviteBranchURL = mDataManager.getInviteBranchURL("facebook_messenger");
                        // MessageDialog is created per share and is not registered with
                        // mCallbackManager, so no callback sees its result.
                        new MessageDialog(this).show(new ShareLinkContent.Builder()
                                .setContentUrl(Uri.parse(inviteBranchURL))
                                .setContentDescription(
                                        mPreferenceManager.getString("invite_text", "") +"\n" +inviteBranchURL)
                                .setContentTitle("Join Moovz")
                                .setImageUrl(Uri.parse(postUrl))
                                .build());
                        googleAnalyticsSendEvent("Settings", "InviteFriends", "Messenger");
                        break;
                    // The intent sends images and is pinned to one package, so the chooser opened
                    // later by addImageStream offers only that app. The invite text and channel
                    // link go in EXTRA_TEXT, and the image is attached asynchronously.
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
                        // Only this target asks for a timestamped file name, so each share writes
                        // a new file, while the others overwrite the same one.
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
        // Runs after every case, handled or not, including cases that have already finished the
        // activity.
        EventBus.getDefault().removeStickyEvent(event);
    }

    /**
     * Appends one page of likes to the open like or repost dialog. Pages that arrive while another
     * dialog type is open or shown are dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(LikeList list) {
        Log.e(TAG, "requestLicksList onMessageEvent "+(list.getLicks() != null ? list.getLicks().size() : 0)+" "+list.getLicks());
        if(mDialog != null && mDialog.isShowing() && mDialogAdapter != null && mDialogAdapter instanceof LickAdapter && list.getLicks() != null) {
            if (list.getLicks().size() > 0) {
                // updateLickList returns how many likes were new. Only then does the page index
                // advance and loading reopen, so a page that is empty or made only of duplicates
                // leaves isLoadingMore true and stops further page requests.
                int startCount = ((LickAdapter) mDialogAdapter).updateLickList(list.getLicks());
                if (startCount > 0) {
                    mCurrentPage++;
                    isLoadingMore = false;
                }
            }
        }
    }

    /**
     * Acts only in the special mode that showTrans2Dialog starts. The incoming profile gets
     * orientation 7 and is sent back through DataManager as an update.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ProfileExtended profileExtended) {
        if (profileExtended != null) {
            if (isSpecialTransMode) {
                profileExtended.setOrientation(7);
                mDataManager.requestUpdateProfileExtended(profileExtended);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Profiles profiles) {
        // Pages only go to an open FollowAdapter dialog. The page index advances for every page,
        // but isLoadingMore is cleared only when the page has profiles, so an empty page ends
        // paging.
        if(profiles != null && mDialog != null && mDialog.isShowing() && mDialogAdapter != null && mDialogAdapter instanceof FollowAdapter) {
            ((FollowAdapter) mDialogAdapter).updateProfileList(profiles.getProfiles());
            mCurrentPage++;
            if (profiles.getProfiles() != null && profiles.getProfiles().size() > 0) {
                isLoadingMore = false;
                TextView followTitle = mDialog.findViewById(R.id.dialog_follow_title);
                if (followTitle != null) {
                    // The title is switched by filter: 7 and 8 show the server's total with the
                    // followers or following label, 9 shows the blocked label, and any other
                    // filter keeps the title set when the dialog opened.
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
     * Every onCreate refreshes the static manager fields from their singletons and creates a new
     * share dialog on this activity. The share callback only logs success, cancel and error.
     */
    private void initManagers() {
        mGeneralManager = GeneralManager.getInstance(this);
        mDataManager = DataManager.getInstance(this);
        mPreferenceManager = mDataManager.getPreferenceManager();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The callback manager is created only once per instance, and onActivityResult forwards
        // every result to it.
        if(mCallbackManager == null)
            mCallbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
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
     * All seven static typefaces are reloaded from assets on every onCreate, replacing the objects
     * the previous screen assigned. Until the first onCreate they stay null.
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
     * Sets a user property on the analytics instance; only the value is logged.
     */
    public void googleAnalyticsSetProperty(String propertyName, String categoryName) {
        Log.d(TAG, "googleAnalyticsSetProperty property = "+categoryName);
        mFirebaseAnalytics.setUserProperty(propertyName, categoryName);
    }

    /**
     * The null class override lets the analytics library record this activity's own class with the
     * given screen name.
     */
    public void googleAnalyticsSendScreen(String screenName) {
        Log.d(TAG, "googleAnalyticsSendScreen screenName = "+screenName);
        mFirebaseAnalytics.setCurrentScreen(this, screenName, null /* class override */);
    }

    /**
     * The category becomes the event name, and the action and label travel as string parameters. A
     * null label is stored as a null value in the bundle.
     */
    public void googleAnalyticsSendEvent(String category, String action, String label) {
        Log.d(TAG, "googleAnalyticsSendEvent category = "+category+" action ="+action+" label ="+label);
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString("label", label);
        mFirebaseAnalytics.logEvent(category, bundle);
    }


    // Google Analytics - Event
    public void googleAnalyticsSendEvent(String category, String action, String label, long value) {
        Log.d(TAG, "googleAnalyticsSendEvent category = " + category + " action =" + action + " label =" + label + " value =" + value);
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString("label", label);
        // Same as the three-argument overload, plus the value converted to a string parameter.
        bundle.putString("value", String.valueOf(value));
        mFirebaseAnalytics.logEvent(category, bundle);
    }

    /**
     * Uses the focused view's window token. With nothing focused no token exists and the call is
     * skipped.
     */
    public void hideSoftKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    public void showSoftKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Focus is requested before showSoftInput because the input method attaches to the focused
        // view.
        v.requestFocus();
        imm.showSoftInput(v, 0);
    }

    /**
     * Both up-button helpers do nothing when the activity has no support action bar.
     */
    public void hideUp() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    public void showUp() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Returns true only when Play services report success. Any other result returns false; when
     * the user can resolve it, the platform's error dialog is shown as well.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, 7891)
                        .show();
            }
            Log.i(TAG, "This device is not supported.");
            return false;
        }
        return true;
    }

    /**
     * Returns the stored push id, or an empty string when none is stored or when it was saved
     * under a different app version.
     */
    private String getRegistrationId() {
        String registrationId = mPreferenceManager.getString("apn_key", "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // An ID stored under an older app version is not returned
        int registeredVersion = mPreferenceManager.getInt("app_version", Integer.MIN_VALUE);
        int currentVersion = getAppVersion();
        // For example, stored version 41 and current 42: version 42 is stored and "" is returned.
        // A later call with the same stored key then returns that key, because the versions now
        // match. The default MIN_VALUE forces this path when no version has ever been stored.
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            mPreferenceManager.setInt("app_version", currentVersion);
            return "";
        }
        return registrationId;
    }

    /**
     * Reads this package's versionCode; a NameNotFoundException is rethrown unchecked.
     */
    private int getAppVersion() {
        try {
            PackageInfo packageInfo = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public File getUploadDir(){
        File dir = new File(getFilesDir()+"/Moovz Upload");
        // Creates the folder under internal storage on first use. The result of mkdirs is not
        // checked, so the directory is returned whether or not it could be created.
        if (!dir.isDirectory())
            dir.mkdirs();
        return dir;
    }

    /**
     * Below API 23 permissions are granted at install time, so true is returned without asking.
     */
    public boolean isPermissionGranted(String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.checkSelfPermission(this, permission)
                    == PackageManager.PERMISSION_GRANTED;
        } else
            return true;
    }
    /**
     * Returns true when the permission is granted or the device is below API 23. Otherwise it
     * starts the system request and returns false right away; the answer arrives later in
     * onRequestPermissionsResult with request code 11.
     */
    public boolean isPermissionGrantedOrRequest(String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            if (ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED){

                ActivityCompat.requestPermissions(this, new String[] {permission}, 11);
                return false;
            }
        }
        return true;
    }

    /**
     * True only if every listed permission is granted; an empty array also gives true.
     */
    public boolean isMultiPermissionGranted(String[] permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Requests only the missing permissions, in one batch with request code 11. True means nothing
     * had to be asked.
     */
    public boolean isMultiPermissionGrantedOrRequest(String[] permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            List<String> permissionsToAsk = new ArrayList<>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    permissionsToAsk.add(permission);
                }
            }
            if (!permissionsToAsk.isEmpty()){
                ActivityCompat.requestPermissions(this, permissionsToAsk.toArray(new String[permissionsToAsk.size()]), 11);
                return false;
            }
        }
        return true;
    }

    public void startAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        // Opens this app's details screen with request code 9, the same value as
        // MY_PERMISSIONS_REQUEST_CAMERA, so subclasses that match on it cannot tell the two apart.
        startActivityForResult(intent, 9);
    }

    public void startAppNotificationsSettings() {
        Intent intent = new Intent();
         // API 26 and up take the documented package extra. API 21–25 use the action string with
         // the "app_package" and "app_uid" extras, and older versions fall back to the app details
         // screen.
         if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("android.provider.extra.APP_PACKAGE",getPackageName());
        } else if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.LOLLIPOP){
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("app_package", getPackageName());
            intent.putExtra("app_uid", getApplicationInfo().uid);
        } else{
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + getPackageName()));
        }
        startActivity(intent);
    }

    /**
     * Builds the file suffix for a feed item's media. Type 9 never gets "_t", type 5 always gets
     * it, and other types get it only as thumbnails; types 5 and 15 are PNG, all others JPEG. Type
     * 5 gives "_t.png", type 2 as a thumbnail gives "_t.jpg", and type 9 as a thumbnail gives
     * ".jpg".
     */
    public static String getURLEnding(FeedItem item, boolean asThumb) {
        StringBuilder stringBuilder = new StringBuilder();
        if (item.getMediaType() != 9 && (asThumb || item.getMediaType() == 5))
            stringBuilder.append("_t");

        if (item.getMediaType() == 5 || item.getMediaType() == 15 )
            stringBuilder.append(".png");
        else
            stringBuilder.append(".jpg");

        return stringBuilder.toString();
    }

    /**
     * Same rules as getURLEnding(FeedItem, boolean) with "_u" as the marker, so type 2 as a
     * thumbnail gives "_u.jpg".
     */
    public static String getURLEndingForDiscover(FeedItem item, boolean asThumb) {
        StringBuilder stringBuilder = new StringBuilder();
        if (item.getMediaType() != 9 && (asThumb || item.getMediaType() == 5))
            stringBuilder.append("_u");

        if (item.getMediaType() == 5 || item.getMediaType() == 15 )
            stringBuilder.append(".png");
        else
            stringBuilder.append(".jpg");

        return stringBuilder.toString();
    }

    public static String getURLEnding(String type) {
        StringBuilder stringBuilder = new StringBuilder();
        // "video" and "fast_video" map to ".mp4", "fast_voice" to ".m4a", and every other type,
        // "image" included, to ".jpg". A null type throws on the first equals call.
        if (type.equals("video") || type.equals("fast_video"))
            stringBuilder.append(".mp4");
        else if (type.equals("fast_voice"))
            stringBuilder.append(".m4a");
        else
            stringBuilder.append(".jpg");
        return stringBuilder.toString();
    }

    public static String getURLRelParam(String value) {
        switch (value) {
            case "post":
                return "/feed/";
            case "profile-gallery":
            case "profile-image":
                return "/profile/";
            case "chat":
                return "/chat/";
            // The group values return "groups/" without a leading slash, while every other case
            // starts with one. Unknown values fall back to "/feed/", and a null value throws in
            // the string switch.
            case "group-chat":
            case "group-image":
                return "groups/";
            default:
                return "/feed/";
        }
    }

    public static int calcRatio(int width, int height) {
        // Non-positive sizes count as square. The 4/3 threshold uses integer math: 300×400 gives a
        // threshold of 400, so it returns 1; 500×500 returns 2; 400×300 returns 3.
        if (width <= 0 || height <= 0)
            return 2;
        else if (height >= (width * 4 / 3))
            return 1;
        else if (height >= width)
            return 2;
        else
            return 3;
    }

    public List<Country> parseStringArrayToList(int stringArray, boolean minus) {
        String[] strings = getResources().getStringArray(stringArray);
        List<Country> countries = new ArrayList<>(strings.length);
        for (String entry : strings) {
            // Splits each entry at the first "|" only, so later bars stay in the second part.
            // "minus" swaps the order in which the two halves reach Country's constructor. An
            // entry without a bar has no second part and throws an ArrayIndexOutOfBoundsException.
            String[] splitted = entry.split("\\|", 2);
            if (minus)
                countries.add(new Country(splitted[1], splitted[0]));
            else
                countries.add(new Country(splitted[0], splitted[1]));
        }
        return countries;
    }

    /**
     * Wraps the given content adapter in an ad adapter, registers four renderers that bind the
     * shared native-ad view ids, and starts loading ads for the unit. requestParameters must not
     * be null, since its keywords are logged after loading starts.
     */
    public MoPubRecyclerAdapter getMopubAdapter(RecyclerView.Adapter adapter, String adUnitId, RequestParameters requestParameters) {
        MoPubRecyclerAdapter mopubAdapter = new MoPubRecyclerAdapter(this, adapter);

        MoPubStaticNativeAdRenderer mPubrenderer = new MoPubStaticNativeAdRenderer(
                new ViewBinder.Builder(R.layout.native_mopub_ad_layout)
                        .titleId(com.fentenex.core.R.id.native_title)
                        .textId(com.fentenex.core.R.id.native_text)
                        .mainImageId(com.fentenex.core.R.id.native_main_image)
                        .iconImageId(com.fentenex.core.R.id.native_icon_image)
                        .callToActionId(com.fentenex.core.R.id.native_cta)
                        .privacyInformationIconImageId(com.fentenex.core.R.id.native_privacy_information_icon_image)
                        .build());


        MoPubVideoNativeAdRenderer mPubVideoRenderer = new MoPubVideoNativeAdRenderer(
                new MediaViewBinder.Builder(R.layout.native_google_ad_layout)
                        .titleId(com.fentenex.core.R.id.native_title)
                        .textId(com.fentenex.core.R.id.native_text)
                        .mediaLayoutId(R.id.native_media_layout)
                        .iconImageId(com.fentenex.core.R.id.native_icon_image)
                        .callToActionId(com.fentenex.core.R.id.native_cta)
                        .privacyInformationIconImageId(com.fentenex.core.R.id.native_privacy_information_icon_image)
                        .build());


        FacebookAdRenderer fbRenderer = new FacebookAdRenderer(
                new FacebookAdRenderer.FacebookViewBinder.Builder(R.layout.native_facebook_ad_layout)
                        .titleId(com.fentenex.core.R.id.native_title)
                        .textId(com.fentenex.core.R.id.native_text)
                        .mediaViewId(R.id.native_media_view)
                        .adIconViewId(R.id.native_icon)
                        .callToActionId(com.fentenex.core.R.id.native_cta)
                        .adChoicesRelativeLayoutId(com.fentenex.core.R.id.native_privacy_information_icon_image)
                        .build());

        GooglePlayServicesAdRenderer adMopRenderer =
                new GooglePlayServicesAdRenderer(new MediaViewBinder.Builder(R.layout.native_google_ad_layout)
                        .titleId(com.fentenex.core.R.id.native_title)
                        .textId(com.fentenex.core.R.id.native_text)
                        .mediaLayoutId(R.id.native_media_layout)
                        .iconImageId(com.fentenex.core.R.id.native_icon_image)
                        .callToActionId(com.fentenex.core.R.id.native_cta)
                        .privacyInformationIconImageId(com.fentenex.core.R.id.native_privacy_information_icon_image)
                        .build());

        mopubAdapter.registerAdRenderer(mPubrenderer);
        mopubAdapter.registerAdRenderer(mPubVideoRenderer);
        mopubAdapter.registerAdRenderer(fbRenderer);
        mopubAdapter.registerAdRenderer(adMopRenderer);
        // Ads are inserted into the wrapped adapter's positions once they load, so the returned
        // adapter, not the original one, must be set on the RecyclerView.
        mopubAdapter.loadAds(adUnitId, requestParameters);
        Log.i(TAG, "Loading Mopub Ads with RequestParameters=" + requestParameters.getKeywords());
        return mopubAdapter;
    }

   public void ShareToFacebook(final FeedItem feedItem) {
        // The media type decides the share image. Types 1 and 4 use the app icon from the asset
        // base URL, types 2, 8, 9 and 10 and types 3 and 5 use the post's thumbnail, and any other
        // type shares nothing and shows no toast.
        if (feedItem.getMediaType() == 1) {
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                mDataManager.getShareBranchURLAsync("facebook", feedItem.getId(), new Branch.BranchLinkCreateListener() {
                    @Override
                    public void onLinkCreate(String s, BranchError branchError) {
                        // An empty link, or the string "null" in any case, becomes an empty URL,
                        // so the share still opens without a valid link.
                        if (TextUtils.isEmpty(s) || s.equalsIgnoreCase("null"))
                            s =  "";
                        Uri uri_image = Uri.parse(mPreferenceManager.getString("s3_asset_url", "") + "img/moovz_icon.png");
                        ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
                                .setContentUrl(Uri.parse(s))
                                .setContentDescription(feedItem.getDescription())
                                .setContentTitle("My post on Moovz")
                                .setImageUrl(uri_image)
                                .build();
                        shareDialog.show(shareLinkContent, ShareDialog.Mode.AUTOMATIC);
                    }
                });
            } else
                Toast.makeText(this, getString(R.string.cant_share_this_post), Toast.LENGTH_LONG).show();
        }

        else if (feedItem.getMediaType() == 4) {
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                mDataManager.getShareBranchURLAsync("facebook", feedItem.getId(), new Branch.BranchLinkCreateListener() {
                    @Override
                    public void onLinkCreate(String s, BranchError branchError) {
                    if (TextUtils.isEmpty(s) || s.equalsIgnoreCase("null"))
                        s =  "";
                        Uri uri_image = Uri.parse(mPreferenceManager.getString("s3_asset_url", "") + "img/moovz_icon.png");
                        ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
                                .setContentUrl(Uri.parse(s))
                                .setContentDescription(feedItem.getDescription())
                                .setContentTitle("My post on Moovz")
                                .setImageUrl(uri_image)
                                .build();
                        shareDialog.show(shareLinkContent, ShareDialog.Mode.AUTOMATIC);
                    }
                });
            } else
                Toast.makeText(this, getString(R.string.cant_share_this_post), Toast.LENGTH_LONG).show();
        }

        else if (feedItem.getMediaType() == 2 || feedItem.getMediaType() == 10 || feedItem.getMediaType() == 9 || feedItem.getMediaType() == 8) {
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                    mDataManager.getShareBranchURLAsync("facebook", feedItem.getId(), new Branch.BranchLinkCreateListener() {
                        @Override
                        public void onLinkCreate(String s, BranchError branchError) {
                    if (TextUtils.isEmpty(s) || s.equalsIgnoreCase("null"))
                        s =  "";

                            // Example: base "B/", user "u1", relevance "post", media "m7" and type
                            // 2 give "B/u1/feed/m7_t.jpg", because getURLEnding with asThumb true
                            // adds "_t".
                            Uri uri_image =  Uri.parse(mPreferenceManager.getString("s3_user_url", "") + feedItem.getUserId() + getURLRelParam(feedItem.getRelevance()) + feedItem.getMediaUrl() + getURLEnding(feedItem, true));
                            ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
                                    .setContentUrl(Uri.parse(s))
                                    .setContentDescription(feedItem.getDescription())
                                    .setContentTitle("My post on Moovz")
                                    .setImageUrl(uri_image)
                                    .build();
                            shareDialog.show(shareLinkContent, ShareDialog.Mode.AUTOMATIC);
                        }
                    });
            } else
                Toast.makeText(this, getString(R.string.cant_share_this_post), Toast.LENGTH_LONG).show();
        }
        else if (feedItem.getMediaType() == 5 || feedItem.getMediaType() == 3) {
                if (ShareDialog.canShow(ShareLinkContent.class)) {
                    mDataManager.getShareBranchURLAsync("facebook", feedItem.getId(), new Branch.BranchLinkCreateListener() {
                    @Override
                        public void onLinkCreate(String s, BranchError branchError) {
                    if (TextUtils.isEmpty(s) || s.equalsIgnoreCase("null"))
                        s =  "";

                            Uri uri_image = Uri.parse(mPreferenceManager.getString("s3_user_url", "") + feedItem.getUserId() + getURLRelParam(feedItem.getRelevance()) + feedItem.getMediaUrl() + getURLEnding(feedItem, true));
                            ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
                                    .setContentUrl(Uri.parse(s))
                                    .setContentDescription(feedItem.getDescription())
                                    .setContentTitle("My post on Moovz")
                                    .setImageUrl(uri_image)
                                    .build();
                            shareDialog.show(shareLinkContent, ShareDialog.Mode.AUTOMATIC);
                        }
                    });
                } else
                    Toast.makeText(this, getString(R.string.cant_share_this_post), Toast.LENGTH_LONG).show();
            }
        }

    /**
     * Asks for a share link asynchronously, then builds the share in the callback. The image is
     * inserted into the media store, the caption goes to the clipboard, and a dialog explains the
     * paste step before the chooser opens.
     */
    public void ShareToInstagram(final FeedItem feedItem, Bitmap bitmapToShare){
        mDataManager.getShareBranchURLAsync("instagram", feedItem.getId(), new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String s, BranchError branchError) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("initialGif/*");
                shareIntent.setPackage("com.instagram.android");
                // The intent is checked for a resolving activity before any image is written, so
                // when no app matches only the toast appears.
                if (mDataManager.isIntentValid(shareIntent)) {
                    Uri uri = null;
                    if (feedItem.getMediaType() == 1 || feedItem.getMediaType() == 4) {
                        try {
                            // Types 1 and 4 share the launcher image and ignore the given bitmap.
                            // insertImage returns null on failure, Uri.parse(null) then throws a
                            // NullPointerException, and the catch leaves uri null so the toast
                            // below is shown.
                            uri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), BitmapFactory.decodeResource(getResources(), R.drawable.launcher_big), null, null));
                        } catch (NullPointerException ne) {
                            // no image inserted, uri stays null
                        }
                    } else {
                        try {
                            uri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), bitmapToShare, null, null));
                        } catch (NullPointerException ne) {
                            // no image inserted, uri stays null
                        }
                    }
                    if (uri == null) {
                        Toast.makeText(MoovzBaseActivity.this, getString(R.string.cant_share_this_post), Toast.LENGTH_LONG).show();
                        return;
                    }
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

                    if (TextUtils.isEmpty(s) || s.equalsIgnoreCase("null"))
                        s =  "";
                    // The caption is the localized preface, the link and the post description,
                    // each on its own line. It is copied to the clipboard and also shown in the
                    // dialog.
                    String caption = getString(R.string.instagram_pretext) + "\n" + s + "\n" + feedItem.getDescription();
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Moovz", caption);
                    clipboard.setPrimaryClip(clip);
                    showInstagramDialog(shareIntent, caption);
                } else
                    Toast.makeText(MoovzBaseActivity.this, getString(R.string.cant_share_this_post), Toast.LENGTH_LONG).show();
            }
        });
    }

    boolean registrationValidation() {
        Log.w(TAG, "Session Active? " + mPreferenceManager.getBoolean("first_handshake", false)
                + " Session token = " + mPreferenceManager.getString("session_token", null));
        // Counts as registered only after the first handshake flag is set and a non-empty session
        // token is stored.
        return (mPreferenceManager.getBoolean("first_handshake", false) && !TextUtils.isEmpty(mPreferenceManager.getString("session_token", null)));
    }

    /**
     * Groups thousands according to the default locale; 1234567 gives "1,234,567" with comma
     * grouping.
     */
    public static String getNumberString(int number){
        return String.format("%,d",number );
    }

    /**
     * Values from −999 to 999 are returned as is. Larger ones are divided by the power of 1000
     * below them, truncated to an int, and given K, M, G or T. 1500 gives "1K", 999999 gives
     * "999K", 12345678 gives "12M" and −1500 gives "−1K".
     */
    public static String getNumberStringShort(int n) {

        if(n<=999 && n>=-999) {
            return String.valueOf(n);
        }
        else {
            NumberFormat format = new DecimalFormat("#,###.#");
            // log10 of the absolute value, divided by 3, picks the suffix index. For 1500 the log
            // is about 3.18, so power is 1 and the suffix is "K". Index 0 of the prefix string is
            // never reached, because only numbers above 999 get here.
            int value = (int) StrictMath.log10(Math.abs((double) n));
            int power = value / 3;
            double tempDouble = n / Math.pow(10, power * 3);
            String prefix=" KMGT";
            String res = format.format((int) tempDouble)+prefix.charAt(power);

            // After the int cast the formatted number holds no decimal part, so this pattern only
            // strips digits if one is present.
            if(res.length()>4 ) {
            res = res.replaceAll("\\.[0-9]+", "");
            }

            return res;

        }
    }

    void changeTagToPattern(UserLink link, StringBuilder sb) {
        try {
            // Swaps the tag's character range for its pattern form. Indices outside the builder
            // throw, the exception is printed, and the builder may be left partly changed.
            sb.replace(link.getStartIndex(), link.getEndIndex(), link.toPattern());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Downloads the image through Glide's download-only path, then copies it into the upload
     * folder, inserts it into the media store and attaches that URI before opening a chooser.
     * Everything after the download runs in the listener, so the intent must not be used before
     * the chooser opens.
     */
    void addImageStream(final Intent intent, String imageUrl, final boolean addTimestamp)
    {
        GlideApp.with(this)
                .downloadOnly()
                .load(imageUrl)
                .listener(new RequestListener<File>()
                {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<File> target, boolean isFirstResource)
                    {
                        Log.e(TAG, String.valueOf(e));
                        // Returning false lets Glide finish the failed request normally. The
                        // failure is only logged, so nothing opens and no toast appears.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource)
                    {
                        try
                        {
                            // Without the timestamp every share writes "inviteImage.jpg" in the
                            // upload folder and replaces the previous copy.
                            File file = new File(getUploadDir(), "inviteImage"+(addTimestamp?System.currentTimeMillis():"")+".jpg");

                            FileInputStream fileinputstream = new FileInputStream(resource);
                            FileOutputStream fileoutputstream = new FileOutputStream(file);
                            FileChannel fileinputchannel = fileinputstream.getChannel();
                            FileChannel fileoutputchannel = fileoutputstream.getChannel();
                            // Copies the downloaded cache file through file channels, so the
                            // shared copy does not depend on Glide's cache file staying in place.
                            fileinputchannel.transferTo(0, fileinputchannel.size(), fileoutputchannel);
                            fileinputstream.close();
                            fileoutputstream.close();
                            // The content URI string from the media store is what the receiving
                            // app reads. If insertImage returns null, parsing it throws and the
                            // catch shows the toast instead.
                            String path = MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), null, null);
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
                            startActivity(Intent.createChooser(intent, "Share with"));
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            Toast.makeText(MoovzBaseActivity.this, getString(R.string.cant_share_this_post), Toast.LENGTH_LONG).show();
                        }
                        // Returning true tells Glide the resource is handled, so no target
                        // receives it.
                        return true;
                    }
                })
                .preload();
    }

    public int getStatusBarHeight()
    {
        int result = 0;
        // Looks up the platform's status bar dimension by name and returns 0 when the resource is
        // missing.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
        {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Shows a custom shutter in a top snackbar for ten seconds. iconRes above 0 shows a small
     * icon; type picks the background and may change the icon; bodyType refines type 3 and 9;
     * userImageUrl is a URL or one of the markers "noshow" or "done"; intent, if not null, opens
     * when the body is tapped.
     */
    public void showShutterMessage(String title, String text, int iconRes, final int type, String bodyType, String userImageUrl, final Intent intent)
    {
        final View view = getLayoutInflater().inflate(R.layout.view_crouton, null);
        // The view is given the fixed shutter height before it is added to the snackbar, which is
        // set to the same minimum height.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.shutter_height)));

        final ConstraintLayout croutonLayout = (ConstraintLayout) view.findViewById(R.id.crouton_lo);
        ImageButton croutonCancel = (ImageButton) view.findViewById(R.id.crouton_cancel);

        TextView croutonTitle = (TextView) view.findViewById(R.id.crouton_title);
        TextView croutonText = (TextView) view.findViewById(R.id.crouton_text);
        ImageView croutonImage = (ImageView) view.findViewById(R.id.crouton_image);
        ImageView croutonIcon = (ImageView) view.findViewById(R.id.crouton_icon);

        croutonTitle.setTypeface(MoovzBaseActivity.bold);
        croutonText.setTypeface(MoovzBaseActivity.regular);


        // Both 0 and −1 hide the icon, but types 3, 9 and 10 make it visible again further down.
        if (iconRes > 0)
        {
            croutonIcon.setVisibility(View.VISIBLE);
            croutonIcon.setImageResource(iconRes);
        }
        else
        {
            croutonIcon.setVisibility(View.GONE);
        }


        switch (type)
        {

            // Error shutters hide the round image whatever userImageUrl says, although a URL given
            // for them is still loaded into the hidden view.
            case 0:
                croutonLayout.setBackgroundResource(R.drawable.bg_shutter_error);
                croutonImage.setVisibility(View.GONE);
                break;
            case 1:
                croutonLayout.setBackgroundResource(R.drawable.bg_shutter_announcment);
                break;
            case 2:
                croutonLayout.setBackgroundResource(R.drawable.bg_shutter_chat);
                break;
            // The chat icon is picked from the message body type, such as image, emoji, voice,
            // location, heart, text or video. An unknown or null body type leaves the icon visible
            // with whatever image it already holds.
            case 3:  // chat
                croutonLayout.setBackgroundResource(R.drawable.bg_shutter_chat);

                croutonIcon.setVisibility(View.VISIBLE);

                int iconSrc = -1;


                if (bodyType!=null)
                {

                    switch (bodyType)
                    {
                        case "image":
                        case "one_time_image":
                            iconSrc = R.drawable.ic_noti_image;
                            break;

                        case "emoji":
                            iconSrc = R.drawable.ic_noti_emoji;
                            break;

                        case "fast_voice":
                            iconSrc = R.drawable.ic_noti_voice_message;
                            break;
                        case "location":
                            iconSrc = R.drawable.ic_noti_location;
                            break;
                        case "heart":
                            iconSrc = R.drawable.ic_noti_heart;
                            break;
                        case "chat":
                        case "groupchat":
                            iconSrc = R.drawable.ic_noti_message;
                            break;
                        case "video":
                        case "one_time_video":
                        case "fast_video":
                            iconSrc = R.drawable.ic_noti_video;
                            break;
                    }

                }
                if (iconSrc > 0)
                {
                    croutonIcon.setImageResource(iconSrc);
                }


                break;

            case 4:
                croutonLayout.setBackgroundResource(R.drawable.bg_shutter_comment);
                break;
            case 5:
                croutonLayout.setBackgroundResource(R.drawable.bg_shutter_follow);
                break;
            case 6:
                croutonLayout.setBackgroundResource(R.drawable.bg_shutter_share);
                break;
            case 7:
                croutonLayout.setBackgroundResource(R.drawable.bg_shutter_mention);
                break;
            case 8:
                croutonLayout.setBackgroundResource(R.drawable.bg_shutter_chat);
                break;
            // For "user" the small icon is hidden, the large image is set to the team picture, and
            // userImageUrl becomes "done" so the URL step below does not overwrite it. "wished"
            // shows the birthday-user icon.
            case 9: //Birthday
                croutonLayout.setBackgroundResource(R.drawable.bg_shutter_birthday);

                croutonIcon.setVisibility(View.VISIBLE);
                int iconSrc2 = -1;

                if (bodyType!=null)
                {
                    switch (bodyType)
                    {
                        case "user":
                            croutonIcon.setVisibility(View.GONE);
                            croutonImage.setImageResource(R.drawable.ic_shutter_birthday_team);
                            // the image is already set, skip loading the user image
                            userImageUrl = "done";
                            break;
                        case "wished":
                            iconSrc2 = R.drawable.ic_shutter_birthday_user;
                            break;
                    }
                }

                if (iconSrc2>0)
                {
                    croutonIcon.setImageResource(iconSrc2);
                }

                break;

            // Forces the icon visible; the icon resource passed in by the caller stays.
            case 10: // Saw my profile
                croutonLayout.setBackgroundResource(R.drawable.bg_shutter_chat);
                croutonIcon.setVisibility(View.VISIBLE);
                break;

            // Sets the trophy image; callers pass "done" so the image step keeps it.
            case 11: // Reward for stories
                croutonLayout.setBackgroundResource(R.drawable.bg_shutter_chat);
                croutonImage.setImageResource(R.drawable.ic_shutter_story_reward_trophy);
                break;

            case 12:
                croutonLayout.setBackgroundResource(R.drawable.bg_shutter_mention);
                break;
        }


        // An empty URL shows the default avatar. "noshow" hides the image, and "done" keeps
        // whatever the type switch set.
        if (TextUtils.isEmpty(userImageUrl))
        {
            croutonImage.setImageResource(R.drawable.ic_profileimage_feed);
        }
        else if (userImageUrl.equals("noshow"))
        {
            // "noshow" hides the image for every type, including those that set one above.
            croutonImage.setVisibility(View.GONE);
        }
        else if (userImageUrl.equals("done"))
        {

        }
        else
        {
            // Any other string is loaded as a URL with the default avatar as placeholder and error
            // image, center-cropped and cached on disk.
            GlideApp.with(this)
                    .asDrawable()
                    .error(R.drawable.ic_profileimage_feed)
                    .placeholder(R.drawable.ic_profileimage_feed)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .load(userImageUrl)
                    .into(croutonImage);
        }


        // An empty title hides the title view. An empty text leaves the body view as the layout
        // defines it.
        if (!TextUtils.isEmpty(title))
        {
            croutonTitle.setText(title);
        }
        else
        {
            croutonTitle.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(text))
        {
            croutonText.setText(text);
        }

        // The snackbar is attached to the decor view's root, so it appears over the whole window
        // and not only the content area.
        final TSnackbar snackbar = TSnackbar.make((ViewGroup) getWindow().getDecorView().getRootView(), "", 10000);
        TSnackbar.SnackbarLayout snackbarView = (TSnackbar.SnackbarLayout) snackbar.getView();
        snackbarView.setPadding(0, 0, 0, 0);
        snackbarView.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.shutter_height));
        snackbarView.setBackgroundResource(com.fentenex.core.R.color.transparent);
        // The snackbar's own message view is made invisible, not gone, so the layout keeps its
        // space while the shutter view is inserted in front of it at index 0.
        TextView textView = (TextView) snackbarView.findViewById(im.ene.toro.R.id.snackbar_text);
        textView.setVisibility(View.INVISIBLE);

        snackbarView.addView(view, 0);

        // The close button only dismisses the snackbar; it never opens the intent.
        croutonCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                snackbar.dismiss();
                mLastCroutonErrorTime = 0; // reset crouton delay
            }
        });

        croutonLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Shutters without an intent just close on tap. With one, the target opens scaling
                // up from the tapped view's bounds.
                if (intent != null)
                {
                    // Only profile-view shutters (type 10) log a tap event before opening.
                    if (type==10)
                    {
                        googleAnalyticsSendEvent("SawMyProfile","Open Saw My Profile pageFwd","Shutter");
                    }

                    ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                    ActivityCompat.startActivity(MoovzBaseActivity.this, intent, optionsCompat.toBundle());
                }
                snackbar.dismiss();
            }
        });
        snackbar.show();

    }

    /**
     * Full-screen dialog without dimming. Any tap on the content dismisses it, and if setting the
     * background runs out of memory the dialog is dismissed before it is ever shown and the method
     * returns.
     */
    public void showOverlay(int backGroundId, String dialogTitle, String dialogText)
    {
        mDialog = new Dialog(this, R.style.DialogFullScreenAnimated);

        // Clearing FLAG_DIM_BEHIND keeps the screen behind the overlay at full brightness.
        mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        final View view = getLayoutInflater().inflate(R.layout.dialog_firsttime_overlay, null);
        final LinearLayout dialogLayout = (LinearLayout) view.findViewById(R.id.dialog_overlay_lo);
        TextView overlayTitle = (TextView) view.findViewById(R.id.dialog_overlay_title);
        TextView overlayText = (TextView) view.findViewById(R.id.dialog_overlay_text);

        overlayTitle.setTypeface(regular);
        overlayText.setTypeface(bold);

        try
        {
            dialogLayout.setBackgroundResource(backGroundId);
        }
        catch (OutOfMemoryError e)
        {
            Log.e(TAG,"showOverlay");
            e.printStackTrace();
            mDialog.dismiss();
            return;
        }

        overlayTitle.setText(dialogTitle);
        overlayText.setText(dialogText);

        dialogLayout.setVisibility(View.VISIBLE);

        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mDialog.dismiss();
            }
        });
        mDialog.setContentView(view);

        mDialog.show();
    }

    /**
     * A single-button error dialog. The title and message views are hidden when their text is
     * empty, and the action code runs on any dismissal: the close button, OK, or the dismiss in
     * onStop.
     */
    public void showGeneralErrorDialog(String errorTitle, String errorMessage, final int action)
    {
        mDialog = new Dialog(this, R.style.DialogTheme);

        final View view = getLayoutInflater().inflate(R.layout.dialog_error, null);


        ImageButton closeBtn = (ImageButton) view.findViewById(R.id.dialog_error_cancel);

        TextView title = (TextView) view.findViewById(R.id.dialog_error_title);
        TextView text = (TextView) view.findViewById(R.id.dialog_error_text);

        Button positiveBtn = (Button) view.findViewById(R.id.dialog_error_positive);
        Button negativeBtn = (Button) view.findViewById(R.id.dialog_error_negative);

        title.setTypeface(bold);
        text.setTypeface(regular);

        positiveBtn.setTypeface(bold);
        negativeBtn.setTypeface(bold);


        if (TextUtils.isEmpty(errorTitle))
        {
            title.setVisibility(View.GONE);
        }
        else
        {
            title.setText(errorTitle);
        }
        if (TextUtils.isEmpty(errorMessage))
        {
            text.setVisibility(View.GONE);
        }
        else
        {
            text.setText(errorMessage);
        }

        positiveBtn.setText(getString(R.string.ok));
        // The negative button is always hidden, so the dialog has only OK and the close icon.
        negativeBtn.setVisibility(View.GONE);

        closeBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mDialog.dismiss();
            }
        });

        positiveBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mDialog.dismiss();
            }
        });

        mDialog.setContentView(view);

        mDialog.show();

        // Registered after show, which still works because the listener is only called at
        // dismissal. Example: action 2 makes every dismissal call backToLogin(true), even one
        // caused by onStop.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                switch (action)
                {
                    case 0:
                        //nothing to be done
                        break;
                    case 1:
                        finish();
                        break;
                    case 2:
                        backToLogin(true);
                        break;
                }
            }
        });
    }

    /**
     * Same as the full overload with no cancel runnable.
     */
    public void showGeneralDialog(String dialogTitle, String dialogText, String okText, String negativeText, Runnable okRunnable, Runnable negativeRunnable, boolean finishOnDismiss)
    {
        showGeneralDialog(dialogTitle, dialogText, okText, negativeText, okRunnable, negativeRunnable, null, finishOnDismiss);
    }

    /**
     * Both buttons dismiss first and then run their runnable, so a runnable that opens a new
     * dialog replaces mDialog after the old one is gone. This is how showTrans1Dialog leads to
     * showTrans2Dialog. Back or an outside tap runs cancelRunnable instead.
     */
    public void showGeneralDialog(String dialogTitle, String dialogText, final String okText, String negativeText, final Runnable positiveRunnable, final Runnable negativeRunnable, final Runnable cancelRunnable, final boolean finishOnDismiss)
    {
        mDialog = new Dialog(this, R.style.DialogTheme);
        // Outside taps cancel the dialog, which runs the cancel listener below.
        mDialog.setCanceledOnTouchOutside(true);

        final View view = getLayoutInflater().inflate(R.layout.dialog_general, null);
        TextView title = (TextView) view.findViewById(R.id.dialog_general_title);
        TextView text = (TextView) view.findViewById(R.id.dialog_general_text);
        Button okBtn = (Button) view.findViewById(R.id.dialog_general_positive);
        Button cancelBtn = (Button) view.findViewById(R.id.dialog_general_negative);

        title.setTypeface(regular);
        text.setTypeface(regular);

        okBtn.setTypeface(regular);
        cancelBtn.setTypeface(regular);

        if (title != null)
        {
            title.setText(dialogTitle);
        }

        if (dialogText != null)
        {
            text.setText(dialogText);
        }

        // A button whose text is empty is hidden, so passing null as okText or negativeText gives
        // a one-button or message-only dialog.
        if (TextUtils.isEmpty(okText))
        {
            okBtn.setVisibility(View.GONE);
        }
        else
        {
            okBtn.setText(okText);
        }

        if (TextUtils.isEmpty(negativeText))
        {
            cancelBtn.setVisibility(View.GONE);
        }
        else
        {
            cancelBtn.setText(negativeText);
        }

        okBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mDialog.dismiss();

                if (positiveRunnable != null)
                {
                    positiveRunnable.run();
                }

            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mDialog.dismiss();
                if (negativeRunnable != null)
                {
                    negativeRunnable.run();
                }
            }
        });

        // With finishOnDismiss, any dismissal finishes this activity, including the one in onStop
        // and the ones from either button.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                if (finishOnDismiss)
                {
                    finish();
                }
            }
        });

        // Cancel comes from back or an outside tap; cancelRunnable runs before the activity is
        // finished.
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                if (cancelRunnable != null)
                {
                    cancelRunnable.run();
                }

                if (finishOnDismiss)
                {
                    finish();
                }
            }
        });

        mDialog.setContentView(view);
        mDialog.show();
    }

    /**
     * Same as the full overload with no callback for the negative button.
     */
    public void showPermissionDialog(String messageTitle, String message, int iconId, final String okText, String cancelText, final Runnable okRunnable)
    {
        showPermissionDialog(messageTitle, message, iconId, okText, cancelText, okRunnable, null);
    }


    /**
     * A permission prompt. imgNumber selects the illustration and the toast shown when the user
     * declines: 0 and 1 camera, 2 and 3 photos, 4 quick video, 6 and 7 microphone, 8 and 9
     * location, 10 notifications, and anything else the first camera picture.
     */
    public void showPermissionDialog(String canNotUseText, String askForPermissionText, int imgNumber, String positiveText,
                                     String negativeText, final Runnable positiveCallback, final Runnable negativeCallback) {
        mDialog = new Dialog(this, R.style.DialogTheme);
        mDialog.setCanceledOnTouchOutside(true);
        // A transparent window background lets the layout's own shape show instead of the theme's
        // dialog frame.
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View v = getLayoutInflater().inflate(R.layout.dialog_permission, null);

        TextView title = (TextView) v.findViewById(R.id.dialog_permission_title);
        TextView subTitle = (TextView) v.findViewById(R.id.dialog_permission_subtitle);
        ImageView img = (ImageView) v.findViewById(R.id.dialog_permission_image);
        Button positive = (Button) v.findViewById(R.id.dialog_permission_positive);
        Button negative = (Button) v.findViewById(R.id.dialog_permission_negative);

        title.setTypeface(bold);
        subTitle.setTypeface(regular);
        positive.setTypeface(bold);
        negative.setTypeface(bold);

        // Null texts keep the layout's default title and subtitle, while empty button texts hide
        // their buttons.
        if(canNotUseText != null)
            title.setText(canNotUseText);
        if(askForPermissionText != null)
            subTitle.setText(askForPermissionText);

        if(TextUtils.isEmpty(positiveText))
            positive.setVisibility(View.GONE);
        else
            positive.setText(positiveText);

        if(TextUtils.isEmpty(negativeText))
            negative.setVisibility(View.GONE);
        else
            negative.setText(negativeText);

        // Starts with the location text so cases 8 and 9, which set only the picture, keep it.
        // Every other case replaces it.
        int didntAllowYetId = R.string.didnt_allow_access_location_yet;

        // Picks the illustration and the toast text shown when the user declines
        switch (imgNumber) {
            default: {
                img.setImageResource(R.drawable.permission_camera_a);
                didntAllowYetId = R.string.didnt_allow_access_camera_yet;
            }
            break;
            case 1: {
                img.setImageResource(R.drawable.permission_camera_b);
                didntAllowYetId = R.string.didnt_allow_access_camera_yet;
            }
            break;
            case 2: {
                img.setImageResource(R.drawable.permission_photos_a);
                didntAllowYetId = R.string.didnt_allow_access_photos_media_yet;
            }
            break;
            case 3: {
                img.setImageResource(R.drawable.permission_photos_b);
                didntAllowYetId = R.string.didnt_allow_access_photos_media_yet;
            }
            break;
            case 4: {
                img.setImageResource(R.drawable.permission_quick_video);
                didntAllowYetId = R.string.didnt_allow_access_camera_yet;
            }
            break;
            case 6: {
                img.setImageResource(R.drawable.permission_microphone_a);
                didntAllowYetId = R.string.didnt_allow_access_microphone_yet;
            }
            break;
            case 7: {
                img.setImageResource(R.drawable.permission_microphone_b);
                didntAllowYetId = R.string.didnt_allow_access_microphone_yet;
            }
            break;
            case 8:
                img.setImageResource(R.drawable.permission_location_a);
                break;
            case 9:
                img.setImageResource(R.drawable.permission_location_b);
                break;
            case 10: {
                img.setImageResource(R.drawable.permission_notification);
                didntAllowYetId = R.string.you_didnt_allow_send_push_notifications_yet;
            }
        }

        // The callback runs before dismiss, and dismiss goes through mDialog. A callback that
        // opened another dialog here would have that new dialog closed at once.
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(positiveCallback != null)
                    positiveCallback.run();
                mDialog.dismiss();
            }
        });

        // Copied into a final local because the listener below needs the value chosen by the
        // switch.
        final int finalDidntAllowYetId = didntAllowYetId;
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(negativeCallback != null)
                    negativeCallback.run();
                mDialog.dismiss();
                // The toast is only shown from the Not now button; back and outside taps close the
                // dialog without it.
                Toast.makeText(MoovzBaseActivity.this, getString(finalDidntAllowYetId), Toast.LENGTH_LONG).show();
            }
        });

        mDialog.setContentView(v);
        // After the content is set, the window is widened to full width with wrap-content height.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = mDialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.show();
    }

    public void dismissDialog() {
        if(mDialog != null)
            mDialog.dismiss();
    }

    public boolean checkMediaPermission() {
        // Returns true only when storage access is already granted. Otherwise a prompt is shown
        // and false is returned, so the caller must try again after the user answers.
        if(isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            return true;
        else {
            // When the platform reports that no rationale is needed, Yes asks for the permission
            // directly (picture 2). When a rationale is due, Yes opens the app's settings screen
            // (picture 3).
            if(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                showPermissionDialog(getString(R.string.let_others_see_your_photos), getString(R.string.click_yes_then_allow),
                        2, getString(R.string.yes), getString(R.string.not_now), new Runnable() {
                            @Override
                            public void run() {
                                isPermissionGrantedOrRequest(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            }
                        });
            else
                showPermissionDialog(getString(R.string.let_others_see_your_photos), getString(R.string.click_yes_permissions_storage),
                        3, getString(R.string.yes), getString(R.string.not_now), new Runnable() {
                            @Override
                            public void run() {
                                startAppSettings();
                            }
                        });
        }
        return false;
    }

    public boolean checkCameraPermission() {
        if(isMultiPermissionGranted(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA }))
            return true;
        else {
            // The direct request is chosen only when neither camera nor storage needs a rationale.
            // If either does, Yes goes to the settings screen instead.
            if(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                showPermissionDialog(getString(R.string.use_camera_let_see_pictures_video), getString(R.string.click_yes_then_allow),
                        0, getString(R.string.yes), getString(R.string.not_now), new Runnable() {
                            @Override
                            public void run() {
                                isMultiPermissionGrantedOrRequest(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA});
                            }
                        });
            else
                showPermissionDialog(getString(R.string.use_camera_let_see_pictures_video), getString(R.string.click_yes_permissions_camera),
                        1, getString(R.string.yes), getString(R.string.not_now), new Runnable() {
                            @Override
                            public void run() {
                                startAppSettings();
                            }
                        });
        }
        return false;
    }

    /**
     * Checks storage, camera and microphone together. With finishOnCancel, the Not now button
     * finishes the activity; back or an outside tap only closes the prompt.
     */
    public boolean checkQuickVideoPermission(final boolean finishOnCancel) {
        if(isMultiPermissionGranted(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}))
            return true;
        else {
            // All three permissions must report no rationale for the in-app request; otherwise
            // picture 4 sends the user to settings.
            if(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO))
                showPermissionDialog(getString(R.string.use_camera_let_see_pictures_video), getString(R.string.click_yes_then_allow),
                        0, getString(R.string.yes), getString(R.string.not_now), new Runnable() {
                            @Override
                            public void run() {
                                isMultiPermissionGrantedOrRequest(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO});
                            }
                         }, new Runnable() {
                    @Override
                    public void run() {
                        if (finishOnCancel)
                            finish();
                    }
                });
             else
                showPermissionDialog(getString(R.string.use_camera_let_see_pictures_video), getString(R.string.click_yes_permissions_camera_fast_video),
                        4, getString(R.string.yes), getString(R.string.not_now), new Runnable() {
                            @Override
                            public void run() {
                                startAppSettings();
                            }
                         }, new Runnable() {
                    @Override
                    public void run() {
                        if (finishOnCancel)
                            finish();
                    }
                });
        }
        return false;
    }

    /**
     * Checks storage and microphone, using the microphone pictures 6 and 7 for the two routes.
     */
    public boolean checkAudioPermission() {
        if(isMultiPermissionGranted(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO }))
            return true;
        else {
            if(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                showPermissionDialog(getString(R.string.let_others_hear_your_voice_message), getString(R.string.click_yes_then_allow),
                        6, getString(R.string.yes), getString(R.string.not_now), new Runnable() {
                            @Override
                            public void run() {
                                isMultiPermissionGrantedOrRequest(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO});
                            }
                        });
            else
                showPermissionDialog(getString(R.string.let_others_hear_your_voice_message), getString(R.string.click_yes_permissions_microphone),
                        7, getString(R.string.yes), getString(R.string.not_now), new Runnable() {
                            @Override
                            public void run() {
                                startAppSettings();
                            }
                        });
        }
        return false;
    }

    public void showLoginUnverifiedEmailDialog(String title, String message) {
        mDialog = new Dialog(this, R.style.DialogTheme);

        final View v = getLayoutInflater().inflate(R.layout.dialog_error, null);
        ImageButton cancel = (ImageButton) v.findViewById(R.id.dialog_error_cancel);
        TextView titleTv = (TextView) v.findViewById(R.id.dialog_error_title);
        TextView textTv = (TextView) v.findViewById(R.id.dialog_error_text);
        Button resendEmail = (Button) v.findViewById(R.id.dialog_error_positive);
        Button help = (Button) v.findViewById(R.id.dialog_error_negative);

        titleTv.setTypeface(bold);
        textTv.setTypeface(regular);
        resendEmail.setTypeface(bold);
        help.setTypeface(bold);

        titleTv.setText(title);
        // The message is a format string, and the stored email (empty if none) fills its
        // placeholder.
        textTv.setText(String.format(message, mPreferenceManager.getString("email", "")));
        resendEmail.setText(getString(R.string.got_it));
        help.setText(getString(R.string.help));

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

        // Despite the field name, this button only closes the dialog.
        resendEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

        // Help opens the resend-email screen with a scale-up animation and leaves this dialog open
        // behind it.
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MoovzBaseActivity.this, ResendEmailActivity.class);
                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                ActivityCompat.startActivity(MoovzBaseActivity.this, intent, options.toBundle());
            }
        });
        mDialog.setContentView(v);
        mDialog.show();
    }

    public void showHelpDialog() {
        mDialog = new Dialog(this, R.style.DialogTheme);
        final View v = getLayoutInflater().inflate(R.layout.dialog_help, null);
        ImageButton ok = (ImageButton) v.findViewById(R.id.dialog_help_cancel);
        TextView title = (TextView) v.findViewById(R.id.dialog_help_title);
        TextView questionTitle1 = (TextView) v.findViewById(R.id.dialog_help_title1);
        TextView question1 = (TextView) v.findViewById(R.id.dialog_help_text1);
        TextView questionTitle2 = (TextView) v.findViewById(R.id.dialog_help_title2);
        TextView question2 = (TextView) v.findViewById(R.id.dialog_help_text2);
        TextView questionTitle3 = (TextView) v.findViewById(R.id.dialog_help_title3);
        TextView question3 = (TextView) v.findViewById(R.id.dialog_help_text3);

        title.setTypeface(bold);
        questionTitle1.setTypeface(bold);
        question1.setTypeface(regular);
        questionTitle2.setTypeface(bold);
        question2.setTypeface(regular);
        questionTitle3.setTypeface(bold);
        question3.setTypeface(regular);

        // The second answer's layout text must contain "__", which is replaced by the stored
        // email. Without it the text is left unchanged.
        question2.setText(question2.getText().toString().replace("__", mPreferenceManager.getString("email", "")));

        // Linkify turns web addresses, emails and phone numbers in the two answers into tappable
        // links.
        Linkify.addLinks(question2, Linkify.ALL);
        Linkify.addLinks(question3, Linkify.ALL);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        mDialog.setContentView(v);
        mDialog.show();
    }

    public void showInviteDialog() {
        mDialog = new Dialog(this, R.style.DialogTheme);
        final View v = getLayoutInflater().inflate(R.layout.dialog_invite, null);
        ImageView background = (ImageView) v.findViewById(R.id.dialog_invite_bg);
        TextView dontBother = (TextView) v.findViewById(R.id.dialog_invite_cancel);
        TextView invite = (TextView) v.findViewById(R.id.dialog_invite_invite);
        TextView title = (TextView) v.findViewById(R.id.dialog_invite_text1);
        TextView subtitle = (TextView) v.findViewById(R.id.dialog_invite_text2);

        title.setTypeface(ublack);
        subtitle.setTypeface(regular);

        // A stored gender of 1 (also the default) picks the first background; any other value
        // picks the second.
        int gender = mPreferenceManager.getInt("my_gender", 1);
        background.setImageResource(gender == 1 ? R.drawable.invite_popup_gay : R.drawable.invite_popup_lasbien);

        dontBother.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the opt-out before closing, so callers that read "invite_dont_bother"
                // stop showing this dialog.
                mPreferenceManager.setBoolean("invite_dont_bother", true);
                mDialog.dismiss();
            }
        });

        invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled buttons still receive click listeners in some cases, so the invite
                // screen only opens while the view is enabled; the dialog stays open.
                if (!v.isEnabled())
                    return;

                Intent intent = new Intent(MoovzBaseActivity.this, InviteActivity.class);
                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                ActivityCompat.startActivity(MoovzBaseActivity.this, intent, options.toBundle());
            }
        });
        mDialog.setContentView(v);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = mDialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.show();
    }

    public void showInstagramDialog(final Intent intent, String caption) {
        mDialog = new Dialog(this, R.style.DialogTheme);
        final View v = getLayoutInflater().inflate(R.layout.dialog_instagram, null);

        TextView title = (TextView) v.findViewById(R.id.dialog_instagram_title);
        TextView subtitle = (TextView) v.findViewById(R.id.dialog_instagram_subtitle);
        TextView dialogCaption = (TextView) v.findViewById(R.id.dialog_instagram_caption);
        TextView tapNHold = (TextView) v.findViewById(R.id.dialog_instagram_tapnhold_title);
        ImageView tapnholdImg = (ImageView) v.findViewById(R.id.dialog_instagram_tapnhold);
        Button ok = (Button) v.findViewById(R.id.dialog_instagram_ok);

        title.setTypeface(bold);
        subtitle.setTypeface(regular);
        dialogCaption.setTypeface(regular);
        tapNHold.setTypeface(regular);
        ok.setTypeface(regular);

        dialogCaption.setText(caption);

        // OK opens the chooser each time it is pressed and does not close the dialog, so the user
        // can return to it.
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(Intent.createChooser(intent, "Share with"));
            }
        });

        mDialog.setContentView(v);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.show();
    }

    /**
     * Update opens the user's own profile in edit mode; Cancel opens the second prompt.
     * setCancelable(false) on the dialog just stored in mDialog blocks both back and outside taps,
     * so one of the two buttons must be pressed.
     */
    public void showTrans1Dialog() {
        showGeneralDialog(getString(R.string.orientation_ttl_update), getString(R.string.orientation_trans_update_app_popup),
                getString(R.string.update), getString(R.string.cancel), new Runnable() {
                    @Override
                    public void run() {
                        // Builds a ProfileItem for the current user from stored preferences, with
                        // the remaining fields at fixed defaults, and adds "startEdit" so the
                        // profile opens in edit mode.
                        Intent intent1 = new Intent(MoovzBaseActivity.this, ProfileMyActivity.class);
                        intent1.putExtra("Profile", new ProfileItem(mPreferenceManager.getString("uid", ""), "Me", mPreferenceManager.getString("picture_id", ""),
                                (short) 0, (short) 0, (short) 0, 20, mPreferenceManager.getString("city_code", ""), mPreferenceManager.getString("country_code", ""),
                                false, false, false, true, false, null, 0, 0, null, 0, 0, 0, new int[]{}));
                        intent1.putExtra("startEdit", true);
                        ActivityCompat.startActivity(MoovzBaseActivity.this, intent1, null);
                    }
                }, new Runnable() {
            @Override
            public void run() {
                showTrans2Dialog();
            }
        }, false);
        // Must come after showGeneralDialog, because only then does mDialog hold the dialog just
        // built.
        mDialog.setCancelable(false);
    }


    /**
     * Update opens the profile editor again. OK starts special mode and asks for the extended
     * profile, whose reply reaches the ProfileExtended handler.
     */
    public void showTrans2Dialog() {

        showGeneralDialog(getString(R.string.orientation_ttl_update), getString(R.string.orientation_tans_not_chosen), getString(R.string.update), getString(R.string.dialog_ok), new Runnable() {
            @Override
            public void run() {
                Intent profileIntent = new Intent(MoovzBaseActivity.this, ProfileMyActivity.class);
                profileIntent.putExtra("Profile", new ProfileItem(mPreferenceManager.getString("uid",""),"Me", mPreferenceManager.getString("picture_id",""),(short)0,(short)0,(short)0, 20, mPreferenceManager.getString("city_code", ""), mPreferenceManager.getString("country_code",""),false,false, false, true, false, null, 0, 0, null,0,0,0, new int[0]));
                profileIntent.putExtra("startEdit", true);
                ActivityCompat.startActivity(MoovzBaseActivity.this, profileIntent, null);
            }
        }, new Runnable() {
            @Override
            public void run() {
                // The flag is set before the request is sent, so the reply cannot arrive while
                // special mode is still off.
                isSpecialTransMode = true;
                mDataManager.requestProfileExtended(mPreferenceManager.getString("uid", ""));
                mDialog.dismiss();
            }
        }, false);
    }

    /**
     * Yes finishes this activity; No only closes the dialog.
     */
    public void showFinishDialog(){
        showGeneralDialog(getString(R.string.exit), getString(R.string.are_you_sure_you_want_to_exit), getString(R.string.yes), getString(R.string.no), new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, null, false);
    }

    /**
     * Uses a platform AlertDialog that is not stored in mDialog, so dismissDialog and onStop do
     * not close it.
     */
    public void showRestartDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setTitle(title)
                .setPositiveButton("Restart", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        PackageManager pm = getBaseContext().getPackageManager();
                        // Restart starts this package's launch screen in a new task with CLEAR_TOP
                        // and leaves this activity running; Later closes the dialog and finishes
                        // this activity.
                        Intent i = pm.getLaunchIntentForPackage(getBaseContext().getPackageName());
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                })
                .setNegativeButton(getString(R.string.later), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dialog.dismiss();
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Reuses this activity's own intent, with its extras, retargeted to LogInActivity. CLEAR_TASK
     * together with NEW_TASK removes every screen in the task, and this activity is finished.
     */
    private void backToLogin(boolean force) {
        // Unless forced, stay put when already on a login or registration screen
        if (force
                || !(this instanceof RegisterActivity
                || this instanceof FacebookRegistrationActivity
                || this instanceof LogInActivity
                || this instanceof InitialFlowActivity)) {

            // setClass changes the intent getIntent returned, so later reads of getIntent in this
            // activity see the login component.
            Intent loginIntent = getIntent().setClass(this, LogInActivity.class);
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(loginIntent);
            finish();
        }
    }

    /**
     * Same route as backToLogin, without the screen check, targeting the initial flow screen.
     */
    protected void backToInitialScreen() {
        Intent initialScreenIntent = getIntent().setClass(this, InitialFlowActivity.class);
        initialScreenIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(initialScreenIntent);
        finish();
    }

    /**
     * Report dialog for content. Checking any reason enables the Report button. The request
     * carries the free text, the caller's type, and the reason as the checked button's position in
     * the group plus one, so 1–7.
     */
    public void showAbuseDialog(final String uid, final String cid, final int type, final Runnable onDismiss) {

        googleAnalyticsSendEvent("Feed", "ReportAbuse", null);

        mDialog = new Dialog(this, R.style.DialogTheme);

        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_reportabuse, null);

        TextView title = (TextView) dialogView.findViewById(R.id.reportabuse_title);
        TextView text = (TextView) dialogView.findViewById(R.id.reportabuse_text);
        ImageButton close = (ImageButton) dialogView.findViewById(R.id.reportabuse_close);
        final RadioGroup radioGroup = (RadioGroup) dialogView.findViewById(R.id.reportabuse_radiogroup);
        RadioButton radioButton1 = (RadioButton) dialogView.findViewById(R.id.reportabuse_radiobutton1);
        RadioButton radioButton2 = (RadioButton) dialogView.findViewById(R.id.reportabuse_radiobutton2);
        RadioButton radioButton3 = (RadioButton) dialogView.findViewById(R.id.reportabuse_radiobutton3);
        RadioButton radioButton4 = (RadioButton) dialogView.findViewById(R.id.reportabuse_radiobutton4);
        RadioButton radioButton5 = (RadioButton) dialogView.findViewById(R.id.reportabuse_radiobutton5);
        RadioButton radioButton6 = (RadioButton) dialogView.findViewById(R.id.reportabuse_radiobutton6);
        RadioButton radioButton7 = (RadioButton) dialogView.findViewById(R.id.reportabuse_radiobutton7);
        final EditText tellusmore = (EditText) dialogView.findViewById(R.id.reportabuse_tellusmore);
        final Button report = (Button) dialogView.findViewById(R.id.reportabuse_report);

        title.setTypeface(regular);
        text.setTypeface(regular);
        tellusmore.setTypeface(regular);
        report.setTypeface(regular);
        radioButton1.setTypeface(regular);
        radioButton2.setTypeface(regular);
        radioButton3.setTypeface(regular);
        radioButton4.setTypeface(regular);
        radioButton5.setTypeface(regular);
        radioButton6.setTypeface(regular);
        radioButton7.setTypeface(regular);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
            }
        });
        // The button is enabled on the first change of selection and never disabled again while
        // the dialog is open.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                report.setEnabled(true);
            }
        });
        report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // If nothing is checked, the id is −1, the lookup returns null, indexOfChild
                // returns −1, and the reason sent is 0.
                mDataManager.requestReportAbuse(uid, cid, tellusmore.getText().toString(),
                        type, radioGroup.indexOfChild(dialogView.findViewById(radioGroup.getCheckedRadioButtonId())) + 1);

                Toast.makeText(MoovzBaseActivity.this, getString(R.string.thanks), Toast.LENGTH_LONG).show();
                mDialog.dismiss();

                googleAnalyticsSendEvent("Feed", "ReportAbuse", "Send");
            }
        });
        // The runnable runs on any dismissal, so it runs after both Report and close.
        if(onDismiss != null)
            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    onDismiss.run();
                }
            });

        mDialog.setContentView(dialogView);
        mDialog.show();
    }

    /**
     * Shows a group suggestion with the admin's profile, the group details and a join button
     * shaped by the user's state. The suggestion is kept so a state-change event can rebuild this
     * dialog.
     */
    public void showGroupSuggestion(final GroupSuggestion groupSuggestion) {

        // A suggestion without a group or an admin profile shows nothing and leaves the previous
        // suggestion stored.
        if(groupSuggestion == null || groupSuggestion.getGroup() == null || groupSuggestion.getGroup().getGroupAdmin() == null)
            return;

        mCurrentGroupSuggestion = groupSuggestion;

        final ProfileItem profileItem = groupSuggestion.getGroup().getGroupAdmin();
        // Writes the admin id into the suggestion's own admin ProfileItem, so the profile opened
        // from the avatar carries an id.
        profileItem.setUserId(groupSuggestion.getGroup().getGroupAdminId());

        // A translucent full-screen theme, so the layout supplies all of the dialog's visible
        // background.
        mDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        mDialog.setContentView(R.layout.dialog_group);

        ImageButton mGroupDialogCancel = (ImageButton) mDialog.findViewById(R.id.dialog_group_cancel);
        FrameLayout mGroupDialogProfileImageLo = (FrameLayout) mDialog.findViewById(R.id.dialog_group_profileimage_lo);
        ImageView mGroupDialogFlag = (ImageView) mDialog.findViewById(R.id.dialog_group_flag);
        final ImageView mGroupDialogProfileImage = (ImageView) mDialog.findViewById(R.id.dialog_group_profileimage);
        TextView mGroupDialogOwnerName = (TextView) mDialog.findViewById(R.id.dialog_group_owner_name);
        TextView mGroupDialogOwnerNameExplanation = (TextView) mDialog.findViewById(R.id.dialog_group_owner_name_explanation);
        ImageView mGroupDialogOwnerVerified = (ImageView) mDialog.findViewById(R.id.dialog_group_owner_verified);
        FrameLayout mGroupDialogOwnerBadgesLo = (FrameLayout) mDialog.findViewById(R.id.dialog_group_owner_badges_lo);
        ImageView mGroupDialogPwnerBadge1 = (ImageView) mDialog.findViewById(R.id.dialog_group_pwner_badge1);
        ImageView mGroupDialogPwnerBadge2 = (ImageView) mDialog.findViewById(R.id.dialog_group_owner_badge2);
        ImageView mGroupDialogPwnerBadge3 = (ImageView) mDialog.findViewById(R.id.dialog_group_owner_badge3);
        ImageView mGroupDialogPwnerBadge4 = (ImageView) mDialog.findViewById(R.id.dialog_group_owner_badge4);
        TextView mGroupDialogGroupname = (TextView) mDialog.findViewById(R.id.dialog_group_groupname);
        TextView mGroupDialogMembers = (TextView) mDialog.findViewById(R.id.dialog_group_members);
        TextView mGroupDialogMembersIncluding = (TextView) mDialog.findViewById(R.id.dialog_group_members_including);
        final ImageView mGroupDialogImage = (ImageView) mDialog.findViewById(R.id.dialog_group_image);
        final TextView mGroupDialogImageOverlay = (TextView) mDialog.findViewById(R.id.dialog_group_image_overlay);
        TextView mGroupDialogDescription = (TextView) mDialog.findViewById(R.id.dialog_group_description);
        final Button mGroupDialogJoin = (Button) mDialog.findViewById(R.id.dialog_group_join);

        mGroupDialogJoin.setEnabled(true);

        mGroupDialogOwnerName.setTypeface(regular);
        mGroupDialogOwnerNameExplanation.setTypeface(regular);
        mGroupDialogGroupname.setTypeface(ublack);
        mGroupDialogMembers.setTypeface(regular);
        mGroupDialogImageOverlay.setTypeface(regular);
        mGroupDialogMembersIncluding.setTypeface(regular);
        mGroupDialogDescription.setTypeface(regular);
        mGroupDialogJoin.setTypeface(regular);

        mGroupDialogOwnerName.setText(profileItem.getNickname());
        // Verified takes priority over influencer; badges are only shown when neither mark
        // applies.
        if(profileItem.isVerified()) {
            mGroupDialogOwnerVerified.setVisibility(View.VISIBLE);
            mGroupDialogOwnerVerified.setBackgroundResource(R.drawable.icon_verified);
        }
        else if(profileItem.isInfluencer()) {
            mGroupDialogOwnerVerified.setVisibility(View.VISIBLE);
            mGroupDialogOwnerVerified.setBackgroundResource(R.drawable.icon_influencer);
        }
        else {
            mGroupDialogOwnerVerified.setVisibility(View.GONE);

            if (profileItem.getBadges() != null && profileItem.getBadges().length > 0) {
                mGroupDialogOwnerBadgesLo.setVisibility(View.VISIBLE);
                // Only the first four badges get a view; any badge past index 3 matches no case
                // and is skipped.
                for (int i = 0; i < profileItem.getBadges().length; i++) {
                    switch (i) {
                        case 0:
                            mGroupDialogPwnerBadge1.setVisibility(View.VISIBLE);
                            mGroupDialogPwnerBadge1.setImageResource(getProfileBadgeRes(profileItem.getBadges()[i]));
                            break;
                        case 1:
                            mGroupDialogPwnerBadge2.setVisibility(View.VISIBLE);
                            mGroupDialogPwnerBadge2.setImageResource(getProfileBadgeRes(profileItem.getBadges()[i]));
                            break;
                        case 2:
                            mGroupDialogPwnerBadge3.setVisibility(View.VISIBLE);
                            mGroupDialogPwnerBadge3.setImageResource(getProfileBadgeRes(profileItem.getBadges()[i]));
                            break;
                        case 3:
                            mGroupDialogPwnerBadge4.setVisibility(View.VISIBLE);
                            mGroupDialogPwnerBadge4.setImageResource(getProfileBadgeRes(profileItem.getBadges()[i]));
                            break;
                    }
                }
            } else {
                mGroupDialogOwnerBadgesLo.setVisibility(View.GONE);
            }
        }
        mGroupDialogGroupname.setText(groupSuggestion.getGroup().getGroupName());
        mGroupDialogDescription.setText(groupSuggestion.getGroup().getGroupDescription());
        // The member count fills the format string as a number, and the "including" line shows the
        // mutual-follower count only when it is above 0.
        mGroupDialogMembers.setText(String.format(getString(R.string.x_members), groupSuggestion.getGroup().getMembersNum()));

        mGroupDialogMembersIncluding.setVisibility(groupSuggestion.getMutualFollowers() > 0 ? View.VISIBLE : View.GONE);
        mGroupDialogMembersIncluding.setText(String.format(getString(R.string.including_x), groupSuggestion.getMutualFollowers()));

        // State 1 opens the group chat, 3 shows the request as sent, 4 disables the button, and 0
        // and 2 offer joining. Other values leave the button as the layout defines it.
        switch (groupSuggestion.getMyUserState())
        {
            case 1:
                mGroupDialogJoin.setText(R.string.open_group_chat);
                mGroupDialogJoin.setCompoundDrawables(null, null, null, null);
                mGroupDialogJoin.setEnabled(true);
                mGroupDialogJoin.setFocusable(true);
                mGroupDialogJoin.setFocusableInTouchMode(true);
                mGroupDialogJoin.requestFocus();

                mGroupDialogImage.setColorFilter(null);
                mGroupDialogImageOverlay.setVisibility(View.GONE);

                mGroupDialogJoin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent groupChatIntent = new Intent(MoovzBaseActivity.this, GroupChatActivity.class);
                        groupChatIntent.putExtra("GroupConversation", new ChatConversationItem(groupSuggestion));
                        // The next screen scales up from the tapped button's bounds.
                        ActivityOptionsCompat options = ActivityOptionsCompat.
                                makeScaleUpAnimation(view, 0,
                                        0,
                                        view.getWidth(), view.getHeight());
                        startActivity(groupChatIntent, options.toBundle());
                    }
                });
                break;
            case 3:
                mGroupDialogJoin.setText(getString(R.string.you_sent_request));
                mGroupDialogJoin.setCompoundDrawables(null, null, null, null);
                mGroupDialogJoin.setEnabled(false);

                mGroupDialogImage.setColorFilter(ContextCompat.getColor(this, R.color.blacktransparent55), PorterDuff.Mode.DARKEN);
                mGroupDialogImageOverlay.setVisibility(View.VISIBLE);

                mGroupDialogJoin.setOnClickListener(null);
                break;
            case 4:
                mGroupDialogJoin.setEnabled(false);
                break;
            case 0:
            case 2:

                mGroupDialogJoin.setText(R.string.join_group);
                mGroupDialogJoin.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_post_join_group, 0);
                mGroupDialogJoin.setEnabled(true);

                mGroupDialogImage.setColorFilter(null);
                mGroupDialogImageOverlay.setVisibility(View.GONE);

                mGroupDialogJoin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Sends the join request and switches the dialog to the sent state
                        // locally, without waiting for the server. askedToJoin is also set on the
                        // suggestion's group.
                        mDataManager.requestGroupJoin(groupSuggestion.getGroup().getGroupId(), null);

                        mGroupDialogJoin.setText(getString(R.string.you_sent_request));
                        mGroupDialogJoin.setCompoundDrawables(null, null, null, null);

                        mGroupDialogImage.setColorFilter(ContextCompat.getColor(MoovzBaseActivity.this, R.color.blacktransparent55), PorterDuff.Mode.DARKEN);
                        mGroupDialogJoin.setEnabled(false);
                        mGroupDialogImageOverlay.setVisibility(View.VISIBLE);

                        groupSuggestion.getGroup().setAskedToJoin(true);
                    }
                });
                break;
        }

        // Looks up a drawable named after the lowercase country code. getIdentifier returns 0 when
        // none exists, and the rainbow flag is used instead.
        int flagResId = getResources().getIdentifier("drawable/" + profileItem.getCountryCodeLower(), null, getPackageName());
        if (flagResId <= 0) {
            flagResId = R.drawable.lgbt;
        }
        mGroupDialogFlag.setImageResource(flagResId);

        // The admin avatar is loaded only when both the group's admin id and a picture id are
        // present, as a circle-cropped JPEG from the user base URL.
        if (profileItem != null && !TextUtils.isEmpty(groupSuggestion.getGroup().getGroupAdminId()) && !TextUtils.isEmpty(profileItem.getPictureId())) {
            GlideApp
                    .with(this)
                    .asDrawable()
                    .error(R.drawable.ic_profileimage_feed)
                    .placeholder(R.drawable.ic_profileimage_feed)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .circleCrop()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .load(mPreferenceManager.getString("s3_user_url","") + groupSuggestion.getGroup().getGroupAdminId() + "/profile/" + profileItem.getPictureId() + ".jpg")
                    .into(mGroupDialogProfileImage);
        }
        else {
            mGroupDialogProfileImage.setImageResource(R.drawable.ic_profileimage_feed);
        }
        // Example: base "B/", group "g1" and image "i2" give "B/groups/g1/i2.jpg", because
        // getURLRelParam(4) adds "groups/" and getURLEnding("image") adds ".jpg".
        if (!TextUtils.isEmpty(groupSuggestion.getGroup().getGroupId()) && !TextUtils.isEmpty(groupSuggestion.getGroup().getImageUrl())) {
            GlideApp
                    .with(this)
                    .asDrawable()
                    .error(R.drawable.bg_placeholder_failed)
                    .placeholder(R.drawable.bg_placeholder_loading)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .load(mPreferenceManager.getString("s3_user_url","") + getURLRelParam(4) + groupSuggestion.getGroup().getGroupId() + "/" + groupSuggestion.getGroup().getImageUrl() + getURLEnding("image"))
                    .into(mGroupDialogImage);
        }
        else {
            mGroupDialogImage.setImageResource(R.drawable.bg_info_group);
        }

        mGroupDialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
            }
        });

        // Tapping the avatar opens the admin's profile, scaling up from the avatar.
        mGroupDialogProfileImageLo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent profileIntent = new Intent(MoovzBaseActivity.this, ProfileActivity.class);
                profileIntent.putExtra("Profile", profileItem);
                ActivityOptionsCompat options = ActivityOptionsCompat.
                        makeScaleUpAnimation(mGroupDialogProfileImage, 0,
                                0,
                                mGroupDialogProfileImage.getWidth(), mGroupDialogProfileImage.getHeight());
                ActivityCompat.startActivity(MoovzBaseActivity.this, profileIntent, options.toBundle());
            }
        });
        mGroupDialogImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a group image the tap does nothing; otherwise the viewer opens with a
                // one-item list at position 0.
                if (!TextUtils.isEmpty(groupSuggestion.getGroup().getGroupId()) && !TextUtils.isEmpty(groupSuggestion.getGroup().getImageUrl())) {

                    Intent postIntent = new Intent(MoovzBaseActivity.this, PicturesDisplayActivity.class);
                    List<GroupMedia> medias = new ArrayList<GroupMedia>();
                    medias.add(new GroupMedia(groupSuggestion.getGroup().getGroupId(), groupSuggestion.getGroup().getImageUrl(), 0, groupSuggestion.getGroup().getCreated()));
                    postIntent.putExtra("Medias", (Serializable) medias);
                    postIntent.putExtra("Rel", "group-image");
                    postIntent.putExtra("Position", 0);
                    postIntent.putExtra("isAdmin", false);
                    ActivityOptionsCompat options = ActivityOptionsCompat.
                            makeScaleUpAnimation(mGroupDialogImage, 0,
                                    0,
                                    mGroupDialogImage.getWidth(), mGroupDialogImage.getHeight());
                    ActivityCompat.startActivity(MoovzBaseActivity.this, postIntent, options.toBundle());
                }
            }
        });
        mDialog.show();
    }

    /**
     * Opens the repost list and requests page 0 (60 items) before the dialog is built. The like
     * button is hidden, since reposts cannot be liked here.
     */
    public void showRepostDialog(FeedItem feedItem) {
        if (feedItem != null) {
            // Resets only the page index; the loading flag keeps whatever value the last dialog
            // left.
            mCurrentPage = 0;
            final String postId = feedItem.getId();
            mDataManager.requestRepostList(postId, mCurrentPage, 60);
            mDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
            // The adapter starts empty and pages arrive through the LikeList handler, so reposts
            // must be delivered as LikeList events to appear.
            mDialogAdapter = new LickAdapter(null, false);
            mDialog.setContentView(R.layout.dialog_licks);
            final TextView title = (TextView)mDialog.findViewById(R.id.dialog_licks_title);
            final FlipImageView lick = (FlipImageView) mDialog.findViewById(R.id.dialog_licks_lick);
            JazzyListView listView = (JazzyListView)mDialog.findViewById(R.id.dialog_licks_listview);
            ImageButton imageButton = (ImageButton)mDialog.findViewById(R.id.dialog_licks_close);

            title.setTypeface(regular);
            title.setText(feedItem.getSharesNumber() + " " + getString(R.string.shared));
            lick.setVisibility(View.GONE);
            listView.setAdapter(mDialogAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Opens ProfileMyActivity when the row is the current user, otherwise
                    // ProfileActivity with a ProfileItem built from the Like.
                    Like item = (Like) mDialogAdapter.getItem(position);
                    Intent intent = new Intent(MoovzBaseActivity.this,
                            item.getUserId().equals(mPreferenceManager.getString("uid", "")) ?
                                    ProfileMyActivity.class : ProfileActivity.class);
                    intent.putExtra("Profile", new ProfileItem(item));

                    ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view,
                            0,
                            0,
                            view.getWidth(),
                            view.getHeight());
                    ActivityCompat.startActivity(MoovzBaseActivity.this, intent, options.toBundle());
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {

                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (mDialogAdapter != null && mDialogAdapter instanceof LickAdapter) {
                        // Asks for the next page once at least 7 rows are loaded and the last row
                        // is visible. Example: 60 rows with rows 50–59 on screen gives 50 + 10 =
                        // 60 ≥ 60, so page mCurrentPage is requested. A short list that fits on
                        // screen never pages.
                        if (((LickAdapter) mDialogAdapter).getLickList() != null &&
                                ((LickAdapter) mDialogAdapter).getLickList().size() >= 7 &&
                                firstVisibleItem + visibleItemCount >= totalItemCount &&
                                !isLoadingMore) {
                            mDataManager.requestRepostList(postId, mCurrentPage, 60);
                            isLoadingMore = true;
                        }
                    }
                }
            });

            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDialog.dismiss();
                }
            });
            mDialog.show();
        }
    }

    /**
     * Like list for a comment. The list is requested only when comment is not null, but the title
     * and the like button below read the comment unconditionally. isPaid is passed through as the
     * adapter's showFollow flag.
     */
    public void showCommentLickDialog(final Comment comment, final boolean isPaid, final String classification) {
        mCurrentPage = 0;
        if (comment != null)
            mDataManager.requestCommentLicksList(comment.getPublicId(), mCurrentPage, 60);
        mDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        // Starts from an empty list of its own, unlike showLickDialog, which reuses the feed
        // item's list.
        mDialogAdapter = new LickAdapter(new ArrayList<Like>(), isPaid);
        mDialog.setContentView(R.layout.dialog_licks);
        final TextView title = (TextView)mDialog.findViewById(R.id.dialog_licks_title);
        final FlipImageView lick = (FlipImageView) mDialog.findViewById(R.id.dialog_licks_lick);
        final JazzyListView listView = (JazzyListView)mDialog.findViewById(R.id.dialog_licks_listview);
        final ImageButton imageButton = (ImageButton)mDialog.findViewById(R.id.dialog_licks_close);

        title.setTypeface(regular);
        title.setText(comment.getLikesNum() + " " + getString(R.string.likes));
        listView.setAdapter(mDialogAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Like item = (Like) mDialogAdapter.getItem(position);
                Intent intent = new Intent(MoovzBaseActivity.this,
                        item.getUserId().equals(mPreferenceManager.getString("uid", "")) ?
                                ProfileMyActivity.class : ProfileActivity.class);
                intent.putExtra("Profile", new ProfileItem(item));

                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view,
                        0,
                        0,
                        view.getWidth(),
                        view.getHeight());
                ActivityCompat.startActivity(MoovzBaseActivity.this, intent, options.toBundle());
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (mDialogAdapter != null && mDialogAdapter instanceof LickAdapter) {
                    if (((LickAdapter) mDialogAdapter).getLickList() != null &&
                            ((LickAdapter) mDialogAdapter).getLickList().size() >= 7 &&
                            firstVisibleItem + visibleItemCount >= totalItemCount &&
                            !isLoadingMore) {
                        mDataManager.requestCommentLicksList(comment.getPublicId(), mCurrentPage, 60);
                        isLoadingMore = true;
                    }
                }
            }
        });

        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
            }
        });

        // The author cannot like their own comment, and an already liked comment shows the pressed
        // icon; both cases disable the flip animation.
        if (comment.getUserId().equals(mPreferenceManager.getString("uid", ""))) {
            lick.setEnabled(false);
            lick.setAnimated(false);
            lick.setImageResource(R.drawable.ic_lick_disabled);
        } else {
            if (comment.isLiked()) {
                lick.setEnabled(false);
                lick.setAnimated(false);
                lick.setImageResource(R.drawable.ic_post_like_pressed);
            } else {
                lick.setEnabled(true);
                lick.setAnimated(true);
                lick.setImageResource(R.drawable.ic_post_like);
                lick.setOnFlipListener(new FlipImageView.OnFlipListener() {
                    @Override
                    public void onFlipStart(FlipImageView view) {
                        // Liking happens once. The listener removes itself and the button stops
                        // being clickable, so a second flip does nothing.
                        if (!comment.isLiked()) {
                            lick.setClickable(false);
                            lick.setOnFlipListener(null);
                            comment.setLiked(true);
                            mDataManager.requestLike(comment, comment.getParentId(), classification);
                            mDataManager.playSound(6, 1);
                            // The count changes at once, but the title and the inserted row only
                            // update 1000 ms later, when the delayed runnable runs on this
                            // thread's Handler.
                            comment.setLikesNum(comment.getLikesNum() + 1);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    title.setText(comment.getLikesNum() + " " + getString(R.string.likes));

                                    Like like = new Like(mPreferenceManager.getString("user_nickname", ""),
                                            mPreferenceManager.getString("uid", ""),
                                            mPreferenceManager.getString("picture_id", ""),
                                            mPreferenceManager.getString("country_code", ""),
                                            null);

                                    // The new entry is put at the top of the adapter's own list,
                                    // and the adapter is then told its data changed.
                                    List<Like> lickList = ((LickAdapter) mDialogAdapter).getLickList();
                                    lickList.add(0, like);
                                    ((LickAdapter) mDialogAdapter).notifyDataSetChanged();
                                }
                            }, 1000);
                        }
                    }

                    @Override
                    public void onFlipEnd(FlipImageView view) {
                        lick.setDrawable(getResources().getDrawable(R.drawable.ic_post_like_pressed));
                    }

                    @Override
                    public void onClick(FlipImageView view) {

                    }
                });
            }
        }
        mDialog.show();
    }

    /**
     * Like list for a post. requestList decides whether page 0 is fetched, and the adapter is
     * built on the feed item's own like list, so the dialog and the item share that list when it
     * is not null.
     */
    public void showLickDialog(final FeedItem feedItem, boolean isPaid, boolean requestList) {
        if (feedItem != null) {
            mCurrentPage = 0;
            if (requestList)
                mDataManager.requestLicksList(feedItem.getId(), mCurrentPage, 60);
            mDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
            mDialogAdapter = new LickAdapter(feedItem.getLikes(), isPaid);
            mDialog.setContentView(R.layout.dialog_licks);
            final TextView title = (TextView)mDialog.findViewById(R.id.dialog_licks_title);
            final FlipImageView lick = (FlipImageView) mDialog.findViewById(R.id.dialog_licks_lick);
            final JazzyListView listView = (JazzyListView)mDialog.findViewById(R.id.dialog_licks_listview);
            final ImageButton imageButton = (ImageButton)mDialog.findViewById(R.id.dialog_licks_close);

            title.setTypeface(regular);
            title.setText(feedItem.getLicksNumber() + " " + getString(R.string.likes));
            listView.setAdapter(mDialogAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Like item = (Like) mDialogAdapter.getItem(position);
                    Intent intent = new Intent(MoovzBaseActivity.this,
                            item.getUserId().equals(mPreferenceManager.getString("uid", "")) ?
                                    ProfileMyActivity.class : ProfileActivity.class);
                    intent.putExtra("Profile", new ProfileItem(item));

                    ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view,
                            0,
                            0,
                            view.getWidth(),
                            view.getHeight());
                    ActivityCompat.startActivity(MoovzBaseActivity.this, intent, options.toBundle());
                }
            });
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {

                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (mDialogAdapter != null && mDialogAdapter instanceof LickAdapter) {
                        if (((LickAdapter) mDialogAdapter).getLickList() != null &&
                                ((LickAdapter) mDialogAdapter).getLickList().size() >= 7 &&
                                firstVisibleItem + visibleItemCount >= totalItemCount &&
                                !isLoadingMore) {
                            mDataManager.requestLicksList(feedItem.getId(), mCurrentPage, 60);
                            isLoadingMore = true;
                        }
                    }
                }
            });

            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDialog.dismiss();
                }
            });
            // The post's author gets a disabled button; an already liked post shows the pressed
            // state; otherwise the flip sends the like.
            if (feedItem.getUserId().equals(mPreferenceManager.getString("uid", ""))) {
                lick.setEnabled(false);
                lick.setAnimated(false);
                lick.setImageResource(R.drawable.ic_lick_disabled);
            } else {
                if (feedItem.isLicked()) {
                    lick.setEnabled(false);
                    lick.setAnimated(false);
                    lick.setImageResource(R.drawable.ic_post_like_pressed);
                } else {
                    lick.setEnabled(true);
                    lick.setAnimated(true);
                    lick.setDrawable(getResources().getDrawable(R.drawable.ic_post_like));
                    lick.setOnFlipListener(new FlipImageView.OnFlipListener() {
                        @Override
                        public void onFlipStart(FlipImageView view) {
                            // Runs once. The like flag, the server request and the local like
                            // count are all set before the delayed UI update.
                            if (!feedItem.isLicked()) {
                                lick.setClickable(false);
                                lick.setOnFlipListener(null);
                                feedItem.setLiked((true));
                                mDataManager.requestLike(feedItem);
                                mDataManager.playSound(6, 1);
                                // A feed item without likes takes the adapter's own list here,
                                // so the new entry is always inserted into the list the adapter
                                // shows.
                                if (feedItem.getLikes() == null)
                                    feedItem.setLikes(((LickAdapter) mDialogAdapter).getLickList());
                                feedItem.getLikes().add(0,new Like(mPreferenceManager.getString("user_nickname", ""),
                                        mPreferenceManager.getString("uid", ""),
                                        mPreferenceManager.getString("picture_id", ""),
                                        mPreferenceManager.getString("country_code", ""),
                                        null));
                                feedItem.setLicksNumber(feedItem.getLicksNumber() + 1);
                                // After 1000 ms the adapter is refreshed with the feed item's
                                // list, which is already the adapter's list, so updateLickList
                                // adds nothing, returns 0 and only notifies. The title then shows
                                // the new count.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((LickAdapter)mDialogAdapter).updateLickList(feedItem.getLikes());
                                        title.setText(feedItem.getLicksNumber() + " " + getString(R.string.likes));
                                        // Posts the changed feed item so other screens subscribed
                                        // to FeedItem can update their like state.
                                        EventBus.getDefault().post(feedItem);
                                    }
                                }, 1000);
                            }
                        }

                        @Override
                        public void onFlipEnd(FlipImageView view) {
                            lick.setImageResource(R.drawable.ic_post_like_pressed);
                        }

                        @Override
                        public void onClick(FlipImageView view) {

                        }
                    });
                }
            }
            mDialog.show();
        }
    }

    /**
     * Report dialog for a user. It reuses the content-report layout with relabeled reasons, hides
     * the seventh button, and maps the checked position to a report type.
     */
    public void showReportUserDialog(final String userId, final int typeReport) {
        mDialog = new Dialog(this, R.style.DialogTheme);
        final View view = getLayoutInflater().inflate(R.layout.dialog_reportabuse, null);
        TextView title = (TextView)view.findViewById(R.id.reportabuse_title);
        TextView subTitle = (TextView)view.findViewById(R.id.reportabuse_text);
        ImageButton close = (ImageButton)view.findViewById(R.id.reportabuse_close);
        final RadioGroup radioGroup = (RadioGroup)view.findViewById(R.id.reportabuse_radiogroup);
        RadioButton radioButton1 = (RadioButton)view.findViewById(R.id.reportabuse_radiobutton1);
        RadioButton radioButton2 = (RadioButton)view.findViewById(R.id.reportabuse_radiobutton2);
        RadioButton radioButton3 = (RadioButton)view.findViewById(R.id.reportabuse_radiobutton3);
        RadioButton radioButton4 = (RadioButton)view.findViewById(R.id.reportabuse_radiobutton4);
        RadioButton radioButton5 = (RadioButton)view.findViewById(R.id.reportabuse_radiobutton5);
        RadioButton radioButton6 = (RadioButton)view.findViewById(R.id.reportabuse_radiobutton6);
        RadioButton radioButton7 = (RadioButton)view.findViewById(R.id.reportabuse_radiobutton7);
        final EditText editText = (EditText)view.findViewById(R.id.reportabuse_tellusmore);
        final Button button = (Button)view.findViewById(R.id.reportabuse_report);

        title.setTypeface(bold);
        subTitle.setTypeface(regular);
        editText.setTypeface(regular);
        button.setTypeface(bold);
        radioButton1.setTypeface(regular);
        radioButton2.setTypeface(regular);
        radioButton3.setTypeface(regular);
        radioButton4.setTypeface(regular);
        radioButton5.setTypeface(regular);
        radioButton6.setTypeface(regular);
        radioButton7.setTypeface(regular);
        title.setText(R.string.report);
        subTitle.setText(R.string.user_should_not_be_because);
        radioButton1.setText(R.string.this_user_committing_fraud);
        radioButton2.setText(R.string.this_user_harmful);
        radioButton3.setText(R.string.this_user_uploading_inappropriate);
        radioButton4.setText(R.string.this_user_stolen);
        radioButton5.setText(R.string.this_user_involved_in_illegal);
        radioButton5.setText(R.string.this_user_is_minor);
        radioButton6.setText(R.string.other_reason_1);
        // Only six reasons remain visible, so positions 0–5 are the only ones the user can pick.
        radioButton7.setVisibility(View.GONE);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
            }
        });

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                button.setEnabled(true);
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                /* type of report */
                int type;
                int radioId = radioGroup.indexOfChild(view.findViewById(radioGroup.getCheckedRadioButtonId()));
                // Positions 0–5 map to types 8–13; no selection (−1) or any other position gives
                // 999. typeReport is passed as the request type together with the free text.
                switch (radioId) {
                    case 0:
                        type = 8;
                        break;
                    case 1:
                        type = 9;
                        break;
                    case 2:
                        type = 10;
                        break;
                    case 3:
                        type = 11;
                        break;
                    case 4:
                        type = 12;
                        break;
                    case 5:
                        type = 13;
                        break;
                    default:
                        type = 999;
                        break;
                }

                /* free text type */
                String text = editText.getText().toString();

                /* REQUEST REPORT ABUSE */
                mDataManager.requestReportAbuse(userId, null, text, typeReport, type);
                Toast.makeText(MoovzBaseActivity.this, getString(R.string.thanks), Toast.LENGTH_LONG).show();
                mDialog.dismiss();
            }
        });

        mDialog.setContentView(view);
        mDialog.show();
    }


    /**
     * Following list for a user. An empty user id shows nothing. Page and flag are reset, page 0
     * is requested, and the title shows the caller's count until the Profiles handler replaces it
     * with the server total.
     */
    public void showFollowingDialog (final String userId, int followingCount) {
        if (!TextUtils.isEmpty(userId)) {
            mCurrentPage = 0;
            isLoadingMore = false;
            googleAnalyticsSendEvent("Profile", "FollowingsPopup", null);

            mDataManager.requestProfilesFollowings(mCurrentPage, userId);

            mDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
            // All three flags are false, so rows show no action button and no distance.
            mDialogAdapter = new FollowAdapter(false, false, false);

            mDialog.setContentView(R.layout.dialog_follow);
            TextView title = (TextView) mDialog.findViewById(R.id.dialog_follow_title);
            JazzyListView followingsLv = (JazzyListView) mDialog.findViewById(R.id.dialog_follow_listview);
            ImageButton close = (ImageButton) mDialog.findViewById(R.id.dialog_follow_close);

            title.setTypeface(regular);
            title.setText(followingCount + " " + getString(R.string.following));

            followingsLv.setAdapter(mDialogAdapter);
            // Pages once at least 3 profiles are loaded and the last row is visible, while no
            // request is pending.
            followingsLv.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view,
                                     int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    //last item visible and more load
                    if (mDialogAdapter != null &&
                            mDialogAdapter instanceof FollowAdapter &&
                            ((FollowAdapter) mDialogAdapter).getProfiles() != null &&
                            ((FollowAdapter) mDialogAdapter).getProfiles().size() >= 3 &&
                            (firstVisibleItem + visibleItemCount) >= totalItemCount) {
                        // Check if dialog is not already trying for more elements
                        if (!isLoadingMore) {
                            mDataManager.requestProfilesFollowings(mCurrentPage, userId);
                            isLoadingMore = true;
                        }
                    }
                }
            });

            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                }
            });

            mDialog.show();
        }
    }

    /**
     * Same flow as showFollowingDialog, using the follower requests and label.
     */
    public void showFollowersDialog (final String userId, int followersCount) {
        if (!TextUtils.isEmpty(userId)) {
            mCurrentPage = 0;
            isLoadingMore = false;
            googleAnalyticsSendEvent("Profile", "FollowersPopup", null);

            mDataManager.requestProfilesFollowers(mCurrentPage, userId);

            mDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
            mDialogAdapter = new FollowAdapter(false, false, false);

            mDialog.setContentView(R.layout.dialog_follow);
            TextView title = (TextView) mDialog.findViewById(R.id.dialog_follow_title);
            JazzyListView followingsLv = (JazzyListView) mDialog.findViewById(R.id.dialog_follow_listview);
            ImageButton close = (ImageButton) mDialog.findViewById(R.id.dialog_follow_close);

            title.setTypeface(regular);
            title.setText(followersCount + " " + getString(R.string.followers));

            followingsLv.setAdapter(mDialogAdapter);
            followingsLv.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view,
                                     int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    //last item visible and more load
                    if (mDialogAdapter != null &&
                            mDialogAdapter instanceof FollowAdapter &&
                            ((FollowAdapter) mDialogAdapter).getProfiles() != null &&
                            ((FollowAdapter) mDialogAdapter).getProfiles().size() >= 3 &&
                            (firstVisibleItem + visibleItemCount) >= totalItemCount) {
                        // Check if dialog is not already trying for more elements
                        if (!isLoadingMore) {
                            mDataManager.requestProfilesFollowers(mCurrentPage, userId);
                            isLoadingMore = true;
                        }
                    }
                }
            });

            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                }
            });

            mDialog.show();
        }
    }

    /**
     * Shows the caller's viewers at once and also requests page 0 from the server, whose reply the
     * Profiles handler appends. A null list shows nothing.
     */
    public void showStoryViewersDialog (final String storyId, List<ProfileItem> profileItems, int viewCount) {
        if (profileItems != null) {
            mCurrentPage = 0;
            isLoadingMore = false;

            // request the first page of viewers
            mDataManager.requestStoryViewers(storyId, 0);

            mDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
            mDialogAdapter = new FollowAdapter(false, false, false);

            mDialog.setContentView(R.layout.dialog_follow);
            TextView title = (TextView) mDialog.findViewById(R.id.dialog_follow_title);
            JazzyListView followingsLv = (JazzyListView) mDialog.findViewById(R.id.dialog_follow_listview);
            ImageButton close = (ImageButton) mDialog.findViewById(R.id.dialog_follow_close);

            title.setTypeface(regular);
            title.setText(String.format(getString(R.string.x_views), viewCount));

            // The adapter is set on the list before the given profiles are added, so the first
            // layout already shows them.
            followingsLv.setAdapter(mDialogAdapter);
            ((FollowAdapter) mDialogAdapter).updateProfileList(profileItems);
            followingsLv.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {

                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount) {
                    //last item visible and more load
                    if (mDialogAdapter != null &&
                            mDialogAdapter instanceof FollowAdapter &&
                            ((FollowAdapter) mDialogAdapter).getProfiles() != null &&
                            ((FollowAdapter) mDialogAdapter).getProfiles().size() >= 3 &&
                            (firstVisibleItem + visibleItemCount) >= totalItemCount) {
                        // Check if dialog is not already trying for more elements
                        if (!isLoadingMore) {
                            mDataManager.requestStoryViewers(storyId, mCurrentPage);
                            isLoadingMore = true;
                        }
                    }
                }
            });

            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                }
            });

            mDialog.show();
        }
    }

    /**
     * Group members arrive in one request without a page index, so no scroll listener is attached.
     * The adapter shows distances and favorite marks.
     */
    public void showGroupMemberDialog (final String groupId, int memberCount) {
        if (!TextUtils.isEmpty(groupId)) {
            isLoadingMore = false;

            mDataManager.requestGroupMemberList(groupId);

            mDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
            mDialogAdapter = new FollowAdapter(false, true, true);
            mDialog.setContentView(R.layout.dialog_follow);
            TextView title = (TextView) mDialog.findViewById(R.id.dialog_follow_title);
            JazzyListView groupMembersLv = (JazzyListView) mDialog.findViewById(R.id.dialog_follow_listview);
            ImageButton close = (ImageButton) mDialog.findViewById(R.id.dialog_follow_close);

            title.setTypeface(regular);
            title.setText(memberCount + " " + getString(R.string.members));

            groupMembersLv.setAdapter(mDialogAdapter);

            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                }
            });

            mDialog.show();
        }
    }

    /**
     * Blocked users list with an icon and an Unblock button per row. Pages are requested the same
     * way as the follow lists.
     */
    public void showBlockedDialog (int blockedCount) {
        mCurrentPage = 0;
        isLoadingMore = false;

        mDataManager.requestProfilesBlocked(mCurrentPage);

        mDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        // showBlock true gives every non-favorite row an Unblock button that removes the row
        // locally.
        mDialogAdapter = new FollowAdapter(true, false, false);
        mDialog.setContentView(R.layout.dialog_follow);
        TextView title = (TextView) mDialog.findViewById(R.id.dialog_follow_title);
        ImageView icon = (ImageView) mDialog.findViewById(R.id.dialog_follow_icon);
        JazzyListView blockedListView = (JazzyListView) mDialog.findViewById(R.id.dialog_follow_listview);
        ImageButton close = (ImageButton) mDialog.findViewById(R.id.dialog_follow_close);

        title.setTypeface(regular);
        icon.setVisibility(View.VISIBLE);
        icon.setImageResource(R.drawable.ic_unblock_popup);
        title.setText(getString(R.string.blocked));

        blockedListView.setAdapter(mDialogAdapter);
        blockedListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Last item visible and more to be loaded
                if (mDialogAdapter != null &&
                        mDialogAdapter instanceof FollowAdapter &&
                        ((FollowAdapter) mDialogAdapter).getProfiles() != null &&
                        ((FollowAdapter) mDialogAdapter).getProfiles().size() >= 3 &&
                        (firstVisibleItem + visibleItemCount) >= totalItemCount) {
                    // Check if dialog is not already trying for more elements
                    if (!isLoadingMore) {
                        mDataManager.requestProfilesBlocked(mCurrentPage);
                        isLoadingMore = true;
                    }
                }
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

        mDialog.show();
    }

    // Relative URL path for the given content type
    public static String getURLRelParam(int type) {
        // Integer version of the path lookup: 1 profile, 3 chat, 4 "groups/" without a leading
        // slash, and any other value the feed path.
        switch (type) {
            case 1:
                return "/profile/";

            case 4:
                return "groups/";

            case 3:
                return "/chat/";

            default:
                return "/feed/";
        }
    }

    /**
     * One holder type for both adapters. LickAdapter fills only name, location, image and flag,
     * and FollowAdapter also uses distance, action and the row layout.
     */
    private static class LickViewHolder {
        ImageView userImage;
        ImageView flag;
        TextView name;
        TextView location;
        TextView distance;
        Button action;
        LinearLayout lo;
    }

    private class LickAdapter extends BaseAdapter {
        List<Like> licks;
        boolean showFollow;

        public LickAdapter(List<Like> licks, boolean showFollow) {
            // A null list becomes a new empty list; any other list is kept by reference, so
            // changes made through getLickList or by its owner show up here.
            this.licks = licks == null ? new ArrayList<Like>() : licks;
            this.showFollow = showFollow;
        }

        @Override
        public int getCount() {
            return licks == null ? 0 : licks.size();
        }

        @Override
        public Object getItem(int position) {
            return licks.get(position);
        }

        /**
         * Appends the likes not already present (compared with equals) and returns how many were
         * added. Example: with [a, b] and an incoming [b, c, d], c and d are added and 2 is
         * returned. A null argument throws in the loop.
         */
        public int updateLickList(List<Like> licks) {
            int count = 0;
            if (this.licks != null) {
                count = this.licks.size();
            }
            for (Like like : licks) {
                if (!this.licks.contains(like)) {
                    this.licks.add(like);
                }
            }
            notifyDataSetChanged();
            return (this.licks != null ? this.licks.size() : 0) - count;
        }

        /**
         * Returns the live list, never a copy, so callers that insert into it must call
         * notifyDataSetChanged.
         */
        public List<Like> getLickList() {
            return this.licks == null ? new ArrayList<Like>() : this.licks;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Like like = licks.get(position);
            LickViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_lick, parent, false);

                holder = new LickViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.lick_name);
                holder.location = (TextView) convertView.findViewById(R.id.lick_location_text);
                holder.userImage = (ImageView) convertView.findViewById(R.id.lick_user_image);
                holder.flag = (ImageView) convertView.findViewById(R.id.lick_flag);

                holder.name.setTypeface(bold);
                holder.location.setTypeface(regular);

                convertView.setTag(holder);
            } else {
                holder = (LickViewHolder) convertView.getTag();
            }

            holder.name.setText(like.getUserName());
            // Shows "city , country" when a city is set, otherwise just the country name from
            // DataManager.
            holder.location.setText((TextUtils.isEmpty(like.getCity()) ? "" : like.getCity() + " , ") + mDataManager.getCountryName(like.getCountryCode()));

            int flag = getResources().getIdentifier("drawable/" + like.getCountryCodeLower(), null, getPackageName());
            holder.flag.setImageResource(flag > 0 ? flag : R.drawable.lgbt);

            // The avatar loads only when both user id and picture id are set; rows are recycled,
            // so the else branch resets the image.
            if (!TextUtils.isEmpty(like.getUserId()) && !TextUtils.isEmpty(like.getPictureId())) {
                GlideApp.with(MoovzBaseActivity.this)
                        .asDrawable()
                        .error(R.drawable.ic_profileimage_feed)
                        .placeholder(R.drawable.ic_profileimage_feed)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .circleCrop()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .load(mPreferenceManager.getString("s3_user_url", "") +
                                like.getUserId() + "/profile/" + like.getPictureId() + "_r80.png")
                        .into(holder.userImage);
            } else {
                holder.userImage.setImageResource(R.drawable.ic_profileimage_feed);
            }

            return convertView;
        }
    }

    /**
     * Profile list adapter for the follow, blocked, story-viewer and member dialogs. The flags
     * decide whether rows show distance, a favorite mark or an Unblock button.
     */
    private class FollowAdapter extends BaseAdapter {
        boolean showFollow;
        /**
         * Created with the adapter and never replaced, so getProfiles never returns null.
         */
        List<ProfileItem> profiles = new ArrayList<>();
        boolean showBlock;
        boolean showDistance;
        boolean showIsFavorite;

        public FollowAdapter(boolean showBlock, boolean showDistance, boolean showIsFavorite) {
            this.showBlock = showBlock;
            this.showDistance = showDistance;
            this.showIsFavorite = showIsFavorite;
        }

        public List<ProfileItem> getProfiles() {
            return this.profiles;
        }

        @Override
        public int getCount() {
            return profiles == null ? 0 : profiles.size();
        }

        @Override
        public Object getItem(int position) {
            return profiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Appends without checking for duplicates, so the same page delivered twice shows twice. A
         * null list makes addAll throw.
         */
        public void updateProfileList(List<ProfileItem> profiles) {
            this.profiles.addAll(profiles);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ProfileItem profile = profiles.get(position);
            LickViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_follower, parent, false);

                holder = new LickViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.lick_name);
                holder.lo = (LinearLayout) convertView.findViewById(R.id.item_lick_lo);
                holder.location = (TextView) convertView.findViewById(R.id.lick_location_text);
                holder.distance = (TextView) convertView.findViewById(R.id.lick_distance_text);
                holder.userImage = (ImageView) convertView.findViewById(R.id.lick_user_image);
                holder.flag = (ImageView) convertView.findViewById(R.id.lick_flag);
                holder.action = (Button) convertView.findViewById(R.id.lick_action);

                holder.name.setTypeface(bold);
                holder.location.setTypeface(regular);
                holder.distance.setTypeface(regular);
                holder.action.setTypeface(regular);

                convertView.setTag(holder);
            } else {
                holder = (LickViewHolder) convertView.getTag();
            }

            holder.name.setText(profile.getNickname());
            holder.location.setText((TextUtils.isEmpty(profile.getCityName()) ? "" : profile.getCityName() + " , ") + mDataManager.getCountryName(profile.getCountryCode()));

            // Distance shows only for adapters built with showDistance and only when the profile
            // has a non-empty value.
            if (showDistance && !TextUtils.isEmpty(profile.getDistance())) {
                holder.distance.setVisibility(View.VISIBLE);
                holder.distance.setText(profile.getDistance());
            } else {
                holder.distance.setVisibility(View.GONE);
            }

            int flag = getResources().getIdentifier("drawable/" + profile.getCountryCodeLower(), null, getPackageName());
            holder.flag.setImageResource(flag > 0 ? flag : R.drawable.lgbt);

            if (!TextUtils.isEmpty(profile.getUserId()) && !TextUtils.isEmpty(profile.getPictureId())) {
                GlideApp.with(MoovzBaseActivity.this)
                        .asDrawable()
                        .error(R.drawable.ic_profileimage_feed)
                        .placeholder(R.drawable.ic_profileimage_feed)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .circleCrop()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .load(mPreferenceManager.getString("s3_user_url", "") +
                                profile.getUserId() + "/profile/" + profile.getPictureId() + "_r80.png")
                        .into(holder.userImage);
            } else {
                holder.userImage.setImageResource(R.drawable.ic_profileimage_feed);
            }

            // A new click listener is set on every bind, so a recycled row always opens the
            // profile it currently shows.
            holder.lo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent pIntent = new Intent(MoovzBaseActivity.this,
                            profile.getUserId().equals(mPreferenceManager.getString("uid", "")) ?
                                    ProfileMyActivity.class : ProfileActivity.class);
                    pIntent.putExtra("Profile", profile);
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0,
                            0, v.getWidth(), v.getHeight());
                    ActivityCompat.startActivity(MoovzBaseActivity.this, pIntent, options.toBundle());
                }
            });

            // The action button shows only for blocked-list or favorite-mode adapters.
            holder.action.setVisibility(!showBlock && !showIsFavorite ? View.GONE : View.VISIBLE);

            // Favorites get the follow-me background; in blocked mode other rows become an Unblock
            // button.
            if (profile.isFavorite()) {
                holder.action.setBackgroundResource(R.drawable.ic_popup_members_followme);
            } else if (showBlock) {
                holder.action.setBackgroundColor(ContextCompat.getColor(MoovzBaseActivity.this, R.color.secondary));
                holder.action.setText(getString(R.string.unblock));
                holder.action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends the unblock request, updates the profile and removes the row
                        // locally without waiting for the server's answer.
                        mDataManager.requestProfileUnBlock(profile.getUserId());
                        profile.setBlocked(false);
                        profiles.remove(profile);
                        notifyDataSetChanged();
                    }
                });
            }



            return convertView;
        }
    }

    private void initButtons() {

    }

    /**
     * Badge codes 2, 3 and 4 have their own drawables; any other code, 1 included, falls back to
     * the followers badge.
     */
    int getProfileBadgeRes(int badge) {
        switch (badge) {
            case 3:
                return R.drawable.profile_badge_posts;
            case 4:
                return R.drawable.profile_badge_friends;
            case 2:
                return R.drawable.profile_badge_active;
            default:
                return R.drawable.profile_badge_followers;
        }
    }

    /**
     * Same code mapping as getProfileBadgeRes, using the post-sized drawables.
     */
    int getFeedBadgeRes(int badge) {
        switch (badge) {
            case 3:
                return R.drawable.post_badge_posts;
            case 4:
                return R.drawable.post_badge_friends;
            case 2:
                return R.drawable.post_badge_active;
            default:
                return R.drawable.post_badge_followers;
        }
    }

}
