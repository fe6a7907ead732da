/*
 * Holds one page of ProfileExtended results from a paged JSON response, with page count, page
 * number, total count and timestamp, plus client-side paging, search and filter state. The add and
 * remove methods never change the current list in place; each builds a new list and assigns it to
 * profiles, so a list returned earlier by getProfiles keeps its contents. removeLabels drops
 * entries by a user-id prefix, and addSuggestedLabels inserts a label entry before each run of a
 * new relevance reason type.
 */
package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ProfileExtendedList implements Serializable{

	private static final long serialVersionUID = 1256641163317345627L;
	
	@SerializedName("profiles")
	private List<ProfileExtended> profiles;
	
	@SerializedName("total_pages")
	private int pages;
	
	@SerializedName("page_number")
	private int pageNumber;
	
	@SerializedName("timestamp")
	private String timestamp;
	
	@SerializedName("total_results")
	private int totalProfilesNum;
	
	//On start of the list the isPaged is false
	private boolean isPaged;
	private boolean isSearched;
	
	/**
	 * Stored as a short but returned by getFilter widened to int.
	 */
	private short filter;
	
	/**
	 * Starts with an empty list so the add methods can merge into it at once.
	 */
	public ProfileExtendedList(){
		profiles = new ArrayList<ProfileExtended>();
	}
	
	public ProfileExtendedList(List<ProfileExtended> profiles, boolean isPaged, boolean isSearched,
			int pages, int totalProfilesNum, short filter){
		
		this.profiles = profiles;
		this.isPaged = isPaged;
		this.isSearched = isSearched;
		this.pages = pages;
		this.totalProfilesNum = totalProfilesNum;
		this.filter = filter;
	}

	public ProfileExtendedList(List<ProfileExtended> profiles, String timestamp) {
		super();
		this.profiles = profiles;
		this.timestamp = timestamp;
	}

	/**
	 * Merges through a LinkedHashSet, so entries equal under ProfileExtended.equals appear once,
	 * at the position of whichever copy is added first. With profiles [A, B] and profilesList [B,
	 * C], toStart true gives [B, C, A] and false gives [A, B, C]. A null profilesList is ignored,
	 * but profiles must not be null here, because addAll would throw.
	 */
	public void addProfileItems(List<ProfileExtended> profilesList, boolean toStart){
		
		if(profilesList != null){
			
			Set<ProfileExtended> linkedSet = new LinkedHashSet< ProfileExtended >();
			
			if(toStart){
				linkedSet.addAll(profilesList);
				linkedSet.addAll(profiles);
			}
			else{
				
				linkedSet.addAll(profiles);
				linkedSet.addAll(profilesList);
			}
			this.profiles = new ArrayList<ProfileExtended>(linkedSet);
		}
	}
	
	
	/**
	 * Works like addProfileItems for a single entry: an entry already present is not duplicated,
	 * and with toStart true it moves to the front.
	 */
	public void addProfileItem(ProfileExtended profileExtended, boolean toStart){
		
		if(profileExtended != null){
			
			Set<ProfileExtended> linkedSet = new LinkedHashSet< ProfileExtended >();
			
			if(toStart){
				linkedSet.add(profileExtended);
				linkedSet.addAll(profiles);
			}
			else{
				
				linkedSet.addAll(profiles);
				linkedSet.add(profileExtended);
			}
			this.profiles = new ArrayList<ProfileExtended>(linkedSet);
		}
	}
	
	public void removeProfileItem(ProfileExtended profile){
		
		// The contains check skips the copy when nothing matches; otherwise every entry equal to
		// profile is dropped, not only the first.
		if(profile != null && profiles.contains(profile)){
			
			List<ProfileExtended> newList = new ArrayList<ProfileExtended>();
			for (ProfileExtended prof : profiles) {
	
				if(!prof.equals(profile))
					newList.add(prof);
			}
			this.profiles = newList;
		}
	}
	
	/**
	 * Remove the label item
	 */
	public void removeLabels(){
		
		if(profiles != null && profiles.size() > 0){
			
			List<ProfileExtended> newList = new ArrayList<ProfileExtended>(profiles);
			for (int i = 0; i < newList.size(); i++) {
				
				// After a removal the next entry shifts into index i, so i steps back to examine
				// it as well; getUserId must not return null.
				if( newList.get(i).getUserId().startsWith("explanationId")){
					newList.remove(i);
					i--;
				}
			}
			profiles = newList;
		}
	}
	
	/**
	 * Add the suggested labels 
	 */
	public void addSuggestedLabels(){
		
		if(profiles != null && profiles.size() > 0){
			
			int currentSuggestedId = 0;
			
			List<ProfileExtended> newList = new ArrayList<ProfileExtended>(profiles);
			// Whenever a profile's nonzero reason type differs from the last one seen, a label
			// entry for that type is inserted just before it, and i is bumped past the shifted
			// profile. Zero types neither get a label nor reset the tracker, so types [1, 1, 2, 0,
			// 2] become [L1, 1, 1, L2, 2, 0, 2].
			for (int i = 0; i < newList.size(); i++) {
				
				ProfileExtended item = newList.get(i);
				if(item != null && 
						item.getRelevanceReasonType() != currentSuggestedId && 
							item.getRelevanceReasonType() != 0){
					
					currentSuggestedId = item.getRelevanceReasonType();
					ProfileExtended suggestedLabelItem = new ProfileExtended(currentSuggestedId,0);
					newList.add(i, suggestedLabelItem);
					i++;
				}
			}
			profiles = newList;
		}
	}
	
	//Getters & Setters & Equals & ToString & Hashcode methods
	
	public List<ProfileExtended> getProfiles() {
		return profiles;
	}
	public void setProfiles(List<ProfileExtended> profiles) {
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
	
	public int getFilter() {
		return filter;
	}

	public void setFilter(short filter) {
		this.filter = filter;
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

	/**
	 * Compares every field, including the client-side paging, search and filter state; hashCode
	 * below mixes in the same set.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof ProfileExtendedList)) return false;

		ProfileExtendedList that = (ProfileExtendedList) o;

		if (pages != that.pages) return false;
		if (pageNumber != that.pageNumber) return false;
		if (totalProfilesNum != that.totalProfilesNum) return false;
		if (isPaged != that.isPaged) return false;
		if (isSearched != that.isSearched) return false;
		if (filter != that.filter) return false;
		if (profiles != null ? !profiles.equals(that.profiles) : that.profiles != null)
			return false;
		return !(timestamp != null ? !timestamp.equals(that.timestamp) : that.timestamp != null);

	}

	@Override
	public int hashCode() {
		int result = profiles != null ? profiles.hashCode() : 0;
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
