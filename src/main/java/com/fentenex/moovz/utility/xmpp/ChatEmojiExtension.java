/*
 * Wraps a single code string as an empty chat element; toXML writes it as the code attribute and
 * the nested Provider reads that attribute back into a new instance.
 */
package com.fentenex.moovz.utility.xmpp;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * A sticker-like emoji, named by its code: {@code <emoji xmlns="http://jabber.org/protocol/chatemoji" code="name"/>}.
 */
public class ChatEmojiExtension implements ExtensionElement {

    public static final String ELEMENT = "emoji";
    public static final String NAMESPACE = "http://jabber.org/protocol/chatemoji";

    private final String mCode;

    public ChatEmojiExtension(String code) {
        mCode = code;
    }

    public String getCode() {
        return mCode;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    /**
     * enclosingNamespace is not used; the element always carries its own namespace.
     */
    @Override
    public XmlStringBuilder toXML(String enclosingNamespace) {
        // The code attribute is dropped when mCode is null, leaving a bare emoji element.
        return new XmlStringBuilder(this).optAttribute("code", mCode).closeEmptyElement();
    }

    public static class Provider extends ExtensionElementProvider<ChatEmojiExtension> {
        @Override
        public ChatEmojiExtension parse(XmlPullParser parser, int initialDepth) {
            // An absent code attribute yields an instance whose code is null.
            return new ChatEmojiExtension(parser.getAttributeValue("", "code"));
        }
    }
}
