/*
 * Builds the settings screen by binding and styling its text rows, loading the track and sound
 * switches from stored preferences, and wiring most rows to open another activity, show a dialog,
 * or slide an embedded web view over the screen with a static page. The two switches write their
 * value to local preferences and also send it to the server through the data manager. Several rows
 * share the one web view overlay. showAnimateWebview and closeWebview coordinate through mClosing
 * and mCloseHandler, so reopening during the 400 ms close cancels that close. While the overlay is
 * shown, the back key and the action bar home button close it instead of leaving the screen.
 * Tapping the version label opens a dialog that replaces the static REST base URL, logs out and
 * returns to the initial screen.
 */
package com.fentenex.moovz.moovz;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import air.com.interactech.moovz.R;

import com.fentenex.core.managers.RestDataManager;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

public class ProfileSettingsActivity extends MoovzBaseActivity {

    private final static String TAG = ProfileSettingsActivity.class.getSimpleName();

    /**
     * These page URLs are static final, so they are joined with BASE_URL once, when the class
     * initializes. A later change to BASE_URL in showServerDialog does not alter them within the
     * same process.
     */
    private final static String mAboutURL = RestDataManager.BASE_URL + "/m/about";
    private final static String mAdvertisingURL = RestDataManager.BASE_URL + "/m/advertising";
    private final static String mQnAURL = RestDataManager.BASE_URL + "/m/qna";

    private TextView mAppSettingsTitle, mEditAccount, mPushNotifications, mTrack, mTrackText, mSound, mVideo, mBlocked, mLogout, mSupportTitle, mWelcome,
            mGuide, mQA, mReportBug, mBeProudTitle, mPreferences, mInvite, mRank, mAboutTitle, mAbout, mContactUs, mAdvertising, mTermsNConditions,
            mPrivacyPolicy, mVer;

    private SwitchCompat mTrackSwitch, mSoundSwitch;
    private WebView mWebview;
    private CircularProgressBar mProgressBar;

    /**
     * Holds the dialog most recently shown, either the logout confirmation or the server dialog.
     * Button listeners dismiss through this field, and onDestroy dismisses it if it is still
     * showing.
     */
    private Dialog mDialog;

