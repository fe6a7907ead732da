/*
 * Shows one group from the "GroupConversation" extra and keeps it current from bus events.
 * onCreate draws the extra's copy, then asks for group info and participants, and onResume asks
 * for medias. Each reply replaces the matching state (mGroup, mMembersList, mPendings, mInvitees,
 * mGroupMedias) and redraws. ParticipantsAdapter lists mMembersList followed by mPendings, and the
 * invite list reuses GroupCreateMainActivity.MembersAdapter over mInvitees and mSelectedIds. Admin
 * actions only send requests; the SystemEvent replies trigger a refetch or an error dialog. An
 * edit or a member removal sets RESULT_OK.
 */
package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.fentenex.core.model.GroupMedia;
import com.fentenex.moovz.model.ChatConversationItem;
import com.fentenex.moovz.model.GroupItem;
import com.fentenex.moovz.model.ProfileItem;
import com.fentenex.moovz.model.Profiles;
import com.fentenex.moovz.model.SystemEvent;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A group's details ("GroupConversation" extra, refreshed with GetGroupInfo): picture, name,
 * description, admin and members. The member count opens the member list, and the group can be
 * exposed in the feed with a post. The members and the invited users (GetGroupParticipants) are
 * listed, and the group's pictures and videos (GetGroupMedias) open in PicturesDisplayActivity.
 * The admin edits the name and description (and can drop the picture), invites followers and
 * removes members; the group chat reads the group again when this screen's result is OK.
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
    private LinearLayout mEditLo;
    private EditText mEditName;
    private EditText mEditDescription;
    private CheckBox mRemoveImage;
    private Button mSave;
    private Button mMedias;
    private Button mInvite;
    private Button mInviteSend;
    private RecyclerView mInviteRecycler;
    private ParticipantsAdapter mParticipantsAdapter;
    /**
     * Reused from the create screen, over this screen's mInvitees and mSelectedIds.
     */
    private GroupCreateMainActivity.MembersAdapter mInviteAdapter;

    /**
     * Replaced by every ChatConversationItem for the same group id, then redrawn by updateUI.
     */
    private GroupItem mGroup;
    private final List<ProfileItem> mMembersList = new ArrayList<>();
    private final List<ProfileItem> mPendings = new ArrayList<>();
    private final List<ProfileItem> mInvitees = new ArrayList<>();
    /**
     * Ids picked in the invite list. Cleared each time a new invite list arrives.
     */
    private final HashSet<String> mSelectedIds = new HashSet<>();
    private ArrayList<GroupMedia> mGroupMedias = new ArrayList<>();
    // The member list dialog reads the same filter (12) as the followers to invite.
    private boolean isLoadingInvitees;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handleIntent has already finished the activity. Returning here skips the layout and the
        // requests, which would need views and mGroup.
        if (!handleIntent()) return;
        setContentView(R.layout.activity_groupinfo);
        initUI();
        initButtons();
        // The extra's data shows at once, and the requests below refresh it.
        updateUI();
        mDataManager.requestGroupInfo(mGroup.getGroupId());
        mDataManager.requestGroupParticipants(mGroup.getGroupId());
    }

    @Override
    protected void onResume() {
        super.onResume();
        googleAnalyticsSendScreen("/m/GroupInfo");
        // Read again on return from the pictures, where the admin may have deleted some.
        mDataManager.requestGroupMedias(mGroup.getGroupId(), null);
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
        // Screens without a group id cannot request anything, so they close.
        if (conversation == null || conversation.getGroupItem() == null || TextUtils.isEmpty(conversation.getGroupItem().getGroupId())) {
            finish();
            return false;
        }
        mGroup = conversation.getGroupItem();
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ChatConversationItem conversation) {
        // Conversations for other groups are ignored. mGroup is never null here, because
        // handleIntent set it before any view existed.
        if (conversation == null || conversation.getGroupItem() == null || !mGroup.getGroupId().equals(conversation.getGroupItem().getGroupId()))
            return;
        mGroup = conversation.getGroupItem();
        mProgressBar.setVisibility(View.GONE);
        updateUI();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Profiles profiles) {
        if (profiles != null && profiles.getProfiles() != null && profiles.getFilter() == 13) { // the members
            mMembersList.clear();
            mMembersList.addAll(profiles.getProfiles());
            // Members and invited users feed one adapter, so either reply redraws the whole list.
            mParticipantsAdapter.notifyDataSetChanged();
        } else if (profiles != null && profiles.getProfiles() != null && profiles.getFilter() == 14) { // the invited users
            mPendings.clear();
            mPendings.addAll(profiles.getProfiles());
            mParticipantsAdapter.notifyDataSetChanged();
        } else if (profiles != null && profiles.getProfiles() != null && profiles.getFilter() == 12 && isLoadingInvitees) { // the followers to invite
            isLoadingInvitees = false;
            mInvitees.clear();
            mInvitees.addAll(profiles.getProfiles());
            // The old picks are dropped so ids from an earlier invite round are not sent again.
            mSelectedIds.clear();
            mInviteAdapter.notifyDataSetChanged();
            mInviteRecycler.setVisibility(View.VISIBLE);
            mInviteSend.setVisibility(View.VISIBLE);
        } else {
            // Anything unmatched goes to the base class, including filter-12 lists when no invite
            // load is pending.
            super.onMessageEvent(profiles);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(List<GroupMedia> medias) {
        // Other lists travel on the bus too; only group medias are taken.
        if (medias == null || (medias.size() > 0 && !(medias.get(0) instanceof GroupMedia))) return;
        // Copied into a fresh ArrayList, which the pictures screen receives as a Serializable
        // extra.
        mGroupMedias = new ArrayList<>(medias);
        mMedias.setText(String.format(getString(R.string.group_info_media), mGroupMedias.size()));
        mMedias.setVisibility(mGroupMedias.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(SystemEvent event) {
        if (event.getEvent() == 131) // the group could not be loaded
            mProgressBar.setVisibility(View.GONE);
        else if (event.getEvent() == 134) { // the group was edited: the chat reads it again too
            setResult(RESULT_OK);
            // Unchecked so that a later save keeps the picture unless the box is ticked again.
            mRemoveImage.setChecked(false);
            // The refetch arrives as a ChatConversationItem and redraws through updateUI.
            mDataManager.requestGroupInfo(mGroup.getGroupId());
        } else if (event.getEvent() == 136) { // the invitations were sent: they show among the invited users
            mInviteRecycler.setVisibility(View.GONE);
            mInviteSend.setVisibility(View.GONE);
            // The newly invited users come back in the filter-14 list, shown after the members.
            mDataManager.requestGroupParticipants(mGroup.getGroupId());
        } else if (event.getEvent() == 135 || event.getEvent() == 137) // the group was not edited, the invitations were not sent
            showGeneralDialog(getString(R.string.an_error_occurred), null, getString(R.string.dialog_ok), null, null, null, false);
        else
            super.onMessageEvent(event);
    }

    private boolean isAdmin() {
        // Compares the admin id with the stored "uid". It is false when the group has no admin id.
        return mGroup.getGroupAdminId() != null && mGroup.getGroupAdminId().equals(mPreferenceManager.getString("uid", ""));
    }

    private void initUI() {
        mImage = (ImageView) findViewById(R.id.groupinfo_image);
        mName = (TextView) findViewById(R.id.groupinfo_name);
        mDescription = (TextView) findViewById(R.id.groupinfo_description);
        mAdmin = (TextView) findViewById(R.id.groupinfo_admin);
        mMembers = (TextView) findViewById(R.id.groupinfo_members);
        mExpose = (Button) findViewById(R.id.groupinfo_expose);
        mProgressBar = (CircularProgressBar) findViewById(R.id.groupinfo_progressbar);
        mEditLo = (LinearLayout) findViewById(R.id.groupinfo_edit_lo);
        mEditName = (EditText) findViewById(R.id.groupinfo_edit_name);
        mEditDescription = (EditText) findViewById(R.id.groupinfo_edit_description);
        mRemoveImage = (CheckBox) findViewById(R.id.groupinfo_edit_remove_image);
        mSave = (Button) findViewById(R.id.groupinfo_edit_save);
        mMedias = (Button) findViewById(R.id.groupinfo_medias);
        mInvite = (Button) findViewById(R.id.groupinfo_invite);
        mInviteSend = (Button) findViewById(R.id.groupinfo_invite_send);
        mInviteRecycler = (RecyclerView) findViewById(R.id.groupinfo_invite_recycler);
        RecyclerView membersRecycler = (RecyclerView) findViewById(R.id.groupinfo_members_recycler);

        mName.setTypeface(bold);
        mDescription.setTypeface(regular);
        mAdmin.setTypeface(regular);
        mMembers.setTypeface(bold);
        mExpose.setTypeface(regular);
        mEditName.setTypeface(bold);
        mEditDescription.setTypeface(regular);
        mSave.setTypeface(regular);
        mMedias.setTypeface(regular);
        mInvite.setTypeface(regular);
        mInviteSend.setTypeface(regular);

        membersRecycler.setLayoutManager(new LinearLayoutManager(this));
        mParticipantsAdapter = new ParticipantsAdapter();
        membersRecycler.setAdapter(mParticipantsAdapter);
        mInviteRecycler.setLayoutManager(new LinearLayoutManager(this));
        mInviteAdapter = new GroupCreateMainActivity.MembersAdapter(mInvitees, mSelectedIds);
        mInviteRecycler.setAdapter(mInviteAdapter);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void updateUI() {
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(mGroup.getGroupName());
        mName.setText(mGroup.getGroupName());
        mDescription.setText(mGroup.getGroupDescription());
        // The count comes from the group record, not from mMembersList, so the two can differ
        // after a removal until the next refresh.
        mMembers.setText(String.format(getString(R.string.x_members), mGroup.getMembersNum()));
        if (mGroup.getGroupAdmin() != null && !TextUtils.isEmpty(mGroup.getGroupAdmin().getNickname())) {
            mAdmin.setVisibility(View.VISIBLE);
            mAdmin.setText(getString(R.string.admin) + ": " + mGroup.getGroupAdmin().getNickname());
        } else {
            mAdmin.setVisibility(View.GONE);
        }
        // The admin controls are recomputed on every redraw, because mGroup may be replaced with a
        // different admin.
        mEditLo.setVisibility(isAdmin() ? View.VISIBLE : View.GONE);
        mInvite.setVisibility(isAdmin() ? View.VISIBLE : View.GONE);
        // Every refresh resets the edit fields to the group's current values, so unsaved typing is
        // overwritten.
        mEditName.setText(mGroup.getGroupName());
        mEditDescription.setText(mGroup.getGroupDescription());
        mParticipantsAdapter.notifyDataSetChanged();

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
                // Tells GroupCreatePostActivity that the group already exists and came from this
                // screen.
                intent.putExtra("FromInfo", true);
                startActivity(intent);
            }
        });
        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = mEditName.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    mEditName.setError(getString(R.string.group_create_name_required));
                    return;
                }
                hideSoftKeyboard();
                googleAnalyticsSendEvent("GroupInfo", "edit", null);
                // The remove-picture flag is sent with the edit. The success event unchecks it
                // again.
                mDataManager.requestGroupEdit(name, mEditDescription.getText().toString().trim(), mGroup.getGroupId(), mRemoveImage.isChecked());
            }
        });
        mMedias.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleAnalyticsSendEvent("GroupInfo", "medias", null);
                Intent intent = new Intent(GroupInfoActivity.this, PicturesDisplayActivity.class);
                // ArrayList is Serializable, so the cast lets the whole media list go as one
                // extra.
                intent.putExtra("Medias", (Serializable) mGroupMedias);
                intent.putExtra("Rel", "group-chat");
                intent.putExtra("Position", 0);
                // The admin may delete the group's pictures there.
                intent.putExtra("isAdmin", isAdmin());
                startActivity(intent);
            }
        });
        mInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleAnalyticsSendEvent("GroupInfo", "invite", null);
                isLoadingInvitees = true;
                // The reply arrives as a filter-12 Profiles event, which fills and shows the
                // invite list while the flag is set.
                mDataManager.requestGroupMemberListForInvite(mGroup.getGroupId());
            }
        });
        mInviteSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing picked, nothing is sent and the list stays open.
                if (mSelectedIds.isEmpty()) return;
                googleAnalyticsSendEvent("GroupInfo", "send invitations", String.valueOf(mSelectedIds.size()));
                // A copy is sent, so picks changed afterwards do not alter the request in flight.
                mDataManager.requestGroupSendInvite(mGroup.getGroupId(), new HashSet<>(mSelectedIds));
            }
        });
    }

    /**
     * The members, then the invited users. The admin removes a member (not himself) from its row.
     */
    private class ParticipantsAdapter extends RecyclerView.Adapter<ParticipantViewHolder> {

        @NonNull
        @Override
        public ParticipantViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ParticipantViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_follower, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ParticipantViewHolder holder, int position) {
            // Rows below the member count are members and the rest are invited users. With 3
            // members and 2 invited, position 3 maps to mPendings[0] and position 4 to
            // mPendings[1].
            final boolean pending = position >= mMembersList.size();
            final ProfileItem profile = pending ? mPendings.get(position - mMembersList.size()) : mMembersList.get(position);
            holder.name.setText(profile.getNickname());
            holder.location.setText(pending ? getString(R.string.group_info_invited) : "");
            GroupCreateMainActivity.loadProfileImage(profile, holder.image);
            // The remove button shows only on member rows, only for the admin, and never on the
            // admin's own row.
            holder.action.setVisibility(!pending && isAdmin() && !profile.getUserId().equals(mPreferenceManager.getString("uid", "")) ? View.VISIBLE : View.GONE);
            // The listener is set on every bind, so a recycled row removes the profile it now
            // shows.
            holder.action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    googleAnalyticsSendEvent("GroupInfo", "remove member", null);
                    // The row goes at once; the removed member hears it in the group chat.
                    mDataManager.requestGroupMemberRemove(mGroup.getGroupId(), profile.getUserId());
                    // Removal is by object, so the row goes whether or not the request later
                    // succeeds. A later filter-13 reply replaces the list anyway.
                    mMembersList.remove(profile);
                    notifyDataSetChanged();
                    // Marks the result OK without waiting for a reply, so the group chat reads the
                    // group again.
                    setResult(RESULT_OK);
                }
            });
        }

        @Override
        public int getItemCount() {
            // The total is both lists together, matching the split in onBindViewHolder.
            return mMembersList.size() + mPendings.size();
        }
    }

    private class ParticipantViewHolder extends RecyclerView.ViewHolder {

        ImageView image;
        TextView name;
        TextView location;
        Button action;

        ParticipantViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.lick_user_image);
            name = (TextView) itemView.findViewById(R.id.lick_name);
            location = (TextView) itemView.findViewById(R.id.lick_location_text);
            action = (Button) itemView.findViewById(R.id.lick_action);
            // The shared row layout's distance text is not used here and stays hidden.
            itemView.findViewById(R.id.lick_distance_text).setVisibility(View.GONE);
            name.setTypeface(bold);
            location.setTypeface(regular);
            action.setTypeface(regular);
            // The label is set once here because the only action on these rows is removal.
            action.setText(R.string.group_info_remove_member);
        }
    }
}
