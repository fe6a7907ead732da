/*
 * Renders one post as a list header above a flat list of its comments and replies, and drives a
 * composer whose sends go out through DataManager. The post comes from the "FeedItem" extra, and a
 * fresh copy is requested at once. Results come back as EventBus events handled by the
 * onMessageEvent overloads, which change mFeedItem and then either rebuild the header with
 * updateHeaderView or refresh CommentAdapter. A comment with an attachment goes through a chain: a
 * chooser listener sets mFilePath and mFileType, the send button starts the upload on a worker
 * thread, and system events 52, 54 and 56 carry it through the chunked upload, the upload end and
 * the insertion of the returned comment. Reply state (mParentComment, mIsReply, mUserLink) and the
 * mention list mLinks are shared between comment rows, suggestion adapters and the send button,
 * and handleIntent has to run before initUI because the header and comment adapter read mFeedItem.
 */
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
import com.fentenex.core.exceptions.BitmapSizeException;
import com.fentenex.moovz.model.Album;
import com.fentenex.moovz.model.Comment;
import com.fentenex.moovz.model.FeedItem;
import com.fentenex.core.model.Picture;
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

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View.OnClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.legacy.widget.Space;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.fentenex.moovz.managers.DataManager;
import com.fentenex.moovz.model.ConversationItem;
import com.fentenex.moovz.model.Like;
import com.fentenex.moovz.model.MomentItem;
import com.fentenex.moovz.model.Moments;
import com.fentenex.moovz.model.ProfileItem;
import com.fentenex.moovz.model.SystemEvent;
import com.fentenex.moovz.model.TagRemove;
import com.fentenex.moovz.model.Translation;
import com.fentenex.moovz.utility.FlipImageView;
import com.fentenex.moovz.utility.FlipImageView.OnFlipListener;
import com.fentenex.moovz.utility.ILinkifyHashListener;
import com.fentenex.moovz.utility.LinkifyHash;
import com.fentenex.moovz.utility.Recording.sili.SiliCompressorMy;
import com.fentenex.moovz.tokenization.MoovzTokenizer;
import com.fentenex.moovz.tokenization.MoovzTokenizerConfig;
import com.google.gson.Gson;
import com.linkedin.android.spyglass.suggestions.SuggestionsResult;
import com.linkedin.android.spyglass.suggestions.interfaces.Suggestible;
import com.yqritc.scalablevideoview.ScalableVideoView;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.LocalDateTime;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Shows a feed item with its comments and likes, and lets the user comment on it
 * with mentions and image or video attachments.
 */
public class ExtendedFeedItemActivity extends MoovzBaseActivity implements QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager{

    private static final String TAG = ExtendedFeedItemActivity.class.getSimpleName();
    /**
     * Values for the "CommentMode" extra. The FeedItem event handler switches on the literals 1
     * and 2 instead of these names: 1 scrolls to the last comment, and 2 also focuses the composer
     * and opens the keyboard. 3 is the default that handleIntent passes to getIntExtra, and it
     * adds no scrolling or focus. If a value changes here, the switch has to change with it.
     */
    public static final int MODE_SCROLL = 1;
    public static final int MODE_COMMENT = 2;
    public static final int MODE_NONE = 3;

    /**
     * The post on screen. onActivityResult and the FeedItem event replace it as a whole. Likes,
     * comments, translations and follows change it in place. finishWithResult hands it back to the
     * caller, so local changes such as a new like count reach the screen that opened this one.
     */
    private FeedItem mFeedItem;
    private JazzyListView mCommentListView;

    private TextView headerTitle;
    private TextView likeEmpty;
    private TextView likeOverflow;
    private RelativeLayout likeLo;
    private GridView likeGrid;
    /**
     * The list adapter for comments. It reads mFeedItem.getComments() on every call, so a change
     * to that list is shown after notifyDataSetChanged. The two comment-arrival handlers build a
     * new instance and set it on the list instead.
     */
    private CommentAdapter mCommentAdapter;
    /**
     * The post header view at list position 0. createHeaderView inflates it and initUI adds it
     * once. updateHeaderView only refills the containers inside it, so rebuilding the header never
     * adds a second copy. A second initUI call after an edit result sets a fresh content view and
     * creates a new header.
     */
    private View header;
    /**
     * Overwritten by every call to buildSharedTop, so it holds only the most recent header's time.
     *
     * Holds the edited time if the item was edited, otherwise the creation time. buildWelcome sets
     * it.
     *
     * Holds the edited time if the item was edited, otherwise the created time, for the last
     * welcome card built.
     */
    private String timeString;

    private RelativeLayout mAttachmentPreviewLo;
    private ImageView mAttachmentPreview;
    private ImageButton mAttachmentPreviewCancel;
    private ImageView mAttachmentPreviewOverlay;
    private CircularProgressBar mAttachmentProgressBar;
    private ImageButton mAttachment;
    /**
     * The attachment for the next comment, where null means a text-only comment. Chooser calls and
     * listeners set it. The send thread replaces it with the compressed video path when
     * compression succeeds. It is saved across recreation, and it is cleared on cancel, on chooser
     * failure and after a successful upload. onBackPressed also treats a non-null value as unsent
     * work.
     */
    private String mFilePath;
    /**
     * The upload id that arrives as the extra data of system event 52. Both the chunked upload and
     * the later upload-end request use it.
     */
    private String mFileId;
    /**
     * Set on the send thread: false once compression has run, and true only when a compressed file
     * larger than 200 bytes replaced the original path. requestUploadEnd receives it.
     */
    private boolean mIsCompressed;
    /**
     * Either "image" or "video", set by the matching chooser listener. Only "video" makes the send
     * thread try to compress, and the string goes to requestUploadEnd as the media type.
     */
    private String mFileType;
    /**
     * Feeds the like grid in the header. It is rebuilt whenever the grid is refreshed, either by
     * updateHeaderView or after a local like in buildBottom.
     */
    private LickAdapter mLickAdapter;
    /**
     * True when the post's author is the signed-in user. handleIntent sets it, and the FeedItem
     * event recomputes it. It chooses the options menu, disables the like button, hides
     * translation and the join button, and decides whether an empty like block shows at all.
     */
    private boolean mIsMine;
    /**
     * The signed-in user's id. onCreate reads it from preferences before handleIntent, which
     * compares it with the post author. Rows and profile links also compare against it to choose
     * between the own-profile and other-profile screens.
     */
    private String mMyUid;

    private MentionsEditText mComment;
    /**
     * The public id of a comment to scroll to once the refreshed post arrives. It comes from the
     * "CommentId" extra, and when it is set it takes precedence over mCommentMode.
     */
    private String mCommentId;
    private ImageButton mCommentSend;
    private int mCommentMode;

    /**
     * Sent with requestComment and requestUploadEnd. The reply handler sets it to true only when
     * the tapped comment itself has a parent. A reply to a top-level comment leaves it false,
     * while mParentComment is still set.
     */
    private boolean mIsReply;
    /**
     * The comment a reply attaches to. Tapping reply on a reply stores that reply's parent, so
     * every reply in a thread hangs from the same top-level comment, one level deep.
     */
    private Comment mParentComment;
    private LinearLayout mReplyLo;
    private ImageButton mReplyCancel;

    /**
     * The text length just before an edit, recorded in beforeTextChanged. afterTextChanged
     * compares it with the new length to tell a multi-character deletion, such as removing a whole
     * mention, from ordinary typing.
     */
    private int mPreviousCommentLength;
    /**
     * The composer text after mentions were rewritten at send time. It lives in a field because
     * the upload-end request for an attachment is sent later, from the handler for system event
     * 54, and needs the text then.
     */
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
    /**
     * Selects the "be the first" hint in the like block: 1 male, 2 female, 3 non-binary. It is
     * parsed from the post's "gender" extra data and falls back to 1 when the value is not a
     * number. When the key is missing it keeps its previous value, and on first use that is 0,
     * which matches no case and leaves the hint text as the layout has it.
     */
    private int mGender;
    /**
     * Read once in onCreate from DataManager. buildVideo and buildSharedVideo then choose between
     * an autoplaying video and a still image with a play overlay.
     */
    private boolean canPlayVideo;

    //images and video picker for comments
    private ImageChooserManager imageChooserManager;

    /**
     * The request code of the last chooser started: 291 gallery photo, 292 camera video, 294
     * camera photo, 295 gallery video. onSaveInstanceState saves it, so that after the activity is
     * recreated the reinitialize methods can rebuild the manager with the same code and hand it
     * the returned result.
     */
    private int chooserType;

    private VideoChooserManager videoChooserManager;
    /**
     * The preview image of the chosen video. It is shown as the thumbnail and sent with the
     * upload-end request, and it is cleared when the attachment is dropped or the upload finishes.
     */
    private File mVideoThumb;

    // tageable
    private List<UserLink> mLinks;
    /**
     * One list shared by person and hashtag suggestions, so its adapter is swapped depending on
     * which kind of query answered last. isDisplayingSuggestions reports its visibility.
     */
    private RecyclerView mUserListView;
    private PersonMentionAdapter mUserAdapter;

    /**
     * Holds the person suggestions from the last result. initUI builds it from resources, and each
     * suggestions event replaces it with one built from the returned JSON.
     */
    private UserLink.PersonLoader people;

    /**
     * Delays suggestion requests on the main thread. onQueryReceived posts mQueryRunnable with the
     * configured delay, and onDestroy removes it.
     */
    private Handler mQueryHandler;
    private Runnable mQueryRunnable;
    /**
     * The query being typed, without its leading "@" or "#". The delayed request reads it when it
     * runs, and it filters the person results.
     */
    private QueryToken mCurrentQueryToken;
    private UserLink mUserLink;

    /**
     * Handles one chosen image off the main thread. Only files with the extension png, jpg, jpeg
     * or gif are accepted. For any of them except gif, DataManager's workable bitmap is written
     * back over the source file as JPEG at quality 90, so the preview and the later upload use the
     * re-encoded file under the same path. The flags are fields of this listener object, so they
     * carry over from one choice to the next.
     */
    private ImageChooserListener imageChooserListener = new ImageChooserListener() {
        boolean mPhotoIsTooSmall = false;
        int mMinWidthHeight;
        @Override
        public void onImageChosen(final ChosenImage image) {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    mPhotoIsTooSmall = false;
                    try {
                        File sourceFile = new File(image.getFilePathOriginal());
                        String imagePath = sourceFile.getPath();
                        // Takes the text after the last dot of the path, for example "JPG" from
                        // "IMG_1.JPG", and compares it case-insensitively. When the path has no
                        // extension the result matches none of the four and the method returns
                        // false.
                        String name = MimeTypeMap.getFileExtensionFromUrl(imagePath);
                        if(name.equalsIgnoreCase("png") || name.equalsIgnoreCase("jpg") || name.equalsIgnoreCase("jpeg") || name.equalsIgnoreCase("gif")) {
                            // mFilePath is set before the re-encode. If the re-encode fails, false
                            // is returned and onPostExecute clears the path again.
                            mFilePath = sourceFile.getPath();
                            mFileType = "image";
                            if(!name.equalsIgnoreCase("gif")) {
                                // A BitmapSizeException thrown here is caught below as an image
                                // that is too small. A null bitmap leaves the file as chosen, and
                                // the choice still counts as a success.
                                Bitmap bitmap = mDataManager.generateWorkableBitmap(sourceFile, true, true);
                                if (bitmap != null) {
                                    mMinWidthHeight = Math.min(bitmap.getWidth(), bitmap.getHeight());
                                    // Opens the source file itself for writing, which replaces the
                                    // original bytes. The finally block closes the stream even if
                                    // compress throws.
                                    FileOutputStream out = new FileOutputStream(sourceFile);
                                    try {
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                                    } finally {
                                        out.close();
                                    }
                                    Log.e(TAG, "ImageChooserListener file size = " + (sourceFile.length() / 1024) + "Kb");
                                }
                            }
                            // Gif files skip the re-encode and are uploaded unchanged.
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
                        // generic error. It is cleared at the start of each new choice.
                        mPhotoIsTooSmall = true;
                        e.printStackTrace();
                    }
                    // Reached for unsupported extensions and for every caught failure, including
                    // OutOfMemoryError while decoding.
                    return false;
                }

                @Override
                protected void onPostExecute(Boolean done) {
                    // enable attachment button to allow people to select another file
                    mAttachment.setEnabled(true);
                    //check if the string path leads an actual file, if so show the preview, if not show some error message
                    if(done && !TextUtils.isEmpty(mFilePath) && ((new File(mFilePath)).isFile())) {
                        mAttachmentPreview.setImageURI(Uri.parse(mFilePath));
                        // The overlay marks a video attachment, so it is hidden for an image.
                        mAttachmentPreviewOverlay.setVisibility(View.GONE);
                    } else {
                        // Hides the preview area that the attachment popup opened before the
                        // chooser started, and forgets the path.
                        mAttachmentPreviewLo.setVisibility(View.GONE);
                        mFilePath = null;
                        // enable attachment button
                        mAttachment.setEnabled(true);
                        // mPhotoIsTooSmall is true only when the last background run caught a
                        // BitmapSizeException. Any other failure shows the generic message.
                        if(mPhotoIsTooSmall) {
                            showShutterMessage(getString(R.string.image_too_small), null, 0, 0, null, null, null);
                        } else {
                            showShutterMessage(getString(R.string.unable_to_select_image), "", 0, 0, null, null, null);
                        }
                    }
                }
            }.execute();
        }

