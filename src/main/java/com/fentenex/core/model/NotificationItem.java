/*
 * Holds one notification entry as Gson reads it from the server's JSON, plus the user mentions a
 * caller attaches afterwards through setUserLinks. The natural order puts newest entries first by
 * comparing their date text. equals and hashCode use the same four fields (type, user id, content
 * id, date), so repeated entries can be dropped from hash sets. setContent lets a caller replace
 * the displayed text, which equality ignores.
 */
package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * One entry of the user's notification list. An aggregated entry also carries the other users
 * who did the same thing, in parallel lists. Natural order is newest first by time; two entries
 * are equal when type, user, content and time match.
 */
public class NotificationItem implements Serializable, Comparable<NotificationItem> {

    private static final long serialVersionUID = 1L;

    @SerializedName("type")
    private int type;
    @SerializedName("user_id")
    private String userId;
    @SerializedName("username")
    private String userName;
    @SerializedName("picture_id")
    private String pictureId;
    @SerializedName("country_code")
    private String countryCode;
    @SerializedName("team_id")
    private String teamId;
    @SerializedName("content")
    private String content;
    @SerializedName("content_id")
    private String contentId;
    @SerializedName("date")
    private String time;
    @SerializedName("is_aggregated")
    private boolean isAggregated;
    /**
     * When a key is missing, Gson leaves the matching list null, not empty, so readers must check
     * before iterating.
     */
    @SerializedName("aggregated_user_ids")
    private List<String> aggregatedUserIds;
    @SerializedName("aggregated_user_names")
    private List<String> aggregatedUserNames;
    @SerializedName("aggregated_picture_ids")
    private List<String> aggregatePictureIds;
    @SerializedName("aggregated_country_codes")
    private List<String> aggregateCountryCodes;
    @SerializedName("x_data")
    private StreamItem xData;

    /**
     * Not read from JSON: it stays null until setUserLinks is called, and Java serialization still
     * carries it because it is not transient.
     */
    private List<UserLink> userLinks;

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getPictureId() {
        return pictureId;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getTeamId() {
        return teamId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContentId() {
        return contentId;
    }

    public String getTime() {
        return time;
    }

    public boolean isAggregated() {
        return isAggregated;
    }

    public List<String> getAggregatedUserIds() {
        return aggregatedUserIds;
    }

    public List<String> getAggregatedUserNames() {
        return aggregatedUserNames;
    }

    public List<String> getAggregatePictureIds() {
        return aggregatePictureIds;
    }

    public List<String> getAggregateCountryCodes() {
        return aggregateCountryCodes;
    }

    public StreamItem getxData() {
        return xData;
    }

    public void setUserLinks(List<UserLink> userLinks) {
        this.userLinks = userLinks;
    }

    /**
     * Newer first. Times are ISO-like strings, so they order as text; a missing time sorts last.
     */
    @Override
    public int compareTo(NotificationItem other) {
        // Two null times tie at 0; a null on this side returns 1, so this entry goes after the
        // other.
        if (time == null) return other.time == null ? 0 : 1;
        if (other.time == null) return -1;
        // The arguments are reversed to give descending order. With time "B" here and "A" in the
        // other entry, "A".compareTo("B") is negative, so this entry sorts first.
        return other.time.compareTo(time);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NotificationItem that = (NotificationItem) o;

        // Equality keys on the content id, not the content text, so replacing the text with
        // setContent changes neither equals nor the hash code.
        if (type != that.type) return false;
        if (userId != null ? !userId.equals(that.userId) : that.userId != null) return false;
        if (contentId != null ? !contentId.equals(that.contentId) : that.contentId != null) return false;
        return time != null ? time.equals(that.time) : that.time == null;
    }

    @Override
    public int hashCode() {
        // Built from the same four fields as equals with the usual 31 multiplier, so equal entries
        // hash alike; a null field counts as 0.
        int result = type;
        result = 31 * result + (userId != null ? userId.hashCode() : 0);
        result = 31 * result + (contentId != null ? contentId.hashCode() : 0);
        result = 31 * result + (time != null ? time.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "NotificationItem{" +
                "type=" + type +
                ", userId='" + userId + '\'' +
                ", contentId='" + contentId + '\'' +
                ", content='" + content + '\'' +
                ", time='" + time + '\'' +
                '}';
    }
}
