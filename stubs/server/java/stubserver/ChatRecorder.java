/*
 * Stand-in for the app's back end (the REST server behind BASE_URL), used by the tests and the local
 * start command. This file: the back end's side of the chat server. The app sends its messages over
 * XMPP only, while their history comes from REST; so for each user who uses chat the server logs in
 * to prosody as that user (resource "backend", the session token as password), asks for message
 * carbons (XEP-0280, prosody's mod_carbons) and keeps every one-to-one message sent or received, and
 * sits in the user's group rooms to keep their messages. Through the same sessions it sends what the
 * server tells a group's members: a member joined or left (from the member's room nickname), the
 * group was closed.
 */
package stubserver;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.forward.packet.Forwarded;
import org.jivesoftware.smackx.forward.provider.ForwardedProvider;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

final class ChatRecorder {

    static final String CARBONS = "urn:xmpp:carbons:2";
    static final String APP = "http://jabber.org/protocol/";
    /** The app's message kinds by extension element (namespace APP + "chat" + the name without "_"). */
    private static final String[] MEDIA = {"image", "video", "fast_video", "fast_voice", "one_time_image", "one_time_video"};

    /** A carbon copy: the forwarded message it holds and whether the user sent it. */
    static final class Carbon implements ExtensionElement {
        final String element;
        final Forwarded forwarded;

        Carbon(String element, Forwarded forwarded) {
            this.element = element;
            this.forwarded = forwarded;
        }

        @Override
        public String getElementName() {
            return element;
        }

        @Override
        public String getNamespace() {
            return CARBONS;
        }

        @Override
        public CharSequence toXML(String enclosingNamespace) {
            return "<" + element + " xmlns='" + CARBONS + "'>" + forwarded.toXML(null) + "</" + element + ">";
        }
    }

    static final class CarbonProvider extends ExtensionElementProvider<Carbon> {
        private final String element;

        CarbonProvider(String element) {
            this.element = element;
        }

