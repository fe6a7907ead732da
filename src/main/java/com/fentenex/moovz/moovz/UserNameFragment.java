/*
 * Collects the nickname for registration through a bold text field checked by a length validator
 * and a character validator. Continue, whether tapped, chosen from the options menu, or triggered
 * by the keyboard's Done action, runs both validators and, only if they pass, stores the text in
 * RegisterActivity.nickname and moves the pager one page ahead. Touching the field updates the
 * pager progress.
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

import com.andreabaccega.widget.FormEditText;
import com.fentenex.moovz.utility.MoovzNameCharsValidator;
import com.fentenex.moovz.utility.MoovzNameLengthValidator;

public class UserNameFragment extends Fragment {

	private static final String TAG = UserNameFragment.class.getSimpleName();

	private Button mContinue;
	private FormEditText mUserName;

	public UserNameFragment() {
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
		View rootView = inflater.inflate(R.layout.fragment_username, null);

		initUI(rootView);
		initButtons();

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
	public void onStop() {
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
                // The menu item reuses the button's click handler so validation is never skipped.
                mContinue.performClick();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

	private void initUI(View rootView){
		
		mUserName = (FormEditText)rootView.findViewById(R.id.username_name);
		mContinue = (Button)rootView.findViewById(R.id.username_continue);
		
		mUserName.setTypeface(MoovzBaseActivity.bold);
		// testValidity later runs both validators added here; each takes its error text from a
		// string resource.
		mUserName.addValidator(new MoovzNameLengthValidator(getString(R.string.username_chars_length)));
		mUserName.addValidator(new MoovzNameCharsValidator(getString(R.string.username_chars_validity)));
	}
	
	private void initButtons(){
		
		mContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When validation fails nothing is stored and the pager stays on this page.
				if(mUserName.testValidity())
				{
					// The text is stored exactly as typed once both validators accept it.
					RegisterActivity.nickname = mUserName.getText().toString();
					((RegisterActivity)getActivity()).changePagerProgressBy(1);
					RegisterActivity.mJazzyViewPager.setCurrentItem(RegisterActivity.mJazzyViewPager.getCurrentItem()+1, true);
				}
			}
		});

		mUserName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_DONE){
					// Done routes through the button so the keyboard path gets the same
					// validation.
					mContinue.performClick();
				}
				// Returning false leaves the editor's default handling of the action in place.
				return false;
			}
		});

		mUserName.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {

				((RegisterActivity)getActivity()).changePagerProgress(3);
				// Returning false lets the field still handle the touch, so focus and the keyboard
				// behave as usual.
				return false;
			}
		});
	}

}
