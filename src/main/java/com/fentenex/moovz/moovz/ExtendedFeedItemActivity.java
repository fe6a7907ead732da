package com.fentenex.moovz.moovz;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.RecyclerView;
import air.com.interactech.moovz.R;
import com.fentenex.moovz.exceptions.BitmapSizeException;
import com.fentenex.moovz.model.Album;
import com.fentenex.moovz.model.Comment;
import com.fentenex.moovz.model.FeedItem;
import com.fentenex.moovz.model.Picture;
import com.fentenex.moovz.model.UserLink;
import com.fentenex.moovz.utility.jazzylistview.JazzyListView;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ChosenImages;
import com.kbeanie.imagechooser.api.ChosenVideo;
import com.kbeanie.imagechooser.api.ChosenVideos;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.kbeanie.imagechooser.api.VideoChooserListener;
import com.kbeanie.imagechooser.api.VideoChooserManager;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.QueryToken;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import com.linkedin.android.spyglass.ui.MentionsEditText;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Shows a feed item with its comments and likes, and lets the user comment on it
 * with mentions and image or video attachments.
 */
public class ExtendedFeedItemActivity extends MoovzBaseActivity implements QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager{

    private static final String TAG = ExtendedFeedItemActivity.class.getSimpleName();
    public static final int MODE_SCROLL = 1;
    public static final int MODE_COMMENT = 2;
    public static final int MODE_NONE = 3;

    private FeedItem mFeedItem;
    private JazzyListView mCommentListView;

    private TextView headerTitle;
    private TextView likeEmpty;
    private TextView likeOverflow;
    private RelativeLayout likeLo;
    private GridView likeGrid;
    private CommentAdapter mCommentAdapter;
    private View header;
    private String timeString;

    private RelativeLayout mAttachmentPreviewLo;
    private ImageView mAttachmentPreview;
    private ImageButton mAttachmentPreviewCancel;
    private ImageView mAttachmentPreviewOverlay;
    private CircularProgressBar mAttachmentProgressBar;
    private ImageButton mAttachment;
    private String mFilePath;
    private String mFileId;
    private boolean mIsCompressed;
    private String mFileType;
    private LickAdapter mLickAdapter;
    private boolean mIsMine;
    private String mMyUid;

    private MentionsEditText mComment;
    private String mCommentId;
    private ImageButton mCommentSend;
    private int mCommentMode;

    private boolean mIsReply;
    private Comment mParentComment;
    private LinearLayout mReplyLo;
    private ImageButton mReplyCancel;

    private int mPreviousCommentLength;
    private String mCommentConvertedText;
    private ViewGroup topLo;
    private LinearLayout centerLo;
    private ViewGroup bottomLo;
    private ViewGroup headerLo;
    private View textLo;
    //shared item fields
    private ViewGroup sharedTopLo;
    private LinearLayout sharedCenterLo;
    private ViewGroup sharedTextLo;
    private TextView sharedTitleText;
    private ViewGroup sharedHeaderLo;
    private TextView mReply;
    private int mGender;
    private boolean canPlayVideo;

    //images and video picker for comments
    private ImageChooserManager imageChooserManager;

    private int chooserType;

    private VideoChooserManager videoChooserManager;
    private File mVideoThumb;

    // tageable
    private List<UserLink> mLinks;
    private RecyclerView mUserListView;
    private PersonMentionAdapter mUserAdapter;

    private UserLink.PersonLoader people;

    private Handler mQueryHandler;
    private Runnable mQueryRunnable;
    private QueryToken mCurrentQueryToken;
    private UserLink mUserLink;

