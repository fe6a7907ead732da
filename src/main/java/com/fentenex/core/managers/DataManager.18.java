package com.fentenex.core.managers;

import android.text.TextUtils;
import com.fentenex.core.model.Comment;
import com.fentenex.core.model.ConversationItem;
import com.fentenex.core.model.ConversationMessage;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.model.GroupItem;
import com.fentenex.core.model.NotificationItem;
import com.fentenex.core.model.UserLink;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;

/**
 * Rewrites embedded user-link markup in feed items, comments, conversations and notifications
 * into readable nicknames.
 */
public class DataManager {

    /**
     * Converts the item's description, each of its comments and the shared item's description. It
     * then recurses into related comments and related shares. A null item is a no-op.
     */
    public void convertToReadable(FeedItem mFeedItem) {
        if (mFeedItem == null) {
            return;
        }

        // The reluctant group stops at the first closing marker, so two links in one text give two
        // matches instead of one spanning both.
        Pattern publishTagsPattern = Pattern.compile("\u2037(.*?)\u2034");

        final String description = mFeedItem.getDescription();
        Matcher matcher = publishTagsPattern.matcher(description);
        // The stored links keep offsets into the original marked-up text, not into the readable
        // text written back below.
        List<UserLink> userLinks = new ArrayList<>();
        while (matcher.find()) {
            // Only the inner text is split into UserLink fields. start() and end() cover the whole
            // markup, including both markers, so the markers disappear on replacement.
            String[] userData = matcher.group(1).split("\u2063");
            UserLink userLink = new UserLink(userData, matcher.start(), matcher.end());

            userLinks.add(userLink);
        }

        //set links to item
        mFeedItem.setUserLinks(userLinks);

        //replace into description
        StringBuffer stringBuffer = new StringBuffer(description);
        // Match offsets index the original text, but each replacement changes the buffer length.
        // This running delta (nickname length minus markup length, summed so far) maps those
        // offsets onto the current buffer. Example: markup at 5..17 replaced by "bob" gives a
        // delta of -9, so markup found at 20..30 is replaced at 11..21.
        int additionalCountToEndIndex = 0;

        // find() resumes after the previous match, so links arrive in ascending, non-overlapping
        // order. The single running delta only works in that order; sorting or filtering the list
        // first would misplace every later replacement.
        for (UserLink userLink : userLinks) {
            String nickname = userLink.getNickname();

            // The end index is exclusive, as is Matcher.end(), so exactly the matched markup is
            // replaced.
            stringBuffer.replace(userLink.getStartIndex() + additionalCountToEndIndex, userLink.getEndIndex() + additionalCountToEndIndex, nickname);

            int diffBetweenStartNick = userLink.getEndIndex() - userLink.getStartIndex();
            // This is positive when the nickname is shorter than the markup, which makes the delta
            // more negative.
            int diffBetweenStartEndNick = diffBetweenStartNick - nickname.length();
            additionalCountToEndIndex -= diffBetweenStartEndNick;
        }

        mFeedItem.setDescription(stringBuffer.toString());

        if (mFeedItem.getComments() != null && mFeedItem.getComments().size() > 0) {
            for (Comment comment : mFeedItem.getComments()) {
                final String descriptionComment = comment.getDescription();
                Matcher matcherComment = publishTagsPattern.matcher(descriptionComment);
                List<UserLink> userLinkComments = new ArrayList<>();
                while (matcherComment.find()) {
                    String[] userData = matcherComment.group(1).split("\u2063");
                    UserLink userLink = new UserLink(userData, matcherComment.start(), matcherComment.end());

                    userLinkComments.add(userLink);
                }

                //set links to item
                comment.setUserLinks(userLinkComments);

                //replace into description
                StringBuffer stringBufferComment = new StringBuffer(descriptionComment);
                int additionalCountToEndIndexComment = 0;

                for (UserLink userLink : userLinkComments) {
                    String nickname = userLink.getNickname();

                    stringBufferComment.replace(userLink.getStartIndex() + additionalCountToEndIndexComment, userLink.getEndIndex() + additionalCountToEndIndexComment, nickname);

                    int diffBetweenStartNick = userLink.getEndIndex() - userLink.getStartIndex();
                    int diffBetweenStartEndNick = diffBetweenStartNick - nickname.length();
                    additionalCountToEndIndexComment -= diffBetweenStartEndNick;
                }

                comment.setDescription(stringBufferComment.toString());
            }
        }

        // Only the shared item's description is converted here; its comments and related data are
        // left untouched.
        if (mFeedItem.getSharedFeedItem() != null) {
            final String description3 = mFeedItem.getSharedFeedItem().getDescription();
            Matcher matcher3 = publishTagsPattern.matcher(description3);
            List<UserLink> userLinks3 = new ArrayList<>();
            while (matcher3.find()) {
                String[] userData = matcher3.group(1).split("\u2063");
                UserLink userLink = new UserLink(userData, matcher3.start(), matcher3.end());

                userLinks3.add(userLink);
            }

            //set links to item
            mFeedItem.getSharedFeedItem().setUserLinks(userLinks3);

            //replace into description
            StringBuffer stringBuffer3 = new StringBuffer(description3);
            int additionalCountToEndIndex3 = 0;

            for (UserLink userLink : userLinks3) {
                String nickname = userLink.getNickname();

                stringBuffer3.replace(userLink.getStartIndex() + additionalCountToEndIndex3, userLink.getEndIndex() + additionalCountToEndIndex3, nickname);

                int diffBetweenStartNick = userLink.getEndIndex() - userLink.getStartIndex();
                int diffBetweenStartEndNick = diffBetweenStartNick - nickname.length();
                additionalCountToEndIndex3 -= diffBetweenStartEndNick;
            }

            mFeedItem.getSharedFeedItem().setDescription(stringBuffer3.toString());
        }

        // Related shares go back through this method, so their own comments, shared items and
        // related data are converted too.
        if (mFeedItem.getRelatedData() != null) {
            if (mFeedItem.getRelatedData().getRelatedComments() != null && mFeedItem.getRelatedData().getRelatedComments().size() > 0) {
                for (Comment comment : mFeedItem.getRelatedData().getRelatedComments()) {
                    convertToReadable(comment);
                }
            }
            if (mFeedItem.getRelatedData().getRelatedShares() != null && mFeedItem.getRelatedData().getRelatedShares().size() > 0) {
                for (FeedItem innerFeedItem : mFeedItem.getRelatedData().getRelatedShares()) {
                    convertToReadable(innerFeedItem);
                }
            }
        }
    }

