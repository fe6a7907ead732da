/*
 * Describes one story that Gson reads from the server. The like count and the saved-to-profile
 * flag can be changed on the client afterwards through their setters, and a story's identity is
 * its id alone.
 */
package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A story: a short-lived image (media type 1) or video (2) stored under file_id. counter is the
 * number of likes it got. Two stories are equal when their ids match.
 */
public class Story implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("id")
    private String id;
    @SerializedName("file_id")
    private String mediaId;
    @SerializedName("type")
    private int mediaType;
    @SerializedName("date")
    private String time;
    @SerializedName("likes")
    private int counter;
    @SerializedName("save_to_profile")
    private boolean isSaved;
    @SerializedName("duration")
    private double duration;
    @SerializedName("media_width")
    private int width;
    @SerializedName("media_height")
    private int height;

    public String getId() {
        return id;
    }

    public String getMediaId() {
        return mediaId;
    }

    public int getMediaType() {
        return mediaType;
    }

    public String getTime() {
        return time;
    }

    public int getCounter() {
        return counter;
    }

    /**
     * Changing the like count leaves equals and hashCode untouched, since both use only the id, so
     * a story can be updated while it sits in a hash set or used as a map key.
     */
    public void setCounter(int counter) {
        this.counter = counter;
    }

    public boolean isSaved() {
        return isSaved;
    }

    public void setSaved(boolean saved) {
        isSaved = saved;
    }

    public double getDuration() {
        return duration;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Story story = (Story) o;

        // Two stories with null ids are equal. Otherwise they match by id text, so a refreshed
        // copy with new counts is found equal to the old one in lists.
        return id != null ? id.equals(story.id) : story.id == null;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
