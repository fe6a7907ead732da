package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.fentenex.moovz.model.ChatConversationItem;
import com.fentenex.moovz.model.GroupItem;
import com.fentenex.moovz.model.SystemEvent;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A group's details ("GroupConversation" extra, refreshed with GetGroupInfo): picture, name,
 * description, admin and members. The member count opens the member list, and the group can be
 * exposed in the feed with a post.
 */
public class GroupInfoActivity extends MoovzBaseActivity {

    private static final String TAG = GroupInfoActivity.class.getSimpleName();

    private ImageView mImage;
    private TextView mName;
    private TextView mDescription;
    private TextView mAdmin;
    private TextView mMembers;
    private Button mExpose;
    private CircularProgressBar mProgressBar;

    private GroupItem mGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!handleIntent()) return;
        setContentView(R.layout.activity_groupinfo);
        initUI();
        initButtons();
        updateUI();
        mDataManager.requestGroupInfo(mGroup.getGroupId());
    }

    @Override
    protected void onResume() {
        super.onResume();
        googleAnalyticsSendScreen("/m/GroupInfo");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean handleIntent() {
        ChatConversationItem conversation = (ChatConversationItem) getIntent().getSerializableExtra("GroupConversation");
        if (conversation == null || conversation.getGroupItem() == null || TextUtils.isEmpty(conversation.getGroupItem().getGroupId())) {
            finish();
            return false;
        }
        mGroup = conversation.getGroupItem();
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ChatConversationItem conversation) {
        if (conversation == null || conversation.getGroupItem() == null || !mGroup.getGroupId().equals(conversation.getGroupItem().getGroupId()))
            return;
        mGroup = conversation.getGroupItem();
        mProgressBar.setVisibility(View.GONE);
        updateUI();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(SystemEvent event) {
        if (event.getEvent() == 131) // the group could not be loaded
            mProgressBar.setVisibility(View.GONE);
        else
            super.onMessageEvent(event);
    }

    private void initUI() {
        mImage = (ImageView) findViewById(R.id.groupinfo_image);
        mName = (TextView) findViewById(R.id.groupinfo_name);
        mDescription = (TextView) findViewById(R.id.groupinfo_description);
        mAdmin = (TextView) findViewById(R.id.groupinfo_admin);
        mMembers = (TextView) findViewById(R.id.groupinfo_members);
        mExpose = (Button) findViewById(R.id.groupinfo_expose);
        mProgressBar = (CircularProgressBar) findViewById(R.id.groupinfo_progressbar);

        mName.setTypeface(bold);
        mDescription.setTypeface(regular);
        mAdmin.setTypeface(regular);
        mMembers.setTypeface(bold);
        mExpose.setTypeface(regular);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void updateUI() {
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(mGroup.getGroupName());
        mName.setText(mGroup.getGroupName());
        mDescription.setText(mGroup.getGroupDescription());
        mMembers.setText(String.format(getString(R.string.x_members), mGroup.getMembersNum()));
        if (mGroup.getGroupAdmin() != null && !TextUtils.isEmpty(mGroup.getGroupAdmin().getNickname())) {
            mAdmin.setVisibility(View.VISIBLE);
            mAdmin.setText(getString(R.string.admin) + ": " + mGroup.getGroupAdmin().getNickname());
        } else {
            mAdmin.setVisibility(View.GONE);
        }

        // The picture path is the user store, the group folder, the group id and the image name.
        if (TextUtils.isEmpty(mGroup.getImageUrl())) {
            mImage.setImageResource(R.drawable.ic_group_default);
        } else {
            GlideApp.with(this)
                    .asDrawable()
                    .error(R.drawable.ic_group_default)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .load(mPreferenceManager.getString("s3_user_url", "") + getURLRelParam(4) + mGroup.getGroupId() + "/" + mGroup.getImageUrl() + getURLEnding("image"))
                    .into(mImage);
        }
    }

    private void initButtons() {
        mMembers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleAnalyticsSendEvent("GroupInfo", "members", null);
                showGroupMemberDialog(mGroup.getGroupId(), mGroup.getMembersNum());
            }
        });
        mExpose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleAnalyticsSendEvent("GroupInfo", "expose", null);
                Intent intent = new Intent(GroupInfoActivity.this, GroupCreatePostActivity.class);
                intent.putExtra("Group", mGroup);
                intent.putExtra("FromInfo", true);
                startActivity(intent);
            }
        });
    }
}