    /**
     * Same conversion for a single comment's description; null is ignored.
     */
    public void convertToReadable(Comment mComment) {
        if (mComment != null) {
            Pattern publishTagsPattern = Pattern.compile("\u2037(.*?)\u2034");

            final String description = mComment.getDescription();
            Matcher matcher = publishTagsPattern.matcher(description);
            List<UserLink> userLinks = new ArrayList<>();
            while (matcher.find()) {
                String[] userData = matcher.group(1).split("\u2063");
                UserLink userLink = new UserLink(userData, matcher.start(), matcher.end());

                userLinks.add(userLink);
            }

            //set links to item
            mComment.setUserLinks(userLinks);

            //replace into description
            StringBuffer stringBuffer = new StringBuffer(description);
            int additionalCountToEndIndex = 0;

            for (UserLink userLink : userLinks) {
                String nickname = userLink.getNickname();

                stringBuffer.replace(userLink.getStartIndex() + additionalCountToEndIndex, userLink.getEndIndex() + additionalCountToEndIndex, nickname);

                int diffBetweenStartNick = userLink.getEndIndex() - userLink.getStartIndex();
                int diffBetweenStartEndNick = diffBetweenStartNick - nickname.length();
                additionalCountToEndIndex -= diffBetweenStartEndNick;
            }

            mComment.setDescription(stringBuffer.toString());
        }
    }

