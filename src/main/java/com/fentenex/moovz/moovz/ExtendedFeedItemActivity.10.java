package com.fentenex.moovz.moovz;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.legacy.widget.Space;

import air.com.interactech.moovz.R;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.fentenex.moovz.managers.DataManager;
import com.fentenex.moovz.model.Album;
import com.fentenex.moovz.model.Comment;
import com.fentenex.moovz.model.FeedItem;
import com.fentenex.moovz.model.Picture;
import com.fentenex.moovz.model.ProfileItem;
import com.fentenex.moovz.model.UserLink;
import com.fentenex.moovz.utility.ILinkifyHashListener;
import com.fentenex.moovz.utility.LinkifyHash;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import com.linkedin.android.spyglass.ui.MentionsEditText;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Screen for one feed item and its comments. It implements the Spyglass mention interfaces so the
 * comment box can suggest users while typing.
 */
public class ExtendedFeedItemActivity extends MoovzBaseActivity implements  QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager {

    private static final String TAG = ExtendedFeedItemActivity.class.getSimpleName();
    private FeedItem mFeedItem;
    private String mMyUid;
    private TextView mReply;
    private LinearLayout mReplyLo;
    private MentionsEditText mComment;
    private boolean mIsReply;
    private UserLink mUserLink;
    private Comment mParentComment;

    /**
     * Caches one comment row's child views, so a recycled row skips the findViewById lookups.
     */
    private static class ViewHolder {

        View divider;
        ImageView image;
        ImageView imageOverlay;
        TextView like;
        TextView likeText;
        ImageButton menu;
        TextView name;
        TextView reply;
        Space space;
        TextView text;
        TextView time;
        TextView translate;
        View translateDiv;
        ImageView userImage;
        ImageView verified;
    }

