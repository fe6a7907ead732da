/*
 * Lets the user choose which genders and orientations they want to see, plus one trans preference,
 * and keeps those choices in a GenderOrientationList. onCreate runs initUI, which finds the views
 * and calls updateUI. updateUI rebuilds the list from the JSON stored under
 * "preffered_orientation_new" and ticks the matching toggles. Only after that does initButtons
 * attach the listeners, so the first load fires none of them. From then on, each orientation
 * toggle adds or removes a (gender, orientation, trans) entry in the shared list. Save stores the
 * list's JSON locally, sends it through mDataManager and closes the screen.
 */
package com.fentenex.moovz.moovz;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import air.com.interactech.moovz.R;

import com.fentenex.moovz.model.GenderOrientation;
import com.fentenex.moovz.model.GenderOrientationList;
import com.fentenex.moovz.model.SystemEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Takes the layout, typeface `regular`, mPreferenceManager and mDataManager from
 * MoovzBaseActivity. It receives SystemEvent objects through the event-bus subscription on
 * onMessageEvent.
 */
public class ProfileSettingsPreferencesActivity extends MoovzBaseActivity {

	private static final String TAG = ProfileSettingsPreferencesActivity.class.getSimpleName();

	// UI items
	private TextView mOrientationTitle;
	private TextView mOrientationSubTitle;
	private TextView mOrientationErrorText;

	/**
	 * Each gender toggle only shows or hides the layout that follows it; the toggles themselves
	 * never edit the list.
	 */
	private ToggleButton mMan;
	private LinearLayout mManLo;
	private ToggleButton mWoman;
	private LinearLayout mWomanLo;
	private ToggleButton mNonbinary;
	private LinearLayout mNonbinaryLo;

	/**
	 * The toggle-to-code mapping in updateUI and initButtons is 1 gay, 2 bisexual, 5 straight, 6
	 * lesbian, 7 otherwise, 8 pansexual and 9 asexual. Gender codes are 1 man, 2 woman and 3
	 * nonbinary. The two methods must use the same codes, or saved choices will reload onto the
	 * wrong toggles.
	 */
	private ToggleButton mManGay;
	private ToggleButton mManOtherwise;
	private ToggleButton mManBisexual;
	private ToggleButton mManPansexual;
	private ToggleButton mManStraight;
	private ToggleButton mManAsexual;

	private ToggleButton mWomanLesbian;
	private ToggleButton mWomanOtherwise;
	private ToggleButton mWomanBisexual;
	private ToggleButton mWomanPansexual;
	private ToggleButton mWomanStraight;
	private ToggleButton mWomanAsexual;

	private ToggleButton mNonbinaryBisexual;
	private ToggleButton mNonbinaryOtherwise;
	private ToggleButton mNonbinaryPansexual;
	private ToggleButton mNonbinaryAsexual;

	/**
	 * The checked button maps to mCurrentTrans: trans_including is 1, trans_only is 2 and
	 * trans_exclude is 3.
	 */
	private RadioGroup mTransRG;
	private RadioButton mTransOnly;
	private RadioButton mTransExclude;
	private RadioButton mTransInclude;

	private Button mSave;

	// work variables

