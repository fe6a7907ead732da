/*
 * Keeps one XMPP client connection for the app and sends one-to-one and group chat stanzas over
 * it, with custom payload extensions for media, location, emoji, read and consumed notes.
 * getInstance builds the manager, whose constructor reads identity and server settings from
 * PreferenceManager and starts a background thread that builds the connection in setupXMPP, then
 * connects and logs in. createChat or createGroupChat must run before the matching send methods,
 * because those send through the stored mChat or mGroupChat. Connection lifecycle changes are
 * posted as sticky SystemEvent objects on the default EventBus, and disconnectXMPP drops both the
 * connection and the shared instance so the next getInstance starts over.
 */
package com.fentenex.moovz.managers;

import android.content.Context;
import android.util.Log;

import com.fentenex.moovz.model.ConversationMessage;
import com.fentenex.moovz.model.SystemEvent;
import org.jivesoftware.smack.chat2.Chat;
import com.fentenex.moovz.utility.xmpp.ChatAttachmentExtension;
import com.fentenex.moovz.utility.xmpp.ChatConsumeExtension;
import com.fentenex.moovz.utility.xmpp.ChatDataExtension;
import com.fentenex.moovz.utility.xmpp.ChatEmojiExtension;
import com.fentenex.moovz.utility.xmpp.ChatFastVideoExtension;
import com.fentenex.moovz.utility.xmpp.ChatFastVoiceExtension;
import com.fentenex.moovz.utility.xmpp.ChatImageExtension;
import com.fentenex.moovz.utility.xmpp.ChatJoinedExtension;
import com.fentenex.moovz.utility.xmpp.ChatLeftExtension;
import com.fentenex.moovz.utility.xmpp.ChatLocationExtension;
import org.jivesoftware.smack.chat2.ChatManager;
import com.fentenex.moovz.utility.xmpp.ChatOneTimeImageExtension;
import com.fentenex.moovz.utility.xmpp.ChatOneTimeVideoExtension;
import com.fentenex.moovz.utility.xmpp.ChatReadExtension;
import com.fentenex.moovz.utility.xmpp.ChatVideoExtension;
import org.jivesoftware.smack.chat2.IncomingChatMessageListener;
import com.fentenex.moovz.utility.xmpp.UserInfoExtension;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatException;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.DomainBareJid;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * Holds one connection plus at most one current one-to-one chat and one current group room. Its
 * fields are shared by caller threads, the connect thread started in connectXMPPConnection and
 * Smack's listener threads.
 */
public class ChatConnectionManager {

    private static final String TAG = ChatConnectionManager.class.getSimpleName();

    /**
     * XMPP resource used both in the login name and in the JID string built by createChat; read
     * once in init, with a fixed default when the preference is missing.
     */
    private String mResource;
    private Context mContext;

    /**
     * Replaced by setupXMPP on each connect and set to null by disconnectXMPP; every send method
     * checks it for null, connected and authenticated before use.
     */
    private XMPPTCPConnection mConnection;

    /**
     * Identity values read once in init. The group send methods copy mUserName, mPictureId and
     * mUserId into each UserInfoExtension, so preference changes made after init only show up once
     * a new instance is built. mUserToken is the login password.
     */
    private String mUserId;
    private String mUserName;
    private String mPictureId;
    private String mUserToken;
    /**
     * Target of every one-to-one send; set only by createChat, so until then the one-to-one sends
     * that check it only log.
     */
    private Chat mChat;
    /**
     * Current room, target of the group sends; createGroupChat leaves the previous room before
     * replacing it.
     */
    private MultiUserChat mGroupChat;
    /**
     * The three listener fields are kept so the next createChat or createGroupChat call can remove
     * the listener it replaces, leaving one of each registered by this class.
     */
    private StanzaListener mIncomingListener;
    private MessageListener mGroupMessageListener;
    private IncomingChatMessageListener mGroupIncomingListener;

    private PreferenceManager mPreferenceManager;

    /**
     * Shared instance; public and non-final, and reset to null by disconnectXMPP.
     */
    public static ChatConnectionManager instance = null;

