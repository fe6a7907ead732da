/*
 * Extends the media element with a length kept as a long: toXML writes it as a decimal attribute
 * after what openXML produces, and the nested Provider parses it back along with the source.
 */
package com.fentenex.moovz.utility.xmpp;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.ParserUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * Carries the id and the length of a voice note:
 * {@code <fast_voice xmlns="http://jabber.org/protocol/chatfastvoice" type="fast_voice" source="id" length="n"/>}.
 */
public class ChatFastVoiceExtension extends ChatMediaExtension {

    public static final String ELEMENT = "fast_voice";
    public static final String NAMESPACE = "http://jabber.org/protocol/chatfastvoice";
    private static final String LENGTH = "length";

    private final long mLength;

    public ChatFastVoiceExtension(String source, long length) {
        super(ELEMENT, NAMESPACE, ELEMENT, source);
        mLength = length;
    }

    public long getLength() {
        return mLength;
    }

    @Override
    public XmlStringBuilder toXML(String enclosingNamespace) {
        // The length is always written, 0 included, unlike the optional attributes of the other
        // chat extensions.
        return openXML().attribute(LENGTH, String.valueOf(mLength)).closeEmptyElement();
    }

    public static class Provider extends ExtensionElementProvider<ChatFastVoiceExtension> {
        @Override
        public ChatFastVoiceExtension parse(XmlPullParser parser, int initialDepth) {
            // A missing length attribute reads as 0; the type attribute is not read, as the
            // constructor fixes it to fast_voice.
            return new ChatFastVoiceExtension(parser.getAttributeValue("", SOURCE), ParserUtils.getLongAttribute(parser, LENGTH, 0));
        }
    }
}
