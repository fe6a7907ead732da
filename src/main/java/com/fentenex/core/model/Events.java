/*
 * Keeps a page of events and its paging flags, merges more events in without duplicates, and can
 * insert divider entries that group the list by time. addEvents and addEvent rebuild the list
 * through a LinkedHashSet, so the chosen side sets the order and Event.equals drops repeats.
 * addEventTimeDividers walks the list in its current order and inserts a "timeDistance" marker
 * before the first event that is running now, starts later today, starts tomorrow, or starts later
 * still. The flags recording which dividers exist belong to the instance, so a second call adds
 * only categories not yet placed.
 */
package com.fentenex.core.model;

import android.text.format.DateUtils;

import com.fentenex.core.utility.TimeFormats;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Events {
    private List<Event> events;
    private boolean isPaged;
    private int currentPage;
    private int pages;
    private boolean isNew;
    private boolean isPulled;

    // Whether the matching time divider has already been added
    private boolean hasNow = false;
    private boolean hasToday = false;
    private boolean hasTomorrow = false;
    private boolean hasFuture = false;

    /**
     * Starts with an empty list so the merge methods can read it at once; the other constructor
     * keeps whatever list it is given.
     */
    public Events() {
        this.events = new ArrayList<>();
    }
    public Events(final List<Event> events, final boolean isPaged, final int currentPage,
                  final int pages, final boolean isNew, final boolean isPulled) {
        this.events = events;
        this.isPaged = isPaged;
        this.currentPage = currentPage;
        this.pages = pages;
        this.isNew = isNew;
        this.isPulled = isPulled;
    }

    public List<Event> getEvents() {
        return events;
    }

    public void setEvents(final List<Event> events) {
        this.events = events;
    }

    public boolean isPaged() {
        return isPaged;
    }

    public void setPaged(final boolean paged) {
        isPaged = paged;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(final int currentPage) {
        this.currentPage = currentPage;
    }

    public int getPages() {
        return pages;
    }

    public void setPages(final int pages) {
        this.pages = pages;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(final boolean aNew) {
        isNew = aNew;
    }

    public boolean isPulled() {
        return isPulled;
    }

    public void setPulled(final boolean pulled) {
        isPulled = pulled;
    }

    /**
     * Inserting at i moves the current event to i+1; setting i to i+1 and letting the loop add one
     * more goes on to the next real event. Each later category also sets the earlier flags, so an
     * earlier divider never lands after a later one. For [A now, B later today, C tomorrow, D in
     * three days] the result is [divider 0, A, divider 1, B, divider 2, C, divider 3, D].
     */
    public void addEventTimeDividers() {
        // With fewer than two events no grouping is attempted.
        if (events == null || events.size() <= 1) {
            return;
        }

        // Read once, so every comparison in the loop uses the same instant.
        final Date today = new Date();
        Date eventStart, eventEnd;

        for (int i = 0; i < events.size(); i++) {
            final Event event = events.get(i);
            // Existing dividers and events lacking either time are passed over, so a repeated call
            // does not treat markers as events.
            if (event == null || event.getId().equals("timeDistance")
                    || event.getStart() == null || event.getEnd() == null) {
                continue;
            }
            try {
                if (!hasNow) {
                    eventStart = TimeFormats.FORMATTERUTC.parse(event.getStart());
                    eventEnd = TimeFormats.FORMATTERUTC.parse(event.getEnd());

                    // Check if event is currently happening
                    if (today.after(eventStart) && today.before(eventEnd)) {
                        events.add(i, new Event("timeDistance", event.getStart(), 0));
                        hasNow = true;
                        i = i + 1;
                        continue;
                    }

                }

                if (!hasToday) {
                    eventStart = TimeFormats.FORMATTERUTC.parse(event.getStart());

                    // Check if event starts later today
                    if (DateUtils.isToday(eventStart.getTime()) && today.before(eventStart)) {
                        events.add(i, new Event("timeDistance", event.getStart(), 1));
                        hasToday = true;
                        hasNow = true;
                        i = i + 1;
                        continue;
                    }
                }

                if (!hasTomorrow) {
                    eventStart = TimeFormats.FORMATTERUTC.parse(event.getStart());

                    // Check if event is tomorrow
                    if (DateUtils.isToday(eventStart.getTime() - DateUtils.DAY_IN_MILLIS)) {
                        events.add(i, new Event("timeDistance", event.getStart(), 2));
                        hasTomorrow = true;
                        hasToday = true;
                        hasNow = true;
                        i = i + 1;
                        continue;
                    }
                }

                if (!hasFuture) {
                    eventStart = TimeFormats.FORMATTERUTC.parse(event.getStart());

                    // Check if event starts more than one calendar day ahead
                    if (today.before(eventStart) && !DateUtils.isToday(eventStart.getTime())
                            && !DateUtils.isToday(eventStart.getTime() - DateUtils.DAY_IN_MILLIS)) {
                        events.add(i, new Event("timeDistance", event.getStart(), 3));
                        hasFuture = true;
                        hasTomorrow = true;
                        hasToday = true;
                        hasNow = true;
                        // Every flag is set by now, so no later event can get a divider and the
                        // loop stops.
                        break;
                    }
                }
            } catch (ParseException e) {
                // A start or end that fails to parse leaves that event without a divider, and the
                // loop goes on with the next one.
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the size after merging minus the size before. Existing [A,B] with incoming [B,C]
     * gives [B,C,A] when isFromUnshift is set and [A,B,C] otherwise; both return 1. The list is
     * read directly, so it must be non-null when otherEventList is non-null.
     */
    public int addEvents(final List<Event> otherEventList, final boolean isFromUnshift) {
        int result = 0;
        if (events != null) {
            result = events.size();
        }
        if (otherEventList != null) {
            Set<Event> eventsSet = new LinkedHashSet<>();
            if (isFromUnshift) {
                eventsSet.addAll(otherEventList);
                eventsSet.addAll(events);
            } else {
                eventsSet.addAll(events);
                eventsSet.addAll(otherEventList);
            }
            events = new ArrayList<>(eventsSet);
            return events.size() - result;
        }
        return 0;
    }

    /**
     * Works like addEvents for one event: it returns 1 when the event is new and 0 when an equal
     * one exists, though with isFromUnshift that existing one still moves to the front.
     */
    public int addEvent(final Event event, final boolean isFromUnshift) {
        int result = 0;
        if (events != null) {
            result = events.size();
        }

        if (event != null) {
            Set<Event> eventSet = new LinkedHashSet<>();
            if (isFromUnshift) {
                eventSet.add(event);
                eventSet.addAll(events);
            } else {
                eventSet.addAll(events);
                eventSet.add(event);
            }

            events = new ArrayList<>(eventSet);
            return events.size() - result;
        }

        return 0;
    }

    /**
     * The divider flags take no part in equals or hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof Events)) {
            return false;
        }

        Events events1 = (Events) o;

        if (isPaged != events1.isPaged) {
            return false;
        }

        if (currentPage != events1.currentPage) {
            return false;
        }

        if (pages != events1.pages) {
            return false;
        }

        if (isNew != events1.isNew) {
            return false;
        }

        if (isPulled != events1.isPulled) {
            return false;
        }

        return events != null ? events.equals(events1.events) : events1.events == null;
    }

    @Override
    public int hashCode() {
        int result = events != null ? events.hashCode() : 0;
        result = 31 * result + (isPaged ? 1 : 0);
        result = 31 * result + currentPage;
        result = 31 * result + pages;
        result = 31 * result + (isNew ? 1 : 0);
        result = 31 * result + (isPulled ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Events{" +
                "events=" + events +
                ", isPaged=" + isPaged +
                ", currentPage=" + currentPage +
                ", pages=" + pages +
                ", isNew=" + isNew +
                ", isPulled=" + isPulled +
                '}';
    }
}
