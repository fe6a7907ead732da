package com.fentenex.moovz.managers;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.widget.TextView;
import com.fentenex.moovz.model.Comment;
import com.fentenex.moovz.model.ConversationItem;
import com.fentenex.moovz.model.ConversationMessage;
import com.fentenex.moovz.model.FeedItem;
import com.fentenex.moovz.model.GroupItem;
import com.fentenex.moovz.model.NotificationItem;
import com.fentenex.moovz.model.UserLink;
import com.fentenex.moovz.utility.URLSpanNoUnderline;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns marked-up user mentions into display text, keeps the recent hashtag list in preferences,
 * and answers device checks for video and camera.
 */
public class DataManager {

    private static Context mContext;
    private PreferenceManager mPreferenceManager;
    /**
     * Most entries kept under "moments_last". Past this, the oldest entry is dropped.
     */
    private static final int HASHTAG_LIMIT = 20;
    /**
     * The same character that separates fields inside a mention. A hashtag containing it is split
     * into several entries when the list is read back.
     */
    private static final String HASHTAG_SEPARATOR = "\u2063";

    public void addLastHashtag(String newHashtag) {
        String currentHashtags = mPreferenceManager.getString("moments_last", "");

        if (TextUtils.isEmpty(currentHashtags)) {
            mPreferenceManager.setString("moments_last", newHashtag);
        } else {
            // LinkedHashSet drops duplicates but keeps insertion order, so the first element is
            // always the oldest entry.
            LinkedHashSet<String> hashtagSet = new LinkedHashSet<>(Arrays.asList(currentHashtags.split(HASHTAG_SEPARATOR)));
            // A hashtag already in the list returns false. It is not moved to the end, and nothing
            // is written.
            boolean added = hashtagSet.add(newHashtag);

            if (added) {
                // Only one entry is added per call, so removing one entry is enough to get back to
                // the limit.
                if (hashtagSet.size() > HASHTAG_LIMIT) {
                    hashtagSet.remove(hashtagSet.iterator().next());
                }

                mPreferenceManager.setString("moments_last", TextUtils.join(HASHTAG_SEPARATOR, hashtagSet));
            }
        }
    }

