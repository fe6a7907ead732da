package com.fentenex.moovz.managers;

import air.com.interactech.moovz.R;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.location.LocationListener;
import com.fentenex.core.managers.RestDataManager;
import com.fentenex.moovz.model.SystemEvent;
import com.mopub.nativeads.RequestParameters;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

import net.danlew.android.joda.JodaTimeAndroid;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.core.app.NotificationCompat;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.android.volley.Request;
import com.android.volley.request.JsonObjectRequest;
import com.facebook.login.LoginManager;
import com.fentenex.core.model.Game;
import com.fentenex.core.model.Games;
import com.fentenex.core.exceptions.BitmapSizeException;
import com.fentenex.moovz.model.Album;
import com.fentenex.moovz.model.Captcha;
import com.fentenex.moovz.model.ChatConversationItem;
import com.fentenex.moovz.model.ChatConversations;
import com.fentenex.moovz.model.City;
import com.fentenex.moovz.model.Comment;
import com.fentenex.moovz.model.ConversationItem;
import com.fentenex.moovz.model.ConversationMessage;
import com.fentenex.moovz.model.ConversationMessages;
import com.fentenex.moovz.model.Event;
import com.fentenex.moovz.model.Events;
import com.fentenex.moovz.model.Feed;
import com.fentenex.moovz.model.FeedItem;
import com.fentenex.moovz.model.GroupItem;
import com.fentenex.core.model.GroupMedia;
import com.fentenex.moovz.model.GroupRequest;
import com.fentenex.moovz.model.GroupSuggestion;
import com.fentenex.moovz.model.GroupSuggestions;
import com.fentenex.moovz.model.HashtagLists;
import com.fentenex.moovz.model.Like;
import com.fentenex.moovz.model.LikeList;
import com.fentenex.moovz.model.MomentItem;
import com.fentenex.moovz.model.MomentOwnerItem;
import com.fentenex.moovz.model.Moments;
import com.fentenex.moovz.model.NotificationItem;
import com.fentenex.moovz.model.Notifications;
import com.fentenex.moovz.model.ProfileExtended;
import com.fentenex.moovz.model.ProfileItem;
import com.fentenex.moovz.model.Profiles;
import com.fentenex.moovz.model.SearchResults;
import com.fentenex.moovz.model.Stories;
import com.fentenex.moovz.model.Story;
import com.fentenex.moovz.model.TagRemove;
import com.fentenex.moovz.model.Translation;
import com.fentenex.moovz.model.UpdateItem;
import com.fentenex.moovz.model.UploadMetadata;
import com.fentenex.moovz.model.UrlMetaDataWrapper;
import com.fentenex.moovz.model.UserLink;
import com.fentenex.moovz.moovz.MainActivity;
import com.fentenex.moovz.utility.URLSpanNoUnderline;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.RequestBody;
import io.branch.referral.Branch;
import io.branch.referral.BranchShortLinkBuilder;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * High level manager built on the RestDataManager from core. This has all
 * the request methods built in with each endpoints
 *
 * Data Manager.
 * Handle data with the server
 */
public class DataManager {
	
	/**
	 * Replaced on every getInstance call and cleared by killManager.
	 *
	 * A single static Context serves all instances for package info, display metrics and the
	 * window service.
	 *
	 * Static, so every instance shares it. If it is null, the version lookup throws an exception
	 * its inner catch does not handle, and the outer catch abandons the whole request.
	 *
	 * Static, so the package name and version lookups in every request go through this one shared
	 * Context.
	 *
	 * Static and shared by every instance. It must be set before any request is built, otherwise
	 * the version lookup fails outside its inner catch and the whole request is dropped.
	 *
	 * Used only to read the installed package's versionName for the mobile_version field of each
	 * request.
	 *
	 * Static, so one context is shared by every instance. Each request reads the package version
	 * through it, so it must be set before any request method runs.
	 *
	 * mContext is static, so every DataManager reads the package name and version from the same
	 * Context.
	 */
	private static Context mContext;

	//ANALYTICS
	public static final boolean USE_FACEBOOK_ANALYTICS = true;
	
	//SYSTEM & OS
	public static final short SERVER_RESULT_CODE_OK = 0;
	public static final short SERVER_RESULT_CODE_INVALID_TOKEN = 1;
	public static final short SERVER_RESULT_CODE_NOT_ALLOWED = 2;
	public static final short SERVER_RESULT_CODE_UNEXPECTED_ERROR = 3;
	public static final short SERVER_RESULT_CODE_INVALID_REQUEST = 4;
	public static final short SERVER_RESULT_CODE_VELOCITY_BLOCKED = 5;
	public static final short SERVER_RESULT_CODE_MOBILE_APP_VERSION_EXCEPTION = 6;
	public static final short SERVER_RESULT_CODE_REGISTER_USER_EXISTS = 10;

	/**
	 * 5 * 60 * 1000 = 300000 ms.
	 */
	public static final long KILL_APP_ON_BG_DELAY = 5 * 60 * 1000;  // min * sec * ms

	//CONTENT TYPES
	public static final short CONTENT_TYPE_POST = 1;
	public static final short CONTENT_TYPE_PROFILE_IMAGE = 2;
	public static final short CONTENT_TYPE_GALLERY_IMAGE = 3;
	public static final short CONTENT_TYPE_POST_GALLERY_IMAGE = 4;
	public static final short CONTENT_TYPE_POST_GALLERY_VIDEO = 5;
	public static final short CONTENT_TYPE_PROFILE = 6;
	public static final short CONTENT_TYPE_CHAT_MESSAGE_REQUEST = 7;
	public static final short CONTENT_TYPE_CHAT_CONVERSATION = 8;
	public static final short CONTENT_TYPE_POST_COMMENT = 9;
	public static final short CONTENT_TYPE_STORY = 10;
	public static final short UPLOADTYPE_STORY = 1;

	//DATE FORMATS
	public static final String DATE_FORMAT_MOOVZ = "yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'";
	public static final String DATE_FORMAT_DISPLAY = "d , MMMM yyyy";
	public static final String DATE_FORMAT_CHAT_DISPLAY = "dd/MM/yyyy HH:mm";
	public static final String DATE_FORMAT_CHAT_SHORT_DISPLAY = "HH:mm";
	public static final String DATE_FORMAT_EVENT = "EEEE, dd.MM.yy";
	public static final String DATE_FORMAT_EVENT_SHORT = "dd.MM.yy";
	public static final String DATE_FORMAT_SIMPLE_AMERICAN = "MM/d/y";
	public static final String DATE_FORMAT_SIMPLE_EUROPEAN = "d/MM/y";

	@SuppressLint("SimpleDateFormat")
	public static SimpleDateFormat FORMATTER;
	/**
	 * This formatter is shared by every caller. SimpleDateFormat is not thread-safe, so concurrent
	 * format calls need outside coordination.
	 */
	@SuppressLint("SimpleDateFormat")
	public static SimpleDateFormat FORMATTERUTC;

	public static DateTimeFormatter FORMATTERX;
	public static DateTimeFormatter FORMATTERXUTC;

	//SOUNDS
	public static final int SOUNDFX_INCOMMING_MESSAGE = 1;
	public static final int SOUNDFX_INCOMMING_MESSAGE_NOTIFICATION = 0;
	public static final int SOUNDFX_NEW_COMMENT_NOTIFICATION = 2;
	public static final int SOUNDFX_NEW_FOLLOWERS_NOTIFICATION = 2;
	public static final int SOUNDFX_SEND_CHAT_MESSAGE = 4;
	public static final int SOUNDFX_SEND_POST = 3;
	public static final int SOUNDFX_FOLLOW = 5;
	public static final int SOUNDFX_LIKE = 6;
	public static final int SOUNDFX_COMMENT = 7;
	public static final int SOUNDFX_RECORD = 8;
	public static final int SOUNDFX_TRASH = 9;
	public static final int SOUNDFX_KISS = 10;

	public static final int SOUNDFX_NONE = -1;

	//image special effects
	public static final int SPECIAL_NONE = 0;
	public static final int SPECIAL_ROUNDED = 1;
	public static final int SPECIAL_GREYSCALE = 2;

	//text markers
	public static final String PATTERN_START = "\u2037";
	public static final String PATTERN_END = "\u2034";
	public static final String SEPERATOR = "\u2063";
	/**
	 * Matches # followed by letters, digits, hyphens or underscores. In "#gym_buddy rocks" it
	 * matches "#gym_buddy".
	 */
	public static final Pattern mTagMatcher = Pattern.compile("#[\\p{L}0-9-_]+\\b");


	private static DataManager mInstance = null;
	private RestDataManager mRestDataManager;
	private SecurityManager mSecurityManager;
	private LocationManager mLocationManager;
	/**
	 * Shared preferences
	 */
	private PreferenceManager mPreferenceManager;
	private ChatConnectionManager mChatConnectionManager;
	private AppEventsLogger mFBLogger;

	/**
	 * Defaults to 1 MiB (1,048,576 bytes). requestUploadBegin replaces it with chunk_size_kb *
	 * 1024, e.g. 512 gives 524,288. The new value stays on this instance for the uploads that
	 * follow.
	 *
	 * Upper bound on one chunk: 1024 * 1024 = 1,048,576 bytes. A 2,621,440-byte file is read as
	 * 1,048,576, 1,048,576 and 524,288 bytes.
	 */
	private int maxBufferSize = 1048576;
	
	/**
	 * 1024 * 1024 * 1.6 = 1677721.6.
	 */
	public static final double VIDEO_DEFAULT_BITRATE = 1024 * 1024 * 1.6;// 1.6 MB per sec
	public static final double VIDEO_COMPRESSION_MAX = 640;
	public static final int IMAGE_CROP_SIZE_X = 1024;
	public static final int IMAGE_CROP_SIZE_Y = 768;

	//URL GET VARS
	public static final String MOBILE_ORIGIN = "MobileApplication";
	public static final String FACEBOOK_ORIGIN_NATIVE = "FacebookConnectNative";
	public static final String FACEBOOK_ORIGIN = "FacebookConnect";

	// Gender
	public static final int GENDER_MALE = 1;
	public static final int GENDER_FEMALE = 2;
	public static final int GENDER_NONBINARY = 3;

	// Orientation
	public static final short ORIENTATION_GAY = 1;
	public static final short ORIENTATION_BISEXUAL = 2;
	public static final short ORIENTATION_TRANSGENDER = 3;
	public static final short ORIENTATION_STRAIGHT = 5;
	public static final short ORIENTATION_LESBIAN = 6;
	public static final short ORIENTATION_OTHER = 7;
	public static final short ORIENTATION_PANSEXUAL = 8;
	public static final short ORIENTATION_ASEXUAL = 9;

	//fetching status
	public static final int PULL_LOOP_CYCLE = 60 * 1000;

	private static final String TAG = DataManager.class.getSimpleName();

	//using in edit profile
	public static boolean isImageChanged;

	//link relations
	public static final String REL_PROFILE_GALLERY = "profile-gallery";
	public static final String REL_PROFILE_IMAGE = "profile-image";
	public static final String REL_POST = "post";
	public static final String REL_COMMENT = "comment";
	public static final String REL_CHAT = "chat";
	public static final String REL_GROUP_CHAT = "group-chat";
	public static final String REL_GROUP_IMAGE = "group-image";

	public static final int ACCEPT = 1;
	public static final int DECLINE = 0;

	//get users vars
	public static final short FILTER_MEMBERS = 13;// for filter member in group v2
	public static final short FILTER_STORY_VIEWERS = 16;
	public static final short FILTER_VIEWERS = 15;
	public static final short FILTER_PENDING = 14;// for filter member in group v2
	public static final short FILTER_USERS_BYRELEVANCE = 10;// for getting users
	public static final short FILTER_USERS_SUGGESTED_FOLLOW = 11;// for getting users
	public static final short FILTER_USERS_GROUPCREATE = 12;// for getting users
	public static final short FILTER_USERS_BESTMATCH = 2;// for getting users
	public static final short FILTER_USERS_AROUNDME = 3;// for getting users
	public static final short FILTER_USERS_FOLLOWERS = 7;// for getting followers (by id)
	public static final short FILTER_USERS_FOLLOWING = 8;// for getting following (by id)
	public static final short FILTER_USERS_I_BLOCKED = 9;// for getting blocked (by me)
	public static final short FILTER_USERS_NAME = 0;// for filtering users by name - string search

	public static final String BUCKET = "user_link";

	//play sound config
	public static final int VIBRATE_NONE = -1;
	public static final int VIBRATE_SHORT = 1;
	public static final int VIBRATE_MEDIUM = 2;
	public static final int VIBRATE_LONG = 3;
	
	private static final long[] mvibratePattern1 = { 300 }; //WAITS, VIBRATE, WAITS, VIBRATE
	/**
	 * Total length 0+300+500+300 = 1100 ms.
	 */
	private static final long[] mvibratePattern2 = { 0,  300, 500,  300 }; //WAITS, VIBRATE, WAITS, VIBRATE
	/**
	 * Total length 1700 ms.
	 */
	private static final long[] mvibratePattern3 = { 0,  100, 200, 200, 200, 100, 300, 200, 400 }; //WAITS, VIBRATE, WAITS, VIBRATE
		
	private SoundPool mSoundPool;
	private Vibrator mVibrator;
	private boolean mSoundpoolAvailable;
	private int[] soundIds;
	/**
	 * Replaced with device values in initSoundFX.
	 */
	private float mDeviceVolume = 1.0f; // for port to others in case of need to calculate it
	private int mDeviceMaxVolume = 15; // for port to others in case of need to calculate it

	private boolean isSentLocation = false;
	private Handler mAppKillerHandler;

	//for mapping the items
	private Map<String, Integer> mProfileChanges;
	private Map<String, Integer> mFeedItemChanges;


	//constructor
	private DataManager(Context context) {
		mContext  = context;
		initManager();
		initSoundFX();
		FORMATTER = new SimpleDateFormat(DataManager.DATE_FORMAT_MOOVZ, Locale.getDefault());
		FORMATTER.setTimeZone(TimeZone.getDefault());

		// A fixed US locale and UTC keep the output independent of device settings. FORMATTER
		// above follows the device locale and zone instead.
		FORMATTERUTC = new SimpleDateFormat(DataManager.DATE_FORMAT_MOOVZ, Locale.US);
		FORMATTERUTC.setTimeZone(TimeZone.getTimeZone("UTC"));

		FORMATTERX = ISODateTimeFormat.dateTimeParser();
		FORMATTERX.withZone(DateTimeZone.getDefault());

		FORMATTERXUTC = ISODateTimeFormat.dateTimeParser();
		FORMATTERXUTC.withZone(DateTimeZone.UTC);

	}

	/**
	 * The first call builds the instance; later calls only swap the static context, so managers
	 * built in the constructor keep the first context. After killManager clears mInstance, the
	 * next call builds a fresh instance and reassigns the shared formatters.
	 */
	public static DataManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new DataManager(context);
		} else {
			mContext = context;
		}

		return mInstance;
	}

	private void initManager() {
		mPreferenceManager = PreferenceManager.getInstance(mContext);
		mSecurityManager = SecurityManager.getInstance();
		mRestDataManager = RestDataManager.getInstance(mContext);
		mLocationManager = LocationManager.getInstance(mContext, mLoctionListener);

		//initialize the joda library
		JodaTimeAndroid.init(mContext);

		//start analytics
		if (USE_FACEBOOK_ANALYTICS) {
			mFBLogger = AppEventsLogger.newLogger(mContext);
		}

	}

	private void initSoundFX() {
		// SoundPool.Builder and AudioAttributes need API 21. Older devices use the constructor
		// bound to STREAM_MUSIC.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) // Lollipop
		{
			AudioAttributes attributes = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.build();
			mSoundPool = new SoundPool.Builder()
					.setMaxStreams(5)
					.setAudioAttributes(attributes)
					.build();
		}
		else // Older APIs
		{
			mSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		}

		AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		mDeviceMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Ratio of current to maximum music volume. For example, 7 of 15 gives about 0.467, which
		// is passed as both left and right volume.
		mDeviceVolume = (float) ((AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC) / (float) mDeviceMaxVolume;
		// Indices used run 0 to 10. SOUNDFX_NEW_FOLLOWERS_NOTIFICATION shares index 2 with the
		// comment notification, so both play the same clip.
		soundIds = new int[15];
		soundIds[SOUNDFX_INCOMMING_MESSAGE_NOTIFICATION] = mSoundPool.load(mContext, R.raw.music_harp_chord_nice, 1);
		soundIds[SOUNDFX_INCOMMING_MESSAGE] = mSoundPool.load(mContext, R.raw.pop_digi, 1);
		soundIds[SOUNDFX_NEW_COMMENT_NOTIFICATION] = mSoundPool.load(mContext, R.raw.music_harp_doorbell, 1);
		soundIds[SOUNDFX_SEND_POST] = mSoundPool.load(mContext, R.raw.warp_speed, 1);
		soundIds[SOUNDFX_SEND_CHAT_MESSAGE] = mSoundPool.load(mContext, R.raw.pop_hi, 1);
		soundIds[SOUNDFX_FOLLOW] = mSoundPool.load(mContext, R.raw.beep_prompt_2x, 1);
		soundIds[SOUNDFX_LIKE] = mSoundPool.load(mContext, R.raw.pop_hi, 1);
		soundIds[SOUNDFX_COMMENT] = mSoundPool.load(mContext, R.raw.pop_echo, 1);
		soundIds[SOUNDFX_RECORD] = mSoundPool.load(mContext, R.raw.record, 1);
		soundIds[SOUNDFX_TRASH] = mSoundPool.load(mContext, R.raw.trash, 1);
		soundIds[SOUNDFX_KISS] = mSoundPool.load(mContext, R.raw.kissing, 1);

		// Set true on the first load callback whatever its status; before that, playSound stays
		// silent.
		mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				mSoundpoolAvailable = true;
			}
		});

		mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);

	}

	public void setDeviceVolume(int volume){
		// volume is in stream steps. For example, 10 with a maximum of 15 gives 0.667.
		mDeviceVolume =  (float) volume / (float) mDeviceMaxVolume;
		Log.e(TAG, "volume updated = " + mDeviceVolume);
	}


	/**
	 * Order matters: dependents shut down while mContext is still set. Nulling soundIds together
	 * with mSoundPool makes playSound skip playback, and clearing mInstance lets getInstance
	 * rebuild. After this, isOnline returns false.
	 */
	public void killManager() {

		Log.w(TAG, "killManager on DataManager called");

		if (mRestDataManager != null) mRestDataManager.killManager();

		if (mLocationManager != null) {
			mLocationManager.stopPeriodicUpdates(mLoctionListener);
			mLocationManager.killManager();
		}

		if (mChatConnectionManager != null) mChatConnectionManager.disconnectXMPP(false);

		if (mSoundPool != null) {
			mSoundPool.release();
			mSoundPool = null;
			soundIds = null;
		}

		if (mContext != null) {
			mContext = null;
		}

		mInstance = null;

	}

	public LocationManager getLocationManager() {

		// Created lazily, and reconnected on every call that finds it disconnected.
		if (mLocationManager == null) mLocationManager = LocationManager.getInstance(mContext, mLoctionListener);

		if (!mLocationManager.isConnected()) mLocationManager.connect();


		return mLocationManager;
	}

	public PreferenceManager getPreferenceManager() { return mPreferenceManager; }


	private Response.ErrorListener errorListener = (new Response.ErrorListener() {


		public void onErrorResponse(VolleyError error) {

			error.printStackTrace();
			int statusCode = -1;

			if (error.networkResponse != null) {

				statusCode = error.networkResponse.statusCode;

				switch (error.networkResponse.statusCode) {
					case 401: Log.e(TAG, "Error 401 on message to server: " + error.getMessage()); break;
					case 403: Log.e(TAG, "Error 403 on message to server: " + error.getMessage()); break;
					case 404: Log.e(TAG, "Error 404 on message to server: " + error.getMessage()); break;
					default: Log.e(TAG, "General Error on message to server: " + error.getMessage());
				}

			}
			else {
				Log.e(TAG, "Connect Error on message to server: " + error.getMessage());
			}

			// Code 100 carries the HTTP status, or -1 when no response arrived.
			EventBus.getDefault().post(new SystemEvent((short) 100, statusCode));


		}
	});

	private RequestParameters parameters;

	/**
	 * Built once and cached for this instance, so later changes to age, gender or orientation
	 * don't reach it. Defaults are age 25, male and orientation 1. For example, female, 30 and 2
	 * give "m_gender:f,m_age:30,m_orientation:2".
	 */
	public RequestParameters getRequestParameters() {

		if (parameters == null) {

			int age = getPreferenceManager().getInt("my_age", 25);
			int myGender = getPreferenceManager().getInt("my_gender", 1);
			String gender;

			// Any value other than female or nonbinary is sent as m.
			switch (myGender) {

				case DataManager.GENDER_FEMALE:
					gender = "m_gender:f";
					break;
				case DataManager.GENDER_NONBINARY:
					gender = "m_gender:o";
					break;
				case DataManager.GENDER_MALE:
				default:
					gender = "m_gender:m";
					break;

			}


			parameters = new RequestParameters.Builder()
					.userDataKeywords(gender + ",m_age:" + age + ",m_orientation:" + getPreferenceManager().getInt("my_orientation", 1))
					.keywords(gender + ",m_age:" + age + ",m_orientation:" + getPreferenceManager().getInt("my_orientation", 1))
					.build();


		}

		return parameters;
	}

	/**
	 * Each call fetches the manager again and calls sendRead as a side effect, so avoid calling it
	 * in loops.
	 */
	public ChatConnectionManager getChatConnectionManager() {

		mChatConnectionManager = ChatConnectionManager.getInstance(mContext);

		mChatConnectionManager.sendRead();

		return mChatConnectionManager;

	}

	public boolean isAppInForeground() {
		return getPreferenceManager().getBoolean("app_foreground", false);
	}

	public void setAppInForeground(boolean appIsForeground) {

		// Written before the timer logic so the delayed check sees the latest state.
		getPreferenceManager().setBoolean("app_foreground", appIsForeground);

		//set app is background and for how long
		if (appIsForeground) {
			// If no background time is stored, the default is "now", so the gap is about zero and
			// this reads false. For example, backgrounded at t and resumed at t+1500 gives false;
			// resumed at t+5000 gives true.
			boolean isWasSleeping = (System.currentTimeMillis() - getPreferenceManager().getLong("app_background_time", System.currentTimeMillis())) > 2000; // 2000 = 2 seconds to ignore quick app switching
			getPreferenceManager().setBoolean("app_was_background", isWasSleeping);

		}
		else {
			getPreferenceManager().setLong("app_background_time", System.currentTimeMillis());
		}

		Log.i(TAG, "appIsForeground = " + appIsForeground);

		//if an app was on BG for too long - terminate it on return
		if (appIsForeground) {

			//remove the scheduled kill-app
			if (mAppKillerHandler != null) mAppKillerHandler.removeCallbacksAndMessages(null);

		}
		else {
			//if the app is reset the BG - possible kill the app
			if (mAppKillerHandler == null) {
				// new Handler() binds to the calling thread's Looper, so the first background call
				// must come from a thread that has one.
				mAppKillerHandler = new Handler();
			}

			// Each move to background posts another runnable. Returning to foreground removes all
			// of them, because the token is null. The preference is read again when the runnable
			// runs, with a default of true, so a missing value never triggers the exit.
			mAppKillerHandler.postDelayed(new Runnable() {
				@Override
				public void run() {

					if (!getPreferenceManager().getBoolean("app_foreground", true)){ // really on background
						Log.w(TAG, "The app is being killed after being too long in BG");

						killManager();
						// The process ends only after killManager has released sounds, location,
						// chat and the context, and only when the app is still in the background
						// after 300000 ms.
						System.exit(0);
					}

				}
			}, KILL_APP_ON_BG_DELAY);
		}

	}

	// For testing implicit intent exists
	public boolean isIntentValid(Intent intent) {
		PackageManager packageManager = mContext.getPackageManager();
		List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		// True when at least one activity handles the intent with the default category.
		return activities.size() > 0;
	}

	public boolean isPackageInstalled(String packagename) {
		try {
			// Any failure, including an unknown package, reports not installed.
			mContext.getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public void playSound(int soundID, int vibrateType) {

		// Plays only after the pool has reported a load, sound is enabled (default on), and
		// soundID is not negative, so SOUNDFX_NONE is skipped. Vibration below ignores all of
		// these checks.
		if (mSoundpoolAvailable && getPreferenceManager() != null && getPreferenceManager().getBoolean("soundfx_enabled", true) && mSoundPool != null && soundID <= soundIds.length && soundID >= 0) {
			mSoundPool.play(soundIds[soundID], mDeviceVolume, mDeviceVolume, 1, 0, 1.0f);
			Log.i(TAG, "playing sound=" + soundIds[soundID]);
		}

		if (mVibrator != null) {
			// VIBRATE_NONE and unknown values match no case, so nothing vibrates.
			switch (vibrateType) {
			case VIBRATE_SHORT:	mVibrator.vibrate(mvibratePattern1, -1); break; // -1 to not repeat
			case VIBRATE_MEDIUM:	mVibrator.vibrate(mvibratePattern2, -1); break; // -1 to not repeat
			case VIBRATE_LONG:	mVibrator.vibrate(mvibratePattern3, -1); break; // -1 to not repeat
			}
		}


	}

	public float getCurrentVolume() {
		return mDeviceVolume;
	}

	public boolean isOnline() {

		if (mContext == null) {
			return false;
		}

		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			// No active network means offline.
			if (netInfo != null) return netInfo.isConnected();
		}

		return false;

	}

	public boolean isOnlineWifi() {

		if (mContext == null) {
			return false;
		}

		boolean isConnectedWifi = false;

		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null) {

				// Only TYPE_WIFI counts; other connected transports return false.
				if(netInfo.isConnected() && netInfo.getType() == ConnectivityManager.TYPE_WIFI){
					isConnectedWifi  = true;
				}
			}

		}

		return isConnectedWifi;

	}

	public String getDeviceId() {

		String deviceId = null;

		try {
			deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

			if ("9774d56d682e549c".equals(deviceId)) { // known shared id - not usable, fall back below
				deviceId = null;
			} else { // if deviceId is valid - create a UUID from it
				// A null id throws here; the catch leaves deviceId null and the fallback below
				// supplies one. The same input always yields the same name-based UUID.
				UUID uuid = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"));
				deviceId = uuid.toString();
			}
		} catch (Exception e) {
			Log.e(TAG, "ERROR in getDeviceId " + e);
		}

		// Covers a null id, an empty id, and the shared id rejected above.
		if (TextUtils.isEmpty(deviceId)) deviceId = getAdvertisingIdOrUUid();

		return deviceId;
	}



	/**
	 * Only the first fix after this instance is created goes to requestProfileUpdateLocation.
	 * Every fix is stored as strings in preferences.
	 */
	LocationListener mLoctionListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			
			if (!isSentLocation) {
				requestProfileUpdateLocation(location);
				isSentLocation = true;
			}

			//update the manager
			getPreferenceManager().setString("latitude", String.valueOf(location.getLatitude()));
			getPreferenceManager().setString("longitude", String.valueOf(location.getLongitude()));
			Log.i(TAG, "Sending location to server lat: " + location.getLatitude() + " lon: " + location.getLongitude());
			
		}
	};

    public String getAdvertisingIdOrUUid() {

        // The task result is stored for later calls only. This call returns whatever "uuid" held
        // before, which is "" if nothing has been stored yet.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... input) {
                AdvertisingIdClient.Info adInfo =  null;
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext.getApplicationContext());

                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // adInfo stays null when any lookup above fails. The NullPointerException from
                // getId is caught, so the task yields null and the fallback in onPostExecute
                // applies.
                String id = null;
                try {
                    id = adInfo.getId();

                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                return id;
            }
            @Override
            protected void onPostExecute(String advertisingId) {
                if (TextUtils.isEmpty(advertisingId)) {
                    // A fresh random UUID is generated each time the advertising id is
                    // unavailable, and it overwrites any stored "uuid".
                    advertisingId = UUID.randomUUID().toString();
                }
                mPreferenceManager.setString("uuid", advertisingId);
            }
        }.execute();

        return mPreferenceManager.getString("uuid", "");
    }

    public String getCountryName(String countryCode) {
        // Null or empty codes give "". Otherwise the name is in the device's default locale, e.g.
        // "FR" gives "France" on an English device.
        return !TextUtils.isEmpty(countryCode) ? new Locale("", countryCode).getDisplayCountry() : "";
    }

    /**
     * Returns true only for code 0. A missing "code", an unlisted code or any JSON failure yields
     * false. Error events are posted only when isFromObserver is set.
     */
    private boolean validateServerMessage(JSONObject jsonObject, String method, boolean isFromObserver) {
        boolean result = false;
        try {
            // Check if Moovz is on maintenance msg
            if (jsonObject.has("is_maintenance") && jsonObject.getBoolean("is_maintenance")) {
                EventBus.getDefault().postSticky(new SystemEvent((short) 97));
            }

            if (jsonObject.has("code")) {
                int code = jsonObject.getInt("code");
                switch (code) {
                    case 0: // OK
                        result = true;
                        break;
                    case 1: // invalid token
                        Log.e(TAG, "validateServerMessage - " + method + " - SERVER_RESULT_CODE_INVALID_TOKEN");
                        // The handshake flag is cleared whether or not isFromObserver is set.
                        // requestLogin sets it back to true on a successful login.
                        mPreferenceManager.setBoolean("first_handshake", false);
                        if (isFromObserver) {
                            EventBus.getDefault().postSticky(new SystemEvent((short) 95));
                        }
                        break;
                    case 4: // invalid request
                        // An event is posted only when "data" is absent or null. A non-null "data"
                        // produces just the log line.
                        if (jsonObject.has("data") && !jsonObject.isNull("data")) {
                        } else if (isFromObserver) {
                            EventBus.getDefault().post(new SystemEvent((short) 90));
                        }
                        Log.e(TAG, "validateServerMessage - " + method + " - INVALID_REQUEST");
                        break;
                    case 10: // user already registered
                        if (isFromObserver) {
                            EventBus.getDefault().post(new SystemEvent((short) 96));
                        }
                        Log.e(TAG, "validateServerMessage - " + method + " - REGISTER_USER_EXISTS");
                        break;
                    case 2: // not allowed
                        if (isFromObserver) {
                            EventBus.getDefault().post(new SystemEvent((short) 92));
                        }
                        Log.e(TAG, "validateServerMessage - " + method + " - NOT_ALLOWED");
                        break;
                    case 3: // unexpected error
                        if (isFromObserver) {
                            EventBus.getDefault().post(new SystemEvent((short) 93));
                        }
                        Log.e(TAG, "validateServerMessage - " + method + " -UNEXPECTED_ERROR");
                        break;
                    case 5: // velocity blocked
                        if (isFromObserver) {
                            EventBus.getDefault().post(new SystemEvent((short) 94));
                        }
                        Log.e(TAG, "validateServerMessage - " + method + " - VELOCITY_BLOCKED");
                        break;
                    case 6: // mobile app version exception
                        if (isFromObserver) {
                            EventBus.getDefault().post(new SystemEvent((short) 91));
                        }
                        Log.e(TAG, "validateServerMessage - MOBILE_APP_VERSION_EXCEPTION");
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A null or empty path gives BASE_URL with no trailing slash. Segments are joined as-is, e.g.
     * ["API/Core/Login2"] gives BASE_URL + "/API/Core/Login2".
     */
    private String buildURL(List<String> requestPath) {
        StringBuilder url = new StringBuilder(RestDataManager.BASE_URL);
        if (requestPath != null && requestPath.size() > 0) {
            url.append("/");
            url.append(TextUtils.join("/", requestPath));
        }
        return url.toString();
    }

    private String buildUploadURL(List<String> requestPath) {
        // Falls back to BASE_URL until a login response has stored "upload_url".
        StringBuilder url = new StringBuilder(mPreferenceManager.getString("upload_url", RestDataManager.BASE_URL));
        if (requestPath != null && requestPath.size() > 0) {
            url.append("/");
            url.append(TextUtils.join("/", requestPath));
        }
        return url.toString();
    }

    public String getStaticPageURLEnding() {
        // Only the language is sent, e.g. "?lang=en", not the country part.
        return "?lang=" + Locale.getDefault().getLanguage();
    }

    public String getUrlFromText(String text) {
        String result = null;
        // text must not be null. Only the first URL found is returned; null if none.
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        if (matcher.find()) {
            result = matcher.group();
            if (TextUtils.isEmpty(result)) {
                result = null;
            }
        }
        return result;
    }

    public String getYoutubeVideoID(String youUrl){
        String vId = null;
        // Only strings starting with "http" are examined, so "youtu.be/..." without a scheme
        // returns null.
        if (youUrl != null && youUrl.trim().length() > 0 && youUrl.startsWith("http")) {

            String expression = "^(http(s?):\\/\\/)?(www\\.)?youtu(be)?\\.([a-z])+\\/(watch(.*?)(\\?|\\&)v=)?(.*?)(&(.)*)?$";
            Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(youUrl);
            if (matcher.matches()){
                String groupIndex1 = matcher.group(9);
                if(groupIndex1 != null && groupIndex1.length()==11)
                    vId = groupIndex1;
            }
        }
        return vId;
    }

    public String getBaseUrl(String url) {
        try {
            if (!TextUtils.isEmpty(url)) {
                if (!url.startsWith("http")) {
                    url = "http://" + url;
                }
                URI uri = new URI(url);
                return uri.getHost();
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return url;
    }

    public void facebookAnalyticsSendEvent(String even) {
        Log.d(TAG, "facebookAnalyticsSendEvent event = " + even);
        mFBLogger.logEvent(even);
    }

    public void facebookAnalyticsSendEvent(String even, double valueToSum, Bundle param) {
        Log.d(TAG, "facebookAnalyticsSendEvent event = " + even);
        mFBLogger.logEvent(even, valueToSum, param);
    }

    /**
     * The map is created lazily. A later put for the same key replaces the earlier value.
     */
    public void addProfileChange(String key, int value) {
        if (mProfileChanges == null) {
            mProfileChanges = new HashMap<>();
        }
        mProfileChanges.put(key, value);
    }
    public int getProfileChange(String key) {
        // -1 means "no change recorded", so a stored -1 is indistinguishable from an absent key.
        if (mProfileChanges == null || !mProfileChanges.containsKey(key)) {
            return -1;
        }
        return mProfileChanges.get(key);
    }

    public void addFeedITemChange(String key, int value) {
        if (mFeedItemChanges == null) {
            mFeedItemChanges = new HashMap<>();
        }
        mFeedItemChanges.put(key, value);
    }
    public int getFeedItemChange(String key) {
        // Same -1 convention as getProfileChange.
        if (mFeedItemChanges == null || !mFeedItemChanges.containsKey(key)) {
            return -1;
        }
        return mFeedItemChanges.get(key);
    }

    public void requestLogin(String username, String password) {
        try {
            // URL endpoint
            List<String> requestPath = new ArrayList<>();
            requestPath.add("API/Core/Login2");

            JSONObject params = new JSONObject();
            params.put("ts", System.currentTimeMillis());
            params.put("origin", "MobileApplication");
            // Empty credentials are left out of the body rather than sent as "".
            if (!TextUtils.isEmpty(username))
                params.put("username", username);
            if (!TextUtils.isEmpty(password))
                params.put("password", password);
            String device_id = getDeviceId();
            params.put("device_id", device_id);
            // The device id is stored as "uuid" before the request is sent, whatever the login
            // outcome.
            mPreferenceManager.setString("uuid", device_id);
            Log.e(TAG, "logging in with device_id=" + device_id);
            params.put("is_android", true);
            params.put("is_ios", false);
            params.put("manufacturer", Build.MANUFACTURER);
            params.put("os", Build.VERSION.SDK_INT);

            // The int cast applies to density before the multiplication. For example, density 2.75
            // becomes 2, and 2 * 160 sends 320.0.
            float density = (int) mContext.getResources().getDisplayMetrics().density * 160.0F;

            params.put("screen_dpi", density);
            params.put("device_model", Build.MODEL);

            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // Sent as width + "X" + height, e.g. "1080X1920".
            String resolution = display.getWidth() + "X" + display.getHeight();
            params.put("screen_resolution", resolution);
            Location loc = getLocationManager().getLocation();
            if (loc != null) {
                params.put("latitude", loc.getLatitude());
                params.put("longitude", loc.getLongitude());
            } else {
                // Without a current fix the stored strings are sent instead of numbers. They are
                // "" if never stored.
                params.put("latitude", mPreferenceManager.getString("latitude", ""));
                params.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            try {
                // mobile_version is omitted from the body if the package lookup fails. The request
                // is still sent.
                params.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Full locale string, e.g. "en_US", unlike the language-only value in
            // getStaticPageURLEnding.
            params.put("lang", Locale.getDefault().toString());

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(requestPath), params, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject jsonObject) {
                    // A null response is ignored silently, and no event is posted.
                    if (jsonObject != null) {
                        Log.i(TAG, "Received requestLogin message from server");
                        try {
                            // isFromObserver is true, so server error codes also reach the UI as
                            // events.
                            if (validateServerMessage(jsonObject, "requestLogin", true)) {
                                if (jsonObject.has("data")) {
                                    // Keys read with get* below are required. A missing one throws
                                    // and abandons the remaining writes, but values already
                                    // written stay stored. The exception is caught further down.
                                    JSONObject dataJson = jsonObject.getJSONObject("data");

                                    Branch.getInstance().setIdentity(dataJson.getString("userid"));

                                    mPreferenceManager.setString("uid", dataJson.getString("userid"));
                                    mPreferenceManager.setString("email", dataJson.getString("email"));
                                    mPreferenceManager.setString("session_token", dataJson.getString("token"));
                                    mPreferenceManager.setString("user_nickname", dataJson.getString("nickname"));
                                    mPreferenceManager.setBoolean("first_handshake", true);
                                    mPreferenceManager.setString("country_code", dataJson.getString("country"));
                                    mPreferenceManager.setString("city_code", dataJson.getString("city"));
                                    // Read later by buildUploadURL as the base for upload
                                    // requests.
                                    mPreferenceManager.setString("upload_url", dataJson.getString("upload_server"));
                                    mPreferenceManager.setString("s3_user_url", dataJson.getString("user_assets_url"));
                                    mPreferenceManager.setString("s3_asset_url", dataJson.getString("itech_assets_url"));
                                    mPreferenceManager.setString("picture_id", dataJson.getString("picture_id"));
                                    // Age defaults to 25 when the server omits it.
                                    mPreferenceManager.setInt("my_age", dataJson.has("age") ? dataJson.getInt("age") : 25);
                                    mPreferenceManager.setInt("login_count", dataJson.getInt("login_count"));
                                    mPreferenceManager.setBoolean("email_verified", dataJson.getBoolean("was_email_verified"));
                                    mPreferenceManager.setInt("max_unverified_email_logins", dataJson.getInt("max_unverified_email_logins"));
                                    mPreferenceManager.setString("environment", dataJson.getString("env"));
                                    mPreferenceManager.setBoolean("show_ads", dataJson.getBoolean("show_ads"));
                                    mPreferenceManager.setBoolean("invite_enabled", dataJson.getBoolean("invite_enabled"));
                                    mPreferenceManager.setString("invite_code", dataJson.getString("invite_code"));
                                    mPreferenceManager.setString("facebook_token", dataJson.getString("fb_token"));
                                    // Reset to false on every login through this method.
                                    mPreferenceManager.setBoolean("facebook_signedin", false);
                                    mPreferenceManager.setInt("my_gender", dataJson.getInt("gender"));
                                    mPreferenceManager.setInt("my_orientation", dataJson.getInt("orientation"));
                                    mPreferenceManager.setInt("following_count", dataJson.getInt("followings_count"));
                                    mPreferenceManager.setBoolean("verified", dataJson.has("is_verified") ? dataJson.getBoolean("is_verified") : false);
                                    mPreferenceManager.setBoolean("influencer", dataJson.has("is_influencer") ? dataJson.getBoolean("is_influencer") : false);
                                    mPreferenceManager.setString("registration_date", dataJson.has("register_date") ? dataJson.getString("register_date") : "");

                                    mPreferenceManager.setInt("autosuggestions_delay", dataJson.getInt("suggestiongs_delay_ms"));
                                    // The stored value is the server count plus one, e.g. a server
                                    // value of 2 stores 3.
                                    mPreferenceManager.setInt("autosuggestions_user_min_key", dataJson.getInt("usertag_suggestiongs_start_chars_count") + 1); // start autofill after x letters typed
                                    mPreferenceManager.setInt("autosuggestions_hashtag_min_key", dataJson.getInt("hashtag_suggestiongs_start_chars_count") + 1); // start autofill after x letters typed

                                    // Optional blocks below are read only when the key is present
                                    // and not JSON null. Otherwise the previously stored
                                    // preference is kept.
                                    if (dataJson.has("genders_orientations") && !dataJson.isNull("genders_orientations")) {
                                        mPreferenceManager.setString("preffered_orientation_new", dataJson.getJSONArray("genders_orientations").toString());
                                    }
                                    if (dataJson.has("is_trans") &&  !dataJson.isNull("is_trans")) {
                                        mPreferenceManager.setBoolean("my_trans", dataJson.getBoolean("is_trans"));
                                    }
                                    if (dataJson.has("invite_friends_amount") &&  !dataJson.isNull("invite_friends_amount")) {
                                        mPreferenceManager.setInt("badge_friend_count", dataJson.getInt("invite_friends_amount"));
                                    }
                                    if (dataJson.has("invite_text") && !dataJson.isNull("invite_text")) {
                                        mPreferenceManager.setString("invite_text", dataJson.getString("invite_text"));
                                    }
                                    if (dataJson.has("max_upload_file_size_MB") && !dataJson.isNull("max_upload_file_size_MB")) {
                                        mPreferenceManager.setInt("max_file_size", dataJson.getInt("max_upload_file_size_MB"));
                                    }
                                    if (dataJson.has("local_cache_time_days") && !dataJson.isNull("local_cache_time_days")) {
                                        mPreferenceManager.setInt("file_cache_time_days", dataJson.getInt("local_cache_time_days"));
                                    }
                                    if (dataJson.has("profile_settings2") && !dataJson.isNull("profile_settings2")) {
                                        handleNotifSettings(dataJson.getJSONObject("profile_settings2"));
                                    }
                                    if (dataJson.has("features") && !dataJson.isNull("features")) {
                                        JSONObject featuresJS = dataJson.getJSONObject("features");
                                        // Inside "features", editPost and autoPlay are required.
                                        // The remaining flags default to true and group size to
                                        // 50.
                                        mPreferenceManager.setBoolean("posts_editable", featuresJS.getBoolean("editPost"));
                                        mPreferenceManager.setBoolean("posts_autoplay_video", featuresJS.getBoolean("autoPlay"));
                                        mPreferenceManager.setBoolean("posts_mopub_enabled", featuresJS.has("mopubEnabled") ? featuresJS.getBoolean("mopubEnabled") : true);
                                        mPreferenceManager.setBoolean("welcome_video_enabled", featuresJS.has("welcomeVideoEnabled") ? featuresJS.getBoolean("welcomeVideoEnabled") : true);
                                        mPreferenceManager.setInt("group_max_size", featuresJS.has("groupMaxUsers") ? featuresJS.getInt("groupMaxUsers") : 50);
                                    }
                                    if (dataJson.has("ads_parameters") && !dataJson.isNull("ads_parameters")) {
                                        JSONObject postsAds = dataJson.getJSONObject("ads_parameters");
                                        // The two flags default to true. The three
                                        // position/interval values are required.
                                        mPreferenceManager.setBoolean("interstitial_enabled", postsAds.optBoolean("interstitial_enabled", true));
                                        mPreferenceManager.setBoolean("banner_enabled", postsAds.optBoolean("banner_enabled", true));
                                        mPreferenceManager.setInt("posts_first_ad_position", postsAds.getInt("first_ad_position"));
                                        mPreferenceManager.setInt("posts_ad_interval", postsAds.getInt("ads_interval"));
                                        mPreferenceManager.setInt("posts_ad_refresh_rate", postsAds.getInt("facebook_ad_refresh_rate"));
                                    }
                                    if (dataJson.has("static_contents") && !dataJson.isNull("static_contents")) {
                                        JSONObject staticContent = dataJson.getJSONObject("static_contents");
                                        mPreferenceManager.setString("static_guide_url", staticContent.getString("guide_url"));
                                        mPreferenceManager.setString("static_welcome_url", staticContent.getString("welcome_video_url"));
                                    }
                                    if (dataJson.has("chat_parameters") && !dataJson.isNull("chat_parameters")) {
                                        JSONObject chatParameters = dataJson.getJSONObject("chat_parameters");
                                        mPreferenceManager.setString("chat_server", chatParameters.getString("chat_server"));
                                        mPreferenceManager.setString("chat_server_servicename", chatParameters.getString("service_name"));
                                        mPreferenceManager.setString("chat_resource", chatParameters.getString("resource"));
                                        mPreferenceManager.setInt("chat_server_port", chatParameters.getInt("chat_server_port"));
                                        mPreferenceManager.setInt("chat_connect_retries", chatParameters.getInt("connect_retries"));
                                        mPreferenceManager.setInt("chat_connect_timeout_ms", chatParameters.getInt("connect_timeout_ms"));
                                        mPreferenceManager.setInt("chat_typing_delay_ms", chatParameters.getInt("typing_delay_ms"));
                                    }

                                    // A forced upgrade skips the sticky login-success event
                                    // entirely. has_new_version is only checked when no upgrade is
                                    // forced.
                                    if (dataJson.has("must_upgrade") && dataJson.getBoolean("must_upgrade")) { // send upgrade request to UI
                                        EventBus.getDefault().post(new SystemEvent((short) 111));
                                    } else {
                                        EventBus.getDefault().postSticky(new SystemEvent((short) 1));
                                        if (dataJson.has("has_new_version") && dataJson.getBoolean("has_new_version")) { // send upgrade request to UI
                                            EventBus.getDefault().post(new SystemEvent((short) 110));
                                        }
                                    }
                                }
                            } else {
                                // Status stays -1 when the failed response has no "data". If
                                // "data" exists without "status", getInt throws and no event is
                                // posted.
                                int status = -1;
                                if (jsonObject.has("data")) {
                                    JSONObject dataJson = jsonObject.getJSONObject("data");
                                    status = dataJson.getInt("status");
                                }
                                EventBus.getDefault().post(new SystemEvent((short) 2, status));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/*
	 * Builds the JSON bodies for login-update and registration requests and queues them through
	 * mRestDataManager. Response data is saved in mPreferenceManager, and the outcome is reported as a
	 * SystemEvent on the default EventBus.
	 */

	/**
	 * Sends the device, location and session token to the server and saves the returned account
	 * and configuration values. A successful response posts event 1, 110 or 111, and a failed one
	 * posts event 2 with the server status.
	 */
	public void requestUpdateLogin(boolean isLogin) 
	{
		try
		{
			//prepare the request path
			List<String> paths = new ArrayList<String>();
			paths.add("API/Core/GetUpdatedLoginParameters2");

			JSONObject jsonObject = new JSONObject();

			jsonObject.put("ts", System.currentTimeMillis());
			jsonObject.put("token", mPreferenceManager.getString("session_token", ""));

			String deviceID = getDeviceId();
			jsonObject.put("device_id", deviceID);
			// The device id is saved as "uuid" on every call, before any response arrives.
			mPreferenceManager.setString("uuid", deviceID);

			jsonObject.put("is_login", isLogin);
			jsonObject.put("is_android", true);
			jsonObject.put("is_ios", false);
			jsonObject.put("manufacturer", Build.MANUFACTURER);
			jsonObject.put("os", Build.VERSION.SDK_INT);
			// Density times the 160 dpi baseline gives the dpi, so a density of 2.0 is sent as
			// 320.
			jsonObject.put("screen_dpi", (int) (mContext.getResources().getDisplayMetrics().density * DisplayMetrics.DENSITY_DEFAULT));
			jsonObject.put("device_model", Build.MODEL);
			WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			// Sent as width "X" height, for example "1080X1920".
			jsonObject.put("screen_resolution", display.getWidth()+"X"+display.getHeight());

			//send the location, falling back to the stored one
			Location location = getLocationManager().getLocation();
			if (location != null)
			{
				jsonObject.put("latitude", location.getLatitude() );
				jsonObject.put("longitude", location.getLongitude());
			}
			else
			{
				// The fallback sends the stored strings, so latitude and longitude are numbers in
				// one case and strings in the other. With nothing stored they are empty strings.
				jsonObject.put("latitude", mPreferenceManager.getString("latitude", ""));
				jsonObject.put("longitude", mPreferenceManager.getString("longitude", ""));
			}

			try
			{
				// If the package lookup fails, only mobile_version is left out and the request is
				// still sent.
				PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				jsonObject.put("mobile_version", pInfo.versionName);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
			
			jsonObject.put("lang", Locale.getDefault().toString());

			Log.i(TAG, "Sending requestUpdateLogin message to server with location:  " + location);
			mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(paths), jsonObject, new Response.Listener<JSONObject>()
			{
			    @Override
			    public void onResponse(JSONObject response)
			    {
					// A null response is ignored, so no event is posted.
					if (response == null)
						return;
					
					Log.i(TAG, "Received requestUpdateLogin message from server: " + response);
					
				    try 
				    {	
				    	// A valid response without "data" stores nothing and posts no event.
				    	if (validateServerMessage(response, "requestUpdateLogin", true))
				    	{
							//Successfully updated login, saving the response
					    	if (response.has("data"))
					    	{
					    		JSONObject data = response.getJSONObject("data");

                                mPreferenceManager.setString("uid", data.getString("userid"));
                                mPreferenceManager.setString("email", data.getString("email"));
                                mPreferenceManager.setString("session_token", data.getString("token"));
                                mPreferenceManager.setString("user_nickname", data.getString("nickname"));
								mPreferenceManager.setBoolean("first_handshake", true);
								mPreferenceManager.setString("country_code", data.getString("country"));
								mPreferenceManager.setString("city_code", data.getString("city"));
								mPreferenceManager.setString("upload_url", data.getString("upload_server"));
								mPreferenceManager.setString("s3_user_url", data.getString("user_assets_url"));
								mPreferenceManager.setString("s3_asset_url", data.getString("itech_assets_url"));

								mPreferenceManager.setString("picture_id", data.getString("picture_id"));
                                // Defaults to 25 when the server omits age.
                                mPreferenceManager.setInt("my_age", data.has("age")?data.getInt("age"):25);
                                mPreferenceManager.setInt("login_count", data.getInt("login_count"));

                                mPreferenceManager.setBoolean("email_verified", data.getBoolean("was_email_verified"));
								mPreferenceManager.setInt("max_unverified_email_logins", data.getInt("max_unverified_email_logins"));

                                mPreferenceManager.setString("environment", data.getString("env"));
                                mPreferenceManager.setBoolean("show_ads", data.getBoolean("show_ads"));
                                mPreferenceManager.setBoolean("invite_enabled", data.getBoolean("invite_enabled"));
                                mPreferenceManager.setString("invite_code", data.getString("invite_code"));
                                mPreferenceManager.setString("facebook_token", data.getString("fb_token"));
                                // Signed in only when fb_token is neither empty nor the text
                                // "null". The org.json getString returns "null" for a JSON null,
                                // so the second check is needed.
                                mPreferenceManager.setBoolean("facebook_signedin", (!TextUtils.isEmpty(data.getString("fb_token")) && !data.getString("fb_token").equalsIgnoreCase("null"))?true:false);

                                mPreferenceManager.setInt("my_gender", data.getInt("gender"));
                                mPreferenceManager.setInt("my_orientation", data.getInt("orientation"));

                                mPreferenceManager.setInt("following_count", data.getInt("followings_count"));
								// verified, influencer and registration_date fall back to false,
								// false and an empty string when absent.
								mPreferenceManager.setBoolean("verified", data.has("is_verified")?data.getBoolean("is_verified"):false);
								mPreferenceManager.setBoolean("influencer", data.has("is_influencer")?data.getBoolean("is_influencer"):false);
								mPreferenceManager.setString("registration_date", data.has("register_date")?data.getString("register_date"):"");

								mPreferenceManager.setInt("autosuggestions_delay", data.getInt("suggestiongs_delay_ms"));
								// The server sends a start-characters count and one more than it
								// is stored, so a server value of 2 is saved as 3.
								mPreferenceManager.setInt("autosuggestions_user_min_key", data.getInt("usertag_suggestiongs_start_chars_count")+1);
								mPreferenceManager.setInt("autosuggestions_hashtag_min_key", data.getInt("hashtag_suggestiongs_start_chars_count")+1);

								// Optional keys only overwrite their preference when present and
								// non-null. Otherwise the value saved by an earlier login is kept.
								if (data.has("genders_orientations") && !data.isNull("genders_orientations"))
									mPreferenceManager.setString("preffered_orientation_new", data.getJSONArray("genders_orientations").toString());

								if (data.has("is_trans") && !data.isNull("is_trans"))
                                    mPreferenceManager.setBoolean("my_trans", data.getBoolean("is_trans"));

                                if (data.has("invite_friends_amount") && !data.isNull("invite_friends_amount"))
                                    mPreferenceManager.setInt("badge_friend_count", data.getInt("invite_friends_amount"));

                                if (data.has("invite_text") && !data.isNull("invite_text"))
                                    mPreferenceManager.setString("invite_text", data.getString("invite_text"));

                                if (data.has("max_upload_file_size_MB") && !data.isNull("max_upload_file_size_MB"))
                                    mPreferenceManager.setInt("max_file_size", data.getInt("max_upload_file_size_MB"));
	    					
                                if (data.has("local_cache_time_days") && !data.isNull("local_cache_time_days"))
                                    mPreferenceManager.setInt("file_cache_time_days", data.getInt("local_cache_time_days"));

								if (data.has("profile_settings2") && !data.isNull("profile_settings2"))
									handleNotifSettings(data.getJSONObject("profile_settings2"));

								// Each getString, getInt or getBoolean above throws when its key
								// is missing. The catch below then stops the handler, so keys
								// already written stay saved and no SystemEvent is posted.
								if (data.has("features") && !data.isNull("features"))
								{
									JSONObject jsonObjectFeatures = data.getJSONObject("features");

									mPreferenceManager.setBoolean("posts_editable", jsonObjectFeatures.getBoolean("editPost"));
									mPreferenceManager.setBoolean("posts_autoplay_video", jsonObjectFeatures.getBoolean("autoPlay"));
									// mopubEnabled and welcomeVideoEnabled default to true, and
									// groupMaxUsers defaults to 50.
									mPreferenceManager.setBoolean("posts_mopub_enabled", jsonObjectFeatures.has("mopubEnabled")?jsonObjectFeatures.getBoolean("mopubEnabled"):true);
									mPreferenceManager.setBoolean("welcome_video_enabled", jsonObjectFeatures.has("welcomeVideoEnabled")?jsonObjectFeatures.getBoolean("welcomeVideoEnabled"):true);
									mPreferenceManager.setInt("group_max_size", jsonObjectFeatures.has("groupMaxUsers")?jsonObjectFeatures.getInt("groupMaxUsers"):50);
								}

								if (data.has("ads_parameters") && !data.isNull("ads_parameters"))
								{
									JSONObject jsonObjectAds = data.getJSONObject("ads_parameters");

									// Both ad flags default to true when missing. The three ints
									// below are required once ads_parameters is present.
									mPreferenceManager.setBoolean("interstitial_enabled", jsonObjectAds.optBoolean("interstitial_enabled", true));
									mPreferenceManager.setBoolean("banner_enabled", jsonObjectAds.optBoolean("banner_enabled", true));

									mPreferenceManager.setInt("posts_first_ad_position", jsonObjectAds.getInt("first_ad_position"));
									mPreferenceManager.setInt("posts_ad_interval", jsonObjectAds.getInt("ads_interval"));

									mPreferenceManager.setInt("posts_ad_refresh_rate", jsonObjectAds.getInt("facebook_ad_refresh_rate"));
								}

								if (data.has("static_contents") && !data.isNull("static_contents"))
								{
									JSONObject jsonObjectStatic = data.getJSONObject("static_contents");

									mPreferenceManager.setString("static_guide_url", jsonObjectStatic.getString("guide_url"));
									mPreferenceManager.setString("static_welcome_url", jsonObjectStatic.getString("welcome_video_url"));
								}

								if (data.has("chat_parameters") && !data.isNull("chat_parameters"))
								{
									JSONObject jsonObjectChat = data.getJSONObject("chat_parameters");

									mPreferenceManager.setString("chat_server", jsonObjectChat.getString("chat_server"));
									mPreferenceManager.setString("chat_server_servicename", jsonObjectChat.getString("service_name"));
									mPreferenceManager.setString("chat_resource", jsonObjectChat.getString("resource"));

									mPreferenceManager.setInt("chat_server_port", jsonObjectChat.getInt("chat_server_port"));
									mPreferenceManager.setInt("chat_connect_retries", jsonObjectChat.getInt("connect_retries"));
									mPreferenceManager.setInt("chat_connect_timeout_ms", jsonObjectChat.getInt("connect_timeout_ms"));
									mPreferenceManager.setInt("chat_typing_delay_ms", jsonObjectChat.getInt("typing_delay_ms"));
								}

								// A mandatory upgrade posts only event 111 and skips the sticky
								// event 1, so subscribers waiting on event 1 never see it.
								if (data.has("must_upgrade") && data.getBoolean("must_upgrade"))
								{
									//mandatory upgrade
									EventBus.getDefault().post(new SystemEvent((short) 111));
								}
								else
								{
									// Sticky, so a subscriber that registers after this response
									// still receives it.
									EventBus.getDefault().postSticky(new SystemEvent((short) 1));
									if (data.has("has_new_version") && data.getBoolean("has_new_version"))
										EventBus.getDefault().post(new SystemEvent((short) 110));
								}
					    	}
				    	}
				    	else
				    	{
							// Stays -1 when the failure response has no usable data. Here status
							// is read from data.status, while registration reads data itself as an
							// int.
							int status = -1;

							//login unsuccessful
							if (response.has("data") && !response.isNull("data"))
								status = response.getJSONObject("data").getInt("status");

							EventBus.getDefault().post(new SystemEvent((short) 2, status));
				    	}
				    } 
				    catch (Exception e) 
				    {
				        e.printStackTrace();
				    }

			    }
			}, errorListener), false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Registers an account. On success it stores the email and nickname and then logs in; on
	 * failure it posts event 6 with the server status.
	 */
	public void requestRegister(final String email, final String nickname, final String password, String country, String city, String captchatext, String captchasecret, int gender, int orientation, boolean isTranny, int pictureId, Date birthday)
	{
		try
		{
			//prepare the request path
			List<String> paths = new ArrayList<String>();
			paths.add("API/Core/Register");

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("ts", System.currentTimeMillis());
			jsonObject.put("email", email);
			jsonObject.put("nickname", nickname);
			jsonObject.put("password", password);
			// retype_password is always the same password, so the two fields always match.
			jsonObject.put("retype_password", password);
			jsonObject.put("country", country);
			jsonObject.put("city", city);
			jsonObject.put("captcha_text", captchatext);
			jsonObject.put("captcha_secret", captchasecret);
			jsonObject.put("approve_terms", true);
			jsonObject.put("approve_18", true);
			jsonObject.put("origin", "MobileApplication");
			
			jsonObject.put("gender", gender);
			jsonObject.put("orientation", orientation);
			jsonObject.put("is_trans", isTranny);
			jsonObject.put("device_id", getDeviceId());
			
			String locale = Locale.getDefault().getLanguage();
			// Only Portuguese and Spanish are kept, and every other language becomes "en"; for
			// example "fr" is stored as "en".
			locale = locale.equalsIgnoreCase("pt") || locale.equalsIgnoreCase("es") ? locale : "en";
			// Each language is paired with one country: pt with BR, es with ES and en with US.
			String countryCode = locale.equalsIgnoreCase("pt") ? "BR" : locale.equalsIgnoreCase("es") ? "ES" : "US";
			
			// These preferences are written before the request is queued, so they are saved even
			// when registration fails.
			mPreferenceManager.setString("user_language_code", locale);
			mPreferenceManager.setString("user_language_country_code", countryCode);
			mPreferenceManager.setBoolean("first_home", true);
			
			// Sends the full default locale, such as "pt_BR", not the narrowed language stored
			// above.
			jsonObject.put("interface_lang", Locale.getDefault().toString());
			jsonObject.put("c_id", 1);
			jsonObject.put("c_origin", "Google");

			// birth_date is left out when birthday is null. FORMATTERUTC must be set before a
			// non-null birthday is passed.
			if (birthday != null)
				jsonObject.put("birth_date", FORMATTERUTC.format(birthday));


			try
			{
				PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				jsonObject.put("mobile_version", pInfo.versionName);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}

			mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(paths), jsonObject, new Response.Listener<JSONObject>()
			{
			    @Override
			    public void onResponse(JSONObject response)
			    {
					if (response == null)
						return;
					
					Log.i(TAG, "Received requestRegister message from server: " + response);
					
			    	if (validateServerMessage(response, "requestRegister", true))
			    	{
			    		//Successfully registered, saving the email and nickname, and automatically log in
                        mPreferenceManager.setString("email", email);
                        mPreferenceManager.setString("user_nickname", nickname);
                        mPreferenceManager.setBoolean("first_login", true);
                        facebookAnalyticsSendEvent("registration-complete");

			    		// The credentials given at registration are reused to log in at once. The
			    		// email and nickname are stored first, so they are saved even before login
			    		// succeeds.
			    		requestLogin(email, password);
			    	}
			    	else
			    	{
			    		//registration unsuccessful
						int status = -1;

						if (response.has("data") && !response.isNull("data"))
						{
							try
							{
								// The failure status is read from data as a plain int. If data is
								// not a number, status stays -1.
								status = response.getInt("data");
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
						}
			    		
						EventBus.getDefault().post(new SystemEvent((short) 6, status));
			    	}
			    }
			}, errorListener), true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

    /*
     * Builds JSON POST bodies for core and profile endpoints, queues them through RestDataManager,
     * writes session state into PreferenceManager and reports outcomes as SystemEvent codes over
     * EventBus. Every body carries ts, plus mobile_version when the package lookup succeeds.
     */

    /**
     * Signs in or registers through Facebook. On success, stores the returned session and profile
     * fields, then posts event 7, or 111 when an upgrade is required. Failures post event 8.
     */
    public void requestFacebookRegister(JSONObject user,
                                        String facebookToken,
                                        String country,
                                        String city,
                                        long birthdayTimeStamp,
                                        int gender, int orientation,
                                        boolean isTrans,
                                        int invitedByPartnerId,
                                        boolean isAutoSignIn,
                                        File facebookProfileImage) {
        try {
            List<String> parameters = new ArrayList<>();
            parameters.add("API/Core/FacebookLogin2");

            JSONObject json = new JSONObject();
            // The timestamp is epoch milliseconds at the moment the body is built.
            json.put("ts", System.currentTimeMillis());

            json.put("access_token", facebookToken);
            if (user.has("email")) json.put("email", user.getString("email"));
            json.put("fb_user_id", user.getString("id"));
            json.put("name", user.getString("name"));
            // Passing null to JSONObject.put removes the key, so fb_username is left out of the
            // body when the Facebook user has no username.
            json.put("fb_username", user.has("username") ? user.getString("username") : null);
            // The picture URL is sent unless the user object marks the image as deleted. It uses
            // the name only when the id is an empty string.
            if (!user.has("deletedImage") || !user.getBoolean("deletedImage"))
                json.put("img_url", "https://graph.facebook.com/" + (TextUtils.isEmpty(user.getString("id")) ? user.getString("name") : user.getString("id")) + "/picture?width=750&height=750");
            json.put("origin", "MobileApplication");
            json.put("gender", gender);
            json.put("orientation", orientation);
            json.put("is_trans", isTrans);
            // The locale is sent in Locale.toString form, e.g. "en_US".
            json.put("interface_lang", Locale.getDefault().toString());
            json.put("country", country);
            json.put("city", city);
            json.put("only_login", isAutoSignIn);
            Date date = new Date(birthdayTimeStamp);
            // FORMATTERUTC is a static field that must already be assigned when this runs. A null
            // formatter throws here, and the outer catch then posts event 8 before any request is
            // queued.
            json.put("birthday", FORMATTERUTC.format(date));


            String uuid = getDeviceId();
            json.put("device_id", uuid);
            // The device id is saved before the request is queued, so it persists even when
            // registration later fails.
            mPreferenceManager.setString("uuid", uuid);
            json.put("is_android", true);
            json.put("is_ios", false);
            json.put("manufacturer", Build.MANUFACTURER);
            // The OS is sent as the integer API level, e.g. 29, not as a release name.
            json.put("os", Build.VERSION.SDK_INT);
            // Density is scaled to dpi by multiplying by the 160 dpi baseline.
            json.put("screen_dpi", (int) mContext.getResources().getDisplayMetrics().density * 160f);
            json.put("device_model", Build.MODEL);
            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // The resolution is sent as width and height joined by "X", e.g. a 1080 by 1920
            // display gives "1080X1920".
            json.put("screen_resolution", display.getWidth() + "X" + display.getHeight());

            // Add location info to request
            Location currentLocation = getLocationManager().getLocation();
            if (currentLocation != null) {
                json.put("latitude", currentLocation.getLatitude());
                json.put("longitude", currentLocation.getLongitude());
            } else {
                // With no current fix, the last stored strings are sent instead. The fields then
                // carry strings rather than doubles, and an empty string when nothing was stored.
                json.put("latitude", mPreferenceManager.getString("latitude", ""));
                json.put("longitude", mPreferenceManager.getString("longitude", ""));
            }

            // If the package info lookup fails, only mobile_version is omitted and the request is
            // still sent.
            try {
                json.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Volley method 1 is POST, and the JSON body is sent as the request entity.
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(1, buildURL(parameters), json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            // A null response is ignored, and no event is posted for it.
                            if (response != null) {
                                Log.i(TAG, "Received requestFacebookRegister message from server");
                                try {

                                    if (validateServerMessage(response, "requestFacebookRegister", true)) {
                                        if (response.has("data")) {
                                            // Steps run in order and stop at the first required
                                            // key that is missing, since getString and getInt
                                            // throw. Preferences written before that point stay
                                            // written, and the catch below posts event 8 without a
                                            // status code.
                                            JSONObject data = response.getJSONObject("data");
                                            // Identify the user to Branch
                                            Branch.getInstance().setIdentity(data.getString("userid"));

                                            mPreferenceManager.setString("uid", data.getString("userid"));
                                            mPreferenceManager.setString("email", data.getString("email"));
                                            mPreferenceManager.setString("session_token", data.getString("token"));
                                            mPreferenceManager.setString("user_nickname", data.getString("nickname"));
                                            mPreferenceManager.setBoolean("first_handshake", true);
                                            mPreferenceManager.setString("country_code", data.getString("country"));
                                            mPreferenceManager.setString("city_code", data.getString("city"));
                                            mPreferenceManager.setString("upload_url", data.getString("upload_server"));
                                            mPreferenceManager.setString("s3_user_url", data.getString("user_assets_url"));
                                            mPreferenceManager.setString("s3_asset_url", data.getString("itech_assets_url"));
                                            mPreferenceManager.setString("picture_id", data.getString("picture_id"));
                                            // The age falls back to 25 when the server omits it.
                                            mPreferenceManager.setInt("my_age", data.has("age") ? data.getInt("age") : 25);
                                            mPreferenceManager.setInt("login_count", data.getInt("login_count"));
                                            mPreferenceManager.setBoolean("email_verified", data.getBoolean("was_email_verified"));
                                            mPreferenceManager.setInt("max_unverified_email_logins", data.getInt("max_unverified_email_logins"));
                                            mPreferenceManager.setString("environment", data.getString("env"));
                                            mPreferenceManager.setBoolean("show_ads", data.getBoolean("show_ads"));
                                            mPreferenceManager.setBoolean("invite_enabled", data.getBoolean("invite_enabled"));
                                            mPreferenceManager.setString("invite_code", data.getString("invite_code"));
                                            mPreferenceManager.setString("facebook_token", data.getString("fb_token"));
                                            mPreferenceManager.setBoolean("facebook_signedin", true);

                                            mPreferenceManager.setInt("my_gender", data.getInt("gender"));
                                            mPreferenceManager.setInt("my_orientation", data.getInt("orientation"));
                                            mPreferenceManager.setInt("following_count", data.getInt("followings_count"));
                                            // The registration date falls back to an empty string
                                            // when absent.
                                            mPreferenceManager.setString("registration_date", data.has("register_date") ? data.getString("register_date") : "");

                                            // Each optional key below is stored only when present
                                            // and non-null. Otherwise the value stored earlier is
                                            // kept, not cleared.
                                            if (data.has("genders_orientations") && !data.isNull("genders_orientations"))
                                                mPreferenceManager.setString("preffered_orientation_new", data.getJSONArray("genders_orientations").toString());

                                            if (data.has("is_trans") && !data.isNull("is_trans"))
                                                mPreferenceManager.setBoolean("my_trans", data.getBoolean("is_trans"));

                                            if (data.has("static_contents") && !data.isNull("static_contents")) {
                                                JSONObject staticContentsJson = data.getJSONObject("static_contents");
                                                mPreferenceManager.setString("static_guide_url", staticContentsJson.getString("guide_url"));
                                                mPreferenceManager.setString("static_welcome_url", staticContentsJson.getString("welcome_video_url"));
                                            }

                                            if (data.has("invite_friends_amount") && !data.isNull("invite_friends_amount"))
                                                mPreferenceManager.setInt("badge_friend_count", data.getInt("invite_friends_amount"));

                                            if (data.has("invite_text") && !data.isNull("invite_text"))
                                                mPreferenceManager.setString("invite_text", data.getString("invite_text"));

                                            if (data.has("max_upload_file_size_MB") && !data.isNull("max_upload_file_size_MB"))
                                                mPreferenceManager.setInt("max_file_size", data.getInt("max_upload_file_size_MB"));

                                            if (data.has("local_cache_time_days") && !data.isNull("local_cache_time_days"))
                                                mPreferenceManager.setInt("file_cache_time_days", data.getInt("local_cache_time_days"));

                                            // The session token and every field above are already
                                            // stored when must_upgrade is true. In that case only
                                            // event 111 is posted: no sticky 7, no analytics, and
                                            // first_home is not set.
                                            if (data.has("must_upgrade") && data.getBoolean("must_upgrade")) {
                                                // Can't use the app at all
                                                EventBus.getDefault().post(new SystemEvent((short) 111));
                                            } else {
                                                // This is sticky, so a subscriber that registers
                                                // after the response arrives still receives the
                                                // login-success event.
                                                EventBus.getDefault().postSticky(new SystemEvent((short) 7));

                                                if (data.has("has_new_version") && data.getBoolean("has_new_version")) {
                                                    // If the login was successful but the user has a new version, just send a message
                                                    // so the login will complete, and he will be asked on the home screen to upgrade.
                                                    EventBus.getDefault().post(new SystemEvent((short) 110));
                                                }

                                                // only_login was sent as isAutoSignIn. Registration
                                                // analytics and the first-home flag apply only to an
                                                // explicit sign-in.
                                                if (!isAutoSignIn) {
                                                    // Registration completed
                                                    facebookAnalyticsSendEvent("registration-complete");
                                                    // Mark the first visit of the home screen
                                                    mPreferenceManager.setBoolean("first_home", true);
                                                }
                                            }
                                        }
                                    } else {
                                        // didn't pass validation
                                        int errorCode = response.has("data") ? response.getJSONObject("data").getInt("status") : -1;
                                        EventBus.getDefault().post(new SystemEvent((short) 8, errorCode));
                                    }
                                } catch (Exception ex) {
                                    EventBus.getDefault().post(new SystemEvent((short) 8));
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }, errorListener), true);
        } catch (Exception e) {
            // Errors while building the body, including a missing id or name on the user object,
            // post event 8 and queue nothing.
            EventBus.getDefault().post(new SystemEvent((short) 8));
            e.printStackTrace();
        }
    }

    /**
     * Asks the server to end the session. On success, clears stored identity and location choices
     * and posts event 3.
     */
    public void requestLogout() {
        try {
            List<String> parameters = new ArrayList<>();
            parameters.add("API/Core/Logout");

            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());

            // An empty token is sent when no session is stored.
            json.put("token", mPreferenceManager.getString("session_token", ""));

            try {
                json.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Non auth request - we pass the session token
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(1, buildURL(parameters), json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestLogout message from server: " + response);

                                // Local session data is cleared only after the server accepts the
                                // logout. On any failure the stored token and user stay in place
                                // and no event is posted.
                                if (validateServerMessage(response, "requestLogout", true)) {

                                    // This ends the Branch identity that registration sets from
                                    // the server user id.
                                    Branch.getInstance().logout();

                                    mPreferenceManager.setString("email", "");
                                    mPreferenceManager.setString("uid", "");
                                    mPreferenceManager.setString("session_token", "");
                                    mPreferenceManager.setString("user_nickname", "");
                                    mPreferenceManager.setBoolean("first_handshake", false);
                                    mPreferenceManager.setBoolean("facebook_signedin", false);
                                    mPreferenceManager.setString("preffered_orientation_new", "");

                                    // Clear out the user location...
                                    mPreferenceManager.setString("preffered_country", "");
                                    mPreferenceManager.setString("preffered_country_code", "");
                                    mPreferenceManager.setString("preffered_city", "");
                                    mPreferenceManager.setString("preffered_city_code", "");
                                    mPreferenceManager.setString("preffered_state", "");
                                    mPreferenceManager.setInt("following_count", 0);

                                    // The Facebook SDK session is dropped after the preferences
                                    // are cleared and before event 3 is broadcast.
                                    requestFacebookLogout();

                                    // Broadcast result to the app activities
                                    EventBus.getDefault().post(new SystemEvent((short) 3));
                                }
                            }
                        }
                    }, errorListener), false);

        } catch (Exception e) {
            // Errors building the body are only printed and no event is posted.
            e.printStackTrace();
        }
    }

    public void requestFacebookLogout() {
        LoginManager.getInstance().logOut();
    }

    /**
     * Links a Facebook account to the current session. Success posts event 7 with an access key,
     * and rejection posts event 8.
     */
    public void requestFacebookConnect(String facebookToken, String facebookId) {
        try {
            final String finalFacebookToken = facebookToken;
            final String finalFacebookId = facebookId;

            List<String> parameters = new ArrayList<>();
            parameters.add("API/Profiles/ConnectFacebook");

            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());

            json.put("token", mPreferenceManager.getString("session_token", ""));
            json.put("fb_token", finalFacebookToken);
            json.put("fb_user_id", finalFacebookId);

            try {
                json.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            Log.w(TAG, "requestFacebookConnect fb_user_id = " + finalFacebookId);

            // Non auth request - we pass the session token
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(1, buildURL(parameters), json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestFacebookConnect message from server: " + response);

                                if (validateServerMessage(response, "requestFacebookConnect", true)) {
                                    // Default access key when the server sends none
                                    int connectAccessKey = 3;
                                    try {
                                        if (response.has("data"))
                                            connectAccessKey = response.getInt("data");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // Unlike the registration success event, this one is posted
                                    // non-sticky and carries the access key.
                                    EventBus.getDefault().post(new SystemEvent((short) 7, connectAccessKey));
                                } else
                                    EventBus.getDefault().post(new SystemEvent((short) 8));
                            }
                        }
                    }, errorListener), false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the push registration id against this device and session.
     */
    public void requestUpdateFCMKey(String fcm_key) {
        try {
            final String finalFCMKey = fcm_key;

            List<String> parameters = new ArrayList<>();
            parameters.add("API/MobileAPI/UpdateDevicePushRegistrationId");

            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());

            json.put("token", mPreferenceManager.getString("session_token", ""));
            // The device id is fetched again here and sent, but unlike registration it is not
            // saved to preferences.
            json.put("device_id", getDeviceId());
            json.put("registration_id", finalFCMKey);

            try {
                json.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            Log.w(TAG, "requestUpdateFCMKey device_id = " + json.optString("device_id"));

            // Non auth request - we pass the session token
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(1, buildURL(parameters), json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                // The response is only logged. Nothing is stored and no event is
                                // posted.
                                Log.i(TAG, "Received requestUpdateFCMKey message from server: " + response);
                            }
                        }
                    }, errorListener), false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Answers a server ping with the stored token, Facebook id and email.
     */
    public void requestSendPong() {
        try {
            List<String> parameters = new ArrayList<>();
            parameters.add("API/Core/PingBack");

            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());

            json.put("token", mPreferenceManager.getString("session_token", ""));
            // Preference values that were never stored are sent as empty strings.
            json.put("fb_user_id", mPreferenceManager.getString("facebook_id", ""));
            json.put("email", mPreferenceManager.getString("email", ""));

            try {
                json.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Non auth request - we pass the session token
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(1, buildURL(parameters), json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                // The response is only logged and no event is posted.
                                Log.i(TAG, "Received requestSendPong message from server: " + response);
                            }
                        }
                    }, errorListener), false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server to send a verification email for the current session.
     */
    public void requestSendVerificationEmail() {
        try {
            List<String> parameters = new ArrayList<>();
            parameters.add("API/Core/SendVerificationEmail");

            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());

            json.put("token", mPreferenceManager.getString("session_token", ""));

            try {
                json.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Non auth request - we pass the session token
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(1, buildURL(parameters), json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestSendVerificationEmail message from server: " + response);
                                // The validation result is not used further, and no event is
                                // posted either way.
                                validateServerMessage(response, "requestSendVerificationEmail", true);
                            }
                        }
                    }, errorListener), false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks an email address. A null result posts 70, a captcha object posts a Captcha, and
     * rejection posts sticky 71 with a status code.
     */
    public void requestValidateEmail(String email, String facebookId) {
        try {
            List<String> parameters = new ArrayList<>();
            parameters.add("API/Core/ValidateEmailAddress");

            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());

            json.put("email", email);
            json.put("fb_userid", facebookId);

            try {
                json.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(1, buildURL(parameters), json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestValidateEmail message from server: " + response);
                                try {
                                    if (validateServerMessage(response, "requestValidateEmail", true)) {
                                        if (response.has("data")) {
                                            // JSONObject.has returns true for an explicit JSON
                                            // null, so isNull is what separates a null "data"
                                            // (event 70) from a captcha object. If "data" is
                                            // absent entirely, no event is posted at all.
                                            if (response.isNull("data")) {
                                                EventBus.getDefault().post(new SystemEvent((short) 70));
                                            } else {
                                                JSONObject data = response.getJSONObject("data");
                                                EventBus.getDefault().post(new Captcha(data.getString("url"), data.getString("secret")));
                                            }
                                        }
                                    } else
                                        EventBus.getDefault().postSticky(new SystemEvent((short) 71, response.getInt("data")));
                                } catch (Exception e) {
                                    // Malformed server response
                                    EventBus.getDefault().postSticky(new SystemEvent((short) 71));
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, errorListener), false);

        } catch (Exception e) {
            // This failure path posts 71 non-sticky, while the response paths above post it
            // sticky.
            EventBus.getDefault().post(new SystemEvent((short) 71));
            e.printStackTrace();
        }
    }

    /**
     * Fetches a captcha image URL and secret and posts them as a Captcha event.
     */
    public void requestCaptcha() {
        List<String> parameters = new ArrayList<>();
        parameters.add("API/Core/GetCapchaImageURL");

        JSONObject json = new JSONObject();
        // A missing package name only drops mobile_version. The request is still sent with ts
        // alone.
        try {
            json.put("ts", System.currentTimeMillis());

            json.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException | JSONException e) {
            e.printStackTrace();
        }

        // Unlike the other request methods, this call sits outside any try. An exception from
        // buildURL or the queue reaches the caller instead of being printed.
        mRestDataManager.addRequestToQueue(new JsonObjectRequest(1, buildURL(parameters), json,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            Log.i(TAG, "Received requestCaptcha message from server: " + response);
                            try {
                                if (validateServerMessage(response, "requestCaptcha", true)) {
                                    if (response.has("data")) {
                                        JSONObject data = response.getJSONObject("data");
                                        EventBus.getDefault().post(new Captcha(data.getString("url"), data.getString("secret")));
                                    }
                                } else
                                    EventBus.getDefault().post(new SystemEvent((short) 2));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, errorListener), false);
    }

    public void requestValidateCaptcha(String captchaText, String captchaSecret) {
        try {
            List<String> paths = new ArrayList<>();
            paths.add("API/Core/ValidateCaptcha");

            JSONObject requestObject = new JSONObject();
            // Every request carries the current time in milliseconds as "ts".
            requestObject.put("ts", System.currentTimeMillis());
            requestObject.put("captcha_text", captchaText);
            requestObject.put("captcha_secret", captchaSecret);
            // A failure to read the version name is swallowed, so the request is still sent, just
            // without mobile_version.
            try {
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                requestObject.put("mobile_version", versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            // Method 1 is Volley's POST, with the JSON object as the body.
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(1, buildURL(paths),
                    requestObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestValidateCaptcha message from server: " + response);
                        try {
                            // When validation fails and the response has data, a new Captcha is
                            // posted before event 61. A missing "url" or "secret" throws, and then
                            // event 61 is not posted.
                            if (validateServerMessage(response, "requestValidateCaptcha", true)) {
                                EventBus.getDefault().post(new SystemEvent((short) 60));
                            } else {
                                // Event 61 is posted on every failed validation, with or without a
                                // new captcha.
                                if (response.has("data")) {
                                    JSONObject dataObject = response.getJSONObject("data");
                                    EventBus.getDefault().post(new Captcha(dataObject.getString("url"),
                                            dataObject.getString("secret")));
                                }
                                EventBus.getDefault().post(new SystemEvent((short) 61));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestForgotPassword(String username, String captchaText, String captchaSecret) {
        try {
            List<String> paths = new ArrayList<>();
            paths.add("API/Core/ForgotPassword2");

            JSONObject requestObject = new JSONObject();
            requestObject.put("ts", System.currentTimeMillis());

            requestObject.put("username", username);
            requestObject.put("captcha_text", captchaText);
            requestObject.put("captcha_secret", captchaSecret);
            try {
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                requestObject.put("mobile_version", versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(1, buildURL(paths),
                    requestObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        try {
                            Log.i(TAG, "Received requestForgotPassword message from server: " + response);

                            if (validateServerMessage(response, "requestForgotPassword", true)) {
                                EventBus.getDefault().post(new SystemEvent((short) 13));
                            } else if (response.has("data") && response.getInt("data") == 5) {
                                EventBus.getDefault().post(new SystemEvent((short) 61));
                            } else {
                                EventBus.getDefault().post(new SystemEvent((short) 14));
                            }
                        } catch (Exception e) {
                            EventBus.getDefault().post(new SystemEvent((short) 14));
                            e.printStackTrace();
                        }
                    }
                }
            }, errorListener), false);
        } catch (Exception e) {
            // Unlike the other methods, a failure while building this request also posts event 14.
            e.printStackTrace();
            EventBus.getDefault().post(new SystemEvent((short) 14));
        }
    }

    public void requestChangePassword(String oldPassword, String newPassword) {
        try {
            List<String> paths = new ArrayList<>();
            paths.add("API/Core/ChangePassword");

            JSONObject requestObject = new JSONObject();
            requestObject.put("ts", System.currentTimeMillis());

            // The stored token is sent as is, even when empty; this method does not return early
            // on a missing session.
            requestObject.put("token", mPreferenceManager.getString("session_token", ""));
            requestObject.put("old_password", oldPassword);
            requestObject.put("new_password", newPassword);

            try {
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                requestObject.put("mobile_version", versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(1, buildURL(paths),
                    requestObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestChangePassword message from server: " + response);
                        // Success posts event 15 and any other result posts 16; a null response
                        // posts nothing.
                        if (validateServerMessage(response, "requestChangePassword", true)) {
                            EventBus.getDefault().post(new SystemEvent((short) 15));
                        } else {
                            EventBus.getDefault().post(new SystemEvent((short) 16));
                        }
                    }
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestHomeFeed(short fetchType, String timestamp, int pageNumber, boolean userPaged, boolean userPulled, String pinPostId, Location queryLocation) {
        try {
            List<String> paths = new ArrayList<>();
            paths.add("API/feed/GetSocialHomeWithAroundMe");

            JSONObject requestObject = new JSONObject();
            requestObject.put("ts", System.currentTimeMillis());
            String token = mPreferenceManager.getString("session_token", "");
            // With no stored session token, the method returns before queuing anything, so no Feed
            // or other event is posted.
            if(TextUtils.isEmpty(token))
                return;
            requestObject.put("token", token);

            requestObject.put("fetch", fetchType);
            requestObject.put("page_number", pageNumber);
            // JSONObject.put with a null value removes the key, so a null pinPostId sends no
            // pin_post_id field at all.
            requestObject.put("pin_post_id", pinPostId);

            if (!TextUtils.isEmpty(timestamp)) {
                requestObject.put("timestamp", timestamp);
            }

            JSONObject gpsObject = new JSONObject();
            // An explicit queryLocation takes priority over the device's current location.
            Location location = queryLocation == null ? getLocationManager().getLocation() : queryLocation;
            if (location != null) {
                gpsObject.put("latitude", location.getLatitude());
                gpsObject.put("longitude", location.getLongitude());
            } else {
                // Without a location, the stored latitude and longitude strings are sent, so the
                // gps_location values are strings here and numbers in the branch above.
                gpsObject.put("latitude", mPreferenceManager.getString("latitude", ""));
                gpsObject.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            requestObject.put("gps_location", gpsObject);
            // The session token is kept out of the log
            JSONObject loggedObject = new JSONObject(requestObject.toString());
            loggedObject.remove("token");
            Log.i(TAG, "requestHomeFeed - " + loggedObject.toString());
            try {
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                requestObject.put("mobile_version", versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(1, buildURL(paths),
                    requestObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestHomeFeed message from server after : " + response);
                        if (validateServerMessage(response, "requestHomeFeed", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject dataObject = response.getJSONObject("data");

                                    if (dataObject == null) {
                                        List<FeedItem> feedList = new ArrayList<>();

                                        if (fetchType == 2) {
                                            EventBus.getDefault().post(new Feed(feedList, userPaged, 0, 0, 28L, fetchType == 1, userPulled, 1, null, null));
                                        }
                                    } else {
                                        // The trending key is stored before the feeds are read, so
                                        // it is saved even when the response has no "feeds" key.
                                        if (dataObject.has("trending_key")) {
                                            mPreferenceManager.setString("trending_key", dataObject.getString("trending_key"));
                                        }

                                        // If "feeds" is absent, nothing is posted; if it is
                                        // present but null, an empty list is posted with the page
                                        // totals.
                                        if (dataObject.has("feeds")) {
                                            List<FeedItem> feedList = new ArrayList<>();
                                            if (!dataObject.isNull("feeds")) {
                                                JSONArray feedArray = dataObject.getJSONArray("feeds");
                                                Gson gson = new Gson();
                                                // Arrays.asList returns a fixed-size list; copying
                                                // it into a LinkedList lets later consumers add or
                                                // remove items.
                                                feedList = new LinkedList<>
                                                        (Arrays.asList(gson.fromJson(feedArray.toString(), FeedItem[].class)));
                                                for (FeedItem feedItem : feedList) {
                                                    // Each item is converted on its own, so one failing
                                                    // item is logged and kept unconverted instead of
                                                    // dropping the whole page.
                                                    try {
                                                        convertToReadable(feedItem);
                                                    } catch (Exception ex) {
                                                        Log.e(TAG, "Error converting tag in feedItem - " + feedItem.toString());
                                                        ex.printStackTrace();
                                                    }
                                                }
                                            }
                                            // postSticky lets EventBus hand this Feed to
                                            // subscribers that register later. A missing
                                            // total_pages or group_suggestions_index throws here
                                            // and is caught below, so nothing is posted. Home
                                            // passes 1 as the ninth argument, discover 2, moment
                                            // 3, around-me 4 and user feed 5.
                                            EventBus.getDefault().postSticky(new Feed(feedList, userPaged, pageNumber, dataObject.getInt("total_pages"), dataObject.getInt("group_suggestions_index"), 28L, fetchType == 1, userPulled, 1, null, null));
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fetches a moment feed; a null hashtag or pinPostId is left out of the body because put
     * removes null keys.
     */
    public void requestMomentFeed(short fetchType, String hashtag, long filterType, String timestamp, int pageNumber, boolean userPaged, boolean userPulled, String pinPostId) {
        try {
            List<String> paths = new ArrayList<>();
            paths.add("API/feed/GetMoment");

            JSONObject requestObject = new JSONObject();
            requestObject.put("ts", System.currentTimeMillis());
            String token = mPreferenceManager.getString("session_token", "");
            if(TextUtils.isEmpty(token))
                return;
            requestObject.put("token", token);
            requestObject.put("fetch", fetchType);
            requestObject.put("filter", filterType);
            requestObject.put("page_number", pageNumber);
            requestObject.put("pin_post_id", pinPostId);
            requestObject.put("hashtag", hashtag);
            if (!TextUtils.isEmpty(timestamp))
                requestObject.put("timestamp", timestamp);

            try {
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                requestObject.put("mobile_version", versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(1, buildURL(paths),
                    requestObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        if (validateServerMessage(response, "requestHomeFeed", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject dataObject = response.getJSONObject("data");
                                    if (dataObject != null) {
                                        // Missing or null feeds post no Feed; unlike home and
                                        // discover, the result is posted without the sticky flag.
                                        if (dataObject.has("feeds") && !dataObject.isNull("feeds")) {
                                            JSONArray feedArray = dataObject.getJSONArray("feeds");
                                            Gson gson = new Gson();
                                            List<FeedItem> feedList = new LinkedList<>
                                                    (Arrays.asList(gson.fromJson(feedArray.toString(), FeedItem[].class)));
                                            for (FeedItem feedItem : feedList) {
                                                try {
                                                    convertToReadable(feedItem);
                                                } catch (Exception ex) {
                                                    Log.e(TAG, "Error converting tag in feedItem - " + feedItem.toString());
                                                    ex.printStackTrace();
                                                }
                                            }
                                            // filterType sits in the slot where the other feeds
                                            // pass group_suggestions_index.
                                            EventBus.getDefault().post(new Feed(feedList, userPaged, pageNumber, dataObject.getInt("total_pages"), filterType, fetchType == 1, userPulled, 3, null, null));
                                        }

                                        // A single response can post both a Feed and a
                                        // MomentOwnerItem, always in that order.
                                        if (dataObject.has("owner") && !dataObject.isNull("owner")) {
                                            Gson gson = new Gson();
                                            MomentOwnerItem item = gson
                                                    .fromJson(dataObject.getJSONObject("owner").toString(),
                                                            MomentOwnerItem.class);
                                            EventBus.getDefault().post(item);
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                        }
                    }
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fetches the discover feed for discoverType; unlike home and moment, pinPostId is accepted
     * but never put in the body.
     */
    public void requestDiscoverFeed(short fetchType, long discoverType, String timestamp, int pageNumber, boolean userPaged, boolean userPulled, String pinPostId) {
        try {
            List<String> paths = new ArrayList<>();
            paths.add("API/feed/GetDiscover");

            JSONObject requestObject = new JSONObject();
            requestObject.put("ts", System.currentTimeMillis());
            String token = mPreferenceManager.getString("session_token", "");
            if(TextUtils.isEmpty(token))
                return;
            requestObject.put("token", token);
            requestObject.put("fetch", fetchType);
            requestObject.put("discover_type", discoverType);
            requestObject.put("page_number", pageNumber);
            if (!TextUtils.isEmpty(timestamp)) {
                requestObject.put("timestamp", timestamp);
            }

            try {
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                requestObject.put("mobile_version", versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(1, buildURL(paths),
                    requestObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        if (validateServerMessage(response, "requestDiscover", true)) {
                            Log.i(TAG, "Received requestDiscoverFeed message from server after : " + response);
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject dataObject = response.getJSONObject("data");
                                    // Discover posts a Feed even when feeds are absent or null,
                                    // using an empty list with the same totals.
                                    if (dataObject.has("feeds") && !dataObject.isNull("feeds")) {
                                        JSONArray feedArray = dataObject.getJSONArray("feeds");
                                        Gson gson = new Gson();
                                        List<FeedItem> feedList = new LinkedList<>
                                                (Arrays.asList(gson.fromJson(feedArray.toString(), FeedItem[].class)));
                                        for (FeedItem feedItem : feedList) {
                                            try {
                                                convertToReadable(feedItem);
                                            } catch (Exception ex) {
                                                Log.e(TAG, "Error converting tag in feedItem - " + feedItem.toString());
                                                ex.printStackTrace();
                                            }
                                        }
                                        EventBus.getDefault().postSticky(new Feed(feedList, userPaged, pageNumber, dataObject.getInt("total_pages"), dataObject.getInt("group_suggestions_index"), discoverType, fetchType == 1, userPulled, 2, null, null));
                                    } else {
                                        List<FeedItem> feedList = new ArrayList<>();
                                        EventBus.getDefault().postSticky(new Feed(feedList, userPaged, pageNumber, dataObject.getInt("total_pages"), dataObject.getInt("group_suggestions_index"), discoverType, fetchType == 1, userPulled, 2, null, null));
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fetches another user's feed by id; a null userId drops other_user_id from the body.
     */
    public void requestUserFeed(String userId, int pageNumber, boolean userPaged) {
        try {
            List<String> paths = new ArrayList<>();
            paths.add("API/Feed/GetUserFeed");

            JSONObject requestObject = new JSONObject();
            requestObject.put("ts", System.currentTimeMillis());
            String token = mPreferenceManager.getString("session_token", "");
            if(TextUtils.isEmpty(token))
                return;
            requestObject.put("token", token);
            requestObject.put("other_user_id", userId);
            requestObject.put("page_number", pageNumber);

            try {
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                requestObject.put("mobile_version", versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(1, buildURL(paths),
                    requestObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestUserFeed message from server after : " + response);
                        if (validateServerMessage(response, "requestUserFeed", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject dataObject = response.getJSONObject("data");
                                    if (dataObject.has("feeds") && !dataObject.isNull("feeds")) {
                                        JSONArray feedArray = dataObject.getJSONArray("feeds");
                                        Gson gson = new Gson();
                                        List<FeedItem> feedList = new LinkedList<>
                                                (Arrays.asList(gson.fromJson(feedArray.toString(), FeedItem[].class)));
                                        for (FeedItem feedItem : feedList) {
                                            try {
                                                convertToReadable(feedItem);
                                            } catch (Exception ex) {
                                                Log.e(TAG, "Error converting tag in feedItem - " + feedItem.toString());
                                                ex.printStackTrace();
                                            }
                                        }
                                        // The user feed always posts 0L, false and false where the
                                        // other feeds pass their type, fetch flag and pull flag.
                                        EventBus.getDefault().postSticky(new Feed(feedList, userPaged, pageNumber, dataObject.getInt("total_pages"), dataObject.getInt("group_suggestions_index"), 0L, false, false, 5, null, null));
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Uses the device location, or the stored coordinates when that is unavailable.
     */
    public void requestAroundMeFeed(int pageNumber) {
        requestAroundMeFeed(pageNumber, null);
    }

    public void requestAroundMeFeed(int pageNumber, Location location) {
        try {
            List<String> paths = new ArrayList<>();
            paths.add("API/Feed/GetAroundMeFeed");

            JSONObject requestObject = new JSONObject();
            requestObject.put("ts", System.currentTimeMillis());
            // This request is sent even when no session token is stored, with the token as an
            // empty string.
            requestObject.put("token", mPreferenceManager.getString("session_token", ""));

            JSONObject gpsObject = new JSONObject();

            // Only a null argument falls back to the location manager; a non-null location is used
            // unchanged.
            if(location == null)
                location = getLocationManager().getLocation();

            if (location != null) {
                gpsObject.put("latitude", location.getLatitude());
                gpsObject.put("longitude", location.getLongitude());
            } else {
                gpsObject.put("latitude", mPreferenceManager.getString("latitude", ""));
                gpsObject.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            requestObject.put("gps_location", gpsObject);
            requestObject.put("page_number", pageNumber);

            try {
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                requestObject.put("mobile_version", versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(1, buildURL(paths),
                    requestObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestAroundMeFeed message from server after : " + response);
                        if (validateServerMessage(response, "requestAroundMeFeed", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject dataObject = response.getJSONObject("data");
                                    // Missing or null feeds post nothing for this request.
                                    if (dataObject.has("feeds") && !dataObject.isNull("feeds")) {
                                        JSONArray feedArray = dataObject.getJSONArray("feeds");
                                        Gson gson = new Gson();
                                        List<FeedItem> feedList = new LinkedList<>
                                                (Arrays.asList(gson.fromJson(feedArray.toString(), FeedItem[].class)));
                                        for (FeedItem feedItem : feedList) {
                                            try {
                                                convertToReadable(feedItem);
                                            } catch (Exception ex) {
                                                Log.e(TAG, "Error converting tag in feedItem - " + feedItem.toString());
                                                ex.printStackTrace();
                                            }
                                        }
                                        // pageNumber > 0 is passed as the paged flag, so page 0 is
                                        // treated as a fresh load rather than a user page.
                                        EventBus.getDefault().postSticky(new Feed(feedList, pageNumber > 0, pageNumber, dataObject.getInt("total_pages"), dataObject.getInt("group_suggestions_index"), 0L, false, false, 4, null, null));
                                    } 
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Request feed item.
     *
     * @param id the id
     */
    public void requestFeedItem(String id) {
        try {
            List<String> optionList = new ArrayList<>();
            optionList.add("API/feed/GetFeedItem");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            // With no stored session the token is an empty string, and the request is still sent.
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("id", id);

            try {
                // Kept in its own try so that failing to read the version name does not stop the
                // request. It is then sent without mobile_version.
                jsonObject.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(optionList), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestFeedItem message from server: " + response);

                        try {
                            if (validateServerMessage(response, "requestFeedItem", true)) {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject dataObject = response.getJSONObject("data");
                                    Gson gson = new Gson();
                                    FeedItem feedItem = gson.fromJson(dataObject.toString(), FeedItem.class);
                                    // Both conversions run before the post, so subscribers only
                                    // ever see the flattened, converted item.
                                    feedItem.flattenComments();
                                    convertToReadable(feedItem);

                                    // Delivered to subscribers by type, so any subscriber to
                                    // FeedItem receives both this and the result of
                                    // requestMediaMetaData.
                                    EventBus.getDefault().post(feedItem);
                                }
                            } else {
                                // Android's getString turns any non-null value into its string
                                // form, so data sent as the number 2 or as the string "2" both
                                // post SystemEvent 72.
                                if (response.has("data") && !response.isNull("data") && response.getString("data").equals("2")) {
                                    EventBus.getDefault().post(new SystemEvent((short) 72));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, errorListener), false);
        } catch (Exception e) {
            // Any failure while building or queuing the request is only logged; no request is sent
            // and no event is posted.
            e.printStackTrace();
        }
    }

    /**
     * Request media metaData.
     *
     * @param feedItem the feedItem
     */
    public void requestMediaMetaData(final FeedItem feedItem) {
        try {
            List<String> optionList = new ArrayList<>();
            optionList.add("API/feed/GetMediaMetaData");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("feeditem_id", feedItem.getId());

            try {
                jsonObject.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(optionList), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        // The log and validation label say requestFeedItemIsLiked, so messages
                        // from this method appear under that name.
                        Log.i(TAG, "Received requestFeedItemIsLiked message from server: " + response);

                        try {
                            if (validateServerMessage(response, "requestFeedItemIsLiked", true)) {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject dataObject = response.getJSONObject("data");

                                    // Updates the caller's FeedItem in place and posts that same
                                    // instance. A missing field makes the getter throw before the
                                    // post, so the item may be left partly updated and nothing is
                                    // posted.
                                    feedItem.setLiked(dataObject.getBoolean("is_liked"));
                                    feedItem.setLicksNumber(dataObject.getInt("likes_counter"));
                                    feedItem.setCommentNumber(dataObject.getInt("comments_counter"));

                                    // The same FeedItem type is posted as in requestFeedItem, so
                                    // subscribers cannot tell the two replies apart by type.
                                    EventBus.getDefault().post(feedItem);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request translation.
     *
     * @param text the text to translate
     */
    public void requestTranslation(String text) {
        // A null feedId makes JSONObject.put remove the key, so the request goes out without
        // feeditem_id.
        requestFeedTranslation(text, null);
    }

    /**
     * Request feed translation.
     *
     * @param text   the text to translate
     * @param feedId the feed ID
     */
    public void requestFeedTranslation(String text, String feedId) {
        try {
            List<String> optionList = new ArrayList<>();
            optionList.add("API/feed/Translate2");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("txt", text);
            // This reaches the same endpoint as requestTranslation; the only difference is whether
            // feeditem_id is present.
            jsonObject.put("feeditem_id", feedId);

            try {
                jsonObject.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(optionList), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestFeedTranslation message from server: " + response);

                        if (validateServerMessage(response, "requestFeedTranslation", true)) {
                            try {
                                // Only the presence of the key is checked. A JSON null data makes
                                // getJSONObject throw, the exception is caught below, and no
                                // Translation is posted.
                                if (response.has("data")) {
                                    JSONObject dataObject = response.getJSONObject("data");
                                    Gson gson = new Gson();
                                    Translation translation = gson.fromJson(dataObject.toString(), Translation.class);
                                    EventBus.getDefault().post(translation);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request feedItem delete.
     *
     * @param id the id
     */
    public void requestFeedItemDelete(final String id) {
        try {
            List<String> optionList = new ArrayList<>();
            optionList.add("API/Feed/RemoveFeedItem");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            // This endpoint takes the id under "feed_id", while the other feed calls use
            // "feeditem_id" or "id".
            jsonObject.put("feed_id", id);

            try {
                jsonObject.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(optionList), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestFeedItemDelete message from server: " + response);

                        if (validateServerMessage(response, "requestFeedItemDelete", true)) {
                            // Success carries the deleted id, so subscribers can tell which item
                            // went.
                            EventBus.getDefault().post(new SystemEvent((short) 58, id));
                            return;
                        }
                    }

                    // Reached for a null response or a failed validation. Transport errors go to
                    // errorListener instead, and in that case neither 58 nor 59 is posted.
                    EventBus.getDefault().post(new SystemEvent((short) 59));
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request feedItem comment delete.
     *
     * @param feedItemId the feed item id
     * @param commentId  the comment id
     */
    public void requestFeedItemCommentDelete(String feedItemId, String commentId) {
        try {
            List<String> optionList = new ArrayList<>();
            optionList.add("API/feed/DeleteComment");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("feeditem_id", feedItemId);
            jsonObject.put("comment_id", commentId);

            try {
                jsonObject.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(optionList), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestFeedItemCommentDelete message from server: " + response);

                        // No event is posted from this method, whatever the result. Any reaction
                        // to the reply is up to validateServerMessage.
                        validateServerMessage(response, "requestFeedItemCommentDelete", true);
                    }
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request AroundMeEvents.
     *
     * @param pageNumber the page number
     * @param location   the reference location, null for current location
     * @param isPulled   is from pull to refresh
     */
    public void requestAroundMeEvents(final int pageNumber, Location location, final boolean isPulled) {
        try {
            List<String> optionList = new ArrayList<>();
            optionList.add("API/Events/GetEventsAroundMe");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));

            TimeZone tz = TimeZone.getDefault();
            long offset = tz.getRawOffset();
            offset += tz.inDaylightTime(new Date()) ? tz.getDSTSavings() : 0;

            // Sends the offset in whole hours. Long division truncates toward zero, and the zone's
            // DST amount is added only while DST is in effect. For example, UTC+1 in summer time
            // gives (3600000 + 3600000) / 3600000 = 2, and UTC+5:30 without DST gives
            // 19800000 / 3600000 = 5.
            jsonObject.put("time_offset", offset / TimeUnit.HOURS.toMillis(1));

            JSONObject gpsLocation = new JSONObject();

            if (location == null) {
                // Falls back to the location manager first, and only then to the coordinates
                // stored in preferences.
                location = getLocationManager().getLocation();
            }
            if (location != null) {
                gpsLocation.put("latitude", location.getLatitude());
                gpsLocation.put("longitude", location.getLongitude());
            } else {
                // A null default means a missing stored coordinate leaves its key out, which in
                // turn leaves gps_location out of the request. requestEvent and requestGames
                // default to "" and so always send gps_location.
                gpsLocation.put("latitude", mPreferenceManager.getString("latitude", null));
                gpsLocation.put("longitude", mPreferenceManager.getString("longitude", null));
            }

            // JSONObject.put with a null value removes the key, so has() is what drops
            // gps_location when no coordinates are stored; getString never returns null here. Live
            // coordinates go in as doubles, and stored ones go in as strings.
            if (gpsLocation.has("latitude") && (gpsLocation.getString("latitude") != null)
                    && gpsLocation.has("longitude") && (gpsLocation.getString("longitude") != null)) {
                jsonObject.put("gps_location", gpsLocation);
            }

            jsonObject.put("page_number", pageNumber);

            try {
                jsonObject.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(optionList), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestAroundMeEvents message from server after : " + response);

                        if (validateServerMessage(response, "requestAroundMeEvents", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject dataObject = response.getJSONObject("data");

                                    // Nothing is posted unless the data object carries an "events"
                                    // key.
                                    if (dataObject.has("events")) {
                                        List<Event> eventList = new ArrayList<>();

                                        if (!dataObject.isNull("events")) {
                                            JSONArray eventMessageListArray = dataObject.getJSONArray("events");

                                            Gson gson = new Gson();

                                            // Arrays.asList returns a fixed-size list, so it is
                                            // copied into a LinkedList that subscribers can add to
                                            // and remove from.
                                            eventList = new LinkedList<>(Arrays.asList(gson.fromJson(eventMessageListArray.toString(), Event[].class)));
                                        }

                                        // The flags come from the page number. Page 0 gives
                                        // (false, 0, 0, true), and page 3 gives (true, 3, 0,
                                        // false). A JSON null "events" posts an empty list, while
                                        // a missing "events" key posts nothing.
                                        EventBus.getDefault().post(new Events(eventList, pageNumber > 0, pageNumber, 0, pageNumber == 0, isPulled));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request requestEvent.
     *
     * @param eventId  the eventId
     * @param location the reference location, null for current location
     */
    public void requestEvent(String eventId, Location location) {
        try {
            List<String> optionList = new ArrayList<>();
            optionList.add("API/Events/GetEvent");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("event_id", eventId);

            JSONObject gpsLocation = new JSONObject();

            if (location == null) {
                location = getLocationManager().getLocation();
            }
            if (location != null) {
                gpsLocation.put("latitude", location.getLatitude());
                gpsLocation.put("longitude", location.getLongitude());
            } else {
                gpsLocation.put("latitude", mPreferenceManager.getString("latitude", ""));
                gpsLocation.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            // Always attached, even when both stored coordinates are empty strings.
            jsonObject.put("gps_location", gpsLocation);

            try {
                jsonObject.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(optionList), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestEvent message from server after : " + response);

                        if (validateServerMessage(response, "requestEvent", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject dataObject = response.getJSONObject("data");

                                    Gson gson = new Gson();
                                    // The whole data object is mapped onto Event. Fields it does
                                    // not contain keep Gson's defaults.
                                    Event event = gson.fromJson(dataObject.toString(), Event.class);
                                    EventBus.getDefault().post(event);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request requestEventViewers.
     *
     * @param eventId   the eventId
     * @param timestamp the timestamp
     */
    public void requestEventViewers(String eventId, String timestamp) {
        try {
            List<String> optionList = new ArrayList<>();
            optionList.add("API/Events/GetEventViewers");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            // The timestamp is passed through as given, and a null value leaves the key out.
            jsonObject.put("timestamp", timestamp);
            jsonObject.put("event_id", eventId);

            try {
                jsonObject.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(optionList), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestEventViewers message from server after : " + response);

                        if (validateServerMessage(response, "requestEventViewers", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject dataObject = response.getJSONObject("data");

                                    Gson gson = new Gson();
                                    // The whole data object is mapped onto Profiles and posted by
                                    // type.
                                    Profiles profiles = gson.fromJson(dataObject.toString(), Profiles.class);
                                    EventBus.getDefault().post(profiles);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request join event group.
     *
     * @param groupId the group id
     */
    public void requestJoinEventGroup(final String groupId) {
        try {
            List<String> optionList = new ArrayList<>();
            optionList.add("API/Events/JoinEventGroupchat");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("group_id", groupId);

            try {
                jsonObject.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(optionList), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestJoinEventGroup message from server after : " + response);

                        if (validateServerMessage(response, "requestJoinEventGroup", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    // If data is not an int, getInt throws, the return is skipped,
                                    // and control falls through to the failure event 171. So every
                                    // path that reaches the server ends in either 170 with the
                                    // value or 171.
                                    EventBus.getDefault().post(new SystemEvent((short) 170, response.getInt("data")));
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    EventBus.getDefault().post(new SystemEvent((short) 171));
                }
            }, errorListener), false);
        } catch (Exception e) {
            // A failure while building or queuing the request also posts 171, so listeners still
            // get a failure event even though nothing was sent.
            e.printStackTrace();

            EventBus.getDefault().post(new SystemEvent((short) 171));
        }
    }

    /**
     * Request AddEventSuggestion.
     *
     * @param link     the link
     * @param name     the name
     * @param location the location
     * @param date     the date
     */
    public void requestAddEventSuggestion(String link, String name, String location, String date) {
        try {
            List<String> optionList = new ArrayList<>();
            optionList.add("API/Events/AddEventSuggestion");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("link", link);
            jsonObject.put("name", name);
            // Here location is free text from the caller, not coordinates.
            jsonObject.put("location", location);
            jsonObject.put("date", date);

            try {
                jsonObject.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(optionList), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestAddEventSuggestion message from server after : " + response);

                        if (validateServerMessage(response, "requestAddEventSuggestion", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    // Success only requires data to be present and non-null; its
                                    // value is not read.
                                    EventBus.getDefault().post(new SystemEvent((short) 172));
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Also reached when validation fails or the response is null.
                    EventBus.getDefault().post(new SystemEvent((short) 173));
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();

            EventBus.getDefault().post(new SystemEvent((short) 173));
        }
    }

    /**
     * Request game.
     *
     * @param timestamp  the time stamp
     * @param pageNumber the page number
     * @param location   the reference location, null for the last stored location
     */
    public void requestGames(String timestamp, final int pageNumber, final boolean isPulled, Location location) {
        try {
            List<String> optionList = new ArrayList<>();
            optionList.add("API/Games/GetGames");

            JSONObject jsonObject = new JSONObject();

            jsonObject.put("ts", System.currentTimeMillis());

            String token = mPreferenceManager.getString("session_token", "");
            // The user id is sent next to the token, and it defaults to an empty string when none
            // is stored.
            jsonObject.put("userid", mPreferenceManager.getString("uid", ""));


            // With no session token, this returns before anything is queued or posted, so callers
            // get no event at all. Every other request here is sent with an empty token instead.
            if (TextUtils.isEmpty(token)) return;
            jsonObject.put("token", token);

            jsonObject.put("page_number", pageNumber);
            // The timestamp key is left out entirely when it is null or empty, rather than being
            // sent blank.
            if (!TextUtils.isEmpty(timestamp)) {
                jsonObject.put("timestamp", timestamp);
            }

            JSONObject gpsLocation = new JSONObject();
            // Unlike requestAroundMeEvents and requestEvent, a null location is not looked up from
            // the location manager here. It goes straight to the stored coordinates, which may be
            // empty strings.
            if (location != null) {
                gpsLocation.put("latitude", location.getLatitude());
                gpsLocation.put("longitude", location.getLongitude());
            } else {
                gpsLocation.put("latitude", mPreferenceManager.getString("latitude", ""));
                gpsLocation.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            jsonObject.put("gps_location", gpsLocation);

            try {
                jsonObject.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(optionList), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestGames message from server after : " + response);

                        if (validateServerMessage(response, "requestGames", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject messagesObject = response.getJSONObject("data");

                                    // Nothing is posted unless the data object carries a "games"
                                    // key.
                                    if (messagesObject != null && messagesObject.has("games")) {
                                        List<Game> gamesList = new ArrayList<>();

                                        if (!messagesObject.isNull("games")) {
                                            Gson gson = new Gson();
                                            gamesList = new LinkedList<>(Arrays.asList(gson.fromJson(messagesObject.getJSONArray("games").toString(), Game[].class)));
                                        }
                                        // A JSON null "games" posts an empty list. A missing
                                        // "games" key posts nothing.
                                        EventBus.getDefault().post(new Games(gamesList, pageNumber, isPulled));
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * Builds JSON POST requests for story and group endpoints and reports every result on the default
     * EventBus instead of returning it. Each body carries ts, the stored session token and, when it
     * can be read, mobile_version. Network-level failures go to the shared errorListener, never to the
     * per-request listeners here.
     */

    /**
     * Sends the media metadata of item to create a story. storyPos is captured for the callback
     * and handed on only after the server returns a data value.
     */
    public void requestCreateStory(Story item, final int storyPos) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/Stories/CreateStory");

            //Build json
            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", mPreferenceManager.getString("session_token", ""));
            json.put("file_id", item.getMediaId());
            json.put("type", item.getMediaType());
            json.put("save_to_profile", item.isSaved());
            json.put("media_height", item.getHeight());
            json.put("media_width", item.getWidth());
            // duration is sent only when it is positive. Zero or a negative value leaves the key
            // out.
            if(item.getDuration() > 0) {
                json.put("duration", item.getDuration());
            }

            JSONObject gpsLocation = new JSONObject();
            Location lastLocation = getLocationManager().getLocation();
            if (lastLocation != null) {
                gpsLocation.put("latitude", lastLocation.getLatitude());
                gpsLocation.put("longitude", lastLocation.getLongitude());
            } else {
                // The defaults here are "" rather than null, so both keys are always present. A
                // new story therefore always sends gps_location, unlike the read requests.
                gpsLocation.put("latitude", mPreferenceManager.getString("latitude", ""));
                gpsLocation.put("longitude", mPreferenceManager.getString("longitude", ""));
            }

            json.put("gps_location", gpsLocation);

            // A missing package or a JSON error here only drops mobile_version. The request is
            // still built and sent.
            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                json.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            //Do the request (method 1 = POST)
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(1, buildURL(params), json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestCreateStory message from server after : " + response);
                                if (validateServerMessage(response, "requestCreateStory", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            // A true data value gives 186 and false gives 187. The
                                            // return keeps the fallback 187 below from also
                                            // firing, so each answer yields exactly one event.
                                            EventBus.getDefault().post(new SystemEvent(response.getBoolean("data") ? (short) 186 : (short) 187));
                                            // Runs whenever data is non-null, whether the server
                                            // said true or false.
                                            createUploadNotification(storyPos, -1);
                                            return;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Reached when the response is null, fails validation, has no data, or
                            // getBoolean throws. All of these report the same failure code as an
                            // explicit false.
                            EventBus.getDefault().post(new SystemEvent((short) 187));
                        }
                    },
                    errorListener);
            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any exception while building or queueing posts the same 187 as a rejected response,
            // so a subscriber waiting on the upload still gets an answer.
            EventBus.getDefault().post(new SystemEvent((short) 187));
        }
    }

    /**
     * Fetches the story feed and answers only with a Stories event. A build failure or a rejected
     * response posts nothing, so subscribers must not wait for a reply.
     */
    public void requestStories(final String timestamp, Location location, final boolean isRefresh) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/Stories/GetStories");

            //Build json
            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", mPreferenceManager.getString("session_token", ""));
            json.put("timestamp", timestamp);

            JSONObject gpsLocation = new JSONObject();

            // A null location argument means the current location from the location manager is
            // used instead.
            if(location == null) {
                location = getLocationManager().getLocation();
            }

            if (location != null) {
                gpsLocation.put("latitude", location.getLatitude());
                gpsLocation.put("longitude", location.getLongitude());
            } else {
                // With no live fix, the saved coordinates are used. In org.json, put with a null
                // value removes the key, so a missing preference leaves that coordinate out
                // entirely.
                gpsLocation.put("latitude", mPreferenceManager.getString("latitude", null));
                gpsLocation.put("longitude", mPreferenceManager.getString("longitude", null));
            }

            // gps_location is attached only when both coordinates made it into the object. If
            // either is absent, the request goes out with no location at all.
            if (gpsLocation.has("latitude") && gpsLocation.getString("latitude") != null && gpsLocation.has("longitude") && gpsLocation.getString("longitude") != null) {
                json.put("gps_location", gpsLocation);
            }

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                json.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            //Do the request (method 1 = POST)
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(1, buildURL(params), json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestStories message from server after : " + response);
                                if (validateServerMessage(response, "requestStories", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject rq = response.getJSONObject("data");
                                            // A missing stories key posts nothing. An explicit
                                            // null posts an empty list.
                                            if (rq.has("stories")) {
                                                AbstractList<Story> stories = new ArrayList<>();
                                                if (!rq.isNull("stories")) {
                                                    JSONArray storiesJ = rq.getJSONArray("stories");
                                                    Gson gson = new Gson();
                                                    // The LinkedList copy supports add and remove, which
                                                    // the fixed-size Arrays.asList view does not.
                                                    stories = new LinkedList<>(Arrays.asList(gson.fromJson(storiesJ.toString(), Story[].class)));
                                                }

                                                // The second flag is true exactly when a timestamp
                                                // was passed in. The mine flag is always false here,
                                                // and no timestamp is carried back.
                                                EventBus.getDefault().post(new Stories(stories, timestamp != null, isRefresh, false, null));
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    },
                    errorListener);
            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Works like requestStories but for a single user, with isInitCall sent as only_recent. The
     * whole body is logged before sending, session token included.
     */
    public void requestUserStories(String userId, final String timestamp, Location location, final boolean isRefresh, final boolean isMine, final boolean isInitCall) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/Stories/GetUserStories");

            //Build json
            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", mPreferenceManager.getString("session_token", ""));
            json.put("user_id", userId);
            json.put("timestamp", timestamp);
            json.put("only_recent", isInitCall);

            JSONObject gpsLocation = new JSONObject();

            if(location == null) {
                location = getLocationManager().getLocation();
            }

            if (location != null) {
                gpsLocation.put("latitude", location.getLatitude());
                gpsLocation.put("longitude", location.getLongitude());
            } else {
                gpsLocation.put("latitude", mPreferenceManager.getString("latitude", null));
                gpsLocation.put("longitude", mPreferenceManager.getString("longitude", null));
            }

            if (gpsLocation.has("latitude") && gpsLocation.getString("latitude") != null && gpsLocation.has("longitude") && gpsLocation.getString("longitude") != null) {
                json.put("gps_location", gpsLocation);
            }

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                json.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            //Do the request (method 1 = POST)
            Log.i(TAG, "Send requestUserStories message " + json);
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(1, buildURL(params), json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestUserStories message from server after : " + response);
                                if (validateServerMessage(response, "requestUserStories", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject rq = response.getJSONObject("data");
                                            if (rq.has("stories")) {
                                                AbstractList<Story> stories = new ArrayList<>();
                                                if (!rq.isNull("stories")) {
                                                    JSONArray storiesJ = rq.getJSONArray("stories");
                                                    Gson gson = new Gson();
                                                    stories = new LinkedList<>(Arrays.asList(gson.fromJson(storiesJ.toString(), Story[].class)));
                                                }

                                                // isMine and the request timestamp travel in the
                                                // event, so a subscriber can match the result to the
                                                // call that asked for it.
                                                EventBus.getDefault().post(new Stories(stories, timestamp != null, isRefresh, isMine, timestamp));
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    },
                    errorListener);
            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fetches a single story. On success the Story itself is posted. Every response path without a
     * story posts 189, while a build failure posts nothing.
     */
    public void requestStory(String id) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/Stories/GetStory");

            //Build json
            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", mPreferenceManager.getString("session_token", ""));
            json.put("story_id", id);

            JSONObject gpsLocation = new JSONObject();
            Location lastLocation = getLocationManager().getLocation();
            if (lastLocation != null) {
                gpsLocation.put("latitude", lastLocation.getLatitude());
                gpsLocation.put("longitude", lastLocation.getLongitude());
            } else {
                gpsLocation.put("latitude", mPreferenceManager.getString("latitude", null));
                gpsLocation.put("longitude", mPreferenceManager.getString("longitude", null));
            }

            if (gpsLocation.has("latitude") && gpsLocation.getString("latitude") != null && gpsLocation.has("longitude") && gpsLocation.getString("longitude") != null) {
                json.put("gps_location", gpsLocation);
            }

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                json.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            //Do the request (method 1 = POST)
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(1, buildURL(params), json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestStory message from server after : " + response);
                                if (validateServerMessage(response, "requestStory", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject obj = response.getJSONObject("data");

                                            if (obj.has("story") && !obj.isNull("story")) {
                                                JSONObject storyO = obj.getJSONObject("story");
                                                Gson gson = new Gson();
                                                Story story = gson.fromJson(storyO.toString(), Story.class);

                                                // Posted as a bare Story, so subscribers must
                                                // register for that type rather than a wrapper
                                                // event.
                                                EventBus.getDefault().post(story);
                                                return;
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            EventBus.getDefault().post(new SystemEvent((short) 189));
                        }
                    },
                    errorListener);
            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fetches one page of viewers for a story. page is passed through unchanged into the Profiles
     * event.
     */
    public void requestStoryViewers(String storyId, int page) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/Stories/GetStoryViewers");

            //Build json
            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", mPreferenceManager.getString("session_token", ""));
            json.put("story_id", storyId);
            json.put("page_number", page);

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                json.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            //Do the request (method 1 = POST)
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(1, buildURL(params), json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestStoryViewers message from server after : " + response);
                                if (validateServerMessage(response, "requestStoryViewers", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject obj = response.getJSONObject("data");
                                            // Fails the whole response when no timestamp is present
                                            obj.getString("timestamp");
                                            if (obj.has("profiles") && !obj.isNull("profiles")) {
                                                JSONArray array = obj.getJSONArray("profiles");
                                                Gson gson = new Gson();
                                                ArrayList<ProfileItem> viewers = new ArrayList<>();
                                                viewers.addAll(Arrays.asList(gson.fromJson(array.toString(), ProfileItem[].class)));

                                                // The second argument is true when a profiles array
                                                // came back, and false in the branch below.
                                                EventBus.getDefault().post(new Profiles(viewers, true, false, page, 0, (short) 16));
                                            } else {
                                                // A missing or null profiles entry still posts an
                                                // empty Profiles for the requested page. A missing
                                                // timestamp above posts nothing at all.
                                                EventBus.getDefault().post(new Profiles(new ArrayList<ProfileItem>(), false, false, page, 0, (short) 16));
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    },
                    errorListener);
            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Asks the server to delete a story. A true data value gives 180, and everything else gives
     * 181, including exceptions while building the request.
     */
    public void requestDeleteStory(String id) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/Stories/DeleteStory");

            //Build json
            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", mPreferenceManager.getString("session_token", ""));
            json.put("story_id", id);

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                json.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            //Do the request (method 1 = POST)
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(1, buildURL(params), json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestDeleteStory message from server after : " + response);
                                if (validateServerMessage(response, "requestDeleteStory", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            EventBus.getDefault().post(new SystemEvent(response.getBoolean("data") ? (short) 180 : (short) 181));
                                            return;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            EventBus.getDefault().post(new SystemEvent((short) 181));
                        }
                    },
                    errorListener);
            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
            EventBus.getDefault().post(new SystemEvent((short) 181));
        }
    }

    /**
     * Posts the same 180/181 pair as requestDeleteStory. A subscriber listening for both cannot
     * tell which call produced the event.
     */
    public void requestSaveStory(String id) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/Stories/SaveStory");

            //Build json
            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", mPreferenceManager.getString("session_token", ""));
            json.put("story_id", id);

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                json.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            //Do the request (method 1 = POST)
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(1, buildURL(params), json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestSaveStory message from server after : " + response);
                                if (validateServerMessage(response, "requestSaveStory", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            EventBus.getDefault().post(new SystemEvent(response.getBoolean("data") ? (short) 180 : (short) 181));
                                            return;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            EventBus.getDefault().post(new SystemEvent((short) 181));
                        }
                    },
                    errorListener);
            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
            EventBus.getDefault().post(new SystemEvent((short) 181));
        }
    }

    /**
     * Reports a story as viewed. A true data value gives 184, and every other outcome gives 185,
     * including build failures.
     */
    public void requestStoryViewed(String id, boolean isSystemStory) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/Stories/ViewStory");

            //Build json
            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", mPreferenceManager.getString("session_token", ""));
            json.put("story_id", id);
            json.put("is_system_story", isSystemStory);

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                json.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            //Do the request (method 1 = POST)
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(1, buildURL(params), json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestStoryViewed message from server after : " + response);
                                if (validateServerMessage(response, "requestStoryViewed", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            EventBus.getDefault().post(new SystemEvent(response.getBoolean("data") ? (short) 184 : (short) 185));
                                            return;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            EventBus.getDefault().post(new SystemEvent((short) 185));
                        }
                    },
                    errorListener);
            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
            EventBus.getDefault().post(new SystemEvent((short) 185));
        }
    }

    /**
     * kisses is sent as given in likes_amount, with no range check. A true data value gives 182,
     * and every other outcome gives 183.
     */
    public void requestAddStoryKisses(String id, int kisses, boolean isSystemStory) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/Stories/LikeStory");

            //Build json
            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", mPreferenceManager.getString("session_token", ""));
            json.put("story_id", id);
            json.put("likes_amount", kisses);
            json.put("is_system_story", isSystemStory);

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                json.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            //Do the request (method 1 = POST)
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(1, buildURL(params), json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestAddStoryKisses message from server after : " + response);
                                if (validateServerMessage(response, "requestAddStoryKisses", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            EventBus.getDefault().post(new SystemEvent(response.getBoolean("data") ? (short) 182 : (short) 183));
                                            return;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            EventBus.getDefault().post(new SystemEvent((short) 183));
                        }
                    },
                    errorListener);
            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
            EventBus.getDefault().post(new SystemEvent((short) 183));
        }
    }

    /**
     * Unlike the story calls, data is expected to be a JSON array itself. The posted list comes
     * from Arrays.asList, so it is fixed-size.
     */
    public void requestGroupSuggestions(final int page) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/GroupConversations/GetGroupSuggestions");

            //Build json
            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", mPreferenceManager.getString("session_token", ""));
            json.put("page_number", page);

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                json.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            //Do the request (method 1 = POST)
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(1, buildURL(params), json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestGroupSuggestions message from server: " + response);
                                try {
                                    // Here validation runs inside the try, so an exception from
                                    // validateServerMessage is swallowed too. Any failure, null
                                    // data included, posts no event.
                                    if (validateServerMessage(response, "requestGroupSuggestions", true)) {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONArray array = response.getJSONArray("data");
                                            Gson gson = new Gson();
                                            // An empty array yields an empty list, and a
                                            // GroupSuggestions event is still posted.
                                            List<GroupSuggestion> items = Arrays.asList(gson.fromJson(array.toString(), GroupSuggestion[].class));

                                            EventBus.getDefault().post(new GroupSuggestions(items));
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    },
                    errorListener);
            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

	/*
	 * Builds JSON POST bodies for the feed, quiz, group and like endpoints, queues them through
	 * RestDataManager, and reports results on the default EventBus. Each body carries "ts", "token"
	 * and, when available, "mobile_version".
	 */

	/**
	 * Request user state in group
	 */
	public void requestGroupUserState(final String userId, final String groupId) {
		// Any exception while building or queueing the request ends in the outer catch, so nothing
		// is sent and no event is posted.
		try {
			List<String> urlFragment = new ArrayList<>();
			urlFragment.add("API/GroupConversations/GetGroupUserState");
			JSONObject jo = new JSONObject();
			// "ts" is the device clock in epoch milliseconds at the time the body is built, not
			// when the request is sent.
			jo.put("ts", System.currentTimeMillis());
			// With no stored session token an empty string is sent and the request still goes out.
			jo.put("token", mPreferenceManager.getString("session_token", ""));
			jo.put("user_id", userId);
			jo.put("group_id", groupId);
			try {
				// A missing version name only drops "mobile_version"; the inner catch keeps the
				// request going without it.
				String mobileVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jo.put("mobile_version", mobileVersion);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}
			// Volley method 1 is POST, as in every request in this class.
			JsonObjectRequest request = new JsonObjectRequest(1, buildURL(urlFragment), jo, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						Log.i(TAG, "Received requestGroupUserState message from server: " + response);
						try {
							if (validateServerMessage(response, "requestGroupUserState", true)) {
								// "data" must be present and not JSON null; if it is not an int,
								// getInt throws, the catch below takes it and event 150 is not
								// posted.
								if (response.has("data") && response.isNull("data") == false) {
									EventBus.getDefault().post(new SystemEvent((short) 150, response.getInt("data")));
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}, errorListener);
			mRestDataManager.addRequestToQueue(request, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Notify that user has clicked on thumbnail
	 *
	 * @param feedItem
	 * @param position
	 */
	public void requestDiscoverThumbnailClick(final FeedItem feedItem, final int position) {
		try {
			List<String> urlFragment = new ArrayList<>();
			urlFragment.add("API/Feed/ClickThumbnail");
			JSONObject jo = new JSONObject();
			jo.put("ts", System.currentTimeMillis());
			jo.put("token", mPreferenceManager.getString("session_token", ""));
			jo.put("feeditem_id", feedItem.getId());
			jo.put("feed_classification", feedItem.getClassification());
			jo.put("feeditem_index", position);
			try {
				String mobileVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jo.put("mobile_version", mobileVersion);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}
			JsonObjectRequest request = new JsonObjectRequest(1, buildURL(urlFragment), jo, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						// Only logs the reply; there is no validation or event for thumbnail
						// clicks.
						Log.i(TAG, "Received requestDiscoverThumbnailClick message from server: " + response);
					}
				}
			}, errorListener);
			mRestDataManager.addRequestToQueue(request, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Request quiz vote
	 *
	 * @param feedItem
	 * @param chosenAnswer
	 */
	public void requestQuizVote(final FeedItem feedItem, final int chosenAnswer) {
		try {
			List<String> urlFragment = new ArrayList<>();
			urlFragment.add("API/Quizzes/Vote");
			JSONObject jo = new JSONObject();
			jo.put("ts", System.currentTimeMillis());
			jo.put("token", mPreferenceManager.getString("session_token", ""));
			jo.put("feeditem_id", feedItem.getId());
			// "quiz_id" is sent only when the item carries quiz extra data; otherwise the vote
			// goes out with "feeditem_id" and "answer" alone.
			if (feedItem.getQuizXtraData() != null) {
				jo.put("quiz_id", feedItem.getQuizXtraData().getQuizId());
			}
			jo.put("answer", chosenAnswer);
			try {
				String mobileVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jo.put("mobile_version", mobileVersion);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}
			JsonObjectRequest request = new JsonObjectRequest(1, buildURL(urlFragment), jo, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					// Validation runs before logging, so a rejected response is not logged here at
					// all.
					if (response != null && validateServerMessage(response, "requestQuizVote", true)) {
						Log.i(TAG, "Received requestQuizVote message from server: " + response);
						try {
							if (response.has("data")) {
								JSONObject data = response.getJSONObject("data");
								// The same FeedItem passed in is updated in place and posted, so
								// subscribers receive the caller's object, not a copy.
								feedItem.getQuizXtraData().updateQuizParams(data, true);
								feedItem.setIsVisible(true);
								EventBus.getDefault().post(feedItem);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}, errorListener);
			mRestDataManager.addRequestToQueue(request, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ------------------------------------------------- Create Post Requests ------------------------------------------------- //

	/**
	 * Report abuse on a user, or content or both
	 *
	 * @param userId
	 * @param feedItemId
	 * @param description
	 * @param freeTextType
	 * @param abuseType
	 */
	public void requestReportAbuse(final String userId, final String feedItemId, final String description, final int freeTextType, final int abuseType) {
		try {
			List<String> urlFragment = new ArrayList<>();
			urlFragment.add("API/core/ReportAbuse");
			JSONObject jo = new JSONObject();
			jo.put("ts", System.currentTimeMillis());
			jo.put("token", mPreferenceManager.getString("session_token", ""));
			jo.put("reported_user_id", userId);
			jo.put("content_id", feedItemId);
			jo.put("desc", description);
			jo.put("abuse_type", abuseType);
			jo.put("content_type", freeTextType);
			try {
				String mobileVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jo.put("mobile_version", mobileVersion);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}
			JsonObjectRequest request = new JsonObjectRequest(1, buildURL(urlFragment), jo, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						Log.i(TAG, "Received requestFeedReportAbuse message from server: " + response);
						// The validation result is ignored; nothing is posted either way, so
						// callers get no completion event for a report.
						validateServerMessage(response, "requestReportAbuse", true);
					}
				}
			}, errorListener);
			mRestDataManager.addRequestToQueue(request, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Send new feed post to server
	 *
	 * @param feedItem
	 */
	public void requestSendNewPost(final FeedItem feedItem) {
		try {
			List<String> urlFragment = new ArrayList<>();
			urlFragment.add("API/Feed/CreateFeedItem");
			JSONObject jo = new JSONObject();
			jo.put("ts", System.currentTimeMillis());
			jo.put("token", mPreferenceManager.getString("session_token", ""));

			jo.put("description", feedItem.getOriginalDescription());
			jo.put("country", feedItem.getCountryCode());
			jo.put("media_type", feedItem.getMediaType());
			if (feedItem.getSharedFeedItem() != null) {
				// The classification comes from the shared item, not this one, and is sent only
				// when a shared item is present.
				jo.put("feed_classification", feedItem.getSharedFeedItem().getClassification());
			}
			// For media type 1 no "url" key is sent; every other media type sends the item's URL.
			if (feedItem.getMediaType() != 1) {
				jo.put("url", feedItem.getUrl());
			}
			try {
				String mobileVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jo.put("mobile_version", mobileVersion);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}
			JsonObjectRequest request = new JsonObjectRequest(1, buildURL(urlFragment), jo, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						Log.i(TAG, "Received requestSendNewPost message from server: " + response);
						if (validateServerMessage(response, "requestSendNewPost", true)) {
							JSONObject data = null;
							try {
								if (response.has("data")) {
									data = response.getJSONObject("data");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Event 50 carries the "data" object as a JSON string, or "" when
							// "data" is absent or is not an object.
							EventBus.getDefault().post(new SystemEvent((short) 50, data != null ? data.toString() : ""));
						}
					}
				}
			}, errorListener);
			mRestDataManager.addRequestToQueue(request, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Share post
	 */
	public void requestSharePost(final FeedItem feedItem) {
		try {
			List<String> urlFragment = new ArrayList<>();
			// Shares the create endpoint with requestSendNewPost; what sets a share apart is the
			// "feeditem_id" and the item's own classification sent below.
			urlFragment.add("API/Feed/CreateFeedItem");
			JSONObject jo = new JSONObject();
			jo.put("ts", System.currentTimeMillis());
			jo.put("token", mPreferenceManager.getString("session_token", ""));

			jo.put("description", feedItem.getOriginalDescription());
			jo.put("country", feedItem.getCountryCode());
			jo.put("media_type", feedItem.getMediaType());
			jo.put("feeditem_id", feedItem.getId());
			jo.put("feed_classification", feedItem.getClassification());
			try {
				String mobileVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jo.put("mobile_version", mobileVersion);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}
			JsonObjectRequest request = new JsonObjectRequest(1, buildURL(urlFragment), jo, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						Log.i(TAG, "Received requestSendNewPost message from server: " + response);
						if (validateServerMessage(response, "requestSendNewPost", true)) {
							JSONObject data = null;
							try {
								if (response.has("data")) {
									data = response.getJSONObject("data");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Logs under the requestSendNewPost label and posts the same event 50,
							// so subscribers get one event whether a post was created or shared.
							EventBus.getDefault().post(new SystemEvent((short) 50, data != null ? data.toString() : ""));
						}
					}
				}
			}, errorListener);
			mRestDataManager.addRequestToQueue(request, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Edit post feed
	 *
	 * @param feedItem
	 * @param removeMedia
	 */
	public void requestEditPost(final FeedItem feedItem, boolean removeMedia) {
		try {
			List<String> urlFragment = new ArrayList<>();
			urlFragment.add("API/Feed/EditFeedItem");
			JSONObject jo = new JSONObject();
			jo.put("ts", System.currentTimeMillis());
			jo.put("token", mPreferenceManager.getString("session_token", ""));
			jo.put("feeditem_id", feedItem.getId());
			jo.put("text", feedItem.getDescription());
			// The flag is sent as given; media type 1 again omits the "url" key.
			jo.put("remove_media", removeMedia);
			jo.put("media_type", feedItem.getMediaType());
			if (feedItem.getMediaType() != 1) {
				jo.put("url", feedItem.getUrl());
			}
			try {
				String mobileVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jo.put("mobile_version", mobileVersion);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}
			JsonObjectRequest request = new JsonObjectRequest(1, buildURL(urlFragment), jo, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						Log.i(TAG, "Received requestEditPost message from server: " + response);
						if (validateServerMessage(response, "requestEditPost", true)) {
							JSONObject data = null;
							try {
								if (response.has("data")) {
									data = response.getJSONObject("data");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							EventBus.getDefault().post(new SystemEvent((short) 50, data != null ? data.toString() : ""));
						}
					}
				}
			}, errorListener);
			mRestDataManager.addRequestToQueue(request, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Extract metadata from URL
	 *
	 * @param url
	 */
	public void requestURLMetaData(final String url) {
		try {
			List<String> urlFragment = new ArrayList<>();
			urlFragment.add("API/Feed/GetUrlMetaData");
			JSONObject jo = new JSONObject();
			jo.put("ts", System.currentTimeMillis());
			jo.put("token", mPreferenceManager.getString("session_token", ""));
			jo.put("url", url);
			// Always sends false, so the metadata is asked for without image sizes.
			jo.put("fetch_image_size", false);
			try {
				String mobileVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jo.put("mobile_version", mobileVersion);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}
			JsonObjectRequest request = new JsonObjectRequest(1, buildURL(urlFragment), jo, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						Log.i(TAG, "Received requestURLMetaData message from server: " + response);
						if (validateServerMessage(response, "requestURLMetaData", false)) {
							try {
								if (response.has("data")) {
									JSONObject data = response.getJSONObject("data");
									Gson gson = new Gson();
									// The "data" object is re-serialised to a string so Gson can
									// map it onto UrlMetaDataWrapper.
									UrlMetaDataWrapper urlMetaDataWrapper = gson.fromJson(data.toString(), UrlMetaDataWrapper.class);
									EventBus.getDefault().post(urlMetaDataWrapper);
									// Returning here keeps the failure event 161 below from
									// following a successful metadata post.
									return;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					// Reached on every path except a parsed "data" object: a null response, a
					// failed validation, no "data" key or a Gson error all end here with event
					// 161.
					EventBus.getDefault().post(new SystemEvent((short) 161));
				}
			}, errorListener);
			mRestDataManager.addRequestToQueue(request, false);
		} catch (Exception e) {
			e.printStackTrace();
			// A failure while building or queueing the request also posts event 161, so a caller
			// waiting for metadata hears back even when nothing was sent.
			EventBus.getDefault().post(new SystemEvent((short) 161));
		}
	}

	// ------------------------------------------------- Like & Comment ------------------------------------------------- //

	/**
	 * Request like on this feed item
	 */
	public void requestLike(final FeedItem feedItem) {
		try {
			List<String> urlFragment = new ArrayList<>();
			urlFragment.add("API/feed/LoveFeedItem");
			JSONObject jo = new JSONObject();
			jo.put("ts", System.currentTimeMillis());
			jo.put("token", mPreferenceManager.getString("session_token", ""));
			jo.put("feeditem_id", feedItem.getId());
			jo.put("feed_classification", feedItem.getClassification());
			try {
				String mobileVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jo.put("mobile_version", mobileVersion);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}
			JsonObjectRequest request = new JsonObjectRequest(1, buildURL(urlFragment), jo, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						Log.i(TAG, "Received requestLike message from server: " + response);
						if (validateServerMessage(response, "requestLike", true)) {
							// The analytics event is sent only after the server accepts the like;
							// nothing is posted to the EventBus for feed item likes.
							facebookAnalyticsSendEvent("Feed-Like");
						}
					}
				}
			}, errorListener);
			mRestDataManager.addRequestToQueue(request, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Request like on this comment
	 *
	 * @param comment
	 */
	public void requestLike(final Comment comment, final String parentId, String classification) {
		try {
			List<String> urlFragment = new ArrayList<>();
			urlFragment.add("API/feed/LoveComment");
			JSONObject jo = new JSONObject();
			jo.put("ts", System.currentTimeMillis());
			jo.put("token", mPreferenceManager.getString("session_token", ""));
			jo.put("comment_id", comment.getPublicId());
			jo.put("feed_classification", classification);
			jo.put("parent_comment_id", parentId);
			try {
				String mobileVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jo.put("mobile_version", mobileVersion);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}
			JsonObjectRequest request = new JsonObjectRequest(1, buildURL(urlFragment), jo, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						Log.i(TAG, "Received requestLike message from server: " + response);
						// Success posts event 73 with the comment's public id and returns; a null
						// response or a failed validation falls through to event 74.
						if (validateServerMessage(response, "requestLickComment", true)) {
							facebookAnalyticsSendEvent("Comment-Like");
							EventBus.getDefault().post(new SystemEvent((short) 73, comment.getPublicId()));
							return;
						}
					}
					EventBus.getDefault().post(new SystemEvent((short) 74));
				}
			}, errorListener);
			mRestDataManager.addRequestToQueue(request, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Create comment|reply request
	 */
	public void requestComment(final FeedItem feedItem, final Comment comment, boolean reply) {
		try {
			List<String> urlFragment = new ArrayList<>();
			urlFragment.add("API/feed/CreateComment");
			JSONObject jo = new JSONObject();
			jo.put("ts", System.currentTimeMillis());
			jo.put("token", mPreferenceManager.getString("session_token", ""));
			jo.put("feeditem_id", feedItem.getId());
			jo.put("description", comment.getDescription());
			jo.put("is_reply", reply);
			jo.put("feed_classification", feedItem.getClassification());
			// The parent id is sent for replies and top-level comments alike; "is_reply" is what
			// tells them apart.
			jo.put("parent_comment_id", comment.getParentId());
			try {
				String mobileVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jo.put("mobile_version", mobileVersion);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}
			JsonObjectRequest request = new JsonObjectRequest(1, buildURL(urlFragment), jo, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						Log.i(TAG, "Received requestComment message from server: " + response);
						if (validateServerMessage(response, "requestComment", true)) {
							try {
								// The server returns the new comment's id in "msg"; if that key is
								// missing, the comment is still posted with whatever id it held
								// before.
								comment.setPublicId(response.getString("msg"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							EventBus.getDefault().post(comment);
						}
					}
				}
			}, errorListener);
			mRestDataManager.addRequestToQueue(request, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Request licks list
	 *
	 * @param id
	 * @param pageNumber
	 * @param pageSize
	 */
	public void requestLicksList(final String id, final int pageNumber, final int pageSize) {
		try {
			List<String> urlFragment = new ArrayList<>();
			urlFragment.add("API/Feed/GetLicksOfFeedItem");
			JSONObject jo = new JSONObject();
			jo.put("ts", System.currentTimeMillis());
			jo.put("token", mPreferenceManager.getString("session_token", ""));
			jo.put("id", id);
			jo.put("page_number", pageNumber);
			jo.put("page_size", pageSize);
			try {
				String mobileVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jo.put("mobile_version", mobileVersion);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}
			Log.w(TAG, "sending requestLicksList");
			JsonObjectRequest request = new JsonObjectRequest(1, buildURL(urlFragment), jo,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							if (response != null) {
								Log.i(TAG, "Received requestLicksList message from server: " + response);
								if (validateServerMessage(response, "requestLicksList", true)) {
									try {
										if (response.has("data")) {
											// "data" must be a JSON array here; an object or null
											// throws and is swallowed by the catch below.
											JSONArray licks = response.getJSONArray("data");
											Gson gson = new Gson();
											// Arrays.asList gives a fixed-size list backed by the
											// parsed array, so LikeList receivers cannot add or
											// remove entries. An empty "data" array yields an
											// empty LikeList; a missing "data" key posts nothing.
											List<Like> likes = Arrays.asList(gson.fromJson(licks.toString(), Like[].class));
											EventBus.getDefault().post(new LikeList(likes));
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
					}, errorListener);
			mRestDataManager.addRequestToQueue(request, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Request comment licks list
	 *
	 * @param id
	 * @param page_number
	 * @param page_size
	 */
	public void requestCommentLicksList(final String id, final int page_number, final int page_size) {
		try {
			List<String> urlFragment = new ArrayList<>();
			urlFragment.add("API/Feed/GetLicksOfComment");
			JSONObject jo = new JSONObject();
			jo.put("ts", System.currentTimeMillis());
			jo.put("token", mPreferenceManager.getString("session_token", ""));
			jo.put("id", id);
			jo.put("page_number", page_number);
			jo.put("page_size", page_size);
			try {
				String mobileVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jo.put("mobile_version", mobileVersion);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}
			JsonObjectRequest request = new JsonObjectRequest(1, buildURL(urlFragment), jo, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						// Logs and validates under the requestLicksList label, the same as the
						// feed item version.
						Log.i(TAG, "Received requestLicksList message from server: " + response);
						if (validateServerMessage(response, "requestLicksList", true)) {
							try {
								if (response.has("data")) {
									JSONArray licks = response.getJSONArray("data");
									Gson gson = new Gson();
									List<Like> likes = Arrays.asList(gson.fromJson(licks.toString(), Like[].class));
									// Posts the same LikeList event type as requestLicksList, so a
									// subscriber cannot tell comment likes from feed item likes by
									// the event alone.
									EventBus.getDefault().post(new LikeList(likes));
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}, errorListener);
			mRestDataManager.addRequestToQueue(request, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Builds POST requests to the API and reports results only by posting objects on the default
	 * EventBus. Callers get nothing back. Exceptions while building a request or parsing a reply are
	 * printed and swallowed, so a failure means no event rather than an error.
	 */

	/**
	 * Fetches one page of shares of a feed item and posts a LikeList with that page's entries.
	 */
	public void requestRepostList(String activity_id, final int pageNumber, int reposts_per_page) {
		try {
			List<String> url_segments = new ArrayList<String>();
			url_segments.add("API/Feed/GetSharesOfFeedItem");

			final JSONObject data = new JSONObject();
			data.put("ts", System.currentTimeMillis());
			// With no stored session an empty token is sent. The request is not skipped.
			data.put("token", mPreferenceManager.getString("session_token", ""));
			data.put("id", activity_id);
			data.put("page_number", pageNumber);
			data.put("page_size", reposts_per_page);

			// Add mobile_version
			try {
				data.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}


			JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(url_segments), data, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					// A null response is ignored, and no event is posted.
					if (response != null) {
						Log.i(TAG, "Received requestRepostList message from server: " + response);

						// validate server message
						if (validateServerMessage(response, "requestRepostList", true)) {
							try {
								// A reply without "data" posts nothing, not even an empty list.
								if (response.has("data")) {
									JSONArray all_reposts = response.getJSONArray("data");

									Gson gson = new Gson();
									List<Like> repost_list = new ArrayList<>();
									// Arrays.asList returns a fixed-size list backed by the array,
									// so adding to or removing from it throws
									// UnsupportedOperationException.
									repost_list = Arrays.asList(gson.fromJson(all_reposts.toString(), Like[].class));

									LikeList repost_data = new LikeList(repost_list);
									EventBus.getDefault().post(repost_data);

									// pageNumber is final only so that this callback can log it.
									Log.e(TAG, "Received requestRepostList with size=" + repost_list.size() + " pageFwd=" + pageNumber);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}, errorListener);

			mRestDataManager.addRequestToQueue(request, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Filter selects which extra fields are sent and is echoed back in the posted Profiles.
	 * xdata_isPaginated is passed through unchanged when profiles arrive.
	 */
	public void requestProfileList(short pageSize, short pageNumber, short filter, boolean xdata_isPaginated, String xdata_query, String xdata_public_user_id) {
		try {
			List<String> url_segments = new ArrayList<String>();
			url_segments.add("API/profiles/GetProfileList3");

			JSONObject data = new JSONObject();
			data.put("ts", System.currentTimeMillis());
			data.put("token", mPreferenceManager.getString("session_token", ""));
			data.put("page_size", pageSize);
			data.put("page_number", pageNumber);
			data.put("filter", filter);

			// A live fix sends numeric "location_latitude"/"location_longitude". Without one, the
			// stored values go under different keys, "latitude"/"longitude", as strings that are
			// empty if never saved.
			Location location = getLocationManager().getLocation();
			if(location != null) {
				data.put("location_latitude", location.getLatitude());
				data.put("location_longitude", location.getLongitude());
			} else {
				data.put("latitude", mPreferenceManager.getString("latitude", ""));
				data.put("longitude", mPreferenceManager.getString("longitude", ""));
			}

			// Only filters 0, 2, 7 and 8 add extra fields. Any other value sends just paging,
			// filter and location.
			switch (filter) {
				case 0:
					data.put("xdata_name", xdata_query);
					break;
				case 2:
					String json_filter_preference = mPreferenceManager.getString("preffered_orientation_filter_new", "");

					// If "preffered_orientation_filter_new" is unset, parsing the empty string
					// throws JSONException. The outer catch then swallows it, so no request is
					// sent and no Profiles event is posted for filter 2.
					JSONArray jsonArray = new JSONArray(json_filter_preference);

					data.put("genders_orientations", jsonArray);
					// Under filter 2 the age keys carry the "xdata_" prefix. The best-match
					// request uses plain "min_age"/"max_age" with the same defaults of 18 and 80.
					data.put("xdata_min_age", mPreferenceManager.getInt("min_age", 18));
					data.put("xdata_max_age", mPreferenceManager.getInt("max_age", 80));
					data.put("country", mPreferenceManager.getString("preffered_country_code", ""));

					// "-1" means no city, and city_id is left out. An unset preference reads as ""
					// and is still sent as city_id.
					if(!mPreferenceManager.getString("preffered_city_code", "").equals("-1")) {
						data.put("city_id", mPreferenceManager.getString("preffered_city_code", ""));
					}
					break;
				case 7:
					data.put("xdata_public_user_id", xdata_public_user_id);
					break;
				case 8:
					data.put("xdata_public_user_id", xdata_public_user_id);
					break;
			}

			// Log the request without the session token
			JSONObject logged = new JSONObject(data.toString());
			logged.remove("token");
			Log.w(TAG, "Sending requestProfileList message to server: " + logged.toString());

			// Add mobile_version
			try {
				data.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(url_segments), data, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						Log.i(TAG, "Received requestProfileList message from server: " + response);

						// validate server message
						if (validateServerMessage(response, "requestProfileList", true)) {
							try {
								if (response.has("data")) {
									JSONObject jsonObject = response.getJSONObject("data");

									// getInt throws if either total is absent. The catch below
									// swallows it, so subscribers get no event for that response.
									int total_pages = jsonObject.getInt("total_pages");
									int total_results = jsonObject.getInt("total_results");

									// A missing or null "profiles" still posts an event: an empty
									// list flagged as paginated, with zero pages and results,
									// whatever the caller passed. Missing total_pages or
									// total_results instead throws at getInt, and nothing is
									// posted.
									if(jsonObject.has("profiles") && !jsonObject.isNull("profiles")) {
										JSONArray profiles = jsonObject.getJSONArray("profiles");

										Gson gson = new Gson();
										List<ProfileItem> profile_list = new ArrayList<>();
										profile_list = new ArrayList<>(Arrays.asList(gson.fromJson(profiles.toString(), ProfileItem[].class)));

										// The third argument is true only when a name query was
										// given. TextUtils.isEmpty treats null as empty, so a null
										// query counts as no query.
										Profiles newInterest = new Profiles(profile_list, xdata_isPaginated, !TextUtils.isEmpty(xdata_query), total_pages, total_results, filter);
										EventBus.getDefault().post(newInterest);
									} else {
										Profiles newInterest = new Profiles(new ArrayList<ProfileItem>(), true, !TextUtils.isEmpty(xdata_query), 0, 0, filter);
										EventBus.getDefault().post(newInterest);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}, errorListener);

			mRestDataManager.addRequestToQueue(request, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the stored orientation, age, country and city preferences rather than arguments.
	 */
	public void requestProfileBestMatchList(short pageSize, short pageNumber, boolean xdata_isPaginated) {
		try {
			List<String> url_segments = new ArrayList<String>();
			url_segments.add("API/profiles/GetBestMatch");

			JSONObject data = new JSONObject();
			data.put("ts", System.currentTimeMillis());
			data.put("token", mPreferenceManager.getString("session_token", ""));
			data.put("page_size", pageSize);
			data.put("page_number", pageNumber);

			String json_filter_preference = mPreferenceManager.getString("preffered_orientation_filter_new", "");

			// Fall back to the older orientation preference when the filter one is not set
			if(TextUtils.isEmpty(json_filter_preference)) {
				json_filter_preference = mPreferenceManager.getString("preffered_orientation_new", "");
			}

			// If both orientation preferences are empty, this parse throws. The outer catch
			// swallows it and nothing is sent or posted.
			JSONArray jsonArray = new JSONArray(json_filter_preference);

			data.put("genders_orientations", jsonArray);
			data.put("min_age", mPreferenceManager.getInt("min_age", 18));
			data.put("max_age", mPreferenceManager.getInt("max_age", 80));
			data.put("country", mPreferenceManager.getString("preffered_country_code", ""));

			if(!mPreferenceManager.getString("preffered_city_code", "").equals("-1")) {
				data.put("city_id", mPreferenceManager.getString("preffered_city_code", ""));
			}

			// Log the request without the session token
			JSONObject logged = new JSONObject(data.toString());
			logged.remove("token");
			Log.w(TAG, "Sending requestProfileBestMatchList message to server: " + logged.toString());

			// Add mobile_version
			try {
				data.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(url_segments), data, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						Log.i(TAG, "Received requestProfileBestMatchList message from server: " + response);

						// validate server message
						if (validateServerMessage(response, "requestProfileBestMatchList", true)) {
							try {
								if (response.has("data")) {
									JSONObject jsonObject = response.getJSONObject("data");

									int total_pages = jsonObject.getInt("total_pages");
									int total_results = jsonObject.getInt("total_results");

									if(jsonObject.has("profiles") && !jsonObject.isNull("profiles")) {
										JSONArray profiles = jsonObject.getJSONArray("profiles");

										Gson gson = new Gson();
										List<ProfileItem> profile_list = new ArrayList<>();
										profile_list = new ArrayList<>(Arrays.asList(gson.fromJson(profiles.toString(), ProfileItem[].class)));

										// Best match posts filter 2. The followers, followings and
										// blocked handlers also post 2, so the filter value alone
										// does not tell these results apart.
										Profiles newInterest = new Profiles(profile_list, xdata_isPaginated, false, total_pages, total_results, (short) 2);
										EventBus.getDefault().post(newInterest);
									} else {
										Profiles newInterest = new Profiles(new ArrayList<ProfileItem>(), true, false, 0, 0, (short) 2);
										EventBus.getDefault().post(newInterest);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}, errorListener);

			mRestDataManager.addRequestToQueue(request, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Convenience overload that uses the device location.
	 */
	public void requestProfilesAroundMe(short page_number) {
		requestProfilesAroundMe(page_number, null);
	}

	public void requestProfilesAroundMe(short page_number, Location location) {
		try {
			List<String> url_segments = new ArrayList<String>();
			url_segments.add("API/profiles/GetProfilesAroundMe");

			JSONObject data = new JSONObject();
			data.put("ts", System.currentTimeMillis());
			data.put("token", mPreferenceManager.getString("session_token", ""));

			JSONObject gpsLocation = new JSONObject();
			// The one-argument overload passes null, so the current location is used, falling back
			// to the stored strings.
			if(location == null) {
				location = getLocationManager().getLocation();
			}
			if(location != null) {
				gpsLocation.put("latitude", location.getLatitude());
				gpsLocation.put("longitude", location.getLongitude());
			} else {
				gpsLocation.put("latitude", mPreferenceManager.getString("latitude", ""));
				gpsLocation.put("longitude", mPreferenceManager.getString("longitude", ""));
			}

			data.put("gps_location", gpsLocation);
			data.put("page_number", page_number);

			// Log the request without the session token
			JSONObject logged = new JSONObject(data.toString());
			logged.remove("token");
			Log.w(TAG, "Sending requestProfilesAroundMe message to server: " + logged.toString());

			// Add mobile_version
			try {
				data.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(url_segments), data, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						Log.i(TAG, "Received requestProfilesAroundMe message from server: " + response);

						// validate server message
						if (validateServerMessage(response, "requestProfilesAroundMe", true)) {
							try {
								if (response.has("data")) {
									JSONObject jsonObject = response.getJSONObject("data");

									int total_pages = jsonObject.getInt("total_pages");
									int total_results = jsonObject.getInt("total_results");

									if(jsonObject.has("profiles") && !jsonObject.isNull("profiles")) {
										JSONArray profiles = jsonObject.getJSONArray("profiles");

										Gson gson = new Gson();
										List<ProfileItem> profile_list = new ArrayList<>();
										profile_list = new ArrayList<>(Arrays.asList(gson.fromJson(profiles.toString(), ProfileItem[].class)));

										// Page 0 is posted as not paginated, and any later page
										// (for example 1) as paginated. A subscriber can use this
										// to tell a first page from a continuation.
										Profiles newInterest = new Profiles(profile_list, (page_number > 0), false, total_pages, total_results, (short) 3);
										EventBus.getDefault().post(newInterest);
									} else {
										// Around-me results are posted with filter 3.
										Profiles newInterest = new Profiles(new ArrayList<ProfileItem>(), true, false, 0, 0, (short) 3);
										EventBus.getDefault().post(newInterest);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}, errorListener);

			mRestDataManager.addRequestToQueue(request, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The user_id is sent as given, and null is not checked here.
	 */
	public void requestProfilesFollowers(short page_number, String user_id) {
		try {
			List<String> url_segments = new ArrayList<String>();
			url_segments.add("API/profiles/GetFollowers");

			JSONObject data = new JSONObject();
			data.put("ts", System.currentTimeMillis());
			data.put("token", mPreferenceManager.getString("session_token", ""));
			data.put("page_number", page_number);
			data.put("user_id", user_id);

			// Log the request without the session token
			JSONObject logged = new JSONObject(data.toString());
			logged.remove("token");
			Log.w(TAG, "Sending requestProfilesFollowers message to server: " + logged.toString());

			// Add mobile_version
			try {
				data.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(url_segments), data, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						Log.i(TAG, "Received requestProfilesFollowers message from server: " + response);

						// validate server message
						if (validateServerMessage(response, "requestProfilesFollowers", true)) {
							try {
								if (response.has("data")) {
									JSONObject jsonObject = response.getJSONObject("data");

									int total_pages = jsonObject.getInt("total_pages");
									int total_results = jsonObject.getInt("total_results");

									if(jsonObject.has("profiles") && !jsonObject.isNull("profiles")) {
										JSONArray profiles = jsonObject.getJSONArray("profiles");

										Gson gson = new Gson();
										List<ProfileItem> profile_list = new ArrayList<>();
										profile_list = new ArrayList<>(Arrays.asList(gson.fromJson(profiles.toString(), ProfileItem[].class)));

										Profiles newInterest = new Profiles(profile_list, (page_number > 0), false, total_pages, total_results, (short) 2);
										EventBus.getDefault().post(newInterest);
									} else {
										Profiles newInterest = new Profiles(new ArrayList<ProfileItem>(), true, false, 0, 0, (short) 2);
										EventBus.getDefault().post(newInterest);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}, errorListener);

			mRestDataManager.addRequestToQueue(request, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void requestProfilesFollowings(short page_number, String user_id) {
		try {
			List<String> url_segments = new ArrayList<String>();
			url_segments.add("API/profiles/GetFollowings");

			JSONObject data = new JSONObject();
			data.put("ts", System.currentTimeMillis());
			data.put("token", mPreferenceManager.getString("session_token", ""));
			data.put("page_number", page_number);
			data.put("user_id", user_id);

			// Log the request without the session token
			JSONObject logged = new JSONObject(data.toString());
			logged.remove("token");
			Log.w(TAG, "Sending requestProfilesFollowings message to server: " + logged.toString());

			// Add mobile_version
			try {
				data.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(url_segments), data, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						Log.i(TAG, "Received requestProfilesFollowings message from server: " + response);

						// validate server message
						if (validateServerMessage(response, "requestProfilesFollowings", true)) {
							try {
								if (response.has("data")) {
									JSONObject jsonObject = response.getJSONObject("data");

									int total_pages = jsonObject.getInt("total_pages");
									int total_results = jsonObject.getInt("total_results");

									if(jsonObject.has("profiles") && !jsonObject.isNull("profiles")) {
										JSONArray profiles = jsonObject.getJSONArray("profiles");

										Gson gson = new Gson();
										List<ProfileItem> profile_list = new ArrayList<>();
										profile_list = new ArrayList<>(Arrays.asList(gson.fromJson(profiles.toString(), ProfileItem[].class)));

										Profiles newInterest = new Profiles(profile_list, (page_number > 0), false, total_pages, total_results, (short) 2);
										EventBus.getDefault().post(newInterest);
									} else {
										Profiles newInterest = new Profiles(new ArrayList<ProfileItem>(), true, false, 0, 0, (short) 2);
										EventBus.getDefault().post(newInterest);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}, errorListener);

			mRestDataManager.addRequestToQueue(request, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the session token identifies whose blocked list is fetched.
	 */
	public void requestProfilesBlocked(short page_number) {
		try {
			List<String> url_segments = new ArrayList<String>();
			url_segments.add("API/profiles/GetBlockedProfiles");

			JSONObject data = new JSONObject();
			data.put("ts", System.currentTimeMillis());
			data.put("token", mPreferenceManager.getString("session_token", ""));
			data.put("page_number", page_number);

			// Log the request without the session token
			JSONObject logged = new JSONObject(data.toString());
			logged.remove("token");
			Log.w(TAG, "Sending requestProfilesBlocked message to server: " + logged.toString());

			// Add mobile_version
			try {
				data.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(url_segments), data, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						Log.i(TAG, "Received requestProfilesBlocked message from server: " + response);

						// validate server message
						if (validateServerMessage(response, "requestProfilesBlocked", true)) {
							try {
								if (response.has("data")) {
									JSONObject jsonObject = response.getJSONObject("data");

									int total_pages = jsonObject.getInt("total_pages");
									int total_results = jsonObject.getInt("total_results");

									if(jsonObject.has("profiles") && !jsonObject.isNull("profiles")) {
										JSONArray profiles = jsonObject.getJSONArray("profiles");

										Gson gson = new Gson();
										List<ProfileItem> profile_list = new ArrayList<>();
										profile_list = new ArrayList<>(Arrays.asList(gson.fromJson(profiles.toString(), ProfileItem[].class)));

										Profiles newInterest = new Profiles(profile_list, (page_number > 0), false, total_pages, total_results, (short) 2);
										EventBus.getDefault().post(newInterest);
									} else {
										Profiles newInterest = new Profiles(new ArrayList<ProfileItem>(), true, false, 0, 0, (short) 2);
										EventBus.getDefault().post(newInterest);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}, errorListener);

			mRestDataManager.addRequestToQueue(request, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void requestProfileListFirstTime() {
		try {
			List<String> url_segments = new ArrayList<String>();
			url_segments.add("API/profiles/GetFirstTimeSuggestions");

			JSONObject data = new JSONObject();
			data.put("ts", System.currentTimeMillis());
			data.put("token", mPreferenceManager.getString("session_token", ""));
			// Facebook friends are always requested to be included.
			data.put("include_fb_friends", true);

			// Log the request without the session token
			JSONObject logged = new JSONObject(data.toString());
			logged.remove("token");
			Log.w(TAG, "Sending requestProfileListFirstTime message to server: " + logged.toString());

			// Add mobile_version
			try {
				data.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(url_segments), data, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						Log.i(TAG, "Received requestProfileListFirstTime message from server: " + response);

						// validate server message
						if (validateServerMessage(response, "requestProfileListFirstTime", true)) {
							try {
								if (response.has("data")) {
									JSONObject jsonObject = response.getJSONObject("data");

									int total_pages = jsonObject.getInt("total_pages");
									int total_results = jsonObject.getInt("total_results");

									if(jsonObject.has("profiles") && !jsonObject.isNull("profiles")) {
										JSONArray profiles = jsonObject.getJSONArray("profiles");

										Gson gson = new Gson();
										List<ProfileItem> profile_list = new ArrayList<>();
										// This list is fixed-size. The other profile handlers copy
										// into an ArrayList, but this one does not.
										profile_list = Arrays.asList(gson.fromJson(profiles.toString(), ProfileItem[].class));

										// First-time suggestions are never marked paginated and
										// are posted with filter 11.
										Profiles newInterest = new Profiles(profile_list, false, false, total_pages, total_results, (short) 11);
										EventBus.getDefault().post(newInterest);
									} else {
										Profiles newInterest = new Profiles(new ArrayList<ProfileItem>(), true, false, 0, 0, (short) 11);
										EventBus.getDefault().post(newInterest);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}, errorListener);

			mRestDataManager.addRequestToQueue(request, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /*
     * Sends profile requests to the server and posts their parsed results on the default EventBus.
     * Every body carries ts and the stored session token, and tries to add mobile_version. Each
     * request is built with Volley method code 1, which is POST, against buildURL of a single path
     * segment.
     */

    public void requestProfileTagSuggestions(String rowId, String prefix, int pageId, int pageSize) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/Profiles/GetProfilesSuggestions");

            final JSONObject json = new JSONObject();
            // The timestamp is taken when the body is built, not when the queue actually sends the
            // request.
            json.put("ts", System.currentTimeMillis());
            // With no stored session the token is an empty string, and the request is still sent.
            json.put("token", this.mPreferenceManager.getString("session_token", ""));
            json.put("feed_id", rowId);
            // A null rowId or prefix is dropped from the body by org.json rather than sent as
            // null.
            json.put("prefix", prefix);
            json.put("page_number", pageId);
            json.put("page_size", pageSize);
            // This inner try keeps a failed package lookup from dropping the whole request. The
            // body is then sent without mobile_version.
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                json.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.w(TAG, "Sending requestProfileTagSuggestions message to server");
            this.mRestDataManager.addRequestToQueue(new JsonObjectRequest(
                    1,
                    buildURL(params),
                    json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestProfileTagSuggestions message from server: " + response);
                                // A null response or one that fails validation posts no event.
                                // Transport failures go to errorListener instead.
                                if (validateServerMessage(response, "requestProfileTagSuggestions", true)) {
                                    try {
                                        // With no data node, nothing is posted at all. That
                                        // differs from a data node without profiles, which posts
                                        // an empty array below.
                                        if (response.has("data")) {
                                            JSONObject dataNode = response.getJSONObject("data");
                                            if (dataNode.has("profiles") && !dataNode.isNull("profiles")) {
                                                JSONArray profilesArrayJson = dataNode.getJSONArray("profiles");
                                                // The array is posted as its raw JSON text rather
                                                // than as parsed objects. Each subscriber has to
                                                // parse it.
                                                EventBus.getDefault().post(new SystemEvent((short) 45, profilesArrayJson.toString()));
                                            } else {
                                                // A missing or null profiles value still posts an
                                                // empty JSON array, so a subscriber waiting on this
                                                // event always gets one when data exists.
                                                EventBus.getDefault().post(new SystemEvent((short) 45, new JSONArray().toString()));
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    },
                    this.errorListener
            ), false);
        } catch (Exception e) {
            // Any exception while building the body or queuing the request ends here. Nothing is
            // queued, no event is posted and the error listener is not called, so subscribers hear
            // nothing.
            e.printStackTrace();
        }
    }

    public void requestProfilesSuggested(int pageId) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/profiles/GetSuggestedProfiles");

            final JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", this.mPreferenceManager.getString("session_token", ""));
            json.put("page_number", pageId);
            // The anonymous listener reads this final copy, so the event reports the page that was
            // requested even though the response arrives later.
            final int finalPageId = pageId;
            Log.w(TAG, "Sending requestProfilesSuggested message to server");
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                json.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.mRestDataManager.addRequestToQueue(new JsonObjectRequest(
                    1,
                    buildURL(params),
                    json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestProfilesSuggested message from server: " + response);
                                if (validateServerMessage(response, "requestProfilesSuggested", true)) {
                                    try {
                                        if (response.has("data")) {
                                            JSONObject dataNode = response.getJSONObject("data");
                                            if (dataNode.has("profiles") && !dataNode.isNull("profiles")) {
                                                // A present but non-array profiles value makes
                                                // getJSONArray throw. The catch below swallows it
                                                // and nothing is posted for that response.
                                                JSONArray cities = dataNode.getJSONArray("profiles");
                                                Gson gson = new Gson();
                                                List<ProfileItem> myModelList = new ArrayList<>();
                                                // Arrays.asList wraps the Gson array in a fixed-size
                                                // list. Subscribers may replace elements but must
                                                // not add or remove them.
                                                myModelList = Arrays.asList(gson.fromJson(cities.toString(), ProfileItem[].class));
                                                // The second flag is true for any page number above
                                                // 0 and false for page 0. The page number is also
                                                // echoed back so a subscriber can tell which page
                                                // these profiles belong to.
                                                EventBus.getDefault().post(new Profiles(myModelList, finalPageId > 0, false, finalPageId, 0, (short) 11));
                                            } else {
                                                List<ProfileItem> myModelList = new ArrayList<>();
                                                // An absent or null profiles value still posts an
                                                // empty list with the same page flags, so paging
                                                // subscribers are always answered when data exists.
                                                EventBus.getDefault().post(new Profiles(myModelList, finalPageId > 0, false, finalPageId, 0, (short) 11));
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    },
                    this.errorListener
            ), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestProfilesFacebookFriends() {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/Profiles/GetFacebookFriends");

            final JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", this.mPreferenceManager.getString("session_token", ""));
            Log.w(TAG, "Sending requestProfilesFacebookFriends message to server");
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                json.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.mRestDataManager.addRequestToQueue(new JsonObjectRequest(
                    1,
                    buildURL(params),
                    json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestProfilesFacebookFriends message from server: " + response);
                                if (validateServerMessage(response, "requestProfilesFacebookFriends", true)) {
                                    try {
                                        if (response.has("data")) {
                                            JSONObject dataNode = response.getJSONObject("data");
                                            if (dataNode.has("profiles") && !dataNode.isNull("profiles")) {
                                                JSONArray cities = dataNode.getJSONArray("profiles");

                                                Gson gson = new Gson();

                                                List<ProfileItem> myModelList = new ArrayList<>();
                                                myModelList = Arrays.asList(gson.fromJson(cities.toString(), ProfileItem[].class));
                                                // Here the second flag is false when profiles arrive
                                                // and true on the empty branch below. This is the
                                                // opposite of how the suggested-profiles page flag
                                                // is derived.
                                                EventBus.getDefault().post(new Profiles(myModelList, false, false, 0, 0, (short) 11));
                                            } else {
                                                List<ProfileItem> myModelList = new ArrayList<>();
                                                // The empty branch posts a mutable empty list,
                                                // unlike the fixed-size list on the branch above.
                                                EventBus.getDefault().post(new Profiles(myModelList, true, false, 0, 0, (short) 11));
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    },
                    this.errorListener
            ), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestProfilesViewers(String token) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/Profiles/GetProfileViewers");

            final JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", this.mPreferenceManager.getString("session_token", ""));
            // The argument named token is sent under the key timestamp. The session token is sent
            // separately under token above.
            json.put("timestamp", token);

            final JSONObject gpsLocationJSON = new JSONObject();
            // The live location is read once while the body is built. A later fix does not update
            // a request that is already queued.
            Location location = getLocationManager().getLocation();
            if (location != null) {
                gpsLocationJSON.put("latitude", location.getLatitude());
                gpsLocationJSON.put("longitude", location.getLongitude());
            } else {
                // When no live fix exists, the stored latitude and longitude go out as strings,
                // not numbers, so the server sees two types under the same keys. If nothing was
                // ever stored, both are empty strings.
                gpsLocationJSON.put("latitude", this.mPreferenceManager.getString("latitude", ""));
                gpsLocationJSON.put("longitude", this.mPreferenceManager.getString("longitude", ""));
            }
            json.put("gps_location", gpsLocationJSON);
            Log.w(TAG, "Sending requestProfilesViewers message to server");
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                json.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.mRestDataManager.addRequestToQueue(new JsonObjectRequest(
                    1,
                    buildURL(params),
                    json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestProfilesViewers message from server: " + response);
                                if (validateServerMessage(response, "requestProfilesViewers", true)) {
                                    try {
                                        if (response.has("data")) {
                                            JSONObject dataNode = response.getJSONObject("data");
                                            if (dataNode.has("profiles") && !dataNode.isNull("profiles")) {
                                                JSONArray cities = dataNode.getJSONArray("profiles");

                                                Gson gson = new Gson();

                                                List<ProfileItem> myModelList = new ArrayList<>();
                                                myModelList = Arrays.asList(gson.fromJson(cities.toString(), ProfileItem[].class));
                                                // Only this handler copies the fixed-size list from
                                                // Arrays.asList into an ArrayList. Subscribers to
                                                // the other profile events get a list that throws on
                                                // add or remove.
                                                EventBus.getDefault().post(new Profiles(new ArrayList<>(myModelList), true, false, 0, 0, (short) 15));
                                            } else {
                                                List<ProfileItem> myModelList = new ArrayList<>();
                                                // An empty result still posts event 15 with an empty
                                                // list, so the viewers screen can clear its rows.
                                                EventBus.getDefault().post(new Profiles(myModelList, true, false, 0, 0, (short) 15));
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    },
                    this.errorListener
            ), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestToggleProfileTrace(String profileId, int isActive) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/Profiles/ToggleTraceStatus");

            final JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", this.mPreferenceManager.getString("session_token", ""));
            json.put("user_id", profileId);
            json.put("status", isActive);
            Log.w(TAG, "Sending requestToggleProfileTrace message to server");
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                json.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.mRestDataManager.addRequestToQueue(new JsonObjectRequest(
                    1,
                    buildURL(params),
                    json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestToggleProfileTrace message from server: " + response);
                                // The validation result is not used. Whether the call succeeds or
                                // fails, no event is posted to subscribers.
                                validateServerMessage(response, "requestToggleProfileTrace", true);
                            }
                        }
                    },
                    this.errorListener
            ), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestRemoveProfileSuggested(String profileId) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/Profiles/RemoveSuggestedProfile");

            final JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", this.mPreferenceManager.getString("session_token", ""));
            json.put("user_id", profileId);
            Log.w(TAG, "Sending requestRemoveProfileSuggested message to server");
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                json.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.mRestDataManager.addRequestToQueue(new JsonObjectRequest(
                    1,
                    buildURL(params),
                    json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestRemoveProfileSuggested message from server: " + response);
                                // As with the trace toggle, no event follows, so callers cannot
                                // learn the outcome through the bus.
                                validateServerMessage(response, "requestRemoveProfileSuggested", true);
                            }
                        }
                    },
                    this.errorListener
            ), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestProfileAlbum(String profileId, String albumId) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/profiles/GetAlbumPictures");

            final JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", this.mPreferenceManager.getString("session_token", ""));
            json.put("user_id", profileId);
            json.put("album", albumId);
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                json.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.mRestDataManager.addRequestToQueue(new JsonObjectRequest(
                    1,
                    buildURL(params),
                    json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestProfileAlbum message from server: " + response);
                                if (validateServerMessage(response, "requestProfileAlbum", true)) {
                                    try {
                                        if (response.has("data")) {
                                            JSONObject dataNode = response.getJSONObject("data");
                                            Gson gson = new Gson();
                                            // The whole data object is mapped onto Album. If data
                                            // is not a JSON object, getJSONObject throws, the
                                            // catch below swallows it and nothing is posted.
                                            Album album = gson.fromJson(dataNode.toString(), Album.class);
                                            EventBus.getDefault().post(album);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    },
                    this.errorListener
            ), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestProfileMini(String profileId) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/profiles/GetMiniProfile");

            final JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", this.mPreferenceManager.getString("session_token", ""));
            json.put("public_user_id", profileId);

            // The same location fallback as the viewers request applies. Coordinates are numbers
            // when a fix exists and stored strings otherwise.
            final JSONObject gpsLocationJSON = new JSONObject();
            Location location = getLocationManager().getLocation();
            if (location != null) {
                gpsLocationJSON.put("latitude", location.getLatitude());
                gpsLocationJSON.put("longitude", location.getLongitude());
            } else {
                gpsLocationJSON.put("latitude", this.mPreferenceManager.getString("latitude", ""));
                gpsLocationJSON.put("longitude", this.mPreferenceManager.getString("longitude", ""));
            }
            json.put("gps_location", gpsLocationJSON);

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                json.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.mRestDataManager.addRequestToQueue(new JsonObjectRequest(
                    1,
                    buildURL(params),
                    json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestProfileMini message from server: " + response);
                                if (validateServerMessage(response, "requestProfileMini", true)) {
                                    try {
                                        if (response.has("data")) {
                                            JSONObject dataNode = response.getJSONObject("data");
                                            Gson gson = new Gson();
                                            // Both the mini and the full-details requests post a
                                            // ProfileExtended. Subscribers cannot tell from the
                                            // event type which request produced it.
                                            ProfileExtended profileExtended = gson.fromJson(dataNode.toString(), ProfileExtended.class);
                                            EventBus.getDefault().post(profileExtended);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    },
                    this.errorListener
            ), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestProfileExtended(String profileId) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/profiles/GetFullDetails2");

            final JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", this.mPreferenceManager.getString("session_token", ""));
            json.put("public_user_id", profileId);

            // The body matches the mini profile request apart from the endpoint. Both send
            // public_user_id and gps_location.
            final JSONObject gpsLocationJSON = new JSONObject();
            Location location = getLocationManager().getLocation();
            if (location != null) {
                gpsLocationJSON.put("latitude", location.getLatitude());
                gpsLocationJSON.put("longitude", location.getLongitude());
            } else {
                gpsLocationJSON.put("latitude", this.mPreferenceManager.getString("latitude", ""));
                gpsLocationJSON.put("longitude", this.mPreferenceManager.getString("longitude", ""));
            }
            json.put("gps_location", gpsLocationJSON);

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                json.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.mRestDataManager.addRequestToQueue(new JsonObjectRequest(
                    1,
                    buildURL(params),
                    json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestProfileExtended message from server: " + response);
                                if (validateServerMessage(response, "requestProfileExtended", true)) {
                                    try {
                                        if (response.has("data")) {
                                            JSONObject dataNode = response.getJSONObject("data");
                                            Gson gson = new Gson();
                                            ProfileExtended profileExtended = gson.fromJson(dataNode.toString(), ProfileExtended.class);
                                            EventBus.getDefault().post(profileExtended);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    },
                    this.errorListener
            ), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestUpdateProfileExtended(ProfileExtended profileExtended) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/profiles/UpdateProfile");

            final JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", this.mPreferenceManager.getString("session_token", ""));
            json.put("country", profileExtended.getCountryCode());
            // city_id is left out when it is null or the placeholder "-1". Any other string is
            // sent as is.
            if (profileExtended.getCityId() != null && !profileExtended.getCityId().equals("-1")) {
                json.put("city_id", profileExtended.getCityId());
            }
            // In org.json, putting a null value removes the key rather than writing JSON null. So
            // a null birthdate or about is simply absent from the body.
            json.put("birthdate", profileExtended.getBirthdayDate());
            json.put("about", profileExtended.getAbout());
            // The trans flag and height are always sent, with no range check like the fields below
            // have.
            json.put("is_trans", profileExtended.isTrans());
            json.put("int_value1", profileExtended.getHeight());

            // Orientation and gender accept 0 as a value to send. Relationship, education,
            // ethnicity and body type are sent only when above 0. A negative value of any of them
            // leaves its key out of the body.
            if (profileExtended.getOrientation() >= 0) {
                json.put("int_value2", profileExtended.getOrientation());
            }

            if (profileExtended.getRelationship() > 0) {
                json.put("int_value3", profileExtended.getRelationship());
            }

            if (profileExtended.getEducation() > 0) {
                json.put("int_value7", profileExtended.getEducation());
            }

            if (profileExtended.getEthnicity() > 0) {
                json.put("int_value8", profileExtended.getEthnicity());
            }

            if (profileExtended.getBodyType() > 0) {
                json.put("int_value9", profileExtended.getBodyType());
            }

            if (profileExtended.getGender() >= 0) {
                json.put("int_value10", profileExtended.getGender());
            }

            // The languages value is sent as the getter returns it. A null result removes the key
            // from the body.
            json.put("multi_value_big1", profileExtended.getLanguages());

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                json.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.mRestDataManager.addRequestToQueue(new JsonObjectRequest(
                    1,
                    buildURL(params),
                    json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestUpdateProfileExtended message from server: " + response);
                                if (validateServerMessage(response, "requestUpdateProfileExtended", true)) {
                                    // The return keeps the failure event below from also being
                                    // posted after a successful update.
                                    EventBus.getDefault().post(new SystemEvent((short) 38));
                                    return;
                                }
                            }

                            // Reached for a null response and for one that fails validation.
                            // Network errors bypass this listener, so this failure event is not
                            // posted for them.
                            EventBus.getDefault().post(new SystemEvent((short) 39));
                        }
                    },
                    this.errorListener
            ), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestUpdateProfileOrientation(int orientationId) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/profiles/UpdateProfile");

            final JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", this.mPreferenceManager.getString("session_token", ""));
            // This sends only int_value2 to the same endpoint as the full profile update. There is
            // no range check here, so a negative id goes out unchanged.
            json.put("int_value2", orientationId);

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                json.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.mRestDataManager.addRequestToQueue(new JsonObjectRequest(
                    1,
                    buildURL(params),
                    json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestUpdateProfileOrientation message from server: " + response);
                                // A successful orientation update and a failed one post different
                                // events from the full update. Subscribers of one do not see the
                                // other.
                                if (validateServerMessage(response, "requestUpdateProfileOrientation", true)) {
                                    EventBus.getDefault().post(new SystemEvent((short) 40));
                                    return;
                                }
                            }

                            EventBus.getDefault().post(new SystemEvent((short) 41));
                        }
                    },
                    this.errorListener
            ), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * Builds and queues the profile-related POST requests. Every body carries "ts" (epoch milliseconds
     * at build time) and "token", which is the stored session token or "" when none is stored. Most
     * bodies also carry "mobile_version". Replies that pass validateServerMessage drive profile-change
     * records, preference writes and EventBus events.
     */

    //=============================================================================================
    //===============================| PROFILE EXTENSION |=======================================
    public void requestUpdateProfileName(String name) {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/Profiles/UpdateProfileNickname");
            JSONObject request = new JSONObject();
            // The time is taken when the body is built, not when Volley sends it.
            request.put("ts", System.currentTimeMillis());
            request.put("token", mPreferenceManager.getString("session_token", ""));
            request.put("nick_name", name);

            // Failing to read the app version must not cancel the update. The request goes out
            // without "mobile_version" instead.
            try {
                request.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e1) {
                e1.printStackTrace();
            }

            JsonObjectRequest typedRequest = new JsonObjectRequest(Request.Method.POST, buildURL(url), request, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    // A null reply is ignored: nothing is validated and no event is posted.
                    if (response != null) {
                        Log.i(TAG, "Received requestUpdateProfileName message from server: " + response);
                        validateServerMessage(response, "requestUpdateProfileName", true);
                    }
                }

            }, errorListener);

            mRestDataManager.addRequestToQueue(typedRequest, false);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestUpdateProfileLanguage(String langCode) {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/Profiles/UpdateProfileLanguage");
            JSONObject request = new JSONObject();
            request.put("ts", System.currentTimeMillis());
            request.put("token", mPreferenceManager.getString("session_token", ""));

            // A null language code leaves "new_lang" out of the body rather than sending it as
            // null.
            if (langCode != null) {
                request.put("new_lang", langCode);
            }

            try {
                request.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e1) {
                e1.printStackTrace();
            }

            JsonObjectRequest typedRequest = new JsonObjectRequest(Request.Method.POST, buildURL(url), request, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestUpdateProfileLanguage message from server: " + response);
                        validateServerMessage(response, "requestUpdateProfileLanguage", true);
                    }
                }

            }, errorListener);

            mRestDataManager.addRequestToQueue(typedRequest, false);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestProfileDeleteImage() {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/Profiles/DeleteProfileImage");
            JSONObject request = new JSONObject();
            request.put("ts", System.currentTimeMillis());
            request.put("token", mPreferenceManager.getString("session_token", ""));

            try {
                request.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e1) {
                e1.printStackTrace();
            }

            JsonObjectRequest typedRequest = new JsonObjectRequest(Request.Method.POST, buildURL(url), request, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestProfileDeleteImage message from server: " + response);
                        validateServerMessage(response, "requestProfileDeleteImage", true);
                    }
                }

            }, errorListener);

            mRestDataManager.addRequestToQueue(typedRequest, false);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a notification-type key to the stored on/off, sound and vibrate preferences for that
     * type. The result is sent as a single settings code through the two-argument overload.
     */
    public void requestUpdateProfileSettings(int key) {
        boolean isNotificationsEnabled = true,
                isNotificationsSoundEnabled = true,
                isNotificationsVibrateEnabled = true;

        // Each key reads its own enabled, sound and vibrate preferences, and each missing
        // preference defaults to true. A key not listed here keeps all three flags true, so it is
        // sent with value 1.
        switch (key) {
            case 2:
                isNotificationsEnabled = mPreferenceManager.getBoolean("notifications_messages", true);
                isNotificationsSoundEnabled = mPreferenceManager.getBoolean("notifications_messages_sound", true);
                isNotificationsVibrateEnabled = mPreferenceManager.getBoolean("notifications_messages_vibrate", true);
                break;
            case 3:
                isNotificationsEnabled = mPreferenceManager.getBoolean("notifications_comments", true);
                isNotificationsSoundEnabled = mPreferenceManager.getBoolean("notifications_comments_sound", true);
                isNotificationsVibrateEnabled = mPreferenceManager.getBoolean("notifications_comments_vibrate", true);
                break;
            case 4:
                isNotificationsEnabled = mPreferenceManager.getBoolean("notifications_followers", true);
                isNotificationsSoundEnabled = mPreferenceManager.getBoolean("notifications_followers_sound", true);
                isNotificationsVibrateEnabled = mPreferenceManager.getBoolean("notifications_followers_vibrate", true);
                break;
            case 6:
                isNotificationsEnabled = mPreferenceManager.getBoolean("notifications_system", true);
                isNotificationsSoundEnabled = mPreferenceManager.getBoolean("notifications_system_sound", true);
                isNotificationsVibrateEnabled = mPreferenceManager.getBoolean("notifications_system_vibrate", true);
                break;
            case 7:
                isNotificationsEnabled = mPreferenceManager.getBoolean("notifications_tag", true);
                isNotificationsSoundEnabled = mPreferenceManager.getBoolean("notifications_tags_sound", true);
                isNotificationsVibrateEnabled = mPreferenceManager.getBoolean("notifications_tags_vibrate", true);
                break;
            case 8:
                isNotificationsEnabled = mPreferenceManager.getBoolean("notifications_share", true);
                isNotificationsSoundEnabled = mPreferenceManager.getBoolean("notifications_share_sound", true);
                isNotificationsVibrateEnabled = mPreferenceManager.getBoolean("notifications_share_vibrate", true);
                break;
            case 9:
                isNotificationsEnabled = mPreferenceManager.getBoolean("notifications_message_requests", true);
                isNotificationsSoundEnabled = mPreferenceManager.getBoolean("notifications_message_requests_sound", true);
                isNotificationsVibrateEnabled = mPreferenceManager.getBoolean("notifications_message_requests_vibrate", true);
                break;
            case 11:
                isNotificationsEnabled = mPreferenceManager.getBoolean("notifications_groups", true);
                isNotificationsSoundEnabled = mPreferenceManager.getBoolean("notifications_mgroups_sound", true);
                isNotificationsVibrateEnabled = mPreferenceManager.getBoolean("notifications_groups_vibrate", true);
                break;
            case 12:
                isNotificationsEnabled = mPreferenceManager.getBoolean("notifications_birthday", true);
                isNotificationsSoundEnabled = mPreferenceManager.getBoolean("notifications_birthday_sound", true);
                isNotificationsVibrateEnabled = mPreferenceManager.getBoolean("notifications_birthday_vibrate", true);
                break;
            case 14:
                isNotificationsEnabled = mPreferenceManager.getBoolean("notifications_events", true);
                isNotificationsSoundEnabled = mPreferenceManager.getBoolean("notifications_events_sound", true);
                isNotificationsVibrateEnabled = mPreferenceManager.getBoolean("notifications_events_vibrate", true);
                break;
        }

        // The three flags fold into one code: all on gives 1, only vibrate off gives 2, only sound
        // off gives 3, sound and vibrate off gives 4, and all off gives 5. Any other mix, such as
        // notifications off with sound still on, matches no branch and leaves the value at 1.
        int val = 1;
        if (!isNotificationsEnabled || !isNotificationsSoundEnabled || !isNotificationsVibrateEnabled) {
            if (isNotificationsEnabled && isNotificationsSoundEnabled && !isNotificationsVibrateEnabled) {
                val = 2;
            } else if (isNotificationsEnabled && !isNotificationsSoundEnabled && isNotificationsVibrateEnabled) {
                val = 3;
            } else if (isNotificationsEnabled && !isNotificationsSoundEnabled && !isNotificationsVibrateEnabled) {
                val = 4;
            } else if (!isNotificationsEnabled && !isNotificationsSoundEnabled && !isNotificationsVibrateEnabled) {
                val = 5;
            }
        }

        requestUpdateProfileSettings(key, val);
    }

    /**
     * Sends one settings entry under "type" and "val". Any exception before queueing is only
     * printed, so the caller gets no sign of failure.
     */
    public void requestUpdateProfileSettings(int key, int val) {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/Profiles/SetProfileSettings2");
            JSONObject request = new JSONObject();
            request.put("ts", System.currentTimeMillis());
            request.put("token", mPreferenceManager.getString("session_token", ""));
            request.put("type", key);

            // Type 1 takes a boolean on the wire: 1 is sent as true and any other value as false.
            // Every other type sends the integer code unchanged.
            if(key==1) {
                request.put("val", (val == 1));
            }else{
                request.put("val", val);
            }
            try {
                request.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e1) {
                e1.printStackTrace();
            }

            JsonObjectRequest typedRequest = new JsonObjectRequest(Request.Method.POST, buildURL(url), request, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestUpdateProfileSettings message from server: " + response);
                        validateServerMessage(response, "requestUpdateProfileSettings", true);
                    }
                }

            }, errorListener);

            mRestDataManager.addRequestToQueue(typedRequest, false);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows without a feed classification. See below for how the null value affects the request
     * body.
     */
    public void requestProfileFollow(final String uid, final int source) {
        requestProfileFollow(uid, source, null);
    }

    public void requestProfileFollow(final String uid, final int source, final String subscribedFeedClassification) {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/Profiles/AddToFavorites");
            JSONObject request = new JSONObject();
            request.put("ts", System.currentTimeMillis());
            request.put("token", mPreferenceManager.getString("session_token", ""));
            request.put("user_id_favorite", uid);
            request.put("source", source);
            // When the classification is null, org.json drops the "feed_classification" key
            // instead of writing a null value. A call through the two-argument overload therefore
            // sends no such field.
            request.put("feed_classification", subscribedFeedClassification);

            try {
                request.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e1) {
                e1.printStackTrace();
            }

            JsonObjectRequest typedRequest = new JsonObjectRequest(Request.Method.POST, buildURL(url), request, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestProfileFollow message from server: " + response);
                        if (validateServerMessage(response, "requestProfileFollow", true)) {
                            // Change code 1 marks a follow. The unfollow, block and unblock
                            // replies record 2, 3 and 4.
                            addProfileChange(uid, 1);
                            // A positive source means the listener posts the followed profile
                            // parsed from "data" as a ProfileExtended. Zero or a negative source
                            // posts event 30 instead. A missing "data" or a parse error posts
                            // nothing for the profile, but the follow still counts as done below.
                            if (source > 0) {
                                try {
                                    if (response.has("data")) {
                                        JSONObject data = response.getJSONObject("data");
                                        ProfileExtended follow = new Gson().fromJson(data.toString(), ProfileExtended.class);
                                        EventBus.getDefault().post(follow);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                EventBus.getDefault().post(new SystemEvent((short) 30));
                            }
                            // This is set on every accepted follow, whichever branch ran above.
                            mPreferenceManager.setBoolean("first_follow", true);
                        } else {
                            // A reply rejected by validateServerMessage posts 31, the same failure
                            // event as a local exception below.
                            EventBus.getDefault().post(new SystemEvent((short) 31));
                        }
                    }
                }

            }, errorListener);

            mRestDataManager.addRequestToQueue(typedRequest, false);


        } catch (Exception e) {
            // A failure while building or queueing the request still reports the follow as failed,
            // just as a rejected server reply does. Network errors go to errorListener and do not
            // post 31 from here.
            EventBus.getDefault().post(new SystemEvent((short) 31));
            e.printStackTrace();
        }
    }

    public void requestProfileUnFollow(final String uid) {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/Profiles/RemoveFromFavorites");
            JSONObject request = new JSONObject();
            request.put("ts", System.currentTimeMillis());
            request.put("token", mPreferenceManager.getString("session_token", ""));
            request.put("user_id_favorite", uid);

            try {
                request.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e1) {
                e1.printStackTrace();
            }

            JsonObjectRequest typedRequest = new JsonObjectRequest(Request.Method.POST, buildURL(url), request, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestProfileUnFollow message from server: " + response);
                        if (validateServerMessage(response, "requestProfileUnFollow", true)) {
                            // On success the uid is written to preferences together with the
                            // "profile_removed" flag, and event 32 is posted after those writes. A
                            // rejected reply posts 33.
                            addProfileChange(uid, 2);
                            mPreferenceManager.setBoolean("profile_removed", true);
                            mPreferenceManager.setString("profile_removed_uid", uid);
                            EventBus.getDefault().post(new SystemEvent((short) 32));
                        } else {
                            EventBus.getDefault().post(new SystemEvent((short) 33));
                        }
                    }
                }

            }, errorListener);

            mRestDataManager.addRequestToQueue(typedRequest, false);


        } catch (Exception e) {
            EventBus.getDefault().post(new SystemEvent((short) 33));
            e.printStackTrace();
        }
    }

    public void requestProfileBlock(final String uid) {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/profiles/BlockUser");
            JSONObject request = new JSONObject();
            request.put("ts", System.currentTimeMillis());
            request.put("token", mPreferenceManager.getString("session_token", ""));
            request.put("public_user_id", uid);

            try {
                request.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e1) {
                e1.printStackTrace();
            }

            JsonObjectRequest typedRequest = new JsonObjectRequest(Request.Method.POST, buildURL(url), request, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestProfileBlock message from server: " + response);
                        // On success this records change code 3 and posts 34, then writes the same
                        // "profile_removed" flag and uid pair that unfollow writes.
                        if (validateServerMessage(response, "requestProfileBlock", true)) {
                            addProfileChange(uid, 3);
                            EventBus.getDefault().post(new SystemEvent((short) 34));

                            mPreferenceManager.setBoolean("profile_removed", true);
                            mPreferenceManager.setString("profile_removed_uid", uid);
                        } else {
                            EventBus.getDefault().post(new SystemEvent((short) 35));
                        }
                    }
                }

            }, errorListener);

            mRestDataManager.addRequestToQueue(typedRequest, false);


        } catch (Exception e) {
            // The local failure path posts the same event, 35, as a rejected reply.
            EventBus.getDefault().post(new SystemEvent((short) 35));
            e.printStackTrace();
        }
    }

    public void requestProfileUnBlock(final String uid) {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/Profiles/UnBlockUser");
            JSONObject request = new JSONObject();
            request.put("ts", System.currentTimeMillis());
            request.put("token", mPreferenceManager.getString("session_token", ""));
            request.put("public_user_id", uid);

            try {
                request.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e1) {
                e1.printStackTrace();
            }

            JsonObjectRequest typedRequest = new JsonObjectRequest(Request.Method.POST, buildURL(url), request, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestProfileUnBlock message from server: " + response);
                        // On success this records change code 4 and posts 36. A rejected reply, or
                        // an exception while building the request, posts 37.
                        if (validateServerMessage(response, "requestProfileUnBlock", true)) {
                            addProfileChange(uid, 4);
                            EventBus.getDefault().post(new SystemEvent((short) 36));
                        } else {
                            EventBus.getDefault().post(new SystemEvent((short) 37));
                        }
                    }
                }

            }, errorListener);

            mRestDataManager.addRequestToQueue(typedRequest, false);


        } catch (Exception e) {
            EventBus.getDefault().post(new SystemEvent((short) 37));
            e.printStackTrace();
        }
    }

    public void requestProfileFreeze(final String text, int reason) {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/Profiles/FreezeProfile");
            JSONObject request = new JSONObject();
            request.put("ts", System.currentTimeMillis());
            request.put("token", mPreferenceManager.getString("session_token", ""));
            // A null or empty text is sent as "" so the key is always present.
            request.put("text", TextUtils.isEmpty(text) ? "" : text);
            request.put("reason", reason);

            try {
                request.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e1) {
                e1.printStackTrace();
            }

            JsonObjectRequest typedRequest = new JsonObjectRequest(Request.Method.POST, buildURL(url), request, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestProfileFreeze message from server: " + response);
                        // Event 9 means the freeze was accepted. Event 10 covers both a rejected
                        // reply and a local exception.
                        if (validateServerMessage(response, "requestProfileFreeze", true)) {
                            EventBus.getDefault().post(new SystemEvent((short) 9));
                        } else {
                            EventBus.getDefault().post(new SystemEvent((short) 10));
                        }
                    }
                }

            }, errorListener);

            mRestDataManager.addRequestToQueue(typedRequest, false);


        } catch (Exception e) {
            EventBus.getDefault().post(new SystemEvent((short) 10));
            e.printStackTrace();
        }
    }

    public void requestProfileUpdateOrientationPreferences(String orientations) {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/Profiles/UpdateProfileOrientationPreferences");
            JSONObject request = new JSONObject();
            request.put("ts", System.currentTimeMillis());
            request.put("token", mPreferenceManager.getString("session_token", ""));
            // The string must be JSON array text. Malformed input throws JSONException, which the
            // outer catch prints, and then no request is sent.
            request.put("genders_orientations", new JSONArray(orientations));

            try {
                request.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e1) {
                e1.printStackTrace();
            }

            JsonObjectRequest typedRequest = new JsonObjectRequest(Request.Method.POST, buildURL(url), request, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestProfileUpdateOrientationPreferences message from server: " + response);
                        validateServerMessage(response, "requestProfileUpdateOrientationPreferences", true);
                    }
                }

            }, errorListener);

            mRestDataManager.addRequestToQueue(typedRequest, false);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestProfileOrientation() {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/profiles/GetProfileOrientationPreferences");
            JSONObject request = new JSONObject();
            request.put("ts", System.currentTimeMillis());
            request.put("token", mPreferenceManager.getString("session_token", ""));

            try {
                request.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e1) {
                e1.printStackTrace();
            }

            JsonObjectRequest typedRequest = new JsonObjectRequest(Request.Method.POST, buildURL(url), request, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestProfileOrientation message from server: " + response);
                        if (validateServerMessage(response, "requestProfileOrientation", true)) {
                            if (response.has("data") && !response.isNull("data")) {
                                try {
                                    // Preserve the original JSON as preference
                                    mPreferenceManager.setString("preffered_orientation_new", response.get("data").toString());

                                    EventBus.getDefault().post(new SystemEvent((short) 42));
                                    // Returning here skips the failure event below. Only a valid
                                    // reply with a non-null "data" that was stored without error
                                    // reaches 42. A null reply, a rejected reply, a missing or
                                    // null "data", or an exception while storing all fall through
                                    // to 43.
                                    return;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    EventBus.getDefault().post(new SystemEvent((short) 43));
                }

            }, errorListener);

            mRestDataManager.addRequestToQueue(typedRequest, false);


        } catch (Exception e) {
            // This catch covers only building and queueing. It posts neither 42 nor 43, so a
            // subscriber waiting for one of them gets no event.
            e.printStackTrace();
        }
    }

    public void requestProfileUpdateLocation(Location location) {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/MobileAPI/UpdateDeviceLocation2");
            JSONObject request = new JSONObject();
            request.put("ts", System.currentTimeMillis());
            String sessionToken = mPreferenceManager.getString("session_token", "");
            // Without a session token nothing is queued and the call does nothing. With a token,
            // the location must be non-null. A null location throws inside the try, is only
            // printed, and no update is sent.
            if (!TextUtils.isEmpty(sessionToken)) {
                request.put("token", sessionToken);
                // "public_user_id" comes from the stored "uid" preference and is "" when none is
                // stored.
                request.put("public_user_id", mPreferenceManager.getString("uid", ""));
                request.put("location_lat", location.getLatitude());
                request.put("location_long", location.getLongitude());

                try {
                    request.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
                } catch (PackageManager.NameNotFoundException | JSONException e1) {
                    e1.printStackTrace();
                }

                JsonObjectRequest typedRequest = new JsonObjectRequest(Request.Method.POST, buildURL(url), request, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            Log.i(TAG, "Received requestProfileUpdateLocation message from server: " + response);
                        }
                    }

                }, errorListener);

                mRestDataManager.addRequestToQueue(typedRequest, false);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * Wraps the app's REST calls. Each call posts a JSON body and reports its result by posting to the
     * default EventBus rather than returning it, so callers must subscribe to receive it. Every
     * handler except requestSendFeedback's runs validateServerMessage first and stays silent if it
     * returns false.
     */

    // * Invite

    public void requestInviteImage(int socialNetwork) {
        // Any exception while building the body or queueing is printed and swallowed, so the
        // request is never sent and no event is posted.
        try {
            List<String> apiMethodParameters = new ArrayList<>();
            apiMethodParameters.add("api/profiles/GetInviteImage");

            JSONObject jObjRequest = new JSONObject();
            jObjRequest.put("ts", System.currentTimeMillis());
            // With no stored session token the request is still sent, using the preference
            // default.
            jObjRequest.put("token", mPreferenceManager.getString("session_token", ""));
            jObjRequest.put("social_network", socialNetwork);
            // This has its own try so that failing to read the version only leaves mobile_version
            // out; the request is still sent.
            try {
                jObjRequest.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // method 1 = POST
            JsonObjectRequest request = new JsonObjectRequest(
                    1,
                    buildURL(apiMethodParameters),
                    jObjRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestProfileListFirstTime message from server: " + response);

                                if (validateServerMessage(response, "requestProfileListFirstTime", true)) {
                                    try {
                                        if (response.has("data")) {
                                            // The event is posted only when the reply contains
                                            // "data". A reply without it produces no event at all,
                                            // so subscribers must not wait for one. socialNetwork
                                            // is captured from the call so subscribers can match
                                            // the image to the network that was requested.
                                            EventBus.getDefault().post(new SystemEvent((short) 121, socialNetwork, response.getString("data")));

                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener
            );

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // * Report Bug

    public void requestReportBug(String txt, int reason, int frequency, String logTxt) {
        // Reports a bug and posts one of two outcome events. Network errors go to the shared
        // errorListener, so this method posts nothing for them.
        try {
            List<String> apiMethodParameters = new ArrayList<>();
            apiMethodParameters.add("API/Core/ReportBug");

            JSONObject jObjRequest = new JSONObject();
            jObjRequest.put("ts", System.currentTimeMillis());
            jObjRequest.put("token", mPreferenceManager.getString("session_token", ""));
            // A null value given to JSONObject.put removes the key, so null or empty text is sent
            // as an empty string to keep "txt" present.
            jObjRequest.put("txt", TextUtils.isEmpty(txt) ? "" : txt);
            jObjRequest.put("reason", reason);
            jObjRequest.put("frequency", frequency);
            // logTxt is not normalised like txt, so a null log leaves "log_txt" out of the body.
            jObjRequest.put("log_txt", logTxt);
            try {
                jObjRequest.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(
                    1,
                    buildURL(apiMethodParameters),
                    jObjRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestReportBug message from server: " + response);

                                if (validateServerMessage(response, "requestProfileFreeze", true)) {
                                    EventBus.getDefault().post(new SystemEvent((short) 62));
                                } else {
                                    // A reply that fails validation gets the same event as a local
                                    // build failure.
                                    EventBus.getDefault().post(new SystemEvent((short) 63));
                                }
                            }
                        }
                    }, errorListener
            );

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            // The failure event is also posted when building the request throws, so subscribers
            // get an answer even though nothing was sent.
            EventBus.getDefault().post(new SystemEvent((short) 63));
            e.printStackTrace();
        }
    }


    // * Contact Us

    public void requestContactUs(String txt, int reason) {
        // Same flow as requestReportBug, with its own pair of outcome events. The build-failure
        // path again posts the failure event.
        try {
            List<String> apiMethodParameters = new ArrayList<>();
            apiMethodParameters.add("API/Core/ContactUs");

            JSONObject jObjRequest = new JSONObject();
            jObjRequest.put("ts", System.currentTimeMillis());
            jObjRequest.put("token", mPreferenceManager.getString("session_token", ""));
            // Kept non-null for the same reason as "txt" in requestReportBug, so "message" is
            // always in the body.
            jObjRequest.put("message", TextUtils.isEmpty(txt) ? "" : txt);
            jObjRequest.put("type", reason);
            try {
                jObjRequest.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(
                    1,
                    buildURL(apiMethodParameters),
                    jObjRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestContactUs message from server: " + response);

                                if (validateServerMessage(response, "requestContactUs", false)) {
                                    EventBus.getDefault().post(new SystemEvent((short) 64));
                                } else {
                                    EventBus.getDefault().post(new SystemEvent((short) 65));
                                }
                            }
                        }
                    }, errorListener
            );

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            EventBus.getDefault().post(new SystemEvent((short) 65));
            e.printStackTrace();
        }
    }


    // * Send Feedback

    public void requestSendFeedback(String txt, int type) {
        // Fire-and-forget. The reply is only logged and no event is posted, whether the call
        // succeeds or fails.
        try {
            List<String> apiMethodParameters = new ArrayList<>();
            apiMethodParameters.add("API/Core/SendFeedback");

            JSONObject jObjRequest = new JSONObject();
            jObjRequest.put("ts", System.currentTimeMillis());
            jObjRequest.put("token", mPreferenceManager.getString("session_token", ""));
            jObjRequest.put("message", TextUtils.isEmpty(txt) ? "" : txt);
            jObjRequest.put("type", type);
            try {
                jObjRequest.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(
                    1,
                    buildURL(apiMethodParameters),
                    jObjRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestSendFeedback message from server: " + response);
                            }
                        }
                    }, errorListener
            );

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // * Request Cities

    public void requestCities(String countryCode, String state, int status) {
        // This call sends no session token, so it can run before the user has a session.
        try {
            List<String> apiMethodParameters = new ArrayList<>();
            apiMethodParameters.add("API/core/GetRegistrationCityList");

            JSONObject jObjRequest = new JSONObject();
            jObjRequest.put("ts", System.currentTimeMillis());
            jObjRequest.put("status", status);

            if (!TextUtils.isEmpty(countryCode)) {
                jObjRequest.put("country_code", countryCode);
            }

            if (!TextUtils.isEmpty(state)) {
                // Lowercased with the device's default locale, so the same input can produce
                // different values on devices with different locale settings.
                jObjRequest.put("state", state.toLowerCase(Locale.getDefault()));
            }
            try {
                jObjRequest.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(
                    1,
                    buildURL(apiMethodParameters),
                    jObjRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestCities message from server: " + response);

                                if (validateServerMessage(response, "requestCities", true)) {

                                    try {
                                        if (response.has("data")) {
                                            JSONArray jObjData = response.getJSONArray("data");
                                            Gson gson = new Gson();

                                            // Arrays.asList is fixed-size, so the result is copied
                                            // into a LinkedList to give subscribers a list they
                                            // can add to or remove from.
                                            List<City> newItems = new LinkedList<>(
                                                    Arrays.asList(gson.fromJson(jObjData.toString(), City[].class)));

                                            // EventBus routes by runtime class. This list, the
                                            // conversation-request list and the group request
                                            // lists are all posted as plain lists, so subscribers
                                            // must check the element type to tell them apart. An
                                            // empty "data" array still posts an empty list.
                                            EventBus.getDefault().post(newItems);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener
            );

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // * Request Chat Conversations

    public void requestChatConversations(final int pageNumber) {
        // Fetches one page of chat conversations and posts a ChatConversations object tagged with
        // the page number.
        try {
            List<String> apiMethodParameters = new ArrayList<>();
            apiMethodParameters.add("api/Conversations/GetChatConversations");

            JSONObject jObjRequest = new JSONObject();
            jObjRequest.put("ts", System.currentTimeMillis());
            jObjRequest.put("token", mPreferenceManager.getString("session_token", ""));
            jObjRequest.put("page_number", pageNumber);

            JSONObject jObjGPSLocation = new JSONObject();
            // A live fix is preferred. If there is none, the last coordinates saved in preferences
            // are used.
            Location mLatestLocation = getLocationManager().getLocation();

            if (mLatestLocation != null) {
                jObjGPSLocation.put("latitude", mLatestLocation.getLatitude());
                jObjGPSLocation.put("longitude", mLatestLocation.getLongitude());
            } else {
                // The fallback sends the saved values as strings, whereas a live fix sends
                // numbers. The server receives either form under the same keys.
                jObjGPSLocation.put("latitude", mPreferenceManager.getString("latitude", ""));
                jObjGPSLocation.put("longitude", mPreferenceManager.getString("longitude", ""));
            }

            jObjRequest.put("gps_location", jObjGPSLocation);
            try {
                jObjRequest.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(
                    1,
                    buildURL(apiMethodParameters),
                    jObjRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestChatConversations message from server: " + response);

                                if (validateServerMessage(response, "requestChatConversations", true)) {

                                    try {
                                        if (response.has("data")) {
                                            JSONObject jObjData = response.getJSONObject("data");
                                            Gson gson = new Gson();

                                            ChatConversations data = gson.fromJson(jObjData.toString(), ChatConversations.class);
                                            // The page number is copied from the request because
                                            // the reply is not relied on to carry it, and
                                            // subscribers need it to place the results.
                                            data.setPage(pageNumber);
                                            for (ChatConversationItem chatConversationItem : data.getChatConversationList()) {
                                                // Each item is converted in its own try, so one bad
                                                // item is logged and left unconverted instead of
                                                // dropping the whole page.
                                                try {
                                                    convertToReadable(chatConversationItem.getConversationItem());
                                                } catch (Exception e) {
                                                    Log.e(TAG, "Error converting tag in conversationItems - " + chatConversationItem.toString());
                                                    e.printStackTrace();
                                                }
                                            }
                                            // Posted only after every item has been through
                                            // conversion. If deserialising or iterating throws,
                                            // the outer catch stops the post entirely.
                                            EventBus.getDefault().post(data);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener
            );

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // * Request Conversation Requests

    public void requestConversationRequests(String timestamp) {
        // Fetches pending chat requests and posts them as a list of ConversationItem.
        try {
            List<String> apiMethodParameters = new ArrayList<>();
            apiMethodParameters.add("API/Conversations/GetMessageRequests");

            JSONObject jObjRequest = new JSONObject();
            jObjRequest.put("ts", System.currentTimeMillis());
            jObjRequest.put("token", mPreferenceManager.getString("session_token", ""));
            jObjRequest.put("filter", 0);

            JSONObject jObjGPSLocation = new JSONObject();
            Location mLatestLocation = getLocationManager().getLocation();

            if (mLatestLocation != null) {
                jObjGPSLocation.put("latitude", mLatestLocation.getLatitude());
                jObjGPSLocation.put("longitude", mLatestLocation.getLongitude());
            } else {
                jObjGPSLocation.put("latitude", mPreferenceManager.getString("latitude", ""));
                jObjGPSLocation.put("longitude", mPreferenceManager.getString("longitude", ""));
            }

            jObjRequest.put("gps_location", jObjGPSLocation);

            // The timestamp is sent only when one is given. A null or empty value omits the key
            // instead of sending a blank.
            if (!TextUtils.isEmpty(timestamp)) {
                jObjRequest.put("timestamp", timestamp);
            }
            try {
                jObjRequest.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(
                    1,
                    buildURL(apiMethodParameters),
                    jObjRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestConversationRequests message from server: " + response);

                                if (validateServerMessage(response, "requestConversationRequests", true)) {

                                    try {
                                        if (response.has("data")) {
                                            JSONArray jObjData = response.getJSONArray("data");
                                            Gson gson = new Gson();

                                            List<ConversationItem> newItems = new LinkedList<>(
                                                    Arrays.asList(gson.fromJson(jObjData.toString(), ConversationItem[].class)));
                                            // As in requestChatConversations, a conversion failure
                                            // skips only that item.
                                            for (ConversationItem conversationItem : newItems) {
                                                try {
                                                    convertToReadable(conversationItem);
                                                } catch (Exception e) {
                                                    Log.e(TAG, "Error converting tag in conversationItems - " + conversationItem.toString());
                                                    e.printStackTrace();
                                                }
                                            }
                                            // Posted as a LinkedList, which shares its runtime
                                            // class with the city list from requestCities.
                                            EventBus.getDefault().post(newItems);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener
            );

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // * Request GroupConversations - Join Requests

    public void requestGroupJoinRequests(int pageNumber) {
        // Fetches one page of group join requests. Unlike the chat calls, this handler treats a
        // JSON null the same as a missing key.
        try {
            List<String> apiMethodParameters = new ArrayList<>();
            apiMethodParameters.add("API/GroupConversations/GetGroupJoinRequests");

            JSONObject jObjRequest = new JSONObject();
            jObjRequest.put("ts", System.currentTimeMillis());
            jObjRequest.put("token", mPreferenceManager.getString("session_token", ""));
            jObjRequest.put("page_number", pageNumber);

            JSONObject jObjGPSLocation = new JSONObject();
            Location mLatestLocation = getLocationManager().getLocation();

            if (mLatestLocation != null) {
                jObjGPSLocation.put("latitude", mLatestLocation.getLatitude());
                jObjGPSLocation.put("longitude", mLatestLocation.getLongitude());
            } else {
                jObjGPSLocation.put("latitude", mPreferenceManager.getString("latitude", ""));
                jObjGPSLocation.put("longitude", mPreferenceManager.getString("longitude", ""));
            }

            jObjRequest.put("gps_location", jObjGPSLocation);

            try {
                jObjRequest.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(
                    1,
                    buildURL(apiMethodParameters),
                    jObjRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestGroupJoinRequests message from server: " + response);

                                if (validateServerMessage(response, "requestGroupJoinRequests", true)) {

                                    try {
                                        // isNull is checked too because getJSONObject throws on a
                                        // JSON null. That would skip the empty-list fallback below
                                        // and leave subscribers with no event.
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject jObjData = response.getJSONObject("data");

                                            if (jObjData.has("group_join_requests") && !jObjData.isNull("group_join_requests")) {
                                                JSONArray jObjItems = jObjData.getJSONArray("group_join_requests");
                                                Gson gson = new Gson();

                                                List<GroupRequest> newItems = new LinkedList<>(
                                                        Arrays.asList(gson.fromJson(jObjItems.toString(), GroupRequest[].class)));
                                                for (GroupRequest groupRequest : newItems) {
                                                    // Requests without a group are passed on unconverted
                                                    // instead of failing.
                                                    if (groupRequest.getGroup() != null)
                                                        try {
                                                            convertToReadable(groupRequest.getGroup());
                                                        } catch (Exception e) {
                                                            Log.e(TAG, "Error converting tag in requestGroupJoinRequests - " + groupRequest.toString());
                                                            e.printStackTrace();
                                                        }
                                                }
                                                // The list is posted before the counter event, so
                                                // subscribers see the items first.
                                                EventBus.getDefault().post(newItems);

                                                // The counter event is sent only when the reply has
                                                // a non-null counter. Event code 144 is also used
                                                // for the invitations counter in
                                                // requestGroupInviteRequests.
                                                if (jObjData.has("group_join_requests_counter") && !jObjData.isNull("group_join_requests_counter"))
                                                    EventBus.getDefault().post(new SystemEvent((short) 144, jObjData.getInt("group_join_requests_counter")));

                                                // Returns here so the empty-list fallback below is
                                                // not posted after a real result.
                                                return;
                                            }
                                        }

                                        // Reached when "data" or the request array is missing or
                                        // null. Subscribers still get a reply, as an empty
                                        // ArrayList. Note that this is a different runtime class
                                        // from the LinkedList posted above.
                                        EventBus.getDefault().post(new ArrayList<>());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener
            );

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // * Request GroupConversations - Invite Requests

    public void requestGroupInviteRequests(int pageNumber) {
        // Same structure as requestGroupJoinRequests, reading "group_invitations" and its counter.
        // It ends the same way: the list and then the counter, or an empty ArrayList.
        try {
            List<String> apiMethodParameters = new ArrayList<>();
            apiMethodParameters.add("API/GroupConversations/GetGroupInvitations");

            JSONObject jObjRequest = new JSONObject();
            jObjRequest.put("ts", System.currentTimeMillis());
            jObjRequest.put("token", mPreferenceManager.getString("session_token", ""));
            jObjRequest.put("page_number", pageNumber);

            JSONObject jObjGPSLocation = new JSONObject();
            Location mLatestLocation = getLocationManager().getLocation();

            if (mLatestLocation != null) {
                jObjGPSLocation.put("latitude", mLatestLocation.getLatitude());
                jObjGPSLocation.put("longitude", mLatestLocation.getLongitude());
            } else {
                jObjGPSLocation.put("latitude", mPreferenceManager.getString("latitude", ""));
                jObjGPSLocation.put("longitude", mPreferenceManager.getString("longitude", ""));
            }

            jObjRequest.put("gps_location", jObjGPSLocation);

            try {
                jObjRequest.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(
                    1,
                    buildURL(apiMethodParameters),
                    jObjRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestGroupInviteRequests message from server: " + response);

                                if (validateServerMessage(response, "requestGroupInviteRequests", true)) {

                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject jObjData = response.getJSONObject("data");

                                            if (jObjData.has("group_invitations") && !jObjData.isNull("group_invitations")) {
                                                JSONArray jObjDataItems = jObjData.getJSONArray("group_invitations");
                                                Gson gson = new Gson();

                                                List<GroupRequest> newItems = new LinkedList<>(
                                                        Arrays.asList(gson.fromJson(jObjDataItems.toString(), GroupRequest[].class)));

                                                for (GroupRequest groupRequest : newItems) {
                                                    if (groupRequest.getGroup() != null)
                                                        try {
                                                            convertToReadable(groupRequest.getGroup());
                                                        } catch (Exception e) {
                                                            Log.e(TAG, "Error converting tag in requestGroupInviteRequests - " + groupRequest.toString());
                                                            e.printStackTrace();
                                                        }
                                                }
                                                EventBus.getDefault().post(newItems);

                                                // Posts the same event code as the join-requests
                                                // counter, so the subscriber cannot tell the two
                                                // counters apart by code alone.
                                                if (jObjData.has("group_invitations_counter") && !jObjData.isNull("group_invitations_counter"))
                                                    EventBus.getDefault().post(new SystemEvent((short) 144, jObjData.getInt("group_invitations_counter")));

                                                return;
                                            }
                                        }

                                        // Fallback for a missing or null "data" or invitations
                                        // array, so a validated reply always produces a list
                                        // event.
                                        EventBus.getDefault().post(new ArrayList<>());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener
            );

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // * Conversation Request Action

    public void requestConversationRequestAction(String other_public_user_id, final int action) {
        // Sends an action on another user's chat request. The reply is only validated, and no
        // event is posted for any outcome.
        try {
            List<String> apiMethodParameters = new ArrayList<>();
            apiMethodParameters.add("API/conversations/ChatRequestOperation");

            JSONObject jObjRequest = new JSONObject();
            jObjRequest.put("ts", System.currentTimeMillis());
            jObjRequest.put("token", mPreferenceManager.getString("session_token", ""));
            jObjRequest.put("other_public_user_id", other_public_user_id);
            jObjRequest.put("action", action);
            try {
                jObjRequest.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(
                    1,
                    buildURL(apiMethodParameters),
                    jObjRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestConversationRequestAction message from server: " + response);

                                // The validation result is ignored. Anything validateServerMessage
                                // does as a side effect is the only effect of the reply.
                                validateServerMessage(response, "requestConversationRequestAction", true);
                            }
                        }
                    }, errorListener
            );

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // * Group Invite Action

    public void requestGroupInviteAction(String groupId, final int action, String userToAdd) {
        // Sends an action on a group invitation and posts one of two events depending on the
        // returned "data" value.
        try {
            List<String> apiMethodParameters = new ArrayList<>();
            apiMethodParameters.add("api/GroupConversations/GroupInvitationOperation");

            JSONObject jObjRequest = new JSONObject();
            jObjRequest.put("ts", System.currentTimeMillis());
            jObjRequest.put("token", mPreferenceManager.getString("session_token", ""));
            jObjRequest.put("group_id", groupId);
            // A null userToAdd removes "user_to_add" from the body instead of sending a JSON null.
            jObjRequest.put("user_to_add", userToAdd);
            jObjRequest.put("action", action);
            try {
                jObjRequest.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(
                    1,
                    buildURL(apiMethodParameters),
                    jObjRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestGroupInviteAction message from server: " + response);

                                if (validateServerMessage(response, "requestGroupInviteAction", true)) {
                                    // If the reply has no "data", no event is posted even after a
                                    // successful validation.
                                    if (response.has("data")) {
                                        try {
                                            int data = response.getInt("data");

                                            // Only a value of exactly 1 maps to 142. Any other
                                            // integer, such as 0 or 2, maps to 143. A non-integer
                                            // "data" throws JSONException, and then no event is
                                            // posted.
                                            EventBus.getDefault().post(new SystemEvent(data == 1 ? (short) 142 : (short) 143));

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }, errorListener
            );

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * Builds and queues the chat and group-conversation POST requests. Each request body holds ts, the
     * session token and, when available, the app version. Results go out as EventBus posts from the
     * Volley response listeners.
     */

    public void requestGroupJoinAction(String groupId, int action, String userId) {
        try {
            List<String> URLParts = new ArrayList<>();
            URLParts.add("api/GroupConversations/GroupRequestOperation");

            JSONObject jsonObj = new JSONObject();
            // ts is the wall-clock time in milliseconds when the request body was built, not when
            // it is sent.
            jsonObj.put("ts", System.currentTimeMillis());
            // The session token defaults to "" when none is stored, and the request is still sent
            // with it.
            jsonObj.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObj.put("group_id", groupId);
            jsonObj.put("user_to_add", userId);
            jsonObj.put("action", action);

            // The app version is optional in the body. If it cannot be read, the request still
            // goes out without mobile_version.
            try {
                final PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                final String version = pInfo.versionName;
                jsonObj.put("mobile_version", version);
            } catch (final PackageManager.NameNotFoundException | JSONException ex) {
                ex.printStackTrace();
            }

            // Only non-null responses are handled below. Transport and HTTP errors go to the
            // shared errorListener instead.
            JsonObjectRequest volleyObjRequest = new JsonObjectRequest(Request.Method.POST, buildURL(URLParts), jsonObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (null != response) {
                                Log.i(TAG, "Received requestGroupJoinAction message from server: " + response);

                                if (validateServerMessage(response, "requestGroupJoinAction", true)) {
                                    // When data is absent, nothing is posted even though
                                    // validation passed.
                                    if (response.has("data")) {
                                        try {
                                            // A data value that is not an int throws JSONException
                                            // and posts nothing. An int of 1 posts event 140, and
                                            // any other int posts event 141.
                                            int data = response.getInt("data");
                                            if (data == 1)
                                                EventBus.getDefault().post(new SystemEvent((short) 140));
                                            else
                                                EventBus.getDefault().post(new SystemEvent((short) 141));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    , errorListener);

            mRestDataManager.addRequestToQueue(volleyObjRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void requestGroupMemberRemove(String groupId, String userId) {
        try {
            List<String> URLParts = new ArrayList<>();
            URLParts.add("api/GroupConversations/RemoveUserFromGroup");

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ts", System.currentTimeMillis());
            jsonObj.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObj.put("group_id", groupId);
            jsonObj.put("user_to_delete", userId);

            // The app version is optional. If it cannot be read, the request is still sent without
            // it.
            try {
                final PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                final String version = pInfo.versionName;
                jsonObj.put("mobile_version", version);
            } catch (final PackageManager.NameNotFoundException | JSONException ex) {
                ex.printStackTrace();
            }

            JsonObjectRequest volleyObjRequest = new JsonObjectRequest(Request.Method.POST, buildURL(URLParts), jsonObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (null != response) {
                                Log.i(TAG, "Received requestGroupMemberRemove message from server: " + response);

                                // The boolean result is not used here, so only the work done
                                // inside validateServerMessage applies to this response. No event
                                // is posted either way.
                                validateServerMessage(response, "requestGroupMemberRemove", true);
                            }
                        }
                    }
                    , errorListener);

            mRestDataManager.addRequestToQueue(volleyObjRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void requestConversationDelete(String boxType, final String other_pub_uid) {
        try {
            List<String> URLParts = new ArrayList<>();
            URLParts.add("API/conversations/DeleteConversation");
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ts", System.currentTimeMillis());
            jsonObj.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObj.put("other_public_user_id", other_pub_uid);
            // box_type is sent only when non-empty, so null and "" are both left out of the body.
            if (!TextUtils.isEmpty(boxType))
                jsonObj.put("box_type", boxType);

            // The app version is optional. If it cannot be read, the request is still sent without
            // it.
            try {
                final PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                final String version = pInfo.versionName;
                jsonObj.put("mobile_version", version);
            } catch (final PackageManager.NameNotFoundException | JSONException ex) {
                ex.printStackTrace();
            }

            JsonObjectRequest volleyObjRequest = new JsonObjectRequest(Request.Method.POST, buildURL(URLParts), jsonObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (null != response) {
                                Log.i(TAG, "Received requestConversationDelete message from server: " + response);

                                if (validateServerMessage(response, "requestConversationDelete", true)) {
                                    // The success event carries other_pub_uid so listeners know
                                    // which conversation was deleted. That is why the parameter is
                                    // final.
                                    EventBus.getDefault().post(new SystemEvent((short) 22, other_pub_uid));
                                } else
                                    EventBus.getDefault().post(new SystemEvent((short) 23));
                            }
                        }
                    }
                    , errorListener);

            mRestDataManager.addRequestToQueue(volleyObjRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void requestConversationMarkLastRead(String groupId, String timestamp) {
        try {
            List<String> URLParts = new ArrayList<>();
            URLParts.add("api/GroupConversations/UpdateConversationLastReadTime");
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ts", System.currentTimeMillis());
            jsonObj.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObj.put("group_id", groupId);
            jsonObj.put("last_read_time", timestamp);

            try {
                final PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                final String version = pInfo.versionName;
                jsonObj.put("mobile_version", version);
            } catch (final PackageManager.NameNotFoundException | JSONException ex) {
                ex.printStackTrace();
            }

            JsonObjectRequest volleyObjRequest = new JsonObjectRequest(Request.Method.POST, buildURL(URLParts), jsonObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (null != response) {
                                Log.i(TAG, "Received requestConversationMarkLastRead message from server: " + response);

                                // Success posts event 24 and failure posts event 25. Both go
                                // through the same EventBus.
                                if (validateServerMessage(response, "requestConversationMarkLastRead", false)) {
                                    EventBus.getDefault().post(new SystemEvent((short) 24));
                                } else {
                                    Log.w(TAG, "requestConversationMarkLastRead failed");
                                    EventBus.getDefault().post(new SystemEvent((short) 25));
                                }
                            }
                        }
                    }
                    , errorListener);

            mRestDataManager.addRequestToQueue(volleyObjRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void requestConversationLike(final String uid, final boolean isHeart) {
        try {
            List<String> URLParts = new ArrayList<>();
            URLParts.add("API/Conversations/HeartConversation");
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ts", System.currentTimeMillis());
            jsonObj.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObj.put("other_public_user_id", uid);
            jsonObj.put("is_heart", isHeart);

            try {
                final PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                final String version = pInfo.versionName;
                jsonObj.put("mobile_version", version);
            } catch (final PackageManager.NameNotFoundException | JSONException ex) {
                ex.printStackTrace();
            }

            JsonObjectRequest volleyObjRequest = new JsonObjectRequest(Request.Method.POST, buildURL(URLParts), jsonObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (null != response) {
                                Log.i(TAG, "Received requestConversationLike message from server: " + response);

                                // When data is present, the event code depends on isHeart and
                                // carries the data object as a JSON string.
                                if (validateServerMessage(response, "requestConversationLike", false)) {
                                    if (response.has("data")) {
                                        try {
                                            JSONObject data = response.getJSONObject("data");
                                            // A data value that is not a JSON object throws
                                            // JSONException, and then nothing is posted.
                                            EventBus.getDefault().post(new SystemEvent(isHeart ? (short) 26 : (short) 27, data.toString()));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // just post back success
                                        EventBus.getDefault().post(new SystemEvent((short) 26));
                                    }
                                } else {
                                    Log.w(TAG, "requestConversationLike failed");
                                    EventBus.getDefault().post(new SystemEvent((short) 28));
                                }
                            }
                        }
                    }
                    , errorListener);

            mRestDataManager.addRequestToQueue(volleyObjRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads one page of messages with another user. Messages come back tag-converted and with
     * unknown emoji replaced, then are posted as one ConversationMessages event.
     */
    public void requestConversationMessages(String uid, String box_type, String timestamp, boolean isFromStart, final boolean isPaged) {
        try {
            List<String> URLParts = new ArrayList<>();
            URLParts.add("API/Conversations/GetConversationMessagesWithPaging");

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ts", System.currentTimeMillis());
            jsonObj.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObj.put("box_type", box_type);
            jsonObj.put("other_public_user_id", uid);
            JSONObject gpsLocation = new JSONObject();
            // getLocationManager() must return non-null here, otherwise the outer catch drops the
            // request and it is never queued.
            Location loc = getLocationManager().getLocation();
            // With no current fix, the coordinates come from preferences as strings, or "" if none
            // were stored. The server may therefore get numbers or strings in these fields.
            if (null != loc) {
                gpsLocation.put("latitude", loc.getLatitude());
                gpsLocation.put("longitude", loc.getLongitude());
            } else {
                gpsLocation.put("latitude", mPreferenceManager.getString("latitude", ""));
                gpsLocation.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            jsonObj.put("gps_location", gpsLocation);

            // timestamp and is_from_start are sent together or not at all. With an empty or null
            // timestamp, isFromStart is ignored.
            if (!TextUtils.isEmpty(timestamp)) {
                jsonObj.put("timestamp", timestamp);
                jsonObj.put("is_from_start", isFromStart);
            }

            try {
                final PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                final String version = pInfo.versionName;
                jsonObj.put("mobile_version", version);
            } catch (final PackageManager.NameNotFoundException | JSONException ex) {
                ex.printStackTrace();
            }

            JsonObjectRequest volleyObjRequest = new JsonObjectRequest(Request.Method.POST, buildURL(URLParts), jsonObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (null != response) {
                                Log.i(TAG, "Received requestConversationMessages message from server: " + response);

                                if (validateServerMessage(response, "requestConversationMessages", true)) {
                                    try {
                                        // Without data nothing is posted, so listeners waiting for
                                        // this page get no event.
                                        if (response.has("data")) {
                                            JSONObject data = response.getJSONObject("data");
                                            Gson gson = new Gson();
                                            ConversationMessages inboxConversationMsgs = gson.fromJson(data.toString(), ConversationMessages.class);
                                            // isPaged only passes through to the result so
                                            // listeners can tell a paged load from a fresh one. It
                                            // is final because the anonymous listener captures it.
                                            inboxConversationMsgs.setIsPaged(isPaged);
                                            String[] emojiStringArray = mContext.getResources().getStringArray(R.array.emoji_array);
                                            // The set gives the per-message lookups below
                                            // constant-time membership checks against the known
                                            // emoji list.
                                            Set<String> emojiSet = new HashSet<String>(Arrays.asList(emojiStringArray));

                                            // sort out emoji type messages that may be unknown
                                            for(ConversationMessage msg : inboxConversationMsgs.getMessages()) {
                                                // sort out the tags in text
                                                try{convertToReadable(msg);}
                                                catch (Exception ex)
                                                {Log.e(TAG, "Error converting tag in Chat ConversationMessage - "+msg.toString());ex.printStackTrace();}
                                                // A message with a null type throws here, outside
                                                // the per-message try. The outer catch then drops
                                                // the whole batch and no ConversationMessages event
                                                // is posted.
                                                if (msg.getType().equals("emoji")) {
                                                    // Arrays.asList on the single text string makes a
                                                    // one-element set, so after retainAll it is empty
                                                    // unless the whole text exactly equals one entry of
                                                    // emoji_array. For example, a two-emoji text matches
                                                    // nothing and is shown as unknown.
                                                    Set<String> userEmojiSet = new HashSet<String>(Arrays.asList(msg.getText()));
                                                    userEmojiSet.retainAll(emojiSet);
                                                    if(userEmojiSet.size() <= 0) {
                                                        msg.setType("unknown");
                                                        msg.setText(mContext.getString(R.string.chat_unknown_title));
                                                    }
                                                }
                                            }
                                            EventBus.getDefault().post(inboxConversationMsgs);
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    , errorListener);

            mRestDataManager.addRequestToQueue(volleyObjRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads one page of group messages. Each message is marked as mine when its user id equals the
     * stored uid.
     */
    public void requestGroupMessages(String groupId, String timestamp, boolean direction, final boolean isPaged) {
        try {
            List<String> URLParts = new ArrayList<>();
            URLParts.add("api/GroupConversations/GetGroupMessages");

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ts", System.currentTimeMillis());
            jsonObj.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObj.put("group_id", groupId);
            jsonObj.put("timestamp", timestamp);

            try {
                final PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                final String version = pInfo.versionName;
                jsonObj.put("mobile_version", version);
            } catch (final PackageManager.NameNotFoundException | JSONException ex) {
                ex.printStackTrace();
            }

            JsonObjectRequest volleyObjRequest = new JsonObjectRequest(Request.Method.POST, buildURL(URLParts), jsonObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (null != response) {
                                Log.i(TAG, "Received requestGroupMessages message from server: " + response);

                                if (validateServerMessage(response, "requestGroupMessages", true)) {
                                    try {
                                        // A missing or JSON-null data field ends the handler
                                        // quietly, so no ConversationMessages event is posted for
                                        // this page.
                                        if (!response.has("data") || response.isNull("data"))
                                            return;

                                        JSONObject data = response.getJSONObject("data");
                                        Gson gson = new Gson();
                                        ConversationMessages inboxConversationMsgs = gson.fromJson(data.toString(), ConversationMessages.class);
                                        // isPaged passes through unchanged so listeners can tell a
                                        // paged load from a fresh one.
                                        inboxConversationMsgs.setIsPaged(isPaged);
                                        String[] emojiStringArray = mContext.getResources().getStringArray(R.array.emoji_array);
                                        Set<String> emojiSet = new HashSet<String>(Arrays.asList(emojiStringArray));
                                        // uid defaults to "" when not stored, and then no
                                        // message's user id matches it.
                                        String myUid = mPreferenceManager.getString("uid", "");

                                        // sort out emoji type messages that may be unknown
                                        for(ConversationMessage msg : inboxConversationMsgs.getGroupMessages()) {
                                            // sort out the tags in text
                                            try{convertToReadable(msg); msg.setMine(msg.getUserId().equals(myUid));}
                                            catch (Exception ex)
                                            {Log.e(TAG, "Error converting tag in Chat ConversationMessage - "+msg.toString());ex.printStackTrace();}
                                            // The whole text must equal one emoji_array entry,
                                            // because the set holds just that one string.
                                            // Otherwise the message is turned into an "unknown"
                                            // message with the localized title.
                                            if (msg.getType().equals("emoji")) {
                                                Set<String> userEmojiSet = new HashSet<String>(Arrays.asList(msg.getText()));
                                                userEmojiSet.retainAll(emojiSet);
                                                if(userEmojiSet.size() <= 0) {
                                                    msg.setType("unknown");
                                                    msg.setText(mContext.getString(R.string.chat_unknown_title));
                                                }
                                            }
                                        }
                                        EventBus.getDefault().post(inboxConversationMsgs);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    , errorListener);

            mRestDataManager.addRequestToQueue(volleyObjRequest, false);
        } catch (Exception ex) {
            // Any failure while building or queueing is only printed, and nothing is posted.
            ex.printStackTrace();
        }
    }

    /**
     * Sends a chat message. Every path, including failing to build the request, ends in event 20
     * or event 21.
     */
    public void requestSendMessage(String uid, String text) {
        try {
            List<String> URLParts = new ArrayList<>();
            URLParts.add("API/conversations/SendMessage");

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ts", System.currentTimeMillis());
            jsonObj.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObj.put("to_public_user_id", uid);
            jsonObj.put("text", text);

            try {
                final PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                final String version = pInfo.versionName;
                jsonObj.put("mobile_version", version);
            } catch (final PackageManager.NameNotFoundException | JSONException ex) {
                ex.printStackTrace();
            }

            JsonObjectRequest volleyObjRequest = new JsonObjectRequest(Request.Method.POST, buildURL(URLParts), jsonObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (null != response) {
                                try {
                                    Log.i(TAG, "Received requestSendMessage message from server: " + response);

                                    if (validateServerMessage(response, "requestSendMessage", true)) {
                                        // The success event carries data.message_id. If data or
                                        // message_id is missing, the throw lands in the catch
                                        // below and event 21 is posted instead.
                                        EventBus.getDefault().post(new SystemEvent((short) 20, response.getJSONObject("data").getString("message_id")));
                                    } else {
                                        // On failure, an integer data value is forwarded with
                                        // event 21. Any other data, or a null, posts event 21 with
                                        // no payload.
                                        if (!response.isNull("data") && response.get("data") instanceof Integer) {
                                            EventBus.getDefault().post(new SystemEvent((short) 21, response.getInt("data")));
                                        }
                                        else
                                            EventBus.getDefault().post(new SystemEvent((short) 21));
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    // if any exceptions are thrown, data is invalid
                                    EventBus.getDefault().post(new SystemEvent((short) 21));
                                }
                            }
                        }
                    }
                    , errorListener);

            mRestDataManager.addRequestToQueue(volleyObjRequest, false);
        } catch (Exception ex) {
            // Building or queueing the request failed, so event 21 is posted here as well.
            // Listeners hear about the failure even though no request was sent.
            EventBus.getDefault().post(new SystemEvent((short) 21));
            ex.printStackTrace();
        }
    }

    public void requestSendFastMessage(String uid, String text) {
        try {
            List<String> URLParts = new ArrayList<>();
            URLParts.add("API/Conversations/FastReply");

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ts", System.currentTimeMillis());
            jsonObj.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObj.put("to_public_user_id", uid);
            jsonObj.put("text", text);

            try {
                final PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                final String version = pInfo.versionName;
                jsonObj.put("mobile_version", version);
            } catch (final PackageManager.NameNotFoundException | JSONException ex) {
                ex.printStackTrace();
            }

            JsonObjectRequest volleyObjRequest = new JsonObjectRequest(Request.Method.POST, buildURL(URLParts), jsonObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (null != response) {
                                try {
                                    Log.i(TAG, "Received requestSendFastMessage message from server: " + response);

                                    if (validateServerMessage(response, "requestSendFastMessage", true)) {
                                        EventBus.getDefault().post(new SystemEvent((short) 20));
                                    } else {
                                        // Both branches post the same event 21 without a payload.
                                        if (!response.isNull("data") && response.get("data") instanceof Integer)
                                            EventBus.getDefault().post(new SystemEvent((short) 21));
                                        else
                                            EventBus.getDefault().post(new SystemEvent((short) 21));
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    // if any exceptions are thrown, data is invalid
                                    EventBus.getDefault().post(new SystemEvent((short) 21));
                                }
                            }
                        }
                    }
                    , errorListener);

            mRestDataManager.addRequestToQueue(volleyObjRequest, false);
        } catch (Exception ex) {
            // Building or queueing the request failed, so event 21 is still posted, matching the
            // failure paths of the response listener.
            EventBus.getDefault().post(new SystemEvent((short) 21));
            ex.printStackTrace();
        }
    }

    /**
     * Searches followers for a group invite by name prefix, one page at a time. The results are
     * posted as Profiles events.
     */
    public void requestGroupCreateFollowList(String name, String groupId, int pageNumber, final boolean isPaged) {
        try {
            List<String> URLParts = new ArrayList<>();
            URLParts.add("api/GroupConversations/SearchInInvitationsFollowersList");

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ts", System.currentTimeMillis());
            jsonObj.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObj.put("prefix", name);
            jsonObj.put("group_id", groupId);
            jsonObj.put("page_number", pageNumber);
            Log.w(TAG, "Sending requestGroupCreateFollowList message to server");

            try {
                final PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                final String version = pInfo.versionName;
                jsonObj.put("mobile_version", version);
            } catch (final PackageManager.NameNotFoundException | JSONException ex) {
                ex.printStackTrace();
            }

            JsonObjectRequest volleyObjRequest = new JsonObjectRequest(Request.Method.POST, buildURL(URLParts), jsonObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (null != response) {
                                Log.i(TAG, "Received requestGroupCreateFollowList message from server: " + response);

                                if (validateServerMessage(response, "requestGroupCreateFollowList", true)) {
                                    try {
                                        if (response.has("data")) {
                                            JSONObject data = response.getJSONObject("data");

                                            // A missing or null profiles array still posts an
                                            // empty Profiles event, so listeners always hear back
                                            // once validation passes and data is present.
                                            if (data.has("profiles") && !data.isNull("profiles")) {
                                                JSONArray jsonArr = data.getJSONArray("profiles");
                                                Gson gson = new Gson();
                                                List<ProfileItem> profileItems = new ArrayList<ProfileItem>();
                                                // Arrays.asList returns a fixed-size list, so
                                                // listeners that add to or remove from these
                                                // profiles get UnsupportedOperationException.
                                                profileItems = Arrays.asList(gson.fromJson(jsonArr.toString(), ProfileItem[].class));
                                                // An independent Gson instance per response keeps
                                                // the listener free of shared parser state.
                                                EventBus.getDefault().post(new Profiles(profileItems, isPaged, false, 0, 0, (short) 12));
                                            } else {
                                                EventBus.getDefault().post(new Profiles(new ArrayList<>(), isPaged, false, 0, 0, (short) 12));
                                            }
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    , errorListener);

            mRestDataManager.addRequestToQueue(volleyObjRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /*
     * Builds JSON POST bodies for the group conversation endpoints, queues them through
     * mRestDataManager and publishes parsed results on the default EventBus. Every body carries ts,
     * the stored session token and, when readable, mobile_version.
     */

    
    /**
     * Searches the followers that can be invited to the group. It sends the current or last stored
     * location along with the group id.
     */
    public void requestGroupMemberListForInvite(final String groupId)
	{
		try
		{
			List<String> parameterList = new ArrayList<String>();
			
			parameterList.add("api/GroupConversations/SearchInInvitationsFollowersList");
			
			JSONObject jobject = new JSONObject();

			jobject.put("ts", System.currentTimeMillis());
			jobject.put("token", mPreferenceManager.getString("session_token", ""));
			jobject.put("group_id", groupId);
			
			//gps_location
			JSONObject gpsLocationJSON = new JSONObject();
			
			Location latestLoc = getLocationManager().getLocation();
			
	        // With no current fix, the stored coordinates are sent as JSON strings instead of
	        // numbers, so the server can see either type in these fields.
	        if(latestLoc != null)
	        {
				gpsLocationJSON.put("latitude", latestLoc.getLatitude());
				gpsLocationJSON.put("longitude", latestLoc.getLongitude());
	        }
	        else
	        {
	        	gpsLocationJSON.put("latitude", mPreferenceManager.getString("latitude", ""));
				gpsLocationJSON.put("longitude", mPreferenceManager.getString("longitude", ""));
	        }
	        
	        jobject.put("gps_location", gpsLocationJSON);

			// Nested so that a failure to read the version name only drops mobile_version. The
			// request is still built and queued.
			try
			{
				jobject.put("mobile_version",mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			}
			catch (PackageManager.NameNotFoundException | JSONException e)
			{
				e.printStackTrace();
			}

			Log.w(TAG, "Sending requestGroupMemberListForInvite message to server: " + jobject.toString());

			mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(parameterList), jobject, new Response.Listener<JSONObject>()
			{
				@Override
				public void onResponse(JSONObject response)
				{
					if(response != null)
					{
						Log.i(TAG, "Received requestGroupMemberListForInvite message from server: " + response);

						// Events are posted only when validation passes. A rejected response posts
						// nothing here, so subscribers get no completion signal.
						if(validateServerMessage(response, "requestGroupMemberListForInvite", true))
						{
							try 
							{
								// Without "data" nothing is posted, unlike the missing-profiles
								// case below, which still posts an empty result.
								if(response.has("data"))
								{
									JSONObject dataJson = response.getJSONObject("data");
									
									// getInt throws when either count is missing or not numeric.
									// The catch below swallows it and no Profiles event is posted.
									int totalPages = dataJson.getInt("total_pages");
									int totalResults = dataJson.getInt("total_results");

									// A missing or null profile list is reported as an empty
									// Profiles with the first flag set and zero pages and results.
									if(dataJson.has("profiles") && !dataJson.isNull("profiles"))
									{
										JSONArray profileListJa = dataJson.getJSONArray("profiles");
										Gson gson = new Gson();
										List<ProfileItem> profiles = new ArrayList<ProfileItem>();
										// Arrays.asList returns a fixed-size list backed by the
										// Gson array, so a subscriber that adds to or removes from
										// these profiles gets UnsupportedOperationException.
										ProfileItem[] historyItemList = gson.fromJson(profileListJa.toString(), ProfileItem[].class);

										profiles = Arrays.asList(historyItemList);
										
										EventBus.getDefault().post(new Profiles(profiles, false, false, totalPages, totalResults, (short) 12));
									}
									else
									{
										EventBus.getDefault().post(new Profiles(new ArrayList<ProfileItem>(), true, false, 0, 0, (short) 12));
									}
								}
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
						}
					}
				}
			}, errorListener), false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
    
	/**
	 * Fetches the full member list of a group in one call and reports it as a single page.
	 */
	public void requestGroupMemberList(final String groupId)
	{
		try
		{
			List<String> parameterList = new ArrayList<String>();
			
			parameterList.add("api/GroupConversations/GetGroupMembers");
			
			JSONObject jobject = new JSONObject();

			jobject.put("ts", System.currentTimeMillis());
			jobject.put("token", mPreferenceManager.getString("session_token", ""));
			jobject.put("group_id", groupId);
			
			//gps_location
			JSONObject gpsLocationJSON = new JSONObject();
			
			Location latestLoc = getLocationManager().getLocation();
			
	        if(latestLoc != null)
	        {
				gpsLocationJSON.put("latitude", latestLoc.getLatitude());
				gpsLocationJSON.put("longitude", latestLoc.getLongitude());
	        }
	        else
	        {
	        	gpsLocationJSON.put("latitude", mPreferenceManager.getString("latitude", ""));
				gpsLocationJSON.put("longitude", mPreferenceManager.getString("longitude", ""));
	        }
	        
	        jobject.put("gps_location", gpsLocationJSON);

			try
			{
				jobject.put("mobile_version",mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			}
			catch (PackageManager.NameNotFoundException | JSONException e)
			{
				e.printStackTrace();
			}

			Log.w(TAG, "Sending requestGroupMemberList message to server: " + jobject.toString());

			mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(parameterList), jobject, new Response.Listener<JSONObject>()
			{
				@Override
				public void onResponse(JSONObject response)
				{
					if(response != null)
					{
						Log.i(TAG, "Received requestGroupMemberList message from server: " + response);

						// As in the invite search, a rejected response posts no event.
						if(validateServerMessage(response, "requestGroupMemberList", true))
						{
							try 
							{
								if(response.has("data") && !response.isNull("data"))
								{
									JSONArray profileListJa = response.getJSONArray("data");
									Gson gson = new Gson();
									List<ProfileItem> profiles = new ArrayList<ProfileItem>();
									ProfileItem[] historyItemList = gson.fromJson(profileListJa.toString(), ProfileItem[].class);

									profiles = Arrays.asList(historyItemList);
									
									// The whole member list arrives in one response, so it is
									// reported as a single page whose total equals its size. For
									// example, 7 profiles give 1 page and 7 results.
									EventBus.getDefault().post(new Profiles(profiles, false, false, 1, profiles.size(), (short) 12));
								}
								else
								{
									EventBus.getDefault().post(new Profiles(new ArrayList<ProfileItem>(), true, false, 0, 0, (short) 12));
								}
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
						}
					}
				}
			}, errorListener), false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Creates a group with the given members and an accompanying post. The creation type is sent
	 * as given, with no checks.
	 */
	public void requestGroupCreate(final String name, final String description, HashSet<String> userList, final String postContent, final int creationType)
	{
		try
		{
			List<String> parameterList = new ArrayList<String>();
			
			parameterList.add("api/GroupConversations/CreateGroup");
			
			JSONObject jobject = new JSONObject();

			jobject.put("ts", System.currentTimeMillis());
			jobject.put("token", mPreferenceManager.getString("session_token", ""));
			jobject.put("name", name);
			jobject.put("description", description);
			// The set becomes a JSON array in HashSet iteration order, which is unspecified. Being
			// a set, it never sends the same user id twice.
			jobject.put("users", new JSONArray(userList));
			jobject.put("post_description", postContent);
			jobject.put("creation_type", creationType);
			
			try
			{
				jobject.put("mobile_version",mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			}
			catch (PackageManager.NameNotFoundException | JSONException e)
			{
				e.printStackTrace();
			}

			Log.w(TAG, "Sending requestGroupCreate message to server: " + jobject.toString());

			mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(parameterList), jobject, new Response.Listener<JSONObject>()
			{
				@Override
				public void onResponse(JSONObject response)
				{
					if(response != null)
					{
						Log.i(TAG, "Received requestGroupCreate message from server: " + response);

						if(validateServerMessage(response, "requestGroupCreate", true))
						{
							try 
							{
								// If "data" is absent nothing is posted. A null group and a
								// rejected response both post the failure code instead.
								if(response.has("data"))
								{
									JSONObject dataJson = response.getJSONObject("data");
									
									if(dataJson.has("group") && !dataJson.isNull("group"))
									{
										JSONObject group = dataJson.getJSONObject("group");

										Gson gson = new Gson();
										
										// The created group is posted as the GroupItem itself, so
										// subscribers match it by type rather than by an event
										// code.
										EventBus.getDefault().post(gson.fromJson(group.toString(), GroupItem.class));
									}
									else
									{
										// The same code is posted here and for a rejected response
										// below, so a subscriber cannot tell the two cases apart.
										EventBus.getDefault().post(new SystemEvent((short) 131));
									}
								}
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
						}
						else
						{
							EventBus.getDefault().post(new SystemEvent((short) 131));
						}
					}
				}
			}, errorListener), false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Edits the group's name and description. delete_image asks the server to drop the current
	 * group picture.
	 */
	public void requestGroupEdit(final String name, final String description, final String groupId, boolean deleteGroupPicture)
	{
		try
		{
			List<String> parameterList = new ArrayList<String>();
			
			parameterList.add("api/GroupConversations/EditGroup");
			
			JSONObject jobject = new JSONObject();

			jobject.put("ts", System.currentTimeMillis());
			jobject.put("token", mPreferenceManager.getString("session_token", ""));
			jobject.put("name", name);
			jobject.put("description", description);
			jobject.put("group_id", groupId);
			jobject.put("delete_image", deleteGroupPicture);
			
			try
			{
				jobject.put("mobile_version",mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			}
			catch (PackageManager.NameNotFoundException | JSONException e)
			{
				e.printStackTrace();
			}

			Log.w(TAG, "Sending requestGroupEdit message to server: " + jobject.toString());

			mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(parameterList), jobject, new Response.Listener<JSONObject>()
			{
				@Override
				public void onResponse(JSONObject response)
				{
					if(response != null)
					{
						Log.i(TAG, "Received requestGroupEdit message from server: " + response);

						if(validateServerMessage(response, "requestGroupEdit", true))
						{
							try 
							{
								// getBoolean accepts a boolean or the strings "true" and "false".
								// Any other value throws, the catch swallows it, and neither event
								// is posted. A missing "data" posts the failure code.
								if(response.has("data") && response.getBoolean("data"))
								{
									EventBus.getDefault().post(new SystemEvent((short) 134));
								}
								else
								{
									EventBus.getDefault().post(new SystemEvent((short) 135));
								}
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
						}
						else
						{
							EventBus.getDefault().post(new SystemEvent((short) 135));
						}
					}
				}
			}, errorListener), false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void requestGroupDeleteMedia(final String groupId, String mediaId)
	{
		try
		{
			List<String> parameterList = new ArrayList<String>();
			
			parameterList.add("api/GroupConversations/DeleteGroupMedia");
			
			JSONObject jobject = new JSONObject();

			jobject.put("ts", System.currentTimeMillis());
			jobject.put("token", mPreferenceManager.getString("session_token", ""));
			jobject.put("group_id", groupId);
			jobject.put("media_id", mediaId);
			
			try
			{
				jobject.put("mobile_version",mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			}
			catch (PackageManager.NameNotFoundException | JSONException e)
			{
				e.printStackTrace();
			}

			Log.w(TAG, "Sending requestGroupDeleteMedia message to server: " + jobject.toString());

			mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(parameterList), jobject, new Response.Listener<JSONObject>()
			{
				@Override
				public void onResponse(JSONObject response)
				{
					if(response != null)
					{
						Log.i(TAG, "Received requestGroupDeleteMedia message from server: " + response);

						// The validation result is ignored and no event is posted, so callers get
						// no signal on whether the media was removed.
						validateServerMessage(response, "requestGroupDeleteMedia", true);
					}
				}
			}, errorListener), false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Invites the selected users to the group and posts one of two result codes.
	 */
	public void requestGroupSendInvite(final String groupId, HashSet<String> selectedUsers)
	{
		try
		{
			List<String> parameterList = new ArrayList<String>();
			
			parameterList.add("api/GroupConversations/SendGroupInvitations");
			
			JSONObject jobject = new JSONObject();

			jobject.put("ts", System.currentTimeMillis());
			jobject.put("token", mPreferenceManager.getString("session_token", ""));
			jobject.put("group_id", groupId);
			jobject.put("users", new JSONArray(selectedUsers));
			
			try
			{
				jobject.put("mobile_version",mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			}
			catch (PackageManager.NameNotFoundException | JSONException e)
			{
				e.printStackTrace();
			}

			Log.w(TAG, "Sending requestGroupSendInvite message to server: " + jobject.toString());

			mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(parameterList), jobject, new Response.Listener<JSONObject>()
			{
				@Override
				public void onResponse(JSONObject response)
				{
					if(response != null)
					{
						Log.i(TAG, "Received requestGroupSendInvite message from server: " + response);

						if(validateServerMessage(response, "requestGroupSendInvite", true))
						{
							try 
							{
								// Same rule as in requestGroupEdit: a non-boolean "data" posts
								// nothing, a missing or false one posts the failure code.
								if(response.has("data") && response.getBoolean("data"))
								{
									EventBus.getDefault().post(new SystemEvent((short) 136));
								}
								else
								{
									EventBus.getDefault().post(new SystemEvent((short) 137));
								}
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
						}
						else
						{
							EventBus.getDefault().post(new SystemEvent((short) 137));
						}
					}
				}
			}, errorListener), false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void requestGroupPostCreate(String groupId, String description)
	{
		try
		{
			List<String> parameterList = new ArrayList<String>();
			
			parameterList.add("api/GroupConversations/CreateGroupInvitationPost");
			
			JSONObject jobject = new JSONObject();

			jobject.put("ts", System.currentTimeMillis());
			jobject.put("token", mPreferenceManager.getString("session_token", ""));
			jobject.put("group_id", groupId);
			jobject.put("description", description);
			
			try
			{
				jobject.put("mobile_version",mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			}
			catch (PackageManager.NameNotFoundException | JSONException e)
			{
				e.printStackTrace();
			}

			Log.w(TAG, "Sending requestGroupPostCreate message to server: " + jobject.toString());

			mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(parameterList), jobject, new Response.Listener<JSONObject>()
			{
				@Override
				public void onResponse(JSONObject response)
				{
					if(response != null)
					{
						Log.i(TAG, "Received requestGroupPostCreate message from server: " + response);

						if(validateServerMessage(response, "requestGroupPostCreate", true))
						{
							// Success depends only on validation. The contents of "data" are never
							// read.
							EventBus.getDefault().post(new SystemEvent((short) 132));
						}
						else
						{
							EventBus.getDefault().post(new SystemEvent((short) 133));
						}
					}
				}
			}, errorListener), false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Loads one group's details as a ChatConversationItem. On any failure it posts the same code
	 * used when group creation fails.
	 */
	public void requestGroupInfo(final String groupId)
	{
		try
		{
			List<String> parameterList = new ArrayList<String>();
			
			parameterList.add("api/GroupConversations/GetGroupInfo");
			
			JSONObject jobject = new JSONObject();

			jobject.put("ts", System.currentTimeMillis());
			jobject.put("token", mPreferenceManager.getString("session_token", ""));
			jobject.put("group_id", groupId);
			
			try
			{
				jobject.put("mobile_version",mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			}
			catch (PackageManager.NameNotFoundException | JSONException e)
			{
				e.printStackTrace();
			}

			Log.w(TAG, "Sending requestGroupInfo message to server: " + jobject.toString());

			mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(parameterList), jobject, new Response.Listener<JSONObject>()
			{
				@Override
				public void onResponse(JSONObject response)
				{
					if(response != null)
					{
						Log.i(TAG, "Received requestGroupInfo message from server: " + response);

						if(validateServerMessage(response, "requestGroupInfo", true))
						{
							try
							{
								if(response.has("data"))
								{
									JSONObject group = response.getJSONObject("data");
									
									Gson gson = new Gson();
									
									EventBus.getDefault().post(gson.fromJson(group.toString(), ChatConversationItem.class));
									
									// This return keeps the fallback below from running after a
									// successful parse. Without it, every success would also post
									// the failure event.
									return;
								}
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
						}
						
						// Reached when validation fails, when "data" is absent, or when parsing
						// throws, for example because "data" is null or not an object. Each
						// non-null response therefore yields exactly one event.
						EventBus.getDefault().post(new SystemEvent((short) 131));
					}
				}
			}, errorListener), false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Fetches members from the same endpoint as requestGroupMemberList and differs only in the
	 * counts it reports.
	 */
	public void requestGroupMembers(final String groupId)
	{
		try
		{
			List<String> parameterList = new ArrayList<String>();
			
			parameterList.add("api/GroupConversations/GetGroupMembers");
			
			JSONObject jobject = new JSONObject();

			jobject.put("ts", System.currentTimeMillis());
			jobject.put("token", mPreferenceManager.getString("session_token", ""));
			jobject.put("group_id", groupId);
			
			//gps_location
			JSONObject gpsLocationJSON = new JSONObject();
			
			Location latestLoc = getLocationManager().getLocation();
			
	        if(latestLoc != null)
	        {
				gpsLocationJSON.put("latitude", latestLoc.getLatitude());
				gpsLocationJSON.put("longitude", latestLoc.getLongitude());
	        }
	        else
	        {
	        	gpsLocationJSON.put("latitude", mPreferenceManager.getString("latitude", ""));
				gpsLocationJSON.put("longitude", mPreferenceManager.getString("longitude", ""));
	        }
	        
	        jobject.put("gps_location", gpsLocationJSON);

			try
			{
				jobject.put("mobile_version",mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			}
			catch (PackageManager.NameNotFoundException | JSONException e)
			{
				e.printStackTrace();
			}

			Log.w(TAG, "Sending requestGroupMembers message to server: " + jobject.toString());

			mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(parameterList), jobject, new Response.Listener<JSONObject>()
			{
				@Override
				public void onResponse(JSONObject response)
				{
					if(response != null)
					{
						Log.i(TAG, "Received requestGroupMembers message from server: " + response);

						if(validateServerMessage(response, "requestGroupMembers", true))
						{
							try 
							{
								if(response.has("data") && !response.isNull("data"))
								{
									JSONArray profileListJa = response.getJSONArray("data");
									Gson gson = new Gson();
									List<ProfileItem> profiles = new ArrayList<ProfileItem>();
									ProfileItem[] historyItemList = gson.fromJson(profileListJa.toString(), ProfileItem[].class);

									profiles = Arrays.asList(historyItemList);
									
									// This uses the same endpoint as requestGroupMemberList, but
									// the event always reports one page and 50 results, whatever
									// the list size. A subscriber that needs the real count has to
									// take the list's size.
									EventBus.getDefault().post(new Profiles(profiles, false, false, 1, 50, (short) 12));
								}
								else
								{
									EventBus.getDefault().post(new Profiles(new ArrayList<ProfileItem>(), true, false, 0, 0, (short) 12));
								}
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
						}
					}
				}
			}, errorListener), false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Fetches current members and pending members of a group in one call.
	 */
	public void requestGroupParticipants(String groupId)
	{
		try
		{
			List<String> parameterList = new ArrayList<String>();
			
			parameterList.add("api/GroupConversations/GetGroupParticipants");
			
			JSONObject jobject = new JSONObject();

			jobject.put("ts", System.currentTimeMillis());
			jobject.put("token", mPreferenceManager.getString("session_token", ""));
			jobject.put("group_id", groupId);
			
			//gps_location
			JSONObject gpsLocationJSON = new JSONObject();
			
			Location latestLoc = getLocationManager().getLocation();
			
	        if(latestLoc != null)
	        {
				gpsLocationJSON.put("latitude", latestLoc.getLatitude());
				gpsLocationJSON.put("longitude", latestLoc.getLongitude());
	        }
	        else
	        {
	        	gpsLocationJSON.put("latitude", mPreferenceManager.getString("latitude", ""));
				gpsLocationJSON.put("longitude", mPreferenceManager.getString("longitude", ""));
	        }
	        
	        jobject.put("gps_location", gpsLocationJSON);

			try
			{
				jobject.put("mobile_version",mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			}
			catch (PackageManager.NameNotFoundException | JSONException e)
			{
				e.printStackTrace();
			}

			Log.w(TAG, "Sending requestGroupParticipants message to server: " + jobject.toString());

			mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(parameterList), jobject, new Response.Listener<JSONObject>()
			{
				@Override
				public void onResponse(JSONObject response)
				{
					if(response != null)
					{
						Log.i(TAG, "Received requestGroupParticipants message from server: " + response);

						if(validateServerMessage(response, "requestGroupParticipants", true))
						{
							try 
							{
								// Members and pendings go out as two separate Profiles events with
								// different codes, members first. Either list may be absent. If
								// both are absent, or "data" is missing or null, no event is
								// posted at all.
								if(response.has("data") && !response.isNull("data"))
								{
									JSONObject groupMembers = response.getJSONObject("data");
									Gson gson = new Gson();
									
									List<ProfileItem> profiles = new ArrayList<ProfileItem>();
									
									if(groupMembers.has("members") && !groupMembers.isNull("members"))
									{
										ProfileItem[] historyItemList = gson.fromJson(groupMembers.getJSONArray("members").toString(), ProfileItem[].class);
	
										profiles = Arrays.asList(historyItemList);
										
										EventBus.getDefault().post(new Profiles(profiles, false, false, 1, 50, (short) 13));
									}
									
									if(groupMembers.has("pendings") && !groupMembers.isNull("pendings"))
									{
										ProfileItem[] historyItemList = gson.fromJson(groupMembers.getJSONArray("pendings").toString(), ProfileItem[].class);
	
										profiles = Arrays.asList(historyItemList);
										
										EventBus.getDefault().post(new Profiles(profiles, false, false, 1, 50, (short) 14));
									}
								}
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
						}
					}
				}
			}, errorListener), false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

   /*
    * Each request method builds a POST body with ts, token, mobile_version and its own fields, queues
    * it through mRestDataManager and reports results only by posting on the default EventBus. No
    * method returns data or throws to the caller.
    */

   /**
    * Fetches the media of a group for the given timestamp and posts them as a List of GroupMedia.
    */
   public void requestGroupMedias(String groupId, String timestamp) {
        try {
            List<String> url = new ArrayList<>();
            url.add("api/GroupConversations/GetGroupMedias");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            // When no session token is stored the request is still sent, with the default value as
            // its token.
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            // org.json removes a key when put is given null, so a null groupId or timestamp leaves
            // that key out of the body.
            jsonObject.put("group_id", groupId);
            jsonObject.put("timestamp", timestamp);

            try {
                // Reading the version name has its own try so that a failure only drops
                // mobile_version; the request is still built and queued without it.
                PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String mobileVersion = pinfo.versionName;
                jsonObject.put("mobile_version", mobileVersion);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // The session token is kept out of the log
            JSONObject logObject = new JSONObject(jsonObject.toString());
            // Removal is done on a copy parsed from the serialized body, so the queued jsonObject
            // still carries the token; removing it from jsonObject would send the request without
            // one.
            logObject.remove("token");
            Log.w(TAG, "Sending requestGroupMedias message to server: " + logObject.toString());
            // Only a successful response reaches this listener; network and HTTP failures go to
            // errorListener instead.
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(url), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestGroupMedias message from server: " + response);
                        // When validation fails nothing is posted, so subscribers get no event for
                        // a rejected request.
                        if (validateServerMessage(response, "requestGroupMedias", true)) {
                            try {
                                if (response.has("data")) {
                                    JSONObject dataObject = response.getJSONObject("data");
                                    // The isNull check guards against a JSON null, which would
                                    // make getJSONArray throw; an empty array still posts an empty
                                    // list.
                                    if (dataObject.has("group_medias") && !dataObject.isNull("group_medias")) {
                                        JSONArray array = dataObject.getJSONArray("group_medias");
                                        // Arrays.asList gives a fixed-size list, so subscribers
                                        // cannot add or remove items. EventBus dispatches by type,
                                        // so every subscriber taking a List receives this event.
                                        List<GroupMedia> groupMediaList = Arrays.asList(new Gson().fromJson(array.toString(), GroupMedia[].class));
                                        EventBus.getDefault().post(groupMediaList);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener), false);
        } catch (Exception e) {
            // Any exception while building the body, for instance a null mPreferenceManager or
            // mContext, is only printed, and no request is queued.
            e.printStackTrace();
        }
    }


    /**
     * Sends a join request for a group from a feed item; the result is only validated and no event
     * is posted.
     */
    public void requestGroupJoin(String groupId, String feedItemId) {
        try {
            List<String> url = new ArrayList<>();
            url.add("api/GroupConversations/SendGroupJoinRequest");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("group_id", groupId);
            jsonObject.put("feeditem_id", feedItemId);

            try {
                PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String mobileVersion = pinfo.versionName;
                jsonObject.put("mobile_version", mobileVersion);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // The session token is kept out of the log
            JSONObject logObject = new JSONObject(jsonObject.toString());
            logObject.remove("token");
            Log.w(TAG, "Sending requestGroupJoin message to server: " + logObject.toString());
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(url), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestGroupJoin message from server: " + response);
                        // The validation result is ignored; callers learn of success or failure
                        // only through whatever validateServerMessage does itself.
                        validateServerMessage(response, "requestGroupJoin", true);
                    }
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server to toggle muting of group notifications; send_push_notification is passed as
     * given.
     */
    public void requestGroupMuteToggle(String groupId, boolean sendPush) {
        try {
            List<String> url = new ArrayList<>();
            url.add("api/GroupConversations/ToggleMuteGroupNotifications");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("group_id", groupId);
            jsonObject.put("send_push_notification", sendPush);

            try {
                PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String mobileVersion = pinfo.versionName;
                jsonObject.put("mobile_version", mobileVersion);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // The session token is kept out of the log
            JSONObject logObject = new JSONObject(jsonObject.toString());
            logObject.remove("token");
            Log.w(TAG, "Sending requestGroupMuteToggle message to server: " + logObject.toString());
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(url), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestGroupMuteToggle message from server: " + response);
                        validateServerMessage(response, "requestGroupMuteToggle", true);
                    }
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes a group and posts SystemEvent 78 once the server response validates.
     */
    public void requestGroupClose(String groupId) {
        try {
            List<String> url = new ArrayList<>();
            url.add("api/GroupConversations/CloseGroup");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("group_id", groupId);

            try {
                PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String mobileVersion = pinfo.versionName;
                jsonObject.put("mobile_version", mobileVersion);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // The session token is kept out of the log
            JSONObject logObject = new JSONObject(jsonObject.toString());
            logObject.remove("token");
            Log.w(TAG, "Sending requestGroupClose message to server: " + logObject.toString());
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(url), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestGroupClose message from server: " + response);
                        if (validateServerMessage(response, "requestGroupClose", true)) {
                            // The event carries no group id, so subscribers cannot tell which
                            // group was closed from the event alone.
                            EventBus.getDefault().post(new SystemEvent((short) 78));
                        }
                    }
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves a group and posts SystemEvent 76 once the server response validates.
     */
    public void requestGroupLeave(String groupId) {
        try {
            List<String> url = new ArrayList<>();
            url.add("api/GroupConversations/LeaveGroup");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("group_id", groupId);

            try {
                PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String mobileVersion = pinfo.versionName;
                jsonObject.put("mobile_version", mobileVersion);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // The session token is kept out of the log
            JSONObject logObject = new JSONObject(jsonObject.toString());
            logObject.remove("token");
            Log.w(TAG, "Sending requestGroupLeave message to server: " + logObject.toString());
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(url), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestGroupLeave message from server: " + response);
                        if (validateServerMessage(response, "requestGroupLeave", true)) {
                            EventBus.getDefault().post(new SystemEvent((short) 76));
                        }
                    }
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pulls updates and posts them as one UpdateItem parsed from data.
     */
    public void requestUpdates() {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/Core/PullUpdates");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));

            try {
                PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String mobileVersion = pinfo.versionName;
                jsonObject.put("mobile_version", mobileVersion);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(url), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestUpdates message from server: " + response);
                        if (validateServerMessage(response, "requestUpdates", true)) {
                            try {
                                // Unlike most other handlers there is no isNull check; a JSON-null
                                // data makes getJSONObject throw, and nothing is posted.
                                if (response.has("data")) {
                                    JSONObject dataObject = response.getJSONObject("data");
                                    // Gson fills the fields it knows and leaves the rest at their
                                    // defaults, so missing keys do not fail the parse.
                                    UpdateItem updateItem = new Gson().fromJson(dataObject.toString(), UpdateItem.class);
                                    EventBus.getDefault().post(updateItem);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads notifications, with the profile viewers on the first page as well; isPaged is carried
     * into the posted Notifications.
     */
    public void requestNotifications(String timestamp, boolean isPaged) {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/Notifications/GetNotifications");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            // A null or empty timestamp leaves the key out entirely, which requests the first
            // page.
            if (!TextUtils.isEmpty(timestamp))
                jsonObject.put("timestamp", timestamp);

            try {
                PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String mobileVersion = pinfo.versionName;
                jsonObject.put("mobile_version", mobileVersion);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(url), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestNotifications message from server: " + response);
                        if (validateServerMessage(response, "requestNotifications", true)) {
                            try {
                                if (response.has("data")) {
                                    Gson gson = new Gson();
                                    JSONObject rootObject = response.getJSONObject("data");
                                    if (rootObject.has("notifications") && !rootObject.isNull("notifications")) {
                                        JSONArray notificationsArray = rootObject.getJSONArray("notifications");
                                        LinkedList<NotificationItem> notificationsList = new LinkedList<>();
                                        // The copy into a LinkedList makes the list resizable,
                                        // unlike the fixed-size list from Arrays.asList.
                                        notificationsList = new LinkedList<>(Arrays.asList(gson.fromJson(notificationsArray.toString(), NotificationItem[].class)));
                                        // Convert each item to the user readable format; a failing item is skipped
                                        for (NotificationItem item : notificationsList
                                                ) {
                                            // A failing item stays in the list in its unconverted
                                            // form; only its conversion is skipped, so subscribers
                                            // can receive a mix of converted and unconverted
                                            // items.
                                            try {
                                                convertToReadable(item);
                                            } catch (Exception e){
                                                Log.e(TAG, "Error converting notification item - " + item.toString());
                                                e.printStackTrace();
                                            }
                                        }

                                        // An empty notifications array still posts a Notifications
                                        // event, letting subscribers clear their list; the isPaged
                                        // flag tells them whether to append or replace.
                                        Notifications notifications = new Notifications(notificationsList);
                                        notifications.setIsPaged(isPaged);
                                        EventBus.getDefault().post(notifications);
                                    }
                                    // Profile viewers are read only on the first, non-paged load;
                                    // paged loads post nothing for them, so subscribers keep the
                                    // profiles they already have.
                                    if (!isPaged) {
                                        if (rootObject.has("profile_viewers") && !rootObject.isNull("profile_viewers")) {
                                            JSONArray array = rootObject.getJSONArray("profile_viewers");
                                            LinkedList<ProfileItem> profileItemLinkedList = new LinkedList<>();
                                            profileItemLinkedList = new LinkedList<>(Arrays.asList(gson.fromJson(array.toString(), ProfileItem[].class)));
                                            // getInt throws if total_profile_views is missing, and
                                            // the outer catch then drops only the profiles event,
                                            // because the notifications event has already been
                                            // posted.
                                            Profiles profiles = new Profiles(profileItemLinkedList, false, false, 0, rootObject.getInt("total_profile_views"), (short) 15);
                                            EventBus.getDefault().post(profiles);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks notifications read for the given timestamp, which is sent under the key date.
     */
    public void requestMarkNotificationsRead(String timestamp) {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/Notifications/MarkNotificationAsRead");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("date", timestamp);

            try {
                PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String mobileVersion = pinfo.versionName;
                jsonObject.put("mobile_version", mobileVersion);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(url), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestMarkNotificationsRead message from server: " + response);
                        validateServerMessage(response, "requestMarkNotificationsRead", true);
                    }
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports an ad impression; the response is only validated and nothing is posted.
     */
    public void requestAdserverImpression(String adId) {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/AdServer/Imp");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("ad_id", adId);

            try {
                PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String mobileVersion = pinfo.versionName;
                jsonObject.put("mobile_version", mobileVersion);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(url), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestAdserverImpression message from server: " + response);
                        validateServerMessage(response, "requestAdserverImpression", true);
                    }
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports an ad click; the response is only validated and nothing is posted.
     */
    public void requestAdserverClick(String adId) {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/AdServer/Clk");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("ad_id", adId);

            try {
                PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String mobileVersion = pinfo.versionName;
                jsonObject.put("mobile_version", mobileVersion);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(url), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestAdserverClick message from server: " + response);
                        validateServerMessage(response, "requestAdserverClick", true);
                    }
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Searches hashtags by prefix; pageNumber and pageSize are sent as given, without range checks
     * here.
     */
    public void requestHashtagSearch(String prefix, int pageNumber, int pageSize) {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/Hashtag/SearchHashtags");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("prefix", prefix);
            jsonObject.put("page_number", pageNumber);
            jsonObject.put("page_size", pageSize);

            try {
                PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String mobileVersion = pinfo.versionName;
                jsonObject.put("mobile_version", mobileVersion);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(url), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestHashtagSearch message from server: " + response);
                        if (validateServerMessage(response, "requestHashtagSearch", true)) {
                            try {
                                // Here data is expected as an array, unlike the object the other
                                // endpoints return; an object or other type throws in getJSONArray
                                // and is only printed.
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONArray dataArray = response.getJSONArray("data");
                                    Gson gson = new Gson();
                                    // Results are posted as a Moments wrapping a resizable
                                    // LinkedList of MomentItem.
                                    Moments items = new Moments(new LinkedList<>(Arrays.asList(gson.fromJson(dataArray.toString(), MomentItem[].class))));
                                    EventBus.getDefault().post(items);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the hashtag lists and posts them as one HashtagLists parsed from data.
     */
    public void requestHashtagList() {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/Hashtag/GetHashtagsList2");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));

            try {
                PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String mobileVersion = pinfo.versionName;
                jsonObject.put("mobile_version", mobileVersion);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(url), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestHashtagSearch message from server: " + response);
                        if (validateServerMessage(response, "requestHashtagSearch", true)) {
                            try {
                                // A JSON-null data throws in getJSONObject and is only printed, so
                                // no event is posted.
                                if (response.has("data")) {
                                    JSONObject dataObject = response.getJSONObject("data");
                                    HashtagLists hashtagLists = new Gson().fromJson(dataObject.toString(), HashtagLists.class);
                                    EventBus.getDefault().post(hashtagLists);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches details of one hashtag and posts them as a MomentItem, or SystemEvent 75 when the
     * server sends no data.
     */
    public void requestHashtagDetails(String hashtag) {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/Hashtag/GetHashtagDetails");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("hashtag", hashtag);

            try {
                PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String mobileVersion = pinfo.versionName;
                jsonObject.put("mobile_version", mobileVersion);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(url), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestHashtagDetails message from server: " + response);
                        if (validateServerMessage(response, "requestHashtagDetails", true)) {
                            try {
                                // Only a missing or JSON-null data posts SystemEvent 75; a data
                                // value that is not an object throws in getJSONObject and posts
                                // nothing at all.
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject detailsObject = response.getJSONObject("data");
                                    MomentItem item = new Gson().fromJson(detailsObject.toString(), MomentItem.class);
                                    EventBus.getDefault().post(item);
                                } else {
                                    EventBus.getDefault().post(new SystemEvent((short) 75));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/*
	 * Sends the app's requests to the server and reports every result by posting objects or
	 * SystemEvent codes on the default EventBus. Each method returns before any response arrives, and
	 * most exceptions are printed and swallowed rather than thrown to the caller.
	 */

	public void requestRemoveMyTag(String contentId, final int position, final int contentType) {

		try {
			List<String> urlParams = new ArrayList<String>();
			urlParams.add("API/Core/RemoveUserTag");

			JSONObject paramsJsonObject = new JSONObject();
			paramsJsonObject.put("ts", System.currentTimeMillis());
			// With no stored session, an empty token is sent and the request still goes out.
			paramsJsonObject.put("token", mPreferenceManager.getString("session_token", ""));
			paramsJsonObject.put("content_id", contentId);
			paramsJsonObject.put("content_type", contentType);

			try {
				// If the version lookup fails, mobile_version is left out and the request is still
				// sent.
				PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				paramsJsonObject.put("mobile_version", pInfo.versionName);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			// method 1 = POST
			JsonObjectRequest serverRequest = new JsonObjectRequest(1, buildURL(urlParams),
				paramsJsonObject, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {

						if (response != null) {
							Log.i(TAG, "Received requestHashtagDetails message from server: " + response);

							if (validateServerMessage(response, "requestHashtagDetails", true)) {

								try {
									if (response.has("data") && !response.isNull("data")) {
										// contentType and position are the caller's values
										// captured at request time, returned with the server's
										// data so the receiver can locate the item.
										EventBus.getDefault().post(new TagRemove(contentType, position,
											response.getString("data")));
									}

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}, errorListener);

			mRestDataManager.addRequestToQueue(serverRequest, false);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void requestSearchProfiles(String searchKeywords, final int pageNum) {
		try {
			List<String> urlParams = new ArrayList<String>();
			urlParams.add("api/Search/SearchProfiles");

			JSONObject paramsJsonObject = new JSONObject();
			paramsJsonObject.put("ts", System.currentTimeMillis());
			paramsJsonObject.put("token", mPreferenceManager.getString("session_token", ""));
			paramsJsonObject.put("search_text", searchKeywords);
			paramsJsonObject.put("page_number", pageNum);

			JSONObject gpsLocationObject = new JSONObject();
			Location mCurrentLocation = getLocationManager().getLocation();
			if (mCurrentLocation != null) {
				gpsLocationObject.put("latitude", mCurrentLocation.getLatitude());
				gpsLocationObject.put("longitude", mCurrentLocation.getLongitude());

			} else {
				// Without a current fix, the stored coordinates are sent as strings, and as empty
				// strings if none were stored. The server can therefore receive numbers or strings
				// under the same keys.
				gpsLocationObject.put("latitude", (mPreferenceManager.getString("latitude", "")));
				gpsLocationObject.put("longitude", (mPreferenceManager.getString("longitude", "")));
			}
			paramsJsonObject.put("gps_location", gpsLocationObject);

			try {
				PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				paramsJsonObject.put("mobile_version", pInfo.versionName);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			// the session token is kept out of the log
			JSONObject loggedParams = new JSONObject(paramsJsonObject.toString());
			loggedParams.remove("token");
			Log.w(TAG, "Sending requestSearchProfiles message to server: " + loggedParams.toString());
			JsonObjectRequest serverRequest = new JsonObjectRequest(1, buildURL(urlParams),
				paramsJsonObject, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {

						if (response != null) {
							Log.i(TAG, "Received requestSearchProfiles message from server: " + response);

							if (validateServerMessage(response, "requestSearchProfiles", true)) {

								try {
									// Here a JSON null data is skipped. The moments and groups
									// searches only check has("data"), so for them a null data
									// makes getJSONArray throw, which is caught, and no
									// SearchResults is posted.
									if (response.has("data") && !response.isNull("data")) {

										JSONArray mArray = response.getJSONArray("data");
										List<ProfileItem> mComments = new ArrayList<ProfileItem>();
										Gson gson = new Gson();
										// Arrays.asList returns a fixed-size list backed by the
										// parsed array, replacing the empty ArrayList above.
										// Receivers of SearchResults cannot add to it or remove
										// from it.
										mComments = Arrays.asList(gson.fromJson(mArray.toString(),
											ProfileItem[].class));

										SearchResults searchResults = new SearchResults();
										searchResults.addProfiles(mComments);
										// pageNum is the value captured when the request was made,
										// so subscribers can tell which page a result belongs to.
										searchResults.setPageNum(pageNum);
										EventBus.getDefault().post(searchResults);
									}

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}, errorListener);

			mRestDataManager.addRequestToQueue(serverRequest, false);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void requestSearchMoments(String searchKeywords, final int pageNum) {
		try {
			List<String> urlParams = new ArrayList<String>();
			urlParams.add("api/Search/SearchMoments");

			JSONObject paramsJsonObject = new JSONObject();
			paramsJsonObject.put("ts", System.currentTimeMillis());
			paramsJsonObject.put("token", mPreferenceManager.getString("session_token", ""));
			paramsJsonObject.put("search_text", searchKeywords);
			paramsJsonObject.put("page_number", pageNum);

			JSONObject gpsLocationObject = new JSONObject();
			Location mCurrentLocation = getLocationManager().getLocation();
			if (mCurrentLocation != null) {
				gpsLocationObject.put("latitude", mCurrentLocation.getLatitude());
				gpsLocationObject.put("longitude", mCurrentLocation.getLongitude());

			} else {
				gpsLocationObject.put("latitude", (mPreferenceManager.getString("latitude", "")));
				gpsLocationObject.put("longitude", (mPreferenceManager.getString("longitude", "")));
			}
			paramsJsonObject.put("gps_location", gpsLocationObject);

			try {
				PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				paramsJsonObject.put("mobile_version", pInfo.versionName);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			// the session token is kept out of the log
			JSONObject loggedParams = new JSONObject(paramsJsonObject.toString());
			loggedParams.remove("token");
			Log.w(TAG, "Sending requestSearchMoments message to server: " + loggedParams.toString());
			JsonObjectRequest serverRequest = new JsonObjectRequest(1, buildURL(urlParams),
				paramsJsonObject, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {

						if (response != null) {
							Log.i(TAG, "Received requestSearchMoments message from server: " + response);

							if (validateServerMessage(response, "requestSearchMoments", true)) {

								try {
									if (response.has("data")) {
										JSONArray mArray = response.getJSONArray("data");
										List<MomentItem> mComments = new ArrayList<MomentItem>();
										Gson gson = new Gson();
										mComments = Arrays.asList(gson.fromJson(mArray.toString(),
											MomentItem[].class));
										SearchResults searchResults = new SearchResults();
										searchResults.addMoments(mComments);
										searchResults.setPageNum(pageNum);
										EventBus.getDefault().post(searchResults);
									}

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}, errorListener);

			mRestDataManager.addRequestToQueue(serverRequest, false);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void requestSearchGroups(String searchKeywords, final int pageNum) {
		try {
			List<String> urlParams = new ArrayList<String>();
			urlParams.add("api/Search/SearchGroups");

			JSONObject paramsJsonObject = new JSONObject();
			paramsJsonObject.put("ts", System.currentTimeMillis());
			paramsJsonObject.put("token", mPreferenceManager.getString("session_token", ""));
			paramsJsonObject.put("search_text", searchKeywords);
			paramsJsonObject.put("page_number", pageNum);

			JSONObject gpsLocationObject = new JSONObject();
			Location mCurrentLocation = getLocationManager().getLocation();
			if (mCurrentLocation != null) {
				gpsLocationObject.put("latitude", mCurrentLocation.getLatitude());
				gpsLocationObject.put("longitude", mCurrentLocation.getLongitude());

			} else {
				gpsLocationObject.put("latitude", (mPreferenceManager.getString("latitude", "")));
				gpsLocationObject.put("longitude", (mPreferenceManager.getString("longitude", "")));
			}
			paramsJsonObject.put("gps_location", gpsLocationObject);

			try {
				PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				paramsJsonObject.put("mobile_version", pInfo.versionName);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			// the session token is kept out of the log
			JSONObject loggedParams = new JSONObject(paramsJsonObject.toString());
			loggedParams.remove("token");
			Log.w(TAG, "Sending requestSearchGroups message to server: " + loggedParams.toString());
			JsonObjectRequest serverRequest = new JsonObjectRequest(1, buildURL(urlParams),
				paramsJsonObject, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {

						if (response != null) {
							Log.i(TAG, "Received requestSearchGroups message from server: " + response);

							if (validateServerMessage(response, "requestSearchGroups", true)) {

								try {
									if (response.has("data")) {
										JSONArray mArray = response.getJSONArray("data");
										List<GroupSuggestion> mComments = new ArrayList<GroupSuggestion>();
										Gson gson = new Gson();
										mComments = Arrays.asList(gson.fromJson(mArray.toString(),
											GroupSuggestion[].class));
										SearchResults searchResults = new SearchResults();
										searchResults.addGroups(mComments);
										searchResults.setPageNum(pageNum);
										EventBus.getDefault().post(searchResults);
									}

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}, errorListener);

			mRestDataManager.addRequestToQueue(serverRequest, false);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void requestUploadMetadata(final short mediaUploadType) {
		try {
			List<String> urlParams = new ArrayList<String>();
			urlParams.add("api/Upload/GetUploadMetadata");

			JSONObject paramsJsonObject = new JSONObject();
			paramsJsonObject.put("ts", System.currentTimeMillis());
			paramsJsonObject.put("token", mPreferenceManager.getString("session_token", ""));
			paramsJsonObject.put("type", mediaUploadType);

			try {
				PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				paramsJsonObject.put("mobile_version", pInfo.versionName);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			// the session token is kept out of the log
			JSONObject loggedParams = new JSONObject(paramsJsonObject.toString());
			loggedParams.remove("token");
			Log.w(TAG, "Sending requestUploadMetadata message to server: " + loggedParams.toString());
			JsonObjectRequest serverRequest = new JsonObjectRequest(1, buildURL(urlParams),
				paramsJsonObject, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {

						if (response != null) {
							Log.i(TAG, "Received requestUploadMetadata message from server: " + response);

							if (validateServerMessage(response, "requestUploadMetadata", true)) {

								try {
									if (response.has("data")) {
										JSONObject dataObject = response.getJSONObject("data");
										Gson gson = new Gson();
										UploadMetadata uploadMetadataResult = gson.fromJson(dataObject.toString(), UploadMetadata.class);
										EventBus.getDefault().post(uploadMetadataResult);
										return;
									}

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						// Reached when no metadata came back; the return above skips it.
						EventBus.getDefault().post(new SystemEvent((short) 191));
					}
				}, errorListener);

			mRestDataManager.addRequestToQueue(serverRequest, false);

		} catch (Exception e) {
			e.printStackTrace();
			EventBus.getDefault().post(new SystemEvent((short) 191));
		}
	}

	public void requestUploadBegin() {
		OkHttpClient client = mRestDataManager.getOKHttpClient();
		Callback mRequestAccountDataResult = new Callback() {

			@Override
			public void onResponse(com.squareup.okhttp.Response response) throws IOException {

				try {
					// isSuccessful already accepts any 2xx. The extra check means only 200 counts,
					// and any other 2xx code is reported as 53.
					if (response.isSuccessful() && response.code() == 200) {
						JSONObject json = new JSONObject(response.body().string());
						Log.w(TAG, "Received requestUploadBegin message from server, file_id=" + json.getJSONObject("data").getString("file_id"));

						// A response without data is reported as 53, the same as an HTTP or parse
						// failure.
						if (json.has("data")) {
							JSONObject dataObject = json.getJSONObject("data");

							// A missing or JSON-null chunk_size_kb keeps the previous buffer size
							// rather than resetting it to the default.
							if (dataObject.has("chunk_size_kb") && !dataObject.isNull("chunk_size_kb")) {
								maxBufferSize = dataObject.getInt("chunk_size_kb") * 1024;
							}

							EventBus.getDefault().post(new SystemEvent((short) 52, dataObject.getString("file_id")));

						} else {
							EventBus.getDefault().post(new SystemEvent((short) 53));
						}

					} else {
						EventBus.getDefault().post(new SystemEvent((short) 53));
					}
				} catch (JSONException e) {
					EventBus.getDefault().post(new SystemEvent((short) 53));
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(com.squareup.okhttp.Request request, IOException e) {
				// Network failures and bad responses both end in 53, so subscribers cannot tell
				// them apart.
				EventBus.getDefault().post(new SystemEvent((short) 53));
			}
		};

		List<String> urlParams = new ArrayList<String>();
		urlParams.add("Upload/UploadChunkHandler.ashx");

		String versionName = "";
		// Unlike the JSON requests, a failed lookup here still sends mobile_version, as an empty
		// string.
		try {
			PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		RequestBody formBody = new FormEncodingBuilder()
			.add("op", "BeginFileUpload")
			.add("token", mPreferenceManager.getString("session_token", ""))
			.add("mobile_version", versionName)
			.build();

		com.squareup.okhttp.Request requestStartUpload = new com.squareup.okhttp.Request.Builder()
			.url(buildUploadURL(urlParams))
			.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
			.addHeader("HTTP_ACCEPT", "application/json")
			.post(formBody)
			.build();

		client.newCall(requestStartUpload).enqueue(mRequestAccountDataResult);
	}

	/**
	 * Short form for uploads that are not comments. Feed item, parent comment and classification
	 * go out as empty fields, and is_reply as "false".
	 */
	public void requestUploadEnd(File filePath, String text, String randomId, String mediaType, String relation,
		String friendsListCSV, String groupId, File tempFile, boolean isTempFile) {
		requestUploadEnd(filePath, text, randomId, mediaType, relation, friendsListCSV, null, null, null, groupId, tempFile, isTempFile, false);
	}

	/**
	 * is_reply is driven by isGroupComment, and is_compressed by isTempFile.
	 */
	public void requestUploadEnd(File filePath, String text, String randomId, String mediaType, String relation,
		String friendsListCSV, String feeditemId, String parentCommentUid, String classification, String groupId, File tempFile, boolean isTempFile, boolean isGroupComment) {
		OkHttpClient client = mRestDataManager.getOKHttpClient();
		// setReadTimeout changes the client object itself, so the 60 s read timeout stays for
		// every later call made through this same client, not only this one.
		client.setReadTimeout(60, TimeUnit.SECONDS);
		Callback mCallbackEndUpload = new Callback() {

			@Override
			public void onResponse(com.squareup.okhttp.Response response) throws IOException {
				Log.w(TAG, "onResponse = " + response);
				try {
					if (response.isSuccessful() && response.code() == 200) {
						JSONObject json = new JSONObject(response.body().string());
						if (validateServerMessage(json, "requestUploadEnd", false)) {
							if (json.has("data")) {
								JSONArray dataArray = json.getJSONArray("data");

								// relation must be non-null here, since equals is called on it.
								// Any relation not listed below falls to the last branch, which
								// expects an object with id and message_id at index 0.
								if (relation.equals("post")) {
									// For "post" the feed item must be at index 1 of data. A
									// shorter array makes get(1) throw JSONException, which is
									// caught below and posts 57.
									FeedItem feedItem = new Gson().fromJson(dataArray.get(1).toString(), FeedItem.class);
									EventBus.getDefault().post(feedItem);
									EventBus.getDefault().post(new SystemEvent((short) 56, dataArray.length() >= 2 ? dataArray.get(1).toString() : null));

								} else if (relation.equals("profile-gallery") || relation.equals("profile-image")) {
									EventBus.getDefault().post(new SystemEvent((short) 56, (String) dataArray.get(0)));

								} else if (relation.equals("chat") || relation.equals("group-chat")) {
									EventBus.getDefault().post(new SystemEvent((short) 56, mediaType + "," + dataArray.getJSONObject(0).getString("id")));

								} else if (relation.equals("group-image")) {
									EventBus.getDefault().post(new SystemEvent((short) 56));

								} else if (relation.equals("comment")) {
									EventBus.getDefault().post(new SystemEvent((short) 56, dataArray.get(0).toString()));

								} else {
									JSONObject innerData = (JSONObject) dataArray.get(0);
									Log.w(TAG, "innerData = " + innerData);

									// Both id and message_id must be present and non-null.
									// Otherwise nothing is posted for this upload, neither 56 nor
									// 57.
									if (innerData != null && !innerData.isNull("id") && !innerData.isNull("message_id")) {
										String id = innerData.getString("id");
										String messageId = innerData.getString("message_id");
										EventBus.getDefault().post(new SystemEvent((short) 56, id + "," + messageId));
										facebookAnalyticsSendEvent("ImageUpload");
									}
								}
							}
						} else {
							Log.w(TAG, "json = " + json);
							EventBus.getDefault().post(new SystemEvent((short) 57));
						}
					} else {
						EventBus.getDefault().post(new SystemEvent((short) 57));
					}
				} catch (JsonSyntaxException e) {
					EventBus.getDefault().post(new SystemEvent((short) 57));
					e.printStackTrace();
				} catch (JSONException e) {
					EventBus.getDefault().post(new SystemEvent((short) 57));
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(com.squareup.okhttp.Request request, IOException e) {
				Log.w(TAG, "onFailure = " + e);
				// Network failure, non-200 status, failed validation and parse errors all end in
				// 57.
				EventBus.getDefault().post(new SystemEvent((short) 57));
			}
		};

		List<String> urlParams = new ArrayList<String>();
		urlParams.add("Upload/UploadChunkHandler.ashx");

		String versionName = "";
		try {
			PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// file_ext is taken from filePath, not from tempFile, even though tempFile is the file
		// whose bytes are sent. Null optional strings become empty fields, so every field is
		// always present.
		MultipartBuilder builder = new MultipartBuilder()
			.type(MultipartBuilder.FORM)
			.addPart(
				Headers.of("Content-Disposition", "form-data; name=\"op\""),
				RequestBody.create(null, "EndFileUpload"))
			.addPart(
				Headers.of("Content-Disposition", "form-data; name=\"token\""),
				RequestBody.create(null, mPreferenceManager.getString("session_token", "")))
			.addPart(
				Headers.of("Content-Disposition", "form-data; name=\"file_id\""),
				RequestBody.create(null, randomId))
			.addPart(
				Headers.of("Content-Disposition", "form-data; name=\"checksum\""),
				RequestBody.create(null, ""))
			.addPart(
				Headers.of("Content-Disposition", "form-data; name=\"file_ext\""),
				RequestBody.create(null, MimeTypeMap.getFileExtensionFromUrl(filePath.getPath())))
			.addPart(
				Headers.of("Content-Disposition", "form-data; name=\"media-type\""),
				RequestBody.create(null, mediaType))
			.addPart(
				Headers.of("Content-Disposition", "form-data; name=\"rel\""),
				RequestBody.create(null, relation))
			.addPart(
				Headers.of("Content-Disposition", "form-data; name=\"text\""),
				RequestBody.create(null, text == null ? "" : text))
			.addPart(
				Headers.of("Content-Disposition", "form-data; name=\"country\""),
				RequestBody.create(null, ""))
			.addPart(
				Headers.of("Content-Disposition", "form-data; name=\"cityID\""),
				RequestBody.create(null, ""))
			.addPart(
				Headers.of("Content-Disposition", "form-data; name=\"siteID\""),
				RequestBody.create(null, String.valueOf(1)))
			.addPart(
				Headers.of("Content-Disposition", "form-data; name=\"to_public_user_id\""),
				RequestBody.create(null, friendsListCSV == null ? "" : friendsListCSV))
			.addPart(
				Headers.of("Content-Disposition", "form-data; name=\"group_id\""),
				RequestBody.create(null, groupId == null ? "" : groupId))
			.addPart(
				Headers.of("Content-Disposition", "form-data; name=\"feeditem_id\""),
				RequestBody.create(null, feeditemId == null ? "" : feeditemId))
			.addPart(
				Headers.of("Content-Disposition", "form-data; name=\"parent_comment_id\""),
				RequestBody.create(null, parentCommentUid == null ? "" : parentCommentUid))
			.addPart(
				Headers.of("Content-Disposition", "form-data; name=\"feed_classification\""),
				RequestBody.create(null, classification == null ? "" : classification))
			.addPart(
				Headers.of("Content-Disposition", "form-data; name=\"is_reply\""),
				RequestBody.create(null, isGroupComment ? "true" : "false"))
			.addPart(
				Headers.of("Content-Disposition", "form-data; name=\"is_compressed\""),
				RequestBody.create(null, !isTempFile ? "false" : "true"))
			.addPart(
				Headers.of("Content-Disposition", "form-data; name=\"mobile_version\""),
				RequestBody.create(null, versionName));

		// The file part is attached only when tempFile exists and is a regular file. Otherwise
		// EndFileUpload is sent with no uploadedfile part at all. The file is always named
		// file.png, whatever its type.
		if (tempFile != null && tempFile.isFile()) {
			builder.addPart(
				Headers.of("Content-Disposition", "form-data; name=\"uploadedfile\";filename=\"file.png\""), RequestBody.create(null, tempFile)
			).build();
		}

		RequestBody multipartBody = builder.build();

		com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
			.url(buildUploadURL(urlParams))
			.header("Content-Type", "multipart/form-data;boundary=*****")
			.addHeader("Connection", "Keep-Alive")
			.addHeader("HTTP_ACCEPT", "application/json")
			.post(multipartBody)
			.build();

		client.newCall(request).enqueue(mCallbackEndUpload);
	}

    /*
     * Chunked and S3 uploads, upload notifications, share links and bitmap helpers, all using the one
     * static mContext shared by every instance.
     */

    //region REQUEST SERVER CALLS

    public void requestUploadFileChunked(File file, String fileid) {

        List<String> urlSegment = new ArrayList<>();
        urlSegment.add("Upload/UploadChunkHandler.ashx");

        String token = mPreferenceManager.getString("session_token", "");
        // Without a session token, 55 is posted and the file is never opened.
        if (TextUtils.isEmpty(token)) {
            EventBus.getDefault().post(new SystemEvent((short) 55));
            return;
        }

        try {
            Log.e(TAG, "Starting Http File Sending to URL file size=" + file.length() / 1024 + "kb");
            FileInputStream fileInputStream = new FileInputStream(file);
            OkHttpClient mOkHttpClient = this.mRestDataManager.getOKHttpClient();

            // create a buffer of maximum size
            int bytesAvailable = fileInputStream.available();

            // The buffer length is fixed by this first read and never grows. For a file under 1
            // MiB it is exactly the file size.
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
            byte[] buffer = new byte[bufferSize];

            // read file and write it into form...
            int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

            // If the version lookup fails, an empty mobile_version is sent and the upload still
            // goes ahead.
            String versionName = "";
            try {
                versionName = mContext.getPackageManager()
                        .getPackageInfo(mContext.getPackageName(), 0)
                        .versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Chunks are numbered from 1. attempt counts resends of the current chunk only.
            int chunk = 1;
            int attempt = 0;
            // a failed chunk is sent again; the buffer is refilled only after a chunk succeeds
            while (bytesRead > 0) {
                long tic = System.currentTimeMillis();
                RequestBody requestBody = new MultipartBuilder()
                        .type(MultipartBuilder.FORM)
                        .addPart(
                                Headers.of("Content-Disposition", "form-data; name=\"op\""),
                                RequestBody.create(null, "SendChunk"))

                        .addPart(
                                Headers.of("Content-Disposition", "form-data; name=\"token\""),
                                RequestBody.create(null, token))

                        .addPart(
                                Headers.of("Content-Disposition", "form-data; name=\"file_id\""),
                                RequestBody.create(null, fileid))

                        .addPart(
                                Headers.of("Content-Disposition", "form-data; name=\"mobile_version\""),
                                RequestBody.create(null, versionName))

                        .addPart(
                                Headers.of("Content-Disposition", "form-data; name=\"chunk_num\""),
                                RequestBody.create(null, String.valueOf(chunk)))

                        .addPart(
                                Headers.of("Content-Disposition", "form-data; name=\"uploadedfile\";filename=\"file.png\""),
                                RequestBody.create(null, buffer, 0, bytesRead))

                        .build();

                String boundary = "*****";
                com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
                        .url(buildUploadURL(urlSegment))
                        .header("Content-Type", "multipart/form-data;boundary=" + boundary)
                        .addHeader("Connection", "Keep-Alive")
                        .addHeader("HTTP_ACCEPT", "application/json")
                        .post(requestBody)
                        .build();

                Log.e(TAG, "Chunk " + chunk + " is written took " + (System.currentTimeMillis() - tic) / (1000) + " sec");

                // Execute the request
                com.squareup.okhttp.Response response = mOkHttpClient.newCall(request).execute();
                Log.e(TAG, "File Sent, " + "Response: " + String.valueOf(response.code()));
                // isSuccessful() alone accepts any 2xx code. Requiring exactly 200 sends other 2xx
                // replies down the HTTP-failure retry path.
                if (response.isSuccessful() && response.code() == 200) {
                    Log.e(TAG, "Response OK took " + (System.currentTimeMillis() - tic) / (1000) + " sec");
                    Log.i("Response ", response.toString());
                    Log.e(TAG, "took " + (System.currentTimeMillis() - tic) / (1000) + " sec");

                    String responseBody = response.body().string();
                    JSONObject json = new JSONObject(responseBody);
                    boolean succ = validateServerMessage(json, "SendingChunk", false);
                    if (!succ) {
                        Log.w(TAG, "json = " + json);
                        // A rejected chunk is resent up to twice, but attempt is shared with the
                        // HTTP-failure branch below, so one chunk is sent at most three times in
                        // all. For example, an HTTP failure followed by two rejections gives up on
                        // the third send.
                        if (attempt < 2) {
                            Log.i(TAG, "error sending chunk - retry");
                            attempt++;
                            continue;
                        }
                        Log.w(TAG, "error sending chunk - giving up");
                        EventBus.getDefault().post(new SystemEvent((short) 55));
                        fileInputStream.close();
                        return;
                    }
                } else {
                    // An HTTP failure allows one resend only while attempt is still 0. A rejected
                    // reply followed by an HTTP failure therefore gives up after two sends.
                    if (attempt < 1) {
                        Log.i(TAG, "error sending chunk - retry");
                        attempt++;
                        continue;
                    }
                    Log.w(TAG, "error sending chunk - giving up");
                    fileInputStream.close();
                    EventBus.getDefault().post(new SystemEvent((short) 55));
                    return;
                }
                // Only a successful chunk advances the stream, bumps chunk_num and resets attempt.
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                chunk++;
                attempt = 0;
            }

            fileInputStream.close();
            // This is also reached for an empty file. A zero-length buffer makes the first read
            // return 0, so no chunk is sent before 54 is posted.
            EventBus.getDefault().post(new SystemEvent((short) 54));

        } catch (final MalformedURLException e) {
            Log.e(TAG, "URL error: " + e.getMessage(), e);
            EventBus.getDefault().post(new SystemEvent((short) 55));
        } catch (final SocketTimeoutException e) {
            EventBus.getDefault().post(new SystemEvent((short) 55));
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(TAG, "IO error: " + e.getMessage(), e);
            EventBus.getDefault().post(new SystemEvent((short) 55));
        } catch (JSONException e) {
            EventBus.getDefault().post(new SystemEvent((short) 55));
            e.printStackTrace();
        }
    }

    public void uploadWithTransferUtility(final Story story, final UploadMetadata metadata) {
        Log.e(TAG, "Uploading file " + story.getFile().getName() + " size = " + story.getFile().length());
        BasicSessionCredentials sessionCredentials = new BasicSessionCredentials(metadata.getKey(), metadata.getSecret(), metadata.getToken());
        AWSConfiguration configuration = new AWSConfiguration(mContext);

        AmazonS3Client s3 = new AmazonS3Client(sessionCredentials);
        final TransferUtility transferUtility = TransferUtility.builder()
                .context(mContext.getApplicationContext())
                .awsConfiguration(configuration)
                .s3Client(s3)
                .build();

        // A thumbnail goes up only for media type 2 when the file exists. Its key shares the
        // story's path and file_id but ends in .jpg, while the video ends in .mp4.
        if (story.getMediaType() == 2 && story.getThumbnailFile() != null && story.getThumbnailFile().exists()) {
            TransferObserver thumbTransferObserver = transferUtility.upload(metadata.getBucket(), metadata.getPath() + metadata.getFile_id() + ".jpg", story.getThumbnailFile(), CannedAccessControlList.PublicRead);
            thumbTransferObserver.setTransferListener(new TransferListener() {

                @Override
                public void onStateChanged(int id, TransferState state) {
                    if (TransferState.COMPLETED == state) {
                        Log.e(TAG, "onStateChanged thumb " + "Transfer Completed");
                        // deleteOnExit only marks the file to be deleted when the process's VM
                        // terminates, not now.
                        story.getThumbnailFile().deleteOnExit();
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    Log.e(TAG, "THUMB ID:" + id + " bytesCurrent: " + bytesCurrent + " bytesTotal: " + bytesTotal + " " + (int) (((float) bytesCurrent / (float) bytesTotal) * 100) + "%");
                }

                @Override
                public void onError(int id, Exception ex) {
                    // A thumbnail failure is only logged and never stops the main upload or the
                    // story creation.
                    Log.e(TAG, "Thumb onError " + ex);

                }
            });
        }
        Log.e(TAG, "UPLOADING FILE - " + metadata.getPath() + metadata.getFile_id() + (story.getMediaType() == 2 ? ".mp4" : ".jpg"));
        TransferObserver transferObserver = transferUtility.upload(
                metadata.getBucket(),
                metadata.getPath() + metadata.getFile_id() + (story.getMediaType() == 2 ? ".mp4" : ".jpg"),
                story.getFile(), CannedAccessControlList.PublicRead);

        transferObserver.setTransferListener(new TransferListener() {
            // the transfer's last progress can arrive after its error: the error notice (same id) stays
            private boolean failed;

            @Override
            public void onStateChanged(int id, TransferState state) {
                Log.e(TAG, "onStateChanged " + "id= " + id + " state= " + state);
                if (TransferState.COMPLETED == state) {
                    // The story is created as soon as the main file completes, whether or not the
                    // thumbnail has finished.
                    requestCreateStory(story, id);
                    if (story.getFile() != null && story.getFile().exists()) {
                        story.getFile().deleteOnExit();
                    }
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // For example, 512 of 2048 bytes gives 25, and the notification shows 24.
                int progress = (int) (((float) bytesCurrent / (float) bytesTotal) * 100);
                // Subtracting one keeps the value at 0 or above, so it can never become the -1
                // that cancels the notification. A full transfer shows 99%, and 0% and 1% both
                // pass 0, which shows the snackbar each time.
                if (!failed) createUploadNotification(id, progress > 0 ? progress - 1 : 0);
                Log.e(TAG, "ID:" + id + " bytesCurrent: " + bytesCurrent + " bytesTotal: " + bytesTotal + " " + progress + "%");
            }

            @Override
            public void onError(int id, Exception ex) {
                Log.e(TAG, "onError " + ex);
                failed = true;
                createUploadErrorNotification(id, story, metadata);
                transferUtility.cancel(id);
            }

        });

        Log.d(TAG, "Bytes Transferrred: " + transferObserver.getBytesTransferred());
        Log.d(TAG, "Bytes Total: " + transferObserver.getBytesTotal());
    }

    /**
     * Shows the upload progress notification, or removes it when progress is -1.
     *
     * @param id       notification id
     * @param progress upload progress in percent
     */
    public void createUploadNotification(int id, int progress) {
        // Any call with progress 0 casts mContext to Activity, so it must be an Activity here or
        // the cast throws.
        if (progress == 0)
            Snackbar.make(((Activity) mContext).findViewById(android.R.id.content), mContext.getString(R.string.uploading), Snackbar.LENGTH_LONG).show();

        NotificationManager mNotifyManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // -1 is the signal to remove the notification with this id, and nothing is posted
        // afterwards.
        if (progress == -1) {
            mNotifyManager.cancel(id);
            return;
        }

        // Progress and error notifications share the channel id Fentenex_upload. Creating it
        // again with the same values on each call keeps the one channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String CHANNEL_ID = "Fentenex_upload";
            NotificationChannel notificationChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Moovz Upload",
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.setDescription("Moovz Upload");

            mNotifyManager.createNotificationChannel(notificationChannel);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, CHANNEL_ID);
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_notify_moovz)
                    .setContentTitle(mContext.getString(R.string.your_stories))
                    .setContentText(mContext.getString(R.string.uploading) + " " + progress + "%")
                    .setTicker("");
            mNotifyManager.notify(id, notificationBuilder.build());

        } else {
            // Below Android O, NotificationCompat ignores the channel id.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(mContext, "Fentenex_upload")
                            .setSmallIcon(R.drawable.ic_stat_notify_moovz)
                            .setContentTitle(mContext.getString(R.string.your_stories))
                            .setContentText(mContext.getString(R.string.uploading) + " " + progress + "%")
                            .setTicker("");
            mNotifyManager.notify(id, mBuilder.build());
        }

    }

    public void createUploadErrorNotification(int id, Story story, UploadMetadata metadata) {
        NotificationManager mNotifyManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The progress notification uses the same id, so it is removed before the error one is
        // posted.
        mNotifyManager.cancel(id);
        Intent intent = new Intent().setClassName(mContext, MainActivity.UPLOAD_RETRY);
        intent.putExtra("Type", 11);
        intent.putExtra("Story", story);
        intent.putExtra("Metadata", metadata);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // A random request code keeps separate failure intents from usually sharing one
        // PendingIntent. On a collision, FLAG_UPDATE_CURRENT replaces the earlier intent's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, new Random().nextInt(99999), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String CHANNEL_ID = "Fentenex_upload";
            NotificationChannel notificationChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Moovz Upload",
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.setDescription("Moovz Upload");

            mNotifyManager.createNotificationChannel(notificationChannel);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, CHANNEL_ID);

            notificationBuilder.setSmallIcon(R.drawable.ic_stat_notify_moovz)
                    .setContentTitle("Error uploading Story")
                    .setContentText("Click to try again")
                    .setTicker("")
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);
            mNotifyManager.notify(id, notificationBuilder.build());

        } else {
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(mContext, "Fentenex_upload")
                            .setSmallIcon(R.drawable.ic_stat_notify_moovz)
                            .setContentTitle("Error uploading Story")
                            .setContentText("Click to try again")
                            .setTicker("")
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true);
            mNotifyManager.notify(id, mBuilder.build());
        }
    }
    //endregion

    //region UTILITIES

    public void getShareBranchURLAsync(String sharingChannel, String story_id, Branch.BranchLinkCreateListener branchLinkCreateListener) {
        // Share links carry type 2 and the story id, while invite links carry type 1 with the
        // user's uid and invite code.
        BranchShortLinkBuilder builder = new BranchShortLinkBuilder(mContext)
                .addTag("Android_2.28.004A")
                .setChannel(sharingChannel)
                .setFeature("share")
                .addParameters("type", String.valueOf(2))
                .addParameters("feeditem", story_id);
        builder.generateShortUrl(branchLinkCreateListener);
    }

    public String getInviteBranchURL(String sharingChannel) {

        BranchShortLinkBuilder builder = new BranchShortLinkBuilder(mContext)
                .addTag("Android_2.28.004A")
                .setChannel(sharingChannel)
                .setFeature("invite")
                .addParameters("type", String.valueOf(1))
                .addParameters("invite", mPreferenceManager.getString("uid", ""))
                .addParameters("inviteCode", mPreferenceManager.getString("invite_code", ""));
        // getShortUrl returns the link directly, unlike the callback used by
        // getShareBranchURLAsync.
        String branchURL = builder.getShortUrl();
        // A blank result and the literal text "null" both map to an empty string.
        if (TextUtils.isEmpty(branchURL) || branchURL.equalsIgnoreCase("null")) {
            return "";
        }
        return branchURL;
    }

    //Create an MD5 encoded string
    public String getMD5EncryptedString(String encTarget) {
        MessageDigest mdEnc = null;
        try {
            mdEnc = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            System.out.println("Exception while encrypting to md5");
            e.printStackTrace();
        }
        mdEnc.update(encTarget.getBytes(), 0, encTarget.length());
        String md5 = new BigInteger(1, mdEnc.digest()).toString(16);
        // BigInteger drops leading zero digits. A digest starting with byte 0x0a prints as 31 hex
        // characters, and the loop pads it back to 32.
        while (md5.length() < 32) {
            md5 = "0" + md5;
        }
        return md5;
    }

    /**
     * Gets the appropriate scaling factor to resize an image to fill up the full width of the screen
     *
     * @param display   current display
     * @param bitmap    the returned bitmap from the camera
     * @param imageView imageview related to the bitmap
     * @return float of the scaling factor
     */
    public float getBitmapScalingFactor(Display display, Bitmap bitmap, ImageView imageView) {
        Point displaySize = new Point();
        display.getSize(displaySize);
        int screenwidth = displaySize.x;

        // The image view must sit in a FrameLayout, or this cast throws.
        FrameLayout.LayoutParams imageViewLayoutParams = (FrameLayout.LayoutParams)
                imageView.getLayoutParams();

        int leftMargin = imageViewLayoutParams.leftMargin;
        int rightMargin = imageViewLayoutParams.rightMargin;

        int targetWidth = screenwidth - (leftMargin + rightMargin);
        float bitmapWidth = bitmap.getWidth();

        // For example, a 1080 px screen with 20 px margins on each side gives a target of 1040. A
        // 2080 px wide bitmap then gets 0.5.
        return (float) targetWidth / bitmapWidth;
    }
    public float getBitmapScalingFactor(Display display, int bitmapWidth, ImageView imageView) {
        Point displaySize = new Point();
        display.getSize(displaySize);
        int screenwidth = displaySize.x;

        FrameLayout.LayoutParams imageViewLayoutParams = (FrameLayout.LayoutParams)
                imageView.getLayoutParams();

        int leftMargin = imageViewLayoutParams.leftMargin;
        int rightMargin = imageViewLayoutParams.rightMargin;

        int targetWidth = screenwidth - (leftMargin + rightMargin);

        // The int target is cast to float first, so this is not integer division. A bitmapWidth of
        // 0 yields Infinity.
        return (float) targetWidth / bitmapWidth;
    }

    public Bitmap ScaleBitmap(Bitmap bitmap, float scalingFactor) {
        // The int casts truncate, so 1001 * 0.5 becomes 500. A factor small enough to give 0 makes
        // createScaledBitmap throw.
        int targetHeight = (int) ((bitmap.getHeight()) * scalingFactor);
        int targetWidth = (int) ((bitmap.getWidth()) * scalingFactor);
        return Bitmap.createScaledBitmap(bitmap,
                targetWidth,
                targetHeight,
                true);
    }

    public Bitmap generateWorkableBitmap(File mimage, boolean validation, boolean resize)
            throws IOException, BitmapSizeException {


        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // The bounds pass reads only the header to get the size, without allocating pixels.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mimage.getAbsolutePath(), bmOptions);

        Log.w(TAG, "incoming File size = " + (mimage.length() / 1024) + "Kb, W= " + bmOptions.outWidth + " H= " + bmOptions.outHeight);

        if (validation) {
            // An image is rejected only when both sides are under 300, so 299x1000 passes. When
            // the header cannot be decoded, BitmapFactory reports -1 for both sides, so with
            // validation on, an unreadable file also throws here.
            if (bmOptions.outWidth < 300 && bmOptions.outHeight < 300) {
                throw new BitmapSizeException(null);
            }
        }

        // Without resize, inSampleSize keeps its default, and the image is decoded at full
        // resolution.
        if (resize)
            bmOptions.inSampleSize = calculateInSampleSize(bmOptions, 1024, 768);
        bmOptions.inJustDecodeBounds = false;

        //rotate picture
        int rotation = 0;
        ExifInterface exif = new ExifInterface(mimage.getAbsolutePath());
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        // Only the three pure rotations are handled. Flipped or transposed EXIF orientations leave
        // rotation at 0.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation = 270;
                break;
        }

        Matrix matrix = new Matrix();
        if (rotation > 0) {
            matrix.postRotate(rotation);
        }
        //Scale if needed
        Bitmap myImage = BitmapFactory.decodeFile(mimage.getAbsolutePath(), bmOptions);
        // A decode failure returns null instead of throwing.
        if (myImage != null) {
            if (resize) {
                // The fit is measured on the decoded, unrotated size and scales up as well as
                // down. For example, 2048x1536 gets 0.5 and becomes 1024x768, while 512x384 gets
                // 2.0. With a 90 or 270 rotation, the result can be 768 wide and 1024 tall.
                float scalefactor = Math.min((1024 / (float) myImage.getWidth()),
                        (768 / (float) myImage.getHeight()));
                matrix.postScale(scalefactor, scalefactor);
            }

            Bitmap rotatedImage = Bitmap.createBitmap(myImage, 0, 0, myImage.getWidth(), myImage.getHeight(), matrix, true);
            Log.w(TAG, "outgoing Bitmap size = " + (rotatedImage.getByteCount() / 1024) + "Kb, W= " + rotatedImage.getWidth() + " H= " + rotatedImage.getHeight());
            return rotatedImage;
        } else
            return null;
    }

    public Bitmap generateWorkableBitmap(Uri uri)
            throws IOException, BitmapSizeException {

        InputStream input = mContext.getContentResolver().openInputStream(uri);


        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(input, null, bmOptions);

        // Unlike the File overload, this one always validates and always fits the image to
        // 1024x768.
        if (bmOptions.outWidth < 300 && bmOptions.outHeight < 300) {
            throw new BitmapSizeException(null);
        }

        bmOptions.inSampleSize = calculateInSampleSize(bmOptions, 1024, 768);
        bmOptions.inJustDecodeBounds = false;

        //rotate picture
        int rotation = 0;
        // a content Uri has no file path, so the orientation is read from the Uri's own stream
        input.close();
        input = mContext.getContentResolver().openInputStream(uri);
        androidx.exifinterface.media.ExifInterface exif = new androidx.exifinterface.media.ExifInterface(input);
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation = 270;
                break;
        }

        Matrix matrix = new Matrix();
        if (rotation > 0) {
            matrix.postRotate(rotation);
        }
        //Scale if needed
        // the bounds pass consumed the stream, so it is opened again for the real decode
        input.close();
        input = mContext.getContentResolver().openInputStream(uri);
        Bitmap myImage = BitmapFactory.decodeStream(input, null, bmOptions);
        input.close();
        if (myImage != null) {
            // Same fit as the File overload, always applied here.
            float scalefactor = Math.min((1024 / (float) myImage.getWidth()),
                    (768 / (float) myImage.getHeight()));
            matrix.postScale(scalefactor, scalefactor);

            Bitmap rotatedImage = Bitmap.createBitmap(myImage, 0, 0, myImage.getWidth(), myImage.getHeight(), matrix, true);
            Log.w(TAG, "outgoing Bitmap size = " + (rotatedImage.getByteCount() / 1024) + "Kb, W= " + rotatedImage.getWidth() + " H= " + rotatedImage.getHeight());
            return rotatedImage;
        } else
            return null;
    }

    /*
     * Maps server-side notification settings into local preferences, and picks placeholder and hashtag
     * background drawables. Only handleNotifSettings and generateLastHashtags go through
     * mPreferenceManager; the drawable pickers and calculateInSampleSize do not touch it.
     */

    /**
     * The position argument is ignored. Every position gets the same failed-placeholder drawable.
     */
    public int generateMissingPic(int position) {
        return R.drawable.bg_placeholder_failed;
    }

    /**
     * Cycles through six backgrounds so neighbouring items differ. For example, position 7 gives 7
     * % 6 = 1, which is bg_hashtag_2.
     */
    public int generateHashtagPic(int position) {
        switch (position % 6) {
            case 0:
                return R.drawable.bg_hashtag_1;
            case 1:
                return R.drawable.bg_hashtag_2;
            case 2:
                return R.drawable.bg_hashtag_3;
            case 3:
                return R.drawable.bg_hashtag_4;
            case 4:
                return R.drawable.bg_hashtag_5;
            case 5:
                return R.drawable.bg_hashtag_6;
            // Reached only for a negative position, because Java's % keeps the sign. For example,
            // -1 % 6 = -1, so every negative position falls back to bg_hashtag_1.
            default:
                return R.drawable.bg_hashtag_1;
        }
    }

    /**
     * Expects options whose outWidth and outHeight were already filled by BitmapFactory, as a
     * bounds-only decode does. The result is always a power of two and at least 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // If neither dimension exceeds the request, the result stays 1. This never upscales. It
        // also covers outWidth and outHeight of 0 or -1 after a failed bounds decode, as long as
        // the requested sizes are not negative.
        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                // Doubling stops as soon as either halved dimension would no longer exceed its
                // request. For example, 4000x3000 with a 1000x1000 request gives halves of 2000
                // and 1500. Step 1 passes (1500 > 1000), so the size becomes 2. Step 2 fails (750
                // is not > 1000), so the result is 2.
                inSampleSize *= 2;
            }
        }
        // Logged at warning level on every call, not only when something goes wrong.
        Log.w(TAG, "calculateInSampleSize origHeight = " + height + " origWidth = " + width + " inSampleSize = " + inSampleSize);
        return inSampleSize;
    }

    /**
     * Each category code maps to three booleans: enabled, sound and vibrate. 1 sets all three, 2
     * is sound only, 3 is vibrate only, 4 is enabled but silent, and 5 turns everything off. A
     * code outside 1 to 5 matches no case, so that category's stored preferences are left as they
     * were. getInt throws JSONException for a value it cannot read as an int. Preferences written
     * before that point stay written, so a bad field leaves a partly updated set.
     */
    private void handleNotifSettings(JSONObject settingsObject) throws JSONException {
        // A missing enable_sound counts as enabled.
        mPreferenceManager.setBoolean("soundfx_enabled", settingsObject.has("enable_sound") ? settingsObject.getBoolean("enable_sound") : true);

        int value;

        //Messages
        value = settingsObject.has("notify_messages") ? settingsObject.getInt("notify_messages") : 1;
        // Messages default to 1 when the key is absent.
        switch (value) {
            case 1: //All
                mPreferenceManager.setBoolean("notifications_messages", true);
                mPreferenceManager.setBoolean("notifications_messages_sound", true);
                mPreferenceManager.setBoolean("notifications_messages_vibrate", true);
                break;
            case 2: //Sound
                mPreferenceManager.setBoolean("notifications_messages", true);
                mPreferenceManager.setBoolean("notifications_messages_sound", true);
                mPreferenceManager.setBoolean("notifications_messages_vibrate", false);
                break;
            case 3: //Vibration
                mPreferenceManager.setBoolean("notifications_messages", true);
                mPreferenceManager.setBoolean("notifications_messages_sound", false);
                mPreferenceManager.setBoolean("notifications_messages_vibrate", true);
                break;
            case 4: //Silent
                mPreferenceManager.setBoolean("notifications_messages", true);
                mPreferenceManager.setBoolean("notifications_messages_sound", false);
                mPreferenceManager.setBoolean("notifications_messages_vibrate", false);
                break;
            case 5: //Nothing
                mPreferenceManager.setBoolean("notifications_messages", false);
                mPreferenceManager.setBoolean("notifications_messages_sound", false);
                mPreferenceManager.setBoolean("notifications_messages_vibrate", false);
                break;
        }

        //Groups
        value = settingsObject.has("groups") ? settingsObject.getInt("groups") : 1;
        // The JSON key here is "groups", without the notify_ prefix. The sound preference key is
        // notifications_mgroups_sound, and readers must look up exactly that name.
        switch (value) {
            case 1: //All
                mPreferenceManager.setBoolean("notifications_groups", true);
                mPreferenceManager.setBoolean("notifications_mgroups_sound", true);
                mPreferenceManager.setBoolean("notifications_groups_vibrate", true);
                break;
            case 2: //Sound
                mPreferenceManager.setBoolean("notifications_groups", true);
                mPreferenceManager.setBoolean("notifications_mgroups_sound", true);
                mPreferenceManager.setBoolean("notifications_groups_vibrate", false);
                break;
            case 3: //Vibration
                mPreferenceManager.setBoolean("notifications_groups", true);
                mPreferenceManager.setBoolean("notifications_mgroups_sound", false);
                mPreferenceManager.setBoolean("notifications_groups_vibrate", true);
                break;
            case 4: //Silent
                mPreferenceManager.setBoolean("notifications_groups", true);
                mPreferenceManager.setBoolean("notifications_mgroups_sound", false);
                mPreferenceManager.setBoolean("notifications_groups_vibrate", false);
                break;
            case 5: //Nothing
                mPreferenceManager.setBoolean("notifications_groups", false);
                mPreferenceManager.setBoolean("notifications_mgroups_sound", false);
                mPreferenceManager.setBoolean("notifications_groups_vibrate", false);
                break;
        }

        //Message requests
        value = settingsObject.has("notify_messages_requests") ? settingsObject.getInt("notify_messages_requests") : 1;
        // Message requests default to 1 when the key is absent.
        switch (value) {
            case 1: //All
                mPreferenceManager.setBoolean("notifications_message_requests", true);
                mPreferenceManager.setBoolean("notifications_message_requests_sound", true);
                mPreferenceManager.setBoolean("notifications_message_requests_vibrate", true);
                break;
            case 2: //Sound
                mPreferenceManager.setBoolean("notifications_message_requests", true);
                mPreferenceManager.setBoolean("notifications_message_requests_sound", true);
                mPreferenceManager.setBoolean("notifications_message_requests_vibrate", false);
                break;
            case 3: //Vibration
                mPreferenceManager.setBoolean("notifications_message_requests", true);
                mPreferenceManager.setBoolean("notifications_message_requests_sound", false);
                mPreferenceManager.setBoolean("notifications_message_requests_vibrate", true);
                break;
            case 4: //Silent
                mPreferenceManager.setBoolean("notifications_message_requests", true);
                mPreferenceManager.setBoolean("notifications_message_requests_sound", false);
                mPreferenceManager.setBoolean("notifications_message_requests_vibrate", false);
                break;
            case 5: //Nothing
                mPreferenceManager.setBoolean("notifications_message_requests", false);
                mPreferenceManager.setBoolean("notifications_message_requests_sound", false);
                mPreferenceManager.setBoolean("notifications_message_requests_vibrate", false);
                break;
        }

        //Comments
        value = settingsObject.has("notify_comments") ? settingsObject.getInt("notify_comments") : 3;
        // Comments default to 3 when the key is absent, so they vibrate without sound. This
        // differs from messages, groups and requests.
        switch (value) {
            case 1: //All
                mPreferenceManager.setBoolean("notifications_comments", true);
                mPreferenceManager.setBoolean("notifications_comments_sound", true);
                mPreferenceManager.setBoolean("notifications_comments_vibrate", true);
                break;
            case 2: //Sound
                mPreferenceManager.setBoolean("notifications_comments", true);
                mPreferenceManager.setBoolean("notifications_comments_sound", true);
                mPreferenceManager.setBoolean("notifications_comments_vibrate", false);
                break;
            case 3: //Vibration
                mPreferenceManager.setBoolean("notifications_comments", true);
                mPreferenceManager.setBoolean("notifications_comments_sound", false);
                mPreferenceManager.setBoolean("notifications_comments_vibrate", true);
                break;
            case 4: //Silent
                mPreferenceManager.setBoolean("notifications_comments", true);
                mPreferenceManager.setBoolean("notifications_comments_sound", false);
                mPreferenceManager.setBoolean("notifications_comments_vibrate", false);
                break;
            case 5: //Nothing
                mPreferenceManager.setBoolean("notifications_comments", false);
                mPreferenceManager.setBoolean("notifications_comments_sound", false);
                mPreferenceManager.setBoolean("notifications_comments_vibrate", false);
                break;
        }

        //Followers
        value = settingsObject.has("notify_followers") ? settingsObject.getInt("notify_followers") : 3;
        // Followers default to 3, like comments.
        switch (value) {
            case 1: //All
                mPreferenceManager.setBoolean("notifications_followers", true);
                mPreferenceManager.setBoolean("notifications_followers_sound", true);
                mPreferenceManager.setBoolean("notifications_followers_vibrate", true);
                break;
            case 2: //Sound
                mPreferenceManager.setBoolean("notifications_followers", true);
                mPreferenceManager.setBoolean("notifications_followers_sound", true);
                mPreferenceManager.setBoolean("notifications_followers_vibrate", false);
                break;
            case 3: //Vibration
                mPreferenceManager.setBoolean("notifications_followers", true);
                mPreferenceManager.setBoolean("notifications_followers_sound", false);
                mPreferenceManager.setBoolean("notifications_followers_vibrate", true);
                break;
            case 4: //Silent
                mPreferenceManager.setBoolean("notifications_followers", true);
                mPreferenceManager.setBoolean("notifications_followers_sound", false);
                mPreferenceManager.setBoolean("notifications_followers_vibrate", false);
                break;
            case 5: //Nothing
                mPreferenceManager.setBoolean("notifications_followers", false);
                mPreferenceManager.setBoolean("notifications_followers_sound", false);
                mPreferenceManager.setBoolean("notifications_followers_vibrate", false);
                break;
        }

        //Loves
        value = settingsObject.has("notify_loves") ? settingsObject.getInt("notify_loves") : 3;
        // The notify_loves value is stored under the notifications_licks keys. Readers of these
        // preferences look for the licks names, not loves.
        switch (value) {
            case 1: //All
                mPreferenceManager.setBoolean("notifications_licks", true);
                mPreferenceManager.setBoolean("notifications_licks_sound", true);
                mPreferenceManager.setBoolean("notifications_licks_vibrate", true);
                break;
            case 2: //Sound
                mPreferenceManager.setBoolean("notifications_licks", true);
                mPreferenceManager.setBoolean("notifications_licks_sound", true);
                mPreferenceManager.setBoolean("notifications_licks_vibrate", false);
                break;
            case 3: //Vibration
                mPreferenceManager.setBoolean("notifications_licks", true);
                mPreferenceManager.setBoolean("notifications_licks_sound", false);
                mPreferenceManager.setBoolean("notifications_licks_vibrate", true);
                break;
            case 4: //Silent
                mPreferenceManager.setBoolean("notifications_licks", true);
                mPreferenceManager.setBoolean("notifications_licks_sound", false);
                mPreferenceManager.setBoolean("notifications_licks_vibrate", false);
                break;
            case 5: //Nothing
                mPreferenceManager.setBoolean("notifications_licks", false);
                mPreferenceManager.setBoolean("notifications_licks_sound", false);
                mPreferenceManager.setBoolean("notifications_licks_vibrate", false);
                break;
        }

        //System
        value = settingsObject.has("notify_system") ? settingsObject.getInt("notify_system") : 1;
        // System notifications default to 1.
        switch (value) {
            case 1: //All
                mPreferenceManager.setBoolean("notifications_system", true);
                mPreferenceManager.setBoolean("notifications_system_sound", true);
                mPreferenceManager.setBoolean("notifications_system_vibrate", true);
                break;
            case 2: //Sound
                mPreferenceManager.setBoolean("notifications_system", true);
                mPreferenceManager.setBoolean("notifications_system_sound", true);
                mPreferenceManager.setBoolean("notifications_system_vibrate", false);
                break;
            case 3: //Vibration
                mPreferenceManager.setBoolean("notifications_system", true);
                mPreferenceManager.setBoolean("notifications_system_sound", false);
                mPreferenceManager.setBoolean("notifications_system_vibrate", true);
                break;
            case 4: //Silent
                mPreferenceManager.setBoolean("notifications_system", true);
                mPreferenceManager.setBoolean("notifications_system_sound", false);
                mPreferenceManager.setBoolean("notifications_system_vibrate", false);
                break;
            case 5: //Nothing
                mPreferenceManager.setBoolean("notifications_system", false);
                mPreferenceManager.setBoolean("notifications_system_sound", false);
                mPreferenceManager.setBoolean("notifications_system_vibrate", false);
                break;
        }

        //Tag
        value = settingsObject.has("notify_tag_user") ? settingsObject.getInt("notify_tag_user") : 3;
        // The enable key is singular (notifications_tag) while the sound and vibrate keys are
        // plural (notifications_tags_*). Any reader must use the same mix.
        switch (value) {
            case 1: //All
                mPreferenceManager.setBoolean("notifications_tag", true);
                mPreferenceManager.setBoolean("notifications_tags_sound", true);
                mPreferenceManager.setBoolean("notifications_tags_vibrate", true);
                break;
            case 2: //Sound
                mPreferenceManager.setBoolean("notifications_tag", true);
                mPreferenceManager.setBoolean("notifications_tags_sound", true);
                mPreferenceManager.setBoolean("notifications_tags_vibrate", false);
                break;
            case 3: //Vibration
                mPreferenceManager.setBoolean("notifications_tag", true);
                mPreferenceManager.setBoolean("notifications_tags_sound", false);
                mPreferenceManager.setBoolean("notifications_tags_vibrate", true);
                break;
            case 4: //Silent
                mPreferenceManager.setBoolean("notifications_tag", true);
                mPreferenceManager.setBoolean("notifications_tags_sound", false);
                mPreferenceManager.setBoolean("notifications_tags_vibrate", false);
                break;
            case 5: //Nothing
                mPreferenceManager.setBoolean("notifications_tag", false);
                mPreferenceManager.setBoolean("notifications_tags_sound", false);
                mPreferenceManager.setBoolean("notifications_tags_vibrate", false);
                break;
        }

        //Share
        value = settingsObject.has("notify_share") ? settingsObject.getInt("notify_share") : 3;
        // Share defaults to 3.
        switch (value) {
            case 1: //All
                mPreferenceManager.setBoolean("notifications_share", true);
                mPreferenceManager.setBoolean("notifications_share_sound", true);
                mPreferenceManager.setBoolean("notifications_share_vibrate", true);
                break;
            case 2: //Sound
                mPreferenceManager.setBoolean("notifications_share", true);
                mPreferenceManager.setBoolean("notifications_share_sound", true);
                mPreferenceManager.setBoolean("notifications_share_vibrate", false);
                break;
            case 3: //Vibration
                mPreferenceManager.setBoolean("notifications_share", true);
                mPreferenceManager.setBoolean("notifications_share_sound", false);
                mPreferenceManager.setBoolean("notifications_share_vibrate", true);
                break;
            case 4: //Silent
                mPreferenceManager.setBoolean("notifications_share", true);
                mPreferenceManager.setBoolean("notifications_share_sound", false);
                mPreferenceManager.setBoolean("notifications_share_vibrate", false);
                break;
            case 5: //Nothing
                mPreferenceManager.setBoolean("notifications_share", false);
                mPreferenceManager.setBoolean("notifications_share_sound", false);
                mPreferenceManager.setBoolean("notifications_share_vibrate", false);
                break;
        }

        //Events
        value = settingsObject.has("events") ? settingsObject.getInt("events") : 1;
        // The JSON key is "events", without the notify_ prefix. It defaults to 1.
        switch (value) {
            case 1: //All
                mPreferenceManager.setBoolean("notifications_events", true);
                mPreferenceManager.setBoolean("notifications_events_sound", true);
                mPreferenceManager.setBoolean("notifications_events_vibrate", true);
                break;
            case 2: //Sound
                mPreferenceManager.setBoolean("notifications_events", true);
                mPreferenceManager.setBoolean("notifications_events_sound", true);
                mPreferenceManager.setBoolean("notifications_events_vibrate", false);
                break;
            case 3: //Vibration
                mPreferenceManager.setBoolean("notifications_events", true);
                mPreferenceManager.setBoolean("notifications_events_sound", false);
                mPreferenceManager.setBoolean("notifications_events_vibrate", true);
                break;
            case 4: //Silent
                mPreferenceManager.setBoolean("notifications_events", true);
                mPreferenceManager.setBoolean("notifications_events_sound", false);
                mPreferenceManager.setBoolean("notifications_events_vibrate", false);
                break;
            case 5: //Nothing
                mPreferenceManager.setBoolean("notifications_events", false);
                mPreferenceManager.setBoolean("notifications_events_sound", false);
                mPreferenceManager.setBoolean("notifications_events_vibrate", false);
                break;
        }

        //Birthday
        value = settingsObject.has("birthday") ? settingsObject.getInt("birthday") : 1;
        // The JSON key is "birthday", without the notify_ prefix. It defaults to 1.
        switch (value) {
            case 1: //All
                mPreferenceManager.setBoolean("notifications_birthday", true);
                mPreferenceManager.setBoolean("notifications_birthday_sound", true);
                mPreferenceManager.setBoolean("notifications_birthday_vibrate", true);
                break;
            case 2: //Sound
                mPreferenceManager.setBoolean("notifications_birthday", true);
                mPreferenceManager.setBoolean("notifications_birthday_sound", true);
                mPreferenceManager.setBoolean("notifications_birthday_vibrate", false);
                break;
            case 3: //Vibration
                mPreferenceManager.setBoolean("notifications_birthday", true);
                mPreferenceManager.setBoolean("notifications_birthday_sound", false);
                mPreferenceManager.setBoolean("notifications_birthday_vibrate", true);
                break;
            case 4: //Silent
                mPreferenceManager.setBoolean("notifications_birthday", true);
                mPreferenceManager.setBoolean("notifications_birthday_sound", false);
                mPreferenceManager.setBoolean("notifications_birthday_vibrate", false);
                break;
            case 5: //Nothing
                mPreferenceManager.setBoolean("notifications_birthday", false);
                mPreferenceManager.setBoolean("notifications_birthday_sound", false);
                mPreferenceManager.setBoolean("notifications_birthday_vibrate", false);
                break;
        }

        //Other
        value = settingsObject.has("notify_all_other") ? settingsObject.getInt("notify_all_other") : 3;
        // Every other kind of notification falls under this one setting. It defaults to 3.
        switch (value) {
            case 1: //All
                mPreferenceManager.setBoolean("notifications_other", true);
                mPreferenceManager.setBoolean("notifications_other_sound", true);
                mPreferenceManager.setBoolean("notifications_other_vibrate", true);
                break;
            case 2: //Sound
                mPreferenceManager.setBoolean("notifications_other", true);
                mPreferenceManager.setBoolean("notifications_other_sound", true);
                mPreferenceManager.setBoolean("notifications_other_vibrate", false);
                break;
            case 3: //Vibration
                mPreferenceManager.setBoolean("notifications_other", true);
                mPreferenceManager.setBoolean("notifications_other_sound", false);
                mPreferenceManager.setBoolean("notifications_other_vibrate", true);
                break;
            case 4: //Silent
                mPreferenceManager.setBoolean("notifications_other", true);
                mPreferenceManager.setBoolean("notifications_other_sound", false);
                mPreferenceManager.setBoolean("notifications_other_vibrate", false);
                break;
            case 5: //Nothing
                mPreferenceManager.setBoolean("notifications_other", false);
                mPreferenceManager.setBoolean("notifications_other_sound", false);
                mPreferenceManager.setBoolean("notifications_other_vibrate", false);
                break;
        }

        // Stored as an int, unlike the boolean flags above, and copied without any range check.
        // Absent means 0.
        mPreferenceManager.setInt("posts_settings_autoplay_video", settingsObject.has("auto_play") ? settingsObject.getInt("auto_play") : 0);

        // Also stored as a raw int with no range check. Absent means 1.
        mPreferenceManager.setInt("profile_track_enabled", settingsObject.has("trace_status") ? settingsObject.getInt("trace_status") : 1);

    }

    /**
     * Never returns an empty list. An empty or missing preference yields a single empty string,
     * and text with no separator yields a one-element list.
     */
    public List<String> generateLastHashtags() {
        List<String> list;

        String text = mPreferenceManager.getString("moments_last", "");
        // Entries are separated by an invisible separator character
        if (text.contains("\u2063")) {
            list = Arrays.asList(text.split("\u2063"));
        } else {
            // Mutable here, unlike the split branch.
            list = new ArrayList<>();
            list.add(text);
        }

        return list;
    }

    /*
     * Turns marked-up user mentions into display text, keeps the recent hashtag list in preferences,
     * and answers device checks for video and camera.
     */

    /**
     * Most entries kept under "moments_last". Past this, the oldest entry is dropped.
     */
    private static final int HASHTAG_LIMIT = 20;
    /**
     * The same character that separates fields inside a mention. A hashtag containing it is split
     * into several entries when the list is read back.
     */
    private static final String HASHTAG_SEPARATOR = "\u2063";

    public void addLastHashtag(String newHashtag) {
        String currentHashtags = mPreferenceManager.getString("moments_last", "");

        if (TextUtils.isEmpty(currentHashtags)) {
            mPreferenceManager.setString("moments_last", newHashtag);
        } else {
            // LinkedHashSet drops duplicates but keeps insertion order, so the first element is
            // always the oldest entry.
            LinkedHashSet<String> hashtagSet = new LinkedHashSet<>(Arrays.asList(currentHashtags.split(HASHTAG_SEPARATOR)));
            // A hashtag already in the list returns false. It is not moved to the end, and nothing
            // is written.
            boolean added = hashtagSet.add(newHashtag);

            if (added) {
                // Only one entry is added per call, so removing one entry is enough to get back to
                // the limit.
                if (hashtagSet.size() > HASHTAG_LIMIT) {
                    hashtagSet.remove(hashtagSet.iterator().next());
                }

                mPreferenceManager.setString("moments_last", TextUtils.join(HASHTAG_SEPARATOR, hashtagSet));
            }
        }
    }

    /**
     * Replace the URL spans of the text view with spans drawn without underline
     */
    public void stripUnderlines(TextView textView) {
        try {
            if (textView != null && !TextUtils.isEmpty(textView.getText())) {
                // Text that is not Spannable throws ClassCastException. The catch logs it and the
                // view is left unchanged.
                Spannable spannable = (Spannable) textView.getText();

                // getSpans returns an array, so removing and adding spans inside the loop does not
                // disturb the iteration.
                for (URLSpan span : spannable.getSpans(0, spannable.length(), URLSpan.class)) {
                    // getSpanStart and getSpanEnd return -1 for a span that is no longer attached.
                    // The clamp keeps the range within 0..length.
                    int start = spannable.getSpanStart(span) >= 0 && spannable.getSpanStart(span) <= spannable.length()
                            ? spannable.getSpanStart(span) : 0;
                    int end = spannable.getSpanEnd(span) >= 0 && spannable.getSpanEnd(span) <= spannable.length()
                            ? spannable.getSpanEnd(span) : spannable.length();

                    // A span's style cannot be changed in place, so it is removed and an
                    // equivalent span with the same URL is set over the same range.
                    spannable.removeSpan(span);
                    spannable.setSpan(new URLSpanNoUnderline(span.getURL()), start, end, 0);
                }

                textView.setText(spannable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Convert UserLink in feed item, its comments, shared item and related data to readable nickname
     */
    public void convertToReadable(FeedItem feedItem) {
        if (feedItem == null) {
            return;
        }

        String content = feedItem.getDescription();
        Pattern pattern = Pattern.compile("\u2037(.*?)\u2034");
        // The description must not be null; Pattern.matcher throws on null.
        Matcher matcher = pattern.matcher(content);
        List<UserLink> userLinkList = new ArrayList<>();

        while (matcher.find()) {
            String[] strings = matcher.group(1).split("\u2063");
            userLinkList.add(new UserLink(strings, matcher.start(), matcher.end()));
        }

        // The stored links keep start and end offsets into the raw text, not into the readable
        // text set below.
        feedItem.setUserLinks(userLinkList);

        StringBuffer stringBuffer = new StringBuffer(content);
        int sharedLengthDiff = 0;
        int lengthDiff = 0;

        for (UserLink userLink : userLinkList) {
            String nickname = userLink.getNickname();

            // Offsets come from the unmodified text, and each replacement shifts everything after
            // it. Example: a mention at 10..30 replaced by a 5-character nickname gives lengthDiff
            // -15, so the next mention at 40..60 is replaced at 25..45. This relies on find()
            // returning matches in ascending, non-overlapping order.
            stringBuffer.replace(userLink.getStartIndex() + lengthDiff, userLink.getEndIndex() + lengthDiff, nickname);

            lengthDiff -= userLink.getEndIndex() - userLink.getStartIndex() - nickname.length();
        }

        feedItem.setDescription(stringBuffer.toString());

        if (feedItem.getComments() != null && feedItem.getComments().size() > 0) {
            for (Comment comment : feedItem.getComments()) {
                String commentContent = comment.getDescription();
                Matcher commentMatcher = pattern.matcher(commentContent);
                List<UserLink> commentUserLinkList = new ArrayList<>();

                while (commentMatcher.find()) {
                    String[] strings = commentMatcher.group(1).split("\u2063");
                    commentUserLinkList.add(new UserLink(strings, commentMatcher.start(), commentMatcher.end()));
                }

                comment.setUserLinks(commentUserLinkList);

                StringBuffer commentBuffer = new StringBuffer(commentContent);
                int commentLengthDiff = 0;

                for (UserLink userLink : commentUserLinkList) {
                    String nickname = userLink.getNickname();

                    commentBuffer.replace(userLink.getStartIndex() + commentLengthDiff, userLink.getEndIndex() + commentLengthDiff, nickname);

                    commentLengthDiff -= userLink.getEndIndex() - userLink.getStartIndex() - nickname.length();
                }

                comment.setDescription(commentBuffer.toString());
            }
        }

        if (feedItem.getSharedFeedItem() != null) {
            String sharedContent = feedItem.getSharedFeedItem().getDescription();
            Matcher sharedMatcher = pattern.matcher(sharedContent);
            List<UserLink> sharedUserLinkList = new ArrayList<>();

            while (sharedMatcher.find()) {
                String[] strings = sharedMatcher.group(1).split("\u2063");
                sharedUserLinkList.add(new UserLink(strings, sharedMatcher.start(), sharedMatcher.end()));
            }

            feedItem.getSharedFeedItem().setUserLinks(sharedUserLinkList);

            // sharedLengthDiff is still 0 here. It only counts replacements inside the shared
            // item's own text.
            StringBuffer sharedBuffer = new StringBuffer(sharedContent);

            for (UserLink userLink : sharedUserLinkList) {
                String nickname = userLink.getNickname();

                sharedBuffer.replace(userLink.getStartIndex() + sharedLengthDiff, userLink.getEndIndex() + sharedLengthDiff, nickname);

                sharedLengthDiff -= userLink.getEndIndex() - userLink.getStartIndex() - nickname.length();
            }

            feedItem.getSharedFeedItem().setDescription(sharedBuffer.toString());
        }

        if (feedItem.getRelatedData() != null) {
            if (feedItem.getRelatedData().getRelatedComments() != null
                    && feedItem.getRelatedData().getRelatedComments().size() > 0) {
                for (Comment comment : feedItem.getRelatedData().getRelatedComments()) {
                    // Related comments and shares go through the same conversion. Shares recurse
                    // into their own comments, shared item and related data.
                    convertToReadable(comment);
                }
            }

            if (feedItem.getRelatedData().getRelatedShares() != null
                    && feedItem.getRelatedData().getRelatedShares().size() > 0) {
                for (FeedItem relatedShare : feedItem.getRelatedData().getRelatedShares()) {
                    convertToReadable(relatedShare);
                }
            }
        }
    }

    /**
     * Convert UserLink in comment to readable nickname
     */
    public void convertToReadable(Comment comment) {
        if(comment != null) {
            String content = comment.getDescription();
            Pattern pattern = Pattern.compile("\u2037(.*?)\u2034");
            Matcher matcher = pattern.matcher(content);
            List<UserLink> userLinkList = new ArrayList<>();

            while (matcher.find()) {
                String[] strings = matcher.group(1).split("\u2063");
                userLinkList.add(new UserLink(strings, matcher.start(), matcher.end()));
            }

            comment.setUserLinks(userLinkList);

            StringBuffer stringBuffer = new StringBuffer(content);
            int lengthDiff = 0;

            for (UserLink userLink : userLinkList) {
                String nickname = userLink.getNickname();

                stringBuffer.replace(userLink.getStartIndex() + lengthDiff, userLink.getEndIndex() + lengthDiff, nickname);

                lengthDiff -= userLink.getEndIndex() - userLink.getStartIndex() - nickname.length();
            }

            comment.setDescription(stringBuffer.toString());
        }
    }

    public void convertToReadable(ConversationMessage conversationMessage) {
        if(conversationMessage != null) {
            String content = conversationMessage.getText();

            // getType() must not be null.
            boolean isLocation = conversationMessage.getType().equals("location");

            if (isLocation) {
                try {
                    // Location messages are "latitude|longitude|address"
                    String[] parts = content.split("\\|");

                    // With fewer than three parts, the coordinates and address stay unchanged.
                    if (parts.length >= 3) {
                        // Setters run in order. A bad longitude leaves the latitude set but the
                        // longitude and address unset.
                        conversationMessage.setLatitude(Double.parseDouble(parts[0]));
                        conversationMessage.setLongitude(Double.parseDouble(parts[1]));
                        conversationMessage.setAddress(parts[2]);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            // Location text still goes through the mention pass below.
            Pattern pattern = Pattern.compile("\u2037(.*?)\u2034");
            Matcher matcher = pattern.matcher(content);
            List<UserLink> userLinkList = new ArrayList<>();

            while (matcher.find()) {
                String[] strings = matcher.group(1).split("\u2063");
                userLinkList.add(new UserLink(strings, matcher.start(), matcher.end()));
            }

            conversationMessage.setUserLinks(userLinkList);

            StringBuffer stringBuffer = new StringBuffer(content);
            int lengthDiff = 0;

            for (UserLink userLink : userLinkList) {
                String nickname = userLink.getNickname();

                stringBuffer.replace(userLink.getStartIndex() + lengthDiff, userLink.getEndIndex() + lengthDiff, nickname);

                lengthDiff -= userLink.getEndIndex() - userLink.getStartIndex() - nickname.length();
            }

            conversationMessage.setText(stringBuffer.toString());
        }
    }

    public void convertToReadable(ConversationItem conversationItem) {
        if(conversationItem != null) {
            String content = conversationItem.getLastMessage();
            Pattern pattern = Pattern.compile("\u2037(.*?)\u2034");
            Matcher matcher = pattern.matcher(content);
            List<UserLink> userLinkList = new ArrayList<>();

            while (matcher.find()) {
                String[] strings = matcher.group(1).split("\u2063");
                userLinkList.add(new UserLink(strings, matcher.start(), matcher.end()));
            }

            conversationItem.setUserLinks(userLinkList);

            StringBuffer stringBuffer = new StringBuffer(content);
            int lengthDiff = 0;

            for (UserLink userLink : userLinkList) {
                String nickname = userLink.getNickname();

                stringBuffer.replace(userLink.getStartIndex() + lengthDiff, userLink.getEndIndex() + lengthDiff, nickname);

                lengthDiff -= userLink.getEndIndex() - userLink.getStartIndex() - nickname.length();
            }

            conversationItem.setLastMessage(stringBuffer.toString());
        }
    }

    public void convertToReadable(GroupItem groupItem) {
        if(groupItem != null) {
            String content = "";

            // Null or empty last messages are skipped, so the user links are not reset for them.
            if (!TextUtils.isEmpty(groupItem.getLastMessage())) {
                content = groupItem.getLastMessage();
                Pattern pattern = Pattern.compile("\u2037(.*?)\u2034");
                Matcher matcher = pattern.matcher(content);
                List<UserLink> userLinkList = new ArrayList<>();

                while (matcher.find()) {
                    String[] strings = matcher.group(1).split("\u2063");
                    userLinkList.add(new UserLink(strings, matcher.start(), matcher.end()));
                }

                groupItem.setUserLinks(userLinkList);

                StringBuffer stringBuffer = new StringBuffer(content);
                int lengthDiff = 0;

                for (UserLink userLink : userLinkList) {
                    String nickname = userLink.getNickname();

                    stringBuffer.replace(userLink.getStartIndex() + lengthDiff, userLink.getEndIndex() + lengthDiff, nickname);

                    lengthDiff -= userLink.getEndIndex() - userLink.getStartIndex() - nickname.length();
                }

                groupItem.setLastMessage(stringBuffer.toString());
            }
        }
    }

    public void convertToReadable(NotificationItem notificationItem) {
        if(notificationItem != null) {
            String content = "";

            if (!TextUtils.isEmpty(notificationItem.getContent())) {
                content = notificationItem.getContent();
                Pattern pattern = Pattern.compile("\u2037(.*?)\u2034");
                Matcher matcher = pattern.matcher(content);
                List<UserLink> userLinkList = new ArrayList<>();

                while (matcher.find()) {
                    String[] strings = matcher.group(1).split("\u2063");
                    userLinkList.add(new UserLink(strings, matcher.start(), matcher.end()));
                }

                notificationItem.setUserLinks(userLinkList);

                StringBuffer stringBuffer = new StringBuffer(content);
                int lengthDiff = 0;

                for (UserLink userLink : userLinkList) {
                    String nickname = userLink.getNickname();

                    stringBuffer.replace(userLink.getStartIndex() + lengthDiff, userLink.getEndIndex() + lengthDiff, nickname);

                    lengthDiff -= userLink.getEndIndex() - userLink.getStartIndex() - nickname.length();
                }

                notificationItem.setContent(stringBuffer.toString());
            }
        }
    }

    public String convertToReadable(String text) {
        String content = "";

        // Null and empty input both return "".
        if(text != null) {
            if (!TextUtils.isEmpty(text)) {
                try {
                    content = text;
                    Pattern pattern = Pattern.compile("\u2037(.*?)\u2034");
                    Matcher matcher = pattern.matcher(content);
                    List<UserLink> userLinkList = new ArrayList<>();

                    while (matcher.find()) {
                        String[] strings = matcher.group(1).split("\u2063");
                        userLinkList.add(new UserLink(strings, matcher.start(), matcher.end()));
                    }

                    StringBuffer stringBuffer = new StringBuffer(content);
                    int lengthDiff = 0;

                    for (UserLink userLink : userLinkList) {
                        String nickname = userLink.getNickname();

                        stringBuffer.replace(userLink.getStartIndex() + lengthDiff, userLink.getEndIndex() + lengthDiff, nickname);

                        lengthDiff -= userLink.getEndIndex() - userLink.getStartIndex() - nickname.length();
                    }

                    return stringBuffer.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                    // On any failure the result is "", not the unconverted text.
                    return "";
                }
            }
        }

        return content;
    }

    public boolean canPlayVideo() {
        boolean canPlay = false;

        // Below 15% battery, video never plays, whatever the settings are.
        if (getBatteryLevel() < 15.0F) {
            return false;
        }

        int settingsAutoplayVideo = mPreferenceManager.getInt("posts_settings_autoplay_video", 0);

        // 0 follows the autoplay toggle, 1 also requires isOnlineWifi(), 2 never plays. Any other
        // value gives false.
        switch (settingsAutoplayVideo) {
            case 0:
                canPlay = mPreferenceManager.getBoolean("posts_autoplay_video", true);
                break;
            case 1:
                if (mPreferenceManager.getBoolean("posts_autoplay_video", true) && isOnlineWifi()) {
                    canPlay = true;
                }
                break;
            case 2:
                canPlay = false;
                break;
        }

        return canPlay;
    }

    public float getBatteryLevel() {
        // With a null receiver, nothing is registered; the call only returns the last sticky
        // battery broadcast. mContext must be set before this is called.
        Intent batteryIntent = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Missing extras report 50, which passes the 15% check in canPlayVideo.
        if (level == -1 || scale == -1) {
            return 50.0f;
        }

        // Level over scale as a percentage. Example: level 3, scale 5 gives 60.0.
        return ((float) level / (float) scale) * 100.0f;
    }

    public boolean checkCameraHardware(Context context) {
        // FEATURE_CAMERA_ANY matches a camera facing either way, not only the back one.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)){
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }

}
/*  End of file DataManager.java  */
