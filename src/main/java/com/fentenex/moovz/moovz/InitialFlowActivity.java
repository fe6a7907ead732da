package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.fentenex.moovz.utility.ViewPagerFixed;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

/**
 * First screen of a signed-out user. Its pager holds the landing page (0), the tutorial pages
 * (1 to 3) and the sign-up welcome page (4), the pages LandingFragment, TutorialFragment and
 * RegisterWelcomeFragment jump between. The terms and privacy pages open in a web view that
 * slides over the pager.
 */
public class InitialFlowActivity extends MoovzBaseActivity {

    private static final String TAG = InitialFlowActivity.class.getSimpleName();
    private static final int PAGE_COUNT = 5;

    /**
     * Static because the pages reach it through the class, not through their activity.
     */
    static ViewPagerFixed mJazzyViewPager;
    WebView mWebview;
    CircularProgressBar mProgressBar;

    private final Handler mCloseHandler = new Handler();
    private boolean mClosing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initialflow);
        // The landing page fills the screen, so this flow shows no action bar.
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        googleAnalyticsSendScreen("/m/InitialFlow");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only drop the pager if it still belongs to this activity.
        if (mJazzyViewPager == findViewById(R.id.initialflow_pager))
            mJazzyViewPager = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open terms or privacy page before it leaves the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebview.isShown()) {
            closeWebview();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initUI() {
        mJazzyViewPager = (ViewPagerFixed) findViewById(R.id.initialflow_pager);
        mWebview = (WebView) findViewById(R.id.initialflow_webview);
        mProgressBar = (CircularProgressBar) findViewById(R.id.initialflow_progressbar);

        mJazzyViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new LandingFragment();
                    case PAGE_COUNT - 1:
                        return new RegisterWelcomeFragment();
                    default:
                        return TutorialFragment.newInstance(position);
                }
            }

            @Override
            public int getCount() {
                return PAGE_COUNT;
            }
        });

        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links out of the page open in the browser.
                if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mProgressBar.setVisibility(View.GONE);
                mWebview.scrollTo(0, 0);
            }
        });
    }

    /**
     * Slides the web view up over the pager; the caller has already loaded the page into it.
     */
    public void showAnimateWebview() {
        // A close still in progress is cancelled and the overlay treated as hidden.
        if (mClosing) {
            mCloseHandler.removeCallbacksAndMessages(null);
            mClosing = false;
            mWebview.animate().cancel();
            mWebview.setVisibility(View.GONE);
        }
        if (!mWebview.isShown()) {
            mWebview.setVisibility(View.VISIBLE);
            mWebview.setY(WEBVIEW_ANIMATION_Y_DISTANCE);
            mWebview.setAlpha(0.5f);
            mWebview.animate().alpha(1).translationYBy(-WEBVIEW_ANIMATION_Y_DISTANCE).setDuration(WEBVIEW_ANIMATION_TIME).setInterpolator(new OvershootInterpolator());
        }
    }

    private void closeWebview() {
        mWebview.animate().translationYBy(WEBVIEW_ANIMATION_Y_DISTANCE).alpha(0).setInterpolator(new DecelerateInterpolator()).setDuration(WEBVIEW_ANIMATION_TIME);
        mClosing = true;
        mCloseHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mClosing = false;
                mProgressBar.setVisibility(View.GONE);
                mWebview.loadUrl("about:blank");
                mWebview.setVisibility(View.GONE);
            }
        }, WEBVIEW_ANIMATION_TIME);
    }
}
