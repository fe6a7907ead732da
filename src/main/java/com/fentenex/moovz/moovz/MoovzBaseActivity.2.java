package com.fentenex.moovz.moovz;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import air.com.interactech.moovz.R;
import com.facebook.CallbackManager;
import com.fentenex.moovz.managers.DataManager;
import com.fentenex.moovz.managers.PreferenceManager;
import com.fentenex.moovz.model.ChatConversationItem;
import com.fentenex.moovz.model.ConversationItem;
import com.fentenex.moovz.model.ConversationMessage;
import com.fentenex.moovz.model.Event;
import com.fentenex.moovz.model.FeedItem;
import com.fentenex.moovz.model.GroupItem;
import com.fentenex.moovz.model.ProfileItem;
import com.fentenex.moovz.model.SystemEvent;
import com.ironsource.mediationsdk.IronSource;

import org.greenrobot.eventbus.EventBus;

/**
 * Base for the app's screens. While a screen is resumed it is registered on EventBus, marks the
 * app as in the foreground, forwards lifecycle to IronSource and turns local service broadcasts
 * into shutter messages. onPause undoes each of these, so a change to one side needs the matching
 * change on the other.
 */
public class MoovzBaseActivity extends AppCompatActivity {

    /**
     * Shared by every screen and used in onResume and onPause without a null check, so both must
     * be assigned before the first screen resumes.
     */
    static DataManager mDataManager;
    static PreferenceManager mPreferenceManager;

    Dialog mDialog;

    private CallbackManager mCallbackManager;

    private static final String TAG = MoovzBaseActivity.class.getSimpleName();
    private BroadcastReceiver mSeserviceReceiver;

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with unregister in onPause. EventBus throws if the same subscriber registers
        // twice, or if neither the class nor its superclasses have a public @Subscribe method, so
        // each subclass needs at least one.
        EventBus.getDefault().register(this);

        mDataManager.setAppInForeground(true);

        IronSource.onResume(this);

