/*
 * Models one notification as Gson reads it from the server's keys, or as a local profile-view
 * entry built from a ProfileItem. merge grows four parallel aggregated lists one user at a time,
 * so index i of each list describes the same user. compareTo looks at the time string alone, while
 * equals and hashCode also use type, user id and content id, so two entries with the same time
 * sort as equal without being equal.
 */
package com.fentenex.moovz.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the user's notification list. type is a NotificationType value. An aggregated entry
 * also carries the other users who did the same thing, in parallel lists. owner is the author of
 * the content the notification is about. Natural order is oldest first by time; two entries are
 * equal when type, user, content and time match.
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
    @SerializedName("owner_user_id")
    private String ownerUserId;
    @SerializedName("owner_username")
    private String ownerUserName;
    @SerializedName("title")
    private String title;
    @SerializedName("content")
    private String content;
    @SerializedName("content_id")
    private String contentId;
    @SerializedName("comment_id")
    private String commentId;
    @SerializedName("story_id")
    private String storyId;
    /**
     * The server's "date" key lands in time, the field that ordering and equality rely on.
     */
    @SerializedName("date")
    private String time;
    @SerializedName("is_unread")
    private boolean isUnread;
    @SerializedName("is_favorite")
    private boolean isFavorite;
    @SerializedName("is_aggregated")
    private boolean isAggregated;
    @SerializedName("aggregated_user_ids")
    private List<String> aggregatedUserIds;
    @SerializedName("aggregated_user_names")
    private List<String> aggregatedUserNames;
    @SerializedName("aggregated_picture_ids")
    private List<String> aggregatePictureIds;
    @SerializedName("aggregated_country_codes")
    private List<String> aggregateCountryCodes;
    @SerializedName("aggregated_owner_user_names")
    private List<String> aggregatedOwnerUserNames;
    @SerializedName("x_data")
    private NotificationXData xData;

    /**
     * No SerializedName, so Gson would match it only by the key "userLinks"; here it is set only
     * through setUserLinks.
     */
    private List<UserLink> userLinks;

    public NotificationItem() {
    }

    /**
     * A "viewed my profile" entry for one viewer.
     */
    public NotificationItem(ProfileItem profileItem) {
        // Stores the value 3, which values()[3] turns back into ViewMyProfile.
        this.type = NotificationType.ViewMyProfile.getValue();
        this.userId = profileItem.getUserId();
        this.userName = profileItem.getNickname();
        this.pictureId = profileItem.getPictureId();
        this.countryCode = profileItem.getCountryCode();
    }

    /**
     * Adds the user of other to this entry's aggregated users.
     */
    public void merge(NotificationItem other) {
        // Each list is created on the first merge, so an entry that came without aggregated keys
        // can still take merges; all four grow together, keeping index i the same user in each.
        if (aggregatedUserIds == null) aggregatedUserIds = new ArrayList<>();
        if (aggregatedUserNames == null) aggregatedUserNames = new ArrayList<>();
        if (aggregatePictureIds == null) aggregatePictureIds = new ArrayList<>();
        if (aggregateCountryCodes == null) aggregateCountryCodes = new ArrayList<>();
        // Only the other entry's own user is added, not its aggregated users, and
        // aggregatedOwnerUserNames is left as it is; e.g. merging B and then C into A gives ids
        // [B, C] while A stays in userId.
        aggregatedUserIds.add(other.getUserId());
        aggregatedUserNames.add(other.getUserName());
        aggregatePictureIds.add(other.getPictureId());
        aggregateCountryCodes.add(other.getCountryCode());
        // Set after the adds, so the entry counts as aggregated even if the server sent false.
        isAggregated = true;
    }

    public int getType() {
        return type;
    }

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

    public String getOwnerUserId() {
        return ownerUserId;
    }

    public String getOwnerUserName() {
        return ownerUserName;
    }

    public String getTitle() {
        return title;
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

    public String getCommentId() {
        return commentId;
    }

    public String getStoryId() {
        return storyId;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public boolean isUnread() {
        return isUnread;
    }

    public void setUnread(boolean unread) {
        isUnread = unread;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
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

    public List<String> getAggregatedOwnerUserNames() {
        return aggregatedOwnerUserNames;
    }

    public NotificationXData getxData() {
        return xData;
    }

    public void setUserLinks(List<UserLink> userLinks) {
        this.userLinks = userLinks;
    }

    /**
     * Older first. Times are ISO-like strings, so they order as text; a missing time sorts first.
     */
    @Override
    public int compareTo(NotificationItem other) {
        // Two null times compare as 0 and a null time against any set one gives -1; text order
        // matches time order only when all strings share one layout and zone with fixed field
        // widths.
        if (time == null) return other.time == null ? 0 : -1;
        if (other.time == null) return 1;
        return time.compareTo(other.time);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NotificationItem that = (NotificationItem) o;

        // equals and hashCode below use the same four fields, type, user id, content id and time,
        // and must change together.
        if (type != that.type) return false;
        if (userId != null ? !userId.equals(that.userId) : that.userId != null) return false;
        if (contentId != null ? !contentId.equals(that.contentId) : that.contentId != null) return false;
        return time != null ? time.equals(that.time) : that.time == null;
    }

    @Override
    public int hashCode() {
        // Example: type 2 with all strings null gives 2, then 62, 1922 and 59582 after the three
        // multiply-by-31 steps.
        int result = type;
        result = 31 * result + (userId != null ? userId.hashCode() : 0);
        result = 31 * result + (contentId != null ? contentId.hashCode() : 0);
        result = 31 * result + (time != null ? time.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Shows only five fields; names, owner, flags and aggregated lists are left out of the
        // text.
        return "NotificationItem{" +
                "type=" + type +
                ", userId='" + userId + '\'' +
                ", contentId='" + contentId + '\'' +
                ", content='" + content + '\'' +
                ", time='" + time + '\'' +
                '}';
    }

    /**
     * The kinds of notification. The first seventeen are listed in value order, so values()[type]
     * finds them by value.
     */
    public enum NotificationType {
        None(0),
        Lick(1),
        Comment(2),
        ViewMyProfile(3),
        Follow(4),
        UserPost(5),
        Interaction(6),
        UploadDone(7),
        NewPost(8),
        CoComment(9),
        LickMyImage(10),
        CommentMyImage(11),
        MentionInPost(12),
        MentionInComment(13),
        LikedMyComment(14),
        SharedMyPost(15),
        announcement(16),
        /**
         * From here value and ordinal part: yourBirthday has value 30 but ordinal 17, so
         * values()[30] throws ArrayIndexOutOfBoundsException and these four need a search by
         * getValue.
         */
        yourBirthday(30),
        friendsBirthday(31),
        yourBirthdayReceivedWish(32),
        storyLikes(39);

        /**
         * The server's type number, the one stored in NotificationItem.type.
         */
        private final int value;

        NotificationType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
