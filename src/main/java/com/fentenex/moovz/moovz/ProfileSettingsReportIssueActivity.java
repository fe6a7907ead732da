/*
 * Collects a bug report from two radio groups, a free-text field and an optional log dump, and
 * submits it through the data manager. The report button is enabled only once both groups have had
 * a selection; the flags are never reset, so it stays enabled. On click, a logcat dump may be
 * written to a cache file, read back into a string, and passed with the two one-based choice
 * positions before the file is deleted. The outcome arrives later as a SystemEvent on the event
 * bus: event 62 shows a thanks toast and closes the screen, event 63 shows an error dialog.
 */
package com.fentenex.moovz.moovz;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import air.com.interactech.moovz.R;

import com.fentenex.moovz.model.SystemEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProfileSettingsReportIssueActivity extends MoovzBaseActivity {

	private static final String TAG = ProfileSettingsReportIssueActivity.class.getSimpleName();

    private TextView mMainText;
    private EditText mTellUsMore;
    private TextView mProblemTypeText;
    private TextView mHowOftenText;
    private TextView mDetailsText;
    private RadioGroup mProblemTypeRadioGroup;
    private RadioButton mProblemTypeRadioButton1;
    private RadioButton mProblemTypeRadioButton2;
    private RadioButton mProblemTypeRadioButton3;
    private RadioButton mProblemTypeRadioButton4;
    private RadioButton mProblemTypeRadioButton5;
    private RadioGroup mHowOftenRadioGroup;
    private RadioButton mHowOftenRadioButton1;
    private RadioButton mHowOftenRadioButton2;
    private RadioButton mHowOftenRadioButton3;
    private CheckBox     mSendLog;
    private Button mReport;
    /**
     * Together with mTypeChosen, gates the report button; both become true on the first check in
     * their group and stay true.
     */
    private boolean mHowOftenChosen;
    private boolean mTypeChosen;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profilesettingsreportissue);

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
        googleAnalyticsSendScreen("/m/Settings/ReportBug");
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

    @Override
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(SystemEvent event) {
        Log.i(TAG, "received SystemEvent " + event);

        switch (event.getEvent()) {
            // Closes only after the toast is queued; a long toast still shows after the activity
            // is gone.
            case 62:
                Toast.makeText(ProfileSettingsReportIssueActivity.this, getString(R.string.thanks), Toast.LENGTH_LONG).show();
                finish();
                break;
            case 63:
                showGeneralErrorDialog("Report Bug", "We could'nt send your bug report.", 0);
        }

        // Called after the local cases so the base activity still sees every event, including 62
        // and 63.
        super.onMessageEvent(event);
    }

    //BEGIN Initialize UI related methods.
    private void initUI() {

        mMainText = (TextView)findViewById(R.id.profilesettingsreportissue_text);
        mTellUsMore = (EditText)findViewById(R.id.profilesettingsreportissue_tellusmore);
        mProblemTypeText = (TextView)findViewById(R.id.profilesettingsreportissue_problemtype_text);
        mHowOftenText = (TextView)findViewById(R.id.profilesettingsreportissue_howoften_text);
        mDetailsText = (TextView)findViewById(R.id.profilesettingsreportissue_howoften_text);

        mProblemTypeRadioGroup = (RadioGroup) findViewById(R.id.profilesettingsreportissue_problemtype_radiogroup);
        mProblemTypeRadioButton1 = (RadioButton)findViewById(R.id.profilesettingsreportissue_problemtype_radiobutton1);
        mProblemTypeRadioButton2 = (RadioButton)findViewById(R.id.profilesettingsreportissue_problemtype_radiobutton2);
        mProblemTypeRadioButton3 = (RadioButton)findViewById(R.id.profilesettingsreportissue_problemtype_radiobutton3);
        mProblemTypeRadioButton4 = (RadioButton)findViewById(R.id.profilesettingsreportissue_problemtype_radiobutton4);
        mProblemTypeRadioButton5 = (RadioButton)findViewById(R.id.profilesettingsreportissue_problemtype_radiobutton5);

        mHowOftenRadioGroup = (RadioGroup) findViewById(R.id.profilesettingsreportissue_howoften_radiogroup);
        mHowOftenRadioButton1 = (RadioButton)findViewById(R.id.profilesettingsreportissue_howoften_radiobutton1);
        mHowOftenRadioButton2 = (RadioButton)findViewById(R.id.profilesettingsreportissue_howoften_radiobutton2);
        mHowOftenRadioButton3 = (RadioButton)findViewById(R.id.profilesettingsreportissue_howoften_radiobutton3);

        mSendLog = (CheckBox) findViewById(R.id.profilesettingsreportissue_sendlog);

        mReport = (Button)findViewById(R.id.profilesettingsreportissue_report);

        mMainText.setTypeface(MoovzBaseActivity.regular);
        mProblemTypeText.setTypeface(MoovzBaseActivity.bold);
        mHowOftenText.setTypeface(MoovzBaseActivity.bold);
        mDetailsText.setTypeface(MoovzBaseActivity.bold);
        mTellUsMore.setTypeface(MoovzBaseActivity.regular);
        mProblemTypeRadioButton1.setTypeface(MoovzBaseActivity.regular);
        mProblemTypeRadioButton2.setTypeface(MoovzBaseActivity.regular);
        mProblemTypeRadioButton3.setTypeface(MoovzBaseActivity.regular);
        mProblemTypeRadioButton4.setTypeface(MoovzBaseActivity.regular);
        mProblemTypeRadioButton5.setTypeface(MoovzBaseActivity.regular);
        mHowOftenRadioButton1.setTypeface(MoovzBaseActivity.regular);
        mHowOftenRadioButton2.setTypeface(MoovzBaseActivity.regular);
        mHowOftenRadioButton3.setTypeface(MoovzBaseActivity.regular);
        mSendLog.setTypeface(MoovzBaseActivity.regular);
        mReport.setTypeface(MoovzBaseActivity.bold);
    }

    private void initButtons() {
        mProblemTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                mTypeChosen = true;
                // Re-evaluated from both listeners, so whichever group is checked second turns the
                // button on.
                mReport.setEnabled(mTypeChosen && mHowOftenChosen);
            }
        });

        mHowOftenRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                mHowOftenChosen = true;
                mReport.setEnabled(mTypeChosen && mHowOftenChosen);
            }
        });

        mReport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

                // Stays null unless the checkbox is ticked, which makes the last argument an empty
                // string and skips the delete.
                File logFile = null;
                if(mSendLog.isChecked()) {
                    try {
                        // The dump goes to the app's private cache directory, named by the current time
                        // in milliseconds.
                        logFile = new File(getCacheDir(), String.valueOf(System.currentTimeMillis()));
                        // wait for logcat to finish writing the dump before it is read
                        Runtime.getRuntime().exec("logcat -d -v timeDistance -f " + logFile.getAbsolutePath()).waitFor();
                    } catch (IOException e) {

                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that waitFor cleared; logFile is already
                        // set, so the file is still read and deleted.
                        Thread.currentThread().interrupt();
                    }
                }

                // Arguments are evaluated before the call, so the dump is read into memory before
                // the delete below removes the file.
                mDataManager.requestReportBug(mTellUsMore.getText().toString(),
                        mProblemTypeRadioGroup.indexOfChild(findViewById(mProblemTypeRadioGroup.getCheckedRadioButtonId())) + 1,
                        mHowOftenRadioGroup.indexOfChild(findViewById(mHowOftenRadioGroup.getCheckedRadioButtonId())) + 1,
                        logFile != null ? getFileAsString(logFile) : "");
                // If exec threw IOException, the file may never have been created; delete then
                // simply returns false.
                if (logFile != null) {
                    logFile.delete();
                }
            }
		});
    }

    private String getFileAsString(File logFile){
        // Sized from the file's length, which is 0 for a missing file, so a dump that was never
        // written yields an empty string.
        byte[] buffer = new byte[(int) logFile.length()];
        FileInputStream f = null;

        try {
            f = new FileInputStream(logFile);
            // A single read call fills the buffer; any bytes it leaves unread stay zero and appear
            // as NUL characters in the result.
            f.read(buffer);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if(f != null) {
                    f.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Decodes with the platform default charset; on a read failure the zero-filled buffer is
        // still returned rather than an error.
        return new String(buffer);
    }
    // END Initialize UI related methods.
}
