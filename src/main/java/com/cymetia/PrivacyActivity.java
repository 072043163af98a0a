/*
 * Shows the privacy agreement full screen by loading a web page from the CymeTia base URL into a
 * WebView, and lets that page report the user's choice through a JavaScript bridge. The WebView
 * sits beneath a loading spinner and an error message. Page callbacks hide the spinner and show
 * the error when loading fails. An agree or reject call from the page passes the result once to
 * CymeTia.onPrivacyResult and closes the screen, while close only finishes it.
 */
package com.cymetia;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 隐私协议全屏 Activity。
 *
 * 通过加载平台 /sdk-h5/privacy 页面展示协议，WebView 内 JSBridge 回调 Native。
 */
public class PrivacyActivity extends Activity {

    private ProgressBar loadingBar;
    private WebView webView;
    private boolean decided = false; // 防止重复回调
    private boolean loadFailed = false; // 加载失败后错误提示保持显示

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 布局：FrameLayout 居中放 WebView + 加载指示器
        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(Color.WHITE);

        // 加载进度条（居中）
        loadingBar = new ProgressBar(this);
        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        barParams.gravity = Gravity.CENTER;
        layout.addView(loadingBar, barParams);

        // 错误提示
        final TextView errView = new TextView(this);
        errView.setText("隐私政策加载失败，请重试");
        errView.setTextColor(Color.parseColor("#999999"));
        errView.setGravity(Gravity.CENTER);
        errView.setBackgroundColor(Color.WHITE);
        FrameLayout.LayoutParams errParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // Starts hidden; only onReceivedError makes it visible.
        errView.setVisibility(View.GONE);
        layout.addView(errView, errParams);

        // WebView
        webView = new WebView(this);
        webView.setBackgroundColor(Color.WHITE);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // Page script reaches this object as the global SDKBridge and calls onPrivacyAgree,
        // onPrivacyReject or close on it.
        webView.addJavascriptInterface(new SdkPrivacyBridge(), "SDKBridge");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (loadingBar != null) {
                    loadingBar.setVisibility(View.GONE);
                    // Nulling the field makes later callbacks skip the spinner, since both
                    // callbacks check for null first.
                    loadingBar = null;
                }
                // onPageFinished can still fire after a failed load, so loadFailed keeps the error
                // view from being hidden again.
                if (!loadFailed) errView.setVisibility(View.GONE);
            }
            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                loadFailed = true;
                if (loadingBar != null) {
                    loadingBar.setVisibility(View.GONE);
                    loadingBar = null;
                }
                errView.setVisibility(View.VISIBLE);
            }
        });
        // 放在最底层，进度条和错误提示盖在其上
        layout.addView(webView, 0, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        setContentView(layout);

        // 加载隐私政策页面
        CymeTia core = CymeTia.getInstance();
        String baseUrl = core.getBaseUrl();
        String appId = core.getAppId();
        // A missing app id becomes an empty value, so the query ends in "app_id=" rather than
        // "app_id=null".
        if (appId == null) appId = "";
        String url = baseUrl + "/sdk-h5/privacy?app_id=" + appId;
        webView.loadUrl(url);
    }

    /**
     * JS → Native 回调桥接
     */
    public class SdkPrivacyBridge {
        /**
         * Only the activity creates the bridge, in onCreate.
         */
        private SdkPrivacyBridge() {}

        @JavascriptInterface
        public void onPrivacyAgree() {
            decide(true);
        }

        @JavascriptInterface
        public void onPrivacyReject() {
            decide(false);
        }

        @JavascriptInterface
        public void close() {
            // Bridge methods are invoked on a WebView thread rather than the UI thread, so finish
            // is posted to the UI thread; closing this way reports no privacy result.
            runOnUiThread(() -> finish());
        }
    }

    private void decide(final boolean agree) {
        // Page script may call agree or reject more than once; only the first call is reported,
        // and later ones return here.
        if (decided) return;
        decided = true;
        // Bridge calls arrive off the UI thread, so the work switches to it here; the result is
        // delivered before the activity finishes.
        runOnUiThread(() -> {
            CymeTia.getInstance().onPrivacyResult(agree);
            finish();
        });
    }

    @Override
    public void onDestroy() {
        // Destroying the WebView releases it together with the activity, and nulling it keeps a
        // second destroy from touching it.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
