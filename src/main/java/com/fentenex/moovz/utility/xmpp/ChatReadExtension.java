/*
 * Marks a stanza as a read receipt with an element that has no attributes or content, so its
 * presence is the whole signal. toXML writes only the tag in its namespace, and the Provider hands
 * back a fresh instance without reading anything.
 */
package com.fentenex.moovz.utility.xmpp;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * Read receipt for the messages of the current chat: an empty {@code <read xmlns="http://jabber.org/protocol/chatread"/>}.
 */
public class ChatReadExtension implements ExtensionElement {

    public static final String ELEMENT = "read";
    public static final String NAMESPACE = "http://jabber.org/protocol/chatread";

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
        // Nothing is appended between opening and closing, so closeEmptyElement yields a
        // self-closing tag carrying only the namespace.
        return new XmlStringBuilder(this).closeEmptyElement();
    }

    public static class Provider extends ExtensionElementProvider<ChatReadExtension> {
        @Override
        public ChatReadExtension parse(XmlPullParser parser, int initialDepth) {
            // No attributes are read, so every received read element produces an identical
            // instance.
            return new ChatReadExtension();
        }
    }
}
