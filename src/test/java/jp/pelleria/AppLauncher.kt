/*
 * Drives the two screens the way a device would. It lets any media prepare and opens the launcher
 * activity. It reports the movie prepared with a nonzero audio session, taps Start and ends the
 * movie. It then opens the activity the start screen asked for and prints each shown view and the
 * URL the WebView loaded. Views are found by walking the decor view tree, and each is printed with
 * its id's entry name and, for images, the drawable's intrinsic size.
 */
package jp.pelleria

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.VideoView
import jp.co.ex.million_monster.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Starts the app in Robolectric, its host here (README: start command); not part of the test run.
 * It plays the host's part only: the launcher intent, the movie's end and the intent to the next screen.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun launch() {
        ShadowLog.stream = System.out
        recordMediaPlayers()
        val app = RuntimeEnvironment.getApplication()
        val startUp = open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

        // Session 1 is used because the start-screen tests show that session 0 skips the movie and
        // opens the next screen at once.
        shadowOf(startUp.requireViewById<VideoView>(R.id.videoView)).run {
            onPreparedListener.onPrepared(MediaPlayer().apply { audioSessionId = 1 })
            show(startUp)
            startUp.requireViewById<View>(R.id.startButton).performClick()
            println("[host] Start tapped, the movie ends")
            onCompletionListener.onCompletion(null)
        }

        // Robolectric only records the started intent, so the next screen is built here from it.
        val main = open(shadowOf(startUp).nextStartedActivity)
        // Runs the main looper's queued work so the page load has started before printing.
        idle()
        show(main)
        // single fails unless exactly one WebView is in the tree.
        val webView = find(main.window.decorView).filterIsInstance<WebView>().single()
        println("[host] WebView loads ${shadowOf(webView).lastLoadedUrl}")
    }

    private fun open(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        println("[host] starting ${type.simpleName}")
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * Depth first, each view before its children, so the printout follows layout order.
     */
    private fun find(view: View): List<View> =
            listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { find(view.getChildAt(it)) } else emptyList()

    private fun show(activity: Activity) = find(activity.window.decorView)
            .filter { it.isShown }
            .forEach { view ->
                val name = if (view.id == View.NO_ID) "" else activity.resources.getResourceEntryName(view.id)
                val image = (view as? ImageView)?.drawable?.let { " ${it.intrinsicWidth}x${it.intrinsicHeight}" } ?: ""
                println("[screen ${activity.javaClass.simpleName}] ${view.javaClass.simpleName} $name$image")
            }
}
