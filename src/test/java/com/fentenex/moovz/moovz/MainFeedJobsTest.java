/*
 * Drives the app's main screen under Robolectric against the stub back end. Each test adds users,
 * follows and posts to the BackendServer store, signs in through AppHost, clicks real views, and
 * then waits for the store or the screen to show the expected change. The private helpers find
 * rows in the home feed's RecyclerView by scrolling it one position at a time, open a row's popup
 * menu, trigger the swipe refresh, and pop started activities from the Robolectric shadow queue.
 * Time moves only through AppHost.passTime.
 */
package com.fentenex.moovz.moovz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import air.com.interactech.moovz.R;

import com.fentenex.moovz.managers.PreferenceManager;
import com.fentenex.moovz.model.FeedItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubserver.BackendServer;
import stubserver.Store;

/** J2: the main screen after login, the home feed with its suggestions, and the post actions, against the replacement back end. */
@RunWith(RobolectricTestRunner.class)
public class MainFeedJobsTest {

    /** Where the users of these tests are: far from each other and from the users of other tests, so that their posts stay out of each other's home feeds. */
    private static final double LAT = -41.29;
    private static final double LON = 174.78;

    /**
     * Covers the bottom tabs, the toolbar buttons, incoming intents and the unread badge. Each
     * click that starts a screen is checked through next(), which consumes that start, so a click
     * that starts nothing fails with "nothing started".
     */
    @Test
    public void mainScreenTabsToolbarPollingLinksAndNotifications() throws Exception {
        BackendServer server = AppHost.server();
        Store.User me = server.addUser("j2main@example.com", "secret12", "J2Main");
        Store.User fan = server.addUser("j2fan@example.com", "secret12", "J2Fan");
        MainActivity main = AppHost.signIn("j2main@example.com", "secret12", "J2Main");

        // PullUpdates: a new follower is an unread notification, shown at the next poll
        server.addFollow(fan, me);
        // The wait is read from the j2.poll system property and is 31 seconds when the property is
        // not set. It must reach past the app's next poll for the badge to show the one unread
        // follow.
        AppHost.passTime(Integer.getInteger("j2.poll", 31));
        TextView badge = main.findViewById(R.id.ab_notification_badge);
        AppHost.waitFor(() -> badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString()));

        // the tabs
        ViewPager pager = main.findViewById(R.id.main_view_pager);
        main.findViewById(R.id.main_bottom_navigation_discover).performClick();
        assertEquals(1, pager.getCurrentItem());
        // The create button does not change the page, and its target depends on the page showing.
        // With page 1 (discover) it starts PostActivity; with page 3 (stories) below, the same
        // button starts StoryCreateActivity.
        main.findViewById(R.id.main_bottom_navigation_create).performClick();
        assertEquals(PostActivity.class.getName(), next(main).getComponent().getClassName());
        main.findViewById(R.id.main_bottom_navigation_stories).performClick();
        assertEquals(3, pager.getCurrentItem());
        main.findViewById(R.id.main_bottom_navigation_create).performClick();
        assertEquals(StoryCreateActivity.class.getName(), next(main).getComponent().getClassName());
        main.findViewById(R.id.main_bottom_navigation_people).performClick();
        assertEquals(4, pager.getCurrentItem());
        main.findViewById(R.id.main_bottom_navigation_feed).performClick();
        assertEquals(0, pager.getCurrentItem());

