/*
 * Holds an ordered list of Story objects with paging, pull and ownership flags and a last-date
 * string, and merges new stories into that list. addStories and addStory build a LinkedHashSet
 * from old and new entries, so repeats are kept once in first-seen order. They then replace the
 * list and report how many entries were gained. updateStories instead edits matching stories in
 * place and removes listed ids.
 */
package com.fentenex.core.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class Stories implements Serializable, Cloneable
{
	private static final long serialVersionUID = -3918785071768713541L;
	
	/**
	 * Replaced by a fresh ArrayList whenever addStories or addStory gets non-null input, so a list
	 * handed to the constructor or setStories is no longer the one held afterwards.
	 */
	private List<Story> stories;
	private boolean isPaged;
	private boolean isPulled;
	private boolean isMine;
	private String lastDate;
	
	public Stories()
	{
		stories = new ArrayList<Story>();
	}
	
	public Stories(List<Story> stories, boolean isPaged, boolean isPulled, boolean isMine, String lastDate)
	{
		super();
		this.stories = stories;
		this.isPaged = isPaged;
		this.isMine = isMine;
		this.isPulled = isPulled;
		this.lastDate = lastDate;
	}

	public List<Story> getStories()
	{
		return stories;
	}

	public void setStories(List<Story> stories)
	{
		this.stories = stories;
	}

	public boolean isPaged()
	{
		return isPaged;
	}

	public void setPaged(boolean isPaged)
	{
		this.isPaged = isPaged;
	}

	public boolean isPulled()
	{
		return isPulled;
	}

	public void setPulled(boolean isPulled)
	{
		this.isPulled = isPulled;
	}

	public String getLastDate()
	{
		return lastDate;
	}

	public void setLastDate(String lastDate)
	{
		this.lastDate = lastDate;
	}

	/**
	 * @return the isMine
	 */
	public boolean isMine() {
		return isMine;
	}

	/**
	 * @param isMine the isMine to set
	 */
	public void setMine(boolean isMine) {
		this.isMine = isMine;
	}

	/**
	 * Add new list of stories to existing
	 * @return the number of stories added
	 */
	public int addStories(List<Story> newStories, boolean addBegin)
	{
		int size = 0;
		
		// sanity check if last story is add story
		if (stories.size() > 0 && stories.get(stories.size() - 1) != null && stories.get(stories.size() - 1).getId().equals("CREATE_STORY"))
		{
			// Dropped before the size is taken, so the returned count is measured against the list
			// without that entry.
			stories.remove(stories.size() - 1);
		}
		
		size = (stories != null) ? stories.size() : 0;
		
		if (newStories != null)
		{
			// Example: existing [A, B], new [B, C]; with addBegin false the set yields [A, B, C],
			// with true [B, C, A], and either way 3 - 2 = 1 is returned. Equality here follows
			// Story's equals and hashCode.
			LinkedHashSet<Story> set = new LinkedHashSet<Story>();
			if (addBegin)
			{
				set.addAll(newStories);
				set.addAll(stories);
			}
			else
			{
				set.addAll(stories);
				set.addAll(newStories);
			}
			ArrayList<Story> list = new ArrayList<Story>(set);
			this.stories = list;
			return stories.size() - size;
		}
		else
		{
			// A null input leaves the list unchanged, apart from the trailing CREATE_STORY entry
			// already removed above.
			return 0;
		}
	}
	
	public void updateStories(List<Story> newStories, ArrayList<String> removeLst)
	{
		// Does nothing unless both lists are non-empty, so removeLst is ignored when newStories is
		// null or empty.
		if (stories != null && stories.size() > 0 && newStories != null && newStories.size() > 0)
		{
			Map<String, Story> nm = new HashMap<String, Story>();
			for (Story s : newStories)
			{
				nm.put(s.getId(), s);
			}
			
			// Walks from the end so that removing an entry does not shift the entries still to be
			// visited.
			for (int i = stories.size() - 1; i >= 0; i--) 
			{
			    Story item = stories.get(i);
			    // fetch corresponding story with same ID
			    if (nm.containsKey(item.getId())) {
			    	// Only counter and saved are copied from the matching new story; every other
			    	// field of the held story stays as it was.
			    	item.setCounter(nm.get(item.getId()).getCounter());
			    	item.setSaved(nm.get(item.getId()).isSaved());
			    	}
			    
			    if (removeLst != null && removeLst.contains(item.getId()))
			    {
			    	stories.remove(item);
			    }
			}
		}
	}
	
	public int addStory(Story newStory, boolean addBegin, boolean isView)
	{
		int size = (stories != null) ? stories.size() : 0;
		
		if (newStory != null)
		{
			LinkedHashSet<Story> set = new LinkedHashSet<Story>();
			if (addBegin)
			{
				set.add(newStory);
				if (stories != null)
					set.addAll(stories);
			}
			else
			{
				if (stories != null)
					set.addAll(stories);
				set.add(newStory);
			}
			ArrayList<Story> list = new ArrayList<Story>(set);
			this.stories = list;
			if (isView)
			{
				// Takes the time of whichever story ends up last after the merge; a newStory
				// already present keeps its old place, so that need not be newStory.
				lastDate = stories.get(stories.size() - 1).getTime();
			}
			
			return stories.size() - size;
		}
		else
		{
			return 0;
		}
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;

		if (!(o instanceof Stories)) return false;

		Stories stories = (Stories) o;

		if (isPaged != stories.isPaged) {
			return false;
		}
		if (isPulled != stories.isPulled) {
			return false;
		}
		if (isMine != stories.isMine) return false;
		if (this.stories != null ? !this.stories.equals(stories.stories) : stories.stories != null) return false;
		
		return lastDate != null ? lastDate.equals(stories.lastDate) : stories.lastDate == null;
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
	public Object clone() throws CloneNotSupportedException
	{
		// Object.clone makes a shallow copy, so the clone shares the same stories list.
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
