/*
 * Holds one comment as Gson reads it from JSON, with replies in coComments that are themselves
 * Comment objects, so a thread forms a tree. Fields without @SerializedName (userLinks,
 * isTranslated, translatedDescription, parentComment, isCoComment) use their field names as JSON
 * keys under Gson's default naming, and are otherwise filled through constructors or setters. Some
 * getters normalize on read: getDescription renders markup to plain text, getUserName and
 * getCountryCodeLower replace missing values, and getCoComments creates its list on first access.
 * equals and hashCode compare the content fields but ignore teamId, parentComment and isCoComment.
 */
package com.fentenex.core.model;

import android.text.Html;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Comment implements Serializable {
    /**
     * Pinned so that Java-serialized Comment objects, including the nested coComments and
     * parentComment they reference, stay readable against this class; changing it makes data
     * serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 8118204779592135801L;

    /**
     * Kept exactly as received, with markup and entities; only getDescription renders it, while
     * equals and hashCode compare this raw form.
     */
    @SerializedName("description")
    private String description;
    @SerializedName("username")
    private String userName;
    @SerializedName("user_id")
    private String userId;
    @SerializedName("picture_id")
    private String pictureId;
    @SerializedName("country_code")
    private String countryCode;
    @SerializedName("date")
    private String time;
    @SerializedName("public_id")
    private String publicId;
    @SerializedName("feed_item_id")
    private String feedItemId;
    @SerializedName("is_verified")
    private boolean isVerified;
    @SerializedName("is_influencer")
    private boolean isInfluencer;
    @SerializedName("is_liked")
    private boolean isLiked;
    @SerializedName("is_tagged")
    private boolean isTagged;
    @SerializedName("total_likes")
    private int likesNum;
    @SerializedName("tagged_profiles")
    private List<ProfileItem> taggedProfiles;
    private List<UserLink> userLinks;
    /**
     * Local translation state, written by setTranslated and the full constructor; getDescription
     * never consults it or translatedDescription.
     */
    private boolean isTranslated = false;
    private String translatedDescription;
    /**
     * Replies to this comment; it may still be null after construction or parsing, and
     * getCoComments replaces that null with an empty list.
     */
    @SerializedName("comments")
    private List<Comment> coComments;
    @SerializedName("type")
    private int type;
    @SerializedName("media_width")
    private int width;
    @SerializedName("media_height")
    private int height;
    @SerializedName("media_id")
    private String mediaId;
    @SerializedName("user_team_id")
    private String teamId;
    /**
     * Back-reference to the enclosing comment, left out of equals and hashCode so comparing a
     * reply never walks up into its parent. Java serialization writes it too, and the stream's
     * back-references keep a parent that also lists this comment in coComments from looping.
     */
    private Comment parentComment;
    /**
     * Independent flag, not derived from parentComment; setting a parent does not change it, so
     * callers set both.
     */
    private boolean isCoComment;

    public Comment(){}

    /**
     * Leaves taggedProfiles, userLinks, coComments, the verified, influencer and tagged flags,
     * type and media size at null, false or 0.
     */
    public Comment(String description, String userName, String userId, String pictureId, String countryCode, String time,
                   String publicId, int likesNum, boolean isLiked){
        this.description = description;
        this.userName = userName;
        this.userId = userId;
        this.pictureId = pictureId;
        this.countryCode = countryCode;
        this.time = time;
        this.publicId = publicId;
        this.likesNum = likesNum;
        this.isLiked = isLiked;
    }

    /**
     * Same as the constructor above, plus userLinks.
     */
    public Comment(String description, String userName, String userId, String pictureId, String countryCode, String time,
                   String publicId, int likesNum, boolean isLiked, List<UserLink> userLinks){
        this.description = description;
        this.userName = userName;
        this.userId = userId;
        this.pictureId = pictureId;
        this.countryCode = countryCode;
        this.time = time;
        this.publicId = publicId;
        this.likesNum = likesNum;
        this.isLiked = isLiked;
        this.userLinks = userLinks;
    }

    /**
     * Sets every field except teamId, parentComment and isCoComment, which still need their
     * setters.
     */
    public Comment(String description, String userName, String userId, String pictureId, String countryCode, String time,
                   String publicId, String feedItemId, boolean isVerified, boolean isInfluencer, boolean isLiked,
                   boolean isTagged, int likesNum, List<ProfileItem> taggedProfiles, List<UserLink> userLinks, boolean isTranslated,
                   String translatedDescription, List<Comment> coComments, int type, int width, int height, String mediaId){
        this.description = description;
        this.userName = userName;
        this.userId = userId;
        this.pictureId = pictureId;
        this.countryCode = countryCode;
        this.time = time;
        this.publicId = publicId;
        this.feedItemId = feedItemId;
        this.isVerified = isVerified;
        this.isInfluencer = isInfluencer;
        this.isLiked = isLiked;
        this.isTagged = isTagged;
        this.likesNum = likesNum;
        this.taggedProfiles = taggedProfiles;
        this.userLinks = userLinks;
        this.isTranslated = isTranslated;
        this.translatedDescription = translatedDescription;
        this.coComments = coComments;
        this.type = type;
        this.width = width;
        this.height = height;
        this.mediaId = mediaId;
    }

    /**
     * Returns rendered plain text rather than the stored markup, so passing the result back to
     * setDescription stores different text. Line breaks, both as the "&#10;" entity and as raw
     * newlines, become <br/> first because Html.fromHtml collapses raw whitespace. Each <br/>
     * comes out as "\n". For example "a&#10;b &amp; c" gives "a\nb & c". A null description gives
     * "".
     */
    public String getDescription() {
        return description != null ? Html.fromHtml(description.replaceAll("&#10;", "<br/>")
                .replaceAll("\n", "<br/>")).toString() : "";
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Null and empty both give "", so the result is never null.
     */
    public String getUserName() {
        return TextUtils.isEmpty(userName) ? "" : userName;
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

    public void setPictureId(String pictureId) {
        this.pictureId = pictureId;
    }

    public String getCountryCode() {
        return countryCode;
    }

    /**
     * A null code yields "us", and an empty code stays empty. Lowercasing uses Locale.ROOT,
     * independent of the device's default locale.
     */
    public String getCountryCodeLower() {
        return countryCode != null ? countryCode.toLowerCase(Locale.ROOT) : "us";
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getPublicId() {
        return publicId;
    }

    public void setPublicId(String publicId) {
        this.publicId = publicId;
    }

    public boolean isTranslated() {
        return isTranslated;
    }

    public void setTranslated(boolean translated) {
        isTranslated = translated;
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

    /**
     * Writes the same field as setInfluencer below.
     */
    public void setIsInfluencer(boolean influencer) {
        isInfluencer = influencer;
    }

    public boolean isLiked() {
        return isLiked;
    }

    public void setLiked(boolean liked) {
        isLiked = liked;
    }

    public int getLikesNum() {
        return likesNum;
    }

    public void setLikesNum(int likesNum) {
        this.likesNum = likesNum;
    }

    public List<UserLink> getUserLinks() {
        return userLinks;
    }

    public void setUserLinks(List<UserLink> userLinks) {
        this.userLinks = userLinks;
    }

    public boolean isTagged() {
        return isTagged;
    }

    public void setTagged(boolean tagged) {
        isTagged = tagged;
    }

    public String getFeedItemId() {
        return feedItemId;
    }

    public void setFeedItemId(String feedItemId) {
        this.feedItemId = feedItemId;
    }

    /**
     * Same effect as setIsInfluencer.
     */
    public void setInfluencer(boolean influencer) {
        isInfluencer = influencer;
    }

    public List<ProfileItem> getTaggedProfiles() {
        return taggedProfiles;
    }

    public void setTaggedProfiles(List<ProfileItem> taggedProfiles) {
        this.taggedProfiles = taggedProfiles;
    }

    public String getTranslatedDescription() {
        return translatedDescription;
    }

    public void setTranslatedDescription(String translatedDescription) {
        this.translatedDescription = translatedDescription;
    }

    /**
     * Creates and stores an empty ArrayList the first time the field is null, so the returned list
     * is live: adding to it adds replies to this comment. After that call the field is no longer
     * null, so equals against a comment whose list is still null returns false, and hashCode
     * changes from the null case.
     */
    public List<Comment> getCoComments() {
        if (coComments == null) {
            coComments = new ArrayList<>();
        }
        return coComments;
    }

    public void setCoComments(List<Comment> coComments) {
        this.coComments = coComments;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getTeamId() {
        return teamId;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public Comment getParentComment() {
        return parentComment;
    }

    public void setParentComment(Comment parentComment) {
        this.parentComment = parentComment;
    }

    /**
     * Null when there is no parent, and also when the parent's publicId is null.
     */
    public String getParentId() {
        return parentComment != null ? parentComment.getPublicId() : null;
    }

    public boolean isCoComment() {
        return isCoComment;
    }

    public void setIsCoComment(boolean isCoComment) {
        this.isCoComment = isCoComment;
    }

    /**
     * Uses instanceof, so an instance of a Comment subclass can equal a Comment with the same
     * fields. Primitive fields are checked first as a cheap early exit, then each reference field,
     * with null equal only to null. coComments goes through List.equals, which calls each reply's
     * equals, so whole reply trees are compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Comment)) return false;
        Comment comment = (Comment) o;
        if (isVerified != comment.isVerified) return false;
        if (isInfluencer != comment.isInfluencer) return false;
        if (isLiked != comment.isLiked) return false;
        if (isTagged != comment.isTagged) return false;
        if (likesNum != comment.likesNum) return false;
        if (isTranslated != comment.isTranslated) return false;
        if (type != comment.type) return false;
        if (width != comment.width) return false;
        if (height != comment.height) return false;
        if (description != null ? !description.equals(comment.description) : comment.description != null)
            return false;
        if (userName != null ? !userName.equals(comment.userName) : comment.userName != null)
            return false;
        if (userId != null ? !userId.equals(comment.userId) : comment.userId != null)
            return false;
        if (pictureId != null ? !pictureId.equals(comment.pictureId) : comment.pictureId != null)
            return false;
        if (countryCode != null ? !countryCode.equals(comment.countryCode) : comment.countryCode != null)
            return false;
        if (time != null ? !time.equals(comment.time) : comment.time != null)
            return false;
        if (publicId != null ? !publicId.equals(comment.publicId) : comment.publicId != null)
            return false;
        if (feedItemId != null ? !feedItemId.equals(comment.feedItemId) : comment.feedItemId != null)
            return false;
        if (taggedProfiles != null ? !taggedProfiles.equals(comment.taggedProfiles) : comment.taggedProfiles != null)
            return false;
        if (userLinks != null ? !userLinks.equals(comment.userLinks) : comment.userLinks != null)
            return false;
        if (translatedDescription != null ? !translatedDescription.equals(comment.translatedDescription) : comment.translatedDescription != null)
            return false;
        if (coComments != null ? !coComments.equals(comment.coComments) : comment.coComments != null)
            return false;
        // teamId, parentComment and isCoComment are never checked, so comments that differ only in
        // those are equal.
        return mediaId != null ? mediaId.equals(comment.mediaId) : comment.mediaId == null;

    }

    /**
     * Folds the same fields that equals checks, multiplying by 31 before each step and adding 0
     * for null and 1 or 0 for booleans; int overflow just wraps. Equal comments therefore hash
     * equally. The hash changes whenever a field changes, so a comment changed while it is a
     * HashSet element or HashMap key is then looked up in the wrong bucket.
     */
    @Override
    public int hashCode() {
        int result = description != null ? description.hashCode() : 0;
        result = 31 * result + (userName != null ? userName.hashCode() : 0);
        result = 31 * result + (userId != null ? userId.hashCode() : 0);
        result = 31 * result + (pictureId != null ? pictureId.hashCode() : 0);
        result = 31 * result + (countryCode != null ? countryCode.hashCode() : 0);
        result = 31 * result + (time != null ? time.hashCode() : 0);
        result = 31 * result + (publicId != null ? publicId.hashCode() : 0);
        result = 31 * result + (feedItemId != null ? feedItemId.hashCode() : 0);
        result = 31 * result + (isVerified ? 1 : 0);
        result = 31 * result + (isInfluencer ? 1 : 0);
        result = 31 * result + (isLiked ? 1 : 0);
        result = 31 * result + (isTagged ? 1 : 0);
        result = 31 * result + likesNum;
        result = 31 * result + (taggedProfiles != null ? taggedProfiles.hashCode() : 0);
        result = 31 * result + (userLinks != null ? userLinks.hashCode() : 0);
        result = 31 * result + (isTranslated ? 1 : 0);
        result = 31 * result + (translatedDescription != null ? translatedDescription.hashCode() : 0);
        result = 31 * result + (coComments != null ? coComments.hashCode() : 0);
        result = 31 * result + type;
        result = 31 * result + width;
        result = 31 * result + height;
        result = 31 * result + (mediaId != null ? mediaId.hashCode() : 0);
        return result;
    }
}
