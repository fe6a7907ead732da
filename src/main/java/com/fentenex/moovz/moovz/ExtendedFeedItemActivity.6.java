package com.fentenex.moovz.moovz;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;

import air.com.interactech.moovz.R;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.fentenex.moovz.managers.DataManager;
import com.fentenex.moovz.model.Album;
import com.fentenex.moovz.model.FeedItem;
import com.fentenex.moovz.model.Picture;
import com.fentenex.moovz.model.ProfileItem;
import com.fentenex.moovz.model.UserLink;
import com.fentenex.moovz.utility.ILinkifyHashListener;
import com.fentenex.moovz.utility.LinkifyHash;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import com.yqritc.scalablevideoview.ScalableVideoView;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the text, shared text, image and video views of an extended feed post and wires
 * their clicks, translation and links.
 */

public class ExtendedFeedItemActivity extends MoovzBaseActivity implements QueryTokenReceiver, SuggestionsResultListener,
        SuggestionsVisibilityManager {

    private boolean mIsMine;

    private String mMyUid;

    private FeedItem mFeedItem;

    private View textLo;

    private ViewGroup sharedTextLo;

    private LinearLayout centerLo;

    private boolean canPlayVideo;

    /**
     * Fills the main post text: hides the block for an empty description, otherwise sets text,
     * translate toggle, mention spans, hashtag links and copy on long press.
     */
    private void buildText() {
        TextView text = textLo.findViewById(R.id.feeditem_text);
        TextView translateText = textLo.findViewById(R.id.feeditem_translate_text);

        text.setTypeface(regular);
        translateText.setTypeface(regular);

        if (TextUtils.isEmpty(mFeedItem.getDescription())) {
            textLo.setVisibility(View.GONE);
        }
        else {
            textLo.setVisibility(View.VISIBLE);

            text.setText(mFeedItem.isTranslated() ? mFeedItem.getTranslatedDescription() : mFeedItem.getDescription());
            // Translated text is always primary colored; otherwise media type 19 gets white text
            // and every other type dark.
            text.setTextColor(ContextCompat.getColor(this, mFeedItem.isTranslated() ? R.color.primary :
                    mFeedItem.getMediaType() == 19 ? com.fentenex.core.R.color.white : com.fentenex.core.R.color.dark));
            // Size depends on the original description length even when the translation is shown:
            // 41 or more characters gives 17sp, 40 or fewer gives 30sp.
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFeedItem.getDescription().length() > 40 ? 17 : 30);

            // The translate toggle is never shown on the user's own posts.
            translateText.setVisibility(!mIsMine && !TextUtils.isEmpty(mFeedItem.getDescription()) ? View.VISIBLE : View.GONE);
            translateText.setText(getString(mFeedItem.isTranslated() ? R.string.see_original : R.string.see_translation));
            translateText.setTextColor(ContextCompat.getColor(this, !mFeedItem.isTranslated() ? com.fentenex.core.R.color.grey5 : R.color.primary));
            translateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    googleAnalyticsSendEvent("Feed", "Translate", "extended post");

                    if (TextUtils.isEmpty(mFeedItem.getDescription())) return;

                    if (mFeedItem.isTranslated()) {
                        mFeedItem.setTranslated(false);
                        updateHeaderView();
                    } else {
                        // Without a cached translation only a request is sent and the flag stays
                        // false; otherwise the flag flips and the header is rebuilt.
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
                // Mentions are searched in the text as displayed, so when the translation is shown
                // the nicknames must appear in the translated string.
                final String body = text.getText().toString();
                SpannableString spannableString = new SpannableString(body);
                int searchFrom = 0;

                for (final UserLink link : mFeedItem.getUserLinks()) {
                    final String nickmame = link.getNickname();

                    // When a nickname is not found after searchFrom, its span falls back to the
                    // start of the body at offset 0 rather than being skipped.
                    int nameStart = body.indexOf(nickmame, searchFrom) >= 0 ? body.indexOf(nickmame, searchFrom) : 0;
                    // The end is clamped to the body length so setSpan never gets an end past the
                    // text, for example when the fallback start of 0 meets a nickname longer than
                    // the body.
                    int nameEnd = nameStart + nickmame.length() <= body.length() ?
                            nameStart + nickmame.length() : body.length();

                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            googleAnalyticsSendEvent("Feed", "mention", null);

                            // mMyUid must be non-null here; a mention of the current user opens
                            // ProfileMyActivity, anyone else ProfileActivity.
                            Intent intent = new Intent(ExtendedFeedItemActivity.this, mMyUid.equals(link.getUserId()) ?
                                    ProfileMyActivity.class : ProfileActivity.class);
                            // Only id, nickname, picture and country come from the link; every
                            // other profile field is zero, false, null or empty.
                            intent.putExtra("Profile", new ProfileItem(link.getUserId(), link.getNickname(),
                                    link.getPictureId(), (short) 0, (short) 0, (short) 0,
                                    0, null, link.getCountryCode(), false, false, false, false,
                                    false, null, 0, 0, null, 0,
                                    0, 0, new int[]{}));
                            startActivity(intent);
                        }
                    };

                    spannableString.setSpan(clickableSpan, nameStart, nameEnd, 0);

                    // The search resumes after the previous match, so links are matched in list
                    // order and a nickname that appears twice maps to successive occurrences.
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
                    // Copies whatever is currently displayed, so a shown translation is copied
                    // instead of the original.
                    ClipData clip = ClipData.newPlainText("Copied Text", text.getText());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(ExtendedFeedItemActivity.this, getString(R.string.text_copied), Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
        }
    }

    /**
     * Same as buildText for the shared post's text, with the translate toggle controlled by
     * canBeTranslated.
     */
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
            // Unlike the main text, the shared text color does not depend on the media type.
            text.setTextColor(ContextCompat.getColor(this, sharedFeedItem.isTranslated() ? R.color.primary : com.fentenex.core.R.color.dark));
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sharedFeedItem.getDescription().length() > 40 ? 17 : 30);

            // The caller decides via canBeTranslated whether the toggle may show, instead of the
            // ownership check used for the main text.
            translateText.setVisibility(canBeTranslated && !TextUtils.isEmpty(sharedFeedItem.getDescription()) ?
                    View.VISIBLE : View.GONE);
            translateText.setText(getString(sharedFeedItem.isTranslated() ? R.string.see_original : R.string.see_translation));
            translateText.setTextColor(ContextCompat.getColor(this, !sharedFeedItem.isTranslated() ? com.fentenex.core.R.color.grey5 : R.color.primary));
            translateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    googleAnalyticsSendEvent("Feed", "Translate", "extended post");

                    if (TextUtils.isEmpty(sharedFeedItem.getDescription())) return;

                    // Here only the shared item's flag changes; unlike buildText, this listener
                    // calls no view refresh.
                    if (sharedFeedItem.isTranslated()) {
                        sharedFeedItem.setTranslated(false);
                    } else {
                        if (TextUtils.isEmpty(sharedFeedItem.getTranslatedDescription()))
                            mDataManager.requestFeedTranslation(sharedFeedItem.getDescription(), sharedFeedItem.getId());
                        else {
                            sharedFeedItem.setTranslated(true);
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

    /**
     * Sizes the image to screen width, loads it through Glide and opens it full screen on click.
     */
    private void buildImage(ImageView view, final FeedItem feedItem) {
        // Width is the full screen width and height keeps the media aspect ratio in integer
        // arithmetic, e.g. 1080 px screen with 800x600 media gives 1080 * 600 / 800 = 810. A media
        // width of 0 is treated as 1.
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
                // The viewer takes an album, so the single post image is wrapped in a one-picture
                // album.
                pictures.add(new Picture("0", feedItem.getMediaUrl(), feedItem.getId(), feedItem.getDescription(),
                        1, feedItem.getCommentNumber(), feedItem.getLicksNumber(), true,
                        feedItem.isLicked(), feedItem.getTimeCreated(), feedItem.getClassification()));
                Album album = new Album("Post", feedItem.getTimeCreated(), 1, pictures);

                intent.putExtra("Album", album);
                intent.putExtra("UID", feedItem.getUserId());
                intent.putExtra("Rel", "post");

                // The viewer is started only when the intent resolves to an activity.
                if (mDataManager.isIntentValid(intent)) {
                    ActivityOptionsCompat options =
                            ActivityOptionsCompat.makeScaleUpAnimation(v, v.getLeft(),
                                    v.getTop(), v.getWidth(), v.getHeight());

                    // The result comes back to this activity under request code 9307.
                    ActivityCompat.startActivityForResult(ExtendedFeedItemActivity.this, intent, 9307, options.toBundle());
                }
            }
        });
    }

    /**
     * Adds the video block to centerLo, playing it inline when canPlayVideo is set and otherwise
     * showing a still image with an overlay.
     */
    private void buildVideo() {
        // With a non-null root, View.inflate attaches the layout to centerLo and returns centerLo,
        // so the lookups below search the whole center layout.
        View view = View.inflate(this, R.layout.item_feed_video_extended, centerLo);

        final ImageView feedImage = view.findViewById(R.id.feeditem_image);
        final ImageView overlayImage = view.findViewById(R.id.feeditem_image_overlay);
        final ScalableVideoView video = view.findViewById(R.id.feeditem_video);
        final CircularProgressBar videoProgressBar = view.findViewById(R.id.feeditem_image_overlay_progressbar);
        // The video URL uses the same base and path as the image URL, ending in ".mp4".
        final Uri movieurl = Uri.parse(mPreferenceManager.getString("s3_user_url", "") +
                mFeedItem.getUserId() + getURLRelParam(mFeedItem.getRelevance()) + mFeedItem.getMediaUrl() + ".mp4");

        FrameLayout.LayoutParams params;

        // The video frame height follows calcRatio: case 1 is 1.3 times screen width (1080 gives
        // 1404), case 3 is 0.75 times (1080 gives 810), anything else is square.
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

        // Exactly one of the inline video or the still image with its overlay is visible; params
        // size whichever is shown.
        if (canPlayVideo) {
            video.setVisibility(View.VISIBLE);
            feedImage.setVisibility(View.GONE);
            overlayImage.setVisibility(View.GONE);
            video.setLayoutParams(params);

            try {
                video.setDataSource(this, movieurl);
                // The spinner is hidden only once the player is prepared, so it stays visible if
                // setDataSource throws or preparation never finishes.
                video.prepareAsync(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        // Inline playback loops with volume 0 on both channels; sound is left to
                        // the full player opened on click.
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

            // With no inline playback there is nothing to wait for, so the spinner is hidden right
            // away.
            videoProgressBar.setVisibility(View.GONE);
        }

        // The click target is the whole center layout, not just the video view.
        centerLo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                googleAnalyticsSendEvent("Feed", "VideoClicked", null);

                // The view count is raised on the local item before the full player opens.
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
}
