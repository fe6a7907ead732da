package com.fentenex.moovz.moovz;

import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;

import air.com.interactech.moovz.R;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.fentenex.moovz.managers.DataManager;
import com.fentenex.moovz.model.ConversationItem;
import com.fentenex.moovz.model.FeedItem;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import com.yqritc.scalablevideoview.ScalableVideoView;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;
import java.io.IOException;
import java.util.TimeZone;

/**
 * Expanded view of a single feed item, built into centerLo, with a reposted item's content built
 * into sharedCenterLo. It also implements the Spyglass mention interfaces for token queries and
 * suggestion results.
 */
public class ExtendedFeedItemActivity extends MoovzBaseActivity implements QueryTokenReceiver,
        SuggestionsResultListener,
        SuggestionsVisibilityManager {

    private FeedItem mFeedItem;
    private boolean canPlayVideo;
    private LinearLayout centerLo;
    private LinearLayout sharedCenterLo;

    /**
     * Holds the edited time if the item was edited, otherwise the creation time. buildWelcome sets
     * it.
     */
    private String timeString;

    /**
     * True when the post belongs to the current user. The chat button and the follow button are
     * hidden then.
     */
    private boolean mIsMine;


    /**
     * Inflates the video layout into sharedCenterLo for a reposted video. It plays a muted looping
     * preview when canPlayVideo is set, and a still image otherwise.
     */
    private void buildSharedVideo(final FeedItem sharedFeedItem){

        final View view = View.inflate(this, R.layout.item_feed_video_extended, sharedCenterLo);

        final ImageView image = view.findViewById(R.id.feeditem_image);
        final ImageView imageOverlay = view.findViewById(R.id.feeditem_image_overlay);
        final ScalableVideoView video = view.findViewById(R.id.feeditem_video);
        final CircularProgressBar videoProgressBar = view.findViewById(R.id.feeditem_image_overlay_progressbar);

        // The pieces are joined without separators, so each part must carry its own slashes. If
        // "s3_user_url" is unset, the URL starts with the user id.
        Uri movieurl = Uri.parse((MoovzBaseActivity.mPreferenceManager.getString("s3_user_url", "")
                + sharedFeedItem.getUserId() + MoovzBaseActivity.getURLRelParam(sharedFeedItem.getRelevance()) + sharedFeedItem.getMediaUrl() + ".mp4"));

        FrameLayout.LayoutParams lp;


        // 1 means portrait and 3 means landscape; any other value is treated as square. Heights
        // come from the device screen width. For example, at 1080 px wide: portrait is 1080x1404,
        // landscape is MATCH_PARENT x 810, square is MATCH_PARENT x 1080.
        int ratio = calcRatio(sharedFeedItem.getMediaWidth(), sharedFeedItem.getMediaHeight());
        switch(ratio) {
            case 1: //portrait, use fixed ratio
                // Portrait uses an explicit screen width, not MATCH_PARENT, so the 1.3 height
                // ratio holds against a known width.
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
                // The preview starts only after async prepare completes. It loops and is muted;
                // sound playback is left to VideoAdsActivity on tap.
                video.prepareAsync(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        video.setLooping(true);
                        video.setVolume(0, 0);
                        video.start();
                        // The spinner is hidden only once preparation succeeds.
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
            // Shows the loading drawable right away, before Glide starts the request, so the view
            // is never blank.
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
            // No video is loading in the still-image branch, so the spinner is hidden at once.
            videoProgressBar.setVisibility(View.GONE);
        }

        // The tap target is centerLo, so a tap anywhere in the outer post opens the shared video.
        centerLo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                googleAnalyticsSendEvent("Feed", "VideoClicked", null);
                // This only bumps the in-memory count on the shared item; nothing here sends it
                // anywhere.
                sharedFeedItem.setViewsNumber(sharedFeedItem.getViewsNumber() + 1);
                Intent intent = new Intent(ExtendedFeedItemActivity.this, VideoAdsActivity.class);
                intent.putExtra("VideoUrl", movieurl.toString());
                intent.putExtra("MediaId", sharedFeedItem.getMediaUrl());
                // FeedItemId is the outer post's id, while MediaId comes from the shared item.
                intent.putExtra("FeedItemId", mFeedItem.getId());
                intent.putExtra("IsLive", false);
                intent.putExtra("Type", 1);
                intent.putExtra("Origin", "Post");
                startActivity(intent);
            }
        });
    }

    /**
     * Builds the link or YouTube card for this post into centerLo. Media type 3 is the YouTube
     * variant; every other type is a plain link.
     */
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

        // A preview image needs both a user id and a media key to form its URL. Without either
        // one, the image and its overlay are hidden and only the text row remains.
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

            // The overlay appears only on YouTube previews.
            imageOverlay.setVisibility(mFeedItem.getMediaType() == 3? View.VISIBLE : View.GONE);
        } else {
            image.setVisibility(View.GONE);
            imageOverlay.setVisibility(View.GONE);
        }

        iconImage.setImageResource(mFeedItem.getMediaType() == 3? R.drawable.ic_post_youtube_logo : R.drawable.ic_post_link);
        text.setText(mFeedItem.getMediaTitle());
        // Shows only what getBaseUrl returns for the link, not the full URL.
        textUrl.setText(mDataManager.getBaseUrl(mFeedItem.getUrl()), TextView.BufferType.SPANNABLE);

        centerLo.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mFeedItem.getMediaType() == 3) {
                            googleAnalyticsSendEvent("Feed", "YoutubeClicked", null);
                            Intent intent = new Intent(ExtendedFeedItemActivity.this, YoutubeVideoActivity.class);
                            intent.putExtra("Url", mFeedItem.getUrl());
                            // Checked before starting so that an unresolvable intent does not
                            // throw ActivityNotFoundException.
                            if (mDataManager.isIntentValid(intent)) startActivity(intent);
                        } else {
                            googleAnalyticsSendEvent("Feed", "LinkClicked", null);
                            // Opens the link in whatever app handles ACTION_VIEW for it.
                            Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(mFeedItem.getUrl()));
                            if (mDataManager.isIntentValid(viewIntent)) startActivity(viewIntent);
                        }
                    }
                });
    }

    /**
     * Same card as buildUrl, but it reads sharedFeedItem and inflates into sharedCenterLo.
     */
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

        // The listener goes on centerLo, as in buildSharedVideo, so the whole outer post opens the
        // shared link.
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

    /**
     * Builds the welcome card for this post: header, time, chat, follow, and profile image.
     */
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

        view.setBackgroundColor(ContextCompat.getColor(this, com.fentenex.core.R.color.white));
        // INVISIBLE, not GONE, keeps the menu's space so the header layout does not shift.
        menu.setVisibility(View.INVISIBLE);
        distance.setVisibility(View.GONE);

        name.setText(mFeedItem.getUserName());
        // Verified takes precedence over influencer, both for the icon and for the dialog shown on
        // tap.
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

        // An edited post shows its edit time, not its creation time.
        timeString = mFeedItem.isEdited()? mFeedItem.getTimeEdited() : mFeedItem.getTimeCreated();
        if (!TextUtils.isEmpty(timeString)) {
            long temp = DataManager.FORMATTERX.parseLocalDateTime(timeString).toDate().getTime();
            // The parsed time is read as local, so the default zone offset at that instant is
            // added before comparing. Anything up to 60 s old shows "now"; for example, a post 45
            // s old shows "now" and one 90 s old shows a relative span. An empty time string
            // leaves the field untouched.
            if ((System.currentTimeMillis() - (temp + TimeZone.getDefault().getOffset(temp))) > 60 * 1000) {
                time.setText(DateUtils.getRelativeTimeSpanString(temp + TimeZone.getDefault().getOffset(temp)));
            } else {
                time.setText(getString(R.string.now));
            }
        }

        chat.setVisibility(mIsMine? View.GONE : View.VISIBLE); //hide chat button if its my post
        chat.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(ExtendedFeedItemActivity.this, ChatActivity.class);
                // Only the other user's fields are filled. The remaining values are null, 0 or
                // false, which starts the chat from the counterpart's identity alone.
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
                // Scales the chat screen up from the tapped button's bounds.
                ActivityOptionsCompat options = ActivityOptionsCompat.
                        makeScaleUpAnimation(v, v.getLeft(), v.getTop(), v.getWidth(), v.getHeight());
                ActivityCompat.startActivity(ExtendedFeedItemActivity.this, i, options.toBundle());
            }});

        // Following is offered only on pinned posts by other users. The button is disabled when
        // the author is already a favorite.
        if (mFeedItem.isPinned() && !mIsMine) {
            follow.setVisibility(View.VISIBLE);
            follow.setEnabled(!mFeedItem.isFavorite());
            follow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    googleAnalyticsSendEvent("Feed", "Follow", "post");
                    mDataManager.facebookAnalyticsSendEvent("Follow-Feed");
                    // The favorite flag is set before the request, so the button disables
                    // immediately and cannot send a second follow. The request's outcome is not
                    // awaited.
                    mFeedItem.setFavorite(true);
                    follow.setEnabled(!mFeedItem.isFavorite());
                    mDataManager.requestProfileFollow(mFeedItem.getUserId(), 0, mFeedItem.getClassification());
                    mDataManager.playSound(5, 1);
                }});
        } else {
            follow.setVisibility(View.GONE);
            // Clears any listener so that a hidden button holds no handler.
            follow.setOnClickListener(null);
        }

        name.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the name does exactly what tapping the profile image does.
                userImage.performClick();
            }});

        addProfileImage(userImage, flag, mFeedItem, "_r160.png");
    }

}
