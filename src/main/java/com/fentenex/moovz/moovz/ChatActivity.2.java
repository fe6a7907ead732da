package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import com.fentenex.moovz.managers.ChatConnectionManager;
import com.fentenex.moovz.managers.DataManager;
import com.fentenex.moovz.model.ConversationItem;
import com.fentenex.moovz.model.ConversationMessage;
import com.fentenex.moovz.model.ConversationMessages;
import com.fentenex.moovz.utility.xmpp.Chat;
import com.fentenex.moovz.utility.xmpp.ChatAttachmentExtension;
import com.fentenex.moovz.utility.xmpp.ChatConsumeExtension;
import com.fentenex.moovz.utility.xmpp.ChatDataExtension;
import com.fentenex.moovz.utility.xmpp.ChatEmojiExtension;
import com.fentenex.moovz.utility.xmpp.ChatFastVideoExtension;
import com.fentenex.moovz.utility.xmpp.ChatFastVoiceExtension;
import com.fentenex.moovz.utility.xmpp.ChatImageExtension;
import com.fentenex.moovz.utility.xmpp.ChatLocationExtension;
import com.fentenex.moovz.utility.xmpp.ChatOneTimeImageExtension;
import com.fentenex.moovz.utility.xmpp.ChatOneTimeVideoExtension;
import com.fentenex.moovz.utility.xmpp.ChatVideoExtension;
import com.fentenex.moovz.utility.xmpp.IncomingChatMessageListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jxmpp.jid.EntityBareJid;

public class ChatActivity extends MoovzBaseActivity implements QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager
{
    private static final String  TAG = ChatActivity.class.getSimpleName();

    private ConversationItem                mConversation;
    private ConversationMessages            mConversationMessages;
    private ChatAdapter                     mChatAdapter;
    private IncomingChatMessageListener     mMessageListener;
    private ChatConnectionManager           mChatConnectionManager;

    private SimpleDateFormat mFormat;
    private SimpleDateFormat mFormatShort;
    private int CANCEL_THRASHOLD;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        handleIntent();
        setContentView(R.layout.activity_chat);

        // Both formats use the default locale and time zone. One gives day, month, year and time,
        // and the short one gives only hours and minutes.
        mFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        mFormatShort = new SimpleDateFormat("HH:mm");

        // The threshold comes from a dimension resource as whole pixels, so it scales with screen
        // density.
        CANCEL_THRASHOLD = (int)this.getResources().getDimensionPixelSize(R.dimen.chat_cancel_threshold);

        // Restore runs after handleIntent(), so when a saved bundle exists its conversation and
        // messages replace any values set before this point. A missing key yields null, and a null
        // mConversation sends every incoming stanza to the notification branch.
        if (savedInstanceState != null)
        {
            mConversation = (ConversationItem)savedInstanceState.getSerializable("conversation");
            mConversationMessages = (ConversationMessages)savedInstanceState.getSerializable("conversation_messages");
        }

