/*
 * Runs the location step of the registration pager, where the user picks a country, a US state
 * when relevant, and a city. setDefaults fills the country spinner from a string array and
 * preselects a country by name. Each country or state change asks mDataManager.requestCities for a
 * list. Lists come back as an EventBus List<City> event on the main thread, but only while the
 * fragment is started. The continue button copies the choice into static fields of
 * FacebookRegistrationActivity and into preferences, then moves the pager forward one page.
 */
package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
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

public class UserFBLocationFragment extends Fragment {

	private static final String TAG = UserFBLocationFragment.class
			.getSimpleName();

	private Spinner mCountry;
	private Spinner mCity;
	private Spinner mState;

	private Button mContinue;

	private List<Country> mCountryList;
	private List<City> mCityList;
	/**
	 * Holds Country entries used as states; it is null whenever the selected country is not "us",
	 * and code that builds a city request checks it to decide whether to send a state code.
	 */
	private List<Country> mStateList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_location, null);

		// Order matters: initUI binds the views before initButtons attaches listeners and
		// setDefaults sets adapters and selections on them.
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
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The subscription lasts only from onStart to onStop, so a city list posted while the
		// fragment is stopped never reaches onMessageEvent.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * A null or empty list is ignored and the old adapter stays. Otherwise the posted list itself
	 * gets a blank City with id "-1" at index 0, so position 0 means no city chosen.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent (List<City> cityList) {
		if (cityList != null && cityList.size() > 0) {
			this.mCityList = cityList;
			mCityList.add(0, new City("", "-1"));
			
			SpinnerAdapter<City> adapter = new SpinnerAdapter<City>(
					getActivity(), R.layout.item_spinner, this.mCityList);
			adapter.setDropDownViewResource(R.layout.item_spinner);
			mCity.setAdapter(adapter);
			
			if (FacebookRegistrationActivity.mAddress != null) {
				City city = new City(FacebookRegistrationActivity.mAddress.getLocality(), "");
				// The lookup uses indexOf with a City that has only a name, so whether it matches
				// depends on City.equals.
				mCity.setSelection(this.mCityList.indexOf(city), true);
			}
			
		}
	}

	private void initUI(final View rootView) {
		mCountry = (Spinner) rootView.findViewById(R.id.location_country);
		mCity = (Spinner) rootView.findViewById(R.id.location_city);
		mState = (Spinner) rootView.findViewById(R.id.location_state);
		mContinue = (Button) rootView.findViewById(R.id.location_continue);
	}

	private void initButtons() {

		mContinue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Spinner returns -1 when nothing is selected, so a missing country shows the
				// "country is required" message and the page does not advance.
				if (mCountry.getSelectedItemPosition() >= 0) {
					FacebookRegistrationActivity.countryCode = ((Country) mCountry
							.getSelectedItem()).getCode();
					MoovzBaseActivity.mPreferenceManager.setString(
							"preffered_country",
							((Country) mCountry.getSelectedItem()).getName());
					MoovzBaseActivity.mPreferenceManager.setString(
							"preffered_country_code",
							FacebookRegistrationActivity.countryCode);

					// Position 0 is the blank placeholder added in onMessageEvent, so only a real
					// city is stored and anything else clears FacebookRegistrationActivity.city to
					// null.
					if (mCity.getSelectedItemPosition() > 0) {
						FacebookRegistrationActivity.city = ((City) mCity
								.getSelectedItem()).getId();
						MoovzBaseActivity.mPreferenceManager
								.setString(
										"preffered_city",
										((City) mCity.getSelectedItem())
												.getName());
						MoovzBaseActivity.mPreferenceManager
								.setString(
										"preffered_city_code",
										((City) mCity.getSelectedItem())
												.getId());
					} else {
						FacebookRegistrationActivity.city = null;
					}
					

					((FacebookRegistrationActivity) getActivity())
							.changePagerProgressBy(1);
					FacebookRegistrationActivity.mJazzyViewPager
							.setCurrentItem(
									FacebookRegistrationActivity.mJazzyViewPager
											.getCurrentItem() + 1, true);
				} else {
					((MoovzBaseActivity) getActivity())
							.showShutterMessage(
									getString(R.string.register),
									getString(R.string.country_is_required),
									0, 0, null, null, null);
				}

			}
		});

		// The setSelection call in setDefaults also fires this listener once the spinner settles,
		// so the default country goes through countryChanged too.
		mCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				countryChanged();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		mState.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				MoovzBaseActivity.mDataManager.requestCities(((Country) mCountry
						.getSelectedItem()).getCode(),
						mStateList != null ? ((Country) mState
								.getSelectedItem()).getCode() : null, 1);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	private void setDefaults(final View rootView) {
		mCountryList = ((MoovzBaseActivity) getActivity()).parseStringArrayToList(
				R.array.countries, true);
		
		
		SpinnerAdapter<Country> adapter = new SpinnerAdapter<Country>(
				rootView.getContext(), R.layout.item_spinner, mCountryList);
		adapter.setDropDownViewResource(R.layout.item_spinner);
		mCountry.setAdapter(adapter);
		
		Country defaultCountry;
		
		if(FacebookRegistrationActivity.mAddress != null) {
			defaultCountry = new Country(FacebookRegistrationActivity.mAddress.getCountryName(), "");
		} else {
			defaultCountry = new Country(Locale.getDefault().getDisplayCountry(), "");
		}
		
		
		// The default is matched by display name with an empty code. If the address or locale name
		// is not in the array, indexOf gives -1.
		mCountry.setSelection(mCountryList.indexOf(defaultCountry), true);

		mCityList = new ArrayList<City>();
		SpinnerAdapter<City> cityAdapter = new SpinnerAdapter<City>(
				rootView.getContext(), R.layout.item_spinner, mCityList);
		cityAdapter.setDropDownViewResource(R.layout.item_spinner);
		mCity.setAdapter(cityAdapter);
		
		// Cities are requested here only if a country past index 0 and a state with a code are
		// already selected. Otherwise the request comes later from countryChanged or the state
		// listener.
		if (mCountry.getSelectedItemPosition() > 0 && mState != null
				&& mState.getSelectedItem() != null
				&& ((Country) mState.getSelectedItem()).getCode() != null) {
			MoovzBaseActivity.mDataManager
					.requestCities(((Country) mCountry.getSelectedItem())
							.getCode(), ((Country) mState.getSelectedItem())
							.getCode(), 1);
		}
	}

	private void countryChanged() {
		// For "us" no cities are requested here. Setting the state adapter selects its blank first
		// entry, which fires the state listener, and that listener makes the request.
		if (((Country) mCountry.getSelectedItem()).getCode()
				.equalsIgnoreCase("us")) {
			mState.setVisibility(View.VISIBLE);
			mStateList = ((MoovzBaseActivity) getActivity()).parseStringArrayToList(
					R.array.states, false);
			mStateList.add(0, new Country("", ""));
			SpinnerAdapter<Country> adapter = new SpinnerAdapter<Country>(
					getActivity(), R.layout.item_spinner, mStateList);
			adapter.setDropDownViewResource(R.layout.item_spinner);
			mState.setAdapter(adapter);
		} else {
			mState.setVisibility(View.GONE);
			mState.setAdapter(null);
			mStateList = null;
			// mStateList was nulled just above, so this request always passes a null state code.
			MoovzBaseActivity.mDataManager
					.requestCities(((Country) mCountry.getSelectedItem())
							.getCode(), mStateList != null ? ((Country) mState
							.getSelectedItem()).getCode() : null, 1);
		}

		// The city spinner gets a fresh empty adapter so cities from the previous country don't
		// show until the next List<City> event arrives.
		mCityList = new ArrayList<City>();
		SpinnerAdapter<City> adapter = new SpinnerAdapter<City>(
				mCity.getContext(), R.layout.item_spinner, mCityList);
		adapter.setDropDownViewResource(R.layout.item_spinner);
		mCity.setAdapter(adapter);
		
		mCity.setSelection(0);
	}

}
