/*
 * Holds one page of profile results read from JSON with its paging counters, plus a few search
 * flags set in code. Each add, remove and label method builds a new list and then replaces the
 * field, so a list returned earlier by getProfiles keeps its old contents. Merging and removal use
 * ProfileItem's id-only equality, and a LinkedHashSet drops repeat ids while keeping insertion
 * order. Label entries go in through addSuggestedLabels and come out through removeLabels; calling
 * addSuggestedLabels again without removeLabels first adds a second label before each run.
 */
package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Profiles implements Serializable {

    private static final long serialVersionUID = 1_256_641_163_317_345_627L;

    @SerializedName("profiles")
    private List<ProfileItem> profiles;
    @SerializedName("total_pages")
    private int pages;
    @SerializedName("page_number")
    private int pageNumber;
    @SerializedName("timestamp")
    private String timestamp;
    @SerializedName("total_results")
    private int totalProfilesNum;
    @SerializedName("available_counter")
    private int availableCounter;
    private boolean isPaged;
    private boolean isSearched;
    private short filter;

    /**
     * Starts with an empty list so the add and remove methods have one to work on; the other
     * constructors store the given list as it is, which may be null.
     */
    public Profiles() {
        profiles = new ArrayList<>();
    }

    public Profiles(List<ProfileItem> profiles, boolean isPaged, boolean isSearched, int pages, int totalProfilesNum,
                    short filter) {
        this.profiles = profiles;
        this.isPaged = isPaged;
        this.isSearched = isSearched;
        this.pages = pages;
        this.totalProfilesNum = totalProfilesNum;
        this.filter = filter;
    }

    public Profiles(List<ProfileItem> profiles, String timestamp) {
        this.profiles = profiles;
        this.timestamp = timestamp;
    }

    /**
     * Merges by id and keeps order. With addToTop, incoming items come first and win over an
     * existing item with the same id; otherwise existing items come first and incoming repeats are
     * dropped. Example: current [A, B] and incoming [B', C], where B' has B's id, give [B', C, A]
     * at the top or [A, B, C] at the bottom. Repeats inside the incoming list collapse to their
     * first copy, and a null argument changes nothing.
     */
    public void addProfileItems(List<ProfileItem> profiles, boolean addToTop) {
        if (profiles != null) {
            Set<ProfileItem> profileSet = new LinkedHashSet<>();
            if (addToTop) {
                profileSet.addAll(profiles);
                profileSet.addAll(this.profiles);
            } else {
                profileSet.addAll(this.profiles);
                profileSet.addAll(profiles);
            }
            this.profiles = new ArrayList<>(profileSet);
        }
    }

    /**
     * The same merge for one item: at the top it replaces any item with its id and moves to index
     * 0; at the bottom it is ignored if its id is already present.
     */
    public void addProfileItem(ProfileItem profileItem, boolean addToTop) {
        if (profileItem != null) {
            Set<ProfileItem> profileSet = new LinkedHashSet<>();
            if (addToTop) {
                profileSet.add(profileItem);
                profileSet.addAll(this.profiles);
            } else {
                profileSet.addAll(this.profiles);
                profileSet.add(profileItem);
            }

            this.profiles = new ArrayList<>(profileSet);
        }
    }

    /**
     * Drops every entry whose id equals the given item's, not just the first; the contains check
     * skips building a copy when nothing matches.
     */
    public void removeProfileItem(ProfileItem profileItem) {
        if (profileItem != null && profiles.contains(profileItem)) {
            List<ProfileItem> profilesList = new ArrayList<>();
            for (ProfileItem item : this.profiles) {
                if (!item.equals(profileItem)) {
                    profilesList.add(item);
                }
            }
            this.profiles = profilesList;
        }
    }

    /**
     * Works on a copy and steps the index back after each removal, so the element that shifts into
     * the freed slot is still checked; two labels at 0 and 1 are both removed.
     */
    public void removeLabels() {
        if (profiles != null && profiles.size() > 0) {
            List<ProfileItem> profilesList = new ArrayList<>(this.profiles);
            for (int i = 0; i < profilesList.size(); i++) {
                if (profilesList.get(i).getUserId().startsWith("explanationId")) {
                    profilesList.remove(i--);
                }
            }
            this.profiles = profilesList;
        }
    }

    /**
     * Inserts a label before each item whose nonzero reason differs from the last one seen, then
     * steps past the new label so the item it precedes is not checked twice. Reasons [1, 1, 2]
     * become [L1, 1, 1, L2, 2]. Items with reason 0, labels included, leave currentType unchanged,
     * so [1, 0, 1] gets one label only.
     */
    public void addSuggestedLabels() {
        if (profiles != null && profiles.size() > 0) {
            List<ProfileItem> profilesList = new ArrayList<>(this.profiles);
            int currentType = 0;
            for (int i = 0; i < profilesList.size(); i++) {
                ProfileItem profileItem = profilesList.get(i);
                if (profileItem != null && profileItem.getReasonType() != currentType && profileItem.getReasonType
                        () != 0) {
                    currentType = profileItem.getReasonType();
                    profilesList.add(i, new ProfileItem(currentType, 0));
                    i++;
                }
            }
            this.profiles = profilesList;
        }
    }

    public List<ProfileItem> getProfiles() {
        return profiles;
    }

    public void setProfiles(List<ProfileItem> profiles) {
        this.profiles = profiles;
    }

    public boolean isPaged() {
        return isPaged;
    }

    public void setPaged(boolean paged) {
        isPaged = paged;
    }

    public boolean isSearched() {
        return isSearched;
    }

    public void setSearched(boolean searched) {
        isSearched = searched;
    }

    public int getPages() {
        return pages;
    }

    public void setPages(int pages) {
        this.pages = pages;
    }

    public int getTotalProfilesNum() {
        return totalProfilesNum;
    }

    public void setTotalProfilesNum(int totalProfilesNum) {
        this.totalProfilesNum = totalProfilesNum;
    }

    public int getFilter() {
        return filter;
    }

    public void setFilter(short filter) {
        this.filter = filter;
    }

    /**
     * Reads the view time of the last entry; null when the list is null or empty, or when the last
     * entry is a label, since labels never get a view time.
     */
    public String getLastProfileView() {
        String timestamp = null;
        if (profiles != null && profiles.size() > 0) {
            timestamp = profiles.get(profiles.size() - 1).getLastProfileView();
        }
        return timestamp;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public int getAvailableCounter() {
        return availableCounter;
    }

    public void setAvailableCounter(int availableCounter) {
        this.availableCounter = availableCounter;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Profiles profiles1 = (Profiles) o;

        if (pages != profiles1.pages) return false;
        if (pageNumber != profiles1.pageNumber) return false;
        if (totalProfilesNum != profiles1.totalProfilesNum) return false;
        if (availableCounter != profiles1.availableCounter) return false;
        if (isPaged != profiles1.isPaged) return false;
        if (isSearched != profiles1.isSearched) return false;
        if (filter != profiles1.filter) return false;
        if (profiles != null ? !profiles.equals(profiles1.profiles) : profiles1.profiles != null) return false;
        return timestamp != null ? timestamp.equals(profiles1.timestamp) : profiles1.timestamp == null;

    }

    @Override
    public int hashCode() {
        int result = profiles != null ? profiles.hashCode() : 0;
        result = 31 * result + pages;
        result = 31 * result + pageNumber;
        result = 31 * result + (timestamp != null ? timestamp.hashCode() : 0);
        result = 31 * result + totalProfilesNum;
        result = 31 * result + availableCounter;
        result = 31 * result + (isPaged ? 1 : 0);
        result = 31 * result + (isSearched ? 1 : 0);
        result = 31 * result + (int) filter;
        return result;
    }

    @Override
    public String toString() {
        return "Profiles{" +
                "profiles=" + profiles +
                ", pages=" + pages +
                ", pageNumber=" + pageNumber +
                ", timestamp='" + timestamp + '\'' +
                ", totalProfilesNum=" + totalProfilesNum +
                ", availableCounter=" + availableCounter +
                ", isPaged=" + isPaged +
                ", isSearched=" + isSearched +
                ", filter=" + filter +
                '}';
    }
}
