package com.fentenex.moovz.moovz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import air.com.interactech.moovz.R;
import com.fentenex.moovz.managers.ChatConnectionManager;
import com.fentenex.moovz.managers.DataManager;
import com.fentenex.moovz.model.ConversationItem;
import com.fentenex.moovz.model.ConversationMessage;
import com.fentenex.moovz.model.ConversationMessages;
import com.fentenex.moovz.model.ProfileItem;
import com.linkedin.android.spyglass.suggestions.SuggestionsResult;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.QueryToken;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import org.jivesoftware.smackx.chatstates.ChatState;

public class ChatActivity extends MoovzBaseActivity implements QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager {

    private static final String TAG = ChatActivity.class.getSimpleName();
    private ChatAdapter mChatAdapter;
    private BroadcastReceiver mSeserviceReceiver;
	private ConversationMessages mConversationMessages;
	private ConversationItem mConversation;
    private ChatConnectionManager mChatConnectionManager;
    private boolean mDontDissconnectOnPause;
    private boolean mGettingMediaLock;
    private CircularProgressBar mProgressBar;
    private String mFilterType;
    private RecyclerView mUserListView;
	private Handler mQueryHandler, mHandler;
    private PersonMentionAdapter mUserAdapter;
    private QueryToken mCurrentQueryToken;
    private Runnable mQueryRunnable;
    private RecyclerView mEmojiKB;
	private Menu mMenu;