        // Posted to the main thread because it changes views. It undoes what the popup did: it
        // re-enables the attachment button, hides the preview and drops the path.
        @Override
        public void onError(final String s) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, TextUtils.isEmpty(s)? "secondaryText null" : s);
                    // enable attachment button
                    mAttachment.setEnabled(true);
                    mAttachmentPreviewLo.setVisibility(View.GONE);
                    mFilePath = null;
                    showShutterMessage(getString(R.string.unable_to_select_image), "", 0, 0, null, null, null);
                }
            });
        }

        // Left empty. The choosers in this class are started for single items, and only the
        // single-item callback does any work.
        @Override
        public void onImagesChosen(final ChosenImages images) {

        }
    };

    /**
     * Unlike the image listener, it checks no extension and does no re-encoding. A video is
     * compressed only at send time, on the send thread.
     */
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
                        // Keeps the library's preview frame as a file, because it is both the
                        // thumbnail shown here and a parameter of the upload-end request.
                        mVideoThumb = new File(video.getVideoPreviewImage());
                        mAttachmentPreview.setImageURI(Uri.fromFile(mVideoThumb));
                        // The overlay is shown so the thumbnail reads as a video. The image
                        // listener hides it again.
                        mAttachmentPreviewOverlay.setVisibility(View.VISIBLE);

                    } else {
                        showGeneralErrorDialog("Video load", "We could not load this Video", 0);
                        mAttachmentPreviewLo.setVisibility(View.GONE);
                        mFilePath = null;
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
                    mFilePath = null;
                    showShutterMessage(getString(R.string.unable_to_select_image), "", 0, 0, null, null, null);
                    // enable attachment button
                    mAttachment.setEnabled(true);
                }
            });
        }

        @Override
        public void onVideosChosen(ChosenVideos videos) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // mMyUid is read before handleIntent because handleIntent compares it with the post
        // author. If handleIntent finishes the activity, onCreate still continues:
        // updateHeaderView and CommentAdapter both accept a null mFeedItem.
        super.onCreate(savedInstanceState);
        mMyUid = mPreferenceManager.getString("uid", "");
        handleIntent();
        setContentView(R.layout.activity_extended_feed);
        // Read before initUI, because building the header can create video views that depend on
        // it.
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
        // Drops the last suggestion request posted, if it has not run, so it cannot call into a
        // destroyed screen. finishWithResult then stores the current post as the result once more.
        mQueryHandler.removeCallbacks(mQueryRunnable);
        finishWithResult(false);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Saved so that a camera or gallery result delivered to a recreated activity can still be
        // routed. onActivityResult rebuilds the chooser from these two values when the manager
        // field is null.
        outState.putInt("chooser_type", chooserType);
        outState.putString("media_path", mFilePath);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Each key is read only if present. When a key is missing, the field keeps the value it
        // got during onCreate.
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
        // onCreateOptionsMenu inflates nothing, and this method inflates on every call. Clearing
        // first stops invalidateOptionsMenu from stacking duplicate items.
        menu.clear();
        if (mIsMine){
            getMenuInflater().inflate(R.menu.menu_post_extended_mine, menu);
            if (mFeedItem != null) {
                // For the author's own posts of media types 11 to 15, the share submenu is hidden.
                // These are the same types that edit and repost handle as shared posts.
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
            // Remove-tag is shown only when the post has the signed-in user tagged. It starts
            // hidden in both menu files, as far as this code shows.
            if (mFeedItem.isTagged()) {
                menu.findItem(R.id.menu_remove_tag).setVisible(true);
            }
        }

        if (mFeedItem != null) {
            // For media types 8, 9, 10 and 19, and for type 2 with relevance 1, repost is hidden,
            // and so is edit on the author's own post. buildBottom disables its share button for
            // types 9, 10 and 19 and for type 2 with relevance 1.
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
            // Sends the delete and closes at once with "Deleted" set to true in the result,
            // without waiting for the server.
            case R.id.menu_delete:
                googleAnalyticsSendEvent("Feed", "DeletePost", null);
                mDataManager.requestFeedItemDelete(mFeedItem.getId());
                finishWithResult(true);
                return true;
            case R.id.menu_abuse:
                showAbuseDialog(mFeedItem.getUserId(), mFeedItem.getId(), 1, null);
                return true;
            case R.id.menu_edit:
                googleAnalyticsSendEvent("Feed", "EditPost", null);
                // Shared posts, types 11 to 15, are edited in PostShareActivity, and all others in
                // PostActivity. Both return under request code 9305, which onActivityResult uses
                // to reload the whole screen.
                Intent editIntent = mFeedItem != null && mFeedItem.getMediaType() == 15 || mFeedItem.getMediaType() == 11
                        || mFeedItem.getMediaType() == 12 || mFeedItem.getMediaType() == 13
                        || mFeedItem.getMediaType() == 14 ?
                        new Intent(this, PostShareActivity.class).putExtra("FeedItem", mFeedItem).putExtra("isEditMode", true):
                        new Intent(this, PostActivity.class).putExtra("FeedItem", mFeedItem).putExtra("isEditMode", true);
                View v1 = findViewById(R.id.menu_edit);
                // The scale-up animation starts from the toolbar view of the menu item, which
                // findViewById finds when that item is shown as an action.
                ActivityCompat.startActivityForResult(this, editIntent, 9305,
                        ActivityOptionsCompat.makeScaleUpAnimation(v1, 0, 0, v1.getWidth(),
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
                // For shared types the inner post is what gets shared again, so a repost of a
                // repost points at the original. Other posts are shared as themselves.
                if (mFeedItem != null && mFeedItem.getMediaType() == 15 || mFeedItem.getMediaType() == 11
                        || mFeedItem.getMediaType() == 12 || mFeedItem.getMediaType() == 13
                        || mFeedItem.getMediaType() == 14) {
                    sharedIntent.putExtra("FeedItem", mFeedItem.getSharedFeedItem());
                }else {
                    sharedIntent.putExtra("FeedItem", mFeedItem);
                }

                View repostView = findViewById(R.id.menu_repost);
                ActivityCompat.startActivityForResult(this, sharedIntent, 9305,
                        ActivityOptionsCompat.makeScaleUpAnimation(repostView, 0, 0, repostView.getWidth(),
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
        // Checking the repeat count ignores auto-repeat while the key is held. When suggestions
        // are open, this press only hides the list and does not call onBackPressed.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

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
        // A typed comment or a pending attachment triggers a confirmation dialog, whose leave
        // button finishes with the result. Otherwise the screen closes at once.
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
        // 9305 comes back from the edit and share screens. The returned post replaces mFeedItem,
        // DataManager converts it for display, and flattenComments builds the flat comment list
        // before the layout is built again.
        if (requestCode == 9305 && resultCode == RESULT_OK) {
            FeedItem feedItem = (FeedItem) data.getSerializableExtra("FeedItem");
            if (feedItem != null) {
                mFeedItem = feedItem;
                mDataManager.convertToReadable(mFeedItem);
                mFeedItem.flattenComments();
                // setContentView throws away every view, so initUI has to find them all again and
                // create a new header, and initButtons has to attach listeners to the new buttons.
                setContentView(R.layout.activity_extended_feed);
                initUI();
                initButtons();
            }
        }else if (requestCode == 291 || requestCode == 294){
            if (resultCode == RESULT_OK){
                if (imageChooserManager == null){
                    reinitializeImageChooser();
                }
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

    @Override
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(final SystemEvent event) {
        // Delivered on the posting thread, so branches that touch views switch to the main thread
        // themselves. 45 carries person suggestions. 51, 55, 57 and 53 report upload errors. 52,
        // 54 and 56 are the steps of a comment upload. 72 closes the screen. 73 refreshes the
        // rows. Any other code goes to the base activity.
        switch (event.getEvent()) {
            case 45:
                // user tag suggestions received
                try {
                    // The extra data is a JSON array of people. It is filtered with the query that
                    // started the request, so the list shows matches for mCurrentQueryToken as it
                    // stands now.
                    people = new UserLink.PersonLoader(new JSONArray(event.getExtraData()));
                    List<UserLink> suggestions = people.getSuggestions(mCurrentQueryToken);
                    onReceiveSuggestionsResult(new SuggestionsResult(mCurrentQueryToken, suggestions), "user_link");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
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
            case 52:
                // The second upload step, after requestUploadBegin on the send thread. The extra
                // data is the new file id, and the file at mFilePath, which may be the compressed
                // video, is sent in chunks.
                this.mFileId = event.getExtraData();
                mDataManager.requestUploadFileChunked(new File(mFilePath), mFileId);
                break;
            case 53:
                handleUploadError(null);
                break;
            case 54: {
                // The third upload step. It sends the converted text, file id, type, post id,
                // parent comment id (null for a top-level comment), classification, video
                // thumbnail and the compression and reply flags.
                mDataManager.requestUploadEnd(new File(mFilePath), mCommentConvertedText, mFileId, mFileType, "comment", null,
                        mFeedItem.getId(), mParentComment != null ? mParentComment.getPublicId() : null,
                        mFeedItem.getClassification(), null, mVideoThumb, mIsCompressed, mIsReply);
            }
            break;
            case 56: {
                Log.e(TAG, "uploadComment end");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The extra data is the created comment as JSON. Its author fields are
                        // filled from the signed-in user's preferences, and mParentComment is
                        // attached before it is converted for display.
                        Comment item = new Gson().fromJson(event.getExtraData(), Comment.class);
                        item.setUserId(mMyUid);
                        item.setUserName(mPreferenceManager.getString("user_nickname", ""));
                        item.setPictureId(mPreferenceManager.getString("picture_id", ""));
                        item.setCountryCode(mPreferenceManager.getString("country_code", ""));
                        item.setVerified(mPreferenceManager.getBoolean("verified", false));
                        item.setIsInfluencer(mPreferenceManager.getBoolean("influencer", false));
                        item.setParentComment(mParentComment);
                        mDataManager.convertToReadable(item);

                        // A reply is added to its parent's co-comments, and flattenComments
                        // rebuilds the flat list so the reply lands under its parent. If no
                        // top-level comment has the parent id, the reply is not added anywhere. A
                        // comment without a parent is appended to the end.
                        if (item.getParentComment() != null && item.getParentId() != null) {
                            for (Comment comment : mFeedItem.getComments()) {
                                if (item.getParentId().equals(comment.getPublicId())) {
                                    comment.getCoComments().add(item);
                                    mFeedItem.flattenComments();
                                    break;
                                }
                            }
                        } else {
                            mFeedItem.getComments().add(item);
                        }

                        if (item.getParentComment() == null) {
                            mCommentListView.smoothScrollToPosition(mCommentListView.getCount() - 1);
                        }
                        // The attachment path raises the counter here, after the server confirmed.
                        // The text-only path raises it when send is pressed.
                        mFeedItem.setCommentNumber(mFeedItem.getCommentNumber() + 1);

                        mDataManager.playSound(7, 1);
                        mComment.setText("");
                        hideSoftKeyboard();

                        mDataManager.playSound(7, 1);
                        googleAnalyticsSendEvent("Feed", "CommentSend", null);
                        // Clears every piece of attachment and reply state so the composer starts
                        // fresh. The progress bar is hidden and both buttons are enabled again.
                        mFileId = null;
                        mFilePath = null;
                        mVideoThumb = null;
                        mParentComment = null;
                        mCommentSend.setEnabled(true);
                        mAttachmentPreview.setImageDrawable(null);
                        mAttachmentPreviewOverlay.setVisibility(View.GONE);
                        mAttachmentPreviewLo.setVisibility(View.GONE);
                        mAttachmentProgressBar.setVisibility(View.GONE);
                        mAttachment.setEnabled(true);
                        mReplyLo.setVisibility(View.GONE);
                        mComment.setHint(R.string.add_comment);
                        mIsReply = false;
                        // Builds a new adapter and then looks up the new comment's index in the
                        // flat list. Because the header takes list position 0, index j is shown at
                        // position j + 1, so the target j + 2 brings one more row into view. It is
                        // capped at the last position. For example, index 4 with a count of 10
                        // scrolls to 6.
                        mCommentAdapter = new CommentAdapter();
                        mCommentListView.setAdapter(mCommentAdapter);
                        for (int i = 0; i < mFeedItem.getComments().size(); i++) {
                            if (item.getPublicId().equals(mFeedItem.getComments().get(i).getPublicId())) {
                                final int j = i;
                                mCommentListView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mCommentListView.smoothScrollToPosition(Math.min(j + 2, mCommentListView.getCount() - 1));
                                    }
                                }, 500);
                                break;
                            }
                        }
                    }
                });
            }
            break;
            case 72:
                // the post was removed
                showGeneralDialog(getString(R.string.post_has_been_removed), null, getString(R.string.ok), null,
                        new Runnable() {
                            @Override
                            public void run() {
                                ExtendedFeedItemActivity.this.finish();
                            }
                        }, null, true);
                break;
            case 73:
                // Only redraws the rows from the current comment list. Nothing is fetched.
                mCommentAdapter.notifyDataSetChanged();
                break;
            default:
                super.onMessageEvent(event);
                break;
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TagRemove event) {
        // Type 1 replaces the post description and rebuilds the header. Type 2 replaces the
        // description of the comment at the event's position in the flat list and redraws the
        // rows. Both convert the new text for display first.
        if (event != null && event.getText() != null) {
            if (event.getType() == 1) {
                mFeedItem.setDescription(event.getText());
                mDataManager.convertToReadable(mFeedItem);
                updateHeaderView();
            } else if (event.getType() == 2) {
                Comment comment = mFeedItem.getComments().get(event.getPosition());
                if (comment != null) {
                    comment.setDescription(event.getText());
                    mDataManager.convertToReadable(comment);
                    mFeedItem.getComments().set(event.getPosition(), comment);
                    mCommentAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Moments event) {
        // Hashtag results take over the shared suggestion list from the person adapter. An empty
        // or missing list leaves the current suggestions as they are.
        if (event != null && event.getMoments() != null && event.getMoments().size() > 0) {
            mUserListView.setAdapter(new HashtagAdapter(event.getMoments()));
            displaySuggestions(true);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final Comment event) {
        // Merges a comment posted on the bus as an object, using the same parent lookup as system
        // event 56. Unlike event 56 it leaves the comment counter and the attachment state alone,
        // but it resets the reply state. The same delayed scroll to j + 2 follows.
        if (event != null && event.getPublicId() != null) {
            mDataManager.convertToReadable(event);

            if (event.getParentComment() != null && event.getParentId() != null) {
                for (Comment comment : mFeedItem.getComments()) {
                    if (event.getParentId().equals(comment.getPublicId())) {
                        comment.getCoComments().add(event);
                        mFeedItem.flattenComments();
                        break;
                    }
                }
            } else {
                mFeedItem.getComments().add(event);
            }
            mComment.setHint(R.string.add_comment);
            mIsReply = false;
            mParentComment = null;
            mCommentAdapter = new CommentAdapter();
            mCommentListView.setAdapter(mCommentAdapter);
            for (int i = 0; i < mFeedItem.getComments().size(); i++) {
                if (event.getPublicId().equals(mFeedItem.getComments().get(i).getPublicId())) {
                    final int j = i;
                    mCommentListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mCommentListView.smoothScrollToPosition(Math.min(j + 2, mCommentListView.getCount() - 1));
                        }
                    }, 500);
                    break;
                }
            }
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final FeedItem event) {
        // Ignores updates for other posts.
        if (event == null || !event.getId().equals(mFeedItem.getId())) {
            return;
        }
        // The incoming copy takes over the current classification and pinned flag before it
        // replaces mFeedItem, so those two values survive the refresh.
        if (mFeedItem != null && !TextUtils.isEmpty(mFeedItem.getClassification())) {
            event.setClassification(mFeedItem.getClassification());
        }
        if (mFeedItem != null && mFeedItem.isPinned()) {
            event.setPinned(true);
        }
        mFeedItem = event;
        // Ownership is recomputed from the new copy, and invalidateOptionsMenu makes
        // onPrepareOptionsMenu rebuild the menu for it.
        mIsMine = mFeedItem.getUserId().equals(mMyUid);
        invalidateOptionsMenu();
        // The same gender parsing as initUI. A non-numeric value falls back to 1.
        if (mFeedItem.getxData() != null && mFeedItem.getxData().containsKey("gender") && mFeedItem.getxData().get("gender") != null) {
            mGender = 1;
            try {
                mGender = Integer.parseInt(mFeedItem.getxData().get("gender"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        updateHeaderView();
        mCommentAdapter.notifyDataSetChanged();
        // A target comment from the intent wins over the comment mode. It is scrolled to with the
        // same j + 2 offset as a new comment. If no comment has that id, nothing scrolls.
        if (!TextUtils.isEmpty(mCommentId) && mFeedItem.getComments() != null) {
            for (int i = 0; i < mFeedItem.getComments().size(); i++) {
                if (mCommentId.equals(mFeedItem.getComments().get(i).getPublicId())) {
                    final int j = i;
                    mCommentListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mCommentListView.smoothScrollToPosition(Math.min(j + 2, mCommentListView.getCount() - 1));
                        }
                    }, 500);
                    break;
                }
            }
        } else {
            switch (mCommentMode) {
                // Two scrolls: a smooth scroll toward the last row on the next main-loop pass, and
                // 500 ms later a setSelection that jumps straight to the last row.
                case 1:
                    mCommentListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mCommentListView.setSelection(mCommentListView.getCount() - 1);
                        }
                    }, 500);
                    mCommentListView.post(new Runnable() {
                        @Override
                        public void run() {
                            mCommentListView.smoothScrollToPosition(mCommentListView.getCount() - 1);
                        }
                    });
                    break;

                case 2:
                    // Mode 2 also puts the cursor in the composer and opens the keyboard, then
                    // scrolls the same way as mode 1.
                    mComment.requestFocus();
                    showSoftKeyboard(mComment);
                    mCommentListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mCommentListView.setSelection(mCommentListView.getCount() - 1);
                        }
                    }, 500);
                    mCommentListView.post(new Runnable() {
                        @Override
                        public void run() {
                            mCommentListView.smoothScrollToPosition(mCommentListView.getCount() - 1);
                        }
                    });
                    break;
            }
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final Translation event) {
        // The id is matched against the inner shared post first, then the post itself, then each
        // comment's public id. The first match gets the translated text and the flag, and is
        // redrawn.
        if (mFeedItem.getSharedFeedItem() != null && mFeedItem.getSharedFeedItem().getId() != null && mFeedItem.getSharedFeedItem().getId().equals(event.getId())) {
            mFeedItem.getSharedFeedItem().setTranslatedDescription(event.getText());
            mFeedItem.getSharedFeedItem().setTranslated(true);
            updateHeaderView();
        } else if (mFeedItem.getId().equals(event.getId())) {
            mFeedItem.setTranslatedDescription(event.getText());
            mFeedItem.setTranslated(true);
            updateHeaderView();
        } else {
            for (int i = 0; i < mFeedItem.getComments().size(); i++) {
                Comment comment = mFeedItem.getComments().get(i);
                if (comment.getPublicId().equals(event.getId())) {
                    comment.setTranslatedDescription(event.getText());
                    comment.setTranslated(true);
                    mCommentAdapter.notifyDataSetChanged();
                    // The row is rebound 100 ms after the notify, at list position i + 1, because
                    // the header takes position 0.
                    final int j = i + 1;
                    mCommentListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateItemAtPosition(j);
                        }
                    }, 100);
                    break;
                }
            }
        }
    }

    @Override
    public void onReceiveSuggestionsResult(SuggestionsResult result, String bucket) {
        // Person results replace the adapter of the shared suggestion list. The bucket name is not
        // used.
        mUserAdapter = new PersonMentionAdapter(result.getSuggestions());
        mUserListView.setAdapter(mUserAdapter);
    }

    @Override
    public List<String> onQueryReceived(QueryToken queryToken) {
        // A token starting with "@" requests person suggestions for this post, and one starting
        // with "#" searches hashtags. The leading character is stripped before the text is sent.
        List<String> buckets = Arrays.asList("user_link");
        if (queryToken.getTokenString().startsWith("@")) {
            mCurrentQueryToken = new QueryToken(queryToken.getTokenString().substring(1));
            mQueryRunnable = new Runnable() {
                @Override
                public void run() {
                    mDataManager.requestProfileTagSuggestions(mFeedItem.getId(), mCurrentQueryToken.getTokenString(), 0, 100);
                }
            };
        } else if (queryToken.getTokenString().startsWith("#")) {
            mCurrentQueryToken = new QueryToken(queryToken.getTokenString().substring(1));
            mQueryRunnable = new Runnable() {
                @Override
                public void run() {
                    mDataManager.requestHashtagSearch(mCurrentQueryToken.getTokenString(), 0, 100);
                }
            };
        }
        mQueryHandler.removeCallbacks(mQueryRunnable);
        // The request runs after the delay from preferences, 300 ms by default, and the list is
        // shown right away with whatever adapter it already has.
        mQueryHandler.postDelayed(mQueryRunnable, mPreferenceManager.getInt("autosuggestions_delay", 300));
        displaySuggestions(true);
        return buckets;
    }

    @Override
    public void displaySuggestions(boolean display) {
        if (display) {
            mUserListView.setVisibility(View.VISIBLE);
        } else {
            mUserListView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isDisplayingSuggestions() {
        // The Back handling in onKeyDown and the library both read this to decide whether
        // suggestions are open.
        return mUserListView.getVisibility() == View.VISIBLE;
    }

    private void handleIntent() {
        Intent intent = getIntent();
        mFeedItem = (FeedItem) intent.getSerializableExtra("FeedItem");
        // Without a post or its id, the screen finishes, and mode, target comment and ownership
        // keep their defaults.
        if (mFeedItem == null || (mFeedItem != null && TextUtils.isEmpty(mFeedItem.getId()))) {
            finish();
            return;
        }
        // Asks for a fresh copy of the post. It comes back through the FeedItem event, which
        // rebuilds the header and runs the scroll or focus chosen below.
        mDataManager.requestFeedItem(mFeedItem.getId());
        mCommentMode = intent.getIntExtra("CommentMode", 3);
        mCommentId = intent.getStringExtra("CommentId");
        mIsMine = mMyUid.equals(mFeedItem.getUserId());
    }

    private void initUI() {
        // Runs again after an edit result replaced the layout, so every field below is looked up
        // again.
        mQueryHandler = new Handler();
        mCommentListView = findViewById(R.id.extendedfeeditem_comment_listview);
        mComment = findViewById(R.id.extendedfeeditem_comment);
        mCommentSend = findViewById(R.id.extendedfeeditem_comment_send);
        mAttachment = findViewById(R.id.extendedfeeditem_comment_attachment);
        mReplyCancel = findViewById(R.id.extendedfeeditem_comment_reply_cancel);
        mAttachmentPreviewCancel = findViewById(R.id.extendedfeeditem_comment_attachment_preview_cancel);
        mReplyLo = findViewById(R.id.extendedfeeditem_comment_reply_lo);
        mAttachmentPreviewLo = findViewById(R.id.extendedfeeditem_comment_attachment_preview_lo);
        mReply = findViewById(R.id.extendedfeeditem_comment_reply_text);
        mAttachmentPreview = findViewById(R.id.extendedfeeditem_comment_attachment_preview_thumb);
        mAttachmentPreviewOverlay = findViewById(R.id.extendedfeeditem_comment_attachment_preview_thumb_overlay);
        mAttachmentProgressBar = findViewById(R.id.extendedfeeditem_comment_attachment_preview_thumb_progressbar);
        mUserListView = findViewById(R.id.extendedfeeditem_comment_userlist);

        mComment.setTypeface(MoovzBaseActivity.regular);
        mReply.setTypeface(MoovzBaseActivity.regular);

        //autosuggest layout
        mUserListView.setLayoutManager(new LinearLayoutManager(this));
        mUserAdapter = new PersonMentionAdapter(new ArrayList<>());
        mUserListView.setAdapter(mUserAdapter);

        mLinks = new ArrayList<>();
        people = new UserLink.PersonLoader(getResources());

        //autosuggest enabler
        MoovzTokenizerConfig.Builder b = new MoovzTokenizerConfig.Builder();
        // Both token thresholds come from preferences, with defaults 2 and 4. The tokenizer
        // reports queries to onQueryReceived and asks this class to show or hide suggestions.
        b.setThresholdPrimary(mPreferenceManager.getInt("autosuggestions_user_min_key", 2));
        b.setThresholdSecondary(mPreferenceManager.getInt("autosuggestions_hashtag_min_key", 4));
        mComment.setTokenizer(new MoovzTokenizer(b.build()));
        mComment.setQueryTokenReceiver(this);
        mComment.setSuggestionsVisibilityManager(this);

        LinearLayoutManager manager = new LinearLayoutManager(this);
        // This second layout manager replaces the one set above, and with reverse layout the
        // suggestion list fills from the bottom, closest to the composer.
        manager.setReverseLayout(true);
        mUserListView.setLayoutManager(manager);
        mUserAdapter = new PersonMentionAdapter(new ArrayList<UserLink>());
        mUserListView.setAdapter(mUserAdapter);

        //read the gender from the feed item's extra data, defaulting to 1
        if (mFeedItem != null && mFeedItem.getxData() != null && mFeedItem.getxData().containsKey("gender")) {
            if (mFeedItem.getxData().get("gender") != null) {
                mGender = 1;
                try {
                    mGender = Integer.parseInt(((String) mFeedItem.getxData().get("gender")));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        // The header is filled before it is added. addHeaderView comes before setAdapter, which
        // older ListView versions require for header views.
        createHeaderView();
        updateHeaderView();
        mCommentListView.addHeaderView(header);
        mCommentAdapter = new CommentAdapter();
        mCommentListView.setAdapter(mCommentAdapter);
    }

    private void initButtons() {
        mCommentSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sending does nothing until the post has a comment list.
                if (mFeedItem != null && mFeedItem.getComments() != null) {
                    //This happens when clicking on send
                    mCommentConvertedText = mComment.getText().toString();

                    // Rewrites each stored mention still present as "@nickname", iterating from
                    // the last link to the first, with changeTagToPattern working on the builder.
                    // When the reply target is set, it is added the same way.
                    if ((mLinks != null && mLinks.size() > 0) || mUserLink != null) {
                        StringBuilder comment = new StringBuilder(mCommentConvertedText);
                        for (int index = mLinks.size() - 1; index >= 0; index--) {
                            if (mCommentConvertedText.contains("@" + mLinks.get(index).getNickname())) {
                                //the text contains a link which needs to be changed
                                changeTagToPattern(mLinks.get(index), comment);
                            }
                        }
                        if (mUserLink != null) {
                            mUserLink.setStartIndex(0);
                            // The indices cover the "@nickname" that is about to be prepended. For
                            // the nickname "ana", start 0 and end 4 cover "@ana", and the space
                            // follows at index 4.
                            mUserLink.setEndIndex(mUserLink.getNickname().length() + 1);
                            comment.insert(0, "@" + mUserLink.getNickname() + " ");
                            changeTagToPattern(mUserLink, comment);
                        }
                        mCommentConvertedText = comment.toString();
                        // Mentions are cleared once they have been converted, so the next comment
                        // starts with none.
                        mLinks.clear();
                        mUserLink = null;
                    }

                    if (mFilePath == null) {
                        //make sure not an emty comment
                        if (!TextUtils.isEmpty(mCommentConvertedText.trim())) {
                            // The timestamp is the current time in FORMATTERUTC, and the
                            // description is the converted text so that mentions reach the server
                            // in their rewritten form.
                            Comment comment = new Comment(mCommentConvertedText, mPreferenceManager.getString("user_nickname", ""), mMyUid, mPreferenceManager.getString("picture_id", ""), mPreferenceManager.getString("country_code", ""), DataManager.FORMATTERUTC.format(new Date()), null, 0, false, mLinks);
                            mDataManager.convertToReadable(comment);
                            comment.setVerified(mPreferenceManager.getBoolean("verified", false));
                            comment.setIsInfluencer(mPreferenceManager.getBoolean("influencer", false));
                            comment.setDescription(mCommentConvertedText);

                            //if this is a reply then add the parent comment
                            comment.setParentComment(mParentComment);

                            // Text-only comments are sent in one request. The reply state is reset
                            // by the Comment event handler, and not here.
                            mDataManager.requestComment(mFeedItem, comment, mIsReply);

                            // The counter is raised before the server answers.
                            mFeedItem.setCommentNumber(mFeedItem.getCommentNumber() + 1);

                            mComment.setText("");
                            hideSoftKeyboard();
                            mReplyLo.setVisibility(View.GONE);

                            //play send comment sound
                            mDataManager.playSound(7, 1);

                            googleAnalyticsSendEvent("Feed", "CommentSend", null);

                        }
                    } else {
                        //we have an attachment
                        mAttachmentProgressBar.setVisibility(View.VISIBLE);
                        mCommentSend.setEnabled(false);


                        // A plain thread, because compressing a video blocks. Images were already
                        // re-encoded when they were chosen.
                        new Thread(new Runnable() {
                            public void run() {

                                if (mFileType.equals("video")) {

                                    try {
                                        String compressedVideo = null;

                                        File video = new File(mFilePath);
                                        Log.i(TAG, "initial file size = " + video.length() / 1024 + "kb");

                                        // The size, bitrate and rotation are read from the file's
                                        // metadata. The retriever is released in finally even when
                                        // parsing fails, and any failure ends in the catch below
                                        // with the original path.
                                        MediaMetadataRetriever m = new MediaMetadataRetriever();
                                        int w, h, originalBitrate, rotation;
                                        try {
                                            m.setDataSource(mFilePath);
                                            w = Integer.valueOf(m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                                            h = Integer.valueOf(m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                                            originalBitrate = Integer.valueOf(m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
                                            rotation = Integer.valueOf(m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                                        } finally {
                                            m.release();
                                        }

                                        // Compresses only when a side is longer than 640 px. The
                                        // divider scales the longer side down to 640, and the
                                        // bitrate is capped at 1,677,721. For example, 1920x1080
                                        // gives a divider of 1/3, so the output is 640x360.
                                        if (w > 640 || h > 640) {
                                            final double divider = (Math.max(w, h) > 640) ? (640.0 / (double) Math.max(w, h)) : 1;

                                            //Now compress
                                            compressedVideo = SiliCompressorMy.with(ExtendedFeedItemActivity.this).compressVideo(mFilePath, getUploadDir().getPath(), (int) (w * divider), (int) (h * divider), (int) Math.min(1.6777216E6, originalBitrate));

                                            File newFile = new File(compressedVideo);
                                            // A missing output file, or one of 200 bytes or less,
                                            // keeps the original path and leaves the flag false.
                                            mIsCompressed = false;
                                            if (newFile.exists()) {
                                                //Get filesize
                                                if (newFile.length() > 200L) {
                                                    mFilePath = compressedVideo;
                                                    mIsCompressed = true;
                                                }
                                            }
                                        } else {
                                            Log.i(TAG, "no need to compress : W=" + w + " H=" + h + " bitrate=" + originalBitrate + " rotation=" + rotation);
                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG, "Compression error " + e);
                                        e.printStackTrace();
                                    }

                                }
                                // Runs for both images and videos once any compression has
                                // finished. Its answer arrives as system event 52.
                                mDataManager.requestUploadBegin();

                            }
                        }).start();

                    }

                }
            }

        });

        mAttachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Check permissions
                if (checkCameraPermission()) {
                    //Show the popup menu
                    PopupMenu popup = new PopupMenu(ExtendedFeedItemActivity.this, view);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {

                            //set preview
                            mAttachmentPreviewLo.setVisibility(View.VISIBLE);
                            mAttachment.setEnabled(false);

                            switch (item.getItemId()) {
                                case R.id.popup_camera_photo:
                                    startCameraPhoto();
                                    return true;

                                case R.id.popup_camera_video:
                                    startCameraVideo();
                                    return true;

                                case R.id.popup_gallery_photo:
                                    startGalleryPhoto();
                                    return true;

                                case R.id.popup_gallery_video:
                                    startGalleryVideo();
                                    return true;

                                default:
                                    return false;
                            }
                        }
                    });
                    popup.inflate(R.menu.popupmenu_comment_attachment);
                    popup.show();
                }
            }
        });

        mAttachmentPreviewCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Forgets the attachment and enables send again, so a text-only comment can be
                // sent.
                mAttachmentPreviewLo.setVisibility(View.GONE);

                //forget the attachment
                mFileId = null;
                mFilePath = null;
                mVideoThumb = null;

                mCommentSend.setEnabled(true);

                mAttachmentPreview.setImageDrawable(null);
                mAttachmentPreviewOverlay.setVisibility(View.GONE);
                mAttachmentProgressBar.setVisibility(View.GONE);
            }

        });

        mReplyCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leaves reply mode. The next comment is sent as a top-level comment with no
                // implicit mention.
                mReplyLo.setVisibility(View.GONE);
                mComment.setHint(R.string.add_comment);

                mIsReply = false;
                mParentComment = null;
                mUserLink = null;
            }

        });

        mComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // When more than one character disappears at once, any mention whose start index
                // equals the cursor is dropped. For example, deleting "@ana" shrinks the text by 4
                // and leaves the cursor at the mention's old start. Deleting single characters
                // keeps the links.
                if (mLinks != null && mLinks.size() > 0) {
                    //in case of deletion we have to check if the links are already here
                    if (mPreviousCommentLength - s.length() > 1) {
                        for (int index = mLinks.size() - 1; index >= 0; index--) {
                            if (mLinks.get(index).getStartIndex() == mComment.getSelectionStart()) {
                                mLinks.remove(index);
                            }
                        }
                    }
                }

                //let's add the tags
                LinkifyHash.addLinks(s, Linkify.WEB_URLS);
                LinkifyHash.addLinks(s, DataManager.mTagMatcher, null);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                mPreviousCommentLength = s.length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

    }

    /**
     * Rebinds one row in place. The list position minus the first visible position gives the child
     * index. If the row is off screen, getChildAt returns null, getView builds a detached view and
     * nothing visible changes.
     */
    private void updateItemAtPosition(int pos) {
        int visiblePosition = mCommentListView.getFirstVisiblePosition();
        View view = mCommentListView.getChildAt(pos - visiblePosition);
        mCommentListView.getAdapter().getView(pos, view, mCommentListView);
    }

    /**
     * The result carries the post and a deleted flag. Inside an activity group the result goes to
     * the parent.
     */
    private void finishWithResult(boolean deleted) {
        try {
            hideSoftKeyboard();

            Bundle conData = new Bundle();
            conData.putSerializable("FeedItem", mFeedItem);
            conData.putBoolean("Deleted", deleted);

            Intent intent = new Intent();
            intent.putExtras(conData);

            if (getParent() == null) {
                setResult(Activity.RESULT_OK, intent);
            } else {
                getParent().setResult(Activity.RESULT_OK, intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "couldn't return answer on finishWithResult " + e.getMessage());
        } finally {
            // finish runs even when building or setting the result throws, so the screen always
            // closes.
            finish();
        }
    }

    private void createHeaderView() {
        // Inflated without a parent because the list adds it as a header. The containers found
        // here are what updateHeaderView fills.
        header = getLayoutInflater().inflate(R.layout.item_extendedfeed_base, null);
        headerLo = header.findViewById(R.id.feed_header);
        topLo = header.findViewById(R.id.feed_top);
        textLo = header.findViewById(R.id.feed_text);
        centerLo = header.findViewById(R.id.feed_center);
        bottomLo = header.findViewById(R.id.feed_bottom);
        sharedTitleText = header.findViewById(R.id.feed_shared_text);
        headerTitle = headerLo.findViewById(R.id.feeditem_header_title);
        likeLo = header.findViewById(R.id.extendedfeeditem_bottom_actions_lo);
        likeOverflow = header.findViewById(R.id.extendedfeeditem_lick_extend);
        likeGrid = header.findViewById(R.id.extendedfeeditem_lick_grid);
        likeEmpty = header.findViewById(R.id.extendedfeeditem_lick_empty);

        sharedTitleText.setTypeface(MoovzBaseActivity.regular);
        headerTitle.setTypeface(MoovzBaseActivity.regular);

    }


	private void createSharedLo() {
		// Inflates the shared card into centerLo, which updateHeaderView has just emptied. The
		// shared fields therefore always point at the newest card.
		View view = getLayoutInflater().inflate(R.layout.item_feed_share_base, centerLo);
		sharedHeaderLo = view.findViewById(R.id.feed_repost_header);
		sharedTopLo = view.findViewById(R.id.feed_repost_top);
		sharedTextLo = view.findViewById(R.id.feed_repost_text);
		sharedCenterLo = view.findViewById(R.id.feed_repost_center);
	}

	private void updateHeaderView() {
		// Runs on first build and after every change that affects the post. With no post it builds
		// nothing, not even the like block.
		if (mFeedItem == null) {
			return;
		}
		short mediaType = mFeedItem.getMediaType();
		// Both centers are emptied so builders that inflate into them never pile up a second copy.
		// The top, text and bottom containers are reused and refilled in place.
		if (centerLo != null) {
			centerLo.removeAllViews();
		}
		if (sharedCenterLo != null) {
			sharedCenterLo.removeAllViews();
		}
		// Each media type fills the top, bottom, text and center parts it needs. A type with no
		// case gets only the shared title, pinned header and like block below.
		switch (mediaType) {
		case 1:
			buildTop();
			buildBottom();
			buildText();
			break;
		case 2:
			buildTop();
			buildBottom();
			buildText();
			if (!TextUtils.isEmpty(mFeedItem.getUserId()) && !TextUtils.isEmpty(mFeedItem.getMediaUrl())) {
				View view = View.inflate(this, R.layout.item_feed_image, centerLo);
				ImageView iv = view.findViewById(R.id.feeditem_image);
				buildImage(iv, mFeedItem);
			}
			break;
		case 5:
			buildTop();
			buildBottom();
			buildText();
			buildVideo();
			break;
		case 3:
		case 4:
			buildTop();
			buildBottom();
			buildText();
			buildUrl();
			break;
		case 9:
		case 10:
			buildTop();
			buildBottom();
			textLo.setVisibility(View.GONE);
			View view = View.inflate(this, R.layout.item_feed_user_newimage, centerLo);
			TextView text = view.findViewById(R.id.feeditem_text);
			ImageView iv = view.findViewById(R.id.feeditem_image);
			text.setTypeface(bold);
			buildImage(iv, mFeedItem);
			int gender = 1;
			if (mFeedItem.getxData() != null && mFeedItem.getxData().containsKey("gender") && mFeedItem.getxData().get("gender") != null) {
				try {
					gender = Integer.parseInt(mFeedItem.getxData().get("gender"));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			if (mediaType == 9) {
				switch (gender) {
				case 1:
					text.setText(getString(R.string.changed_his_profile_picture));
					break;
				case 2:
					text.setText(getString(R.string.changed_her_profile_picture));
					break;
				case 3:
					text.setText(getString(R.string.changed_their_profile_picture));
					break;
				}
			} else if (mediaType == 10) {
				switch (gender) {
				case 1:
					text.setText(getString(R.string.added_new_image_to_his_profile));
					break;
				case 2:
					text.setText(getString(R.string.added_new_image_to_her_profile));
					break;
				case 3:
					text.setText(getString(R.string.added_new_image_to_their_profile));
					break;
				}
			}

			break;
		case 11:
			buildTop();
			buildBottom();
			buildText();
			if (mFeedItem.getSharedFeedItem() != null) {
				createSharedLo();
				// Whether the inner post is the user's own. It is passed as isChild, which hides
				// the follow button, and negated as canBeTranslated, which hides translation of
				// one's own text.
				final boolean isMine = mFeedItem.getSharedFeedItem().getUserId().equals(mMyUid);
				buildSharedTop(mFeedItem.getSharedFeedItem(), isMine);
				buildSharedText(mFeedItem.getSharedFeedItem(), !isMine);
			}
			break;
		case 12:
			buildTop();
			buildBottom();
			buildText();
			if (mFeedItem.getSharedFeedItem() != null) {
				createSharedLo();
				final boolean isMine = mFeedItem.getSharedFeedItem().getUserId().equals(mMyUid);
				buildSharedTop(mFeedItem.getSharedFeedItem(), isMine);
				buildSharedText(mFeedItem.getSharedFeedItem(), !isMine);
				if (!TextUtils.isEmpty(mFeedItem.getSharedFeedItem().getUserId()) && !TextUtils.isEmpty(mFeedItem.getSharedFeedItem().getMediaUrl())) {
					View view2 = View.inflate(this, R.layout.item_feed_image, sharedCenterLo);
					ImageView iv2 = view2.findViewById(R.id.feeditem_image);
					buildImage(iv2, mFeedItem.getSharedFeedItem());
				}
			}
			break;
		case 13:
		case 14:
			buildTop();
			buildBottom();
			buildText();
			if (mFeedItem.getSharedFeedItem() != null) {
				createSharedLo();
				final boolean isMine = mFeedItem.getSharedFeedItem().getUserId().equals(mMyUid);
				buildSharedTop(mFeedItem.getSharedFeedItem(), isMine);
				buildSharedText(mFeedItem.getSharedFeedItem(), !isMine);
				buildSharedUrl(mFeedItem.getSharedFeedItem());
			}
			break;
		case 15:
			buildTop();
			buildBottom();
			buildText();
			if (mFeedItem.getSharedFeedItem() != null) {
				createSharedLo();
				final boolean isMine = mFeedItem.getSharedFeedItem().getUserId().equals(mMyUid);
				buildSharedTop(mFeedItem.getSharedFeedItem(), isMine);
				buildSharedText(mFeedItem.getSharedFeedItem(), !isMine);
				if (!TextUtils.isEmpty(mFeedItem.getSharedFeedItem().getUserId()) && !TextUtils.isEmpty(mFeedItem.getSharedFeedItem().getMediaUrl())) {
					buildSharedVideo(mFeedItem.getSharedFeedItem());
				}
			}
			break;
		case 8:
			// Types 8 and 20 hide the top and text containers, because their cards carry their own
			// name and time.
			topLo.setVisibility(View.GONE);
			textLo.setVisibility(View.GONE);
			buildBottom();
			buildWelcome();
			break;
		case 17:
			buildTop();
			buildBottom();
			buildText();
			buildGroupInvite();
			break;
		case 18:
			buildTop();
			buildBottom();
			buildText();
			if (mFeedItem.getSharedFeedItem() != null) {
				createSharedLo();
				final boolean isMine = mFeedItem.getSharedFeedItem().getUserId().equals(mMyUid);
				buildSharedTop(mFeedItem.getSharedFeedItem(), isMine);
				buildSharedText(mFeedItem.getSharedFeedItem(), !isMine);
				buildSharedGroupInvite(mFeedItem.getSharedFeedItem(), isMine);
			}
			break;
		case 19:
			buildTop();
			buildBottom();
			buildText();
			if (mFeedItem.getQuizXtraData() != null) {
				buildQuiz();
			}
			// Type 19 gets dark backgrounds, and buildTop and buildText switch to white text for
			// the same type.
			headerLo.setBackgroundColor(ContextCompat.getColor(this, com.fentenex.core.R.color.dark));
			topLo.setBackgroundColor(ContextCompat.getColor(this, com.fentenex.core.R.color.dark));
			textLo.setBackgroundColor(ContextCompat.getColor(this, com.fentenex.core.R.color.dark));
			centerLo.setBackgroundColor(ContextCompat.getColor(this, com.fentenex.core.R.color.dark));
			break;
		case 20:
			topLo.setVisibility(View.GONE);
			textLo.setVisibility(View.GONE);
			buildBottom();
			buildBirthday();
			break;
		case 21:
			buildTop();
			buildBottom();
			buildText();
			if (mFeedItem.getSharedFeedItem() != null) {
				createSharedLo();
				sharedTopLo.setVisibility(View.GONE);
				sharedTextLo.setVisibility(View.GONE);
				buildSharedBirthday(mFeedItem.getSharedFeedItem());
			}
			break;
		case 22:
			buildTop();
			buildBottom();
			buildText();
			if (mFeedItem.getSharedFeedItem() != null) {
				createSharedLo();
				sharedTopLo.setVisibility(View.GONE);
				sharedTextLo.setVisibility(View.GONE);
				buildSharedWelcome(mFeedItem.getSharedFeedItem());
			}
			break;
		}
		// The types that build an inner shared card. Type 19 is not one of them.
		final boolean isShared = (mediaType == 11 ||
				mediaType == 12 ||
				mediaType == 15 ||
				mediaType == 13 ||
				mediaType == 14 ||
				mediaType == 18 ||
				mediaType == 21 ||
				mediaType == 22);

		sharedTitleText.setVisibility(isShared ? View.VISIBLE : View.GONE);

		headerLo.setVisibility(mFeedItem.isPinned() ? View.VISIBLE : View.GONE);
		if (mFeedItem.isPinned()) {
			headerTitle.setText(getString(R.string.trending));
		}

		mLickAdapter = new LickAdapter();

		// The author sees no like block until there are likes. Others always see it, with the "be
		// the first" hint while there are none.
		if (mIsMine && mFeedItem.getLicksNumber() <= 0) {
			likeLo.setVisibility(View.GONE);
		} else {
			likeLo.setVisibility(View.VISIBLE);
			likeGrid.setAdapter(mLickAdapter);
			likeEmpty.setVisibility(mFeedItem.getLicksNumber() <= 0 && !mIsMine ? View.VISIBLE : View.GONE);
			switch (mGender) {
			case 1: // Male
				likeEmpty.setText(R.string.be_the_first_one_male);
				break;
			case 2: // Female
				likeEmpty.setText(R.string.be_the_first_one_female);
				break;
			case 3: // Non-binary
				likeEmpty.setText(R.string.be_the_first_one_non_binary);
				break;
			}
			// The grid shows at most six likes, and the rest appear as "+N". With 9 likes it shows
			// "+3". The text is set even when hidden, and a tap opens the full like dialog.
			likeOverflow.setVisibility(mFeedItem.getLicksNumber() > 6 ? View.VISIBLE : View.GONE);
			likeOverflow.setText("+" + (mFeedItem.getLicksNumber() - 6));
			likeOverflow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showLickDialog(mFeedItem, true, true);
				}
			});
		}

	}

	private void buildTop() {
		TextView name = topLo.findViewById(R.id.feeditem_name);
		ImageView userImage = topLo.findViewById(R.id.feeditem_user_image);
		final ImageView flag = topLo.findViewById(R.id.feeditem_flag);
		final TextView follow = topLo.findViewById(R.id.feeditem_follow);
		ImageButton menu = topLo.findViewById(R.id.feeditem_menu);
		TextView edited = topLo.findViewById(R.id.feeditem_edited);
		TextView time = topLo.findViewById(R.id.feeditem_time);
		TextView distance = topLo.findViewById(R.id.feeditem_distance);
		final ImageView name_icon = topLo.findViewById(R.id.feeditem_name_icon);
		FrameLayout badgesLo = topLo.findViewById(R.id.feeditem_badges_lo);
		ImageView badge1 = topLo.findViewById(R.id.feeditem_badge1);
		ImageView badge2 = topLo.findViewById(R.id.feeditem_badge2);
		ImageView badge3 = topLo.findViewById(R.id.feeditem_badge3);
		ImageView badge4 = topLo.findViewById(R.id.feeditem_badge4);

		name.setTypeface(regular);
		edited.setTypeface(regular);
		time.setTypeface(regular);
		follow.setTypeface(bold);
		distance.setTypeface(regular);

		menu.setVisibility(View.GONE);
		distance.setVisibility(View.GONE);
		if (mFeedItem.getMediaType() == 19) {
			name.setTextColor(ContextCompat.getColor(this, com.fentenex.core.R.color.white));
			edited.setTextColor(ContextCompat.getColor(this, com.fentenex.core.R.color.white));
			time.setTextColor(ContextCompat.getColor(this, com.fentenex.core.R.color.white));
		}
		name.setText(mFeedItem.getUserName());
		timeString = mFeedItem.isEdited() ? mFeedItem.getTimeEdited() : mFeedItem.getTimeCreated();
		if (!TextUtils.isEmpty(timeString)) {
			// The stored time is parsed as a local date-time, and adding the zone offset reads it
			// as UTC. For example, "12:00" on a device at UTC+2 becomes 10:00Z through toDate and
			// then 12:00Z. Times less than a minute old show "now".
			long timestampCreate = DataManager.FORMATTERX.parseLocalDateTime(timeString).toDate().getTime();
			if (System.currentTimeMillis() - (timestampCreate + TimeZone.getDefault().getOffset(timestampCreate)) > 60000) {
				time.setText(DateUtils.getRelativeTimeSpanString(timestampCreate + TimeZone.getDefault().getOffset(timestampCreate)));
			} else {
				time.setText(getString(R.string.now));
			}
		}
		edited.setVisibility(mFeedItem.isEdited() ? View.VISIBLE : View.GONE);
		badgesLo.setVisibility(View.GONE);
		// Verified beats influencer, and badges are shown only when neither applies.
		if (mFeedItem.isVerified()) {
			name_icon.setImageResource(R.drawable.icon_verified);
		} else if (mFeedItem.isInfluencer()) {
			name_icon.setImageResource(R.drawable.icon_influencer);
		} else {
			name_icon.setImageDrawable(null);
			if (mFeedItem.getBadges() != null && mFeedItem.getBadges().length > 0) {
				badgesLo.setVisibility(View.VISIBLE);
				badge1.setVisibility(View.GONE);
				badge2.setVisibility(View.GONE);
				badge3.setVisibility(View.GONE);
				badge4.setVisibility(View.GONE);
				// Only the first four badges have slots. Any further badges are skipped by the
				// switch.
				for (int i = 0; i < mFeedItem.getBadges().length; i++) {
					switch (i) {
					case 0:
						badge1.setVisibility(View.VISIBLE);
						badge1.setImageResource(getFeedBadgeRes(mFeedItem.getBadges()[i]));
						break;
					case 1:
						badge2.setVisibility(View.VISIBLE);
						badge2.setImageResource(getFeedBadgeRes(mFeedItem.getBadges()[i]));
						break;
					case 2:
						badge3.setVisibility(View.VISIBLE);
						badge3.setImageResource(getFeedBadgeRes(mFeedItem.getBadges()[i]));
						break;
					case 3:
						badge4.setVisibility(View.VISIBLE);
						badge4.setImageResource(getFeedBadgeRes(mFeedItem.getBadges()[i]));
						break;
					}
				}
				badgesLo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						googleAnalyticsSendEvent("Feed", "Badges", null);
						Intent i = new Intent(ExtendedFeedItemActivity.this, BadgeActivity.class);
						ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
						ActivityCompat.startActivity(ExtendedFeedItemActivity.this, i, options.toBundle());
					}
				});
			}
		}
		name_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				googleAnalyticsSendEvent("Feed", "verified", null);
				if (mFeedItem.isVerified()) {
					showGeneralDialog(getString(R.string.verified_account_for_well_known),
							getString(R.string.authentic_accounts),
							"OK", null, null, null, false);
				} else if (mFeedItem.isInfluencer()) {
					showGeneralDialog(getString(R.string.verified_account_for_influencers),
							getString(R.string.authentic_accounts),
							"OK", null, null, null, false);
				}
			}
		});
		// Follow is offered only on pinned posts by other users. The button stays visible but
		// disabled once the author is followed.
		if (mFeedItem.isPinned() && !mIsMine) {
			follow.setVisibility(View.VISIBLE);
			follow.setEnabled(!(mFeedItem.isFavorite()));
			follow.setText(getString(follow.isEnabled() ? R.string.follow : R.string.following_lowercase));
			follow.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					googleAnalyticsSendEvent("Feed", "Follow", "post");
					mDataManager.facebookAnalyticsSendEvent("Follow-Feed");
					// The follow is recorded locally before the request, so the button changes to
					// "following" at once.
					mFeedItem.setFavorite(true);
					follow.setEnabled(!(mFeedItem.isFavorite()));
					follow.setText(getString(follow.isEnabled() ? R.string.follow : R.string.following_lowercase));
					mDataManager.requestProfileFollow(mFeedItem.getUserId(), 0, mFeedItem.getClassification());
					mDataManager.playSound(5, 1);
					Toast.makeText(ExtendedFeedItemActivity.this, getString(R.string.started_following), Toast.LENGTH_LONG).show();
				}
			});
		} else {
			follow.setVisibility(View.GONE);
			follow.setOnClickListener(null);
		}

		final ImageView image = userImage;
		name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the name forwards to the profile image, whose click listener
				// addProfileImage sets.
				image.performClick();
			}
		});
		addProfileImage(image, flag, mFeedItem, "_r80.png");
	}


	/**
	 * Fills in the header of a shared post: author name, time, badges,
	 * verified/influencer icon and the follow button.
	 */
	private void buildSharedTop(final FeedItem sharedFeedItem, boolean isChild) {
		final TextView mCacheName = (TextView) sharedTopLo
				.findViewById(R.id.feeditem_name);
		final ImageView mUserImage = (ImageView) sharedTopLo
				.findViewById(R.id.feeditem_user_image);
		final ImageView mFlagImageView = (ImageView) sharedTopLo
				.findViewById(R.id.feeditem_flag);
		final TextView mFollow = (TextView) sharedTopLo
				.findViewById(R.id.feeditem_follow);
		final ImageButton mOverflow = (ImageButton) sharedTopLo
				.findViewById(R.id.feeditem_menu);
		final TextView mEdited = (TextView) sharedTopLo
				.findViewById(R.id.feeditem_edited);
		final TextView mTime = (TextView) sharedTopLo
				.findViewById(R.id.feeditem_time);
		final TextView distanceTv = (TextView) sharedTopLo
				.findViewById(R.id.feeditem_distance);
		final ImageView nameIcon = (ImageView) sharedTopLo
				.findViewById(R.id.feeditem_name_icon);
		FrameLayout badgesLo = (FrameLayout) sharedTopLo
				.findViewById(R.id.feeditem_badges_lo);
		final ImageView badge1 = (ImageView) sharedTopLo
				.findViewById(R.id.feeditem_badge1);
		final ImageView badge2 = (ImageView) sharedTopLo
				.findViewById(R.id.feeditem_badge2);
		final ImageView badge3 = (ImageView) sharedTopLo
				.findViewById(R.id.feeditem_badge3);
		final ImageView badge4 = (ImageView) sharedTopLo
				.findViewById(R.id.feeditem_badge4);

		mCacheName.setTypeface(MoovzBaseActivity.regular);
		mEdited.setTypeface(MoovzBaseActivity.regular);
		mTime.setTypeface(MoovzBaseActivity.regular);
		mFollow.setTypeface(MoovzBaseActivity.bold);
		distanceTv.setTypeface(MoovzBaseActivity.regular);

		mOverflow.setVisibility(View.GONE);
		distanceTv.setVisibility(View.GONE);
		
		mCacheName.setText(sharedFeedItem.getUserName());

		timeString = sharedFeedItem.isEdited() ? sharedFeedItem.getTimeEdited() : sharedFeedItem
				.getTimeCreated();

		if (!TextUtils.isEmpty(timeString)) {
			LocalDateTime jodatime = DataManager.FORMATTERX.parseLocalDateTime(timeString);

			Date date = jodatime.toDate();
			long timeInMilliseconds = date.getTime();
			long curTimeInMillisecs = System.currentTimeMillis()
					- (timeInMilliseconds + TimeZone.getDefault().getOffset(
							timeInMilliseconds));
			if (curTimeInMillisecs > 60000) {
				mTime.setText(DateUtils.getRelativeTimeSpanString(timeInMilliseconds
						+ TimeZone.getDefault().getOffset(timeInMilliseconds)));
			} else {
				mTime.setText(getString(R.string.now));
			}
		}
		mEdited.setVisibility(sharedFeedItem.isEdited() ? View.VISIBLE
				: View.GONE);
		if (sharedFeedItem.isVerified()) {
			nameIcon.setVisibility(View.VISIBLE);
			nameIcon.setImageResource(R.drawable.icon_verified);
		} else if (sharedFeedItem.isInfluencer()) {
			nameIcon.setVisibility(View.VISIBLE);
			nameIcon.setImageResource(R.drawable.icon_influencer);
		} else {
			nameIcon.setVisibility(View.GONE);
			// Unlike buildTop, this leaves the badge container's visibility unchanged and fills
			// slots whenever a badge array exists.
			if (sharedFeedItem.getBadges() != null) {
				badge1.setVisibility(View.GONE);
				badge2.setVisibility(View.GONE);
				badge3.setVisibility(View.GONE);
				badge4.setVisibility(View.GONE);
				for (int i = 0; i < sharedFeedItem.getBadges().length; i++) {
					switch (i) {
					case 0:
						badge1.setVisibility(View.VISIBLE);
						badge1.setImageResource(getFeedBadgeRes(sharedFeedItem
								.getBadges()[i]));
						break;
					case 1:
						badge2.setVisibility(View.VISIBLE);
						badge2.setImageResource(getFeedBadgeRes(sharedFeedItem
								.getBadges()[i]));
						break;
					case 2:
						badge3.setVisibility(View.VISIBLE);
						badge3.setImageResource(getFeedBadgeRes(sharedFeedItem
								.getBadges()[i]));
						break;
					case 3:
						badge4.setVisibility(View.VISIBLE);
						badge4.setImageResource(getFeedBadgeRes(sharedFeedItem
								.getBadges()[i]));
						break;
					default:
						break;
					}
				}
			}

			badgesLo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					googleAnalyticsSendEvent("Feed", "Badges", null);
					Intent intent = new Intent(ExtendedFeedItemActivity.this,
							BadgeActivity.class);
					ActivityOptionsCompat animationBundle = ActivityOptionsCompat
							.makeScaleUpAnimation(view, 0,
									0, view.getWidth(),
									view.getHeight());
					ActivityCompat.startActivity(ExtendedFeedItemActivity.this, intent,
							animationBundle.toBundle());
				}
			});
		}

		nameIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				googleAnalyticsSendEvent("Feed", "verified", null);
				if (sharedFeedItem.isVerified()) {
					showGeneralDialog(
							getString(R.string.verified_account_for_well_known),
							getString(R.string.authentic_accounts), "OK", null,
							null, null, false);
				} else if (sharedFeedItem.isInfluencer()) {
					showGeneralDialog(
							getString(R.string.verified_account_for_influencers),
							getString(R.string.authentic_accounts), "OK", null,
							null, null, false);
				}
			}
		});

		// Follow appears only on a pinned inner post that is not the user's own.
		if (sharedFeedItem.isPinned() && !isChild) {
			mFollow.setVisibility(View.VISIBLE);
			mFollow.setEnabled(!sharedFeedItem.isFavorite());
			mFollow.setText(getString(mFollow.isEnabled() ? R.string.follow
					: R.string.following_lowercase));
			mFollow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					googleAnalyticsSendEvent("Feed", "Follow", "post");
					mDataManager.facebookAnalyticsSendEvent("Follow-Feed");
					sharedFeedItem.setFavorite(true);
					mFollow.setEnabled(!sharedFeedItem.isFavorite());
					mFollow.setText(getString(mFollow.isEnabled() ? R.string.follow
							: R.string.following_lowercase));
					mDataManager.requestProfileFollow(
							sharedFeedItem.getUserId(), 0,
							sharedFeedItem.getClassification());
					mDataManager.playSound(5, 1);
					Toast.makeText(
							ExtendedFeedItemActivity.this,
							getString(R.string.started_following),
							Toast.LENGTH_LONG).show();
				}
			});
		} else {
			mFollow.setVisibility(View.GONE);
			mFollow.setOnClickListener(null);
		}

		mCacheName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				mUserImage.performClick();
			}
		});

		addProfileImage(mUserImage, mFlagImageView, sharedFeedItem, "_r80.png");

	}

	/**
	 * Fills in the bottom action bar with the like, comment and share controls
	 * and their counters.
	 */
	private void buildBottom() {
		final FlipImageView likeBtn = (FlipImageView) bottomLo
				.findViewById(R.id.feeditem_like);
		final ImageButton commentBtn = (ImageButton) bottomLo
				.findViewById(R.id.feeditem_commentbottom_icon);
		final ImageButton shareBtn = (ImageButton) bottomLo
				.findViewById(R.id.feeditem_repostbottom_icon);
		final TextView likeNumberTv = (TextView) bottomLo
				.findViewById(R.id.feeditem_like_text);
		final TextView commentNumberTv = (TextView) bottomLo
				.findViewById(R.id.feeditem_comment_text);
		final TextView shareNumberTv = (TextView) bottomLo
				.findViewById(R.id.feeditem_repost_text);
		final View dividerRepost = (View) bottomLo
				.findViewById(R.id.feeditem_repost_divider);



		likeNumberTv.setTypeface(MoovzBaseActivity.regular);
		commentNumberTv.setTypeface(MoovzBaseActivity.regular);
		shareNumberTv.setTypeface(MoovzBaseActivity.regular);

		dividerRepost.setVisibility(View.VISIBLE);
		
		// Each counter is shown only when it is positive.
		if (mFeedItem.getLicksNumber() > 0) {
			likeNumberTv.setText(String.valueOf(mFeedItem.getLicksNumber()));
			likeNumberTv.setVisibility(View.VISIBLE);
		} else {
			likeNumberTv.setVisibility(View.GONE);
		}
		if (mFeedItem.getCommentNumber() > 0) {
			commentNumberTv.setText(String.valueOf(mFeedItem
					.getCommentNumber()));
			commentNumberTv.setVisibility(View.VISIBLE);
		} else {
			commentNumberTv.setVisibility(View.GONE);
		}
		if (mFeedItem.getSharesNumber() > 0) {
			shareNumberTv
					.setText(String.valueOf(mFeedItem.getSharesNumber()));
			shareNumberTv.setVisibility(View.VISIBLE);
		} else {
			shareNumberTv.setVisibility(View.GONE);
		}
		// The author cannot like their own post, and a post already liked keeps the pressed icon
		// and accepts no more flips.
		if (mIsMine) {
			likeBtn.setEnabled(false);
			likeBtn.setClickable(false);
			likeBtn.setAnimated(false);
			likeBtn.setOnFlipListener(null);
			likeBtn.setImageResource(R.drawable.ic_post_like_disable);
		} else if (mFeedItem.isLicked()) {
			likeBtn.setImageResource(R.drawable.ic_post_like_pressed);
			likeBtn.setEnabled(false);
			likeBtn.setClickable(false);
			likeBtn.setAnimated(false);
			likeBtn.setOnFlipListener(null);
		} else {
			likeBtn.setImageResource(R.drawable.ic_post_like);
			likeBtn.setEnabled(true);
			likeBtn.setClickable(true);
			likeBtn.setAnimated(true);
			likeBtn.setOnFlipListener(new OnFlipListener() {
				@Override
				public void onFlipStart(FlipImageView view) {
					// The like is recorded optimistically: the count rises, the user's own Like is
					// added to the list, the request and sound go out, and the like block is
					// rebuilt the same way updateHeaderView builds it. The flip listener is
					// removed first, so a second flip does nothing.
					if (!mFeedItem.isLicked()) {
						likeBtn.setClickable(false);
						likeBtn.setOnFlipListener(null);
						mFeedItem.setLicksNumber(mFeedItem
								.getLicksNumber() + 1);
						mFeedItem.setLiked(true);
						if (mFeedItem.getLikes() == null) {
							mFeedItem.setLikes(new ArrayList<Like>());
						}
						mFeedItem.getLikes().add(new Like(mPreferenceManager.getString("user_nickname",""), mPreferenceManager.getString("uid",""), mPreferenceManager.getString("picture_id",""), mPreferenceManager.getString("country_code",""), null));
						googleAnalyticsSendEvent("Feed",
								"LikeBtn", "post");
						mDataManager
								.facebookAnalyticsSendEvent("like");
						mDataManager.requestLike(mFeedItem);
						mDataManager.playSound(6, 1);
						mLickAdapter = new LickAdapter();
						if (mIsMine && mFeedItem.getLicksNumber() <= 0) {
							likeLo.setVisibility(View.GONE);
						} else {
							likeLo.setVisibility(View.VISIBLE);
							likeGrid.setAdapter(mLickAdapter);
							likeEmpty
									.setVisibility(mFeedItem
											.getLicksNumber() <= 0 && !mIsMine ? View.VISIBLE
											: View.GONE);
							switch (mGender) {
							case 1:
								likeEmpty
										.setText(R.string.be_the_first_one_male);
								break;
							case 2:
								likeEmpty
										.setText(R.string.be_the_first_one_female);
								break;
							case 3:
								likeEmpty
										.setText(R.string.be_the_first_one_non_binary);
								break;
							default:
								break;
							}
							likeOverflow
									.setVisibility(mFeedItem
											.getLicksNumber() > 6 ? View.VISIBLE
											: View.GONE);
							likeOverflow.setText("+"
									+ (mFeedItem.getLicksNumber() - 6));
							likeOverflow
									.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View view) {
											showLickDialog(
													mFeedItem,
													true,
													true);
										}
									});
						}

					}
				}

				@Override
				public void onFlipEnd(FlipImageView view) {
					// At the end of the flip animation the pressed icon replaces the plain one.
					likeBtn.setDrawable(ContextCompat.getDrawable(ExtendedFeedItemActivity.this,
							R.drawable.ic_post_like_pressed));
				}

				@Override
				public void onClick(FlipImageView view) {
				}
			});
		}
		// The types whose share button is enabled. Type 2 with relevance 1 is excluded, which
		// matches the case where onPrepareOptionsMenu hides repost.
		shareBtn.setEnabled(mFeedItem.getMediaType() == 1
				|| mFeedItem.getMediaType() == 11
				|| mFeedItem.getMediaType() == 5
				|| mFeedItem.getMediaType() == 15
				|| mFeedItem.getMediaType() == 3
				|| mFeedItem.getMediaType() == 13
				|| mFeedItem.getMediaType() == 12
				|| (mFeedItem.getMediaType() == 2 && mFeedItem.getRelevance() != 1)
				|| mFeedItem.getMediaType() == 4
				|| mFeedItem.getMediaType() == 14
				|| mFeedItem.getMediaType() == 17
				|| mFeedItem.getMediaType() == 18
				|| mFeedItem.getMediaType() == 8
				|| mFeedItem.getMediaType() == 22
				|| mFeedItem.getMediaType() == 20
				|| mFeedItem.getMediaType() == 21);
		shareBtn.setImageResource(shareBtn.isEnabled() ? R.drawable.ic_post_share
				: R.drawable.ic_post_share_disable);

		likeNumberTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mFeedItem.getLicksNumber() > 0) {
					showLickDialog(mFeedItem, true, true);
					googleAnalyticsSendEvent(
							"Feed", "LikePopup",
							null);
				}
			}
		});
		// These two listeners are empty, so tapping the comment count or icon does nothing.
		commentNumberTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		commentBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		shareBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// For a shared post, the inner post is shared, the same rule that the repost menu
				// item follows.
				if (mFeedItem.getSharedFeedItem() != null) {
					StartSharePostActivity(view, mFeedItem.getSharedFeedItem(), false);
				} else {
					StartSharePostActivity(view, mFeedItem, false);
				}
				googleAnalyticsSendEvent("Feed", "Share", null);
				mDataManager.facebookAnalyticsSendEvent("share");
			}
		});
		shareNumberTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showRepostDialog(mFeedItem);
				googleAnalyticsSendEvent(
						"Feed", "SharePopup",
						null);
			}
		});
	}

    /*
     * Builds the text, shared text, image and video views of an extended feed post and wires
     * their clicks, translation and links.
     */

    private void buildText() {
        TextView text = textLo.findViewById(R.id.feeditem_text);
        TextView translateText = textLo.findViewById(R.id.feeditem_translate_text);

        text.setTypeface(regular);
        translateText.setTypeface(regular);

        // An empty description hides the text block. Otherwise the translated text is shown when
        // the translated flag is set.
        if (TextUtils.isEmpty(mFeedItem.getDescription())) {
            textLo.setVisibility(View.GONE);
        }
        else {
            textLo.setVisibility(View.VISIBLE);

            text.setText(mFeedItem.isTranslated() ? mFeedItem.getTranslatedDescription() : mFeedItem.getDescription());
            text.setTextColor(ContextCompat.getColor(this, mFeedItem.isTranslated() ? R.color.primary :
                    mFeedItem.getMediaType() == 19 ? com.fentenex.core.R.color.white : com.fentenex.core.R.color.dark));
            // Text of more than 40 characters is shown at 17sp, and shorter text at 30sp. A
            // 41-character post is shown small.
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFeedItem.getDescription().length() > 40 ? 17 : 30);

            translateText.setVisibility(!mIsMine && !TextUtils.isEmpty(mFeedItem.getDescription()) ? View.VISIBLE : View.GONE);
            translateText.setText(getString(mFeedItem.isTranslated() ? R.string.see_original : R.string.see_translation));
            translateText.setTextColor(ContextCompat.getColor(this, !mFeedItem.isTranslated() ? com.fentenex.core.R.color.grey5 : R.color.primary));
            translateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    googleAnalyticsSendEvent("Feed", "Translate", "extended post");

                    // The first tap requests a translation and changes nothing locally. The
                    // Translation event then stores the text, sets the flag and rebuilds. Later
                    // taps switch between original and cached translation without another request.
                    if (TextUtils.isEmpty(mFeedItem.getDescription())) return;

                    if (mFeedItem.isTranslated()) {
                        mFeedItem.setTranslated(false);
                        updateHeaderView();
                    } else {
                        if (TextUtils.isEmpty(mFeedItem.getTranslatedDescription()))
                            mDataManager.requestFeedTranslation(mFeedItem.getDescription(), mFeedItem.getId());
                        else {
                            mFeedItem.setTranslated(true);
                            updateHeaderView();
                        }
                    }
                }
            });

            if (mFeedItem.getUserLinks() != null && mFeedItem.getUserLinks().size() > 0) {
                final String body = text.getText().toString();
                SpannableString spannableString = new SpannableString(body);
                int searchFrom = 0;

                // Each nickname is searched for from the end of the previous match, so the
                // mentions are matched in order. For "hi ana and bo" with links [ana, bo], ana
                // spans 3 to 6 and bo 11 to 13. A nickname that is not found is placed at index 0.
                for (final UserLink link : mFeedItem.getUserLinks()) {
                    final String nickmame = link.getNickname();

                    int nameStart = body.indexOf(nickmame, searchFrom) >= 0 ? body.indexOf(nickmame, searchFrom) : 0;
                    int nameEnd = nameStart + nickmame.length() <= body.length() ?
                            nameStart + nickmame.length() : body.length();

                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            googleAnalyticsSendEvent("Feed", "mention", null);

                            Intent intent = new Intent(ExtendedFeedItemActivity.this, mMyUid.equals(link.getUserId()) ?
                                    ProfileMyActivity.class : ProfileActivity.class);
                            intent.putExtra("Profile", new ProfileItem(link.getUserId(), link.getNickname(),
                                    link.getPictureId(), (short) 0, (short) 0, (short) 0,
                                    0, null, link.getCountryCode(), false, false, false, false,
                                    false, null, 0, 0, null, 0,
                                    0, 0, new int[]{}));
                            startActivity(intent);
                        }
                    };

                    spannableString.setSpan(clickableSpan, nameStart, nameEnd, 0);

                    searchFrom = nameEnd;
                }

                text.setText(spannableString);
                text.setMovementMethod(new LinkMovementMethod());
            }

            LinkifyHash.addLinks(text, 1);
            LinkifyHash.addLinks(text, DataManager.mTagMatcher, null);
            // setListener is called on the class, so the listener set last by any builder,
            // including comment rows, handles every hashtag tap.
            LinkifyHash.setListener(new ILinkifyHashListener() {
                @Override
                public void onHashClicked(String hash) {
                    googleAnalyticsSendEvent("Feed", "hashtag", null);
                    Intent intent = new Intent(ExtendedFeedItemActivity.this, MomentActivity.class);
                    intent.putExtra("HashTag", hash);
                    startActivity(intent);
                }
            });

            text.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press copies the shown text, translated or original, to the
                    // clipboard.
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Copied Text", text.getText());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(ExtendedFeedItemActivity.this, getString(R.string.text_copied), Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
        }
    }

    private void buildSharedText(final FeedItem sharedFeedItem, final boolean canBeTranslated) {
        TextView text = sharedTextLo.findViewById(R.id.feeditem_text);
        TextView translateText = sharedTextLo.findViewById(R.id.feeditem_translate_text);

        text.setTypeface(regular);
        translateText.setTypeface(regular);

        if (TextUtils.isEmpty(sharedFeedItem.getDescription())) {
            sharedTextLo.setVisibility(View.GONE);
        }
        else {
            sharedTextLo.setVisibility(View.VISIBLE);

            text.setText(sharedFeedItem.isTranslated() ? sharedFeedItem.getTranslatedDescription() : sharedFeedItem.getDescription());
            text.setTextColor(ContextCompat.getColor(this, sharedFeedItem.isTranslated() ? R.color.primary : com.fentenex.core.R.color.dark));
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sharedFeedItem.getDescription().length() > 40 ? 17 : 30);

            // canBeTranslated comes from the caller as "not my inner post".
            translateText.setVisibility(canBeTranslated && !TextUtils.isEmpty(sharedFeedItem.getDescription()) ?
                    View.VISIBLE : View.GONE);
            translateText.setText(getString(sharedFeedItem.isTranslated() ? R.string.see_original : R.string.see_translation));
            translateText.setTextColor(ContextCompat.getColor(this, !sharedFeedItem.isTranslated() ? com.fentenex.core.R.color.grey5 : R.color.primary));
            translateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    googleAnalyticsSendEvent("Feed", "Translate", "extended post");

                    if (TextUtils.isEmpty(sharedFeedItem.getDescription())) return;

                    // As in buildText, a flag change is followed by a rebuild of the header.
                    if (sharedFeedItem.isTranslated()) {
                        sharedFeedItem.setTranslated(false);
                        updateHeaderView();
                    } else {
                        if (TextUtils.isEmpty(sharedFeedItem.getTranslatedDescription()))
                            mDataManager.requestFeedTranslation(sharedFeedItem.getDescription(), sharedFeedItem.getId());
                        else {
                            sharedFeedItem.setTranslated(true);
                            updateHeaderView();
                        }
                    }
                }
            });

            if (sharedFeedItem.getUserLinks() != null && sharedFeedItem.getUserLinks().size() > 0) {
                final String body = text.getText().toString();
                SpannableString spannableString = new SpannableString(body);
                int searchFrom = 0;

                for (final UserLink link : sharedFeedItem.getUserLinks()) {
                    final String nickmame = link.getNickname();

                    int nameStart = body.indexOf(nickmame, searchFrom) >= 0 ? body.indexOf(nickmame, searchFrom) : 0;
                    int nameEnd = nameStart + nickmame.length() <= body.length() ?
                            nameStart + nickmame.length() : body.length();

                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            googleAnalyticsSendEvent("Feed", "mention", null);

                            Intent intent = new Intent(ExtendedFeedItemActivity.this, mMyUid.equals(link.getUserId()) ?
                                    ProfileMyActivity.class : ProfileActivity.class);
                            intent.putExtra("Profile", new ProfileItem(link.getUserId(), link.getNickname(),
                                    link.getPictureId(), (short) 0, (short) 0, (short) 0,
                                    0, null, link.getCountryCode(), false, false, false, false,
                                    false, null, 0, 0, null, 0,
                                    0, 0, new int[]{}));
                            startActivity(intent);
                        }
                    };

                    spannableString.setSpan(clickableSpan, nameStart, nameEnd, 0);

                    searchFrom = nameEnd;
                }

                text.setText(spannableString);
                text.setMovementMethod(new LinkMovementMethod());
            }

            LinkifyHash.addLinks(text, 1);
            LinkifyHash.addLinks(text, DataManager.mTagMatcher, null);
            LinkifyHash.setListener(new ILinkifyHashListener() {
                @Override
                public void onHashClicked(String hash) {
                    googleAnalyticsSendEvent("Feed", "hashtag", null);
                    Intent intent = new Intent(ExtendedFeedItemActivity.this, MomentActivity.class);
                    intent.putExtra("HashTag", hash);
                    startActivity(intent);
                }
            });

            text.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Copied Text", text.getText());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(ExtendedFeedItemActivity.this, "Text Copied", Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
        }
    }

    private void buildImage(ImageView view, final FeedItem feedItem) {
        // The width is the full screen width, and the height keeps the media's aspect ratio in
        // integer math. A zero width is treated as 1. On a 1080 px screen, 800x600 media gives
        // 1080 * 600 / 800 = 810 px.
        view.setLayoutParams(new LinearLayout.LayoutParams(Resources.getSystem().getDisplayMetrics().widthPixels,
                Resources.getSystem().getDisplayMetrics().widthPixels * feedItem.getMediaHeight() /
                        (feedItem.getMediaWidth() == 0 ? 1 : feedItem.getMediaWidth())));
        view.setImageResource(R.drawable.bg_placeholder_loading);
        GlideApp.with(this)
                .asDrawable()
                .error(R.drawable.bg_placeholder_failed)
                .placeholder(R.drawable.bg_placeholder_loading)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop()
                .transition(DrawableTransitionOptions.withCrossFade())
                .load(mPreferenceManager.getString("s3_user_url", "") + feedItem.getUserId() +
                        getURLRelParam(feedItem.getRelevance()) + feedItem.getMediaUrl() + MoovzBaseActivity.getURLEnding(feedItem, true))
                .into(view);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleAnalyticsSendEvent("Feed", "ImageClicked", null);

                Intent intent = new Intent(ExtendedFeedItemActivity.this, PicturesDisplayActivity.class);

                List<Picture> pictures = new ArrayList<>();
                // The viewer gets a one-picture album carrying this post's id. That id lets the
                // 9307 result find the picture again and copy its like state back.
                pictures.add(new Picture("0", feedItem.getMediaUrl(), feedItem.getId(), feedItem.getDescription(),
                        1, feedItem.getCommentNumber(), feedItem.getLicksNumber(), true,
                        feedItem.isLicked(), feedItem.getTimeCreated(), feedItem.getClassification()));
                Album album = new Album("Post", feedItem.getTimeCreated(), 1, pictures);

                intent.putExtra("Album", album);
                intent.putExtra("UID", feedItem.getUserId());
                intent.putExtra("Rel", "post");

                if (mDataManager.isIntentValid(intent)) {
                    ActivityOptionsCompat options =
                            ActivityOptionsCompat.makeScaleUpAnimation(v, 0,
                                    0, v.getWidth(), v.getHeight());

                    ActivityCompat.startActivityForResult(ExtendedFeedItemActivity.this, intent, 9307, options.toBundle());
                }
            }
        });
    }

    private void buildVideo() {
        View view = View.inflate(this, R.layout.item_feed_video_extended, centerLo);

        final ImageView feedImage = view.findViewById(R.id.feeditem_image);
        final ImageView overlayImage = view.findViewById(R.id.feeditem_image_overlay);
        final ScalableVideoView video = view.findViewById(R.id.feeditem_video);
        final CircularProgressBar videoProgressBar = view.findViewById(R.id.feeditem_image_overlay_progressbar);
        // The video URL uses the same prefix as the thumbnail but always ends in ".mp4".
        final Uri movieurl = Uri.parse(mPreferenceManager.getString("s3_user_url", "") +
                mFeedItem.getUserId() + getURLRelParam(mFeedItem.getRelevance()) + mFeedItem.getMediaUrl() + ".mp4");

        FrameLayout.LayoutParams params;

        // calcRatio picks the box: case 1 is 1.3 times as tall as the screen width, case 3 is 0.75
        // times, and anything else is square. On a 1080 px screen that gives 1404, 810 and 1080 px
        // tall.
        switch (calcRatio(mFeedItem.getMediaWidth(), mFeedItem.getMediaHeight())) {
            case 1:
                params = new FrameLayout.LayoutParams(Resources.getSystem().getDisplayMetrics().widthPixels,
                        (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 1.3));
                feedImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                break;
            case 3:
                params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.75));
                feedImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                break;
            default:
                params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        Resources.getSystem().getDisplayMetrics().widthPixels);
                feedImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                break;
        }

        // Inline playback is muted and looping and starts once the player is prepared, when the
        // spinner is hidden. If setting the source fails, the spinner stays.
        if (canPlayVideo) {
            video.setVisibility(View.VISIBLE);
            feedImage.setVisibility(View.GONE);
            overlayImage.setVisibility(View.GONE);
            video.setLayoutParams(params);

            try {
                video.setDataSource(this, movieurl);
                video.prepareAsync(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        video.setLooping(true);
                        video.setVolume(0, 0);
                        video.start();

                        videoProgressBar.setVisibility(View.GONE);
                    }
                });
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        else {
            // Without inline playback, the thumbnail and play overlay are shown instead, and the
            // spinner is hidden at once.
            video.setVisibility(View.GONE);
            feedImage.setVisibility(View.VISIBLE);
            overlayImage.setVisibility(View.VISIBLE);
            feedImage.setLayoutParams(params);
            feedImage.setImageResource(R.drawable.bg_placeholder_loading);

            GlideApp.with(this)
                    .asDrawable()
                    .error(R.drawable.bg_placeholder_failed)
                    .placeholder(R.drawable.bg_placeholder_loading)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .load(mPreferenceManager.getString("s3_user_url", "") + mFeedItem.getUserId() +
                            getURLRelParam(mFeedItem.getRelevance()) + mFeedItem.getMediaUrl() +
                            MoovzBaseActivity.getURLEnding(mFeedItem, true))
                    .into(feedImage);

            videoProgressBar.setVisibility(View.GONE);
        }

        // Tapping anywhere in the center opens the full player and raises the local view count.
        centerLo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                googleAnalyticsSendEvent("Feed", "VideoClicked", null);

                mFeedItem.setViewsNumber(mFeedItem.getViewsNumber() + 1);

                Intent intent = new Intent(ExtendedFeedItemActivity.this, VideoAdsActivity.class);
                intent.putExtra("VideoUrl", movieurl.toString());
                intent.putExtra("MediaId", mFeedItem.getMediaUrl());
                intent.putExtra("FeedItemId", mFeedItem.getId());
                intent.putExtra("IsLive", false);
                intent.putExtra("Type", 1);
                intent.putExtra("Origin", "Post");
                startActivity(intent);
            }
        });
    }


    private void buildSharedVideo(final FeedItem sharedFeedItem){

        final View view = View.inflate(this, R.layout.item_feed_video_extended, sharedCenterLo);

        final ImageView image = view.findViewById(R.id.feeditem_image);
        final ImageView imageOverlay = view.findViewById(R.id.feeditem_image_overlay);
        final ScalableVideoView video = view.findViewById(R.id.feeditem_video);
        final CircularProgressBar videoProgressBar = view.findViewById(R.id.feeditem_image_overlay_progressbar);

        Uri movieurl = Uri.parse((MoovzBaseActivity.mPreferenceManager.getString("s3_user_url", "")
                + sharedFeedItem.getUserId() + MoovzBaseActivity.getURLRelParam(sharedFeedItem.getRelevance()) + sharedFeedItem.getMediaUrl() + ".mp4"));

        FrameLayout.LayoutParams lp;


        int ratio = calcRatio(sharedFeedItem.getMediaWidth(), sharedFeedItem.getMediaHeight());
        switch(ratio) {
            case 1: //portrait, use fixed ratio
                lp = new FrameLayout.LayoutParams(Resources.getSystem().getDisplayMetrics().widthPixels, (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 1.3));
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                break;
            case 3: //landscape, use fixed ratio
                lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.75));
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                break;
            default: //square
                lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Resources.getSystem().getDisplayMetrics().widthPixels);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                break;
        }

        if (canPlayVideo) {
            video.setVisibility(View.VISIBLE);
            image.setVisibility(View.GONE);
            imageOverlay.setVisibility(View.GONE);
            video.setLayoutParams(lp);

            try {
                video.setDataSource(this, movieurl);
                video.prepareAsync(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        video.setLooping(true);
                        video.setVolume(0, 0);
                        video.start();
                        videoProgressBar.setVisibility(View.GONE);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            video.setVisibility(View.GONE);
            image.setVisibility(View.VISIBLE);
            imageOverlay.setVisibility(View.VISIBLE);
            image.setLayoutParams(lp);
            image.setImageResource(R.drawable.bg_placeholder_loading);

            GlideApp
                    .with(this)
                    .asDrawable()
                    .error(R.drawable.bg_placeholder_failed)
                    .placeholder(R.drawable.bg_placeholder_loading)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .load(mPreferenceManager.getString("s3_user_url", "") + sharedFeedItem.getUserId() + MoovzBaseActivity.getURLRelParam(sharedFeedItem.getRelevance()) + sharedFeedItem.getMediaUrl() + MoovzBaseActivity.getURLEnding(sharedFeedItem, true))
                    .into(image);
            videoProgressBar.setVisibility(View.GONE);
        }

        // The listener goes on the outer center, so the whole center area plays the inner video.
        // The player gets the outer post's id with the inner post's media.
        centerLo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                googleAnalyticsSendEvent("Feed", "VideoClicked", null);
                sharedFeedItem.setViewsNumber(sharedFeedItem.getViewsNumber() + 1);
                Intent intent = new Intent(ExtendedFeedItemActivity.this, VideoAdsActivity.class);
                intent.putExtra("VideoUrl", movieurl.toString());
                intent.putExtra("MediaId", sharedFeedItem.getMediaUrl());
                intent.putExtra("FeedItemId", mFeedItem.getId());
                intent.putExtra("IsLive", false);
                intent.putExtra("Type", 1);
                intent.putExtra("Origin", "Post");
                startActivity(intent);
            }
        });
    }

    private void buildUrl(){
        View view = View.inflate(this, R.layout.item_feed_url, centerLo);

        FrameLayout.LayoutParams lp;
        ImageView image = view.findViewById(R.id.feeditem_image);
        ImageView imageOverlay = view.findViewById(R.id.feeditem_image_overlay);

        ImageView iconImage = view.findViewById(R.id.feeditem_image_url_icon);
        TextView text = view.findViewById(R.id.feeditem_text);
        TextView textUrl = view.findViewById(R.id.feeditem_text_url);

        text.setTypeface(regular);
        textUrl.setTypeface(regular);

        // The preview image appears only when there is a user id and a media id. Type 3 uses the
        // taller size and shows the play overlay.
        if (!TextUtils.isEmpty(mFeedItem.getUserId()) && !TextUtils.isEmpty(mFeedItem.getMediaUrl())) {
            image.setVisibility(View.VISIBLE);
            lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (getResources().getDimension(mFeedItem.getMediaType() == 3? R.dimen.attachment_youtube_height : R.dimen.attachment_url_height)));
            image.setLayoutParams(lp);


            String url = mPreferenceManager.getString("s3_user_url", "")
                    + mFeedItem.getUserId()
                    + MoovzBaseActivity.getURLRelParam(mFeedItem.getRelevance())
                    + mFeedItem.getMediaUrl()
                    + MoovzBaseActivity.getURLEnding(mFeedItem, true);

            GlideApp
                    .with(this)
                    .asDrawable()
                    .error(R.drawable.bg_placeholder_failed)
                    .placeholder(R.drawable.bg_placeholder_loading)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .load(url)
                    .into(image);

            imageOverlay.setVisibility(mFeedItem.getMediaType() == 3? View.VISIBLE : View.GONE);
        } else {
            image.setVisibility(View.GONE);
            imageOverlay.setVisibility(View.GONE);
        }

        iconImage.setImageResource(mFeedItem.getMediaType() == 3? R.drawable.ic_post_youtube_logo : R.drawable.ic_post_link);
        text.setText(mFeedItem.getMediaTitle());
        textUrl.setText(mDataManager.getBaseUrl(mFeedItem.getUrl()), TextView.BufferType.SPANNABLE);

        centerLo.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Type 3 links open YoutubeVideoActivity and other links open a VIEW
                        // intent. isIntentValid is checked before either start.
                        if (mFeedItem.getMediaType() == 3) {
                            googleAnalyticsSendEvent("Feed", "YoutubeClicked", null);
                            Intent intent = new Intent(ExtendedFeedItemActivity.this, YoutubeVideoActivity.class);
                            intent.putExtra("Url", mFeedItem.getUrl());
                            if (mDataManager.isIntentValid(intent)) startActivity(intent);
                        } else {
                            googleAnalyticsSendEvent("Feed", "LinkClicked", null);
                            Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(mFeedItem.getUrl()));
                            if (mDataManager.isIntentValid(viewIntent)) startActivity(viewIntent);
                        }
                    }
                });
    }

    private void buildSharedUrl(final FeedItem sharedFeedItem){
        View view = View.inflate(this, R.layout.item_feed_url, sharedCenterLo);

        FrameLayout.LayoutParams lp;
        ImageView image = view.findViewById(R.id.feeditem_image);
        ImageView imageOverlay = view.findViewById(R.id.feeditem_image_overlay);

        ImageView iconImage = view.findViewById(R.id.feeditem_image_url_icon);
        TextView text = view.findViewById(R.id.feeditem_text);
        TextView textUrl = view.findViewById(R.id.feeditem_text_url);

        text.setTypeface(regular);
        textUrl.setTypeface(regular);

        if (!TextUtils.isEmpty(sharedFeedItem.getUserId()) && !TextUtils.isEmpty(sharedFeedItem.getMediaUrl())) {
            image.setVisibility(View.VISIBLE);
            lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (getResources().getDimension(sharedFeedItem.getMediaType() == 3? R.dimen.attachment_youtube_height : R.dimen.attachment_url_height)));
            image.setLayoutParams(lp);


            String url = mPreferenceManager.getString("s3_user_url", "")
                    + sharedFeedItem.getUserId()
                    + MoovzBaseActivity.getURLRelParam(sharedFeedItem.getRelevance())
                    + sharedFeedItem.getMediaUrl()
                    + MoovzBaseActivity.getURLEnding(sharedFeedItem, true);

            GlideApp
                    .with(this)
                    .asDrawable()
                    .error(R.drawable.bg_placeholder_failed)
                    .placeholder(R.drawable.bg_placeholder_loading)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .load(url)
                    .into(image);

            imageOverlay.setVisibility(sharedFeedItem.getMediaType() == 3? View.VISIBLE : View.GONE);
        } else {
            image.setVisibility(View.GONE);
            imageOverlay.setVisibility(View.GONE);
        }

        iconImage.setImageResource(sharedFeedItem.getMediaType() == 3? R.drawable.ic_post_youtube_logo : R.drawable.ic_post_link);
        text.setText(sharedFeedItem.getMediaTitle());
        textUrl.setText(mDataManager.getBaseUrl(sharedFeedItem.getUrl()), TextView.BufferType.SPANNABLE);

        // As in buildSharedVideo, the listener is on the outer center.
        centerLo.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (sharedFeedItem.getMediaType() == 3) {
                            googleAnalyticsSendEvent("Feed", "YoutubeClicked", null);
                            Intent intent = new Intent(ExtendedFeedItemActivity.this, YoutubeVideoActivity.class);
                            intent.putExtra("Url", sharedFeedItem.getUrl());
                            if (mDataManager.isIntentValid(intent)) startActivity(intent);
                        } else {
                            googleAnalyticsSendEvent("Feed", "LinkClicked", null);
                            Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(sharedFeedItem.getUrl()));
                            if (mDataManager.isIntentValid(viewIntent)) startActivity(viewIntent);
                        }
                    }
                });
    }

    private void buildWelcome() {
        View view = View.inflate(this, R.layout.item_feed_welcome, centerLo);

        TextView name = view.findViewById(R.id.feeditem_name);
        ImageView nameIcon = view.findViewById(R.id.feeditem_name_icon);
        TextView text = view.findViewById(R.id.feeditem_text);
        TextView textSecondary = view.findViewById(R.id.feeditem_text_secondary);
        TextView time = view.findViewById(R.id.feeditem_time);
        TextView distance = view.findViewById(R.id.feeditem_distance);
        final ImageView userImage = view.findViewById(R.id.feeditem_user_image);
        ImageView flag = view.findViewById(R.id.feeditem_flag);
        final ImageButton follow = view.findViewById(R.id.feeditem_follow);
        ImageButton chat = view.findViewById(R.id.feeditem_chat);
        ImageButton menu = view.findViewById(R.id.feeditem_menu);

        name.setTypeface(regular);
        text.setTypeface(regular);
        time.setTypeface(regular);
        textSecondary.setTypeface(ublack);
        distance.setTypeface(regular);

        // The welcome card takes its own name, time, follow and chat controls, since
        // updateHeaderView hides the shared top and text for this type.
        view.setBackgroundColor(ContextCompat.getColor(this, com.fentenex.core.R.color.white));
        menu.setVisibility(View.INVISIBLE);
        distance.setVisibility(View.GONE);

        name.setText(mFeedItem.getUserName());
        if (mFeedItem.isVerified()) {
            nameIcon.setVisibility(View.VISIBLE);
            nameIcon.setImageResource(R.drawable.icon_verified);
        }
        else if (mFeedItem.isInfluencer()) {
            nameIcon.setVisibility(View.VISIBLE);
            nameIcon.setImageResource(R.drawable.icon_influencer);
        } else {
            nameIcon.setVisibility(View.GONE);
        }

        nameIcon.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        googleAnalyticsSendEvent("Feed", "verified", null);
                        if (mFeedItem.isVerified()) {
                            showGeneralDialog(getString(R.string.verified_account_for_well_known), getString(R.string.authentic_accounts),
                                    "OK", null,
                                    null, null, false);
                        } else if (mFeedItem.isInfluencer()) {
                            showGeneralDialog(getString(R.string.verified_account_for_influencers), getString(R.string.authentic_accounts),
                                    "OK", null,
                                    null, null, false);
                        }
                    }});

        timeString = mFeedItem.isEdited()? mFeedItem.getTimeEdited() : mFeedItem.getTimeCreated();
        if (!TextUtils.isEmpty(timeString)) {
            long temp = DataManager.FORMATTERX.parseLocalDateTime(timeString).toDate().getTime();
            if ((System.currentTimeMillis() - (temp + TimeZone.getDefault().getOffset(temp))) > 60 * 1000) {
                time.setText(DateUtils.getRelativeTimeSpanString(temp + TimeZone.getDefault().getOffset(temp)));
            } else {
                time.setText(getString(R.string.now));
            }
        }

        // Chat opens a conversation with the post's author, built from the author fields of the
        // post.
        chat.setVisibility(mIsMine? View.GONE : View.VISIBLE); //hide chat button if its my post
        chat.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(ExtendedFeedItemActivity.this, ChatActivity.class);
                ConversationItem conversationItem = new ConversationItem(
                        null,
                        null,
                        null,
                        mFeedItem.getUserId(),
                        mFeedItem.getPictureId(),
                        mFeedItem.getUserName(),
                        mFeedItem.getCountryCode(),
                        0,
                        false,
                        null,
                        null
                );
                i.putExtra("ConversationItem", conversationItem);
                ActivityOptionsCompat options = ActivityOptionsCompat.
                        makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                ActivityCompat.startActivity(ExtendedFeedItemActivity.this, i, options.toBundle());
            }});

        // This follow is an image button with no text, so only its enabled state shows whether the
        // author is followed.
        if (mFeedItem.isPinned() && !mIsMine) {
            follow.setVisibility(View.VISIBLE);
            follow.setEnabled(!mFeedItem.isFavorite());
            follow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    googleAnalyticsSendEvent("Feed", "Follow", "post");
                    mDataManager.facebookAnalyticsSendEvent("Follow-Feed");
                    mFeedItem.setFavorite(true);
                    follow.setEnabled(!mFeedItem.isFavorite());
                    mDataManager.requestProfileFollow(mFeedItem.getUserId(), 0, mFeedItem.getClassification());
                    mDataManager.playSound(5, 1);
                }});
        } else {
            follow.setVisibility(View.GONE);
            follow.setOnClickListener(null);
        }

        name.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                userImage.performClick();
            }});

        // The welcome card uses the larger "_r160.png" profile image.
        addProfileImage(userImage, flag, mFeedItem, "_r160.png");
    }


    private void buildSharedWelcome(final FeedItem feedItem) {
        View inflate = View.inflate(this, R.layout.item_feed_welcome, sharedCenterLo);
        TextView name = (TextView) inflate.findViewById(R.id.feeditem_name);
        ImageView nameIcon = (ImageView) inflate.findViewById(R.id.feeditem_name_icon);
        TextView text = (TextView) inflate.findViewById(R.id.feeditem_text);
        TextView textBelow = (TextView) inflate.findViewById(R.id.feeditem_text_secondary);
        TextView time = (TextView) inflate.findViewById(R.id.feeditem_time);
        TextView distance = (TextView) inflate.findViewById(R.id.feeditem_distance);
        ImageView picture = (ImageView) inflate.findViewById(R.id.feeditem_user_image);
        ImageView flag = (ImageView) inflate.findViewById(R.id.feeditem_flag);
        ImageButton follow = (ImageButton) inflate.findViewById(R.id.feeditem_follow);
        ImageButton message = (ImageButton) inflate.findViewById(R.id.feeditem_chat);
        ImageButton options = (ImageButton) inflate.findViewById(R.id.feeditem_menu);

        name.setTypeface(regular);
        text.setTypeface(regular);
        textBelow.setTypeface(ublack);
        distance.setTypeface(regular);

        inflate.setBackgroundColor(ContextCompat.getColor(this, com.fentenex.core.R.color.white));
        options.setVisibility(View.INVISIBLE);
        distance.setVisibility(View.GONE);
        name.setText(feedItem.getUserName());
        if (feedItem.isVerified()) {
            nameIcon.setVisibility(View.VISIBLE);
            nameIcon.setImageResource(R.drawable.icon_verified);
        }
        else if (feedItem.isInfluencer()) {
            nameIcon.setVisibility(View.VISIBLE);
            nameIcon.setImageResource(R.drawable.icon_influencer);
        }
        else {
            nameIcon.setVisibility(View.GONE);
        }
        nameIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                googleAnalyticsSendEvent("Feed", "verified", null);
                if (feedItem.isVerified()) {
                    showGeneralDialog(getString(R.string.verified_account_for_well_known), getString(R.string.authentic_accounts), "OK", null, null, null, false);
                }
                else if (feedItem.isInfluencer()) {
                    showGeneralDialog(getString(R.string.verified_account_for_influencers), getString(R.string.authentic_accounts), "OK", null, null, null, false);
                }
            }
        });
        // This reads the feedItem parameter, so the time shown comes from the shared item.
        timeString = feedItem.isEdited() ? feedItem.getTimeEdited() : feedItem.getTimeCreated();
        if (!TextUtils.isEmpty(timeString)) {
            long millisCreated = DataManager.FORMATTERX.parseLocalDateTime(timeString).toDate().getTime();
            long currentTime = System.currentTimeMillis();
            long millisUtc = (millisCreated + TimeZone.getDefault().getOffset(millisCreated)); // this is to compensate for utc time
            long delta = currentTime - millisUtc;
            if (delta > 60 * 1000) {
                // After this addition millisCreated equals millisUtc, the stored time read as UTC.
                millisCreated += TimeZone.getDefault().getOffset(millisCreated);
                time.setText(DateUtils.getRelativeTimeSpanString(millisCreated));
            }
            else {
                time.setText(getString(R.string.now));
            }
        }
        // The inner welcome card never offers chat or follow.
        message.setVisibility(View.GONE);
        follow.setVisibility(View.GONE);

        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                picture.performClick();
            }
        });
        addProfileImage(picture, flag, feedItem, "_r80.png");
    }

    private void buildBirthday() {
        View inflate = View.inflate(this, R.layout.item_feed_birthday, centerLo);
        TextView text = (TextView) inflate.findViewById(R.id.feeditem_text);
        TextView textBelow = (TextView) inflate.findViewById(R.id.feeditem_text_secondary);
        TextView time = (TextView) inflate.findViewById(R.id.feeditem_time);
        TextView distance = (TextView) inflate.findViewById(R.id.feeditem_distance);
        ImageView picture = (ImageView) inflate.findViewById(R.id.feeditem_user_image);
        ImageView flag = (ImageView) inflate.findViewById(R.id.feeditem_flag);
        ImageView birthdayGif = (ImageView) inflate.findViewById(R.id.feeditem_birthday_gif);

        text.setTypeface(regular);
        textBelow.setTypeface(regular);
        time.setTypeface(regular);
        distance.setTypeface(regular);

        // The animated image is loaded as a gif from a drawable resource.
        GlideApp.with(this).asGif().load(R.drawable.bg_birthday_animition).into(birthdayGif);
        distance.setVisibility(View.GONE);
        inflate.setBackgroundColor(ContextCompat.getColor(this, com.fentenex.core.R.color.white));
        addProfileImage(picture, flag, mFeedItem, "_r160.png");
        text.setText(String.format(getString(R.string.its_username_birthday), mFeedItem.getUserName()));

        // Gender defaults to 1 when the key is missing or not a number, and each of 1, 2 and 3
        // picks its own wish text.
        int gender = 1;
        if (mFeedItem.getxData() != null && mFeedItem.getxData().containsKey("gender") && mFeedItem.getxData().get("gender") != null) {
            try {
                gender = Integer.parseInt((String) mFeedItem.getxData().get("gender"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        switch (gender) {
            case 1:
                textBelow.setText(getString(R.string.wish_him));
                break;
            case 2:
                textBelow.setText(getString(R.string.wish_her));
                break;
            case 3:
                textBelow.setText(getString(R.string.wish_them));
                break;
        }

        if (!TextUtils.isEmpty(mFeedItem.getBirthdate())) {
            try {
                // The birthdate is shown as month and day only, formatted with the device's
                // default locale. If parsing fails, the time keeps its layout text.
                Date date = DataManager.FORMATTER.parse(mFeedItem.getBirthdate());
                time.setText(new SimpleDateFormat("MMM dd").format(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    private void buildSharedBirthday(final FeedItem feedItem) {
        View inflate = View.inflate(this, R.layout.item_feed_birthday, sharedCenterLo);
        TextView text = (TextView) inflate.findViewById(R.id.feeditem_text);
        TextView textBelow = (TextView) inflate.findViewById(R.id.feeditem_text_secondary);
        TextView time = (TextView) inflate.findViewById(R.id.feeditem_time);
        TextView distance = (TextView) inflate.findViewById(R.id.feeditem_distance);
        ImageView picture = (ImageView) inflate.findViewById(R.id.feeditem_user_image);
        ImageView flag = (ImageView) inflate.findViewById(R.id.feeditem_flag);
        ImageView birthdayGif = (ImageView) inflate.findViewById(R.id.feeditem_birthday_gif);

        text.setTypeface(regular);
        textBelow.setTypeface(regular);
        time.setTypeface(regular);
        distance.setTypeface(regular);

        GlideApp.with(this).asGif().load(R.drawable.bg_birthday_animition).into(birthdayGif);
        distance.setVisibility(View.GONE);
        inflate.setBackgroundColor(ContextCompat.getColor(this, com.fentenex.core.R.color.white));
        addProfileImage(picture, flag, feedItem, "_r160.png");
        text.setText(String.format(getString(R.string.its_username_birthday), feedItem.getUserName()));

        int gender = 1;
        if (feedItem.getxData() != null && feedItem.getxData().containsKey("gender") && feedItem.getxData().get("gender") != null) {
            try {
                gender = Integer.parseInt((String) feedItem.getxData().get("gender"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        switch (gender) {
            case 1:
                textBelow.setText(getString(R.string.wish_him));
                break;
            case 2:
                textBelow.setText(getString(R.string.wish_her));
                break;
            case 3:
                textBelow.setText(getString(R.string.wish_them));
                break;
        }

        if (!TextUtils.isEmpty(feedItem.getBirthdate())) {
            try {
                Date date = DataManager.FORMATTERUTC.parse(feedItem.getBirthdate());
                time.setText(new SimpleDateFormat("MMM dd").format(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    private void buildQuiz() {
        View inflate = View.inflate(this, R.layout.item_feed_quiz, centerLo);
        ImageView image = (ImageView) inflate.findViewById(R.id.feeditem_image);
        RecyclerView recyclerView = (RecyclerView) inflate.findViewById(R.id.feeditem_quiz_recyclerview);
        TextView quizText = (TextView) inflate.findViewById(R.id.feeditem_quiz_text);

        quizText.setTypeface(regular);

        // A vote can be sent once. The local voted flag is set right after the request, so further
        // taps do nothing. updateHeaderView calls this method only when quiz data exists.
        QuizAnswerAdapter mAdapter = new QuizAnswerAdapter(mFeedItem.getQuizXtraData(), mFeedItem.getUserId(), new QuizAnswerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (!mFeedItem.getQuizXtraData().isVoted()) {
                    googleAnalyticsSendEvent("Quiz", mFeedItem.getId(), String.valueOf(position));
                    mDataManager.requestQuizVote(mFeedItem, position);
                    mFeedItem.getQuizXtraData().setVoted(true);
                }
            }
        });
        // Exactly three answers give three columns, and any other count gives two.
        StaggeredGridLayoutManager mLayoutManager = new StaggeredGridLayoutManager(mFeedItem.getQuizXtraData() == null || mFeedItem.getQuizXtraData().getAnswers() == null || mFeedItem.getQuizXtraData().getAnswers().length != 3 ? 2 : 3 , StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(mAdapter);

        if (!TextUtils.isEmpty(mFeedItem.getUserId()) && !TextUtils.isEmpty(mFeedItem.getMediaUrl())) {
            image.setVisibility(View.VISIBLE);
            GlideApp.with(this)
                    .asDrawable()
                    .error(R.drawable.bg_placeholder_failed)
                    .placeholder(R.drawable.bg_placeholder_loading)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop().transition(DrawableTransitionOptions.withCrossFade())
                    .load(mPreferenceManager.getString("s3_user_url", "") + mFeedItem.getUserId() + getURLRelParam(mFeedItem.getRelevance()) + mFeedItem.getMediaUrl() + getURLEnding(mFeedItem, true))
                    .into(image);
        }
        else {
            image.setVisibility(View.GONE);
        }

        // Above 99 votes, the formatted text shows the total minus one, so 150 votes shows 149.
        // Otherwise a thank-you text is shown. Either way it is visible only after voting or once
        // the quiz has expired.
        quizText.setText(mFeedItem.getQuizXtraData().getTotalVotes() > 99 ? String.format(getString(mFeedItem.getQuizXtraData().isExpired() ? R.string.the_voting_is_over : R.string.you_and_x_have_voted), (mFeedItem.getQuizXtraData().getTotalVotes()- 1)) : getString(mFeedItem.getQuizXtraData().isExpired() ? R.string.the_voting_is_over_thank_to_all : R.string.thanks_for_voting));
        quizText.setVisibility(mFeedItem.getQuizXtraData().isVoted() || mFeedItem.getQuizXtraData().isExpired() ? View.VISIBLE : View.GONE);
    }

    private void buildGroupInvite() {
        View inflate = View.inflate(this, R.layout.item_feed_group_expose, centerLo);
        TextView text = (TextView) inflate.findViewById(R.id.feeditem_text);
        ImageView picture = (ImageView) inflate.findViewById(R.id.feeditem_image);
        TextView averageRank = (TextView) inflate.findViewById(R.id.feeditem_image_overlay);
        Button join = (Button) inflate.findViewById(R.id.feeditem_join);

        text.setTypeface(bold);
        join.setTypeface(regular);

        if (mFeedItem.getGroupInfo() != null) {
            text.setText(mFeedItem.getGroupInfo().getGroupName());
            if (!TextUtils.isEmpty(mFeedItem.getGroupInfo().getGroupId()) && !TextUtils.isEmpty(mFeedItem.getGroupInfo().getImageUrl())) {
                GlideApp.with(this)
                        .asDrawable()
                        .error(R.drawable.ic_profileimage_feed)
                        .placeholder(R.drawable.ic_profileimage_feed)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop().transition(DrawableTransitionOptions.withCrossFade())
                        .load(mPreferenceManager.getString("s3_user_url", "") + getURLRelParam(4) + mFeedItem.getGroupInfo().getGroupId() + "/" + mFeedItem.getGroupInfo().getImageUrl() + ".jpg")
                        .into(picture);
            }
            else {
                picture.setImageResource(R.drawable.bg_info_group);
            }
            // A pending join request tints the picture, shows the overlay and disables the button
            // with "request sent". Tapping join records the request locally, and that state
            // appears on the next rebuild.
            if (mFeedItem.getGroupInfo().isAskedToJoin()) {
                picture.setColorFilter(ContextCompat.getColor(this, R.color.primary), PorterDuff.Mode.MULTIPLY);
                averageRank.setVisibility(View.VISIBLE);
                join.setEnabled(false);
                join.setText(getString(R.string.you_sent_request));
            }
            else {
                picture.clearColorFilter();
                averageRank.setVisibility(View.GONE);
                join.setEnabled(true);
                join.setText(getString(R.string.join_group));
            }
            // The author of the post is not offered the join button.
            join.setVisibility(mIsMine ? View.GONE : View.VISIBLE);
            join.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDataManager.requestGroupJoin(mFeedItem.getGroupInfo().getGroupId(), mFeedItem.getId());
                    mFeedItem.getGroupInfo().setAskedToJoin(true);
                }
            });
        }
    }

    private void buildSharedGroupInvite(final FeedItem feedItem, boolean mIsMineThisFeedItem) {
        View inflate = View.inflate(this, R.layout.item_feed_group_expose, sharedCenterLo);
        TextView text = (TextView) inflate.findViewById(R.id.feeditem_text);
        ImageView picture = (ImageView) inflate.findViewById(R.id.feeditem_image);
        TextView averageRank = (TextView) inflate.findViewById(R.id.feeditem_image_overlay);
        Button join = (Button) inflate.findViewById(R.id.feeditem_join);

        text.setTypeface(bold);
        join.setTypeface(regular);

        if (feedItem.getGroupInfo() != null) {
            text.setText(feedItem.getGroupInfo().getGroupName());
            if (!TextUtils.isEmpty(feedItem.getGroupInfo().getGroupId()) && !TextUtils.isEmpty(feedItem.getGroupInfo().getImageUrl())) {
                GlideApp.with(this)
                        .asDrawable()
                        .error(R.drawable.ic_profileimage_feed)
                        .placeholder(R.drawable.ic_profileimage_feed)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .circleCrop().transition(DrawableTransitionOptions.withCrossFade())
                        .load(mPreferenceManager.getString("s3_user_url", "") + getURLRelParam(4) + feedItem.getGroupInfo().getGroupId() + "/" + feedItem.getGroupInfo().getImageUrl() + ".jpg")
                        .into(picture);
            }
            else {
                picture.setImageResource(R.drawable.bg_info_group);
            }
            if (feedItem.getGroupInfo().isAskedToJoin()) {
                picture.setColorFilter(ContextCompat.getColor(this, com.fentenex.core.R.color.dark), PorterDuff.Mode.MULTIPLY);
                averageRank.setVisibility(View.VISIBLE);
                join.setEnabled(false);
                join.setText(getString(R.string.you_sent_request));
            }
            else {
                picture.clearColorFilter();
                averageRank.setVisibility(View.GONE);
                join.setEnabled(true);
                join.setText(getString(R.string.join_group));
            }
            // The owner check comes from the caller for the inner post, not from mIsMine.
            join.setVisibility(mIsMineThisFeedItem ? View.GONE : View.VISIBLE);
            join.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDataManager.requestGroupJoin(feedItem.getGroupInfo().getGroupId(), feedItem.getId());
                    feedItem.getGroupInfo().setAskedToJoin(true);
                }
            });
        }
    }

	private void addProfileImage(final ImageView userImage, ImageView flag, final FeedItem feedItem, String size)
	{
		// The flag drawable is looked up by lowercase country code. When no resource has that
		// name, the id is 0 and the fallback drawable is used.
		int flagId = getResources().getIdentifier("drawable/" + feedItem.getCountryCodeLower(), null, this.getPackageName());
		flag.setImageResource(flagId > 0 ? flagId : R.drawable.lgbt);

		// A missing picture id, or the literal text "null", shows the default avatar instead of
		// loading an image.
		if(!TextUtils.isEmpty(feedItem.getUserId()) && !TextUtils.isEmpty(feedItem.getPictureId()) && !feedItem.getPictureId().equalsIgnoreCase("null"))
		{
			GlideApp.with(this)
					.asDrawable()
					.error(R.drawable.ic_profileimage_feed)
					.placeholder(R.drawable.ic_profileimage_feed)
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.circleCrop()
					.transition(DrawableTransitionOptions.withCrossFade())
					.load(mPreferenceManager.getString("s3_user_url", "") + feedItem.getUserId() + "/profile/" + feedItem.getPictureId() + size)
					.into(userImage);
		}
		else
		{
			userImage.setImageResource(R.drawable.ic_profileimage_feed);
		}

		userImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the user's own profile screen for their own posts, and the other-profile
				// screen for anyone else.
				Intent intent = new Intent(ExtendedFeedItemActivity.this, feedItem.getUserId().equals(mMyUid) ? ProfileMyActivity.class : ProfileActivity.class);
				intent.putExtra("FeedItem", feedItem);
				ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0,
						view.getWidth(), view.getHeight());
				ActivityCompat.startActivity(ExtendedFeedItemActivity.this, intent, options.toBundle());
			}
		});
	}

	private void startGalleryVideo(){
		// The request code is stored before the chooser starts so it survives recreation. The
		// returned path is also stored for reinitialize.
		chooserType = 295;
		videoChooserManager = new VideoChooserManager(this, 295, true);
		videoChooserManager.clearOldFiles();

		videoChooserManager.setVideoChooserListener(videoChooserListener);
		try {
			// choose returns a path that is kept in mFilePath. The listener later replaces it with
			// the final path, or clears it on failure.
			mFilePath = videoChooserManager.choose();

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startGalleryPhoto(){
		chooserType = 291;
		imageChooserManager = new ImageChooserManager(this, 291, false);
		imageChooserManager.clearOldFiles();

		imageChooserManager.setImageChooserListener(imageChooserListener);
		try {
			mFilePath = imageChooserManager.choose();

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startCameraVideo(){
		chooserType = 292;
		videoChooserManager = new VideoChooserManager(this, 292, true);

		videoChooserManager.setVideoChooserListener(videoChooserListener);
		try {
			mFilePath = videoChooserManager.choose();

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startCameraPhoto(){
		chooserType = 294;
		imageChooserManager = new ImageChooserManager(this, 294, false);

		imageChooserManager.setImageChooserListener(imageChooserListener);
		try {
			mFilePath = imageChooserManager.choose();

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds a chooser lost when the activity was recreated, using the saved code and path, so
	 * that submit can finish the original request.
	 */
	private void reinitializeImageChooser(){
		imageChooserManager = new ImageChooserManager(this,
				chooserType, false);
		imageChooserManager.setImageChooserListener(imageChooserListener);
		imageChooserManager.reinitialize(mFilePath);
	}

	private void reinitializeVideoChooser(){
		videoChooserManager = new VideoChooserManager(this,
				chooserType, true);
		videoChooserManager.setVideoChooserListener(videoChooserListener);
		videoChooserManager.reinitialize(mFilePath);
	}

	/**
	 * Switches to the main thread because some callers arrive on the event's posting thread. The
	 * attachment is kept so the user can press send again.
	 */
	private void handleUploadError(final String error) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showShutterMessage(getString(R.string.an_error_occurred),
						error, 0, 0, null, null, null);
				mCommentSend.setEnabled(true);
				mAttachmentProgressBar.setVisibility(View.GONE);
			}
		});
	}

	private void StartPostActivity (View v, FeedItem feedItem, boolean isEditMode){
		ActivityCompat.startActivityForResult(this, new Intent(this, PostActivity.class)
						.putExtra("FeedItem", feedItem)
						.putExtra("isEditMode", isEditMode), 9305,
				ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight()).toBundle());
	}

	/**
	 * Request code 9305 makes onActivityResult reload the screen with whatever post the share
	 * screen returns.
	 */
	private void StartSharePostActivity (View v, FeedItem feedItem, boolean isEditMode){
		ActivityCompat.startActivityForResult(this, new Intent(this, PostShareActivity.class)
						.putExtra("FeedItem", feedItem)
						.putExtra("isEditMode", isEditMode), 9305,
				ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight()).toBundle());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating. onPrepareOptionsMenu inflates the menu each time it is
		// prepared.
		return true;
	}

	private static class HashtagViewHolder extends RecyclerView.ViewHolder {
		TextView hashtag;

		public HashtagViewHolder(View v) {
			super(v);
			hashtag = (TextView) v.findViewById(R.id.item_hashtag_text);
			hashtag.setTypeface(regular);
		}
	}

	private class HashtagAdapter extends RecyclerView.Adapter<HashtagViewHolder> {
		private List<? extends Suggestible> suggestions= new ArrayList<>();

		public HashtagAdapter(List<? extends Suggestible> list) {
			suggestions = list;
		}

		@NonNull
		@Override
		public HashtagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hashtag, parent, false);
			return new HashtagViewHolder(view);
		}

		@Override
		public void onBindViewHolder(@NonNull HashtagViewHolder holder, int position) {
			final Suggestible hashtagSuggestion = suggestions.get(position);
			// Items that are not hashtags are left unbound.
			if (!(hashtagSuggestion instanceof MomentItem))
				return;

			final MomentItem hashtag = (MomentItem) hashtagSuggestion;
			holder.hashtag.setText(hashtag.getHashtag());
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Inserting the tag closes the list and puts focus back in the composer.
					// Hashtags are not added to mLinks.
					mComment.insertMention(hashtag);
					mUserListView.setAdapter(null);
					displaySuggestions(false);
					mComment.requestFocus();
				}
			});
		}

		@Override
		public int getItemCount() {
			return suggestions.size();
		}
	}

	private static class PersonViewHolder extends RecyclerView.ViewHolder {
		TextView name, location;
		ImageView userImage, flag;

		public PersonViewHolder(View v) {
			super(v);
			name = (TextView) v.findViewById(R.id.user_link_name);
			location = (TextView) v.findViewById(R.id.user_link_location);
			userImage = (ImageView) v.findViewById(R.id.user_link_image);
			flag = (ImageView) v.findViewById(R.id.user_link_flag);
			name.setTypeface(regular);
			location.setTypeface(regular);
		}
	}

	private class PersonMentionAdapter extends RecyclerView.Adapter<PersonViewHolder> {
		private List<? extends Suggestible> suggestions= new ArrayList<>();

		public PersonMentionAdapter(List<? extends Suggestible> list) {
			suggestions = list;
		}

		@NonNull
		@Override
		public PersonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_link, parent, false);
			return new PersonViewHolder(view);
		}

		@Override
		public void onBindViewHolder(@NonNull PersonViewHolder holder, int position) {
			final Suggestible personSuggestion = suggestions.get(position);
			if (!(personSuggestion instanceof UserLink))
				return;
			final UserLink userLink = (UserLink) personSuggestion;
			holder.name. setText(userLink.getNickname());
			// Shown as "country, city", with the country name taken from the code.
			holder.location.setText(mDataManager.getCountryName(userLink.getCountryCode()) + ", " + userLink.getCity());

			int flagId = getResources().getIdentifier("drawable/" + userLink.getCountryCodeLower(), null, getPackageName());
			holder.flag.setImageResource(flagId > 0 ? flagId : R.drawable.lgbt);

			if(!TextUtils.isEmpty(userLink.getUserId()) && !TextUtils.isEmpty(userLink.getPictureId()) && !userLink.getPictureId().equalsIgnoreCase("null"))
			{
				GlideApp.with(ExtendedFeedItemActivity.this)
						.asDrawable()
						.error(R.drawable.ic_profileimage_feed)
						.placeholder(R.drawable.ic_profileimage_feed)
						.diskCacheStrategy(DiskCacheStrategy.ALL)
						.circleCrop()
						.transition(DrawableTransitionOptions.withCrossFade())
						.load(mPreferenceManager.getString("s3_user_url", "") + userLink.getUserId() + "/profile/" + userLink.getPictureId() + "_r120.png")
						.into(holder.userImage);
			}
			else
			{
				holder.userImage.setImageResource(R.drawable.ic_profileimage_feed);
			}

			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mComment.insertMention(userLink);
					// The indices are taken from the cursor after insertion and cover the "@" too.
					// With "hi @ana" and the cursor at 7, start is 7 - 1 - 3 = 3 and end is 7. A
					// space is added after the mention.
					userLink.setStartIndex(mComment.getSelectionStart() - 1 - userLink.getNickname().length());
					userLink.setEndIndex(mComment.getSelectionStart());
					mComment.getText().insert(mComment.getSelectionStart(), " ");
					// contains, which uses UserLink equality, keeps the same link from being
					// stored twice.
					if (!mLinks.contains(userLink))
						mLinks.add(userLink);
					mUserListView.setAdapter(null);
					displaySuggestions(false);
					mComment.requestFocus();
				}
			});
		}

		@Override
		public int getItemCount() {
			return suggestions.size();
		}
	}

	private static class ViewHolder {
		View divider, translateDiv;
		ImageView imageOverlay, userImage;
		ImageView image;
		ImageView verified;
		TextView name, time, text, like, reply, translate, likeText;
		ImageButton menu;
		Space space;
	}

	private class CommentAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Reads the flat list that flattenComments builds, so replies are rows too.
			return (mFeedItem != null && mFeedItem.getComments() != null) ? mFeedItem.getComments().size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return (mFeedItem != null && mFeedItem.getComments() != null && position <
					mFeedItem.getComments().size()) ? mFeedItem.getComments().get(position) : null;
		}

		/**
		 * Removing a comment also removes its replies from the flat list, and a reply is detached
		 * from its parent's co-comments first.
		 */
		public void removeItem(Comment c) {
			if (c.getParentComment() != null)
				c.getParentComment().getCoComments().remove(c);

			if (c.getCoComments() != null){
				for (Comment coComment : c.getCoComments()){
					mFeedItem.getComments().remove(coComment);
				}
			}
			mFeedItem.getComments().remove(c);
			notifyDataSetChanged();
		}


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are reused through the holder stored in the view's tag. Every field is set
            // again on each bind because a reused view carries the previous row's state.
            final Comment comment = (Comment) mFeedItem.getComments().get(position);
            final boolean isCommentMine = comment.getUserId().equals(mMyUid);
            final boolean isPostMine = mFeedItem.getUserId().equals(mMyUid);
            View v = convertView;
            ViewHolder holder;
            if (convertView == null) {
                v = getLayoutInflater().inflate(R.layout.item_comment, parent, false);
                holder = new ViewHolder();
                holder.name = (TextView) v.findViewById(R.id.comment_name);
                holder.text = (TextView) v.findViewById(R.id.comment_text);
                holder.time = (TextView) v.findViewById(R.id.comment_time);
                holder.likeText = (TextView) v.findViewById(R.id.comment_likes_text);
                holder.like = (TextView) v.findViewById(R.id.comment_like);
                holder.userImage = (ImageView) v.findViewById(R.id.comment_user_image);
                holder.verified = (ImageView) v.findViewById(R.id.comment_icon);
                holder.translate = (TextView) v.findViewById(R.id.comment_translate);
                holder.translateDiv = v.findViewById(R.id.comment_divider1);
                holder.menu = (ImageButton) v.findViewById(R.id.comment_menu);
                holder.image = (ImageView) v.findViewById(R.id.comment_image);
                holder.imageOverlay = (ImageView) v.findViewById(R.id.comment_image_overlay);
                holder.reply = (TextView) v.findViewById(R.id.comment_reply);
                holder.space = (Space) v.findViewById(R.id.comment_space);
                holder.divider = v.findViewById(R.id.comment_top_divider);
                holder.name.setTypeface(bold);
                holder.text.setTypeface(regular);
                holder.time.setTypeface(regular);
                holder.likeText.setTypeface(regular);
                holder.like.setTypeface(bold);
                holder.reply.setTypeface(bold);
                holder.translate.setTypeface(bold);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Log.d(TAG, "position = " + position + " type=" + ((comment.getParentId() != null) ? "CoComment" : "Comment"));
            // A reply is indented by the spacer, gets the smaller avatar and a thinner, inset
            // divider.
            holder.space.setVisibility((comment.getParentId() != null) ? View.VISIBLE : View.GONE);
            holder.userImage.getLayoutParams().height = (int)getResources().getDimension((comment.getParentId() != null)
                    ? R.dimen.cocomment_profile_image : R.dimen.comment_profile_image);
            holder.userImage.getLayoutParams().width = (int)getResources().getDimension((comment.getParentId() == null)
                    ? R.dimen.comment_profile_image : R.dimen.cocomment_profile_image);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.divider.getLayoutParams();
            layoutParams.setMargins(0, 0, (comment.getParentId() != null) ? (int)getResources().getDimension(R.dimen.feed_divider_hight) : 0, 0);
            layoutParams.height = (int)getResources().getDimension((comment.getParentId() != null) ? R.dimen.feed_cocomment_divider_hight : R.dimen.feed_comment_divider_hight);
            holder.divider.setLayoutParams(layoutParams);
            holder.name.setText(comment.getUserName());
            holder.text.setVisibility(TextUtils.isEmpty(comment.getDescription()) ? View.GONE : View.VISIBLE);
            holder.text.setText(comment.isTranslated() ? comment.getTranslatedDescription() : comment.getDescription());
            holder.text.setTextColor(ContextCompat.getColor(ExtendedFeedItemActivity.this, comment.isTranslated() ? R.color.primary : com.fentenex.core.R.color.dark));
            // type 1 is a picture, type 2 a video
            holder.imageOverlay.setVisibility(comment.getType() == 2 ? View.VISIBLE : View.GONE);
            holder.image.setVisibility(comment.getType() == 1 || comment.getType() == 2 ? View.VISIBLE : View.GONE);
            // Type 1 is a picture and type 2 a video. A missing user or media id shows the failure
            // placeholder. Tapping the media opens the video player, or the picture viewer with
            // result code 9308.
            if (comment.getType() == 1 || comment.getType() == 2) {
                if (TextUtils.isEmpty(comment.getUserId()) || TextUtils.isEmpty(comment.getMediaId())) {
                    holder.image.setImageResource(R.drawable.bg_placeholder_failed);
                } else {
                    GlideApp.with(ExtendedFeedItemActivity.this)
                            .asDrawable()
                            .error(R.drawable.bg_placeholder_failed)
                            .placeholder(com.fentenex.core.R.color.grey3)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .fitCenter()
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .load(mPreferenceManager.getString("s3_user_url", "") + comment.getUserId() + "/feed/" + comment.getMediaId() + ".jpg")
                            .into(holder.image);
                }
                holder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (comment.getType() == 2) {
                            Uri videoUri = Uri.parse(mPreferenceManager.getString("s3_user_url", "") + comment.getUserId() + "/feed/" + comment.getMediaId() + ".mp4");
                            mFeedItem.setViewsNumber(mFeedItem.getViewsNumber()+1);
                            Intent intent = new Intent(ExtendedFeedItemActivity.this, VideoAdsActivity.class);
                            intent.putExtra("VideoUrl", videoUri.toString());
                            intent.putExtra("MediaId", comment.getMediaId());
                            intent.putExtra("FeedItemId", comment.getPublicId());
                            intent.putExtra("IsLive", false);
                            intent.putExtra("Type", 1);
                            intent.putExtra("Origin", "Comment");
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(ExtendedFeedItemActivity.this, PicturesDisplayActivity.class);
                            List<Picture> list = new ArrayList<>();
                            // The picture carries the comment's public id as its feed item id,
                            // which lets onActivityResult map the 9308 result back to the comment.
                            list.add(new Picture("0", comment.getMediaId(), comment.getPublicId(), comment.getDescription(), 1, (comment.getCoComments() != null) ? comment.getCoComments().size() : 0, comment.getLikesNum(), true, comment.isLiked(), comment.getTime(), "Comment"));
                            Album album = new Album("Post", comment.getTime(), 1, list);
                            intent.putExtra("Album", album);
                            intent.putExtra("UID", comment.getUserId());
                            intent.putExtra("Rel", "comment");
                            comment.setFeedItemId(mFeedItem.getId());
                            intent.putExtra("Comment", comment);
                            if (mDataManager.isIntentValid(intent)) {
                                ActivityOptionsCompat compat = ActivityOptionsCompat
                                        .makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                                ActivityCompat.startActivityForResult(ExtendedFeedItemActivity.this, intent, 9308, compat.toBundle());
                            }
                        }
                    }
                });
            }
            if (comment.getUserLinks() != null) {
                String text = holder.text.getText().toString();
                SpannableString spanText = new SpannableString(text);
                int index = 0;
                // Mentions are matched in order from the end of the previous match, the same way
                // buildText does it.
                for (final UserLink link : comment.getUserLinks()) {
                    final String nick = link.getNickname();
                    int start = (text.indexOf(nick, index) >= 0) ? text.indexOf(nick, index) : 0;
                    int end = ((start + nick.length()) <= text.length()) ? (start + nick.length()) : text.length();
                    index = end;
                    spanText.setSpan(new ClickableSpan() {

                        @Override
                        public void onClick(View textView) {
                            googleAnalyticsSendEvent("Feed", "mention", null);
                            Intent i = new Intent(ExtendedFeedItemActivity.this, mMyUid.equals(link.getUserId()) ? ProfileMyActivity.class : ProfileActivity.class);
                            i.putExtra("Profile", new ProfileItem(link.getUserId(), link.getNickname(), link.getPictureId(), (short) 0, (short) 0, (short) 0, 0, null, link.getCountryCode(), false, false, false, false, false, null, 0, 0, null, 0, 0, 0, new int[0]));
                            startActivity(i);
                        }
                    }, start, end, 0);
                }
                holder.text.setText(spanText);
                holder.text.setMovementMethod(new LinkMovementMethod());
            }
            LinkifyHash.addLinks(holder.text, 1);
            LinkifyHash.addLinks(holder.text, DataManager.mTagMatcher, null);
            LinkifyHash.setListener(new ILinkifyHashListener() {
                @Override
                public void onHashClicked(String tag) {
                    googleAnalyticsSendEvent("ExtendedFeed", "hashtag", null);
                    Intent intent = new Intent(ExtendedFeedItemActivity.this, MomentActivity.class);
                    intent.putExtra("HashTag", tag);
                    startActivity(intent);
                }
            });
            TimeZone tz = TimeZone.getDefault();
            // Relative age: months of 30 days are checked first, then days, hours and minutes. 45
            // days shows "1M" and 3 hours shows "3h". Under a minute shows "now".
            long t = DataManager.FORMATTERX.parseLocalDateTime(comment.getTime()).toDate().getTime();
            long local = t + tz.getOffset(t);
            long timeDiff = System.currentTimeMillis() - local;
            if (timeDiff > 60 * 1000) {
                if ((timeDiff / (30L * 24 * 60 * 60 * 1000)) >= 1) {
                    holder.time.setText((timeDiff / (30L * 24 * 60 * 60 * 1000)) + "M");
                } else if ((timeDiff / (24 * 60 * 60 * 1000)) >= 1) {
                    holder.time.setText((timeDiff / (24 * 60 * 60 * 1000)) + "d");
                } else if ((timeDiff / (60 * 60 * 1000)) >= 1) {
                    holder.time.setText((timeDiff / (60 * 60 * 1000)) + "h");
                } else if ((timeDiff / (60 * 1000)) >= 1) {
                    holder.time.setText((timeDiff / (60 * 1000)) + "m");
                }
            } else {
                holder.time.setText(getString(R.string.now));
            }

            holder.verified.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    googleAnalyticsSendEvent("Feed", "verified", null);
                    if (comment.isVerified()) {
                        String message = getString(R.string.verified_account_for_well_known);
                        showGeneralDialog(message, getString(R.string.authentic_accounts), "OK", null, null, null, false);
                    } else if (comment.isInfluencer()) {
                        String message = getString(R.string.verified_account_for_influencers);
                        showGeneralDialog(message, getString(R.string.authentic_accounts), "OK", null, null, null, false);
                    }
                }
            });
            if (comment.isVerified()) {
                holder.verified.setVisibility(View.VISIBLE);
                holder.verified.setImageResource(R.drawable.icon_verified);
            } else if (comment.isInfluencer()) {
                holder.verified.setVisibility(View.VISIBLE);
                holder.verified.setImageResource(R.drawable.icon_influencer);
            } else {
                holder.verified.setVisibility(View.GONE);
            }
            if (TextUtils.isEmpty(comment.getUserId()) || TextUtils.isEmpty(comment.getPictureId())) {
                holder.userImage.setImageResource(R.drawable.ic_profileimage_feed);
            } else {
                GlideApp.with(getApplicationContext())
                        .asDrawable()
                        .error(R.drawable.ic_profileimage_feed)
                        .placeholder(R.drawable.ic_profileimage_feed)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .circleCrop()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .load(mPreferenceManager.getString("s3_user_url", "") + comment.getUserId() + "/profile/" + comment.getPictureId() + "_r80.png")
                        .into(holder.userImage);
            }

            // Translation is offered only for other users' comments that have text. The tap either
            // asks for a translation or switches the cached one on or off.
            holder.translate.setVisibility(isCommentMine || TextUtils.isEmpty(comment.getDescription()) ? View.GONE : View.VISIBLE);
            holder.translateDiv.setVisibility(isCommentMine || TextUtils.isEmpty(comment.getDescription()) ? View.GONE : View.VISIBLE);
            holder.translate.setTextColor(ContextCompat.getColor(ExtendedFeedItemActivity.this, comment.isTranslated() ? R.color.primary : com.fentenex.core.R.color.grey6));
            holder.translate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TextUtils.isEmpty(comment.getDescription())) return;
                    if (comment.isTranslated()) {
                        comment.setTranslated(false);
                    } else {
                        if (TextUtils.isEmpty(comment.getTranslatedDescription())) {
                            mDataManager.requestFeedTranslation(comment.getDescription(), comment.getPublicId());
                        } else {
                            comment.setTranslated(true);
                        }
                    }
                    notifyDataSetChanged();
                    googleAnalyticsSendEvent("Feed", "Translate", "comment");
                }
            });

            holder.text.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Below Honeycomb the old text clipboard is used. The listener returns false,
                    // so the long press is not consumed.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        clipboard.setText(comment.getDescription());
                    } else {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Moovz chat", comment.getDescription());
                        clipboard.setPrimaryClip(clip);
                    }
                    mDataManager.playSound(-1, 1);
                    Toast.makeText(ExtendedFeedItemActivity.this, getString(R.string.copy_message), Toast.LENGTH_SHORT).show();
                    return false;
                }
            });

            holder.menu.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    PopupMenu popupMenu = new PopupMenu(ExtendedFeedItemActivity.this, view);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int itemId = item.getItemId();
                            if (itemId == R.id.popup_abuse) {
                                googleAnalyticsSendEvent("Feed", "ReportAbuse", null);
                                showAbuseDialog(comment.getUserId(), comment.getPublicId(), 9, null);
                                return true;
                            } else if (itemId == R.id.popup_delete) {
                                googleAnalyticsSendEvent("Feed", "DeleteComment", null);
                                // The delete is requested, the rows are removed locally, and the
                                // counter is set to the flat list size, which includes replies.
                                mDataManager.requestFeedItemCommentDelete(mFeedItem.getId(), comment.getPublicId());
                                removeItem(comment);
                                mFeedItem.setCommentNumber(mFeedItem.getComments().size());
                                return true;
                            } else if (itemId == R.id.popup_remove_tag) {
                                googleAnalyticsSendEvent("Feed", "RemoveTagComment", null);
                                mDataManager.requestRemoveMyTag(comment.getPublicId(), position, 2);
                                return true;
                            }
                            return false;
                        }
                    });
                    // The popup differs for the user's own comment, for a comment on the user's
                    // post and for anyone else's comment. Remove-tag appears only when the comment
                    // tags the user.
                    popupMenu.inflate(isCommentMine ? R.menu.popupmenu_commentmine : isPostMine ? R.menu.popupmenu_comment_postmine : R.menu.popupmenu_comment);
                    popupMenu.getMenu().findItem(R.id.popup_remove_tag).setVisible(comment.isTagged());
                    popupMenu.show();
                }
            });

            holder.userImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent i = new Intent(ExtendedFeedItemActivity.this, isCommentMine ? ProfileMyActivity.class : ProfileActivity.class);
                    i.putExtra("Profile", new ProfileItem(comment));
                    ActivityOptionsCompat compat = ActivityOptionsCompat
                            .makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                    ActivityCompat.startActivity(ExtendedFeedItemActivity.this, i, compat.toBundle());
                }
            });

            holder.likeText.setText((comment.getLikesNum() > 0) ? String.valueOf(comment.getLikesNum()) : "");
            holder.likeText.setVisibility((comment.getLikesNum() > 0) ? View.VISIBLE : View.GONE);
            holder.likeText.setOnClickListener((comment.getLikesNum() < 1) ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCommentLickDialog(comment, true, mFeedItem.getClassification());
                }
            });

            // The user's own comments cannot be liked. Liked comments stay selected and cannot be
            // tapped. Otherwise a tap records the like optimistically before the request.
            if (isCommentMine) {
                holder.like.setEnabled(false);
                holder.like.setSelected(false);
                holder.like.setClickable(false);
            } else if (comment.isLiked()) {
                holder.like.setSelected(true);
                holder.like.setClickable(false);
            } else {
                holder.like.setEnabled(true);
                holder.like.setSelected(false);
                holder.like.setClickable(true);
                holder.like.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!comment.isLiked()) {
                            holder.like.setClickable(false);
                            holder.like.setSelected(true);
                            comment.setLikesNum(comment.getLikesNum()+1);
                            comment.setLiked(true);
                            googleAnalyticsSendEvent("Feed", "LikeBtn", "comment");
                            mDataManager.facebookAnalyticsSendEvent("comment-like");
                            mDataManager.requestLike(comment, comment.getParentId(), mFeedItem.getClassification());
                            mDataManager.playSound(6, 1);
                        }
                    }
                });
            }

            holder.reply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A reply to a reply goes to that reply's parent. mIsReply is true only in
                    // that case, and then the author is mentioned implicitly unless it is the
                    // user.
                    mParentComment = (comment.getParentComment() != null) ? comment.getParentComment() : comment;
                    mReplyLo.setVisibility(View.VISIBLE);
                    String replyTxt = String.format(getString(R.string.replying_to_username), comment.getUserName());
                    SpannableString spannableString = new SpannableString(replyTxt);
                    ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(ExtendedFeedItemActivity.this, R.color.primary));
                    // The colour span covers the last characters, as many as the username is long,
                    // so the name has to end the formatted text.
                    spannableString.setSpan(foregroundColorSpan, replyTxt.length()-comment.getUserName().length(), replyTxt.length(), 0);
                    mReply.setText(spannableString);
                    mComment.setHint(R.string.add_reply);
                    mIsReply = (comment.getParentComment() != null);
                    mUserLink = null;
                    if (comment.getParentComment() != null && !mMyUid.equals(comment.getUserId())) {
                        mUserLink = new UserLink(comment.getUserId(), comment.getUserName(), comment.getPictureId(), comment.getCountryCode(), "", 0, 1);
                    }
                    showSoftKeyboard(mComment);
                }
            });

            return v;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }
	}

    // Shows at most the first six likes of the feed item as profile thumbnails.
    private class LickAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            if(mFeedItem != null && mFeedItem.getLikes() != null) {
                // A list of six or more likes is cut to its first six through a subList view.
                List<Like> likes = mFeedItem.getLikes().size() >= 6 ? mFeedItem.getLikes().subList(0, 6) : mFeedItem.getLikes();
                return likes.size();
            }
            else
                return 0;
        }

        @Override
        public Object getItem(int i) {
            List<Like> likes = mFeedItem.getLikes().size() >= 6 ? mFeedItem.getLikes().subList(0, 6) : mFeedItem.getLikes();
            return likes.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final Like lick = (Like) getItem(i);

            View rootView = view;
            if(rootView == null)
                rootView = LayoutInflater.from(ExtendedFeedItemActivity.this).inflate(R.layout.item_lick_image, viewGroup, false);

            ImageView lickImage = (ImageView) rootView.findViewById(R.id.item_lick_image);

            if(TextUtils.isEmpty(lick.getUserId()) || TextUtils.isEmpty(lick.getPictureId()))
                lickImage.setImageResource(R.drawable.ic_profileimage_feed);
            else {
                // Likes load the small "_t2.jpg" profile thumbnail.
                GlideApp.with(ExtendedFeedItemActivity.this)
                        .asDrawable()
                        .error(R.drawable.ic_profileimage_feed)
                        .placeholder(R.drawable.ic_profileimage_feed)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .circleCrop()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .load( MainActivity.mPreferenceManager.getString(
                                "s3_user_url", "") + lick.getUserId() + "/profile/" + lick.getPictureId() + "_t2.jpg")
                        .into(lickImage);
            }

            rootView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View itemView) {
                    Intent intent = new Intent(ExtendedFeedItemActivity.this, lick.getUserId().equals(mMyUid) ? ProfileMyActivity.class : ProfileActivity.class);
                    intent.putExtra("Profile", new ProfileItem(lick));
                    ActivityOptionsCompat activityOptionsCompat = ActivityOptionsCompat.makeScaleUpAnimation(itemView, 0, 0, itemView.getWidth(), itemView.getHeight());
                    ActivityCompat.startActivity(ExtendedFeedItemActivity.this, intent, activityOptionsCompat.toBundle());
                }
            });

            return rootView;
        }
    }

}
