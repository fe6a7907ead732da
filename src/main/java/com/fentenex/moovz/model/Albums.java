/*
 * Pairs a profile-picture album with a feed-picture album as read by Gson from JSON keys that
 * contain spaces. equals and hashCode delegate to Album's, so two Albums are equal when both
 * albums match field by field, with null matching only null.
 */
package com.fentenex.moovz.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Albums implements Serializable {

	private static final long serialVersionUID = -4305856768856796621L;

    /**
     * Gson matches this key verbatim, including the space and capitals, so it must equal the JSON
     * key exactly.
     */
    @SerializedName("Profile Pictures")
	private Album profileAlbum;
	
    @SerializedName("Feed Pictures")
	private Album feedAlbum;
	
    
    public Albums() {
    }
    
    

    public Albums(Album profileAlbum, Album feedAlbum) {
		 this.profileAlbum = profileAlbum;
		 this.feedAlbum = feedAlbum;
	}



	public Album getProfileAlbum() {
		return profileAlbum;
	}

	public void setProfileAlbum(Album profileAlbum) {
		this.profileAlbum = profileAlbum;
	}

	public Album getFeedAlbum() {
		return feedAlbum;
	}

	public void setFeedAlbum(Album feedAlbum) {
		this.feedAlbum = feedAlbum;
	}



	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((feedAlbum == null) ? 0 : feedAlbum.hashCode());
		result = prime * result + ((profileAlbum == null) ? 0 : profileAlbum.hashCode());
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
		Albums other = (Albums) obj;
		if (feedAlbum == null) {
			if (other.feedAlbum != null)
				return false;
		} else if (!feedAlbum.equals(other.feedAlbum))
			return false;
		if (profileAlbum == null) {
			if (other.profileAlbum != null)
				return false;
		} else if (!profileAlbum.equals(other.profileAlbum))
			return false;
		return true;
	}



	@Override
	public String toString() {
		return "Albums [profileAlbum=" + profileAlbum + ", feedAlbum=" + feedAlbum + "]";
	}

}
