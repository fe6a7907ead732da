package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;
import android.os.Bundle;
import android.util.Log;
import com.fentenex.moovz.managers.DataManager;
import com.fentenex.moovz.model.ChatConversationItem;
import com.fentenex.moovz.model.ConversationMessage;
import com.fentenex.moovz.model.ConversationMessages;
import com.fentenex.moovz.utility.xmpp.Chat;
import com.fentenex.moovz.utility.xmpp.ChatAttachmentExtension;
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
import com.fentenex.moovz.utility.xmpp.UserInfoExtension;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jxmpp.jid.EntityBareJid;

/**
 * Group chat screen. Incoming group messages for this conversation become rows in
 * mConversationMessages; messages for other groups or one-to-one chats only raise a shutter
 * notice.
 */
public class GroupChatActivity extends MoovzBaseActivity implements QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager {

    private final static String TAG = GroupChatActivity.class.getSimpleName();

    private SimpleDateFormat mFormat;
    private SimpleDateFormat mFormatShort;
    private GroupChatAdapter mChatAdapter;
    private MessageListener mMessageListener;
    private IncomingChatMessageListener mSingleChatListener;
    private ChatConversationItem mConversation;
    private ConversationMessages mConversationMessages;

    /**
     * Holds a pixel value, read once in onCreate from R.dimen.chat_cancel_threshold.
     */
    private int CANCEL_THRASHOLD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handleIntent();

        setContentView(R.layout.activity_chat);

        // Both formats use the device default locale and are not thread safe, so use them only
        // from the UI thread.
        mFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        mFormatShort = new SimpleDateFormat("HH:mm");

        // getDimensionPixelSize converts the dimen to whole pixels, so the value depends on screen
        // density.
        CANCEL_THRASHOLD = getResources().getDimensionPixelSize(R.dimen.chat_cancel_threshold);

        // State is restored only when the activity is recreated. The restored values replace
        // whatever was set earlier in onCreate. mConversation must be non-null before the first
        // groupchat message arrives, because the listener dereferences it without a check.
        if (savedInstanceState != null) {
            mConversation = (ChatConversationItem) savedInstanceState.getSerializable("conversation");
            mConversationMessages = (ConversationMessages) savedInstanceState.getSerializable("conversation_messages");
        }

