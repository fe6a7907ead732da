/*
 * Holds one user's profile summary, either filled from JSON through Gson's @SerializedName mapping
 * or built from another model object (feed item, conversation, notification, comment, extended
 * profile or search result) that supplies only id, name, picture and a few location or team
 * fields. Identity is the user id alone: equals and hashCode ignore every other field, so lists
 * and sets treat two items with the same id as one, and Profiles relies on this to drop repeats.
 * One constructor builds label entries instead of real users, giving them a prefixed id and a
 * reason code. The nickname and country getters turn null into an empty string.
 */
package com.fentenex.core.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Locale;

@SuppressWarnings("unused")
public class ProfileItem implements Serializable {

    /**
     * Fixed stream version id; Java serialization of stored or passed instances stays compatible
     * across builds only while this value is unchanged.
     */
    private static final long serialVersionUID = -2_679_182_269_483_795_987L;

    /**
     * Codes for reasonType, which is read from relevance_reason; the numbers matter, not
     * declaration order, since TOPACTIVE is 14 and TEAMS 15. A reason of 0 (REASON_LABEL) is
     * skipped by Profiles.addSuggestedLabels and is the reason type every inserted label carries.
     */
    public static final int REASON_LABEL = 0;
    public static final int REASON_TOPACTIVE = 14;
    public static final int REASON_POPULAR_GLOBALY = 1;
    public static final int REASON_POPULAR_LOCALY = 2;
    public static final int REASON_POPULAR_REGIONAL = 3;
    public static final int REASON_ACTIVE_POSTS = 4;
    public static final int REASON_VIP = 5;
    public static final int REASON_FACEBOOK_FRIEND = 6;
    public static final int REASON_PROMOTED_USER = 7;
    public static final int REASON_NEW_USER = 8;
    public static final int REASON_FOLLOWOFFOLLOW_USER = 9;
    public static final int REASON_PLAYER = 10;
    public static final int REASON_STAFFMEMBER = 11;
    public static final int REASON_INFLUENCER = 12;
    public static final int REASON_VERIFIED = 13;
    public static final int REASON_TEAMS = 15;

    /**
     * Gson fills this from either user_id or public_user_id, whichever the payload has. As the
     * sole input to equals and hashCode, changing it on an item already held in a hashed set
     * breaks lookups for that item.
     */
    @SerializedName(value = "user_id", alternate = {"public_user_id"})
    private String userId;
    @SerializedName("nick_name")
    private String nickname;
    @SerializedName("picture_id")
    private String pictureId;
    /**
     * The three status fields are shorts read straight from JSON numbers; this class gives their
     * values no meaning.
     */
    @SerializedName("online_status")
    private short onlineStatus;
    @SerializedName("mobile_status")
    private short mobileStatus;
    @SerializedName("webcam_status")
    private short webcamStatus;
    @SerializedName("age")
    private int age;
    @SerializedName("city")
    private String cityName;
    @SerializedName("country")
    private String countryCode;
    @SerializedName("is_blocked")
    private boolean isBlocked;
    @SerializedName("is_verified")
    private boolean isVerified;
    @SerializedName("is_influencer")
    private boolean isInfluencer;
    @SerializedName("is_favorite")
    private boolean isFavorite;
    @SerializedName("has_media")
    private boolean hasMedia;
    @SerializedName("blocked_me")
    private boolean blockedME;

    /**
     * Both timestamps stay as the raw JSON strings and nothing here parses them;
     * Profiles.getLastProfileView reads lastProfileView from the last item of a page.
     */
    @SerializedName("online_timestamp")
    private String lastSeen;
    @SerializedName("time_visited_profile")
    private String lastProfileView;
    @SerializedName("height")
    private int height;
    @SerializedName("body_type")
    private int bodyType;
    /**
     * distance is the text form and distanceN a separate number; each is set on its own and
     * nothing keeps them in step.
     */
    @SerializedName("distance")
    private String distance;
    @SerializedName("distance_n")
    private int distanceN;
    /**
     * May stay null when the key is absent; toString then prints "null" through Arrays.toString.
     */
    @SerializedName("badges")
    private int[] badges;

