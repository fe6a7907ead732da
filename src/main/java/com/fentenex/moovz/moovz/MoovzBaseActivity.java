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

public class MoovzBaseActivity extends AppCompatActivity{
	
	private static final String TAG = MoovzBaseActivity.class.getSimpleName();
	/**
	 * Result codes for startActivityForResult. They must stay distinct and fit in the lower 16
	 * bits, since AppCompat activities reject larger request codes.
	 */
	public static final int CAMERA_REQUEST = 68;
	public static final int GALLERY_REQUEST = 67;
	public static final int VIDEO_REQUEST = 69;
	
	/**
	 * Built once at class load by appending the path to the REST base URL.
	 */
	public  static final String TERMS_URL = RestDataManager.BASE_URL + "/m/terms";
	public  static final String PRIVACY_URL = RestDataManager.BASE_URL + "/m/privacy";

    public static final int AVIARY_REQUESTCODE = 7892;

    /**
     * Share target ids 1 to 12, one per channel. Keep them distinct.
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

	
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 7891;
	/**
	 * Permission request codes 7 to 11 are matched by value when results return, so each must stay
	 * unique among them.
	 */
	public static final int MY_PERMISSIONS_REQUEST_LOCATION_FINE = 7;
	public static final int MY_PERMISSIONS_REQUEST_STORAGE= 8;
	public static final int MY_PERMISSIONS_REQUEST_CAMERA = 9;
	public static final int MY_PERMISSIONS_REQUEST_AUDIO = 10;
    public static final int MY_PERMISSIONS_REQUEST = 11;
	public static final int EXTERNAL_STORAGE_UNAVAILABLE = 111;
	
	private static final short DEFAULT_PAGE_SIZE = 60;
	static final short PROFILE_ELEMENTS_TO_LOAD = 60;

	/**
	 * Crouton types 0 to 12, one value each.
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
	 */
	private static long mLastCroutonErrorTime = 0;
	public static final int IMAGE_RATIO_34 = 1;
	public static final int IMAGE_RATIO_11 = 2;
	public static final int IMAGE_RATIO_43 = 3;

	public static final int ACTION_NONE = 0;
	public static final int ACTION_FINISH = 1;
	public static final int ACTION_RETURN_TO_LOGIN = 2;
    public static final int ACTION_REQUEST_AVIARY = 100;

	/**
	 * Static, so every activity sees the same manager references.
	 */
	static PreferenceManager mPreferenceManager;

	static GeneralManager mGeneralManager;

	private static final int SNACKBAR_DURATION = 10000;
	public static final int WEBVIEW_ANIMATION_TIME = 400;
	public static final int WEBVIEW_ANIMATION_Y_DISTANCE = 800;

	private boolean isShowingUnverifiedEmail = false;
	public static final int IMAGE_CROP_SIZE = 1024;

	public static final int GROUP_REQUEST = 9307;

	private boolean isLoadingMore;
	private short mCurrentPage;

    public static final int GLIDE_PRELOAD_VALUE = 4;

    private FirebaseAnalytics mFirebaseAnalytics;


	static DataManager mDataManager;

	private boolean isSpecialTransMode;
	Dialog mDialog;
	private BaseAdapter mDialogAdapter;
	private BroadcastReceiver mSeserviceReceiver;

	/**
	 * Static, so each typeface is shared by all activities.
	 */
	static Typeface regular, light, ublack, bold;

	static Typeface regular_robo, light_robo, bold_robo;

	ShareDialog shareDialog;

	private CallbackManager mCallbackManager;

	private GroupSuggestion mCurrentGroupSuggestion;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Managers are set up before initUI and initButtons, so those two run after them.
        initManagers();
        initUI();
        initButtons();
		// setStatusBarColor exists only from API 21. The bar-background flag must be set and
		// translucent status cleared, or the colour is not drawn.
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
	

}