	private GenderOrientationList mGenderOrientationList;
	/**
	 * JSON of the list as it stood after the last updateUI, used to tell whether the user changed it.
	 */
	private String mLoadedJson;
	/**
	 * Trans code attached to every entry added from now on: 1 including, 2 only, 3 excluding. Code
	 * 2 is set only inside setVisibility(false), never directly by the radio listener.
	 */
	private int mCurrentTrans;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profilesettingspreferences);
		
		this.initUI();
		this.initButtons();
		
		// initUI and initButtons run before this request, so views, list and listeners all exist
		// by the time any resulting event reaches onMessageEvent.
		mDataManager.requestProfileOrientation();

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
	protected void onResume() {
		super.onResume();
		// Sends on every resume, not just on creation, so returning from another screen counts as
		// a new screen view.
		this.googleAnalyticsSendScreen("/m/Settings/Preferences");
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_blank, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();

		// The home arrow is handled here and returns true to consume it. Any other item goes to
		// the base class.
		if (id == android.R.id.home) {

			this.onBackPressed();
			this.finish();
			return true;
		}

		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	@Subscribe(threadMode = ThreadMode.POSTING)
	public void onMessageEvent(SystemEvent event) {
		Log.w(TAG, "onMessageEvent " + event);
		switch (event.getEvent()) {
		// Event 42 rebuilds the list from the stored preference and re-syncs the toggles, unless
		// the user has already changed the choices; every
		// event, handled or not, is then passed on to the base class.
		case 42:
			// The JSON comparison treats the list as unedited while it serialises to the same text
			// as the snapshot taken at the end of updateUI. Any user edit that changes that text
			// blocks the reload and keeps the user's choices.
			if (mGenderOrientationList == null
					|| mGenderOrientationList.toJsonString().equals(mLoadedJson)) {
				this.updateUI();
			}
			break;

		default:
			// do nothing
		}

		// The base handler runs after the switch, so it also sees event 42 after the reload.
		super.onMessageEvent(event);
	}

	private void initUI() {

		// retrieve components

		mOrientationTitle = (TextView) findViewById(R.id.orientation_title);
		mOrientationErrorText = (TextView) findViewById(R.id.orientation_error_text);

		mMan = (ToggleButton) findViewById(R.id.gender_man);
		mManLo = (LinearLayout) findViewById(R.id.man_orientation_lo);

		mWoman = (ToggleButton) findViewById(R.id.gender_woman);
		mWomanLo = (LinearLayout) findViewById(R.id.woman_orientation_lo);

		mNonbinary = (ToggleButton) findViewById(R.id.gender_nonbinary);
		mNonbinaryLo = (LinearLayout) findViewById(R.id.nonbinary_orientation_lo);

		mManGay = (ToggleButton) findViewById(R.id.man_orientation_gay);
		mManOtherwise = (ToggleButton) findViewById(R.id.man_orientation_otherwise);
		mManBisexual = (ToggleButton) findViewById(R.id.man_orientation_bisexual);
		mManPansexual = (ToggleButton) findViewById(R.id.man_orientation_pansexual);
		mManStraight = (ToggleButton) findViewById(R.id.man_orientation_straight);
		mManAsexual = (ToggleButton) findViewById(R.id.man_orientation_asexual);

		mWomanLesbian = (ToggleButton) findViewById(R.id.woman_orientation_lesbian);
		mWomanOtherwise = (ToggleButton) findViewById(R.id.woman_orientation_otherwise);
		mWomanBisexual = (ToggleButton) findViewById(R.id.woman_orientation_bisexual);
		mWomanPansexual = (ToggleButton) findViewById(R.id.woman_orientation_pansexual);
		mWomanStraight = (ToggleButton) findViewById(R.id.woman_orientation_straight);
		mWomanAsexual = (ToggleButton) findViewById(R.id.woman_orientation_asexual);

		mNonbinaryBisexual = (ToggleButton) findViewById(R.id.nonbinary_orientation_bisexual);
		mNonbinaryOtherwise = (ToggleButton) findViewById(R.id.nonbinary_orientation_otherwise);
		mNonbinaryPansexual = (ToggleButton) findViewById(R.id.nonbinary_orientation_pansexual);
		mNonbinaryAsexual = (ToggleButton) findViewById(R.id.nonbinary_orientation_asexual);

		mTransRG = (RadioGroup) findViewById(R.id.trans_rg);
		mTransOnly = (RadioButton) findViewById(R.id.trans_only);
		mTransExclude = (RadioButton) findViewById(R.id.trans_exclude);
		mTransInclude = (RadioButton) findViewById(R.id.trans_including);

		mSave = (Button) findViewById(R.id.orientation_continue);

		// set the fonts

		mOrientationTitle.setTypeface(regular);
		mOrientationErrorText.setTypeface(regular);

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
		mTransInclude.setTypeface(regular);

		mSave.setTypeface(regular);

		// Runs before initButtons has attached listeners, so the setChecked and check calls inside
		// updateUI change only the views, not the list.
		this.updateUI();

	}

	private void updateUI() {

		// setup the genderOrientation list - one item per gender/orientation
		// if these already exist then initialise with them so state aligns

		String savedData = mPreferenceManager.getString("preffered_orientation_new", null);
		// The list is replaced on each call, so listeners always act on the newest instance
		// through this field. A null saved string is passed straight to the constructor on first
		// use.
		mGenderOrientationList = new GenderOrientationList(savedData);

		// updateUI only ever checks toggles, never unchecks them. A code that matches no case
		// leaves every toggle alone. For example, a woman entry with orientations [6, 9] ticks
		// Lesbian and Asexual.
		for (GenderOrientation genderOrientation : mGenderOrientationList.getGenderOrientations()) {
			int gender = genderOrientation.getGender();
			switch (gender) {
			// Man has no lesbian option, so code 6 is ignored here.
			case 1:
				for (int orientation : genderOrientation.getOrientations()) {
					switch (orientation) {
					case 1:
						this.mManGay.setChecked(true);
						break;
					case 2:
						this.mManBisexual.setChecked(true);
						break;
					case 5:
						this.mManStraight.setChecked(true);
						break;
					case 7:
						this.mManOtherwise.setChecked(true);
						break;
					case 8:
						this.mManPansexual.setChecked(true);
						break;
					case 9:
						this.mManAsexual.setChecked(true);
						break;
					}
				}
				break;
			// Woman uses 6 in place of the man's gay code 1, so code 1 is ignored here.
			case 2:
				for (int orientation : genderOrientation.getOrientations()) {
					switch (orientation) {
					case 6:
						this.mWomanLesbian.setChecked(true);
						break;
					case 2:
						this.mWomanBisexual.setChecked(true);
						break;
					case 5:
						this.mWomanStraight.setChecked(true);
						break;
					case 7:
						this.mWomanOtherwise.setChecked(true);
						break;
					case 8:
						this.mWomanPansexual.setChecked(true);
						break;
					case 9:
						this.mWomanAsexual.setChecked(true);
						break;
					}
				}
				break;
			// Nonbinary has only codes 2, 7, 8 and 9. Codes 1, 5 and 6 are ignored.
			case 3:
				for (int orientation : genderOrientation.getOrientations()) {
					switch (orientation) {
					case 2:
						this.mNonbinaryBisexual.setChecked(true);
						break;
					case 7:
						this.mNonbinaryOtherwise.setChecked(true);
						break;
					case 8:
						this.mNonbinaryPansexual.setChecked(true);
						break;
					case 9:
						this.mNonbinaryAsexual.setChecked(true);
						break;
					}
				}
				break;

			}
		}

		// trans gender
		// if exists in model then we use the first item. Assume that all other
		// values match

		int checkedTrans = R.id.trans_including; // set default to inclusive
		if (mGenderOrientationList != null && mGenderOrientationList.getGenderOrientations() != null
				&& mGenderOrientationList.getGenderOrientations().size() > 0) {
			mCurrentTrans = mGenderOrientationList.getGenderOrientations().get(0).getTrans();
			// The default branch comes first but still only catches values other than 2 and 3. For
			// example, trans 1 or 0 keeps trans_including checked and re-enables the gender
			// toggles.
			switch (mCurrentTrans) {
			default:
				this.setVisibility(true);
				break;
			case 3:
				checkedTrans = R.id.trans_exclude;
				this.setVisibility(true);
				break;
			// Trans-only clears and disables all three gender toggles. setVisibility(false) also
			// sets mCurrentTrans to 2 again.
			case 2:
				checkedTrans = R.id.trans_only;
				this.setVisibility(false);
				break;
			}
		} else {
			// nothing stored yet - default to including
			mCurrentTrans = 1;
		}
		// On a later reload the radio listener is attached, so this call can fire it and pass
		// mCurrentTrans to the list.
		mTransRG.check(checkedTrans);

		// Runs after the toggles are set, so woman entries it removes are already gone before the
		// snapshot below.
		this.setGenderConstraints();

		// The snapshot is taken last, so removals made by setGenderConstraints count as loaded
		// state, not as user edits, in the event 42 check.
		mLoadedJson = mGenderOrientationList.toJsonString();

	}

	private void initButtons() {

		// Hiding a layout does not uncheck its orientation toggles, so their entries stay in the
		// list.
		mMan.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mManLo.setVisibility(View.VISIBLE);
				} else {
					mManLo.setVisibility(View.GONE);
				}
			}
		});

		mWoman.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mWomanLo.setVisibility(View.VISIBLE);
				} else {
					mWomanLo.setVisibility(View.GONE);
				}
			}
		});

		mNonbinary.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mNonbinaryLo.setVisibility(View.VISIBLE);
				} else {
					mNonbinaryLo.setVisibility(View.GONE);
				}
			}
		});

		// This pattern repeats for every orientation toggle. Checking adds (gender, orientation,
		// mCurrentTrans) using the trans code current at that moment. Unchecking removes the pair,
		// whatever trans code it was added with.
		mManGay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mGenderOrientationList.addGenderOrientation(1, 1,
							mCurrentTrans);
				} else {
					mGenderOrientationList.removeGenderOrientation(1, 1);
				}
			}
		});

		mManOtherwise.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mGenderOrientationList.addGenderOrientation(1, 7,
							mCurrentTrans);
				} else {
					mGenderOrientationList.removeGenderOrientation(1,
							7);
				}
			}
		});

		mManBisexual.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mGenderOrientationList.addGenderOrientation(1, 2,
							mCurrentTrans);
				} else {
					mGenderOrientationList.removeGenderOrientation(1,
							2);
				}
			}
		});

		mManPansexual.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mGenderOrientationList.addGenderOrientation(1, 8,
							mCurrentTrans);
				} else {
					mGenderOrientationList.removeGenderOrientation(1,
							8);
				}
			}
		});

		mManStraight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mGenderOrientationList.addGenderOrientation(1, 5,
							mCurrentTrans);
				} else {
					mGenderOrientationList.removeGenderOrientation(1,
							5);
				}
			}
		});

		mManAsexual.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mGenderOrientationList.addGenderOrientation(1, 9,
							mCurrentTrans);
				} else {
					mGenderOrientationList.removeGenderOrientation(1,
							9);
				}
			}
		});

		mWomanLesbian.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mGenderOrientationList.addGenderOrientation(2, 6,
							mCurrentTrans);
				} else {
					mGenderOrientationList.removeGenderOrientation(2,
							6);
				}
			}
		});

		mWomanOtherwise.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mGenderOrientationList.addGenderOrientation(2,
							7, mCurrentTrans);
				} else {
					mGenderOrientationList.removeGenderOrientation(2,
							7);
				}
			}
		});

		mWomanBisexual.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mGenderOrientationList.addGenderOrientation(2, 2,
							mCurrentTrans);
				} else {
					mGenderOrientationList.removeGenderOrientation(2,
							2);
				}
			}
		});

		mWomanPansexual.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mGenderOrientationList.addGenderOrientation(2,
							8, mCurrentTrans);
				} else {
					mGenderOrientationList.removeGenderOrientation(2,
							8);
				}
			}
		});

		mWomanStraight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mGenderOrientationList.addGenderOrientation(2, 5,
							mCurrentTrans);
				} else {
					mGenderOrientationList.removeGenderOrientation(2,
							5);
				}
			}
		});

		mWomanAsexual.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mGenderOrientationList.addGenderOrientation(2, 9,
							mCurrentTrans);
				} else {
					mGenderOrientationList.removeGenderOrientation(2,
							9);
				}
			}
		});

		mNonbinaryBisexual.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mGenderOrientationList.addGenderOrientation(3,
							2, mCurrentTrans);
				} else {
					mGenderOrientationList.removeGenderOrientation(3,
							2);
				}
			}
		});

		mNonbinaryOtherwise.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mGenderOrientationList.addGenderOrientation(3,
							7, mCurrentTrans);
				} else {
					mGenderOrientationList.removeGenderOrientation(3,
							7);
				}
			}
		});

		mNonbinaryPansexual.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mGenderOrientationList.addGenderOrientation(3,
							8, mCurrentTrans);
				} else {
					mGenderOrientationList.removeGenderOrientation(3,
							8);
				}
			}
		});

		mNonbinaryAsexual.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mGenderOrientationList.addGenderOrientation(3,
							9, mCurrentTrans);
				} else {
					mGenderOrientationList.removeGenderOrientation(3,
							9);
				}
			}
		});

		mTransRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			// Returns false only when checkedId names a RadioButton that is not checked. A cleared
			// group (NO_ID), or an id that is not a RadioButton, passes as true.
			private boolean isChecked(RadioGroup group, int resId) {
				if (resId == View.NO_ID) {
					return true;
				} else {
					View b = group.findViewById(resId);
					if (b instanceof RadioButton) {
						return ((RadioButton) b).isChecked();
					} else {
						return true;
					}
				}
			}

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// With NO_ID none of the branches below match, so the list is simply set again to
				// the unchanged mCurrentTrans.
				if (!this.isChecked(group, checkedId))
					return;
				if (checkedId == R.id.trans_including) {
					mCurrentTrans = 1;
					setVisibility(true);
				} else if (checkedId == R.id.trans_only) {

					// setVisibility(false) sets mCurrentTrans to 2 and must run before
					// setTransSelection below. Otherwise the list would get the previous code.
					setVisibility(false);
				} else if (checkedId == R.id.trans_exclude) {
					mCurrentTrans = 3;
					setVisibility(true);
				}
				// Runs after each branch so the list matches the code the branch just chose. For
				// example, picking Exclude sets 3, then passes 3.
				mGenderOrientationList.setTransSelection(mCurrentTrans);
			}
		});

		// click on save stores the choices and closes the screen

		mSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The analytics event is sent on every tap, even when validation below fails and
				// nothing is saved.
				googleAnalyticsSendEvent("Settings", "Orientation", null);

				// ensure that if trans only then no others
				if (mCurrentTrans == 2) {
					// Runs before the validity check and before serialising, so both see the
					// trans-only form of the list.
					mGenderOrientationList.setTransOnly();
				}

				// A valid list is written under the same key updateUI reads, so reopening the
				// screen shows these choices. The same JSON goes to the server before the screen
				// finishes.
				if (mGenderOrientationList != null && mGenderOrientationList.isValid()) {
					// store the gender and orientation set as refs for later

					mPreferenceManager.setString("preffered_orientation_new",
							mGenderOrientationList.toJsonString());

					// update server with these choices

					mDataManager.requestProfileUpdateOrientationPreferences(mGenderOrientationList.toJsonString());

					// close this screen

					finish();

				} else {
					// An invalid list shows the error text and keeps the screen open with the
					// user's choices untouched. Nothing in the shown code hides the text again.
					mOrientationErrorText.setVisibility(View.VISIBLE);
				}

			}
		});

	}

	/**
	 * true re-enables the three gender toggles. false sets mCurrentTrans to 2, then unchecks and
	 * disables them. Once listeners are attached, unchecking also hides each orientation layout.
	 */
	private void setVisibility(boolean enabled) {

		if (enabled) {
			mMan.setEnabled(true);
			mWoman.setEnabled(true);
			mNonbinary.setEnabled(true);
			// Repeats the check from setGenderConstraints so that re-enabling the toggles does not
			// release Woman. Defaults are not trans, gender 1 and orientation 1. For example,
			// trans false, gender 1 and orientation 5 keep Woman disabled.
			if (!mPreferenceManager.getBoolean("my_trans", false)
					&& mPreferenceManager.getInt("my_gender", 1) == 1
					&& mPreferenceManager.getInt("my_orientation", 1) != 1) {
				mWoman.setEnabled(false);
			}
		} else {
			// The false branch is the only place that assigns code 2. Both updateUI and the
			// trans_only radio choice depend on it.
			mCurrentTrans = 2;
			mMan.setChecked(false);
			mMan.setEnabled(false);
			mWoman.setChecked(false);
			mWoman.setEnabled(false);
			mNonbinary.setChecked(false);
			mNonbinary.setEnabled(false);
		}
	}

	/**
	 * With stored values trans false, gender 1 and orientation 5, Woman is disabled and every
	 * gender 2 entry is dropped from the list. Gender 1 with orientation 1 leaves everything
	 * enabled. This runs only from updateUI.
	 */
	private void setGenderConstraints() {
		// if cis-gender man and not gay, women cannot be chosen

		if (!mPreferenceManager.getBoolean("my_trans", false)
				&& mPreferenceManager.getInt("my_gender", 1) == 1
				&& mPreferenceManager.getInt("my_orientation", 1) != 1) {
			mWoman.setEnabled(false);
			// Only the list is edited here, so woman toggles ticked earlier in updateUI stay
			// checked while disabled.
			mGenderOrientationList.removeGender(2);
		}
	}

}
