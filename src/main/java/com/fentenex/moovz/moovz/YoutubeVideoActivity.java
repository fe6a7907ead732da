/*
 * Pulls a YouTube video id out of the Url extra and, when one is found, loads YouTube's embed page
 * for it with autoplay in a WebView; otherwise it passes the link on and closes without inflating
 * a layout. The WebView follows the activity's lifecycle, paused, resumed and destroyed with it,
 * and a spinner covers it until the page has finished loading.
 */
package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

/**
 * Plays the YouTube video of the "Url" extra in YouTube's embedded web player. A link that is not a
 * YouTube video is handed to whatever app views links.
 */
public class YoutubeVideoActivity extends MoovzBaseActivity {

    private static final String TAG = YoutubeVideoActivity.class.getSimpleName();

    private WebView mWebview;
    private CircularProgressBar mProgressBar;
    private String mUrl;
    private String mVideoId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUrl = getIntent().getStringExtra("Url");
        mVideoId = mDataManager.getYoutubeVideoID(mUrl);
        // An empty id covers both a missing Url and a link that is not a YouTube video; the layout
        // is then never inflated, which is why mWebview can still be null in the lifecycle methods
        // below.
        if (TextUtils.isEmpty(mVideoId)) {
            if (!TextUtils.isEmpty(mUrl)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
                if (mDataManager.isIntentValid(intent)) startActivity(intent);
            }
            finish();
            return;
        }
        setContentView(R.layout.activity_youtubevideo);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        googleAnalyticsSendScreen("/m/Youtube/");
        if (mWebview != null) mWebview.onResume();
    }

    @Override
    protected void onPause() {
        // Pausing the WebView stops the embedded player while the screen is hidden.
        if (mWebview != null) mWebview.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mWebview != null) mWebview.destroy();
        super.onDestroy();
    }

    private void initUI() {
        mWebview = (WebView) findViewById(R.id.youtubevideo_webview);
        mProgressBar = (CircularProgressBar) findViewById(R.id.youtubevideo_progressbar);

        // YouTube's embedded player runs on JavaScript.
        mWebview.getSettings().setJavaScriptEnabled(true);
        // Lets the autoplay=1 parameter start the video without a tap.
        mWebview.getSettings().setMediaPlaybackRequiresUserGesture(false);
        mWebview.setWebChromeClient(new WebChromeClient());
        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                mProgressBar.setVisibility(View.GONE);
            }
        });
        mWebview.loadUrl("https://www.youtube.com/embed/" + mVideoId + "?autoplay=1");
    }
}
