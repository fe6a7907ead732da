/*
 * Holds a photo album as mapped from JSON by Gson through the SerializedName keys, and is
 * Serializable so it can be passed whole. Besides plain construction, an album can be built from a
 * single conversation message, and pictures can be prepended later. equals and hashCode both use
 * all four fields, so two albums match only when name, date, count and picture list all match.
 */
package com.fentenex.moovz.model;

import com.fentenex.core.model.Picture;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Album implements Serializable{

	private static final long serialVersionUID = 8056888098728846960L;

    @SerializedName("name")
	private String albumName;
	
    @SerializedName("date_created")
	private String createdDate;
	
    @SerializedName("amount")
	private int count;
	
    @SerializedName("media")
	private List<Picture> pictures;
    
    
    public Album() {
    }
    
    

    public Album(String albumName, String createdDate, int count, List<Picture> pictures) {
		 this.albumName = albumName;
		 this.createdDate = createdDate;
		 this.count = count;
		 this.pictures = pictures;
	}
    
    
    /**
     * Wraps one message as a one-picture album, taking the picture's id, text and creation time
     * from the message; the album name stays null and count is set to 0, not to the list size.
     */
    public Album(ConversationMessage cm) {
    	Picture p = new Picture(cm.getId(), 
    				cm.getText(), 
    				null, 
    				null, 
    				0, 
    				0, 
    				0, 
    				true, 
    				false,
    				cm.getCreated(),
    				null);
    	
    	List<Picture> list = new ArrayList<Picture>();
    	list.add(p);
    	
    	this.createdDate = cm.getCreated();
    	this.count = 0;
    	this.pictures = list;
    	
    }
    
    
    
    /**
     * Prepends, so the newest picture sits at index 0, and creates the list on demand when Gson or
     * a constructor left it null; count is not changed.
     */
    public void addPicture(Picture picture) {
    	if (this.pictures == null) {
    		this.pictures = new ArrayList<Picture>(); 
    	}
    	this.pictures.add(0, picture);
    }
    
    
	public String getAlbumName() {
		return albumName;
	}

	public void setAlbumName(String albumName) {
		this.albumName = albumName;
	}

	public String getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(String createdDate) {
		this.createdDate = createdDate;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public List<Picture> getPictures() {
		return pictures;
	}


	public void setPictures(List<Picture> pictures) {
		this.pictures = pictures;
	}
	
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((albumName == null) ? 0 : albumName.hashCode());
		result = prime * result + count;
		result = prime * result + ((createdDate == null) ? 0 : createdDate.hashCode());
		result = prime * result + ((pictures == null) ? 0 : pictures.hashCode());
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
		Album other = (Album) obj;
		if (albumName == null) {
			if (other.albumName != null)
				return false;
		} else if (!albumName.equals(other.albumName))
			return false;
		if (count != other.count)
			return false;
		if (createdDate == null) {
			if (other.createdDate != null)
				return false;
		} else if (!createdDate.equals(other.createdDate))
			return false;
		// The lists compare element by element in order, so the same pictures in another order
		// make the albums unequal.
		if (pictures == null) {
			if (other.pictures != null)
				return false;
		} else if (!pictures.equals(other.pictures))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "Album [albumName=" + albumName + ", createdDate=" + createdDate + ", count=" + count 
				+ ", pictures=" + pictures + "]";
	}
	
}
