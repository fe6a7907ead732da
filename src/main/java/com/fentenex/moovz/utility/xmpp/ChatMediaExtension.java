package com.fentenex.moovz.utility.xmpp;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Shared shape of the chat extensions that point at one uploaded media file:
 * an empty element whose "type" attribute names the kind of media and whose "source" attribute
 * holds the media id, e.g. {@code <image xmlns="http://jabber.org/protocol/chatimage" type="image" source="id"/>}.
 */
public abstract class ChatMediaExtension implements ExtensionElement {

    protected static final String TYPE = "type";
    protected static final String SOURCE = "source";

    private final String mElement;
    private final String mNamespace;
    private final String mType;
    private final String mSource;

    protected ChatMediaExtension(String element, String namespace, String type, String source) {
        mElement = element;
        mNamespace = namespace;
        mType = type;
        mSource = source;
    }

    @Override
    public String getElementName() {
        return mElement;
    }

    @Override
    public String getNamespace() {
        return mNamespace;
    }

    public String getType() {
        return mType;
    }

    public String getSource() {
        return mSource;
    }

    /** The opening tag with its attributes, left open for subclasses that add attributes. */
    protected XmlStringBuilder openXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.optAttribute(TYPE, mType);
        xml.optAttribute(SOURCE, mSource);
        return xml;
    }

    @Override
    public XmlStringBuilder toXML(String enclosingNamespace) {
        return openXML().closeEmptyElement();
    }
}
