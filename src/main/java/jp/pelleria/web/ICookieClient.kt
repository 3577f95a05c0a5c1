/*
 * Defines how a cookie string is looked up for a URL.
 */
package jp.pelleria.web

interface ICookieClient {
    fun getCookieString(urlStr: String): String?
}
