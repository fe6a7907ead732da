/*
 * Lets the user compose a new post or edit an existing one: text with @mention and #hashtag
 * suggestions, plus one optional attachment that is a photo or video from the camera or gallery,
 * or a link preview found in the text. handleIntent builds mFeedItem from the launching intent,
 * then initUI and initButtons bind views, listeners and any chooser the intent asks for. The
 * chooser listeners, the text watcher and the event-bus handlers each change mFeedItem's media
 * type and then call updateAttachmentView and checkPostable to redraw the attachment and the post
 * button. Tapping post runs uploadPost on a worker thread. Text-only posts are sent at once, while
 * media posts go through a begin, chunk and end sequence driven by numbered SystemEvents. The
 * flags mGettingMediaLock and mIsSending are shared by all of these paths and block new choosers
 * and posting while media is loading or a post is being sent.
 */
package com.fentenex.moovz.moovz;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import air.com.interactech.moovz.R;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.gson.Gson;
import com.fentenex.core.exceptions.BitmapSizeException;
import com.fentenex.moovz.managers.DataManager;
import com.fentenex.moovz.model.FeedItem;
import com.fentenex.moovz.model.MomentItem;
import com.fentenex.moovz.model.Moments;
import com.fentenex.moovz.model.SystemEvent;
import com.fentenex.moovz.model.UrlMetaDataWrapper;
import com.fentenex.moovz.model.UserLink;
import com.fentenex.moovz.utility.LinkifyHash;
import com.fentenex.moovz.utility.Recording.sili.SiliCompressorMy;
import com.fentenex.moovz.tokenization.MoovzTokenizer;
import com.fentenex.moovz.tokenization.MoovzTokenizerConfig;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ChosenImages;
import com.kbeanie.imagechooser.api.ChosenVideo;
import com.kbeanie.imagechooser.api.ChosenVideos;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.kbeanie.imagechooser.api.VideoChooserListener;
import com.kbeanie.imagechooser.api.VideoChooserManager;
import com.linkedin.android.spyglass.suggestions.SuggestionsResult;
import com.linkedin.android.spyglass.suggestions.interfaces.Suggestible;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.QueryToken;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import com.linkedin.android.spyglass.ui.MentionsEditText;
import com.yqritc.scalablevideoview.ScalableVideoView;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements the spyglass query, result and visibility interfaces, so the MentionsEditText hands
 * its @ and # query tokens to this activity and asks it whether the suggestion list is showing.
 */
public class PostActivity extends MoovzBaseActivity implements QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager {
    private static final String TAG = PostActivity.class.getSimpleName();

    /**
     * Filled with a loader built from resources in initUI, and replaced whenever SystemEvent 45
     * delivers a JSON array of people.
     */
    private UserLink.PersonLoader people;
    private ImageButton mCamera, mGallery, mAttachmentCancel;
    private ImageView mPostImage, mPostImageOverlay;
    private TextView mPost, mUrlLink, mUrlTitle, mPostImageEdit, mNoNudity;
    private MentionsEditText mPostText;
    private SmoothProgressBar mProgressBar;
    private RelativeLayout mAttachmentLo;
    private ImageView mUrlIcon;
    private LinearLayout mUrlLo, mBottomButtonLayout, mMainLo;
    private ScrollView mScrollLo;
    /**
     * mPhotoIsTooSmall is set only when the bitmap helper throws BitmapSizeException and chooses
     * which error message is shown. mIsCompressed is passed to requestUploadEnd, and only for type
     * 5 posts.
     */
    private boolean mCameraMode, mGalleryMode, mPhotoIsTooSmall, mIsCompressed;
    /**
     * mFilePath is the local media path. The chooser's choose() sets it first, the listeners
     * overwrite it, compression may replace it, and it is saved across recreation. mFileId comes
     * from SystemEvent 52 and is reused by SystemEvent 54.
     */
    private String mFilePath, mUrl, mFileId, mInitialText = null;
    private File mVideoThumb;
    private ScalableVideoView mPostVideo;
    private FeedItem mFeedItem;
    private FrameLayout.LayoutParams imageLayoutParams;
    /**
     * mHasUrlLink turns true once a URL metadata request is made and blocks any further URL
     * detection until cleared. mGettingMediaLock is held from a chooser launch until its listener
     * or result arrives. mRemoveMedia is sent with the edit request.
     */
    private boolean mHasUrlLink, mIsSending, mIsPostEnabled, mClickedGallery, mRemoveMedia, mIsEditMode, mGettingMediaLock;
    private UrlMetaDataWrapper mUrlMetaDataWrapper;
    /**
     * mMinWidthHeight starts at 1024, so media that never goes through bitmap decoding (GIFs,
     * videos) passes the 300-pixel minimum in checkUploadAttachment. chooserType keeps the request
     * code of the last chooser so it can be rebuilt after recreation.
     */
    private int chooserType, previousLength, mMinWidthHeight = 1024;
    /**
     * User mentions with their start and end indexes in the text. uploadPost rewrites them, and
     * afterTextChanged drops them when their text is deleted.
     */
    private List<UserLink> mLinks;
    private RecyclerView mUserListView;
    private PersonMentionAdapter mUserAdapter;
    /**
     * Posts delayed suggestion lookups. onDestroy removes the pending runnable.
     */
    private Handler mQueryHandler;
    private Runnable mQueryRunnable;
    /**
     * The current query without its leading @ or #. Suggestion filtering and the delayed requests
     * all read it.
     */
    private QueryToken mCurrentQueryToken;

    private ImageChooserManager imageChooserManager;
    private VideoChooserManager videoChooserManager;

    /**
     * Handles a photo from the gallery (291) or camera (294). A JPEG, PNG or GIF path is accepted,
     * and non-GIF photos are decoded and re-saved before the preview is shown.
     */
    private ImageChooserListener imageChooserListener = new ImageChooserListener() {
        @Override
        public void onImageChosen(final ChosenImage image) {
            // Reset on every pick, so an earlier too-small photo does not change the message for
            // this one.
            mPhotoIsTooSmall = false;
            // Decoding and re-encoding run in doInBackground off the main thread. onPostExecute
            // runs on the main thread and touches the views.
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    boolean res = false;
                    try {
                        File origPhoto = new File(image.getFilePathOriginal());

                        // The extension is taken from the path. Any other type, for example a file
                        // ending in .webp, leaves res false and gives the unable-to-select
                        // message.
                        final String ext = MimeTypeMap.getFileExtensionFromUrl(origPhoto.getPath());
                        if (ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("gif")) {
                            mFilePath = origPhoto.getPath();
                            // GIFs are not decoded or re-saved, so their frames stay intact. Their
                            // size and mMinWidthHeight are not updated.
                            if(!ext.equalsIgnoreCase("gif")){
                                Bitmap originalPhoto = mDataManager.generateWorkableBitmap(origPhoto, true, true);

                                if (originalPhoto != null) {
                                    // The shorter side is kept for the 300-pixel check in
                                    // checkUploadAttachment. For example, 1080x720 gives 720.
                                    mMinWidthHeight = Math.min(originalPhoto.getWidth(), originalPhoto.getHeight());
                                    // Overwrites the chosen file in place with a quality-90 JPEG
                                    // of the decoded bitmap. The finally block closes the stream
                                    // even if compress throws.
                                    FileOutputStream out = new FileOutputStream(origPhoto);
                                    try {
                                        originalPhoto.compress(Bitmap.CompressFormat.JPEG, 90, out);
                                    } finally {
                                        out.close();
                                    }
                                    // The recorded size feeds calcRatio in updateAttachmentView,
                                    // which picks the preview height.
                                    mFeedItem.setMediaWidth(originalPhoto.getWidth());
                                    mFeedItem.setMediaHeight(originalPhoto.getHeight());
                                    Log.e(TAG, "ImageChooserListener file size = " + origPhoto.length() / 1024 + "Kb");
                                }
                            }
                            res = true;
                        }
                    } catch (OutOfMemoryError e) {
                        Log.e(TAG, "ImageChooserListener onImageChosen OutOfMemoryError");
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (BitmapSizeException e) {
                        mPhotoIsTooSmall = true;
                        e.printStackTrace();
                    }
                    return res;
                }

                @Override
                protected void onPostExecute(Boolean param) {
                    mProgressBar.setVisibility(View.GONE);
                    // Success also needs the path to be a regular file, because mFilePath may also
                    // have been set by choose() or by a restored state.
                    if (param && !TextUtils.isEmpty(mFilePath) && new File(mFilePath).isFile()) {
                        mPostImage.setImageURI(Uri.parse(mFilePath));
                        // Type 2 makes updateAttachmentView show the image preview and makes
                        // uploadPost take the file upload path.
                        mFeedItem.setMediaType((short) 2);
                        updateAttachmentView();
                    } else {
                        mProgressBar.setVisibility(View.GONE);
                        if (mPhotoIsTooSmall)
                            showShutterMessage(getString(R.string.image_too_small), null, 0, 0, null, null, null);
                        else
                            showShutterMessage(getString(R.string.unable_to_select_image), "", 0, 0, null, null, null);
                    }
                    // The lock is released on success and on failure alike, and checkPostable then
                    // re-enables posting if there is text or media.
                    mGettingMediaLock = false;
                    checkPostable();

                    Log.e(TAG, "ImageChooserListener finished");
                }
            }.execute();
        }

