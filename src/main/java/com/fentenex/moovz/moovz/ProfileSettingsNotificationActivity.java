/*
 * Lets the user turn push notifications on or off for eleven categories, and turn sound and
 * vibration on or off inside each one, keeping every choice as a boolean in mPreferenceManager.
 * initUI looks up the views, sets fonts and draws every switch, extra layout and sound or
 * vibration label from the stored booleans. initButtons then attaches listeners. Each listener
 * writes the new value, redraws its view, sends a profile-settings update through mDataManager and
 * logs an analytics event. onCreate and onResume both run initUI and then initButtons, so the
 * screen is rebuilt from storage each time it returns to the front.
 */
package com.fentenex.moovz.moovz;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import air.com.interactech.moovz.R;

/**
 * mPreferenceManager, mDataManager, the bold and regular typefaces and the googleAnalytics helpers
 * are not declared in this class, so they are inherited from MoovzBaseActivity; this screen only
 * reads and calls them.
 */
public class ProfileSettingsNotificationActivity extends MoovzBaseActivity {
    /*
    This Activity Class is used for managing all Push notification Options.
     */

    /**************************************************************
     * VARIABLES - PRIVATE
     **************************************************************/
    //String
    private static final String TAG = ProfileSettingsNotificationActivity.class.getSimpleName();

    //Views
    private TextView mMessagesTitle, mMessagesSound, mMessagesVib;
    /**
     * Each category has three TextViews: a bold title and two labels for sound and vibration. The
     * labels are clickable toggles whose text colour and left icon show whether their stored flag
     * is on.
     */
    private TextView mGroupsTitle, mGroupsSound, mGroupsVib;
    private TextView mMessagerequestsTitle, mMessagerequestsSound, mMessagerequestsVib;
    private TextView mCommentsTitle, mCommentsSound, mCommentsVib;
    private TextView mFollowersTitle, mFollowersSound, mFollowersVib;
    private TextView mTagsTitle, mTagsSound, mTagsVib;
    private TextView mSystemTitle, mSystemSound, mSystemVib;
    private TextView mEventTitle, mEventSound, mEventVib;
    private TextView mBirthdayTitle, mBirthdaySound, mBirthdayVib;
    private TextView mShareTitle, mShareSound, mShareVib;
    private TextView mOtherTitle, mOtherSound, mOtherVib;
    /**
     * One switch per category. Checking it writes the category's main key and shows that
     * category's extra layout; unchecking hides the layout again.
     */
    private SwitchCompat mMessageSwitch, mGroupsSwitch;
    private SwitchCompat mMessagerequestswitch;
    private SwitchCompat mCommentswitch, mFollowerswitch, mTagswitch, mSystemwitch, mEventwitch;
    private SwitchCompat mBirthdaywitch, mSharewitch, mOtherwitch;
    /**
     * One extra layout per category. Its visibility always follows the category switch: VISIBLE
     * when the stored main key is true, GONE when false. GONE also removes it from layout, so the
     * rows below move up.
     */
    private RelativeLayout mMessagesExtLO, mGroupsExtLO, mMessagerequestsExtLO, mCommentsExtLO, mFollowersExtLO, mTagsExtLO, mSystemExtLO, mEventExtLO, mBirthdayExtLO, mShareExtLO, mOtherExtLO;

    /**************************************************************
     * METHODS - PROTECTED
     **************************************************************/
    /*
    onCreate is called upon creation of the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout has to be inflated before initUI calls findViewById; otherwise every lookup
        // returns null and the first setTypeface throws.
        setContentView(R.layout.activity_profilesettingsnotification);

        // Order matters here. initUI sets each switch from storage while no listener is attached
        // yet, so drawing the starting state writes nothing back, sends no profile update and logs
        // no analytics event.
        initUI();
        initButtons();
    }//onCreate

    /*
    onStart is called after onCreate.
     */
    @Override
    protected void onStart() {
        super.onStart();

    }//onStart

    /*
    onResume is called when activity becomes visible.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Sent on every resume, not only the first, so returning from another screen counts as a
        // new view of this one.
        googleAnalyticsSendScreen("/m/Settings/PushNotifications");

        // Redoes the setup from onCreate so changes made while the screen was away are shown. This
        // time the listeners from the earlier initButtons are still attached when initUI calls
        // setChecked. CompoundButton calls its listener only when the checked state really
        // changes, so an unchanged key triggers nothing. A key changed elsewhere would make the
        // old listener write it back, send an update and log an event. initButtons then replaces
        // every listener.
        initUI();
        initButtons();
    }//onResume

    /*
    onPause is called when the activity loses the foreground
     */
    @Override
    protected void onPause() {
        // Nothing is saved here because every toggle is written to mPreferenceManager the moment
        // it is made, so pausing loses no state.
        super.onPause();

    }//onPause

