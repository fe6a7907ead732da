package com.fentenex.moovz.moovz;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.fentenex.moovz.managers.DataManager;
import com.fentenex.moovz.model.ConversationItem;
import com.fentenex.moovz.model.ConversationMessage;
import com.fentenex.moovz.model.ProfileItem;
import com.fentenex.moovz.model.UserLink;
import com.fentenex.moovz.utility.ILinkifyHashListener;
import com.fentenex.moovz.utility.LinkifyHash;
import com.fentenex.moovz.utility.Recording.video.CaptureLayerView;
import com.fentenex.moovz.utility.Regex;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import com.yqritc.scalablevideoview.ScalableVideoView;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Chat screen. It implements the spyglass mention interfaces for suggestions and token queries.
 * Messages are drawn by ChatAdapter, which rebinds recycled rows for every message type.
 */
public class ChatActivity extends MoovzBaseActivity
        implements QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager {

    private static final String TAG = ChatActivity.class.getSimpleName();

    /**
     * Local files used as the playback source for voice and fast-video messages while those
     * messages are still loading.
     */
    private File mAudioFile, mVideoFile;

    /**
     * mFormat labels messages older than one day. mFormatShort labels messages from the last day.
     */
    private SimpleDateFormat mFormat, mFormatShort;

    private ConversationItem mConversation;


    /**
     * Caches the view lookups of one inflated item_chat row and is stored as the row's tag. Rows
     * are reused across message types, so every bind must reset whatever another type may have
     * shown.
     */
    private static class ChatViewHolder {
        ImageView lastRead;
        TextView text, textSecondary, userText;
        //attachment
        FrameLayout attachmentLO;
        TextView attachmentOneTime;
        ImageView attachmentOneTimeMine, image;
        FrameLayout videoLO;
        ScalableVideoView video;
        RelativeLayout audioLO;
        ImageButton audioPlay;
        SeekBar audioSB;
        TextView audioCurrTime, audioTotalTime;
        MapView mapView;
        ImageView attachmentOverlay;
        CircularProgressBar attachmentProgressBar;
        CaptureLayerView videoOverlay;

        TextView timeAgo;
        ImageButton translateIcon;
        LinearLayout userTextLO;
        LinearLayout translateLO;
        LinearLayout lo;
        LinearLayout innerBubbleLo;

        /**
         * Shared by two message types. For fast_voice, true means the player has no data source
         * yet, so the next tap must set one up. For fast_video, true means the clip plays with no
         * sound. Both branches set it back to true on every bind.
         */
        boolean isMuted = true;
    }

    /**
     * Builds chat rows. Every row inflates the same layout, and the message type decides which
     * child views are visible.
     */
    private class ChatAdapter extends BaseAdapter {

        /**
         * Formats a millisecond count as minutes and seconds. The minutes field wraps at 60, so it
         * fits clips under an hour.
         */
        private SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");


        /**
         * Binds one message to a row, reusing convertView and its holder when one is given.
         * Visibility is set for each type explicitly, because a recycled row may still show
         * another type's views.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            final ChatViewHolder holder;

            final ConversationMessage message = (ConversationMessage) getItem(position);
            Log.e(TAG, "position=" + position + " type=" + message.getType());

            if (v == null) {
                LayoutInflater vi = LayoutInflater.from(parent.getContext());
                v = vi.inflate(air.com.fentenex.moovz.R.layout.item_chat, parent, false);

                holder = new ChatViewHolder();
                holder.lastRead = v.findViewById(air.com.fentenex.moovz.R.id.chat_item_lastread);
                holder.text = v.findViewById(air.com.fentenex.moovz.R.id.chat_item_text);
                holder.textSecondary = v.findViewById(air.com.fentenex.moovz.R.id.chat_item_text_secondary);
                holder.userText = v.findViewById(air.com.fentenex.moovz.R.id.chat_item_user_text);

                holder.attachmentLO = v.findViewById(air.com.fentenex.moovz.R.id.chat_item_attachment_lo);
                holder.attachmentOneTime = v.findViewById(air.com.fentenex.moovz.R.id.chat_item_onetime);
                holder.attachmentOneTimeMine = v.findViewById(air.com.fentenex.moovz.R.id.chat_item_onetime_mine);
                holder.image = v.findViewById(air.com.fentenex.moovz.R.id.chat_item_image);

                holder.videoLO = v.findViewById(air.com.fentenex.moovz.R.id.chat_item_video_lo);
                holder.video = v.findViewById(air.com.fentenex.moovz.R.id.chat_item_video);
                holder.videoOverlay = v.findViewById(air.com.fentenex.moovz.R.id.chat_item_video_round_overlay);

                holder.audioLO = v.findViewById(air.com.fentenex.moovz.R.id.chat_item_audio_lo);
                holder.audioPlay = v.findViewById(air.com.fentenex.moovz.R.id.chat_item_audio_play);
                holder.audioSB = v.findViewById(air.com.fentenex.moovz.R.id.chat_item_audio_seekbar);
                holder.audioCurrTime = v.findViewById(air.com.fentenex.moovz.R.id.chat_item_audio_time_current);
                holder.audioTotalTime = v.findViewById(air.com.fentenex.moovz.R.id.chat_item_audio_time_total);

                holder.mapView = v.findViewById(air.com.fentenex.moovz.R.id.chat_item_mapview);

                holder.attachmentOverlay = v.findViewById(air.com.fentenex.moovz.R.id.chat_item_attachment_overlay);
                holder.attachmentProgressBar = v.findViewById(air.com.fentenex.moovz.R.id.chat_item_attachment_progressbar);

                holder.timeAgo = v.findViewById(air.com.fentenex.moovz.R.id.chat_item_time);
                holder.translateIcon = v.findViewById(air.com.fentenex.moovz.R.id.chat_item_translate_icon);
                holder.userTextLO = v.findViewById(air.com.fentenex.moovz.R.id.chat_item_user_text_lo);
                holder.translateLO = v.findViewById(air.com.fentenex.moovz.R.id.chat_item_innerlo_lower);
                holder.lo = v.findViewById(air.com.fentenex.moovz.R.id.chat_item_lo);
                holder.innerBubbleLo = v.findViewById(air.com.fentenex.moovz.R.id.chat_item_innerlo);

                holder.text.setTypeface(regular);
                holder.audioCurrTime.setTypeface(regular);
                holder.audioTotalTime.setTypeface(regular);
                holder.attachmentOneTime.setTypeface(regular);
                holder.textSecondary.setTypeface(regular);
                holder.userText.setTypeface(regular);
                holder.timeAgo.setTypeface(regular);

                // The holder is kept on the view so a recycled convertView skips the findViewById
                // calls.
                v.setTag(holder);
            } else
                holder = (ChatViewHolder) v.getTag();

            if (message == null) {
                Log.e(TAG, "message " + getItemId(position) + " is null");
            } else {
                // These are reset first. Only the one-time image and video branches turn them back
                // on.
                holder.attachmentOneTime.setVisibility(View.GONE);
                holder.attachmentOneTimeMine.setVisibility(View.GONE);
                holder.timeAgo.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the space reserved, so bubble alignment does
                // not shift when the read marker moves to a later message.
                holder.lastRead.setVisibility(message.isMine() && message.isLastRead() ? View.VISIBLE : View.INVISIBLE);

                //bg
                if (message.isMine()) {
                    // Plain text and voice bubbles use the speech-bubble background. Every other
                    // type gets the attachment variant.
                    holder.innerBubbleLo.setBackgroundResource(message.getType().equals("chat") || message.getType().equals("fast_voice") ?
                            air.com.fentenex.moovz.R.drawable.bg_chat_right :
                            air.com.fentenex.moovz.R.drawable.bg_chat_right_attchmnt);
                    holder.lo.setGravity(Gravity.RIGHT);
                    holder.text.setTextColor(ContextCompat.getColor(ChatActivity.this, com.fentenex.core.R.color.white));
                    holder.text.setLinkTextColor(ContextCompat.getColor(ChatActivity.this, air.com.fentenex.moovz.R.color.dark_primary));
                    holder.timeAgo.setTextColor(ContextCompat.getColor(ChatActivity.this, air.com.fentenex.moovz.R.color.light_primary));
                    holder.translateLO.setVisibility(View.GONE);
                } else {
                    holder.innerBubbleLo.setBackgroundResource(message.getType().equals("chat") || message.getType().equals("fast_voice") ?
                            air.com.fentenex.moovz.R.drawable.bg_chat_left :
                            air.com.fentenex.moovz.R.drawable.bg_chat_left_attchmnt);
                    holder.timeAgo.setTextColor(ContextCompat.getColor(ChatActivity.this, com.fentenex.core.R.color.dark));
                    holder.lo.setGravity(Gravity.LEFT);
                    // Translation is offered only for incoming plain text messages.
                    holder.translateLO.setVisibility(message.getType().equals("chat") ? View.VISIBLE : View.GONE);
                    // Tapping toggles an already known translation. Otherwise it spins the icon
                    // and either requests a translation or shows the cached one. Empty text does
                    // nothing.
                    holder.translateLO.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            googleAnalyticsSendEvent("Conversation","translate", null);
                            if (TextUtils.isEmpty(message.getText()))
                                return;
                            if (message.isTranslated()) {
                                message.setTranslated(false);
                                notifyDataSetChanged();
                            } else {
                                // 360 * 8 - 1 = 2879 degrees over 4000 ms, just under eight full
                                // turns.
                                holder.translateIcon.animate().rotation(360 * 8 - 1).setDuration(4000).start();
                                // With no cached translation, a request is sent and the flag stays
                                // off here. The row is redrawn only through the translated branch
                                // below.
                                if (TextUtils.isEmpty(message.getTranslatedDescription()))
                                    mDataManager.requestFeedTranslation(message.getText(), message.getId());
                                else {
                                    message.setTranslated(true);
                                    notifyDataSetChanged();
                                }
                                googleAnalyticsSendEvent("Chat", "Translate", null);
                            }
                        }
                    });

                    if (message.isTranslated()) {
                        holder.text.setTextColor(ContextCompat.getColor(ChatActivity.this, air.com.fentenex.moovz.R.color.primary));
                        holder.translateIcon.setImageResource(air.com.fentenex.moovz.R.drawable.ic_translate_on);
                    } else {
                        holder.text.setTextColor(ContextCompat.getColor(ChatActivity.this, com.fentenex.core.R.color.dark));
                        holder.text.setLinkTextColor(ContextCompat.getColor(ChatActivity.this, air.com.fentenex.moovz.R.color.light_primary));
                        holder.translateIcon.setImageResource(air.com.fentenex.moovz.R.drawable.ic_translate);
                    }
                }

                // This comes after the sender-side background on purpose: these types override it
                // with a white background and dark time text.
                if (message.getType().equals("fast_video") || message.getType().equals("emoji") || message.getType().equals("typing")) {
                    holder.innerBubbleLo.setBackgroundColor(ContextCompat.getColor(ChatActivity.this, com.fentenex.core.R.color.white));
                    holder.timeAgo.setTextColor(ContextCompat.getColor(ChatActivity.this, com.fentenex.core.R.color.dark));
                }

                // A date-separator row. It hides the bubble and shows only the centered user text.
                if (message.getType().equals("timeDistance")) {
                    holder.innerBubbleLo.setVisibility(View.GONE);
                    holder.userTextLO.setVisibility(View.VISIBLE);
                    // A missing creation time counts as 0 ms, which falls into the relative-span
                    // branch.
                    long time = message.getCreated() == null ? 0 : DataManager.FORMATTERXUTC.parseMillis(message.getCreated());
                    // The UTC time is shifted by the local offset before comparing. For example,
                    // at UTC+2 the offset is 7,200,000 ms. Anything more than 86,400,000 ms ago
                    // gets a relative span, and anything newer reads "Today".
                    if (System.currentTimeMillis() - (time + TimeZone.getDefault().getOffset(time)) > DateUtils.DAY_IN_MILLIS) {
                        holder.userText.setText(DateUtils.getRelativeTimeSpanString(time + TimeZone.getDefault().getOffset(time)));
                    } else {
                        holder.userText.setText("Today");
                    }

                } else {
                    holder.innerBubbleLo.setVisibility(View.VISIBLE);
                    holder.userTextLO.setVisibility(View.GONE);
                }
                //progressbar
                holder.attachmentProgressBar.setVisibility(message.isLoading() ? View.VISIBLE : View.GONE);

                //text
                holder.textSecondary.setVisibility(View.GONE);
                // The text shown is the translation only while the translated flag is set.
                // User-link and link spans below apply to whichever text is shown.
                holder.text.setText(message.isTranslated() ? message.getTranslatedDescription() : message.getText());

                //users links
                if (message.getUserLinks() != null) {
                    // Each nickname is looked up in order, starting after the previous match, so
                    // repeated nicknames map to successive occurrences. If a nickname is not
                    // found, start stays 0 and the span begins at the start of the text.
                    String text = holder.text.getText().toString();
                    SpannableString spannableString = new SpannableString(text);
                    int from = 0;
                    for (final UserLink link : message.getUserLinks()) {
                        int start = 0, end;
                        String searchString = link.getNickname();

                        if (text.indexOf(searchString, from) >= 0)
                            start = text.indexOf(searchString, from);

                        // The end is clamped to the text length so setSpan never gets an index
                        // past the end.
                        if (start + searchString.length() <= text.length())
                            end = start + searchString.length();
                        else
                            end = text.length();

                        spannableString.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View view) {
                                googleAnalyticsSendEvent("Conversation","userTag", null);

                                // Tapping your own nickname opens your profile screen. Any other
                                // user opens the public profile screen.
                                Intent intent = new Intent(ChatActivity.this, mPreferenceManager.getString("uid","").equals(link.getUserId()) ? ProfileMyActivity.class : ProfileActivity.class);
                                // Only id, nickname, picture id and country code come from the
                                // link. The other fields are zero, false or null.
                                intent.putExtra("Profile", new ProfileItem(link.getUserId(), link.getNickname(),link.getPictureId(), (short) 0, (short) 0, (short) 0, 0, null, link.getCountryCode(), false, false, false, false, false, null, 0, 0, null, 0, 0, 0, new int[0]));
                                startActivity(intent);
                            }
                        }, start, end, 0);
                        // The next nickname search starts after this span, so spans do not overlap
                        // when nicknames repeat.
                        from = end;
                    }
                    holder.text.setText(spannableString);
                    // Without a LinkMovementMethod the ClickableSpans would not receive taps.
                    holder.text.setMovementMethod(new LinkMovementMethod());
                }

                //links
                Linkify.addLinks(holder.text, Linkify.ALL);

                // Hashtags are linked after plain links. Taps on them are routed to the listener
                // set below.
                LinkifyHash.addLinks(holder.text, DataManager.mTagMatcher, null);

                LinkifyHash.addLinks(holder.text, Regex.SCHEME_PATTEN, "moovz://");

                LinkifyHash.setListener(new ILinkifyHashListener() {
                    @Override
                    public void onHashClicked(String tag) {
                        googleAnalyticsSendEvent("Conversation","Hashtag", null);
                        Intent intent = new Intent(ChatActivity.this, MomentActivity.class);
                        intent.putExtra("HashTag", tag);
                        startActivity(intent);
                    }
                });

                // Long press copies the original message text, not the translation. It returns
                // false, so the long click is not marked as consumed.
                holder.text.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Moovz chat", message.getText());
                        clipboard.setPrimaryClip(clip);
                        mDataManager.playSound(-1, 1);
                        Toast.makeText(ChatActivity.this, getString(air.com.fentenex.moovz.R.string.copy_message), Toast.LENGTH_SHORT).show();
                        return false;
                    }
                });

                //time
                try {
                    // If parsing fails, the exception is caught and timeAgo keeps its current
                    // text. With a recycled row, that is the previous message's label.
                    long time = DataManager.FORMATTERXUTC.parseMillis(message.getCreated());
                    // Unlike the separator row, this compares raw UTC millis with no local offset.
                    if (System.currentTimeMillis() - time > DateUtils.DAY_IN_MILLIS)
                        holder.timeAgo.setText(TextUtils.isEmpty(message.getCreated()) ? "" : mFormat.format(new Date(time)));
                    else
                        holder.timeAgo.setText(TextUtils.isEmpty(message.getCreated()) ? "" : mFormatShort.format(new Date(time)));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                switch (message.getType()) {
                    case "chat":
                        //text
                        holder.text.setVisibility(View.VISIBLE);
                        holder.attachmentLO.setVisibility(View.GONE);
                        break;
                    // A fixed-size square thumbnail, center-cropped. A bitmap already held by the
                    // message wins over a network load. A network load needs both a partner id and
                    // a file name in the text.
                    case "image":
                    case "one_time_image":
                        holder.attachmentLO.setVisibility(View.VISIBLE);
                        holder.image.setVisibility(View.VISIBLE);
                        holder.videoLO.setVisibility(View.GONE);
                        holder.audioLO.setVisibility(View.GONE);
                        holder.mapView.setVisibility(View.GONE);
                        holder.attachmentOverlay.setVisibility(View.GONE);
                        holder.text.setVisibility(View.GONE);

                        // The color filter and size are reset because the one-time tint or the
                        // emoji and typing sizes may remain from a recycled row.
                        holder.image.clearColorFilter();
                        holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        holder.image.setLayoutParams(new FrameLayout.LayoutParams(
                                getResources().getDimensionPixelSize(air.com.fentenex.moovz.R.dimen.chat_image_size),
                                getResources().getDimensionPixelSize(air.com.fentenex.moovz.R.dimen.chat_image_size)));
                        if (message.getBitmap() != null) {
                            holder.image.setImageBitmap(message.getBitmap());

                            // One-time media shows a marker. Your own gets the plain marker;
                            // incoming ones are tinted purple and get the label.
                            if (message.getType().equals("one_time_image")) {
                                if (message.isMine()) {
                                    holder.attachmentOneTimeMine.setVisibility(View.VISIBLE);
                                    holder.attachmentOneTimeMine.bringToFront();
                                } else {
                                    holder.image.setColorFilter(ContextCompat.getColor(ChatActivity.this, air.com.fentenex.moovz.R.color.purple_transparent), PorterDuff.Mode.SRC_ATOP);
                                    holder.attachmentOneTime.setVisibility(View.VISIBLE);
                                    holder.attachmentOneTime.bringToFront();
                                }
                            }

                        } else if (!TextUtils.isEmpty(mConversation.getFromUserId()) && !TextUtils.isEmpty(message.getText())) {
                            // The URL is the stored base plus the owner id, then
                            // getURLRelParam(3), the file name from the message text, and the
                            // type's ending. The owner is your uid for your own messages,
                            // otherwise the conversation partner.
                            holder.attachmentProgressBar.setVisibility(View.VISIBLE);
                            GlideRequest<Drawable> glideRequest = GlideApp.with(ChatActivity.this)
                                    .asDrawable()
                                    .error(air.com.fentenex.moovz.R.drawable.bg_placeholder_failed)
                                    .placeholder(air.com.fentenex.moovz.R.drawable.bg_placeholder_loading)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .centerCrop()
                                    .transition(DrawableTransitionOptions.withCrossFade());
                            glideRequest.load(mPreferenceManager.getString("s3_user_url", "") + (message.isMine() ? mPreferenceManager.getString("uid", "") : mConversation.getFromUserId()) + getURLRelParam(3) + message.getText() + getURLEnding(message.getType()))
                                    .listener(new RequestListener<Drawable>() {
                                        @Override
                                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                            // Returning false lets Glide apply the error drawable.
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                            holder.attachmentProgressBar.setVisibility(View.GONE);
                                            holder.image.setImageDrawable(resource);

                                            if (message.getType().equals("one_time_image")) {
                                                if (message.isMine()) {
                                                    holder.attachmentOneTimeMine.setVisibility(View.VISIBLE);
                                                    holder.attachmentOneTimeMine.bringToFront();
                                                } else {
                                                    holder.image.setColorFilter(ContextCompat.getColor(ChatActivity.this, air.com.fentenex.moovz.R.color.purple_transparent), PorterDuff.Mode.SRC_ATOP);
                                                    holder.attachmentOneTime.setVisibility(View.VISIBLE);
                                                    holder.attachmentOneTime.bringToFront();
                                                }
                                            }
                                            return true;
                                        }
                                    })
                                    .into(holder.image);
                        }
                        break;
                    // Video messages show a still thumbnail in the image view with the play
                    // overlay. Playback is not started in the row.
                    case "one_time_video":
                    case "video":
                        holder.attachmentLO.setVisibility(View.VISIBLE);
                        holder.image.setVisibility(View.VISIBLE);
                        holder.attachmentOverlay.setVisibility(View.VISIBLE);
                        holder.videoLO.setVisibility(View.GONE);
                        holder.audioLO.setVisibility(View.GONE);
                        holder.mapView.setVisibility(View.GONE);
                        holder.text.setVisibility(View.GONE);

                        holder.image.clearColorFilter();
                        holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        holder.image.setLayoutParams(new FrameLayout.LayoutParams(
                                getResources().getDimensionPixelSize(air.com.fentenex.moovz.R.dimen.chat_image_size),
                                getResources().getDimensionPixelSize(air.com.fentenex.moovz.R.dimen.chat_image_size)));
                        if (message.getBitmap() != null) {
                            holder.image.setImageBitmap(message.getBitmap());

                            if (message.getType().equals("one_time_video")) {
                                if (message.isMine()) {
                                    holder.attachmentOneTimeMine.setVisibility(View.VISIBLE);
                                    holder.attachmentOneTimeMine.bringToFront();
                                } else {
                                    holder.image.setColorFilter(ContextCompat.getColor(ChatActivity.this, air.com.fentenex.moovz.R.color.purple_transparent), PorterDuff.Mode.SRC_ATOP);
                                    holder.attachmentOneTime.setVisibility(View.VISIBLE);
                                    holder.attachmentOneTime.bringToFront();
                                }
                            }

                        } else if (!TextUtils.isEmpty(mConversation.getFromUserId()) && !TextUtils.isEmpty(message.getText())) {
                            holder.attachmentProgressBar.setVisibility(View.VISIBLE);

                            GlideRequest<Drawable> glideRequest = GlideApp.with(ChatActivity.this)
                                    .asDrawable()
                                    .error(air.com.fentenex.moovz.R.drawable.bg_placeholder_failed)
                                    .placeholder(air.com.fentenex.moovz.R.drawable.bg_placeholder_loading)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .centerCrop()
                                    .transition(DrawableTransitionOptions.withCrossFade());
                            // The thumbnail is requested with the "image" ending, not the video
                            // type's ending, so a still image is loaded rather than the video
                            // file.
                            glideRequest.load(mPreferenceManager.getString("s3_user_url", "") + (message.isMine() ? mPreferenceManager.getString("uid", "") : mConversation.getFromUserId()) + getURLRelParam(3) + message.getText() + getURLEnding("image"))
                                    .listener(new RequestListener<Drawable>() {
                                        @Override
                                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                            holder.attachmentProgressBar.setVisibility(View.GONE);
                                            holder.image.setImageDrawable(resource);

                                            if (message.getType().equals("one_time_video")) {
                                                if (message.isMine()) {
                                                    holder.attachmentOneTimeMine.setVisibility(View.VISIBLE);
                                                    holder.attachmentOneTimeMine.bringToFront();
                                                } else {
                                                    holder.image.setColorFilter(ContextCompat.getColor(ChatActivity.this, air.com.fentenex.moovz.R.color.purple_transparent), PorterDuff.Mode.SRC_ATOP);
                                                    holder.attachmentOneTime.setVisibility(View.VISIBLE);
                                                    holder.attachmentOneTime.bringToFront();
                                                }
                                            }

                                            return true;
                                        }
                                    })
                                    .into(holder.image);
                        }
                        break;
                    // Heart and emoji messages show an animated drawable from app resources,
                    // fit-centered at emoji size. There is no progress bar.
                    case "heart":
                    case "emoji":
                        holder.attachmentLO.setVisibility(View.VISIBLE);
                        holder.image.setVisibility(View.VISIBLE);
                        holder.videoLO.setVisibility(View.GONE);
                        holder.audioLO.setVisibility(View.GONE);
                        holder.mapView.setVisibility(View.GONE);
                        holder.attachmentOverlay.setVisibility(View.GONE);

                        holder.text.setVisibility(View.GONE);
                        holder.attachmentProgressBar.setVisibility(View.GONE);

                        holder.image.clearColorFilter();
                        holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        holder.image.setLayoutParams(new FrameLayout.LayoutParams(
                                getResources().getDimensionPixelSize(air.com.fentenex.moovz.R.dimen.chat_emoji_size),
                                getResources().getDimensionPixelSize(air.com.fentenex.moovz.R.dimen.chat_emoji_size)));
                        // The message text is used as a drawable resource name. getIdentifier
                        // returns 0 when no drawable has that name.
                        Integer resource = getResources().getIdentifier(message.getText(), "drawable", getPackageName());
                        GlideApp.with(ChatActivity.this)
                                .asGif()
                                .load(resource)
                                .into(holder.image);
                        break;
                    // Voice message row. A new MediaPlayer and Handler are created on every bind.
                    // The first tap sets the source and prepares it asynchronously; later taps
                    // only pause or resume.
                    case "fast_voice":
                        final Handler handler = new Handler();

                        holder.attachmentLO.setVisibility(View.VISIBLE);
                        holder.audioLO.setVisibility(View.VISIBLE);

                        holder.attachmentOverlay.setVisibility(View.GONE);
                        holder.image.setVisibility(View.GONE);
                        holder.videoLO.setVisibility(View.GONE);
                        holder.mapView.setVisibility(View.GONE);
                        holder.text.setVisibility(View.GONE);

                        // Starts unprepared, so the first tap goes through setDataSource.
                        holder.isMuted = true;
                        holder.audioPlay.setImageResource(message.isMine() ? air.com.fentenex.moovz.R.drawable.btn_soundrecorder_play_white : air.com.fentenex.moovz.R.drawable.btn_soundrecorder_play_gray);
                        holder.audioCurrTime.setTextColor(ContextCompat.getColor(ChatActivity.this, message.isMine() ? com.fentenex.core.R.color.white : com.fentenex.core.R.color.grey4));
                        holder.audioTotalTime.setTextColor(ContextCompat.getColor(ChatActivity.this, !message.isMine() ? com.fentenex.core.R.color.grey4 : com.fentenex.core.R.color.white));
                        holder.audioCurrTime.setText("00:00");
                        // File length is in seconds. The 1000L turns it into milliseconds in long
                        // arithmetic, so 75 s becomes 75,000 ms, shown as minutes and seconds.
                        holder.audioTotalTime.setText(timeFormat.format(new Date(message.getFileLength() * 1000L)));
                        holder.audioSB.setThumb(ContextCompat.getDrawable(ChatActivity.this, message.isMine() ? air.com.fentenex.moovz.R.drawable.seekbar_thumb_white : air.com.fentenex.moovz.R.drawable.seekbar_thumb_grey));
                        holder.audioSB.setProgressDrawable(ContextCompat.getDrawable(ChatActivity.this, message.isMine() ? air.com.fentenex.moovz.R.drawable.seekbar_progress_right : air.com.fentenex.moovz.R.drawable.seekbar_progress_left));
                        final MediaPlayer audioMediaPlayer = new MediaPlayer();
                        holder.audioPlay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (holder.isMuted) {
                                    holder.isMuted = false;
                                    holder.attachmentProgressBar.setVisibility(View.VISIBLE);

                                    // Polls every 100 ms to move the seek bar and current-time
                                    // label while playing. The runnable reposts itself until
                                    // onCompletion clears the handler.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (audioMediaPlayer != null && audioMediaPlayer.isPlaying() && holder.audioSB != null) {
                                                holder.audioSB.setProgress(audioMediaPlayer.getCurrentPosition());
                                                holder.audioCurrTime.setText(timeFormat.format(new Date(audioMediaPlayer.getCurrentPosition())));
                                            }
                                            handler.postDelayed(this, 100);
                                        }
                                    }, 100);

                                    try {
                                        // A loading message plays the local recording in
                                        // mAudioFile. Otherwise it streams from the same base,
                                        // owner and file-name URL used for images.
                                        if (message.isLoading())
                                            audioMediaPlayer.setDataSource(mAudioFile.getPath());
                                        else
                                            audioMediaPlayer.setDataSource(mPreferenceManager.getString("s3_user_url", "") + (message.isMine() ? mPreferenceManager.getString("uid", "") : mConversation.getFromUserId()) + getURLRelParam(3) + message.getText() + getURLEnding(message.getType()));

                                        audioMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                            @Override
                                            public void onPrepared(MediaPlayer mp) {
                                                // The seek bar's max is the duration in
                                                // milliseconds, so progress values line up with
                                                // getCurrentPosition and seekTo.
                                                holder.audioSB.setMax(mp.getDuration());
                                                holder.audioTotalTime.setText(timeFormat.format(new Date(mp.getDuration())));
                                                holder.audioPlay.setImageResource(message.isMine() ? air.com.fentenex.moovz.R.drawable.btn_soundrecorder_pause_white : air.com.fentenex.moovz.R.drawable.btn_soundrecorder_pause_gray);
                                                try {
                                                    mp.start();
                                                } catch (IllegalStateException e) {
                                                    e.printStackTrace();
                                                }
                                                // While the message is still loading, the progress
                                                // bar stays visible even after playback starts.
                                                if (!message.isLoading())
                                                    holder.attachmentProgressBar.setVisibility(View.GONE);
                                            }
                                        });

                                        audioMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                            @Override
                                            public void onCompletion(MediaPlayer mp) {
                                                // Stops the 100 ms polling loop started on the first
                                                // tap.
                                                handler.removeCallbacksAndMessages(null);
                                                try {
                                                    mp.stop();
                                                    // reset returns the player to the idle state.
                                                    // Together with isMuted = true, this lets the next
                                                    // tap call setDataSource again without an
                                                    // IllegalStateException.
                                                    mp.reset();
                                                } catch (IllegalStateException e) {
                                                    e.printStackTrace();
                                                }
                                                holder.audioPlay.setImageResource(message.isMine() ? air.com.fentenex.moovz.R.drawable.btn_soundrecorder_play_white : air.com.fentenex.moovz.R.drawable.btn_soundrecorder_play_gray);
                                                holder.audioSB.setProgress(0);
                                                holder.audioCurrTime.setText("00:00");
                                                holder.isMuted = true;
                                            }
                                        });

                                        holder.audioSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                            @Override
                                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                                // Seeks only for user drags. The poller's own
                                                // setProgress calls arrive with fromUser false.
                                                if (audioMediaPlayer != null && fromUser)
                                                    audioMediaPlayer.seekTo(progress);
                                            }

                                            @Override
                                            public void onStartTrackingTouch(SeekBar seekBar) {
                                            }

                                            @Override
                                            public void onStopTrackingTouch(SeekBar seekBar) {
                                            }
                                        });
                                        audioMediaPlayer.prepareAsync();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // Already prepared: taps toggle between pause and resume and
                                    // swap the play/pause icon.
                                    if (audioMediaPlayer != null) {
                                        if (audioMediaPlayer.isPlaying()) {
                                            audioMediaPlayer.pause();
                                            holder.audioPlay.setImageResource(message.isMine() ? air.com.fentenex.moovz.R.drawable.btn_soundrecorder_play_white : air.com.fentenex.moovz.R.drawable.btn_soundrecorder_play_gray);
                                        } else {
                                            audioMediaPlayer.start();
                                            holder.audioPlay.setImageResource(message.isMine() ? air.com.fentenex.moovz.R.drawable.btn_soundrecorder_pause_white : air.com.fentenex.moovz.R.drawable.btn_soundrecorder_pause_gray);
                                        }
                                    }
                                }
                            }
                        });

                        break;
                    // Typing indicator. It hides the time label and picks one of three animations
                    // from the message text. Any other text falls back to type_a.
                    case "typing":
                        holder.attachmentLO.setVisibility(View.VISIBLE);
                        holder.image.setVisibility(View.VISIBLE);
                        holder.videoLO.setVisibility(View.GONE);
                        holder.audioLO.setVisibility(View.GONE);
                        holder.mapView.setVisibility(View.GONE);

                        holder.text.setVisibility(View.GONE);
                        holder.timeAgo.setVisibility(View.GONE);
                        holder.attachmentProgressBar.setVisibility(View.GONE);
                        holder.attachmentOverlay.setVisibility(View.GONE);

                        holder.image.clearColorFilter();
                        holder.image.setLayoutParams(new FrameLayout.LayoutParams(
                                getResources().getDimensionPixelSize(air.com.fentenex.moovz.R.dimen.chat_typing_width),
                                getResources().getDimensionPixelSize(air.com.fentenex.moovz.R.dimen.chat_typing_height)));

                        switch (message.getText()) {
                            case "a":
                                GlideApp.with(ChatActivity.this)
                                        .asGif()
                                        .load(air.com.fentenex.moovz.R.drawable.type_a)
                                        .into(holder.image);
                                break;
                            case "b":
                                GlideApp.with(ChatActivity.this)
                                        .asGif()
                                        .load(air.com.fentenex.moovz.R.drawable.type_b)
                                        .into(holder.image);
                                break;
                            case "c":
                                GlideApp.with(ChatActivity.this)
                                        .asGif()
                                        .load(air.com.fentenex.moovz.R.drawable.type_c)
                                        .into(holder.image);
                                break;
                            default:
                                GlideApp.with(ChatActivity.this)
                                        .asGif()
                                        .load(air.com.fentenex.moovz.R.drawable.type_a)
                                        .into(holder.image);
                                break;
                        }
                        break;
                    // Fast video plays inline, muted, and loops by restarting on completion. A
                    // loading message plays the local mVideoFile. Otherwise it streams from the
                    // remote URL.
                    case "fast_video":
                        holder.attachmentLO.setVisibility(View.VISIBLE);
                        holder.videoLO.setVisibility(View.VISIBLE);
                        holder.videoOverlay.setVisibility(View.VISIBLE);
                        holder.image.setVisibility(View.GONE);
                        holder.audioLO.setVisibility(View.GONE);
                        holder.attachmentOverlay.setVisibility(View.GONE);
                        holder.mapView.setVisibility(View.GONE);
                        holder.text.setVisibility(View.GONE);

                        holder.isMuted = true;
                        holder.videoOverlay.setStrokeColor(ContextCompat.getColorStateList(ChatActivity.this, message.isMine() ? air.com.fentenex.moovz.R.color.primary : com.fentenex.core.R.color.grey1));
                        if (message.isLoading()) {
                            try {
                                holder.video.requestFocus();
                                holder.video.setDataSource(ChatActivity.this, Uri.fromFile(mVideoFile));
                                holder.video.prepareAsync(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mp) {
                                        // Volume is zero before start, so autoplay is silent until
                                        // the user taps.
                                        mp.setVolume(0, 0);
                                        holder.video.start();
                                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                            @Override
                                            public void onCompletion(MediaPlayer mp) {
                                                // The loop restarts muted and resets the flag, so
                                                // the next tap turns sound on again.
                                                mp.setVolume(0, 0);
                                                holder.isMuted = true;
                                                holder.video.start();
                                            }
                                        });
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (!TextUtils.isEmpty(mConversation.getFromUserId()) && !TextUtils.isEmpty(message.getText())) {
                            try {
                                Log.e(TAG, "Creating FastVideo cell " + position);
                                holder.video.requestFocus();
                                holder.video.setDataSource(ChatActivity.this, Uri.parse(mPreferenceManager.getString("s3_user_url", "") + (message.isMine() ? mPreferenceManager.getString("uid", "") : mConversation.getFromUserId()) + getURLRelParam(3) + message.getText() + getURLEnding(message.getType())));
                                holder.video.prepareAsync(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mp) {
                                        mp.setVolume(0, 0);
                                        holder.video.start();
                                        holder.attachmentProgressBar.setVisibility(View.GONE);
                                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                            @Override
                                            public void onCompletion(MediaPlayer mp) {
                                                mp.setVolume(0, 0);
                                                holder.isMuted = true;
                                                holder.video.start();
                                            }
                                        });
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        holder.videoLO.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Unmuting restarts the clip from the beginning with full volume.
                                // Tapping again only mutes.
                                if (holder.isMuted) {
                                    holder.video.setVolume(1, 1);
                                    holder.video.seekTo(0);
                                } else {
                                    holder.video.setVolume(0, 0);
                                }
                                holder.isMuted = !holder.isMuted;
                            }
                        });
                        break;
                    // Location row. It shows the address text over a map with a marker at the
                    // message coordinates.
                    case "location":
                        //text
                        holder.text.setVisibility(View.VISIBLE);
                        holder.text.setText(message.getAddress());

                        if (holder.mapView != null) {
                            holder.mapView.setVisibility(View.VISIBLE);

                            holder.attachmentLO.setVisibility(View.VISIBLE);
                            holder.attachmentProgressBar.setVisibility(View.VISIBLE);

                            holder.image.setVisibility(View.GONE);
                            holder.videoLO.setVisibility(View.GONE);
                            holder.audioLO.setVisibility(View.GONE);
                            holder.attachmentOverlay.setVisibility(View.GONE);

                            // A MapView used outside an activity lifecycle needs onCreate before
                            // getMapAsync. Null means there is no saved state to restore.
                            holder.mapView.onCreate(null);
                            holder.mapView.getMapAsync(new OnMapReadyCallback() {
                                @Override
                                public void onMapReady(GoogleMap googleMap) {
                                    MapsInitializer.initialize(getApplicationContext());
                                    googleMap.addMarker(new MarkerOptions().position(new LatLng(message.getLatitude(), message.getLongitude())).title(message.getAddress()));
                                    // Zoom level 15 is a street-level view centered on the marker.
                                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(message.getLatitude(), message.getLongitude()), 15));
                                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                                    holder.attachmentProgressBar.setVisibility(View.GONE);
                                }
                            });
                        }
                        break;
                    // Unsupported message type. It replaces the bubble background and shows a
                    // tappable prompt to open the app's store listing.
                    case "unknown":
                        holder.innerBubbleLo.setBackgroundResource(air.com.fentenex.moovz.R.drawable.bg_chat_left_unknown);

                        holder.text.setVisibility(View.VISIBLE);
                        holder.text.setTextColor(ContextCompat.getColor(ChatActivity.this, com.fentenex.core.R.color.white));
                        holder.attachmentLO.setVisibility(View.GONE);

                        holder.textSecondary.setVisibility(View.VISIBLE);
                        holder.textSecondary.setText(Html.fromHtml(getString(air.com.fentenex.moovz.R.string.chat_unknown_text)));

                        holder.textSecondary.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String packageName = getPackageName();
                                try {
                                    // Tries the store app's market scheme first. If no activity
                                    // handles it, the catch opens the same listing over https in a
                                    // browser.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                                }
                            }
                        });
                        break;
                }
            }
            return v;
        }
    }

}
