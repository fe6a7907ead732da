/*
 * Stand-in for com.mopub.nativeads.FacebookAdRenderer (MoPub Facebook Audience Network mediation adapter;
 * ad services are not rebuilt). Keeps the binder of the layout an ad would use; no ad is ever handed to it.
 * Only the members the app calls: the constructor and FacebookViewBinder.Builder.
 */
package com.mopub.nativeads;

public class FacebookAdRenderer implements MoPubAdRenderer {

    private final FacebookViewBinder mViewBinder;

    public FacebookAdRenderer(FacebookViewBinder viewBinder) {
        mViewBinder = viewBinder;
    }

    /** The ad layout and the ids of its views. */
    public static class FacebookViewBinder {

        final int layoutId;
        final int titleId;
        final int textId;
        final int mediaViewId;
        final int adIconViewId;
        final int callToActionId;
        final int adChoicesRelativeLayoutId;

        private FacebookViewBinder(Builder builder) {
            layoutId = builder.layoutId;
            titleId = builder.titleId;
            textId = builder.textId;
            mediaViewId = builder.mediaViewId;
            adIconViewId = builder.adIconViewId;
            callToActionId = builder.callToActionId;
            adChoicesRelativeLayoutId = builder.adChoicesRelativeLayoutId;
        }

        public static class Builder {

            private final int layoutId;
            private int titleId;
            private int textId;
            private int mediaViewId;
            private int adIconViewId;
            private int callToActionId;
            private int adChoicesRelativeLayoutId;

            public Builder(int layoutId) {
                this.layoutId = layoutId;
            }

            public Builder titleId(int titleId) {
                this.titleId = titleId;
                return this;
            }

            public Builder textId(int textId) {
                this.textId = textId;
                return this;
            }

            public Builder mediaViewId(int mediaViewId) {
                this.mediaViewId = mediaViewId;
                return this;
            }

            public Builder adIconViewId(int adIconViewId) {
                this.adIconViewId = adIconViewId;
                return this;
            }

            public Builder callToActionId(int callToActionId) {
                this.callToActionId = callToActionId;
                return this;
            }

            public Builder adChoicesRelativeLayoutId(int adChoicesRelativeLayoutId) {
                this.adChoicesRelativeLayoutId = adChoicesRelativeLayoutId;
                return this;
            }

            public FacebookViewBinder build() {
                return new FacebookViewBinder(this);
            }
        }
    }
}