    @SerializedName("followings_n")
    private int following;
    @SerializedName("followers_n")
    private int followers;
    @SerializedName("posts_count")
    private int posts;

    /**
     * reasonType drives the labels that Profiles.addSuggestedLabels inserts, while reasonText is
     * the server's own wording and is not used there.
     */
    @SerializedName("relevance_reason")
    private int reasonType;
    @SerializedName("is_top_following")
    private boolean isTopFollowing;
    @SerializedName("relevance_reason_text")
    private String reasonText;
    @SerializedName("team_id")
    private String teamId;

    /**
     * Held as a long so any JSON number fits, but the getter and setter expose it as an int.
     */
    @SerializedName("user_stream_id")
    private long agoraId;
    @SerializedName("feed_id")
    private String feedId;
    @SerializedName("type")
    private int type;
    private boolean checked;

    public ProfileItem() {
    }

    /**
     * Each converting constructor copies only the fields its source offers; a null source leaves a
     * bare item whose userId is null, which equals any other item with a null userId.
     */
    public ProfileItem(FeedItem feedItem) {
        if (feedItem != null) {
            userId = feedItem.getUserId();
            nickname = feedItem.getUserName();
            pictureId = feedItem.getPictureId();
            countryCode = feedItem.getCountryCode();
            teamId = feedItem.getTeamId();
        }
    }

    /**
     * Takes the sender side of the conversation, the from-user fields.
     */
    public ProfileItem(ConversationItem conversationItem) {
        if (conversationItem != null) {
            userId = conversationItem.getFromUserId();
            nickname = conversationItem.getFromUserNickname();
            pictureId = conversationItem.getFromUserPictureId();
            countryCode = conversationItem.getCountryCode();
        }
    }

    /**
     * Copies the notification's single user; aggregated users need the index constructor below.
     */
    public ProfileItem(NotificationItem item) {
        if (item != null) {
            userId = item.getUserId();
            nickname = item.getUserName();
            pictureId = item.getPictureId();
            teamId = item.getTeamId();
        }
    }

    /**
     * Picks the index-th user from the notification's three aggregated lists, read as parallel, so
     * the id, name and picture at one index must belong to the same user. The index must be valid
     * in all three lists, or List.get throws IndexOutOfBoundsException. No country or team is
     * copied.
     */
    public ProfileItem(NotificationItem item, int index) {
        if (item != null) {
            userId = item.getAggregatedUserIds().get(index);
            nickname = item.getAggregatedUserNames().get(index);
            pictureId = item.getAggregatePictureIds().get(index);
        }
    }

    public ProfileItem(Comment comment) {
        if (comment != null) {
            userId = comment.getUserId();
            nickname = comment.getUserName();
            pictureId = comment.getPictureId();
            countryCode = comment.getCountryCode();
            teamId = comment.getTeamId();
        }
    }

    public ProfileItem(ProfileExtended profileExtended) {
        if (profileExtended != null) {
            userId = profileExtended.getUserId();
            nickname = profileExtended.getNickname();
            pictureId = profileExtended.getPictureId();
            countryCode = profileExtended.getCountryCode();
            teamId = profileExtended.getTeamId();
        }
    }

    /**
     * Search results name their fields differently (id, name, imageId, country), and only this
     * converting constructor also fills cityName.
     */
    public ProfileItem(SearchResult searchResult) {
        if (searchResult != null) {
            userId = searchResult.getId();
            nickname = searchResult.getName();
            pictureId = searchResult.getImageId();
            countryCode = searchResult.getCountry();
            cityName = searchResult.getCity();
        }
    }

    /**
     * Takes nickname before userId, while the four-string constructor below takes userId first and
     * pictureId before nickname, so each call must match its own signature.
     */
    public ProfileItem(String nickname, String userId, String pictureId, String countryCode, String cityName) {
        this.nickname = nickname;
        this.userId = userId;
        this.pictureId = pictureId;
        this.countryCode = countryCode;
        this.cityName = cityName;
    }

