/*
 * Keeps an ordered list of SearchResult items and a page number, and merges new hits in without
 * duplicates. Each add method copies the current list into a LinkedHashSet, adds the new items,
 * then replaces the list with a new ArrayList. This keeps the order of first appearance and lets
 * equal results (by SearchResult.equals) appear once. Because the list is replaced, a list
 * obtained earlier from getSearchResults does not see later additions.
 */
package com.fentenex.core.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SearchResults {

    private List<SearchResult> searchResults;
    private int pageNum;

    /**
     * Creates new instance with empty results list.
     */
    public SearchResults() {
        this.searchResults = new ArrayList<>();
    }

    /**
     * The list is stored as given. It must not be null if addResults, addProfiles, addMoments or
     * addGroups will be called, since they pass it to addAll unchecked; addResult and
     * removeSearchResult check for null.
     */
    public SearchResults(List<SearchResult> results) {
        this.searchResults = results;
    }

    public void addResults(List<SearchResult> results) {
        if (results != null) {
            // Existing items go into the set first, so a new result equal to an old one keeps the
            // old position: for example, [A, B] merged with [B, C] gives [A, B, C].
            Set<SearchResult> set = new LinkedHashSet<>();
            set.addAll(searchResults);
            set.addAll(results);
            searchResults = new ArrayList<>(set);
        }
    }

    public void addProfiles(List<ProfileItem> profiles) {
        if (profiles != null) {
            Set<SearchResult> set = new LinkedHashSet<>();
            set.addAll(searchResults);
            // Each profile is wrapped in a new SearchResult. A null entry becomes an all-default
            // result, and several null entries collapse into one.
            for (ProfileItem profile : profiles) {
                set.add(new SearchResult(profile));
            }
            searchResults = new ArrayList<>(set);
        }
    }

    public void addMoments(List<HashtagItem> hashtags) {
        if (hashtags != null) {
            Set<SearchResult> set = new LinkedHashSet<>();
            set.addAll(searchResults);
            // Hashtags are merged in the same way, each wrapped as a moment result.
            for (HashtagItem hashtag : hashtags) {
                set.add(new SearchResult(hashtag));
            }
            searchResults = new ArrayList<>(set);
        }
    }

    public void addGroups(List<GroupSuggestion> groups) {
        if (groups != null) {
            Set<SearchResult> set = new LinkedHashSet<>();
            set.addAll(searchResults);
            // Groups are merged in the same way, each wrapped as a group result.
            for (GroupSuggestion group : groups) {
                set.add(new SearchResult(group));
            }
            searchResults = new ArrayList<>(set);
        }
    }

    /**
     * atStart decides whether the new result leads or trails. If it equals an existing item,
     * adding at the start moves the new instance to the front, while adding at the end keeps the
     * existing instance where it was.
     */
    public void addResult(SearchResult searchResult, boolean atStart) {
        if (searchResult != null) {
            Set<SearchResult> set = new LinkedHashSet<>();
            if (atStart) {
                set.add(searchResult);
                if (searchResults != null && searchResults.size() > 0) {
                    set.addAll(searchResults);
                }
            } else {
                if (searchResults != null && searchResults.size() > 0) {
                    set.addAll(searchResults);
                }
                set.add(searchResult);
            }
            searchResults = new ArrayList<>(set);
        }
    }

    public void removeSearchResult(SearchResult searchResult) {
        if (searchResult != null) {
            if (searchResults != null) {
                // This removes the first element equal to the argument by SearchResult.equals,
                // which need not be the same instance.
                searchResults.remove(searchResult);
            }
        }
    }

    public List<SearchResult> getSearchResults() {
        return searchResults;
    }

    public void setSearchResults(List<SearchResult> searchResults) {
        this.searchResults = searchResults;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SearchResults that = (SearchResults) o;

        if (pageNum != that.pageNum) return false;
        return searchResults != null ? searchResults.equals(that.searchResults) : that.searchResults == null;

    }

    @Override
    public int hashCode() {
        int result = searchResults != null ? searchResults.hashCode() : 0;
        result = 31 * result + pageNum;
        return result;
    }

    @Override
    public String toString() {
        return "SearchResults{" +
                "searchResults=" + searchResults +
                ", pageNum=" + pageNum +
                '}';
    }
}
