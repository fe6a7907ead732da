/*
 * Shows a store-rating prompt with rate, later and, when the showDontAsk extra is true, a
 * don't-ask row. Rate and don't-ask both clear the show_rankus_st1 and show_rankus_st2 preferences
 * before the screen closes, while later only closes and leaves them as they were.
 */
package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Asks the user to rate the app in the store. The "showDontAsk" extra adds a choice that turns the
 * login-count prompts (show_rankus_st1, show_rankus_st2) off; rating turns them off too.
 */
public class RankUs1Activity extends MoovzBaseActivity {

    private static final String TAG = RankUs1Activity.class.getSimpleName();

    private TextView mTitle;
    private TextView mText;
    private Button mRate;
    private Button mLater;
    private TextView mDontAsk;
    private boolean mShowDontAsk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before initUI, which hides the don't-ask row when the extra is absent or false.
        mShowDontAsk = getIntent().getBooleanExtra("showDontAsk", false);
        setContentView(R.layout.activity_rankus);
        // The prompt shows without an action bar.
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        initUI();
        initButtons();
    }

    @Override
    protected void onResume() {
        super.onResume();
        googleAnalyticsSendScreen("/m/RankUs");
    }

    private void initUI() {
        mTitle = (TextView) findViewById(R.id.rankus_title);
        mText = (TextView) findViewById(R.id.rankus_text);
        mRate = (Button) findViewById(R.id.rankus_rate);
        mLater = (Button) findViewById(R.id.rankus_later);
        mDontAsk = (TextView) findViewById(R.id.rankus_dont_ask);

        mTitle.setTypeface(bold);
        mText.setTypeface(regular);
        mRate.setTypeface(bold);
        mLater.setTypeface(regular);
        mDontAsk.setTypeface(regular);

        mDontAsk.setVisibility(mShowDontAsk ? View.VISIBLE : View.GONE);
    }

    private void initButtons() {
        mRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleAnalyticsSendEvent("RankUs", "Rate", null);
                // Cleared before the store is opened, so the prompt stays off whichever store page
                // opens.
                stopAsking();
                try {
                    // The market: link opens an installed store app; when no activity handles it,
                    // the store's web page for this package opens instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                }
                // Closes in either case, so returning from the store does not land on the prompt
                // again.
                finish();
            }
        });
        mLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleAnalyticsSendEvent("RankUs", "Later", null);
                // Later only closes; the preferences keep their values, so the prompt can come
                // back.
                finish();
            }
        });
        mDontAsk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleAnalyticsSendEvent("RankUs", "DontAsk", null);
                stopAsking();
                finish();
            }
        });
    }

    private void stopAsking() {
        mPreferenceManager.setBoolean("show_rankus_st1", false);
        mPreferenceManager.setBoolean("show_rankus_st2", false);
    }
}
