/*
 * Models one feed post: Gson fills it from the server's JSON through the @SerializedName keys, and
 * the other constructors build it from a notification, a picture or explicit values. Short
 * constants classify the post's media kind, the listing filter and the fetch and discover modes;
 * only the URL-type media codes are read inside this class, by isUrlTypePost. Getters turn
 * HTML-bearing text into plain strings, and getFeatured and getStories rebuild nested posts or
 * stories from a raw JSON array on every call. flattenComments rewrites the comment list in place
 * so replies follow their parent. Identity rests on id alone: equals and hashCode ignore every
 * other field, and getClone makes a shallow copy.
 */
package com.fentenex.core.model;

import android.text.Html;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FeedItem implements Serializable, Cloneable {
    /**
     * Fixed so that instances written with Java serialization can still be read after fields
     * change; a different value makes reading older serialized data fail with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 4819631135315004733L;
    /**
     * Values stored in mediaType and compared against it, for example by isUrlTypePost; the codes
     * are not contiguous and are not in numeric order here.
     */
    public static final short MEDIATYPE_TEXT = 1;
    public static final short MEDIATYPE_IMAGE = 2;
    public static final short MEDIATYPE_YOUTUBE_VIDEO = 3;
    public static final short MEDIATYPE_URL = 4;
    public static final short MEDIATYPE_VIDEO = 5;
    public static final short MEDIATYPE_BANNER = 6;
    public static final short MEDIATYPE_APP_BANNER = 7;
    public static final short MEDIATYPE_WELCOME = 8;
    public static final short MEDIATYPE_USER_CHANGED_PROFILE_IMAGE = 9;
    public static final short MEDIATYPE_USER_NEWIMAGE = 10;
    public static final short MEDIATYPE_FACEBOOK_AD = 16;
    public static final short MEDIATYPE_GAME_AD = 26;
    public static final short MEDIATYPE_INVITE = 25;
    public static final short MEDIATYPE_PREMIUM_AD = 25;
    public static final short MEDIATYPE_SHARED_TEXT = 11;
    public static final short MEDIATYPE_SHARED_IMAGE = 12;
    public static final short MEDIATYPE_SHARED_YOUTUBE_VIDEO = 13;
    public static final short MEDIATYPE_SHARED_URL = 14;
    public static final short MEDIATYPE_SHARED_VIDEO = 15;
    public static final short MEDIATYPE_SHARED_GROUP_INVITE = 18;
    public static final short MEDIATYPE_SHARED_WELCOME = 22;
    public static final short MEDIATYPE_GROUP_INVITE = 17;
    public static final short MEDIATYPE_QUIZ = 19;
    public static final short MEDIATYPE_BIRTHDAY = 20;
    public static final short MEDIATYPE_SHARED_BIRTHDAY = 21;
    /**
     * The only negative media codes; every other media code in this list is positive.
     */
    public static final short MEDIATYPE_INITIAL = -2;
    public static final short MEDIATYPE_ALL = -1;
    public static final short MEDIATYPE_RSS = 23;
    public static final short MEDIATYPE_STREAM = 24;
    public static final short MEDIATYPE_PREMIUM_VIDEO = 27;
    public static final short MEDIATYPE_MULTI_POST = 28;
    public static final short MEDIATYPE_MULTI_STORY = 29;
    public static final short MEDIATYPE_CUSTOM_RSS = 30;
    public static final short MEDIATYPE_SHARED_CUSTOM_RSS = 31;
    public static final short MEDIATYPE_GROUP_SUGGESTIONS = 40;
    public static final short MEDIATYPE_PROFILE_SUGGESTIONS = 41;

    /**
     * Filter codes for feed listings, kept as plain shorts; gaps and ordering follow the numbers,
     * for example FILTER_UID is 7 and FILTER_HOME is 28.
     */
    public static final short FILTER_BYTIME = 1;
    public static final short FILTER_TRENDING = 8;
    public static final short FILTER_UID = 7;
    public static final short FILTER_SELFIE = 13;
    public static final short FILTER_SELFIE_POPULAR = 14;
    public static final short FILTER_COMINGOUT = 17;
    public static final short FILTER_COMINGOUT_POPULAR = 18;
    public static final short FILTER_MOMENTS = 15;
    public static final short FILTER_MOMENTS_POPULAR = 16;
    public static final short FILTER_IDOL = 21;
    public static final short FILTER_IDOL_POPULAR = 22;
    public static final short FILTER_HOME = 28;
    public static final short FILTER_WECLEAN = 23;
    public static final short FILTER_WECLEAN_POPULAR = 24;
    public static final short FILTER_XMAS = 25;
    public static final short FILTER_XMAS_POPULAR = 26;
    public static final short FILTER_RELEVANCE = 27;

    /**
     * Direction codes for paging and the two discover layouts; the values repeat 1 and 2 across
     * the two groups, so a value alone does not say which group it belongs to.
     */
    public static final short FETCH_TYPE_NEW = 1;
    public static final short FETCH_TYPE_OLD = 2;
    public static final short DISCOVER_TYPE_THUMBNAIL = 1;
    public static final short DISCOVER_TYPE_FEEDVIEW = 2;

    /**
     * Post id; equals, hashCode and getCommentByIds' parent lookup all depend on it, so it should
     * be set before items are put into sets or used as map keys.
     */
    @SerializedName("id")
    private String id;
    @SerializedName("user_id")
    private String userId;
    @SerializedName("group_id")
    private String groupId;
    @SerializedName("username")
    private String userName;
    @SerializedName("picture_id")
    private String pictureId;
    @SerializedName("country_code")
    private String countryCode;
    @SerializedName("description")
    private String description;
    @SerializedName("media_url")
    private String mediaUrl;
    @SerializedName("url")
    private String url;
    @SerializedName("media_title")
    private String mediaTitle;
    @SerializedName("media_description")
    private String mediaDescription;
    @SerializedName("media_id")
    private String mediaId;
    /**
     * Read as a media code from the constants above; Gson leaves it 0 when the key is absent,
     * which matches none of those codes.
     */
    @SerializedName("media_type")
    private short mediaType;
    @SerializedName("status")
    private short status;
    @SerializedName("media_width")
    private int mediaWidth;
    @SerializedName("media_height")
    private int mediaHeight;
    /**
     * The JSON key "loves" fills the like count, while "licks" fills the list of liking profiles
     * and "self_loved" fills isLicked.
     */
    @SerializedName("loves")
    private int licksNumber;
    @SerializedName("total_comments")
    private int commentNumber;
    @SerializedName("total_shares")
    private int sharesNumber;
    @SerializedName("total_views")
    private int viewsNumber;
    @SerializedName("score")
    private float score;
    @SerializedName("rel")
    private int relevance;
    /**
     * The JSON "date" key goes to timeCreated and "time" to time; the local constructors copy one
     * source value into both.
     */
    @SerializedName("date")
    private String timeCreated;
    @SerializedName("time_edited")
    private String timeEdited;
    @SerializedName("time")
    private String time;
    @SerializedName("birthdate")
    private String birthdate;
    @SerializedName("distance")
    private String distance;
    @SerializedName("feed_classification")
    private String classification;
    @SerializedName("user_type")
    private int profileType;

    /**
     * Replies may be nested in each comment's co-comments; flattenComments turns that tree into
     * one flat list.
     */
    @SerializedName("comments")
    private List<Comment> comments;
    @SerializedName("licks")
    private List<ProfileItem> likes;
    /**
     * Whether the current user has liked the post, mapped from "self_loved".
     */
    @SerializedName("self_loved")
    private boolean isLicked;
    @SerializedName("is_favorite")
    private boolean isFavorite;
    @SerializedName("is_verified")
    private boolean isVerified;
    @SerializedName("is_influencer")
    private boolean isInfluencer;
    @SerializedName("is_tagged")
    private boolean isTagged;
    @SerializedName("is_edited")
    private boolean isEdited;
    @SerializedName("is_pin_post")
    private boolean isPinned;
    @SerializedName("has_chat")
    private boolean isChat;
    @SerializedName("is_premium")
    private boolean isPremium;
    @SerializedName("is_live")
    private boolean isLive;
    @SerializedName("badges")
    private int[] badges;
    /**
     * Free-form string pairs from "extra_data". The notification, picture and 28-argument
     * constructors start it as an empty HashMap, the long constructor stores whatever map it is
     * given, and the other constructors leave it null, so getxData can return null.
     */
    @SerializedName("extra_data")
    private Map<String, String> xData;
    @SerializedName("quiz_info")
    private QuizXtraData quizXtraData;
    @SerializedName("group_info")
    private GroupItem groupInfo;

    /**
     * A shared post carries the original post as a nested FeedItem of the same type, so toString
     * and equals-free traversals recurse into it.
     */
    @SerializedName("shared_feed")
    private FeedItem sharedFeedItem;

    @SerializedName("related_data")
    private RelatedData relatedData;

    @SerializedName("tagged_profiles")
    private List<ProfileItem> taggedProfiles;

    /**
     * Kept as raw JSON and parsed only when getFeatured or getStories is called; each call parses
     * it again.
     */
    @SerializedName("list_items")
    private JsonArray listItems;

    @SerializedName("rss_source")
    private String rssSource;
    @SerializedName("rss_image")
    private String rssImage;
    @SerializedName("rss_logo")
    private String rssLogo;
    @SerializedName("rss_title")
    private String rssTitle;
    @SerializedName("preview_title")
    private String previewTitle;
    @SerializedName("team_id")
    private String teamId;

    @SerializedName("stream_state")
    private int streamState;

    private List<UserLink> userLinks;
    private String translatedDescription;
    private boolean isTranslated = false;
    private boolean isVisible = false;
    private boolean open = false;

    public FeedItem() {

    }

    /**
     * Builds a post shell from a like notification. The notifying user comes first in likes, then
     * each aggregated user in order; for example one user plus two aggregated ones gives a likes
     * list of three and licksNumber 3. The loop length comes from getAggregatedUserIds, so the
     * aggregated name, picture-id and country-code lists must be at least that long or get throws
     * IndexOutOfBoundsException.
     */
    public FeedItem(NotificationItem notificationItem,String userId) {
        this.userId = userId;
        this.id = notificationItem.getContentId();
        // Both time fields take the notification time, matching how the other local constructors
        // fill them.
        this.timeCreated = this.time = notificationItem.getTime();

        List<ProfileItem> likes = new ArrayList<>();
        likes.add(new ProfileItem(notificationItem.getUserName(), notificationItem.getUserId(), notificationItem.getPictureId(), notificationItem.getCountryCode(),null));
        if(notificationItem.isAggregated())
            for(int i=0;i<notificationItem.getAggregatedUserIds().size();i++) {
                likes.add(new ProfileItem(notificationItem.getAggregatedUserNames().get(i), notificationItem.getAggregatedUserIds().get(i), notificationItem.getAggregatePictureIds().get(i), notificationItem.getAggregateCountryCodes().get(i),null));
            }

        this.likes = likes;
        this.licksNumber = likes.size();
        this.xData = new HashMap<>();
    }

    /**
     * Builds a post from a picture's counters and like state; comments and likes stay null, so
     * callers must check them before iterating.
     */
    public FeedItem(Picture picture, String userId){
        this.userId = userId;
        this.id = picture.getFeedItemId();
        this.commentNumber = picture.getCommentsNum();
        this.licksNumber = picture.getLicksNum();

        this.timeCreated = this.time = picture.getTimeStamp();
        this.xData = new HashMap<>();
        this.isLicked = picture.isLiked();
        this.classification = picture.getClassification();
    }

    /**
     * The single time argument fills both time and timeCreated; sharesNumber and timeEdited stay
     * at their defaults.
     */
    public FeedItem(String id, String userId, String userName, String pictureId, String countryCode, String description,
                    String mediaUrl, String url, String mediaTitle, String mediaDescription, String mediaId, short mediaType,
                    short status, int mediaWidth, int mediaHeight, int licksNumber, int commentNumber, int viewsNumber,
                    float score, int relevance, String time, List<Comment> comments, List<ProfileItem> likes, boolean isLicked,
                    boolean isFavorite, boolean isVerified, boolean isInfluencer, int[] badges) {
        this.id = id;
        this.userId = userId;
        this.userName = userName;
        this.pictureId = pictureId;
        this.countryCode = countryCode;
        this.description = description;
        this.mediaUrl = mediaUrl;
        this.url = url;
        this.mediaTitle = mediaTitle;
        this.mediaDescription = mediaDescription;
        this.mediaId = mediaId;
        this.mediaType = mediaType;
        this.status = status;
        this.mediaWidth = mediaWidth;
        this.mediaHeight = mediaHeight;
        this.licksNumber = licksNumber;
        this.commentNumber = commentNumber;
        this.viewsNumber = viewsNumber;
        this.score = score;
        this.relevance = relevance;
        this.time = time;
        this.timeCreated = time;
        this.comments = comments;
        this.likes = likes;
        this.isLicked = isLicked;
        this.isFavorite = isFavorite;
        this.isVerified = isVerified;
        this.isInfluencer = isInfluencer;
        this.badges = badges;
        this.xData = new HashMap<>();
    }

    /**
     * Unlike the 28-argument constructor, the map, lists, badges array and shared post are stored
     * as given, so later changes through the caller's references show up here too.
     */
    public FeedItem(boolean isTranslated, String id, String userId, String userName, String pictureId, String countryCode, String description,
                    String mediaUrl, String url, String mediaTitle, String mediaDescription, String mediaId, short mediaType, short status,
                    int mediaWidth, int mediaHeight, int licksNumber, int commentNumber, int sharesNumber, int viewsNumber,
                    float score, int relevance, String time,String timeEdited, List<Comment> comments, List<ProfileItem> likes, boolean isLicked, boolean isFavorite,
                    boolean isVerified, boolean isInfluencer, boolean isTagged, boolean isEdited, int[] badges, Map<String, String> xData, FeedItem sharedFeedItem, List<UserLink> userLinks) {
        this.isTranslated = isTranslated;
        this.id = id;
        this.userId = userId;
        this.userName = userName;
        this.pictureId = pictureId;
        this.countryCode = countryCode;
        this.description = description;
        this.mediaUrl = mediaUrl;
        this.url = url;
        this.mediaTitle = mediaTitle;
        this.mediaDescription = mediaDescription;
        this.mediaId = mediaId;
        this.mediaType = mediaType;
        this.status = status;
        this.mediaWidth = mediaWidth;
        this.mediaHeight = mediaHeight;
        this.licksNumber = licksNumber;
        this.commentNumber = commentNumber;
        this.sharesNumber = sharesNumber;
        this.viewsNumber = viewsNumber;
        this.score = score;
        this.relevance = relevance;
        this.time = time;
        this.timeCreated = time;
        this.timeEdited = timeEdited;
        this.comments = comments;
        this.likes = likes;
        this.isLicked = isLicked;
        this.isFavorite = isFavorite;
        this.isVerified = isVerified;
        this.isInfluencer = isInfluencer;
        this.isTagged = isTagged;
        this.isEdited = isEdited;
        this.badges = badges;
        this.xData = xData;
        this.sharedFeedItem = sharedFeedItem;
        this.userLinks = userLinks;
    }

    /**
     * Sets userId to the literal "empty"; items built by the one-argument constructor also share
     * the id "empty", so any two of them are equal and hash alike.
     */
    public FeedItem(String id, short mediaType){
        this.mediaType = mediaType;
        this.userId = "empty";
        this.id = id;
    }

    public FeedItem(short mediaType){
        this.mediaType = mediaType;
        this.userId = "empty";
        this.id = "empty";
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Public wrapper around the protected clone. Because the class implements Cloneable,
     * Object.clone does not throw here; the catch only returns a blank FeedItem if that ever
     * changes. Editing a shared list through the copy affects the original, while calling a setter
     * on the copy replaces only the copy's reference.
     */
    public FeedItem getClone() {
        try {
            return (FeedItem) this.clone();
        } catch (CloneNotSupportedException ex){
            ex.printStackTrace();
        }
        return new FeedItem();
    }

    public int getCommentNumber() {
        return commentNumber;
    }

    public List<Comment> getComments() {
        return comments;
    }

    /**
     * Returns the first comment whose public id equals commentId, or null for an empty id, a null
     * or empty list, or no match. Matching uses equals, so the search is exact and case-sensitive.
     */
    public Comment getCommentByIds(String commentId) {
        if(TextUtils.isEmpty(commentId) || comments == null || comments.size() <= 0)
            return null;
        for(Comment c : comments) {
            if(commentId.equals(c.getPublicId()))
                return c;
        }
        return null;
    }

    public int getViewsNumber() {
        return viewsNumber;
    }

    public void setViewsNumber(int viewsNumber) {
        this.viewsNumber = viewsNumber;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCountryCodeLower() {
        if(TextUtils.isEmpty(countryCode))
            return "";

        return countryCode.toLowerCase(Locale.ROOT);
    }

    /**
     * Newlines arrive either as the "&#10;" entity or as a raw "\n"; both become <br/> before
     * Html.fromHtml, because fromHtml treats raw newlines as plain whitespace. For example, "a\nb"
     * becomes "a<br/>b" and then renders as "a", a line break, "b". A null description gives "".
     */
    public String getDescription() {
        String desc = description != null ? Html.fromHtml(description.replaceAll("&#10;","<br/>").replaceAll("\n","<br/>")).toString() : "";
        return desc;

    }

    /**
     * Returns the stored text without entity decoding or newline conversion; only null is turned
     * into "".
     */
    public String getOriginalDescription() {
        return description != null ? description : "";

    }

    public String getId() {
        return id;
    }

    public List<ProfileItem> getLikes() {
        return likes;
    }

    public int getLicksNumber() {
        return licksNumber;
    }

    public int getSharesNumber() {
        return sharesNumber;
    }

    public void setSharesNumber(int sharesNumber) {
        this.sharesNumber = sharesNumber;
    }

    public String getMediaDescription() {
        return mediaDescription;
    }

    public int getMediaHeight() {
        return mediaHeight;
    }

    public String getMediaId() {
        return mediaId;
    }

    /**
     * Decodes twice so text that was HTML-escaped two times comes out plain. For example, "Tom
     * &amp;amp; Jerry" becomes "Tom &amp; Jerry" after the first pass and "Tom & Jerry" after the
     * second. A null title gives "".
     */
    public String getMediaTitle() {
        String title = mediaTitle != null ? Html.fromHtml(Html.fromHtml(mediaTitle).toString()).toString() : "";
        return title;
    }

    public short getMediaType() {
        return mediaType;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public int getMediaWidth() {
        return mediaWidth;
    }

    public String getPictureId() {
        return pictureId;
    }

    public int getRelevance() {
        return relevance;
    }

    public float getScore(){
        return score;
    }

    public short getStatus() {
        return status;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTimeCreated() {
        return timeCreated;
    }

    public String getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(String birthdate) {
        this.birthdate = birthdate;
    }

    public String getUrl() {
        return url;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Null and "" both come back as "", so callers never see null from this getter.
     */
    public String getUserName() {
        return TextUtils.isEmpty(userName) ? "" : userName;
    }

    public boolean isFavorite(){
        return isFavorite;
    }

    public boolean isLicked() {
        return isLicked;
    }

    public boolean isVerified() {
        return isVerified;
    }

    public void setVerified(boolean isVerified) {
        this.isVerified = isVerified;
    }

    public boolean isInfluencer() {
        return isInfluencer;
    }

    public void setInfluencer(boolean isInfluencer) {
        this.isInfluencer = isInfluencer;
    }

    public void setCommentNumber(int commentNumber) {
        this.commentNumber = commentNumber;
    }

    public void setComments(List<Comment> comments) {
        this.comments = comments;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFavorite(boolean isFavorite){
        this.isFavorite = isFavorite;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLiked(boolean licked) {
        isLicked = licked;
    }

    public void setLikes(List<ProfileItem> likes) {
        this.likes = likes;
    }

    public void setLicksNumber(int licksNumber) {
        this.licksNumber = licksNumber;
    }

    public void setMediaDescription(String mediaDescription) {
        this.mediaDescription = mediaDescription;
    }

    public void setMediaHeight(int mediaHeight) {
        this.mediaHeight = mediaHeight;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public void setMediaTitle(String mediaTitle) {
        this.mediaTitle = mediaTitle;
    }

    public void setMediaType(short mediaType) {
        this.mediaType = mediaType;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public void setMediaWidth(int mediaWidth) {
        this.mediaWidth = mediaWidth;
    }

    public void setPictureId(String pictureId) {
        this.pictureId = pictureId;
    }

    public void setRelevance(int relevance) {
        this.relevance = relevance;
    }

    /**
     * The parameter is an int, so this setter can only store whole-number scores in the float
     * field.
     */
    public void setScore(int score) {
        this.score = score;
    }

    public void setStatus(short status) {
        this.status = status;
    }

    public void setTimeCreated(String timeCreated) {
        this.timeCreated = timeCreated;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public boolean isTranslated() {
        return isTranslated;
    }

    public void setTranslated(boolean translated) {
        isTranslated = translated;
    }

    public boolean isVisible() {
        return isVisible;
    }

    /**
     * Only the app sets this flag; it is not read from JSON under a mapped key and starts false.
     */
    public void setIsVisible(boolean visible) {
        isVisible = visible;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public Map<String, String> getxData() {
        return xData;
    }

    public void setxData(Map<String, String> xData) {
        this.xData = xData;
    }

    public int[] getBadges() {
        return badges;
    }

    public void setBadges(int[] badges) {
        this.badges = badges;
    }

    public List<UserLink> getUserLinks() {
        return userLinks;
    }

    public void setUserLinks(List<UserLink> userLinks) {
        this.userLinks = userLinks;
    }

    public boolean isTagged() {
        return isTagged;
    }

    public void setTagged(boolean tagged) {
        isTagged = tagged;
    }

    public String getTimeEdited() {
        return timeEdited;
    }

    public void setTimeEdited(String timeEdited) {
        this.timeEdited = timeEdited;
    }

    public String getClassification() {
        return classification;    }

    public void setClassification(String classification) {
        this.classification = classification;    }

    public int getProfileType() {
        return profileType;
    }

    public void setProfileType(int profileType) {
        this.profileType = profileType;
    }

    public boolean isEdited() {
        return isEdited;
    }

    /**
     * setIsEdited and setEdited both write the same isEdited flag.
     */
    public void setIsEdited(boolean edited) {
        isEdited = edited;
    }

    public boolean isPinned() {
        return isPinned;
    }

    public void setPinned(boolean pinned) {
        isPinned = pinned;
    }

    public boolean isChat() {
        return isChat;
    }

    public void setChat(boolean chat) {
        isChat = chat;
    }

    public boolean isPremium() {
        return isPremium;
    }

    public void setPremium(boolean isPremium) {
        this.isPremium = isPremium;
    }

    public boolean isLive() {
        return isLive;
    }

    public void setLive(boolean live) {
        isLive = live;
    }

    public FeedItem getSharedFeedItem() {
        return sharedFeedItem;
    }

    public void setSharedFeedItem(FeedItem sharedFeedItem) {
        this.sharedFeedItem = sharedFeedItem;
    }

    public String getTranslatedDescription() {
        // Same conversion as getDescription: "&#10;" and raw newlines become <br/> and the HTML is
        // decoded to plain text, so "hola\nmundo" comes back with a real line break; null gives
        // "".
        return translatedDescription != null ? Html.fromHtml(translatedDescription.replaceAll("&#10;","<br/>").replaceAll("\n","<br/>")).toString() : "";
    }

    public void setTranslatedDescription(String translatedDescription) {
        this.translatedDescription = translatedDescription;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public GroupItem getGroupInfo() {
        return groupInfo;
    }

    public void setGroupInfo(GroupItem groupInfo) {
        this.groupInfo = groupInfo;
    }

    public QuizXtraData getQuizXtraData() {
        return quizXtraData;
    }

    public void setQuizXtraData(QuizXtraData quizXtraData) {
        this.quizXtraData = quizXtraData;
    }

    public RelatedData getRelatedData() {
        return relatedData;
    }

    public void setRelatedData(RelatedData relatedData) {
        this.relatedData = relatedData;
    }

    public void setEdited(boolean edited) {
        isEdited = edited;
    }

    public List<ProfileItem> getTaggedProfiles() {
        return taggedProfiles;
    }

    public void setTaggedProfiles(List<ProfileItem> taggedProfiles) {
        this.taggedProfiles = taggedProfiles;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getRssSource() {
        return rssSource;
    }

    public void setRssSource(String rssSource) {
        this.rssSource = rssSource;
    }

    public String getRssImage() {
        return rssImage;
    }

    public void setRssImage(String rssImage) {
        this.rssImage = rssImage;
    }

    public String getRssLogo() {
        return rssLogo;
    }

    public void setRssLogo(String rssLogo) {
        this.rssLogo = rssLogo;
    }

    public String getRssTitle() {
        return rssTitle;
    }

    public void setRssTitle(String rssTitle) {
        this.rssTitle = rssTitle;
    }

    public String getPreviewTitle() {
        return previewTitle;
    }

    public void setPreviewTitle(String previewTitle) {
        this.previewTitle = previewTitle;
    }

    /**
     * True for plain and shared links and for plain and shared YouTube videos, that is codes 4,
     * 14, 3 and 13; other video codes such as 5 and 15 return false.
     */
    public boolean isUrlTypePost() {
        return mediaType == MEDIATYPE_URL || mediaType == MEDIATYPE_SHARED_URL || mediaType == MEDIATYPE_YOUTUBE_VIDEO || mediaType == MEDIATYPE_SHARED_YOUTUBE_VIDEO;
    }

    public String getTeamId() {
        return teamId;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public int getStreamState() {
        return streamState;
    }

    public void setStreamState(int streamState) {
        this.streamState = streamState;
    }

    public JsonArray getListItems() {
        return listItems;
    }

    /**
     * Serializes the stored array back to text and parses it as FeedItem objects with a default
     * Gson. Arrays.asList is fixed-size, so the result is copied into a LinkedList that callers
     * may add to or remove from. A null array or a JsonSyntaxException gives an empty ArrayList,
     * so the list type differs between cases, and each call builds fresh objects, so edits to them
     * are not written back to listItems.
     */
    public List<FeedItem> getFeatured(){
        if(listItems == null)
            return new ArrayList<>();
        try {
            LinkedList<FeedItem> data = new LinkedList<>(Arrays.asList(new Gson().fromJson(listItems.toString(), FeedItem[].class)));
            return data;
        } catch (JsonSyntaxException e){
            e.printStackTrace();
        }
        return new ArrayList<>();
    }


    /**
     * Same parsing path as getFeatured but targeting Story, so the same listItems array is read as
     * stories instead of posts; malformed or mismatched JSON ends in an empty list.
     */
    public List<Story> getStories(){
        if(listItems == null)
            return new ArrayList<>();
        try {
            LinkedList<Story> data = new LinkedList<>(Arrays.asList(new Gson().fromJson(listItems.toString(), Story[].class)));
            return data;
        } catch (JsonSyntaxException e){
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public void setListItems(JsonArray listItems) {
        this.listItems = listItems;
    }

    /**
     * Rebuilds the list as each top-level comment followed directly by its co-comments, setting
     * each reply's parent on the way. Input [A with replies A1, A2; B] becomes [A, A1, A2, B].
     * Entries that already have a parent are skipped at the top level, so a second call yields the
     * same order instead of duplicating replies. Only one level of replies is expanded, and a null
     * list is left untouched.
     */
    public void flattenComments() {
        if (comments != null) {
            List<Comment> reorderedComments = new ArrayList<>();
            for (Comment comment : comments) {
                if (comment.getParentComment() == null) {
                    reorderedComments.add(comment);
                    if (comment.getCoComments() != null && comment.getCoComments().size() > 0) {
                        for (Comment coComment : comment.getCoComments()) {
                            // Setting the parent is what makes a later call skip this reply at the
                            // top level and only re-add it under its parent.
                            coComment.setParentComment(comment);
                            reorderedComments.add(coComment);
                        }
                    }
                }
            }
            // Replaces the list reference rather than editing it, so a list obtained earlier from
            // getComments keeps the old order.
            comments = reorderedComments;
        }
    }

    /**
     * Uses only id, matching equals; a null id hashes to 31, since 31 times 1 plus 0 is 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    /**
     * Two posts are equal when they are the same class and both ids are null or the ids are equal;
     * counters, text and lists are ignored, so a stale copy and a refreshed copy of a post compare
     * equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        FeedItem other = (FeedItem) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    /**
     * Prints every field, including the full comment and like lists and the nested shared post
     * through its own toString, so output for shared posts with many comments can be long.
     */
    @Override
    public String toString() {
        return "FeedItem{" +
                "id='" + id + '\'' +
                ", userId='" + userId + '\'' +
                ", groupId='" + groupId + '\'' +
                ", userName='" + userName + '\'' +
                ", pictureId='" + pictureId + '\'' +
                ", countryCode='" + countryCode + '\'' +
                ", description='" + description + '\'' +
                ", mediaUrl='" + mediaUrl + '\'' +
                ", url='" + url + '\'' +
                ", mediaTitle='" + mediaTitle + '\'' +
                ", mediaDescription='" + mediaDescription + '\'' +
                ", mediaId='" + mediaId + '\'' +
                ", mediaType=" + mediaType +
                ", status=" + status +
                ", mediaWidth=" + mediaWidth +
                ", mediaHeight=" + mediaHeight +
                ", licksNumber=" + licksNumber +
                ", commentNumber=" + commentNumber +
                ", sharesNumber=" + sharesNumber +
                ", viewsNumber=" + viewsNumber +
                ", score=" + score +
                ", relevance=" + relevance +
                ", timeCreated='" + timeCreated + '\'' +
                ", timeEdited='" + timeEdited + '\'' +
                ", time='" + time + '\'' +
                ", birthdate='" + birthdate + '\'' +
                ", distance='" + distance + '\'' +
                ", classification='" + classification + '\'' +
                ", profileType=" + profileType +
                ", comments=" + comments +
                ", likes=" + likes +
                ", isLicked=" + isLicked +
                ", isFavorite=" + isFavorite +
                ", isVerified=" + isVerified +
                ", isInfluencer=" + isInfluencer +
                ", isTagged=" + isTagged +
                ", isEdited=" + isEdited +
                ", isPinned=" + isPinned +
                ", isChat=" + isChat +
                ", isPremium=" + isPremium +
                ", isLive=" + isLive +
                ", badges=" + Arrays.toString(badges) +
                ", xData=" + xData +
                ", quizXtraData=" + quizXtraData +
                ", groupInfo=" + groupInfo +
                ", sharedFeedItem=" + sharedFeedItem +
                ", relatedData=" + relatedData +
                ", taggedProfiles=" + taggedProfiles +
                ", listItems=" + listItems +
                ", rssSource='" + rssSource + '\'' +
                ", rssImage='" + rssImage + '\'' +
                ", rssLogo='" + rssLogo + '\'' +
                ", rssTitle='" + rssTitle + '\'' +
                ", previewTitle='" + previewTitle + '\'' +
                ", teamId='" + teamId + '\'' +
                ", streamState=" + streamState +
                ", userLinks=" + userLinks +
                ", translatedDescription='" + translatedDescription + '\'' +
                ", isTranslated=" + isTranslated +
                ", isVisible=" + isVisible +
                ", open=" + open +
                '}';
    }
}
