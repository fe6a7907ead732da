package com.fentenex.moovz.moovz;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import air.com.interactech.moovz.R;
import com.fentenex.moovz.managers.ChatConnectionManager;
import com.fentenex.moovz.managers.DataManager;
import com.fentenex.moovz.model.ChatConversationItem;
import com.fentenex.moovz.model.ConversationMessage;
import com.fentenex.moovz.model.ConversationMessages;
import com.linkedin.android.spyglass.suggestions.SuggestionsResult;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.QueryToken;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Group chat screen that also acts as the mention and hashtag suggestion source, receiver and
 * visibility manager for the message input.
 */
public class GroupChatActivity extends MoovzBaseActivity implements QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager {
	private static final String TAG = GroupChatActivity.class.getSimpleName();

	private RecyclerView mEmojiKB;
	private ChatConversationItem mConversation;
	private ConversationMessages mConversationMessages;
	private GroupChatAdapter mChatAdapter;
	private ChatConnectionManager mChatConnectionManager;
	private CircularProgressBar mProgressBar;
	private boolean mGettingMediaLock;
	private boolean mIsAdmin;
	private Menu mMenu;
	private Handler mHandler;
	private boolean mDontDissconnectOnPause;

	private RecyclerView mUserListView;
	private PersonMentionAdapter mUserAdapter;
	private Runnable mQueryRunnable;
	private Handler mQueryHandler;
	private QueryToken mCurrentQueryToken;
	private BroadcastReceiver mSeserviceReceiver;

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		googleAnalyticsSendScreen("/m/Conversations/GroupChat");
		
		// The first resume only fetches the manager and does not connect. Later resumes reconnect
		// only when the connection is no longer authenticated.
		if(mChatConnectionManager == null)
        	mChatConnectionManager = mDataManager.getChatConnectionManager();
        else
			if(!mChatConnectionManager.isAuthenticated())
				mChatConnectionManager.connectXMPPConnection();
        
		// Messages are fetched only while in the foreground, online, with a group id and no media
		// pick in progress. The progress bar stays up until a response hides it.
		if(mDataManager != null && mDataManager.isAppInForeground() && mDataManager.isOnline() && mConversation != null && mConversation.getGroupItem().getGroupId() != null && !mGettingMediaLock) {
			mDataManager.requestGroupMessages(mConversation.getGroupItem().getGroupId(), null, false, false);
			mProgressBar.setVisibility(View.VISIBLE);
		}

