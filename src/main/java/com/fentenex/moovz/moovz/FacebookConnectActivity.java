package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.fentenex.moovz.model.SystemEvent;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.Arrays;
import java.util.Date;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Links a Facebook account to the signed-in user (the Facebook card of the feed opens it). The
 * Facebook login gives the token and user id that requestFacebookConnect sends; event 7 means
 * linked, 8 refused.
 */
public class FacebookConnectActivity extends MoovzBaseActivity {

    private static final String TAG = FacebookConnectActivity.class.getSimpleName();

    private CallbackManager mFacebookCallbackManager;
    private TextView mText;
    private LoginButton mFacebookLogin;
    private CircularProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebookconnect);
        mFacebookCallbackManager = CallbackManager.Factory.create();
        initUI();
        initButtons();
    }

    @Override
    protected void onResume() {
        super.onResume();
        googleAnalyticsSendScreen("/m/FacebookConnect");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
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
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SystemEvent event) {
        switch (event.getEvent()) {
            case 7:
                mProgressBar.setVisibility(View.GONE);
                googleAnalyticsSendEvent("Feed", "FacebookConnect", "Success");
                mPreferenceManager.setBoolean("facebook_signedin", true);
                finish();
                break;
            case 8:
                mProgressBar.setVisibility(View.GONE);
                googleAnalyticsSendEvent("Feed", "FacebookConnect", "Fail");
                mDataManager.requestFacebookLogout();
                showGeneralErrorDialog("Facebook", getString(R.string.you_cannot_add_facebook_account), 0);
                break;
            default:
                super.onMessageEvent(event);
                break;
        }
    }

    private void initUI() {
        mText = (TextView) findViewById(R.id.facebookconnect_text);
        mFacebookLogin = (LoginButton) findViewById(R.id.facebookconnect_login_button);
        mProgressBar = (CircularProgressBar) findViewById(R.id.facebookconnect_progressbar);

        mText.setTypeface(regular);
        mFacebookLogin.setTypeface(bold);
        mFacebookLogin.setPermissions(Arrays.asList("public_profile"));

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initButtons() {
        mFacebookLogin.registerCallback(mFacebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                mPreferenceManager.setString("facebook_access_token", loginResult.getAccessToken().getToken());
                mPreferenceManager.setLong("facebook_expiration_time", loginResult.getAccessToken().getExpires().getTime());
                mPreferenceManager.setLong("facebook_last_time", new Date().getTime());
                mProgressBar.setVisibility(View.VISIBLE);
                mDataManager.requestFacebookConnect(loginResult.getAccessToken().getToken(), loginResult.getAccessToken().getUserId());
            }

            @Override
            public void onCancel() {
                Log.w(TAG, "FacebookLogin onCancel");
            }

            @Override
            public void onError(FacebookException error) {
                Log.w(TAG, "FacebookLogin onError " + error.getMessage());
                showGeneralErrorDialog("Facebook", getString(R.string.general_facebook_login_error_message), 0);
            }
        });
    }
}
