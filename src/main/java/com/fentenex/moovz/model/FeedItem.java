/*
 * Holds one feed post, mapped field by field from JSON keys through Gson's @SerializedName and
 * kept Serializable so whole items can be passed or stored as objects. Constructors fill it from a
 * Picture, from a NotificationItem, from long argument lists, or as placeholders whose userId is
 * "empty". Getters for text decode HTML and give "" for null, and flattenComments rewrites the
 * comments field into a one-level list with parent links. Equality and hashing use only id, so id
 * must stay fixed while an item is inside a hash-based collection.
 */
package com.fentenex.moovz.model;

import android.text.Html;
import android.text.TextUtils;

import com.fentenex.core.model.Picture;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FeedItem implements Serializable {
    /**
     * A fixed serialVersionUID lets serialized items still load after compatible changes to the
     * class; changing it makes items serialized earlier unreadable.
     */
    private static final long serialVersionUID = 4819631135315004733L;

    /**
     * Short codes grouped by prefix; within this class only the MEDIATYPE values are compared, in
     * isUrlTypePost.
     */
    public static final short FETCH_TYPE_NEW = 1;
    public static final short FETCH_TYPE_OLD = 2;

    public static final short DISCOVER_TYPE_THUMBNAIL = 1;
    public static final short DISCOVER_TYPE_FEEDVIEW = 2;

    public static final short FILTER_BYTIME = 1;
    public static final short FILTER_UID = 7;
    public static final short FILTER_TRENDING = 8;
    public static final short FILTER_SELFIE = 13;
    public static final short FILTER_SELFIE_POPULAR = 14;
    public static final short FILTER_MOMENTS = 15;
    public static final short FILTER_MOMENTS_POPULAR = 16;
    public static final short FILTER_COMINGOUT = 17;
    public static final short FILTER_COMINGOUT_POPULAR = 18;

    public static final short FILTER_IDOL = 21;
    public static final short FILTER_IDOL_POPULAR = 22;
    public static final short FILTER_WECLEAN = 23;
    public static final short FILTER_WECLEAN_POPULAR = 24;
    public static final short FILTER_XMAS = 25;
    public static final short FILTER_XMAS_POPULAR = 26;
    public static final short FILTER_RELEVANCE = 27;
    public static final short FILTER_HOME = 28;

    /**
     * The two negative codes sit apart from the positive run, and 26 is skipped, so code that
     * checks media types should use the named constants, not ranges.
     */
    public static final short MEDIATYPE_INITIAL = -2;
    public static final short MEDIATYPE_ALL = -1;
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
    public static final short MEDIATYPE_SHARED_TEXT = 11;
    public static final short MEDIATYPE_SHARED_IMAGE = 12;
    public static final short MEDIATYPE_SHARED_YOUTUBE_VIDEO = 13;
    public static final short MEDIATYPE_SHARED_URL = 14;
    public static final short MEDIATYPE_SHARED_VIDEO = 15;
    public static final short MEDIATYPE_FACEBOOK_AD = 16;
    public static final short MEDIATYPE_GROUP_INVITE = 17;
    public static final short MEDIATYPE_SHARED_GROUP_INVITE = 18;
    public static final short MEDIATYPE_QUIZ = 19;
    public static final short MEDIATYPE_BIRTHDAY = 20;
    public static final short MEDIATYPE_SHARED_BIRTHDAY = 21;
    public static final short MEDIATYPE_SHARED_WELCOME = 22;
    public static final short MEDIATYPE_GROUP_SUGGESTIONS = 23;
    public static final short MEDIATYPE_PROFILE_SUGGESTIONS = 24;
    public static final short MEDIATYPE_INVITE = 25;

    public static final short MEDIATYPE_PREMIUM_VIDEO = 27;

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
     * A missing "media_type" key leaves the default 0, which matches none of the MEDIATYPE
     * constants.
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
     * The JSON key "loves" fills licksNumber, "licks" fills the likes list and "self_loved" fills
     * isLicked, so field names and keys differ.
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
    /**
     * "date" fills timeCreated and "page_time" fills time; the constructors that take a time copy
     * the same value into both.
     */
    @SerializedName("date")
    private String timeCreated;
    @SerializedName("page_time")
    private String time;
    @SerializedName("birthdate")
    private String birthdate;
    @SerializedName("distance")
    private String distance;
    @SerializedName("feed_classification")
    private String classification;
    @SerializedName("comments")
    private List<Comment> comments;
    @SerializedName("licks")
    private List<Like> likes;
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
    @SerializedName("badges")
    private int[] badges;
    /**
     * Null when the JSON has no "extra_data" and the item came from the no-arg, (String, short) or
     * (short) constructor; the other constructors create an empty map or store the one passed in.
     */
    @SerializedName("extra_data")
    private Map<String,String> xData;
    @SerializedName("quiz_info")
    private QuizXtraData quizXtraData;
    @SerializedName("group_info")
    private GroupItem groupInfo;
    @SerializedName("related_data")
    private RelatedData relatedData;

    /**
     * A post nested inside this one, parsed with the same mapping, so it may carry its own
     * sharedFeedItem.
     */
    @SerializedName("shared_feed")
    private FeedItem sharedFeedItem;

    @SerializedName("tagged_profiles")
    private List<ProfileItem> taggedProfiles;


    @SerializedName("rel")
    private int relevance;

    @SerializedName("time_edited")
    private String timeEdited;
    	
	private List<UserLink> userLinks;

    private String translatedDescription;

    /**
     * The initializer runs in every constructor; only the longest constructor takes a value for
     * it.
     */
    private boolean isTranslated = false;

    private boolean isVisible = false;

    /**
     * Gson builds instances through this constructor, so the two initializers above apply and
     * every field absent from the JSON stays null, zero or false.
     */
    public FeedItem() {

    }

    /**
     * Copies counts, like state and classification from the Picture and uses its timestamp for
     * both time and timeCreated; likes, comments and mediaType are left unset (null, null and 0).
     */
    public FeedItem(Picture picture, String myUserId) {
        this.userId = myUserId;
        this.id = picture.getFeedItemId();
        this.commentNumber = picture.getCommentsNum();
        this.licksNumber = picture.getLicksNum();
        this.time = picture.getTimeStamp();
        this.timeCreated = picture.getTimeStamp();
        this.xData = new HashMap<>();

        this.isLicked = picture.isLiked();
        this.classification = picture.getClassification();
    }

    /**
     * Builds a liked-by item: the notification's own user becomes the first Like and each
     * aggregated user is appended in order. The four aggregated lists are read at the same index,
     * so each must be at least as long as getAggregatedUserIds.
     */
    public FeedItem(NotificationItem notificationItem, String myUserId) {
        this.userId = myUserId;
        this.id = notificationItem.getContentId();

        this.time = notificationItem.getTime();
        this.timeCreated = this.time;

        List<Like> likes = new ArrayList<>();

        likes.add(new Like(notificationItem.getUserName(), notificationItem.getUserId()
                , notificationItem.getPictureId(), notificationItem.getCountryCode(), null));

        if (notificationItem.isAggregated()) {
            // The loop length comes from the id list alone; a shorter name, picture or country
            // list throws IndexOutOfBoundsException.
            for (int i=0; i<notificationItem.getAggregatedUserIds().size(); ++i) {
                Like like = new Like(notificationItem.getAggregatedUserNames().get(i)
                        , notificationItem.getAggregatedUserIds().get(i)
                        , notificationItem.getAggregatePictureIds().get(i)
                        , notificationItem.getAggregateCountryCodes().get(i), null);

                likes.add(like);
            }
        }

        this.likes = likes;
        // The count is taken from the list just built, for example the main user plus three
        // aggregated users gives 4.
        this.licksNumber = likes.size();
        this.xData = new HashMap<>();
    }


    /**
     * sharesNumber, timeEdited, isTagged and isEdited are not parameters here, so they keep 0,
     * null and false; xData starts as an empty map.
     */
    public FeedItem(String id, String userId, String userName, String pictureId,
                    String countryCode, String description, String mediaUrl, String url,
                    String mediaTitle, String mediaDescription, String mediaId, short mediaType,
                    short status, int mediaWidth, int mediaHeight, int licksNumber, int commentNumber,
                    int viewsNumber, float score, int relevance, String time, List<Comment> comments,
                    List<Like> likes, boolean isLicked, boolean isFavorite, boolean isVerified,
                    boolean isInfluencer, int[] badges) {
        super();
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
     * Placeholder with userId "empty" and no xData map; equality still follows the given id.
     */
    public FeedItem(String id, short mediaType) {
        this.mediaType = mediaType;
        this.userId = "empty";
        this.id = id;
    }

    /**
     * equals compares only id, so every item built here equals every other one built here,
     * whatever their mediaType.
     */
    public FeedItem(short mediaType) {
        this.mediaType = mediaType;
        this.userId = "empty";
        this.id = "empty";
    }

    /**
     * Stores the given lists, map, array and nested item as references, and copies time into
     * timeCreated. quizXtraData, groupInfo, relatedData, taggedProfiles, translatedDescription,
     * classification, distance, birthdate and groupId stay null, and isPinned stays false.
     */
    public FeedItem(boolean isTranslated, String id, String userId, String userName, String pictureId, String countryCode,
                    String description, String mediaUrl, String url, String mediaTitle, String mediaDescription,
                    String mediaId, short mediaType, short status, int mediaWidth, int mediaHeight, int licksNumber,
                    int commentNumber, int sharesNumber, int viewsNumber, float score,
                    int relevance, String time, String timeEdited, List<Comment> comments, List<Like> likes, boolean isLicked,
                    boolean isFavorite, boolean isVerified, boolean isInfluencer, boolean isTagged, boolean isEdited, int[] badges,
                    Map<String,String> xData, FeedItem sharedFeedItem, List<UserLink> userLinks) {
        super();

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

    public int getCommentNumber() {
        return commentNumber;
    }

    public List<Comment> getComments() {
        return comments;
    }

    /**
     * Linear search by public id that returns the first match. After flattenComments, replies are
     * in the list too, so they can be found here as well.
     */
    public Comment getCommentByIds(String commentId) {
        // A null or empty id, a null list or an empty list all give null without looping.
        if (!TextUtils.isEmpty(commentId) && comments != null && comments.size() > 0) {
            for (Comment comment : comments) {

                if (commentId.equals(comment.getPublicId()))
                    return comment;
            }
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

    /**
     * Locale.ROOT keeps the result the same on every device locale, whereas a locale-dependent
     * lowercase can map letters differently, as Turkish does with I. Null or empty gives "".
     */
    public String getCountryCodeLower() {
        return TextUtils.isEmpty(countryCode) ? "" : countryCode.toLowerCase(Locale.ROOT);
    }

    /**
     * Newlines, both literal and as the "&#10;" entity, become <br/> before parsing. Html.fromHtml
     * treats raw newlines as whitespace, so without this step line breaks would disappear. A null
     * description gives "".
     */
    public String getDescription() {
        // Spanned.toString keeps only the text, so links and styling are dropped while each <br/>
        // comes back as a newline character.
        if (description != null)
            return Html.fromHtml(description.replaceAll("&#10;", "<br/>")
                    .replaceAll("\n", "<br/>")).toString();
        return "";
    }

    /**
     * Returns the stored text with its markup and entities untouched; null gives "".
     */
    public String getOriginalDescription() {
        return (description == null ? "" : description);
    }

    public String getId() {
        return id;
    }

    public List<Like> getLikes() {
        return likes;
    }

    public int getLicksNumber() {
        return licksNumber;
    }

    public int getSharesNumber() {
        return sharesNumber;
    }

    public void setSharesNumber(int sharesNumber){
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

    public String getMediaTitle() {
        // Parses twice so text escaped twice is fully decoded. For example, "&amp;amp;" becomes
        // "&amp;" and then "&". Null gives "".
        return (mediaTitle != null) ? Html.fromHtml(Html.fromHtml(mediaTitle).toString()).toString() : "";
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

    public float getScore() {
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
     * Null or empty both give "", so callers can concatenate without a null check.
     */
    public String getUserName() {
        return TextUtils.isEmpty(userName) ? "" : userName;
    }

    public boolean isFavorite() {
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

    public void setInfluencer(boolean influencer) {
        isInfluencer = influencer;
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

    public void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Changes only the flag; licksNumber and likes are not touched, so callers keep the count in
     * step themselves.
     */
    public void setLiked(boolean isLicked) {
        this.isLicked = isLicked;
    }

    public void setLikes(List<Like> likes) {
        this.likes = likes;
    }

    /**
     * Independent of the likes list, whose size can differ from this number.
     */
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
     * Takes an int that widens to the float field, so a fractional score can only come from JSON
     * or a constructor.
     */
    public void setScore(int score) {
        this.score = score;
    }

    public void setStatus(short status) {
        this.status = status;
    }

    /**
     * Changes only timeCreated; time keeps its own value.
     */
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

    public void setTranslated(boolean isTranslated) {
        this.isTranslated = isTranslated;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setIsVisible(boolean isVisible) {
        this.isVisible = isVisible;
    }

    /**
     * Returns the stored map itself, so entries put into it change this item; it may be null, as
     * noted at the field.
     */
    public Map<String, String> getxData() {
        return xData;
    }

    public void setxData(Map<String, String> xData) {
        this.xData = xData;
    }

    /**
     * Returns the array itself, not a copy.
     */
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
        return classification;
    }

    public void setClassification(String classification) {
        this.classification = classification;
    }

    public boolean isEdited() {
        return isEdited;
    }

    /**
     * Has the same effect as setEdited below; both write isEdited.
     */
    public void setIsEdited(boolean isEdited) {
        this.isEdited = isEdited;
    }

    public boolean isPinned() {
        return isPinned;
    }

    public void setPinned(boolean pinned) {
        isPinned = pinned;
    }

    public FeedItem getSharedFeedItem() {
        return sharedFeedItem;
    }

    public void setSharedFeedItem(FeedItem feedItem) {
        this.sharedFeedItem = feedItem;
    }

    /**
     * Applies the same newline-to-<br/> conversion and HTML parsing as getDescription; null gives
     * "".
     */
    public String getTranslatedDescription() {
        if (translatedDescription != null)
            return Html.fromHtml(translatedDescription.replaceAll("&#10;", "<br/>")
                    .replaceAll("\n", "<br/>")).toString();
        return "";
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

    public void setEdited(boolean isEdited) {
        this.isEdited = isEdited;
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

    /**
     * True for the four codes 3, 4, 13 and 14, the link and YouTube types in plain and shared
     * form. For example, mediaType 13 gives true and 5 gives false.
     */
    public boolean isUrlTypePost() {
        return mediaType == MEDIATYPE_URL || mediaType == MEDIATYPE_SHARED_URL || mediaType == MEDIATYPE_YOUTUBE_VIDEO || mediaType == MEDIATYPE_SHARED_YOUTUBE_VIDEO;
    }

    /**
     * Rebuilds the list as each top-level comment followed by its coComments, one level deep. For
     * example, [A with replies a1 and a2, B] becomes [A, a1, a2, B]. Replies of replies are not
     * added, and commentNumber is left unchanged.
     */
    public void flattenComments() {
        if (comments != null) {
            List<Comment> flattenedComments = new ArrayList<>();

            for (Comment comment : comments) {
                // Comments that already have a parent are skipped here and re-added right after
                // their parent. A second call therefore gives the same list instead of duplicating
                // replies.
                if (comment.getParentComment() == null) {
                    flattenedComments.add(comment);

                    if (comment.getCoComments() != null && comment.getCoComments().size() > 0) {
                        for (Comment coComment : comment.getCoComments()) {
                            // Setting the parent link is what makes that reply skipped at top
                            // level on any later call.
                            coComment.setParentComment(comment);
                            flattenedComments.add(coComment);
                        }
                    }

                }
            }

            // Swaps in a new list, so any reference a caller held to the old list no longer
            // reflects this item.
            comments = flattenedComments;
        }
    }

    /**
     * Uses only id to stay consistent with equals: 31 plus id.hashCode(), or 31 for a null id.
     * Calling setId on an item stored in a HashSet or HashMap key makes it unreachable there.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    /**
     * Requires the exact same runtime class, so a subclass instance never equals a FeedItem. Two
     * items with null ids compare equal.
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
     * Prints the raw stored fields, recursing into sharedFeedItem and into each list element's own
     * toString; the time field is labelled timeDistance.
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
                ", timeDistance='" + time + '\'' +
                ", birthdate='" + birthdate + '\'' +
                ", distance='" + distance + '\'' +
                ", classification='" + classification + '\'' +
                ", comments=" + comments +
                ", likes=" + likes +
                ", isLicked=" + isLicked +
                ", isFavorite=" + isFavorite +
                ", isVerified=" + isVerified +
                ", isInfluencer=" + isInfluencer +
                ", isTagged=" + isTagged +
                ", isEdited=" + isEdited +
                ", isPinned=" + isPinned +
                ", badges=" + Arrays.toString(badges) +
                ", xData=" + xData +
                ", quizXtraData=" + quizXtraData +
                ", groupInfo=" + groupInfo +
                ", sharedFeedItem=" + sharedFeedItem +
                ", relatedData=" + relatedData +
                ", taggedProfiles=" + taggedProfiles +
                ", userLinks=" + userLinks +
                ", translatedDescription='" + translatedDescription + '\'' +
                ", isTranslated=" + isTranslated +
                ", isVisible=" + isVisible +
                '}';
    }
}
