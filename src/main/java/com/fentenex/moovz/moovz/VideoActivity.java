/*
 * Plays one video full screen and lets the user replay it or close the screen. The URL is built in
 * onCreate from a stored asset base URL and the "data" extra. Playback is set up and started in
 * every onStart and stopped in onStop. The listeners hide the progress bar and background once the
 * video is ready, and show the background with a replay icon when it ends.
 */
package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

public class VideoActivity extends MoovzBaseActivity {

    private static final String TAG = VideoActivity.class.getSimpleName();
    private VideoView mVideoView;
    private ImageButton mCancel;
    private ImageView mReplay;
    private FrameLayout mVideoBG;
    private MediaController mMediaController;
    private CircularProgressBar mProgressBar;
    private String mVideoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the views exist because it only sets mVideoPath, which onStart needs.
        handleIntent();
        setContentView(R.layout.activity_video);
        initUI();
        initButtons();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set again on every start because onStop calls stopPlayback, so returning to the screen
        // opens the video from the beginning.
        mVideoView.setVideoURI(Uri.parse(mVideoPath));
        mVideoView.setMediaController(mMediaController);

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            // Hide the progress bar and background once the video is ready
            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.w(TAG, "onPrepared");
                // Plays at full volume on both channels with no looping, so the completion
                // listener fires when the video ends.
                mp.setVolume(1.0f, 1.0f);
                mp.setLooping(false);
                mProgressBar.setVisibility(View.GONE);
                mVideoBG.setVisibility(View.GONE);
            }
        });
        mVideoView.setOnErrorListener(mOnErrorListener);
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.w(TAG, "onCompletion");
                mReplay.setVisibility(View.VISIBLE);
                mVideoBG.setVisibility(View.VISIBLE);
            }
        });
        mVideoView.requestFocus();
        mVideoView.start();
    }

    private MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.w(TAG, "onError what=" + what + " extra=" + extra);
            // Hides the spinner so it does not keep spinning behind the error.
            mProgressBar.setVisibility(View.GONE);
            // Returning false lets VideoView show its error dialog, which then calls the
            // completion listener.
            return false;
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        googleAnalyticsSendScreen("/m/Video/");
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onStop() {
        // Stops playback whenever the screen leaves view; onStart sets it up again.
        mVideoView.stopPlayback();
        super.onStop();
    }

    private void handleIntent() {
        Intent intent = getIntent();
        // Takes the base URL from preferences, or an empty string if it is unset, and appends the
        // "data" extra as the path.
        mVideoPath = mPreferenceManager.getString("s3_asset_url", "") + intent.getStringExtra("data");
        Log.e(TAG, "Announcement Video path =" + mVideoPath);
    }

    private void initUI() {
        mVideoView = (VideoView) findViewById(R.id.video_view);
        mVideoBG = (FrameLayout) findViewById(R.id.video_bg);
        mReplay = (ImageView) findViewById(R.id.video_replay);
        mCancel = (ImageButton) findViewById(R.id.video_cancel);
        mProgressBar = (CircularProgressBar) findViewById(R.id.video_circular_progressbar);

        mMediaController = new MediaController(this);
    }

    private void initButtons() {
        mReplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After completion, start plays the video again from the beginning; the replay
                // icon and background are hidden for playback.
                mVideoView.requestFocus();
                mVideoView.start();
                mReplay.setVisibility(View.GONE);
                mVideoBG.setVisibility(View.GONE);
            }
        });
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the spinner while the activity finishes.
                mProgressBar.setVisibility(View.VISIBLE);
                finish();
            }
        });
    }
}
