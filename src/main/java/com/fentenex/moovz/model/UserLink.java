package com.fentenex.moovz.model;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.linkedin.android.spyglass.mentions.Mentionable;
import com.linkedin.android.spyglass.tokenization.QueryToken;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A user mention. In stored text a mention is written as U+2037, then the fields user id,
 * nickname, picture id, country code and city separated by U+2063, then U+2034 (see toPattern).
 * startIndex and endIndex mark the mention's span in the text it belongs to. A link read from
 * stored text has "@" in front of its nickname, as the readable text shows it; a link picked from
 * suggestions has the bare nickname and is shown as "@" + nickname.
 */
public class UserLink implements Mentionable, Serializable {

    private static final long serialVersionUID = 1L;

    private static final String PATTERN_START = "\u2037";
    private static final String PATTERN_END = "\u2034";
    private static final String SEPARATOR = "\u2063";

    private String userId;
    private String nickname;
    private String pictureId;
    private String countryCode;
    private String city;
    private int startIndex;
    private int endIndex;

    public UserLink(String userId, String nickname, String pictureId, String countryCode, String city,
                    int startIndex, int endIndex) {
        this.userId = userId;
        this.nickname = nickname;
        this.pictureId = pictureId;
        this.countryCode = countryCode;
        this.city = city;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    /**
     * @param data the fields of a stored mention in the order above; missing ones stay empty
     */
    public UserLink(String[] data, int startIndex, int endIndex) {
        this(field(data, 0), "@" + field(data, 1), field(data, 2), field(data, 3), field(data, 4),
                startIndex, endIndex);
    }

    private static String field(String[] data, int index) {
        return data != null && data.length > index && data[index] != null ? data[index] : "";
    }

    public String getUserId() {
        return userId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getPictureId() {
        return pictureId;
    }

    public String getCountryCode() {
        return countryCode;
    }

    /**
     * The lower case country code, the name of its flag drawable; "us" when there is none.
     */
    public String getCountryCodeLower() {
        return TextUtils.isEmpty(countryCode) ? "us" : countryCode.toLowerCase(Locale.ROOT);
    }

    public String getCity() {
        return city;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    /**
     * The stored form of this mention.
     */
    public String toPattern() {
        return PATTERN_START + text(userId) + SEPARATOR
                + text(nickname != null && nickname.startsWith("@") ? nickname.substring(1) : nickname)
                + SEPARATOR + text(pictureId)
                + SEPARATOR + text(countryCode) + SEPARATOR + text(city) + PATTERN_END;
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    @Override
    public String getTextForDisplayMode(MentionDisplayMode mode) {
        switch (mode) {
            case FULL:
            case PARTIAL:
                return "@" + nickname;
            case NONE:
            default:
                return "";
        }
    }

    @Override
    public MentionDeleteStyle getDeleteStyle() {
        return MentionDeleteStyle.FULL_DELETE;
    }

    @Override
    public int getSuggestibleId() {
        return userId != null ? userId.hashCode() : 0;
    }

    @Override
    public String getSuggestiblePrimaryText() {
        return nickname;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(nickname);
        dest.writeString(pictureId);
        dest.writeString(countryCode);
        dest.writeString(city);
        dest.writeInt(startIndex);
        dest.writeInt(endIndex);
    }

    public static final Parcelable.Creator<UserLink> CREATOR = new Parcelable.Creator<UserLink>() {
        @Override
        public UserLink createFromParcel(Parcel in) {
            return new UserLink(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readInt(), in.readInt());
        }

        @Override
        public UserLink[] newArray(int size) {
            return new UserLink[size];
        }
    };

    /**
     * The users that can be mentioned, as suggested by the server.
     */
    public static class PersonLoader {

        private final List<UserLink> people = new ArrayList<>();

        /**
         * An empty loader, used until the server has sent suggestions.
         */
        public PersonLoader(Resources resources) {
        }

        /**
         * @param profiles profile objects with the keys user_id (or public_user_id), nick_name,
         *                 picture_id, country and city
         */
        public PersonLoader(JSONArray profiles) {
            for (int i = 0; i < profiles.length(); i++) {
                JSONObject profile = profiles.optJSONObject(i);
                if (profile == null) continue;
                String userId = profile.has("user_id") ? profile.optString("user_id") : profile.optString("public_user_id");
                people.add(new UserLink(userId, profile.optString("nick_name"), profile.optString("picture_id"),
                        profile.optString("country"), profile.optString("city"), 0, 0));
            }
        }

        /**
         * The people whose nickname starts with the token's text, ignoring case. Each is a new
         * link, since the caller sets the span of the one it inserts.
         */
        public List<UserLink> getSuggestions(QueryToken queryToken) {
            String prefix = queryToken == null ? "" : queryToken.getKeywords().toLowerCase(Locale.getDefault());
            List<UserLink> suggestions = new ArrayList<>();
            for (UserLink person : people) {
                if (person.getNickname() != null && person.getNickname().toLowerCase(Locale.getDefault()).startsWith(prefix)) {
                    suggestions.add(new UserLink(person.userId, person.nickname, person.pictureId,
                            person.countryCode, person.city, 0, 0));
                }
            }
            return suggestions;
        }
    }
}
