/*
 * Lets the user pick a feedback reason from a radio group, write a message, and send both through
 * the data manager. The send button's enabled state is recomputed in checkSendEnabled whenever the
 * text changes or a reason is checked. Sending passes the reason as its one-based position in the
 * group and closes the screen at once without waiting for a reply.
 */
package com.fentenex.moovz.moovz;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import air.com.interactech.moovz.R;

public class ProfileSettingsSendFeedbackActivity extends MoovzBaseActivity {

	private static final String TAG = ProfileSettingsSendFeedbackActivity.class.getSimpleName();

    private TextView mPreferencesTitle;
    private RadioGroup mRadioGroup;
    private RadioButton mRadioButton1;
    private RadioButton mRadioButton2;
    private RadioButton mRadioButton3;
    private RadioButton mRadioButton4;
    private RadioButton mRadioButton5;
    private RadioButton mRadioButton6;
    private EditText mTellUsMore;
    private Button mSend;

    /**
     * Tracks the current text, so clearing the field turns it false again and disables sending.
     */
    boolean mIsTextFilled;
    /**
     * Set on the first check and never reset, since a radio group offers no way to clear its
     * selection here.
     */
    boolean mIsReasonSelected;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profilesettings_sendfeedback);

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
        int id = item.getItemId();
        if (id != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }

        onBackPressed();
        finish();

        return true;
    }

    //BEGIN Initialize UI related methods.
    private void initUI() {
        mPreferencesTitle = (TextView)findViewById(R.id.profilesettingsfeedback_title);
        mRadioGroup = (RadioGroup)findViewById(R.id.profilesettingsfeedback_radiogroup);
        mRadioButton1 = (RadioButton)findViewById(R.id.profilesettingsfeedback_radiobutton1);
        mRadioButton2 = (RadioButton)findViewById(R.id.profilesettingsfeedback_radiobutton2);
        mRadioButton3 = (RadioButton)findViewById(R.id.profilesettingsfeedback_radiobutton3);
        mRadioButton4 = (RadioButton)findViewById(R.id.profilesettingsfeedback_radiobutton4);
        mRadioButton5 = (RadioButton)findViewById(R.id.profilesettingsfeedback_radiobutton5);
        mRadioButton6 = (RadioButton)findViewById(R.id.profilesettingsfeedback_radiobutton6);
        mTellUsMore = (EditText)findViewById(R.id.profilesettingsfeedback_tellusmore);
        mSend = (Button)findViewById(R.id.profilesettingsfeedback_send);


        mPreferencesTitle.setTypeface(MoovzBaseActivity.bold);
        mRadioButton1.setTypeface(MoovzBaseActivity.regular);
        mRadioButton2.setTypeface(MoovzBaseActivity.regular);
        mRadioButton3.setTypeface(MoovzBaseActivity.regular);
        mRadioButton4.setTypeface(MoovzBaseActivity.regular);
        mRadioButton5.setTypeface(MoovzBaseActivity.regular);
        mRadioButton6.setTypeface(MoovzBaseActivity.regular);
        mTellUsMore.setTypeface(MoovzBaseActivity.regular);
        mSend.setTypeface(MoovzBaseActivity.bold);
    }

    private void initButtons() {
        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reason is the checked button's position among all group children plus one,
                // so the first child sends 1.
                mDataManager.requestSendFeedback(mTellUsMore.getText().toString(),
                        mRadioGroup.indexOfChild(findViewById(mRadioGroup.getCheckedRadioButtonId())) + 1);
                // Closes right after queuing the request; no result event is handled here, so any
                // failure is not reported on this screen.
                finish();
            }
        });

        mTellUsMore.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable etd) {
                // Only afterTextChanged reacts; TextUtils.isEmpty counts spaces as content, so "
                // " enables sending.
                mIsTextFilled = !TextUtils.isEmpty(etd);
                checkSendEnabled();
            }
        });

        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                mIsReasonSelected = true;
                checkSendEnabled();
            }
        });
    }
    // END Initialize UI related methods.

    private void checkSendEnabled() {
        // Both conditions are needed: a reason with empty text, or text with no reason, leaves the
        // button disabled.
        mSend.setEnabled(mIsReasonSelected && mIsTextFilled);
    }
}
