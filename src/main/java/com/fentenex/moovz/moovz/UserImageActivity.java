/*
 * Lets the user pick a profile picture from the camera or the gallery, crop it to a 1:1 oval, and
 * pass the result on to UserImageValidateActivity. A button click creates an ImageChooserManager
 * with the matching chooser code and starts it. The chosen file then reaches imageChooserListener,
 * which starts the cropper. onActivityResult routes chooser results back into the manager and
 * checks the cropper's output size before moving on. chooserType and mFilePath are saved and
 * restored with instance state, so the manager can be rebuilt if the activity was recreated while
 * the chooser was open.
 */
package com.fentenex.moovz.moovz;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import air.com.interactech.moovz.R;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ChosenImages;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.File;

public class UserImageActivity extends MoovzBaseActivity
{
	private static final String TAG = UserImageActivity.class.getSimpleName();
	private static final int DEFAULT_ASPECT_RATIO_VALUES = 320;

	private String mUid;
	private String mPid;

	private Menu mMenu;
	private FrameLayout mLO;
	private ImageView mImage;
	private TextView mGalleryText;
	private TextView mPhotoText;
	private TextView mText;
	private TextView mDontShow;
	private LinearLayout mPhoto;
	private LinearLayout mGallery;
	private CircularProgressBar mImageProgressBar;

	private String mFilePath;
	private int chooserType;
	private boolean mClickedPhoto;
	private boolean mShowDontShow;

