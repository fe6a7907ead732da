/*
 * Lets the user change their nickname. The field is filled from "user_nickname" and checked by two
 * validators. On a valid save, the name goes to mDataManager, is written back to preferences and
 * the screen closes. Pressing Done on the keyboard runs the same save path.
 */
package com.fentenex.moovz.moovz;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import air.com.interactech.moovz.R;

import com.andreabaccega.widget.FormEditText;
import com.fentenex.moovz.utility.MoovzNameCharsValidator;
import com.fentenex.moovz.utility.MoovzNameLengthValidator;

public class ProfileSettingsEditNameActivity extends MoovzBaseActivity {
    private static final String TAG = ProfileSettingsEditNameActivity.class.getSimpleName();
    private TextView mUserNameTitle;
    private FormEditText mUserName;
    private TextView mUserNameText;
    private Button mSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profilesettingseditname);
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
        googleAnalyticsSendScreen("/m/Settings/ChangeUsername");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_blank, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initUI(){
        mUserNameTitle = (TextView)findViewById(R.id.profilesettingseditname_username_title);
        mUserName = (FormEditText) findViewById(R.id.profilesettingseditname_username);
        mUserNameText = (TextView)findViewById(R.id.profilesettingseditname_username_text);
        mSave = (Button)findViewById(R.id.profilesettingseditname_save);

        mUserNameTitle.setTypeface(bold);
        mUserName.setTypeface(bold);
        mUserNameText.setTypeface(bold);
        mSave.setTypeface(bold);

        // testValidity checks both validators on save, and each carries its own error message
        // string.
        mUserName.addValidator(new MoovzNameLengthValidator(getString(R.string.username_chars_length)));
        mUserName.addValidator(new MoovzNameCharsValidator(getString(R.string.username_chars_validity)));

        // Fills the field with the stored nickname, or leaves it empty when none is stored.
        mUserName.setText(mPreferenceManager.getString("user_nickname", ""));
    }

    private void initButtons() {
        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is logged on every tap before the validity check, so invalid attempts
                // are counted too.
                googleAnalyticsSendEvent("Settings", "edit", "usrename");
                // When validation fails, nothing is sent and the screen stays open.
                if (mUserName.testValidity()){
                mDataManager.requestUpdateProfileName(mUserName.getText().toString());
                // The preference is updated at once without waiting for a reply, so the account
                // screen shows the new name in its onResume.
                mPreferenceManager.setString("user_nickname", mUserName.getText().toString());
                hideSoftKeyboard();
                finish();
            }
            }
        });

        mUserName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // performClick runs the save listener above, so Done and the button share one
                    // path.
                    mSave.performClick();
                }
                // Returning false lets the default Done handling run after the save attempt.
                return false;
            }
        });
    }
}
