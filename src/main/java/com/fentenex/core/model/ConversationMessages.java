/*
 * Holds one conversation as received from the server: a private message list, a group message
 * list, details about the other participant, and local paging state. The add methods merge
 * incoming messages into the current list through a LinkedHashSet to drop duplicates. They then
 * re-sort the result using the messages' own ordering and can record the creation times of the
 * first and last entries. Day dividers are ConversationMessage entries marked "timeDistance" and
 * sit in the same lists, so callers reading the lists see both messages and dividers. Both lists
 * share mRecentItemTime and mOldestItemTime, so whichever add method last ran with updateTimes
 * decides them.
 */
package com.fentenex.core.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.fentenex.core.utility.TimeFormats;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class ConversationMessages implements Serializable {
    /**
     * Kept fixed so Java serialization keeps accepting stored instances while the fields stay the
     * same; serializing an instance also needs the listed messages and the ProfileItem to be
     * serializable.
     */
    private static final long serialVersionUID = -3779582836275163300L;

    @SerializedName("messages")
    private List<ConversationMessage> mMessages;

    @SerializedName("group_messages")
    private List<ConversationMessage> mGroupMessages;

    @SerializedName("other_user_nickname")
    private String mOtherUserNickName;

    @SerializedName("other_user_picture_id")
    private String mOtherUserPictureId;

    @SerializedName("online_timestamp")
    private String mOnlineTimestamp;

    @SerializedName("online_status")
    private int mOnlineStatus;

    @SerializedName("mobile_status")
    private int mMobileStatus;

    @SerializedName("is_other_favorite")
    private boolean mIsOtherFavorite;

    @SerializedName("heart_type")
    private int mHeartType;

    @SerializedName("conversation_state")
    private int mConversationState;

    @SerializedName("other_user_last_read_time")
    private String mOtherUserLastReadTime;

    @SerializedName("other_profile")
    private ProfileItem mOtherProfile;

    private boolean mIsPaged;
    private int mPageNum;
    private String mRecentItemTime;
    private String mOldestItemTime;

    /**
     * Starts with an empty private list so addMessage and addMessages can copy it at once;
     * mGroupMessages stays null until it is set or filled by deserialization.
     */
    public ConversationMessages(){
        mMessages = new ArrayList<>();
    }

    /**
     * Keeps the given lists by reference, so remove calls change the caller's own lists until an
     * add method replaces them with new ones.
     */
    public ConversationMessages(List<ConversationMessage> messages, List<ConversationMessage> groupMessages,
                                boolean isPaged, int pageNum, String recentItemTime, String oldestItemTime){
        mMessages = messages;
        mGroupMessages = groupMessages;
        mIsPaged = isPaged;
        mPageNum = pageNum;
        mRecentItemTime = recentItemTime;
        mOldestItemTime = oldestItemTime;
    }

    public String getmOldestItemTime() {
        // Set to the creation time of the last sorted entry by the add methods when updateTimes is
        // true.
        return mOldestItemTime;
    }

    public void setmOldestItemTime(String oldestItemTime) {
        this.mOldestItemTime = oldestItemTime;
    }

    public String getRecentItemTime() {
        // Set to the creation time of the first sorted entry by the add methods when updateTimes
        // is true.
        return mRecentItemTime;
    }

    public void setRecentItemTime(String recentItemTime) {
        this.mRecentItemTime = recentItemTime;
    }

    public int getPageNum() {
        return mPageNum;
    }

    public void setPageNum(int pageNum) {
        this.mPageNum = pageNum;
    }

    public List<ConversationMessage> getMessages() {
        // Returns the held list itself, not a copy, so callers see dividers too and can change the
        // list directly.
        return mMessages;
    }

    public void setMessages(List<ConversationMessage> messages) {
        this.mMessages = messages;
    }

    public List<ConversationMessage> getGroupMessages() {
        // Returns the held group list itself, which is null after the no-argument constructor
        // until set or deserialized.
        return mGroupMessages;
    }

    public void setGroupMessages(List<ConversationMessage> groupMessages) {
        this.mGroupMessages = groupMessages;
    }

    public boolean isPaged() {
        return mIsPaged;
    }

    public void setPaged(boolean paged) {
        this.mIsPaged = paged;
    }

    public String getOtherUserNickName() {
        return mOtherUserNickName;
    }

    public void setOtherUserNickName(String mOtherUserNickName) {
        this.mOtherUserNickName = mOtherUserNickName;
    }

    public String getOtherUserPictureId() {
        return mOtherUserPictureId;
    }

    public void setOtherUserPictureId(String mOtherUserPictureId) {
        this.mOtherUserPictureId = mOtherUserPictureId;
    }

    public String getOnlineTimestamp() {
        return mOnlineTimestamp;
    }

    public void setOnlineTimestamp(String mOnlineTimestamp) {
        this.mOnlineTimestamp = mOnlineTimestamp;
    }

    public int getOnlineStatus() {
        return mOnlineStatus;
    }

    public void setOnlineStatus(int mOnlineStatus) {
        this.mOnlineStatus = mOnlineStatus;
    }

    public int getMobileStatus() {
        return mMobileStatus;
    }

    public void setMobileStatus(int mMobileStatus) {
        this.mMobileStatus = mMobileStatus;
    }

    public boolean isIsOtherFavorite() {
        return mIsOtherFavorite;
    }

    public void setIsOtherFavorite(boolean mIsOtherFavorite) {
        this.mIsOtherFavorite = mIsOtherFavorite;
    }

    public int getHeartType() {
        return mHeartType;
    }

    public void setHeartType(int mHeartType) {
        this.mHeartType = mHeartType;
    }

    public int getConversationState() {
        return mConversationState;
    }

    public void setConversationState(int mConversationState) {
        this.mConversationState = mConversationState;
    }

    public String getOtherUserLastReadTime() {
        return mOtherUserLastReadTime;
    }

    public void setOtherUserLastReadTime(String mOtherUserLastReadTime) {
        this.mOtherUserLastReadTime = mOtherUserLastReadTime;
    }

    public ProfileItem getOtherProfile() {
        return mOtherProfile;
    }

    public void setOtherProfile(ProfileItem mOtherProfile) {
        this.mOtherProfile = mOtherProfile;
    }

    public void setIsPaged(boolean mIsPaged) {
        this.mIsPaged = mIsPaged;
    }

    /** PRIVATE CHAT METHODS
     *
     */

    // Walks the list from the end and inserts a time divider wherever the day changes
    public void addChatTimeDividers() {
        // Needs at least two entries, so a single message gets no divider. The loop runs backwards
        // so that each insert at i + 1 lands behind the index still to be visited and never shifts
        // entries the loop has yet to reach. Example: for [A day1, B day1, C day2], C gets a
        // divider after it, B differs from C's day and gets one between B and C, and A matches B
        // and gets none, giving [A, B, divider, C, divider].
        if (mMessages != null && mMessages.size() > 1) {
            // This starting value is only a placeholder: the first entry with a creation time,
            // counting from the end, always passes the check below because i equals the last index
            // and replaces it.
            DateTime lastDate = new DateTime();
            for (int i = mMessages.size() - 1; i >= 0; i--) {
                ConversationMessage message = mMessages.get(i);
                if (message != null && message.getCreated() != null) {
                    // The divider stores the raw created string, whereas addMessage stores its
                    // divider time through FORMATTERUTC, so divider times can come in two formats.
                    DateTime date = TimeFormats.FORMATTERX.parseDateTime(message.getCreated());
                    if (i == mMessages.size() - 1 || !sameDate(lastDate, date)) {
                        // An entry without an id gets no divider but still moves lastDate, so the
                        // next day change is measured from its day.
                        if (message.getId() != null){
                            mMessages.add(i + 1, new ConversationMessage("timeDistance", message.getCreated()));
                        }
                        lastDate = date;
                    }
                }
            }
        }
    }

    /**
     * Moves the second instant into the first one's zone before taking calendar days, so both
     * compare by firstDate's local day; for example, 23:30 and 00:10 forty minutes later return
     * false. The result is a boxed Boolean that callers unbox with !.
     */
    private Boolean sameDate(DateTime firstDate, DateTime secondDate) {
        DateTime temp = secondDate.withZone(firstDate.getZone());
        LocalDate first = new LocalDate(firstDate);
        LocalDate second = new LocalDate(temp);
        return first.equals(second);
    }

    /**
     * Merges a batch into the private list; a null batch leaves the list as it is but still lets
     * updateTimes refresh the two times from it.
     */
    public void addMessages(List<ConversationMessage> messages, boolean bottom, boolean updateTimes) {
        if (messages != null) {
            // Existing entries go in first in both branches, so when an incoming message equals
            // one already held, the held instance is kept and the new one dropped; the sort below
            // then sets the final order whatever the insertion order.
            LinkedHashSet<ConversationMessage> nextMessage = new LinkedHashSet<>();
            if (bottom) {
                nextMessage.addAll(mMessages);
                nextMessage.addAll(messages);
            } else {
                nextMessage.addAll(mMessages);
                nextMessage.addAll(messages);
            }
            // Replaces the field with a new ArrayList, so lists obtained earlier from getMessages
            // no longer see later changes.
            mMessages = new ArrayList<ConversationMessage>(nextMessage);
            Collections.sort(mMessages);
        }

        if (updateTimes) {
            if (mMessages != null && mMessages.size() > 0) {
                // Dividers already in the list count as entries here, so a divider can supply
                // either time.
                mOldestItemTime = mMessages.get(mMessages.size() - 1).getCreated();
                mRecentItemTime = mMessages.get(0).getCreated();
            }
        }
    }

    /**
     * Merges one message into the private list, then checks only the first two sorted entries for
     * a day change instead of re-walking the whole list.
     */
    public void addMessage(ConversationMessage message, boolean bottom, boolean updateTimes) {
        if (message != null) {

            LinkedHashSet<ConversationMessage> nextMessage = new LinkedHashSet<>();

            // With bottom set, the new message goes in first, so it wins over an equal held
            // message; otherwise the held one is kept. The sort afterwards decides the position
            // either way.
            if (bottom) {
                nextMessage.add(message);
                nextMessage.addAll(mMessages);
            } else {
                nextMessage.addAll(mMessages);
                nextMessage.add(message);
            }
            mMessages = new ArrayList<ConversationMessage>(nextMessage);
            Collections.sort(mMessages);

            if (updateTimes) {
                // The list holds at least the new message here, so the ternary always takes size -
                // 1.
                mOldestItemTime = mMessages.get(mMessages.size() > 0 ? mMessages.size() - 1 : 0).getCreated();
                mRecentItemTime = mMessages.get(0).getCreated();
            }

            // If the first two entries fall on different days, a divider goes between them,
            // stamped one second before the first entry; a first entry at 00:00:05 gives a divider
            // time of 00:00:04. The day comparison uses the second entry's zone.
            if (mMessages.size() > 1) {
                DateTime lastDate = TimeFormats.FORMATTERX.parseDateTime(mMessages.get(0).getCreated());
                DateTime date = TimeFormats.FORMATTERX.parseDateTime(mMessages.get(1).getCreated());
                if (!sameDate(date, lastDate)) {
                    lastDate = lastDate.minusSeconds(1);
                    mMessages.add(1, new ConversationMessage("timeDistance", TimeFormats.FORMATTERUTC.format(lastDate.toDate())));
                }
            }
        }
    }

    /**
     * Returns null for a null or empty list; a divider at the end is returned like a message.
     */
    public ConversationMessage getLastMessage() {
        if (mMessages != null && mMessages.size() > 0) {
            return mMessages.get(mMessages.size() - 1);
        }
        return null;
    }

    /**
     * Indexes at or above the current size are ignored instead of removed.
     */
    public void removeMessage(int index) {
        if (index < mMessages.size()) {
            mMessages.remove(index);
        }
    }

    /**
     * A null or empty id returns at once; entries whose id is null never match, because
     * id.equals(null) is false.
     */
    public void removeMessage(String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        if (mMessages != null && mMessages.size() > 0) {
            for (int i = 0; i < mMessages.size(); i++) {
                if (id.equals(mMessages.get(i).getId())) {
                    mMessages.remove(i);
                }
            }
        }
    }

    /**
     * Removes whatever sits at the end, divider or message, and does nothing on a null or empty
     * list.
     */
    public void removeLastMessage() {
        if (mMessages != null && mMessages.size() > 0) {
            mMessages.remove(mMessages.size() - 1);
        }
    }

    /**
     * Returns null for a null or empty list; otherwise the first sorted entry, which may be a
     * divider.
     */
    public ConversationMessage getFirstMessage() {
        if (mMessages != null && mMessages.size() > 0) {
            return mMessages.get(0);
        }
        return null;
    }

    /**
     * Removes the first entry, divider or message, and does nothing on a null or empty list.
     */
    public void removeFirstMessage() {
        if (mMessages != null && mMessages.size() > 0) {
            mMessages.remove(0);
        }
    }

    /** GROUP CHAT METHODS
     *
     */

    // Walks the list from the end and inserts a time divider wherever the day changes
    public void addGroupChatTimeDividers() {
        // Same backward walk as addChatTimeDividers over the group list, with the same rule that
        // each insert at i + 1 stays behind the indexes still to visit.
        if (mGroupMessages != null && mGroupMessages.size() > 1) {
            DateTime lastDate = new DateTime();

            for (int i = mGroupMessages.size() - 1; i >= 0; i--) {
                ConversationMessage message = mGroupMessages.get(i);

                if (message != null && message.getCreated() != null) {
                    DateTime date = TimeFormats.FORMATTERX.parseDateTime(message.getCreated());
                    if (i == mGroupMessages.size() - 1 || !sameDate(lastDate, date)) {
                        if (message.getId() != null) {
                            mGroupMessages.add(i + 1, new ConversationMessage("timeDistance", message.getCreated()));
                        }
                        lastDate = date;
                    }
                }
            }
        }
    }

    /**
     * Same merge as addMessages for the group list, but it writes the shared paging times, so a
     * later private add with updateTimes overwrites them, and the reverse.
     */
    public void addGroupMessages(List<ConversationMessage> messages, boolean bottom, boolean updateTimes) {
        if (messages != null) {
            LinkedHashSet<ConversationMessage> nextMessage = new LinkedHashSet<>();

            if (bottom) {
                nextMessage.addAll(mGroupMessages);
                nextMessage.addAll(messages);
            } else {
                nextMessage.addAll(mGroupMessages);
                nextMessage.addAll(messages);
            }
            mGroupMessages = new ArrayList<ConversationMessage>(nextMessage);
            Collections.sort(mGroupMessages);
        }

        if (updateTimes) {
            if (mGroupMessages != null && mGroupMessages.size() > 0) {
                mOldestItemTime = mGroupMessages.get(mGroupMessages.size() - 1).getCreated();
                mRecentItemTime = mGroupMessages.get(0).getCreated();
            }
        }
    }

    /**
     * Same merge as addMessage for the group list, except that the day check on the first two
     * entries runs only when updateTimes is true.
     */
    public void addGroupMessage(ConversationMessage message, boolean bottom, boolean updateTimes) {
        if (message != null) {

            LinkedHashSet<ConversationMessage> nextMessage = new LinkedHashSet<>();

            if (bottom) {
                nextMessage.add(message);
                nextMessage.addAll(mGroupMessages);
            } else {
                nextMessage.addAll(mGroupMessages);
                nextMessage.add(message);
            }
            mGroupMessages = new ArrayList<ConversationMessage>(nextMessage);
            Collections.sort(mGroupMessages);

            if (updateTimes) {
                mOldestItemTime = mGroupMessages.get(mGroupMessages.size() > 0 ? mGroupMessages.size() - 1 : 0).getCreated();
                mRecentItemTime = mGroupMessages.get(0).getCreated();

                if (mGroupMessages.size() > 1) {
                    DateTime lastDate = TimeFormats.FORMATTERX.parseDateTime(mGroupMessages.get(0).getCreated());
                    DateTime date = TimeFormats.FORMATTERX.parseDateTime(mGroupMessages.get(1).getCreated());
                    if (!sameDate(date, lastDate)) {
                        lastDate = lastDate.minusSeconds(1);
                        // The divider time is one second before the first entry and written with
                        // the UTC formatter, as in addMessage.
                        mGroupMessages.add(1, new ConversationMessage("timeDistance", TimeFormats.FORMATTERUTC.format(lastDate.toDate())));
                    }
                }
            }
        }
    }

    /**
     * Returns null for a null or empty group list; a divider at the end is returned like a
     * message.
     */
    public ConversationMessage getLastGroupMessage() {
        if (mGroupMessages != null && mGroupMessages.size() > 0) {
            return mGroupMessages.get(mGroupMessages.size() - 1);
        }
        return null;
    }

    /**
     * Indexes at or above the group list's size are ignored instead of removed.
     */
    public void removeGroupMessage(int index) {
        if (index < mGroupMessages.size()) {
            mGroupMessages.remove(index);
        }
    }

    /**
     * A null or empty id returns at once; group entries whose id is null never match.
     */
    public void removeGroupMessage(String id) {

        if (TextUtils.isEmpty(id)) {
            return;
        }

        if (mGroupMessages != null && mGroupMessages.size() > 0) {
            for (int i = 0; i < mGroupMessages.size(); i++) {
                if (id.equals(mGroupMessages.get(i).getId())) {
                    mGroupMessages.remove(i);
                }
            }
        }
    }

    /**
     * Removes the group list's last entry, divider or message, and does nothing on a null or empty
     * list.
     */
    public void removeLastGroupMessage() {
        if (mGroupMessages != null && mGroupMessages.size() > 0) {
            mGroupMessages.remove(mGroupMessages.size() - 1);
        }
    }

    /**
     * Returns null for a null or empty group list; otherwise the first sorted entry.
     */
    public ConversationMessage getFirstGroupMessage() {
        if (mGroupMessages != null && mGroupMessages.size() > 0) {
            return mGroupMessages.get(0);
        }
        return null;
    }

    /**
     * Removes the group list's first entry and does nothing on a null or empty list.
     */
    public void removeFirstGroupMessage() {
        if (mGroupMessages != null && mGroupMessages.size() > 0) {
            mGroupMessages.remove(0);
        }
    }

    /**
     * Compares every field except mConversationState; null fields equal only null, and the lists
     * compare element by element, dividers included.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ConversationMessages that = (ConversationMessages) o;

        if (mOnlineStatus != that.mOnlineStatus) return false;
        if (mMobileStatus != that.mMobileStatus) return false;
        if (mIsOtherFavorite != that.mIsOtherFavorite) return false;
        if (mHeartType != that.mHeartType) return false;
        if (mIsPaged != that.mIsPaged) return false;
        if (mPageNum != that.mPageNum) return false;
        if (mMessages != null ? !mMessages.equals(that.mMessages) : that.mMessages != null)
            return false;
        if (mGroupMessages != null ? !mGroupMessages.equals(that.mGroupMessages) : that.mGroupMessages != null)
            return false;
        if (mOtherUserNickName != null ? !mOtherUserNickName.equals(that.mOtherUserNickName) : that.mOtherUserNickName != null)
            return false;
        if (mOtherUserPictureId != null ? !mOtherUserPictureId.equals(that.mOtherUserPictureId) : that.mOtherUserPictureId != null)
            return false;
        if (mOnlineTimestamp != null ? !mOnlineTimestamp.equals(that.mOnlineTimestamp) : that.mOnlineTimestamp != null)
            return false;
        if (mOtherUserLastReadTime != null ? !mOtherUserLastReadTime.equals(that.mOtherUserLastReadTime) : that.mOtherUserLastReadTime != null)
            return false;
        if (mOtherProfile != null ? !mOtherProfile.equals(that.mOtherProfile) : that.mOtherProfile != null)
            return false;
        if (mRecentItemTime != null ? !mRecentItemTime.equals(that.mRecentItemTime) : that.mRecentItemTime != null)
            return false;
        return mOldestItemTime != null ? mOldestItemTime.equals(that.mOldestItemTime) : that.mOldestItemTime == null;

    }

    /**
     * Combines the same fields as equals in a multiply-by-31 chain, with nulls counting as 0 and
     * booleans as 1 or 0, so objects that are equal hash alike.
     */
    @Override
    public int hashCode() {
        int result = mMessages != null ? mMessages.hashCode() : 0;
        result = 31 * result + (mGroupMessages != null ? mGroupMessages.hashCode() : 0);
        result = 31 * result + (mOtherUserNickName != null ? mOtherUserNickName.hashCode() : 0);
        result = 31 * result + (mOtherUserPictureId != null ? mOtherUserPictureId.hashCode() : 0);
        result = 31 * result + (mOnlineTimestamp != null ? mOnlineTimestamp.hashCode() : 0);
        result = 31 * result + mOnlineStatus;
        result = 31 * result + mMobileStatus;
        result = 31 * result + (mIsOtherFavorite ? 1 : 0);
        result = 31 * result + mHeartType;
        result = 31 * result + (mOtherUserLastReadTime != null ? mOtherUserLastReadTime.hashCode() : 0);
        result = 31 * result + (mOtherProfile != null ? mOtherProfile.hashCode() : 0);
        result = 31 * result + (mIsPaged ? 1 : 0);
        result = 31 * result + mPageNum;
        result = 31 * result + (mRecentItemTime != null ? mRecentItemTime.hashCode() : 0);
        result = 31 * result + (mOldestItemTime != null ? mOldestItemTime.hashCode() : 0);
        return result;
    }

    /**
     * Prints every field, mConversationState included; the lists and the profile print through
     * their own toString.
     */
    @Override
    public String toString() {
        return "ConversationMessages{" +
                "mMessages=" + mMessages +
                ", mGroupMessages=" + mGroupMessages +
                ", mOtherUserNickName='" + mOtherUserNickName + '\'' +
                ", mOtherUserPictureId='" + mOtherUserPictureId + '\'' +
                ", mOnlineTimestamp='" + mOnlineTimestamp + '\'' +
                ", mOnlineStatus=" + mOnlineStatus +
                ", mMobileStatus=" + mMobileStatus +
                ", mIsOtherFavorite=" + mIsOtherFavorite +
                ", mHeartType=" + mHeartType +
                ", mConversationState=" + mConversationState +
                ", mOtherUserLastReadTime='" + mOtherUserLastReadTime + '\'' +
                ", mOtherProfile=" + mOtherProfile +
                ", mIsPaged=" + mIsPaged +
                ", mPageNum=" + mPageNum +
                ", mRecentItemTime='" + mRecentItemTime + '\'' +
                ", mOldestItemTime='" + mOldestItemTime + '\'' +
                '}';
    }
}
