/*
 * Change-password form with fields for the current password, the new password and its repeat. The
 * FormEditText validators must pass before DataManager.requestChangePassword is called. The
 * outcome comes back later as a SystemEvent in onMessageEvent. Event 15 clears the stored session
 * token and shows a restart dialog; event 16 shows an error dialog. Saving doesn't close the
 * screen; only the dialogs report the result.
 */
package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.andreabaccega.formedittextvalidator.SameValueValidator;
import com.andreabaccega.widget.FormEditText;
import com.fentenex.moovz.model.SystemEvent;
import com.fentenex.moovz.utility.MoovzPasswordValidator;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProfileSettingsChangePasswordActivity extends MoovzBaseActivity {

    private static final String TAG = ProfileSettingsChangePasswordActivity.class.getSimpleName();

    private TextView mCurrentPasswordTitle;
    private FormEditText mCurrentPassword;
    private TextView mNewPasswordTitle;
    private FormEditText mNewPassword1;
    private FormEditText mNewPassword2;
    private Button mSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profilesettingschangepassword);

        initUI();
        initButtons();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
    super.onStop();
    }


    @Override
    protected void onResume() {
        super.onResume();

        googleAnalyticsSendScreen("/m/Settings/ChangePassword");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_blank, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The back handler runs first, so the toolbar's home behaves like the back button
                // before the explicit finish.
                onBackPressed();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * POSTING mode runs this on whichever thread posted the event, with no switch to another
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    @Override
    public void onMessageEvent(SystemEvent message) {
        Log.i(TAG, "received SystemEvent " + message);
        // Only events 15 and 16 are handled; any other SystemEvent reaching this screen is logged
        // above and otherwise ignored.
        switch (message.getEvent()) {
            case 15: // password change successful
                // The token is cleared as soon as success arrives, before the restart dialog is
                // shown.
                mPreferenceManager.setString("session_token", null);
                showRestartDialog(
                        getString(R.string.change_password),
                        getString(R.string.your_new_password_is_now_set));
                break;
            case 16: // password change failed
                showGeneralErrorDialog(
                        getString(R.string.change_password),
                        getString(R.string.password_change_failed),
                        0);
                break;

        }
    }

    private void initUI() {
        mCurrentPasswordTitle = findViewById(R.id.profilesettingschangepassword_currentpassword_title);
        mCurrentPassword = findViewById(R.id.profilesettingschangepassword_currentpassword);
        mNewPasswordTitle = findViewById(R.id.profilesettingschangepassword_newpassword_title);
        mNewPassword1 = findViewById(R.id.profilesettingschangepassword_newpassword1);
        mNewPassword2 = findViewById(R.id.profilesettingschangepassword_newpassword2);
        mSave = findViewById(R.id.profilesettingschangepassword_save);

        mCurrentPasswordTitle.setTypeface(MoovzBaseActivity.bold);
        mCurrentPassword.setTypeface(MoovzBaseActivity.regular);
        mNewPasswordTitle.setTypeface(MoovzBaseActivity.bold);
        mNewPassword1.setTypeface(MoovzBaseActivity.regular);
        mNewPassword2.setTypeface(MoovzBaseActivity.regular);
        mSave.setTypeface(MoovzBaseActivity.bold);

        // initialize fields
        mCurrentPassword.addValidator(new MoovzPasswordValidator("Minimum 6 Characters"));
        // The new password gets the same validator and message as the current one.
        mNewPassword1.addValidator(new MoovzPasswordValidator("Minimum 6 Characters"));
        // Compares against the repeat field's text when validation runs, so an edit to either
        // field is caught on the next save.
        mNewPassword1.addValidator(new SameValueValidator(mNewPassword2, "The passwords are not identical"));
    }

    private void initButtons() {
        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged on every tap, including taps whose input then fails validation.
                googleAnalyticsSendEvent("Settings", "edit", "password");

                // The && chain stops at the first field that fails, so later fields aren't checked
                // in that tap. The request sends the current password and the first new-password
                // field.
                if (mCurrentPassword.testValidity() && mNewPassword1.testValidity() && mNewPassword2.testValidity())
                    mDataManager.requestChangePassword(
                            mCurrentPassword.getText().toString(),
                            mNewPassword1.getText().toString());
            }
        });

        mNewPassword2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Pressing Done on the repeat field acts exactly like tapping Save, including
                // validation.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                    mSave.performClick();
                // Returning false leaves the action unconsumed, so the keyboard's default handling
                // for it still runs.
                return false;
            }
        });

    }
}
