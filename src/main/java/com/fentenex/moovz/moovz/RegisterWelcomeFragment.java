/*
 * Builds the registration welcome screen and sends the user down one of three paths: email
 * registration, Facebook sign-up, or the login screen for existing accounts. Creating an account
 * and Facebook sign-up both pass through an approval dialog first. Continuing from that dialog
 * either starts RegisterActivity, or hides the placeholder button and clicks the real Facebook
 * LoginButton. The Facebook result comes back through onActivityResult into mCallbackManager,
 * which fires the registered callback; that callback stores the token, fetches the profile with a
 * Graph request and opens FacebookRegistrationActivity. onCreate runs before onCreateView, so the
 * callback manager exists when the button registers against it.
 */
package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;

public class RegisterWelcomeFragment extends Fragment {


    private static final String TAG = RegisterWelcomeFragment.class.getSimpleName();
    /**
     * Created in onCreate and handed every activity result in onActivityResult; the login callback
     * registered in initButtons only fires through it.
     */
    public CallbackManager mCallbackManager;
    private ScrollView mScrollLo;
    private TextView mActionbarDummy;
    private ImageView mTopImage;
    private TextView mTopTitle;
    private LoginButton mFacebookLogin;
    /**
     * Plain button whose tap opens the approval dialog as type 2 instead of starting Facebook
     * login directly; it is set GONE once the user continues.
     */
    private Button mFacebookLoginDeme;
    private TextView mText2;
    private TextView mText3;
    private TextView mOr;
    private Button mCreateAccount;
    private TextView mLoginText;
    private TextView mLogin;


    @Override
    public void onCreate(Bundle bundle){

        // Created ahead of onCreateView, so initButtons can register the login callback against
        // it.
        mCallbackManager = CallbackManager.Factory.create();
        // If a Facebook token is already present, requestFacebookLogout is called so the screen
        // starts without a Facebook session; this is skipped while the shared data manager is
        // still null.
        if(AccessToken.getCurrentAccessToken()!=null){
            if(MoovzBaseActivity.mDataManager!=null){
                MoovzBaseActivity.mDataManager.requestFacebookLogout();
            }
        }
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // initUI must run before initButtons, because the listeners are attached to the views that
        // initUI looks up.
        View v = inflater.inflate(R.layout.fragment_registerwelcome, null);
        initUI(v);
        initButtons();
        return v;
    }



    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onStop(){
        super.onStop();
    }


    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result of the login activity that the LoginButton started; setFragment
        // makes that result arrive here, and mCallbackManager then calls onSuccess, onCancel or
        // onError in initButtons.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void initUI(View v) {
        mScrollLo = (ScrollView) v.findViewById(R.id.userwelcome_scroll_lo);
        mActionbarDummy = (TextView) v.findViewById(R.id.userwelcome_actionbar);
        mTopImage = (ImageView) v.findViewById(R.id.userwelcome_top_image);
        mTopTitle = (TextView) v.findViewById(R.id.userwelcome_top_title);
        mFacebookLogin = (LoginButton) v.findViewById(R.id.userwelcome_facebook_login_button);
        mFacebookLoginDeme = (Button) v.findViewById(R.id.userwelcome_facebook_login_button_deme);
        mText2 = (TextView) v.findViewById(R.id.userwelcome_text2);
        mText3 = (TextView) v.findViewById(R.id.userwelcome_text3);
        mOr = (TextView) v.findViewById(R.id.userwelcome_or);
        mCreateAccount = (Button) v.findViewById(R.id.userwelcome_createaccount);
        mLoginText = (TextView) v.findViewById(R.id.userwelcome_login_text);
        mLogin = (TextView) v.findViewById(R.id.userwelcome_login);

        // Only public_profile is requested; when the email field is absent from the profile later,
        // optString falls back to an empty string.
        mFacebookLogin.setPermissions(Arrays.asList("public_profile"));
        // Ties the button's login activity result to this fragment, so it reaches this fragment's
        // onActivityResult.
        mFacebookLogin.setFragment(this);

