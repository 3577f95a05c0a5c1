/*
 * Builds absolute URLs for the app's web pages and APIs. The host is chosen once, when the object
 * first initializes, from constant.URL_ENV. Every public builder then goes through urlString,
 * which fills in https and that host unless the caller passes others, appends the path as given,
 * and adds each query entry under its QueryParamKey.keyName. isFirstViewPage relies on the top and
 * home builders giving the same prefix on every call.
 */
package jp.pelleria.support

import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log
import jp.pelleria.BuildConfig

private const val SCHEME = "https"
private const val DEBUG_APP_VERSION_SUFFIX = ".99999.TEST"

private const val TOP_PAGE = "top/index"
private const val HOME_PAGE = "home/index"
private const val LOGIN_PAGE = "app/top/appLogin"
private const val SETTINGS_PAGE = "others/settings"
private const val SEND_PAGE_BASE = "app/send"
private const val DOWNLOAD_PAGE_BASE = "api/download"

object UrlManager {
    enum class Env {
        Prod,
        Stage,
        Dev
    }

    /**
     * keyName falls back to the enum name when none is given, so Token sends "token" while BGM
     * sends "BGM".
     */
    enum class QueryParamKey(keyName: String = "") {
        Token("token"),
        Cid("cid"),
        AppVerHyphen("app-ver"),
        AppVer("appVer"),
        UserId("uid"),
        Ver("ver"),
        PushType("ptype"),
        PushUserId("puid"),

        // for settings page
        BGM,
        SE,
        CV,
        HW

        ;
        val keyName: String

        init {
            this.keyName = if (keyName.isEmpty()) {
                name
            } else {
                keyName
            }
        }
    }

    @JvmStatic
    val baseUrlString: String
    @JvmStatic
    val appVersion: String

    @JvmStatic
    private val authority: String

    init {
        // A null URL_ENV throws here, so the whole object fails to initialize on first use.
        authority = when (constant.URL_ENV ?: throw RuntimeException("環境設定が間違っています。")) {
            Env.Prod -> constant.URL_BASE_PROD
            Env.Stage -> constant.URL_BASE_STAGE
            Env.Dev -> constant.URL_BASE_DEV
        }
        // With no path or query, this is just the scheme followed by the chosen host.
        baseUrlString = urlString()
        // The version code, sent as the app-ver query on the first page.
        appVersion = BuildConfig.VERSION_CODE.toString()
    }

    @JvmStatic
    fun firstPageString(token: String?, context: Context): String {
        // mutableMapOf keeps insertion order, so app-ver comes before cid in the query. The map
        // must be mutable because loginPageString adds the token to it.
        val queryParamMap: MutableMap<QueryParamKey, String> = mutableMapOf(
            QueryParamKey.AppVerHyphen to appVersion,
            QueryParamKey.Cid to EventTracker.loadInstallationReferrer(context)
        )
        // loginPageString never returns null, so the elvis reaches the top page only when no token
        // was given.
        return if (token != null) {
            loginPageString(token, queryParamMap)
        } else {
            null
        } ?: topPageString(queryParamMap)
    }

    @JvmStatic
    @JvmOverloads
    fun topPageString(queryParamMap: Map<QueryParamKey, String>? = null): String {
        return urlString(TOP_PAGE, queryParamMap = queryParamMap)
    }

    @JvmStatic
    @JvmOverloads
    fun homePageString(queryParamMap: Map<QueryParamKey, String>? = null): String {
        return urlString(HOME_PAGE, queryParamMap = queryParamMap)
    }

    @JvmStatic
    @JvmOverloads
    fun loginPageString(
            token: String,
            queryParamMap: MutableMap<QueryParamKey, String> = mutableMapOf()
    ): String {
        // This writes into the caller's map, so a map passed in still holds the Token entry
        // afterwards.
        queryParamMap[QueryParamKey.Token] = token
        return urlString(LOGIN_PAGE, queryParamMap = queryParamMap)
    }

    @JvmStatic
    @JvmOverloads
    fun settingsPageString(
            scheme: String?,
            authority: String?,
            queryParamMap: Map<QueryParamKey, String>? = null
    ): String {
        return urlString(SETTINGS_PAGE, scheme, authority, queryParamMap = queryParamMap)
    }

    @JvmStatic
    fun settingsPageString(
            scheme: String?,
            authority: String?,
            playBGM: String,
            playSE: String,
            playCV: String?,
            hardwareAccelerated: String
    ): String {
        val queryParamMap: MutableMap<QueryParamKey, String> = mutableMapOf(
            QueryParamKey.BGM to playBGM,
            QueryParamKey.SE to playSE,
            QueryParamKey.HW to hardwareAccelerated
        )
        // A null playCV leaves CV out entirely. The query order is BGM, SE, HW, then CV when it is
        // present.
        playCV?.let { queryParamMap[QueryParamKey.CV] = it }
        return settingsPageString(scheme, authority, queryParamMap)
    }

    @JvmStatic
    fun sendPageString(
            scheme: String?,
            authority: String?,
            actionName: String,
            queryParamMap: Map<QueryParamKey, String>
    ): String {
        // appendEncodedPath does not escape actionName, so any slash in it becomes another path
        // segment.
        return urlString("$SEND_PAGE_BASE/$actionName", scheme, authority, queryParamMap)
    }

    @JvmStatic
    fun downloadPageString(
            scheme: String?,
            authority: String?,
            actionName: String,
            queryParamMap: Map<QueryParamKey, String>?
    ): String {
        return urlString("$DOWNLOAD_PAGE_BASE/$actionName", scheme, authority, queryParamMap)
    }

    private fun urlString(
            path: String? = null,
            scheme: String? = null,
            authority: String? = null,
            queryParamMap: Map<QueryParamKey, String>? = null
    ): String {
        // A null scheme or authority falls back to https and the environment host, so callers can
        // point settings, send and download pages at another host.
        val builder = Uri.Builder()
                .scheme(scheme ?: SCHEME)
                .authority(authority ?: this@UrlManager.authority)
        path?.let { builder.appendEncodedPath(it) }
        queryParamMap?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                it.forEach { entry ->
                    builder.appendQueryParameter(entry.key.keyName, entry.value)
                }
            } else {
                it.forEach { entry ->
                    builder.appendQueryParameter(entry.key.keyName, entry.value)
                }
            }
        }

        val uri = builder.build()
        val result = uri.toString()
        // クエリにはトークンが含まれ得るためログには出さない
        Log.d("UrlManager", "urlString: ${uri.buildUpon().clearQuery().build()}")
        return result
    }

    @JvmStatic
    fun isFirstViewPage(urlStr: String): Boolean {
        // These builders add no query, so a URL with any query after the home or top path still
        // matches, for example the page firstPageString builds without a token.
        return urlStr.startsWith(homePageString()) || urlStr.startsWith(topPageString())
    }
}
