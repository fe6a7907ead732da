/*
 * Describes one hashtag with its display names, feed tag and filters, several picture URLs, an
 * optional YouTube id, alternative hashtags and action settings, filled by Gson from the JSON keys
 * on the fields. It implements spyglass's Mentionable so it can be offered as a suggestion and
 * inserted as a mention, taking its text and id from the hashtag string. It also travels through
 * Android Parcels, where writeToParcel and the Parcel constructor must handle the same 18 values
 * in the same order, and through Java serialization. Equality and hashing cover every field and
 * compare the two arrays by content.
 */
package com.fentenex.core.model;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;
import com.linkedin.android.spyglass.mentions.Mentionable;

import java.io.Serializable;
import java.util.Arrays;

public class HashtagItem implements Mentionable, Serializable {

    private static final long serialVersionUID = -2339403884990067680L;

    @SerializedName("name")
    private String name;

    @SerializedName("hashtag")
    private String hashtag;

    @SerializedName("feedtag")
    private String feedtag;

    /**
     * The two array fields are compared, hashed and printed by content through Arrays, not by
     * reference.
     */
    @SerializedName("feed_filters")
    private String[] feedFilters;

    @SerializedName("poster_image")
    private String coverPicture;

    /**
     * Four picture URLs are kept apart: the large and small system ones here and the plain large
     * and small ones next; the SearchResult constructor fills only the small system one.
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

    /**
     * show text overlay or not
     */
    @SerializedName("show_text")
    private boolean showTextOverlay;

    /**
     * where we go on click
     */
    @SerializedName("url")
    private String actionUrl;

    @SerializedName("action_type")
    private int actionType;

    @SerializedName("poster_type")
    private int posterType;

    @SerializedName("campaign_type")
    private int campaignType;

    /**
     * Position
     */
    @SerializedName("pos")
    private int position;

    public HashtagItem() {
    }

    /**
     * Copies fifteen values straight in; pictureUrlLarge, picturesUrlSmall and campaignType are
     * not among them and keep null or 0, and the arrays are kept by reference, so later changes to
     * the caller's arrays show here.
     */
    public HashtagItem(int position, String name, String hashtag, String feedtag, String[] feedFilters, String coverPicture, String systemPictureUrlLarge, String systemPicturesUrlSmall, String youtubeId, String[] hashtagsAlt, int ti, boolean showTextOverlay, String actionUrl, int actionType, int posterType) {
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
    }

