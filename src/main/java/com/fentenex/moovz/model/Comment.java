/*
 * Holds one comment as parsed from JSON by Gson through the @SerializedName keys, and carries its
 * replies as nested Comment objects in coComments, with parentComment as an optional back link.
 * Some getters reshape what is stored: the description is HTML-decoded, a missing user name comes
 * back as "", the country code is lowercased with a "us" fallback, and the reply list is created
 * on first access. Setters store values unchanged, so raw JSON text stays in the fields and only
 * the getters interpret it. equals, hashCode and toString all work from the raw fields.
 */
package com.fentenex.moovz.model;

import android.text.Html;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Comment implements Serializable {

	/**
	 * A fixed UID keeps Java serialization from deriving one from the class shape, so adding or
	 * removing a field does not by itself make older serialized comments unreadable; changing this
	 * number does.
	 */
	private static final long serialVersionUID = 8118204779592135801L;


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
	/**
	 * The "date" value is kept as the string the JSON holds; nothing here parses or formats it.
	 */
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
	private boolean isTranslated = false;
	private String translatedDescription;

	/**
	 * Replies use the same class, so Gson builds the nested "comments" arrays recursively into
	 * Comment objects of any depth.
	 */
	@SerializedName("comments")
	private List<Comment> coComments;

	@SerializedName("type")
	private int type;
	/**
	 * Width and height stay 0 when the JSON omits them, since Gson leaves a missing int at its
	 * default.
	 */
	@SerializedName("media_width")
	private int width;
	@SerializedName("media_height")
	private int height;
	@SerializedName("media_id")
	private String mediaId;

	/**
	 * Kept out of equals, hashCode and toString, so a reply that points back to a parent holding
	 * it in coComments does not make those methods recurse between the two without end.
	 */
	private Comment parentComment;

	public Comment() {
	}

	/**
	 * Fields not passed here keep their defaults: lists and feedItemId are null, the flags other
	 * than isLiked are false, and type, width and height are 0.
	 */
	public Comment(String description, String userName, String userId, String pictureId,
				   String countryCode, String time, String publicId,
				   int likesNumber, boolean isLiked) {
		super();
		this.description = description;
		this.userName = userName;
		this.userId = userId;
		this.pictureId = pictureId;
		this.countryCode = countryCode;
		this.time = time;
		this.publicId = publicId;
		this.likesNum = likesNumber;
		this.isLiked = isLiked;
	}

	public Comment(String description, String userName, String userId, String pictureId,
				   String countryCode, String time, String publicId,
				   int likesNumber, boolean isLiked, List<UserLink> userLinks) {
		super();
		this.description = description;
		this.userName = userName;
		this.userId = userId;
		this.pictureId = pictureId;
		this.countryCode = countryCode;
		this.time = time;
		this.publicId = publicId;
		this.likesNum = likesNumber;
		this.isLiked = isLiked;
		this.userLinks = userLinks;
	}

	/**
	 * Sets every field except parentComment, which stays null until setParentComment is called.
	 */
	public Comment(String description, String userName, String userId, String pictureId, String countryCode, String time, String publicId, String feedItemId, boolean isVerified, boolean isInfluencer, boolean isLiked, boolean isTagged, int likesNum, List<ProfileItem> taggedProfiles, List<UserLink> userLinks, boolean isTranslated, String translatedDescription, List<Comment> coComments, int type, int width, int height, String mediaId) {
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

	public String getDescription() {
		// Literal &#10; entities and raw newlines become <br/> before HTML parsing, because the
		// parser folds raw newlines into spaces. A null description gives "".
		return (description != null)? Html.fromHtml(description.replaceAll("&#10;", "<br/>").replaceAll("\n", "<br/>")).toString() : "";
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * TextUtils.isEmpty is true for both null and "", so callers always get a non-null name they
	 * can show or concatenate without a check.
	 */
	public String getUserName() {
		return TextUtils.isEmpty(userName)? "" : userName;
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
	 * Locale.ROOT keeps the result independent of the device language; under a Turkish locale, for
	 * example, "IT" would otherwise lowercase to a dotless "ıt". Only null falls back to "us"; an
	 * empty code comes back empty.
	 */
	public String getCountryCodeLower() {
		return (countryCode != null)? countryCode.toLowerCase(Locale.ROOT) : "us";
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String timeDistance) {
		this.time = timeDistance;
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

	public void setTranslated(boolean translated){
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
	 * Sets the same field as setInfluencer, so either can be used.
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

	/**
	 * Only feedItemId is written here; getParentId reads the parent comment's publicId, not this
	 * field.
	 */
	public void setFeedItemId(String parentId) {
		this.feedItemId = parentId;
	}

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
	 * The new list is stored in the field as well as returned, so items added by the caller stay
	 * on this comment. After the first call the field is no longer null, and equals then treats
	 * this comment as different from an otherwise identical one whose list is still null, because
	 * an empty list does not equal null.
	 */
	public List<Comment> getCoComments() {
		if(coComments == null){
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

	public Comment getParentComment() {
		return parentComment;
	}

	public void setParentComment(Comment parentComment) {
		this.parentComment = parentComment;
	}

	/**
	 * Returns null for a comment with no parent set, so a null result marks a top-level comment
	 * unless setParentComment was skipped.
	 */
	public String getParentId(){
		return (parentComment != null)? parentComment.getPublicId() : null;
	}

	/**
	 * Compares the stored description, not the decoded text from getDescription, so two
	 * descriptions differing only in "&#10;" versus "\n" are unequal. coComments is compared with
	 * List.equals, which calls equals on each reply in order.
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
		if (userId != null ? !userId.equals(comment.userId) : comment.userId != null) return false;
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
		if(coComments != null ? !coComments.equals(comment.coComments) : comment.coComments != null)
			return false;

		return mediaId != null ? mediaId.equals(comment.mediaId) : comment.mediaId == null;

	}

	/**
	 * Uses the same fields as equals, so equal comments hash alike; each step multiplies by 31 and
	 * adds the next field, letting overflow wrap, and booleans add 1 or 0.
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

	/**
	 * Prints the raw description and every reply through coComments, so a long thread yields a
	 * long string; parentComment is omitted.
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("Comment{");
		sb.append("description='").append(description).append('\'');
		sb.append(", userName='").append(userName).append('\'');
		sb.append(", userId='").append(userId).append('\'');
		sb.append(", pictureId='").append(pictureId).append('\'');
		sb.append(", countryCode='").append(countryCode).append('\'');
		sb.append(", timeDistance='").append(time).append('\'');
		sb.append(", publicId='").append(publicId).append('\'');
		sb.append(", feedItemId='").append(feedItemId).append('\'');
		sb.append(", isVerified=").append(isVerified);
		sb.append(", isInfluencer=").append(isInfluencer);
		sb.append(", isLiked=").append(isLiked);
		sb.append(", isTagged=").append(isTagged);
		sb.append(", likesNum=").append(likesNum);
		sb.append(", taggedProfiles=").append(taggedProfiles);
		sb.append(", userLinks=").append(userLinks);
		sb.append(", isTranslated=").append(isTranslated);
		sb.append(", translatedDescription='").append(translatedDescription).append('\'');
		sb.append(", coComments=").append(coComments);
		sb.append(", type=").append(type);
		sb.append(", width=").append(width);
		sb.append(", height=").append(height);
		sb.append(", mediaId='").append(mediaId).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
