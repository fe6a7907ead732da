/*
 * Carries a user's profile both ways: Gson fills it from profile replies and writes it back when
 * the user edits their own. The two-argument constructor builds a label row rather than a real
 * user, marked by a made-up user id. equals and hashCode look only at the user id, so a profile
 * and a newer copy of it count as the same entry in lists and sets.
 */
package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The full profile of a user, as shown on the profile screen and sent back when the user edits it.
 * Entries whose user id starts with "explanationId" are list labels made by ProfileExtendedList.
 * Two profiles are equal when their user ids match.
 */
public class ProfileExtended implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Either key is accepted on read; if both appear, Gson keeps whichever comes last in the JSON.
     * On write only "user_id" is used.
     */
    @SerializedName(value = "user_id", alternate = {"public_user_id"})
    private String userId;
    @SerializedName("nick_name")
    private String nickname;
    @SerializedName("picture_id")
    private String pictureId;
    @SerializedName(value = "email", alternate = {"email_text"})
    private String email;
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;
    @SerializedName("country")
    private String countryCode;
    @SerializedName("state")
    private String state;
    @SerializedName("city_id")
    private String cityId;
    @SerializedName("team_id")
    private String teamId;
    @SerializedName("birthdate")
    private String birthdayDate;
    @SerializedName("about")
    private String about;
    /**
     * These four are int codes, and a missing key leaves each at 0; label rows also keep gender
     * and height at 0.
     */
    @SerializedName("gender")
    private int gender;
    @SerializedName("height")
    private int height;
    @SerializedName("body_type")
    private int bodyType;
    @SerializedName("relevance_reason")
    private int relevanceReasonType;

    public ProfileExtended() {
    }

    /**
     * A label entry: its user id is "explanationId" + bodyType.
     */
    public ProfileExtended(int bodyType, int relevanceReasonType) {
        // For example, bodyType 2 gives the user id "explanationId2". Two labels built with the
        // same bodyType are therefore equal, whatever their relevanceReasonType.
        this.userId = "explanationId" + bodyType;
        this.bodyType = bodyType;
        this.relevanceReasonType = relevanceReasonType;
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

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getState() {
        return state;
    }

    public String getCityId() {
        return cityId;
    }

    public String getTeamId() {
        return teamId;
    }

    public String getBirthdayDate() {
        return birthdayDate;
    }

    public String getAbout() {
        return about;
    }

    public int getGender() {
        return gender;
    }

    public int getHeight() {
        return height;
    }

    public int getRelevanceReasonType() {
        return relevanceReasonType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProfileExtended that = (ProfileExtended) o;

        // Null user ids compare equal to each other, so all profiles read without either id key
        // match one another.
        return userId != null ? userId.equals(that.userId) : that.userId == null;
    }

    @Override
    public int hashCode() {
        return userId != null ? userId.hashCode() : 0;
    }
}
