/*
 * Robolectric tests for the settings hub and its sub-screens: web pages, switches, server choice,
 * account edits, freezing, notification and preference choices, languages and support messages.
 * Each test signs in through AppHost, opens the settings hub from its own profile with
 * openSettings, and then moves screen by screen with open, which clicks a view and follows the
 * started screen. Results are checked in the store's user record or the server's support messages,
 * read through the stub back end. signedIn and messages wrap the server's IOException so they can
 * sit inside wait conditions. RestDataManager.BASE_URL is a static shared by all tests, so the
 * test that changes it puts it back in finally.
 */
package com.fentenex.moovz.moovz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import air.com.interactech.moovz.R;

import com.fentenex.core.managers.RestDataManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubserver.Store;

/** J10: settings and account, against the replacement back end. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /** Main screen, own profile (toolbar), then its settings button. */
    private static ProfileSettingsActivity openSettings(MainActivity main) {
        main.findViewById(R.id.ab_profile).performClick();
        ProfileMyActivity my = AppHost.follow(main, ProfileMyActivity.class);
        RecyclerView list = my.findViewById(R.id.profile_listview);
        // The profile screen is a RecyclerView whose rows, including the one with the settings
        // button, exist only once it is measured and laid out. This gives it a phone-sized layout
        // before findViewById looks for the button.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        my.findViewById(R.id.profilemy_settings).performClick();
        return AppHost.follow(my, ProfileSettingsActivity.class);
    }

    /**
     * Clicks the view with this id on one screen and returns the screen it starts, typed as the
     * caller expects.
     */
    private static <T extends Activity> T open(Activity from, int id, Class<T> screen) {
        from.findViewById(id).performClick();
        return AppHost.follow(from, screen);
    }

    private static Store.User user(String email) throws Exception {
        return AppHost.server().findUserByEmail(email);
    }

    private static boolean signedIn(Store.User user) {
        // hasSession throws the checked IOException, which a wait condition lambda cannot, so it
        // is rethrown unchecked.
        try {
            return AppHost.server().hasSession(user);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    @Test
    public void settingsHubPagesSwitchesRankInviteLogout() throws Exception {
        ProfileSettingsActivity settings = openSettings(AppHost.signIn("j10hub@example.com", "secret12", "J10Hub"));
        Store.User me = user("j10hub@example.com");
        WebView web = settings.findViewById(R.id.profilesettings_webview);
        // rows and titles are paired by index, so both arrays must keep the same length and order:
        // the first row must load a page headed "About", and so on.
        int[] rows = {R.id.profilesettings_about_about, R.id.profilesettings_support_qa, R.id.profilesettings_about_advertising,
                R.id.profilesettings_about_termsnconditions, R.id.profilesettings_about_privacypolicy};
        String[] titles = {"About", "Questions and Answers", "Advertising", "Terms of Use", "Privacy Policy"};
        for (int i = 0; i < rows.length; i++) {
            settings.findViewById(rows[i]).performClick();
            // The WebView is not asked for content; the last loaded address is fetched over HTTP,
            // and the served page must contain the expected heading.
            String url = shadowOf(web).getLastLoadedUrl();
            assertTrue(url, url.startsWith(RestDataManager.BASE_URL + "/m/"));
            try (InputStream in = new URL(url).openStream()) {
                assertTrue(url, new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>" + titles[i] + "</h1>"));
            }
        }

        ((SwitchCompat) settings.findViewById(R.id.profilesettings_appsettings_sound_switch)).setChecked(false);
        ((SwitchCompat) settings.findViewById(R.id.profilesettings_appsettings_track_switch)).setChecked(false);
        // Turning both switches off must reach the store as sound disabled and the trace status
        // value the app sends for tracking off.
        AppHost.waitFor(() -> !me.enableSound && me.traceStatus == 5);

        settings.findViewById(R.id.profilesettings_beproud_rankus).performClick();
        assertEquals(RankUs1Activity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.profilesettings_beproud_invite).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        settings.findViewById(R.id.profilesettings_appsettings_logout_title).performClick();
        // Logout asks for confirmation, and its positive button is clicked to proceed.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_general_positive).performClick();
        AppHost.waitFor(() -> !signedIn(me));
        AppHost.waitFor(() -> {
            // peekNextStartedActivity leaves the intent queued, so the repeated checks of the wait
            // loop do not consume it.
            Intent next = shadowOf(settings).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(InitialFlowActivity.class.getName());
        });
    }

    @Test
    public void versionLabelSwitchesServerAndTheNextLoginGoesThere() throws Exception {
        ProfileSettingsActivity settings = openSettings(AppHost.signIn("j10srv@example.com", "secret12", "J10Srv"));
        Store.User me = user("j10srv@example.com");
        String before = RestDataManager.BASE_URL;
        // this machine's back end, by another name than the setting's
        String custom = AppHost.server().baseUrl().replace("127.0.0.1", "localhost");
        try {
            settings.findViewById(R.id.profilesettings_ver).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.dialog_server_custom_edittext)).setText(custom);
            dialog.findViewById(R.id.dialog_server_custom).performClick();
            // The custom address differs in its text from the current setting, so equality shows
            // the dialog stored exactly the new value.
            assertEquals(custom, RestDataManager.BASE_URL);
            // Switching server signs the user out.
            AppHost.waitFor(() -> !signedIn(me));
            InitialFlowActivity landing = AppHost.follow(settings, InitialFlowActivity.class);
            AppHost.waitFor(() -> AppHost.texts(landing).contains("Sign in"));
            landing.findViewById(R.id.landing_signin_btn).performClick();
            LogInActivity login = AppHost.follow(landing, LogInActivity.class);
            ((EditText) login.findViewById(R.id.login_mail)).setText("j10srv@example.com");
            ((EditText) login.findViewById(R.id.login_password)).setText("secret12");
            login.findViewById(R.id.login_login).performClick();
            // Signing in again is expected to go to the custom address, and BASE_URL still holding
            // it afterwards shows the login did not reset the server.
            AppHost.waitFor(() -> signedIn(me));
            assertEquals(custom, RestDataManager.BASE_URL);
        } finally {
            // BASE_URL is static, so leaving the custom value would send later tests in the same
            // JVM to it.
            RestDataManager.BASE_URL = before;
        }
    }

    @Test
    public void accountNicknameAndPassword() throws Exception {
        MainActivity main = AppHost.signIn("j10acc@example.com", "secret12", "J10Acc");
        Store.User me = user("j10acc@example.com");
        ProfileSettingsEditAccountActivity account = open(openSettings(main), R.id.profilesettings_appsettings_edit,
                ProfileSettingsEditAccountActivity.class);

        ProfileSettingsEditNameActivity name = open(account, R.id.profilesettingseditaccount_username_edit,
                ProfileSettingsEditNameActivity.class);
        ((EditText) name.findViewById(R.id.profilesettingseditname_username)).setText("J10Renamed");
        name.findViewById(R.id.profilesettingseditname_save).performClick();
        // The name screen closes as soon as Save is pressed, so the store is then waited on for
        // the new nickname.
        assertTrue(name.isFinishing());
        AppHost.waitFor(() -> me.nickname.equals("J10Renamed"));

        ProfileSettingsChangePasswordActivity password = open(account, R.id.profilesettingseditaccount_changepassword,
                ProfileSettingsChangePasswordActivity.class);
        ((EditText) password.findViewById(R.id.profilesettingschangepassword_currentpassword)).setText("secret12");
        ((EditText) password.findViewById(R.id.profilesettingschangepassword_newpassword1)).setText("newsecret34");
        ((EditText) password.findViewById(R.id.profilesettingschangepassword_newpassword2)).setText("newsecret34");
        password.findViewById(R.id.profilesettingschangepassword_save).performClick();
        // A successful change is shown in a dialog; the condition needs both the stored password
        // and a showing dialog.
        AppHost.waitFor(() -> me.password.equals("newsecret34") && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());

    }

    @Test
    public void accountFreeze() throws Exception {
        MainActivity main = AppHost.signIn("j10frz@example.com", "secret12", "J10Frz");
        Store.User me = user("j10frz@example.com");
        ProfileSettingsEditAccountActivity account = open(openSettings(main), R.id.profilesettings_appsettings_edit,
                ProfileSettingsEditAccountActivity.class);
        ProfileSettingsFreezeActivity freeze = open(account, R.id.profilesettingseditaccount_freeze, ProfileSettingsFreezeActivity.class);
        // The second reason option is expected to reach the store as freeze reason 2.
        freeze.findViewById(R.id.profilesettingsfreeze_radiobutton2).performClick();
        ((EditText) freeze.findViewById(R.id.profilesettingsfreeze_tellusmore)).setText("Taking a break");
        freeze.findViewById(R.id.profilesettingsfreeze_freeze).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // the success answer restarts the process (System.exit): the screen stops listening before it arrives
        EventBus.getDefault().unregister(freeze);
        confirm.findViewById(R.id.dialog_freeze_freeze).performClick();
        AppHost.waitFor(() -> me.frozen);
        // A frozen account also loses its session on the server.
        assertFalse(AppHost.server().hasSession(me));
        assertEquals(2, me.freezeReason);
        assertEquals("Taking a break", me.freezeText);
    }

    @Test
    public void pushSwitchesPreferencesAutoplayAndLanguages() throws Exception {
        MainActivity main = AppHost.signIn("j10pref@example.com", "secret12", "J10Pref");
        Store.User me = user("j10pref@example.com");
        ProfileSettingsActivity settings = openSettings(main);

        ProfileSettingsNotificationActivity push = open(settings, R.id.profilesettings_appsettings_push,
                ProfileSettingsNotificationActivity.class);
        ((SwitchCompat) push.findViewById(R.id.profilesettingsnotification_comments_switch)).setChecked(false);
        // The store records each notification kind as a number; switching comments off and
        // choosing sound for followers must give the values checked here.
        AppHost.waitFor(() -> me.settings.get("notify_comments") == 5);
        push.findViewById(R.id.profilesettingsnotification_followers_sound).performClick();
        AppHost.waitFor(() -> me.settings.get("notify_followers") == 3);

        ProfileSettingsPreferencesActivity preferences = open(settings, R.id.profilesettings_beproud_preferences,
                ProfileSettingsPreferencesActivity.class);
        preferences.findViewById(R.id.gender_woman).performClick();
        preferences.findViewById(R.id.woman_orientation_lesbian).performClick();
        AppHost.waitFor(() -> true);
        preferences.findViewById(R.id.orientation_continue).performClick();
        // The store keeps genders and orientations as JSON; after choosing woman and lesbian,
        // entry 1 must hold exactly the orientations array [6].
        AppHost.waitFor(() -> me.gendersOrientations.get(1).getAsJsonObject().getAsJsonArray("orientations").toString().equals("[6]"));

        ProfileSettingsAutoplayVideoActivity autoplay = open(settings, R.id.profilesettings_appsettings_video_title,
                ProfileSettingsAutoplayVideoActivity.class);
        autoplay.findViewById(R.id.profilesettingsautoplayvideo_never_rb).performClick();
        AppHost.waitFor(() -> me.autoPlay == 2);

        // app language: nothing starts it in the app; started as the manifest declares it
        ProfileSettingsLanguageActivity language = AppHost.show(Robolectric.buildActivity(ProfileSettingsLanguageActivity.class)).get();
        ListView languages = language.findViewById(R.id.profilesettings_language_list);
        // Picks the second language with no row view, then presses back, which is when the screen
        // sends the choice, so the store's language must then be set and differ from "en".
        languages.performItemClick(null, 1, languages.getAdapter().getItemId(1));
        language.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppHost.waitFor(() -> !me.lang.isEmpty() && !me.lang.equals("en"));

        // spoken languages: the picked ones go back to the caller
        ProfileEditLanguageActivity spoken = AppHost.show(Robolectric.buildActivity(ProfileEditLanguageActivity.class,
                new Intent().putExtra("Languages", "2"))).get();
        ListView list = spoken.findViewById(R.id.profilesettings_language_list);
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        spoken.onBackPressed();
        // Picking the first row adds its language after the one passed in, so the result is "2,1".
        assertEquals("2,1", shadowOf(spoken).getResultIntent().getStringExtra("Languages"));
    }

    @Test
    public void contactUsReportIssueAndFeedback() throws Exception {
        MainActivity main = AppHost.signIn("j10help@example.com", "secret12", "J10Help");
        Store.User me = user("j10help@example.com");
        ProfileSettingsActivity settings = openSettings(main);

        ProfileSettingsContactUsActivity contact = open(settings, R.id.profilesettings_about_contactus,
                ProfileSettingsContactUsActivity.class);
        // Each form's chosen option becomes the message type, for example the second option here
        // becomes type 2 in the stored message.
        contact.findViewById(R.id.profilesettingscontuctus_radiobutton2).performClick();
        ((EditText) contact.findViewById(R.id.profilesettingscontuctus_tellusmore)).setText("Hello team");
        contact.findViewById(R.id.profilesettingscontuctus_send).performClick();
        AppHost.waitFor(contact::isFinishing);

        ProfileSettingsReportIssueActivity report = open(settings, R.id.profilesettings_support_reportbug,
                ProfileSettingsReportIssueActivity.class);
        report.findViewById(R.id.profilesettingsreportissue_problemtype_radiobutton3).performClick();
        report.findViewById(R.id.profilesettingsreportissue_howoften_radiobutton1).performClick();
        ((EditText) report.findViewById(R.id.profilesettingsreportissue_tellusmore)).setText("The feed froze");
        report.findViewById(R.id.profilesettingsreportissue_report).performClick();
        AppHost.waitFor(report::isFinishing);

        // send feedback: nothing starts it in the app; started as the manifest declares it
        ProfileSettingsSendFeedbackActivity feedback = AppHost.show(Robolectric.buildActivity(ProfileSettingsSendFeedbackActivity.class)).get();
        feedback.findViewById(R.id.profilesettingsfeedback_radiobutton1).performClick();
        ((EditText) feedback.findViewById(R.id.profilesettingsfeedback_tellusmore)).setText("Great app");
        feedback.findViewById(R.id.profilesettingsfeedback_send).performClick();
        // All three forms send to the server; waiting for the count first makes the ordered
        // comparison below safe.
        AppHost.waitFor(() -> messages(me).size() == 3);

        // The messages are compared in the order the server lists them, so contact, report and
        // feedback must be stored in the order sent.
        assertEquals("ContactUs 2 Hello team|ReportBug 3 The feed froze|SendFeedback 1 Great app", String.join("|", messages(me)));
    }

    private static java.util.List<String> messages(Store.User me) {
        // Keeps only this user's messages, each formatted as kind, type and text separated by
        // spaces, so that other tests' messages in the same server do not count.
        java.util.List<String> out = new java.util.ArrayList<>();
        try {
            for (Store.SupportMessage message : AppHost.server().supportMessages()) {
                if (message.uid.equals(me.id)) {
                    out.add(message.kind + " " + message.type + " " + message.text);
                }
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return out;
    }

    @Test
    public void rulesNicknameEmptyPasswordMismatchAndWrongPassword() throws Exception {
        MainActivity main = AppHost.signIn("j10rule@example.com", "secret12", "J10Rule");
        Store.User me = user("j10rule@example.com");
        ProfileSettingsEditAccountActivity account = open(openSettings(main), R.id.profilesettings_appsettings_edit,
                ProfileSettingsEditAccountActivity.class);

        ProfileSettingsEditNameActivity name = open(account, R.id.profilesettingseditaccount_username_edit,
                ProfileSettingsEditNameActivity.class);
        EditText nickname = name.findViewById(R.id.profilesettingseditname_username);
        nickname.setText("");
        name.findViewById(R.id.profilesettingseditname_save).performClick();
        // An empty nickname keeps the screen open and puts an error on the field.
        assertFalse(name.isFinishing());
        assertNotNull(nickname.getError());

        ProfileSettingsChangePasswordActivity password = open(account, R.id.profilesettingseditaccount_changepassword,
                ProfileSettingsChangePasswordActivity.class);
        EditText current = password.findViewById(R.id.profilesettingschangepassword_currentpassword);
        EditText new1 = password.findViewById(R.id.profilesettingschangepassword_newpassword1);
        EditText new2 = password.findViewById(R.id.profilesettingschangepassword_newpassword2);
        current.setText("secret12");
        new1.setText("newsecret34");
        new2.setText("othersecret");
        password.findViewById(R.id.profilesettingschangepassword_save).performClick();
        // Mismatched new passwords put the error on the first new password field.
        assertNotNull(new1.getError());

        // Now both new passwords agree but the current one is wrong.
        current.setText("wrongpass1");
        new2.setText("newsecret34");
        password.findViewById(R.id.profilesettingschangepassword_save).performClick();
        // The wrong current password is refused, and the dialog must show the failure text.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && dialogText().contains(password.getString(R.string.password_change_failed)));
        assertEquals("secret12", me.password);
        assertEquals("J10Rule", me.nickname);
        // None of the refused changes altered the account, and the user stays signed in.
        assertTrue(AppHost.server().hasSession(me));
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        java.util.List<String> texts = new java.util.ArrayList<>();
        // The texts are joined with List.toString, so contains() on the result is a substring
        // search across all the dialog's texts.
        collect(dialog.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collect(View view, java.util.List<String> out) {
        // Unlike text() in the profile tests, this collects every text view whether visible or
        // not, in depth-first order.
        if (view instanceof android.widget.TextView) {
            out.add(((android.widget.TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
