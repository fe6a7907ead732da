/*
 * Collects a contact reason from a radio group plus free text and sends both through mDataManager
 * when the send button is pressed. The radio group listener and the text watcher each set a flag,
 * and checkSend enables the send button only when both flags are true. The reply arrives as a
 * SystemEvent on the event bus. Code 64 shows a thanks toast and closes the screen, and code 65
 * shows an error dialog while keeping the screen open.
 */
package com.fentenex.moovz.moovz;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import air.com.interactech.moovz.R;

import com.fentenex.moovz.model.SystemEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProfileSettingsContactUsActivity extends MoovzBaseActivity {
    private static final String TAG = ProfileSettingsContactUsActivity.class.getSimpleName();
    private RadioGroup mRadioGroup;
    private RadioButton mRadioButton1;
    private RadioButton mRadioButton2;
    private RadioButton mRadioButton3;
    private RadioButton mRadioButton4;
    private RadioButton mRadioButton5;
    private Button mSend;
    private TextView mPreferencesTitle;
    private EditText mTellUsMore;
    /**
     * Set to true on the first check change and never set back to false in this class.
     */
    boolean mIsReasonSelected;
    /**
     * True while the message box holds at least one character; refreshed after every edit.
     */
    boolean mIsTextFilled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initUI, because findViewById returns views from this
        // layout.
        setContentView(R.layout.activity_profilesettingscontuctus);
        initUI();
        // Runs after initUI because the listeners it attaches use the view fields initUI assigns.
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
            // The action bar home button goes back and then finishes, so this screen always
            // closes.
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
            case 64: {
                Toast.makeText(ProfileSettingsContactUsActivity.this, getString(R.string.thanks), Toast.LENGTH_LONG).show();
                finish();
                break;
            }
            case 65: {
                showGeneralErrorDialog(getString(R.string.report_an_issue), getString(R.string.an_error_occurred), 0);
                break;
            }
        }
        // Every event, including 64 and 65, is still passed to the base handler after local
        // handling.
        super.onMessageEvent(event);
    }

    private void initUI() {
        mPreferencesTitle = (TextView)findViewById(R.id.profilesettingscontuctus_title);
        mRadioGroup = (RadioGroup)findViewById(R.id.profilesettingscontuctus_radiogroup);
        mRadioButton1 = (RadioButton)findViewById(R.id.profilesettingscontuctus_radiobutton1);
        mRadioButton2 = (RadioButton)findViewById(R.id.profilesettingscontuctus_radiobutton2);
        mRadioButton3 = (RadioButton)findViewById(R.id.profilesettingscontuctus_radiobutton3);
        mRadioButton4 = (RadioButton)findViewById(R.id.profilesettingscontuctus_radiobutton4);
        mRadioButton5 = (RadioButton)findViewById(R.id.profilesettingscontuctus_radiobutton5);
        mTellUsMore = (EditText)findViewById(R.id.profilesettingscontuctus_tellusmore);
        mSend = (Button)findViewById(R.id.profilesettingscontuctus_send);

        // bold and regular are not declared here, so they come from the base activity.
        mPreferencesTitle.setTypeface(bold);
        mRadioButton1.setTypeface(regular);
        mRadioButton2.setTypeface(regular);
        mRadioButton3.setTypeface(regular);
        mRadioButton4.setTypeface(regular);
        mRadioButton5.setTypeface(regular);
        mTellUsMore.setTypeface(regular);
        mSend.setTypeface(bold);
    }

    private void initButtons() {
        // If no button is checked, getCheckedRadioButtonId gives -1, findViewById gives null and
        // indexOfChild gives -1, so the reason sent is 0.
        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reason is sent as the 1-based position of the checked radio button
                mDataManager.requestContactUs(mTellUsMore.getText().toString(), mRadioGroup.indexOfChild(findViewById(mRadioGroup.getCheckedRadioButtonId()))+1);
            }
        });

        mTellUsMore.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // TextUtils.isEmpty is true for null or zero length, so text made only of spaces
                // still counts as filled.
                if (TextUtils.isEmpty(s)) {
                    mIsTextFilled = false;
                } else {
                    mIsTextFilled = true;
                }
                checkSend();
            }
        });

        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged (RadioGroup group,int checkedId){
                // Any check change sets the flag, including a switch from one button to another.
                mIsReasonSelected = true;
                checkSend();
            }
        });
    }

    private void checkSend(){

        // Example: a reason is picked but the text is empty, so true && false keeps the button
        // disabled.
        mSend.setEnabled(mIsReasonSelected && mIsTextFilled);
    }
}
