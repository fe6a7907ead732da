/*
 * Shows four badge descriptions in the regular font, fills the friends text with a count from
 * preferences, and opens the invite screen when that text is tapped. The action bar home button
 * acts as back.
 */
package com.fentenex.moovz.moovz;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import air.com.interactech.moovz.R;

public class BadgeActivity extends MoovzBaseActivity {
    // ui
    private TextView mFollowersBadgeText;
    private TextView mActivityBadgeText;
    private TextView mWriterBadgeText;
    private TextView mFriendsBadgeText;
    // debug
    private static final String TAG = BadgeActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_badge);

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

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // action bar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes back. Other items go to the base class.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Must run before initButtons, which attaches a listener to the mFriendsBadgeText found here.
     */
    private void initUI() {
        mFollowersBadgeText = (TextView) findViewById(R.id.badge_followers_text);
        mActivityBadgeText = (TextView) findViewById(R.id.badge_activity_text);
        mWriterBadgeText = (TextView) findViewById(R.id.badge_writer_text);
        mFriendsBadgeText = (TextView) findViewById(R.id.badge_friends_text);

        mFollowersBadgeText.setTypeface(regular);
        mActivityBadgeText.setTypeface(regular);
        mWriterBadgeText.setTypeface(regular);
        mFriendsBadgeText.setTypeface(regular);

        mFollowersBadgeText.setText(getString(R.string.gain_x_followers));
        mActivityBadgeText.setText(getString(R.string.login_every_day));
        mWriterBadgeText.setText(getString(R.string.write_x_posts));
        // badge_friend_count from preferences is formatted into the friends text, with 10 passed
        // as the fallback.
        mFriendsBadgeText.setText(String.format(getString(R.string.bring_x_friends), mPreferenceManager.getInt("badge_friend_count", 10)));
    }

    private void initButtons() {
        // Logs a Feed/Badges/invite analytics event before opening InviteActivity.
        mFriendsBadgeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleAnalyticsSendEvent("Feed", "Badges", "invite");
                startActivity(new Intent(BadgeActivity.this, InviteActivity.class));
            }
        });
    }
}
