/*
 * Hosts the game page in a WebView and answers what the page does. Each navigation goes through
 * urlLoading, which may start a purchase or rebuild the settings page URL with the current audio
 * and hardware flags. Otherwise it passes the URL to the audio players and treats it as the app's
 * when any of them took it. Finished loads keep the token cookie in preferences and the uid cookie
 * in memory. The token chooses the first page when the activity is next created, and the uid tags
 * tracking and payment events. Player status goes back to the page as a JavaScript call, and
 * purchase results appear as dialogs.
 */
package jp.pelleria.activities

import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.widget.FrameLayout
import jp.pelleria.R
import jp.pelleria.audio.AudioPlayerBase
import jp.pelleria.audio.BGMPlayer
import jp.pelleria.audio.CVEXPlayer
import jp.pelleria.audio.CVPlayer
import jp.pelleria.audio.SEPlayer
import jp.pelleria.billingrepo.Billing
import jp.pelleria.billingrepo.BillingCompleteListener
import jp.pelleria.billingrepo.BillingItem
import jp.pelleria.billingrepo.PostPaymentResult
import jp.pelleria.listeners.AudioPlayerBaseListener
import jp.pelleria.listeners.AudioPlayerBaseStatus
import jp.pelleria.support.DialogManager
import jp.pelleria.support.EventTracker
import jp.pelleria.support.OKDialogFragment
import jp.pelleria.support.RenewButtonLayout
import jp.pelleria.support.Str
import jp.pelleria.support.UrlManager
import jp.pelleria.web.IWebViewResourceClient
import jp.pelleria.web.WebViewHelperBase
import jp.pelleria.web.WebViewLoadingStatus
import jp.pelleria.web.entity.WebViewHelper
import jp.pelleria.web.entity.WebViewResourceClient
import org.json.JSONObject
import java.text.ParseException

/**
 * The game screen: the page's WebView, the audio players it triggers and the purchases it starts.
 */
class MainActivity : BaseActivity(), IWebViewResourceClient, AudioPlayerBaseListener, BillingCompleteListener {