    /**
     * Replace the URL spans of the text view with spans drawn without underline
     */
    public void stripUnderlines(TextView textView) {
        try {
            if (textView != null && !TextUtils.isEmpty(textView.getText())) {
                // Text that is not Spannable throws ClassCastException. The catch logs it and the
                // view is left unchanged.
                Spannable spannable = (Spannable) textView.getText();

                // getSpans returns an array, so removing and adding spans inside the loop does not
                // disturb the iteration.
                for (URLSpan span : spannable.getSpans(0, spannable.length(), URLSpan.class)) {
                    // getSpanStart and getSpanEnd return -1 for a span that is no longer attached.
                    // The clamp keeps the range within 0..length.
                    int start = spannable.getSpanStart(span) >= 0 && spannable.getSpanStart(span) <= spannable.length()
                            ? spannable.getSpanStart(span) : 0;
                    int end = spannable.getSpanEnd(span) >= 0 && spannable.getSpanEnd(span) <= spannable.length()
                            ? spannable.getSpanEnd(span) : spannable.length();

                    // A span's style cannot be changed in place, so it is removed and an
                    // equivalent span with the same URL is set over the same range.
                    spannable.removeSpan(span);
                    spannable.setSpan(new URLSpanNoUnderline(span.getURL()), start, end, 0);
                }

                textView.setText(spannable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Convert UserLink in feed item, its comments, shared item and related data to readable nickname
     */
    public void convertToReadable(FeedItem feedItem) {
        if (feedItem == null) {
            return;
        }

        String content = feedItem.getDescription();
        Pattern pattern = Pattern.compile("\u2037(.*?)\u2034");
        // The description must not be null; Pattern.matcher throws on null.
        Matcher matcher = pattern.matcher(content);
        List<UserLink> userLinkList = new ArrayList<>();

        while (matcher.find()) {
            String[] strings = matcher.group(1).split("\u2063");
            userLinkList.add(new UserLink(strings, matcher.start(), matcher.end()));
        }

        // The stored links keep start and end offsets into the raw text, not into the readable
        // text set below.
        feedItem.setUserLinks(userLinkList);

        StringBuffer stringBuffer = new StringBuffer(content);
        int sharedLengthDiff = 0;
        int lengthDiff = 0;

        for (UserLink userLink : userLinkList) {
            String nickname = userLink.getNickname();

            // Offsets come from the unmodified text, and each replacement shifts everything after
            // it. Example: a mention at 10..30 replaced by a 5-character nickname gives lengthDiff
            // -15, so the next mention at 40..60 is replaced at 25..45. This relies on find()
            // returning matches in ascending, non-overlapping order.
            stringBuffer.replace(userLink.getStartIndex() + lengthDiff, userLink.getEndIndex() + lengthDiff, nickname);

            lengthDiff -= userLink.getEndIndex() - userLink.getStartIndex() - nickname.length();
        }

        feedItem.setDescription(stringBuffer.toString());

        if (feedItem.getComments() != null && feedItem.getComments().size() > 0) {
            for (Comment comment : feedItem.getComments()) {
                String commentContent = comment.getDescription();
                Matcher commentMatcher = pattern.matcher(commentContent);
                List<UserLink> commentUserLinkList = new ArrayList<>();

                while (commentMatcher.find()) {
                    String[] strings = commentMatcher.group(1).split("\u2063");
                    commentUserLinkList.add(new UserLink(strings, commentMatcher.start(), commentMatcher.end()));
                }

                comment.setUserLinks(commentUserLinkList);

                StringBuffer commentBuffer = new StringBuffer(commentContent);
                int commentLengthDiff = 0;

                for (UserLink userLink : commentUserLinkList) {
                    String nickname = userLink.getNickname();

                    commentBuffer.replace(userLink.getStartIndex() + commentLengthDiff, userLink.getEndIndex() + commentLengthDiff, nickname);

                    commentLengthDiff -= userLink.getEndIndex() - userLink.getStartIndex() - nickname.length();
                }

                comment.setDescription(commentBuffer.toString());
            }
        }

        if (feedItem.getSharedFeedItem() != null) {
            String sharedContent = feedItem.getSharedFeedItem().getDescription();
            Matcher sharedMatcher = pattern.matcher(sharedContent);
            List<UserLink> sharedUserLinkList = new ArrayList<>();

            while (sharedMatcher.find()) {
                String[] strings = sharedMatcher.group(1).split("\u2063");
                sharedUserLinkList.add(new UserLink(strings, sharedMatcher.start(), sharedMatcher.end()));
            }

            feedItem.getSharedFeedItem().setUserLinks(sharedUserLinkList);

            // sharedLengthDiff is still 0 here. It only counts replacements inside the shared
            // item's own text.
            StringBuffer sharedBuffer = new StringBuffer(sharedContent);

            for (UserLink userLink : sharedUserLinkList) {
                String nickname = userLink.getNickname();

                sharedBuffer.replace(userLink.getStartIndex() + sharedLengthDiff, userLink.getEndIndex() + sharedLengthDiff, nickname);

                sharedLengthDiff -= userLink.getEndIndex() - userLink.getStartIndex() - nickname.length();
            }

            feedItem.getSharedFeedItem().setDescription(sharedBuffer.toString());
        }

        if (feedItem.getRelatedData() != null) {
            if (feedItem.getRelatedData().getRelatedComments() != null
                    && feedItem.getRelatedData().getRelatedComments().size() > 0) {
                for (Comment comment : feedItem.getRelatedData().getRelatedComments()) {
                    // Related comments and shares go through the same conversion. Shares recurse
                    // into their own comments, shared item and related data.
                    convertToReadable(comment);
                }
            }

            if (feedItem.getRelatedData().getRelatedShares() != null
                    && feedItem.getRelatedData().getRelatedShares().size() > 0) {
                for (FeedItem relatedShare : feedItem.getRelatedData().getRelatedShares()) {
                    convertToReadable(relatedShare);
                }
            }
        }
    }

    /**
     * Convert UserLink in comment to readable nickname
     */
    public void convertToReadable(Comment comment) {
        if(comment != null) {
            String content = comment.getDescription();
            Pattern pattern = Pattern.compile("\u2037(.*?)\u2034");
            Matcher matcher = pattern.matcher(content);
            List<UserLink> userLinkList = new ArrayList<>();

            while (matcher.find()) {
                String[] strings = matcher.group(1).split("\u2063");
                userLinkList.add(new UserLink(strings, matcher.start(), matcher.end()));
            }

            comment.setUserLinks(userLinkList);

            StringBuffer stringBuffer = new StringBuffer(content);
            int lengthDiff = 0;

            for (UserLink userLink : userLinkList) {
                String nickname = userLink.getNickname();

                stringBuffer.replace(userLink.getStartIndex() + lengthDiff, userLink.getEndIndex() + lengthDiff, nickname);

                lengthDiff -= userLink.getEndIndex() - userLink.getStartIndex() - nickname.length();
            }

            comment.setDescription(stringBuffer.toString());
        }
    }

    public void convertToReadable(ConversationMessage conversationMessage) {
        if(conversationMessage != null) {
            String content = conversationMessage.getText();

            // getType() must not be null.
            boolean isLocation = conversationMessage.getType().equals("location");

            if (isLocation) {
                try {
                    // Location messages are "latitude|longitude|address"
                    String[] parts = content.split("\\|");

                    // With fewer than three parts, the coordinates and address stay unchanged.
                    if (parts.length >= 3) {
                        // Setters run in order. A bad longitude leaves the latitude set but the
                        // longitude and address unset.
                        conversationMessage.setLatitude(Double.parseDouble(parts[0]));
                        conversationMessage.setLongitude(Double.parseDouble(parts[1]));
                        conversationMessage.setAddress(parts[2]);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            // Location text still goes through the mention pass below.
            Pattern pattern = Pattern.compile("\u2037(.*?)\u2034");
            Matcher matcher = pattern.matcher(content);
            List<UserLink> userLinkList = new ArrayList<>();

            while (matcher.find()) {
                String[] strings = matcher.group(1).split("\u2063");
                userLinkList.add(new UserLink(strings, matcher.start(), matcher.end()));
            }

            conversationMessage.setUserLinks(userLinkList);

            StringBuffer stringBuffer = new StringBuffer(content);
            int lengthDiff = 0;

            for (UserLink userLink : userLinkList) {
                String nickname = userLink.getNickname();

                stringBuffer.replace(userLink.getStartIndex() + lengthDiff, userLink.getEndIndex() + lengthDiff, nickname);

                lengthDiff -= userLink.getEndIndex() - userLink.getStartIndex() - nickname.length();
            }

            conversationMessage.setText(stringBuffer.toString());
        }
    }

    public void convertToReadable(ConversationItem conversationItem) {
        if(conversationItem != null) {
            String content = conversationItem.getLastMessage();
            Pattern pattern = Pattern.compile("\u2037(.*?)\u2034");
            Matcher matcher = pattern.matcher(content);
            List<UserLink> userLinkList = new ArrayList<>();

            while (matcher.find()) {
                String[] strings = matcher.group(1).split("\u2063");
                userLinkList.add(new UserLink(strings, matcher.start(), matcher.end()));
            }

            conversationItem.setUserLinks(userLinkList);

            StringBuffer stringBuffer = new StringBuffer(content);
            int lengthDiff = 0;

            for (UserLink userLink : userLinkList) {
                String nickname = userLink.getNickname();

                stringBuffer.replace(userLink.getStartIndex() + lengthDiff, userLink.getEndIndex() + lengthDiff, nickname);

                lengthDiff -= userLink.getEndIndex() - userLink.getStartIndex() - nickname.length();
            }

            conversationItem.setLastMessage(stringBuffer.toString());
        }
    }

    public void convertToReadable(GroupItem groupItem) {
        if(groupItem != null) {
            String content = "";

            // Null or empty last messages are skipped, so the user links are not reset for them.
            if (!TextUtils.isEmpty(groupItem.getLastMessage())) {
                content = groupItem.getLastMessage();
                Pattern pattern = Pattern.compile("\u2037(.*?)\u2034");
                Matcher matcher = pattern.matcher(content);
                List<UserLink> userLinkList = new ArrayList<>();

                while (matcher.find()) {
                    String[] strings = matcher.group(1).split("\u2063");
                    userLinkList.add(new UserLink(strings, matcher.start(), matcher.end()));
                }

                groupItem.setUserLinks(userLinkList);

                StringBuffer stringBuffer = new StringBuffer(content);
                int lengthDiff = 0;

                for (UserLink userLink : userLinkList) {
                    String nickname = userLink.getNickname();

                    stringBuffer.replace(userLink.getStartIndex() + lengthDiff, userLink.getEndIndex() + lengthDiff, nickname);

                    lengthDiff -= userLink.getEndIndex() - userLink.getStartIndex() - nickname.length();
                }

                groupItem.setLastMessage(stringBuffer.toString());
            }
        }
    }

    public void convertToReadable(NotificationItem notificationItem) {
        if(notificationItem != null) {
            String content = "";

            if (!TextUtils.isEmpty(notificationItem.getContent())) {
                content = notificationItem.getContent();
                Pattern pattern = Pattern.compile("\u2037(.*?)\u2034");
                Matcher matcher = pattern.matcher(content);
                List<UserLink> userLinkList = new ArrayList<>();

                while (matcher.find()) {
                    String[] strings = matcher.group(1).split("\u2063");
                    userLinkList.add(new UserLink(strings, matcher.start(), matcher.end()));
                }

                notificationItem.setUserLinks(userLinkList);

                StringBuffer stringBuffer = new StringBuffer(content);
                int lengthDiff = 0;

                for (UserLink userLink : userLinkList) {
                    String nickname = userLink.getNickname();

                    stringBuffer.replace(userLink.getStartIndex() + lengthDiff, userLink.getEndIndex() + lengthDiff, nickname);

                    lengthDiff -= userLink.getEndIndex() - userLink.getStartIndex() - nickname.length();
                }

                notificationItem.setContent(stringBuffer.toString());
            }
        }
    }

    public String convertToReadable(String text) {
        String content = "";

        // Null and empty input both return "".
        if(text != null) {
            if (!TextUtils.isEmpty(text)) {
                try {
                    content = text;
                    Pattern pattern = Pattern.compile("\u2037(.*?)\u2034");
                    Matcher matcher = pattern.matcher(content);
                    List<UserLink> userLinkList = new ArrayList<>();

                    while (matcher.find()) {
                        String[] strings = matcher.group(1).split("\u2063");
                        userLinkList.add(new UserLink(strings, matcher.start(), matcher.end()));
                    }

                    StringBuffer stringBuffer = new StringBuffer(content);
                    int lengthDiff = 0;

                    for (UserLink userLink : userLinkList) {
                        String nickname = userLink.getNickname();

                        stringBuffer.replace(userLink.getStartIndex() + lengthDiff, userLink.getEndIndex() + lengthDiff, nickname);

                        lengthDiff -= userLink.getEndIndex() - userLink.getStartIndex() - nickname.length();
                    }

                    return stringBuffer.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                    // On any failure the result is "", not the unconverted text.
                    return "";
                }
            }
        }

        return content;
    }

    public boolean canPlayVideo() {
        boolean canPlay = false;

        // Below 15% battery, video never plays, whatever the settings are.
        if (getBatteryLevel() < 15.0F) {
            return false;
        }

        int settingsAutoplayVideo = mPreferenceManager.getInt("posts_settings_autoplay_video", 0);

        // 0 follows the autoplay toggle, 1 also requires isOnlineWifi(), 2 never plays. Any other
        // value gives false.
        switch (settingsAutoplayVideo) {
            case 0:
                canPlay = mPreferenceManager.getBoolean("posts_autoplay_video", true);
                break;
            case 1:
                if (mPreferenceManager.getBoolean("posts_autoplay_video", true) && isOnlineWifi()) {
                    canPlay = true;
                }
                break;
            case 2:
                canPlay = false;
                break;
        }

        return canPlay;
    }

    public float getBatteryLevel() {
        // With a null receiver, nothing is registered; the call only returns the last sticky
        // battery broadcast. mContext must be set before this is called.
        Intent batteryIntent = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Missing extras report 50, which passes the 15% check in canPlayVideo.
        if (level == -1 || scale == -1) {
            return 50.0f;
        }

        // Level over scale as a percentage. Example: level 3, scale 5 gives 60.0.
        return ((float) level / (float) scale) * 100.0f;
    }

    public boolean checkCameraHardware(Context context) {
        // FEATURE_CAMERA_ANY matches a camera facing either way, not only the back one.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)){
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }
}