    /**
     * Binds each row straight from mFeedItem.getComments(), so the position passed in is an index
     * into that list.
     */
    private class CommentAdapter extends BaseAdapter {

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Comment comment = (Comment) mFeedItem.getComments().get(position);
            final boolean isCommentMine = comment.getUserId().equals(mMyUid);
            final boolean isPostMine = mFeedItem.getUserId().equals(mMyUid);
            View v = convertView;
            ViewHolder holder;
            // Typefaces are set only when a row is inflated; recycled rows keep them.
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
            // A non-null parent id marks a reply. Replies get an indenting space, a smaller avatar
            // and a different divider.
            holder.space.setVisibility((comment.getParentId() != null) ? View.VISIBLE : View.GONE);
            // Both avatar dimensions must be set from the same reply test, or the image stops
            // being square.
            holder.userImage.getLayoutParams().height = (int)getResources().getDimension((comment.getParentId() != null)
                    ? R.dimen.cocomment_profile_image : R.dimen.comment_profile_image);
            holder.userImage.getLayoutParams().width = (int)getResources().getDimension((comment.getParentId() == null)
                    ? R.dimen.comment_profile_image : R.dimen.cocomment_profile_image);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.divider.getLayoutParams();
            layoutParams.setMargins(0, 0, (comment.getParentId() != null) ? (int)getResources().getDimension(R.dimen.feed_divider_hight) : 0, 0);
            layoutParams.height = (int)getResources().getDimension((comment.getParentId() != null) ? R.dimen.feed_cocomment_divider_hight : R.dimen.feed_comment_divider_hight);
            holder.divider.setLayoutParams(layoutParams);
            holder.name.setText(comment.getUserName());
            // Visibility follows the original description, even when the translated text is the
            // one shown.
            holder.text.setVisibility(TextUtils.isEmpty(comment.getDescription()) ? View.GONE : View.VISIBLE);
            holder.text.setText(comment.isTranslated() ? comment.getTranslatedDescription() : comment.getDescription());
            holder.text.setTextColor(ContextCompat.getColor(ExtendedFeedItemActivity.this, comment.isTranslated() ? R.color.primary : com.fentenex.core.R.color.dark));
            // type 1 is a picture, type 2 a video
            holder.imageOverlay.setVisibility(comment.getType() == 2 ? View.VISIBLE : View.GONE);
            holder.image.setVisibility(comment.getType() == 1 || comment.getType() == 2 ? View.VISIBLE : View.GONE);
            if (comment.getType() == 1 || comment.getType() == 2) {
                // A media URL needs both the user id and the media id; if either is empty, the
                // failure drawable is shown and nothing is requested.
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
                            // The post's view count is raised locally when a comment video is
                            // opened.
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
                            // A one-picture album is wrapped around the comment image. The reply
                            // count falls back to 0 when the comment has no co-comment list.
                            list.add(new Picture("0", comment.getMediaId(), comment.getPublicId(), comment.getDescription(), 1, (comment.getCoComments() != null) ? comment.getCoComments().size() : 0, comment.getLikesNum(), true, comment.isLiked(), comment.getTime(), "Comment"));
                            Album album = new Album("Post", comment.getTime(), 1, list);
                            intent.putExtra("Album", album);
                            intent.putExtra("UID", comment.getUserId());
                            intent.putExtra("Rel", "comment");
                            // The feed item id is stored on the comment before it is put in the
                            // intent, so the viewer gets both.
                            comment.setFeedItemId(mFeedItem.getId());
                            intent.putExtra("Comment", comment);
                            // The picture viewer is started for result 9308, and only when
                            // mDataManager accepts the intent.
                            if (mDataManager.isIntentValid(intent)) {
                                ActivityOptionsCompat compat = ActivityOptionsCompat
                                        .makeScaleUpAnimation(view, view.getLeft(), view.getTop(), view.getWidth(), view.getHeight());
                                ActivityCompat.startActivityForResult(ExtendedFeedItemActivity.this, intent, 9308, compat.toBundle());
                            }
                        }
                    }
                });
            }
            // Mentions are placed on the text already in the view, so they follow whichever
            // version is shown, original or translated.
            if (comment.getUserLinks() != null) {
                String text = holder.text.getText().toString();
                SpannableString spanText = new SpannableString(text);
                int index = 0;
                for (final UserLink link : comment.getUserLinks()) {
                    final String nick = link.getNickname();
                    // Each nickname is searched from the end of the previous match, so repeated
                    // names map to successive places. For "anna, anna" with two links to "anna",
                    // the spans are 0..4 and then 6..10. A nickname that is not found starts at 0,
                    // and its end is capped at the text length.
                    int start = (text.indexOf(nick, index) >= 0) ? text.indexOf(nick, index) : 0;
                    int end = ((start + nick.length()) <= text.length()) ? (start + nick.length()) : text.length();
                    index = end;
                    spanText.setSpan(new ClickableSpan() {

                        @Override
                        public void onClick(View textView) {
                            googleAnalyticsSendEvent("Feed", "mention", null);
                            // A mention of the current user opens their own profile screen instead
                            // of the public one.
                            Intent i = new Intent(ExtendedFeedItemActivity.this, mMyUid.equals(link.getUserId()) ? ProfileMyActivity.class : ProfileActivity.class);
                            // The profile is built only from the link's id, nickname, picture and
                            // country; every other field is zero, false or null.
                            i.putExtra("Profile", new ProfileItem(link.getUserId(), link.getNickname(), link.getPictureId(), (short) 0, (short) 0, (short) 0, 0, null, link.getCountryCode(), false, false, false, false, false, null, 0, 0, null, 0, 0, 0, new int[0]));
                            startActivity(i);
                        }
                    }, start, end, 0);
                }
                holder.text.setText(spanText);
                holder.text.setMovementMethod(new LinkMovementMethod());
            }
            // Hashtags are linked after the mention spans are applied, and the hashtag listener is
            // set again on every bind.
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
            // The device zone offset at that instant is added to the parsed comment time before it
            // is compared with the current time.
            long t = DataManager.FORMATTERX.parseLocalDateTime(comment.getTime()).toDate().getTime();
            long local = t + tz.getOffset(t);
            long timeDiff = System.currentTimeMillis() - local;
            // Anything up to one minute old, including a negative difference, shows "now". Past
            // that, the largest whole unit is used: 30-day months, then days, hours, minutes. For
            // example, 90,000,000 ms is 25 hours and shows "1d".
            if (timeDiff > 60 * 1000) {
                // The 30L keeps this product in long arithmetic. In int, 30*24*60*60*1000 =
                // 2,592,000,000 would overflow past 2,147,483,647.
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
            // Verified takes priority over influencer, both for the badge and for the dialog
            // above.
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

            // Translation is offered only for other users' comments that have a description.
            holder.translate.setVisibility(isCommentMine || TextUtils.isEmpty(comment.getDescription()) ? View.GONE : View.VISIBLE);
            holder.translateDiv.setVisibility(isCommentMine || TextUtils.isEmpty(comment.getDescription()) ? View.GONE : View.VISIBLE);
            holder.translate.setTextColor(ContextCompat.getColor(ExtendedFeedItemActivity.this, comment.isTranslated() ? R.color.primary : com.fentenex.core.R.color.grey6));
            holder.translate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping toggles the translation. If no translated text is cached yet, only
                    // the request is sent here and the translated flag is left unset.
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
                    // Rebinds every row so the text, colour and button state match the new flag.
                    notifyDataSetChanged();
                    googleAnalyticsSendEvent("Feed", "Translate", "comment");
                }
            });

            holder.text.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Devices before Honeycomb only have the older text clipboard API.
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
                    // Returning false leaves the long click unconsumed.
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
                                mDataManager.requestFeedItemCommentDelete(mFeedItem.getId(), comment.getPublicId());
                                // The row is removed locally right after the delete request is
                                // sent. The comment count is then recomputed from the remaining
                                // list size.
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
                    // The menu is chosen in order: own comment, then own post, then anyone else's
                    // comment.
                    popupMenu.inflate(isCommentMine ? R.menu.popupmenu_commentmine : isPostMine ? R.menu.popupmenu_comment_postmine : R.menu.popupmenu_comment);
                    // All three menus must define popup_remove_tag, because the result of findItem
                    // is used without a null check.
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
                            .makeScaleUpAnimation(view, view.getLeft(), view.getTop(), view.getWidth(), view.getHeight());
                    ActivityCompat.startActivity(ExtendedFeedItemActivity.this, i, compat.toBundle());
                }
            });

            // With zero likes, the count is hidden and its click listener is removed.
            holder.likeText.setText((comment.getLikesNum() > 0) ? String.valueOf(comment.getLikesNum()) : "");
            holder.likeText.setVisibility((comment.getLikesNum() > 0) ? View.VISIBLE : View.GONE);
            holder.likeText.setOnClickListener((comment.getLikesNum() < 1) ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCommentLickDialog(comment, true, mFeedItem.getClassification());
                }
            });

            // Own comments cannot be liked, and a comment already liked cannot be liked again from
            // this row.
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
                        // The guard and the immediate setClickable(false) stop a second tap from
                        // counting twice. The count and flag are updated locally before the
                        // request is sent.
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
                    // Replies always attach to the top-level comment. Replying to a reply uses
                    // that reply's parent.
                    mParentComment = (comment.getParentComment() != null) ? comment.getParentComment() : comment;
                    mReplyLo.setVisibility(View.VISIBLE);
                    String replyTxt = String.format(getString(R.string.replying_to_username), comment.getUserName());
                    SpannableString spannableString = new SpannableString(replyTxt);
                    ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(ExtendedFeedItemActivity.this, R.color.primary));
                    // Only the trailing user name is coloured, which assumes the format string
                    // ends with it. For "Replying to anna", which is 16 chars with a 4-char name,
                    // the span is 12..16.
                    spannableString.setSpan(foregroundColorSpan, replyTxt.length()-comment.getUserName().length(), replyTxt.length(), 0);
                    mReply.setText(spannableString);
                    mComment.setHint(R.string.add_reply);
                    // mIsReply is true only when the tapped comment is itself a reply.
                    mIsReply = (comment.getParentComment() != null);
                    // A mention link is prepared only when replying to someone else's reply.
                    if (comment.getParentComment() != null && !mMyUid.equals(comment.getUserId())) {
                        mUserLink = new UserLink(comment.getUserId(), comment.getUserName(), comment.getPictureId(), comment.getCountryCode(), "", 0, 1);
                    }
                    showSoftKeyboard(mComment);
                }
            });

            return v;
        }

    }

}
