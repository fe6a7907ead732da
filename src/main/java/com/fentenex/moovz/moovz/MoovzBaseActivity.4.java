package com.fentenex.moovz.moovz;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import air.com.interactech.moovz.R;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.fentenex.moovz.managers.DataManager;
import com.fentenex.moovz.managers.PreferenceManager;
import com.fentenex.moovz.model.Country;
import com.fentenex.moovz.model.FeedItem;
import com.fentenex.moovz.model.UserLink;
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
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared helpers for the app's activities. mPreferenceManager and mDataManager are static, so
 * every instance sees the same objects. They must be assigned before any helper that reads them
 * runs.
 */
public class MoovzBaseActivity extends AppCompatActivity {

    private static final String TAG = MoovzBaseActivity.class.getSimpleName();
    private FirebaseAnalytics mFirebaseAnalytics;

    static PreferenceManager mPreferenceManager;
    ShareDialog shareDialog;
    static DataManager mDataManager;

    // Google Analytics - Event
    public void googleAnalyticsSendEvent(String category, String action, String label, long value) {
        Log.d(TAG, "googleAnalyticsSendEvent category = " + category + " action =" + action + " label =" + label + " value =" + value);
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString("label", label);
        bundle.putString("value", String.valueOf(value));
        mFirebaseAnalytics.logEvent(category, bundle);
    }

    public void hideSoftKeyboard() {
        // The window token comes from the focused view, so nothing happens when no view has focus.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    public void showSoftKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Focus is requested first so the input method attaches to v.
        v.requestFocus();
        imm.showSoftInput(v, 0);
    }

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
     * Returns false even when a resolution dialog is shown. The dialog's result uses request code
     * 7891.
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

    private String getRegistrationId() {
        String registrationId = mPreferenceManager.getString("apn_key", "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // An ID stored under an older app version is not returned
        int registeredVersion = mPreferenceManager.getInt("app_version", Integer.MIN_VALUE);
        int currentVersion = getAppVersion();
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            mPreferenceManager.setInt("app_version", currentVersion);
            return "";
        }
        return registrationId;
    }

    /**
     * The app's own package always exists, so NameNotFoundException is rethrown unchecked rather
     * than handled.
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
        // Created on demand under internal storage; repeated calls return the same directory.
        File dir = new File(getFilesDir()+"/Moovz Upload");
        if (!dir.isDirectory())
            dir.mkdirs();
        return dir;
    }

    public boolean isPermissionGranted(String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.checkSelfPermission(this, permission)
                    == PackageManager.PERMISSION_GRANTED;
        } else
            return true;
    }
    /**
     * Returns false as soon as the request is made. The outcome arrives later in
     * onRequestPermissionsResult with request code 11. Below API 23 permissions are granted at
     * install time, so it always returns true there.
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
     * Checks without requesting. It stops at the first permission that is not granted.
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
     * Only the permissions still missing are requested, all in one call with code 11. An empty
     * array returns true.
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
        // The result comes back to onActivityResult with request code 9.
        startActivityForResult(intent, 9);
    }

    public void startAppNotificationsSettings() {
        Intent intent = new Intent();
         // Above N_MR1, the settings screen reads the package from the platform extra key. From
         // API 21 to 25 it reads "app_package" and "app_uid". Older versions open the app details
         // screen instead.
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
     * Media type 9 never gets "_t", and type 5 always gets "_t" even when asThumb is false. Types
     * 5 and 15 are PNG, everything else JPEG: type 2 as a thumb gives "_t.jpg", type 5 gives
     * "_t.png", type 9 as a thumb gives ".jpg".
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
     * Same rules as getURLEnding(FeedItem, boolean), but with the "_u" marker; type 5 as a thumb
     * gives "_u.png".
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

    /**
     * type must be non-null. Anything other than the three known types is treated as an image.
     */
    public static String getURLEnding(String type) {
        StringBuilder stringBuilder = new StringBuilder();
        if (type.equals("video") || type.equals("fast_video"))
            stringBuilder.append(".mp4");
        else if (type.equals("fast_voice"))
            stringBuilder.append(".m4a");
        else
            stringBuilder.append(".jpg");
        return stringBuilder.toString();
    }

    /**
     * Unknown relevance values fall back to "/feed/". A null value throws NullPointerException,
     * because a switch on a String dereferences it.
     */
    public static String getURLRelParam(String value) {
        switch (value) {
            case "post":
                return "/feed/";
            case "profile-gallery":
            case "profile-image":
                return "/profile/";
            case "chat":
                return "/chat/";
            case "group-chat":
            case "group-image":
                return "groups/";
            default:
                return "/feed/";
        }
    }

