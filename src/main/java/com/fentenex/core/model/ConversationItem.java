/*
 * Holds one conversation summary parsed by Gson: its id, the last message and its sender, read and
 * unread state, distance, favorite and push settings, and the other participant's profile.
 * Identity rests on id alone: equals and hashCode ignore every other field, so an updated copy of
 * a conversation matches the older one in a set or list lookup. compareTo sorts by lastUpdated
 * with the greatest string first. getLastMessage, getFromUserNickname and getCountryCodeLower
 * normalize on read, while toString prints the raw stored values.
 */
package com.fentenex.core.model;

import android.text.Html;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

public class ConversationItem implements Serializable, Comparable<ConversationItem> {
    private static final long serialVersionUID = -8572177848137784901L;

    public static final int GROUPMEMBER = 0;
    public static final int INVITATION = 1;
    public static final int JOINREQUEST = 2;
    public static final int USERKICKED = 3;
    public static final int USERREJECTINVITATION = 4;
    public static final int USERLEFTGROUP = 5;
    public static final int CHATMEMBER = 6;
    public static final int MESSAGEREQUEST = 7;
    public static final int DELETED = 8;

    @SerializedName("id")
    private String id;
    @SerializedName("last_msgid")
    private String lastMessageId;
    @SerializedName("last_message")
    private String lastMessage;
    private String TranslatedDescription;
    private boolean isTranslated;
    @SerializedName("last_message_text")
    private String lastMessageText;
    @SerializedName("last_message_type")
    private String lastMessageType;
    @SerializedName("from_user_public_id")
    private String fromUserId;
    @SerializedName("from_user_picture_id")
    private String fromUserPictureId;
    @SerializedName("from_user_nick_name")
    private String fromUserNickname;
    @SerializedName("country")
    private String countryCode;
    @SerializedName("record_ver")
    private int recordVer;
    @SerializedName("read_by_me")
    private boolean isRead;
    @SerializedName("last_updated_time")
    private String lastUpdated;
    @SerializedName("start_time")
    private String startTime;
    @SerializedName("last_read_time")
    private String lastReadTime;
    @SerializedName("unread_messages_counter")
    private int unreadMessageNum;
    @SerializedName("distance")
    private String distance;
    /**
     * Integer beside the string distance; neither constructor sets it, so it stays 0 unless Gson
     * or setDistanceN fills it.
     */
    @SerializedName("distance_n")
    private int distanceN;
    /**
     * The JSON key "heart_type" lands here as a plain int.
     */
    @SerializedName("heart_type")
    private int likeState;
    @SerializedName("is_favorite")
    private boolean isFavorite;
    @SerializedName("team_id")
    private String teamId;
    @SerializedName("send_push_notification")
    private boolean pushEnabled;
    /**
     * Nested ProfileItem parsed by Gson. Because this class is Serializable, Java serialization of
     * an item whose profile is set needs ProfileItem to be serializable as well.
     */
    @SerializedName("other_profile")
    private ProfileItem profile;
    @SerializedName("conversation_state")
    private int state;
    /**
     * Like Comment.userLinks, read under the key "userLinks" by Gson's default naming, or set by
     * the longer constructor.
     */
    private List<UserLink> userLinks;

    public ConversationItem(){}

    /**
     * Leaves the unread counter, distance fields, likeState, favorite, push, profile, state,
     * teamId and the text, type and translation fields at their defaults.
     */
    public ConversationItem(String id, String lastMessageId, String lastMessage, String fromUserId, String fromUserPictureId,
                            String fromUserNickname, String countryCode, int recordVer, boolean isRead, String lastUpdated, String startTime){
        this.id = id;
        this.lastMessageId = lastMessageId;
        this.lastMessage = lastMessage;
        this.fromUserId = fromUserId;
        this.fromUserPictureId = fromUserPictureId;
        this.fromUserNickname = fromUserNickname;
        this.countryCode = countryCode;
        this.recordVer = recordVer;
        this.isRead = isRead;
        this.lastUpdated = lastUpdated;
        this.startTime = startTime;
    }

