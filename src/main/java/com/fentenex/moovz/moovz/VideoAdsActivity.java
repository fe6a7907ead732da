/*
 * Plays the video URL from the intent in a VideoView with the system media controller, showing a
 * spinner and a background until the player is prepared. handleIntent reads the extras before the
 * layout is inflated, initUI and initButtons bind the views once, and onStart wires the listeners
 * and starts playback each time the screen becomes visible, while onStop releases the player. When
 * playback ends a replay button and the background come back; an error shows a message instead.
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

/**
 * Full-screen player for a video of a post, comment or chat message ("VideoUrl" extra). "Origin"
 * names where it was opened, for analytics.
 */
public class VideoAdsActivity extends MoovzBaseActivity {

    private static final String TAG = VideoAdsActivity.class.getSimpleName();
    private VideoView mVideoView;
    private ImageButton mCancel;
    private ImageView mReplay;
    private FrameLayout mVideoBG;
    private MediaController mMediaController;
    private CircularProgressBar mProgressBar;
    private String mVideoUrl;
    private String mOrigin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs only the intent, so it runs before setContentView and the URL and origin are ready
        // for onStart and onResume.
        handleIntent();
        setContentView(R.layout.activity_video);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        initUI();
        initButtons();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set on every start, since onStop releases the player.
        mVideoView.setVideoURI(Uri.parse(mVideoUrl));
        mVideoView.setMediaController(mMediaController);
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Plays once; the completion listener below then offers replay instead of the
                // video restarting by itself.
                mp.setLooping(false);
                // The spinner and the background cover the view until the video can be shown, so
                // both are hidden once the player is ready.
                mProgressBar.setVisibility(View.GONE);
                mVideoBG.setVisibility(View.GONE);
            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.w(TAG, "onError what=" + what + " extra=" + extra);
                mProgressBar.setVisibility(View.GONE);
                showShutterMessage("", getString(R.string.oops_something_went_wrong), 0, 0, null, null, null);
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own and only the shutter message appears.
                return true;
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mReplay.setVisibility(View.VISIBLE);
                mVideoBG.setVisibility(View.VISIBLE);
            }
        });
        mVideoView.requestFocus();
        mVideoView.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With no Origin extra the screen is logged as "/m/Video/".
        googleAnalyticsSendScreen("/m/Video/" + (mOrigin == null ? "" : mOrigin));
    }

    @Override
    protected void onStop() {
        // Frees the player while the screen is hidden; a later onStart prepares the video again
        // from its start.
        mVideoView.stopPlayback();
        super.onStop();
    }

    private void handleIntent() {
        Intent intent = getIntent();
        mVideoUrl = intent.getStringExtra("VideoUrl");
        mOrigin = intent.getStringExtra("Origin");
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
                mVideoView.requestFocus();
                // After completion start() plays the same video again from its beginning, and the
                // replay button and background hide until it ends once more.
                mVideoView.start();
                mReplay.setVisibility(View.GONE);
                mVideoBG.setVisibility(View.GONE);
            }
        });
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
