/*
 * Holds a user's full profile as Gson reads it from the server's JSON, accepting either of two
 * keys for several fields, and writes the editable numbers back under the profile update's keys.
 * The two partial constructors fill only what a list row or a post already knows, so a screen can
 * show something before the full profile replaces it. A few setters let screens change follow,
 * block, favorite and orientation state in place. Language turns the numbers stored in the
 * languages field into shown names.
 */
package com.fentenex.moovz.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Locale;

/**
 * The full profile of a user, as shown on the profile screen and sent back when the user edits it.
 * The editable numbers use the keys the profile update sends (int_value1 height, int_value2
 * orientation, int_value3 relationship, int_value7 education, int_value8 ethnicity, int_value9
 * body type, int_value10 gender, multi_value_big1 the comma separated Language values). A
 * negative orientation or gender means not set.
 */
public class ProfileExtended implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Either key fills userId. If a reply carries both, Gson keeps the value it reads last.
     */
    @SerializedName(value = "user_id", alternate = {"public_user_id"})
    private String userId;
    @SerializedName("nick_name")
    private String nickname;
    @SerializedName("picture_id")
    private String pictureId;
    @SerializedName("age")
    private int age;
    @SerializedName("about")
    private String about;
    @SerializedName("birthdate")
    private String birthdayDate;
    @SerializedName("country")
    private String countryCode;
    @SerializedName("city_id")
    private String cityId;
    @SerializedName("city")
    private String cityName;
    @SerializedName("distance")
    private String distance;
    /**
     * Read from "int_value1" or "height", but Gson always writes "int_value1", the key the profile
     * update expects. The same holds for orientation, body type and gender.
     */
    @SerializedName(value = "int_value1", alternate = {"height"})
    private int height;
    /**
     * The -1 survives a reply without this key only because the class has a no-argument
     * constructor that Gson can call, so field initializers run. Without that constructor the
     * field would come back as 0, which is a real orientation value, not "not set".
     */
    @SerializedName(value = "int_value2", alternate = {"orientation"})
    private int orientation = -1;
    @SerializedName("int_value3")
    private int relationship;
    @SerializedName("int_value7")
    private int education;
    @SerializedName("int_value8")
    private int ethnicity;
    @SerializedName(value = "int_value9", alternate = {"body_type"})
    private int bodyType;
    /**
     * Same as orientation: -1 means not set, and it relies on the no-argument constructor.
     */
    @SerializedName(value = "int_value10", alternate = {"gender"})
    private int gender = -1;
    /**
     * Comma-separated Language values, e.g. "1,8" for English and Hebrew, each looked up with
     * Language.getName.
     */
    @SerializedName("multi_value_big1")
    private String languages;
    @SerializedName("is_trans")
    private boolean isTrans;
    @SerializedName("register_date")
    private String joinedDate;
    @SerializedName("online_timestamp")
    private String lastSeen;
    @SerializedName("last_update")
    private String lastUpdate;
    @SerializedName("online_status")
    private int onlineStatus;
    @SerializedName("mobile_status")
    private int mobileStatus;
    @SerializedName("followers_n")
    private int followersCount;
    @SerializedName("followings_n")
    private int followingCount;
    @SerializedName("posts_count")
    private int postCount;
    /**
     * Null when the reply has no "badges" key, so callers check before reading its length.
     */
    @SerializedName("badges")
    private int[] badges;
    @SerializedName("albums")
    private Albums albums;
    @SerializedName("is_blocked")
    private boolean isBlocked;
    @SerializedName("is_favorite")
    private boolean isFavorite;
    @SerializedName("is_verified")
    private boolean isVerified;
    @SerializedName("is_influencer")
    private boolean isInfluencer;

    public ProfileExtended() {
    }

    /**
     * What a list row knows about the user, shown until the full profile arrives.
     */
    public ProfileExtended(ProfileItem profileItem) {
        // Fields not copied here keep their defaults: about and birthdate are null, the counts are
        // 0, and orientation and gender stay -1 (not set).
        this.userId = profileItem.getUserId();
        this.nickname = profileItem.getNickname();
        this.pictureId = profileItem.getPictureId();
        this.countryCode = profileItem.getCountryCode();
        this.cityName = profileItem.getCityName();
        this.age = profileItem.getAge();
        this.distance = profileItem.getDistance();
        this.isBlocked = profileItem.isBlocked();
        this.isFavorite = profileItem.isFavorite();
        this.isVerified = profileItem.isVerified();
        this.isInfluencer = profileItem.isInfluencer();
    }

    /**
     * The author of a post, shown until the full profile arrives.
     */
    public ProfileExtended(FeedItem feedItem) {
        // A post knows less than a list row: age, distance, city and the blocked flag stay at
        // their defaults (0, null, null and false).
        this.userId = feedItem.getUserId();
        this.nickname = feedItem.getUserName();
        this.pictureId = feedItem.getPictureId();
        this.countryCode = feedItem.getCountryCode();
        this.isFavorite = feedItem.isFavorite();
        this.isVerified = feedItem.isVerified();
        this.isInfluencer = feedItem.isInfluencer();
    }

    public String getUserId() {
        return userId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getPictureId() {
        return pictureId;
    }

    public int getAge() {
        return age;
    }

    public String getAbout() {
        return about;
    }

    public String getBirthdayDate() {
        return birthdayDate;
    }

    public String getCountryCode() {
        return countryCode;
    }

    /**
     * The lower case country code, the name of its flag drawable; "us" when there is none.
     */
    public String getCountryCodeLower() {
        // Locale.ROOT keeps the result the same on every device; a Turkish locale would lower "IT"
        // to "ıt" and miss the drawable. E.g. "US" becomes "us", and null or "" falls back to
        // "us".
        return TextUtils.isEmpty(countryCode) ? "us" : countryCode.toLowerCase(Locale.ROOT);
    }

    public String getCityId() {
        return cityId;
    }

    public String getCityName() {
        return cityName;
    }

    public String getDistance() {
        return distance;
    }

    public int getHeight() {
        return height;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getRelationship() {
        return relationship;
    }

    public int getEducation() {
        return education;
    }

    public int getEthnicity() {
        return ethnicity;
    }

    public int getBodyType() {
        return bodyType;
    }

    public int getGender() {
        return gender;
    }

    public String getLanguages() {
        return languages;
    }

    public boolean isTrans() {
        return isTrans;
    }

    public String getJoinedDate() {
        return joinedDate;
    }

    public String getLastSeen() {
        return lastSeen;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public int getOnlineStatus() {
        return onlineStatus;
    }

    public int getMobileStatus() {
        return mobileStatus;
    }

    public int getFollowersCount() {
        return followersCount;
    }

    public void setFollowersCount(int followersCount) {
        this.followersCount = followersCount;
    }

    public int getFollowingCount() {
        return followingCount;
    }

    public int getPostCount() {
        return postCount;
    }

    public int[] getBadges() {
        return badges;
    }

    public Albums getAlbums() {
        return albums;
    }

    public boolean isBlocked() {
        return isBlocked;
    }

    public void setBlocked(boolean blocked) {
        isBlocked = blocked;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    public boolean isVerified() {
        return isVerified;
    }

    public boolean isInfluencer() {
        return isInfluencer;
    }

    /**
     * The languages a user can say they speak. The value is what the profile stores.
     */
    public enum Language {
        /**
         * getName matches on value, not on position, so reordering these constants is harmless.
         * Changing a number changes what already stored profiles mean.
         */
        English(1, "English"),
        Spanish(2, "Español"),
        French(3, "Français"),
        German(4, "Deutsch"),
        Italian(5, "Italiano"),
        Portuguese(6, "Português"),
        Russian(7, "Русский"),
        Hebrew(8, "עברית"),
        Arabic(9, "العربية"),
        Dutch(10, "Nederlands"),
        Polish(11, "Polski"),
        Turkish(12, "Türkçe"),
        Greek(13, "Ελληνικά"),
        Swedish(14, "Svenska"),
        Chinese(15, "中文"),
        Japanese(16, "日本語"),
        Korean(17, "한국어"),
        Hindi(18, "हिन्दी");

        private final int value;
        private final String displayName;

        Language(int value, String displayName) {
            this.value = value;
            this.displayName = displayName;
        }

        public int getValue() {
            return value;
        }

        /**
         * The shown name of the language with this value, or "" for an unknown value.
         */
        public static String getName(Integer value) {
            // A linear scan of the constants. getName(8) returns "עברית", while getName(0) or
            // getName(19) finds nothing and falls through to "".
            for (Language language : values()) {
                // The null check comes first because comparing with an int unboxes value, and a
                // null Integer would throw a NullPointerException. A null value therefore yields
                // "".
                if (value != null && language.value == value) {
                    return language.displayName;
                }
            }
            return "";
        }
    }
}
