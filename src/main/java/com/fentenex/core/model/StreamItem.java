/*
 * Describes one stream for a channel: ids, a description, a numeric stream state, live and cohost
 * flags, a host profile, a list of co-host profiles and a premium flag. Gson maps the snake_case
 * JSON keys onto fields through @SerializedName. Two constructors build an item from a
 * NotificationItem or a FeedItem. Co-hosts are added one at a time through addBroadcaster, and
 * equals and hashCode compare every field.
 */
package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StreamItem implements Serializable
{
	/**
	 * Possible values of streamState run from 1 to 5; the default 0 left by the no-argument or
	 * NotificationItem constructor matches none of them.
	 */
	public static final int STREAM_LIVE = 1;
	public static final int STREAM_VOD_PREPARING = 2;
	public static final int STREAM_VOD_AVAILABLE = 3;
	public static final int STREAM_VOD_COMPLETE = 4;
	public static final int STREAM_VOD_UNAVAILABLE = 5;
	
	@SerializedName("channel_id")
	private String channelId;
	@SerializedName("feed_id")
	private String feedId;
	@SerializedName("media_id")
	private String mediaId;
	@SerializedName("channel_description")
	private String description;
	@SerializedName("stream_state")
	private int streamState; 
	@SerializedName("is_live")
	private boolean isLive;
	@SerializedName("is_cohost")
	private boolean isCohost;
	@SerializedName("host")
	private ProfileItem host;
	/**
	 * The JSON key co_hosts fills this list; it stays null until it is set or until addBroadcaster
	 * first adds to it.
	 */
	@SerializedName("co_hosts")
	private List<ProfileItem> broadcasters;
	private boolean isPremium;

	public StreamItem()
	{
		
	}
	
	public StreamItem(String channelId, String feedId, String mediaId, String description, int streamState, boolean isLive, boolean isCohost, boolean isPremium, ProfileItem host)
	{
		super();
		this.channelId = channelId;
		this.feedId = feedId;
		this.mediaId = mediaId;
		this.description = description;
		this.streamState = streamState;
		this.isLive = isLive;
		this.isCohost = isCohost;
		this.isPremium = isPremium;
		this.host = host;
	}

	/**
	 * Fields not set here keep their defaults: mediaId null, streamState 0, isPremium false,
	 * broadcasters null.
	 */
	public StreamItem(NotificationItem item)
	{
		super();
		// Prefers the channel id from the item's extra data and falls back to the user id when
		// that data or its channel id is null.
		this.channelId = item.getxData() != null && item.getxData().getChannelId() != null ? item.getxData().getChannelId() : item.getUserId();
		this.feedId = item.getContentId();
		this.description = item.getContent();
		this.isLive = false;
		this.isCohost = false;
		this.host = new ProfileItem(item);
	}
	
	public StreamItem(FeedItem item)
	{
		super();
		this.channelId = item.getUserId();
		this.feedId = item.getId();
		this.mediaId = item.getMediaId();
		this.description = item.getDescription();
		this.streamState = item.getStreamState();
		// Starts as neither live nor cohost whatever streamState the feed item reports; the flags
		// change only through setLive and setCohost.
		this.isLive = false;
		this.isCohost = false;
		this.host = new ProfileItem(item);
	}
	
	public String getChannelId()
    {
    	return channelId;
    }

	public void setChannelId(String channelId)
    {
    	this.channelId = channelId;
    }

	public String getFeedId()
    {
    	return feedId;
    }

	public void setFeedId(String feedId)
    {
    	this.feedId = feedId;
    }

	public String getMediaId()
    {
    	return mediaId;
    }

	public void setMediaId(String mediaId)
    {
    	this.mediaId = mediaId;
    }

	public int getStreamState()
    {
    	return streamState;
    }

	public void setStreamState(int streamState)
    {
    	this.streamState = streamState;
    }

	public boolean isLive()
    {
    	return isLive;
    }

	public void setLive(boolean isLive)
    {
    	this.isLive = isLive;
    }

	public boolean isCohost()
    {
    	return isCohost;
    }

	public void setCohost(boolean isCohost)
    {
    	this.isCohost = isCohost;
    }

	public ProfileItem getHost()
    {
    	return host;
    }

	public void setHost(ProfileItem host)
    {
    	this.host = host;
    }

	public String getDescription()
    {
    	return description;
    }

	public void setDescription(String description)
    {
    	this.description = description;
    }

	public List<ProfileItem> getBroadcasters()
	{
		return broadcasters;
	}

	public void setBroadcasters(List<ProfileItem> broadcasters)
	{
		this.broadcasters = broadcasters;
	}

	public boolean isPremium()
	{
		return isPremium;
	}

	public void setPremium(boolean isPremium)
	{
		this.isPremium = isPremium;
	}

	/**
	 * Ignores null and creates the list on first use, so after a single non-null add a null list
	 * becomes a one-element list.
	 */
	public void addBroadcaster(ProfileItem profile)
	{
		if (profile != null) {
			if (broadcasters == null) {
				broadcasters = new ArrayList<>();
			}
			broadcasters.add(profile);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
		// StreamItem.
		if (o == null || getClass() != o.getClass()) return false;

		StreamItem that = (StreamItem) o;

		if (streamState != that.streamState) return false;
		if (isLive != that.isLive) return false;
		if (isCohost != that.isCohost) return false;
		if (isPremium != that.isPremium) return false;
		if (channelId != null ? !channelId.equals(that.channelId) : that.channelId != null) return false;
		if (feedId != null ? !feedId.equals(that.feedId) : that.feedId != null) return false;
		if (mediaId != null ? !mediaId.equals(that.mediaId) : that.mediaId != null) return false;
		if (description != null ? !description.equals(that.description) : that.description != null) return false;
		if (host != null ? !host.equals(that.host) : that.host != null) return false;
		return broadcasters != null ? broadcasters.equals(that.broadcasters) : that.broadcasters == null;
	}

	/**
	 * Mixes the same ten fields that equals compares in a 31-multiplier chain, so equal items give
	 * equal hashes.
	 */
	@Override
	public int hashCode() {
		int result = channelId != null ? channelId.hashCode() : 0;
		result = 31 * result + (feedId != null ? feedId.hashCode() : 0);
		result = 31 * result + (mediaId != null ? mediaId.hashCode() : 0);
		result = 31 * result + (description != null ? description.hashCode() : 0);
		result = 31 * result + streamState;
		result = 31 * result + (isLive ? 1 : 0);
		result = 31 * result + (isCohost ? 1 : 0);
		result = 31 * result + (host != null ? host.hashCode() : 0);
		result = 31 * result + (broadcasters != null ? broadcasters.hashCode() : 0);
		result = 31 * result + (isPremium ? 1 : 0);
		return result;
	}

	@Override
	public String toString() {
		return "StreamItem{" +
				"channelId='" + channelId + '\'' +
				", feedId='" + feedId + '\'' +
				", mediaId='" + mediaId + '\'' +
				", description='" + description + '\'' +
				", streamState=" + streamState +
				", isLive=" + isLive +
				", isCohost=" + isCohost +
				", host=" + host +
				", broadcasters=" + broadcasters +
				", isPremium=" + isPremium +
				'}';
	}
}
