/*
 * Builds a ChatMediaExtension typed image after its element name, leaving only the source to vary;
 * the nested Provider rebuilds it from the source attribute.
 */
package com.fentenex.moovz.utility.xmpp;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Carries the id of a picture sent in a chat: {@code <image xmlns="http://jabber.org/protocol/chatimage" type="image" source="id"/>}.
 */
public class ChatImageExtension extends ChatMediaExtension {

    public static final String ELEMENT = "image";
    public static final String NAMESPACE = "http://jabber.org/protocol/chatimage";

    public ChatImageExtension(String source) {
        super(ELEMENT, NAMESPACE, ELEMENT, source);
    }

    public static class Provider extends ExtensionElementProvider<ChatImageExtension> {
        @Override
        public ChatImageExtension parse(XmlPullParser parser, int initialDepth) {
            // A type attribute on the parsed element is ignored; an absent source gives null.
            return new ChatImageExtension(parser.getAttributeValue("", SOURCE));
        }
    }
}
