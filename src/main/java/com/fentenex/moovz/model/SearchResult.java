/*
 * Wraps a profile, moment or group in one flat record so that mixed search hits can be listed and
 * compared together. Each typed constructor copies display fields from its source, sets type to
 * the matching constant and keeps the source in originalObj. Fields the source has no data for
 * stay null or zero. Equality and hash use only id, so any collection that removes duplicates
 * treats two records with the same id as one, whatever their type.
 */
package com.fentenex.moovz.model;

import java.io.Serializable;

public class SearchResult implements Serializable {
	
	private static final long serialVersionUID = -2557330998628169886L;
	
	/**
	 * These are the values of type; 0 is also the default int, so a record built from a null
	 * source reports TYPE_PROFILE.
	 */
	public static final int TYPE_PROFILE = 0;
	public static final int TYPE_MOMENT = 1;
	public static final int TYPE_GROUP = 2;
	
	private String name;
	private String id;
	private String imageId;
	private String country;
	private String city;
	private int membersNum;
	private int actionType;
	private int type;
	private boolean verified;
	/**
	 * Holds the source object given to a typed constructor; the general constructor leaves it
	 * null. If the held object is not Serializable, serializing this record throws
	 * NotSerializableException.
	 */
	private Object originalObj;
	
	/**
	 * Sets every field except verified and originalObj, which stay false and null.
	 */
	public SearchResult(String name, String id, String imageId, String country, String city, int membersNum, int actionType, int type) {
		super();
		this.name = name;
		this.id = id;
		this.imageId = imageId;
		this.country = country;
		this.city = city;
		this.membersNum = membersNum;
		this.actionType = actionType;
		this.type = type;
	}
	
	public SearchResult(ProfileItem item) {
		// A null item leaves every field at its default, so id is null and type is 0.
		if (item != null) {
			this.name = item.getNickname();
			this.id = item.getUserId();
			this.imageId = item.getPictureId();
			this.country = item.getCountryCode();
			this.city = item.getCityName();
			this.membersNum = 0;
			// Favorite profiles get 0 and all others 1, so isFavorite true gives actionType 0.
			this.actionType = item.isFavorite() ? 0 : 1;
			this.type = TYPE_PROFILE;
			this.verified = item.isVerified();
			this.originalObj = item;
		}
	}
	
	public SearchResult(MomentItem item) {
		if (item != null) {
			this.name = item.getName();
			// The name doubles as the id, so two moments with the same name are equal and collapse
			// into one inside a set.
			this.id = item.getName();
			this.imageId = item.getSystemPicturesUrlSmall();
			this.country = null;
			this.city = null;
			this.membersNum = 0;
			this.actionType = item.getCampaignType();
			this.type = TYPE_MOMENT;
			this.originalObj = item;
		}
	}
	
	public SearchResult(GroupSuggestion item) {
		// Every group field is read through getGroup, so a suggestion without a group is handled
		// like a null suggestion and leaves all defaults.
		if (item != null && item.getGroup() != null) {
			this.name = item.getGroup().getGroupName();
			this.id = item.getGroup().getGroupId();
			this.imageId = item.getGroup().getImageUrl();
			this.country = null;
			this.city = null;
			this.membersNum = item.getGroup().getMembersNum();
			this.actionType = item.getMyUserState();
			this.type = TYPE_GROUP;
			this.originalObj = item;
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
		return verified;
	}
	public void setVerified(boolean verified) {
		this.verified = verified;
	}
	public Object getOriginalObj() {
		return originalObj;
	}
	public void setOriginalObj(Object originalObj) {
		this.originalObj = originalObj;
	}
	
	public ProfileItem toProfileItem() {
		// Only records of type TYPE_PROFILE convert, which includes records built from a null
		// source; moments and groups give null.
		if (type == TYPE_PROFILE) {
			return new ProfileItem(this);
		} else {
			return null;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		SearchResult that = (SearchResult) o;

		// Compares ids with null handled on both sides: two null ids count as equal, so all
		// records built from null sources match one another.
		return !(id != null ? !id.equals(that.id) : that.id != null);
	}

	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : 0;
	}

	@Override
	public String toString() {
		// verified is not included in the text.
		return "SearchResult{" +
				"name='" + name + '\'' +
				", id='" + id + '\'' +
				", imageId='" + imageId + '\'' +
				", country='" + country + '\'' +
				", city='" + city + '\'' +
				", membersNum=" + membersNum +
				", actionType=" + actionType +
				", type=" + type +
				", originalObj=" + originalObj +
				'}';
	}
}
