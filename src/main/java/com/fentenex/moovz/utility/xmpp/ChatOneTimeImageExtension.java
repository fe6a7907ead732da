/*
 * Declares the view-once picture element on top of ChatMediaExtension, uses the element name as
 * its type attribute too, and rebuilds it on receipt from the source attribute alone.
 */
package com.fentenex.moovz.utility.xmpp;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Carries the id of a view-once picture sent in a chat: {@code <one_time_image xmlns="http://jabber.org/protocol/chatonetimeimage" type="one_time_image" source="id"/>}.
 */
public class ChatOneTimeImageExtension extends ChatMediaExtension {

    public static final String ELEMENT = "one_time_image";
    public static final String NAMESPACE = "http://jabber.org/protocol/chatonetimeimage";

    public ChatOneTimeImageExtension(String source) {
        // ELEMENT is passed both as the element name and as the type, so the written type
        // attribute is "one_time_image".
        super(ELEMENT, NAMESPACE, ELEMENT, source);
    }

    public static class Provider extends ExtensionElementProvider<ChatOneTimeImageExtension> {
        @Override
        public ChatOneTimeImageExtension parse(XmlPullParser parser, int initialDepth) {
            // Only source is read, and the incoming type attribute is ignored because the
            // constructor rebuilds it from ELEMENT.
            return new ChatOneTimeImageExtension(parser.getAttributeValue("", SOURCE));
        }
    }
}
