package com.fentenex.moovz.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Feed items with paging state, an optional dummy suggestion entry at suggestionPosition, and the
 * times taken from the first and last items.
 */
public class Feed{

    public static final int FEED_TYPE_HOME = 1;
    public static final int FEED_TYPE_DISCOVER = 2;
    public static final int FEED_TYPE_HASHTAG = 3;
    public static final int FEED_TYPE_AROUNDME = 4;
    public static final int FEED_TYPE_PROFILE = 5;

    private List<FeedItem> mFeedItems;

    private boolean mIsPaged;

    private int mCurrentPage;

    private int pages;

    /**
     * -1 means no suggestion slot, and the dummy methods do nothing while it is negative.
     */
    private int suggestionPosition = -1;

    // media type of the dummy suggestion item
    private short suggestionType = 23;

    private long mFilter;

    private boolean isNew;

    private boolean isPulled;

    private int feedType;

    private String mRecentItemTime;

    private String mOldestItemTime;


    public Feed() {
        this.mFeedItems = new ArrayList<>();
    }

    /**
     * A null source leaves every field at its default, including a null item list. The list itself
     * is copied, but the FeedItem objects are shared with the source.
     */
    public Feed(Feed feed) {
        if(feed != null) {
            this.mFeedItems = new ArrayList<FeedItem>(feed.getFeedItems()); //copy the list so reference not passed around.
            this.mIsPaged = feed.isPaged();
            this.mCurrentPage = feed.getPageNum();
            this.pages = feed.getPages();
            // The copy carries no suggestion slot, and suggestionType keeps its default.
            this.suggestionPosition = -1;
            this.mFilter = feed.getmFilter();

            this.isNew = feed.isNew();
            this.isPulled = feed.isPulled();
            this.feedType = feed.getFeedType();

            this.mRecentItemTime = feed.getRecentItemTime();
            this.mOldestItemTime = feed.getmOldestItemTime();
        }
    }

    public Feed(List<FeedItem> mFeedItems, boolean mIsPaged, int mCurrentPage, int pages, int suggestionPosition, long mFilter, boolean isNew, boolean isPulled, int feedType, String mRecentItemTime, String mOldestItemTime) {
        this.mFeedItems = mFeedItems;
        this.mIsPaged = mIsPaged;
        this.mCurrentPage = mCurrentPage;
        this.pages = pages;
        this.suggestionPosition = suggestionPosition;
        this.mFilter = mFilter;

        this.isNew = isNew;
        this.isPulled = isPulled;

        this.feedType = feedType;
        this.mRecentItemTime = mRecentItemTime;
        this.mOldestItemTime = mOldestItemTime;
    }

    /**
     * Without a suggestionPosition argument, the slot stays at -1.
     */
    public Feed(List<FeedItem> mFeedItems, boolean mIsPaged, int mCurrentPage, int pages, long mFilter, boolean isNew, boolean isPulled, int feedType, String mRecentItemTime, String mOldestItemTime) {
        this.mFeedItems = mFeedItems;
        this.mIsPaged = mIsPaged;
        this.mCurrentPage = mCurrentPage;
        this.pages = pages;
        this.mFilter = mFilter;

        this.isNew = isNew;
        this.isPulled = isPulled;

        this.feedType = feedType;
        this.mRecentItemTime = mRecentItemTime;
        this.mOldestItemTime = mOldestItemTime;
    }

    /**
     * Gets mOldestItemTime.
     *
     * @return the value of mOldestItemTime
     */
    public String getmOldestItemTime() {
        return mOldestItemTime;
    }

    /**
     * Sets mOldestItemTime.
     *
     * @param mOldestItemTime the mOldestItemTime
     */
    public void setmOldestItemTime(String mOldestItemTime) {
        this.mOldestItemTime = mOldestItemTime;
    }

    /**
     * Gets isNew.
     *
     * @return the value of isNew
     */
    public boolean isNew() {
        return isNew;
    }

    /**
     * Sets isNew.
     *
     * @param aNew the isNew
     */
    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    /**
     * Gets mRecentItemTime.
     *
     * @return the value of mRecentItemTime
     */
    public String getRecentItemTime() {
        return mRecentItemTime;
    }

    /**
     * Sets mRecentItemTime.
     *
     * @param recentItemTime the mRecentItemTime
     */
    public void setRecentItemTime(String recentItemTime) {
        this.mRecentItemTime = recentItemTime;
    }

    /**
     * Gets mCurrentPage.
     *
     * @return the value of mCurrentPage
     */
    public int getPageNum() {
        return mCurrentPage;
    }

    /**
     * Sets mCurrentPage.
     *
     * @param pageNum the mCurrentPage
     */
    public void setPageNum(int pageNum) {
        this.mCurrentPage = pageNum;
    }

