/*
 * Shows the verification-email screen with the stored email address added to its text. The user
 * can resend the verification email, open the help dialog, or close the screen. Resend and help
 * each log an analytics event first; the work itself is done by requestSendVerificationEmail on
 * mDataManager and by showHelpDialog from the base activity.
 */
package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

public class ResendEmailActivity extends MoovzBaseActivity {

    private static final String TAG = ResendEmailActivity.class.getSimpleName();
    private TextView mTitle;
    private TextView mText;
    private TextView mTroubleText;
    private TextView mTrouble;
    private Button mResend;
    private ImageButton mCancel;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resendemail);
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
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    private void initUI(){
        mTitle = (TextView) findViewById(R.id.resendemail_title);
        mText = (TextView) findViewById(R.id.resendemail_text);
        mTroubleText = (TextView) findViewById(R.id.resendemail_trouble_text);
        mTrouble = (TextView)  findViewById(R.id.resendemail_trouble);
        mResend = (Button)  findViewById(R.id.resendemail_resend);
        mCancel = (ImageButton) findViewById(R.id.resendemail_cancel);

        mTitle.setTypeface(bold);
        mText.setTypeface(regular);
        mTroubleText.setTypeface(regular);
        mTrouble.setTypeface(bold);
        mResend.setTypeface(bold);
        // Appends " : " and the address saved under the "email" preference to the layout's text;
        // with no saved address the text just ends in " : ".
        mText.setText(mText.getText().toString()+" : " + mPreferenceManager.getString("email",""));
    }



    private void initButtons(){
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel only finishes this activity, returning to whatever screen lies beneath
                // it.
                finish();
            }
        });
        mResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                googleAnalyticsSendEvent("Verification", "Resend", null);
                // Each tap sends another request; nothing disables the button between taps.
                mDataManager.requestSendVerificationEmail();
            }
        });
        mTrouble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                googleAnalyticsSendEvent("Verification", "Help", null);
                showHelpDialog();
            }
        });
    }

}
