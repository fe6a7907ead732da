/*
 * Shows a fixed screen with two styled text views, ignores every SystemEvent and ends the whole
 * process as soon as it is paused.
 */
package com.fentenex.moovz.moovz;

import android.os.Bundle;
import android.widget.TextView;

import air.com.interactech.moovz.R;

import com.fentenex.moovz.model.SystemEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MaintenanceActivity extends MoovzBaseActivity {
    private static final String TAG = MaintenanceActivity.class.getSimpleName();
    private TextView mTitle1;
    private TextView mText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maintenance);
        initUI();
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
        // Pausing this screen for any reason ends the app process.
        System.exit(0);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final SystemEvent event) {
        // Each event is only removed from the sticky cache and is never passed to the base class,
        // so no system event is acted on while this screen is shown.
        EventBus.getDefault().removeStickyEvent(event);
    }

    private void initUI() {
        mTitle1 = (TextView) findViewById(R.id.maintenance_title);
        mText = (TextView) findViewById(R.id.maintenance_text);

        mTitle1.setTypeface(bold);
        mText.setTypeface(regular);
    }
}
