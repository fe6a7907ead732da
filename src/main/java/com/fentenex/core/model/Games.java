/*
 * Holds one page of Game items with its page number and a pulled flag, and merges more games into
 * that page. Both merge methods rebuild the list through a LinkedHashSet, so insertion order is
 * kept and items that are equal under Game's equals and hashCode appear once. Each merge returns
 * the change in list size. equals, hashCode and toString use all three fields.
 */
package com.fentenex.core.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

public class Games implements Serializable {
	private List<Game> games;
	private int pageNum;
	private boolean isPulled;
	
	public Games() {
		games = new ArrayList<Game>();
	}
	
	public Games(List<Game> games, int pageNum, boolean isPulled) {
		this.games = games;
		this.pageNum = pageNum;
		this.isPulled = isPulled;
	}

	public List<Game> getGames() {
		return games;
	}

	public void setGames(List<Game> games) {
		this.games = games;
	}

	public int getPageNum() {
		return pageNum;
	}

	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}
	
	public boolean isPulled() {
		return isPulled;
	}

	public void setPulled(boolean isPulled) {
		this.isPulled = isPulled;
	}

	/**
	 * Prepending puts newGames first. When an incoming game equals an existing one, the set keeps
	 * the instance inserted first, at its first position. Example: the list holds A,B,C and
	 * newGames is C,D, appended. The result is A,B,C,D, and the method returns 4 - 3 = 1. A null
	 * newGames returns 0 and leaves the list untouched.
	 */
	public int addGames(List<Game> newGames, boolean isPrepending) {
		int listsize = games != null ? games.size() : 0;
		if (newGames != null) {
			Collection<Game> currentGames = new LinkedHashSet<Game>();
			if (isPrepending) {
				currentGames.addAll(newGames);
				if (games != null)
					currentGames.addAll(games);
			} else {
				if (games != null)
					currentGames.addAll(games);			
				currentGames.addAll(newGames);
			}
			// The field is replaced by a new ArrayList rather than changed in place, so a list
			// reference taken earlier from getGames no longer reflects later merges.
			games = new ArrayList<Game>(currentGames);
			return games.size() - listsize;
		}
		return 0;
	}
	
	/**
	 * Single-item form of addGames with the same ordering rules. It returns 1 when the game is new
	 * and 0 when an equal game is already present. A null game leaves the list unchanged.
	 */
	public int addGameItem(Game game, boolean isPrepending) {
		int listsize = games != null ? games.size() : 0;
		if (game != null) {
			Collection<Game> currentGames = new LinkedHashSet<Game>();
			if (isPrepending) {
				currentGames.add(game);
				if (games != null)
					currentGames.addAll(games);
			} else {
				if (games != null)
					currentGames.addAll(games);			
				currentGames.add(game);
			}
			games = new ArrayList<Game>(currentGames);
		}
		return games.size() - listsize;
	}


	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Games))
			return false;
		Games games1 = (Games) o;
		if (pageNum != games1.pageNum)
			return false;
		if (isPulled != games1.isPulled)
			return false;
		return games != null ? games.equals(games1.games)
				: games1.games == null;
	}

	@Override
	public int hashCode() {
		int result = games != null ? games.hashCode() : 0;
		result = 31 * result + +pageNum;
		result = 31 * result + (isPulled ? 1 : 0);
		return result;
	}

	@Override
	public String toString() {
		return "Games{" +
				"games=" + games +
				", pageNum=" + pageNum +
				", isPulled=" + isPulled +
				'}';
	}
}