        // the toolbar
        int[] buttons = {R.id.ab_profile, R.id.ab_search, R.id.ab_notification, R.id.ab_conversations, R.id.ab_invite, R.id.ab_games};
        // The two arrays pair by index: the toolbar button at position i must start the screen at
        // position i, so both need the same order and length.
        Class<?>[] screens = {ProfileMyActivity.class, SearchActivity.class, NotificationsActivity.class,
                ConversationsActivity.class, InviteActivity.class, GamesActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), next(main).getComponent().getClassName());
        }

        // a moovz:// link, shared text and a shared picture, a notification's Type
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("moovz://profile?id=" + fan.id)));
        Intent profile = next(main);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(fan.id, ((com.fentenex.moovz.model.ProfileItem) profile.getSerializableExtra("Profile")).getUserId());
        main.onNewIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "J2 shared text"));
        assertEquals("J2 shared text", next(main).getStringExtra("text"));
        // The test checks only that PostActivity receives this URI unchanged as its intent data.
        Uri picture = Uri.parse("content://media/external/images/1");
        main.onNewIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, picture));
        Intent post = next(main);
        assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(picture, post.getData());
        // This intent has the same shape that a tray notification opens: NotificationJobsTest
        // expects Type 9 for a traces push. Here Type 9 must lead to ProfileViewsActivity.
        main.onNewIntent(new Intent(main, MainActivity.class).putExtra("Type", 9));
        assertEquals(ProfileViewsActivity.class.getName(), next(main).getComponent().getClassName());

        // GetUpdatedLoginParameters2 on the next start counts the login
        int logins = me.loginCount;
        AppHost.launch();
        AppHost.waitFor(() -> me.loginCount == logins + 1);
    }

    /**
     * Twelve followed posts meet a first page of ten. The first page shows posts 0 to 9, scrolling
     * to its end loads 10 and 11, and newer posts arrive at the timed refresh with a notice naming
     * their count.
     */
    @Test
    public void homeFeedPagesNewPostsNoticeAndPullToRefresh() throws Exception {
        BackendServer server = AppHost.server();
        Store.User me = server.addUser("j2home@example.com", "secret12", "J2Home");
        Store.User author = server.addUser("j2author@example.com", "secret12", "J2Author");
        server.addFollow(me, author);
        // The third argument grows with i. The test expects post 0 on the first page and post 10
        // off it, so a lower i sorts nearer the top of the feed.
        for (int i = 0; i < 12; i++) {
            server.addPost(author, "J2 home post " + i, 60 + i);
        }
        MainActivity main = signIn("j2home@example.com", "J2Home", -45.87, 170.50);
        AppHost.waitFor(() -> posts(main).contains("J2 home post 0"));
        // posts() counts only items that have a description, so these ten are ten post texts;
        // items without text would not be counted.
        assertEquals(10, posts(main).size());
        assertFalse(posts(main).contains("J2 home post 10"));

        // older pages when the list is scrolled to its end
        assertNotNull(row(main, "J2 home post 9"));
        AppHost.waitFor(() -> posts(main).contains("J2 home post 11"));
        assertNotNull(row(main, "J2 home post 11"));

        // newer items at the next refresh, with the notice
        server.addPost(author, "J2 fresh post 2", 0);
        server.addPost(author, "J2 fresh post", 0);
        // Two posts were added, so the notice reads "2 " followed by the app's new_posts string.
        String notice = "2 " + main.getString(R.string.new_posts);
        // Advancing one second per check, instead of one long jump, keeps some check inside the
        // short time the notice stays on screen.
        AppHost.waitFor(() -> {
            AppHost.passTime(1); // the refresh comes within 60 s; its notice hides itself 3 s after it shows
            return AppHost.texts(main).contains(notice);
        });
        assertEquals("J2 fresh post", posts(main).get(0));

        // pull to refresh: the first page again
        pull(main);
        AppHost.waitFor(() -> !posts(main).contains("J2 home post 11"));
        assertEquals("J2 fresh post", posts(main).get(0));

        // share a post with a comment: the next refresh brings the share, and the post stays as it was
        row(main, "J2 home post 0").findViewById(R.id.feeditem_repostbottom_icon).performClick();
        PostShareActivity share = AppHost.follow(main, PostShareActivity.class);
        ((TextView) share.findViewById(R.id.post_et)).setText("J2 my share");
        share.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_action1).performClick();
        AppHost.waitFor(() -> server.postsBy(me).size() == 1);
        // Sixty-one seconds passes the refresh interval, which brings the share to index 0 while
        // post 0 stays in the list.
        AppHost.passTime(61);
        AppHost.waitFor(() -> posts(main).indexOf("J2 my share") == 0);
        assertTrue(posts(main).contains("J2 home post 0"));
    }

    /**
     * Suggestions are tested on the follow graph built here. Me follows friend; friend follows
     * star and extra; star also follows extra. Friend owns an open group and has one post.
     */
    @Test
    public void feedSuggestionsAndSuggestedUserGrid() throws Exception {
        BackendServer server = AppHost.server();
        Store.User me = server.addUser("j2sugg@example.com", "secret12", "J2Sugg");
        Store.User friend = server.addUser("j2friend@example.com", "secret12", "J2Friend");
        Store.User star = server.addUser("j2star@example.com", "secret12", "J2Star");
        Store.User extra = server.addUser("j2extra@example.com", "secret12", "J2Extra");
        server.addFollow(me, friend);
        server.addFollow(friend, star);
        server.addFollow(friend, extra);
        server.addFollow(star, extra);
        Store.Group group = server.addGroup(friend, "J2 Open Group", false);
        server.addPost(friend, "J2 friend post", 5);
        // each start and each pull switch between group and people suggestions: this start is the groups' turn
        PreferenceManager.getInstance(RuntimeEnvironment.getApplication()).setBoolean(PreferenceManager.PREF_SUGGESTED_TYPE_PROFILE, false);
        MainActivity main = signIn("j2sugg@example.com", "J2Sugg", -37.79, 175.28);

        // the group suggestion row; its card joins the group
        View groupCell = find(row(main, "J2 Open Group"), "J2 Open Group");
        while (!groupCell.hasOnClickListeners()) {
            groupCell = (View) groupCell.getParent();
        }
        groupCell.performClick();
        // The click shows a dialog card. getLatestDialog returns the most recent dialog, which
        // must be that card naming the group.
        Dialog card = ShadowDialog.getLatestDialog();
        assertTrue(AppHost.texts(card.getWindow().getDecorView()).contains("J2 Open Group"));
        // The group was created with the last argument false, and joining from the card makes me a
        // member directly. The closed group in the post-actions test gets a join request instead.
        card.findViewById(R.id.dialog_group_join).performClick();
        AppHost.waitFor(() -> group.members.contains(me.id));

        // after a pull the row suggests profiles: follow one, dismiss another
        pull(main);
        // cell() climbs from each nickname to the cell that holds both the cancel and the follow
        // button. Cancelling is recorded on the back end as a hidden suggestion for me.
        cell(main, "J2Extra").findViewById(R.id.profilesuggestion_thumb_cancel).performClick();
        AppHost.waitFor(() -> me.hiddenSuggestions.contains(extra.id));
        cell(main, "J2Star").findViewById(R.id.profilesuggestion_thumb_follow).performClick();
        AppHost.waitFor(() -> me.following.contains(star.id));

        // the banner opens the grid of suggested users, where one more is followed
        Store.User next = server.addUser("j2grid@example.com", "secret12", "J2Grid");
        server.addFollow(friend, next);
        RecyclerView list = main.findViewById(R.id.feed_recyclerview);
        // The list goes back to its top and one second passes, so that the banner view is laid out
        // and showing when it is clicked.
        list.scrollToPosition(0);
        AppHost.passTime(1);
        main.findViewById(R.id.feed_banner_image).performClick();
        SuggestedUserListActivity grid = AppHost.follow(main, SuggestedUserListActivity.class);
        AppHost.waitFor(() -> find(grid.findViewById(R.id.guys_gridview), "J2Grid") != null);
        View gridCell = find(grid.findViewById(R.id.guys_gridview), "J2Grid");
        // The grid's text view is nested inside its cell. The climb stops at the first ancestor
        // that contains the follow button.
        while (gridCell.findViewById(R.id.profilesuggestion_thumb_follow) == null) {
            gridCell = (View) gridCell.getParent();
        }
        gridCell.findViewById(R.id.profilesuggestion_thumb_follow).performClick();
        AppHost.waitFor(() -> me.following.contains(next.id));
    }

    /**
     * One sign-in covers the post actions on a set of posts by a nearby author: a post with a
     * comment, the quiz post, an invitation to a closed group, a post tagging me, my own post, and
     * fan's post pointing at mine through sharedId.
     */
    @Test
    public void postActionsWithTheirCommentAndShareRows() throws Exception {
        BackendServer server = AppHost.server();
        Store.User me = server.addUser("j2actor@example.com", "secret12", "J2Actor");
        Store.User author = server.addUser("j2poster@example.com", "secret12", "J2Poster");
        Store.User fan = server.addUser("j2commenter@example.com", "secret12", "J2Commenter");
        author.latitude = fan.latitude = LAT; // around me
        author.longitude = fan.longitude = LON;
        Store.Post hello = server.addPost(author, "J2 hello #j2tag", 1);
        // There is one comment on hello, which is why the comment count on its row must read "1".
        Store.Comment comment = server.addComment(fan, hello, "J2 nice one");
        Store.Post quiz = server.addPost(author, "J2 quiz", 2);
        // The test relies on the rows these raw media types produce: answer rows here, a join
        // button for 17, and fan's post showing inside my post's row for 11.
        quiz.mediaType = 19;
        quiz.quizAnswers.add("J2 yes");
        quiz.quizAnswers.add("J2 no");
        Store.Group group = server.addGroup(author, "J2 Closed Group", true);
        Store.Post invite = server.addPost(author, "", 3);
        invite.mediaType = 17;
        invite.groupId = group.id;
        // The description embeds my id and nickname between marker characters. The feed is
        // expected to show it as "J2 hi @J2Actor", the text that the tag-removal step looks the
        // row up by, and removal leaves "J2 hi J2Actor" in the store.
        Store.Post tagged = server.addPost(author, "J2 hi \u2037" + me.id + "\u2063J2Actor\u2034", 4);
        Store.Post mine = server.addPost(me, "J2 my post", 5);
        Store.Post share = server.addPost(fan, "J2 sharing", 6);
        share.mediaType = 11;
        share.sharedId = mine.id;
        // The share count is set by hand, so that my post counts the one share that fan's post
        // represents.
        mine.shares = 1;
        MainActivity main = signIn("j2actor@example.com", "J2Actor", LAT, LON);
        AppHost.waitFor(() -> posts(main).contains("J2 my post"));

        // like, comment count and the comment row (with its like), translate, follow, profile, hashtag, share
        View row = row(main, "J2 hello #j2tag");
        assertEquals("1", ((TextView) row.findViewById(R.id.feeditem_comment_text)).getText().toString());
        row.findViewById(R.id.feeditem_like).performClick();
        AppHost.waitFor(() -> hello.loves.contains(me.id));
        // The comment text's parent is not yet the comment row. The loop climbs until it reaches
        // the view that holds the comment's like button.
        View commentRow = (View) find(row, "J2 nice one").getParent();
        while (commentRow.findViewById(R.id.comment_like) == null) {
            commentRow = (View) commentRow.getParent();
        }
        commentRow.findViewById(R.id.comment_like).performClick();
        AppHost.waitFor(() -> comment.likes.contains(me.id));
        // Tapping the likes count opens a dialog of likers, which must list me after the like
        // above. The dialog is dismissed before the test goes on.
        commentRow.findViewById(R.id.comment_likes_text).performClick();
        AppHost.waitFor(() -> dialogTexts().contains("J2Actor"));
        ShadowDialog.getLatestDialog().dismiss();
        row.findViewById(R.id.feeditem_translate_text).performClick();
        // After translation the row may be bound again. The wait finds it afresh until it shows
        // the see_original label, and the next line replaces the old reference.
        AppHost.waitFor(() -> find(row(main, "J2 hello #j2tag"), main.getString(R.string.see_original)) != null);
        row = row(main, "J2 hello #j2tag");
        row.findViewById(R.id.feeditem_follow).performClick();
        AppHost.waitFor(() -> me.following.contains(author.id));
        row.findViewById(R.id.feeditem_name).performClick();
        assertEquals(ProfileActivity.class.getName(), next(main).getComponent().getClassName());
        // Every clickable span in the description is clicked. The first screen started afterwards
        // must be MomentActivity.
        TextView text = find(row, "J2 hello #j2tag");
        for (ClickableSpan span : ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)) {
            span.onClick(text);
        }
        Intent moment = next(main);
        assertEquals(MomentActivity.class.getName(), moment.getComponent().getClassName());
        row.findViewById(R.id.feeditem_repostbottom_icon).performClick();
        assertEquals(PostShareActivity.class.getName(), next(main).getComponent().getClassName());

        // report the post: the back end keeps the report with its reason and text
        menu(row(main, "J2 hello #j2tag"), R.id.popup_abuse);
        // Collecting the reason labels into a set checks that there are seven distinct, non-empty
        // reasons.
        Dialog report = ShadowDialog.getLatestDialog();
        ViewGroup reasons = report.findViewById(R.id.reportabuse_radiogroup);
        Set<String> labels = new HashSet<>();
        for (int i = 0; i < reasons.getChildCount(); i++) {
            labels.add(((TextView) reasons.getChildAt(i)).getText().toString());
        }
        assertEquals(7, labels.size());
        assertFalse(labels.contains(""));
        // The second radio button must match abuseType 2 in the stored report, together with the
        // reporter, the post, its author and the typed text.
        report.findViewById(R.id.reportabuse_radiobutton2).performClick();
        ((TextView) report.findViewById(R.id.reportabuse_tellusmore)).setText("J2 spam");
        report.findViewById(R.id.reportabuse_report).performClick();
        AppHost.waitFor(() -> server.abuseReports().stream().anyMatch(r -> r.uid.equals(me.id)
                && r.contentId.equals(hello.id) && r.reportedUserId.equals(author.id) && r.abuseType == 2
                && r.text.equals("J2 spam")));

        // quiz vote
        RecyclerView answers = row(main, "J2 yes").findViewById(R.id.feeditem_quiz_recyclerview);
        answers.getChildAt(1).performClick();
        AppHost.waitFor(() -> Integer.valueOf(1).equals(quiz.quizVotes.get(me.id)));

        // join a group from its invitation post
        row(main, "J2 Closed Group", R.id.feeditem_join).findViewById(R.id.feeditem_join).performClick();
        AppHost.waitFor(() -> group.joinRequests.contains(me.id));

        // remove my tag
        menu(row(main, "J2 hi @J2Actor"), R.id.popup_remove_tag);
        AppHost.waitFor(() -> tagged.description.equals("J2 hi J2Actor"));

        // my post: the share row under it, edit, delete
        View mineRow = row(main, "J2 my post");
        // Fan's sharing post appears inside my post's row. Its share count opens a dialog that
        // lists J2Commenter.
        assertNotNull(find(mineRow, "J2 sharing"));
        mineRow.findViewById(R.id.feeditem_repost_text).performClick();
        AppHost.waitFor(() -> dialogTexts().contains("J2Commenter"));
        ShadowDialog.getLatestDialog().dismiss();
        menu(mineRow, R.id.popup_edit);
        Intent edit = next(main);
        assertEquals(PostActivity.class.getName(), edit.getComponent().getClassName());
        // The default false means a missing isEditMode extra fails the check.
        assertTrue(edit.getBooleanExtra("isEditMode", false));
        RecyclerView list = main.findViewById(R.id.feed_recyclerview);
        // The count is read first, so the check can show that the delete removes exactly one row
        // from the adapter at once, before the back end drops the post.
        int rows = list.getAdapter().getItemCount();
        menu(row(main, "J2 my post"), R.id.popup_delete);
        assertEquals(rows - 1, list.getAdapter().getItemCount());
        AppHost.waitFor(() -> server.findPost(mine.id) == null);
    }

    /**
     * Places the neighbour about 1.4 km from where the user signs in. The nearby page, index 2 of
     * the pager, must show the post with that distance.
     */
    @Test
    public void nearbyFeedOnItsPage() throws Exception {
        BackendServer server = AppHost.server();
        server.addUser("j2near@example.com", "secret12", "J2Near");
        Store.User neighbour = server.addUser("j2neighbour@example.com", "secret12", "J2Neighbour");
        neighbour.latitude = -36.85;
        neighbour.longitude = 174.76;
        server.addPost(neighbour, "J2 nearby post", 10);
        MainActivity main = signIn("j2near@example.com", "J2Near", -36.86, 174.77);

        ((ViewPager) main.findViewById(R.id.main_view_pager)).setCurrentItem(2);
        AppHost.passTime(11); // the wait for the next location fix
        RecyclerView nearby = main.findViewById(R.id.aroundme_container);
        // The nearby list is searched directly, because it is a different RecyclerView from the
        // home feed's.
        AppHost.waitFor(() -> rowOrNull(nearby, "J2 nearby post", View.NO_ID) != null);
        // The two points differ by 0.01 degrees in both latitude and longitude. At about 36.9
        // degrees south that is roughly 1.11 km north-south and 0.89 km east-west, or about 1.42
        // km in a straight line, shown as "1.4 km".
        assertNotNull(find(rowOrNull(nearby, "J2 nearby post", View.NO_ID), "1.4 km"));
    }

    /**
     * Signs in through AppHost.signIn without AppHost.locate, so the app has no location. After
     * the 11 s wait the feed stays empty, shows its empty layout and asks for location access,
     * even though a followed author has a post.
     */
    @Test
    public void withoutLocationPermissionTheFeedAsksForItAndALinkWithoutIdOpensNothing() throws Exception {
        BackendServer server = AppHost.server();
        Store.User me = server.addUser("j2noloc@example.com", "secret12", "J2NoLoc");
        Store.User author = server.addUser("j2noloc.author@example.com", "secret12", "J2NoLocAuthor");
        server.addFollow(me, author);
        server.addPost(author, "J2 unseen post", 1);
        MainActivity main = AppHost.signIn("j2noloc@example.com", "secret12", "J2NoLoc");
        AppHost.passTime(11);

        assertEquals(View.VISIBLE, main.findViewById(R.id.feed_listview_empty_lo).getVisibility());
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertTrue(AppHost.texts(ask.getWindow().getDecorView()).contains(main.getString(R.string.see_posts_allow_access_your_location)));
        assertTrue(posts(main).isEmpty());

        // Earlier starts are cleared, so a null from the queue can only mean that the link without
        // an id started nothing.
        shadowOf(main).clearNextStartedActivities();
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("moovz://profile")));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Blocker and near stand 0.01 degrees of longitude from me, about 0.8 km at this latitude.
     * Only near's post may reach the home feed, because blocker has me in its blocked set.
     */
    @Test
    public void homeFeedLeavesOutWhoBlockedMeAndSuggestionsLeaveOutWhomIFollow() throws Exception {
        BackendServer server = AppHost.server();
        Store.User me = server.addUser("j2rules@example.com", "secret12", "J2Rules");
        Store.User near = server.addUser("j2rules.near@example.com", "secret12", "J2RulesNear");
        Store.User blocker = server.addUser("j2rules.blocker@example.com", "secret12", "J2RulesBlocker");
        Store.User followed = server.addUser("j2rules.followed@example.com", "secret12", "J2RulesFollowed");
        near.latitude = blocker.latitude = -43.53;
        near.longitude = blocker.longitude = 172.63;
        blocker.blocked.add(me.id);
        server.addFollow(me, followed);
        server.addPost(blocker, "J2 post of a blocker", 1);
        server.addPost(near, "J2 post from nearby", 2);
        MainActivity main = signIn("j2rules@example.com", "J2Rules", -43.53, 172.64);
        AppHost.waitFor(() -> posts(main).contains("J2 post from nearby"));
        assertFalse(posts(main).contains("J2 post of a blocker"));

        main.findViewById(R.id.feed_banner_image).performClick();
        SuggestedUserListActivity grid = AppHost.follow(main, SuggestedUserListActivity.class);
        AppHost.waitFor(() -> find(grid.findViewById(R.id.guys_gridview), "J2RulesNear") != null);
        assertNull(find(grid.findViewById(R.id.guys_gridview), "J2RulesFollowed"));
        assertNull(find(grid.findViewById(R.id.guys_gridview), "J2RulesBlocker"));
    }

    // ---- helpers

    private static MainActivity signIn(String email, String nickname, double lat, double lon) throws Exception {
        // Sets the device location before sign-in. Tests that call AppHost.signIn directly set no
        // location here.
        AppHost.locate(lat, lon);
        MainActivity main = AppHost.signIn(email, "secret12", nickname);
        AppHost.passTime(11); // the wait for a location fix runs out: the feed loads
        return main;
    }

    /** The screen the activity started last, taken from its queue. */
    private static Intent next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity removes the intent it returns, so each call moves one step along
        // the activities started since the last call.
        assertNotNull("nothing started", intent);
        return intent;
    }

    /** The texts of the home feed's posts, in order. */
    private static List<String> posts(MainActivity main) {
        // Reads the activity's mFeed items, not the views, so items not yet scrolled into view are
        // included. Items with no description, such as the invitation post's empty text, are left
        // out, so an index here need not match an adapter position.
        List<String> texts = new ArrayList<>();
        for (FeedItem item : main.mFeed.getFeedItems()) {
            if (item.getDescription() != null && !item.getDescription().isEmpty()) {
                texts.add(item.getDescription());
            }
        }
        return texts;
    }

    /** Pulls the home feed down, as the user's swipe does. */
    private static void pull(MainActivity main) throws Exception {
        SwipeRefreshLayout layout = main.findViewById(R.id.feed_swipeRefreshLayout);
        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called directly, with no gesture or spinner. If the library renames the field,
        // getDeclaredField throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** The first visible text view under root that shows the text, or null. */
    private static TextView find(View root, String text) {
        // A view that is not VISIBLE ends the search of its whole subtree, so text under a GONE or
        // INVISIBLE parent is never matched. The match is on the full text, not on a part of it.
        if (root == null || root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        // Children are searched depth first and in order, so the first match in layout order wins
        // when the same text appears more than once.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The profile suggestion cell showing the nickname, or null. */
    private static View cell(MainActivity main, String nickname) {
        // row() has already waited for a row that shows the nickname. The climb then goes from the
        // name's text view up to the first ancestor that holds a follow button.
        TextView name = find(row(main, nickname), nickname);
        View cell = name;
        while (cell != null && cell.findViewById(R.id.profilesuggestion_thumb_follow) == null) {
            cell = (View) cell.getParent();
        }
        return cell;
    }
    /** The home feed's row that shows the text, scrolled into view; fails if the list never shows it. */
    private static View row(MainActivity main, String text) {
        return row(main, text, View.NO_ID);
    }

    /** The home feed's row that shows the text and has a view with the id (any row: View.NO_ID), once the list shows it. */
    private static View row(MainActivity main, String text, int id) {
        // The one-element array lets the lambda store the row it found, since a captured local
        // variable cannot be assigned. Each retry of the wait runs a full scan.
        View[] row = new View[1];
        AppHost.waitFor(() -> (row[0] = rowOrNull(main, text, id)) != null);
        return row[0];
    }

    private static View rowOrNull(MainActivity main, String text, int id) {
        return rowOrNull((RecyclerView) main.findViewById(R.id.feed_recyclerview), text, id);
    }

    /** The row of the list that shows the text and has a view with the id (any row: View.NO_ID), scrolled into view. */
    private static View rowOrNull(RecyclerView list, String text, int id) {
        // Each adapter position is scrolled to in turn, and the main looper runs for 50 ms so the
        // RecyclerView lays out its rows. Only attached children are checked, so a scan costs one
        // scroll per item and leaves the list at the match, or at its last position when nothing
        // matches.
        for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
            list.scrollToPosition(p);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            for (int i = 0; i < list.getChildCount(); i++) {
                // With View.NO_ID any row showing the text matches. Otherwise the row must also
                // contain a view with that id, which tells apart rows that show the same text.
                if (find(list.getChildAt(i), text) != null && (id == View.NO_ID || list.getChildAt(i).findViewById(id) != null)) {
                    return list.getChildAt(i);
                }
            }
        }
        return null;
    }

    /** The texts of the dialog shown last. */
    private static List<String> dialogTexts() {
        return AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** Opens the row's menu and picks the item from the list it shows. */
    private static void menu(View row, int item) {
        // The menu opens as a popup window. The latest popup recorded by the application's shadow
        // is taken to be that menu, and its items are read from the ListView inside it.
        row.findViewById(R.id.feeditem_menu).performClick();
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = list(window.getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Each adapter item is cast to MenuItem and matched on its id. performItemClick with a
            // null view and the position as the id is enough for the list's item click listener.
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == item) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("the menu has no such item");
    }

    /**
     * Depth-first search for the first ListView under root; returns null when there is none.
     */
    private static ListView list(View root) {
        if (root instanceof ListView) {
            return (ListView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            ListView found = list(((ViewGroup) root).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
