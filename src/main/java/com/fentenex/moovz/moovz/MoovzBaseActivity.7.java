package com.fentenex.moovz.moovz;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import air.com.interactech.moovz.R;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.fentenex.moovz.managers.DataManager;
import com.fentenex.moovz.managers.PreferenceManager;
import com.fentenex.moovz.model.ChatConversationItem;
import com.fentenex.moovz.model.GroupMedia;
import com.fentenex.moovz.model.GroupSuggestion;
import com.fentenex.moovz.model.ProfileItem;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Base activity for the app's screens, holding shared dialogs and navigation helpers. The managers
 * and typefaces are static and shared by every subclass, and they must be assigned before any
 * dialog here is built, because each method uses them without a null check.
 */
public class MoovzBaseActivity extends AppCompatActivity {
    static PreferenceManager mPreferenceManager;
    static DataManager mDataManager;
    /**
     * Every show method here replaces this field, so a dismiss call made from a listener closes
     * whichever dialog was assigned last, not necessarily the one that owns the listener.
     */
    Dialog mDialog;
    private boolean isSpecialTransMode = false;
    static Typeface ublack;
    static Typeface regular;
    private GroupSuggestion mCurrentGroupSuggestion;

    public void showTrans2Dialog() {

        showGeneralDialog(getString(R.string.orientation_ttl_update), getString(R.string.orientation_tans_not_chosen), getString(R.string.update), getString(R.string.dialog_ok), new Runnable() {
            @Override
            public void run() {
                Intent profileIntent = new Intent(MoovzBaseActivity.this, ProfileMyActivity.class);
                // Missing preferences fall back to empty strings, so the profile item is still
                // built when no uid or picture id is stored.
                profileIntent.putExtra("Profile", new ProfileItem(mPreferenceManager.getString("uid",""),"Me", mPreferenceManager.getString("picture_id",""),(short)0,(short)0,(short)0, 20, mPreferenceManager.getString("city_code", ""), mPreferenceManager.getString("country_code",""),false,false, false, true, false, null, 0, 0, null,0,0,0, new int[0]));
                profileIntent.putExtra("startEdit", true);
                ActivityCompat.startActivity(MoovzBaseActivity.this, profileIntent, null);
            }
        }, new Runnable() {
            @Override
            public void run() {
                // The flag is set before the extended profile of the stored uid is requested.
                isSpecialTransMode = true;
                mDataManager.requestProfileExtended(mPreferenceManager.getString("uid", ""));
                mDialog.dismiss();
            }
        }, false);
    }

    public void showFinishDialog(){
        // Only "yes" has an action: it finishes this activity.
        showGeneralDialog(getString(R.string.exit), getString(R.string.are_you_sure_you_want_to_exit), getString(R.string.yes), getString(R.string.no), new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, null, false);
    }

