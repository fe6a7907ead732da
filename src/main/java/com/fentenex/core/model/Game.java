/*
 * Describes one game entry that Gson maps from JSON, with @SerializedName binding each field to a
 * snake_case key such as media_type or call_to_action. The short constants list the known values
 * of type and actionType, but those fields are plain ints, so any number in the JSON is accepted.
 * Implementing Serializable lets instances be written with Java serialization. equals and hashCode
 * compare all nine fields.
 */
package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Game implements Serializable {
    /**
     * GAME_MEDIATYPE_IMAGE game contains image
     */
    public static final short GAME_MEDIATYPE_IMAGE = 1;

    /**
     * GAME_MEDIATYPE_GIF game contains gif
     */
    public static final short GAME_MEDIATYPE_GIF = 2;
    /**
     * GAME_MEDIATYPE_VIDEO game contains video
     */
    public static final short GAME_MEDIATYPE_VIDEO = 3;

    /**
     * GAME_ACTIONTYPE_INTERNAL game action contains a play
     */
    public static final short GAME_ACTIONTYPE_INTERNAL = 1;

    /**
     * GAME_ACTIONTYPE_EXTERNAL game action contains a link
     */
    public static final short GAME_ACTIONTYPE_EXTERNAL = 2;

    /**
     * Each key must match the JSON exactly. Renaming a Java field is harmless, but changing a key
     * string here means that field no longer deserializes and stays null or 0.
     */
    @SerializedName("id")
    private String id;

    /**
     * Holds one of the GAME_MEDIATYPE constants, 1 to 3; those short constants widen to int when
     * compared with it.
     */
    @SerializedName("media_type")
    private int type;

    /**
     * Holds GAME_ACTIONTYPE_INTERNAL or GAME_ACTIONTYPE_EXTERNAL; nothing in this class checks the
     * value.
     */
    @SerializedName("action_type")
    private int actionType;

    @SerializedName("title")
    private String title;

    @SerializedName("subtitle")
    private String subtitle;

    @SerializedName("description")
    private String description;

    @SerializedName("media_url")
    private String mediaUrl;

    @SerializedName("action_url")
    private String actionUrl;

    /**
     * Stored as cta in Java but read from the call_to_action key in JSON.
     */
    @SerializedName("call_to_action")
    private String cta;

    /**
     * Gson uses this constructor when it exists and then sets fields by reflection, so fields
     * absent from the JSON stay null or 0.
     */
    public Game() {

    }

    /**
     * Takes id, then media type, then action type, then the six strings. type and actionType are
     * adjacent ints, so swapping them still compiles.
     */
    public Game(String id, int type, int actionType, String title, String subtitle, String description, String mediaUrl, String actionUrl, String cta) {
        this.id = id;
        this.type = type;
        this.actionType = actionType;
        this.title = title;
        this.subtitle = subtitle;
        this.description = description;
        this.mediaUrl = mediaUrl;
        this.actionUrl = actionUrl;
        this.cta = cta;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public void setActionUrl(String actionUrl) {
        this.actionUrl = actionUrl;
    }

    public String getCta() {
        return cta;
    }

    public void setCta(String cta) {
        this.cta = cta;
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means an instance of a subclass never equals a plain Game, even
        // with identical fields.
        if (o == null || getClass() != o.getClass()) return false;

        Game game = (Game) o;

        if (type != game.type) return false;
        if (actionType != game.actionType) return false;
        if (id != null ? !id.equals(game.id) : game.id != null) return false;
        if (title != null ? !title.equals(game.title) : game.title != null) return false;
        if (subtitle != null ? !subtitle.equals(game.subtitle) : game.subtitle != null)
            return false;
        if (description != null ? !description.equals(game.description)
                : game.description != null)
            return false;
        if (mediaUrl != null ? !mediaUrl.equals(game.mediaUrl) : game.mediaUrl != null)
            return false;
        if (actionUrl != null ? !actionUrl.equals(game.actionUrl) : game.actionUrl != null)
            return false;
        // Null-safe string checks: two null values count as equal, but a null and a non-null value
        // do not.
        return !(cta != null ? !cta.equals(game.cta) : game.cta != null);

    }

    @Override
    public int hashCode() {
        // Hashes the same nine fields that equals compares, with each null string contributing 0,
        // so equal games produce equal hashes.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + type;
        result = 31 * result + actionType;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (subtitle != null ? subtitle.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (mediaUrl != null ? mediaUrl.hashCode() : 0);
        result = 31 * result + (actionUrl != null ? actionUrl.hashCode() : 0);
        result = 31 * result + (cta != null ? cta.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Game{" + "id='" + id + '\'' + ", type=" + type + ", actionType=" + actionType
                + ", title='" + title + '\'' + ", subtitle='" + subtitle + '\'' + ", description='"
                + description + '\'' + ", mediaUrl='" + mediaUrl + '\'' + ", actionUrl='"
                + actionUrl + '\'' + ", cta='" + cta + '\'' + '}';
    }
}
