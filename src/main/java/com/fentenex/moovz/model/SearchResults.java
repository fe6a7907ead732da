/*
 * Holds an ordered list of search results plus a page number, and grows the list without
 * duplicates. Every add method copies the current list into a LinkedHashSet, adds the new items
 * and then swaps in a fresh ArrayList. Order is kept, and an entry already present wins over an
 * incoming one with the same id. A list obtained earlier from getSearchResults stops reflecting
 * later adds, though removeSearchResult still changes it in place.
 */
package com.fentenex.moovz.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class SearchResults {
	
	private List<SearchResult> searchResults;
	private int pageNum;
	
	public SearchResults() {
		super();
		searchResults = new ArrayList<SearchResult>();
	}
	
	/**
	 * The given list is kept by reference until the first add replaces it.
	 */
	public SearchResults(List<SearchResult> searchResults) {
		super();
		this.searchResults = searchResults;
	}
	
	/**
	 * The current list must be non-null, because addAll throws on null. Example: a current list [A
	 * id1, B id2] plus [B2 id2, C id3] becomes [A, B, C], and B2 is dropped.
	 */
	public void addResults(List<SearchResult> searchResults) {
		if (searchResults != null) {
			LinkedHashSet<SearchResult> hashSet = new LinkedHashSet<SearchResult>();
			
			hashSet.addAll(this.searchResults);
			hashSet.addAll(searchResults);
			
			this.searchResults = new ArrayList<SearchResult>(hashSet);
		}
	}
	
	/**
	 * Each profile is wrapped in a SearchResult before the merge, and addMoments and addGroups do
	 * the same for their items, so id equality decides the duplicates.
	 */
	public void addProfiles(List<ProfileItem> profiles) {
		if (profiles != null) {
			LinkedHashSet<SearchResult> hashSet = new LinkedHashSet<SearchResult>();
			
			hashSet.addAll(this.searchResults);
			
			for (ProfileItem item : profiles) {
				hashSet.add(new SearchResult(item));
			}
			
			this.searchResults = new ArrayList<SearchResult>(hashSet);
		}
	}
	
	public void addMoments(List<MomentItem> moments) {
		if (moments != null) {
			LinkedHashSet<SearchResult> hashSet = new LinkedHashSet<SearchResult>();
			
			hashSet.addAll(this.searchResults);
			
			for (MomentItem item : moments) {
				hashSet.add(new SearchResult(item));
			}
			
			this.searchResults = new ArrayList<SearchResult>(hashSet);
		}
	}
	
	public void addGroups(List<GroupSuggestion> groups) {
		if (groups != null) {
			LinkedHashSet<SearchResult> hashSet = new LinkedHashSet<SearchResult>();
			
			hashSet.addAll(this.searchResults);
			
			for (GroupSuggestion item : groups) {
				hashSet.add(new SearchResult(item));
			}
			
			this.searchResults = new ArrayList<SearchResult>(hashSet);
		}
	}
	
	/**
	 * With addAtFirst, the new result is inserted first, so it replaces any existing entry with
	 * the same id and moves to the front. Otherwise an equal existing entry keeps its place and
	 * the new result is discarded.
	 */
	public void addResult(SearchResult searchResult, boolean addAtFirst) {
		if (searchResult != null) {
			LinkedHashSet<SearchResult> hashSet = new LinkedHashSet<SearchResult>();
			
			if (addAtFirst) {
				hashSet.add(searchResult);
				
				if (this.searchResults != null && this.searchResults.size() > 0) {
					hashSet.addAll(this.searchResults);
				}
			} else {
				if (this.searchResults != null && this.searchResults.size() > 0) {
					hashSet.addAll(this.searchResults);
				}
				
				hashSet.add(searchResult);
			}
			
			this.searchResults = new ArrayList<SearchResult>(hashSet);
		}
	}
	
	public void removeSearchResult(SearchResult searchResult) {
		if (searchResult != null && this.searchResults != null) {
			// Removes in place only the first element whose id equals that of the argument.
			this.searchResults.remove(searchResult);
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

		// pageNum takes part in equality, so identical results on different pages are not equal.
		if (pageNum != that.pageNum) return false;

		return !(searchResults != null ? !searchResults.equals(that.searchResults) : that.searchResults != null);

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
