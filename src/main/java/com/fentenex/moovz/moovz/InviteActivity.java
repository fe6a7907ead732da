/*
 * Sets up the invite screen. It shows the "invite_text" preference as the invite message and gives
 * each network button a listener that passes that network's constant to requestInviteImage. The
 * "more" button builds a plain-text share from that text and the link from
 * getInviteBranchURL("general"), then opens the system chooser. Nothing on this screen waits for
 * or handles a reply.
 */
package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Invite friends to the app. Each network button asks the server for the invite image
 * (requestInviteImage); its answer, event 121, is shared by MoovzBaseActivity to that network. The
 * last button shares the invite text and link through any app.
 */
public class InviteActivity extends MoovzBaseActivity {

    private static final String TAG = InviteActivity.class.getSimpleName();

    private TextView mTitle;
    private TextView mText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);
        initUI();
        initButtons();
    }

    @Override
    protected void onResume() {
        super.onResume();
        googleAnalyticsSendScreen("/m/Invite");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initUI() {
        mTitle = (TextView) findViewById(R.id.invite_title);
        mText = (TextView) findViewById(R.id.invite_text);

        mTitle.setTypeface(bold);
        mText.setTypeface(regular);
        // Shows nothing if the preference is unset, since the default is an empty string.
        mText.setText(mPreferenceManager.getString("invite_text", ""));

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initButtons() {
        setNetworkButton(R.id.invite_whatsapp, WHATSAPP);
        setNetworkButton(R.id.invite_facebook, FACEBOOK);
        setNetworkButton(R.id.invite_messenger, FACEBOOK_MESSENGER);
        setNetworkButton(R.id.invite_twitter, TWITTER);
        setNetworkButton(R.id.invite_instagram, INSTAGRAM);
        setNetworkButton(R.id.invite_snapchat, SNAPCHAT);
        setNetworkButton(R.id.invite_tumblr, TUMBLR);
        setNetworkButton(R.id.invite_wechat, WECHAT);

        Button more = (Button) findViewById(R.id.invite_more);
        more.setTypeface(regular);
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleAnalyticsSendEvent("Settings", "InviteFriends", "General");
                String text = mPreferenceManager.getString("invite_text", "");
                // "general" selects the link used for shares that go through any app, not a named
                // network.
                String link = mDataManager.getInviteBranchURL("general");
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // If the text is empty, only the link is shared. Otherwise the text and link are
                // joined by a newline, as in "text\nlink".
                shareIntent.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(text) ? link : text + "\n" + link);
                // The chooser lets the user pick the target app on every share, under the invite
                // title.
                startActivity(Intent.createChooser(shareIntent, getString(R.string.invite_title)));
            }
        });
    }

    /**
     * network is final so each listener keeps its own constant. A click only sends the request,
     * and repeated clicks send repeated requests.
     */
    private void setNetworkButton(int buttonId, final int network) {
        Button button = (Button) findViewById(buttonId);
        button.setTypeface(regular);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDataManager.requestInviteImage(network);
            }
        });
    }
}
