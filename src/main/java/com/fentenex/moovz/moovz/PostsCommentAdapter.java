/*
 * Shows at most the first three comments of one feed post as rows of a RecyclerView, every row
 * inflated from the same layout and held by a CommentViewHolder. The constructor trims the list
 * and reads the current user's uid once. onBindViewHolder then lays out each row according to
 * whether the comment is a reply (it has a parent id), makes mentions and hashtags clickable, and
 * loads the avatar and any attached media with Glide from a base URL kept in preferences. It also
 * wires taps to profile, media, translation, like and full-post screens. The like and translate
 * handlers change the Comment objects in place, and the list is the caller's own list or a view of
 * it, so those changes are visible to the caller.
 */
package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.legacy.widget.Space;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.fentenex.moovz.managers.DataManager;
import com.fentenex.moovz.model.Album;
import com.fentenex.moovz.model.Comment;
import com.fentenex.moovz.model.FeedItem;
import com.fentenex.core.model.Picture;
import com.fentenex.moovz.model.ProfileItem;
import com.fentenex.moovz.model.UserLink;
import com.fentenex.moovz.utility.ILinkifyHashListener;
import com.fentenex.moovz.utility.LinkifyHash;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class PostsCommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = PostsCommentAdapter.class.getSimpleName();
    /**
     * Click handlers cast this to MoovzBaseActivity and, for the row tap, to Activity, so it must
     * be an activity of that type, not an application context.
     */
    private Context mContext;
    private FeedItem feedItem;
    private List<Comment> comments;
    /**
     * Read once at construction, so a uid saved later is not seen here. If no uid is stored it is
     * the empty string, and mine is then true only for comments whose user id is also empty.
     */
    private String mMyUid;
    /**
     * Classification of the whole feed item; it is passed with every like request and to the
     * likers dialog.
     */
    private String clasification;

    public PostsCommentAdapter(Context context, FeedItem item, List<Comment> comments) {
        mContext = context;
        feedItem = item;
        // Only the first three comments are kept; with five comments, indexes 0 to 2 remain.
        // subList returns a view backed by the caller's list, so that list must not gain or lose
        // items while the adapter uses it, or access throws ConcurrentModificationException. A
        // list of three or fewer, or null, is kept as given.
        this.comments = comments == null || comments.size() <= 3 ? comments : comments.subList(0, 3);
        clasification = item.getClassification();
        // Requires the static preference manager of MoovzBaseActivity to be set up before any
        // adapter is built.
        mMyUid = MoovzBaseActivity.mPreferenceManager.getString("uid", "");
    }

    public Comment getItem(int position) {
        return comments.get(position);
    }

    @Override
    public int getItemCount() {
        // A null or empty list gives zero rows, so onBindViewHolder is never reached with a null
        // list.
        return comments == null || comments.size() <= 0 ? 0 : comments.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is only one view type, so viewType is ignored.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_feed_footer_comment, parent, false);
        return new CommentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final Comment comment = comments.get(position);
        // Marks the viewer's own comment; it is used only to hide the translate control further
        // down.
        final boolean mine = comment != null && mMyUid.equals(comment.getUserId());
        if (comment != null) {
            CommentViewHolder commentViewHolder = (CommentViewHolder) holder;
            // Holders are recycled between top-level comments and replies, so every
            // reply-dependent property is set in both directions here rather than only for
            // replies.
            commentViewHolder.space.setVisibility(comment.getParentId() != null ? View.VISIBLE : View.GONE);
            // Both width and height resolve to the reply size when a parent id exists and to the
            // regular size otherwise. The conditions are written in opposite forms but pick the
            // same dimension.
            commentViewHolder.userImage.getLayoutParams().height = (int) mContext.getResources().getDimension(comment.getParentId() != null ? (R.dimen.cocomment_profile_image) : (R.dimen.comment_profile_image));
            commentViewHolder.userImage.getLayoutParams().width = (int) mContext.getResources().getDimension(comment.getParentId() == null  ? (R.dimen.comment_profile_image) : (R.dimen.cocomment_profile_image));

            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) commentViewHolder.divider.getLayoutParams();
            // Replies get a right margin and their own divider height; top-level comments get no
            // margin.
            marginLayoutParams.setMargins(0, 0, comment.getParentId() != null ? (int) mContext.getResources().getDimension(R.dimen.feed_divider_hight) : 0, 0);
            marginLayoutParams.height = (int) mContext.getResources().getDimension(comment.getParentId() != null ? (R.dimen.feed_cocomment_divider_hight): (R.dimen.feed_comment_divider_hight));
            commentViewHolder.divider.setLayoutParams(marginLayoutParams);

            commentViewHolder.name.setText(comment.getUserName());
            // When the translated flag is set, the translation replaces the original text and the
            // primary color marks it as translated.
            commentViewHolder.text.setText((comment.isTranslated()) ? comment.getTranslatedDescription() : comment.getDescription());
            commentViewHolder.text.setTextColor(ContextCompat.getColor(mContext, comment.isTranslated() ? R.color.primary : com.fentenex.core.R.color.grey6));
            if (comment.getUserLinks() != null) {
                // The string is read back from the TextView so that mention offsets index exactly
                // the text on screen, which is the translation when one is shown.
                String text = commentViewHolder.text.getText().toString();
                SpannableString wordtoSpan = new SpannableString(text);
                int start, end = 0;
                // Each mention is searched after the end of the previous one
                for (final UserLink userLink : comment.getUserLinks()) {
                    String nickname = userLink.getNickname();
                    // Each search starts where the previous mention ended, so repeated nicknames
                    // map to successive occurrences. For the text "hi @ann and @ann" with two
                    // "@ann" links, the first span is 3 to 7 and the second is 12 to 16. A
                    // nickname that is not found falls back to start 0, so the span covers the
                    // opening characters of the text.
                    start = (text.indexOf(nickname, end) >= 0) ? text.indexOf(nickname, end) : 0;
                    // The end is clamped to the text length so setSpan never runs past the string,
                    // even after the fallback to 0 with a nickname longer than the text.
                    end = (start + nickname.length() <= text.length()) ? (start + nickname.length()) : text.length();
                    wordtoSpan.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            ((MoovzBaseActivity)mContext).googleAnalyticsSendEvent("Feed", "mention", null);
                            // The uid is read again at tap time. A mention of oneself opens the
                            // own-profile screen and any other mention opens the public profile.
                            Intent intent = new Intent(mContext, MoovzBaseActivity.mPreferenceManager.getString("uid", "").equals(userLink.getUserId()) ? ProfileMyActivity.class : ProfileActivity.class);
                            // The profile is built only from the fields the link carries; every
                            // other count, flag and list is zero, false, null or empty.
                            intent.putExtra("Profile", new ProfileItem(userLink.getUserId(), userLink.getNickname(), userLink.getPictureId(), (short) 0, (short) 0, (short) 0, 0, null, userLink.getCountryCode(), false, false, false, false, false, null, 0, 0, null, 0, 0, 0, new int[] {}));
                            mContext.startActivity(intent);
                        }
                    }, start, end, 0);
                }
                commentViewHolder.text.setText(wordtoSpan);
            }
            // These calls run after the mention spans are set, so they work on the already spanned
            // text.
            LinkifyHash.addLinks(commentViewHolder.text, 1);
            LinkifyHash.addLinks(commentViewHolder.text, DataManager.mTagMatcher, null);
            // The listener is registered through a static method of LinkifyHash, not on this
            // TextView, and is set again on every bind.
            LinkifyHash.setListener(new ILinkifyHashListener() {
                @Override
                public void onHashClicked(String hash) {
                    ((MoovzBaseActivity)mContext).googleAnalyticsSendEvent("ExtendedFeed", "hashtag", null);
                    Intent intent = new Intent(mContext, MomentActivity.class);
                    intent.putExtra("HashTag", hash);
                    mContext.startActivity(intent);
                }
            });

            // Only types 1 and 2 carry media. Type 2 also shows the overlay and plays an .mp4 on
            // tap, while type 1 opens the picture viewer.
            if (comment.getType() == 1 || comment.getType() == 2) {
                commentViewHolder.image.setVisibility(View.VISIBLE);
                commentViewHolder.imageOverlay.setVisibility(comment.getType() == 2 ? View.VISIBLE : View.GONE);
                // Both types load a .jpg thumbnail from base URL + userId + "/feed/" + mediaId.
                // The failure placeholder is shown directly when either id is empty.
                if (!TextUtils.isEmpty(comment.getUserId()) && !TextUtils.isEmpty(comment.getMediaId()))
                    GlideApp.with(mContext).asDrawable().error(R.drawable.bg_placeholder_failed).placeholder(com.fentenex.core.R.color.grey3).diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter().transition(DrawableTransitionOptions.withCrossFade()).load(MainActivity.mPreferenceManager.getString("s3_user_url", "") + comment.getUserId() + "/feed/" + comment.getMediaId() + ".jpg").into(commentViewHolder.image);
                else commentViewHolder.image.setImageResource(R.drawable.bg_placeholder_failed);
                commentViewHolder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (comment.getType() == 2) {
                            Uri videoUri = Uri.parse(MoovzBaseActivity.mPreferenceManager.getString("s3_user_url", "") + comment.getUserId() + "/feed/" + comment.getMediaId() + ".mp4");
                            // The view count is incremented only on the local feed item before the
                            // player opens.
                            feedItem.setViewsNumber(feedItem.getViewsNumber() + 1);
                            Intent intent = new Intent(mContext, VideoAdsActivity.class);
                            intent.putExtra("VideoUrl", videoUri.toString());
                            intent.putExtra("MediaId", comment.getMediaId());
                            intent.putExtra("FeedItemId", feedItem.getId());
                            intent.putExtra("IsLive", false);
                            intent.putExtra("Type", 3);
                            mContext.startActivity(intent);
                        } else {
                            Intent intent = new Intent(mContext, PicturesDisplayActivity.class);
                            List<Picture> pictures = new ArrayList<>();
                            // The single attached image is wrapped in a one-picture Album so the
                            // picture viewer can show it. A null co-comment list counts as 0
                            // replies.
                            pictures.add(new Picture("0", comment.getMediaId(), comment.getPublicId(), comment .getDescription(), 1, comment.getCoComments() != null ? comment.getCoComments() .size() : 0, comment.getLikesNum(), true, comment.isLiked(), comment.getTime(), "Comment"));
                            intent.putExtra("Album", new Album("Post", comment.getTime(), 1, pictures));
                            intent.putExtra("UID", comment.getUserId());
                            intent.putExtra("Rel", "comment");
                            intent.putExtra("Comment", comment);
                            // If the intent is not accepted by isIntentValid, the tap does
                            // nothing.
                            if (MoovzBaseActivity.mDataManager.isIntentValid(intent)) {
                                ActivityOptionsCompat activityOptionsCompat = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                                ActivityCompat.startActivity(mContext, intent, activityOptionsCompat.toBundle());
                            }
                        }
                    }
                });
            } else {
                commentViewHolder.image.setVisibility(View.GONE);
            }

            if (comment.getTime() != null) {
                // The stored string is parsed as a local date-time and turned into an instant in
                // the default zone. Then that zone's offset at that instant is added before
                // subtracting from the current time.
                long time = DataManager.FORMATTERX.parseLocalDateTime(comment.getTime()).toDate().getTime();
                long duration = System.currentTimeMillis() - (time + TimeZone.getDefault().getOffset(time));
                // Any duration of one minute or less, including a negative one, shows the "now"
                // string. Every larger duration gives at least 1 in the minute branch, so some
                // text is always set.
                if (duration > 60000) {
                    long days;
                    // Larger units are tried first and each division truncates. For example,
                    // 5,400,000 ms gives 0 thirty-day blocks and 0 days, then 1 hour, so it shows
                    // "1h". A month here is a fixed 30 days, so 59 days still shows "1M".
                    if ((days = (duration / TimeUnit.DAYS.toMillis(30))) >= 1)
                        commentViewHolder.time.setText(days + "M");
                    else {
                        if ((days = (duration / TimeUnit.DAYS.toMillis(1))) >= 1)
                            commentViewHolder.time.setText(days + "d");
                        else {
                            if ((days = (duration / TimeUnit.HOURS.toMillis(1))) >= 1)
                                commentViewHolder.time.setText(days + "h");
                            else {
                                if ((days = (duration / TimeUnit.MINUTES.toMillis(1))) >= 1)
                                    commentViewHolder.time.setText(days + "m");
                            }
                        }
                    }
                } else {
                    commentViewHolder.time.setText(mContext.getString(R.string.now));
                }

            } else {
                commentViewHolder.time.setText("");
            }

            // A verified comment shows the verified icon even when it is also an influencer.
            if (comment.isVerified()) {
                commentViewHolder.verified.setVisibility(View.VISIBLE);
                commentViewHolder.verified.setImageResource(R.drawable.icon_verified);
            } else if (comment.isInfluencer()) {
                commentViewHolder.verified.setVisibility(View.VISIBLE);
                commentViewHolder.verified.setImageResource(R.drawable.icon_influencer);
            } else {
                commentViewHolder.verified.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(comment.getUserId()) && !TextUtils.isEmpty(comment.getPictureId())) {
                // Avatars are the _r80.png variant under the user's profile path, cropped to a
                // circle; the default avatar covers loading and errors.
                GlideApp.with(mContext).asDrawable().error(R.drawable.ic_profileimage_feed).placeholder(R.drawable.ic_profileimage_feed).diskCacheStrategy(DiskCacheStrategy.ALL).circleCrop().transition(DrawableTransitionOptions.withCrossFade()).load(MainActivity.mPreferenceManager.getString("s3_user_url", "") + comment.getUserId() + "/profile/" + comment.getPictureId() + "_r80.png").into(commentViewHolder.userImage);
            } else {
                commentViewHolder.userImage.setImageResource(R.drawable.ic_profileimage_feed);
            }


            // The translate control and its divider share one rule: shown only for other users'
            // comments that have non-empty original text.
            commentViewHolder.translate.setVisibility(!mine && !TextUtils.isEmpty(comment.getDescription()) ? View.VISIBLE : View.GONE);
            commentViewHolder.translateDiv.setVisibility(!mine && !TextUtils.isEmpty(comment.getDescription()) ? View.VISIBLE : View.GONE);
            commentViewHolder.translate.setTextColor(ContextCompat.getColor(mContext, comment.isTranslated() ? R.color.primary:com.fentenex.core.R.color.grey6));
            commentViewHolder.translate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This toggles the translation. A translated comment goes back to the
                    // original. Otherwise a cached translation is shown, and if none exists one is
                    // requested. The request path changes neither the flag nor the row here.
                    if(!TextUtils.isEmpty(comment.getDescription())){
                        if (comment.isTranslated()) {
                            comment.setTranslated(false);
                            // Rebinding the row lets onBindViewHolder choose the text and colors
                            // from the new flag.
                            notifyItemChanged(position);
                        } else {
                            if (TextUtils.isEmpty(comment.getTranslatedDescription()))
                                MoovzBaseActivity.mDataManager.requestFeedTranslation(comment.getDescription(), comment.getPublicId());
                            else {
                                comment.setTranslated(true);
                                notifyItemChanged(position);
                            }
                        }
                        ((MoovzBaseActivity) mContext).googleAnalyticsSendEvent("Feed", "translate", "comment");
                    }
                    }
                });

            commentViewHolder.userImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mContext, ProfileActivity.class);
                    // Unlike mention taps, the avatar always opens the public profile screen, with
                    // a ProfileItem built from the comment itself.
                    intent.putExtra("Profile", new ProfileItem(comment));
                    ActivityOptionsCompat activityOptionsCompat = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                    ActivityCompat.startActivity(mContext, intent, activityOptionsCompat.toBundle());
                }
            });

            // A zero count leaves the label empty and hides it.
            commentViewHolder.likeText.setText(comment.getLikesNum() > 0? String.valueOf(comment.getLikesNum()):"");
            commentViewHolder.likeText.setVisibility(comment.getLikesNum() > 0? View.VISIBLE:View.GONE);
            commentViewHolder.likeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The likers dialog opens only when there is at least one like.
                    if(comment.getLikesNum() > 0)
                        ((MoovzBaseActivity)mContext).showCommentLickDialog(comment, true, clasification);
                }
            });
            // A liked comment stays selected and cannot be clicked; this path offers no way to
            // unlike and sets no listener.
            if (comment.isLiked()) {
                commentViewHolder.like.setSelected(true);
                commentViewHolder.like.setClickable(false);
            } else {
                commentViewHolder.like.setSelected(false);
                // It is re-enabled here because the click handler below disables the button, and
                // the holder may be reused for a comment that is not liked.
                commentViewHolder.like.setEnabled(true);
                commentViewHolder.like.setClickable(true);
                commentViewHolder.like.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // This guards against a second tap before the rebind. The button is
                        // disabled and the count is raised locally before the request is sent, so
                        // 4 likes show as 5 at once.
                        if (!comment.isLiked()) {
                            ((CommentViewHolder) holder).like.setClickable(false);
                            ((CommentViewHolder) holder).like.setEnabled(false);
                            ((CommentViewHolder) holder).like.setSelected(true);
                            comment.setLikesNum(comment.getLikesNum() + 1);
                            comment.setLiked(true);
                            ((CommentViewHolder) holder).likeText.setText(comment.getLikesNum() > 0? String.valueOf(comment.getLikesNum()):"");
                            ((CommentViewHolder) holder).likeText.setVisibility(comment.getLikesNum() > 0? View.VISIBLE:View.GONE);
                            ((MoovzBaseActivity)mContext).googleAnalyticsSendEvent("Feed", "LikeBtn", "comment");
                            MoovzBaseActivity.mDataManager.facebookAnalyticsSendEvent("comment-like");
                            // The parent id and classification go with the request so that likes
                            // on replies and on top-level comments can be told apart.
                            MoovzBaseActivity.mDataManager.requestLike(comment, comment.getParentId(), clasification);
                            MoovzBaseActivity.mDataManager.playSound(6, 1);
                        }
                    }
                });
            }
            commentViewHolder.lo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap on the row opens the full post in comment mode 3, positioned on this
                    // comment by its public id. It uses startActivityForResult, which is why
                    // mContext must be an Activity.
                    Intent intent = new Intent(mContext, ExtendedFeedItemActivity.class).putExtra("FeedItem", feedItem).putExtra("CommentMode", 3).putExtra("CommentId", comment.getPublicId());
                    ActivityOptionsCompat activityOptionsCompat = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                    ActivityCompat.startActivityForResult((Activity) mContext, intent, 9306, activityOptionsCompat.toBundle());
                }
            });
        }
    }

    /**
     * Looks up every row view once and applies the fonts when the holder is created; binding only
     * changes content, visibility and listeners.
     */
    public class CommentViewHolder extends RecyclerView.ViewHolder {
        TextView name, text, time, like, translate, reply, likeText;
        ConstraintLayout lo;
        Space space;
        ImageView userImage, image, verified, imageOverlay;
        View translateDiv, divider;

        public CommentViewHolder(View view) {
            super(view);
            lo = view.findViewById(R.id.comment_lo);
            name = view.findViewById(R.id.comment_name);
            text = view.findViewById(R.id.comment_text);
            time = view.findViewById(R.id.comment_time);
            likeText = view.findViewById(R.id.comment_likes_text);
            like = view.findViewById(R.id.comment_like);
            userImage = view.findViewById(R.id.comment_user_image);
            image = view.findViewById(R.id.comment_image);
            imageOverlay = view.findViewById(R.id.comment_image_overlay);
            verified = view.findViewById(R.id.comment_icon);
            translate = view.findViewById(R.id.comment_translate);
            translateDiv = view.findViewById(R.id.comment_divider1);
            reply = view.findViewById(R.id.comment_reply);
            space = view.findViewById(R.id.comment_space);
            divider = view.findViewById(R.id.comment_top_divider);
            // The typefaces come from static fields of MoovzBaseActivity, which must be loaded
            // before the first holder is created.
            name.setTypeface(MoovzBaseActivity.bold);
            text.setTypeface(MoovzBaseActivity.regular);
            time.setTypeface(MoovzBaseActivity.regular);
            likeText.setTypeface(MoovzBaseActivity.regular);
            translate.setTypeface(MoovzBaseActivity.bold);
            like.setTypeface(MoovzBaseActivity.bold);
            reply.setTypeface(MoovzBaseActivity.bold);
        }
    }
}
