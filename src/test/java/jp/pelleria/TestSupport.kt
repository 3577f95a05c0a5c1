package jp.pelleria

import android.media.MediaPlayer
import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer

/** Lets MediaPlayer.create prepare any source and returns the players the app creates. */
fun recordMediaPlayers(): List<MediaPlayer> {
    val created = mutableListOf<MediaPlayer>()
    // Every source reports a 1000 ms duration and prepares with no delay.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    // Synchronized because players may be created off the test thread; the returned list keeps
    // filling as the app creates more.
    ShadowMediaPlayer.setCreateListener { player, _ -> synchronized(created) { created += player } }
    return created
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs posted work until the condition holds, for work that other threads finish. */
fun waitFor(condition: () -> Boolean) {
    // Polls every 20 ms and fails once 10 s pass without the condition holding.
    val end = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < end) {
        Thread.sleep(20)
        idle()
    }
    assertTrue("condition not met in time", condition())
}

fun logs(tag: String): List<String> = ShadowLog.getLogsForTag(tag).map { it.msg }