    /**
     * Shared between closeWebview and showAnimateWebview so that a pending hide can be removed.
     * mClosing is true from the start of a close animation until its delayed hide runs.
     */
    private final Handler mCloseHandler = new Handler();
    private boolean mClosing;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profilesettings);

        initUI();
        initButtons();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so returning from a child settings screen sends the screen hit
        // again. It also re-reads the invite flag, which may have changed elsewhere in the
        // meantime.
        googleAnalyticsSendScreen("/m/Settings");
        updateUI();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        // Only a dialog that is still showing is dismissed, and a null field is skipped when no
        // dialog was ever opened.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_blank, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // An open overlay is closed first. Otherwise both onBackPressed and finish are
                // called, so the item always ends this screen.
                if (mWebview.isShown()) {
                    closeWebview();
                } else {
                    onBackPressed();
                    finish();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // isShown is true only when the web view and all its ancestors are visible. With the
        // overlay closed (GONE), the back key falls through to default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebview.isShown()) {
            closeWebview();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initUI() {

        // TEXTVIEWS

        mAppSettingsTitle = (TextView) findViewById(R.id.profilesettings_appsettings_title);
        mEditAccount = (TextView) findViewById(R.id.profilesettings_appsettings_edit);
        mPushNotifications = (TextView) findViewById(R.id.profilesettings_appsettings_push);
        mTrack = (TextView) findViewById(R.id.profilesettings_appsettings_track_title);
        mTrackText = (TextView) findViewById(R.id.profilesettings_appsettings_track_text);
        mSound = (TextView) findViewById(R.id.profilesettings_appsettings_sound_title);
        mVideo = (TextView) findViewById(R.id.profilesettings_appsettings_video_title);
        mBlocked = (TextView) findViewById(R.id.profilesettings_appsettings_blocked_title);
        mLogout = (TextView) findViewById(R.id.profilesettings_appsettings_logout_title);

        mSupportTitle = (TextView) findViewById(R.id.profilesettings_support_title);
        mWelcome = (TextView) findViewById(R.id.profilesettings_support_welcome);
        mGuide = (TextView) findViewById(R.id.profilesettings_support_guide);
        mQA = (TextView) findViewById(R.id.profilesettings_support_qa);
        mReportBug = (TextView) findViewById(R.id.profilesettings_support_reportbug);

        mBeProudTitle = (TextView) findViewById(R.id.profilesettings_beproud_title);
        mPreferences = (TextView) findViewById(R.id.profilesettings_beproud_preferences);
        mInvite = (TextView) findViewById(R.id.profilesettings_beproud_invite);
        mRank = (TextView) findViewById(R.id.profilesettings_beproud_rankus);

        mAboutTitle = (TextView) findViewById(R.id.profilesettings_about_title);
        mAbout = (TextView) findViewById(R.id.profilesettings_about_about);
        mContactUs = (TextView) findViewById(R.id.profilesettings_about_contactus);
        mAdvertising = (TextView) findViewById(R.id.profilesettings_about_advertising);
        mTermsNConditions = (TextView) findViewById(R.id.profilesettings_about_termsnconditions);
        mPrivacyPolicy = (TextView) findViewById(R.id.profilesettings_about_privacypolicy);
        mVer = (TextView) findViewById(R.id.profilesettings_ver);
        mVer.setOnClickListener(new ShowServerDialogListener(this));

        mTrackSwitch = (SwitchCompat) findViewById(R.id.profilesettings_appsettings_track_switch);
        mSoundSwitch = (SwitchCompat) findViewById(R.id.profilesettings_appsettings_sound_switch);

        mWebview = (WebView) findViewById(R.id.profilesettings_webview);
        mProgressBar = (CircularProgressBar) findViewById(R.id.profilesettings_pb);

        // JavaScript is enabled for the static pages loaded into the overlay.
        mWebview.getSettings().setJavaScriptEnabled(true);

        mWebview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                boolean override = false;
                if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    override = true;
                }
                return override;
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                // Waits 500 ms after the page finishes before hiding the spinner and scrolling
                // back to the top, so a newly loaded page always starts at position 0,0.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setVisibility(View.GONE);
                        mWebview.scrollTo(0, 0);
                    }
                }, 500);
            }
        });

        mAppSettingsTitle.setTypeface(regular);
        mSupportTitle.setTypeface(regular);
        mBeProudTitle.setTypeface(regular);
        mAboutTitle.setTypeface(regular);

        // TEXTVIEWS

        mEditAccount.setTypeface(regular);
        mPushNotifications.setTypeface(regular);
        mTrack.setTypeface(regular);
        mTrackText.setTypeface(regular);
        mSound.setTypeface(regular);
        mVideo.setTypeface(regular);
        mBlocked.setTypeface(regular);
        mLogout.setTypeface(regular);

        mWelcome.setTypeface(regular);
        mGuide.setTypeface(regular);
        mQA.setTypeface(regular);
        mReportBug.setTypeface(regular);

        mPreferences.setTypeface(regular);
        mInvite.setTypeface(regular);
        mRank.setTypeface(regular);

        mAbout.setTypeface(regular);
        mContactUs.setTypeface(regular);
        mAdvertising.setTypeface(regular);
        mTermsNConditions.setTypeface(regular);
        mPrivacyPolicy.setTypeface(regular);
        mVer.setTypeface(regular);

        // TOGGLES

        mTrackSwitch.setChecked(mPreferenceManager.getInt("profile_track_enabled", 1) == 1);
        mSoundSwitch.setChecked(mPreferenceManager.getBoolean("soundfx_enabled", true));

        // Both switches are set before initButtons attaches their listeners, so these initial
        // values neither fire the listeners nor send anything to the server. That is why the
        // caption has to be set here by hand.
        mTrackText.setText(getString(mTrackSwitch.isChecked() ? R.string.people_will_know_that_you_have_viewed : R.string.people_will_not_know_that_you_have_viewed));

        mAppSettingsTitle.setText(getString(R.string.app_settings));

        // The label shows the installed package's versionName. On NameNotFoundException the stack
        // trace is printed and the label keeps its layout text.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            mVer.setText(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        updateUI();
    }

    private void updateUI() {
        // The invite row is shown unless "invite_enabled" is explicitly false, since a missing
        // value defaults to true.
        mInvite.setVisibility(mPreferenceManager.getBoolean("invite_enabled", true) ? View.VISIBLE : View.GONE);
    }

    private void initButtons() {
        mEditAccount.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                final Intent intent = new Intent(ProfileSettingsActivity.this, ProfileSettingsEditAccountActivity.class);
                final ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(mEditAccount, 0, 0,
                        mEditAccount.getWidth(), mEditAccount.getHeight());
                ActivityCompat.startActivity(ProfileSettingsActivity.this, intent, options.toBundle());
            }
        });

        mTrackSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // Tracking uses the pair 1/5 both locally and in the request to the server under
                // setting 13, so both copies hold the same value.
                mPreferenceManager.setInt("profile_track_enabled", isChecked ? 1 : 5);
                mDataManager.requestUpdateProfileSettings(13, isChecked ? 1 : 5);
                mTrackText.setText(getString(isChecked ? R.string.people_will_know_that_you_have_viewed : R.string.people_will_not_know_that_you_have_viewed));
                googleAnalyticsSendEvent("SawMyProfile", "Track", isChecked ? "On" : "Off");
            }
        });

        mSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                mPreferenceManager.setBoolean("soundfx_enabled", isChecked);
                // Sound is stored locally as a boolean but sent to the server as 1/0 under setting
                // 1, unlike the 1/5 pair used for tracking.
                mDataManager.requestUpdateProfileSettings(1, isChecked ? 1 : 0);
                googleAnalyticsSendEvent("Settings", "Sound", isChecked ? "SoundOn" : "SoundOff");
            }
        });

        mPushNotifications.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                final Intent intent = new Intent(ProfileSettingsActivity.this, ProfileSettingsNotificationActivity.class);
                final ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(mPushNotifications, 0, 0,
                        mPushNotifications.getWidth(), mPushNotifications.getHeight());
                ActivityCompat.startActivity(ProfileSettingsActivity.this, intent, options.toBundle());
            }
        });

        mVideo.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                googleAnalyticsSendEvent("Settings", "AutoplayVideo", null);
                final Intent intent = new Intent(ProfileSettingsActivity.this, ProfileSettingsAutoplayVideoActivity.class);
                final ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(mVideo, 0, 0,
                        mVideo.getWidth(), mVideo.getHeight());
                ActivityCompat.startActivity(ProfileSettingsActivity.this, intent, options.toBundle());
            }
        });

        mBlocked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                googleAnalyticsSendEvent("Settings", "Blocked", null);
                showBlockedDialog(0);
            }
        });

        mLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                googleAnalyticsSendEvent("Settings", "LogOff", null);
                // Builds the logout confirmation from the shared dialog_general layout. Cancel
                // only dismisses. The positive button dismisses first and then requests the
                // logout. The dialog is kept in mDialog so both buttons and onDestroy can reach
                // it.
                final AlertDialog.Builder builder = new AlertDialog.Builder(ProfileSettingsActivity.this);
                final View view = getLayoutInflater().inflate(R.layout.dialog_general, null);

                final TextView title = (TextView) view.findViewById(R.id.dialog_general_title);
                final TextView text = (TextView) view.findViewById(R.id.dialog_general_text);
                final Button button1 = (Button) view.findViewById(R.id.dialog_general_negative);
                final Button button2 = (Button) view.findViewById(R.id.dialog_general_positive);

                title.setTypeface(bold);
                text.setTypeface(regular);
                button1.setTypeface(bold);
                button2.setTypeface(bold);

                title.setText(getString(R.string.log_out));
                text.setText(getString(R.string.log_out_sure));
                button1.setText(getString(R.string.cancel));
                button2.setText(getString(R.string.bye));

                button1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        googleAnalyticsSendEvent("Settings", "LogOff", "Cancel");
                        mDialog.dismiss();
                    }
                });
                button2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        googleAnalyticsSendEvent("Settings", "LogOff", "Ok");
                        mDialog.dismiss();
                        mDataManager.requestLogout();
                    }
                });

                builder.setView(view);
                mDialog = builder.create();
                mDialog.show();
            }
        });

        mWelcome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                googleAnalyticsSendEvent("Settings", "welcome", null);

                final Intent intent = new Intent(ProfileSettingsActivity.this, VideoActivity.class);
                // The welcome URL defaults to an empty string when none is stored. "first_home" is
                // cleared before the isIntentValid check, so it is cleared even when the video
                // activity is not started.
                intent.putExtra("data", mPreferenceManager.getString("static_welcome_url", ""));
                mPreferenceManager.setBoolean("first_home", false);

                if (mDataManager.isIntentValid(intent)) {
                    startActivity(intent);
                }
            }
        });

        mGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                googleAnalyticsSendEvent("Settings", "guide", null);

                final Intent intent = new Intent(ProfileSettingsActivity.this, YoutubeVideoActivity.class);
                // The guide falls back to a built-in value when no "static_guide_url" is stored,
                // and it is passed under the extra key "Url" rather than "data".
                intent.putExtra("Url", mPreferenceManager.getString("static_guide_url", "oeExMG_-Nvw"));
                if (mDataManager.isIntentValid(intent)) {
                    startActivity(intent);
                }
            }
        });

        mAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                googleAnalyticsSendEvent("Settings", "about", null);

                // Every static-page row follows the same order: show the spinner, load the base
                // URL plus the data manager's suffix, slide the overlay in, and set the action bar
                // title. onPageFinished hides the spinner, and closeWebview restores the title.
                mProgressBar.setVisibility(View.VISIBLE);
                mWebview.loadUrl(mAboutURL + mDataManager.getStaticPageURLEnding());
                showAnimateWebview();
                showCustomTitle(getString(R.string.about_us));
            }
        });

        mQA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                googleAnalyticsSendEvent("Settings", "Q&A", null);

                mProgressBar.setVisibility(View.VISIBLE);
                mWebview.loadUrl(mQnAURL + mDataManager.getStaticPageURLEnding());
                showAnimateWebview();
                showCustomTitle(getString(R.string.qna));
            }
        });

        mAdvertising.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                googleAnalyticsSendEvent("Settings", "Advertising", null);

                mProgressBar.setVisibility(View.VISIBLE);
                mWebview.loadUrl(mAdvertisingURL + mDataManager.getStaticPageURLEnding());
                showAnimateWebview();
                showCustomTitle(getString(R.string.advertising));
            }
        });

        mTermsNConditions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                googleAnalyticsSendEvent("Settings", "terms", null);

                mProgressBar.setVisibility(View.VISIBLE);
                // TERMS_URL and PRIVACY_URL are not declared in this class. They get the same
                // suffix and overlay handling as the local page URLs, plus a separate screen hit.
                mWebview.loadUrl(TERMS_URL + mDataManager.getStaticPageURLEnding());
                showAnimateWebview();
                showCustomTitle(getString(R.string.terms_of_use));
                googleAnalyticsSendScreen("/m/Terms");
            }
        });

        mPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                googleAnalyticsSendEvent("Settings", "privacy", null);

                mProgressBar.setVisibility(View.VISIBLE);
                mWebview.loadUrl(PRIVACY_URL + mDataManager.getStaticPageURLEnding());
                showAnimateWebview();
                showCustomTitle(getString(R.string.privacy_policy));
                googleAnalyticsSendScreen("/m/Privacy");
            }
        });

        mReportBug.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                final Intent intent = new Intent(ProfileSettingsActivity.this, ProfileSettingsReportIssueActivity.class);
                final ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(mReportBug, 0, 0,
                        mReportBug.getWidth(), mReportBug.getHeight());
                ActivityCompat.startActivity(ProfileSettingsActivity.this, intent, options.toBundle());
            }
        });

        mPreferences.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Intent intent = new Intent(ProfileSettingsActivity.this, ProfileSettingsPreferencesActivity.class);
                // Unlike the earlier rows, these listeners use the clicked view v as the origin of
                // the scale-up animation. For these rows v is the same row view.
                final ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                ActivityCompat.startActivity(ProfileSettingsActivity.this, intent, options.toBundle());
            }
        });

        mContactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                googleAnalyticsSendEvent("Settings", "contact", null);

                final Intent intent = new Intent(ProfileSettingsActivity.this, ProfileSettingsContactUsActivity.class);
                final ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                ActivityCompat.startActivity(ProfileSettingsActivity.this, intent, options.toBundle());
            }
        });

        mInvite.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                showInviteDialog();
            }
        });

        mRank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Intent intent = new Intent(ProfileSettingsActivity.this, RankUs1Activity.class);
                // Passes false for "showDontAsk" when the rating screen is opened from settings.
                intent.putExtra("showDontAsk", false);
                final ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                ActivityCompat.startActivity(ProfileSettingsActivity.this, intent, options.toBundle());
            }
        });
    }

    private void showAnimateWebview() {
        // A close still in progress is cancelled and the overlay treated as hidden.
        if (mClosing) {
            // Removes the pending hide callback, stops the fade-out, and marks the view GONE, so
            // the check below treats the overlay as hidden and plays the slide-in again.
            mCloseHandler.removeCallbacksAndMessages(null);
            mClosing = false;
            mWebview.animate().cancel();
            mWebview.setVisibility(View.GONE);
        }
        // If the overlay is already shown, no animation runs and only the new URL and title take
        // effect.
        if (!mWebview.isShown()) {
            mWebview.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);

            // setY(800) places the top edge 800 px down, and translating by -800 ends at Y 0
            // whatever the view's layout top is. For example, with a layout top of 100,
            // translationY goes from 700 to -100. The fade runs from 0.5 to 1 over 400 ms with an
            // overshoot.
            mWebview.setY(800);
            mWebview.setAlpha(0.5f);
            mWebview.animate().alpha(1).translationYBy(-800).setDuration(400).setInterpolator(new OvershootInterpolator());
        }
    }

    private void closeWebview() {
        // Slides the overlay down 800 px while fading it to 0 over 400 ms. The hide below is
        // posted on the shared handler with the same 400 ms delay, so it runs as the animation
        // ends unless showAnimateWebview removes it first.
        mWebview.animate().translationYBy(800).alpha(0).setInterpolator(new DecelerateInterpolator()).setDuration(400);
        mClosing = true;
        final Handler handler = mCloseHandler;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mClosing = false;
                mProgressBar.setVisibility(View.GONE);
                // Blanking the old page before hiding keeps it from flashing when the overlay is
                // next opened. The leftover +800 offset and zero alpha are reset by
                // showAnimateWebview.
                mWebview.clearView();
                mWebview.setVisibility(View.GONE);

                // Restores the default "settings" title that showCustomTitle replaced while the
                // page was open.
                removeCustomTitle();
            }
        }, 400);
    }

    private void showCustomTitle(final String title) {
        getSupportActionBar().setTitle(title);
    }

    private void removeCustomTitle() {
        getSupportActionBar().setTitle(getString(R.string.settings));
    }

    // Lets the user switch the backend server; switching logs out and returns to the initial screen
    final void showServerDialog() {
        // The method is package-private so that ShowServerDialogListener can call it. Each preset
        // button assigns the static RestDataManager.BASE_URL, requests logout, returns to the
        // initial screen, and then dismisses the dialog.
        mDialog = new Dialog(this, R.style.DialogTheme);

        final View view = getLayoutInflater().inflate(R.layout.dialog_server_settings, null);

        final TextView title = (TextView) view.findViewById(R.id.dialog_server_title);
        final Button production = (Button) view.findViewById(R.id.dialog_server_production);
        final Button qa = (Button) view.findViewById(R.id.dialog_server_qa);
        final Button dev = (Button) view.findViewById(R.id.dialog_server_dev);
        final Button custom = (Button) view.findViewById(R.id.dialog_server_custom);
        final EditText customEditText = (EditText) view.findViewById(R.id.dialog_server_custom_edittext);

        title.setTypeface(bold);

        production.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                RestDataManager.BASE_URL = "https://mobileapi.service.example:443";
                mDataManager.requestLogout();
                backToInitialScreen();
                mDialog.dismiss();
            }
        });

        qa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                RestDataManager.BASE_URL = "http://203.0.113.10:15249";
                mDataManager.requestLogout();
                backToInitialScreen();
                mDialog.dismiss();
            }
        });

        dev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                RestDataManager.BASE_URL = "http://203.0.113.10:15248";
                mDataManager.requestLogout();
                backToInitialScreen();
                mDialog.dismiss();
            }
        });

        custom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final String ip = customEditText.getText().toString();
                // Empty input only dismisses the dialog and changes nothing. Non-empty text
                // becomes BASE_URL exactly as typed, with no scheme or port added and no
                // validation.
                if (!TextUtils.isEmpty(ip)) {
                    RestDataManager.BASE_URL = ip;
                    mDataManager.requestLogout();
                    backToInitialScreen();
                }
                mDialog.dismiss();
            }
        });
        mDialog.setContentView(view);

        // The current window attributes are copied and then only the size is changed, to full
        // width with height wrapping the content. This runs after setContentView and before show.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        final Window window = mDialog.getWindow();
        params.copyFrom(window.getAttributes());
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        mDialog.show();
    }

}
