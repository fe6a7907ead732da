/*
 * Registration step that collects the user's birth date through a date picker dialog instead of
 * typed text, and saves it to the shared RegisterActivity.birthday when the user continues. initUI
 * prefills the field and the dialog from that static value when it is set; otherwise the picker
 * starts at January 1 twenty-five years before the current year. The picker cannot go past the
 * date eighteen years ago. The dialog's listener updates the private birthday and the formatted
 * text. The continue button, or the toolbar continue item, validates the field, saves the date,
 * stores min_age and max_age preferences derived from the age and moves the pager one page on.
 */
package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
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

public class UserBirthdayFragment extends Fragment {

    private static final String TAG = UserBirthdayFragment.class.getSimpleName();

    public static final String DATEPICKER_TAG = "datepicker";

    private Button mContinue;
    private FormEditText mUserBirthday;

    /**
     * Captured when the fragment is constructed; only its year is read, to build the default
     * picker date.
     */
    private Calendar calendar = Calendar.getInstance();

    private Date birthday;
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
        // Without this the continue menu item would not be routed to onOptionsItemSelected.
        setHasOptionsMenu(true);
        View thisView = inflater.inflate(R.layout.fragment_userbirthday, container, false);
        // Must exist before initUI, which formats any stored birthday with it.
        formatter = new SimpleDateFormat("d , MMMM yyyy", Locale.getDefault());
        initUI(thisView);
        initButtons();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput toggles: it shows the keyboard if hidden and hides it if already shown.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

        return thisView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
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

    ///////////////////////////////////////////////////////ACTION MODE/////////////////////////////////////////////////////
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.menu_continue) {
            // Delegates to the button so the menu item and the button share one validation and
            // save path.
            mContinue.performClick(); return true;
        }

        return super.onOptionsItemSelected(item);
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////INIT_UI//////////////////////////////////////////////////////////
    private void initUI(View _thisView){
        mUserBirthday = (FormEditText) _thisView.findViewById(R.id.userbirthday_birthday);
        mContinue = (Button) _thisView.findViewById(R.id.userbirthday_continue);

        mUserBirthday.setTypeface(MoovzBaseActivity.bold);
        mUserBirthday.addValidator(new EmptyValidator(getString(R.string.register_error_message3)));

        // A stored birthday means this page was filled before; it is reused for both the text and
        // the picker's start date so the two show the same day.
        if(RegisterActivity.birthday!=null)
        {
            mUserBirthday.setText(formatter.format(RegisterActivity.birthday));

            Calendar  currentTime = Calendar.getInstance();
            currentTime.setTime(RegisterActivity.birthday);

            birthday = RegisterActivity.birthday;

            mDatePickerDialog = new DatePickerDialog(getActivity(), datePickerListener, currentTime.get(Calendar.YEAR),
                    currentTime.get(Calendar.MONTH), currentTime.get(Calendar.DAY_OF_MONTH));

        }
        else
        {
            // Default start is January 1 of the year 25 years before now; the picker month is
            // 0-based, so 0 is January.
            mDatePickerDialog = new DatePickerDialog(getActivity(), datePickerListener, calendar.get(Calendar.YEAR) - 25, 0, 1);
            // The deprecated Date constructor takes the year minus 1900 and a 0-based month, so
            // this is the same January 1 the picker starts on.
            birthday = new Date(calendar.get(Calendar.YEAR) - 25 - 1900, 0, 1);
        }

        // setMaxDate exists from API 11; it keeps every pickable date at least 18 years before
        // now.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            mDatePickerDialog.getDatePicker().setMaxDate(DateTime.now().minusYears(18).getMillis());
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////ACTIONS///////////////////////////////////////////////////////
    private void initButtons(){
        mContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(mUserBirthday.testValidity() && birthday != null)
                {
                    RegisterActivity.birthday = birthday;

                    // Period from the birthday to now; getYears gives the whole years of age.
                    Period mPeriod = new Period(new DateTime(birthday),new DateTime());///now



                    // min_age is age minus 5 but never below 18, and max_age is age plus 5: age 30
                    // gives 25 and 35, while age 21 gives 18 (16 is not above 18) and 26.
                    MoovzBaseActivity.mPreferenceManager.setInt("min_age", (mPeriod.getYears() - 5) > 18 ? (mPeriod.getYears() - 5) : 18);
                    MoovzBaseActivity.mPreferenceManager.setInt("max_age", mPeriod.getYears() + 5);

                    ((RegisterActivity) getActivity()).changePagerProgressBy(1);
                    // The pager moves one page forward, matching the progress change just above.
                    RegisterActivity.mJazzyViewPager.setCurrentItem(RegisterActivity.mJazzyViewPager.getCurrentItem() + 1, true);
                }
            }
        });

        mUserBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDatePickerCalled = true;
                // The dialog was built once in initUI, so reopening it shows the last picked date.
                mDatePickerDialog.show();
                ((RegisterActivity) getActivity()).changePagerProgress(5);

            }
        });

    }
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////

    DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
        // when dialog box is closed, below method will be called.
        @Override
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
            // A fresh Calendar keeps the current time of day and only takes year, month (0-based,
            // as the picker gives it) and day, so the whole-year age is unaffected by the time
            // part.
            Calendar currentTime = Calendar.getInstance();
            currentTime.set(selectedYear, selectedMonth, selectedDay);

            birthday = currentTime.getTime();

            mUserBirthday.setText(formatter.format(birthday));
        }
    };
}