    /**
     * Gets feedItems.
     *
     * @return the value of feedItems
     */
    public List<FeedItem> getFeedItems() {
        return mFeedItems;
    }

    /**
     * Sets feedItems.
     *
     * @param feedItems the feedItems
     */
    public void setFeedItems(List<FeedItem> feedItems) {
        this.mFeedItems = feedItems;
    }

    /**
     * Gets pages.
     *
     * @return the value of pages
     */
    public int getPages() {
        return pages;
    }

    /**
     * Sets pages.
     *
     * @param pages the pages
     */
    public void setPages(int pages) { this.pages = pages; }


    /**
     * Gets mIsPaged.
     *
     * @return the value of mIsPaged
     */
    public boolean isPaged() { return mIsPaged; }

    /**
     * Sets mIsPaged.
     *
     * @param isPaged the mIsPaged
     */
    public void setPaged(boolean isPaged) { this.mIsPaged = isPaged; }

    /**
     * Gets isPulled.
     *
     * @return the value of isPulled
     */
    public boolean isPulled() {
        return isPulled;
    }

    /**
     * Sets isPulled.
     *
     * @param pulled the isPulled
     */
    public void setPulled(boolean pulled) {
        isPulled = pulled;
    }

    /**
     * Reference to a filter that has been applied to the feed
     *
     * @param filter the mFilter
     */
    public void setmFilter(long filter) { this.mFilter = filter; }

    /**
     * Gets mFilter.
     *
     * @return the value of mFilter
     */
    public long getmFilter() { return this.mFilter; }


    /**
     * Gets feedType.
     *
     * @return the value of feedType
     * 1 = mainfeed
     * 2 = discovery feed
     * 3 = hashtag feed
     * 4 = aroundme feed
     * 5 = profile
     */
    public int getFeedType() {
        return feedType;
    }

    /**
     * Sets feedType.
     *
     * @param feedType the feedType
     * @see #getFeedType() for values
     */
    public void setFeedType(int feedType) {
        this.feedType = feedType;
    }

    /**
     * Gets Suggestion position.
     *
     * @return the value of suggestionPosition
     * The position that the suggested list will appear in the grid
     */
    public int getSuggestionPosition() {
        return suggestionPosition;
    }

    /**
     * Sets suggestionPosition.
     * The position that the suggested list will appear in the grid
     *
     * @param suggestionPosition the suggestionPosition
     */
    public void setSuggestionPosition(int suggestionPosition) {
        this.suggestionPosition = suggestionPosition;
    }

    public short getSuggestionType() {
        return suggestionType;
    }

    public void setSuggestionType(short suggestionType) {
        this.suggestionType = suggestionType;
    }

    public void removeDummySuggestionObject(){
        if(suggestionPosition >= 0){
            if(mFeedItems != null && mFeedItems.size() > 0){
                // The position is clamped to the last index: with suggestionPosition 10 and four
                // items, index 3 is checked. Only an item of media type 23 is removed, so with no
                // dummy present the list is unchanged.
                if (mFeedItems.get(Math.min(suggestionPosition,mFeedItems.size() - 1)).getMediaType() == 23) {
                    mFeedItems.remove(Math.min(suggestionPosition, mFeedItems.size() - 1));
                }
            }
        }
    }

    public void addDummySuggestionObject(){
        if(suggestionPosition >= 0){
            if(mFeedItems != null && mFeedItems.size() > 0){
                // The check uses the position clamped to the last index, but the insert uses it
                // clamped to the size. With suggestionPosition 10 and four items, index 3 is
                // checked and the dummy goes in at 4. An empty list gets no dummy.
                if (mFeedItems.get(Math.min(suggestionPosition, mFeedItems.size() - 1)).getMediaType() != 23) {
                    mFeedItems.add(Math.min(suggestionPosition, mFeedItems.size()), new FeedItem(suggestionType));
                }
            }
        }
    }

    /**
     * Used to add a list of feed items to the existing feed items list
     *
     * @param items list to add to existing list
     * @param addToEnd true - adds to beginning of list|false - adds to end of list
     * @param userid items of this user are kept, along with items of media types 16, 6 and 7
     * @return the number of new items added to the feed
     */
    public int addFeedItems(List<FeedItem> items, boolean addToEnd, final String userid) {
        List<FeedItem> newList = new ArrayList<>();
        for(FeedItem i:items) {
            // Only items whose user id equals userid, or whose media type is 16, 6 or 7, reach the
            // merge.
            if(i.getUserId().equals(userid) || i.getMediaType() == 16 || i.getMediaType() == 6 || i.getMediaType() == 7) {
                newList.add(i);
            }
        }
        int newItems = addFeedItems(newList, addToEnd);

        // This overwrites the times set by the two-argument call and takes the first item's time
        // even when it is pinned.
        if(mFeedItems != null && mFeedItems.size() > 0){
            mOldestItemTime = mFeedItems.get(mFeedItems.size() - 1).getTime();
            mRecentItemTime = mFeedItems.get(0).getTime(); //the latest item is now the first in the timeline
        }

        return newItems;
    }


