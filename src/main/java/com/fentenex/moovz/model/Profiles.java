/*
 * Holds one page of profiles from server JSON along with paging counts, plus the locally set flags
 * isPaged, isSearched and filter, which carry no @SerializedName. The add and remove methods never
 * edit the list in place: each builds a new ArrayList and swaps it into the field, so a list
 * obtained earlier from getProfiles keeps its old contents. Deduplication and removal rely on
 * ProfileItem.equals, so entries are matched by userId alone.
 */
package com.fentenex.moovz.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class Profiles implements Serializable {

    private static final long serialVersionUID = 1256641163317345627L;

    /**
     * Starts as an empty ArrayList in the no-arg constructor. The other constructors store
     * whatever list is passed, and the add and remove methods need it non-null, since addAll of
     * null throws NullPointerException.
     */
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

    private boolean isPaged;

    private boolean isSearched;

    private short filter;

    public Profiles() {
        profiles = new ArrayList<>();
    }

    /**
     * Stores the caller's list by reference; timestamp and pageNumber stay unset.
     */
    public Profiles(List<ProfileItem> profiles, boolean isPaged, boolean isSearched,
                    int pages, int totalNum, short filter) {
        this.profiles = profiles;
        this.isPaged = isPaged;
        this.isSearched = isSearched;
        this.pages = pages;
        this.totalProfilesNum = totalNum;
        this.filter = filter;
    }

    public Profiles(List<ProfileItem> profiles, String timestamp) {
        this.profiles = profiles;
        this.timestamp = timestamp;
    }

    /**
     * Merges through a LinkedHashSet, which keeps first-insertion order and ignores later
     * duplicates. For example, with current [A, B] and new [B, C], isBefore true gives [B, C, A]
     * keeping the new B, while false gives [A, B, C] keeping the old B. Duplicates inside
     * newProfiles collapse too, and a null list is ignored.
     */
    public void addProfileItems(List<ProfileItem> newProfiles, boolean isBefore) {
        if (newProfiles != null) {
            LinkedHashSet<ProfileItem> profilesSet = new LinkedHashSet<>();
            if (isBefore) {
                profilesSet.addAll(newProfiles);
                profilesSet.addAll(profiles);
            } else {
                profilesSet.addAll(profiles);
                profilesSet.addAll(newProfiles);
            }
            profiles = new ArrayList<>(profilesSet);
        }
    }

    /**
     * Same merge for a single item. With insert true it goes first, and if an entry with that
     * userId already exists, the new object replaces it at the front. With insert false, the
     * existing entry stays where it is and the argument is dropped.
     */
    public void addProfileItem(ProfileItem profileItem, boolean insert) {
        if (profileItem != null) {
            LinkedHashSet<ProfileItem> profilesSet = new LinkedHashSet<>();
            if (insert) {
                profilesSet.add(profileItem);
                profilesSet.addAll(profiles);
            } else {
                profilesSet.addAll(profiles);
                profilesSet.add(profileItem);
            }
            profiles = new ArrayList<>(profilesSet);
        }
    }

    /**
     * Removes every entry equal to the argument, meaning every entry with the same userId, not
     * just one. The contains check skips the rebuild when nothing matches, leaving the field's
     * list object as it was.
     */
    public void removeProfileItem(ProfileItem profileItem) {
        if (profileItem != null) {
            if (profiles.contains(profileItem)) {
                List<ProfileItem> profilesCopy = new ArrayList<>();
                for (ProfileItem item : profiles) {
                    if (!item.equals(profileItem)) profilesCopy.add(item);
                }
                profiles = profilesCopy;
            }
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

    public void setPaged(boolean isPaged) {
        this.isPaged = isPaged;
    }

    public boolean isSearched() {
        return isSearched;
    }

    public void setSearched(boolean isSearched) {
        this.isSearched = isSearched;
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

    /**
     * Widens the stored short to int.
     */
    public int getFilter() {
        return filter;
    }

    public void setFilter(short filter) {
        this.filter = filter;
    }

    /**
     * Reads lastProfileView of the last entry. The result is null when the list is null or empty,
     * or when that entry has none.
     */
    public String getLastProfileView() {
        return (profiles != null && profiles.size() > 0) ?
                profiles.get(profiles.size() - 1).getLastProfileView() : null;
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

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof Profiles)) {
            return false;
        }
        Profiles anotherProfiles = (Profiles) object;
        if (this.pages != anotherProfiles.pages) {
            return false;
        }
        if (this.pageNumber != anotherProfiles.pageNumber) {
            return false;
        }
        if (this.totalProfilesNum != anotherProfiles.totalProfilesNum) {
            return false;
        }
        if (this.isPaged != anotherProfiles.isPaged) {
            return false;
        }
        if (this.isSearched != anotherProfiles.isSearched) {
            return false;
        }
        if (this.filter != anotherProfiles.filter) {
            return false;
        }

        if (profiles != null ? !profiles.equals(anotherProfiles.profiles)
                : anotherProfiles.profiles != null) {
            return false;
        }
        return timestamp != null ? timestamp.equals(anotherProfiles.timestamp)
                : anotherProfiles.timestamp == null;
    }

    @Override
    public int hashCode() {
        int result;
        result = profiles != null ? profiles.hashCode() : 0;
        result = 31 * result + pages;
        result = 31 * result + pageNumber;
        result = 31 * result + (timestamp != null ? timestamp.hashCode() : 0);
        result = 31 * result + totalProfilesNum;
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
                ", isPaged=" + isPaged +
                ", isSearched=" + isSearched +
                ", filter=" + filter +
                '}';
    }
}
