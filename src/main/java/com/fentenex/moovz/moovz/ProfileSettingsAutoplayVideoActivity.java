/*
 * Shows the autoplay-video setting as three radio buttons and stores the choice in
 * "posts_settings_autoplay_video". The stored values are 0 (always), 1 (Wi-Fi only) or 2 (never).
 * initUI checks the stored option before initButtons attaches the listener, so opening the screen
 * neither saves nor closes it. A real selection writes the preference, logs an analytics event,
 * and sends the value through requestUpdateProfileSettings with 10 as the first argument. It then
 * finishes, so one tap closes the screen.
 */
package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public class ProfileSettingsAutoplayVideoActivity extends MoovzBaseActivity {

    private static final String TAG = ProfileSettingsAutoplayVideoActivity.class.getSimpleName();

    private TextView mTitle;
    private TextView mButtomText;
    private RadioGroup mRadioGroup;
    private RadioButton mAllways;
    private RadioButton mWifi;
    private RadioButton mNever;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profilesettingsautoplayvideo);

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

        googleAnalyticsSendScreen("/m/Settings/AutoplayVideo");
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
                // Back and the toolbar's home both leave without changing the setting.
                onBackPressed();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void initUI() {
        mTitle = findViewById(R.id.profilesettingsautoplayvideo_title);
        mButtomText = findViewById(R.id.profilesettingsautoplayvideo_buttomtext);

        mRadioGroup = findViewById(R.id.profilesettingsautoplayvideo_rg);
        mAllways = findViewById(R.id.profilesettingsautoplayvideo_always_rb);
        mWifi = findViewById(R.id.profilesettingsautoplayvideo_wifi_rb);
        mNever = findViewById(R.id.profilesettingsautoplayvideo_never_rb);

        mTitle.setTypeface(MoovzBaseActivity.bold);
        mButtomText.setTypeface(MoovzBaseActivity.regular);
        mAllways.setTypeface(MoovzBaseActivity.regular);
        mWifi.setTypeface(MoovzBaseActivity.regular);
        mNever.setTypeface(MoovzBaseActivity.regular);

        // initialize user settings
        switch (mPreferenceManager.getInt("posts_settings_autoplay_video", 0)) {
            case 0:
                mAllways.setChecked(true);
                break;
            case 1:
                mWifi.setChecked(true);
                break;
            case 2:
                mNever.setChecked(true);
                break;
        }
    }

    private void initButtons() {
        // Attached after initUI has set the initial button, so that programmatic check never
        // reaches this listener.
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // false when the event comes from a radio button that was just unchecked
            private boolean isChecked(RadioGroup group, int checkedId) {
                if(checkedId!=View.NO_ID){
                    View radio = group.findViewById(checkedId);
                    if(radio instanceof RadioButton){
                        return ((RadioButton)radio ).isChecked();
                    }
                }
                // With no id or a view that isn't a RadioButton there is nothing to test, so the
                // event is treated as a real selection.
                return true;
            }
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(!isChecked(group, checkedId)) return;

                // Each button maps to its stored value and its analytics label: always 0, Wi-Fi 1,
                // never 2.
                switch (checkedId) {
                    case R.id.profilesettingsautoplayvideo_always_rb:
                        mPreferenceManager.setInt("posts_settings_autoplay_video", 0);
                        googleAnalyticsSendEvent("Settings", "AutoplayVideo", "always");
                        break;
                    case R.id.profilesettingsautoplayvideo_wifi_rb:
                        mPreferenceManager.setInt("posts_settings_autoplay_video", 1);
                        googleAnalyticsSendEvent("Settings", "AutoplayVideo", "wifi_only");
                        break;
                    case R.id.profilesettingsautoplayvideo_never_rb:
                        mPreferenceManager.setInt("posts_settings_autoplay_video", 2);
                        googleAnalyticsSendEvent("Settings", "AutoplayVideo", "never");
                        break;
                }
                // Reads back the value just written, so picking Wi-Fi sends 1. The default of 2
                // only applies if no value was ever stored.
                mDataManager.requestUpdateProfileSettings(10, mPreferenceManager.getInt("posts_settings_autoplay_video", 2));
                // Closing right after the change means the user returns to the previous screen as
                // soon as they pick.
                finish();
            }
        });
    }
}
