/*
 * Lets the user pick one sexual orientation during registration and then submits the whole
 * registration. When the pager makes the page visible, setUserVisibleHint shows or hides
 * orientation buttons based on RegisterActivity.mGender. Each button's listener makes it the
 * single selected choice, records its code in mType and reveals the register button. Tapping
 * register sends the data gathered on earlier pages, held in static fields of RegisterActivity,
 * together with mType, through MoovzBaseActivity.mDataManager. The outcome returns as a
 * SystemEvent on EventBus, received only between onStart and onStop, and either opens the next
 * activity or lets the user retry.
 */
package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dx.dxloadingbutton.lib.LoadingButton;
import com.fentenex.moovz.model.SystemEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserOrientationFragment extends Fragment {

    private static final String TAG = UserOrientationFragment.class.getSimpleName();
    private TextView mOrientationTitle;
    private Button mGay;
    private Button mLesbian;
    private Button mBisexual;
    private Button mPansexual;
    private Button mAsexual;
    private Button mStraight;
    private Button mOtherwise;
    /**
     * Register button. It is visible only while an orientation button is selected, and it is
     * unclickable from submission until a failure event makes it clickable again.
     */
    private LoadingButton mRegister;
    /**
     * Orientation code sent with the registration, as the listeners assign it: 1 gay, 6 lesbian, 2
     * bisexual, 8 pansexual, 9 asexual, 5 straight, 7 otherwise. It starts at 0 and keeps its last
     * value after a deselect, so the register button's visibility, not mType, shows whether a
     * choice is current.
     */
    private int mType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks the host to call onCreateOptionsMenu, so this page can replace the activity's menu
        // with its own.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Inflated without a parent, so the root's layout parameters are not resolved against the
        // container; the fragment manager attaches the view itself.
        View view = inflater.inflate(R.layout.fragment_userorientation, null);
        // initUI must run first because initButtons attaches listeners to the fields it fills.
        initUI(view);
        initButtons();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration results are delivered here only while the fragment is started; onStop
        // removes the subscription.
        EventBus.getDefault().register(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The pager calls this when the page's visibility changes. The button fields are set in
        // onCreateView, so this branch relies on the view already existing. Only gender codes 1, 2
        // and 3 change anything; any other value leaves the buttons as they were.
        if(isVisibleToUser) {
            // Show only the orientations that fit the chosen gender
            switch (RegisterActivity.mGender) {
                // Gender 1 hides only lesbian, gender 2 hides only gay, and gender 3 hides gay,
                // lesbian and straight.
                case 1:
                    mGay.setVisibility(View.VISIBLE);
                    mLesbian.setVisibility(View.GONE);
                    mBisexual.setVisibility(View.VISIBLE);
                    mPansexual.setVisibility(View.VISIBLE);
                    mAsexual.setVisibility(View.VISIBLE);
                    mStraight.setVisibility(View.VISIBLE);
                    mOtherwise.setVisibility(View.VISIBLE);
                    // Runs after the visibility changes so the GONE check sees the new state. For
                    // example, with mGender 3 and straight selected, straight is deselected and
                    // register is hidden, so a choice the user can no longer see cannot be
                    // submitted.
                    clearHiddenSelection(mGay, mLesbian, mStraight);
                    break;
                case 2:
                    mGay.setVisibility(View.GONE);
                    mLesbian.setVisibility(View.VISIBLE);
                    mBisexual.setVisibility(View.VISIBLE);
                    mPansexual.setVisibility(View.VISIBLE);
                    mAsexual.setVisibility(View.VISIBLE);
                    mStraight.setVisibility(View.VISIBLE);
                    mOtherwise.setVisibility(View.VISIBLE);
                    clearHiddenSelection(mGay, mLesbian, mStraight);
                    break;
                case 3:
                    mGay.setVisibility(View.GONE);
                    mLesbian.setVisibility(View.GONE);
                    mBisexual.setVisibility(View.VISIBLE);
                    mPansexual.setVisibility(View.VISIBLE);
                    mAsexual.setVisibility(View.VISIBLE);
                    mStraight.setVisibility(View.GONE);
                    mOtherwise.setVisibility(View.VISIBLE);
                    clearHiddenSelection(mGay, mLesbian, mStraight);
                    break;
            }
        }
    }

    @Override
    public void onStop() {
        // Pairs with the register call in onStart. No further events reach the fragment once it
        // stops.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops any items already in the shared menu, so this page shows only
        // menu_blank's items.
        menu.clear();
        inflater.inflate(R.menu.menu_blank, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on the posting thread. EventBus allows the cancelEventDelivery call at the end only in
     * POSTING mode.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(final SystemEvent event) {

        short tempEvent = event.getEvent();

        // Code 1 is the success case, which the log names SIGNIN_SUCCESS, and code 6 is the
        // failure case. Any other code is ignored here but is still cancelled below.
        switch (tempEvent) {
            case 1:
                Log.e(TAG, "SIGNIN_SUCCESS");
                ((MoovzBaseActivity) getActivity()).googleAnalyticsSendEvent("Register", "let me in", "Success");
                mRegister.loadingSuccessful();

                // Reuses the intent that started the registration screen, so its existing extras
                // travel on; setClass only changes the target.
                Intent intent = getActivity().getIntent();
                // With an invite ID the user goes to FirstTimeInviteActivity, otherwise to
                // MainActivity. The four extras below are copied either way, so the next screen
                // receives the invite, feed item, profile and hashtag values.
                if (!TextUtils.isEmpty(((RegisterActivity) getActivity()).mInviteID)) {
                    intent.setClass(getActivity(), FirstTimeInviteActivity.class);
                } else {
                    intent.setClass(getActivity(), MainActivity.class);
                }
                intent.putExtra("inviteID", ((RegisterActivity) getActivity()).mInviteID);
                intent.putExtra("feeditemID", ((RegisterActivity) getActivity()).mFeedItemID);
                intent.putExtra("profileID", ((RegisterActivity) getActivity()).mProfileID);
                intent.putExtra("hashtag", ((RegisterActivity) getActivity()).mHashtag);

                // NEW_TASK with CLEAR_TASK removes the registration activities from the task, so
                // Back from the new screen does not return here.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

                // Unsubscribes at once because the activity is finishing, and no later event
                // should reach this fragment.
                EventBus.getDefault().unregister(this);
                getActivity().finish();
                break;
            case 6:
                ((MoovzBaseActivity) getActivity()).googleAnalyticsSendEvent("Register", "let me in", "Fail");
                // Ends the spinner in its failed state and restores the click that the register
                // listener disabled, so the user can try again.
                mRegister.loadingFailed();
                mRegister.setClickable(true);

                // Only enum value 14 gets a dialog, whose text says no new account can be created
                // and asks the user to email support. Other failure values only reset the button.
                if (event.getEnumValue() == 14) {
                    ((MoovzBaseActivity) getActivity()).showGeneralErrorDialog(getString(R.string.you_cant_create_new_account), getString(R.string.send_email_to_support), 0);
                }
                break;
        }
        // Stops lower-priority subscribers from also receiving this event. It runs for every code,
        // handled or not.
        EventBus.getDefault().cancelEventDelivery(event);
    }

    /**
     * Deselects each given button that is both hidden and selected, and hides register when it
     * does. Visible buttons and hidden unselected ones are left alone.
     */
    private void clearHiddenSelection(Button... buttons) {
        for (Button button : buttons) {
            if (button.getVisibility() == View.GONE && button.isSelected()) {
                button.setSelected(false);
                mRegister.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds the views and applies the typefaces held statically on MoovzBaseActivity: regular for
     * the title, bold for every button.
     */
    private void initUI(View view) {
        mOrientationTitle = (TextView) view.findViewById(R.id.userorientation_title);
        mGay = (Button) view.findViewById(R.id.userorientation_gay);
        mLesbian = (Button) view.findViewById(R.id.userorientation_lesbian);
        mBisexual = (Button) view.findViewById(R.id.userorientation_bisexual);
        mPansexual = (Button) view.findViewById(R.id.userorientation_pansexual);
        mAsexual = (Button) view.findViewById(R.id.userorientation_asexual);
        mStraight = (Button) view.findViewById(R.id.userorientation_straight);
        mOtherwise = (Button) view.findViewById(R.id.userorientation_otherwise);
        mRegister = (LoadingButton) view.findViewById(R.id.userorientation_continue);

        mOrientationTitle.setTypeface(MoovzBaseActivity.regular);
        mGay.setTypeface(MoovzBaseActivity.bold);
        mLesbian.setTypeface(MoovzBaseActivity.bold);
        mBisexual.setTypeface(MoovzBaseActivity.bold);
        mPansexual.setTypeface(MoovzBaseActivity.bold);
        mAsexual.setTypeface(MoovzBaseActivity.bold);
        mStraight.setTypeface(MoovzBaseActivity.bold);
        mOtherwise.setTypeface(MoovzBaseActivity.bold);
        mRegister.setTypeface(MoovzBaseActivity.bold);

    }

    private void initButtons() {
        // All seven listeners follow one pattern. Tapping the selected button deselects it and
        // hides register. Tapping any other button records its code in mType, selects it alone and
        // shows register, so at most one button is ever selected.
        mGay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mGay.isSelected()) {
                    mGay.setSelected(false);
                    mRegister.setVisibility(View.GONE);
                } else {
                    mType = 1;
                    mGay.setSelected(true);
                    mLesbian.setSelected(false);
                    mBisexual.setSelected(false);
                    mPansexual.setSelected(false);
                    mAsexual.setSelected(false);
                    mStraight.setSelected(false);
                    mOtherwise.setSelected(false);
                    mRegister.setVisibility(View.VISIBLE);
                }
            }
        });
        mLesbian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLesbian.isSelected()) {
                    mLesbian.setSelected(false);
                    mRegister.setVisibility(View.GONE);
                } else {
                    mType = 6;
                    mGay.setSelected(false);
                    mLesbian.setSelected(true);
                    mBisexual.setSelected(false);
                    mPansexual.setSelected(false);
                    mAsexual.setSelected(false);
                    mStraight.setSelected(false);
                    mOtherwise.setSelected(false);
                    mRegister.setVisibility(View.VISIBLE);
                }
            }
        });
        mBisexual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBisexual.isSelected()) {
                    mBisexual.setSelected(false);
                    mRegister.setVisibility(View.GONE);
                } else {
                    mType = 2;
                    mGay.setSelected(false);
                    mLesbian.setSelected(false);
                    mBisexual.setSelected(true);
                    mPansexual.setSelected(false);
                    mAsexual.setSelected(false);
                    mStraight.setSelected(false);
                    mOtherwise.setSelected(false);
                    mRegister.setVisibility(View.VISIBLE);
                }
            }
        });
        mPansexual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPansexual.isSelected()) {
                    mPansexual.setSelected(false);
                    mRegister.setVisibility(View.GONE);
                } else {
                    mType = 8;
                    mGay.setSelected(false);
                    mLesbian.setSelected(false);
                    mBisexual.setSelected(false);
                    mPansexual.setSelected(true);
                    mAsexual.setSelected(false);
                    mStraight.setSelected(false);
                    mOtherwise.setSelected(false);
                    mRegister.setVisibility(View.VISIBLE);
                }
            }
        });
        mAsexual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAsexual.isSelected()) {
                    mAsexual.setSelected(false);
                    mRegister.setVisibility(View.GONE);
                } else {
                    mType = 9;
                    mGay.setSelected(false);
                    mLesbian.setSelected(false);
                    mBisexual.setSelected(false);
                    mPansexual.setSelected(false);
                    mAsexual.setSelected(true);
                    mStraight.setSelected(false);
                    mOtherwise.setSelected(false);
                    mRegister.setVisibility(View.VISIBLE);
                }
            }
        });
        mStraight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mStraight.isSelected()) {
                    mStraight.setSelected(false);
                    mRegister.setVisibility(View.GONE);
                } else {
                    mType = 5;
                    mGay.setSelected(false);
                    mLesbian.setSelected(false);
                    mBisexual.setSelected(false);
                    mPansexual.setSelected(false);
                    mAsexual.setSelected(false);
                    mStraight.setSelected(true);
                    mOtherwise.setSelected(false);
                    mRegister.setVisibility(View.VISIBLE);
                }
            }
        });
        mOtherwise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOtherwise.isSelected()) {
                    mOtherwise.setSelected(false);
                    mRegister.setVisibility(View.GONE);
                } else {
                    mType = 7;
                    mGay.setSelected(false);
                    mLesbian.setSelected(false);
                    mBisexual.setSelected(false);
                    mPansexual.setSelected(false);
                    mAsexual.setSelected(false);
                    mStraight.setSelected(false);
                    mOtherwise.setSelected(true);
                    mRegister.setVisibility(View.VISIBLE);
                }
            }
        });
        mRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Starts the spinner before the request; onMessageEvent ends it as success or
                // failure.
                mRegister.startLoading();

                // Logs the chosen orientation to analytics. A value outside the seven codes, such
                // as the initial 0, logs nothing.
                switch (mType) {
                    case 1:
                        ((MoovzBaseActivity) getActivity()).googleAnalyticsSendEvent("User", "Orientation", "gay");
                        break;
                    case 6:
                        ((MoovzBaseActivity) getActivity()).googleAnalyticsSendEvent("User", "Orientation", "lesbian");
                        break;
                    case 2:
                        ((MoovzBaseActivity) getActivity()).googleAnalyticsSendEvent("User", "Orientation", "bisexual");
                        break;
                    case 8:
                        ((MoovzBaseActivity) getActivity()).googleAnalyticsSendEvent("User", "Orientation", "pansexual");
                        break;
                    case 9:
                        ((MoovzBaseActivity) getActivity()).googleAnalyticsSendEvent("User", "Orientation", "asexual");
                        break;
                    case 5:
                        ((MoovzBaseActivity) getActivity()).googleAnalyticsSendEvent("User", "Orientation", "straight");
                        break;
                    case 7:
                        ((MoovzBaseActivity) getActivity()).googleAnalyticsSendEvent("User", "Orientation", "otherwise");
                        break;
                }

                // Sends the registration built from the earlier pages' static fields, the gender,
                // this page's mType and a fixed -1 argument.
                MoovzBaseActivity.mDataManager.requestRegister(RegisterActivity.email,
                        RegisterActivity.nickname,
                        RegisterActivity.password,
                        RegisterActivity.countryCode,
                        RegisterActivity.city,
                        RegisterActivity.captchaText,
                        RegisterActivity.captchaSecret,
                        RegisterActivity.mGender,
                        mType,
                        RegisterActivity.isTrans,
                        -1,
                        RegisterActivity.birthday);

                // Blocks repeat taps while the request is pending; the failure branch of
                // onMessageEvent makes the button clickable again.
                mRegister.setClickable(false);
                // Saves the gender under "my_gender" as soon as the request is sent, before its
                // result is known.
                MoovzBaseActivity.mPreferenceManager.setInt("my_gender", RegisterActivity.mGender);
            }
        });
    }
}
