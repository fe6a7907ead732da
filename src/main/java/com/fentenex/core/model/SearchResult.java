/*
 * Flattens three kinds of search hit (a profile, a hashtag and a group suggestion) into one record
 * with shared display fields and a type code that tells them apart. Each source-specific
 * constructor copies from its source object and keeps that object in originalObj. toProfileItem
 * converts back only for profile results. equals and hashCode cover every field except
 * groupAdminUserId and teamId, and SearchResults relies on them to drop duplicates when merging.
 */
package com.fentenex.core.model;

import java.io.Serializable;

/**
 * Bean class that represents a generic User Search Result.
 */

public class SearchResult implements Serializable {
    private static final long serialVersionUID = -2557330998628169886L;

    /**
     * These are the values held in type. Each source-specific constructor sets one of them, while
     * the generic constructor accepts any int.
     */
    public static final int TYPE_PROFILE = 0;
    public static final int TYPE_MOMENT = 1;
    public static final int TYPE_GROUP = 2;

    /* Generic SearchResult fields */
    private String name;
    private String id;
    private String imageId;
    private String country;
    private String city;
    /**
     * Only group results get a nonzero member count; the profile and hashtag constructors set 0.
     */
    private int membersNum;
    /**
     * The meaning depends on type. For profiles it is 0 when the profile is a favorite and 1
     * otherwise, for hashtags it is the campaign type, and for groups it is the current user's
     * state in the group.
     */
    private int actionType;
    private int type;
    /**
     * The source object is kept so callers can reach fields not copied here. It also takes part in
     * equals and hashCode.
     */
    private Object originalObj;
    private boolean isFollowing;
    /**
     * Set only for group results whose group has an admin.
     */
    private String groupAdminUserId;

    /* Specific SearchResult fields */
    private boolean isVerified;
    private boolean isInfluencer;
    /**
     * Copied only from profiles, and left out of equals, hashCode and toString.
     */
    private String teamId;

    /**
     * Sets only the generic fields. The three flags stay false, and originalObj, groupAdminUserId
     * and teamId stay null.
     */
    public SearchResult(String name, String id, String imageId, String country, String city, int membersNum,
                        int actionType, int type) {
        this.name = name;
        this.id = id;
        this.imageId = imageId;
        this.country = country;
        this.city = city;
        this.membersNum = membersNum;
        this.actionType = actionType;
        this.type = type;
    }

    /**
     * A null profile yields an object with every field at its default, including type 0, which
     * reads as TYPE_PROFILE.
     */
    public SearchResult(ProfileItem profileItem) {
        if (profileItem != null) {
            this.name = profileItem.getNickname();
            this.id = profileItem.getUserId();
            this.imageId = profileItem.getPictureId();
            this.country = profileItem.getCountryCode();
            this.city = profileItem.getCityName();
            this.membersNum = 0;
            // For example, a profile marked favorite gets actionType 0 and isFollowing true; one
            // not marked gets 1 and false.
            this.actionType = profileItem.isFavorite() ? 0 : 1;
            this.type = TYPE_PROFILE;
            this.isVerified = profileItem.isVerified();
            this.isInfluencer = profileItem.isInfluencer();
            this.isFollowing = profileItem.isFavorite();
            this.originalObj = profileItem;
            this.teamId = profileItem.getTeamId();
        }
    }

    /**
     * The hashtag name serves as both name and id, and imageId receives the large system picture
     * URL. A null hashtag leaves type at 0, which reads as TYPE_PROFILE.
     */
    public SearchResult(HashtagItem hashtagItem) {
        if (hashtagItem != null) {
            this.name = hashtagItem.getName();
            this.id = hashtagItem.getName();
            this.imageId = hashtagItem.getSystemPictureUrlLarge();
            this.country = null;
            this.city = null;
            this.membersNum = 0;
            this.actionType = hashtagItem.getCampaignType();
            this.type = TYPE_MOMENT;
            this.originalObj = hashtagItem;
        }
    }

