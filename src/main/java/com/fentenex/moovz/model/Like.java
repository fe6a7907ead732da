/*
 * Holds one liker or sharer of a post, filled by Gson from the server's keys or built with the
 * five-argument constructor; the no-argument one leaves every field null for the setters.
 */
package com.fentenex.moovz.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Locale;

/**
 * A user who liked or shared a post.
 */
public class Like implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("username")
    private String userName;
    @SerializedName("user_id")
    private String userId;
    @SerializedName("picture_id")
    private String pictureId;
    @SerializedName("country_code")
    private String countryCode;
    @SerializedName("city")
    private String city;

    public Like() {
    }

    /**
     * The user name comes before the user id and both are Strings, so swapped arguments compile
     * without warning.
     */
    public Like(String userName, String userId, String pictureId, String countryCode, String city) {
        this.userName = userName;
        this.userId = userId;
        this.pictureId = pictureId;
        this.countryCode = countryCode;
        this.city = city;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPictureId() {
        return pictureId;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * The country code in lower case, the name of its flag drawable; "" when there is none.
     */
    public String getCountryCodeLower() {
        // Locale.ROOT keeps the lower-casing independent of the device language, e.g. "IT" always
        // becomes "it", never a dotless i as a Turkish default locale would give.
        return countryCode == null ? "" : countryCode.toLowerCase(Locale.ROOT);
    }

    public String getCity() {
        return city;
    }
}