        @Override
        public void onError(final String reason) {
            // The chooser may report errors off the main thread, so the view changes are posted to
            // the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, TextUtils.isEmpty(reason) ? "secondaryText null" : reason);
                    mGettingMediaLock = false;
                    checkPostable();
                    mProgressBar.setVisibility(View.GONE);
                    showShutterMessage(getString(R.string.unable_to_select_image), "", 0, 0, null, null, null);
                }
            });
        }

        @Override
        public void onImagesChosen(ChosenImages images) {
        }
    };

    /**
     * Handles a video from the gallery (295) or camera (292). It sets type 5, shows the preview
     * image as a thumbnail and prepares the player for in-place playback.
     */
    private VideoChooserListener videoChooserListener = new VideoChooserListener() {
        @Override
        public void onVideoChosen(final ChosenVideo video) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (video != null) {
                        mFilePath = video.getVideoFilePath();
                        // The preview image file is kept as mVideoThumb and is later passed to
                        // requestUploadEnd.
                        mVideoThumb = new File(video.getVideoPreviewImage());
                        mFeedItem.setMediaType((short) 5);
                        mPostImage.setImageURI(Uri.parse(video.getVideoPreviewImage()));
                        mFeedItem.setMediaUrl(video.getVideoPreviewImage());
                        // Width and height come as strings from the chooser and feed calcRatio for
                        // the preview height.
                        mFeedItem.setMediaWidth(Integer.parseInt(video.getMediaWidth()));
                        mFeedItem.setMediaHeight(Integer.parseInt(video.getMediaHeight()));
                        // The player is prepared now so a tap on the attachment can start it. Any
                        // failure is only logged, and the thumbnail stays visible.
                        try {
                            mPostVideo.requestFocus();
                            mPostVideo.setDataSource(PostActivity.this, Uri.parse(video.getVideoFilePath()));
                            mPostVideo.prepareAsync(new MediaPlayer.OnPreparedListener() {
                                                        @Override
                                                        public void onPrepared(final MediaPlayer videoPlayer) {
                                                            videoPlayer.setLooping(false);
                                                            videoPlayer.setVolume(1f, 1f);
                                                        }
                                                    }
                            );
                        } catch (Exception t) {
                            t.printStackTrace();
                        }

                        // On a playback error the player is reset and the thumbnail and play
                        // overlay come back. Returning false lets MediaPlayer also call any
                        // completion listener.
                        mPostVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer mp, int what, int extra) {
                                mp.reset();
                                mPostVideo.setVisibility(View.GONE);
                                mPostImage.setVisibility(View.VISIBLE);
                                mPostImageOverlay.setVisibility(View.VISIBLE);
                                return false;
                            }
                        });
                        // The lock is released before checkPostable, so the post button reflects
                        // the new video at once.
                        mGettingMediaLock = false;
                        checkPostable();
                        updateAttachmentView();
                    } else {
                        // A null video gets an error dialog, and the lock is still released below.
                        showGeneralErrorDialog("Video load", "We could not load this Video", 0);
                    }
                    mProgressBar.setVisibility(View.GONE);
                    mGettingMediaLock = false;
                }
            });
        }

        @Override
        public void onError(final String reason) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mGettingMediaLock = false;
                    checkPostable();
                    mProgressBar.setVisibility(View.GONE);
                    showShutterMessage(getString(R.string.unable_to_select_image), "", 0, 0, null, null, null);
                }
            });
        }

        @Override
        public void onVideosChosen(ChosenVideos videos) {
        }
    };

    /**
     * handleIntent must run before initUI, because initUI reads mIsEditMode and mFeedItem's media
     * type. initButtons must run before the initial text is set, so that setText passes through
     * the TextWatcher.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent();
        setContentView(R.layout.activity_post);
        initUI();
        initButtons();
        // A camera or gallery mode extra opens a chooser straight away. The guard inside each
        // start method ignores this if initUI already took the media lock.
        if (mCameraMode) startCameraPhoto();
        else if (mGalleryMode) startGalleryPhoto();
        if (mInitialText != null) {
            // setText goes through the TextWatcher from initButtons, where count minus before
            // exceeds 1, so URL detection may already have run and set mHasUrlLink. In that case
            // the check below makes no second request.
            mPostText.setText(mInitialText);
            mPostText.setSelection(mPostText.getText().length());
            // Puts the cursor after the text and adds a trailing space, so typing continues after
            // a separator.
            mPostText.append(" ");
            if (!mHasUrlLink) {
                // This path requests metadata without setting mHasUrlLink or showing the progress
                // bar.
                mUrl = mDataManager.getUrlFromText(mInitialText);
                if (!TextUtils.isEmpty(mUrl)) {
                    mDataManager.requestURLMetaData(mUrl);
                }
            }
        }
    }

    /**
     * The action bar home arrow hides the keyboard first and then goes through the same
     * confirmation as Back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                hideSoftKeyboard();
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        googleAnalyticsSendScreen("/m/NewPost");
    }

    @Override
    public void onDestroy() {
        // Removes a pending suggestion lookup so it does not run against a destroyed activity.
        mQueryHandler.removeCallbacks(mQueryRunnable);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press counts, not auto-repeats. When suggestions are showing, Back just
        // hides the list and the activity stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (isDisplayingSuggestions()) {
                mUserListView.setVisibility(View.GONE);
                return false;
            } else {
                onBackPressed();
                return true;
            }

        } else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // The leave dialog appears when there is something to post or a send is in progress.
        // Choosing to leave finishes without setting a result.
        if (mIsPostEnabled || mIsSending)
            showGeneralDialog(getString(R.string.dialog_post_back), null, getString(R.string.dialog_no_stay), getString(R.string.dialog_yes_leave), null, new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, false);
        else super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d(TAG, "onActivityResult : " + requestCode + "," + resultCode);
        // The request codes match those given to the chooser managers in the start methods: 291
        // and 294 for photos, 292 and 295 for videos. After recreation a manager can be null, so
        // it is rebuilt from the saved chooserType and mFilePath before the result is submitted.
        if (resultCode == RESULT_OK && (requestCode == 291 || requestCode == 294)) {
            if (imageChooserManager == null) {
                reinitializeImageChooser();
            }
            imageChooserManager.submit(requestCode, intent);
            Log.w(TAG, "onActivityResult : got the profileImage in ");
        } else if (resultCode == RESULT_OK && (requestCode == 292 || requestCode == 295)) {
            if (videoChooserManager == null) {
                reinitializeVideoChooser();
            }
            videoChooserManager.submit(requestCode, intent);
        } else if (resultCode == RESULT_OK && requestCode == 7892) {
            File origFile = new File(getUploadDir(), "imageupload.jpg");
            mFilePath = origFile.getPath();
            String ext = MimeTypeMap.getFileExtensionFromUrl(origFile.getPath());
            if (!(ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("gif")))
                return;
            mPostImage.setImageURI(Uri.fromFile(origFile));
        } else {
            mProgressBar.setVisibility(View.GONE);
            mGettingMediaLock = false;
            checkPostable();
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final UrlMetaDataWrapper urlMetaDataWrapper) {
        mProgressBar.setVisibility(View.GONE);
        if (null != urlMetaDataWrapper) {
            Log.i(TAG, "received SystemEvent " + urlMetaDataWrapper);
            mUrlMetaDataWrapper = urlMetaDataWrapper;
            recalculateType();
            updateAttachmentView();
            checkPostable();
        } else {
            mHasUrlLink = false;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final Moments moments) {
        if ((moments != null) && (moments.getMoments() != null)) {
            List<MomentItem> items = moments.getSuggestions(mCurrentQueryToken);
            mUserListView.setAdapter(new HashtagAdapter(items));
            mUserListView.setVisibility((moments != null) && (moments.getMoments() != null) && (moments.getMoments().size() > 0) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(final SystemEvent event) {
        Log.i(TAG, "received SystemEvent " + event.getEvent() + " : " + event.getExtraData());

        switch (event.getEvent()) {
            // SystemEvent 45 carries a JSON array of people. They replace the loader, are filtered
            // by the current token and are shown through onReceiveSuggestionsResult, which
            // installs a new adapter. Malformed JSON is only logged.
            case 45:
                try {
                    people = new UserLink.PersonLoader(new JSONArray(event.getExtraData()));
                    mUserAdapter.notifyDataSetChanged();
                    List<UserLink> suggestions = people.getSuggestions(mCurrentQueryToken);
                    onReceiveSuggestionsResult(new SuggestionsResult(mCurrentQueryToken, suggestions), "user_link");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // SystemEvents 50 and 56 carry the saved post as JSON. It is parsed into a FeedItem,
            // stamped with the current user id and returned after the exit animation.
            case 50:
            case 56:
                Log.e(TAG, "uploadPost end");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final FeedItem newItem = new Gson().fromJson(event.getExtraData(), FeedItem.class);
                        newItem.setUserId(mPreferenceManager.getString("uid", ""));

                        // The post counter in preferences goes up by one, for example 4 becomes 5,
                        // and an unset counter becomes 1.
                        int numberOfPosts = mPreferenceManager.getInt("post_counter", 0) + 1;
                        mPreferenceManager.setInt("post_counter", numberOfPosts);

                        mDataManager.playSound(3, 1);
                        // The form shrinks to 30% width, fades to 0.8 and slides down 2500 pixels
                        // over 1000 ms. The delayed finish below uses the same 1000 ms, so the
                        // activity closes when the animation ends.
                        mScrollLo.animate().scaleX(0.3f).alpha(0.8f).translationYBy(2500).setDuration(1000).setInterpolator(new AccelerateInterpolator()).start();
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                finishWithResult(newItem);
                            }
                        }, 1000);
                    }
                });
                break;
            // The upload runs in steps. checkUploadAttachment calls requestUploadBegin, this event
            // brings a file id that starts the chunked upload of mFilePath, and SystemEvent 54
            // then finishes it.
            case 52:
                mFileId = event.getExtraData();
                mDataManager.requestUploadFileChunked(new File(mFilePath), mFileId);
                break;
            case 54:
                // Finishes the upload with the description, the file id, "video" for type 5 or
                // "image" otherwise, the video thumbnail and the compressed flag (which counts
                // only for type 5).
                mDataManager.requestUploadEnd(new File(mFilePath), mFeedItem.getDescription(), mFileId, (mFeedItem.getMediaType() == 5 ? "video" : "image"), "post", null, null, mVideoThumb, mFeedItem.getMediaType() == 5 && mIsCompressed);
                break;
            // SystemEvents 51, 55, 57 and 53 all end the send with the generic error and unlock
            // the form.
            case 51:
            case 55:
            case 57:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleUploadError(null);
                    }
                });
                break;
            case 53:
                handleUploadError(null);
                break;
            // SystemEvent 161 clears mHasUrlLink, so later text changes can detect a URL again.
            case 161:
                mHasUrlLink = false;
                break;
            default:
                super.onMessageEvent(event); // generic event propagation
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);

        // For request 11, each denied storage or camera permission shows its own toast. The
        // permissions and results arrays are read in parallel through the counter i.
        if (requestCode == 11) {
            int i = 0;
            for (final String permission : permissions) {
                final int result = results[i++];
                if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, getString(R.string.denied_access_photos_media), Toast.LENGTH_LONG).show();
                    }
                } else if (permission.equals(Manifest.permission.CAMERA) && result != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, getString(R.string.you_denied_access_camera), Toast.LENGTH_LONG).show();
                }
            }
            // Repeats the button the user tapped. The gallery needs storage only and the camera
            // needs storage and camera. If the gallery was tapped but storage is still denied, the
            // camera test also fails, because it needs storage too.
            if (mClickedGallery && isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                mGallery.performClick();
            } else if (isMultiPermissionGranted(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA})) {
                mCamera.performClick();
            }
        }
    }

    @Override
    public void onReceiveSuggestionsResult(SuggestionsResult result, String bucket) {
        // Each result gets a new adapter, and the bucket name is not used. Later mention clicks
        // use this adapter's UserLink items.
        mUserAdapter = new PersonMentionAdapter(result.getSuggestions());
        mUserListView.setAdapter(mUserAdapter);
    }

    @Override
    public List<String> onQueryReceived(QueryToken queryToken) {
        List<String> buckets = Arrays.asList(new String[]{"user_link"});
        // An @ token triggers a profile search and a # token a hashtag search, both with the
        // prefix removed, results 0 to 100. Each runnable reads mCurrentQueryToken when it runs,
        // so it always sends the latest token. A token with neither prefix reposts the previous
        // runnable unchanged.
        if (queryToken.getTokenString().startsWith("@")) {
            mCurrentQueryToken = new QueryToken(queryToken.getTokenString().substring(1));
            mQueryRunnable = new Runnable() {
                @Override
                public void run() {
                    mDataManager.requestProfileTagSuggestions(null, mCurrentQueryToken.getTokenString(), 0, 100);
                }
            };
        } else if (queryToken.getTokenString().startsWith("#")) {
            mCurrentQueryToken = new QueryToken(queryToken.getTokenString().substring(1));
            mQueryRunnable = new Runnable() {
                @Override
                public void run() {
                    mDataManager.requestHashtagSearch(mCurrentQueryToken.getTokenString(),0, 100);
                }
            };
        }
        mQueryHandler.removeCallbacks(mQueryRunnable);
        // The delay comes from preferences with 300 ms as the default. The list is made visible at
        // once, before any results arrive.
        mQueryHandler.postDelayed(mQueryRunnable, mPreferenceManager.getInt("autosuggestions_delay", 300));
        displaySuggestions(true);
        return buckets;
    }

    @Override
    public void displaySuggestions(boolean display) {
        if (display)
            mUserListView.setVisibility(View.VISIBLE);
        else
            mUserListView.setVisibility(View.GONE);
    }

    @Override
    public boolean isDisplayingSuggestions() {
        // Visibility of the list is the only record of whether suggestions are showing. onKeyDown
        // relies on it to decide what Back does.
        return (mUserListView.getVisibility() == View.VISIBLE);
    }

    /**
     * Binds person suggestions. An item that is not a UserLink is left as inflated.
     */
    private class PersonMentionAdapter extends RecyclerView.Adapter<PersonViewHolder> {
        private List<? extends Suggestible> suggestions = new ArrayList<>();

        public PersonMentionAdapter(List<? extends Suggestible> suggestions) {
            this.suggestions = suggestions;
        }

        @Override
        public PersonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.item_user_link, parent, false);
            return new PersonViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PersonViewHolder holder, int position) {
            final Suggestible suggestion = suggestions.get(position);
            if (!(suggestion instanceof UserLink))
                return;

            final UserLink person = (UserLink) suggestion;
            holder.name.setText(person.getNickname());
            // The location line reads "country name, city". The country name is looked up from the
            // country code.
            holder.location.setText(mDataManager.getCountryName(person.getCountryCode()) + ", " + person.getCity());
            // Looks up a drawable named after the lower-case country code, for example
            // "drawable/de". getIdentifier returns 0 when no such drawable exists, and the
            // fallback flag is used then.
            int resID = getResources().getIdentifier("drawable/" + person.getCountryCodeLower(), null, getPackageName());
            holder.flag.setImageResource(resID > 0 ? resID : R.drawable.lgbt);

            // Without both a user id and a picture id the default avatar is shown. Otherwise the
            // URL is the stored base plus userId + "/profile/" + pictureId + "_r120.png". For user
            // u1 and picture p9 that is base + "u1/profile/p9_r120.png", shown circle-cropped.
            if (TextUtils.isEmpty(person.getUserId()) || TextUtils.isEmpty(person.getPictureId()))
                holder.userImage.setImageResource(R.drawable.ic_profileimage_feed);
            else
                GlideApp.with(PostActivity.this)
                        .asDrawable()
                        .error(R.drawable.ic_profileimage_feed)
                        .placeholder(R.drawable.ic_profileimage_feed)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .circleCrop()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .load(mPreferenceManager.getString("s3_user_url", "") + person.getUserId() + "/profile/" + person.getPictureId() + "_r120.png")
                        .into(holder.userImage);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    mPostText.insertMention(person);
                    // The indexes are worked out from the cursor after insertMention. With the
                    // cursor at 7 and nickname "ann", start is 7 - 1 - 3 = 3 and end is 7. The
                    // extra 1 is for the character before the nickname.
                    person.setStartIndex(mPostText.getSelectionStart() - 1 - person.getNickname().length());
                    person.setEndIndex(mPostText.getSelectionStart());
                    if (mLinks == null) mLinks = new ArrayList<UserLink>();
                    mLinks.add(person);
                    // Removing the adapter and hiding the list ends the suggestion session before
                    // focus goes back to the text.
                    mUserListView.setAdapter(null);
                    displaySuggestions(false);
                    mPostText.requestFocus();
                }
            });
        }

        @Override
        public int getItemCount() {
            return suggestions.size();
        }
    }

    /**
     * Looks up the row's views once per holder and sets the regular typeface on the two text
     * views.
     */
    private static class PersonViewHolder extends RecyclerView.ViewHolder {
        TextView name, location;
        ImageView userImage, flag;

        public PersonViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.user_link_name);
            location = (TextView) itemView.findViewById(R.id.user_link_location);
            userImage = (ImageView) itemView.findViewById(R.id.user_link_image);
            flag = (ImageView) itemView.findViewById(R.id.user_link_flag);
            name.setTypeface(MoovzBaseActivity.regular);
            location.setTypeface(MoovzBaseActivity.regular);
        }
    }

    /**
     * Binds hashtag suggestions. A click inserts the tag but, unlike mentions, records no indexes
     * in mLinks.
     */
    private class HashtagAdapter extends RecyclerView.Adapter<HashtagViewHolder> {
        private List<? extends Suggestible> suggestions = new ArrayList<>();

        public HashtagAdapter(List<? extends Suggestible> suggestions) {
            this.suggestions = suggestions;
        }

        @Override
        public HashtagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.item_hashtag, parent, false);
            return new HashtagViewHolder(view);
        }

        @Override
        public void onBindViewHolder(HashtagViewHolder holder, int position) {
            final Suggestible suggestion = suggestions.get(position);
            if (!(suggestion instanceof MomentItem)) {
                return;
            }

            final MomentItem hashtag = (MomentItem) suggestion;
            holder.hashtag.setText(hashtag.getHashtag());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    mPostText.insertMention(hashtag);
                    mUserListView.setAdapter(null);
                    displaySuggestions(false);
                    mPostText.requestFocus();
                }
            });
        }

        @Override
        public int getItemCount() {
            return suggestions.size();
        }
    }

    private static class HashtagViewHolder extends RecyclerView.ViewHolder {
        TextView hashtag;

        public HashtagViewHolder(View itemView) {
            super(itemView);
            hashtag = (TextView) itemView.findViewById(R.id.item_hashtag_text);
            hashtag.setTypeface(MoovzBaseActivity.regular);
        }
    }

    private void finishWithResult(FeedItem result) {
        // The FeedItem extra is never null, since a null result becomes an empty FeedItem. When
        // the activity is embedded, the result goes to the parent activity.
        Bundle conData = new Bundle();
        conData.putSerializable("FeedItem", result == null ? new FeedItem() : result);
        Intent intent = new Intent();
        intent.putExtras(conData);
        if (getParent() == null)
            setResult(RESULT_OK, intent);
        else
            getParent().setResult(RESULT_OK, intent);
        finish();
    }

    private void handleIntent() {
        Intent i = getIntent();
        // CameraMode is checked first, so GalleryMode is read only when CameraMode is absent.
        if (i.hasExtra("CameraMode"))
            mCameraMode = i.getBooleanExtra("CameraMode", false);
        else if (i.hasExtra("GalleryMode"))
            mGalleryMode = i.getBooleanExtra("GalleryMode", false);
        if (i.hasExtra("text")) mInitialText = i.getStringExtra("text");

        if (i.hasExtra("isEditMode")) mIsEditMode = i.getBooleanExtra("isEditMode", false);

        if (i.hasExtra("FeedItem")) mFeedItem = (FeedItem) i.getSerializableExtra("FeedItem");

        // In edit mode the stored user links are rebuilt to fit the plain description. The
        // nickname loses its first @, and the indexes shift by the accumulated difference between
        // each stored span and the original nickname length.
        if (mIsEditMode && mFeedItem != null) {
            if (mFeedItem.getUserLinks() != null && mFeedItem.getUserLinks().size() > 0) {
                List<UserLink> links = new ArrayList<>();
                int offset = 0;
                for (UserLink link : mFeedItem.getUserLinks()) {
                    // Worked example: link one has start 5, end 20 and nickname "@ann" (4 chars),
                    // giving a new span 5 to 9 and offset 20 - 9 = 11. Link two has start 30, end
                    // 44 and nickname "@bob", giving 19 to 23 and offset 44 - 23 = 21. The length
                    // uses the nickname before the @ is removed.
                    UserLink userLink = new UserLink(link.getUserId(), link.getNickname().replaceFirst("@", ""), link.getPictureId(), link.getCountryCode(), link.getCity(), link.getStartIndex() - offset, link.getStartIndex() - offset + link.getNickname().length());
                    offset = link.getEndIndex() - userLink.getEndIndex();
                    links.add(userLink);
                }
                mFeedItem.setUserLinks(links);
                mLinks = links;
            }
            mInitialText = mFeedItem.getDescription();
        } else {
            // A new post starts as type 1, text only, which updateAttachmentView shows with no
            // attachment.
            mFeedItem = new FeedItem();
            mFeedItem.setMediaType((short) 1);
        }
        // An explicit type extra overrides the type. initUI then treats type 2 or 5 as media
        // carried by the launching intent.
        if (i.hasExtra("type")) mFeedItem.setMediaType(i.getShortExtra("type", (short) 1));
    }

    private void initUI() {
        // Created first so onQueryReceived and onDestroy always find a handler.
        mQueryHandler = new Handler();
        mPostText = (MentionsEditText) findViewById(R.id.post_et);
        mUserListView = (RecyclerView) findViewById(R.id.post_userlist);
        mPostImage = (ImageView) findViewById(R.id.post_image);
        mPostVideo = (ScalableVideoView) findViewById(R.id.post_video);
        mPostImageOverlay = (ImageView) findViewById(R.id.post_image_overlay);
        mCamera = (ImageButton) findViewById(R.id.post_button_camera);
        mGallery = (ImageButton) findViewById(R.id.post_button_gallery);
        mAttachmentCancel = (ImageButton) findViewById(R.id.post_attachment_cancel);
        mPostImageEdit = (TextView) findViewById(R.id.post_attachment_edit);
        mProgressBar = (SmoothProgressBar) findViewById(R.id.post_pb);
        mAttachmentLo = (RelativeLayout) findViewById(R.id.post_attachment_lo);
        mUrlLo = (LinearLayout) findViewById(R.id.post_url_lo);
        mUrlIcon = (ImageView) findViewById(R.id.post_url_icon);
        mUrlTitle = (TextView) findViewById(R.id.post_url_title);
        mUrlLink = (TextView) findViewById(R.id.post_url_link);
        mNoNudity = (TextView) findViewById(R.id.post_nonudity);
        mScrollLo = (ScrollView) findViewById(R.id.post_scroll_lo);
        mMainLo = (LinearLayout) findViewById(R.id.post_lo);
        mBottomButtonLayout = (LinearLayout) findViewById(R.id.post_button_lo);
        mPostText.setTypeface(MoovzBaseActivity.regular);
        mUrlTitle.setTypeface(MoovzBaseActivity.regular);
        mUrlLink.setTypeface(MoovzBaseActivity.regular);
        mPostImageEdit.setTypeface(MoovzBaseActivity.regular);
        mNoNudity.setTypeface(MoovzBaseActivity.regular);

        // In edit mode this reads back the links handleIntent rebuilt, which is null when the item
        // had none. New posts start with an empty list.
        mLinks = mIsEditMode ? mFeedItem.getUserLinks() : new ArrayList<UserLink>();

        people = new UserLink.PersonLoader(getResources());

        MoovzTokenizerConfig.Builder builder = new MoovzTokenizerConfig.Builder();
        // The tokenizer's primary and secondary thresholds come from preferences, with defaults 2
        // and 4.
        builder.setThresholdPrimary(mPreferenceManager.getInt("autosuggestions_user_min_key", 2));
        builder.setThresholdSecondary(mPreferenceManager.getInt("autosuggestions_hashtag_min_key", 4));
        mPostText.setTokenizer(new MoovzTokenizer(builder.build()));
        mPostText.setQueryTokenReceiver(this);
        mPostText.setSuggestionsVisibilityManager(this);

        mUserListView.setLayoutManager(new LinearLayoutManager(this));
        mUserAdapter = new PersonMentionAdapter(new ArrayList<UserLink>());
        mUserListView.setAdapter(mUserAdapter);

        final ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayShowTitleEnabled(false);
        final LayoutInflater inflater = LayoutInflater.from(this);
        final View customNav = inflater.inflate(R.layout.actionbar_imagebutton, null);

        mPost = (TextView) customNav.findViewById(R.id.actionbar_action1);
        mPost.setTypeface(regular);
        TextView txtTitle = (TextView) customNav.findViewById(R.id.actionbar_title);
        txtTitle.setVisibility(View.VISIBLE);
        // The action bar is a custom view holding the title and the post action, mPost.
        actionbar.setCustomView(customNav, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

        actionbar.setDisplayShowCustomEnabled(true);

        if (mIsEditMode) {
            txtTitle.setText(getString(R.string.edit_post));
            mPost.setText(getString(R.string.edit_post));
            // Editing hides the camera and gallery buttons, so media can be removed but not added.
            mBottomButtonLayout.setVisibility(View.GONE);
        } else {
            txtTitle.setText(getString(R.string.new_post));
            mPost.setText(getString(R.string.post));
            // For a type 2 or 5 launch, the launching intent is handed to a new chooser as if it
            // were a pick result. The lock and progress bar stay on until the listener answers.
            if (mFeedItem.getMediaType() == 2) {
                imageChooserManager = new ImageChooserManager(this, 291, false);
                imageChooserManager.setImageChooserListener(imageChooserListener);
                chooserType = 291;
                imageChooserManager.submit(291, getIntent());
                mGettingMediaLock = true;
                mProgressBar.setVisibility(View.VISIBLE);
            } else if (mFeedItem.getMediaType() == 5) {
                videoChooserManager = new VideoChooserManager(this, 295, true);
                videoChooserManager.setVideoChooserListener(videoChooserListener);
                chooserType = 295;
                videoChooserManager.submit(295, getIntent());
                mGettingMediaLock = true;
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }
        // Sets the first button state and attachment view from the type chosen so far.
        checkPostable();
        updateAttachmentView();
    }

    private void updateAttachmentView() {
        // Redraws the attachment area from mFeedItem's media type. Types not listed below, for
        // example 17 or 18, leave the views unchanged.
        switch (mFeedItem.getMediaType()) {
            case 1:
                mPostImage.setImageDrawable(null);
                mPostImage.setVisibility(View.GONE);
                mPostImageOverlay.setVisibility(View.GONE);
                mPostVideo.setVisibility(View.GONE);
                mUrlLo.setVisibility(View.GONE);
                mPostImageEdit.setVisibility(View.GONE);
                mAttachmentCancel.setVisibility(View.GONE);
                // Type 1 clears every attachment view. The camera and gallery buttons come back
                // except in edit mode.
                mBottomButtonLayout.setVisibility(mIsEditMode ? View.GONE : View.VISIBLE);
                break;
            case 2:
            case 5:
                mBottomButtonLayout.setVisibility(View.GONE);
                mPostImageOverlay.setVisibility(mFeedItem.getMediaType() == 5 ? View.VISIBLE : View.GONE);
                mPostImage.setVisibility(View.VISIBLE);
                mAttachmentCancel.setVisibility(View.VISIBLE);
                // Preview height depends on calcRatio and the screen width. On a 1080-pixel-wide
                // screen, case 1 gives 1404, case 3 gives 810 and the default gives 1080. Image
                // and video share the same layout params so they line up.
                switch (calcRatio(mFeedItem.getMediaWidth(), mFeedItem.getMediaHeight())) {
                    case 1:
                        imageLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 1.3));
                        mPostImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        break;
                    case 3:
                        imageLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.75));
                        mPostImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        break;
                    case 2:
                    default:
                        imageLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Resources.getSystem().getDisplayMetrics().widthPixels);
                        mPostImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        break;
                }
                mPostImage.setLayoutParams(imageLayoutParams);
                mPostVideo.setLayoutParams(imageLayoutParams);

                // When editing an item that already has media, the image is loaded from the stored
                // base, user id, relevance segment and media URL plus an ending. The video uses
                // the same prefix with ".mp4". Only an IOException from the player setup is
                // caught.
                if (mIsEditMode && !TextUtils.isEmpty(mFeedItem.getUserId()) && !TextUtils.isEmpty(mFeedItem.getMediaUrl())) {
                    String url = mPreferenceManager.getString("s3_user_url", "") + mFeedItem.getUserId() + getURLRelParam(mFeedItem.getRelevance()) + mFeedItem.getMediaUrl() + getURLEnding(mFeedItem, true);
                    GlideApp.with(PostActivity.this)
                            .asDrawable()
                            .error(R.drawable.bg_placeholder_failed)
                            .placeholder(R.drawable.bg_placeholder_loading)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .centerCrop()
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .load(url)
                            .into(mPostImage);
                    try {
                        mPostVideo.requestFocus();
                        Uri vidUri = Uri.parse(mPreferenceManager.getString("s3_user_url", "") + mFeedItem.getUserId() + getURLRelParam(mFeedItem.getRelevance()) + mFeedItem.getMediaUrl() + ".mp4");
                        mPostVideo.setDataSource(this, vidUri);
                        mPostVideo.prepareAsync(new MediaPlayer.OnPreparedListener() {
                                                    @Override
                                                    public void onPrepared(final MediaPlayer videoPlayer) {
                                                        videoPlayer.setLooping(false);
                                                        videoPlayer.setVolume(1f, 1f);
                                                    }
                                                }
                        );
                    } catch (IOException t) {
                        t.printStackTrace();
                    }
                }
                break;
            case 3:
                // Type 3 needs metadata before anything is shown. The preview then uses the play
                // overlay and logo, the description as title, the base URL as link and a
                // fixed-height image from the metadata.
                if (null != mUrlMetaDataWrapper && null != mUrlMetaDataWrapper.getMetaData()) {
                    mBottomButtonLayout.setVisibility(View.GONE);
                    mUrlLo.setVisibility(View.VISIBLE);
                    mAttachmentCancel.setVisibility(View.VISIBLE);
                    mPostImageOverlay.setVisibility(View.VISIBLE);
                    mPostImageOverlay.setImageResource(R.drawable.ic_post_youtube_play);
                    mUrlIcon.setImageResource(R.drawable.ic_post_youtube_logo);
                    mUrlTitle.setText(mUrlMetaDataWrapper.getMetaData().getDescription());
                    mUrlLink.setText(mDataManager.getBaseUrl(mUrl));
                    mPostImage.setVisibility(View.VISIBLE);
                    imageLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.attachment_youtube_height));
                    mPostImage.setLayoutParams(imageLayoutParams);

                    GlideApp.with(PostActivity.this)
                            .asDrawable()
                            .error(R.drawable.bg_placeholder_failed)
                            .placeholder(R.drawable.bg_placeholder_loading)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .centerCrop()
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .load(mUrlMetaDataWrapper.getMetaData().getImageUrl())
                            .into(mPostImage);
                } else {
                    mUrlLo.setVisibility(View.GONE);
                    mAttachmentCancel.setVisibility(View.GONE);
                }
                break;
            case 4:
                // Type 4 shows the link row as soon as a wrapper exists. The title and image
                // appear only when metadata is present.
                if (null != mUrlMetaDataWrapper) {
                    mBottomButtonLayout.setVisibility(View.GONE);
                    mUrlLo.setVisibility(View.VISIBLE);
                    mAttachmentCancel.setVisibility(View.VISIBLE);
                    mUrlIcon.setImageResource(R.drawable.ic_post_link);
                    mPostImageOverlay.setVisibility(View.GONE);
                    mUrlLink.setText(mDataManager.getBaseUrl(mUrl));

                    if (mUrlMetaDataWrapper.getMetaData() != null) {
                        mUrlTitle.setText(mUrlMetaDataWrapper.getMetaData().getDescription());
                        mPostImage.setVisibility(View.VISIBLE);
                        imageLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.attachment_url_height));
                        mPostImage.setLayoutParams(imageLayoutParams);

                        GlideApp.with(PostActivity.this)
                                .asDrawable()
                                .error(R.drawable.bg_placeholder_failed)
                                .placeholder(R.drawable.bg_placeholder_loading)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .centerCrop()
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .load(mUrlMetaDataWrapper.getMetaData().getImageUrl())
                                .into(mPostImage);
                    }
                } else {
                    mUrlLo.setVisibility(View.GONE);
                    mAttachmentCancel.setVisibility(View.GONE);
                }
                break;
            case 12:
            case 15:
                // Types 12 and 15 show the shared item's media when it has a user id and media
                // URL. Only type 15 gets the play overlay and cancel button.
                if (!TextUtils.isEmpty(mFeedItem.getSharedFeedItem().getUserId()) && !TextUtils.isEmpty(mFeedItem.getSharedFeedItem().getMediaUrl())) {
                    String url = mPreferenceManager.getString("s3_user_url", "") + mFeedItem.getSharedFeedItem().getUserId() + getURLRelParam(mFeedItem.getSharedFeedItem().getRelevance()) + mFeedItem.getSharedFeedItem().getMediaUrl() + getURLEnding(mFeedItem.getSharedFeedItem(), true);
                    GlideApp.with(PostActivity.this)
                            .asDrawable()
                            .error(R.drawable.bg_placeholder_failed)
                            .placeholder(R.drawable.bg_placeholder_loading)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .centerCrop()
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .load(url)
                            .into(mPostImage);

                }
                if (mFeedItem.getMediaType() == 15) {
                    mPostImageOverlay.setVisibility(View.VISIBLE);
                    mAttachmentCancel.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    private void initButtons() {
        mCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing mClickedGallery makes onRequestPermissionsResult retry the camera
                // button. The popup appears only when the permission check returns true.
                mClickedGallery = false;
                if (checkCameraPermission()) {
                    PopupMenu p = new PopupMenu(PostActivity.this, v);
                    p.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.popup_camera_photo:
                                    startCameraPhoto();
                                    return true;
                                case R.id.popup_camera_video:
                                    startCameraVideo();
                                    return true;
                            }
                            return false;
                        }
                    });
                    p.inflate(R.menu.popupmenu_camera);
                    p.show();
                }
            }
        });
        mGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting mClickedGallery makes the gallery button the one repeated after the
                // permission dialog.
                mClickedGallery = true;
                if (checkMediaPermission()) {
                    PopupMenu p = new PopupMenu(PostActivity.this, v);
                    p.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.popup_gallery_photo:
                                    startGalleryPhoto();
                                    return true;
                                case R.id.popup_gallery_video:
                                    startGalleryVideo();
                                    return true;
                            }
                            return false;
                        }
                    });
                    p.inflate(R.menu.popupmenu_gallery);
                    p.show();
                }
            }
        });
        mAttachmentCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while sending. Clears the link and media state, and mRemoveMedia tells
                // the edit request that the media was removed. With mHasUrlLink now false and type
                // 1, recalculateType leaves the type at 1.
                if (!mIsSending) {
                    mUrlMetaDataWrapper = null;
                    mHasUrlLink = false;
                    mRemoveMedia = true;
                    mFilePath = null;
                    if (mFeedItem.getMediaType() == 5 && mPostVideo != null)
                        mPostVideo.reset();
                    mFeedItem.setMediaType((short) 1);
                    mFeedItem.setMediaUrl(null);
                    recalculateType();
                    updateAttachmentView();
                    checkPostable();
                }
            }
        });
        mAttachmentLo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the attachment depends on the type. Type 3 opens the video screen with
                // the id that recalculateType stored in the URL field, and type 4 opens the URL in
                // a viewer. Either starts only when isIntentValid accepts the intent.
                switch (mFeedItem.getMediaType()) {
                    case 3:
                        Intent ytI = new Intent(PostActivity.this, YoutubeVideoActivity.class);
                        ytI.putExtra("Url", mFeedItem.getUrl());
                        if (mDataManager.isIntentValid(ytI)) startActivity(ytI);
                        break;
                    case 4:
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(mFeedItem.getUrl()));
                        if (mDataManager.isIntentValid(i)) startActivity(i);
                        break;
                    case 5:
                        // Type 5 toggles playback. Pausing brings the thumbnail back. Starting
                        // swaps the thumbnail for the video view 100 ms later, and completion
                        // swaps them back.
                        if (mPostVideo.isPlaying()) {
                            mPostVideo.pause();
                            mPostVideo.setVisibility(View.GONE);
                            mPostImage.setVisibility(View.VISIBLE);
                            mPostImageOverlay.setVisibility(View.VISIBLE);
                        } else {
                            mPostVideo.start();
                            mPostVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    mPostVideo.setVisibility(View.GONE);
                                    mPostImage.setVisibility(View.VISIBLE);
                                    mPostImageOverlay.setVisibility(View.VISIBLE);
                                }
                            });
                            mPostVideo.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mPostVideo.setVisibility(View.VISIBLE);
                                    mPostImage.setVisibility(View.GONE);
                                    mPostImageOverlay.setVisibility(View.GONE);
                                }
                            }, 100);
                        }
                        break;
                }
            }
        });
        mPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mIsSending) {
                    // The button is disabled and the progress bar shown before uploadPost starts
                    // its worker thread. Edit and new posts send different analytics events.
                    mIsPostEnabled = false;
                    mPost.setEnabled(mIsPostEnabled);
                    mProgressBar.setVisibility(View.VISIBLE);
                    uploadPost();
                    hideSoftKeyboard();

                    if (mIsEditMode) {
                        googleAnalyticsSendEvent("Feed","EditPostSend", null);
                    } else {
                        googleAnalyticsSendEvent("Feed", "post", "send");
                        mDataManager.facebookAnalyticsSendEvent("post");
                    }
                }
            }
        });
        mPostText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // The length before the change lets afterTextChanged tell how many characters were
                // removed.
                previousLength = s.length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A URL is looked for only when the text ends in whitespace or more than one
                // character arrived at once. Typing "see x.com" then a space qualifies, and so
                // does pasting 5 characters (count 5, before 0). mHasUrlLink then blocks
                // detection, so only the first URL found is used.
                if (!TextUtils.isEmpty(s) && (Character.isWhitespace(s.charAt(s.length() - 1)) || (count - before) > 1)) {
                    if (!mHasUrlLink) {
                        mUrl = mDataManager.getUrlFromText(s.toString());
                        if (!TextUtils.isEmpty(mUrl)) {
                            mDataManager.requestURLMetaData(mUrl);
                            mProgressBar.setVisibility(View.VISIBLE);
                            mHasUrlLink = true;
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mLinks != null && mLinks.size() > 0) {
                    // When the text shrank by more than one character, for example from 20 to 16,
                    // any mention whose start equals the cursor is dropped. The loop runs
                    // backwards so remove(i) does not skip entries.
                    if (previousLength - s.length() > 1) {
                        for (int i = mLinks.size() - 1; i >= 0; i--) {
                            if (mLinks.get(i).getStartIndex() == mPostText.getSelectionStart()) {
                                mLinks.remove(i);
                            }
                        }
                    }
                }

                // Linkify the message
                LinkifyHash.addLinks(s, Linkify.WEB_URLS);
                // Adds link spans to the editable on every change, first for web URLs and then for
                // tag matches.
                LinkifyHash.addLinks(s, DataManager.mTagMatcher, null);

                // The font is 17sp once the text passes 40 characters or a link is pending, and
                // 30sp otherwise. For example, 41 characters give 17sp.
                mPostText.setTextSize(TypedValue.COMPLEX_UNIT_SP, (s != null && s.length() > 40) || mHasUrlLink ? 17 : 30);
                checkPostable();
            }
        });
    }

    /**
     * Only a text or link post (type 1, 3 or 4, e.g. an edited link post) with a detected URL
     * becomes a link: type 3 with the YouTube id when one is found, otherwise type 4 with the full
     * URL. Otherwise a link type (3 or 4) is reset to 1 and other types are kept.
     */
    private void recalculateType() {
        short type = mFeedItem.getMediaType();
        if (mHasUrlLink && (type == 1 || type == 3 || type == 4)) {
            String id = mDataManager.getYoutubeVideoID(mUrl);
            if (!TextUtils.isEmpty(id)) {
                mFeedItem.setMediaType((short) 3);
                mFeedItem.setUrl(id);
            } else {
                mFeedItem.setMediaType((short) 4);
                mFeedItem.setUrl(mUrl);
            }
        } else if (type == 3 || type == 4) {
            mFeedItem.setMediaType((short) 1);
        }
    }

    private void startGalleryVideo() {
        // Every start method does nothing while sending or while another chooser holds the lock.
        // The lock is taken only after choose() returns, so a thrown exception leaves the choosers
        // available.
        if (!mIsSending && !mGettingMediaLock) {
            googleAnalyticsSendEvent("Feed", "post", "video");
            chooserType = 295;
            videoChooserManager = new VideoChooserManager(this, 295, true);
            // The gallery methods clear old chooser files before choosing. The camera methods do
            // not.
            videoChooserManager.clearOldFiles();
            videoChooserManager.setVideoChooserListener(videoChooserListener);
            mProgressBar.setVisibility(View.VISIBLE);
            try {
                mFilePath = videoChooserManager.choose();
                mGettingMediaLock = true;
                checkPostable();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void startGalleryPhoto() {
        if (!mIsSending && !mGettingMediaLock) {
            googleAnalyticsSendEvent("Feed", "post", "image");
            // 291 is the gallery photo code that onActivityResult routes back to
            // imageChooserManager.
            chooserType = 291;
            imageChooserManager = new ImageChooserManager(this, 291, false);
            imageChooserManager.clearOldFiles();
            imageChooserManager.setImageChooserListener(imageChooserListener);

            mProgressBar.setVisibility(View.VISIBLE);
            try {
                mFilePath = imageChooserManager.choose();
                mGettingMediaLock = true;
                checkPostable();
                Log.w(TAG, "mGallery click");
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private void startCameraVideo() {
        if (!mIsSending && !mGettingMediaLock) {
            googleAnalyticsSendEvent("Feed", "post", "video");
            // 292 is the camera video code, which onActivityResult routes to videoChooserManager.
            chooserType = 292;
            videoChooserManager = new VideoChooserManager(this, 292, true);
            videoChooserManager.setVideoChooserListener(videoChooserListener);
            mProgressBar.setVisibility(View.VISIBLE);
            try {
                mFilePath = videoChooserManager.choose();
                mGettingMediaLock = true;
                checkPostable();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private void startCameraPhoto() {
        if (!mIsSending && !mGettingMediaLock) {
            googleAnalyticsSendEvent("Feed", "post", "image");
            // 294 is the camera photo code. It shares the image listener with the gallery path.
            chooserType = 294;
            imageChooserManager = new ImageChooserManager(this, 294, false);
            imageChooserManager.setImageChooserListener(imageChooserListener);
            mProgressBar.setVisibility(View.VISIBLE);
            try {
                mFilePath = imageChooserManager.choose();
                mGettingMediaLock = true;
                checkPostable();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void checkPostable() {
        // A post is possible with non-blank text, any non-text media type, or a pending link. For
        // example, "  " with type 1 and no link is not. The null check covers calls made before
        // the views are bound.
        boolean newPostable = (mPostText != null && mPostText.getText().toString().trim().length() > 0) || (mFeedItem.getMediaType() != 1) || mHasUrlLink;
        // While a chooser holds the lock, posting stays disabled even when the content qualifies.
        mIsPostEnabled = newPostable && !mGettingMediaLock;
        mPost.setEnabled(mIsPostEnabled);
    }

    private void checkUploadAttachment() {
        int maxSize = mPreferenceManager.getInt("max_file_size", 32);
        // The limit is in megabytes from preferences, default 32, compared in bytes: 32 * 1024 *
        // 1024 = 33554432. A 40 MB file fails with the message formatted with 32.
        if (new File(mFilePath).length() > maxSize * 1024 * 1024) {
            handleUploadError(String.format(getString(R.string.file_limit_size), maxSize));
        } else if (mMinWidthHeight < 300) {
            handleUploadError(getString(R.string.image_too_small));
        } else {
            mDataManager.requestUploadBegin();
        }
    }

    private void uploadPost() {
        Log.e(TAG, "uploadPost begin :");
        mPostText.setEnabled(false);
        // Set before the thread starts, so the cancel button, post button and choosers all refuse
        // work from here on.
        mIsSending = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!mIsEditMode) {
                    String result = mPostText.getText().toString();

                    Matcher matcher = DataManager.mTagMatcher.matcher(result);

                    // Each hashtag match is recorded as a recent hashtag before the text is
                    // rewritten.
                    while (matcher.find()) {
                        mDataManager.addLastHashtag(matcher.group());
                    }

                    if (mLinks != null && mLinks.size() > 0) {
                        StringBuilder builder = new StringBuilder(result);
                        // Links are rewritten from the last to the first, so the indexes of
                        // earlier links stay valid if a rewrite changes the text length. Only
                        // links whose "@nickname" still appears in the text are rewritten.
                        for (int i = mLinks.size() - 1; i >= 0; i--) {
                            if (result.contains("@" + mLinks.get(i).getNickname())) {
                                changeTagToPattern(mLinks.get(i), builder);
                            }
                        }
                        result = builder.toString();
                    }

                    mFeedItem.setDescription(result.toString());
                    mFeedItem.setCountryCode(mPreferenceManager.getString("country_code", ""));

                    // Media posts need an existing file, or the send fails with the generic error.
                    // Only videos go through compression, and photos were already re-saved when
                    // chosen.
                    if (mFeedItem.getMediaType() == 2 || mFeedItem.getMediaType() == 5) {
                        if (!TextUtils.isEmpty(mFilePath) && new File(mFilePath).isFile()) {
                            if (mFeedItem.getMediaType() == 5) {
                                try {
                                    File file = new File(mFilePath);
                                    Log.i(TAG, "initial file size = " + file.length() / 1024 + "kb");
                                    double scale = 1;
                                    // Width, height, bitrate and rotation are read from the
                                    // video's metadata. Missing metadata makes Integer.valueOf
                                    // throw, and the outer catch then uploads the original file.
                                    MediaMetadataRetriever m = new MediaMetadataRetriever();
                                    Integer w, h, b, r;
                                    try {
                                        m.setDataSource(mFilePath);

                                        w = Integer.valueOf(m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                                        h = Integer.valueOf(m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                                        b = Integer.valueOf(m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
                                        r = Integer.valueOf(m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                                    } finally {
                                        m.release();
                                    }

                                    // Videos with a side over 640 are scaled so the longer side
                                    // becomes 640. For 1920x1080 the scale is 640/1920 = 0.333,
                                    // giving 640x360. The bitrate is capped at 1677721.6 or the
                                    // source bitrate, whichever is lower.
                                    if (w > 640 || h > 640) {
                                        double max = Math.max(w, h);
                                        if (max > 640)
                                            scale = 640 / max;
                                        String compressedPath = SiliCompressorMy.with(PostActivity.this).compressVideo(mFilePath, getUploadDir().getPath(), (int) (w * scale), (int) (h * scale), (int) Math.min(1677721.6, b));
                                        File compressedFile = new File(compressedPath);
                                        mIsCompressed = false;
                                        // keep the original file when the compressed one is missing or nearly empty
                                        if (compressedFile.exists() && compressedFile.length() > 200) {
                                            mFilePath = compressedPath;
                                            mIsCompressed = true;
                                        }
                                    } else {
                                        Log.i(TAG, "no need to compress : W=" + w + " H=" + h + " bitrate=" + b + " rotation=" + r);
                                    }
                                    // The size and dimension checks always run, whether or not
                                    // compression took place.
                                    checkUploadAttachment();
                                } catch (Exception e) {
                                    Log.e(TAG, "Compression error " + e);
                                    e.printStackTrace();
                                    checkUploadAttachment();
                                }
                            } else {
                                checkUploadAttachment();
                            }
                        } else {
                            handleUploadError(getString(R.string.an_error_occurred));
                        }
                    } else {
                        // Text and link posts need no upload and are sent straight away.
                        // SystemEvents 50 or 56 then finish the activity.
                        mDataManager.requestSendNewPost(mFeedItem);
                    }
                } else {
                    String result = mPostText.getText().toString();

                    Matcher matcher = DataManager.mTagMatcher.matcher(result);

                    while (matcher.find()) {
                        mDataManager.addLastHashtag(matcher.group());
                    }

                    if (mLinks != null && mLinks.size() > 0) {
                        StringBuilder builder = new StringBuilder(result);
                        for (int i = mLinks.size() - 1; i >= 0; i--) {
                            if (result.contains("@" + mLinks.get(i).getNickname())) {
                                changeTagToPattern(mLinks.get(i), builder);
                            }
                        }
                        result = builder.toString();
                        // In edit mode the links are cleared after the rewrite, so a later retry
                        // does not rewrite them again.
                        mLinks.clear();
                    }

                    mFeedItem.setDescription(result.toString());
                    mFeedItem.setCountryCode(mPreferenceManager.getString("country_code", ""));

                    // The edit request carries mRemoveMedia. For types 17 and 18 no request is
                    // sent at all.
                    if (mFeedItem.getMediaType() != 17 && mFeedItem.getMediaType() != 18)
                        mDataManager.requestEditPost(mFeedItem, mRemoveMedia);

                }
            }
        }).start();
    }

    private void handleUploadError(final String secondaryText) {
        // Always runs on the UI thread, so any event or worker thread can call it. It shows the
        // error and reopens the form for editing and another send.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showShutterMessage(getString(R.string.an_error_occurred), secondaryText, 0, 0, null, null, null);
                checkPostable();
                mProgressBar.setVisibility(View.GONE);
                mIsSending = false;
                mPostText.setEnabled(true);
            }
        });
    }

    private void reinitializeImageChooser() {
        // Rebuilds the chooser from the saved request code and media path, so a result that
        // arrives after recreation still reaches imageChooserListener.
        imageChooserManager = new ImageChooserManager(this, chooserType, false);
        imageChooserManager.setImageChooserListener(imageChooserListener);
        imageChooserManager.reinitialize(mFilePath);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // chooser_type and media_path are the two values onActivityResult needs to rebuild a
        // chooser after the activity is recreated.
        outState.putInt("chooser_type", chooserType);
        outState.putString("media_path", mFilePath);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Values are restored only when their keys are present. Otherwise the fields keep what
        // onCreate set.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("chooser_type")) {
                chooserType = savedInstanceState.getInt("chooser_type");
            }
            if (savedInstanceState.containsKey("media_path")) {
                mFilePath = savedInstanceState.getString("media_path");
            }
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void reinitializeVideoChooser() {
        // Does the same as reinitializeImageChooser for videos and passes the same flag true that
        // the video start methods use.
        videoChooserManager = new VideoChooserManager(this, chooserType, true);
        videoChooserManager.setVideoChooserListener(videoChooserListener);
        videoChooserManager.reinitialize(mFilePath);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu items are inflated, since the post action lives in the custom action bar view.
        return true;
    }
}
