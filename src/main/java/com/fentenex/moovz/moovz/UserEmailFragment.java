/*
 * Registration step that checks the user's email with the server and, when the server sends a
 * captcha, runs a captcha dialog before moving on. The validate button can also be reached from
 * the continue menu item and the keyboard Done action. It checks that both email fields match,
 * sends requestValidateEmail and swaps itself for a progress bar. Results arrive through EventBus,
 * which this fragment listens to only between onStart and onStop. A Captcha event opens or
 * refreshes the dialog, and SystemEvent codes advance the pager, show an error or reset the
 * dialog. Accepted values are written to static fields of RegisterActivity.
 */
package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.andreabaccega.formedittextvalidator.SameValueValidator;
import com.andreabaccega.widget.FormEditText;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.fentenex.core.managers.RestDataManager;
import com.fentenex.moovz.model.Captcha;
import com.fentenex.moovz.model.SystemEvent;
import com.fentenex.moovz.utility.MoovzCaptchaValidator;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserEmailFragment extends Fragment {

    private static final String TAG = UserEmailFragment.class.getSimpleName();

    private FormEditText mUserEmail1;
    private FormEditText mUserEmail2;
    private Button mValidate;
    private CircularProgressBar mProgressbar;

    /**
     * Null until the first Captcha event; later Captcha events that arrive while it is showing
     * only swap its image.
     */
    private Dialog mDialogCaptcha;
    /**
     * Latest captcha from the server; the dialog image URL and the validation request both read
     * its url and secret.
     */
    private Captcha mCaptcha;

    ///////////////////////////////////////////////////////LIFECYCLE///////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View thisView = inflater.inflate(R.layout.fragment_useremail, null);
        initUI(thisView);
        initButtons();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open for typing the address.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        return thisView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onStart() {
        super.onStart();
            // Paired with the unregister in onStop, so events posted while the fragment is stopped
            // are not delivered here.
            EventBus.getDefault().register(this);

    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();


    }

    @Override
    public void onDestroy() {
        // Dismisses an open captcha dialog so it is not left showing once the fragment is
        // destroyed.
        if (mDialogCaptcha != null && mDialogCaptcha.isShowing()) mDialogCaptcha.dismiss();
        super.onDestroy();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////ACTION MODE/////////////////////////////////////////////////////
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.menu_continue) {
            // Same path as tapping the validate button.
            mValidate.performClick(); return true;
        }

        return super.onOptionsItemSelected(item);
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////CAPTCHA/////////////////////////////////////////////////////////
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Captcha _captcha) {
        // Delivered on the main thread. The field must be set first because showCaptchaDialog
        // builds the image URL from mCaptcha.
        mCaptcha = _captcha;

        // With no visible dialog, a new one is built and the email request's waiting state ends; a
        // visible dialog only gets the new image.
        if(mDialogCaptcha == null || !mDialogCaptcha.isShowing()) {
            showCaptchaDialog();
            mValidate.setVisibility(View.VISIBLE);
            mProgressbar.setVisibility(View.GONE);
        } else {
            ImageView mCaptchaImage = (ImageView) mDialogCaptcha.findViewById(R.id.captcha_image);

            // The URL is BASE_URL, the captcha path and its secret joined with no separator; a
            // failed load shows the failure drawable.
            GlideApp.with(UserEmailFragment.this)
                    .asDrawable()
                    .error(R.drawable.bg_placeholder_failed)
                    .placeholder(R.drawable.bg_placeholder_loading)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .load(RestDataManager.BASE_URL + _captcha.getUrl()+ _captcha.getSecret())
                    .into(mCaptchaImage);
        }

        // Stored on every Captcha event, whether the dialog was opened or only refreshed.
        RegisterActivity.captchaSecret = mCaptcha.getSecret();
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //SYSTEMEVENT
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(SystemEvent _event) {

        // POSTING mode runs this on the thread that posted the event, and EventBus permits
        // cancelEventDelivery only in that mode. Codes not listed here are ignored.
        switch (_event.getEvent()){
            case 70: // email validated
                mValidate.setVisibility(View.VISIBLE);
                mProgressbar.setVisibility(View.GONE);
                // The address is recorded only once the server has accepted it.
                RegisterActivity.email = mUserEmail1.getText().toString();
                ((RegisterActivity) getActivity()).changePagerProgressBy(1);
                RegisterActivity.mJazzyViewPager.setCurrentItem(RegisterActivity.mJazzyViewPager.getCurrentItem() + 1, true);
                break;
            case 71: // email validation error

                if(_event.getEnumValue() == 4){ // email already exists
                    ((MoovzBaseActivity) getActivity()).showShutterMessage(getString(R.string.register), getString(R.string.register_error_message6), 0, 0, null, null, null);
                    // Stops this event from reaching subscribers of lower priority.
                    EventBus.getDefault().cancelEventDelivery(_event);
                } else
                    ((MoovzBaseActivity) getActivity()).showShutterMessage(getString(R.string.register), getString(R.string.register_error_message1), 0, 0, null, null, null);

                // Both error paths bring the button back so the user can edit the address and
                // retry.
                mValidate.setVisibility(View.VISIBLE);
                mProgressbar.setVisibility(View.GONE);
                break;
            case 61: // captcha error
                ((MoovzBaseActivity) getActivity()).showShutterMessage(getString(R.string.register), getString(R.string.register_error_message5), 0, 0, null, null, null);

                // Dialog widgets are reset only while the dialog is on screen.
                if(mDialogCaptcha.isShowing()) {
                    Button mContinue = (Button) mDialogCaptcha.findViewById(R.id.captcha_continue);
                    CircularProgressBar mDialogProgressBar = (CircularProgressBar) mDialogCaptcha.findViewById(R.id.captcha_pb);
                    FormEditText mCaptchaText = (FormEditText) mDialogCaptcha.findViewById(R.id.captcha_text);
                    // Runs the field's validators against a fixed text so their result is
                    // displayed on the field, then empties it for a fresh answer.
                    mCaptchaText.setText(">>>");
                    mCaptchaText.testValidity();
                    mCaptchaText.setText("");

                    // Swaps the progress bar back to the button so the answer can be sent again.
                    mContinue.setVisibility(View.VISIBLE);
                    mDialogProgressBar.setVisibility(View.GONE);
                }
                break;
            case 60: // captcha valid
                ((RegisterActivity) getActivity()).changePagerProgressBy(1);
                RegisterActivity.mJazzyViewPager.setCurrentItem(RegisterActivity.mJazzyViewPager.getCurrentItem() + 1, true);
                // Closes the dialog after the pager has already moved past the email page.
                mDialogCaptcha.dismiss();
                break;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////INIT_UI//////////////////////////////////////////////////////////
    private void initUI(View _thisView){
        mUserEmail1 = (FormEditText) _thisView.findViewById(R.id.useremail_email1);
        mUserEmail2 = (FormEditText) _thisView.findViewById(R.id.useremail_email2);
        mValidate = (Button) _thisView.findViewById(R.id.useremail_validate);
        mProgressbar = (CircularProgressBar) _thisView.findViewById(R.id.useremail_pb);

        mUserEmail1.setTypeface(MoovzBaseActivity.bold);
        mUserEmail2.setTypeface(MoovzBaseActivity.bold);

        // The validator on the first field compares it with the second, so testValidity on
        // mUserEmail1 fails when the two addresses differ.
        mUserEmail1.addValidator(new SameValueValidator(mUserEmail2, getString(R.string.emails_arent_identical)));
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////ACTIONS///////////////////////////////////////////////////////
    private void initButtons(){
        mValidate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mUserEmail2's own validators run as well; the request is sent only if both
                // fields pass.
                if(mUserEmail1.testValidity() && mUserEmail2.testValidity()) {
                    // The reply arrives later as a SystemEvent or a Captcha event, not as a return
                    // value.
                    MoovzBaseActivity.mDataManager.requestValidateEmail(mUserEmail1.getText().toString(), "");
                    // Waiting state until event 70, event 71 or a Captcha event restores the
                    // button.
                    mValidate.setVisibility(View.GONE);
                    mProgressbar.setVisibility(View.VISIBLE);
                }
            }
        });

        mUserEmail2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the IME's own Done handling in place after the click.
                if(actionId == EditorInfo.IME_ACTION_DONE) mValidate.performClick();
                return false;
            }
        });

        mUserEmail1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((RegisterActivity) getActivity()).changePagerProgress(1);
                // Returning false lets the touch continue to the field, so focus and cursor
                // placement still work; the listener only updates the progress indicator.
                return false;
            }
        });

        mUserEmail2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((RegisterActivity) getActivity()).changePagerProgress(1);
                // Same as for the first field: the progress indicator is updated without consuming
                // the touch.
                return false;
            }
        });

    }
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    ////////////////////////////////////////////////////VALIDATION//////////////////////////////////////////////////////
    public boolean validate(){
        // Only the first field is tested, though its same-value validator still compares it with
        // the second. Returns true when the request was sent, which also puts the screen in its
        // waiting state.
        if(mUserEmail1.testValidity()) {
            MoovzBaseActivity.mDataManager.requestValidateEmail(mUserEmail1.getText().toString(), "");
            mValidate.setVisibility(View.GONE);
            mProgressbar.setVisibility(View.VISIBLE);
            return true;
        } else
            return false;

    }
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////OTHERS//////////////////////////////////////////////////////////
    private void showCaptchaDialog(){
        // A new dialog is built on each call and replaces the reference held in mDialogCaptcha.
        AlertDialog.Builder mDialog = new AlertDialog.Builder(getActivity());
        LayoutInflater mLayoutInflater = getActivity().getLayoutInflater();

        // Inflated with no parent because the AlertDialog supplies the container through setView.
        View captchaView = mLayoutInflater.inflate(R.layout.dialog_captcha, null);

        final FormEditText mCaptchaText = (FormEditText) captchaView.findViewById(R.id.captcha_text);
        final ImageView mCaptchaImage = (ImageView) captchaView.findViewById(R.id.captcha_image);
        final Button mContinue = (Button) captchaView.findViewById(R.id.captcha_continue);
        final CircularProgressBar mDialogProgressBar = (CircularProgressBar) captchaView.findViewById(R.id.captcha_pb);

        mCaptchaText.setTypeface(MoovzBaseActivity.bold);
        // The continue button sends the answer only when this validator passes.
        mCaptchaText.addValidator(new MoovzCaptchaValidator(getString(R.string.register_error_message5)));

        GlideApp.with(this)
                .asDrawable()
                .error(R.drawable.bg_placeholder_failed)
                .placeholder(com.fentenex.core.R.color.grey3)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transition(DrawableTransitionOptions.withCrossFade())
                .load(RestDataManager.BASE_URL + mCaptcha.getUrl() + mCaptcha.getSecret())
                .into(mCaptchaImage);

        mContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mCaptchaText.testValidity()) {
                    // The answer is trimmed for the request but stored untrimmed below; the secret
                    // pairs the answer with the image shown.
                    MoovzBaseActivity.mDataManager.requestValidateCaptcha(mCaptchaText.getText().toString().trim(), mCaptcha.getSecret());
                    // Email and answer are saved before the server replies, so they stay set even
                    // if event 61 later rejects the captcha.
                    RegisterActivity.email = mUserEmail1.getText().toString();
                    RegisterActivity.captchaText = mCaptchaText.getText().toString();
                    // Waiting state; event 61 restores the button and event 60 dismisses the
                    // dialog.
                    mContinue.setVisibility(View.GONE);
                    mDialogProgressBar.setVisibility(View.VISIBLE);
                }
            }
        });

        mDialog.setView(captchaView);
        // Kept so the event handlers can reach the dialog's widgets and onDestroy can dismiss it.
        mDialogCaptcha = mDialog.create();
        mDialogCaptcha.show();
    }

}
