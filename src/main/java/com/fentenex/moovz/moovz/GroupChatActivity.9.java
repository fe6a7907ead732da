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

import air.com.interactech.moovz.R;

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
import com.fentenex.moovz.model.ChatConversationItem;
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
 * Group conversation screen. The adapter draws every message type in one recycled row layout.
 */
public class GroupChatActivity extends MoovzBaseActivity implements QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager {
    private static final String TAG = GroupChatActivity.class.getSimpleName();

    private ChatConversationItem mConversation;

    private SimpleDateFormat mFormat;
    private SimpleDateFormat mFormatShort;

    private File mVideoFile;
    private File mAudioFile;

    /**
     * Cached view lookups for one row, stored in the row's tag. isMuted holds per-row playback
     * state: sound on or off for fast videos, and whether a player has been started for voice
     * notes.
     */
    private static class ChatViewHolder {
        ImageView userImage;
        TextView userText;
        TextView userName;

        ImageView image;
        ImageView attachmentOverlay;
        TextView attachmentOneTime;
        ImageView attachmentOneTimeMine;
        CircularProgressBar attachmentProgressBar;
        ImageView lastRead;
        LinearLayout lo;
        LinearLayout innerBubbleLo;
        TextView text;
        TextView textSecondary;
        TextView timeAgo;
        ImageButton translateIcon;
        LinearLayout translateLO;
        LinearLayout userLo;

        RelativeLayout audioLO;
        ImageButton audioPlay;
        TextView audioCurrTime;
        TextView audioTotalTime;
        SeekBar audioSB;

        MapView mapView;

        FrameLayout attachmentLO;

        FrameLayout videoLO;
        CaptureLayerView videoOverlay;
        ScalableVideoView video;
        boolean isMuted = true;
    }

    /**
     * A single getView serves every message type. Rows are recycled, so each branch must reset any
     * view a previous type may have shown, hidden, tinted or resized.
     */
    private class GroupChatAdapter extends BaseAdapter {
        /**
         * Millisecond durations are formatted through a Date as minutes:seconds. For example,
         * 75,000 ms shows "01:15". Durations of an hour or more wrap, so 3,725,000 ms shows
         * "02:05".
         */
        private SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            View row = convertView;
            final ChatViewHolder holder;

            // Views are looked up and typefaces set only when a row is first inflated. Reused rows
            // take the holder from their tag.
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
                row = inflater.inflate(R.layout.item_group_chat, viewGroup, false);

                holder = new ChatViewHolder();
                holder.userLo = (LinearLayout) row.findViewById(R.id.chat_item_user_lo);
                holder.userImage = (ImageView) row.findViewById(R.id.chat_item_user_image);
                holder.userText = (TextView) row.findViewById(R.id.chat_item_user_text);
                holder.userName = (TextView) row.findViewById(R.id.chat_item_username);
                holder.lastRead = (ImageView) row.findViewById(R.id.chat_item_lastread);
                holder.text = (TextView) row.findViewById(R.id.chat_item_text);
                holder.textSecondary = (TextView) row.findViewById(R.id.chat_item_text_secondary);
                holder.attachmentLO = (FrameLayout) row.findViewById(R.id.chat_item_attachment_lo);

                holder.attachmentOneTime = (TextView) row.findViewById(R.id.chat_item_onetime);
                holder.attachmentOneTimeMine = (ImageView) row.findViewById(R.id.chat_item_onetime_mine);
                holder.image = (ImageView) row.findViewById(R.id.chat_item_image);

                holder.videoLO = (FrameLayout) row.findViewById(R.id.chat_item_video_lo);
                holder.video = (ScalableVideoView) row.findViewById(R.id.chat_item_video);
                holder.videoOverlay = (CaptureLayerView) row.findViewById(R.id.chat_item_video_round_overlay);

                holder.audioLO = (RelativeLayout) row.findViewById(R.id.chat_item_audio_lo);
                holder.audioPlay = (ImageButton) row.findViewById(R.id.chat_item_audio_play);
                holder.audioSB = (SeekBar) row.findViewById(R.id.chat_item_audio_seekbar);
                holder.audioCurrTime = (TextView) row.findViewById(R.id.chat_item_audio_time_current);
                holder.audioTotalTime = (TextView) row.findViewById(R.id.chat_item_audio_time_total);

                holder.mapView = (MapView) row.findViewById(R.id.chat_item_mapview);

                holder.attachmentOverlay = (ImageView) row.findViewById(R.id.chat_item_attachment_overlay);
                holder.attachmentProgressBar = (CircularProgressBar) row.findViewById(R.id.chat_item_attachment_progressbar);
                holder.timeAgo = (TextView) row.findViewById(R.id.chat_item_time);
                holder.translateIcon = (ImageButton) row.findViewById(R.id.chat_item_translate_icon);
                holder.translateLO = (LinearLayout) row.findViewById(R.id.chat_item_innerlo_lower);
                holder.lo = (LinearLayout) row.findViewById(R.id.chat_item_lo);
                holder.innerBubbleLo = (LinearLayout) row.findViewById(R.id.chat_item_innerlo);

