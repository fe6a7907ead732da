/*
 * Carries an event code plus an optional string, int and boolean payload as one message. The code
 * is one of the short constants below. Each constructor fills only some payload fields and leaves
 * the rest at null, 0 or false, so a reader must know from the code which fields carry meaning.
 * All the constant values here are distinct, so comparing getEvent against them matches at most
 * one name. The LoginStatus enum gives each of its outcomes a fixed int starting at 1.
 */
package com.fentenex.moovz.model;

public class SystemEvent {
	/**
	 * Most codes come in pairs, with the success at the lower value and the failure at the next,
	 * for example 1 and 2 here. Values are grouped in bands, such as 1 to 16 and 20 to 28, and
	 * further down they are not declared in numeric order.
	 */
	public static final short SIGNIN_SUCCESS = 1;
	public static final short SIGNIN_FAILURE = 2;
	public static final short SIGNOUT_SUCCESS = 3;
	public static final short SIGNOUT_FAILURE = 4;
	public static final short REGISTRATION_SUCCESS = 5;
	public static final short REGISTRATION_FAILURE = 6;
	public static final short FACEBOOK_CONNECT_SUCCCESS = 7;
	public static final short FACEBOOK_CONNECT_FAILURE = 8;
	public static final short PROFILE_FREEZE_SUCCESS = 9;
	public static final short PROFILE_FREEZE_FAILURE = 10;
	public static final short DATA_CONNECECTED = 11;
	public static final short DATA_DISCONECTED = 12;
	public static final short FORGOT_PASSWORD_EMAIL_VALID_SUCCESS = 13;
	public static final short FORGOT_PASSWORD_EMAIL_VALID_FAILURE = 14;
	public static final short PASSWORD_CHANGED_SUCCESS = 15;
	public static final short PASSWORD_CHANGED_FAILURE = 16;
	
	public static final short CHAT_SEND_SUCCESS = 20;
	public static final short CHAT_SEND_FAILURE = 21;
	public static final short CONVERSATION_DELETE_SUCCESS = 22;
	public static final short CONVERSATION_DELETE_FAILURE = 23;
	public static final short CONVERSATION_MARKED_SUCCESS = 24;
	public static final short CONVERSATION_MARKED_FAILURE = 25;
	/**
	 * This group breaks the pairing: 26 and 27 are both successes, and the failure follows at 28.
	 */
	public static final short CONVERSATION_LIKED_SUCCESS = 26;
	public static final short CONVERSATION_DISLIKED_SUCCESS = 27;
	public static final short CONVERSATION_LIKED_FAILURE = 28;
	
	public static final short PROFILE_FOLLOW_SUCCESS = 30;
	public static final short PROFILE_FOLLOW_FAILURE = 31;
	public static final short PROFILE_UNFOLLOW_SUCCESS = 32;
	public static final short PROFILE_UNFOLLOW_FAILURE = 33;
	public static final short PROFILE_BLOCK_SUCCESS = 34;
	public static final short PROFILE_BLOCK_FAILURE = 35;
	public static final short PROFILE_UNBLOCK_SUCCESS = 36;
	public static final short PROFILE_UNBLOCK_FAILURE = 37;
	public static final short PROFILE_UPDATE_SUCCESS = 38;
	public static final short PROFILE_UPDATE_FAILURE = 39;
	public static final short PROFILE_ORIENTATION_UPDATE_SUCCESS = 40;
	public static final short PROFILE_ORIENTATION_UPDATE_FAILURE = 41;
	public static final short PROFILE_ORIENTATION_GET_SUCCESS = 42;
	public static final short PROFILE_ORIENTATION_GET_FAILURE = 43;
	/**
	 * Unlike its neighbors, this code has no success or failure partner.
	 */
	public static final short PROFILE_LINKS = 45;
	
	public static final short POST_SEND_SUCCESS = 50;
	public static final short POST_SEND_FAILURE = 51;
	public static final short POST_SEND_BEGIN_SUCCESS = 52;
	public static final short POST_SEND_BEGIN_FAILURE = 53;
	public static final short POST_SEND_CHUNK_SUCCESS = 54;
	public static final short POST_SEND_CHUNK_FAILURE = 55;
	public static final short POST_SEND_END_SUCCESS = 56;
	public static final short POST_SEND_END_FAILURE = 57;
	public static final short POST_DELETE_SUCCESS = 58;
	public static final short POST_DELETE_FAILURE = 59;
	
