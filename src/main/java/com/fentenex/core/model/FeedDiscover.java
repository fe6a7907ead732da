/*
 * A Feed whose type is fixed to FEED_TYPE_DISCOVER by both constructors that take arguments; they
 * pass their other values straight to Feed's matching constructors. The no-argument constructor
 * runs Feed's empty constructor, which gives an empty list and leaves the type at FEED_TYPE_NONE
 * until it is set.
 */
package com.fentenex.core.model;

import java.util.List;

public class FeedDiscover extends Feed {

    public FeedDiscover(List<FeedItem> feedItems, boolean ispaged, int pageNumber, int pages, long filter, boolean isNew, boolean isPulled, boolean isSponsored, String recentItemTime, String olderstItemTime) {
        super(feedItems, ispaged, pageNumber, pages, filter, isNew, isPulled, Feed.FEED_TYPE_DISCOVER,recentItemTime,olderstItemTime);
    }

    public FeedDiscover(List<FeedItem> feedItems, boolean ispaged, int pageNumber, int pages, int suggestionPosition, long filter, boolean isNew, boolean isPulled, boolean isSponsored, String recentItemTime, String olderstItemTime) {
        super(feedItems, ispaged, pageNumber, pages, suggestionPosition, filter, isNew, isPulled, Feed.FEED_TYPE_DISCOVER,recentItemTime,olderstItemTime);
    }

    public FeedDiscover() {

    }

}