		IntentFilter filter = new IntentFilter("com.fentenex.moovz.SERVICE_BROADCAST");
		filter.addCategory("com.fentenex.moovz.GROUPCHAT");
		// A new receiver is built on every resume and unregistered in onPause, so registrations
		// never stack.
		mSeserviceReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent != null) {
					// Type 1 is a general chat push. The avatar URL is s3_user_url + sender uid +
					// "/profile/" + picture id + "_r120.png".
					if(intent.hasExtra("Type") && intent.getIntExtra("Type", 0) == 1) { //General
						mDataManager.playSound(1, 1);
						showShutterMessage(intent.getStringExtra("ChatMessageTitle"), intent.getStringExtra("ChatMessageText"), -1, 3, intent.getStringExtra("ChatMessageType"), mPreferenceManager.getString("s3_user_url","") + intent.getStringExtra("ChatFromUid") + "/profile/" + intent.getStringExtra("ChatFromPUid") + "_r120.png", null);
					} else if(intent.hasExtra("Type") && intent.getIntExtra("Type", 0) == 7) { //Group
						mDataManager.playSound(1, 1);
						if(intent.hasExtra("SubType")) {
							if(intent.getStringExtra("SubType").equals("msg")) { //Message
								// A message for this open group is added to the list directly.
								// Messages for any other group only raise a shutter notice.
								if(intent.getStringExtra("GroupId").equals(mConversation.getGroupItem().getGroupId())) { //Open group conversation
									ConversationMessage message = new ConversationMessage(intent);
									mDataManager.convertToReadable(message);
									mConversationMessages.addGroupMessage(message,true, true);
									mChatAdapter.notifyDataSetChanged();
									mDataManager.playSound(1, 1);
								} else //Other group not open
									showShutterMessage(intent.getStringExtra("GroupMessageFromName") + " from " + intent.getStringExtra("GroupName"),
											intent.getStringExtra("GroupMessageText"), R.drawable.ic_push_notification_group, 3, intent.getStringExtra("ChatMessageType"),
											mPreferenceManager.getString("s3_user_url","") + intent.getStringExtra("GroupMessageFromId") + "/profile/" + intent.getStringExtra("GroupMessageFromImage") + "_r120.png", null);
							} else if(intent.getStringExtra("SubType").equals("closed")) { //Closed
								// When the admin closes this group, the dialog's only action
								// finishes the screen with result true.
								if(intent.getStringExtra("GroupId").equals(mConversation.getGroupItem().getGroupId()))
									showGeneralDialog(getString(R.string.close_group), getString(R.string.the_admin_closed_the_group), getString(R.string.ok), null, new Runnable() {
								@Override
								public void run() {
									finishWithResult(true);
								}
							}, null, false);
							}
						}
					}
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(mSeserviceReceiver, filter);
	}

	@Override
    protected void onPause() {
		Log.e(TAG, "onPause");
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mSeserviceReceiver);
		
	    // mDontDissconnectOnPause lets a pause keep the XMPP connection alive.
	    if(!mDontDissconnectOnPause && mChatConnectionManager != null)
	    	mChatConnectionManager.disconnectXMPP(false);

	    if(mHandler != null)
			mHandler.removeCallbacksAndMessages(null);
	    
	    // Marks the group read up to the current time, formatted in UTC.
	    if(mConversation != null && mConversation.getGroupItem() != null)
		    mDataManager.requestConversationMarkLastRead(mConversation.getGroupItem().getGroupId(), DataManager.FORMATTERUTC.format(new Date()));
	    
	    // Messages holding a bitmap are dropped on pause. The index is stepped back after each
	    // removal so the element that shifts into slot i is still checked.
	    if(mConversationMessages != null && mConversationMessages.getMessages() != null && mConversationMessages.getGroupMessages().size() > 0) { //Remove bitmap messages on Pause
	    	boolean removed = false;
			for(int i = 0; i < mConversationMessages.getMessages().size(); i++) {
				ConversationMessage message = mConversationMessages.getMessages().get(i); 
				if(message != null && message.getBitmap() != null) {
					mConversationMessages.getMessages().remove(i);
					i--;
				    removed = true;
			    }
				if(removed)
					mChatAdapter.notifyDataSetChanged();
			}
	    }
	   
	    super.onPause();
	}
	
	@Override
    protected void onStop() {
		Log.e(TAG, "onStop");
		
        super.onStop();
	}
    
	@Override
	public void onDestroy() {
		Log.e(TAG, "onDestroy");

		// Cancels any pending suggestion request so it cannot run after destroy.
		mQueryHandler.removeCallbacks(mQueryRunnable);

		super.onDestroy();
	}
	
	@Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Both objects must stay Serializable to survive recreation.
		savedInstanceState.putSerializable("conversation_messages", mConversationMessages);
		savedInstanceState.putSerializable("conversation", mConversation);
		super.onSaveInstanceState(savedInstanceState);
    }
	
	@Override
	public void onBackPressed() {
		// Back closes the emoji keyboard first. During a media pick it asks for confirmation
		// before leaving. Otherwise it hides the soft keyboard and finishes.
		if(mEmojiKB != null && mEmojiKB.isShown())
			closeEmojiKB(); //Normal emoji - close
		else if(mGettingMediaLock) {
			showGeneralDialog(getString(R.string.dialog_chat_back), null, getString(R.string.dialog_no_stay), getString(R.string.dialog_yes_leave), null, new Runnable() {
			@Override
			public void run() {
				finishWithResult(false);
			}
		}, false);
		} else { //Normal back
			hideSoftKeyboard();
			finishWithResult(false);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_group_conversation, menu);
		mMenu = menu;

		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.menu_mute).setTitle(mConversation.getConversationItem().isPushEnabled() ? R.string.mute : R.string.unmute);
		
		MenuItem leave = menu.findItem(R.id.menu_leave_group);
		String leaveText = getString(mIsAdmin ? R.string.close_group : R.string.leave_group);
		SpannableString leaveTextEnd = new SpannableString(leaveText);
		leaveTextEnd.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.red)), 0, leaveTextEnd.length(), 0);
		leave.setTitle(leaveTextEnd);
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {                	
			case android.R.id.home:
				onBackPressed();
				return true;
			case R.id.menu_mute:
				// The event label and the request read the state before it is flipped.
				// invalidateOptionsMenu then refreshes the mute title.
				googleAnalyticsSendEvent("GroupConversation", "mute", mConversation.getConversationItem().isPushEnabled() ? "Mute" : "Unmute");
				mDataManager.requestGroupMuteToggle(mConversation.getGroupItem().getGroupId(), !mConversation.getConversationItem().isPushEnabled());
				mConversation.getConversationItem().setPushEnabled(!mConversation.getConversationItem().isPushEnabled());
				invalidateOptionsMenu();
				return true;
			case R.id.menu_info:
				googleAnalyticsSendEvent("GroupConversation", "info", null);
				// 9307 is the request code for the group info result.
				startActivityForResult(new Intent(this, GroupInfoActivity.class).putExtra("GroupConversation", mConversation), 9307);
				return true;
			case R.id.menu_leave_group:
				// For the admin this closes the group for everyone. Other members only leave it.
				showGeneralDialog(null, getString(mIsAdmin ? R.string.the_group_will_be_deleted : R.string.are_you_sure_you_want_to_leave), getString(R.string.yes), getString(R.string.no), new Runnable() {
				@Override
				public void run() {
					if(mIsAdmin) {
						googleAnalyticsSendEvent("GroupConversation", "Close group", "yes");
						mDataManager.requestGroupClose(mConversation.getGroupItem().getGroupId());
					} else {
						googleAnalyticsSendEvent("GroupConversation", "Leave group", "yes");
						mDataManager.requestGroupLeave(mConversation.getGroupItem().getGroupId());
					}
					mProgressBar.setVisibility(View.VISIBLE);
				}
			}, null, false);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// The menu key opens settings and then deliberately runs the back handling below.
			case KeyEvent.KEYCODE_MENU:
				if(mMenu != null)
					mMenu.performIdentifierAction(R.id.menu_settings, 0);
				//Falls through to the back key handling
			case KeyEvent.KEYCODE_BACK:
				// While suggestions are shown, back only hides them and the event is not consumed.
				if (isDisplayingSuggestions()) {
					mUserListView.setVisibility(View.GONE);
					return false;
				} else {
					onBackPressed();
					return true;
				}
			default:
				return super.onKeyUp(keyCode, event);
		}
	}
	
	@Override
	public void onReceiveSuggestionsResult(@NonNull final SuggestionsResult result, @NonNull String bucket) {
		result.getSuggestions();
		mUserAdapter = new PersonMentionAdapter(result.getSuggestions());
		mUserListView.setAdapter(mUserAdapter);
	}

	@Override
	public List<String> onQueryReceived(@NonNull QueryToken queryToken) {
		// All results go to the single "user_link" bucket.
		final List<String> buckets = Arrays.asList("user_link");
		
		// The leading "@" or "#" is stripped before searching, so "@ann" queries "ann". Only these
		// two prefixes build a new runnable.
		if(queryToken.getTokenString().startsWith("@")) {
			mCurrentQueryToken = new QueryToken(queryToken.getTokenString().substring(1));
			mQueryRunnable = new Runnable() {
				@Override
				public void run() {
					mDataManager.requestProfileTagSuggestions(null, mCurrentQueryToken.getTokenString(), 0, 100);
				}
			};
		} else if(queryToken.getTokenString().startsWith("#")) {
			mCurrentQueryToken = new QueryToken(queryToken.getTokenString().substring(1));
			mQueryRunnable = new Runnable() {
				@Override
				public void run() {
					mDataManager.requestHashtagSearch(mCurrentQueryToken.getTokenString(), 0, 100); 
				}
			};
		}
		
		// Debounce: each new token cancels the pending request and restarts the wait
		// ("autosuggestions_delay", default 300 ms). Typing three characters within 300 ms
		// therefore sends a single request, for the last token.
		mQueryHandler.removeCallbacks(mQueryRunnable);
		mQueryHandler.postDelayed(mQueryRunnable, mPreferenceManager.getInt("autosuggestions_delay", 300));
	    displaySuggestions(true);

		return buckets;
	}

	@Override
	public void displaySuggestions(boolean display) {
		if(display)
			mUserListView.setVisibility(View.VISIBLE);
		else
			mUserListView.setVisibility(View.GONE);
	}

	@Override
	public boolean isDisplayingSuggestions() {
		// Only VISIBLE counts as displaying; INVISIBLE and GONE both count as hidden.
		return (mUserListView.getVisibility() == View.VISIBLE);
	}
}
