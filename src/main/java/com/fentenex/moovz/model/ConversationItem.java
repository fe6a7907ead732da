package com.fentenex.moovz.model;

import android.text.Html;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

public class ConversationItem implements Serializable, Comparable<ConversationItem>{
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
	/**
	 * distance is kept as a string and distanceN as an int, each read from its own key. Nothing
	 * here keeps the two in step.
	 */
	@SerializedName("distance")
	private String distance;
	@SerializedName("distance_n")
	private int distanceN;
	@SerializedName("heart_type")
	private int likeState;
    @SerializedName("is_favorite")
    private boolean isFavorite;
	private List<UserLink> userLinks;
	
	@SerializedName("send_push_notification")
	private boolean pushEnabled;
	@SerializedName("other_profile")
	private ProfileItem profile;

	@SerializedName("conversation_state")
	private int state;

	/**
	 * Default constructor.
	 */
	public ConversationItem() {
		super();
	}

	/**
	 * Constructor.
	 * @param id The conversation ID.
	 * @param lastMessageId The last message ID.
	 * @param lastMessage The last message content.
	 * @param fromUserId The sender user ID.
	 * @param fromUserPictureId The sender user picture ID/URL.
	 * @param fromUserNickname The sender user nick name.
	 * @param countryCode The sender country code.
	 * @param recordVer The conversation version.
	 * @param isRead If the conversation is read.
	 * @param lastUpdated The conversation last update date and time.
	 * @param startTime The conversation creation date and time.
	 */
	public ConversationItem(String id, String lastMessageId, String lastMessage, String fromUserId, String fromUserPictureId, String fromUserNickname, String countryCode, int recordVer, boolean isRead, String lastUpdated, String startTime) {
		// Leaves the unread count, distances, like state, favorite flag, links, push flag, profile
		// and state at their defaults of 0, false or null.
		super();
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
	 * Constructor.
	 * @param id The conversation ID.
	 * @param lastMessageId The last message ID.
	 * @param lastMessage The last message content.
	 * @param fromUserId The sender user ID.
	 * @param fromUserPictureId The sender user picture ID/URL.
	 * @param fromUserNickname The sender user nick name.
	 * @param countryCode The sender country code.
	 * @param recordVer The conversation version.
	 * @param isRead If the conversation is read.
	 * @param lastUpdated The conversation last update date and time.
	 * @param startTime The conversation creation date and time.
	 * @param unreadMessageNum The number of unread messages.
	 * @param distance The distance from current user position to the last message sender approximate position.
	 * @param likeState The like status between current user and the last message sender.
	 * @param isFavourite If the sender is in user's favorites.
	 * @param userLinks The user links.
	 */
	public ConversationItem(String id, String lastMessageId, String lastMessage, String fromUserId, String fromUserPictureId, String fromUserNickname, String countryCode, int recordVer, boolean isRead, String lastUpdated, String startTime, int unreadMessageNum, String distance, int likeState, boolean isFavourite, List<UserLink> userLinks) {
		// Leaves distanceN, lastMessageText, lastMessageType, lastReadTime, pushEnabled, profile
		// and state at their defaults. The parameter is spelled isFavourite but sets isFavorite.
		super();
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
		this.isFavorite = isFavourite;
		this.userLinks = userLinks;
	}

	/**
	 * Gets the conversation ID.
	 * @return The conversation ID.
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets the conversation ID.
	 * @param id The conversation ID.
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Gets the last message ID.
	 * @return The last message ID.
	 */
	public String getLastMessageId() {
		return lastMessageId;
	}

	/**
	 * Sets the last message ID.
	 * @param lastMessageId The last message ID.
	 */
	public void setLastMessageId(String lastMessageId) {
		this.lastMessageId = lastMessageId;
	}

	/**
	 * Gets the last message content.
	 * @return The last message content.
	 */
	public String getLastMessage() {
		// The stored value may hold HTML markup or entities, and this returns it as plain text. A
		// value passed to setLastMessage may therefore not come back unchanged: "a &amp; b" is
		// returned as "a & b". Null gives an empty string, never null.
		return (lastMessage != null) ? Html.fromHtml(lastMessage).toString() : "";
	}

	/**
	 * Sets the last message content.
	 * @param lastMessage The last message content.
	 */
	public void setLastMessage(String lastMessage) {
		this.lastMessage = lastMessage;
	}
	
	public boolean isTranslated() {
		return isTranslated;
	}

	public void setTranslated(boolean isTranslated) {
		this.isTranslated = isTranslated;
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

	/**
	 * Gets the sender user ID.
	 * @return The sender user ID.
	 */
	public String getFromUserId() {
		return fromUserId;
	}

	/**
	 * Sets the sender user ID.
	 * @param fromUserId The sender user ID.
	 */
	public void setFromUserId(String fromUserId) {
		this.fromUserId = fromUserId;
	}

	/**
	 * Gets the sender user picture ID/URL.
	 * @return The sender user picture ID/URL.
	 */
	public String getFromUserPictureId() {
		return fromUserPictureId;
	}

	/**
	 * Sets the sender user picture ID/URL.
	 * @param fromUserPictureId The sender user picture ID/URL.
	 */
	public void setFromUserPictureId(String fromUserPictureId) {
		this.fromUserPictureId = fromUserPictureId;
	}

	/**
	 * Gets the sender user nick name.
	 * @return The sender user nick name.
	 */
	public String getFromUserNickname() {
		// Null and empty both come back as "", so callers never get null here.
		return TextUtils.isEmpty(fromUserNickname) ? "" : fromUserNickname;
	}

	/**
	 * Sets the sender user nick name.
	 * @param fromUserNickname The sender user nick name.
	 */
	public void setFromUserNickname(String fromUserNickname) {
		this.fromUserNickname = fromUserNickname;
	}

	/**
	 * Gets the sender country code.
	 * @return The sender country code.
	 */
	public String getCountryCode() {
		return countryCode;
	}

	/**
	 * Gets the sender country code in lower case.
	 * @return The sender country code in lower case.
	 */
	public String getCountryCodeLower() {
		// Lower-cased with Locale.ROOT, so the result does not depend on the device's locale.
		// Null or empty gives "".
		return TextUtils.isEmpty(countryCode) ? "" : countryCode.toLowerCase(Locale.ROOT);
	}
	
	/**
	 * Sets the sender country code.
	 * @param countryCode The sender country code.
	 */
	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	/**
	 * Gets the conversation version.
	 * @return The conversation version.
	 */
	public int getRecordVer() {
		return recordVer;
	}

	/**
	 * Sets the conversation version.
	 * @param recordVer The conversation version.
	 */
	public void setRecordVer(int recordVer) {
		this.recordVer = recordVer;
	}

	/**
	 * Checks if the conversation is read.
	 * @return True if the conversation is read.
	 */
	public boolean isRead() {
		return isRead;
	}

	/**
	 * Sets the read status to the conversation.
	 * @param isRead True if the conversation is read.
	 */
	public void setRead(boolean isRead) {
		this.isRead = isRead;
	}

	/**
	 * Gets the conversation last update date and time.
	 * @return The conversation last update date and time.
	 */
	public String getLastUpdated() {
		return lastUpdated;
	}

	/**
	 * Sets the conversation last update date and time.
	 * @param lastUpdated The conversation last update date and time.
	 */
	public void setLastUpdated(String lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	/**
	 * Gets the conversation start time.
	 * @return The conversation start time.
	 */
	public String getStartTime() {
		return startTime;
	}

	/**
	 * Sets the conversation creation date and time.
	 * @param startTime The conversation creation date and time.
	 */
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	/**
	 * Gets the unread messages number.
	 * @return The unread messages number.
	 */
	public int getUnreadMessageNum() {
		return unreadMessageNum;
	}

	/**
	 * Sets the unread messages number.
	 * @param unreadMessageNum The unread messages number.
	 */
	public void setUnreadMessageNum(int unreadMessageNum) {
		this.unreadMessageNum = unreadMessageNum;
	}

	/**
	 * Gets the distance from current user position to the last message sender approximate position.
	 * @return The distance.
	 */
	public String getDistance() {
		return distance;
	}

	/**
	 * Sets the distance from current user position to the last message sender approximate position.
	 * @param distance The distance.
	 */
	public void setDistance(String distance) {
		this.distance = distance;
	}
	
	/**
	 * Gets the distance from current user position to the last message sender approximate position.
	 * @return The distance.
	 */
	public int getDistanceN() {
		return distanceN;
	}

	/**
	 * Sets the distance from current user position to the last message sender approximate position.
	 * @param distanceN The distance.
	 */
	public void setDistanceN(int distanceN) {
		this.distanceN = distanceN;
	}

	/**
	 * Gets the like status between current user and the last message sender.
	 * @return The like status.
	 */
	public int getLikeState() {
		return likeState;
	}

	/**
	 * Sets the like status between current user and the last message sender.
	 * @param likeState The like status.
	 */
	public void setLikeState(int likeState) {
		this.likeState = likeState;
	}

	/**
	 * Checks whether the user is in the favorites list or not.
	 * @return True if the user is in the favorites list.
	 */
	public boolean isFavorite() {
		return isFavorite;
	}

	/**
	 * Sets whether the user is in the favorites list or not.
	 * @param isFavourite Set to true if the user is in the favorites list.
	 */
	public void setFavorite(boolean isFavourite) {
		this.isFavorite = isFavourite;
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

	/**
	 * @return the userLinks
	 */
	public List<UserLink> getUserLinks() {
		return userLinks;
	}

	/**
	 * @param userLinks the userLinks to set
	 */
	public void setUserLinks(List<UserLink> userLinks) {
		this.userLinks = userLinks;
	}

	public boolean isPushEnabled() {
		return pushEnabled;
	}

	public void setPushEnabled(boolean pushEnabled) {
		this.pushEnabled = pushEnabled;
	}

	/**
	 * Gets the conversation state like joined, not joined, etc.
	 * @return The conversation state.
	 */
	public int getState() {
		return state;
	}

	/**
	 * Sets the conversation state like joined, not joined, etc.
	 * @param state The conversation state.
	 */
	public void setState(int state) {
		this.state = state;
	}

	/**
	 * Equality rests on id alone, and two items whose ids are both null count as equal. Because of
	 * the getClass() check, an instance of a subclass is never equal to an instance of this class.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if ((obj == null) || (getClass() != obj.getClass())) {
			return false;
		}

		boolean result = true;
		ConversationItem other = (ConversationItem) obj;

		if (id != null) {
			result = id.equals(other.id);
		} else if (other.id != null) {
			result = false;
		}

		return result;
	}

	/**
	 * Matches equals: the id's hash, or 0 when id is null.
	 */
	@Override
	public int hashCode() {
		return (id != null) ? id.hashCode() : 0;
	}

	/**
	 * Orders by lastUpdated descending, newest first, using plain string comparison. That is
	 * chronological only when every value shares one zero-padded, most-significant-first layout;
	 * without padding "9" sorts after "10". When either value is null the pair is reported as
	 * tied.
	 */
	@Override
	public int compareTo(ConversationItem another) {
		if ((this.getLastUpdated() != null) && (another.getLastUpdated() != null)) {
			return another.getLastUpdated().compareTo(this.getLastUpdated());
		}

		return 0;
	}

	@Override
	public String toString() {
		// Prints the raw lastMessage, before HTML decoding, and every field including the nested
		// profile.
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
