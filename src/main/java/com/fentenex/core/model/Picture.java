/*
 * Describes a picture record carried both through JSON, via the Gson annotations, and through Java
 * serialization with a fixed serialVersionUID. It can be built field by field, from a FeedItem, or
 * empty for Gson to fill. Counters and flags are primitives, so values absent from the JSON read
 * as 0 or false. Equality and hashing cover every field except classification, so two pictures
 * that differ only there compare equal.
 */
package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Picture implements Serializable {

	/**
	 * Fixed version id, so serialized instances stay readable as long as the field layout stays
	 * compatible.
	 */
	private static final long serialVersionUID = 4072862224588081292L;
	
	@SerializedName("id")		
	private String id;
	
	@SerializedName("image_id")		
	private String imageId;
	
	@SerializedName("f_id")		
	private String feedItemId;
	
	@SerializedName("title")		
	private String title;
	
	@SerializedName("order_by")		
	private int order;
	
	@SerializedName("comments_counter")		
	private int commentsNum;
	
	/**
	 * Filled from the JSON key loves_counter; getLicksNum reads it and setLikesNum writes it.
	 */
	@SerializedName("loves_counter")		
	private int licksNum;
	
	@SerializedName("is_public")
	private boolean isPublic;
	
	@SerializedName("is_liked")
	private boolean isLiked;
	
	@SerializedName("time_added")		
	private String timeStamp;
	
	@SerializedName("feed_classification")
	private String classification;

	public Picture(){
	}

	public Picture(String id, String imageId, String feedItemId, String title,
			int order, int commentsNum, int licksNum, boolean isPublic,
			boolean isLiked, String timeStamp, String classification) {
		this.id = id;
		this.imageId = imageId;
		this.feedItemId = feedItemId;
		this.title = title;
		this.order = order;
		this.commentsNum = commentsNum;
		this.licksNum = licksNum;
		this.isPublic = isPublic;
		this.isLiked = isLiked;
		this.timeStamp = timeStamp;
		this.classification = classification;
	}

	/**
	 * Copies a FeedItem into picture form: both id and feedItemId take the item's id, imageId
	 * takes its media URL and the description becomes the title. isPublic is set to true whatever
	 * the item holds. The item must not be null, since its getters are called directly.
	 */
	public Picture(FeedItem item){
		this.id = item.getId();
		this.imageId = item.getMediaUrl();
		this.feedItemId = item.getId();
		this.title =item.getDescription();
		this.order = order;
		this.commentsNum = item.getCommentNumber();
		this.licksNum = item.getLicksNumber();
		this.isPublic = true;
		this.isLiked = item.isLicked();
		this.timeStamp = item.getTime();
		this.classification = item.getClassification();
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

	public String getFeedItemId() {
		return feedItemId;
	}
	public void setFeedItemId(String feedItemId) {
		this.feedItemId = feedItemId;
	}

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}

	public int getOrder() {
		return order;
	}
	public void setOrder(int order) {
		this.order = order;
	}

	public int getCommentsNum() {
		return commentsNum;
	}
	public void setCommentsNum(int commentsNum) {
		this.commentsNum = commentsNum;
	}

	public int getLicksNum() {
		return licksNum;
	}
	/**
	 * Despite the different spelling, this is the setter for licksNum.
	 */
	public void setLikesNum(int licksNum) {
		this.licksNum = licksNum;
	}

	public boolean isPublic() {
		return isPublic;
	}
	public void setPublic(boolean isPublic) {
		this.isPublic = isPublic;
	}

	public String getTimeStamp() {
		return timeStamp;
	}
	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public boolean isLiked() {
		return isLiked;
	}

	/**
	 * setIsLiked and setLiked both write isLiked, so callers may use either form.
	 */
	public void setIsLiked(boolean isLiked) {
		this.isLiked = isLiked;
	}
	
	public void setLiked(boolean isLiked) {
		this.isLiked = isLiked;
	}
	
	public String getClassification() {
		return classification;
	}

	public void setClassification(String classification) {
		this.classification = classification;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Uses instanceof rather than a class check, so a subclass instance can compare equal to a
		// Picture with the same field values.
		if (!(o instanceof Picture)) return false;

		Picture picture = (Picture) o;

		// Primitive fields are compared first and strings last, each string check treating two
		// nulls as equal; classification is never compared.
		if (order != picture.order) return false;
		if (commentsNum != picture.commentsNum) return false;
		if (licksNum != picture.licksNum) return false;
		if (isPublic != picture.isPublic) return false;
		if (isLiked != picture.isLiked) return false;
		if (id != null ? !id.equals(picture.id) : picture.id != null)
			return false;
		if (imageId != null ? !imageId.equals(picture.imageId) : picture.imageId != null)
			return false;
		if (feedItemId != null ? !feedItemId.equals(picture.feedItemId) : picture.feedItemId != null)
			return false;
		if (title != null ? !title.equals(picture.title) : picture.title != null)
			return false;
		return !(timeStamp != null ? !timeStamp.equals(picture.timeStamp) : picture.timeStamp != null);

	}

	@Override
	public int hashCode() {
		// Combines the same fields that equals compares, each step multiplying by 31, with null
		// strings and false flags contributing 0 and true contributing 1. This keeps equal
		// pictures on equal hash codes.
		int result = id != null ? id.hashCode() : 0;
		result = 31 * result + (imageId != null ? imageId.hashCode() : 0);
		result = 31 * result + (feedItemId != null ? feedItemId.hashCode() : 0);
		result = 31 * result + (title != null ? title.hashCode() : 0);
		result = 31 * result + order;
		result = 31 * result + commentsNum;
		result = 31 * result + licksNum;
		result = 31 * result + (isPublic ? 1 : 0);
		result = 31 * result + (isLiked ? 1 : 0);
		result = 31 * result + (timeStamp != null ? timeStamp.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "Picture{" +
				"id='" + id + '\'' +
				", imageId='" + imageId + '\'' +
				", feedItemId='" + feedItemId + '\'' +
				", title='" + title + '\'' +
				", order=" + order +
				", commentsNum=" + commentsNum +
				", licksNum=" + licksNum +
				", isPublic=" + isPublic +
				", isLiked=" + isLiked +
				", timeStamp='" + timeStamp + '\'' +
				", classification='" +classification+'\''+
				'}';
	}
}
