/*
 * Lets a user who is registering through Facebook pick one orientation, then submits the
 * registration and reacts to its outcome. The seven choice buttons act as a single-choice group.
 * Picking one stores its code in mType and shows the register button, and tapping the picked one
 * again hides that button. Each time the page becomes visible, the gender held in
 * FacebookRegistrationActivity decides which choices are shown. The register button sends the
 * request through the shared data manager, and the result arrives as a SystemEvent on EventBus,
 * which is received only between onStart and onStop.
 */
package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dx.dxloadingbutton.lib.LoadingButton;
import com.fentenex.moovz.model.SystemEvent;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserFBOrientationFragment extends Fragment
{
    private static final String TAG = UserFBOrientationFragment.class.getSimpleName();
    /**
     * Orientation code sent with the registration and used for the analytics label. It is 1, 2, 5,
     * 6, 7, 8 or 9 depending on the button last picked, and 0 until a first pick. It is not reset
     * when a button is deselected, but the register button is hidden then, so the stale value
     * cannot be submitted.
     */
    private int mType;

    // UI
    private TextView mOrientationTitle;
    /**
     * Their selected state marks the current pick. At most one is selected at a time, because each
     * click handler clears the other six.
     */
    private Button mGay, mLesbian, mBisexual, mPansexual, mAsexual, mStraight, mOtherwise;
    /**
     * Shown only while a choice is selected. It also plays the loading, failure and cancel
     * animations during the request.
     */
    private LoadingButton mRegister;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed so that onCreateOptionsMenu is called and can replace the host's menu with the
        // blank one.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        setHasOptionsMenu(true);
        View fragment = inflater.inflate(R.layout.fragment_userorientation, null);

        // initUI must run first, because initButtons and setUserVisibleHint use the fields it
        // fills.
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
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Registration results reach this fragment only while it is started. An event posted while
        // it is stopped is not delivered here.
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

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Clearing first drops items that the activity or other fragments added, so only the blank
        // menu's items remain.
        menu.clear();
        inflater.inflate(R.menu.menu_blank, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // Runs each time the page becomes visible, so the choices follow the current gender even
        // if it changed since the page was last shown. Gender 1 hides only lesbian, 2 hides only
        // gay, and 3 hides gay, lesbian and straight. Any other value leaves visibility as it was.
        if (isVisibleToUser)
        {
            switch (FacebookRegistrationActivity.mGender)
            {
                case 1:
                    mGay.setVisibility(View.VISIBLE);
                    mLesbian.setVisibility(View.GONE);
                    mBisexual.setVisibility(View.VISIBLE);
                    mPansexual.setVisibility(View.VISIBLE);
                    mAsexual.setVisibility(View.VISIBLE);
                    mStraight.setVisibility(View.VISIBLE);
                    mOtherwise.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    mGay.setVisibility(View.GONE);
                    mLesbian.setVisibility(View.VISIBLE);
                    mBisexual.setVisibility(View.VISIBLE);
                    mPansexual.setVisibility(View.VISIBLE);
                    mAsexual.setVisibility(View.VISIBLE);
                    mStraight.setVisibility(View.VISIBLE);
                    mOtherwise.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    mGay.setVisibility(View.GONE);
                    mLesbian.setVisibility(View.GONE);
                    mBisexual.setVisibility(View.VISIBLE);
                    mPansexual.setVisibility(View.VISIBLE);
                    mAsexual.setVisibility(View.VISIBLE);
                    mStraight.setVisibility(View.GONE);
                    mOtherwise.setVisibility(View.VISIBLE);
                    break;
            }
            // Only these three can be hidden by the switch above, so only they need checking.
            // Example: straight is selected, then the gender becomes 3. Straight is hidden,
            // deselected, and the register button is hidden, so a hidden choice cannot be
            // submitted.
            clearIfHidden(mGay);
            clearIfHidden(mLesbian);
            clearIfHidden(mStraight);
        }
    }

    /**
     * Deselects a hidden, selected button and hides the register button, leaving mType unchanged.
     * A visible or unselected button is left alone.
     */
    private void clearIfHidden(Button button)
    {
        if (button.getVisibility() == View.GONE && button.isSelected())
        {
            button.setSelected(false);
            mRegister.setVisibility(View.GONE);
        }
    }


    /**
     * Handles registration results on the main thread, so views and the activity can be touched
     * directly. Event types other than 7 and 8 are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SystemEvent event)
    {
        switch (event.getEvent())
        {
            case 7: // Facebook registration succeeded
                ((MoovzBaseActivity)getActivity()).googleAnalyticsSendEvent("Landing","FacebookRegister","Success");

                // Keeps the loading animation running while the next activity starts.
                mRegister.startLoading();
                // Reuses the intent that launched the host activity, so its existing extras go
                // along. Only the target class and the extras set below change.
                Intent intent = getActivity().getIntent();
                // A non-empty invite ID routes to FirstTimeInviteActivity, otherwise to
                // MainActivity. The invite ID is still put as an extra either way, even when it is
                // empty or null.
                if(!TextUtils.isEmpty(((FacebookRegistrationActivity)getActivity()).mInviteID))
                {
                    intent.setClass(getActivity(), FirstTimeInviteActivity.class);
                }
                else
                {
                    intent.setClass(getActivity(), MainActivity.class);
                }
                intent.putExtra("inviteID",((FacebookRegistrationActivity)getActivity()).mInviteID);
                intent.putExtra("feeditemID",((FacebookRegistrationActivity)getActivity()).mFeedItemID);
                intent.putExtra("profileID",((FacebookRegistrationActivity)getActivity()).mProfileID);
                intent.putExtra("hashtag",((FacebookRegistrationActivity)getActivity()).mHashtag);
                // Clearing the task removes the registration screens from the back stack, so Back
                // cannot return to them.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                // Unregisters before finishing, so no further event reaches this fragment while
                // the activity shuts down.
                EventBus.getDefault().unregister(this);
                getActivity().finish();
                break;
            case 8: // Facebook registration failed
                //if error message not defined show generic error, else show specific error message

                ((MoovzBaseActivity)getActivity()).googleAnalyticsSendEvent("Landing","FacebookRegister","Fail");

                // Values 2 to 8 all get the same generic shutter message, and 9, 10 and 11 each
                // show their own dialog. Any other value shows nothing but still resets the button
                // below.
                switch (event.getEnumValue())
                {
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        ((MoovzBaseActivity)getActivity()).showShutterMessage("", getString(R.string.general_facebook_login_error_message), 0, 0, null, null, null);
                        break;
                    case 9:
                        ((MoovzBaseActivity)getActivity()).showGeneralErrorDialog("Facebook", getString(R.string.login_error_message3), 2);
                        break;
                    case 10:
                        ((MoovzBaseActivity)getActivity()).showGeneralErrorDialog("Facebook", getString(R.string.login_error_message2), 2);
                        break;
                    case 11:
                        ((MoovzBaseActivity) getActivity()).showGeneralErrorDialog(getString(R.string.you_cant_login), getString(R.string.send_email_to_support), 2);
                        break;
                }
                // The failure animation plays first, and cancelLoading one second later returns
                // the button to its normal state.
                mRegister.loadingFailed();
                mRegister.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mRegister.cancelLoading();
                    }
                }, 1000);
                // Undoes the setClickable(false) from the register click, so the user can try
                // again.
                mRegister.setClickable(true);
                break;
        }
    }

    /**
     * Looks up every view from the inflated layout and applies the shared typefaces held
     * statically in MoovzBaseActivity: regular for the title, bold for the buttons.
     */
    private void initUI(View fragment)
    {
        // Top title
        mOrientationTitle = (TextView)fragment.findViewById(R.id.userorientation_title);
        mGay = (Button)fragment.findViewById(R.id.userorientation_gay);
        mLesbian = (Button)fragment.findViewById(R.id.userorientation_lesbian);
        mBisexual = (Button)fragment.findViewById(R.id.userorientation_bisexual);
        mPansexual = (Button)fragment.findViewById(R.id.userorientation_pansexual);
        mAsexual = (Button)fragment.findViewById(R.id.userorientation_asexual);
        mStraight = (Button)fragment.findViewById(R.id.userorientation_straight);
        mOtherwise = (Button)fragment.findViewById(R.id.userorientation_otherwise);
        mRegister = (LoadingButton)fragment.findViewById(R.id.userorientation_continue);

        // Fonts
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


    /**
     * Attaches the single-choice behaviour. Each choice handler either deselects itself and hides
     * the register button, or records its code, selects itself, deselects the other six and shows
     * the register button.
     */
    private void initButtons()
    {
        mGay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mGay.isSelected())
                {
                    mGay.setSelected(false);
                    mRegister.setVisibility(View.GONE);
                }
                else
                {
                    // Each choice sets a fixed code, here 1. The register handler maps 1, 2, 5, 6,
                    // 7, 8 and 9 to analytics labels.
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
                if(mLesbian.isSelected())
                {
                    mLesbian.setSelected(false);
                    mRegister.setVisibility(View.GONE);
                }
                else
                {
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
                if(mBisexual.isSelected())
                {
                    mBisexual.setSelected(false);
                    mRegister.setVisibility(View.GONE);
                }
                else
                {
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
                if(mPansexual.isSelected())
                {
                    mPansexual.setSelected(false);
                    mRegister.setVisibility(View.GONE);
                }
                else
                {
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
                if(mAsexual.isSelected())
                {
                    mAsexual.setSelected(false);
                    mRegister.setVisibility(View.GONE);
                }
                else
                {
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
                if(mStraight.isSelected())
                {
                    mStraight.setSelected(false);
                    mRegister.setVisibility(View.GONE);
                }
                else
                {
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
                if(mOtherwise.isSelected())
                {
                    mOtherwise.setSelected(false);
                    mRegister.setVisibility(View.GONE);
                }
                else
                {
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

        // Submits the registration. The button can only be tapped while visible, and it is visible
        // only while a choice is selected.
        mRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the loading animation before the request. The switch that follows sends
                // one analytics event naming the chosen orientation, and an unmatched mType sends
                // none.
                mRegister.startLoading();

                // Send GA Message
                switch (mType) {
                    case 1:
                        ((MoovzBaseActivity)getActivity()).googleAnalyticsSendEvent("User", "Orientation", "gay");
                        break;
                    case 2:
                        ((MoovzBaseActivity)getActivity()).googleAnalyticsSendEvent("User", "Orientation", "bisexual");
                        break;
                    case 5:
                        ((MoovzBaseActivity)getActivity()).googleAnalyticsSendEvent("User", "Orientation", "straight");
                        break;
                    case 6:
                        ((MoovzBaseActivity)getActivity()).googleAnalyticsSendEvent("User", "Orientation", "lesbian");
                        break;
                    case 7:
                        ((MoovzBaseActivity)getActivity()).googleAnalyticsSendEvent("User", "Orientation", "otherwise");
                        break;
                    case 8:
                        ((MoovzBaseActivity)getActivity()).googleAnalyticsSendEvent("User", "Orientation", "pansexual");
                        break;
                    case 9:
                        ((MoovzBaseActivity)getActivity()).googleAnalyticsSendEvent("User", "Orientation", "asexual");
                        break;
                }

                // Sends the registration using the data gathered on earlier pages, held in
                // FacebookRegistrationActivity's static fields, plus mType. An empty or null
                // filePath sends no file. Nothing is returned here, and the outcome is handled in
                // onMessageEvent.
                MoovzBaseActivity.mDataManager.requestFacebookRegister(FacebookRegistrationActivity.mUserJson, FacebookRegistrationActivity.accessToken, FacebookRegistrationActivity.countryCode, FacebookRegistrationActivity.city,
                        FacebookRegistrationActivity.birthday.getTime(), FacebookRegistrationActivity.mGender, mType, FacebookRegistrationActivity.isTrans, -1, false,
                        TextUtils.isEmpty(FacebookRegistrationActivity.filePath) ? null : new File(FacebookRegistrationActivity.filePath));
                // Blocks repeat taps while the request is pending. A failure event makes the
                // button clickable again.
                mRegister.setClickable(false);
                // Saves the gender locally at submit time, before the outcome is known, so it is
                // stored even if registration then fails.
                MoovzBaseActivity.mPreferenceManager.setInt("my_gender", FacebookRegistrationActivity.mGender);
            }
        });
    }
}