    /**
     * Builds the instance on the first call, which also starts connecting; later calls return the
     * existing one and ignore the context argument.
     */
    public static ChatConnectionManager getInstance(Context context) {
        if (instance == null)
            instance = new ChatConnectionManager(context);

        return instance;
    }

    /**
     * Public, so instances can also be built outside getInstance; each one starts its own connect
     * thread through init.
     */
    public ChatConnectionManager(Context context) {
        mContext = context;
        init();
    }


    /**
     * Loads identity and connection settings from preferences, with empty strings as the fallback
     * for the identity keys, then starts connecting.
     */
    public void init() {

        Log.w(TAG, "init");
        mPreferenceManager = PreferenceManager.getInstance(mContext);
        mUserName = mPreferenceManager.getString("user_nickname", "");
        mPictureId = mPreferenceManager.getString("picture_id", "");
        mUserId    = mPreferenceManager.getString("uid", "");
        mUserToken = mPreferenceManager.getString("session_token", "");
        mResource  = mPreferenceManager.getString("chat_resource", "Moovz");
        // Returns at once; connect and login run on a new thread, so isAuthenticated stays false
        // for a while after construction.
        connectXMPPConnection();
    }


    /**
     * True once the stream is up, even before login; the send methods also require
     * isAuthenticated.
     */
    public boolean isConnected() {
        return mConnection != null && mConnection.isConnected();
    }

    public boolean isAuthenticated() {
        return mConnection != null && mConnection.isConnected() && mConnection.isAuthenticated();
    }

    /**
     * instant true uses instantShutdown, which skips the orderly close, while false sends the
     * normal disconnect. Clearing instance makes the next getInstance build a fresh manager and
     * connection; a connect thread still running sees mConnection changed and disconnects its own
     * connection.
     */
    public void disconnectXMPP(boolean instant) {
        Log.w(TAG, "disconnectXMPP instant = " + instant);

        if (mConnection != null) {
            if (instant) {
                mConnection.instantShutdown();

            } else {
                mConnection.disconnect();
            }

            mConnection = null;
        }
        instance = null;

    }


