/*
 * Shows one full-screen picture, either a user picture or a group media item, with an optional bar
 * of like and comment counts and buttons. One of two factory methods packs the item into the
 * arguments bundle. onCreateView then unpacks it with instantiateData, builds the image address
 * and bar in initUI, and wires the taps in initButtons, in that order because each step uses
 * fields set by the one before. While resumed, the fragment listens on EventBus for FeedItem
 * updates with its own id and copies their like state and counts into the bar. Tapping the image
 * hides or shows the bar together with the activity's action bar.
 */
package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;

import com.github.piasy.biv.view.BigImageView;
import com.fentenex.moovz.model.FeedItem;
import com.fentenex.core.model.GroupMedia;
import com.fentenex.core.model.Picture;
import com.fentenex.moovz.utility.FlipImageView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PictureFragment extends Fragment {

    private static final String TAG = PictureFragment.class.getSimpleName();
    private BigImageView mPhotoView;
    private String mRel;
    private String mUid;
    private boolean isProfileImage;
    private boolean isGroupMedia;
    private Picture mPicture;
    private FeedItem mFeedItem;
    private GroupMedia mMedia;
    /**
     * True while a tap has hidden the bar and action bar; only switchHiddenState changes it.
     */
    private boolean isHiddenActions;

    private TextView mLickNum, mCommentNum;
    private LinearLayout mLickLO, mCommentLO;
    private FlipImageView mLike;
    private ImageButton mComment;
    private LinearLayout mLickCommentLo;

    /**
     * Builds a page for a user picture; the "isGroupMedias" key is left unset, so instantiateData
     * reads it as false and takes the picture path.
     */
    public static PictureFragment newInstance(Picture picture, String rel, String uid, boolean isProfileImage) {

        PictureFragment pictureFragment = new PictureFragment();
        Bundle args = new Bundle();
        args.putSerializable("picture", picture);
        args.putString("rel", rel);
        args.putString("uid", uid);
        args.putBoolean("isProfileImage", isProfileImage);
        pictureFragment.setArguments(args);

        return pictureFragment;
    }

    /**
     * Builds a page for group media; no picture or uid is stored, so mPicture, mUid and mFeedItem
     * stay null for this page.
     */
    public static PictureFragment newInstance(GroupMedia media, String rel) {

        PictureFragment pictureFragment = new PictureFragment();
        Bundle args = new Bundle();
        args.putSerializable("media", media);
        args.putString("rel", rel);
        args.putBoolean("isProfileImage", false);
        args.putBoolean("isGroupMedias", true);
        pictureFragment.setArguments(args);

        return pictureFragment;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // When a page that was left hidden becomes visible again, toggling restores both the bar
        // and the action bar.
        if (isVisibleToUser && isHiddenActions) {
            switchHiddenState();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_picture, null);

        // instantiateData must run first because initUI reads mMedia, mPicture and mUid to build
        // the image address, and initButtons needs the views found by initUI.
        instantiateData();
        initUI(view);
        initButtons();

        // Metadata is requested only for non-profile pictures in these three rels, and mFeedItem
        // is non-null only on the picture path; "comment" pages instead redraw straight from the
        // arguments.
        if (mFeedItem != null && !TextUtils.isEmpty(mFeedItem.getId()) && !isProfileImage && (mRel.equals("profile-gallery") || mRel.equals("profile-image") || mRel.equals("post"))) {
            MoovzBaseActivity.mDataManager.requestMediaMetaData(mFeedItem);
        } else if (mRel.equals("comment")) {
            updateUI();
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering here and unregistering in onPause keeps the pair balanced, so events arrive
        // only while the page is resumed.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onStop() {

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        Log.w(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FeedItem feedItem) {

        // Every page receives every posted FeedItem, so only one with the same id as this page's
        // item is applied; an update for another item is ignored.
        if (feedItem != null && feedItem.getId() != null && mFeedItem != null && feedItem.getId().equals(mFeedItem.getId())) {
            mFeedItem = feedItem;

            if(mPicture != null) {
                mPicture.setIsLiked(feedItem.isLicked());
                mPicture.setLikesNum(mFeedItem.getLicksNumber());
                mPicture.setCommentsNum(mFeedItem.getCommentNumber());
            }

            updateUI();
        }
    }

    private void instantiateData() {
        mRel = getArguments().getString("rel");
        isProfileImage = getArguments().getBoolean("isProfileImage", false);
        isGroupMedia = getArguments().getBoolean("isGroupMedias", false);

        if (isGroupMedia) {
            mMedia = (GroupMedia) getArguments().getSerializable("media");

        } else {

            mPicture = (Picture) getArguments().getSerializable("picture");
            // Bundle.getString falls back to "empty" when the uid is missing or null, so the
            // mUid.equals call in updateUI has a string to work on.
            mUid = getArguments().getString("uid", "empty");

            // The like state and counts that the bar and the handlers read live in this FeedItem,
            // built from the picture and its owner's uid.
            mFeedItem = new FeedItem(mPicture, mUid);
        }
    }

    private void initUI(View view) {

        mPhotoView = (BigImageView) view.findViewById(R.id.image_photo);

        mLickNum = (TextView) view.findViewById(R.id.image_lick_text_num);
        mCommentNum = (TextView) view.findViewById(R.id.image_comment_text_num);
        mLickLO = (LinearLayout) view.findViewById(R.id.image_lick_lo);
        mCommentLO = (LinearLayout) view.findViewById(R.id.image_comment_lo);
        mLickCommentLo = (LinearLayout) view.findViewById(R.id.image_lick_comment_lo);
        mLike = (FlipImageView) view.findViewById(R.id.image_lick);
        mComment = (ImageButton) view.findViewById(R.id.image_comment);

        mLickNum.setTypeface(MoovzBaseActivity.regular);
        mCommentNum.setTypeface(MoovzBaseActivity.regular);

        // Group media joins the stored base URL, the rel segment for 4, group id, "/", media id
        // and the image ending. A picture joins the base URL, uid, the rel segment and the image
        // id, then adds "_r160.png" for a profile image (image id "x" gives "...x_r160.png") or
        // ".jpg" otherwise.
        Uri uri = Uri.parse(
                (isGroupMedia) ?
                        MoovzBaseActivity.mPreferenceManager.getString("s3_user_url", "") + MoovzBaseActivity.getURLRelParam(4)
                                + mMedia.getGroupId() + "/" + mMedia.getMediaId()
                                + MoovzBaseActivity.getURLEnding("image")
                        :
                        MainActivity.mPreferenceManager.getString("s3_user_url", "") + mUid + MoovzBaseActivity.getURLRelParam(mRel) + mPicture.getImageId()
                        + (isProfileImage ? "_r160.png" : ".jpg")
        );
        mPhotoView.showImage(uri);

        updateUI();
    }

    private void updateUI() {

        // INVISIBLE keeps the bar's space in the layout; counts fall back to 0 when there is no
        // picture.
        if (mRel.equals("chat") || mRel.equals("group-chat") || mRel.equals("group-image") || isProfileImage) {
            mLickCommentLo.setVisibility(View.INVISIBLE);
        } else {
            mLickCommentLo.setVisibility(View.VISIBLE);
            mLickNum.setText(String.valueOf(mPicture != null ? mPicture.getLicksNum() : 0));
            mCommentNum.setText(String.valueOf(mPicture != null ? mPicture.getCommentsNum() : 0));

            // A picture whose owner uid matches the stored "uid" preference can't be liked by its
            // owner, so the button is disabled.
            if (mUid.equals(MoovzBaseActivity.mPreferenceManager.getString("uid", ""))) {
                mLike.setEnabled(false);
                mLike.setAnimated(false);
                mLike.setImageResource(R.drawable.ic_lick_white_disabled);

            } else if (mFeedItem == null || !mFeedItem.isLicked()) {
                mLike.setEnabled(true);
                mLike.setAnimated(true);
                mLike.setImageResource(R.drawable.ic_lick_white);
            } else {
                mLike.setEnabled(false);
                mLike.setAnimated(false);
                mLike.setImageResource(R.drawable.ic_post_like_pressed);
            }
        }
    }

    private void initButtons() {

        mPhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchHiddenState();
            }
        });

        mLickLO.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The likers dialog opens only when there is at least one like; "comment" pages
                // show likes of the activity's comment item instead.
                if (mFeedItem.getLicksNumber() > 0) {
                    ((MoovzBaseActivity) getActivity()).googleAnalyticsSendEvent("ImageViewer", "LikeBtn", "feed");
                    if (mRel.equals("comment")) {
                        ((MoovzBaseActivity) getActivity()).showCommentLickDialog(((PicturesDisplayActivity) getActivity()).getmCommentItem(), true,
                                mFeedItem.getClassification());
                    } else {
                        ((MoovzBaseActivity) getActivity()).showLickDialog(mFeedItem, false, true);
                    }
                }
            }
        });

        mCommentLO.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MoovzBaseActivity) getActivity()).googleAnalyticsSendEvent("ImageViewer", "Goto ExtendedPost", "feed");
                Intent intent = new Intent(getActivity(), ExtendedFeedItemActivity.class);
                // For "comment" pages a new FeedItem is built from the comment item's feed item
                // id; other pages pass their own item.
                intent.putExtra("FeedItem", mRel.equals("comment") ?
                        new FeedItem(((PicturesDisplayActivity) getActivity()).getmCommentItem().getFeedItemId(), (short) 2) :
                        mFeedItem);
                // This button sends mode 1, while the comment icon below sends mode 2.
                intent.putExtra("CommentMode", 1);
                intent.putExtra("RebuildLayout", true);

                // The new screen scales up from the tapped view's bounds, starting at its top-left
                // corner.
                ActivityOptionsCompat animationOptions =
                        ActivityOptionsCompat.makeScaleUpAnimation(
                                v, 0, 0, v.getWidth(), v.getHeight());

                ActivityCompat.startActivity(getActivity(), intent, animationOptions.toBundle());
            }
        });

        mComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MoovzBaseActivity) getActivity()).googleAnalyticsSendEvent("ImageViewer", "Goto ExtendedPost", "feed");
                Intent intent = new Intent(getActivity(), ExtendedFeedItemActivity.class);
                intent.putExtra("FeedItem", mFeedItem);
                intent.putExtra("CommentMode", 2);
                intent.putExtra("RebuildLayout", true);

                ActivityOptionsCompat animationOptions =
                        ActivityOptionsCompat.makeScaleUpAnimation(
                                v, 0, 0, v.getWidth(), v.getHeight());

                ActivityCompat.startActivity(getActivity(), intent, animationOptions.toBundle());
            }
        });

        mLike.setOnFlipListener(new FlipImageView.OnFlipListener() {
            @Override
            public void onFlipStart(FlipImageView view) {
                // Group media pages have no FeedItem, so a flip there does nothing.
                if(mFeedItem == null) {
                    return;
                }

                if (!mFeedItem.isLicked()) {

                    ((MoovzBaseActivity) getActivity()).googleAnalyticsSendEvent("ImageViewer", "LikeBtn", "feed");
                    // Clickability and this listener are dropped before the request so a further
                    // flip sends no second like.
                    mLike.setClickable(false);
                    mLike.setOnFlipListener(null);

                    if (mRel.equals("comment") && ((PicturesDisplayActivity) getActivity()).mCommentItem != null) {
                        MoovzBaseActivity.mDataManager.requestLike(((PicturesDisplayActivity) getActivity()).mCommentItem,
                                ((PicturesDisplayActivity) getActivity()).mCommentItem.getParentId(), mFeedItem.getClassification());
                    } else {
                        MoovzBaseActivity.mDataManager.requestLike(mFeedItem);
                    }

                    MoovzBaseActivity.mDataManager.playSound(6, 1);
                    // The count is raised locally without waiting for the request (4 becomes 5)
                    // and copied into mPicture, so updateUI shows 5 and the disabled pressed icon
                    // at once.
                    mFeedItem.setLicksNumber(mFeedItem.getLicksNumber() + 1);
                    mFeedItem.setLiked(true);

                    mPicture.setLikesNum(mFeedItem.getLicksNumber());
                    mPicture.setIsLiked(true);

                    updateUI();
                }
            }

            @Override
            public void onClick(FlipImageView view) {
            }

            @Override
            public void onFlipEnd(FlipImageView view) {
                // When the flip animation ends, the button keeps the pressed icon.
                mLike.setDrawable(getResources().getDrawable(R.drawable.ic_post_like_pressed));
            }
        });
    }

    private void switchHiddenState() {

        // Chat pages and profile images never toggle; their bar stays as updateUI set it.
        if (mRel.equals("chat") || mRel.equals("group-chat") || isProfileImage) {
            return;
        }

        // The bar and the support action bar are shown or hidden together, then the flag is
        // flipped. The bar stays hidden for group-image.
        if (isHiddenActions) {
            mLickCommentLo.setVisibility(mRel.equals("group-image") ? View.INVISIBLE : View.VISIBLE);
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        } else {
            mLickCommentLo.setVisibility(View.INVISIBLE);
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        }

        // The flag is flipped only after the views change, so it records the state just applied.
        isHiddenActions = !isHiddenActions;
    }
}
