package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;
import android.text.TextUtils;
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
import androidx.recyclerview.widget.RecyclerView;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.gms.maps.MapView;
import com.fentenex.moovz.managers.ChatConnectionManager;
import com.fentenex.moovz.managers.DataManager;
import com.fentenex.moovz.model.ConversationMessage;
import com.fentenex.moovz.model.ConversationMessages;
import com.fentenex.moovz.model.MomentItem;
import com.fentenex.moovz.model.UserLink;
import com.fentenex.moovz.utility.Recording.video.CaptureLayerView;
import com.fentenex.moovz.utility.jazzylistview.JazzyListView;
import com.linkedin.android.spyglass.suggestions.interfaces.Suggestible;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import com.linkedin.android.spyglass.ui.MentionsEditText;
import com.yqritc.scalablevideoview.ScalableVideoView;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Chat screen; it also serves the mention text field as its token receiver, suggestion result
 * listener and suggestion visibility manager.
 */
public class ChatActivity extends MoovzBaseActivity implements QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager {

    private MentionsEditText mText;

    private RecyclerView mUserListView;

    private ConversationMessages mConversationMessages;
    private JazzyListView mChatListView;
    private ChatAdapter mChatAdapter;

    private ChatConnectionManager mChatConnectionManager;

    private List<UserLink> mLinks;

    /**
     * Lists user suggestions for a mention; tapping one inserts it, records its span in the text
     * and keeps it in mLinks.
     */
    private class PersonMentionAdapter extends RecyclerView.Adapter<PersonViewHolder> {

        private List<? extends Suggestible> suggestions = new ArrayList<>();

        public PersonMentionAdapter(List<? extends Suggestible> sugs) {
            suggestions = sugs;
        }

