/*
 * Drives the location step of registration: a country spinner, a state spinner shown only for the
 * US, and a city spinner filled asynchronously. Picking a country or state asks the data manager
 * for cities, and the list comes back through EventBus to onMessageEvent, which is registered only
 * between onStart and onStop. Defaults come from the address held by RegisterActivity or, failing
 * that, the device locale. Continue, reached by the button or the options menu, writes the chosen
 * country and optional city into RegisterActivity statics and preferences, then moves the pager
 * one page ahead.
 */
package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.fentenex.moovz.model.City;
import com.fentenex.moovz.model.Country;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserLocationFragment extends Fragment {

    private static final String TAG = UserLocationFragment.class.getSimpleName();

    private Spinner mCountry,mState,mCity;
    private List<Country> mCountryList;
    /**
     * Non-null only while the US is selected; the state listener checks it to decide whether to
     * send a state code or null.
     */
    private List<Country> mStateList;
    /**
     * Replaced rather than cleared on each country change and each city event, so mCity's adapter
     * always wraps the current instance.
     */
    private List<City> mCityList;
    private Button mContinue;

    public UserLocationFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        this.setHasOptionsMenu(true);
        // Inflated with no parent, so no container supplies layout params; initUI must run first
        // because initButtons and setDefaults use the fields it sets.
        View rootView = inflater.inflate(R.layout.fragment_location, null);


        initUI(rootView);
        initButtons();
        setDefaults(rootView);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration follows onStart/onStop, so a city list posted while this fragment is
        // stopped never reaches it; generics are erased, so the subscription is keyed on List.
        EventBus.getDefault().register(UserLocationFragment.this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(UserLocationFragment.this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.menu_continue:
                // The menu item reuses the button's click handler so both paths run the same
                // checks.
                mContinue.performClick();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(List<City> cities) {
        // A null or empty list leaves the city spinner as it was, which after a country change
        // means empty.
        if( cities != null && cities.size() > 0 ) {
            mCityList = cities;
            // The blank entry is inserted into the posted list itself; the continue handler treats
            // position 0 as no city chosen.
            mCityList.add(0, new City("", "-1"));
            SpinnerAdapter areaAdapter = new SpinnerAdapter<>(getActivity(), R.layout.item_spinner, mCityList);
            areaAdapter.setDropDownViewResource(R.layout.item_spinner);
            mCity.setAdapter(areaAdapter);

            if(RegisterActivity.mAddress != null)
            {
                City current = new City(RegisterActivity.mAddress.getLocality(),"");

                // Matching relies on City equality against a probe holding only the locality and
                // an empty id; a locality not in the list gives indexOf -1.
                mCity.setSelection(mCityList.indexOf(current), true);
            }
        }
    }


    private void initUI(View rootView){

        mCountry = (Spinner)rootView.findViewById(R.id.location_country);
        mCity = (Spinner)rootView.findViewById(R.id.location_city);
        mState = (Spinner)rootView.findViewById(R.id.location_state);
        mContinue = (Button)rootView.findViewById(R.id.location_continue);

    }

    private void initButtons(){

        mContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only requires that some country is selected; position 0 passes this check.
                if (mCountry.getSelectedItemPosition()>=0)
                {
                    RegisterActivity.countryCode = ((Country)(mCountry.getSelectedItem())).getCode();
                    MoovzBaseActivity.mPreferenceManager.setString("preffered_country",((Country)(mCountry.getSelectedItem())).getName());
                    MoovzBaseActivity.mPreferenceManager.setString("preffered_country_code", RegisterActivity.countryCode);

                    // Position 0 is the blank placeholder, so only a real city is stored.
                    // Otherwise the city from any earlier pick is cleared for registration.
                    if (mCity.getSelectedItemPosition()>0)
                    {
                        RegisterActivity.city = ((City)(mCity.getSelectedItem())).getId();
                        MoovzBaseActivity.mPreferenceManager.setString("preffered_city",((City)(mCity.getSelectedItem())).getName());
                        MoovzBaseActivity.mPreferenceManager.setString("preffered_city_code", ((City)(mCity.getSelectedItem())).getId());
                    }
                    else
                    {
                        RegisterActivity.city = null;
                    }
                    ((RegisterActivity)getActivity()).changePagerProgressBy(1);
                    // Progress and pager both advance by one, moving to the next registration
                    // page.
                    RegisterActivity.mJazzyViewPager.setCurrentItem(RegisterActivity.mJazzyViewPager.getCurrentItem()+1, true);
                }
                else
                {
                    ((MoovzBaseActivity)getActivity()).showShutterMessage(
                            getString(R.string.register),
                            getString(R.string.country_is_required),
                            0,
                            0,null,null,null);
                }
            }
        });

        mCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                countryChanged();
                ((RegisterActivity)getActivity()).changePagerProgress(4);

            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mState.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // For a non-US country mStateList is null, so the state code sent is null and only
                // the country code narrows the request.
                MoovzBaseActivity.mDataManager.requestCities(((Country) mCountry.getSelectedItem()).getCode(),
                        mStateList != null ? ((Country) mState.getSelectedItem()).getCode() : null,
                        1);
                ((RegisterActivity)getActivity()).changePagerProgress(4);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                ((RegisterActivity)getActivity()).changePagerProgress(4);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void setDefaults(View rootView){

        mCountryList = ((MoovzBaseActivity)getActivity()).parseStringArrayToList(R.array.countries, true);
        SpinnerAdapter areaAdapter = new SpinnerAdapter<>(rootView.getContext(), R.layout.item_spinner, mCountryList);
        areaAdapter.setDropDownViewResource(R.layout.item_spinner);
        mCountry.setAdapter(areaAdapter);

        Country cn;
        if(RegisterActivity.mAddress != null) {
            cn = new Country(RegisterActivity.mAddress.getCountryName(),"");
        }
        else
        {
            // Falls back to the country name in the default locale's language, e.g. an English
            // device in the US looks for "United States" in the list.
            cn = new Country(Locale.getDefault().getDisplayCountry(),"");
        }
        mCountry.setSelection(mCountryList.indexOf(cn), true);

        //Set up city's adapter
        mCityList = new ArrayList<>();
        SpinnerAdapter citySpinnerAdapter = new SpinnerAdapter<>(rootView.getContext(), R.layout.item_spinner, mCityList);
        citySpinnerAdapter.setDropDownViewResource(R.layout.item_spinner);
        mCity.setAdapter(citySpinnerAdapter);

        // Requests cities here only when a country past the first is selected and the state
        // spinner already holds an item with a non-null code.
        if (mCountry.getSelectedItemPosition()>0 && mState != null && mState.getSelectedItem() != null &&
                ((Country)mState.getSelectedItem()).getCode() != null){
            MoovzBaseActivity.mDataManager.requestCities(((Country)mCountry.getSelectedItem()).getCode(),
                    ((Country)mState.getSelectedItem()).getCode(),
                    1);
        }

    }

    private void countryChanged(){
        // Only the US uses the state spinner; the case-insensitive compare accepts both "US" and
        // "us".
        if (((Country)mCountry.getSelectedItem()).getCode().equalsIgnoreCase("us")){

            mState.setVisibility(View.VISIBLE);

            mStateList = ((MoovzBaseActivity)getActivity()).parseStringArrayToList(R.array.states, false);
            // A blank state at index 0 keeps any real state from being preselected.
            mStateList.add(0, new Country("",""));
            SpinnerAdapter stateAdapter = new SpinnerAdapter<>(getActivity(),
                    R.layout.item_spinner, mStateList);
            stateAdapter.setDropDownViewResource(R.layout.item_spinner);
            mState.setAdapter(stateAdapter);
        }
        else{
            mState.setVisibility(View.GONE);
            // With mStateList now null, the request below always sends null as the state code, and
            // the state listener does the same until the US is chosen again.
            mState.setAdapter(null);
            mStateList = null;
            MoovzBaseActivity.mDataManager.requestCities(
                    ((Country) mCountry.getSelectedItem()).getCode(),
                    mStateList != null ? ((Country) mState.getSelectedItem()).getCode() : null,
                    1);
        }

        // The city spinner is reset to an empty list so cities from the previous country are not
        // offered while the new request is pending.
        mCityList = new ArrayList<>();
        SpinnerAdapter citySpinnerAdapter = new SpinnerAdapter<>(mCity.getContext(), R.layout.item_spinner, mCityList);
        citySpinnerAdapter.setDropDownViewResource(R.layout.item_spinner);
        mCity.setAdapter(citySpinnerAdapter);
        mCity.setSelection(0);

    }

}