        mMessageListener = new IncomingChatMessageListener()
        {
            @Override
            public void newIncomingMessage(EntityBareJid from, final Message message, Chat chat)
            {
                Log.e(TAG, "Xmpp message received: '" + message);

                // The callback's thread is not assumed. Every change to the adapter, the typing
                // state and the shutter goes through the UI thread, because Android views may only
                // be touched there.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Only stanzas whose sender local part equals the open conversation's user
                        // id are handled here; for example "42@host/res" splits to "42".
                        // Everything else, including every stanza while mConversation is null,
                        // goes to the notification branch below.
                        if (mConversation != null && message.getFrom().asUnescapedString().split("@")[0].equals(mConversation.getFromUserId()))
                        {
                            switch (message.getType())
                            {
                                case chat:
                                    // Extensions are tested in this order and only the first match
                                    // is handled. A stanza carrying a chat state and an attachment
                                    // is treated only as a chat state, and its attachment is not
                                    // added.
                                    if (message.hasExtension(ChatStateExtension.NAMESPACE))
                                    {
                                        ChatStateExtension extension = (ChatStateExtension) message.getExtension(ChatStateExtension.NAMESPACE);
                                        switch (extension.getChatState())
                                        {
                                            case active:
                                                Log.w(TAG, from + ": is active..");
                                                break;
                                            case composing:
                                                Log.w(TAG, from + " is typing..");
                                                // Only composing turns the typing indicator on;
                                                // paused, inactive and gone turn it off, and active
                                                // leaves it unchanged.
                                                setTyping(true);
                                                break;
                                            case paused:
                                                Log.w(TAG, from + ": is paused..");
                                                setTyping(false);
                                                break;
                                            case inactive:
                                                Log.w(TAG, from + ": is inactive..");
                                                setTyping(false);
                                                break;
                                            case gone:
                                                Log.w(TAG, from + ": is gone..");
                                                setTyping(false);
                                                break;
                                        }
                                    } else if (message.hasExtension("http://jabber.org/protocol/chatread")) {
                                        Log.w(TAG, from + ": read..");
                                        // The read time is the local clock when the receipt
                                        // arrives, not a time sent by the peer. The list is
                                        // redrawn so read marks reflect it.
                                        setLastReadTime(System.currentTimeMillis(), true);
                                        mChatAdapter.notifyDataSetChanged();
                                    } else if (message.hasExtension("http://jabber.org/protocol/chatconsumed")) {
                                        Log.w(TAG, from + ": consumed..");
                                        ChatConsumeExtension chatConsumeExtension = (ChatConsumeExtension)message.getExtension("http://jabber.org/protocol/chatconsumed");
                                        // Removal only finds a message whose stored id equals this
                                        // id, and messages added by this listener are stored under
                                        // lowercased stanza ids.
                                        mConversationMessages.removeMessage(chatConsumeExtension.getMessageId());
                                        mChatAdapter.notifyDataSetChanged();
                                    } else if (message.hasExtension("http://jabber.org/protocol/chatattachment")) {
                                        // Any content message clears the typing indicator before
                                        // it is added, since the peer has finished composing.
                                        setTyping(false);
                                        ChatAttachmentExtension chatAttachmentExtension = (ChatAttachmentExtension)message.getExtension("http://jabber.org/protocol/chatattachment");
                                        Log.w(TAG, from + ": Attachment.. extension = " + chatAttachmentExtension.getType() + " , " + chatAttachmentExtension.getSource());
                                        // Messages are keyed by the lowercased stanza id. The
                                        // created time is this device's clock at receipt,
                                        // formatted with DataManager.FORMATTERUTC, not the
                                        // sender's time.
                                        ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), chatAttachmentExtension.getSource(), chatAttachmentExtension.getType(), DataManager.FORMATTERUTC.format(new Date()), false, false);
                                        mConversationMessages.addMessage(conversationMessage, true, true);
                                        // Each shown message is added first, then a read receipt
                                        // goes out, then the list is redrawn and the sound plays.
                                        // The receipt assumes the conversation is on screen while
                                        // this listener is active.
                                        mChatConnectionManager.sendRead();
                                        mChatAdapter.notifyDataSetChanged();
                                        mDataManager.playSound(1, 1);
                                    } else if (message.hasExtension("http://jabber.org/protocol/chatimage")) {
                                        setTyping(false);
                                        ChatImageExtension chatImageExtension = (ChatImageExtension)message.getExtension("http://jabber.org/protocol/chatimage");
                                        Log.w(TAG, from + ": Attachment.. extension = " + chatImageExtension.getType() + " , " + chatImageExtension.getSource());
                                        ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), chatImageExtension.getSource(), chatImageExtension.getType(), DataManager.FORMATTERUTC.format(new Date()), false, false);
                                        mConversationMessages.addMessage(conversationMessage, true, true);
                                        mChatConnectionManager.sendRead();
                                        mChatAdapter.notifyDataSetChanged();
                                        mDataManager.playSound(1, 1);
                                    } else if (message.hasExtension("http://jabber.org/protocol/chatvideo")) {
                                        setTyping(false);
                                        ChatVideoExtension chatVideoExtension = (ChatVideoExtension)message.getExtension("http://jabber.org/protocol/chatvideo");
                                        Log.w(TAG, from + ": Attachment.. extension = " + chatVideoExtension.getType() + " , " + chatVideoExtension.getSource());
                                        ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), chatVideoExtension.getSource(), chatVideoExtension.getType(), DataManager.FORMATTERUTC.format(new Date()), false, false);
                                        mConversationMessages.addMessage(conversationMessage, true, true);
                                        mChatConnectionManager.sendRead();
                                        mChatAdapter.notifyDataSetChanged();
                                        mDataManager.playSound(1, 1);
                                    } else if (message.hasExtension("http://jabber.org/protocol/chatfastvoice")) {
                                        setTyping(false);
                                        ChatFastVoiceExtension chatFastVoiceExtension = (ChatFastVoiceExtension)message.getExtension("http://jabber.org/protocol/chatfastvoice");
                                        Log.w(TAG, from + ": Attachment.. extension = " + chatFastVoiceExtension.getType() + " , " + chatFastVoiceExtension.getSource());
                                        // Fast voice is the only kind that also passes its length
                                        // to the message.
                                        ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), chatFastVoiceExtension.getSource(), chatFastVoiceExtension.getType(), DataManager.FORMATTERUTC.format(new Date()), chatFastVoiceExtension.getLength(), false, false);
                                        mConversationMessages.addMessage(conversationMessage, true, true);
                                        mChatConnectionManager.sendRead();
                                        mChatAdapter.notifyDataSetChanged();
                                        mDataManager.playSound(1, 1);
                                    } else if (message.hasExtension("http://jabber.org/protocol/chatfastvideo")) {
                                        setTyping(false);
                                        ChatFastVideoExtension chatFastVideoExtension = (ChatFastVideoExtension)message.getExtension("http://jabber.org/protocol/chatfastvideo");
                                        Log.w(TAG, from + ": Attachment.. extension = " + chatFastVideoExtension.getType() + " , " + chatFastVideoExtension.getSource());
                                        ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), chatFastVideoExtension.getSource(), chatFastVideoExtension.getType(), DataManager.FORMATTERUTC.format(new Date()), false, false);
                                        mConversationMessages.addMessage(conversationMessage, true, true);
                                        mChatConnectionManager.sendRead();
                                        mChatAdapter.notifyDataSetChanged();
                                        mDataManager.playSound(1, 1);
                                    } else if (message.hasExtension("http://jabber.org/protocol/chatonetimeimage")) {
                                        setTyping(false);
                                        ChatOneTimeImageExtension chatOneTimeImageExtension = (ChatOneTimeImageExtension)message.getExtension("http://jabber.org/protocol/chatonetimeimage");
                                        Log.w(TAG, from + ": Attachment.. extension = " + chatOneTimeImageExtension.getType() + " , " + chatOneTimeImageExtension.getSource());

                                        // One-time media use the sender's creation time from the
                                        // data extension when present. Without it they fall back
                                        // to the local receive time, as every other kind always
                                        // does.
                                        String created = DataManager.FORMATTERUTC.format(new Date());

                                        if (message.hasExtension("data"))
                                        {
                                            ChatDataExtension chatDataExtension = (ChatDataExtension) message.getExtension("data", "jabber:client");
                                            created = chatDataExtension.getCreated();
                                        }

                                        ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), chatOneTimeImageExtension.getSource(), chatOneTimeImageExtension.getType(), created, false, false);
                                        mConversationMessages.addMessage(conversationMessage, true, true);
                                        mChatConnectionManager.sendRead();
                                        mChatAdapter.notifyDataSetChanged();
                                        mDataManager.playSound(1, 1);
                                    } else if (message.hasExtension("http://jabber.org/protocol/chatonetimevideo")) {
                                        setTyping(false);
                                        ChatOneTimeVideoExtension chatOneTimeVideoExtension = (ChatOneTimeVideoExtension)message.getExtension("http://jabber.org/protocol/chatonetimevideo");
                                        Log.w(TAG, from + ": Attachment.. extension = " + chatOneTimeVideoExtension.getType() + " , " + chatOneTimeVideoExtension.getSource());

                                        String created = DataManager.FORMATTERUTC.format(new Date());

                                        if (message.hasExtension("data"))
                                        {
                                            ChatDataExtension chatDataExtension = (ChatDataExtension) message.getExtension("data", "jabber:client");
                                            created = chatDataExtension.getCreated();
                                        }

                                        ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), chatOneTimeVideoExtension.getSource(), chatOneTimeVideoExtension.getType(), created, false, false);
                                        mConversationMessages.addMessage(conversationMessage, true, true);
                                        mChatConnectionManager.sendRead();
                                        mChatAdapter.notifyDataSetChanged();
                                        mDataManager.playSound(1, 1);
                                    } else if (message.hasExtension("http://jabber.org/protocol/chatemoji")) {
                                        setTyping(false);
                                        ChatEmojiExtension chatEmojiExtension = (ChatEmojiExtension)message.getExtension("http://jabber.org/protocol/chatemoji");
                                        Log.w(TAG, from + ": Emoji.. extension code = " + chatEmojiExtension.getCode());

                                        //check if emoji exists locally:
                                        Set<String> emojiSet = new HashSet<String>(Arrays.asList(getResources().getStringArray(R.array.emoji_array)));
                                        Set<String> incomingEmojiSet = new HashSet<String>(Arrays.asList(new String[]{ chatEmojiExtension.getCode() }));
                                        incomingEmojiSet.retainAll(emojiSet);
                                        if (incomingEmojiSet.size() > 0) {
                                            ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), chatEmojiExtension.getCode(), "emoji", DataManager.FORMATTERUTC.format(new Date()), false, false);
                                            mConversationMessages.addMessage(conversationMessage, true, true);
                                            mChatConnectionManager.sendRead();
                                            mChatAdapter.notifyDataSetChanged();
                                            mDataManager.playSound(1, 1);
                                        } else {
                                            setTyping(false);
                                            ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), getString(R.string.chat_unknown_title), "unknown", DataManager.FORMATTERUTC.format(new Date()), false, false);
                                            Log.w(TAG, from + ": new UNKNOWN chat message " + conversationMessage.toString());
                                            mConversationMessages.addMessage(conversationMessage, true, true);
                                            mChatConnectionManager.sendRead();
                                            mChatAdapter.notifyDataSetChanged();
                                        }
                                    } else if (message.hasExtension("http://jabber.org/protocol/chatlocation")) {
                                        setTyping(false);
                                        ChatLocationExtension chatLocationExtension = (ChatLocationExtension)message.getExtension("http://jabber.org/protocol/chatlocation");
                                        Log.w(TAG, from + ": Location.. extension = " + chatLocationExtension.getAddress());

                                        // The address serves as both the displayed text and the
                                        // stored address, and the coordinates are set separately
                                        // after construction.
                                        ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), chatLocationExtension.getAddress(), "location", DataManager.FORMATTERUTC.format(new Date()), false, false);
                                        conversationMessage.setLatitude(chatLocationExtension.getLatitude());
                                        conversationMessage.setLongitude(chatLocationExtension.getLongitude());
                                        conversationMessage.setAddress(chatLocationExtension.getAddress());
                                        mConversationMessages.addMessage(conversationMessage, true, true);
                                        mChatConnectionManager.sendRead();
                                        mChatAdapter.notifyDataSetChanged();
                                        mDataManager.playSound(1, 1);

                                    } else {
                                        if (message.getBody() != null) {
                                            setTyping(false);
                                            // Inside this case the message type is always chat, so
                                            // the stored type string is "chat". The body passes
                                            // through convertToReadable before it is logged and
                                            // stored.
                                            ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), message.getBody(), message.getType().name(), DataManager.FORMATTERUTC.format(new Date()), false, false);
                                            mDataManager.convertToReadable(conversationMessage);
                                            Log.w(TAG, from + ": new chat message " + conversationMessage.toString());
                                            mConversationMessages.addMessage(conversationMessage, true, true);
                                            mChatConnectionManager.sendRead();
                                            mChatAdapter.notifyDataSetChanged();
                                            mDataManager.playSound(1, 1);
                                        } else {
                                            setTyping(false);
                                            ConversationMessage conversationMessage = new ConversationMessage(message.getStanzaId().toLowerCase(), getString(R.string.chat_unknown_title), "unknown", DataManager.FORMATTERUTC.format(new Date()), false, false);
                                            Log.w(TAG, from + ": new UNKNOWN chat message " + conversationMessage.toString());
                                            mConversationMessages.addMessage(conversationMessage, true, true);
                                            mChatConnectionManager.sendRead();
                                            mChatAdapter.notifyDataSetChanged();
                                        }
                                    }
                                    break;
                                // Groupchat and headline stanzas are ignored. Error stanzas are
                                // only logged.
                                case groupchat:
                                    break;
                                // Normal-type stanzas are checked only for chat states, with the
                                // same mapping as the chat case. Their content is never added to
                                // the list.
                                case normal:
                                    Log.e(TAG, "normal in message : " + message);
                                    if (message.hasExtension(ChatStateExtension.NAMESPACE)) {
                                        ChatStateExtension extension = (ChatStateExtension) message.getExtension(ChatStateExtension.NAMESPACE);
                                        switch (extension.getChatState()) {
                                            case active:
                                                Log.w(TAG, from + ": is active..");
                                                break;
                                            case composing:
                                                Log.w(TAG, from + " is typing..");
                                                setTyping(true);
                                                break;
                                            case paused:
                                                Log.w(TAG, from + ": is paused..");
                                                setTyping(false);
                                                break;
                                            case inactive:
                                                Log.w(TAG, from + ": is inactive..");
                                                setTyping(false);
                                                break;
                                            case gone:
                                                Log.w(TAG, from + ": is gone..");
                                                setTyping(false);
                                                break;
                                        }
                                    }
                                    break;
                                case headline:
                                    break;
                                case error:
                                    Log.e(TAG, "error in message : " + message);
                                    break;
                            }
                        } else {
                            // For other conversations, a known media, location or emoji extension
                            // replaces the body with a fixed placeholder per kind, so the notice
                            // has text even when the stanza carried none. The checks run in this
                            // order, so a stanza with both an image and a video extension gets the
                            // image placeholder.
                            if (message.hasExtension("http://jabber.org/protocol/chatimage") || message.hasExtension("http://jabber.org/protocol/chatonetimeimage")) {
                                message.setBody("\uD83D\uDCF7");
                            } else if (message.hasExtension("http://jabber.org/protocol/chatvideo") || message.hasExtension("http://jabber.org/protocol/chatfastvideo") || message.hasExtension("http://jabber.org/protocol/chatonetimevideo")) {
                                message.setBody("\uD83D\uDCF9");
                            } else if (message.hasExtension("http://jabber.org/protocol/chatfastvoice")) {
                                message.setBody("\uD83C\uDFA4");
                            } else if (message.hasExtension("http://jabber.org/protocol/chatlocation")) {
                                message.setBody("\uD83D\uDCCD");
                            } else if (message.hasExtension("http://jabber.org/protocol/chatemoji")) {
                                message.setBody("\uD83D\uDE0D" + " emoji");
                            }

                            // A stanza still without a body, such as a bare chat state or an
                            // unrecognised extension, raises no notice.
                            if (message.getBody() != null) {
                                Log.w(TAG, from + ": different chat..");
                                final Intent chatIntent = new Intent(ChatActivity.this, ChatActivity.class);
                                // FLAG_ACTIVITY_SINGLE_TOP lets tapping the notice reuse this
                                // activity when it is already on top instead of stacking a new
                                // one. The new conversation then arrives as a fresh intent.
                                chatIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                // The conversation for the notice is built from the sender's local
                                // part and the body, and the other fields are left empty or zero.
                                ConversationItem conversationItem = new ConversationItem("", "", message.getBody(), message.getFrom().asUnescapedString().split("@")[0], null, "", "", 0, false, "", "");
                                chatIntent.putExtra("ConversationItem", conversationItem);
                                chatIntent.putExtra("FilterType", "inbox");
                                chatIntent.putExtra("IsSwapped", true);
                                showShutterMessage(getString(R.string.youve_got_new_message), message.getBody(), 0, 3, "chat", "noshow", chatIntent);
                            }
                        }
                    }
                });
            }
        };

        // The UI is built after the listener exists and after any saved state has been restored.
        initUI();
        initButtons();
    }

    @Override
    protected void onStart() 
    {
        super.onStart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
}