    /**
     * Used to add a list of feed items to the existing feed items list
     *
     * @param items list to add to existing list
     * @param addToEnd true - adds to beginning of list|false - adds to end of list
     * @return the number of new items added to the feed
     */
    public int addFeedItems(List<FeedItem> items, boolean addToEnd) {
        if(items != null) {

            //remove the dummy object so it is not added twice. It will be re added at the end of the function
            // (only when there are items to add: with none it stays where it is)
            if (items.size() > 0) {
                removeDummySuggestionObject();
            }
            // Taken after the dummy is removed, so that only posts are counted.
            final int oldSize = mFeedItems != null? mFeedItems.size():0;

            // Duplicates collapse to their first occurrence by FeedItem equality. With [A, B] and
            // items [B, C], true gives [B, C, A] and false gives [A, B, C].
            LinkedHashSet<FeedItem> set = new LinkedHashSet<FeedItem>();
            if (addToEnd) {
                set.addAll(items);
                set.addAll(mFeedItems);
            } else {
                set.addAll(mFeedItems);
                set.addAll(items);
            }

            mFeedItems = new ArrayList<FeedItem>(set);

            if(mFeedItems != null && mFeedItems.size() >= 1){
                mOldestItemTime = mFeedItems.get(mFeedItems.size() - 1).getTime();
                // A pinned first item does not supply the recent time; the item after it does.
                if(mFeedItems.size() >= 2 && mFeedItems.get(0).isPinned()){
                    //second item is the most relevant date
                    mRecentItemTime = mFeedItems.get(1).getTime();
                }else{
                    //first item is the most relevant date
                    mRecentItemTime = mFeedItems.get(0).getTime();
                }
            }
            int newItems = mFeedItems.size() - oldSize;


            //re-add the dummy object
            if(suggestionPosition >= 0 && items.size() > 0) {
                addDummySuggestionObject();
            }
            return newItems;
        }
        return 0;
    }

    /**
     * Used to add a single FeedItem to the existing FeedItem list
     *
     * @param item FeedItem to add to existing list
     * @param addToEnd true - adds to beginning of list|false - adds to end of list
     */
    public int addFeedItems(FeedItem item, boolean addToEnd) {
        int oldSize = mFeedItems != null? mFeedItems.size():0;
        if(item != null) {
            LinkedHashSet<FeedItem> set = new LinkedHashSet<FeedItem>();
            if (addToEnd) {
                // With addToEnd true, a pinned first item is put back ahead of the new item, and
                // the set drops its later copy. For example, [P, A] plus X gives [P, X, A].
                if(mFeedItems.size() >= 1 && mFeedItems.get(0).isPinned()){
                    //first item is pinned so put it back into position
                    set.add(mFeedItems.get(0));
                }
                set.add(item);
                set.addAll(mFeedItems);
            } else {
                set.addAll(mFeedItems);
                set.add(item);
            }

            mFeedItems = new ArrayList<FeedItem>(set);
            if(mFeedItems != null && mFeedItems.size() >= 1){
                mOldestItemTime = mFeedItems.get(mFeedItems.size() - 1).getTime();
                if(mFeedItems.size() >= 2 && mFeedItems.get(0).isPinned()){
                    //second item is the most relevant date
                    mRecentItemTime = mFeedItems.get(1).getTime();
                }else{
                    //first item is the most relevant date
                    mRecentItemTime = mFeedItems.get(0).getTime();
                }
            }

        }
        // When the list held no duplicates, this is 1 for a new item and 0 for one already
        // present. This overload does not remove or re-add the dummy suggestion entry.
        return this.mFeedItems.size() - oldSize;
    }

    /**
     * Gets a FeedItem object from the feed object if one exists
     *
     * @param id The itemId of the object to find
     * @return the FeedItem object or null if it does not exist
     */
    public FeedItem getFeedItemById(final String id) {
        // A null or empty id returns null. The first item with a matching id wins, and items with
        // a null id never match.
        if(!TextUtils.isEmpty(id) && mFeedItems != null && mFeedItems.size() > 0) {
            for(FeedItem i:mFeedItems) {
                if (id.equals(i.getId())) {
                    return i;
                }
            }
        }
        return null;
    }


    @Override
    public int hashCode() {
        // Covers exactly the fields equals compares. feedType and the suggestion fields are in
        // neither, so feeds that differ only there are equal. 1231 and 1237 are the values
        // Boolean.hashCode uses, and the long filter is folded into an int.
        final int prime = 31;
        int result = 1;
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
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // Feed.
        if (getClass() != obj.getClass())
            return false;
        Feed other = (Feed) obj;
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
