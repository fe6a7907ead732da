/*
 * Shows a landing screen with a muted, looping background video and controls for registering,
 * signing in, and opening the terms and privacy pages. onCreateView builds the video URI, finds
 * the views and attaches the click listeners. onStart then starts playback and onStop stops it, so
 * the video plays only while the fragment is started. If the player reports an error, the video
 * view is hidden and a static image is shown in its place. Each click hands off to the host
 * activity, which must be an InitialFlowActivity or MoovzBaseActivity for the casts to hold, and
 * sends an analytics event.
 */
package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;

public class LandingFragment extends Fragment{
	
	private static final String TAG = LandingFragment.class.getSimpleName();
	
	//UI
	private VideoView mVideoBG;
	/**
	 * Fallback background, made visible only by mOnErrorListener when the video fails.
	 */
	private ImageView mImageBG;
	private Button mRegister;
	private Button mSignin;
	private ImageView mTitle;
	private TextView mTutorial;
	public TextView mTerms;
	public TextView mPrivacy;
	
	//Video BG
	private String mVideoPath;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		/* GENERATE THE VIEW */
	    View rootView = inflater.inflate(R.layout.fragment_landing, null);
	    // Raw resource id of the background video
	    mVideoPath = "android.resource://" + getActivity().getPackageName()+"/2131755505";

		initUI(rootView);
		initButtons();
		
		return rootView;
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// The URI is set on every start because onStop calls stopPlayback, which releases the
		// player; returning to the screen needs a fresh open.
		mVideoBG.setVideoURI(Uri.parse(mVideoPath));
		mVideoBG.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){

			@Override
			public void onPrepared(MediaPlayer mp) {
				Log.w(TAG, "onPrepared");
				// Volume 0 on both channels keeps the background silent, and looping means
				// onCompletion below does not fire during normal playback.
				mp.setVolume(0, 0);
				mp.setLooping(true);
			}
			
		});
		mVideoBG.setOnErrorListener(mOnErrorListener);
		mVideoBG.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				Log.w(TAG, "onCompletion");
			}
		});
		mVideoBG.requestFocus();
		// start may run before preparation finishes; VideoView records the request and begins
		// playing once prepared.
		mVideoBG.start();
		
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStop() {
		// Playback is stopped before super.onStop so the player is released while the view still
		// exists; onStart reopens it.
		mVideoBG.stopPlayback();
		super.onStop();
	}
	
	/**
	 * Initializes the UI
	 */
	private void initUI( View root ) {
		//Buttons
		mRegister = (Button) root.findViewById(R.id.landing_registration_btn);
		mSignin = (Button) root.findViewById(R.id.landing_signin_btn);
		mTutorial = (TextView) root.findViewById(R.id.landing_tutorial);
		//Title
		mTitle = (ImageView) root.findViewById(R.id.landing_title);
		//Terms & Conditions
		mTerms = (TextView) root.findViewById(R.id.landing_terms);
		mPrivacy = (TextView) root.findViewById(R.id.landing_privacy);
		//Video bg
		mVideoBG = (VideoView) root.findViewById(R.id.landing_video_bg);
		mImageBG = (ImageView) root.findViewById(R.id.landing_image_bg);
		//TypeFace
		mRegister.setTypeface((MoovzBaseActivity.bold));
		mSignin.setTypeface((MoovzBaseActivity.bold));
		mTutorial.setTypeface((MoovzBaseActivity.bold));
		mTerms.setTypeface(MoovzBaseActivity.regular);
		mPrivacy.setTypeface(MoovzBaseActivity.regular);
		// setAlpha exists only from API 11, hence the guard; older devices show the tutorial label
		// fully opaque.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			mTutorial.setAlpha(0.7f);
		}
		
	}
	/**
	 * sets the initial button listeners
	 */
	private void initButtons() {
		//Sign up
		mRegister.setOnClickListener(new View.OnClickListener() {
			
			// Moves the shared static pager in InitialFlowActivity to page index 4, with true
			// animating the transition.
			@Override
			public void onClick(View v) {
				
				//Navigate to registration page
				InitialFlowActivity.mJazzyViewPager.setCurrentItem(4,true);
				
				//GA CALL
				((MoovzBaseActivity)getActivity()).googleAnalyticsSendEvent("Register", "Login", "register");
			}
		});
		//Sign In
		mSignin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//Navigate to login activity
				Intent intent = getActivity()
    					.getIntent().setClass(getActivity(), LogInActivity.class)
    					.setFlags(0);
				// The activity's own intent is reused with its class changed to LogInActivity and
				// its flags cleared, so any extras it carried are passed on. The new screen scales
				// up from the tapped button's bounds, from 0,0 to its width and height.
				ActivityOptionsCompat options = ActivityOptionsCompat.
						makeScaleUpAnimation(v, 0,0, v.getWidth(), v.getHeight());
				ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
				
				//GA CALL
				((MoovzBaseActivity)getActivity()).googleAnalyticsSendEvent("Register", "Login", "goto-login");
			}
		});
		
		//Terms And Conditions
		mTerms.setOnClickListener(new View.OnClickListener() {
			
			// The page URL is TERMS_URL plus the data manager's static page ending. The progress
			// bar is shown first, then the URL is loaded into the host's web view, which is then
			// animated in.
			@Override
			public void onClick(View v) {
				//Show the progress bar
				((InitialFlowActivity) getActivity()).mProgressBar.setVisibility(View.VISIBLE);
				//Open Webview
				((InitialFlowActivity) getActivity()).mWebview.loadUrl(InitialFlowActivity.TERMS_URL+MoovzBaseActivity.mDataManager.getStaticPageURLEnding());
				((InitialFlowActivity) getActivity()).showAnimateWebview();
				
				//GA CALL
				((MoovzBaseActivity)getActivity()).googleAnalyticsSendEvent("Register", "Info", "terms");
			}
		});
		//Privacy Policy
		mPrivacy.setOnClickListener(new View.OnClickListener() {
			
			// Same sequence as the terms link, but built on PRIVACY_URL.
			@Override
			public void onClick(View v) {
				//Show the progress bar
				((InitialFlowActivity) getActivity()).mProgressBar.setVisibility(View.VISIBLE);
				//Open Webview
				((InitialFlowActivity) getActivity()).mWebview.loadUrl(InitialFlowActivity.PRIVACY_URL+MoovzBaseActivity.mDataManager.getStaticPageURLEnding());
				((InitialFlowActivity) getActivity()).showAnimateWebview();
				
				//GA CALL
				((MoovzBaseActivity)getActivity()).googleAnalyticsSendEvent("Register", "Info", "privacy");
			}
		});
	}
	
	/**
	 * Error listener for the video player
	 */
	private MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {		
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.w(TAG, "onError");
			mVideoBG.setVisibility(View.GONE);
			mImageBG.setVisibility(View.VISIBLE);
			// Returning true marks the error as handled, so VideoView neither shows its own error
			// dialog nor calls onCompletion.
			return true;
		}
	};
}
