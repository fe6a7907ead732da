package com.fentenex.moovz.moovz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import air.com.interactech.moovz.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.BackendServer;
import stubserver.Store;

/** J3: writing posts, one post with its comments, pictures and videos, against the replacement back end. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostJobsTest {

    /** Screens of an earlier test stay subscribed to the app's event bus: each test starts with a new bus. */
    @After
    public void newEventBus() throws Exception {
        java.lang.reflect.Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /** The post button of a composer: the action bar's custom view. */
    private static TextView actionButton(Activity activity) {
        return ((androidx.appcompat.app.AppCompatActivity) activity).getSupportActionBar().getCustomView()
                .findViewById(R.id.actionbar_action1);
    }

    /** Waits with the clock running, for screens that post delayed work (suggestion queries, exit animations). */
    private static void waitTimed(BooleanSupplier condition) {
        AppHost.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return condition.getAsBoolean();
        });
    }

    private static PostActivity openComposer(MainActivity main) {
        main.findViewById(R.id.main_bottom_navigation_create).performClick();
        return AppHost.follow(main, PostActivity.class);
    }

    /** Opens a post as a shared link does (moovz://feeditem?id=...), after signing in. */
    private static ExtendedFeedItemActivity openPost(String email, String nickname, String postId) throws Exception {
        away(AppHost.signIn(email, "secret12", nickname));
        return openLink(postId);
    }

    private static ExtendedFeedItemActivity openLink(String postId) {
        MainActivity main = AppHost.show(Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("moovz://feeditem?id=" + postId)))).get();
        ExtendedFeedItemActivity screen = AppHost.follow(main, ExtendedFeedItemActivity.class);
        away(main);
        return screen;
    }

    /** A screen that another covers is paused, as the system does. */
    private static void away(Activity activity) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
    }

    /** Lays a list out so that its rows exist, and returns the views with this id in its rows. */
    private static List<View> rows(ListView list, int id) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 20000);
        List<View> found = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            if (view != null) {
                found.add(view);
            }
        }
        return found;
    }

    @Test
    public void onePostWithCommentsCommentAndLike() throws Exception {
        Store.User bob = AppHost.server().addUser("j3bob2@example.com", "secret12", "Bobby2");
        Store.Post post = AppHost.server().addPost(bob, "Lunch by the lake");
        AppHost.server().addComment(post, bob, "First!");
        ExtendedFeedItemActivity screen = openPost("j3cat@example.com", "Cathy", post.id);
        waitTimed(() -> AppHost.texts(screen).contains("First!"));
        assertTrue(AppHost.texts(screen).contains("Lunch by the lake"));

        EditText comment = screen.findViewById(R.id.extendedfeeditem_comment);
        comment.setText("Looks great");
        screen.findViewById(R.id.extendedfeeditem_comment_send).performClick();
        waitTimed(() -> post.comments.size() == 2);
        assertEquals("Looks great", post.comments.get(1).description);

        ListView list = screen.findViewById(R.id.extendedfeeditem_comment_listview);
        rows(list, R.id.comment_like).get(0).performClick();
        waitTimed(() -> post.comments.get(0).likes.size() == 1);
        rows(list, R.id.feeditem_like).get(0).performClick();
        waitTimed(() -> post.loves.size() == 1);
    }

    @Test
    public void shareAPostWithACommentThenEditTheShare() throws Exception {
        Store.User bob = AppHost.server().addUser("j3bob3@example.com", "secret12", "Bobby3");
        Store.Post post = AppHost.server().addPost(bob, "New bike!");
        ExtendedFeedItemActivity screen = openPost("j3dan@example.com", "Danny", post.id);
        waitTimed(() -> AppHost.texts(screen).contains("New bike!"));
        ListView list = screen.findViewById(R.id.extendedfeeditem_comment_listview);
        rows(list, R.id.feeditem_repostbottom_icon).get(0).performClick();
        PostShareActivity share = AppHost.follow(screen, PostShareActivity.class);
        assertTrue(AppHost.texts(share).contains("New bike!"));
        ((EditText) share.findViewById(R.id.post_et)).setText("Congrats");
        actionButton(share).performClick();
        Store.User dan = AppHost.server().findUserByEmail("j3dan@example.com");
        waitTimed(() -> share.isFinishing());
        Store.Post mine = AppHost.server().postsBy(dan).get(0);
        assertEquals(post.id, mine.sharedId);
        assertEquals(11, mine.mediaType);
        assertEquals(1, post.shares);

        ExtendedFeedItemActivity myShare = openLink(mine.id);
        waitTimed(() -> AppHost.texts(myShare).contains("Congrats"));
        shadowOf(myShare).clickMenuItem(R.id.menu_edit);
        PostShareActivity edit = AppHost.follow(myShare, PostShareActivity.class);
        EditText text = edit.findViewById(R.id.post_et);
        assertEquals("Congrats", text.getText().toString().trim());
        text.setText("Congrats, Bob");
        actionButton(edit).performClick();
        waitTimed(() -> mine.editedAt != null);
        assertEquals("Congrats, Bob", mine.description);
    }

    /** Clicks the view of a dialog or screen window whose text is this. */
    private static void clickText(View root, String text) {
        List<View> found = new java.util.ArrayList<>();
        root.findViewsWithText((java.util.ArrayList<View>) (List<?>) found, text, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(view -> !((TextView) view).getText().toString().equals(text));
        found.get(0).performClick();
    }

    @Test
    public void imagePostFromTheGalleryViewedFullScreenLikedAndDeleted() throws Exception {
        MainActivity signedIn = AppHost.signIn("j3eve@example.com", "secret12", "Evie");
        File picture = new File(signedIn.getCacheDir(), "beach.jpg");
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 144, 255));
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // the gallery's "share to" hands the picture to the app
        MainActivity main = AppHost.show(Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture)))).get();
        PostActivity post = AppHost.follow(main, PostActivity.class);
        waitTimed(() -> actionButton(post).isEnabled());
        ((EditText) post.findViewById(R.id.post_et)).setText("At the beach");
        actionButton(post).performClick();
        waitTimed(() -> post.isFinishing());
        Store.User eve = AppHost.server().findUserByEmail("j3eve@example.com");
        Store.Post stored = AppHost.server().postsBy(eve).get(0);
        assertEquals(2, stored.mediaType);
        assertTrue(stored.mediaWidth > 0);

        ExtendedFeedItemActivity screen = openLink(stored.id);
        waitTimed(() -> AppHost.texts(screen).contains("At the beach"));
        rows(screen.findViewById(R.id.extendedfeeditem_comment_listview), R.id.feeditem_image).get(0).performClick();
        PicturesDisplayActivity pictures = AppHost.follow(screen, PicturesDisplayActivity.class);
        waitTimed(() -> pictures.findViewById(R.id.image_lick) != null);
        pictures.findViewById(R.id.image_lick).performClick();
        waitTimed(() -> stored.loves.contains(eve.id));

        shadowOf(pictures).clickMenuItem(R.id.menu_delete_post);
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), pictures.getString(R.string.delete));
        BackendServer server = AppHost.server();
        waitTimed(() -> server.postsBy(eve).isEmpty());
    }

    @Test
    public void linkPostWithItsPreviewThenEditIt() throws Exception {
        PostActivity post = openComposer(AppHost.signIn("j3fay@example.com", "secret12", "Faye"));
        String link = AppHost.server().baseUrl() + "/m/terms";
        ((EditText) post.findViewById(R.id.post_et)).setText("Read this " + link + " ");
        TextView title = post.findViewById(R.id.post_url_title);
        waitTimed(() -> title.isShown() && title.getText().length() > 0);
        assertEquals("Terms of Use", title.getText().toString());
        actionButton(post).performClick();
        waitTimed(() -> post.isFinishing());
        Store.Post stored = AppHost.server().postsBy(AppHost.server().findUserByEmail("j3fay@example.com")).get(0);
        assertEquals(4, stored.mediaType);
        assertEquals(link, stored.url);

        ExtendedFeedItemActivity screen = openLink(stored.id);
        waitTimed(() -> AppHost.texts(screen).stream().anyMatch(t -> t.startsWith("Read this")));
        shadowOf(screen).clickMenuItem(R.id.menu_edit);
        PostActivity edit = AppHost.follow(screen, PostActivity.class);
        ((EditText) edit.findViewById(R.id.post_et)).setText("Please read " + link);
        actionButton(edit).performClick();
        waitTimed(() -> stored.editedAt != null);
        assertEquals("Please read " + link, stored.description);
        assertEquals(link, stored.url);
    }

    @Test
    public void taggedInAPostRemoveMyTag() throws Exception {
        Store.User hal = AppHost.server().addUser("j3hal@example.com", "secret12", "Hal");
        Store.User bob = AppHost.server().addUser("j3bob5@example.com", "secret12", "Bobby5");
        Store.Post post = AppHost.server().addPost(bob, "Dinner with \u2037" + hal.id + "\u2063Hal\u2063\u2063\u2063\u2034 tonight");
        ExtendedFeedItemActivity screen = openPost("j3hal@example.com", "Hal", post.id);
        waitTimed(() -> AppHost.texts(screen).contains("Dinner with @Hal tonight"));
        shadowOf(screen).clickMenuItem(R.id.menu_remove_tag);
        waitTimed(() -> post.description.equals("Dinner with Hal tonight"));
        waitTimed(() -> AppHost.texts(screen).contains("Dinner with Hal tonight"));
    }

    @Test
    public void rulesAnEmptyCommentIsNotSentAndARemovedPostSaysSo() throws Exception {
        Store.User bob = AppHost.server().addUser("j3bob4@example.com", "secret12", "Bobby4");
        Store.Post post = AppHost.server().addPost(bob, "Gone soon");
        ExtendedFeedItemActivity screen = openPost("j3gus@example.com", "Gus", post.id);
        waitTimed(() -> AppHost.texts(screen).contains("Gone soon"));
        ((EditText) screen.findViewById(R.id.extendedfeeditem_comment)).setText("   ");
        screen.findViewById(R.id.extendedfeeditem_comment_send).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(post.comments.isEmpty());

        ExtendedFeedItemActivity removed = openLink("999999");
        waitTimed(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        List<View> title = new java.util.ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText((java.util.ArrayList<View>) (List<?>) title,
                removed.getString(R.string.post_has_been_removed), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, title.size());
    }

    @Test
    public void writeTextPostWithMentionAndHashtag() throws Exception {
        Store.User bob = AppHost.server().addUser("j3bob@example.com", "secret12", "Bobby");
        AppHost.server().addPost(bob, "Evening walk #sunset");
        MainActivity main = AppHost.signIn("j3ann@example.com", "secret12", "Annie");
        PostActivity post = openComposer(main);

        EditText text = post.findViewById(R.id.post_et);
        RecyclerView suggestions = post.findViewById(R.id.post_userlist);
        text.setText("Hello @Bo");
        text.setSelection(text.length());
        text.append("b");
        waitTimed(() -> suggestions.getAdapter() != null && suggestions.getAdapter().getItemCount() == 1);
        suggestions.measure(0, 0);
        suggestions.layout(0, 0, 1000, 1000);
        suggestions.getChildAt(0).performClick();
        assertEquals("Hello @Bobby", text.getText().toString().trim());

        text.append(" at #sun");
        text.append("s");
        waitTimed(() -> suggestions.getAdapter() != null && suggestions.getAdapter().getItemCount() == 1);
        text.append("et ");
        actionButton(post).performClick();
        waitTimed(() -> post.isFinishing());

        List<Store.Post> posts = AppHost.server().postsBy(AppHost.server().findUserByEmail("j3ann@example.com"));
        assertEquals(1, posts.size());
        assertTrue(posts.get(0).description, posts.get(0).description.contains("\u2037" + bob.id + "\u2063Bobby"));
        assertTrue(posts.get(0).description.endsWith("#sunset "));
    }
}