        @Override
        public PersonViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_link, parent, false);
            return new PersonViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final PersonViewHolder holder, final int position) {
            final Suggestible person = suggestions.get(position);
            // Only UserLink suggestions are drawn; any other type returns before the row is
            // touched.
            if (!(person instanceof UserLink)) {
                return;
            }
            final UserLink userLink = (UserLink) person;
            holder.name.setText(userLink.getNickname());
            holder.location.setText(mDataManager.getCountryName(userLink.getCountryCode()) + ", " + userLink.getCity());
            // getIdentifier returns 0 when no drawable matches the lower-case country code, so the
            // fallback flag is used.
            final int resId = getResources().getIdentifier("drawable/" + userLink.getCountryCodeLower(), null, getPackageName());
            holder.flag.setImageResource(resId > 0 ? resId : R.drawable.lgbt);
            // The picture URL needs both ids, so either one missing shows the default avatar.
            if (TextUtils.isEmpty(userLink.getUserId()) || TextUtils.isEmpty(userLink.getPictureId())) {
                holder.userImage.setImageResource(R.drawable.ic_profileimage_feed);
            } else {
                // URL is the stored base (empty string if unset) + user id + "/profile/" + picture
                // id + "_r120.png".
                GlideApp.with(ChatActivity.this)
                        .asDrawable()
                        .error(R.drawable.ic_profileimage_feed)
                        .placeholder(R.drawable.ic_profileimage_feed)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .circleCrop()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .load(mPreferenceManager.getString("s3_user_url","") + userLink.getUserId() + "/profile/" + userLink.getPictureId() + "_r120.png")
                        .into(holder.userImage);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    mText.insertMention(userLink);
                    // The cursor sits just after the inserted mention, so the start is counted
                    // back over the nickname plus one more character. Example: cursor 15, nickname
                    // "ana" gives start 11, end 15.
                    userLink.setStartIndex(mText.getSelectionStart() - 1 - userLink.getNickname().length());
                    userLink.setEndIndex(mText.getSelectionStart());
                    // The space goes in after the end index is taken, so the recorded span
                    // excludes it.
                    mText.getText().insert(mText.getSelectionStart(), " ");
                    mLinks.add(userLink);
                    // Clears the list before hiding it, so a new query starts with no stale rows.
                    mUserListView.setAdapter(null);
                    displaySuggestions(false);
                    mText.requestFocus();
                }
            });
        }

        @Override
        public int getItemCount() {
            return suggestions.size();
        }

    }

    private static class PersonViewHolder extends RecyclerView.ViewHolder {

        TextView name;
        TextView location;
        ImageView userImage;
        ImageView flag;

        public PersonViewHolder(final View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.user_link_name);
            location = (TextView) itemView.findViewById(R.id.user_link_location);
            userImage = (ImageView) itemView.findViewById(R.id.user_link_image);
            flag = (ImageView) itemView.findViewById(R.id.user_link_flag);
            name.setTypeface(regular);
            location.setTypeface(regular);
        }

    }

    /**
     * Lists hashtag suggestions; unlike user mentions, a picked hashtag gets no recorded span and
     * is not added to mLinks.
     */
    private class HashtagAdapter extends RecyclerView.Adapter<HashtagViewHolder> {

        private List<? extends Suggestible> suggestions = new ArrayList<>();

        public HashtagAdapter(List<? extends Suggestible> sugs) {
            suggestions = sugs;
        }

        @Override
        public HashtagViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hashtag, parent, false);
            return new HashtagViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final HashtagViewHolder holder, final int position) {
            final Suggestible person = suggestions.get(position);
            // Only MomentItem suggestions are drawn; other types return before the row is touched.
            if (!(person instanceof MomentItem)) {
                return;
            }
            final MomentItem hashtag = (MomentItem) person;
            holder.hashtag.setText(hashtag.getHashtag());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    mText.insertMention(hashtag);
                    mUserListView.setAdapter(null);
                    displaySuggestions(false);
                    mText.requestFocus();
                }
            });
        }

        @Override
        public int getItemCount() {
            return suggestions.size();
        }

    }

    private static class HashtagViewHolder extends RecyclerView.ViewHolder {

        TextView hashtag;

        public HashtagViewHolder(final View itemView) {
            super(itemView);
            hashtag = (TextView) itemView.findViewById(R.id.item_hashtag_text);
            hashtag.setTypeface(regular);
        }

    }

    private class EmojiAdapter extends RecyclerView.Adapter<EmojiViewHolder> {

        /**
         * The constructor replaces this array, so the item count always follows the array passed
         * in.
         */
        private String[] codes = new String[25];

        public EmojiAdapter(String[] codes) {
            this.codes = codes;
        }

        @Override
        public EmojiViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_emoji, parent, false);
            return new EmojiViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final EmojiViewHolder holder, int position) {
            final String code = codes[position];
            // Empty codes leave the cell unbound and without a click handler.
            if (TextUtils.isEmpty(code)) {
                return;
            }
            // Each code maps to a drawable named code + "_img".
            holder.gif.setImageResource(getResources().getIdentifier(code + "_img", "drawable", getPackageName()));
            holder.gif.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    googleAnalyticsSendEvent("Conversation", "Emoji", code);
                    mDataManager.facebookAnalyticsSendEvent("message-emoji");
                    // The random id is both sent with the emoji and kept on the local message,
                    // tying the two together; the time is stamped in the shared UTC format.
                    ConversationMessage cm = new ConversationMessage(UUID.randomUUID().toString(), code, "emoji", DataManager.FORMATTERUTC.format(new Date()), true, false);
                    mChatConnectionManager.sendEmojiMessage(code, cm.getId());
                    mConversationMessages.addMessage(cm, true, false);
                    mChatAdapter.notifyDataSetChangedAndSCroll();
                    mDataManager.playSound(4, 1);
                    closeEmojiKB();
                }
            });
        }

        @Override
        public int getItemCount() {
            return codes.length;
        }

    }

    private static class EmojiViewHolder extends RecyclerView.ViewHolder {

        ImageView gif;

        public EmojiViewHolder(final View itemView) {
            super(itemView);
            gif = (ImageView) itemView.findViewById(R.id.emoji_item);
        }

    }

    /**
     * Holds the views of one chat row; audio starts muted.
     */
    private static class ChatViewHolder {

        LinearLayout lo;
        LinearLayout userTextLO;
        TextView userText;
        FrameLayout attachmentLO;
        ImageView attachmentOverlay;
        CircularProgressBar attachmentProgressBar;
        ImageView image;
        ScalableVideoView video;
        MapView mapView;
        CaptureLayerView videoOverlay;
        RelativeLayout audioLO;
        TextView audioCurrTime;
        TextView audioTotalTime;
        SeekBar audioSB;
        ImageButton audioPlay;
        TextView textSecondary;
        TextView timeAgo;
        ImageButton translateIcon;
        LinearLayout translateLO;
        LinearLayout innerBubbleLo;
        TextView text;
        ImageView attachmentOneTimeMine;
        TextView attachmentOneTime;
        FrameLayout videoLO;
        ImageView lastRead;
        boolean isMuted = true;

    }

    private class ChatAdapter extends BaseAdapter {

        /**
         * Used for durations, so UTC keeps the local offset out. Example: 75000 ms prints "01:15",
         * not "31:15" under a +05:30 zone. Minutes wrap at 60, so 3600000 ms prints "00:00".
         */
        private SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");

        public ChatAdapter() {
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        /**
         * Smooth-scrolls to the last row, then after 300 ms jumps straight to the end in case the
         * smooth scroll stopped short.
         */
        public void notifyDataSetChangedAndSCroll() {
            super.notifyDataSetChanged();
            mChatListView.smoothScrollToPosition(mChatListView.getCount() - 1);
            mChatListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mChatListView.setSelection(mChatListView.getCount());
                }
            }, 300);
        }

        @Override
        public int getCount() {
            // A missing container, a missing list or an empty list all give 0 rows.
            return mConversationMessages != null && mConversationMessages.getMessages() != null && mConversationMessages.getMessages().size() > 0 ? mConversationMessages.getMessages().size() : 0;
        }

        // Items are listed in reverse order of the stored messages
        @Override
        public Object getItem(int i) {
            // With 5 messages, row 0 is stored index 4 and row 4 is index 0.
            return mConversationMessages.getMessages().get(getCount() - i - 1);
        }

        @Override
        public long getItemId(int i) {
            // The id is the stored index of the row's message, not its display position.
            return getCount() - i - 1;
        }

    }

}
