/*
 * Plays stories full screen in a ViewPager, with one fragment per story. The list comes either
 * serialized in the launching intent or, for reward stories and the signed-in user's recent
 * stories, from data-manager requests. Those requests reply through EventBus as Stories or Story
 * events, which fill mStories and refresh the adapter. Swiping near the end requests the next
 * page, using the last story's time as the cursor. Back, swiping past the end, or pageFwd on the
 * last page finish the activity and return the list, the deleted ids and the position;
 * scroll-state changes pause and restart the current fragment's player.
 */
package com.fentenex.moovz.moovz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import air.com.interactech.moovz.R;

import com.fentenex.moovz.model.Stories;
import com.fentenex.moovz.model.Story;
import com.fentenex.moovz.model.SystemEvent;
import com.fentenex.moovz.utility.ViewPagerFixed;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StoryViewActivity extends MoovzBaseActivity {

    private static final String TAG = StoryViewActivity.class.getSimpleName();

    private PagerAdapter mPagerAdapter;

    private ViewPagerFixed mViewPager;
    /**
     * Index of the page being shown, updated in onPageSelected and returned as the result
     * position.
     */
    private int mPosition;

    private Stories mStories;
    private String mUserId;
    /**
     * Ids of stories removed through deleteStory, returned under "DeletedStories".
     */
    private ArrayList<String> mDeletedStoryIds = new ArrayList<>();
    /**
     * Keeps a page request from being sent again while one is pending. It is cleared only by a
     * non-empty Stories batch or a reward Story, so an empty batch leaves it set and no further
     * pages are requested.
     */
    private boolean isLoadingMore;

    private boolean isUserStories;
    private boolean isRewardStory;
    private boolean isOnlyRecent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before initUI, which reads mPosition. It may already call finishWithResult, but
        // onCreate still goes on to build the layout.
        handleIntent();
        setContentView(R.layout.activity_story);

        initUI();
        initButtons();

        // The adapter is attached and the position restored only inside this callback. The
        // "interstitial_story_enabled" preference, default true, is passed along with it.
        mGeneralManager.showInterstitialAd(new Runnable() {
            @Override
            public void run() {
                mViewPager.setAdapter(mPagerAdapter);
                mViewPager.setCurrentItem(mPosition, false);
            }
        }, mPreferenceManager.getBoolean("interstitial_story_enabled", true));
    }


    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onResume() {
        super.onResume();

        googleAnalyticsSendScreen("/m/StoryPlayer");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.w(TAG, "onDestroy");
        // With these cleared, pageFwd and deleteStory return early once the activity is destroyed.
        mPagerAdapter = null;
        mViewPager = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Sets the result and finishes before the default back handling runs.
        finishWithResult();
        super.onBackPressed();
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    @Override
    public void onMessageEvent(SystemEvent systemEvent) {

        // Event code 189 shows the "story does not exist" dialog; other codes are ignored here.
        if (systemEvent.getEvent() == 189) {
            showGeneralDialog(getString(R.string.the_story_does_not_exist), null, getString(R.string.dialog_ok),
                    null, null, null, true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Stories stories) {
        Log.i(TAG, "received Stories Events");
        // In reward mode the single story arrives through onEvent(Story), so list batches are
        // ignored.
        if (isRewardStory) {
            return;
        }

        // An empty batch becomes a fresh empty list, so the placeholder below is still appended,
        // but isLoadingMore stays set.
        if (stories == null || stories.getStories() == null || stories.getStories().size() == 0) {
            stories.setStories(new ArrayList<Story>());
        } else {
            isLoadingMore = false;
        }

        mStories.addStories(stories.getStories(), false);

        // The time of the last real story, taken before the placeholder is added, becomes the
        // cursor for the next page request.
        if (mStories.getStories().size() > 0) {
            mStories.setLastDate(mStories.getStories().get(mStories.getStories().size() - 1).getTime());
        }
        // A "CREATE_STORY" placeholder page is appended after every batch.
        mStories.addStory(new Story("CREATE_STORY"), false, false);
        // Because getItemPosition returns POSITION_NONE, this rebuilds every page fragment.
        mPagerAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Story story) {
        Log.i(TAG, "received Story Event");
        // Replaces the whole list with this one story plus the placeholder page.
        if (isRewardStory && story != null) {
            mStories.getStories().clear();
            mStories.addStory(story, true, true);
            mStories.addStory(new Story("CREATE_STORY"), false, false);
            isLoadingMore = false;
            mPagerAdapter.notifyDataSetChanged();
        }
    }

    private void handleIntent() {
        Intent intent = getIntent();
        mPosition = intent.getIntExtra("Position", 0);
        isUserStories = intent.getBooleanExtra("isUserStories", false);
        isRewardStory = intent.getBooleanExtra("isRewardStory", false);
        isOnlyRecent = intent.getBooleanExtra("isOnlyRecent", false);
        mStories = (Stories) intent.getSerializableExtra("Stories");
        mUserId = intent.getStringExtra("UserId");

        // Reward mode with a StoryId starts from an empty list and waits for the requested story.
        // The user's own recent stories, with no UserId, are requested here. A missing or empty
        // list, or a position outside it, finishes at once; otherwise the intent's list is used as
        // is.
        if (isRewardStory && intent.hasExtra("StoryId")) {
            isLoadingMore = true;
            mDataManager.requestStory(intent.getStringExtra("StoryId"));
            mStories = new Stories();
        } else if (isUserStories && isOnlyRecent && TextUtils.isEmpty(mUserId)) {
            mDataManager.requestUserStories(null, null, null, false, true, isOnlyRecent);
        } else if (mStories == null || mStories.getStories() == null || mStories.getStories().size() <= 0 ||
                mPosition < 0 || mPosition >= mStories.getStories().size()) {
            finishWithResult();
        } else {
            // In a general feed the current user's story at the head is dropped, and the position
            // shifts down so the same story stays selected. For example, position 3 becomes 2,
            // while position 0 stays 0.
            if (!isUserStories) {
                // Skip the current user's own story at the head of the list
                if (mStories.getStories().get(0) != null && mStories.getStories().get(0).getOwner() != null &&
                        mPreferenceManager.getString("uid", "")
                                .equals(mStories.getStories().get(0).getOwner().getUserId())) {
                    mStories.getStories().remove(0);
                    if (mPosition > 0) {
                        mPosition--;
                    }
                }
            }
        }
    }

    private void initUI() {
        mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPagerFixed) findViewById(R.id.pictures_view_pager);
        // Keeps one neighbouring page on each side alive.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setCurrentItem(mPosition, false);
        mViewPager.setAllowedSwipeDirection(ViewPagerFixed.SwipeDirection.all);

        // Hides the status bar and action bar and keeps the screen on while stories play.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getSupportActionBar().hide();
    }

    private void initButtons() {

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Shared by the callbacks below; isFirst makes the initial start in onPageScrolled run
            // once.
            Fragment fragment;
            boolean isFirst = true;

            @Override
            public void onPageScrollStateChanged(int state) {
                Log.d(TAG, "onPageScrollStateChanged State" + state);
                switch (state) {
                    case ViewPager.SCROLL_STATE_DRAGGING: {
                        // instantiateItem with mPosition returns the fragment of the current page.
                        // Dragging pauses it, idle restarts it, and settling pauses it with false.
                        fragment = (Fragment) mPagerAdapter.instantiateItem(mViewPager, mPosition);
                        if (fragment != null) {
                            ((StoryViewFragment) fragment).pausePlayer(true);
                        }
                        break;
                    }
                    case ViewPager.SCROLL_STATE_IDLE: {
                        fragment = (Fragment) mPagerAdapter.instantiateItem(mViewPager, mPosition);
                        if (fragment != null) {
                            ((StoryViewFragment) fragment).startPlayer();
                        }
                        break;
                    }
                    case ViewPager.SCROLL_STATE_SETTLING: {
                        fragment = (Fragment) mPagerAdapter.instantiateItem(mViewPager, mPosition);
                        if (fragment != null) {
                            ((StoryViewFragment) fragment).pausePlayer(false);
                        }
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.d(TAG, "onPageScrolled position" + position);
                // On the first scroll callback, starts the player on the page that was open at
                // launch.
                if (isFirst && position >= 0 && mPosition >= 0) {
                    isFirst = false;
                    fragment = (Fragment) mPagerAdapter.instantiateItem(mViewPager, mPosition);
                    if (fragment != null) {
                        ((StoryViewFragment) fragment).startPlayer();
                    }
                }
                // Re-enables swiping that pageFwd turns off during its animated move.
                mViewPager.setAllowedSwipeDirection(ViewPagerFixed.SwipeDirection.all);
            }

            @Override
            public void onPageSelected(int position) {
                // The direction is decided before mPosition is updated to the new page.
                googleAnalyticsSendEvent("Story", "Swipe", (position > mPosition) ? "next" : "back");

                if (position < 0) {
                    mViewPager.setCurrentItem(mPosition, false);
                } else if (position < mStories.getStories().size()) {
                    mPosition = position;
                    // Requests more when four or fewer pages remain, counting the placeholder, and
                    // only for lists longer than five. For example, with 10 pages, selecting
                    // position 6 gives 10 - 6 = 4, so one request is sent.
                    if ((mStories.getStories().size() > 5) && ((mStories.getStories().size() - position) <= 4) && !isLoadingMore) {
                        isLoadingMore = true;
                        if (isUserStories) {
                            // The fifth argument is true only when a user id was given.
                            mDataManager.requestUserStories(
                                    mUserId,
                                    mStories.getLastDate(),
                                    null,
                                    false,
                                    mUserId != null,
                                    isOnlyRecent);
                        } else {
                            mDataManager.requestStories(mStories.getLastDate(), null, false);
                        }
                    }
                } else {
                    // A position at or past the end of the list finishes the activity.
                    finishWithResult();
                }
                Log.d(TAG, "onPageSelected position" + position);
            }
        });
    }

    public void finishWithResult() {
        Bundle conData = new Bundle();
        conData.putSerializable("Stories", mStories);
        conData.putStringArrayList("DeletedStories", mDeletedStoryIds);
        // For the user's own stories the position is returned as -1.
        conData.putInt("StoriesPosition", isMyStories() ? -1 : mPosition);

        Intent intent = new Intent();
        intent.putExtras(conData);
        // When the activity runs inside a parent activity, the result is set on the parent.
        if (getParent() == null) {
            setResult(Activity.RESULT_OK, intent);
        } else {
            getParent().setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }

    public void pageFwd() {
        if (mPagerAdapter == null || mViewPager == null) return;

        // On the last page this finishes. Otherwise it animates to the next page and blocks
        // swiping until the next onPageScrolled callback.
        if ((mPosition + 1) >= mStories.getStories().size()) {
            finishWithResult();
        } else {
            try {
                mViewPager.setCurrentItem(mPosition + 1, true);
                mViewPager.setAllowedSwipeDirection(ViewPagerFixed.SwipeDirection.none);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void deleteStory(Story story) {
        if (mPagerAdapter == null || mViewPager == null || mStories == null || mStories.getStories() == null) return;
        // The id is recorded before the story is removed from the list by object equality, and the
        // pages are then rebuilt.
        mDeletedStoryIds.add(story.getId());
        mStories.getStories().remove(story);
        mPagerAdapter.notifyDataSetChanged();
    }

    /**
     * True for user stories opened without a UserId, meaning the current user's own stories.
     */
    public boolean isMyStories() {
        return isUserStories && TextUtils.isEmpty(mUserId);
    }

    public boolean isRewardStory() {
        return isRewardStory;
    }

    /**
     * Builds each page from mStories, which is read live, so changes to the list appear after
     * notifyDataSetChanged.
     */
    private class PagerAdapter extends FragmentStatePagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            // Only the visible fragment is moved to the resumed state; neighbouring pages stay
            // started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            // Creates a new fragment from the story at this index on every call.
            return StoryViewFragment.newInstance(mStories.getStories().get(position));
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // Reports no pages while the list is absent or empty, for example before a requested
            // batch arrives.
            if (mStories == null
                    || mStories.getStories() == null
                    || mStories.getStories().size() <= 0) {
                return 0;
            }
            return mStories.getStories().size();
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {
            // A page view belongs to an object only when that object is a fragment whose root view
            // is this view.
            return o != null && ((Fragment) o).getView() == v;
        }
    }
}
