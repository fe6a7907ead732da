package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fentenex.moovz.model.SystemEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Forced update notice, opened when the server answers must_upgrade (event 111). The only way on
 * is the store page of the app; back leaves the app.
 */
public class UpdateActivity extends MoovzBaseActivity {

    private static final String TAG = UpdateActivity.class.getSimpleName();

    private TextView mTitle;
    private TextView mText;
    private Button mUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        initUI();
        initButtons();
    }

    @Override
    protected void onResume() {
        super.onResume();
        googleAnalyticsSendScreen("/m/Update");
    }

    @Override
    public void onBackPressed() {
        finishAffinity();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(SystemEvent event) {
        // This screen is already the answer to must_upgrade; it does not open itself again.
        if (event.getEvent() != 111)
            super.onMessageEvent(event);
    }

    private void initUI() {
        mTitle = (TextView) findViewById(R.id.update_title);
        mText = (TextView) findViewById(R.id.update_text);
        mUpdate = (Button) findViewById(R.id.update_button);

        mTitle.setTypeface(bold);
        mText.setTypeface(regular);
        mUpdate.setTypeface(bold);
    }

    private void initButtons() {
        mUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleAnalyticsSendEvent("Update", "Store", null);
                // The store app when there is one, the store web page otherwise.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            }
        });
    }
}
