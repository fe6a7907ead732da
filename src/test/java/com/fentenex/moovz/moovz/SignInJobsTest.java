/*
 * Robolectric tests that drive the app's landing page, e-mail login, password recovery and
 * launch-time redirects against the back end returned by AppHost.server(). Each test launches
 * screens through AppHost, clicks views, advances the looper with passTime and polls with waitFor.
 * It then checks the activity the app started, the values left in preferences, or what the server
 * stored. Shared state outlives a single test: the preferences singleton, server flags,
 * FacebookSignInStandIn.linkParameters and a static error timer in MoovzBaseActivity. Tests
 * therefore clear or restore these, mostly in finally blocks. The static helpers at the end are
 * also used by SignUpJobsTest.
 */
package com.fentenex.moovz.moovz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import air.com.interactech.moovz.R;

import com.facebook.login.FacebookSignInStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubserver.BackendServer;
import stubserver.Store;

/** J1: the landing page, sign-in with e-mail and password, forgot password, and the redirects every screen handles. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {FacebookSignInStandIn.ShadowBranch.class, FacebookSignInStandIn.ShadowGraphRequest.class})
public class SignInJobsTest {

    @Test
    public void landingPageLeadsToRegisterSignInTermsAndPrivacy() throws Exception {
        AppHost.server();
        // a device where nobody has signed in yet
        com.fentenex.moovz.managers.PreferenceManager.getInstance(RuntimeEnvironment.getApplication()).clear();
        // Preferences were just cleared, so the launched MainActivity hands over to the landing
        // screen; follow returns the activity of that class it started.
        InitialFlowActivity landing = AppHost.follow(AppHost.launch().get(), InitialFlowActivity.class);
        AppHost.waitFor(() -> AppHost.texts(landing).contains("Sign in"));
        // A non-null URI shows the landing screen set up its background video.
        assertNotNull(shadowOf((android.widget.VideoView) landing.findViewById(R.id.landing_video_bg)).getVideoURIString());

        landing.findViewById(R.id.landing_terms).performClick();
        // Terms and privacy open in one shared in-app WebView, so its last loaded URL tells which
        // link ran.
        WebView web = landing.findViewById(R.id.initialflow_webview);
        String terms = shadowOf(web).getLastLoadedUrl();
        assertEquals(AppHost.server().baseUrl() + "/m/terms?lang=en", terms);
        assertEquals(View.VISIBLE, web.getVisibility());
        // fetch asks the server for the same URL and lowercases the page, so "Terms" or "TERMS"
        // also match.
        assertTrue(fetch(terms).toLowerCase().contains("terms"));
        // Back closes the terms page first; passTime lets that settle before the privacy link is
        // clicked.
        landing.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        AppHost.passTime(1);
        landing.findViewById(R.id.landing_privacy).performClick();
        assertEquals(AppHost.server().baseUrl() + "/m/privacy?lang=en", shadowOf(web).getLastLoadedUrl());

        // the tutorial's "get started" and the landing page's Register both lead to the sign-up page
        ViewPager pager = landing.findViewById(R.id.initialflow_pager);
        // Without smooth scrolling the pager jumps straight to the tutorial page, and passTime
        // lets its views attach.
        pager.setCurrentItem(1, false);
        AppHost.passTime(1);
        AppHost.waitFor(() -> AppHost.texts(landing).contains("Get started"));
        // Tutorial pages reuse view ids, so only the button that is currently shown is clicked.
        clickVisible(landing.getWindow().getDecorView(), R.id.tutorial_getstarted);
        AppHost.passTime(1);
        // Both the tutorial button and Register move the pager to page 4, the sign-up page.
        assertEquals(4, pager.getCurrentItem());
        pager.setCurrentItem(0, false);
        AppHost.passTime(1);
        landing.findViewById(R.id.landing_registration_btn).performClick();
        AppHost.passTime(1);
        assertEquals(4, pager.getCurrentItem());

        // the sign-up page asks for the terms approval before the sign-up form
        landing.findViewById(R.id.userwelcome_createaccount).performClick();
        // The approval dialog is the one most recently created by the create-account click.
        Dialog approval = ShadowDialog.getLatestDialog();
        assertTrue(AppHost.texts(approval.getWindow().getDecorView()).contains("Your approval is required"));
        approval.findViewById(R.id.dialog_general_positive).performClick();
        // assertStarted consumes the started intent, so the later login check sees only the next
        // start.
        assertStarted(landing, RegisterActivity.class);

        pager.setCurrentItem(0, false);
        AppHost.passTime(1);
        landing.findViewById(R.id.landing_signin_btn).performClick();
        assertStarted(landing, LogInActivity.class);
    }

    @Test
    public void logInWithEmailAndPasswordOpensTheMainScreen() throws Exception {
        // signIn returns the main screen once the login has completed; the stored uid and nickname
        // must match the server's record.
        MainActivity main = AppHost.signIn("j1.login@example.com", "secret1", "J1Login");
        Store.User user = AppHost.server().findUserByEmail("j1.login@example.com");
        assertEquals(user.id, MoovzBaseActivity.mPreferenceManager.getString("uid", ""));
        assertEquals("J1Login", MoovzBaseActivity.mPreferenceManager.getString("user_nickname", ""));
        assertFalse(main.isFinishing());
    }

    @Test
    public void logInWithAPendingInviteOpensTheInviteWelcome() throws Exception {
        Store.User inviter = AppHost.server().addUser("j1.inviter@example.com", "secret1", "J1Inviter");
        // linkParameters is static, so the invite stays in force until the finally block resets it
        // to null. Without that reset, later tests would also log in with the invite.
        FacebookSignInStandIn.linkParameters = new JSONObject().put("invite", inviter.id);
        try {
            AppHost.server().addUser("j1.invited@example.com", "secret1", "J1Invited");
            LogInActivity login = openLogin();
            AppHost.passTime(1);
            ((TextView) login.findViewById(R.id.login_mail)).setText("j1.invited@example.com");
            ((TextView) login.findViewById(R.id.login_password)).setText("secret1");
            login.findViewById(R.id.login_login).performClick();
            // Each poll advances the clock by one step, so the login response and the screen
            // change can run before the check.
            AppHost.waitFor(() -> {
                AppHost.passTime(1);
                return shadowOf(login).peekNextStartedActivity() != null;
            });
            FirstTimeInviteActivity welcome = AppHost.follow(login, FirstTimeInviteActivity.class);
            // The welcome screen must carry the inviter's id from the link parameters as its
            // inviteID extra.
            assertEquals(inviter.id, welcome.getIntent().getStringExtra("inviteID"));
        } finally {
            FacebookSignInStandIn.linkParameters = null;
        }
    }

    @Test
    public void wrongPasswordAndEmptyFieldAreToldApart() throws Exception {
        AppHost.server().addUser("j1.wrong@example.com", "secret1", "J1Wrong");
        LogInActivity login = openLogin();
        ((TextView) login.findViewById(R.id.login_mail)).setText("j1.wrong@example.com");
        ((TextView) login.findViewById(R.id.login_password)).setText("");
        // An empty password is rejected on the screen itself: the field gets an error.
        login.findViewById(R.id.login_login).performClick();
        assertNotNull(((TextView) login.findViewById(R.id.login_password)).getError());

        ((TextView) login.findViewById(R.id.login_password)).setText("wrong-one");
        login.findViewById(R.id.login_login).performClick();
        // A wrong password instead reaches the server, and its answer shows the message without
        // starting any screen.
        AppHost.waitFor(() -> AppHost.texts(login).contains("Wrong e-mail or password"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordSendsTheResetForTheAccount() throws Exception {
        BackendServer server = AppHost.server();
        server.addUser("j1.forgot@example.com", "secret1", "J1Forgot");
        LogInActivity login = openLogin();
        login.findViewById(R.id.login_forgot_password).performClick();
        RecoverPasswordActivity recover = AppHost.follow(login, RecoverPasswordActivity.class);
        // The recover screen must have fetched a captcha before the form is filled; with a null
        // secret, captchaAnswer returns an answer once one exists.
        AppHost.waitFor(() -> server.captchaAnswer(null) != null);
        AppHost.passTime(1);
        ((TextView) recover.findViewById(R.id.recoverpassword_email)).setText("j1.forgot@example.com");
        ((TextView) recover.findViewById(R.id.recoverpassword_captcha_text)).setText(server.captchaAnswer(null));
        recover.findViewById(R.id.recoverpassword_send).performClick();
        // The dialog's texts are joined into one string so a partial match of the message counts.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && AppHost.texts(
                ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains("Check your inbox"));
        // A reset code on the stored user shows the server handled the request for this account.
        assertNotNull(server.findUserByEmail("j1.forgot@example.com").resetCode);
    }

    @Test
    public void unverifiedEmailIsAskedForThenBlocksPastTheLimit() throws Exception {
        BackendServer server = AppHost.server();
        Store.User user = server.addUser("j1.verify@example.com", "secret1", "J1Verify");
        // With two earlier logins, the sign-in below is the user's third.
        user.loginCount = 2;
        // the app was just installed: its third login comes from this device
        com.fentenex.moovz.managers.PreferenceManager.getInstance(RuntimeEnvironment.getApplication()).clear();
        MainActivity main = AppHost.signIn("j1.verify@example.com", "secret1", "J1Verify");
        AppHost.waitFor(() -> dialogShowing("Verify your e-mail") != null);
        // The dialog's negative button leads to the resend screen rather than closing the prompt.
        dialogShowing("Verify your e-mail").findViewById(R.id.dialog_error_negative).performClick();
        ResendEmailActivity resend = AppHost.follow(main, ResendEmailActivity.class);
        resend.findViewById(R.id.resendemail_resend).performClick();
        // The server sets verifyCode once it has handled the resend request.
        AppHost.waitFor(() -> user.verifyCode != null);
        // the user closes the screen and leaves the app
        resend.findViewById(R.id.resendemail_cancel).performClick();
        // Pausing both screens imitates the user leaving the app before the next launch.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(resend);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);

        // past the server's limit of unverified logins, the next start shows the blocking screen
        user.loginCount = 10;
        MainActivity again = AppHost.launch().get();
        AppHost.waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        ResendEmailFinalActivity blocker = AppHost.follow(again, ResendEmailFinalActivity.class);
        // true means the blocking screen consumes Back, so it cannot be left that way.
        assertTrue(blocker.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null));
        // logging out leads back to the landing page
        blocker.findViewById(R.id.resendemailfinal_logout).performClick();
        AppHost.waitFor(() -> shadowOf(blocker).peekNextStartedActivity() != null);
        AppHost.follow(blocker, InitialFlowActivity.class);
        // Logging out must also clear the stored session token.
        assertEquals("", MoovzBaseActivity.mPreferenceManager.getString("session_token", ""));
    }

    @Test
    public void maintenanceUpdatesAndAnotherDeviceRedirectTheApp() throws Exception {
        BackendServer server = AppHost.server();
        AppHost.signIn("j1.redirect@example.com", "secret1", "J1Redirect");
        try {
            // The server is shared across tests, so each flag is reset in a finally block even
            // when an assertion fails.
            server.setMaintenance(true);
            assertEquals(MaintenanceActivity.class, reopenLeadsTo());
        } finally {
            server.setMaintenance(false);
        }
        try {
            // With both versions set, the app moves to the update screen. With only the second
            // set, it stays on the main screen and shows the new-version dialog.
            server.setAppVersions("9.0", "9.0");
            assertEquals(UpdateActivity.class, reopenLeadsTo());
            server.setAppVersions(null, "9.0");
            MainActivity main = AppHost.launch().get();
            AppHost.waitFor(() -> dialogShowing(main.getString(R.string.new_version_required)) != null);
        } finally {
            server.setAppVersions(null, null);
        }
        // signing in on another device ends this device's session: the app goes back to the login
        post(server.baseUrl() + "/API/Core/Login2",
                "{\"username\":\"j1.redirect@example.com\",\"password\":\"secret1\"}");
        assertEquals(LogInActivity.class, reopenLeadsTo());
    }

    @Test
    public void serverOutageShowsTheErrorMessage() throws Exception {
        BackendServer server = AppHost.server();
        MainActivity main = AppHost.signIn("j1.outage@example.com", "secret1", "J1Outage");
        // Without this reset, an error shown within the last 10 s in an earlier test could
        // suppress this message.
        forgetEarlierErrors();
        server.setOutage(true);
        try {
            // the user opens a tab whose content comes from the back end; no time passes, so the message stays up
            main.findViewById(R.id.main_bottom_navigation_discover).performClick();
            AppHost.waitFor(() -> AppHost.texts(main).contains(main.getString(R.string.oops_something_went_wrong)));
        } finally {
            server.setOutage(false);
        }
    }

    // ---- helpers

    /**
     * The app shows the error message at most once in 10 s, timed by a static field that outlives a test: a new
     * process starts without an earlier error.
     */
    static void forgetEarlierErrors() throws ReflectiveOperationException {
        // The timer is a private static field, so reflection with a null target is the only way to
        // set it.
        java.lang.reflect.Field last = MoovzBaseActivity.class.getDeclaredField("mLastCroutonErrorTime");
        last.setAccessible(true);
        last.setLong(null, 0L);
    }

    /** The shown dialog with this text, or null. */
    static Dialog dialogShowing(String text) {
        // Shown dialogs can include ones already dismissed, hence the isShowing check.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && AppHost.texts(dialog.getWindow().getDecorView()).toString().contains(text)) {
                return dialog;
            }
        }
        return null;
    }

    /** Opens the app again from the launcher and returns the screen it moves on to. */
    static Class<?> reopenLeadsTo() {
        MainActivity main = AppHost.launch().get();
        // The started intent is consumed here, so a caller cannot inspect it again.
        AppHost.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        try {
            return Class.forName(next.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A missing class is turned into an assertion failure rather than a test error.
            throw new AssertionError(e);
        }
    }

    // Sends the JSON body as UTF-8 and returns the response body; HttpURLConnection throws from
    // getInputStream on an error status, which fails the test.
    static String post(String url, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static LogInActivity openLogin() {
        // The process is started first, and the login screen is then built with a launcher intent.
        AppHost.startProcess();
        return AppHost.show(Robolectric.buildActivity(LogInActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))).get();
    }

    static void assertStarted(android.app.Activity from, Class<?> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
    }

    /** Clicks the shown view with this id (pages of a pager share ids). */
    static void clickVisible(View root, int id) {
        // The search is depth-first and only stops inside the branch that was clicked, so every
        // shown view with this id in other branches is also clicked.
        if (root.getId() == id && root.isShown()) {
            root.performClick();
            return;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                clickVisible(((android.view.ViewGroup) root).getChildAt(i), id);
            }
        }
    }

    static String fetch(String url) throws Exception {
        // A plain GET that returns the body as UTF-8 text.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
