/*
 * Asks why the user wants to freeze the account, using seven radio buttons and free text. After
 * the user confirms in a custom dialog, it sends the reason through mDataManager. mDialog is
 * shared by showFreezeDialog, the dialog's own buttons and onDestroy. The result arrives as a
 * SystemEvent. Code 9 clears session preferences, schedules the app to relaunch and ends the
 * process, while code 10 shows an error dialog and leaves the screen open.
 */
package com.fentenex.moovz.moovz;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import air.com.interactech.moovz.R;

import com.fentenex.moovz.model.SystemEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProfileSettingsFreezeActivity extends MoovzBaseActivity {
    private static final String TAG = ProfileSettingsFreezeActivity.class.getSimpleName();
    private RadioGroup mRadioGroup;
    private RadioButton mRadioButton1;
    private RadioButton mRadioButton2;
    private RadioButton mRadioButton3;
    private RadioButton mRadioButton4;
    private RadioButton mRadioButton5;
    private RadioButton mRadioButton6;
    private RadioButton mRadioButton7;
    private Button mFreeze;
    private TextView mMainText;
    private TextView mWhyFreezeText;
    private EditText mTellUsMore;
    private TextView mTellUsMoreText;
    private TextView mFreezeExplenation;
    /**
     * The confirmation dialog built most recently; each call to showFreezeDialog replaces it.
     */
    private Dialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profilesettingsfreeze);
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
        googleAnalyticsSendScreen("/m/Settings/FreezeAccount");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Dismissing before super.onDestroy keeps the dialog window from staying attached to a
        // destroyed activity.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        super.onDestroy();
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

    @Override
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent (SystemEvent event) {
        Log.i(TAG, "received SystemEvent " + event);
        switch (event.getEvent()){
            case 9: {
                // Resets the handshake flag and sets the session token to null before the restart.
                mPreferenceManager.setBoolean("first_handshake", false);
                mPreferenceManager.setString("session_token", null);
                // Schedule a relaunch of the app in one second, then kill the process
                AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                Intent i = getBaseContext().getPackageManager()
                        .getLaunchIntentForPackage( getBaseContext().getPackageName() );
                // NEW_TASK with CLEAR_TASK makes the relaunched app start in a fresh task that
                // replaces the old one.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // RTC uses wall-clock time and does not wake the device; the alarm fires about
                // 1000 ms after now.
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, PendingIntent.getActivity(this, 0, i, 0));
                finish();
                // Ends the whole process right away, so the event is not passed to the base
                // handler below.
                System.exit(0);
                break;
            }
            case 10: {
                showGeneralErrorDialog("Freeze", "We could'nt freeze your account.", 0);
                break;
            }
        }
        // Events other than 9 also reach the base handler after local handling.
        super.onMessageEvent(event);
    }

    private void initUI() {
        mMainText = (TextView)findViewById(R.id.profilesettingsfreeze_text);
        mWhyFreezeText = (TextView)findViewById(R.id.profilesettingsfreeze_secondarytext);
        mTellUsMoreText = (TextView)findViewById(R.id.profilesettingsfreeze_thirdtext);
        mFreezeExplenation = (TextView)findViewById(R.id.profilesettingsfreeze_fourthtext);
        mTellUsMore = (EditText)findViewById(R.id.profilesettingsfreeze_tellusmore);

        mRadioGroup = (RadioGroup)findViewById(R.id.profilesettingsfreeze_radiogroup);
        mRadioButton1 = (RadioButton)findViewById(R.id.profilesettingsfreeze_radiobutton1);
        mRadioButton2 = (RadioButton)findViewById(R.id.profilesettingsfreeze_radiobutton2);
        mRadioButton3 = (RadioButton)findViewById(R.id.profilesettingsfreeze_radiobutton3);
        mRadioButton4 = (RadioButton)findViewById(R.id.profilesettingsfreeze_radiobutton4);
        mRadioButton5 = (RadioButton)findViewById(R.id.profilesettingsfreeze_radiobutton5);
        mRadioButton6 = (RadioButton)findViewById(R.id.profilesettingsfreeze_radiobutton6);
        mRadioButton7 = (RadioButton)findViewById(R.id.profilesettingsfreeze_radiobutton7);

        mFreeze = (Button)findViewById(R.id.profilesettingsfreeze_freeze);

        mMainText.setTypeface(regular);
        mWhyFreezeText.setTypeface(regular);
        mTellUsMoreText.setTypeface(regular);
        mTellUsMore.setTypeface(regular);
        mFreezeExplenation.setTypeface(regular);

        mRadioButton1.setTypeface(regular);
        mRadioButton2.setTypeface(regular);
        mRadioButton3.setTypeface(regular);
        mRadioButton4.setTypeface(regular);
        mRadioButton5.setTypeface(regular);
        mRadioButton6.setTypeface(regular);
        mRadioButton7.setTypeface(regular);

        mFreeze.setTypeface(bold);
    }

    private void initButtons() {
        mFreeze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button only opens the confirmation; the request is sent from the dialog's
                // freeze button.
                showFreezeDialog();
            }
        });
    }

    private void showFreezeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ProfileSettingsFreezeActivity.this);
        // No parent is given because the dialog supplies the container for this view.
        View inflatedView = getLayoutInflater().inflate(R.layout.dialog_freeze, null);

        TextView title = (TextView) inflatedView.findViewById(R.id.dialog_freeze_title);
        TextView text = (TextView) inflatedView.findViewById(R.id.dialog_freeze_text);
        Button cancel = (Button) inflatedView.findViewById(R.id.dialog_freeze_cancel);
        Button freeze = (Button) inflatedView.findViewById(R.id.dialog_freeze_freeze);

        title.setTypeface(bold);
        text.setTypeface(regular);
        cancel.setTypeface(bold);
        freeze.setTypeface(bold);

        // The custom view replaces the builder's default content, so the dialog's buttons come
        // from this layout.
        builder.setView(inflatedView);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check guards against a null or already closed dialog when the button is
                // tapped.
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            }
        });

        freeze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Sends only while the dialog is showing, and the dialog stays open after
                    // sending. If no reason is checked, getCheckedRadioButtonId gives -1,
                    // findViewById gives null and indexOfChild gives -1, so the reason sent is 0.
                    if (mDialog != null && mDialog.isShowing()) {
                        googleAnalyticsSendEvent("Settings", "freeze", null);
                        // The reason is sent as the 1-based position of the checked radio button
                        mDataManager.requestProfileFreeze(mTellUsMore.getText().toString(), mRadioGroup.indexOfChild(findViewById(mRadioGroup.getCheckedRadioButtonId()))+1);
                    }
                }
        });

        // Assigned after the listeners are built; they read mDialog when clicked, so they see this
        // dialog.
        mDialog = builder.create();
        mDialog.show();
    }
}
