package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.fentenex.moovz.utility.ViewPagerFixed;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Email sign-up. The pager steps through email, password, nickname, location, birthday, gender and
 * orientation; each page checks its input, stores it in the static fields below and moves the
 * pager on, and the orientation page sends the registration. The progress bar follows the page:
 * a page sets it to its own number while it is edited and adds one when it is done.
 */
public class RegisterActivity extends MoovzBaseActivity {

    private static final String TAG = RegisterActivity.class.getSimpleName();

    static ViewPagerFixed mJazzyViewPager;
    static String email;
    static String nickname;
    static String password;
    static String countryCode;
    static String city;
    static String captchaText;
    static String captchaSecret;
    static Date birthday;
    static int mGender;
    static boolean isTrans;
    /**
     * Where the device is, used by the location page to preselect the country and city. Null
     * until the stored coordinates have been resolved.
     */
    static Address mAddress;

    // Deep-link values from Branch, handed on once the registration succeeds.
    public String mInviteID;
    public String mFeedItemID;
    public String mProfileID;
    public String mHashtag;

    private ProgressBar mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        resetFields();
        initUI();
        resolveAddress();
    }

    @Override
    protected void onResume() {
        super.onResume();
        googleAnalyticsSendScreen("/m/Register");
        Branch.getInstance().initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error == null) {
                    try {
                        if (referringParams.has("invite"))
                            mInviteID = referringParams.getString("invite");
                        if (referringParams.has("feeditem"))
                            mFeedItemID = referringParams.getString("feeditem");
                        if (referringParams.has("profile"))
                            mProfileID = referringParams.getString("profile");
                        if (referringParams.has("hashtag"))
                            mHashtag = referringParams.getString("hashtag");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.i(TAG, error.getMessage());
                }
            }
        }, getIntent().getData(), this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only drop the pager if it still belongs to this activity.
        if (mJazzyViewPager == findViewById(R.id.register_pager))
            mJazzyViewPager = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The pages answer menu_continue themselves; the last page replaces the menu.
        menu.add(Menu.NONE, R.id.menu_continue, Menu.NONE, R.string.dialog_continue)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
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
    public void onBackPressed() {
        // Back returns to the previous page; only the first page leaves the screen.
        int current = mJazzyViewPager.getCurrentItem();
        if (current > 0) {
            hideSoftKeyboard();
            mJazzyViewPager.setCurrentItem(current - 1, true);
            changePagerProgress(current);
        } else {
            super.onBackPressed();
        }
    }

    public void changePagerProgress(int progress) {
        mProgress.setProgress(progress);
    }

    public void changePagerProgressBy(int delta) {
        mProgress.setProgress(mProgress.getProgress() + delta);
    }

    private void initUI() {
        mProgress = (ProgressBar) findViewById(R.id.register_progress);
        mJazzyViewPager = (ViewPagerFixed) findViewById(R.id.register_pager);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.register);
        }

        final Fragment[] pages = {new UserEmailFragment(), new UserPasswordFragment(), new UserNameFragment(),
                new UserLocationFragment(), new UserBirthdayFragment(), new UserGenderFragment(), new UserOrientationFragment()};
        mProgress.setMax(pages.length);
        mProgress.setProgress(1);

        // Only the pages move the pager on, after checking their input.
        mJazzyViewPager.setAllowedSwipeDirection(ViewPagerFixed.SwipeDirection.none);
        mJazzyViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }
        });
    }

    /**
     * The fields are static, so a new sign-up starts from empty values.
     */
    private void resetFields() {
        email = null;
        nickname = null;
        password = null;
        countryCode = null;
        city = null;
        captchaText = null;
        captchaSecret = null;
        birthday = null;
        mGender = 0;
        isTrans = false;
        mAddress = null;
    }

    /**
     * Resolves the last stored coordinates to an address off the main thread.
     */
    private void resolveAddress() {
        final String latitude = mPreferenceManager.getString("latitude", "");
        final String longitude = mPreferenceManager.getString("longitude", "");
        if (TextUtils.isEmpty(latitude) || TextUtils.isEmpty(longitude) || !Geocoder.isPresent())
            return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Address> addresses = new Geocoder(getApplicationContext(), Locale.getDefault())
                            .getFromLocation(Double.parseDouble(latitude), Double.parseDouble(longitude), 1);
                    if (addresses != null && addresses.size() > 0)
                        mAddress = addresses.get(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