    /**
     * Default preferences, given to the helper, every player and billing; the app token is kept
     * here under APP_TOKEN_KEY.
     */
    private lateinit var sp: SharedPreferences
    private lateinit var webViewHelper: WebViewHelper
    private lateinit var bgmPlayer: BGMPlayer
    private lateinit var sePlayer: SEPlayer
    private lateinit var cvPlayer: CVPlayer
    private lateinit var cvexPlayer: CVEXPlayer
    private lateinit var billing: Billing
    /**
     * Null until a finished load carries a uid cookie, and passed to EventTracker as it is.
     */
    private var userId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main)
        sp = PreferenceManager.getDefaultSharedPreferences(this)

        webViewHelper = WebViewHelper(this, sp)
        val webView = webViewHelper.webView
        requireViewById<FrameLayout>(R.id.webViewContainer).addView(webView)
        webViewHelper.setResourceClient(WebViewResourceClient(this, webView))
        webViewHelper.setUIClient(WebChromeClient())
        setTapLayout()
        // Added after the tap layout so the reload icon gets its own taps.
        val renewButtonLayout = RenewButtonLayout(this)
        renewButtonLayout.renewButton.setOnClickListener { webViewHelper.reload() }
        addContentView(renewButtonLayout, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // Set on AudioPlayerBase itself rather than on each player, so one listener serves all
        // four, and a later MainActivity replaces this one.
        AudioPlayerBase.statusListener = this
        bgmPlayer = BGMPlayer(applicationContext, sp)
        sePlayer = SEPlayer(applicationContext, sp)
        cvPlayer = CVPlayer(applicationContext, sp)
        cvexPlayer = CVEXPlayer(applicationContext, sp)

        billing = Billing(application, sp)
        billing.setCompleteListener(this)
        billing.startConnections()

        // firstPageString gets null when no token was saved yet, and the saved token otherwise;
        // the tests show the two open different first pages.
        webViewHelper.load(UrlManager.firstPageString(sp.getString(APP_TOKEN_KEY, null), this), "")
    }

    /**
     * Taps caught by the overlay layout are handed on, so the page still receives them.
     */
    override fun onTouchLayoutClickListener(event: MotionEvent) {
        webViewHelper.webView.dispatchTouchEvent(event)
    }

    override fun onPageStarted(urlStr: String) {
        webViewHelper.updateStatus(WebViewLoadingStatus.Loading)
        sePlayer.playMoveSE()
    }

    override fun onLoadFinished(urlStr: String) {
        webViewHelper.updateStatus(WebViewLoadingStatus.Idle)
        // With no cookies for the URL nothing is read, and a token saved earlier stays.
        val cookies = webViewHelper.getCookieString(urlStr) ?: return
        for (cookie in cookies.split(";")) {
            // limit = 2 keeps any '=' inside the value, so "appToken=a=b" gives "a=b"; a cookie
            // with no '=' gets an empty value.
            val pair = cookie.trim().split("=", limit = 2)
            val value = pair.getOrElse(1) { "" }
            when (pair[0]) {
                // Written again on every load that carries it, with apply, so the write finishes
                // asynchronously.
                APP_TOKEN_KEY -> sp.edit().putString(APP_TOKEN_KEY, value).apply()
                USER_ID_KEY -> userId = value
            }
        }
    }

    override fun urlLoading(url: String): Boolean {
        // Every navigation is offered to tracking first, whatever happens to it afterwards.
        EventTracker.sendMatchedEvent(this, url, userId)

        // A chargeNo query turns the URL into a purchase request that the WebView never loads; a
        // bonusId that fails with ParseException becomes -1.
        val chargeNo = Str.getQuery(url, "chargeNo")
        if (chargeNo != null) {
            val bonusId = try {
                Str.getQueryInt(url, "bonusId")
            } catch (e: ParseException) {
                -1
            }
            billing.launchBillingFlowByChargeNo(this, chargeNo, bonusId)
            return true
        }

        val scheme = WebViewHelperBase.getScheme(url)
        val domain = WebViewHelperBase.getDomain(url)
        // The plain settings page, with no query or hash, is reloaded with the current flags as
        // query values. Once a BGM query is present the URL goes to the WebView, so the reload
        // does not repeat.
        if (Str.getNoQueryAndNoHashUrlStr(url) == UrlManager.settingsPageString(scheme, domain)
                && Str.getQuery(url, "BGM") == null) {
            // Without a voice file the CV flag is passed as null rather than "false".
            val playCV = if (cvPlayer.hasFile()) cvPlayer.canPlay().toString() else null
            webViewHelper.load(UrlManager.settingsPageString(scheme, domain, bgmPlayer.canPlay().toString(),
                    sePlayer.canPlay().toString(), playCV, webViewHelper.isHardwareAccelerated.toString()), "")
            return true
        }

        // Every handler sees the URL; it is the app's when any of them took it.
        return listOf(
                bgmPlayer.updatePref(url).also { if (it) bgmPlayer.updateAfter() },
                sePlayer.updatePref(url),
                cvPlayer.updatePref(url),
                updateHardwareAcceleration(url),
                bgmPlayer.playMatched(url),
                sePlayer.playMatched(url),
                cvPlayer.playMatched(url),
                cvexPlayer.playMatched(url)
        ).any { it }
    }

    /**
     * HW_ON is checked before HW_OFF, so a URL containing both turns acceleration on. Any other
     * URL returns false and changes nothing.
     */
    private fun updateHardwareAcceleration(url: String): Boolean {
        val isOn = when {
            url.contains("HW_ON") -> true
            url.contains("HW_OFF") -> false
            else -> return false
        }
        webViewHelper.updateHardwareAcceleration(isOn)
        return true
    }

    override fun onReceivedError(errorCode: Int, description: String, failingUrlStr: String) {
        // Every load error shows the same message key, whatever the code or URL.
        DialogManager.setDialogFragmentKeys(this, OKDialogFragment(), "", "dialog.message.error", "error", null)
    }

    /**
     * Returns null for every URL; the app answers no request itself.
     */
    override fun interceptRequest(urlStr: String): WebResourceResponse? = null

    override fun onStatusChanged(category: String, value: String, status: AudioPlayerBaseStatus) {
        // Each part is quoted as a JSON string, so CV, voice_99, Failure becomes
        // "CV","voice_99","Failure": three string arguments for the page function.
        val args = listOf(category, value, status.name).joinToString(",") { JSONObject.quote(it) }
        webViewHelper.evaluateJSFunc("onAudioStatusChanged", args, null)
    }

    override fun onPurchaseComplete(result: PostPaymentResult) {
        // MessageManager gives back a key it has no string for, so the message is shown as it is.
        if (result.message.isNotEmpty()) {
            DialogManager.setDialogFragmentKeys(this, OKDialogFragment(), "", result.message, "payment", null)
        }
    }

    override fun onConsumeComplete(item: BillingItem?) {
        // item may be null and is passed on unchanged.
        EventTracker.sendPaymentEvent(this, item, userId)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back walks the page history first and leaves the activity only when there is none.
        if (webViewHelper.canGoBack()) {
            webViewHelper.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        webViewHelper.onResume()
        webViewHelper.resumeTimers()
        webViewHelper.resumeJS()
        // Music is resumed here and released in onPause, so it plays only while this screen is in
        // front.
        bgmPlayer.resume()
        // Billing is asked for outstanding purchases on every resume, not only at creation.
        billing.remainingPurchasesAsync()
    }

    override fun onPause() {
        super.onPause()
        // pauseJS runs before the WebView pauses; the tests see the page's window.onblur call at
        // this point.
        webViewHelper.pauseJS()
        webViewHelper.onPause()
        webViewHelper.pauseTimers()
        bgmPlayer.release()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The BGM player is released and resumed around each pause, so here it is only stopped;
        // the other three players are released once, here.
        bgmPlayer.stop()
        sePlayer.release()
        cvPlayer.release()
        cvexPlayer.release()
    }

    companion object {
        /**
         * Both are cookie names read in onLoadFinished; appToken is also the preference key.
         */
        private const val APP_TOKEN_KEY = "appToken"
        private const val USER_ID_KEY = "uid"
    }
}
