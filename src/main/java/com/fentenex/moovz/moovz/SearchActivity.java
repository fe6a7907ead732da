/*
 * Runs a search screen with four tabs (Recent, People, Moments, Groups) over one RecyclerView.
 * Query text from the action-bar SearchView and the checked tab together decide the search. Recent
 * filters a locally stored list of past results through ResultFilter. The other tabs ask
 * mDataManager for pages, and the results come back through the EventBus handler onMessageEvent.
 * The listeners, the scroll pager, the filter and the adapter all share mSearchString,
 * mSearchResults, mCurrentPage and isLoadingMore, so each one resets paging before starting a new
 * search. Rows that are clicked go into mRecentResults, which is saved as JSON in onDestroy and
 * read back in handleIntent.
 */
package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.internal.LinkedTreeMap;
import com.fentenex.moovz.model.ChatConversationItem;
import com.fentenex.moovz.model.ConversationItem;
import com.fentenex.moovz.model.GroupSuggestion;
import com.fentenex.moovz.model.ProfileItem;
import com.fentenex.moovz.model.SearchResult;
import com.fentenex.moovz.model.SearchResults;
import com.fentenex.moovz.utility.ItemDecorationDivider;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchActivity extends MoovzBaseActivity {
    private static final String TAG = SearchActivity.class.getSimpleName();
    /**
     * Caps how many recent results onDestroy writes out. A longer list is cut to its first 100
     * entries before it is saved.
     */
    private static final int MAX_RECENT_RESULTS = 100;

    /**
     * Debounce delay for remote searches in onQueryTextChange. A request goes out only after 500
     * ms pass with no further text change.
     */
    private static final int TYPING_INTERVAL_MILISECONDS = 500;

    /**
     * Current query text, read by the query listeners, the debounced runnables, the scroll pager,
     * the tab handler, the filter and the adapter's highlight. handleIntent sets it to "" when the
     * intent has no query, so later string calls on it do not meet null.
     */
    public String mSearchString;
    //UI
    private Menu mMenu;
    private SearchView searchView;
    private MenuItem searchMenuItem;
    private RecyclerView mSearchRecyclerView;
    private RadioGroup mSearchRG;
    private RadioButton mRecentRB, mPeopleRB, mMomentRB, mGroupRB;
    private LinearLayoutManager mSearchLinearLayoutManager;
    private TextView mListEmpty;
    private CircularProgressBar mProgressBar;

    /**
     * Main-thread handler that holds the debounced search runnables. Every text change clears it
     * first, so at most the newest one is pending.
     */
    private Handler mTypingHandler;


    //DATA
    private Gson mGson;
    /**
     * Past results loaded from the "search_last" preference, grown by each row click and written
     * back in onDestroy. ResultFilter always searches this list, never the shown one.
     */
    private SearchResults mRecentResults;
    /**
     * Results the adapter currently shows. It is replaced on tab changes, page-0 responses and
     * filter publishes, and appended to for later pages.
     */
    private SearchResults mSearchResults;
    private SearchAdapter mSearchAdapter;
    /**
     * Page number of the last response received. The scroll pager asks for mCurrentPage + 1, and
     * every new query or tab change resets it to 0.
     */
    private int mCurrentPage;
    /**
     * Lock against repeated load-more requests. The scroll pager sets it; non-empty responses, new
     * queries, tab changes and onResume clear it.
     */
    private boolean isLoadingMore;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // Created on the main thread, so the debounced runnables run there and can touch views
        // directly.
        mTypingHandler = new Handler();
        mGson = new Gson();

        // initUI must run before initButtons, which puts listeners on the views and adapter that
        // initUI creates. It must also run before handleIntent, which writes to mListEmpty.
        initUI();
        initButtons();

        // Loads the intent query and the saved recent results. This runs before
        // onCreateOptionsMenu, which reads mSearchString to fill the search field.
        handleIntent();

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();

        googleAnalyticsSendScreen("/m/NewSearch");
        // Clears the load-more lock so paging can start again after the screen comes back.
        isLoadingMore = false;

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    public void onDestroy() {
        // Saves at most MAX_RECENT_RESULTS recent results as JSON under "search_last", the key
        // handleIntent reads. For example, a list of 130 entries is saved as entries 0 to 99.
        mPreferenceManager.setString("search_last",
                mGson.toJson(mRecentResults.getSearchResults()
                        .size() > MAX_RECENT_RESULTS ? mRecentResults.getSearchResults().subList(0, MAX_RECENT_RESULTS) : mRecentResults.getSearchResults()));

        super.onDestroy();
    }

    //------------------------------------OPTIONS------------------------------------//

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search, menu);

        // The search item is expanded at once, so the field is open as soon as the menu exists.
        searchMenuItem = menu.findItem(R.id.action_search);
        searchMenuItem.expandActionView();
        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setQueryHint(getString(R.string.search_hint));
        searchView.setIconified(false);
        // Restyles the SearchView's inner text field, close button and underline plate, which are
        // found by their ids.
        AutoCompleteTextView searchTextView = (AutoCompleteTextView) searchView.findViewById(im.ene.toro.R.id.search_src_text);
        searchTextView.setHintTextColor(ContextCompat.getColor(this, R.color.whitetransparent30));
        searchTextView.setTextColor(ContextCompat.getColor(this, com.fentenex.core.R.color.white));
        ImageView closeImageView = (ImageView) searchView.findViewById(im.ene.toro.R.id.search_close_btn);
        closeImageView.setImageResource(R.drawable.ic_language_delete_white);
        View searchPlateView = searchView.findViewById(im.ene.toro.R.id.search_plate);
        // use this method for search plate view
        searchPlateView.setBackgroundResource(R.drawable.edittext_white_underline);

        // Sets the cursor drawable through the private TextView field mCursorDrawableRes. If the
        // field can't be reached, the exception is ignored and the default cursor stays.
        try {
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchTextView, R.drawable.cursor);
        } catch (Exception ignored) {
        }

        // Puts an intent query into the field without submitting it. The query listener is
        // attached later in this method, so this sets no search off, and clearFocus keeps the
        // keyboard closed.
        if (!TextUtils.isEmpty(mSearchString)) {
            searchMenuItem.expandActionView();
            searchView.setQuery(mSearchString, false);
            searchView.clearFocus();
        }

        // Rebuilds the hint as three spaces plus the hint text, with the search icon as an
        // ImageSpan over the middle space. The icon is sized to 1.25 times the field's text size,
        // so 40 px text gives a 50 by 50 px icon. Any reflection failure is printed, and the plain
        // hint set above stays.
        try {
            Class<?> cIdentifier = Class.forName("android.widget.SearchView$SearchAutoComplete");
            SpannableStringBuilder ssb = new SpannableStringBuilder("   "); // for the icon
            ssb.append(getString(R.string.search_hint));
            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu_search, null);
            Method textSize = cIdentifier.getMethod("getTextSize");
            float rawTextSize = (Float) textSize.invoke(searchTextView);
            int textSizePx = (int) (rawTextSize * 1.25);
            drawable.setBounds(0, 0, textSizePx, textSizePx);
            ssb.setSpan(new ImageSpan(drawable), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            Method method = cIdentifier.getMethod("setHint", CharSequence.class);
            method.invoke(searchTextView, ssb);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            // Collapsing the search item leaves the screen: the keyboard is hidden, back is
            // handled and the activity is finished. Returning false refuses the collapse itself.
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                hideSoftKeyboard();
                onBackPressed();
                finish();
                return false;
            }
        });


        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String queryText) {
                // Stored before anything else, since the filter callbacks and tab handlers read
                // the field rather than this argument.
                mSearchString = queryText;

                // With text, the checked tab picks the search. Recent filters locally, and the
                // other tabs request page 0 at once with no debounce delay. In both cases the
                // paging state is reset.
                if (!TextUtils.isEmpty(queryText)) {
                    switch (mSearchRG.getCheckedRadioButtonId()) {
                        case R.id.search_recent:
                            // Filtering is asynchronous, so the count is checked once this filter
                            // pass completes.
                            mSearchAdapter.getFilter().filter(mSearchString, new Filter.FilterListener() {
                                @Override
                                public void onFilterComplete(int count) {
                                    if (count == 0) {
                                        // When no recent result matches, clicking the People tab
                                        // checks it. The group's change handler then starts a
                                        // remote profile search for mSearchString.
                                        mPeopleRB.performClick();
                                    }
                                }
                            });

                            break;
                        case R.id.search_people:
                            mDataManager.requestSearchProfiles(mSearchString, 0);
                            mProgressBar.setVisibility(View.VISIBLE);

                            break;
                        case R.id.search_moments:
                            // A query of just "#" never starts a moments search. The spinner is
                            // shown only when a request really goes out.
                            if (!mSearchString.equals("#")) {
                                mDataManager.requestSearchMoments(mSearchString, 0);
                                mProgressBar.setVisibility(View.VISIBLE);
                            }

                            break;
                        case R.id.search_groups:
                            mDataManager.requestSearchGroups(mSearchString, 0);
                            mProgressBar.setVisibility(View.VISIBLE);

                            break;
                    }
                    isLoadingMore = false;
                    mCurrentPage = 0;
                    return true;

                } else if (mSearchRG.getCheckedRadioButtonId() == R.id.search_recent) {
                    // An empty submit on the Recent tab restores the whole recent list and filters
                    // with the empty string, which publishes every recent result.
                    mSearchResults = new SearchResults(mRecentResults.getSearchResults());
                    mSearchAdapter.getFilter().filter(mSearchString);
                }

                return false;
            }

            @Override
            public boolean onQueryTextChange(String queryText) {
                mSearchString = queryText;

                // Cancels any debounced search still waiting, so only the last change within 500
                // ms sends a request.
                mTypingHandler.removeCallbacksAndMessages(null);

                if (!TextUtils.isEmpty(queryText)) {
                    switch (mSearchRG.getCheckedRadioButtonId()) {
                        case R.id.search_recent:
                            // Recent filtering is local, so it runs on every change without the
                            // delay.
                            mSearchAdapter.getFilter().filter(mSearchString);
                            break;
                        case R.id.search_people:
                            // The runnable reads mSearchString when it runs, not when it was
                            // posted. Typing "a", "ab" and "abc" within 500 ms of each other gives
                            // one profile search for "abc", 500 ms after the last key.
                            mTypingHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mDataManager.requestSearchProfiles(mSearchString, 0);
                                    mProgressBar.setVisibility(View.VISIBLE);
                                }
                            }, TYPING_INTERVAL_MILISECONDS);
                            break;
                        case R.id.search_moments:
                            mTypingHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!mSearchString.equals("#")) {
                                        mDataManager.requestSearchMoments(mSearchString, 0);
                                        mProgressBar.setVisibility(View.VISIBLE);
                                    }
                                }
                            }, TYPING_INTERVAL_MILISECONDS);
                            break;
                        case R.id.search_groups:
                            mTypingHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mDataManager.requestSearchGroups(mSearchString, 0);
                                    mProgressBar.setVisibility(View.VISIBLE);
                                }
                            }, TYPING_INTERVAL_MILISECONDS);
                            break;
                    }
                    isLoadingMore = false;
                    mCurrentPage = 0;
                    return true;

                } else {
                    // With the text cleared, Recent shows all recent results and hides the message
                    // if there are any. The other tabs show an empty list with a prompt to type.
                    switch (mSearchRG.getCheckedRadioButtonId()) {
                        case R.id.search_recent:
                            mSearchResults = new SearchResults(mRecentResults.getSearchResults());
                            mListEmpty.setVisibility(mSearchResults.getSearchResults()
                                    .size() > 0 ? View.GONE : View.VISIBLE);
                            mListEmpty.setText(getString(R.string.see_your_previous_searches));
                            mListEmpty.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            break;
                        case R.id.search_people:
                            mSearchResults = new SearchResults(new ArrayList<SearchResult>());
                            mListEmpty.setVisibility(View.VISIBLE);
                            mListEmpty.setText(getString(R.string.type_to_search_people));
                            mListEmpty.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            break;
                        case R.id.search_moments:
                            mSearchResults = new SearchResults(new ArrayList<SearchResult>());
                            mListEmpty.setVisibility(View.VISIBLE);
                            mListEmpty.setText(getString(R.string.type_to_search_moments));
                            mListEmpty.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            break;
                        case R.id.search_groups:
                            mSearchResults = new SearchResults(new ArrayList<SearchResult>());
                            mListEmpty.setVisibility(View.VISIBLE);
                            mListEmpty.setText(getString(R.string.type_to_search_groups));
                            mListEmpty.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            break;
                    }

                    // Needed because mSearchResults was replaced outright, and the adapter reads
                    // that field on every bind.
                    mSearchAdapter.notifyDataSetChanged();
                }

                return false;
            }
        });

        // Returning false keeps the SearchView's default close behaviour.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                return false;
            }
        });

        mMenu = menu;

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button hides the keyboard, handles back and finishes, the same as collapsing
        // the search item.
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                hideSoftKeyboard();
                onBackPressed();
                finish();
                return true;
            case R.id.action_profile_search:
                // After starting the user-list search, control drops through to the superclass
                // call.
                startActivity(new Intent(this, UserListSearchActivity.class));
        }

        return super.onOptionsItemSelected(item);
    }

    //------------------------------ACTIONBAR--------------------------------//

    public void closeSearchActionBar() {
        // Collapsing runs the collapse listener from onCreateOptionsMenu, which hides the keyboard
        // and finishes the activity.
        searchMenuItem.collapseActionView();
        searchView.setIconified(true);
    }

    //------------------------------EVENTS--------------------------------//

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SearchResults searchResults) {
        // Receives remote search pages on the main thread through EventBus. A null response or a
        // null list is ignored, and the spinner stays as it was.
        if (searchResults == null || searchResults.getSearchResults() == null) {
            return;
        }

        // Only a non-empty page clears the load-more lock. After an empty page the scroll pager
        // stays blocked until a new query, a tab change or onResume resets it.
        if (searchResults.getSearchResults()
                .size() > 0) {
            isLoadingMore = false;
        }

        mProgressBar.setVisibility(View.GONE);
        // The response's page number decides: page 0 replaces the shown list and later pages
        // append to it. After page 2 is appended, the next scroll to the end asks for page 3.
        mCurrentPage = searchResults.getPageNum();
        if (mCurrentPage == 0) {
            mSearchResults.setSearchResults(searchResults.getSearchResults());
        } else {
            mSearchResults.addResults(searchResults.getSearchResults());
        }

        mSearchAdapter.notifyDataSetChanged();

        // The no-results text and image show only when the list is empty after the merge, so an
        // empty later page leaves earlier rows visible.
        if (mSearchAdapter.getItemCount() == 0) {
            mListEmpty.setVisibility(View.VISIBLE);
            mListEmpty.setText(getString(R.string.no_search_results_have_been_found));
            mListEmpty.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.search_crying);
        } else {
            mListEmpty.setVisibility(View.GONE);
        }
    }

    //------------------------LOGIC METHODS--------------------------//

    private void handleIntent() {
        // The optional query comes from the "searchString" extra. It may be null, and the else
        // branch below handles that.
        mSearchString = getIntent().getStringExtra("searchString");
        //Recent searches
        ArrayList<SearchResult> recentResults = new ArrayList<SearchResult>(Arrays.asList(mGson.fromJson(mPreferenceManager.getString("search_last", "[]"), SearchResult[].class)));
        // Recent results are parsed from the "search_last" JSON array. The default "[]" makes a
        // first run start with an empty list instead of failing to parse.
        mRecentResults = new SearchResults(recentResults);
        // The shown list starts as the recent list, matching the Recent tab that initUI sets bold.
        mSearchResults = new SearchResults(mRecentResults.getSearchResults());
        if (mSearchString != null) {
            // With a query in the intent, a profile list request is also sent.
            mDataManager.requestProfileList((short) 60, (short) 0, (short) 0, false, mSearchString, null);
        } else {
            if (mSearchResults.getSearchResults() == null || mSearchResults.getSearchResults().size() == 0) {
                mListEmpty.setVisibility(View.VISIBLE);
                mListEmpty.setText(getString(R.string.see_your_previous_searches));
            } else {
                mListEmpty.setVisibility(View.GONE);
            }
            // An empty string replaces null, so the adapter highlight and the filter can call
            // string methods on the query.
            mSearchString = "";
        }
    }

    private void initUI() {
        // Binds every view used by the listeners and the adapter. Any of these fields used before
        // this runs would be null.
        mSearchRecyclerView = (RecyclerView) findViewById(R.id.search_gridview);

        mSearchRG = (RadioGroup) findViewById(R.id.search_radiogroup);
        mRecentRB = (RadioButton) findViewById(R.id.search_recent);
        mPeopleRB = (RadioButton) findViewById(R.id.search_people);
        mMomentRB = (RadioButton) findViewById(R.id.search_moments);
        mGroupRB = (RadioButton) findViewById(R.id.search_groups);

        mListEmpty = (TextView) findViewById(R.id.search_empty_text);
        mProgressBar = (CircularProgressBar) findViewById(R.id.search_progressbar);

        // The Recent tab starts bold and the other tabs regular, matching the recent list that
        // handleIntent puts on screen.
        mListEmpty.setTypeface(regular);
        mRecentRB.setTypeface(bold);
        mPeopleRB.setTypeface(regular);
        mMomentRB.setTypeface(regular);
        mGroupRB.setTypeface(regular);


        mSearchLinearLayoutManager = new LinearLayoutManager(getApplicationContext());
        mSearchRecyclerView.setLayoutManager(mSearchLinearLayoutManager);
        // Adds a vertical divider between rows.
        mSearchRecyclerView.addItemDecoration(new ItemDecorationDivider(this, LinearLayoutManager.VERTICAL, 2));

        // The adapter keeps no list of its own. It reads mSearchResults on every bind and count,
        // so replacing that field and notifying is enough to change what shows.
        mSearchAdapter = new SearchAdapter();
        mSearchRecyclerView.setAdapter(mSearchAdapter);
    }

    private void initButtons() {

        // One listener hides the keyboard on downward scrolls and requests the next page when the
        // end of the list is reached.
        mSearchRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            int totalItemCount;
            int visibleItemCount;
            int firstVisibleItemPosition;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                visibleItemCount = mSearchLinearLayoutManager.getChildCount();
                totalItemCount = mSearchLinearLayoutManager.getItemCount();
                firstVisibleItemPosition = mSearchLinearLayoutManager.findFirstVisibleItemPosition();

                //Scroll Down
                if (dy > 0 && firstVisibleItemPosition > 0) {
                    // Scrolling down once the first row has left the top hides the keyboard.
                    hideSoftKeyboard();
                }

                // Paging starts only when more than 10 results are shown, so short lists never ask
                // for a second page.
                if (mSearchResults != null && mSearchResults.getSearchResults() != null && mSearchResults.getSearchResults()
                        .size() > 10) {
                    // Fires once the last item is visible. With 20 items, the first visible at 14
                    // and 6 visible, 14 + 6 >= 20, so the next page is requested and the lock
                    // blocks repeats until results arrive.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount && !isLoadingMore) {
                        switch (mSearchRG.getCheckedRadioButtonId()) {
                            case R.id.search_people:
                                mDataManager.requestSearchProfiles(mSearchString, mCurrentPage + 1);
                                mProgressBar.setVisibility(View.VISIBLE);
                                break;
                            case R.id.search_moments:
                                mDataManager.requestSearchMoments(mSearchString, mCurrentPage + 1);
                                mProgressBar.setVisibility(View.VISIBLE);
                                break;
                            case R.id.search_groups:
                                mDataManager.requestSearchGroups(mSearchString, mCurrentPage + 1);
                                mProgressBar.setVisibility(View.VISIBLE);
                                break;
                        }
                        // The lock is also set on the Recent tab, where no request is sent; a tab
                        // change, new query or onResume clears it.
                        isLoadingMore = true;
                    }
                }
            }


        });

        //RADIOGROUP
        mSearchRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Skips callbacks where the reported button is not checked. The remaining work
                // runs once per real selection.
                if (!isChecked(group, checkedId)) {
                    return;
                }

                mSearchResults = new SearchResults();
                // Updates which tab label is bold before the list is rebuilt.
                setTabFont(checkedId);

                if (checkedId == R.id.search_recent) {
                    googleAnalyticsSendEvent("NewSearch", "Toggle", "recent");
                    // Recent shows the recent list and filters it with the current query. The
                    // empty check just after looks at the list before the asynchronous filter
                    // publishes its result.
                    mSearchResults = new SearchResults(mRecentResults.getSearchResults());
                    mSearchAdapter.getFilter()
                            .filter(mSearchString);
                    if (mSearchResults.getSearchResults() == null || mSearchResults.getSearchResults()
                            .size() == 0) {
                        mListEmpty.setVisibility(View.VISIBLE);
                        mListEmpty.setText(getString(R.string.see_your_previous_searches));
                    } else {
                        mListEmpty.setVisibility(View.GONE);
                    }
                } else if (checkedId == R.id.search_people) {
                    googleAnalyticsSendEvent("NewSearch", "Toggle", "people");
                    mSearchResults = new SearchResults();
                    // With a query, each remote tab requests page 0 and shows the spinner. Without
                    // one, it shows that tab's prompt and clears any leftover message image.
                    if (!TextUtils.isEmpty(mSearchString)) {
                        mDataManager.requestSearchProfiles(mSearchString, 0);
                        mProgressBar.setVisibility(View.VISIBLE);
                    } else {
                        mListEmpty.setVisibility(View.VISIBLE);
                        mListEmpty.setText(getString(R.string.type_to_search_people));
                        mListEmpty.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                } else if (checkedId == R.id.search_moments) {
                    googleAnalyticsSendEvent("NewSearch", "Toggle", "moments");
                    mSearchResults = new SearchResults();
                    if (!TextUtils.isEmpty(mSearchString)) {
                        mDataManager.requestSearchMoments(mSearchString, 0);
                        mProgressBar.setVisibility(View.VISIBLE);
                    } else {
                        mListEmpty.setVisibility(View.VISIBLE);
                        mListEmpty.setText(getString(R.string.type_to_search_moments));
                        mListEmpty.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                } else if (checkedId == R.id.search_groups) {
                    googleAnalyticsSendEvent("NewSearch", "Toggle", "groups");
                    mSearchResults = new SearchResults();
                    if (!TextUtils.isEmpty(mSearchString)) {
                        mDataManager.requestSearchGroups(mSearchString, 0);
                        mProgressBar.setVisibility(View.VISIBLE);
                    } else {
                        mListEmpty.setVisibility(View.VISIBLE);
                        mListEmpty.setText(getString(R.string.type_to_search_groups));
                        mListEmpty.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                }

                // Drops cached row views so rows for the new tab are created afresh, then redraws
                // from the new list.
                mSearchRecyclerView.getRecycledViewPool()
                        .clear();
                mSearchAdapter.notifyDataSetChanged();
                // Paging starts over for every tab change.
                isLoadingMore = false;
                mCurrentPage = 0;
            }

            // Returns the checked state of the view with checkedId. For -1, or an id that is not a
            // RadioButton, it returns true, and the handler carries on.
            private boolean isChecked(RadioGroup group, int checkedId) {
                if (checkedId != -1) {
                    View radioButton = group.findViewById(checkedId);
                    if (radioButton instanceof RadioButton) {
                        return ((RadioButton) radioButton).isChecked();
                    }
                }

                return true;
            }
        });


        // Tapping the tab that is already checked scrolls the list back to the top. Real tab
        // changes go through the group's change listener instead.
        mRecentRB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRecentRB.isChecked()) {
                    mSearchRecyclerView.smoothScrollToPosition(0);
                }
            }
        });

        mPeopleRB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPeopleRB.isChecked()) {
                    mSearchRecyclerView.smoothScrollToPosition(0);
                }
            }
        });

        mMomentRB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMomentRB.isChecked()) {
                    mSearchRecyclerView.smoothScrollToPosition(0);
                }
            }
        });

        mGroupRB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mGroupRB.isChecked()) {
                    mSearchRecyclerView.smoothScrollToPosition(0);
                }
            }
        });
    }

    /**
     * The bold tab follows the group's checked id, and the other three tabs are set regular.
     */
    private void setTabFont(int checkedId) {
        switch (mSearchRG.getCheckedRadioButtonId()) {
            case R.id.search_recent:
                mRecentRB.setTypeface(bold);
                mPeopleRB.setTypeface(regular);
                mMomentRB.setTypeface(regular);
                mGroupRB.setTypeface(regular);
                break;
            case R.id.search_groups:
                mRecentRB.setTypeface(regular);
                mPeopleRB.setTypeface(regular);
                mMomentRB.setTypeface(regular);
                mGroupRB.setTypeface(bold);
                break;
            case R.id.search_people:
                mRecentRB.setTypeface(regular);
                mPeopleRB.setTypeface(bold);
                mMomentRB.setTypeface(regular);
                mGroupRB.setTypeface(regular);
                break;
            case R.id.search_moments:
                mRecentRB.setTypeface(regular);
                mPeopleRB.setTypeface(regular);
                mMomentRB.setTypeface(bold);
                mGroupRB.setTypeface(regular);
                break;
        }
    }

    //--------------------ADAPTER--------------------------//

    private static class SearchViewHolder extends RecyclerView.ViewHolder {

        /**
         * View references from item_search, looked up once per holder and reused on every bind.
         */
        TextView name, secondaryText;
        LinearLayout LO;
        FrameLayout imageLO;
        ImageView image, flag;
        ImageButton action;
        ImageView typeIcon;

        /**
         * Finds the row views and sets the name bold and the secondary line regular. These
         * typefaces never change on bind.
         */
        public SearchViewHolder(View itemView) {
            super(itemView);

            name = (TextView) itemView.findViewById(R.id.search_name);
            secondaryText = (TextView) itemView.findViewById(R.id.search_location);
            LO = (LinearLayout) itemView.findViewById(R.id.search_lo);
            imageLO = (FrameLayout) itemView.findViewById(R.id.search_image_lo);
            image = (ImageView) itemView.findViewById(R.id.search_image);
            flag = (ImageView) itemView.findViewById(R.id.search_flag);
            action = (ImageButton) itemView.findViewById(R.id.search_action);
            typeIcon = (ImageView) itemView.findViewById(R.id.search_cell_type);

            name.setTypeface(bold);
            secondaryText.setTypeface(regular);

        }

    }

    /**
     * Binds mSearchResults rows by result type (0 people, 1 moments, 2 groups) with per-type
     * image, caption, action button and click target. It also supplies the single ResultFilter
     * used for the Recent tab.
     */
    private class SearchAdapter extends RecyclerView.Adapter<SearchViewHolder> implements Filterable {
        private int imageLoMargin;

        private ResultFilter resultFilter;

        public SearchAdapter() {
            // Margin in pixels, truncated from the dimension value and reused on every bind.
            imageLoMargin = (int) getResources().getDimension(R.dimen.search_list_image_margin);
        }

        @Override
        public SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_search, parent, false);
            return new SearchViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final SearchViewHolder holder, final int position) {
            // A position beyond the current list gives null, and the row is then left as it was.
            final SearchResult result = (mSearchResults != null && mSearchResults.getSearchResults() != null && mSearchResults.getSearchResults()
                    .size() > position) ? mSearchResults.getSearchResults()
                    .get(position) : null;
            if (result == null) return;

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.imageLO.getLayoutParams();
            // Moment rows with action type 0 in the Moments tab get the large image, inset padding
            // and a centred name. All other rows get the compact layout. Both branches set every
            // value because holders are reused across kinds.
            if (result.getType() == 1 && result.getActionType() == 0 && mMomentRB.isChecked()) {
                layoutParams.width = layoutParams.height = (int) getResources().getDimension(R.dimen.profile_profile_image);
                layoutParams.setMargins(0, 0, imageLoMargin, 0);
                holder.LO.setPadding(imageLoMargin, 0, imageLoMargin, imageLoMargin);
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                textParams.gravity = Gravity.CENTER;
                holder.name.setLayoutParams(textParams);
            } else {
                layoutParams.width = layoutParams.height = (int) getResources().getDimension(R.dimen.comment_profile_image);
                layoutParams.setMargins(imageLoMargin, imageLoMargin, imageLoMargin, imageLoMargin);
                holder.LO.setPadding(0, 0, 0, 0);
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                textParams.gravity = Gravity.LEFT;
                holder.name.setLayoutParams(textParams);
            }

            holder.imageLO.setLayoutParams(layoutParams);
            // Defaults for the people icon and name colour. Each type case overrides what it
            // needs.
            int typeIconDrawable = R.drawable.ic_search_people;
            int nameColor = R.color.primary;

            switch (result.getType()) {
                case 0:
                    //People
                    holder.secondaryText.setVisibility(View.VISIBLE);
                    // The caption is the country name plus ", city" when a city exists. "France"
                    // with "Paris" gives "France, Paris", and with no city just "France".
                    holder.secondaryText.setText(new StringBuilder().append(mDataManager.getCountryName(result.getCountry()))
                            .append(TextUtils.isEmpty(result.getCity()) ? "" : ", " + result.getCity())
                            .toString());

                    // The flag drawable is looked up by the lowercased country code. getIdentifier
                    // returns 0 when no such drawable exists, and the lgbt drawable is used then.
                    int resId = getResources().getIdentifier("drawable/" + result.getCountry()
                            .toLowerCase(Locale.ROOT), null, getPackageName());
                    if (resId <= 0) {
                        resId = R.drawable.lgbt;
                    }
                    holder.flag.setVisibility(View.VISIBLE);
                    holder.flag.setImageResource(resId);
                    // The profile photo loads only when both the id and the image id are present.
                    // Otherwise the placeholder image is set.
                    if (!TextUtils.isEmpty(result.getId()) && !TextUtils.isEmpty(result.getImageId())) {
                        GlideApp.with(SearchActivity.this)
                                .asDrawable()
                                .error(R.drawable.ic_profileimage_feed)
                                .placeholder(R.drawable.ic_profileimage_feed)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .circleCrop()
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .load(mPreferenceManager.getString("s3_user_url", "") + result.getId() + "/profile/" + result.getImageId() + "_r120.png")
                                .into(holder.image);
                    } else {
                        holder.image.setImageResource(R.drawable.ic_profileimage_feed);
                    }

                    // The action button is hidden on the Recent tab.
                    holder.action.setVisibility(mRecentRB.isChecked() ? View.GONE : View.VISIBLE);
                    // A members count of 669 shows the following icon. Otherwise action type 0
                    // shows send-message and any other value shows follow.
                    holder.action.setImageResource(result.getMembersNum() == 669 ? R.drawable.ic_search_following : result.getActionType() == 0 ? R.drawable.ic_search_send_message : R.drawable.ic_search_follow);
                    holder.action.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Rows whose members count is 669 ignore taps on the action button.
                            if (result.getMembersNum() == 669) {
                                return;
                            }

                            if (result.getActionType() == 0) {
                                googleAnalyticsSendEvent("NewSearch", "Chat", "search");
                                Intent chatIntent = new Intent(SearchActivity.this, ChatActivity.class);
                                // Opens chat with a ConversationItem built from the row's id,
                                // image id, name and country. The screen scales up from the tapped
                                // button.
                                chatIntent.putExtra("ConversationItem", new ConversationItem(null, null, null, result.getId(), result.getImageId(), result.getName(), result.getCountry(), 0, false, null, null));

                                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v,
                                        0, 0, v.getWidth(), v.getHeight());

                                ActivityCompat.startActivity(SearchActivity.this, chatIntent, options.toBundle());

                            } else {
                                googleAnalyticsSendEvent("NewSearch", "Follow", "search");
                                // After the follow request, the row is changed locally to action
                                // type 0 and count 669. It redraws with the following icon and
                                // ignores further taps without waiting for a reply.
                                mDataManager.requestProfileFollow(result.getId(), 0);
                                result.setActionType(0);
                                result.setMembersNum(669);
                                notifyItemChanged(position);
                            }
                        }
                    });

                    nameColor = com.fentenex.core.R.color.green;
                    break;
                case 1:
                    //Moments
                    holder.secondaryText.setVisibility(View.GONE);
                    holder.flag.setVisibility(View.GONE);

                    if (result.getName()
                            .startsWith("#Girls")) {
                        Log.w(TAG, "");
                    }

                    // The moment image URL is the "s3_asset_url" preference, then "img/misc/",
                    // then the image id. The default background is used when there is no image id.
                    if (!TextUtils.isEmpty(result.getImageId())) {
                        GlideApp.with(SearchActivity.this)
                                .asDrawable()
                                .error(R.drawable.bg_placeholder_failed)
                                .placeholder(R.drawable.bg_placeholder_loading)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .centerCrop()
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .load(MainActivity.mPreferenceManager.getString("s3_asset_url", "") + "img/misc/" + result.getImageId())
                                .into(holder.image);
                    } else {
                        holder.image.setImageResource(R.drawable.bg_moment_default);
                    }

                    holder.action.setVisibility(View.GONE);

                    typeIconDrawable = R.drawable.ic_search_moment;
                    nameColor = R.color.red;
                    break;
                case 2:
                    //Group
                    holder.secondaryText.setVisibility(View.VISIBLE);
                    // The caption formats the members count into the x_members string.
                    holder.secondaryText.setText(String.format(getString(R.string.x_members), result.getMembersNum()));
                    holder.flag.setVisibility(View.GONE);

                    if (!TextUtils.isEmpty(result.getId()) && !TextUtils.isEmpty(result.getImageId())) {
                        GlideApp.with(SearchActivity.this)
                                .asDrawable()
                                .error(R.drawable.bg_placeholder_failed)
                                .placeholder(R.drawable.bg_placeholder_loading)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .centerCrop()
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .load(mPreferenceManager.getString("s3_user_url", "") + getURLRelParam(4) + result.getId() + "/" + result.getImageId() + getURLEnding("image"))
                                .into(holder.image);
                    } else {
                        holder.image.setImageResource(R.drawable.bg_group_default);
                    }

                    // The group action button is hidden on the Recent tab and for action types 1
                    // and 4.
                    holder.action.setVisibility(mRecentRB.isChecked() || result.getActionType() == 1 || result.getActionType() == 4 ? View.GONE : View.VISIBLE);
                    // Types 0 and 2 show the join icon, and every other type shows the joined
                    // icon.
                    holder.action.setImageResource(result.getActionType() == 0 || result.getActionType() == 2 ? R.drawable.ic_search_join_group : R.drawable.ic_search_joined_group);
                    holder.action.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Joining sets action type 3 and redraws the row, so it shows the
                            // joined icon and later taps match neither branch.
                            if (result.getActionType() == 0 || result.getActionType() == 2) {
                                googleAnalyticsSendEvent("NewSearch", "join group", "search");
                                mDataManager.requestGroupJoin(result.getId(), null);
                                result.setActionType(3);
                                notifyItemChanged(position);
                            } else if (result.getActionType() == 1) {
                                googleAnalyticsSendEvent("NewSearch", "GroupChat", "search");
                                Intent intent = new Intent(SearchActivity.this, GroupChatActivity.class);
                                // Action type 1 opens the group chat, built from the row's result.
                                intent.putExtra("GroupConversation", new ChatConversationItem(result));

                                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v,
                                        0, 0, v.getWidth(), v.getHeight());

                                startActivity(intent, options.toBundle());
                            }
                        }
                    });

                    typeIconDrawable = R.drawable.ic_search_group;
                    break;
            }

            // The name is set plain first. When the query occurs in it, ignoring case, that part
            // is coloured with the type's name colour.
            if (!TextUtils.isEmpty(result.getName())) {
                holder.name.setText(result.getName());

                // For the name "Summer Party" and the query "party", indexStart is 7, so the span
                // covers characters 7 to 12.
                int indexStart = result.getName()
                        .toLowerCase()
                        .indexOf(mSearchString.toLowerCase());
                if (indexStart >= 0) {
                    try {
                        Spannable spannable = new SpannableString(result.getName());
                        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(SearchActivity.this, nameColor)), indexStart, indexStart + mSearchString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.name.setText(spannable, TextView.BufferType.SPANNABLE);
                    } catch (Exception ignore) {
                        ignore.printStackTrace();
                    }
                }

                // Sets or clears the verified badge on the right, since a reused holder may still
                // carry one.
                holder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, result.isVerified() ? R.drawable.icon_verified : 0, 0);
            }

            holder.typeIcon.setImageResource(typeIconDrawable);
            // The type icon shows only on the Recent tab, where all three kinds appear mixed.
            holder.typeIcon.setVisibility(mRecentRB.isChecked() ? View.VISIBLE : View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (result != null) {
                        Intent intent = null;

                        ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v,
                                0, 0, v.getWidth(), v.getHeight());

                        // The row's type decides which screen opens. Each choice sends an
                        // analytics event and scales up from the tapped row.
                        switch (result.getType()) {
                            case 0:
                                //People
                                googleAnalyticsSendEvent("NewSearch", "ViewProfile", "search");
                                intent = new Intent(SearchActivity.this, ProfileActivity.class);
                                intent.putExtra("Profile", new ProfileItem(result));
                                ActivityCompat.startActivity(SearchActivity.this, intent, options.toBundle());
                                break;
                            case 1:
                                //Moments
                                googleAnalyticsSendEvent("NewSearch", "Moment", "search");
                                intent = new Intent(SearchActivity.this, MomentActivity.class);
                                intent.putExtra("HashTag", result.getName());
                                ActivityCompat.startActivity(SearchActivity.this, intent, options.toBundle());
                                break;
                            case 2:
                                //Group
                                googleAnalyticsSendEvent("NewSearch", "Group", "search");

                                // The original object is used as a GroupSuggestion when it is one.
                                // Any other value is treated as a Gson LinkedTreeMap and converted
                                // to a GroupSuggestion through a JSON tree.
                                if (result.getOriginalObj() instanceof GroupSuggestion) {
                                    GroupSuggestion groupSuggestion = (GroupSuggestion) result.getOriginalObj();

                                    if (groupSuggestion.getGroup() != null) {
                                        groupSuggestion.getGroup()
                                                .setAskedToJoin(result.getActionType() == 1 || result.getActionType() == 3);
                                    }
                                    showGroupSuggestion(groupSuggestion);
                                    if (groupSuggestion.getGroup() != null) {
                                        // Asks for the user's state in the group, using the stored
                                        // "uid" preference.
                                        mDataManager.requestGroupUserState(MoovzBaseActivity.mPreferenceManager.getString("uid", ""), groupSuggestion.getGroup()
                                                .getGroupId());
                                    }
                                } else {
                                    LinkedTreeMap groupSuggestionTree = (LinkedTreeMap) result.getOriginalObj();
                                    JsonObject groupSuggestionObj = mGson.toJsonTree(groupSuggestionTree)
                                            .getAsJsonObject();
                                    GroupSuggestion groupSuggestion = mGson.fromJson(groupSuggestionObj, GroupSuggestion.class);

                                    if (groupSuggestion.getGroup() != null) {
                                        groupSuggestion.getGroup()
                                                .setAskedToJoin(result.getActionType() == 1 || result.getActionType() == 3);
                                    }
                                    showGroupSuggestion(groupSuggestion);
                                    if (groupSuggestion.getGroup() != null) {
                                        mDataManager.requestGroupUserState(MoovzBaseActivity.mPreferenceManager.getString("uid", ""), groupSuggestion.getGroup()
                                                .getGroupId());
                                    }
                                }

                                break;
                        }

                        // Every clicked row, of any type, goes into the recent results, which
                        // onDestroy persists.
                        mRecentResults.addResult(result, true);

                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Returns 0 when either the container or its list is null, so binding is never asked
            // for rows that don't exist.
            return (mSearchResults != null && mSearchResults.getSearchResults() != null) ? mSearchResults.getSearchResults()
                    .size() : 0;
        }

        @Override
        public Filter getFilter() {
            // Created on first use and then reused, so all filter calls share one instance.
            if (resultFilter == null) {
                resultFilter = new ResultFilter();
            }

            return resultFilter;
        }
    }

    //-------------------FILTER-----------------------//

    private class ResultFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Runs off the main thread, as Filter does. It matches the query case-insensitively as
            // a substring of each recent result's name, so "par" matches "Summer Party".
            FilterResults results = new FilterResults();
            if (constraint != null && constraint.length() > 0) {
                ArrayList<SearchResult> filterList = new ArrayList<>();

                for (SearchResult result : mRecentResults.getSearchResults()) {
                    if (result.getName()
                            .toLowerCase()
                            .contains(constraint.toString()
                                    .toLowerCase())) {
                        filterList.add(result);
                    }
                }

                results.count = filterList.size();
                results.values = filterList;

            } else {
                // An empty constraint returns the whole recent list unfiltered.
                results.count = mRecentResults.getSearchResults()
                        .size();
                results.values = mRecentResults.getSearchResults();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the main thread and replaces the shown list with the filter output, then
            // redraws.
            mSearchResults.setSearchResults((ArrayList<SearchResult>) results.values);
            mSearchAdapter.notifyDataSetChanged();

            // The follow-up link shows only on the Recent tab, with a non-empty query and no
            // matches. In every other case the message is hidden.
            if (mSearchRG.getCheckedRadioButtonId() == R.id.search_recent && !TextUtils.isEmpty(mSearchString) && mSearchResults != null && (mSearchResults.getSearchResults() == null || mSearchResults.getSearchResults()
                    .size() == 0)) {
                mListEmpty.setVisibility(View.VISIBLE);
                mListEmpty.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                Spannable spannable = Spannable.Factory.getInstance()
                        .newSpannable(String.format(getString(R.string.click_to_see_more_search_results), mSearchString));

                // The whole message is one clickable span. Tapping it switches to the People tab,
                // whose change handler starts a remote search.
                spannable.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        googleAnalyticsSendEvent("NewSearch", "Search", "link");
                        mPeopleRB.performClick();
                    }
                }, 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                mListEmpty.setText(spannable);
                // LinkMovementMethod lets the ClickableSpan receive taps. The transparent
                // highlight colour hides the tap highlight.
                mListEmpty.setMovementMethod(LinkMovementMethod.getInstance());
                mListEmpty.setHighlightColor(ContextCompat.getColor(SearchActivity.this, com.fentenex.core.R.color.transparent));
            } else {
                mListEmpty.setVisibility(View.GONE);
            }
        }
    }
}