                holder.text.setTypeface(regular);
                holder.audioCurrTime.setTypeface(regular);
                holder.audioTotalTime.setTypeface(regular);
                holder.attachmentOneTime.setTypeface(regular);

                holder.userText.setTypeface(regular);
                holder.textSecondary.setTypeface(regular);

                holder.timeAgo.setTypeface(regular);

                row.setTag(holder);
            } else {
                holder = (ChatViewHolder) row.getTag();
            }

            final ConversationMessage message = (ConversationMessage) getItem(position);

            // These resets undo whatever the previous message in a recycled row left behind,
            // before the type-specific code runs.
            if (message != null) {
                holder.attachmentOneTime.setVisibility(View.GONE);
                holder.attachmentOneTimeMine.setVisibility(View.GONE);
                holder.timeAgo.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the read marker's space, so bubbles line up
                // whether or not it shows.
                holder.lastRead.setVisibility((message.isMine() && message.isLastRead()) ? View.VISIBLE : View.INVISIBLE);

                holder.innerBubbleLo.setVisibility(View.VISIBLE);
                holder.userName.setVisibility(View.VISIBLE);

                // System rows stretch this layout to full width, so every bind first restores
                // wrap_content.
                holder.userLo.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                holder.userText.setVisibility(View.GONE);

                if (message.isMine()) {
                    // Only "chat" and "fast_voice" get the plain bubble; every other type gets the
                    // attachment bubble.
                    holder.innerBubbleLo.setBackgroundResource((message.getType().equals("chat")
                            || message.getType().equals("fast_voice"))
                            ? R.drawable.bg_chat_right
                            : R.drawable.bg_chat_right_attchmnt);

                    holder.lo.setGravity(Gravity.RIGHT);

                    holder.text.setTextColor(ContextCompat.getColor(GroupChatActivity.this, com.fentenex.core.R.color.white));
                    holder.text.setLinkTextColor(ContextCompat.getColor(GroupChatActivity.this, R.color.dark_primary));

                    holder.timeAgo.setTextColor(ContextCompat.getColor(GroupChatActivity.this, R.color.light_primary));

                    holder.translateLO.setVisibility(View.GONE);

                    holder.userName.setVisibility(View.GONE);
                    holder.userImage.setVisibility(View.GONE);
                } else {
                    holder.innerBubbleLo.setBackgroundResource((message.getType().equals("chat")
                            || message.getType().equals("fast_voice"))
                            ? R.drawable.bg_chat_left
                            : R.drawable.bg_chat_left_attchmnt);

                    holder.timeAgo.setTextColor(ContextCompat.getColor(GroupChatActivity.this, com.fentenex.core.R.color.dark));

                    holder.lo.setGravity(Gravity.LEFT);

                    holder.userName.setVisibility(View.VISIBLE);
                    holder.userImage.setVisibility(View.VISIBLE);

                    holder.userName.setText(message.getUsername());

                    // The default avatar is used when either the user id or the image id is empty,
                    // because both are part of the URL.
                    if (TextUtils.isEmpty(message.getUserId()) || TextUtils.isEmpty(message.getUserImageId())) {
                        holder.userImage.setImageResource(R.drawable.ic_profileimage_feed);
                    } else {
                        GlideApp.with(GroupChatActivity.this)
                                .asDrawable()
                                .error(R.drawable.ic_profileimage_feed)
                                .placeholder(R.drawable.ic_profileimage_feed)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .circleCrop()
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .load(mPreferenceManager.getString("s3_user_url", "") + message.getUserId() + getURLRelParam(1) + message.getUserImageId() + "_r80.png")
                                .into(holder.userImage);
                    }

                    holder.userImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            googleAnalyticsSendEvent("GroupConversation", "ViewProfile", null);

                            // Tapping your own avatar opens your own profile screen; any other
                            // user's opens the public profile.
                            Intent intent = new Intent(GroupChatActivity.this, mPreferenceManager.getString("uid", "").equals(message.getUserId()) ? ProfileMyActivity.class : ProfileActivity.class);

                            // Only the id, nickname and picture id carry data here. The rest are
                            // zero, null or false.
                            intent.putExtra("Profile", new ProfileItem(message.getUserId(), message.getUsername(), message.getUserImageId(),
                                    (short) 0, (short) 0, (short) 0, 0, null, null, false, false, false, false, false, null, 0, 0, null, 0, 0, 0, new int[0]));
                            startActivity(intent);
                        }
                    });

                    // Only "groupchat" messages from others offer translation.
                    holder.translateLO.setVisibility(message.getType().equals("groupchat") ? View.VISIBLE : View.GONE);
                    holder.translateLO.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            googleAnalyticsSendEvent("GroupConversation", "translate", null);

                            // Tapping again while translated switches back to the original text
                            // without any request.
                            if (!TextUtils.isEmpty(message.getText())) {
                                if (message.isTranslated()) {
                                    message.setTranslated(false);
                                    GroupChatAdapter.this.notifyDataSetChanged();
                                } else {
                                    // 2879 degrees over 4 s is almost exactly eight turns. The
                                    // spin is the only busy sign while a translation is fetched.
                                    holder.translateIcon.animate().rotation(2879f).setDuration(4000).start();

                                    // With no cached translation, a request is sent keyed by the
                                    // message id, and the translated flag is not set here. A
                                    // cached translation is toggled on immediately.
                                    if (TextUtils.isEmpty(message.getTranslatedDescription())) {
                                        mDataManager.requestFeedTranslation(message.getText(), message.getId());
                                    } else {
                                        message.setTranslated(true);
                                        GroupChatAdapter.this.notifyDataSetChanged();
                                    }

                                    googleAnalyticsSendEvent("Chat", "Translate", null);
                                }
                            }
                        }
                    });
                    // Translated text is drawn in the primary colour. Link colour is only set on
                    // the untranslated branch.
                    if (message.isTranslated()) {
                        holder.text.setTextColor(ContextCompat.getColor(GroupChatActivity.this, R.color.primary));
                        holder.translateIcon.setImageResource(R.drawable.ic_translate_on);
                    } else {
                        holder.text.setTextColor(ContextCompat.getColor(GroupChatActivity.this, com.fentenex.core.R.color.dark));
                        holder.text.setLinkTextColor(ContextCompat.getColor(GroupChatActivity.this, R.color.light_primary));
                        holder.translateIcon.setImageResource(R.drawable.ic_translate);
                    }
                }

                // This runs after the mine/theirs branch on purpose: it overrides the
                // side-specific bubble and time colour with a white bubble and dark time for these
                // types.
                if (message.getType().equals("fast_video")
                        || message.getType().equals("emoji")
                        || message.getType().equals("typing")) {
                    holder.innerBubbleLo.setBackgroundColor(ContextCompat.getColor(GroupChatActivity.this, com.fentenex.core.R.color.white));

                    holder.timeAgo.setTextColor(ContextCompat.getColor(GroupChatActivity.this, com.fentenex.core.R.color.dark));
                }

                // Date separators and join/leave notices are centred, full-width rows with no
                // bubble.
                if (message.getType().equals("timeDistance")
                        || message.getType().equals("join")
                        || message.getType().equals("left")) {
                    holder.lo.setGravity(Gravity.CENTER_HORIZONTAL);

                    holder.innerBubbleLo.setVisibility(View.GONE);

                    holder.userLo.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    holder.userLo.setGravity(Gravity.CENTER_HORIZONTAL);

                    holder.userName.setVisibility(View.GONE);
                    holder.userImage.setVisibility(View.VISIBLE);
                    holder.userText.setVisibility(View.VISIBLE);

                    if (message.getType().equals("timeDistance")) {
                        // The creation time is parsed as UTC millis, or 0 when it is missing, and
                        // then shifted by the device's zone offset at that instant. For example,
                        // in a zone two hours ahead, 7,200,000 ms is added. A gap of more than one
                        // day shows a relative span; anything newer shows "Today".
                        long dRTime2 = message.getCreated() == null ? 0 : DataManager.FORMATTERXUTC.parseMillis(message.getCreated());
                        int offset = TimeZone.getDefault().getOffset(dRTime2);
                        dRTime2 = dRTime2 + offset;

                        long diff = System.currentTimeMillis() - dRTime2;
                        if (diff > DateUtils.DAY_IN_MILLIS) {
                            holder.userText.setText(DateUtils.getRelativeTimeSpanString(dRTime2));
                        } else {
                            holder.userText.setText("Today");
                        }

                        // Date separators show text only, on the middle chat background.
                        holder.userImage.setVisibility(View.GONE);
                        holder.userText.setBackgroundResource(R.drawable.bg_chat_middle);
                    } else {
                        // Clears the separator background a recycled row may still carry.
                        holder.userText.setBackground(null);

                        holder.userText.setText(message.getType().equals("join")
                                ? String.format(getString(R.string.username_joind_the_group), message.getUsername())
                                : String.format(getString(R.string.username_has_left_the_group), message.getUsername()));

                        // For join/leave rows, an avatar is loaded only for your own messages.
                        if (message.isMine()) {
                            if (TextUtils.isEmpty(message.getUserId()) || TextUtils.isEmpty(message.getUserImageId())) {
                                holder.userImage.setImageResource(R.drawable.ic_profileimage_feed);
                            } else {
                                GlideApp.with(GroupChatActivity.this)
                                        .asDrawable()
                                        .error(R.drawable.ic_profileimage_feed)
                                        .placeholder(R.drawable.ic_profileimage_feed)
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .circleCrop()
                                        .transition(DrawableTransitionOptions.withCrossFade())
                                        .load(mPreferenceManager.getString("s3_user_url", "") + message.getUserId() + getURLRelParam(1) + message.getUserImageId() + "_r80.png")
                                        .into(holder.userImage);
                            }
                        }
                    }
                }

                // Default for every type; the attachment cases below may change it.
                holder.attachmentProgressBar.setVisibility(message.isLoading() ? View.VISIBLE : View.GONE);
                holder.textSecondary.setVisibility(View.GONE);

                // The displayed text follows the translated flag. Mention spans and links are
                // built on this text.
                holder.text.setText(message.isTranslated() ? message.getTranslatedDescription() : message.getText());

                // Mention spans are placed by searching for each nickname from where the previous
                // match ended, so repeated nicknames are matched in list order. For example, with
                // text "ann met ann" and two links for "ann", the spans cover 0–3 and then 8–11.
                // If a nickname is not found, the span falls back to start 0, and its end is
                // clamped to the text length. The spans are built on whatever text is showing,
                // which may be the translation.
                if (message.getUserLinks() != null) {
                    int start = 0;
                    int end = 0;
                    String l = holder.text.getText().toString();
                    SpannableString ss3 = new SpannableString(l);
                    for (final UserLink link : message.getUserLinks()) {
                        String nickname = link.getNickname();
                        start = l.indexOf(nickname, end) >= 0 ? l.indexOf(nickname, end) : 0;
                        end = (start + nickname.length() ) <= l.length() ? (start + nickname.length()) : l.length();
                        ClickableSpan clickableSpan = new ClickableSpan() {
                            @Override
                            public void onClick(View textView) {
                                googleAnalyticsSendEvent("GroupConversation", "userTag", null);

                                Intent intent = new Intent(GroupChatActivity.this, mPreferenceManager.getString("uid", "").equals(link.getUserId()) ? ProfileMyActivity.class : ProfileActivity.class);
                                intent.putExtra("Profile", new ProfileItem(link.getUserId(), link.getNickname(), link.getPictureId(),
                                        (short) 0, (short) 0, (short) 0, 0, null, link.getCountryCode(), false, false, false, false, false, null, 0, 0, null, 0, 0, 0, new int[0]));
                                startActivity(intent);
                            }
                        };
                        ss3.setSpan(clickableSpan, start, end, 0);
                    }
                    holder.text.setText(ss3);
                    holder.text.setMovementMethod(new LinkMovementMethod());
                }
                // With a non-zero mask, Linkify removes existing URLSpan links before adding its
                // own. The mention spans are plain ClickableSpans, so they survive that removal.
                // The hashtag and scheme links are added after this call, so Linkify does not
                // clear them.
                Linkify.addLinks(holder.text, Linkify.ALL);
                LinkifyHash.addLinks(holder.text, DataManager.mTagMatcher, null);

                LinkifyHash.addLinks(holder.text, Regex.SCHEME_PATTEN, "moovz://");

                // The listener is set through a class-level call on every bind. Each bind installs
                // the same behaviour.
                LinkifyHash.setListener(new ILinkifyHashListener() {
                    @Override
                    public void onHashClicked(String hashTag) {
                        googleAnalyticsSendEvent("Conversation", "Hashtag", null);

                        Intent intent = new Intent(GroupChatActivity.this, MomentActivity.class);
                        intent.putExtra("HashTag", hashTag);
                        startActivity(intent);
                    }
                });

                // Copies the original text even while a translation is shown. Returning false lets
                // the long press continue to other handlers.
                holder.text.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Moovz chat", message.getText());
                        clipboard.setPrimaryClip(clip);

                        mDataManager.playSound(-1, 1);
                        Toast.makeText(GroupChatActivity.this, getString(R.string.copy_message), Toast.LENGTH_SHORT).show();

                        return false;
                    }
                });

                // Unlike the separator row above, this time is not shifted by the zone offset.
                // Messages older than a day use mFormat, newer ones mFormatShort. If parsing
                // throws, the exception is only printed, and the row keeps the time text it
                // already had.
                try {
                    long dRTime2 = message.getCreated() == null ? 0 : DataManager.FORMATTERXUTC.parseMillis(message.getCreated());

                    long diff = System.currentTimeMillis() - dRTime2;
                    if (diff > DateUtils.DAY_IN_MILLIS) {
                        holder.timeAgo.setText(TextUtils.isEmpty(message.getCreated()) ? "" : mFormat.format(new Date(dRTime2)));
                    } else {
                        holder.timeAgo.setText(TextUtils.isEmpty(message.getCreated()) ? "" : mFormatShort.format(new Date(dRTime2)));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Each case sets the visibility of every attachment child it relies on, because
                // the row may have shown another type before.
                switch (message.getType()) {
                    case "groupchat":
                        holder.text.setVisibility(View.VISIBLE);
                        holder.attachmentLO.setVisibility(View.GONE);
                        break;
                    case "heart":
                    case "emoji":
                        holder.attachmentLO.setVisibility(View.VISIBLE);

                        holder.image.setVisibility(View.VISIBLE);
                        holder.videoLO.setVisibility(View.GONE);
                        holder.audioLO.setVisibility(View.GONE);
                        holder.mapView.setVisibility(View.GONE);
                        holder.attachmentOverlay.setVisibility(View.GONE);
                        holder.attachmentProgressBar.setVisibility(View.GONE);

                        holder.image.clearColorFilter();
                        holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        holder.image.setLayoutParams(new FrameLayout.LayoutParams(
                                getResources().getDimensionPixelSize(R.dimen.chat_emoji_size),
                                getResources().getDimensionPixelSize(R.dimen.chat_emoji_size)));

                        // The message text is taken as a drawable resource name. getIdentifier
                        // returns 0 when no such resource exists.
                        int emojiResId = getResources().getIdentifier(message.getText(), "drawable", getPackageName());
                        GlideApp.with(GroupChatActivity.this)
                                .asGif()
                                .load(emojiResId)
                                .into(holder.image);

                        holder.text.setVisibility(View.GONE);
                        break;
                    case "image":
                    case "one_time_image":
                        holder.attachmentLO.setVisibility(View.VISIBLE);

                        holder.image.setVisibility(View.VISIBLE);
                        holder.videoLO.setVisibility(View.GONE);
                        holder.audioLO.setVisibility(View.GONE);
                        holder.mapView.setVisibility(View.GONE);
                        holder.attachmentOverlay.setVisibility(View.GONE);

                        holder.text.setVisibility(View.GONE);

                        holder.image.clearColorFilter();
                        holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        holder.image.setLayoutParams(new FrameLayout.LayoutParams(
                                getResources().getDimensionPixelSize(R.dimen.chat_image_size),
                                getResources().getDimensionPixelSize(R.dimen.chat_image_size)));

                        // A bitmap held on the message is shown directly, without loading from the
                        // network.
                        if (message.getBitmap() != null) {
                            holder.image.setImageBitmap(message.getBitmap());

                            // For one-time media, your own messages get a small badge. Others'
                            // messages are tinted purple and labelled.
                            if (message.getType().equals("one_time_image")) {
                                if (message.isMine()) {
                                    holder.attachmentOneTimeMine.setVisibility(View.VISIBLE);
                                    holder.attachmentOneTimeMine.bringToFront();
                                } else {
                                    holder.image.setColorFilter(ContextCompat.getColor(GroupChatActivity.this, R.color.purple_transparent), PorterDuff.Mode.SRC_ATOP);
                                    holder.attachmentOneTime.setVisibility(View.VISIBLE);
                                    holder.attachmentOneTime.bringToFront();
                                }
                            }
                        } else {
                            // The remote URL is the stored base, then getURLRelParam(4), the group
                            // id, "/", the file name held in the text, and a type-specific ending.
                            // Nothing is loaded when the group id or file name is empty.
                            if (mConversation != null && mConversation.getGroupItem() != null && message != null && !TextUtils.isEmpty(mConversation.getGroupItem().getGroupId()) && !TextUtils.isEmpty(message.getText())) {
                                holder.attachmentProgressBar.setVisibility(View.VISIBLE);

                                GlideApp.with(GroupChatActivity.this)
                                        .asDrawable()
                                        .error(R.drawable.bg_placeholder_failed)
                                        .placeholder(R.drawable.bg_placeholder_loading)
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .centerCrop()
                                        .transition(DrawableTransitionOptions.withCrossFade())
                                        .load(mPreferenceManager.getString("s3_user_url", "") + getURLRelParam(4) + mConversation.getGroupItem().getGroupId() + "/" + message.getText() + getURLEnding(message.getType()))
                                        .listener(new RequestListener<Drawable>() {
                                            // Returning false lets Glide show the error drawable
                                            // itself.
                                            @Override
                                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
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
                                                        holder.image.setColorFilter(ContextCompat.getColor(GroupChatActivity.this, R.color.purple_transparent), PorterDuff.Mode.SRC_ATOP);
                                                        holder.attachmentOneTime.setVisibility(View.VISIBLE);
                                                        holder.attachmentOneTime.bringToFront();
                                                    }
                                                }
                                                // Returning true tells Glide the listener has
                                                // handled the result, so the drawable is set here by
                                                // hand. This is also where the progress bar is
                                                // hidden and the one-time overlay is applied.
                                                return true;
                                            }
                                        }).into(holder.image);
                            }
                        }
                        break;
                    case "one_time_video":
                    case "video":
                        holder.attachmentLO.setVisibility(View.VISIBLE);

                        holder.image.setVisibility(View.VISIBLE);
                        // The overlay marks the thumbnail as a video.
                        holder.attachmentOverlay.setVisibility(View.VISIBLE);
                        holder.videoLO.setVisibility(View.GONE);
                        holder.audioLO.setVisibility(View.GONE);
                        holder.mapView.setVisibility(View.GONE);

                        holder.text.setVisibility(View.GONE);

                        holder.image.clearColorFilter();
                        holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        holder.image.setLayoutParams(new FrameLayout.LayoutParams(
                                getResources().getDimensionPixelSize(R.dimen.chat_image_size),
                                getResources().getDimensionPixelSize(R.dimen.chat_image_size)));

                        if (message.getBitmap() != null) {
                            holder.image.setImageBitmap(message.getBitmap());

                            if (message.getType().equals("one_time_video")) {
                                if (message.isMine()) {
                                    holder.attachmentOneTimeMine.setVisibility(View.VISIBLE);
                                    holder.attachmentOneTimeMine.bringToFront();
                                } else {
                                    holder.image.setColorFilter(ContextCompat.getColor(GroupChatActivity.this, R.color.purple_transparent), PorterDuff.Mode.SRC_ATOP);
                                    holder.attachmentOneTime.setVisibility(View.VISIBLE);
                                    holder.attachmentOneTime.bringToFront();
                                }
                            }
                        } else {
                            if (mConversation != null && mConversation.getGroupItem() != null && !TextUtils.isEmpty(mConversation.getGroupItem().getGroupId()) && !TextUtils.isEmpty(message.getText())) {
                                holder.attachmentProgressBar.setVisibility(View.VISIBLE);

                                GlideApp.with(GroupChatActivity.this)
                                        .asDrawable()
                                        .error(R.drawable.bg_placeholder_failed)
                                        .placeholder(R.drawable.bg_placeholder_loading)
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .centerCrop()
                                        .transition(DrawableTransitionOptions.withCrossFade())
                                        .load(mPreferenceManager.getString("s3_user_url", "") + getURLRelParam(4) + mConversation.getGroupItem().getGroupId() + "/" + message.getText() + getURLEnding("image"))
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
                                                        holder.image.setColorFilter(ContextCompat.getColor(GroupChatActivity.this, R.color.purple_transparent), PorterDuff.Mode.SRC_ATOP);
                                                        holder.attachmentOneTime.setVisibility(View.VISIBLE);
                                                        holder.attachmentOneTime.bringToFront();
                                                    }
                                                }
                                                return true;
                                            }
                                        }).into(holder.image);
                            }
                        }
                        break;
                    case "fast_video":
                        holder.attachmentLO.setVisibility(View.VISIBLE);

                        holder.videoLO.setVisibility(View.VISIBLE);
                        holder.videoOverlay.setVisibility(View.VISIBLE);
                        holder.image.setVisibility(View.GONE);
                        holder.audioLO.setVisibility(View.GONE);

                        holder.attachmentOverlay.setVisibility(View.GONE);
                        holder.mapView.setVisibility(View.GONE);

                        holder.text.setVisibility(View.GONE);

                        // Fast videos always start muted on bind.
                        holder.isMuted = true;

                        holder.videoOverlay.setStrokeColor(ContextCompat.getColorStateList(GroupChatActivity.this, message.isMine() ? R.color.primary : com.fentenex.core.R.color.grey1));

                        // A loading message plays the local recording in mVideoFile; otherwise the
                        // file is streamed from the group's storage path.
                        if (message.isLoading()) {
                            try {
                                holder.video.requestFocus();
                                holder.video.setDataSource(GroupChatActivity.this, Uri.fromFile(mVideoFile));

                                holder.video.prepareAsync(new MediaPlayer.OnPreparedListener() {
                                    // Called when the MediaPlayer is ready to play.
                                    @Override
                                    public void onPrepared(MediaPlayer player) {
                                        // Autoplay is silent, and completion restarts playback
                                        // muted, so the clip loops without sound until tapped.
                                        player.setVolume(0f, 0f);

                                        holder.video.start();

                                        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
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
                        } else {
                            // This path reads the group item without a null check on the
                            // conversation, so it relies on one being set.
                            if (!TextUtils.isEmpty(mConversation.getGroupItem().getGroupId()) && !TextUtils.isEmpty(message.getText())) {
                                try {
                                    Log.e(TAG, "Creating FastVideo cell " + position);
                                    holder.video.requestFocus();
                                    holder.video.setDataSource(GroupChatActivity.this, Uri.parse(mPreferenceManager.getString("s3_user_url", "") + getURLRelParam(4) + mConversation.getGroupItem().getGroupId() + "/" + message.getText() + getURLEnding(message.getType())));

                                    holder.video.prepareAsync(new MediaPlayer.OnPreparedListener() {
                                        // Called when the MediaPlayer is ready to play.
                                        @Override
                                        public void onPrepared(MediaPlayer player) {
                                            player.setVolume(0f, 0f);

                                            holder.video.start();
                                            holder.attachmentProgressBar.setVisibility(View.GONE);

                                            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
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
                        }

                        // Unmuting rewinds to the start so the clip is heard from the beginning.
                        // Muting keeps the current position.
                        holder.videoLO.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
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
                    case "fast_voice":
                        // One handler per bind drives the seek-bar poller below.
                        final Handler handler = new Handler();

                        holder.attachmentLO.setVisibility(View.VISIBLE);
                        holder.audioLO.setVisibility(View.VISIBLE);

                        holder.attachmentOverlay.setVisibility(View.GONE);
                        holder.image.setVisibility(View.GONE);
                        holder.videoLO.setVisibility(View.GONE);
                        holder.mapView.setVisibility(View.GONE);

                        holder.text.setVisibility(View.GONE);

                        // For voice rows, isMuted means "no player prepared for this bind yet".
                        // The first tap sets the source and prepares the player. Later taps only
                        // pause or resume it.
                        holder.isMuted = true;

                        holder.audioPlay.setImageResource(message.isMine() ? R.drawable.btn_soundrecorder_play_white : R.drawable.btn_soundrecorder_play_gray);
                        holder.audioCurrTime.setTextColor(ContextCompat.getColor(GroupChatActivity.this, message.isMine() ? com.fentenex.core.R.color.white : com.fentenex.core.R.color.grey4));
                        holder.audioTotalTime.setTextColor(ContextCompat.getColor(GroupChatActivity.this, message.isMine() ? com.fentenex.core.R.color.white : com.fentenex.core.R.color.grey4));
                        holder.audioCurrTime.setText("00:00");
                        // The stored file length is in seconds and is scaled to milliseconds for
                        // the formatter. For example, 42 becomes 42,000 ms and shows "00:42". The
                        // real duration replaces this once the player is prepared.
                        holder.audioTotalTime.setText(timeFormat.format(new Date(message.getFileLength() * 1000L)));

                        holder.audioSB.setThumb(ContextCompat.getDrawable(GroupChatActivity.this, message.isMine() ? R.drawable.seekbar_thumb_white : R.drawable.seekbar_thumb_grey));

                        holder.audioSB.setProgressDrawable(ContextCompat.getDrawable(GroupChatActivity.this, message.isMine() ? R.drawable.seekbar_progress_right : R.drawable.seekbar_progress_left));

                        // A fresh MediaPlayer is created on every bind, whether or not it is ever
                        // played. Only the listeners made in this bind refer to it.
                        final MediaPlayer audioMediaPlayer = new MediaPlayer();
                        holder.audioPlay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (holder.isMuted) {
                                    holder.isMuted = false;
                                    holder.attachmentProgressBar.setVisibility(View.VISIBLE);

                                    // The poller updates the seek bar and current time every 100
                                    // ms while the player is playing. It keeps rescheduling itself
                                    // until the completion handler removes it.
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
                                        if (message.isLoading()) {
                                            // A loading message plays the just-recorded local
                                            // file.
                                            audioMediaPlayer.setDataSource(mAudioFile.getPath());
                                        } else {
                                            audioMediaPlayer.setDataSource(mPreferenceManager.getString("s3_user_url", "") + getURLRelParam(4) + mConversation.getGroupItem().getGroupId() + "/" + message.getText() + getURLEnding(message.getType()));
                                        }

                                        audioMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                            @Override
                                            public void onPrepared(MediaPlayer mp) {
                                                // The bar's maximum is the duration in milliseconds,
                                                // so progress values equal playback positions.
                                                holder.audioSB.setMax(mp.getDuration());
                                                holder.audioTotalTime.setText(timeFormat.format(new Date(mp.getDuration())));
                                                holder.audioPlay.setImageResource(message.isMine() ? R.drawable.btn_soundrecorder_pause_white : R.drawable.btn_soundrecorder_pause_gray);
                                                try {
                                                    mp.start();
                                                } catch (IllegalStateException e) {
                                                    e.printStackTrace();
                                                }

                                                // For a message still loading, the progress bar
                                                // stays visible even after playback starts.
                                                if (!message.isLoading()) {
                                                    holder.attachmentProgressBar.setVisibility(View.GONE);
                                                }
                                            }
                                        });

                                        audioMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                            @Override
                                            public void onCompletion(MediaPlayer mp) {
                                                // MediaPlayer accepts setDataSource only in its idle
                                                // state, so reset() is needed before the next tap
                                                // can set a source again. Removing all handler
                                                // callbacks stops the 100 ms poller. Setting isMuted
                                                // back to true sends the next tap down the prepare
                                                // path.
                                                handler.removeCallbacksAndMessages(null);
                                                try {
                                                    mp.stop();
                                                    mp.reset();
                                                } catch (IllegalStateException e) {
                                                    e.printStackTrace();
                                                }

                                                holder.audioPlay.setImageResource(message.isMine() ? R.drawable.btn_soundrecorder_play_white : R.drawable.btn_soundrecorder_play_gray);
                                                holder.audioSB.setProgress(0);
                                                holder.audioCurrTime.setText("00:00");

                                                holder.isMuted = true;
                                            }
                                        });

                                        holder.audioSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                            @Override
                                            public void onStopTrackingTouch(SeekBar seekBar) {
                                            }

                                            @Override
                                            public void onStartTrackingTouch(SeekBar seekBar) {
                                            }

                                            @Override
                                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                                // The 100 ms poller updates the bar with fromUser
                                                // false. Only real drags seek the player, so the
                                                // poller never feeds back into playback.
                                                if (audioMediaPlayer != null && fromUser) {
                                                    audioMediaPlayer.seekTo(progress);
                                                }
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // Preparation is asynchronous; playback starts in the prepared
                                    // callback above.
                                    audioMediaPlayer.prepareAsync();
                                } else {
                                    if (audioMediaPlayer != null) {
                                        if (audioMediaPlayer.isPlaying()) {
                                            audioMediaPlayer.pause();
                                            holder.audioPlay.setImageResource(message.isMine() ? R.drawable.btn_soundrecorder_play_white : R.drawable.btn_soundrecorder_play_gray);
                                        } else {
                                            audioMediaPlayer.start();
                                            holder.audioPlay.setImageResource(message.isMine() ? R.drawable.btn_soundrecorder_pause_white : R.drawable.btn_soundrecorder_pause_gray);
                                        }
                                    }
                                }
                            }
                        });
                        break;
                    case "location":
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

                            // MapView needs its lifecycle forwarded. Here only onCreate is called,
                            // with no saved state, on each bind.
                            holder.mapView.onCreate(null);
                            holder.mapView.getMapAsync(new OnMapReadyCallback() {
                                @Override
                                public void onMapReady(GoogleMap googleMap) {
                                    MapsInitializer.initialize(getApplicationContext());
                                    googleMap.addMarker(new MarkerOptions().position(new LatLng(message.getLatitude(), message.getLongitude())).title(message.getAddress()));
                                    // Zoom level 15 centres the map close in on the shared point.
                                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(message.getLatitude(), message.getLongitude()), 15));
                                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                                    holder.attachmentProgressBar.setVisibility(View.GONE);
                                }
                            });
                        }
                        break;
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
                                getResources().getDimensionPixelSize(R.dimen.chat_typing_width),
                                getResources().getDimensionPixelSize(R.dimen.chat_typing_height)));

                        // The typing indicator's text picks the animation: "b" or "c", with any
                        // other value falling back to "a".
                        switch (message.getText()) {
                            case "b":
                                GlideApp.with(GroupChatActivity.this)
                                        .asGif()
                                        .load(R.drawable.type_b)
                                        .into(holder.image);
                                break;
                            case "c":
                                GlideApp.with(GroupChatActivity.this)
                                        .asGif()
                                        .load(R.drawable.type_c)
                                        .into(holder.image);
                                break;
                            default:
                                GlideApp.with(GroupChatActivity.this)
                                        .asGif()
                                        .load(R.drawable.type_a)
                                        .into(holder.image);
                                break;
                        }
                        break;
                    case "unknown":
                        // Fallback for message types this version cannot show. The extra line
                        // links to the store listing.
                        holder.innerBubbleLo.setBackgroundResource(R.drawable.bg_chat_left_unknown);

                        holder.text.setVisibility(View.VISIBLE);
                        holder.attachmentLO.setVisibility(View.GONE);
                        holder.text.setTextColor(ContextCompat.getColor(GroupChatActivity.this, com.fentenex.core.R.color.white));

                        holder.textSecondary.setVisibility(View.VISIBLE);
                        holder.textSecondary.setText(Html.fromHtml(getString(R.string.chat_unknown_text)));

                        holder.textSecondary.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final String appPackageName = getPackageName();
                                try {
                                    // Without an app that handles market links, the web store page
                                    // is opened instead.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                            }
                        });
                        break;
                }
            } else {
                // A null item is only logged, and the row is returned unchanged.
                Log.e(TAG, "message " + getItemId(position) + " is null");
            }

            return row;
        }
    }
}
