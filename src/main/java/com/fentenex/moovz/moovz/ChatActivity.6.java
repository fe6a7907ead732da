package com.fentenex.moovz.moovz;
import android.Manifest;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.RecyclerView;
import air.com.interactech.moovz.R;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.fentenex.moovz.managers.ChatConnectionManager;
import com.fentenex.moovz.managers.DataManager;
import com.fentenex.moovz.model.Album;
import com.fentenex.moovz.model.ConversationItem;
import com.fentenex.moovz.model.ConversationMessage;
import com.fentenex.moovz.model.ConversationMessages;
import com.fentenex.moovz.model.ProfileItem;
import com.fentenex.moovz.model.UserLink;
import com.fentenex.moovz.utility.jazzylistview.JazzyListView;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import com.linkedin.android.spyglass.ui.MentionsEditText;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import org.jivesoftware.smackx.chatstates.ChatState;

/**
 * Chat screen for one conversation. It sends text with mentions and hashtags, handles attachments,
 * location and typing states, loads older messages on scroll, and handles conversation requests.
 */
public class ChatActivity extends MoovzBaseActivity implements QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager {


    private static final String TAG = ChatActivity.class.getSimpleName();
    //ATTACHMENT
    private int mAttachmentType = 0;

    private ImageView mProfileImage;
    //ATTACHMENT
    private ImageButton mAttachment, mLocation, mEmoticon, mChatScroll, mQuickVideo, mQuickAudio;
    private ImageButton mSend;
    private TextView mTitleTextView, mAccept, mDecline;
    private MentionsEditText mText;
    private FrameLayout mChatActionsBarLO;
    private LinearLayout mChatRequestOverlayLo;

    //CHAT
    private JazzyListView mChatListView;
    private ChatAdapter mChatAdapter;
    private ChatConnectionManager mChatConnectionManager;

    private ConversationItem mConversation;
    private ConversationMessages mConversationMessages;


    private String mFilterType;

    private boolean mDontDissconnectOnPause;

    //EMOJI

    private RecyclerView mEmojiKB;

    private CircularProgressBar mProgressBar;
    private String mLastSentText;
    private Handler mHandler;
    private boolean isLoadingMore;

    private List<UserLink> mLinks;

