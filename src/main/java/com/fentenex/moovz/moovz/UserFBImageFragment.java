/*
 * Lets the user confirm a display name and profile picture that are prefilled from the JSON in
 * FacebookRegistrationActivity.mUserJson, and optionally replace the picture with a camera shot or
 * gallery image. Image picks go through ImageChooserManager. Its request type and output path are
 * kept in static fields of the host activity, so onActivityResult can rebuild the manager if the
 * fragment lost it. Every chosen file ends up in handleImage, which rescales it through the data
 * manager, rewrites it as PNG and shows it. The remove button switches between the Facebook
 * picture and a placeholder and records the state as "deletedImage" in the JSON. Continue
 * validates the name, stores it and advances the shared pager.
 */
package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.andreabaccega.widget.FormEditText;
import com.facebook.login.widget.ProfilePictureView;
import com.fentenex.core.exceptions.BitmapSizeException;
import com.fentenex.moovz.utility.MoovzNameCharsValidator;
import com.fentenex.moovz.utility.MoovzNameLengthValidator;
import com.kbeanie.imagechooser.api.ChooserType;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ChosenImages;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;

public class UserFBImageFragment extends Fragment {

	private static final String TAG = UserFBImageFragment.class.getSimpleName();
	/**
	 * Request code for a result that carries its own "ImageFilePath" extra, handled apart from the
	 * chooser's request codes.
	 */
	private static final int REQUEST_CHANGE_PICTURE = 725;

