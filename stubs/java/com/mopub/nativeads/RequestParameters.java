/*
 * Stand-in for com.mopub.nativeads.RequestParameters (MoPub native ads; ad services are not rebuilt).
 * Holds the targeting keywords of an ad request. Only the members the app calls: Builder with keywords,
 * userDataKeywords and build; getKeywords, getUserDataKeywords.
 */
package com.mopub.nativeads;

public class RequestParameters {

    private final String mKeywords;
    private final String mUserDataKeywords;

    private RequestParameters(Builder builder) {
        mKeywords = builder.keywords;
        mUserDataKeywords = builder.userDataKeywords;
    }

    public String getKeywords() {
        return mKeywords;
    }

    public String getUserDataKeywords() {
        return mUserDataKeywords;
    }

    public static final class Builder {

        private String keywords;
        private String userDataKeywords;

        public Builder keywords(String keywords) {
            this.keywords = keywords;
            return this;
        }

        public Builder userDataKeywords(String userDataKeywords) {
            this.userDataKeywords = userDataKeywords;
            return this;
        }

        public RequestParameters build() {
            return new RequestParameters(this);
        }
    }
}
