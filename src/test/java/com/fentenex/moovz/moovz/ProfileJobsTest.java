/*
 * Robolectric tests that drive the People tab, other users' profiles and the user's own profile
 * against the stub back end, then check both the screens and the store's user records. Each test
 * seeds users through BackendServer and Store.User and signs in through AppHost. openPeople and
 * openProfile then walk the app's own path: People grid, then profile, with the covered screen
 * paused by away. The text, row, click and firstClickable helpers find views by their shown text
 * or by their click listeners, so the tests need no item positions. The store's user objects are
 * shared with the back end, so the tests read follows, blocks and views straight from their
 * fields.
 */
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

    // Each test that lists people around the user stands at its own place, hundreds of kilometres from the others':
    // the back end of one JVM keeps the users of every test, nearest first, so a shared place would fill the top of
    // the grid with the users of the tests run before.
    private static final double PEOPLE_LAT = 47.37, PEOPLE_LON = 8.54;
    private static final double PROFILE_LAT = 48.85, PROFILE_LON = 2.35;
    private static final double ACTIONS_LAT = 41.39, ACTIONS_LON = 2.17;
    private static final double BLOCK_LAT = 40.71, BLOCK_LON = -74.0;

    @Test
    public void peopleAroundMeUnderMyViewersWithFollowAndTheirScreens() throws Exception {
        BackendServer server = AppHost.server();
        Store.User me = server.addUser("j6people@example.com", "secret12", "J6People");
        near("j6near@example.com", "J6Near", PEOPLE_LAT, PEOPLE_LON);
        Store.User viewer = near("j6viewer@example.com", "J6Viewer", PEOPLE_LAT, PEOPLE_LON);
        // Records the viewer as having looked at my profile five minutes ago, so the viewers strip
        // has one real entry to show.
        me.profileViews.put(viewer.id, System.currentTimeMillis() - 5 * 60000L);

        MainActivity main = openPeople("j6people@example.com", "J6People", PEOPLE_LAT, PEOPLE_LON);
        // the strip of viewers (the newest first, then the tips) above the grid; each list comes with its own answer
        RecyclerView viewers = main.findViewById(R.id.aroundme_profile_viewers);
        // Both lists come from separate answers, so the test waits for the grid's nearby user and
        // the strip's viewer together rather than assuming one implies the other.
        AppHost.waitFor(() -> AppHost.texts(main).contains("J6Near") && text(viewers, "J6Viewer") != null);
        // near() places users 0.0009 degrees of latitude north, and at about 111 km per degree
        // that is about 0.1 km, which is the distance the grid shows.
        assertTrue(AppHost.texts(main).contains("0.1 km"));
        // The viewer is the only real view and the newest, so it is the strip's first child,
        // before any tips.
        TextView follow = viewers.getChildAt(0).findViewById(R.id.profileviews_thumb_follow);
        follow.performClick();
        // The follow is checked in the store first and only then in the label, because the label
        // is expected to change once the answer arrives.
        AppHost.waitFor(() -> me.following.contains(viewer.id));
        assertEquals(main.getString(R.string.following_lowercase), follow.getText().toString());

        main.findViewById(R.id.aroundme_profile_viewers_showall).performClick();
        // Pauses the main screen before reading the next started screen, matching what the system
        // does when another screen covers it.
        away(main);
        ProfileViewsActivity views = AppHost.follow(main, ProfileViewsActivity.class);
        AppHost.waitFor(() -> AppHost.texts(views).contains("J6Viewer"));
        away(views);

        // declared in the manifest, started by nothing in the app: started as the system would
        AroundMeUserListActivity list = AppHost.show(Robolectric.buildActivity(AroundMeUserListActivity.class,
                new Intent(main, AroundMeUserListActivity.class))).get();
        AppHost.waitFor(() -> AppHost.texts(list).contains("J6Near") && AppHost.texts(list).contains("J6Viewer"));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "h1500dp")
    public void anotherUsersProfileWithPicturesStoriesPostsChatAndItsLists() throws Exception {
        BackendServer server = AppHost.server();
        Store.User other = near("j6other@example.com", "J6Other", PROFILE_LAT, PROFILE_LON);
        other.about = "Loves hiking";
        other.pictureId = "j6otherpic";
        Store.User fan = server.addUser("j6fan@example.com", "secret12", "J6Fan");
        server.addFollow(fan, other);
        server.addFollow(other, server.addUser("j6idol@example.com", "secret12", "J6Idol"));
        // The fan loves the post, so its like list later has a known name to wait for.
        server.addPost(other, "Hello from J6Other").loves.add(fan.id);
        // Adds a story for the profile's stories strip.
        server.addStory(other, 3600000L);

        ProfileActivity profile = openProfile("j6visitor@example.com", "J6Visitor", "J6Other", PROFILE_LAT, PROFILE_LON);
        AppHost.waitFor(() -> AppHost.texts(profile).contains("Hello from J6Other"));
        assertTrue(AppHost.texts(profile).contains("Loves hiking"));
        assertTrue("my look leaves a trace", other.profileViews.containsKey(server.findUserByEmail("j6visitor@example.com").id));

        profile.findViewById(R.id.profile_followers_num).performClick();
        // Each list opens as a dialog, and it is dismissed before the next click so that
        // getLatestDialog then returns the new one.
        AppHost.waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("J6Fan"));
        ShadowDialog.getLatestDialog().dismiss();
        profile.findViewById(R.id.profile_following_num).performClick();
        AppHost.waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("J6Idol"));
        ShadowDialog.getLatestDialog().dismiss();
        // row() climbs from the post's text to its list row, so that the like button of that very
        // post is clicked.
        row(profile, "Hello from J6Other").findViewById(R.id.feeditem_like_text).performClick();
        AppHost.waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("J6Fan"));
        ShadowDialog.getLatestDialog().dismiss();

        RecyclerView pictures = profile.findViewById(R.id.profile_photos_gallery);
        AppHost.waitFor(() -> pictures.getChildCount() > 0);
        // The gallery item may put its listener on an inner view, so the first view with a
        // listener inside the first child is clicked.
        click(firstClickable(pictures.getChildAt(0)));
        // Only the started intent is checked; the picture, story and chat screens are not created.
        assertStarted(profile, PicturesDisplayActivity.class);
        RecyclerView stories = profile.findViewById(R.id.profile_stories_recycler);
        AppHost.waitFor(() -> stories.getChildCount() > 0);
        stories.getChildAt(0).performClick();
        assertStarted(profile, StoryViewActivity.class);
        profile.findViewById(R.id.profile_top_chat).performClick();
        assertStarted(profile, ChatActivity.class);
    }

    @Test
    public void followUnfollowAndHideMyTraceOnAnotherUsersProfile() throws Exception {
        Store.User other = near("j6star@example.com", "J6Star", ACTIONS_LAT, ACTIONS_LON);
        ProfileActivity profile = openProfile("j6follower@example.com", "J6Follower", "J6Star", ACTIONS_LAT, ACTIONS_LON);
        Store.User me = AppHost.server().findUserByEmail("j6follower@example.com");
        TextView follow = profile.findViewById(R.id.profile_top_follow);

        follow.performClick();
        // The condition waits for the follow in the store and for the button label, so the second
        // click cannot run before the first answer has updated the button.
        AppHost.waitFor(() -> other.followers.contains(me.id)
                && follow.getText().toString().equals(profile.getString(R.string.following_lowercase)));
        assertTrue(me.following.contains(other.id));
        follow.performClick();
        AppHost.waitFor(() -> !other.followers.contains(me.id)
                && follow.getText().toString().equals(profile.getString(R.string.follow)));

        // Hiding my trace must remove the view that opening the profile had just recorded, and
        // mark the user as hidden for me.
        profile.findViewById(R.id.profile_tracks).performClick();
        AppHost.waitFor(() -> me.hiddenTraces.contains(other.id));
        assertFalse(other.profileViews.containsKey(me.id));
    }

    @Test
    public void blockingEndsTheFollowsBothWaysAndRemovesTheUserFromAroundMe() throws Exception {
        BackendServer server = AppHost.server();
        Store.User pest = near("j6pesty@example.com", "J6Pesty", BLOCK_LAT, BLOCK_LON);
        near("j6bystander@example.com", "J6Bystander", BLOCK_LAT, BLOCK_LON);
        Store.User me = server.addUser("j6blocker@example.com", "secret12", "J6Blocker");
        // Follows are set up both ways so the test can show that blocking ends each direction.
        server.addFollow(me, pest);
        server.addFollow(pest, me);

        ProfileActivity profile = openProfile("j6blocker@example.com", "J6Blocker", "J6Pesty", BLOCK_LAT, BLOCK_LON);
        // Blocking is reached through the options menu, not a view, so the shadow clicks the menu
        // item directly.
        shadowOf(profile).clickMenuItem(R.id.menu_block_user);
        View unblock = profile.findViewById(R.id.profile_top_blocked);
        AppHost.waitFor(() -> me.blocked.contains(pest.id) && unblock.getVisibility() == View.VISIBLE);
        assertFalse(me.following.contains(pest.id) || me.followers.contains(pest.id));
        assertFalse(pest.following.contains(me.id) || pest.followers.contains(me.id));

        AroundMeUserListActivity list = AppHost.show(Robolectric.buildActivity(AroundMeUserListActivity.class,
                new Intent(profile, AroundMeUserListActivity.class))).get();
        // Waiting for the bystander first proves the list has loaded, so the absence of the
        // blocked user below is not just an empty list.
        AppHost.waitFor(() -> AppHost.texts(list).contains("J6Bystander"));
        assertFalse(AppHost.texts(list).contains("J6Pesty"));

        // The blocked banner itself serves as the unblock control.
        unblock.performClick();
        AppHost.waitFor(() -> !me.blocked.contains(pest.id));
    }

    @Test
    public void myOwnProfileFromTheToolbarWithFollowersAndBlockedLists() throws Exception {
        BackendServer server = AppHost.server();
        Store.User me = server.addUser("j6mine@example.com", "secret12", "J6Mine");
        me.about = "About J6Mine";
        Store.User fan = server.addUser("j6minefan@example.com", "secret12", "J6MineFan");
        // The follow is written into both users' sets, so my follower count and follower list both
        // show the fan.
        fan.following.add(me.id);
        me.followers.add(fan.id);
        me.blocked.add(server.addUser("j6pest@example.com", "secret12", "J6Pest").id);

        MainActivity main = AppHost.signIn("j6mine@example.com", "secret12", "J6Mine");
        main.findViewById(R.id.ab_profile).performClick();
        ProfileMyActivity mine = AppHost.follow(main, ProfileMyActivity.class);
        AppHost.waitFor(() -> AppHost.texts(mine).contains("About J6Mine"));
        assertTrue(AppHost.texts(mine).contains("J6Mine"));
        // The count and its label share one text view, joined by a newline; the single fan gives
        // "1".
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
        // Started with no user in the intent, the profile screen is expected to finish at once.
        ProfileActivity profile = AppHost.show(Robolectric.buildActivity(ProfileActivity.class,
                new Intent(main, ProfileActivity.class))).get();
        assertTrue(profile.isFinishing());
    }

    /** A user about 0.1 km from the given place. */
    static Store.User near(String email, String nickname, double latitude, double longitude) throws Exception {
        Store.User user = AppHost.server().addUser(email, "secret12", nickname);
        // Adding 0.0009 degrees of latitude keeps each user about 0.1 km from the given place
        // whatever its longitude.
        user.latitude = latitude + 0.0009;
        user.longitude = longitude;
        return user;
    }

    /**
     * Signs in, tells where the device is, and opens the People tab, which waits for the next location fix: the fix
     * comes when that wait runs out (the device reports no new one), then the lists are asked for.
     */
    static MainActivity openPeople(String email, String nickname, double latitude, double longitude) throws Exception {
        MainActivity main = AppHost.signIn(email, "secret12", nickname);
        AppHost.locate(latitude, longitude);
        main.findViewById(R.id.main_bottom_navigation_people).performClick();
        AppHost.passTime(11);
        return main;
    }

    /** Opens People at the place and, from the grid, the profile of the user with this nickname. */
    static ProfileActivity openProfile(String email, String nickname, String other, double latitude, double longitude)
            throws Exception {
        MainActivity main = openPeople(email, nickname, latitude, longitude);
        // The grid is searched by exact visible text, so this waits until the other user's tile is
        // shown.
        AppHost.waitFor(() -> text(main.getWindow().getDecorView(), other) != null);
        click(text(main.getWindow().getDecorView(), other));
        away(main);
        ProfileActivity profile = AppHost.follow(main, ProfileActivity.class);
        // The follow button being shown marks the profile as loaded as another user's, not just
        // titled.
        AppHost.waitFor(() -> AppHost.texts(profile).contains(other) && profile.findViewById(R.id.profile_top_follow).isShown());
        return profile;
    }

    /** A screen that another covers is paused, as the system does. */
    static void away(Activity activity) {
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
    }

    /**
     * A missing dialog gives an empty list, so wait conditions stay false until a dialog exists
     * instead of failing.
     */
    private static java.util.List<String> texts(Dialog dialog) {
        return dialog == null ? new java.util.ArrayList<>() : AppHost.texts(dialog.getWindow().getDecorView());
    }

    private static void assertStarted(Activity from, Class<?> expected) {
        // getNextStartedActivity removes the intent it returns, so each call checks the next
        // screen started in order.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
    }

    /** The visible text view showing exactly this text. */
    static TextView text(View root, String text) {
        // A hidden view is never matched, and the ViewGroup branch also skips hidden containers,
        // so a whole invisible subtree is passed over; the search is depth first and returns the
        // first match.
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
        // If no visible view shows the text, view is null here and the loop throws
        // NullPointerException, which fails the test.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Clicks the view, or the nearest enclosing view that takes clicks. */
    static void click(View view) {
        // Climbs the parents until one has a click listener, as a touch on that spot would reach
        // it.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /**
     * Depth-first search for the first view, the root included, that has a click listener; returns
     * null when none has.
     */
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
