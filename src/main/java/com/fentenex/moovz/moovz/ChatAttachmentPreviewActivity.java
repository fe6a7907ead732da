/*
 * Previews a chat attachment (an image or a video) whose type and file path arrive as intent
 * extras, and returns them to the caller when the user taps Send. onCreate reads the extras first,
 * then builds the views and picks the image or video branch from the type, and finally wires the
 * buttons. mAttachmentType, mFilePath and mIsExposureLimited are the shared state read by
 * finishWithResult. onActivityResult can swap the shown image and path for a fixed upload file
 * before Send is tapped.
 */
package com.fentenex.moovz.moovz;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;

import air.com.interactech.moovz.R;

public class ChatAttachmentPreviewActivity extends MoovzBaseActivity {

    private static final String TAG = ChatAttachmentPreviewActivity.class.getSimpleName();

    /**
     * Holds "image" or "video" to choose a preview branch; any other non-null value shows neither
     * view.
     */
    private String mAttachmentType;
    private String mFilePath;
    private ImageView mBGPicture;
    private VideoView mBGVideo;
    private RelativeLayout mBottomBar;
    private ImageButton mFilter;
    private ImageButton mExposure;
    private TextView mExposureText;
    private TextView mSend;

    /**
     * False (the boolean default) means the attachment is marked to be kept forever; each tap on
     * the exposure button flips it.
     */
    private boolean mIsExposureLimited;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extras must be read before initUI, because initUI switches on the type and opens the
        // file path.
        handleIntent();

        setContentView(R.layout.activity_chatattachmentpreview);
        initUI();
        initButtons();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Reports the screen on every resume, not only on first creation.
        googleAnalyticsSendScreen("/m/Conversations/ChatAttachmentPreviewActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result code, such as a cancel, leaves the current preview and path untouched.
        if (resultCode == Activity.RESULT_OK) {
            //  The request code used to start the camera activity
            if (requestCode == 7892) {
                //  Show the uploaded image and keep its path
                File fileToBeResized = new File(getUploadDir(), "imageupload.jpg");

                Uri uri = Uri.fromFile(fileToBeResized);
                // mFilePath is overwritten so that a later Send returns the newly uploaded file,
                // not the one from the launching intent.
                mFilePath = uri.getPath();
                mBGPicture.setImageURI(uri);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    //region Init

    private void handleIntent() {
        final Intent intent = getIntent();
        // The same "typeIcon" key is written back unchanged in finishWithResult.
        mAttachmentType = intent.getStringExtra("typeIcon");
        mFilePath = intent.getStringExtra("filePath");
    }

    private void initUI() {
        mBGPicture = (ImageView) this.findViewById(R.id.preview_image);
        mBGVideo = (VideoView) this.findViewById(R.id.preview_video);
        mBottomBar = (RelativeLayout) this.findViewById(R.id.preview_bottom_bar);
        mFilter = (ImageButton) this.findViewById(R.id.preview_filter);
        mExposure = (ImageButton) this.findViewById(R.id.preview_exposure);
        mExposureText = (TextView) this.findViewById(R.id.preview_exposure_text);
        // The typeface comes from an inherited field, not from this class.
        mExposureText.setTypeface(regular);

        //  Custom ActionBar
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflator = LayoutInflater.from(this);
        // Inflated with a null parent because the action bar attaches it below through
        // setCustomView with MATCH_PARENT layout params.
        View v = inflator.inflate(R.layout.actionbar_imagebutton, null);
        mActionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(ChatAttachmentPreviewActivity.this, R.color.blacktransparent)));

        mSend = (TextView) v.findViewById(R.id.actionbar_action1);
        mSend.setText(getString(R.string.send));
        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        mActionBar.setCustomView(v, layout);
        mActionBar.setDisplayShowCustomEnabled(true);

        // A switch on a String needs a non-null value, so the "typeIcon" extra must be present.
        switch (mAttachmentType) {
            case "image":
                mBGPicture.setVisibility(View.VISIBLE);
                mBGVideo.setVisibility(View.GONE);

                final File image = new File(mFilePath);
                // If the file is missing, the image view stays visible but empty and no rotation
                // is read.
                if (image.exists()) {
                    mBGPicture.setImageURI(Uri.fromFile(image));

                    try {
                        ExifInterface exif = new ExifInterface(image.getPath());
                        // A missing orientation tag yields 0, which matches no case below, so the
                        // view is left unrotated; ORIENTATION_NORMAL is likewise left as is.
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

                        // Use the Exif interface to detect if an image needs to be rotated.
                        switch (orientation) {
                            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                                mBGPicture.setRotationY(180);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                mBGPicture.setRotation(180);
                                break;
                            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                                mBGPicture.setRotation(180);
                                mBGPicture.setRotationY(180);
                                break;
                            case ExifInterface.ORIENTATION_TRANSPOSE:
                                mBGPicture.setRotation(90);
                                mBGPicture.setRotationY(180);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                mBGPicture.setRotation(90);
                                break;
                            case ExifInterface.ORIENTATION_TRANSVERSE:
                                mBGPicture.setRotation(-90);
                                mBGPicture.setRotationY(180);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                mBGPicture.setRotation(-90);
                                break;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case "video":
                mBGVideo.setVisibility(View.VISIBLE);
                mBGPicture.setVisibility(View.GONE);
                // Filters apply only to images, so the filter button is hidden for video.
                mFilter.setVisibility(View.GONE);

                final File video = new File(mFilePath);
                if (video.exists()) {
                    // The video view is always shown, but a source is set only when the file
                    // exists; otherwise playback below has nothing to load.
                    mBGVideo.setVideoURI(Uri.parse(mFilePath));
                }

                MediaController mediaController = new MediaController(this);
                mBGVideo.setMediaController(mediaController);

                mBGVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        Log.w(TAG, "onPrepared");
                        // The preview plays muted and in a loop until the activity is left.
                        mp.setVolume(0f, 0f);
                        mp.setLooping(true);
                    }
                });

                mBGVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        Log.w(TAG, "onError");
                        // Returning true marks the error as handled, and hiding the view leaves
                        // only the bottom bar and action bar on screen.
                        mBGVideo.setVisibility(View.GONE);
                        return true;
                    }
                });