	private ImageChooserManager imageChooserManager;
	/**
	 * Receives the single file from the chooser and only lets png, jpg, jpeg and gif through to
	 * the cropper. Any other extension, or none, hides the spinner and shows an error. The view
	 * changes are posted with runOnUiThread so they run on the UI thread whichever thread delivers
	 * the callback.
	 */
	private ImageChooserListener imageChooserListener = new ImageChooserListener()
	{
		@Override
		public void onImageChosen(final ChosenImage image)
		{
			Log.i(TAG, "ImageChooserListener onImageChosen");
			if (image != null)
			{
				mFilePath = image.getFilePathOriginal();
				final File finalFile = new File(mFilePath);
				String fileExtension = MimeTypeMap.getFileExtensionFromUrl(mFilePath);
				if (fileExtension.equalsIgnoreCase("png")
						|| fileExtension.equalsIgnoreCase("jpg")
						|| fileExtension.equalsIgnoreCase("jpeg")
						|| fileExtension.equalsIgnoreCase("gif"))
				{
					// The cropper reports back through onActivityResult with
					// CROP_IMAGE_ACTIVITY_REQUEST_CODE.
					CropImage.activity(Uri.fromFile(finalFile)).setGuidelines(CropImageView.Guidelines.ON_TOUCH)
							.setAutoZoomEnabled(true).setCropShape(CropImageView.CropShape.OVAL).setAspectRatio(1, 1).start(UserImageActivity.this);
				}
				else
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							mImageProgressBar.setVisibility(View.GONE);
							showShutterMessage(getString(R.string.an_error_occurred), null, 0, 0, null, null, null);
						}
					});
				}
			}
		}

		@Override
		public void onError(String reason)
		{
			Log.e(TAG, "ImageChooserListener onError " + reason);
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					mImageProgressBar.setVisibility(View.GONE);
				}
			});
		}

		@Override
		public void onImagesChosen(ChosenImages images)
		{
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// handleIntent must run before initUI, which reads mUid, mPid and mShowDontShow to choose
		// the image, the title and whether the bottom text is shown.
		super.onCreate(savedInstanceState);

		handleIntent();
		setContentView(R.layout.activity_userimage);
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
		googleAnalyticsSendScreen("/m/Register/AddProfileImage");
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_add_profile_image, menu);
		mMenu = menu;
		return true;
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

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.e(TAG, "onActivityResult : " + requestCode + "," + resultCode);
		// 291: gallery chooser, 294: camera chooser
		if (resultCode == RESULT_OK && (requestCode == 291 || requestCode == 294))
		{
			// A null manager means the activity was recreated while the chooser was open. It is
			// rebuilt from the restored chooserType and mFilePath before the result is submitted.
			if (imageChooserManager == null)
			{
				reinitializeImageChooser();
			}
			imageChooserManager.submit(requestCode, data);
		}
		else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE)
		{
			// Only dimensions are decoded (inJustDecodeBounds), so no pixel memory is allocated. A
			// crop is accepted only when both sides are at least 300. For example, 320x320 goes on
			// to validation, while 280x400 shows the image-too-small message.
			CropImage.ActivityResult result = CropImage.getActivityResult(data);
			if (resultCode == RESULT_OK)
			{
				Uri resultUri = result.getUri();
				BitmapFactory.Options bmOptions = new BitmapFactory.Options();
				bmOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(resultUri.getPath(), bmOptions);
				if (bmOptions.outWidth >= 300 && bmOptions.outHeight >= 300)
				{
					Intent i = new Intent(UserImageActivity.this, UserImageValidateActivity.class);
					i.putExtra("ImageFile", resultUri.getPath());
					i.putExtra("UID", mUid);
					i.putExtra("PID", mPid);
					ActivityCompat.startActivity(this, i, ActivityOptionsCompat
							.makeScaleUpAnimation(mImage, 0, 0, mImage.getWidth(), mImage.getHeight()).toBundle());
					// finish removes this screen from the back stack. UserImageValidateActivity's
					// own back handling starts this activity again.
					finish();
				}
				else
				{
					showShutterMessage(getString(R.string.an_error_occurred), getString(R.string.image_too_small), 0, 0, null, null, null);
					mImageProgressBar.setVisibility(View.GONE);
				}
			}
			else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE)
			{
				Log.e(TAG, "CROP IMAGE ERROR : " + result.getError());
				mImageProgressBar.setVisibility(View.GONE);
			}
			else
			{
				// A cancelled crop, and any other result code, just hides the spinner so the
				// screen can be used again.
				mImageProgressBar.setVisibility(View.GONE);
			}
		}
		else
		{
			mImageProgressBar.setVisibility(View.GONE);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Both values are what reinitializeImageChooser needs to rebuild the manager after the
		// activity is recreated.
		outState.putInt("chooser_type", chooserType);
		outState.putString("media_path", mFilePath);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey("chooser_type"))
			{
				chooserType = savedInstanceState.getInt("chooser_type");
			}
			if (savedInstanceState.containsKey("media_path"))
			{
				mFilePath = savedInstanceState.getString("media_path");
			}
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 8:
			// Request 8 re-clicks whichever button triggered it, tracked by mClickedPhoto. The
			// repeated click runs its permission check again, which now passes, and starts the
			// chooser. A denial does nothing.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				if (mClickedPhoto)
				{
					mPhoto.performClick();
				}
				else
				{
					mGallery.performClick();
				}
			}
			break;
		case 9:
			// Request 9 only ever retries the photo button.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				mPhoto.performClick();
			}
			break;
		}
	}

	private void handleIntent()
	{
		Intent intent = getIntent();
		// Both UID and PID must be present. Otherwise both stay null, mShowDontShow stays false,
		// and initUI shows the placeholder image.
		if (intent.hasExtra("UID") && intent.hasExtra("PID"))
		{
			mUid = intent.getStringExtra("UID");
			mPid = intent.getStringExtra("PID");
			mShowDontShow = intent.getBooleanExtra("ShowDontShow", false);
		}
	}

	private void initUI()
	{
		mLO = findViewById(R.id.userimage_lo);

		mImage = findViewById(R.id.userimage_image);
		mPhoto = findViewById(R.id.userimage_photo);
		mGallery = findViewById(R.id.userimage_gallery);
		mPhotoText = findViewById(R.id.userimage_gallery_text);
		mGalleryText = findViewById(R.id.userimage_photo_text);
		mText = findViewById(R.id.userimage_text);
		mDontShow = findViewById(R.id.userimage_bottom_text);

		mImageProgressBar = findViewById(R.id.userimage_image_progressbar);

		mPhotoText.setTypeface(bold);
		mGalleryText.setTypeface(bold);
		mText.setTypeface(bold);
		mDontShow.setTypeface(regular);

		// A missing uid or pid, or a pid holding the literal text "null", means there is no
		// current picture to load, so the placeholder and the "add" title are used.
		if (TextUtils.isEmpty(mUid) || TextUtils.isEmpty(mPid) || mPid.equalsIgnoreCase("null"))
		{
			mImage.setImageResource(R.drawable.ic_profileimage_feed);
			getSupportActionBar().setTitle(getString(R.string.add_profile_picture));
		}
		else
		{
			// The URL is the saved base URL plus uid, "/profile/", pid and "_r160.png". For
			// example, base "B", uid "u1" and pid "p9" give "Bu1/profile/p9_r160.png". The
			// placeholder also serves as the error image.
			GlideApp.with(this).asDrawable()
					.error(R.drawable.ic_profileimage_feed)
					.placeholder(R.drawable.ic_profileimage_feed)
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.circleCrop()
					.transition(DrawableTransitionOptions.withCrossFade())
					.load(mPreferenceManager.getString("s3_user_url", "") + mUid + "/profile/" + mPid + "_r160.png")
					.into(mImage);

			getSupportActionBar().setTitle(getString(R.string.change_profile_picture));
		}
		mDontShow.setVisibility(mShowDontShow ? View.VISIBLE : View.GONE);
	}

	private void initButtons()
	{
		mPhoto.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The flag is set before the permission check so onRequestPermissionsResult knows
				// which button to retry if a prompt is shown.
				mClickedPhoto = true;
				if (checkCameraPermission())
				{
					googleAnalyticsSendEvent("Profile", "photo", "upload");

					mImageProgressBar.setVisibility(View.VISIBLE);
					// chooserType is kept in step with the code passed to the manager so
					// onActivityResult and reinitializeImageChooser use the same value.
					chooserType = 294;
					imageChooserManager = new ImageChooserManager(UserImageActivity.this,
							294,
							"Moovz Upload", false);
					imageChooserManager.setImageChooserListener(imageChooserListener);
					try
					{
						// The returned path is kept in mFilePath for reinitialize after
						// recreation; failures here hide the spinner and show an error.
						mFilePath = imageChooserManager.choose();
					}
					catch (IllegalArgumentException e)
					{
						e.printStackTrace();
						mImageProgressBar.setVisibility(View.GONE);
						showShutterMessage(getString(R.string.an_error_occurred), null, 0, 0, null, null, null);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						mImageProgressBar.setVisibility(View.GONE);
						showShutterMessage(getString(R.string.an_error_occurred), null, 0, 0, null, null, null);
					}
				}
			}
		});

		mGallery.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mClickedPhoto = false;
				if (checkMediaPermission())
				{
					googleAnalyticsSendEvent("Profile", "photo", "gallery");

					mImageProgressBar.setVisibility(View.VISIBLE);
					chooserType = 291;
					imageChooserManager = new ImageChooserManager(UserImageActivity.this,
							291,
							"Moovz Upload", false);
					imageChooserManager.setImageChooserListener(imageChooserListener);
					try
					{
						// The returned path is kept in mFilePath for reinitialize after
						// recreation, as in the photo handler.
						mFilePath = imageChooserManager.choose();
					}
					catch (IllegalArgumentException e)
					{
						e.printStackTrace();
						mImageProgressBar.setVisibility(View.GONE);
						showShutterMessage(getString(R.string.an_error_occurred), null, 0, 0, null, null, null);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						mImageProgressBar.setVisibility(View.GONE);
						showShutterMessage(getString(R.string.an_error_occurred), null, 0, 0, null, null, null);
					}
				}
			}
		});
		mDontShow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Clearing show_image_upload_flow turns the flow off in that preference, and the
				// screen closes without choosing an image.
				mPreferenceManager.setBoolean("show_image_upload_flow", false);
				finish();
			}
		});
	}

	/**
	 * Builds a fresh manager with the last chooserType and listener. It then hands it the saved
	 * mFilePath through reinitialize, so that a result arriving after recreation can still be
	 * matched to the pending choice.
	 */
	private void reinitializeImageChooser()
	{
		Log.e(TAG, "reinitializeImageChooser : " + chooserType);
		imageChooserManager = new ImageChooserManager(this, chooserType,
				"Moovz Upload", false);
		imageChooserManager.setImageChooserListener(imageChooserListener);
		imageChooserManager.reinitialize(mFilePath);
	}
}
