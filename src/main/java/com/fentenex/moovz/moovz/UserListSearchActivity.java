/*
 * Shows a two-column grid of user profiles under a filter header, and lets the user change
 * location, age range and gender/orientation filters through full-screen dialogs. Each dialog
 * saves its choice through mPreferenceManager and, once the choice is accepted, asks mDataManager
 * for page 0 of the best-match list. Results arrive as EventBus events on the main thread: one
 * onMessageEvent refills or extends mProfiles, and the other fills the city spinner.
 * UserListAdapter reads mProfiles directly, with the header at position 0 and profile n at
 * position n+1. The scroll listener, which asks for further pages, and the Profiles handler, which
 * applies them, share the paging state in mCurrentPageUserList, mMaxPages and isLoadingMore.
 */
package com.fentenex.moovz.moovz;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyvet.materialrangebar.RangeBar;
import com.baoyz.widget.PullRefreshLayout;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.fentenex.moovz.model.City;
import com.fentenex.moovz.model.Country;
import com.fentenex.moovz.model.GenderOrientation;
import com.fentenex.moovz.model.GenderOrientationList;
import com.fentenex.moovz.model.ProfileItem;
import com.fentenex.moovz.model.Profiles;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserListSearchActivity extends MoovzBaseActivity {
    private static final String TAG = UserListSearchActivity.class.getSimpleName();
    /**
     * Profiles currently on screen. A non-paged event replaces the object, and a paged event
     * appends its items to it. UserListAdapter reads this field on every count and bind, so
     * replacing it must be followed by notifyDataSetChanged, as the event handler does.
     */
    private Profiles mProfiles;
    private CircularProgressBar mProgressBar;
    /**
     * Index of the last page merged into mProfiles. It is 0 after a fresh load and goes up by one
     * for each paged result that actually added items. The scroll listener requests this value
     * plus one, cast back to short.
     */
    private short mCurrentPageUserList;
    /**
     * Page count reported by the latest Profiles event. The scroll listener requests another page
     * only while mCurrentPageUserList is below it, so a value of 0 stops all paging.
     */
    private int mMaxPages;
    /**
     * Guards against sending the same page request twice. The scroll listener sets it, and it is
     * cleared by a fresh result, by a paged result that grew the list, or by
     * checkLocationPermissionAndLoad.
     */
    private boolean isLoadingMore;
    private GridLayoutManager mLayoutManager;
    private RecyclerView mUserListRecycler;
    private UserListAdapter mUserListAdapter;
    private TextView mGuysEmpty;
    private Button mGuysEmptyButton;
    private PullRefreshLayout mPullRefreshLayout;
    private View mHeader;
    private TextView mLocationVal;
    private TextView mLocationText;
    private TextView mAgeVal;
    private TextView mAgeText;
    private TextView mOrientationText;
    /**
     * Holds whichever filter dialog was opened last. Each show method overwrites it, and the
     * Continue handlers and onDestroy dismiss through it, so only the most recent dialog is
     * reachable from here.
     */
    private Dialog mDialog;
    private TextView mLocationDialogTitle;
    private TextView mAgeDialogTitle;
    private TextView mAgeMin;
    private TextView mAgeMax;
    private RangeBar mAge;
    /**
     * Shared by all three dialogs. Each show method rebinds it to the Continue button of the
     * layout it inflates and gives it that dialog's click handler.
     */
    private Button mContinue;
    private Spinner mCountry;
    private Spinner mCity;
    private Spinner mState;
    /**
     * Backing list of the city spinner. countryChanged, the state listener and the city event put
     * "All Cities" with id "-1" at index 0. setLocationDefaults starts it empty until cities
     * arrive.
     */
    private List<City> mCityList;
    private List<Country> mCountryList;
    /**
     * US states, stored as Country entries, with "All States" at index 0 while the US is the
     * selected country. Otherwise it is null, and the city requests then pass no state code.
     */
    private List<Country> mStateList;
    /**
     * Working copy of the orientation filter while the orientation dialog is open. The toggle and
     * radio listeners edit it in place, and Continue serialises it with toJsonString into
     * "preffered_orientation_filter_new".
     */
    private GenderOrientationList mGenderOrientationList;
    /**
     * Trans choice used for new gender/orientation entries: 1 for including (the default), 2 for
     * trans only and 3 for exclude, matching the radio buttons in the orientation dialog.
     */
    private int mCurrentTrans;
    /**
     * Skips the reload in onResume while true and is reset to false after every resume. It is
     * private, and this class only assigns it false.
     */
    private boolean isPermissionLock = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(air.com.fentenex.moovz.R.layout.activity_userlist_search);
        // Starts with an empty profile list, so UserListAdapter reports a count of 1 (header only)
        // until the first Profiles event arrives.
        mProfiles = new Profiles(new ArrayList<ProfileItem>(), false, false, 1, 0, (short) 2);
        mCurrentPageUserList = 0;
        mMaxPages = 0;
        // Must run before initUI, because initUI builds the location label from
        // "preffered_country", and this call may fill that value from the device's "country_code".
        setDefaultLocationValues();
        initUI();
        // Depends on the views found in initUI. The scroll, refresh and click listeners would get
        // null views if the order were swapped.
        initButtons();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume normally reloads page 0 through checkLocationPermissionAndLoad, which also
        // clears isLoadingMore, so returning from a profile refreshes the grid.
        if (!isPermissionLock) checkLocationPermissionAndLoad();
        isPermissionLock = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Dismisses an open filter dialog before the activity goes away, so its window is not left
        // attached to a destroyed activity.
        if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates a menu with no visible actions, so the bar only offers the home arrow handled
        // below.
        getMenuInflater().inflate(air.com.fentenex.moovz.R.menu.menu_blank, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home arrow hides the keyboard first, then runs the normal back handling and finishes
        // this screen explicitly.
        if (id == android.R.id.home) {
            hideSoftKeyboard();
            this.onBackPressed();
            finish();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Request code 11 is the location request. The location permissions in the result are
            // handled once together: if coarse or fine is granted, the location manager is
            // re-inited and one request goes out.
            case 11:
                boolean hasLocationEntry = false;
                boolean locationGranted = false;
                // permissions and grantResults are parallel arrays, so grantResults[i] is the
                // outcome for permissions[i].
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    int grantResult = grantResults[i];
                    if (permission.equals(android.Manifest.permission.ACCESS_COARSE_LOCATION) || permission.equals(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                        hasLocationEntry = true;
                        if (grantResult == PackageManager.PERMISSION_GRANTED) locationGranted = true;
                    }
                }
                // A result with no location entries does nothing. The denial toast appears only
                // when location entries were present and none of them was granted.
                if (hasLocationEntry) {
                        if (locationGranted) {
                            mDataManager.getLocationManager().reInitManager();
                            // Uses requestProfileList instead of the best-match request used
                            // everywhere else. The progress bar shown next is hidden again when
                            // the Profiles event arrives.
                            mDataManager.requestProfileList((short) 60, (short) 0, (short) 3, false, null, null);
                            mProgressBar.setVisibility(View.VISIBLE);
                        } else {
                            Toast.makeText(UserListSearchActivity.this, getString(air.com.fentenex.moovz.R.string.denied_access_location), Toast.LENGTH_LONG).show();
                        }
                }
                break;
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Profiles profiles) {
        // Any Profiles event ends a pending load, so the spinner is hidden before either branch
        // runs.
        mProgressBar.setVisibility(View.GONE);
        if (profiles.isPaged()) {
            // Compares the list size before and after the merge instead of trusting the response
            // size. For example, 60 items before and 120 after gives diff 60 and moves to the next
            // page. If the merge adds nothing, isLoadingMore stays true and the scroll listener
            // sends no further page requests until a reset clears it.
            int count = mProfiles.getProfiles().size();
            mProfiles.addProfileItems(profiles.getProfiles(), false);
            int diff = mProfiles.getProfiles().size() - count;
            if (diff > 0) {
                isLoadingMore = false;
                mCurrentPageUserList++;
            }
        } else {
            // A non-paged result replaces the whole list, restarts paging at 0 and ends the
            // pull-to-refresh animation.
            mProfiles = profiles;
            mCurrentPageUserList  = 0;
            isLoadingMore = false;
            mPullRefreshLayout.setRefreshing(false);
        }
        mMaxPages = profiles.getPages();
        mUserListAdapter.notifyDataSetChanged();
        // A count of 1 or less means only the header is present (no profiles), so the empty-state
        // text is shown. With profiles present, both the empty text and its button are hidden.
        if (mUserListAdapter.getItemCount() <= 1) {
            mGuysEmpty.setVisibility(View.VISIBLE);
        } else {
            mGuysEmpty.setVisibility(View.GONE);
            mGuysEmptyButton.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(List<City> events) {
        // Ignores empty lists and lists whose first element is null. The instanceof test on the
        // first element is what ties this handler to city lists.
        if (events == null || events.size() <= 0 || events.get(0) == null) return;
        if (events.get(0) instanceof City) {
            // The spinner keeps the posted list object itself, so the "All Cities" entry with id
            // "-1" is inserted into that same list.
            mCityList = events;
            mCityList.add(0, new City("All Cities", "-1"));
            SpinnerAdapter<City> cityAdapter = new SpinnerAdapter<>(this, air.com.fentenex.moovz.R.layout.item_spinner_black_left, mCityList);
            cityAdapter.setDropDownViewResource(air.com.fentenex.moovz.R.layout.item_spinner_black_left);
            mCity.setAdapter(cityAdapter);
            // The probe City carries only the saved name with an empty id. Finding the saved city
            // therefore depends on how City.equals compares two cities.
            City preffered = new City(mPreferenceManager.getString("preffered_city", ""), "");
            mCity.setSelection(mCityList.indexOf(preffered), true);
        }
    }

    private void initUI() {
        mUserListRecycler = (RecyclerView) findViewById(air.com.fentenex.moovz.R.id.guys_gridview);
        mPullRefreshLayout = (PullRefreshLayout) findViewById(air.com.fentenex.moovz.R.id.guys_swipeRefreshLayout);
        mGuysEmpty = (TextView) findViewById(air.com.fentenex.moovz.R.id.guys_empty_text);
        mGuysEmptyButton = (Button) findViewById(air.com.fentenex.moovz.R.id.guys_empty_button);

        // The header is inflated once, without a parent, and handed to the adapter. The adapter
        // returns this single view for position 0 instead of inflating a new one.
        mHeader = getLayoutInflater().inflate(air.com.fentenex.moovz.R.layout.header_userlist, null);
        mLocationVal = (TextView) mHeader.findViewById(air.com.fentenex.moovz.R.id.userlist_floating_location_title);
        mLocationText = (TextView) mHeader.findViewById(air.com.fentenex.moovz.R.id.userlist_floating_location_text);
        mAgeVal = (TextView) mHeader.findViewById(air.com.fentenex.moovz.R.id.userlist_floating_age_title);
        mAgeText = (TextView) mHeader.findViewById(air.com.fentenex.moovz.R.id.userlist_floating_age_text);
        mOrientationText = (TextView) mHeader.findViewById(air.com.fentenex.moovz.R.id.userlist_floating_orientation_text);
        mProgressBar = (CircularProgressBar) findViewById(air.com.fentenex.moovz.R.id.userlist_progress_bar);

        mLocationVal.setTypeface(regular);
        mLocationText.setTypeface(regular);
        mAgeVal.setTypeface(regular);
        mAgeText.setTypeface(regular);
        mOrientationText.setTypeface(regular);
        mGuysEmpty.setTypeface(bold);
        mGuysEmptyButton.setTypeface(regular);
        // Builds the location label as "country , city" from preferences. With nothing saved it
        // reads "Global , All Cities".
        mLocationVal.setText(mPreferenceManager.getString("preffered_country", "Global") + " , " + mPreferenceManager.getString("preffered_city", "All Cities"));
        // Age label defaults to "18 - 80", the same bounds the age dialog maps onto its range bar.
        mAgeVal.setText(mPreferenceManager.getString("min_age", "18") + " - " + mPreferenceManager.getString("max_age", "80"));
        mUserListAdapter = new UserListAdapter();
        mUserListAdapter.setHeaderView(mHeader);
        mUserListAdapter.setHeaderVisible(true);
        mLayoutManager = new GridLayoutManager(this, 2);
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The header (view type 0) fills both grid columns, and each profile cell takes
                // one, so profiles sit two per row below the header.
                return mUserListAdapter.getItemViewType(position) == 0 ? 2 : 1;
            }
        });
        mUserListRecycler.setLayoutManager(mLayoutManager);
        mUserListRecycler.setAdapter(mUserListAdapter);
    }

    private void initButtons() {
        mUserListRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int visibleItemCount;
            private int totalItemCount;
            private int firstVisibleItemPosition;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                visibleItemCount = mLayoutManager.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();
                firstVisibleItemPosition = mLayoutManager.findFirstVisibleItemPosition();
                // Paging starts only after more than 5 profiles are loaded. With few results the
                // whole list fits on screen, and the end test would otherwise fire at once.
                if (mProfiles != null && mProfiles.getProfiles() != null && mProfiles.getProfiles().size() > 5) {
                    // Detects that the last item is on screen. For example, 61 items (header plus
                    // 60 profiles), with the first visible at 55 and 6 visible, gives 55 + 6 = 61
                    // ≥ 61, which triggers the request.
                    if ((firstVisibleItemPosition + visibleItemCount) >= totalItemCount) {
                        if (isLoadingMore) return;
                        if (mCurrentPageUserList < mMaxPages) {
                            // Asks for the page after the last merged one. The third argument is
                            // true here and false on every request that restarts at page 0.
                            mDataManager.requestProfileBestMatchList((short) 60, (short) (mCurrentPageUserList + 1), true);
                            isLoadingMore = true;
                            mProgressBar.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });

        mPullRefreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads page 0. The refresh animation is stopped in the Profiles
                // handler's non-paged branch.
                mDataManager.requestProfileBestMatchList((short) 60, (short) 0, false);
            }
        });

        mLocationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLocationDialog();
            }
        });

        mAgeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAgeDialog();
            }
        });

        mOrientationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOrientationDialog();
            }
        });

        mGuysEmptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The empty-state button retries the same page-0 load that onResume performs.
                checkLocationPermissionAndLoad();
            }
        });
    }

    private void checkLocationPermissionAndLoad() {
        // Reloads from page 0 and sends the "UserList" analytics event; no permission is checked
        // in this method. Clearing isLoadingMore lets the scroll listener page again after a
        // reset.
        mDataManager.requestProfileBestMatchList((short) 60, (short) 0, false);
        mDataManager.facebookAnalyticsSendEvent("UserList");
        isLoadingMore = false;
    }

    public void scrollToTop() {
        if (this.mUserListRecycler != null) {
            // A smooth scroll can be slow or cut short on a long list. The plain
            // scrollToPosition(0) posted 100 ms later jumps straight to the top, so the list
            // always ends at position 0.
            this.mUserListRecycler.smoothScrollToPosition(0);

            this.mUserListRecycler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mUserListRecycler.scrollToPosition(0);
                }
            }, 100);
        }
    }

    private void showLocationDialog() {
        googleAnalyticsSendEvent("UserList", "Location", null);
        // Each call builds a new full-screen translucent dialog and stores it in mDialog. Tapping
        // outside the content cancels it without saving anything.
        mDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        mDialog.setCanceledOnTouchOutside(true);
        View view = getLayoutInflater().inflate(air.com.fentenex.moovz.R.layout.dialog_location, null);
        mCountry = (Spinner) view.findViewById(air.com.fentenex.moovz.R.id.location_country);
        mCity = (Spinner) view.findViewById(air.com.fentenex.moovz.R.id.location_city);
        mState = (Spinner) view.findViewById(air.com.fentenex.moovz.R.id.location_state);
        mContinue = (Button) view.findViewById(air.com.fentenex.moovz.R.id.location_continue);
        mLocationDialogTitle = (TextView) view.findViewById(air.com.fentenex.moovz.R.id.location_title);
        mLocationDialogTitle.setTypeface(regular);
        mContinue.setTypeface(bold);

        mContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                googleAnalyticsSendEvent("UserList", "Location", null);
                // The selected country's name and code are always saved. The state is saved only
                // when its entry has a non-empty name, so an earlier saved state is left in place
                // when the state spinner is hidden.
                mPreferenceManager.setString("preffered_country", ((Country) mCountry.getSelectedItem()).getName());
                mPreferenceManager.setString("preffered_country_code", ((Country) mCountry.getSelectedItem()).getCode());
                if (mState != null && mState.getSelectedItem() != null && !TextUtils.isEmpty(((Country) mState.getSelectedItem()).getName())) mPreferenceManager.setString("preffered_state", ((Country) mState.getSelectedItem()).getName());
                // The "All Cities" entry has a non-empty name, so choosing it saves the name "All
                // Cities" with code "-1". For example, Global with All Cities gives the label
                // "Global , All Cities".
                if (mCity != null && mCity.getSelectedItem() != null && !TextUtils.isEmpty(((City) mCity.getSelectedItem()).getName())) {
                    mPreferenceManager.setString("preffered_city", ((City) mCity.getSelectedItem()).getName());
                    mPreferenceManager.setString("preffered_city_code", ((City) mCity.getSelectedItem()).getId());
                    mLocationVal.setText(((Country) mCountry.getSelectedItem()).getName() + " , " + ((City) mCity.getSelectedItem()).getName());
                } else {
                    mLocationVal.setText(((Country) mCountry.getSelectedItem()).getName());
                }
                // Reloads page 0 with the new location preferences in place. The Profiles handler
                // then replaces the grid.
                mDataManager.requestProfileBestMatchList((short) 60, (short) 0, false);
                // The Handler is created on the UI thread, so the keyboard is hidden there 400 ms
                // after the dialog is dismissed.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideSoftKeyboard();
                    }
                }, 400);

                mDialog.dismiss();
            }
        });

        mCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Every country change rebuilds the state and city spinners through
                // countryChanged.
                countryChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        mState.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Index 0 is the "All States" entry. Choosing it resets the cities to "All Cities"
                // alone and requests nothing.
                if (i == 0) {
                    mCityList = new ArrayList<>();
                    mCityList.add(0, new City("All Cities", "-1"));
                    SpinnerAdapter<City> cityAdapter = new SpinnerAdapter<>(view.getContext(), air.com.fentenex.moovz.R.layout.item_spinner_black_left, mCityList);
                    cityAdapter.setDropDownViewResource(air.com.fentenex.moovz.R.layout.item_spinner_black_left);
                    mCity.setAdapter(cityAdapter);
                    mCity.setSelection(0);
                } else {
                    if (mStateList != null && mState.getSelectedItem() != null && ((Country) mState.getSelectedItem()).getCode() != null) {
                        // A real state asks for that country's cities within the state. The reply
                        // arrives through the List<City> event handler, which replaces the city
                        // spinner's adapter.
                        mDataManager.requestCities(((Country) mCountry.getSelectedItem()).getCode(), mStateList != null ? ((Country) mState.getSelectedItem()).getCode() : null, 1);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Runs after the spinner listeners are attached, so selecting the saved country here also
        // triggers countryChanged and the state and city spinners follow that country.
        setLocationDefaults(view);
        mDialog.setContentView(view);
        mDialog.show();
    }

    private void showAgeDialog() {
        googleAnalyticsSendEvent("UserList", "Age", null);
        mDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        mDialog.setCanceledOnTouchOutside(true);
        View view = getLayoutInflater().inflate(air.com.fentenex.moovz.R.layout.dialog_age, null);
        mAgeDialogTitle = (TextView) view.findViewById(air.com.fentenex.moovz.R.id.age_title);
        mAgeMin = (TextView) view.findViewById(air.com.fentenex.moovz.R.id.age_min);
        mAgeMax = (TextView) view.findViewById(air.com.fentenex.moovz.R.id.age_max);
        mAge = (RangeBar) view.findViewById(air.com.fentenex.moovz.R.id.age_bar);
        mContinue = (Button) view.findViewById(air.com.fentenex.moovz.R.id.age_continue);
        mAgeDialogTitle.setTypeface(regular);
        mAgeMin.setTypeface(bold);
        mAgeMax.setTypeface(bold);
        mContinue.setTypeface(bold);
        // Integer.valueOf throws NumberFormatException if a stored age is not a number. The
        // preference defaults are "18" and "80".
        int agemin = Integer.valueOf(mPreferenceManager.getString("min_age", "18"));
        int agemax = Integer.valueOf(mPreferenceManager.getString("max_age", "80"));
        // Range-bar index = age − 18, so ages 18..80 map to indices 0..62. For example, 25–40
        // gives pins 7 and 22. Values outside that range, or with min above max, reset the pins to
        // 0 and 62, though the labels below still show the stored numbers.
        if (agemin <= agemax && agemin >= 18 && agemax <= 80) {
            mAge.setRangePinsByIndices(agemin - 18, agemax - 18);
        } else {
            mAge.setRangePinsByIndices(0, 62);
        }
        mAgeMin.setText(String.valueOf(agemin));
        mAgeMax.setText(String.valueOf(agemax));

        mContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                googleAnalyticsSendEvent("UserList", "Age", null);
                // Saves the label text, not the pin indices, so what is stored is exactly what the
                // range listener last wrote, such as "25" and "40".
                mPreferenceManager.setString("min_age", mAgeMin.getText().toString());
                mPreferenceManager.setString("max_age", mAgeMax.getText().toString());
                mAgeVal.setText(mAgeMin.getText().toString() + " - " + mAgeMax.getText().toString());
                mDataManager.requestProfileBestMatchList((short) 60, (short) 0, false);
                mDialog.dismiss();
            }
        });

        mAge.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
                // Converts pin indices back to ages, clamping the left index to at least 0 and the
                // right to at most 62. The labels therefore stay within 18..80, for example index
                // 7 → "25".
                mAgeMin.setText(String.valueOf(Math.max(0, leftPinIndex) + 18));
                mAgeMax.setText(String.valueOf(Math.min(62, rightPinIndex) + 18));
            }
        });

        mDialog.setContentView(view);
        mDialog.show();
    }

    private void showOrientationDialog() {
        googleAnalyticsSendEvent("UserList", "Orientation", null);
        mDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        mDialog.setCanceledOnTouchOutside(true);
        View view = getLayoutInflater().inflate(air.com.fentenex.moovz.R.layout.dialog_orientation, null);
        TextView mOrientationDialogTitle = (TextView) view.findViewById(air.com.fentenex.moovz.R.id.orientation_title);
        TextView mOrientationDialogErrorText = (TextView) view.findViewById(air.com.fentenex.moovz.R.id.orientation_error_text);
        ToggleButton mMan = (ToggleButton) view.findViewById(air.com.fentenex.moovz.R.id.gender_man);
        LinearLayout mManLo = (LinearLayout) view.findViewById(air.com.fentenex.moovz.R.id.man_orientation_lo);
        ToggleButton mWoman = (ToggleButton) view.findViewById(air.com.fentenex.moovz.R.id.gender_woman);
        LinearLayout mWomanLo = (LinearLayout) view.findViewById(air.com.fentenex.moovz.R.id.woman_orientation_lo);
        ToggleButton mNonbinary = (ToggleButton) view.findViewById(air.com.fentenex.moovz.R.id.gender_nonbinary);
        LinearLayout mNonbinaryLo = (LinearLayout) view.findViewById(air.com.fentenex.moovz.R.id.nonbinary_orientation_lo);
        ToggleButton mManGay = (ToggleButton) view.findViewById(air.com.fentenex.moovz.R.id.man_orientation_gay);
        ToggleButton mManOtherwise = (ToggleButton) view.findViewById(air.com.fentenex.moovz.R.id.man_orientation_otherwise);
        ToggleButton mManBisexual = (ToggleButton) view.findViewById(air.com.fentenex.moovz.R.id.man_orientation_bisexual);
        ToggleButton mManPansexual = (ToggleButton) view.findViewById(air.com.fentenex.moovz.R.id.man_orientation_pansexual);
        ToggleButton mManStraight = (ToggleButton) view.findViewById(air.com.fentenex.moovz.R.id.man_orientation_straight);
        ToggleButton mManAsexual = (ToggleButton) view.findViewById(air.com.fentenex.moovz.R.id.man_orientation_asexual);
        ToggleButton mWomanLesbian = (ToggleButton) view.findViewById(air.com.fentenex.moovz.R.id.woman_orientation_lesbian);
        ToggleButton mWomanOtherwise = (ToggleButton) view.findViewById(air.com.fentenex.moovz.R.id.woman_orientation_otherwise);
        ToggleButton mWomanBisexual = (ToggleButton) view.findViewById(air.com.fentenex.moovz.R.id.woman_orientation_bisexual);
        ToggleButton mWomanPansexual = (ToggleButton) view.findViewById(air.com.fentenex.moovz.R.id.woman_orientation_pansexual);
        ToggleButton mWomanStraight = (ToggleButton) view.findViewById(air.com.fentenex.moovz.R.id.woman_orientation_straight);
        ToggleButton mWomanAsexual = (ToggleButton) view.findViewById(air.com.fentenex.moovz.R.id.woman_orientation_asexual);
        ToggleButton mNonbinaryBisexual = (ToggleButton) view.findViewById(air.com.fentenex.moovz.R.id.nonbinary_orientation_bisexual);
        ToggleButton mNonbinaryOtherwise = (ToggleButton) view.findViewById(air.com.fentenex.moovz.R.id.nonbinary_orientation_otherwise);
        ToggleButton mNonbinaryPansexual = (ToggleButton) view.findViewById(air.com.fentenex.moovz.R.id.nonbinary_orientation_pansexual);
        ToggleButton mNonbinaryAsexual = (ToggleButton) view.findViewById(air.com.fentenex.moovz.R.id.nonbinary_orientation_asexual);
        RadioGroup mTransRg = (RadioGroup) view.findViewById(air.com.fentenex.moovz.R.id.trans_rg);
        RadioButton mTransOnly = (RadioButton) view.findViewById(air.com.fentenex.moovz.R.id.trans_only);
        RadioButton mTransExclude = (RadioButton) view.findViewById(air.com.fentenex.moovz.R.id.trans_exclude);
        RadioButton mTransIncluding = (RadioButton) view.findViewById(air.com.fentenex.moovz.R.id.trans_including);
        mContinue = (Button) view.findViewById(air.com.fentenex.moovz.R.id.orientation_continue);
        mOrientationDialogTitle.setTypeface(regular);
        mOrientationDialogErrorText.setTypeface(regular);
        mMan.setTypeface(regular);
        mWoman.setTypeface(regular);
        mNonbinary.setTypeface(regular);
        mManGay.setTypeface(regular);
        mManOtherwise.setTypeface(regular);
        mManBisexual.setTypeface(regular);
        mManPansexual.setTypeface(regular);
        mManStraight.setTypeface(regular);
        mManAsexual.setTypeface(regular);
        mWomanLesbian.setTypeface(regular);
        mWomanOtherwise.setTypeface(regular);
        mWomanBisexual.setTypeface(regular);
        mWomanPansexual.setTypeface(regular);
        mWomanStraight.setTypeface(regular);
        mWomanAsexual.setTypeface(regular);
        mNonbinaryBisexual.setTypeface(regular);
        mNonbinaryOtherwise.setTypeface(regular);
        mNonbinaryPansexual.setTypeface(regular);
        mNonbinaryAsexual.setTypeface(regular);
        mTransOnly.setTypeface(regular);
        mTransExclude.setTypeface(regular);
        mTransIncluding.setTypeface(regular);
        mContinue.setTypeface(regular);
        //show data
        mGenderOrientationList = new GenderOrientationList(mPreferenceManager.getString("preffered_orientation_filter_new", null));
        if (mGenderOrientationList == null || !mGenderOrientationList.isValid())
            mGenderOrientationList = new GenderOrientationList(mPreferenceManager.getString("preffered_orientation_new", null));
        // Restores toggle states from the list before any listener is attached, so these
        // setChecked calls do not add or remove entries again. Gender codes are 1 man, 2 woman and
        // 3 nonbinary, and each gender only maps the orientation codes its panel has buttons for.
        for (GenderOrientation g : mGenderOrientationList.getGenderOrientations()) {
            switch (g.getGender()) {
                case 1://man
                    for (int orientation : g.getOrientations()) {
                        switch (orientation) {
                            case 1: //gay
                                mManGay.setChecked(true);
                                break;
                            case 2: //bisexual
                                mManBisexual.setChecked(true);
                                break;
                            case 5: //straight
                                mManStraight.setChecked(true);
                                break;
                            case 7: //otherwise
                                mManOtherwise.setChecked(true);
                                break;
                            case 8: //pansexual
                                mManPansexual.setChecked(true);
                                break;
                            case 9: //asexual
                                mManAsexual.setChecked(true);
                                break;
                        }
                    }
                    break;
                case 2://woman
                    for (int orientation : g.getOrientations()) {
                        switch (orientation) {
                            case 2: //bisexual
                                mWomanBisexual.setChecked(true);
                                break;
                            case 5: //straight
                                mWomanStraight.setChecked(true);
                                break;
                            case 6: //lesbian
                                mWomanLesbian.setChecked(true);
                                break;
                            case 7: //otherwise
                                mWomanOtherwise.setChecked(true);
                                break;
                            case 8: //pansexual
                                mWomanPansexual.setChecked(true);
                                break;
                            case 9: //asexual
                                mWomanAsexual.setChecked(true);
                                break;
                        }
                    }
                    break;
                case 3://nonbinary
                    for (int orientation : g.getOrientations()) {
                        switch (orientation) {
                            case 2: //bisexual
                                mNonbinaryBisexual.setChecked(true);
                                break;
                            case 7: //otherwise
                                mNonbinaryOtherwise.setChecked(true);
                                break;
                            case 8: //pansexual
                                mNonbinaryPansexual.setChecked(true);
                                break;
                            case 9: //asexual
                                mNonbinaryAsexual.setChecked(true);
                                break;
                        }
                    }
                    break;
            }
        }

        // The trans radio is set from the first entry's trans value: 2 selects "only", 3 selects
        // "exclude" and any other value "including". An empty list means including (1).
        int transid = air.com.fentenex.moovz.R.id.trans_including;
        if (mGenderOrientationList != null && mGenderOrientationList.getGenderOrientations() != null && mGenderOrientationList.getGenderOrientations().size() > 0) {
            mCurrentTrans = ((GenderOrientation) mGenderOrientationList.getGenderOrientations().get(0)).getTrans();
            switch (mCurrentTrans) {
                default:
                    transid = air.com.fentenex.moovz.R.id.trans_including;
                    mMan.setEnabled(true);
                    mWoman.setEnabled(true);
                    mNonbinary.setEnabled(true);
                    break;
                // Trans only disables the three gender toggles and hides their orientation panels,
                // since the gender choices do not apply in that mode.
                case 2:
                    transid = air.com.fentenex.moovz.R.id.trans_only;
                    mMan.setEnabled(false);
                    mWoman.setEnabled(false);
                    mNonbinary.setEnabled(false);
                    mManLo.setVisibility(View.GONE);
                    mWomanLo.setVisibility(View.GONE);
                    mNonbinaryLo.setVisibility(View.GONE);
                    break;
                case 3:
                    transid = air.com.fentenex.moovz.R.id.trans_exclude;
                    mMan.setEnabled(true);
                    mWoman.setEnabled(true);
                    mNonbinary.setEnabled(true);
                    break;
            }
        } else {
            mCurrentTrans = 1;
            transid = air.com.fentenex.moovz.R.id.trans_including;
        }
        // Checked before the radio listener is attached, so restoring the saved selection does not
        // run the listener's toggle changes.
        mTransRg.check(transid);
        // When the user is not trans, has gender 1 and has an orientation other than 1, the woman
        // option is disabled and any gender-2 entries are removed from the working list. With the
        // defaults (gender 1, orientation 1) nothing changes.
        if (!mPreferenceManager.getBoolean("my_trans", false) && mPreferenceManager.getInt("my_gender", 1) == 1 && mPreferenceManager.getInt("my_orientation", 1) != 1) {
            mWoman.setEnabled(false);
            mGenderOrientationList.removeGender(2);
        }
        mContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                googleAnalyticsSendEvent("UserList", "Orientation", null);
                // For trans only, the list is first converted with setTransOnly, then saved like
                // any other selection.
                if (mCurrentTrans == 2) mGenderOrientationList.setTransOnly();
                // An empty list is not saved. Instead the error text is shown and the dialog stays
                // open, so the previous filter remains in preferences.
                if (mGenderOrientationList != null && mGenderOrientationList.getGenderOrientations() != null && mGenderOrientationList.getGenderOrientations().size() > 0) {
                    mPreferenceManager.setString("preffered_orientation_filter_new", mGenderOrientationList.toJsonString());
                    mDataManager.requestProfileBestMatchList((short) 60, (short) 0, false);
                    mDialog.dismiss();
                } else {
                    mOrientationDialogErrorText.setVisibility(View.VISIBLE);
                }
            }
        });
        //Gender
        mMan.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mManLo.setVisibility(View.VISIBLE);
                } else {
                    mManLo.setVisibility(View.GONE);
                }
            }
        });

        mWoman.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mWomanLo.setVisibility(View.VISIBLE);
                } else {
                    mWomanLo.setVisibility(View.GONE);
                }
            }
        });

        mNonbinary.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mNonbinaryLo.setVisibility(View.VISIBLE);
                } else {
                    mNonbinaryLo.setVisibility(View.GONE);
                }
            }
        });
        //Man orientations
        mManGay.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mGenderOrientationList.addGenderOrientation(1, 1, mCurrentTrans);
                }else {
                    mGenderOrientationList.removeGenderOrientation(1, 1);
                }
            }
        });
        mManOtherwise.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mGenderOrientationList.addGenderOrientation(1, 7, mCurrentTrans);
                }else {
                    mGenderOrientationList.removeGenderOrientation(1, 7);
                }
            }
        });
        mManBisexual.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mGenderOrientationList.addGenderOrientation(1, 2, mCurrentTrans);
                }else {
                    mGenderOrientationList.removeGenderOrientation(1, 2);
                }
            }
        });
        mManPansexual.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mGenderOrientationList.addGenderOrientation(1, 8, mCurrentTrans);
                }else {
                    mGenderOrientationList.removeGenderOrientation(1, 8);
                }
            }
        });
        mManStraight.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mGenderOrientationList.addGenderOrientation(1, 5, mCurrentTrans);
                }else {
                    mGenderOrientationList.removeGenderOrientation(1, 5);
                }
            }
        });
        mManAsexual.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mGenderOrientationList.addGenderOrientation(1, 9, mCurrentTrans);
                }else {
                    mGenderOrientationList.removeGenderOrientation(1, 9);
                }
            }
        });
        //Woman orientations
        mWomanLesbian.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mGenderOrientationList.addGenderOrientation(2, 6, mCurrentTrans);
                } else {
                    mGenderOrientationList.removeGenderOrientation(2, 6);
                }
            }
        });
        mWomanOtherwise.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mGenderOrientationList.addGenderOrientation(2, 7, mCurrentTrans);
                } else {
                    mGenderOrientationList.removeGenderOrientation(2, 7);
                }
            }
        });
        mWomanBisexual.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mGenderOrientationList.addGenderOrientation(2, 2, mCurrentTrans);
                } else {
                    mGenderOrientationList.removeGenderOrientation(2, 2);
                }
            }
        });
        mWomanPansexual.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mGenderOrientationList.addGenderOrientation(2, 8, mCurrentTrans);
                } else {
                    mGenderOrientationList.removeGenderOrientation(2, 8);
                }
            }
        });
        mWomanStraight.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mGenderOrientationList.addGenderOrientation(2, 5, mCurrentTrans);
                } else {
                    mGenderOrientationList.removeGenderOrientation(2, 5);
                }
            }
        });
        mWomanAsexual.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mGenderOrientationList.addGenderOrientation(2, 9, mCurrentTrans);
                } else {
                    mGenderOrientationList.removeGenderOrientation(2, 9);
                }
            }
        });
        //Nonbinary orientations
        mNonbinaryBisexual.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mGenderOrientationList.addGenderOrientation(3, 2, mCurrentTrans);
                } else {
                    mGenderOrientationList.removeGenderOrientation(3, 2);
                }
            }
        });
        mNonbinaryOtherwise.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mGenderOrientationList.addGenderOrientation(3, 7, mCurrentTrans);
                } else {
                    mGenderOrientationList.removeGenderOrientation(3, 7);
                }
            }
        });
        mNonbinaryPansexual.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mGenderOrientationList.addGenderOrientation(3, 8, mCurrentTrans);
                } else {
                    mGenderOrientationList.removeGenderOrientation(3, 8);
                }
            }
        });
        mNonbinaryAsexual.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mGenderOrientationList.addGenderOrientation(3, 9, mCurrentTrans);
                } else {
                    mGenderOrientationList.removeGenderOrientation(3, 9);
                }
            }
        });
        //Trans
        mTransRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Returns early only when the reported button exists and is not checked. An id of
                // −1 (selection cleared) passes through, matches no branch, and just reapplies the
                // current trans value.
                if (!isChecked(radioGroup, i)) return;
                if (i == air.com.fentenex.moovz.R.id.trans_including) {
                    mCurrentTrans = 1;
                    mMan.setEnabled(true);
                    mWoman.setEnabled(true);
                    mNonbinary.setEnabled(true);
                    // Including re-enables all three genders but repeats the rule from the dialog
                    // setup, keeping woman disabled for a non-trans user with gender 1 and an
                    // orientation other than 1.
                    if (!mPreferenceManager.getBoolean("my_trans", false) && mPreferenceManager.getInt("my_gender", 1) == 1 && mPreferenceManager.getInt("my_orientation", 1) != 1) {
                        mWoman.setEnabled(false);
                    }
                } else if (i == air.com.fentenex.moovz.R.id.trans_only) {
                    mCurrentTrans = 2;
                    // Trans only unchecks each gender before disabling it. That fires the gender
                    // listeners, which hide the three orientation panels.
                    mMan.setChecked(false);
                    mMan.setEnabled(false);
                    mWoman.setChecked(false);
                    mWoman.setEnabled(false);
                    mNonbinary.setChecked(false);
                    mNonbinary.setEnabled(false);
                } else if (i == air.com.fentenex.moovz.R.id.trans_exclude) {
                    mCurrentTrans = 3;
                    mMan.setEnabled(true);
                    mWoman.setEnabled(true);
                    mNonbinary.setEnabled(true);
                    if (!mPreferenceManager.getBoolean("my_trans", false) && mPreferenceManager.getInt("my_gender", 1) == 1 && mPreferenceManager.getInt("my_orientation", 1) != 1) {
                        mWoman.setEnabled(false);
                    }
                }
                // Pushes the new trans value into every existing entry of the working list, so the
                // saved filter matches the radio selection.
                mGenderOrientationList.setTransSelection(mCurrentTrans);
            }

            // Checks the button behind the id. The method returns true when the id is −1 or the
            // view is not a RadioButton, so only a real, unchecked button is filtered out.
            private boolean isChecked(RadioGroup group, int id) {
                if (id != -1) {
                    View radio = group.findViewById(id);
                    if ((radio instanceof RadioButton)) {
                        return ((RadioButton) radio).isChecked();
                    }
                }
                return true;
            }
        });

        mDialog.setContentView(view);
        mDialog.show();
    }

    private void setLocationDefaults(View view) {
        // The country list starts with "Global", which has an empty code, at index 0, and the real
        // countries follow from index 1.
        mCountryList = parseStringArrayToList(air.com.fentenex.moovz.R.array.countries, true);
        mCountryList.add(0, new Country("Global", ""));
        SpinnerAdapter<Country> countryAdapter = new SpinnerAdapter<>(view.getContext(), air.com.fentenex.moovz.R.layout.item_spinner_black_left, mCountryList);
        countryAdapter.setDropDownViewResource(air.com.fentenex.moovz.R.layout.item_spinner_black_left);
        mCountry.setAdapter(countryAdapter);
        Country preffered = new Country(mPreferenceManager.getString("preffered_country", ""), "");
        // An unsaved or unknown country selects index 1, the first real country, not Global. Only
        // a saved "Global" matches index 0.
        mCountry.setSelection(mCountryList.indexOf(preffered) == -1 ? 1 : mCountryList.indexOf(preffered), true);
        // Cities start empty here and are filled when the city event arrives. countryChanged may
        // also replace this adapter once the country selection is reported.
        mCityList = new ArrayList<>();
        SpinnerAdapter<City> cityAdapter = new SpinnerAdapter<>(view.getContext(), air.com.fentenex.moovz.R.layout.item_spinner_black_left, mCityList);
        cityAdapter.setDropDownViewResource(air.com.fentenex.moovz.R.layout.item_spinner_black_left);
        mCity.setAdapter(cityAdapter);
        // Cities are requested only for a real country (position above 0). Global never triggers a
        // request.
        if (mCountry.getSelectedItemPosition() > 0)
            mDataManager.requestCities(((Country) mCountry.getSelectedItem()).getCode(), mStateList != null && mState.getSelectedItemPosition() > 0 ? ((Country) mState.getSelectedItem()).getCode() : null, 1);
    }

    private void countryChanged() {
        // Only the country code "us", compared without regard to case, has a state spinner.
        // Global's empty code and every other code take the else branch.
        if (((Country) mCountry.getSelectedItem()).getCode().equalsIgnoreCase("us")) {
            mState.setVisibility(View.VISIBLE);
            mStateList = parseStringArrayToList(air.com.fentenex.moovz.R.array.states, false);
            mStateList.add(0, new Country("All States", ""));
            SpinnerAdapter<Country> stateAdapter = new SpinnerAdapter<>(this, air.com.fentenex.moovz.R.layout.item_spinner_black_left, mStateList);
            stateAdapter.setDropDownViewResource(air.com.fentenex.moovz.R.layout.item_spinner_black_left);
            mState.setAdapter(stateAdapter);
            Country preffered = new Country(mPreferenceManager.getString("preffered_state", ""), "");
            // Preselects the saved state if found by name, or else index 0, "All States". The
            // state listener then decides whether cities are requested.
            mState.setSelection(mStateList.indexOf(preffered) == -1 ? 0 : mStateList.indexOf(preffered), true);
        } else {
            mState.setVisibility(View.GONE);
            mState.setAdapter(null);
            mStateList = null;
            // mStateList was just set to null, so this request always passes a null state code.
            if (mCountry.getSelectedItemPosition() > 0)
                mDataManager.requestCities(((Country) mCountry.getSelectedItem()).getCode(), mStateList != null ? ((Country) mState.getSelectedItem()).getCode() : null, 1);
        }
        // The city spinner is always reset to "All Cities" alone, so a city from the previous
        // country cannot stay selected. The city event replaces the list when the request answers.
        mCityList = new ArrayList<>();
        mCityList.add(0, new City("All Cities", "-1"));
        SpinnerAdapter<City> cityAdapter = new SpinnerAdapter<>(mCity.getContext(), air.com.fentenex.moovz.R.layout.item_spinner_black_left, mCityList);
        cityAdapter.setDropDownViewResource(air.com.fentenex.moovz.R.layout.item_spinner_black_left);
        mCity.setAdapter(cityAdapter);
        mCity.setSelection(0);
    }

    private void setDefaultLocationValues() {
        // Runs only when no country has been saved yet, deriving one from the device's
        // "country_code".
        if (TextUtils.isEmpty(mPreferenceManager.getString("preffered_country", ""))) {
            String countryCode = mPreferenceManager.getString("country_code", "");
            for (String country : getResources().getStringArray(air.com.fentenex.moovz.R.array.countries)) {
                // Entries are read as "code|name", split at the first '|'; an entry without '|'
                // would make index [1] throw. The loop does not stop at a match, so when several
                // entries start with the code, the last one wins.
                if (!TextUtils.isEmpty(countryCode) && country.startsWith(countryCode)) {
                    mPreferenceManager.setString("preffered_country_code", country.split("\\|", 2)[0]);
                    mPreferenceManager.setString("preffered_country", country.split("\\|", 2)[1]);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Always allows the options menu to be shown, leaving it as inflated in
        // onCreateOptionsMenu.
        return true;
    }

    /**
     * Grid adapter over mProfiles with one extra leading row for the header. Position p > 0 shows
     * profile p − 1, and getItemCount is 1 + profile count (1 when there are none).
     */
    private class UserListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int HEADER = 0;
        private static final int ITEM = 1;
        boolean isFeet = false;
        private boolean headerVisible;
        private View headerView;

        public UserListAdapter() {
            // True when the stored "country_code" equals the US country code, ignoring case. That
            // includes the case where none is stored, since the default is "us".
            isFeet = mPreferenceManager.getString("country_code", "us").equalsIgnoreCase(Locale.US.getCountry());
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? HEADER : ITEM;
        }

        @Override
        public int getItemCount() {
            return mProfiles != null && mProfiles.getProfiles() != null && mProfiles.getProfiles().size() > 0 ? 1 + mProfiles.getProfiles().size() : 1;
        }

        public void setHeaderView(View view) {
            headerView = view;
        }

        public void setHeaderVisible(boolean visible) {
            headerVisible = visible;
            // Rebinds position 0 so onBindViewHolder can apply the new header height.
            notifyItemChanged(0);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            if (i != HEADER) {
                View v = UserListSearchActivity.this.getLayoutInflater().inflate(air.com.fentenex.moovz.R.layout.item_user, null);
                return new UserViewHolder(v);
            } else {
                // Always wraps the single headerView passed in through setHeaderView, so only one
                // header holder can display it.
                return new HeaderViewHolder(headerView);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewholder, int i) {
            int viewType = getItemViewType(i);
            if (viewType == HEADER) {
                // Visibility is applied through the layout height: WRAP_CONTENT when visible, 0
                // when hidden, while the row keeps position 0.
                headerView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerVisible ? ViewGroup.LayoutParams.WRAP_CONTENT : 0));
                return;
            }
            // Subtracts one for the header row, so position 1 shows the first profile.
            final ProfileItem profile = (ProfileItem) mProfiles.getProfiles().get(i - 1);
            if (profile == null || viewholder == null) return;
            final UserViewHolder holder = (UserViewHolder) viewholder;
            holder.name.setText(profile.getNickname());
            // The green dot shows when either the online or the mobile status equals 1.
            holder.online.setVisibility(profile.getOnlineStatus() == 1 || profile.getMobileStatus() == 1 ? View.VISIBLE : View.GONE);
            if (TextUtils.isEmpty(profile.getDistance())) {
                holder.distance.setVisibility(View.GONE);
            } else {
                holder.distance.setVisibility(View.VISIBLE);
                holder.distance.setText(profile.getDistance());
            }
            // Looks up a drawable named after the lowercased country code. getIdentifier returns 0
            // when there is none, which falls back to the lgbt drawable.
            int id = getResources().getIdentifier("drawable/" + profile.getCountryCode().toLowerCase(Locale.ROOT), null, getPackageName());
            holder.flag.setImageResource(id > 0 ? id : air.com.fentenex.moovz.R.drawable.lgbt);
            // Clearing first cancels any image load still pending for this recycled holder, so
            // another profile's picture cannot land here. The default icon is then shown until the
            // new load finishes.
            GlideApp.with(UserListSearchActivity.this).clear(holder.userImage);
            holder.userImage.setImageResource(air.com.fentenex.moovz.R.drawable.ic_default_user);
            // The background color cycles by position: 1 orange, 2 green, 3 secondary, 4 purple,
            // and then the cycle repeats.
            int random = i % 4;
            if (random == 0) {
                holder.userImage.setBackgroundColor(ContextCompat.getColor(UserListSearchActivity.this, air.com.fentenex.moovz.R.color.purple));
            } else if (random == 1) {
                holder.userImage.setBackgroundColor(ContextCompat.getColor(UserListSearchActivity.this, air.com.fentenex.moovz.R.color.orange));
            } else if (random == 2) {
                holder.userImage.setBackgroundColor(ContextCompat.getColor(UserListSearchActivity.this, com.fentenex.core.R.color.green));
            } else {
                holder.userImage.setBackgroundColor(ContextCompat.getColor(UserListSearchActivity.this, air.com.fentenex.moovz.R.color.secondary));
            }

            // Loads the photo only when both the user id and the picture id are present. The URL
            // is "s3_user_url" + userId + "/profile/" + pictureId + ".jpg", and on error it shows
            // the feed placeholder.
            if (!TextUtils.isEmpty(profile.getUserId()) && !TextUtils.isEmpty(profile.getPictureId())) {
                GlideApp.with(UserListSearchActivity.this).asDrawable()
                        .error(air.com.fentenex.moovz.R.drawable.ic_profileimage_feed)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .load(mPreferenceManager.getString("s3_user_url", "") + profile.getUserId() + "/profile/" + profile.getPictureId() + ".jpg")
                        .into(holder.userImage);
            }

            holder.lo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (profile != null) {
                        googleAnalyticsSendEvent("UserList", "Profile", "Filter");
                        Intent intent = new Intent(UserListSearchActivity.this, ProfileActivity.class);
                        intent.putExtra("Profile", profile);
                        // Opens the profile screen with the clicked profile as the "Profile"
                        // extra, using a scale-up animation from the clicked cell's bounds.
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                        ActivityCompat.startActivity(UserListSearchActivity.this, intent, options.toBundle());
                    }
                }
            });
        }

        @Override
        public long getItemId(int i) {
            // Uses the adapter position as the item id.
            return i;
        }

        private class UserViewHolder extends RecyclerView.ViewHolder {
            ImageView userImage;
            ImageView flag;
            TextView name;
            View online;
            TextView distance;
            View lo;

            public UserViewHolder(View itemView) {
                super(itemView);
                userImage = (ImageView) itemView.findViewById(air.com.fentenex.moovz.R.id.guyitem_image);
                flag = (ImageView) itemView.findViewById(air.com.fentenex.moovz.R.id.guyitem_flag);
                name = (TextView) itemView.findViewById(air.com.fentenex.moovz.R.id.guyitem_name);
                online = itemView.findViewById(air.com.fentenex.moovz.R.id.guyitem_online);
                distance = (TextView) itemView.findViewById(air.com.fentenex.moovz.R.id.guyitem_distance);
                // The whole item view is the click target for opening the profile.
                lo = itemView;
                name.setTypeface(regular);
                distance.setTypeface(regular);
            }
        }

        public class HeaderViewHolder extends RecyclerView.ViewHolder {
            public HeaderViewHolder(View view) {
                super(view);
            }
        }
    }
}
