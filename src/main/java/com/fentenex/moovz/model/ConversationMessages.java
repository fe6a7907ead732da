/*
 * Holds one conversation as read through Gson: a direct message list, a group message list,
 * details of the other participant, and paging state. The add methods merge incoming messages into
 * a list. They collect entries into a LinkedHashSet, which drops entries equal to ones already
 * collected, then sort with the messages' natural order and replace the list with a new ArrayList.
 * When asked, they record the creation string at index 0 as the recent time and at the last index
 * as the oldest time. Both lists write the same two fields, so whichever list was updated last
 * decides them. Date dividers are extra "timeDistance" entries inserted into a list, either in a
 * full pass or when a single message is added.
 */
package com.fentenex.moovz.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.fentenex.moovz.managers.DataManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class ConversationMessages implements Serializable {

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
     * Only the direct list is created here; mGroupMessages stays null until set, and the group add
     * methods call addAll on it, so it must be set before they run.
     */
    public ConversationMessages(){
        mMessages = new ArrayList<>();
    }

    /**
     * Stores the passed lists as given rather than copying them, so the remove methods change the
     * caller's lists, while the add methods swap in new lists.
     */
    public ConversationMessages(List<ConversationMessage> mMessages, List<ConversationMessage> mGroupMessages, boolean isPaged, int pageNum, String recenbtItemTime, String oldestItemTime) {
        this.mMessages = mMessages;
        this.mGroupMessages = mGroupMessages;
        this.mIsPaged = isPaged;
        this.mPageNum = pageNum;
        mRecentItemTime = recenbtItemTime;
        mOldestItemTime = oldestItemTime;
    }

    public String getmOldestItemTime() {
        return mOldestItemTime;
    }

    public void setmOldestItemTime(String oldestItemTime) {
        mOldestItemTime = oldestItemTime;
    }

    public String getRecentItemTime() {
        return mRecentItemTime;
    }

    public void setRecentItemTime(String recentItemTime) {
        mRecentItemTime = recentItemTime;
    }

    public int getPageNum() {
        return mPageNum;
    }

    public void setPageNum(int pageNum) {
        mPageNum = pageNum;
    }

    public List<ConversationMessage> getMessages() {
        return mMessages;
    }

    public void setMessages(List<ConversationMessage> messages) {
        mMessages = messages;
    }

    public List<ConversationMessage> getGroupMessages() {
        return mGroupMessages;
    }

    public void setGroupMessages(List<ConversationMessage> groupMessages) {
        mGroupMessages = groupMessages;
    }

    public boolean isPaged() {
        return mIsPaged;
    }

    public void setPaged(boolean isPaged) {
        mIsPaged = isPaged;
    }

    public String getOtherUserNickName() {
        return mOtherUserNickName;
    }

    public void setOtherUserNickName(String otherUserNickName) {
        mOtherUserNickName = otherUserNickName;
    }

    public String getOtherUserPictureId() {
        return mOtherUserPictureId;
    }

    public void setOtherUserPictureId(String otherUserPictureId) {
        mOtherUserPictureId = otherUserPictureId;
    }

    public String getOnlineTimestamp() {
        return mOnlineTimestamp;
    }

    public void setOnlineTimestamp(String onlineTimestamp) {
        mOnlineTimestamp = onlineTimestamp;
    }

    public int getOnlineStatus() {
        return mOnlineStatus;
    }

    public void setOnlineStatus(int onlineStatus) {
        mOnlineStatus = onlineStatus;
    }

    public int getMobileStatus() {
        return mMobileStatus;
    }

    public void setMobileStatus(int mobileStatus) {
        mMobileStatus = mobileStatus;
    }

    public boolean isIsOtherFavorite() {
        return mIsOtherFavorite;
    }

    public void setIsOtherFavorite(boolean isOtherFavorite) {
        mIsOtherFavorite = isOtherFavorite;
    }

    public int getHeartType() {
        return mHeartType;
    }

    public void setHeartType(int heartType) {
        mHeartType = heartType;
    }

    public int getConversationState() {
        return mConversationState;
    }

    public void setConversationState(int conversationState) {
        mConversationState = conversationState;
    }

    public String getOtherUserLastReadTime() {
        return mOtherUserLastReadTime;
    }

    public void setOtherUserLastReadTime(String otherUserLastReadTime) {
        mOtherUserLastReadTime = otherUserLastReadTime;
    }

    public ProfileItem getOtherProfile() {
        return mOtherProfile;
    }

    public void setOtherProfile(ProfileItem otherProfile) {
        mOtherProfile = otherProfile;
    }

    /**
     * Has the same effect as setPaged.
     */
    public void setIsPaged(boolean isPaged) {
        mIsPaged = isPaged;
    }

    /**
     * Inserts time divider messages after the last message and wherever consecutive messages fall on different dates
     */
    public void addChatTimeDividers() {
        // Needs at least two entries, so a lone message gets no divider.
        if (mMessages != null && mMessages.size() > 1) {
            DateTime lastMessageTime = new DateTime();
            // Walking from the end means an insert at i + 1 never moves the entries still to be
            // visited, which all sit below i.
            for (int i= mMessages.size()-1;i>=0; i--) {
                ConversationMessage convMessage = mMessages.get(i);
                if (convMessage != null && convMessage.getCreated() != null) {
                    DateTime messageTime =  DataManager.FORMATTERX.parseDateTime(convMessage.getCreated());
                    // The last index always gets a divider after it; earlier entries get one only
                    // when their calendar date differs from the last date seen. Example: dates D1,
                    // D1, D2 at indexes 0 to 2 become m0, m1, divider(D1), m2, divider(D2). If the
                    // last entry is null or has no creation string, the first comparison is made
                    // against the current time set above.
                    if (i == (mMessages.size() - 1) || !sameDate(lastMessageTime, messageTime)) {
                        // Entries without an id get no divider, but their date still becomes the
                        // comparison point.
                        if (convMessage.getId() != null) {
                            mMessages.add(i + 1,new ConversationMessage("timeDistance", convMessage.getCreated()));
                        }
                        lastMessageTime  = messageTime;
                    }
                }
            }
        }
    }

    /**
     * Compares calendar days after moving messageTime into lastMessageTime's zone, so 23:30 and
     * 00:30 the next day in that zone count as different dates although they are one hour apart.
     */
    private Boolean sameDate(DateTime lastMessageTime, DateTime messageTime) {
        LocalDate lastMessageDate = new LocalDate(lastMessageTime);
        LocalDate messageDate = new LocalDate(messageTime.withZone(lastMessageTime.getZone()));
        return lastMessageDate.equals(messageDate);
    }

    /**
     * Merges the given messages into the message list and sorts it
     * @param messages the messages to be added to the message list. If null, then no messages get added.
     * @param paged if this is a paged result
     * @param updateTimes whether to update the timestamps
     */
    public void addMessages(List<ConversationMessage> messages, boolean paged, boolean updateTimes) {
        // A null list skips the merge but still lets updateTimes run on the current list;
        // otherwise mMessages must be non-null, since addAll on null throws.
        if (messages != null) {
            boolean paginated = paged;
            LinkedHashSet<ConversationMessage> conversationMessageSet = new LinkedHashSet<>();
            // Both branches add held entries before the new ones, so when an incoming message
            // equals one already held, the set keeps the held instance.
            if (paginated) {
                conversationMessageSet.addAll(mMessages);
                conversationMessageSet.addAll(messages);
            } else {
                conversationMessageSet.addAll(mMessages);
                conversationMessageSet.addAll(messages);
            }
            ArrayList<ConversationMessage> conversationMessageArray = new ArrayList<>(conversationMessageSet);
            // Relies on ConversationMessage being Comparable; divider entries already in the list
            // are sorted along with the messages.
            Collections.sort(conversationMessageArray);
            // Replaces the list object, so a list obtained earlier from getMessages no longer
            // reflects later merges.
            mMessages = conversationMessageArray;
        }

        // An empty or null list leaves both stored times unchanged.
        if (updateTimes) {
            if (mMessages != null && mMessages.size() > 0) {
                mOldestItemTime = mMessages.get(mMessages.size() - 1).getCreated();
                mRecentItemTime = mMessages.get(0).getCreated();
            }
        }

    }

    /**
     * Unlike addMessages, paged decides insertion order: with paged the new message goes in first
     * and survives over an equal held entry, otherwise the held entry survives. A null message
     * changes nothing, and mMessages must be non-null.
     */
    public void addMessage(ConversationMessage message, boolean paged, boolean updateTimes) {
        if (message != null) {
            LinkedHashSet<ConversationMessage> conversationMessageSet = new LinkedHashSet<>();
            if (paged) {
                conversationMessageSet.add(message);
                conversationMessageSet.addAll(mMessages);
            } else {
                conversationMessageSet.addAll(mMessages);
                conversationMessageSet.add(message);
            }
            ArrayList<ConversationMessage> conversationMessageArray =  new ArrayList<>(conversationMessageSet);
            Collections.sort(conversationMessageArray);
            mMessages = conversationMessageArray;
            if (updateTimes) {
                // The list holds at least the new message here, so the size check always picks
                // size - 1.
                mOldestItemTime = mMessages.get(mMessages.size() > 0 ? mMessages.size()-1:0).getCreated();
                mRecentItemTime = mMessages.get(0).getCreated();
            }
            // Only the front pair is checked after sorting, and the divider is inserted without
            // sorting again; both front entries need a parseable creation string. Example: a front
            // entry at 00:00:05 on day 2 and a next entry at 22:00 on day 1 put a divider stamped
            // 00:00:04 on day 2 at index 1.
            if (mMessages.size() > 1) {
                ConversationMessage lastMessage = mMessages.get(0);
                DateTime lastTime = DataManager.FORMATTERX.parseDateTime(lastMessage.getCreated());
                ConversationMessage secondLastMessage = mMessages.get(1);
                DateTime secondLastTime = DataManager.FORMATTERX.parseDateTime(secondLastMessage.getCreated());
                if (!sameDate(secondLastTime, lastTime)) {
                    lastTime = lastTime.minusSeconds(1);
                    // The divider carries one second before the front message's creation instant,
                    // re-rendered through FORMATTERUTC.
                    mMessages.add(1, new ConversationMessage("timeDistance", DataManager.FORMATTERUTC.format(lastTime.toDate())));
                }
            }

        }
    }

    /**
     * Returns the last-index entry, the one whose time the add methods record as the oldest, or
     * null for a null or empty list; after addChatTimeDividers this entry is a divider.
     */
    public ConversationMessage getLastMessage() {
        if (mMessages != null && mMessages.size() > 0) {
            return mMessages.get(mMessages.size() - 1);
        }
        return null;
    }

    /**
     * Only the upper bound is checked, so a negative index throws, and mMessages must be non-null.
     */
    public void removeMessage(int index) {
        if (index < mMessages.size()) {
            mMessages.remove(index);
        }
    }

    /**
     * Null or empty ids are ignored; matching uses id.equals, so entries with a null id never
     * match, and each removal happens in place as the forward walk meets a match.
     */
    public void removeMessage(String id) {
        if(!TextUtils.isEmpty(id)) {
            if (mMessages != null && mMessages.size() > 0) {
                for(int i = 0; i < this.mMessages.size(); i++) {
                    if (id.equals(mMessages.get(i).getId())) {
                        mMessages.remove(i);
                    }
                }
            }
        }
    }

    /**
     * Does nothing for a null or empty list.
     */
    public void removeLastMessage() {
        if (mMessages != null && mMessages.size() > 0) {
            mMessages.remove(mMessages.size() -1);
        }
    }

    /**
     * Returns index 0, the entry whose time the add methods record as the recent time, or null for
     * a null or empty list.
     */
    public ConversationMessage getFirstMessage() {
        if (mMessages != null && mMessages.size() > 0) {
            return mMessages.get(0);
        }
        return null;
    }

    public void removeFirstMessage() {
        if (mMessages != null && mMessages.size() > 0) {
            mMessages.remove(0);
        }
    }

    /**
     * Inserts time divider messages after the last group message and wherever consecutive group messages fall on different dates
     */
    public void addGroupChatTimeDividers() {
        // Uses the same backward walk and rules as addChatTimeDividers, only on mGroupMessages, so
        // a single group message gets no divider.
        if (mGroupMessages != null && mGroupMessages.size() > 1) {
            DateTime lastMessageTime = new DateTime();
            for (int i= mGroupMessages.size()-1;i>=0; i--) {
                ConversationMessage convMessage = mGroupMessages.get(i);
                if (convMessage != null && convMessage.getCreated() != null) {
                    DateTime messageTime =  DataManager.FORMATTERX.parseDateTime(convMessage.getCreated());
                    if (i == (mGroupMessages.size() - 1) || !sameDate(lastMessageTime, messageTime)) {
                        if (convMessage.getId() != null) {
                            mGroupMessages.add(i + 1,new ConversationMessage("timeDistance", convMessage.getCreated()));
                        }
                        lastMessageTime  = messageTime;
                    }
                }
            }
        }
    }

    /**
     * Mirrors addMessages for the group list: held entries survive duplicates and mGroupMessages
     * must be non-null. It writes the same mOldestItemTime and mRecentItemTime fields as the
     * direct-message methods, overwriting their values.
     */
    public void addGroupMessages(List<ConversationMessage> groupMessages, boolean paged, boolean updateTimes) {
        if (groupMessages != null) {
            boolean paginated = paged;
            LinkedHashSet<ConversationMessage> conversationMessageSet = new LinkedHashSet<>();
            if (paginated) {
                conversationMessageSet.addAll(mGroupMessages);
                conversationMessageSet.addAll(groupMessages);
            } else {
                conversationMessageSet.addAll(mGroupMessages);
                conversationMessageSet.addAll(groupMessages);
            }
            ArrayList<ConversationMessage> conversationMessageArray = new ArrayList<>(conversationMessageSet);
            Collections.sort(conversationMessageArray);
            mGroupMessages = conversationMessageArray;
        }

        if (updateTimes) {
            if (mGroupMessages != null && mGroupMessages.size() > 0) {
                mOldestItemTime = mGroupMessages.get(mGroupMessages.size() - 1).getCreated();
                mRecentItemTime = mGroupMessages.get(0).getCreated();
            }
        }
    }

    /**
     * Mirrors addMessage. paged decides whether the new entry or the held entry survives a
     * duplicate, the times come from the list ends, and a divider goes at index 1 when the front
     * two entries fall on different days.
     */
    public void addGroupMessage(ConversationMessage groupMessage, boolean paged, boolean updateTimes) {
        if (groupMessage != null) {
            LinkedHashSet<ConversationMessage> conversationMessageSet = new LinkedHashSet<>();

            if (paged) {
                conversationMessageSet.add(groupMessage);
                conversationMessageSet.addAll(mGroupMessages);
            } else {
                conversationMessageSet.addAll(mGroupMessages);
                conversationMessageSet.add(groupMessage);

            }
            ArrayList<ConversationMessage> conversationMessageArray =  new ArrayList<>(conversationMessageSet);
            Collections.sort(conversationMessageArray);
            mGroupMessages = conversationMessageArray;
            if (updateTimes) {
                mOldestItemTime = mGroupMessages.get(mGroupMessages.size() > 0 ? mGroupMessages.size()-1:0).getCreated();
                mRecentItemTime = mGroupMessages.get(0).getCreated();
            }

            if (mGroupMessages.size() > 1) {
                ConversationMessage lastMessage = mGroupMessages.get(0);
                DateTime lastTime = DataManager.FORMATTERX.parseDateTime(lastMessage.getCreated());
                ConversationMessage secondLastMessage = mGroupMessages.get(1);
                DateTime secondLastTime = DataManager.FORMATTERX.parseDateTime(secondLastMessage.getCreated());
                if (!sameDate(secondLastTime, lastTime)) {
                    lastTime = lastTime.minusSeconds(1);
                    mGroupMessages.add(1, new ConversationMessage("timeDistance", DataManager.FORMATTERUTC.format(lastTime.toDate())));
                }
            }
        }
    }

    /**
     * Returns the last-index group entry, the one recorded as the oldest time, or null for a null
     * or empty list.
     */
    public ConversationMessage getLastGroupMessage() {
        if (mGroupMessages != null && mGroupMessages.size() > 0) {
            return mGroupMessages.get(mGroupMessages.size() - 1);
        }
        return null;
    }

    /**
     * Only the upper bound is checked, so negative indexes throw and mGroupMessages must be set.
     */
    public void removeGroupMessage(int index) {
        if (index < mGroupMessages.size()) {
            mGroupMessages.remove(index);
        }
    }

    /**
     * Uses the same id matching and forward walk as removeMessage(String), on the group list.
     */
    public void removeGroupMessage(String id) {
        if(!TextUtils.isEmpty(id)) {
            if (mGroupMessages != null && mGroupMessages.size() > 0) {
                for (int i = 0; i < this.mGroupMessages.size(); i++) {
                    if (id.equals(mGroupMessages.get(i).getId())) {
                        mGroupMessages.remove(i);
                    }
                }
            }
        }
    }

    public void removeLastGroupMessage() {
        if (mGroupMessages != null && mGroupMessages.size() > 0) {
            mGroupMessages.remove(mGroupMessages.size() -1);
        }
    }

    public ConversationMessage getFirstGroupMessage() {
        if (mGroupMessages != null && mGroupMessages.size() > 0) {
            return mGroupMessages.get(0);
        }
        return null;
    }

    public void removeFirstGroupMessage() {
        if (mGroupMessages != null && mGroupMessages.size() > 0) {
            mGroupMessages.remove(0);
        }
    }

    /**
     * Compares every field except mConversationState; the getClass check keeps subclass instances
     * unequal, and the lists compare element by element.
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
     * Uses the same fields as equals, so mConversationState does not affect the hash; the value
     * changes whenever a list's contents change.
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
     * Includes mConversationState, although equals and hashCode ignore it.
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
