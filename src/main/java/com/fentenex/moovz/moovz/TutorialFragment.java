/*
 * Builds one page of the first-run tutorial, picked by the "index" argument: page 1 to 4 sets a
 * background color, title, text and, for pages 1 to 3, an image. The get-started button logs an
 * analytics event named after the pager's current page (1 to 3 only) and then moves the pager to
 * item 4 with animation. It drives the pager and analytics through static fields of
 * InitialFlowActivity, not through its own host reference.
 */
package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class TutorialFragment extends Fragment {

    private static final String TAG = TutorialFragment.class.getSimpleName();
    private TextView mTitle, mText;
    private ImageView mImage;
    private Button mGetStarted;
    private ConstraintLayout mLo;

    /**
     * The position is stored under "index" in the arguments, which initUI reads back when the view
     * is created.
     */
    public static TutorialFragment newInstance(int position) {
        TutorialFragment fragment = new TutorialFragment();
        Bundle args = new Bundle();
        args.putInt("index", position);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial, null);
        initUI(view);
        // initUI must come first, since initButtons attaches its listener to the button that
        // initUI looks up.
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
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void initUI(View view) {

        mTitle = view.findViewById(R.id.tutorial_title);
        mText = view.findViewById(R.id.tutorial_text);
        mImage = view.findViewById(R.id.tutorial_image);
        mGetStarted = view.findViewById(R.id.tutorial_getstarted);
        mLo = view.findViewById(R.id.tutorial_lo);

        mTitle.setTypeface(MoovzBaseActivity.bold);
        mText.setTypeface(MoovzBaseActivity.regular);
        mGetStarted.setTypeface(MoovzBaseActivity.regular);

        // An index missing from the arguments counts as 1; any value outside 1 to 4 leaves the
        // layout's own colors, texts and image.
        int position = getArguments().getInt("index", 1);
        switch (position) {
            case 1:
                mLo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.primary));
                mTitle.setText(getString(R.string.share_your_thoughts));
                mText.setText(getString(R.string.write_about_your_life));
                mImage.setImageResource(R.drawable.tutorial_a);
                break;
            case 2:
                mLo.setBackgroundColor(ContextCompat.getColor(getActivity(), com.fentenex.core.R.color.green));
                mTitle.setText(getString(R.string.meet_new_people));
                mText.setText(getString(R.string.discover_people));
                mImage.setImageResource(R.drawable.tutorial_b);
                break;
            case 3:
                mLo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.secondary));
                mTitle.setText(getString(R.string.chat_with_your_friends_cap));
                mText.setText(getString(R.string.stay_connected));
                mImage.setImageResource(R.drawable.tutorial_c);
                break;
            case 4:
                mLo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.primary));
                // The last page gets a title only: its text is cleared and no image is set.
                mTitle.setText(getString(R.string.join_the_lgbt_community));
                mText.setText("");
                break;
        }
    }

    private void initButtons() {
        mGetStarted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the pager's current item, not this fragment's index, to name the event;
                // items other than 1 to 3 log nothing but still navigate.
                int current = InitialFlowActivity.mJazzyViewPager.getCurrentItem();
                switch (current) {
                    case 1:
                        InitialFlowActivity.mDataManager.facebookAnalyticsSendEvent("InitialFlow_guide1_getstarted");
                        break;
                    case 2:
                        InitialFlowActivity.mDataManager.facebookAnalyticsSendEvent("InitialFlow_guide2_getstarted");
                        break;
                    case 3:
                        InitialFlowActivity.mDataManager.facebookAnalyticsSendEvent("InitialFlow_guide3_getstarted");
                        break;
                }
                // Every tap jumps to item 4, with a smooth scroll, whatever page it came from.
                InitialFlowActivity.mJazzyViewPager.setCurrentItem(4, true);
            }
        });
    }
}
