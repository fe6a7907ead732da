/*
 * Robolectric UI tests that drive the app's post screens against an in-process stub back end, then
 * check the stub's Store objects that the app's requests change. Most tests seed users and posts
 * straight into the store and open a post as a deep link after signing in. They act on real views
 * and wait, with the main looper's virtual clock running, until the server state or the screen
 * text shows the result. Each screen that another covers is paused with away, as the system would
 * do. Helpers lay out lists so their rows exist, find composer buttons and type text to trigger
 * suggestions. The static event bus is cleared after every test, and each test signs in with its
 * own e-mail addresses.
 */
package com.fentenex.moovz.moovz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        // The static default instance is set to null by reflection (null target, since the field
        // is static), so the next EventBus.getDefault() builds a fresh bus. If the library's
        // private field name differs, getDeclaredField throws and the @After fails.
        java.lang.reflect.Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /** The post button of a composer: the action bar's custom view. */
    private static TextView actionButton(Activity activity) {
        // The cast needs an AppCompatActivity with a support action bar and a custom view; any
        // other activity throws here.
        return ((androidx.appcompat.app.AppCompatActivity) activity).getSupportActionBar().getCustomView()
                .findViewById(R.id.actionbar_action1);
    }

    /** Waits with the clock running, for screens that post delayed work (suggestion queries, exit animations). */
    private static void waitTimed(BooleanSupplier condition) {
        // Each poll first runs 200 ms of virtual time on the paused main looper, then checks.
        // Delayed posts therefore fire between checks, which a plain wait without the clock would
        // never do.
        AppHost.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return condition.getAsBoolean();
        });
    }

    /**
     * The create tab of the bottom navigation starts the composer, and follow returns the activity
     * that main started.
     */
    private static PostActivity openComposer(MainActivity main) {
        main.findViewById(R.id.main_bottom_navigation_create).performClick();
        return AppHost.follow(main, PostActivity.class);
    }

    /** Opens a post as a shared link does (moovz://feeditem?id=...), after signing in. */
    private static ExtendedFeedItemActivity openPost(String email, String nickname, String postId) throws Exception {
        // The main screen returned by sign-in is paused because the post screen opened next covers
        // it.
        away(AppHost.signIn(email, "secret12", nickname));
        return openLink(postId);
    }

    private static ExtendedFeedItemActivity openLink(String postId) {
        // A fresh MainActivity receives the ACTION_VIEW link and is expected to start the post
        // screen itself. follow picks that screen up, and main is then paused.
        MainActivity main = AppHost.show(Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("moovz://feeditem?id=" + postId)))).get();
        ExtendedFeedItemActivity screen = AppHost.follow(main, ExtendedFeedItemActivity.class);
        away(main);
        return screen;
    }

    /** A screen that another covers is paused, as the system does. */
    private static void away(Activity activity) {
        // Only onPause runs. The activity is neither stopped nor destroyed and keeps its views.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
    }

    /** Lays a list out so that its rows exist, and returns the views with this id in its rows. */
    private static List<View> rows(ListView list, int id) {
        // A ListView creates child rows only when laid out, and the tests never attach it to a
        // real window. So it is measured at exactly 1080 wide and at most 20000 high, then laid
        // out. Rows that would fall below 20000 pixels are not created and cannot be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 20000);
        List<View> found = new java.util.ArrayList<>();
        // Rows that lack the id are skipped, so index 0 of the result is the first row that has
        // the view, not necessarily row 0 of the list.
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
        // Bob, his post and its first comment are put into the store before the screen opens, so
        // the screen loads them in its first requests.
        Store.User bob = AppHost.server().addUser("j3bob2@example.com", "secret12", "Bobby2");
        Store.Post post = AppHost.server().addPost(bob, "Lunch by the lake");
        AppHost.server().addComment(post, bob, "First!");
        ExtendedFeedItemActivity screen = openPost("j3cat@example.com", "Cathy", post.id);
        // Waiting on the comment covers the post text too, but the assertion below checks the
        // post's own text as well.
        waitTimed(() -> AppHost.texts(screen).contains("First!"));
        assertTrue(AppHost.texts(screen).contains("Lunch by the lake"));

        EditText comment = screen.findViewById(R.id.extendedfeeditem_comment);
        comment.setText("Looks great");
        screen.findViewById(R.id.extendedfeeditem_comment_send).performClick();
        // The sent comment lands at index 1 because the seeded "First!" holds index 0.
        waitTimed(() -> post.comments.size() == 2);
        assertEquals("Looks great", post.comments.get(1).description);

        ListView list = screen.findViewById(R.id.extendedfeeditem_comment_listview);
        // The first comment row is the seeded comment's, so its like is recorded on
        // comments.get(0). The post's own like button is in a different row of the same list.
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
        // The repost icon sits in the post's row of the comment list and opens the share composer.
        rows(list, R.id.feeditem_repostbottom_icon).get(0).performClick();
        PostShareActivity share = AppHost.follow(screen, PostShareActivity.class);
        assertTrue(AppHost.texts(share).contains("New bike!"));
        ((EditText) share.findViewById(R.id.post_et)).setText("Congrats");
        actionButton(share).performClick();
        // Dan exists only after openPost signed him in, so he is looked up here rather than
        // created.
        Store.User dan = AppHost.server().findUserByEmail("j3dan@example.com");
        // A finishing composer marks that the share request has been made. Dan's only post is then
        // the share, hence get(0).
        waitTimed(() -> share.isFinishing());
        Store.Post mine = AppHost.server().postsBy(dan).get(0);
        assertEquals(post.id, mine.sharedId);
        // The server stores the share with media type 11, links it to the original through
        // sharedId, and counts one share on the original.
        assertEquals(11, mine.mediaType);
        assertEquals(1, post.shares);

        // openLink is used without a new sign-in, because Dan's session from openPost is still in
        // place.
        ExtendedFeedItemActivity myShare = openLink(mine.id);
        waitTimed(() -> AppHost.texts(myShare).contains("Congrats"));
        // The edit menu reopens the share composer filled with the share's text. The comparison
        // below ignores surrounding whitespace.
        shadowOf(myShare).clickMenuItem(R.id.menu_edit);
        PostShareActivity edit = AppHost.follow(myShare, PostShareActivity.class);
        EditText text = edit.findViewById(R.id.post_et);
        assertEquals("Congrats", text.getText().toString().trim());
        text.setText("Congrats, Bob");
        actionButton(edit).performClick();
        // The server stamps editedAt when an edit arrives. The composer's finishing alone would
        // not prove the edit was stored.
        waitTimed(() -> mine.editedAt != null);
        assertEquals("Congrats, Bob", mine.description);
    }

    /** Clicks the view of a dialog or screen window whose text is this. */
    private static void clickText(View root, String text) {
        List<View> found = new java.util.ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the string, ignoring case, so
        // removeIf keeps only exact matches. The double cast hands the list over as the ArrayList
        // the API asks for, and found is one. If no view matches exactly, get(0) throws.
        root.findViewsWithText((java.util.ArrayList<View>) (List<?>) found, text, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(view -> !((TextView) view).getText().toString().equals(text));
        found.get(0).performClick();
    }

    @Test
    public void imagePostFromTheGalleryViewedFullScreenLikedAndDeleted() throws Exception {
        MainActivity signedIn = AppHost.signIn("j3eve@example.com", "secret12", "Evie");
        // The picture is written into the app's cache folder, from which the composer can read it
        // through a file URI.
        File picture = picture(signedIn, "beach.jpg", Color.rgb(30, 144, 255));
        // the gallery's "share to" hands the picture to the app
        MainActivity main = AppHost.show(Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture)))).get();
        // An ACTION_SEND with an image stream makes MainActivity start the composer with the
        // picture attached.
        PostActivity post = AppHost.follow(main, PostActivity.class);
        // The test waits for the post button to become enabled before typing and posting.
        waitTimed(() -> actionButton(post).isEnabled());
        ((EditText) post.findViewById(R.id.post_et)).setText("At the beach");
        actionButton(post).performClick();
        waitTimed(() -> post.isFinishing());
        Store.User eve = AppHost.server().findUserByEmail("j3eve@example.com");
        Store.Post stored = AppHost.server().postsBy(eve).get(0);
        // The picture post is stored with media type 2 and a positive width, which shows the
        // picture's size reached the server.
        assertEquals(2, stored.mediaType);
        assertTrue(stored.mediaWidth > 0);

        ExtendedFeedItemActivity screen = openLink(stored.id);
        waitTimed(() -> AppHost.texts(screen).contains("At the beach"));
        // Tapping the post's image opens the full-screen picture viewer.
        rows(screen.findViewById(R.id.extendedfeeditem_comment_listview), R.id.feeditem_image).get(0).performClick();
        PicturesDisplayActivity pictures = AppHost.follow(screen, PicturesDisplayActivity.class);
        // The like control may not exist when the viewer opens, so the lookup is repeated until it
        // does.
        waitTimed(() -> pictures.findViewById(R.id.image_lick) != null);
        pictures.findViewById(R.id.image_lick).performClick();
        // A like in the viewer adds Eve's id to the post's loves.
        waitTimed(() -> stored.loves.contains(eve.id));

        shadowOf(pictures).clickMenuItem(R.id.menu_delete_post);
        // The delete menu raises a confirmation dialog, and its button is found by the app's own
        // "delete" label.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), pictures.getString(R.string.delete));
        BackendServer server = AppHost.server();
        // The post counts as deleted once Eve has no posts left in the store.
        waitTimed(() -> server.postsBy(eve).isEmpty());
    }

    /**
     * The device's media decoder (Robolectric has none): a clip ending in .mp4 reads as a 480x270 video whose
     * first frame is a still; one whose bytes start with "no-bitrate" has no bitrate.
     */
    @org.robolectric.annotation.Implements(android.media.MediaMetadataRetriever.class)
    public static class Decoder extends org.robolectric.shadows.ShadowMediaMetadataRetriever {
        @Override
        @org.robolectric.annotation.Implementation
        protected void setDataSource(String path) {
            // Metadata and the still frame are registered under the path before
            // super.setDataSource runs, so the later lookups for that path find them. Paths that
            // do not end in .mp4 get no metadata.
            if (path.endsWith(".mp4")) {
                addMetadata(path, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "480");
                addMetadata(path, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "270");
                // A file that does not start with the marker gets a bitrate of 800000. The
                // all-zero clip of the video test is such a file.
                if (!startsWith(path, "no-bitrate"))
                    addMetadata(path, android.media.MediaMetadataRetriever.METADATA_KEY_BITRATE, "800000");
                addMetadata(path, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
                Bitmap still = Bitmap.createBitmap(480, 270, Bitmap.Config.ARGB_8888);
                still.eraseColor(Color.rgb(240, 130, 20));
                // One still is registered at frame time 1, filled with a single colour.
                addFrame(path, 1, still);
            }
            super.setDataSource(path);
        }

        private static boolean startsWith(String path, String mark) {
            // Reads only as many bytes as the marker has. A single short read, a missing file or
            // any IOException gives false, so such files are treated as having a bitrate.
            byte[] head = new byte[mark.length()];
            try (java.io.InputStream in = new java.io.FileInputStream(path)) {
                return in.read(head) == head.length && new String(head).equals(mark);
            } catch (java.io.IOException e) {
                return false;
            }
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = Decoder.class)
    public void videoPostFromTheGallery() throws Exception {
        MainActivity signedIn = AppHost.signIn("j3pia@example.com", "secret12", "Pia");
        // The .mp4 ending makes Decoder supply a 480x270 size for the clip. Its content is 300 *
        // 1024 = 307200 zero bytes.
        File clip = new File(signedIn.getCacheDir(), "waves.mp4");
        java.nio.file.Files.write(clip.toPath(), new byte[300 * 1024]);
        // the gallery's "share to" hands the video to the app
        MainActivity main = AppHost.show(Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("video/mp4").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(clip)))).get();
        PostActivity post = AppHost.follow(main, PostActivity.class);
        waitTimed(() -> actionButton(post).isEnabled());
        ((EditText) post.findViewById(R.id.post_et)).setText("Waves");
        actionButton(post).performClick();
        waitTimed(() -> post.isFinishing());
        Store.User pia = AppHost.server().findUserByEmail("j3pia@example.com");
        Store.Post stored = AppHost.server().postsBy(pia).get(0);
        // The video post is stored with media type 5, and its width of 480 comes from Decoder's
        // metadata.
        assertEquals(5, stored.mediaType);
        assertEquals("Waves", stored.description);
        assertEquals(480, stored.mediaWidth);
        // The uploaded clip is served under the author's feed folder by media id. A content length
        // of 307200 shows all bytes arrived.
        String url = AppHost.server().baseUrl() + "/media/" + pia.id + "/feed/" + stored.mediaId + ".mp4";
        java.net.HttpURLConnection video = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        assertEquals(300 * 1024, video.getContentLength());
    }

    @Test
    public void linkPostWithItsPreviewThenEditIt() throws Exception {
        PostActivity post = openComposer(AppHost.signIn("j3fay@example.com", "secret12", "Faye"));
        // The link points at a page of the stub server, so the preview request is answered by the
        // stub, not the internet.
        String link = AppHost.server().baseUrl() + "/m/terms";
        ((EditText) post.findViewById(R.id.post_et)).setText("Read this " + link + " ");
        TextView title = post.findViewById(R.id.post_url_title);
        // The preview title is fetched after typing, so the wait needs both a shown view and
        // non-empty text.
        waitTimed(() -> title.isShown() && title.getText().length() > 0);
        assertEquals("Terms of Use", title.getText().toString());
        actionButton(post).performClick();
        waitTimed(() -> post.isFinishing());
        Store.Post stored = AppHost.server().postsBy(AppHost.server().findUserByEmail("j3fay@example.com")).get(0);
        // A link post is stored with media type 4 and the link itself in url.
        assertEquals(4, stored.mediaType);
        assertEquals(link, stored.url);

        ExtendedFeedItemActivity screen = openLink(stored.id);
        // The text is matched by its start only, since the shown post text need not equal the
        // typed text exactly.
        waitTimed(() -> AppHost.texts(screen).stream().anyMatch(t -> t.startsWith("Read this")));
        shadowOf(screen).clickMenuItem(R.id.menu_edit);
        // Editing one's own link post opens the plain composer, not the share composer.
        PostActivity edit = AppHost.follow(screen, PostActivity.class);
        ((EditText) edit.findViewById(R.id.post_et)).setText("Please read " + link);
        actionButton(edit).performClick();
        waitTimed(() -> stored.editedAt != null);
        assertEquals("Please read " + link, stored.description);
        // The edited text keeps the same link, so url stays unchanged.
        assertEquals(link, stored.url);
    }

    @Test
    public void taggedInAPostRemoveMyTag() throws Exception {
        Store.User hal = AppHost.server().addUser("j3hal@example.com", "secret12", "Hal");
        Store.User bob = AppHost.server().addUser("j3bob5@example.com", "secret12", "Bobby5");
        // The description carries the app's mention markup around Hal's id and name, and the
        // screen shows it as "@Hal".
        Store.Post post = AppHost.server().addPost(bob, "Dinner with \u2037" + hal.id + "\u2063Hal\u2063\u2063\u2063\u2034 tonight");
        ExtendedFeedItemActivity screen = openPost("j3hal@example.com", "Hal", post.id);
        waitTimed(() -> AppHost.texts(screen).contains("Dinner with @Hal tonight"));
        // Hal removes his own tag from the menu. The store's description is checked first, then
        // the redrawn screen.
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
        // Nothing is expected to happen here, so the clock is run a fixed 2 seconds instead of
        // waiting on a condition that would never become true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(post.comments.isEmpty());

        // The test uses the id 999999, for which it expects no post, so the screen should announce
        // a removed post.
        ExtendedFeedItemActivity removed = openLink("999999");
        // another screen's dialog may show first: wait for the one that tells of the removed post
        java.util.ArrayList<View> title = new java.util.ArrayList<>();
        // The list is cleared on each poll, so only the latest showing dialog counts. Another
        // screen's dialog shown first just keeps the wait going.
        waitTimed(() -> {
            title.clear();
            if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
                ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(title,
                        removed.getString(R.string.post_has_been_removed), View.FIND_VIEWS_WITH_TEXT);
            }
            return !title.isEmpty();
        });
        // Exactly one view of the dialog holds the removed-post text.
        assertEquals(1, title.size());
    }

    /** A 640x480 JPEG picture in the app's cache folder, as a gallery or camera leaves it. */
    private static File picture(Activity activity, String name, int color) throws Exception {
        // A file of the same name is overwritten. The picture is one solid colour at JPEG quality
        // 90.
        File picture = new File(activity.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return picture;
    }

    /** Types into a text field as a user does: the last letter is typed after the rest, then the suggestions are picked. */
    private static void typeAndPick(EditText text, String start, String last, View suggestions) {
        text.setText(start);
        // Setting the text and putting the cursor at the end before appending makes the last
        // letter arrive as a separate edit after the rest, as typing does.
        text.setSelection(text.length());
        text.append(last);
        RecyclerView list = (RecyclerView) suggestions;
        // The wait needs exactly one suggestion. With none or several it does not end.
        waitTimed(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        // Zero specs measure the list as UNSPECIFIED. The 1000x1000 layout then creates the first
        // row so it can be clicked.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.getChildAt(0).performClick();
    }

    @Test
    public void commentWithAMentionAndAPictureThenDeleteIt() throws Exception {
        Store.User bob = AppHost.server().addUser("j3bob6@example.com", "secret12", "Bobby6");
        Store.User ivy = AppHost.server().addUser("j3ivy@example.com", "secret12", "Ivy");
        Store.Post post = AppHost.server().addPost(bob, "Picnic photos");
        ExtendedFeedItemActivity screen = openPost("j3jay@example.com", "Jay", post.id);
        waitTimed(() -> AppHost.texts(screen).contains("Picnic photos"));

        // Granting these permissions up front lets the attachment flow go straight to the gallery
        // pick.
        shadowOf(screen.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        screen.findViewById(R.id.extendedfeeditem_comment_attachment).performClick();
        ChatJobsTest.pickMenuItem(R.id.popup_gallery_photo);
        // The gallery request is taken from the started-for-result queue and answered with a
        // picture file. The attachment button is enabled again once the picture is handled.
        Intent gallery = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture(screen, "picnic.jpg", Color.rgb(60, 180, 75)))));
        waitTimed(() -> screen.findViewById(R.id.extendedfeeditem_comment_attachment).isEnabled());

        EditText comment = screen.findViewById(R.id.extendedfeeditem_comment);
        // Choosing the one suggestion for "@Ivy" puts a mention of Ivy into the comment.
        typeAndPick(comment, "With @Iv", "y", screen.findViewById(R.id.extendedfeeditem_comment_userlist));
        screen.findViewById(R.id.extendedfeeditem_comment_send).performClick();
        waitTimed(() -> post.comments.size() == 1);
        Store.Comment sent = post.comments.get(0);
        // The picture comment is stored with type 1, and its text holds the mention markup with
        // Ivy's id and name. The assertion message shows the stored text on failure.
        assertEquals(1, sent.type);
        assertTrue(sent.description, sent.description.contains("\u2037" + ivy.id + "\u2063Ivy"));
        // The comment's picture is served from the commenter's feed folder by media id, and a 200
        // shows the upload exists.
        String url = AppHost.server().baseUrl() + "/media/" + sent.userId + "/feed/" + sent.mediaId + ".jpg";
        assertEquals(200, ((java.net.HttpURLConnection) new java.net.URL(url).openConnection()).getResponseCode());

        // The test waits until exactly one row shows a comment menu, that of Jay's own comment.
        waitTimed(() -> rows(screen.findViewById(R.id.extendedfeeditem_comment_listview), R.id.comment_menu).size() == 1);
        rows(screen.findViewById(R.id.extendedfeeditem_comment_listview), R.id.comment_menu).get(0).performClick();
        ChatJobsTest.pickMenuItem(R.id.popup_delete);
        waitTimed(() -> post.comments.isEmpty());
    }

    @Test
    public void quizPostTranslatedAndVotedOn() throws Exception {
        Store.User kim = AppHost.server().addUser("j3kim@example.com", "secret12", "Kim");
        Store.Post quiz = AppHost.server().addPost(kim, "Tea or coffee?");
        // Media type and answers are set on the stored post before the screen opens, so its first
        // load sees a quiz with "Tea" and "Coffee".
        quiz.mediaType = 19;
        quiz.quizAnswers.add("Tea");
        quiz.quizAnswers.add("Coffee");
        ExtendedFeedItemActivity screen = openPost("j3lee@example.com", "Lee", quiz.id);
        waitTimed(() -> AppHost.texts(screen).contains("Coffee"));
        ListView list = screen.findViewById(R.id.extendedfeeditem_comment_listview);

        // After translation the post shows the app's "see original" label.
        rows(list, R.id.feeditem_translate_text).get(0).performClick();
        waitTimed(() -> AppHost.texts(screen).contains(screen.getString(R.string.see_original)));

        RecyclerView answers = (RecyclerView) rows(list, R.id.feeditem_quiz_recyclerview).get(0);
        // Child 1 of the answer list is the second answer. The store records the vote as 1, the
        // index of "Coffee".
        answers.getChildAt(1).performClick();
        String lee = AppHost.server().findUserByEmail("j3lee@example.com").id;
        waitTimed(() -> quiz.quizVotes.containsKey(lee));
        assertEquals(1, (int) quiz.quizVotes.get(lee));
    }

    @Test
    public void pinnedGroupPostJoinTheGroupAndFollowTheAuthor() throws Exception {
        BackendServer server = AppHost.server();
        Store.User max = server.addUser("j3max@example.com", "secret12", "Max");
        Store.Group hikers = server.addGroup(max, "Hikers", true);
        // Max is added to the group's members by hand, and the post is then made a pinned post of
        // that group with media type 17.
        hikers.members.add(max.id);
        Store.Post invite = server.addPost(max, "Come walk with us");
        invite.mediaType = 17;
        invite.groupId = hikers.id;
        invite.pinned = true;
        ExtendedFeedItemActivity screen = openPost("j3ned@example.com", "Ned", invite.id);
        waitTimed(() -> AppHost.texts(screen).contains("Hikers"));
        Store.User ned = server.findUserByEmail("j3ned@example.com");
        ListView list = screen.findViewById(R.id.extendedfeeditem_comment_listview);

        rows(list, R.id.feeditem_join).get(0).performClick();
        // Joining adds Ned to the group's join requests, not to its members.
        waitTimed(() -> hikers.joinRequests.contains(ned.id));
        rows(list, R.id.feeditem_follow).get(0).performClick();
        waitTimed(() -> ned.following.contains(max.id));
        // After following, the same button in the post's row shows the "following" label.
        assertEquals(screen.getString(R.string.following_lowercase),
                ((TextView) rows(list, R.id.feeditem_follow).get(0)).getText().toString());
    }

    @Test
    public void youtubePostPlaysInYoutubesPlayer() throws Exception {
        Store.User bob = AppHost.server().addUser("j3bob7@example.com", "secret12", "Bobby7");
        Store.Post post = AppHost.server().addPost(bob, "Best goal ever");
        // The post gets media type 3 and a YouTube watch link.
        post.mediaType = 3;
        post.url = "https://www.youtube.com/watch?v=AbCdEfGhIjK";
        ExtendedFeedItemActivity screen = openPost("j3oli@example.com", "Oli", post.id);
        waitTimed(() -> AppHost.texts(screen).contains("Best goal ever"));
        rows(screen.findViewById(R.id.extendedfeeditem_comment_listview), R.id.feed_center).get(0).performClick();
        YoutubeVideoActivity player = AppHost.follow(screen, YoutubeVideoActivity.class);
        // The player loads the embed address built from the link's v value, with autoplay=1 added.
        assertEquals("https://www.youtube.com/embed/AbCdEfGhIjK?autoplay=1",
                shadowOf((android.webkit.WebView) player.findViewById(R.id.youtubevideo_webview)).getLastLoadedUrl());
    }

    @Test
    public void groupChatPictureFullScreen() throws Exception {
        BackendServer server = AppHost.server();
        Store.User sam = server.addUser("j3sam@example.com", "secret12", "Sam");
        Store.User rae = server.addUser("j3rae@example.com", "secret12", "Rae");
        Store.Group group = server.addGroup(sam, "J3 Painters", false);
        group.members.add(rae.id);
        ConversationsActivity inbox = ChatJobsTest.openInbox("j3rae@example.com", "Rae");
        // Sam's picture, uploaded for the group, and its message in the group's history
        byte[] jpeg = java.nio.file.Files.readAllBytes(picture(inbox, "easel.jpg", Color.rgb(145, 30, 180)).toPath());
        // Sam's picture is uploaded with PUT to the group's media folder under the name
        // j3easel.jpg.
        java.net.HttpURLConnection put = (java.net.HttpURLConnection) new java.net.URL(
                server.baseUrl() + "/media/groups/" + group.id + "/j3easel.jpg").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write(jpeg);
        assertEquals(200, put.getResponseCode());
        // The message refers to the picture as "j3easel". Clearing toUid and setting groupId turns
        // it into a group image message.
        Store.Message message = server.addMessage(sam, rae, "j3easel", 5);
        message.toUid = null;
        message.groupId = group.id;
        message.type = "image";
        // The inbox is awaited without advancing the clock, unlike waitTimed.
        AppHost.waitFor(() -> AppHost.texts(inbox).contains("J3 Painters"));
        ChatJobsTest.row(inbox, "J3 Painters").findViewById(R.id.conversationgroupitem_lo).performClick();
        GroupChatActivity chat = AppHost.follow(inbox, GroupChatActivity.class);
        ListView messages = chat.findViewById(R.id.chat_listview);
        AppHost.waitFor(() -> messages.getAdapter() != null && messages.getAdapter().getCount() > 0);
        // Every image message in the history is clicked. This history holds one, the message added
        // above.
        for (int i = 0; i < messages.getAdapter().getCount(); i++) {
            if ("image".equals(((com.fentenex.moovz.model.ConversationMessage) messages.getAdapter().getItem(i)).getType())) {
                messages.performItemClick(messages, i, i);
            }
        }
        PicturesDisplayActivity pictures = AppHost.follow(chat, PicturesDisplayActivity.class);
        com.github.piasy.biv.view.BigImageView photo = pictures.findViewById(R.id.image_photo);
        // The viewer's file becomes available only after the download, and its length equals the
        // uploaded bytes.
        waitTimed(() -> photo.getCurrentImageFile() != null);
        assertEquals(jpeg.length, photo.getCurrentImageFile().length());
        // a chat picture has no likes or comments
        assertFalse(pictures.findViewById(R.id.image_lick_comment_lo).isShown());
    }

    @Test
    public void announcementVideoFromItsShutter() throws Exception {
        MainActivity main = AppHost.signIn("j3quin@example.com", "secret12", "Quin");
        // The push data is built by hand and handed to the messaging service's onMessageReceived,
        // with no real push delivery.
        java.util.Map<String, String> push = new java.util.HashMap<>();
        push.put("type", "sys_ancmt");
        push.put("aTitle", "New in town");
        push.put("alert", "Watch our summer video");
        push.put("attachment_type", "1");
        push.put("data", "announcements/summer.mp4");
        Robolectric.buildService(com.fentenex.moovz.services.FcmService.class).create().get()
                .onMessageReceived(new com.google.firebase.messaging.RemoteMessage.Builder("moovz@fcm").setData(push).build());
        // The announcement shows as a banner in the main screen, and tapping it opens the video
        // player.
        waitTimed(() -> AppHost.texts(main).contains("New in town"));
        main.findViewById(R.id.crouton_lo).performClick();
        VideoActivity player = AppHost.follow(main, VideoActivity.class);
        // The player's address is the stub's assets path followed by the push's data value.
        assertEquals(AppHost.server().baseUrl() + "/assets/announcements/summer.mp4",
                shadowOf((android.widget.VideoView) player.findViewById(R.id.video_view)).getVideoURIString());
    }

    @Test
    public void writeTextPostWithMentionAndHashtag() throws Exception {
        Store.User bob = AppHost.server().addUser("j3bob@example.com", "secret12", "Bobby");
        // A post using #sunset exists before Annie writes, and the wait below expects exactly one
        // hashtag suggestion for "#suns".
        AppHost.server().addPost(bob, "Evening walk #sunset");
        MainActivity main = AppHost.signIn("j3ann@example.com", "secret12", "Annie");
        PostActivity post = openComposer(main);

        EditText text = post.findViewById(R.id.post_et);
        RecyclerView suggestions = post.findViewById(R.id.post_userlist);
        // Picking the suggested user turns "@Bob" into "@Bobby" in the field.
        typeAndPick(text, "Hello @Bo", "b", suggestions);
        assertEquals("Hello @Bobby", text.getText().toString().trim());

        text.append(" at #sun");
        // The hashtag is typed in two steps, so its last letter is a separate edit, as in
        // typeAndPick.
        text.append("s");
        waitTimed(() -> suggestions.getAdapter() != null && suggestions.getAdapter().getItemCount() == 1);
        // The hashtag is finished by typing, not by picking the suggestion, and the trailing space
        // is kept in the stored text.
        text.append("et ");
        actionButton(post).performClick();
        waitTimed(() -> post.isFinishing());

        List<Store.Post> posts = AppHost.server().postsBy(AppHost.server().findUserByEmail("j3ann@example.com"));
        assertEquals(1, posts.size());
        // The mention is stored as markup with Bob's id and name, not as the "@Bobby" the field
        // shows.
        assertTrue(posts.get(0).description, posts.get(0).description.contains("\u2037" + bob.id + "\u2063Bobby"));
        assertTrue(posts.get(0).description.endsWith("#sunset "));
    }
}
