/*
 * Lets the user ask for a password reset by email behind a captcha. onCreate requests a captcha;
 * the Captcha event stores it and loads its image, and the send button posts the email, the typed
 * answer and the captcha secret once both fields pass their validators. The server's answer comes
 * back as a SystemEvent: 13 shows the success dialog, while 61 and 14 re-enable the button, show
 * an error and fetch a fresh captcha.
 */
package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.andreabaccega.formedittextvalidator.EmailValidator;
import com.andreabaccega.widget.FormEditText;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.fentenex.core.managers.RestDataManager;
import com.fentenex.moovz.model.Captcha;
import com.fentenex.moovz.model.SystemEvent;
import com.fentenex.moovz.utility.MoovzCaptchaValidator;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Forgot password: the user gives the account email and answers a captcha, and the server mails a
 * way to set a new password. Event 13 is success, 61 a wrong captcha and 14 any other failure.
 */
public class RecoverPasswordActivity extends MoovzBaseActivity {

    private static final String TAG = RecoverPasswordActivity.class.getSimpleName();

    private TextView mText;
    private FormEditText mEmail;
    private ImageView mCaptchaImage;
    private FormEditText mCaptchaText;
    private Button mSend;
    private CircularProgressBar mProgressBar;

    /**
     * Latest captcha; its secret goes with the typed answer, and while it is null the send button
     * does nothing.
     */
    private Captcha mCaptcha;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recoverpassword);
        initUI();
        initButtons();
        mDataManager.requestCaptcha();
    }

    @Override
    protected void onResume() {
        super.onResume();
        googleAnalyticsSendScreen("/m/RecoverPassword");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each new captcha replaces the old one and clears the answer field, so text typed for the old
     * image is not left there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Captcha captcha) {
        mCaptcha = captcha;
        mCaptchaText.setText("");
        // Image URL is the REST base URL, the captcha's path and its secret joined in that order.
        GlideApp.with(this)
                .asDrawable()
                .error(R.drawable.bg_placeholder_failed)
                .placeholder(com.fentenex.core.R.color.grey3)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transition(DrawableTransitionOptions.withCrossFade())
                .load(RestDataManager.BASE_URL + captcha.getUrl() + captcha.getSecret())
                .into(mCaptchaImage);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(SystemEvent event) {
        switch (event.getEvent()) {
            // The send button is not re-enabled on success, so the request cannot be sent again
            // from this screen.
            case 13:
                mProgressBar.setVisibility(View.GONE);
                googleAnalyticsSendEvent("Register", "ForgotPassword", "Success");
                // Closing the dialog also closes this screen.
                showGeneralDialog(getString(R.string.recover_password_title), getString(R.string.recover_password_sent), getString(R.string.dialog_ok), null, null, null, true);
                break;
            case 61:
                // Wrong captcha: a new one is asked for.
                mProgressBar.setVisibility(View.GONE);
                // The button comes back so the user can retry against the new captcha.
                mSend.setEnabled(true);
                showShutterMessage("", getString(R.string.register_error_message5), 0, 0, null, null, null);
                mDataManager.requestCaptcha();
                break;
            // Any other failure is handled like a wrong captcha: button back, error shown, new
            // captcha.
            case 14:
                mProgressBar.setVisibility(View.GONE);
                mSend.setEnabled(true);
                showShutterMessage("", getString(R.string.recover_password_failed), 0, 0, null, null, null);
                mDataManager.requestCaptcha();
                break;
            default:
                // Codes not handled here go to the base class.
                super.onMessageEvent(event);
                break;
        }
    }

    private void initUI() {
        mText = (TextView) findViewById(R.id.recoverpassword_text);
        mEmail = (FormEditText) findViewById(R.id.recoverpassword_email);
        mCaptchaImage = (ImageView) findViewById(R.id.recoverpassword_captcha_image);
        mCaptchaText = (FormEditText) findViewById(R.id.recoverpassword_captcha_text);
        mSend = (Button) findViewById(R.id.recoverpassword_send);
        mProgressBar = (CircularProgressBar) findViewById(R.id.recoverpassword_progressbar);

        mText.setTypeface(regular);
        mEmail.setTypeface(regular);
        mCaptchaText.setTypeface(bold);
        mSend.setTypeface(bold);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.recover_password_title);
        }

        // Starts from the address of the last login.
        mEmail.setText(mPreferenceManager.getString("email", ""));
        // Both validators run in the send click through testValidity, which shows these messages
        // on the fields that fail.
        mEmail.addValidator(new EmailValidator(getString(R.string.recover_password_email_invalid)));
        mCaptchaText.addValidator(new MoovzCaptchaValidator(getString(R.string.register_error_message5)));
    }

    private void initButtons() {
        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent before a captcha has arrived.
                if (mCaptcha != null && mEmail.testValidity() && mCaptchaText.testValidity()) {
                    // Stays disabled until event 61 or 14, so a double tap sends one request.
                    hideSoftKeyboard();
                    mSend.setEnabled(false);
                    mProgressBar.setVisibility(View.VISIBLE);
                    // Email and answer are sent without surrounding spaces.
                    mDataManager.requestForgotPassword(mEmail.getText().toString().trim(),
                            mCaptchaText.getText().toString().trim(), mCaptcha.getSecret());
                }
            }
        });

        mCaptchaText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the keyboard acts as a tap on send, with the same checks; returning
                // false leaves the keyboard's own handling of the action in place.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                    mSend.performClick();
                return false;
            }
        });
    }
}
