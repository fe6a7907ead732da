/*
 * Holds one moment entry as Gson parses it from JSON, and also acts as a Spyglass mention that can
 * be suggested and inserted into text by its hashtag. The same object crosses Android components
 * through a Parcel and can also be written with Java serialization. Mention text, the suggestion
 * id and the primary text all come from the hashtag, while equals and hashCode compare most stored
 * fields. The Parcel constructor and writeToParcel must keep the same field order.
 */
package com.fentenex.moovz.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.linkedin.android.spyglass.mentions.Mentionable;

import java.io.Serializable;
import java.util.Arrays;

public class MomentItem implements Mentionable, Serializable {
	/**
	 * Fixed serial id so that data written with Java serialization still reads back after
	 * recompiling; changing it makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = -2339403884990067680L;

	@SerializedName("pos")
	private int position;
	@SerializedName("name")
	private String name;
	@SerializedName("hashtag")
	private String hashtag;
	@SerializedName("feedtag")
	private String feedtag;
	@SerializedName("feed_filters")
	private String[] feedFilters;
	@SerializedName("poster_image")
	private String coverPicture;
	/**
	 * The _v2 keys fill the system picture pair and the plain l and s keys fill a second
	 * large/small pair; both pairs are stored and parcelled separately.
	 */
	@SerializedName("l_v2")
	private String systemPictureUrlLarge;
	@SerializedName("s_v2")
	private String systemPicturesUrlSmall;
	@SerializedName("l")
	private String pictureUrlLarge;
	@SerializedName("s")
	private String picturesUrlSmall;
	@SerializedName("youtube_id")
	private String youtubeId;
	@SerializedName("hashtags_alt")
	private String[] hashtagsAlt;
	@SerializedName("ti")
	private int ti;
	@SerializedName("show_text")
	private boolean showTextOverlay;
	@SerializedName("url")
	private String actionUrl;
	@SerializedName("action_type")
	private int actionType;
	@SerializedName("poster_type")
	private int posterType;
	@SerializedName("is_sponsored")
	private boolean isSponsored;
	/**
	 * Parcelled and printed by toString, but not set by the long constructor and not part of
	 * equals or hashCode.
	 */
	@SerializedName("campaign_type")
	private int campaignType;

	/**
	 * Leaves every field at its default (null, 0 or false) for Gson or the setters to fill.
	 */
	public MomentItem() {}

	/**
	 * Sets every field except pictureUrlLarge, picturesUrlSmall and campaignType, which stay null,
	 * null and 0.
	 */
	public MomentItem(int position, String name, String hashtag, String feedtag, String[] feedFilters,
			String coverPicture, String systemPictureUrlLarge, String systemPicturesUrlSmall, String youtubeId,
			String[] hashtagsAlt, int ti, boolean showTextOverlay, String actionUrl, int actionType, int posterType,
			boolean isSponsored) {
		this.position = position;
		this.name = name;
		this.hashtag = hashtag;
		this.feedtag = feedtag;
		this.feedFilters = feedFilters;
		this.coverPicture = coverPicture;
		this.systemPictureUrlLarge = systemPictureUrlLarge;
		this.systemPicturesUrlSmall = systemPicturesUrlSmall;
		this.youtubeId = youtubeId;
		this.hashtagsAlt = hashtagsAlt;
		this.ti = ti;
		this.showTextOverlay = showTextOverlay;
		this.actionUrl = actionUrl;
		this.actionType = actionType;
		this.posterType = posterType;
		this.isSponsored = isSponsored;
	}