        //receive service broadcasts about incoming notifications and show them as shutter messages
        IntentFilter filter = new IntentFilter("com.fentenex.moovz.SERVICE_BROADCAST");
        filter.addCategory("com.fentenex.moovz.MOOVZBASE");
        // A new receiver is built on every resume and replaces the field. onPause must unregister
        // this exact instance before the next resume overwrites it, or the old one stays
        // registered.
        mSeserviceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent == null) {
                    return; // Ignore invalid broadcasts
                }

                // A missing Type reads as 0, which no branch handles, so such broadcasts are
                // ignored, as are unknown types.
                if(intent.hasExtra("Type") && intent.getIntExtra("Type", 0) == 5){ //announcement
                    // The incoming intent itself is retargeted, so every extra it carries goes on
                    // to VideoActivity.
                    intent.setClass(MoovzBaseActivity.this, VideoActivity.class);
                    showShutterMessage(intent.getStringExtra("AncmntTitle"), intent.getStringExtra("AncmntText"), R.drawable.ic_megaphone, 1, null, null, intent);

                }
                else if(intent.hasExtra("Type") && intent.getIntExtra("Type", 0) == 1){//incoming message from a user

                    mDataManager.playSound(1, 1);

                    Intent intent2 = new Intent(MoovzBaseActivity.this, ChatActivity.class);
                    // SINGLE_TOP reuses the chat screen if it is already on top instead of
                    // stacking a second copy.
                    intent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent2.putExtra("ConversationItem", new ConversationItem(
                            "",
                            "",
                            intent.getStringExtra("ChatMessageText"),
                            intent.getStringExtra("ChatFromUid"),
                            intent.getStringExtra("ChatFromPUid"),
                            intent.getStringExtra("ChatFromUserName"),
                            "",
                            0,
                            false,
                            "",
                            ""
                            ));
                    intent2.putExtra("FilterType", "inbox");

                    // Avatar path is base + uid + "/profile/" + puid + "_r120.png". For example,
                    // base "base/", uid "u1" and puid "p9" give "base/u1/profile/p9_r120.png". An
                    // unset base leaves a path starting at the uid, and a missing extra becomes
                    // the text "null" inside the path.
                    showShutterMessage(intent.getStringExtra("ChatMessageTitle"), intent.getStringExtra("ChatMessageText"), -1, 3, intent.getStringExtra("ChatMessageType"), mPreferenceManager.getString("s3_user_url", "") + intent.getStringExtra("ChatFromUid") + "/profile/" + intent.getStringExtra("ChatFromPUid") + "_r120.png", intent2);
                }
                else if (intent.hasExtra("Type") && intent.getIntExtra("Type", 0) == 7){ //group notification

                    // The sound plays before SubType is checked, so it also plays when nothing is
                    // shown.
                    mDataManager.playSound(1, 1);

                    if(intent.hasExtra("SubType")) {
                        // 0 invite, 1 join request, 2 removed, 3 accepted, 4 closed, 5 message
                        int subtype;
                        // Maps the server's SubType strings to the numeric codes listed above. Any
                        // other string gives -1, which shows no message.
                        switch (intent.getStringExtra("SubType")) {
                            case "invite": {
                                subtype = 0;
                                break;
                            }
                            case "join": {
                                subtype = 1;
                                break;
                            }
                            case "kicked": {
                                subtype = 2;
                                break;
                            }
                            case "accepted": {
                                subtype = 3;
                                break;
                            }
                            case "closed": {
                                subtype = 4;
                                break;
                            }
                            case "msg": {
                                subtype = 5;
                                break;
                            }
                            default: {
                                subtype = -1;
                            }
                        }

                        switch (subtype) {
                            case 0: {
                                Intent intent2 = new Intent(MoovzBaseActivity.this, GroupInviteRequestsActivity.class);
                                intent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                showShutterMessage(intent.getStringExtra("GroupMessageFromName"), String.format(getString(R.string.sent_you_invitation_to_join), intent.getStringExtra("GroupName")), R.drawable.ic_shutter_message_group, 8, intent.getStringExtra("ChatMessageType"), mPreferenceManager.getString("s3_user_url", "") + intent.getStringExtra("GroupMessageFromId") + "/profile/" + intent.getStringExtra("GroupMessageFromImage") + "_r120.png", intent2);
                                break;
                            }
                            case 1: {
                                Intent intent2 = new Intent(MoovzBaseActivity.this, GroupJoinRequestsActivity.class);
                                intent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                showShutterMessage(intent.getStringExtra("GroupMessageFromName"), String.format(getString(R.string.username_asked_to_join), intent.getStringExtra("GroupMessageFromName"), intent.getStringExtra("GroupName")), R.drawable.ic_shutter_message_group, 8, intent.getStringExtra("ChatMessageType"), mPreferenceManager.getString("s3_user_url", "") + intent.getStringExtra("GroupMessageFromId") + "/profile/" + intent.getStringExtra("GroupMessageFromImage") + "_r120.png", intent2);
                                break;
                            }
                            case 2: {
                                // Removed and closed carry no tap target (null intent). They also
                                // post a SystemEvent with the GroupId so subscribed screens can
                                // react to losing the group.
                                showShutterMessage(intent.getStringExtra("GroupMessageFromName"), String.format(getString(R.string.the_admin_removed_you_name), intent.getStringExtra("GroupName")), R.drawable.ic_shutter_removed_from_group, 8, intent.getStringExtra("ChatMessageType"), mPreferenceManager.getString("s3_user_url", "") + intent.getStringExtra("GroupMessageFromId") + "/profile/" + intent.getStringExtra("GroupMessageFromImage") + "_r120.png", null);
                                EventBus.getDefault().post(new SystemEvent((short) 138, intent.getStringExtra("GroupId")));
                                break;
                            }
                            case 3: {
                                Intent intent2 = new Intent(MoovzBaseActivity.this, GroupChatActivity.class);
                                intent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                // Cases 3 and 5 build the same GroupConversation payload, and the
                                // GroupId is set on both the GroupItem and the ConversationItem.
                                // Keep the two cases in step.
                                GroupItem groupItem = new GroupItem(intent.getStringExtra("GroupId"), intent.getStringExtra("GroupMessageFromId"), null, intent.getIntExtra("GroupChatBadgeValue", 0), 0, intent.getStringExtra("GroupImage"), intent.getStringExtra("GroupName"), "", null, null, false,null,null,null,null);
                                ConversationItem conversationItem = new ConversationItem(intent.getStringExtra("GroupId"), null, null, null, null, null, null, 0, false, null, null);
                                ConversationMessage conversationMessage = new ConversationMessage(intent.getStringExtra("GroupMessageId"), intent.getStringExtra("GroupMessageBody"), intent.getStringExtra("GroupMessageType"), null, 0, false, false);
                                intent2.putExtra("GroupConversation", new ChatConversationItem(2, groupItem, conversationItem, conversationMessage));
                                intent2.putExtra("LoadGroup", true);
                                showShutterMessage(intent.getStringExtra("GroupMessageFromName"), String.format(getString(R.string.username_accepted_your_requests_to_join), intent.getStringExtra("GroupMessageFromName"), intent.getStringExtra("GroupName")), R.drawable.ic_shutter_group_accepted, 8, intent.getStringExtra("ChatMessageType"), mPreferenceManager.getString("s3_user_url", "") + intent.getStringExtra("GroupMessageFromId") + "/profile/" + intent.getStringExtra("GroupMessageFromImage") + "_r120.png", intent2);
                                break;
                            }
                            case 4: {
                                showShutterMessage(intent.getStringExtra("GroupMessageFromName"), String.format(getString(R.string.the_admin_closed_the_name), intent.getStringExtra("GroupName")), R.drawable.ic_shutter_close_group, 8, intent.getStringExtra("ChatMessageType"), mPreferenceManager.getString("s3_user_url", "") + intent.getStringExtra("GroupMessageFromId") + "/profile/" + intent.getStringExtra("GroupMessageFromImage") + "_r120.png", null);
                                EventBus.getDefault().post(new SystemEvent((short) 139, intent.getStringExtra("GroupId")));
                                break;
                            }
                            case 5: {
                                Intent intent2 = new Intent(MoovzBaseActivity.this, GroupChatActivity.class);
                                intent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                GroupItem groupItem = new GroupItem(intent.getStringExtra("GroupId"), intent.getStringExtra("GroupMessageFromId"), null, intent.getIntExtra("GroupChatBadgeValue", 0), 0, intent.getStringExtra("GroupImage"), intent.getStringExtra("GroupName"), "", null, null, false,null,null,null,null);
                                ConversationItem conversationItem = new ConversationItem(intent.getStringExtra("GroupId"), null, null, null, null, null, null, 0, false, null, null);
                                ConversationMessage conversationMessage = new ConversationMessage(intent.getStringExtra("GroupMessageId"), intent.getStringExtra("GroupMessageBody"), intent.getStringExtra("GroupMessageType"), null, 0, false, false);
                                intent2.putExtra("GroupConversation", new ChatConversationItem(2, groupItem, conversationItem, conversationMessage));
                                intent2.putExtra("LoadGroup", true);
                                // Unlike the other group subtypes, the title here is the group
                                // name and the body is the message text.
                                showShutterMessage(intent.getStringExtra("GroupName"), intent.getStringExtra("GroupMessageText"), R.drawable.ic_shutter_message_group, 8, intent.getStringExtra("ChatMessageType"), mPreferenceManager.getString("s3_user_url", "") + intent.getStringExtra("GroupMessageFromId") + "/profile/" + intent.getStringExtra("GroupMessageFromImage") + "_r120.png", intent2);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                }else if (intent.hasExtra("Type") && intent.getIntExtra("Type", 0) == 8){//post notification

                    mDataManager.playSound(1, 1);

                    if(intent.hasExtra("SubType")) {
                        // Stays null for "wished" and unknown subtypes, so the message is still
                        // shown but has no tap target.
                        Intent intent2 = null;
                        switch (intent.getStringExtra("SubType")) {
                            // "user" and "friend" open the post the same way.
                            case "user": {
                                intent2 = new Intent(MoovzBaseActivity.this, ExtendedFeedItemActivity.class);
                                intent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent2.putExtra("FeedItem", new FeedItem(intent.getStringExtra("PostId"), (short)20));
                                intent2.putExtra("RebuildLayout", true);
                                break;
                            }
                            case "friend": {
                                intent2 = new Intent(MoovzBaseActivity.this, ExtendedFeedItemActivity.class);
                                intent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent2.putExtra("FeedItem", new FeedItem(intent.getStringExtra("PostId"), (short)20));
                                intent2.putExtra("RebuildLayout", true);
                                break;
                            }
                            case "wished": {
                                break;
                            }
                            default: {
                                break;
                            }
                        }

                        // Shown for every SubType, including ones without a target. The raw
                        // SubType string is passed through as the message's type argument.
                        showShutterMessage(intent.getStringExtra("Title"), intent.getStringExtra("Alert"), -1, 9, intent.getStringExtra("SubType"), mPreferenceManager.getString("s3_user_url", "") + intent.getStringExtra("UserId") + "/profile/" + intent.getStringExtra("PictureId") + "_r120.png", intent2);
                    }
                }
                else if (intent.hasExtra("Type") && intent.getIntExtra("Type", 0) == 2){//a user commented in your post

                    mDataManager.playSound(1, 1);

                    // Without a non-empty PostGuid nothing is shown, though the sound has already
                    // played.
                    if(intent.hasExtra("PostGuid") && !TextUtils.isEmpty(intent.getStringExtra("PostGuid"))) {
                        Intent intent2 = new Intent(MoovzBaseActivity.this, ExtendedFeedItemActivity.class);
                        FeedItem feedItem = new FeedItem();
                        feedItem.setId(intent.getStringExtra("PostGuid"));
                        intent2.putExtra("FeedItem", feedItem);
                        // Comments open with CommentMode 1 and carry the CommentId. Shares and
                        // mentions use 3.
                        intent2.putExtra("CommentMode", 1);
                        intent2.putExtra("RebuildLayout", true);
                        intent2.putExtra("CommentId", intent.getStringExtra("CommentGuid"));

                        showShutterMessage(intent.getStringExtra("CommentTitle"), intent.getStringExtra("CommentText"), R.drawable.ic_shutter_commented_post, 4, null, intent.getStringExtra("ImageUrl"), intent2);
                    }
                }
                else if (intent.hasExtra("Type") && intent.getIntExtra("Type", 0) == 3){//a user follows you

                    mDataManager.playSound(1, 1);

                    if(intent.hasExtra("profileID") && !TextUtils.isEmpty(intent.getStringExtra("profileID"))) {
                        Intent intent2 = new Intent(MoovzBaseActivity.this, ProfileActivity.class);
                        ProfileItem profileItem = new ProfileItem();
                        profileItem.setUserId(intent.getStringExtra("profileID"));
                        intent2.putExtra("Profile", profileItem);

                        showShutterMessage(intent.getStringExtra("FollowTitle"), intent.getStringExtra("FollowText"), R.drawable.ic_shutter_started_following, 5, null, null, intent2);
                    }
                }
                else if (intent.hasExtra("Type") && intent.getIntExtra("Type", 0) == 6){//a user shared your post

                    mDataManager.playSound(1, 1);

                    if(intent.hasExtra("PostGuid") && !TextUtils.isEmpty(intent.getStringExtra("PostGuid"))) {
                        Intent intent2 = new Intent(MoovzBaseActivity.this, ExtendedFeedItemActivity.class);
                        FeedItem feedItem = new FeedItem();
                        feedItem.setId(intent.getStringExtra("PostGuid"));
                        intent2.putExtra("FeedItem", feedItem);
                        intent2.putExtra("CommentMode", 3);
                        intent2.putExtra("RebuildLayout", true);

                        // The share body comes from ChatMessageText, not CommentText.
                        showShutterMessage(intent.getStringExtra("CommentTitle"), intent.getStringExtra("ChatMessageText"), R.drawable.ic_shutter_shared, 6, null, intent.getStringExtra("ImageUrl"), intent2);
                    }
                }
                else if (intent.hasExtra("Type") && intent.getIntExtra("Type", 0) == 4){//a user mentioned you in a comment

                    mDataManager.playSound(1, 1);

                    if(intent.hasExtra("PostGuid") && !TextUtils.isEmpty(intent.getStringExtra("PostGuid"))) {
                        Intent intent2 = new Intent(MoovzBaseActivity.this, ExtendedFeedItemActivity.class);
                        FeedItem feedItem = new FeedItem();
                        feedItem.setId(intent.getStringExtra("PostGuid"));
                        intent2.putExtra("FeedItem", feedItem);
                        intent2.putExtra("CommentMode", 3);
                        intent2.putExtra("RebuildLayout", true);
                        intent2.putExtra("CommentId", intent.getStringExtra("CommentGuid"));

                        showShutterMessage(intent.getStringExtra("CommentTitle"), intent.getStringExtra("CommentText"), R.drawable.ic_shutter_mentioned_you, 7, null, intent.getStringExtra("ImageUrl"), intent2);
                    }
                }
                else if (intent.hasExtra("Type") && intent.getIntExtra("Type", 0) == 9){//a user views your profile
                    // An unset preference counts as enabled (1). When disabled, both the sound and
                    // the message are skipped.
                    if(mPreferenceManager.getInt("profile_track_enabled", 1) == 1) {
                        mDataManager.playSound(1, 1);

                        Intent intent2 = new Intent(MoovzBaseActivity.this, ProfileViewsActivity.class);

                        showShutterMessage(intent.getStringExtra("ChatFromUserName"), getString(R.string.is_watching), R.drawable.ic_shutter_trace, 10, null, mPreferenceManager.getString("s3_user_url", "") + intent.getStringExtra("ChatFromUid") + "/profile/" + intent.getStringExtra("ChatFromPUid") + "_r120.png", intent2);
                    }
                }
                else if (intent.hasExtra("Type") && intent.getIntExtra("Type", 0) == 10){//one of your stories reached a view count
                    mDataManager.playSound(1, 1);

                    Intent intent2 = new Intent(MoovzBaseActivity.this, StoryViewActivity.class);
                    intent2.putExtra("StoryId", intent.getStringExtra("StoryId"));
                    intent2.putExtra("isRewardStory", true);

                    // Counter arrives as a string and is parsed to an int for the formatted text.
                    showShutterMessage(getString(R.string.wow), String.format(getString(R.string.your_story_has_reached), Integer.valueOf(intent.getStringExtra("Counter"))), 0, 11, null, "done", intent2);
                }
                else if (intent.hasExtra("Type") && intent.getIntExtra("Type", 0) == 12){//an event was uploaded
                    // Unlike the other types, this one plays sound 0.
                    mDataManager.playSound(0, 1);

                    Intent intent2 = new Intent(MoovzBaseActivity.this, ExtendedEventActivity.class);
                    intent2.putExtra("Event", new Event(intent.getStringExtra("EventId")));

                    // Event image path is asset base + "events/" + MediaId + ".png". For example,
                    // base "assets/" and MediaId "m7" give "assets/events/m7.png".
                    showShutterMessage(intent.getStringExtra("Title"), intent.getStringExtra("Text"), 0, 12, null, mPreferenceManager.getString("s3_asset_url", "") + "events/" + intent.getStringExtra("MediaId") + ".png", intent2);
                }
                return;
            }
        };
        // Only broadcasts sent through LocalBroadcastManager in this process arrive here. An
        // intent carrying any category other than the one in the filter does not match.
        LocalBroadcastManager.getInstance(this).registerReceiver(mSeserviceReceiver, filter);
    }

    @Override
    protected void onPause() {
        // Teardown runs before super.onPause, the reverse of onResume, where super runs first.
        EventBus.getDefault().unregister(this);

        mDataManager.setAppInForeground(false);

        IronSource.onPause(this);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSeserviceReceiver);

        super.onPause();
    }

    @Override
    protected void onStop() {
        System.gc();
        // Closes any dialog still open once the screen is no longer visible, so it does not
        // outlive its window.
        if(mDialog != null)
            mDialog.dismiss();
        super.onStop();
    }

    @Override
    public void onDestroy(){
        Log.w(TAG, "MoovzBaseActivity onDestroy");


        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The keyboard is hidden before the default back handling may finish the screen.
        hideSoftKeyboard();
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){

        switch (keyCode){
            // The key is consumed (returns true), so the default handling does not adjust a volume
            // stream a second time. The media stream is raised with the system volume UI shown.
            case KeyEvent.KEYCODE_VOLUME_UP:
                ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                // Reads the level back after the change, so DataManager holds the value the system
                // actually applied, which may be clamped at the ends of the range.
                mDataManager.setDeviceVolume(((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                mDataManager.setDeviceVolume(((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

}
