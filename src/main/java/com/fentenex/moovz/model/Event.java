/*
 * Holds one event as Gson reads it from the server's JSON, each annotated field filled from the
 * key named in its SerializedName, plus a list section number set mostly by the three-argument
 * constructor. Nothing here changes an event after it is built: the getters are the only way out,
 * and the nested Location carries the coordinates.
 */
package com.fentenex.moovz.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An event near the user. start and end are UTC time strings. Entries with id "timeDistance" are
 * list dividers made by Events, whose timeType tells the section (0 now, 1 today, 2 tomorrow,
 * 3 later). Two events are equal when id and timeType match.
 */
public class Event implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("description")
    private String description;
    @SerializedName("venue")
    private String venue;
    @SerializedName("address")
    private String address;
    @SerializedName("distance")
    private String distance;
    @SerializedName("start")
    private String start;
    @SerializedName("end")
    private String end;
    @SerializedName("time_text")
    private String timeText;
    @SerializedName("price")
    private String price;
    @SerializedName("purchase_url")
    private String purchaseUrl;
    @SerializedName("image_id")
    private String imageId;
    @SerializedName("location")
    private Location location;
    @SerializedName("group")
    private EventGroup group;
    @SerializedName("views")
    private EventViews views;

    /**
     * timeType has no SerializedName, so Gson would match it only by the key "timeType"; for
     * server events without that key it keeps its default 0, the same number as the "now" section.
     */
    private int timeType;

    /**
     * An event known only by its id, to be filled from the server.
     */
    public Event(String id) {
        this.id = id;
    }

    /**
     * Only id, start and section are set; every other getter of such an entry answers null, so
     * code that renders it must not rely on name, venue or location.
     */
    public Event(String id, String start, int timeType) {
        this.id = id;
        this.start = start;
        this.timeType = timeType;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getVenue() {
        return venue;
    }

    public String getAddress() {
        return address;
    }

    public String getDistance() {
        return distance;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

    public String getTimeText() {
        return timeText;
    }

    public int getTimeType() {
        return timeType;
    }

    public String getPrice() {
        return price;
    }

    public String getPurchaseUrl() {
        return purchaseUrl;
    }

    public String getImageId() {
        return imageId;
    }

    public Location getLocation() {
        return location;
    }

    public EventGroup getGroup() {
        return group;
    }

    public EventViews getViews() {
        return views;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Event event = (Event) o;

        // The section is compared before the id, so the same id in two sections counts as two
        // entries, e.g. a "timeDistance" divider with timeType 1 is not equal to one with timeType
        // 2.
        if (timeType != event.timeType) return false;
        return id != null ? id.equals(event.id) : event.id == null;
    }

    @Override
    public int hashCode() {
        // Mixes the same two fields as equals, id then timeType with the multiplier 31, e.g. a
        // null id with timeType 2 gives 31 * 0 + 2 = 2; change both methods together.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + timeType;
        return result;
    }

    /**
     * Where the event takes place.
     */
    public static class Location implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Primitive doubles read as 0.0 when the JSON lacks the key, so a missing position cannot
         * be told apart from the point 0, 0.
         */
        @SerializedName("latitude")
        private double latitude;
        @SerializedName("longitude")
        private double longitude;

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }
}