                mBGVideo.requestFocus();
                // Start is requested before the player is prepared; VideoView holds the request
                // and begins playback once preparation completes.
                mBGVideo.start();
                break;
            default:
                break;
        }
    }

    private void initButtons() {

        //region Set OnClick Listeners for buttons

        mExposure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsExposureLimited = !mIsExposureLimited;

                if (mIsExposureLimited) {
                    // The icon and label always match the new flag value, for example false to
                    // true shows the once icon and the one-time text.
                    mExposure.setImageResource(R.drawable.btn_camera_period_once);
                    mExposureText.setText(getString(R.string.one_time_view));
                }
                else {
                    mExposure.setImageResource(R.drawable.btn_camera_period_infinity);
                    mExposureText.setText(getString(R.string.forever));
                }
            }
        });

        mExposureText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the label goes through the button's own listener, so the flag is toggled
                // in one place only.
                mExposure.performClick();
            }
        });

        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });

        //endregion Set OnClick Listeners for buttons
    }

    private void finishWithResult() {
        try {
            Bundle conData = new Bundle();
            conData.putString("typeIcon", mAttachmentType);
            // The path is returned under "AttachmentFile", not the incoming "filePath" key, and
            // may be the upload file set in onActivityResult.
            conData.putString("AttachmentFile", mFilePath);
            conData.putBoolean("isExposureLimited", mIsExposureLimited);

            Intent intent = new Intent();
            intent.putExtras(conData);

            // When hosted inside a parent activity, the result must be set on the parent for it to
            // reach the original caller.
            if (getParent() == null) {
                setResult(Activity.RESULT_OK, intent);
            } else {
                getParent().setResult(Activity.RESULT_OK, intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "couldn't return answer on finishWithResult " + e.getMessage());
        } finally {
            // Finishing in finally closes the preview even if building the result throws, in which
            // case no OK result is set.
            finish();
        }
    }

    //endregion
}
