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

public class DataManager {
	
	/**
	 * Replaced on every getInstance call and cleared by killManager.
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
	private PreferenceManager mPreferenceManager;
	private ChatConnectionManager mChatConnectionManager;
	private AppEventsLogger mFBLogger;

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

}
