package com.fentenex.moovz.model;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.Serializable;
import java.util.List;

/**
 * A story: a short-lived image (media type 1) or video (2) stored under file_id. counter is the
 * number of likes it got. A story being made on this device also keeps the paths of its local
 * file and video thumbnail. Two stories are equal when their ids match; "CREATE_STORY" and "TEMP"
 * are ids of placeholders made by the app.
 */
public class Story implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("id")
    private String id;
    @SerializedName("file_id")
    private String mediaId;
    @SerializedName("date")
    private String time;
    @SerializedName("distance")
    private String distance;
    @SerializedName("type")
    private int mediaType;
    @SerializedName("likes")
    private int counter;
    @SerializedName("save_to_profile")
    private boolean isSaved;
    @SerializedName("is_viewed")
    private boolean isViewed;
    @SerializedName("owner")
    private ProfileItem owner;
    @SerializedName("viewers")
    private List<ProfileItem> viewers;
    @SerializedName("viewers_count")
    private int viewersCounter;
    @SerializedName("is_system_story")
    private boolean isSystem;
    @SerializedName("duration")
    private double duration;
    @SerializedName("media_width")
    private int width;
    @SerializedName("media_height")
    private int height;

    private String filePath;
    private String thumbnailFilePath;

    public Story(String id) {
        this.id = id;
    }

    public Story(String id, String mediaId, String time, String distance, int mediaType, int counter,
                 boolean isSaved, boolean isViewed, ProfileItem owner, List<ProfileItem> viewers,
                 int viewersCounter, boolean isSystem) {
        this.id = id;
        this.mediaId = mediaId;
        this.time = time;
        this.distance = distance;
        this.mediaType = mediaType;
        this.counter = counter;
        this.isSaved = isSaved;
        this.isViewed = isViewed;
        this.owner = owner;
        this.viewers = viewers;
        this.viewersCounter = viewersCounter;
        this.isSystem = isSystem;
    }

    public String getId() {
        return id;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDistance() {
        return distance;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public void addCounter() {
        counter++;
    }

    public boolean isSaved() {
        return isSaved;
    }

    public void setSaved(boolean saved) {
        isSaved = saved;
    }

    public ProfileItem getOwner() {
        return owner;
    }

    public List<ProfileItem> getViewers() {
        return viewers;
    }

    public int getViewersCounter() {
        return viewersCounter;
    }

    public boolean isSystem() {
        return isSystem;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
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

    /**
     * The local media file, kept as a path so the story stays plain to serialize; null if none.
     */
    public File getFile() {
        return filePath == null ? null : new File(filePath);
    }

    public void setFile(File file) {
        this.filePath = file == null ? null : file.getPath();
    }

    public File getThumbnailFile() {
        return thumbnailFilePath == null ? null : new File(thumbnailFilePath);
    }

    public void setThumbnailFile(File thumbnailFile) {
        this.thumbnailFilePath = thumbnailFile == null ? null : thumbnailFile.getPath();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Story story = (Story) o;

        return id != null ? id.equals(story.id) : story.id == null;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Story{" +
                "id='" + id + '\'' +
                ", mediaId='" + mediaId + '\'' +
                ", mediaType=" + mediaType +
                ", time='" + time + '\'' +
                ", counter=" + counter +
                ", filePath='" + filePath + '\'' +
                '}';
    }
}
