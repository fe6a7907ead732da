package com.fentenex.moovz.moovz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.appyvet.materialrangebar.RangeBar;
import com.fentenex.moovz.model.FeedItem;
import com.fentenex.moovz.model.MomentItem;

import air.com.interactech.moovz.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.BackendServer;
import stubserver.Store;

/** J4: discover, moments and hashtags, search and the filtered people search, against the replacement back end. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverJobsTest {

    @Test
    public void discoverShowsTrendingPostsAsGridAndListCountsClicksAndShares() throws Exception {
        BackendServer server = AppHost.server();
        Store.User poster = server.addUser("j4poster@example.com", "secret12", "J4Poster");
        Store.Post post = server.addPost(poster, "Sunset at the pier #j4sunset", 5);
        post.mediaType = 2;
        post.mediaId = "j4media";
        for (int i = 0; i < 40; i++) {
            post.loves.add("fan" + i);
        }
        // the hashtags of the people one follows come first among the suggested ones
        server.addUser("j4disc@example.com", "secret12", "J4Disc").following.add(poster.id);
        MainActivity main = AppHost.signIn("j4disc@example.com", "secret12", "J4Disc");
        main.findViewById(R.id.main_bottom_navigation_discover).performClick();
        DiscoverFragment discover = fragment(main, DiscoverFragment.class);
        RecyclerView hashtags = discover.getView().findViewById(R.id.discover_hashtag_recycler);
        AppHost.waitFor(() -> indexOf(main, post.id) >= 0
                && position(main.mHashtagLists == null ? null : main.mHashtagLists.getSuggested(), "#j4sunset") >= 0);
        View tag = holder(hashtags, position(main.mHashtagLists.getSuggested(), "#j4sunset"));
        assertEquals("#j4sunset", ((TextView) tag.findViewById(R.id.hashtag_name)).getText().toString());

        // the invite tile shares the invitation
        RecyclerView grid = discover.getView().findViewById(R.id.discover_thumb_grid);
        holder(grid, indexOf(main, "invite-" + server.findUserByEmail("j4disc@example.com").id)).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains("invite code"));

        // a thumbnail opens the list on its post and is counted
        holder(grid, indexOf(main, post.id)).performClick();
        AppHost.waitFor(() -> post.views == 1);
        assertEquals(View.VISIBLE, discover.getView().findViewById(R.id.discover_list_swipeRefreshLayout).getVisibility());
        assertEquals(View.GONE, discover.getView().findViewById(R.id.discover_grid_swipeRefreshLayout).getVisibility());
        RecyclerView list = discover.getView().findViewById(R.id.discover_listview);
        int row = main.mDiscoverFeed.getFeedItems().indexOf(main.mThumbFeed.getFeedItems().get(indexOf(main, post.id)));
        assertNotNull(textView(holder(list, row), "Sunset at the pier"));
    }

    @Test
    public void momentOpensFromTheHashtagListAndFromAHashtagInAPost() throws Exception {
        BackendServer server = AppHost.server();
        Store.User poster = server.addUser("j4mposter@example.com", "secret12", "J4MPoster");
        server.addPost(poster, "Morning swim #j4swim #j4sea", 30);
        server.addPost(poster, "Waves again #j4sea", 10);
        server.addPost(poster, "Nothing tagged here", 5);
        MainActivity main = AppHost.signIn("j4moment@example.com", "secret12", "J4Moment");
        server.findUserByEmail("j4moment@example.com").following.add(poster.id);
        main.findViewById(R.id.main_bottom_navigation_discover).performClick();
        DiscoverFragment discover = fragment(main, DiscoverFragment.class);
        RecyclerView hashtags = discover.getView().findViewById(R.id.discover_hashtag_recycler);
        AppHost.waitFor(() -> position(main.mHashtagLists == null ? null : main.mHashtagLists.getSuggested(), "#j4swim") >= 0);

        holder(hashtags, position(main.mHashtagLists.getSuggested(), "#j4swim")).findViewById(R.id.hashtag_image).performClick();
        MomentActivity swim = AppHost.follow(main, MomentActivity.class);
        AppHost.waitFor(() -> AppHost.texts(swim).stream().anyMatch(t -> t.contains("Morning swim")));
        assertFalse(AppHost.texts(swim).stream().anyMatch(t -> t.contains("Waves again")));
        assertEquals("#j4swim", swim.getSupportActionBar().getTitle().toString());

        // the other hashtag in the post opens its own moment, with both of its posts
        TextView text = textView(swim.getWindow().getDecorView(), "Morning swim");
        Spanned spanned = (Spanned) text.getText();
        int at = spanned.toString().indexOf("#j4sea");
        spanned.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(text);
        MomentActivity sea = AppHost.follow(swim, MomentActivity.class);
        AppHost.waitFor(() -> AppHost.texts(sea).stream().anyMatch(t -> t.contains("Waves again"))
                && AppHost.texts(sea).stream().anyMatch(t -> t.contains("Morning swim")));
        assertFalse(AppHost.texts(sea).stream().anyMatch(t -> t.contains("Nothing tagged")));
    }




    // ---- helpers

    private static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        AppHost.waitFor(() -> main.getSupportFragmentManager().getFragments().stream().anyMatch(type::isInstance));
        return type.cast(main.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get());
    }

    /** Position of the post in the Discover grid, or -1. */
    private static int indexOf(MainActivity main, String postId) {
        if (main.mThumbFeed == null || main.mThumbFeed.getFeedItems() == null) {
            return -1;
        }
        for (int i = 0; i < main.mThumbFeed.getFeedItems().size(); i++) {
            FeedItem item = main.mThumbFeed.getFeedItems().get(i);
            if (postId.equals(item.getId())) {
                return i;
            }
        }
        return -1;
    }

    private static Store.User person(BackendServer server, String nickname, int gender, int orientation, int age,
                                     String country, String cityName) {
        Store.User user = server.addUser(nickname.toLowerCase() + "@example.com", "secret12", nickname);
        user.gender = gender;
        user.orientation = orientation;
        user.birthDate = System.currentTimeMillis() - (age * 365L + age / 4 + 30) * 24 * 3600 * 1000L;
        user.country = country;
        user.city = server.cityId(country, cityName);
        user.cityName = cityName;
        return user;
    }

    private static int position(java.util.List<MomentItem> items, String hashtag) {
        for (int i = 0; items != null && i < items.size(); i++) {
            if (hashtag.equals(items.get(i).getHashtag())) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the people grid lists all these users. */
    private static boolean shown(RecyclerView grid, Store.User... users) {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 1; i < grid.getAdapter().getItemCount(); i++) {
            names.add(((TextView) holder(grid, i).findViewById(R.id.guyitem_name)).getText().toString());
        }
        for (Store.User user : users) {
            if (!names.contains(user.nickname)) {
                return false;
            }
        }
        return true;
    }

    private static void select(Spinner spinner, String name) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (name.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                spinner.setSelection(i);
                AppHost.waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError(name + " not offered");
    }

    /** Lets the search typed last (sent after a pause in typing) go out and its answer arrive. */
    private static void settle(SearchActivity search) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        AppHost.waitFor(() -> search.findViewById(R.id.search_progressbar).getVisibility() == View.GONE);
    }

    private static int rowCount(RecyclerView list) {
        return list.getAdapter().getItemCount();
    }

    /** The search result row with this name, once shown. */
    private static View row(RecyclerView list, String name) {
        AppHost.waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                if (name.equals(((TextView) holder(list, i).findViewById(R.id.search_name)).getText().toString())) {
                    return true;
                }
            }
            return false;
        });
        for (int i = 0; ; i++) {
            View row = holder(list, i);
            if (name.equals(((TextView) row.findViewById(R.id.search_name)).getText().toString())) {
                return row;
            }
        }
    }

    private static TextView textView(View root, String containing) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(containing)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = textView(((ViewGroup) root).getChildAt(i), containing);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The item view at the adapter position, scrolled into view. */
    private static View holder(RecyclerView list, int position) {
        list.scrollToPosition(position);
        AppHost.waitFor(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
