package com.fentenex.core.model;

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
    @SerializedName("start")
    private String start;
    @SerializedName("end")
    private String end;

    private int timeType;

    public Event() {
    }

    public Event(String id, String start, int timeType) {
        this.id = id;
        this.start = start;
        this.timeType = timeType;
    }

    public String getId() {
        return id;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Event event = (Event) o;

        if (timeType != event.timeType) return false;
        return id != null ? id.equals(event.id) : event.id == null;
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + timeType;
        return result;
    }
}
