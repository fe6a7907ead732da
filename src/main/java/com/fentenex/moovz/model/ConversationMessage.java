/*
 * Holds one chat message for display and storage, filled from JSON through the Gson field names,
 * by one of the constructors, or from the extras of an Intent. The type string is held to a fixed
 * set of known values, and anything else is reported as "unknown". The owner int records the
 * sender: 0 for the current user, any other value for someone else. Java serialization is written
 * by hand so the Bitmap is never written. Equality and hashing use only the id, and ordering uses
 * only the created time.
 */
package com.fentenex.moovz.model;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;

import com.google.gson.annotations.SerializedName;
import com.fentenex.moovz.managers.DataManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class ConversationMessage implements Serializable, Comparable<ConversationMessage> {
	private static final long serialVersionUID = 4866132022863894837L;

	/**
	 * setType and getType match these strings case-insensitively. Any other string, or null,
	 * becomes MESSAGETYPE_UNKNOWN, so a new type has to be added to both checks to survive.
	 */
	public static final String MESSAGETYPE_TEXT = "chat";
	public static final String MESSAGETYPE_IMAGE = "image";
	public static final String MESSAGETYPE_VIDEO = "video";
	public static final String MESSAGETYPE_FAST_VIDEO = "fast_video";
	public static final String MESSAGETYPE_FAST_VOICE = "fast_voice";
    public static final String MESSAGETYPE_IMAGE_ONE_TIME = "one_time_image";
    public static final String MESSAGETYPE_VIDEO_ONE_TIME = "one_time_video";
	public static final String MESSAGETYPE_LOCATION = "location";
	public static final String MESSAGETYPE_DUAL_HEART = "heart";
    public static final String MESSAGETYPE_TYPING = "typing";
	public static final String MESSAGETYPE_GROUPTEXT = "groupchat";
    public static final String MESSAGETYPE_UNKNOWN = "unknown";
    public static final String MESSAGETYPE_USER_JOINED = "join";
    public static final String MESSAGETYPE_USER_LEFT = "left";
    public static final String MESSAGETYPE_EMOTICON = "emoji";

    public static final String MESSAGETYPE_TIME = "timeDistance";

	/**
	 * A non-static inner class, so each instance keeps a reference to its enclosing
	 * ConversationMessage, and Java serialization writes that reference as well.
	 */
	protected class BitmapDataObject implements Serializable {
		private static final long serialVersionUID = 111696345129311948L;
		public byte[] imageByteArray;
	}
	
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
	 * writeObject never writes this field, so a deserialized message always has a null bitmap and
	 * the image must be loaded again.
	 */
	private Bitmap bitmap;
	private boolean isLoading;
	private boolean isTranslated;
	/**
	 * 0 means the current user sent the message; every other value means another user sent it.
	 */
	@SerializedName("owner")
	private int owner;
	private double latitude;
	private double longitude;
	private String address;
	private boolean isLastRead;
    @SerializedName("media_length")
    private long fileLength;
	private List<UserLink> userLinks;
	
	public ConversationMessage() {
		super();
	}

	/**
	 * The type goes through setType, which keeps the caller's casing for a known value. "CHAT" is
	 * stored as "CHAT", while "foo" is stored as "unknown".
	 */
	public ConversationMessage(String type, boolean isMine) {
		super();
		this.owner = isMine ? 0 : 1;
		setType(type);
	}
	
	/**
	 * owner is left at its default of 0, so isMine() returns true for messages built this way.
	 */
	public ConversationMessage(String type, String created) {
		super();
		this.created = created;
		setType(type);
	}
	
	public ConversationMessage(String id, String text, String type, String created, boolean isMine, boolean isLoading) {
		super();
		this.id = id;
		this.text = text;
		this.created = created;
		this.owner = isMine ? 0 : 1;
		this.isLoading = isLoading;
		setType(type);
	}

	public ConversationMessage(String id, String text, String type, String created, long fileLength, boolean isMine, boolean isLoading) {
		super();
		this.id = id;
		this.text = text;
		this.created = created;
		this.owner = isMine ? 0 : 1;
		this.isLoading = isLoading;
		this.fileLength = fileLength;
		setType(type);
	}

	public ConversationMessage(String id, String text, String type, String created, String username, String userId, String userImageId, boolean isMine, boolean isLoading) {
		super();
		this.id = id;
		this.text = text;
		this.created = created;
		this.username = username;
		this.userId = userId;
		this.userImageId = userImageId;
		this.owner = isMine ? 0 : 1;
		this.isLoading = isLoading;
		setType(type);
	}

	/**
	 * A null intent leaves every field at its default, including owner 0, so such a message counts
	 * as the current user's.
	 */
	public ConversationMessage(Intent intent) {
		super();
		
		if (intent != null) {
			this.id = intent.getStringExtra("GroupMessageId");
			this.text = intent.getStringExtra("GroupMessageBody");
			// This assigns the field directly and skips setType, so any string is kept. getType
			// still reports values outside the list as "unknown".
			this.type = intent.getStringExtra("GroupMessageType");
			// The Intent does not supply the creation time, so the message is stamped with the
			// current time, formatted by FORMATTERUTC.
			this.created = DataManager.FORMATTERUTC.format(new Date());
			// A message built from an Intent is always treated as sent by another user.
			this.owner = 1;
			this.username = intent.getStringExtra("GroupMessageFromName");
			this.userId = intent.getStringExtra("GroupMessageFromId");
			this.userImageId = intent.getStringExtra("GroupMessageFromImage");
		}
	}
	
	/**
	 * Custom serialization; the bitmap is left out since it is not serializable
	 * @param out obj output stream
	 * @throws IOException
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Fields are written in a fixed order that readObject reads back in the same order.
		// latitude, longitude, address and fileLength are not written, so after reading they hold
		// 0, 0.0 or null.
		out.writeObject(id);
		out.writeObject(text);
		out.writeObject(translatedDescription);
		out.writeObject(type);
		out.writeObject(created);
		out.writeObject(distance);
		out.writeObject(username);
		out.writeObject(timestamp);
		out.writeObject(userId);
		out.writeObject(userImageId);
		out.writeInt(owner);
		out.writeBoolean(isLoading);
		out.writeBoolean(isTranslated);
		out.writeBoolean(isLastRead);
		out.writeObject(userLinks);
	}

	/**
	 * Custom deserialization; the bitmap is left out since it is not serializable
	 * @param in obj input stream
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Each read must mirror writeObject's order exactly. Moving or adding a field on one side
		// alone shifts every later value or fails the cast.
		try {
			this.id = (String) in.readObject();
			this.text = (String) in.readObject();
			this.translatedDescription = (String) in.readObject();
			this.type = (String) in.readObject();
			this.created = (String) in.readObject();
			this.distance = (String) in.readObject();
			this.username = (String) in.readObject();
			this.timestamp = (String) in.readObject();
			this.userId = (String) in.readObject();
			this.userImageId = (String) in.readObject();
			this.owner = in.readInt();
			this.isLoading = in.readBoolean();
			this.isTranslated = in.readBoolean();
			this.isLastRead = in.readBoolean();
			// This is an unchecked cast: the element type of the list is not verified when it is
			// read.
			this.userLinks = (List<UserLink>) in.readObject();
		} catch(ClassNotFoundException e) {
			// The stack trace is printed and the same exception is rethrown, so the caller still
			// sees deserialization fail.
			e.printStackTrace();
			
			throw e;
		} catch(IOException e) {
			e.printStackTrace();
			
			throw e;
		}
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the text
	 */
	public String getText() {
		// Raw newlines and "&#10;" become <br/> before HTML parsing, because Html.fromHtml folds
		// plain line breaks into spaces. For example "a\nb" becomes "a<br/>b" and comes back with
		// a line break between a and b. Null gives "".
		return (text != null) ? Html.fromHtml(text.replaceAll("&#10;", "<br/>").replaceAll("\n", "<br/>")).toString() : "";
	}

	/**
	 * @param text the text to set
	 */
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * @return the type
	 */
	public String getType() {
        // The type is checked again on read because the field can be set without setType, by the
        // Intent constructor, by readObject, or by Gson writing fields directly.
        return (this.type != null && (this.type.equalsIgnoreCase(MESSAGETYPE_TEXT)
                || this.type.equalsIgnoreCase(MESSAGETYPE_GROUPTEXT)
                || this.type.equalsIgnoreCase(MESSAGETYPE_IMAGE)
                || this.type.equalsIgnoreCase(MESSAGETYPE_TYPING)
                || this.type.equalsIgnoreCase(MESSAGETYPE_VIDEO)
                || this.type.equalsIgnoreCase(MESSAGETYPE_EMOTICON)
				|| this.type.equalsIgnoreCase(MESSAGETYPE_FAST_VIDEO)
				|| this.type.equalsIgnoreCase(MESSAGETYPE_FAST_VOICE)
				|| this.type.equalsIgnoreCase(MESSAGETYPE_LOCATION)
				|| this.type.equalsIgnoreCase(MESSAGETYPE_DUAL_HEART)
				|| this.type.equalsIgnoreCase(MESSAGETYPE_IMAGE_ONE_TIME)
				|| this.type.equalsIgnoreCase(MESSAGETYPE_VIDEO_ONE_TIME)
				|| this.type.equalsIgnoreCase(MESSAGETYPE_VIDEO_ONE_TIME)
                || this.type.equalsIgnoreCase(MESSAGETYPE_USER_JOINED)
                || this.type.equalsIgnoreCase(MESSAGETYPE_USER_LEFT)
                || this.type.equalsIgnoreCase(MESSAGETYPE_TIME))) ? type : MESSAGETYPE_UNKNOWN;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		// A known value is stored with its original casing. Null or an unlisted string is stored
		// as "unknown".
		this.type = (type != null && (type.equalsIgnoreCase(MESSAGETYPE_TEXT)
                || type.equalsIgnoreCase(MESSAGETYPE_GROUPTEXT)
                || type.equalsIgnoreCase(MESSAGETYPE_IMAGE)
                || type.equalsIgnoreCase(MESSAGETYPE_TYPING)
                || type.equalsIgnoreCase(MESSAGETYPE_VIDEO)
                || type.equalsIgnoreCase(MESSAGETYPE_EMOTICON)
				|| type.equalsIgnoreCase(MESSAGETYPE_FAST_VIDEO)
				|| type.equalsIgnoreCase(MESSAGETYPE_FAST_VOICE)
				|| type.equalsIgnoreCase(MESSAGETYPE_LOCATION)
				|| type.equalsIgnoreCase(MESSAGETYPE_DUAL_HEART)
                || type.equalsIgnoreCase(MESSAGETYPE_IMAGE_ONE_TIME)
				|| type.equalsIgnoreCase(MESSAGETYPE_VIDEO_ONE_TIME)
				|| type.equalsIgnoreCase(MESSAGETYPE_VIDEO_ONE_TIME)
                || type.equalsIgnoreCase(MESSAGETYPE_USER_JOINED)
                || type.equalsIgnoreCase(MESSAGETYPE_USER_LEFT)
                || type.equalsIgnoreCase(MESSAGETYPE_TIME))) ? type : MESSAGETYPE_UNKNOWN;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	/**
	 * @return the created
	 */
	public String getCreated() {
		return created;
	}

	/**
	 * @param created the created to set
	 */
	public void setCreated(String created) {
		this.created = created;
	}

	/**
	 * @return the isMine
	 */
	public boolean isMine() {
		// Only an owner of exactly 0 counts as mine. setOwner(2) gives false, just as 1 does.
		return (owner == 0);
	}

	/**
	 * @param isMine the isMine to set
	 */
	public void setMine(boolean isMine) {
		// This maps true to 0 and false to 1, the same encoding the constructors use.
		this.owner = isMine ? 0 : 1;
	}

	public int getOwner() {
		return owner;
	}

	public void setOwner(int owner) {
		this.owner = owner;
	}

	/**
	 * @return the bitmap
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * @param bitmap the bitmap to set
	 */
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * @return the isLoading
	 */
	public boolean isLoading() {
		return isLoading;
	}

	/**
	 * @param isLoading the isLoading to set
	 */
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

	/**
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * @param username the username to set
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * @return the userId
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * @param userId the userId to set
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * @return the userImageId
	 */
	public String getUserImageId() {
		return userImageId;
	}

	/**
	 * @param userImageId the userImageId to set
	 */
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

    /**
	 * @return the userLinks
	 */
	public List<UserLink> getUserLinks() {
		return userLinks;
	}

	/**
	 * @param userLinks the userLinks to set
	 */
	public void setUserLinks(List<UserLink> userLinks) {
		this.userLinks = userLinks;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// This depends only on id, so it matches equals. A null id gives 31 * 1 + 0 = 31.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		
		if (obj == null) {
			return false;
		}
		
		if (getClass() != obj.getClass()) {
			return false;
		}
		
		ConversationMessage other = (ConversationMessage) obj;
		
		// Two messages are equal when their ids are equal, so they count as equal even if text or
		// type differ. Two messages with null ids are also equal.
		if (id == null) {
			if (other.id != null) {
				return false;
			}
		} else if (!id.equals(other.id)) {
			return false;
		}
		
		return true;
	}

	@Override
	public String toString() {
		// The bitmap appears only as whether it is present, and several fields, such as userId,
		// are left out of this string.
		return "ConversationMessage [id=" + id + ", text=" + text + ", type=" + type + ", created=" + created + ", owner=" + owner + ", bitmap=" + (bitmap != null) + ", isLoading=" + isLoading + "]";
	}

	@Override
	public int compareTo(ConversationMessage another) {
		if ((this.getCreated() != null) && (another.getCreated() != null)) {
			// Both created strings are parsed to milliseconds with FORMATTERX, and the comparison
			// is reversed so newer messages sort first. Say this message was created at 1000 ms
			// and another at 2000 ms: Long(2000).compareTo(Long(1000)) is positive, so this
			// message sorts after the newer one.
			return new Long(DataManager.FORMATTERX.parseMillis(another.getCreated())).compareTo(new Long(DataManager.FORMATTERX.parseMillis(this.getCreated())));
		}
	
		// When either created value is null the two messages are treated as equal, so their
		// relative order depends on the sort algorithm.
		return 0;
	}
}
