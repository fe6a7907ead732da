/*
 * Birth date step of the Facebook registration flow, with the same picker logic as the standard
 * birthday page but reading and writing FacebookRegistrationActivity.birthday and advancing that
 * activity's pager. When a birthday is already stored there, it prefills the field and the picker.
 * Otherwise the picker opens at January 1 twenty-five years back and cannot pass the date eighteen
 * years ago. Continuing derives min_age and max_age preferences from the age, with max_age capped
 * at 90. No options menu is enabled here, so only the button continues.
 */
package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;

import androidx.fragment.app.Fragment;

import com.andreabaccega.formedittextvalidator.EmptyValidator;
import com.andreabaccega.widget.FormEditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Period;

public class UserFBBirthdayFragment extends Fragment {

    private static final String TAG = UserFBBirthdayFragment.class.getSimpleName();

    public static final String DATEPICKER_TAG = "datepicker";

    private Button mContinue;
    private FormEditText mUserBirthday;

    private Date birthday;
    /**
     * Read only for its year when building the default picker date.
     */
    private Calendar calendar = Calendar.getInstance();

    private SimpleDateFormat formatter;

    private Boolean mDatePickerCalled = false;

    private DatePickerDialog mDatePickerDialog;

    ///////////////////////////////////////////////////////LIFECYCLE///////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View thisView = inflater.inflate(R.layout.fragment_userbirthday, container, false);

        // Created before initUI, which formats any stored birthday with it.
        formatter = new SimpleDateFormat("d , MMMM yyyy", Locale.getDefault());
        initUI(thisView);
        initButtons();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggles the soft keyboard: shown if hidden, hidden if already shown.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

        return thisView;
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
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////INIT_UI//////////////////////////////////////////////////////////
    private void initUI(View _thisView){
        mUserBirthday = (FormEditText) _thisView.findViewById(R.id.userbirthday_birthday);
        mContinue = (Button) _thisView.findViewById(R.id.userbirthday_continue);

        mUserBirthday.setTypeface(MoovzBaseActivity.bold);
        mUserBirthday.addValidator(new EmptyValidator(getString(R.string.register_error_message3)));

        // The stored date is reused for both the text and the picker so they show the same day.
        if(FacebookRegistrationActivity.birthday != null)
        {
            birthday = FacebookRegistrationActivity.birthday;
            mUserBirthday.setText(formatter.format(FacebookRegistrationActivity.birthday));

            Calendar  currentTime = Calendar.getInstance();
            currentTime.setTime(FacebookRegistrationActivity.birthday);

            mDatePickerDialog = new DatePickerDialog(getActivity(), datePickerListener, currentTime.get(Calendar.YEAR),
                    currentTime.get(Calendar.MONTH), currentTime.get(Calendar.DAY_OF_MONTH));
        }
        else
        {
            // Month 0 is January; the picker starts there, 25 years before the current year.
            mDatePickerDialog = new DatePickerDialog(getActivity(), datePickerListener, calendar.get(Calendar.YEAR) - 25, 0, 1);
            // Date takes the year minus 1900 and a 0-based month, matching the picker's default
            // start.
            birthday = new Date(calendar.get(Calendar.YEAR) - 25 - 1900, 0, 1);
        }

        // setMaxDate exists from API 11; it limits choices to dates at least 18 years ago.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            mDatePickerDialog.getDatePicker().setMaxDate(DateTime.now().minusYears(18).getMillis());
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////ACTIONS///////////////////////////////////////////////////////
    private void initButtons(){
        mContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the empty check guards saving; birthday is set in both branches of initUI
                // and by every picker selection.
                if(mUserBirthday.testValidity()){
                    FacebookRegistrationActivity.birthday = birthday;

                    // Whole years between the birthday and now.
                    Period mPeriod = new Period(new DateTime(birthday),new DateTime());///now

                    // Age 30 gives 25; age 20 gives 18, since 15 is below the floor.
                    MoovzBaseActivity.mPreferenceManager.setInt("min_age", Math.max(mPeriod.getYears() - 5, 18));
                    // Age 30 gives 35; age 88 would give 93 and is capped to 90.
                    MoovzBaseActivity.mPreferenceManager.setInt("max_age", Math.min(mPeriod.getYears() + 5, 90));

                    ((FacebookRegistrationActivity) getActivity()).changePagerProgressBy(1);
                    // The pager moves one page forward, matching the progress change just above.
                    FacebookRegistrationActivity.mJazzyViewPager.setCurrentItem(FacebookRegistrationActivity.mJazzyViewPager.getCurrentItem() + 1, true);
                }
            }
        });

        mUserBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDatePickerCalled = true;
                // The same dialog instance is reused, so it reopens on the last picked date.
                mDatePickerDialog.show();
            }
        });
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
        // when dialog box is closed, below method will be called.
        @Override
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
            // Only year, month and day are set; the time of day stays the current time, which does
            // not change the whole-year age.
            Calendar currentTime = Calendar.getInstance();
            currentTime.set(selectedYear, selectedMonth, selectedDay);

            birthday = currentTime.getTime();
            mUserBirthday.setText(formatter.format(birthday));
        }
    };
}
