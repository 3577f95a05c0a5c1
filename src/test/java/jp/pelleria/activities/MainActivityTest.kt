/*
 * Runs MainActivity in Robolectric and checks it from the page's side. Navigations go through the
 * WebView client's shouldOverrideUrlLoading, and sounds are judged by the state of the
 * MediaPlayers recorded as the app creates them. Calls into the page are judged by the last
 * evaluated JavaScript, and tracking and push by log lines tagged Adjust and FirebaseAnalytics.
 * Some tests start the activity twice to see state carried through preferences.
 */
package jp.pelleria.activities

import android.content.Intent
import android.media.MediaPlayer
import android.preference.PreferenceManager
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.FrameLayout
import jp.co.ex.million_monster.R
import jp.pelleria.idle
import jp.pelleria.logs
import jp.pelleria.recordMediaPlayers
import jp.pelleria.waitFor
import jp.pelleria.support.FirebaseIIdService
import jp.pelleria.support.RenewButtonLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sp = PreferenceManager.getDefaultSharedPreferences(app)
    private lateinit var players: List<MediaPlayer>
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Read through the current controller each time, so after a second start it is the new
     * activity's WebView, the container's first child.
     */
    private val webView get() = controller.get().requireViewById<FrameLayout>(R.id.webViewContainer).getChildAt(0) as WebView

    @Before
    fun setUp() {
        // Recording begins before any activity exists, so players made in onCreate are included.
        players = recordMediaPlayers()
    }

    private fun start(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return controller.get()
    }

    /** The page navigates to url; true when the app took it. */
    private fun navigate(url: String) = shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url)

    /**
     * True when any player made for that raw resource is started, so a stopped earlier player of
     * the same track does not count.
     */
    private fun playing(resId: Int) = players.filter { shadowOf(it).sourceResId == resId }
            .any { shadowOf(it).state == ShadowMediaPlayer.State.STARTED }

    private fun lastScript(): String {
        // Scripts posted to the WebView are only evaluated once the main looper idles.
        idle()
        return shadowOf(webView).lastEvaluatedJavascript
    }

    @Test
    fun opensTheFirstPage() {
        start()
        // Without a saved token the first page opens without one. After the token is saved, the
        // next activity opens the login page with it.
        assertEquals("https://app.example/top/index?app-ver=934&cid=", shadowOf(webView).lastLoadedUrl)
        // At this point the Adjust log holds just the start and one forwarded resume.
        assertEquals(listOf("onCreate ADJUST_APP_TOKEN production secret 2 0 0 0 0", "onResume"), logs("Adjust"))
        sp.edit().putString("appToken", "t1").commit()
        start()
        assertEquals("https://app.example/app/top/appLogin?app-ver=934&cid=&token=t1", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun soundTriggersPlay() {
        start()
        // The first track plays as soon as the activity is created.
        assertTrue(playing(R.raw.bgm_01))
        assertTrue(navigate("app://BGMcheck{MUSIC_2_START}"))
        assertTrue(playing(R.raw.bgm_02))
        // The first track may stop after the call returns, so the test polls.
        waitFor { !playing(R.raw.bgm_01) }
        assertTrue(navigate("app://SEcheck{effect_00001}"))
        assertTrue(playing(R.raw.se_effect_00001))
        assertTrue(navigate("app://CVcheck{voice_1}"))
        assertTrue(playing(R.raw.cv_00001))

        // An unknown voice is taken by no handler, and its failure reaches the page as a quoted
        // JavaScript call.
        assertFalse(navigate("app://CVcheck{voice_99}"))
        assertEquals("if (typeof onAudioStatusChanged === 'function') onAudioStatusChanged(\"CV\",\"voice_99\",\"Failure\")",
                lastScript())
    }

    @Test
    fun settingsMarkersChangeThePreferences() {
        start()
        // The marker is taken and saved at once, and the music then stops.
        assertTrue(navigate("app://settings?BGM_OFF"))
        assertFalse(sp.getBoolean("playBGM", true))
        waitFor { !playing(R.raw.bgm_01) }

        assertTrue(navigate("app://settings?SE_OFF"))
        // With SE off no player is made for the sound, and the page hears Incapable.
        assertFalse(navigate("app://SEcheck{effect_00001}"))
        assertFalse(playing(R.raw.se_effect_00001))
        assertTrue(players.none { shadowOf(it).sourceResId == R.raw.se_effect_00001 })
        assertTrue(lastScript().endsWith("(\"SE\",\"effect_00001\",\"Incapable\")"))

        // Two markers in one URL are each handled by their own handler.
        assertTrue(navigate("app://settings?HW_OFF&CV_OFF"))
        // The plain settings URL is replaced by one carrying all four flags; CV is false rather
        // than absent, so a voice file is present here.
        assertTrue(navigate("https://app.example/others/settings"))
        assertEquals("https://app.example/others/settings?BGM=false&SE=false&HW=false&CV=false",
                shadowOf(webView).lastLoadedUrl)
        // Once the BGM query is present the URL is left to the WebView, so the settings page is
        // not rebuilt again.
        assertFalse(navigate("https://app.example/others/settings?BGM=false"))
    }

    @Test
    fun olderSePlayerIsQuietAfterRelease() {
        // A released player is used; the test passes when playMoveSE returns without throwing.
        val player = jp.co.ex.million_monster.audio.SEPlayer(app, sp)
        player.release()
        player.playMoveSE()
    }

    @Test
    fun cookiesAreKeptAfterAPageLoad() {
        start()
        val url = "https://app.example/home/index"
        // The two setCookie calls give one cookie string with both pairs, which onLoadFinished
        // splits on ';'.
        CookieManager.getInstance().setCookie(url, "appToken=t2")
        CookieManager.getInstance().setCookie(url, "uid=u7")
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        assertEquals("t2", sp.getString("appToken", null))

        // The uid taken from the cookie is attached to the tracked event.
        navigate("https://app.example/home/index?adjustId=abc123")
        assertTrue(logs("Adjust").contains("trackEvent abc123 {user_id=u7}"))
    }

    @Test
    fun reloadBackPauseAndResume() {
        val activity = start()
        val content = activity.requireViewById<FrameLayout>(android.R.id.content)
        // The reload layout sits in the content view beside the main layout, so it is found by
        // type.
        val renew = (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<RenewButtonLayout>().single()
        renew.renewButton.performClick()
        idle()
        assertEquals(1, shadowOf(webView).reloadInvocations)

        // Two history entries make canGoBack true, so back returns to the earlier page instead of
        // closing the screen.
        shadowOf(webView).pushEntryToHistory("https://app.example/top/index")
        shadowOf(webView).pushEntryToHistory("https://app.example/home/index")
        activity.onBackPressed()
        idle()
        assertEquals("https://app.example/top/index", webView.copyBackForwardList().currentItem!!.url)

        controller.pause()
        idle()
        assertTrue(shadowOf(webView).wasOnPauseCalled())
        assertEquals("if (typeof window.onblur === 'function') window.onblur()", lastScript())
        // Music stops on pause and plays again on resume.
        waitFor { !playing(R.raw.bgm_01) }
        controller.resume()
        idle()
        assertTrue(shadowOf(webView).wasOnResumeCalled())
        assertEquals("if (typeof window.onfocus === 'function') window.onfocus()", lastScript())
        assertTrue(playing(R.raw.bgm_01))
    }

    @Test
    fun trackedUrlsReachAdjustAndFirebase() {
        start()
        // Tracking URLs are not taken by the app. A known id reaches Firebase as an event, and any
        // other id reaches Adjust with the user id, which is null before any cookie is read.
        assertFalse(navigate("https://app.example/quest?partyTrackId=tutorial_end"))
        assertTrue(logs("FirebaseAnalytics").contains("logEvent tutorial_end null"))
        assertFalse(navigate("https://app.example/quest?partyTrackId=x7y8z9"))
        assertTrue(logs("Adjust").contains("trackEvent x7y8z9 {user_id=null}"))
    }

    @Test
    fun loadErrorShowsAMessage() {
        start()
        // Any error shows the same fixed message in an alert.
        shadowOf(webView).webViewClient.onReceivedError(webView, -2, "offline", "https://app.example/home/index")
        idle()
        assertEquals("通信エラーが発生しました。リロードボタンで再読み込みしてください。",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun pushTokenReachesAdjust() {
        // Checks that the manifest registers the push service for the messaging action, and that a
        // new token reaches Adjust.
        val services = app.packageManager.queryIntentServices(
                Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)
        assertEquals(FirebaseIIdService::class.java.name, services.single().serviceInfo.name)
        Robolectric.buildService(FirebaseIIdService::class.java).create().get().onNewToken("push1")
        assertTrue(logs("Adjust").contains("setPushToken push1"))
    }
}
