/*
 * Holds one user's profile as shown in lists. It is filled either by Gson from server JSON through
 * the @SerializedName keys, or by one of the constructors that copy the few shared fields (id,
 * nickname, picture, country) from other model objects. Identity rests on userId alone: equals and
 * hashCode ignore every other field, which is what lets Profiles drop duplicates and remove
 * entries by id. A few getters substitute defaults for missing text, so callers get "" for an
 * absent nickname and "US" for an absent country, while toString shows the raw stored values.
 */
package com.fentenex.moovz.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Locale;

/**
 * Serializable requires every field to be serializable; here they are all primitives, Strings or
 * an int array.
 */
public class ProfileItem implements Serializable {

    /**
     * Plain numbers compared against reasonType, which Gson fills from relevance_reason and the
     * bodyType/reasonType constructor sets directly; the text for a reason travels separately in
     * reasonText.
     */
    public static final int REASON_POPULAR_GLOBALY = 1;
    public static final int REASON_POPULAR_LOCALY = 2;
    public static final int REASON_POPULAR_REGIONAL = 3;
    public static final int REASON_ACTIVE_POSTS = 4;
    public static final int REASON_VIP = 5;
    public static final int REASON_FACEBOOK_FRIEND = 6;
    public static final int REASON_PROMOTED_USER = 7;
    public static final int REASON_NEW_USER = 8;
    public static final int REASON_FOLLOWOFFOLLOW_USER = 9;

    /**
     * Fixed stream id for Java serialization; changing it makes previously serialized instances
     * fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = -2679182269483795987L;

    /**
     * Gson reads the id from either user_id or public_user_id and always writes user_id; if one
     * JSON object carries both keys, the one that comes last wins. This is the only field equals
     * and hashCode look at.
     */
    @SerializedName(value = "user_id", alternate = {"public_user_id"})
    private String userId;

    @SerializedName("nick_name")
    private String nickname;

    @SerializedName("picture_id")
    private String pictureId;

    /**
     * Read as short numbers; a missing key leaves each status at 0.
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
     * Filled from online_timestamp and kept as the server's text; nothing here parses it.
     */
    @SerializedName("online_timestamp")
    private String lastSeen;

    /**
     * Profiles.getLastProfileView reads this from the last entry of its list.
     */
    @SerializedName("time_visited_profile")
    private String lastProfileView;

    @SerializedName("height")
    private int height;

    @SerializedName("body_type")
    private int bodyType;

    /**
     * The text form and distanceN come from separate keys; nothing here keeps the two in
     * agreement.
     */
    @SerializedName("distance")
    private String distance;

    @SerializedName("distance_n")
    private int distanceN;

    /**
     * May be null when the key is absent; getBadges and setBadges hand over the same array object,
     * not a copy.
     */
    @SerializedName("badges")
    private int badges[];

    @SerializedName("followings_n")
    private int following;

    @SerializedName("followers_n")
    private int followers;

    @SerializedName("posts_count")
    private int posts;

    /**
     * Compared against the REASON_ constants; reasonText is not derived from it.
     */
    @SerializedName("relevance_reason")
    private int reasonType;

    @SerializedName("is_top_following")
    private boolean isTopFollowing;

    @SerializedName("relevance_reason_text")
    private String reasonText;

    private boolean checked;

    /**
     * Gson uses this no-arg constructor when present, so any key missing from the JSON leaves its
     * field at null, 0 or false.
     */
    public ProfileItem() {
    }

    /**
     * Copies only id, name, picture and country. A null feedItem gives an item with a null userId,
     * which equals any other item whose userId is null.
     */
    public ProfileItem(FeedItem feedItem) {
        if (feedItem != null) {
            this.userId = feedItem.getUserId();
            this.nickname = feedItem.getUserName();
            this.pictureId = feedItem.getPictureId();
            this.countryCode = feedItem.getCountryCode();
        }
    }

    /**
     * Same four fields as the FeedItem form, taken from the conversation's sender; a null argument
     * is also tolerated.
     */
    public ProfileItem(ConversationItem convItem) {
        if (convItem != null) {
            userId = convItem.getFromUserId();
            nickname = convItem.getFromUserNickname();
            pictureId = convItem.getFromUserPictureId();
            countryCode = convItem.getCountryCode();
        }
    }

    /**
     * Has no null guard, so notItem must be non-null. Country is not copied, so getCountryCode
     * falls back to US.
     */
    public ProfileItem(NotificationItem notItem) {
        this.userId = notItem.getUserId();
        this.nickname = notItem.getUserName();
        this.pictureId = notItem.getPictureId();
    }

