package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;
import android.hardware.Camera;
import android.text.TextUtils;
import android.util.Log;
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
import com.fentenex.moovz.model.ChatConversationItem;
import com.fentenex.moovz.model.ConversationMessage;
import com.fentenex.moovz.model.ConversationMessages;
import com.fentenex.moovz.model.MomentItem;
import com.fentenex.moovz.model.Picture;
import com.fentenex.moovz.model.UserLink;
import com.fentenex.moovz.utility.Recording.video.CaptureLayerView;
import com.fentenex.moovz.utility.jazzylistview.JazzyListView;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.kbeanie.imagechooser.api.VideoChooserManager;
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

public class GroupChatActivity extends MoovzBaseActivity implements QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager {
    private static final String TAG = GroupChatActivity.class.getSimpleName();
    private CircularProgressBar mProgressBar;
    private ChatConnectionManager mChatConnectionManager;
    private ImageButton mAttachment, mSend, mQuickAudio, mQuickVideo;
    private GroupChatAdapter mChatAdapter;
    private ConversationMessages mConversationMessages;
    private JazzyListView mChatListView;
    private ChatConversationItem mConversation;
    private TextView mTitleTextView, mMembers;
    private ImageView mTitleImage;
    private MentionsEditText mText;
    private RecyclerView mUserListView;
    private List<UserLink> mLinks;
    private boolean mGettingMediaLock;
    private VideoChooserManager videoChooserManager;
    private ImageChooserManager imageChooserManager;
    private int chooserType;
    private String mFilePath;
    private void handleGetImageError() {
        // Posted to the UI thread so it can be called from a chooser callback. It re-enables send
        // and the media buttons so the user can try again.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showShutterMessage(getString(R.string.image_too_small), null, 0, 0, null, null, null);
                mProgressBar.setVisibility(View.GONE);
                mSend.setEnabled(true);
                mGettingMediaLock = false;
                releaseActionButtons();
            }
        });
    }
    private void updateItemAtPosition(int position) {
        int visiblePosition = mChatListView.getFirstVisiblePosition();
        // Rows are stored in reverse, so the list row for stored index position is count - 1 -
        // position, and getChildAt takes that row minus the first visible row. With 10 messages,
        // position 2 and first visible row 5, this gives list row 7 and child 2. For a row that is
        // not on screen, getChildAt returns null.
        View view = mChatListView.getChildAt(mChatAdapter.getCount() - 1 - position - visiblePosition);
        // Calling getView with the row's current view rebinds that one row in place instead of
        // refreshing the whole list.
        mChatListView.getAdapter().getView(mChatAdapter.getCount() - 1 - position, view, mChatListView);
    }
    /**
     * Rebuilds the chooser from chooserType and mFilePath, so both must still hold the values from
     * the pick that was started.
     */
    private void reinitializeImageChooser() {
        Log.e(TAG,"reinitializeImageChooser : "+chooserType);
        imageChooserManager = new ImageChooserManager(this, chooserType, false);
        imageChooserManager.setImageChooserListener(imageChooserListener);
        imageChooserManager.reinitialize(mFilePath);
    }
    private void reinitializeVideoChooser() {
        videoChooserManager = new VideoChooserManager(this, chooserType, true);
        videoChooserManager.setVideoChooserListener(videoChooserListener);
        videoChooserManager.reinitialize(mFilePath);
    }
    private void updateActionBar() {
        // Does nothing until a conversation with a group item is present.
        if (mConversation != null && mConversation.getGroupItem() != null) {
            mTitleTextView.setText(mConversation.getGroupItem().getGroupName() != null ? mConversation.getGroupItem().getGroupName() : "");
            mMembers.setText(String.format(getString(R.string.x_members), mConversation.getGroupItem().getMembersNum()));
            // The image URL needs both the group id and the image name. If either is empty, the
            // fixed group drawable is shown instead.
            if (!TextUtils.isEmpty(mConversation.getGroupItem().getGroupId()) && !TextUtils.isEmpty(mConversation.getGroupItem().getImageUrl())) {
                GlideApp.with(GroupChatActivity.this)
                        .asDrawable()
                        .error(R.drawable.ic_profileimage_feed)
                        .placeholder(R.drawable.ic_profileimage_feed)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .circleCrop()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .load(mPreferenceManager.getString("s3_user_url", "") + getURLRelParam(4) + mConversation.getGroupItem().getGroupId() + "/" + mConversation.getGroupItem().getImageUrl() + getURLEnding("image"))
                        .into(mTitleImage);
            } else {
                mTitleImage.setImageResource(R.drawable.bg_info_group);
            }
        }
    }

    /**
     * Returns null when sizes is null. In mode 0 it also returns null when no size is within the
     * aspect tolerance. Any wantedSize other than 1 or 2 behaves like 0.
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h, int wantedSize) {
        final double ASPECT_TOLERANCE = 0.2;
        double targetRatio = (double) w / h;
        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;

        if (sizes == null) return null;
        switch (wantedSize) {
            case 0:
            default:
                // Closest height among sizes that match the aspect ratio
                for (Camera.Size size : sizes) {
                    Log.d("Camera", "Checking size " + size.width + "w " + size.height + "h");
                    double ratio = (double) size.width / size.height;
                    // With w=1280 and h=720 the target ratio is about 1.78. A 1920x1080 size
                    // passes, but 640x480 (ratio 1.33, off by 0.44) is skipped.
                    if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
                        continue;
                    // The strict comparison keeps the first of several sizes with an equal height
                    // difference.
                    if (Math.abs(size.height - targetHeight) < minDiff) {
                        optimalSize = size;
                        minDiff = Math.abs(size.height - targetHeight);
                    }
                }
                break;
            case 1:
                // Closest height, ignoring the aspect ratio
                for (Camera.Size size : sizes) {
                    if (Math.abs(size.height - targetHeight) < minDiff) {
                        optimalSize = size;
                        minDiff = Math.abs(size.height - targetHeight);
                    }
                }
                break;
            case 2:
                // Choose the biggest size
                double maxSize = 0;
                for (Camera.Size size : sizes) {
                    // Width times height is multiplied as int and only then widened to double.
                    double area = size.height * size.width;
                    if (area > maxSize) {
                        maxSize = area;
                        optimalSize = size;
                    }
                }
                break;
        }
        return optimalSize;
    }
    /**
     * Only disables the buttons. mGettingMediaLock is left as it is and is cleared in
     * releaseActionButtons.
     */
    private void lockActionButtons() {
        if (mAttachment != null) {
            mAttachment.setEnabled(false);
        }

        if (mQuickAudio != null) {
            mQuickAudio.setEnabled(false);
        }

        if (mQuickVideo != null) {
            mQuickVideo.setEnabled(false);
        }
    }

    private void releaseActionButtons() {
        mGettingMediaLock = false;


        if (mAttachment != null) {
            mAttachment.setEnabled(true);
        }

        if (mQuickAudio != null) {
            mQuickAudio.setEnabled(true);
        }

        if (mQuickVideo != null) {
            mQuickVideo.setEnabled(true);
        }
    }

    private void uploadAttachment() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lockActionButtons();
            }
        });
        // The lock is posted to the UI thread. When this runs on another thread, the upload
        // request can start before the buttons are disabled.
        mDataManager.requestUploadBegin();
    }
    private static class ProfileImagesViewHolder {
        ImageView image;
    }

    private class ProfileImageGalleryAdapter extends BaseAdapter {
        List<Picture> pictures;
        int relIndex;

        public ProfileImageGalleryAdapter(List<Picture> pictures, int relIndex) {
            this.pictures = pictures;
            this.relIndex = relIndex;
        }

        @Override
        public int getCount() {
            return pictures.size();
        }

        @Override
        public Object getItem(int i) {
            return pictures.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Picture picture = pictures.get(i);
            ProfileImagesViewHolder holder;
            if (view == null) {
                holder = new ProfileImagesViewHolder();
                // With a null parent, layout params on the item's root view are not applied.
                view = getLayoutInflater().inflate(R.layout.item_image, null);
                holder.image = (ImageView) view.findViewById(R.id.item_image);
                view.setTag(holder);
            } else {
                holder = (ProfileImagesViewHolder) view.getTag();
            }

            // The URL here puts the group id before the relative part, unlike the action bar
            // image.
            if (!TextUtils.isEmpty(mConversation.getGroupItem().getGroupId()) && !TextUtils.isEmpty(picture.getImageId())) {
                // Recycled rows may have been hidden by an earlier picture that had no id, so
                // visibility is restored each time.
                holder.image.setVisibility(View.VISIBLE);
                GlideApp.with(GroupChatActivity.this)
                        .asDrawable()
                        .error(R.drawable.bg_placeholder_failed)
                        .placeholder(R.drawable.bg_placeholder_loading)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .load(mPreferenceManager.getString("s3_user_url", "") + mConversation.getGroupItem().getGroupId() + getURLRelParam(relIndex) + picture.getImageId() + ".jpg")
                        .into(holder.image);
            } else {
                holder.image.setVisibility(View.GONE);
            }

            return view;
        }
    }
    private class HashtagAdapter extends RecyclerView.Adapter<HashtagViewHolder> {
        private List<? extends Suggestible> suggestions = new ArrayList<>();

        public HashtagAdapter(List<? extends Suggestible> suggestions) {
            this.suggestions = suggestions;
        }

        @Override
        public HashtagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.item_hashtag, parent, false);
            return new HashtagViewHolder(v);
        }

        @Override
        public void onBindViewHolder(HashtagViewHolder viewHolder, final int position) {
            final Suggestible suggestible = suggestions.get(position);
            if (!(suggestible instanceof MomentItem)) {
                return;
            }
            final MomentItem hashtag = (MomentItem) suggestible;
            viewHolder.hashtag.setText(hashtag.getHashtag());
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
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

        public HashtagViewHolder(View itemView) {
            super(itemView);
            hashtag = (TextView) itemView.findViewById(R.id.item_hashtag_text);
            hashtag.setTypeface(regular);

        }
    }
    private class PersonMentionAdapter extends RecyclerView.Adapter<PersonViewHolder> {
        private List<? extends Suggestible> suggestions = new ArrayList<>();

        public PersonMentionAdapter(List<? extends Suggestible> suggestions) {
            this.suggestions = suggestions;
        }

        @Override
        public PersonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.item_user_link, parent, false);
            return new PersonViewHolder(v);
        }

        @Override
        public void onBindViewHolder(PersonViewHolder viewHolder, int position) {
            final Suggestible suggestible = suggestions.get(position);

            if (!(suggestible instanceof UserLink)) {
                return;
            }

            final UserLink userLink = (UserLink) suggestible;
            viewHolder.name.setText(userLink.getNickname());
            viewHolder.location.setText(mDataManager.getCountryName(userLink.getCountryCode()) + ", " + userLink.getCity());
            // getIdentifier returns 0 when no drawable has the lower-case country code name, and
            // that case falls back to the lgbt drawable.
            int drawableId = GroupChatActivity.this.getResources().getIdentifier("drawable/" + userLink.getCountryCodeLower(), null, GroupChatActivity.this.getPackageName());
            if (drawableId <= 0) {
                drawableId = R.drawable.lgbt;
            }
            viewHolder.flag.setImageResource(drawableId);

            // Both the user id and picture id are needed to build the URL. Otherwise the default
            // profile drawable is set, so a recycled row does not keep an old photo.
            if (!TextUtils.isEmpty(userLink.getUserId()) && !TextUtils.isEmpty(userLink.getPictureId())) {
                GlideApp.with(GroupChatActivity.this)
                        .asDrawable()
                        .error(R.drawable.ic_profileimage_feed)
                        .placeholder(R.drawable.ic_profileimage_feed)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .circleCrop()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .load(mPreferenceManager.getString("s3_user_url", "") + userLink.getUserId() + "/profile/" + userLink.getPictureId() + "_r120.png")
                        .into(viewHolder.userImage);
            } else {
                viewHolder.userImage.setImageResource(R.drawable.ic_profileimage_feed);
            }

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mText.insertMention(userLink);
                    // Read after insertMention, when the cursor sits just after the inserted
                    // mention. With nickname "sam" and the cursor at 10, start is 10 - 1 - 3 = 6
                    // and end is 10.
                    userLink.setStartIndex(mText.getSelectionStart() - 1 - userLink.getNickname().length());
                    userLink.setEndIndex(mText.getSelectionStart());
                    // The space goes in after the indexes are taken, so the stored end does not
                    // include it.
                    mText.getText().insert(mText.getSelectionStart(), " ");
                    // mLinks keeps every mention picked in this text, with its offsets.
                    mLinks.add(userLink);
                    // Clearing the adapter and hiding the list closes the suggestions once one is
                    // chosen.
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
        TextView name, location;
        ImageView userImage, flag;

        public PersonViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.user_link_name);
            location = (TextView) itemView.findViewById(R.id.user_link_location);
            userImage = (ImageView) itemView.findViewById(R.id.user_link_image);
            flag = (ImageView) itemView.findViewById(R.id.user_link_flag);
            name.setTypeface(regular);
            location.setTypeface(regular);
        }
    }
    private class EmojiAdapter extends RecyclerView.Adapter<EmojiViewHolder> {
        private String[] codes;

        public EmojiAdapter(String[] emojis) {
            codes = new String[25];
            codes = emojis;
        }

        @Override
        public EmojiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.item_emoji, parent, false);
            return new EmojiViewHolder(v);
        }

        @Override
        public void onBindViewHolder(EmojiViewHolder viewHolder, final int position) {
            final String code = codes[position];
            // Empty codes leave the cell unbound.
            if (TextUtils.isEmpty(code)) {
                return;
            }

            // Each code needs a drawable named code + "_img".
            viewHolder.gif.setImageResource(getResources().getIdentifier(code + "_img", "drawable", getPackageName()));
            viewHolder.gif.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    googleAnalyticsSendEvent("GroupConversation", "Emoji", code);
                    mDataManager.facebookAnalyticsSendEvent("message-emoji");
                    // The message gets a random id and a UTC timestamp. The same id goes to the
                    // connection manager and to the local list.
                    ConversationMessage message = new ConversationMessage(UUID.randomUUID().toString(), code, "emoji", DataManager.FORMATTERUTC.format(new Date()), true, false);
                    mChatConnectionManager.sendGroupEmojiMessage(code, message.getId());
                    // The local copy is added after sending, then the list refreshes and scrolls
                    // to the new emoji.
                    mConversationMessages.addGroupMessage(message, true, false);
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

        public EmojiViewHolder(View itemView) {
            super(itemView);
            gif = (ImageView) itemView.findViewById(R.id.emoji_item);
        }
    }
    private static class ChatViewHolder {
        /**
         * A new row holder starts muted.
         */
        boolean isMuted = true;
        ImageView userImage;
        TextView userName;
        TextView userText;
        FrameLayout videoLO;
        LinearLayout lo, userLo, translateLO;
        LinearLayout innerBubbleLo;
        TextView text;
        TextView textSecondary;
        TextView audioCurrTime;
        RelativeLayout audioLO;
        FrameLayout attachmentLO;
        ScalableVideoView video;
        ImageView image;
        ImageView lastRead;
        ImageView attachmentOverlay;
        ImageButton translateIcon;
        TextView attachmentOneTime;
        ImageView attachmentOneTimeMine;
        ImageButton audioPlay;
        MapView mapView;
        CaptureLayerView videoOverlay;
        CircularProgressBar attachmentProgressBar;
        SeekBar audioSB;
        TextView audioTotalTime;
        TextView timeAgo;
    }
    private class GroupChatAdapter extends BaseAdapter {
        private SimpleDateFormat timeFormat;

        public GroupChatAdapter() {
            // UTC keeps a millisecond count formatted as a date from being shifted by the local
            // time zone. For example, 75000 ms formats as 01:15. Lengths of an hour or more wrap,
            // because hours are not shown.
            timeFormat = new SimpleDateFormat("mm:ss");
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        }

        public void notifyDataSetChangedAndSCroll() {
            notifyDataSetChanged();
            // The smooth scroll can stop short of the end. The delayed setSelection then jumps
            // there after 300 ms, using count, which is one past the last index.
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
            // Returns 0 when the messages object or its list is null, so an unloaded chat shows as
            // empty.
            return (mConversationMessages != null && mConversationMessages.getGroupMessages() != null && mConversationMessages.getGroupMessages().size() > 0) ?
                    mConversationMessages.getGroupMessages().size() : 0;
        }

        // List positions run in reverse of the stored message order
        @Override
        public Object getItem(int i) {
            // With 5 messages, list row 0 reads stored index 4 and row 4 reads index 0.
            return mConversationMessages.getGroupMessages().get(getCount() - i - 1);
        }

        @Override
        public long getItemId(int i) {
            // The id is the stored index, not the list row, so it follows the same reversal as
            // getItem.
            return getCount() - i - 1;
        }
    }
}
