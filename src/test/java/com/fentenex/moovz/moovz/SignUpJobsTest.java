/*
 * Robolectric tests that walk through the app's e-mail sign-up, Facebook sign-up and login, and
 * profile-photo upload against the back end from AppHost.server(). They also call DataManager's
 * register and login requests directly. UI tests fill fields with type, click through the pages of
 * each sign-up screen, and advance the looper with passTime. They follow each started activity and
 * finally compare the server's stored user with the app's preferences. Results of the direct
 * DataManager calls arrive on EventBus and are collected by Recorder, which must be unregistered
 * afterwards. Shared helpers come from SignInJobsTest, and chooseLocation and chooseBirthday hold
 * the multi-step page interactions used by both sign-up flows.
 */
package com.fentenex.moovz.moovz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.Spinner;
import android.widget.TextView;

import air.com.interactech.moovz.R;

import com.facebook.login.FacebookSignInStandIn;
import com.fentenex.moovz.managers.DataManager;
import com.fentenex.moovz.model.Captcha;
import com.fentenex.moovz.model.City;
import com.fentenex.moovz.model.Country;
import com.fentenex.moovz.model.SystemEvent;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.BackendServer;
import stubserver.Store;

/** J1: e-mail and Facebook sign-up, Facebook login, the profile photo, and (S1) the app's own register and login calls. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {FacebookSignInStandIn.ShadowBranch.class, FacebookSignInStandIn.ShadowGraphRequest.class})
public class SignUpJobsTest {

    @Test
    public void emailSignUpStepsRegisterAndSignIn() throws Exception {
        BackendServer server = AppHost.server();
        // openLogin starts the app process first; the landing screen is then built on its own.
        SignInJobsTest.openLogin();
        InitialFlowActivity landing = AppHost.show(Robolectric.buildActivity(InitialFlowActivity.class)).get();
        landing.findViewById(R.id.landing_registration_btn).performClick();
        AppHost.passTime(1);
        landing.findViewById(R.id.userwelcome_createaccount).performClick();
        // Approving the terms dialog is what starts the registration screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_general_positive).performClick();
        RegisterActivity register = AppHost.follow(landing, RegisterActivity.class);

        // e-mail, then the captcha dialog with the code of its picture
        type(register, R.id.useremail_email1, "j1.signup@example.com");
        type(register, R.id.useremail_email2, "j1.signup@example.com");
        register.findViewById(R.id.useremail_validate).performClick();
        // The wait ends only once the latest dialog is showing and has the captcha field, not at
        // any other dialog.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.captcha_text) != null);
        Dialog captcha = ShadowDialog.getLatestDialog();
        ((TextView) captcha.findViewById(R.id.captcha_text)).setText(server.captchaAnswer(null));
        captcha.findViewById(R.id.captcha_continue).performClick();
        // The pager is a static field of RegisterActivity, and page 1 follows the e-mail page.
        AppHost.waitFor(() -> RegisterActivity.mJazzyViewPager.getCurrentItem() == 1);

        type(register, R.id.password_pass1, "secret12");
        type(register, R.id.password_pass2, "secret12");
        register.findViewById(R.id.password_continue).performClick();
        AppHost.passTime(1);
        type(register, R.id.username_name, "J1SignUp");
        register.findViewById(R.id.username_continue).performClick();
        AppHost.passTime(1);
        chooseLocation(register);
        chooseBirthday(register, 1990);
        register.findViewById(R.id.usergender_male).performClick();
        register.findViewById(R.id.usergender_continue).performClick();
        AppHost.passTime(1);
        register.findViewById(R.id.userorientation_gay).performClick();
        register.findViewById(R.id.userorientation_continue).performClick();
        // Each poll advances the clock, so the registration request and the move to the main
        // screen can finish.
        AppHost.waitFor(() -> {
            AppHost.passTime(1);
            return shadowOf(register).peekNextStartedActivity() != null;
        });
        AppHost.follow(register, MainActivity.class);

        Store.User user = server.findUserByEmail("j1.signup@example.com");
        assertEquals("J1SignUp", user.nickname);
        assertEquals("US", user.country);
        assertEquals("Los Angeles", user.cityName);
        // The male and gay choices above are stored as 1 and 1.
        assertEquals(1, user.gender);
        assertEquals(1, user.orientation);
        // The birthday is chosen in 1990, so any current clock gives an age of at least 30.
        assertTrue(user.age() >= 30);
        assertEquals(user.id, MoovzBaseActivity.mPreferenceManager.getString("uid", ""));
    }

    @Test
    public void wrongCaptchaKeepsTheSignUpOnItsFirstPage() throws Exception {
        BackendServer server = AppHost.server();
        SignInJobsTest.openLogin();
        RegisterActivity register = AppHost.show(Robolectric.buildActivity(RegisterActivity.class)).get();
        type(register, R.id.useremail_email1, "j1.captcha@example.com");
        type(register, R.id.useremail_email2, "j1.captcha@example.com");
        register.findViewById(R.id.useremail_validate).performClick();
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.captcha_text) != null);
        Dialog captcha = ShadowDialog.getLatestDialog();
        String right = server.captchaAnswer(null);
        ((TextView) captcha.findViewById(R.id.captcha_text)).setText(right.equals("AAAAA") ? "CCCCC" : "AAAAA");
        captcha.findViewById(R.id.captcha_continue).performClick();
        AppHost.waitFor(() -> AppHost.texts(register).contains("The code is wrong"));
        // Page 0 is the e-mail page; a rejected captcha must not advance the pager.
        assertEquals(0, RegisterActivity.mJazzyViewPager.getCurrentItem());
    }

    @Test
    public void facebookSignUpThenFacebookLogin() throws Exception {
        BackendServer server = AppHost.server();
        // The birthday uses month/day/year order; the profile's name becomes the prefilled
        // nickname.
        JSONObject profile = new JSONObject().put("id", "7771").put("name", "J1 Face")
                .put("email", "j1.face@example.com").put("birthday", "05/17/1990");

        // an unknown Facebook account at the login screen is offered the sign-up
        LogInActivity login = SignInJobsTest.openLogin();
        // install is called once, and the second Facebook sign-in below relies on it without
        // installing again.
        FacebookSignInStandIn.install();
        login.findViewById(R.id.login_facebook_login_button).performClick();
        FacebookSignInStandIn.signIn(login, profile);
        // An unknown account gets a dialog whose positive button offers the sign-up.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_general_positive) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_general_positive).performClick();
        AppHost.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        FacebookRegistrationActivity signUp = AppHost.follow(login, FacebookRegistrationActivity.class);

        AppHost.passTime(1);
        // The name field is filled from the profile before the user types anything.
        assertEquals("J1 Face", ((TextView) signUp.findViewById(R.id.facebookimage_editname)).getText().toString());
        signUp.findViewById(R.id.facebookimage_continue).performClick();
        AppHost.passTime(1);
        signUp.findViewById(R.id.usergender_female).performClick();
        signUp.findViewById(R.id.usergender_continue).performClick();
        AppHost.passTime(1);
        // The birthday page continues without a picker because the date comes from the profile.
        signUp.findViewById(R.id.userbirthday_continue).performClick();
        AppHost.passTime(1);
        chooseLocation(signUp);
        signUp.findViewById(R.id.userorientation_lesbian).performClick();
        signUp.findViewById(R.id.userorientation_continue).performClick();
        AppHost.waitFor(() -> {
            AppHost.passTime(1);
            return shadowOf(signUp).peekNextStartedActivity() != null;
        });
        AppHost.follow(signUp, MainActivity.class);
        Store.User user = server.findUserByEmail("j1.face@example.com");
        assertEquals("7771", user.facebookId);
        assertEquals("J1 Face", user.nickname);
        // Choosing female is stored as 2.
        assertEquals(2, user.gender);

        // the same Facebook account now signs straight in
        LogInActivity again = SignInJobsTest.openLogin();
        again.findViewById(R.id.login_facebook_login_button).performClick();
        FacebookSignInStandIn.signIn(again, profile);
        AppHost.waitFor(() -> {
            AppHost.passTime(1);
            return shadowOf(again).peekNextStartedActivity() != null;
        });
        AppHost.follow(again, MainActivity.class);
        assertEquals(user.id, MoovzBaseActivity.mPreferenceManager.getString("uid", ""));
    }

    @Test
    public void profilePhotoIsPickedCroppedAndUploaded() throws Exception {
        BackendServer server = AppHost.server();
        MainActivity main = AppHost.signIn("j1.photo@example.com", "secret1", "J1Photo");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                "android.permission.READ_MEDIA_IMAGES");
        main.findViewById(R.id.ab_profile).performClick();
        ProfileMyActivity profile = AppHost.follow(main, ProfileMyActivity.class);
        AppHost.waitFor(() -> profile.findViewById(R.id.profilemy_edit_image) != null);
        profile.findViewById(R.id.profilemy_edit_image).performClick();
        UserImageActivity pick = AppHost.follow(profile, UserImageActivity.class);

        // the gallery hands back a picture; the cropper makes it square
        pick.findViewById(R.id.userimage_gallery).performClick();
        // The gallery button starts a GET_CONTENT chooser for a result, which is answered below
        // with a file URI.
        Intent chooser = shadowOf(pick).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        // A 640 by 480 picture is not square, so the cropper has work to do.
        shadowOf(pick).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(640, 480))));
        // A one-element array lets the lambda record the crop intent, because captured locals must
        // be effectively final.
        Intent[] started = new Intent[1];
        // Each poll consumes one started-for-result intent until the cropper's appears.
        AppHost.waitFor(() -> {
            org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(pick).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null
                    && next.intent.getComponent().getClassName().equals(CropImageActivity.class.getName())) {
                started[0] = next.intent;
            }
            return started[0] != null;
        });
        Intent cropIntent = started[0];
        // The cropper is only created, and its preset result is passed back to the picker
        // unchanged.
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).create().get();
        shadowOf(pick).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        // Started intents are discarded until the next one is the validation screen.
        while (shadowOf(pick).peekNextStartedActivity().getComponent() == null || !shadowOf(pick)
                .peekNextStartedActivity().getComponent().getClassName().equals(UserImageValidateActivity.class.getName())) {
            shadowOf(pick).getNextStartedActivity();
        }
        UserImageValidateActivity preview = AppHost.follow(pick, UserImageValidateActivity.class);

        preview.findViewById(R.id.userimagevalidate_letmein).performClick();
        Store.User user = server.findUserByEmail("j1.photo@example.com");
        // The upload is done once the server has set a picture id on the user.
        AppHost.waitFor(() -> !user.pictureId.isEmpty());
        AppHost.waitFor(preview::isFinishing);
        assertEquals(user.pictureId, MoovzBaseActivity.mPreferenceManager.getString("picture_id", ""));
        // The picture must be served under the user's id and the new picture id.
        String served = SignInJobsTest.fetch(server.baseUrl() + "/media/" + user.id + "/profile/" + user.pictureId + ".jpg");
        assertFalse(served.isEmpty());
    }

    /** S1: the app's own register and login calls against the running server. */
    @Test
    public void dataManagerRegisterThenLoginAndWrongPassword() throws Exception {
        BackendServer server = AppHost.server();
        // No screen is opened, so the process is started by hand before DataManager is used.
        AppHost.startProcess();
        DataManager data = DataManager.getInstance(RuntimeEnvironment.getApplication());
        Recorder recorder = new Recorder();
        // The default EventBus is process-wide, so the recorder is unregistered in finally to keep
        // it from seeing later tests' events.
        EventBus.getDefault().register(recorder);
        try {
            data.requestCaptcha();
            AppHost.waitFor(() -> !recorder.captchas.isEmpty());
            Captcha captcha = recorder.captchas.get(0);
            // The captcha's secret selects the matching answer, and both go with the request. The
            // later checks show that GB and orientation 5 are stored in preferences.
            data.requestRegister("j1.s1@example.com", "J1Sone", "secret12", "GB", "5019",
                    server.captchaAnswer(captcha.getSecret()), captcha.getSecret(), 2, 5, false, -1, new Date(0));
            // A value of 0 accepts a success event with any enum value.
            AppHost.waitFor(() -> recorder.has(SystemEvent.SIGNIN_SUCCESS, 0));
            Store.User user = server.findUserByEmail("j1.s1@example.com");
            assertNotNull(user);
            assertEquals(user.id, data.getPreferenceManager().getString("uid", ""));
            assertEquals("J1Sone", data.getPreferenceManager().getString("user_nickname", ""));
            assertEquals("GB", data.getPreferenceManager().getString("country_code", ""));
            assertEquals(5, data.getPreferenceManager().getInt("my_orientation", 0));

            data.requestLogin("j1.s1@example.com", "not-the-password");
            // data.status 2: the wrong credentials message of LogInActivity
            AppHost.waitFor(() -> recorder.has(SystemEvent.SIGNIN_FAILURE, 2));
        } finally {
            EventBus.getDefault().unregister(recorder);
        }
    }

    // ---- helpers

    public static class Recorder {
        /**
         * Events can be added from whichever thread posts them while waitFor reads; copy-on-write
         * lists allow that without locking.
         */
        final List<Captcha> captchas = new CopyOnWriteArrayList<>();
        final List<SystemEvent> events = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onCaptcha(Captcha captcha) {
            captchas.add(captcha);
        }

        @Subscribe
        public void onEvent(SystemEvent event) {
            events.add(event);
        }

        boolean has(short event, int value) {
            for (SystemEvent e : events) {
                // value 0 acts as a wildcard for the enum value; any other value must match
                // exactly.
                if (e.getEvent() == event && (value == 0 || e.getEnumValue() == value)) {
                    return true;
                }
            }
            return false;
        }
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The location page: the device's country (United States), California, then the first city. */
    private static void chooseLocation(Activity activity) {
        AppHost.passTime(1);
        Spinner country = activity.findViewById(R.id.location_country);
        for (int i = 0; i < country.getAdapter().getCount(); i++) {
            // A selection is made only when the US entry is not already chosen, so a repeat
            // selection does not trigger another reload.
            if ("US".equals(((Country) country.getAdapter().getItem(i)).getCode()) && country.getSelectedItemPosition() != i) {
                country.setSelection(i);
                AppHost.passTime(1);
            }
        }
        Spinner state = activity.findViewById(R.id.location_state);
        // More than one entry means the states have loaded beyond the blank first one.
        AppHost.waitFor(() -> state.getAdapter() != null && state.getAdapter().getCount() > 1);
        // the cities of the blank first state come first: California's list must be the last to arrive
        Spinner city = activity.findViewById(R.id.location_city);
        AppHost.waitFor(() -> city.getAdapter() != null && city.getAdapter().getCount() > 1);
        // The current adapter is kept so the wait below can tell when California's cities replace
        // the first state's list.
        android.widget.SpinnerAdapter before = city.getAdapter();
        for (int i = 0; i < state.getAdapter().getCount(); i++) {
            // State entries are read as Country items; the loop selects the entry named
            // California.
            if ("California".equals(((Country) state.getAdapter().getItem(i)).getName())) {
                state.setSelection(i);
            }
        }
        AppHost.waitFor(() -> city.getAdapter() != before && city.getAdapter().getCount() > 1);
        // The first city sits at position 1 of the loaded list.
        assertEquals("Los Angeles", ((City) city.getAdapter().getItem(1)).getName());
        city.setSelection(1);
        AppHost.passTime(1);
        activity.findViewById(R.id.location_continue).performClick();
        AppHost.passTime(1);
    }

    private static void chooseBirthday(Activity activity, int year) {
        activity.findViewById(R.id.userbirthday_birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 4 is May and the date set is 17 May of the given
        // year.
        picker.updateDate(year, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.passTime(1);
        activity.findViewById(R.id.userbirthday_continue).performClick();
        AppHost.passTime(1);
    }

    private static File picture(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // PNG is lossless, so the quality value 100 has no effect, and the solid colour gives the
        // cropper a readable image.
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        // The file name is fixed, so each call overwrites the previous picture in the cache
        // directory.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery-photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
