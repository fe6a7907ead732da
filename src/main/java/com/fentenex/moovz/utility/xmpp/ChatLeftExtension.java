package com.fentenex.moovz.utility.xmpp;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * Sent by the server when a member left a group (or was removed); the sender info names who: an empty {@code <left xmlns="http://jabber.org/protocol/groupchatleft"/>}.
 */
public class ChatLeftExtension implements ExtensionElement {

    public static final String ELEMENT = "left";
    public static final String NAMESPACE = "http://jabber.org/protocol/groupchatleft";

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
        return new XmlStringBuilder(this).closeEmptyElement();
    }

    public static class Provider extends ExtensionElementProvider<ChatLeftExtension> {
        @Override
        public ChatLeftExtension parse(XmlPullParser parser, int initialDepth) {
            return new ChatLeftExtension();
        }
    }
}
