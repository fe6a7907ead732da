/*
 * Holds one pageable list of feed items with its paging state, filter, type flags and the time
 * strings of its newest and oldest entries. The addFeedItems overloads are the main entry point.
 * Each merges new items into the list through a LinkedHashSet, which keeps insertion order and
 * drops items that FeedItem's equals treats as duplicates. Each then recomputes the recent and
 * oldest times from the head and tail of the list and returns how many entries the list grew by.
 * getFeedItemById searches that same list, and equals and hashCode compare content but leave out
 * feedType, suggestionPosition and suggestionType.
 */
package com.fentenex.core.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Feed {

    /**
     * Values for feedType. The no-argument constructor does not set feedType, so such a feed stays
     * at 0, FEED_TYPE_NONE, until setFeedType is called.
     */
    public static final int FEED_TYPE_HOME = 1;
    public static final int FEED_TYPE_DISCOVER = 2;
    public static final int FEED_TYPE_HASHTAG = 3;
    public static final int FEED_TYPE_AROUNDME = 4;
    public static final int FEED_TYPE_PROFILE = 5;
    public static final int FEED_TYPE_PREMIUM = 6;
    public static final int FEED_TYPE_FEATURED = 7;
    public static final int FEED_TYPE_NONE = 0;


    private List<FeedItem> mFeedItems;
    private boolean mIsPaged;
    private int mCurrentPage;
    private int pages;
    /**
     * Stays -1 unless the eleven-argument constructor or the setter gives it another value; the
     * copy constructor always resets it to -1 instead of copying it.
     */
    private int suggestionPosition = -1;
    /**
     * Defaults to 40. No constructor sets it and the copy constructor does not copy it, so only
     * setSuggestionType changes it.
     */
    private short suggestionType = 40;

    private long mFilter;

    private int feedType;
    private boolean isNew;
    private boolean isPulled;

    /**
     * Both hold the FeedItem.getTime() strings of the list's head and tail and are rewritten after
     * each merge in addFeedItems; the constructors and setters store whatever they are given.
     */
    private String mRecentItemTime;
    private String mOldestItemTime;


    public Feed() {
        mFeedItems = new ArrayList<>();
    }

    /**
     * Copies the source's state field by field. With a null source nothing is assigned, so the
     * list and the time strings stay null and the numbers stay at their defaults.
     */
    public Feed(Feed feed) {

        if (feed != null) {
            // A new ArrayList, so adding to or removing from either feed's list does not touch the
            // other, though both lists share the same FeedItem objects.
            this.mFeedItems = new ArrayList<>(feed.getFeedItems());
            this.mIsPaged = feed.isPaged();
            this.mCurrentPage = feed.getPageNum();
            this.pages = feed.getPages();
            this.suggestionPosition = -1;

            this.mFilter = feed.getmFilter();
            this.isNew = feed.isNew();
            this.isPulled = feed.isPulled();
            this.feedType = feed.getFeedType();

            this.mRecentItemTime = feed.getRecentItemTime();
            this.mOldestItemTime = feed.getmOldestItemTime();
        }


    }

    /**
     * Stores the given list itself, not a copy, so later changes the caller makes to it show up in
     * this feed until a merge method replaces it with a new list.
     */
    public Feed(List<FeedItem> feedItems, boolean ispaged, int pageNumber, int pages, int suggestionPosition, long filter, boolean isNew, boolean isPulled, int feedType, String recentItemTime, String olderstItemTime) {
        mFeedItems = feedItems;
        mIsPaged = ispaged;
        mCurrentPage = pageNumber;
        this.pages = pages;
        this.suggestionPosition = suggestionPosition;
        mFilter = filter;
        this.isNew = isNew;
        this.isPulled = isPulled;
        this.feedType = feedType;
        this.mRecentItemTime = recentItemTime;
        this.mOldestItemTime = olderstItemTime;
    }

    /**
     * Same as the eleven-argument constructor without suggestionPosition, which therefore keeps
     * its default of -1.
     */
    public Feed(List<FeedItem> feedItems, boolean ispaged, int pageNumber, int pages, long filter, boolean isNew, boolean isPulled, int feedType, String recentItemTime, String olderstItemTime) {
        mFeedItems = feedItems;
        mIsPaged = ispaged;
        mCurrentPage = pageNumber;
        this.pages = pages;

        mFilter = filter;
        this.isNew = isNew;
        this.isPulled = isPulled;
        this.feedType = feedType;
        this.mRecentItemTime = recentItemTime;
        this.mOldestItemTime = olderstItemTime;
    }



    public String getmOldestItemTime() {
        return mOldestItemTime;
    }

    public void setmOldestItemTime(String mOldestItemTime) {
        this.mOldestItemTime = mOldestItemTime;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    public String getRecentItemTime() {
        return mRecentItemTime;
    }

    public void setRecentItemTime(String recentItemTime) {
        mRecentItemTime = recentItemTime;
    }

    public int getPageNum() {
        return mCurrentPage;
    }

    public void setPageNum(int mPageNum) {
        this.mCurrentPage = mPageNum;
    }

    /**
     * Returns the live list, so callers that change it change this feed. A later addFeedItems call
     * swaps in a new list, and references taken earlier stop tracking the feed.
     */
    public List<FeedItem> getFeedItems() {
        return mFeedItems;
    }

    public void setFeedItems(List<FeedItem> feedItems) {
        mFeedItems = feedItems;
    }

    public int getPages() {
        return pages;
    }

    public void setPages(int pages) {
        this.pages = pages;
    }

    public boolean isPaged() {
        return mIsPaged;
    }

    public void setPaged(boolean paged) {
        mIsPaged = paged;
    }

    public boolean isPulled() {
        return isPulled;
    }

    public void setPulled(boolean pulled) {
        isPulled = pulled;
    }

    public long getmFilter() {
        return mFilter;
    }

    public void setmFilter(long mFilter) {
        this.mFilter = mFilter;
    }

    public int getFeedType() {
        return feedType;
    }

    public void setFeedType(int feedType) {
        this.feedType = feedType;
    }

    public int getSuggestionPosition() {
        return suggestionPosition;
    }

    public void setSuggestionPosition(int suggestionPosition) {
        this.suggestionPosition = suggestionPosition;
    }

    public short getSuggestionType() {
        return suggestionType;
    }

    public void setSuggestionType(short suggestionType) {
        this.suggestionType = suggestionType;
    }

    // Keeps the logged-in user's own items and items of media types 16, 6 and 7
    public int addFeedItems(List<FeedItem> items, boolean isTop, String userLoggedInID) {

        // Only items that pass the filter reach the merge, so the returned count covers just
        // those. For example, of three incoming items where one is another user's item with media
        // type 1, at most two can be added.
        List<FeedItem>filteredItems=new ArrayList<>();
        for (FeedItem item :items) {
            if(item.getUserId().equals(userLoggedInID) ||
                    item.getMediaType() == 16
           || item.getMediaType() == 6
           || item.getMediaType() == 7) {
                filteredItems.add(item);
            }

        }

        // Leaves ordering, duplicate removal and the count to the two-argument overload.
        int i = addFeedItems(filteredItems, isTop);



        // Sets the recent time from the head item even when that item is pinned, replacing the
        // pinned-aware choice the delegate just made; the oldest time comes out the same as the
        // delegate's.
        if (mFeedItems != null && mFeedItems.size() > 0) {
            mOldestItemTime = mFeedItems.get(mFeedItems.size() - 1).getTime();
            mRecentItemTime = mFeedItems.get(0).getTime();

        }

        return i;
    }

    /**
     * Merges a batch at the front of the list when isTop is true, otherwise at the back. A null
     * batch leaves everything untouched and returns 0.
     */
    public int addFeedItems(List<FeedItem> items, boolean isTop) {

        final int oldFeedItemsSize = (mFeedItems != null) ? mFeedItems.size() : 0;
        int added = 0;

        if (items != null) {
            // LinkedHashSet keeps the first occurrence of each item in insertion order, so the
            // side added first decides where a duplicate sits. With existing [A, B] and items [B,
            // C], isTop gives [B, C, A] and otherwise [A, B, C]; both return 1.
            Set<FeedItem> datackSet = new LinkedHashSet<FeedItem>();

            if (isTop) {
                datackSet.addAll(items);
                datackSet.addAll(mFeedItems);
            } else {
                datackSet.addAll(mFeedItems);
                datackSet.addAll(items);
            }

            mFeedItems = new ArrayList<>(datackSet);
            if (mFeedItems != null && mFeedItems.size() > 0) {
                mOldestItemTime = mFeedItems.get(mFeedItems.size() - 1).getTime();
                // When the head is pinned and another item exists, the recent time comes from the
                // second item, so the pinned head does not count as the newest entry. A pinned
                // head on its own still supplies the time.
                if (mFeedItems.size() >= 2 && mFeedItems.get(0).isPinned()) {
                    mRecentItemTime = mFeedItems.get(1).getTime();
                } else {
                    mRecentItemTime = mFeedItems.get(0).getTime();
                }


            }

            // Measures growth in size rather than batch length, so duplicates add nothing; the
            // result is 0 when every incoming item was already present.
            added = mFeedItems.size() - oldFeedItemsSize;
        }

        return added;
    }

    /**
     * Merges a single item and returns 1 when it was new, or 0 when it is null or already in the
     * list.
     */
    public int addFeedItems(FeedItem item, boolean isTop) {

        final int oldFeedItemsSize = (mFeedItems != null) ? mFeedItems.size() : 0;

        if (item != null) {
            Set<FeedItem> datackSet = new LinkedHashSet<FeedItem>();
            if (isTop) {
                // A pinned first item stays in front of the new one
                if (mFeedItems.size() >= 1 && mFeedItems.get(0).isPinned()) {
                    datackSet.add(mFeedItems.get(0));
                }
                // With [P, A] where P is pinned, adding X at the top gives [P, X, A]; the addAll
                // that follows skips P because the set already holds it.
                datackSet.add(item);
                datackSet.addAll(mFeedItems);
            } else {
                datackSet.addAll(mFeedItems);
                // At the bottom, an item that is already present keeps its old place and the list
                // is unchanged.
                datackSet.add(item);
            }

            mFeedItems = new ArrayList<>(datackSet);
            if (mFeedItems != null && mFeedItems.size() > 0) {
                mOldestItemTime = mFeedItems.get(mFeedItems.size() - 1).getTime();
                if (mFeedItems.size() >= 2 && mFeedItems.get(0).isPinned()) {
                    mRecentItemTime = mFeedItems.get(1).getTime();
                } else {
                    mRecentItemTime = mFeedItems.get(0).getTime();
                }


            }

        }

        return mFeedItems.size() - oldFeedItemsSize;
    }


    /**
     * Linear search that returns the first item whose getId() equals itemId. Returns null when the
     * id is null or empty, when the list is null or empty, or when nothing matches.
     */
    public FeedItem getFeedItemById(String itemId) {
        FeedItem item = null;

        if (!TextUtils.isEmpty(itemId)) {
            if (mFeedItems != null && mFeedItems.size() > 0) {
                for (FeedItem feedItem : mFeedItems) {
                    if (itemId.equals(feedItem.getId())) {
                        item = feedItem;
                        break;
                    }
                }
            }

        }

        return item;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false, and the long
        // filter is folded by XOR of its high and low halves, as Long.hashCode does. The fields
        // hashed are the ones equals compares, which keeps the two consistent.
        result = prime * result + (isNew ? 1231 : 1237);
        result = prime * result + (isPulled ? 1231 : 1237);
        result = prime * result + ((mFeedItems == null) ? 0 : mFeedItems.hashCode());
        result = prime * result + (int) (mFilter ^ (mFilter >>> 32));
        result = prime * result + (mIsPaged ? 1231 : 1237);
        result = prime * result + ((mOldestItemTime == null) ? 0 : mOldestItemTime.hashCode());
        result = prime * result + mCurrentPage;
        result = prime * result + ((mRecentItemTime == null) ? 0 : mRecentItemTime.hashCode());
        result = prime * result + pages;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Feed other = (Feed) obj;
        // Compares the item lists with List.equals, so the same items in a different order make
        // two feeds unequal.
        if (isNew != other.isNew)
            return false;
        if (isPulled != other.isPulled)
            return false;
        if (mFeedItems == null) {
            if (other.mFeedItems != null)
                return false;
        } else if (!mFeedItems.equals(other.mFeedItems))
            return false;
        if (mFilter != other.mFilter)
            return false;
        if (mIsPaged != other.mIsPaged)
            return false;
        if (mOldestItemTime == null) {
            if (other.mOldestItemTime != null)
                return false;
        } else if (!mOldestItemTime.equals(other.mOldestItemTime))
            return false;
        if (mCurrentPage != other.mCurrentPage)
            return false;
        if (mRecentItemTime == null) {
            if (other.mRecentItemTime != null)
                return false;
        } else if (!mRecentItemTime.equals(other.mRecentItemTime))
            return false;
        if (pages != other.pages)
            return false;
        return true;
    }


    @Override
    public String toString() {
        // Prints every field except suggestionType; the item list is printed through its own
        // toString.
        return "Feed{" +
                "mFeedItems=" + mFeedItems +
                ", mIsPaged=" + mIsPaged +
                ", mCurrentPage=" + mCurrentPage +
                ", pages=" + pages +
                ", suggestionPosition=" + suggestionPosition +
                ", mFilter=" + mFilter +
                ", feedType=" + feedType +
                ", isNew=" + isNew +
                ", isPulled=" + isPulled +
                ", mRecentItemTime='" + mRecentItemTime + '\'' +
                ", mOldestItemTime='" + mOldestItemTime + '\'' +
                '}';
    }


}