    /**
     * Returns 1 for tall, 2 for square-ish and 3 for wide. With width 300 the tall threshold is
     * 300*4/3 = 400 (integer division): height 400 gives 1, 350 gives 2, 200 gives 3. A zero or
     * negative side falls back to 2.
     */
    public static int calcRatio(int width, int height) {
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
            // The limit of 2 keeps any further '|' inside the second part. An entry without '|'
            // has no splitted[1] and throws ArrayIndexOutOfBoundsException.
            String[] splitted = entry.split("\\|", 2);
            // minus swaps the two halves before they are passed to Country.
            if (minus)
                countries.add(new Country(splitted[1], splitted[0]));
            else
                countries.add(new Country(splitted[0], splitted[1]));
        }
        return countries;
    }

    /**
     * All four renderers are registered before loadAds, so ads that arrive can be bound to a
     * layout. The video and Google renderers share native_google_ad_layout. requestParameters must
     * be non-null, because its keywords are logged.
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
        mopubAdapter.loadAds(adUnitId, requestParameters);
        Log.i(TAG, "Loading Mopub Ads with RequestParameters=" + requestParameters.getKeywords());
        return mopubAdapter;
    }

   /**
    * Types 1 and 4 use the app icon from s3_asset_url as the preview. Types 2, 10, 9, 8, 5 and 3
    * use the item's own thumbnail URL. Any other type does nothing. shareDialog must be assigned
    * before a link callback runs, since it is used inside onLinkCreate.
    */
   public void ShareToFacebook(final FeedItem feedItem) {
        if (feedItem.getMediaType() == 1) {
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                mDataManager.getShareBranchURLAsync("facebook", feedItem.getId(), new Branch.BranchLinkCreateListener() {
                    @Override
                    public void onLinkCreate(String s, BranchError branchError) {
                        // An empty link, or the literal text "null", becomes "" before it is
                        // parsed as the content URL.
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

                            // Thumbnail URL is s3_user_url + user id + the relevance path + media
                            // URL + the "_t" ending, e.g. ".../42/feed/abc_t.jpg".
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
     * Types 1 and 4 share the launcher image and every other type shares bitmapToShare. The
     * caption goes to the clipboard and to showInstagramDialog; the intent itself carries only the
     * image stream.
     */
    public void ShareToInstagram(final FeedItem feedItem, Bitmap bitmapToShare){
        mDataManager.getShareBranchURLAsync("instagram", feedItem.getId(), new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String s, BranchError branchError) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("initialGif/*");
                shareIntent.setPackage("com.instagram.android");
                if (mDataManager.isIntentValid(shareIntent)) {
                    Uri uri = null;
                    if (feedItem.getMediaType() == 1 || feedItem.getMediaType() == 4) {
                        try {
                            // insertImage can return null, and Uri.parse then throws
                            // NullPointerException, which leaves uri null.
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
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

                    if (TextUtils.isEmpty(s) || s.equalsIgnoreCase("null"))
                        s =  "";
                    // The caption is the pretext, the link and the description on separate lines.
                    // An empty link still leaves its blank line.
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

    /**
     * A session counts only when the handshake flag is set and a session token is stored; either
     * alone is not enough.
     */
    boolean registrationValidation() {
        Log.w(TAG, "Session Active? " + mPreferenceManager.getBoolean("first_handshake", false)
                + " Session token = " + mPreferenceManager.getString("session_token", null));
        return (mPreferenceManager.getBoolean("first_handshake", false) && !TextUtils.isEmpty(mPreferenceManager.getString("session_token", null)));
    }

    public static String getNumberString(int number){
        // Groups digits by the default locale, e.g. 1234567 becomes "1,234,567" in an English
        // locale.
        return String.format("%,d",number );
    }

    /**
     * Returns the value unchanged for -999..999. Otherwise the exponent picks the suffix: 1500
     * gives log10 3, power 1, 1.5, which the int cast turns into "1K"; 1234567 gives power 2 and
     * "1M". An int never reaches 'T', and power is never 0 here because |n| is at least 1000.
     */
    public static String getNumberStringShort(int n) {

        if(n<=999 && n>=-999) {
            return String.valueOf(n);
        }
        else {
            NumberFormat format = new DecimalFormat("#,###.#");
            int value = (int) StrictMath.log10(Math.abs((double) n));
            int power = value / 3;
            double tempDouble = n / Math.pow(10, power * 3);
            String prefix=" KMGT";
            String res = format.format((int) tempDouble)+prefix.charAt(power);

            if(res.length()>4 ) {
            res = res.replaceAll("\\.[0-9]+", "");
            }

            return res;

        }
    }

    /**
     * Replaces the characters from startIndex up to endIndex with the link's pattern. Out-of-range
     * indices are caught and leave sb unchanged; an end past the length is clamped by
     * StringBuilder.
     */
    void changeTagToPattern(UserLink link, StringBuilder sb) {
        try {
            sb.replace(link.getStartIndex(), link.getEndIndex(), link.toPattern());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
