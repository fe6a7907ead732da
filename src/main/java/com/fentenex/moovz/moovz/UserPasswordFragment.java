/*
 * Collects the account password on the registration pager. On continue, both fields are checked,
 * and the first field is tested against the password rule and against the second field. On success
 * the password is stored in the static RegisterActivity.password and the pager moves one page
 * forward.
 */
package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.andreabaccega.formedittextvalidator.SameValueValidator;
import com.andreabaccega.widget.FormEditText;
import com.fentenex.moovz.utility.MoovzPasswordValidator;

public class UserPasswordFragment extends Fragment {

    private static final String TAG = UserPasswordFragment.class.getSimpleName();
    private FormEditText mPassword1;
    private FormEditText mPassword2;
    private Button mContinue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_password, null);
        initUI(view);
        initButtons();
        return view;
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            // The activity menu's continue item runs through the same checks as the button.
            case R.id.menu_continue:
                mContinue.performClick();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void initUI(View view) {
        mPassword1 = (FormEditText) view.findViewById(R.id.password_pass1);
        mPassword2 = (FormEditText) view.findViewById(R.id.password_pass2);
        mContinue = (Button) view.findViewById(R.id.password_continue);

        mPassword1.setTypeface(MoovzBaseActivity.bold);
        mPassword2.setTypeface(MoovzBaseActivity.bold);

        // Both validators sit on the first field, so a mismatch error is shown on the first field,
        // not the second.
        mPassword1.addValidator(new MoovzPasswordValidator(getString(R.string.password_chars_length)));
        mPassword1.addValidator(new SameValueValidator(mPassword2, getString(R.string.password_not_identical)));
    }

    private void initButtons() {
        mContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The && skips checking the second field when the first fails, so in that case
                // only the first field's error appears.
                if (mPassword1.testValidity() && mPassword2.testValidity()) {
                    RegisterActivity.password = mPassword1.getText().toString();

                    ((RegisterActivity) getActivity()).changePagerProgressBy(1);

                    // Moves forward one page with animation, after the progress has been raised by
                    // one.
                    RegisterActivity.mJazzyViewPager.setCurrentItem(RegisterActivity.mJazzyViewPager.getCurrentItem() + 1, true);
                }
            }
        });
        mPassword2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing Done on the second field's keyboard submits like the button. Returning
                // false keeps the keyboard's default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mContinue.performClick();
                }
                return false;
            }
        });
        mPassword1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((RegisterActivity) getActivity()).changePagerProgress(2);
                // Any touch on either field sets the progress to 2. Returning false lets the touch
                // go on to focus the field and place the cursor.
                return false;
            }
        });
        mPassword2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((RegisterActivity) getActivity()).changePagerProgress(2);
                return false;
            }
        });
    }
}