    /**
     * Nothing is copied when the suggestion or its group is null, which again leaves type at 0.
     */
    public SearchResult(GroupSuggestion groupSuggestion) {
        if (groupSuggestion != null
                && groupSuggestion.getGroup() != null) {
            this.name = groupSuggestion.getGroup().getGroupName();
            this.id = groupSuggestion.getGroup().getGroupId();
            this.imageId = groupSuggestion.getGroup().getImageUrl();
            this.country = null;
            this.city = null;
            this.membersNum = groupSuggestion.getGroup().getMembersNum();
            this.actionType = groupSuggestion.getMyUserState();
            this.type = TYPE_GROUP;
            this.originalObj = groupSuggestion;
            // For groups, isFollowing reflects whether the group's admin is a favorite. Without an
            // admin it stays false and groupAdminUserId stays null.
            if (groupSuggestion.getGroup().getGroupAdmin() != null) {
                this.isFollowing = groupSuggestion.getGroup().getGroupAdmin().isFavorite();
                this.groupAdminUserId = groupSuggestion.getGroup().getGroupAdminId();
            }
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public int getMembersNum() {
        return membersNum;
    }

    public void setMembersNum(int membersNum) {
        this.membersNum = membersNum;
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isVerified() {
        return isVerified;
    }

    public void setVerified(boolean verified) {
        isVerified = verified;
    }

    public boolean isInfluencer() {
        return isInfluencer;
    }

    public void setInfluencer(boolean influencer) {
        isInfluencer = influencer;
    }

    public boolean isFollowing() {
        return isFollowing;
    }

    public void setFollowing(boolean following) {
        isFollowing = following;
    }

    public String getGroupAdminUserId() {
        return groupAdminUserId;
    }

    public void setGroupAdminUserId(String groupAdminUserId) {
        this.groupAdminUserId = groupAdminUserId;
    }

    public Object getOriginalObj() {
        return originalObj;
    }

    public void setOriginalObj(Object originalObj) {
        this.originalObj = originalObj;
    }

    public String getTeamId() {
        return teamId;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    /**
     * Returns null for moment and group results. A profile result is handed to ProfileItem's
     * constructor that takes a SearchResult.
     */
    public ProfileItem toProfileItem() {
        if (type == SearchResult.TYPE_PROFILE) {
            return new ProfileItem(this);
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes means only exact SearchResult instances can match.
        if (o == null || getClass() != o.getClass()) return false;

        SearchResult that = (SearchResult) o;

        if (membersNum != that.membersNum) return false;
        if (actionType != that.actionType) return false;
        if (type != that.type) return false;
        if (isVerified != that.isVerified) return false;
        if (isInfluencer != that.isInfluencer) return false;
        if (isFollowing != that.isFollowing) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (imageId != null ? !imageId.equals(that.imageId) : that.imageId != null) return false;
        if (country != null ? !country.equals(that.country) : that.country != null) return false;
        if (city != null ? !city.equals(that.city) : that.city != null) return false;
        // originalObj is compared last, so results built from unequal source objects differ even
        // when every copied field matches.
        return originalObj != null ? originalObj.equals(that.originalObj) : that.originalObj == null;

    }

    @Override
    public int hashCode() {
        // The same fields equals compares are hashed, each null counting as 0, and combined with
        // multiplier 31.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (id != null ? id.hashCode() : 0);
        result = 31 * result + (imageId != null ? imageId.hashCode() : 0);
        result = 31 * result + (country != null ? country.hashCode() : 0);
        result = 31 * result + (city != null ? city.hashCode() : 0);
        result = 31 * result + membersNum;
        result = 31 * result + actionType;
        result = 31 * result + type;
        result = 31 * result + (isVerified ? 1 : 0);
        result = 31 * result + (isInfluencer ? 1 : 0);
        result = 31 * result + (isFollowing ? 1 : 0);
        result = 31 * result + (originalObj != null ? originalObj.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "SearchResult{" +
                "name='" + name + '\'' +
                ", id='" + id + '\'' +
                ", imageId='" + imageId + '\'' +
                ", country='" + country + '\'' +
                ", city='" + city + '\'' +
                ", membersNum=" + membersNum +
                ", actionType=" + actionType +
                ", type=" + type +
                ", isVerified=" + isVerified +
                ", isInfluencer=" + isInfluencer +
                ", isFollowing=" + isFollowing +
                ", originalObj=" + originalObj +
                '}';
    }
}