    private ImageChooserListener imageChooserListener = new ImageChooserListener() {
        boolean mPhotoIsTooSmall = false;
        int mMinWidthHeight;
        @Override
        public void onImageChosen(final ChosenImage image) {
            // Decoding and re-encoding happen off the UI thread. All view changes wait for
            // onPostExecute, which runs on the UI thread.
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                        File sourceFile = new File(image.getFilePathOriginal());
                        String imagePath = sourceFile.getPath();
                        String name = MimeTypeMap.getFileExtensionFromUrl(imagePath);
                        // Only these four extensions are accepted. Any other extension, or a path
                        // with none, falls through to return false, and the user sees the "unable
                        // to select image" message.
                        if(name.equalsIgnoreCase("png") || name.equalsIgnoreCase("jpg") || name.equalsIgnoreCase("jpeg") || name.equalsIgnoreCase("gif")) {
                            mFilePath = sourceFile.getPath();
                            mFileType = "image";
                            // GIF files keep their original bytes, so they are neither decoded nor
                            // re-encoded here.
                            if(!name.equals("gif")) {
                                Bitmap bitmap = mDataManager.generateWorkableBitmap(sourceFile, true, true);
                                if (bitmap != null) {
                                    // This holds the shorter side of the decoded bitmap, for
                                    // example 800 for a 1200x800 image.
                                    mMinWidthHeight = Math.min(bitmap.getWidth(), bitmap.getHeight());
                                    // This overwrites the chosen file itself with JPEG data at
                                    // quality 90. The file keeps its original name and extension,
                                    // and the preview reads it back from mFilePath.
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(sourceFile));
                                    // The size is in whole kilobytes by integer division, so
                                    // 250000 bytes logs as 244Kb.
                                    Log.e(TAG, "ImageChooserListener file size = " + (sourceFile.length() / 1024) + "Kb");
                                }
                            }
                            // This returns true even when no bitmap could be produced. In that
                            // case the file is left as chosen, and the preview step still checks
                            // that it exists.
                            return true;
                        }
                    } catch (OutOfMemoryError e) {
                        Log.e(TAG, "ImageChooserListener onImageChosen OutOfMemoryError");
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (BitmapSizeException e) {
                        // This flag makes onPostExecute show image_too_small instead of the
                        // generic error. Nothing shown here clears it again, so it stays set for
                        // later choices too.
                        mPhotoIsTooSmall = true;
                        e.printStackTrace();
                    }
                    // Reached for an unsupported extension or after any caught error, including
                    // OutOfMemoryError.
                    return false;
                }

