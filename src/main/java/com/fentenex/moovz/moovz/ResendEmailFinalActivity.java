/*
 * Blocking version of the verification-email screen: the back key cannot close it, and its own
 * controls offer resend, help and logout. It adds the stored email address to its text and reports
 * a screen view on each resume. Resend and logout are handed to mDataManager, and help opens the
 * base activity's help dialog.
 */
package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ResendEmailFinalActivity extends MoovzBaseActivity {

    private static final String TAG = ResendEmailFinalActivity.class.getSimpleName();
    private TextView mTitle;
    private TextView mText1;
    private TextView mText2;
    private TextView mTroubleText;
    private TextView mTrouble;
    private Button mResend;
    private Button mLogout;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resendemailfinal);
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
        // Sent on each resume rather than once on creation, so every return to this screen is
        // counted.
        googleAnalyticsSendScreen("/m/Login/VerifyEmailBlocker");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key so it cannot dismiss the screen; every other key
        // goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    private void initUI(){
        mTitle = (TextView) findViewById(R.id.resendemailfinal_title);
        mText1 = (TextView) findViewById(R.id.resendemailfinal_text1);
        mText2 = (TextView) findViewById(R.id.resendemailfinal_text2);
        mTroubleText = (TextView) findViewById(R.id.resendemailfinal_trouble_text);
        mTrouble = (TextView)  findViewById(R.id.resendemailfinal_trouble);
        mResend = (Button)  findViewById(R.id.resendemailfinal_resend);
        mLogout = (Button) findViewById(R.id.resendemailfinal_logout);

        mTitle.setTypeface(bold);
        mText1.setTypeface(regular);
        mText2.setTypeface(regular);
        mTroubleText.setTypeface(regular);
        mTrouble.setTypeface(bold);
        mResend.setTypeface(bold);
        mLogout.setTypeface(bold);
        // Appends " : " and the address saved under the "email" preference; with none saved the
        // text ends in " : ".
        mText1.setText(mText1.getText().toString() + " : " + mPreferenceManager.getString("email",""));
    }



    private void initButtons(){
        mResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                googleAnalyticsSendEvent("Verification", "Resend", null);
                mDataManager.requestSendVerificationEmail();
            }
        });
        mLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike resend and help, logout sends no analytics event before calling the data
                // manager.
                mDataManager.requestLogout();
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
