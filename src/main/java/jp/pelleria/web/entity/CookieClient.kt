/*
 * Gets cookies for a URL from the platform CookieManager singleton and returns its result
 * unchanged.
 */
package jp.pelleria.web.entity

import android.webkit.CookieManager
import jp.pelleria.web.ICookieClient

class CookieClient : ICookieClient {
    override fun getCookieString(urlStr: String): String? {
        return CookieManager.getInstance().getCookie(
            urlStr)
    }
}
