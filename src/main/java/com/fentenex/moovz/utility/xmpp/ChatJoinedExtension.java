/*
 * Has no fields, so every instance writes the same empty element and the nested Provider returns a
 * fresh instance whatever attributes the parsed element has.
 */
package com.fentenex.moovz.utility.xmpp;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * Sent by the server when a member joined a group; the sender info names who: an empty {@code <join xmlns="http://jabber.org/protocol/groupchatjoin"/>}.
 */
public class ChatJoinedExtension implements ExtensionElement {

    public static final String ELEMENT = "join";
    public static final String NAMESPACE = "http://jabber.org/protocol/groupchatjoin";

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
        // XmlStringBuilder opens the element with the name and namespace this extension reports
        // and closes it at once, with no attributes or children.
        return new XmlStringBuilder(this).closeEmptyElement();
    }

    public static class Provider extends ExtensionElementProvider<ChatJoinedExtension> {
        @Override
        public ChatJoinedExtension parse(XmlPullParser parser, int initialDepth) {
            // Nothing is read from the parser.
            return new ChatJoinedExtension();
        }
    }
}