                @Override
                protected void onPostExecute(Boolean done) {
                    // enable attachment button to allow people to select another file
                    mAttachment.setEnabled(true);
                    //check if the string path leads an actual file, if so show the preview, if not show some error message
                    if(done && !TextUtils.isEmpty(mFilePath) && ((new File(mFilePath)).isFile())) {
                        mAttachmentPreview.setImageURI(Uri.parse(mFilePath));
                        mAttachmentPreviewOverlay.setVisibility(View.GONE);
                    } else {
                        mAttachmentPreviewLo.setVisibility(View.GONE);
                        // enable attachment button
                        mAttachment.setEnabled(true);
                        if(mPhotoIsTooSmall) {
                            showShutterMessage(getString(R.string.image_too_small), null, 0, 0, null, null, null);
                        } else {
                            showShutterMessage(getString(R.string.unable_to_select_image), "", 0, 0, null, null, null);
                        }
                    }
                }
            }.execute();
        }

        @Override
        public void onError(final String s) {
            // This callback touches views, so the work is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, TextUtils.isEmpty(s)? "secondaryText null" : s);
                    // enable attachment button
                    mAttachment.setEnabled(true);
                    mAttachmentPreviewLo.setVisibility(View.GONE);
                    showShutterMessage(getString(R.string.unable_to_select_image), "", 0, 0, null, null, null);
                }
            });
        }

        // Multi-image results are ignored. Only a single chosen image is handled.
        @Override
        public void onImagesChosen(final ChosenImages images) {

        }
    };

    private VideoChooserListener videoChooserListener = new VideoChooserListener() {
        @Override
        public void onVideoChosen(final ChosenVideo video) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // enable attachment button
                    mAttachment.setEnabled(true);
                    if (video != null) {
                        mFilePath = video.getVideoFilePath();
                        mFileType = "video";
                        // The video's preview image becomes the attachment thumbnail, while
                        // mFilePath points at the video file itself.
                        mVideoThumb = new File(video.getVideoPreviewImage());
                        mAttachmentPreview.setImageURI(Uri.fromFile(mVideoThumb));
                        mAttachmentPreviewOverlay.setVisibility(View.VISIBLE);

                    } else {
                        showGeneralErrorDialog("Video load", "We could not load this Video", 0);
                        mAttachmentPreviewLo.setVisibility(View.GONE);
                        // enable attachment button
                        mAttachment.setEnabled(true);
                    }
                }
            });
        }

        @Override
        public void onError(final String s) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAttachmentPreviewLo.setVisibility(View.GONE);
                    showShutterMessage(getString(R.string.unable_to_select_image), "", 0, 0, null, null, null);
                    // enable attachment button
                    mAttachment.setEnabled(true);
                }
            });
        }

        // Multi-video results are ignored. Only a single chosen video is handled.
        @Override
        public void onVideosChosen(ChosenVideos videos) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMyUid = mPreferenceManager.getString("uid", "");
        handleIntent();
        setContentView(R.layout.activity_extended_feed);
        canPlayVideo = mDataManager.canPlayVideo();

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
        googleAnalyticsSendScreen("/m/ExtendedPost");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Drops any pending mention query so it cannot run after the activity is gone.
        mQueryHandler.removeCallbacks(mQueryRunnable);
        finishWithResult(false);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // The chooser type and media path are saved so a picker result can still be handled if the
        // activity is recreated while the external picker is open.
        outState.putInt("chooser_type", chooserType);
        outState.putString("media_path", mFilePath);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt from scratch on every prepare, so visibility changes below never
        // pile up.
        menu.clear();
        if (mIsMine){
            getMenuInflater().inflate(R.menu.menu_post_extended_mine, menu);
            if (mFeedItem != null) {
                // For these media types the share submenu is hidden on the user's own post. The
                // same five types pick PostShareActivity when editing and send the inner shared
                // item when reposting.
                if(mFeedItem.getMediaType() == 15 || mFeedItem.getMediaType() == 11
                        || mFeedItem.getMediaType() == 12 || mFeedItem.getMediaType() == 13
                        || mFeedItem.getMediaType() == 14) {
                    menu.findItem(R.id.submenu_share).setVisible(false);
                }
            }
        }else{
            getMenuInflater().inflate(R.menu.menu_post_extended, menu);
        }


        if (mFeedItem != null) {
            if (mFeedItem.isTagged()) {
                menu.findItem(R.id.menu_remove_tag).setVisible(true);
            }
        }

        if (mFeedItem != null) {
            // Repost is hidden for these media types, and also for type 2 when relevance is 1. On
            // the user's own post, edit is hidden for the same cases.
            if(mFeedItem.getMediaType() == 9
                    || mFeedItem.getMediaType() == 10
                    || mFeedItem.getMediaType() == 8
                    || mFeedItem.getMediaType() == 19
                    || (mFeedItem.getMediaType() == 2 && mFeedItem.getRelevance() == 1)){
                menu.findItem(R.id.menu_repost).setVisible(false);
                if (mIsMine){
                    menu.findItem(R.id.menu_edit).setVisible(false);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.menu_delete:
                googleAnalyticsSendEvent("Feed", "DeletePost", null);
                // The delete request is only issued here. The activity then finishes with a true
                // result without waiting for any response.
                mDataManager.requestFeedItemDelete(mFeedItem.getId());
                finishWithResult(true);
                return true;
            case R.id.menu_abuse:
                showAbuseDialog(mFeedItem.getUserId(), mFeedItem.getId(), 1, null);
                return true;
            case R.id.menu_edit:
                googleAnalyticsSendEvent("Feed", "EditPost", null);
                Intent editIntent = mFeedItem != null && mFeedItem.getMediaType() == 15 || mFeedItem.getMediaType() == 11
                        || mFeedItem.getMediaType() == 12 || mFeedItem.getMediaType() == 13
                        || mFeedItem.getMediaType() == 14 ?
                        new Intent(this, PostShareActivity.class).putExtra("FeedItem", mFeedItem).putExtra("isEditMode", true):
                        new Intent(this, PostActivity.class).putExtra("FeedItem", mFeedItem).putExtra("isEditMode", true);
                View v1 = findViewById(R.id.menu_edit);
                // Request code 9305 comes back to onActivityResult, which swaps in the returned
                // item and rebuilds the whole screen.
                ActivityCompat.startActivityForResult(this, editIntent, 9305,
                        ActivityOptionsCompat.makeScaleUpAnimation(v1, v1.getLeft(), v1.getTop(), v1.getWidth(),
                                v1.getHeight()).toBundle());
                return true;
            case R.id.menu_remove_tag:
                googleAnalyticsSendEvent("Feed", "RemoveTag", null);
                mDataManager.requestRemoveMyTag(mFeedItem.getId(), 0, 1);
                return true;
            case R.id.menu_repost:
                googleAnalyticsSendEvent("Feed", "Share", null);
                mDataManager.facebookAnalyticsSendEvent("share");
                Intent sharedIntent = new Intent(this, PostShareActivity.class);
                if (mFeedItem != null && mFeedItem.getMediaType() == 15 || mFeedItem.getMediaType() == 11
                        || mFeedItem.getMediaType() == 12 || mFeedItem.getMediaType() == 13
                        || mFeedItem.getMediaType() == 14) {
                    // For these types the inner shared item is reposted instead of the wrapping
                    // post.
                    sharedIntent.putExtra("FeedItem", mFeedItem.getSharedFeedItem());
                }else {
                    sharedIntent.putExtra("FeedItem", mFeedItem);
                }

                View repostView = findViewById(R.id.menu_repost);
                ActivityCompat.startActivityForResult(this, sharedIntent, 9305,
                        ActivityOptionsCompat.makeScaleUpAnimation(repostView, repostView.getLeft(), repostView.getTop(), repostView.getWidth(),
                                repostView.getHeight()).toBundle());
                return true;
            case R.id.menu_share_facebook:
                googleAnalyticsSendEvent("Feed", "ShareSocial", "Facebook");
                ShareToFacebook(mFeedItem);
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /* (non-Javadoc)
  	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
  	 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Checking for a repeat count of 0 means holding the key down acts only once.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

            // While the mention suggestions are showing, back only hides the list and the user
            // stays on the screen.
            if(isDisplayingSuggestions()){
                mUserListView.setVisibility(View.GONE);
                return false;
            }
            onBackPressed();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed(){
        // Leaving asks for confirmation when there is unsent comment text or a chosen attachment.
        // Because && binds tighter than ||, a set mFilePath alone is enough to ask.
        if (mComment != null && !TextUtils.isEmpty(mComment.getText()) || mFilePath != null) {
            showGeneralDialog(getString(R.string.dialog_comment_back), null, getString(R.string.dialog_no_stay), getString(R.string.dialog_yes_leave), null, new Runnable() {
                @Override
                public void run() {
                    finishWithResult(false);
                }
            }, false);
        }else {
            finishWithResult(false);
        }
    }

    @Override
    public void onActivityResult(final int requestCode,final  int resultCode,final Intent data) {
        if (requestCode == 9305 && resultCode == RESULT_OK) {
            FeedItem feedItem = (FeedItem) data.getSerializableExtra("FeedItem");
            if (feedItem != null) {
                mDataManager.convertToReadable(mFeedItem);
                mFeedItem = feedItem;
                // Comments are flattened before the layout is recreated and rebound from the new
                // item.
                mFeedItem.flattenComments();
                setContentView(R.layout.activity_extended_feed);
                initUI();
                initButtons();
            }
        }else if (requestCode == 291 || requestCode == 294){
            if (resultCode == RESULT_OK){
                if (imageChooserManager == null){
                    reinitializeImageChooser();
                }
                // The chooser processes the result and answers through imageChooserListener.
                imageChooserManager.submit(requestCode, data);
            }else{
                // clear selected media
                mAttachmentPreviewLo.setVisibility(View.GONE);
                mAttachment.setEnabled(true);
                mFilePath= null;
            }
        }else if (requestCode == 292 || requestCode == 295){
            if (resultCode == RESULT_OK){
                if (videoChooserManager == null){
                    reinitializeVideoChooser();
                }
                videoChooserManager.submit(requestCode, data);
            }else{
                // clear selected media
                mAttachmentPreviewLo.setVisibility(View.GONE);
                mAttachment.setEnabled(true);
                mFilePath= null;
            }
        }else if(requestCode == 9307 && resultCode == RESULT_OK){
            //refresh all likes
            Album album = (Album) data.getSerializableExtra("Album");
            // Copies the like count and liked state from the picture whose feed item id matches
            // this post, then stops at the first match.
            if (album != null && album.getPictures() != null && album.getPictures().size() > 0){
                for (Picture pic : album.getPictures()) {
                    if (pic.getFeedItemId().equals(mFeedItem.getId())){
                        mFeedItem.setLicksNumber(pic.getLicksNum());
                        mFeedItem.setLiked(pic.isLiked());
                        updateHeaderView();
                        break;
                    }
                }
            }
        }else if(requestCode == 9308 && resultCode == RESULT_OK){
            //refresh all likes
            Album album = (Album) data.getSerializableExtra("Album");
            if (album != null && album.getPictures() != null && album.getPictures().size() > 0){
                for (Picture pic : album.getPictures()) {
                    // Each picture is matched to a comment by id, and pictures with no matching
                    // comment are skipped. The adapter is refreshed once after the loop.
                    Comment comment = mFeedItem.getCommentByIds(pic.getFeedItemId());
                    if (comment == null) continue;
                    int index = mFeedItem.getComments().indexOf(comment);
                    comment.setLikesNum(pic.getLicksNum());
                    comment.setLiked(pic.isLiked());
                    mFeedItem.getComments().set(index, comment);
                }
                mCommentAdapter.notifyDataSetChanged();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
