/*
 * Wraps a list of moment items and filters it into mention suggestions, keeping each item whose
 * hashtag starts with the keywords of a Spyglass query token.
 */
package com.fentenex.moovz.model;

import com.linkedin.android.spyglass.tokenization.QueryToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Moments {
	private List<MomentItem> moments;
	
	public Moments() {}
	
	public Moments(List<MomentItem> moments) {
		this.moments = moments;
	}

	public List<MomentItem> getMoments() {
		return moments;
	}

	public void setMoments(List<MomentItem> moments) {
		this.moments = moments;
	}
	
	public List<MomentItem> getSuggestions(QueryToken queryToken) {
		// Lowercases both the keywords and the hashtag with the default locale and skips the
		// hashtag's first character. For example, keywords "be" match hashtag "#Beach" through
		// "beach". A null or empty list gives an empty result, and a null hashtag or an empty one
		// (where substring(1) fails) throws.
		String keywords = queryToken.getKeywords().toLowerCase(Locale.getDefault());
		List<MomentItem> filteredMoments = new ArrayList<MomentItem>();
		if(moments != null && moments.size() > 0) {
			for(MomentItem moment : moments) {
				if(moment.getHashtag().substring(1).toLowerCase(Locale.getDefault()).startsWith(keywords)) {
					filteredMoments.add(moment);
				}
			}
		}
		return filteredMoments;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((moments == null) ? 0 : moments.hashCode());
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
		Moments other = (Moments) obj;
		if (moments == null) {
			if (other.moments != null)
				return false;
		} else if (!moments.equals(other.moments))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "Moments [moments=" + moments + "]";
	}

}
