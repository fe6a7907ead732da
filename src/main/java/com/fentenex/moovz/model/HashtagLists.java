/*
 * Holds the two hashtag lists Gson fills from the "suggested_hashtags" and "trending_hashtags"
 * keys, each entry read as a MomentItem.
 */
package com.fentenex.moovz.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * The hashtags suggested to the user and the ones trending now.
 */
public class HashtagLists implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("suggested_hashtags")
    private List<MomentItem> suggested;
    @SerializedName("trending_hashtags")
    private List<MomentItem> trending;

    /**
     * Either list stays null when its key is missing from the response.
     */
    public List<MomentItem> getSuggested() {
        return suggested;
    }

    public List<MomentItem> getTrending() {
        return trending;
    }
}
