/*
 * Holds navigation, cookie, JavaScript and hardware-acceleration logic shared by WebView hosts,
 * and leaves the actual WebView calls to subclasses. Construction applies the stored acceleration
 * setting to the activity window, then calls initWebView. For back navigation, prevIndex scans the
 * history backward for the start of the previous distinct page and goBackCount turns that into a
 * step count. canGoBack refuses when the history holds only the current URL or a tutorial page is
 * involved. The JavaScript helpers wrap a function name in a typeof guard before passing it to
 * evaluateJavascript.
 */
package jp.pelleria.web

import android.app.Activity
import android.content.SharedPreferences
import android.view.Window
import android.view.WindowManager
import android.webkit.ValueCallback
import jp.pelleria.support.Str
import jp.pelleria.web.entity.CookieClient
import kotlin.jvm.JvmStatic

abstract class WebViewHelperBase(protected val activity: Activity, private val sp: SharedPreferences) {
    /**
     * Declared before the init block so the window is set when reflectHardwareAcceleration runs
     * during construction.
     */
    private val window: Window = activity.window
    protected abstract val currentUrlStr: String?
    protected abstract val currentHistoryIndex: Int

    protected abstract fun execute(runnable: Runnable)
    protected abstract fun canGoBackOriginal(): Boolean
    protected abstract fun goBack(backCount: Int)
    protected abstract fun getNoHashUrlStr(atIndex: Int): String?
    protected abstract fun initWebView()

    abstract fun updateStatus(toStatus: WebViewLoadingStatus)
    abstract fun evaluateJavascript(script: String, callback: ValueCallback<String>?)
    abstract fun onResume()
    abstract fun onPause()
    abstract fun resumeTimers()
    abstract fun pauseTimers()
    abstract fun reload()
    abstract fun reload(mode: Int)
    abstract fun reloadForce()
    abstract fun load(url: String, content: String)

    var status: WebViewLoadingStatus = WebViewLoadingStatus.Idle
        protected set

    private val cookieClient: CookieClient = CookieClient()

    /**
     * initWebView runs inside the base constructor, so subclass properties with initializers are
     * not yet set when it executes.
     */
    init {
        this.reflectHardwareAcceleration()
        this.initWebView()
    }

    /**
     * Operations are allowed only in Idle; Loading and both back-button states block them.
     */
    open fun canOperate(): Boolean {
        return status == WebViewLoadingStatus.Idle
    }

    val scheme: String?
        get() = getScheme(currentUrlStr)

    val domain: String?
        get() = getDomain(currentUrlStr)

    private val prevUrlStr: String?
        get() = getNoHashUrlStr(prevIndex)

    /**
     * Steps from the current entry back to prevIndex; a current index of 4 and a prevIndex of 2
     * give 2.
     */
    private val goBackCount: Int
        get() = currentHistoryIndex - this.prevIndex

    fun canGoBack(): Boolean {
        return canGoBackOriginal() && !this.isAllBackHistorySame && !this.isBackTutorial
    }

    fun goBack() {
        execute(Runnable {
            // goBackCount is read when the runnable runs, not when goBack is called.
            this.goBack(this.goBackCount)
        })
    }

    // True when every history entry up to the current one has the same URL (ignoring the hash).
    private val isAllBackHistorySame: Boolean
        get() {
            val currentUrlStr = this.currentUrlStr ?: return true
            val currentIndex = this.currentHistoryIndex

            // A negative index means there is no history; it counts as all-same, so canGoBack is
            // false.
            return if (currentIndex < 0) {
                true
            } else {
                var backIndex = 0

                // Walks forward from index 0, and the first entry that differs or is null ends the
                // walk with false; for history [A, B] with current B, it stops at index 0.
                while (currentUrlStr == this.getNoHashUrlStr(backIndex)) {
                    if (backIndex == currentIndex) {
                        return true
                    }
                    ++backIndex
                }
                false
            }
        }

    private val isBackTutorial: Boolean
        get() {
            return this.isTutorial(this.currentUrlStr) || this.isTutorial(this.prevUrlStr)
        }

    /**
     * True when the stripped URL is null or contains "tutorial".
     */
    private fun isTutorial(url: String?): Boolean {
        return Str.getNoQueryAndNoHashUrlStr(url)?.let {
            if (it.contains("tutorial")) null else it
        } == null
    }

    // History index of the first entry of the previous distinct page, or 0 if there is none.
    private val prevIndex: Int
        get() {
            val currentUrlStr = this.currentUrlStr
            var previous = 0

            if (currentUrlStr != null) {
                var i = this.currentHistoryIndex
                var prev = currentUrlStr

                // Trace for [A, A, B, B, C] at index 4: C is skipped, B becomes prev, then A at
                // index 1 differs from B and gives 2, the first B entry. If no page exists before
                // the previous one, the loop ends and 0 stays.
                while (i >= 0) {
                    val url = getNoHashUrlStr(i)

                    if (url != null && prev != url) {
                        if (prev != currentUrlStr) {
                            previous = i + 1
                            break
                        }
                        prev = url
                    }
                    --i
                }
            }
            return previous
        }

    fun getCookieString(url: String): String? {
        return cookieClient.getCookieString(url)
    }

    val isHardwareAccelerated: Boolean
        get() = this.sp.getBoolean(IS_HARDWARE_ACCELERATED_KEY, true)

    /**
     * Only saves the choice; the window flag is applied from it in the constructor, so it takes
     * effect on a new instance.
     */
    fun updateHardwareAcceleration(isHardwareAccelerated: Boolean) {
        this.sp.edit().putBoolean(IS_HARDWARE_ACCELERATED_KEY, isHardwareAccelerated).apply()
    }

    private fun reflectHardwareAcceleration() {
        if (this.isHardwareAccelerated) {
            this.window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        } else {
            this.window.clearFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        }
    }

    fun evaluateJSFunc(func: String, callback: ValueCallback<String>? = null) {
        this.evaluateJSFunc(func, "", callback)
    }

    fun evaluateJSFunc(func: String, argStr: String, callback: ValueCallback<String>?) {
        // func "window.onblur" with an empty argStr gives "if (typeof window.onblur ===
        // 'function') window.onblur()"; argStr is inserted as raw script.
        this.evaluateJavascript("if (typeof $func === 'function') $func($argStr)", callback)
    }

    fun pauseJS() {
        evaluateJSFunc(PAUSE_JS_FUNC)
    }

    fun resumeJS() {
        evaluateJSFunc(RESUME_JS_FUNC)
    }

    companion object {
        private const val IS_HARDWARE_ACCELERATED_KEY = "isHardwareAccelerated"
        private const val PAUSE_JS_FUNC = "window.onblur"
        private const val RESUME_JS_FUNC = "window.onfocus"

        @JvmStatic
        fun getScheme(urlStr: String?): String? {
            return urlStr?.replace("://.+".toRegex(), "")
        }

        @JvmStatic
        fun getDomain(urlStr: String?): String? {
            if (urlStr != null) {
                var rawDomain = urlStr.replace("https?://".toRegex(), "")
                rawDomain = rawDomain.replace("/.*".toRegex(), "")
                return rawDomain
            } else {
                return null
            }
        }
    }
}