	// On Resume...
	@Override
	protected void onResume() {
		super.onResume();

        googleAnalyticsSendScreen("/m/Conversations/Chat");

        // Chat connection manager -----------------------
        if (mChatConnectionManager == null) {
            mChatConnectionManager = mDataManager.getChatConnectionManager();
        } else if (!mChatConnectionManager.isAuthenticated()) {
            mChatConnectionManager.connectXMPPConnection();
        }
        // -----------------------------------------------

        if (mDataManager != null && mDataManager.isAppInForeground() && mDataManager.isOnline()) {
            // Messages are not re-requested while a media lock is held, so returning from the
            // picker does not reload the conversation.
            if (mConversation != null && mConversation.getFromUserId() != null && !mGettingMediaLock) {
                // With no filter type set, the "inbox" folder is requested.
                mDataManager.requestConversationMessages(mConversation.getFromUserId(), !TextUtils.isEmpty(mFilterType) ? mFilterType : "inbox", null, false, false);
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }

        // Service receiver ------------------------------
        IntentFilter serviceIntentFilter = new IntentFilter("com.fentenex.moovz.SERVICE_BROADCAST");
        serviceIntentFilter.addCategory("com.fentenex.moovz.CHAT");
        // A new receiver is built and registered on every resume, and onPause unregisters it, so
        // the two calls must stay paired to avoid stacked receivers firing twice.
        mSeserviceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null && mConversationMessages != null) {

                    if (intent.hasExtra("Type") && intent.getIntExtra("Type", 0) == 1) {
                        // Only a message from the user of this open conversation is appended to
                        // the list; a chat message from anyone else is shown as a shutter
                        // notification instead.
                        if (intent.hasExtra("ChatFromUid") && intent.getStringExtra("ChatFromUid").equals(mConversation.getFromUserId()) && intent.hasExtra("ChatMessageText") && intent.hasExtra("ChatMessageId")) {
                            ConversationMessage message = new ConversationMessage(
                                    intent.getStringExtra("ChatMessageId"),
                                    intent.getStringExtra("ChatMessageBody"),
                                    intent.getStringExtra("ChatMessageType"),
                                    DataManager.FORMATTERUTC.format(new Date()),
                                    false,
                                    false
                            );

                            mDataManager.convertToReadable(message);

                            // The adapter is refreshed right after the list changes so the view
                            // stays in step with the data.
                            mConversationMessages.addMessage(message, true, true);
                            mChatAdapter.notifyDataSetChanged();

                            mDataManager.playSound(1, 1);

                            // set the like state to 2 and update the activity's actionbar
                            if (message.getType().equals("heart") && mConversation.getLikeState() == 1) {
                                mConversation.setLikeState(2);
                                updateActionBar();
                            }
                        } else {
                            if (intent.hasExtra("ChatMessageText") && intent.hasExtra("ChatMessageTitle")) {
                                mDataManager.playSound(0, -1);
                                // The avatar URL joins the stored base, the sender id, "/profile/"
                                // and the picture id with "_r120.png"; with base "b/", ids "42"
                                // and "7" it is "b/42/profile/7_r120.png".
                                showShutterMessage(intent.getStringExtra("ChatMessageTitle"), intent.getStringExtra("ChatMessageText"), -1, 3, intent.getStringExtra("ChatMessageType"), mPreferenceManager.getString("s3_user_url", "") + intent.getStringExtra("ChatFromUid") + "/profile/" + intent.getStringExtra("ChatFromPUid") + "_r120.png", null);
                            }
                        }
                    } else if (intent.hasExtra("Type") && intent.getIntExtra("Type", 0) == 7) { // Group Push msg

                        mDataManager.playSound(1, 1);

                        if (intent.hasExtra("SubType") && intent.getStringExtra("SubType").equals("msg")) {

                            showShutterMessage(intent.getStringExtra("GroupMessageFromName") + " from " + intent.getStringExtra("GroupName"), intent.getStringExtra("GroupMessageText"), R.drawable.ic_shutter_message_group, 3, intent.getStringExtra("ChatMessageType"), mPreferenceManager.getString("s3_user_url", "") + intent.getStringExtra("GroupMessageFromId") + "/profile/" + intent.getStringExtra("GroupMessageFromImage") + "_r120.png", null);
                        }
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(mSeserviceReceiver, serviceIntentFilter);
		// ----------------------------------------------
    }

	// On Pause...
	@Override
	protected void onPause() {
        Log.e(TAG, "onPause mDontDissconnectOnPause=" + mDontDissconnectOnPause);

		// Broadcaster ---------------------------------
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSeserviceReceiver);
		// ---------------------------------------------

        if (!mDontDissconnectOnPause) {
            // Chat connection manager -----------------------
            if (mChatConnectionManager != null) {
                mChatConnectionManager.sendState(ChatState.gone);
                mChatConnectionManager.disconnectXMPP(false);
            }
            // -----------------------------------------------
        }

		if (mHandler != null) {
			// A null token removes every pending callback and message on this handler.
			mHandler.removeCallbacksAndMessages(null);
		}

        // drop the messages holding bitmaps when leaving the activity
        if (mConversationMessages != null && mConversationMessages.getMessages() != null && mConversationMessages.getMessages().size() > 0) {

            boolean changed = false;

            for (int i = 0; i < mConversationMessages.getMessages().size(); i ++) {
                ConversationMessage msg = (ConversationMessage) mConversationMessages.getMessages().get(i);
                if (msg != null && msg.getBitmap() != null) {
                    mConversationMessages.getMessages().remove(i);
                    // Step back after a removal so the element that shifted into this index is
                    // checked too; removing index 2 moves the old index 3 to 2, and without this
                    // it would be skipped.
                    i--;
                    changed = true;
                }

                if (changed) mChatAdapter.notifyDataSetChanged();
            }
        }

		super.onPause();
	}
	
	// On Stop...
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	 // On Destroy...
    @Override
    public void onDestroy() {
		if (mQueryHandler != null) {
			// Drops a pending suggestion request so it does not run after the activity is gone.
			mQueryHandler.removeCallbacks(mQueryRunnable);
		}

        super.onDestroy();
    }

    // On save instance state...
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Both are stored as Serializable so they can be restored after the activity is recreated.
		outState.putSerializable("conversation_messages", mConversationMessages);
		outState.putSerializable("conversation", mConversation);
		super.onSaveInstanceState(outState);
	}