    //region INIT ACTIVITY
    private void initButtons() {
        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed first, so whitespace-only input sends nothing.
                String body = mText.getText().toString().trim();
                if (!TextUtils.isEmpty(body)) {
                    googleAnalyticsSendEvent("Conversation", "text", "send");
                    mDataManager.facebookAnalyticsSendEvent("message-text");
                    mLastSentText = body;
                    // Hashtags are collected from the plain text, before any mention is rewritten.
                    Matcher m = DataManager.mTagMatcher.matcher(mLastSentText);
                    while (m.find())
                        mDataManager.addLastHashtag(m.group());
                    if (mLinks != null && mLinks.size() > 0) {
                        StringBuilder t = new StringBuilder(body);
                        // Links are walked from last to first. Each one whose "@nickname" occurs
                        // in the original body, not in the builder being rewritten, is passed to
                        // changeTagToPattern.
                        for (int i = mLinks.size() - 1; i >= 0; i--)
                            if (body.contains("@" + mLinks.get(i).getNickname()))
                                changeTagToPattern(mLinks.get(i), t);
                        mLastSentText = t.toString();
                        // Cleared after use so the next message does not reuse this message's
                        // mentions.
                        mLinks.clear();
                    }
                    // Each outgoing message gets a random UUID id and the current time formatted
                    // in UTC.
                    final ConversationMessage message = new ConversationMessage(UUID.randomUUID().toString(), mLastSentText != null ? mLastSentText : "", "chat", DataManager.FORMATTERUTC.format(new Date()), true, false);
                    // The message is added to the list and the input cleared only if sending
                    // succeeded and messages are loaded. Otherwise the typed text stays in the
                    // field.
                    if (mChatConnectionManager.sendChatMessage(message)) {
                        if (mConversationMessages != null) {
                            mDataManager.convertToReadable(message);
                            Log.w(TAG, "send message " + message);
                            mConversationMessages.addMessage(message, true, false);
                            mChatAdapter.notifyDataSetChangedAndSCroll();
                            mDataManager.playSound(4, 1);
                            mText.setText("");
                        }
                    }
                }
            }
        });
        mChatScroll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Posted so the scroll runs after pending layout. It targets the last adapter
                // item.
                mChatListView.post(new Runnable() {
                    @Override
                    public void run() {
                        mChatListView.smoothScrollToPosition(mChatAdapter.getCount() - 1);
                    }
                });

            }
        });

        mText.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mChatConnectionManager != null) {
                    if (!TextUtils.isEmpty(s)) {
                        mChatConnectionManager.sendState(ChatState.composing);
                        if (mHandler == null)
                            mHandler = new Handler();
                        // Cancels the pending "paused" from the previous keystroke, so only the
                        // latest timer fires. With the 5000 ms default, keys at 0 s and 3 s send
                        // "paused" at 8 s.
                        mHandler.removeCallbacksAndMessages(null);
                        // switch back to "paused" once typing stops for the configured delay
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mChatConnectionManager.sendState(ChatState.paused);
                            }
                        }, mPreferenceManager.getInt("chat_typing_delay_ms", 5000));

                    } else {
                        mChatConnectionManager.sendState(ChatState.paused);
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
        mText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus change covers entering the field. The click listener below covers taps
                // when the field already has focus, which fire no focus change.
                if (hasFocus)
                    closeEmojiKB();
            }
        });
        mText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeEmojiKB();
            }
        });
        mAttachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while the attachment button is disabled.
                if (!mAttachment.isEnabled())
                    return;
                PopupMenu p = new PopupMenu(ChatActivity.this, v);
                p.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.popup_gallery_image:
                                // The attachment type is stored before the permission check, so it
                                // is set whether the action starts now or waits for the permission
                                // prompt.
                                mAttachmentType = 3;
                                if (checkMediaPermission())
                                    startGalleryPhoto();
                                return true;
                            case R.id.popup_camera_image:
                                mAttachmentType = 1;
                                if (checkCameraPermission())
                                    startCameraPhoto();
                                return true;
                            case R.id.popup_gallery_video:
                                mAttachmentType = 4;
                                if (checkMediaPermission())
                                    startGalleryVideo();
                                return true;
                            case R.id.popup_camera_video:
                                mAttachmentType = 2;
                                if (checkCameraPermission())
                                    startCameraVideo();
                                return true;
                            default:
                                return false;
                        }
                    }
                });
                p.inflate(R.menu.popupmenu_chat_attachment);
                p.show();
            }
        });

        mLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivityForResult(new PlacePicker.IntentBuilder().build(ChatActivity.this), 59);
                    // Set only after the picker was started, so the pause it causes does not
                    // disconnect the chat. If Play Services throws, the flag stays as it was.
                    // Request code 59 marks this result.
                    mDontDissconnectOnPause = true;
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                }
            }
        });
        mEmoticon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEmojiKB.isShown())
                    closeEmojiKB();
                else {
                    // The soft keyboard is hidden before the emoji panel opens so the two are not
                    // shown together.
                    hideSoftKeyboard();
                    openEmojiKB();
                }
            }
        });
        // Quick video needs storage, camera and audio. Without them, the button first runs a
        // permission check instead.
        if (isMultiPermissionGranted(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}))
            setupQuickVideoButton();
        else
            mQuickVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // -1 marks the quick video and quick audio permission paths, not a menu
                    // attachment.
                    mAttachmentType = -1;
                    if (checkQuickVideoPermission(false)) {
                        setupQuickVideoButton();
                        // Once permission is granted and the button is set up, this
                        // permission-prompting listener is dropped so it does not run again.
                        mQuickVideo.setOnClickListener(null);
                    }
                }
            });
        // Quick audio needs storage and audio only.
        if (isMultiPermissionGranted(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}))
            setupQuickAudio();
        else
            mQuickAudio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAttachmentType = -1;
                    if (checkAudioPermission()) {
                        setupQuickAudio();
                        mQuickAudio.setOnClickListener(null);
                    }
                }
            });

        mProfileImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                googleAnalyticsSendEvent("Conversation", "MiniProfile", null);
                Intent intent = new Intent(ChatActivity.this, ProfileActivity.class);
                intent.putExtra("Profile", new ProfileItem(mConversation));
                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, view.getLeft(), view.getTop(), view.getWidth(), view.getHeight());
                ActivityCompat.startActivity(ChatActivity.this, intent, options.toBundle());
            }

        });
        mTitleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                googleAnalyticsSendEvent("Conversation", "MiniProfile", null);
                Intent intent = new Intent(ChatActivity.this, ProfileActivity.class);
                intent.putExtra("Profile", new ProfileItem(mConversation));
                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, view.getLeft(), view.getTop(), view.getWidth(), view.getHeight());
                ActivityCompat.startActivity(ChatActivity.this, intent, options.toBundle());
            }
        });

        mChatListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (mConversation != null && mConversationMessages != null && mConversationMessages.getmOldestItemTime() != null) {
                    // near the top of the list: load older messages
                    if (mConversationMessages.getMessages().size() > 3 && firstVisibleItem < 3 && !isLoadingMore) {
                        // An empty filter type falls back to "inbox".
                        mDataManager.requestConversationMessages(mConversation.getFromUserId(), TextUtils.isEmpty(mFilterType) ? "inbox" : mFilterType, mConversationMessages.getmOldestItemTime(), false, true);
                        isLoadingMore = true;
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                    // The jump-to-bottom button shows when more than 10 messages lie below the
                    // first visible row. With 50 messages and first visible 35, 15 > 10, so it
                    // shows.
                    mChatScroll.setVisibility((mConversationMessages.getMessages().size() - firstVisibleItem > 10) ? View.VISIBLE : View.GONE);
                }

            }
        });


        mChatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                ConversationMessage msg = (ConversationMessage) mChatAdapter.getItem(position);
                if (msg != null && msg.getType() != null) {
                    switch (msg.getType()) {
                        case "image":
                        case "one_time_image":
                            if (!msg.isLoading()) {
                                Album album = new Album(msg);
                                Intent intent = new Intent(ChatActivity.this, PicturesDisplayActivity.class);
                                intent.putExtra("Album", album);
                                // Media from the local user is looked up under the stored uid.
                                // Otherwise it is looked up under the conversation partner's id.
                                intent.putExtra("UID", msg.isMine() ? mPreferenceManager.getString("uid", "") : mConversation.getFromUserId());
                                intent.putExtra("Rel", "chat");
                                // Only a received one-time image is consumed. It is removed
                                // locally only if the consume message was sent, and the viewer
                                // opens either way.
                                if (msg.getType().equals("one_time_image") && !msg.isMine()) {
                                    intent.putExtra("isSingleView", true);
                                    if (mChatConnectionManager.sendConsumeMessage(msg.getId(), msg.getCreated())) {
                                        // The adapter and the message list run in opposite order.
                                        // With 10 messages, tapping adapter position 0 removes
                                        // list index 9.
                                        mConversationMessages.removeMessage(mConversationMessages.getMessages().size() - 1 - position);
                                        mChatAdapter.notifyDataSetChanged();
                                    }
                                }
                                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, view.getLeft(), view.getTop(), view.getWidth(), view.getHeight());
                                ActivityCompat.startActivity(ChatActivity.this, intent, options.toBundle());
                            }
                            break;
                        case "video":
                        case "one_time_video":
                            Intent intent = new Intent(ChatActivity.this, VideoAdsActivity.class);
                            // URL = stored S3 user base + owner id + rel param + media id (the
                            // message text) + video ending.
                            String url = mPreferenceManager.getString("s3_user_url", "") + (msg.isMine() ? mPreferenceManager.getString("uid", "") : mConversation.getFromUserId()) + getURLRelParam(3) + msg.getText() + getURLEnding("video");
                            intent.putExtra("VideoUrl", url);
                            intent.putExtra("MediaId", msg.getText());
                            intent.putExtra("IsLive", false);
                            intent.putExtra("Type", 4);
                            intent.putExtra("Origin", "Chat");
                            if (msg.getType().equals("one_time_video") && !msg.isMine()) {
                                // Same one-time rule as for images: consume only received videos,
                                // and drop the local copy only when the consume message went out.
                                // The player starts regardless.
                                if (mChatConnectionManager.sendConsumeMessage(msg.getId(), msg.getCreated())) {
                                    mConversationMessages.removeMessage(mConversationMessages.getMessages().size() - 1 - position);
                                    mChatAdapter.notifyDataSetChanged();
                                }
                            }
                            startActivity(intent);
                            break;
                    }
                }
            }
        });
        mAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Action 1 accepts the request. The overlay is swapped for the normal action bar.
                mDataManager.requestConversationRequestAction(mConversation.getFromUserId(), 1);
                googleAnalyticsSendEvent("Chat", "Request", "Accept");
                mChatRequestOverlayLo.setVisibility(View.GONE);
                mChatActionsBarLO.setVisibility(View.VISIBLE);
            }
        });
        mDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Action 0 declines the request, and the screen closes with a false result.
                mDataManager.requestConversationRequestAction(mConversation.getFromUserId(), 0);
                googleAnalyticsSendEvent("Chat", "Request", "Decline");
                finishWithResult(false);
            }
        });
    }
    //endregion
}