	public static final short CAPTCHA_SUCCESS = 60;
	public static final short CAPTCHA_FAILURE = 61;
	public static final short REPORT_BUG_SUCCESS = 62;
	public static final short REPORT_BUG_FAILURE = 63;
	public static final short CONTACT_US_SUCCESS = 64;
	public static final short CONTACT_US_FAILURE = 65;
	public static final short REMOVE_NAME_TAG_SUCCESS = 66;
	public static final short REMOVE_NAME_TAG_FAILURE = 67;
	
	public static final short REMOVE_NAME_TAG_COMMENT_SUCCESS = 68;
	public static final short REMOVE_NAME_TAG_COMMENT_FAILURE = 69;
	
	public static final short EMAIL_VALIDATION_SUCCESS = 70;
	public static final short EMAIL_VALIDATION_FAILURE = 71;
	
	/**
	 * 72 and 75 stand alone, while the other codes up to 81 keep the success-then-failure pairing.
	 */
	public static final short POST_DELETED = 72;
	public static final short COMMENT_LIKE_SUCCESS = 73;
	public static final short COMMENT_LIKE_FAILURE = 74;
	public static final short HASHTAG_LOAD_FAILURE = 75;
	public static final short GROUP_LEAVE_SUCCESS = 76;
	public static final short GROUP_LEAVE_FAILURE = 77;
	public static final short GROUP_CLOSE_SUCCESS = 78;
	public static final short GROUP_CLOSE_FAILURE = 79;
	public static final short PROFILE_IMAGE_UPLOAD_SUCCESS = 80;
	public static final short PROFILE_IMAGE_UPLOAD_FAILURE = 81;
	
	public static final short COMMENT_CREATE_SUCCESS = 83;
	public static final short COMMENT_CREATE_FAILURE = 84;
	
	/**
	 * These two codes have no failure partner.
	 */
	public static final short INVITE_USER_IMAGE = 121;
	public static final short FEED_ITEM_IS_LIKED = 122;
	
	public static final short GROUP_CREATED_SUCCESS = 130;
	public static final short GROUP_CREATED_FAIL = 131;
	public static final short GROUP_POST_SUCCESS = 132;
	public static final short GROUP_POST_FAIL = 133;
	public static final short GROUP_EDITED_SUCCESS = 134;
	public static final short GROUP_EDITED_FAIL = 135;
	public static final short GROUP_SEND_INVITE_SUCCESS = 136;
	public static final short GROUP_SEND_INVITE_FAIL = 137;
	/**
	 * These single codes sit between the pairs, as do 144 to 146 and 150 below.
	 */
	public static final short GROUP_KICKED = 138;
	public static final short GROUP_CLOSED = 139;
	public static final short GROUP_JOIN_ACCEPT_SUCCESS = 140;
	public static final short GROUP_JOIN_ACCEPT_FAIL = 141;
	public static final short GROUP_INVITATION_ACCEPT_SUCCESS = 142;
	public static final short GROUP_INVITATION_ACCEPT_FAIL = 143;
	public static final short GROUP_INVITATION_REQUEST_NUMBER = 144;
	public static final short GROUP_JOIN_REQUEST_NUMBER = 145;
	public static final short CONVERSATION_REQUEST_NUMBER = 146;
	public static final short USER_GROUP_STATE = 150;
	
	public static final short STORY_DELETE_SUCCESS = 180;
	public static final short STORY_DELETE_FAIL = 181;
	public static final short STORY_KISS_SUCCESS = 182;
	public static final short STORY_KISS_FAIL = 183;
	public static final short STORY_VIEWED_SUCCESS = 184;
	public static final short STORY_VIEWED_FAIL = 185;
	public static final short STORY_CREATE_SUCCESS = 186;
	public static final short STORY_CREATE_FAIL = 187;
	public static final short STORY_CREATE_STARTED = 188;
	/**
	 * Like 188 above, this code has no success or failure partner.
	 */
	public static final short STORY_DELETED = 189;
	
	public static final short GET_UPLOAD_METADATA_SUCCESS = 190;
	public static final short GET_UPLOAD_METADATA_FAIL = 191;
	
	/**
	 * These and the codes from 160 are declared after 190; only the values matter, not their place
	 * in the class.
	 */
	public static final short EVENT_GROUP_JOIN_SUCCESS = 170;
	public static final short EVENT_GROUP_JOIN_FAIL = 171;
	public static final short EVENT_SUGGESTION_SUCCESS = 172;
	public static final short EVENT_SUGGESTION_FAIL = 173;
	