    /**
     * Sets every JSON-backed field except favorite, profile view time, distanceN, posts,
     * top-following, reason text, team, agora id, feed id and type, which keep their defaults
     * until set. The badges array is stored by reference.
     */
    public ProfileItem(String userId, String nickname, String pictureId, short onlineStatus, short mobileStatus,
                       short webcamStatus, int age, String cityName, String countryCode, boolean isBlocked,
                       boolean isVerified, boolean isInfluencer, boolean hasMedia, boolean blockedME, String lastSeen,
                       int height, int bodyType, String distance, int following, int followers, int reasonType,
                       int[] badges) {
        this.userId = userId;
        this.nickname = nickname;
        this.pictureId = pictureId;
        this.onlineStatus = onlineStatus;
        this.mobileStatus = mobileStatus;
        this.webcamStatus = webcamStatus;
        this.age = age;
        this.cityName = cityName;
        this.countryCode = countryCode;
        this.isBlocked = isBlocked;
        this.isVerified = isVerified;
        this.isInfluencer = isInfluencer;
        this.hasMedia = hasMedia;
        this.blockedME = blockedME;
        this.lastSeen = lastSeen;
        this.height = height;
        this.bodyType = bodyType;
        this.distance = distance;
        this.following = following;
        this.followers = followers;
        this.reasonType = reasonType;
        this.badges = badges;
    }

    public ProfileItem(String userId, String pictureId, String nickname, String teamId) {
        this.userId = userId;
        this.pictureId = pictureId;
        this.nickname = nickname;
        this.teamId = teamId;
    }

    /**
     * Profiles.addSuggestedLabels calls this as new ProfileItem(reason, 0): the reason code goes
     * into bodyType and the id suffix, so reason 5 gives id explanationId5, while reasonType stays
     * 0 and the label is never read as a profile with a reason. Two labels for the same code are
     * equal.
     */
    public ProfileItem(int bodyType, int reasonType) {
        // label entries are recognised by this user id prefix
        this.userId = "explanationId" + bodyType;
        this.bodyType = bodyType;
        this.reasonType = reasonType;
    }

    public ProfileItem(String userId) {
        this.userId = userId;
    }

    public void setLastSeen(String lastSeen) {
        this.lastSeen = lastSeen;
    }

    public String getLastSeen() {
        return lastSeen;
    }

    public String getLastProfileView() {
        return lastProfileView;
    }

