/*
 * Forwards WebView navigation, error and request-interception events to an IWebViewResourceClient,
 * and hides the WebView while a main-frame error page is shown. A flag is cleared in onPageStarted
 * and set on error, and onPageFinished reads it to choose between GONE and VISIBLE. The
 * request-object overloads turn the request into a URL string and delegate to the string
 * overloads, so both API paths share one route. Resource loads, commits and loss of the render
 * process are only logged.
 */
package jp.pelleria.web.entity;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.pelleria.web.IWebViewResourceClient;

public class WebViewResourceClient extends WebViewClient {

    private IWebViewResourceClient client;
    /**
     * True between a main-frame error and the next page start. It decides the view's visibility
     * when the load finishes.
     */
    private boolean isShownErrorPage;

    public WebViewResourceClient(final IWebViewResourceClient client, final WebView webView) {
        this.client = client;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        client.onPageStarted(url);
        // The flag is cleared after the client is notified, so an error from the previous page
        // cannot hide this one.
        isShownErrorPage = false;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        Log.d("WebView", "onLoadResource: " + url);
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        Log.d("WebView", "onPageCommitVisible: " + url);
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        Log.d("WebView", "onRenderProcessGone: " + detail.toString());
        // The default result is false, and on that result the system ends the app process once the
        // renderer is lost.
        return super.onRenderProcessGone(view, detail);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        isShownErrorPage = true;
        client.onReceivedError(errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
        // Subresource failures are ignored here, so a broken image or script does not mark the
        // page as an error page.
        if (request.isForMainFrame()) {
            onReceivedError(
                    view,
                    error.getErrorCode(),
                    error.getDescription().toString(),
                    request.getUrl().toString());
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true tells WebView that the client has handled the URL and WebView should not
        // load it.
        return client.urlLoading(url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return client.urlLoading(request.getUrl().toString());
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        WebResourceResponse response = client.interceptRequest(url);
        // A null from the client falls back to the default response, which lets WebView fetch the
        // URL itself. This callback runs off the UI thread.
        return (response == null) ? super.shouldInterceptRequest(view, url) : response;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Only the URL reaches the client; the request's method and headers are dropped.
        return shouldInterceptRequest(view, request.getUrl().toString());
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // hide the view while an error page is shown, otherwise make it visible
        if (isShownErrorPage) {
            // On error the view is hidden before onLoadFinished runs. On success it is shown only
            // after the client has returned.
            view.setVisibility(View.GONE);
        }

        client.onLoadFinished(url);

        if (!isShownErrorPage) {
            view.setVisibility(View.VISIBLE);
        }
    }

}
