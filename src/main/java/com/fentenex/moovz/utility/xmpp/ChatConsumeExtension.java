/*
 * Holds the two attribute values and writes them back as one empty element; the nested Provider
 * reads the same two attributes into a new instance, so writing and parsing mirror each other.
 */
package com.fentenex.moovz.utility.xmpp;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * Tells the sender of a view-once picture or video that it was opened, naming that message's
 * id and its created time: {@code <consumed xmlns="http://jabber.org/protocol/chatconsumed" id="id" created="time"/>}.
 */
public class ChatConsumeExtension implements ExtensionElement {

    public static final String ELEMENT = "consumed";
    public static final String NAMESPACE = "http://jabber.org/protocol/chatconsumed";

    private final String mMessageId;
    private final String mCreated;

    public ChatConsumeExtension(String messageId, String created) {
        mMessageId = messageId;
        mCreated = created;
    }

    public String getMessageId() {
        return mMessageId;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public XmlStringBuilder toXML(String enclosingNamespace) {
        // optAttribute leaves out an attribute whose value is null, so a missing id or created
        // time produces no attribute rather than an empty one.
        return new XmlStringBuilder(this).optAttribute("id", mMessageId).optAttribute("created", mCreated).closeEmptyElement();
    }

    public static class Provider extends ExtensionElementProvider<ChatConsumeExtension> {
        @Override
        public ChatConsumeExtension parse(XmlPullParser parser, int initialDepth) {
            // Reads the attributes of the current start tag with no namespace; either comes back
            // null when absent.
            return new ChatConsumeExtension(parser.getAttributeValue("", "id"), parser.getAttributeValue("", "created"));
        }
    }
}