    /**
     * Builds the profile of one user inside an aggregated notification: position picks the same
     * index from the id, name and picture lists, so those lists must line up and each must hold an
     * element at that index.
     */
    public ProfileItem(NotificationItem notItem, int position) {
        this.userId = notItem.getAggregatedUserIds().get(position);
        this.nickname = notItem.getAggregatedUserNames().get(position);
        this.pictureId = notItem.getAggregatePictureIds().get(position);
    }

    /**
     * Like the Like and ProfileExtended forms, this copies id, name, picture and country and needs
     * a non-null argument.
     */
    public ProfileItem(Comment comment) {
        this.userId = comment.getUserId();
        this.nickname = comment.getUserName();
        this.pictureId = comment.getPictureId();
        this.countryCode = comment.getCountryCode();
    }

    public ProfileItem(Like like) {
        this.userId = like.getUserId();
        this.nickname = like.getUserName();
        this.pictureId = like.getPictureId();
        this.countryCode = like.getCountryCode();
    }

    public ProfileItem(ProfileExtended profile) {
        this.userId = profile.getUserId();
        this.nickname = profile.getNickname();
        this.pictureId = profile.getPictureId();
        countryCode = profile.getCountryCode();
    }

    /**
     * The only source-object constructor that also copies the city.
     */
    public ProfileItem(SearchResult result) {
        this.userId = result.getId();
        this.nickname = result.getName();
        this.pictureId = result.getImageId();
        this.countryCode = result.getCountry();
        this.cityName = result.getCity();
    }

    /**
     * Sets every field except isFavorite, lastProfileView, distanceN, posts, isTopFollowing,
     * reasonText and checked, which keep their defaults. badges is stored as given, not copied.
     */
    public ProfileItem(String userId, String nickname, String pictureId, short onlineStatus,
                       short mobileStatus, short webcamStatus, int age, String cityName,
                       String countryCode, boolean isBlocked, boolean isVerified,
                       boolean isInfluencer, boolean hasMedia, boolean blockedME,
                       String lastSeen, int height, int bodyType, String distance,
                       int following, int followers, int reasonType, int[] badges) {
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

    /**
     * Builds a placeholder whose id is derived from bodyType, so bodyType 3 gives userId
     * explanationId3. Two placeholders with the same bodyType compare equal whatever their
     * reasonType, so a Profiles list keeps only one of them.
     */
    public ProfileItem(int bodyType, int reasonType) {
        this.userId = "explanationId" + bodyType;
        this.bodyType = bodyType;
        this.reasonType = reasonType;
    }

    public ProfileItem(String userId) {
        this.userId = userId;
    }

    public ProfileItem(String userId, String pictureId, String nickname) {
        this.userId = userId;
        this.pictureId = pictureId;
        this.nickname = nickname;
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
     * Never returns null: TextUtils.isEmpty treats both null and "" as empty, so callers get ""
     * for either.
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
     * Returns a stored code unchanged, without case conversion; only null or "" become US.
     */
    public String getCountryCode() {
        return TextUtils.isEmpty(countryCode) ? "US" : countryCode;
    }

    /**
     * Falls back to "us". Otherwise the code is lowercased with Locale.ROOT.
     */
    public String getCountryCodeLower() {
        return TextUtils.isEmpty(countryCode) ? "us"
                : countryCode.toLowerCase(Locale.ROOT);
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public boolean isBlocked() {
        return isBlocked;
    }

    public void setBlocked(boolean isBlocked) {
        this.isBlocked = isBlocked;
    }

    public boolean isVerified() {
        return isVerified;
    }

    public void setVerified(boolean isVerified) {
        this.isVerified = isVerified;
    }

    public void setInfluencer(boolean isInfluencer) {
        this.isInfluencer = isInfluencer;
    }

    public boolean isInfluencer() {
        return isInfluencer;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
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

    /**
     * Returns the stored array itself, so changes made by the caller alter this item; it may be
     * null.
     */
    public int[] getBadges() {
        return badges;
    }

    public void setBadges(int[] badges) {
        this.badges = badges;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean isChecked) {
        this.checked = isChecked;
    }

    public boolean isTopFollowing() {
        return isTopFollowing;
    }

    public void setTopFollowing(boolean topFollowing) {
        isTopFollowing = topFollowing;
    }

    /**
     * Hashes only userId, matching equals. A null id gives 31 * 1 + 0 = 31; any other id gives 31
     * plus its String hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((userId == null) ? 0 : userId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ProfileItem other = (ProfileItem) obj;
        if (userId == null) {
            if (other.getUserId() != null) {
                return false;
            }
        } else if (!userId.equals(other.getUserId())) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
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
                ", checked=" + checked +
                '}';
    }
}