    /**
     * Uses the result's name as both name and hashtag and its image id as the small system
     * picture; every other field keeps its default, such as position 0 and showTextOverlay false.
     */
    public HashtagItem(SearchResult res) {
        this.name = res.getName();
        this.hashtag = res.getName();
        this.systemPicturesUrlSmall = res.getImageId();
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
     * Gives the text shown for a mention in each display mode; FULL is the whole hashtag, while
     * NONE and any other mode give an empty string.
     */
    @Override
    public String getTextForDisplayMode(MentionDisplayMode displayMode) {
        switch (displayMode) {
            case FULL:
                return getHashtag();
            case PARTIAL:
                // Splits on single spaces, so "summer vibes" yields ["summer", "vibes"] and
                // "summer" is returned; a null hashtag throws here.
                String[] split = getHashtag().split(" ");
                if (split.length > 1) return split[0];
            // A one-word hashtag fails the length check and falls through to this case, so PARTIAL
            // returns "" for "summer".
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

    /**
     * The constant style means a mention of this item is always deleted as a whole.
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

    /**
     * Derives the suggestion id from the hashtag text, so two items with the same hashtag get the
     * same id whatever their other fields hold; hashtag must be non-null.
     */
    @Override
    public int getSuggestibleId() {
        return getHashtag().hashCode();
    }

    /**
     * The hashtag, not the name, is the text listed for the suggestion.
     */
    @Override
    public String getSuggestiblePrimaryText() {
        return getHashtag();
    }

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes 18 values in a fixed order that the Parcel constructor reads back one by one; adding,
     * removing or reordering a field here without the same change there shifts every later read.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.position);
        dest.writeString(this.name);
        dest.writeString(this.hashtag);
        dest.writeString(this.feedtag);
        // writeStringArray records the length or a null marker, so createStringArray on the read
        // side rebuilds the array, null included.
        dest.writeStringArray(this.feedFilters);
        dest.writeString(this.coverPicture);
        dest.writeString(this.systemPictureUrlLarge);
        dest.writeString(this.systemPicturesUrlSmall);
        dest.writeString(this.pictureUrlLarge);
        dest.writeString(this.picturesUrlSmall);
        dest.writeString(this.youtubeId);
        dest.writeStringArray(this.hashtagsAlt);
        dest.writeInt(this.ti);
        // The flag goes as one byte, 1 for true and 0 for false, to match the readByte check in
        // the Parcel constructor.
        dest.writeByte(this.showTextOverlay ? (byte) 1 : (byte) 0);
        dest.writeString(this.actionUrl);
        dest.writeInt(this.actionType);
        dest.writeInt(this.posterType);
        dest.writeInt(this.campaignType);
    }

    /**
     * Rebuilds an item from a parcel in exactly the order writeToParcel used; CREATOR calls it.
     */
    public HashtagItem(Parcel in) {
        this.position = in.readInt();
        this.name = in.readString();
        this.hashtag = in.readString();
        this.feedtag = in.readString();
        this.feedFilters = in.createStringArray();
        this.coverPicture = in.readString();
        this.systemPictureUrlLarge = in.readString();
        this.systemPicturesUrlSmall = in.readString();
        this.pictureUrlLarge = in.readString();
        this.picturesUrlSmall = in.readString();
        this.youtubeId = in.readString();
        this.hashtagsAlt = in.createStringArray();
        this.ti = in.readInt();
        // Any non-zero byte reads as true, so only 0 gives false.
        this.showTextOverlay = in.readByte() != 0;
        this.actionUrl = in.readString();
        this.actionType = in.readInt();
        this.posterType = in.readInt();
        this.campaignType = in.readInt();
    }

    /**
     * Android looks up this static CREATOR by name to unparcel items and build typed arrays;
     * newArray returns an array of nulls of the given size.
     */
    public static final Creator<HashtagItem> CREATOR = new Creator<HashtagItem>() {
        @Override
        public HashtagItem createFromParcel(Parcel source) {
            return new HashtagItem(source);
        }

        @Override
        public HashtagItem[] newArray(int size) {
            return new HashtagItem[size];
        }
    };

    /**
     * Every field takes part: the six primitive fields are checked first, then the strings with
     * null-safe equality, and the two arrays with Arrays.equals, so equal contents match even in
     * different array objects.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HashtagItem item = (HashtagItem) o;

        if (position != item.position) return false;
        if (ti != item.ti) return false;
        if (showTextOverlay != item.showTextOverlay) return false;
        if (actionType != item.actionType) return false;
        if (posterType != item.posterType) return false;
        if (campaignType != item.campaignType) return false;
        if (name != null ? !name.equals(item.name) : item.name != null) return false;
        if (hashtag != null ? !hashtag.equals(item.hashtag) : item.hashtag != null) return false;
        if (feedtag != null ? !feedtag.equals(item.feedtag) : item.feedtag != null) return false;
        if (!Arrays.equals(feedFilters, item.feedFilters)) return false;
        if (coverPicture != null ? !coverPicture.equals(item.coverPicture) : item.coverPicture != null)
            return false;
        if (systemPictureUrlLarge != null ? !systemPictureUrlLarge.equals(item.systemPictureUrlLarge) : item.systemPictureUrlLarge != null)
            return false;
        if (systemPicturesUrlSmall != null ? !systemPicturesUrlSmall.equals(item.systemPicturesUrlSmall) : item.systemPicturesUrlSmall != null)
            return false;
        if (pictureUrlLarge != null ? !pictureUrlLarge.equals(item.pictureUrlLarge) : item.pictureUrlLarge != null)
            return false;
        if (picturesUrlSmall != null ? !picturesUrlSmall.equals(item.picturesUrlSmall) : item.picturesUrlSmall != null)
            return false;
        if (youtubeId != null ? !youtubeId.equals(item.youtubeId) : item.youtubeId != null)
            return false;
        if (!Arrays.equals(hashtagsAlt, item.hashtagsAlt)) return false;
        return actionUrl != null ? actionUrl.equals(item.actionUrl) : item.actionUrl == null;
    }

    /**
     * Folds all 18 fields with the multiplier 31, with null strings counting 0, arrays hashed
     * through Arrays.hashCode and the flag as 1 or 0, so items that are equal share a hash;
     * position 2 with every other field null or 0 gives 2 times 31 to the 17th power, wrapping on
     * int overflow.
     */
    @Override
    public int hashCode() {
        int result = position;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (hashtag != null ? hashtag.hashCode() : 0);
        result = 31 * result + (feedtag != null ? feedtag.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(feedFilters);
        result = 31 * result + (coverPicture != null ? coverPicture.hashCode() : 0);
        result = 31 * result + (systemPictureUrlLarge != null ? systemPictureUrlLarge.hashCode() : 0);
        result = 31 * result + (systemPicturesUrlSmall != null ? systemPicturesUrlSmall.hashCode() : 0);
        result = 31 * result + (pictureUrlLarge != null ? pictureUrlLarge.hashCode() : 0);
        result = 31 * result + (picturesUrlSmall != null ? picturesUrlSmall.hashCode() : 0);
        result = 31 * result + (youtubeId != null ? youtubeId.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(hashtagsAlt);
        result = 31 * result + ti;
        result = 31 * result + (showTextOverlay ? 1 : 0);
        result = 31 * result + (actionUrl != null ? actionUrl.hashCode() : 0);
        result = 31 * result + actionType;
        result = 31 * result + posterType;
        result = 31 * result + campaignType;
        return result;
    }

    /**
     * Prints arrays through Arrays.toString so their contents appear, not an identity hash.
     */
    @Override
    public String toString() {
        return "HashtagItem{" +
                "position=" + position +
                ", name='" + name + '\'' +
                ", hashtag='" + hashtag + '\'' +
                ", feedtag='" + feedtag + '\'' +
                ", feedFilters=" + Arrays.toString(feedFilters) +
                ", coverPicture='" + coverPicture + '\'' +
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
                ", campaignType=" + campaignType +
                '}';
    }
}