	// Member Fields
	private ProfilePictureView mImage;
	private FormEditText mEditUsername;
	private Button mContinue;
	private ImageView mImageMine;
	private ImageButton mImageRemove;
	/**
	 * True while the placeholder replaces the Facebook picture; each remove click flips it.
	 */
	private boolean isImageRemoved;
	// Dialogs
	private AlertDialog mDialog;
	// Choosers
	private ImageChooserManager imageChooserManager;
		

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_facebookimage, null);
		initUI(v);
		initButtons();
		((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e(TAG, "onActivityResult : "+requestCode+","+resultCode);
		// Only successful results that carry one of the chooser's own request codes are passed to
		// the manager.
		if (resultCode == Activity.RESULT_OK && (requestCode == ChooserType.REQUEST_PICK_PICTURE || requestCode == ChooserType.REQUEST_CAPTURE_PICTURE)) {
			// The manager is null when the fragment was recreated while the camera or gallery was
			// open. It is rebuilt from the type and path that the dialog saved statically before
			// launching.
			if(imageChooserManager == null) {
				Log.e(TAG, "onActivityResult : calling reinitializeImageChooser");
				reinitializeImageChooser();
			}
			Log.e(TAG, "onActivityResult : calling submit");

			imageChooserManager.submit(requestCode, data);
		} else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CHANGE_PICTURE){
			// The path comes straight from the intent extra; an empty or missing path ends in
			// handleImage's error dialog.
			handleImage(data.getStringExtra("ImageFilePath"));
		} else {
			Log.e(TAG, "onActivityResult : didnt pass if");
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void initUI(View v) {
		mImage = (ProfilePictureView) v.findViewById(R.id.facebookimage_image);
		mImageMine = (ImageView) v.findViewById(R.id.facebookimage_image_mine);
		mImageRemove = (ImageButton) v.findViewById(R.id.facebookimage_removeimage);
		mEditUsername = (FormEditText) v.findViewById(R.id.facebookimage_editname);
		mContinue = (Button) v.findViewById(R.id.facebookimage_continue);
		mEditUsername.setTypeface(MoovzBaseActivity.bold);
		mContinue.setTypeface(MoovzBaseActivity.bold);
		
		// The defaults are filled before the validators are added, and the validators only run
		// when testValidity is called.
		setFacebookDefaults();
		mEditUsername.addValidator(new MoovzNameLengthValidator(getString(R.string.username_chars_length)));
		mEditUsername.addValidator(new MoovzNameCharsValidator(getString(R.string.username_chars_validity)));
	}

	private void initButtons() {
		mImageRemove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// Restoring calls setFacebookDefaults, which also puts the JSON name back into
					// the field and replaces whatever the user had typed.
					if (isImageRemoved){
						mImage.setVisibility(View.VISIBLE);
						mImageMine.setVisibility(View.INVISIBLE);
						FacebookRegistrationActivity.mUserJson.put("deletedImage", "false");
						setFacebookDefaults();
					} else {
						mImage.setVisibility(View.INVISIBLE);
						mImageMine.setVisibility(View.VISIBLE);
						FacebookRegistrationActivity.mUserJson.put("deletedImage", "true");
						mImageMine.setImageResource(R.drawable.ic_profileimage_profile);
					}
					// Flipped only after both JSON puts succeed, because an exception skips this
					// line.
					isImageRemoved = isImageRemoved ? false : true;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		mEditUsername.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// The keyboard's Done action acts like Continue. Returning false leaves the
				// editor's default handling of the action in place.
				if(id == EditorInfo.IME_ACTION_DONE) {
					mContinue.performClick();
				}
				return false;
			}
		});
		
		mContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Runs the length and character validators added in initUI. If either fails,
				// nothing is stored and the page stays.
				if (mEditUsername.testValidity()){
					try {
						// A JSON failure here is only logged, and the pager still advances.
						FacebookRegistrationActivity.mUserJson.put("name", mEditUsername.getText().toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}

					((FacebookRegistrationActivity) getActivity()).changePagerProgressBy(1);
					FacebookRegistrationActivity.mJazzyViewPager.setCurrentItem(FacebookRegistrationActivity.mJazzyViewPager.getCurrentItem() + 1, true);
				}
			}
		});
	}
	
	/**
	 * If "name" is missing, getString throws before the picture is set up, so neither the name nor
	 * the Facebook picture is filled.
	 */
	private void setFacebookDefaults(){
		// Add default name and profile picture
		try {
			mEditUsername.setText(FacebookRegistrationActivity.mUserJson.getString("name"));
			// Asks the Facebook widget for a cropped square picture before it loads the profile
			// with this id.
			mImage.setCropped(true);
			mImage.setProfileId(FacebookRegistrationActivity.mUserJson.getString("id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*
	 * Helpers
	 */

	// Image Chooser
	private void reinitializeImageChooser() {
		Log.e(TAG, "reinitializeImageChooser : "+FacebookRegistrationActivity.chooserType);

		// Uses the same folder label and flag as the dialog's managers so it matches the one that
		// started the picker. reinitialize with the saved path lets it locate the captured file.
		imageChooserManager = new ImageChooserManager(getActivity(), FacebookRegistrationActivity.chooserType, "Moovz Upload", false);
		imageChooserManager.setImageChooserListener(imageChooserListener);
		imageChooserManager.reinitialize(FacebookRegistrationActivity.filePath);
	}

	
	
	// Dialog
	private void showEditImageDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_editimage, null);
		LinearLayout camera = (LinearLayout) dialogView.findViewById(R.id.dialog_editimage_camera);
		LinearLayout gallery = (LinearLayout) dialogView.findViewById(R.id.dialog_editimage_gallery);
		camera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The type is saved statically before choose, and the returned path after it, so
				// onActivityResult can rebuild this manager later.
				FacebookRegistrationActivity.chooserType = ChooserType.REQUEST_CAPTURE_PICTURE;
				imageChooserManager = new ImageChooserManager(getActivity(), ChooserType.REQUEST_CAPTURE_PICTURE, "Moovz Upload", false);
				imageChooserManager.setImageChooserListener(imageChooserListener);
				try {
					// choose launches the camera and returns the output path. Any exception is
					// only logged, and the dialog is dismissed either way.
					FacebookRegistrationActivity.filePath = imageChooserManager.choose();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				mDialog.dismiss();
			}
		});
		gallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FacebookRegistrationActivity.chooserType = ChooserType.REQUEST_PICK_PICTURE;
				// Same steps as the camera branch, with the gallery request type.
				imageChooserManager = new ImageChooserManager(getActivity(), ChooserType.REQUEST_PICK_PICTURE, "Moovz Upload", false);
				imageChooserManager.setImageChooserListener(imageChooserListener);
				try {
					FacebookRegistrationActivity.filePath = imageChooserManager.choose();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				mDialog.dismiss();
			}
		});
		builder.setView(dialogView).setCancelable(true);
		mDialog = builder.create();
		mDialog.show();
	}
	
	/**
	 * Only the single-image callback acts; errors are logged.
	 */
	private ImageChooserListener imageChooserListener = new ImageChooserListener() {
		@Override
		public void onImagesChosen(ChosenImages images) {
		}

		@Override
		public void onImageChosen(ChosenImage image) {
			handleImage(image.getFilePathOriginal());
		}

		@Override
		public void onError(String reason) {
			Log.e(TAG, "ImageChooserListener onError "+reason);
		}
	};
	
	/**
	 * UI changes are posted with runOnUiThread so this works from whichever thread calls it.
	 */
	private void handleImage(final String imageFilePath){
		if(!TextUtils.isEmpty(imageFilePath)) {
			try {
				Log.e(TAG, "ImageChooserListener onImageChosen ");
				File imageFile = new File(imageFilePath);
				// Check Bitmap size:
				final Bitmap bitmap = MoovzBaseActivity.mDataManager.generateWorkableBitmap(imageFile, true, true);
				if(bitmap != null) {
					// From here on, filePath points at the file that is about to be overwritten
					// with the processed bitmap.
					FacebookRegistrationActivity.filePath = imageFilePath;
					// Overwrites the original file with the processed bitmap as PNG. The finally
					// block closes the stream even if compress throws.
					FileOutputStream out = new FileOutputStream(imageFile);
					try {
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					} finally {
						out.close();
					}
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// GONE rather than INVISIBLE, so the Facebook picture takes no space
							// while the chosen image is shown.
							mImage.setVisibility(View.GONE);
							mImageMine.setVisibility(View.VISIBLE);
							mImageMine.setImageBitmap(bitmap);
						}
					});
					// Only this successful path returns before the general error dialog.
					return;
				}
			} catch (OutOfMemoryError e) {
				// Catching OutOfMemoryError means an image too large to decode leads to the error
				// dialog instead of ending the app.
				Log.e(TAG, "ImageChooserListener onImageChosen OutOfMemoryError");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (BitmapSizeException e) {
				// Shows the "image too small" shutter message. Control then still reaches the
				// general error dialog below.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((MoovzBaseActivity)getActivity()).showShutterMessage(getString(R.string.image_too_small), null, 0, 0, null, null, null);
					}
				});
				e.printStackTrace();
			}
		}
		// Reached on every path except the successful return, including an empty path, a null
		// bitmap and every caught failure.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((MoovzBaseActivity)getActivity()).showGeneralErrorDialog("Image load", "We could not load this profileImage", 0);
			}
		});
	}
}