    /**
     * Network work runs off the caller's thread; on Android, host lookup and socket I/O on the
     * main thread throw NetworkOnMainThreadException. Every failure is only printed, so callers
     * learn the outcome from the EventBus events or isAuthenticated.
     */
    public void connectXMPPConnection() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    setupXMPP();
                    // Copies the new connection into a local so the rest of the thread keeps using
                    // it even if disconnectXMPP or another connect clears or replaces the field
                    // meanwhile.
                    XMPPTCPConnection connection = mConnection;
                    // The field can already be null here if disconnectXMPP ran right after
                    // setupXMPP assigned it.
                    if (connection == null) return;
                    connection.connect();
                    connection.login();
                    // If the field was replaced or cleared while connect and login ran, this
                    // connection is no longer reachable through the manager, so it is closed
                    // instead of staying open.
                    if (mConnection != connection) {
                        connection.disconnect();
                    }

                } catch (XmppStringprepException e) {
                    e.printStackTrace();
                    Log.e(TAG, "init XmppStringprepException: " + e.getMessage());

                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (SmackException e) {
                    e.printStackTrace();
                } catch (XMPPException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Builds a fresh, not yet connected connection into mConnection from preference values. It
     * throws UnknownHostException when the chat host name cannot be resolved and
     * XmppStringprepException when the service domain is not a valid JID domain; the caller only
     * prints both.
     */
    private void setupXMPP() throws XmppStringprepException, UnknownHostException {

        // With the default preference the service domain is chatservice.example; it is used in the
        // login name and later in the chat and room JIDs.
        DomainBareJid xmppServiceDomain = JidCreate.domainBareFrom( mPreferenceManager.getString("chat_server_servicename", "chatservice.example"));

        // Removes DIGEST-MD5 from the SASL mechanisms Smack will try; this is a static setting, so
        // it holds for every connection in the process.
        SASLAuthentication.blacklistSASLMechanism("DIGEST-MD5");
        XMPPTCPConnectionConfiguration.Builder config = XMPPTCPConnectionConfiguration.builder();
        // With security mode required the connection fails if TLS cannot be negotiated, rather
        // than continuing in plain text.
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        config.setResource(mResource);
        config.setXmppDomain(xmppServiceDomain);
        // Blocking DNS lookup of the chat host, which is set apart from the service domain: the
        // socket goes to this host while the XMPP domain stays the one above.
        config.setHostAddress( InetAddress.getByName( mPreferenceManager.getString("chat_server", "chat.example")));
        config.setPort( mPreferenceManager.getInt("chat_server_port", 5222));
        config.setUsernameAndPassword(mUserId + "@" + xmppServiceDomain + "/" + mResource, mUserToken);

        // Registers parsers keyed by element name and namespace, so incoming stanzas carrying
        // these elements are turned into the matching extension objects. ProviderManager is
        // static, so each new connect through setupXMPP registers the same pairs again, and the
        // newer provider replaces the older one under the same key.
        ProviderManager.addExtensionProvider("data", "jabber:client", new ChatDataExtension.Provider());
        ProviderManager.addExtensionProvider("read", "http://jabber.org/protocol/chatread", new ChatReadExtension.Provider());
        ProviderManager.addExtensionProvider("attachment", "http://jabber.org/protocol/chatattachment", new ChatAttachmentExtension.Provider());
        ProviderManager.addExtensionProvider("image", "http://jabber.org/protocol/chatimage", new ChatImageExtension.Provider());
        ProviderManager.addExtensionProvider("video", "http://jabber.org/protocol/chatvideo", new ChatVideoExtension.Provider());
        ProviderManager.addExtensionProvider("fast_video", "http://jabber.org/protocol/chatfastvideo", new ChatFastVideoExtension.Provider());
        ProviderManager.addExtensionProvider("fast_voice", "http://jabber.org/protocol/chatfastvoice", new ChatFastVoiceExtension.Provider());
        ProviderManager.addExtensionProvider("one_time_video", "http://jabber.org/protocol/chatonetimevideo", new ChatOneTimeVideoExtension.Provider());
        ProviderManager.addExtensionProvider("one_time_image", "http://jabber.org/protocol/chatonetimeimage", new ChatOneTimeImageExtension.Provider());
        ProviderManager.addExtensionProvider("location", "http://jabber.org/protocol/chatlocation", new ChatLocationExtension.Provider());
        ProviderManager.addExtensionProvider("emoji", "http://jabber.org/protocol/chatemoji", new ChatEmojiExtension.Provider());
        ProviderManager.addExtensionProvider("consumed", "http://jabber.org/protocol/chatconsumed", new ChatConsumeExtension.Provider());
        ProviderManager.addExtensionProvider("sender_info", "http://jabber.org/protocol/userinfo", new UserInfoExtension.Provider());
        ProviderManager.addExtensionProvider("left", "http://jabber.org/protocol/groupchatleft", new ChatLeftExtension.Provider());
        ProviderManager.addExtensionProvider("join", "http://jabber.org/protocol/groupchatjoin", new ChatJoinedExtension.Provider());


        // The listener posts EventBus events for this connection; an older connection keeps its
        // own listener.
        mConnection = new XMPPTCPConnection(config.build());
        mConnection.addConnectionListener(new XMPPConnectionListener());

        // Smack then reconnects by itself after an unexpected drop, on this same connection object
        // and without passing through setupXMPP again.
        ReconnectionManager.getInstanceFor(mConnection).enableAutomaticReconnection();

        Roster roster = Roster.getInstanceFor(mConnection);
        // The contact list is not fetched as part of login.
        roster.setRosterLoadedAtLogin(false);

    }

    /**
     * Returns false when either argument is null, when no connection object exists yet, or when
     * the JID cannot be built. The connection does not have to be authenticated at this point.
     * The listener gets every incoming one-to-one message, also those without a body (chat states,
     * read and consumed notes, media), which ChatManager does not pass on; it replaces the last one.
     */
    public boolean createChat(String receiver, final IncomingChatMessageListener messageListener) {
        if (receiver != null && messageListener != null && mConnection != null) {
            try {
                ChatManager chatManager = ChatManager.getInstanceFor(mConnection);
                // Unregisters the listener from the previous call first, so only one forwards
                // messages; the new lambda captures this call's messageListener and the
                // ChatManager.
                mConnection.removeAsyncStanzaListener(mIncomingListener);
                // Each chat-type stanza is handed on with the sender's bare JID and a Chat for
                // that sender; when the sender address has no bare entity form, both are null.
                mIncomingListener = stanza -> {
                    EntityBareJid from = stanza.getFrom().asEntityBareJidIfPossible();
                    messageListener.newIncomingMessage(from, (Message) stanza, from != null ? chatManager.chatWith(from) : null);
                };
                // Registered as asynchronous, so the listener runs on a Smack worker thread, not
                // the caller's thread.
                mConnection.addAsyncStanzaListener(mIncomingListener, MessageTypeFilter.CHAT);

                EntityBareJid receipient = JidCreate.entityBareFrom(receiver + "@" + mConnection.getXMPPServiceDomain() + "/" + mResource);
                // Replaces the target of every later one-to-one send; a Chat from an earlier call
                // is no longer used by this class.
                mChat = chatManager.chatWith(receipient);
                return true;

            } catch (XmppStringprepException e) {
                e.printStackTrace();
                Log.e(TAG, "ChatDataManager XmppStringprepException: " + e.getMessage());
            }
        }

        return false;
    }

    /**
     * Joins the room called name on the conference subdomain and makes it the target of the group
     * send methods. Returns false if name or messageListener is null, no connection exists, or any
     * step throws, including a join refused by the server or one that gets no answer.
     */
    public boolean createGroupChat(String name, MessageListener messageListener, IncomingChatMessageListener incomingChatMessageListener) {
        if (name != null && messageListener != null && mConnection != null) {
            try {
                MultiUserChatManager multiUserChatManager = MultiUserChatManager.getInstanceFor(mConnection);
                EntityBareJid mucJid = JidCreate.entityBareFrom(name + "@" + "conference" + "." + mConnection.getXMPPServiceDomain());

                // Tears down the previous room before switching: its message listener is removed
                // and it is left if still joined, so its messages stop reaching the old listener.
                if (mGroupChat != null) {
                    mGroupChat.removeMessageListener(mGroupMessageListener);
                    if (mGroupChat.isJoined()) {
                        try {
                            mGroupChat.leave();
                        } catch (SmackException.NotConnectedException e) {
                            // the old room's connection is already closed
                        }
                    }
                }
                // The previous ChatManager listener is removed even when no room existed before.
                ChatManager.getInstanceFor(mConnection).removeIncomingListener(mGroupIncomingListener);

                mGroupChat = multiUserChatManager.getMultiUserChat(mucJid);
                // The nickname in the room is the uid read from preferences at this moment, not
                // the value cached in mUserId. join blocks until the server answers or the reply
                // times out.
                mGroupChat.join(Resourcepart.from(mPreferenceManager.getString("uid", "")));
                mGroupChat.addMessageListener(messageListener);

                // This listener gets one-to-one messages that ChatManager passes on; it is stored
                // so the next call can remove it.
                ChatManager.getInstanceFor(mConnection).addIncomingListener(incomingChatMessageListener);
                mGroupMessageListener = messageListener;
                mGroupIncomingListener = incomingChatMessageListener;

                return true;

            } catch (XmppStringprepException e) {
                e.printStackTrace();
                Log.e(TAG, "ChatDataManager XmppStringprepException: " + e.getMessage());

            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (XMPPException.XMPPErrorException e) {
                e.printStackTrace();
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            } catch (SmackException.NoResponseException e) {
                e.printStackTrace();
            } catch (MultiUserChatException.NotAMucServiceException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }


    /**
     * Sends a chat-state notification to mChat: a chat message with no body, only the state
     * extension. Failures and an unauthenticated connection are only logged.
     */
    public void sendState(ChatState state) {
        if (mConnection != null && mConnection.isConnected() && mConnection.isAuthenticated()) {
            try {
                Message message = new Message();
                message.addExtension(new ChatStateExtension(state));
                message.setType(Message.Type.chat);

                mChat.send(message);
                Log.w(TAG, "sending state " + state.name());

            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
                Log.e(TAG, "sending state ERROR" + e);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.e(TAG, "sending state ERROR" + e);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "sending state ERROR" + e);
            }

        } else {
            Log.e(TAG, "sendState Not sent connection not authenticated " + state.name());
        }
    }


    /**
     * Read notice to the current one-to-one partner: a chat message carrying only a
     * ChatReadExtension. Failures are logged and not reported to the caller.
     */
    public void sendRead() {
        if (mConnection != null && mConnection.isConnected() && mConnection.isAuthenticated() && mChat != null) {
            try {
                Message message = new Message();
                message.addExtension(new ChatReadExtension());
                message.setType(Message.Type.chat);

                mChat.send(message);
                Log.w(TAG, "sendRead SEND " + message);

            } catch (SmackException.NotConnectedException e) {
                Log.e(TAG, "read msg Not sent!-Not Connected!");
            } catch (Exception e) {
                Log.e(TAG, "read msg Not sent!" + e.getMessage());
            }

        } else {
            Log.e(TAG, "sendRead Not sent connection not authenticated ");
        }
    }

    /**
     * Same read notice sent into the current room, where the room relays it to the occupants.
     */
    public void sendGroupRead() {
        if (mConnection != null && mConnection.isConnected() && mConnection.isAuthenticated() && mGroupChat != null) {

            Message message = new Message();
            message.addExtension(new ChatReadExtension());

            try {
                mGroupChat.sendMessage(message);
                Log.w(TAG, "sendRead SEND " + message);

            } catch (SmackException.NotConnectedException e) {
                Log.e(TAG, "read msg Not sent!-Not Connected!");
            } catch (Exception e) {
                Log.e(TAG, "read msg Not sent!" + e.getMessage());
            }

        } else {
            Log.e(TAG, "sendRead Not sent connection not authenticated ");
        }
    }


    /**
     * Sends a location with the caller's stanzaId as the message id, so later consumed or read
     * notes can refer to it. The recipient is whoever mChat points to.
     */
    public void sendLocationMessage(String receiver, String stanzaId, String locationName, double latitude, double longitude) {
        if (mConnection != null && mConnection.isConnected() && mConnection.isAuthenticated() && mChat != null) {

            Message message = new Message();
            message.setStanzaId(stanzaId);
            message.setType(Message.Type.chat);
            message.addExtension(new ChatLocationExtension(locationName, latitude, longitude));

            try {
                mChat.send(message);
                Log.w(TAG, "sendAttachmentMessage SEND" + message);
            } catch (SmackException.NotConnectedException e) {
                Log.e(TAG, "sendAttachmentMessage Not sent!-Not Connected!");
            } catch (Exception e) {
                Log.e(TAG, "sendAttachmentMessage Not sent!" + e.getMessage());
            }

        } else {
            Log.e(TAG, "sendLocationMessage Not sent connection not authenticated ");
        }
    }


    /**
     * Group form of sendLocationMessage; a UserInfoExtension with the cached name, picture id and
     * uid goes alongside the location.
     */
    public void sendGroupLocationMessage(String receiverName, String stanzaId, String locationName, double latitude, double longitude) {
        if (mConnection != null && mConnection.isConnected() && mConnection.isAuthenticated() && mGroupChat != null) {

            Message message = new Message();
            message.setStanzaId(stanzaId);
            message.setType(Message.Type.groupchat);
            message.addExtension(new ChatLocationExtension(locationName, latitude, longitude));
            message.addExtension(new UserInfoExtension(mUserName, mPictureId, mUserId));

            try {
                mGroupChat.sendMessage(message);
                Log.w(TAG, "sendAttachmentMessage SEND" + message);
            } catch (SmackException.NotConnectedException e) {
                Log.e(TAG, "sendAttachmentMessage Not sent!-Not Connected!");
            } catch (Exception e) {
                Log.e(TAG, "sendAttachmentMessage Not sent!" + e.getMessage());
            }

        } else {
            Log.e(TAG, "sendLocationMessage Not sent connection not authenticated ");
        }
    }


    /**
     * Builds a media message whose extensions depend on mediaType. image and video carry a generic
     * ChatAttachmentExtension plus a type-specific one, the other four types only their own
     * extension, and duration is used only for fast_voice. Any other mediaType matches no case and
     * the message is still sent with just its stanza id. mediaType must not be null, because a
     * switch on a null String throws NullPointerException, which happens before the try.
     */
    public void sendAttachmentMessage(String mediaType, String mediaId, String stanzaId, long duration) {
        if (mConnection != null && mConnection.isConnected() && mConnection.isAuthenticated() && mChat != null) {

            Message message = new Message();
            message.setStanzaId(stanzaId);
            message.setType(Message.Type.chat);

            switch (mediaType) {
                case "image":
                    message.addExtension(new ChatAttachmentExtension(mediaType, mediaId));
                    message.addExtension(new ChatImageExtension(mediaId));
                    break;

                case "video":
                    message.addExtension(new ChatAttachmentExtension(mediaType, mediaId));
                    message.addExtension(new ChatVideoExtension(mediaId));
                    break;

                case "fast_video":
                    message.addExtension(new ChatFastVideoExtension(mediaId));
                    break;

                case "fast_voice":
                    message.addExtension(new ChatFastVoiceExtension(mediaId, duration));
                    break;

                case "one_time_video":
                    message.addExtension(new ChatOneTimeVideoExtension(mediaId));
                    break;

                case "one_time_image":
                    message.addExtension(new ChatOneTimeImageExtension(mediaId));
                    break;
            }

            try {
                mChat.send(message);
                Log.w(TAG, "sendAttachmentMessage SEND " + message);
            } catch (SmackException.NotConnectedException e) {
                Log.e(TAG, "sendAttachmentMessage Not sent!-Not Connected!");
            } catch (Exception e) {
                Log.e(TAG, "sendAttachmentMessage Not sent!" + e.getMessage());
            }

        } else {
            Log.e(TAG, "sendAttachmentMessage Not sent connection not authenticated ");
        }
    }

    /**
     * Same extension choice as sendAttachmentMessage, sent to the room; the sender's
     * UserInfoExtension is added after the media extensions, so even an unmatched mediaType still
     * carries sender info.
     */
    public void sendGroupAttachmentMessage(String mediaType, String mediaId, String stanzaId, long duration) {
        if (mConnection != null && mConnection.isConnected() && mConnection.isAuthenticated() && mGroupChat != null) {

            Message message = new Message();
            message.setStanzaId(stanzaId);
            message.setType(Message.Type.groupchat);

            switch (mediaType) {
                case "image":
                    message.addExtension(new ChatAttachmentExtension(mediaType, mediaId));
                    message.addExtension(new ChatImageExtension(mediaId));
                    break;

                case "video":
                    message.addExtension(new ChatAttachmentExtension(mediaType, mediaId));
                    message.addExtension(new ChatVideoExtension(mediaId));
                    break;

                case "fast_video":
                    message.addExtension(new ChatFastVideoExtension(mediaId));
                    break;

                case "fast_voice":
                    message.addExtension(new ChatFastVoiceExtension(mediaId, duration));
                    break;

                case "one_time_video":
                    message.addExtension(new ChatOneTimeVideoExtension(mediaId));
                    break;

                case "one_time_image":
                    message.addExtension(new ChatOneTimeImageExtension(mediaId));
                    break;
            }
            // Added after the switch, so every group media message carries it whatever the media
            // type.
            message.addExtension(new UserInfoExtension(mUserName, mPictureId, mUserId));

            try {
                mGroupChat.sendMessage(message);
                Log.w(TAG, "sendAttachmentMessage SEND " + message);
            } catch (SmackException.NotConnectedException e) {
                Log.e(TAG, "sendAttachmentMessage Not sent!-Not Connected!");
            } catch (Exception e) {
                Log.e(TAG, "sendAttachmentMessage Not sent!" + e.getMessage());
            }

        } else {
            Log.e(TAG, "sendAttachmentMessage Not sent connection not authenticated ");
        }
    }
    
    /**
     * Emoji carried only in ChatEmojiExtension, with no body, sent to the current one-to-one chat
     * under the caller's stanza id.
     */
    public void sendEmojiMessage(String emoji, String stanzaId) {
        if (mConnection != null && mConnection.isConnected() && mConnection.isAuthenticated() && mChat != null) {

            Message message = new Message();
            message.setStanzaId(stanzaId);
            message.setType(Message.Type.chat);
            message.addExtension(new ChatEmojiExtension(emoji));

            try {
                mChat.send(message);
                Log.w(TAG, "sendEmojiMessage SEND " + message);
            } catch (SmackException.NotConnectedException e) {
                Log.e(TAG, "sendEmojiMessage Not sent!-Not Connected!");
            } catch (Exception e) {
                Log.e(TAG, "sendEmojiMessage Not sent!" + e.getMessage());
            }

        } else {
            Log.e(TAG, "sendEmojiMessage Not sent connection not authenticated ");
        }
    }

    /**
     * Group form of sendEmojiMessage, with the sender's UserInfoExtension added.
     */
    public void sendGroupEmojiMessage(String emoji, String stanzaId) {
        if (mConnection != null && mConnection.isConnected() && mConnection.isAuthenticated() && mGroupChat != null) {

            Message message = new Message();
            message.setStanzaId(stanzaId);
            message.setType(Message.Type.groupchat);
            message.addExtension(new ChatEmojiExtension(emoji));
            message.addExtension(new UserInfoExtension(mUserName, mPictureId, mUserId));

            try {
                mGroupChat.sendMessage(message);
                Log.w(TAG, "sendEmojiMessage SEND " + message);
            } catch (SmackException.NotConnectedException e) {
                Log.e(TAG, "sendEmojiMessage Not sent!-Not Connected!");
            } catch (Exception e) {
                Log.e(TAG, "sendEmojiMessage Not sent!" + e.getMessage());
            }

        } else {
            Log.e(TAG, "sendEmojiMessage Not sent connection not authenticated ");
        }
    }


    /**
     * Consumed note: stanzaId is both this message's id and the first value in the extension, and
     * receivedStanzaId names the message being marked. Returns true only when send did not throw,
     * which means the stanza was handed to the connection, not that it reached the other side.
     */
    public boolean sendConsumeMessage(String stanzaId, String receivedStanzaId) {
        if (mConnection != null && mConnection.isConnected() && mConnection.isAuthenticated() && mChat != null) {

            Message message = new Message();
            message.setStanzaId(stanzaId);
            message.setType(Message.Type.chat);
            message.addExtension(new ChatConsumeExtension(stanzaId, receivedStanzaId));

            try {
                mChat.send(message);
                Log.w(TAG, "sendConsumeMessage SEND " + message);
                return true;

            } catch (SmackException.NotConnectedException e) {
                Log.e(TAG, "sendEmosendConsumeMessageiMessage Not sent!-Not Connected!");
            } catch (Exception e) {
                Log.e(TAG, "sendConsumeMessage Not sent!" + e.getMessage());
            }

        } else {
            Log.e(TAG, "sendConsumeMessage Not sent connection not authenticated ");
        }
        return false;
    }

    /**
     * Group form of sendConsumeMessage, with the sender's UserInfoExtension added; it returns true
     * on the same terms.
     */
    public boolean sendGroupConsumeMessage(String stanzaId, String receivedStanzaId) {
        if (mConnection != null && mConnection.isConnected() && mConnection.isAuthenticated() && mGroupChat != null) {

            Message message = new Message();
            message.setStanzaId(stanzaId);
            message.setType(Message.Type.groupchat);
            message.addExtension(new ChatConsumeExtension(stanzaId, receivedStanzaId));
            message.addExtension(new UserInfoExtension(mUserName, mPictureId, mUserId));

            try {
                mGroupChat.sendMessage(message);
                Log.w(TAG, "sendConsumeMessage SEND " + message);
                return true;

            } catch (SmackException.NotConnectedException e) {
                Log.e(TAG, "sendEmosendConsumeMessageiMessage Not sent!-Not Connected!");
            } catch (Exception e) {
                Log.e(TAG, "sendConsumeMessage Not sent!" + e.getMessage());
            }

        } else {
            Log.e(TAG, "sendConsumeMessage Not sent connection not authenticated ");
        }
        return false;
    }

    /**
     * Plain text message: the body is the ConversationMessage text and its id becomes the stanza
     * id, so the local record and the sent stanza share one id. Returns false when not
     * authenticated, when no chat exists or when send throws.
     */
    public boolean sendChatMessage(ConversationMessage conversationMessage) {
        if (mConnection != null && mConnection.isConnected() && mConnection.isAuthenticated() && mChat != null) {
            Message message = new Message();
            message.setBody(conversationMessage.getText());
            message.setStanzaId(conversationMessage.getId());
            message.setType(Message.Type.chat);

            try {
                mChat.send(message);
                Log.w(TAG, "sendChatMessage SEND " + message);
                return true;

            } catch (SmackException.NotConnectedException e) {
                Log.e(TAG, "msg Not sent!-Not Connected!");
            } catch (Exception e) {
                Log.e(TAG, "msg Not sent!" + e.getMessage());
            }
        } else {
            Log.e(TAG, "sendConsumeMessage Not sent connection not authenticated ");
        }
        return false;
    }

    /**
     * Group form of sendChatMessage, sent as groupchat type with the sender's UserInfoExtension;
     * it returns false on the same conditions, checking mGroupChat instead of mChat.
     */
    public boolean sendGroupChatMessage(ConversationMessage conversationMessage) {
        if (mConnection != null && mConnection.isConnected() && mConnection.isAuthenticated() && mGroupChat != null) {
            Message message = new Message();
            message.setBody(conversationMessage.getText());
            message.setStanzaId(conversationMessage.getId());
            message.setType(Message.Type.groupchat);
            message.addExtension(new UserInfoExtension(mUserName, mPictureId, mUserId));

            try {
                mGroupChat.sendMessage(message);
                Log.w(TAG, "sendChatMessage SEND " + message);
                return true;

            } catch (SmackException.NotConnectedException e) {
                Log.e(TAG, "msg Not sent!-Not Connected!");
            } catch (Exception e) {
                Log.e(TAG, "msg Not sent!" + e.getMessage());
            }
        } else {
            Log.e(TAG, "sendConsumeMessage Not sent connection not authenticated ");
        }
        return false;
    }


    /**
     * Turns connection callbacks into sticky SystemEvent posts: 200 on connected, 201 on
     * authenticated and 202 on either kind of close. EventBus keeps one sticky event per class, so
     * only the latest of these codes is held for subscribers that register later.
     */
    public class XMPPConnectionListener implements ConnectionListener {
        @Override
        public void connected(XMPPConnection connection) {
            Log.w(TAG, "Connected!");

            EventBus.getDefault().postSticky(new SystemEvent((short) 200));
        }

        @Override
        public void connectionClosed() {
            Log.e(TAG, "ConnectionCLosed!");

            EventBus.getDefault().postSticky(new SystemEvent((short) 202));
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            Log.e(TAG, "ConnectionClosedOn Error! " + e);

            EventBus.getDefault().postSticky(new SystemEvent((short) 202));

            // Acts on the mConnection field, the connection the manager holds now, since this
            // callback gets no connection argument.
            mConnection.removeAllRequestAckPredicates();

        }

        @Override
        public void authenticated(XMPPConnection connection, boolean resumed) {
            Log.w(TAG, "Authenticated!");

            EventBus.getDefault().postSticky(new SystemEvent((short) 201));



        }

    }


}
