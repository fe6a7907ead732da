/*
 * Drives the stories feature end to end against the in-process stub backend. Each test seeds users
 * and stories on the server, signs in through AppHost and opens the Stories tab. It then acts on
 * the screens and checks the server's Store for the outcome. The camera is faked by building the
 * camera library's PictureResult or VideoResult through their private constructors and handing
 * them to the listeners registered on the create screen's CameraView. Codes gathers the answer
 * codes posted on the EventBus so refusals can be checked. The static createRequest is written by
 * openCreate and must be read before the next openCreate call.
 */
package com.fentenex.moovz.moovz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import air.com.interactech.moovz.R;

import com.fentenex.moovz.model.Story;
import com.fentenex.moovz.model.SystemEvent;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.VideoResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Random;

import stubserver.BackendServer;
import stubserver.Store;

/** J5: the stories list, making a story (camera, S3 upload, CreateStory) and watching stories. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoryJobsTest {

    /** The intent of the last tap on the create tile. */
    private static Intent createRequest;

    /** Stories in a page of GetStories. */
    private static final int PAGE = 10;

    /**
     * Eleven fresh stories are more than one page. So the first page must end with the create
     * tile, and a second page must arrive when the grid scrolls.
     */
    @Test
    public void storiesListPagedByTimeWithTheCreateTile() throws Exception {
        BackendServer server = AppHost.server();
        Store.User owner = server.addUser("j5owner@example.com", "secret12", "J5Owner");
        server.addStory(owner, 2 * 24 * 3600 * 1000L); // a story of two days ago is over
        // Stories are added oldest first: i runs from 11 down to 1, giving ages of 110 ms down to
        // 10 ms.
        for (int i = PAGE + 1; i >= 1; i--) {
            server.addStory(owner, i * 10L); // newer than the stories of the other tests
        }

        MainActivity main = openStories("j5list@example.com", "J5List");
        // The first page holds PAGE stories plus the create tile, so the list length is PAGE + 1,
        // and the tile sits at index PAGE.
        AppHost.waitFor(() -> main.mStories.getStories().size() == PAGE + 1);
        assertTrue(AppHost.texts(main).contains("J5Owner"));
        assertEquals("CREATE_STORY", main.mStories.getStories().get(PAGE).getId());

        RecyclerView grid = main.findViewById(R.id.stories_recycler);
        grid.scrollToPosition(PAGE);
        // Scrolling to the tile asks for the next page, and the list grows past PAGE + 1 once that
        // page is in.
        AppHost.waitFor(() -> main.mStories.getStories().size() > PAGE + 1);
        List<Store.Story> owners = server.storiesOf(owner);
        // The check expects index 0 to be the two-day-old story, which was added first and must
        // stay out. Every later story must have loaded across the two pages.
        for (int i = 0; i < owners.size(); i++) {
            assertEquals("the day's stories, paged by their time", i > 0,
                    main.mStories.getStories().contains(new Story(owners.get(i).id)));
        }

        // After the second page is in, the create tile must still be found last and must still
        // open the create screen.
        openCreate(main);
    }

    @Test
    public void aPhotoStoryGoesToS3AndBecomesMyStory() throws Exception {
        BackendServer server = AppHost.server();
        MainActivity main = openStories("j5photo@example.com", "J5Photo");
        Store.User me = server.findUserByEmail("j5photo@example.com");
        StoryCreateActivity create = openCreate(main);
        // The intent is kept at once because every call to openCreate overwrites the static
        // createRequest.
        Intent request = createRequest;

        takePicture(create);
        AppHost.waitFor(() -> create.findViewById(R.id.storycreate_save_send).getVisibility() == View.VISIBLE);
        Codes codes = new Codes();
        // Codes is registered before the click so that a code posted during the upload is caught.
        // It is unregistered once the story is on the server.
        org.greenrobot.eventbus.EventBus.getDefault().register(codes);
        create.findViewById(R.id.storycreate_save_send).performClick();
        AppHost.waitFor(() -> server.storiesOf(me).size() == 1);
        org.greenrobot.eventbus.EventBus.getDefault().unregister(codes);
        assertFalse("the metadata came, so no failure is told", codes.seen.contains((short) 191));
        Store.Story story = server.storiesOf(me).get(0);
        assertTrue("save and publish keeps it on the profile", story.saved);
        // A picture is stored as type 1 with a duration of 3 seconds. A video is type 2 with the
        // clip's own length, as aVideoStoryGoesUpAsAVideo checks.
        assertEquals(1, story.type);
        assertEquals(3.0, story.duration, 0);

        AppHost.waitFor(create::isFinishing);
        // Robolectric does not hand results back between activities on its own. So the create
        // screen's result intent is delivered to the main screen by hand, against the original
        // request.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK,
                shadowOf(create).getResultIntent());
        AppHost.waitFor(() -> main.findViewById(R.id.item_story_mine) != null
                && main.findViewById(R.id.item_story_mine).getVisibility() == View.VISIBLE);
        // the picture was uploaded where the app looks for it
        String url = server.baseUrl() + "/media/" + me.id + "/stories/" + story.fileId + ".jpg";
        // A 200 from the media path shows the JPEG was stored under the user's id and the story's
        // file id.
        assertEquals(200, ((java.net.HttpURLConnection) new java.net.URL(url).openConnection()).getResponseCode());
    }

    @Test
    public void watchingAStoryKissesViewsFollowsAndChats() throws Exception {
        BackendServer server = AppHost.server();
        Store.User owner = server.addUser("j5star@example.com", "secret12", "J5Star");
        Store.Story story = server.addStory(owner, 1000L);
        MainActivity main = openStories("j5fan@example.com", "J5Fan");
        Store.User me = server.findUserByEmail("j5fan@example.com");
        AppHost.waitFor(() -> AppHost.texts(main).contains("J5Star"));

        RecyclerView grid = main.findViewById(R.id.stories_recycler);
        // This story was added last and is the newest, so it is expected first in the grid.
        assertEquals(story.id, main.mStories.getStories().get(0).getId());
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        StoryViewActivity view = AppHost.follow(main, StoryViewActivity.class);
        // page returns null until a viewer page is resumed and in front, so the wait covers the
        // pager setting up.
        AppHost.waitFor(() -> page(view) != null && AppHost.texts(view).contains("J5Star"));
        View frame = page(view).getView().findViewById(R.id.storyview_flo);
        // the picture spans the story's space
        View picture = page(view).getView().findViewById(R.id.storyview_image_view);
        // The widths are only meaningful after layout, so the wait holds until the frame has been
        // measured.
        AppHost.waitFor(() -> frame.getWidth() > 0);
        assertEquals(frame.getWidth(), picture.getWidth());
        tap(frame);
        tap(frame);
        // Two taps on the frame should give a counter equal to the kisses string formatted with 2.
        assertTrue(AppHost.texts(view).contains(view.getString(R.string.kisses, 2)));

        page(view).getView().findViewById(R.id.storyview_follow).performClick();
        AppHost.waitFor(() -> me.following.contains(owner.id));
        page(view).getView().findViewById(R.id.storyview_chat).performClick();
        // getNextStartedActivity takes the chat intent off the queue of started activities.
        Intent chat = shadowOf(view).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        page(view).startPlayer();

        Thread.sleep(2100); // a look of two seconds counts as a view
        AppHost.passTime(4); // the picture's timer runs out: the next page
        // The server must then list this user among the viewers and hold the two likes from the
        // taps.
        AppHost.waitFor(() -> story.viewers.containsKey(me.id) && story.likes == 2);
    }

    @Test
    public void myStorySavedWithItsViewersThenDeleted() throws Exception {
        BackendServer server = AppHost.server();
        MainActivity main = AppHost.signIn("j5mine@example.com", "secret12", "J5Mine");
        Store.User me = server.findUserByEmail("j5mine@example.com");
        Store.Story story = server.addStory(me, 60000L);
        for (int i = 0; i < 8; i++) {
            // Eight viewers are added, with view times 0 to 7, so the last one added is J5Viewer7.
            story.viewers.put(server.addUser("j5viewer" + i + "@example.com", "secret12", "J5Viewer" + i).id, (long) i);
        }
        // These are the same steps as openStoriesOf, but the wait is for the user's own story tile
        // rather than for any non-empty list.
        AppHost.locate(32.08, 34.78);
        main.findViewById(R.id.main_bottom_navigation_stories).performClick();
        AppHost.passTime(11);
        AppHost.waitFor(() -> main.findViewById(R.id.item_story_mine) != null
                && main.findViewById(R.id.item_story_mine).getVisibility() == View.VISIBLE);

        ((RecyclerView) main.findViewById(R.id.stories_recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
        StoryViewActivity view = AppHost.follow(main, StoryViewActivity.class);
        AppHost.waitFor(() -> page(view) != null && page(view).getView() != null);
        View overflow = page(view).getView().findViewById(R.id.storyview_viewers_overflow);
        // With eight viewers, the overflow counter is expected to read +2 for the viewers beyond
        // those shown.
        assertEquals("+2", ((android.widget.TextView) overflow).getText().toString());
        overflow.performClick();
        // getLatestDialog may be null before the dialog opens; the texts helper turns that into an
        // empty list so the wait keeps polling.
        AppHost.waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("J5Viewer7"));
        ShadowDialog.getLatestDialog().dismiss();

        menu(view, R.id.popup_save);
        AppHost.waitFor(() -> story.saved);
        menu(view, R.id.popup_delete);
        // Delete asks for confirmation first, and the test confirms it through the dialog's
        // positive button.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_general_positive).performClick();
        AppHost.waitFor(() -> server.storiesOf(me).isEmpty());
    }

    @Test
    public void rulesOfStories() throws Exception {
        BackendServer server = AppHost.server();
        Store.User other = server.addUser("j5other@example.com", "secret12", "J5Other");
        Store.Story theirs = server.addStory(other, 60000L);
        MainActivity main = openStories("j5rules@example.com", "J5Rules");
        Store.User me = server.findUserByEmail("j5rules@example.com");

        // a story is deleted or saved by its owner only, and CreateStory needs the uploaded file
        Codes codes = new Codes();
        org.greenrobot.eventbus.EventBus.getDefault().register(codes);
        // These requests are about another user's story, made as the signed-in user, and each
        // should be refused.
        MoovzBaseActivity.mDataManager.requestDeleteStory(theirs.id);
        MoovzBaseActivity.mDataManager.requestSaveStory(theirs.id);
        Story none = new Story("TEMP");
        none.setMediaId("nothing-uploaded");
        MoovzBaseActivity.mDataManager.requestCreateStory(none, 1);
        // The answers can arrive in any order, so the wait counts three codes and the assertion
        // compares them sorted.
        AppHost.waitFor(() -> codes.seen.size() == 3);
        org.greenrobot.eventbus.EventBus.getDefault().unregister(codes);
        assertEquals(java.util.Arrays.asList((short) 181, (short) 181, (short) 187), codes.sorted());
        assertEquals(1, server.storiesOf(other).size());
        assertFalse(theirs.saved);
        assertTrue(server.storiesOf(me).isEmpty());

        // a video shorter than two seconds is not taken: the camera stays, with a hint
        StoryCreateActivity create = openCreate(main);
        // 1500 ms is under the two-second minimum, so no story is taken and the send button stays
        // gone.
        takeVideo(create, 1500);
        AppHost.waitFor(() -> AppHost.texts(create).contains(create.getString(R.string.tap_and_hold_two_seconds)));
        assertEquals(View.GONE, create.findViewById(R.id.storycreate_save_send).getVisibility());
    }

    @Test
    public void aVideoStoryGoesUpAsAVideo() throws Exception {
        BackendServer server = AppHost.server();
        MainActivity main = openStories("j5video@example.com", "J5Video");
        Store.User me = server.findUserByEmail("j5video@example.com");
        StoryCreateActivity create = openCreate(main);

        takeVideo(create, 4200);
        AppHost.waitFor(() -> create.findViewById(R.id.storycreate_save_send).getVisibility() == View.VISIBLE);
        create.findViewById(R.id.storycreate_save_send).performClick();
        AppHost.waitFor(() -> server.storiesOf(me).size() == 1);
        Store.Story story = server.storiesOf(me).get(0);
        assertEquals(2, story.type);
        // The duration is the metadata's 4200 ms read as 4.2 seconds. Width and height are the 360
        // and 640 that takeVideo registers.
        assertEquals(4.2, story.duration, 0);
        assertEquals(360, story.width);
        assertEquals(640, story.height);
        String url = server.baseUrl() + "/media/" + me.id + "/stories/" + story.fileId + ".mp4";
        assertEquals(200, ((java.net.HttpURLConnection) new java.net.URL(url).openConnection()).getResponseCode());
    }

    @Test
    public void aFailedStoryUploadLeavesANoticeThatRetriesIt() throws Exception {
        BackendServer server = AppHost.server();
        MainActivity main = openStories("j5retry@example.com", "J5Retry");
        Store.User me = server.findUserByEmail("j5retry@example.com");
        StoryCreateActivity create = openCreate(main);
        takePicture(create);
        AppHost.waitFor(() -> create.findViewById(R.id.storycreate_save_send).getVisibility() == View.VISIBLE);
        android.app.NotificationManager notices = (android.app.NotificationManager)
                main.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // A one-element array lets the lambda store the notice it finds.
        android.app.Notification[] failed = new android.app.Notification[1];
        // With S3 unreachable the upload should fail. The finally block restores S3 even if the
        // wait throws, so the server is not left broken for whatever runs next.
        server.setS3Reachable(false);
        try {
            create.findViewById(R.id.storycreate_save_send).performClick();
            AppHost.waitFor(() -> {
                for (android.app.Notification notice : shadowOf(notices).getAllNotifications()) {
                    // The failure notice is picked out by its title among all posted
                    // notifications.
                    if ("Error uploading Story".equals(notice.extras.getString(android.app.Notification.EXTRA_TITLE))) {
                        failed[0] = notice;
                    }
                }
                return failed[0] != null;
            });
        } finally {
            server.setS3Reachable(true);
        }
        assertTrue(server.storiesOf(me).isEmpty());

        // a tap on the notice brings the app's main screen back with the story to send again
        Intent tap = shadowOf(failed[0].contentIntent).getSavedIntent();
        // The notice's PendingIntent is unwrapped to its saved intent and delivered to the running
        // main screen as a new intent, standing in for a tap.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, tap);
        AppHost.waitFor(() -> server.storiesOf(me).size() == 1);
        assertEquals(1, server.storiesOf(me).get(0).type);
    }

    /** The codes of the answers the app posts. */
    public static class Codes {
        /**
         * EventBus by default delivers on the posting thread, which may not be the test thread. A
         * copy-on-write list lets the test read while events are added.
         */
        final List<Short> seen = new java.util.concurrent.CopyOnWriteArrayList<>();

        @org.greenrobot.eventbus.Subscribe
        public void on(SystemEvent event) {
            // && binds tighter than ||, so the filter keeps codes from 180 to 187 and also code
            // 191.
            if (event.getEvent() >= 180 && event.getEvent() <= 187 || event.getEvent() == 191) {
                seen.add(event.getEvent());
            }
        }

        /**
         * Returns a sorted copy, leaving seen in arrival order.
         */
        List<Short> sorted() {
            List<Short> list = new java.util.ArrayList<>(seen);
            java.util.Collections.sort(list);
            return list;
        }
    }

    // ---- helpers

    /** Signs in, tells where the device is, and opens the Stories tab. */
    private static MainActivity openStories(String email, String nickname) throws Exception {
        return openStoriesOf(AppHost.signIn(email, "secret12", nickname));
    }

    /**
     * A fixed location is set before the tab opens. Time is then passed with AppHost.passTime(11),
     * and the method waits until the first stories have loaded.
     */
    private static MainActivity openStoriesOf(MainActivity main) throws Exception {
        AppHost.locate(32.08, 34.78);
        main.findViewById(R.id.main_bottom_navigation_stories).performClick();
        AppHost.passTime(11);
        AppHost.waitFor(() -> main.mStories != null && main.mStories.getStories().size() > 0);
        return main;
    }

    /** Taps the create tile, the last of the grid. */
    private static StoryCreateActivity openCreate(MainActivity main) {
        RecyclerView grid = main.findViewById(R.id.stories_recycler);
        RecyclerView.ViewHolder[] tile = new RecyclerView.ViewHolder[1];
        AppHost.waitFor(() -> { // scrolling to the end may bring the next page first
            // The last index is read again on each pass because the list can grow while scrolling.
            // The wait ends only when the holder at that index is the create tile.
            int last = main.mStories.getStories().size() - 1;
            grid.scrollToPosition(last);
            tile[0] = grid.findViewHolderForAdapterPosition(last);
            return tile[0] instanceof StoriesFragment.CreateStoryViewHolder;
        });
        tile[0].itemView.performClick();
        // peekNextStartedActivity leaves the intent queued, unlike getNextStartedActivity, so
        // AppHost.follow can still find it.
        createRequest = shadowOf(main).peekNextStartedActivity();
        return AppHost.follow(main, StoryCreateActivity.class);
    }

    /**
     * The camera is a device: Robolectric's gives no picture, so the screen's own camera listener gets what a device
     * hands it after a tap on the shutter.
     */
    private static void takePicture(StoryCreateActivity create) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(120, 200, Bitmap.Config.ARGB_8888);
        // Seed 5 gives the same pixels on every run. Green and blue are the coordinates, which
        // stay below 256 since x < 120 and y < 200.
        Random random = new Random(5);
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                bitmap.setPixel(x, y, Color.rgb(random.nextInt(256), x, y));
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // PictureResult and its Stub have non-public constructors, so both are built through
        // reflection and the stub is filled first.
        Constructor<PictureResult.Stub> stubs = PictureResult.Stub.class.getDeclaredConstructor();
        stubs.setAccessible(true);
        PictureResult.Stub stub = stubs.newInstance();
        stub.data = jpeg.toByteArray();
        stub.size = new com.otaliastudios.cameraview.size.Size(120, 200);
        stub.isSnapshot = true;
        Constructor<PictureResult> results = PictureResult.class.getDeclaredConstructor(PictureResult.Stub.class);
        results.setAccessible(true);
        // Each registered listener gets its own result object, built from the same stub.
        for (CameraListener listener : listeners(create)) {
            listener.onPictureTaken(results.newInstance(stub));
        }
    }

    /** The camera hands the screen a recorded clip of this length (a 360x640 video; its first frame is a still). */
    private static void takeVideo(StoryCreateActivity create, int millis) throws Exception {
        java.io.File clip = new java.io.File(create.getCacheDir(), "clip" + millis + ".mp4");
        // The file only has to exist. Its 4096 zero bytes are never decoded, because the shadow
        // retriever answers from the metadata registered for this data source.
        java.nio.file.Files.write(clip.toPath(), new byte[4096]);
        org.robolectric.shadows.util.DataSource source =
                org.robolectric.shadows.util.DataSource.toDataSource(create, android.net.Uri.fromFile(clip));
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(source,
                android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(source,
                android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "360");
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(source,
                android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "640");
        Bitmap still = Bitmap.createBitmap(36, 64, Bitmap.Config.ARGB_8888);
        still.eraseColor(Color.rgb(200, 40, 90));
        // The still is registered as the frame at time 1900 for the clip's path.
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 1900, still);
        Constructor<VideoResult.Stub> stubs = VideoResult.Stub.class.getDeclaredConstructor();
        stubs.setAccessible(true);
        VideoResult.Stub stub = stubs.newInstance();
        stub.file = clip;
        Constructor<VideoResult> results = VideoResult.class.getDeclaredConstructor(VideoResult.Stub.class);
        results.setAccessible(true);
        for (CameraListener listener : listeners(create)) {
            listener.onVideoTaken(results.newInstance(stub));
        }
    }

    @SuppressWarnings("unchecked")
    private static List<CameraListener> listeners(StoryCreateActivity create) throws Exception {
        Field listeners = CameraView.class.getDeclaredField("mListeners");
        listeners.setAccessible(true);
        // mListeners is private in CameraView. It is read by reflection and copied, so the loops
        // in takePicture and takeVideo walk a separate list.
        return new java.util.ArrayList<>((List<CameraListener>) listeners.get(create.findViewById(R.id.storycreate_camera)));
    }

    /** The page of the viewer that is shown. */
    private static StoryViewFragment page(StoryViewActivity view) {
        for (Fragment fragment : view.getSupportFragmentManager().getFragments()) {
            // More than one viewer page can be resumed at once; the menu-visible check picks the
            // page in front.
            if (fragment instanceof StoryViewFragment && fragment.isMenuVisible() && fragment.isResumed()) {
                return (StoryViewFragment) fragment;
            }
        }
        return null;
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The down and up events are 50 ms apart at the view's centre, which makes a short tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Opens the page's menu and picks the item. */
    private static void menu(StoryViewActivity view, int item) throws Exception {
        StoryViewFragment page = page(view);
        page.getView().findViewById(R.id.storyview_menu).performClick();
        // Clicking the menu button builds the popup. The popup is read from the private mPopupMenu
        // field so an item can be triggered without drawing the menu.
        Field field = StoryViewFragment.class.getDeclaredField("mPopupMenu");
        field.setAccessible(true);
        PopupMenu popup = (PopupMenu) field.get(page);
        popup.getMenu().performIdentifierAction(item, 0);
        popup.dismiss();
        AppHost.waitFor(() -> true);
    }

    private static List<String> texts(Dialog dialog) {
        // A null dialog yields an empty list, so waits built on this helper keep polling instead
        // of failing.
        return dialog == null ? new java.util.ArrayList<>() : AppHost.texts(dialog.getWindow().getDecorView());
    }
}
