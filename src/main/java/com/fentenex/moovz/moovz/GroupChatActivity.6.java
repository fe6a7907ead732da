package com.fentenex.moovz.moovz;
import android.Manifest;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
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
import com.fentenex.moovz.model.ChatConversationItem;
import com.fentenex.moovz.model.ConversationMessage;
import com.fentenex.moovz.model.ConversationMessages;
import com.fentenex.moovz.model.GroupMedia;
import com.fentenex.moovz.model.UserLink;
import com.fentenex.moovz.utility.jazzylistview.JazzyListView;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import com.linkedin.android.spyglass.ui.MentionsEditText;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;

public class GroupChatActivity extends MoovzBaseActivity implements QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager {

	private static final String TAG = GroupChatActivity.class.getSimpleName();


	private GroupChatAdapter mChatAdapter;
	private JazzyListView mChatListView;
	private MentionsEditText mText;
	private ImageButton mQuickAudio, mQuickVideo, mEmoticon, mAttachment, mSend, mLocation, mTrash, mChatScroll;
	private LinearLayout mChatTrashLO;
	private TextView mTrashTime;
	private TextView mTitleTextView, mMembers;
	private Handler mHandler;
	private ChatConversationItem mConversation;
	private CircularProgressBar mProgressBar;

	/**
	 * This is compared with the quick audio button's dragged x position while recording.
	 */
	private int  CANCEL_THRASHOLD;

	private String mSendingMessageType = "image";
	private int mAttachmentType = 0; //0:none, 1:camera image, 2:camera video, 3:gallery image, 4: gallery video
	private String mFilePath;
	private boolean mIsRecordingAudio;
	private ChatConnectionManager mChatConnectionManager;
	private ConversationMessages mConversationMessages;
	private String mLastSentText;
	private boolean mDontDissconnectOnPause;
	private RecyclerView mEmojiKB;
	private List<UserLink> mLinks;

	private boolean isLoadingMore = false;
	private File mAudioFile;
	
