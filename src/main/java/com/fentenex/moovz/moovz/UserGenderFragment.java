/*
 * Collects the user's gender on one page of the registration pager. Male, female and non-binary
 * buttons act as a single-choice group, and the trans checkbox can also be toggled by tapping its
 * disclaimer text. The continue button, or the menu_continue item, writes the choice and checkbox
 * state into RegisterActivity's static fields, reports them to analytics and moves the pager
 * forward one page. With nothing chosen, it does nothing.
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

public class UserGenderFragment extends Fragment
{
    private static final String TAG = UserGenderFragment.class.getSimpleName();

    // UI
    private TextView mGenderTitle, mTransDisclaimer;
    private Button mMale, mFemale, mNonBinary, mContinue;
    private CheckBox mTransCB;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Without this, onOptionsItemSelected below would not be called for menu items.
        setHasOptionsMenu(true);
        View fragment = inflater.inflate(R.layout.fragment_usergender, null);

        initUI(fragment);
        initButtons();

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart()
    {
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
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_continue:
                // The menu item runs the same checks and navigation as the continue button instead
                // of duplicating them.
                mContinue.performClick();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void initUI(View fragment)
    {
        mMale = (Button)fragment.findViewById(R.id.usergender_male);
        mFemale = (Button)fragment.findViewById(R.id.usergender_female);
        mNonBinary = (Button)fragment.findViewById(R.id.usergender_nonbinary);
        mTransCB = (CheckBox)fragment.findViewById(R.id.usergender_trans_cb);
        mTransDisclaimer = (TextView)fragment.findViewById(R.id.usergender_trans_disclaimer);
        mGenderTitle = (TextView)fragment.findViewById(R.id.usergender_title);
        mContinue = (Button)fragment.findViewById(R.id.usergender_continue);

        // Fonts
        mMale.setTypeface(MoovzBaseActivity.bold);
        mFemale.setTypeface(MoovzBaseActivity.bold);
        mNonBinary.setTypeface(MoovzBaseActivity.bold);
        mGenderTitle.setTypeface(MoovzBaseActivity.regular);
        mTransDisclaimer.setTypeface(MoovzBaseActivity.regular);
    }

    /**
     * Each gender handler either deselects its own button, or selects it and deselects the other
     * two. So at most one is selected, and tapping the selected one again leaves none.
     */
    private void initButtons()
    {
        mMale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mMale.isSelected())
                {
                    mMale.setSelected(false);
                }
                else
                {
                    mMale.setSelected(true);
                    mFemale.setSelected(false);
                    mNonBinary.setSelected(false);
                }
            }
        });

        mFemale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mFemale.isSelected())
                {
                    mFemale.setSelected(false);
                }
                else
                {
                    mMale.setSelected(false);
                    mFemale.setSelected(true);
                    mNonBinary.setSelected(false);
                }
            }
        });

        mNonBinary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mNonBinary.isSelected())
                {
                    mNonBinary.setSelected(false);
                }
                else
                {
                    mMale.setSelected(false);
                    mFemale.setSelected(false);
                    mNonBinary.setSelected(true);
                }
            }
        });

        mTransDisclaimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // performClick toggles the checkbox as a direct tap would, including any listeners
                // on it.
                mTransCB.performClick();
            }
        });

        mContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no gender selected the tap is ignored, so the page cannot be left without a
                // choice.
                if(mMale.isSelected() || mFemale.isSelected() || mNonBinary.isSelected())
                {
                    if(mMale.isSelected())
                    {
                        // Gender codes are stored for later pages: 1 for male, 2 for female and 3
                        // for non-binary, matching the analytics labels sent with each.
                        RegisterActivity.mGender = 1;
                        ((MoovzBaseActivity)getActivity()).googleAnalyticsSendEvent("User", "Gender", "man");
                    }
                    else if(mFemale.isSelected())
                    {
                        RegisterActivity.mGender = 2;
                        ((MoovzBaseActivity)getActivity()).googleAnalyticsSendEvent("User", "Gender", "woman");
                    }
                    else
                    {
                        RegisterActivity.mGender = 3;
                        ((MoovzBaseActivity)getActivity()).googleAnalyticsSendEvent("User", "Gender", "non-binary");
                    }

                    // The trans flag is stored for any of the three genders and reported as 1 or 0
                    // in the analytics event value.
                    RegisterActivity.isTrans = mTransCB.isChecked();
                    ((MoovzBaseActivity)getActivity()).googleAnalyticsSendEvent("User", "Gender", "Trans", mTransCB.isChecked() ? 1L : 0L);
                    ((RegisterActivity)getActivity()).changePagerProgressBy(1);
                    // Moves one page forward with a smooth scroll, after the progress bar has been
                    // advanced by one step.
                    RegisterActivity.mJazzyViewPager.setCurrentItem(RegisterActivity.mJazzyViewPager.getCurrentItem() + 1, true);
                }
            }
        });
    }

}