    /**
     * distanceN, teamId, pushEnabled, profile, state, lastMessageType, lastMessageText,
     * lastReadTime and the translation fields stay at their defaults.
     */
    public ConversationItem(String id, String lastMessageId, String lastMessage, String fromUserId, String fromUserPictureId,
                            String fromUserNickname, String countryCode, int recordVer, boolean isRead, String lastUpdated,
                            String startTime, int unreadMessageNum, String distance, int likeState, boolean isFavorite,
                            List<UserLink> userLinks){
        this.id = id;
        this.lastMessageId = lastMessageId;
        this.lastMessage = lastMessage;
        this.fromUserId = fromUserId;
        this.fromUserPictureId = fromUserPictureId;
        this.fromUserNickname = fromUserNickname;
        this.countryCode = countryCode;
        this.recordVer = recordVer;
        this.isRead = isRead;
        this.lastUpdated = lastUpdated;
        this.startTime = startTime;
        this.unreadMessageNum = unreadMessageNum;
        this.distance = distance;
        this.likeState = likeState;
        this.isFavorite = isFavorite;
        this.userLinks = userLinks;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLastMessageId() {
        return lastMessageId;
    }

    public void setLastMessageId(String lastMessageId) {
        this.lastMessageId = lastMessageId;
    }

    /**
     * Renders the stored markup with Html.fromHtml, dropping tags and decoding entities: "a &amp;
     * <b>b</b>" gives "a & b". Unlike Comment.getDescription, raw newlines are not turned into
     * <br/> first, so they collapse into spaces. A null message gives "". Passing the result back
     * to setLastMessage stores plain text, which a later call parses as markup again.
     */
    public String getLastMessage() {
        return lastMessage != null ? Html.fromHtml(lastMessage).toString() : "";
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public boolean isTranslated() {
        return isTranslated;
    }

    public void setTranslated(boolean translated) {
        isTranslated = translated;
    }

    public String getTranslatedDescription() {
        return TranslatedDescription;
    }

    public void setTranslatedDescription(String translatedDescription) {
        TranslatedDescription = translatedDescription;
    }

    public String getLastMessageText() {
        return lastMessageText;
    }

    public void setLastMessageText(String lastMessageText) {
        this.lastMessageText = lastMessageText;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getFromUserPictureId() {
        return fromUserPictureId;
    }

    public void setFromUserPictureId(String fromUserPictureId) {
        this.fromUserPictureId = fromUserPictureId;
    }

    /**
     * Null and empty both give "", so the result is never null.
     */
    public String getFromUserNickname() {
        return TextUtils.isEmpty(fromUserNickname) ? "" : fromUserNickname;
    }

    public void setFromUserNickname(String fromUserNickname) {
        this.fromUserNickname = fromUserNickname;
    }

    public String getCountryCode() {
        return countryCode;
    }

    /**
     * Null and empty both give "", whereas Comment.getCountryCodeLower returns "us" for null.
     * Lowercasing uses Locale.ROOT, independent of the device's default locale.
     */
    public String getCountryCodeLower() {
        return TextUtils.isEmpty(countryCode) ? "" : countryCode.toLowerCase(Locale.ROOT);
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public int getRecordVer() {
        return recordVer;
    }

    public void setRecordVer(int recordVer) {
        this.recordVer = recordVer;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean read) {
        isRead = read;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public int getUnreadMessageNum() {
        return unreadMessageNum;
    }

    public void setUnreadMessageNum(int unreadMessageNum) {
        this.unreadMessageNum = unreadMessageNum;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public int getDistanceN() {
        return distanceN;
    }

    public void setDistanceN(int distanceN) {
        this.distanceN = distanceN;
    }

    public int getLikeState() {
        return likeState;
    }

    public void setLikeState(int likeState) {
        this.likeState = likeState;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    public String getLastMessageType() {
        return lastMessageType;
    }

    public void setLastMessageType(String lastMessageType) {
        this.lastMessageType = lastMessageType;
    }

    public String getLastReadTime() {
        return lastReadTime;
    }

    public void setLastReadTime(String lastReadTime) {
        this.lastReadTime = lastReadTime;
    }

    public ProfileItem getProfile() {
        return profile;
    }

    public void setProfile(ProfileItem profile) {
        this.profile = profile;
    }

    public List<UserLink> getUserLinks() {
        return userLinks;
    }

    public void setUserLinks(List<UserLink> userLinks) {
        this.userLinks = userLinks;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public void setPushEnabled(boolean pushEnabled) {
        this.pushEnabled = pushEnabled;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getTeamId() {
        return teamId;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes, so an instance of a subclass never equals a ConversationItem
        // with the same id, whereas Comment.equals uses instanceof.
        if (o == null || getClass() != o.getClass()) return false;

        ConversationItem that = (ConversationItem) o;
        // Only id counts: items with the same id but different messages or read state are equal,
        // and two items whose ids are both null are equal.
        if (id != null ? !id.equals(that.id) : that.id != null) return false;

        return true;
    }

    /**
     * Hash of id alone, 0 for null, matching equals; since id has a setter, changing it while the
     * item sits in a hash-based collection leaves it in the wrong bucket.
     */
    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public int compareTo(ConversationItem o) {
        // Compares o's lastUpdated to this one's, reversing the natural order so larger strings
        // sort first: with this "b" and o "a", "a".compareTo("b") is negative, placing this before
        // o. The comparison is lexicographic on the raw strings. If either side is null the result
        // is 0, and a result of 0 does not imply equals, which looks only at id.
        if (getLastUpdated() != null && o.getLastUpdated() != null)
            return o.getLastUpdated().compareTo(getLastUpdated());
        else return 0;
    }

    /**
     * Prints the stored fields rather than the getter forms, so lastMessage keeps its markup and a
     * null nickname prints as null; profile and userLinks print through their own toString.
     */
    @Override
    public String toString() {
        return "ConversationItem{" +
                "id='" + id + '\'' +
                ", lastMessageId='" + lastMessageId + '\'' +
                ", lastMessage='" + lastMessage + '\'' +
                ", TranslatedDescription='" + TranslatedDescription + '\'' +
                ", isTranslated=" + isTranslated +
                ", lastMessageText='" + lastMessageText + '\'' +
                ", lastMessageType='" + lastMessageType + '\'' +
                ", fromUserId='" + fromUserId + '\'' +
                ", fromUserPictureId='" + fromUserPictureId + '\'' +
                ", fromUserNickname='" + fromUserNickname + '\'' +
                ", countryCode='" + countryCode + '\'' +
                ", recordVer=" + recordVer +
                ", isRead=" + isRead +
                ", lastUpdated='" + lastUpdated + '\'' +
                ", startTime='" + startTime + '\'' +
                ", lastReadTime='" + lastReadTime + '\'' +
                ", unreadMessageNum=" + unreadMessageNum +
                ", distance='" + distance + '\'' +
                ", distanceN=" + distanceN +
                ", likeState=" + likeState +
                ", isFavorite=" + isFavorite +
                ", pushEnabled=" + pushEnabled +
                ", profile=" + profile +
                ", state=" + state +
                ", userLinks=" + userLinks +
                '}';
    }
}
