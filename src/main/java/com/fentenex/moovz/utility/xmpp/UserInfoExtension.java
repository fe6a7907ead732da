/*
 * Carries a sender's nickname, picture id and uid as attributes of one empty element and parses
 * them back in the nested Provider. Each value is optional on both sides: toXML drops null ones,
 * and parse yields null for attributes that are absent. The instance is unchanged after
 * construction.
 */
package com.fentenex.moovz.utility.xmpp;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * The sender's name, picture id and uid, added to every group message:
 * {@code <sender_info xmlns="http://jabber.org/protocol/userinfo" nickname="n" picture_id="p" uid="u"/>}.
 */
public class UserInfoExtension implements ExtensionElement {

    public static final String ELEMENT = "sender_info";
    public static final String NAMESPACE = "http://jabber.org/protocol/userinfo";

    private final String mNickname;
    private final String mPictureId;
    private final String mUid;

    public UserInfoExtension(String nickname, String pictureId, String uid) {
        mNickname = nickname;
        mPictureId = pictureId;
        mUid = uid;
    }

    public String getNickname() {
        return mNickname;
    }

    public String getPictureId() {
        return mPictureId;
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
        // optAttribute skips null fields, so a sender without a picture id produces an element
        // carrying only nickname and uid.
        xml.optAttribute("nickname", mNickname);
        xml.optAttribute("picture_id", mPictureId);
        xml.optAttribute("uid", mUid);
        return xml.closeEmptyElement();
    }

    public static class Provider extends ExtensionElementProvider<UserInfoExtension> {
        @Override
        public UserInfoExtension parse(XmlPullParser parser, int initialDepth) {
            // The empty namespace is used because the attributes are unprefixed, and a missing one
            // comes back as null. The arguments must follow the constructor's order of nickname,
            // picture_id, uid, or values land in the wrong fields.
            return new UserInfoExtension(parser.getAttributeValue("", "nickname"),
                    parser.getAttributeValue("", "picture_id"),
                    parser.getAttributeValue("", "uid"));
        }
    }
}
