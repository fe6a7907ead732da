/*
 * Builds a ChatMediaExtension whose type is the same string as its element name, so only the
 * source varies; the nested Provider rebuilds it from the source attribute alone.
 */
package com.fentenex.moovz.utility.xmpp;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Carries the id of a quick video sent in a chat: {@code <fast_video xmlns="http://jabber.org/protocol/chatfastvideo" type="fast_video" source="id"/>}.
 */
public class ChatFastVideoExtension extends ChatMediaExtension {

    public static final String ELEMENT = "fast_video";
    public static final String NAMESPACE = "http://jabber.org/protocol/chatfastvideo";

    public ChatFastVideoExtension(String source) {
        super(ELEMENT, NAMESPACE, ELEMENT, source);
    }

    public static class Provider extends ExtensionElementProvider<ChatFastVideoExtension> {
        @Override
        public ChatFastVideoExtension parse(XmlPullParser parser, int initialDepth) {
            // Any type attribute on the parsed element is ignored, as the constructor fixes it to
            // fast_video.
            return new ChatFastVideoExtension(parser.getAttributeValue("", SOURCE));
        }
    }
}
