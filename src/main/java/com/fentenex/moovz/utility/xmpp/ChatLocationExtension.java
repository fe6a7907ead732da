/*
 * Models a shared place as a Smack extension element that holds an optional address and two
 * coordinates, all kept unchanged once built. toXML writes them as attributes of one empty
 * element, and the nested Provider reads that element back into a new instance. The attribute
 * names written in toXML are the ones parse looks up, so renaming one side alone breaks the round
 * trip.
 */
package com.fentenex.moovz.utility.xmpp;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.ParserUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * A shared place: {@code <location xmlns="http://jabber.org/protocol/chatlocation" address="name" latitude="x" longitude="y"/>}.
 */
public class ChatLocationExtension implements ExtensionElement {

    public static final String ELEMENT = "location";
    public static final String NAMESPACE = "http://jabber.org/protocol/chatlocation";

    private final String mAddress;
    private final double mLatitude;
    private final double mLongitude;

    public ChatLocationExtension(String address, double latitude, double longitude) {
        mAddress = address;
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public String getAddress() {
        return mAddress;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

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
        XmlStringBuilder xml = new XmlStringBuilder(this);
        // optAttribute leaves the attribute out when the address is null, so a place without a
        // name still serializes, and the parser then gets null back for it.
        xml.optAttribute("address", mAddress);
        // String.valueOf(double) writes 51.5 as "51.5", and very small values in exponent form
        // such as "1.0E-5", which parsing as a double reads back.
        xml.attribute("latitude", String.valueOf(mLatitude));
        xml.attribute("longitude", String.valueOf(mLongitude));
        return xml.closeEmptyElement();
    }

    public static class Provider extends ExtensionElementProvider<ChatLocationExtension> {
        @Override
        public ChatLocationExtension parse(XmlPullParser parser, int initialDepth) {
            // An absent latitude or longitude falls back to the default 0 of getDoubleAttribute,
            // so such an element parses as a place at 0,0 instead of failing.
            return new ChatLocationExtension(parser.getAttributeValue("", "address"),
                    ParserUtils.getDoubleAttribute(parser, "latitude", 0),
                    ParserUtils.getDoubleAttribute(parser, "longitude", 0));
        }
    }
}
