/*
 * Builds and configures a full-size, transparent WebView with JavaScript and DOM storage enabled,
 * then carries out the base helper's operations on it. Calls that drive the page, such as reload,
 * timer and lifecycle pause/resume, and JavaScript evaluation, go through execute, which queues
 * them on the main looper so they run later on the UI thread. Getters and history lookups act on
 * the WebView at once. History queries read a fresh copy of the back-forward list on each call.
 * Methods that touch the WebView need initWebView to have run first, because getWebView returns
 * null until then.
 */
package jp.pelleria.web.entity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import jp.pelleria.support.Str;
import jp.pelleria.web.WebViewHelperBase;
import jp.pelleria.web.WebViewLoadingStatus;

public final class WebViewHelper extends WebViewHelperBase {

    /**
     * Bound to the main looper in the constructor, so execute can queue work even before
     * initWebView has created the WebView.
     */
    private Handler mainHandler;
    /**
     * Stays null until initWebView runs, and is replaced if initWebView runs again.
     */
    private WebView webView;

    public WebView getWebView() {
        return webView;
    }

    public WebViewHelper(Activity activity, SharedPreferences sp) {
        super(activity, sp);

        mainHandler = new Handler(Looper.getMainLooper());
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void initWebView() {
        // webView
        webView = new WebView(getActivity());
        // MATCH_PARENT in both directions makes the WebView fill a FrameLayout parent.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        webView.setLayoutParams(params);

        // This setting is static, so it turns off remote debugging for every WebView in the
        // process, not only this one.
        WebView.setWebContentsDebuggingEnabled(false);

        // With a transparent background, whatever sits behind the WebView shows through until the
        // page paints its own.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setFocusable(true);
        webView.setClickable(true);
        webView.setLongClickable(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        //setting
        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setBlockNetworkImage(false);

        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);

        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // A zoom of 100 percent keeps text at the size the page defines, whatever the system font
        // scale is.
        webSettings.setTextZoom(100);
        webSettings.setAllowFileAccessFromFileURLs(false);
    }

    public void setUIClient(final WebChromeClient uiClient) {
        getWebView().setWebChromeClient(uiClient);
    }

    public void setResourceClient(final WebViewClient webViewClient) {
        getWebView().setWebViewClient(webViewClient);
    }

    @Override
    public void updateStatus(final WebViewLoadingStatus status) {
        //更新する
        setStatus(status);
    }

    @Override
    public void load(String url, String data) {
        getWebView().loadUrl(url);
    }

    @Override
    public void reload() {
        reload(WebSettings.LOAD_DEFAULT);
    }

    @Override
    public void reloadForce() {
        reload(WebSettings.LOAD_NO_CACHE);
    }

    @Override
    public void reload(int settingCacheMode) {
        getWebView().getSettings().setCacheMode(settingCacheMode);
        execute(new Runnable() {
            @Override
            public void run() {
                getWebView().reload();
            }
        });
    }

    @Override
    public void pauseTimers() {
        execute(new Runnable() {
            @Override
            public void run() {
                getWebView().pauseTimers();
            }
        });
    }


    @Override
    public void resumeTimers() {
        execute(new Runnable() {
            @Override
            public void run() {
                getWebView().resumeTimers();
            }
        });
    }

    @Override
    public void onPause() {
        //pause or resumeは ui thread実行とする
        execute(new Runnable() {
            @Override
            public void run() {
                getWebView().onPause();
            }
        });

        // This is called directly rather than through execute, so it does not wait for the queued
        // WebView.onPause to run.
        pauseJS();
    }

    @Override
    public void onResume() {
        //pause or resumeは ui thread実行とする
        execute(new Runnable() {
            @Override
            public void run() {
                getWebView().onResume();
            }
        });

        resumeJS();
    }

    @Override
    public String getCurrentUrlStr() {
        // When the history is empty there is no current item, and the method returns null.
        WebHistoryItem item = getBackForwardList().getCurrentItem();
        return (item == null) ? null : Str.getNoHashUrlStr(item.getUrl());
    }

    @Override
    protected String getNoHashUrlStr(final int index) {
        WebHistoryItem item = getBackForwardList().getItemAtIndex(index);
        return (item == null) ? null : Str.getNoHashUrlStr(item.getUrl());
    }

    @Override
    protected int getCurrentHistoryIndex() {
        return getBackForwardList().getCurrentIndex();
    }

    private WebBackForwardList getBackForwardList() {
        // Each call takes a new snapshot, so two calls made with a navigation in between can
        // disagree on the index and the items.
        return getWebView().copyBackForwardList();
    }

    @Override
    protected boolean canGoBackOriginal() {
        return getWebView().canGoBack();
    }

    @Override
    protected void goBack(final int i) {
        // The count is negated. For example, goBack(2) becomes goBackOrForward(-2), which moves
        // two entries back.
        getWebView().goBackOrForward(-i);
    }

    @Override
    protected void execute(final Runnable runnable) {
        // post always queues the runnable, even on the main thread, so it runs after the current
        // message and never synchronously.
        mainHandler.post(runnable);
    }

    @Override
    public void evaluateJavascript(final String js, final ValueCallback<String> resultCallback) {
        execute(new Runnable() {
            @Override
            public void run() {
                // WebView requires evaluateJavascript to be called on the UI thread, which is why
                // the call is queued through execute.
                getWebView().evaluateJavascript(js, resultCallback);
            }
        });

    }
}
