/*
 * Captures a story as a photo (short tap) or video (press and hold) with CameraView, previews it,
 * then uploads it and returns the finished Story to the caller. The capture button's touch
 * listener starts a picture snapshot or a recording, and the camera callbacks fill mStory with the
 * file, media type, size and duration before calling switchToPreview. In preview, the capture
 * button or the save button asks DataManager for upload metadata. The UploadMetadata event then
 * uploads the file, runs a fly-away animation and finishes with mStory as the result.
 * switchToCamera discards the preview and restores the capture state; mUploadStarted lets only the
 * first metadata event start an upload.
 */
package com.fentenex.moovz.moovz;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.CycleInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import air.com.interactech.moovz.R;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.material.snackbar.Snackbar;
import com.fentenex.moovz.managers.DataManager;
import com.fentenex.moovz.model.ProfileItem;
import com.fentenex.moovz.model.Story;
import com.fentenex.moovz.model.SystemEvent;
import com.fentenex.moovz.model.UploadMetadata;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.gesture.Gesture;
import com.otaliastudios.cameraview.gesture.GestureAction;
import com.otaliastudios.cameraview.size.Size;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Random;

import lombok.SneakyThrows;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StoryCreateActivity extends MoovzBaseActivity {
    private static final String TAG = StoryCreateActivity.class.getSimpleName();

    /**
     * Pixel length of an upward drag that reaches full zoom. It is read from a dimension resource
     * in each onCreate and is static, so every instance shares it.
     */
    private static int ZOOM_MAX_RADIUS;

    private ImageView mSwitchCamera;
    private ImageView mFlashCamera;
    private ImageView mClose;
    private ImageView mImageView;
    private CameraView mCameraView;
    private PlayerView mVideoView;
    private ImageView mCapture;
    private ImageView mSaveSend;

    private ProgressBar mHorizontalProgressBar;
    private ProgressBar mProgressBar;

    private TextView mCaptureText, mNudityText, mSaveSendText, mCreateText1, mCreateText2;
    private LinearLayout mCreateLo;

    /**
     * Screen size in pixels, read at the end of onCreate. It is only used by the later preview and
     * fly-away animations.
     */
    private int screenHeight;
    private int screenWidth;
    /**
     * Draft story shared by all capture, preview and upload code. In this class media type 1 is an
     * image and 2 is a video, and the draft is serialized into the result in finishWithResult.
     */
    private Story mStory;

    /**
     * Created only for a video preview. onPause pauses it, onResume resumes it only while the
     * video view is visible, and switchToCamera and onDestroy release it.
     */
    private SimpleExoPlayer player;
    private Size mCaptureNativeSize;
    /**
     * Time of the last accepted ACTION_DOWN. It drives both the 600 ms debounce of new presses and
     * the 500 ms limit between a tap (photo) and a hold (video).
     */
    private long captureDownTime;
    /**
     * True from ACTION_DOWN until ACTION_UP or the timer's end. The delayed runnable checks it so
     * that a quick tap never starts recording.
     */
    private boolean pendingVideoCapture;
    /**
     * Set just before takeVideo and cleared in onVideoTaken, so ACTION_UP calls stopVideo only
     * when a recording was really started.
     */
    private boolean capturingVideo;
    private boolean mShowCallToAction;
    private boolean mUploadStarted;
    /**
     * Last orientation reported by the camera listener; it is only written to the log.
     */
    private int mOrientation;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before initUI, because initUI reads mShowCallToAction to show the call-to-action
        // layout and pick the capture text colour.
        handleIntent();
        setContentView(R.layout.activity_storycreate);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        ZOOM_MAX_RADIUS = getResources().getDimensionPixelSize(R.dimen.zoom_radius);
        ProfileItem user = new ProfileItem(mPreferenceManager.getString("uid", ""), mPreferenceManager.getString("picture_id", ""), mPreferenceManager.getString("user_nickname", ""));
        // The placeholder story carries the signed-in user built from stored preferences. The
        // capture callbacks later set its file, type, dimensions and duration.
        mStory = new Story("TEMP", null, null, null, 1, 0, false, false, user, null, 0, false);
        initUI();
        initButtons();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera while in the background and pauses any looping preview so it doesn't
        // play unseen.
        mCameraView.close();
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        googleAnalyticsSendScreen("/m/StoryCamera");
        // The camera is opened only when the permission check passes; otherwise the view stays
        // closed until a later resume.
        if (checkQuickVideoPermission(true)) {
            mCameraView.open();
        }
        if (player != null && mVideoView.getVisibility() == View.VISIBLE) {
            player.setPlayWhenReady(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mCameraView.destroy();
        if (player != null) {
            player.release();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only results for request code 11 are handled. The permissions and grantResults arrays
        // are walked in parallel, and each denied permission among storage, camera and microphone
        // gets its own long toast.
        final int ASK_VIDEO_PERMISSIONS = 11;
        switch (requestCode) {
            case ASK_VIDEO_PERMISSIONS:
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    int grantResult = grantResults[i];
                    if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(this, getString(R.string.denied_access_photos_media), Toast.LENGTH_LONG).show();
                        }
                    } else if (permission.equals(Manifest.permission.CAMERA)) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(this, getString(R.string.you_denied_access_camera), Toast.LENGTH_LONG).show();
                        }
                    } else if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(this, getString(R.string.denied_access_microphone), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
        }
    }

    private void handleIntent() {
        Intent mIntent = getIntent();
        if (mIntent == null) {
            finishWithResult();
        }
        // The call-to-action flag stays false unless the starting intent carries a "CallToAction"
        // boolean extra.
        if (mIntent.hasExtra("CallToAction")) {
            mShowCallToAction = mIntent.getBooleanExtra("CallToAction", false);
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(SystemEvent systemEvent) {
        // Event code 191 undoes the lock that publishing sets. It re-enables the save button and
        // puts back the capture button's click listener, so the user can tap to publish again.
        switch (systemEvent.getEvent()) {
            case 191:
                mSaveSend.setEnabled(true);
                mCapture.setOnClickListener(onClickListener);
                break;
        }
    }

    /**
     * SneakyThrows lets checked exceptions thrown here, such as from retriever.release in the
     * finally block, leave the method without a throws clause.
     */
    @SneakyThrows
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final UploadMetadata uploadMetadata) {
        // Only the first metadata event for this screen is used; later ones are ignored, so one
        // story is never uploaded twice.
        if (uploadMetadata != null && !mUploadStarted) {
            mUploadStarted = true;
            // Before either upload path, the story takes its media id from the returned file id
            // and its time from the current date in DataManager's format.
            mStory.setMediaId(uploadMetadata.getFile_id());
            mStory.setTime(DataManager.FORMATTER.format(new Date()));
            if (mStory.getMediaType() == 1) {
                mDataManager.uploadWithTransferUtility(mStory, uploadMetadata);
            } else {
                // Videos get a thumbnail frame written before upload
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(mStory.getFile().getPath());
                Bitmap bitmap = retriever.getFrameAtTime(1900, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                try {
                    // The frame is written as a JPEG at quality 100 to the thumbnail path chosen
                    // in onVideoTaken. If the write fails, the error is only printed and the
                    // upload below still runs.
                    FileOutputStream thumbOut = new FileOutputStream(mStory.getThumbnailFile().getPath());
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, thumbOut);
                    thumbOut.close();
                    Log.w(TAG, "Thumb size=" + bitmap.getByteCount());
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    retriever.release();
                }
                mDataManager.uploadWithTransferUtility(mStory, uploadMetadata);
            }
            // Both buttons fly up by a full screen height over 1800 ms with a random horizontal
            // offset in [0, screenWidth): the capture button to the left, the save button to the
            // right. The screen finishes only in the save button's end action.
            Random random = new Random();
            mDataManager.playSound(4, 1);
            mSaveSendText.setVisibility(View.INVISIBLE);
            mCapture.animate().setDuration(1800).setInterpolator(new AccelerateInterpolator(5)).translationX(-random.nextInt(screenWidth)).translationY(-screenHeight).rotation(180).start();
            mSaveSend.animate().setDuration(1800).setInterpolator(new AccelerateInterpolator(5)).translationX(random.nextInt(screenWidth)).translationY(-screenHeight).rotation(180).withEndAction(new Runnable() {
                @Override
                public void run() {
                    finishWithResult();
                }
            }).start();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The close button is visible only in preview, so Back there returns to the camera instead
        // of leaving the screen; in camera mode Back behaves as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK && mClose.getVisibility() == View.VISIBLE) {
            switchToCamera();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Hands mStory back as a Serializable under "Story", setting the result on the parent activity
     * when this one is embedded. The finally block makes sure the screen closes even if building
     * the result throws.
     */
    private void finishWithResult() {
        try {
            hideSoftKeyboard();
            Bundle conData = new Bundle();
            conData.putSerializable("Story", mStory);
            Intent intent = new Intent();
            intent.putExtras(conData);
            if (getParent() == null) {
                setResult(RESULT_OK, intent);
            } else {
                getParent().setResult(RESULT_OK, intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "couldn't return answer on finishWithResult " + e.getMessage());
        } finally {
            finish();
        }
    }


    public void initUI() {
        mCameraView = findViewById(R.id.storycreate_camera);
        mVideoView = findViewById(R.id.storycreate_video);
        mImageView = findViewById(R.id.storycreate_Image);
        mCapture = findViewById(R.id.storycreate_capture);
        mSaveSend = findViewById(R.id.storycreate_save_send);
        mSwitchCamera = findViewById(R.id.storycreate_switch);
        mFlashCamera = findViewById(R.id.storycreate_flash);
        mClose = findViewById(R.id.storycreate_close);
        mProgressBar = (CircularProgressBar) findViewById(R.id.storycreate_center_progressbar);
        mHorizontalProgressBar = findViewById(R.id.storycreate_progressbar);
        mCaptureText = findViewById(R.id.storycreate_capture_text);
        mNudityText = findViewById(R.id.storycreate_nudity_text);
        mSaveSendText = findViewById(R.id.storycreate_save_send_text);
        mCreateLo = findViewById(R.id.storycreate_be_popular_lo);
        mCreateText1 = findViewById(R.id.storycreate_be_popular_text);
        mCreateText2 = findViewById(R.id.storycreate_create_text);

        mCaptureText.setTypeface(regular);
        mNudityText.setTypeface(regular);
        mSaveSendText.setTypeface(regular);
        mCreateText1.setTypeface(bold_robo);
        mCreateText2.setTypeface(regular);

        getWindow().getDecorView().setSystemUiVisibility(View.INVISIBLE);
        getSupportActionBar().hide();

        // The call-to-action layout shows only when requested, with dark capture text over it. Any
        // later touch on the camera controls hides it and switches the text back to white.
        mCreateLo.setVisibility(mShowCallToAction ? View.VISIBLE : View.GONE);
        mCaptureText.setTextColor(ContextCompat.getColor(this, mShowCallToAction ? com.fentenex.core.R.color.dark : com.fentenex.core.R.color.white));
        mCaptureText.setText(getString(R.string.tap_for_picture) + " " + getString(R.string.or_tap_and_hold_to_record));

        //CAMERA
        mCameraView.mapGesture(Gesture.PINCH, GestureAction.ZOOM);
        mCameraView.mapGesture(Gesture.TAP, GestureAction.AUTO_FOCUS);
        mCameraView.mapGesture(Gesture.LONG_TAP, GestureAction.EXPOSURE_CORRECTION);

        mCameraView.addCameraListener(new CameraListener() {

            @Override
            public void onCameraOpened(CameraOptions options) {
                Log.i(TAG, "onCameraOpened = " + options.toString());
            }

            @Override
            public void onCameraClosed() {
                Log.i(TAG, "onCameraClosed = ");
            }

            @Override
            public void onCameraError(@NonNull CameraException exception) {
                Log.i(TAG, "onCameraError = " + exception.toString());
            }

            @Override
            public void onPictureTaken(final PictureResult result) {
                // The JPEG bytes are decoded once. For the front camera the bitmap is then
                // mirrored horizontally with a -1 x-scale, so the saved image matches the
                // on-screen selfie.
                Bitmap bitmap = null;
                try {
                    if (result != null && result.getData() != null) {
                        byte[] jpeg = result.getData();
                        bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                        // Mirror selfies horizontally
                        if (mCameraView.getFacing() == Facing.FRONT) {
                            Matrix matrix = new Matrix();
                            matrix.preScale(-1, 1);
                            Bitmap flippedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                            bitmap = flippedBitmap;
                        }
                    }
                    // Width and height come from the camera's reported picture size, not from the
                    // decoded bitmap. When the size is null, the story keeps its earlier
                    // dimensions.
                    mCaptureNativeSize = mCameraView.getPictureSize();
                    if (mCaptureNativeSize != null) {
                        Log.e(TAG, "onPictureTaken Orientation=" + mOrientation + " size=" + mCaptureNativeSize.getWidth() + " x " + mCaptureNativeSize.getHeight());
                        mStory.setHeight(mCaptureNativeSize.getHeight());
                        mStory.setWidth(mCaptureNativeSize.getWidth());
                    }
                    // Photos get a fixed display duration of 3 seconds, stored in the same field a
                    // video fills with its real length in seconds.
                    mStory.setDuration(3.0);
                    // The file name gets a random suffix from 0 to 9998 in the upload directory.
                    // It is compressed with PNG, for which the quality value 100 is ignored.
                    mStory.setFile(new File(getUploadDir(), "StoryImage" + new Random().nextInt(9999) + ".jpg"));
                    FileOutputStream fos = new FileOutputStream(mStory.getFile());
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.close();
                    mStory.setMediaType(1);
                    // Posts the UI switch to the main thread, where runOnUiThread runs it at once
                    // if the callback is already there. It hides the spinner shown on ACTION_UP
                    // and enters preview.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressBar.setVisibility(View.GONE);
                            switchToPreview();
                        }
                    });

                } catch (FileNotFoundException f) {
                    f.printStackTrace();
                } catch (IOException i) {
                    i.printStackTrace();
                }
            }

            @Override
            public void onVideoTaken(VideoResult result) {
                super.onVideoTaken(result);
                // Cleared first so later touches no longer treat a recording as in progress,
                // whatever the outcome below.
                capturingVideo = false;
                final File mFile2Upload = result.getFile();
                if (mFile2Upload != null) {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(StoryCreateActivity.this, Uri.fromFile(mFile2Upload));
                        String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        final double durationMs = Double.parseDouble(time);
                        Log.d(TAG, "duration =  " + durationMs + "ms");
                        // Clips shorter than 2000 ms are rejected; for example, a 1500 ms clip
                        // gets a snackbar and the recording controls are restored. mStory is left
                        // untouched, so the screen stays in camera mode. Recording starts 500 ms
                        // after the press, so the button must be held for about 2.5 s.
                        if (durationMs < 2000) {
                            Snackbar.make(mCapture, getString(R.string.tap_and_hold_two_seconds), Snackbar.LENGTH_LONG).show();
                            mHorizontalProgressBar.setProgress(0);
                            mHorizontalProgressBar.setVisibility(View.INVISIBLE);
                            mFlashCamera.setVisibility(View.VISIBLE);
                            mSwitchCamera.setVisibility(View.VISIBLE);
                            mCaptureText.setVisibility(View.VISIBLE);
                            mNudityText.setVisibility(View.VISIBLE);
                            retriever.release();
                            return;
                        }
                        mStory.setMediaType(2);
                        mStory.setFile(mFile2Upload);
                        // The duration is stored in seconds; for example, 4200 ms becomes 4.2.
                        mStory.setDuration(durationMs / 1000);
                        int height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                        int width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                        mStory.setHeight(height);
                        mStory.setWidth(width);
                        retriever.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                        try {
                            retriever.release();
                        } catch (IOException ignored) {
                        }
                        if (mStory.getFile() != mFile2Upload) {
                            return;
                        }
                    }
                    // Only the thumbnail path is chosen here; the frame is written to it when
                    // upload metadata arrives.
                    mStory.setThumbnailFile(new File(getUploadDir(), "StoryVideoThumb" + new Random().nextInt(9999) + ".jpg"));
                    Log.d(TAG, "videoCaptured file length=" + mStory.getFile().length() / 1024 + "kb");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            switchToPreview();
                        }
                    });
                }
            }
            @Override
            public void onOrientationChanged(int orientation) {
                mOrientation = orientation;
                Log.e(TAG,"orientation changed = "+orientation + " " +
                        (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "ORIENTATION_PORTRAIT" : "ORIENTATION_LANDSCAPE"));
            }
        });

        mProgressBar.setVisibility(View.GONE);
    }

    public void initButtons() {
        // One touch listener handles both photo and video. switchToPreview replaces it with a
        // click listener, and switchToCamera puts it back.
        mCapture.setOnTouchListener(onTouchListener);

        mSwitchCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCreateLo.setVisibility(View.GONE);
                mCaptureText.setTextColor(ContextCompat.getColor(StoryCreateActivity.this, com.fentenex.core.R.color.white));
                // toggleFacing returns the new facing. The back camera gets AUTO flash and the
                // front camera gets flash OFF, and the icon and rotation follow the new facing.
                switch (mCameraView.toggleFacing()) {
                    case BACK:
                        googleAnalyticsSendEvent("StoryCamera", "Selfi", "toggle on");
                        mSwitchCamera.animate().setDuration(800).rotation(0).setInterpolator(new AccelerateDecelerateInterpolator()).start();
                        mCameraView.setFlash(Flash.AUTO);
                        mFlashCamera.setImageResource(R.drawable.ic_flash_auto);
                        break;
                    case FRONT:
                        googleAnalyticsSendEvent("StoryCamera", "Selfi", "toggle off");
                        mSwitchCamera.animate().setDuration(800).rotation(180).setInterpolator(new AccelerateDecelerateInterpolator()).start();
                        mCameraView.setFlash(Flash.OFF);
                        mFlashCamera.setImageResource(R.drawable.ic_flash_off);
                        break;
                }
            }
        });

        mFlashCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCreateLo.setVisibility(View.GONE);
                mCaptureText.setTextColor(ContextCompat.getColor(StoryCreateActivity.this, com.fentenex.core.R.color.white));
                mFlashCamera.animate().rotationYBy(360).setDuration(600).start();
                // Flash cycles OFF to ON to AUTO to OFF, and only on the back camera. Any other
                // mode, such as TORCH, matches no case and is left as is. The icon spin runs for
                // either camera.
                if (mCameraView.getFacing() == Facing.BACK) {
                    switch (mCameraView.getFlash()) {
                        case OFF:
                            mCameraView.setFlash(Flash.ON);
                            mFlashCamera.setImageResource(R.drawable.ic_flash_on);
                            googleAnalyticsSendEvent("StoryCamera", "Flash", "toggle on");
                            break;
                        case ON:
                            mCameraView.setFlash(Flash.AUTO);
                            mFlashCamera.setImageResource(R.drawable.ic_flash_auto);
                            googleAnalyticsSendEvent("StoryCamera", "Flash", "toggle auto");
                            break;
                        case AUTO:
                            mCameraView.setFlash(Flash.OFF);
                            mFlashCamera.setImageResource(R.drawable.ic_flash_off);
                            googleAnalyticsSendEvent("StoryCamera", "Flash", "toggle off");
                            break;
                    }
                }
            }
        });

        mClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                googleAnalyticsSendEvent("StoryPreview", "Cancel", null);
                switchToCamera();
            }
        });

        mSaveSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "mSaveSend");
                // This check also guards the performClick from the save text, which would
                // otherwise start a second metadata request while one is pending.
                if (!mSaveSend.isEnabled()) {
                    return;
                }
                // A file must exist and be larger than 1024 bytes to be published. This path also
                // marks the story as saved, unlike the capture button's publish click. The button
                // stays disabled until event 191 re-enables it.
                if (mStory.getFile().exists() && mStory.getFile().length() > 1024) {
                    mStory.setSaved(true);
                    googleAnalyticsSendEvent("StoryPreview", "Save and Publish", null);
                    // The answer arrives later as an UploadMetadata event, which does the actual
                    // upload.
                    mDataManager.requestUploadMetadata((short) 1);
                    mSaveSend.animate().setInterpolator(new CycleInterpolator(10f)).rotation(360f).start();
                    mSaveSend.setEnabled(false);
                } else {
                    Toast.makeText(StoryCreateActivity.this, "File Error", Toast.LENGTH_SHORT).show();
                }
            }
        });
        mSaveSendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSaveSend.isEnabled()) {
                    mSaveSend.performClick();
                }
            }
        });
    }


    // Tap takes a picture, holding starts video recording; dragging up while recording zooms
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        // These fields belong to the one listener instance, so the press origin, handler and timer
        // persist across touch events and presses.
        float x, y, dx, dy, distance;
        Handler handler = new Handler();
        // Drives the recording progress bar for 15 s in 300 ms ticks. Progress is 15600 minus the
        // remaining time, so the first tick with about 15000 ms left shows about 600. onFinish
        // only ends the pending state and animation.
        CountDownTimer timer = new CountDownTimer(15000, 300) {
            public void onTick(long millisUntilFinished) {
                mHorizontalProgressBar.setProgress((int)(15600 - millisUntilFinished));
            }
            public void onFinish() {
                timer.cancel();
                mCapture.clearAnimation();
                pendingVideoCapture = false;
            }
        };

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A press within 600 ms of the last accepted press is swallowed but still
                    // reported as handled, so rapid double taps can't start overlapping captures.
                    if (System.currentTimeMillis() - captureDownTime < 600) {
                        return true;
                    }
                    x = motionEvent.getX();
                    y = motionEvent.getY();
                    mCreateLo.setVisibility(View.GONE);
                    mCaptureText.setTextColor(ContextCompat.getColor(StoryCreateActivity.this, com.fentenex.core.R.color.white));
                    mDataManager.playSound(8, 1);
                    // The ViewPropertyAnimator starts by itself on the next frame without start().
                    // The same happens in ACTION_UP, where the button is scaled back.
                    mCapture.animate().setDuration(800).scaleX(1.2f).scaleY(1.2f).setInterpolator(new BounceInterpolator());
                    captureDownTime = System.currentTimeMillis();
                    pendingVideoCapture = true;
                    // Drops runnables left from an earlier press before arming the 500 ms hold
                    // check.
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (pendingVideoCapture) {
                                // While recording, flash ON becomes TORCH so the light stays lit.
                                // ACTION_UP and switchToCamera turn it back to ON.
                                if (mCameraView.getFlash().equals(Flash.ON)) {
                                    mCameraView.setFlash(Flash.TORCH);
                                }
                                capturingVideo = true;
                                mCameraView.takeVideo(new File(getUploadDir() + "StoryVideo" + new Random().nextInt(9999) + ".mp4"));
                                // The recording controls appear and the timer starts 1500 ms after
                                // recording begins. Lifting the finger earlier removes this
                                // runnable in ACTION_UP, so the progress bar never shows for that
                                // clip.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mHorizontalProgressBar.setVisibility(View.VISIBLE);
                                        mFlashCamera.setVisibility(View.GONE);
                                        mSwitchCamera.setVisibility(View.GONE);
                                        mCaptureText.setVisibility(View.INVISIBLE);
                                        mNudityText.setVisibility(View.INVISIBLE);
                                        timer.start();
                                    }
                                },1500);
                             }
                        }
                    }, 500);
                    break;

                case MotionEvent.ACTION_MOVE:
                    dx = motionEvent.getX() - x;
                    dy = motionEvent.getY() - y;
                    // Zoom follows the finger only after the 500 ms hold, and only an upward drag
                    // (dy < 0) counts; a downward drag sets zoom back to 0. Example: with a 200 px
                    // radius, dx 30 and dy -40 give a distance of 50 and a zoom of 0.25; drags
                    // past 200 px clamp at 1.
                    if (System.currentTimeMillis() - captureDownTime > 500) {
                        distance = 0;
                        if (dy < 0) {
                            distance = (float) Math.sqrt(dx * dx + dy * dy);
                        }
                        float level = Math.min(distance, ZOOM_MAX_RADIUS) / ZOOM_MAX_RADIUS;
                        mCameraView.setZoom(level);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Cancels the pending recording start and the controls runnable, so a short
                    // tap never reaches takeVideo.
                    handler.removeCallbacksAndMessages(null);
                    timer.cancel();
                    mCapture.clearAnimation();
                    mCapture.animate().setDuration(400).scaleX(1f).scaleY(1f).setInterpolator(new BounceInterpolator());
                    pendingVideoCapture = false;
                    long currentTimeMillis = System.currentTimeMillis() - captureDownTime;
                    // A press of 500 ms or less is a photo; the spinner shown here is hidden in
                    // onPictureTaken. A longer press stops the recording only if one started, and
                    // its length is reported to analytics in whole seconds.
                    if (currentTimeMillis <= 500) {
                        googleAnalyticsSendEvent("StoryCamera", "Photo", null);
                        mProgressBar.setVisibility(View.VISIBLE);
                        mCameraView.takePictureSnapshot();
                    } else if (capturingVideo){
                        if (mCameraView.getFlash().equals(Flash.TORCH)) {
                            mCameraView.setFlash(Flash.ON);
                        }
                        mCameraView.stopVideo();
                        googleAnalyticsSendEvent("StoryCamera", "Video", String.valueOf(currentTimeMillis / 1000));
                    }
                    break;
            }
            return true;
        }
    };

    /**
     * The capture button's click in preview publishes without marking the story saved. Removing
     * its background and listener blocks repeat taps until event 191 restores the listener.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mStory.getFile().exists() && mStory.getFile().length() > 1024) {
                googleAnalyticsSendEvent("StoryPreview", "Publish", null);
                mDataManager.requestUploadMetadata((short) 1);
                mCapture.animate().setInterpolator(new CycleInterpolator(10f)).rotation(360f).start();
                mCapture.setBackground(null);
                mCapture.setOnClickListener(null);
            } else {
                Toast.makeText(StoryCreateActivity.this, "File Error", Toast.LENGTH_SHORT).show();
            }
        }
    };


    private void switchToPreview() {
        googleAnalyticsSendScreen("/m/MyStoryPreview");
        mClose.setVisibility(View.VISIBLE);
        mSaveSend.setVisibility(View.VISIBLE);
        mSaveSendText.setVisibility(View.VISIBLE);
        mSwitchCamera.setVisibility(View.GONE);
        mFlashCamera.setVisibility(View.GONE);
        mCaptureText.setVisibility(View.INVISIBLE);
        mNudityText.setVisibility(View.INVISIBLE);
        // Slides the capture button to the right side, then swaps in the send icon. Example: width
        // 1080, button 200 and margin 40 give 1080/2 − 100 − 40 = 400 px.
        mCapture.animate().setDuration(1000).setInterpolator(new AnticipateOvershootInterpolator(1)).translationX((screenWidth/2) - (mCapture.getWidth()/2) - getResources().getDimensionPixelSize(R.dimen.story_capture_margin)).withEndAction(new Runnable() {
            @Override
            public void run() {
                mCapture.setImageResource(R.drawable.ic_send_colored);
            }
        }).start();
        mHorizontalProgressBar.animate().setDuration(1800).setInterpolator(new AccelerateInterpolator(5)).translationX(screenWidth*2).start();
        // From here the capture button only publishes; holding it can no longer start a recording.
        mCapture.setOnTouchListener(null);
        mCapture.setOnClickListener(onClickListener);
        // The camera is closed and its view shrunk to 10 × 10 px instead of hidden. switchToCamera
        // brings it back to full size.
        mCameraView.close();
        ViewGroup.LayoutParams params = mCameraView.getLayoutParams();
        params.height = 10;
        params.width = 10;
        mCameraView.setLayoutParams(params);
        // A video preview gets a new ExoPlayer that loops the recorded file with no controller and
        // plays at once. It is kept in the field so lifecycle methods can pause, resume and
        // release it.
        if (mStory.getMediaType() == 2) {
            mVideoView.setVisibility(View.VISIBLE);
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            ExoTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
            TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
            player = ExoPlayerFactory.newSimpleInstance(this, trackSelector);
            ExtractorMediaSource mediaSource =
                    new ExtractorMediaSource(
                            Uri.fromFile(mStory.getFile()),
                            new DefaultDataSourceFactory(this, Util.getUserAgent(this, getString(com.fentenex.core.R.string.app_name)), bandwidthMeter),
                            new DefaultExtractorsFactory(), null, null);
            LoopingMediaSource loopingSource = new LoopingMediaSource(mediaSource);
            player.prepare(loopingSource);
            mVideoView.setUseController(false);
            mVideoView.requestFocus();
            mVideoView.setPlayer(player);
            player.setPlayWhenReady(true);
        } else {
            mImageView.setVisibility(View.VISIBLE);
            // An image preview is loaded from the saved file with Glide, center-cropped to the
            // view.
            GlideApp.with(StoryCreateActivity.this).asDrawable().load(mStory.getFile()).centerCrop().into(mImageView);
        }
    }


    private void switchToCamera() {
        googleAnalyticsSendScreen("/m/StoryCamera");
        mClose.setVisibility(View.GONE);
        mSwitchCamera.setVisibility(View.VISIBLE);
        mFlashCamera.setVisibility(View.VISIBLE);
        mCaptureText.setVisibility(View.VISIBLE);
        mNudityText.setVisibility(View.VISIBLE);
        mSaveSend.setVisibility(View.GONE);
        // The progress bar slides back from where switchToPreview sent it. Its progress is reset
        // and it is hidden only after the slide ends.
        mHorizontalProgressBar.animate().translationX(0).setDuration(300).withEndAction(new Runnable() {
            @Override
            public void run() {
                mHorizontalProgressBar.setProgress(0);
                mHorizontalProgressBar.setVisibility(View.INVISIBLE);
            }
        }).start();
        mSaveSendText.setVisibility(View.INVISIBLE);
        mCapture.animate().setDuration(1000).setInterpolator(new AnticipateOvershootInterpolator(1)).translationX(0).withEndAction(new Runnable() {
            @Override
            public void run() {
                mCapture.setImageResource(R.drawable.ic_shot_or_rec_camera);
            }
        }).start();
        // Restores the camera-mode order: touch listener on, publish click off, full-size view,
        // camera opened. The preview player is released and both preview views are hidden.
        mCapture.setOnTouchListener(onTouchListener);
        mCapture.setOnClickListener(null);
        ViewGroup.LayoutParams params = mCameraView.getLayoutParams();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        mCameraView.setLayoutParams(params);
        mCameraView.open();
        if (player != null) {
            player.release();
        }
        mVideoView.setVisibility(View.GONE);
        mImageView.setVisibility(View.GONE);
        // Recording may have left the flash in TORCH, which is reset to ON so the flash button's
        // three-state cycle works again.
        if (mCameraView.getFlash().equals(Flash.TORCH)) {
            mCameraView.setFlash(Flash.ON);
        }
    }
}