    public void setLastProfileView(String lastProfileView) {
        this.lastProfileView = lastProfileView;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Never returns null: a null or empty name comes back as "", so callers need no check.
     */
    public String getNickname() {
        return TextUtils.isEmpty(nickname) ? "" : nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getPictureId() {
        return pictureId;
    }

    public void setPictureId(String pictureId) {
        this.pictureId = pictureId;
    }

    public short getOnlineStatus() {
        return onlineStatus;
    }

    public void setOnlineStatus(short onlineStatus) {
        this.onlineStatus = onlineStatus;
    }

    public short getMobileStatus() {
        return mobileStatus;
    }

    public void setMobileStatus(short mobileStatus) {
        this.mobileStatus = mobileStatus;
    }

    public short getWebcamStatus() {
        return webcamStatus;
    }

    public void setWebcamStatus(short webcamStatus) {
        this.webcamStatus = webcamStatus;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    /**
     * Turns null into "" and passes an empty string through, so the result is never null.
     */
    public String getCountryCode() {
        return countryCode == null ? "" : countryCode;
    }

    /**
     * Lowercased with Locale.ROOT, so the result does not vary by locale. A null or empty
     * code gives "".
     */
    public String getCountryCodeLower() {
        if (TextUtils.isEmpty(countryCode)) {
            return "";
        } else {
            return countryCode.toLowerCase(Locale.ROOT);
        }
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public boolean isBlocked() {
        return isBlocked;
    }

    public void setBlocked(boolean blocked) {
        isBlocked = blocked;
    }

    public boolean isVerified() {
        return isVerified;
    }

    public void setVerified(boolean verified) {
        isVerified = verified;
    }

    public void setInfluencer(boolean influencer) {
        isInfluencer = influencer;
    }

    public boolean isInfluencer() {
        return isInfluencer;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    public boolean isHasMedia() {
        return hasMedia;
    }

    public void setHasMedia(boolean hasMedia) {
        this.hasMedia = hasMedia;
    }

    public boolean isBlockedME() {
        return blockedME;
    }

    public void setBlockedME(boolean blockedME) {
        this.blockedME = blockedME;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getBodyType() {
        return bodyType;
    }

    public void setBodyType(int bodyType) {
        this.bodyType = bodyType;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getDistance() {
        return distance;
    }

    public int getDistanceN() {
        return distanceN;
    }

    public void setDistanceN(int distanceN) {
        this.distanceN = distanceN;
    }

    public int getFollowing() {
        return following;
    }

    public void setFollowing(int following) {
        this.following = following;
    }

    public int getFollowers() {
        return followers;
    }

    public void setFollowers(int followers) {
        this.followers = followers;
    }

    public int getPosts() {
        return posts;
    }

    public void setPosts(int posts) {
        this.posts = posts;
    }

    public int getReasonType() {
        return reasonType;
    }

    public void setReasonType(int reasonType) {
        this.reasonType = reasonType;
    }

    public String getReasonText() {
        return reasonText;
    }

    public void setReasonText(String reasonText) {
        this.reasonText = reasonText;
    }

    public int[] getBadges() {
        return badges;
    }

    public void setBadges(int[] badges) {
        this.badges = badges;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isTopFollowing() {
        return isTopFollowing;
    }

    public void setTopFollowing(boolean topFollowing) {
        isTopFollowing = topFollowing;
    }

    public String getTeamId() {
        return teamId;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Narrows the stored long through toIntExact; a value within int range comes back unchanged,
     * for example 123456 stays 123456.
     */
    public int getAgoraId() {
        long v = agoraId;
        return toIntExact(v);
    }

    /**
     * The int widens to the long field without loss.
     */
    public void setAgoraId(int agoraId) {
        this.agoraId = agoraId;
    }

    public String getFeedId() {
        return feedId;
    }

    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    private int toIntExact(long value) {
        int result = (int) value;
        if (result != value) {
            return new Long(value).intValue();
        }
        return result;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((userId == null) ? 0 : userId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ProfileItem other = (ProfileItem) obj;
        if (userId == null) {
            return other.getUserId() == null;
        } else return userId.equals(other.getUserId());
    }

    @Override
    public String toString() {
        // Prints every field, with nulls shown as "null" and badges listed through Arrays.toString
        // so the contents appear rather than the array identity.
        return "ProfileItem{" +
                "userId='" + userId + '\'' +
                ", nickname='" + nickname + '\'' +
                ", pictureId='" + pictureId + '\'' +
                ", onlineStatus=" + onlineStatus +
                ", mobileStatus=" + mobileStatus +
                ", webcamStatus=" + webcamStatus +
                ", age=" + age +
                ", cityName='" + cityName + '\'' +
                ", countryCode='" + countryCode + '\'' +
                ", isBlocked=" + isBlocked +
                ", isVerified=" + isVerified +
                ", isInfluencer=" + isInfluencer +
                ", isFavorite=" + isFavorite +
                ", hasMedia=" + hasMedia +
                ", blockedME=" + blockedME +
                ", lastSeen='" + lastSeen + '\'' +
                ", lastProfileView='" + lastProfileView + '\'' +
                ", height=" + height +
                ", bodyType=" + bodyType +
                ", distance='" + distance + '\'' +
                ", distanceN=" + distanceN +
                ", badges=" + Arrays.toString(badges) +
                ", following=" + following +
                ", followers=" + followers +
                ", posts=" + posts +
                ", reasonType=" + reasonType +
                ", isTopFollowing=" + isTopFollowing +
                ", reasonText='" + reasonText + '\'' +
                ", teamId='" + teamId + '\'' +
                ", agoraId=" + agoraId +
                ", feedId='" + feedId + '\'' +
                ", type=" + type +
                ", checked=" + checked +
                '}';
    }
}
