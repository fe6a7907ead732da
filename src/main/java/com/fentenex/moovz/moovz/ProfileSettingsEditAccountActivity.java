/*
 * Shows the nickname and e-mail stored in mPreferenceManager and opens the name, password and
 * freeze screens. onResume re-runs initUI and initButtons, so a nickname that the name screen
 * saves under "user_nickname" appears when the user returns. When "facebook_signedin" is set, the
 * e-mail line shows a connected notice with an icon, and the e-mail title and password row are
 * hidden. Each screen opens with a scale-up animation that starts from the tapped view.
 */
package com.fentenex.moovz.moovz;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import air.com.interactech.moovz.R;

public class ProfileSettingsEditAccountActivity extends MoovzBaseActivity {
    private static final String TAG = ProfileSettingsEditAccountActivity.class.getSimpleName();
    private ImageButton mUserNameEdit;
    private TextView mUserNameTitle;
    private TextView mUserName;
    private TextView mEmailTitle;
    private TextView mEmail;
    private TextView mPassword;
    private TextView mFreeze;
    /**
     * Divider under the password option, hidden together with it for Facebook sign-in.
     */
    private View mPasswordDiv;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profilesettingseditaccount);
        // onResume also calls initUI and initButtons, so on first start both run twice;
        // setOnClickListener replaces the earlier listeners instead of adding to them.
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
        // Reports the screen to analytics on every resume, not only on first display.
        googleAnalyticsSendScreen("/m/Setting/EditAccount");
        // Re-reading preferences here picks up values changed while another screen was on top.
        initUI();
        initButtons();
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
        mUserNameTitle = (TextView)findViewById(R.id.profilesettingseditaccount_username_title);
        mUserName = (TextView)findViewById(R.id.profilesettingseditaccount_username);
        mEmailTitle = (TextView)findViewById(R.id.profilesettingseditaccount_email_title);
        mEmail = (TextView)findViewById(R.id.profilesettingseditaccount_email);
        mPassword = (TextView)findViewById(R.id.profilesettingseditaccount_changepassword);
        mFreeze = (TextView)findViewById(R.id.profilesettingseditaccount_freeze);
        mUserNameEdit = (ImageButton)findViewById(R.id.profilesettingseditaccount_username_edit);
        mPasswordDiv = (View) findViewById(R.id.profilesettingseditaccount_changepassword_div);

        mUserNameTitle.setTypeface(bold);
        mUserName.setTypeface(regular);
        mEmailTitle.setTypeface(bold);
        mEmail.setTypeface(regular);
        mPassword.setTypeface(bold);
        mFreeze.setTypeface(bold);

        // An empty string is shown when no nickname is stored.
        mUserName.setText(mPreferenceManager.getString("user_nickname", ""));

        // Facebook accounts have no e-mail login, so the password option is hidden
        if(mPreferenceManager.getBoolean("facebook_signedin", false)){
            mEmail.setText(getString(R.string.connected_via_facebook));
            // setCompoundDrawablePadding takes pixels, so this sets a gap of 10 px between the
            // icon and the text.
            mEmail.setCompoundDrawablePadding(10);
            // The icon goes on the left; the zeros leave top, right and bottom without a drawable.
            mEmail.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_signup_facebook, 0, 0, 0);
            mEmailTitle.setVisibility(View.GONE);
            mPassword.setVisibility(View.GONE);
            mPasswordDiv.setVisibility(View.GONE);
        }
        else{
            // Shows the stored e-mail, or an empty string if none is saved.
            mEmail.setText(mPreferenceManager.getString("email", ""));
            // The title is made visible again, since the Facebook branch sets it to GONE.
            mEmailTitle.setVisibility(View.VISIBLE);
        }
    }

    private void initButtons(){
        mUserNameEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent i = new Intent(ProfileSettingsEditAccountActivity.this, ProfileSettingsEditNameActivity.class);
                // The new screen scales up from the edit button's own bounds.
                ActivityOptionsCompat options = ActivityOptionsCompat.
                        makeScaleUpAnimation(mUserNameEdit, 0,
                                0,
                                mUserNameEdit.getWidth(), mUserNameEdit.getHeight());
                // The options bundle carries the scale-up animation into the started activity.
                ActivityCompat.startActivity(ProfileSettingsEditAccountActivity.this, i, options.toBundle());
            }
        });

        mPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same scale-up launch as above, starting from the password row.
                final Intent i = new Intent(ProfileSettingsEditAccountActivity.this, ProfileSettingsChangePasswordActivity.class);
                ActivityOptionsCompat options = ActivityOptionsCompat.
                        makeScaleUpAnimation(mPassword, 0,
                                0,
                                mPassword.getWidth(), mPassword.getHeight());
                ActivityCompat.startActivity(ProfileSettingsEditAccountActivity.this, i, options.toBundle());
            }
        });

        mFreeze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern; the freeze screen asks for a reason and confirmation before
                // sending anything.
                final Intent i = new Intent(ProfileSettingsEditAccountActivity.this, ProfileSettingsFreezeActivity.class);
                ActivityOptionsCompat options = ActivityOptionsCompat.
                        makeScaleUpAnimation(mFreeze, 0,
                                0,
                                mFreeze.getWidth(), mFreeze.getHeight());
                ActivityCompat.startActivity(ProfileSettingsEditAccountActivity.this, i, options.toBundle());
            }
        });
    }
}
