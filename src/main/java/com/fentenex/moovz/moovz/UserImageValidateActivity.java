/*
 * Shows the cropped image passed in as "ImageFile" and uploads it as the profile image when Save
 * is tapped. The upload is a chain of DataManager requests, each moved along by a SystemEvent
 * delivered to onMessageEvent. requestUploadBegin leads to event 52, which carries the file id and
 * starts the chunked upload. Event 54 requests the upload end using that stored mFileId, so 52
 * must arrive first. On event 56 the returned picture id is saved and the screen closes. Events
 * 53, 55 and 57 go through handleUploadError, which shows an error and re-enables the Save button.
 */
package com.fentenex.moovz.moovz;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import air.com.interactech.moovz.R;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.dx.dxloadingbutton.lib.LoadingButton;
import com.fentenex.moovz.managers.DataManager;
import com.fentenex.moovz.model.SystemEvent;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.File;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserImageValidateActivity extends MoovzBaseActivity
{
	private static final String TAG = UserImageValidateActivity.class.getSimpleName();

	private ImageView mImage;
	private String mFilePath;
	private String mFileId;
	private boolean mIsSendingPost;
	private CircularProgressBar mProgressBar;
	private LoadingButton mSave;
	private TextView mText;
	private TextView mChangeImage;

	private String mUid;
	private String mPid;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		handleIntent();
		setContentView(R.layout.activity_userimagevalidate);
		initUI();
		initButtons();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		googleAnalyticsSendScreen("/m/Register/ValidateProfileImage");
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_blank, menu);
		return true;
	}

	@Override
	public void onBackPressed()
	{
		// Opens the chooser screen again before closing this one. The intent carries no UID or
		// PID, so that screen shows the placeholder image.
		startActivity(new Intent(UserImageValidateActivity.this, UserImageActivity.class));
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Subscribe(threadMode = ThreadMode.POSTING)
	@Override
	public void onMessageEvent(SystemEvent event)
	{
		Log.i(TAG, "received SystemEvent " + event);
		switch (event.getEvent())
		{
		case 52:
			mFileId = event.getExtraData();
			mDataManager.requestUploadFileChunked(new File(mFilePath), mFileId);
			break;
		case 53:
			handleUploadError(null, true);
			break;
		case 54:
			mDataManager.requestUploadEnd(new File(mFilePath), null, mFileId, "image", "profile-image", null, null, null, false);
			break;
		case 55:
		case 57:
			// Both codes are handled by handleUploadError. It already posts to the UI thread, so
			// this extra runOnUiThread only adds another hop.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					handleUploadError(null, true);
				}
			});
			break;
		case 56:
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					mSave.loadingSuccessful();
				}
			});
			// A picture id, when present, is stored as "picture_id", and the static
			// DataManager.isImageChanged flag is raised for other screens to read. The screen
			// finishes whether or not an id came back.
			if (event.getExtraData() != null)
			{
				mPreferenceManager.setString("picture_id", event.getExtraData());
				DataManager.isImageChanged = true;
			}
			finish();
			break;
		}
		super.onMessageEvent(event);
	}

	private void handleIntent()
	{
		Intent intent = getIntent();
		// Without "ImageFile" the activity finishes. UID and PID are only read here to be
		// forwarded when the user picks a different image.
		if (intent.hasExtra("ImageFile"))
		{
			mFilePath = intent.getStringExtra("ImageFile");
			mUid = intent.getStringExtra("UID");
			mPid = intent.getStringExtra("PID");
		}
		else
		{
			finish();
		}
	}

	private void initUI()
	{
		mImage = findViewById(R.id.userimagevalidate_image);
		mSave = findViewById(R.id.userimagevalidate_letmein);
		mText = findViewById(R.id.userimagevalidate_text);
		mChangeImage = findViewById(R.id.userimagevalidate_cancel);

		mSave.setTypeface(bold);
		mText.setTypeface(bold);
		mChangeImage.setTypeface(regular);
		GlideApp.with(this).asDrawable()
				.error(R.drawable.ic_profileimage_feed)
				.placeholder(R.drawable.ic_profileimage_feed)
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.circleCrop()
				.transition(DrawableTransitionOptions.withCrossFade())
				.load(mFilePath)
				.into(mImage);
	}

	private void initButtons()
	{
		mSave.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				googleAnalyticsSendEvent("Profile", "MainPicture", "Save");

				// Making the button unclickable stops a second upload from starting while one is
				// in progress. handleUploadError makes it clickable again.
				mSave.setClickable(false);
				mSave.startLoading();
				uploadReturnProfileImage();
			}
		});
		mChangeImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Returns to the chooser with the same UID and PID. On Lollipop and later, the
				// image is shared through the "profile_image" transition name; older versions use
				// a scale-up from the image bounds.
				Intent i = new Intent(UserImageValidateActivity.this, UserImageActivity.class);
				i.putExtra("ImageFile", mFilePath);
				i.putExtra("UID", mUid);
				i.putExtra("PID", mPid);
				ActivityOptionsCompat options;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					options = ActivityOptionsCompat.makeSceneTransitionAnimation(UserImageValidateActivity.this, mImage, "profile_image");
				}
				else
				{
					options = ActivityOptionsCompat.makeScaleUpAnimation(mImage, 0, 0, mImage.getWidth(), mImage.getHeight());
				}
				ActivityCompat.startActivity(UserImageValidateActivity.this, i, options.toBundle());
				finish();
			}
		});
	}

	/**
	 * The size check and the begin request run on a new thread, off the UI thread. Progress after
	 * that arrives only through onMessageEvent.
	 */
	private void uploadReturnProfileImage()
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				final File finalFile = new File(mFilePath);
				// Maximum upload size in megabytes
				int maxSize = mPreferenceManager.getInt("max_file_size", 32);
				// The limit in megabytes is turned into bytes. For example, the default of 32
				// gives 32 * 1024 * 1024 = 33,554,432 bytes, and a larger file is rejected with a
				// message that includes 32.
				if (finalFile.length() > maxSize * 1024 * 1024)
				{
					handleUploadError(String.format(getString(R.string.file_limit_size), maxSize), true);
				}
				else
				{
					mDataManager.requestUploadBegin();
				}
			}
		}).start();
	}

	/**
	 * When displayError is true, the generic error title is shown above errorDescription, which
	 * may be null. The work is posted to the UI thread because callers include the upload thread
	 * and event handlers. The loading button is then reset so the user can retry.
	 */
	private void handleUploadError(final String errorDescription, final boolean displayError)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				showShutterMessage(displayError ? getString(R.string.an_error_occurred) : null, errorDescription, 0, 0, null, null, null);
				mIsSendingPost = false;
				mSave.loadingFailed();
				mSave.setClickable(true);
			}
		});
	}
}
