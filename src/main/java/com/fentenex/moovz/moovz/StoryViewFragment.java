/*
 * Shows one story page inside StoryViewActivity. Media type 2 is played as video through
 * ExoPlayer; any other type shows a still image for the story's duration, along with owner
 * details, a kiss counter and an optional reward banner. The story arrives as a Serializable
 * argument and is read in onCreate, and every later callback returns early when it is null.
 * setMenuVisibility and the lifecycle callbacks decide when this is the page on screen.
 * startPlayer and pausePlayer switch playback on and off, a CountDownTimer drives the top progress
 * bar and advances image pages, and leaving the page can report it as viewed. Taps on the frame
 * add animated kisses that are counted locally and sent in one request when the page pauses.
 */
package com.fentenex.moovz.moovz;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import air.com.interactech.moovz.R;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;
import com.google.android.material.snackbar.Snackbar;
import com.fentenex.moovz.managers.DataManager;
import com.fentenex.moovz.model.ConversationItem;
import com.fentenex.moovz.model.ProfileItem;
import com.fentenex.moovz.model.Story;
import com.fentenex.moovz.model.SystemEvent;
import com.fentenex.moovz.utility.ItemDecorationMargin;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.Random;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StoryViewFragment extends Fragment {

    private final static String TAG = StoryViewFragment.class.getSimpleName();
    /**
     * Minimum time in milliseconds the page must stay current before hiding it reports the story
     * as viewed; for example, 2500 ms on screen counts and 1500 ms does not.
     */
    private static final int VIEWED_TIME = 2000;

    private boolean isPopupVisible, isMine;
    /**
     * Kisses added since the last pause. onPause sends this count in one request and resets it to
     * zero, and the touch listener also reads it to make every third kiss larger.
     */
    private int mStoryKisses = 0;
    /**
     * Wall-clock time the page last became current. It stays -1 until then, so
     * setMenuVisibility(false) never reports a view for a page that was never shown.
     */
    private long mStartTimestamp = -1;
    private Story mStory;

    private TextView mName, mTimeDistance, mKissCounter, mViewersCounter, mViewersOverflow, mRewardTitle, mRewardText;
    private ImageView mUserImage, mUserImageMoovz, mRewardGif, mOnline;
    private FrameLayout mFLo, mRewardLo;
    private LinearLayout mViewersLo;
    private PlayerView mVideoView;
    private ImageView mImageView;
    private CircularProgressBar mProgressBar;
    private DefaultTimeBar mTopProgressBar;
    private RecyclerView mViewersRecycler;
    /**
     * Shared by both media paths. For images it times the page and can auto-advance; for video it
     * only animates the top bar. Each new timer cancels the previous one first.
     */
    private CountDownTimer mTimer;
    private PopupMenu mPopupMenu;
    private ImageButton mMenu, mFollow, mChat;

    // ExoPlayer
    private Uri mStoryUrl, mStoryThumbUrl;
    /**
     * Created in onStart and released in onStop. mMediaSource is kept so onPlayerError can prepare
     * the same source again.
     */
    private SimpleExoPlayer player;
    private MediaSource mMediaSource;
    /**
     * isStartPlayWhenReady asks the next onStart to begin video playback at once. It is set by
     * startPlayer, by local-file stories and by onStop, and cleared by pausePlayer and after
     * onStart applies it. isMenuVisible holds the last setMenuVisibility value.
     */
    private boolean isStartPlayWhenReady, isMenuVisible;

    /**
     * Stores the story under the "Story" key; instantiateData reads it back in onCreate, so a
     * fragment rebuilt by the system gets the same story.
     */
    public static StoryViewFragment newInstance(Story s) {
        StoryViewFragment stf = new StoryViewFragment();

        Bundle args = new Bundle();
        args.putSerializable("Story", s);
        stf.setArguments(args);

        return stf;
    }

    public StoryViewFragment() {
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instantiateData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A missing story yields an empty view. instantiateData has already asked the activity to
        // page forward, and the remaining callbacks return early.
        if (mStory == null) return new View(inflater.getContext());
        View view = inflater.inflate(R.layout.fragment_storyview, null);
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
        if (mStory == null) return;

        // The player is built here on every start because onStop releases it.
        if (mStory.getMediaType() == 2) {
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            ExoTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
            player = ExoPlayerFactory.newSimpleInstance(getActivity(), trackSelector);
            // mStoryUrl may be a remote URL or a local file URI, as chosen in instantiateData. The
            // data source uses the app name as user agent together with the bandwidth meter used
            // for adaptive track selection.
            mMediaSource = new ExtractorMediaSource(mStoryUrl, new DefaultDataSourceFactory(getActivity(), Util.getUserAgent(getActivity(), getString(com.fentenex.core.R.string.app_name)), bandwidthMeter), new DefaultExtractorsFactory(), null, null);

            player.prepare(mMediaSource);

            // Controls are hidden because playback is driven by paging, taps and the top progress
            // bar instead.
            mVideoView.setUseController(false);
            mVideoView.requestFocus();
            mVideoView.setPlayer(player);
            player.addVideoListener(new VideoListener() {
                @Override
                public void onVideoSizeChanged(int i, int i1, int i2, float v) {
                    // Landscape video: rotate it to portrait and scale up
                    if (i > i1) {
                        // For example, a 1920x1080 video gets scale 1920/1080, about 1.78, on both
                        // axes after the 90-degree turn.
                        float scale = i * 1.0f / (i1 * 1.0f);
                        mVideoView.setRotation(90);
                        mVideoView.setScaleX(scale);
                        mVideoView.setScaleY(scale);
                    }
                }

                @Override
                public void onRenderedFirstFrame() {

                }
            });

            // Plays at once only when requested before this start, then clears the flag so a later
            // start waits for startPlayer.
            player.setPlayWhenReady(isStartPlayWhenReady);
            player.addListener(playerListener);

            isStartPlayWhenReady = false;
        } else {
            // Images need no loading spinner. The bar is sized in milliseconds from the duration
            // in seconds (5 gives 5000); startPlayer starts the timer later.
            mProgressBar.setVisibility(View.GONE);
            mTopProgressBar.setDuration((int) mStory.getDuration() * 1000);
            mTopProgressBar.setPosition(0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration happens before the null check so that the unconditional unregister in
        // onPause always has a matching call.
        EventBus.getDefault().register(this);
        if (mStory == null) return;

        // setMenuVisibility skips this work while the fragment is not resumed, so a page that
        // became current before resuming repeats it here.
        if (isMenuVisible) {
            mStartTimestamp = System.currentTimeMillis();
            // The CREATE_STORY placeholder opens StoryCreateActivity with CallToAction only in the
            // own-stories view; in every case the activity then finishes with a result.
            if (mStory.getId().equals("CREATE_STORY")) {
                if (((StoryViewActivity) getActivity()).isMyStories()) {
                    Intent storyIntent = new Intent(getActivity(), StoryCreateActivity.class);
                    storyIntent.putExtra("CallToAction", true);
                    startActivity(storyIntent);
                }

                ((StoryViewActivity) getActivity()).finishWithResult();
            }
        }

        // Only images start here; for video, the play-when-ready flag applied in onStart decides.
        if (mStory != null && mStory.getMediaType() == 1 && isMenuVisible) {
            startPlayer();
        }
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        if (mPopupMenu != null) mPopupMenu.dismiss();

        // Pending kisses are sent once per pause and then reset, so no kiss is sent twice across
        // repeated pause and resume.
        if (mStory != null && MoovzBaseActivity.mDataManager != null && mStoryKisses > 0) {
            MoovzBaseActivity.mDataManager.requestAddStoryKisses(mStory.getId(), mStoryKisses, mStory.isSystem());
            mStoryKisses = 0;
        }

        // Pausing comes after the popup dismissal and the kiss flush, so playback ends stopped.
        pausePlayer(false);
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The player is rebuilt in onStart, so it is released here and the next start is set to
        // autoplay only if this page is the current one.
        if (player != null) {
            player.stop();
            player.release();

            isStartPlayWhenReady = isMenuVisible;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        // Stored before the null check; startPlayer, both timers, isFinishable and onStop all read
        // it.
        isMenuVisible = menuVisible;
        if (mStory == null) return;
        // Becoming current only counts once resumed; otherwise onResume does the same work when it
        // runs.
        if (menuVisible && isResumed()) {
            mStartTimestamp = System.currentTimeMillis();
            if (mStory.getId().equals("CREATE_STORY")) {
                if (((StoryViewActivity) getActivity()).isMyStories()) {
                    Intent storyIntent = new Intent(getActivity(), StoryCreateActivity.class);
                    storyIntent.putExtra("CallToAction", true);
                    startActivity(storyIntent);
                }

                ((StoryViewActivity) getActivity()).finishWithResult();
            }
        } else if (!menuVisible && mStartTimestamp > 0 && System.currentTimeMillis() - mStartTimestamp >= VIEWED_TIME && !isMine) {
            Log.d(TAG, "Viewed story after" + ((System.currentTimeMillis() - mStartTimestamp) / 1000) + "sec");
            MoovzBaseActivity.mDataManager.requestStoryViewed(mStory.getId(), mStory.isSystem());
        }
    }

    // PRIVATE

    private void instantiateData() {
        // A null story makes the activity page forward and leaves both URIs unset.
        mStory = (Story) getArguments().getSerializable("Story");
        Log.e(TAG, "instantiateData " + mStory);
        if (mStory == null) { ((StoryViewActivity) getActivity()).pageFwd(); return; }
        // isMine needs a non-system story with an owner whose id equals the stored uid. It hides
        // chat and follow, enables the viewer strip and own menu, and suppresses view reports.
        isMine = mStory != null && !mStory.isSystem() && mStory.getOwner() != null && MoovzBaseActivity.mPreferenceManager.getString("uid", "").equals(mStory.getOwner().getUserId());

        // System stories take their .mp4 and .jpg from the asset base URL under stories/, named by
        // media id.
        if (mStory.isSystem()) {
            mStoryUrl = Uri.parse(MoovzBaseActivity.mPreferenceManager.getString("s3_asset_url", "") + "stories/" + mStory.getMediaId() + ".mp4");
            mStoryThumbUrl = Uri.parse(MoovzBaseActivity.mPreferenceManager.getString("s3_asset_url", "") + "stories/" + mStory.getMediaId() + ".jpg");
        } else if (mStory.getFile() != null) {
            // Local files are played at once on the first start.
            isStartPlayWhenReady = true;
            // A local image is its own thumbnail and is shown in mImageView. A local video uses
            // its file as source and uses the thumbnail file only if one exists.
            if (mStory.getMediaType() == 1) {
                mStoryThumbUrl = Uri.fromFile(mStory.getFile());
            } else {
                mStoryUrl = Uri.fromFile(mStory.getFile());
                if(mStory.getThumbnailFile() != null)
                    mStoryThumbUrl = Uri.fromFile(mStory.getThumbnailFile());
            }
        } else if (mStory.getOwner() != null && mStory.getOwner().getUserId() != null) {
            mStoryUrl = Uri.parse(MoovzBaseActivity.mPreferenceManager.getString("s3_user_url", "") + mStory.getOwner().getUserId() + "/stories/" + mStory.getMediaId() + ".mp4");
            mStoryThumbUrl = Uri.parse(MoovzBaseActivity.mPreferenceManager.getString("s3_user_url", "") + mStory.getOwner().getUserId() + "/stories/" + mStory.getMediaId() + ".jpg");
        }

        // Reward pages log the story's current counter with the reward analytics event.
        if (((StoryViewActivity) getActivity()).isRewardStory())
            ((MoovzBaseActivity) getActivity()).googleAnalyticsSendEvent("Story", "Reached X Kisses", String.valueOf(mStory.getCounter()));
    }

    /**
     * Runs on the main thread. Events 180 and 181 both call startPlayer, which still defers while
     * a popup or dialog is showing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SystemEvent event) {
        short s = event.getEvent();

        switch (s) {
            case 180:
            case 181:
                startPlayer();
                break;
        }
    }

    /**
     * Binds views and fills them from the story; it requires mStory to be non-null, which
     * onCreateView guarantees before calling it.
     */
    private void initUI(View v) {
        mFLo = v.findViewById(R.id.storyview_flo);
        mRewardLo = v.findViewById(R.id.storyview_reward_lo);
        mViewersLo = v.findViewById(R.id.storyview_viewers_lo);
        mVideoView = v.findViewById(R.id.storyview_video_view);
        mImageView = v.findViewById(R.id.storyview_image_view);
        mProgressBar = v.findViewById(R.id.storyview_progressbar);
        mTopProgressBar = v.findViewById(R.id.storyview_top_progressbar);
        mUserImage = v.findViewById(R.id.storyview_user_image);
        mUserImageMoovz = v.findViewById(R.id.storyview_user_image_moovz);
        mOnline = v.findViewById(R.id.storyview_online);
        mRewardGif = v.findViewById(R.id.storyview_reward_gif);

        mName = v.findViewById(R.id.storyview_name);
        mTimeDistance = v.findViewById(R.id.storyview_time_distance);
        mKissCounter = v.findViewById(R.id.storyview_kiss_counter);
        mViewersCounter = v.findViewById(R.id.storyview_viewers_counter);
        mViewersOverflow = v.findViewById(R.id.storyview_viewers_overflow);
        mRewardTitle = v.findViewById(R.id.storyview_reward_amazing);
        mRewardText = v.findViewById(R.id.storyview_reward_text);
        mViewersRecycler = v.findViewById(R.id.storyview_viewers_recycler);

        mMenu = v.findViewById(R.id.storyview_menu);
        mFollow = v.findViewById(R.id.storyview_follow);
        mChat = v.findViewById(R.id.storyview_chat);

        mName.setTypeface(MoovzBaseActivity.bold_robo);
        mTimeDistance.setTypeface(MoovzBaseActivity.regular);
        mKissCounter.setTypeface(MoovzBaseActivity.bold_robo);
        mViewersCounter.setTypeface(MoovzBaseActivity.bold);
        mViewersOverflow.setTypeface(MoovzBaseActivity.bold_robo);
        mRewardTitle.setTypeface(MoovzBaseActivity.bold_robo);
        mRewardText.setTypeface(MoovzBaseActivity.regular);

        // The placeholder page hides owner, counter, menu and progress views and returns before
        // any image loading, leaving only the tap frame.
        if (mStory.getId().equals("CREATE_STORY")) {
            mProgressBar.setVisibility(View.GONE);
            mUserImage.setVisibility(View.GONE);
            mName.setVisibility(View.GONE);
            mTimeDistance.setVisibility(View.GONE);
            mUserImageMoovz.setVisibility(View.GONE);
            mKissCounter.setVisibility(View.GONE);
            mMenu.setVisibility(View.GONE);
            mFollow.setVisibility(View.GONE);
            mChat.setVisibility(View.GONE);
            mTopProgressBar.setVisibility(View.GONE);
            return;
        }

        // System stories show a generic badge instead of owner details and have no menu, chat or
        // follow button.
        if (mStory.isSystem()) {
            ((MoovzBaseActivity) getActivity()).googleAnalyticsSendEvent("StoryType", "System Story", null);
            mUserImage.setVisibility(View.GONE);
            mName.setVisibility(View.GONE);
            mTimeDistance.setVisibility(View.GONE);
            mMenu.setVisibility(View.GONE);
            mChat.setVisibility(View.GONE);
            mFollow.setVisibility(View.GONE);
            mUserImageMoovz.setVisibility(View.VISIBLE);
        } else {
            ((MoovzBaseActivity) getActivity()).googleAnalyticsSendEvent("StoryType", isMine ? "Own Story" : "Other User Story", null);
            mUserImage.setVisibility(View.VISIBLE);
            mName.setVisibility(View.VISIBLE);
            mTimeDistance.setVisibility(View.VISIBLE);
            mMenu.setVisibility(View.VISIBLE);
            // Chat is hidden on own stories. Follow shows only for other users' stories whose
            // owner is not already a favorite, and this line reads the owner without a null check.
            mChat.setVisibility(isMine ? View.GONE : View.VISIBLE);
            mFollow.setVisibility(!isMine && !mStory.getOwner().isFavorite() ? View.VISIBLE : View.GONE);
            mUserImageMoovz.setVisibility(View.GONE);

            // The viewer strip appears only on own stories that list at least one viewer.
            if (isMine && mStory.getViewers() != null && mStory.getViewers().size() > 0) {
                mViewersLo.setVisibility(View.VISIBLE);

                // The strip shows at most 6 faces and the label counts the rest of the total; for
                // example, a counter of 9 gives "+3".
                if (mStory.getViewersCounter() > 6) {
                    mViewersOverflow.setVisibility(View.VISIBLE);
                    mViewersOverflow.setText("+" + (mStory.getViewersCounter() - 6));
                }

                mViewersRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
                mViewersRecycler.addItemDecoration(new ItemDecorationMargin(getResources().getDimensionPixelSize(R.dimen.profile_overlap), 0));
                mViewersRecycler.setAdapter(new ViewersAdapter());
            }

            mName.setText(mStory.getOwner().getNickname());
            // The online dot shows when either the online status or the mobile status equals 1.
            mOnline.setVisibility(mStory.getOwner().getOnlineStatus() == 1 || mStory.getOwner().getMobileStatus() == 1 ? View.VISIBLE : View.GONE);
            // Parses the story time as a local date-time, then shifts it by the default zone's
            // offset at that instant before comparing with now. Under one minute old shows the now
            // string; older gives a relative span such as "5 minutes ago".
            long t = DataManager.FORMATTERX.parseLocalDateTime(mStory.getTime()).toDate().getTime();
            String timeText = System.currentTimeMillis() - (t + TimeZone.getDefault().getOffset(t)) > DateUtils.MINUTE_IN_MILLIS ? DateUtils.getRelativeTimeSpanString(t + TimeZone.getDefault().getOffset(t)).toString() : getString(R.string.now);
            // Distance is appended only for other users' stories that have one.
            if (!isMine && !TextUtils.isEmpty(mStory.getDistance()))
                timeText += "  |  " + mStory.getDistance();
            mTimeDistance.setText(timeText);

            // The owner avatar path is built from the user base URL, owner id and picture id. It
            // is circle-cropped and shows the default profile image while loading or on error.
            GlideApp.with(this)
                    .asDrawable()
                    .error(R.drawable.ic_profileimage_feed)
                    .placeholder(R.drawable.ic_profileimage_feed)
                    .skipMemoryCache(true)
                    .circleCrop()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .load(MoovzBaseActivity.mPreferenceManager.getString("s3_user_url", "") + mStory.getOwner().getUserId() + "/profile/" + mStory.getOwner().getPictureId() + ".jpg")
                    .into(mUserImage);
        }

        if (((StoryViewActivity) getActivity()).isRewardStory()) {
            mRewardLo.setVisibility(View.VISIBLE);
            // The banner starts 300 px lower and slides into place over 800 ms.
            mRewardLo.setTranslationY(300);
            mRewardLo.animate().translationY(0).setDuration(800).start();

            String replaceText = getString(R.string.your_story_has_reached);
            // The count is highlighted at the index of %d in the template, because formatting puts
            // the number there. For example, a counter of 150 spans 3 characters from iStart. This
            // holds only while no other specifier comes before %d.
            int iStart = replaceText.indexOf("%d");
            SpannableString ss = new SpannableString(String.format(replaceText, mStory.getCounter()));
            ss.setSpan(new RelativeSizeSpan(2f), iStart, iStart + String.valueOf(mStory.getCounter()).length(), 0);
            ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.primary)), iStart, iStart + String.valueOf(mStory.getCounter()).length(), 0);
            mRewardText.setText(ss);

            // The reward GIF is set to play once; returning false lets the loader still place it
            // into the view.
            GlideApp.with(getActivity())
                    .asGif()
                    .load(R.drawable.story_reward)
                    .listener(new RequestListener<GifDrawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                            if (resource instanceof GifDrawable) {
                                resource.setLoopCount(1);
                            }
                            return false;
                        }
                    })
                    .into(mRewardGif);
        }

        // The counter is hidden at zero and uses the singular string for exactly one kiss.
        mKissCounter.setVisibility(mStory.getCounter() > 0 ? View.VISIBLE : View.GONE);
        mKissCounter.setText(String.format(getString(mStory.getCounter() == 1 ? R.string.kiss : R.string.kisses), mStory.getCounter()));

        // The thumbnail loads for every media type and is the content itself for images. It is
        // cached on disk, with a grey placeholder and a grey error color.
        GlideApp.with(this)
                .asDrawable()
                .error(com.fentenex.core.R.color.grey5)
                .placeholder(com.fentenex.core.R.color.grey1)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop()
                .transition(DrawableTransitionOptions.withCrossFade())
                .load(mStoryThumbUrl)
                .into(mImageView);

        // Runs last and overrides earlier choices: a story with an empty or TEMP id never shows
        // the menu, even when it was set visible above.
        mMenu.setVisibility(!TextUtils.isEmpty(mStory.getId()) && !mStory.getId().equals("TEMP") ? View.VISIBLE : View.GONE);
    }

    /**
     * Wires the click handlers; each action that leaves the page or opens a popup or dialog pauses
     * playback first.
     */
    private void initButtons() {
        mChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pausePlayer(false);
                ((MoovzBaseActivity) getActivity()).googleAnalyticsSendEvent("Story", "Chat", null);

                Intent chatIntent = new Intent(getActivity(), ChatActivity.class);
                // The chat target is built only from owner fields, which are present for the
                // non-system, not-own stories that show this button.
                chatIntent.putExtra("ConversationItem", new ConversationItem(null, null, null, mStory.getOwner().getUserId(), mStory.getOwner().getPictureId(), mStory.getOwner().getNickname(), mStory.getOwner().getCountryCode(), 0, false, null, null));

                // The scale-up transition starts from the tapped view's bounds.
                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                ActivityCompat.startActivity(getActivity(), chatIntent, options.toBundle());
            }
        });

        mFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mStory.getOwner() == null) return;
                ((MoovzBaseActivity) getActivity()).googleAnalyticsSendEvent("Story", "Follow", null);
                // Follow hides itself at once, then sends the request, plays a sound and confirms
                // with a snackbar.
                mFollow.setVisibility(View.GONE);
                MoovzBaseActivity.mDataManager.requestProfileFollow(mStory.getOwner().getUserId(), 0, null);
                MoovzBaseActivity.mDataManager.playSound(5, 1);
                Snackbar.make(v, getString(R.string.started_following), Snackbar.LENGTH_LONG).show();
            }
        });

        mUserImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mStory.getOwner() == null) return;

                pausePlayer(false);
                ((MoovzBaseActivity) getActivity()).googleAnalyticsSendEvent("Story", "Profile", null);

                // Own stories open the user's own profile screen; others open the public profile,
                // with the owner passed as the extra.
                Intent profileIntent = new Intent(getActivity(), isMine ? ProfileMyActivity.class : ProfileActivity.class);
                profileIntent.putExtra("Profile", mStory.getOwner());
                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                ActivityCompat.startActivity(getActivity(), profileIntent, options.toBundle());
            }
        });

        mName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Name taps reuse the avatar handler, including its owner check and pause.
                mUserImage.performClick();
            }
        });

        mViewersOverflow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the viewers dialog with an empty list, the story id and the total viewer
                // count.
                pausePlayer(false);
                ((MoovzBaseActivity) getActivity()).showStoryViewersDialog(mStory.getId(), new ArrayList<ProfileItem>(), mStory.getViewersCounter());
            }
        });

        mMenu.setOnClickListener(new View.OnClickListener() {
            // Per-listener flag: the dismiss listener resumes playback unless the chosen item
            // hands resuming over to a follow-up dialog.
            private boolean resumeOnDismiss = true;

            @Override
            public void onClick(View v) {
                // Reset on every open so an earlier delete or abuse choice cannot block resuming
                // later.
                resumeOnDismiss = true;
                mPopupMenu = new PopupMenu(getActivity(), v);
                mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int i = item.getItemId();
                        switch (i) {
                            case R.id.popup_save:
                                ((MoovzBaseActivity) getActivity()).googleAnalyticsSendEvent("Story", "Save to My Profile", null);
                                MoovzBaseActivity.mDataManager.requestSaveStory(mStory.getId());
                                // Marked saved locally so the next own-story menu hides Save.
                                mStory.setSaved(true);
                                return true;
                            case R.id.popup_delete:
                                ((MoovzBaseActivity) getActivity()).googleAnalyticsSendEvent("Story", "Delete Story", null);
                                // Delete and abuse leave resuming to their dialog callbacks
                                // instead of the dismiss listener.
                                resumeOnDismiss = false;
                                ((MoovzBaseActivity) getActivity()).showGeneralDialog(getString(R.string.are_you_sure_you_want_to_delete_it), null, getString(R.string.yes), getString(R.string.no),
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                // On confirm, requests deletion, lets the activity
                                                // drop this page, clears the popup flag and resumes.
                                                MoovzBaseActivity.mDataManager.requestDeleteStory(mStory.getId());
                                                ((StoryViewActivity) getActivity()).deleteStory(mStory);
                                                isPopupVisible = false;
                                                startPlayer();
                                            }
                                        },
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                // Declining only resumes playback.
                                                startPlayer();
                                            }
                                        },
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                // The third callback also clears the popup flag
                                                // before resuming.
                                                isPopupVisible = false;
                                                startPlayer();
                                            }
                                        },
                                        false);
                                return true;
                            case R.id.popup_abuse:
                                ((MoovzBaseActivity) getActivity()).googleAnalyticsSendEvent("Story", "Report Abuse", null);
                                resumeOnDismiss = false;
                                ((MoovzBaseActivity) getActivity()).showAbuseDialog(mStory.getOwner().getUserId(), mStory.getId(), 10, new Runnable() {
                                    @Override
                                    public void run() {
                                        // The callback handed to the abuse dialog resumes
                                        // playback.
                                        startPlayer();
                                    }
                                });
                                return true;
                        }
                        // Unhandled item ids report the click as not consumed.
                        return false;
                    }
                });
                // Own stories use their own menu, with Save hidden once the story is saved.
                if (isMine) {
                    mPopupMenu.inflate(R.menu.popupmenu_storymine);
                    mPopupMenu.getMenu().findItem(R.id.popup_save).setVisible(!mStory.isSaved());
                } else
                    mPopupMenu.inflate(R.menu.popupmenu_story);
                mPopupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                    @Override
                    public void onDismiss(PopupMenu menu) {
                        // Clearing the flag first lets startPlayer proceed when resuming is
                        // allowed.
                        isPopupVisible = false;
                        if (resumeOnDismiss) startPlayer();
                    }
                });
                mPopupMenu.show();
                // The flag is set after showing and before pausing, so startPlayer stays blocked
                // until the popup is dismissed.
                isPopupVisible = true;

                pausePlayer(false);
            }
        });
    }

    /**
     * Counts one kiss in two places: the pending session count sent in onPause, and the story's
     * own counter used for display.
     */
    private void addCounter() {
        mStoryKisses++;
        mStory.addCounter();
        mKissCounter.setVisibility(View.VISIBLE);
        mKissCounter.setText(String.format(getString(mStory.getCounter() == 1 ? R.string.kiss : R.string.kisses), mStory.getCounter()));

        // A bounce pulse to 115% over 200 ms; both pivot values use half the counter's height.
        Animation a = new ScaleAnimation(1f, 1.15f, 1f, 1.15f, mKissCounter.getHeight() / 2, mKissCounter.getHeight() / 2);
        a.setInterpolator(new BounceInterpolator());
        a.setDuration(200);
        mKissCounter.startAnimation(a);

        // The reward text is refreshed with the new count while it is visible, using the same span
        // rule as initUI.
        if (((StoryViewActivity) getActivity()).isRewardStory() && mRewardText.getVisibility() == View.VISIBLE) {
            String replaceText = getString(R.string.your_story_has_reached);
            int iStart = replaceText.indexOf("%d");
            SpannableString ss = new SpannableString(String.format(replaceText, mStory.getCounter()));
            ss.setSpan(new RelativeSizeSpan(2f), iStart, iStart + String.valueOf(mStory.getCounter()).length(), 0);
            ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.primary)), iStart, iStart + String.valueOf(mStory.getCounter()).length(), 0);
            mRewardText.setText(ss);
        }
    }

    /**
     * An image page advances at timer end only when it is current, resumed, free of popup and
     * activity dialog, and not a reward story.
     */
    private boolean isFinishable() {
        return isMenuVisible && isResumed() && !isPopupVisible && (((StoryViewActivity) getActivity()) == null || !((StoryViewActivity) getActivity()).isRewardStory()) && (((MoovzBaseActivity) getActivity()).mDialog == null || !((MoovzBaseActivity) getActivity()).mDialog.isShowing());
    }

    /**
     * Stops both media paths and disables kissing; isReset also rewinds the video and the top bar
     * to zero.
     */
    public void pausePlayer(boolean isReset) {
        if (mStory == null) return;
        Log.e(TAG, "pausePlayer type=" + mStory.getMediaType() + " id=" + mStory.getId());
        // Cleared so that a following onStart does not autoplay.
        isStartPlayWhenReady = false;
        // Without the touch listener, taps add no kisses while paused.
        mFLo.setOnTouchListener(null);
        mFLo.removeCallbacks(null);

        if (player != null) {
            player.setPlayWhenReady(false);
            player.getPlaybackState();

            if (isReset) {
                player.seekTo(0);
                mTopProgressBar.setPosition(0);
            }
        }

        // Cancelling the timer stops image auto-advance and the bar animation.
        if (mTimer != null) mTimer.cancel();
    }

    public void startPlayer() {
        Log.e(TAG, "startPlayer");
        // Set before any check so that a player built later in onStart still begins playing.
        isStartPlayWhenReady = true;
        if (mStory == null) return;

        // Kissing is enabled for stories with a real id, even when playback is then deferred
        // below.
        if (!TextUtils.isEmpty(mStory.getId()) && !mStory.getId().equals("TEMP"))
            mFLo.setOnTouchListener(touchListener);

        // Defers while a popup or activity dialog is shown; their dismiss callbacks call
        // startPlayer again.
        if (isPopupVisible || (((MoovzBaseActivity) getActivity()) != null && ((MoovzBaseActivity) getActivity()).mDialog != null && ((MoovzBaseActivity) getActivity()).mDialog.isShowing()))
            return;

        // Video only resumes; its bar timer is rebuilt by the STATE_READY callback.
        if (mStory.getMediaType() == 2) {
            if (player != null) {
                player.setPlayWhenReady(true);
                player.getPlaybackState();
            }
        } else {
            if (mTimer != null) mTimer.cancel();

            // The image timer always restarts from the full duration and ticks every 200 ms. For
            // example, duration 5 gives 5000 ms, and at 1200 ms remaining the bar sits at 3800.
            final int imageViewDuration = (int) mStory.getDuration() * 1000;
            mTimer = new CountDownTimer(imageViewDuration, 200) {
                @Override
                public void onTick(long l) {
                    if (isMenuVisible) mTopProgressBar.setPosition((int) (imageViewDuration - l));
                }

                @Override
                public void onFinish() {
                    // The bar fills only on the current page; advancing also requires
                    // isFinishable.
                    if (isMenuVisible) mTopProgressBar.setPosition(imageViewDuration);
                    if (isFinishable()) {
                        ((StoryViewActivity) getActivity()).pageFwd();
                    }
                }
            };
            mTimer.start();
        }
    }

    /**
     * Maps player states onto the spinner, the top bar and paging; only state changes and errors
     * are handled.
     */
    private Player.EventListener playerListener = new Player.EventListener() {
        @Override
        public void onTimelineChanged(Timeline timeline, Object o, int i) {

        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroupArray, TrackSelectionArray trackSelectionArray) {

        }

        @Override
        public void onLoadingChanged(boolean b) {

        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            switch (playbackState) {
                case Player.STATE_IDLE:
                    break;
                case Player.STATE_BUFFERING:
                    // While buffering, the spinner shows and the bar timer stops, so the bar does
                    // not run ahead of the video.
                    mProgressBar.setVisibility(View.VISIBLE);
                    mTopProgressBar.setBufferedPosition(player.getDuration());
                    if (mTimer != null) mTimer.cancel();
                    break;
                case Player.STATE_READY:
                    // Once ready and playing, the bar takes the real duration and position, and a
                    // timer covers the remaining time. For example, a 15000 ms video at 4000 ms
                    // gets an 11000 ms timer, and each tick sets the bar to duration minus
                    // remaining. This timer never pages.
                    if (playWhenReady) {
                        mProgressBar.setVisibility(View.GONE);
                        mVideoView.setVisibility(View.VISIBLE);
                        mTopProgressBar.setDuration(player.getDuration());
                        mTopProgressBar.setPosition(player.getCurrentPosition());
                        mTopProgressBar.setBufferedPosition(0);

                        if (mTimer != null) mTimer.cancel();
                        mTimer = new CountDownTimer(player.getDuration() - player.getCurrentPosition(), 200) {
                            @Override
                            public void onTick(long l) {
                                if (isMenuVisible)
                                    mTopProgressBar.setPosition(player.getDuration() - l);
                            }

                            @Override
                            public void onFinish() {
                                if (isMenuVisible)
                                    mTopProgressBar.setPosition(player.getDuration());
                            }
                        };
                        mTimer.start();
                    }
                    break;
                case Player.STATE_ENDED:
                    // Rewinds first so any later start plays from the beginning. Reward pages
                    // loop; other pages advance only when resumed and current.
                    player.seekTo(0);
                    if (((StoryViewActivity) getActivity()).isRewardStory()) {
                        startPlayer();
                    } else {
                        if (isResumed() && isMenuVisible)
                            ((StoryViewActivity) getActivity()).pageFwd();
                    }
                    break;
            }
        }

        @Override
        public void onRepeatModeChanged(int i) {

        }

        @Override
        public void onShuffleModeEnabledChanged(boolean b) {

        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {
            Log.v(TAG, "Listener-onPlayerError " + e);

            // On any playback error the same source is prepared again and played at once.
            player.stop();
            player.prepare(mMediaSource);
            player.setPlayWhenReady(true);
        }

        @Override
        public void onPositionDiscontinuity(int i) {

        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

        }

        @Override
        public void onSeekProcessed() {

        }
    };

    /**
     * Turns short taps on the frame into kisses, or into story creation on the placeholder page.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        // Gives each kiss a random tilt; the down point is kept to measure movement at release.
        Random random = new Random();
        float screenXDown, screenYDown;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Consuming ACTION_DOWN is needed for the frame to receive the matching ACTION_UP.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                screenXDown = event.getX();
                screenYDown = event.getY();
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // The release point is where the kiss is drawn. A tap counts only within 50 px of
                // the down point on both axes; for example, a 30 px drift kisses and a 60 px drag
                // does not.
                final float x = event.getX();
                final float y = event.getY();

                // Ignore the tap if the finger moved too far
                if (Math.abs(event.getX() - screenXDown) > 50 || Math.abs(event.getY() - screenYDown) > 50)
                    return false;

                // The placeholder page opens story creation for a result with request code 9304
                // instead of adding a kiss.
                if (mStory.getId().equals("CREATE_STORY")) {
                    ((MoovzBaseActivity) getActivity()).googleAnalyticsSendEvent("Story", "Create a Story Thumb", null);

                    Intent storyIntent = new Intent(getActivity(), StoryCreateActivity.class);
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                    ActivityCompat.startActivityForResult(getActivity(), storyIntent, 9304, options.toBundle());
                } else {
                    ((MoovzBaseActivity) getActivity()).googleAnalyticsSendEvent("Story", "Kiss", null);

                    final ImageView kiss = new ImageView(getActivity());
                    FrameLayout.LayoutParams param;
                    // mStoryKisses counts earlier kisses, so with 3, 6 or 9 already counted, the
                    // 4th, 7th and 10th taps get kiss2_size.
                    if (mStoryKisses > 0 && mStoryKisses % 3 == 0)
                        param = new FrameLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.kiss2_size), getResources().getDimensionPixelSize(R.dimen.kiss2_size));
                    else
                        param = new FrameLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.kiss_size), getResources().getDimensionPixelSize(R.dimen.kiss_size));

                    MoovzBaseActivity.mDataManager.playSound(10, 1);
                    GlideApp.with(getActivity())
                            .asGif()
                            .load(R.drawable.story_kiss)
                            .listener(new RequestListener<GifDrawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                                    if (resource instanceof GifDrawable) {
                                        resource.setLoopCount(1);
                                    }
                                    return false;
                                }
                            })
                            .into(kiss);
                    // The tilt is between -45 and 44 degrees, since nextInt(90) returns 0 to 89.
                    kiss.setRotation(random.nextInt(90) - 45);
                    // The tap point becomes the kiss view's top-left corner, so the image extends
                    // right and down from it.
                    param.leftMargin = (int) x;
                    param.topMargin = (int) y;
                    mFLo.addView(kiss, param);
                    // The counter and animation update after the view is added.
                    addCounter();

                    // Each kiss stays 700 ms, fades over 500 ms, then is removed, so about 1.2 s
                    // per kiss.
                    mFLo.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            kiss.animate().alpha(0).setDuration(500).withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    mFLo.removeView(kiss);
                                }
                            }).start();
                        }
                    }, 700);

                    return true;
                }
            }

            // Other actions, such as moves, are not consumed.
            return false;
        }
    };

    /**
     * Shows at most 6 of the story's viewers, matching the overflow label that counts the rest
     * from the total.
     */
    private class ViewersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return mStory != null && mStory.getViewers() != null ? Math.min(mStory.getViewers().size(), 6) : 0;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lick_image, parent, false);

            ViewerViewHolders rcv = new ViewerViewHolders(view);
            return rcv;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
            final ProfileItem profile = mStory.getViewers().get(i);
            // A null entry is skipped without image or click binding.
            if (profile == null) return;

            // Thumbnails use the _t2.jpg variant under the viewer's profile path; without a user
            // or picture id, the default image is set directly.
            if (!TextUtils.isEmpty(profile.getUserId()) && !TextUtils.isEmpty(profile.getPictureId())) {
                GlideApp.with(StoryViewFragment.this)
                        .asDrawable()
                        .error(R.drawable.ic_profileimage_feed)
                        .placeholder(R.drawable.ic_profileimage_feed)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .circleCrop()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .load(MainActivity.mPreferenceManager.getString("s3_user_url", "") + profile.getUserId() + "/profile/" + profile.getPictureId() + "_t2.jpg")
                        .into(((ViewerViewHolders) viewHolder).image);
            } else {
                ((ViewerViewHolders) viewHolder).image.setImageResource(R.drawable.ic_profileimage_feed);
            }

            // Tapping a viewer pauses playback and opens that viewer's public profile.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pausePlayer(false);

                    Intent i = new Intent(getActivity(), ProfileActivity.class);
                    i.putExtra("Profile", profile);
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                    ActivityCompat.startActivity(getActivity(), i, options.toBundle());
                }
            });
        }
    }

    /**
     * Holds the avatar image of one viewer item.
     */
    private class ViewerViewHolders extends RecyclerView.ViewHolder {
        public ImageView image;

        public ViewerViewHolders(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.item_lick_image);
        }
    }
}