    /**
     * Converts the message text. Location messages also get coordinates and an address parsed from
     * the raw text before link conversion.
     */
    public void convertToReadable(ConversationMessage conversationMessage) {
        if (conversationMessage != null) {
            Pattern publishTagsPattern = Pattern.compile("\u2037(.*?)\u2034");

            final String description = conversationMessage.getText();

            // Location text is pipe-separated: latitude, longitude, and an optional third field
            // used as the address, which is empty when absent.
            if (conversationMessage.getType().equals("location")) {
                try {
                    final String lattitude = description.split("\\|")[0];
                    final String longitude = description.split("\\|")[1];
                    final String fullAddress = (description.split("\\|").length >= 3) ? description.split("\\|")[2] : "";


                    conversationMessage.setLatitude(Double.parseDouble(lattitude));
                    conversationMessage.setLongitude(Double.parseDouble(longitude));
                    conversationMessage.setAddress(fullAddress);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            Matcher matcher = publishTagsPattern.matcher(description);
            List<UserLink> userLinks = new ArrayList<>();
            while (matcher.find()) {
                String[] userData = matcher.group(1).split("\u2063");
                UserLink userLink = new UserLink(userData, matcher.start(), matcher.end());

                userLinks.add(userLink);
            }

            //set links to item
            conversationMessage.setUserLinks(userLinks);

            //replace into description
            StringBuffer stringBuffer = new StringBuffer(description);
            int additionalCountToEndIndex = 0;

            for (UserLink userLink : userLinks) {
                String nickname = userLink.getNickname();

                stringBuffer.replace(userLink.getStartIndex() + additionalCountToEndIndex, userLink.getEndIndex() + additionalCountToEndIndex, nickname);

                int diffBetweenStartNick = userLink.getEndIndex() - userLink.getStartIndex();
                int diffBetweenStartEndNick = diffBetweenStartNick - nickname.length();
                additionalCountToEndIndex -= diffBetweenStartEndNick;
            }

            conversationMessage.setText(stringBuffer.toString());
        }
    }

    /**
     * Converts the last message. An empty message yields no links and is written back unchanged.
     */
    public void convertToReadable(ConversationItem conversationItem) {
        if (conversationItem != null) {
            Pattern publishTagsPattern = Pattern.compile("\u2037(.*?)\u2034");

            final String description = conversationItem.getLastMessage();

            Matcher matcher = publishTagsPattern.matcher(description);
            List<UserLink> userLinks = new ArrayList<>();
            while (matcher.find()) {
                String[] userData = matcher.group(1).split("\u2063");
                UserLink userLink = new UserLink(userData, matcher.start(), matcher.end());

                userLinks.add(userLink);
            }

            //set links to item
            conversationItem.setUserLinks(userLinks);

            //replace into description
            StringBuffer stringBuffer = new StringBuffer(description);
            int additionalCountToEndIndex = 0;

            for (UserLink userLink : userLinks) {
                String nickname = userLink.getNickname();

                stringBuffer.replace(userLink.getStartIndex() + additionalCountToEndIndex, userLink.getEndIndex() + additionalCountToEndIndex, nickname);

                int diffBetweenStartNick = userLink.getEndIndex() - userLink.getStartIndex();
                int diffBetweenStartEndNick = diffBetweenStartNick - nickname.length();
                additionalCountToEndIndex -= diffBetweenStartEndNick;
            }

            conversationItem.setLastMessage(stringBuffer.toString());
        }
    }

    /**
     * A null or empty last message is skipped, so the item's existing links and text stay as they
     * were.
     */
    public void convertToReadable(GroupItem groupItem) {
        if (groupItem != null && !TextUtils.isEmpty(groupItem.getLastMessage())) {
            Pattern publishTagsPattern = Pattern.compile("\u2037(.*?)\u2034");

            final String description = groupItem.getLastMessage();

            Matcher matcher = publishTagsPattern.matcher(description);
            List<UserLink> userLinks = new ArrayList<>();
            while (matcher.find()) {
                String[] userData = matcher.group(1).split("\u2063");
                UserLink userLink = new UserLink(userData, matcher.start(), matcher.end());

                userLinks.add(userLink);
            }

            //set links to item
            groupItem.setUserLinks(userLinks);

            //replace into description
            StringBuffer stringBuffer = new StringBuffer(description);
            int additionalCountToEndIndex = 0;

            for (UserLink userLink : userLinks) {
                String nickname = userLink.getNickname();

                stringBuffer.replace(userLink.getStartIndex() + additionalCountToEndIndex, userLink.getEndIndex() + additionalCountToEndIndex, nickname);

                int diffBetweenStartNick = userLink.getEndIndex() - userLink.getStartIndex();
                int diffBetweenStartEndNick = diffBetweenStartNick - nickname.length();
                additionalCountToEndIndex -= diffBetweenStartEndNick;
            }

            groupItem.setLastMessage(stringBuffer.toString());
        }
    }

    /**
     * A null or empty content is skipped, so the item's existing links and content stay as they
     * were.
     */
    public void convertToReadable(NotificationItem notificationItem) {
        if (notificationItem != null && !TextUtils.isEmpty(notificationItem.getContent())) {
            Pattern publishTagsPattern = Pattern.compile("\u2037(.*?)\u2034");

            final String description = notificationItem.getContent();

            Matcher matcher = publishTagsPattern.matcher(description);
            List<UserLink> userLinks = new ArrayList<>();
            while (matcher.find()) {
                String[] userData = matcher.group(1).split("\u2063");
                UserLink userLink = new UserLink(userData, matcher.start(), matcher.end());

                userLinks.add(userLink);
            }

            //set links to item
            notificationItem.setUserLinks(userLinks);

            //replace into description
            StringBuffer stringBuffer = new StringBuffer(description);
            int additionalCountToEndIndex = 0;

            for (UserLink userLink : userLinks) {
                String nickname = userLink.getNickname();

                stringBuffer.replace(userLink.getStartIndex() + additionalCountToEndIndex, userLink.getEndIndex() + additionalCountToEndIndex, nickname);

                int diffBetweenStartNick = userLink.getEndIndex() - userLink.getStartIndex();
                int diffBetweenStartEndNick = diffBetweenStartNick - nickname.length();
                additionalCountToEndIndex -= diffBetweenStartEndNick;
            }

            notificationItem.setContent(stringBuffer.toString());
        }
    }

    /**
     * Returns "" for null input and when any exception occurs during conversion, never null.
     * Unlike the other overloads, the found links are not kept anywhere.
     */
    public String convertToReadable(String text) {
        if (text != null) {
            try {
                Pattern publishTagsPattern = Pattern.compile("\u2037(.*?)\u2034");
                Matcher matcher = publishTagsPattern.matcher(text);
                List<UserLink> userLinksList = new ArrayList<>();
                while (matcher.find()) {
                    String[] userData = matcher.group(1).split("\u2063");
                    UserLink userLink = new UserLink(userData, matcher.start(), matcher.end());

                    userLinksList.add(userLink);
                }
                StringBuffer stringBuffer = new StringBuffer(text);
                int additionalCountToEndIndex = 0;
                for (UserLink userLink : userLinksList) {
                    String nickname = userLink.getNickname();

                    stringBuffer.replace(userLink.getStartIndex() + additionalCountToEndIndex, userLink.getEndIndex() + additionalCountToEndIndex, nickname);

                    int diffBetweenStartNick = userLink.getEndIndex() - userLink.getStartIndex();
                    int diffBetweenStartEndNick = diffBetweenStartNick - nickname.length();
                    additionalCountToEndIndex -= diffBetweenStartEndNick;
                }

                return stringBuffer.toString();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return "";
    }

    // Returns null for missing or JSON-null keys instead of the string "null"
    private String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }


    /**
     * Reads the int's 32 bits as unsigned. For example, -1 becomes 4294967295, and non-negative
     * values come back unchanged.
     */
    public long getUnsignedInt(int x) {
        return x & 0x00000000ffffffffL;
    }
}