        // Read once. The listener compares senders against this captured value, so later changes
        // to the "uid" preference are not seen here.
        final String myUid = mPreferenceManager.getString("uid", "");
        // Handles messages of the joined group. Everything touching the adapter and views is
        // posted to the UI thread, because Smack delivers messages on its own thread.
        mMessageListener = new MessageListener() {
            @Override
            public void processMessage(final Message message) {
                Log.e(TAG, "Xmpp message received: '" + message);
                GroupChatActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (message.getType()) {
                            case groupchat:
                                // The part of the sender address before the first '@' must equal
                                // the group id. For example "abc@x/42" gives "abc". Any other
                                // group falls through to the else branch and only raises a notice.
                                if (message.getFrom().asUnescapedString().split("@")[0].equals(mConversation.getGroupItem().getGroupId())) {

                                    UserInfoExtension userInfo = (UserInfoExtension)
                                            message.getExtension("http://jabber.org/protocol/userinfo");

                                    // This return only leaves the Runnable. The whole message is
                                    // dropped, including any chat state, read marker or
                                    // leave/close extension it carried.
                                    if (userInfo == null) {
                                        Log.e(TAG, "got a message without userInfoExtension , not showing it");
                                        return;
                                    }

                                    // Assumes the sender address has a resource. The text between
                                    // the first and second '/' is taken as the sender id, so
                                    // "abc@x/42" gives "42".
                                    String senderId = message.getFrom().asUnescapedString().split("/")[1];

                                    // True for our own messages echoed back by the group, which is
                                    // how the adapter can tell own rows apart.
                                    boolean isMine = senderId.equals(myUid);

                                    // Set by every branch that consumed the message. If it is
                                    // still false at the end, a placeholder "unknown" row is added
                                    // instead.
                                    boolean isHandled = false;

                                    ChatStateExtension chatStateExtension = null;

                                    // The extension checks below are independent ifs. A single
                                    // message carrying several extensions, or an extension plus a
                                    // body, produces several rows that all share one stanza id.
                                    if (
                                            message.hasExtension(ChatStateExtension.NAMESPACE)) {
                                        chatStateExtension = (ChatStateExtension)
                                                message.getExtension(ChatStateExtension.NAMESPACE);

                                        // Only composing turns the typing indicator on. Active
                                        // leaves it unchanged, and paused, inactive and gone all
                                        // clear it.
                                        switch (chatStateExtension.getChatState()) {
                                            case active:
                                                Log.w(TAG, ": is active..");
                                                //TODO how can you be active if you iddn't operate in chat?
                                                break;
                                            case composing:
                                                Log.w(TAG, " is typing..");
                                                setTyping(true);
                                                break;
                                            case paused:
                                                Log.w(TAG, ": is paused..");
                                                setTyping(false);
                                                break;
                                            case inactive:
                                                Log.w(TAG, ": is inactive..");
                                                setTyping(false);
                                                break;
                                            case gone:
                                                Log.w(TAG, ": is gone..");
                                                setTyping(false);
                                                break;
                                        }

                                        // A state-only message counts as handled, so it never
                                        // produces an unknown row.
                                        isHandled = true;
                                    }

                                    if (
                                            message.hasExtension("http://jabber.org/protocol/chatread")) {
                                        //in case the user has the conversation screen opened, we update
                                        //the read marker
                                        Log.w(TAG, ": read..");

                                        // The read time is the local receive time, not a time
                                        // taken from the message.
                                        setLastReadTime(System.currentTimeMillis(), true);
                                        //update the UI with the new read status for the users
                                        mChatAdapter.notifyDataSetChanged();

                                        isHandled = true;
                                    }
                                    if (
                                            message.hasExtension("http://jabber.org/protocol/chatconsumed")) {
                                        Log.w(TAG, ": consumed.. irrelevant for group chat");
                                        // Marked handled only so it does not show up as an unknown
                                        // row.
                                        isHandled = true;
                                    }

                                    // Attachment and image are chained with else-if. When both are
                                    // present, only the attachment row is added.
                                    if(message.hasExtension("http://jabber.org/protocol/chatattachment")){
                                        // received an attachment (for example video)
                                        setTyping(false);
                                        ChatAttachmentExtension attachmentExtension = (ChatAttachmentExtension)
                                                message.getExtension("http://jabber.org/protocol/chatattachment");

                                        Log.w(TAG, ": Attachment.. extension = "+ attachmentExtension.getType()+" , "+ attachmentExtension.getSource());
                                        // The row time is the local receive time formatted in UTC,
                                        // not the sender's time. The same holds for every branch
                                        // below except the one-time media.
                                        mConversationMessages.addGroupMessage(
                                                new ConversationMessage(message.getStanzaId().toLowerCase(),attachmentExtension.getSource(),
                                                        attachmentExtension.getType(),
                                                        DataManager.FORMATTERUTC.format(new Date()), userInfo.getNickname(),
                                                        senderId, userInfo.getPictureId(), isMine, false),true,true);

                                        mChatAdapter.notifyDataSetChanged();
                                        mDataManager.playSound(1, 1);
                                        isHandled = true;
                                    }
                                    else if(message.hasExtension("http://jabber.org/protocol/chatimage")){
                                        // received an image
                                        setTyping(false);
                                        ChatImageExtension attachmentExtension = (ChatImageExtension)
                                                message.getExtension("http://jabber.org/protocol/chatimage");

                                        Log.w(TAG, ": Attachment.. extension = "+ attachmentExtension.getType()+" , "+ attachmentExtension.getSource());
                                        mConversationMessages.addGroupMessage(
                                                new ConversationMessage(message.getStanzaId().toLowerCase(),attachmentExtension.getSource(),
                                                        attachmentExtension.getType(),
                                                        DataManager.FORMATTERUTC.format(new Date()), userInfo.getNickname(),
                                                        senderId, userInfo.getPictureId(), isMine, false),true,true);

                                        mChatAdapter.notifyDataSetChanged();
                                        mDataManager.playSound(1, 1);
                                        isHandled = true;
                                    }

                                    if(message.hasExtension("http://jabber.org/protocol/chatvideo")){
                                        setTyping(false);
                                        ChatVideoExtension attachmentExtension = (ChatVideoExtension)
                                                message.getExtension("http://jabber.org/protocol/chatvideo");

                                        Log.w(TAG, ": Attachment.. extension = "+ attachmentExtension.getType()+" , "+ attachmentExtension.getSource());
                                        mConversationMessages.addGroupMessage(
                                                new ConversationMessage(message.getStanzaId().toLowerCase(),attachmentExtension.getSource(),
                                                        attachmentExtension.getType(),
                                                        DataManager.FORMATTERUTC.format(new Date()), userInfo.getNickname(),
                                                        senderId, userInfo.getPictureId(), isMine, false),true,true);

                                        mChatAdapter.notifyDataSetChanged();
                                        mDataManager.playSound(1, 1);
                                        isHandled = true;
                                    }
                                    // fast voice message
                                    if(message.hasExtension("http://jabber.org/protocol/chatfastvoice")){
                                        setTyping(false);
                                        ChatFastVoiceExtension chatFastVoiceExtension = (ChatFastVoiceExtension)
                                                message.getExtension("http://jabber.org/protocol/chatfastvoice");

                                        Log.w(TAG, ": Attachment.. extension = "+ chatFastVoiceExtension.getType()+" , "+ chatFastVoiceExtension.getSource());

                                        // Fast voice uses the constructor that takes the clip
                                        // length. Sender name, id and picture are therefore set
                                        // afterwards through setters.
                                        ConversationMessage msg = new ConversationMessage(message.getStanzaId().toLowerCase(), chatFastVoiceExtension.getSource(),
                                                                    chatFastVoiceExtension.getType(),
                                                                    DataManager.FORMATTERUTC.format(new Date()), chatFastVoiceExtension.getLength(),
                                                                    isMine, false);
                                        msg.setUsername(userInfo.getNickname());
                                        msg.setUserId(senderId);
                                        msg.setUserImageId(userInfo.getPictureId());
                                        mConversationMessages.addGroupMessage(msg,true,true);

                                        mChatAdapter.notifyDataSetChanged();
                                        mDataManager.playSound(1, 1);

                                        isHandled = true;
                                    }


                                    if(message.hasExtension("http://jabber.org/protocol/chatfastvideo")){
                                        setTyping(false);
                                        ChatFastVideoExtension attachmentExtension = (ChatFastVideoExtension)
                                                message.getExtension("http://jabber.org/protocol/chatfastvideo");

                                        Log.w(TAG, ": Attachment.. extension = "+ attachmentExtension.getType()+" , "+ attachmentExtension.getSource());
                                        mConversationMessages.addGroupMessage(
                                                new ConversationMessage(message.getStanzaId().toLowerCase(),attachmentExtension.getSource(),
                                                        attachmentExtension.getType(),
                                                        DataManager.FORMATTERUTC.format(new Date()), userInfo.getNickname(),
                                                        senderId, userInfo.getPictureId(), isMine, false),true,true);

                                        mChatAdapter.notifyDataSetChanged();
                                        mDataManager.playSound(1, 1);
                                        isHandled = true;
                                    }

                                    if(message.hasExtension("http://jabber.org/protocol/chatonetimeimage")){
                                        setTyping(false);
                                        ChatOneTimeImageExtension attachmentExtension = (ChatOneTimeImageExtension)
                                                message.getExtension("http://jabber.org/protocol/chatonetimeimage");

                                        // One-time media keep the creation time from the "data"
                                        // extension when it is present. Otherwise they fall back
                                        // to the local receive time.
                                        ChatDataExtension chatDataExtension = (ChatDataExtension)
                                                message.getExtension("data", "jabber:client");

                                        Log.w(TAG, ": Attachment.. extension = "+ attachmentExtension.getType()+" , "+ attachmentExtension.getSource());
                                        String created = (chatDataExtension!=null) ? chatDataExtension.getCreated() : DataManager.FORMATTERUTC.format(new Date());

                                        mConversationMessages.addGroupMessage(
                                                new ConversationMessage(message.getStanzaId().toLowerCase(),attachmentExtension.getSource(),
                                                        attachmentExtension.getType(),
                                                        created, userInfo.getNickname(),
                                                        senderId, userInfo.getPictureId(), isMine, false),true,true);

                                        mChatAdapter.notifyDataSetChanged();
                                        mDataManager.playSound(1, 1);
                                        isHandled = true;
                                    }

                                    if(message.hasExtension("http://jabber.org/protocol/chatonetimevideo")){
                                        setTyping(false);
                                        ChatOneTimeVideoExtension attachmentExtension = (ChatOneTimeVideoExtension)
                                                message.getExtension("http://jabber.org/protocol/chatonetimevideo");

                                        ChatDataExtension chatDataExtension = (ChatDataExtension)
                                                message.getExtension("data", "jabber:client");

                                        Log.w(TAG, ": Attachment.. extension = "+ attachmentExtension.getType()+" , "+ attachmentExtension.getSource());
                                        String created  = (chatDataExtension!=null) ? chatDataExtension.getCreated() : DataManager.FORMATTERUTC.format(new Date());

                                        mConversationMessages.addGroupMessage(
                                                new ConversationMessage(message.getStanzaId().toLowerCase(),attachmentExtension.getSource(),
                                                        attachmentExtension.getType(),
                                                        created, userInfo.getNickname(),
                                                        senderId, userInfo.getPictureId(), isMine, false),true,true);

                                        mChatAdapter.notifyDataSetChanged();
                                        mDataManager.playSound(1, 1);
                                        isHandled = true;
                                    }

                                    if(message.hasExtension("http://jabber.org/protocol/chatemoji")){
                                        setTyping(false);
                                        ChatEmojiExtension attachmentExtension = (ChatEmojiExtension)
                                                message.getExtension("http://jabber.org/protocol/chatemoji");

                                        Log.w(TAG, ": Emoji.. extension code = "+ attachmentExtension.getCode());

                                        // The set of allowed codes is rebuilt from resources for
                                        // every emoji message.
                                        String[] array = getResources().getStringArray(R.array.emoji_array);
                                        Set<String> emojiSet = new HashSet<>(Arrays.asList(array));

                                        Set<String> input = new HashSet<>(Arrays.asList(
                                                new String[]{attachmentExtension.getCode()}));

                                        // Intersects the received code with the allowed codes. An
                                        // unknown code leaves the set empty.
                                        input.retainAll(emojiSet);

                                        // An emoji with an unknown code adds no row and leaves
                                        // isHandled unchanged. Unless something else in the same
                                        // message is handled, it ends up as an unknown row.
                                        if(input.size() > 0)
                                        {
                                            mConversationMessages.addGroupMessage(
                                                    new ConversationMessage(message.getStanzaId().toLowerCase(), attachmentExtension.getCode(),
                                                            "emoji",
                                                            DataManager.FORMATTERUTC.format(new Date()), userInfo.getNickname(),
                                                            senderId, userInfo.getPictureId(), isMine, false), true, true
                                            );

                                            mChatAdapter.notifyDataSetChanged();
                                            mDataManager.playSound(1, 1);
                                            isHandled = true;
                                        }
                                    }

                                    if(message.hasExtension("http://jabber.org/protocol/chatlocation")){
                                        setTyping(false);
                                        ChatLocationExtension attachmentExtension = (ChatLocationExtension)
                                                message.getExtension("http://jabber.org/protocol/chatlocation");

                                        Log.w(TAG, ": Location.. extension = "+ attachmentExtension.getAddress());

                                        // The address serves as the row text and is also stored
                                        // separately, next to the coordinates.
                                        ConversationMessage msg = new ConversationMessage(message.getStanzaId().toLowerCase(),attachmentExtension.getAddress(),
                                                "location",
                                                DataManager.FORMATTERUTC.format(new Date()), userInfo.getNickname(),
                                                senderId, userInfo.getPictureId(), isMine, false);
                                        msg.setLatitude(attachmentExtension.getLatitude());
                                        msg.setLongitude(attachmentExtension.getLongitude());
                                        msg.setAddress(attachmentExtension.getAddress());

                                        mConversationMessages.addGroupMessage(
                                                msg,true,true);

                                        mChatAdapter.notifyDataSetChanged();
                                        mDataManager.playSound(1, 1);
                                        isHandled = true;
                                    }

                                    if(message.hasExtension("http://jabber.org/protocol/groupchatleft")){
                                        //received an left extension (e.g. someone left the chat (or been removed))
                                        setTyping(false);

                                        Log.w(TAG, ": Left.. extension = ");
                                        // Leave rows have no content, only the sender's info.
                                        mConversationMessages.addGroupMessage(
                                                new ConversationMessage(message.getStanzaId().toLowerCase(), null,
                                                        "left",
                                                        DataManager.FORMATTERUTC.format(new Date()), userInfo.getNickname(),
                                                        senderId, userInfo.getPictureId(), isMine, false),true,true);

                                        mChatAdapter.notifyDataSetChanged();
                                        mDataManager.playSound(1, 1);
                                        isHandled = true;

                                        //If the user in question is me, it means that an admin has removed me
                                        //so we have to close the group chat Activity, and close
                                        if(isMine){
                                            // A leave event from myself means an admin removed me.
                                            // The notice is shown and the screen is closed right
                                            // away, with result true.
                                            showShutterMessage(getString(R.string.close_group),getString(R.string.the_admin_removed_you),0,0,null,null,null);
                                            finishWithResult(true);
                                        }
                                    }

                                    // Closing the group adds no row. The screen only finishes with
                                    // result true once the user confirms the dialog. A shutter
                                    // notice is shown at the same time.
                                    if(message.hasExtension("http://jabber.org/protocol/groupchatclosed")){
                                        setTyping(false);

                                        Log.w(TAG, ": Closed.. extension = ");
                                        mDataManager.playSound(1, 1);

                                        showGeneralDialog(getString(R.string.close_group),
                                                getString(R.string.the_admin_closed_the_group),
                                                getString(R.string.ok),
                                                null,
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        finishWithResult(true);
                                                    }
                                                },null,false);
                                        showShutterMessage(getString(R.string.close_group),getString(R.string.the_admin_closed_the_group),0,0,null,null,null);

                                        isHandled = true;
                                    }

                                    if(message.hasExtension("http://jabber.org/protocol/groupchatjoin")){
                                        //received an join extension (e.g. someone joined the chat (or was invited/added))
                                        setTyping(false);

                                        Log.w(TAG, ": Joined.. extension = ");
                                        mConversationMessages.addGroupMessage(
                                                new ConversationMessage(message.getStanzaId().toLowerCase(), null,
                                                        "join",
                                                        DataManager.FORMATTERUTC.format(new Date()), userInfo.getNickname(),
                                                        senderId, userInfo.getPictureId(), isMine, false),true,true);

                                        mChatAdapter.notifyDataSetChanged();
                                        mDataManager.playSound(1, 1);
                                        isHandled = true;
                                    }

                                    // Checked after all extensions, so a body that arrives with,
                                    // for example, an image adds a second text row.
                                    if (message.getBody() != null) {
                                        // Add the new row to the end of the list of messages
                                       setTyping(false);

                                        // The row type is the stanza type name, so group text rows
                                        // are typed "groupchat".
                                        ConversationMessage msg = new ConversationMessage(message.getStanzaId().toLowerCase(),message.getBody(),
                                                message.getType().name(),
                                                DataManager.FORMATTERUTC.format(new Date()), userInfo.getNickname(),
                                                senderId,userInfo.getPictureId(),isMine, false);

                                        //convert to readable before adding it to the adapter
                                        mDataManager.convertToReadable(msg);
                                        Log.w(TAG, ": new chat message " + msg.toString());
                                        // convertToReadable has already run on msg at this point,
                                        // so the row is stored in its converted form.
                                        mConversationMessages.addGroupMessage(msg,true,true);

                                        mChatAdapter.notifyDataSetChanged();
                                        mDataManager.playSound(1, 1);
                                        isHandled = true;
                                    }

                                    // The fallback row uses the localized unknown title as its
                                    // text. Unlike the other rows, it plays no sound.
                                    if (!isHandled) {
                                        //we don't know how to display this message
                                        // maybe this is a system message, and we don't support the extension yet
                                        setTyping(false);
                                        ConversationMessage msg = new ConversationMessage(message.getStanzaId().toLowerCase(),
                                                getString(R.string.chat_unknown_title),
                                                "unknown",
                                                DataManager.FORMATTERUTC.format(new Date()), userInfo.getNickname(),
                                                senderId, userInfo.getPictureId(), isMine, false);
                                        Log.w(TAG, ": new UNKNOWN chat message " + msg.toString());

                                        mConversationMessages.addGroupMessage(msg,true,true);

                                        mChatAdapter.notifyDataSetChanged();
                                    }
                                }else{
                                    //message from a different groupchat
                                    if(message.getBody() != null){
                                        Log.w(TAG, ": different chat..");

                                        // Only messages with a body from other groups raise a
                                        // notice. State, read or extension-only stanzas from those
                                        // groups are ignored.
                                        showShutterMessage(getString(R.string.youve_got_new_message),null,0, 3, "groupchat", "noshow",null);
                                    }
                                }

                                break;
                            case error:
                                // Error stanzas are only logged. Nothing is shown to the user.
                                Log.e(TAG, "error in message : " + String.valueOf(message));
                                //todo handle incoming error messages
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        };

        // One-to-one messages never change this conversation. They only raise a notice while the
        // user stays in the group screen.
        mSingleChatListener = new IncomingChatMessageListener() {
            @Override
            public void newIncomingMessage(EntityBareJid from, final Message message, Chat chat) {
                Log.e(TAG, "Xmpp Single message received: '" + message);
                GroupChatActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (message.getType()) {
                            case chat:
                                // Skips chat states, read/consumed markers and join/leave events.
                                // Other extension-only messages still pass, and their body may
                                // then be null.
                                if (!message.hasExtension(ChatStateExtension.NAMESPACE) &&
                                        !message.hasExtension("http://jabber.org/protocol/chatread") &&
                                        !message.hasExtension("http://jabber.org/protocol/chatconsumed") &&
                                        !message.hasExtension("http://jabber.org/protocol/groupchatjoin") &&
                                        !message.hasExtension("http://jabber.org/protocol/groupchatleft")) {
                                    // The body is passed as is, which can be null for messages
                                    // that only carry an attachment.
                                    showShutterMessage(getString(R.string.youve_got_new_message),message.getBody(),0, 3, "chat", "noshow",null);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        };

        initUI();
        initButtons();
    }
}