	/**
	 * Wires the send, info, attachment, location, emoji, quick media, scrolling and item-tap
	 * handlers.
	 */
	private void initButtons() {
		mSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = mText.getText().toString().trim();
				if (!TextUtils.isEmpty(text)) {
					googleAnalyticsSendEvent("GroupConversation", "text", "send");
					mDataManager.facebookAnalyticsSendEvent("message-text");

					mLastSentText = text;
					Matcher matcher = DataManager.mTagMatcher.matcher(mLastSentText);
					while (matcher.find()) {
						mDataManager.addLastHashtag(matcher.group());
					}
					if (mLinks != null && mLinks.size() > 0) {
						StringBuilder sb = new StringBuilder(mLastSentText);
						// Presence is tested against mLastSentText, which isn't reassigned until
						// after the loop, so each check sees the text as typed, not the partly
						// rewritten builder.
						for (int i=mLinks.size()-1; i>=0; i--) {
							if (mLastSentText.contains("@"+mLinks.get(i).getNickname())) {
								changeTagToPattern(mLinks.get(i), sb);
							}
						}
						mLastSentText = sb.toString();
						// Links are cleared so the next message doesn't reuse this message's
						// mentions.
						mLinks.clear();
					}
					ConversationMessage message = new ConversationMessage(UUID.randomUUID().toString(),
							mLastSentText != null ? mLastSentText : "", "groupchat", DataManager.FORMATTERUTC.format(new Date()), true, false);
					// The message is shown locally and the input cleared only when sending
					// returned true; on failure the typed text stays in the box.
					if (mChatConnectionManager.sendGroupChatMessage(message)) {
						mDataManager.convertToReadable(message);
						Log.w(TAG, "send message " + message);
						mConversationMessages.addGroupMessage(message, true, false);
						mChatAdapter.notifyDataSetChangedAndSCroll();
						mDataManager.playSound(4, 1);
						mText.setText("");
					}
				}
			}
		});
		mTitleTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				googleAnalyticsSendEvent("GroupConversation", "info", null);
				Intent intent = new Intent(GroupChatActivity.this, GroupInfoActivity.class)
						.putExtra("GroupConversation", mConversation);
				startActivityForResult(intent, 9307);
			}
		});
		mMembers.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTitleTextView.performClick();
			}
		});

		mChatScroll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Posting defers the scroll until work already queued on the list has run.
				mChatListView.post(new Runnable() {
					@Override
					public void run() {
						mChatListView.smoothScrollToPosition(mChatAdapter.getCount() - 1);
					}
				});
			}
		});

		mText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					closeEmojiKB();
				}
			}
		});
		mText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeEmojiKB();
			}
		});


		mAttachment.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!mAttachment.isEnabled())
					return;

				PopupMenu popup = new PopupMenu(GroupChatActivity.this, v);
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
							case R.id.popup_gallery_image:
								// The type is recorded before the permission check, so it is kept
								// even when the picker isn't started here.
								mAttachmentType = 3;
								if (checkMediaPermission())
									startGalleryPhoto();
								return true;
							case R.id.popup_gallery_video:
								mAttachmentType = 4;
								if (checkMediaPermission())
									startGalleryVideo();
								return true;
							case R.id.popup_camera_image:
								mAttachmentType = 1;
								if (checkCameraPermission())
									startCameraPhoto();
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
				popup.inflate(R.menu.popupmenu_chat_attachment);
				popup.show();
			}
		});

		mLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The flag is set only after the picker started without a Play Services
					// exception.
					startActivityForResult(new PlacePicker.IntentBuilder().build(GroupChatActivity.this), 59);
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
				if (mEmojiKB.isShown()) {
					closeEmojiKB();
				} else {
					hideSoftKeyboard();
					openEmojiKB();
				}
			}
		});

		// Quick video needs all three permissions. Until they are granted, a click only asks for
		// them, and once granted the real handler is installed and this click listener is removed.
		if (isMultiPermissionGranted(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})) {
			setupQuickVideoButton();
		} else {
			mQuickVideo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// -1 is none of the types listed on mAttachmentType.
					mAttachmentType = -1;
					if (checkQuickVideoPermission(false)) {
						setupQuickVideoButton();
						mQuickVideo.setOnClickListener(null);
					}
				}
			});
		}

		// Quick audio works the same way with storage and audio permissions.
		if (isMultiPermissionGranted(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO})) {
			setupQuickAudio();
		} else {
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
		}


		mChatListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Older messages load when one of the first three rows is visible, more than five
				// messages exist and the oldest time is known. isLoadingMore stops a request for
				// every scroll callback while one is pending.
				if (mConversation != null && mConversationMessages != null && mConversationMessages.getmOldestItemTime() != null
						  && mConversationMessages.getGroupMessages().size() > 5 && firstVisibleItem < 3 && !isLoadingMore) {
					mDataManager.requestGroupMessages(mConversation.getGroupItem().getGroupId(), mConversationMessages.getmOldestItemTime(), false, true);
					isLoadingMore = true;
					mProgressBar.setVisibility(View.VISIBLE);
				}
				// The jump-to-bottom button shows only when more than 10 rows lie below the first
				// visible one. With 50 messages, first visible 42 gives 8 and it hides; 30 gives
				// 20 and it shows.
				mChatScroll.setVisibility(mConversationMessages.getGroupMessages().size()  - firstVisibleItem <= 10 ? View.GONE : View.VISIBLE);
			}
		});

		mChatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final ConversationMessage item = (ConversationMessage) mChatAdapter.getItem(position);
				if (item == null || item.getType() == null) return;

				int type = -1;
				// Unlisted types leave type at -1, and the click does nothing.
				switch (item.getType()) {
					case "image":
						type = 0;
						break;
					case "video":
						type = 2;
						break;
					case "one_time_image":
						type = 1;
						break;
					case "one_time_video":
						type = 3;
						break;
				}
				if (type == 0 || type == 1) {
					if (!item.isLoading()) {
						Intent intent = new Intent(GroupChatActivity.this, PicturesDisplayActivity.class);
						List<GroupMedia> medias = new ArrayList<>();
						medias.add(new GroupMedia(mConversation.getGroupItem().getGroupId(), item.getText(), 1, item.getCreated()));
						intent.putExtra("Medias", (Serializable) medias);
						intent.putExtra("Rel", "group-chat");
						intent.putExtra("Position", 0);
						// A one-time image from someone else opens in single view and is consumed
						// before the viewer starts.
						if (item.getType().equals("one_time_image") && !item.isMine()) {
							intent.putExtra("isSingleView", true);
							if (mChatConnectionManager.sendGroupConsumeMessage(item.getId(), item.getCreated())) {
								// The adapter lists messages in the reverse of the stored order,
								// so adapter position p maps to list index size - 1 - p; with 20
								// messages, position 0 removes index 19. The one-time item is
								// removed only if the consume message was sent.
								mConversationMessages.removeGroupMessage(mConversationMessages.getGroupMessages().size() - 1 - position);
								mChatAdapter.notifyDataSetChanged();
							}
						}
						ActivityOptionsCompat options = ActivityOptionsCompat.
								makeScaleUpAnimation(view, view.getLeft(), view.getTop(), view.getWidth(), view.getHeight());
						ActivityCompat.startActivity(GroupChatActivity.this, intent, options.toBundle());
					}

				} else if (type == 2 || type == 3) { // video
					Intent intent = new Intent(GroupChatActivity.this, VideoAdsActivity.class);
					intent.putExtra("VideoUrl",
							mPreferenceManager.getString("s3_user_url", "") + getURLRelParam(4) +
									mConversation.getGroupItem().getGroupId() + "/" +
									item.getText() + getURLEnding("video"));
					intent.putExtra("MediaId", item.getText());
					intent.putExtra("IsLive", false);
					intent.putExtra("Type", 4);
					intent.putExtra("Origin", "Chat");

					if (item.getType().equals("one_time_video") && !item.isMine()) {
						if (mChatConnectionManager.sendGroupConsumeMessage(item.getId(), item.getCreated())) {
							mConversationMessages.removeGroupMessage(mConversationMessages.getGroupMessages().size() - 1 - position);
							mChatAdapter.notifyDataSetChanged();
						}
					}
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Press-and-hold voice recording: hold to record, drag left past the threshold to cancel,
	 * release to send.
	 */
	private void setupQuickAudio() {
		mQuickAudio.setOnTouchListener(new View.OnTouchListener() {

			private float x = 0;
			private float dx = 0;
			private float origX;
			private int time = 0;
			private long recordStartTime;
			boolean initialized = false;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every touch event re-checks the permission and is consumed either way.
				if (!checkAudioPermission())
					return true;
				switch (event.getAction()) {

					case MotionEvent.ACTION_DOWN:
						closeEmojiKB();
						hideSoftKeyboard();
						x = event.getRawX();
						// dx is the finger's offset from the button's left edge, so the button
						// follows the finger without jumping.
						dx = x - mQuickAudio.getX();
						origX = mQuickAudio.getX();

						if (!mIsRecordingAudio) {
							// Every recording reuses the same file, created once per activity.
							if (mAudioFile == null) {
								File fileDir = getUploadDir();
								mAudioFile = new File(fileDir, "fastAudioCapture.m4a");
							}
							mDataManager.playSound(8, 1);
							changeAttachmentBar(4);
							recordStartTime = System.currentTimeMillis();
							mQuickAudio.setImageResource(R.drawable.ic_quick_voice_pressed);
							mIsRecordingAudio = true;
							// Recording starts 500 ms after the press. If the finger lifts sooner,
							// mIsRecordingAudio is already false, so the delayed runnable records
							// nothing.
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (mIsRecordingAudio) {
										startRecording();
										Log.w(TAG, "Recording Audio Start");
									}
								}
							}, 500);
							time = 0;
							mTrashTime.setText(time + " sec");
							// This runnable re-posts itself every second to update the timer
							// label. Only the removeCallbacksAndMessages(null) on release stops
							// it.
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									++time;
									mTrashTime.setText(time + " sec");
									mHandler.postDelayed(this, 1000);
								}
							}, 1000);
						}
						// Move and release are ignored unless a down event was seen first.
						initialized = true;
						break;
					case MotionEvent.ACTION_MOVE:
						if (initialized) {
							// A smaller x means the button has been dragged further left, past the
							// cancel line.
							if (event.getRawX() - dx < CANCEL_THRASHOLD) {
								mTrash.setImageResource(R.drawable.ic_trash_2);
								mChatTrashLO.setBackgroundResource(com.fentenex.core.R.color.grey4);
							} else {
								mTrash.setImageResource(R.drawable.ic_trash_1);
								mChatTrashLO.setBackgroundResource(com.fentenex.core.R.color.dark);
							}

							mQuickAudio.setX(event.getRawX() - dx);
						}
						break;

					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						if (initialized) {
							mQuickAudio.setImageResource(R.drawable.ic_quick_voice_grey);
							changeAttachmentBar(0);
							stopRecording();
							// This clears every pending callback on mHandler, not just the timer:
							// it also drops a recording start that hasn't fired yet.
							mHandler.removeCallbacksAndMessages(null);

							// Releasing with the button dragged left of CANCEL_THRASHOLD, or a
							// cancelled gesture, discards the note.
							if (event.getRawX() - dx < CANCEL_THRASHOLD || event.getAction() == MotionEvent.ACTION_CANCEL) {

								googleAnalyticsSendEvent("GroupConversation", "VoiceNote", "delete");
								mDataManager.playSound(9, 2);
								Toast.makeText(GroupChatActivity.this, "CANCELLED", Toast.LENGTH_LONG).show();

							} else if (System.currentTimeMillis() - recordStartTime < 1000L) {

								googleAnalyticsSendEvent("GroupConversation", "VoiceNote", "delete");
								Toast.makeText(GroupChatActivity.this, getString(R.string.hold_to_record), Toast.LENGTH_LONG).show();

							} else {

								googleAnalyticsSendEvent("GroupConversation", "VoiceNote", "record");
								mDataManager.facebookAnalyticsSendEvent("message-voice");
								ConversationMessage message = new ConversationMessage(null, null, "fast_voice",
										DataManager.FORMATTERUTC.format(new Date()), (System.currentTimeMillis() - recordStartTime) / 1000, true, true);
								mConversationMessages.addGroupMessage(message, true, false);
								mChatAdapter.notifyDataSetChangedAndSCroll();
								mProgressBar.setVisibility(View.GONE);
								mDataManager.playSound(4, 1);
								// These fields are set just before uploadAttachment, which takes
								// no arguments.
								mFilePath = mAudioFile.getPath();
								mSendingMessageType = "fast_voice";
								Log.w(TAG, "uploading fast audio, size=" + (mAudioFile != null ? (mAudioFile.length() / 1024) + "kb" : "0"));

								uploadAttachment();
							}

							// The button springs back to where it was at the press.
							mQuickAudio.animate()
									.x(origX)
									.setDuration(500)
									.setInterpolator(new OvershootInterpolator(5))
									.start();
							mChatTrashLO.setBackgroundResource(com.fentenex.core.R.color.dark);
							mIsRecordingAudio = false;
							initialized = false;
							Log.w(TAG, "Recording Audio Stopped");
						}
						break;
				}

				return true;
			}
		});
	}
}
