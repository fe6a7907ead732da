/*
 * Runs the sign-in screen, with email and password login through mDataManager.requestLogin and
 * Facebook login through two LoginButton instances that feed requestFacebookRegister. Results come
 * back as SystemEvent objects on the main thread. onResume copies deep-link values from the Branch
 * session into four public fields, and signinSuccess later forwards them as extras to the next
 * screen. Failure events 8, 2 and 96 are mapped to dialogs by their enum value, and each of them
 * resets the login button with loadingFailed. Both Facebook buttons share one CallbackManager,
 * which receives their results only because onActivityResult forwards them.
 */
package com.fentenex.moovz.moovz;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import air.com.interactech.moovz.R;

import com.andreabaccega.widget.FormEditText;
import com.dx.dxloadingbutton.lib.LoadingButton;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.fentenex.moovz.model.SystemEvent;
import com.fentenex.moovz.utility.MoovzPasswordValidator;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.Arrays;
import java.util.Date;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class LogInActivity extends MoovzBaseActivity {
    private static final String TAG = LogInActivity.class.getSimpleName();

    /**
     * Shared by the main Facebook button and the button in the enum-10 dialog; it delivers their
     * callbacks only because onActivityResult forwards results to it.
     */
    private CallbackManager mCallbackManager;
    private LoginButton mFacebookLogin;
    private LoadingButton mLogin;
    private FormEditText mUsername;
    private FormEditText mPassword;
    private TextView mForgotPassword;
    private TextView mOr;
    /**
     * Filled in onResume from the Branch referring parameters and passed on in signinSuccess; each
     * field stays null when the link lacks its key, and a non-empty invite value sends the user to
     * FirstTimeInviteActivity.
     */
    public String mInviteID;
    public String mFeedItemID;
    public String mProfileID; // "Deep linking" to a profile.
    public String mHashtag; // "Deep linking" to a hashtag.

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Must be created before initButtons registers the main Facebook callback on it.
        mCallbackManager = CallbackManager.Factory.create();
        initUI();
        initButtons();
        // When a Facebook token is already held, requestFacebookLogout is called before any login
        // is attempted from this screen.
        if (AccessToken.getCurrentAccessToken() != null)
            mDataManager.requestFacebookLogout();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        googleAnalyticsSendScreen("/m/Login");
        Branch branch = Branch.getInstance();
        // The session starts again on every resume with the launch intent's data URI; only keys
        // present in the referring parameters overwrite the deep-link fields, so values from an
        // earlier resume survive when a later link lacks them.
        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error == null) {
                    try {
                        Log.w(TAG, "Loginactivity onResume Received Branch link with referringParams=" +
                                referringParams.toString());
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
                    // On a Branch error the deep-link fields keep whatever values they already
                    // had.
                    Log.i("MyApp", error.getMessage());
                }
            }
        }, getIntent().getData(), this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Records an analytics event before the default back handling closes the screen.
        MoovzBaseActivity.mDataManager.facebookAnalyticsSendEvent("Login_back");
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forward, neither FacebookCallback registered on mCallbackManager would ever
        // see onSuccess, onCancel or onError.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final SystemEvent event) {
        // Event codes are matched as bare numbers: 1 and 7 both end in signinSuccess, 8, 2 and 96
        // are failures shown in dialogs, 90, 110 and 111 are dropped here so the base class never
        // sees them, and anything else goes to MoovzBaseActivity.
        switch (event.getEvent()) {
            case 1:
            case 7:
                signinSuccess();
                break;

            case 8:
                // Enum values without a case show no dialog but still reach the loadingFailed and
                // logout steps after this switch.
                switch (event.getEnumValue()) {
                    case 2:
                        // Enum 2 uses a shutter message, while the other values use blocking
                        // dialogs.
                        showShutterMessage("", getString(R.string.login_error_message1), 0, 0, null, null, null);
                        break;

                    case 5:
                        showGeneralErrorDialog("Login Failed", "InvalidParam", 2);
                        break;

                    case 8:
                        showGeneralErrorDialog("Login Failed", "Facebook", 2);
                        break;

                    case 4:
                        showGeneralErrorDialog("Login Failed", "Lockedout", 2);
                        break;

                    case 3:
                        showGeneralErrorDialog("Login Failed", "TimedLockout", 2);
                        break;

                    case 6:
                        showGeneralErrorDialog("Login Failed", "EmailNotVerified", 2);
                        break;

                    case 7:
                        showGeneralErrorDialog("Login Failed", getString(R.string.blocked_login_text), 2);
                        break;

                    case 10:
                        showGeneralErrorDialog("Facebook", getString(R.string.login_error_message2), 0);
                        break;

                    case 9:
                        // Yes fetches the Facebook profile and opens FacebookRegistrationActivity,
                        // and No calls requestFacebookLogout; the check after this switch skips
                        // its own logout for enum 9.
                        showGeneralDialog("Facebook", getString(R.string.login_error_message3), getString(R.string.yes), getString(R.string.no), new Runnable() {
                            @Override
                            public void run() {
                                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                                // With no current token the Yes choice does nothing, and the login
                                // button has already been set to failed by then.
                                if (AccessToken.getCurrentAccessToken() != null) {
                                    GraphRequest request = GraphRequest.newMeRequest(
                                            accessToken,
                                            new GraphRequest.GraphJSONObjectCallback() {
                                                @Override
                                                public void onCompleted(JSONObject me, GraphResponse response) {
                                                    // Reuses this activity's own intent, so its data and
                                                    // any extras travel along with the profile JSON and
                                                    // the token.
                                                    Intent intent = getIntent().setClass(
                                                            LogInActivity.this, FacebookRegistrationActivity.class);
                                                    intent.putExtra("facebookuser", me.toString());
                                                    intent.putExtra("accessToken", AccessToken.getCurrentAccessToken().getToken());

                                                    // The new screen scales up from the bounds of the
                                                    // main Facebook button.
                                                    ActivityOptionsCompat options = ActivityOptionsCompat.
                                                            makeScaleUpAnimation(mFacebookLogin, 0, 0,
                                                                    mFacebookLogin.getWidth(), mFacebookLogin.getHeight());
                                                    ActivityCompat.startActivity(LogInActivity.this, intent, options.toBundle());
                                                }
                                            });
                                    Bundle parameters = new Bundle();
                                    parameters.putString("fields", "id,name,link,email,birthday, locale ");
                                    request.setParameters(parameters);
                                    request.executeAsync();
                                }
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                mDataManager.requestFacebookLogout();
                            }

                        }, false);
                        break;

                    case 11:
                        showGeneralErrorDialog(getString(R.string.you_cant_login), getString(R.string.send_email_to_support), 2);
                        break;

                }
                // Runs for every enum value, including values that have no case above.
                mLogin.loadingFailed();
                // Keep the Facebook session while the user decides about connecting the account
                if (event.getEnumValue() != 9)
                    mDataManager.requestFacebookLogout();
                break;

            case 2:
                // Mostly mirrors the event-8 table, but here enum 8 shows an informational dialog,
                // enum 10 opens a Facebook login dialog, enum 9's No does nothing, and no Facebook
                // logout follows.
                switch (event.getEnumValue()) {
                    case 2:
                        showShutterMessage("", getString(R.string.login_error_message1), 0, 0, null, null, null);
                        break;

                    case 8:
                        showGeneralDialog("", getString(R.string.your_account_has_been_registered_via_facebook), getString(R.string.dialog_ok), null, null, null, false);
                        break;

                    case 5:
                        showGeneralErrorDialog("Login Failed", "InvalidParam", 2);
                        break;

                    case 4:
                        showGeneralErrorDialog("Login Failed", "Lockedout", 2);
                        break;

                    case 3:
                        showGeneralErrorDialog("Login Failed", "TimedLockout", 2);
                        break;

                    case 6:
                        showGeneralErrorDialog("Login Failed", "EmailNotVerified", 2);
                        break;

                    case 7:
                        showGeneralErrorDialog("Login Failed", getString(R.string.blocked_login_text), 2);
                        break;

                    case 10: {
                        // Offer a Facebook login in a dialog
                        mDialog = new Dialog(this, R.style.DialogTheme);
                        View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_facebook_login, null);
                        TextView dialogFBLoginTitle = (TextView) dialogLayout.findViewById(R.id.dialog_fb_login_title);
                        TextView dialogFBLoginText = (TextView) dialogLayout.findViewById(R.id.dialog_fb_login_text);
                        LoginButton dialogFBLoginButton = (LoginButton) dialogLayout.findViewById(R.id.dialog_fb_login_button);

                        dialogFBLoginTitle.setTypeface(bold);
                        dialogFBLoginText.setTypeface(regular);
                        dialogFBLoginButton.setTypeface(bold);
                        // This dialog button asks for email and user_friends on top of
                        // public_profile, while the main button asks only for public_profile.
                        dialogFBLoginButton.setReadPermissions(Arrays.asList("public_profile", "email", "user_friends"));

                        // Registered on the shared mCallbackManager, so its results also arrive
                        // through onActivityResult.
                        dialogFBLoginButton.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
                            @Override
                            public void onSuccess(final LoginResult loginResult) {
                                // The dialog closes and the main login button shows progress
                                // before the profile request is sent.
                                mDialog.dismiss();
                                mLogin.startLoading();
                                // Stores the token, its expiry as epoch milliseconds and the time
                                // of this login under three preference keys.
                                mPreferenceManager.setString("facebook_access_token", loginResult.getAccessToken().getToken());
                                mPreferenceManager.setLong("facebook_expiration_time", loginResult.getAccessToken().getExpires().getTime());
                                mPreferenceManager.setLong("facebook_last_time", new Date().getTime());
                                // The /me call is asynchronous, so requestFacebookRegister runs
                                // only once the profile JSON arrives, and it uses the token from
                                // this login result.
                                GraphRequest request = GraphRequest.newMeRequest(
                                        loginResult.getAccessToken(),
                                        new GraphRequest.GraphJSONObjectCallback() {
                                            @Override
                                            public void onCompleted(JSONObject me, GraphResponse response) {
                                                mDataManager.requestFacebookRegister(me,
                                                        loginResult.getAccessToken().getToken(),
                                                        "Country",
                                                        "City",
                                                        (new Date()).getTime(),
                                                        1,
                                                        1,
                                                        false,
                                                        1,
                                                        true,
                                                        null);
                                            }
                                        });
                                Bundle parameters = new Bundle();
                                parameters.putString("fields", "id,name,link,email,birthday,locale");
                                request.setParameters(parameters);
                                request.executeAsync();
                            }

                            @Override
                            public void onCancel() {
                                // Cancel and error only log; the main button is set to loading
                                // only in onSuccess, so on these paths there is nothing to reset.
                                Log.w(TAG, "FacebookLogin onCancel");
                            }

                            @Override
                            public void onError(FacebookException exception) {
                                Log.w(TAG, "FacebookLogin onError " + exception.getMessage());
                            }
                        });

                        mDialog.setContentView(dialogLayout);
                        mDialog.show();
                        break;
                    }

                    case 9:
                        showGeneralDialog("Facebook", getString(R.string.login_error_message3), getString(R.string.yes), getString(R.string.no), new Runnable() {
                            @Override
                            public void run() {
                                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                                // Same flow as the event-8 Yes branch; the No branch below is
                                // empty, so no logout happens for event 2.
                                if (AccessToken.getCurrentAccessToken() != null) {
                                    GraphRequest request = GraphRequest.newMeRequest(
                                            accessToken,
                                            new GraphRequest.GraphJSONObjectCallback() {
                                                @Override
                                                public void onCompleted(JSONObject me, GraphResponse response) {
                                                    Intent intent = getIntent().setClass(
                                                            LogInActivity.this, FacebookRegistrationActivity.class);
                                                    intent.putExtra("facebookuser", me.toString());
                                                    intent.putExtra("accessToken", AccessToken.getCurrentAccessToken().getToken());

                                                    ActivityOptionsCompat options = ActivityOptionsCompat.
                                                            makeScaleUpAnimation(mFacebookLogin, 0, 0,
                                                                    mFacebookLogin.getWidth(), mFacebookLogin.getHeight());
                                                    ActivityCompat.startActivity(LogInActivity.this, intent, options.toBundle());
                                                }
                                            });
                                    Bundle parameters = new Bundle();
                                    parameters.putString("fields", "id,name,link,email,birthday , locale");
                                    request.setParameters(parameters);
                                    request.executeAsync();
                                }
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                            }

                        }, false);
                        break;

                    case 11:
                        showGeneralErrorDialog(getString(R.string.you_cant_login), getString(R.string.send_email_to_support), 2);
                        break;

                }
                mLogin.loadingFailed();
                break;

            case 96:
                // The Facebook account is already registered
                showGeneralErrorDialog("Facebook Connect",
                        "This Facebook account is registered. please log-in or change Facebook account.", 0);
                mLogin.loadingFailed();
                // Unlike event 8, which skips the logout for enum 9, this path always requests a
                // Facebook logout after resetting the button.
                mDataManager.requestFacebookLogout();
                break;

            case 90:
            case 110:
            case 111:
                break;

            default:
                super.onMessageEvent(event);
                break;
        }
    }


    private void initUI() {
        mFacebookLogin = (LoginButton) findViewById(R.id.login_facebook_login_button);
        mLogin = (LoadingButton) findViewById(R.id.login_login);
        mUsername = (FormEditText) findViewById(R.id.login_mail);
        mPassword = (FormEditText) findViewById(R.id.login_password);
        mForgotPassword = (TextView) findViewById(R.id.login_forgot_password);
        mOr = (TextView) findViewById(R.id.login_or);

        mLogin.setTypeface(bold);
        mUsername.setTypeface(regular);
        mPassword.setTypeface(regular);
        mForgotPassword.setTypeface(regular);
        mOr.setTypeface(regular);
        mFacebookLogin.setTypeface(bold);

        // Prefills the email field with the value signinSuccess saved after the last successful
        // login, or an empty string when none has been saved.
        mUsername.setText(MoovzBaseActivity.mPreferenceManager.getString("email", ""));
        // Only public_profile is requested here, unlike the dialog button in the enum-10 case.
        mFacebookLogin.setPermissions(Arrays.asList("public_profile"));


        // The validator receives the length-rule text that is used as its error message.
        mPassword.addValidator(new MoovzPasswordValidator(getString(R.string.password_chars_length)));
    }

    private void initButtons() {
        // This listener only records an analytics event; the Facebook result is handled by the
        // callback registered below.
        mFacebookLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleAnalyticsSendEvent("Register", "Login", "facebook");
            }
        });

        // Same sequence as the dialog button's callback, without the dialog dismissal: store the
        // token data, fetch /me, then register with the profile JSON.
        mFacebookLogin.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {

                mLogin.startLoading();
                mPreferenceManager.setString("facebook_access_token", loginResult.getAccessToken().getToken());
                mPreferenceManager.setLong("facebook_expiration_time", loginResult.getAccessToken().getExpires().getTime());
                mPreferenceManager.setLong("facebook_last_time", new Date().getTime());
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject me, GraphResponse response) {
                                mDataManager.requestFacebookRegister(me,
                                        loginResult.getAccessToken().getToken(),
                                        "Country",
                                        "City",
                                        (new Date()).getTime(),
                                        1,
                                        1,
                                        false,
                                        1,
                                        true, null);
                            }
                        });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name,link,email,birthday,locale");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                Log.w(TAG, "FacebookLogin onCancel");
            }

            @Override
            public void onError(FacebookException exception) {
                Log.w(TAG, "FacebookLogin onError " + exception.getMessage());
            }

        });

        mLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleAnalyticsSendEvent("Register", "Login", "login");
                // The && short-circuits, so the password is validated only once the username
                // passes, and nothing is sent unless both pass.
                if (mUsername.testValidity() && mPassword.testValidity()) {
                    mLogin.startLoading();
                    mDataManager.requestLogin(mUsername.getText().toString(), mPassword.getText().toString());
                }
            }

        });

        mForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setClass changes this activity's own intent in place, and signinSuccess later
                // reuses that same intent through getIntent.
                Intent intent = getIntent().setClass(
                        LogInActivity.this, RecoverPasswordActivity.class);

                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(
                        view, 0, 0,
                        view.getWidth(), view.getHeight());
                ActivityCompat.startActivity(
                        LogInActivity.this, intent, options.toBundle());
            }
        });

        mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Pressing Done on the keyboard runs the same validation and login as tapping
                    // the button; returning false leaves the keyboard's default handling in place.
                    mLogin.performClick();
                }
                return false;
            }
        });
    }

    /**
     * Called for events 1 and 7; it saves the typed username under the email key so initUI can
     * prefill it next time, then waits 500 ms before leaving the screen.
     */
    private void signinSuccess() {
        hideSoftKeyboard();
        googleAnalyticsSendEvent("Register", "complete", "regular");
        mPreferenceManager.setString("email", mUsername.getText().toString());
        mLogin.loadingSuccessful();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Builds on the activity's own intent, so whatever the launcher or the Forgot
                // Password click put on it is carried forward.
                Intent intent = getIntent();
                // check if there is an invitation
                if (!TextUtils.isEmpty(mInviteID)) {
                    intent.setClass(LogInActivity.this, FirstTimeInviteActivity.class);
                } else {
                    intent.setClass(LogInActivity.this, MainActivity.class);
                }
                // All four deep-link values are attached, even when they are null.
                intent.putExtra("inviteID", mInviteID);
                intent.putExtra("feeditemID", mFeedItemID);
                intent.putExtra("profileID", mProfileID);
                intent.putExtra("hashtag", mHashtag);
                intent.putExtra("loadFeeds", true);
                // Clearing the task means Back from the next screen cannot return here, and finish
                // then ends this activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        }, 500);
    }
}
