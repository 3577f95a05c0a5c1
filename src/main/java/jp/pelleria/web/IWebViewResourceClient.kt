/*
 * Defines the callbacks for page start and finish, URL loading, load errors and request
 * interception, which a WebView integration implements.
 */
package jp.pelleria.web

import android.webkit.WebResourceResponse

interface IWebViewResourceClient {
    fun onPageStarted(urlStr: String)
    fun onLoadFinished(urlStr: String)
    fun urlLoading(url: String): Boolean
    fun onReceivedError(errorCode: Int, description: String, failingUrlStr: String)
    fun interceptRequest(urlStr: String): WebResourceResponse?
}