        mTopTitle.setTypeface(MoovzBaseActivity.regular);
        mFacebookLogin.setTypeface(MoovzBaseActivity.regular);
        mText2.setTypeface(MoovzBaseActivity.regular);
        mText3.setTypeface(MoovzBaseActivity.bold);
        mOr.setTypeface(MoovzBaseActivity.regular);
        mCreateAccount.setTypeface(MoovzBaseActivity.regular);
        mLoginText.setTypeface(MoovzBaseActivity.bold);
        mLogin.setTypeface(MoovzBaseActivity.bold);



    }

    private void initButtons() {

        mActionbarDummy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InitialFlowActivity mainActivity  = (InitialFlowActivity) getActivity();
                // Tapping the top bar scrolls the static view pager of InitialFlowActivity back to
                // page 0 with animation.
                InitialFlowActivity.mJazzyViewPager.setCurrentItem(0, true);
            }
        });

        mLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // getIntent returns the hosting activity's own Intent, so setClass changes that
                // object in place and its extras travel to LogInActivity; setFlags(0) clears any
                // flags it carried.
                Intent intent = getActivity().getIntent().setClass(getActivity(), LogInActivity.class).setFlags(0);
                // The new activity scales up from the tapped view, starting at its top-left corner
                // (0,0) and spanning its full width and height.
                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, 0,
                        0, view.getWidth(), view.getHeight());
                ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
                ((MoovzBaseActivity) getActivity()).googleAnalyticsSendEvent("Register", "Login", "goto-login");
            }
        });

        mCreateAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Type 1 means email registration: continuing from the dialog starts
                // RegisterActivity.
                showApprovalDialog(1);
            }
        });

        // Records the Facebook registration analytics event on each tap, including the tap
        // simulated by performClick after the approval dialog.
        mFacebookLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MoovzBaseActivity) getActivity()).googleAnalyticsSendEvent("Register", "Register", "facebook");
            }
        });
        // Callback registration
        mFacebookLogin.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {

                // The token, its expiry and the current moment are stored as epoch milliseconds
                // under fixed preference keys before the profile request runs.
                MoovzBaseActivity.mPreferenceManager.setString("facebook_access_token", loginResult.getAccessToken().getToken());
                MoovzBaseActivity.mPreferenceManager.setLong("facebook_expiration_time",loginResult.getAccessToken().getExpires().getTime());
                MoovzBaseActivity.mPreferenceManager.setLong("facebook_last_time", new Date().getTime());

                // The me request completes asynchronously; the callback only continues when a JSON
                // object came back, otherwise nothing happens and the user stays on this screen.
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        if(object!=null){
                            try {
                                // Missing email or id fields are sent as empty strings rather than
                                // null.
                                MoovzBaseActivity.mDataManager.requestValidateEmail(object.optString("email",""), object.optString("id",""));
                                // Reuses and mutates the hosting activity's Intent, adding the raw
                                // profile JSON and the token string as extras for
                                // FacebookRegistrationActivity.
                                Intent intent = getActivity().getIntent().setClass(getActivity(), FacebookRegistrationActivity.class);
                                intent.putExtra("facebookuser", object.toString());
                                intent.putExtra("accessToken", loginResult.getAccessToken().getToken());
                                intent.setFlags(0);

                                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(mFacebookLogin, 0,
                                        0, mFacebookLogin.getWidth(), mFacebookLogin.getHeight());
                                ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                        }
                    }
                });
                Bundle parameters = new Bundle();
                // These fields decide what the profile JSON handed to registration contains.
                parameters.putString("fields", "id,name,link,email,birthday,locale");
                request.setParameters(parameters);
                request.executeAsync();

            }
            @Override
            public void onCancel() {
                // Cancel and error are only logged; the screen is left as it is.
                Log.w(TAG, "FacebookLogin onCancel");
            }
            @Override
            public void onError(FacebookException error) {
                Log.w(TAG, "FacebookLogin onError " + error.getMessage());
            }
        });

        mFacebookLoginDeme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showApprovalDialog(2);
            }
        });

    }

    /**
     * Shows an approval dialog for the terms of use and privacy policy that a touch outside cannot
     * close. type selects what Continue does: 1 opens RegisterActivity, 2 starts Facebook login,
     * and any other value only closes the dialog.
     */
    private void showApprovalDialog(final int type) {
        final Dialog mDialog = new Dialog(getActivity(), R.style.DialogTheme);
        mDialog.setCanceledOnTouchOutside(false);

        final View dialogView  = getLayoutInflater().inflate(R.layout.dialog_general, null);

        TextView title = (TextView) dialogView.findViewById(R.id.dialog_general_title);
        TextView text = (TextView) dialogView.findViewById(R.id.dialog_general_text);
        Button positive = (Button) dialogView.findViewById(R.id.dialog_general_positive);
        Button negative = (Button) dialogView.findViewById(R.id.dialog_general_negative);

        ViewCompat.setElevation(dialogView, 5.0f);
        text.setTextSize(13);
        text.setGravity(Gravity.START);
        title.setTypeface(MoovzBaseActivity.regular);
        text.setTypeface(MoovzBaseActivity.regular);
        positive.setTypeface(MoovzBaseActivity.regular);
        negative.setTypeface(MoovzBaseActivity.regular);

        title.setText(R.string.your_approval_is_required);
        // Plain text is set first and then replaced by the spanned version further down.
        text.setText(getString(R.string.approval_text));

        String txt = getString(R.string.approval_text);


        SpannableStringBuilder ssb = new SpannableStringBuilder(txt);
        ClickableSpan clickableSpanTerms = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // Opens the terms page in a WebView dialog; the URL is the fixed base plus the
                // ending supplied by the data manager.
                showAlertDialog("Terms Of Use", InitialFlowActivity.TERMS_URL+MoovzBaseActivity.mDataManager.getStaticPageURLEnding());
                ((MoovzBaseActivity) getActivity()).googleAnalyticsSendEvent("Register", "Info", "terms");
            }
        };
        ClickableSpan clickableSpanPrivacy = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                showAlertDialog("Privacy Policy",  InitialFlowActivity.PRIVACY_URL+MoovzBaseActivity.mDataManager.getStaticPageURLEnding());
                ((MoovzBaseActivity) getActivity()).googleAnalyticsSendEvent("Register", "Info", "privacy");
            }
        };
        // Each span covers the exact lowercase phrase found in approval_text. For example, if
        // "terms of use" starts at index 40, the span runs from 40 to 52. Both phrases must be in
        // the string, since indexOf would return -1 and setSpan rejects a negative start.
        ssb.setSpan(clickableSpanTerms, txt.indexOf("terms of use"), txt.indexOf("terms of use") + "terms of use".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(clickableSpanPrivacy, txt.indexOf("privacy policy"), txt.indexOf("privacy policy") + "privacy policy".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        text.setText(ssb);
        // Without LinkMovementMethod the ClickableSpans would not receive taps.
        text.setMovementMethod(LinkMovementMethod.getInstance());

        positive.setText(getString(R.string.dialog_continue));
        negative.setText(getString(R.string.dialog_nothanks));

        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();

                switch (type){
                    case 1:
                        Intent intent = getActivity().getIntent().setClass(getActivity(), RegisterActivity.class);
                        intent.setFlags(0);
                        // The animation scales up from the dialog content, not the clicked button
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(dialogView, 0,
                                0, dialogView.getWidth(), dialogView.getHeight());
                        ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
                        ((MoovzBaseActivity) getActivity()).googleAnalyticsSendEvent("Register", "Register", "create");
                        break;
                    case 2:
                        // The placeholder is hidden and the real LoginButton is clicked
                        // programmatically, so its registered FacebookCallback handles the
                        // outcome.
                        mFacebookLoginDeme.setVisibility(View.GONE);
                        mFacebookLogin.performClick();
                        break;
                }


            }
        });


        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
            }
        });

        mDialog.setContentView(dialogView);
        mDialog.show();

    }


    /**
     * Shows a page in a WebView inside an AlertDialog with a Close button. The custom client loads
     * every link the user follows in the same WebView instead of handing it to another app.
     */
    private void showAlertDialog(String title, String url){

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        WebView wv = new WebView(getActivity());
        wv.loadUrl(url);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        builder.setView(wv);
        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.show();
    }


}
