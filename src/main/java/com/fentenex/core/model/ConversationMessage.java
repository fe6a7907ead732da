/*
 * Models one chat message, filled from JSON through the Gson field names, from a group-message
 * Intent, or built locally by the constructors. Every constructor except the Intent one routes the
 * type through setType, which keeps only the listed type constants and turns anything else into
 * "unknown"; getType repeats that check on read. Custom writeObject/readObject persist a fixed
 * subset of fields in a fixed order. Equality and hashing rest on id alone, and compareTo orders
 * messages newest first by their created time.
 */
package com.fentenex.core.model;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;

import com.google.gson.annotations.SerializedName;
import com.fentenex.core.utility.TimeFormats;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class ConversationMessage implements Serializable, Comparable<ConversationMessage> {
	
	/**
	 * Value that getType and setType substitute for a null type or any string that matches none of
	 * the type constants below.
	 */
	public static final String MESSAGETYPE_UNKNOWN = "unknown";
	
	public static final String MESSAGETYPE_TEXT = "chat";
	public static final String MESSAGETYPE_GROUPTEXT = "groupchat";
	public static final String MESSAGETYPE_TYPING = "typing";
	public static final String MESSAGETYPE_LOCATION = "location";
	public static final String MESSAGETYPE_USER_JOINED = "join";
	public static final String MESSAGETYPE_USER_LEFT = "left";
	public static final String MESSAGETYPE_IMAGE = "image";
	public static final String MESSAGETYPE_VIDEO = "video";
	public static final String MESSAGETYPE_FAST_VIDEO = "fast_video";
	public static final String MESSAGETYPE_FAST_VOICE = "fast_voice";
	public static final String MESSAGETYPE_EMOTICON = "emoji";
	public static final String MESSAGETYPE_DUAL_HEART = "heart";
	public static final String MESSAGETYPE_IMAGE_ONE_TIME = "one_time_image";
	public static final String MESSAGETYPE_VIDEO_ONE_TIME = "one_time_video";
	public static final String MESSAGETYPE_TIME = "timeDistance";

	/**
	 * Kept fixed so that streams written by writeObject stay readable; changing it makes
	 * previously serialized messages fail to deserialize.
	 */
	private static final long serialVersionUID = 4866132022863894837L;
	@SerializedName("id")
	private String id;
	@SerializedName("text")
	private String text;
	private String translatedDescription;
	@SerializedName("type")
	private String type;
	@SerializedName("date_created")
	private String created;
	@SerializedName("distance")
	private String distance;
	@SerializedName("user_name")
	private String username;
	@SerializedName("timestamp")
	private String timestamp;
	@SerializedName("user_id")
	private String userId;
	@SerializedName("user_picture_id")
	private String userImageId;
	/**
	 * Zero means the message is the current user's (see isMine); the constructors store 1 for
	 * anyone else's.
	 */
	@SerializedName("owner")
	private int owner;
	/**
	 * Address, latitude, longitude, fileLength and bitmap are not written by writeObject, so a
	 * deserialized copy holds null, 0.0, 0 or null for them.
	 */
	private String address;
	private double latitude;
	private double longitude;
	@SerializedName("media_length")
	private long fileLength;
	private boolean isLoading;
	private boolean isLastRead;
	private boolean isTranslated;
	private List<UserLink> userLinks;
	private Bitmap bitmap;

	public ConversationMessage() {

	}

	/**
	 * Builds an incoming group message; owner is forced to 1 so isMine is false, and created is
	 * stamped with the current time rather than read from the Intent. A null Intent leaves every
	 * field at its default, which makes owner 0. The type is assigned without setType, so it is
	 * normalized only when read through getType.
	 */
	public ConversationMessage(Intent intent) {
		if (intent != null) {
			this.id = intent.getStringExtra("GroupMessageId");
			this.text = intent.getStringExtra("GroupMessageBody");
			this.type = intent.getStringExtra("GroupMessageType");
			this.created = TimeFormats.FORMATTERUTC.format(new Date());
			this.owner = 1;

			this.username = intent.getStringExtra("GroupMessageFromName");
			this.userId = intent.getStringExtra("GroupMessageFromId");
			this.userImageId = intent.getStringExtra("GroupMessageFromImage");
		}
	}
	
	public ConversationMessage(String messageType, boolean isMine) {
		// Stores 1 when the message is not the user's and 0 when it is, matching isMine.
		this.owner = !isMine ? 1 : 0;
		this.setType(messageType);
	}
	
	/**
	 * Owner stays at its default 0 here, so messages built this way report isMine as true.
	 */
	public ConversationMessage(String messageType, String timestamp) {
		this.created = timestamp;
		this.setType(messageType);
	}

	public ConversationMessage(String id, String text, String type, String created, boolean isMine, boolean isLoading) {
		this.id = id;
		this.text = text;
		this.created = created;
		this.owner = !isMine ? 1 : 0;
		this.isLoading = isLoading;
		this.setType(type);
	}

	public ConversationMessage(String id, String text, String type, String created, String username, String userId, String userImageId, boolean isMine, boolean isLoading) {
		this.id = id;
		this.text = text;
		this.created = created;
		this.username = username;
		this.userId = userId;
		this.userImageId = userImageId;

		this.owner = !isMine ? 1 : 0;
		this.isLoading = isLoading;
		this.setType(type);
	}

	/**
	 * Same as the six-argument constructor plus the media length, which is not carried through
	 * Java serialization.
	 */
	public ConversationMessage(String id, String text, String type, String created, long fileLength, boolean isMine, boolean isLoading) {
		this.id = id;
		this.text = text;
		this.created = created;
		this.owner = !isMine ? 1 : 0;
		this.isLoading = isLoading;
		this.fileLength = fileLength;
		this.setType(type);
	}

	/**
	 * Writes the fields one by one; readObject must read them back in exactly this order and with
	 * the same types, or every later field is misread.
	 */
	private void writeObject(ObjectOutputStream oos) throws java.io.IOException {
		oos.writeObject(this.id);
		oos.writeObject(this.text);
		oos.writeObject(this.translatedDescription);
		oos.writeObject(this.type);
		oos.writeObject(this.created);
		oos.writeObject(this.distance);
		oos.writeObject(this.username);
		oos.writeObject(this.timestamp);
		oos.writeObject(this.userId);
		oos.writeObject(this.userImageId);
		oos.writeInt(this.owner);
		oos.writeBoolean(this.isLoading);
		oos.writeBoolean(this.isTranslated);
		oos.writeBoolean(this.isLastRead);
		oos.writeObject(this.userLinks);
	}

	/**
	 * Mirrors writeObject field for field; each failure is printed and rethrown so deserialization
	 * still aborts. The type is assigned directly, bypassing setType.
	 */
	private void readObject(ObjectInputStream ois) throws java.io.IOException, ClassNotFoundException {
		try {
			this.id = (String) ois.readObject();
			this.text = (String) ois.readObject();
			this.translatedDescription = (String) ois.readObject();
			this.type = (String) ois.readObject();
			this.created = (String) ois.readObject();
			this.distance = (String) ois.readObject();
			this.username = (String) ois.readObject();
			this.timestamp = (String) ois.readObject();
			this.userId = (String) ois.readObject();
			this.userImageId = (String) ois.readObject();
			this.owner = ois.readInt();
			this.isLoading = ois.readBoolean();
			this.isTranslated = ois.readBoolean();
			this.isLastRead = ois.readBoolean();
			// Unchecked cast; the stream is trusted to hold the list written by writeObject or
			// null.
			this.userLinks = (List<UserLink>) ois.readObject();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Raw newlines and the encoded form are turned into <br/> first because Html.fromHtml
	 * collapses plain newlines; for "a\nb" the HTML is "a<br/>b", which renders back to "a\nb".
	 * Entities and tags are decoded, and a null text gives an empty string.
	 */
	public String getText() {
		if (text != null) {
			return Html.fromHtml(text.replaceAll("&#10;", "<br/>").replaceAll("\n", "<br/>")).toString();
		} else {
			return "";
		}
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Matching ignores case but the stored spelling is returned, so "CHAT" comes back as "CHAT"
	 * while "sticker" or null comes back as "unknown". This check matters for values set by the
	 * Intent constructor, Gson or readObject, which skip setType.
	 */
	public String getType() {
		if (type == null || (!type.equalsIgnoreCase(MESSAGETYPE_TEXT)
				&& !type.equalsIgnoreCase(MESSAGETYPE_GROUPTEXT)
				&& !type.equalsIgnoreCase(MESSAGETYPE_IMAGE)
				&& !type.equalsIgnoreCase(MESSAGETYPE_TYPING)
				&& !type.equalsIgnoreCase(MESSAGETYPE_VIDEO)
				&& !type.equalsIgnoreCase(MESSAGETYPE_EMOTICON)
				&& !type.equalsIgnoreCase(MESSAGETYPE_FAST_VIDEO)
				&& !type.equalsIgnoreCase(MESSAGETYPE_FAST_VOICE)
				&& !type.equalsIgnoreCase(MESSAGETYPE_LOCATION)
				&& !type.equalsIgnoreCase(MESSAGETYPE_DUAL_HEART)
				&& !type.equalsIgnoreCase(MESSAGETYPE_IMAGE_ONE_TIME)
				&& !type.equalsIgnoreCase(MESSAGETYPE_VIDEO_ONE_TIME)
				&& !type.equalsIgnoreCase(MESSAGETYPE_VIDEO_ONE_TIME)
				&& !type.equalsIgnoreCase(MESSAGETYPE_USER_JOINED)
				&& !type.equalsIgnoreCase(MESSAGETYPE_USER_LEFT)
				&& !type.equalsIgnoreCase(MESSAGETYPE_TIME))) {
			return MESSAGETYPE_UNKNOWN;
		} else {
			return type;
		}
	}

	/**
	 * Applies the same whitelist as getType at write time, so anything outside the list is stored
	 * as "unknown".
	 */
	public void setType(String type) {
		if (type == null || (!type.equalsIgnoreCase(MESSAGETYPE_TEXT)
				&& !type.equalsIgnoreCase(MESSAGETYPE_GROUPTEXT)
				&& !type.equalsIgnoreCase(MESSAGETYPE_IMAGE)
				&& !type.equalsIgnoreCase(MESSAGETYPE_TYPING)
				&& !type.equalsIgnoreCase(MESSAGETYPE_VIDEO)
				&& !type.equalsIgnoreCase(MESSAGETYPE_EMOTICON)
				&& !type.equalsIgnoreCase(MESSAGETYPE_FAST_VIDEO)
				&& !type.equalsIgnoreCase(MESSAGETYPE_FAST_VOICE)
				&& !type.equalsIgnoreCase(MESSAGETYPE_LOCATION)
				&& !type.equalsIgnoreCase(MESSAGETYPE_DUAL_HEART)
				&& !type.equalsIgnoreCase(MESSAGETYPE_IMAGE_ONE_TIME)
				&& !type.equalsIgnoreCase(MESSAGETYPE_VIDEO_ONE_TIME)
				&& !type.equalsIgnoreCase(MESSAGETYPE_VIDEO_ONE_TIME)
				&& !type.equalsIgnoreCase(MESSAGETYPE_USER_JOINED)
				&& !type.equalsIgnoreCase(MESSAGETYPE_USER_LEFT)
				&& !type.equalsIgnoreCase(MESSAGETYPE_TIME))) {
			this.type = MESSAGETYPE_UNKNOWN;
		} else {
			this.type = type;
		}
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public boolean isMine() {
		// Only owner 0 counts as mine; any other value, not just 1, is treated as someone else's.
		return owner == 0 ? true : false;
	}

	public void setMine(boolean isMine) {
		this.owner = !isMine ? 1 : 0;
	}

	public int getOwner() {
		return owner;
	}

	public void setOwner(int owner) {
		// Accepts any int without validation; only 0 makes isMine true.
		this.owner = owner;
	}

	/**
	 * @return The image bitmap
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * @param bitmap the image bitmap
	 */
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public boolean isLoading() {
		return isLoading;
	}

	public void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}

	public boolean isTranslated() {
		return isTranslated;
	}

	public void setTranslated(boolean isTranslated) {
		this.isTranslated = isTranslated;
	}

	public String getTranslatedDescription() {
		return translatedDescription;
	}

	public void setTranslatedDescription(String translatedDescription) {
		this.translatedDescription = translatedDescription;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserImageId() {
		return userImageId;
	}

	public void setUserImageId(String userImageId) {
		this.userImageId = userImageId;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public boolean isLastRead() {
		return isLastRead;
	}

	public void setLastRead(boolean isLastRead) {
		this.isLastRead = isLastRead;
	}

	public long getFileLength() {
		return fileLength;
	}

	public void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}

	public List<UserLink> getUserLinks() {
		return userLinks;
	}

	public void setUserLinks(List<UserLink> userLinks) {
		this.userLinks = userLinks;
	}

	/**
	 * Built from id only, to stay consistent with equals; all messages with a null id share one
	 * hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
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
		ConversationMessage other = (ConversationMessage) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "ConversationMessage [id=" + id + ", text=" + text + ", type=" + type + ", created=" + created
				+ ", owner=" + owner + ", bitmap=" + (bitmap != null ? true : false) + ", isLoading=" + isLoading + "]";
	}

	@Override
	public int compareTo(ConversationMessage news) {
		if (this.getCreated() == null || news.getCreated() == null)
			return 0;
		return new Long(TimeFormats.FORMATTERX.parseMillis(news.getCreated())).compareTo(TimeFormats.FORMATTERX.parseMillis(this.getCreated()));
	}

	/**
	 * Serializable holder for an image's raw bytes. Being a non-static inner class, each instance
	 * is bound to an enclosing message, and serializing it also serializes that message.
	 */
	protected class BitmapDataObject implements Serializable {

		private static final long serialVersionUID = 111696345129311948L;
		public byte[] imageByteArray;
	}

}