	public static final short URL_METADATA_SUCCESS = 160;
	public static final short URL_METADATA_FAIL = 161;
	
	/**
	 * Four connection states with consecutive values and no success or failure split.
	 */
	public static final short XMPP_ONLINE = 200;
	public static final short XMPP_AUTHENTICATED = 201;
	public static final short XMPP_OFFLINE = 202;
	public static final short XMPP_RECONNECTING = 203;
	
	public static final short NETWORK_ERROR = 100;
	public static final short HAS_NEW_VERSION = 110;
	public static final short HAS_NEW_VERSION_MUST_UPDATE = 111;
	
	/**
	 * These are declared from 97 down to 90.
	 */
	public static final short SERVER_IN_MAINTENANCE = 97;
	public static final short SERVER_RESULT_CODE_REGISTER_USER_EXISTS = 96;
	public static final short SERVER_RESULT_CODE_INVALID_TOKEN = 95;
	public static final short SERVER_RESULT_CODE_VELOCITY_BLOCKED = 94;
	public static final short SERVER_RESULT_CODE_UNEXPECTED_ERROR = 93;
	public static final short SERVER_RESULT_CODE_NOT_ALLOWED = 92;
	public static final short SERVER_RESULT_CODE_MOBILE_APP_VERSION_EXCEPTION = 91;
	public static final short SERVER_RESULT_CODE_INVALID_REQUEST = 90;
	
	/**
	 * This is the largest value here and still fits in a short, whose maximum is 32767.
	 */
	public static final short MOPUB_INITIALIZED = 401;
	
	/**
	 * getValue is always the ordinal plus one: Blocked has ordinal 6 and value 7. So converting an
	 * int back must compare with getValue, not with ordinal.
	 */
	public enum LoginStatus {
	    Valid(1),
	    Failed(2),
	    TimedLockout(3),
	    Lockedout(4),
	    InvalidParam(5),
	    EmailNotVerified(6),
	    Blocked(7),
	    Facebook(8);

	    private int _value;

	    private LoginStatus(int Value) {
	        this._value = Value;
	    }

	    public int getValue() {
	        return _value;
	    }
	};
	
	private short event;
	private String extraData;
	/**
	 * Stays 0 when a constructor does not set it, which matches no LoginStatus value, since those
	 * start at 1.
	 */
	private int enumValue;
	private boolean boolValue;
	
	
	/**
	 * The parameter is a short, so a plain int literal such as 5 does not compile here without a
	 * cast; the constants above already have the right type.
	 */
	public SystemEvent(short event) {
		super();
		this.event = event;
	}
	
	public SystemEvent(short event, String extraData) {
		super();
		this.event = event;
		this.extraData = extraData;
	}
	
	/**
	 * Overloads differ by the type of the second argument: a String picks the extraData form and
	 * an int picks the enumValue form. A null second argument resolves to the String form.
	 */
	public SystemEvent(short event, int enumValue) {
		super();
		this.event = event;
		this.enumValue = enumValue;
	}
	
	/**
	 * Only this constructor sets boolValue; every other one leaves it false.
	 */
	public SystemEvent(short event, String extraData, boolean boolValue) {
		super();
		this.event = event;
		this.extraData = extraData;
		this.boolValue = boolValue;
	}
	
	/**
	 * Sets the int and the string together, taking the int first, while the three-argument form
	 * above takes the string first.
	 */
	public SystemEvent(short event, int enumValue, String extraData) {
		super();
		this.event = event;
		this.enumValue = enumValue;
		this.extraData = extraData;
	}
	
	public short getEvent() {
		return event;
	}
	public void setEvent(short event) {
		this.event = event;
	}
	public String getExtraData() {
		return extraData;
	}
	public void setExtraData(String extraData) {
		this.extraData = extraData;
	}
	public int getEnumValue() {
		return enumValue;
	}
	public void setEnumValue(int enumValue) {
		this.enumValue = enumValue;
	}

	public boolean isBoolValue() {
		return boolValue;
	}

	public void setBoolValue(boolean boolValue) {
		this.boolValue = boolValue;
	}
	
	@Override
	public String toString() {
		// Prints all four fields; a null extraData appears as the word null inside the quotes.
		return "SystemEvent{event=" + event + ", extraData='" + extraData
				+ "', enumValue=" + enumValue + ", boolValue=" + boolValue + "}";
	}
	
	
}
