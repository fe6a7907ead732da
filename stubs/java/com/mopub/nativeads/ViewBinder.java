/*
 * Stand-in for com.mopub.nativeads.ViewBinder (MoPub native ads; ad services are not rebuilt).
 * Holds the ad layout and the ids of its views. Only the Builder members the app calls.
 */
package com.mopub.nativeads;

/**
 * Passes the layout and view ids from the Builder to the binder unchanged, and ids that are never
 * set stay 0. Unlike MoPub's class, it holds no map of extra view ids and offers no way to add
 * one.
 */
public class ViewBinder {

    final int layoutId;
    final int titleId;
    final int textId;
    final int mainImageId;
    final int iconImageId;
    final int callToActionId;
    final int privacyInformationIconImageId;

    private ViewBinder(Builder builder) {
        layoutId = builder.layoutId;
        titleId = builder.titleId;
        textId = builder.textId;
        mainImageId = builder.mainImageId;
        iconImageId = builder.iconImageId;
        callToActionId = builder.callToActionId;
        privacyInformationIconImageId = builder.privacyInformationIconImageId;
    }

    public static class Builder {

        private final int layoutId;
        private int titleId;
        private int textId;
        private int mainImageId;
        private int iconImageId;
        private int callToActionId;
        private int privacyInformationIconImageId;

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

        public Builder mainImageId(int mainImageId) {
            this.mainImageId = mainImageId;
            return this;
        }

        public Builder iconImageId(int iconImageId) {
            this.iconImageId = iconImageId;
            return this;
        }

        public Builder callToActionId(int callToActionId) {
            this.callToActionId = callToActionId;
            return this;
        }

        public Builder privacyInformationIconImageId(int privacyInformationIconImageId) {
            this.privacyInformationIconImageId = privacyInformationIconImageId;
            return this;
        }

        public ViewBinder build() {
            return new ViewBinder(this);
        }
    }
}
