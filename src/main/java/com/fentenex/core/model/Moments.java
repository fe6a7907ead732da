/*
 * Holds a list of hashtag items and filters them for mention-style autocomplete against a spyglass
 * QueryToken. Only getSuggestions has logic. The other methods wrap the list, and equals and
 * hashCode depend on it alone.
 */
package com.fentenex.core.model;

import com.linkedin.android.spyglass.tokenization.QueryToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Moments {

    private List<HashtagItem> moments;

    public Moments() {
    }

    public Moments(final List<HashtagItem> moments) {
        this.moments = moments;
    }

    public List<HashtagItem> getMoments() {
        return moments;
    }

    public void setMoments(final List<HashtagItem> moments) {
        this.moments = moments;
    }

    /**
     * Keeps the items whose hashtag, with its first character dropped, starts with the token's
     * keywords. Both sides are lower-cased in the default locale. Example: "#Cricket" becomes
     * "cricket", which matches "cri". Empty keywords match every item. The result is a new list in
     * the original order, and it is empty when moments is null or empty.
     */
    public List<HashtagItem> getSuggestions(final QueryToken token) {

        String keyLoweCase = token.getKeywords().toLowerCase(Locale.getDefault());
        final List<HashtagItem> suggestions = new ArrayList<>();

        // If there are moment items, we will filter the list
        if (moments != null && moments.size() >= 1) {

            for (HashtagItem momentObj : moments) {

                // Match hashtags (without the leading character) that start with the typed keywords
                if (momentObj.getHashtag().substring(1).toLowerCase(Locale.getDefault()).startsWith(keyLoweCase)) {
                    suggestions.add(momentObj);
                }
            }
        }

        return suggestions;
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
