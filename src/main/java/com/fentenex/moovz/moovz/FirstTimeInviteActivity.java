/*
 * Shows a welcome screen to someone who arrived through an invite, and lets them open the
 * inviter's profile, start a chat with them, or skip. onCreate reads the invite id and login flag
 * from the launching intent, asks the data manager for the inviter's profile, and then builds the
 * views. The profile comes back later, delivered on the main thread to onMessageEvent, which fills
 * in the picture, flag and names. Until then mProfile is null and the picture, profile and chat
 * handlers do nothing.
 */
package com.fentenex.moovz.moovz;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import air.com.interactech.moovz.R;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.fentenex.moovz.model.ConversationItem;
import com.fentenex.moovz.model.ProfileExtended;
import com.fentenex.moovz.model.ProfileItem;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FirstTimeInviteActivity extends MoovzBaseActivity {
	private static final String TAG = FirstTimeInviteActivity.class.getSimpleName();

	private TextView mTitle;
	private TextView mText1;
	private TextView mText2;
	private TextView mEnjoy;
	private TextView mName;
	private ImageView mImage;
	private FrameLayout mImageLO;
	private ImageView mFlag;
	private Button mProfileButton;
	private Button mChatButton;
	private TextView mSkip;

	/**
	 * Stays null until onMessageEvent receives a non-null profile, and every click handler except
	 * Skip checks it first.
	 */
	private ProfileExtended mProfile;
	/**
	 * Taken from the "isLogged" extra, which defaults to false; it chooses the texts in initUI and
	 * whether Skip opens MainActivity.
	 */
	private boolean mIsLogged;
	private String mInviteId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first_time_invite);

		// handleIntent must run before initUI, because initUI reads mIsLogged to pick its texts.
		// finish() only schedules closing, so with an empty invite id initUI and initButtons still
		// run.
		handleIntent();
		initUI();
		initButtons();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The screen is reported again on every resume, not only on first creation.
		googleAnalyticsSendScreen("/m/FirstTimeInvite");
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Null events are ignored, so a profile that already arrived stays shown. The picture URL is
	 * the stored "s3_user_url" base (empty if unset) followed by userId, "/profile/", pictureId
	 * and ".jpg"; for user 42 with picture 7 the tail is "42/profile/7.jpg".
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	@Override
	public void onMessageEvent(ProfileExtended profile) {
		if (profile != null) {
			mProfile = profile;
			GlideApp.with(this).asDrawable()
					.error(R.drawable.ic_profileimage_feed)
					.placeholder(R.drawable.ic_profileimage_feed)
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.circleCrop()
					.transition(DrawableTransitionOptions.withCrossFade())
					.load(mPreferenceManager.getString("s3_user_url", "") + mProfile.getUserId() + "/profile/" + mProfile.getPictureId() + ".jpg")
					.into(mImage);

			Resources resources = getResources();
			// Resolves a drawable named after the lower-case country code at run time;
			// getIdentifier yields 0 when no such resource exists.
			int fid = resources.getIdentifier("drawable/" + mProfile.getCountryCodeLower(), null, getPackageName());
			// no flag drawable for this country code: use the default flag
			if (fid <= 0) {
				fid = R.drawable.lgbt;
			}
			mFlag.setImageResource(fid);

			// Replaces any title set by initUI with the hello_username string, filled with the
			// stored nickname or an empty string if none is stored.
			mTitle.setText(String.format(getString(R.string.hello_username), mPreferenceManager.getString("user_nickname", "")));
			mEnjoy.setText(getString(R.string.enjoy_sender));
			mName.setText(mProfile.getNickname());
		}
	}

	private void handleIntent() {
		Intent intent = getIntent();
		mInviteId = intent.getStringExtra("inviteID");
		mIsLogged = intent.getBooleanExtra("isLogged", false);

		// isEmpty treats both a missing extra (null) and "" as no invite, so no profile request is
		// made in that case.
		if (TextUtils.isEmpty(mInviteId)) {
			finish();
		} else {
			mDataManager.requestProfileFollow(mInviteId, 1);
		}
	}

	private void initUI() {
		mTitle = (TextView) findViewById(R.id.fti_title);
		mText1 = (TextView) findViewById(R.id.fti_text1);
		mText2 = (TextView) findViewById(R.id.fti_text2);
		mEnjoy = (TextView) findViewById(R.id.fti_enjoy);
		mName = (TextView) findViewById(R.id.fti_name);
		mImageLO = (FrameLayout) findViewById(R.id.fti_image_lo);
		mImage = (ImageView) findViewById(R.id.fti_image);
		mFlag = (ImageView) findViewById(R.id.fti_flag);
		mProfileButton = (Button) findViewById(R.id.fti_profile);
		mChatButton = (Button) findViewById(R.id.fti_message);

		mTitle.setTypeface(MoovzBaseActivity.regular);
		mText1.setTypeface(MoovzBaseActivity.regular);
		mText2.setTypeface(MoovzBaseActivity.regular);
		mEnjoy.setTypeface(MoovzBaseActivity.regular);
		mName.setTypeface(MoovzBaseActivity.regular);
		mProfileButton.setTypeface(MoovzBaseActivity.regular);
		mChatButton.setTypeface(MoovzBaseActivity.regular);

		// Logged-in users get the mutual-follower texts; everyone else keeps the texts from the
		// layout.
		if (mIsLogged) {
			mTitle.setText(String.format(getString(R.string.hello_user), mPreferenceManager.getString("user_nickname", "")));
			mText1.setText(getString(R.string.thanks_we_are_mutual_followers));
			mText2.setText(getString(R.string.nice_to_get_message));
		}

		// The title is hidden and replaced by a custom view inflated from actionbar_imagebutton,
		// sized to fill the bar, whose action text becomes the Skip control.
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);

		LayoutInflater inflator = LayoutInflater.from(this);
		View v = inflator.inflate(R.layout.actionbar_imagebutton, null);
		mSkip = v.findViewById(R.id.actionbar_action1);
		mSkip.setText("Skip");

		actionBar.setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		actionBar.setDisplayShowCustomEnabled(true);
	}

	private void initButtons() {

		mSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A user who is not logged in is sent on to MainActivity with startDiscover set,
				// before this screen closes; a logged-in user simply returns. The animation scales
				// up from the tapped view's full bounds.
				if (!mIsLogged) {
					Intent intent = new Intent(FirstTimeInviteActivity.this, MainActivity.class);
					intent.putExtra("startDiscover", true);
					ActivityOptionsCompat options = ActivityOptionsCompat.
							makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
					ActivityCompat.startActivity(FirstTimeInviteActivity.this, intent, options.toBundle());
				}
				finish();
			}
		});

		// Tapping the picture frame does the same as the profile button: it opens ProfileActivity
		// with a ProfileItem built from mProfile.
		mImageLO.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mProfile == null) {
					return;
				}
				Intent intent = new Intent(FirstTimeInviteActivity.this, ProfileActivity.class);
				intent.putExtra("Profile", new ProfileItem(mProfile));
				ActivityOptionsCompat options = ActivityOptionsCompat.
						makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
				ActivityCompat.startActivity(FirstTimeInviteActivity.this, intent, options.toBundle());
			}
		});

		mProfileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mProfile == null) {
					return;
				}
				Intent intent = new Intent(FirstTimeInviteActivity.this, ProfileActivity.class);
				intent.putExtra("Profile", new ProfileItem(mProfile));
				ActivityOptionsCompat options = ActivityOptionsCompat.
						makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
				ActivityCompat.startActivity(FirstTimeInviteActivity.this, intent, options.toBundle());
			}
		});

		mChatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Nothing to seed until the inviter's profile has arrived.
				if (mProfile == null) {
					return;
				}
				// Only the inviter's id, picture, nickname and country code are known here, so the
				// other fields get empty strings, zero and false. The chat opens under the "inbox"
				// filter.
				ConversationItem conversation = new ConversationItem("", "", "", mProfile.getUserId(), mProfile.getPictureId(), mProfile.getNickname(), mProfile.getCountryCode(),
						0, false, "", "");
				Intent intent = new Intent(FirstTimeInviteActivity.this, ChatActivity.class);
				intent.putExtra("ConversationItem", conversation);
				intent.putExtra("FilterType", "inbox");
				ActivityOptionsCompat options = ActivityOptionsCompat.
						makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
				ActivityCompat.startActivity(FirstTimeInviteActivity.this, intent, options.toBundle());
			}
		});
	}
}
