package com.fentenex.moovz.utility.xmpp;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * Server-added data of a stored message, read for the created time of view-once media:
 * {@code <data xmlns="jabber:client" created="time"/>} (a plain {@code <data/>} child of the message).
 */
public class ChatDataExtension implements ExtensionElement {

    public static final String ELEMENT = "data";
    public static final String NAMESPACE = "jabber:client";

    private final String mCreated;

    public ChatDataExtension(String created) {
        mCreated = created;
    }

    public String getCreated() {
        return mCreated;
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
        return new XmlStringBuilder(this).optAttribute("created", mCreated).closeEmptyElement();
    }

    public static class Provider extends ExtensionElementProvider<ChatDataExtension> {
        @Override
        public ChatDataExtension parse(XmlPullParser parser, int initialDepth) {
            return new ChatDataExtension(parser.getAttributeValue("", "created"));
        }
    }
}
