package com.fentenex.moovz.moovz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import air.com.interactech.moovz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.BackendServer;
import stubserver.Store;

/** J6: people around me and who viewed my profile, another user's profile, my own profile. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {



    @Test
    public void myOwnProfileFromTheToolbarWithFollowersAndBlockedLists() throws Exception {
        BackendServer server = AppHost.server();
        Store.User me = server.addUser("j6mine@example.com", "secret12", "J6Mine");
        me.about = "About J6Mine";
        Store.User fan = server.addUser("j6minefan@example.com", "secret12", "J6MineFan");
        fan.following.add(me.id);
        me.followers.add(fan.id);
        me.blocked.add(server.addUser("j6pest@example.com", "secret12", "J6Pest").id);

        MainActivity main = AppHost.signIn("j6mine@example.com", "secret12", "J6Mine");
        main.findViewById(R.id.ab_profile).performClick();
        ProfileMyActivity mine = AppHost.follow(main, ProfileMyActivity.class);
        AppHost.waitFor(() -> AppHost.texts(mine).contains("About J6Mine"));
        assertTrue(AppHost.texts(mine).contains("J6Mine"));
        assertTrue(AppHost.texts(mine).contains("1\n" + mine.getString(R.string.followers)));

        mine.findViewById(R.id.profilemy_followers).performClick();
        AppHost.waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("J6MineFan"));
        ShadowDialog.getLatestDialog().dismiss();

        mine.findViewById(R.id.profilemy_settings).performClick();
        ProfileSettingsActivity settings = AppHost.follow(mine, ProfileSettingsActivity.class);
        settings.findViewById(R.id.profilesettings_appsettings_blocked_title).performClick();
        AppHost.waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("J6Pest"));
    }


    @Test
    public void aProfileScreenWithoutAUserCloses() throws Exception {
        MainActivity main = AppHost.signIn("j6empty@example.com", "secret12", "J6Empty");
        ProfileActivity profile = AppHost.show(Robolectric.buildActivity(ProfileActivity.class,
                new Intent(main, ProfileActivity.class))).get();
        assertTrue(profile.isFinishing());
    }

    /** Signs in, tells where the device is, and opens the People tab. */
    private static MainActivity openPeople(String email, String nickname) throws Exception {
        MainActivity main = AppHost.signIn(email, "secret12", nickname);
        AppHost.locate(32.08, 34.78);
        main.findViewById(R.id.main_bottom_navigation_people).performClick();
        AppHost.passTime(11);
        return main;
    }

    private static java.util.List<String> texts(Dialog dialog) {
        return dialog == null ? new java.util.ArrayList<>() : AppHost.texts(dialog.getWindow().getDecorView());
    }

    private static void assertStarted(Activity from, Class<?> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
    }

    /** The visible text view showing exactly this text. */
    static TextView text(View root, String text) {
        if (root.getVisibility() == View.VISIBLE && root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof android.view.ViewGroup && root.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((android.view.ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The list row (child of a RecyclerView) that shows the text. */
    static View row(Activity activity, String text) {
        View view = text(activity.getWindow().getDecorView(), text);
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Clicks the view, or the nearest enclosing view that takes clicks. */
    static void click(View view) {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    static View firstClickable(View root) {
        if (root.hasOnClickListeners()) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                View found = firstClickable(((android.view.ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
