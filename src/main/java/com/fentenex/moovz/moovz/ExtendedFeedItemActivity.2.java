package com.fentenex.moovz.moovz;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import androidx.recyclerview.widget.RecyclerView;
import air.com.interactech.moovz.R;
import com.google.gson.Gson;
import com.fentenex.moovz.model.Comment;
import com.fentenex.moovz.model.FeedItem;
import com.fentenex.moovz.model.Moments;
import com.fentenex.moovz.model.SystemEvent;
import com.fentenex.moovz.model.TagRemove;
import com.fentenex.moovz.model.Translation;
import com.fentenex.moovz.model.UserLink;
import com.fentenex.moovz.utility.jazzylistview.JazzyListView;
import com.linkedin.android.spyglass.suggestions.SuggestionsResult;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.QueryToken;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import com.linkedin.android.spyglass.ui.MentionsEditText;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

public class ExtendedFeedItemActivity extends MoovzBaseActivity implements
        QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager {
    private static final String TAG = ExtendedFeedItemActivity.class.getSimpleName();

    private JazzyListView mCommentListView;
    private CommentAdapter mCommentAdapter;

    private ImageButton mCommentSend;
    private MentionsEditText mComment;
    private int mCommentMode;
    private String mCommentId;

    private FeedItem mFeedItem;
    private String mMyUid;

    private ImageButton mAttachment;

    private File mVideoThumb;

    private String mFilePath;
    private String mFileType;
    private String mFileId;
    private boolean mIsCompressed;

    private boolean mIsMine;
    private LinearLayout mReplyLo;
    private boolean mIsReply;
    private Comment mParentComment;
    private CircularProgressBar mAttachmentProgressBar;
    private ImageView mAttachmentPreview;
    private ImageView mAttachmentPreviewOverlay;
    private RelativeLayout mAttachmentPreviewLo;
    private UserLink.PersonLoader people;
    private String mCommentConvertedText;
    private PersonMentionAdapter mUserAdapter;
    private QueryToken mCurrentQueryToken;
    private Handler mQueryHandler;
    private Runnable mQueryRunnable;
    private RecyclerView mUserListView;
    private int mGender;

    @Override
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(final SystemEvent event) {
        // Events are delivered on the posting thread, so cases that touch views hop to the UI
        // thread with runOnUiThread.
        switch (event.getEvent()) {
            case 45:
                // user tag suggestions received
                try {
                    // Each response replaces the loader. Suggestions are filtered by the current
                    // query token, which may have changed since the request was sent.
                    people = new UserLink.PersonLoader(new JSONArray(event.getExtraData()));
                    List<UserLink> suggestions = people.getSuggestions(mCurrentQueryToken);
                    // The bucket name matches the single bucket returned from onQueryReceived.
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
                // The extra data is kept as the file id, and the chunked upload of the selected
                // file starts with it.
                this.mFileId = event.getExtraData();
                mDataManager.requestUploadFileChunked(new File(mFilePath), mFileId);
                break;
            case 53:
                handleUploadError(null);
                break;
            case 54: {
                // Finishes the upload with the converted comment text. A null parent id makes it a
                // top-level comment.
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
                        // Author fields are filled from local preferences with the current user's
                        // data.
                        Comment item = new Gson().fromJson(event.getExtraData(), Comment.class);
                        item.setUserId(mMyUid);
                        item.setUserName(mPreferenceManager.getString("user_nickname", ""));
                        item.setPictureId(mPreferenceManager.getString("picture_id", ""));
                        item.setCountryCode(mPreferenceManager.getString("country_code", ""));
                        item.setVerified(mPreferenceManager.getBoolean("verified", false));
                        item.setIsInfluencer(mPreferenceManager.getBoolean("influencer", false));
                        item.setParentComment(mParentComment);
                        mDataManager.convertToReadable(item);

                        // A reply is nested under its parent's co-comments and the list is
                        // re-flattened. If no parent with that id is found, the reply is not added
                        // anywhere, though the count below still rises.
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

                        // Only top-level comments are appended at the end, so only they scroll to
                        // the last row.
                        if (item.getParentComment() == null) {
                            mCommentListView.smoothScrollToPosition(mCommentListView.getCount() - 1);
                        }
                        mFeedItem.setCommentNumber(mFeedItem.getCommentNumber() + 1);

                        mDataManager.playSound(7, 1);
                        mComment.setText("");
                        hideSoftKeyboard();

                        mDataManager.playSound(7, 1);
                        googleAnalyticsSendEvent("Feed", "CommentSend", null);
                        // Resets the composer so the next send starts as a top-level comment with
                        // no attachment.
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
                        // The adapter is replaced rather than notified, so the scroll below is
                        // posted with a delay instead of run at once.
                        mCommentAdapter = new CommentAdapter();
                        mCommentListView.setAdapter(mCommentAdapter);
                        for (int i = 0; i < mFeedItem.getComments().size(); i++) {
                            if (item.getPublicId().equals(mFeedItem.getComments().get(i).getPublicId())) {
                                final int j = i;
                                mCommentListView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Scrolls two rows past the new comment so it lands fully
                                        // in view, clamped to the last row. For example, j = 5 in
                                        // a 6-row list gives min(7, 5) = 5. The 500 ms delay runs
                                        // after the adapter swap above.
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
        if (event != null && event.getText() != null) {
            // Type 1 edits the post description and type 2 edits the comment at the given
            // position. A position outside the list throws here, because the null check only
            // covers null entries.
            if (event.getType() == 1) {
                mFeedItem.setDescription(event.getText());
                mDataManager.convertToReadable(mFeedItem);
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
        // An empty or missing moments list leaves the suggestion list unchanged.
        if (event != null && event.getMoments() != null && event.getMoments().size() > 0) {
            mUserListView.setAdapter(new HashtagAdapter(event.getMoments()));
            displaySuggestions(true);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final Comment event) {
        // Comments without a public id are ignored. Insertion follows the same parent rule as an
        // upload result, but the attachment state and comment count are left unchanged.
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
        // Updates for any other post are ignored.
        if (event == null || !event.getId().equals(mFeedItem.getId())) {
            return;
        }
        // Classification and pinned state are carried over from the current item onto the incoming
        // one. Pinned is only ever set to true here, never cleared.
        if (mFeedItem != null && !TextUtils.isEmpty(mFeedItem.getClassification())) {
            event.setClassification(mFeedItem.getClassification());
        }
        if (mFeedItem != null && mFeedItem.isPinned()) {
            event.setPinned(true);
        }
        mFeedItem = event;
        mIsMine = mFeedItem.getUserId().equals(mMyUid);
        invalidateOptionsMenu();
        // If the key is present but not numeric, gender falls back to 1. If the key is absent, the
        // previous value is kept.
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
        // A target comment id takes precedence over the comment mode.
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
            // Mode 1 scrolls to the end and mode 2 also focuses the input. The default mode 3 from
            // the intent matches neither case, so nothing happens.
            switch (mCommentMode) {
                case 1:
                    // The immediate smooth scroll below runs first. This delayed selection then
                    // pins the last row once layout has settled.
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
        // The translation id is matched against the shared item first, then the post itself, then
        // each comment.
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
                    final int j = i + 1;
                    mCommentListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The position passed on is the comment index plus one, so comment 0
                            // goes to 1.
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
        mUserAdapter = new PersonMentionAdapter(result.getSuggestions());
        mUserListView.setAdapter(mUserAdapter);
    }

    @Override
    public List<String> onQueryReceived(QueryToken queryToken) {
        // Always returns the single "user_link" bucket, whichever prefix the token has.
        List<String> buckets = Arrays.asList("user_link");
        if (queryToken.getTokenString().startsWith("@")) {
            // Strips the leading prefix so only the bare text is queried, for example "@ann"
            // becomes "ann".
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
        // The runnable is reassigned above before this call, so removeCallbacks targets the new
        // instance. The delay comes from the "autosuggestions_delay" preference and defaults to
        // 300 ms.
        mQueryHandler.removeCallbacks(mQueryRunnable);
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
        return mUserListView.getVisibility() == View.VISIBLE;
    }

    private void handleIntent() {
        Intent intent = getIntent();
        mFeedItem = (FeedItem) intent.getSerializableExtra("FeedItem");
        // Finishes without loading anything when no item is passed or its id is empty. The return
        // stops the rest of setup.
        if (mFeedItem == null || (mFeedItem != null && TextUtils.isEmpty(mFeedItem.getId()))) {
            finish();
            return;
        }
        mDataManager.requestFeedItem(mFeedItem.getId());
        // Defaults to mode 3 when the extra is absent.
        mCommentMode = intent.getIntExtra("CommentMode", 3);
        mCommentId = intent.getStringExtra("CommentId");
        mIsMine = mMyUid.equals(mFeedItem.getUserId());
    }
}
