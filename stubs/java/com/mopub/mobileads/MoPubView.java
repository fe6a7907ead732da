/*
 * Stand-in for com.mopub.mobileads.MoPubView (MoPub banner view). Ad services are not rebuilt: the view
 * stays empty, nothing is fetched or sent, and loadAd reports onBannerFailed(NO_FILL) on the main thread.
 * Only the members the app calls: the (Context, AttributeSet) constructor, setAdUnitId, setKeywords,
 * setUserDataKeywords, setBannerAdListener with BannerAdListener, loadAd, destroy.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }

    private String mAdUnitId;
    private String mKeywords;
    private String mUserDataKeywords;
    private BannerAdListener mBannerAdListener;
    private boolean mDestroyed;

    public MoPubView(Context context) {
        super(context);
    }

    public MoPubView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setKeywords(String keywords) {
        mKeywords = keywords;
    }

    public void setUserDataKeywords(String userDataKeywords) {
        mUserDataKeywords = userDataKeywords;
    }

    public void setBannerAdListener(BannerAdListener listener) {
        mBannerAdListener = listener;
    }

    public void loadAd() {
        post(new Runnable() {
            @Override
            public void run() {
                if (!mDestroyed && mBannerAdListener != null) {
                    mBannerAdListener.onBannerFailed(MoPubView.this, MoPubErrorCode.NO_FILL);
                }
            }
        });
    }

    public void destroy() {
        mDestroyed = true;
        mBannerAdListener = null;
        removeAllViews();
    }
}