	// On back pressed...
	@Override
	public void onBackPressed() {
        if (mEmojiKB != null && mEmojiKB.isShown()) {
            closeEmojiKB();
        } else if (mGettingMediaLock) {
			// While a media lock is held, leaving needs confirmation; only the "yes, leave" choice
			// finishes the activity.
			showGeneralDialog(getString(R.string.dialog_chat_back), null, getString(R.string.dialog_no_stay), getString(R.string.dialog_yes_leave), null, new Runnable() {
				@Override
				public void run() {
					finishWithResult(false);
				}
			}, false);
        } else{
            hideSoftKeyboard();
            finishWithResult(false);
        }
	}

	// On Create options menu...
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_chat, menu);
		mMenu = menu;
		return true;
	}

	// On options item selected...
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			case R.id.menu_delete_conversation:
				googleAnalyticsSendEvent("Conversation", "delete", null);
				mDataManager.requestConversationDelete("inbox", mConversation.getFromUserId());
                // The conversation is finished with result true after the delete request so the
                // caller can react to the removal.
                finishWithResult(true);
				break;
			case R.id.menu_block_user:
				if (mConversationMessages != null && mConversationMessages.getOtherProfile() != null) {
					if (mConversationMessages.getOtherProfile().isBlocked()) {
						mDataManager.requestProfileUnBlock(mConversation.getFromUserId());
					} else {
						mDataManager.requestProfileBlock(mConversation.getFromUserId());
					}
					googleAnalyticsSendEvent("Conversation", "Block", null);
				}
				break;
			case R.id.menu_view_profile:
				googleAnalyticsSendEvent("Conversation", "MiniProfile", null);
                Intent intent = new Intent(this, ProfileActivity.class);
                intent.putExtra("Profile", new ProfileItem(mConversation));
                startActivity(intent);
				break;
			case R.id.menu_report_user:
				showReportUserDialog(mConversation.getFromUserId(), 8);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	// On key up...
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    switch (keyCode) {
	        case KeyEvent.KEYCODE_MENU:
	        	if (mMenu != null) mMenu.performIdentifierAction(R.id.menu_settings, 0);
	        	// falls through to the back handling
	        case KeyEvent.KEYCODE_BACK:
                // Back first closes an open suggestion list and reports the key as not handled,
                // without leaving the screen.
                if (isDisplayingSuggestions()) {
                    mUserListView.setVisibility(View.GONE);
                    return false;
                }

	        	onBackPressed();
	        	return true;
	    }
	    
		return super.onKeyUp(keyCode, event);
	}

    @Override
    public void onReceiveSuggestionsResult(SuggestionsResult result, String s) {
        result.getSuggestions();
        mUserAdapter = new PersonMentionAdapter(result.getSuggestions());
        mUserListView.setAdapter(mUserAdapter);
    }

    @Override
    public List<String> onQueryReceived(QueryToken token) {
        // Every query is answered with the single bucket "user_link".
        List<String> buckets = Arrays.asList("user_link");

        if (token.getTokenString().startsWith("@")) {

            // The trigger character is stripped before searching, so "@ann" queries "ann".
            mCurrentQueryToken = new QueryToken(token.getTokenString().substring(1));

            mQueryRunnable = new Runnable() {
                @Override
                public void run() {
                    mDataManager.requestProfileTagSuggestions(null, mCurrentQueryToken.getTokenString(), 0, 100);
                }
            };

        } else if (token.getTokenString().startsWith("#")) {

            mCurrentQueryToken = new QueryToken(token.getTokenString().substring(1));

            mQueryRunnable = new Runnable() {
                @Override
                public void run() {
                    mDataManager.requestHashtagSearch(mCurrentQueryToken.getTokenString(), 0, 100);
                }
            };
        }
        mQueryHandler.removeCallbacks(mQueryRunnable);
        // The request is posted after the "autosuggestions_delay" preference, 300 ms by default,
        // rather than on every keystroke.
        mQueryHandler.postDelayed(mQueryRunnable, mPreferenceManager.getInt("autosuggestions_delay", 300));

        displaySuggestions(true);
        return buckets;
    }

    @Override
    public void displaySuggestions(boolean show) {
        if (show) {
            mUserListView.setVisibility(View.VISIBLE);
        } else {
            mUserListView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isDisplayingSuggestions() {
        return mUserListView.getVisibility() == View.VISIBLE;
    }

}
