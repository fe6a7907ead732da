/*
 * Declares the video element on top of ChatMediaExtension, uses the element name as its type
 * attribute, and rebuilds it on receipt from the source attribute alone.
 */
package com.fentenex.moovz.utility.xmpp;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Carries the id of a video sent in a chat: {@code <video xmlns="http://jabber.org/protocol/chatvideo" type="video" source="id"/>}.
 */
public class ChatVideoExtension extends ChatMediaExtension {

    public static final String ELEMENT = "video";
    public static final String NAMESPACE = "http://jabber.org/protocol/chatvideo";

    public ChatVideoExtension(String source) {
        // With ELEMENT passed twice, the written type attribute is "video", matching the element
        // name.
        super(ELEMENT, NAMESPACE, ELEMENT, source);
    }

    public static class Provider extends ExtensionElementProvider<ChatVideoExtension> {
        @Override
        public ChatVideoExtension parse(XmlPullParser parser, int initialDepth) {
            // The type attribute of incoming XML is ignored; only the media id in source is kept.
            return new ChatVideoExtension(parser.getAttributeValue("", SOURCE));
        }
    }
}
