package com.fentenex.moovz.moovz;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import air.com.interactech.moovz.R;
import com.fentenex.moovz.managers.DataManager;
import com.fentenex.moovz.model.Comment;
import com.fentenex.moovz.model.FeedItem;
import com.fentenex.moovz.model.UserLink;
import com.fentenex.moovz.utility.LinkifyHash;
import com.fentenex.moovz.utility.Recording.sili.SiliCompressorMy;
import com.fentenex.moovz.utility.jazzylistview.JazzyListView;
import com.fentenex.moovz.utility.tokenization.MoovzTokenizer;
import com.fentenex.moovz.utility.tokenization.MoovzTokenizerConfig;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import com.linkedin.android.spyglass.ui.MentionsEditText;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ExtendedFeedItemActivity extends MoovzBaseActivity implements QueryTokenReceiver,
        SuggestionsResultListener, SuggestionsVisibilityManager {

    private static final String TAG = ExtendedFeedItemActivity.class.getSimpleName();

    private JazzyListView mCommentListView;
    private MentionsEditText mComment;
    private ImageButton mCommentSend, mAttachment, mReplyCancel, mAttachmentPreviewCancel;
    private TextView mReply;
    private LinearLayout mReplyLo;
    private ImageView mAttachmentPreview;
    private ImageView mAttachmentPreviewOverlay;
    private RelativeLayout mAttachmentPreviewLo;
    private CircularProgressBar mAttachmentProgressBar;
    private File mVideoThumb;

    private RecyclerView mUserListView;
    private List<UserLink> mLinks;
    private PersonMentionAdapter mUserAdapter;
    private UserLink.PersonLoader people;
    private UserLink mUserLink;

    private FeedItem mFeedItem;
    private String mMyUid;
    private int mGender;
    private int mPreviousCommentLength;
    private boolean mIsReply;
    private Comment mParentComment;
    private String mCommentConvertedText;

    private Handler mQueryHandler;

    //attachment process
    private boolean mIsCompressed;
    private String mFileId;
    private String mFilePath;
    private String mFileType;

    //Header items
    private CommentAdapter mCommentAdapter;
    private ViewGroup headerLo;
    private ViewGroup topLo;
    private ViewGroup bottomLo;
    private View header;
    private View textLo;
    private LinearLayout centerLo;
    private TextView sharedTitleText;
    private TextView headerTitle;
    private RelativeLayout likeLo;
    private TextView likeOverflow;
    private GridView likeGrid;
    private TextView likeEmpty;

    private void initUI() {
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
        // Minimum query lengths for user and hashtag suggestions, taken from preferences with
        // defaults 2 and 4.
        b.setThresholdPrimary(mPreferenceManager.getInt("autosuggestions_user_min_key", 2));
        b.setThresholdSecondary(mPreferenceManager.getInt("autosuggestions_hashtag_min_key", 4));
        mComment.setTokenizer(new MoovzTokenizer(b.build()));
        mComment.setQueryTokenReceiver(this);
        mComment.setSuggestionsVisibilityManager(this);

        // This manager and adapter replace the ones set above. With reverse layout, suggestions
        // stack from the bottom up.
        LinearLayoutManager manager = new LinearLayoutManager(this);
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

        // updateHeaderView fills views that createHeaderView has just looked up, so this order is
        // required.
        createHeaderView();
        updateHeaderView();
        // The header must be added before setAdapter on older ListView versions, and it takes list
        // position 0.
        mCommentListView.addHeaderView(header);
        mCommentAdapter = new CommentAdapter();
        mCommentListView.setAdapter(mCommentAdapter);
    }

    private void initButtons() {
        mCommentSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mFeedItem != null && mFeedItem.getComments() != null) {
                    //This happens when clicking on send
                    mCommentConvertedText = mComment.getText().toString();

                    // Mentions are rewritten only in the outgoing text; mComment itself is not
                    // touched here.
                    if ((mLinks != null && mLinks.size() > 0) || mUserLink != null) {
                        StringBuilder comment = new StringBuilder(mCommentConvertedText);
                        // Walks the links from last to first. contains() tests the unedited text,
                        // not the builder being changed.
                        for (int index = mLinks.size() - 1; index >= 0; index--) {
                            if (mCommentConvertedText.contains("@" + mLinks.get(index).getNickname())) {
                                //the text contains a link which needs to be changed
                                changeTagToPattern(mLinks.get(index), comment);
                            }
                        }
                        // The reply target's mention is prepended after the other links are
                        // converted, so it always opens the comment.
                        if (mUserLink != null) {
                            mUserLink.setStartIndex(0);
                            // The span covers the "@" plus the nickname, e.g. "ann" gives 0..4
                            // over "@ann". The trailing space is inserted but lies outside the
                            // span.
                            mUserLink.setEndIndex(mUserLink.getNickname().length() + 1);
                            comment.insert(0, "@" + mUserLink.getNickname() + " ");
                            changeTagToPattern(mUserLink, comment);
                        }
                        mCommentConvertedText = comment.toString();
                        mLinks.clear();
                        mUserLink = null;
                    }

                    if (mFilePath == null) {
                        //make sure not an emty comment
                        if (!TextUtils.isEmpty(mCommentConvertedText.trim())) {
                            Comment comment = new Comment(mCommentConvertedText, mPreferenceManager.getString("user_nickname", ""), mMyUid, mPreferenceManager.getString("picture_id", ""), mPreferenceManager.getString("country_code", ""), DataManager.FORMATTERUTC.format(new Date()), null, 0, false, mLinks);
                            mDataManager.convertToReadable(comment);
                            comment.setVerified(mPreferenceManager.getBoolean("verified", false));
                            comment.setIsInfluencer(mPreferenceManager.getBoolean("influencer", false));
                            comment.setDescription(mCommentConvertedText);

                            //if this is a reply then add the parent comment
                            comment.setParentComment(mParentComment);

                            mDataManager.requestComment(mFeedItem, comment, mIsReply);

                            // The count is bumped locally, so the item returned by
                            // finishWithResult carries it.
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
                        // Disabled so a second tap cannot start another upload. The preview cancel
                        // button re-enables it.
                        mCommentSend.setEnabled(false);


                        // Compression runs off the UI thread. This thread writes mFilePath and
                        // mIsCompressed before the upload begins.
                        new Thread(new Runnable() {
                            public void run() {

                                if (mFileType.equals("video")) {

                                    try {
                                        String compressedVideo = null;

                                        File video = new File(mFilePath);
                                        Log.i(TAG, "initial file size = " + video.length() / 1024 + "kb");

                                        MediaMetadataRetriever m = new MediaMetadataRetriever();
                                        m.setDataSource(mFilePath);
                                        int w = Integer.valueOf(m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                                        int h = Integer.valueOf(m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                                        int originalBitrate = Integer.valueOf(m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
                                        int rotation = Integer.valueOf(m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));

                                        // Only videos whose longer side exceeds 640 are
                                        // re-encoded. Inside this branch the divider is always
                                        // below 1 and scales the longer side to exactly 640, e.g.
                                        // 1920x1080 gives 640/1920 and an output of 640x360,
                                        // keeping the aspect ratio.
                                        if (w > 640 || h > 640) {
                                            final double divider = (Math.max(w, h) > 640) ? (640.0 / (double) Math.max(w, h)) : 1;

                                            //Now compress
                                            compressedVideo = SiliCompressorMy.with(ExtendedFeedItemActivity.this).compressVideo(mFilePath, getUploadDir().getPath(), (int) (w * divider), (int) (h * divider), (int) Math.min(1.6777216E6, originalBitrate));

                                            File newFile = new File(compressedVideo);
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
                                // Reached for every attachment type, whether or not compression
                                // ran or succeeded.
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
                mReplyLo.setVisibility(View.GONE);
                mComment.setHint(R.string.add_comment);

                // Clearing the parent makes the next send a top-level comment.
                mIsReply = false;
                mParentComment = null;
            }

        });

        mComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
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
                // Stored before each edit so afterTextChanged can measure how many characters were
                // deleted.
                mPreviousCommentLength = s.length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

    }

    /**
     * pos is a list position that counts the header. It rebinds only the row's on-screen view
     * instead of notifying the whole adapter. If the row is off screen, getChildAt gives null and
     * the row is bound to a new, detached view.
     */
    private void updateItemAtPosition(int pos) {
        int visiblePosition = mCommentListView.getFirstVisiblePosition();
        View view = mCommentListView.getChildAt(pos - visiblePosition);
        mCommentListView.getAdapter().getView(pos, view, mCommentListView);
    }

    /**
     * Returns the possibly modified feed item and a deleted flag to the caller as RESULT_OK.
     */
    private void finishWithResult(boolean deleted) {
        try {
            hideSoftKeyboard();

            Bundle conData = new Bundle();
            conData.putSerializable("FeedItem", mFeedItem);
            conData.putBoolean("Deleted", deleted);

            Intent intent = new Intent();
            intent.putExtras(conData);

            // Inside an activity group the result must be set on the parent to reach the caller.
            if (getParent() == null) {
                setResult(Activity.RESULT_OK, intent);
            } else {
                getParent().setResult(Activity.RESULT_OK, intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "couldn't return answer on finishWithResult " + e.getMessage());
        } finally {
            // In finally so the screen always closes, even if building the result throws.
            finish();
        }
    }

    private void createHeaderView() {
        // Inflated without a parent because ListView attaches the header itself.
        header = getLayoutInflater().inflate(R.layout.item_extendedfeed_base, null);
        headerLo = header.findViewById(R.id.feed_header);
        topLo = header.findViewById(R.id.feed_top);
        textLo = header.findViewById(R.id.feed_text);
        centerLo = header.findViewById(R.id.feed_center);
        bottomLo = header.findViewById(R.id.feed_bottom);
        sharedTitleText = header.findViewById(R.id.feed_shared_text);
        // Looked up inside headerLo rather than the whole header.
        headerTitle = headerLo.findViewById(R.id.feeditem_header_title);
        likeLo = header.findViewById(R.id.extendedfeeditem_bottom_actions_lo);
        likeOverflow = header.findViewById(R.id.extendedfeeditem_lick_extend);
        likeGrid = header.findViewById(R.id.extendedfeeditem_lick_grid);
        likeEmpty = header.findViewById(R.id.extendedfeeditem_lick_empty);

        sharedTitleText.setTypeface(MoovzBaseActivity.regular);
        headerTitle.setTypeface(MoovzBaseActivity.regular);

    }

}