	/**
	 * Builds a minimal item from a search hit: the result's name becomes both name and hashtag,
	 * and its image id goes into the small system picture, while every other field keeps its
	 * default. A null argument throws NullPointerException.
	 */
	public MomentItem(SearchResult mSearchResult) {
		this.name = mSearchResult.getName();
		this.hashtag = mSearchResult.getName();
		this.systemPicturesUrlSmall = mSearchResult.getImageId();
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHashtag() {
		return hashtag;
	}

	public void setHashtag(String hashtag) {
		this.hashtag = hashtag;
	}

	public String getFeedtag() {
		return feedtag;
	}

	public void setFeedtag(String feedtag) {
		this.feedtag = feedtag;
	}

	public String[] getFeedFilters() {
		return feedFilters;
	}

	public void setFeedFilters(String[] feedFilters) {
		this.feedFilters = feedFilters;
	}

	public String getCoverPicture() {
		return coverPicture;
	}

	public void setCoverPicture(String coverPicture) {
		this.coverPicture = coverPicture;
	}

	public String getSystemPictureUrlLarge() {
		return systemPictureUrlLarge;
	}

	public void setSystemPictureUrlLarge(String systemPictureUrlLarge) {
		this.systemPictureUrlLarge = systemPictureUrlLarge;
	}

	public String getSystemPicturesUrlSmall() {
		return systemPicturesUrlSmall;
	}

	public void setSystemPicturesUrlSmall(String systemPicturesUrlSmall) {
		this.systemPicturesUrlSmall = systemPicturesUrlSmall;
	}

	public String getPictureUrlLarge() {
		return pictureUrlLarge;
	}

	public void setPictureUrlLarge(String pictureUrlLarge) {
		this.pictureUrlLarge = pictureUrlLarge;
	}

	public String getPicturesUrlSmall() {
		return picturesUrlSmall;
	}

	public void setPicturesUrlSmall(String picturesUrlSmall) {
		this.picturesUrlSmall = picturesUrlSmall;
	}

	public String getYoutubeId() {
		return youtubeId;
	}

	public void setYoutubeId(String youtubeId) {
		this.youtubeId = youtubeId;
	}

	public String[] getHashtagsAlt() {
		return hashtagsAlt;
	}

	public void setHashtagsAlt(String[] hashtagsAlt) {
		this.hashtagsAlt = hashtagsAlt;
	}

	public int getTi() {
		return ti;
	}

	public void setTi(int ti) {
		this.ti = ti;
	}

	public boolean isShowTextOverlay() {
		return showTextOverlay;
	}

	public void setShowTextOverlay(boolean showTextOverlay) {
		this.showTextOverlay = showTextOverlay;
	}

	public String getActionUrl() {
		return actionUrl;
	}

	public void setActionUrl(String actionUrl) {
		this.actionUrl = actionUrl;
	}

	public int getActionType() {
		return actionType;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	/**
	 * Spyglass asks for the text to show for a mention in each display mode, and every branch
	 * derives that text from the hashtag.
	 */
	@Override
	public String getTextForDisplayMode(MentionDisplayMode mode) {
		switch (mode) {
		case FULL:
			return getHashtag();
		case PARTIAL:
			// PARTIAL keeps the first space-separated word only when there are at least two. For
			// example, "#summer fun" splits into ["#summer", "fun"] and gives "#summer", while
			// "#summer" alone gives one part and so an empty string. A null hashtag throws
			// NullPointerException at split.
			String hashtag = getHashtag();
			String[] hashtagParts = hashtag.split(" ");
			return hashtagParts.length > 1 ? hashtagParts[0] : "";
		// NONE, and any mode not listed, shows no text.
		case NONE:
		default:
			return "";
		}
	}
	
	public int getPosterType() {
		return posterType;
	}

	public void setPosterType(int posterType) {
		this.posterType = posterType;
	}

	public boolean isSponsored() {
		return isSponsored;
	}

	public void setIsSponsored(boolean isSponsored) {
		this.isSponsored = isSponsored;
	}

	/**
	 * Constant for every item; the delete style does not depend on any field.
	 */
	@Override
	public MentionDeleteStyle getDeleteStyle() {
		return MentionDeleteStyle.FULL_DELETE;
	}
	
	public int getCampaignType() {
		return campaignType;
	}

	public void setCampaignType(int campaignType) {
		this.campaignType = campaignType;
	}

	/*
	 * all mentions with the same hashtag will be considered the same 
	 */
	@Override
	public int getSuggestibleId() {
		// Uses the hashtag's String hashCode rather than this object's hashCode, so items that
		// differ in other fields still share a suggestion id. A null hashtag throws
		// NullPointerException.
		return getHashtag().hashCode();
	}

	@Override
	public String getSuggestiblePrimaryText() {
		return getHashtag();
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. A change in one must be
	 * mirrored in the other, or every later field is read from the wrong place.
	 */
	public MomentItem(Parcel in) {
		position = in.readInt();
		name = in.readString();
		hashtag = in.readString();
		feedtag = in.readString();
		// createStringArray pairs with writeStringArray, the same as for hashtagsAlt below.
		feedFilters = in.createStringArray();
		coverPicture = in.readString();
		systemPictureUrlLarge = in.readString();
		systemPicturesUrlSmall = in.readString();
		pictureUrlLarge = in.readString();
		picturesUrlSmall = in.readString();
		youtubeId = in.readString();
		hashtagsAlt = in.createStringArray();
		ti = in.readInt();
		// Booleans travel as a single byte, 1 or 0, and any non-zero byte reads back as true.
		showTextOverlay = in.readByte() != 0;
		actionUrl = in.readString();
		actionType = in.readInt();
		posterType = in.readInt();
		campaignType = in.readInt();
		isSponsored = in.readByte() != 0;
	}

	/**
	 * Android finds this public static CREATOR by name to rebuild items from a Parcel; newArray
	 * only allocates an empty array of the requested size.
	 */
	public static final Parcelable.Creator<MomentItem> CREATOR = new Parcelable.Creator<MomentItem>() {
		@Override
		public MomentItem createFromParcel(Parcel in) {
			return new MomentItem(in);
		}

		@Override
		public MomentItem[] newArray(int size) {
			return new MomentItem[size];
		}
	};

	/**
	 * Compares position, ti, actionType, posterType, both booleans, eight strings and both arrays,
	 * but not pictureUrlLarge, picturesUrlSmall or campaignType, so items that differ only in
	 * those three fields are equal. Arrays are compared element by element, so distinct arrays
	 * with the same contents match.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing getClass means a subclass instance never equals a MomentItem, which keeps
		// equals symmetric.
		if (getClass() != obj.getClass())
			return false;
		MomentItem other = (MomentItem) obj;
		if (position != other.position)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (hashtag == null) {
			if (other.hashtag != null)
				return false;
		} else if (!hashtag.equals(other.hashtag))
			return false;
		if (feedtag == null) {
			if (other.feedtag != null)
				return false;
		} else if (!feedtag.equals(other.feedtag))
			return false;
		if (coverPicture == null) {
			if (other.coverPicture != null)
				return false;
		} else if (!coverPicture.equals(other.coverPicture))
			return false;
		if (!Arrays.equals(feedFilters, other.feedFilters))
			return false;
		if (systemPictureUrlLarge == null) {
			if (other.systemPictureUrlLarge != null)
				return false;
		} else if (!systemPictureUrlLarge.equals(other.systemPictureUrlLarge))
			return false;
		if (systemPicturesUrlSmall == null) {
			if (other.systemPicturesUrlSmall != null)
				return false;
		} else if (!systemPicturesUrlSmall.equals(other.systemPicturesUrlSmall))
			return false;
		if (youtubeId == null) {
			if (other.youtubeId != null)
				return false;
		} else if (!youtubeId.equals(other.youtubeId))
			return false;
		if (!Arrays.equals(hashtagsAlt, other.hashtagsAlt))
			return false;
		if (ti != other.ti)
			return false;
		if (showTextOverlay != other.showTextOverlay)
			return false;
		if (actionUrl == null) {
			if (other.actionUrl != null)
				return false;
		} else if (!actionUrl.equals(other.actionUrl))
			return false;
		if (actionType != other.actionType)
			return false;
		if (posterType != other.posterType)
			return false;
		if (isSponsored != other.isSponsored)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Folds in exactly the fields that equals compares, so equal items share a hash. The seed
		// is 0 and each step multiplies by 31 before adding. Example: with only position 2 and
		// isSponsored true, position gives 2, then fifteen further multiplications by 31 and a
		// final +1 give 2·31^15 + 1, wrapped by int overflow.
		final int prime = 31;
		int result = 0;
		result = prime * result + position;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((hashtag == null) ? 0 : hashtag.hashCode());
		result = prime * result + ((feedtag == null) ? 0 : feedtag.hashCode());
		result = prime * result + ((feedFilters == null) ? 0 : Arrays.hashCode(feedFilters));
		result = prime * result + ((coverPicture == null) ? 0 : coverPicture.hashCode());
		result = prime * result + ((systemPictureUrlLarge == null) ? 0 : systemPictureUrlLarge.hashCode());
		result = prime * result + ((systemPicturesUrlSmall == null) ? 0 : systemPicturesUrlSmall.hashCode());
		result = prime * result + ((youtubeId == null) ? 0 : youtubeId.hashCode());
		result = prime * result + ((hashtagsAlt == null) ? 0 : Arrays.hashCode(hashtagsAlt));
		result = prime * result + ti;
		result = prime * result + (showTextOverlay ? 1 : 0);
		result = prime * result + (actionUrl == null ? 0 : actionUrl.hashCode());
		result = prime * result + actionType;
		result = prime * result + posterType;
		result = prime * result + (isSponsored ? 1 : 0);
		return result;
	}

	@Override
	public String toString() {
		// Unlike equals, this prints every field, including campaignType and the second picture
		// pair; arrays are shown by content through Arrays.toString.
		return "MomentItem{" +
				"position=" + position +
				", name='" + name + '\'' +
				", hashtag='" + hashtag + '\'' +
				", feedtag='" + feedtag + '\'' +
				", feedFilters=" + Arrays.toString(feedFilters) +
				", coverPictures='" + coverPicture + '\'' +
				", systemPictureUrlLarge='" + systemPictureUrlLarge + '\'' +
				", systemPicturesUrlSmall='" + systemPicturesUrlSmall + '\'' +
				", pictureUrlLarge='" + pictureUrlLarge + '\'' +
				", picturesUrlSmall='" + picturesUrlSmall + '\'' +
				", youtubeId='" + youtubeId + '\'' +
				", hashtagsAlt=" + Arrays.toString(hashtagsAlt) +
				", ti=" + ti +
				", showTextOverlay=" + showTextOverlay +
				", actionUrl='" + actionUrl + '\'' +
				", actionType=" + actionType +
				", posterType=" + posterType +
				", isSponsored=" + isSponsored +
				", campaignType=" + campaignType +
				'}';
	}

	/**
	 * Zero declares that the parcelled data holds no special objects such as file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes in exactly the order the Parcel constructor reads; add any new field at the same
		// position in both methods.
		dest.writeInt(position);
		dest.writeString(name);
		dest.writeString(hashtag);
		dest.writeString(feedtag);
		dest.writeStringArray(feedFilters);
		dest.writeString(coverPicture);
		dest.writeString(systemPictureUrlLarge);
		dest.writeString(systemPicturesUrlSmall);
		dest.writeString(pictureUrlLarge);
		dest.writeString(picturesUrlSmall);
		dest.writeString(youtubeId);
		dest.writeStringArray(hashtagsAlt);
		dest.writeInt(ti);
		dest.writeByte((byte) (showTextOverlay ? 1 : 0));
		dest.writeString(actionUrl);
		dest.writeInt(actionType);
		dest.writeInt(posterType);
		dest.writeInt(campaignType);
		dest.writeByte((byte) (isSponsored ? 1 : 0));
	}
}