        @Override
        public Carbon parse(XmlPullParser parser, int initialDepth) throws Exception {
            Forwarded forwarded = null;
            while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == initialDepth)) {
                if (parser.getEventType() == XmlPullParser.START_TAG && "forwarded".equals(parser.getName())) {
                    forwarded = new ForwardedProvider().parse(parser);
                }
            }
            return new Carbon(element, forwarded);
        }
    }

    /** <enable xmlns='urn:xmpp:carbons:2'/>. */
    static final class EnableCarbons extends IQ {
        EnableCarbons() {
            super("enable", CARBONS);
            setType(Type.set);
        }

        @Override
        protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
            xml.setEmptyElement();
            return xml;
        }
    }

    private final BackendServer server;
    private final Map<String, XMPPTCPConnection> sessions = new HashMap<>();

    ChatRecorder(BackendServer server) {
        this.server = server;
        ProviderManager.addExtensionProvider("received", CARBONS, new CarbonProvider("received"));
        ProviderManager.addExtensionProvider("sent", CARBONS, new CarbonProvider("sent"));
    }

    /** The user's recording session, logged in with the user's current token; null without chat or token. */
    synchronized XMPPTCPConnection session(String uid) {
        XMPPTCPConnection connection = sessions.get(uid);
        if (connection != null && connection.isAuthenticated()) {
            return connection;
        }
        String token = null;
        synchronized (server.store) {
            for (Map.Entry<String, String> entry : server.store.sessions.entrySet()) {
                token = entry.getValue().equals(uid) ? entry.getKey() : token;
            }
        }
        if (token == null || server.chatAccounts() == ChatAccounts.NONE) {
            return null;
        }
        try {
            connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                    .setXmppDomain(BackendServer.CHAT_DOMAIN)
                    .setHostAddress(InetAddress.getByName(server.chatHost()))
                    .setPort(server.chatPort())
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                    .setUsernameAndPassword(uid, token)
                    .setResource("backend")
                    .build());
            connection.addAsyncStanzaListener(this::received, StanzaTypeFilter.MESSAGE);
            connection.connect().login();
            connection.createStanzaCollectorAndSend(new EnableCarbons()).nextResultOrThrow();
            sessions.put(uid, connection);
            return connection;
        } catch (Exception e) {
            System.err.println("[backend] chat session of " + uid + " failed: " + e);
            return null;
        }
    }

    /** Starts the user's recording session in the background (before the user's app connects). */
    void start(String uid) {
        Thread thread = new Thread(() -> session(uid), "backend-chat");
        thread.setDaemon(true);
        thread.start();
    }

    /** Joins the group's room as the member (nickname = uid); the room of a new or joined member. */
    MultiUserChat room(String uid, String groupId) {
        XMPPTCPConnection connection = session(uid);
        if (connection == null) {
            return null;
        }
        try {
            MultiUserChat room = MultiUserChatManager.getInstanceFor(connection)
                    .getMultiUserChat(JidCreate.entityBareFrom(groupId + "@conference." + BackendServer.CHAT_DOMAIN));
            if (!room.isJoined()) {
                room.join(Resourcepart.from(uid));
            }
            return room;
        } catch (Exception e) {
            System.err.println("[backend] room " + groupId + " for " + uid + " failed: " + e);
            return null;
        }
    }

    /** Tells the room that the member joined, left ("left") or that it was closed ("groupchatclosed"). */
    void announce(String uid, String groupId, String element) {
        MultiUserChat room = room(uid, groupId);
        if (room == null) {
            return;
        }
        Store.User user;
        synchronized (server.store) {
            user = server.store.users.get(uid);
        }
        String namespace = APP + (element.equals("groupchatclosed") ? element : "groupchat" + element);
        Message message = new Message();
        message.setType(Message.Type.groupchat);
        message.setStanzaId(UUID.randomUUID().toString());
        message.addExtension(StandardExtensionElement.builder(element, namespace).build());
        message.addExtension(StandardExtensionElement.builder("sender_info", APP + "userinfo")
                .addAttribute("nickname", user == null ? "" : user.nickname)
                .addAttribute("picture_id", user == null ? "" : user.pictureId)
                .addAttribute("uid", uid).build());
        try {
            room.sendMessage(message);
            if (!element.equals("join")) {
                room.leave();
            }
        } catch (Exception e) {
            System.err.println("[backend] " + element + " in " + groupId + " failed: " + e);
        }
    }

    private void received(Stanza stanza) {
        Message message = (Message) stanza;
        ExtensionElement carbon = message.getExtension(CARBONS);
        // a carbon copy, or a message to the bare JID that reached this session too
        if (carbon == null || carbon instanceof Carbon && ((Carbon) carbon).forwarded != null
                && ((Carbon) carbon).forwarded.getForwardedStanza() instanceof Message) {
            Message copy = carbon == null ? message : (Message) ((Carbon) carbon).forwarded.getForwardedStanza();
            if (copy.getType() == Message.Type.chat && copy.getFrom() != null && copy.getTo() != null) {
                record(copy, copy.getFrom().getLocalpartOrNull().toString(), copy.getTo().getLocalpartOrNull().toString(), null);
            }
        }
        if (message.getType() == Message.Type.groupchat && message.getFrom() != null
                && message.getFrom().getResourceOrNull() != null && message.getExtension("sender_info", APP + "userinfo") != null) {
            record(message, message.getFrom().getResourceOrNull().toString(), null,
                    message.getFrom().getLocalpartOrNull().toString());
        }
    }

    /** Keeps a message with content in the history; a read or consumed note updates it. */
    private void record(Message message, String fromUid, String toUid, String groupId) {
        String id = message.getStanzaId() == null ? UUID.randomUUID().toString() : message.getStanzaId().toLowerCase();
        synchronized (server.store) {
            Store store = server.store;
            if (message.getExtension("read", APP + "chatread") != null) {
                for (Store.Message m : store.messages) {
                    m.read |= toUid != null && m.toUid != null && m.toUid.equals(fromUid) && m.fromUid.equals(toUid);
                }
                return;
            }
            Map<String, String> consumed = attributes(message.getExtension("consumed", APP + "chatconsumed"));
            if (consumed != null) {
                store.messages.removeIf(m -> m.id.equalsIgnoreCase(String.valueOf(consumed.get("id"))));
                return;
            }
            for (Store.Message m : store.messages) {
                if (m.id.equals(id)) {
                    return;
                }
            }
            Store.Message stored = new Store.Message(id, fromUid);
            stored.toUid = toUid;
            stored.groupId = groupId;
            stored.type = null;
            if (message.getBody() != null) {
                stored.type = groupId == null ? "chat" : "groupchat";
                stored.text = message.getBody();
            }
            Map<String, String> emoji = attributes(message.getExtension("emoji", APP + "chatemoji"));
            if (emoji != null) {
                stored.type = "emoji";
                stored.text = emoji.get("code");
            }
            Map<String, String> location = attributes(message.getExtension("location", APP + "chatlocation"));
            if (location != null) {
                stored.type = "location";
                stored.text = location.get("address");
            }
            for (String kind : MEDIA) {
                Map<String, String> media = attributes(message.getExtension(kind, APP + "chat" + kind.replace("_", "")));
                if (media != null) {
                    stored.type = kind;
                    stored.text = media.get("source");
                    stored.length = media.containsKey("length") ? Long.parseLong(media.get("length")) : 0;
                }
            }
            for (String kind : new String[] {"join", "left"}) {
                if (message.getExtension(kind, APP + "groupchat" + kind) != null) {
                    stored.type = kind;
                }
            }
            if (stored.type != null) {
                store.messages.add(stored);
            }
        }
    }

    /** The attributes of an extension as sent (whatever class Smack parsed it into), or null without it. */
    static Map<String, String> attributes(ExtensionElement extension) {
        if (extension == null) {
            return null;
        }
        Map<String, String> out = new HashMap<>();
        try {
            Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(extension.toXML(null).toString()))).getDocumentElement();
            NamedNodeMap attributes = element.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                out.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
            }
        } catch (Exception e) {
            System.err.println("[backend] unreadable chat extension: " + e);
        }
        return out;
    }
}