    public void showRestartDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setTitle(title)
                .setPositiveButton("Restart", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        PackageManager pm = getBaseContext().getPackageManager();
                        // The restart relies on the package declaring a launcher activity, because
                        // getLaunchIntentForPackage returns null when there is none.
                        Intent i = pm.getLaunchIntentForPackage(getBaseContext().getPackageName());
                        // CLEAR_TOP with NEW_TASK brings the launch activity forward and removes
                        // the activities above it. This activity is not finished explicitly on
                        // this path.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                })
                .setNegativeButton(getString(R.string.later), new DialogInterface.OnClickListener()
                {
                    // Choosing "later" also finishes this activity, not only the dialog.
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dialog.dismiss();
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void backToLogin(boolean force) {
        // Unless forced, stay put when already on a login or registration screen
        if (force
                || !(this instanceof RegisterActivity
                || this instanceof FacebookRegistrationActivity
                || this instanceof LogInActivity
                || this instanceof InitialFlowActivity)) {

            // setClass changes this activity's own intent in place, so its extras travel to the
            // login screen. setFlags replaces every earlier flag, and CLEAR_TASK with NEW_TASK
            // empties the task so that login is the only screen left.
            Intent loginIntent = getIntent().setClass(this, LogInActivity.class);
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(loginIntent);
            finish();
        }
    }

    /**
     * Unlike backToLogin, this always leaves the current screen. It reuses the current intent the
     * same way and clears the whole task.
     */
    protected void backToInitialScreen() {
        Intent initialScreenIntent = getIntent().setClass(this, InitialFlowActivity.class);
        initialScreenIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(initialScreenIntent);
        finish();
    }

    public void showAbuseDialog(final String uid, final String cid, final int type, final Runnable onDismiss) {

        // An analytics event is sent when the dialog opens, and the same event with the label
        // "Send" is sent only when a report is submitted.
        googleAnalyticsSendEvent("Feed", "ReportAbuse", null);

        mDialog = new Dialog(this, R.style.DialogTheme);

        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_reportabuse, null);

        TextView title = (TextView) dialogView.findViewById(R.id.reportabuse_title);
        TextView text = (TextView) dialogView.findViewById(R.id.reportabuse_text);
        ImageButton close = (ImageButton) dialogView.findViewById(R.id.reportabuse_close);
        final RadioGroup radioGroup = (RadioGroup) dialogView.findViewById(R.id.reportabuse_radiogroup);
        RadioButton radioButton1 = (RadioButton) dialogView.findViewById(R.id.reportabuse_radiobutton1);
        RadioButton radioButton2 = (RadioButton) dialogView.findViewById(R.id.reportabuse_radiobutton2);
        RadioButton radioButton3 = (RadioButton) dialogView.findViewById(R.id.reportabuse_radiobutton3);
        RadioButton radioButton4 = (RadioButton) dialogView.findViewById(R.id.reportabuse_radiobutton4);
        RadioButton radioButton5 = (RadioButton) dialogView.findViewById(R.id.reportabuse_radiobutton5);
        RadioButton radioButton6 = (RadioButton) dialogView.findViewById(R.id.reportabuse_radiobutton6);
        RadioButton radioButton7 = (RadioButton) dialogView.findViewById(R.id.reportabuse_radiobutton7);
        final EditText tellusmore = (EditText) dialogView.findViewById(R.id.reportabuse_tellusmore);
        final Button report = (Button) dialogView.findViewById(R.id.reportabuse_report);

        title.setTypeface(regular);
        text.setTypeface(regular);
        tellusmore.setTypeface(regular);
        report.setTypeface(regular);
        radioButton1.setTypeface(regular);
        radioButton2.setTypeface(regular);
        radioButton3.setTypeface(regular);
        radioButton4.setTypeface(regular);
        radioButton5.setTypeface(regular);
        radioButton6.setTypeface(regular);
        radioButton7.setTypeface(regular);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
            }
        });
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // The report button is enabled as soon as any reason is checked, and it is never
                // disabled again in this method.
                report.setEnabled(true);
            }
        });
        report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The reason sent is the checked button's position in the group plus one, so the
                // first radio button gives 1 and the seventh gives 7. If no button is checked, or
                // the checked view is not a direct child, indexOfChild returns -1 and the reason
                // becomes 0.
                mDataManager.requestReportAbuse(uid, cid, tellusmore.getText().toString(),
                        type, radioGroup.indexOfChild(dialogView.findViewById(radioGroup.getCheckedRadioButtonId())) + 1);

                // The thanks toast follows the request call directly. Nothing here checks whether
                // the report succeeded.
                Toast.makeText(MoovzBaseActivity.this, getString(R.string.thanks), Toast.LENGTH_LONG).show();
                mDialog.dismiss();

                googleAnalyticsSendEvent("Feed", "ReportAbuse", "Send");
            }
        });
        // When given, onDismiss runs on every dismissal: after the close button, after a report,
        // and when the dialog is closed any other way.
        if(onDismiss != null)
            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    onDismiss.run();
                }
            });

        mDialog.setContentView(dialogView);
        mDialog.show();
    }

    public void showGroupSuggestion(final GroupSuggestion groupSuggestion) {

        // Shows nothing when the suggestion, its group or the group admin is missing, so the code
        // below can use all three without further checks.
        if(groupSuggestion == null || groupSuggestion.getGroup() == null || groupSuggestion.getGroup().getGroupAdmin() == null)
            return;

        // Kept so that other code can see which suggestion the dialog currently shows.
        mCurrentGroupSuggestion = groupSuggestion;

        final ProfileItem profileItem = groupSuggestion.getGroup().getGroupAdmin();
        // Copies the group's admin id into the admin profile, because that profile object is later
        // passed as the "Profile" extra when the owner image is tapped.
        profileItem.setUserId(groupSuggestion.getGroup().getGroupAdminId());

        mDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        mDialog.setContentView(R.layout.dialog_group);

        ImageButton mGroupDialogCancel = (ImageButton) mDialog.findViewById(R.id.dialog_group_cancel);
        FrameLayout mGroupDialogProfileImageLo = (FrameLayout) mDialog.findViewById(R.id.dialog_group_profileimage_lo);
        ImageView mGroupDialogFlag = (ImageView) mDialog.findViewById(R.id.dialog_group_flag);
        final ImageView mGroupDialogProfileImage = (ImageView) mDialog.findViewById(R.id.dialog_group_profileimage);
        TextView mGroupDialogOwnerName = (TextView) mDialog.findViewById(R.id.dialog_group_owner_name);
        TextView mGroupDialogOwnerNameExplanation = (TextView) mDialog.findViewById(R.id.dialog_group_owner_name_explanation);
        ImageView mGroupDialogOwnerVerified = (ImageView) mDialog.findViewById(R.id.dialog_group_owner_verified);
        FrameLayout mGroupDialogOwnerBadgesLo = (FrameLayout) mDialog.findViewById(R.id.dialog_group_owner_badges_lo);
        ImageView mGroupDialogPwnerBadge1 = (ImageView) mDialog.findViewById(R.id.dialog_group_pwner_badge1);
        ImageView mGroupDialogPwnerBadge2 = (ImageView) mDialog.findViewById(R.id.dialog_group_owner_badge2);
        ImageView mGroupDialogPwnerBadge3 = (ImageView) mDialog.findViewById(R.id.dialog_group_owner_badge3);
        ImageView mGroupDialogPwnerBadge4 = (ImageView) mDialog.findViewById(R.id.dialog_group_owner_badge4);
        TextView mGroupDialogGroupname = (TextView) mDialog.findViewById(R.id.dialog_group_groupname);
        TextView mGroupDialogMembers = (TextView) mDialog.findViewById(R.id.dialog_group_members);
        TextView mGroupDialogMembersIncluding = (TextView) mDialog.findViewById(R.id.dialog_group_members_including);
        final ImageView mGroupDialogImage = (ImageView) mDialog.findViewById(R.id.dialog_group_image);
        final TextView mGroupDialogImageOverlay = (TextView) mDialog.findViewById(R.id.dialog_group_image_overlay);
        TextView mGroupDialogDescription = (TextView) mDialog.findViewById(R.id.dialog_group_description);
        final Button mGroupDialogJoin = (Button) mDialog.findViewById(R.id.dialog_group_join);

        // The button starts enabled. The state switch below may disable it, and state 4 does
        // nothing else to it.
        mGroupDialogJoin.setEnabled(true);

        mGroupDialogOwnerName.setTypeface(regular);
        mGroupDialogOwnerNameExplanation.setTypeface(regular);
        mGroupDialogGroupname.setTypeface(ublack);
        mGroupDialogMembers.setTypeface(regular);
        mGroupDialogImageOverlay.setTypeface(regular);
        mGroupDialogMembersIncluding.setTypeface(regular);
        mGroupDialogDescription.setTypeface(regular);
        mGroupDialogJoin.setTypeface(regular);

        mGroupDialogOwnerName.setText(profileItem.getNickname());
        if(profileItem.isVerified()) {
            mGroupDialogOwnerVerified.setVisibility(View.VISIBLE);
            mGroupDialogOwnerVerified.setBackgroundResource(R.drawable.icon_verified);
        }
        else if(profileItem.isInfluencer()) {
            mGroupDialogOwnerVerified.setVisibility(View.VISIBLE);
            mGroupDialogOwnerVerified.setBackgroundResource(R.drawable.icon_influencer);
        }
        else {
            mGroupDialogOwnerVerified.setVisibility(View.GONE);

            // Badges appear only when the admin is neither verified nor an influencer. At most
            // four are drawn, so any entries past index 3 are ignored. Slots for missing badges
            // keep whatever visibility the layout gives them.
            if (profileItem.getBadges() != null && profileItem.getBadges().length > 0) {
                mGroupDialogOwnerBadgesLo.setVisibility(View.VISIBLE);
                for (int i = 0; i < profileItem.getBadges().length; i++) {
                    switch (i) {
                        case 0:
                            mGroupDialogPwnerBadge1.setVisibility(View.VISIBLE);
                            mGroupDialogPwnerBadge1.setImageResource(getProfileBadgeRes(profileItem.getBadges()[i]));
                            break;
                        case 1:
                            mGroupDialogPwnerBadge2.setVisibility(View.VISIBLE);
                            mGroupDialogPwnerBadge2.setImageResource(getProfileBadgeRes(profileItem.getBadges()[i]));
                            break;
                        case 2:
                            mGroupDialogPwnerBadge3.setVisibility(View.VISIBLE);
                            mGroupDialogPwnerBadge3.setImageResource(getProfileBadgeRes(profileItem.getBadges()[i]));
                            break;
                        case 3:
                            mGroupDialogPwnerBadge4.setVisibility(View.VISIBLE);
                            mGroupDialogPwnerBadge4.setImageResource(getProfileBadgeRes(profileItem.getBadges()[i]));
                            break;
                    }
                }
            } else {
                mGroupDialogOwnerBadgesLo.setVisibility(View.GONE);
            }
        }
        mGroupDialogGroupname.setText(groupSuggestion.getGroup().getGroupName());
        mGroupDialogDescription.setText(groupSuggestion.getGroup().getGroupDescription());
        mGroupDialogMembers.setText(String.format(getString(R.string.x_members), groupSuggestion.getGroup().getMembersNum()));

        // The "including" line is hidden when there are zero or fewer mutual followers. Its text
        // is set in both cases.
        mGroupDialogMembersIncluding.setVisibility(groupSuggestion.getMutualFollowers() > 0 ? View.VISIBLE : View.GONE);
        mGroupDialogMembersIncluding.setText(String.format(getString(R.string.including_x), groupSuggestion.getMutualFollowers()));

        // Behaviour by state: 1 opens the group chat, 3 shows the sent-request text and disables
        // the button, 4 only disables it and keeps the layout text, and 0 and 2 offer to join. Any
        // other value leaves the button enabled with the layout text and no click listener.
        switch (groupSuggestion.getMyUserState())
        {
            case 1:
                mGroupDialogJoin.setText(R.string.open_group_chat);
                mGroupDialogJoin.setCompoundDrawables(null, null, null, null);
                mGroupDialogJoin.setEnabled(true);
                mGroupDialogJoin.setFocusable(true);
                mGroupDialogJoin.setFocusableInTouchMode(true);
                mGroupDialogJoin.requestFocus();

                mGroupDialogImage.setColorFilter(null);
                mGroupDialogImageOverlay.setVisibility(View.GONE);

                mGroupDialogJoin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent groupChatIntent = new Intent(MoovzBaseActivity.this, GroupChatActivity.class);
                        groupChatIntent.putExtra("GroupConversation", new ChatConversationItem(groupSuggestion));
                        // The next screen scales up from the tapped button's bounds. getLeft and
                        // getTop are measured relative to its parent.
                        ActivityOptionsCompat options = ActivityOptionsCompat.
                                makeScaleUpAnimation(view, view.getLeft(),
                                        view.getTop(),
                                        view.getWidth(), view.getHeight());
                        startActivity(groupChatIntent, options.toBundle());
                    }
                });
                break;
            case 3:
                mGroupDialogJoin.setText(getString(R.string.you_sent_request));
                mGroupDialogJoin.setCompoundDrawables(null, null, null, null);
                mGroupDialogJoin.setEnabled(false);

                mGroupDialogImage.setColorFilter(ContextCompat.getColor(this, R.color.blacktransparent55), PorterDuff.Mode.LIGHTEN);
                mGroupDialogImageOverlay.setVisibility(View.VISIBLE);

                mGroupDialogJoin.setOnClickListener(null);
                break;
            case 4:
                mGroupDialogJoin.setEnabled(false);
                break;
            case 0:
            case 2:

                mGroupDialogJoin.setText(R.string.join_group);
                mGroupDialogJoin.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_post_join_group, 0);
                mGroupDialogJoin.setEnabled(true);

                mGroupDialogImage.setColorFilter(null);
                mGroupDialogImageOverlay.setVisibility(View.GONE);

                mGroupDialogJoin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The join request is sent and the button switches to the sent state at
                        // once. Nothing here waits for a reply, and the group is marked as asked
                        // to join locally.
                        mDataManager.requestGroupJoin(groupSuggestion.getGroup().getGroupId(), null);

                        mGroupDialogJoin.setText(getString(R.string.you_sent_request));
                        mGroupDialogJoin.setCompoundDrawables(null, null, null, null);

                        mGroupDialogImage.setColorFilter(ContextCompat.getColor(MoovzBaseActivity.this, R.color.blacktransparent55), PorterDuff.Mode.DARKEN);
                        mGroupDialogJoin.setEnabled(false);
                        mGroupDialogImageOverlay.setVisibility(View.VISIBLE);

                        groupSuggestion.getGroup().setAskedToJoin(true);
                    }
                });
                break;
        }

        // The flag drawable is looked up by the lower-case country code as a resource name.
        // getIdentifier returns 0 when no drawable has that name, and then the lgbt drawable is
        // used instead.
        int flagResId = getResources().getIdentifier("drawable/" + profileItem.getCountryCodeLower(), null, getPackageName());
        if (flagResId <= 0) {
            flagResId = R.drawable.lgbt;
        }
        mGroupDialogFlag.setImageResource(flagResId);

        // Builds the profile image URL as the stored base, then the admin id, then "/profile/",
        // then the picture id, then ".jpg". For example, admin "42" with picture "p7" gives base +
        // "42/profile/p7.jpg". Without an admin id or picture id, the default avatar is shown.
        if (profileItem != null && !TextUtils.isEmpty(groupSuggestion.getGroup().getGroupAdminId()) && !TextUtils.isEmpty(profileItem.getPictureId())) {
            GlideApp
                    .with(this)
                    .asDrawable()
                    .error(R.drawable.ic_profileimage_feed)
                    .placeholder(R.drawable.ic_profileimage_feed)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .circleCrop()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .load(mPreferenceManager.getString("s3_user_url","") + groupSuggestion.getGroup().getGroupAdminId() + "/profile/" + profileItem.getPictureId() + ".jpg")
                    .into(mGroupDialogProfileImage);
        }
        else {
            mGroupDialogProfileImage.setImageResource(R.drawable.ic_profileimage_feed);
        }
        // Builds the group image URL from the stored base, getURLRelParam(4), the group id, a
        // slash, the image name and getURLEnding("image"). A missing group id or image name shows
        // bg_info_group instead.
        if (!TextUtils.isEmpty(groupSuggestion.getGroup().getGroupId()) && !TextUtils.isEmpty(groupSuggestion.getGroup().getImageUrl())) {
            GlideApp
                    .with(this)
                    .asDrawable()
                    .error(R.drawable.bg_placeholder_failed)
                    .placeholder(R.drawable.bg_placeholder_loading)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .load(mPreferenceManager.getString("s3_user_url","") + getURLRelParam(4) + groupSuggestion.getGroup().getGroupId() + "/" + groupSuggestion.getGroup().getImageUrl() + getURLEnding("image"))
                    .into(mGroupDialogImage);
        }
        else {
            mGroupDialogImage.setImageResource(R.drawable.bg_info_group);
        }

        mGroupDialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
            }
        });

        mGroupDialogProfileImageLo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent profileIntent = new Intent(MoovzBaseActivity.this, ProfileActivity.class);
                profileIntent.putExtra("Profile", profileItem);
                ActivityOptionsCompat options = ActivityOptionsCompat.
                        makeScaleUpAnimation(mGroupDialogProfileImage, mGroupDialogProfileImage.getLeft(),
                                mGroupDialogProfileImage.getTop(),
                                mGroupDialogProfileImage.getWidth(), mGroupDialogProfileImage.getHeight());
                ActivityCompat.startActivity(MoovzBaseActivity.this, profileIntent, options.toBundle());
            }
        });
        mGroupDialogImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same check as the image load runs again at tap time, so the placeholder
                // image opens nothing. The viewer gets a single-item list at position 0, opened
                // without admin rights.
                if (!TextUtils.isEmpty(groupSuggestion.getGroup().getGroupId()) && !TextUtils.isEmpty(groupSuggestion.getGroup().getImageUrl())) {

                    Intent postIntent = new Intent(MoovzBaseActivity.this, PicturesDisplayActivity.class);
                    List<GroupMedia> medias = new ArrayList<GroupMedia>();
                    medias.add(new GroupMedia(groupSuggestion.getGroup().getGroupId(), groupSuggestion.getGroup().getImageUrl(), 0, groupSuggestion.getGroup().getCreated()));
                    postIntent.putExtra("Medias", (Serializable) medias);
                    postIntent.putExtra("Rel", "group-image");
                    postIntent.putExtra("Position", 0);
                    postIntent.putExtra("isAdmin", false);
                    ActivityOptionsCompat options = ActivityOptionsCompat.
                            makeScaleUpAnimation(mGroupDialogImage, mGroupDialogImage.getLeft(),
                                    mGroupDialogImage.getTop(),
                                    mGroupDialogImage.getWidth(), mGroupDialogImage.getHeight());
                    ActivityCompat.startActivity(MoovzBaseActivity.this, postIntent, options.toBundle());
                }
            }
        });
        mDialog.show();
    }
}
