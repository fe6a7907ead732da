/*
 * Models the attachment marker as a ChatMediaExtension given its own element name and namespace
 * but a type chosen by the caller; the nested Provider rebuilds it from the type and source
 * attributes of a parsed element.
 */
package com.fentenex.moovz.utility.xmpp;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Generic media marker sent beside the image or video extension:
 * {@code <attachment xmlns="http://jabber.org/protocol/chatattachment" type="image|video" source="id"/>}.
 */
public class ChatAttachmentExtension extends ChatMediaExtension {

    public static final String ELEMENT = "attachment";
    public static final String NAMESPACE = "http://jabber.org/protocol/chatattachment";

    public ChatAttachmentExtension(String type, String source) {
        super(ELEMENT, NAMESPACE, type, source);
    }

    public static class Provider extends ExtensionElementProvider<ChatAttachmentExtension> {
        @Override
        public ChatAttachmentExtension parse(XmlPullParser parser, int initialDepth) {
            // Attributes are read without a namespace; an absent one gives null.
            return new ChatAttachmentExtension(parser.getAttributeValue("", TYPE), parser.getAttributeValue("", SOURCE));
        }
    }
}
