/*
 * Drives the app's discover, moment, search and filtered people search screens under Robolectric
 * against the stub back end, and checks both what they show and what the back end records. Each
 * test seeds users, posts and groups through BackendServer, signs in with AppHost, clicks real
 * views and then waits for the screen or the Store to change. The helpers below find views and
 * adapter rows. Fixed measure-and-layout passes make RecyclerView bind rows without a real window.
 * The search helpers idle the main looper long enough for a delayed query to go out and for its
 * progress bar to hide.
 */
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
        // The text carries the hashtag, so the post also feeds the suggested hashtag list that is
        // checked below.
        Store.Post post = server.addPost(poster, "Sunset at the pier #j4sunset", 5);
        post.mediaType = 2;
        post.mediaId = "j4media";
        // The forty loves are set on the stored post before anyone signs in, so the first discover
        // load already sees them.
        for (int i = 0; i < 40; i++) {
            post.loves.add("fan" + i);
        }
        // the hashtags of the people one follows come first among the suggested ones
        server.addUser("j4disc@example.com", "secret12", "J4Disc").following.add(poster.id);
        MainActivity main = AppHost.signIn("j4disc@example.com", "secret12", "J4Disc");
        main.findViewById(R.id.main_bottom_navigation_discover).performClick();
        DiscoverFragment discover = fragment(main, DiscoverFragment.class);
        RecyclerView hashtags = discover.getView().findViewById(R.id.discover_hashtag_recycler);
        // Both the grid and the hashtag list load from the back end, so the test waits for both.
        // mHashtagLists is still null before its answer arrives, and position treats a null list
        // as not found.
        AppHost.waitFor(() -> indexOf(main, post.id) >= 0
                && position(main.mHashtagLists == null ? null : main.mHashtagLists.getSuggested(), "#j4sunset") >= 0);
        View tag = holder(hashtags, position(main.mHashtagLists.getSuggested(), "#j4sunset"));
        assertEquals("#j4sunset", ((TextView) tag.findViewById(R.id.hashtag_name)).getText().toString());

        // the invite tile shares the invitation
        RecyclerView grid = discover.getView().findViewById(R.id.discover_thumb_grid);
        // The invite tile sits in the same thumb feed as the posts, under the id "invite-" plus
        // the signed-in user's id, so indexOf finds it like a post.
        holder(grid, indexOf(main, "invite-" + server.findUserByEmail("j4disc@example.com").id)).performClick();
        // The tile asks the system to start a chooser, and the shared text is read from the intent
        // wrapped inside it.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains("invite code"));

        // a thumbnail opens the list on its post and is counted
        holder(grid, indexOf(main, post.id)).performClick();
        // The view is counted on the server, so the test waits for the stored post's counter to
        // reach 1 and does not read the screen.
        AppHost.waitFor(() -> post.views == 1);
        assertEquals(View.VISIBLE, discover.getView().findViewById(R.id.discover_list_swipeRefreshLayout).getVisibility());
        assertEquals(View.GONE, discover.getView().findViewById(R.id.discover_grid_swipeRefreshLayout).getVisibility());
        RecyclerView list = discover.getView().findViewById(R.id.discover_listview);
        // The grid and the list are separate feeds, so the grid item's FeedItem is looked up in
        // the discover feed to get its row there. Their positions need not match.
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
        // The follow is added after sign-in but before discover opens, so the suggested hashtags
        // requested then already include the poster's.
        server.findUserByEmail("j4moment@example.com").following.add(poster.id);
        main.findViewById(R.id.main_bottom_navigation_discover).performClick();
        DiscoverFragment discover = fragment(main, DiscoverFragment.class);
        RecyclerView hashtags = discover.getView().findViewById(R.id.discover_hashtag_recycler);
        AppHost.waitFor(() -> position(main.mHashtagLists == null ? null : main.mHashtagLists.getSuggested(), "#j4swim") >= 0);

        // The click goes to the hashtag image inside the row, not to the row itself.
        holder(hashtags, position(main.mHashtagLists.getSuggested(), "#j4swim")).findViewById(R.id.hashtag_image).performClick();
        MomentActivity swim = AppHost.follow(main, MomentActivity.class);
        AppHost.waitFor(() -> AppHost.texts(swim).stream().anyMatch(t -> t.contains("Morning swim")));
        // The #j4swim moment must hold only posts tagged with it, so the post that carries only
        // #j4sea stays out.
        assertFalse(AppHost.texts(swim).stream().anyMatch(t -> t.contains("Waves again")));
        assertEquals("#j4swim", swim.getSupportActionBar().getTitle().toString());

        // the other hashtag in the post opens its own moment, with both of its posts
        TextView text = textView(swim.getWindow().getDecorView(), "Morning swim");
        Spanned spanned = (Spanned) text.getText();
        // The index of the hashtag's first character is taken, and a ClickableSpan covering it is
        // clicked the way a tap on the text would trigger it.
        int at = spanned.toString().indexOf("#j4sea");
        spanned.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(text);
        MomentActivity sea = AppHost.follow(swim, MomentActivity.class);
        // The #j4sea moment must show both posts tagged with it, whichever was loaded first, and
        // not the untagged one.
        AppHost.waitFor(() -> AppHost.texts(sea).stream().anyMatch(t -> t.contains("Waves again"))
                && AppHost.texts(sea).stream().anyMatch(t -> t.contains("Morning swim")));
        assertFalse(AppHost.texts(sea).stream().anyMatch(t -> t.contains("Nothing tagged")));
    }


    @Test
    public void searchFindsPeopleMomentsAndGroupsFollowsJoinsOpensAndKeepsRecent() throws Exception {
        BackendServer server = AppHost.server();
        Store.User friend = server.addUser("j4sfriend@example.com", "secret12", "J4SrchFriend");
        server.addPost(friend, "Long run today #j4srchrun", 3);
        MainActivity main = AppHost.signIn("j4search@example.com", "secret12", "J4Searcher");
        Store.User me = server.findUserByEmail("j4search@example.com");
        // The groups are created after sign-in, and all of them have names that hold the query
        // "j4srch" typed below.
        Store.Group open = server.addGroup(friend, "J4Srch Runners", false);
        Store.Group closed = server.addGroup(friend, "J4Srch Readers", true);
        Store.Group mine = server.addGroup(me, "J4Srch Mine", false);

        main.findViewById(R.id.ab_search).performClick();
        // The search screen is built from the intent MainActivity started, so it gets whatever
        // extras the toolbar click put there.
        ActivityController<SearchActivity> screen = AppHost.show(Robolectric.buildActivity(SearchActivity.class,
                shadowOf(main).getNextStartedActivity()));
        SearchActivity search = screen.get();
        SearchView query = queryView(search);
        RecyclerView results = search.findViewById(R.id.search_gridview);

        // people: follow, then the followed user's row opens a chat
        tab(search, R.id.search_people);
        type(search, query, "j4srch");
        row(results, "J4SrchFriend").findViewById(R.id.search_action).performClick();
        AppHost.waitFor(() -> me.following.contains(friend.id));
        // The longer text leaves only the friend. The second click on the same action button, now
        // that the friend is followed, must open a chat instead of following again.
        type(search, query, "j4srchf");
        AppHost.waitFor(() -> AppHost.texts(search).contains("J4SrchFriend") && rowCount(results) == 1);
        row(results, "J4SrchFriend").findViewById(R.id.search_action).performClick();
        assertEquals(ChatActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());

        // groups: join an open one, ask to join a closed one, open my own
        tab(search, R.id.search_groups);
        type(search, query, "j4srch");
        row(results, "J4Srch Runners").findViewById(R.id.search_action).performClick();
        row(results, "J4Srch Readers").findViewById(R.id.search_action).performClick();
        // Joining the open group and requesting the closed one both end on the server, so the test
        // waits for the Store to reflect the two actions.
        AppHost.waitFor(() -> open.members.contains(me.id) && closed.joinRequests.contains(me.id));
        assertFalse(closed.members.contains(me.id));
        row(results, "J4Srch Mine").findViewById(R.id.search_action).performClick();
        assertEquals(GroupChatActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        // Tapping the row of the closed group after the request was sent opens a dialog that must
        // say the request is already sent.
        row(results, "J4Srch Readers").performClick();
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && search.getString(R.string.you_sent_request).equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_group_join)).getText().toString()));
        ShadowDialog.getLatestDialog().dismiss();

        // moments: the same text searches the hashtags; a hashtag result opens its moment
        tab(search, R.id.search_moments);
        row(results, "#j4srchrun").performClick();
        MomentActivity moment = AppHost.follow(search, MomentActivity.class);
        AppHost.waitFor(() -> AppHost.texts(moment).stream().anyMatch(t -> t.contains("Long run today")));

        // the results opened are kept as recent searches for the next visit
        screen.pause().stop().destroy();
        SearchActivity again = AppHost.show(Robolectric.buildActivity(SearchActivity.class)).get();
        AppHost.waitFor(() -> AppHost.texts(again).contains("#j4srchrun"));
        assertTrue(AppHost.texts(again).toString(), AppHost.texts(again).contains("J4Srch Readers"));
    }

    @Test
    public void filteredPeopleSearchByLocationAgeAndOrientation() throws Exception {
        BackendServer server = AppHost.server();
        // Each person's email is the nickname in lower case, which is how the seeker signs in
        // below. The seeker shares the country of all the others, so the first, unfiltered list
        // holds all four.
        person(server, "J4FltAnna", 2, 6, 30, "FR", "Paris");
        person(server, "J4FltDana", 1, 1, 31, "FR", "Paris");
        person(server, "J4FltBea", 2, 6, 50, "FR", "Paris");
        person(server, "J4FltCleo", 2, 6, 30, "FR", "Lyon");
        person(server, "J4FltSeeker", 2, 6, 28, "FR", "Paris");
        MainActivity main = AppHost.signIn("j4fltseeker@example.com", "secret12", "J4FltSeeker");
        main.findViewById(R.id.ab_search).performClick();
        SearchActivity search = AppHost.follow(main, SearchActivity.class);
        shadowOf(search).clickMenuItem(R.id.action_profile_search);
        UserListSearchActivity people = AppHost.follow(search, UserListSearchActivity.class);
        RecyclerView grid = people.findViewById(R.id.guys_gridview);
        // at first: everyone of the user's own country
        AppHost.waitFor(() -> names(grid).containsAll(java.util.List.of("J4FltAnna", "J4FltDana", "J4FltBea", "J4FltCleo")));

        // location: France, Paris (the cities come from the back end's list)
        holder(grid, 0).findViewById(R.id.userlist_floating_location_text).performClick();
        Dialog location = ShadowDialog.getLatestDialog();
        select(location.findViewById(R.id.location_country), "France");
        // The country is chosen first and time is let pass before the city spinner is read,
        // because the cities on offer depend on the country.
        AppHost.passTime(1);
        Spinner city = location.findViewById(R.id.location_city);
        AppHost.waitFor(() -> items(city).contains("Paris"));
        select(city, "Paris");
        location.findViewById(R.id.location_continue).performClick();
        AppHost.waitFor(() -> names(grid).containsAll(java.util.List.of("J4FltAnna", "J4FltDana", "J4FltBea"))
                && !names(grid).contains("J4FltCleo"));
        // The header title joins country and city with " , ", spaces included.
        assertEquals("France , Paris", textOf(holder(grid, 0), R.id.userlist_floating_location_title));

        // age: 25 to 35
        holder(grid, 0).findViewById(R.id.userlist_floating_age_text).performClick();
        Dialog age = ShadowDialog.getLatestDialog();
        ((RangeBar) age.findViewById(R.id.age_bar)).setRangePinsByIndices(25 - 18, 35 - 18);
        age.findViewById(R.id.age_continue).performClick();
        AppHost.waitFor(() -> names(grid).containsAll(java.util.List.of("J4FltAnna", "J4FltDana"))
                && !names(grid).contains("J4FltBea"));
        assertEquals("25 - 35", textOf(holder(grid, 0), R.id.userlist_floating_age_title));

        // orientation: lesbian women
        holder(grid, 0).findViewById(R.id.userlist_floating_orientation_text).performClick();
        Dialog orientation = ShadowDialog.getLatestDialog();
        orientation.findViewById(R.id.gender_woman).performClick();
        orientation.findViewById(R.id.woman_orientation_lesbian).performClick();
        orientation.findViewById(R.id.orientation_continue).performClick();
        // An exact equals is used, so the list must hold only Anna once the three filters are
        // combined. Dana, Bea and Cleo each fail one of them.
        AppHost.waitFor(() -> names(grid).equals(java.util.List.of("J4FltAnna")));

        // a person found opens their profile
        holder(grid, 1).performClick();
        Intent profile = shadowOf(people).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
    }

    @Test
    public void searchAndFilterRules() throws Exception {
        BackendServer server = AppHost.server();
        Store.User blocker = server.addUser("j4rblocker@example.com", "secret12", "J4RuleBlocker");
        server.addUser("j4rother@example.com", "secret12", "J4RuleOther");
        // a man who is not gay
        Store.User me = person(server, "J4RuleSeeker", 1, 5, 30, "FR", "Lyon");
        // The blocker blocks the seeker, not the other way round.
        blocker.blocked.add(me.id);
        MainActivity main = AppHost.signIn("j4ruleseeker@example.com", "secret12", "J4RuleSeeker");
        main.findViewById(R.id.ab_search).performClick();
        SearchActivity search = AppHost.follow(main, SearchActivity.class);
        SearchView query = queryView(search);
        RecyclerView results = search.findViewById(R.id.search_gridview);

        // someone who blocked the user is not found
        tab(search, R.id.search_people);
        type(search, query, "j4rule");
        // Three nicknames hold "j4rule", and the result must be one row: neither the blocker nor
        // the seeker himself may be listed.
        AppHost.waitFor(() -> rowCount(results) == 1);
        assertEquals("J4RuleOther", textOf(holder(results, 0), R.id.search_name));

        // a text that no name holds finds nothing and says so
        type(search, query, "j4nobody");
        // rowCount counts adapter items, so zero means no rows were bound at all, not only none
        // shown.
        assertEquals(0, rowCount(results));
        assertTrue(AppHost.texts(search).contains(search.getString(R.string.no_search_results_have_been_found)));

        // a cleared search sends nothing and asks for a name again
        type(search, query, "");
        assertEquals(0, rowCount(results));
        assertTrue(AppHost.texts(search).contains(search.getString(R.string.type_to_search_people)));

        // the filtered search leaves women out of the choice of a man who is not gay
        shadowOf(search).clickMenuItem(R.id.action_profile_search);
        UserListSearchActivity people = AppHost.follow(search, UserListSearchActivity.class);
        // Women are left out by disabling the gender choice, so the orientation dialog still
        // offers the man option.
        holder(people.findViewById(R.id.guys_gridview), 0).findViewById(R.id.userlist_floating_orientation_text).performClick();
        Dialog orientation = ShadowDialog.getLatestDialog();
        assertFalse(orientation.findViewById(R.id.gender_woman).isEnabled());
        assertTrue(orientation.findViewById(R.id.gender_man).isEnabled());
    }

    // ---- helpers

    private static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        // The fragment is added by the navigation click, and it may not be there yet, so the test
        // waits until a fragment of the type exists and then returns the first one.
        AppHost.waitFor(() -> main.getSupportFragmentManager().getFragments().stream().anyMatch(type::isInstance));
        return type.cast(main.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get());
    }

    /** Position of the post in the Discover grid, or -1. */
    private static int indexOf(MainActivity main, String postId) {
        // The feed is null until discover has loaded once, and callers inside waitFor rely on
        // getting -1 then instead of an exception.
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

    /**
     * Builds and stores a user with the given profile fields and returns it, so tests can change
     * it further.
     */
    private static Store.User person(BackendServer server, String nickname, int gender, int orientation, int age,
                                     String country, String cityName) {
        Store.User user = server.addUser(nickname.toLowerCase() + "@example.com", "secret12", nickname);
        user.gender = gender;
        user.orientation = orientation;
        // The birth date goes back age*365 days, plus age/4 for leap days and a 30-day margin. For
        // age 30 that is 10950 + 7 + 30 = 10987 days, so the profile's age comes out as 30 and not
        // 29. The long literals keep the product in range.
        user.birthDate = System.currentTimeMillis() - (age * 365L + age / 4 + 30) * 24 * 3600 * 1000L;
        user.country = country;
        // The city is stored both as the back end's id for country and name, and as the plain
        // name.
        user.city = server.cityId(country, cityName);
        user.cityName = cityName;
        return user;
    }

    /**
     * Returns the first index whose hashtag equals the text exactly, "#" included, or -1 when the
     * list is null or holds no such item.
     */
    private static int position(java.util.List<MomentItem> items, String hashtag) {
        for (int i = 0; items != null && i < items.size(); i++) {
            if (hashtag.equals(items.get(i).getHashtag())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The names the people grid shows now, in order (position 0 is the filter header); read without letting the
     * looper run, so that an answer arriving meanwhile cannot change the grid halfway.
     */
    private static java.util.List<String> names(RecyclerView grid) {
        // The grid is measured 20000 px tall so that every row of a small result set gets bound in
        // one pass. A row that still has no holder shows up as null in the list, so the test sees
        // it as missing.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 20000);
        java.util.List<String> names = new java.util.ArrayList<>();
        // The loop starts at 1 to skip the filter header.
        for (int i = 1; i < grid.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = grid.findViewHolderForAdapterPosition(i);
            names.add(row == null ? null : textOf(row.itemView, R.id.guyitem_name));
        }
        return names;
    }

    /**
     * Throws if no view has the id, or if it is not a TextView.
     */
    private static String textOf(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Picks the item as a user does (a spinner tells its listener on its next layout). */
    private static void select(Spinner spinner, String name) {
        // The match is on the String.valueOf form of each item, as items builds it.
        int position = items(spinner).indexOf(name);
        if (position < 0) {
            throw new AssertionError(name + " not offered");
        }
        spinner.setSelection(position);
    }

    private static java.util.List<String> items(Spinner spinner) {
        java.util.List<String> items = new java.util.ArrayList<>();
        // getCount and getItemAtPosition read the spinner's adapter, so the items are there even
        // before the spinner is laid out.
        for (int i = 0; i < spinner.getCount(); i++) {
            items.add(String.valueOf(spinner.getItemAtPosition(i)));
        }
        return items;
    }

    private static SearchView queryView(SearchActivity search) {
        // The SearchView may be added after the activity starts, so the test waits until a search
        // of the decor view finds one and then returns it.
        AppHost.waitFor(() -> find(search.getWindow().getDecorView(), SearchView.class) != null);
        return find(search.getWindow().getDecorView(), SearchView.class);
    }

    /** Switches the search tab; a text already typed is searched there at once. */
    private static void tab(SearchActivity search, int id) {
        search.findViewById(id).performClick();
        settle(search);
    }

    /** Types the text as a user does, without pressing search: it is sent after the pause in typing. */
    private static void type(SearchActivity search, SearchView query, String text) {
        // Passing false to setQuery leaves the query unsubmitted, so only the screen's own typing
        // delay can send it.
        query.setQuery(text, false);
        settle(search);
    }

    /** Lets the search typed last (sent after a pause in typing) go out and its answer arrive. */
    private static void settle(SearchActivity search) {
        // 600 ms of main-looper time must pass before any waiting starts, or the delayed search
        // would not have gone out yet. The test then waits for the progress bar to hide, which
        // marks the answer as handled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        AppHost.waitFor(() -> search.findViewById(R.id.search_progressbar).getVisibility() == View.GONE);
    }

    private static int rowCount(RecyclerView list) {
        return list.getAdapter().getItemCount();
    }

    /** The search result row with this name, once shown. */
    private static View row(RecyclerView list, String name) {
        // Rows load after the answer arrives, so the test first waits until any bound row carries
        // the name. Each check goes through holder, which scrolls to and lays out each position.
        AppHost.waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                if (name.equals(((TextView) holder(list, i).findViewById(R.id.search_name)).getText().toString())) {
                    return true;
                }
            }
            return false;
        });
        // The loop has no upper bound. It ends at the first row whose search_name equals the name
        // exactly, which the wait above has just found.
        for (int i = 0; ; i++) {
            View row = holder(list, i);
            if (name.equals(((TextView) row.findViewById(R.id.search_name)).getText().toString())) {
                return row;
            }
        }
    }

    /**
     * Searches depth first in child order and returns the first TextView whose text contains the
     * string, the root included, or null when there is none.
     */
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

    /**
     * Works like textView but matches on type alone, and it can return the root itself.
     */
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
        // The scroll is only requested. The measure and layout below, repeated inside the wait,
        // make the RecyclerView bind the row, at a fixed 1080 by 1920 size with no real window.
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
