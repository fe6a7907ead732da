/*
 * Runs one step of a paged flow in which the user picks a gender and can mark a trans checkbox.
 * The three gender buttons act as a radio group that can also be cleared. Continue writes the
 * choice into static fields of FacebookRegistrationActivity, sends analytics events and moves the
 * host's shared pager forward one page. onCreateView must call initUI before initButtons, because
 * the listeners read the view fields that initUI fills. The options-menu item replays a Continue
 * click, so both paths follow the same rules.
 */
package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class UserFBGenderFragment extends Fragment {

	private static final String TAG = UserFBGenderFragment.class.getSimpleName();

	// Member Fields
	private Button mMale, mFemale, mNonBinary, mContinue;
	private CheckBox mTransCB;
	private TextView mTransDisclaimer, mGenderTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without this call the fragment would not receive onOptionsItemSelected for the
		// menu_continue item.
		setHasOptionsMenu(true);
		// Inflating with a null parent means the layout params of the XML root are not resolved
		// against container.
		View v = inflater.inflate(R.layout.fragment_usergender, null);
		initUI(v);
		initButtons();
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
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
		switch (item.getItemId()) {
			case R.id.menu_continue:
				// Goes through the Continue listener, so nothing happens from the menu unless a
				// gender is selected.
				mContinue.performClick();
				return true;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void initUI(View v) {
		mMale = (Button) v.findViewById(R.id.usergender_male);
		mFemale = (Button) v.findViewById(R.id.usergender_female);
		mNonBinary = (Button) v.findViewById(R.id.usergender_nonbinary);
		mTransCB = (CheckBox)v.findViewById(R.id.usergender_trans_cb);
		mTransDisclaimer = (TextView)v.findViewById(R.id.usergender_trans_disclaimer);
		mGenderTitle = (TextView)v.findViewById(R.id.usergender_title);
		mContinue = (Button) v.findViewById(R.id.usergender_continue);
		mMale.setTypeface(MoovzBaseActivity.bold);
		mFemale.setTypeface(MoovzBaseActivity.bold);
		mNonBinary.setTypeface(MoovzBaseActivity.bold);
		mGenderTitle.setTypeface(MoovzBaseActivity.regular);
		mTransDisclaimer.setTypeface(MoovzBaseActivity.regular);
	}
	
	private void initButtons() {
		mMale.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A click on the selected button clears it and leaves none selected. A click on an
				// unselected button selects it and clears the other two, so at most one of the
				// three is ever selected.
				if (mMale.isSelected()){
					mMale.setSelected(false);
				} else {
					mMale.setSelected(true);
					mFemale.setSelected(false);
					mNonBinary.setSelected(false);
				}
			}
		});
		
		mFemale.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mFemale.isSelected()){
					mFemale.setSelected(false);
				} else {
					mMale.setSelected(false);
					mFemale.setSelected(true);
					mNonBinary.setSelected(false);
				}
			}
		});
		
		mNonBinary.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mNonBinary.isSelected()){
					mNonBinary.setSelected(false);
				} else {
					mMale.setSelected(false);
					mFemale.setSelected(false);
					mNonBinary.setSelected(true);
				}
			}
		});
		
		// Tapping the disclaimer text toggles the checkbox as if the box itself had been tapped.
		mTransDisclaimer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mTransCB.performClick();
			}
		});
		
		mContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With no gender selected, Continue does nothing and gives no feedback.
				if (mMale.isSelected() || mFemale.isSelected() || mNonBinary.isSelected()){
					// Checks male, then female; the outer guard means the else branch is
					// non-binary. For example, with female selected, mGender becomes 2 and the
					// event label is "woman".
					if (mMale.isSelected()){
						FacebookRegistrationActivity.mGender = 1;
						((MoovzBaseActivity)getActivity()).googleAnalyticsSendEvent("User", "Gender", "man");
					} else if (mFemale.isSelected()) {
						FacebookRegistrationActivity.mGender = 2;
						((MoovzBaseActivity)getActivity()).googleAnalyticsSendEvent("User", "Gender", "woman");
					} else {
						FacebookRegistrationActivity.mGender = 3;
						((MoovzBaseActivity)getActivity()).googleAnalyticsSendEvent("User", "Gender", "non-binary");
					}
					// The trans flag is stored separately from the gender code, and the analytics
					// value is 1 when checked and 0 when unchecked.
					FacebookRegistrationActivity.isTrans = mTransCB.isChecked();
					((MoovzBaseActivity)getActivity()).googleAnalyticsSendEvent("User", "Gender", "Trans", mTransCB.isChecked() ? (long)1 : (long)0);
					((FacebookRegistrationActivity)getActivity()).changePagerProgressBy(1);
					// Advances to the next page with a smooth scroll, using the static pager held
					// by the host activity.
					FacebookRegistrationActivity.mJazzyViewPager.setCurrentItem(FacebookRegistrationActivity.mJazzyViewPager.getCurrentItem() + 1, true);
				}
			}
		});
	}
}
