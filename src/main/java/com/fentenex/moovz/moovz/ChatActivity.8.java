package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.fentenex.moovz.managers.DataManager;
import com.fentenex.moovz.model.ConversationItem;
import com.fentenex.moovz.model.ConversationMessage;
import com.fentenex.moovz.model.ConversationMessages;
import com.fentenex.moovz.model.Picture;
import com.fentenex.moovz.utility.jazzylistview.JazzyListView;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.kbeanie.imagechooser.api.VideoChooserManager;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ChatActivity extends MoovzBaseActivity implements
        QueryTokenReceiver,
        SuggestionsResultListener,
        SuggestionsVisibilityManager {

    private static final String TAG = ChatActivity.class.getSimpleName();

    private TextView mTitleTextView, mAgeLocationTextView;
    private ImageView mProfileImage;
    private ImageButton mQuickAudio, mQuickVideo, mAttachment, mLocation, mEmoticon, mSend, mTrash;
    private LinearLayout mChatActionsBar, mChatTrashLO, mChatTextBar;
    private CircularProgressBar mProgressBar;

    private ConversationMessages mConversationMessages;
    private ConversationItem mConversation;

    private JazzyListView mChatListView;
    private ChatAdapter mChatAdapter;

    private TextView mPresenceBar;
    private boolean mGettingMediaLock;

    private ImageChooserManager imageChooserManager;
    private VideoChooserManager videoChooserManager;
    private int chooserType;
    private String mFilePath;


    private boolean mDontDissconnectOnPause;

    private void startGalleryVideo() {
        if (!mGettingMediaLock) {
            // chooserType and mFilePath are kept so that
            // reinitializeImageChooser/reinitializeVideoChooser can rebuild the same chooser after
            // the activity is recreated.
            chooserType = 295;
            videoChooserManager = new VideoChooserManager(
                    ChatActivity.this, 295, true);
            videoChooserManager.setVideoChooserListener(videoChooserListener);
            videoChooserManager.clearOldFiles();
            mProgressBar.setVisibility(View.VISIBLE);
            try {
                mFilePath = videoChooserManager.choose();
                // The lock is set only after choose() returns, so a failed launch leaves it clear
                // and a later tap can retry.
                mGettingMediaLock = true;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void startGalleryPhoto() {
        if (!mGettingMediaLock) {

            googleAnalyticsSendEvent("Chat", "AddAttachment", "gallery");

            chooserType = 291;
            imageChooserManager = new ImageChooserManager(ChatActivity.this,
                    291, false);
            imageChooserManager.clearOldFiles();
            imageChooserManager.setImageChooserListener(imageChooserListener);
            mProgressBar.setVisibility(View.VISIBLE);
            try {
                // This is set before choose() because launching the chooser pauses this activity.
                // Both catch blocks reset it when the launch fails.
                mDontDissconnectOnPause = true;
                mFilePath = imageChooserManager.choose();
                mGettingMediaLock = true;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                mDontDissconnectOnPause = false;
            } catch (Exception e) {
                e.printStackTrace();
                mDontDissconnectOnPause = false;
            }
        }
    }

    private void startCameraVideo() {
        if (!mGettingMediaLock) {
            chooserType = 292;
            videoChooserManager = new VideoChooserManager(
                    ChatActivity.this, 292, true);
            videoChooserManager.clearOldFiles();
            videoChooserManager.setVideoChooserListener(videoChooserListener);
            mProgressBar.setVisibility(View.VISIBLE);
            try {
                mDontDissconnectOnPause = true;
                mFilePath = videoChooserManager.choose();
                mGettingMediaLock = true;
            } catch (IllegalArgumentException e) {
                mDontDissconnectOnPause = false;
                e.printStackTrace();
            } catch (Exception e) {
                mDontDissconnectOnPause = false;
                e.printStackTrace();
            }
        }
    }

    private void startCameraPhoto() {
        if (!mGettingMediaLock) {
            googleAnalyticsSendEvent("Chat", "AddAttachment", "camera");

            chooserType = 294;
            imageChooserManager = new ImageChooserManager(ChatActivity.this,
                    294, false);
            imageChooserManager.clearOldFiles();
            imageChooserManager.setImageChooserListener(imageChooserListener);
            mProgressBar.setVisibility(View.VISIBLE);
            try {
                mDontDissconnectOnPause = true;
                mFilePath = imageChooserManager.choose();
                mGettingMediaLock = true;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                mDontDissconnectOnPause = false;
            } catch (Exception e) {
                e.printStackTrace();
                mDontDissconnectOnPause = false;
            }
        }
    }

    private Bitmap retriveVideoFrameFromVideo(String videoPath)
            throws Throwable {
        Bitmap bitmap = null;

        MediaMetadataRetriever mediaMetadataRetriever = null;
        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            // From API 14 on, the overload taking a header map is used, here with an empty map.
            if (Build.VERSION.SDK_INT >= 14)
                mediaMetadataRetriever.setDataSource(videoPath, new HashMap<String, String>());
            else
                mediaMetadataRetriever.setDataSource(videoPath);
            // getFrameAtTime() can return null, so callers must handle a null bitmap.
            bitmap = mediaMetadataRetriever.getFrameAtTime();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure is rethrown as a plain Throwable, so callers must catch Throwable rather
            // than Exception. The finally block still releases the retriever on both paths.
            throw new Throwable(
                    "Exception in retriveVideoFrameFromVideo(String videoPath)"
                            + e.getMessage());
        } finally {
            if (mediaMetadataRetriever != null) {
                mediaMetadataRetriever.release();
            }
        }
        return bitmap;
    }

    /**
     * Mode 0 restores the full bar. Mode 3 keeps only the quick video button and the trash area,
     * and mode 4 keeps only the quick audio button and the trash area. Any other value leaves the
     * bar unchanged.
     */
    private void changeAttachmentBar(int num) {
        switch (num) {
            case (0):
                mTrash.setImageResource(R.drawable.ic_trash_1);
                mChatActionsBar.setBackgroundResource(com.fentenex.core.R.color.dark);
                mChatTrashLO.setVisibility(View.GONE);
                mAttachment.setVisibility(View.VISIBLE);
                mLocation.setVisibility(View.VISIBLE);
                mQuickVideo.setVisibility(View.VISIBLE);
                mQuickAudio.setVisibility(View.VISIBLE);
                mEmoticon.setVisibility(View.VISIBLE);
                mChatTextBar.setVisibility(View.VISIBLE);
                break;
            case (3):
                // A color of 0 is fully transparent.
                mChatActionsBar.setBackgroundColor(0);
                mQuickVideo.setVisibility(View.VISIBLE);
                mChatTrashLO.setVisibility(View.VISIBLE);
                mAttachment.setVisibility(View.INVISIBLE);
                mLocation.setVisibility(View.INVISIBLE);
                mQuickAudio.setVisibility(View.INVISIBLE);
                mEmoticon.setVisibility(View.INVISIBLE);
                mChatTextBar.setVisibility(View.GONE);
                break;
            case (4):
                mChatActionsBar.setBackgroundColor(0);
                mQuickAudio.setVisibility(View.VISIBLE);
                mChatTrashLO.setVisibility(View.VISIBLE);
                mAttachment.setVisibility(View.INVISIBLE);
                mLocation.setVisibility(View.INVISIBLE);
                mQuickVideo.setVisibility(View.INVISIBLE);
                mEmoticon.setVisibility(View.INVISIBLE);
                mChatTextBar.setVisibility(View.GONE);
                break;
        }
    }

    private void setLastReadTime(long readTime, boolean update) {
        // A null or empty message list changes nothing and does not notify the adapter.
        if (mConversationMessages!=null && mConversationMessages.getMessages()!=null && mConversationMessages.getMessages().size()>0) {
            boolean messageMarked=false;
            for (ConversationMessage msg : mConversationMessages.getMessages()) {
                // At most one message is marked: the first own message, in list order, created at
                // or before readTime. Every other message is cleared, so the marker moves rather
                // than piles up.
                if (!messageMarked && msg.isMine() && DataManager.FORMATTERXUTC.parseMillis(msg.getCreated()) <= readTime) {
                    msg.setLastRead(true);
                    messageMarked = true;
                } else {
                    msg.setLastRead(false);
                }
            }
            // Pass update=false when the adapter is refreshed afterwards anyway.
            if (update)
                mChatAdapter.notifyDataSetChanged();
        }

    }

    /**
     * This posts to the UI thread, so it may be called from a chooser callback thread. It
     * re-enables sending and clears the media lock.
     */
    private void handleGetImageError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showShutterMessage(getString(R.string.image_too_small), null, 0, 0,  null, null, null);
                mProgressBar.setVisibility(View.GONE);
                mSend.setEnabled(true);
                mGettingMediaLock = false;
                releaseActionButtons();
            }
        });
    }

    private void updateItemAtPosition(int position) {
        int visibleFirstPosition = mChatListView.getFirstVisiblePosition();
        // Adapter positions run in reverse of the caller's position. With 10 items and position 0,
        // the adapter index is 9 and the child index is 9 minus the first visible position. If
        // that row is off screen, getChildAt returns null and getView builds a detached view that
        // is never shown.
        View updateRow = mChatListView.getChildAt(mChatAdapter.getCount() - 1 - position - visibleFirstPosition);
        mChatListView.getAdapter().getView(mChatAdapter.getCount() - 1 - position, updateRow, mChatListView);
    }

    /**
     * This depends on chooserType and mFilePath still holding the values from the last start*()
     * call.
     */
    private void reinitializeImageChooser() {
        Log.e(TAG, "reinitializeImageChooser : " + chooserType);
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
        if (mConversation!=null) {
            if (!TextUtils.isEmpty(mConversation.getFromUserId()) && !TextUtils.isEmpty(mConversation.getFromUserPictureId())) {
                // The URL is the "s3_user_url" preference, then the user id, "/profile/", the
                // picture id and "_r80.png". An empty preference leaves only the relative part.
                GlideApp.with(this).asDrawable().error(R.drawable.ic_profileimage_feed).placeholder(R.drawable.ic_profileimage_feed).diskCacheStrategy(DiskCacheStrategy.ALL).circleCrop().transition(DrawableTransitionOptions.withCrossFade())
                        .load(MainActivity.mPreferenceManager.getString("s3_user_url", "") + mConversation.getFromUserId() + "/profile/" + mConversation.getFromUserPictureId() + "_r80.png").into(mProfileImage);
            } else {
                mProfileImage.setImageResource(R.drawable.ic_profileimage_feed);
            }
            mTitleTextView.setText(mConversation!=null && mConversation.getFromUserNickname()!=null ? mConversation.getFromUserNickname() : "");

            if (mConversationMessages!=null && mConversationMessages.getOtherProfile()!=null) {
                StringBuilder userAgeLocation = new StringBuilder();
                // Age is always appended, and the other parts follow only when non-empty, each
                // after ", ". For example, with no city the text reads "age, country, distance".
                userAgeLocation.append(mConversationMessages.getOtherProfile().getAge());

                if (!TextUtils.isEmpty(mConversationMessages.getOtherProfile().getCityName()))
                    userAgeLocation.append(", "+mConversationMessages.getOtherProfile().getCityName());


                if (!TextUtils.isEmpty(mConversationMessages.getOtherProfile().getCountryCode()))
                    userAgeLocation.append(", "+mConversationMessages.getOtherProfile().getCountryCode());

                if (!TextUtils.isEmpty(mConversationMessages.getOtherProfile().getDistance()))
                    userAgeLocation.append(", "+mConversationMessages.getOtherProfile().getDistance());

                mAgeLocationTextView.setText(userAgeLocation.toString());
            }

            if (mConversationMessages!=null && mConversationMessages.getOtherProfile()!=null && !TextUtils.isEmpty(mConversationMessages.getOtherProfile().getLastSeen())) {
                long lastReadTime= DataManager.FORMATTERX.parseLocalDateTime(mConversationMessages.getOtherProfile().getLastSeen()).toDate().getTime();
                mPresenceBar.setVisibility(View.VISIBLE);
                // Either status equal to 1 shows "online now" whatever the last-seen time says.
                if (mConversationMessages.getOnlineStatus()==1 || mConversationMessages.getMobileStatus()==1) {
                    mPresenceBar.setText(getString(R.string.online_now));
                    mPresenceBar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_online_web,0,0,0);
                } else {
                    // toDate() reads the parsed wall time in the device zone, and adding that
                    // zone's offset undoes this, so the text is treated as UTC. For example, with
                    // the device at +2h and a last seen of "10:00", toDate() gives 08:00 UTC, and
                    // adding 7200000 ms brings it back to 10:00 UTC.
                    long presenceMillis= (System.currentTimeMillis() - (lastReadTime + TimeZone.getDefault().getOffset(lastReadTime)));

                    // A negative gap, meaning last seen is in the future, also lands here. 90000
                    // ms shows "seconds ago", 150000 ms shows 2 minutes, and 18000000 ms shows 5
                    // hours. The int divisions truncate, and 8*24*3600000 = 691200000 still fits
                    // in an int.
                    if (presenceMillis < 60000) {
                        //less than 1 minute
                        mPresenceBar.setText(getString(R.string.online_seconds_ago));
                    } else if (presenceMillis < 3600000) {
                        //less than 1 hour
                        mPresenceBar.setText(String.format(getString(R.string.online_minutes_ago),  (int) (presenceMillis / 60000)));
                    } else if (presenceMillis < 24*3600000) {
                        //less than 1 day
                        mPresenceBar.setText(String.format(getString(R.string.online_hours_ago),  (int) (presenceMillis / 3600000)));
                    } else if (presenceMillis < 7*24*3600000) {
                        //less than 1 week
                        mPresenceBar.setText(String.format(getString(R.string.online_days_ago),  (int) (presenceMillis / (24*3600000))));
                    } else if (presenceMillis > 7*24*3600000  && presenceMillis <= 8*24*3600000) {
                        //between 7 and 8 days
                        mPresenceBar.setText(getString(R.string.online_week_ago));
                    } else {
                        //more than a week ago
                        mPresenceBar.setText("");
                        mPresenceBar.setVisibility(View.GONE);
                    }
                }
            } else {
                // This branch clears the text but keeps the bar's current visibility.
                mPresenceBar.setText("");
            }

        }
    }


    private void showHeartDialog() {
        mDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        mDialog.setContentView(R.layout.dialog_heart);
        TextView title = (TextView) mDialog.findViewById(R.id.dialog_heart_title);
        TextView text = (TextView) mDialog.findViewById(R.id.dialog_heart_text);
        TextView no_connection = (TextView) mDialog.findViewById(R.id.dialog_heart_no_connection);
        TextView half_connection = (TextView) mDialog.findViewById(R.id.dialog_heart_half_connection);
        TextView full_connection = (TextView) mDialog.findViewById(R.id.dialog_heart_full_connection);
        Button positiveButton = (Button) mDialog.findViewById(R.id.dialog_heart_gotit);
        title.setTypeface(bold);
        text.setTypeface(regular);
        no_connection.setTypeface(regular);
        half_connection.setTypeface(regular);
        full_connection.setTypeface(regular);
        positiveButton.setTypeface(bold);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
            }
        });
        mDialog.show();
    }

    /**
     * Quality 1 picks the closest height and ignores the aspect ratio. Quality 2 picks the largest
     * area, and any other value uses the aspect tolerance. Returns null when sizes is null, or
     * when no size is within the tolerance.
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h, int quality) {
        final double ASPECT_TOLERANCE = 0.2;
        double targetRatio=(double)w / h;

        if (sizes == null) return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;
        switch (quality) {
            default:
                // Closest height among sizes within the aspect ratio tolerance
                for (Camera.Size size : sizes) {
                    Log.d("Camera", "Checking size " + size.width + "w " + size.height + "h");
                    // For example, a 1280x720 target gives a ratio of 1.778, so 1280x960 (ratio
                    // 1.333, off by 0.44) is skipped while 1920x1080 is kept. With h of 0 the
                    // target ratio is infinite and every size is skipped.
                    if (Math.abs((double)size.width / size.height - targetRatio) > ASPECT_TOLERANCE)
                        continue;

                    // Strict less-than means the first of equally close sizes wins.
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
                // Use max resolution
                double maxArea = 0;
                for (Camera.Size size : sizes) {
                    if ((size.height * size.width) > maxArea) {
                        maxArea = size.height * size.width;
                        optimalSize = size;
                    }
                }
                break;
        }
        return optimalSize;
    }

    /**
     * The views may not be bound yet, so each one is null-checked.
     */
    private void lockActionButtons() {
        if (mAttachment!=null)
            mAttachment.setEnabled(false);

        if (mQuickAudio!=null)
            mQuickAudio.setEnabled(false);

        if (mQuickVideo!=null)
            mQuickVideo.setEnabled(false);
    }

    /**
     * Releasing the buttons also clears mGettingMediaLock, so both always go back together.
     */
    private void releaseActionButtons() {
        mGettingMediaLock=false;

        if (mAttachment!=null)
            mAttachment.setEnabled(true);

        if (mQuickAudio!=null)
            mQuickAudio.setEnabled(true);

        if (mQuickVideo!=null)
            mQuickVideo.setEnabled(true);
    }

    /**
     * The buttons are disabled on the UI thread because this may run on another thread. They stay
     * disabled until releaseActionButtons() runs.
     */
    private void uploadAttachment() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lockActionButtons();
            }
        });
        this.mDataManager.requestUploadBegin();

    }

    private static class ProfileImagesViewHolder {
        ImageView image;
    }

    /**
     * Gallery adapter for the other user's pictures. rel is handed to getURLRelParam to build each
     * picture's URL path.
     */
    private class ProfileImageGalleryAdapter extends BaseAdapter {

        List<Picture> pictures;
        int rel;

        public ProfileImageGalleryAdapter(List<Picture> objects, int rel) {
            this.pictures = objects;
            this.rel = rel;
        }

        @Override
        public int getCount() {
            return pictures.size();
        }

        @Override
        public Object getItem(int position) {
            return pictures.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are just positions, so they are not stable across list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Picture item = pictures.get(position);

            final ProfileImagesViewHolder listViewHolder;
            if (convertView == null) {
                listViewHolder = new ProfileImagesViewHolder();
                // Inflating with a null parent means the layout's root layout params are not
                // applied.
                convertView = getLayoutInflater().inflate(R.layout.item_image, null);
                listViewHolder.image = (ImageView) convertView.findViewById(R.id.item_image);
                convertView.setTag(listViewHolder);
            } else {
                listViewHolder = (ProfileImagesViewHolder) convertView.getTag();
            }

            // mConversation must be non-null here. A picture without an image id, or a
            // conversation without a user id, hides the recycled row's image.
            if (!TextUtils.isEmpty(mConversation.getFromUserId()) && !TextUtils.isEmpty(item.getImageId())) {
                listViewHolder.image.setVisibility(View.VISIBLE);
                GlideApp.with(ChatActivity.this).asDrawable().error(R.drawable.bg_placeholder_failed).placeholder(R.drawable.bg_placeholder_loading).diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().transition(DrawableTransitionOptions.withCrossFade())
                        .load(MoovzBaseActivity.mPreferenceManager.getString("s3_user_url", "") + mConversation.getFromUserId() + getURLRelParam(rel)+ item.getImageId()  + ".jpg").into(listViewHolder.image);
            } else {
                listViewHolder.image.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

}