    /*
    onCreateOptionsMenu creates the Action Bar menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu resource named menu_blank into the action bar. Returning true lets the
        // bar show it; the home item is handled below.
        getMenuInflater().inflate(R.menu.menu_blank, menu);
        return true;
    }//onCreateOptionsMenu

    /*
    onOptionsItemSelected is called from one of the Action Bar Buttons
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // The action bar's home item leaves the screen through onBackPressed and then finish
            // and consumes the event. Every other item id falls through to the superclass.
            case android.R.id.home:
                onBackPressed();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }//onOptionsItemSelected



    /**************************************************************
     * METHODS - PRIVATE
     **************************************************************/
    /*
    initUI initializes the UI.
     */
    private void initUI() {

        // Each category's five views are looked up by id in the same order: title, sound label,
        // vibration label, switch and extra layout. If an id is missing from the inflated layout,
        // findViewById returns null and the first call on that field below throws a
        // NullPointerException.
        mMessagesTitle = (TextView)findViewById(R.id.profilesettingsnotification_messages_title);
        mMessagesSound = (TextView)findViewById(R.id.profilesettingsnotification_messages_sound);
        mMessagesVib = (TextView)findViewById(R.id.profilesettingsnotification_messages_vibration);
        mMessageSwitch = (SwitchCompat) findViewById(R.id.profilesettingsnotification_messages_switch);
        mMessagesExtLO = (RelativeLayout) findViewById(R.id.profilesettingsnotification_messages_ext_lo);

        mGroupsTitle = (TextView)findViewById(R.id.profilesettingsnotification_groups_title);
        mGroupsSound = (TextView)findViewById(R.id.profilesettingsnotification_groups_sound);
        mGroupsVib = (TextView)findViewById(R.id.profilesettingsnotification_groups_vibration);
        mGroupsSwitch = (SwitchCompat) findViewById(R.id.profilesettingsnotification_groups_switch);
        mGroupsExtLO = (RelativeLayout) findViewById(R.id.profilesettingsnotification_groups_ext_lo);

        mMessagerequestsTitle = (TextView)findViewById(R.id.profilesettingsnotification_messagerequests_title);
        mMessagerequestsSound = (TextView)findViewById(R.id.profilesettingsnotification_messagerequests_sound);
        mMessagerequestsVib = (TextView)findViewById(R.id.profilesettingsnotification_messagerequests_vibration);
        mMessagerequestswitch = (SwitchCompat) findViewById(R.id.profilesettingsnotification_messagerequests_switch);
        mMessagerequestsExtLO = (RelativeLayout) findViewById(R.id.profilesettingsnotification_messagerequests_ext_lo);

        mCommentsTitle = (TextView)findViewById(R.id.profilesettingsnotification_comments_title);
        mCommentsSound = (TextView)findViewById(R.id.profilesettingsnotification_comments_sound);
        mCommentsVib = (TextView)findViewById(R.id.profilesettingsnotification_comments_vibration);
        mCommentswitch = (SwitchCompat) findViewById(R.id.profilesettingsnotification_comments_switch);
        mCommentsExtLO = (RelativeLayout) findViewById(R.id.profilesettingsnotification_comments_ext_lo);

        mFollowersTitle = (TextView)findViewById(R.id.profilesettingsnotification_followers_title);
        mFollowersSound = (TextView)findViewById(R.id.profilesettingsnotification_followers_sound);
        mFollowersVib = (TextView)findViewById(R.id.profilesettingsnotification_followers_vibration);
        mFollowerswitch = (SwitchCompat) findViewById(R.id.profilesettingsnotification_followers_switch);
        mFollowersExtLO = (RelativeLayout) findViewById(R.id.profilesettingsnotification_followers_ext_lo);

        // The tags category uses ids with the singular tag prefix. The fields use the plural Tags,
        // so the ids are the names to match against the layout.
        mTagsTitle = (TextView)findViewById(R.id.profilesettingsnotification_tag_title);
        mTagsSound = (TextView)findViewById(R.id.profilesettingsnotification_tag_sound);
        mTagsVib = (TextView)findViewById(R.id.profilesettingsnotification_tag_vibration);
        mTagswitch = (SwitchCompat) findViewById(R.id.profilesettingsnotification_tag_switch);
        mTagsExtLO = (RelativeLayout) findViewById(R.id.profilesettingsnotification_tag_ext_lo);

        mSystemTitle = (TextView)findViewById(R.id.profilesettingsnotification_system_title);
        mSystemSound = (TextView)findViewById(R.id.profilesettingsnotification_system_sound);
        mSystemVib = (TextView)findViewById(R.id.profilesettingsnotification_system_vibration);
        mSystemwitch = (SwitchCompat) findViewById(R.id.profilesettingsnotification_system_switch);
        mSystemExtLO = (RelativeLayout) findViewById(R.id.profilesettingsnotification_system_ext_lo);

        // The event fields are bound to ids spelled upcommingevent; a layout edit must keep this
        // exact spelling or the lookup returns null.
        mEventTitle = (TextView)findViewById(R.id.profilesettingsnotification_upcommingevent_title);
        mEventSound = (TextView)findViewById(R.id.profilesettingsnotification_upcommingevent_sound);
        mEventVib = (TextView)findViewById(R.id.profilesettingsnotification_upcommingevent_vibration);
        mEventwitch = (SwitchCompat) findViewById(R.id.profilesettingsnotification_upcommingevent_switch);
        mEventExtLO = (RelativeLayout) findViewById(R.id.profilesettingsnotification_upcommingevent_ext_lo);

        mBirthdayTitle = (TextView)findViewById(R.id.profilesettingsnotification_birthday_title);
        mBirthdaySound = (TextView)findViewById(R.id.profilesettingsnotification_birthday_sound);
        mBirthdayVib = (TextView)findViewById(R.id.profilesettingsnotification_birthday_vibration);
        mBirthdaywitch = (SwitchCompat) findViewById(R.id.profilesettingsnotification_birthday_switch);
        mBirthdayExtLO = (RelativeLayout) findViewById(R.id.profilesettingsnotification_birthday_ext_lo);

        mShareTitle = (TextView)findViewById(R.id.profilesettingsnotification_share_title);
        mShareSound = (TextView)findViewById(R.id.profilesettingsnotification_share_sound);
        mShareVib = (TextView)findViewById(R.id.profilesettingsnotification_share_vibration);
        mSharewitch = (SwitchCompat) findViewById(R.id.profilesettingsnotification_share_switch);
        mShareExtLO = (RelativeLayout) findViewById(R.id.profilesettingsnotification_share_ext_lo);

        mOtherTitle = (TextView)findViewById(R.id.profilesettingsnotification_other_title);
        mOtherSound = (TextView)findViewById(R.id.profilesettingsnotification_other_sound);
        mOtherVib = (TextView)findViewById(R.id.profilesettingsnotification_other_vibration);
        mOtherwitch = (SwitchCompat) findViewById(R.id.profilesettingsnotification_other_switch);
        mOtherExtLO = (RelativeLayout) findViewById(R.id.profilesettingsnotification_other_ext_lo);



        //TEXTVIEWS
        mMessagesTitle.setTypeface(bold);
        // Titles get the inherited bold typeface and every sound and vibration label gets the
        // regular one. Both typefaces must already be set on the base activity before onCreate
        // reaches initUI.
        mGroupsTitle.setTypeface(bold);
        mMessagerequestsTitle.setTypeface(bold);
        mCommentsTitle.setTypeface(bold);
        mFollowersTitle.setTypeface(bold);
        mTagsTitle.setTypeface(bold);
        mSystemTitle.setTypeface(bold);
        mEventTitle.setTypeface(bold);
        mBirthdayTitle.setTypeface(bold);
        mShareTitle.setTypeface(bold);
        mOtherTitle.setTypeface(bold);

        mMessagesSound.setTypeface(regular);
        mMessagesVib.setTypeface(regular);
        mGroupsSound.setTypeface(regular);
        mGroupsVib.setTypeface(regular);
        mMessagerequestsSound.setTypeface(regular);
        mMessagerequestsVib.setTypeface(regular);
        mCommentsSound.setTypeface(regular);
        mCommentsVib.setTypeface(regular);
        mFollowersSound.setTypeface(regular);
        mFollowersVib.setTypeface(regular);
        mTagsSound.setTypeface(regular);
        mTagsVib.setTypeface(regular);
        mSystemSound.setTypeface(regular);
        mSystemVib.setTypeface(regular);
        mEventSound.setTypeface(regular);
        mEventVib.setTypeface(regular);
        mBirthdaySound.setTypeface(regular);
        mBirthdayVib.setTypeface(regular);
        mShareSound.setTypeface(regular);
        mShareVib.setTypeface(regular);
        mOtherSound.setTypeface(regular);
        mOtherVib.setTypeface(regular);

        //Check notification switches
        mMessageSwitch.setChecked(mPreferenceManager.getBoolean("notifications_messages", true));
        // Each switch reads its category's main key with a default of true, so a key that was
        // never written shows the category as on. These are the same strings the switch listeners
        // in initButtons write, so a key must be renamed in both places together.
        mGroupsSwitch.setChecked(mPreferenceManager.getBoolean("notifications_groups", true));
        mMessagerequestswitch.setChecked(mPreferenceManager.getBoolean("notifications_message_requests", true));
        mCommentswitch.setChecked(mPreferenceManager.getBoolean("notifications_comments", true));
        mFollowerswitch.setChecked(mPreferenceManager.getBoolean("notifications_followers", true));
        mTagswitch.setChecked(mPreferenceManager.getBoolean("notifications_tag", true));
        mSystemwitch.setChecked(mPreferenceManager.getBoolean("notifications_system", true));
        mEventwitch.setChecked(mPreferenceManager.getBoolean("notifications_events", true));
        mBirthdaywitch.setChecked(mPreferenceManager.getBoolean("notifications_birthday", true));
        mSharewitch.setChecked(mPreferenceManager.getBoolean("notifications_share", true));
        mOtherwitch.setChecked(mPreferenceManager.getBoolean("notifications_other", true));

        //Check RelativeLayout visibility
        mMessagesExtLO.setVisibility(mPreferenceManager.getBoolean("notifications_messages", true) ? View.VISIBLE : View.GONE);
        // Visibility reads the same key a second time instead of asking the switch. Nothing writes
        // the key between the two reads, so the switch and its layout always agree when initUI
        // finishes.
        mGroupsExtLO.setVisibility(mPreferenceManager.getBoolean("notifications_groups", true) ? View.VISIBLE : View.GONE);
        mMessagerequestsExtLO.setVisibility(mPreferenceManager.getBoolean("notifications_message_requests", true) ? View.VISIBLE : View.GONE);
        mCommentsExtLO.setVisibility(mPreferenceManager.getBoolean("notifications_comments", true) ? View.VISIBLE : View.GONE);
        mFollowersExtLO.setVisibility(mPreferenceManager.getBoolean("notifications_followers", true) ? View.VISIBLE : View.GONE);
        mTagsExtLO.setVisibility(mPreferenceManager.getBoolean("notifications_tag", true) ? View.VISIBLE : View.GONE);
        mSystemExtLO.setVisibility(mPreferenceManager.getBoolean("notifications_system", true) ? View.VISIBLE : View.GONE);
        mEventExtLO.setVisibility(mPreferenceManager.getBoolean("notifications_events", true) ? View.VISIBLE : View.GONE);
        mBirthdayExtLO.setVisibility(mPreferenceManager.getBoolean("notifications_birthday", true) ? View.VISIBLE : View.GONE);
        mShareExtLO.setVisibility(mPreferenceManager.getBoolean("notifications_share", true) ? View.VISIBLE : View.GONE);
        mOtherExtLO.setVisibility(mPreferenceManager.getBoolean("notifications_other", true) ? View.VISIBLE : View.GONE);

        //Check and initialize all info
        if (mPreferenceManager.getBoolean("notifications_messages_sound", true)) {
            // Every sound and vibration block below follows this pattern. A true flag draws the
            // label as on, with secondary text colour and the on icon on its left. A false flag
            // draws dark text from the com.fentenex.core package and the off icon. The three zeros
            // leave the top, right and bottom drawables empty.
            mMessagesSound.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this,R.color.secondary));
            mMessagesSound.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sound_on,0,0,0);
        }
        else
        {
            mMessagesSound.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this,com.fentenex.core.R.color.dark));
            mMessagesSound.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sound_off,0,0,0);
        }

        // Messages vibration reads with a default of true, like messages sound, so a fresh install
        // shows both message labels as on.
        if (mPreferenceManager.getBoolean("notifications_messages_vibrate", true)) {
            mMessagesVib.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this,R.color.secondary));
            mMessagesVib.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_vibration_on,0,0,0);
        }
        else
        {
            mMessagesVib.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this,com.fentenex.core.R.color.dark));
            mMessagesVib.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_vibration_off,0,0,0);
        }

        // The groups sound flag is stored under notifications_mgroups_sound, with mgroups. The
        // mGroupsSound click handler reads and writes the same spelling, so both must change
        // together or the label and the stored value drift apart.
        if (mPreferenceManager.getBoolean("notifications_mgroups_sound", true)) {
            mGroupsSound.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this,R.color.secondary));
            mGroupsSound.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sound_on,0,0,0);
        }
        else
        {
            mGroupsSound.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this,com.fentenex.core.R.color.dark));
            mGroupsSound.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sound_off,0,0,0);
        }

        // Groups vibration uses notifications_groups_vibrate, without the m, and defaults to true.
        if (mPreferenceManager.getBoolean("notifications_groups_vibrate", true)) {
            mGroupsVib.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this,R.color.secondary));
            mGroupsVib.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_vibration_on,0,0,0);
        }
        else
        {
            mGroupsVib.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this,com.fentenex.core.R.color.dark));
            mGroupsVib.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_vibration_off,0,0,0);
        }

        // Message-request sound and vibration both extend the switch key
        // notifications_message_requests and default to true.
        if (mPreferenceManager.getBoolean("notifications_message_requests_sound", true)) {
            mMessagerequestsSound.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this,R.color.secondary));
            mMessagerequestsSound.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sound_on,0,0,0);
        }
        else
        {
            mMessagerequestsSound.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this,com.fentenex.core.R.color.dark));
            mMessagerequestsSound.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sound_off,0,0,0);
        }

        if (mPreferenceManager.getBoolean("notifications_message_requests_vibrate", true)) {
            mMessagerequestsVib.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this,R.color.secondary));
            mMessagerequestsVib.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_vibration_on,0,0,0);
        }
        else
        {
            mMessagerequestsVib.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this,com.fentenex.core.R.color.dark));
            mMessagerequestsVib.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_vibration_off,0,0,0);
        }

        // Comments sound defaults to false while comments vibration defaults to true. On a fresh
        // install the comments sound label is dark with the off icon and the vibration label shows
        // on.
        if (mPreferenceManager.getBoolean("notifications_comments_sound", false)) {
            mCommentsSound.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this,R.color.secondary));
            mCommentsSound.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sound_on,0,0,0);
        }
        else
        {
            mCommentsSound.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this,com.fentenex.core.R.color.dark));
            mCommentsSound.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sound_off,0,0,0);
        }

        if (mPreferenceManager.getBoolean("notifications_comments_vibrate", true)) {
            mCommentsVib.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this,R.color.secondary));
            mCommentsVib.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_vibration_on,0,0,0);
        }
        else
        {
            mCommentsVib.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this,com.fentenex.core.R.color.dark));
            mCommentsVib.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_vibration_off,0,0,0);
        }

        // Followers sound also defaults to false. A never-written key draws the label off, and the
        // first click stores true.
        if (mPreferenceManager.getBoolean("notifications_followers_sound", false)) {
            mFollowersSound.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this,R.color.secondary));
            mFollowersSound.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sound_on,0,0,0);
        }
        else
        {
            mFollowersSound.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this,com.fentenex.core.R.color.dark));
            mFollowersSound.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sound_off,0,0,0);
        }

        // Followers vibration defaults to true, so only the sound label of this category starts
        // off.
        if (mPreferenceManager.getBoolean("notifications_followers_vibrate", true)) {
            mFollowersVib.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this,R.color.secondary));
            mFollowersVib.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_vibration_on,0,0,0);
        }
        else
        {
            mFollowersVib.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this,com.fentenex.core.R.color.dark));
            mFollowersVib.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_vibration_off,0,0,0);
        }

        // The sound and vibration keys use the plural tags while the switch key is
        // notifications_tag. Each key is read and written with one spelling throughout, so they
        // are separate entries in storage.
        if (mPreferenceManager.getBoolean("notifications_tags_sound", false)) {
            mTagsSound.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this,R.color.secondary));
            mTagsSound.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sound_on,0,0,0);
        }
        else
        {
            mTagsSound.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this,com.fentenex.core.R.color.dark));
            mTagsSound.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sound_off,0,0,0);
        }

        if (mPreferenceManager.getBoolean("notifications_tags_vibrate", true)) {
            mTagsVib.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this,R.color.secondary));
            mTagsVib.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_vibration_on,0,0,0);
        }
        else
        {
            mTagsVib.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this,com.fentenex.core.R.color.dark));
            mTagsVib.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_vibration_off,0,0,0);
        }

        // System sound and vibration both read with default true here.
        if (mPreferenceManager.getBoolean("notifications_system_sound", true)) {
            // With the flag true this draws the system sound label as on; it is the same drawing
            // the mSystemSound click handler does after turning the flag on.
            mSystemSound.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this,R.color.secondary));
            mSystemSound.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sound_on,0,0,0);
        }
        else
        {
            mSystemSound.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this,com.fentenex.core.R.color.dark));
            mSystemSound.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sound_off,0,0,0);
        }

        if (mPreferenceManager.getBoolean("notifications_system_vibrate", true)) {
            mSystemVib.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this,R.color.secondary));
            mSystemVib.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_vibration_on,0,0,0);
        }
        else
        {
            mSystemVib.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this,com.fentenex.core.R.color.dark));
            mSystemVib.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_vibration_off,0,0,0);
        }

        // Share and event sound/vibration both read with default true here. Share is drawn before
        // event, which differs from the declaration order but has no effect on the result.
        if (mPreferenceManager.getBoolean("notifications_share_sound", true)) {
            // Share sound is drawn from notifications_share_sound, which extends the switch key
            // notifications_share.
            mShareSound.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this,R.color.secondary));
            mShareSound.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sound_on,0,0,0);
        }
        else
        {
            mShareSound.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this,com.fentenex.core.R.color.dark));
            mShareSound.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sound_off,0,0,0);
        }

        if (mPreferenceManager.getBoolean("notifications_share_vibrate", true)) {
            mShareVib.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this,R.color.secondary));
            mShareVib.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_vibration_on,0,0,0);
        }
        else
        {
            mShareVib.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this,com.fentenex.core.R.color.dark));
            mShareVib.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_vibration_off,0,0,0);
        }

        // The event sound and vibration keys extend notifications_events, the key the event switch
        // writes, and both default to true.
        if (mPreferenceManager.getBoolean("notifications_events_sound", true)) {
            mEventSound.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this,R.color.secondary));
            mEventSound.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sound_on,0,0,0);
        }
        else
        {
            mEventSound.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this,com.fentenex.core.R.color.dark));
            mEventSound.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sound_off,0,0,0);
        }

        if (mPreferenceManager.getBoolean("notifications_events_vibrate", true)) {
            mEventVib.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this,R.color.secondary));
            mEventVib.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_vibration_on,0,0,0);
        }
        else
        {
            mEventVib.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this,com.fentenex.core.R.color.dark));
            mEventVib.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_vibration_off,0,0,0);
        }

        // Birthday sound and vibration read with default true here.
        if (mPreferenceManager.getBoolean("notifications_birthday_sound", true)) {
            // Birthday sound and vibration extend the switch key notifications_birthday.
            mBirthdaySound.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this,R.color.secondary));
            mBirthdaySound.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sound_on,0,0,0);
        }
        else
        {
            mBirthdaySound.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this,com.fentenex.core.R.color.dark));
            mBirthdaySound.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sound_off,0,0,0);
        }

        if (mPreferenceManager.getBoolean("notifications_birthday_vibrate", true)) {
            mBirthdayVib.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this,R.color.secondary));
            mBirthdayVib.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_vibration_on,0,0,0);
        }
        else
        {
            mBirthdayVib.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this,com.fentenex.core.R.color.dark));
            mBirthdayVib.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_vibration_off,0,0,0);
        }

        // Both flags for the other category default to false, unlike most of the twenty-two sound
        // and vibration reads in this method. A fresh install shows both labels as off.
        if (mPreferenceManager.getBoolean("notifications_other_sound", false)) {
            mOtherSound.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this,R.color.secondary));
            mOtherSound.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sound_on,0,0,0);
        }
        else
        {
            mOtherSound.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this,com.fentenex.core.R.color.dark));
            mOtherSound.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sound_off,0,0,0);
        }

        // The last block in initUI. Nothing else is drawn after it, and initButtons has to run
        // afterwards for any of these labels to respond to clicks.
        if (mPreferenceManager.getBoolean("notifications_other_vibrate", false)) {
            mOtherVib.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this,R.color.secondary));
            mOtherVib.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_vibration_on,0,0,0);
        }
        else
        {
            mOtherVib.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this,com.fentenex.core.R.color.dark));
            mOtherVib.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_vibration_off,0,0,0);
        }

    }//initUI

    /**
     * Attaches every listener. The switch listeners run on user toggles and on any later
     * setChecked that really changes state; the label listeners each flip one stored flag. A view
     * keeps only one listener of each kind, so the second call made from onResume replaces the
     * earlier listeners instead of adding more.
     */
    private void initButtons()
    {
        mMessageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The key is written before anything else, so the next initUI, for example on
                // resume, draws the switch and layout in the state just chosen.
                mPreferenceManager.setBoolean("notifications_messages",isChecked);
                mMessagesExtLO.setVisibility(isChecked ?View.VISIBLE:View.GONE);

                // Sends category number 2 with 1 when switched on and 5 when switched off; for
                // example, unchecking sends (2, 5). The messages sound and vibration handlers send
                // the same 2 through the one-argument form.
                mDataManager.requestUpdateProfileSettings(2, isChecked ? 1 : 5);

                // The analytics label depends on direction: MessagesOn when checked, MessagesOff
                // when unchecked.
                googleAnalyticsSendEvent("Settings","Push", isChecked?"MessagesOn":"MessagesOff");
            }
        });

        mGroupsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Writes notifications_groups. The group sound label uses a different key stem,
                // notifications_mgroups_sound, so turning the switch off does not touch the sound
                // flag.
                mPreferenceManager.setBoolean("notifications_groups",isChecked);
                mGroupsExtLO.setVisibility(isChecked ?View.VISIBLE:View.GONE);

                // Groups use category number 11, the same number the groups sound and vibration
                // handlers send.
                mDataManager.requestUpdateProfileSettings(11, isChecked ? 1 : 5);

                googleAnalyticsSendEvent("Settings","Push", isChecked?"GroupsOn":"GroupsOff");
            }
        });

        mMessagerequestswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Writes the same key initUI reads for this switch and its extra layout, so the
                // two stay in step.
                mPreferenceManager.setBoolean("notifications_message_requests", isChecked);
                mMessagerequestsExtLO.setVisibility(isChecked ? View.VISIBLE : View.GONE);

                // Message requests send category 9 with 1 or 5; unchecking sends (9, 5).
                mDataManager.requestUpdateProfileSettings(9, isChecked?1:5);

                googleAnalyticsSendEvent("Settings","Push", isChecked?"MessagesRequestsOn":"MessagesRequestsOff");
            }
        });

        mCommentswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Turning comments off only hides the extra layout. The stored sound and vibration
                // flags stay as they were and are drawn again if the switch is turned back on.
                mPreferenceManager.setBoolean("notifications_comments",isChecked);
                mCommentsExtLO.setVisibility(isChecked?View.VISIBLE:View.GONE);

                // Comments use category 3, which the comments sound and vibration handlers also
                // send.
                mDataManager.requestUpdateProfileSettings( 3, isChecked ? 1 : 5);

                googleAnalyticsSendEvent("Settings","Push", isChecked?"CommentsOn":"CommentsOff");
            }
        });

        mFollowerswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                mPreferenceManager.setBoolean("notifications_followers",isChecked);
                mFollowersExtLO.setVisibility(isChecked?View.VISIBLE:View.GONE);

                // Followers use category 4 with 1 for on and 5 for off.
                mDataManager.requestUpdateProfileSettings( 4, isChecked ? 1 : 5);

                googleAnalyticsSendEvent("Settings","Push", isChecked?"FollowersOn":"FollowersOff");
            }
        });

        mTagswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Writes notifications_tag, the singular key, which is separate from the plural
                // tags sound and vibration keys.
                mPreferenceManager.setBoolean("notifications_tag",isChecked);
                mTagsExtLO.setVisibility(isChecked?View.VISIBLE:View.GONE);

                // Tags use category 7, matching the tags sound and vibration handlers.
                mDataManager.requestUpdateProfileSettings(7, isChecked ? 1 : 5);

                googleAnalyticsSendEvent("Settings","Push", isChecked?"TagsOn":"TagsOff");
            }
        });

        mSystemwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                mPreferenceManager.setBoolean("notifications_system",isChecked);
                mSystemExtLO.setVisibility(isChecked?View.VISIBLE:View.GONE);

                // System uses category 6 with 1 or 5.
                mDataManager.requestUpdateProfileSettings(6, isChecked ? 1 : 5);

                googleAnalyticsSendEvent("Settings","Push", isChecked?"SystemOn":"SystemOff");
            }
        });

        mEventwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                mPreferenceManager.setBoolean("notifications_events",isChecked);
                mEventExtLO.setVisibility(isChecked?View.VISIBLE:View.GONE);

                // Events send 14, the highest category number on this screen, with 1 when on and 5
                // when off.
                mDataManager.requestUpdateProfileSettings(14, isChecked ? 1 : 5);

                googleAnalyticsSendEvent("Settings","Push", isChecked?"EventOn":"EventOff");
            }
        });

        mBirthdaywitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                mPreferenceManager.setBoolean("notifications_birthday",isChecked);
                mBirthdayExtLO.setVisibility(isChecked?View.VISIBLE:View.GONE);

                // Birthday uses category 12 with 1 or 5.
                mDataManager.requestUpdateProfileSettings(12, isChecked ? 1 : 5);

                googleAnalyticsSendEvent("Settings","Push", isChecked?"BirthdayOn":"BirthdayOff");
            }
        });

        mSharewitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                mPreferenceManager.setBoolean("notifications_share",isChecked);
                mShareExtLO.setVisibility(isChecked?View.VISIBLE:View.GONE);

                // Share sends category 8 with 1 or 5, and the share sound and vibration handlers
                // send the same 8.
                mDataManager.requestUpdateProfileSettings(8, isChecked ? 1 : 5);

                googleAnalyticsSendEvent("Settings","Push", isChecked?"ShareOn":"ShareOff");
            }
        });

        mOtherwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                mPreferenceManager.setBoolean("notifications_other",isChecked);
                mOtherExtLO.setVisibility(isChecked?View.VISIBLE:View.GONE);

                // The other switch sends category 8 with 1 or 5; the other sound and vibration
                // handlers also send 8.
                mDataManager.requestUpdateProfileSettings(8,isChecked?1:5);

                googleAnalyticsSendEvent("Settings","Push", isChecked?"OtherOn":"OtherOff");
            }
        });

        //Sound and vibration buttons event listeners
        mMessagesSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reads the current flag with the same default of true that initUI uses, so the
                // state the user sees is the state being flipped.
                boolean state = mPreferenceManager.getBoolean("notifications_messages_sound",true);

                // Stores the negation. The redraw below uses !state, the value just written, so
                // storage is not read a second time.
                mPreferenceManager.setBoolean("notifications_messages_sound",!state);

                // Example: a never-written key reads true, so the click stores false and draws
                // dark text with the sound-off icon; a second click reads false, stores true and
                // draws it on again.
                mMessagesSound.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this,!state ? R.color.secondary : com.fentenex.core.R.color.dark));
                mMessagesSound.setCompoundDrawablesWithIntrinsicBounds(!state ? R.drawable.ic_sound_on : R.drawable.ic_sound_off,0,0,0);

                // This label is the same whichever way the flag moved, so analytics records that a
                // toggle happened but not its direction.
                googleAnalyticsSendEvent("Settings","Push","MessagesOnNoSound");

                // The one-argument form sends the category with no on/off value, unlike the switch
                // listener's (2, 1 or 5).
                mDataManager.requestUpdateProfileSettings(2);
            }
        });

        mMessagesVib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Messages vibration follows the same read, negate, redraw and send steps as the
                // sound label, with the vibration icons.
                boolean state = mPreferenceManager.getBoolean("notifications_messages_vibrate",true);

                mPreferenceManager.setBoolean("notifications_messages_vibrate",!state);

                mMessagesVib.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this,!state ? R.color.secondary: com.fentenex.core.R.color.dark));
                mMessagesVib.setCompoundDrawablesWithIntrinsicBounds(!state ? R.drawable.ic_vibration_on : R.drawable.ic_vibration_off,0,0,0);

                googleAnalyticsSendEvent("Settings","Push","MessagesOnNoVib");

                mDataManager.requestUpdateProfileSettings(2);
            }
        });

        mGroupsSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reads and writes notifications_mgroups_sound, the same spelling initUI draws
                // from, so this label and its stored flag stay in step.
                boolean state = mPreferenceManager.getBoolean("notifications_mgroups_sound",true);

                mPreferenceManager.setBoolean("notifications_mgroups_sound",!state);

                mGroupsSound.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this,!state ? R.color.secondary: com.fentenex.core.R.color.dark));
                mGroupsSound.setCompoundDrawablesWithIntrinsicBounds(!state ? R.drawable.ic_sound_on : R.drawable.ic_sound_off,0,0,0);

                googleAnalyticsSendEvent("Settings","Push","GroupsOnNoSound");

                // Sends groups category 11 without an on/off value.
                mDataManager.requestUpdateProfileSettings(11);
            }
        });

        mGroupsVib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reads with default true, the same as initUI, then stores the negation.
                boolean state = mPreferenceManager.getBoolean("notifications_groups_vibrate",true);

                mPreferenceManager.setBoolean("notifications_groups_vibrate",!state);

                mGroupsVib.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this, !state ? R.color.secondary : com.fentenex.core.R.color.dark));
                mGroupsVib.setCompoundDrawablesWithIntrinsicBounds(!state ? R.drawable.ic_vibration_on : R.drawable.ic_vibration_off, 0, 0, 0);

                googleAnalyticsSendEvent("Settings","Push","GroupsOnNoVib");

                mDataManager.requestUpdateProfileSettings(11);
            }
        });

        mMessagerequestsSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Default true here matches initUI, so the first click on a fresh install turns
                // message-request sound off.
                boolean state = mPreferenceManager.getBoolean("notifications_message_requests_sound",true);

                mPreferenceManager.setBoolean("notifications_message_requests_sound",!state);

                mMessagerequestsSound.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this, !state ? R.color.secondary : com.fentenex.core.R.color.dark));
                mMessagerequestsSound.setCompoundDrawablesWithIntrinsicBounds(!state ? R.drawable.ic_sound_on : R.drawable.ic_sound_off, 0, 0, 0);

                googleAnalyticsSendEvent("Settings","Push","MessageRequestsOnNoSound");

                // Sends message-request category 9 without an on/off value.
                mDataManager.requestUpdateProfileSettings(9);
            }
        });

        mMessagerequestsVib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Message-request vibration reads with default true, the same as initUI.
                boolean state = mPreferenceManager.getBoolean("notifications_message_requests_vibrate",true);

                mPreferenceManager.setBoolean("notifications_message_requests_vibrate", !state);

                mMessagerequestsVib.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this, !state ? R.color.secondary : com.fentenex.core.R.color.dark));
                mMessagerequestsVib.setCompoundDrawablesWithIntrinsicBounds(!state ? R.drawable.ic_vibration_on : R.drawable.ic_vibration_off, 0, 0, 0);

                googleAnalyticsSendEvent("Settings","Push","MessageMessageRequestsOnNoVib");

                // Sends the same category 9 as the sound label and the switch.
                mDataManager.requestUpdateProfileSettings(9);
            }
        });

        mCommentsSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Comments sound toggle. It reads with default false, the same as initUI.
                boolean state = mPreferenceManager.getBoolean("notifications_comments_sound",false);

                // Writes the negation; on a fresh install state is false, so the first click
                // stores true and draws the comments sound label as on.
                mPreferenceManager.setBoolean("notifications_comments_sound", !state);

                mCommentsSound.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this, !state?R.color.secondary : com.fentenex.core.R.color.dark));
                mCommentsSound.setCompoundDrawablesWithIntrinsicBounds(!state?R.drawable.ic_sound_on : R.drawable.ic_sound_off,0,0,0);

                googleAnalyticsSendEvent("Settings","Push","CommentsOnNoSound");

                // Sends comments category 3 without an on/off value.
                mDataManager.requestUpdateProfileSettings(3);
            }
        });

        mCommentsVib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Comments vibration reads with default true, unlike comments sound, so the first
                // click on a fresh install turns it off.
                boolean state = mPreferenceManager.getBoolean("notifications_comments_vibrate",true);

                mPreferenceManager.setBoolean("notifications_comments_vibrate", !state);

                mCommentsVib.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this, !state?R.color.secondary : com.fentenex.core.R.color.dark));
                mCommentsVib.setCompoundDrawablesWithIntrinsicBounds(!state?R.drawable.ic_vibration_on : R.drawable.ic_vibration_off, 0, 0, 0);

                googleAnalyticsSendEvent("Settings","Push","CommentsOnNoVib");

                mDataManager.requestUpdateProfileSettings(3);
            }
        });

        mFollowersSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Followers sound reads with default false, the same as initUI. Example: a
                // never-written key reads false, the click stores true and draws the label with
                // the sound-on icon.
                boolean state = mPreferenceManager.getBoolean("notifications_followers_sound",false);

                mPreferenceManager.setBoolean("notifications_followers_sound", !state);

                mFollowersSound.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this, !state?R.color.secondary : com.fentenex.core.R.color.dark));
                mFollowersSound.setCompoundDrawablesWithIntrinsicBounds(!state?R.drawable.ic_sound_on : R.drawable.ic_sound_off,0,0,0);

                googleAnalyticsSendEvent("Settings","Push","FollowersOnNoSound");

                // Sends followers category 4 without an on/off value.
                mDataManager.requestUpdateProfileSettings(4);
            }
        });

        mFollowersVib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Followers vibration toggle. It reads with default true, the same as initUI.
                boolean state = mPreferenceManager.getBoolean("notifications_followers_vibrate",true);

                mPreferenceManager.setBoolean("notifications_followers_vibrate", !state);

                mFollowersVib.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this, !state?R.color.secondary : com.fentenex.core.R.color.dark));
                mFollowersVib.setCompoundDrawablesWithIntrinsicBounds(!state?R.drawable.ic_vibration_on : R.drawable.ic_vibration_off, 0, 0, 0);

                googleAnalyticsSendEvent("Settings","Push","FollowersOnNoVib");

                mDataManager.requestUpdateProfileSettings(4);
            }
        });

        mTagsSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tags sound reads with default false, the same as initUI, so a fresh install's
                // first click turns it on.
                boolean state = mPreferenceManager.getBoolean("notifications_tags_sound",false);

                mPreferenceManager.setBoolean("notifications_tags_sound", !state);

                mTagsSound.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this, !state?R.color.secondary : com.fentenex.core.R.color.dark));
                mTagsSound.setCompoundDrawablesWithIntrinsicBounds(!state?R.drawable.ic_sound_on : R.drawable.ic_sound_off,0,0,0);

                googleAnalyticsSendEvent("Settings","Push","TagsOnNoSound");

                // Sends tags category 7 without an on/off value.
                mDataManager.requestUpdateProfileSettings(7);
            }
        });

        mTagsVib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tags vibration toggle. It reads with default true, the same as initUI.
                boolean state = mPreferenceManager.getBoolean("notifications_tags_vibrate",true);

                mPreferenceManager.setBoolean("notifications_tags_vibrate", !state);

                mTagsVib.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this, !state?R.color.secondary : com.fentenex.core.R.color.dark));
                mTagsVib.setCompoundDrawablesWithIntrinsicBounds(!state?R.drawable.ic_vibration_on : R.drawable.ic_vibration_off, 0, 0, 0);

                googleAnalyticsSendEvent("Settings","Push","TagsOnNoVib");

                mDataManager.requestUpdateProfileSettings(7);
            }
        });

        mSystemSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // System sound toggle. It reads with default true, the same as initUI.
                boolean state = mPreferenceManager.getBoolean("notifications_system_sound",true);

                // Stores the negation; a fresh install reads true, so the first click turns system
                // sound off.
                mPreferenceManager.setBoolean("notifications_system_sound", !state);

                mSystemSound.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this, !state?R.color.secondary : com.fentenex.core.R.color.dark));
                mSystemSound.setCompoundDrawablesWithIntrinsicBounds(!state?R.drawable.ic_sound_on : R.drawable.ic_sound_off,0,0,0);

                googleAnalyticsSendEvent("Settings","Push","SystemOnNoSound");

                // Sends system category 6 without an on/off value.
                mDataManager.requestUpdateProfileSettings(6);
            }
        });

        mSystemVib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // System vibration reads with default true, the same as initUI.
                boolean state = mPreferenceManager.getBoolean("notifications_system_vibrate",true);

                mPreferenceManager.setBoolean("notifications_system_vibrate", !state);

                mSystemVib.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this, !state?R.color.secondary : com.fentenex.core.R.color.dark));
                mSystemVib.setCompoundDrawablesWithIntrinsicBounds(!state?R.drawable.ic_vibration_on : R.drawable.ic_vibration_off, 0, 0, 0);

                googleAnalyticsSendEvent("Settings","Push","SystemOnNoVib");

                mDataManager.requestUpdateProfileSettings(6);
            }
        });

        mEventSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Event sound toggle. It reads "notifications_events_sound" with default true,
                // the same as initUI.
                boolean state = mPreferenceManager.getBoolean("notifications_events_sound",true);

                mPreferenceManager.setBoolean("notifications_events_sound", !state);

                mEventSound.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this, !state?R.color.secondary : com.fentenex.core.R.color.dark));
                mEventSound.setCompoundDrawablesWithIntrinsicBounds(!state?R.drawable.ic_sound_on : R.drawable.ic_sound_off,0,0,0);

                googleAnalyticsSendEvent("Settings","Push","EventOnNoSound");

                // Sends events category 14 without an on/off value.
                mDataManager.requestUpdateProfileSettings(14);
            }
        });

        mEventVib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Event vibration reads with default true, the same as initUI, then stores its
                // negation.
                boolean state = mPreferenceManager.getBoolean("notifications_events_vibrate",true);

                mPreferenceManager.setBoolean("notifications_events_vibrate", !state);

                mEventVib.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this, !state?R.color.secondary : com.fentenex.core.R.color.dark));
                mEventVib.setCompoundDrawablesWithIntrinsicBounds(!state?R.drawable.ic_vibration_on : R.drawable.ic_vibration_off, 0, 0, 0);

                googleAnalyticsSendEvent("Settings","Push","EventOnNoVib");

                mDataManager.requestUpdateProfileSettings(14);
            }
        });

        mBirthdaySound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Birthday sound toggle. It reads with default true, the same as initUI.
                boolean state = mPreferenceManager.getBoolean("notifications_birthday_sound",true);

                mPreferenceManager.setBoolean("notifications_birthday_sound", !state);

                mBirthdaySound.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this, !state?R.color.secondary : com.fentenex.core.R.color.dark));
                mBirthdaySound.setCompoundDrawablesWithIntrinsicBounds(!state?R.drawable.ic_sound_on : R.drawable.ic_sound_off,0,0,0);

                googleAnalyticsSendEvent("Settings","Push","BirthdayOnNoSound");

                // Sends birthday category 12 without an on/off value.
                mDataManager.requestUpdateProfileSettings(12);
            }
        });

        mBirthdayVib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Birthday vibration reads with default true, the same as initUI.
                boolean state = mPreferenceManager.getBoolean("notifications_birthday_vibrate",true);

                mPreferenceManager.setBoolean("notifications_birthday_vibrate", !state);

                mBirthdayVib.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this, !state?R.color.secondary : com.fentenex.core.R.color.dark));
                mBirthdayVib.setCompoundDrawablesWithIntrinsicBounds(!state?R.drawable.ic_vibration_on : R.drawable.ic_vibration_off, 0, 0, 0);

                googleAnalyticsSendEvent("Settings","Push","BirthdayOnNoVib");

                mDataManager.requestUpdateProfileSettings(12);
            }
        });

        mShareSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Share sound toggle. It reads with default true, the same as initUI.
                boolean state = mPreferenceManager.getBoolean("notifications_share_sound",true);

                mPreferenceManager.setBoolean("notifications_share_sound", !state);

                mShareSound.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this, !state?R.color.secondary : com.fentenex.core.R.color.dark));
                mShareSound.setCompoundDrawablesWithIntrinsicBounds(!state?R.drawable.ic_sound_on : R.drawable.ic_sound_off,0,0,0);

                googleAnalyticsSendEvent("Settings","Push","ShareOnNoSound");

                // Sends share category 8 without an on/off value.
                mDataManager.requestUpdateProfileSettings(8);
            }
        });

        mShareVib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Share vibration reads with default true, the same as initUI, then stores the
                // negation.
                boolean state = mPreferenceManager.getBoolean("notifications_share_vibrate",true);

                mPreferenceManager.setBoolean("notifications_share_vibrate", !state);

                mShareVib.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this, !state?R.color.secondary : com.fentenex.core.R.color.dark));
                mShareVib.setCompoundDrawablesWithIntrinsicBounds(!state?R.drawable.ic_vibration_on : R.drawable.ic_vibration_off, 0, 0, 0);

                googleAnalyticsSendEvent("Settings","Push","ShareOnNoVib");

                mDataManager.requestUpdateProfileSettings(8);
            }
        });

        mOtherSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Other sound toggle. It reads with default false, the same as initUI.
                boolean state = mPreferenceManager.getBoolean("notifications_other_sound",false);

                // Stores the negation; a fresh install reads false, so the first click turns other
                // sound on.
                mPreferenceManager.setBoolean("notifications_other_sound", !state);

                mOtherSound.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this, !state?R.color.secondary : com.fentenex.core.R.color.dark));
                mOtherSound.setCompoundDrawablesWithIntrinsicBounds(!state?R.drawable.ic_sound_on : R.drawable.ic_sound_off,0,0,0);

                googleAnalyticsSendEvent("Settings","Push","OtherOnNoSound");

                // Sends category 8 without an on/off value, the number the other switch also
                // sends.
                mDataManager.requestUpdateProfileSettings(8);
            }
        });

        mOtherVib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Other vibration toggle. It reads with default false, the same as initUI. The
                // first click on a never-written key therefore stores true and draws the label as
                // on.
                boolean state = mPreferenceManager.getBoolean("notifications_other_vibrate",false);

                mPreferenceManager.setBoolean("notifications_other_vibrate", !state);

                mOtherVib.setTextColor(ContextCompat.getColor(ProfileSettingsNotificationActivity.this, !state?R.color.secondary : com.fentenex.core.R.color.dark));
                mOtherVib.setCompoundDrawablesWithIntrinsicBounds(!state?R.drawable.ic_vibration_on : R.drawable.ic_vibration_off, 0, 0, 0);

                googleAnalyticsSendEvent("Settings","Push","OtherOnNoVib");

                // Sends category 8 without an on/off value. This is the last listener attached,
                // and after it every view on the screen responds to input.
                mDataManager.requestUpdateProfileSettings(8);
            }
        });
    }

}//ProfileSettingsNotificationActivity
