package com.fentenex.moovz.model;

import android.text.format.DateUtils;

import com.fentenex.moovz.managers.DataManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Event list with its paging state. The has* flags record which time-section markers have already
 * been inserted.
 */
public class Events {

    private List<Event> events;

    private boolean isPaged;

    private int currentPage;

    private int pages;

    private boolean isNew;
    private boolean isPulled;


    private boolean hasNow = false, hasToday = false, hasTomorrow = false, hasFuture = false;

    public Events() {
        this.events = new ArrayList<Event>();
    }

    public Events(List<Event> events, boolean isPaged, int currentPage, int pages, boolean isNew, boolean isPulled) {
        this.events = events;
        this.isPaged = isPaged;
        this.currentPage = currentPage;
        this.pages = pages;

        this.isNew = isNew;
        this.isPulled = isPulled;
    }

    /**
     * Gets events.
     *
     * @return the value of events
     */
    public List<Event> getEvents() {
        return events;
    }

    /**
     * Sets events.
     *
     * @param events the events
     */
    public void setEvents(List<Event> events) {
        this.events = events;
    }

    /**
     * Gets isPaged.
     *
     * @return the value of isPaged
     */
    public boolean isPaged() {
        return isPaged;
    }

    /**
     * Sets isPaged.
     *
     * @param paged the isPaged
     */
    public void setPaged(boolean paged) {
        isPaged = paged;
    }

    /**
     * Gets currentPage
     *
     * @return the value of currentPage
     */
    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Sets currentPage.
     *
     * @param currentPage the currentPage
     */
    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getPages() {
        return pages;
    }

    public void setPages(int pages) {
        this.pages = pages;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    public boolean isPulled() {
        return isPulled;
    }

    public void setPulled(boolean pulled) {
        isPulled = pulled;
    }

    /**
     * Inserts a "timeDistance" marker event before the first event of each section: ongoing now
     * (0), starting later today (1), starting tomorrow (2), and starting on a day after
     * tomorrow (3). Lists with fewer than two events are left alone. The flags are
     * fields, so a later call on the same instance never adds a section already marked.
     */
    public void addEventTimeDividers() {
        if(events != null && events.size() > 1) {

            Date d = new Date();

            for (int x = 0; x < events.size(); x++) {
                Event e = events.get(x);
                // Existing markers and events lacking a start or end are skipped. A start or end
                // that fails to parse skips only that event.
                if (e != null && !e.getId().equals("timeDistance") && e.getStart() != null && e.getEnd() != null) {
                    try {

                        if(!hasNow) {
                            Date start = DataManager.FORMATTERUTC.parse(e.getStart());
                            Date end = DataManager.FORMATTERUTC.parse(e.getEnd());

                            if (d.after(start) && d.before(end)) {
                                Event timeDistanceEvent = new Event("timeDistance", e.getStart(), 0);
                                // Inserting at x shifts the event to x + 1. Moving x there lets
                                // the loop's increment step past it, so the event is not visited
                                // again. With [E0, E1] and x = 0, the list becomes [D, E0, E1] and
                                // the next pass looks at E1.
                                events.add(x, timeDistanceEvent);
                                x = x + 1;
                                hasNow = true;
                                continue;
                            }
                        }

                        if(!hasToday){
                            Date start = DataManager.FORMATTERUTC.parse(e.getStart());

                            if (DateUtils.isToday(start.getTime())) {
                                if(d.before(start)) {
                                    Event timeDistanceEvent = new Event("timeDistance", e.getStart(), 1);
                                    events.add(x, timeDistanceEvent);
                                    x = x + 1;
                                    // Each later section also sets the flags of the earlier ones,
                                    // so no earlier-section marker can appear after it.
                                    hasNow = true;
                                    hasToday = true;
                                    continue;
                                }
                            }
                        }

                        // Subtracting one day from the start makes isToday true exactly when the
                        // event starts tomorrow.
                        if(!hasTomorrow && DateUtils.isToday(DataManager.FORMATTERUTC.parse(e.getStart()).getTime() - DateUtils.DAY_IN_MILLIS)) {
                            Event timeDistanceEvent = new Event("timeDistance", e.getStart(), 2);
                            events.add(x, timeDistanceEvent);
                            x = x + 1;
                            hasNow = true;
                            hasToday = true;
                            hasTomorrow = true;
                        }else if(!hasFuture){
                            // checks if it is in more than 1 days time
                            if(!DataManager.FORMATTERUTC.parse(e.getStart()).before(startOfDayAfterTomorrow(d))) {
                                Event timeDistanceEvent = new Event("timeDistance", e.getStart(), 3);
                                events.add(x, timeDistanceEvent);
                                x = x + 1;
                                hasNow = true;
                                hasToday = true;
                                hasTomorrow = true;
                                hasFuture = true;
                                // The future marker is the last kind, so scanning stops here.
                                break;
                            }
                        }
                    }catch (ParseException ex){ex.printStackTrace();}
                }
            }
        }
    }

    private static Date startOfDayAfterTomorrow(Date now) {
        Calendar c = Calendar.getInstance();
        c.setTime(now);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, 2);
        return c.getTime();
    }

    /**
     * Used to add a list of events to the existing events list
     *
     * @param events list to add to existing list
     * @param addToEnd true - adds to beginning of list|false - adds to end of list
     */
    public int addEvents(List<Event> events, boolean addToEnd) {
        int difference = 0;
        // Duplicates collapse by Event equality. With [A, B] and events [B, C], false gives [A, B,
        // C] and returns 1. Duplicates already in the current list also collapse, so the result
        // can be zero or negative.
        int oldSize = this.events != null? this.events.size():0;
        if(events != null) {
            LinkedHashSet<Event> set = new LinkedHashSet<Event>();
            if (addToEnd) {
                // True places the new events first, and an event already present moves to the
                // front.
                set.addAll(events);
                set.addAll(this.events);
            } else {
                set.addAll(this.events);
                set.addAll(events);
            }
            this.events = new ArrayList<Event>(set);
            difference = this.events.size() - oldSize;
        }
        return difference;
    }

    /**
     * Used to add a single Event to the existing events list
     *
     * @param event Event to add to existing list
     * @param addToEnd true - adds to beginning of list|false - adds to end of list
     */
    public int addEvent(Event event, boolean addToEnd) {
        int difference = 0;
        int oldSize = this.events != null? this.events.size():0;
        if(event != null) {
            LinkedHashSet<Event> set = new LinkedHashSet<Event>();
            if (addToEnd) {
                set.add(event);
                set.addAll(this.events);
            } else {
                set.addAll(this.events);
                set.add(event);
            }
            this.events = new ArrayList<Event>(set);
            difference = this.events.size() - oldSize;
        }
        return difference;
    }




    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Events)) return false;

        Events events1 = (Events) o;

        // equals and hashCode cover the same fields; the has* flags are in neither.
        if (isPaged != events1.isPaged) return false;
        if (currentPage != events1.currentPage) return false;
        if (pages != events1.pages) return false;
        if (isNew != events1.isNew) return false;
        if (isPulled != events1.isPulled) return false;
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
