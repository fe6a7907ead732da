/*
 * Holds a list of stories with paging flags and a lastDate string, and merges incoming stories
 * into it without duplicates, as Story's equality defines them. addStories and addStory rebuild
 * the list through a LinkedHashSet, either appending the new items or, with revert, putting them
 * in front, and return how many entries were actually added. updateStories instead edits the
 * existing list and its Story objects in place. addStories first drops a trailing entry whose id
 * is CREATE_STORY; addStory does not.
 */
package com.fentenex.moovz.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class Stories implements Serializable, Cloneable {
	
	private static final long serialVersionUID = -3918785071768713541L;
	
	private List<Story> stories;
	private boolean isPaged;
	private boolean isPulled;
	private boolean isMine;
	private String lastDate;
	
	public Stories() {
		super();
		stories = new ArrayList<Story>();
	}
	
	public Stories(List<Story> stories, boolean isPaged, boolean isPulled, boolean isMine, String lastDate) {
		super();
		this.stories = stories;
		this.isPaged = isPaged;
		this.isPulled = isPulled;
		this.isMine = isMine;
		this.lastDate = lastDate;
	}
	
	public List<Story> getStories() {
		return stories;
	}
	public void setStories(List<Story> stories) {
		this.stories = stories;
	}
	public boolean isPaged() {
		return isPaged;
	}
	public void setPaged(boolean isPaged) {
		this.isPaged = isPaged;
	}
	public boolean isPulled() {
		return isPulled;
	}
	public void setPulled(boolean isPulled) {
		this.isPulled = isPulled;
	}
	
	public String getLastDate() {
		return lastDate;
	}

	public void setLastDate(String lastDate) {
		this.lastDate = lastDate;
	}

	public boolean isMine() {
		return isMine;
	}

	public void setMine(boolean isMine) {
		this.isMine = isMine;
	}

	public int addStories(List<Story> stories, boolean revert) {
		//Remove create story item if exist
		if (this.stories.size() > 0 && this.stories.get(this.stories.size() - 1) != null && this.stories.get(this.stories.size() - 1).getId().equals("CREATE_STORY")) {
			// This runs even when the argument is null, so a call with null can shorten the list
			// and still return 0.
			this.stories.remove(this.stories.size() - 1);
		}
		
		// The list must already be non-null, because the check above reads its size. oldSize is
		// taken after the placeholder removal, so the returned count never includes it.
		int oldSize = (this.stories != null) ? this.stories.size() : 0;
		
		if (stories != null) {
			LinkedHashSet<Story> hashSet = new LinkedHashSet<Story>();
			// Example: 10 stored stories and 5 incoming ones, 2 of which are already stored, give
			// 13 entries and a return of 3. With revert the incoming copies of those duplicates
			// are the ones kept, at the front.
			if (revert) {
				hashSet.addAll(stories);
				hashSet.addAll(this.stories);
			} else {
				hashSet.addAll(this.stories);
				hashSet.addAll(stories);
			}
			
			this.stories = new ArrayList<Story>(hashSet);
			
			return this.stories.size() - oldSize;
		}
		
		return 0;
	}
	
	public void updateStories(List<Story> stories, ArrayList<String> deletedStoriesIds) {
		// Nothing happens unless both lists are non-empty, so deletedStoriesIds is not applied
		// when no updated stories are passed.
		if (this.stories != null && this.stories.size() > 0 && stories != null && stories.size() > 0) {
			Map<String, Story> updatedStoriesMap = new HashMap<String, Story>();
			for (Story story : stories) {
				// A later story with the same id overwrites an earlier one in the map.
				updatedStoriesMap.put(story.getId(), story);
			}
			
			// Walking from the end lets removals happen without shifting the entries not yet
			// visited.
			for (int i = this.stories.size() - 1; i >= 0; i--) {
				Story story = this.stories.get(i);
				
				if (updatedStoriesMap.containsKey(story.getId())) {
					// Only counter and saved are copied, and the stored objects are changed rather
					// than replaced.
					story.setCounter(updatedStoriesMap.get(story.getId()).getCounter());
					story.setSaved(updatedStoriesMap.get(story.getId()).isSaved());
				}
				
				if (deletedStoriesIds != null && deletedStoriesIds.contains(story.getId())) {
					// remove(Object) drops the first element equal to story.
					this.stories.remove(story);
				}
			}
		}
	}
	
	public int addStory(Story story, boolean revert, boolean updateLastDate) {
		int oldSize = (this.stories != null) ? this.stories.size() : 0;
		
		if (story != null) {
			LinkedHashSet<Story> hashSet = new LinkedHashSet<Story>();
			if (revert) {
				hashSet.add(story);
				hashSet.addAll(this.stories);
			} else {
				hashSet.addAll(this.stories);
				hashSet.add(story);
			}
			
			this.stories = new ArrayList<Story>(hashSet);
			
			if (updateLastDate) {
				// lastDate comes from the last element after the merge. With revert false it is
				// the new story's time, unless an equal story was already stored. With revert true
				// it is the time of the previous last entry, or of the new story if the list was
				// empty.
				this.lastDate = this.stories.get(this.stories.size() - 1).getTime();
			}
			
			return this.stories.size() - oldSize;
		}
		
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// instanceof, unlike a class comparison, lets a subclass instance compare equal.
		if (!(o instanceof Stories)) return false;

		Stories stories1 = (Stories) o;

		if (isPaged != stories1.isPaged) return false;
		if (isPulled != stories1.isPulled) return false;
		if (isMine != stories1.isMine) return false;
		if (stories != null ? !stories.equals(stories1.stories) : stories1.stories != null) return false;
		return !(lastDate != null ? !lastDate.equals(stories1.lastDate) : stories1.lastDate != null);
	}

	@Override
	public int hashCode() {
		int result = stories != null ? stories.hashCode() : 0;
		result = 31 * result + (isPaged ? 1 : 0);
		result = 31 * result + (isPulled ? 1 : 0);
		result = 31 * result + (isMine ? 1 : 0);
		result = 31 * result + (lastDate != null ? lastDate.hashCode() : 0);
		return result;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone is shallow, so the copy shares the same list and Story objects. While the
		// list is shared, updateStories on either instance changes both, until an add method gives
		// one of them a new list.
		return super.clone();
	}

	@Override
	public String toString() {
		return "Stories{" +
				"stories=" + stories +
				", isPaged=" + isPaged +
				", isPulled=" + isPulled +
				", isMine=" + isMine +
				", lastDate='" + lastDate + '\'' +
				'}';
	}
}
